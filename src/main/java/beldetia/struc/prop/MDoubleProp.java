package beldetia.struc.prop;

public class MDoubleProp extends MProp {
    private final double value;

    public MDoubleProp(double value) {
        this.value = value;
    }

    /**
     * Parses the value; throws NumberFormatException if it is not a number.
     */
    public MDoubleProp(String text) {
        this(Double.parseDouble(text.trim()));
    }

    @Override
    public Double getPropValue() {
        return value;
    }
}

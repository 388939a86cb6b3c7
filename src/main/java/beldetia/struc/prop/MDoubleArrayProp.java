package beldetia.struc.prop;

public class MDoubleArrayProp extends MProp {
    private final double[] values;

    /**
     * Parses size values (any number if size is -1) separated by the delimiter character, or by
     * white space if delimiter is -1. Throws IllegalArgumentException on a bad value or count.
     */
    public MDoubleArrayProp(String text, int size, int delimiter) {
        String[] tokens = split(text, size, delimiter);
        values = new double[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            values[i] = Double.parseDouble(tokens[i].trim());
        }
    }

    @Override
    public double[] getPropValue() {
        return values;
    }
}

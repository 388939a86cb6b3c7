/*
 * A property holding one string, returned as given by getPropValue.
 */
package beldetia.struc.prop;

public class MStringProp extends MProp {
    private final String value;

    public MStringProp(String value) {
        this.value = value;
    }

    @Override
    public String getPropValue() {
        return value;
    }
}

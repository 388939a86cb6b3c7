/*
 * A property holding one boolean, returned boxed as a Boolean by getPropValue.
 */
package beldetia.struc.prop;

public class MBooleanProp extends MProp {
    private final boolean value;

    public MBooleanProp(boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getPropValue() {
        return value;
    }
}

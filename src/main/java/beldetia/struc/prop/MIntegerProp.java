/*
 * A property holding one int, returned boxed as an Integer.
 */
package beldetia.struc.prop;

public class MIntegerProp extends MProp {
    private final int value;

    public MIntegerProp(int value) {
        this.value = value;
    }

    @Override
    public Integer getPropValue() {
        return value;
    }
}

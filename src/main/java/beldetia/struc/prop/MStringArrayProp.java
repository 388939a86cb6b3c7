/*
 * A property holding the string tokens of split text.
 */
package beldetia.struc.prop;

public class MStringArrayProp extends MProp {
    private final String[] values;

    /**
     * Splits the values as MDoubleArrayProp does.
     */
    public MStringArrayProp(String text, int size, int delimiter) {
        // Tokens are not trimmed here, so " a, b" with delimiter ',' gives "a" and " b", keeping
        // the space.
        values = split(text, size, delimiter);
    }

    @Override
    public String[] getPropValue() {
        return values;
    }
}

/*
 * Parses text into an int array, using MProp.split for the tokens.
 */
package beldetia.struc.prop;

public class MIntegerArrayProp extends MProp {
    private final int[] values;

    /**
     * Parses the values as MDoubleArrayProp does.
     */
    public MIntegerArrayProp(String text, int size, int delimiter) {
        String[] tokens = split(text, size, delimiter);
        values = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // Each token is trimmed, so "1, 2,3" with delimiter ',' gives {1, 2, 3}; an empty
            // token, as from a trailing delimiter, makes parseInt throw NumberFormatException.
            values[i] = Integer.parseInt(tokens[i].trim());
        }
    }

    @Override
    public int[] getPropValue() {
        return values;
    }
}

package beldetia.struc.prop;

import java.util.regex.Pattern;

/**
 * A property value.
 */
public abstract class MProp {

    public abstract Object getPropValue();

    /**
     * Splits array text at the delimiter character, or at white space when delimiter is -1,
     * and checks the count against size when size is not -1.
     */
    static String[] split(String text, int size, int delimiter) {
        String s = text.trim();
        String[] tokens;
        if (s.isEmpty()) {
            tokens = new String[0];
        } else if (delimiter == -1) {
            tokens = s.split("\\s+");
        } else {
            tokens = s.split(Pattern.quote(String.valueOf((char) delimiter)), -1);
        }
        if (size != -1 && tokens.length != size) {
            throw new IllegalArgumentException("Array of size " + size + " has " + tokens.length + " values");
        }
        return tokens;
    }
}

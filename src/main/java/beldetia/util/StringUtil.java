package beldetia.util;

/**
 * String utilities.
 */
public class StringUtil {

    /**
     * Replaces every occurrence of a literal substring (not a regular expression).
     */
    public static String replaceAll(String s, String find, String repl) {
        return s.replace(find, repl);
    }
}

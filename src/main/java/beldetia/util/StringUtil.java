package beldetia.util;

import java.net.MalformedURLException;
import java.net.URL;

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

    /**
     * Compares dotted version strings part by part, numerically where both parts are numbers;
     * a missing part counts as 0 and a null version is the oldest. Returns -1, 0 or 1.
     */
    public static int compareVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
        }
        String[] p1 = v1.trim().split("\\.");
        String[] p2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            String a = i < p1.length ? p1[i] : "0";
            String b = i < p2.length ? p2[i] : "0";
            int c;
            try {
                c = Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
            } catch (NumberFormatException ex) {
                c = a.compareTo(b);
            }
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Returns true if the string is a URL with a known protocol.
     */
    public static boolean isURL(String s) {
        if (s == null) {
            return false;
        }
        try {
            new URL(s.trim());
            return true;
        } catch (MalformedURLException ex) {
            return false;
        }
    }
}

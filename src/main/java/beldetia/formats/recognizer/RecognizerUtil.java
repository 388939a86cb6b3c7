package beldetia.formats.recognizer;

/**
 * Helper methods for the recognizers.
 */
class RecognizerUtil {

    /**
     * Tests whether a lower-case, trimmed line starts with an XML declaration.
     */
    static boolean isXMLHeaderLine(String s) {
        return s.startsWith("<?xml");
    }

    /**
     * Checks a right-justified unsigned integer field of a line.
     * @return 0 if the field is not an integer, 1 if it is 0, 3 if it is positive
     */
    static int checkPositiveInteger(String line, int start, int len) {
        String field = line.substring(start, start + len).trim();
        if (field.length() == 0) {
            return 0;
        }
        for (int i = 0; i < field.length(); i++) {
            if (field.charAt(i) < '0' || field.charAt(i) > '9') {
                return 0;
            }
        }
        return Integer.parseInt(field) > 0 ? 3 : 1;
    }
}

/*
 * Checks whether input lines use only characters allowed in Chime strings, using a 256-entry
 * lookup table that the static block fills once. A failing line drops "chime" at once. A passing
 * first line asks for another line, and a passing line from number 2 on stops the recognizer and
 * also drops "chime".
 */
package beldetia.formats.recognizer;

public class ChimeRecognizer extends Recognizer {
    private boolean undecided = true;
    /**
     * Indexed by char code; codes of 256 and above fail the range test in canBeChime.
     */
    private static final boolean[] CAN_BE_IN_CHIME = new boolean[256];

    static {
        // allowed: '$', '^', digits, letters and line breaks
        for (int i = 0; i < CAN_BE_IN_CHIME.length; i++) {
            if (i == '$' || i=='^' || (i >= '0' && i <= '9') ||
                    (i >= 'a' && i <= 'z') || i >= 'A' && i <= 'Z') {
                CAN_BE_IN_CHIME[i] = true;
            }
            if (i == '\n' || i == '\r') {
                CAN_BE_IN_CHIME[i] = true;
            }
        }
    }

    public ChimeRecognizer(String format) {
    }


    public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {
        if (canBeChime(line)) {
            undecided = lineNo < 2;
            if (lineNo >= 2) {
                recognizers.remove("chime");
            }
        }
        else {
            recognizers.remove("chime");
            undecided = false;
        }
    }

    public boolean needsMore() {
        return undecided;
    }

    public static boolean canBeChime(String chime) {
        for (int i = 0; i < chime.length(); i++) {
            char c = chime.charAt(i);
            // Any character beyond the table, such as an accented letter, fails; an empty line
            // passes because the loop never runs.
            if (c < 0 || c >= CAN_BE_IN_CHIME.length || CAN_BE_IN_CHIME[c] != true) {
                return false;
            }
        }
        return true;
    }

}

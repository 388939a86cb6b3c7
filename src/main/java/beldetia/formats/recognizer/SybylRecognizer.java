package beldetia.formats.recognizer;

/**
 * stores information in the given couple of lines and
 * analyses it.
 * <p/>
 * ######:   MOL
 */
public class SybylRecognizer extends Recognizer {

    private boolean mayStillMatch = true;

    public SybylRecognizer(String formatName) {

    }

    public void tryToRecognize(String line, int lnr,
            RecognizerList recognizers) {
        if (line.length() >= 8 && (RecognizerUtil.checkPositiveInteger(line, 0, 4) & 2) != 0 &&
                line.substring(4, 8).equals(" MOL")) {
            // the line has the Sybyl signature
            recognizers.removeAllExcept("sybyl");
        } else if (lnr == 1) {
            // no Sybyl signature on the first line
            recognizers.remove("sybyl");
        }

        mayStillMatch = false;
    }

    public boolean needsMore() {
        return mayStillMatch;
    }
}

/*
 * Decides from a file's opening lines whether it is CDXML: a line starting with a cdxml tag keeps
 * only the cdxml recognizer, XML or doctype declarations defer the choice, and any other line
 * drops cdxml.
 */
package beldetia.formats.recognizer;

public class CDXMLRecognizer extends Recognizer {
    private boolean undecided = true;

    public CDXMLRecognizer(String format) {

    }

    public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {
        // Trimming and lowercasing let indented or upper-case tags match.
        String s = line.trim().toLowerCase();
        if (s.startsWith("<cdxml")) {
            recognizers.removeAllExcept("cdxml");
            undecided = false;
            return;
        }
        else if (s.startsWith("<?x") || s.startsWith("<!d")) {
            // xml declaration or doctype declaration
        }
        else {
            recognizers.remove("cdxml");
            undecided = false;
        }
        // Declarations alone stop deferring after the fifth line.
        if (lineNo > 5) { // looked at first 5 lines and didn't recognize :(
            recognizers.remove("cdxml");
            undecided = false;
        }
    }

    public boolean needsMore() {
        return this.undecided;
    }

}

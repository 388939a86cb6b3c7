package beldetia.formats.recognizer;

/**
 * Recognizer for the SKC format.
 */
public class SKCRecognizer extends Recognizer {

    private boolean needMore;

    public SKCRecognizer(String f) {
        needMore = true;
    }

    /**
     * Returns true while this SKCRecognizer is interested in a file, false
     * otherwise.
     */
    @Override
    public boolean needsMore() {
        return needMore;
    }

    /**
     * Process a line of input.
     */
    @Override
    public void tryToRecognize(String line, int lineNum, RecognizerList list) {
        byte b[];

        if (line == null || line.getBytes().length < 4) {
            needMore = false;
            list.remove("skc");

            return;
        }

        b = line.getBytes();

        needMore = false;

        if (b[0] == 1 && b[1] == 3 && b[2] == 0 && b[3] == 4) {
            list.removeAllExcept("skc");

            return;
        } else {
            list.remove("skc");

            return;
        }
    }
}

package beldetia.formats.recognizer;

/**
 * Base class of the format recognizers. A recognizer is fed the lines of the
 * content one by one and removes the formats it rules out from the
 * {@link RecognizerList}, or keeps only the ones it is sure of.
 * @see RecognitionSubsystem
 */
public abstract class Recognizer {

    private int lastProcessedLineNum = 0;
    private boolean lastLine = false;

    /**
     * Processes a line of input.
     * @param line the line
     * @param lineNo the line number (starts with 1)
     * @param list the candidate formats, filtered by this method
     */
    public abstract void tryToRecognize(String line, int lineNo, RecognizerList list);

    /**
     * Returns true while this recognizer needs more lines to decide.
     */
    public abstract boolean needsMore();

    int getLastProcessedLineNum() {
        return lastProcessedLineNum;
    }

    void setLastProcessedLineNum(int n) {
        lastProcessedLineNum = n;
    }

    void setLastLine() {
        lastLine = true;
    }

    boolean isLastLine() {
        return lastLine;
    }

    /**
     * Detects the format of a single line.
     * @return the format name, or null if the line is not in a format of this recognizer
     */
    String detectFormat(String line) {
        return formatNameFor(line);
    }

    String formatNameFor(String firstLine) {
        return recognizeFormat(firstLine);
    }

    String recognizeFormat(String line) {
        return null;
    }
}

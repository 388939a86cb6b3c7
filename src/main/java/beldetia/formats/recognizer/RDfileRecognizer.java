package beldetia.formats.recognizer;

/**
 * Recognizer for RDfile formats.
 */
public class RDfileRecognizer extends Recognizer {

    private boolean needMore;
    private String formatName;

    public RDfileRecognizer(String fmt) {
        needMore = true;
        formatName = fmt;
    }

    /**
     * Process a line of input.
     * @param lineNum the line number (starts with 1)
     */
    @Override
    public void tryToRecognize(String line, int lineNum, RecognizerList recognizers) {
        if (lineNum == 1) {
            //RDfile(B)

            if (line.length() < 8 || !line.startsWith("$RDFILE ")) {
                recognizers.remove("rdf");
                recognizers.remove("csrdf");
                needMore = false;
            }
        } else //Standard/Enhanced RDfile
         if (lineNum >= 8) {
                if (line.length() == 10 || line.length() == 14) { //CS RD
                    recognizers.removeAllExcept("csrdf");
                } else {
                    recognizers.removeAllExcept("rdf csrdf");
                }

                needMore = false;
            }
    }

    /**
     * Returns true while this RDfileRecognizer wants to filter out valid 
     * RDfile files, false otherwise.
     */
    @Override
    public boolean needsMore() {
        return needMore;
    }

    public int getPriority() {
        return formatName.equals("rdf") ? 10 : 11;
    }
}

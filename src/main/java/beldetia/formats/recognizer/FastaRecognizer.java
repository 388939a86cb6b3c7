package beldetia.formats.recognizer;

public class FastaRecognizer extends Recognizer {
    private boolean undecided = true;
    private final String format;

    public FastaRecognizer(String format) {
        this.format = format;
    }


    public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {
        if (lineNo == 1) { // discard based on header line
            if (!isHeaderLine(line)) {
                recognizers.remove(format);
                undecided = false;
            }
            else {
                undecided = true; // continue with the sequence line
            }
        }
        else { // now we made sure it indeed starts with '>' and is a fasta, try to validate
            if (isHeaderLine(line)) {
                undecided = false;
                recognizers.remove(format);
                return;
            }
            int seqCharCount = 0;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (Character.isLetter(c) || c == '-' || c == '*') {
                    seqCharCount++;
                }
            }
            if (seqCharCount > line.length() / 2) { // more than half is letter or gap
                recognizers.removeAllExcept(format);
            }
            else {
                recognizers.remove(format);
            }
            undecided = false;
        }
    }

    private boolean isHeaderLine(String line) {
        return line.length() > 0 && line.charAt(0) == '>';
    }

    public boolean needsMore() {
        return undecided;
    }
}

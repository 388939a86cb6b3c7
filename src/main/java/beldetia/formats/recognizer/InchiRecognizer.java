/*
 * Recognizes InChI input by a line that starts with "InChI=" directly followed by a digit, which
 * keeps only "inchi" in the list. Lines starting with "AuxInfo=" are skipped without deciding, and
 * any other line drops "inchi". formatNameFor applies the same test to one first line.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;

public class InchiRecognizer extends Recognizer {
    private boolean undecided = true;

    public InchiRecognizer(String format) {

    }

    public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {
        if (isInchiLine(line)) {
            recognizers.removeAllExcept("inchi");
            undecided = false;
        }
        else if (!line.startsWith("AuxInfo=")){
            recognizers.remove("inchi");
            undecided = false;
        }
    }

    public boolean needsMore() {
        return undecided;
    }

    public static boolean isInchiLine(String firstLine) {
        // The length guard makes charAt(6) safe; for example, "InChI=1S/CH4/h1H4" passes, while
        // "InChI=" alone is too short and "InChI=S" fails the digit test.
        if (firstLine.length() > 6) {
            return firstLine.startsWith("InChI=") && Character.isDigit(firstLine.charAt(6));
        }
        else {
            return false;
        }
    }

    @Override
    String formatNameFor(String firstLine) {
        if (isInchiLine(firstLine)) {
            return MFileFormat.INCHI.getName();
        }
        else {
            return null;
        }
    }
}

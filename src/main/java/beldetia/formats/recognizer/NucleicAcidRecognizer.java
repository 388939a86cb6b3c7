package beldetia.formats.recognizer;

public class NucleicAcidRecognizer extends Recognizer {
    private boolean undecided = true;

    private String format;

    public NucleicAcidRecognizer(String format) {
        this.format = format;
    }

    public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {
        if (format.equals("rna")) {
            if (!canBeRNASequence(line)) {
                recognizers.remove(format);
                undecided = false;
            }
        }
        else if (format.equals("dna")) {
            if (!canBeDNASequence(line)) {
                recognizers.remove(format);
                undecided = false;
            }
        }

        // The format survives this point without being confirmed; other candidates are not
        // removed.
        if (lineNo > 5) {
            undecided = false;
        }
    }

    public boolean needsMore() {
        return undecided;
    }

    // [ACGT]+                     e.g. ACAGGG
    // (d[ACGT])+                  e.g. dAdCdA
    // [ACGT](-[ACGT])*            e.g. C-T-A-G
    // d[ACGT](-d[ACGT])*          e.g. dA-dC-dA-dG
    static private final String dnaRegExp = "[ACGT]+|" +
                                            "(d[ACGT])+|" +
                                            "[ACGT](-[ACGT])*|" +
                                            "d[ACGT](-d[ACGT])*";
    // [ACGU]+                      e.g. ACAGGG
    // [ACGU](-[ACGU])*             e.g. C-U-A-G
    static private final String rnaRegExp = "[ACGU]+|" +
                                            "[ACGU](-[ACGU])*";

    /**
     * String.matches needs the whole line to fit, so lower-case bases, spaces or an empty line
     * fail; for example, "dA-dC" matches the last alternative, while "dAC" matches none.
     */
    public static boolean canBeDNASequence(String seq) {
        return seq.matches(dnaRegExp);
    }
    public static boolean canBeRNASequence(String seq) {
        return seq.matches(rnaRegExp);
    }
}

package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.peptide.BasicAminoAcidSource;
import beldetia.util.StringUtil;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Recognizer for 1-letter and 3-letter peptide sequences.
 */
public class PeptideRecognizer extends Recognizer {

    private boolean needMore;
    private final String peptideType;
    private boolean onlyBlankLines;

    public PeptideRecognizer(String peptideType) {
        this.needMore = true;
        this.peptideType = peptideType;
        this.onlyBlankLines = true;
    }

    /**
     * Processes a line of input.
     */
    @Override
    public void tryToRecognize(String line, int lineNum, RecognizerList recognizers) {
        boolean blank = line == null || line.trim().equals("");

        if (peptideType.equals("peptide")) {
            boolean oneLetter = canBe1LetterPeptide(line);
            boolean threeLetter = canBe3LetterPeptide(line);

            if (oneLetter | threeLetter) {
                // if it looks like a 1- or a 3-letter peptide ...
                if (threeLetter && line.length() >= 6) {
                    // if there are at least two amino acids in the sequence,
                    // it is surely 3-letter format
                    recognizers.removeAllExcept(peptideType + ":3");
                    needMore = false;
                }
            } else {
                if (!blank) {
                    // not blank and can not be either 1 or 3 letter peptide
                    recognizers.remove(peptideType);
                    recognizers.remove("peptide" + ":1");
                    recognizers.remove("peptide" + ":3");
                }
                needMore = false;
            }
        } else if (peptideType.equals("peptide:1")) {
            if (canBe1LetterPeptide(line)) {
                if (canBe3LetterPeptide(line) && isLastLine()) {
                    recognizers.remove("peptide:1");
                }
                recognizers.remove("peptide");
            } else if (!blank) {
                recognizers.remove(peptideType);
                needMore = false;
            }
        } else if (peptideType.equals("peptide:3")) {
            if (blank || canBe3LetterPeptide(line)) {
                if (!blank && line.length() >= 6) {
                    // more than one amino acid
                    recognizers.removeAllExcept(peptideType);
                    needMore = false;
                } else if (!blank) {
                    recognizers.remove("peptide");
                }
            } else {
                recognizers.remove(peptideType);
                needMore = false;
            }
        }

        onlyBlankLines &= blank;

        if (isLastLine() && onlyBlankLines) {
            recognizers.remove("peptide:1");
            recognizers.remove("peptide");
        }

        if (lineNum > 5) {
            needMore = false;
        }
    }

    /**
     * Returns true while this PeptideRecognizer needs more input lines,
     * false otherwise.
     */
    @Override
    public boolean needsMore() {
        return needMore;
    }

    // static

    public static boolean canBe1LetterPeptide(String s) {
        if (s == null || s.trim().equals("")) {
            return false;
        } else {
            boolean valid = !containsInvalidPeptideChar(s) && isCustomAAPatternValid(s);

            if (valid) {
                // Valid 1-letter peptide code:

                s = removeCustomAAs(s);
                valid = s.toUpperCase().equals(s);
            }

            if (valid && isLetterSequence(s)) {
                int xIndex = s.indexOf("X");
                int openIndex = s.indexOf("(");
                int closeIndex = s.indexOf(")");

                if (xIndex > openIndex || xIndex > closeIndex) {
                    // X & parenthesis in wrong order
                    valid = false;
                } else if (xIndex < 0 && (openIndex >= 0 || closeIndex >= 0)) {
                    // parenthesis but no X
                    valid = false;
                } else if (xIndex < 0 && openIndex < 0 && closeIndex < 0) {
                    String invalid = "xbjuoz1234567890";
                    // must not contain any of the following chars
                    char actual;

                    for (int i = 0; i < s.length() && valid; i++) {
                        actual = s.charAt(i);

                        // no need to test for the dash
                        if (actual != '-') {
                            valid = invalid.indexOf(actual) < 0;
                        }
                    }
                }
            }

            return valid;
        }
    }

    public static String guessPeptideFormat(String s) {
        int index;
        String format = "peptide:1";

        // extracts first line from the possibly multiline string
        // the result is the beginning of the first line
        s = s.trim();
        index = s.indexOf('\n');

        if (index >= 0) {
            s = s.substring(0, index);
        }

        // if the length of this amino acid sequence is
        // divisable by three, it is probably in 3-letter
        // code format. But if the string contains only upper case letters
        // it does not matter its length, it should be 1 letter format.
        if (s.length() > 3) {
            s = removeCustomAAs(s);

            if ((s.length() % 3 == 0) && !s.toUpperCase().equals(s)) {
                format = "peptide:3";
            } else {
                format = "peptide:1";
            }
        }

        return format;
    }

    // When custom amino acids are involved in a 1-letter peptide sequence,
    // they should be in parenthesis, this code tests here if the
    // sequence's syntax is compatible with this...having a certain number
    // of parenthesis and the potential custom amino acids (marked with X) at
    // the right place.
    private static boolean isCustomAAPatternValid(String seq) {
        int opar, cpar, ix;
        boolean valid;
        ix = getIndexOfCustomAAX(seq);
        valid = !((ix < 0) && ((seq.indexOf('(') >= 0) || (seq.indexOf(')') >= 0)));

        if (valid) {
            valid = isLetterSequence(seq);
        }

        opar = cpar = 0;

        for (int i = 0; i < seq.length() && valid; i++) {
            if (seq.charAt(i) == '(') {
                opar++;
            } else if (seq.charAt(i) == ')') {
                cpar++;
            }

            // parentheses must not be nested and must not close before opening
            valid = opar - cpar >= 0 && opar - cpar < 2;
        }

        // every X marking a custom amino acid must be followed by an opening parenthesis
        while (valid && ix >= 0 && ix < seq.length() - 1) {
            valid = (seq.charAt(ix + 1) == '(');
            seq = seq.substring(ix + 1);
            ix = seq.indexOf('X');
        }

        return valid;
    }

    private static boolean isLetterSequence(String seq) {
        int counter;
        counter = 0;
        char actual;
        boolean go = true;

        if ((seq.indexOf('(') < 0) || (seq.indexOf(')') < 0)) {
            counter = (seq.length() > 100) ? 100 : seq.length();
            String invalid = "0123456789";
            // no number is allowed if no parenthesis are found

            for (int i = 0; i < counter && go; i++) {
                actual = seq.charAt(i);
                go = invalid.indexOf(actual) < 0;
            }
        }
        return go;
    }

    // at most the first 100 chars are processed
    private static boolean containsInvalidPeptideChar(String seq) {
        int counter;
        char actual;
        boolean wrong = false;
        counter = (seq.length() > 100) ? 100 : seq.length();
        String valid = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-()";
        String allowedNonLetters = "0123456789()-";

        for (int i = 0; i < counter && !wrong; i++) {
            actual = seq.charAt(i);
            wrong = valid.indexOf(actual) < 0 | (!Character.isLetter(actual) && allowedNonLetters.indexOf(actual) < 0);
        }

        return wrong;
    }

    public static boolean canBe3LetterPeptide(String seq) {
        if (seq == null || seq.trim().equals("")) {
            return false;
        }

        boolean ret = !containsInvalidPeptideChar(seq) && isCustomAAPatternValid(seq) && isLetterSequence(seq);

        StringTokenizer st = new StringTokenizer(seq, " \t\n");
        String amino_acid_code = st.nextToken().trim();

        // may begin with N-terminal "H-" or "OH-"
        if (amino_acid_code.startsWith("H-")) {
            amino_acid_code = amino_acid_code.substring(2);
        } else if (amino_acid_code.startsWith("OH-")) {
            amino_acid_code = amino_acid_code.substring(3);
        }

        // may end with C-terminal "H" or "OH"
        if (amino_acid_code.endsWith("-H")) {
            amino_acid_code = amino_acid_code.substring(0, amino_acid_code.length() - 2);
        } else if (amino_acid_code.endsWith("-OH")) {
            amino_acid_code = amino_acid_code.substring(0, amino_acid_code.length() - 3);
        }

        // there must be at least one amino acid
        if (ret && amino_acid_code != null && amino_acid_code.length() > 2) {
            // Trying to remove all 3-letter amino acid codes.
            amino_acid_code = removeCustomAAs(amino_acid_code);

            amino_acid_code = StringUtil.replaceAll(amino_acid_code, "-", "");

            if (isCorrect3LetterFormat(amino_acid_code)) {
                List<String> list = BasicAminoAcidSource.getInstance().getAminoAcid3Letter();

                boolean modulo3 = amino_acid_code.length() % 3 == 0;
                if (modulo3) {
                    for (final String code : list) {
                        if (!code.equals("H") && !code.equals("OH")) {
                            // replacing all 3-letter codes with an empty string
                            amino_acid_code = StringUtil.replaceAll(amino_acid_code, code, "");
                        }
                    }
                }
            }

            ret = amino_acid_code.equals("");
        } else {
            ret = false;
        }

        return ret;
    }

    // must begin in upper case followed by two lower case letter, using them
    private static boolean isCorrect3LetterFormat(String seg) {
        boolean good = seg.length() > 2;
        String seg1 = seg;

        if (good) {
            String actual;
            int lastUpperIndex = 0;
            // finding out the last index of uppercase letter

            for (int i = seg1.length() - 1; i > 0 && lastUpperIndex == 0; i--) {
                if (Character.isUpperCase(seg1.charAt(i))) {
                    lastUpperIndex = i;
                }
            }

            seg1 = seg1.substring(0, lastUpperIndex);
            good = (seg1.length() % 3 == 0);

            if (good) {
                // checking for first three chars whether it is a 1-st upper and second third lower
                while ((seg1.length() > 2) && good) {
                    actual = seg1.substring(0, 3);
                    good = Character.isUpperCase(actual.charAt(0)) && Character.isLowerCase(actual.charAt(1)) && Character.isLowerCase(actual.charAt(2));
                    seg1 = seg1.substring(3);
                }
            }
        }

        return good;
    }
    private static String removeCustomAAs(String seq) {
        int opar, ix, cpar;
        cpar = seq.lastIndexOf(')');
        opar = seq.lastIndexOf('(');
        String seq2 = seq;

        if (opar >= 0) {
            if (cpar < opar) {
                // the closing parenthesis if before the opening one...so the
                // letter before the last opening parenthesis should be disregarded
                seq2 = seq2.substring(0, Math.max(opar - 1, 0));
            }
        }

        ix = seq2.indexOf('(');
        cpar = seq2.indexOf(')');

        // '-' in 1 letter codes are allowed in the following form:
        // SYQED-NHTH or SYQEDYY-NHTH... so no need for special tests

        // cutting the parenthesis and custom aa, leaving only the common ones
        while ((ix >= 0) && (cpar >= 0)) {
            String seqb = seq2.substring(0, ix);
            String seqe = seq2.substring(cpar + 1);
            seq2 = seqb + seqe;
            ix = seq2.indexOf('(');
            cpar = seq2.indexOf(')');
        }

        // eliminating possible X - Xa1 - Xa2 ... amino acids
        return replaceCustomAAX(seq2);
    }

    private static int getIndexOfCustomAAX(String s) {
        int ret = s.indexOf('X');

        if (ret > -1) {
            if ((s.length() == ret + 1) || (s.charAt(ret + 1) != '(')) {
                ret = -1;
            }
        }

        return ret;
    }

    // Removes each X that is not followed by a lower case letter
    private static String replaceCustomAAX(String nseq) {
        StringBuffer seq2 = new StringBuffer();

        for (int i = 0; i < nseq.length(); i++) {
            if (nseq.charAt(i) != 'X' || (i < nseq.length() - 2) && nseq.charAt(i) == 'X' && Character.isLowerCase(nseq.charAt(i + 1))) {
                seq2.append(nseq.charAt(i));
            }
        }

        return seq2.toString();
    }

    @Override
    String recognizeFormat(String line) {
        if (canBe3LetterPeptide(line)) {
            return "peptide:3";
        }

        if (canBe1LetterPeptide(line)) {
            return "peptide:1";
        }

        return null;
    }
}

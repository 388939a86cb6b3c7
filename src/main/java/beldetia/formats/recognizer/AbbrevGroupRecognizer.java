/*
 * Decides from tab-separated lines whether input is an abbreviation-group file, scoring each line
 * with testLine and pruning the shared RecognizerList in tryToRecognize. A line must start with a
 * name token beginning with a letter and a second token that SMILESRecognizer.canBeSMILES accepts;
 * any further tokens must be known key=value options, "center=AUTO" or integers. A NO line drops
 * "abbrevgroup", a SURE line keeps only it, and a CAN_BE line keeps reading only while the line
 * number is below 2. formatNameFor applies the same testLine check to a single first line.
 */
package beldetia.formats.recognizer;

import java.util.StringTokenizer;

public class AbbrevGroupRecognizer extends Recognizer {
    /**
     * Verdicts returned by testLine: NO rejects the line, CAN_BE fits without proof, and SURE
     * means at least one extra token was present.
     */
    public static final int NO = 0;
    public static final int CAN_BE = 1;
    public static final int SURE = 2;

    private boolean undecided = true;

    public AbbrevGroupRecognizer(String format) {

    }


    public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {
        int ab = testLine(line);
        if (ab == NO) {
            recognizers.remove("abbrevgroup");
            undecided = false;
        }
        else if (ab == SURE) {
            recognizers.removeAllExcept("abbrevgroup");
            undecided = false;
        }
        else {
            undecided = lineNo < 2;
        }
    }


    public boolean needsMore() {
        return undecided;
    }


    public static int testLine(String line) {
        // Tab is the only delimiter, and StringTokenizer returns no empty tokens, so consecutive
        // tabs act as one separator.
        StringTokenizer st = new StringTokenizer(line, "\t");

        /* Non-optional token 1: abbreviation group name */
        if (!st.hasMoreTokens()) {
            return NO;
        }
        if (!canBeAbbrevGroupName(st.nextToken())) {
            return NO;
        }

        /* Non-optional token 2: smiles */
        if (!st.hasMoreTokens()) {
            return NO;
        }
        if (!SMILESRecognizer.canBeSMILES(st.nextToken())) {
            return NO;
        }

        /* Other optional tokens for key=value pairs */
        int countLeftName = 0;
        int countRightName = 0;
        int countAutoCenter = 0;
        int countLeavingGroup = 0;
        int countCrossingBond = 0;
        int countAlternativeNames = 0;
        int countOtherTokens = 0;
        while (st.hasMoreTokens()) {
            try {
                String token = st.nextToken();
                if (token.startsWith("leftName=")) {
                    countLeftName++;
                    // "leftName=" is 9 characters
                    if (!canBeAbbrevGroupName(token.substring(9))) {
                        return NO;
                    }
                }
                else if (token.startsWith("rightName=")) {
                    countRightName++;
                    // "rightName=" is 10 characters
                    if (!canBeAbbrevGroupName(token.substring(10))) {
                        return NO;
                    }
                }
                else if (token.startsWith("leavingGroup=")) {
                    countLeavingGroup++;
                }
                else if (token.startsWith("crossingBondType=")) {
                    countCrossingBond++;
                }
                else if (token.startsWith("alternativeName=")) {
                    countAlternativeNames++;
                }
                else if (token.equals("center=AUTO")) {
                    countAutoCenter++;
                }
                else {
                    // Any other token must parse as an int; a NumberFormatException is turned into
                    // NO by the catch below.
                    Integer.parseInt(token);
                    countOtherTokens++;
                }
            } catch (NumberFormatException e) {
                return NO;
            }
        }

        // For example, "Me\tX\tleftName=Me" gives SURE and "Me\tX" gives CAN_BE, provided
        // canBeSMILES accepts X.
        if (countLeftName > 0 || countRightName > 0 ||
                countAutoCenter > 0 || countLeavingGroup > 0 ||
                countCrossingBond > 0 || countAlternativeNames > 0 ||
                countOtherTokens > 0) {
            return SURE;
        }
        return CAN_BE;
    }

    /**
     * The first character must be a letter; after that, letters, digits, '-' and '+' are allowed,
     * so "Boc-2" passes and "2Me" fails at index 0. An empty string returns true because the loop
     * never runs, so a bare "leftName=" is accepted.
     */
    private static boolean canBeAbbrevGroupName(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // any alphanumeric or + or -
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
            if (i == 0 && !ok) { // first is letter only
                return false;
            }

            ok = ok || (c >= '0' && c <= '9') ||
                    c == '-' ||
                    c == '+';
            if (!ok) {
                return false;
            }
        }

        return true;
    }

    @Override
    String formatNameFor(String firstLine) {
        // CAN_BE counts as a match here, so one name-and-SMILES line is enough.
        if (testLine(firstLine) != NO) {
            return "abbrevgroup";
        }
        else {
            return null;
        }
    }
}

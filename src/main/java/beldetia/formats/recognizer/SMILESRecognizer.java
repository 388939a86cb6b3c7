package beldetia.formats.recognizer;

import java.util.regex.Pattern;

/**
 * Stores information in the given couple of lines and analyzes it.
 */
public class SMILESRecognizer extends Recognizer {

    private static final String BRACKETLESS_SMARTS_CHARS = "aAbBrcClnNoOpPsSIF0123456789.%\\/-=#:~!@?;()*,&";

    private static final boolean[] CAN_BE_IN_BRACKETLESS_SMARTS = new boolean[256];

    static {
        for (int i = 0; i < 256; ++i) {
            if (BRACKETLESS_SMARTS_CHARS.indexOf(i) >= 0)
                CAN_BE_IN_BRACKETLESS_SMARTS[i] = true;
            if (i == 0x0a || i == 0x0d)
                //line feed and carriage return are also accepted
                CAN_BE_IN_BRACKETLESS_SMARTS[i] = true;
        }
    }

    private boolean mayStillMatch = true;
    private int commentLines = 0;
    private final String formatName;

    public SMILESRecognizer(String formatName) {
        this.formatName = formatName;
    }

    @Override
    public void tryToRecognize(String line, int lnr, RecognizerList recognizers) {
        if (isComment(line)) {
            commentLines++;
        }

        if (line.length() != 0 && !isComment(line)) {
            String startchar = line.charAt(0) + "";
            if (startchar.matches("[^AaBbCcNnOoPpSsFfIi\\*\\[#\\(>]")) {
                recognizers.remove("smiles");
                recognizers.remove("cxsmiles");
                recognizers.remove("smarts");
                recognizers.remove("cxsmarts");
                return;
            }

            if (line.matches(".+v\\d.+")) {
                recognizers.remove("smiles");
                recognizers.remove("cxsmiles");
            }

            if (isCxSMILESLine(line) && canBeSMARTS(line) && !canBeSMILES(line)) {
                recognizers.removeAllExcept("cxsmarts");
                return;
            }

            if (isCxSMILESLine(line)) {
                recognizers.removeAllExcept("cxsmiles");
                return;
            }


            if (formatName.equals("smiles") || formatName.equals("cxsmiles")) {
                if (!canBeSMILES(line)) {
                    recognizers.remove("smiles");
                    recognizers.remove("cxsmiles");
                    mayStillMatch = false;
                }

            } else if (formatName.equals("smarts") || formatName.equals("cxsmarts")) {
                if (!canBeSMARTS(line)) {
                    recognizers.remove("smarts");
                    recognizers.remove("cxsmarts");
                    mayStillMatch = false;
                }
            }

            //Complete processing after 5 non comment lines
            if (lnr - commentLines > 5) {
                mayStillMatch = false;
            }
        }
    }

    @Override
    public boolean needsMore() {
        return mayStillMatch;
    }

    public static boolean canBeSMILES(String line) {
        if (isComment(line)) {
            return true;
        }

        if (!canBeSMARTS(line)) {
            return false;
        }

        //Query-only characters or an X query property exclude SMILES
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                return true;
            }
            if ("~,$&!;".indexOf(c) >= 0 || checkXQueryProperty(line)) {
                return false;
            }
        }
        return true;
    }


    public static boolean canBeSMARTS(String line) {
        if (isComment(line)) {
            return true;
        }
        //truncate line at the first space or tab
        for (int i = 1; i < line.length(); ++i) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                line = line.substring(0, i);
                break;
            }
        }

        if (line.length() == 0) {
            return false;
        }

        //quick check of the first and last characters
        String start = line.charAt(0) + "";
        String end = line.charAt(line.length() - 1) + "";

        if (start.matches("['\\-=/?:~+!,;&0123456789\\)\\]]")) {
            return false;
        }

        if (end.matches("['\\-=/?:~+!,;&\\(\\[]")) {
            return false;
        }

        int idx = line.indexOf('$');
        if (idx >= 0) {
            return idx < line.length() - 1 && line.charAt(idx + 1) == '(';
        }

        if (isInteger(line)) {
            return false;
        }

        //cut single bracketed elements
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            if (c == '[') {
                int idx2 = line.indexOf(']', i + 1);
                //"No close"
                if (idx2 < 0) {
                    return false;
                }
                idx = line.indexOf('[', i + 1);
                if (idx >= 0 && idx < idx2) {
                    return false;
                }
                line = line.substring(0, i).concat(line.substring(idx2 + 1));
                --i;
            } else if (c == ']') {
                return false;
            }
        }

        //reaction with exactly two '>': drop the arrows and turn '+' into '.'
        idx = line.indexOf('>');
        int idx1 = line.indexOf('>', idx + 1);
        int idx2 = line.indexOf('>', idx1 + 1);
        if (idx >= 0 && idx1 >= 0 && idx2 < 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < line.length(); ++i) {
                char c = line.charAt(i);
                if (c == '>') {
                    continue;
                }
                if (c == '+') {
                    c = '.';
                }
                sb.append(c);
            }
            line = sb.toString();
        }

        //unbracketed atom list
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            if ((c < 0 || c >= CAN_BE_IN_BRACKETLESS_SMARTS.length || !CAN_BE_IN_BRACKETLESS_SMARTS[c]) &&
                    (c != 'H' || !canBeSMILESWithBadHydrogenAt(line, i))) {
                return false;
            }
            if ("rl".indexOf(c) >= 0) {
                if (i == 0) {
                    //r and l may only appear as part of Br and Cl
                    return false;
                }

                char p = line.charAt(i - 1);
                if (p != 'B' && c == 'r' || p != 'C' && c == 'l') {
                    //r and l may only appear as part of Br and Cl
                    return false;
                }
            }
        }

        if (!checkNumbers(line)) {
            return false;
        }

        return true;
    }

    /**
     * Checks numbers in the given SMILES string for sanity: each ring closure number
     * must occur an even number of times.
     *
     * @param line The SMILES string
     * @return <tt>true</tt> if everything is ok, <tt>false</tt> otherwise
     */
    private static boolean checkNumbers(String line) {
        int[] c = new int[100];
        for (int i = 0; i < line.length(); ++i) {
            char ch = line.charAt(i);
            if (Character.isDigit(ch)) {
                char pre = i == 0 ? ' ' : line.charAt(i - 1);
                int n = ch - 48;
                if (pre == '%') {
                    n *= 10;
                    ch = ++i < line.length() ? line.charAt(i) : ' ';
                    if (!Character.isDigit(ch)) {
                        return false;
                    }
                    n += ch - 48;
                }
                ++c[n];
            }
        }
        for (int n : c) {
            //each number must occur an even number of times
            if (n % 2 != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isComment(String x) {
        return x.startsWith("#");
    }

    private static boolean checkXQueryProperty(String line) {
        for (int idx = line.indexOf('X'); idx != -1; idx = line.indexOf('X', idx + 1)) {
            if (line.length() == idx + 1 || line.charAt(idx + 1) != 'e') {
                return true;
            }
        }
        return false;
    }


    private static boolean canBeSMILESWithBadHydrogenAt(String str, int pos) {
        if (str.charAt(pos) != 'H' || pos == 0) {
            return false;
        }
        if (pos < str.length() - 1) {
            if (str.charAt(pos - 1) == '(' && str.charAt(pos + 1) == ')') {    //H in (H) may not be recognized as valid smiles
                return true;
            }
            if (str.charAt(pos - 1) == ')' && str.charAt(pos + 1) == '.') {    //H between ')' and '.'
                return true;
            }
        }
        if (pos == str.length() - 1 && str.charAt(pos - 1) == ')') {    //H after ')' at the end of the string
            return true;
        }
        return false;
    }

    private static boolean isInteger(String str) {
        str = str.trim();
        if (str.startsWith("-") || str.startsWith("+")) {
            str = str.substring(1);
        }
        if (str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
    private static Pattern pipePattern = null;

    /**
     * Check a string to be a CXSMILES string.
     * CXSMILES is assumed when the line does not start with '&lt;' and, after a whitespace character,
     * contains a block enclosed by two pipe "|" signs that is followed by a whitespace character
     * or by the end of the line.
     */
    public static boolean isCxSMILESLine(String line) {
        if (pipePattern == null) {
            pipePattern = Pattern.compile("[^<][^\\|]*\\s\\|.*\\|(\\s[^\\|]*|$)");
        }
        return pipePattern.matcher(line).matches();
    }

    @Override
    String detectFormat(String line) {
        boolean b = canBeSMARTS(line);
        if (b && !canBeSMILES(line)) {
            return isCxSMILESLine(line) ? "cxsmarts" : "smarts";
        } else if (b && isCxSMILESLine(line)) {
            return "cxsmiles";
        } else if (canBeSMILES(line)) {
            return "smiles";
        } else {
            return null;
        }
    }
}

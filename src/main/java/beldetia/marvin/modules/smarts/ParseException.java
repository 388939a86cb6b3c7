package beldetia.marvin.modules.smarts;

/**
 * Thrown when the tokens do not follow the grammar. The message built from a token names the
 * token met, its position and the token sequences that were expected there.
 */
public class ParseException extends Exception {

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    /**
     * @param currentToken the last token consumed; the one after it is the token that did not fit
     * @param expectedTokenSequences token kinds that would have been accepted, one sequence each
     * @param tokenImage the names of the token kinds
     */
    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super(message(currentToken.next, expectedTokenSequences, tokenImage));
    }

    private static String message(Token found, int[][] expectedTokenSequences, String[] tokenImage) {
        StringBuilder sb = new StringBuilder("Encountered ");
        sb.append(found.kind == 0 ? tokenImage[0] : "\"" + found.image + "\"");
        sb.append(" at line ").append(found.beginLine).append(", column ").append(found.beginColumn).append('.');
        sb.append(expectedTokenSequences.length == 1 ? "\nWas expecting:" : "\nWas expecting one of:");
        for (int[] sequence : expectedTokenSequences) {
            sb.append("\n   ");
            for (int kind : sequence) {
                sb.append(' ').append(tokenImage[kind]);
            }
        }
        return sb.toString();
    }
}

package beldetia.marvin.modules.smarts;

/**
 * Thrown by the token manager on a character that starts no token.
 */
public class TokenMgrError extends Error {

    public TokenMgrError(String message) {
        super(message);
    }
}

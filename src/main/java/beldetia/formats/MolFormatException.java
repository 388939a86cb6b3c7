package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when the content of a file is not in the expected format,
 * or its format cannot be recognized.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }
}

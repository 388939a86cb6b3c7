package beldetia.marvin.modules.smarts;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Character input of the token manager. It keeps the characters of the current token, with the
 * line and column of each, so that the token manager can back up after reading ahead. Characters
 * are read one at a time, so a line typed at a terminal is tokenized as soon as it is entered.
 */
public class SimpleCharStream {

    private Reader input;
    /** Characters from the start of the current token on; chars[0] begins the token. */
    private char[] chars;
    private int[] lines;
    private int[] columns;
    /** Number of characters held, of which the first pos + 1 have been handed out. */
    private int count;
    private int pos;
    /** Position of the next character that will be read from the input. */
    private int line;
    private int column;

    public SimpleCharStream(Reader stream, int startLine, int startColumn) {
        ReInit(stream, startLine, startColumn);
    }

    public SimpleCharStream(InputStream stream, String encoding, int startLine, int startColumn)
            throws UnsupportedEncodingException {
        this(reader(stream, encoding), startLine, startColumn);
    }

    public void ReInit(Reader stream, int startLine, int startColumn) {
        input = stream;
        chars = new char[64];
        lines = new int[64];
        columns = new int[64];
        count = 0;
        pos = -1;
        line = startLine;
        column = startColumn;
    }

    public void ReInit(InputStream stream, String encoding, int startLine, int startColumn)
            throws UnsupportedEncodingException {
        ReInit(reader(stream, encoding), startLine, startColumn);
    }

    private static Reader reader(InputStream stream, String encoding) throws UnsupportedEncodingException {
        return encoding == null ? new InputStreamReader(stream) : new InputStreamReader(stream, encoding);
    }

    /**
     * Starts a new token at the next character and returns that character.
     */
    public char BeginToken() throws IOException {
        int kept = count - pos - 1;
        System.arraycopy(chars, pos + 1, chars, 0, kept);
        System.arraycopy(lines, pos + 1, lines, 0, kept);
        System.arraycopy(columns, pos + 1, columns, 0, kept);
        count = kept;
        pos = -1;
        return readChar();
    }

    /**
     * Returns the next character, or throws EOFException at the end of the input.
     */
    public char readChar() throws IOException {
        if (pos + 1 == count) {
            int c = input.read();
            if (c == -1) {
                throw new EOFException();
            }
            if (count == chars.length) {
                chars = Arrays.copyOf(chars, 2 * count);
                lines = Arrays.copyOf(lines, 2 * count);
                columns = Arrays.copyOf(columns, 2 * count);
            }
            chars[count] = (char) c;
            lines[count] = line;
            columns[count] = column;
            count++;
            if (c == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return chars[++pos];
    }

    /**
     * Puts back the last amount characters read; they are read again by the next readChar.
     */
    public void backup(int amount) {
        pos -= amount;
    }

    public String GetImage() {
        return new String(chars, 0, pos + 1);
    }

    /** Line of the current token's first character, or of the end of the input for an empty token. */
    public int getBeginLine() {
        return count > 0 ? lines[0] : line;
    }

    public int getBeginColumn() {
        return count > 0 ? columns[0] : column;
    }
}

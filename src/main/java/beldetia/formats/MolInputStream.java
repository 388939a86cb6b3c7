/*
 * Wraps a stream in a BufferedInputStream and peeks at its first 1024 bytes, using mark and reset,
 * to find a declared character encoding. It then hands every read, skip and mark call to the
 * buffer, so no content is lost to the peek.
 */
package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mark-supporting input stream of molecule file content in a named format. It looks at the
 * start of the content for the character encoding and gives all bytes back.
 */
public class MolInputStream extends InputStream {
    private static final int HEAD_SIZE = 1024;
    /**
     * Anchored at the start of the content, this skips lazily within the first XML declaration to
     * its encoding attribute and captures the quoted value.
     */
    private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    private final BufferedInputStream in;
    private final String format;
    private Charset encoding;

    public MolInputStream(InputStream in, String format) throws IOException {
        this.in = new BufferedInputStream(in);
        this.format = format;
        // Marking with HEAD_SIZE as the limit covers exactly the bytes read next, so reset returns
        // the stream to its first byte.
        this.in.mark(HEAD_SIZE);
        // Content shorter than HEAD_SIZE gives a shorter array, which is why detectEncoding checks
        // lengths before indexing.
        byte[] head = this.in.readNBytes(HEAD_SIZE);
        this.in.reset();
        encoding = detectEncoding(head);
    }

    /**
     * Returns the encoding that the content declares by a byte order mark or an XML declaration,
     * or null.
     */
    public Charset getEncoding() {
        return encoding;
    }

    private static Charset detectEncoding(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
            return StandardCharsets.UTF_8;
        }
        if (b.length >= 2 && ((b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff
                || (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe)) {
            // Both byte orders of the mark map to UTF_16, which reads the mark itself to choose
            // the byte order.
            return StandardCharsets.UTF_16;
        }
        // ISO-8859-1 turns each byte into one character, so an ASCII declaration can be matched
        // before the real encoding is known.
        Matcher m = XML_ENCODING.matcher(new String(b, StandardCharsets.ISO_8859_1));
        if (m.find()) {
            try {
                return Charset.forName(m.group(1));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

/*
 * Passes reads through to a wrapped stream while counting the bytes consumed, so a caller can
 * compare getPosition with the size given to the constructor. The count moves on read and skip,
 * and mark and reset save and restore it together with the stream.
 */
package beldetia.marvin.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that delegates to another stream and counts
 * current position and total size
 */
public class MonitorableInputStream extends InputStream {

    private InputStream source;
    private long size;
    private long position;
    private long markPosition;

    /**
     * The size is not measured but taken as given; it only affects available and getSize.
     */
    public MonitorableInputStream(InputStream is, int size) {
        this.source = is;
        this.size = size;
        this.position = 0L;
    }

    @Override
    public int read() throws IOException {
        int val = source.read();
        // The end-of-stream value -1 is not counted as a byte.
        if (val != -1) {
            ++position;
        }
        return val;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        int ret = source.read(buf, offset, length);
        // Only positive counts are added, so -1 at end of stream and 0 leave the position
        // unchanged.
        if (ret > 0) {
            position += ret;
        }
        return ret;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = source.skip(n);
        position += s;
        return s;
    }

    @Override
    public int available() {
        // Reports the bytes left according to the declared size instead of asking the source; for
        // example, size 100 after 40 bytes gives 60.
        return (int) (size - position);
    }

    public long getPosition() {
        return position;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
        markPosition = position;
    }

    @Override
    public void reset() throws IOException {
        source.reset();
        // Restores the count saved by mark, to match the source rewinding to its mark.
        this.position = markPosition;
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }



}

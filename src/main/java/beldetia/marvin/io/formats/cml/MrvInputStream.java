package beldetia.marvin.io.formats.cml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

 class MrvInputStream
  
  extends BufferedInputStream {
    
    private byte[] pendingBytes = null;
    
    final static byte[] newSpace = "\\u0020".getBytes();
    final static byte[] oldSpace = "&#32;".getBytes();
    
    /**
     * Creates a new <code>MrvInputStream</code> instance.
     *
     * @param   in  the underlying input stream.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public MrvInputStream(InputStream in) throws IOException {
	super(in);
    }
    
    /**
     * Reads bytes from this byte-input stream into the specified byte array,
     * starting at the given offset. Every <tt>&amp;#32;</tt> sequence is
     * replaced by <tt>\u0020</tt>; bytes that do not fit into the
     * destination buffer are kept for the next read.
     *
     * @param	  b	   destination buffer.
     * @param	  off	   offset at which to start storing bytes.
     * @param	  len	   maximum number of bytes to read.
     * 
     * @return	the number of bytes read, or <code>-1</code> if the end of
     *		the stream has been reached.
     * @throws java.io.IOException if an I/O error has occurred.
     */
    @Override
    public int read(final byte[] b, final int off, 
		    final int len) throws IOException {
	if(pendingBytes == null) {
	    final int readBytes = super.read(b, off, len);
	    if(readBytes == -1)
		return -1;
	    else
		return decodeSpaces(b, off, len, readBytes);
	}
	else 
	    if (pendingBytes.length > len) { 
		System.arraycopy(pendingBytes, 0, b, off, len);
		final byte[] newBuffer = new byte[pendingBytes.length - len];
		System.arraycopy(pendingBytes, len, newBuffer, 0, newBuffer.length);
		pendingBytes = newBuffer;
		return len;
	    }
	    else {
		System.arraycopy(pendingBytes, 0, b, off, pendingBytes.length);
		int n = pendingBytes.length;
		pendingBytes = null;
		final int readBytes = super.read(b, off + n, len - n);
		if(readBytes == -1)
		    return n;
		else
		    return decodeSpaces(b, off, len, readBytes + n);
	    }
    }
    
    /**
     * Reads some number of bytes from this byte-input stream and stores them
     * into the buffer array <code>b</code>.
     *
     * @param	  b	   buffer into which data is read
     * @return	the number of bytes read, or <code>-1</code> if the end of
     *		the stream has been reached.
     * @throws java.io.IOException if an I/O error occurs.
     *
     */
    @Override
    public int read(final byte[] b) throws IOException {
	return read(b, 0, b.length);
    }
    
    /**
     * Reads the next byte of data from this byte-input stream.
     * A <tt>&amp;#32;</tt> sequence is returned byte by byte as
     * <tt>\u0020</tt>.
     *
     * @return    the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached.
     * @throws java.io.IOException if an I/O error occurs.
     *
     */
    @Override
    public int read() throws IOException {
	if(pendingBytes == null) {
	    final int b = super.read();
	    if(b != MrvInputStream.oldSpace[0])
		return b;
	    else {
		
		pendingBytes = new byte[MrvInputStream.oldSpace.length - 1];
		final int n = super.read(pendingBytes, 0, pendingBytes.length);
		if(n == pendingBytes.length && matchesOldSpace(pendingBytes, 0, 1, MrvInputStream.oldSpace.length - 1)) {
		    pendingBytes = new byte[MrvInputStream.newSpace.length - 1];
		    System.arraycopy(newSpace, 1, pendingBytes, 0, pendingBytes.length);
		    return MrvInputStream.newSpace[0];
		}
		else {
		    pendingBytes = n > 0 ? Arrays.copyOf(pendingBytes, n) : null;
		    return b;
		}	    
	    }
	}
	else {
	    final byte b = pendingBytes[0];
	    if(pendingBytes.length == 1) {
		pendingBytes = null;
		return b;
	    }
	    else {
		final byte newBuffer[] = new byte[pendingBytes.length - 1];
		System.arraycopy(pendingBytes, 1, newBuffer, 0, newBuffer.length);
		pendingBytes = newBuffer;
		return b;
	    }
	}
    }
    
    private final int decodeSpaces(final byte [] buffer, final int offset, 
				   final int length, final int readBytes) throws IOException {
	final int firstSpace = indexOfOldSpace(buffer, offset, readBytes);
	if(firstSpace == -1)
	    return decodeRemainder(buffer, offset, length, readBytes);
	int start = firstSpace + oldSpace.length;
	byte []arr = new byte[(readBytes - firstSpace)*2]; //reserve enough non decoded space
	System.arraycopy(newSpace, 0, arr, 0, newSpace.length);
	int finish = newSpace.length;
	int i = indexOfOldSpace(buffer, offset + start, readBytes - start);
	while (i != -1) {
	    System.arraycopy(buffer, offset + start, arr, finish, i);
	    finish += i;
	    System.arraycopy(newSpace, 0, arr, finish, newSpace.length);
	    finish += newSpace.length;
	    start += i + oldSpace.length;
	    i = indexOfOldSpace(buffer, offset + start, readBytes - start);
	}
	System.arraycopy(buffer, offset + start, arr, finish, readBytes - start);
	final int j = indexOfPartialSpace(buffer, offset, readBytes);
	if(j == -1)
	    return firstSpace + copyAndBuffer(arr, 0, finish + readBytes - start, buffer, offset + firstSpace, length - firstSpace);
	return 
	    firstSpace + 
	    copyAndBuffer(arr, 0, readSpaceRemainder(arr, 0, finish + j - start, arr.length, readBytes - j), buffer, offset + firstSpace, length - firstSpace);
    }
    
    private final int decodeRemainder(final byte[] buffer, final int offset,
				      final int length, final int readBytes) throws IOException {
	final int i = indexOfPartialSpace(buffer, offset, readBytes);
	if(i == -1)
	    return readBytes;
	return readSpaceRemainder(buffer, offset, i, length, readBytes - i);
    }
    
    private final int indexOfOldSpace(final byte[] buffer, final int offset, final int length)  {
	for(int i = 0; i <= length - oldSpace.length; i++) 
	    if(matchesOldSpace(buffer, offset + i, 0, oldSpace.length))
		return i;
	return -1;
    }

    // writes the new space pattern at position length and returns the resulting end position
    private final int writeNewSpace(final byte[] buffer, final int offset, final int length, int buffSize)  {
	return length + copyAndBuffer(newSpace, 0, newSpace.length, buffer, offset + length, buffSize - length);
    }
    
    // finds a start of the old space pattern cut off at the end of the buffer
    private final int indexOfPartialSpace(final byte[] buffer, final int offset, final int length)  throws IOException {
	int start = length - oldSpace.length + 1;
	if(start <= 0)
	    start = 0;
	for(int i = start; i < length; i++) {
	    if(matchesOldSpace(buffer, offset + i, 0, length - i))
		return i;
	}
	
	return -1;
    }
    
    private final int readSpaceRemainder(final byte[] buffer, final int offset, final int i, final int length, final int alreadyRead) throws IOException {
	int readBytes = i + alreadyRead;
	final byte[] arr = new byte[oldSpace.length - alreadyRead];
	int read = super.read(arr, 0, arr.length);
	if(read == -1) //end of file
	    return readBytes;       
	if(matchesOldSpace(arr, 0, alreadyRead, arr.length)) 
	    //remainder of the possibly broken old pattern is the remainder of the old pattern 
	    //i.e. the old pattern is completed
	    return writeNewSpace(buffer, offset, i, length);
	else {
	    final int diff = length - readBytes;
	    if(read > diff) {
		pendingBytes = new byte[read - diff];
		System.arraycopy(arr, 0, buffer, offset + readBytes, diff);
		System.arraycopy(arr, diff, pendingBytes, 0, pendingBytes.length);
		return length;
	    } else {
		System.arraycopy(arr, 0, buffer, offset + readBytes, read);
		return readBytes + read;
	    }
	}
    }
    
    private final int copyAndBuffer(byte[] arr, int start, int arrLength, byte[] dest, int destOffset, int destLength) {
	if(arrLength > destLength) {
	    System.arraycopy(arr, start, dest, destOffset, destLength);
	    pendingBytes = new byte[arrLength - destLength];
	    System.arraycopy(arr, start + destLength, pendingBytes, 0, pendingBytes.length);
	    return destLength;
	} else {
	    System.arraycopy(arr, start, dest, destOffset, arrLength);
	    return arrLength;
	}
    }
    
    private final boolean matchesOldSpace(byte[] buffer, int offset, int spaceOffset, int length) {
	int k;
	for(k = 0; k < length; k++) 
	    if(buffer[offset + k] != oldSpace[spaceOffset + k]) 
		break;
	if(k == length)
	    return true;
	return false; 
    }
    
}

/*
 * Holds the shared machinery for block codecs. Subclasses supply encode, decode and isInAlphabet
 * and write output into a CodecState buffer, which readResults then drains. The constructor fixes
 * blocks at 3 raw bytes to 4 encoded bytes, the pad byte at 61 (ASCII '=') and the line length at
 * 0, so getEncodedLength adds no separator bytes.
 */
package it.pelnovex.common.encoding.codec;

import java.util.Arrays;

public abstract class BaseNCodec
{
    @Deprecated
    protected final byte deprecatedPad;
    private final int unencodedBlockSize;
    private final int encodedBlockSize;
    protected final int lineLength;
    private final int lineSeparatorLength;
    protected final byte pad;
    
    protected BaseNCodec(final int lineSeparatorLength) {
        this(0, lineSeparatorLength);
    }
    
    /**
     * The first argument is not read; every field except lineSeparatorLength gets a fixed value.
     */
    private BaseNCodec(final int ignoredLength, final int lineSeparatorLength) {
        this.deprecatedPad = 61;
        this.unencodedBlockSize = 3;
        this.encodedBlockSize = 4;
        this.lineLength = 0;
        this.lineSeparatorLength = lineSeparatorLength;
        this.pad = 61;
    }
    
    /**
     * Copies at most available bytes from readPos onward into target, starting at index 0, and
     * advances readPos. Once everything up to pos has been read, the buffer is dropped. Example:
     * pos 10, readPos 4 and available 4 copy 4 bytes and leave readPos at 8. With no buffer it
     * returns -1 after eof, else 0.
     */
    static int readResults(final byte[] target, final int available, final CodecState codecState) {
        if (codecState.buffer != null) {
            final int min = Math.min(codecState.buffer != null ? (codecState.pos - codecState.readPos) : 0, available);
            System.arraycopy(codecState.buffer, codecState.readPos, target, 0, min);
            codecState.readPos += min;
            if (codecState.readPos >= codecState.pos) {
                codecState.buffer = null;
            }
            return min;
        }
        return codecState.eof ? -1 : 0;
    }
    
    /**
     * Makes room for size more bytes past pos. A missing buffer is created at 8192 bytes with both
     * positions reset to 0; a short one is replaced by one of twice the length holding the old
     * contents.
     */
    protected static byte[] ensureBufferSize(final int size, final CodecState codecState) {
        if (codecState.buffer == null || codecState.buffer.length < codecState.pos + size) {
            if (codecState.buffer == null) {
                codecState.buffer = new byte[8192];
                codecState.pos = 0;
                codecState.readPos = 0;
            }
            else {
                final byte[] buffer = new byte[codecState.buffer.length * 2];
                System.arraycopy(codecState.buffer, 0, buffer, 0, codecState.buffer.length);
                codecState.buffer = buffer;
            }
        }
        return codecState.buffer;
    }
    
    abstract void encode(final byte[] input, final int offset, final int length, final CodecState state);
    
    protected abstract boolean isInAlphabet(final byte value);
    
    abstract void decode(final byte[] input, final int offset, final int length, final CodecState state);
    
    /**
     * Stops at the first byte that is the pad or in the subclass alphabet; null or empty input
     * gives false.
     */
    protected final boolean containsAlphabetOrPad(final byte[] array) {
        boolean found = false;
        if (array != null) {
            for (int length = array.length, i = 0; i < length; ++i) {
                final byte octet = array[i];
                if (this.pad == octet || this.isInAlphabet(octet)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    public final long getEncodedLength(final byte[] array) {
        // Rounds up to whole blocks: 10 bytes make (10 + 2) / 3 = 4 blocks, so 16 encoded bytes.
        long length = (long) ((array.length + this.unencodedBlockSize - 1) / this.unencodedBlockSize) * this.encodedBlockSize;
        if (this.lineLength > 0) {
            length += (this.lineLength + length - 1L) / this.lineLength * this.lineSeparatorLength;
        }
        return length;
    }
    
    /**
     * Progress of one encode or decode: pos is where the next output byte goes and readPos is
     * where readResults next reads.
     */
    static final class CodecState
    {
        int ibitWorkArea;
        long lbitWorkArea;
        byte[] buffer;
        int pos;
        int readPos;
        boolean eof;
        int currentLinePos;
        int modulus;
        
        @Override
        public final String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]", this.getClass().getSimpleName(), Arrays.toString(this.buffer), this.currentLinePos, this.eof, this.ibitWorkArea, this.lbitWorkArea, this.modulus, this.pos, this.readPos);
        }
    }
}

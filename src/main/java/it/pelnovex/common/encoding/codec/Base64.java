/*
 * Encodes bytes to Base64 text and decodes text back to bytes, with a new instance and a new
 * CodecState for every call, so no state is kept between calls. run passes the whole input in one
 * call, then makes a second call with length -1. That second call writes out what the state still
 * holds: 1 or 2 bytes when encoding, 2 or 3 characters when decoding. The result size is then read
 * from state.pos. Two static tables map 6-bit values to characters and back. Null input gives
 * null, and empty input gives an empty string or array.
 */
package it.pelnovex.common.encoding.codec;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the standard alphabet, '=' padding and no line breaks. Decoding skips every byte
 * outside the alphabet and stops at the first pad.
 */
public final class Base64 extends BaseNCodec
{
    private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.UTF_8);
    /**
     * Indexed by byte value. The 128 slots cover the ASCII alphabet, and every slot the static
     * block does not set stays -1, which marks a byte outside the alphabet.
     */
    private static final byte[] DECODE_TABLE = new byte[128];

    static {
        java.util.Arrays.fill(DECODE_TABLE, (byte) -1);
        for (int i = 0; i < ALPHABET.length; ++i) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    private Base64() {
        super(0);
    }

    public static String encode(final byte[] data) {
        return encodeToString(data);
    }

    public static String encodeToString(final byte[] data) {
        return data == null ? null : new String(new Base64().run(data, true), StandardCharsets.UTF_8);
    }

    public static byte[] decode(final String text) {
        return text == null ? null : new Base64().run(text.getBytes(StandardCharsets.UTF_8), false);
    }

    private byte[] run(final byte[] input, final boolean encoding) {
        final CodecState state = new CodecState();
        if (encoding) {
            this.encode(input, 0, input.length, state);
            // This end call writes the padded tail. Without it, "Ma" would encode to nothing
            // instead of "TWE=".
            this.encode(input, 0, -1, state);
        }
        else {
            this.decode(input, 0, input.length, state);
            this.decode(input, 0, -1, state);
        }
        // state.pos counts the bytes written by both calls, so it sizes the result exactly.
        final byte[] result = new byte[state.pos];
        readResults(result, result.length, state);
        return result;
    }

    /**
     * Every 3 input bytes give 4 characters. A negative length marks the end: 1 or 2 bytes left
     * over are written with 2 or 1 pads.
     */
    @Override
    void encode(final byte[] input, int offset, final int length, final CodecState state) {
        if (state.eof) {
            return;
        }
        // Example with modulus 2: "Ma" gives 0x4D61. Shifting right by 10 gives 19 ('T'), by 4
        // gives 22 ('W'), and shifting left by 2 gives 4 ('E'), then one pad follows: "TWE=". A
        // single "M" gives 'T', 'Q' and two pads.
        if (length < 0) {
            state.eof = true;
            final byte[] buffer = ensureBufferSize(4, state);
            if (state.modulus == 1) {
                buffer[state.pos++] = ALPHABET[(state.ibitWorkArea >> 2) & 0x3f];
                buffer[state.pos++] = ALPHABET[(state.ibitWorkArea << 4) & 0x3f];
                buffer[state.pos++] = this.pad;
                buffer[state.pos++] = this.pad;
            }
            else if (state.modulus == 2) {
                buffer[state.pos++] = ALPHABET[(state.ibitWorkArea >> 10) & 0x3f];
                buffer[state.pos++] = ALPHABET[(state.ibitWorkArea >> 4) & 0x3f];
                buffer[state.pos++] = ALPHABET[(state.ibitWorkArea << 2) & 0x3f];
                buffer[state.pos++] = this.pad;
            }
            return;
        }
        for (int i = 0; i < length; ++i) {
            // Only the low 24 bits are read, through masks, so older bits pushed above them, and
            // any int overflow, do no harm. modulus counts the bytes of the current group, from 0
            // to 2.
            state.ibitWorkArea = (state.ibitWorkArea << 8) | (input[offset++] & 0xff);
            state.modulus = (state.modulus + 1) % 3;
            if (state.modulus == 0) {
                final byte[] buffer = ensureBufferSize(4, state);
                buffer[state.pos++] = ALPHABET[(state.ibitWorkArea >> 18) & 0x3f];
                buffer[state.pos++] = ALPHABET[(state.ibitWorkArea >> 12) & 0x3f];
                buffer[state.pos++] = ALPHABET[(state.ibitWorkArea >> 6) & 0x3f];
                buffer[state.pos++] = ALPHABET[state.ibitWorkArea & 0x3f];
            }
        }
    }

    @Override
    protected boolean isInAlphabet(final byte value) {
        // Bytes 128 to 255 arrive as negative values. The sign test stops them from indexing the
        // table.
        return value >= 0 && DECODE_TABLE[value] != -1;
    }

    /**
     * Every 4 alphabet characters give 3 bytes. At the pad or at the end, 2 or 3 characters left
     * over give 1 or 2 bytes.
     */
    @Override
    void decode(final byte[] input, int offset, final int length, final CodecState state) {
        if (state.eof) {
            return;
        }
        if (length < 0) {
            state.eof = true;
        }
        for (int i = 0; i < length; ++i) {
            final byte value = input[offset++];
            // The pad is tested before the alphabet, so everything after the first pad is ignored,
            // including alphabet characters.
            if (value == this.pad) {
                state.eof = true;
                break;
            }
            if (this.isInAlphabet(value)) {
                // Table values run from 0 to 63 and are never negative, so the OR only fills the 6
                // new low bits.
                state.ibitWorkArea = (state.ibitWorkArea << 6) | DECODE_TABLE[value];
                state.modulus = (state.modulus + 1) % 4;
                if (state.modulus == 0) {
                    final byte[] buffer = ensureBufferSize(3, state);
                    buffer[state.pos++] = (byte) (state.ibitWorkArea >> 16);
                    buffer[state.pos++] = (byte) (state.ibitWorkArea >> 8);
                    buffer[state.pos++] = (byte) state.ibitWorkArea;
                }
            }
        }
        // One leftover character (modulus 1) holds only 6 bits, which is less than a byte, so it
        // is dropped. Example: "TWE=" stops at the pad with modulus 3 and 0x13584. Shifting right
        // by 10 gives 0x4D, and shifting right by 2 then casting to a byte gives 0x61, which is
        // "Ma". The end call after a pad returns at once because eof is already set.
        if (state.eof && state.modulus > 1) {
            final byte[] buffer = ensureBufferSize(2, state);
            if (state.modulus == 2) {
                buffer[state.pos++] = (byte) (state.ibitWorkArea >> 4);
            }
            else {
                buffer[state.pos++] = (byte) (state.ibitWorkArea >> 10);
                buffer[state.pos++] = (byte) (state.ibitWorkArea >> 2);
            }
        }
    }
}

/*
 * Rebuilds a string from an encoded form. The input is cut into 8-character chunks. Each chunk is
 * Base64-decoded, XORed byte by byte with 35, Base64-encoded again and has its eight characters
 * reordered. The chunk order is then reversed and the chunks are joined. Null, empty or
 * under-8-character input gives an empty string, and any characters past the last full multiple of
 * 8 are dropped.
 */
package it.pelnovex.common.encoding;

import it.pelnovex.common.encoding.codec.Base64;

public final class StringDecoder
{
    /**
     * Working chunks; stays null when the input is null or empty, which decode treats as failure.
     */
    String[] chunks;
    private String encoded;
    
    private StringDecoder(final String encoded) {
        this.encoded = encoded;
    }
    
    private static String[] reverseChunks(final String[] array) {
        final String[] reversed = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            reversed[array.length - i - 1] = array[i];
        }
        return reversed;
    }
    
    private String joinChunks() {
        String string = "ERRORE";
        if (this.chunks != null && this.chunks.length != 0) {
            string = "";
            for (int i = 0; i < this.chunks.length; ++i) {
                string = string + this.chunks[i];
            }
        }
        return string;
    }
    
    private boolean rebuildEncoded() {
        boolean success = false;
        if (this.chunks != null && this.chunks.length != 0) {
            success = true;
            this.encoded = "";
            for (int i = 0; i < this.chunks.length; ++i) {
                this.encoded = this.encoded + this.chunks[i];
            }
        }
        return success;
    }
    
    public static String decode(final String encoded) {
        final StringDecoder decoder = new StringDecoder(encoded);
        // split the input into 8-character chunks
        if (decoder.encoded != null && decoder.encoded.length() != 0) {
            // Integer division drops a tail: a 20-character input yields 2 chunks covering
            // characters 0 to 15 and ignores the last 4.
            decoder.chunks = new String[decoder.encoded.length() / 8];
            for (int i = 0; i < decoder.chunks.length; ++i) {
                decoder.chunks[i] = decoder.encoded.substring(i * 8, (i + 1) * 8);
            }
        }
        boolean success;
        if (decoder.chunks == null || decoder.chunks.length == 0) {
            success = false;
        }
        else {
            // XOR every chunk's bytes and restore the original character order
            for (int j = 0; j < decoder.chunks.length; ++j) {
                // Each chunk goes through Base64, has every byte XORed with 35 and is
                // re-encoded, all before its characters are reordered.
                final byte[] bytes = Base64.decode(decoder.chunks[j]);
                for (int k = 0; k < bytes.length; ++k) {
                    bytes[k] ^= 35;
                }
                decoder.chunks[j] = Base64.encodeToString(bytes);
                // Fixed permutation: result positions 0 to 7 take characters 5, 2, 7, 0, 4, 1, 3
                // and 6, so ABCDEFGH becomes FCHAEBDG. The re-encoded chunk needs at least 8
                // characters or substring throws.
                decoder.chunks[j] = decoder.chunks[j].substring(5, 6) + decoder.chunks[j].substring(2, 3) + decoder.chunks[j].substring(7, 8) + decoder.chunks[j].substring(0, 1) + decoder.chunks[j].substring(4, 5) + decoder.chunks[j].substring(1, 2) + decoder.chunks[j].substring(3, 4) + decoder.chunks[j].substring(6, 7);
            }
            success = true;
        }
        if (success) {
            if (decoder.chunks == null || decoder.chunks.length == 0) {
                success = false;
            }
            else {
                // Chunk order is reversed only after every chunk has been reordered, so the last
                // input chunk starts the output.
                decoder.chunks = reverseChunks(decoder.chunks);
                success = true;
            }
            if (success) {
                success = decoder.rebuildEncoded();
            }
        }
        String joinChunks = "";
        if (success) {
            joinChunks = decoder.joinChunks();
        }
        return joinChunks;
    }
}

/*
 * Copies an input stream into an output stream in fixed-size chunks until end of stream. readAll
 * uses this to gather a whole stream into a byte array.
 */
package it.pelnovex.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    public static void copy(InputStream stream, OutputStream out) throws IOException {
        copy(stream, out, 1024);
    }

    /**
     * Writes only the count each read returns and flushes at the end; neither stream is closed, so
     * the caller closes both.
     */
    private static void copy(InputStream stream, OutputStream out, int bufferSize) throws IOException {
        byte[] data = new byte[bufferSize];
        while (true) {
            int readed = stream.read(data);
            if (readed == -1) {
                break;
            }
            out.write(data, 0, readed);
        }
        out.flush();
    }

    public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copy(inputStream, outputStream, 512);
        return outputStream.toByteArray();
    }
}

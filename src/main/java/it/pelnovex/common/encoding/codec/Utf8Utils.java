package it.pelnovex.common.encoding.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Utf8Utils
{
    /**
     * Null input gives null. Otherwise the bytes are decoded as UTF-8.
     */
    public static String toUtf8String(final byte[] array) {
        final Charset charset = StandardCharsets.UTF_8;
        return array == null ? null : new String(array, charset);
    }
}

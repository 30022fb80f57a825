package it.pelnovex.common.encoding.codec;

import it.pelnovex.common.encoding.CharsetConstants;

import java.nio.charset.Charset;

public final class Utf8Utils
{
    /**
     * Null input gives null. Otherwise the bytes are decoded as UTF-8.
     */
    public static String toUtf8String(final byte[] array) {
        final Charset charset = CharsetConstants.UTF_8;
        return array == null ? null : new String(array, charset);
    }
}

/*
 * Converts bytes to a String as UTF-8, passing null through as null.
 */
package it.pelnovex.common.encoding.codec;

import java.nio.charset.StandardCharsets;

public final class Utf8Utils
{
    public static String toUtf8String(final byte[] array) {
        return array == null ? null : new String(array, StandardCharsets.UTF_8);
    }
}

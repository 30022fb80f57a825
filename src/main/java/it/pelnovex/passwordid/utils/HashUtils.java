/*
 * Turns text into a string of decimal digits derived from its MD5 hash over UTF-8.
 */
package it.pelnovex.passwordid.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ClassUtils for generating MD5 Digits
 */
public final class HashUtils {
    /**
     * Returns null for text of length 0 or 1, and when UTF-8 or MD5 is unavailable. Only the first
     * 15 of the 16 digest bytes are used. Each unsigned value is divided by 26 to give one digit
     * from 0 to 9 (255 / 26 = 9), so the result has 15 digits; a byte 0xC8 (200) gives 7.
     */
    public static String md5Digits(String text){
        String digitsMd5 = null;
        StringBuffer sb = new StringBuffer();
        if(text.length() > 1) {
            byte[] bytes;
            try {
                bytes = text.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                return digitsMd5;
            }

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e) {
                return digitsMd5;
            }

            byte[] array = md.digest(bytes);

            for (int i = 0; i < array.length-1; i++) {
                sb.append(Integer.toString((array[i] & 0xFF) / 26));
            }
            digitsMd5 = sb.toString();
        }
        return digitsMd5;
    }
}

/*
 * Checks passwords against stored PBKDF2-HMAC-SHA1 hashes written as iterations:saltHex:hashHex.
 * verify splits that string, decodes the fields with fromHex, derives a key of the stored hash's
 * length with pbkdf2, and compares the two byte by byte.
 */
package it.pelnovex.crypto;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PasswordHasher {
    /**
     * toString(16) drops leading zeros, so zeros are padded back to two digits per byte. {0x00,
     * 0x0f} gives "f", padding 3, so "000f". An empty array yields "0".
     */
    public static String toHex(byte[] array) {
        String hex = new BigInteger(1, array).toString(16);
        int paddingLength = (array.length * 2) - hex.length();
        return paddingLength > 0 ? String.format("%0" + paddingLength + "d", 0) + hex : hex;
    }

    public static boolean verify(String password, String correctHash) throws NoSuchAlgorithmException, InvalidKeySpecException {
        boolean match = false;
        char[] passwordChars = password.toCharArray();
        String[] params = correctHash.split(":");
        // A hash string without three colon-separated fields, or with a non-numeric count, throws
        // instead of returning false.
        int iterations = Integer.parseInt(params[0]);
        byte[] salt = fromHex(params[1]);
        byte[] hash = fromHex(params[2]);
        byte[] testHash = pbkdf2(passwordChars, salt, iterations, hash.length);
        // constant-time comparison
        int diff = hash.length ^ testHash.length;
        // diff already holds the length XOR, so differing lengths never give zero; every shared
        // byte is visited with no early exit.
        for (int i = 0; i < hash.length && i < testHash.length; i++) {
            diff |= hash[i] ^ testHash[i];
        }
        if (diff == 0) {
            match = true;
        }
        return match;
    }

    /**
     * Two hex digits make one byte; an odd last digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] fromHex(String hex) {
        byte[] binary = new byte[(hex.length() / 2)];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
        }
        return binary;
    }

    /**
     * PBEKeySpec takes the key length in bits, so 24 bytes asks for 192 bits.
     */
    public static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, iterations, bytes * 8)).getEncoded();
    }
}

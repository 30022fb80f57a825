/*
 * Encrypts and decrypts with DES in CBC mode with PKCS5 padding, always with the same ivBytes,
 * keyed either by a password turned into 8 bytes by toKeyBytes or by defaultKey. The String
 * methods pass null through as null and empty as empty. Otherwise they Base64-encode the
 * ciphertext, or Base64-decode it before decrypting. The byte helpers pull data through a
 * CipherInputStream over an in-memory buffer and collect it with StreamUtils.readAll. The stream
 * methods instead wrap a caller's stream. Checked cipher setup or read exceptions are caught, and
 * the method then returns null.
 */
package it.pelnovex.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import it.pelnovex.common.encoding.codec.Base64;

public final class DesCipher {
    private static int blockSize;
    /**
     * Length in bytes that toKeyBytes pads or cuts every password to; DES keys are 8 bytes.
     */
    private static int keyLength;
    static final byte[] defaultKey;
    /**
     * Initialization vector used by every call; ciphertext only decrypts correctly with the same
     * vector it was encrypted with.
     */
    static final byte[] ivBytes;

    static {
        keyLength = 8;
        blockSize = 8;
        ivBytes = new byte[]{99, 97, 117, 99, 104, 121, 48, 49};
        // placeholder key
        defaultKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Returns a stream that decrypts inputStream as the caller reads it, or null when cipher setup
     * fails; closing the returned stream also closes the wrapped one.
     */
    public static InputStream decryptStream(InputStream inputStream, String encryptionKey) {
        CipherInputStream cis = null;
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(toKeyBytes(encryptionKey), "DES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            cis = new CipherInputStream(inputStream, cipher);
        } catch (NoSuchPaddingException e) {
        } catch (NoSuchAlgorithmException e2) {
        } catch (InvalidKeyException e3) {
        } catch (InvalidAlgorithmParameterException e4) {
        }
        return cis;
    }

    /**
     * Returns a stream that encrypts whatever is written to it into outputStream, or null on setup
     * failure; the final padded block is only written when the returned stream is closed, so the
     * caller must close it.
     */
    public static OutputStream encryptStream(OutputStream outputStream, String encryptionKey) {
        CipherOutputStream cos = null;
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(toKeyBytes(encryptionKey), "DES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            cos = new CipherOutputStream(outputStream, cipher);
        } catch (NoSuchPaddingException e) {
        } catch (NoSuchAlgorithmException e2) {
        } catch (InvalidKeyException e3) {
        } catch (InvalidAlgorithmParameterException e4) {
        }
        return cos;
    }

    /**
     * Never reaches the cipher for null or empty input; encryptDefaultToBytes receives only
     * non-empty text.
     */
    public static String encryptDefault(String message) {
        return message == null ? null : message.length() == 0 ? "" : Base64.encode(encryptDefaultToBytes(message));
    }

    public static String encrypt(String message, String encryptionKey) {
        return message == null ? null : message.length() == 0 ? "" : Base64.encode(encryptToBytes(message, encryptionKey));
    }

    /**
     * Reading the CipherInputStream to its end is what runs the decryption; the bytes become a
     * String in the platform default charset, matching content.getBytes() on the encrypt side.
     */
    private static String decryptDefaultBytes(byte[] encryptedContent) {
        String decryptedString = null;
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(defaultKey, "DES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(encryptedContent), cipher);
            try {
                decryptedString = new String(StreamUtils.readAll(cis));
            } catch (IOException e) {
            }
        } catch (NoSuchPaddingException e2) {
        } catch (NoSuchAlgorithmException e3) {
        } catch (InvalidKeyException e4) {
        } catch (InvalidAlgorithmParameterException e5) {
        }
        return decryptedString;
    }

    /**
     * Same steps as decryptDefaultBytes, but with the key built from encryptionKey.
     */
    private static String decryptBytes(byte[] encryptedContent, String encryptionKey) {
        String decryptedString = null;
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(toKeyBytes(encryptionKey), "DES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(encryptedContent), cipher);
            try {
                decryptedString = new String(StreamUtils.readAll(cis));
            } catch (IOException e) {
            }
        } catch (NoSuchPaddingException e2) {
        } catch (NoSuchAlgorithmException e3) {
        } catch (InvalidKeyException e4) {
        } catch (InvalidAlgorithmParameterException e5) {
        }
        return decryptedString;
    }

    /**
     * Reverses encryptDefault by Base64-decoding and then decrypting with defaultKey; the result
     * is null when decryption fails.
     */
    public static String decryptDefault(String encryptedString) {
        return encryptedString == null ? null : encryptedString.length() == 0 ? "" : decryptDefaultBytes(Base64.decode(encryptedString));
    }

    public static String decrypt(String encryptedString, String encryptionKey) {
        return encryptedString == null ? null : encryptedString.length() == 0 ? "" : decryptBytes(Base64.decode(encryptedString), encryptionKey);
    }

    /**
     * Copies the password's default-charset bytes into an 8-byte key, and any shortfall stays
     * zero. "abc" gives a, b, c plus five zero bytes, and "abcdefghij" keeps only "abcdefgh". The
     * copy count is the character length capped at 8, so characters that encode to several bytes
     * contribute fewer than all their bytes. A null or empty password returns null.
     */
    private static byte[] toKeyBytes(String encryptionKey) {
        int i = 0;
        byte[] keyBytes = new byte[keyLength];
        for (int i2 = 0; i2 < keyLength; i2++) {
            keyBytes[i2] = 0;
        }
        if (encryptionKey == null) {
            keyBytes = null;
        } else {
            int passSize = encryptionKey.length();
            if (passSize == 0) {
                keyBytes = null;
            } else {
                if (passSize > keyLength) {
                    passSize = keyLength;
                }
                byte[] passBytes = encryptionKey.getBytes();
                while (i < passSize) {
                    keyBytes[i] = passBytes[i];
                    i++;
                }
            }
        }
        return keyBytes;
    }

    /**
     * Returns null if content or key is null. Encryption runs by pulling the plaintext through a
     * CipherInputStream in encrypt mode. PKCS5 always adds 1 to 8 bytes, so 8 plaintext bytes
     * become 16 ciphertext bytes.
     */
    private static byte[] encryptToBytes(String content, String encryptionKey) {
        byte[] encryptedContent = null;
        if (!(content == null || encryptionKey == null)) {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec keySpec = new SecretKeySpec(toKeyBytes(encryptionKey), "DES");
            Cipher cipher;
            try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
                CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(content.getBytes()), cipher);
                try {
                    encryptedContent = StreamUtils.readAll(cis);
                } catch (IOException e) {
                }
            } catch (NoSuchPaddingException e2) {
            } catch (NoSuchAlgorithmException e3) {
            } catch (InvalidKeyException e4) {
            } catch (InvalidAlgorithmParameterException e5) {
            }
        }
        return encryptedContent;
    }

    /**
     * Like encryptToBytes but keyed with defaultKey and with no null check; content must be
     * non-null, which encryptDefault ensures.
     */
    private static byte[] encryptDefaultToBytes(String content) {
        byte[] encryptedContent = null;
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(defaultKey, "DES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(content.getBytes()), cipher);
            try {
                encryptedContent = StreamUtils.readAll(cis);
            } catch (IOException e) {
            }
        } catch (NoSuchPaddingException e2) {
        } catch (NoSuchAlgorithmException e3) {
        } catch (InvalidKeyException e4) {
        } catch (InvalidAlgorithmParameterException e5) {
        }
        return encryptedContent;
    }
}

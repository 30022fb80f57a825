/*
 * Reads and writes whole files in one go: as text passed through DesCipher with a key and a named
 * character encoding, or as raw bytes. Every method holds the full content in memory. Any failure
 * becomes a RuntimeException carrying the original as its cause. Each method closes its stream in
 * finally and ignores errors on close.
 */
package it.pelnovex.passwordid.utils;

import it.pelnovex.crypto.DesCipher;
import it.pelnovex.crypto.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ClassUtils for file
 * Here are processing the file text utility
 */
public final class FileUtils {
    /**
     * Decrypts the file with keyCipher, collects all the plain bytes, then decodes them with
     * encoding; an unknown encoding name surfaces as a RuntimeException.
     */
    public static String readFileText(File f, String encoding, String keyCipher){
        InputStream in = null;
        try {
            in = DesCipher.decryptStream(new FileInputStream(f), keyCipher);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out);

            String fileText = new String(out.toByteArray(), encoding);

            return fileText;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        finally {
            if (in != null) {
                try {in.close();}catch (IOException e) {}
            }
        }


    }


    /**
     * Inverse of readFileText: the text is encoded with encoding and written through the
     * encrypting stream, so reading it back needs the same key and encoding. Any existing content
     * of fDest is replaced.
     */
    public static void writeFileText(String textFile, File fDest, String encoding, String keyCipher){
        OutputStream out = null;
        try{
            out = DesCipher.encryptStream(new FileOutputStream(fDest), keyCipher);
            StreamUtils.copy(new ByteArrayInputStream(textFile.getBytes(encoding)), out);
        } catch (Exception e){
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (out != null) {
                try {out.close();}catch (IOException e) {}
            }
        }
    }


    /**
     * Writes the bytes unchanged, replacing any existing content of fDest.
     */
    public static void writeFileBytes(byte[] bytesFile, File fDest){
        OutputStream out = null;
        try {
            out = new FileOutputStream(fDest);
            StreamUtils.copy(new ByteArrayInputStream(bytesFile), out);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the stored bytes without decryption, so a file written by writeFileText comes back
     * as its ciphertext.
     */
    public static byte[] readFileBytes(File fPswDb){
        java.io.InputStream in = null;
        try {
            in = new java.io.FileInputStream(fPswDb);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        finally {
            if (in != null) {
                try {in.close();} catch (IOException e) {}
            }
        }
    }
}

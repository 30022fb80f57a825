/*
 * Checked exception for backup failures, with or without a message.
 */
package it.pelnovex.passwordid.util;

public final class BackupException extends Exception {

    public BackupException() {
    }

    public BackupException(String message) {
        super(message);
    }

}

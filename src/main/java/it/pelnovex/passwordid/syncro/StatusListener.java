/*
 * Callback for progress messages at four levels: info, warning, error and debug.
 */
package it.pelnovex.passwordid.syncro;

public interface StatusListener {
    void emitInfo(String message);

    void emitWarning(String message);

    void emitError(String message);

    void emitDebug(String message);
}

/*
 * Wraps a failed billing outcome in a checked exception. Each public constructor builds a
 * BillingResult from a response code and a message. The private constructors store that result and
 * pass its message, plus any cause, to Exception.
 */
package it.pelnovex.passwordid.util;

/**
 * Eccezione che porta il risultato di un'operazione di billing fallita.
 */
public final class IabException extends Exception {

    /** Result associato a questa eccezione.*/
    BillingResult result;

    /**
     * Costruttore, utilizza un Billing code.
     * @param response Codice di risposta.
     * @param message Messaggio dell'errore.
     */
    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * Costruttore, utilizza un Billing code.
     * @param response Codice di risposta.
     * @param message Messaggio dell'errore.
     * @param cause Eccezione del problema.
     */
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /**
     * Costruttore, utilizza un Result.
     * @param result Result associato.
     */
    private IabException(BillingResult result) {
        this(result, null);
    }

    /**
     * Costruttore, utilizza il result.
     * @param result Result associato.
     * @param cause Eccezione del problema.
     */
    private IabException(BillingResult result, Exception cause) {
        super(result.message, cause);
        // The result is kept so catchers can read the response code as well as the message. Every
        // constructor path builds it from a new BillingResult.
        this.result = result;
    }
}

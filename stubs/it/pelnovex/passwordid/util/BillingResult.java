// Stand-in for the Play in-app billing helper (host service): the result of a billing operation.
package it.pelnovex.passwordid.util;

public final class BillingResult {

    public final int response;
    public final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}

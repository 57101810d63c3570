/*
 * An immutable pair of code and message. Only the message can be read directly; the code is
 * exposed through two tests.
 */
package com.valnelin.iap.billing;

/**
 * Outcome of a billing operation: a store response code (0 is OK) or one of the client's own
 * negative codes, with a message.
 */
public final class IabResult {

    private final int response;
    final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != 0;
    }

    public boolean isCancelled() {
        // True only for -1005, which handleActivityResult gives for RESULT_CANCELED; such a result
        // is also a failure.
        return response == -1005;
    }
}

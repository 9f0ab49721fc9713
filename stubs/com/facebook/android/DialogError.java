// Stand-in for the old Facebook Android SDK (com.facebook.android): a failure of Facebook's login
// or dialog screen.
package com.facebook.android;

public class DialogError extends Throwable {
    /**
     * Message only; the SDK's DialogError constructor also takes an error code and a failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}

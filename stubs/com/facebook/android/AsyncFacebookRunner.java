// Stand-in for the old Facebook Android SDK (com.facebook.android) and Facebook's servers: runs
// the logout off the calling thread and reports it to a listener.
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    /** Ends the session on a background thread, then calls listener.onComplete. */
    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                // Only clears the token; the SDK's logout also asks Facebook's server to end the
                // session and passes on its reply.
                fb.setAccessToken(null);
                fb.setAccessExpires(0);
                listener.onComplete(Boolean.toString(!fb.isSessionValid()), null);
            }
        }.start();
    }

    public static interface RequestListener {
        public void onComplete(String response, Object state);

        public void onIOException(IOException e, Object state);

        public void onFileNotFoundException(FileNotFoundException e, Object state);

        public void onMalformedURLException(MalformedURLException e, Object state);

        public void onFacebookError(FacebookError e, Object state);
    }
}

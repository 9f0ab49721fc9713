// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: the
// client. The player counts as signed in, so the service reports ready, later, on the main thread,
// as a service binding does.
package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.whispersync.WhisperSyncClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static AmazonGamesClient instance;
    private final WhisperSyncClient whisperSyncClient;

    private AmazonGamesClient(Application application, EnumSet<AmazonGamesFeature> features) {
        whisperSyncClient = features.contains(AmazonGamesFeature.Whispersync)
                ? new WhisperSyncClient(application) : null;
    }

    public static void initialize(Application application, final AmazonGamesCallback callback,
            EnumSet<AmazonGamesFeature> features) {
        instance = new AmazonGamesClient(application, features);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Never calls onServiceNotReady, whereas GameCircle does when it cannot bind or
                // the player is not signed in.
                callback.onServiceReady();
            }
        });
    }

    public static AmazonGamesClient getInstance() {
        return instance;
    }

    public WhisperSyncClient getWhisperSyncClient() {
        return whisperSyncClient;
    }
}

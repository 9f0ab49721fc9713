// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: what the
// client reports once the service is, or is not, ready.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady();

    void onServiceNotReady(AmazonGamesStatus status);
}

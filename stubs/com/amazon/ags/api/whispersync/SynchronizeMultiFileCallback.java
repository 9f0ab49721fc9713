// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: the
// outcome of a Whispersync sync.
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

public interface SynchronizeMultiFileCallback {
    void onAlreadySynchronized();

    void onConflictDeferral();

    void onGameUploadSuccess();

    void onSynchronizeFailure(ErrorCode errorCode);

    void onNewGameData();
}

// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: the
// outcome of a revert to the cloud copy.
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

public interface RevertMultiFileCallback {
    void onPlayerCancelled();

    void onRevertFailure(ErrorCode errorCode);

    void onRevertedGameData();
}

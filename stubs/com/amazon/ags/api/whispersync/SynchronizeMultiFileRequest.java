// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: a
// sync request.
package com.amazon.ags.api.whispersync;

import com.amazon.ags.constants.whispersync.ConflictStrategy;

public class SynchronizeMultiFileRequest {
    final SynchronizeMultiFileCallback callback;
    ConflictStrategy conflictStrategy;

    public SynchronizeMultiFileRequest(SynchronizeMultiFileCallback callback) {
        this.callback = callback;
    }

    public void setConflictStrategy(ConflictStrategy conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }
}

// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: a
// sync request that records the player's progress with a description.
package com.amazon.ags.api.whispersync;

public class SynchronizeMultiFileProgressRequest extends SynchronizeMultiFileRequest {
    String description;

    public SynchronizeMultiFileProgressRequest(SynchronizeMultiFileCallback callback) {
        super(callback);
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

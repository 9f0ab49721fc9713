// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: how a
// sync settles a device copy that differs from the cloud copy.
package com.amazon.ags.constants.whispersync;

public enum ConflictStrategy {
    AUTO_RESOLVE_TO_CLOUD
}

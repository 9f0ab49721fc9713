// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: the
// features a game asks for.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    /**
     * Only Whispersync here; GameCircle also has Achievements and Leaderboards.
     */
    Whispersync
}

// Stand-in for the Unity engine's UnityPlayerActivity: the game's activity, which here only makes
// itself UnityPlayer.currentActivity, as the engine does; no engine runs in it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows no content view here, unlike Unity's, whose onCreate builds and shows a UnityPlayer view.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}

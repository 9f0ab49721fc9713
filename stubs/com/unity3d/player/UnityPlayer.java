// Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), which the engine ships inside
// the game's build: only the member the plug-ins call.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The running game activity, set by UnityPlayerActivity when it is created. */
    public static Activity currentActivity;
}

/*
 * Provides the game's launch activity, which runs as the Unity player activity and also passes
 * every activity result on to ASocial.
 */
package com.nordanix.plugins;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class AUnityInstaller
{
    /**
     * The game's activity, started by DownloaderActivity once the installer is done. Activity
     * results reach the plug-ins through ASocial.
     */
    public static class UnityLauncherActivity extends UnityPlayerActivity
    {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Unity handles the result first; ASocial then receives the same three arguments,
            // which is how the Facebook authorize result reaches FacebookGlu.
            super.onActivityResult(requestCode, resultCode, data);
            ASocial.onActivityResult(requestCode, resultCode, data);
        }
    }
}

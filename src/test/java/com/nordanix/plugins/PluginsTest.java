/*
 * Robolectric tests of the plug-ins' logging switches and of how ASocial routes activity results
 * to the Facebook sign-in. Each test writes the .gludebug file through TestSupport before calling
 * Init and expects Init to pick the file up. ShadowLog collects every logged line, so the tests
 * check each line's tag, text and level.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The logging switches of AJavaTools, AStats and ASocial, and ASocial's result routing. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest
{
    @Test
    public void javaToolsLogsByFlagOrGludebugAndTrueDebugOnlyByFlag() throws Exception
    {
        // No .gludebug exists yet and the flag is false, so nothing may appear under the
        // AJavaTools tag.
        AJavaTools.Init(false);
        AJavaTools.Log("hidden");
        assertFalse(AJavaTools.DEBUG);
        assertTrue(ShadowLog.getLogsForTag("AJavaTools").isEmpty());

        // An empty file is enough: its presence, not its contents, must turn DEBUG on at the next
        // Init.
        TestSupport.writeGludebug("");
        AJavaTools.Init(false);
        AJavaTools.Log("shown");
        assertTrue(AJavaTools.DEBUG);
        // The file alone leaves TRUE_DEBUG false.
        assertFalse(AJavaTools.TRUE_DEBUG);
        assertEquals("shown", last("AJavaTools"));

        // No file write is needed here: the true argument alone must set TRUE_DEBUG.
        AJavaTools.Init(true);
        assertTrue(AJavaTools.TRUE_DEBUG);
    }

    @Test
    public void statsLogsDebugAndErrorLinesOnlyWhenSwitchedOn() throws Exception
    {
        AStats.Init(false);
        AStats.LogError("hidden");
        assertTrue(ShadowLog.getLogsForTag("AStats").isEmpty());

        AStats.Init(true);
        AStats.Log("event");
        AStats.LogError("failure");
        // The list starts empty, as asserted above, so index 0 is a line logged by Init(true), 1
        // is Log's DEBUG line and 2 is LogError's ERROR line.
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("AStats").get(2);
        assertEquals("failure", error.msg);
        assertEquals(android.util.Log.ERROR, error.type);
        assertEquals(android.util.Log.DEBUG, ShadowLog.getLogsForTag("AStats").get(1).type);
    }

    @Test
    public void gameActivityResultsReachFacebookOnlyForItsRequestCode() throws Exception
    {
        // The same file must switch ASocial's DEBUG on, as it does for AJavaTools.
        TestSupport.writeGludebug("");
        ASocial.Init(false);
        assertTrue(ASocial.DEBUG);
        // setup() takes the launcher activity through create, start and resume, so it can receive
        // activity results.
        Activity game = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
        FacebookGlu.Init("app");
        FacebookGlu.Login(false, new String[] { "email" });
        // The extras that Facebook.authorizeCallback reads: the token, and expires_in in seconds.
        Intent token = new Intent().putExtra("access_token", "tok").putExtra("expires_in", "3600");

        // Request code 1 is not Facebook's, so the token must be dropped and the user must stay
        // logged out.
        shadowOf(game).callOnActivityResult(1, Activity.RESULT_OK, token);
        assertFalse(FacebookGlu.IsLoggedIn());

        // With this code the same Intent must sign in; expires_in 3600 keeps the session valid for
        // an hour.
        shadowOf(game).callOnActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE, Activity.RESULT_OK, token);
        assertTrue(FacebookGlu.IsLoggedIn());
    }

    static String last(String tag)
    {
        // If nothing was logged under the tag, the index is -1 and get throws
        // IndexOutOfBoundsException.
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }
}

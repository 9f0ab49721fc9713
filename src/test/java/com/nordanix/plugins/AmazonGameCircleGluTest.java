/*
 * Checks AmazonGameCircleGlu's Whispersync save handling on the game activity: which copy wins on
 * the first Init and on later ones, how Sync uploads and resolves, how a revert restores the cloud
 * copy, and that calls before Init do nothing. WhisperSyncClient keeps the cloud files and
 * description in static fields, which the tests set and read directly. Each test starts with a
 * device save.dat holding "device". Whenever the cloud copy is taken, the plug-in relaunches the
 * game, which shows up as a scheduled alarm plus a finishing activity.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.amazon.ags.api.whispersync.WhisperSyncClient;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** AmazonGameCircleGlu as the game's scripts call it, on the game activity. */
@RunWith(RobolectricTestRunner.class)
public class AmazonGameCircleGluTest
{
    private Activity game;

    @Before
    public void setUp() throws Exception
    {
        // The plug-in keeps its client and callback in static fields, so they must be cleared or
        // state would carry over between tests.
        TestSupport.clearStatics(AmazonGameCircleGlu.class, "whisperSync", "whisperSyncCallback");
        // Null cloud files means nothing has been uploaded yet.
        WhisperSyncClient.cloudFiles = null;
        WhisperSyncClient.cloudDescription = null;
        game = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
        // The device's own save, so it can be told apart from cloud content.
        save("save.dat", "device");
    }

    private void save(String name, String content) throws Exception
    {
        FileOutputStream out = new FileOutputStream(new File(game.getFilesDir(), name));
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    private String saved(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(game.getFilesDir(), name).toPath()), "UTF-8");
    }

    private void init()
    {
        AmazonGameCircleGlu.Init();
        // Init finishes its work through the main looper, so the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRelaunched()
    {
        // A relaunch shows up as an alarm set more than 1 s and at most 2 s ahead, together with
        // the current activity finishing.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 1000 && ahead <= 2000);
        assertTrue(game.isFinishing());
    }

    @Test
    public void firstInitTakesTheCloudCopyAndRelaunches() throws Exception
    {
        Map<String, byte[]> cloud = new HashMap<String, byte[]>();
        cloud.put("save.dat", "other device".getBytes("UTF-8"));
        WhisperSyncClient.cloudFiles = cloud;
        init();
        // With HAS_DATA unset, the cloud copy overwrites the device's save.
        assertEquals("other device", saved("save.dat"));
        // HAS_DATA records that the first sync has happened, so the next Init takes the other
        // path.
        assertTrue(game.getSharedPreferences("asocial", 0).getBoolean("HAS_DATA", false));
        assertRelaunched();
    }

    @Test
    public void laterInitUploadsTheDeviceCopy() throws Exception
    {
        // Sets the state left behind by an earlier first sync.
        game.getSharedPreferences("asocial", 0).edit().putBoolean("HAS_DATA", true).commit();
        Map<String, byte[]> cloud = new HashMap<String, byte[]>();
        cloud.put("save.dat", "other device".getBytes("UTF-8"));
        WhisperSyncClient.cloudFiles = cloud;
        init();
        // The device copy wins: it stays on the device and overwrites the cloud's copy.
        assertEquals("device", saved("save.dat"));
        assertEquals("device", new String(WhisperSyncClient.cloudFiles.get("save.dat"), "UTF-8"));
        // Nothing was written to the device from the cloud, so there is no relaunch.
        assertFalse(game.isFinishing());
    }

    @Test
    public void syncUploadsWithItsDescriptionOrTheLastStoredOne() throws Exception
    {
        init();
        save("save.dat", "level 2");
        // An empty second argument makes this a plain upload with the given description.
        AmazonGameCircleGlu.Sync("Level 2", "");
        assertEquals("level 2", new String(WhisperSyncClient.cloudFiles.get("save.dat"), "UTF-8"));
        assertEquals("Level 2", WhisperSyncClient.cloudDescription);

        save("save.dat", "level 2, more coins");
        // An empty description keeps the last stored one, "Level 2", and a null mode behaves like
        // an empty one.
        AmazonGameCircleGlu.Sync("", null);
        assertEquals("level 2, more coins", new String(WhisperSyncClient.cloudFiles.get("save.dat"), "UTF-8"));
        assertEquals("Level 2", WhisperSyncClient.cloudDescription);

        save("save.dat", "level 3");
        try
        {
            // An unknown mode throws IllegalArgumentException before anything is uploaded.
            AmazonGameCircleGlu.Sync("Level 3", "KEEP_MINE");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        assertEquals("level 2, more coins", new String(WhisperSyncClient.cloudFiles.get("save.dat"), "UTF-8"));

        // Resolving to the cloud writes the cloud copy over the device's level 3 save and
        // relaunches the game.
        AmazonGameCircleGlu.Sync("", "AUTO_RESOLVE_TO_CLOUD");
        assertEquals("level 2, more coins", saved("save.dat"));
        assertRelaunched();
    }

    @Test
    public void requestRevertRestoresTheCloudCopyAndRelaunches() throws Exception
    {
        init();
        save("save.dat", "broken");
        AmazonGameCircleGlu.RequestRevert();
        // The broken save gives way to the cloud copy, which still holds "device" from Init.
        assertEquals("device", saved("save.dat"));
        assertRelaunched();
    }

    @Test
    public void syncAndRevertBeforeInitDoNothing() throws Exception
    {
        AmazonGameCircleGlu.Sync("Level 1", "");
        AmazonGameCircleGlu.RequestRevert();
        // No upload happened, and the game keeps running.
        assertNull(WhisperSyncClient.cloudFiles);
        assertFalse(game.isFinishing());
    }
}

/*
 * Runs the whole host flow once and prints what happens. The installer is started against a
 * LocalServer with OBB turned off, and its launch intent is used to build the game activity. The
 * plug-ins are then initialised and called in the order the game's scripts would call them. The
 * Facebook login is answered by feeding a result to the activity, and the Whispersync state is
 * read from WhisperSyncClient's static fields.
 */
package com.nordanix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazon.ags.api.whispersync.WhisperSyncClient;
import com.facebook.android.Facebook;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example: does the host's part. Starts the installer with its server on this machine, follows
 * it to the game activity, then calls the plug-ins as the game's scripts would, printing what each
 * returns or logs. Run: mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void run() throws Exception
    {
        // Sends Robolectric's log output to stdout, so Helpers.Log lines appear in the run's
        // output.
        ShadowLog.stream = System.out;
        // Runs AsyncTasks inline, so the installer's checks finish before the looper goes idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();

        LocalServer server = new LocalServer();
        // OBB is disabled, so the installer starts the game without any download.
        server.files.put("/properties.dat", "OBB_ENABLED=false\n");
        TestSupport.writeGludebug(server.gludebug());
        Robolectric.buildActivity(DownloaderActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Both checks are done by now, so the server is no longer needed.
        server.stop();
        Intent game = shadowOf(app).getNextStartedActivity();
        System.out.println("Installer started: " + game.getComponent().getClassName());
        // Building the activity from the installer's own intent starts the game exactly as the
        // installer asked.
        Activity activity = Robolectric.buildActivity(UnityLauncherActivity.class, game).setup().get();
        // Shows that the game activity registered itself as the Unity player's current activity.
        System.out.println("UnityPlayer.currentActivity: " + UnityPlayer.currentActivity.getClass().getName());

        AJavaTools.Init(false);
        AStats.Init(false);
        AStats.Log("level_start");
        ASocial.Init(false);

        // Facebook: the signed-in user's node, then a login answered as the Facebook app would
        Facebook.GRAPH.put("me", new JSONObject().put("id", "1").put("name", "Ann"));
        FacebookGlu.Init("example-app");
        System.out.println("IsLoggedIn after Init: " + FacebookGlu.IsLoggedIn());
        FacebookGlu.Login(false, new String[] { "email" });
        // The authorize activity's result, delivered to the game activity, completes the login
        // through ASocial.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("access_token", "example-token").putExtra("expires_in", "3600"));
        System.out.println("IsLoggedIn after login: " + FacebookGlu.IsLoggedIn());
        Thread.sleep(200); // "me" is fetched on its own thread after login
        System.out.println("GetUserInfo(name): " + FacebookGlu.GetUserInfo("name"));
        FacebookGlu.Post(false, new String[] { "message", "I reached level 2!" });
        // Prints the post, with its message and the app id.
        System.out.println("me/feed: " + Facebook.GRAPH.get("me/feed"));

        // Amazon GameCircle: the first sync uploads the game's files; after a save, a progress sync
        AmazonGameCircleGlu.Init();
        // Init completes on the main looper, so the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        Files.write(new File(activity.getFilesDir(), "save.dat").toPath(), "level 2".getBytes("UTF-8"));
        AmazonGameCircleGlu.Sync("Level 2", "");
        // Lists the uploaded file names and the description given to Sync.
        System.out.println("Whispersync cloud copy: " + WhisperSyncClient.cloudFiles.keySet()
                + ", description: " + WhisperSyncClient.cloudDescription);
    }
}

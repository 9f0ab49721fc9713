/*
 * Checks FacebookGlu on the game activity against Facebook.GRAPH, a static map from graph path to
 * JSON. Init restores a token stored in the asocial preferences. Without a valid session, Login
 * starts the authorize activity for a result; the result comes back through the game activity to
 * ASocial, which stores it. Post, PostPhoto and Request write under me/feed, me/photos and
 * me/apprequests, each with the app id. Calls made before Init must leave the graph, the
 * preferences and the activity untouched.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.android.Facebook;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** FacebookGlu as the game's scripts call it, on the game activity. */
@RunWith(RobolectricTestRunner.class)
public class FacebookGluTest
{
    private Activity game;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        // FacebookGlu keeps its session, runner, preferences and user node in static fields, so
        // clearing them gives each test a fresh plug-in.
        TestSupport.clearStatics(FacebookGlu.class, "facebook", "mAsyncRunner", "sprefs", "me");
        Facebook.GRAPH.clear();
        // The user node that the "me" fetch returns.
        Facebook.GRAPH.put("me", new JSONObject().put("id", "4").put("name", "Ann"));
        ASocial.Init(false);
        game = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
        prefs = game.getSharedPreferences("asocial", Context.MODE_PRIVATE);
    }

    private void storeToken()
    {
        // Stores a token that stays valid for one more hour, 3600000 ms.
        prefs.edit().putString("ACCESS_TOKEN", "tok").putLong("ACCESS_EXPIRES", System.currentTimeMillis() + 3600000).commit();
    }

    private static JSONArray edge(String path) throws Exception
    {
        // Posts under a path are kept in that path's data array.
        return Facebook.GRAPH.get(path).getJSONArray("data");
    }

    @Test
    public void initRestoresTheStoredTokenAndFetchesMe()
    {
        storeToken();
        FacebookGlu.Init("app");
        // Init has restored the stored, unexpired token, so the session is valid and the user node
        // has been fetched.
        FacebookGlu.ExtendAccess();
        assertTrue(FacebookGlu.IsLoggedIn());
        assertEquals("Ann", FacebookGlu.GetUserInfo("name"));
        // A field missing from the user node reads as an empty string, not null.
        assertEquals("", FacebookGlu.GetUserInfo("email"));
    }

    @Test
    public void loginAuthorizesOnlyWithoutAValidSessionAndStoresTheResult() throws Exception
    {
        final Thread[] fetchedOn = new Thread[1];
        // Overriding toString records the thread that serialises the node, which shows where "me"
        // is fetched.
        Facebook.GRAPH.put("me", new JSONObject("{\"id\":\"4\",\"name\":\"Ann\"}") {
            @Override
            public String toString()
            {
                fetchedOn[0] = Thread.currentThread();
                return super.toString();
            }
        });
        FacebookGlu.Init("app");
        // There is no stored token, so there is no session and the name is empty.
        assertFalse(FacebookGlu.IsLoggedIn());
        assertEquals("", FacebookGlu.GetUserInfo("name"));

        FacebookGlu.Login(false, new String[] { "email", "publish_stream" });
        // Login starts the authorize activity for a result under ASocial's request code, with the
        // permissions joined by commas.
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE, login.requestCode);
        assertEquals("email,publish_stream", login.intent.getStringExtra("scope"));
        // The result goes through UnityLauncherActivity.onActivityResult to ASocial, which
        // completes the login.
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "tok").putExtra("expires_in", "3600"));

        assertTrue(FacebookGlu.IsLoggedIn());
        assertEquals("tok", prefs.getString("ACCESS_TOKEN", null));
        // An expires_in of 3600 seconds is stored as an absolute time in the future.
        assertTrue(prefs.getLong("ACCESS_EXPIRES", 0) > System.currentTimeMillis());
        // The user fetch runs on another thread, so this polls up to 100 times at 20 ms, about 2 s
        // in all.
        for (int i = 0; i < 100 && FacebookGlu.GetUserInfo("name").isEmpty(); i++) Thread.sleep(20);
        assertEquals("Ann", FacebookGlu.GetUserInfo("name"));
        // Proves the fetch did not run on the main thread.
        assertFalse(fetchedOn[0] == Looper.getMainLooper().getThread());

        FacebookGlu.Login(false, null);
        // With a valid session, Login starts no authorize activity.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void postSendsThePairsAndAppIdToTheFeed() throws Exception
    {
        storeToken();
        FacebookGlu.Init("app");
        // An odd-length array leaves a key without a value, so nothing is posted.
        FacebookGlu.Post(false, new String[] { "message", "Level 3!", "link" });
        assertFalse(Facebook.GRAPH.containsKey("me/feed"));

        FacebookGlu.Post(false, new String[] { "message", "Level 3!" });
        JSONObject post = edge("me/feed").getJSONObject(0);
        assertEquals("Level 3!", post.getString("message"));
        // The app id given to Init is added to every post.
        assertEquals("app", post.getString("app_id"));
    }

    @Test
    public void postPhotoUploadsTheFileBytes() throws Exception
    {
        storeToken();
        FacebookGlu.Init("app");
        File photo = new File(game.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[1234]);
        out.close();
        FacebookGlu.PostPhoto(photo.getPath());
        JSONObject upload = edge("me/photos").getJSONObject(0);
        // The graph records the number of uploaded bytes, so 1234 bytes read back as 1234.
        assertEquals(1234, upload.getInt("picture"));
        assertEquals("app", upload.getString("app_id"));
    }

    @Test
    public void requestOpensTheAppRequestsDialogWithThePairs() throws Exception
    {
        storeToken();
        FacebookGlu.Init("app");
        // A lone key is not a pair, so no request is made.
        FacebookGlu.Request(false, new String[] { "message" });
        assertFalse(Facebook.GRAPH.containsKey("me/apprequests"));

        FacebookGlu.Request(false, new String[] { "message", "Join me" });
        JSONObject request = edge("me/apprequests").getJSONObject(0);
        assertEquals("Join me", request.getString("message"));
        assertEquals("app", request.getString("app_id"));
    }

    @Test
    public void logoutRemovesTheStoredTokenAndEndsTheSession() throws Exception
    {
        storeToken();
        FacebookGlu.Init("app");
        FacebookGlu.Logout();
        // The stored token is removed at once.
        assertNull(prefs.getString("ACCESS_TOKEN", null));
        // Ending the session is asynchronous, so this polls for up to about 2 s.
        for (int i = 0; i < 100 && FacebookGlu.IsLoggedIn(); i++) Thread.sleep(20);
        assertFalse(FacebookGlu.IsLoggedIn());
    }

    @Test
    public void callsBeforeInitDoNothing()
    {
        storeToken();
        assertFalse(FacebookGlu.IsLoggedIn());
        FacebookGlu.Login(false, null);
        FacebookGlu.Post(false, new String[] { "message", "x" });
        FacebookGlu.Request(false, new String[] { "message", "x" });
        FacebookGlu.Logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        // Only the "me" node from setUp remains.
        assertEquals(1, Facebook.GRAPH.size());
        // The stored token is left as it was.
        assertEquals("tok", prefs.getString("ACCESS_TOKEN", null));
        assertEquals("", FacebookGlu.GetUserInfo("name"));
    }
}

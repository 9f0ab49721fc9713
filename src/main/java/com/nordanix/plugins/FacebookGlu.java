/*
 * Connects a Unity game to the Facebook Android SDK through static methods that share one Facebook
 * session, its async runner, a SharedPreferences handle and a cached "me" JSON profile. Init must
 * run first: it builds the session, restores any stored token and expiry, asks the SDK to extend
 * the token if needed, and fetches the profile. Login applies stored credentials on the UI thread
 * and starts authorization only when the session is invalid. The authorization result comes back
 * through onActivityResult, and LoginDialogListener then saves the new token and fetches the
 * profile again. Post, PostPhoto and Request send feed posts, photos or app-request dialogs, and
 * Logout clears the stored credentials and the cached profile.
 */
package com.nordanix.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookGlu {
   private static AsyncFacebookRunner mAsyncRunner;
   private static Facebook facebook;
   /**
    * Stays null until Init runs, and Login, Logout and the login listener all read and write
    * through it.
    */
   private static SharedPreferences sprefs;
   /**
    * These keys hold the persisted token and expiry; LoginDialogListener writes them, and Logout
    * removes both.
    */
   private final static String SHAREDPREF_KEY_ACCESS_TOK = "ACCESS_TOKEN";
   private final static String SHAREDPREF_KEY_ACCESS_EXP = "ACCESS_EXPIRES";
   
   // Cached the "me" data to prevent repeated calls
   private static volatile JSONObject me;
   
   public static void Init(String appId) {
	   Util.ENABLE_LOG = ASocial.DEBUG;
	   
      ASocial.Log("Facebook.Init( " + appId + " )");

      sprefs = UnityPlayer.currentActivity.getSharedPreferences(ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE);
      
      facebook = new Facebook(appId);
      mAsyncRunner = new AsyncFacebookRunner(facebook);
      
      String accessToken = sprefs.getString(SHAREDPREF_KEY_ACCESS_TOK, null);
      long expires = sprefs.getLong(SHAREDPREF_KEY_ACCESS_EXP, 0);
      // When nothing is stored, the getString default is null and the getLong default is 0, so
      // neither value is applied and the session keeps its defaults.
      if (accessToken != null) {
       facebook.setAccessToken(accessToken);
      }
      if (expires != 0L) {
       facebook.setAccessExpires(expires);
      }
      // This runs after the stored values are applied, so the SDK checks the restored token rather
      // than an empty session.
      ExtendAccess();
      
      try {
      	ASocial.Log("Fetching user info");
      	// This blocking network call runs on the caller's thread; on any failure the exception is
      	// caught and me keeps its earlier value.
      	me = new JSONObject(facebook.request("me"));
      } catch (Exception e) {
      	if(ASocial.DEBUG) e.printStackTrace();
      }
   }
   public static void Login(boolean dummy, final String[] permissions) {
      ASocial.Log("Facebook.Login( permissions )");
      if(ASocial.DEBUG && permissions != null) {
    	  for(int i = 0; i < permissions.length; i++) {
    		  ASocial.Log("permissions["+i+"]: "+permissions[i]);
    	  }
      }

      // Both fields are set only by Init, so this check refuses to do anything before Init has
      // run.
      if(facebook != null && sprefs != null) {
	      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	         public void run() {
	           // Credentials are re-read inside the runnable, so a token saved by
	           // LoginDialogListener after Init is applied before validity is checked.
	           String accessToken = sprefs.getString(SHAREDPREF_KEY_ACCESS_TOK, null);
	           long expires = sprefs.getLong(SHAREDPREF_KEY_ACCESS_EXP, 0);
	           if (accessToken != null) {
	             facebook.setAccessToken(accessToken);
	           }
	           if (expires != 0L) {
	             facebook.setAccessExpires(expires);
	           }
	           // When the session is still valid, no dialog opens and no listener is called; the
	           // only trace is the log line.
	           if(!facebook.isSessionValid()) {
	        	   ASocial.Log("Launching Facebook Authorization");
	        	   facebook.authorize(UnityPlayer.currentActivity, permissions, new LoginDialogListener());
	           } else {
	        	   ASocial.Log("Using stored credentials");
	           }
	         }
	      });
      } else {
    	  ASocial.Log("Login() called before Init()");
      }
   }
   /**
    * The host activity must forward its results here; only the Facebook authorize request code
    * reaches authorizeCallback, and every other code is ignored.
    */
   public static void onActivityResult(int requestCode, int resultCode, Intent data) {
      ASocial.Log("onActivityResult( " + requestCode + ", " + resultCode + ", " + (data == null ? "null" : data.getAction()) + " )");
      switch(requestCode) {
      case ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
    	     if(facebook != null) {
    	    	 facebook.authorizeCallback(requestCode, resultCode, data);
    	     }
    	 break;
      }
   }
   public static boolean IsLoggedIn() {
      ASocial.Log("Facebook.IsLoggedIn()");
      if(facebook == null) {
    	  ASocial.Log("IsLoggedIn() called before Init()");
    	  return false;
      }
      return facebook.isSessionValid();
   }
   
   public static void ExtendAccess() {
      ASocial.Log("Facebook.ExtendAccess");
      if(facebook != null) {
    	  // Passing a null listener means the outcome of the extension is not reported back.
    	  facebook.extendAccessTokenIfNeeded(UnityPlayer.currentActivity, null);
      }
   }
   
   /**
    * params - optional bundle of parameters
    *        - must come as an even-length array of keys and values
    */
   public static void Post(boolean dummy, String[] params) {
      ASocial.Log("Facebook.Post( params )");
      
      if(facebook == null) {
    	  ASocial.Log("Post() called before Init()");
    	  return;
      }
	  // An odd-length array has a key with no value, so it is refused before any request is made.
	  // For example, {"message","hi","link"} has length 3 and is rejected. A null array passes and
	  // posts only app_id.
	  if(params != null && params.length % 2 != 0) { // params must be even length
		  ASocial.Log("Rejecting Post: params must be even length");
		  return;
	  }
      if(ASocial.DEBUG && params != null) {
     	  for(int i = 0; i < params.length; i += 2) {
			  ASocial.Log("params["+params[i]+"]: " + params[i+1]);
		  }
      }
    
      try
    {
    	Bundle bParams = new Bundle();
      	// app_id is added first, so a caller pair with the key "app_id" replaces it, because a
      	// Bundle keeps one value per key.
      	bParams.putString("app_id", facebook.getAppId());
      	
      	if(params != null) {
      		for(int i = 0; i < params.length; i += 2) {
      			bParams.putString(params[i], params[i+1]);
      		}
      	}
      	
        // This blocks the calling thread; the response is only logged, and every exception is
        // caught below.
        String response = facebook.request("me/feed" , bParams , "POST");
        ASocial.Log("Response: "+ response);
        
    }
    catch(Exception e)
    {
      if(ASocial.DEBUG) e.printStackTrace();
    }
   }

   public static void PostPhoto(String filePath) {
      ASocial.Log("Facebook.PostPhoto( " + filePath + " )");
      
      if(facebook == null) {
    	  ASocial.Log("PostPhoto() called before Init()");
    	  return;
      }    
    
      try
    {
      	FileInputStream is = new FileInputStream(filePath);
      	BufferedInputStream bis = new BufferedInputStream(is);
      	int avail = bis.available();
      	byte[] data = new byte[avail];
       bis.read(data);
       bis.close();
       ASocial.Log("Found Bytes: " + data.length);
       
       Bundle params = new Bundle();
       params.putString("app_id", facebook.getAppId());
       params.putString("display", "touch");
       // The file's bytes go in the "picture" field, together with app_id and display=touch.
       params.putByteArray("picture", data);
       
        // As with Post, this is a blocking call whose response is only logged.
        String response = facebook.request("me/photos" , params , "POST");
        ASocial.Log("Response: "+ response);
        
    }
    catch(Exception e)
    {
       if(ASocial.DEBUG) e.printStackTrace();
    }
   }
   
   public static void Request(boolean dummy, final String[] params) {
	   ASocial.Log("Facebook.Request( params )");
	      
	   if(facebook == null) {
		   ASocial.Log("Request() called before Init()");
		   return;
	   }
	   if(params != null && params.length % 2 != 0) { // params must be even length
		   ASocial.Log("Rejecting Request: params must be even length");
		   return;
	   }
       if(ASocial.DEBUG && params != null) {
     	  for(int i = 0; i < params.length; i += 2) {
			  ASocial.Log("params["+params[i]+"]: " + params[i+1]);
		  }
       }
       
	   // The dialog is a UI element, so it is built and shown on the UI thread; params is final so
	   // the runnable can capture it.
	   UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		  public void run() {
			// facebook is checked again because the runnable runs later, on another thread.
			if(facebook != null) {
		        Bundle bParams = new Bundle();
		      	
		      	if(params != null) {
		      		for(int i = 0; i < params.length; i += 2) {
		      			bParams.putString(params[i], params[i+1]);
		      		}
		      	}
				
				// The dialog's outcome goes only to BaseDialogListener, which just logs it.
				facebook.dialog(UnityPlayer.currentActivity, "apprequests", bParams, new BaseDialogListener());
			}
		  }
	   });
   }
   
   public static void Logout() {
	   ASocial.Log("Facebook.Logout()");

	   // mAsyncRunner and sprefs are set only by Init, so Logout does nothing before Init has run.
	   if(mAsyncRunner != null && sprefs != null) {
		   // Clear stored access token
		   SharedPreferences.Editor editor = sprefs.edit();
		   editor.remove(SHAREDPREF_KEY_ACCESS_TOK);
		   editor.remove(SHAREDPREF_KEY_ACCESS_EXP);
		   editor.commit();
		   // With me cleared, GetUserInfo returns "" until a later login fetches the profile
		   // again.
		   me = null;
		   
		   // The server-side logout runs asynchronously; only its completion is logged, and the
		   // error callbacks have empty bodies.
		   mAsyncRunner.logout(UnityPlayer.currentActivity, new AsyncFacebookRunner.RequestListener() {
			 public void onComplete(String response, Object state) {
				 ASocial.Log("Logout onComplete( " + response + " )");
			 }
			 public void onIOException(IOException e, Object state) { }
			 public void onFileNotFoundException(FileNotFoundException e,
					 Object state) { }
			 public void onMalformedURLException(MalformedURLException e,
					 Object state) { }
			 public void onFacebookError(FacebookError e, Object state) { }
		});
	   } else {
		   ASocial.Log("Logout() called before Init()");
	   }
   }
   
   /**
    * Returns an empty string when "me" was never fetched, after Logout, or when the key cannot be
    * read, so callers cannot tell a missing key from an empty value.
    */
   public static String GetUserInfo(String key) {
	   ASocial.Log("Facebook.GetUserInfo( " + key + " )");
	   String Info = "";
	   
	   try {
		   if(me != null) {
			   // JSONObject.getString throws when the key is absent, and the catch then leaves
			   // Info as "". Numeric fields such as an id come back converted to strings.
			   Info = me.getString(key);
		   }
	   } catch(Exception e) {
		   if(ASocial.DEBUG) e.printStackTrace();
	   }
       
       return Info;
   }
   
   /**
    * Login passes this listener to authorize, so a successful authorization lands in onComplete.
    */
   private static class LoginDialogListener extends BaseDialogListener {
	   public void onComplete(Bundle values) {
		   // The token and expiry are persisted so that Init and Login can restore the session on
		   // later runs without authorizing again.
		   SharedPreferences.Editor editor = sprefs.edit();
		   editor.putString(SHAREDPREF_KEY_ACCESS_TOK, facebook.getAccessToken());
		   editor.putLong(SHAREDPREF_KEY_ACCESS_EXP, facebook.getAccessExpires());
		   editor.commit();
	       
	       // The listener runs on the UI thread, so the blocking request goes to its own thread.
	       new Thread(new Runnable() {
	         public void run() {
	           try {
	        	    ASocial.Log("Fetching user info");
	        	    // me is volatile, so GetUserInfo on other threads sees this assignment once it
	        	    // completes; until then, it sees the previous value or null.
	        	    me = new JSONObject(facebook.request("me"));
	            } catch (Exception e) {
	        	    if(ASocial.DEBUG) e.printStackTrace();
	            }
	         }
	       }).start();
	   }
   }

   /**
    * Request uses this listener directly, and LoginDialogListener extends it; every callback only
    * logs, and the error callbacks also print the stack trace in debug builds.
    */
   private static class BaseDialogListener implements Facebook.DialogListener {
	   public void onComplete(Bundle values) {
		   ASocial.Log("onComplete");
	   }
	   public void onFacebookError(FacebookError e) {
		   ASocial.Log("onFacebookError");
		   if(ASocial.DEBUG) e.printStackTrace();
	   }
	   public void onError(DialogError e) {
		   ASocial.Log("onError");
		   if(ASocial.DEBUG) e.printStackTrace();
	   }
	   public void onCancel() {
		   ASocial.Log("onCancel");
	   }
	}
}

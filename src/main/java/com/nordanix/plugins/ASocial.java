/*
 * Sets the social plugin's debug flag and routes activity results: onActivityResult passes only
 * the Facebook authorization request code on to FacebookGlu and ignores every other code.
 */
package com.nordanix.plugins;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

public class ASocial
{
    public static final int     FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 32665;
    public static boolean       DEBUG = false;
    private static final String VERSION = "1.1.2";
    
    public static void Init(boolean debug_enabled)
    {
        // True if the caller asks for debugging or a .gludebug file exists in external storage.
        DEBUG =
            ((debug_enabled) || (new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug")).exists());
        Log("ASocial Version: " + VERSION);
    }
    
    public static void Log(String log)
    {
        if(DEBUG) android.util.Log.d("ASocial", log);
    }
    
    public static void onActivityResult(int request_code, int result_code, Intent intent)
    {
        // A null intent is logged as the text null instead of being dereferenced.
        Log("onActivityResult( " + request_code + ", " + result_code + ", " + (intent == null ? "null" : intent.getAction()) + " )");
        switch(request_code)
        {
            case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
                FacebookGlu.onActivityResult(request_code, result_code, intent);
                break;
        }
    }
    public static final String SHAREDPREF_NAME = "asocial";
}

/*
 * Holds debug flags for the plugin; Init sets them and Log writes to the Android debug log only
 * while DEBUG is true, so earlier calls print nothing.
 */
package com.nordanix.plugins;

import android.os.Environment;

import java.io.File;

public class AJavaTools
{
    public static boolean DEBUG = false;
    public static boolean TRUE_DEBUG = false;
    private static final String VERSION = "2.2.1";
    
    public static void Init(boolean debug_enabled)
    {
        // Unlike DEBUG, ignores the marker file.
        TRUE_DEBUG = debug_enabled;
        DEBUG =
            ((debug_enabled) ||
             (new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug")).exists());
        Log("AJavaTools Version: " + VERSION);
        Log("Init( " + debug_enabled + " )");
    }
    
    public static void Log(String log)
    {
        if(DEBUG)
            android.util.Log.d("AJavaTools", log);
    }
}

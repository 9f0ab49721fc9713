/*
 * Controls stats debug output: Init sets DEBUG from its argument or the marker file, and Log and
 * LogError write debug and error entries only while it is true.
 */
package com.nordanix.plugins;

import android.os.Environment;

import java.io.File;

public class AStats
{
    public static boolean   DEBUG = false;
    private static final String VERSION = "2.3.3";
	
	public static void Init(boolean debug_enabled)
	{
		DEBUG =
			((debug_enabled) ||
			 (new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug")).exists());
		Log("AStats Version: " + VERSION);
	}

	public static void Log(String log)
	{
		if(DEBUG) android.util.Log.d("AStats", log);
	}
	
	public static void LogError(String error)
	{
		if(DEBUG) android.util.Log.e("AStats", error);
	}
}

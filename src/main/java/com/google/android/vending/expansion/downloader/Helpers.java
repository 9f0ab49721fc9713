/*
 * Gathers the installer's static helpers: the expansion file name and the external save path, a
 * reader for the per-version properties file, text formatting for the download dashboard, a lookup
 * from download state to string resource, and a Log wrapper that stays silent unless DEBUG is set.
 * The methods share no state apart from DEBUG.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The installer's helpers: expansion file names and paths, the download screen's texts, the
 * dynamic properties that DownloaderActivity downloads, and logging behind the .gludebug switch.
 */
public class Helpers {

	/**
	 * Read on every Log call, so changing it takes effect at once. While it is false, all Log
	 * output is dropped.
	 */
	public static boolean DEBUG = false;

	// The string names for IDownloaderClient's states, indexed by state
	private static final String[] STATE_STRINGS = {
		"state_unknown",
		"state_idle",
		"state_fetching_url",
		"state_connecting",
		"state_downloading",
		"state_completed",
		"state_paused_network_unavailable",
		"state_paused_by_request",
		"state_paused_wifi_disabled",
		"state_paused_wifi_unavailable",
		"state_paused_wifi_disabled",
		"state_paused_wifi_unavailable",
		"state_paused_roaming",
		"state_paused_network_setup_failure",
		"state_paused_sdcard_unavailable",
		"state_failed_unlicensed",
		"state_failed_fetching_url",
		"state_failed_sdcard_full",
		"state_failed_cancelled",
		"state_failed"
	};

	/**
	 * Has the same method signatures as android.util.Log's d, i and e, so call sites only change
	 * the import. Each call forwards only when DEBUG is true.
	 */
	public static class Log {
		public static void d(String tag, String msg) {
			if (DEBUG) android.util.Log.d(tag, msg);
		}

		public static void i(String tag, String msg) {
			if (DEBUG) android.util.Log.i(tag, msg);
		}

		public static void e(String tag, String msg) {
			if (DEBUG) android.util.Log.e(tag, msg);
		}
	}

	/**
	 * Returns the value of key in the properties file that DownloaderActivity keeps for this
	 * version, or null when the file or the key is absent.
	 */
	public static String GetProperty(Context c, String key) {
		try {
			// The version code selects the file, so an updated app reads its own
			// properties-<versionCode>.dat and never the older version's copy. For version 1 the
			// name is properties-1.dat.
			int versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
			Properties properties = new Properties();
			FileInputStream fis = c.openFileInput("properties-" + versionCode + ".dat");
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}
			return properties.getProperty(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		// Example: the main file, version 3 and package com.nordanix.plugins give
		// main.3.com.nordanix.plugins.obb.
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String getSaveFilePath(Context c) {
		// Example: <external storage>/Android/obb/com.nordanix.plugins. The directory is only
		// named here and is not created.
		return Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + c.getPackageName();
	}

	/**
	 * True when fileName is in the save path with exactly fileSize bytes; on a size mismatch the
	 * file is deleted if deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize,
			boolean deleteFileOnMismatch) {
		File fileForNewFile = new File(getSaveFilePath(c), fileName);
		if (fileForNewFile.exists()) {
			// Only an exact byte count counts as present. A 4-byte file expected at 5 bytes
			// returns false, and it is deleted when the flag is set, so a later download starts
			// from nothing.
			if (fileForNewFile.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				fileForNewFile.delete();
			}
		}
		return false;
	}

	public static String getSpeedString(float bytesPerMillisecond) {
		// Multiplying bytes per millisecond by 1000 gives bytes per second, and dividing by 1024
		// gives KB/s. For example, 2.048 becomes 2048 B/s and prints as 2.00. Locale.US keeps the
		// decimal separator a dot.
		return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	public static String getTimeRemaining(long durationInMilliseconds) {
		// Integer division drops the milliseconds, so 90999 ms counts as 90 s.
		long seconds = durationInMilliseconds / 1000;
		// From one hour up, hours get their own field: 3661 s prints as 1:01:01. Below an hour,
		// minutes lead, so 90 s prints as 1:30.
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		// Divides by 2^20 in float, so 5 MiB (5 << 20 bytes) prints as 5.00MB.
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / (1024.0f * 1024.0f),
				overallTotal / (1024.0f * 1024.0f));
	}

	public static int getDownloaderStringResourceIDFromState(int state, Context c) {
		// States outside the table, including 0 and negatives, fall back to state_unknown.
		String name = (state > 0 && state < STATE_STRINGS.length) ? STATE_STRINGS[state] : STATE_STRINGS[0];
		// Looks the name up in the app's own string resources. Resources.getIdentifier returns 0
		// when the app has no such string.
		return c.getResources().getIdentifier("string/" + name, null, c.getPackageName());
	}
}

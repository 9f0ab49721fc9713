/*
 * Gates app start behind a remote properties refresh, a remote upgrade check and an expansion
 * (.obb) file check, then hands off to the game launcher activity. onCreate reads optional debug
 * overrides and calls checkDynamic, which opens the static preferences and calls checkProperties.
 * That method's background task always ends in checkUpgrade, and checkUpgrade ends in
 * finishOnCreate, called directly, from its own background task or from a dialog button.
 * finishOnCreate either launches at once or makes sure the main expansion file exists, starting
 * the downloader service and showing its progress through the IDownloaderClient callbacks until
 * validation launches the game. State is shared across these steps through static fields (prefs,
 * xAPKS, resourcesDownloaded, gameLaunched) and through the upgrade lists that UpgradeXMLHandler
 * fills during parsing.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as the downloader client: the service reports state and progress through
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress once the client stub is
 * connected.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient {

	/**
	 * CONSTANTS
	 */
	public static final String KEY_BUILD_TYPE = "BUILD_TYPE";
	/**
	 * Read by finishOnCreate; when "true" the main expansion file is required, and checkProperties
	 * uses it to pick the "split" rather than "full" properties path.
	 */
	public static final String KEY_OBB_ENABLED = "OBB_ENABLED";
	/**
	 * Version number used to build the expansion file name; finishOnCreate falls back to "1" when
	 * the property is missing.
	 */
	public static final String KEY_OBB_MAIN_VC = "OBB_MAIN_VERSIONCODE";
	/**
	 * Exact expected size in bytes of the main expansion file; finishOnCreate falls back to "1"
	 * when the property is missing.
	 */
	public static final String KEY_OBB_MAIN_FS = "OBB_MAIN_FILESIZE";

	// AppShared Preferences
	private static final String SHAREDPREF_NAME = "aui";
	/**
	 * The current version code is appended to this key, so each installed version keeps its own
	 * Last-Modified time for the upgrade XML.
	 */
	private static final String SHAREDPREF_LAST_UPGR_CHECK = "last-upgrade-check";
	/**
	 * The version code is appended here too; the stored value is the server Last-Modified time of
	 * the last properties file downloaded for that version.
	 */
	private static final String SHAREDPREF_LAST_PROP_UPDATE = "last-properties-update";
	/**
	 * Holds the nag mode of the matching obsolete entry; the code compares it against "once",
	 * "always", "force", "enforce" and "wififorce".
	 */
	private static final String SHAREDPREF_CACHED_NAG = "cached-nag";
	/**
	 * A version name is appended to this prefix; the boolean is set to true once the upgrade
	 * dialog has been shown for that version.
	 */
	private static final String SHAREDPREF_CACHED_VN = "cached-vn-";
	/**
	 * Same as the name flag but keyed by version code; either flag satisfies the "once" and
	 * "enforce" checks.
	 */
	private static final String SHAREDPREF_CACHED_VC = "cached-vc-";
	/**
	 * Browser target for the upgrade button, copied from the matching obsolete entry.
	 */
	private static final String SHAREDPREF_CACHED_URL = "cached-url";
	/**
	 * Server-supplied dialog text; when it is non-empty it replaces the default message for the
	 * mode.
	 */
	private static final String SHAREDPREF_CACHED_MSG = "cached-msg";

	/**
	 * MEMBERS
	 */
	// AppShared Preferences
	private static SharedPreferences prefs;

	/**
	 * The latest available versions and related properties
	 */
	private boolean ifRemoveObsolete = true;

	/**
	 * The five lists are parallel: UpgradeXMLHandler appends one value to each per obsolete
	 * element, so index i in every list describes the same entry, and an absent attribute is
	 * stored as null.
	 */
	private ArrayList<String> upgradeVersionCode = new ArrayList<String>();
	private ArrayList<String> upgradeVersionName = new ArrayList<String>();
	private ArrayList<String> upgradeURL = new ArrayList<String>();
	private ArrayList<String> upgradeNag = new ArrayList<String>();
	private ArrayList<String> upgradeMessage = new ArrayList<String>();

	/**
	 * DEBUG
	 */
	private static final String TAG = "DownloaderActivity";
	/**
	 * Only logged in onCreate.
	 */
	private static final String VERSION = "3.0.0";
	/**
	 * Static overrides filled from the debug file; when set, the whole computed URL is replaced.
	 */
	public static String DEBUG_PROPERTIES_URL = null;
	public static String DEBUG_UPGRADE_URL = null;
	/**
	 * Property names looked up in the debug file read by onCreate.
	 */
	public static final String DEBUG_KEY_PROPERTIES_URL = "PROPERTIES_URL";
	public static final String DEBUG_KEY_UPGRADE_URL = "UPGRADE_URL";

	/**
	 * STATE
	 */
	private static XAPKFile[] xAPKS;
	/**
	 * Set by finishOnCreate; when true, initializeDownloadUI creates no client stub, so no service
	 * callbacks arrive for this instance.
	 */
	private static boolean resourcesDownloaded = false;
	/**
	 * Static guard so validation starts the game at most once per process; onCreate resets it for
	 * each new instance.
	 */
	private static boolean gameLaunched = false;

	/**
	 * UI elements
	 */
	private View mDashboard;
	private TextView mTimeRemaining;
	private TextView mAverageSpeed;
	private ProgressBar mPB;
	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private View mCellMessage;

	private Button mPauseButton;
	private Button mWiFiSettingsButton;

	/**
	 * Last state shown; setState compares against it so repeated callbacks for one state do not
	 * rewrite the status text.
	 */
	private int mState;
	/**
	 * Tracks what the pause button currently offers; its click handler picks continue or pause
	 * from this value.
	 */
	private boolean mStatePaused;
	/**
	 * Polled by the validation loop before each file; set by the cancel-verify button and by
	 * onDestroy.
	 */
	private boolean mCancelValidation;

	/**
	 * Stays null until onServiceConnected, so button handlers that use it check for null first.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * Created only when a download may be needed; onResume and onStop connect and disconnect it,
	 * and onDestroy drops it.
	 */
	private IStub mDownloaderClientStub;

	// end UI elements

	private static final float SMOOTHING_FACTOR = 0.005f;

	/**
	 * Status text is derived from the state through Helpers, so the label always matches the last
	 * state received.
	 */
	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
			mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState, this));
		}
	}

	private void setButtonPausedState(boolean paused) {
		// Strings and views are looked up by name in the app package through getIdentifier, as
		// everywhere in this class, instead of through compile-time resource IDs.
		Resources r = getApplicationContext().getResources();
		String pkg = getPackageName();

		mStatePaused = paused;

		// A paused button offers resume and a running one offers pause, so the label always names
		// the action a click will request.
		int stringResourceID = paused ?
			r.getIdentifier("string/text_button_resume", null, pkg) :
			r.getIdentifier("string/text_button_pause", null, pkg);
		mPauseButton.setText(stringResourceID);
	}

	/**
	 * Returns true only when every entry in xAPKS exists under its computed name with exactly the
	 * expected size; xAPKS must already be set, which finishOnCreate does before calling this.
	 */
	boolean expansionFilesDelivered() {
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
				return false;
		}
		return true;
	}

	/**
	 * Deletes every .obb file in the save directory, not only older versions; finishOnCreate calls
	 * it only when the required file is missing, before a new download starts.
	 */
	public void removeObsolete(){
        File obbpath = new File(Helpers.getSaveFilePath(this));
        if (null != obbpath && obbpath.exists()) {
            // Selects files by suffix alone, so any file in that directory ending in ".obb" is
            // removed.
            File[] obbs = obbpath.listFiles(new FilenameFilter(){
                public boolean accept(File dir, String name){
                    return name.endsWith(".obb");
                }});
            for (File obb:obbs) {
                obb.delete();
            }
        }
	}

	/**
	 * Runs the final existence and size check off the UI thread and, on success, launches the game
	 * and closes this activity; it is reached after STATE_COMPLETED or when no download was
	 * required.
	 */
	void validateXAPKZipFiles() {
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {
				Resources r = getApplicationContext().getResources();
				String pkg = getPackageName();
				mDashboard.setVisibility(View.VISIBLE);
				mCellMessage.setVisibility(View.GONE);
				mStatusText.setText(r.getIdentifier("string/text_verifying_download", null, pkg));
				// Replaces the pause/resume handler, so during verification the button only raises
				// the cancel flag; a file check already under way still finishes.
				mPauseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						mCancelValidation = true;
					}
				});
				mPauseButton.setText(r.getIdentifier("string/text_button_cancel_verify", null, pkg));
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// Only checks that each expansion file exists with the expected size
				for (XAPKFile xf : xAPKS) {
					// A cancel request makes the task report failure, which shows the failed text
					// and turns the button into a close action.
					if (mCancelValidation)
						return false;
					String fileName = Helpers.getExpansionAPKFileName(DownloaderActivity.this, xf.mIsMain, xf.mFileVersion);
					if (!Helpers.doesFileExist(DownloaderActivity.this, fileName, xf.mFileSize, false))
						return false;
				}
				return true;
			}


			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}


			@Override
			protected void onPostExecute(Boolean result) {
				Resources r = getApplicationContext().getResources();
				String pkg = getPackageName();
				// On success the launch happens here rather than in the download callbacks, so a
				// completed download always passes this check first.
				if (result) {
					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);
					mStatusText.setText(r.getIdentifier("string/text_validation_complete", null, pkg));
					mPauseButton.setText(android.R.string.ok);
					// A second completion or validation within the same process skips the launch
					// but still closes this activity below.
					if (!DownloaderActivity.gameLaunched) {
						// Launch the Game
						Intent fileIntent = new Intent(getApplicationContext(), UnityLauncherActivity.class);
						startActivity(fileIntent);
						DownloaderActivity.gameLaunched = true;
					} else {
						Helpers.Log.i(TAG, "Attempted to Launch Game again after launched once. Skipping...");
					}
					// Closes the activity whether or not a launch happened in this call.
					finish();
				} else {
					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);
					mStatusText.setText(r.getIdentifier("string/text_validation_failed", null, pkg));
					// On failure the only way forward is to close; no retry is offered.
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
					mPauseButton.setText(android.R.string.cancel);
				}
				super.onPostExecute(result);
			}
		};
		// The argument is a placeholder; doInBackground reads only the static xAPKS.
		validationTask.execute(new Object());
	}

	/**
	 * Builds the progress screen and wires its buttons; it must run before any client callback,
	 * because those callbacks write to the views assigned here.
	 */
	private void initializeDownloadUI() {
		Resources r = getApplicationContext().getResources();
		String pkg = getPackageName();
		if (!resourcesDownloaded) {
			// Creating the stub here, before finishOnCreate calls connect, is what lets the
			// service deliver state and progress to this activity.
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GDownloaderService.class);
		}
		setContentView(r.getIdentifier("layout/main", null, pkg));
		mPB = (ProgressBar) findViewById(r.getIdentifier("id/progressBar", null, pkg));
		mStatusText = (TextView) findViewById(r.getIdentifier("id/statusText", null, pkg));
		mProgressFraction = (TextView) findViewById(r.getIdentifier("id/progressAsFraction", null, pkg));
		mProgressPercent = (TextView) findViewById(r.getIdentifier("id/progressAsPercentage", null, pkg));
		mAverageSpeed = (TextView) findViewById(r.getIdentifier("id/progressAverageSpeed", null, pkg));
		mTimeRemaining = (TextView) findViewById(r.getIdentifier("id/progressTimeRemaining", null, pkg));
		mDashboard = findViewById(r.getIdentifier("id/downloaderDashboard", null, pkg));
		mCellMessage = findViewById(r.getIdentifier("id/approveCellular", null, pkg));
		mPauseButton = (Button) findViewById(r.getIdentifier("id/pauseButton", null, pkg));
		mWiFiSettingsButton = (Button) findViewById(r.getIdentifier("id/wifiSettingsButton", null, pkg));

		mPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clicks before the service connects are ignored.
				if (mRemoteService != null) {
				if (mStatePaused) {
					mRemoteService.requestContinueDownload();
				} else {
					mRemoteService.requestPauseDownload();
				}
				// Flips the label at once; the next onDownloadStateChanged sets it again from the
				// service's reported state.
				setButtonPausedState(!mStatePaused);
			}
		}});

		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = (Button) findViewById(r.getIdentifier("id/resumeOverCellular", null, pkg));
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Allows downloads over cellular, asks the service to continue, and hides the
				// approval prompt.
				mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				mRemoteService.requestContinueDownload();
				mCellMessage.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameLaunched = false;

		// Check for debug file
		Helpers.DEBUG = new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists();
		Helpers.Log.d(TAG, "AUnityInstaller Version: " + VERSION);
		if (Helpers.DEBUG) {
			try {
				// Reads the debug file as Java properties; empty values are ignored, and any
				// failure, such as a read error, leaves both overrides unchanged.
				Properties debugProperties = new Properties();
				FileInputStream fis = new FileInputStream(new File(Environment
						.getExternalStorageDirectory().toString() + "/.gludebug"));
				debugProperties.load(fis);
				String du = debugProperties.getProperty(DEBUG_KEY_PROPERTIES_URL);
				if (du != null && !du.equals("")) {
					DEBUG_PROPERTIES_URL = du;
				}
				du = debugProperties.getProperty(DEBUG_KEY_UPGRADE_URL);
				if (du != null && !du.equals("")) {
					DEBUG_UPGRADE_URL = du;
				}
				fis.close();
			} catch (Exception e) {
			}
		}
		// Starts the asynchronous startup chain; no layout is set until initializeDownloadUI runs,
		// so the screen stays empty while the remote checks run.
		checkDynamic();
	}

	/**
	 * Last step of the startup chain, reached from checkUpgrade along every path that does not end
	 * the activity.
	 */
	private void finishOnCreate() {
		String propOBBEnabled = Helpers.GetProperty(this, KEY_OBB_ENABLED);
		boolean OBBEnabled = false;

		if (propOBBEnabled != null) {
			OBBEnabled = Boolean.parseBoolean(propOBBEnabled);
		}
		String propOBBMainFV = Helpers.GetProperty(this, KEY_OBB_MAIN_VC);
		if (propOBBMainFV == null) {
			propOBBMainFV = "1";
		}
		String propOBBMainFS = Helpers.GetProperty(this, KEY_OBB_MAIN_FS);
		if (propOBBMainFS == null) {
			propOBBMainFS = "1";
		}
		// With expansion files disabled, the game starts at once and no file check, download or
		// validation is done.
		if (!OBBEnabled) {
			// Launch the Game
			Intent fileIntent = new Intent(getApplicationContext(),
					UnityLauncherActivity.class);
			startActivity(fileIntent);
			finish();
		} else {
			// Only a main expansion file is described; no patch file is checked.
			xAPKS = new XAPKFile[1];
			xAPKS[0] = new XAPKFile(
					true, // isMain
					Integer.parseInt(propOBBMainFV), // file version number
					Long.parseLong(propOBBMainFS) // file size in bytes
			);

			// Stored in a static field so that initializeDownloadUI can tell whether a client stub
			// is needed.
			resourcesDownloaded = expansionFilesDelivered();
			if (!resourcesDownloaded) {
				// Old .obb files are removed only when the current one is missing, just before a
				// new download is requested.
				if (ifRemoveObsolete) removeObsolete();
				// Build an Intent to start this activity from the Notification
				try {
					// The notification intent reuses this launch's action and categories, so
					// tapping the notification brings up this activity as it was started.
					Intent notifierIntent = getIntent();

					Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
					// With NEW_TASK and CLEAR_TOP, a notification tap brings back the running
					// instance instead of stacking another on top of it.
					intentToLaunchThisActivityFromNotification.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						);
					intentToLaunchThisActivityFromNotification.setAction(notifierIntent.getAction());
					if (notifierIntent.getCategories() != null) {
						for (String category : notifierIntent.getCategories()) {
							intentToLaunchThisActivityFromNotification.addCategory(category);
						}
					}

					// FLAG_UPDATE_CURRENT with request code 0 updates any existing pending intent
					// for this activity instead of adding a second one.
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

					// Start the download service (if required)
					int startResult =
							DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
									pendingIntent, GDownloaderService.class);

					// If download has started, initialize this activity to show download progress
					if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
						// From here the service drives the screen; STATE_COMPLETED later triggers
						// validation, and the return keeps the validation path below from running
						// as well.
						initializeDownloadUI();
						if (mDownloaderClientStub != null)
							mDownloaderClientStub.connect(this);
						return;
					}

				} catch (PackageManager.NameNotFoundException e) {
					// When the app cannot look up its own package, the code falls through to
					// validation, which fails if the file is really missing.
					Helpers.Log.e(TAG, "Cannot find own package! MAYDAY!");
					e.printStackTrace();
				}
			}

			// No download needed: validate the files and launch
			initializeDownloadUI();
			// Reached when the file is already present or the service reports nothing to download;
			// validation then launches the game or shows the failure screen.
			validateXAPKZipFiles();
		}
	}

	@Override
	protected void onResume() {
		// The stub is usually still null at the first resume, because finishOnCreate runs only
		// after the asynchronous checks, so finishOnCreate connects it itself.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Pairs with the connect in onResume, so callbacks stop while the activity is not visible.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	/**
	 * Wraps the service messenger in a proxy and sends back this client's messenger so the service
	 * knows where to deliver callbacks.
	 */
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Maps each service state to dashboard visibility, cellular prompt visibility, paused label
	 * and progress bar mode, and applies all four at the end.
	 */
	public void onDownloadStateChanged(int newState) {
		setState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			// STATE_IDLE means the service is listening, so it's
			// safe to start making calls via mRemoteService.
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_FETCHING_URL:
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;

		// Network, storage and URL failures hide the progress dashboard and leave only the status
		// text.
		case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			paused = true;
			showDashboard = false;
			indeterminate = false;
			break;

		// Both cellular-permission states hide the dashboard and show the prompt whose button
		// enables downloads over cellular.
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;

		// A user pause keeps the dashboard visible and switches the button to resume.
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			paused = true;
			indeterminate = false;
			break;
		// Completion hands over to validation and returns early, because validation sets up the
		// button and the text itself.
		case IDownloaderClient.STATE_COMPLETED:
			validateXAPKZipFiles();
			return;
		// Any state not listed shows the dashboard with an indeterminate bar and a resume button.
		default:
			paused = true;
			indeterminate = true;
			showDashboard = true;
		}
		// Visibility is set only when it changes.
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (mDashboard.getVisibility() != newDashboardVisibility) {
			mDashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (mCellMessage.getVisibility() != cellMessageVisibility) {
			mCellMessage.setVisibility(cellMessageVisibility);
		}

		mPB.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
	}

	/**
	 * Shows speed, time remaining, a progress bar, a percentage and a byte fraction from one
	 * DownloadProgressInfo.
	 */
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Resources r = getApplicationContext().getResources();
		String pkg = getPackageName();
		mAverageSpeed.setText(getString(r.getIdentifier("string/kilobytes_per_second", null, pkg),
				Helpers.getSpeedString(progress.mCurrentSpeed)));
		mTimeRemaining.setText(getString(r.getIdentifier("string/time_remaining", null, pkg),
				Helpers.getTimeRemaining(progress.mTimeRemaining)));

		progress.mOverallTotal = progress.mOverallTotal;
		// Shifting right by 8 (dividing by 256) keeps large byte counts within int: a total of
		// 3,221,225,472 bytes exceeds Integer.MAX_VALUE, but 3,221,225,472 >> 8 is 12,582,912.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		// Computed in long arithmetic on the full byte counts, so 50,000,000 done of 200,000,000
		// shows "25%".
		mProgressPercent.setText(Long.toString(progress.mOverallProgress
				* 100 /
				progress.mOverallTotal) + "%");
		mProgressFraction.setText(Helpers.getDownloadProgressString
				(progress.mOverallProgress,
						progress.mOverallTotal));
	}

	@Override
	protected void onDestroy() {
		// Stops a running validation at its next file check so it does not go on for a destroyed
		// activity.
		this.mCancelValidation = true;
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
			mDownloaderClientStub = null;
		}
		super.onDestroy();
	}

	/**
	 * prefs is static and must be set before checkProperties and checkUpgrade, which read it on
	 * both the UI and background threads.
	 */
	private void checkDynamic() {
		// Prepare shared preferences
		DownloaderActivity.prefs = getSharedPreferences(SHAREDPREF_NAME,
				Context.MODE_PRIVATE);
		checkProperties();
	}

	/**
	 * Fetches the remote properties file for this version code only when its Last-Modified time
	 * has changed; whatever happens, the chain goes on to checkUpgrade.
	 */
	private void checkProperties() {
		Helpers.Log.d(TAG, "checkProperties()");
		String pkg = getPackageName();

		String versionStr = null;
		try {
			int versionCode = getPackageManager().getPackageInfo(pkg, 0).versionCode;

			// Setup VERSION
			versionStr = Integer.toString(versionCode);
		} catch (Exception e) {
			// Without a version code, the properties fetch is skipped but the startup chain still
			// continues.
			Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
			checkUpgrade();
			return;
		}

		// Setup urlStr
		String btString = Helpers.GetProperty(this, KEY_BUILD_TYPE);
		// When the build type property is missing, "google" is used, and this URL and the upgrade
		// URL share that default.
		String buildType = btString != null? btString: "google";
		btString = Helpers.GetProperty(this, KEY_OBB_ENABLED);
		String obb = "full";
		if (btString != null) {
			if (Boolean.parseBoolean(btString)) {
				obb = "split";
			}
		}
		// For example, package p, missing build type, OBB enabled, version code 42 and no debug
		// mode give a path ending "/p-google-split/42/properties.dat".
		String urlStr = "https://services.vendor.example/DynamicProperties/"
				+ pkg + "-" + buildType + "-" + obb + "/"
				+ versionStr + "/properties"
				+ (Helpers.DEBUG ? "-debug" : "") + ".dat";
		if (DEBUG_PROPERTIES_URL != null) {
			urlStr = DEBUG_PROPERTIES_URL;
		}
		Helpers.Log.d(TAG, "Using URL: " + urlStr);
		final String finalVersion = versionStr;
		new AsyncTask<String, Object, Integer>() {
			protected void onPreExecute() {
			}
			protected Integer doInBackground(String... searchTerms) {
				URL properties;
				try {
					properties = new URL(searchTerms[0]);

					// Check remote file timestamp
					Helpers.Log.d(TAG, "Checking modified time");
					HttpURLConnection properUrlConnection = (HttpURLConnection) properties.openConnection();
					// A HEAD request reads only the headers; getLastModified returns 0 when there
					// is no Last-Modified header, and that is treated as the file not being found.
					properUrlConnection.setRequestMethod("HEAD");
					properUrlConnection.connect();
					long serverTS = properUrlConnection.getLastModified();
					properUrlConnection.disconnect();
					if (serverTS == 0) {
						Helpers.Log.d(TAG, "File not found");
						return new Integer(-1);
					}
					Helpers.Log.d(TAG, "Server File: " + serverTS
							+ ": " + new Date(serverTS));
					Helpers.Log.d(TAG, "Local File: "
							+ prefs.getLong(	SHAREDPREF_LAST_PROP_UPDATE + finalVersion,
												-1)
							+ ": "
							+ new Date(prefs.getLong(
									SHAREDPREF_LAST_PROP_UPDATE + finalVersion, -1)));

					// The default of -1 means the first run for a version code always downloads.
					if (serverTS != prefs.getLong(	SHAREDPREF_LAST_PROP_UPDATE + finalVersion,	-1)) {
						// server has new version available. download
						Helpers.Log.d(TAG, "Downloading new properties file");
						ReadableByteChannel rbc = Channels.newChannel(properties.openStream());
						// Saved in app-private internal storage under a name that includes the
						// version code, so each version keeps its own copy.
						FileOutputStream fos = openFileOutput("properties-"+
								finalVersion+".dat", Context.MODE_PRIVATE);
						try {
							// Copies at most 1 << 24 = 16,777,216 bytes from the stream; any data
							// past that is not written.
							fos.getChannel().transferFrom(rbc, 0, 1 << 24);
						} finally {
							fos.close();
							rbc.close();
						}
						// The timestamp is stored only after the file has been written; if writing
						// throws, the catch returns -1 and the next launch downloads again.
						if (serverTS > 0) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong(SHAREDPREF_LAST_PROP_UPDATE + finalVersion, serverTS);
							editor.commit();
						}
						return new Integer(1);

					} else {// server and client both have the same version, continue
						// using the current local
						Helpers.Log.d(TAG, "Timestamps match, using cached copy");
					}
					return new Integer(0);
				} catch (Exception e) {
					if (Helpers.DEBUG)
						e.printStackTrace();
					return new Integer(-1);
				}
			}
			// The result code is ignored, so a failed or skipped properties update never blocks
			// startup.
			protected void onPostExecute( Integer result) {
				checkUpgrade();
			}
		}.execute(urlStr);
	}


	/**
	 * Decides whether this version is obsolete: a cached "enforce" decision is applied first
	 * without any network use, and otherwise the upgrade XML is checked, parsed when changed, and
	 * matched against the current version code and name.
	 */
	private void checkUpgrade() {
		Helpers.Log.d(TAG, "checkUpgrade()");
		String pkg = getPackageName();
		Resources r = getApplicationContext().getResources();
		String versionStrCode;
		String versionStrName;
		try {
			versionStrCode = Integer.toString(getPackageManager().getPackageInfo(pkg, 0).versionCode);
			versionStrName = getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (Exception e) {
			Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
			finishOnCreate();
			return;
		}
		Helpers.Log.d(TAG, "Current versionCode: " + versionStrCode);
		Helpers.Log.d(TAG, "Current versionName: " + versionStrName);
		// "enforce" keeps blocking on later launches even offline, once this version's shown flag
		// has been stored.
		if (DownloaderActivity.prefs.getString(SHAREDPREF_CACHED_NAG, "").equals("enforce") && (
				DownloaderActivity.prefs.getBoolean(SHAREDPREF_CACHED_VC + versionStrCode, false) ||
				DownloaderActivity.prefs.getBoolean(SHAREDPREF_CACHED_VN + versionStrName, false) )) {
			Helpers.Log.d(TAG, "Enforcing Obsolete");
			// Both buttons end the activity; upgrade first opens the stored URL in a browser.
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Helpers.Log.d(TAG, "Launching URL: " + DownloaderActivity.prefs.getString(
								SHAREDPREF_CACHED_URL, "http://m.vendor.example"));
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(
								DownloaderActivity.prefs.getString(SHAREDPREF_CACHED_URL, "http://m.vendor.example")));
						startActivity(launchBrowser);
						Helpers.Log.d(TAG, "Killing Game");
						finish();
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						Helpers.Log.d(TAG, "Killing Game");
						finish();
					}
				}
			};
			DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Helpers.Log.d(TAG, "Killing Game");
					finish();
				}
			};
			AlertDialog alert = new AlertDialog.Builder(
					DownloaderActivity.this).create();
			alert.setTitle(r.getString(r.getIdentifier("string/upgrade_title", null, pkg)));
			alert.setOnCancelListener(onCancel);
			// The cached server message is used when present; otherwise the default forced-upgrade
			// text.
			alert.setMessage(DownloaderActivity.prefs.getString(SHAREDPREF_CACHED_MSG,
					r.getString(r.getIdentifier("string/upgrade_force", null, pkg))));
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, pkg)), onClick);
			alert.setButton(DialogInterface.BUTTON_NEGATIVE,
					r.getString(r.getIdentifier("string/upgrade_button_exit", null, pkg)), onClick);
			Helpers.Log.d(TAG, "Show Popup");
			alert.show();
		} else {
			String btString = Helpers.GetProperty(this, KEY_BUILD_TYPE);
			String buildType = btString != null? btString: "google";
			// The upgrade XML path includes package and build type but not the version, so all
			// versions share one file and matching happens after parsing.
			String urlStr = "https://services.vendor.example/ForcedUpgrade/"
					+ pkg + "-" + buildType + "/upgrade" + (Helpers.DEBUG ? "-debug" : "") + ".xml";
			if (DEBUG_UPGRADE_URL != null) {
				urlStr = DEBUG_UPGRADE_URL;
			}
			Helpers.Log.d(TAG, "Using URL: " + urlStr);
			final String versionC = versionStrCode;
			final String versionN = versionStrName;
			final Context context = this;
			new AsyncTask<String, Object, Integer>() {
				protected void onPreExecute() {
				}
				// Returns 1 when a matching obsolete entry was found and cached, 0 when the file
				// is unchanged and cached values apply, and -1 when the file is missing, an error
				// occurs or no entry matches.
				protected Integer doInBackground(String... searchTerms) {
					URL upgrade;
					try {
						upgrade = new URL(searchTerms[0]);

						// Check remote file timestamp
						Helpers.Log.d(TAG, "Checking modified time");
						HttpURLConnection upgrUrlConnection = (HttpURLConnection) upgrade.openConnection();
						upgrUrlConnection.setRequestMethod("HEAD");
						upgrUrlConnection.connect();
						long serverTS = upgrUrlConnection.getLastModified();
						upgrUrlConnection.disconnect();
						if (serverTS == 0) {
							Helpers.Log.d(TAG, "File not found");
							return new Integer(-1);
						}
						Helpers.Log.d(TAG, "Server File: " + serverTS + ": "
								+ new Date(serverTS));
						Helpers.Log.d(TAG, "Local File: "
								+ DownloaderActivity.prefs.getLong(
										SHAREDPREF_LAST_UPGR_CHECK + versionC, -1) + ": "
										+ new Date(DownloaderActivity.prefs.getLong(
												SHAREDPREF_LAST_UPGR_CHECK + versionC, -1)));

						// The file is parsed only when its Last-Modified time differs from the one
						// stored for this version code.
						if (serverTS != DownloaderActivity.prefs.getLong(
								SHAREDPREF_LAST_UPGR_CHECK + versionC, -1)) {
							// server has new version available.
							Helpers.Log.d(TAG, "Downloading new upgrade file");
							SAXParserFactory spf = SAXParserFactory.newInstance();
							spf.setNamespaceAware(true);
							SAXParser sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							// Do not resolve external entities from the downloaded document
							try {
								xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
								xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							} catch (SAXException ignored) {
							}
							UpgradeXMLHandler xmlHandler = new UpgradeXMLHandler();
							xr.setContentHandler(xmlHandler);
							// Parsing fills the activity's parallel lists through the inner
							// handler.
							xr.parse(new InputSource(upgrade.openStream()));

							// save latest version
							if (serverTS > 0) {
								SharedPreferences.Editor editor = DownloaderActivity.prefs.edit();
								editor.putLong(SHAREDPREF_LAST_UPGR_CHECK + versionC, serverTS);
								editor.commit();
							}

							// look for any entry in upgradeNag matching version code or name
							for (int i = 0; i < upgradeNag.size(); i++) {
								Helpers.Log.d(TAG, "Obsolete -"
										+ ((upgradeVersionName.get(i) != null) ?
												(" VN:" + upgradeVersionName.get(i)) : "")
										+ ((upgradeVersionCode.get(i) != null) ?
												(" VC:" + upgradeVersionCode.get(i)) : ""));
								if ( (upgradeVersionCode.get(i) != null &&
										upgradeVersionCode.get(i).equals(versionC)) ||
										(upgradeVersionName.get(i) != null &&
										upgradeVersionName.get(i).equals(versionN))) {
									// found
									Helpers.Log.d(TAG, "Found Match - Version Obsolete");
									SharedPreferences.Editor editor = DownloaderActivity.prefs.edit();
									editor.putString(SHAREDPREF_CACHED_NAG, upgradeNag.get(i));
									editor.putString(SHAREDPREF_CACHED_URL, upgradeURL.get(i));
									editor.putString(SHAREDPREF_CACHED_MSG, upgradeMessage.get(i));
									editor.commit();
									return new Integer(1);
								}
							}
							// clear match. remove nag preferences
							SharedPreferences.Editor editor = DownloaderActivity.prefs.edit();
							editor.remove(SHAREDPREF_CACHED_NAG);
							editor.remove(SHAREDPREF_CACHED_URL);
							editor.remove(SHAREDPREF_CACHED_MSG);
							editor.commit();
						} else {
							// server and client both have the same version, continue using the
							// current local copy
							Helpers.Log.d(TAG, "Timestamps match, using cached copy");
							return new Integer(0);
						}

					} catch (Exception e) {
						if (Helpers.DEBUG)
							e.printStackTrace();
					}
					// Reached after no match or after any exception; either way the caller treats
					// -1 as not obsolete.
					Helpers.Log.d(TAG, "Could Not Find Match");
					return new Integer(-1);
				}
				protected void onPostExecute( Integer result) {
					int upgrade =
							(result == null) ?
									-1 : result.intValue();
					// A failed check (-1) never shows a dialog; an unchanged file (0) shows one
					// only when a nag is still cached.
					if (upgrade == -1 || (upgrade == 0 && DownloaderActivity.prefs.getString(
							SHAREDPREF_CACHED_NAG, null) == null)) {
						Helpers.Log.d(TAG, "Version Is Not Obsolete, or Check Failed");
						finishOnCreate();
						return;
					}
					// "once" shows the dialog a single time per version; the shown flags are
					// written just before the dialog appears.
					if (DownloaderActivity.prefs.getString(SHAREDPREF_CACHED_NAG, "")
							.equals("once") && (DownloaderActivity.prefs.getBoolean(
									SHAREDPREF_CACHED_VC + versionC, false) || DownloaderActivity.prefs
											.getBoolean(SHAREDPREF_CACHED_VN + versionN,
													false))) {
						Helpers.Log.d(TAG, "Already Displayed Nag For This Version");
						// display once already
						finishOnCreate();
						return;
					} else {
						Helpers.Log.d(TAG, "Version Is Obsolete - Display Popup");
					}

					// check if connected to WiFi
					boolean onWiFi = false;
					// "wififorce" is forced only while WiFi is connected; otherwise it behaves
					// like "always".
					if (DownloaderActivity.prefs.getString(SHAREDPREF_CACHED_NAG, "")
							.equals("wififorce")) {
						onWiFi = ((ConnectivityManager)
									getSystemService(Context.CONNECTIVITY_SERVICE))
									.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
									.isConnected();
					}
					final boolean onWiFiFinal = onWiFi;
					// Upgrade always opens the URL and ends the activity; the other button exits
					// in forcing modes and otherwise continues with finishOnCreate.
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Helpers.Log.d(TAG, "Launching URL: " + DownloaderActivity.prefs
										.getString(SHAREDPREF_CACHED_URL, "http://m.vendor.example"));
								Intent launchBrowser = new Intent(Intent.ACTION_VIEW,
										Uri.parse(DownloaderActivity.prefs.getString(
												SHAREDPREF_CACHED_URL, "http://m.vendor.example")));
								startActivity(launchBrowser);
								Helpers.Log.d(TAG, "Killing Game");
								finish();
							} else if (which == DialogInterface.BUTTON_NEGATIVE) {
								// negative button will either be launch on once and always, or exit
								// on force
								if (DownloaderActivity.prefs
										.getString(SHAREDPREF_CACHED_NAG, "")
										.equals("force")
										|| DownloaderActivity.prefs
												.getString(SHAREDPREF_CACHED_NAG, "")
												.equals("enforce")
												|| (DownloaderActivity.prefs.getString(
														SHAREDPREF_CACHED_NAG, "")
														.equals("wififorce") && onWiFiFinal)) {
									Helpers.Log.d(TAG, "Killing Game");
									finish();
								} else {
									dialog.dismiss();
									Helpers.Log.d(TAG, "Launch Game");
									finishOnCreate();
								}
							}
						}
					};
					// Dismissing the dialog follows the same rule as the negative button, so a
					// forcing mode cannot be bypassed with back.
					DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (DownloaderActivity.prefs
									.getString(SHAREDPREF_CACHED_NAG, "")
									.equals("force")
									|| DownloaderActivity.prefs
											.getString(SHAREDPREF_CACHED_NAG, "")
											.equals("enforce")
											|| (DownloaderActivity.prefs.getString(
													SHAREDPREF_CACHED_NAG, "").equals(
															"wififorce") && onWiFiFinal)) {
								Helpers.Log.d(TAG, "Killing Game");
								finish();
							} else {
								dialog.dismiss();
								Helpers.Log.d(TAG, "Launch Game");
								finishOnCreate();
							}
						}
					};
					// Marks this version as having seen the dialog; the "once" check and the
					// offline "enforce" check at the top of checkUpgrade read these flags.
					SharedPreferences.Editor editor = DownloaderActivity.prefs.edit();
					editor.putBoolean(SHAREDPREF_CACHED_VC + versionC, true);
					editor.putBoolean(SHAREDPREF_CACHED_VN + versionN, true);
					editor.commit();
					AlertDialog alert = new AlertDialog.Builder(context)
							.create();
					alert.setOnCancelListener(onCancel);
					alert.setTitle(r.getString(r.getIdentifier("string/upgrade_title", null, pkg)));
				    // The nag mode selects the default message and the label of the negative
				    // button: launch for "once" and "always", exit for the forcing modes.
				    if (DownloaderActivity.prefs.getString(SHAREDPREF_CACHED_NAG, "")
							.equals("once")) {
						alert.setMessage(r.getString(r.getIdentifier("string/upgrade_once", null, pkg)));
						alert.setButton(DialogInterface.BUTTON_POSITIVE,
								r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, pkg)),
								onClick);
						alert.setButton(DialogInterface.BUTTON_NEGATIVE,
								r.getString(r.getIdentifier("string/upgrade_button_launch", null, pkg)),
								onClick);
					} else if (DownloaderActivity.prefs.getString(SHAREDPREF_CACHED_NAG,
							"").equals("always")
							|| (DownloaderActivity.prefs.getString(
									SHAREDPREF_CACHED_NAG, "").equals("wififorce") && !onWiFi)) {
						alert.setMessage(r.getString(r.getIdentifier("string/upgrade_always", null, pkg)));
						alert.setButton(DialogInterface.BUTTON_POSITIVE,
								r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, pkg)),
								onClick);
						alert.setButton(DialogInterface.BUTTON_NEGATIVE,
								r.getString(r.getIdentifier("string/upgrade_button_launch", null, pkg)),
								onClick);
					} else if (DownloaderActivity.prefs
							.getString(SHAREDPREF_CACHED_NAG, "").equals("force")
							|| DownloaderActivity.prefs.getString(
									SHAREDPREF_CACHED_NAG, "").equals("enforce")
							|| (DownloaderActivity.prefs.getString(
									SHAREDPREF_CACHED_NAG, "").equals("wififorce") && onWiFi)) {
						alert.setMessage(r.getString(r.getIdentifier("string/upgrade_force", null, pkg)));
						alert.setButton(DialogInterface.BUTTON_POSITIVE,
								r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, pkg)),
								onClick);
						alert.setButton(DialogInterface.BUTTON_NEGATIVE,
								r.getString(r.getIdentifier("string/upgrade_button_exit", null, pkg)),
								onClick);
					}
					// A non-empty server message replaces whichever default message was chosen
					// above.
					if (!DownloaderActivity.prefs.getString(SHAREDPREF_CACHED_MSG, "")
							.equals("")) {
						alert.setMessage(DownloaderActivity.prefs.getString(
								SHAREDPREF_CACHED_MSG, ""));
					}
					Helpers.Log.d(TAG, "Show Popup");
					alert.show();
				}
			}.execute(urlStr);
		}
	}





	/**
	 * Records the attributes of every element whose local name is "obsolete", anywhere in the
	 * document; local names are filled in because the parser factory is namespace-aware.
	 */
	public class UpgradeXMLHandler extends DefaultHandler {
	    @Override
	    public void startElement(String namespaceURI, String localName,
	                              String qName, Attributes atts) throws SAXException {
	        if (localName.equals("obsolete")) {
				// All five values are added even when null, which keeps the parallel lists aligned
				// by index.
				upgradeVersionCode.add(atts.getValue("versionCode"));
				upgradeVersionName.add(atts.getValue("versionName"));
				upgradeURL.add(atts.getValue("upgradeURL"));
				upgradeNag.add(atts.getValue("nag"));
				upgradeMessage.add(atts.getValue("message"));
	        }
	    }

	}

	/**
	 * Immutable description of one expected expansion file: whether it is the main file, the
	 * version used in its name, and its exact size in bytes.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
}

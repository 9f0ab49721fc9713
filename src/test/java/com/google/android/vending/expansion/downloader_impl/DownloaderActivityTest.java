/*
 * Drives DownloaderActivity under Robolectric against a LocalServer that serves properties.dat and
 * upgrade.xml. The tests cover the two server checks, the upgrade nag modes, the expansion file
 * check and the download dashboard. Each test puts files on the server, calls start() to run the
 * installer until idle, then inspects dialogs, started intents, views, preferences and the
 * server's request log. AsyncTasks run inline and the main looper is idled after each step, so
 * every check has finished before the asserts. A changed file only reaches the installer when the
 * server's lastModified moves.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.LocalServer;
import com.nordanix.plugins.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The installer, started as the host starts it, with its server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
	/**
	 * Turns OBB on with a 5-byte main file of version code 3, so the expected file is
	 * main.3.com.nordanix.plugins.obb under obbDir.
	 */
	private static final String OBB_PROPERTIES = "OBB_ENABLED=true\nOBB_MAIN_VERSIONCODE=3\nOBB_MAIN_FILESIZE=5\n";
	/**
	 * The two %s take the version code the entry applies to and the nag mode; serveNag fills them
	 * in.
	 */
	private static final String NAG = "<upgrade><obsolete versionCode=\"%s\" nag=\"%s\" upgradeURL=\"http://127.0.0.1/store\"/></upgrade>";

	private LocalServer server;
	private Application app;
	private File obbDir;

	@Before
	public void setUp() throws Exception {
		// Runs AsyncTask work on the calling thread, so each check is done by the time start()
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// This is the same path that Helpers.getSaveFilePath builds for this package.
		obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.nordanix.plugins");
		server = new LocalServer();
		// Points the installer at this server and turns its logging on, as the gludebug test below
		// confirms.
		TestSupport.writeGludebug(server.gludebug());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private DownloaderActivity start() {
		// setup() runs create, start and resume. Each call builds a new instance, as a fresh
		// launch would, while the app's preferences and files remain from earlier calls.
		DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		// Lets posted callbacks, such as dialogs and the game launch, run before the test looks at
		// the result.
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		// Pops one intent from the started-activity queue, so each call returns the next launch
		// and no launch is returned twice.
		return shadowOf(app).getNextStartedActivity();
	}

	private boolean gameStarted() {
		Intent intent = nextStarted();
		// Consumes the next started intent and is true only when that intent targets the game
		// activity.
		return intent != null && intent.getComponent().getClassName().equals(UnityLauncherActivity.class.getName());
	}

	private static View view(DownloaderActivity activity, String id) {
		// Resolves the view by its resource name in the app's package.
		return activity.findViewById(activity.getResources().getIdentifier("id/" + id, null, activity.getPackageName()));
	}

	private static String text(DownloaderActivity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	private void serveNag(String versionCode, String nag) {
		server.files.put("/upgrade.xml", String.format(NAG, versionCode, nag));
		// Moving the last-modified time is what makes the installer download the new upgrade.xml.
		// Without it, the previous nag would stay in effect.
		server.lastModified += 1000;
	}

	private static AlertDialog shownDialog() {
		// Returns the latest dialog shown in this test, from whichever installer instance showed
		// it.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		// Idles afterwards so the button's handler, which may launch the game or finish the
		// activity, takes effect.
		dialog.getButton(which).performClick();
		idle();
	}

	private void writeObb(String name, int size) throws Exception {
		obbDir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(obbDir, name));
		// Only the length matters to the size check, so the file is zero-filled.
		out.write(new byte[size]);
		out.close();
	}

	/** The host's part: the download service created, and bindable. */
	private ServiceController<GDownloaderService> downloadService() {
		ServiceController<GDownloaderService> service = Robolectric.buildService(GDownloaderService.class).create();
		// Registers the service's binder under its component, so the activity's bindService
		// connects to this very instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GDownloaderService.class),
				service.get().onBind(null));
		return service;
	}

	@Test
	public void gludebugTurnsOnLoggingAndPointsBothChecksAtItsServer() {
		start();
		assertTrue(Helpers.DEBUG);
		// With neither file served, each check stops after its HEAD request and nothing is
		// downloaded.
		assertEquals(Arrays.asList("HEAD /properties.dat", "HEAD /upgrade.xml"), server.requests);
		assertFalse(ShadowLog.getLogsForTag("DownloaderActivity").isEmpty());
	}

	@Test
	public void propertiesAreDownloadedOnlyWhenTheServerCopyChanges() {
		server.files.put("/properties.dat", "BUILD_TYPE=amazon\n");
		start();
		assertEquals("amazon", Helpers.GetProperty(app, "BUILD_TYPE"));
		// The file name carries the app's version code, which is 1 here.
		assertTrue(new File(app.getFilesDir(), "properties-1.dat").exists());
		// The server's last-modified time is stored per version code, under
		// last-properties-update1.
		assertEquals(server.lastModified, app.getSharedPreferences("aui", Context.MODE_PRIVATE)
				.getLong("last-properties-update1", -1));

		server.files.put("/properties.dat", "BUILD_TYPE=google\n");
		// The last-modified time is unchanged, so the new content is not fetched.
		start();
		assertEquals("amazon", Helpers.GetProperty(app, "BUILD_TYPE"));

		server.lastModified += 1000;
		// A newer last-modified time triggers the download.
		start();
		assertEquals("google", Helpers.GetProperty(app, "BUILD_TYPE"));
		// The new file replaces the old one entirely, so keys from the earlier copy are gone.
		assertNull(Helpers.GetProperty(app, "OBB_ENABLED"));
	}

	@Test
	public void onceNagIsShownOnceAndLaunchGoesOnToTheGame() {
		// Version 1 matches the app, so the entry applies.
		serveNag("1", "once");
		start();
		AlertDialog dialog = shownDialog();
		assertEquals("Upgrade", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Launch", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(gameStarted());

		start();
		// There is still only one dialog in total: a once nag is skipped on the second start,
		// which goes straight to the game.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(gameStarted());
	}

	@Test
	public void upgradeOpensTheUpgradeUrlAndAlwaysNagComesBack() {
		serveNag("1", "always");
		DownloaderActivity activity = start();
		// Upgrade opens upgradeURL in a view intent and finishes the installer.
		click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/store", browser.getDataString());
		assertTrue(activity.isFinishing());

		start();
		// An always nag appears on every start, which makes two dialogs in all.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void enforceNagExitsAndReturnsOnLaterStartsWithoutAnyServer() {
		serveNag("1", "enforce");
		DownloaderActivity activity = start();
		AlertDialog dialog = shownDialog();
		// Enforce offers Exit instead of Launch, and exiting does not start the game.
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertFalse(gameStarted());

		// With the server down, the cached nag still shows, and cancelling it also finishes the
		// installer without starting the game.
		server.stop();
		activity = start();
		shownDialog().cancel();
		idle();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(activity.isFinishing());
		assertFalse(gameStarted());
	}

	@Test
	public void forcingNagsOfferExitAndWififorceOnlyOnWifi() {
		serveNag("1", "force");
		start();
		// A force nag shows Exit.
		assertEquals("Exit", shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		serveNag("1", "wififorce");
		start();
		AlertDialog dialog = shownDialog();
		// Without Wi-Fi, a wififorce nag only offers Launch.
		assertEquals("Launch", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(gameStarted());

		// Reports a connected Wi-Fi network, which makes a wififorce nag force the upgrade.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DownloaderActivity activity = start();
		dialog = shownDialog();
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertFalse(gameStarted());
	}

	@Test
	public void noMatchingEntryClearsTheCachedNag() {
		serveNag("1", "always");
		start();
		// This entry is for version 2, so it does not apply to the app's version 1.
		serveNag("2", "always");
		start();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The previously cached nag is removed, so no dialog shows and the game starts.
		assertNull(app.getSharedPreferences("aui", Context.MODE_PRIVATE).getString("cached-nag", null));
		assertTrue(gameStarted());
	}

	@Test
	public void anUpdatedAppChecksTheUnchangedServerFilesAgain() {
		server.files.put("/properties.dat", "BUILD_TYPE=amazon\n");
		serveNag("1", "force");
		start();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// Raising the app's version code makes the installer run both checks again, although the
		// server's files and last-modified time are unchanged.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		start();
		// The nag is for version 1, so version 2 gets no dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(gameStarted());
		// This is read from properties-2.dat, newly downloaded for version 2.
		assertEquals("amazon", Helpers.GetProperty(app, "BUILD_TYPE"));
	}

	@Test
	public void withoutObbTheGameStartsAndTheInstallerFinishes() {
		DownloaderActivity activity = start();
		assertTrue(gameStarted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void presentObbIsVerifiedThenTheGameStarts() throws Exception {
		server.files.put("/properties.dat", OBB_PROPERTIES);
		writeObb("main.3.com.nordanix.plugins.obb", 5);
		DownloaderActivity activity = start();
		// The 5-byte main.3 file matches OBB_MAIN_FILESIZE.
		assertEquals("Download verified", text(activity, "statusText"));
		assertTrue(gameStarted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void obbOfAnotherSizeIsRemovedAndTheDownloadEndsUnlicensed() throws Exception {
		server.files.put("/properties.dat", OBB_PROPERTIES);
		// The file has 4 bytes against the expected 5.
		writeObb("main.3.com.nordanix.plugins.obb", 4);
		// This file belongs to an older version code.
		writeObb("main.2.com.nordanix.plugins.obb", 5);
		ServiceController<GDownloaderService> service = downloadService();
		DownloaderActivity activity = start();
		// Both files are deleted: the wrong-sized one and the older version's one.
		assertEquals(0, obbDir.listFiles().length);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GDownloaderService.class.getName(), started.getComponent().getClassName());

		// Delivers the start intent to the service so its download actually runs.
		service.withIntent(started).startCommand(0, 1);
		idle();
		// The download ends in the unlicensed failure. The pause button then offers Resume, and
		// the installer stays open.
		assertEquals("Download failed because you may not have purchased this app", text(activity, "statusText"));
		assertEquals("Resume", text(activity, "pauseButton"));
		assertFalse(activity.isFinishing());
		assertFalse(gameStarted());
	}

	@Test
	public void pauseResumeAndCellularButtonsReachTheService() {
		server.files.put("/properties.dat", OBB_PROPERTIES);
		downloadService();
		DownloaderActivity activity = start();
		// The service is bound but has not started downloading yet.
		assertEquals("Waiting for download to start", text(activity, "statusText"));

		// The first click pauses the download.
		view(activity, "pauseButton").performClick();
		idle();
		assertEquals("Download paused", text(activity, "statusText"));
		assertEquals("Resume", text(activity, "pauseButton"));

		// The second click resumes, and the resumed download fails as unlicensed, as in the
		// previous test.
		view(activity, "pauseButton").performClick();
		idle();
		assertEquals("Download failed because you may not have purchased this app", text(activity, "statusText"));

		// Called directly, as the service would call it, to show the cellular approval panel.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, view(activity, "approveCellular").getVisibility());
		assertEquals(View.GONE, view(activity, "downloaderDashboard").getVisibility());
		// Approving resumes the download and hides the panel again.
		view(activity, "resumeOverCellular").performClick();
		idle();
		assertEquals(View.GONE, view(activity, "approveCellular").getVisibility());
		assertEquals("Download failed because you may not have purchased this app", text(activity, "statusText"));

		view(activity, "wifiSettingsButton").performClick();
		// Opens the system Wi-Fi settings.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void downloadProgressFillsTheDashboard() {
		server.files.put("/properties.dat", OBB_PROPERTIES);
		downloadService();
		DownloaderActivity activity = start();
		DownloadProgressInfo progress = new DownloadProgressInfo();
		// A total of 10 MiB with 5 MiB done gives 50% and "5.00MB / 10.00MB".
		progress.mOverallTotal = 10L << 20;
		progress.mOverallProgress = 5L << 20;
		// 90000 ms is 90 s, which prints as 1:30.
		progress.mTimeRemaining = 90000;
		// 2.048 bytes per ms is 2048 B/s, which shows as 2.00 KB/s.
		progress.mCurrentSpeed = 2.048f;
		activity.onDownloadProgress(progress);
		assertEquals("50%", text(activity, "progressAsPercentage"));
		assertEquals("5.00MB / 10.00MB", text(activity, "progressAsFraction"));
		assertEquals("2.00 KB/s", text(activity, "progressAverageSpeed"));
		assertEquals("Time remaining: 1:30", text(activity, "progressTimeRemaining"));
	}
}

/*
 * Drives the update check of PhotoEffects against ScmServer, which serves a per-package version
 * file that each test either writes or leaves absent. Before each test the server is started and
 * the file is deleted, so a check finds nothing unless serve has run first. The order of calls
 * decides which check sees the file: serving before start feeds the silent check at launch, while
 * serving after start feeds only the menu check. awaitCheck pumps the main looper until
 * UpdateChecker reports that no check is running, so assertions see the dialog, toast or
 * notification that the check produced.
 */
package cmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.appspot.swisscodemonkeys.effects.PhotoEffects;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scm.ScmServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private static final String PACKAGE = "com.appspot.swisscodemonkeys.effects";
	private static final int MENU_CHECK_FOR_UPDATES = 2;
	/**
	 * The file that the served check reads for this package: the package name plus ".xml", inside
	 * the server's version directory.
	 */
	private final File versionFile = new File(ScmServer.VERSIONS, PACKAGE + ".xml");
	private PhotoEffects activity;

	@Before
	public void startServer() throws Exception {
		ScmServer.start();
		// Removing the previous test's file makes a failing check the default state.
		versionFile.delete();
	}

	/** The app's version code is 1. */
	private void serve(int currentVersion, int prefCurrentVersion, int notificationId) throws Exception {
		// Both version numbers are compared with the app's code 1. The tests expect
		// prefCurrentVersion 2 to show the update dialog and prefCurrentVersion 1 to report that
		// the app is up to date. The keyvalue entries are expected in the default preferences, but
		// lastNotification is expected to hold notificationId 5 rather than the served "x".
		Files.write(versionFile.toPath(), String.format("<versions><info package=\"%s\" currentVersion=\"%d\""
				+ " prefCurrentVersion=\"%d\" text=\"新版本\" update=\"http://market.example/app\" noUpdateText=\"\""
				+ " noUpdateLink=\"\" notificationId=\"%d\" notificationTitle=\"有更新\" updateId=\"1\"/>"
				+ "<keyvalue key=\"scmset\" value=\"on\"/><keyvalue key=\"lastNotification\" value=\"x\"/></versions>",
				PACKAGE, currentVersion, prefCurrentVersion, notificationId).getBytes(StandardCharsets.UTF_8));
	}

	/** Waits for the running check to show its result. */
	private static void awaitCheck() throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds. Idling first lets results posted to the
		// main thread run before the busy flag is read.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!UpdateChecker.isBusyChecking()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the update check did not end");
	}

	/** Starts the app, whose silent check fails while no version file is served. */
	private void start() throws InterruptedException {
		// setup takes the activity through create, start and resume, which launches the silent
		// check that is awaited next.
		activity = Robolectric.buildActivity(PhotoEffects.class).setup().get();
		awaitCheck();
	}

	private void checkFromMenu() throws InterruptedException {
		shadowOf(activity).clickMenuItem(MENU_CHECK_FOR_UPDATES);
		awaitCheck();
	}

	@Test
	public void newerVersionFromTheMenuShowsTheUpdateDialog() throws Exception {
		// The referrer broadcast is delivered and idled before the activity exists, so it has been
		// handled by the time the app launches.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=mail&utm_medium=letter"));
		shadowOf(Looper.getMainLooper()).idle();
		start();
		serve(1, 2, 0);
		// the user asks although this update's dialog was shown before
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("lastPopup", 1).commit();
		checkFromMenu();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本", shadowOf(dialog).getMessage().toString());
		assertEquals("有更新", shadowOf(dialog).getTitle().toString());
		// The positive button is expected to open the served update link as the data of the next
		// started activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://market.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void sameVersionFromTheMenuIsUpToDate() throws Exception {
		start();
		serve(1, 1, 0);
		checkFromMenu();
		assertEquals("此版本是最新的！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void silentCheckPostsTheNotificationAndStoresTheVersionFile() throws Exception {
		// Served before start, so the launch check reads it rather than a menu check.
		serve(1, 1, 5);
		// Taken before launch, so the later comparison proves that the check refreshed the ad
		// configuration time.
		long touched = AdConfig.getLastConfigTouch();
		start();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("on", prefs.getString("scmset", null));
		assertEquals(5, prefs.getInt("lastNotification", 0));
		assertTrue(AdConfig.getLastConfigTouch() > touched);
		List<UpdateChecker.VersionInfo> stored = new ArrayList<UpdateChecker.VersionInfo>();
		// Reads back the version info that the check saved in the preferences; one info element
		// was served, so one entry is expected.
		UpdateChecker.retrieveFromPrefs(prefs, stored);
		assertEquals(1, stored.size());
	}

	@Test
	public void failedCheckFromTheMenuShowsTheErrorToast() throws Exception {
		start();
		// No file was served, so this check fails and must report the error by toast instead of a
		// dialog.
		checkFromMenu();
		assertEquals("检查更新时发生错误，请稍后再试。", ShadowToast.getTextOfLatestToast());
	}
}

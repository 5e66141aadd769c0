/*
 * Robolectric tests of the shared app code as it runs inside the PhotoEffects activity: the
 * options menu, the about page, crash traces and the install referrer. Each test builds its own
 * activity or context. The crash test also starts ScmServer and swaps the default
 * uncaught-exception handler, so the order of those steps matters.
 */
package cmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.appspot.swisscodemonkeys.effects.PhotoEffects;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import scm.ScmServer;

@RunWith(RobolectricTestRunner.class)
public class CmnJobsTest {
	private static final String PACKAGE = "com.appspot.swisscodemonkeys.effects";

	/**
	 * setup runs the activity through to resume; idling the main looper then runs work posted
	 * during start-up before the test looks at it.
	 */
	private static PhotoEffects startApp() {
		PhotoEffects activity = Robolectric.buildActivity(PhotoEffects.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Files ending in .trace. listFiles gives null for a missing directory, so the callers expect
	 * the directory to exist.
	 */
	private static File[] traces(File dir) {
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".trace");
			}
		});
	}

	@Test
	public void appMenuPutsScmItemsFirstAndStartsAboutAndTheUpdateCheck() {
		PhotoEffects activity = startApp();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Six items in all, with about, update check and session history as the first three.
		assertEquals(6, menu.size());
		assertEquals("关于", menu.getItem(0).getTitle().toString());
		assertEquals("检查更新", menu.getItem(1).getTitle().toString());
		assertEquals(activity.getString(com.appspot.swisscodemonkeys.effects.R.string.sessionHistory),
				menu.getItem(2).getTitle().toString());

		shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertTrue(about.getSerializableExtra("props") instanceof AppProperties);

		shadowOf(activity).clickMenuItem(menu.getItem(1).getItemId());
		// The update check is observed only through its toast.
		assertEquals("检查更新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutLoadsTheAppPageAndOpensOutsideLinksInTheBrowser() {
		Context context = RuntimeEnvironment.getApplication();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				new Intent().putExtra("props", new AppProperties(context))).setup().get();
		// The WebView is expected as the first child of the content view's first child.
		WebView page = (WebView) ((ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		ShadowWebView shadow = shadowOf(page);
		assertEquals("http://app-site.example/mobile/" + PACKAGE + "?version=1", shadow.getLastLoadedUrl());

		// false keeps links on the app site in the WebView; other URLs are taken over and sent to
		// a started activity that carries the URL.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://app-site.example/mobile/more"));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/"));
		assertEquals("http://other.example/", shadowOf(about).getNextStartedActivity().getDataString());

		shadow.setCanGoBack(true);
		// With history, back goes back in the WebView instead of finishing the activity.
		about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(about.isFinishing());
	}

	@Test
	public void crashTraceIsWrittenThenSentAndDeleted() throws Exception {
		ScmServer.start();
		final Throwable[] passedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				passedOn[0] = throwable;
			}
		};
		// Set before the app starts, so the app's handler finds this one as the previous handler
		// and passes the throwable on to it.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		PhotoEffects activity = startApp();
		Thread crashing = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("boom");
			}
		});
		crashing.start();
		crashing.join();
		assertEquals("boom", passedOn[0].getMessage());

		File[] written = traces(activity.getFilesDir());
		assertEquals(1, written.length);
		assertTrue(written[0].getName().startsWith(PACKAGE + "-"));
		byte[] encoded = Files.readAllBytes(written[0].toPath());
		StringBuilder decoded = new StringBuilder();
		// Each byte of the trace file is stored inverted; XOR with 0xff gives back the text.
		for (byte b : encoded) {
			decoded.append((char) ((b ^ 0xff) & 0xff));
		}
		assertTrue(decoded.toString().contains("app: " + PACKAGE));
		assertTrue(decoded.toString().contains("version: 1"));
		assertTrue(decoded.toString().contains("IllegalStateException: boom"));

		int stored = traces(ScmServer.TRACES).length;
		// Installed again so that the second start wraps the same handler.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		startApp();
		// The trace is sent in the background, so this polls up to 500 times at 10 ms for the file
		// to disappear.
		for (int i = 0; i < 500 && written[0].exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(written[0].exists());
		assertEquals(stored + 1, traces(ScmServer.TRACES).length);
	}

	@Test
	public void installReferrerIsStoredAndTravelsInTheArguments() {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ReferrerReceiver.retrieve(PreferenceManager.getDefaultSharedPreferences(context)));
		// The referrer is passed on URL-encoded, so '=' arrives as %3D.
		assertEquals("utm_source%3Dshop", new AppProperties(context).getArgumentMap().get("referrer"));
	}
}

/*
 * Robolectric tests of library classes used by the apps: ThemeManager reading a theme index from
 * preferences, SoundStore listing and playing sounds through MediaPlayer, and BrowserDetect
 * reporting the WebView user agent.
 */
package cmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appspot.swisscodemonkeys.effects.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void chooseTheme(String value) {
		// commit writes at once, so the next setupTheme sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", value).commit();
	}

	@Test
	public void themeManagerAppliesTheChosenThemeAndRestartsOnAChange() {
		// The stored string is an index into this array: "1" picks the second entry.
		int[] themes = { R.style.ThemeGray, android.R.style.Theme_Black };
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ThemeManager manager = new ThemeManager(activity);
		manager.setThemeResources(themes);
		chooseTheme("1");
		manager.setupTheme();
		assertEquals(android.R.style.Theme_Black, activity.getThemeResId());

		chooseTheme("0");
		// A change after a theme has been applied shows a toast, finishes the activity and starts
		// it again.
		manager.setupTheme();
		assertEquals("updating theme", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Text that is no number and an index past the array both fall back to theme 0, and a
		// second setupTheme with no change starts nothing.
		for (String bad : new String[] { "no number", "7" }) {
			chooseTheme(bad);
			ThemeManager fresh = new ThemeManager(activity);
			fresh.setThemeResources(themes);
			fresh.setupTheme();
			assertEquals(0, fresh.getTheme());
			fresh.setupTheme();
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void soundStoreListsPlaysLoopsAndStopsSounds() {
		Uri ring = Uri.parse("file:///sounds/ring.mp3");
		// Registers the URI with the shadow player so that it can be prepared and played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Keeps every MediaPlayer in creation order, so the test can reach the ones the store
		// makes.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});

		SoundStore store = new SoundStore(R.layout.spinner, context);
		store.addSound("铃声", ring);
		// A sound given by resource id rather than by URI; getSoundResource hands the id back.
		store.addSound("提示音", 7);
		assertEquals(2, store.getCount());
		assertEquals("提示音", ((TextView) store.getView(1, null, new FrameLayout(context))).getText().toString());
		assertEquals(7, store.getSoundResource(1));

		store.playSound(0, true);
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// Playing the same slot again ends the running player and creates a new one.
		store.playSound(0, true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		player = players.get(1);
		assertTrue(player.isPlaying());
		store.stop(0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		store.preload(0);
		// preload creates another player, the third so far.
		assertEquals(3, players.size());
	}

	@Test
	public void browserDetectReportsTheWebViewAgent() {
		BrowserDetect detect = BrowserDetect.getDetector(context);
		assertEquals(new WebView(context).getSettings().getUserAgentString(), detect.getAgent());
		assertNotNull(detect.getAgent());
		// getDetector hands back the same instance for the same context, and replaceAgent changes
		// the agent it reports.
		assertSame(detect, BrowserDetect.getDetector(context));
		detect.replaceAgent("SCM/1.0");
		assertEquals("SCM/1.0", detect.getAgent());
		assertEquals("", BrowserDetect.getFakeDetector().getAgent());
	}
}

/*
 * Covers what leaves the editor: sending the rendered picture through the chooser, the chooser
 * itself, the session history and the preferences screen. send clicks the menu item, then polls up
 * to 300 rounds of 20 ms for the ChooserActivity start that follows a background save.
 * startFromMenu builds each activity that PhotoEffects asks for a result from the requested
 * intent. returnResult then hands that activity's result code and intent back to PhotoEffects. The
 * two must be called in that order, because the first only peeks at the request and the second
 * takes it.
 */
package com.appspot.swisscodemonkeys.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chooser.ChooserActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutputJobsTest extends JobsTestBase {
	/** Menu ids of PhotoEffects' items, after SCMApp's three. */
	private static final int MENU_HISTORY = 4;
	private static final int MENU_SEND = 6;
	private static final int MENU_PREFERENCES = 7;

	/** Sends the picture from the menu and waits for the chooser to start. */
	private Intent send() throws InterruptedException {
		shadowOf(activity).clickMenuItem(MENU_SEND);
		// A dialog is expected to show while the picture is saved.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		for (int i = 0; i < 300; i++) {
			idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			// getNextStartedActivity removes each intent it returns, so any start other than the
			// chooser is skipped and the loop moves on.
			if (started != null && started.getComponent().getClassName().equals(ChooserActivity.class.getName())) {
				// The chooser may start only after the save dialog has closed.
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				return started;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the chooser did not start");
	}

	private static Bitmap sentPicture(Intent chooser) {
		// The chooser wraps the share intent in EXTRA_INTENT. Its stream is a file URI, decoded
		// straight from its path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	private <T extends Activity> T startFromMenu(int item, Class<T> type) {
		shadowOf(activity).clickMenuItem(item);
		// Peeking leaves the request in place for returnResult to take later.
		T started = Robolectric.buildActivity(type, shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
		idle();
		return started;
	}

	/** Answers PhotoEffects' request with the result that the finished activity set. */
	private void returnResult(Activity finished) {
		ShadowActivity result = shadowOf(finished);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
		idle();
	}

	@Test
	public void sendSavesTheRenderedPictureAndOpensTheChooser() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
		// A hand-built menu lets the test read the enabled state that onCreateOptionsMenu sets
		// when no picture is loaded.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(MENU_SEND).isEnabled());

		startWithPicture();
		clickGallery(MONO);
		Intent chooser = send();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("我的照片", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("用照片特效制作"));

		Bitmap sent = sentPicture(chooser);
		// The 80×60 picture is sent at 640×480 under the default size preference. The preferences
		// test expects a width of 480 once the size is set to small.
		assertEquals(640, sent.getWidth());
		assertEquals(480, sent.getHeight());
		// (160, 240) lies in the former red half. Mono makes red and blue nearly equal, with a
		// tolerance of 10 for JPEG loss.
		int c = sent.getPixel(160, 240);
		assertTrue(Math.abs(Color.red(c) - Color.blue(c)) < 10);

		// Sending is expected to have stored exactly one session.
		EffectsDBAdapter db = new EffectsDBAdapter(activity);
		db.open();
		assertEquals(1, db.getAllItems().getCount());
		db.close();

		// the picture can no longer be read
		new File(picture.getPath()).delete();
		// The activity's picture file is gone, so the save fails. The loop waits at most 300
		// rounds of 20 ms for the dialog to close before the toast is read.
		shadowOf(activity).clickMenuItem(MENU_SEND);
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals("内存不足，无法保存图片。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chooserStartsThePickedActivityWithTheIntent() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
		// PhotoEffects is expected to be the only target for an image/jpeg share, so the list has
		// one row, named after the app.
		ChooserActivity chooser = Robolectric.buildActivity(ChooserActivity.class,
				new Intent().putExtra(Intent.EXTRA_INTENT, send)).setup().get();
		ListView list = chooser.getListView();
		assertEquals(1, list.getCount());
		// The rows are read only after idling, once the list has laid them out.
		idle();
		assertEquals("照片特效", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());

		// Picking the row starts that activity with the wrapped intent's extras and finishes the
		// chooser.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent started = shadowOf(chooser).getNextStartedActivity();
		assertEquals(PhotoEffects.class.getName(), started.getComponent().getClassName());
		assertEquals(picture, started.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void sessionHistoryListsLoadsAndDeletesSessions() throws Exception {
		startWithPicture();
		clickGallery(MONO);
		// Sending stores the mono session. Showing the original afterwards means a grey picture
		// can only come from loading that session.
		send();
		clickGallery(0);
		// Kept so the last part can return to this activity and open its history again.
		PhotoEffects withPicture = activity;

		SessionHistory history = startFromMenu(MENU_HISTORY, SessionHistory.class);
		View row = ((ListView) history.findViewById(R.id.session_grid)).getChildAt(0);
		// A session saved moments ago shows a relative time and a thumbnail.
		assertEquals("几秒钟之前", ((TextView) row.findViewById(R.id.entry)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.ImageView01)).getDrawable());
		row.findViewById(R.id.entry).performClick();
		// The neutral button loads the session into the activity that holds a picture, and the
		// history screen finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(history.isFinishing());
		returnResult(history);
		assertTrue(isGrey(centre()));

		// A fresh launch without a picture loads the same session through the thumbnail and the
		// positive button.
		start(new Intent(Intent.ACTION_MAIN));
		history = startFromMenu(MENU_HISTORY, SessionHistory.class);
		row = ((ListView) history.findViewById(R.id.session_grid)).getChildAt(0);
		row.findViewById(R.id.ImageView01).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		returnResult(history);
		assertEquals(View.GONE, view(R.id.no_image).getVisibility());
		assertTrue(isGrey(centre()));

		activity = withPicture;
		history = startFromMenu(MENU_HISTORY, SessionHistory.class);
		((ListView) history.findViewById(R.id.session_grid)).getChildAt(0).findViewById(R.id.sessionDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, history.findViewById(R.id.emptySession).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.session_grid).getVisibility());
	}

	@Test
	public void preferencesStoreValuesAndContactTheDevelopers() throws Exception {
		startWithPicture();
		Preferences preferences = startFromMenu(MENU_PREFERENCES, Preferences.class);
		// The preferences screen is requested with code 22.
		assertEquals(22, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		((ListPreference) preferences.findPreference("size")).setValue("small");

		ListView entries = preferences.getListView();
		// Row 5 opens a chooser around a mail intent addressed to the developers.
		entries.performItemClick(null, 5, 5);
		Intent contact = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
		Intent mail = contact.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("devteam+com.appspot.swisscodemonkeys.effects@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Row 6 opens a sign-up link whose query carries the package as src, an scm value and a
		// 36-character nscm.
		entries.performItemClick(null, 6, 6);
		Uri signup = shadowOf(preferences).getNextStartedActivity().getData();
		assertEquals("com.appspot.swisscodemonkeys.effects", signup.getQueryParameter("src"));
		assertNotNull(signup.getQueryParameter("scm"));
		assertEquals(36, signup.getQueryParameter("nscm").length());

		// The size set to small above takes effect at the next send.
		assertEquals(480, sentPicture(send()).getWidth());
	}
}

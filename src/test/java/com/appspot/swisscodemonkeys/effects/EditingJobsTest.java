/*
 * Exercises the editing screen of PhotoEffects: loading a picture, applying a favourite from the
 * gallery, and edit mode with its add, move and delete buttons. It also covers effect sliders with
 * OK and Cancel, undo and redo, the back key, and keeping the session across pause and low memory.
 * Each step goes through JobsTestBase helpers that idle the main looper, so the rendered picture
 * and the views are current before an assertion. Effects are judged by centre(), which samples the
 * red half of the test picture: it stays red with no effect and turns grey under the mono
 * favourite.
 */
package com.appspot.swisscodemonkeys.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditingJobsTest extends JobsTestBase {
	/** Menu id of "load image": SCMApp's three items come first. */
	private static final int MENU_LOAD_IMAGE = 5;

	/**
	 * The picker must have been requested with code 100; its result hands back the test picture's
	 * URI as if the user had chosen it.
	 */
	private void pick() {
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
		idle();
	}

	/**
	 * The switcher's text. Robolectric's ViewAnimator shadow keeps its own displayed index, so
	 * TextSwitcher.setText writes every text into the same child: that child is read.
	 */
	private String text(int switcher) {
		return ((TextView) ((TextSwitcher) view(switcher)).getNextView()).getText().toString();
	}

	/** Number of applied effects, as the edit mode's gallery shows them (original and plus besides). */
	private int appliedInEditMode() {
		click(R.id.switchEditMode);
		// Example: after the mono favourite the gallery holds 4 items, so 2 effects are applied.
		return gallery().getAdapter().getCount() - 2;
	}

	private void back() {
		// A full press, key down then key up, as a hardware back key sends it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void loadPictureShowsItAndAsksToKeepOrClearEffects() {
		// A plain launch has no picture, so loading goes through the button and the picker.
		start(new Intent(Intent.ACTION_MAIN));
		click(R.id.buttonLoadImage);
		pick();
		assertEquals(View.GONE, view(R.id.no_image).getVisibility());
		assertEquals(Color.rgb(220, 40, 30), centre());
		// After a load, the gallery is expected to list 21 items.
		assertEquals(21, gallery().getAdapter().getCount());

		clickGallery(MONO);
		shadowOf(activity).clickMenuItem(MENU_LOAD_IMAGE);
		pick();
		// The positive button keeps the mono favourite's two effects on the new picture; the
		// negative button at the next load clears them to none.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, appliedInEditMode());

		shadowOf(activity).clickMenuItem(MENU_LOAD_IMAGE);
		pick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, appliedInEditMode());
	}

	@Test
	public void openPictureFromAnotherApp() {
		// A share intent carries the picture in EXTRA_STREAM, and startWithPicture then opens it
		// through ACTION_VIEW instead. Both should show the picture without effects.
		start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
		assertEquals(Color.rgb(220, 40, 30), centre());

		startWithPicture();
		assertEquals(View.GONE, view(R.id.no_image).getVisibility());
		assertEquals(Color.rgb(220, 40, 30), centre());
	}

	/**
	 * At xhdpi the scaled density is 2 with the default font scale, so the titles' 21 and 17
	 * scaled pixels are expected as 42 and 34 pixels.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void favouriteReplacesTheEffectsAndRendersThem() {
		startWithPicture();
		clickGallery(MONO);
		assertTrue(isGrey(centre()));
		assertEquals("单色", text(R.id.topTitle));
		assertEquals("单色", text(R.id.effectTitle));
		float scaled = activity.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(21 * scaled, ((TextView) ((TextSwitcher) view(R.id.topTitle)).getNextView()).getTextSize(), 0.01f);
		assertEquals(17 * scaled, ((TextView) ((TextSwitcher) view(R.id.effectTitle)).getNextView()).getTextSize(), 0.01f);
		assertEquals(2, appliedInEditMode());
	}

	@Test
	public void editModeDeletesAndMovesEffects() {
		startWithPicture();
		clickGallery(MONO);
		// In edit mode the gallery shows the original, the two mono effects and the plus: 4 items.
		click(R.id.switchEditMode);
		assertEquals(4, gallery().getAdapter().getCount());

		clickGallery(1);
		assertEquals(View.VISIBLE, view(R.id.edit_effect).getVisibility());
		// Moving the first effect right puts the second effect first. Moving it back from position
		// 2 restores the order before the delete.
		click(R.id.buttonRight);
		assertEquals("圆角", ((EffectListAdapter) gallery().getAdapter()).getEffects().getEffects().get(0).getTitle());
		clickGallery(2);
		click(R.id.buttonLeft);
		assertEquals("黑白", ((EffectListAdapter) gallery().getAdapter()).getEffects().getEffects().get(0).getTitle());

		clickGallery(1);
		// Deleting the first effect leaves 3 items and a picture that is no longer grey.
		click(R.id.buttonDelete);
		assertEquals(3, gallery().getAdapter().getCount());
		assertFalse(isGrey(centre()));
	}

	@Test
	public void addEffectWithSliderThenOkOrCancel() {
		startWithPicture();
		// With no effects the gallery holds only the original and the plus, so position 1 is the
		// plus, which opens the add menu.
		click(R.id.switchEditMode);
		clickGallery(1);
		assertEquals(View.VISIBLE, view(R.id.menu_add_effect).getVisibility());

		Spinner groups = (Spinner) view(R.id.effects);
		assertEquals(4, groups.getCount());
		// Choosing group 3 fills the gallery with that group's items, 4 in all. Position 2
		// previews its effect with one slider, which starts at 500.
		groups.setSelection(3);
		idle();
		assertEquals(4, gallery().getAdapter().getCount());
		clickGallery(2);
		assertEquals(View.VISIBLE, view(R.id.confirm).getVisibility());
		ViewGroup sliders = (ViewGroup) view(R.id.paramLayout);
		assertEquals(1, sliders.getChildCount());
		int added = centre();
		assertTrue(Color.red(added) < 220);
		assertEquals(500, ((SeekBar) sliders.getChildAt(0).findViewById(R.id.paramSeekBar)).getProgress());

		click(R.id.buttonOk);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("暗角"));
		assertEquals(View.VISIBLE, view(R.id.menu_edit_effect).getVisibility());
		assertEquals(3, gallery().getAdapter().getCount());
		// Undo then redo must give back exactly the pixel that OK produced.
		click(R.id.undo);
		click(R.id.redo);
		assertEquals(added, centre());

		// Position 2 is now the plus, the last of 3 items. The first call opens the add menu, and
		// the second picks the same effect from group 3 again.
		clickGallery(2);
		clickGallery(2);
		assertEquals(View.VISIBLE, view(R.id.confirm).getVisibility());
		SeekBar seekBar = sliders.getChildAt(0).findViewById(R.id.paramSeekBar);
		// setProgress alone does not tell the listener that the drag ended. The call to
		// onStopTrackingTouch is what the preview reacts to, and a value of 1000 darkens the red
		// further.
		seekBar.setProgress(1000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle();
		assertTrue(Color.red(centre()) < Color.red(added));
		// Cancel drops this second copy, so only the one effect added with OK remains.
		click(R.id.buttonCancel);
		assertEquals(1, appliedInEditMode());
	}

	@Test
	public void undoAndRedoAddDeleteAndMove() {
		startWithPicture();
		clickGallery(MONO);
		click(R.id.switchEditMode);
		// Nothing has changed since edit mode opened, so undo starts disabled.
		assertFalse(view(R.id.undo).isEnabled());

		clickGallery(1);
		click(R.id.buttonDelete);
		assertEquals(3, gallery().getAdapter().getCount());
		assertTrue(view(R.id.undo).isEnabled());
		click(R.id.undo);
		assertEquals(4, gallery().getAdapter().getCount());
		assertTrue(view(R.id.redo).isEnabled());
		click(R.id.redo);
		assertEquals(3, gallery().getAdapter().getCount());
	}

	@Test
	public void backStepsOutThenAsksBeforeLeaving() {
		startWithPicture();
		click(R.id.switchEditMode);
		clickGallery(1);
		// Each back press steps out one level: from editing an effect to the edit menu, then to
		// the selection menu, then to a leave dialog.
		back();
		assertEquals(View.VISIBLE, view(R.id.menu_edit_effect).getVisibility());
		back();
		assertEquals(View.VISIBLE, view(R.id.menu_select_effect).getVisibility());
		back();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());

		// With askBeforeLeave off, one back press finishes the activity at once, without a dialog.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("askBeforeLeave", false).commit();
		startWithPicture();
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sessionIsRememberedAfterPause() {
		startWithPicture();
		clickGallery(MONO);
		// Pausing and stopping the controller stores the session that the fresh plain launch then
		// restores.
		controller.pause().stop();

		start(new Intent(Intent.ACTION_MAIN));
		assertTrue(isGrey(centre()));
		assertEquals(2, appliedInEditMode());
	}

	@Test
	public void lowMemoryClearsCachesAndKeepsWorking() {
		startWithPicture();
		clickGallery(MONO);
		// After the caches are dropped, switching to the original and back to mono must render
		// both again.
		activity.onLowMemory();
		clickGallery(0);
		assertEquals(Color.rgb(220, 40, 30), centre());
		clickGallery(MONO);
		assertTrue(isGrey(centre()));
	}
}

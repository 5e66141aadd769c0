package com.appspot.swisscodemonkeys.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditingJobsTest {
	/** Menu id of "load image": SCMApp's three items come first. */
	private static final int MENU_LOAD_IMAGE = 5;
	private static final int MONO = 2;
	private Uri picture;
	private ActivityController<PhotoEffects> controller;
	private PhotoEffects activity;

	/** Writes a picture: red left half, blue right half. */
	@Before
	public void writePicture() throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 80; x++) {
				bitmap.setPixel(x, y, x < 40 ? Color.rgb(220, 40, 30) : Color.rgb(30, 60, 210));
			}
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		picture = Uri.fromFile(file);
	}

	private PhotoEffects start(Intent intent) {
		controller = Robolectric.buildActivity(PhotoEffects.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PhotoEffects startWithPicture() {
		start(new Intent(Intent.ACTION_VIEW, picture));
		return activity;
	}

	private void pick() {
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
		idle();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private Gallery gallery() {
		return (Gallery) view(R.id.effectGallery);
	}

	/** Taps a gallery item twice, as a user does: the first tap selects it, the second clicks it. */
	private void clickGallery(int position) {
		gallery().setSelection(position);
		idle();
		gallery().performItemClick(null, position, position);
		idle();
	}

	private Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) view(R.id.topImage)).getDrawable()).getBitmap();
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
		return gallery().getAdapter().getCount() - 2;
	}

	private static boolean isGrey(int c) {
		return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
	}

	private int centre() {
		return shown().getPixel(shown().getWidth() / 4, shown().getHeight() / 2);
	}

	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void loadPictureShowsItAndAsksToKeepOrClearEffects() {
		start(new Intent(Intent.ACTION_MAIN));
		click(R.id.buttonLoadImage);
		pick();
		assertEquals(View.GONE, view(R.id.no_image).getVisibility());
		assertEquals(Color.rgb(220, 40, 30), centre());
		assertEquals(21, gallery().getAdapter().getCount());

		clickGallery(MONO);
		shadowOf(activity).clickMenuItem(MENU_LOAD_IMAGE);
		pick();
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
		start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
		assertEquals(Color.rgb(220, 40, 30), centre());

		startWithPicture();
		assertEquals(View.GONE, view(R.id.no_image).getVisibility());
		assertEquals(Color.rgb(220, 40, 30), centre());
	}

	@Test
	public void favouriteReplacesTheEffectsAndRendersThem() {
		startWithPicture();
		clickGallery(MONO);
		assertTrue(isGrey(centre()));
		assertEquals("单色", text(R.id.topTitle));
		assertEquals("单色", text(R.id.effectTitle));
		assertEquals(2, appliedInEditMode());
	}

	@Test
	public void editModeDeletesAndMovesEffects() {
		startWithPicture();
		clickGallery(MONO);
		click(R.id.switchEditMode);
		assertEquals(4, gallery().getAdapter().getCount());

		clickGallery(1);
		assertEquals(View.VISIBLE, view(R.id.edit_effect).getVisibility());
		click(R.id.buttonRight);
		assertEquals("圆角", ((EffectListAdapter) gallery().getAdapter()).getEffects().getEffects().get(0).getTitle());
		clickGallery(2);
		click(R.id.buttonLeft);
		assertEquals("黑白", ((EffectListAdapter) gallery().getAdapter()).getEffects().getEffects().get(0).getTitle());

		clickGallery(1);
		click(R.id.buttonDelete);
		assertEquals(3, gallery().getAdapter().getCount());
		assertFalse(isGrey(centre()));
	}

	@Test
	public void addEffectWithSliderThenOkOrCancel() {
		startWithPicture();
		click(R.id.switchEditMode);
		clickGallery(1);
		assertEquals(View.VISIBLE, view(R.id.menu_add_effect).getVisibility());

		Spinner groups = (Spinner) view(R.id.effects);
		assertEquals(4, groups.getCount());
		groups.setSelection(3);
		idle();
		assertEquals(4, gallery().getAdapter().getCount());
		clickGallery(2);
		assertEquals(View.VISIBLE, view(R.id.confirm).getVisibility());
		ViewGroup sliders = (ViewGroup) view(R.id.paramLayout);
		assertEquals(1, sliders.getChildCount());
		int added = centre();
		SeekBar seekBar = sliders.getChildAt(0).findViewById(R.id.paramSeekBar);
		seekBar.setProgress(1000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle();
		assertTrue(Color.red(centre()) < Color.red(added));

		click(R.id.buttonOk);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("暗角"));
		assertEquals(View.VISIBLE, view(R.id.menu_edit_effect).getVisibility());
		assertEquals(3, gallery().getAdapter().getCount());

		clickGallery(2);
		clickGallery(0);
		assertEquals(View.VISIBLE, view(R.id.confirm).getVisibility());
		click(R.id.buttonCancel);
		assertEquals(1, appliedInEditMode());
	}

	@Test
	public void undoAndRedoAddDeleteAndMove() {
		startWithPicture();
		clickGallery(MONO);
		click(R.id.switchEditMode);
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

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("askBeforeLeave", false).commit();
		startWithPicture();
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sessionIsRememberedAfterPause() {
		startWithPicture();
		clickGallery(MONO);
		controller.pause().stop();

		start(new Intent(Intent.ACTION_MAIN));
		assertTrue(isGrey(centre()));
		assertEquals(2, appliedInEditMode());
	}

	@Test
	public void lowMemoryClearsCachesAndKeepsWorking() {
		startWithPicture();
		clickGallery(MONO);
		activity.onLowMemory();
		clickGallery(0);
		assertEquals(Color.rgb(220, 40, 30), centre());
		clickGallery(MONO);
		assertTrue(isGrey(centre()));
	}
}

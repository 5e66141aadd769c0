/*
 * Shared setup and helpers for the PhotoEffects tests. Before each test a known picture is written
 * to the cache directory, and start builds the activity through setup. Every helper that acts on a
 * view idles the main looper afterwards, so posted work has run before the test reads anything.
 * Subclasses read results through view, gallery, shown and centre. Because start replaces both
 * activity and controller, a test may launch again within itself.
 */
package com.appspot.swisscodemonkeys.effects;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives PhotoEffects under Robolectric on a picture of the test's own.
 */
abstract class JobsTestBase {
	/** The mono favourite. */
	static final int MONO = 2;
	Uri picture;
	/**
	 * Kept so tests can drive later lifecycle steps such as pause and stop.
	 */
	ActivityController<PhotoEffects> controller;
	PhotoEffects activity;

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
		// PNG is lossless, so the exact red (220, 40, 30) reads back in unedited renders.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		picture = Uri.fromFile(file);
	}

	PhotoEffects start(Intent intent) {
		controller = Robolectric.buildActivity(PhotoEffects.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	PhotoEffects startWithPicture() {
		start(new Intent(Intent.ACTION_VIEW, picture));
		return activity;
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	Gallery gallery() {
		return (Gallery) view(R.id.effectGallery);
	}

	/** Taps a gallery item twice, as a user does: the first tap selects it, the second clicks it. */
	void clickGallery(int position) {
		gallery().setSelection(position);
		idle();
		// Passes no view; the position doubles as the item id.
		gallery().performItemClick(null, position, position);
		idle();
	}

	Bitmap shown() {
		// Expects the top image to hold a BitmapDrawable; any other drawable fails the cast.
		return ((BitmapDrawable) ((ImageView) view(R.id.topImage)).getDrawable()).getBitmap();
	}

	static boolean isGrey(int c) {
		return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
	}

	int centre() {
		// For the 80×60 picture the sample is at (20, 30), inside the red left half.
		return shown().getPixel(shown().getWidth() / 4, shown().getHeight() / 2);
	}
}

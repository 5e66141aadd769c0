/*
 * Checks the first screen of a launcher start: with no picture the no-image view is shown, and its
 * button asks for any image through ACTION_GET_CONTENT with request code 100.
 */
package com.appspot.swisscodemonkeys.effects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import scm.ScmServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoEffectsTest {
	@Test
	public void startShowsNoImageViewWhoseButtonAsksForAPicture() throws IOException {
		// Started first because launching the activity also runs its update check against this
		// server.
		ScmServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		PhotoEffects activity = Robolectric.buildActivity(PhotoEffects.class, launcher).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_image).getVisibility());
		activity.findViewById(R.id.buttonLoadImage).performClick();

		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
	}
}

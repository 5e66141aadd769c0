/*
 * Checks, on a 40 by 30 gradient run under Robolectric, that each effect factory changes pixels as
 * its name implies, that favourite effects survive being saved to a string and loaded back, that
 * the fitting helpers keep the aspect ratio, and that applyEffect hands its source back to the
 * bitmap pool only when asked. All tests share one ImageEffects and its pool; apply stores each
 * output in result, so out always reads the latest effect.
 */
package com.appspot.swisscodemonkeys.image.effects;

import static com.appspot.swisscodemonkeys.image.effects.ImageEffects.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.appspot.swisscodemonkeys.effects.DefaultEffects;
import com.appspot.swisscodemonkeys.effects.ImageEffectLoader;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects.ImageEffect;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageEffectsTest {
	private final ImageEffects fx = new ImageEffects();
	/** Red grows to the right, green downwards, blue to the left; all within 40..200. */
	private final Bitmap source = picture(40, 30);
	/**
	 * Holds the output of the last apply call; out reads it, so each assertion refers to the
	 * effect applied just before it.
	 */
	private Bitmap result;

	private static Bitmap picture(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Pixel (x, y) is rgb(40+4x, 40+5y, 200-4x); for example (10, 10) is rgb(80, 90,
				// 160) and (0, 0) is rgb(40, 40, 200).
				bitmap.setPixel(x, y, Color.rgb(40 + 4 * x, 40 + 5 * y, 200 - 4 * x));
			}
		}
		return bitmap;
	}

	private Bitmap apply(EffectFactory factory) {
		// Passing false keeps the shared source intact, so every effect in the first test starts
		// from the same picture.
		result = factory.create(fx).applyEffect(source, false);
		return result;
	}

	private int in(int x, int y) {
		return source.getPixel(x, y);
	}

	private int out(int x, int y) {
		return result.getPixel(x, y);
	}

	private static int lum(int c) {
		// Integer luminance with weights per thousand, truncated; for (10, 10): (23920 + 52830 +
		// 18240) / 1000 = 94.
		return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
	}

	private static void assertGrey(int c, int value) {
		// Forcing alpha to opaque makes the check compare colour only, whatever alpha the effect
		// wrote.
		assertEquals(Color.rgb(value, value, value), c | 0xff000000);
	}

	@Test
	public void everyEffectChangesThePictureAsItsNameSays() {
		apply(IMAGE_EFFECT_MONO);
		assertGrey(out(10, 10), lum(in(10, 10)));

		apply(IMAGE_EFFECT_OLD_MONO);
		assertTrue(Color.red(out(20, 15)) > Color.green(out(20, 15)));
		assertTrue(Color.green(out(20, 15)) > Color.blue(out(20, 15)));

		apply(IMAGE_EFFECT_CROSS_PROCESS);
		assertTrue(Color.blue(out(0, 0)) < Color.blue(in(0, 0)));
		assertTrue(Color.blue(out(39, 0)) > Color.blue(in(39, 0)));

		apply(IMAGE_EFFECT_INFRARED);
		assertEquals(Color.red(out(20, 29)), Color.green(out(20, 29)));
		assertTrue(Color.red(out(20, 29)) > lum(in(20, 29)));

		apply(IMAGE_EFFECT_XRAY);
		// With lum 94 at (10, 10), the inverted grey expected is 255 - 94 = 161.
		assertGrey(out(10, 10), 255 - lum(in(10, 10)));

		apply(IMAGE_EFFECT_THERMAL);
		assertTrue(Color.blue(out(0, 0)) > Color.red(out(0, 0)));
		assertTrue(Color.red(out(39, 29)) > Color.blue(out(39, 29)));

		apply(IMAGE_EFFECT_COLOR_ROTATE);
		// At (7, 7) the input is rgb(68, 75, 172), so the output red must be 172 and the output
		// green 68.
		assertEquals(Color.blue(in(7, 7)), Color.red(out(7, 7)));
		assertEquals(Color.red(in(7, 7)), Color.green(out(7, 7)));

		apply(IMAGE_EFFECT_BOOST_DARK);
		assertTrue(Color.red(out(0, 0)) > Color.red(in(0, 0)) + 20);

		apply(IMAGE_EFFECT_AUTO_CONTRAST);
		// Column 0 holds the lowest red (40) and the highest blue (200), so after stretching these
		// extremes are expected to reach 0 and 255.
		assertEquals(0, Color.red(out(0, 0)));
		assertEquals(255, Color.blue(out(0, 0)));

		apply(IMAGE_EFFECT_LOMO);
		assertTrue(lum(out(0, 0)) < lum(in(0, 0)));
		assertTrue(Color.red(out(20, 15)) - Color.green(out(20, 15)) > Color.red(in(20, 15)) - Color.green(in(20, 15)));

		apply(IMAGE_EFFECT_OLD_MAGAZINE);
		assertTrue(Color.red(out(20, 15)) > Color.blue(out(20, 15)));
		assertTrue(Color.blue(out(0, 0)) < Color.blue(in(0, 0)));

		apply(IMAGE_EFFECT_MIRROR_HORIZONTALLY);
		assertEquals(in(5, 5), out(5, 5));
		// Column 34 is 39 - 5, so the left half is expected to appear mirrored on the right.
		assertEquals(in(5, 5), out(34, 5));

		apply(IMAGE_EFFECT_SQUARE);
		assertEquals(30, result.getWidth());
		assertEquals(30, result.getHeight());
		// Cropping 40 wide to 30 leaves (40 - 30) / 2 = 5 columns off the left, so output column 0
		// is input column 5.
		assertEquals(in(5, 0), out(0, 0));

		apply(IMAGE_EFFECT_FISHEYE);
		assertEquals(in(24, 15), out(28, 15));
		assertEquals(in(0, 0), out(0, 0));

		apply(IMAGE_EFFECT_PINCH);
		assertTrue(Color.red(out(28, 15)) < Color.red(in(28, 15)));
		assertEquals(in(0, 0), out(0, 0));

		apply(IMAGE_EFFECT_ORTON);
		assertTrue(lum(out(20, 15)) > lum(in(20, 15)));

		apply(IMAGE_EFFECT_ZOOM);
		assertEquals(in(20, 15), out(20, 15));
		assertTrue(Color.red(out(0, 15)) > Color.red(in(0, 15)));

		apply(IMAGE_EFFECT_BORDER);
		assertEquals(Color.WHITE, out(0, 0));
		assertEquals(in(20, 15), out(20, 15));

		apply(IMAGE_EFFECT_ROUND_CORNER);
		assertEquals(0, Color.alpha(out(0, 0)));
		assertEquals(in(20, 0), out(20, 0));

		apply(IMAGE_EFFECT_VIGNETTE);
		assertTrue(lum(out(0, 0)) < lum(in(0, 0)) * 3 / 4);
		assertTrue(lum(out(20, 15)) >= lum(in(20, 15)) - 1);

		apply(IMAGE_EFFECT_DROPSHADOW);
		assertEquals(Color.WHITE, out(0, 0));
		assertGrey(out(37, 27), Color.red(out(37, 27)));
		assertTrue(Color.red(out(37, 27)) < 200);
	}

	@Test
	public void savedEffectsLoadWithTheSameNamesAndValues() {
		ImageEffectLoader loader = new ImageEffectLoader();
		for (ImageEffect favourite : DefaultEffects.createFavorites(fx)) {
			EffectList list = new EffectList("list", fx.getBitmapPool());
			list.add(favourite);
			// Saving, loading and saving again must give the same string, so a round trip keeps
			// every name and parameter value.
			EffectList loaded = (EffectList) loader.loadEffect(fx, loader.saveEffectString(fx, list));
			assertEquals(loader.saveEffectString(fx, list), loader.saveEffectString(fx, loaded));
		}
		ImageEffect pinch = ((EffectList) loader.loadEffect(fx, loader.saveEffectString(fx,
				DefaultEffects.createFavorites(fx).get(18)))).getEffects().get(0);
		assertEquals("pinch", pinch.getName());
		assertEquals(40f, pinch.getParameters().get(0).getValue(), 0.001f);
		assertEquals(0.1f, pinch.getParameters().get(1).getValue(), 0.001f);

		try {
			loader.loadEffect(fx, "{\"name\":\"no such effect\"}");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void fitKeepsTheAspectInANewBitmap() {
		Bitmap square = fx.fitInSquare(source, 20);
		assertEquals(20, square.getWidth());
		// Scaling the longer side 40 down to 20 halves both sides, so 30 becomes 15.
		assertEquals(15, square.getHeight());
		// Output (10, 7) maps back to about (20, 14), where red is 120; a tolerance of 4 allows
		// for filtering.
		assertEquals(Color.red(source.getPixel(20, 14)), Color.red(square.getPixel(10, 7)), 4);

		Bitmap rectangle = fx.fitInRectangle(source, 100, 60);
		// The height ratio 60 / 30 = 2 is smaller than 100 / 40 = 2.5, so the width becomes 80.
		assertEquals(80, rectangle.getWidth());
		assertEquals(60, rectangle.getHeight());
		assertNotSame(source, fx.fitInRectangle(source, 40, 30));
		assertFalse(source.isRecycled());
	}

	@Test
	public void applyEffectFreesTheSourceOnlyWhenAsked() {
		BitmapPool pool = fx.getBitmapPool();
		List<ImageEffect> effects = fx.createColorEffects();
		EffectList empty = new EffectList("empty", pool);
		// Covers a single colour effect and an empty list, so even a list with no effects must
		// return a new bitmap.
		for (ImageEffect effect : new ImageEffect[] { effects.get(0), empty }) {
			Bitmap mine = pool.getBitmapCopy(source).bitmap;
			assertNotSame(mine, effect.applyEffect(mine, false));
			assertNotSame(mine, pool.getBitmap(mine).bitmap);

			Bitmap pooled = pool.getBitmapCopy(source).bitmap;
			assertNotSame(pooled, effect.applyEffect(pooled, true));
			// Getting the very same bitmap back from the pool shows that applyEffect with true
			// returned the source to it.
			assertSame(pooled, pool.getBitmap(pooled).bitmap);
		}
	}
}

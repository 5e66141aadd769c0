package com.appspot.swisscodemonkeys.image.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hands out mutable bitmaps, reusing the ones given back.
 */
public class BitmapPool {
	/** A bitmap with a canvas drawing into it. */
	public static class BitmapCanvas {
		public final Bitmap bitmap;
		public final Canvas canvas;

		BitmapCanvas(Bitmap bitmap) {
			this.bitmap = bitmap;
			this.canvas = new Canvas(bitmap);
		}
	}

	private final List<Bitmap> freeBitmaps = new ArrayList<Bitmap>();
	private int allocations;
	private int reuses;

	/** A cleared bitmap of the template's size. */
	public BitmapCanvas getBitmap(Bitmap template) {
		return getBitmap(template.getWidth(), template.getHeight());
	}

	synchronized BitmapCanvas getBitmap(int width, int height) {
		for (int i = freeBitmaps.size() - 1; i >= 0; i--) {
			Bitmap bitmap = freeBitmaps.get(i);
			if (bitmap.isRecycled()) {
				freeBitmaps.remove(i);
			} else if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
				freeBitmaps.remove(i);
				bitmap.eraseColor(0);
				reuses++;
				return new BitmapCanvas(bitmap);
			}
		}
		allocations++;
		return new BitmapCanvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/** A bitmap holding a copy of the given one. */
	public BitmapCanvas getBitmapCopy(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BitmapCanvas copy = getBitmap(w, h);
		copy.bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return copy;
	}

	/** Gives a bitmap back for reuse. */
	public synchronized void freeBitmap(Bitmap bitmap) {
		if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled() && !freeBitmaps.contains(bitmap)) {
			freeBitmaps.add(bitmap);
		}
	}

	public void freeBitmaps(Collection<SoftReference<Bitmap>> bitmaps) {
		for (SoftReference<Bitmap> ref : bitmaps) {
			if (ref != null) {
				freeBitmap(ref.get());
			}
		}
	}

	/** Lets go of the pooled bitmaps. */
	public synchronized void clear() {
		freeBitmaps.clear();
	}

	public synchronized void clearStats() {
		allocations = 0;
		reuses = 0;
	}

	public synchronized void showStats() {
		Log.i("BitmapPool", "allocations " + allocations + ", reuses " + reuses + ", pooled " + freeBitmaps.size());
	}
}

/*
 * Helper bound to one activity that reads pictures through its content resolver and writes them to
 * the public pictures directory. loadBitmap decodes twice: first only the bounds, to pick a
 * power-of-two sample size, then the pixels. getImageFromIntentParameters uses it with a 1024
 * limit for shared or viewed images. loadImageActivity starts a picker whose result arrives with
 * REQUEST_LOAD_IMAGE and is read by getUriFromIntentParameters, and saveImage writes a JPEG on a
 * new thread and reports back on the main thread.
 */
package com.appspot.swisscodemonkeys.image;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import cmn.Callable1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads pictures from URIs and intents and saves them to the pictures folder.
 */
public class ImageUtil {
	public static final int REQUEST_LOAD_IMAGE = 100;
	private static final int MAX_INTENT_IMAGE_SIZE = 1024;

	public static class ImageInfo {
		public Bitmap bitmap;
		public String filename;
	}

	private final Activity activity;

	public ImageUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Decodes the image at uri, subsampled so that neither side is much larger
	 * than maxSize; null when it can't be read.
	 */
	public Bitmap loadBitmap(Uri uri, int maxSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
			// memory is allocated.
			options.inJustDecodeBounds = true;
			decode(uri, options);
			options.inSampleSize = 1;
			// For example, a 3000x2000 image with maxSize 1024 gives 3000 at size 1, 1500 at size
			// 2 and 750 at size 4, where the loop stops. The division is integer division.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
				options.inSampleSize *= 2;
			}
			// Must be cleared before the second pass, or the second decode would again return no
			// pixels.
			options.inJustDecodeBounds = false;
			return decode(uri, options);
		} catch (Exception e) {
			Log.w("ImageUtil", "cannot load " + uri, e);
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			// The stream is closed even when decoding throws, and that exception then reaches
			// loadBitmap's catch.
			in.close();
		}
	}

	/** Reads the image of an ACTION_SEND or ACTION_VIEW intent. */
	public ImageInfo getImageFromIntentParameters(Intent intent) {
		// ACTION_SEND carries the image URI in EXTRA_STREAM; every other action is read from the
		// intent's data.
		Uri uri = Intent.ACTION_SEND.equals(intent.getAction())
				? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
		if (uri == null) {
			return null;
		}
		Bitmap bitmap = loadBitmap(uri, MAX_INTENT_IMAGE_SIZE);
		if (bitmap == null) {
			return null;
		}
		ImageInfo info = new ImageInfo();
		info.bitmap = bitmap;
		// The filename is the URI string, not a filesystem path.
		info.filename = uri.toString();
		return info;
	}

	public void loadImageActivity() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_LOAD_IMAGE);
	}

	public Uri getUriFromIntentParameters(Intent data) {
		// Returns null when the result intent itself is null.
		return data != null ? data.getData() : null;
	}

	/**
	 * Saves bitmap as a JPEG into the pictures folder in the background, then
	 * calls back on the main thread with its URI, or null on failure.
	 */
	public void saveImage(final Bitmap bitmap, final int quality, final String title,
			final String description, final Callable1<String> callback) {
		// The handler is bound to the main looper, so the callback runs on the UI thread whichever
		// thread calls saveImage.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					dir.mkdirs();
					// The current time in milliseconds makes each name distinct, such as
					// PhotoEffects-1234.jpg.
					File file = new File(dir, "PhotoEffects-" + System.currentTimeMillis() + ".jpg");
					OutputStream out = new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
					} finally {
						out.close();
					}

					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, title);
					values.put(MediaStore.Images.Media.DESCRIPTION, description);
					values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					// The callback receives the file: URI built on the next line, not the row that
					// this insert adds.
					activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					result = Uri.fromFile(file).toString();
				} catch (Exception e) {
					Log.w("ImageUtil", "cannot save image", e);
				}
				// result is reassigned above, so this final copy is what the posted Runnable can
				// capture.
				final String file = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.call(file);
					}
				});
			}
		}).start();
	}
}

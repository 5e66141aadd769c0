/*
 * Tests the download layer in two ways. ImageDownloader fetches PNGs from a local HttpServer into
 * image views, and CachedDownloader is driven through a subclass whose downloads wait on a latch;
 * the Cache's eviction order is checked last. Work runs off the main thread and callbacks are
 * posted back, so each wait loop calls idleAWhile for at most 500 rounds. The checks cover
 * placeholders, shared and cached results, misses that hide a view, a recycled view keeping its
 * newest request, and failed downloads being tried again.
 */
package com.appspot.swisscodemonkeys.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	/**
	 * Ten milliseconds lets background threads progress; idling then runs whatever they posted to
	 * the main thread.
	 */
	private static void idleAWhile() throws InterruptedException {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Downloads "data of <url>", nothing for URLs ending in /none, or fails for /error, once released. */
	private static class TestDownloader extends CachedDownloader<String> {
		/**
		 * Counts calls into download, so a result shared by two requests shows as one.
		 */
		final AtomicInteger downloads = new AtomicInteger();
		/**
		 * Holds every download until the test counts it down, so requests made before that point
		 * overlap.
		 */
		final CountDownLatch release = new CountDownLatch(1);

		TestDownloader() {
			super(2);
		}

		@Override
		protected String download(String url) {
			downloads.incrementAndGet();
			try {
				release.await();
			} catch (InterruptedException e) {
				// An interrupted wait yields null, the same as a URL with nothing to download.
				return null;
			}
			if (url.endsWith("/error")) {
				throw new IllegalStateException("no network");
			}
			return url.endsWith("/none") ? null : "data of " + url;
		}
	}

	/** Records what a request was told, and on which thread. */
	private static class Answer implements Downloader.Request<String> {
		String result;
		boolean onMainThread;

		@Override
		public void onSuccess(String url, String data) {
			result = data;
			// Callbacks are expected on the main thread; recording the thread lets the test check
			// that.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onFailure(String url) {
			result = "failure";
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
		}
	}

	@Test
	public void imageDownloaderShowsPlaceholderThenImageAndHidesMissingOnes() throws Exception {
		// A 6×4 picture, so a width of 6 identifies this image once decoded.
		Bitmap png = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		final byte[] image = bytes.toByteArray();
		final AtomicInteger requests = new AtomicInteger();
		final CountDownLatch slow = new CountDownLatch(1);
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/slow.png")) {
					try {
						// Holds the slow response until the test releases it, for at most 10
						// seconds.
						slow.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				boolean found = path.equals("/image.png") || path.equals("/slow.png");
				// Only the two image paths exist and all others get 404. A length of -1 tells
				// HttpServer that no body follows.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
				exchange.getResponseBody().write(found ? image : new byte[0]);
				exchange.close();
			}
		};
		// Port 0 picks a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		HttpServer later = null;
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
			ImageDownloader.downloadImage(view, base + "/image.png");
			// A placeholder frame is shown at once, before any byte arrives.
			assertEquals(android.R.drawable.picture_frame, shadowOf(view.getDrawable()).getCreatedFromResId());
			for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
				idleAWhile();
			}
			assertEquals(6, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

			ImageView again = new ImageView(RuntimeEnvironment.getApplication());
			ImageDownloader.downloadImage(again, base + "/image.png");
			// The second view gets the same bitmap from the cache, without a second request.
			assertSame(((BitmapDrawable) view.getDrawable()).getBitmap(), ((BitmapDrawable) again.getDrawable()).getBitmap());
			assertEquals(1, requests.get());

			ImageDownloader.downloadImage(view, base + "/missing.png");
			for (int i = 0; i < 500 && view.getVisibility() != View.GONE; i++) {
				idleAWhile();
			}
			assertEquals(View.GONE, view.getVisibility());
			// The earlier miss is remembered: the view is hidden at once and no third request is
			// made.
			ImageDownloader.downloadImage(again, base + "/missing.png");
			assertEquals(View.GONE, again.getVisibility());
			assertEquals(2, requests.get());

			// a recycled view asked for a cached image while its earlier one still downloads keeps the newer one
			Bitmap shown = ImageDownloader.cache.get(base + "/image.png");
			// view first waits for the slow image, then asks for the cached one. When the slow
			// download ends, other is filled, but view must keep the newer cached bitmap.
			ImageDownloader.downloadImage(view, base + "/slow.png");
			ImageDownloader.downloadImage(view, base + "/image.png");
			ImageView other = new ImageView(RuntimeEnvironment.getApplication());
			ImageDownloader.downloadImage(other, base + "/slow.png");
			slow.countDown();
			for (int i = 0; i < 500 && !(other.getDrawable() instanceof BitmapDrawable); i++) {
				idleAWhile();
			}
			assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());

			// a download that fails (nothing listens yet) is tried again at the next request
			ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
			int port = free.getLocalPort();
			free.close();
			String refused = "http://127.0.0.1:" + port + "/image.png";
			ImageDownloader.downloadImage(other, refused);
			// Waiting on this miss also gives the refused download time to end.
			ImageDownloader.downloadImage(again, base + "/gone.png");
			for (int i = 0; i < 500 && again.getVisibility() != View.GONE; i++) {
				idleAWhile();
			}
			// A server now listens on the refused port. The same URL must be fetched again and
			// succeed, which shows that the failure was not cached.
			later = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			later.createContext("/", handler);
			later.start();
			ImageDownloader.downloadImage(other, refused);
			for (int i = 0; i < 500 && !(other.getDrawable() instanceof BitmapDrawable); i++) {
				idleAWhile();
			}
			assertTrue(other.getDrawable() instanceof BitmapDrawable);
		} finally {
			// Both servers stop in finally, whatever the assertions did.
			server.stop(0);
			if (later != null) {
				later.stop(0);
			}
		}
	}

	@Test
	public void downloaderSharesOneDownloadAndAnswersFromItsCache() throws Exception {
		TestDownloader downloader = new TestDownloader();
		Answer first = new Answer(), second = new Answer(), missing = new Answer();
		// Two requests for the same URL made before the release share one download. Together with
		// /none, that makes two downloads.
		downloader.downloadObject("http://a.example/x", first);
		downloader.downloadObject("http://a.example/x", second);
		downloader.downloadObject("http://a.example/none", missing);
		downloader.release.countDown();
		for (int i = 0; i < 500 && (second.result == null || missing.result == null); i++) {
			idleAWhile();
		}
		assertEquals(2, downloader.downloads.get());
		assertEquals("data of http://a.example/x", first.result);
		assertEquals("data of http://a.example/x", second.result);
		assertTrue(first.onMainThread && second.onMainThread);
		// A null result reaches the request as a failure, also on the main thread.
		assertEquals("failure", missing.result);
		assertTrue(missing.onMainThread);

		Answer cached = new Answer();
		// A cached result is answered synchronously, with no idle and no new download.
		downloader.downloadObject("http://a.example/x", cached);
		assertEquals("data of http://a.example/x", cached.result);
		assertEquals(2, downloader.downloads.get());

		Answer failed = new Answer();
		// A download that throws also reports a failure.
		downloader.downloadObject("http://a.example/error", failed);
		for (int i = 0; i < 500 && failed.result == null; i++) {
			idleAWhile();
		}
		assertEquals("failure", failed.result);

		Cache<String, String> cache = new Cache<String, String>(2);
		cache.put("a", "A");
		cache.put("b", "B");
		// Reading "a" makes "b" the least recently used entry, so adding "c" to a cache of 2
		// evicts "b".
		cache.get("a");
		cache.put("c", "C");
		assertNull(cache.get("b"));
		assertEquals("A", cache.get("a"));
		assertEquals("C", cache.get("c"));
	}
}

/*
 * Static image loader shared by all callers. It downloads bitmaps over HTTP on a single background
 * HandlerThread, caches up to 100 of them, and applies results on uiHandler's thread. Concurrent
 * requests for one URL share one download through inProgress. A 404 response caches a 1x1 sentinel
 * so later requests hide the view at once.
 */
package com.appspot.swisscodemonkeys.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {

	private static final int CACHE_SIZE = 100;
	
	/**
	 * Bound to the looper of the thread that first loads this class.
	 */
	static Handler uiHandler = new Handler();
	static Map<String, List<ImageView>> inProgress = new HashMap<String, List<ImageView>>();
	
	static Cache<String, Bitmap> cache = new Cache<String, Bitmap>(CACHE_SIZE);
	private static HandlerThread thread;
	
	// Placeholder cached for URLs that returned 404, so the image view is hidden
	static Bitmap bitmapNotFound = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565); 
	
	public static void downloadImage(final ImageView image, final String url) {
		synchronized (inProgress) {
			// a recycled view no longer waits for the image it was asked for before
			for (List<ImageView> waiting : inProgress.values()) {
				waiting.remove(image);
			}
		}
		Bitmap bitmap = cache.get(url);
		if(bitmap != null) {
			// Sentinel is checked by identity. It marks a 404 response.
			if(bitmap != bitmapNotFound) {
				image.setVisibility(View.VISIBLE);
				image.setImageBitmap(bitmap);								
			} else {
				image.setVisibility(View.GONE);
			}
		} else {
			// Shows a frame placeholder while the download is pending.
			image.setImageResource(android.R.drawable.picture_frame);
			image.setVisibility(View.VISIBLE);
			synchronized (inProgress) {
				List<ImageView> list = inProgress.get(url);
				if(list != null) {
					// Already being downloaded, add to list
					list.add(image);
					return;
				}
				list = new ArrayList<ImageView>();
				list.add(image);
				inProgress.put(url, list);
			}
			
			if(thread == null) {
				thread = new HandlerThread("ImageDownload");
				thread.start();
			}
			// Every post goes to the same looper, so downloads run one at a time in request order.
			Handler workHandler = new Handler(thread.getLooper());
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					// Both socket and connection timeouts are in milliseconds, here 10 seconds.
					httpClient.getParams().setParameter("http.socket.timeout", 10000);
					httpClient.getParams().setParameter("http.connection.timeout", 10000);
					
					final HttpGet request = new HttpGet(url);
					try {
						final HttpResponse response = httpClient.execute(request);
						if(response.getStatusLine().getStatusCode() == 404) {
							uiHandler.post(new Runnable() {
								public void run() {
									cache.put(url, bitmapNotFound);
									synchronized (inProgress) {
										List<ImageView> list = inProgress.get(url);
										for(ImageView iv : list) {
											iv.setVisibility(View.GONE);
										}
										inProgress.remove(url);
									}
								}
							});
						} else {
							InputStream inp = response.getEntity().getContent();
							// decodeStream can yield null. A null then goes into the cache as a
							// null mapping, so the next call downloads again.
							final Bitmap bitmap = BitmapFactory.decodeStream(inp);
							inp.close();
							
							// Cache and view updates are posted so they happen on uiHandler's
							// thread.
							uiHandler.post(new Runnable() {
								public void run() {
									cache.put(url, bitmap);
									synchronized (inProgress) {
										List<ImageView> list = inProgress.get(url);
										for(ImageView iv : list) {
											iv.setVisibility(View.VISIBLE);
											iv.setImageBitmap(bitmap);
										}
										inProgress.remove(url);
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						// On error only the waiting entry is dropped, so views keep the
						// placeholder and nothing is cached, which lets a later call retry.
						synchronized (inProgress) {
							inProgress.remove(url);
						}
					} finally {
						// Each request uses its own client, which is shut down whether the request
						// succeeds or fails.
						httpClient.getConnectionManager().shutdown();
					}
				}
			});
		}
	}
	
}

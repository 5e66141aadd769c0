package com.appspot.swisscodemonkeys.image;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Downloader<T> {

	public interface Request<T> {
		public void onSuccess(String url, T data);
		void onFailure(String url);
	}
	
	private HandlerThread thread;

	/**
	 * Maps each URL to the requests waiting on it. A URL is present only while its download is
	 * running, and every waiter is answered once.
	 */
	private Map<String, List<Request<T>>> inProgress = new HashMap<String, List<Request<T>>>();
	
	/**
	 * Callbacks run on the looper of the thread that built this object, usually the UI thread.
	 */
	private Handler uiHandler = new Handler();
	
	/**
	 * Attempt to download an object from the given URL. If the URL is already being
	 * downloaded, the request is queued with the pending ones; otherwise the system
	 * will start a background task to load it.
	 * @param url URL to download object.
	 * @param request Request of type <code>T</code>.
	 */
	public void downloadObject(final String url, Request<T> request) {
		synchronized (inProgress) {
			List<Request<T>> list = inProgress.get(url);
			if(list != null) {
				// Already being downloaded, add to list
				list.add(request);
				return;
			}
			list = new ArrayList<Request<T>>();
			list.add(request);
			inProgress.put(url, list);
		}		
		// The worker thread starts on the first download, and all downloads then run one after
		// another on it.
		if(thread == null) {
			thread = new HandlerThread("CachedDownloader");
			thread.start();
		}
		Handler workHandler = new Handler(thread.getLooper());
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					T result = download(url);
					dataLoaded(url, result);
				} catch(Exception e) {
					e.printStackTrace();
					dataLoaded(url, null);
				}
			}
		};
		workHandler.post(r);
	}
	
	abstract protected T download(String url);
	
	protected void dataLoaded(final String url, final T data) {
		uiHandler.post(new Runnable() {
			public void run() {
				// A null result, whether thrown or returned by download, counts as a failure.
				if(data != null) {
					synchronized (inProgress) {
						List<Request<T>> list = inProgress.get(url);
						for(Request<T> request : list) {
							request.onSuccess(url, data);
						}
						inProgress.remove(url);
					}
				} else {
					synchronized (inProgress) {
						List<Request<T>> list = inProgress.get(url);
						for(Request<T> request : list) {
							request.onFailure(url);
						}
						inProgress.remove(url);
					}
					
				}
			}
		});
	}
}

package com.appspot.swisscodemonkeys.image;

abstract public class CachedDownloader<T> extends Downloader<T>{

	private final Cache<String, T> cache;
	
	public CachedDownloader(int cacheSize) {
		super();
		this.cache = new Cache<String, T>(cacheSize);
	}
	/**
	 * Attempt to download an object from the given URL. If an object is in the cache, will
	 * immediately call <code>onSuccess</code>. If object
	 * not in cache, the system will start a background task to load it.
	 * @param url URL to download object.
	 * @param request Request of type <code>T</code>.
	 */
	@Override
	public void downloadObject(final String url, Request<T> request) {
		// On a hit, onSuccess runs on the caller's thread before this method returns.
		T object = cache.get(url);
		if(object != null) {
			request.onSuccess(url, object);
		} else {
			super.downloadObject(url, request);
		}
	}

	public void purgeObject(String url) {
		cache.purge(url);
	}
	
	@Override
	protected void dataLoaded(String url, T data) {
		// Failures arrive as null and are stored too; get treats them as misses, so the next
		// request downloads again.
		cache.put(url, data);
		super.dataLoaded(url, data);
	}
	
	public void put(String url, T data) {
		cache.put(url, data);
	}
}

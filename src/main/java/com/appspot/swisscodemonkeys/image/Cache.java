/*
 * Size-bounded cache of soft references, with every method synchronized on the instance. An
 * access-ordered LinkedHashMap evicts the least recently used entry once size exceeds cacheSize.
 * Entries whose referent was collected are dropped when get finds them.
 */
package com.appspot.swisscodemonkeys.image;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Cache<K, T> {

	protected LinkedHashMap<K, SoftReference<T>> cache;
	private final static float loadFactor = 0.75f;
	
	public Cache(int cacheSize) {
		// Sizes the table so cacheSize entries fit under the load factor. For example, 100 gives
		// 1+ceil(133.3)=135.
		int capacity = 1 + (int)Math.ceil(cacheSize / loadFactor);
		
		cache = new LinkedHashMap<K, SoftReference<T>>(capacity, loadFactor, true) {
			private static final long serialVersionUID = 1L;
	 
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, SoftReference<T>> eldest) {
				return size() > cacheSize;
			}
		};		
	}

    public synchronized T get(K key) {
       SoftReference<T> ref = cache.get(key);
       if (ref == null) {
    	   return null;
       } else {
    	   T result = ref.get();
    	   if (result == null) {
    		   // The collected entry is removed, so containsKey turns false and callers reload.
    		   cache.remove(key);
    	   }
    	   return result;
       }
    }
    
    public synchronized void put(K key, T value) {
    	if(value == null) {
    		// A null value is stored as a null mapping. containsKey then reports true while get
    		// returns null.
    		cache.put(key, null);
    	} else {
    		cache.put(key, new SoftReference<T>(value));
    	}
    }

    public synchronized void clear() {
    	cache.clear();
    }

    public synchronized void purge(K key) {
    	cache.remove(key);
    }
    
    public synchronized boolean containsKey(K key) {
		return cache.containsKey(key);
    }
    
    public synchronized Collection<SoftReference<T>> values() {
        // Returns the map's live view, not a copy.
        return cache.values();
    }
}

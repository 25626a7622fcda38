/*
 * In-memory LRU cache of response strings keyed by URL, capped at a quarter of the VM's maximum
 * heap in kilobytes. init must run before any add or get.
 */
package com.utils;

import android.util.LruCache;

public class ResponseCache {

	private LruCache<String, String> mMemoryCache;
	
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	
	final int cacheSize = maxMemory / 4;
	
	public void init() {

		mMemoryCache = new LruCache<String, String>(cacheSize) {
			@Override
			protected int sizeOf(String key, String data) {
				// Rounds up, so a 1500-byte response costs 2 of the kilobyte units.
				return (data.getBytes().length + 1023) / 1024;
			}
		};
	}

	public synchronized void addResponseToMemoryCache(String key, String data) {

		// An existing entry is kept and is not overwritten.
		if (getResponseFromMemCache(key) == null) {
			mMemoryCache.put(key, data);

		}

	}

	public synchronized String getResponseFromMemCache(String url) {

		return mMemoryCache.get(url);
	}
	
	
}

package com.torrofen.printglass.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Rendered page previews keyed by page number as text, kept up to an eighth of the heap and
 * dropped least recently used first.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> cache;

	public ImageCache(Context context) {
		cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getAllocationByteCount();
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	public Bitmap getBitmapFromCache(String key) {
		return cache.get(key);
	}

	public void clearCache() {
		cache.evictAll();
	}
}

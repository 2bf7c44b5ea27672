// Stand-in for xUtils' LruMemoryCache: android.util.LruCache counting entries.
package com.lidroid.xutils.cache;

import android.util.LruCache;

public class LruMemoryCache<K, V> extends LruCache<K, V> {
	public LruMemoryCache(int maxSize) {
		super(maxSize);
	}
}

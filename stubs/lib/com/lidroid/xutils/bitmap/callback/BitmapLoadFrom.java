// Stand-in for xUtils' BitmapLoadFrom: where BitmapUtils got a bitmap.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	/**
	 * Only URI here, even for disk-cached pictures. xUtils also has MEMORY_CACHE and DISK_CACHE.
	 */
	URI
}

// Stand-in for xUtils' LogUtils: android.util.Log with the tag customTagPrefix.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	/**
	 * The prefix is the whole tag here, while xUtils joins it to the calling class, method and
	 * line number.
	 */
	public static String customTagPrefix = "xUtils";

	public static void d(String msg) {
		Log.d(customTagPrefix, msg);
	}

	public static void i(String msg) {
		Log.i(customTagPrefix, msg);
	}

	public static void e(String msg) {
		Log.e(customTagPrefix, msg);
	}
}

// Stand-in for umeng's UmengUpdateAgent (update service): only logs, never checks for updates.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	public static void setUpdateCheckConfig(boolean check) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void silentUpdate(Context context) {
		update(context);
	}

	public static void update(Context context) {
		Log.d("UmengUpdateAgent", "update check skipped");
	}
}

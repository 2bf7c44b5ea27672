/*
 * Static UI helpers: dp to pixel conversion, activity transitions with slide animations, a
 * once-loaded icon typeface, and colouring part of a text.
 */
package com.callevex.qiba.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.callevex.qiba.R;

public class UIUtils {

	private static Typeface sTypeface;

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5
		// instead of 4.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 子页面一律用 requestCode 0 启动，MainActivity 读取它们的 resultCode
	 */
	public static void startActivityWithAnim(Activity activity, Intent intent) {
		activity.startActivityForResult(intent, 0);
		// Applies to this transition only because it comes right after the start call.
		activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	}

	public static void finishActivityWithAnim(Activity activity) {
		activity.finish();
		// Called right after finish so the closing screen slides out the other way.
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * 应用的图标字体，只加载一次
	 */
	public static synchronized Typeface getCustomTypeFace(Context context) {
		if (sTypeface == null) {
			// Synchronized so views created at the same time do not each load the font; every
			// caller shares this one Typeface.
			sTypeface = Typeface.createFromAsset(context.getAssets(), "iconfont.ttf");
		}
		return sTypeface;
	}

	/**
	 * 把 text 中的 part 染成 colorRes 的颜色
	 */
	public static SpannableStringBuilder getSpannableStringBuilder(Context context, String text, int colorRes, String part) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// Only the first occurrence of part is coloured.
		int start = text.indexOf(part);
		builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)), start, start + part.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}
}

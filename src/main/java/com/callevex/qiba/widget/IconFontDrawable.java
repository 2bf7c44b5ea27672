/*
 * Paints one string in the shared icon typeface and sizes it anew on each draw from the current
 * bounds, so the icon scales with whatever size its view gives it.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.callevex.qiba.utils.UIUtils;

/**
 * Draws one glyph of the icon font, centred in its bounds and as high as the bounds less the
 * padding on each side.
 */
public class IconFontDrawable extends Drawable {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mGlyph;
	private int mPadding;

	public IconFontDrawable(Context context, String glyph) {
		mGlyph = glyph;
		mPaint.setTypeface(UIUtils.getCustomTypeFace(context));
		// Centre alignment makes the x passed to drawText the middle of the glyph.
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setIconColor(int color) {
		mPaint.setColor(color);
		invalidateSelf();
	}

	public void setIconPadding(int padding) {
		mPadding = padding;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// Bounds 48 high with padding 6 give a text size of 36.
		mPaint.setTextSize(b.height() - 2 * mPadding);
		// The baseline is moved down by half the glyph height so the glyph sits in the middle.
		canvas.drawText(mGlyph, b.exactCenterX(), b.exactCenterY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Set on the paint, so it takes effect at the next draw.
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent because only the glyph's pixels are painted.
		return PixelFormat.TRANSLUCENT;
	}
}

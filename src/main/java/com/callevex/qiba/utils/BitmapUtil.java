/*
 * Image helpers over BitmapFactory and Canvas: subsampled decoding, scaling, rounding off and
 * saving as JPEG. getCompressedBitmap chains a bounds-only decode, a subsampled decode and zoom.
 */
package com.callevex.qiba.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	public static Bitmap zoom(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// filter true smooths the scaled pixels; scale 0.5 on an 800×600 bitmap gives 400×300.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 把 drawable 画成圆角（正方形时为圆形）的位图
	 */
	public static Bitmap GetRoundedCornerDrawable(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// The drawable is first drawn at its intrinsic size into this bitmap, which then serves as
		// the shader that fills the round rect.
		Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(src));
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The radii are half the width and half the height, so a non-square source comes out as an
		// ellipse.
		new Canvas(output).drawRoundRect(new RectF(0, 0, w, h), w / 2f, h / 2f, paint);
		return output;
	}

	public static Bitmap loadFromFile(String path, BitmapFactory.Options opts) {
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 按采样率解码，再缩放到宽度不超过 maxWidth
	 */
	public static Bitmap getCompressedBitmap(String path, int maxWidth) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Reads only the size into outWidth and allocates no pixels.
		BitmapFactory.decodeFile(path, opts);
		// Integer division: a 3000-wide image at maxWidth 800 gives 3; the decoder may round that
		// down to a power of two, so 1500 wide comes out and zoom then scales by 800/1500.
		opts.inSampleSize = Math.max(1, opts.outWidth / maxWidth);
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap.getWidth() > maxWidth) {
			bitmap = zoom(bitmap, (float) maxWidth / bitmap.getWidth());
		}
		return bitmap;
	}

	public static void storeImage(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 90; the FileOutputStream replaces any earlier content of the file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap readBitMapFromInputStream(InputStream is, BitmapFactory.Options opts) {
		return BitmapFactory.decodeStream(is, null, opts);
	}
}

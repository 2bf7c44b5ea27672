// Stand-in for the native JniBitmapHolder: scales with Bitmap.createScaledBitmap (no filtering = nearest neighbour).
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
	public static enum ScaleMethod {
		NearestNeighbour
	}

	private Bitmap mBitmap;

	public JniBitmapHolder(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void scaleBitmap(int newWidth, int newHeight, ScaleMethod scaleMethod) {
		mBitmap = Bitmap.createScaledBitmap(mBitmap, newWidth, newHeight, false);
	}

	public Bitmap getBitmapAndFree() {
		Bitmap bitmap = mBitmap;
		mBitmap = null;
		return bitmap;
	}
}

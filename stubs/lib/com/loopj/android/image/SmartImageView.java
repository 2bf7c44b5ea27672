// Stand-in for loopj's SmartImageView: an ImageView that loads a picture from a URL in the background, shows a fallback resource when that fails, and crops it round after roundMode().
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
	private boolean mRound;
	private String mUrl;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void roundMode() {
		mRound = true;
	}

	public void setImageUrl(String url) {
		setImageUrl(url, null);
	}

	/** Only the newest url asked for is shown. */
	public void setImageUrl(final String url, final Integer fallbackResource) {
		// Earlier loads keep running here, and their result is only ignored when they finish;
		// loopj cancels the previous task instead.
		mUrl = url;
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				// Every call downloads afresh; loopj's SmartImageView first looks in its memory
				// and disk image cache.
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
				}
				final Bitmap shown = bitmap != null && mRound ? round(bitmap) : bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mUrl != url) {
							return;
						}
						if (shown != null) {
							setImageBitmap(shown);
						} else if (fallbackResource != null) {
							setImageResource(fallbackResource);
						}
					}
				});
			}
		});
	}

	private static Bitmap round(Bitmap src) {
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}
}

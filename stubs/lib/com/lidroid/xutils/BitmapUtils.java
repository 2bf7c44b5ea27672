// Stand-in for xUtils' BitmapUtils: downloads pictures in the background (disk cache in the given folder when enabled), decodes them with BitmapFactory and shows them on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private final String mDiskCachePath;
	private boolean mDiskCacheEnabled;
	private boolean mPaused;
	/** The last url asked for each view, so a reused list row shows only its newest picture. */
	private final Map<View, String> mWanted = Collections.synchronizedMap(new WeakHashMap<View, String>());

	public BitmapUtils(Context context, String diskCachePath) {
		mDiskCachePath = diskCachePath;
	}

	public void configDiskCacheEnabled(boolean enabled) {
		mDiskCacheEnabled = enabled;
	}

	/**
	 * Empty here, so no memory cache is kept and every display decodes the picture again from disk
	 * or the network. In xUtils this call turns its memory cache on or off.
	 */
	public void configMemoryCacheEnabled(boolean enabled) {
	}

	public synchronized void pause() {
		mPaused = true;
	}

	public synchronized void resume() {
		mPaused = false;
		notifyAll();
	}

	public void display(ImageView view, String url) {
		display(view, url, new BitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				container.setImageBitmap(bitmap);
			}

			@Override
			public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
			}
		});
	}

	public <T extends View> void display(final T view, final String url, final BitmapLoadCallBack<T> callBack) {
		mWanted.put(view, url);
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mWanted.get(view) != url) {
							return;
						}
						if (bitmap == null) {
							callBack.onLoadFailed(view, url, null);
						} else {
							callBack.onLoadCompleted(view, url, bitmap, new BitmapDisplayConfig(), BitmapLoadFrom.URI);
						}
					}
				});
			}
		});
	}

	/** Waits while paused; null when the picture can't be had. */
	private Bitmap load(String url) {
		try {
			synchronized (this) {
				while (mPaused) {
					wait();
				}
			}
			if (!mDiskCacheEnabled) {
				try (InputStream in = new URL(url).openStream()) {
					return BitmapFactory.decodeStream(in);
				}
			}
			File file = new File(mDiskCachePath, new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16));
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				File tmp = new File(file.getPath() + ".tmp");
				try (InputStream in = new URL(url).openStream()) {
					Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				tmp.renameTo(file);
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			LogUtils.d("[-] 图片加载失败 " + url + " " + e);
			return null;
		}
	}
}

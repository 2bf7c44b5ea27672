/*
 * Shows one remote image as a vertical list of horizontal slices, with a loading view on top until
 * the slices are ready. setUrl has BitmapUtils load the url into an ImageView that is never added
 * to the layout. A worker thread then cuts the loaded bitmap into slices of at most mMinCutL
 * pixels high, scales each by the requested width over the bitmap width, and stores them in a new
 * cache keyed by slice index. The filled cache goes to mHandler, which swaps it in as
 * mMemoryCache, sets a new adapter that reads from it, and hides the loading view. Clicks on any
 * slice go to the listener given to setOnClickListener.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.cache.LruMemoryCache;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.R;
import com.callevex.qiba.utils.BitmapUtil;

public class PreviewImageView extends FrameLayout implements AdapterView.OnItemClickListener {

	/**
	 * Height in pixels of every slice but the last, which gets whatever remains.
	 */
	private final int mMinCutL = 1080;
	private BitmapRegionDecoder mDecoder;
	/**
	 * Never added to this layout; it only gives BitmapUtils.display a target, and the slices come
	 * from the callback's bitmap instead.
	 */
	private ImageView mDownImag;
	private BitmapUtils mBitmapUtils;
	/**
	 * Kept for list item clicks instead of being registered on the frame itself, so taps reach it
	 * through onItemClick.
	 */
	private View.OnClickListener mListener;
	private View mLoading;
	private ListView mListView;
	private Context mContext;
	/**
	 * Maps slice index (0 = top of the image) to its scaled bitmap, which the adapter reads.
	 */
	private LruMemoryCache<Integer, Bitmap> mMemoryCache;

	/**
	 * This handler is built together with the view, so handleMessage runs on that thread. The
	 * worker thread only posts its filled cache here and never touches the list itself.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The adapter reads its count and items straight from mMemoryCache, which is swapped for
			// the posted cache only here, together with the new adapter.
			mMemoryCache = (LruMemoryCache<Integer, Bitmap>) msg.obj;
			mListView.setAdapter(new BaseAdapter() {

				@Override
				public int getCount() {
					return mMemoryCache.size();
				}

				@Override
				public Object getItem(int position) {
					return mMemoryCache.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = new ImageView(mContext);
					}
					((ImageView) convertView).setImageBitmap(mMemoryCache.get(position));
					return convertView;
				}
			});
			try {
				mLoading.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			super.handleMessage(msg);
		};
	};
	private final Rect mRect = new Rect();

	public PreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PreviewImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor builds the list and loading children and sets mBitmapUtils and
	 * mMemoryCache; the other two leave them unset, so setUrl and clear need a view made this way.
	 */
	public PreviewImageView(Context context, BitmapUtils bitmapUtils) {
		super(context);
		this.mBitmapUtils = bitmapUtils;
		mMemoryCache = new LruMemoryCache<Integer, Bitmap>(5);
		mContext = context;
		setBackgroundColor(context.getResources().getColor(R.color.black));
		mListView = new ListView(context);
		mDownImag = new ImageView(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		// The list wraps its content and is centred, so slices narrower than the frame sit in the
		// middle.
		LayoutParams listparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		listparams.gravity = Gravity.CENTER;
		mListView.setLayoutParams(listparams);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(this);
		addView(mListView);
		// Added after the list, so the loading view is drawn above it until handleMessage hides
		// it.
		mLoading = LayoutInflater.from(context).inflate(R.layout.loading, this, false);
		addView(mLoading);
		mLoading.findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.mListener = listener;
	}

	/**
	 * mw is the target width; each slice is scaled by the factor mw / bitmap width, computed in
	 * float because mw is a float.
	 */
	public void setUrl(final String url, final float mw) {
		mBitmapUtils.display(mDownImag, url, new BitmapLoadCallBack<View>() {
			@Override
			public void onLoadCompleted(View container, String uri, final Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				
				// Cutting and scaling run off the UI thread; only the finished cache is handed
				// back through mHandler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Slices go into a new cache that holds them all, so a new url never mixes
						// with the previous image and the shown cache never changes under the list.
						LruMemoryCache<Integer, Bitmap> cache = new LruMemoryCache<Integer, Bitmap>(bitmap == null ? 1 : bitmap.getHeight() / mMinCutL + 1);
						if (bitmap == null) {
							mHandler.obtainMessage(0, cache).sendToTarget();
						} else {
							// tall images are cut into slices of at most mMinCutL pixels
							if (bitmap.getHeight() > mMinCutL) {
								int i = 0;
								int cuts = 0;
								// Example: a height of 2160 divides evenly into 2 slices, while
								// 2500 gives 2500 / 1080 = 2 plus 1, so 3 slices.
								if (bitmap.getHeight() % mMinCutL == 0f) {
									cuts = bitmap.getHeight() / mMinCutL;
								} else {
									cuts = bitmap.getHeight() / mMinCutL + 1;
								}

								while (i < cuts) {
									final int cutl;
									if (i == cuts - 1) {
										// For height 2500 the last slice (i = 2) is 2500 - 2160 =
										// 340 pixels high.
										cutl = bitmap.getHeight() - i * mMinCutL;
									} else {
										cutl = mMinCutL;
									}
									Bitmap tempMap = Bitmap.createBitmap(bitmap, 0, i * mMinCutL, bitmap.getWidth(), cutl);
									// Example: mw 720 over a 1440-wide bitmap passes a factor of
									// 0.5 to zoom.
									tempMap = BitmapUtil.zoom(tempMap, mw / bitmap.getWidth());
									LogUtils.d("onLoadCompleted:" + tempMap.getHeight() + "//" + tempMap.getWidth());
									cache.put(i, tempMap);
									i++;
								}
							} else {
								// An image no taller than mMinCutL becomes a single scaled entry
								// at index 0.
								cache.put(0, BitmapUtil.zoom(bitmap, mw / bitmap.getWidth()));
							}
							mHandler.obtainMessage(0, cache).sendToTarget();
						}
					}
				}).start();
			}

			@Override
			public void onLoadFailed(View container, String uri, Drawable drawable) {
				LogUtils.d("onLoadCompleted:" + uri);
				// As for a null bitmap: the loading view is hidden and an empty list is shown.
				mHandler.obtainMessage(0, new LruMemoryCache<Integer, Bitmap>(1)).sendToTarget();
			}

		});

	}
	

	/**
	 * Empties the cache the current adapter reads from.
	 */
	public void clear() {
		mMemoryCache.evictAll();
	}

	public ListView getImag() {
		return mListView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListener != null) {
			mListener.onClick(view);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

}

/*
 * Full-screen image pager opened with a list of URLs ("urls") and a start index ("postion") in the
 * intent. The adapter builds one PreviewImageView per non-empty URL and links a circle page
 * indicator to the pager. Each page loads the URL from WebApi.getThumb with size argument 800,
 * scaled to the screen width, and tapping a page closes the activity. With no URLs it shows a
 * toast and finishes, and on destroy each page view is cleared.
 */
package com.callevex.qiba;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.lidroid.xutils.BitmapUtils;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.PreviewImageView;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviewActivity extends Activity {

	private int mScreenWidth;
	private int mScreenHeight;
	private PreviewAdapter mAdapter;
	private Context mContext;
	private BitmapUtils mBitmapUtils;
	private JazzyViewPager mPager;

	private class PreviewAdapter extends PagerAdapter implements View.OnClickListener {
		private List<String> data;
		/**
		 * After the constructor this list is index-aligned with data: view i shows URL i.
		 */
		private ArrayList<PreviewImageView> mImageViews=new ArrayList<PreviewImageView>();
		public PreviewAdapter(List<String> images){
			this.data=images;
			// Entries are removed from the passed list itself. Example: ["a", "", "b"] removes
			// index 1 and steps i back, so "b" is checked at index 1, leaving two URLs and two
			// views.
			for (int i = 0; i < data.size(); i++) {
				// One view per non-empty URL is created up front; empty URLs are dropped from data, so
				// instantiateItem and destroyItem reuse the view at the same index.
				if(!TextUtils.isEmpty(data.get(i)))
					mImageViews.add(new PreviewImageView(mContext ,mBitmapUtils));
				else
					data.remove(i--);
			}
		}
		public ArrayList<PreviewImageView> getmImageViews() {
			return mImageViews;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Views are reused rather than created per call, so position must be below getCount.
			final PreviewImageView imageView = mImageViews.get(position);
			 imageView.setTag(data.get(position));
			imageView.setUrl(WebApi.getThumb(data.get(position), 800), mScreenWidth);
			imageView.setOnClickListener(this);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}
		
		public void update(List<String> images){
			data.clear();
			mImageViews.clear();
			data.addAll(images);
			notifyDataSetChanged();
		}
		
		/**
		 * Only detaches the view from the pager; it stays in mImageViews for the next
		 * instantiateItem at that position.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			PreviewImageView view = mImageViews.get(position);
			container.removeView(view);
		}

		@Override
		public int getCount() {
			return mImageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is its view, so identity comparison is enough.
			return arg0 == arg1;
		}
		@Override
		public void onClick(View v) {
			finish();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		setContentView(R.layout.preview);
		mBitmapUtils=Utils.getBitmapUtils(getApplicationContext());
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);  
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels;
		List<String> arrayList=(List<String>) (getIntent().getSerializableExtra("urls"));
		// The start index defaults to 0 when the extra is absent.
		int postion=getIntent().getIntExtra("postion", 0);
		initViews(mContext);
		if(arrayList!=null&&arrayList.size()!=0){
			upDateImage(arrayList,postion);
		}else{
			Toast.makeText(getApplicationContext(), "图片已经损坏", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		MobclickAgent.onEvent(getApplication(), "detail_pic");
	}


	public void upDateImage(List<String> arrayList,int postion) {
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.jazzy_indicator);
		// Empty URLs before the opened one are dropped by the adapter, so the position moves back.
		postion -= Collections.frequency(arrayList.subList(0, postion), "");
    	// This must come after the shift above: the adapter removes the empty entries from this
    	// same list, so counting afterwards would find none. Example: ["", "a", "b"] opened at 2
    	// shifts to 1, which is "b" in the trimmed list.
    	mAdapter = new PreviewAdapter(arrayList);
    	mPager.setAdapter(mAdapter);
        indicator.setViewPager(mPager);
        mPager.setCurrentItem(postion);
	}
	
	private void initViews(Context context) {
		mPager =(JazzyViewPager) findViewById(R.id.jazzy_pager);
	}

	@Override
	protected void onDestroy() {
		// mAdapter is null when onCreate finished early because no URLs arrived; otherwise each
		// page view's clear() is called before the activity goes away.
		if(mAdapter!=null&&mAdapter.getmImageViews()!=null){
			ArrayList<PreviewImageView> arrayList=mAdapter.getmImageViews();
			for (int i = 0; i < arrayList.size(); i++) {
				arrayList.get(i).clear();
			}
		}
		super.onDestroy();
		System.gc();
	}
}

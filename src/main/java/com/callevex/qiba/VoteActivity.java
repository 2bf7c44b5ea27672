/*
 * Shows vote pages in a JazzyViewPager. onCreate sets up the pager, the adapter and a circle
 * indicator, then requestDatas fills mUrl and hands the activity to HttpStream. HttpStream reads
 * the request from getUrl and delivers the Api.Qiba result to onRequestFinished, which posts to
 * the main thread and replaces the adapter's node list. mCPage tracks the selected page so the
 * next button can advance one page at a time.
 */
package com.callevex.qiba;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.HttpStream;
import com.callevex.qiba.widget.VotePageItem;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class VoteActivity extends TitleBarActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {


	private String mUrl;
	private JazzyViewPager mJazzy;
	private VoteAdapter mAdapter;
	private int mCPage;

	/**
	 * The annotation names onRequestFinished as the receiver of this request's result. mUrl must
	 * already be set when this is read.
	 */
	@HttpStream.GET("onRequestFinished")
	public HttpStream.Configer getUrl() {
		return new HttpStream.Configer(mUrl, 0, null);
	}

	@Override
	public void onTitleBarItemClicked(View v) {
		if (v.equals(mBar.mLeftbar)) {
			finish();
		}
	}

	private void requestDatas() {
		// Set first, because getUrl returns it when HttpStream builds the request.
		mUrl = WebApi.getVoteUrl();
		HttpStream.send(this);
	}

	private CirclePageIndicator mIndicator;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Marked to run in the background, so it only posts and leaves the adapter update to the
	 * runnable. A null result or one without vote data is ignored, and an empty node list is only
	 * logged.
	 */
	@HttpStream.BACKGROUND
	synchronized public void onRequestFinished(final Api.Qiba q) {
		 mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (q != null && q.hasVoteData()) {
					final Api.VoteData data = q.getVoteData();
					final List<Api.Node> datas = data.getNodeListList();
					if (datas != null && datas.size() != 0) {
						mAdapter.update(datas);
					} else {
						LogUtils.d("[-] 没数据投个毛啊！");
					}
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("VoteActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote);
		mBar.mMiddlebar.setText("投票");
		mJazzy = (JazzyViewPager) findViewById(R.id.votePager);
		mJazzy.setPageMargin(1);
		mAdapter = new VoteAdapter();
		mJazzy.setAdapter(mAdapter);
		mJazzy.setOnPageChangeListener(this);
		mIndicator = (CirclePageIndicator) findViewById(R.id.votecircles);
		// The indicator takes the pager's listener slot and forwards page changes to this one.
		mIndicator.setViewPager(mJazzy);
		mIndicator.setOnPageChangeListener(this);

		requestDatas();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("VoteActivity");
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.next:
			// Advances only while a later page exists. With 5 pages, page 3 moves to 4 and page 4
			// stays put.
			if (mCPage < mAdapter.getCount() - 1) {
				mJazzy.setCurrentItem(++mCPage);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps mCPage in step with swipes and indicator taps as well as the next button.
		mCPage = arg0;
	}

	/**
	 * Each page is a plain view built by VotePageItem from one Api.Node and cached in mViews by
	 * position.
	 */
	private class VoteAdapter extends PagerAdapter {
		private ArrayList<Api.Node> mData = new ArrayList<Api.Node>();

		public VoteAdapter() {
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so an identity check is enough.
			return arg0 == arg1;
		}

		private ArrayList<View> mViews = new ArrayList<View>();

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View p = null;
			// A view already cached for this position is re-added instead of being built again.
			if (position < mViews.size() && (mViews.get(position) != null)) {
				p = mViews.get(position);
			} else {
				p = new VotePageItem().creatView(getApplicationContext(),
						VoteActivity.this, mData.get(position));
				mViews.add(position, p);
			}
			container.addView(p);
			return p;
		}

		public void update(List<Api.Node> datas) {
			mData.clear();
			mData.addAll(datas);
			notifyDataSetChanged();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Detaches the view from the container but keeps it cached in mViews for reuse.
			container.removeView(mViews.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// The default treats every page as unchanged, so notifyDataSetChanged in update
			// changes only the page count and keeps the existing views in place.
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return mData.size();
		}
	}
}

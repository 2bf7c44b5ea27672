/*
 * Inflates its layout into itself, then wires the inner DDListViewLayout with itself as the
 * callbacker. List gestures and the add button never call the screen directly: each posts a new
 * DetailListViewEvent with exactly one flag set, and the subscriber tells them apart by that flag.
 * The other methods forward to the inner list so callers can drive it without reaching inside.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.lidroid.xutils.BitmapUtils;
import com.callevex.qiba.R;

import de.greenrobot.event.EventBus;
import zrc.widget.ZrcListView;

/**
 * The follow-up list of DetailsActivity with its add ("扒一扒") button. Pull down, pull up and the
 * button are posted as a DetailListViewEvent on EventBus.
 */
public class DetailListView extends FrameLayout implements DDListViewLayout.IDDListViewLayoutCallbacker {

	private DDListViewLayout mListViewLayout;

	public DetailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true adds the layout's views as children of this frame.
		LayoutInflater.from(context).inflate(R.layout.detail_list_view, this, true);
		mListViewLayout = (DDListViewLayout) findViewById(R.id.detail_list);
		findViewById(R.id.detail_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the third flag is set: the add button.
				EventBus.getDefault().post(new DetailListViewEvent(false, false, true));
			}
		});
	}

	public DDListViewLayout getListViewLayout() {
		return mListViewLayout;
	}

	public void initWithAdapter(BaseAdapter adapter) {
		// Passes this view as the callbacker together with the adapter.
		mListViewLayout.setUpAndBind(this, adapter);
	}

	public void setBitmapUtils(BitmapUtils bitmapUtils) {
		mListViewLayout.setBitmapUtils(bitmapUtils);
	}

	public void addHeaderView(View view) {
		mListViewLayout.getListView().addHeaderView(view);
	}

	public void showFooterFailed() {
		mListViewLayout.showFooterFailed();
	}

	public void showFooterNoMore() {
		mListViewLayout.showFooterNoMore();
	}

	/**
	 * The delay goes straight to the inner list.
	 */
	public void hideTopPullLoading(int delay) {
		mListViewLayout.hideTopRefreshLoading(delay);
	}

	@Override
	public void didViewLoaded(DDListViewLayout list) {
		// The details screen shows its own loading dialog, so the list's cover goes at once.
		list.getLoading().setVisibility(View.GONE);
	}

	@Override
	public void onPullUpRefresh(DDListViewLayout list) {
		// Only the second flag is set: load the next page.
		EventBus.getDefault().post(new DetailListViewEvent(false, true, false));
	}

	@Override
	public void onPullDownRefresh(DDListViewLayout list) {
		// Only the first flag is set: reload from the top.
		EventBus.getDefault().post(new DetailListViewEvent(true, false, false));
	}

	/**
	 * Rows do nothing when tapped here.
	 */
	@Override
	public void onItemClick(ZrcListView parent, View view, int position, long id) {
	}

	@Override
	public void onVisibilityChanged(int visibility) {
	}

	/**
	 * Plain carrier for three flags; nothing stops all three being set, but every event posted in
	 * this class has exactly one.
	 */
	public static class DetailListViewEvent {
		private boolean mRefresh;
		private boolean mPullUpToLoadMore;
		private boolean m818;

		public DetailListViewEvent(boolean refresh, boolean pullUpToLoadMore, boolean is818) {
			mRefresh = refresh;
			mPullUpToLoadMore = pullUpToLoadMore;
			m818 = is818;
		}

		public boolean isRefresh() {
			return mRefresh;
		}

		public boolean isPullUpToLoadMore() {
			return mPullUpToLoadMore;
		}

		public boolean is818() {
			return m818;
		}
	}
}

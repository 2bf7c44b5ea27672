/*
 * Base class for tab list fragments. setUpViews inflates a DDListViewLayout, binds it to this
 * fragment as the callbacker and to the subclass's adapter, and attaches a shared BitmapUtils.
 * Subclasses supply the adapter and the load, refresh and paging callbacks.
 */
package com.callevex.fragments;

import android.view.View;
import android.widget.BaseAdapter;

import com.lidroid.xutils.BitmapUtils;
import com.callevex.qiba.R;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.DDListViewLayout;

public abstract class TabBaseFragment extends BaseFragment implements
		DDListViewLayout.IDDListViewLayoutCallbacker {

	protected DDListViewLayout mContentView;
	protected BitmapUtils mBitmapUtils;
	private int showTimes;

	@Override
	protected View setUpViews() {
		mContentView = (DDListViewLayout) inflater.inflate(
				R.layout.tab_wrapper, container, false);
		mContentView.setUpAndBind(this, getListAdapter());
		mBitmapUtils = Utils.getBitmapUtils(getActivity()
				.getApplicationContext());
		mContentView.setBitmapUtils(mBitmapUtils);
		setContentView(mContentView);
		return mContentView;
	}

	protected abstract BaseAdapter getListAdapter();

	@Override
	public abstract void didViewLoaded(DDListViewLayout list);

	@Override
	public abstract void onPullDownRefresh(DDListViewLayout list);

	@Override
	public abstract void onPullUpRefresh(DDListViewLayout list);

	@Override
	public void onVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			onDisplay(showTimes);
			showTimes++;
		}
	}

	public void onDisplay(int times) {
		// for subclasses to override
	}
}

// Stand-in for zrc's pull-to-refresh ListView: dragging down while the first row shows starts the refresh
// listener, reaching the end while load-more is on starts the load-more listener (header and footer are not drawn).
package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

public class ZrcListView extends ZrcAbsListView {
	private static final int PULL_DIP = 60;
	private SimpleHeader mHeader;
	private SimpleFooter mFooter;
	private OnStartListener mRefreshListener;
	private OnStartListener mLoadMoreListener;
	private OnScrollListener mScrollListener;
	private boolean mRefreshing;
	private boolean mLoadMoreOn;
	private boolean mLoadingMore;
	private float mDownY;

	public ZrcListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null) mScrollListener.onScrollStateChanged(ZrcListView.this, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (mScrollListener != null) mScrollListener.onScroll(ZrcListView.this, first, visible, total);
				if (mFooter != null && mLoadMoreOn && !mLoadingMore && visible > 0 && first + visible >= total) {
					mLoadingMore = true;
					mLoadMoreListener.onStart();
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mHeader != null && !mRefreshing
				&& getFirstVisiblePosition() == 0
				&& ev.getY() - mDownY > PULL_DIP * getResources().getDisplayMetrics().density) {
			mRefreshing = true;
			mRefreshListener.onStart();
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setHeadable(SimpleHeader header) {
		mHeader = header;
	}

	public void setFootable(SimpleFooter footer) {
		mFooter = footer;
	}

	public void setOnRefreshStartListener(OnStartListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLoadMoreStartListener(OnStartListener listener) {
		mLoadMoreListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(ZrcListView.this, view, position, id);
			}
		});
	}

	/**
	 * The message is dropped here; zrc shows it in the header as the refresh ends.
	 */
	public void setRefreshSuccess(String msg) {
		mRefreshing = false;
	}

	public void startLoadMore() {
		mLoadMoreOn = true;
		mLoadingMore = false;
	}

	public void setLoadMoreSuccess() {
		mLoadingMore = false;
	}

	public void stopLoadMore() {
		mLoadMoreOn = false;
		mLoadingMore = false;
	}

	public interface OnStartListener {
		void onStart();
	}

	public interface OnItemClickListener {
		void onItemClick(ZrcListView parent, View view, int position, long id);
	}
}

/*
 * A frame holding a pull-to-refresh list and a loading cover that passes list events to a
 * callbacker. setUpAndBind must run first: it inflates dd_list_view into this frame, finds the
 * list and the cover, installs header and footer, wires the refresh, load-more, item-click and
 * scroll listeners, calls didViewLoaded and then sets the adapter. mListView and mLoading stay
 * null until then, so methods that use them need that call first. The show and hide helpers post
 * delayed Runnables that end the list's refresh or load-more state.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.easyandroidanimations.library.FadeOutAnimation;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.R;
import com.callevex.qiba.utils.UIUtils;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

public class DDListViewLayout extends FrameLayout {

    public ZrcListView mListView;
    public BaseAdapter mAdapter;
    public ViewGroup mContentView;
    public Context mContext;
    public SimpleFooter mFooter;
    public FrameLayout mLoading;
    public SimpleHeader mHeader;
    private IDDListViewLayoutCallbacker mCallbacker;
    private Handler mHandler = new Handler();
    private BitmapUtils mBitmapUtils;

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public DDListViewLayout(Context context) {
        super(context);
        init(context);
    }

    public DDListViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DDListViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ZrcListView getListView() {
        return mListView;
    }

    public void init(Context context) {
        // Keeps the application context, which setUpAndBind then uses to inflate the layout and
        // create the header and footer.
        mContext = context.getApplicationContext();
    }

    public void setCallbacker(IDDListViewLayoutCallbacker callbacker) {
        this.mCallbacker = callbacker;
    }

    public void setBitmapUtils(BitmapUtils bitmapUtils) {
        this.mBitmapUtils = bitmapUtils;
    }

    /**
     * 获取加载遮罩
     */
    public View getLoading() {
        return mLoading;
    }

    /**
     * 滚动到第一个元素
     */
    public void scrollToFirstItem() {
        mListView.setSelection(0);
    }

    /**
     * 当前元素是不是顶部元素
     */
    public boolean isAtTop() {
        return mListView.getFirstVisiblePosition() == 0;
    }

    /**
     * 是否已滚动到最后一个元素
     */
    public boolean isAtBottom() {
        return mListView.getLastVisiblePosition() == mListView.getCount() - 1;
    }

    /**
     * 滚动到最后一个元素
     */
    public void scrollToLastItem() {
        // Math.max keeps the position at 0 for an empty list, where getCount() - 1 would be -1.
        mListView.setSelection(Math.max(0, mListView.getCount() - 1));
    }

    /**
     * 视图显示状态发生变化
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes can arrive before a callbacker is set; until then they are dropped.
        if (mCallbacker != null) {
            mCallbacker.onVisibilityChanged(visibility);
        }
    }

    /**
     * 加载列表视图并绑定回调和适配器
     */
    public DDListViewLayout setUpAndBind(IDDListViewLayoutCallbacker callbacker,
                                         BaseAdapter adapter) {

        this.mAdapter = adapter;
        // attachToRoot is true, so inflate returns this frame itself with the layout's children
        // added.
        mContentView = (ViewGroup) LayoutInflater.from(mContext).inflate(
                R.layout.dd_list_view, this, true);

        mLoading = (FrameLayout) mContentView
                .findViewById(R.id.ddlistview_cover_loading);

        // 获取Listview
        mListView = (ZrcListView) mContentView.findViewById(R.id.listView);

        // 设置下拉刷新的样式（如果没有Header则无法下拉刷新）
        mHeader = new SimpleHeader(mContext);
        mHeader.setTextColor(0xff888888);
        mHeader.setCircleColor(0xFFFC7979);
        // setTextSize gets pixels from dip2px, e.g. 36 at density 3.
        mHeader.setTextSize(UIUtils.dip2px(getContext(), 12));
        mListView.setHeadable(mHeader);

        // 设置加载更多的样式（如果没有Footer则无法加载更多）
        mFooter = new SimpleFooter(mContext);
        mFooter.setCircleColor(0xFFFC7979);
        mListView.setFootable(mFooter);

        // 添加回调
        if (mCallbacker == null) {
            // A callbacker set earlier through setCallbacker is kept, yet the listeners below
            // always call the argument, so the two can differ.
            LogUtils.d("[*] callbacker assigned to the fragment!");
            setCallbacker(callbacker);
        }


        // 下拉监听
        mListView
                .setOnRefreshStartListener(new ZrcListView.OnStartListener() {

                    @Override
                    public void onStart() {
                        LogUtils.d("下拉刷新");
                        callbacker.onPullDownRefresh(DDListViewLayout.this);
                    }
                });

        // 上拉监听
        mListView
                .setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {

                    @Override
                    public void onStart() {
                        LogUtils.d("上提刷新");
                        callbacker.onPullUpRefresh(DDListViewLayout.this);
                    }
                });

        // 点击每一个item的回调
        mListView.setOnItemClickListener(callbacker);


        // didViewLoaded runs before setAdapter, so at that point the list has its header and
        // footer but no adapter from this call.
        callbacker.didViewLoaded(this);

        // 设置Adapter
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new ZrcListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(ZrcAbsListView arg0, int status) {
                // Without setBitmapUtils scroll changes are ignored; touch scrolling leaves image
                // loading in whatever state it was.
                if (mBitmapUtils == null) return;
                // 停止滚动时恢复图片加载，快速滑动时暂停
                switch (status) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mBitmapUtils.resume();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mBitmapUtils.pause();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onScroll(ZrcAbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {


            }
        });


        return this;

    }

    public interface IDDListViewLayoutCallbacker extends ZrcListView.OnItemClickListener {

        public void didViewLoaded(DDListViewLayout ddListViewLayout);

        public void onPullUpRefresh(DDListViewLayout ddListViewLayout);

        public void onPullDownRefresh(DDListViewLayout ddListViewLayout);

        public void onItemClick(ZrcListView parent, View view, int position, long id);

        public void onVisibilityChanged(int visibility);
    }

    // ================================== HIDDEN ====================================

    public void hideFootLoading() {

    }

    public void showFooterFailed() {

        // The toast shows at once, and the list leaves load-more one second later.
        Toast.makeText(getContext(), "-\ufe4f-!! 失败啦，再试试？", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.stopLoadMore();
            }
        }, 1000);
    }


    public void showFooterNoMore() {
        // Everything, the toast included, waits 500 ms; the Runnable reads getContext() and
        // mListView only when it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), ">\ufe4f< 没有啦!",
                        Toast.LENGTH_SHORT).show();

                mListView.setLoadMoreSuccess();
                mListView.stopLoadMore();
            }
        }, 500);

    }

    public void displayGlobalLoading(int visibilty) {
        if (visibilty == View.GONE) {
            // Only GONE gets a fade-out, which hides the cover at its end; other values take
            // effect at once.
            FadeOutAnimation fo = new FadeOutAnimation(mLoading);
            fo.animate();
        } else {
            mLoading.setVisibility(visibilty);
        }
    }

    public void setAdapter(BaseAdapter adpater) {
        this.mAdapter = adpater;
        // Before setUpAndBind the list is null, so the adapter is only stored and setUpAndBind
        // applies it.
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
        }
    }

    public void hideTopRefreshLoading(int delay) {

        // delay is in milliseconds; after it the header shows the success text and load-more is
        // started again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshSuccess("O(∩_∩)O");
                mListView.startLoadMore(); // 开启LoadingMore功能
            }
        }, delay);

    }

    /**
     * 上下提刷新回调
     */
    public void onRefresh() {
        LogUtils.d("[*] on refresh!");
        // 上下提刷新回调
        if (this.mCallbacker != null) {
            // Unlike the pull listener, this path uses mCallbacker, and the refresh state ends on
            // its own after 10 seconds whatever the callbacker does.
            mCallbacker.onPullDownRefresh(this);
        }
        // hide refresh loading
        hideTopRefreshLoading(10000);

    }

    public void onLoadMore() {
        LogUtils.d("[*] on loadmore!");
        // 上下提刷新回调
        if (this.mCallbacker != null) {
            // Only forwards to mCallbacker; of the shown methods, showFooterFailed and
            // showFooterNoMore are the ones that stop load-more.
            mCallbacker.onPullUpRefresh(this);
        }

    }
    // ================================== END HIDDEN ====================================
}

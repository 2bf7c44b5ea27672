/*
 * Shows the hot history feed with page-number paging and no banner. A refresh resets mLastPage to
 * 1, and a pull-up keeps it. getUrl builds the URL from mLastPage when HttpStream asks for it.
 * Replies reach onRequestFinished off the UI thread and are posted to mHandler. There the page
 * number in the reply decides between replacing the rows (page 1 or below) and appending them. A
 * non-empty page also sets mLastPage to that page plus one.
 */
package com.callevex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.image.SmartImageView;
import com.nineoldandroids.view.ViewHelper;
import com.callevex.qiba.DetailsActivity;
import com.callevex.qiba.MainActivity;
import com.callevex.qiba.R;
import com.callevex.qiba.UserCenter;
import com.callevex.qiba.info.StoryInfo;
import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.DuoDuoHttpUtils;
import com.callevex.qiba.utils.HttpStream;
import com.callevex.qiba.utils.UIUtils;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.DDListViewLayout;
import com.callevex.qiba.widget.FlowLayout;
import com.callevex.qiba.widget.RecordView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import zrc.widget.ZrcListView;

public class TabHotHistoryFragment extends TabBaseFragment implements
        DDListViewLayout.IDDListViewLayoutCallbacker {
    private HotListAdapter adapter;
    private BitmapUtils mBitmapUtils;
    /**
     * Next page to request: 1 after a refresh, then one more than the last page that returned
     * rows.
     */
    public int mLastPage;
    public SharedPreferences mPre;
    /**
     * Read once from the "onlywifishow" preference, false when unset; while true, thumbnails load
     * only over Wi-Fi.
     */
    private boolean mIsOnlyWifi;
    /**
     * Bound to the creating thread's Looper; onRequestFinished posts its UI work through it.
     */
    private Handler mHandler = new Handler();



    public void setLastPage(int page) {
        mLastPage = page;
    }

    @Override
    public void didViewLoaded(DDListViewLayout list) {
        mBitmapUtils = Utils.getBitmapUtils(getActivity()
                .getApplicationContext());

        mBitmapUtils = Utils.getBitmapUtils(getActivity()
                .getApplicationContext());

        // The cast needs the fragment to be attached to a MainActivity.
        mPre = ((MainActivity) getActivity()).getPre();
        mIsOnlyWifi = mPre.getBoolean("onlywifishow", false);
            // Only the list is loaded; this tab has no banner.
            requestApi(false);
        

    }

    @Override
    protected BaseAdapter getListAdapter() {
        return new HotListAdapter();
    }



    @Override
    public void onPullDownRefresh(DDListViewLayout self) {
            // A refresh resets to page 1, and that reply replaces the rows.
            requestApi(false);
    }

    /**
     * Read by requestApi only; a reply appends or replaces by its own page (page 1 replaces).
     */
    private boolean mAppend = true;

    @Override
    public void onPullUpRefresh(DDListViewLayout list) {
            // Asks for mLastPage, and a reply for a page above 1 is appended.
            requestApi(true);
    }

    /**
     * Row views keep these references in their tag so getView can rebind recycled views; data is
     * the node that onItemClick opens.
     */
    public static class ViewHolder {
        public SmartImageView image;
        public RecordView audio;

        public TextView title;
        public TextView titleInner;
        public TextView tag;
        public TextView total;
        public FlowLayout users;
        public Api.Node data;
    }


    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
        // Any exception, such as from a view whose tag is not a ViewHolder, is swallowed and the
        // tap does nothing.
        try {
            MobclickAgent.onEvent(getActivity().getApplicationContext(), "tab_new");
            LogUtils.d("[!] clicked");
            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("id", ((ViewHolder) view.getTag()).data.getId());
            startActivity(intent);

        } catch (Exception e) {

        }
    }



    public void requestApi(boolean append) {
        LogUtils.d("[!] 加载首页->最热(历史)!" + (append ? " 追加" : ""));
        mAppend = append;
        // Only a refresh resets mLastPage; a pull-up reuses the page set by the last non-empty
        // reply.
        if (!mAppend)
            setLastPage(1);
        HttpStream.send(this);
    }

    @HttpStream.GET(value = { "onRequestFinished" })
    public HttpStream.Configer getUrl() {
        // Built when HttpStream asks for it, so the URL uses mLastPage as it is at that moment.
        String url = WebApi.getPagedUrl(WebApi.urlHotHistory, mLastPage);
        return new HttpStream.Configer(url, 0, null);
    }

    @HttpStream.BACKGROUND
    public synchronized void onRequestFinished(final Api.Qiba q) {
        LogUtils.d("[+] 数据返回（后台线程）");
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // A failed request ends the loading and shows the failure in the footer.
                if (q == null) {
                    LogUtils.d("[!] 请求失败啦，咋办");
                    didOnLoadDataFailed();
                } else {
                    // Hot data is passed on without a presence check; didOnLoadDataSuccess treats
                    // null as a failure.
                    final Api.HotData msg = q.getHotData();
                    didOnLoadDataSuccess(msg);
                }
            }
        });
    }

    private void didOnLoadDataFailed() {
        mContentView.displayGlobalLoading(View.GONE);
        LogUtils.d("[-] 加载失败");
        // Ends a pull-down refresh too, so the user can pull again.
        mContentView.hideTopRefreshLoading(0);
        mContentView.showFooterFailed();
    }

    private void didOnLoadDataSuccess(final Api.HotData msg) {
        // A reply that arrives after the fragment has left its activity is dropped.
        if (getActivity() == null) {
            return;
        }

        if (msg == null) {
            didOnLoadDataFailed();
            mContentView.showFooterFailed();
           
        } else {
            final int num = msg.getNodeListList().size();
            LogUtils.i("[+]  返回(" + num + ")条数据");
            // An empty page shows "no more" and does not advance mLastPage, so another pull-up
            // asks for the same page again. An empty first page empties the list.
            if (num == 0) {
                LogUtils.d("[+] 到底儿了");
                mContentView.displayGlobalLoading(View.GONE);
                if (msg.getPage() <= 1)
                    ((HotListAdapter) mContentView.getAdapter()).update(msg.getNodeListList(), false);
                mContentView.showFooterNoMore();
            } else {
                // A page 3 reply with 10 rows is appended and sets mLastPage to 4; a page 1 reply
                // replaces the rows and sets it to 2.
                int currentPage = msg.getPage();
                setLastPage(currentPage + 1);
                mContentView.displayGlobalLoading(View.GONE);
                LogUtils.d("[+] 加载成功");
                // Only this non-empty branch ends the pull-down indicator.
                mContentView.hideTopRefreshLoading(0);
                adapter = (HotListAdapter) mContentView.getAdapter();
                adapter.update(msg.getNodeListList(),currentPage > 1);
            }
        }
    }

    private class HotListAdapter extends BaseAdapter implements
            View.OnClickListener {

        private ArrayList<Api.Node> data = new ArrayList<Api.Node>();

        public HotListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Only swaps or extends rows; didOnLoadDataSuccess keeps the page number.
         */
        public void update(List<Api.Node> stories, boolean append) {
            if (append) {
                data.addAll(stories);
            } else {
                data.clear();
                data.addAll(stories);
            }
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.tab_hot_item, null);
                holder = new ViewHolder();
                holder.total = (TextView) convertView
                        .findViewById(R.id.total);
                holder.tag = (TextView) convertView.findViewById(R.id.tag);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.titleInner = (TextView) convertView.findViewById(R.id.title_inner);
                holder.image = (SmartImageView) convertView
                        .findViewById(R.id.image);

                holder.users = (FlowLayout) convertView
                        .findViewById(R.id.users_layer);
                if (holder.users.getParent() != null) {
                    ViewHelper
                            .setAlpha((ViewGroup) holder.users.getParent(),
                                    0.8f);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder != null) {
                Api.Node item = (Api.Node) getItem(position);
                holder.tag.setText(item.getTag());
                holder.total.setText(item.getNumCollection()+"");
                holder.data = item;
                holder.titleInner.setText("已产生"+( item.getNumGossip()+1)+"条内容");
                holder.title.setText(item.getTitle());

                // Loads the first image's thumbnail unless Wi-Fi-only is on and Wi-Fi is down. In
                // that case the image is cleared so a recycled row does not keep an old picture.
                // Each node needs at least one image.
                if (!mIsOnlyWifi || mIsOnlyWifi && DuoDuoHttpUtils.isWifiConnect(getActivity().getApplicationContext()) )
                mBitmapUtils.display(holder.image,WebApi.getThumb(item.getImglistList().get(0)));
                else
                    holder.image.setImageDrawable(null);


                    // Avatars are rebuilt on every bind because a recycled row still holds its
                    // previous avatars.
                    holder.users.removeAllViews();
                    int s = UIUtils.dip2px(getActivity(), 20);
                    // Each avatar is 20dp square with a quarter of that as margin: 40 px gives 10
                    // px.
                    int margin = s / 4;

                    for (Api.User user : item.getLastUserList()) {
                       
                        String src = user.getUserImg();

                        // Only avatar sources that start with "http" are shown.
                        if( src.startsWith("http")){

                            SmartImageView img = new SmartImageView(
                                    getActivity());
                            img.roundMode();
                            mBitmapUtils.display(img,src);
                            org.apmem.tools.layouts.FlowLayout.LayoutParams params = new org.apmem.tools.layouts.FlowLayout.LayoutParams(s,
                                    s);
                            params.setMargins(margin, margin, 0, margin);
                            holder.users.addView(img, params);
                        }
                    }
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // Dispatches by view id. Audio views handle the click themselves, and head images open
            // UserCenter with the uid from a StoryInfo.Hot tag. Anything else, or a click after
            // the fragment detaches, is ignored.
            switch (view.getId()) {
            case R.id.audio:
                if (getActivity() != null) {
                    ((RecordView) view).onClick(view);
                }
                break;
            case R.id.headimage:
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), UserCenter.class);
                    intent.putExtra("uid", ((StoryInfo.Hot) view.getTag()).uid);
                    startActivity(intent);
                }
                break;
            default:
                break;
            }
        }
    }





	/**
	 * Passes the lifecycle through; unlike TabHotFragment, no analytics page timing is recorded.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

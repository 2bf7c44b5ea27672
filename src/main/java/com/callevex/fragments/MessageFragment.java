/*
 * Lists the user's notices, paged by timestamp, and opens the related detail screen when a row is
 * tapped. requestApi sets the append flag and, for a refresh, resets mLastTimeStamp to 0; getUrl
 * then builds the paged message URL from it. The background reply is posted to mHandler.
 * MyListAdapter.update merges the rows and moves mLastTimeStamp to the last row's ctime, ready for
 * the next pull-up. callback reloads the first page after login.
 */
package com.callevex.fragments;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.DetailsActivity;
import com.callevex.qiba.R;
import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.HttpStream;
import com.callevex.qiba.utils.UIUtils;
import com.callevex.qiba.widget.DDListViewLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import zrc.widget.ZrcListView;

public class MessageFragment extends CallBackFragment implements DDListViewLayout.IDDListViewLayoutCallbacker{

    private boolean mAppend = true;
    private MyListAdapter adapter;
    /**
     * Paging cursor: the ctime of the last notice held, or 0 for the first page.
     */
    public int mLastTimeStamp;
    //请求handler
    private Handler mHandler = new Handler();
    private boolean mIsFromLogin=false;


    public void setLastTimeStamp(int lastTimeStamp) {
        mLastTimeStamp = lastTimeStamp;
    }


    public void didViewLoaded(DDListViewLayout list) {
        requestApi(false);
    }

    /**
     * 获取ListViewAdapter
     */
    protected BaseAdapter getListAdapter() {
        return new MyListAdapter();
    }

    /**
     * 顶部下拉刷新，拉最新
     */
    @Override
    public void onPullDownRefresh(DDListViewLayout self) {
        requestApi(false);
    }

    /**
     * 底部上拉刷新，拉历史
     */
    @Override
    public void onPullUpRefresh(DDListViewLayout list) {
        requestApi(true);
    }

    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
        // Reports the tap to analytics, then opens the node the notice refers to; any failure
        // leaves the click without effect.
        try {
            MobclickAgent.onEvent(getActivity().getApplicationContext(), "tab_my_notice");
            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("id", ((ViewHolder) view.getTag()).data.getNodeId());
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void requestApi(boolean append) {
        LogUtils.d("[!] 加载首页->最热(历史)!" + (append ? " 追加" : ""));
        // A refresh restarts from cursor 0 instead of continuing after the current last row.
        if(!append){
            setLastTimeStamp(0);
        }
        mAppend = append;
        HttpStream.send(this);
    }

    @HttpStream.GET("onRequestFinished")
    public HttpStream.Configer getUrl() {
        String url = WebApi.getPagedUrl(WebApi.urlMyMessage, mLastTimeStamp);
        return new HttpStream.Configer(url, 0, null);
    }


    @HttpStream.BACKGROUND
    public synchronized void onRequestFinished(final Api.Qiba q) {
        LogUtils.d("[+] 数据返回（发现）");
        // The reply is handled on mHandler's looper, so views are not touched from the background
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (q == null) {
                    LogUtils.d("[!] 请求失败啦，咋办");
                    didOnLoadDataFailed();
                } else {
                    // A reply to the first page (cursor 0) replaces the rows; any other appends.
                    mAppend = !WebApi.getPagedUrl(WebApi.urlMyMessage, 0).equals(q.getUrl());
                    Api.NoticeData msg = q.getNoticeData();
                    didOnLoadDataSuccess(msg);
                }
            }
        });
    }


    // 请求结束,成功或者失败
    private void didOnLoadDataFailed() {
        mContentView.displayGlobalLoading(View.GONE);
        LogUtils.d("[-] 加载失败");
        mContentView.hideTopRefreshLoading(0);
        mContentView.showFooterFailed();
    }


    private void didOnLoadDataSuccess(Api.NoticeData msg) {
        // A reply that arrives after the fragment has detached is dropped.
        if (getActivity() == null)
            return;
        mContentView.displayGlobalLoading(View.GONE);
        if (msg == null) {
            didOnLoadDataFailed();
            mContentView.showFooterFailed();
        } else {
            int num = msg.getNoticeListList().size();
            LogUtils.i("[+]  返回(" + num + ")条数据");
            // An empty append means there are no older notices, and the cursor stays where it was.
            // An empty refresh clears the list and sets the cursor to 0.
            if (num == 0 && mAppend) {
                LogUtils.d("[+] 到底儿了");
                mContentView.showFooterNoMore();
            } else {
                mContentView.displayGlobalLoading(View.GONE);
                LogUtils.d("[+] 加载成功");
                mContentView.hideTopRefreshLoading(0);
                adapter = (MyListAdapter) mContentView.getAdapter();
                adapter.update(msg.getNoticeListList(), mAppend);
                mContentView.hideFootLoading();
            }
        }
    }

    public static class ViewHolder {
        public TextView title, body, user;
        public Api.Notice data;
    }

    private class MyListAdapter extends BaseAdapter{
        private ArrayList<Api.Notice> data;

        public MyListAdapter() {
            super();
            data = new ArrayList<Api.Notice>();
        }

        public int getCount() {
            return data.size();
        }

        public void update(List<Api.Notice> stories, boolean append) {
            if (append)
                data.addAll(stories);
            else {
                data.clear();
                data.addAll(stories);
            }
            // Example: after rows with ctime 300, 200 and 150 the cursor becomes 150; an empty
            // list gives 0.
            int last=0;
            if(data.size()>0){
               Api.Notice o=data.get(data.size()-1);
               last=o.getCtime();
            }
            setLastTimeStamp(last);
            notifyDataSetChanged();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.messageitem, null);
                holder = new ViewHolder();
                holder.body = (TextView) view.findViewById(R.id.body);
                holder.title = (TextView) view.findViewById(zrc.widget.R.id.title);
                holder.user = (TextView) view.findViewById(R.id.username);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (holder != null) {
                Api.Notice item = (Api.Notice) getItem(position);
                holder.data = item;

                // Set even when absent (then empty), so a recycled row keeps no earlier notice's text.
                holder.body.setText(item.getContent());
                holder.title.setText(item.getTitle());
                StringBuffer sb = new StringBuffer();

                List<Api.User> users = item.getUserListList();
                for (int i = 0; i < users.size(); i++) {
                    sb.append(users.get(i).getUserName());
                    // Names are joined by commas, and "..." follows the last name when there are
                    // two or more: users A, B and C give "A,B,C...", while a single user gives
                    // "A".
                    if (i == users.size() - 1 && i > 0) {
                        sb.append("...");
                    } else if (i != users.size() - 1) {
                        sb.append(",");
                    }
                }
                // The name part is captured before the message is appended, so it can be passed on
                // by itself, together with the red color resource, for styling.
                String userNames = sb.toString();
                sb.append(item.getMessage());
                holder.user.setText(UIUtils.getSpannableStringBuilder(getActivity().getApplicationContext(), sb.toString(), R.color.red, userNames));
            }
            return view;
        }
    }

    /**
     * 登录之后回调
     */
    @Override
    public void callback() {
        // Reloads only while the fragment is attached to an activity.
        if(getActivity()!=null){
            this.requestApi(false);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Shows a news list filtered by the tag picked in a header, loads pages over HTTP and opens a
 * detail screen for a tapped row. didViewLoaded and the pull gestures call requestApi, which
 * records whether to append and hands the fragment to HttpStream. getUrl then builds the URL from
 * mTag and, when appending, from the ctime of mLastOne. onRequestFinished posts the reply to
 * mHandler, where it moves mLastOne and is merged into MyListAdapter or shown as a failure. A tag
 * change restarts from the first page, and a publish event on the EventBus scrolls to the top and
 * refreshes.
 */
package com.callevex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.image.SmartImageView;
import com.callevex.qiba.DetailsActivity;
import com.callevex.qiba.R;
import com.callevex.qiba.info.Events;
import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.HttpStream;
import com.callevex.qiba.widget.AudioPlayView;
import com.callevex.qiba.widget.DDListViewLayout;
import com.callevex.qiba.widget.TagView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import zrc.widget.ZrcListView;

public class DiscoveryFragment extends TabBaseFragment
        implements DDListViewLayout.IDDListViewLayoutCallbacker, TagView.ITagViewCallbacker {

    /**
     * Set by requestApi for getUrl, then recomputed from the reply's URL before the rows are
     * merged.
     */
    private boolean mAppend = true;
    private MyListAdapter adapter;
    /**
     * Last node of the latest non-empty reply; its ctime is the cursor for the next append. A
     * refresh does not clear it, but getUrl reads it only when appending.
     */
    public Api.Node mLastOne;
    //请求handler
    private Handler mHandler = new Handler();
    //标签视图
    private TagView mTagView;
    /**
     * Tag filter for every request: null until a tag is chosen, empty for the two catch-all names.
     */
    private String mTag;


    /**
     * 获取ListViewAdapter
     */
    protected BaseAdapter getListAdapter() {
        return new MyListAdapter();
    }

    /**
     * 创建视图完成
     */
    public void didViewLoaded(DDListViewLayout list) {
        mTagView = new TagView(getActivity());
        // The TagView is added as a list header, so it scrolls with the rows.
        mContentView.mListView.addHeaderView(mTagView);
        mTagView.setTagCallbacker(this);
        requestApi(false);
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
        // Rows carry a ViewHolder tag; any failure, such as a view without one, is swallowed and
        // the click does nothing.
        try {
            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("id", ((ViewHolder) view.getTag()).data.getId());
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void requestApi(boolean append) {
        LogUtils.d("[!] 加载首页->最新!" + (append ? " 追加" : ""));
        mAppend = append;
        // The fragment itself goes to HttpStream; getUrl's annotation names onRequestFinished as
        // the method that receives the parsed reply.
        HttpStream.send(this);
    }

    @HttpStream.GET("onRequestFinished")
    public HttpStream.Configer getUrl() {
        int ctime=0;
        // Example: appending after a node with ctime 1500 asks for ctime 1500, while a refresh, or
        // an append before any data, asks for 0.
        if(mAppend&& mLastOne!=null){
            ctime=mLastOne.getCtime();
        }
        String url = WebApi.getNewsWithTagUrl(ctime,mTag);
        return new HttpStream.Configer(url, 0, null);
    }


    @HttpStream.BACKGROUND
    public synchronized void onRequestFinished(final Api.Qiba q) {
        LogUtils.d("[+] 数据返回（发现）");
        // The UI work is posted to mHandler, which is bound to the looper of the thread that built
        // the fragment, so list and footer views are not touched from the background thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null result is a failed request: the loading indicators stop and the failure shows.
                if (q == null) {
                    LogUtils.d("[!] 请求失败啦，咋办");
                    didOnLoadDataFailed();
                }  else {
                    // A reply to the first page (cursor 0) replaces the rows; any other appends.
                    mAppend = !WebApi.getNewsWithTagUrl(0, mTag).equals(q.getUrl());
                    Api.HotData msg = q.getHotData();
                    List<Api.Node> list = msg.getNodeListList();
                    if(list!=null&&list.size()>0){
                        // The cursor moves only when the reply has rows, so an empty page does not
                        // lose it.
                        mLastOne=list.get(list.size()-1);
                    }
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


    private void didOnLoadDataSuccess(Api.HotData msg) {
        // A reply that arrives after the fragment has left its activity is dropped.
        if (getActivity() == null)
            return;
        if (msg == null) {
            didOnLoadDataFailed();
            mContentView.showFooterFailed();
        } else {
            mContentView.displayGlobalLoading(View.GONE);
            int num = msg.getNodeListList().size();
            LogUtils.i("[+]  返回(" + num + ")条数据");
            // An empty append means there are no older rows. An empty refresh goes to update
            // instead and clears the list.
            if (num == 0 && mAppend) {
                LogUtils.d("[+] 到底儿了");
                mContentView.showFooterNoMore();
            } else {
                LogUtils.d("[+] 加载成功");
                mContentView.hideTopRefreshLoading(0);
                // The cast relies on the list still holding the MyListAdapter that getListAdapter
                // supplied.
                adapter = (MyListAdapter) mContentView.getAdapter();
                adapter.update(msg.getNodeListList(), mAppend);
                mContentView.hideFootLoading();
            }
        }
    }

    public void beforeLoadTag() {

    }

    public void afterLoaded(List<Api.Tag> tags) {
        // Selects the first loaded tag by name; a null or empty tag list is only logged.
        if (tags != null && tags.size() != 0) {
            mTagView.selectTag(tags.get(0).getTagName());
        }else{
            LogUtils.d("[-] 加载标签失败");
        }
    }

    public void onTagSelectChange(String name, boolean isSelect) {
        // Either catch-all name sends an empty tag, any other name is sent as it is, and the list
        // restarts from cursor 0.
        if(name.equals("其它")||name.equals("全部")){
            mTag="";
        }else{
            mTag=name;
        }
        this.requestApi(false);
    }

    public static class ViewHolder {
        public TextView tag;
        public TextView total;
        public TextView user;
        public TextView summary;
        public TextView title,titleInner;
        public SmartImageView userImg;
        public AudioPlayView audio;
        public Api.Node data;
    }

    /**
     * Keeps the rows in arrival order and also handles taps on each row's audio control.
     */
    private class MyListAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<Api.Node> data;

        public MyListAdapter() {
            super();
            data = new ArrayList<Api.Node>();
        }

        public int getCount() {
            return data.size();
        }

        public void update(List<Api.Node> stories, boolean append) {
            // Appending adds after the existing rows; otherwise the rows are replaced. Both paths
            // then redraw the list.
            if (append)
                data.addAll(stories);
            else {
                data.clear();
                data.addAll(stories);
            }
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
            // A row is inflated and wired once; recycled views reuse the ViewHolder stored in
            // their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.tab_discovery_item, null);
                holder = new ViewHolder();
                holder.total = (TextView) view.findViewById(R.id.total);
                holder.tag = (TextView) view.findViewById(R.id.tag);
                holder.title = (TextView) view.findViewById(zrc.widget.R.id.title);
                holder.titleInner= (TextView) view.findViewById(R.id.title_inner);
                holder.userImg = (SmartImageView) view.findViewById(R.id.user_img);
                holder.user = (TextView) view.findViewById(R.id.user_name);
                holder.summary = (TextView) view.findViewById(R.id.summary);
                // Rounding and the click listener are set only when the row is created, and
                // recycled rows keep them.
                holder.userImg.roundMode();
                holder.audio = (AudioPlayView) view.findViewById(R.id.audio);
                holder.audio.setOnClickListener(this);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (holder != null) {
                Api.Node item = (Api.Node) getItem(position);
                holder.data = item;
                holder.total.setText("" + item.getNumCollection());
                // Example: getNumGossip() of 4 displays 5.
                holder.titleInner.setText("已产生"+(item.getNumGossip()+1)+"条内容");//没有评论的第一条，也是内容
                holder.tag.setText(item.getTag());
                holder.title.setText(item.getTitle());
                holder.user.setText(item.getUser().getUserName());
                holder.summary.setText(item.getContent());
                holder.userImg.setImageUrl(item.getUser().getUserImg());
                holder.audio.setAudioPath(item.getAudio());
            }
            return view;
        }

        /**
         * 列表点击事件处理
         */
        @Override
        public void onClick(View v) {
            // Taps that arrive after the fragment has detached are ignored.
            if (getActivity() == null)
                return;
            switch (v.getId()) {
                // Forwards the tap to the AudioPlayView's own handler, then reports a play event
                // to analytics.
                case R.id.audio:
                    ((AudioPlayView) v).onClick(v);
                    MobclickAgent.onEvent(getActivity(), "tab_new_sing_play");
                    break;
            }
        }
    }

    public void onEventMainThread(Events.PublishEvent newEvent) {
        LogUtils.e("[+] 发布成功，刷新列表");
        // After a successful publish the list scrolls to the top and refreshes, so the newest rows
        // show.
        mContentView.scrollToFirstItem();
        mContentView.onRefresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pairs with the unregister call in onDestroy; between the two, PublishEvent reaches
        // onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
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

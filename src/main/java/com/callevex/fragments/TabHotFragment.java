/*
 * Shows a feed of hot items with a rotating image banner as the list header. didViewLoaded builds
 * the banner and starts two HttpStream requests, banner first and then the list. Each request
 * stores its URL in mCurrentUrl, and getUrl hands that URL over. Replies reach onRequestFinished
 * off the UI thread and are posted to mHandler: hot data goes to the list adapter, whose last
 * row's ctime becomes the cursor for the next pull-up, and index data goes to the banner adapter.
 * The first banner batch starts a Timer that turns pages until onDestroy cancels it.
 */
package com.callevex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.image.SmartImageView;
import com.nineoldandroids.view.ViewHelper;
import com.callevex.qiba.DetailsActivity;
import com.callevex.qiba.MainActivity;
import com.callevex.qiba.R;
import com.callevex.qiba.UserCenter;
import com.callevex.qiba.VoteActivity;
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
import java.util.Timer;
import java.util.TimerTask;

import zrc.widget.ZrcListView;

public class TabHotFragment extends TabBaseFragment implements
        DDListViewLayout.IDDListViewLayoutCallbacker {
    private HotListAdapter adapter;
    private BitmapUtils mBitmapUtils;
    /**
     * Banner page the timer moves to next; changed on the Timer thread and read by the runnable it
     * posts to mHandler.
     */
    private int mIndex;
    private HotAdapter mImagesAddapter;
    private JazzyViewPager mJazzy;
    /**
     * URL for the next HttpStream.send; requestImages and requestApi each set it just before
     * sending, and getUrl returns it.
     */
    private String mCurrentUrl;
    /**
     * Paging cursor for the hot list: 0 asks for the first page, otherwise it holds the ctime of
     * the last row loaded, as set by HotListAdapter.update.
     */
    public int mLastTimeStamp;
    public SharedPreferences mPre;
    /**
     * Read once in didViewLoaded; while true, row thumbnails load only over Wi-Fi.
     */
    private boolean mIsOnlyWifi;



    public void setLastTimeStamp(int time) {
        mLastTimeStamp = time;
    }

    @Override
    public void didViewLoaded(DDListViewLayout list) {
        mBitmapUtils = Utils.getBitmapUtils(getActivity()
                .getApplicationContext());

         // The cast needs the fragment to be attached to a MainActivity.
         mPre = ((MainActivity) getActivity()).getPre();
	        mIsOnlyWifi = Utils.getIsOnlyWifi(getActivity()
	               .getApplicationContext());
        // The banner sits at the top of the list.
        mJazzy = new JazzyViewPager(getActivity());
        // Height is 160dp converted to pixels; AbsListView.LayoutParams is used because the pager
        // becomes a list header view.
        mJazzy.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                UIUtils.dip2px(getActivity(), 160)));
        mImagesAddapter = new HotAdapter();
        mJazzy.setAdapter(mImagesAddapter);
        list.mListView.addHeaderView(mJazzy);
        // The two requests start back to back, and onRequestFinished tells their replies apart by
        // the data each one carries.
        requestImages();
            requestApi(false);

    }

    @Override
    protected BaseAdapter getListAdapter() {
        // Each call gives a fresh, empty adapter; didOnLoadDataSuccess later reaches it through
        // mContentView.getAdapter().
        return new HotListAdapter();
    }



    @Override
    public void onPullDownRefresh(DDListViewLayout self) {
            // Pull-down reloads from cursor 0, so the reply replaces the rows.
            requestApi(false);

    }

    /**
     * Set by requestApi for the cursor, and again by each list reply from its own URL before the
     * reply is shown.
     */
    private boolean mAppend = true;

    @Override
    public void onPullUpRefresh(DDListViewLayout list) {
            // Pull-up asks for rows after the cursor mLastTimeStamp and appends them.
            requestApi(true);

    }

    /**
     * Row views keep these references in their tag so getView can rebind a recycled view without
     * findViewById; data is the node shown, which onItemClick reads.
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
        // Uses the ViewHolder that getView stored as the row's tag; any exception, such as from a
        // view whose tag is not a ViewHolder, is swallowed and the tap does nothing.
        try {
            MobclickAgent.onEvent(getActivity().getApplicationContext(), "tab_hot");
            LogUtils.d("[!] clicked");
            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("id", ((ViewHolder) view.getTag()).data.getId());
            startActivity(intent);

        } catch (Exception e) {

        }
    }

    private void requestImages() {
        LogUtils.d("[!] 加载首页->轮播图!");
        // Its reply carries index data, which goes to the banner adapter.
        mCurrentUrl = WebApi.getHotImagesUrl();
        HttpStream.send(this);
    }

    public void requestApi(boolean append) {
        LogUtils.d("[!] 加载首页->最热(近期)!" + (append ? " 追加" : ""));
        mAppend = append;
        // Resetting the cursor makes a refresh ask for the first page; after rows ending at ctime
        // 1500, a pull-up sends getPagedUrl(urlHot, 1500) while a pull-down sends
        // getPagedUrl(urlHot, 0).
        if (!mAppend)
            setLastTimeStamp(0);
        mCurrentUrl = WebApi.getPagedUrl(WebApi.urlHot, mLastTimeStamp);
        HttpStream.send(this);
    }

    @HttpStream.GET(value = { "onRequestFinished" })
    public HttpStream.Configer getUrl() {
        // Hands HttpStream whatever URL the last request method stored in mCurrentUrl.
        return new HttpStream.Configer(mCurrentUrl, 100000, null);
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
                    if (q.hasHotData()) {
                        final Api.HotData msg = q.getHotData();
                        // A reply to the first page (cursor 0) replaces the rows; any other appends.
                        mAppend = !WebApi.getPagedUrl(WebApi.urlHot, 0).equals(q.getUrl());
                        didOnLoadDataSuccess(msg);
                    }

                    if (q.hasIndexData()) {
                        final Api.IndexData data = q.getIndexData();
                        List<Api.Node> list = data.getNodeListList();
                        // An empty banner list only logs and leaves the pages already shown; a
                        // detached fragment skips the update.
                        if (list == null || list.size() == 0) {
                            LogUtils.d("[-] 首页轮播图片木有~");
                        } else if (getActivity() != null) {
                            mImagesAddapter.update(list);
                        }
                    }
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
        // A reply that arrives after the fragment has left its activity is dropped, since the
        // views and intents below need it.
        if (getActivity() == null) {
            return;
        }

        // A reply with no hot data counts as a failure.
        if (msg == null) {
            didOnLoadDataFailed();
            mContentView.showFooterFailed();
           
        } else {
            final int num = msg.getNodeListList().size();
            LogUtils.i("[+]  返回(" + num + ")条数据");
            // An empty page shows "no more"; it empties the list on a refresh and leaves it
            // untouched on an append.
            if (num == 0) {
                LogUtils.d("[+] 到底儿了");
                mContentView.displayGlobalLoading(View.GONE);
                if (!mAppend)
                    ((HotListAdapter) mContentView.getAdapter()).update(msg.getNodeListList(), false);
                mContentView.showFooterNoMore();
            } else {
                mContentView.displayGlobalLoading(View.GONE);
                LogUtils.d("[+] 加载成功");
                // Only this non-empty branch ends the pull-down indicator.
                mContentView.hideTopRefreshLoading(0);
                adapter = (HotListAdapter) mContentView.getAdapter();
                // update also moves mLastTimeStamp to the last row's ctime, so the next pull-up
                // continues after it.
                adapter.update(msg.getNodeListList(),mAppend);
            }
        }
    }

    /**
     * Banner pages: each node in data becomes one full-size image page, and views are cached by
     * position in mImageViews and reused when the pager asks for that page again.
     */
    private class HotAdapter extends PagerAdapter implements
            View.OnClickListener {
		private ArrayList<Api.Node> data = new ArrayList<Api.Node>();
        private ArrayList<SmartImageView> mImageViews = new ArrayList<SmartImageView>();

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            SmartImageView imageView = null;
            imageView = new SmartImageView(getActivity());
            if (position >= mImageViews.size() || mImageViews.get(position) == null) {
                imageView = new SmartImageView(getActivity());
                mImageViews.add(position, imageView);
            } else {
                imageView = mImageViews.get(position);
            }
            imageView.setTag(this.data.get(position));
            imageView.setOnClickListener(this);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Each banner node needs at least one image URL; the first is shown, stretched to fill
            // the page.
            imageView.setImageUrl(this.data.get(position).getImglistList().get(0));
            // This listener replaces the one set just above, so a tap on a page opens
            // VoteActivity.
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(),VoteActivity.class));
                }
            });
            return imageView;
        }

        public void update(List<Api.Node> images) {
            // Adds banner nodes after those already held and never removes any.
            this.data.addAll(images);
            notifyDataSetChanged();
            // The rotation cycles through all pages loaded so far; only the first batch
            // schedules it on the shared Timer.
            if (this.data.size() == images.size())
                autoScrollImages();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // Takes the page out of the pager but keeps it in mImageViews, so instantiateItem can
            // reuse it.
            container.removeView(mImageViews.get(position));
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // JazzyViewPager may wrap pages in an OutlineContainer
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == obj;
            } else {
                return view == obj;
            }
        }

        @Override
        public void onClick(View view) {
            if (getActivity() == null) {
                return;
            }

            StoryInfo.Images img = (StoryInfo.Images) view.getTag();
            // Type 0 does nothing, 1 records a banner analytics event, and any other value shows a
            // short toast.
            switch (img.type) {
            case 0:
                break;
            case 1:
                MobclickAgent.onEvent(getActivity().getApplicationContext(), "tab_banner");
                break;
            default:
                Toast.makeText(getActivity(), "版本太老拉，请升级客户端吧",
                        Toast.LENGTH_SHORT).show();
                break;
            }

        }
    }

    /**
     * Feed rows; update keeps the paging cursor in step with the last row held.
     */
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

        public void update(List<Api.Node> stories, boolean append) {
            if (append) {
                data.addAll(stories);
            } else {
                data.clear();
                data.addAll(stories);
            }
            // Replacing with rows whose last ctime is 1500 sets the cursor to 1500; an empty list
            // sets 0, so the next pull-up asks for the first page again.
            int last = 0;
            if (data.size() > 0) {
                last = data.get(this.data.size() - 1).getCtime();
            }
            setLastTimeStamp(last);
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

            // A new row view is inflated and its children found once; recycled views reuse the
            // holder kept in their tag.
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
                // The users layer's parent is drawn at 80% opacity.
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
                // The count shown is numGossip plus one, so 4 shows 5.
                holder.titleInner.setText("已产生"+( item.getNumGossip()+1)+"条内容");
                holder.title.setText(item.getTitle());

                // Loads the first image's thumbnail unless Wi-Fi-only is on and Wi-Fi is down. In
                // that case the image is cleared so a recycled row does not keep the previous
                // row's picture. Each node needs at least one image.
                if (!mIsOnlyWifi || mIsOnlyWifi && DuoDuoHttpUtils.isWifiConnect(getActivity().getApplicationContext()) )
                mBitmapUtils.display(holder.image,WebApi.getThumb(item.getImglistList().get(0)));
                else
                    holder.image.setImageDrawable(null);


                    // Avatars are rebuilt on every bind because a recycled row still holds the
                    // avatars of the row it last showed.
                    holder.users.removeAllViews();
                    int s = UIUtils.dip2px(getActivity(), 20);
                    // Each avatar is 20dp square with a quarter of that as margin: 40 px gives 10
                    // px on the top, left and bottom and none on the right.
                    int margin = s / 4;

                    for (Api.User user : item.getLastUserList()) {
                       
                        String src = user.getUserImg();

                        // Only avatar sources that start with "http" are shown; others are
                        // skipped.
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
            // UserCenter with the uid from a StoryInfo.Hot tag. Other ids are ignored, as is any
            // click after the fragment detaches.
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
     * Bound to the Looper of the thread that creates the fragment; replies and timer ticks post
     * their UI work through it.
     */
    private Handler mHandler = new Handler();
    /**
     * One Timer for the banner rotation; after onDestroy cancels it, it takes no new tasks.
     */
    private Timer mTimer = new Timer();

    /**
     * Advances the banner every 3000 ms after an initial 3000 ms delay. The index wraps at the
     * page count, so for 3 pages it goes 1, 2, 0, 1. The timer thread only computes the index, and
     * setCurrentItem runs through mHandler.
     */
    private void autoScrollImages() {
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mIndex++;
                if (mIndex > mImagesAddapter.getCount() - 1) {
                    mIndex = 0;
                }
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                   
                        mJazzy.setCurrentItem(mIndex);
                    }
                });

            }
        }, 3000, 3000);
    }

	@Override
	public void onPause() {
		super.onPause();
		// The page end here and the page start in onResume pair up under the same page name.
		MobclickAgent.onPageEnd("Tab_Hot_Newest_Fragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Tab_Hot_Newest_Fragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The banner rotation ends with the fragment.
		mTimer.cancel();
	}
}

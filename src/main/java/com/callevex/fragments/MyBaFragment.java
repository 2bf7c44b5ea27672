/*
 * Shows a paged list of items fetched from WebApi.urlMyBa in a pull-to-refresh list, using the
 * time stamp of the last loaded item as the paging cursor. First load, pull-down and callback()
 * start over from time stamp 0 and replace the list, while pull-up appends the next page.
 * requestApi sets the cursor and mode, then hands the request to HttpStream, which reads the URL
 * from getUrl. The parsed result arrives in onRequestFinished, is posted to the handler, and is
 * applied to mContentView by the success or failure path.
 */
package com.callevex.fragments;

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
import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.HttpStream;
import com.callevex.qiba.widget.AudioPlayView;
import com.callevex.qiba.widget.DDListViewLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import zrc.widget.ZrcListView;

public class MyBaFragment extends CallBackFragment implements
		DDListViewLayout.IDDListViewLayoutCallbacker {

	private MyListAdapter adapter;

	/**
	 * Paging cursor read by getUrl; 0 means the first page, otherwise it is the ctime of the last
	 * item the adapter holds.
	 */
	public int mLastTimeStamp;

	/**
	 * Decides whether a returned page replaces the adapter's data or is appended to it, and
	 * whether an empty page means the end of the list.
	 */
	private boolean mAppend;
	private Handler mHandler = new Handler();

	public MyBaFragment() {
		super();
		this.mAppend = true;
	}

	// 设置分页的最后时间戳.
	public void setLastTimeStamp(int lastTimeStamp) {
		this.mLastTimeStamp = lastTimeStamp;
	}

	@Override
	public void didViewLoaded(DDListViewLayout list) {
		requestApi(false);
	}

	@Override
	protected BaseAdapter getListAdapter() {
		return new MyListAdapter();
	}

	// 刷新.
	@Override
	public void onPullDownRefresh(DDListViewLayout self) {
		requestApi(false);
	}

	// 翻页.
	@Override
	public void onPullUpRefresh(DDListViewLayout list) {
		requestApi(true);
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position, long id) {
		try {
			MobclickAgent.onEvent(getActivity().getApplicationContext(),
					"tab_my_create");
			Intent intent = new Intent(getActivity(), DetailsActivity.class);
			intent.putExtra("id",
					((ViewHolder) view.getTag()).data.getId());
			startActivity(intent);
		} catch (Exception e) {

		}

	}

	public static class ViewHolder {
		public TextView total;
		public TextView titleInner;
		public TextView tag;
		public SmartImageView userImg;
		public TextView title;
		public TextView user;
		public TextView summary;
		public AudioPlayView audio;
		public Api.Node data;
	}

	/**
	 * Resetting the cursor before send matters because getUrl reads mLastTimeStamp when the
	 * request is built; a refresh that kept the old cursor would fetch an older page instead of
	 * the newest one.
	 */
	public void requestApi(boolean append) {

		LogUtils.d("[!] 加载首页->最热(历史)!" + (append ? " 追加" : ""));
		if (!append) {
			this.mLastTimeStamp = 0;
		}
		this.mAppend = append;
		if (!this.mAppend) {
			setLastTimeStamp(0); // 清除历史
		}
		HttpStream.send(this);
	}

	@HttpStream.GET("onRequestFinished")
	public HttpStream.Configer getUrl() {
		String url = WebApi
				.getPagedUrl(WebApi.urlMyBa, this.mLastTimeStamp);
		return new HttpStream.Configer(url, 0, null);
	}

	/**
	 * Runs off the UI thread. View work is posted to the thread that created the fragment's
	 * Handler. On a null result the loading indicators stop and the failure shows.
	 */
	@HttpStream.BACKGROUND
	synchronized public void onRequestFinished(final Api.Qiba q) {

		LogUtils.d("[+] 数据返回（发现）");
		/* UI线程 */
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (q == null) {
					LogUtils.d("[!] 请求失败啦，咋办");
					didOnLoadDataFailed();
				} else {
					/* 拿到数据 */
					Api.UserNodeData msg = q.getUserNodeData();
					didOnLoadDataSuccess(msg);
				}
			}
		});
	}

	private void didOnLoadDataFailed() {
		mContentView.displayGlobalLoading(ZrcListView.GONE);
		LogUtils.d("[-] 加载失败");
		mContentView.hideTopRefreshLoading(0);
		mContentView.showFooterFailed();
	}

	/**
	 * Returns without touching views when the fragment has no activity. A null message is treated
	 * as a failure. An empty page in append mode only shows the no-more footer and keeps the
	 * cursor. An empty page in replace mode clears the list and resets the cursor to 0 through
	 * update.
	 */
	private void didOnLoadDataSuccess(Api.UserNodeData msg) {
		if (getActivity() == null) {
			return;
		}
		mContentView.displayGlobalLoading(ZrcListView.GONE);

		if (msg == null) {
			didOnLoadDataFailed();
			mContentView.showFooterFailed();
		} else {
			int num = msg.getNodeListList().size();

			LogUtils.i("[+]  返回(" + num + ")条数据");
			// 判断下是否已经到底儿了.
			if (num == 0 && this.mAppend) {
				LogUtils.d("[+] 到底儿了");
				mContentView.showFooterNoMore();
			} else {
				mContentView.displayGlobalLoading(ZrcListView.GONE);
				LogUtils.d("[+] 加载成功");

				mContentView.hideTopRefreshLoading(0);
				// The adapter is read back from the list view rather than kept from
				// getListAdapter, so the instance that was bound is the one updated.
				adapter = (MyListAdapter) mContentView.getAdapter();
				adapter.update(msg.getNodeListList(), this.mAppend);
				mContentView.hideFootLoading();
			}
		}
	}

	@Override
	public void callback() {

		if (getActivity() == null) {
			return;
		}
		requestApi(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class MyListAdapter extends BaseAdapter {

		private ArrayList<Api.Node> data = new ArrayList<Api.Node>();

		@Override
		public int getCount() {
			return this.data.size();
		}

		/**
		 * After merging, the cursor becomes the ctime of the last element. For example, appending
		 * nodes with ctime 500 and 300 sets it to 300, so the next pull-up asks for the page after
		 * 300. An empty list sets it to 0.
		 */
		public void update(List<Api.Node> stories, boolean append) {
			if (append) {
				this.data.addAll(stories);
			} else {
				this.data.clear();
				this.data.addAll(stories);
			}
			int last = 0;
			if (this.data.size() > 0) {
				// 分页的最后时间戳.
				last = this.data.get(this.data.size() - 1).getCtime();
			}
			setLastTimeStamp(last);
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.tab_discovery_item, null);
				holder = new ViewHolder();
				holder.total = (TextView) view.findViewById(R.id.total);
				holder.titleInner = (TextView) view
						.findViewById(R.id.title_inner);
				holder.tag = (TextView) view.findViewById(R.id.tag);
				holder.userImg = (SmartImageView) view
						.findViewById(R.id.user_img);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.user = (TextView) view.findViewById(R.id.user_name);
				holder.summary = (TextView) view.findViewById(R.id.summary);
				holder.userImg.roundMode();
				holder.audio = (AudioPlayView) view.findViewById(R.id.audio);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (holder != null) {
				Api.Node item = (Api.Node) getItem(position);
				holder.data = item;

				holder.total.setText(item.getNumCollection() + "");
				// The count shown is one more than the gossip count; for example, 4 is shown as
				// "已产生5条内容".
				holder.titleInner
						.setText("已产生" + (item.getNumGossip() + 1) + "条内容");

				holder.tag.setText(item.getTag());

				holder.title.setText(item.getTitle());
				holder.user.setText(item.getUser().getUserName());
				holder.summary.setText(item.getContent());
				holder.userImg.setImageUrl(item.getUser().getUserImg());

				holder.audio.setAudioPath(item.getAudio());
			}

			return view;
		}
	}
}

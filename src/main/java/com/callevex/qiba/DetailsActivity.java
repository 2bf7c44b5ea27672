/*
 * Shows one discussion topic: a header with the topic's summary, a paged list of replies under it,
 * and a bullet-comment (danmaku) layer drawn over the list that is polled every 10 seconds and can
 * be posted to. Every request sets the shared mCurrentUrl and calls HttpStream.send; the responses
 * come back through onRequestFinished, which hops to the main thread and branches on whichever
 * payload the response holds. The summary response must arrive first, because it fills mUser and
 * mAttrbute, which the ownership and permission checks read, and it also triggers the favorite
 * lookup and an immediate danmaku fetch. The polling timer is started and stopped from onCreate,
 * onPause, onResume, the danmaku switch and onDestroy.
 */
package com.callevex.qiba;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.image.SmartImageView;
import com.callevex.qiba.info.Events;
import com.callevex.qiba.info.StoryInfoForPublish;
import com.callevex.qiba.info.UserInfo;
import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.BitmapUtil;
import com.callevex.qiba.utils.DDException;
import com.callevex.qiba.utils.DDTimePassComputer;
import com.callevex.qiba.utils.DuoDuoHttpUtils;
import com.callevex.qiba.utils.HttpStream;
import com.callevex.qiba.utils.LoveUtils;
import com.callevex.qiba.utils.MD5Util;
import com.callevex.qiba.utils.Settings;
import com.callevex.qiba.utils.ShareUtils;
import com.callevex.qiba.utils.UIUtils;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.AudioPlayView;
import com.callevex.qiba.widget.DetailListView;
import com.callevex.qiba.widget.ZanView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

@ContentView(R.layout.detail)
public class DetailsActivity extends TitleBarActivity {
	
	/**
	 * Attribute values from the topic node; the checks below compare only against ATTR_PUBLIC, so
	 * any other value counts as private.
	 */
	private static final int ATTR_PUBLIC = 0;
	private static final int ATTR_PRIVATE = 1; //< 私有，他人直播
	
	/**
	 * Cached child views for one reply row, stored as the row view's tag so recycled rows skip the
	 * findViewById calls.
	 */
	public static class ViewHolder {
		public LinearLayout imagesLayer;
		public TextView userName;
		public TextView content;
		public TextView level;
		public SmartImageView user;
		public AudioPlayView audio;
		public ZanView zan;
		public Api.NodeData data;
	}
	@ViewInject(R.id.content_list) DetailListView mContentListView;
	@ViewInject(R.id.load_failed) ViewGroup mLoadFailedView;
	@ViewInject(R.id.sv_danmaku) DanmakuSurfaceView mDanmakuView;
	@ViewInject(R.id.danmu_editor) EditText mDanmuEditor;
	@ViewInject(R.id.danmu_send_btn) ImageButton mDanmuSendButton;
	@ViewInject(R.id.danmu_option_btn) ImageButton mDanmuSwitcher;
	@ViewInject(R.id.bottom) ViewGroup mDanmuWrapper;
	@ViewInject(R.id.share) ImageButton mShareButton;
	private ViewGroup mHeaderView;
	private Handler mHandler = new Handler();
	/**
	 * Topic id read from the "id" intent extra; 0 when the extra is missing, and the danmaku poll
	 * does nothing while it is 0.
	 */
	private int mId;
	private boolean mFavoited;
	/**
	 * Set by requestSummary and cleared once the summary arrives, so a failed response shows the
	 * reload panel only while the header has never loaded.
	 */
	private boolean mNeedShowNoNetPanel;
	private BitmapUtils mBitmapUtils;
	private Api.NodeData mData;
	private DetailAdapter mAdapter;
	/**
	 * Whether the pending list response appends a page or replaces the list; read by renderList
	 * when the response lands.
	 */
	private boolean mAppend;
	/**
	 * Paging cursor: the id of the last reply received, sent with the next append request and
	 * reset to 0 for a full reload.
	 */
	private int mLastGosspidId;
	/**
	 * The URL for the next HttpStream.send; getUrl reads it, so it must be set immediately before
	 * each send.
	 */
	private String mCurrentUrl;
	/**
	 * Danmaku paging cursor, advanced by updateDanmu to the index of the last bullet received so
	 * that each poll asks only for newer ones.
	 */
	private int mDuanmuPage = 0;
	/**
	 * True while the user has switched the danmaku off; the lifecycle methods check it so that
	 * they do not restart polling.
	 */
	private boolean mCloseDanmu = false;
	private BaseDanmakuParser mParser;
	private boolean mHasListen;
	Timer mTimer;
	/**
	 * Topic attribute copied from the summary; compared with ATTR_PUBLIC.
	 */
	private int mAttrbute;
	private Api.User mUser;
    ShareUtils mShareUtils;
    /**
     * Set in onPause so that onResume knows whether it must restart polling and resume the danmaku
     * view.
     */
    boolean mIsDanmuPause = false;
    private boolean mIsDanmuSendding;
    /**
     * Flipped on every layout change of the editor to alternate between the send button and the
     * danmaku switch.
     */
    private boolean mDanmuSendButtonVisible = true;
    /**
     * "Only load images on wifi" setting, refreshed in each onResume and read by renderHeader.
     */
    boolean mIsOnlyWifi = false;
	
	/**
	 * Sets up the views and the danmaku layer, then fires the first requests; parseArguments must
	 * run before requestAll so that mId is set, and ViewUtils.inject must run before any injected
	 * view is used.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		parseArguments();
		ViewUtils.inject(this);
		mAdapter = new DetailAdapter(this);
		mContentListView.initWithAdapter(mAdapter);
		
		mBitmapUtils = Utils.getBitmapUtils(getApplicationContext());
		mContentListView.setBitmapUtils(mBitmapUtils);
		mHeaderView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.detail_header, null);
		mContentListView.addHeaderView(mHeaderView);
		showLoading(10 * 1000);
		setTitleBarTitle("话 题");
		mBar.mLeftbar.setVisibility(View.VISIBLE);
		// The danmaku setup needs the injected editor, buttons and surface view, so it comes after
		// the inject call.
		initDanmuSender();
		initDanmu();
		showFavorite();
		MobclickAgent.onEvent(getApplicationContext(), "detail_view");
		requestAll();
	}
	
	/**
	 * Full reload: summary and first list page together, plus the danmaku poll unless the user has
	 * switched it off.
	 */
	private void requestAll() {
		requestSummary();
		requestList(false);
		// Polling stays off while the user has closed the danmaku.
		if (!mCloseDanmu)
			requestDanmu();
	}
	
	/**
	 * Asks whether the current user has favorited the topic; the answer comes back as
	 * IsCollectionData.
	 */
	private synchronized void requestFavor(int id) {
		mCurrentUrl = WebApi.getUrlIsMark(id);
		HttpStream.send(this);
	}

	private void requestDanmu() {
		// A cancelled Timer cannot be rescheduled, so each start cancels the old timer and creates a
		// new daemon timer. The first poll comes after 10 s, then one every 10 s, on the timer thread.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer(true);
	
		// 创建任务
		TimerTask task = new TimerTask() {
	
		    public void run() {
		    	getDanum();
		    }
		};
	
		// 设置任务计划，启动和间隔时间
		mTimer.scheduleAtFixedRate(task, 10 * 1000, 10 * 1000);
	}
	
	/**
	 * Runs on the timer thread as well as the main thread, hence synchronized together with the
	 * other senders that share mCurrentUrl.
	 */
	private synchronized void getDanum() {
		if (mId != 0) {
			mCurrentUrl = WebApi.getDanmuUrl(mDuanmuPage, mId);
			LogUtils.d("requestDanmu:"+mCurrentUrl);
			HttpStream.send(this);
		}
	}
	
	/**
	 * Converts the server bullets into danmaku items queued relative to the view's current
	 * playback time.
	 */
	private void updateDanmu(List<Api.DanMu> danMus){
		for (int i = 0; i < danMus.size(); i++) {
            Api.DanMu danMu = danMus.get(i);
            // The last element's index becomes the cursor for the next poll; with an empty list
            // the cursor stays unchanged.
            if (i == danMus.size() - 1){
                mDuanmuPage = danMu.getIndex();
            }
			BaseDanmaku danmu = DanmakuFactory.createDanmaku(danMu.getType());
            if (danmu != null) {
                danmu.text = danMu.getText();
                // Empty bullets are skipped, and so is everything while the parser or its
                // displayer is not ready, since the size calculation needs the density.
                if (TextUtils.isEmpty(danmu.text) || mParser==null ||mParser.getDisplayer()==null) {
                    continue;
                }
                danmu.padding = 5;
                danmu.priority = (byte) danMu.getPriority();
                // The server time is in seconds from now; a value of 3 plays the bullet 3000 ms
                // after the view's current time.
                danmu.time = mDanmakuView.getCurrentTime() + danMu.getTime()*1000l;
                // Size scales with screen density minus 0.6; for example a size of 20 at density
                // 2.0 gives 20 × 1.4 = 28.
                danmu.textSize = danMu.getTextSize() * (mParser.getDisplayer().getDensity() - 0.6f);
                // Forcing the alpha byte makes 0x00ff00 arrive as opaque 0xff00ff00, so servers
                // can send plain RGB values.
                danmu.textColor = 0xff000000 | danMu.getTextColor();
                danmu.textShadowColor = 0xff000000 | danMu.getTextShadowColor();
                // A zero border means no border, so the default is left untouched.
                if(danMu.getBorderColor()!=0){
                	danmu.borderColor = 0xff000000 | danMu.getBorderColor();
                }
                
                danmu.isLive = false;
                danmu.duration = new Duration(danMu.getDuration() );
                mDanmakuView.addDanmaku(danmu);
            }
        }
	}
	/**
	 * Shows the user's own bullet locally right away, without waiting for the server to return it
	 * in a later poll.
	 */
	private void sendDanmu(String v) {
		//关闭软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mDanmuEditor.getWindowToken(), 0);
	    BaseDanmaku danmu = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        danmu.text = v;
        danmu.padding = 5;
        danmu.priority = 1;  // 一定会显示, 一般用于本机发送的弹幕
        // Scheduled 200 ms ahead of the current time so that it appears almost at once.
        danmu.time = mDanmakuView.getCurrentTime() + 200;
        // Same density scaling as server bullets: at density 2.0 the base size of 25 gives 35.
        danmu.textSize = 25 * (mParser.getDisplayer().getDensity() - 0.6f);
        danmu.textColor = Color.RED;
        danmu.textShadowColor = Color.WHITE;
        danmu.borderColor = Color.GREEN;
        mDanmakuView.addDanmaku(danmu);
	 }
	
	/**
	 * Prepares the danmaku surface; playback starts only in the prepared callback, once the
	 * parser's data is loaded.
	 */
	private void initDanmu(){
		mDanmakuView = (DanmakuSurfaceView) findViewById(R.id.sv_danmaku);
        DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3);
        if (mDanmakuView != null) {
            mParser = createParser(this.getResources().openRawResource(R.raw.comments));
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                }

                @Override
                public void prepared() {
                    mDanmakuView.start();
                }
            });
            mDanmakuView.prepare(mParser);
            mDanmakuView.showFPS(false);
            mDanmakuView.enableDanmakuDrawingCache(true);
        }
        // Drawing on top with a translucent surface lets the list show through the bullets, and
        // the view does not take clicks meant for the list.
        mDanmakuView.setZOrderOnTop(true);
        mDanmakuView.setClickable(false);
        mDanmakuView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}
	
	/**
	 * Builds the danmaku parser from a raw resource; a null stream yields a parser with no items.
	 */
	private BaseDanmakuParser createParser(InputStream stream) {
        if (stream == null) {
            return new BaseDanmakuParser() {
                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }
        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);
        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        IDataSource<?> dataSource = loader.getDataSource();
        parser.load(dataSource);
        return parser;
    }

	
	private void parseArguments() {
		Intent intent = getIntent();
		mId = intent.getIntExtra("id", 0);
	}
	
	/**
	 * The right title-bar button toggles the favorite: unmark when already favorited, otherwise
	 * mark.
	 */
	@Override
	protected void onTitleBarItemClicked(View v) {
		if (v.equals(mBar.mRightbar)) {
			if (mFavoited) {
				MobclickAgent.onEvent(getApplication(), "detail_book_cancel");
				LogUtils.i("[+] 执行取消收藏操作");
				unFavorite();
			} else {
				MobclickAgent.onEvent(getApplication(), "detail_book");
				LogUtils.i("[+] 执行收藏操作");
				favorite();
			}
		}
	}
	
	/**
	 * Title by ownership and attribute: a public topic is always "话 题"; a private one reads "我的直播"
	 * for the owner and "楼主直播中" for anyone else.
	 */
	private String getMyTitle() {
		String myTitle = "";
		if (check818IsMine()) {
			if (mAttrbute == ATTR_PUBLIC) {
				myTitle = "话 题";
				LogUtils.d("[!] 是我发起的，公开话题 " + mAttrbute);
			} else {
				myTitle = "我的直播";
				LogUtils.d("[!] 是我发起的，私有话题 " + mAttrbute);
			}
		} else {
			if (mAttrbute == ATTR_PUBLIC) {
				myTitle = "话 题";
				LogUtils.d("[!] 是其它人发起的，公开话题 " + mAttrbute);
			} else {
				myTitle = "楼主直播中";
				LogUtils.d("[!] 是其它人发起的，私有话题，楼主直播 " + mAttrbute);
			}
		}
		return myTitle;
	}
	
	/**
	 * True when the viewer owns the topic or the topic is public; as a side effect it also
	 * refreshes the title bar.
	 */
	private boolean check818Right() {
		boolean check = true;
		setTitleBarTitle(getMyTitle());
		if (!check818IsMine()) {
			LogUtils.d(mAttrbute +"/"+ATTR_PRIVATE);
			if (mAttrbute != ATTR_PUBLIC) {
				check = false;
			}
		}
		return check;
	}
	
	/**
	 * False until the summary has set mUser; otherwise compares the topic owner's uid with the
	 * logged-in user's uid.
	 */
	private boolean check818IsMine() {
		boolean check = false;
		if (mUser != null) {
			UserInfo info = Utils.getLoginUser(getApplicationContext());
			LogUtils.i("[!] 检查是不是自己的贴子：" + mUser.getUid() + "/" + info.getUid());
			if (mUser.getUid() == info.getUid()) {
				check = true;
			}
		}
		return check;
	}
	
	/**
	 * Opens the reply composer only when check818Right allows it; replies to another user's
	 * private topic get a toast instead.
	 */
	private void addOne() {
		if (!check818Right()) {
			Toast.makeText(this, "当前贴子不允许楼主以外的人来扒哟~", Toast.LENGTH_SHORT).show();
		} else {
			MobclickAgent.onEvent(getApplication(), "detail_add");
			Intent intent = new Intent(this, FollowTalkActivity.class);
			intent.putExtra("NODE_ID", mId);
			startActivity(intent);
		}

	}
	/**
	 * Sends the bullet to the server, echoes it locally, then clears the editor.
	 */
	private void didPublishDanmu(String v) {
		LogUtils.d("[+] 发送一条弹幕：" + v);
		MobclickAgent.onEvent(getApplication(), "detail_danmu");
        // mId, not mData: the summary may have failed or not yet arrived.
        LoveUtils.sendDanmu(mId+"", "0", DetailsActivity.this, v, null);
		sendDanmu(v);
		mDanmuEditor.setText("");
    }
	/**
	 * Also re-arms the no-network panel flag, because the page is only usable once the summary has
	 * loaded.
	 */
	private synchronized void requestSummary() {
		mNeedShowNoNetPanel = true;
		mCurrentUrl = WebApi.getSummaryUrl(mId);
		HttpStream.send(this);
	}
	
	/**
	 * append=false resets the cursor to 0 to fetch the first page; append=true continues after the
	 * last reply already shown.
	 */
	private synchronized void requestList(boolean append) {
		mAppend = append;
		if (!append) {
			mLastGosspidId = 0;
		}
		mCurrentUrl = WebApi.getDetailListUrl(mId, mLastGosspidId);
		HttpStream.send(this);
	}
	/**
	 * Marking requires a login; unmarking is sent without that check.
	 */
	private synchronized void favorite() {
		if (!Utils.checkLogin(getApplicationContext())) {
			Toast.makeText(this, "你需要登录才能关注哟~", Toast.LENGTH_SHORT).show();
		} else {
			mCurrentUrl = WebApi.getUrlMark(mId);
			HttpStream.send(this);
		}

	}	
	
	private synchronized void unFavorite() {
		mCurrentUrl = WebApi.getUrlUnmark(mId);
		HttpStream.send(this);
	}
	
	/**
	 * The GET annotation names onRequestFinished as the method that receives the response to the
	 * Configer built here.
	 */
	@HttpStream.CACHETIME
    @HttpStream.GET("onRequestFinished")
    public HttpStream.Configer getUrl() {
        // Returns whatever mCurrentUrl holds, so every request method assigns mCurrentUrl right
        // before calling HttpStream.send, synchronized, as the timer thread polls too.
        return new HttpStream.Configer(mCurrentUrl, 0, null);
    }
	
	/**
	 * Handles every response type in one method; the body is posted to mHandler because it touches
	 * views and the call arrives off the main thread.
	 */
	@HttpStream.BACKGROUND
    public synchronized void onRequestFinished(final Api.Qiba q) {
		LogUtils.d("[+] 数据返回（后台线程）");
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				hideLoading();
				mLoadFailedView.setVisibility(View.GONE);
				// A null response means the request failed; the panel and the footer failure show
				// only if the summary has not yet loaded.
				if (q == null) {
					LogUtils.d("[-] 内页请求失败啦。。。");
					if (mNeedShowNoNetPanel) {
						mLoadFailedView.setVisibility(View.VISIBLE);
						LogUtils.e("[+] 此时应该显示底部加载失败！");
						mContentListView.showFooterFailed(); // 如果没有数据，显示底部加载失败
					}
				} else if (q.hasNodeData()) {
					final Api.NodeData data = q.getNodeData();
					mAttrbute = data.getNode().getAttr();
					mUser = data.getNode().getUser();
					renderHeader(data);
					requestFavor(mId);
					getDanum();
					// After the summary has loaded, later failures from list or danmaku calls no
					// longer bring up the reload panel.
					mNeedShowNoNetPanel = false;
				} else {
					if (q.hasIsCollectionData()) {
						mFavoited = (q.getIsCollectionData().getIsCollection() == 1);
						LogUtils.i(mFavoited ? "[!] 已收藏该文章" : "[!] 未收藏该文章");
						showFavorite();
					}

					// Mark or unmark result: the request URL tells which of the two it was, and
					// the state changes only when the status is 1, though the button is redrawn
					// either way.
					if (q.hasCollectionData()) {
						boolean isFav;
						isFav = q.getUrl().contains("uncollection") ? false : true;

						if (q.getStatus() == 1) {
							mFavoited = (isFav == true);
							Toast.makeText(
									DetailsActivity.this,
									DetailsActivity.this.mFavoited ? "关注成功，有新内容会收到通知哦~" : "已取消关注~",
									Toast.LENGTH_SHORT).show();
						}
						showFavorite();
					}

					// Danmaku and reply lists are exclusive branches; a response is taken as one
					// or the other.
					if (q.hasDanMuData()) {
						Api.DanMuData data = q.getDanMuData();
						List<Api.DanMu> datas = data.getDanMuListList();
						updateDanmu(datas);
					}else if (q.hasGossipData()) {
						Api.GossipData data = q.getGossipData();
						int num = data.getGossipListList().size();
						LogUtils.d("[+] 收到" +  num + "条扒一扒");
						// An empty page means the end of the list, so the list is left as it is
						// and only the footer changes.
						if (num == 0) {
							LogUtils.d("[+] 到底儿了");
							mContentListView.showFooterNoMore();
						} else {
							renderList(data);
						}
					}
				}
			}
		});
    }
	
	/**
	 * Title-bar favorite button, red when favorited and white otherwise.
	 */
	private void showFavorite() {
		showRightBar(true, R.string.favor, mFavoited ? Color.RED : Color.WHITE);
	}
	
	/**
	 * Downloads the image to a cache file named by the URL's MD5, so repeated downloads of the
	 * same URL reuse one path.
	 */
	private void displayAndScaleImage(String url, final ImageView imageView) {
		LogUtils.d("[+] 下载并缩放 " + url);
		String fileName = Settings.CachePath + "/" + MD5Util.encode(url);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.download(url, fileName, true, true, new RequestCallBack<File>() {
			
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				LogUtils.d(responseInfo.result.getPath());
				Bitmap bm = BitmapUtil.loadFromFile(responseInfo.result.getPath(), null);
				JniBitmapHolder bitmapHolder = new JniBitmapHolder(bm);
				int width = bm.getWidth();
			    int height = bm.getHeight();
			    int nw = imageView.getWidth();
			    // Height keeps the aspect ratio at the view's width: a 200×100 bitmap in a
			    // 400-pixel view gives 400 × 100 / 200 = 200.
			    int nh = nw * height / width;
			    // Only bitmaps narrower than the view are scaled up, using nearest-neighbour;
			    // wider ones are passed through as they are.
			    if (width < nw) {
			    	bitmapHolder.scaleBitmap(nw, nh, JniBitmapHolder.ScaleMethod.NearestNeighbour);
			    }
			    bm = bitmapHolder.getBitmapAndFree();
				imageView.setImageBitmap(bm);
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
	
	/**
	 * Fills the header from the summary and keeps it in mData, which sharing reads later.
	 */
	private void renderHeader(Api.NodeData data) {
		mData = data;
		TextView title = (TextView) mHeaderView.findViewById(R.id.title);
		SmartImageView userHeadImg = (SmartImageView)mHeaderView.findViewById(R.id.user);
		userHeadImg.roundMode();
		ImageView image = (ImageView)mHeaderView.findViewById(R.id.splash_img);
		TextView summary = (TextView)mHeaderView.findViewById(R.id.summary);
		String url = null;
		if (data.getNode().getImglistCount() > 0) {
			url = data.getNode().getImglistList().get(0);
		}
		if (!TextUtils.isEmpty(url)) {
			// The first image is loaded when the wifi-only setting is off, or when it is on and
			// wifi is connected.
			if (!mIsOnlyWifi || mIsOnlyWifi && DuoDuoHttpUtils.isWifiConnect(getApplicationContext())) {
				displayAndScaleImage(url, image);
			}
		} else {
			image.setVisibility(View.GONE);
		}
		title.setText(data.getNode().getTitle());
		userHeadImg.setImageUrl(data.getNode().getUser().getUserImg());
		summary.setText(data.getNode().getContent());
		UIUtils.dip2px(this, 30);
		List<Api.User> users = mData.getNode().getLastUserList();
		if (users == null || users.size() == 0) {
			// 此时应该报错
			LogUtils.d("[!] 不可能没有用户参加吧");
		} else {
			int totalUser = users.size();
			String label;
			// Label precedence: the permission-based text first, replaced by the owner's text,
			// then by the participant count when there is more than one participant.
			if (check818Right()) {
				label = "只有楼主在扒好寂寞 (*>﹏<*)，快来抢楼吧！";
			} else {
				label = "楼主正在直播中，请保持关注哦~";
			}

			if (check818IsMine()) {
				label = "大家都在期待您的直播，快来更新吧~";
			}

			if (totalUser > 1) {
				label = String.format("有%d人正在讨论，一起来加入吧！", totalUser);
			}
			SpannableString ss = new SpannableString(label);
			// 突出显示人数
			if (totalUser > 1) {
				// The count starts right after the first character; with 12 users the span covers
				// characters 1 to 3, which is "12", drawn red at 1.5×.
				ss.setSpan(new ForegroundColorSpan(Color.RED),1, 1 + (""+totalUser).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new RelativeSizeSpan(1.5f),1, 1 + (""+totalUser).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			TextView floatLayerTitle = (TextView)mHeaderView.findViewById(R.id.float_layer_title);
			floatLayerTitle.setText(ss);
		}
	}
		

	
	/**
	 * Stops the pull-to-refresh indicator after 1000 ms and merges the page into the adapter.
	 */
	private void renderList(Api.GossipData data) {
		mContentListView.hideTopPullLoading(1000);
		mAdapter.update(data, mAppend);
	}
	
	/**
	 * Backs the reply list, handles clicks on audio and thumbnails, and keeps like counts that
	 * survive reloads.
	 */
	private class DetailAdapter extends BaseAdapter implements View.OnClickListener, ZanView.IZanCallbacker {
		
		private Context mContext;
		private ArrayList<Api.Gossip> mData;
		/**
		 * Like counts by reply id; local increments stay here because initTrueLove never
		 * overwrites an existing entry.
		 */
		private HashMap<Integer, Integer> loveCache;
		
		public DetailAdapter(Context context) {
			loveCache = new HashMap<Integer, Integer>();
			mData = new ArrayList<Api.Gossip>();
			mContext = context;
		}
		
		/**
		 * An empty page changes nothing; otherwise the last reply's id becomes the next paging
		 * cursor before the rows are merged.
		 */
		public void update(Api.GossipData data, boolean append) {
			if (data.getGossipListCount() == 0) {
				LogUtils.d("[!] 怎么没有列表信息，如何处理？");
			} else {
				List<Api.Gossip> datas = data.getGossipListList();
				mLastGosspidId = datas.get(datas.size() - 1).getGossipId();
				if (!append) {
					mData.clear();
				}
				mData.addAll(datas);
				if (mData.size() > 0) {
					notifyDataSetChanged();
				}
			}
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds or reuses a row, then rebinds every field, including clearing old thumbnails,
		 * because recycled rows keep the views of earlier items.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.detail_list_item, null);
				holder = new ViewHolder();
				holder.imagesLayer = (LinearLayout) convertView.findViewById(R.id.images_layer);
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.userName = (TextView)convertView.findViewById(R.id.user_name);
				holder.user = (SmartImageView)convertView.findViewById(R.id.user);
				holder.audio = (AudioPlayView)convertView.findViewById(R.id.audio);
				holder.audio.setOnClickListener(this);
				holder.level = (TextView)convertView.findViewById(R.id.level);
				holder.zan = (ZanView)convertView.findViewById(R.id.zan);
				holder.zan.setCallbacker(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			if (holder != null) {
				Api.Gossip item = (Api.Gossip) getItem(position);
				holder.content.setText(item.getContent());
				holder.user.setImageUrl(item.getUser().getUserImg());
				final String user = item.getUser().getUserName();
				String label = String.format("%s/%s", item.getUser().getUserName(), DDTimePassComputer.getPassed(item.getCtime()));
				SpannableString ss = new SpannableString(label);
				// The name is drawn black and everything after the "/" separator at 0.8 size; for
				// a label "name/time" the small span starts at index 5.
				ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, user.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new RelativeSizeSpan(0.8f), user.length() + 1, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.userName.setText(ss);
				int id = item.getGossipId();
				initTrueLove(id, item.getLove());
				holder.zan.setZid(id, getTrueLove(id));
				// Floor label: row 5 shows "5#", with only the "#" shrunk to 0.6 and raised as a
				// superscript.
				String lab = (position + 1) + "#";
				SpannableString levelS = new SpannableString(lab);
 				levelS.setSpan(new RelativeSizeSpan(0.6f),lab.length() - 1, lab.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 				levelS.setSpan(new SuperscriptSpan(),lab.length() - 1, lab.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 				holder.level.setText(levelS);
 				holder.imagesLayer.removeAllViews();
 				holder.audio.setAudioPath(item.getAudio());
				// Thumbnails are 100 dp squares with a right margin of one tenth of their side.
				int sideLength = UIUtils.dip2px(mContext, 100);
				List<String> images = item.getImgList();
				if (images.size() > 0) {
					holder.imagesLayer.setVisibility(View.VISIBLE);
					for (int i = 0; i < images.size(); i++) {
						String thumb = WebApi.getSmallThumb(images.get(i));
						SmartImageView imgView = new SmartImageView(mContext);
						mBitmapUtils.display(imgView, thumb);
						// Each thumbnail is tagged with a one-entry map from its index to the full
						// image list, which onClick unpacks to open the preview.
						HashMap<Integer, List<String>> m = new HashMap<Integer, List<String>>();
						m.put(i, images);
						imgView.setTag(m);
						imgView.setOnClickListener(this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sideLength, sideLength);
						params.rightMargin = sideLength/10;
						holder.imagesLayer.addView(imgView, params);
					}
				} else {
					holder.imagesLayer.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		/**
		 * Audio rows forward the click to the player; any other click comes from a thumbnail and
		 * opens the preview at that image.
		 */
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.audio:
				((AudioPlayView)view).onClick(view);
				MobclickAgent.onEvent(getApplication(), "detail_sing_play");
				break;
				
			default:
				Intent intent = new Intent(DetailsActivity.this, PreviewActivity.class);
				@SuppressWarnings("unchecked")
				HashMap<Integer, List<String>> m = (HashMap<Integer, List<String>>) view.getTag();
				Set<Integer> key = m.keySet();
				Iterator<Integer> iter = key.iterator();
				if (iter.hasNext()) {
					Integer position = iter.next();
					ArrayList<String> imgs = new ArrayList<String>();
					imgs.addAll(m.get(position));
					intent.putExtra("urls", imgs);
					intent.putExtra("postion", position);
				}
				startActivityNoAm(intent);
				break;
			}

		}
		
		/**
		 * Seeds the count from the server only on first sight, so a like counted locally is not
		 * replaced by an older server value.
		 */
		private void initTrueLove(int id, int v) {
			if (loveCache.get(id) == null) {
				LogUtils.i("[+] " + id + "->"  + v + "个赞");
				loveCache.put(id, v);
			}
		}

		/**
		 * Expects initTrueLove to have run for this id first, as getView does before calling it.
		 */
		private int getTrueLove(int id) {
			return loveCache.get(id);
		}

		private void increLove(int id) {
			loveCache.put(id, getTrueLove(id) + 1);
		}

		@Override
		public void onZanSuccess(int id) {
			LogUtils.d("[+] 点赞成功");
			increLove(id);
		}

		@Override
		public void onZanFailed(int id) {
			LogUtils.d("[+] 点赞失败");
		}

	}
	
	/**
	 * Dispatches clicks for the danmaku switch, the send button, the reload panel, sharing and the
	 * editor.
	 */
	@OnClick({R.id.danmu_option_btn, R.id.danmu_send_btn, R.id.load_failed, R.id.share, R.id.danmu_editor})
	public void onDanmuSwitcherClicked(View view) {
		switch (view.getId()) {
		case R.id.danmu_option_btn:
			// Switching off hides and pauses the view and stops polling; switching on resumes the
			// view and starts a fresh timer.
			mCloseDanmu = !mCloseDanmu;
			int id = mCloseDanmu ? R.drawable.dan_off : R.drawable.dan;
			String msg = mCloseDanmu ? "已关闭弹幕" : "已打开弹幕";
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			view.setBackgroundDrawable(getResources().getDrawable(id));
			if (mCloseDanmu) {
				mDanmakuView.setVisibility(View.GONE);
				mDanmakuView.pause();
				mTimer.cancel();
			} else {
				mDanmakuView.setVisibility(View.VISIBLE);
				mDanmakuView.resume();
				requestDanmu();
			}
			break;
		case R.id.danmu_send_btn:
			if (mIsDanmuSendding) {
				Toast.makeText(this, "正在发送弹幕，喝杯茶等等先 - -!!!", Toast.LENGTH_SHORT).show();
				break;
			}
			String v = mDanmuEditor.getText().toString().trim();
			if (TextUtils.isEmpty(v)) {
				Toast.makeText(this, "没有输入弹不出去哟~", Toast.LENGTH_SHORT).show();
			} else {
				didPublishDanmu(v);
			}
			break;
		// Retry after a failure reloads everything with a 10-second loading indicator.
		case R.id.load_failed:
			LogUtils.d("[+] 点击重新加载");
			showLoading(10 * 1000);
			requestAll();
			break;
		case R.id.share:
			// Sharing needs the summary in mData; until it has loaded the click does nothing.
			if (mData != null) {
				if (mShareUtils == null)
				mShareUtils = new ShareUtils(DetailsActivity.this);
				try {
					MobclickAgent.onEvent(getApplication(), "detail_share");
					StoryInfoForPublish publishInfo = new StoryInfoForPublish();
					publishInfo.setContent(mData.getNode().getContent());
					publishInfo.setTitle(mData.getNode().getTitle());
					publishInfo.setId(mId);
					mShareUtils.setPublishInfo(publishInfo);
					mShareUtils.shareall();
				} catch (DDException e) {
					Toast.makeText(DetailsActivity.this, "分享失败，用户数据错误", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Forwards results to the share helper; a finished reply from the composer posts a
	 * PublishEvent, which this activity also receives.
	 */
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        LogUtils.d("onActivityResult");
        if (mShareUtils != null) {
       	 mShareUtils.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == MainActivity.RESULT_FOLLOW_CREATE_DONE) {
            EventBus.getDefault().post(new Events.PublishEvent(Events.PublishEvent.ACTION_FOLLOW));
        }
    }
	/**
	 * The refresh flag and the load-more flag are checked separately, so an event carrying both
	 * triggers both requests.
	 */
	public void onEventMainThread(DetailListView.DetailListViewEvent event) {
		if (event.is818()) {
			addOne();
		} else {
			if (event.isRefresh()) {
				requestList(false);
			}
			if (event.isPullUpToLoadMore()) {
				LogUtils.d("[+] 滑到底了，加载更多！");
				requestList(true);
			}
		}
	}
	
	//< 发布成功后刷新列表
	public void onEventMainThread(Events.PublishEvent event) {
		// Jumps to the end and triggers load more, so the reply just published is fetched after
		// the replies already shown.
		LogUtils.e("[+] 发布成功，刷新列表");
		mContentListView.getListViewLayout().scrollToLastItem();
		mContentListView.getListViewLayout().onLoadMore();
	}
	
	/**
	 * Pauses the danmaku and drops the timer; a cancelled Timer cannot be reused, so onResume
	 * creates a new one.
	 */
	@Override
	protected void onPause() {
		mDanmakuView.pause();
		mIsDanmuPause = true;
		// The timer is null if the danmaku was closed over the last pause.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("DetailsActivity");
	}
	
	/**
	 * Polling restarts only after a pause and only while the danmaku is switched on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Polling stays off while the user has closed the danmaku.
		if (mIsDanmuPause && !mCloseDanmu) {
			requestDanmu();
			mDanmakuView.resume();
			mIsDanmuPause = false;
		}
		mIsOnlyWifi = Utils.getIsOnlyWifi(getApplicationContext());
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("DetailsActivity");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Stops polling and releases the danmaku surface, and unregisters from EventBus to match the
	 * register call in onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mDanmakuView != null) {
            mDanmakuView.release();
        }
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Sets up the editor so that focus brings in the send button and later layout changes swap it
	 * with the danmaku switch.
	 */
	public void initDanmuSender() {
		mDanmuEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view , boolean b) {
				// The first focus change installs the layout listener exactly once.
				if (!mHasListen) {
					mDanmuSendButton.setVisibility(View.VISIBLE);
					mDanmuEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						
						@Override
						public void onLayoutChange(View view, int left, int top, int right,
								int bottom, int oldLeft, int oldTop, int oldRight,
								int oldBottom) {
							// Each layout change shows one of the two buttons and hides the other,
							// then flips the flag for the next change.
							mDanmuSwitcher.setVisibility(mDanmuSendButtonVisible ? View.GONE : View.VISIBLE);
							mDanmuSendButton.setVisibility(mDanmuSendButtonVisible ? View.VISIBLE : View.GONE);
							mDanmuSendButtonVisible = !mDanmuSendButtonVisible;
						}
					});
					mHasListen = true;
				}
			}
		});
	}
}

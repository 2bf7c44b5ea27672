/*
 * Lets a logged-in user write a new topic with a title, a body of up to 800 characters, a voice
 * clip and up to three images, then posts it as a multipart POST to WebApi.urlAdd. The draft lives
 * in the shared CacheHelper mDatas. getDatas refills it from the views, and saveAll writes it to
 * SnappyDB under one key. restoreAll reads it back on create, and it is saved again on typing,
 * image insert, recording stop and destroy. Picked images are scaled on a BackgroundWorkerExecuter
 * thread, stored under Settings.CachePath, and put into the current slot through the main-thread
 * Handler. Posting runs in order: validate, pick a tag in TagActivity, then publish, which clears
 * the draft on success.
 */
package com.callevex.qiba;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easyandroidanimations.library.FadeInAnimation;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.callevex.qiba.info.UserInfo;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.AudioPlayRecoder;
import com.callevex.qiba.utils.BackgroundWorkerExecuter;
import com.callevex.qiba.utils.BackgroundWorkerExecuter.IWorkerDelegate;
import com.callevex.qiba.utils.BackgroundWorkerExecuter.Worker;
import com.callevex.qiba.utils.BitmapUtil;
import com.callevex.qiba.utils.FileUtils;
import com.callevex.qiba.utils.LoveUtils;
import com.callevex.qiba.utils.MD5Util;
import com.callevex.qiba.utils.Settings;
import com.callevex.qiba.utils.SnappyUtils;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.AudioPlayView;
import com.callevex.qiba.widget.UploadImageView;
import com.snappydb.DB;
import com.snappydb.SnappydbException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.creat_by_user_activity)
public class CreateTalkActivity extends TitleBarActivity implements IWorkerDelegate {
	
	/**
	 * Request code for the image picker.
	 */
	public static final int CODE_FOR_CHOOSE_IMAGE =  1983;
	/**
	 * Request code for starting TagActivity, which supplies the tag and follow type sent with the
	 * post.
	 */
	public static final int CODE_FOR_CHOOSE_LABEL =  1987;
	
	/**
	 * SnappyDB key of the single draft; saveAll overwrites it and resetAll deletes it after a
	 * successful post.
	 */
	private static final String DRAFT_CACHE_KEY = "CACHE_DRAFT_PERSONAL";
	
	/**
	 * Worker names; onExecuteBackground switches on them to tell the repeating record timer from
	 * an image scaling job.
	 */
	private static final String WORKER_RECORD     = "录音计时任务";
	private static final String WORKER_SCALE      = "缩放任务"; 
	private static final int MIN_RECORD_TIME       = 1000;
	private static final int MAX_RECORD_TIME       = 60000; // 最长录音60秒
	/**
	 * Limit on the trimmed body length; longer text is cut back in the body's TextWatcher.
	 */
	private static final int MAX_WORDS              = 800;
	
	@ViewInject(R.id.title)
	EditText mTitleEditText;
	
	@ViewInject(R.id.content)
	EditText mBodyEditText;
	@ViewInject(R.id.max_words)
	TextView mMaxWordsTipper;
	@ViewInject(R.id.words_counter)
	TextView mWordsCounter;
	
	@ViewInject(R.id.record_layer)
	ViewGroup mAudioRecorder;
	@ViewInject(R.id.time_counter)
	TextView mTimeCounter;
	@ViewInject(R.id.audio_play)
	AudioPlayView mAudioPlayer;
	
	/**
	 * Follow type and tag returned by TagActivity, sent as the attr and tag fields.
	 */
	private int mFollowAttr;
	@ViewInject(R.id.btn_audio)
	View mRecordBtn;
	
	/**
	 * Set by showRecording and cleared by hideRecording; timer ticks only update the counter while
	 * it is true.
	 */
	private boolean mRecordStarted;
	private long mRecordStartTime;
	
	/**
	 * Draft shared by getDatas, saveAll, valide and publish; getDatas overwrites its fields from
	 * the views on each call.
	 */
	private CacheHelper mDatas;
	private String mTag;
	
	private DB mSnappy;
	
	/**
	 * Slot the next picked image goes into; set when a slot is tapped and filled by
	 * insertUploadedImage.
	 */
	private UploadImageView mCurrentImageView;
	private BackgroundWorkerExecuter mExecutor;
	private AudioPlayRecoder mPlayRecorder;
	/**
	 * Created on the thread that builds the activity and used to move worker results back to the
	 * views.
	 */
	private Handler mHandler = new Handler();
	private int mRecordPassedSecond;
	/**
	 * True while a post is in flight; the title bar's next button is ignored until the request
	 * ends.
	 */
	private boolean mPublishing;
	private UserInfo mUserInfo;
	
	/**
	 * Passed to the recorder as the pitch; stays 0 in this class.
	 */
	private int mPitch = 0;
	/**
	 * Marks that LoginActivity was already launched once, so a second failed check in onResume
	 * finishes instead of looping.
	 */
	private boolean mIsLoginFail = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the @ViewInject fields and binds @OnClick before initViews touches any view.
		ViewUtils.inject(this);

		mDatas = new CacheHelper();
		mPlayRecorder = AudioPlayRecoder.getInstance(this);
		mExecutor =  new BackgroundWorkerExecuter(); mExecutor.start();
		mSnappy = SnappyUtils.Get(this);
		initViews();
	}

	private void initViews() {
		try {
			// A failed draft read stops restoring there, leaving the fresh CacheHelper from
			// onCreate in mDatas.
			restoreAll();
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
		
		mMaxWordsTipper.setText(String.valueOf(MAX_WORDS));
		mBodyEditText.addTextChangedListener(new TextWatcher() {
			
			private boolean done;
			private int count = 0;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Length is taken from the trimmed text, so leading and trailing spaces don't
				// count toward MAX_WORDS.
				String words = s.toString().trim();
				count = words.toCharArray().length;
				done = (count > MAX_WORDS);
				if (done) {
					// Cuts the raw text to its first 800 characters; setText fires this watcher
					// again with the shorter text. For 805 trimmed characters the counter then
					// shows 800.
					mBodyEditText.setText(s.subSequence(0, MAX_WORDS));
					mBodyEditText.setSelection(MAX_WORDS);
					Toast.makeText(getApplicationContext(), "内容不能超过" + MAX_WORDS + "个字", Toast.LENGTH_SHORT).show();
				}
				mWordsCounter.setText(String.valueOf(Math.min(count, MAX_WORDS)));
				// count is recomputed on every call, so the draft is saved only when the trimmed
				// length is a multiple of 3, such as 3, 6 or 9.
				if (count++ % 3 == 0) {
					saveAll();
				}
			}
		});
		
		mBar.mMiddlebar.setText("新话题");
		showRightBar(true, "下一步");
		showLeftBar(true);
		
		// Starts with the recorder panel hidden; this also calls stopRecord, which saves the
		// draft.
		hideRecording();
	}

	private void restoreAll() throws SnappydbException {
		// Throws out to initViews when the draft can't be read, skipping the view restore below.
		mDatas = mSnappy.getObject(DRAFT_CACHE_KEY, CacheHelper.class);
		
		String title = mDatas.title;
		LogUtils.d(mDatas.toString());
		if (title != null && title.length() > 0) {
			mTitleEditText.setText(title);
			mTitleEditText.setSelection(title.length());
		}
		String draft = mDatas.content;
		if (draft != null && draft.length() > 0) {
			mBodyEditText.setText(draft);
			mBodyEditText.setSelection(draft.length());
			// The counter shows the stored length, which is already trimmed because getDatas trims
			// before saving.
			mWordsCounter.setText(String.valueOf(draft.length()));
		}
		// Saved images are shown in slot order; each insert saves the draft again, reading the
		// audio path from the player, so the player gets it first.
		mAudioPlayer.setAudioPath(mDatas.audio);
		showUploadImages(mDatas.images);
	}
	
	private void saveAll() {
		try {
			mSnappy.put(DRAFT_CACHE_KEY, getDatas());
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}
	
	private CacheHelper getDatas() {
		// Title and body are trimmed before storing, so valide and publish check and send trimmed
		// text.
		mDatas.title = mTitleEditText.getText().toString().trim();
		mDatas.content = mBodyEditText.getText().toString().trim();
		mDatas.audio = mAudioPlayer.getAudioPath();
		// The image list is rebuilt on every call, with one map per slot in slot order holding the
		// view id and current path.
		mDatas.images = new ArrayList<HashMap<String, String>>();
		ArrayList<UploadImageView> all = getAllUploadImageView();
		for (UploadImageView v : all) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", String.valueOf(v.getId()));
			map.put("path", v.getImagePath());
			mDatas.images.add(map);
		}
		return mDatas;
	}

	private void showUploadImages(ArrayList<HashMap<String, String>> data) {
		ArrayList<UploadImageView> images = getAllUploadImageView();
		// Draft entries and slots are paired by index; entries past the third and entries with an
		// empty path are skipped.
		for (int i = 0; i < Math.min(data.size(), images.size()); i ++) {
			String path = data.get(i).get("path");
			if (!TextUtils.isEmpty(path)) {
				mCurrentImageView = images.get(i);
				mCurrentImageView.setVisibility(View.VISIBLE);
				insertUploadedImage(path);
			}
		}
	}
	
	private void insertUploadedImage(String path) {
		LogUtils.d("[!] 插入图片 " + path);
		// Ends the loading shown while a picked image was being scaled.
		hideLoading();
		mCurrentImageView.setImage(path);
		ArrayList<UploadImageView> images = getAllUploadImageView();
		int index = images.indexOf(mCurrentImageView);
		// Reveals the slot after this one so another image can be added; the third slot, index 2,
		// has none after it.
		if (images.size() > index + 1) {
			images.get(index + 1).setVisibility(View.VISIBLE);
		}
		saveAll();
	}
	
	/**
	 * Looks the three slots up in mContentView on each call, always in the order image0, image1,
	 * image2, which is the slot order used for saving and restoring.
	 */
	private ArrayList<UploadImageView> getAllUploadImageView() {
		ArrayList<UploadImageView> views = new ArrayList<UploadImageView>();
		views.add((UploadImageView) mContentView.findViewById(R.id.btn_image0));
		views.add((UploadImageView) mContentView.findViewById(R.id.btn_image1));
		views.add((UploadImageView) mContentView.findViewById(R.id.btn_image2));
		return views;
	}

	@Override
	public void onExecuteBackground(Worker worker) {
		// Runs on the executor's thread; every view change is posted to mHandler.
		switch (worker.getName()) {
			case WORKER_RECORD: 
				// Ticks that arrive while no recording runs do nothing.
				if (mRecordStarted) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Shows the seconds passed, then counts up, so the first tick shows
							// 0".
							mTimeCounter.setText(mRecordPassedSecond + "\"");
							mRecordPassedSecond ++;
							// Elapsed time comes from the clock rather than the tick count; at
							// 60000 ms the counter is pinned to 60" and recording stops.
							if (System.currentTimeMillis() - mRecordStartTime >= MAX_RECORD_TIME) {
								mTimeCounter.setText("60\"");
								hideRecording();
							}
						}
					});
				}
				break;
			case WORKER_SCALE:
				InputStream stream = ((ImageScaleWorker) worker).getStream();
				final Uri uri = ((ImageScaleWorker) worker).getUri();
				if (stream == null) { // 这尼玛不可能的
					LogUtils.d("[-] 选图失败，这不可能啊！");
					break;
				}
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The stream is only checked for null and closed; the image is read from the file
				// path the Uri resolves to.
				String origImage = FileUtils.getRealPathFromURI(getApplicationContext(), uri);
				// The cache file is named from an MD5Util encoding of the source path, with a .jpg
				// suffix.
				final String path = Settings.CachePath + "/" + MD5Util.encode(origImage) + ".jpg";
				LogUtils.d("[+] 得到图片：" + origImage + " 即将存至：" + path);
				
				Bitmap bitmap = null;
				try {
					bitmap = BitmapUtil.getCompressedBitmap(origImage, 600);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A source that can't be decoded ends the job after clearing the loading and
				// showing a toast.
				if (bitmap == null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							Toast.makeText(CreateTalkActivity.this, "图片读取失败", Toast.LENGTH_SHORT).show();
						}
					});
					break;
				}
				
				File f = new File(path);
				BitmapUtil.storeImage(bitmap, f);
				
				LogUtils.d("[!] 图片存至：" + path + "(" + (f.length() / 1024) + ")");
				
				// The scale-and-store step below runs when the first store left no file at path or
				// the image is over 600 by 2000, so an oversized image is stored again scaled.
				if (!new File(path).exists() || bitmap.getWidth() > 600 || bitmap.getHeight() > 2000) {
					FileUtils.createDir(Settings.CachePath);
					// 宽*高超过600*2000进行缩放
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					
					// Only an image over 600 wide or 2000 high is scaled; one whose first store
					// failed is stored again unchanged.
					if (width > 600 || height > 2000) {
						LogUtils.d("[+] 太大了，裁切");
						JniBitmapHolder holder = new JniBitmapHolder(bitmap);
						// per is height divided by width; above 1.0 the image is taller than it is
						// wide.
						float per = (float)height / width;
						if (per > 1.0f) { // 是长图
							// 按照2000
							LogUtils.d("[+] 是长图(高>宽)");
							// Width is fit to a 2000 height and capped at 600, and the height
							// follows the ratio. For 1200 by 3000, per is 2.5, 2000 / 2.5 gives
							// 800, capped to 600, and the height becomes 600 * 2.5 = 1500.
							int targetWidth = (int) (2000 / per);
							targetWidth = Math.min(600, targetWidth);
							int targetHeight = (int) (targetWidth * per);
							holder.scaleBitmap(targetWidth, targetHeight , JniBitmapHolder.ScaleMethod.NearestNeighbour);
							LogUtils.i("[!]原图width:" + width + " height:" + height);
							LogUtils.i("[!]缩放比例:" + per + " width:" + targetWidth + " height:" + targetHeight);
						} else { // 宽图按照600
							LogUtils.d("[+] 是宽图(高<宽)");
							// Height is fit to a 600 width and capped at 2000, and the width
							// follows the ratio. For 1200 by 600, per is 0.5, the height becomes
							// 300 and the width 300 / 0.5 = 600.
							int targetHeight = (int) (600 * per);
							targetHeight = Math.min(2000, targetHeight);
							int targetWidth = (int) (targetHeight / per);
							
							holder.scaleBitmap(targetWidth, targetHeight , JniBitmapHolder.ScaleMethod.NearestNeighbour);
							LogUtils.i("[!]原图width:" + width + " height:" + height);
							LogUtils.i("[!]缩放比例:" + per + " width:" + targetWidth + " height:" + targetHeight);
						}
						// Takes the scaled bitmap back from the native holder in place of the
						// original.
						bitmap = holder.getBitmapAndFree();
					}
					
					File file = new File(path);
					BitmapUtil.storeImage(bitmap, file);
					LogUtils.d("[!] 图片存至：" + path + "(" + (file.length() / 1024) + ")");
				}

				// Insertion runs on the main thread and fills mCurrentImageView, the slot tapped
				// before the picker opened.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						insertUploadedImage(path);

					}
				});
				break;
		}
	}

	private void showRecording() {
		// The start time is set before recording begins, so the 60 second limit is measured from
		// here.
		mRecordStarted = true;
		mRecordStartTime = System.currentTimeMillis();
		new FadeInAnimation(mAudioRecorder).animate();
		mRecordPassedSecond = 0;
		mTimeCounter.setText("");
		
		startRecord();

		// The timer worker is created and queued only once; later recordings reuse it, and
		// mRecordStarted decides whether a tick acts.
		if (mTimeCounterWorker == null) {
			mTimeCounterWorker = new TimeCounterWorker(this);
			mExecutor.addWorker(mTimeCounterWorker);
		}
	}

	
	
	private TimeCounterWorker mTimeCounterWorker;
	private void hideRecording() {
		mAudioRecorder.setVisibility(View.GONE);
		mRecordStarted = false;
		mRecordPassedSecond = 0;
		// Every hide, whether from a cancel tap, the audio button or the 60 second limit, stops
		// the recorder and saves the draft.
		stopRecord();
	}

	private void startRecord() {
		LogUtils.d("[+] 录音中");
		try {
			// On an IOException the panel is hidden again, which also clears mRecordStarted.
			mPlayRecorder.startRecord(mPitch, mAudioPlayer);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "文件系统不可用，录音失败", Toast.LENGTH_SHORT).show();
			hideRecording();
		}
	}

	private void stopRecord() {
		mPlayRecorder.stopRecord();
		saveAll();
	}
	
	@Override
	public void onTitleBarItemClicked(View v) {
		if (v.equals(mBar.mRightbar)) {
			// Ignored while a post is in flight, so a second tap can't send it twice.
			if (!mPublishing)
				nextStep();
		}
	}
	
	private void nextStep() {
		// The tag picker opens only after title and body pass valide; publish runs once it
		// returns.
		if (valide()) {
			Intent intent = new Intent(this, TagActivity.class);
			startActivityForResult(intent, CODE_FOR_CHOOSE_LABEL);
		}
	}
	
	
	@OnClick(value = {
			R.id.btn_image0, 
			R.id.btn_image1, 
			R.id.btn_image2,
			R.id.btn_audio,
			R.id.record_layer,
	})
	public void onClicked(View v) {
		LogUtils.d("[+] 上传图片");
		// The tapped slot is remembered so the picked image, which arrives later, goes into it.
		if (v instanceof UploadImageView) {
			showImageChooser();
			mCurrentImageView = (UploadImageView) v;
		}
		
		// The audio button toggles: a tap while recording stops it, otherwise recording starts.
		if (v.equals(mRecordBtn)) {
			LogUtils.d("[+] 录音开始");
			if (mRecordStarted) {
				hideRecording();
				return;
			}
			MobclickAgent.onEvent(getApplicationContext(), "add_sing");
			showRecording();
		}
		
		// Tapping the recorder panel itself also stops the recording.
		if (v.equals(mAudioRecorder)) {
			LogUtils.d("[+] 取消录音");
			hideRecording();
		}
		
	}

	private void showImageChooser() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, CODE_FOR_CHOOSE_IMAGE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked image is opened here only to check that the Uri can be read; an unreadable
		// one is dropped with no message. The stream and Uri then go to an ImageScaleWorker.
		if (resultCode == RESULT_OK) {
			ContentResolver cr = getContentResolver();
			Uri uri = data.getData();
			InputStream stream = null;
			try {
				stream = cr.openInputStream(uri);
			} catch (FileNotFoundException e) {
				return;
			}
			showLoading(5000);
			ImageScaleWorker imageworker = new ImageScaleWorker(this, stream, uri);
			mExecutor.addWorker(imageworker);
		}
		
		if (resultCode == CODE_FOR_CHOOSE_LABEL) {
			// Tag and follow type come from the returned extras; the follow type defaults to 0
			// when absent.
			mTag = data.getStringExtra("标签");
			mFollowAttr = data.getIntExtra("跟贴类型", 0);
			publish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first failed login check opens LoginActivity; if the user comes back still logged
		// out, the activity finishes.
		if (!Utils.checkLogin(getApplicationContext())) {
			if (mIsLoginFail) {
				// 保证不死循环，登陆失败就结束吧！
				mIsLoginFail = false;
				finish();
				return;
			} else {
				mIsLoginFail = true; // 记录一下登录失败
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else {
			mUserInfo = Utils.getLoginUser(getApplicationContext());
		}
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("create_talk_activity");
	}
	
	
	private boolean valide() {
		String reason;
		mDatas = getDatas();
		
		// Both checks use trimmed text from getDatas, and the title is checked first; a 4
		// character title fails with its own message.
		if (mDatas.title.length() < 5) {
			reason = "标题太短啦（最少5字）";
		} else if (mDatas.content.length() < 5) {
			reason = "没有质量的内容不能发布哟!（最少5字）";
		} else {
			return true;
		}
		
		Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
		return false;
	}
	
	private void publish() {
		MobclickAgent.onEvent(getApplicationContext(), "creatnew_submit");
		
		mDatas = getDatas();
		String content  = mDatas.content;
		String audio 	= mDatas.audio;
		
		if (valide()) {
			RequestParams params = LoveUtils.getCookiedParams(this);
			params.addBodyParameter("title", mDatas.title);
			params.addBodyParameter("content", content);
			params.addBodyParameter("attr", "" + mFollowAttr);
			params.addBodyParameter("tag", mTag);
			
			// 如果有声音和图片
			if (!TextUtils.isEmpty(audio)) {
				// The audio file is attached only if it still exists on disk.
				File mp3 = new File(audio);
				if (mp3.exists())
					params.addBodyParameter("audio", new File(audio));
			}
			
			// j counts only attached images, so the names stay consecutive: if slot 1's file is
			// gone, slots 0 and 2 are sent as img[0] and img[1].
			int j = 0;
			for (HashMap<String, String> map : mDatas.images) {
				File pic = new File(map.get("path"));
				if (pic.exists())
					params.addBodyParameter("img[" + (j ++) + "]", pic);
			}
			
			showLoading(60000);
			mPublishing = true;
			// 发布
			new HttpUtils().send(HttpMethod.POST, WebApi.urlAdd, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> info) {
					LogUtils.d("[+] 发布成功，正在判断是否发送成功" + info.result);
					boolean success = false;
					try {
						JSONObject obj = new JSONObject(info.result);
						if (obj.has("status")) {
							// A post counts as sent only when the JSON has a status above 0; a
							// missing status or bad JSON goes to onFailure.
							success = obj.getInt("status") > 0;
						}
					} catch (JSONException e) {
					}
					
					if (success) {
						resetAll();
						Toast.makeText(CreateTalkActivity.this, "发布成功！", Toast.LENGTH_SHORT).show();
						finishAndPostMsg();
						mPublishing = false;
						hideLoading();
					} else {
						// Reuses the failure path, which clears loading and mPublishing so the
						// user can try again.
						this.onFailure(new HttpException("未知错误"), null);
					}
				}

				@Override
				public void onFailure(HttpException e, String s) {
					LogUtils.d("[-] 失败啦" + e.toString() + "/" + s);
					Toast.makeText(CreateTalkActivity.this, "失败啦，再试试看(是否未登录?)", Toast.LENGTH_LONG).show();
					hideLoading();
					mPublishing = false;
				}
			});
		}
	}
	
	private void finishAndPostMsg() {
		// Reports RESULT_NEW_CREATE_DONE to the caller before closing.
		setResult(MainActivity.RESULT_NEW_CREATE_DONE);
		finish();
	}
	
	private void resetAll() {
		mPublishing = false;
		
		mTitleEditText.setText("");
		mBodyEditText.setText("");
		mAudioPlayer.clear();
		// Resets audio and content to empty strings and empties the image list in place.
		mDatas.clear();
		
		// 隐藏除第一张外的其余图片
		ArrayList<UploadImageView> images = getAllUploadImageView();
		// Every slot is cleared, and only the first stays visible, so the next topic starts with
		// one empty slot.
		for (int i = 0; i < images.size(); i ++) {
			UploadImageView im = images.get(i);
			im.clear();
			im.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
		}
		
		try {
			// The stored draft is removed so a later open doesn't restore the posted topic.
			mSnappy.del(DRAFT_CACHE_KEY);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("create_talk_activity");
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mExecutor.destory();
		// A recording still running is stopped, so the microphone is released and the clip kept.
		if (mRecordStarted)
			mPlayRecorder.stopRecord();
		// Saved before SnappyUtils.Close, since saveAll writes through mSnappy.
		saveAll();
		SnappyUtils.Close();
	}

	/**
	 * Stored in SnappyDB as the draft; images holds one map per slot with id and path keys.
	 */
	public static class CacheHelper {
		public String title;
		public String content;
		public String audio;

		public ArrayList<HashMap<String, String>> images;
		
		public void clear() {
			images.clear();
			audio = "";
			content = "";
		}
		
		/**
		 * Used for the debug log in restoreAll; each image map gets its own line.
		 */
		public String toString() {
			String ret = String.format("title : %s\ncontent : %s\naudio : %s\nimages :\n", title, content, audio);
			for (HashMap<String, String> map : images) {
				ret += String.format("  {id : %s path : %s}\n", map.get("id"), map.get("path"));
			}
			return ret;
		}
	}
	
	/**
	 * Carries the picked image's stream and Uri to the WORKER_SCALE branch of onExecuteBackground.
	 */
	private class ImageScaleWorker extends Worker {
		private InputStream mStream;
		private Uri mUri;
		private ImageScaleWorker(IWorkerDelegate delegate, InputStream stream, Uri uri) {
			super(WORKER_SCALE, delegate);
			mStream = stream;
			mUri = uri;
		}
		
		public InputStream getStream() {
			return mStream;
		}
		
		public Uri getUri() {
			return mUri;
		}
	}
	
	/**
	 * Drives the WORKER_RECORD branch of onExecuteBackground with a repeat interval of 1000, which
	 * the counter treats as one second per tick.
	 */
	private static class TimeCounterWorker extends Worker {
		private TimeCounterWorker(IWorkerDelegate delegate) {
			super(WORKER_RECORD, delegate);
			setRepeatInterval(1000);
		}
	}
	
}

/*
 * Acts as a single record-and-play button whose behaviour follows the state number of a
 * SoundTouchClient. onClick branches on the client's current state to play a local or downloaded
 * file, stop playback, stop recording or start a new recording. MainHandler, given to the client,
 * turns each state number it receives in msg.what into a background drawable and starts or stops a
 * progress ring. An ObjectAnimator sweeps that ring's angle and onDraw paints it, stopping a
 * recording once the ring is complete. mPathString is shared by all these paths: recording,
 * setPlayUrl, setPlayPath and downloads set it, and playback reads it.
 */
package com.callevex.qiba.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.R;
import com.callevex.qiba.record.SoundTouchClient;
import com.callevex.qiba.utils.DDException;
import com.callevex.qiba.utils.DuoDuoHttpUtils;
import com.callevex.qiba.utils.MD5Util;
import com.callevex.qiba.utils.Settings;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class RecordView extends ImageButton implements View.OnClickListener, Animatable {

	private String mPathString;
	private Context mContext;
	private SoundTouchClient mClient;
	private boolean mIsReady = false;
	private ObjectAnimator mProgressAnim;
	private boolean mRunning;
	private Paint mPaint;
	/**
	 * Swept angle of the progress ring in degrees, animated from 0 to 365 and read by onDraw.
	 */
	protected float progress = 0;

	private int mProgressColor = Color.WHITE;
	/**
	 * Stroke width of the ring in pixels; also pulled off the radius in onDraw so the stroke fits
	 * the view's width.
	 */
	private int mProgressWidth = 12;
	private String mUrlString;
	private int mPitch = 0;

	/**
	 * Length in milliseconds of one ring sweep while recording; PLAY_TIME is the same for
	 * playback.
	 */
	public static final int RECORD_TIME = 60000;
	public static final int PLAY_TIME = 60000;

	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RecordView);
			mProgressColor = typedArray.getColor(R.styleable.RecordView_progressColor, mProgressColor);
			mProgressWidth = typedArray.getInt(R.styleable.RecordView_progressWidth, 12);
			init(context);
			typedArray.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		if (mPathString != null) {
			mIsReady = true;
		}
		mClient = new SoundTouchClient(new MainHandler());
		// Starts the client in state 6, a state in which onClick does nothing.
		mClient.setState(6);
		setOnClickListener(this);
		setWillNotDraw(false);
		setFocusable(false);
	}

	/**
	 * Lets the animator drive progress; set does not invalidate, so redraws come from the
	 * invalidate loop in onDraw.
	 */
	private Property<RecordView, Float> mProgressProperty = new Property<RecordView, Float>(Float.class, "mprogress") {
		@Override
		public Float get(RecordView object) {
			return object.getProgress();
		}

		@Override
		public void set(RecordView object, Float value) {
			object.setProgress(value);
		}
	};

	private float getProgress() {
		return progress;
	}

	private void setProgress(float value) {
		this.progress = value;
	}

	/**
	 * A running ring is stopped first so its old animator is cancelled before being replaced.
	 */
	private void setupAnimations(int duration) {
		if (isRunning()) {
			stop();
		}
		// The animation runs to 365 while onDraw stops at 360, so the stop is reached before the
		// animator restarts; at 60000 ms that is after about 360 / 365 * 60000 = 59178 ms.
		mProgressAnim = ObjectAnimator.ofFloat(RecordView.this, mProgressProperty, 0, 365);
		mProgressAnim.setInterpolator(new LinearInterpolator());
		mProgressAnim.setDuration(duration);
		mProgressAnim.setRepeatMode(ValueAnimator.RESTART);
		mProgressAnim.setRepeatCount(ValueAnimator.INFINITE);
	}

	/**
	 * A duration of 0 stops the ring; any other value builds a fresh animator and starts it.
	 */
	public void setLoading(int duration) {
		if (duration == 0) {
			stop();
		} else {
			setupAnimations(duration);
			start();
		}
	}

	public void cancelRecord() {
		setState(6);
	}

	public void didRecorded() {
		mClient.stop();
		setState(0);
	}

	public void startlRecord() {
		try {
			// On IOException mPathString keeps its previous value and only a toast is shown.
			mPathString = mClient.start(mPitch);
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(getContext(), "文件系统不可用", Toast.LENGTH_SHORT).show();
		}
	}

	public void setPitch(int mPitch) {
		this.mPitch = mPitch;
	}
	
	/**
	 * Stores the pitch and returns the client's result for re-pitching the current file.
	 */
	public boolean changPitch(int mPitch){
		this.mPitch = mPitch;
		return mClient.changPitch(this.mPitch, mPathString);
	}

	public String getPath() {
		return mPathString;
	}

	public void setState(int state) {
		mClient.setState(state);
	}

	public void setPlayUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
			setState(0);
			// The local file name is the MD5 of the url under Settings.AudioPath, so the same url
			// always maps to the same file and is downloaded only once.
			mPathString = Settings.AudioPath + MD5Util.encode(url);
			mIsReady = true;
			mUrlString = url;
			if (checkAodioFile(mPathString)) {
				mClient.setState(0);
			} else if (DuoDuoHttpUtils.isWifiConnect(mContext.getApplicationContext())) {
				loadAudio(url, false);
			}
		}
	}

	private boolean checkAodioFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	private void loadAudio(String url, final boolean isPlay) {
		if (!TextUtils.isEmpty(url)) {
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.download(url, mPathString, new RequestCallBack<File>() {

				@Override
				public void onSuccess(ResponseInfo<File> info) {
					// Replaces the expected path with the path of the file actually written.
					mPathString = info.result.getAbsolutePath();
					LogUtils.d("mPathString:" + mPathString);
					if (isPlay) {
						try {
							mClient.play(mPathString);
						} catch (DDException e) {
							LogUtils.e("loadAudio");
							playFileIsBad(mPathString);
						}
					}
				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					LogUtils.d("onFailure:" + arg1);
					LogUtils.d("onFailureurl:" + mUrlString);
					// Only a click-started download reset the state to 1, so only then is it put
					// back to 0 to make the button clickable again.
					if (isPlay) {
						mClient.setState(0);
					}
				}
			});
		}
	}

	public void setPlayPath(String string) {
		if (TextUtils.isEmpty(string)) {
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
			mPathString = string;
			mIsReady = true;
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Hiding this view stops playback or recording through stopPlay; visibility changes of
		// parents are ignored.
		if (changedView == this && (visibility == View.INVISIBLE || visibility == View.GONE)) {
			if (mClient.isPlaying() || mClient.isRecording()) {
				mClient.stopPlay();
			}
		}
		super.onVisibilityChanged(changedView, visibility);
	}

	public void setAnimatedBackground(RippleBackground view) {
		mAnimatedBackground = view;
	}

	public void play() {
		try {
			mClient.play(mPathString);
		} catch (DDException e) {
			LogUtils.e("play");
			playFileIsBad(mPathString);
		}
	}

	@Override
	public void onClick(View v) {
		if (mAnimatedBackground != null) {
			mAnimatedBackground.stopRippleAnimation();
		}
		switch (mClient.getState()) {
		// 如果准备好了则播放
		case 0:
		// Both branches below end in break, so these states never fall through into case 3.
		case 4:
		case 5:
			if (!mIsReady) {
				Toast.makeText(mContext, "未准备好", Toast.LENGTH_SHORT).show();
				break;
			} else {
				// A missing file, never downloaded or deleted as bad, switches to state 1 and
				// downloads when a url is set, then plays once the download succeeds.
				if (checkAodioFile(mPathString)) {
					try {
						mClient.play(mPathString);
					} catch (DDException e) {
						LogUtils.e("onClick");
						playFileIsBad(mPathString);
					}
				} else if (!TextUtils.isEmpty(mUrlString)) {
					mClient.setState(1);
					loadAudio(mUrlString, true);
				}
				break;
			}
		// 如果正在播放则暂停
		case 3:
			mClient.stopPlay();
			break;
		// A click while loading (1) or in state 6 does nothing.
		case 1:
		case 6:
			break;
		// 如果正在录音则停止录音
		case 7:
			mClient.stop();
			break;
		// 其他状态则开始录音
		default:
			try {
				mPathString = mClient.start(mPitch);
			} catch (IOException e1) {
				e1.printStackTrace();
				Toast.makeText(getContext(), "文件系统不可用", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * Deleting the file makes checkAodioFile fail on the next click, so a view with a url
	 * downloads it again.
	 */
	private void playFileIsBad(String pathString) {
		Toast.makeText(mContext, "对不起亲录音文件损坏了", Toast.LENGTH_SHORT).show();
		if (!TextUtils.isEmpty(pathString)) {
			File file = new File(pathString);
			file.delete();
		}
	}

	@SuppressLint("NewApi")
	public void setBackgroundCompat(Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(drawable);
		} else {
			setBackgroundDrawable(drawable);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

		// Example: a 200-pixel-wide view with a 12-pixel stroke gives radius 100 - 6 = 94, so the
		// stroke reaches exactly to the edges.
		int radius = centerX - mProgressWidth / 2;

		if (isRunning()) {
			// The paint is made once, on the first frame drawn while running.
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setStrokeWidth(mProgressWidth);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setAntiAlias(true);
			}

			RectF rect = new RectF();
			rect.left = centerX - radius;
			rect.top = centerY - radius;
			rect.right = centerX + radius;
			rect.bottom = centerY + radius;

			mPaint.setColor(Color.RED);
			// A full red circle is drawn first, then the progress arc over it starting at 90
			// degrees, which is the bottom of the circle.
			canvas.drawArc(rect, 0, 360, false, mPaint);

			mPaint.setColor(mProgressColor);
			canvas.drawArc(rect, 90, progress, false, mPaint);

			if (progress >= 360) {
				LogUtils.d("[!] DONE!");
				stop();
				// When the ring completes during recording (state 7), the recording is stopped
				// here rather than by a click.
				if(mClient.getState()==7){
					mClient.stop();
				}
			}
			// Asks for the next frame while running, which is what makes the ring follow the
			// animated progress.
			invalidate();
		}
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public void start() {
		mRunning = true;
		mProgressAnim.start();
		progress = 0;
		invalidate();
	}

	@Override
	public void stop() {
		mRunning = false;
		progress = 0;
		// stop can run before any animator exists, for example from setLoading(0) at the first
		// message.
		if (mProgressAnim != null)
			mProgressAnim.cancel();
		invalidate();
	}

	/***
	 * UI线程处理消息
	 */
	class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Example: state 3 shows the pause drawable and starts a PLAY_TIME ring, state 7 a
			// RECORD_TIME ring with ripples. State 1 sets loading but neither flag, so the ring is
			// left as it was.
			Resources res = getResources();
			Drawable drawable = null;
			boolean loading = false;
			boolean isRecord = false;
			boolean isplay = false;
			if (mAnimatedBackground != null) {
				mAnimatedBackground.stopRippleAnimation();
			}
			switch (msg.what) {
			case 0:
			case 4:
			case 5:
				LogUtils.d("[!] 收到消息：播放完成/准备播放/停止播放");
				drawable = res.getDrawable(R.drawable.look_for_player);
				break;
			case 1:
				LogUtils.d("[!] 收到消息：正在加载");
				drawable = res.getDrawable(R.drawable.look_for_portrait_bg);
				loading = true;
				break;
			case 3:
				LogUtils.d("[!] 收到消息：正在播放");
				drawable = res.getDrawable(R.drawable.look_for_pause);
				loading = true;
				isplay = true;
				break;
			case 6:
				LogUtils.d("[!] 收到消息：准备录音");
				stop();
				drawable = res.getDrawable(R.drawable.look_for_hi);
				break;
			case 7:
				LogUtils.d("[!] 收到消息：正在录音");
				if (mAnimatedBackground != null) {
					mAnimatedBackground.startRippleAnimation();
				}
				drawable = res.getDrawable(R.drawable.look_for_hi);
				loading = true;
				isRecord = true;
				break;
			case 8:
				LogUtils.d("[!] 收到消息：录音完成");
				if (mAnimatedBackground != null) {
					mAnimatedBackground.stopRippleAnimation();
				}
				drawable = res.getDrawable(R.drawable.look_for_player);
				break;
			default:
				drawable = res.getDrawable(R.drawable.look_for_player);
				break;
			}
			if (loading) {
				if (isRecord) {
					setLoading(RECORD_TIME);
				} else if (isplay) {
					setLoading(PLAY_TIME);
				}
			} else {
				setLoading(0);
			}
			setBackgroundCompat(drawable);
			super.handleMessage(msg);
		}
	}

	/**
	 * Optional ripple view; every click and every message stop it, and only state 7 starts it.
	 */
	private RippleBackground mAnimatedBackground;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the client when the view leaves the window, so recording or playback does not
		// outlive it.
		mClient.stop();
	}

}

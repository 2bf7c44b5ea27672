/*
 * A single player and recorder sends play and record requests for list items to a SoundTouchClient
 * and posts each state change on the EventBus as an AudioEvent. Each event carries the current
 * target and that target's path. Remote audio is downloaded once into a cache file named by the
 * MD5 of its URL and is then played from disk. Only one target is current at a time: starting a
 * play or a recording replaces it, and a download that finishes for an older target does not start
 * playback. Since the class is a Handler, posting a CLEAR message to the instance stops playback.
 */
package com.callevex.qiba.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.record.SoundTouchClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class AudioPlayRecoder extends Handler {
	
	@Override
	public void handleMessage(Message msg) {
		// A CLEAR message stops playback on the thread this Handler runs on; other messages go on
		// to the default handling.
		if (msg.what == AudioEvent.CLEAR) {
			stopPlay();
		}
		super.handleMessage(msg);
	}

	/**
	 * An item that can be played or recorded into. Its path is read before playing and is
	 * rewritten with the local cache file or the new recording.
	 */
	public static interface IAudioPlayerRecoder {
		int getId();
		String getAudioPath();
		void setAudioPath(String path);
	}
	
	private Context mContext;
	/**
	 * The current target. Every event posted by trigger is tagged with it, and while it is null no
	 * events are posted.
	 */
	private IAudioPlayerRecoder mTarget; 
	/**
	 * A shared downloader with a 30-second timeout.
	 */
	private static HttpUtils httpUtils = new HttpUtils(30 * 1000);
	private static AudioPlayRecoder instance;
	private SoundTouchClient mSoundTouchClient;
	
	private String mRecordAudioPath;
	
	/**
	 * The first caller's Context is kept for the life of the instance and used for toasts; later
	 * calls ignore their argument. The client is built after the instance exists, so it can be
	 * handed this handler.
	 */
	public static AudioPlayRecoder getInstance(Context context) {
		if (instance == null) {
			instance = new AudioPlayRecoder(context);
			instance.setSoundTouchClient(new SoundTouchClient(instance));
		}
		return instance;
	}
	
	private AudioPlayRecoder(Context context) {
		mContext = context; 
	}
	
	public void setSoundTouchClient(SoundTouchClient client){ 
		mSoundTouchClient = client;
	}
	

	/**
	 * Needs a target set by startPlay or startRecord first; before that mTarget is null and this
	 * throws.
	 */
	public String getAudioPath() {
		return mTarget.getAudioPath();
	}
	
	/**
	 * startPlay rejects targets that are not Views, so a target that was played casts here.
	 */
	public View getTargetView(){
		return (View) mTarget;
	}
	
	/**
	 * An empty path is only logged: no event is posted and nothing plays. A path starting with
	 * http, in any letter case, maps to Settings.AudioPath plus the MD5 of the URL. If that file
	 * exists, the target's path is switched to it and played at once. Otherwise a download starts
	 * and the method returns before playing.
	 */
	public void startPlay(final IAudioPlayerRecoder target) throws Exception {
		if (!(target instanceof View)) throw new Exception("[!] 必须是一个View");
		mTarget = target;
		String path = mTarget.getAudioPath();
		if (TextUtils.isEmpty(path)) { 
			LogUtils.d("[-] 没有mp3，播个毛啊");
		}else{
			if (path.toLowerCase().startsWith("http")) {  
				final String local = Settings.AudioPath + MD5Util.encode(path);
				if (new File(local).exists()==false) {  
					// 下载之
					trigger(AudioEvent.LOADING_AUDIO);
					LogUtils.d("[+] 开始下载 "+path);
					// Downloaded beside the cache path and moved there when complete, so a
					// partial file is never taken for a cached one.
					httpUtils.download(path, local + ".tmp", true, new RequestCallBack<File>() {
						@Override
						public void onSuccess(ResponseInfo<File> fileResponseInfo) {
							LogUtils.d("[+] 下载成功，开始播放 "+local); 
							new File(local + ".tmp").renameTo(new File(local));
							target.setAudioPath(local);
							// Another item was played meanwhile; this one only keeps its file.
							if (target != mTarget) return;
							trigger(AudioEvent.LOAD_AUDIO_SUCCESS);
							didPlay(local);
						}
						
						@Override
						public void onFailure(HttpException e, String errorMsg) {
							LogUtils.d("[-] 下载失败 "+local+" / "+errorMsg); 
							Toast.makeText(mContext, "加载音频文件失败", Toast.LENGTH_SHORT).show();
							// The failure event is tagged with whichever target is current when
							// the download ends, which may be a newer one.
							trigger(AudioEvent.LOAD_AUDIO_FAILED);
						}
					});
					return;
				}else{ 
					mTarget.setAudioPath(local);
				}
			}   
			// Reached for local paths and for remote files already in the cache; in the cached
			// case the target's path now points at the cache file.
			didPlay(mTarget.getAudioPath());  
		}
	}
	
	/**
	 * Any current playback is stopped first, so only one sound plays. A DDException from the
	 * client is reported as END_PLAY, so listeners do not stay in the playing state after
	 * BEFORE_PLAY.
	 */
	private void didPlay(String path) {
		LogUtils.d("[+] 开始播放("+path+")");
		if (mSoundTouchClient.isPlaying()) {
			mSoundTouchClient.stop();
		}
		try {
			trigger(AudioEvent.BEFORE_PLAY);
			mSoundTouchClient.play(path);
			trigger(AudioEvent.ON_PLAYING);
		} catch (DDException e) {
			trigger(AudioEvent.END_PLAY);
			e.printStackTrace();
		}
	}
	
	public void stopPlay(){
		LogUtils.d("[!] 停止播放");				
		if (mSoundTouchClient.isPlaying()) {
			mSoundTouchClient.stopPlay();
		}		
		// END_PLAY is posted even when nothing was playing.
		trigger(AudioEvent.END_PLAY); 
	}
	
	public boolean isPlaying(){
		return mSoundTouchClient.isPlaying();
	}
	
	/**
	 * Playback of the previous target is stopped first, which posts END_PLAY for that target,
	 * before the new target takes over. The path returned by the client is held until stopRecord
	 * hands it to the target.
	 */
	public void startRecord(int pich,IAudioPlayerRecoder target) throws IOException{
		stopPlay();
		mTarget = target; 
		mRecordAudioPath = mSoundTouchClient.start(pich);	
		trigger(AudioEvent.BEFORE_RECORD);
		trigger(AudioEvent.ON_RECORDING);
	}
	
	public void stopRecord(){
		// Nothing recording: the target may be a played item, whose path stays as it is.
		if (!mSoundTouchClient.isRecording()) return;
		// END_RECORD is posted before the recorded path is assigned, so that event still carries
		// the target's old path.
		trigger(AudioEvent.END_RECORD);
		if (mSoundTouchClient.isRecording()) {
			mSoundTouchClient.stop();
		}
		if(mTarget!=null)//代表录音结束，设置录音文件
			mTarget.setAudioPath(mRecordAudioPath);
	}
	
 
	/**
	 * The path is cleared first, so a recording in progress gives the target an empty path rather
	 * than the recorded file.
	 */
	public void stopAll(){
		mRecordAudioPath = "";
		stopRecord();
		stopPlay();
	}
	
	/**
	 * 作为一个中转器，转发播放器的事件
	 * @param state 事件状态
	 */
	private void trigger(int state){ 
		if (mTarget!=null) {
			// The event carries the path read at this moment, so events posted before and after
			// setAudioPath report different paths.
			EventBus.getDefault().post(new AudioEvent(state,mTarget.getAudioPath(),mTarget));
		}
	}
	
    /**
     * BEFORE_PLAY is 0 and the other states run from 1 to 9; listeners compare getAction() against
     * these codes.
     */
    public static class AudioEvent { 
    	public static final  int LOADING_AUDIO = 1; 
    	public static final  int ON_PLAYING = 2; // 正在播放
    	public static final  int END_PLAY = 3 ; //结束播放
    	public static final  int CLEAR = 4 ; // 清除，停止播放
    	public static final  int BEFORE_RECORD = 5 ; // 准备录制
    	public static final  int ON_RECORDING = 6 ; // 正在录制
    	public static final  int END_RECORD = 7 ; // 结束录制
    	public static final  int LOAD_AUDIO_FAILED = 8; //加载音频文件失败
    	public static final  int LOAD_AUDIO_SUCCESS = 9; //加载音频文件成功
    	public static final  int BEFORE_PLAY = 0; // 开始播放
    	public int mState;
    	public String mAudioPath;
    	public IAudioPlayerRecoder mTarget;
        public AudioEvent(int state,String audioPath,IAudioPlayerRecoder target) { 
        	mState = state;
        	mAudioPath = audioPath;
        	mTarget = target;
        } 
        public int getAction(){ 
            return mState;
        }
        public IAudioPlayerRecoder getTarget(){
        	return mTarget;
        }
        public String getAudioPath(){ 
            return mAudioPath;
        }
    }
	
}

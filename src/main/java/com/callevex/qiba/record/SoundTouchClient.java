/*
 * Each instance runs one recording or one playback at a time and reports every change as an empty
 * message whose what is the state code. start creates an encoder thread and a capture thread
 * joined by a queue; stop ends the capture, and the capture thread then tells the encoder to
 * finish. changPitch works only after that encoder thread has ended. play uses the one shared
 * player, and the static sPlaying marks which instance owns it.
 */
package com.callevex.qiba.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.utils.DDException;
import com.callevex.qiba.utils.FileUtils;
import com.callevex.qiba.utils.MediaPlayerHelper;
import com.callevex.qiba.utils.Settings;
import com.todoroo.aacenc.AACEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 录音（AudioRecord 采集 PCM，交给 SoundTouchThread 编码）和播放（MediaPlayerHelper）。
 * 状态通过 handler 发出：0/4/5 可播放或已停止（4 播放完成），1 加载中，3 播放中，6 可录音，7 录音中，8 录音完成
 */
public class SoundTouchClient {

	private static final int SAMPLE_RATE = 16000;
	private static SoundTouchClient sPlaying;
	private Handler mHandler;
	private int mState;
	/**
	 * Volatile because the capture thread polls it while the caller's thread clears it in stop.
	 */
	private volatile boolean mRecording;
	private SoundTouchThread mThread;

	public SoundTouchClient(Handler handler) {
		mHandler = handler;
	}

	public void setState(int state) {
		mState = state;
		mHandler.sendEmptyMessage(state);
	}

	public int getState() {
		return mState;
	}

	/**
	 * 开始录音，返回编码后的文件路径（16kHz 单声道 16 位 PCM 交给 SoundTouchThread）
	 */
	public String start(int pitch) throws IOException {
		// 清除缓存会删掉录音目录
		FileUtils.createDir(Settings.AudioPath);
		String path = Settings.AudioPath + System.currentTimeMillis() + ".aac";
		new File(path).createNewFile();
		final BlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();
		final SoundTouchThread thread = new SoundTouchThread(mHandler, queue);
		thread.setPath(path);
		thread.start();
		mThread = thread;
		mRecording = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size);
				record.startRecording();
				// getMinBufferSize counts bytes and each 16-bit sample takes two, so a 1280-byte
				// minimum gives a 640-sample buffer.
				short[] buffer = new short[size / 2];
				while (mRecording) {
					int n = record.read(buffer, 0, buffer.length);
					// The buffer is reused by the next read, so only the n samples just read are
					// copied into the queue.
					if (n > 0) queue.add(Arrays.copyOf(buffer, n));
				}
				record.stop();
				record.release();
				// Reached only after stop has cleared mRecording and the recorder has been
				// released.
				thread.stopSoundTounch();
			}
		}).start();
		LogUtils.d("[+] 开始录音 " + path);
		setState(7);
		return path;
	}

	/**
	 * 停止录音；没在录音而在播放时停止播放
	 */
	public void stop() {
		if (mRecording) {
			mRecording = false;
			// State 8 is sent at once, before the encoder thread ends, so changPitch can still
			// return false right after.
			setState(8);
		} else if (isPlaying()) {
			stopPlay();
		}
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void play(String path) throws DDException {
		if (path == null || !new File(path).exists()) throw new DDException("[-] 音频文件不存在：" + path);
		// 播放器是共用的，之前占用它的客户端回到停止状态
		if (sPlaying != null && sPlaying != this && sPlaying.isPlaying()) sPlaying.setState(5);
		sPlaying = this;
		MediaPlayer player = MediaPlayerHelper.getInstance();
		try {
			// reset puts the shared player back to idle whatever it was doing, which setDataSource
			// requires.
			player.reset();
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			throw new DDException("[-] 音频文件无法播放：" + path);
		}
		// The listener is replaced on every play, so only the newest owner receives state 4.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				setState(4);
			}
		});
		player.start();
		setState(3);
	}

	public void stopPlay() {
		MediaPlayerHelper.getInstance().stop();
		setState(5);
	}

	public boolean isPlaying() {
		// Follows the last reported state, not the player itself.
		return mState == 3;
	}

	/**
	 * 把上次录下的 PCM 按 2^(pitch/12) 重采样后重新编码到 path；录音还没编码完时返回 false
	 */
	public boolean changPitch(int pitch, String path) {
		if (mThread == null || mThread.isAlive()) return false;
		// Semitones to a speed ratio: pitch 12 gives 2.0, -12 gives 0.5, 0 gives 1.0.
		double rate = Math.pow(2, pitch / 12.0);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (short[] pcm : mThread.getPcm()) {
			short[] out = new short[(int) (pcm.length / rate)];
			// Picks the nearest lower sample: at rate 2.0 a 1000-sample chunk becomes 500 samples
			// taken from 0, 2, 4 and on; at 0.5 it becomes 2000 with each sample twice.
			for (int i = 0; i < out.length; i++) out[i] = pcm[(int) (i * rate)];
			byte[] bytes = Utils.shortToByteSmall(out);
			baos.write(bytes, 0, bytes.length);
		}
		try {
			AACEncoder.pcm2aac(baos.toByteArray(), path);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

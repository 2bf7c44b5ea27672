/*
 * Splash screen: a background thread creates the app's directories and loads the custom typeface,
 * then MainActivity is opened. Two FINISH messages race. A 3-second fallback is posted before the
 * thread starts. When the thread's work is done, it replaces that fallback with a 1-second one.
 * Whichever FINISH is handled first starts MainActivity and finishes the splash.
 */
package com.callevex.qiba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.Settings;
import com.callevex.qiba.utils.UIUtils;

import java.io.File;

public class Splash extends Activity {
	private static final int FINISH = 100;

	private Thread mLoadThread;
	private Handler mTimeCounterHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Created on the main thread, so handleMessage runs on the UI thread even though the
		// worker thread posts to it.
		mTimeCounterHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FINISH:
					try {
						// Clears any other queued FINISH before navigating. Interrupting the
						// worker has effect only if it is still running, and any exception here is
						// ignored.
						mTimeCounterHandler.removeMessages(FINISH);
						mLoadThread.interrupt();
					} catch (Exception e) {

					}
					Intent intent = new Intent(Splash.this, MainActivity.class);
					startActivity(intent);
					finish();
					break;
				}
			}

		};
		WebApi.getGlobalCookieStr(this);
		startLoadThread();
	}

	private void startLoadThread() {
		mLoadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 创建所需文件夹
				File rootFile = new File(Settings.rootPath);
				if (!rootFile.exists()) {
					// mkdir creates one level only, so each directory's parent must already exist.
					rootFile.mkdir();
				}
				File audioFile = new File(Settings.AudioPath);
				if (!audioFile.exists()) {
					audioFile.mkdir();
				}
				File cacheFile = new File(Settings.CachePath);
				if (!cacheFile.exists()) {
					cacheFile.mkdir();
				}
				File snappyFile = new File(Settings.SnappyPath);
				if (!snappyFile.exists()) {
					snappyFile.mkdir();
				}
				UIUtils.getCustomTypeFace(Splash.this);
				// Drops the pending 3-second fallback and schedules FINISH 1 second from now. If
				// the work takes 200 ms, the splash ends at about 1.2 s. If it takes over 3 s, the
				// fallback fires first.
				mTimeCounterHandler.removeMessages(FINISH);
				mTimeCounterHandler.sendEmptyMessageDelayed(FINISH, 1000);
			}
		});
		mTimeCounterHandler.sendEmptyMessageDelayed(FINISH, 3000);
		mLoadThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}

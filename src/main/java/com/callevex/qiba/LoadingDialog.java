/*
 * Shows a modal spinner dialog and hides it after a timeout. showLoadingDiaLog shows the dialog
 * and schedules a delayed message to its own Handler, and hideLoadingDiaLog hides it early and
 * cancels that message. The layout, text view and endless rotation are set up in onCreate, which
 * runs when the dialog is first shown.
 */
package com.callevex.qiba;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;

public class LoadingDialog extends Dialog {

	private Context mContext;

	public static final String TIMEOUT = "超时";

	/**
	 * Any message hides the dialog; only what 0, sent after the timeout delay, is used.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			hide();
			LogUtils.d("hideLoadingDiaLoghandleMessage");
			super.handleMessage(msg);
		}

	};

	public LoadingDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		this.mContext = context;
	}

	public void showLoadingDiaLog(int timeOut) {

		// Showing the dialog again first cancels the earlier timeout, so the new timeOut counts
		// from now.
		if (isShowing()) {
			hideLoadingDiaLog();
		}

		show();

		mHandler.sendEmptyMessageDelayed(0, timeOut);
	}

	public void hideLoadingDiaLog() {
		if (isShowing()) {
			LogUtils.d("hideLoadingDiaLog");
			mHandler.removeMessages(0);
			hide();
		}
	}

	public void setText(String text) {
		// tvInfo is assigned in onCreate, so the dialog must have been shown once before this is
		// called.
		tvInfo.setText(text);
	}

	ImageView mLoadingCircle;

	Animation mRotateAnim;

	TextView tvInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loading_dialog);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		initViews(mContext);

		setCanceledOnTouchOutside(false);

		setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				// Returning true consumes every key, Back included, so only the timeout or
				// hideLoadingDiaLog closes the dialog.
				return true;
			}
		});

	}

	private void initViews(Context context) {
		mLoadingCircle = (ImageView) findViewById(R.id.loadingImag);
		mRotateAnim = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnim.setDuration(1500);
		LinearInterpolator lin = new LinearInterpolator();
		mRotateAnim.setInterpolator(lin);
		// The spinner turns while shown.
		mRotateAnim.setRepeatCount(Animation.INFINITE);
		mLoadingCircle.startAnimation(mRotateAnim);
	}

}

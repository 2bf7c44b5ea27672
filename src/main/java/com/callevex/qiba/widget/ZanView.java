/*
 * Implements a like button made of a count label and an icon: a touch fades the view in, and a
 * click sends a like request for the current item id through LoveUtils if the user is logged in.
 * One RequestCallBack, built in the constructor, handles every response. A success switches the
 * icon on and adds one to the label, and a failure resets the icon. Both only act when a
 * callbacker is set, so setZid and setCallbacker should come before any click.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.easyandroidanimations.library.FadeInAnimation;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.R;
import com.callevex.qiba.utils.LoveUtils;
import com.callevex.qiba.utils.Utils;

public class ZanView extends FrameLayout implements View.OnClickListener {

	private IZanCallbacker mZanCallbacker;
	private TextView mLabel;
	private RadioButton mIcon;

	public static interface IZanCallbacker {
		public void onZanSuccess(int zid);

		public void onZanFailed(int zid);
	}

	public void setCallbacker(IZanCallbacker zanCallbacker) {
		mZanCallbacker = zanCallbacker;
	}

	public ZanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		View v = LayoutInflater.from(mContext).inflate(R.layout.zan, null);
		addView(v);
		mLabel = (TextView) v.findViewById(R.id.zan_label);
		mIcon = (RadioButton) v.findViewById(R.id.zan_icon);
		// Any reply body that contains "-1" anywhere is treated like a network failure and goes
		// through onFailure with null arguments.
		mCallbacker = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (null != mZanCallbacker) {
					mZanCallbacker.onZanFailed(mZid);
					setOff();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (null != mZanCallbacker) {
					LogUtils.d("[+] 点赞(" + mZid + ") : " + arg0.result);
					if (arg0.result.contains("-1")) {
						onFailure(null, null);
					} else {
						mZanCallbacker.onZanSuccess(mZid);
						setOn();
						// The label must hold a plain integer. For example, "7" becomes "8"
						// locally, without refetching the count.
						String n = mLabel.getText().toString().trim();
						mLabel.setText(("" + (Integer.parseInt(n) + 1)));
					}
				}
			}
		};
		setOnClickListener(this);
	}

	private int mZid = -1;
	private RequestCallBack<String> mCallbacker;
	private Context mContext;
	private boolean isChecked;

	/**
	 * Changing the id always shows the icon as off, so a reused view doesn't keep the last item's
	 * state.
	 */
	public void setZid(int zid) {
		mZid = zid;
		setOff();
	}

	public void setZid(int zid, int zans) {
		setZid(zid);
		mLabel.setText(("" + zans));
	}

	public void setOn() {
		mIcon.setBackgroundResource(R.drawable.zan_on);
	}

	public void setOff() {
		mIcon.setBackgroundResource(R.drawable.zan);
	}

	private void doLove() {
		LogUtils.d("[+] 点赞+1");
		if (!Utils.checkLogin(mContext)) {
			Toast.makeText(mContext, "登录后才可以点赞哟~", Toast.LENGTH_SHORT).show();
		} else {
			// Ids are sent as strings. An unset id goes out as "-1".
			LoveUtils.love("" + mZid, "" + Utils.getLoginUser(mContext).getUid(),
					mContext, mCallbacker);

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			FadeInAnimation fadeInAnimation = new FadeInAnimation(this);
			fadeInAnimation.animate();
			break;
		}
		// Passing the event on to super keeps click handling, and so onClick, working after the
		// animation starts.
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		doLove();
		isChecked = true;
	}
}

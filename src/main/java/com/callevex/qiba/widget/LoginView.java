/*
 * Holds one activity, one callback and the panel it last inflated. creatView builds the panel and
 * its button; onActivityResult reports a login only while that panel is attached and the stored
 * login check passes.
 */
package com.callevex.qiba.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callevex.qiba.LoginActivity;
import com.callevex.qiba.R;
import com.callevex.qiba.utils.DDException;
import com.callevex.qiba.utils.UIUtils;
import com.callevex.qiba.utils.Utils;

/**
 * The login panel shown over MyCenter while nobody is logged in. Its button opens LoginActivity;
 * the result of that, or of any other screen that logged in (such as settings), comes back through
 * the activity's onActivityResult.
 */
public class LoginView {

	private Activity mActivity;
	private LoginCallBack mCallBack;
	/**
	 * The panel last made. A login is reported only while it is showing, because loginBack removes
	 * it without checking; once removed, later results do not report the login twice.
	 */
	private View mView;

	/**
	 * A null activity or callback throws before anything is stored; a second call replaces the
	 * earlier activity, callback and panel.
	 */
	public View creatView(Activity activity, LoginCallBack callBack) throws DDException {
		if (activity == null || callBack == null) {
			throw new DDException("LoginView needs an activity and a callback");
		}
		mActivity = activity;
		mCallBack = callBack;
		// Inflated without a parent, so the XML root's layout params are dropped; the next line
		// sets them instead.
		View view = mView = LayoutInflater.from(activity).inflate(R.layout.login_view, null);
		// Fills the page, so the profile under it stays hidden until login.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.findViewById(R.id.login_view_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened for a result (request code 0), which MainActivity hands back to onActivityResult.
				UIUtils.startActivityWithAnim(mActivity, new Intent(mActivity, LoginActivity.class));
			}
		});
		return view;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored: a cancelled LoginActivity still counts when the
		// stored login shows someone logged in.
		if (mView != null && mView.getParent() != null && Utils.checkLogin(mActivity)) {
			mCallBack.loginBack(true);
		}
	}

	public interface LoginCallBack {
		void loginBack(boolean isLogin);
	}
}

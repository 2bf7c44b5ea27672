/*
 * Shows the settings screen: a user row and login row, links to message settings, about and
 * feedback, a toggle for the "onlywifishow" preference, a readout of the cache size with a clear
 * action, and a logout button. onCreate must load the default preferences before calling
 * bindViews, because bindViews reads the switch state from them. Every clickable row goes through
 * onClick into click, which dispatches on the view id. onResume reloads the logged-in user and
 * shows the logout button only while logged in, and the logout dialog removes the stored login
 * keys.
 */
package com.callevex.qiba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.callevex.qiba.info.UserInfo;
import com.callevex.qiba.utils.FileUtils;
import com.callevex.qiba.utils.Settings;
import com.callevex.qiba.utils.SnappyUtils;
import com.callevex.qiba.utils.UIUtils;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.Switcher;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 设置
 */
public class SettingActivity extends TitleBarActivity implements View.OnClickListener {
	private SharedPreferences mPre;
	private TextView mName;
	private LinearLayout mUser, mLogin;
	private RelativeLayout mMegsetting, mAbout, mClear, mFeedback;
	private Button mOut;
	private TextView mClearSize;
	private SmartImageView mUser_img;
	private Switcher mWifiSw;
	UserInfo mUserInfo;

	private void bindViews() {
		mUser = (LinearLayout) findViewById(R.id.user);
		mUser_img = (SmartImageView) findViewById(R.id.user_img);
		mUser_img.roundMode();
		mName = (TextView) findViewById(R.id.user_name);
		mLogin = (LinearLayout) findViewById(R.id.login_div);

		mMegsetting = (RelativeLayout) findViewById(R.id.megsetting);
		mAbout = (RelativeLayout) findViewById(R.id.about);
		mClear = (RelativeLayout) findViewById(R.id.clear);
		mFeedback = (RelativeLayout) findViewById(R.id.feedback);
		mOut = (Button) findViewById(R.id.out);
		mClearSize = (TextView) findViewById(R.id.clearsize);

		mUser.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mMegsetting.setOnClickListener(this);
		mClear.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		mOut.setOnClickListener(this);
		mAbout.setOnClickListener(this);

		mWifiSw = (Switcher) findViewById(R.id.wifisw);
		// The switch starts from the stored value, or off when the key is absent, and each toggle
		// is written back with commit, so it is saved at once.
		mWifiSw.setSwitchState(mPre.getBoolean("onlywifishow", false));
		mWifiSw.setOnSwitchListener(new Switcher.OnSwitchListener() {
			@Override
			public void onSwitched(View v, boolean isSwitchOn) {
				mPre.edit().putBoolean("onlywifishow", isSwitchOn).commit();
			}
		});

		// Shows the summed size of everything under the root data directory, or "0" when that
		// directory does not exist yet.
		File file = new File(Settings.rootPath);
		if (null != file && file.exists())
			mClearSize.setText(FormetFileSize(FileUtils.countDirSize(file)));
		else
			mClearSize.setText("0");

		setTitleBarTitle("设 置");

	}

	/**
	 * 转换文件大小
	 */
	public String FormetFileSize(long fileS) {// 转换文件大小
		// Picks the largest unit whose threshold (1024, 1024², 1024³) the size reaches, divides by
		// it and keeps two decimals. For example, 1536 becomes 1536/1024 = 1.5, shown as "1.50K",
		// and 512 becomes "512.00B". The "#" pattern drops a leading zero, so 0 gives ".00B".
		DecimalFormat df = new DecimalFormat("#.00");// 取精度
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		mPre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		bindViews();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("SettingFragment");
		super.onPause();
	}

	@Override
	protected void onTitleBarItemClicked(View v) {

	}

	@Override
	public void onResume() {
		// Reloaded on every resume so the uid passed to UserCenter reflects a login made on
		// another screen.
		mUserInfo = Utils.getLoginUser(getApplicationContext());
		if (Utils.checkLogin(getApplicationContext())) {
			mOut.setVisibility(View.VISIBLE);
		} else {
			mOut.setVisibility(View.GONE);
		}
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("SettingFragment");
		super.onResume();
	}

	private int getLoginUserId() {
		// 0 stands for "no logged-in user".
		return mUserInfo != null ? mUserInfo.getUid() : 0;

	}

	public void click(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.user:
			intent = new Intent(SettingActivity.this, UserCenter.class);
			intent.putExtra("uid", getLoginUserId());
			startActivity(intent);
			break;
		case R.id.login_div:
			intent = new Intent(SettingActivity.this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.feedback:
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.megsetting:
			intent = new Intent(this, MessageSetting.class);
			UIUtils.startActivityWithAnim(this, intent);
			break;
		case R.id.clear:
			// Deletes the whole root directory and recreates it empty, so later writes still have
			// their parent folder. The size label is blanked, not recounted.
			SnappyUtils.destory();
			FileUtils.deleteDir(Settings.rootPath);
			new File(Settings.rootPath).mkdir();
			mClearSize.setText("");
			break;
		case R.id.about:
			intent = new Intent(this, About.class);
			UIUtils.startActivityWithAnim(this, intent);
			break;
		case R.id.out:
			showOut();
			break;
		default:
			break;
		}
	}

	private void showOut() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("亲你真的要走吗");
		// The negative button ("走") confirms logout. It removes the five login keys from the
		// default preferences and hides the button. mUserInfo keeps the old user until the next
		// onResume.
		builder.setNegativeButton("走", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = mPre.edit();
				editor.remove("token");
				editor.remove("userid");
				editor.remove("userimg");
				editor.remove("username");
				editor.remove("sex");
				editor.commit();
				dialog.dismiss();
				mOut.setVisibility(View.GONE);
			}
		});
		builder.setPositiveButton("不走", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View view) {
		// All registered views share this single listener, which forwards to click.
		click(view);
	}
}

/*
 * Notification settings screen with three switches, each mirrored to a boolean key in the default
 * shared preferences. initViews restores the stored states and then attaches this activity as
 * listener, and onSwitched writes each change synchronously with commit. Analytics session and
 * page start and end are logged in onResume and onPause.
 */
package com.callevex.qiba;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.callevex.qiba.widget.Switcher;
import com.umeng.analytics.MobclickAgent;

public class MessageSetting extends TitleBarActivity implements Switcher.OnSwitchListener{

	private Switcher mMyStory;
	private Switcher mMakeMyStory;
	private Switcher mMakeMyMake;
	private SharedPreferences mPreferences;

	@Override
	public void onTitleBarItemClicked(View v) {
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("MessageSettingActivity");
		super.onResume();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagesetting);
		mPreferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		initViews();

	}

	private void initViews() {
		mBar.mMiddlebar.setText("通知设置");
		mMyStory = (Switcher) findViewById(R.id.msg_zan);
		mMakeMyStory = (Switcher) findViewById(R.id.msg_makemystory);
		mMakeMyMake = (Switcher) findViewById(R.id.msg_makemymake);
		// Missing keys default to true, so every notification type shows as on until the user
		// turns it off.
		mMyStory.setSwitchState(mPreferences.getBoolean("msg_zan",true));
		mMakeMyStory.setSwitchState(mPreferences.getBoolean("msg_makemystory",true));
		mMakeMyMake.setSwitchState(mPreferences.getBoolean("msg_makemymake",true));
		
		mMyStory.setOnSwitchListener(this);
		mMakeMyStory.setOnSwitchListener(this);
		mMakeMyMake.setOnSwitchListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MessageSettingActivity");
		super.onPause();
	}

	@Override
	public void onSwitched(View v, boolean isSwitchOn) {
		// The switch's view id picks the preference key, and each key has the same name as its id.
		// An unknown id writes nothing.
		switch (v.getId()) {
		case R.id.msg_zan:
			mPreferences.edit().putBoolean("msg_zan", isSwitchOn).commit();
			break;
		case R.id.msg_makemystory:
			mPreferences.edit().putBoolean("msg_makemystory", isSwitchOn).commit();
			break;
		case R.id.msg_makemymake:
			mPreferences.edit().putBoolean("msg_makemymake", isSwitchOn).commit();
			break;
		}
		
		
	}
}

/*
 * Hosts the app's three-tab main screen: clicks on three custom tab views switch a TabHost and
 * update the title, the right title-bar button and the tab icons. On creation it configures update
 * checks, starts the background service from a worker thread if it is not already running, and
 * opens the third tab when the launching intent asks for it. Each resume, when logged in, polls
 * the server for messages newer than a time stored in shared preferences and saves the reply's end
 * time there. Results from creation screens become EventBus publish events, and other results go
 * to the login view if one is set.
 */
package com.callevex.qiba;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.info.Events;
import com.callevex.qiba.info.MessageInfo;
import com.callevex.qiba.servise.DDService;
import com.callevex.qiba.utils.DuoDuoJsonUtils;
import com.callevex.qiba.utils.JsonNotstatusException;
import com.callevex.qiba.utils.LoveUtils;
import com.callevex.qiba.utils.MediaPlayerHelper;
import com.callevex.qiba.utils.NotLoginException;
import com.callevex.qiba.utils.UIUtils;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.LoginView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends TitleBarActivity implements View.OnClickListener {




	/**
	 * Value of the tab_index intent extra that makes toMessage switch to the third tab.
	 */
	public static final int MEG_TAB_INDEX = 2;
	public static final String KEYNAME_TAB_INDEX = "tab_index";
	/**
	 * Result codes checked in onActivityResult; each maps to one PublishEvent action.
	 */
	public static final int RESULT_NEW_CREATE_DONE = 1983;
	public static final int RESULT_FOLLOW_CREATE_DONE = 1987;
	
	private HttpUtils mHttpUtils=new HttpUtils();
	TabHost mTabHost;
	private SharedPreferences mPre;
	/**
	 * Time of the last Back press that only showed the toast. Because it starts at 0, the first
	 * press always passes the 2000 ms check and never exits.
	 */
	private long firstTime = 0;
	private ViewGroup mTab1;
	private ViewGroup mTab2;
	private ViewGroup mTab3;
	private boolean mIsFromMeg=false;
	public LoginView mLoginView;
	/**
	 * View id of the last clicked tab view. onClick and onTitleBarItemClicked compare against it,
	 * and it stays 0 until a tab is clicked, so the right bar does nothing before then.
	 */
	private int mCurrentTabId;
	/**
	 * Gate for startActivity: only the first launch after each onResume goes through UIUtils'
	 * animated start, and later ones use the plain framework start.
	 */
	private boolean mDone=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtils.customTagPrefix = "DuoDuo";
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		setContentView(R.layout.main);
		UmengUpdateAgent.setUpdateCheckConfig(false);
		UmengUpdateAgent.silentUpdate(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		// The running-service check and startService both run on a separate thread rather than the
		// main thread.
		checkAndStartService();
		// Preferences must be loaded before onResume calls checkMeg, which reads the last check
		// time from them.
		mPre = Utils.getDefaultSharedPreferences(getApplicationContext());
		initViews();
		// Runs after initViews because it clicks mTab3, which must already be looked up.
		toMessage(getIntent());
	}


	public SharedPreferences getPre(){
		return mPre;
	}
	
	private void initViews() {
		// Init the tabHost
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab because this TabHost is found by id rather than provided
		// by a TabActivity.
		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("tab1").setContent(R.id.tab1));
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("tab2").setContent(R.id.tab2));
		mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator("tab3").setContent(R.id.tab3));
		// These views act as the visible tab buttons; child 0 of each holds the icon that onClick
		// restyles.
		mTab1 = (ViewGroup) findViewById(R.id.tabhot);
		mTab2 = (ViewGroup) findViewById(R.id.tabnew);
		mTab3 = (ViewGroup) findViewById(R.id.tabmy);
		mTab1.setOnClickListener(this);
		mTab2.setOnClickListener(this);
		mTab3.setOnClickListener(this);
		
		setTitleBarTitle("奇 扒");
		showLeftBar(false);

		
	}

	private void checkAndStartService() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!DDService.checkServiceRunning(getApplicationContext(), DDService.class.getName())) {
					startService(new Intent(MainActivity.this, DDService.class));
					LogUtils.d("startService");
				}
			}
		}).start();

	}

	private void toMessage(Intent intent){
		// A missing extra yields -1, so only an explicit value of 2 switches tabs.
		if(MEG_TAB_INDEX==intent.getIntExtra(KEYNAME_TAB_INDEX,-1)){
			onClick(mTab3);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			/* 两次BACK键间隔超过2秒时只提示 */
			long secondTime = System.currentTimeMillis();
			// Example: a press at time T finds T - 0 > 2000, so it shows the toast, stores T and
			// consumes the key. A second press at T + 1500 finds 1500 <= 2000, finishes, and falls
			// through to super.onKeyUp. Keys other than Back go straight to super.
			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;// 更新firstTime
				return true;
			}else{
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Sends a GET with cookie params for messages after msg_lastchecktime, which is 0 when none is
	 * stored. It returns at once when not logged in, and request failures are ignored.
	 */
	public void checkMeg(){
		if(!Utils.checkLogin(getApplicationContext())){
			return ;
		}
		RequestParams params = LoveUtils.getCookiedParams(this);
		mHttpUtils.send(HttpRequest.HttpMethod.GET, 
				DDService.getPagedUrl("http://qiba.example/home/message?end_time=", mPre.getLong("msg_lastchecktime", 0)),
				params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if(arg0.result!=null){
							// JSON parsing and the preference write run off the main thread in an
							// AsyncTask that takes the response body.
							new AsyncTask<String,Integer,Object>(){
								@Override
								protected Object doInBackground(String... params) {
									try {
										// checkAndGetData can throw NotLoginException or
										// JsonNotstatusException. Each caught exception leads to a
										// null result.
										String jsonData=DuoDuoJsonUtils.checkAndGetData(
												params[0], getApplicationContext().getApplicationContext());
										JSONObject jsonObject=new JSONObject(jsonData);
										ArrayList<MessageInfo> list = new Gson().fromJson(
												jsonObject.getString("message_list"),
												new TypeToken<ArrayList<MessageInfo>>() {}.getType());
										// The stored time is only updated when at least one
										// message arrives. An empty reply leaves msg_lastchecktime
										// unchanged, so the next poll asks from the same time.
										if(list!=null&&list.size()>0){
											long lastTime=jsonObject.getLong("end_time");
											mPre.edit().putLong("msg_lastchecktime", lastTime).commit();
											return list;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (NotLoginException e) {
										e.printStackTrace();
									} catch (JsonNotstatusException e) {
										e.printStackTrace();
									}
									return null;
								}
								@Override
								protected void onPostExecute(Object result) {
									LogUtils.d("msg:"+result);
									ArrayList<MessageInfo> arrayList=(ArrayList<MessageInfo>) result;
									if(result!=null&&arrayList.size()!=0){
									}
									super.onPostExecute(result);
								}
							}.execute(arg0.result);
						}
					}
				});
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// Handles the extra when the already running activity receives a new intent, such as one
		// carrying tab_index 2.
		toMessage(intent);
		super.onNewIntent(intent);
	}


	@Override
	protected void onDestroy() {
		MediaPlayerHelper.getInstance().release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}


	@Override
	public void onTitleBarItemClicked(View v) {
		// The right bar acts only on the second tab, where it opens topic creation, and on the
		// third tab, where it opens settings. Both start for result with request code 0.
		if(v.equals(mBar.mRightbar)&&mCurrentTabId==R.id.tabnew){
			MobclickAgent.onEvent(getApplicationContext(), "creatnew");
			Intent intent=new Intent(this,CreateTalkActivity.class);
			startActivityForResult(intent,0);
		}else if(v.equals(mBar.mRightbar)&&mCurrentTabId==R.id.tabmy){
			MobclickAgent.onEvent(getApplicationContext(), "tab_my_setting");
			Intent intent=new Intent(this,SettingActivity.class);
			startActivityForResult(intent,0);
		}
	}



	@Override
	protected void onResume() {
		if(mIsFromMeg){
			if(Utils.checkLogin(getApplicationContext())){

			}
			mIsFromMeg=false;
		}
		// Resetting the gate on every resume lets the next startActivity use the animated path
		// again.
		mDone=true;
		// Because polling happens on every resume, returning from any child screen triggers a new
		// message check.
		checkMeg();
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// -1 means no tab matched; for an unknown id all icons are reset to off and none is set
		// on.
		int res =-1;
		switch (v.getId()) {
		case R.id.tabhot:
			// Page end for DiscoveryFragment is logged only when leaving the second tab, pairing
			// with the onPageStart in the tabnew case.
			if(mCurrentTabId==R.id.tabnew){
				MobclickAgent.onPageEnd("DiscoveryFragment");
			}
			mTabHost.setCurrentTabByTag("tab1");
			res=R.drawable.icon_find_on;
			setTitleBarTitle("奇 扒");
			showRightBar(false, null);
			break;
		case R.id.tabnew:
			mTabHost.setCurrentTabByTag("tab2");
			res=R.drawable.icon_new_on;
			setTitleBarTitle("最 新");
			showRightBar(true, "发起话题");
			MobclickAgent.onPageStart("DiscoveryFragment");
			break;
		case R.id.tabmy:
			if(mCurrentTabId==R.id.tabnew){
				MobclickAgent.onPageEnd("DiscoveryFragment");
			}
			mTabHost.setCurrentTabByTag("tab3");
			res=R.drawable.icon_mine_on;
			setTitleBarTitle("我 的");
			showRightBar(true, "设置");
			break;

		default:
			break;
		}

		// Stored after the switch so the checks above compared against the previous tab.
		mCurrentTabId=v.getId();	
		// All three icons are reset to the off state first, then only the clicked view gets its on
		// icon.
		mTab1.getChildAt(0).setBackgroundResource(R.drawable.icon_find);
		mTab2.getChildAt(0).setBackgroundResource(R.drawable.icon_new);
		mTab3.getChildAt(0).setBackgroundResource(R.drawable.icon_mine);
		if (res != -1)
			((ViewGroup) v).getChildAt(0).setBackgroundResource(res);
	}
	
	
	
	@Override
	public void startActivity(Intent intent) {
		if(mDone){
			mDone=false;
			UIUtils.startActivityWithAnim(this,intent);
		}else{
			super.startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.d("......");
		// Dispatch uses resultCode alone and ignores requestCode, so any child returning 1983 or
		// 1987 posts the matching event.
		switch (resultCode) {
		case RESULT_NEW_CREATE_DONE:
			LogUtils.i("[+] 新建主题成功");
			EventBus.getDefault().post(new Events.PublishEvent(Events.PublishEvent.ACTION_CREATE));
			break;
		case RESULT_FOLLOW_CREATE_DONE:
			LogUtils.i("[+] 818成功");
			EventBus.getDefault().post(new Events.PublishEvent(Events.PublishEvent.ACTION_FOLLOW));
			break;

		default:
			// Any other result is forwarded to the login view, and is dropped when mLoginView is
			// null.
			if(mLoginView!=null)
				mLoginView.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}

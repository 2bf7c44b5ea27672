/*
 * Polls two server endpoints on a daemon Timer while the user is logged in: one for user messages
 * and one for system messages. Each request sends the last end_time stored in shared preferences.
 * On a usable reply the stored time moves forward and a notification is posted. onStartCommand
 * loads the preferences and schedules polling, so the request methods depend on it having run
 * first. Failures are only logged or ignored and leave the stored times unchanged, so the next
 * poll repeats the same query.
 */
package com.callevex.qiba.servise;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.DetailsActivity;
import com.callevex.qiba.MainActivity;
import com.callevex.qiba.R;
import com.callevex.qiba.info.MessageInfo;
import com.callevex.qiba.utils.DuoDuoJsonUtils;
import com.callevex.qiba.utils.JsonNotstatusException;
import com.callevex.qiba.utils.NotLoginException;
import com.callevex.qiba.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DDService extends Service {
	
	public final static String URL = "http://api.example/home/message?end_time=";
	Timer mTimer;
	
	private final static String mSysUrlString="http://api.example/home/sys_message?end_time=";
	private SharedPreferences mPre;
	private HttpUtils mHttpUtils=new HttpUtils();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops further scheduled polls.
		mTimer.cancel();
		mTimer=null;
		LogUtils.d("onDestroy");
		super.onDestroy();
	}

	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
	}

	/**
	 * 获取带页码的url
	 * */
	public static String getPagedUrl(String url, long pageNum) {
		// Plain concatenation, so the number must be the last query value: URL with 1400 gives a
		// URL ending in end_time=1400.
		return url + pageNum;
	}
	
	/**
	 * 使用http 发送请求
	 * 
	 */
	public void requestApi() {

		// The saved token is sent as a cookie, and an empty string is used if none has been
		// stored.
		RequestParams params = new RequestParams();
		params.addHeader("Cookie", "token="
				+ mPre.getString("token", ""));
		LogUtils.d("ddservice:"+mPre.getLong("msg_lastchecktime", 0));
		// msg_lastchecktime defaults to 0, so the first poll asks from time 0.
		mHttpUtils.send(HttpRequest.HttpMethod.GET,
				getPagedUrl(URL, mPre.getLong("msg_lastchecktime", 0)), params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (responseInfo.result != null) {
							try {
								String jsonData = null;
								try {
									// checkAndGetData unwraps the reply. A not-logged-in reply or
									// one with no status ends the callback without touching the
									// stored time.
									jsonData = DuoDuoJsonUtils
											.checkAndGetData(
													responseInfo.result,
													DDService.this.getApplicationContext()
															.getApplicationContext());
								} catch (NotLoginException e) {
									e.printStackTrace();
									return;
								} catch (JsonNotstatusException e) {
									e.printStackTrace();
									return;
								}
								LogUtils.d("msg:"+jsonData);
								// 获取json中数据信息

								JSONObject jsonObject = new JSONObject(jsonData);
								Gson gson = new Gson();

								// message_list is parsed into a list of UserMessage, and the
								// TypeToken keeps the generic element type for Gson.
								ArrayList<MessageInfo.UserMessage> result = gson
										.fromJson(
												jsonObject
														.getString("message_list"),
												new TypeToken<ArrayList<MessageInfo.UserMessage>>() {
												}.getType());
								
								// 没有数据了不再处理这个通知了
								if (result == null || result.size() == 0) {
									// An empty list returns before end_time is read, so the stored
									// check time stays the same.
									return;
								}
								// 获取最新的时间
								long lastTime = jsonObject.getLong("end_time");
								LogUtils.d("ddservicelast:"+lastTime);
								// 更新时间 并 通知
								mPre.edit()
										.putLong("msg_lastchecktime", lastTime)
										.commit();
								
								checkNotif(result);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}
	
	/**
	 * Filters by event_id against two preference switches, both on by default: event 1 is gated by
	 * msg_zan and event 2 by msg_makemystory; any other id is skipped.
	 */
	private void checkNotif(ArrayList<MessageInfo.UserMessage> result){
		boolean notifyZan=mPre.getBoolean("msg_zan", true);
		boolean notifyMakeMyStory = mPre.getBoolean("msg_makemystory", true);
		for(int i=0;i<result.size();i++){
			MessageInfo.UserMessage iMessage=result.get(i);
			switch(iMessage.event_id){
			case 1:
				if(notifyZan){
					notifiMessage(iMessage);
				}
				break;
			case 2:
				if(notifyMakeMyStory){
					notifiMessage(iMessage);
				}
				break;
			}
		}
	}

	/**
	 * 使用http 发送请求
	 * 
	 */
	public void requestApiSys() {

		RequestParams params = new RequestParams();
		params.addHeader("Cookie", "token="
				+ mPre.getString("token", ""));
		
		// Uses its own sys_msg_lastchecktime, so the two endpoints advance independently.
		mHttpUtils.send(HttpRequest.HttpMethod.GET,
				getPagedUrl(mSysUrlString, mPre.getLong("sys_msg_lastchecktime", 0)), params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (responseInfo.result != null) {
							try {
								String jsonData = null;
								try {
									jsonData = DuoDuoJsonUtils
											.checkAndGetData(
													responseInfo.result,
													DDService.this.getApplicationContext()
															.getApplicationContext());
								} catch (NotLoginException e) {
									e.printStackTrace();
									return;
								} catch (JsonNotstatusException e) {
									e.printStackTrace();
									return;
								}
								LogUtils.d("msg:"+jsonData);
								// 获取json中数据信息

								JSONObject jsonObject = new JSONObject(jsonData);
								// 只有 type 为 1 时才通知
								if (jsonObject.getInt("type")==1) {
									// Only type 1 posts a notification and advances the stored
									// time. Any other type leaves the time unchanged, so the same
									// end_time is queried again on the next poll.
									notifiSysMessage(jsonObject.getString("message"),jsonObject.getInt("id"),jsonObject.getInt("pid"));
									mPre.edit()
									.putLong("sys_msg_lastchecktime", jsonObject.getLong("end_time"))
									.commit();
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}
	
	/**
	 * Every user message reuses notification id 2014, so each one replaces the one before and only
	 * the last of a batch stays visible. Tapping it opens MainActivity on the tab given by
	 * MEG_TAB_INDEX.
	 */
	private void notifiMessage(MessageInfo.UserMessage meg) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //创建一个notification
        
        
		Intent notificationIntent = new Intent(this, MainActivity.class);
		long currentTime = System.currentTimeMillis();
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra(MainActivity.KEYNAME_TAB_INDEX, MainActivity.MEG_TAB_INDEX);
		// With request code 0 and FLAG_UPDATE_CURRENT, one pending intent is reused and carries
		// the newest extras; FLAG_ONE_SHOT lets it fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(meg.title).setWhen(currentTime)
				.setContentTitle(meg.title).setContentText(meg.message).setContentIntent(contentIntent).build();
		
		// Auto-cancel removes the notification when tapped, and only-alert-once avoids a new alert
		// when id 2014 is updated.
		notification.flags|=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_ONLY_ALERT_ONCE;
        nm.notify(2014, notification);
	}
	
	/**
	 * System messages use id 2015, apart from user messages, and open DetailsActivity with the id
	 * and pid from the reply.
	 */
	private void notifiSysMessage(String meg,int id,int pid) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //创建一个notification
        
        
		Intent notificationIntent = new Intent(this, DetailsActivity.class);
		
		long currentTime = System.currentTimeMillis();
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("pid",pid);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(getString(R.string.app_name)).setWhen(currentTime)
				.setContentTitle(meg).setContentText(getString(R.string.app_name)).setContentIntent(contentIntent).build();
		
		notification.flags|=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_ONLY_ALERT_ONCE;
        nm.notify(2015, notification);
        
	}


	/**
	 * 判断服务是否开启
	 */
	public static boolean checkServiceRunning(Context context, String classname) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are checked, so a match beyond them returns false.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);

		if (services == null || services.size() == 0) {
			return false;
		}

		for (ActivityManager.RunningServiceInfo info : services) {

			// classname must be the fully qualified name to equal getClassName.
			if (info.service.getClassName().equals(
					classname)) {
				return true;
			}

		}

		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Preferences are loaded here, not in onCreate, so the request methods only work after a
		// start command.
		if(mPre==null)mPre=Utils.getDefaultSharedPreferences(getApplicationContext());;
		// Cancelling any earlier timer keeps repeated start commands from stacking schedules.
		if(mTimer!=null) mTimer.cancel();
		mTimer=new Timer(true);
		TimerTask timerTask=new TimerTask() {
			@Override
			public void run() {
				if(Utils.checkLogin(DDService.this.getApplicationContext())){
					requestApi();
					requestApiSys();
				}
			}
		};
		// First poll after 5 seconds, then every 3,600,000 ms (one hour); at a fixed rate, runs
		// that are delayed are caught up.
		mTimer.scheduleAtFixedRate(timerTask, 5*1000, 60*60*1000);
		// START_STICKY asks the system to recreate the service after it is killed, and
		// onStartCommand then runs again and sets up a new schedule.
		return START_STICKY;
		
	}

}

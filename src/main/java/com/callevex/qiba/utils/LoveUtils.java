/*
 * Sends form POSTs to the backend with xUtils, each carrying the login cookie header; replies go
 * straight to the caller's callback with no handling here.
 */
package com.callevex.qiba.utils;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.callevex.qiba.model.WebApi;

/**
 * 点赞、发弹幕，以及带登录 cookie 的请求参数
 */
public class LoveUtils {

	/**
	 * Base for every request here: a new params object whose only content is the Cookie header
	 * from WebApi.
	 */
	public static RequestParams getCookiedParams(Context context) {
		RequestParams params = new RequestParams();
		params.addHeader("Cookie", WebApi.getGlobalCookieStr(context));
		return params;
	}

	public static void love(String gossipId, String uid, Context context, RequestCallBack<String> callback) {
		RequestParams params = getCookiedParams(context);
		params.addBodyParameter("gossip_id", gossipId);
		params.addBodyParameter("uid", uid);
		// Both ids are sent as given; nothing here checks them or the reply.
		new HttpUtils().send(HttpMethod.POST, AppEnv.REALMNAME + "/node/love", params, callback);
	}

	public static void sendDanmu(String nodeId, String time, Context context, String text, RequestCallBack<String> callback) {
		RequestParams params = getCookiedParams(context);
		params.addBodyParameter("node_id", nodeId);
		params.addBodyParameter("time", time);
		params.addBodyParameter("content", text);
		// The danmu text goes in the content field; all three values are sent unchanged.
		new HttpUtils().send(HttpMethod.POST, AppEnv.REALMNAME + "/home/add_danmu", params, callback);
	}
}

/*
 * Each public @GET method on the target gets its own worker thread, so one target can start
 * several requests at once. The context is picked from the target's type on the caller's thread.
 * Any reflection error is printed and only that method is skipped. request returns null on every
 * failure, so callbacks must handle a null argument.
 */
package com.callevex.qiba.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * 请求 protobuf 接口：send 时调用目标的 @GET 方法取得请求配置，后台拉取（或读缓存）Api.Qiba，
 * 再调用 @GET 指定的方法（失败时参数为 null）；该方法标了 @BACKGROUND 就在后台线程调用，否则在主线程。
 */
public class HttpStream {

	/**
	 * 回调方法名（取第一个），参数为 Api.Qiba
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface GET {
		String[] value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface BACKGROUND {
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface CACHETIME {
	}

	public static class Configer {
		String url;
		long cacheTime;

		/**
		 * cacheTime 为缓存毫秒数，0 不缓存；params 目前所有调用都传 null
		 */
		public Configer(String url, long cacheTime, RequestParams params) {
			this.url = url;
			this.cacheTime = cacheTime;
		}
	}

	public static void send(final Object target) {
		// getMethods lists public methods, inherited ones too; method annotations are not
		// inherited, so an override must repeat @GET, as AttentionFragment.getUrl does.
		for (Method get : target.getClass().getMethods()) {
			if (!get.isAnnotationPresent(GET.class)) continue;
			try {
				final Configer configer = (Configer) get.invoke(target);
				// Anything that is neither an Activity nor a support Fragment is cast to View;
				// another type throws and is caught below.
				final Context context = target instanceof Activity ? (Activity) target
						: target instanceof Fragment ? ((Fragment) target).getActivity() : ((View) target).getContext();
				// The callback must be public and take exactly one Api.Qiba, or getMethod throws.
				final Method callback = target.getClass().getMethod(get.getAnnotation(GET.class).value()[0], Api.Qiba.class);
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Api.Qiba q = request(configer, context);
						if (callback.isAnnotationPresent(BACKGROUND.class)) {
							deliver(callback, target, q);
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									deliver(callback, target, q);
								}
							});
						}
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static Api.Qiba request(Configer configer, Context context) {
		try {
			String cached = configer.cacheTime > 0 ? CacheUtils.read(configer.url, context) : null;
			Api.Qiba q;
			if (cached != null) {
				q = Api.Qiba.parseFrom(Base64.decode(cached, Base64.DEFAULT));
			} else {
				// toASCIIString percent-encodes non-ASCII characters in the URL, such as Chinese
				// query words, before it is opened.
				URLConnection conn = new URL(new URI(configer.url).toASCIIString()).openConnection();
				// The cookie is taken from WebApi anew for every request.
				conn.setRequestProperty("Cookie", WebApi.getGlobalCookieStr(context));
				q = Api.Qiba.parseFrom(conn.getInputStream());
				if (configer.cacheTime > 0) {
					// Stored as Base64 text of the protobuf bytes, which the cache branch above
					// decodes.
					final String content = Base64.encodeToString(q.toByteArray(), Base64.DEFAULT);
					final long timeout = configer.cacheTime;
					CacheUtils.cache(configer.url, new CacheUtils.ICacheable() {
						@Override
						public long getTimeout() {
							return timeout;
						}

						@Override
						public String getCacheContent() {
							return content;
						}
					}, context);
				}
			}
			// Cached or fresh, the returned message carries the URL it was requested with.
			return q.toBuilder().setUrl(configer.url).build();
		} catch (Exception e) {
			LogUtils.d("[-] 请求失败(" + configer.url + ")：" + e);
			return null;
		}
	}

	private static void deliver(Method callback, Object target, Api.Qiba q) {
		try {
			callback.invoke(target, q);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

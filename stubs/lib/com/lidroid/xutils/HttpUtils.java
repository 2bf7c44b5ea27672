// Stand-in for xUtils' HttpUtils: requests on HttpURLConnection (so http.proxyHost/http.proxyPort apply) in the background, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private int mTimeout = 15 * 1000;

	public HttpUtils() {
	}

	public HttpUtils(int timeout) {
		mTimeout = timeout;
	}

	public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, new RequestParams(), callBack);
	}

	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params, RequestCallBack<String> callBack) {
		run(callBack, new Callable<String>() {
			@Override
			public String call() throws Exception {
				return new ResponseStream(open(method, url, params).getInputStream()).readString();
			}
		});
	}

	public ResponseStream sendSync(HttpRequest.HttpMethod method, String url) throws HttpException {
		try {
			return new ResponseStream(open(method, url, new RequestParams()).getInputStream());
		} catch (IOException e) {
			throw new HttpException(e.toString());
		}
	}

	public void download(String url, String target, RequestCallBack<File> callBack) {
		download(url, target, false, false, callBack);
	}

	public void download(String url, String target, boolean autoResume, RequestCallBack<File> callBack) {
		download(url, target, autoResume, false, callBack);
	}

	/** Always downloads the whole file (no resume, no renaming); a failed download leaves no file behind. */
	public void download(final String url, final String target, boolean autoResume, boolean autoRename, RequestCallBack<File> callBack) {
		run(callBack, new Callable<File>() {
			@Override
			public File call() throws Exception {
				File file = new File(target);
				file.getParentFile().mkdirs();
				try (InputStream in = open(HttpRequest.HttpMethod.GET, url, new RequestParams()).getInputStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					file.delete();
					throw e;
				}
				return file;
			}
		});
	}

	private HttpURLConnection open(HttpRequest.HttpMethod method, String url, RequestParams params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(mTimeout);
		conn.setReadTimeout(mTimeout);
		conn.setRequestMethod(method.name());
		params.writeTo(conn);
		if (conn.getResponseCode() >= 300) {
			throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
		}
		return conn;
	}

	/**
	 * Only onSuccess or onFailure reaches the callback here, posted to the main thread. xUtils'
	 * RequestCallBack also gets onStart before the request and onLoading calls with progress.
	 */
	private <T> void run(final RequestCallBack<T> callBack, final Callable<T> task) {
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final ResponseInfo<T> info = new ResponseInfo<T>(task.call());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (callBack != null) callBack.onSuccess(info);
						}
					});
				} catch (Exception e) {
					LogUtils.d("[-] 请求失败 " + e);
					final HttpException error = new HttpException(e.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (callBack != null) callBack.onFailure(error, error.getMessage());
						}
					});
				}
			}
		});
	}
}

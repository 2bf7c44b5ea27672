/*
 * Starts one backend server per JVM and sets it as the HTTP proxy, so the app's plain HTTP
 * requests to any host reach it. waitFor pumps the main looper between checks so callbacks from
 * finished requests run, and post talks to the server directly through the same proxy.
 */
package com.callevex.qiba;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callevex.server.Server;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * Starts the backend stand-in once in this JVM and points the app's hosts at it through the proxy setting.
 */
public class Backend {
	static Server server;

	public static synchronized Server start() throws Exception {
		// Because of the synchronized null check, every later call returns the first server, so
		// all test classes share one server and one proxy setting.
		if (server == null) {
			server = Server.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.port());
		}
		return server;
	}

	/** Runs the main looper until the condition holds; false after 10 s. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds with a 50 ms sleep give the 10 s limit; idling before each check lets posted
		// main-thread work land before the condition is read.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Posts a form (name, value, ...) straight to the stand-in with the login cookie; gives the reply as text. */
	public static String post(String path, String token, String... kv) throws Exception {
		// This host name is never resolved here, because the proxy properties set in start send
		// the request to the local server.
		HttpURLConnection c = (HttpURLConnection) new URL("http://server.example" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "token=" + token);
		StringBuilder body = new StringBuilder();
		// kv must hold name and value pairs, so its length must be even; values are URL-encoded
		// and names are sent as given, and the body keeps a trailing &.
		for (int i = 0; i < kv.length; i += 2) {
			body.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
		}
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}

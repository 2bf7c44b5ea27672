package com.callevex.qiba;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callevex.server.Server;

import java.util.concurrent.Callable;

/**
 * Starts the backend stand-in once in this JVM and points the app's hosts at it through the proxy setting.
 */
public class Backend {
	static Server server;

	public static synchronized Server start() throws Exception {
		if (server == null) {
			server = Server.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.port());
		}
		return server;
	}

	/** Runs the main looper until the condition holds; false after 10 s. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}

/*
 * Checks HttpStream's request dispatch, failure handling and answer cache against a local
 * HttpServer that url() starts on first use. The server counts every request in sHits, so a test
 * can tell a network fetch from a cached answer by how much the count grows. Probe is a View whose
 * @GET-annotated config() supplies the URL and cache time. HttpStream.send delivers the parsed
 * Api.Qiba, or null on failure, to onDone, which records the result and the calling thread and
 * then sets mDone for send() to wait on. BackgroundProbe carries @BACKGROUND on onDone to get the
 * callback off the main thread. The file also checks CacheUtils expiry, and that
 * CreateTalkActivity and FollowTalkActivity each restore their own draft after being destroyed.
 */
package com.callevex.qiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.callevex.qiba.model.Api;
import com.callevex.qiba.utils.CacheUtils;
import com.callevex.qiba.utils.HttpStream;
import com.callevex.qiba.utils.SnappyUtils;
import com.callevex.qiba.widget.UploadImageView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HttpStream's dispatch, failures and cache; CacheUtils' expiry; the editors' drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpStreamCacheTest {
	/**
	 * Created by the first url() call and shared by every test in the class; it is never stopped,
	 * so its port stays the same for the whole run.
	 */
	static HttpServer sServer;
	/**
	 * Counts every request across all tests, so tests compare the count before and after a step
	 * rather than its absolute value.
	 */
	static final AtomicInteger sHits = new AtomicInteger();

	/** A request target as the app's views are: @GET gives the request, onDone takes the answer. */
	public static class Probe extends View {
		final String mUrl;
		final long mCacheTime;
		/**
		 * These fields are volatile because onDone may run on a worker thread while the test
		 * thread polls them.
		 */
		volatile boolean mDone;
		volatile Api.Qiba mResult;
		volatile Thread mThread;

		public Probe(String url, long cacheTime) {
			super(RuntimeEnvironment.getApplication());
			mUrl = url;
			mCacheTime = cacheTime;
		}

		/**
		 * The annotation's value names the method that receives the answer.
		 */
		@HttpStream.GET("onDone")
		public HttpStream.Configer config() {
			// The cache time is in milliseconds, as the tests show: 60000 serves a repeat from the
			// cache, 20 has expired after a 40 ms sleep, and 0 always asks the server.
			return new HttpStream.Configer(mUrl, mCacheTime, null);
		}

		public void onDone(Api.Qiba q) {
			mResult = q;
			mThread = Thread.currentThread();
			// mDone is written last, so the result and thread are already stored when a waiter
			// sees it become true.
			mDone = true;
		}
	}

	public static class BackgroundProbe extends Probe {
		public BackgroundProbe(String url, long cacheTime) {
			super(url, cacheTime);
		}

		/**
		 * The override exists only to carry the annotation, so HttpStream calls it off the main
		 * thread.
		 */
		@HttpStream.BACKGROUND
		@Override
		public void onDone(Api.Qiba q) {
			super.onDone(q);
		}
	}

	static Probe send(final Probe p) throws Exception {
		HttpStream.send(p);
		// This fails the test if the wait gives up before onDone runs.
		assertTrue(Backend.waitFor(() -> p.mDone));
		return p;
	}

	static Api.Qiba fetch(String url) throws Exception {
		// A cache time of 0 means this always reaches the server.
		return send(new Probe(url, 0)).mResult;
	}

	/** A counting server of our own (127.* goes around the proxy): /ok a message, /garbage HTML, anything else 404. */
	static synchronized String url(String path) throws IOException {
		// The method is synchronized and checks for null, so only one server is ever created.
		if (sServer == null) {
			// Port 0 lets the system choose a free port, which is read back from getAddress().
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sServer.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					sHits.incrementAndGet();
					String path = ex.getRequestURI().getPath();
					// /ok gets a real message with status 1 and two tags; every other path gets an
					// HTML body that does not parse as the message.
					byte[] out = path.equals("/ok") ? Api.Qiba.newBuilder().setStatus(1).setTagData(Api.TagData.newBuilder()
							.addTaglist(Api.Tag.newBuilder().setTagName("甲")).addTaglist(Api.Tag.newBuilder().setTagName("乙"))).build()
							.toByteArray() : "<html>not a message</html>".getBytes();
					// /garbage returns 200 with the HTML body, so its failure comes from parsing
					// alone; any other path except /ok returns 404.
					ex.sendResponseHeaders(path.equals("/ok") || path.equals("/garbage") ? 200 : 404, out.length);
					ex.getResponseBody().write(out);
					ex.close();
				}
			});
			sServer.start();
		}
		// The nanoTime query makes every returned URL unique, so no earlier cache entry can match;
		// a test that wants a cache hit must reuse the same string.
		return "http://127.0.0.1:" + sServer.getAddress().getPort() + path + "?n=" + System.nanoTime();
	}

	@Test
	public void answersOnMainThreadUnlessBackgroundAndNullOnFailure() throws Exception {
		String ok = url("/ok");
		Probe main = send(new Probe(ok, 0));
		// Probe's onDone has no @BACKGROUND, so it is delivered on the main looper's thread.
		assertSame(Looper.getMainLooper().getThread(), main.mThread);
		assertEquals(2, main.mResult.getTagData().getTaglistCount());
		// The answer carries the exact URL it was fetched from, including the query.
		assertEquals(ok, main.mResult.getUrl());
		Probe background = send(new BackgroundProbe(url("/ok"), 0));
		assertNotSame(Looper.getMainLooper().getThread(), background.mThread);
		assertEquals("乙", background.mResult.getTagData().getTaglist(1).getTagName());

		// Both a 404 and an unparsable 200 answer reach onDone as null, and so does a failure on
		// the background path.
		assertNull(send(new Probe(url("/missing"), 0)).mResult);
		assertNull(send(new Probe(url("/garbage"), 0)).mResult);
		assertNull(send(new BackgroundProbe(url("/missing"), 0)).mResult);
	}

	@Test
	public void cachedWithinTheCacheTimeOnly() throws Exception {
		String ok = url("/ok");
		int hits = sHits.get();
		Api.Qiba first = send(new Probe(ok, 60000)).mResult;
		Api.Qiba second = send(new Probe(ok, 60000)).mResult;
		// Two sends within 60 s cause only one hit: the second answer came from the cache.
		assertEquals(hits + 1, sHits.get());
		assertEquals(first, second);
		assertEquals(ok, second.getUrl());
		// No cache time: always asks.
		send(new Probe(ok, 0));
		// Three sends of the same URL have now caused two hits.
		assertEquals(hits + 2, sHits.get());
		// A failure is not cached.
		String missing = url("/missing");
		send(new Probe(missing, 60000));
		assertNull(send(new Probe(missing, 60000)).mResult);
		// Each of the two /missing sends reaches the server, adding 2 and bringing the total to
		// hits + 4.
		assertEquals(hits + 4, sHits.get());
		// Past its cache time the answer is asked for again.
		String quick = url("/ok");
		send(new Probe(quick, 20));
		// The 40 ms sleep is twice the 20 ms cache time, so the entry has expired before the
		// second send.
		Thread.sleep(40);
		assertEquals(2, send(new Probe(quick, 20)).mResult.getTagData().getTaglistCount());
		// 1 cached fetch + 1 uncached + 2 failures + 2 expired fetches = 6.
		assertEquals(hits + 6, sHits.get());
	}

	/**
	 * Builds an ICacheable that returns the given content and timeout.
	 */
	static CacheUtils.ICacheable entry(final String content, final long timeout) {
		return new CacheUtils.ICacheable() {
			public long getTimeout() {
				return timeout;
			}

			public String getCacheContent() {
				return content;
			}
		};
	}

	@Test
	public void cacheEntriesExpireAfterTheirTimeoutUnlessMinusOne() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CacheUtils.cache("t3-short", entry("短", 20), context);
		CacheUtils.cache("t3-ever", entry("长", -1), context);
		assertEquals("短", CacheUtils.read("t3-short", context));
		Thread.sleep(40);
		// After 40 ms the 20 ms entry has expired and reads as null.
		assertNull(CacheUtils.read("t3-short", context));
		// An expired read also removes the key from the SnappyUtils store.
		assertFalse(SnappyUtils.Get(context).exists("t3-short"));
		// The entry with timeout -1 is still there after the same 40 ms wait.
		assertEquals("长", CacheUtils.read("t3-ever", context));
		assertNull(CacheUtils.read("t3-never-written", context));
	}

	@Test
	public void editorsKeepTheirOwnDraftsWithPictures() throws Exception {
		Backend.start();
		EditorJobsTest.folders();
		SnappyUtils.destory();
		ActivityController<CreateTalkActivity> create = Robolectric.buildActivity(CreateTalkActivity.class).setup();
		// The first editor starts empty, so any text found later can only have come from its saved
		// draft.
		assertEquals("", ((EditText) create.get().findViewById(R.id.title)).getText().toString());
		((EditText) create.get().findViewById(R.id.title)).setText("草稿里的标题");
		((EditText) create.get().findViewById(R.id.content)).setText("草稿里的正文内容");
		// A 300 by 200 PNG goes into the first picture slot.
		EditorJobsTest.pick(create.get(), R.id.btn_image0, EditorJobsTest.png(300, 200));
		// The draft must have been saved by the time the activity is destroyed.
		create.pause().stop().destroy();

		Intent follow = new Intent(RuntimeEnvironment.getApplication(), FollowTalkActivity.class).putExtra("NODE_ID", 2);
		ActivityController<FollowTalkActivity> talk = Robolectric.buildActivity(FollowTalkActivity.class, follow).setup();
		// The follow-up editor still starts empty after CreateTalkActivity saved its draft, so the
		// two editors keep separate drafts.
		assertEquals("", ((EditText) talk.get().findViewById(R.id.content)).getText().toString());
		((EditText) talk.get().findViewById(R.id.content)).setText("跟帖的草稿内容");
		talk.pause().stop().destroy();

		CreateTalkActivity again = Robolectric.buildActivity(CreateTalkActivity.class).setup().get();
		assertEquals("草稿里的标题", ((EditText) again.findViewById(R.id.title)).getText().toString());
		assertEquals("草稿里的正文内容", ((EditText) again.findViewById(R.id.content)).getText().toString());
		// The restored path ends in .jpg even though a PNG was picked.
		assertTrue(((UploadImageView) again.findViewById(R.id.btn_image0)).getImagePath().endsWith(".jpg"));
		// One restored picture shows the next slot and keeps the one after it hidden.
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_image1).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.btn_image2).getVisibility());
		FollowTalkActivity talkAgain = Robolectric.buildActivity(FollowTalkActivity.class, follow).setup().get();
		assertEquals("跟帖的草稿内容", ((EditText) talkAgain.findViewById(R.id.content)).getText().toString());
		// The follow-up draft comes back with its text but no picture.
		assertEquals("", ((UploadImageView) talkAgain.findViewById(R.id.btn_image0)).getImagePath());
	}
}

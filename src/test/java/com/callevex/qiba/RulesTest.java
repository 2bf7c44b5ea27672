/*
 * Checks four groups of app rules under Robolectric. DDTimePassComputer turns dates offset from
 * the current clock into relative labels. StoryNodeInfo.Node looks up neighbours within one
 * sibling list. BackgroundWorkerExecuter runs one-shot workers in the order they were added while
 * repeating ones keep going. WebApi builds URLs, thumbnails and cookies. The tests share no
 * fields. The last test writes the token into the default shared preferences before it reads the
 * cookie. The worker test stays in step with the executer's thread only by polling and by two
 * semaphores.
 */
package com.callevex.qiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callevex.qiba.info.StoryNodeInfo;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.BackgroundWorkerExecuter;
import com.callevex.qiba.utils.DDTimePassComputer;
import com.callevex.qiba.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The rules under the lists, details and editors: time labels, node navigation, the worker thread's order, WebApi's URLs. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Milliseconds per unit, so D is 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

	/**
	 * Subtracts the offset from the current clock, so a negative offset gives a date in the
	 * future. The asserts pick offsets well away from bucket edges, so the time spent in the call
	 * cannot move a label.
	 */
	static String ago(long millis) {
		return DDTimePassComputer.format(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void timePassedFallsInItsBucket() {
		assertEquals("30秒前", ago(30 * S));
		// A date 10 s in the future is expected to give the smallest label, one second, rather
		// than a negative count.
		assertEquals("1秒前", ago(-10 * S));
		assertEquals("44分钟前", ago(44 * M + 10 * S));
		// 50 minutes already reads as one hour, while 44 minutes still counts minutes, so the
		// minute bucket ends between the two.
		assertEquals("1小时前", ago(50 * M));
		assertEquals("23小时前", ago(23 * H + M));
		// 30 hours gives the yesterday label, while 23 h 1 min still counts hours.
		assertEquals("昨天", ago(30 * H));
		assertEquals("3天前", ago(3 * D + H));
		assertEquals("1月前", ago(40 * D));
		// 329 days give 10 months, so the month count is rounded down (329 / 30 is about 10.97).
		assertEquals("10月前", ago(47 * 7 * D));
		// 340 days already count as a year, before the 365th day.
		assertEquals("1年前", ago(340 * D));
		assertEquals("2年前", ago(800 * D));
		// Seconds since the epoch, as the backend's ctime.
		assertEquals("2小时前", DDTimePassComputer.getPassed(System.currentTimeMillis() / 1000 - 2 * 3600 - 60));
	}

	@Test
	public void nodeFindsItsBrothersParentAndChild() {
		ArrayList<Integer> brothers = new ArrayList<Integer>(Arrays.asList(1000, 2000, 3000));
		StoryNodeInfo.Node middle = new StoryNodeInfo.Node(brothers, 5, 0, 2000, 1);
		assertEquals(1, middle.getIndex());
		assertEquals(1000, middle.getPrevBrotherId());
		assertEquals(3000, middle.getNextBrotherId());
		assertEquals(5, middle.getParentId());
		assertEquals(-1, middle.getFirstChildId());
		StoryNodeInfo.Node first = new StoryNodeInfo.Node(brothers, 0, 7, 1000, 1);
		assertEquals(-1, first.getPrevBrotherId());
		assertEquals(-1, first.getParentId());
		assertEquals(7, first.getFirstChildId());
		// Moving to 3000, the last sibling, makes 2000 the previous sibling and leaves no next
		// one.
		first.setCurrentId(3000);
		assertEquals(2000, first.getPrevBrotherId());
		assertEquals(-1, first.getNextBrotherId());
	}

	@Test
	public void workerThreadRunsOnceWorkersInOrderBesideRepeatingOnes() throws Exception {
		// Synchronized because the delegate appends on the executer's thread while the test thread
		// reads.
		final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
		BackgroundWorkerExecuter.IWorkerDelegate delegate = new BackgroundWorkerExecuter.IWorkerDelegate() {
			@Override
			public void onExecuteBackground(BackgroundWorkerExecuter.Worker worker) {
				ran.add(worker.getName());
				threads.add(Thread.currentThread());
			}
		};
		BackgroundWorkerExecuter executer = new BackgroundWorkerExecuter();
		BackgroundWorkerExecuter.Worker tick = new BackgroundWorkerExecuter.Worker("tick", delegate);
		tick.setRepeatInterval(3);
		executer.addWorker(tick);
		for (String name : new String[] { "a", "b", "c" })
			executer.addWorker(new BackgroundWorkerExecuter.Worker(name, delegate));
		executer.start();
		// Polls for at most 200 × 10 ms = 2 s until the last of the first one-shot workers has
		// run.
		for (int i = 0; i < 200 && !ran.contains("c"); i++)
			Thread.sleep(10);
		// A repeating worker added while the loop runs another one leaves the thread running.
		final Semaphore inLoop = new Semaphore(0), added = new Semaphore(0);
		// Signals once it is running, then blocks until the test has added tick. It gives the
		// permit back, so later repeats of hold pass straight through. It doesn't use the
		// delegate, so it never shows up in ran.
		BackgroundWorkerExecuter.Worker hold = new BackgroundWorkerExecuter.Worker("hold", w -> { inLoop.release(); added.acquireUninterruptibly(); added.release(); });
		hold.setRepeatInterval(1);
		executer.addWorker(hold);
		// Blocks until the loop is inside hold, so tick is added while another worker is running.
		inLoop.acquire();
		executer.addWorker(tick);
		added.release();
		// One added while the thread runs comes after them.
		executer.addWorker(new BackgroundWorkerExecuter.Worker("d", delegate));
		// Waits up to 2 s for d and at least three tick runs.
		for (int i = 0; i < 200 && (!ran.contains("d") || Collections.frequency(ran, "tick") < 3); i++)
			Thread.sleep(10);
		executer.destory();
		executer.join(1000);
		// The executer is itself a Thread, and it ends after destory.
		assertFalse(executer.isAlive());

		List<String> once = new ArrayList<String>(ran);
		once.removeAll(Collections.singleton("tick"));
		// With the repeats removed, the one-shot workers must appear exactly once each, in the
		// order added, with d after the ones that were queued before start.
		assertEquals(Arrays.asList("a", "b", "c", "d"), once);
		assertTrue(Collections.frequency(ran, "tick") >= 3);
		// Every delegate call must have run on the executer's own thread, never on a second one.
		assertEquals(Collections.nCopies(ran.size(), (Thread) executer), new ArrayList<Thread>(threads));
	}

	@Test
	public void webApiUrlsCarryTheBackendsParams() {
		assertEquals("http://api.storyhub.example/home/new?page_type=etime&page_value=0", WebApi.getNewsWithTagUrl(0, null));
		// Both a null tag and a zero-length tag leave out the tag parameter.
		assertEquals("http://api.storyhub.example/home/new?page_type=etime&page_value=0", WebApi.getNewsWithTagUrl(0, ""));
		// The tag is added as given, with the Chinese characters not percent-encoded.
		assertEquals("http://api.storyhub.example/home/new?page_type=etime&page_value=1500&tag=职场", WebApi.getNewsWithTagUrl(1500, "职场"));
		assertEquals("http://api.storyhub.example/user/message?page_value=42", WebApi.getPagedUrl(WebApi.urlMyMessage, 42));
		assertEquals("http://api.storyhub.example/node/gossip?node_id=3&page_value=9", WebApi.getDetailListUrl(3, 9));
		// The parameter order differs from the detail list (page_value comes before node_id), and
		// the assert compares whole strings.
		assertEquals("http://api.storyhub.example/home/danmu?page_value=4&node_id=3", WebApi.getDanmuUrl(4, 3));

		// Pictures get a size suffix, other files none, and the original drops it again.
		String png = "http://server.example/file/3.png";
		assertEquals(png + "?imageView2/2/w/600/h/3000", WebApi.getThumb(png));
		assertEquals(png + "?imageView2/2/w/300/h/3000", WebApi.getSmallThumb(png));
		// A non-picture file such as .amr gets no size suffix.
		assertEquals("http://server.example/file/4.amr", WebApi.getThumb("http://server.example/file/4.amr"));
		assertEquals(png, WebApi.getOrigImage(WebApi.getThumb(png)));
		// A URL without a suffix comes back unchanged.
		assertEquals(png, WebApi.getOrigImage(png));

		// The cookie is read from the stored token, and kept for callers without a context.
		Utils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "abc").commit();
		assertEquals("token=abc", WebApi.getGlobalCookieStr(RuntimeEnvironment.getApplication()));
		// Depends on the call just above having read the token first.
		assertEquals("token=abc", WebApi.getGlobalCookieStr(null));
	}
}

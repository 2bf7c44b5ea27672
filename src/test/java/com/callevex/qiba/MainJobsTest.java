/*
 * Runs the app's screens and background service end to end under Robolectric against Backend,
 * which setUp starts before each test. Pointing the http.proxyPort system property at port 1 makes
 * requests fail, and setting it back to the Backend port restores them; a test must restore it
 * before it relies on the network again. waitFor runs the main looper in 100 ms steps, so posted
 * callbacks and delayed timers fire while background requests finish. lists() collects a view
 * tree's DDListViewLayouts in tree order, and tests pick lists by that index. Backend state
 * outlives a test, so each test logs in fresh users whose names carry nanoTime.
 */
package com.callevex.qiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callevex.qiba.model.Api;
import com.callevex.qiba.servise.DDService;
import com.callevex.qiba.utils.Settings;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.DDListViewLayout;
import com.callevex.qiba.widget.TagView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The start, the three tabs and the background notices, through MainActivity and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
	/**
	 * This is the toast shown when paging brings no more rows; tests compare it with the latest
	 * toast.
	 */
	static final String NO_MORE = ">\ufe4f< 没有啦!";
	Application app;

	@Before
	public void setUp() throws Exception {
		// The result of start() also has a port(), as later tests use, so it can be called again
		// to read the port.
		Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void splashMakesFoldersThenMainShowsThreeTabs() throws Exception {
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Waits until the splash screen has started its next activity; by then its folders must
		// already exist.
		assertTrue(waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
		for (String dir : new String[] { Settings.rootPath, Settings.AudioPath, Settings.CachePath, Settings.SnappyPath })
			assertTrue(dir, new File(dir).isDirectory());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Running the looper 3 more seconds starts nothing further, so MainActivity was started
		// only once.
		assertNull("MainActivity is started once", shadowOf(splash).getNextStartedActivity());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("奇 扒", text(main, R.id.middlebar));
		// Each row holds the tab tag, the middle bar title and the right bar text; the hot tab's
		// entry is null because its right bar is hidden.
		String[][] tabs = { { "tab2", "最 新", "发起话题" }, { "tab3", "我 的", "设置" }, { "tab1", "奇 扒", null } };
		int[] ids = { R.id.tabnew, R.id.tabmy, R.id.tabhot };
		for (int i = 0; i < ids.length; i++) {
			// Tabs are clicked in the order new, my, hot, so the loop ends on hot, whose right bar
			// is GONE.
			main.findViewById(ids[i]).performClick();
			assertEquals(tabs[i][0], main.mTabHost.getCurrentTabTag());
			assertEquals(tabs[i][1], text(main, R.id.middlebar));
			if (tabs[i][2] != null)
				assertEquals(tabs[i][2], text(main, R.id.rightbar));
		}
		assertEquals(View.GONE, main.findViewById(R.id.rightbar).getVisibility());
	}

	@Test
	public void hotTabBannerOpensVotesAndListsRefreshAndPage() throws Exception {
		// Pictures on Wi-Fi only, with Wi-Fi on.
		Utils.getDefaultSharedPreferences(app).edit().putBoolean("onlywifishow", true).commit();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is the active network, so rows load their pictures under the Wi-Fi-only setting.
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final List<DDListViewLayout> lists = lists(main.findViewById(R.id.tab1));
		// In tree order, the first list of tab1 is the hot list and the second is the history
		// list.
		final DDListViewLayout hot = lists.get(0), history = lists.get(1);
		assertTrue(waitFor(() -> hot.mAdapter.getCount() >= 6 && history.mAdapter.getCount() >= 6));
		// Newest first, every row a topic with a picture.
		for (int i = 1; i < hot.mAdapter.getCount(); i++)
			assertTrue(node(hot, i - 1).getCtime() > node(hot, i).getCtime() && node(hot, i).getImglistCount() > 0);

		// The hot list's first child is the banner, which holds more than one page.
		ViewGroup banner = (ViewGroup) hot.mListView.getChildAt(0);
		assertTrue(banner.getChildCount() > 1);
		banner.getChildAt(0).performClick();
		assertEquals(VoteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Someone follows the most followed topic: pulling the history down shows its new count (the hot list is cached).
		final Api.Node top = node(history, 0);
		Backend.post("/node/collection", login("t1热门" + System.nanoTime())[0], "node_id", "" + top.getId());
		// Only history is refreshed, because the hot list's answer is served from its cache.
		pullDown(history);
		assertTrue(waitFor(() -> node(history, 0).getNumCollection() == top.getNumCollection() + 1));
		assertEquals("" + (top.getNumCollection() + 1), text(history.mListView.getChildAt(0), R.id.total));

		// Backend out of reach: a load (history: the first, hot: the next page) ends its loading and says it failed.
		final String failed = "-\ufe4f-!! 失败啦，再试试？";
		System.setProperty("http.proxyPort", "1");
		ActivityController<MainActivity> off = Robolectric.buildActivity(MainActivity.class).setup();
		final List<DDListViewLayout> offLists = lists(off.get().findViewById(R.id.tab1));
		// The first load of the history list fails; the test waits for its loading view to hide
		// and the failure toast to show.
		assertTrue(waitFor(() -> offLists.get(1).mLoading.getVisibility() == View.GONE && failed.equals(ShadowToast.getTextOfLatestToast())));
		// The offline screen's banner is kept so it can be checked after the screen is destroyed.
		android.support.v4.view.ViewPager offBanner = (android.support.v4.view.ViewPager) offLists.get(0).mListView.getChildAt(0);
		ShadowToast.reset();
		// On the hot list it is paging on from the end, not the first load, that fails.
		pullUp(offLists.get(0));
		assertTrue(waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
		// The proxy port is restored before the online lists below page again.
		System.setProperty("http.proxyPort", "" + Backend.start().port());
		ShadowToast.reset();
		// Once that screen is gone, its banner stops turning.
		off.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		int item = offBanner.getCurrentItem();
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		// The banner shows the same page after 3.5 s, so destroying the screen stopped its
		// turning.
		assertEquals(item, offBanner.getCurrentItem());

		// Pulling up at the end pages on from the last row (hot: its ctime, history: the next page) and repeats nothing.
		for (final DDListViewLayout list : lists) {
			final int rows = list.mAdapter.getCount();
			pullUp(list);
			// A pull-up either adds rows or shows the no-more toast, and either one ends the wait.
			assertTrue(waitFor(() -> NO_MORE.equals(ShadowToast.getTextOfLatestToast()) || list.mAdapter.getCount() > rows));
			Set<Integer> ids = new HashSet<Integer>();
			for (int i = 0; i < list.mAdapter.getCount(); i++)
				assertTrue(ids.add(node(list, i).getId()));
			ShadowToast.reset();
		}

		// Wi-Fi gone: a recycled row drops the picture of the row it showed.
		final View row = hot.mListView.getChildAt(1);
		assertTrue(waitFor(() -> ((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable() != null));
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the Wi-Fi-only rule applies, and rebinding the row to item 0
		// clears its image.
		hot.mAdapter.getView(0, row, hot.mListView);
		assertNull(((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void newestTabTagChipsFilterAndRowOpensDetails() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tabnew).performClick();
		final DDListViewLayout list = lists(main.findViewById(R.id.tab2)).get(0);
		// The chip bar is the list's first child, a TagView.
		final TagView tags = (TagView) list.mListView.getChildAt(0);
		// The first chip, 全部, is chosen once the tags load: no filter.
		assertTrue(waitFor(() -> tags.getChildCount() == 6 && tags.getChildAt(0).isSelected() && list.mAdapter.getCount() > 0));
		assertEquals("全部", ((TextView) tags.getChildAt(0)).getText().toString());
		// Unfiltered, the rows are not all of the first row's tag.
		assertFalse(allTagged(list, node(list, 0).getTag()));

		View chip = tags.getChildAt(2);
		assertEquals("职场", ((TextView) chip).getText().toString());
		chip.performClick();
		// Choosing the third chip reloads the list with only that tag's topics.
		assertTrue(waitFor(() -> list.mAdapter.getCount() >= 2 && allTagged(list, "职场")));
		for (int i = 0; i < tags.getChildCount(); i++)
			assertEquals(i == 2, tags.getChildAt(i).isSelected());

		// A tap on the chip bar opens nothing; a tap on a row opens that topic.
		list.mListView.performItemClick(tags, 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		// With the chip bar at position 0, list child 2 shows adapter item 1.
		View row = list.mListView.getChildAt(2);
		assertEquals(node(list, 1).getTitle(), text(row, R.id.title));
		list.mListView.performItemClick(row, 2, 1);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(node(list, 1).getId(), details.getIntExtra("id", 0));

		// Offline, a pull-down shows the failure; back online, the next pull-down loads the new topic.
		System.setProperty("http.proxyPort", "1");
		pullDown(list);
		assertTrue(waitFor(() -> "-\ufe4f-!! 失败啦，再试试？".equals(ShadowToast.getTextOfLatestToast())));
		System.setProperty("http.proxyPort", "" + Backend.server.port());
		// A fresh user adds a topic with the chosen tag, which the next pull-down must put first.
		Backend.post("/node/add", login("t1最新" + System.nanoTime())[0], "title", "新的职场话题", "content", "正文", "tag", "职场");
		pullDown(list);
		assertTrue(waitFor(() -> "新的职场话题".equals(node(list, 0).getTitle())));
		// Loaded again, a chip chosen by name is one of the chips shown.
		final View shown = tags.getChildAt(2);
		tags.loadTags();
		// loadTags rebuilds the chips as new views, so the old chip object is no longer at index
		// 2.
		assertTrue(waitFor(() -> tags.getChildCount() == 6 && tags.getChildAt(2) != shown));
		tags.selectTag("职场");
		// selectTag finds the chip by its text among the rebuilt chips.
		assertTrue(tags.getChildAt(2).isSelected());
	}

	@Test
	public void myTabShowsLoginPanelThenProfileAndThreePages() throws Exception {
		// A nanoTime name keeps topics from other runs out of this user's pages.
		final String name = "t1我的" + System.nanoTime();
		String[] me = login(name), other = login("t1路人" + System.nanoTime());
		String[] titles = new String[3];
		// Three topics are added; the first two are followed and get a reply from another user,
		// and the third gets neither.
		for (int i = 0; i < 3; i++) {
			titles[i] = name + "的话题" + i;
			int id = new JSONObject(Backend.post("/node/add", me[0], "title", titles[i], "content", "正文"))
					.getJSONObject("data").getInt("id");
			if (i < 2) {
				Backend.post("/node/collection", me[0], "node_id", "" + id);
				Backend.post("/home/add_gossip", other[0], "node_id", "" + id, "content", "跟一个" + i);
			}
		}

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		main.findViewById(R.id.tabmy).performClick();
		final View tab3 = main.findViewById(R.id.tab3);
		// Before login the tab shows a panel whose button opens LoginActivity.
		tab3.findViewById(R.id.login_view_btn).performClick();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Back without logging in: the panel stays.
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertNotNull(tab3.findViewById(R.id.login_view_btn));

		// Logged in from 设置: back on 我的, the panel goes and the pages load.
		main.mBar.mRightbar.performClick();
		Intent toSettings = shadowOf(main).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
		settings.findViewById(R.id.login_div).performClick();
		// The login screen is built from the intent the settings row started.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		((TextView) login.findViewById(R.id.login_name)).setText(name);
		login.findViewById(R.id.login_submit).performClick();
		// Finishing after submit marks a successful login.
		assertTrue(waitFor(() -> login.isFinishing()));
		controller.pause();
		// The result code is CANCELED, so it is the stored login, not the result, that makes the
		// tab drop its panel on resume.
		shadowOf(main).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
		controller.resume();

		assertNull(tab3.findViewById(R.id.login_view_btn));
		final List<DDListViewLayout> pages = lists(tab3);
		// Page 0 holds the two followed topics, page 1 all three of my topics, and page 2 the two
		// reply notices.
		assertTrue(waitFor(() -> name.equals(text(tab3, R.id.name)) && pages.get(0).mAdapter.getCount() == 2
				&& pages.get(1).mAdapter.getCount() == 3 && pages.get(2).mAdapter.getCount() == 2));
		// Followed topics are listed newest first.
		assertEquals(titles[1], node(pages.get(0), 0).getTitle());
		assertEquals(titles[0], node(pages.get(0), 1).getTitle());
		assertEquals(titles[2], node(pages.get(1), 0).getTitle());
		// The notices page's items are Api.Notice rather than Api.Node.
		Api.Notice notice = (Api.Notice) pages.get(2).mAdapter.getItem(0);
		assertEquals(titles[1], notice.getTitle());
		assertEquals("跟一个1", notice.getContent());

		// A failed reply on my topics shows the failure.
		ShadowToast.reset();
		((com.callevex.fragments.MyBaFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.jazzy_pager + ":1")).onRequestFinished(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("-\ufe4f-!! 失败啦，再试试？"));
		// A notice without content or title shows none in the row it reuses (offline, so only it arrives).
		System.setProperty("http.proxyPort", "1");
		com.callevex.fragments.MessageFragment notices = (com.callevex.fragments.MessageFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.jazzy_pager + ":2");
		notices.callback();
		// The notice has only a message, with no title or content.
		notices.onRequestFinished(Api.Qiba.newBuilder().setUrl("http://api.storyhub.example/user/message?page_value=0").setNoticeData(Api.NoticeData.newBuilder().addNoticeList(Api.Notice.newBuilder().setMessage("赞了你"))).build());
		assertTrue(waitFor(() -> pages.get(2).mAdapter.getCount() == 1));
		System.setProperty("http.proxyPort", "" + Backend.server.port());
		// Both texts are empty, so the reused row keeps nothing from an earlier notice.
		assertEquals("", text(pages.get(2).mListView.getChildAt(0), R.id.body) + text(pages.get(2).mListView.getChildAt(0), R.id.title));
		// Put in a container rather than by a <fragment> tag, 我的 shows the profile too.
		final android.support.v4.app.Fragment more = new com.callevex.fragments.MyCenter();
		// MyCenter is added to the tab container in code to check it without a <fragment> tag.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.tabcontent, more).commit();
		assertTrue(waitFor(() -> name.equals(text(more.getView(), R.id.name))));
	}

	@Test
	public void serviceNotifiesAsSettingsAllowAndNoticeOpensMyTab() throws Exception {
		String[] me = login("t1通知" + System.nanoTime()), other = login("t1路人" + System.nanoTime());
		int id = new JSONObject(Backend.post("/node/add", me[0], "title", "半夜的敲门声", "content", "正文"))
				.getJSONObject("data").getInt("id");
		Backend.post("/node/collection", me[0], "node_id", "" + id);
		Backend.post("/home/add_gossip", other[0], "node_id", "" + id, "content", "我也听到了");
		// My own reply, which the other user then likes.
		int mine = new JSONObject(Backend.post("/home/add_gossip", me[0], "node_id", "" + id, "content", "是谁"))
				.getJSONObject("data").getInt("gossip_id");
		Backend.post("/node/love", other[0], "gossip_id", "" + mine);
		// The token and user id are stored so the service polls as this user.
		Utils.getDefaultSharedPreferences(app).edit().putString("token", me[0]).putInt("userid", Integer.parseInt(me[1])).commit();

		// Likes switched off in the notice settings.
		MessageSetting setting = Robolectric.buildActivity(MessageSetting.class).setup().get();
		// The first tap turns msg_zan off; its default is true.
		tap(setting.findViewById(R.id.msg_zan));
		assertFalse(Utils.getDefaultSharedPreferences(app).getBoolean("msg_zan", true));

		// The boot receiver only starts DDService; the service is then created and started by
		// hand.
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DDService.class.getName(), service.getComponent().getClassName());
		ServiceController<DDService> sc = Robolectric.buildService(DDService.class, service).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service polls 5 s after it starts.
		assertTrue(waitFor(() -> shadowOf(nm).getNotification(2014) != null && shadowOf(nm).getNotification(2015) != null));
		Notification message = shadowOf(nm).getNotification(2014), sys = shadowOf(nm).getNotification(2015);
		assertEquals("半夜的敲门声", message.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(message.extras.getString(Notification.EXTRA_TEXT).endsWith("扒了你的话题"));
		assertEquals("你关注的「半夜的敲门声」有新内容啦", sys.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the topic notice opens DetailsActivity for the followed topic's id.
		Intent toDetails = shadowOf(sys.contentIntent).getSavedIntent();
		assertEquals(DetailsActivity.class.getName(), toDetails.getComponent().getClassName());
		assertEquals(id, toDetails.getIntExtra("id", 0));
		// A later notice for another followed topic opens that topic.
		int id2 = new JSONObject(Backend.post("/node/add", me[0], "title", "楼道里的脚步声", "content", "正文"))
				.getJSONObject("data").getInt("id");
		Backend.post("/node/collection", me[0], "node_id", "" + id2);
		Backend.post("/home/add_gossip", other[0], "node_id", "" + id2, "content", "我也听到了");
		// A second start command polls again, and notification 2015 is replaced for the new topic.
		sc.startCommand(0, 2);
		assertTrue(waitFor(() -> shadowOf(shadowOf(nm).getNotification(2015).contentIntent).getSavedIntent().getIntExtra("id", 0) == id2));
		assertEquals("你关注的「楼道里的脚步声」有新内容啦", shadowOf(nm).getNotification(2015).extras.getString(Notification.EXTRA_TITLE));

		// MainActivity starts the service too and asks for messages on resume.
		final long checked = Utils.getDefaultSharedPreferences(app).getLong("msg_lastchecktime", 0);
		Backend.post("/home/add_gossip", other[0], "node_id", "" + id, "content", "又响了");
		// Opened from a notice, it shows 我的.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(message.contentIntent).getSavedIntent()).setup();
		assertEquals("tab3", controller.get().mTabHost.getCurrentTabTag());
		assertTrue(waitFor(() -> Utils.getDefaultSharedPreferences(app).getLong("msg_lastchecktime", 0) > checked));
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null));
		assertEquals(DDService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		controller.get().findViewById(R.id.tabhot).performClick();
		// After a switch to the hot tab, the same intent delivered to a running activity brings
		// back tab3.
		controller.newIntent(shadowOf(message.contentIntent).getSavedIntent());
		assertEquals("tab3", controller.get().mTabHost.getCurrentTabTag());
		assertEquals("我 的", text(controller.get(), R.id.middlebar));
	}

	/** Idles the main looper, moving its clock on, until the condition holds (10 s at most). */
	static boolean waitFor(final Callable<Boolean> condition) throws Exception {
		return Backend.waitFor(() -> {
			// Each check first runs 100 ms of main looper time, so delayed work can fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	/**
	 * Searches depth first and does not look inside a DDListViewLayout, so a list's own children
	 * are never returned.
	 */
	static List<DDListViewLayout> lists(View view) {
		List<DDListViewLayout> out = new ArrayList<DDListViewLayout>();
		if (view instanceof DDListViewLayout)
			out.add((DDListViewLayout) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(lists(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	static Api.Node node(DDListViewLayout list, int i) {
		return (Api.Node) list.mAdapter.getItem(i);
	}

	/**
	 * Returns true for an empty list.
	 */
	static boolean allTagged(DDListViewLayout list, String tag) {
		for (int i = 0; i < list.mAdapter.getCount(); i++)
			if (!tag.equals(node(list, i).getTag()))
				return false;
		return true;
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void tap(View view) {
		// The press and release both land at (5, 5).
		touch(view, MotionEvent.ACTION_DOWN, 5);
		touch(view, MotionEvent.ACTION_UP, 5);
	}

	/** A finger drags the list down from its top. */
	static void pullDown(DDListViewLayout list) {
		// Moving the finger from y 10 to 200 and releasing at 400 drags downward.
		touch(list.mListView, MotionEvent.ACTION_DOWN, 10);
		touch(list.mListView, MotionEvent.ACTION_MOVE, 200);
		touch(list.mListView, MotionEvent.ACTION_UP, 400);
	}

	/** Scrolls the list to its last row. */
	static void pullUp(DDListViewLayout list) {
		// Selecting the last position is what the tests use to trigger loading the next page.
		list.mListView.setSelection(list.mListView.getCount() - 1);
	}

	static void touch(View view, int action, float y) {
		// The event is at x = 5 and is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Logs a user in at the backend by name; returns its token and uid. */
	static String[] login(String name) throws Exception {
		// Logging in needs no token, so null is passed.
		JSONObject data = new JSONObject(Backend.post("/user/login", null, "name", name)).getJSONObject("data");
		return new String[] { data.getString("token"), data.getString("uid") };
	}
}

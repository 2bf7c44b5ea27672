/*
 * Drives the login, topic-detail, profile, vote and share screens in Robolectric against the local
 * backend. Each test first creates its own data by posting straight to the server through topic
 * and post. It then builds activities, taps views and uses Backend.waitFor to pump the main looper
 * until asynchronous results show. Names carry mTag so that data left by earlier tests on the same
 * server does not match. header, rows and row read DetailsActivity's list, where the header sits
 * at position 0 of the outer adapter, and danmaku joins the danmaku view's texts for contains
 * checks.
 */
package com.callevex.qiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callevex.qiba.info.StoryInfoForPublish;
import com.callevex.qiba.utils.MD5Util;
import com.callevex.qiba.utils.MediaPlayerHelper;
import com.callevex.qiba.utils.Settings;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.AudioPlayView;
import com.callevex.qiba.widget.PreviewImageView;
import com.callevex.qiba.widget.UserIconLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Log in and out, topic details, a user's profile, votes and the share preview. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest {
	/**
	 * Both URLs use a host that the proxy setting sends to the local backend; the clip at AUDIO is
	 * expected under Settings.AudioPath as the file named by MD5Util.encode(AUDIO).
	 */
	static final String IMG = "http://server.example/file/5.png", AUDIO = "http://server.example/file/6.png";
	/**
	 * A six-digit suffix from the nanosecond clock, for example 123456789 % 1000000 gives 456789;
	 * JUnit makes a new instance for each test, so each test gets its own tag.
	 */
	final String mTag = "" + System.nanoTime() % 1000000;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		// Creates the cache and audio folders up front, so files written there have a parent
		// folder.
		new File(Settings.CachePath).mkdirs();
		new File(Settings.AudioPath).mkdirs();
	}

	@Test
	public void loginRefusesEmptyNameAndLogoutClearsIt() throws Exception {
		ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = sc.get();
		assertEquals(View.GONE, settings.findViewById(R.id.out).getVisibility());
		settings.findViewById(R.id.login_div).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.login_name)).setText("  ");
		// A name of only spaces must be refused like an empty one, with a toast, and LoginActivity
		// must stay open.
		login.findViewById(R.id.login_submit).performClick();
		assertEquals("名字不能为空哦", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		((EditText) login.findViewById(R.id.login_name)).setText("登录者" + mTag);
		login.findViewById(R.id.login_submit).performClick();
		// The activity finishes only after the server's reply is handled, so waitFor pumps the
		// looper until it does.
		assertTrue(Backend.waitFor(login::isFinishing));
		assertTrue(Utils.checkLogin(login));
		assertEquals("登录者" + mTag, Utils.getLoginUser(login).getName());

		// Pausing and resuming SettingActivity mimics coming back from LoginActivity, so the
		// screen reflects the new login before the logout row is tapped.
		sc.pause().resume();
		settings.findViewById(R.id.out).performClick();
		// In this dialog the negative button confirms logout, as the asserts below show; in
		// EditorJobsTest the positive button leaves the user logged in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Utils.checkLogin(settings));
		assertEquals(0, Utils.getLoginUser(settings).getUid());
		assertEquals(View.GONE, settings.findViewById(R.id.out).getVisibility());
	}

	@Test
	public void detailsListPagesLikesPlaysAndPreviews() throws Exception {
		// Eleven follow-ups fill one page of ten plus one row on the second page.
		int id = topic(0, 11);
		// Registers a 1000 ms length for the local file the clip downloads to, so
		// ShadowMediaPlayer can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Settings.AudioPath + MD5Util.encode(AUDIO)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		login("看客" + mTag);
		ActivityController<DetailsActivity> dc = open(id);
		final DetailsActivity d = dc.get();
		assertEquals("话题" + mTag, ((TextView) header(d).findViewById(R.id.title)).getText().toString());
		assertEquals(10, rows(d).getCount());
		// Calls the load-more hook directly, as scrolling to the end would; the eleventh row,
		// index 10, comes from page two.
		d.mContentListView.getListViewLayout().onLoadMore();
		assertTrue(Backend.waitFor(() -> rows(d).getCount() == 11));
		assertEquals("扒一扒10", ((TextView) row(d, 10).findViewById(R.id.content)).getText().toString());

		// A like counts once; the second from the same user is refused, turns the icon off and counts nothing.
		View first = row(d, 0);
		// The label and icon are held from the row built before the taps, so the waits watch the
		// same views the click handlers update.
		final TextView label = (TextView) first.findViewById(R.id.zan_label);
		final View icon = first.findViewById(R.id.zan_icon);
		// After the first tap the label must read 1 and the icon must be the zan_on drawable; the
		// drawable's resource id tells on from off.
		first.findViewById(R.id.zan).performClick();
		assertTrue(Backend.waitFor(() -> label.getText().toString().equals("1")));
		assertEquals(R.drawable.zan_on, shadowOf(icon.getBackground()).getCreatedFromResId());
		first.findViewById(R.id.zan).performClick();
		assertTrue(Backend.waitFor(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.zan));
		assertEquals("1", label.getText().toString());
		// A row built anew from the adapter also reads 1, so the count is kept in the row's data
		// and not only in the tapped view.
		assertEquals("1", ((TextView) row(d, 0).findViewById(R.id.zan_label)).getText().toString());

		first.findViewById(R.id.audio).performClick();
		// The first tap downloads the clip before playing, hence the wait; the second tap stops
		// playback at once, so no wait is needed.
		assertTrue(Backend.waitFor(() -> MediaPlayerHelper.getInstance().isPlaying()));
		first.findViewById(R.id.audio).performClick();
		assertFalse(MediaPlayerHelper.getInstance().isPlaying());
		// A clip tapped while another still loads: the loaded file goes to its own clip, not the one tapped after.
		final AudioPlayView loading = new AudioPlayView(d, null), other = new AudioPlayView(d, null);
		// The ?mTag query gives a URL no other test has fetched, so this clip is still downloading
		// when the other one is tapped.
		loading.setAudioPath(AUDIO + "?" + mTag);
		other.setAudioPath(Settings.AudioPath + "other.aac");
		loading.performClick();
		other.performClick();
		// After the download, loading's path becomes the local file named by MD5Util.encode of its
		// full URL, query included, while other keeps its own path.
		assertTrue(Backend.waitFor(() -> loading.getAudioPath().equals(Settings.AudioPath + MD5Util.encode(AUDIO + "?" + mTag))));
		assertEquals(Settings.AudioPath + "other.aac", other.getAudioPath());

		ViewGroup images = (ViewGroup) first.findViewById(R.id.images_layer);
		// These are the two pictures of the first follow-up made by topic; tapping the second
		// opens the preview at index 1.
		assertEquals(2, images.getChildCount());
		images.getChildAt(1).performClick();
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) preview.findViewById(R.id.jazzy_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// A picture that fails to load still drops the loading view; one taller than five slices keeps its top.
		final PreviewImageView pv = new PreviewImageView(preview, Utils.getBitmapUtils(preview));
		// Appending 0 gives a picture URL that fails to load; child 1 of the preview view is the
		// loading view, and it must end up GONE.
		pv.setUrl(IMG + "0", 10);
		assertTrue(Backend.waitFor(() -> pv.getChildAt(1).getVisibility() == View.GONE));
		File tall = File.createTempFile("tall", ".png");
		// A 10 by 6000 pixel picture must end with an adapter of six slices whose first item
		// exists.
		ImageIO.write(new BufferedImage(10, 6000, BufferedImage.TYPE_INT_RGB), "png", tall);
		pv.setUrl("file:" + tall.getPath(), 10);
		assertTrue(Backend.waitFor(() -> pv.getImag().getAdapter().getCount() == 6));
		assertNotNull(pv.getImag().getAdapter().getItem(0));
		// An empty picture URL is skipped, and the tapped picture still opens.
		pager = (ViewPager) Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("urls", new java.util.ArrayList<String>(java.util.Arrays.asList("", IMG, IMG)))
				.putExtra("postion", 1)).setup().get().findViewById(R.id.jazzy_pager);
		// The empty URL is dropped, so three URLs leave two pages, and the tapped index 1 becomes
		// index 0 among the kept ones.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		dc.pause().destroy();
	}

	@Test
	public void detailsFollowShareDanmakuAndAddOne() throws Exception {
		int id = topic(0, 1);
		// A danmaku is posted with no login token before the viewer opens the topic, so it has to
		// arrive with the topic's initial load.
		post("/home/add_danmu", null, "node_id", "" + id, "time", "0", "content", "前排围观");
		login("看客" + mTag);
		ActivityController<DetailsActivity> dc = open(id);
		final DetailsActivity d = dc.get();
		assertTrue(Backend.waitFor(() -> danmaku(d).contains("前排围观")));

		// The right bar button toggles following: the first tap follows and the second unfollows,
		// and each shows its toast after the server replies.
		d.mBar.mRightbar.performClick();
		assertTrue(Backend.waitFor(() -> "关注成功，有新内容会收到通知哦~".equals(ShadowToast.getTextOfLatestToast())));
		d.mBar.mRightbar.performClick();
		assertTrue(Backend.waitFor(() -> "已取消关注~".equals(ShadowToast.getTextOfLatestToast())));

		d.findViewById(R.id.share).performClick();
		// Share starts a chooser, and its EXTRA_INTENT holds the send intent, whose text carries
		// the topic title.
		Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("话题" + mTag));

		d.findViewById(R.id.danmu_send_btn).performClick();
		// Sending with an empty editor only shows a toast.
		assertEquals("没有输入弹不出去哟~", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.danmu_editor)).setText("好戏开场");
		d.findViewById(R.id.danmu_send_btn).performClick();
		// A sent danmaku clears the editor and shows in the danmaku view at once, with no wait.
		assertEquals("", ((EditText) d.findViewById(R.id.danmu_editor)).getText().toString());
		assertTrue(danmaku(d).contains("好戏开场"));

		d.findViewById(R.id.detail_add).performClick();
		// The add button passes the topic id to the next activity under NODE_ID.
		assertEquals(id, shadowOf(d).getNextStartedActivity().getIntExtra("NODE_ID", 0));
		dc.pause().destroy();

		// Another viewer's poll brings the danmaku; a private topic takes follow-ups from its starter only.
		final ActivityController<DetailsActivity> other = open(id);
		// This new viewer never sent the danmaku, so it can only arrive through that activity
		// polling the server.
		assertTrue(Backend.waitFor(() -> danmaku(other.get()).contains("好戏开场")));
		other.pause().destroy();
		// topic(1, 0) makes a private topic by a different starter, with just its first follow-up;
		// the logged-in viewer is refused with a toast and nothing starts.
		ActivityController<DetailsActivity> pc = open(topic(1, 0));
		pc.get().findViewById(R.id.detail_add).performClick();
		assertEquals("当前贴子不允许楼主以外的人来扒哟~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pc.get()).getNextStartedActivity());
		pc.pause().destroy();

		// A topic that fails to load still takes a danmaku, and a retry tap stops the old poll timer.
		ActivityController<DetailsActivity> gc = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("id", -1)).setup();
		final DetailsActivity gone = gc.get();
		((EditText) gone.findViewById(R.id.danmu_editor)).setText("还在吗");
		gone.findViewById(R.id.danmu_send_btn).performClick();
		assertTrue(danmaku(gone).contains("还在吗"));
		// Keeps the timer that was running before the retry; a cancelled java.util.Timer throws
		// IllegalStateException from schedule, and that is how the test proves the retry cancelled
		// it.
		final java.util.Timer old = gone.mTimer;
		gone.mLoadFailedView.performClick();
		org.junit.Assert.assertThrows(IllegalStateException.class, () -> old.schedule(new java.util.TimerTask() { public void run() {} }, 1000));
		gc.pause().destroy();
	}

	@Test
	public void userCenterShowsOwnAndOthersProfile() throws Exception {
		login("主页" + mTag);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The user row starts UserCenter for the logged-in user.
		settings.findViewById(R.id.user).performClick();
		final UserCenter mine = Robolectric.buildActivity(UserCenter.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertTrue(Backend.waitFor(() -> ("主页" + mTag).equals(((TextView) mine.findViewById(R.id.name)).getText().toString())));
		// The sex icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.male, shadowOf(((ImageView) mine.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId());
		assertEquals(3, ((ViewPager) mine.findViewById(R.id.jazzy_pager)).getAdapter().getCount());
		// As a list row's avatar opens it.
		final UserCenter other = Robolectric.buildActivity(UserCenter.class, new Intent().putExtra("uid", 2)).setup().get();
		assertTrue(Backend.waitFor(() -> "阿花".equals(((TextView) other.findViewById(R.id.name)).getText().toString())));
		// A name beside an avatar, built in code, takes the room its text needs.
		UserIconLayout user = new UserIconLayout(other);
		user.setUserName("阿花");
		// measure(0, 0) passes UNSPECIFIED in both directions, so the name view's measured width
		// comes only from its text.
		user.measure(0, 0);
		assertTrue(user.getChildAt(1).getMeasuredWidth() > 0);
		assertEquals(R.drawable.female, shadowOf(((ImageView) other.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void voteShowsEachVotePageAndStepsOn() throws Exception {
		VoteActivity vote = Robolectric.buildActivity(VoteActivity.class).setup().get();
		final ViewPager pager = (ViewPager) vote.findViewById(R.id.votePager);
		// Waits until the adapter has two vote items and two pages are attached, because pages are
		// read through getChildAt.
		assertTrue(Backend.waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2));
		View page = pager.getChildAt(0);
		assertEquals("小区要不要装充电桩", ((TextView) page.findViewById(R.id.title)).getText().toString());
		// The vote's target sets both the label text and the progress bar's max.
		assertEquals("目标：20", ((TextView) page.findViewById(R.id.wantvote)).getText().toString());
		assertEquals(20, ((ProgressBar) page.findViewById(R.id.progressBar1)).getMax());
		page.findViewById(R.id.next).performClick();
		assertEquals(1, pager.getCurrentItem());
		// Next on the last page leaves the pager at index 1, so it neither wraps nor steps past
		// the end.
		pager.getChildAt(1).findViewById(R.id.next).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void sharePreviewLoadsPageAndShares() throws Exception {
		StoryInfoForPublish info = new StoryInfoForPublish();
		info.setId(1);
		info.setTitle("楼下的猫每天准点来敲门");
		info.setContent("连续一个月了");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra(StoryInfoForPublish.KEY, info)).setup().get();
		// The preview URL is built from the story id, with preview=1.
		assertEquals("http://app.example/share?preview=1&id=1", shadowOf((WebView) share.findViewById(R.id.webView1)).getLastLoadedUrl());
		// The right bar share button is shown only for a valid story.
		assertEquals(View.VISIBLE, share.mBar.mRightbar.getVisibility());
		share.mBar.mRightbar.performClick();
		Intent sent = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("楼下的猫每天准点来敲门"));

		// With an empty title the story is refused: the activity shows a toast, and the share
		// button then starts nothing.
		info.setTitle("");
		share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra(StoryInfoForPublish.KEY, info)).setup().get();
		assertEquals("分享失败，用户数据错误", ShadowToast.getTextOfLatestToast());
		share.mBar.mRightbar.performClick();
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	/** Logs in through LoginActivity as the app does. */
	static void login(String name) throws Exception {
		// Builds LoginActivity directly and waits until the server's reply finishes it.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_name)).setText(name);
		a.findViewById(R.id.login_submit).performClick();
		assertTrue(Backend.waitFor(a::isFinishing));
	}

	/** Opens a topic as a list row does, and waits for its header and first page. */
	static ActivityController<DetailsActivity> open(int id) throws Exception {
		final ActivityController<DetailsActivity> c = Robolectric.buildActivity(DetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", id)).setup();
		// Returns only once the first page has rows and the header shows a title, so callers can
		// read both at once.
		assertTrue(Backend.waitFor(() -> rows(c.get()).getCount() > 0 && ((TextView) header(c.get()).findViewById(R.id.title)).length() > 0));
		return c;
	}

	/** A topic by a new starter (attr 0 public, 1 private) with follow-ups; the first has two pictures and a clip. */
	int topic(int attr, int gossips) throws Exception {
		// Each topic gets a new starter named from mTag and attr, so a public and a private topic
		// in one test come from different users, and neither is the viewer that login signs in.
		String token = post("/user/login", null, "name", "楼主" + mTag + attr).getString("token");
		// attr is sent as text; 1 marks the topic private, as the private-topic check in
		// detailsFollowShareDanmakuAndAddOne relies on.
		int id = post("/node/add", token, "title", "话题" + mTag, "content", "内容", "tag", "奇闻", "attr", "" + attr, "img[0]", IMG).getInt("id");
		// The first follow-up always carries two pictures and a clip, and the rest are text only
		// and numbered from 1, so gossips 11 gives contents 0 through 10.
		post("/home/add_gossip", token, "node_id", "" + id, "content", "扒一扒0", "img[0]", IMG, "img[1]", IMG, "audio", AUDIO);
		for (int i = 1; i < gossips; i++) {
			post("/home/add_gossip", token, "node_id", "" + id, "content", "扒一扒" + i);
		}
		return id;
	}

	/** Posts a form straight to the backend stand-in and gives the reply's data. */
	static JSONObject post(String path, String token, String... kv) throws Exception {
		// Replies are JSON objects with the payload under data; optJSONObject gives null when data
		// is absent or is not an object.
		return new JSONObject(Backend.post(path, token, kv)).optJSONObject("data");
	}

	static View header(DetailsActivity d) {
		// Position 0 of the full adapter is the header; a null convertView and parent make a fresh
		// view each time.
		return d.mContentListView.getListViewLayout().getListView().getAdapter().getView(0, null, null);
	}

	static ListAdapter rows(DetailsActivity d) {
		// Unwraps the HeaderViewListAdapter so that row indices start at the first follow-up
		// rather than the header.
		return ((HeaderViewListAdapter) d.mContentListView.getListViewLayout().getListView().getAdapter()).getWrappedAdapter();
	}

	static View row(DetailsActivity d, int i) {
		// Builds row i anew from the adapter, so the assertions see the row's data state rather
		// than a view on screen.
		return rows(d).getView(i, null, d.mContentListView.getListViewLayout().getListView());
	}

	static String danmaku(DetailsActivity d) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < d.mDanmakuView.danmakus.size(); i++) {
			// Each text is followed by |, so texts A then B give A|B|, and contains checks can
			// match any one of them.
			s.append(d.mDanmakuView.danmakus.get(i).text).append('|');
		}
		return s.toString();
	}
}

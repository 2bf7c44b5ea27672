/*
 * Drives the editors for new topics and follow-ups, voice recording and playback, the settings
 * screen and the tag response cache in Robolectric against the local backend. Tests log in through
 * LoginActivity under fresh names and fill fields. Picture picks are fed back through
 * receiveResult with a content URI that the Gallery provider maps to a file. The tests then read
 * what the server stored by fetching its lists through HttpStreamCacheTest.fetch.
 * ActivityController drives the lifecycles, so the tests can check drafts kept across visits,
 * results passed back to callers and recorders stopped when an activity is left.
 */
package com.callevex.qiba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.record.SoundTouchClient;
import com.callevex.qiba.utils.AudioPlayRecoder;
import com.callevex.qiba.utils.CacheUtils;
import com.callevex.qiba.utils.MediaPlayerHelper;
import com.callevex.qiba.utils.Settings;
import com.callevex.qiba.utils.SnappyUtils;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.AudioPlayView;
import com.callevex.qiba.widget.RecordView;
import com.callevex.qiba.widget.TagView;
import com.callevex.qiba.widget.UploadImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Start a topic, add a follow-up, record and play clips, settings, the response cache.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

	@Before
	public void setUp() throws Exception {
		Backend.start();
		// folders runs before every test, so each test starts with both folders present even after
		// one that clears the cache.
		folders();
	}

	/** The folders Splash makes. */
	static void folders() {
		new File(Settings.AudioPath).mkdirs();
		new File(Settings.CachePath).mkdirs();
	}

	/**
	 * Writes a w by h PNG to a new temp file, letting each pick use a different shape, such as 640
	 * by 2400 for a tall picture.
	 */
	static File png(int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, Color.RED.getRGB());
		File f = File.createTempFile("t3-pic", ".png");
		ImageIO.write(img, "png", f);
		return f;
	}

	/** A gallery: a picture's content URI opens its file and gives its path as _data. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any projection gets the same one-row cursor with only the _data column.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri uri) { return "image/png"; }
		/**
		 * Writes are not served: insert gives null, and delete and update change nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Taps an image slot and answers the picker with the file's content URI, as a gallery does. */
	static void pick(Activity editor, int slot, File picture) throws Exception {
		// Registers Gallery under media so the content URI built below resolves to the picture
		// file.
		Robolectric.setupContentProvider(Gallery.class, "media");
		editor.findViewById(slot).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media" + picture.getPath())));
		final UploadImageView view = (UploadImageView) editor.findViewById(slot);
		// An empty image path means the pick has not landed yet, so this waits for the editor to
		// finish reading the picture.
		assertTrue(Backend.waitFor(() -> view.getImagePath().length() > 0));
	}

	/** The editor (or settings) has just opened LoginActivity: log in there under a new name. */
	static String login(Activity from) throws Exception {
		// Precondition: the last activity started from from is LoginActivity;
		// getNextStartedActivity takes it off the queue, so a later call sees the next one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// A six-digit nanosecond suffix gives a new user on each call; the name is returned so
		// tests can find their own posts on the server.
		String name = "t3用户" + System.nanoTime() % 1000000;
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		login.findViewById(R.id.login_submit).performClick();
		assertTrue(Backend.waitFor(() -> login.isFinishing()));
		return name;
	}

	static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startATopic() throws Exception {
		ActivityController<CreateTalkActivity> c = Robolectric.buildActivity(CreateTalkActivity.class).setup();
		CreateTalkActivity create = c.get();
		login(create);
		// Pausing and resuming after login mirrors coming back from LoginActivity, so the editor
		// sees the new login state.
		c.pause().resume();
		// Four characters, one below the five-character minimum that the toast names.
		text(create, R.id.title, "五个字以");
		text(create, R.id.content, "楼下新开的面馆，老板每天只卖一百碗。");
		create.findViewById(R.id.rightbar).performClick();
		assertEquals("标题太短啦（最少5字）", ShadowToast.getTextOfLatestToast());
		// The short title is refused before anything starts, so no tag page opens.
		assertNull(shadowOf(create).getNextStartedActivity());
		text(create, R.id.title, "只卖一百碗的面馆");
		// A file that is no picture is refused, and the next pick still lands.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		create.findViewById(R.id.btn_image0).performClick();
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("t3-bad", ".jpg"))));
		// Two taps start and stop a recording, which leaves a clip path in the audio view for the
		// draft check below.
		create.findViewById(R.id.btn_audio).performClick();
		create.findViewById(R.id.btn_audio).performClick();
		String clip = ((AudioPlayView) create.findViewById(R.id.audio_play)).getAudioPath();
		pick(create, R.id.btn_image0, png(800, 600));
		// The draft is kept between visits, its clip too.
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(CreateTalkActivity.class).setup();
		create = c.get();
		assertEquals(clip, ((AudioPlayView) create.findViewById(R.id.audio_play)).getAudioPath());
		assertEquals("只卖一百碗的面馆", text(create, R.id.title));
		assertEquals("楼下新开的面馆，老板每天只卖一百碗。", text(create, R.id.content));
		pick(create, R.id.btn_image1, png(300, 400));

		create.findViewById(R.id.rightbar).performClick();
		Intent next = shadowOf(create).getNextStartedActivity();
		assertEquals(TagActivity.class.getName(), next.getComponent().getClassName());
		final TagActivity tag = Robolectric.buildActivity(TagActivity.class, next).setup().get();
		final TagView tags = (TagView) tag.findViewById(R.id.tag_view);
		// Six tags must load before one can be chosen.
		assertTrue(Backend.waitFor(() -> tags.getChildCount() == 6));
		tag.findViewById(R.id.rightbar).performClick();
		// Submitting with no tag chosen is refused, and the page stays open.
		assertEquals("请选择一个标签!", ShadowToast.getTextOfLatestToast());
		assertFalse(tag.isFinishing());
		// The tag is found by its text, because the tag order comes from the server.
		for (int i = 0; i < tags.getChildCount(); i++)
			if (((TextView) tags.getChildAt(i)).getText().toString().equals("职场"))
				tags.getChildAt(i).performClick();
		tag.findViewById(R.id.can_resume).performClick();
		tag.findViewById(R.id.rightbar).performClick();
		assertTrue(tag.isFinishing());

		// Hands TagActivity's result code and intent back to the editor as the framework would,
		// and that is what starts publishing.
		shadowOf(create).receiveResult(next, shadowOf(tag).getResultCode(), shadowOf(tag).getResultIntent());
		final CreateTalkActivity published = create;
		assertTrue(Backend.waitFor(() -> published.isFinishing()));
		assertEquals(MainActivity.RESULT_NEW_CREATE_DONE, shadowOf(create).getResultCode());
		// Reads page 0 of the logged-in user's own topics; this user is new, so the one just
		// published is at index 0.
		Api.Node node = HttpStreamCacheTest.fetch(WebApi.getPagedUrl(WebApi.urlMyBa, 0)).getUserNodeData().getNodeList(0);
		assertEquals("只卖一百碗的面馆", node.getTitle());
		assertEquals("楼下新开的面馆，老板每天只卖一百碗。", node.getContent());
		assertEquals("职场", node.getTag());
		assertEquals(1, node.getAttr());
		// Both picked pictures were uploaded, and the refused file was not.
		assertEquals(2, node.getImglistCount());
		// After publishing the next visit starts empty.
		c.pause().stop().destroy();
		// Publishing clears the draft, so a fresh editor has an empty title and no picture.
		create = Robolectric.buildActivity(CreateTalkActivity.class).setup().get();
		assertEquals("", text(create, R.id.title));
		assertEquals("", ((UploadImageView) create.findViewById(R.id.btn_image0)).getImagePath());
	}

	@Test
	public void addAFollowUp() throws Exception {
		ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("id", 8)).setup();
		details.get().findViewById(R.id.detail_add).performClick();
		Intent next = shadowOf(details.get()).getNextStartedActivity();
		// The details screen is paused while the follow-up editor is in front, as the framework
		// would do, and resumed later to take its result.
		details.pause();
		assertEquals(FollowTalkActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<FollowTalkActivity> c = Robolectric.buildActivity(FollowTalkActivity.class, next).setup();
		String name = login(c.get());
		c.pause().resume();
		text(c.get(), R.id.content, "太短");
		c.get().findViewById(R.id.rightbar).performClick();
		// Two characters, under the five-character minimum for follow-ups.
		assertEquals("没有质量的内容不能发布哟!（最少5字）", ShadowToast.getTextOfLatestToast());
		text(c.get(), R.id.content, "我也捡到过一封信，最后还给了失主。");
		// A file that is no picture is refused, and the next pick still lands.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		c.get().findViewById(R.id.btn_image0).performClick();
		shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("t3-bad", ".jpg"))));
		pick(c.get(), R.id.btn_image0, png(500, 500));
		// The draft is kept between visits.
		c.pause().stop().destroy();
		// Rebuilt from the same intent, the editor must restore this topic's draft text.
		c = Robolectric.buildActivity(FollowTalkActivity.class, next).setup();
		final FollowTalkActivity follow = c.get();
		assertEquals("我也捡到过一封信，最后还给了失主。", text(follow, R.id.content));
		// A tall 640 by 2400 picture goes into the second slot.
		pick(follow, R.id.btn_image1, png(640, 2400));
		follow.findViewById(R.id.rightbar).performClick();
		assertTrue(Backend.waitFor(() -> follow.isFinishing()));
		assertEquals(MainActivity.RESULT_FOLLOW_CREATE_DONE, shadowOf(follow).getResultCode());
		Api.Gossip mine = null;
		// Picks out the follow-up written by this test's own user, matched by its unique name.
		for (Api.Gossip g : HttpStreamCacheTest.fetch(WebApi.getDetailListUrl(8, 0)).getGossipData().getGossipListList())
			if (g.getUser().getUserName().equals(name))
				mine = g;
		assertEquals("我也捡到过一封信，最后还给了失主。", mine.getContent());
		assertEquals(2, mine.getImgCount());
		c.pause().stop().destroy();
		// Back on the topic, the list shows it without a pull.
		shadowOf(details.get()).receiveResult(next, shadowOf(follow).getResultCode(), null);
		details.resume();
		final ListAdapter rows = DetailsJobsTest.rows(details.get());
		// The new follow-up must be the last row; the count check keeps getItem off an empty
		// adapter.
		assertTrue(Backend.waitFor(() -> rows.getCount() > 0 && ((Api.Gossip) rows.getItem(rows.getCount() - 1)).getContent().equals("我也捡到过一封信，最后还给了失主。")));
		details.pause().stop().destroy();
		// After a published follow-up, a new editor for the same topic starts with no draft text.
		assertEquals("", text(Robolectric.buildActivity(FollowTalkActivity.class, next).setup().get(), R.id.content));
	}

	@Test
	public void recordAndPlayVoiceClips() throws Exception {
		// Each read sleeps 10 ms and fills a rising ramp of i*300, which wraps in short (i = 110
		// gives 33000, cast to -32536), so the recorder gets steady non-silent samples at a paced
		// rate.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (i * 300);
				return size;
			}
		});
		// Every source reports 600000 ms, so any clip the player prepares is still playing when
		// the asserts read it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ActivityController<FollowTalkActivity> c = Robolectric.buildActivity(FollowTalkActivity.class,
				new Intent().putExtra("NODE_ID", 8)).setup();
		final FollowTalkActivity follow = c.get();
		String name = login(follow);
		c.pause().resume();
		// Another clip on screen keeps its own path when this recording ends.
		AudioPlayView other = new AudioPlayView(follow, null);
		other.setAudioPath("http://server.example/file/6.png");
		follow.findViewById(R.id.btn_audio).performClick();
		assertEquals(View.VISIBLE, follow.findViewById(R.id.record_layer).getVisibility());
		// About 300 ms of real time passes between the tap that starts the recording and the tap
		// that stops it.
		Thread.sleep(300);
		follow.findViewById(R.id.btn_audio).performClick();
		assertEquals(View.GONE, follow.findViewById(R.id.record_layer).getVisibility());
		final AudioPlayView clip = (AudioPlayView) follow.findViewById(R.id.audio_play);
		assertEquals(View.VISIBLE, clip.getVisibility());
		assertEquals("http://server.example/file/6.png", other.getAudioPath());
		final File recorded = new File(clip.getAudioPath());
		// The file keeps being written after the stop, so this waits for it to pass 1000 bytes.
		assertTrue(Backend.waitFor(() -> recorded.length() > 1000));
		Thread.sleep(200);

		AudioPlayRecoder player = AudioPlayRecoder.getInstance(follow);
		// Taken off the window and put back, as a page switch does, the clip still follows its play state.
		ViewGroup holder = (ViewGroup) clip.getParent();
		holder.removeView(clip);
		holder.addView(clip);
		clip.performClick();
		assertTrue(player.isPlaying());
		assertTrue(MediaPlayerHelper.getInstance().isPlaying());
		clip.performClick();
		assertFalse(player.isPlaying());
		assertFalse(MediaPlayerHelper.getInstance().isPlaying());
		// Stopping with nothing recording leaves the clips' paths alone, the played one's too.
		other = new AudioPlayView(follow, null);
		other.setAudioPath(Settings.AudioPath + "other.aac");
		other.performClick();
		// stopRecord with no recording running must leave both the idle clip and the one just
		// tapped as they were.
		player.stopRecord();
		assertEquals(Settings.AudioPath + "other.aac", other.getAudioPath());
		assertEquals(recorded.getPath(), clip.getAudioPath());

		// Sent with a follow-up, then played from the backend by a RecordView.
		text(follow, R.id.content, "录了一段现场的声音给大家听。");
		follow.findViewById(R.id.rightbar).performClick();
		assertTrue(Backend.waitFor(() -> follow.isFinishing()));
		String url = null;
		for (Api.Gossip g : HttpStreamCacheTest.fetch(WebApi.getDetailListUrl(8, 0)).getGossipData().getGossipListList())
			if (g.getUser().getUserName().equals(name))
				url = g.getAudio();
		final RecordView record = new RecordView(follow, null);
		record.setPlayUrl(url);
		record.performClick();
		assertTrue(Backend.waitFor(() -> record.isRunning()));
		assertTrue(MediaPlayerHelper.getInstance().isPlaying());
		// The downloaded file matches the recorded one byte for byte, so upload and download carry
		// the clip unchanged.
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(new File(record.getPath()).toPath()));
		record.performClick();
		assertTrue(Backend.waitFor(() -> !record.isRunning()));
		assertFalse(MediaPlayerHelper.getInstance().isPlaying());
		// A tap while a clip loads records nothing; one that fails to download leaves its button ready to play.
		final RecordView missing = new RecordView(follow, null);
		// Appending 0 gives a clip URL that fails to download.
		missing.setPlayUrl(url + "0");
		missing.performClick();
		// The second tap lands while the first download is still pending.
		missing.performClick();
		assertFalse(missing.getPath().endsWith(".aac"));
		// Once the download has failed, the button's background is the look_for_player drawable
		// again, the one it shows when ready to play.
		assertTrue(Backend.waitFor(() -> shadowOf(missing.getBackground()).getCreatedFromResId() == R.drawable.look_for_player));
		// Leaving while recording stops the recorder and keeps the clip.
		ActivityController<FollowTalkActivity> left = Robolectric.buildActivity(FollowTalkActivity.class, new Intent().putExtra("NODE_ID", 8)).setup();
		left.get().findViewById(R.id.btn_audio).performClick();
		Thread.sleep(300);
		final AudioPlayView kept = (AudioPlayView) left.get().findViewById(R.id.audio_play);
		// Destroyed while recording; the clip file must still grow past 1000 bytes afterwards.
		left.pause().stop().destroy();
		assertTrue(Backend.waitFor(() -> new File(kept.getAudioPath()).length() > 1000));
	}

	@Test
	public void settings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity setting = c.get();
		// While logged out the logout row is hidden; it shows after login and the pause and resume
		// that follow.
		assertEquals(View.GONE, setting.findViewById(R.id.out).getVisibility());
		setting.findViewById(R.id.login_div).performClick();
		login(setting);
		c.pause().resume();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.out).getVisibility());

		setting.findViewById(R.id.user).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(UserCenter.class.getName(), next.getComponent().getClassName());
		// The user row passes the logged-in uid; the -1 and 0 defaults in these checks make a
		// missing extra fail.
		assertEquals(Utils.getLoginUser(app).getUid(), next.getIntExtra("uid", -1));
		assertTrue(next.getIntExtra("uid", 0) > 0);
		setting.findViewById(R.id.feedback).performClick();

		setting.findViewById(R.id.megsetting).performClick();
		next = shadowOf(setting).getNextStartedActivity();
		MessageSetting notices = Robolectric.buildActivity(MessageSetting.class, next).setup().get();
		// MainJobsTest.tap flips a switch: msg_zan goes from its default to false, msg_makemymake
		// is tapped twice and ends true, and msg_makemystory is never tapped and reads true.
		MainJobsTest.tap(notices.findViewById(R.id.msg_zan));
		MainJobsTest.tap(notices.findViewById(R.id.msg_makemymake));
		MainJobsTest.tap(notices.findViewById(R.id.msg_makemymake));
		assertFalse(Utils.getDefaultSharedPreferences(app).getBoolean("msg_zan", true));
		assertTrue(Utils.getDefaultSharedPreferences(app).getBoolean("msg_makemymake", false));
		assertTrue(Utils.getDefaultSharedPreferences(app).getBoolean("msg_makemystory", true));

		// Wi-Fi only starts off, and one tap turns it on.
		assertFalse(Utils.getIsOnlyWifi(app));
		MainJobsTest.tap(setting.findViewById(R.id.wifisw));
		assertTrue(Utils.getIsOnlyWifi(app));

		File cached = new File(Settings.CachePath, "t3.jpg");
		// A 2048-byte file in the cache folder and a response-cache entry must both be gone after
		// clear, and the size label must be empty.
		Files.write(cached.toPath(), new byte[2048]);
		CacheUtils.cache("t3-setting", HttpStreamCacheTest.entry("x", -1), app);
		setting.findViewById(R.id.clear).performClick();
		assertFalse(cached.exists());
		assertNull(CacheUtils.read("t3-setting", app));
		assertEquals("", text(setting, R.id.clearsize));
		// Recording still finds its folder after the cache is cleared.
		SoundTouchClient client = new SoundTouchClient(new Handler());
		// client.start gives the path of the recording file, and it must exist even after clear.
		assertTrue(new File(client.start(0)).exists());
		client.stop();
		// Pictures still load, into a new cache folder.
		final ImageView picture = new ImageView(app);
		Utils.getBitmapUtils(app).display(picture, HttpStreamCacheTest.fetch(WebApi.getSummaryUrl(1)).getNodeData().getNode().getImglist(0));
		// The drawable shows only once the bitmap loader has fetched and set the picture.
		assertTrue(Backend.waitFor(() -> picture.getDrawable() != null));
		// Recreates both folders for the tests that follow, in case clear took them away.
		folders();

		setting.findViewById(R.id.about).performClick();
		next = shadowOf(setting).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, next).setup().get();
		// The about page's version label starts with the app name followed by " v".
		assertTrue(text(about, R.id.about_version).startsWith(app.getString(R.string.app_name) + " v"));

		setting.findViewById(R.id.out).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// In this dialog the positive button only closes it: the user stays logged in, and the
		// negative button below logs out.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(Utils.checkLogin(app));
		setting.findViewById(R.id.out).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Utils.checkLogin(app));
		assertEquals(View.GONE, setting.findViewById(R.id.out).getVisibility());
	}

	@Test
	public void tagsComeFromTheResponseCacheWithinADay() throws Exception {
		// SnappyUtils.destory runs first so that the count below can demand exactly one request
		// for two visits.
		SnappyUtils.destory();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Requests are counted from GET lines written to System.out, so stdout is captured, and
		// the finally block restores it even when an assert fails.
		System.setOut(new PrintStream(log, true));
		try {
			for (int i = 0; i < 2; i++) {
				final TagView tags = (TagView) Robolectric.buildActivity(TagActivity.class).setup().get().findViewById(R.id.tag_view);
				assertTrue(Backend.waitFor(() -> tags.getChildCount() == 6));
				assertEquals("全部", ((TextView) tags.getChildAt(0)).getText().toString());
			}
		} finally {
			System.setOut(out);
		}
		// Pattern.quote keeps the URL's dots literal, and split with limit -1 keeps trailing empty
		// pieces, so pieces minus one is the match count: "x GET u y" splits into 2 pieces, one
		// request.
		assertEquals(1, log.toString().split(Pattern.quote("GET " + WebApi.urlLabel), -1).length - 1);
		// The second visit was served from the label response cached under its URL.
		assertTrue(CacheUtils.read(WebApi.urlLabel, RuntimeEnvironment.getApplication()).length() > 0);
	}
}

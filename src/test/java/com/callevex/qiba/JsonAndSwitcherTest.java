/*
 * Holds two unrelated groups of checks. DuoDuoJsonUtils.checkAndGetData is given whole JSON
 * answers: status 1, or no status at all, returns the data as text ("" when it is absent). Status
 * 0 throws JsonNotstatusException carrying msg, and -99 throws NotLoginException and also logs the
 * user out, which Utils.checkLogin shows. Switcher is driven by touch sequences built by touch(),
 * and every onSwitched value is collected in order.
 */
package com.callevex.qiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.callevex.qiba.utils.DuoDuoJsonUtils;
import com.callevex.qiba.utils.JsonNotstatusException;
import com.callevex.qiba.utils.NotLoginException;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.Switcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** DuoDuoJsonUtils.checkAndGetData's status handling and Switcher's tap against drag. */
@RunWith(RobolectricTestRunner.class)
public class JsonAndSwitcherTest {
	final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void statusOneOrNoneGivesData() throws Exception {
		// A token is stored first, so the tests can see whether a call clears it.
		Utils.getDefaultSharedPreferences(mContext).edit().putString("token", "t1").commit();
		// An object in data comes back as JSON text, which is parsed again here.
		assertEquals(7, new JSONObject(DuoDuoJsonUtils.checkAndGetData("{\"status\":1,\"msg\":\"\",\"data\":{\"id\":7}}", mContext)).getInt("id"));
		assertEquals("", DuoDuoJsonUtils.checkAndGetData("{\"status\":1,\"msg\":\"\"}", mContext));
		// An answer with no status counts as success, and array data is returned as its text.
		assertEquals("[1,2]", DuoDuoJsonUtils.checkAndGetData("{\"data\":[1,2]}", mContext));
		assertTrue(Utils.checkLogin(mContext));
	}

	@Test
	public void otherStatusThrowsAndOnlyMinus99ClearsToken() throws Exception {
		Utils.getDefaultSharedPreferences(mContext).edit().putString("token", "t1").commit();
		try {
			DuoDuoJsonUtils.checkAndGetData("{\"status\":0,\"msg\":\"名字不能为空\",\"data\":null}", mContext);
			fail();
		} catch (JsonNotstatusException e) {
			assertTrue(e.getMessage().contains("名字不能为空"));
		}
		// Status 0 throws but leaves the login in place; only -99 clears it.
		assertTrue(Utils.checkLogin(mContext));
		try {
			DuoDuoJsonUtils.checkAndGetData("{\"status\":-99,\"msg\":\"未登录\"}", mContext);
			fail();
		} catch (NotLoginException e) {
			assertTrue(e.getMessage().contains("未登录"));
		}
		assertFalse(Utils.checkLogin(mContext));
	}

	@Test
	public void switcherTapTogglesAndDragFollowsReleaseHalf() {
		Switcher sw = new Switcher(mContext);
		final List<Boolean> calls = new ArrayList<Boolean>();
		sw.setOnSwitchListener(new Switcher.OnSwitchListener() {
			@Override
			public void onSwitched(View view, boolean isSwitchOn) {
				calls.add(isSwitchOn);
			}
		});
		// The width comes from the dimension resource in pixels, and every position below is
		// relative to it.
		float w = mContext.getResources().getDimension(R.dimen.switcher_width);
		// Taps: a release within 15 px of the press flips the state wherever it lands, even with a move between.
		touch(sw, 2, 2);
		// Press at 2, move to 12, release at 12: 10 px from the press, so it counts as a tap and
		// flips the switch off.
		touch(sw, 2, 12, 12);
		// The release is 14 px from the press, inside the 15 px limit, so it is a tap and flips
		// the switch on again.
		touch(sw, w - 2, w - 16);
		assertEquals("[true, false, true]", calls.toString());
		// Drags: the half of the release sets the state, so a drag within the same half keeps it.
		touch(sw, w - 2, w / 2 + 1, w / 2 + 1);
		touch(sw, w / 2 + 1, 2, 2);
		// A 20 px drag that both starts and ends left of the middle reports false again.
		touch(sw, w / 2 - 1, 2 - 20, 2 - 20);
		touch(sw, 2, w / 2 + 1, w / 2 + 1);
		assertEquals("[true, false, true, true, false, false, true]", calls.toString());
		assertTrue(sw.getSwitchState());
		// A drag a parent takes over (cancel) changes nothing, and the knob is drawn where the state puts it.
		long t = SystemClock.uptimeMillis();
		sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 2, 5, 0));
		sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, 5, 0));
		// A cancel after moving into the left half leaves the state on, which the drawn knob
		// confirms.
		sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 2, 5, 0));
		Canvas c = new Canvas();
		sw.draw(c);
		assertTrue(sw.getSwitchState() && shadowOf(c).getDrawnCircle(0).centerX > w / 2);
		// Built at a given size, the track is drawn at that size with round ends.
		new Switcher(mContext, 200, 80).draw(c = new Canvas());
		// With a height of 80 the corner radius is 40, half the height, which gives the track its
		// round ends.
		assertEquals("200.0 40.0", shadowOf(c).getLastDrawnRoundRect().right + " " + shadowOf(c).getLastDrawnRoundRect().rx);
	}

	/** A press at x0, moves to each later x, and a release at the last. */
	static void touch(View v, float x0, float... xs) {
		// Every event uses the same timestamp and y = 5; only x changes.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 5, 0));
		// All xs except the last become moves, and the last is the release, so at least one x is
		// required.
		for (int i = 0; i < xs.length - 1; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xs[i], 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xs[xs.length - 1], 5, 0));
	}
}

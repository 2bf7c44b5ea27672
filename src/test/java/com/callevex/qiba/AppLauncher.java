/*
 * Runs the whole app once inside Robolectric against the local backend and prints what the screen
 * shows. It starts the server, builds Splash, advances time so Splash's hand-off fires, then
 * builds MainActivity from the intent Splash started. Once the lists have had time to load, it
 * prints the middle bar's text and then each tab's list rows. print walks a view tree looking for
 * ListViews, and texts flattens one row into a single line.
 */
package com.callevex.qiba;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: runs the backend stand-in in this JVM, opens Splash as the launcher does, follows it to
 * MainActivity, lets the lists load and prints what the screen shows. Run with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Backend.start();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The real sleep lets work off the main thread run before the main looper is idled;
		// idleFor then runs main-thread tasks due within three seconds of looper time.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The condition never holds, so this idles the looper for all 200 rounds, about 10 s,
		// which gives the lists' requests time to finish.
		Backend.waitFor(() -> false);
		System.out.println("== " + ((TextView) main.findViewById(R.id.middlebar)).getText());
		String[] tabs = { "奇扒", "最新", "我的" };
		int[] ids = { R.id.tab1, R.id.tab2, R.id.tab3 };
		for (int i = 0; i < tabs.length; i++) {
			System.out.println("== tab " + tabs[i]);
			print(main.findViewById(ids[i]));
		}
	}

	/** Prints each list's rows, one line a row, from the texts the row shows. */
	static void print(View view) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println("-- list");
			// getView gets a null convertView, so each row is built fresh from the adapter's data,
			// whatever the ListView has laid out on screen.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getAdapter().getView(i, null, list), row);
				System.out.println("   " + row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	static void texts(View view, StringBuilder row) {
		// Empty TextViews are skipped so rows carry no stray separators; a row showing A and B
		// prints as "A | B | ".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			row.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}

package com.selmetia.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.selmetia.AppTest;
import com.selmetia.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A friend row of the real swipe layout: swiped open by a finger, its Block action reaches the listener. */
public class FriendSwipeTest extends AppTest {

	final List<String> calls = new ArrayList<String>();

	final FriendListener listener = new FriendListener() {
		public void block(String n) { calls.add("block " + n); }
		public void unblock(String n) { calls.add("unblock " + n); }
		public void deleteFriend(String n) { calls.add("delete " + n); }
		public void report(String n) { calls.add("report " + n); }
	};

	@Test
	public void swipeOpenThenBlock() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "contact_e_number", "contact_name",
				"user_name", "friend_presence", "user_image", "user_block_status" });
		cursor.addRow(new Object[] { 1, "15555550101", "Ada", "", "1", null, 0 });
		ListView list = new ListView(activity);
		list.setAdapter(new FriendAdapter(activity, R.layout.row_friend, cursor, listener));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		SwipeLayout row = (SwipeLayout) list.getChildAt(0).findViewById(R.id.swipe);
		assertEquals(SwipeLayout.Status.Close, row.getOpenStatus());

		// a finger drags the row from its right end to the left
		long down = SystemClock.uptimeMillis();
		float y = row.getHeight() / 2f;
		float x = row.getWidth() - 10;
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			x -= row.getWidth() / 12f;
			row.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		row.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y, 0));
		for (int i = 0; i < 100 && row.getOpenStatus() != SwipeLayout.Status.Open; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			row.computeScroll();
		}
		assertEquals(SwipeLayout.Status.Open, row.getOpenStatus());

		row.findViewById(R.id.idtvSwipeBlock).performClick();

		assertEquals("[block 15555550101]", calls.toString());
		assertEquals(SwipeLayout.Status.Close, row.getOpenStatus());
	}
}

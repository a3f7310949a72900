package com.selmetia.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.ui.CommentsActivity;
import com.selmetia.ui.ProfileScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A post's comments, opened from the comment count of its feed row. */
public class PostCommentsTest extends PostTestBase {

	String other;
	CommentsActivity comments;
	ListView list;

	/** My post with Bob's comment, opened from the feed. */
	void openComments() throws Exception {
		other = newNumber();
		String otherSession = register(other, "Bob");
		// The post is mine with Bob's number as the wall, so it is the single row that openFeed(1)
		// waits for.
		long id = post(me, session, "mine", other);
		api("api", "postcomment", "username", "+" + other, "sessionid", otherSession, "postid", "" + id,
				"comment", "Nice one");
		openFeed(1);
		feed.getChildAt(0).findViewById(R.id.tv_CommentCount).performClick();
		// The tap only records the start of CommentsActivity on the home screen's shadow; the
		// activity is built from that same intent so it gets the post's extras.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
		comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
		list = (ListView) comments.findViewById(R.id.comments_list);
		// the post's header row, then the comments
		waitFor(() -> list.getChildCount() == 2);
	}

	String text(int row, int id) {
		// Row 0 is the post header, so the n-th comment sits at row n.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	void send(String text) {
		((EditText) comments.findViewById(R.id.et_comment)).setText(text);
		comments.findViewById(R.id.iv_send).performClick();
	}

	@Test
	public void commentsAreLoadedAndOneIsAdded() throws Exception {
		openComments();
		assertEquals("mine", ((TextView) list.getChildAt(0).findViewById(R.id.idtvPostText)).getText().toString());
		assertEquals("Bob", text(1, R.id.tv_author));
		assertEquals("Nice one", text(1, R.id.tv_text));

		send("Thanks");
		waitFor(() -> list.getChildCount() == 3);

		assertEquals("Thanks", server.posts().get(0).comments.get(1).text);
		assertEquals(me, server.posts().get(0).comments.get(1).author);
		assertEquals("Ada", text(2, R.id.tv_author));
		assertEquals("Thanks", text(2, R.id.tv_text));
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) comments.findViewById(R.id.et_comment)).getText().toString());
		// The cached comment count goes from 1 to 2 while the text column keeps "mine", so posting
		// updates the existing row rather than adding one.
		assertEquals("2", rows().get(0)[2]);
		assertEquals("mine", rows().get(0)[1]);
	}

	@Test
	public void aCommentLeavesThePostOnItsFeedPage() throws Exception {
		openComments();
		// as if the post had come with the feed's second page
		HowfarDatabaseHelper.getInstance().getWritableDatabase().execSQL("update tb_app_posts set post_page_number=1");
		send("Thanks");
		waitFor(() -> "2".equals(rows().get(0)[2]));
		// Column 3 is post_page_number, still 1 after the count update, so the update leaves the
		// page a post came with untouched.
		assertEquals("1", rows().get(0)[3]);
	}

	@Test
	public void anEmptyCommentIsNotSent() throws Exception {
		openComments();
		send("   ");
		// Nothing can be awaited for a refused send, so half a second of settling gives a wrongly
		// sent request time to reach the server before the counts are checked.
		settle(500);
		assertEquals(1, server.posts().get(0).comments.size());
		assertEquals(2, list.getChildCount());
	}

	@Test
	public void aCommentersPictureOrRowOpensTheirProfile() throws Exception {
		openComments();
		list.getChildAt(1).findViewById(R.id.fl_dp).performClick();
		Intent profile = shadowOf(comments).getNextStartedActivity();
		assertEquals(ProfileScreen.class.getName(), profile.getComponent().getClassName());
		// The extra holds the bare number, without the "+" that the API calls add.
		assertEquals(other, profile.getStringExtra("user-number"));

		View row = list.getChildAt(1);
		// The row click goes through the list's item click at position 1, the first comment, and
		// must start the same profile as the picture tap.
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		profile = shadowOf(comments).getNextStartedActivity();
		assertNotNull(profile);
		assertEquals(other, profile.getStringExtra("user-number"));
	}
}

/*
 * Drives the ⋮ popup of the single feed row through each of its actions and checks the effect on
 * the test API server and the cached tb_app_posts rows. Own posts come from post(me, …, me) and
 * offer edit and delete. bobsPost puts Bob's post on my wall and keeps his number and session in
 * fields, so a test can also act as Bob through the API. Each action is chosen with pick on the
 * list that tapMore returns, after which a fragment, dialog or toast takes over.
 */
package com.selmetia.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.fragments.SharePostFragment;

import apiserver.ApiServer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ⋮ popup of a feed row. */
public class PostMenuTest extends PostTestBase {

	String other, otherSession;

	/** Bob writes on my wall, so his post is in my activity feed. */
	long bobsPost() throws Exception {
		other = newNumber();
		otherSession = register(other, "Bob");
		long id = post(other, otherSession, "from Bob", me);
		openFeed(1);
		return id;
	}

	@Test
	public void ownPostIsEdited() throws Exception {
		post(me, session, "first", me);
		openFeed(1);
		ListView menu = tapMore();
		// Own posts offer exactly edit then delete, in that order.
		assertEquals(Arrays.asList(R.id.id_action_edit_post, R.id.id_action_delete_post), ids(menu));

		pick(menu, R.id.id_action_edit_post);
		SharePostFragment edit = shown(SharePostFragment.class);
		EditText text = (EditText) edit.getView().findViewById(R.id.et_share_title);
		assertEquals("first", text.getText().toString());
		text.setText("second");
		edit.getView().findViewById(R.id.btn_share_post).performClick();
		waitFor(() -> "second".equals(rows().get(0)[1]));

		assertEquals("second", server.posts().get(0).text);
		// The edit keeps the post's type as it was created, "private".
		assertEquals("private", server.posts().get(0).type);
		// Editing replaces the cached row in place: there is still one row, now with the new text.
		assertEquals(1, rows().size());
		waitFor(() -> "second".equals(((TextView) feed.getChildAt(0).findViewById(R.id.tv_postContent)).getText().toString()));
	}

	@Test
	public void ownPostIsDeleted() throws Exception {
		post(me, session, "first", me);
		openFeed(1);
		pick(tapMore(), R.id.id_action_delete_post);
		waitFor(() -> feed.getChildCount() == 0);

		assertTrue(server.posts().isEmpty());
		assertTrue(rows().isEmpty());
	}

	@Test
	public void anothersPostAndItsAuthorAreFlagged() throws Exception {
		long id = bobsPost();
		ListView menu = tapMore();
		// Another's post offers only flagging the post, flagging its author and blocking, never
		// edit or delete.
		assertEquals(Arrays.asList(R.id.id_action_flag_post, R.id.id_action_flag_user, R.id.id_action_block_user_post),
				ids(menu));

		pick(menu, R.id.id_action_flag_post);
		ShadowDialog.getLatestDialog().findViewById(R.id.idtvSpam).performClick();
		waitFor(() -> server.flags().size() == 1);
		// A post flag names the post id and no user; the user flag below carries 0 and Bob's
		// number instead.
		assertEquals(new ApiServer.Flag(me, "post", id, null, ""), server.flags().get(0));

		pick(tapMore(), R.id.id_action_flag_user);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.idtvFlagContent);
		assertEquals("Why do you want to flag Bob?", message.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.idtvAbuseContent).performClick();
		waitFor(() -> server.flags().size() == 2);
		assertEquals(new ApiServer.Flag(me, "user", 0, other, ""), server.flags().get(1));
	}

	@Test
	public void flaggingAPostTheServerNoLongerHasShowsItsError() throws Exception {
		long id = bobsPost();
		// Bob deletes the post on the server only, so my feed still shows the cached row, and the
		// server then rejects the flag for it.
		api("api", "deletepost", "username", "+" + other, "sessionid", otherSession, "post_id", "" + id);
		pick(tapMore(), R.id.id_action_flag_post);
		ShadowDialog.getLatestDialog().findViewById(R.id.idtvOther).performClick();
		waitFor(() -> "Post not found".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.flags().isEmpty());
	}

	@Test
	public void anothersPostAuthorIsBlocked() throws Exception {
		bobsPost();
		pick(tapMore(), R.id.id_action_block_user_post);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the author before the block is sent.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Bob"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.blocks(me).contains(other));
	}
}

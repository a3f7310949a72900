/*
 * Shows the comments of one post, with the post's text and image as a list header, and lets the
 * user add a comment. onCreate reads the post id from the intent extras, clears that post's
 * notification, builds the header and adapter, and then requests the comments. onResponse replaces
 * the shared comments list with the parsed, sorted result and refreshes the adapter. The loading
 * flag links the requests to the action-bar loader: loadComments and postComment set it true,
 * onResponse and onComplete set it false, and updateLoader mirrors it once the loader view exists.
 * Tapping a row opens the commenter's profile, but only when the intent asked for it.
 */
package com.selmetia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.adapter.CommentAdapter;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.Comment;
import com.selmetia.model.Post;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.Helpers;
import com.selmetia.util.ImageType;
import com.selmetia.util.Logger;
import com.selmetia.util.SquareFrameLayout;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, ApiResponseListener {

	private ListView commentsList = null;
	GifDecoderView loader = null;
	CommentAdapter commentAdapter;
	EditText commentEdit;
	/**
	 * Starts true because onCreate sends the first request, possibly before the menu and its
	 * loader exist; bindMenuLoader reads it later to decide whether to animate.
	 */
	boolean loading = true;
	/**
	 * onResponse refills this list in place rather than reassigning it, then notifies the adapter
	 * that was given it in onCreate.
	 */
	ArrayList<Comment> comments = new ArrayList<Comment>();
	private String postId = "";
	private boolean openProfile = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_screen);
		setTitle(getString(R.string.ttl_comments));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// getExtras() must not be null; a missing or empty "key-post-id" stops the screen with an
		// exception.
		postId = getIntent().getExtras().getString("key-post-id");

		if (postId == null || postId.length() == 0) 
			throw new RuntimeException("For comments, plz give me some post id");

		//clear notifications of this post.
		Helpers.cancelNotification(postId);
		HowfarDatabaseHelper.getInstance().deleteNotification(postId);

		// Bundle.getBoolean gives false for an absent key, so rows open profiles only when the
		// caller set this extra.
		openProfile = getIntent().getExtras().getBoolean("key-open-profile");

		commentsList = (ListView) this.findViewById(R.id.comments_list);
		commentsList.setOnItemClickListener(this);
		// ALWAYS_SCROLL moves the list to its last row whenever the data changes, so each reload
		// ends at the bottom.
		commentsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		// The header is added before setAdapter; older Android versions accept header views only
		// while no adapter is set.
		addPostHeader();

		commentAdapter = new CommentAdapter(comments, this);
		commentsList.setAdapter(commentAdapter);

		ImageView sendButton = (ImageView) findViewById(R.id.iv_send);
		commentEdit = (EditText) findViewById(R.id.et_comment);

		sendButton.setOnClickListener(new CommentSendClickListener(this));

		loadComments();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.clear();
		getMenuInflater().inflate(R.menu.menu_comments, menu);
		bindMenuLoader(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void bindMenuLoader(Menu menu) {
		MenuItem item = menu.findItem(R.id.id_menu_loader);
		View view = MenuItemCompat.getActionView(item);
		if (view != null) {
			loader = (GifDecoderView) view.findViewById(R.id.ivABLoader);
			setupLoaderClick();
			loader.setReplaceWithRefresh(true);
			// The menu can be built after a request has started or finished, so the loader is
			// brought in line with the current loading flag here.
			if (loader != null && loading) {
				loader.play("preloader.gif");
			} else if (loader != null && !loading) {
				loader.stop();
			}
		}
	}

	/**
	 * Called after every change to loading; it does nothing until bindMenuLoader has found the
	 * loader view.
	 */
	final void updateLoader() {
		if (loader != null && loading) {
			loader.play("preloader.gif");
		} else if (loader != null && !loading) {
			loader.stop();
		}
	}

	private void setupLoaderClick() {
		loader.setOnClickListener(new CommentLoadMoreClickListener(this));
	}

	private void addPostHeader() {

		// The header comes from the post preview stored locally, not from the server.
		Post post = HowfarDatabaseHelper.getInstance().getPostPreview(postId);
		View header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_post, null);

		TextView txt = (TextView) header.findViewById(R.id.idtvPostText);

		if (post.text != null && post.text.length() > 0) {
			txt.setText(post.text);
		} else 
			txt.setVisibility(View.GONE);

		SquareFrameLayout frame = (SquareFrameLayout) header.findViewById(R.id.idflPostImage);
		ImageView img = (ImageView) header.findViewById(R.id.idivPostImage);

		if (post.image != null && post.image.length() > 0) {
			// The image name is appended under "/hafa/", e.g. "a.jpg" gives serverUrl +
			// "/hafa/a.jpg".
			String url = AppConfig.serverUrl + "/hafa/" + post.image;
			ImageLoader.getInstance().displayImage(url, img, BitmapUtils.buildDisplayOptions(ImageType.TYPE_POST));
		} else {
			img.setVisibility(View.GONE);
			frame.setVisibility(View.GONE);
		}

		if (commentsList.getHeaderViewsCount() > 0)
			commentsList.removeHeaderView(header);
		commentsList.addHeaderView(header);
	}

	final void loadComments() {
		loading = true;
		updateLoader();
		Bundle params = new Bundle();
		params.putString("api", "getcomments");
		params.putString("postid", postId);
		// Passing this activity as listener routes the reply to onResponse and onComplete.
		ApiRequests.sendFeedRequest(this, params, this, false);
	}

	final void postComment(String comment) {
		loading = true;
		updateLoader();
		Bundle params = new Bundle();
		params.putString("api", "postcomment");
		params.putString("postid", postId);
		params.putString("comment", comment);
		// The reply to a new comment goes to CommentPostListener with the typed text, not to
		// onResponse.
		ApiRequests.sendFeedRequest(this, params, new CommentPostListener(this, comment), false);
	}

	@Override
	public void onResponse(String data) {

		loading = false;
		updateLoader();
		try {
			JSONObject obj = new JSONObject(data);
			// A missing "success" reads as 0 and leaves the current list untouched; any nonzero
			// value counts as success.
			int status = obj.optInt("success");
			if (status != 0) {

				comments.clear();
				// When "post_object" is missing, optJSONArray gives null, parseComments returns an
				// empty list, and the screen is cleared.
				comments.addAll(parseComments(obj.optJSONArray("post_object")));

				commentAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			// Malformed JSON keeps the previous comments; the loader was already stopped above.
			e.printStackTrace();
		}

	}

	private ArrayList<Comment> parseComments(JSONArray array) throws JSONException {
		ArrayList<Comment> comments = new ArrayList<Comment>();

		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject dat = array.getJSONObject(i);
				Comment c = new Comment();
				c.name = dat.optString("name");
				c.text = dat.optString("comment_text");
				c.timestamp = dat.optLong("timestamp");
				c.picture = dat.optString("picture");
				c.username = dat.optString("username");
				// optString renders a JSON null as the text "null", so an empty, absent or null
				// name falls back to the username.
				if (c.name == null || c.name.length() == 0 || c.name.equalsIgnoreCase("null")) {
					c.name = c.username;
				}
				comments.add(c);
			}
		}

		// Sorted here so the adapter always receives comments in CommentTimeComparator order.
		Collections.sort(comments, new CommentTimeComparator(this));
		return comments;
	}

	@Override
	public void onComplete() {
		// Also clears loading, so the loader stops even when no response was parsed.
		loading = false;
		updateLoader();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClickCommentsRowPic(View v) {
		if (openProfile) {
			// The row's Comment is read from the picture view's tag under R.id.iv_dp; without that
			// tag nothing opens.
			Comment c = (Comment) v.getTag(R.id.iv_dp);
			if (c != null) {
				Logger.logInfo(c.name + "-" + c.username);
				Bundle bnd = new Bundle();
				// The commenter's username is passed to ProfileScreen under "user-number".
				bnd.putString("user-number", c.username);
				Intent i = new Intent(getApplicationContext(), ProfileScreen.class);
				i.putExtras(bnd);
				this.startActivity(i);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// A row click is handled like a tap on the row's picture, found as fl_dp; rows without
		// that view do nothing.
		View v = view.findViewById(R.id.fl_dp);
		if (v != null) {
			onClickCommentsRowPic(v);
		}
	}

}

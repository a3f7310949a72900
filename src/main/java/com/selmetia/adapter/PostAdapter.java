/*
 * Binds posts from a cursor into feed rows. bindView turns each cursor row into a Post through the
 * database helper and fills the ContactCardViews holder made in newView. A row shows either a
 * picture with a caption or plain message text, and hides the location when it has no real value.
 * When the bound post's page differs from the last one and its sync time is over two minutes old,
 * a Bundle asks the sync callback to refresh that page. Per-bind listeners send author, picture
 * and more-options taps to ItemActionHandler, and comment-count taps open CommentsActivity.
 */
package com.selmetia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.BundleCallback;
import com.selmetia.listners.ExecuteListener;
import com.selmetia.model.ContactCardViews;
import com.selmetia.model.Post;
import com.selmetia.network.AppConfig;
import com.selmetia.ui.ItemActionHandler;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.ImageType;
import com.selmetia.util.Logger;
import com.selmetia.util.SquareFrameLayout;
import com.selmetia.util.TimeFormatter;

public class PostAdapter extends SimpleCursorAdapter {

	LayoutInflater inflater = null;
	ItemActionHandler postActions;
	private ImageLoader imageLoader = null;
	ExecuteListener viewListener;
	// Page of the last bound post; a staleness check runs when it changes
	private int pageNumber = -1;
	BundleCallback syncListener;

	public PostAdapter(Context context, Cursor cursor, BundleCallback syncListener,
			ItemActionHandler postActions, ExecuteListener viewListener) {
		// Empty from/to arrays mean the base maps no columns; bindView does all filling.
		super(context, R.layout.row_post, cursor, new String[0], new int[0], 0);
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		this.postActions = postActions;
		this.viewListener = viewListener;
		this.syncListener = syncListener;
	}

	// Lets the row click listeners reach the adapter's context
	Context getAdapterContext() {
		// mContext is the context that the base cursor adapter stored from the constructor.
		return mContext;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = inflater.inflate(R.layout.row_post, null);
		ContactCardViews viewHolder = new ContactCardViews();
		viewHolder.authorImage = (ImageView) view.findViewById(R.id.iv_dp);
		viewHolder.moreOptionsIcon = (ImageView) view.findViewById(R.id.ivPostMoreOptions);
		viewHolder.pictureFrame = (SquareFrameLayout) view.findViewById(R.id.fl_postPic);
		viewHolder.pictureImage = (ImageView) view.findViewById(R.id.iv_postPic);
		viewHolder.loaderFrame = (android.widget.FrameLayout) view.findViewById(R.id.idflPostImageLoader);
		viewHolder.commentCountText = (TextView) view.findViewById(R.id.tv_CommentCount);
		viewHolder.captionText = (TextView) view.findViewById(R.id.tv_caption);
		viewHolder.messageText = (TextView) view.findViewById(R.id.tv_postContent);
		viewHolder.timeText = (TextView) view.findViewById(R.id.tv_time);
		viewHolder.locationText = (TextView) view.findViewById(R.id.idtvPostLocation);
		viewHolder.authorText = (TextView) view.findViewById(R.id.tv_author);
		view.setTag(viewHolder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		super.bindView(view, context, cursor);

		// A new Post is built on each bind, and this row's click listeners hold that object.
		Post post = HowfarDatabaseHelper.getInstance(context).cursorToPost(cursor);

		// Sync for new data if page has changed after last sync
		if(post.pageNumber != pageNumber){
			// The page is updated before the check, so binding within one page checks nothing,
			// while moving back and forth across a page boundary checks on every crossing.
			pageNumber = post.pageNumber;
			syncIfStale(post);
		}

		ContactCardViews viewHolder = (ContactCardViews) view.getTag();
		String image = AppConfig.serverUrl + "/media/" + post.userPic;
		imageLoader.displayImage(image, viewHolder.authorImage, BitmapUtils.buildDisplayOptions(ImageType.TYPE_AVATAR));
		viewHolder.authorText.setText(post.userName);
		viewHolder.timeText.setText(TimeFormatter.shortRelativeTime(post.timestamp));
		// The x_comments format string is filled with the post's comment count.
		viewHolder.commentCountText.setText(context.getString(R.string.x_comments,post.commentCount));
		
		// The location is hidden when it is null, empty, or the text "null" or "0" in any case;
		// e.g. "0" hides it and "Park Road" shows it.
		if(post.location == null || post.location.equalsIgnoreCase("null") || post.location.equalsIgnoreCase("0") || post.location.length() <= 0){
			viewHolder.locationText.setVisibility(View.GONE);
		}else{
			viewHolder.locationText.setText(post.location);
			viewHolder.locationText.setVisibility(View.VISIBLE);
		}
		
		// A non-empty image name other than "null" chooses the picture-with-caption layout;
		// otherwise the text goes into the message view and the picture frame is hidden.
		if (post.image != null && post.image.length() > 0 && !post.image.equalsIgnoreCase("null")) {
			viewHolder.pictureImage.setVisibility(View.VISIBLE);
			image = AppConfig.serverUrl + "/media/" + post.image;
			imageLoader.displayImage(image, viewHolder.pictureImage, BitmapUtils.buildDisplayOptions(ImageType.TYPE_POST),
					BitmapUtils.createLoadingListener(viewHolder.loaderFrame));

			// The picture's listener passes post.image to onItemAction, while the author image
			// below passes the user number.
			bindProfileClick(viewHolder.pictureImage, post.image);
			viewHolder.captionText.setText(post.text);
			viewHolder.captionText.setVisibility(View.VISIBLE);
			viewHolder.messageText.setVisibility(View.GONE);
			viewHolder.pictureFrame.setVisibility(View.VISIBLE);
		} else {
			viewHolder.pictureFrame.setVisibility(View.GONE);
			viewHolder.pictureImage.setVisibility(View.GONE);
			viewHolder.messageText.setText(post.text);
			viewHolder.messageText.setVisibility(View.VISIBLE);
			viewHolder.captionText.setVisibility(View.GONE);
		}

		// Appending "" turns the user number into a String for the listener.
		bindOwnerClick(viewHolder.authorImage, post.userNumber + "");
		bindCommentsClick(viewHolder.commentCountText, post);
		viewHolder.moreOptionsIcon.setVisibility(View.VISIBLE);
		bindMoreClick(viewHolder.moreOptionsIcon, post);
	}

	/**
	 * Requests a resync when now minus syncTime exceeds 120000 ms (two minutes); e.g. a post
	 * synced 100000 ms ago sends nothing, and one synced 130000 ms ago sends page_to_sync with
	 * operation sync_posts.
	 */
	private void syncIfStale(Post post) {
		long fetchedAt = post.syncTime;
		long currentTime = System.currentTimeMillis();
		long diff = currentTime - fetchedAt;
		if(diff > 120000){
			Logger.logInfo("Adapter triggers the syncing");
			Logger.logInfo("diff:" + diff);
			int page = post.pageNumber;
			Bundle bundle = new Bundle();
			bundle.putInt("page_to_sync",page);
			bundle.putString("operation","sync_posts");
			// Called from inside bindView, so the callback runs while the list is laying out its
			// rows.
			syncListener.handleBundle(bundle);
		}
	}

	// Bindings

	private void bindProfileClick(ImageView imageView, String userNumber) {
		imageView.setOnClickListener(new PostOwnerClickListener(this, userNumber));
	}

	private void bindOwnerClick(ImageView authorImage, String userNumber) {
		authorImage.setOnClickListener(new PostOwnerClickListener(this, userNumber));
	}

	private void bindCommentsClick(TextView commentCountText, Post post) {
		commentCountText.setOnClickListener(new PostCommentsClickListener(this, post));
	}

	private void bindMoreClick(ImageView moreOptionsIcon, Post post) {
		moreOptionsIcon.setOnClickListener(new PostMoreClickListener(this, post));
	}

}

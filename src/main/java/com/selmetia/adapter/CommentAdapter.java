/*
 * Shows a list of Comment objects as rows, reusing recycled row views through a RowViewHolder
 * stored in each view's tag. getView fills the avatar, relative time, author and text for the
 * position, loading the avatar from the server's media path through the shared image loader.
 */
package com.selmetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.model.Comment;
import com.selmetia.model.RowViewHolder;
import com.selmetia.network.AppConfig;
import com.selmetia.util.TimeFormatter;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	Context context = null;
	LayoutInflater inflater;
	/**
	 * The list is kept by reference, not copied; getCount reads its size on each call.
	 */
	ArrayList<Comment> comments = null;
	private ImageLoader imageLoader;

	public CommentAdapter(ArrayList<Comment> Comments, Context ctx) {
		comments = Comments;
		context = ctx;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0 for every row, so the row's comment is
		// reached through the tag set on the avatar frame instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowViewHolder viewHolder;
		// Views are inflated and looked up only when no recycled view is passed in.
		if (convertView == null) {
			viewHolder = new RowViewHolder();

			convertView = inflater.inflate(R.layout.row_comment, null);

			viewHolder.photoImage = (ImageView) convertView
					.findViewById(R.id.iv_dp);
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.tv_author);
			viewHolder.commentText = (TextView) convertView
					.findViewById(R.id.tv_text);
			viewHolder.timeText = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.frameLayout = (FrameLayout) convertView
					.findViewById(R.id.fl_dp);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RowViewHolder) convertView.getTag();
		}

		imageLoader.displayImage(
				AppConfig.serverUrl + "/media/"
						+ comments.get(position).picture,
				viewHolder.photoImage);
		viewHolder.timeText.setText(TimeFormatter
				.shortRelativeTime(comments.get(position).timestamp));
		viewHolder.nameText.setText(comments.get(position).name);
		viewHolder.commentText.setText(comments.get(position).text);

		// The comment is stored on the avatar frame under the iv_dp key, so a handler on that
		// frame can read which comment its row shows.
		viewHolder.frameLayout.setTag(R.id.iv_dp, comments.get(position));
		return convertView;
	}

}

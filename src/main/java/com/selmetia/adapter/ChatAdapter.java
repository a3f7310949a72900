/*
 * Binds chat message rows from a cursor into a two-sided bubble layout. newView inflates row_chat
 * once and caches its views in a ViewHolder tag. bindView reads the message columns and picks the
 * my* or user* views by message_direction, with 0 selecting the my* side. It then fills the text
 * or media, time, seen tick, avatar and date header. Media rows show a Base64 thumbnail from the
 * shared cache first, then a local file from the media directory, downloaded through
 * FileDownloader when missing; ImageLoadTask and its callbacks then drive the image and progress
 * bar. contactImageUrl and defaultAvatar are read on every bind, so rows bound before they are set
 * use the empty URL or no default.
 */
package com.selmetia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.network.AppConfig;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.FileDownloader;
import com.selmetia.util.ImageType;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;
import com.selmetia.util.StorageUtil;
import com.selmetia.util.TimeFormatter;

import java.io.File;

import org.jivesoftware.smack.util.Base64;

public class ChatAdapter extends SimpleCursorAdapter {

	/**
	 * Both URLs start empty; an empty contactImageUrl lets loadAvatar fall back to defaultAvatar
	 * once one has been set.
	 */
	String contactImageUrl = "", myImageUrl = "";
	Bitmap defaultAvatar = null;

	public ChatAdapter(Context context, int layout, Cursor c) {
		// The empty from/to arrays mean super.bindView maps no columns, so every view is filled by
		// hand in bindView.
		super(context, layout, c, new String[]{}, new int[]{}, 0);
		// Built once from the stored user-image preference; without that preference the URL ends
		// in "/app/", and a later change to the preference is not picked up by this adapter.
		myImageUrl = AppConfig.serverUrl + "/app/" + Prefs.getString(context, "user-image", "");
	}

	public void setContactImageUrl(String contactImageUrl) {
		this.contactImageUrl = contactImageUrl;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		super.bindView(view, context, cursor);

		// The cast relies on the tag set in newView, so every bound row must come from newView.
		ViewHolder holder = (ViewHolder) view.getTag();

		int direction = cursor.getInt(cursor.getColumnIndex("message_direction"));
		int seenStatus = cursor.getInt(cursor.getColumnIndex("message_seen"));

		String chatMsg = cursor.getString(cursor.getColumnIndex("user_message"));
		// strip the subscription prefix before showing the message
		if (chatMsg.startsWith("subscription->")) {
			// Because startsWith already matched, indexOf returns 0 and the prefix length is cut
			// off: "subscription->hi" becomes "hi".
			chatMsg = chatMsg.substring(chatMsg.indexOf("subscription->") + "subscription->".length());
		}

		String chatTime = cursor.getString(cursor.getColumnIndex("message_time"));
		int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
		String formatedTime = TimeFormatter.toTimeOfDay(chatTime);

		// update bubble layout according to direction ie. left or right
		updateBubbleVisibility(direction, messageType, holder);

		// Type 3 rows hold a pipe-separated media record instead of text; every other type is
		// shown as plain text.
		if (messageType == 3) {
			ImageView iVPrev = (direction == 0) ? holder.myPreview : holder.userPreview;
			ImageView iVVideoPreview = (direction == 0) ? holder.myVideoPreview : holder.userVideoPreview;
			ProgressBar progressBar = direction == 0 ? holder.myProgress : holder.userProgress;
			bindMediaMessage(iVPrev, iVVideoPreview, progressBar, chatMsg);
		} else {
			TextView messsage = (direction == 0) ? holder.myMessage : holder.userMessage;
			bindText(messsage, chatMsg);
		}

		TextView time = (direction == 0) ? holder.myChatTime : holder.userChatTime;
		time.setText(formatedTime);

		// Only the my* side has a status view, so the seen tick is updated only for direction 0.
		if (direction == 0) {
			setMessageStatus(holder.myChatStatus, seenStatus);
		}

		ImageView pic = (direction == 0) ? holder.myPic : holder.userPic;
		String url = direction == 0 ? myImageUrl : contactImageUrl;
		loadAvatar(direction, pic, url);

		// Runs last because it moves the cursor to the previous row and back, after all of this
		// row's columns have been read.
		bindDateHeader(cursor, holder);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View view;
		ViewHolder holder = new ViewHolder();
		view = inflater.inflate(R.layout.row_chat, parent, false);

		holder.myChatRow = (LinearLayout) view.findViewById(R.id.id_ll_MyChatRow);
		holder.userChatRow = (LinearLayout) view.findViewById(R.id.id_ll_UserChatRow);

		holder.myMessage = (TextView) view.findViewById(R.id.id_tv_MyMessage);
		holder.myPreview = (ImageView) view.findViewById(R.id.id_iv_MyPreview);
		holder.userMessage = (TextView) view.findViewById(R.id.id_tv_UserMessage);
		holder.userPreview = (ImageView) view.findViewById(R.id.id_iv_UserPreview);

		holder.userChatTime = (TextView) view.findViewById(R.id.id_tv_UserChatTime);
		holder.myChatTime = (TextView) view.findViewById(R.id.id_tv_MyChatTime);

		holder.myPic = (ImageView) view.findViewById(R.id.id_iv_MyPic);
		holder.userPic = (ImageView) view.findViewById(R.id.id_iv_UserPic);

		holder.myChatStatus = (ImageView) view.findViewById(R.id.id_iv_MyChatStatus);
		holder.userVideoPreview = (ImageView) view.findViewById(R.id.id_iv_UserVideoPreview);
		holder.myVideoPreview = (ImageView) view.findViewById(R.id.id_iv_MyVideoPreview);

		holder.myProgress = (ProgressBar) view.findViewById(R.id.id_pb_my);
		holder.userProgress = (ProgressBar) view.findViewById(R.id.id_pb_user);

		holder.dateHeader = view.findViewById(R.id.idviewChatHeader);
		holder.dateText = (TextView) view.findViewById(R.id.idtvDate);

		view.setTag(holder);

		return view;
	}

	/**
	 * Shows the row for this direction and hides the other. Type 0 hides all media views on that
	 * side, while any other type only shows the preview. For type 3, bindMediaMessage then sets
	 * the video marker and progress bar.
	 */
	private void updateBubbleVisibility(int direction, int messageType, ViewHolder holder) {

		if (direction == 0) {
			holder.myChatRow.setVisibility(View.VISIBLE);
			holder.userChatRow.setVisibility(View.GONE);

			if (messageType == 0) {
				holder.myPreview.setVisibility(View.GONE); // for media
				holder.myVideoPreview.setVisibility(View.GONE);
				holder.myProgress.setVisibility(View.GONE);
			} else {
				holder.myPreview.setVisibility(View.VISIBLE); // for media
			}
		} else {
			holder.myChatRow.setVisibility(View.GONE);
			holder.userChatRow.setVisibility(View.VISIBLE);

			if (messageType == 0) {
				holder.userPreview.setVisibility(View.GONE); // for media
				holder.userVideoPreview.setVisibility(View.GONE);
				holder.userProgress.setVisibility(View.GONE);
			} else {
				holder.userPreview.setVisibility(View.VISIBLE); // for media
			}

		}
	}

	/**
	 * Parses a record such as "a|image/jpeg|dir/pic.jpg|T": field 1 is the mime type, field 2 the
	 * media path, and the optional field 3 the Base64 thumbnail. The cached thumbnail is shown at
	 * once, and the full image replaces it when it loads from the media directory.
	 */
	private void bindMediaMessage(ImageView iVPreview, ImageView iVVideoPreview, ProgressBar progressBar,
			String mediaMsg) {

		String[] fields = mediaMsg.split("\\|");
		String mediaPath = "";
		String thumbnailBase64 = "";
		String mimeType = "";
		try {
			// With fewer than three fields, path, thumbnail and mime type all stay empty, so no
			// video marker is shown.
			if (fields.length >= 3) {
				mediaPath = fields[2];
				thumbnailBase64 = fields.length > 3 ? fields[3] : "";
				mimeType = fields[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// //// VIDEO or IMAGE Manage ///////

		if (mimeType.startsWith("image")) {

			iVVideoPreview.setVisibility(View.GONE);

		} else if (mimeType.startsWith("video")) {

			iVVideoPreview.setVisibility(View.VISIBLE);

		} else {

			iVVideoPreview.setVisibility(View.GONE);

		}

		// The thumbnail is decoded only on a cache miss; if it fails to decode, nothing is cached
		// and the placeholder is shown, and the decode is tried again on the next bind.
		if (HowfarApplication.bitmapCache.get(mediaPath) == null) {
			byte[] byteArray = Base64.decode(thumbnailBase64);
			Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			if (bmp != null) {
				HowfarApplication.bitmapCache.put(mediaPath, bmp);
			}
		}

		if (HowfarApplication.bitmapCache.get(mediaPath) != null) {
			iVPreview.setImageBitmap(HowfarApplication.bitmapCache.get(mediaPath));
		} else {
			iVPreview.setImageResource(R.drawable.dummy_post);
		}

		// Only the last path segment names the local file, so "dir/sub/pic.jpg" maps to pic.jpg in
		// the media directory, and two paths ending in the same name share one local file.
		String[] splittedPath = mediaPath.split("\\/");
		final String fname = splittedPath[splittedPath.length - 1];
		File file = new File(StorageUtil.getMediaDir(), fname);
		if (file.exists()) {
			loadImage("file://" + file.getAbsolutePath(), iVPreview, progressBar);
		} else {
			// The progress bar is shown before the download check, so a missing file whose path
			// does not start with "http" leaves it visible, since only the callbacks hide it.
			progressBar.setVisibility(View.VISIBLE);
			if (mediaPath.startsWith("http")) {
				Logger.logInfo("===>>>Downloading File");
				// On success the callback loads the saved file through loadImage; on failure it
				// only hides the progress bar.
				FileDownloader.getInstance().download(mediaPath, file.getAbsolutePath(),
						new DownloadCallback(this, progressBar, iVPreview));
			}
		}
	}

	/**
	 * Posting defers displayImage to the preview view's message queue, so it runs on the UI thread
	 * even when called from a download callback.
	 */
	void loadImage(String uri, ImageView iVPreview, ProgressBar progressBar) {
		iVPreview.post(new ImageLoadTask(this, uri, iVPreview, progressBar));
	}

	private void bindText(TextView tV_Text, String chatMsg) {
		tV_Text.setText(chatMsg);
	}

	/**
	 * Only values 0 and 1 change the icon; any other value leaves whatever image the recycled view
	 * showed last.
	 */
	private void setMessageStatus(ImageView chatStatus, int seenStatus) {

		if (seenStatus == 0) {
			chatStatus.setImageResource(R.drawable.chat_sent_tick);
		} else if (seenStatus == 1) {
			chatStatus.setImageResource(R.drawable.chat_delivered_tick);
		}
	}

	/**
	 * The default bitmap is used only on the user* side, when the URL is null, empty or ends in
	 * "null" and a default has been set; every other case, including the my* side, goes through
	 * ImageLoader with avatar display options.
	 */
	private void loadAvatar(int direction, ImageView iV_Pic, String url) {
		if (direction != 0 && (url == null || url.length() == 0 || url.endsWith("null"))
				&& defaultAvatar != null) {
			iV_Pic.setImageBitmap(defaultAvatar);
		} else {
			ImageLoader.getInstance().displayImage(url, iV_Pic, BitmapUtils.buildDisplayOptions(ImageType.TYPE_AVATAR));
		}
	}

	/**
	 * The header is shown on the first row and wherever the formatted day differs from the
	 * previous row's. Two messages on the same day therefore show the header once, above the
	 * first.
	 */
	private void bindDateHeader(Cursor cursor, ViewHolder holder) {
		String currentDate = TimeFormatter.formatDate(cursor.getString(cursor.getColumnIndex("message_time")),
				"EEEE, dd MMMM yyyy");
		String prevDate = null;
		// The position check keeps row 0 from trying to move before the first row.
		if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
			prevDate = TimeFormatter.formatDate(cursor.getString(cursor.getColumnIndex("message_time")),
					"EEEE, dd MMMM yyyy");
			// Restores the cursor to the row being bound, so the caller's cursor position is
			// unchanged.
			cursor.moveToNext();
		}

		if (prevDate != null && prevDate.equals(currentDate)) {
			holder.dateHeader.setVisibility(View.GONE);
		} else {
			holder.dateHeader.setVisibility(View.VISIBLE);
			holder.dateText.setText(currentDate);
		}
	}

	/**
	 * Takes effect from the next bind; rows already on screen keep their current avatar.
	 */
	public void setDefaultAvatar(Bitmap defaultAvatar) {
		this.defaultAvatar = defaultAvatar;
	}

}

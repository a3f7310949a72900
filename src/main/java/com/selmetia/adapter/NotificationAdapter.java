package com.selmetia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.listners.BundleCallback;
import com.selmetia.network.AppConfig;

/**
 * The cursor must provide notif_id, notif_text, notif_typ, user_name and user_image.
 */
public class NotificationAdapter extends SimpleCursorAdapter {

    private BundleCallback listener = null;
    private Context context;

    public NotificationAdapter(BundleCallback listener, Context context, Cursor c) {
        // No column mappings; all binding happens in bindView.
        super(context, R.layout.row_notification, c, new String[] {

        }, new int[] {

        }, 0);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.row_notification, null);

        // create the view holder and add to tag
        NotificationViewHolder viewHolder = new NotificationViewHolder();
        viewHolder.avatar = (ImageView) view.findViewById(R.id.iv_notif_dp);
        viewHolder.nameText = (TextView) view.findViewById(R.id.tv_notif_name);
        viewHolder.messageText = (TextView) view.findViewById(R.id.tv_notif_message);

        viewHolder.addButton = (TextView) view.findViewById(R.id.tv_notif_add);
        viewHolder.denyButton = (TextView) view.findViewById(R.id.tv_notif_deny);

        // bindView reads this holder back from the tag, so rows must come from this newView.
        view.setTag(viewHolder);

        // return the new view
        return view;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        super.bindView(convertView, context, cursor);

        // get view holder from tag
        NotificationViewHolder vHolder = (NotificationViewHolder) convertView.getTag();

        String fromNumber = cursor.getString(cursor.getColumnIndex("notif_id"));
        String message = cursor.getString(cursor.getColumnIndex("notif_text"));
        int type = cursor.getInt(cursor.getColumnIndex("notif_typ"));

        // set the texts based on notification type
        String title = "";

        // Type 1 is what GCMIntentService stores for comment notifications; its stored text is
        // shown as is.
        if (type == 1) {
            title = "You have a new comment";

        } else if (type == 3) {
            // try to get the name of the user
            String userName = cursor.getString(cursor.getColumnIndex("user_name"));

            String senderName = fromNumber;

            if (userName != null && userName.length() != 0) {
                // For friend requests the name is preferred, falling back to notif_id when
                // user_name is null or empty.
                senderName = userName;
            }

            title = "A new friend request";
            message = senderName + " wants to be your friend";
        } else {
            // Other types show an empty title and message.
            message = "";
        }

        // fill the view
        vHolder.nameText.setText(title);
        vHolder.messageText.setText(message);

        String url = cursor.getString(cursor.getColumnIndex("user_image"));

        // Only non-empty paths are loaded, and each is taken as relative to the server base. A row
        // without one shows the placeholder, not the picture the recycled view showed before.
        if (url != null && url.length() > 0) {

            url = AppConfig.serverUrl + "/hafa/" + url;
            ImageLoader.getInstance().displayImage(url, vHolder.avatar);

        } else {
            ImageLoader.getInstance().displayImage(null, vHolder.avatar);
        }

        // hide the buttons
        vHolder.addButton.setVisibility(View.GONE);
        vHolder.denyButton.setVisibility(View.GONE);

        vHolder.denyButton.setText("View");

    }

}

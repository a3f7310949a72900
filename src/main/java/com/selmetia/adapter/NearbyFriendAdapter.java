package com.selmetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.model.structUser;
import com.selmetia.network.AppConfig;

import java.util.ArrayList;

/**
 * Shows one user per cell: picture, distance, online icon and frame.
 */
public class NearbyFriendAdapter extends ArrayAdapter<structUser> {

    /**
     * data in the adpater
     */
    ArrayList<structUser> users = null;

    /**
     * determines how the UI looks
     */
    boolean useDarkText = false;

    /**
     * the image loader
     */
    ImageLoader imageLoader;

    /**
     * specifies the frame style to be used
     */
    int frameStyle = 0;

    /**
     * text color values
     */
    private int darkGreyColor = 0;
    private int whiteColor = 0;

    /**
     * 
     * @param context
     *            The context in which the adapter resides.
     * @param resource
     *            The layout resource ID.
     * @param textViewResourceId
     *            The text view resource ID.
     * @param users
     *            The users to show.
     * @param layoutStyle
     *            The style of the view, dark or white
     * @param frameStyle
     *            The frame style of the pictures
     */
    public NearbyFriendAdapter(Context context, int resource, int textViewResourceId,
            ArrayList<structUser> users, int layoutStyle, int frameStyle) {

        // ArrayAdapter and users refer to the same list, and getView reads users directly.
        super(context, resource, textViewResourceId, users);

        // Colors are read through HowfarApplication.appContext, so that application's onCreate
        // must have run first.
        darkGreyColor = HowfarApplication.appContext.getResources().getColor(R.color.hf_dark_grey);
        whiteColor = HowfarApplication.appContext.getResources().getColor(R.color.hf_white);

        this.users = users;

        imageLoader = ImageLoader.getInstance();

        // select text color based on layout style
        if (layoutStyle == 1724) {
            useDarkText = true;
        } else if (layoutStyle == 1723) {
            useDarkText = false;
        }

        // Frame: 25479 dark green circle, 25478 light green circle, 25481 white ellipse, anything
        // else the green ellipse.
        this.frameStyle = frameStyle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NearbyFriendViewHolder vHolder = null;

        // create a new view if required
        if (convertView == null) {
            // The holder is built only for new rows; recycled rows take it back from their tag.
            vHolder = new NearbyFriendViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.view_nearby_friend_item, null);

            // get views
            vHolder.onlineIcon = (ImageView) convertView.findViewById(R.id.id_nearby_iv_online);
            vHolder.picture = (ImageView) convertView.findViewById(R.id.id_nearby_iv_pic);
            vHolder.frame = (ImageView) convertView.findViewById(R.id.idivFrame);
            vHolder.distanceText = (TextView) convertView.findViewById(R.id.id_nearby_tv_distance);

            // add to tag
            convertView.setTag(vHolder);

        } else {
            // get from tag and fill data
            vHolder = (NearbyFriendViewHolder) convertView.getTag();
        }

        // fill the data
        String url = AppConfig.serverUrl + "/hafa/" + users.get(position).image;

        // display the image
        imageLoader.displayImage(url, vHolder.picture);

        // the distance text
        vHolder.distanceText.setText(users.get(position).distance);

        // select icon based on status
        if (users.get(position).presence == 1) {
            // Only online == 1 counts as online; any other value shows the offline icon.
            vHolder.onlineIcon.setImageResource(R.drawable.nearby_online);
        } else {
            vHolder.onlineIcon.setImageResource(R.drawable.nearby_offline);
        }

        // set the frame image
        if (frameStyle == 25479)
            vHolder.frame.setImageResource(R.drawable.image_circle_frame_dark_green);
        else if (frameStyle == 25478)
            vHolder.frame.setImageResource(R.drawable.image_circle_frame_light_green);
        else if (frameStyle == 25481)
            vHolder.frame.setImageResource(R.drawable.image_ellipse_white_larg);
        else
            vHolder.frame.setImageResource(R.drawable.image_ellipse_gree_larg);

        // fix text color based on layout style
        if (useDarkText) {
            // The color is set on every bind because recycled rows keep whatever color they had
            // last.
            vHolder.distanceText.setTextColor(darkGreyColor);
        } else {
            vHolder.distanceText.setTextColor(whiteColor);
        }

        return convertView;
    }
}

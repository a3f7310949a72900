/*
 * Opens the comments screen for a single timeline post when its comment count is tapped. It passes
 * the post id as a string and false for opening the profile, and it uses the fragment's activity
 * as the context that starts it.
 */
package com.selmetia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetia.model.Post;
import com.selmetia.ui.CommentsActivity;

class CommentClickListener implements View.OnClickListener {
    /**
     * The fragment's activity field is read at click time, so it must already have been set by
     * onCreateView.
     */
    private final NearbyProfileFragment nearbyProfileFragment;
    private final Post post;

    CommentClickListener(NearbyProfileFragment nearbyProfileFragment, Post post) {
        this.nearbyProfileFragment = nearbyProfileFragment;
        this.post = post;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(nearbyProfileFragment.activity, CommentsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("key-post-id", post.id + "");
        bundle.putBoolean("key-open-profile", false);
        intent.putExtras(bundle);
        nearbyProfileFragment.activity.startActivity(intent);
    }
}

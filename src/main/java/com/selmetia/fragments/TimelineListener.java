/*
 * Receives the timeline reply for NearbyProfileFragment. It parses the posts, renders them into
 * the fragment's post container, and counts down the pending-request counter that the fragment
 * shares with its profile request. The loader stops once that counter reaches zero.
 */
package com.selmetia.fragments;

import java.util.ArrayList;

import com.selmetia.model.Post;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.selmetia.listners.ApiResponseListener;

class TimelineListener implements ApiResponseListener {
    private final NearbyProfileFragment nearbyProfileFragment;

    TimelineListener(NearbyProfileFragment nearbyProfileFragment) {
        this.nearbyProfileFragment = nearbyProfileFragment;
    }

    @Override
    public void onComplete() {
        // Same countdown as in onResponse, so a request that only completes still lets the loader
        // stop.
        nearbyProfileFragment.pendingCount--;
        if (nearbyProfileFragment.pendingCount <= 0) {
            nearbyProfileFragment.loading = false;
            nearbyProfileFragment.updateLoader();
        }
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            // A missing "post_object" becomes an empty array, which clears any rows shown before.
            ArrayList<Post> posts = NearbyProfileFragment.parsePosts(responseObject.optJSONArray("post_object") != null
                    ? responseObject.optJSONArray("post_object") : new JSONArray());
            nearbyProfileFragment.renderPosts(posts, nearbyProfileFragment.postsContainer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after a parse failure too, so a bad body still brings the count down.
        nearbyProfileFragment.pendingCount--;
        if (nearbyProfileFragment.pendingCount <= 0) {
            nearbyProfileFragment.loading = false;
            nearbyProfileFragment.updateLoader();
        }
    }
}

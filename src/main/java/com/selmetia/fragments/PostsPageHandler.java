/*
 * Handles the server reply for one page of a FeedFragment's feed. The post_object array of a
 * successful reply is parsed and written to the local database for that page. The owner's cursor
 * is then re-queried and swapped into its adapter, with the empty view shown or hidden by the row
 * count. Ten or more posts set the owner's hasMorePosts flag, which PostsScrollListener reads
 * before asking for the next page. The finally block clears the owner's loading flag and refreshes
 * its loader on every path through onResponse.
 */
package com.selmetia.fragments;

import java.util.HashMap;

import android.view.View;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.Post;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

class PostsPageHandler implements ApiResponseListener {
    final FeedFragment owner;
    /**
     * Page this request was for; passed to both database calls below.
     */
    private final int page;

    PostsPageHandler(FeedFragment feedFragment, int page) {
        this.owner = feedFragment;
        this.page = page;
    }

    /**
     * Resets the same owner state as the finally block in onResponse, so the loader is also
     * cleared on this callback.
     */
    public void onComplete() {
        owner.loading = false;
        owner.updateLoader();
    }

    public void onResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int success = jsonObject.getInt("success");
            String errorDescription = jsonObject.optString("errorDescription");

            // The toast shows errorDescription, which optString gives as an empty string when
            // absent; the return still runs the finally block.
            if (success == 0) {
                ToastUtil.showToast(owner.getActivity(), errorDescription);
                return;
            }
            if (jsonObject.has("post_object")) {
                HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance(owner.activity);

                // If post_object is not an array, optJSONArray yields null and the exception from
                // length lands in the catch below.
                JSONArray postArray = jsonObject.optJSONArray("post_object");

                // Example: 10 posts set hasMorePosts and 7 clear it, so a short page stops further
                // paging.
                if (postArray.length() >= 10) {
                    owner.hasMorePosts = true;
                } else {
                    owner.hasMorePosts = false;
                }
                HashMap<Integer, Post> posts = Helpers.parsePosts(postArray);
                String postIds = Helpers.joinPostIds(posts);

                Logger.logInfo("ids we got from fresh posts:" + postIds);

                // deleteOldPosts runs before syncPosts, and both get the same page and joined id
                // string from this reply.
                db.deleteOldPosts(this.page, postIds, posts.size(), owner.feedType);
                db.syncPosts(posts, postIds, this.page);
                // Re-queried after the writes so the new cursor reflects them; changeCursor below
                // hands it to the adapter.
                owner.cursor = HowfarDatabaseHelper.getInstance(owner.activity).queryPostsByType(owner.feedType);

                if (owner.cursor.getCount() > 0) {
                    owner.emptyView.setVisibility(View.GONE);
                } else {
                    owner.emptyView.setVisibility(View.VISIBLE);
                }
                owner.adapter.changeCursor(owner.cursor);

            } else {
                ToastUtil.showToast(owner.getActivity(), errorDescription);
            }
        } catch (Exception e) {
            // Parse and database errors are only logged; no toast is shown.
            e.printStackTrace();
        } finally {
            owner.loading = false;
            owner.updateLoader();
        }
    }
}

/*
 * Retry handler for the feed that reloads page 0 only while the owner's loader animation is not
 * playing, so taps during a load start no second request.
 */
package com.selmetia.fragments;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final FeedFragment fragment;

    RetryClickListener(FeedFragment feedFragment) {
        this.fragment = feedFragment;
    }

    public void onClick(View v) {
        if (!this.fragment.loaderView.isPlaying()) {
            this.fragment.loadPage(0);
        }
    }
}

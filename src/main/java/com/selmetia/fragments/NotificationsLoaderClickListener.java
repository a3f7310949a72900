/*
 * Reloads the notifications when the action-bar loader is tapped while idle, starting the loader
 * first; taps during playback are ignored.
 */
package com.selmetia.fragments;

import android.view.View;

class NotificationsLoaderClickListener implements View.OnClickListener {
        final NotificationsFragment fragment;
        NotificationsLoaderClickListener(NotificationsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            if (!fragment.ivABLoader.isPlaying()) {
                fragment.isRequestInProgress = true;
                fragment.refreshLoader();
                fragment.loadNotifications();
            }
        }
    }

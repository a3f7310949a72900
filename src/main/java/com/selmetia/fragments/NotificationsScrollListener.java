package com.selmetia.fragments;

import android.widget.AbsListView;

/**
 * Forwards list scrolling to the host's ScrollStateListener.
 */
class NotificationsScrollListener implements AbsListView.OnScrollListener {
        final NotificationsFragment fragment;
        NotificationsScrollListener(NotificationsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            // onStart2 is called only when scrolling comes to rest.
            switch (state) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    fragment.scrollListener.onStart2();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // onStop2 is called on every scroll callback, including while the list lays out.
            fragment.scrollListener.onStop2();
        }
    }

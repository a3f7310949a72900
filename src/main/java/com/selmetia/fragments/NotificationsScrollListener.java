package com.selmetia.fragments;

import android.widget.AbsListView;

/**
 * Forwards list scrolling to the host's LifecycleListener.
 */
class NotificationsScrollListener implements AbsListView.OnScrollListener {
        final NotificationsFragment fragment;
        NotificationsScrollListener(NotificationsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            // onScrollIdle is called only when scrolling comes to rest.
            switch (state) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    fragment.scrollListener.onScrollIdle();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // onScrolling is called on every scroll callback, including while the list lays out.
            fragment.scrollListener.onScrolling();
        }
    }

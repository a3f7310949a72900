/*
 * Drives paging of the feed list as the user scrolls. When the last row is fully on screen and no
 * load is running, it reads the last cached post's sync time and page number. A page older than 30
 * seconds is reloaded; otherwise, if the owner's hasMorePosts flag is set, the next page is
 * requested and the flag cleared so the request fires once. Each scroll event is also forwarded to
 * the owner's listener.
 */
package com.selmetia.fragments;

import android.widget.AbsListView;

import com.selmetia.util.Logger;

class PostsScrollListener implements AbsListView.OnScrollListener {
    final FeedFragment owner;

    PostsScrollListener(FeedFragment feedFragment) {
        this.owner = feedFragment;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            owner.listener.onScrollIdle();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires only at the very bottom: the last adapter position is visible and its view's
        // bottom edge lies within the list height; totalItemCount > 1 skips empty and single-row
        // lists.
        if (totalItemCount > 1 && !owner.loading && owner.listView.getLastVisiblePosition() == owner.listView.getAdapter().getCount() - 1 && owner.listView.getChildAt(owner.listView.getChildCount() - 1).getBottom() <= owner.listView.getHeight()) {
            Logger.logInfo("onScroll");
            // The cursor is shared with the adapter, so its position is saved here and restored
            // after reading the last row.
            int curIndex = owner.cursor.getPosition();

            owner.cursor.moveToLast();
            long timeStamp = owner.cursor.getLong(owner.cursor.getColumnIndex("post_sync_time"));
            int lastPage = owner.cursor.getInt(owner.cursor.getColumnIndex("post_page_number"));

            // Pages hold ten rows and start at 0: 20 cached rows give page 2, and 25 rows also
            // give 2 through integer division.
            int nextPage = owner.cursor.getCount() / 10;
            long curTime = System.currentTimeMillis();
            long diff = curTime - timeStamp;

            Logger.logInfo(curTime + "-" + timeStamp + "=" + diff);

            /* Refresh last page from server if needed */
            if (diff > 30000L) {
                owner.loadPage(lastPage);
            } else if (owner.hasMorePosts) {
                owner.loadPage(nextPage);
                owner.hasMorePosts = false;
            }

            owner.cursor.moveToPosition(curIndex);
        }
        owner.listener.onScrolling();
    }
}

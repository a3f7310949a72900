/*
 * Requests the next page when a nearby ViewPager settles on its last item. One listener serves
 * either the place or the city pager and picks the matching list, page size and fetching flag from
 * NearbyFragment. It sets the flag before calling loadNearby, and the matching callback clears it
 * after the reply.
 */
package com.selmetia.fragments;

import android.support.v4.view.ViewPager;

import com.selmetia.model.structUser;
import com.selmetia.util.Logger;

import java.util.ArrayList;

class NearbyPageListener implements ViewPager.OnPageChangeListener
{
    private final ViewPager vPager;
    private final boolean isCity;
    final NearbyFragment fragment;
    NearbyPageListener(NearbyFragment fragment, ViewPager vPager, boolean isCity)
    {
        this.fragment = fragment;
        this.vPager=vPager;
        this.isCity=isCity;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        switch (state)
        {
            case ViewPager.SCROLL_STATE_DRAGGING:
                break;
        }
    }

    @Override
    public void onPageSelected(int pos)
    {
        Logger.logInfo("onPageSelected:" + pos);
    }

    @Override
    public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
        synchronized (vPager) {
            Logger.logInfo("page swiped");
            boolean isFetching = false;
            int usersPerPage = isCity?8:12;
            ArrayList<structUser> usersList = isCity?fragment.cityUsers:fragment.placeUsers;
            if (isCity)
                isFetching = fragment.cityFetching;
            else
                isFetching = fragment.placeFetching;

            // A zero fraction and zero pixel offset mean the pager rests exactly on pos rather
            // than between two pages.
            if (positionOffset == 0f && positionOffsetPixels == 0) // finish swipe
            {
                if (pos == vPager.getAdapter().getCount() - 1) {
                    Logger.logInfo("swiped on last page");
                    // A set flag means a request for this list is still pending, so further settle
                    // events are ignored.
                    if (!isFetching) {
                        Logger.logInfo("fetching posts");
                        if (isCity)
                            fragment.cityFetching = true;
                        else
                            fragment.placeFetching = true;

                        // The page number advances only when the list holds whole pages. Otherwise
                        // the same page is asked for again: with 17 place users, 17 % 12 = 5, so
                        // placePageNumber stays put and parseUsers trims those 5 before appending.
                        if (usersList.size() % usersPerPage == 0)
                        {
                            if (isCity)
                                fragment.cityPageNumber++;
                            else
                                fragment.placePageNumber++;
                        }

                        // Fetches only the list this pager shows.
                        fragment.loadNearby(!isCity, isCity);
                    }
                }
            }
        }
    }
}

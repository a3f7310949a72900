package com.selmetia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selmetia.fragments.NearbyFriendsFragment;
import com.selmetia.model.structUser;

import java.util.ArrayList;

/**
 * Splits the users into pages of 8 in nearby mode and 12 otherwise; each page becomes one
 * fragment.
 */
public class UserPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * data in the adapter
     */
    ArrayList<structUser> users = null;

    /**
     * determines the layout we will have
     */
    boolean isNearbyMode = false;

    /**
     * determines how many users per view we will show
     */
    int pageSize = 0;

    /**
     * 
     * @param fm the fragment manager
     * @param users the users to page through
     * @param mode true for the nearby layout
     */
    public UserPagerAdapter(FragmentManager fm, ArrayList<structUser> users, boolean mode) {
        super(fm);

        // The list is copied, so later changes to the caller's list do not reach the adapter.
        this.users = new ArrayList<structUser>();
        this.users.addAll(users);
        isNearbyMode = mode;

        // determine pageSize based on mode
        if (isNearbyMode) {
            pageSize = 8;
        } else {
            pageSize = 12;
        }
    }

    public void setUsers(ArrayList<structUser> users) {
        if (this.users != null)
            this.users.clear();

        // Pages are not rebuilt until notifyDataSetChanged is called.
        this.users = new ArrayList<structUser>();
        this.users.addAll(users);
    }

    @Override
    public Fragment getItem(int position) {

        // create a list for the current page
        ArrayList<structUser> currentUsers = new ArrayList<structUser>();

        // fill in contents in the list
        int counter = 0;
        int curIndex = 0;
        int currentPos = 0;
        while (counter < pageSize) {
            // Page p covers indexes p*pageSize to p*pageSize + pageSize - 1; with 20 users and
            // size 8, page 2 holds 16..19.
            currentPos = pageSize * position + counter;

            if (currentPos < users.size()) {
                curIndex = pageSize * position + counter;
                currentUsers.add(users.get(curIndex));
            }
            ++counter;
        }

        NearbyFriendsFragment frag = null;

        // layout style and frame style of the page
        if (isNearbyMode) {
            frag = NearbyFriendsFragment.newInstance(currentUsers, 1723, 25479);
        } else {
            frag = NearbyFriendsFragment.newInstance(currentUsers, 1723, 25480);
        }

        return frag;
    }

    @Override
    public int getCount() {

        int count = 0;
        int extra = 0;

        if (users == null)
            count = 0;
        else if (isNearbyMode) {
            // Rounds up: 20 users give 2 full pages plus 4 left over, so 3 pages; no users give 0.
            count = users.size() / pageSize;
            extra = users.size() % pageSize;
            if (extra != 0) {
                count += 1;
            }
        } else {
            count = users.size() / pageSize;
            extra = users.size() % pageSize;
            if (extra != 0) {
                count += 1;
            }
        }

        return count;
    }

    @Override
    public int getItemPosition(Object object) {

        // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so a new user
        // list is shown.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}

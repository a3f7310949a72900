/*
 * Shows two horizontally paged lists of nearby users, each in a ViewPager with its own
 * UserPagerAdapter. The place list covers radius 0 to 20 with 12 users per page, and the city list
 * covers 20 to 100 with 8 per page. loadNearby sends getnearby requests whose replies go to
 * PlaceUsersCallback or CityUsersCallback, which call parseUsers to merge one page into the
 * matching list and refresh the counts. NearbyPageListener asks for the next page when a pager
 * settles on its last item, and NearbyLoaderClickListener restarts both lists from page 0. The
 * loaderActive flag, shared with those helpers, decides whether refreshLoader plays or stops the
 * action-bar loader.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.adapter.UserPagerAdapter;
import com.selmetia.network.ApiRequests;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.location.LocationTracker;
import com.selmetia.model.structUser;
import com.selmetia.ui.GifDecoderView;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;
import com.selmetia.util.ProfileParser;

import java.util.ArrayList;

import org.json.JSONObject;

public class NearbyFragment extends Fragment  implements ApiResponseListener {
    /**
     * Created in onCreateView and handed to the adapters, then cleared and set to null in
     * onDestroyView.
     */
    ArrayList<structUser> placeUsers;
    ArrayList<structUser> cityUsers;
    UserPagerAdapter placeAdapter,cityAdapter;
    /**
     * Zero-based page indexes sent as page_number. NearbyPageListener advances one only when its
     * list holds whole pages, and the loader click resets both to 0.
     */
    int placePageNumber=0,cityPageNumber=0;
    View rootView=null;
    GifDecoderView loaderView = null;
    /**
     * Starts true because onCreateView normally starts a load. onCreateView sets it false when
     * location is off, and every callback reply or completion sets it false again.
     */
    boolean loaderActive=true;
    /**
     * NearbyPageListener checks and sets these before requesting the next page, so repeated settle
     * events on the last page send only one request; the list's callback clears its flag.
     */
    boolean placeFetching=false,cityFetching=false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The title is set only when the host is an ActionBarActivity that has a support action
        // bar.
        if(activity!=null&&activity instanceof ActionBarActivity)
        {
            ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
            ActionBar acBar = actionBarActivity.getSupportActionBar();
            if(acBar!=null)
            {
                acBar.setTitle(getString(R.string.ttl_nearby));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // INITIATE ACTION BAR
        setHasOptionsMenu(true);
        // INITIATE ACTION BAR END


        super.onCreateView(inflater, container, savedInstanceState);
        Logger.logInfo("onCreateView");
        rootView = inflater.inflate(R.layout.frag_nearby, null);

        // The lists are still null at this point, and updateUserCounts counts null as 0, so both
        // labels show zero with the placeholder location.
        updateUserCounts(" - ");

        Logger.logInfo("initializing nearby adapter");
        placeUsers=new ArrayList<>();
        cityUsers=new ArrayList<>();

        if(placeAdapter!=null){
            placeAdapter=null;
        }
        // The two adapters differ only in their list and the last flag, which is true for the city
        // pager.
        placeAdapter = new UserPagerAdapter(getFragmentManager(),placeUsers,false);
        cityAdapter = new UserPagerAdapter(getFragmentManager(),cityUsers,true);

        ViewPager placePager = (ViewPager)rootView.findViewById(R.id.idvpPlaceUsers);
        ViewPager cityPager = (ViewPager)rootView.findViewById(R.id.idvpCityUsers);

        placePager.setAdapter(placeAdapter);
        cityPager.setAdapter(cityAdapter);

        // When the location check fails, the loader is marked idle instead of loading.
        // onActivityResult repeats the check later and loads once it passes.
        if(Helpers.checkLocationEnabled(this, true))
            loadNearby(true, true);
        else
            loaderActive =false;

        // Each pager gets its own listener, told whether it serves the city list, so it reads the
        // right list, page size and fetching flag.
        setPageListener(placePager, false);
        setPageListener(cityPager, true);

        return rootView;
    }

    private void setPageListener(ViewPager viewPager,boolean isCity){
        viewPager.setOnPageChangeListener(new NearbyPageListener(this,viewPager,isCity));
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("onPause");
    }

    @Override
    public void onDestroyView() {
        // Releases the lists and adapters built in onCreateView; a later onCreateView builds new
        // ones.
        if(cityUsers!=null){
            cityUsers.clear();
            cityUsers=null;
        }
        if(placeUsers!=null){
            placeUsers.clear();
            placeUsers=null;
        }
        if(cityAdapter!=null){
            cityAdapter=null;
        }
        if(placeAdapter!=null){
            placeAdapter=null;
        }

        super.onDestroyView();
        Logger.logInfo("ondestroyview");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.logInfo("onCreateOptionsMenu");
        // Removes any items already in the menu, so only menu_nearby's items remain.
        menu.clear();

        inflater.inflate(R.menu.menu_nearby, menu);
        // Binds loaderView and syncs it with loaderActive, because a reply may already have
        // arrived before the menu existed.
        setupMenuLoader(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.id_menu_show_filter:
                // Replaces this fragment in frame_container with the filter screen; showFragment
                // adds no back-stack entry.
                showFragment(new NearbyFilterFragment(),NearbyFilterFragment.class.getName());
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    private void setupMenuLoader(Menu menu) {
        MenuItem menuLoaderItem = menu.findItem(R.id.id_menu_loader);
        if (menuLoaderItem != null) {
            View loaderMenuView = MenuItemCompat.getActionView(menuLoaderItem);
            if (loaderMenuView != null) {
                loaderView = (GifDecoderView) loaderMenuView.findViewById(R.id.ivABLoader);
                setLoaderClickListener();
                loaderView.setReplaceWithRefresh(true);
                if (loaderView != null && loaderActive)
                    loaderView.play("preloader.gif");
                else if (loaderView != null && !loaderActive)
                    loaderView.stop();

            }
        }
    }
    /**
     * Plays the loader while loaderActive is true and stops it otherwise. It does nothing until
     * setupMenuLoader has found the view, and the callbacks call it after each change to
     * loaderActive.
     */
    final void refreshLoader() {
        if (loaderView != null && loaderActive)
            loaderView.play("preloader.gif");
        else if (loaderView != null && !loaderActive)
            loaderView.stop();
    }

    /**
     * Counts come from the current list sizes, so this is called after a page is merged. Only the
     * place label uses the location argument; the city label takes just its count.
     */
    private void updateUserCounts(String location){
        int placeCount=0,cityCount=0;
        placeCount = placeUsers==null?0:placeUsers.size();
        cityCount = cityUsers==null?0:cityUsers.size();

        TextView tvPlaceUsers = (TextView)rootView.findViewById(R.id.idtvPlaceUsers);
        tvPlaceUsers.setText(getString(R.string.hf_active_users_in_place, placeCount + "",location));
        TextView tvCityUsers = (TextView)rootView.findViewById(R.id.idtvCityUsers);
        tvCityUsers.setText(getString(R.string.hf_people_in_city, cityCount + ""));
    }

    private void setLoaderClickListener() {
        loaderView.setOnClickListener(new NearbyLoaderClickListener(this));
    }


    /**
     * Sends one getnearby request per selected list, each with its own current page number and the
     * stored latitude and longitude. The place request asks for radius 0 to 20 and the city
     * request for 20 to 100, so the two ranges meet at 20.
     */
    void loadNearby(boolean fetchPlaceUsers,boolean fetchCityUsers) {
        loaderActive =true;
        refreshLoader();
        Bundle b = new Bundle();

        if(fetchPlaceUsers) {
            b.putString("api", "getnearby");
            b.putString("lat", Prefs.getString("latitude", ""));
            b.putString("long", Prefs.getString("longitude", ""));
            b.putString("page_number", placePageNumber + "");
            b.putString("min_radius", "0");
            b.putString("max_radius", "20");
            b.putString("needlocation","1");

            // Replies go to a per-list callback object rather than to this fragment, which is how
            // parseUsers learns which list to fill.
            ApiRequests.sendNotificationRequest(getActivity(), b, new PlaceUsersCallback(this), false);
        }
        if(fetchCityUsers) {
            Bundle b2 = new Bundle();
            b2.putString("api", "getnearby");
            b2.putString("lat", Prefs.getString("latitude", ""));
            b2.putString("long", Prefs.getString("longitude", ""));
            b2.putString("min_radius", "20");
            b2.putString("max_radius", "100");
            b2.putString("page_number", cityPageNumber + "");
            b2.putString("needlocation","1");

            ApiRequests.sendNotificationRequest(getActivity(), b2, new CityUsersCallback(this), false);
        }
    }

    /**
     * Only stops the loader; list data arrives through PlaceUsersCallback and CityUsersCallback,
     * which loadNearby registers instead of this fragment.
     */
    @Override
    public void onResponse(String response) {
        Logger.logInfo("onApiResult");
        loaderActive = false;
        refreshLoader();
    }

    /**
     * Merges one page of results into the place list (isPlace true) or the city list. Any
     * exception is logged, and the list stays as it was at that point.
     */
    void parseUsers(String response,boolean isPlace) {
        try {
            JSONObject o = new JSONObject(response);
            if(isPlace){
                // Page 0 means a fresh load, so all earlier results are dropped before the page is
                // added.
                if(placePageNumber==0)
                    placeUsers.clear();

                // drop the users of the partially filled last page before adding the fetched page
                if(placeUsers.size()%12!=0){
                    // With placePageNumber 1 and 17 users, tailCount = 17 - 12 = 5 and
                    // startPos = 12. Entries 12..16 are removed, so the re-fetched page 1 follows
                    // the 12 users of page 0.
                    int tailCount=placeUsers.size()- (placePageNumber *12);
                    int startPos = placeUsers.size()-tailCount;
                    for(int x = placeUsers.size()-1;x>=startPos;x--){
                        placeUsers.remove(x);
                    }
                }

                placeUsers.addAll(ProfileParser.parseNearbyPeople(o.optJSONArray("nearby")));
                // The adapter is given the list again and told to redraw, so its page count
                // includes the appended users.
                placeAdapter.setUsers(placeUsers);
                placeAdapter.notifyDataSetChanged();
            }else{
                if(cityPageNumber==0)
                    cityUsers.clear();

                // Same tail trimming as the place branch, using 8 users per page.
                if(cityUsers.size()%8!=0){
                    // With cityPageNumber 1 and 10 users, 10 % 8 is non-zero, tailCount =
                    // 10 - 8 = 2 and startPos = 8. Entries 8 and 9 are removed before the page is
                    // appended.
                    int tailCount=cityUsers.size()- (cityPageNumber *8);
                    int startPos = cityUsers.size()-tailCount;
                    for(int x = cityUsers.size()-1;x>=startPos;x--){
                        cityUsers.remove(x);
                    }
                }

                cityUsers.addAll(ProfileParser.parseNearbyPeople(o.optJSONArray("nearby")));
                cityAdapter.setUsers(cityUsers);
                cityAdapter.notifyDataSetChanged();
            }
            // Fills the place label with this reply's location, even when the reply was for the
            // city list.
            updateUserCounts(o.optString("location"));
        } catch (Exception e) {
            // Any failure here, including one thrown midway through the trimming loop, is only
            // logged.
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        loaderActive = false;
        refreshLoader();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo("onActivityResult");
        // Rechecks location after returning from another activity. When it is enabled, location
        // updates are started and both lists reload at their current page numbers.
        if(Helpers.checkLocationEnabled(this, false)) {
            LocationTracker.getInstance().startUpdates(3482);
            loadNearby(true, true);
        }
    }

    /**
     * Replaces whatever is in frame_container with f under the given tag. No back-stack entry is
     * added, and the fragment must be attached because getActivity is used.
     */
    public void showFragment(Fragment f,String tag){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, f,tag);
        fragmentTransaction.commit();
    }

}

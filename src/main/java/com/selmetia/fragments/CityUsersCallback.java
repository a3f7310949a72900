/*
 * Handles the reply to the city-radius getnearby request from NearbyFragment.loadNearby. It stops
 * the shared loader, passes a successful body to parseUsers with isPlace false, and toasts the
 * server's errorDescription otherwise. It then clears cityFetching so NearbyPageListener may ask
 * for another page.
 */
package com.selmetia.fragments;

import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.Logger;
import com.selmetia.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

class CityUsersCallback implements ApiResponseListener {
    final NearbyFragment fragment;
    CityUsersCallback(NearbyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete() {
        Logger.logInfo("onTimeOut");
        fragment.loaderActive = false;
        fragment.refreshLoader();
    }

    @Override
    public void onResponse(String response) {
        Logger.logInfo("onApiResult");
        fragment.loaderActive = false;
        fragment.refreshLoader();

        try {
            JSONObject o = new JSONObject(response);
            // getInt throws a JSONException when success is missing or not numeric, which skips
            // straight to the catch.
            if (o.getInt("success") == 1) {
                fragment.parseUsers(response, false);
            } else {
                String msg = o.getString("errorDescription");
                ToastUtil.showToast(fragment.getActivity(), msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the success branch, the error branch and a caught JSONException alike, so a
        // malformed reply still lets the next page be requested.
        fragment.cityFetching = false;
    }
}

/*
 * Shared helpers that turn server JSON into Post and UserInfo objects, turn those into
 * ContentValues for database rows, and handle small UI and system tasks. parsePosts and parsePost
 * map the same keys to the same Post fields, and postToValues maps those fields to post_ columns,
 * so a new field must be added in all three. checkLocationEnabled works with
 * LocationSettingsClickListener to send the user to the location settings.
 */
package com.selmetia.util;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.model.Post;
import com.selmetia.model.UserInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers
{
	/**
	 * Ids that are non-numeric or below 1 fall back to 1: "abc" and "0" both cancel notification
	 * 1.
	 */
	public static void cancelNotification(String notifyId)
	{
		NotificationManager notifyMgr = (NotificationManager)HowfarApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = 1;
		try
		{
			id = Integer.parseInt(notifyId);
			if(id<1)id = 1;
		}
		catch(Exception e){e.printStackTrace();}
		notifyMgr.cancel(id);
	}
	
	/**
	 * Builds a comma-separated id list in HashMap key order, which is unspecified: keys 3 and 7
	 * give "3,7" or "7,3". An empty map gives an empty string.
	 */
	public static String joinPostIds(HashMap<Integer, Post> posts)
	{
		Set<Integer> postIdSet = posts.keySet();
		Iterator<Integer> iterator = postIdSet.iterator();
		String postIdList = "";
		
		while(iterator.hasNext())
		{
			Integer postId = iterator.next();
			postIdList = postIdList+postId+",";
		}
		
		if(postIdList.length()>0)
		{
			// Drops the trailing comma that the loop leaves after the last id.
			postIdList = postIdList.substring(0,postIdList.length()-1);
		}
		
		return postIdList;
	}
	
	/**
	 * Distance is always "0" and title always empty. pageNumber is stored in
	 * post_page_number.
	 */
	public static ContentValues postToValues(Post post,long syncTime,int pageNumber)
	{
		ContentValues values = new ContentValues();
		values.put("post_comment_count", post.commentCount);
		values.put("post_distance", "0");
		values.put("post_flags", post.flags);
		values.put("post_id", post.id);
		values.put("post_image", post.image);
		values.put("post_latitude", post.latitude);
		values.put("post_longitude", post.longitude);
		values.put("post_user_name", post.userName);
		values.put("post_page_number", pageNumber);
		values.put("post_rec_id", post.receiverId);
		values.put("post_sync_time", syncTime);
		values.put("post_text", post.text);
		values.put("post_timestamp", post.timestamp);
		values.put("post_title", "");
		values.put("post_type", post.type);
		values.put("post_location", post.location);
		values.put("post_updated_time", post.updateTime);
		values.put("post_user_id", post.userId);
		values.put("post_user_number", post.userNumber);
		values.put("post_user_pic", post.userPic);
		return values;
	}
	
	/**
	 * Columns are paired with getters exactly as parseUser fills them, so the two methods must
	 * change together. user_block_status comes from blockStatus, which parseUser never sets.
	 */
	public static ContentValues userToValues(UserInfo userInfo)
	{
		ContentValues values = new ContentValues();
		values.put("user_about",userInfo.getAbout());
		values.put("user_age",userInfo.getAge());
		values.put("user_gender",userInfo.getGender());
		values.put("user_hates",userInfo.getHates());
		values.put("user_lati",userInfo.getLatitude());
		values.put("user_block_status",userInfo.blockStatus);
		values.put("user_likes",userInfo.getLikes());
		values.put("user_longi",userInfo.getLongitude());
		values.put("user_status",userInfo.getStatus());
		values.put("user_image",userInfo.getImage());
		values.put("user_name",userInfo.getName());
		values.put("user_profile_number",userInfo.number);
		values.put("user_distance",userInfo.distance);
		return values;
	}
	
	/**
	 * Returns true when either GPS or the network provider is on, and a provider check that throws
	 * counts as off. With both off it returns false. It shows a dialog only when showDialog is
	 * true, and that dialog's OK button opens the system location settings from the fragment.
	 */
	public static boolean checkLocationEnabled(Fragment fragment,boolean showDialog)
	{
		// A null fragment or a missing application context returns false with no dialog.
		if(fragment==null||HowfarApplication.appContext==null)return false;
		LocationManager locationManager = (LocationManager)HowfarApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
		
		boolean gpsEnabled = false;
		try
		{
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		boolean networkEnabled = false;
		try
		{
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(!gpsEnabled&&!networkEnabled)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setTitle(HowfarApplication.appContext.getString(R.string.alert));
			builder.setMessage(HowfarApplication.appContext.getString(R.string.turn_on_location));
			builder.setPositiveButton(HowfarApplication.appContext.getString(R.string.hf_ok), new LocationSettingsClickListener(fragment));
			builder.setNegativeButton(HowfarApplication.appContext.getString(R.string.cancel), new DismissClickListener());
			if(showDialog)builder.create().show();
			return false;
		}
		return true;
	}
	
	/**
	 * Missing string keys read as empty and missing numbers as 0, because optString and optInt
	 * supply defaults. The longitude key is read exactly as spelled here, so the server must send
	 * that name.
	 */
	public static UserInfo parseUser(JSONObject profileInfo,String mobileNumber)
	{
		UserInfo profile = new UserInfo();
		
		profile.setName(profileInfo.optString("name"));
		profile.setAbout(profileInfo.optString("about"));
		profile.setImage(profileInfo.optString("img"));
		profile.setAge(profileInfo.optInt("age"));
		profile.setGender(profileInfo.optInt("gender"));
		profile.setLikes(profileInfo.optString("likes"));
		profile.setHates(profileInfo.optString("hates"));
		profile.setLatitude(profileInfo.optString("latitude"));
		profile.setLongitude(profileInfo.optString("longititude"));
		profile.setDistance(profileInfo.optString("distance"));
		profile.setStatus(profileInfo.optString("user_status"));
		profile.number = mobileNumber;
		return profile;
	}
	
	public static void setVisibilityIfChanged(View view,int visibility)
	{
		if(view!=null&&view.getVisibility()!=visibility)
		{
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Lines are joined without separators, so newlines are lost. A read failure returns whatever
	 * was read before it, possibly an empty string.
	 */
	public static String readAssetFile(String filename)
	{
		StringBuilder assetData = new StringBuilder();
		try
		{
			InputStream is = HowfarApplication.appContext.getAssets().open(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
			    assetData.append(line);
			}
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return assetData.toString();
	}
	
	/**
	 * Removes one leading plus: "+44123" becomes "44123". A null value is returned as null.
	 */
	public static String stripPlusPrefix(String mobileNumber)
	{
		if(mobileNumber==null)return mobileNumber;
		
		if(mobileNumber.startsWith("+"))
		{
			mobileNumber = mobileNumber.substring(1);
		}
		return mobileNumber;
	}
	
	/**
	 * Entries are keyed by the post id cast to int, so when two entries share an id the later one
	 * is kept. A null array gives an empty map. getJSONObject throws JSONException if an element
	 * is not an object.
	 */
	public static HashMap<Integer, Post> parsePosts(JSONArray responseArray) throws JSONException
	{
		HashMap<Integer, Post> fetchedPosts = new HashMap<Integer, Post>();

		if(responseArray!=null)
		{
			for(int i=0;i<responseArray.length();i++)
			{
				Post post = new Post();
				JSONObject postJsonObj = responseArray.getJSONObject(i);
				post.id = postJsonObj.optLong("id");
				post.text = postJsonObj.optString("post_text");
				String postImageUrl = postJsonObj.optString("post_img");
				// The server may send the text "null" for a post without an image; it is stored as
				// an empty string.
				if(postImageUrl==null||postImageUrl.equalsIgnoreCase("null"))
					postImageUrl = "";
				post.image = postImageUrl;
				post.commentCount = postJsonObj.optInt("comment_count");
				post.latitude = postJsonObj.optString("latitude");
				post.longitude = postJsonObj.optString("longitude");
				post.timestamp = postJsonObj.optLong("timestamp");
				post.updateTime = postJsonObj.optLong("update_time");
				post.flags = postJsonObj.optInt("flag");
				post.type = postJsonObj.optString("post_type");
				post.location = postJsonObj.optString("location");
				post.userId = postJsonObj.optLong("user_id");
				post.userName = postJsonObj.optString("name");
				post.userNumber = postJsonObj.optString("username");
				post.userPic = postJsonObj.optString("picture");
				post.receiverId = postJsonObj.optLong("receiver_id");
				fetchedPosts.put((int)post.id,post);
			}
		}
		return fetchedPosts;
	}
	
	/**
	 * Single-object counterpart of the loop body in parsePosts; keep the two key mappings
	 * identical.
	 */
	public static Post parsePost(JSONObject postJsonObj)
	{
		Post post = new Post();
		post.id = postJsonObj.optLong("id");
		post.text = postJsonObj.optString("post_text");
		String postImageUrl = postJsonObj.optString("post_img");
		if(postImageUrl==null||postImageUrl.equalsIgnoreCase("null"))
			postImageUrl = "";
		post.image = postImageUrl;
		post.commentCount = postJsonObj.optInt("comment_count");
		post.latitude = postJsonObj.optString("latitude");
		post.longitude = postJsonObj.optString("longitude");
		post.timestamp = postJsonObj.optLong("timestamp");
		post.updateTime = postJsonObj.optLong("update_time");
		post.flags = postJsonObj.optInt("flag");
		post.type = postJsonObj.optString("post_type");
		post.location = postJsonObj.optString("location");
		post.userId = postJsonObj.optLong("user_id");
		post.userName = postJsonObj.optString("name");
		post.userNumber = postJsonObj.optString("username");
		post.userPic = postJsonObj.optString("picture");
		post.receiverId = postJsonObj.optLong("receiver_id");
		return post;
	}
}

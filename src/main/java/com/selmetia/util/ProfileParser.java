/*
 * Turns server JSON about other users into in-memory structUser lists and database rows.
 * parseNearbyPeople only builds objects. syncProfiles writes friend profiles and refreshes
 * matching chat threads inside one database transaction, which is marked successful only after
 * every entry has been processed.
 */
package com.selmetia.util;

import android.content.ContentValues;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.ChatThread;
import com.selmetia.model.structUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileParser
{
	/**
	 * A name that is empty or the text "null" falls back to the phone number, and gender "0" sets
	 * isMale. A malformed element stops parsing, but the people read before it are still returned.
	 */
	public static ArrayList<structUser> parseNearbyPeople(JSONArray nearByArray)
	{
		Logger.logInfo("parseNearbyPeopleResponse");
		ArrayList<structUser> nearbyPeople = new ArrayList<structUser>();
		
		if(nearByArray!=null)
		{
			try
			{
				for(int i=0;i<nearByArray.length();i++)
				{
					JSONObject peopleObj = nearByArray.getJSONObject(i);
				
					structUser info = new structUser();
				
					info.number = peopleObj.optString("username");
					info.name = peopleObj.optString("name");
					if(info.name.length()==0||info.name.equalsIgnoreCase("null"))
					{
						info.name = info.number;
					}
					info.presence = peopleObj.optInt("presence", 0);
					info.image = peopleObj.optString("img");
					info.distance = peopleObj.optString("distance");
					String gender = peopleObj.optString("gender");
					info.isMale = gender.equals("0");
					nearbyPeople.add(info);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return nearbyPeople;
	}
	
	/**
	 * Inserts or updates each userinfo entry in tb_friend_profiles, keyed by its number with any
	 * leading plus stripped, so "+4412" and "4412" map to one row. Any exception, including a
	 * missing userinfo array, skips markTransactionSuccessful, and the finally block then ends the
	 * transaction without the success mark.
	 */
	public static void syncProfiles(String responseString)
	{
		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
		
		try
		{
			JSONObject response = new JSONObject(responseString);
			JSONArray userInfoArray = response.optJSONArray("userinfo");
			
			db.restartTransaction();
			
			for(int i=0;i<userInfoArray.length();i++)
			{
				JSONObject profileObj = userInfoArray.getJSONObject(i);
				
				String userId = profileObj.optString("id");
				String phoneNo = profileObj.optString("username");
				String userName = profileObj.optString("name");
				String picture = profileObj.optString("picture");
				
				if(userName==null||userName.equals("null")||userName.length()==0)
				{
					userName = phoneNo;
				}
				if(picture==null||picture.equals("null"))picture="";
				if(phoneNo.startsWith("+"))
				{
					phoneNo = phoneNo.substring(1);
				}
				
				ContentValues values = new ContentValues();
				values.put("user_id", userId);
				values.put("user_name", userName);
				values.put("user_image", picture);
				values.put("user_profile_number", phoneNo);
				
				if(db.hasProfile(phoneNo))
				{
					long rowsUpdated = db.updateByColumn("tb_friend_profiles",values,"user_profile_number",phoneNo);
					if(rowsUpdated==1)
					{
						Logger.logInfo("profile updated:"+phoneNo);
					}
				}
				else
				{
					if(db.insertRow("tb_friend_profiles",values)>0)
					{
						Logger.logInfo("profile added:"+phoneNo);
					}
				}
				
				ChatThread chatThread = db.getChatThread(phoneNo);
				// A thread id of null or "-1" means no chat exists for this number. Otherwise the
				// thread's stored name and image are updated to match the profile.
				if(chatThread.threadId!=null&&!chatThread.threadId.equalsIgnoreCase("-1"))
				{
					if(chatThread.userNumber.contains(phoneNo))
					{
						ContentValues chatValues = new ContentValues();
						chatValues.put("user_names", userName);
						chatValues.put("user_images", picture);
						long rowsUpdated = db.updateByColumn("chat_threads",chatValues,"user_numbers",phoneNo);
						if(rowsUpdated==1)
						{
							Logger.logInfo("chat thread updated:"+userName);
						}
					}
				}
			}
			
			db.markTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransactionIfActive();
		}
	}
}

/*
 * Serializable profile record of a user. Most string setters filter input: a null or the text
 * "null", in any letter case, is ignored and the previous value kept, so a fresh object keeps its
 * empty-string defaults. setStatus and setDistance instead fall back to a default. Age, gender and
 * the user id are stored unchecked.
 */
package com.selmetia.model;

import com.selmetia.HowfarApplication;
import com.selmetia.R;

import java.io.Serializable;

public class UserInfo implements Serializable
{
    String name = "";
    int age;
    String image = "";
    String about = "";
    int gender;
    String likes = "" ;
    String hates = "";
    String latitude = "";
    String longitude = "";
    public String status;
    public String number;
    /**
     * Starts as "0", but setDistance falls back to "0.0", so the missing value has two spellings
     * depending on whether the setter ran.
     */
    public String distance = "0";
    public int blockStatus = 0;

    /**
     * Compared case-insensitively, so "null", "NULL" and "Null" all count as missing.
     */
    private final String placeholder = "null";

    private long userId;

    public UserInfo()
    {
        // -1 means no user id has been set yet.
        userId = -1;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // Example: setName("Null") leaves name as before, while setName("Ann") stores it, since
        // only null and the placeholder are rejected.
        if(name != null && !name.equalsIgnoreCase(placeholder))
        this.name = name;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        if(image!= null && !image.equalsIgnoreCase(placeholder))
        this.image = image;
    }

    public String getAbout()
    {
        return about;
    }

    public void setAbout(String about)
    {
        if(about != null && !about.equalsIgnoreCase(placeholder))
            this.about = about;
    }

    public int getAge()
    {
        return age;
    }

    public void setAge(int age)
    {
        this.age = age;
    }

    public int getGender()
    {
        return gender;
    }

    public void setGender(int gender)
    {
        this.gender = gender;
    }

    public String getLikes()
    {
        return likes;
    }

    public void setLikes(String likes)
    {

        if(likes != null && !likes.equalsIgnoreCase(placeholder))
            this.likes = likes;
    }

    public String getHates()
    {
        return hates;
    }

    public void setHates(String hates)
    {
        if(hates!=null && !hates.equalsIgnoreCase(placeholder))
            this.hates = hates;
    }

    public String getLatitude()
    {
        return latitude;
    }

    public void setLatitude(String latitude)
    {
        if(latitude != null  && !latitude.equalsIgnoreCase(placeholder))
            this.latitude = latitude;
    }

    public String getLongitude()
    {
        return longitude;
    }

    public void setLongitude(String longitude)
    {
        if(longitude != null  && !longitude.equalsIgnoreCase(placeholder))
            this.longitude = longitude;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Unlike most setters, a rejected value replaces the old status with the default text from
        // the app's string resources, read through HowfarApplication.appContext.
        if(status != null  && !status.equalsIgnoreCase(placeholder))
        this.status = status;
        else
            this.status = HowfarApplication.appContext.getString(R.string.hf_default_status);
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public long getUserId()
    {
        return userId;
    }

    public void setDistance(String distance)
    {
        // A rejected value resets distance to "0.0" rather than keeping the old one.
        if(distance != null && !distance.equalsIgnoreCase(placeholder))
            this.distance = distance;
        else
            this.distance = "0.0";
    }

    public String getDistance()
    {
        return distance;
    }

}

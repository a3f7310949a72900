package com.selmetia.model;

import com.selmetia.HowfarApplication;
import com.selmetia.R;

import java.io.Serializable;

/**
 * The setters ignore null and the text "null" in any case and keep the current value. Status and
 * distance instead reset to a default.
 */
public class UserInfo implements Serializable
{
    String name = "";
    int rank;
    String address = "";
    String phone = "";
    int level;
    String email = "" ;
    String avatarUrl = "";
    String mood = "";
    String region = "";
    public String status;
    public String nickname;
    public String distance = "0";
    public int unreadCount = 0;

    /**
     * Compared with equalsIgnoreCase, so "NULL" and "Null" are rejected too.
     */
    private final String placeholder = "null";

    private long lastSeen;

    public UserInfo()
    {
        // -1 means no last-seen time has been set yet.
        lastSeen = -1;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String Name)
    {
        if(Name != null && !Name.equalsIgnoreCase(placeholder))
        this.name = Name;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String Address)
    {
        if(Address!= null && !Address.equalsIgnoreCase(placeholder))
        this.address = Address;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String Phone)
    {
        if(Phone != null && !Phone.equalsIgnoreCase(placeholder))
            this.phone = Phone;
    }

    public int getRank()
    {
        return rank;
    }

    public void setRank(int Rank)
    {
        this.rank = Rank;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int Level)
    {
        this.level = Level;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String Email)
    {

        if(Email != null && !Email.equalsIgnoreCase(placeholder))
            this.email = Email;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public void setAvatarUrl(String url)
    {
        if(url!=null && !url.equalsIgnoreCase(placeholder))
            this.avatarUrl = url;
    }

    public String getMood()
    {
        return mood;
    }

    public void setMood(String mood)
    {
        if(mood != null  && !mood.equalsIgnoreCase(placeholder))
            this.mood = mood;
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        if(region != null  && !region.equalsIgnoreCase(placeholder))
            this.region = region;
    }

    public String getStatus() {
        return status;
    }

    /**
     * null or "null" becomes the app's default status string rather than staying null.
     */
    public void setStatus(String status) {
        if(status != null  && !status.equalsIgnoreCase(placeholder))
        this.status = status;
        else
            this.status = HowfarApplication.appContext.getString(R.string.hf_default_status);
    }

    public void setLastSeen(long lastSeen)
    {
        this.lastSeen = lastSeen;
    }

    public long getLastSeen()
    {
        return lastSeen;
    }

    /**
     * null or "null" resets to "0.0", not the initial "0".
     */
    public void setDistance(String distance)
    {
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

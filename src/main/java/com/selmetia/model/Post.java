package com.selmetia.model;

import java.io.Serializable;

/**
 * One post under the names the API parsers, tb_app_posts (Helpers.postToValues, cursorToPost) and
 * the feed, timeline and edit screens share. timestamp is in epoch seconds; syncTime in ms.
 */
public class Post implements Serializable {
	public long id;
	public String text;
	public String image;
	public int commentCount;
	public String latitude;
	public String longitude;
	public long timestamp;
	public long updateTime;
	public int flags;
	public String type;
	public String location;
	public long userId;
	public String userName;
	public String userNumber;
	public String userPic;
	public long receiverId;
	public long syncTime;
	public int pageNumber;
}

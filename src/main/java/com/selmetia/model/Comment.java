package com.selmetia.model;

/**
 * One comment of a post: the getcomments entry {name, comment_text, timestamp (epoch seconds),
 * picture, username}.
 */
public class Comment {
	public String name;
	public String text;
	public long timestamp;
	public String picture;
	public String username;
}

/*
 * Callbacks for friend-row swipe actions, each given the friend's number.
 */
package com.selmetia.adapter;

public interface FriendListener {
	public void block(String userNumber);
	public void unblock(String userNumber);
	public void deleteFriend(String userNumber);
	public void report(String userNumber);
}

/*
 * Callbacks for the chat rows' swipe actions, each given the row's user number.
 */
package com.selmetia.adapter;

public interface ChatThreadListener {
	public void block(String userNumber);
	public void unblock(String userNumber);
	public void delete(String userNumber);
}

/*
 * Chat callbacks over Smack Message packets; onMessage returns a boolean, onFinish gets status and
 * exception.
 */
package com.selmetia.listners;

import org.jivesoftware.smack.packet.Message;

public interface ChatListener {
	void onStart();
	boolean onMessage(Message msg);
	void onNewMessage();
	void onFinish(boolean status, Exception exception);
}

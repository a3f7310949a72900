package com.selmetia.model;

import java.io.Serializable;

/**
 * One chat_threads row as ChatScreen gets it. threadId "-1" marks a thread not stored yet; the
 * number has no "+".
 */
public class ChatThread implements Serializable {
	public String threadId = "-1";
	public String userNumber;
	public String userName;
	public String userImage;
	public String lastMessage;
	public String updatedTime;
}

package com.selmetia.ui;

import com.selmetia.util.Logger;
import com.selmetia.util.StorageUtil;

class ChatFileCopyThread extends Thread{
	
	final ChatScreen screen;
	
	ChatFileCopyThread(ChatScreen screen, String path){
		this.screen = screen;
		this.filePath = path;
	}
	
	public void run() {

		super.run();
		Logger.logInfo("===>>>Copying the file to media folder");
		// Copies the file into the media folder off the UI thread; the logs bracket the copy.
		StorageUtil.importToMedia(filePath);
		Logger.logInfo("<<<===Copying the file to media folder");
	}

	private final String filePath;
	
}

package com.selmetia.ui;

import org.json.JSONObject;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenVideo;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.Logger;
import com.selmetia.util.StorageUtil;

class FileUploadListener implements ApiResponseListener{
	
	final ChatScreen screen;

	@Override
	public void onComplete() {
	}

	@Override
	public void onResponse(String responseString) {

		Logger.logInfo("<<<===uploading file");
		// parse the response, check if upload was successful
		try {
			JSONObject res = new JSONObject (responseString);
			// Only success == 1 proceeds; otherwise, or on a parse error, no message is sent and
			// deleteTempFiles is not called.
			if (res.optInt("success") == 1)
			{
				// rename the original path to original name
				String dest = res.optString("picture");
				// The local file takes the server's picture name before the message refers to it.
				StorageUtil.renameImage(localPath, dest);
				// send message
				String msg = "File|" + fileName + "|" + dest + "|" + caption;
				screen.sendText(msg,timestamp);
				screen.refreshChat();
				screen.deleteTempFiles(request, completion);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	FileUploadListener(ChatScreen screen, String path, String name, String cap, long time, ChosenVideo request, ChosenImage completion){
		this.screen = screen;
		this.localPath = path;
		this.fileName = name;
		this.caption = cap;
		this.timestamp = time;
		this.request = request;
		this.completion = completion;
	}
	
	private final String localPath;
	private final String fileName;
	private final String caption;
	private final long timestamp;
	private final ChosenVideo request;
	private final ChosenImage completion;
	
}

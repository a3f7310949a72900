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
				String msg = "File|" + fileType + "|" + dest + "|" + thumbData;
				screen.sendText(msg,rowId);
				screen.refreshChat();
				screen.deleteTempFiles(video, image);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	FileUploadListener(ChatScreen screen, String path, String fileType, String thumbData, long rowId,
			ChosenVideo video, ChosenImage image){
		this.screen = screen;
		this.localPath = path;
		this.fileType = fileType;
		this.thumbData = thumbData;
		this.rowId = rowId;
		this.video = video;
		this.image = image;
	}
	
	private final String localPath;
	private final String fileType;
	private final String thumbData;
	private final long rowId;
	private final ChosenVideo video;
	private final ChosenImage image;
	
}

/*
 * Starts a media pick or capture for the chat screen, choosing by the index of the clicked dialog
 * item. Each branch stores a request code on the chat screen and builds an image or video chooser
 * manager with that code. It registers the chat screen as the chooser's listener and keeps what
 * choose() returns in chat.pendingMedia. Items 0 and 1 use the image manager and items 3 and 2 use
 * the video manager with size and duration extras; any other index does nothing.
 */
package com.selmetia.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.MediaStore;

import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserManager;

class ChatAttachmentListener implements DialogInterface.OnClickListener {
	final ChatScreen chat;

	ChatAttachmentListener(ChatScreen chat) {
		this.chat = chat;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			chat.requestCode = 294;
			chat.imageHandler = new ImageChooserManager(chat,
					chat.requestCode, true);
			chat.imageHandler.setImageChooserListener(chat);
			// Any exception from choose() is printed and swallowed, so pendingMedia keeps its
			// earlier value and no error reaches the user.
			try {
				chat.pendingMedia = chat.imageHandler
						.choose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (which == 1) {
			chat.requestCode = 291;
			chat.imageHandler = new ImageChooserManager(chat,
					chat.requestCode, true);
			chat.imageHandler.setImageChooserListener(chat);
			// Same steps as item 0 with a different request code, which is both stored on the chat
			// screen and passed to the manager.
			try {
				chat.pendingMedia = chat.imageHandler
						.choose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (which == 3) {
			chat.requestCode = 292;
			// The extras set the capture quality, a 10-second duration limit (the MediaStore key
			// is in seconds) and a size limit in bytes. They are set before choose() runs.
			Bundle videoExtras = new Bundle();
			videoExtras.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			videoExtras.putInt(MediaStore.EXTRA_DURATION_LIMIT, 10);
			videoExtras.putLong(MediaStore.EXTRA_SIZE_LIMIT, 273174784L);
			chat.videoHandler = new VideoChooserManager(chat,
					chat.requestCode, true);
			chat.videoHandler.setExtras(videoExtras);
			chat.videoHandler.setVideoChooserListener(chat);

			try {
				chat.pendingMedia = chat.videoHandler
						.choose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (which == 2) {
			chat.requestCode = 295;
			// This branch sets no quality extra. It allows 20 seconds and a larger size limit than
			// item 3, and otherwise follows the same steps.
			Bundle videoExtras = new Bundle();
			videoExtras.putInt(MediaStore.EXTRA_DURATION_LIMIT, 20);
			videoExtras.putLong(MediaStore.EXTRA_SIZE_LIMIT, 546349568L);
			chat.videoHandler = new VideoChooserManager(chat,
					chat.requestCode, true);
			chat.videoHandler.setExtras(videoExtras);
			chat.videoHandler.setVideoChooserListener(chat);

			try {
				chat.pendingMedia = chat.videoHandler
						.choose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

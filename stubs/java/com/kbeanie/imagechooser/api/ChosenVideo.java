/*
 * stubs/: the image chooser library's ChosenVideo: the video file, its preview frame, its small
 * thumbnail and its thumbnail (the pictures are null when no frame could be taken).
 */
package com.kbeanie.imagechooser.api;

public class ChosenVideo {

	private final String path;
	private final String preview;
	private final String smallThumbnail;
	private final String thumbnail;

	ChosenVideo(String path, String preview, String smallThumbnail, String thumbnail) {
		this.path = path;
		this.preview = preview;
		this.smallThumbnail = smallThumbnail;
		this.thumbnail = thumbnail;
	}

	public String getVideoFilePath() {
		return path;
	}

	public String getVideoPreviewImage() {
		return preview;
	}

	public String getThumbnailSmallPath() {
		return smallThumbnail;
	}

	public String getThumbnailPath() {
		return thumbnail;
	}
}

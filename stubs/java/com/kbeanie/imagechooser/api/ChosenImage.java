/*
 * stubs/: the image chooser library's ChosenImage: the chosen picture's file, its thumbnail and its
 * small thumbnail (null when the chooser was asked for no thumbnails).
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

	private final String path;
	private final String thumbnail;
	private final String smallThumbnail;

	ChosenImage(String path, String thumbnail, String smallThumbnail) {
		this.path = path;
		this.thumbnail = thumbnail;
		this.smallThumbnail = smallThumbnail;
	}

	public String getFilePathOriginal() {
		return path;
	}

	public String getFileThumbnail() {
		return thumbnail;
	}

	public String getFileThumbnailSmall() {
		return smallThumbnail;
	}
}

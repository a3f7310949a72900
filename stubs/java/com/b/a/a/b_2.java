/*
 * stubs/: the image chooser library's ChosenImage, under the short name the app's code uses
 * (com.b.a.a.b_2): a() = the chosen picture's file, b() = its thumbnail, c() = its small thumbnail
 * (null when the chooser was asked for no thumbnails).
 */
package com.b.a.a;

public class b_2 {

	private final String path;
	private final String thumbnail;
	private final String smallThumbnail;

	b_2(String path, String thumbnail, String smallThumbnail) {
		this.path = path;
		this.thumbnail = thumbnail;
		this.smallThumbnail = smallThumbnail;
	}

	public String a() {
		return path;
	}

	public String b() {
		return thumbnail;
	}

	public String c() {
		return smallThumbnail;
	}
}

/*
 * stubs/: the image chooser library's ChosenVideo, under the short name the app's code uses
 * (com.b.a.a.d): a() = the video file, b() = its preview frame, c() = its small thumbnail,
 * d() = its thumbnail (the pictures are null when no frame could be taken).
 */
package com.b.a.a;

public class d {

	private final String path;
	private final String preview;
	private final String smallThumbnail;
	private final String thumbnail;

	d(String path, String preview, String smallThumbnail, String thumbnail) {
		this.path = path;
		this.preview = preview;
		this.smallThumbnail = smallThumbnail;
		this.thumbnail = thumbnail;
	}

	public String a() {
		return path;
	}

	public String b() {
		return preview;
	}

	public String c() {
		return smallThumbnail;
	}

	public String d() {
		return thumbnail;
	}
}

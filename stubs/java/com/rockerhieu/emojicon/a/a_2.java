/*
 * stubs/: the emojicon library's Emojicon, under the short name the app's code uses
 * (com.rockerhieu.emojicon.a.a_2): one emoji; a() = its text.
 */
package com.rockerhieu.emojicon.a;

public class a_2 {

	private final String emoji;

	public a_2(String emoji) {
		this.emoji = emoji;
	}

	public String a() {
		return emoji;
	}
}

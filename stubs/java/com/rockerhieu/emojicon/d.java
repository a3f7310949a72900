/*
 * stubs/: the emojicon library's OnEmojiconClickedListener, under the short name the app's code uses
 * (com.rockerhieu.emojicon.d): a(emojicon) = onEmojiconClicked. EmojiconsFragment calls it on its
 * activity when an emoji is tapped.
 */
package com.rockerhieu.emojicon;

import com.rockerhieu.emojicon.a.a_2;

public interface d {

	void a(a_2 emojicon);
}

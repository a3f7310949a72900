/*
 * stubs/: the emojicon library's EmojiconGridFragment, only for its OnEmojiconClickedListener:
 * EmojiconsFragment calls it on its activity when an emoji is tapped.
 */
package com.rockerhieu.emojicon;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment {

	public interface OnEmojiconClickedListener {

		void onEmojiconClicked(Emojicon emojicon);
	}
}

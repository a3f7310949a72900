/*
 * stubs/: the emojicon library's OnEmojiconBackspaceClickedListener, under the short name the app's
 * code uses (com.rockerhieu.emojicon.g). Its one method keeps its name: emojis_dialog's backspace
 * calls it on the activity through android:onClick.
 */
package com.rockerhieu.emojicon;

import android.view.View;

public interface g {

	void onEmojiconBackspaceClicked(View v);
}

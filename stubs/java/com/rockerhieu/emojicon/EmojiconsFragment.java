/*
 * stubs/: small replacement of the emojicon library's EmojiconsFragment (the <fragment> of the
 * emojis_dialog layout): a grid of a few emoji; a tap hands the emoji to the activity, which must be
 * an EmojiconGridFragment.OnEmojiconClickedListener.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Its one method keeps its name: emojis_dialog's backspace calls it on the activity through
	 * android:onClick.
	 */
	public interface OnEmojiconBackspaceClickedListener {

		void onEmojiconBackspaceClicked(View v);
	}

	private static final String[] EMOJI = { "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D",
			"\uD83D\uDE09", "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDE18", "\uD83D\uDE2E",
			"\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764", "\uD83C\uDF89" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(8);
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, EMOJI));
		grid.setOnItemClickListener(this);
		return grid;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getActivity() instanceof EmojiconGridFragment.OnEmojiconClickedListener) {
			((EmojiconGridFragment.OnEmojiconClickedListener) getActivity()).onEmojiconClicked(new Emojicon(EMOJI[position]));
		}
	}

	/** Deletes the selection, or the character (code point) before the cursor. */
	public static void backspace(EditText editText) {
		Editable text = editText.getText();
		int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
		int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		if (start < 0) {
			start = end = text.length();
		}
		if (start == end && start > 0) {
			start = Character.offsetByCodePoints(text, start, -1);
		}
		text.delete(start, end);
	}

	/** Puts the emoji in place of the selection, or at the cursor. */
	public static void input(EditText editText, Emojicon emojicon) {
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
	}
}

/*
 * stubs/: the image chooser library's VideoChooserListener.
 */
package com.kbeanie.imagechooser.api;

public interface VideoChooserListener {

	void onVideoChosen(ChosenVideo video);

	void onError(String reason);
}

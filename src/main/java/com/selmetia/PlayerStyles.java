package com.selmetia;

/**
 * The GifPlayer styleable (attribute gifPath) through which GifDecoderView reads the GIF to play.
 */
public final class PlayerStyles {

	public static final int[] GifPlayer = R.styleable.GifPlayer;

	private PlayerStyles() {
	}
}

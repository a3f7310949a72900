package com.selmetia.widgets;

/**
 * Told when the user has moved a thumb of a RangeSeekBar, with the newly selected bounds.
 */
public interface RangeListener<T> {

	void onRangeChanged(RangeSeekBar<?> rangeSeekBar, T minValue, T maxValue);
}

package com.selmetia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Number picker for a year of birth or an age, shown in the setup and edit-profile dialogs. Set the
 * range first, then the current value; values outside the range are clamped to it.
 */
public class AgePicker extends NumberPicker {

	public AgePicker(Context context) {
		super(context);
	}

	public AgePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

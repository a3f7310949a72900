/*
 * A FrameLayout whose constructors pass straight through and whose measurement makes height follow
 * width.
 */
package com.selmetia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
	
	public SquareFrameLayout(Context context) {
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Uses the width spec for both dimensions to keep the layout square
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The incoming heightMeasureSpec is ignored, so any height given in layout has no effect
		// on the result.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}

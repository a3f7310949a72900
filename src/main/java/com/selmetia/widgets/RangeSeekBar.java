/*
 * Draws a gray track from 0 to 100, a colored segment and thumb for each bound, and each bound's
 * number above its thumb. A touch that lands near a thumb starts dragging it. Each move maps x to
 * a whole value and keeps min no greater than max. Lifting the finger applies the last position
 * and then tells the listener; a cancel only ends the drag.
 */
package com.selmetia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that select a range of whole numbers from 0 to 100 (the nearby filter's
 * radius). Each thumb shows its value; the listener is told when a thumb is let go.
 */
public class RangeSeekBar<T extends Number> extends View {

	private static final int ABSOLUTE_MIN = 0;
	private static final int ABSOLUTE_MAX = 100;

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private int selectedMin = ABSOLUTE_MIN;
	private int selectedMax = ABSOLUTE_MAX;
	// the thumb being dragged: 0 none, 1 min, 2 max
	private int dragged = 0;
	private RangeListener<T> listener;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The radius is 12 dp in pixels, so at density 2 it is 24 px.
		thumbRadius = 12 * density;
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStrokeWidth(4 * density);
		rangePaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
		rangePaint.setStrokeWidth(4 * density);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnRangeSeekBarChangeListener(RangeListener<T> listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMinValue() {
		// The value is always a boxed Integer, whatever T is.
		return (T) Integer.valueOf(selectedMin);
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMaxValue() {
		return (T) Integer.valueOf(selectedMax);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200
				: MeasureSpec.getSize(widthMeasureSpec);
		// Room for the thumb's diameter plus one and a half lines of text; at density 2 that is 48
		// + 36 = 84 px before padding.
		int height = (int) (2 * thumbRadius + textPaint.getTextSize() * 1.5f) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	private float left() {
		return getPaddingLeft() + thumbRadius;
	}

	private float right() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	private float toX(int value) {
		// With width 400, no padding and radius 24, the track runs from 24 to 376, so value 50
		// maps to 24 + 352 × 50 / 100 = 200.
		return left() + (right() - left()) * (value - ABSOLUTE_MIN) / (ABSOLUTE_MAX - ABSOLUTE_MIN);
	}

	private int toValue(float x) {
		// The divisor of at least 1 avoids dividing by zero or a negative span when the view is
		// narrower than two thumbs.
		float fraction = (x - left()) / Math.max(1, right() - left());
		int value = Math.round(ABSOLUTE_MIN + fraction * (ABSOLUTE_MAX - ABSOLUTE_MIN));
		// A finger past either end clamps to 0 or 100.
		return Math.max(ABSOLUTE_MIN, Math.min(ABSOLUTE_MAX, value));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The thumbs sit at the bottom, leaving room for the text above them.
		float y = getHeight() - getPaddingBottom() - thumbRadius;
		canvas.drawLine(left(), y, right(), y, linePaint);
		canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, rangePaint);
		float textY = y - thumbRadius - textPaint.getTextSize() / 2;
		for (int value : new int[] { selectedMin, selectedMax }) {
			canvas.drawCircle(toX(value), y, thumbRadius, rangePaint);
			canvas.drawText(String.valueOf(value), toX(value), textY, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// the nearer thumb is taken; where they meet, the min thumb if the finger is left of them
			float toMin = Math.abs(event.getX() - toX(selectedMin));
			float toMax = Math.abs(event.getX() - toX(selectedMax));
			// A press more than two radii from both thumbs is refused, so this gesture is not
			// handled here.
			if (Math.min(toMin, toMax) > 2 * thumbRadius) {
				return false;
			}
			// When the thumbs coincide, a press left of them takes min and any other press takes
			// max, so the range can widen either way.
			dragged = toMin < toMax || (toMin == toMax && event.getX() < toX(selectedMin)) ? 1 : 2;
			// This stops a scrolling parent from taking the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			setPressed(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			move(event.getX());
			return true;
		case MotionEvent.ACTION_UP:
			// The release point is applied first, so the listener gets the final bounds.
			move(event.getX());
			dragged = 0;
			setPressed(false);
			if (listener != null) {
				listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragged = 0;
			setPressed(false);
			return true;
		}
		return false;
	}

	private void move(float x) {
		int value = toValue(x);
		if (dragged == 1) {
			// A min dragged past max stops at max.
			selectedMin = Math.min(value, selectedMax);
		} else if (dragged == 2) {
			selectedMax = Math.max(value, selectedMin);
		}
		invalidate();
	}
}

/*
 * onSizeChanged sizes a square box and a stroke width to the view, and onDraw paints the ring and
 * the arc from them. While spinning, each draw advances the arc by the elapsed time and requests
 * the next frame, so clearing the flag ends that loop with the arc held at its angle.
 */
package com.selmetia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress wheel: a grey ring with a quarter arc that turns once a second while spinning.
 * setSpinning may be called from any thread.
 */
public class ProgressWheel extends View {

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private volatile boolean spinning = false;
	private float angle = 0;
	private long lastFrame = 0;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		barPaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
	}

	public void startSpinning() {
		setSpinning(true);
	}

	public void setSpinning(boolean spinning) {
		this.spinning = spinning;
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A tenth of the shorter side, at least 1: a 48 by 60 view gets 4.8.
		float stroke = Math.max(1, Math.min(w, h) / 10f);
		rimPaint.setStrokeWidth(stroke);
		barPaint.setStrokeWidth(stroke);
		// Subtracting one stroke keeps the centred stroke inside the box.
		float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) - stroke;
		float left = (w - size) / 2;
		float top = (h - size) / 2;
		bounds.set(left, top, left + size, top + size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		if (spinning) {
			long now = SystemClock.uptimeMillis();
			if (lastFrame != 0) {
				// 0.36 degrees per ms gives one turn a second; lastFrame 0 marks the first frame,
				// so the arc doesn't jump by the whole uptime.
				angle = (angle + (now - lastFrame) * 0.36f) % 360;
			}
			lastFrame = now;
		} else {
			lastFrame = 0;
		}
		canvas.drawArc(bounds, angle - 90, 90, false, barPaint);
		if (spinning) {
			postInvalidateOnAnimation();
		}
	}
}

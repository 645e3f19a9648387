/*
 * Ring progress indicator that measures itself as a square of the smaller side and insets its
 * bounds by half the stroke so the stroke stays inside. onDraw draws a clockwise arc from the top
 * whose sweep is progress out of max. The track oval uses the chosen color at zero alpha. Setters
 * update the paints and redraw, and setProgressWithAnimation drives setProgress through
 * ObjectAnimator.
 */
package com.tortefen.mykara.customview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.tortefen.mykara.R;

import app.ui.StyleableIds;

public class CircleProgressBar extends View {
	private Paint backgroundPaint;
	private Paint progressPaint;
	private RectF bounds;
	private float strokeWidth = 4.0f;
	private float progress = 0.0f;
	private int min = 0;
	private int max = 100;
	private int startAngle = -90;
	// default color
	private int color = Color.DKGRAY;

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		bounds = new RectF();

		// Attribute indices: 2 is the stroke width, 3 the progress, 4 the color, 1 min and 0 max.
		// The field initializers act as defaults.
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.circleProgressBarAttrs, 0, 0);

		try {
			strokeWidth = array.getDimension(2, strokeWidth);
			progress = array.getFloat(3, progress);
			color = array.getInt(4, color);
			min = array.getInt(1, min);
			max = array.getInt(0, max);
		} finally {
			array.recycle();
		}

		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// An alpha factor of 0 makes the track fully transparent.
		backgroundPaint.setColor(scaleAlpha(color, 0.0f));
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(strokeWidth);

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(color);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Keeps red, green and blue and scales only alpha, rounding; for example, alpha 255 with
	 * factor 0.5 gives 128.
	 */
	public int scaleAlpha(int color, float factor) {
		return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color),
				Color.blue(color));
	}

	public int getColor() {
		return color;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public float getProgress() {
		return progress;
	}

	/***
	 * 
	 * @return the circle stroke width in pixels
	 */
	public float getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawOval(bounds, backgroundPaint);
		// For example, progress 25 with max 100 gives a 90 degree sweep starting at startAngle
		// -90, which is the top.
		float angle = 360 * progress / max;
		canvas.drawArc(bounds, startAngle, angle, false, progressPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// make the progress view's a square
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int minSize = Math.min(width, height);
		setMeasuredDimension(minSize, minSize);

		// For a 100px square with stroke 4, the bounds are 2..98, so the stroke's outer edge
		// touches the view edge.
		bounds.set(0.0f + strokeWidth / 2.0f, 0.0f + strokeWidth / 2.0f, minSize - strokeWidth / 2.0f, minSize
				- strokeWidth / 2.0f);
	}

	public void setColor(int color) {
		this.color = color;
		backgroundPaint.setColor(scaleAlpha(color, 0.0f));
		progressPaint.setColor(color);
		invalidate();
		requestLayout();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setMin(int min) {
		this.min = min;
		invalidate();
	}

	public void setProgress(float angle) {
		progress = angle;
		invalidate();
	}

	public void setProgressWithAnimation(float progress) {
		// With one value given, the animator reads the start from getProgress and calls
		// setProgress by reflection over 1500ms, decelerating.
		ObjectAnimator animation = ObjectAnimator.ofFloat(this, "progress", progress);
		animation.setDuration(1500);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();
	}

	/***
	 * Set the stroke width for the circle in pixels
	 * 
	 * @param strokeWidth
	 */
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		backgroundPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStrokeWidth(strokeWidth);
		invalidate();
		requestLayout();// Because it should recalculate its bounds
	}
}

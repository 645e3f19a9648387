/*
 * Draws rings that grow outward from the view's centre, each one the fill bitmap scaled to twice
 * its radius and faded as it nears half the view's width. Each onDraw moves every circle forward
 * by its speed times the time since its last update, removes circles that reached the final
 * radius, draws the rest, and spawns a new circle once genPeriod seconds have passed. It then
 * posts postInvalidate through the handler, so frames keep coming until onDraw returns early for a
 * missing bitmap or a view that is not visible. circles and expiredCircles carry state between
 * frames.
 */
package com.tortefen.mykara.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.tortefen.mykara.R;

import app.util.ViewUtils;

import java.util.Vector;

public class ViewExpandingCircles extends View {
	Vector<Circle> circles = new Vector<>();
	Runnable invalidateTask = new Runnable() {
		
		@Override
		public void run() {
			postInvalidate();
		}
	};
	boolean enabled = true;
	Paint paint;
	Bitmap fillBitmap;
	long lastGenerationTime;
	long timeStep;
	long elapsedTime;
	float genPeriod;
	float velocity;
	float radiusStep;
	float initR;
	Handler handler;
	
	public static int MODE_FULL = 0;
	public static int MODE_BOTTOM_HALF = 1;
	Vector<Circle> expiredCircles = new Vector<>();

	/**
	 * Advances a simulated clock by t and returns it; onDraw uses this clock instead of wall time
	 * when it is given a null canvas.
	 */
	long addElapsed(long t) {
		elapsedTime += t;
		return elapsedTime;
	}
	public ViewExpandingCircles(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	void init() {
		genPeriod = 2.0f;
		lastGenerationTime = 0;
		velocity = ViewUtils.dpToPx(40);
		radiusStep = 30;
		handler = new Handler();
		paint = new Paint();
		paint.setColor(0xffffff);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		setFillImage(R.drawable.rada2);
		mode = MODE_FULL;
	}
	
	int mode;
	int gravity;
	@Override
	public void onDraw(Canvas canvas) {
		if (fillBitmap == null) {
			return;
		}
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		
		long currentTime;
		// A real canvas runs on wall-clock milliseconds, while a null canvas steps the simulated
		// clock by timeStep, so frames can be computed without drawing.
		if (canvas != null) currentTime = System.currentTimeMillis(); else {
			currentTime = addElapsed(timeStep);
		}

		float maxR = getWidth()/2; // final radius
		// dR is the distance a circle travels from initR to maxR, used below to turn its radius
		// into a fade fraction.
		float dR = maxR - initR;
		int ox = getWidth()/2;
		int oy = getHeight()/2;
		float alpha;
		expiredCircles.removeAllElements();
		for (int i = 0; i < circles.size(); i++) {
			Circle circle = circles.elementAt(i);
			float duration = currentTime - circle.lastUpdateTime;
			duration /= 1000.0f; // seconds
			circle.lastUpdateTime = currentTime;
			float dr = duration*circle.speed;
			// A circle that did not move keeps its alpha and speed; each moving frame slows it by
			// 0.2%.
			if (dr > 0) {
				circle.radius += dr;
				circle.speed = (float)(circle.speed*0.998);
				// Example: maxR 200, initR 0, radius 100 gives alpha 0.5, circle.alpha 0.4 and a
				// paint alpha of 102.
				alpha = (maxR - circle.radius)/dR;
				circle.alpha = 0.8f*alpha;
				if (circle.radius >= maxR) {
					expiredCircles.addElement(circle);
				}
			}
		}
		// Removal happens after the update loop, so the indices in that loop stay valid.
		for (int i = 0; i < expiredCircles.size(); i++) {
			Circle circle = expiredCircles.elementAt(i);
			circles.remove(circle);
		}
		for (int i = 0; i < circles.size(); i++) {
			Circle circle = circles.elementAt(i);
			
			if (circle.alpha >= 0) {
				paint.setAlpha((int)(circle.alpha*255));
				if (canvas != null)
				if (mode == MODE_FULL) {
					canvas.save();
					canvas.translate((int)(ox - circle.radius), (int)(oy - circle.radius));
					// Example: a bitmap 100 px wide and a radius of 50 give scale 1.0, so the
					// bitmap spans the diameter starting at the translated top-left corner.
					float scaleFactor = circle.radius*2/fillBitmap.getWidth();
					canvas.scale(scaleFactor, scaleFactor);
					canvas.drawBitmap(fillBitmap, 0, 0, paint);
					canvas.restore();
				} else
				if (mode == MODE_BOTTOM_HALF) {
					canvas.save();
					// Bottom-half drawing only happens with BOTTOM gravity: it clips to the lower
					// half and shifts the centre down by half the height.
					if (gravity == Gravity.BOTTOM)  {
						canvas.clipRect(0, getHeight()/2, getWidth(), getHeight());
						canvas.translate((int)(ox - circle.radius), (int)(oy - circle.radius) + getHeight()/2);
						float scaleFactor = circle.radius*2/fillBitmap.getWidth();
						canvas.scale(scaleFactor, scaleFactor);
						canvas.drawBitmap(fillBitmap, 0, 0, paint);
					}
					canvas.restore();
				}
			}
		}
		// Because lastGenerationTime starts at 0, the first frame spawns a circle at once.
		if (currentTime - lastGenerationTime > (int)(genPeriod*1000)) {
			lastGenerationTime = currentTime;
			Circle circle = new Circle();
			circle.radius = initR;
			circle.alpha = 1.0f;
			circle.lastUpdateTime = currentTime;
			circle.speed = velocity;
			circles.addElement(circle);
		}
		// With radiusStep 30 the delay is 33 ms, about 30 frames per second.
		handler.postDelayed(invalidateTask, (int)(1000/radiusStep));
	}
	class Circle {
		public float radius;
		public float alpha;
		public long lastUpdateTime;
		public float speed;
	}
	public void setFillBitmap(Bitmap bitmap) {
		this.fillBitmap = bitmap;
	}
	public void setFillImage(int id) {
		fillBitmap = BitmapFactory.decodeResource(this.getResources(), id);
	}
	
	public void setGenPeriod(float genPeriod) {
		this.genPeriod = genPeriod;
	}
	public void setInitR(float r) {
		this.initR = r;
	}
	public ViewExpandingCircles(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}
	public void setVelocity(int dp) {
		this.velocity = ViewUtils.dpToPx(dp);
	}
}

/*
 * A FrameLayout that reads bar count, colour, spacing and a draw-mode flag from styled attributes,
 * then on each draw works out bar width, gap and baseline and copies an offscreen ARGB bitmap onto
 * the canvas. The buffer bitmap and its canvas are made once, sized from the first canvas, and
 * reused.
 */
package com.tortefen.mykara.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.ui.StyleableIds;

/**
 *
 * Represent an audio visualizer
 *
 */
public class VisualizerView extends FrameLayout {

  /**
   * Each mode carries an integer flag; BAR's flag 1 is the default for styleFlags.
   */
  public static enum DrawMode {
    BAR(1);
    private int mFlag;

    private DrawMode(int flag) {
      mFlag = flag;
    }

    public int getFlag() {
      return mFlag;
    }
  }

  private int barCount;
  private int barColor;

  private int styleFlags;

  private Canvas bufferCanvas;
  private Bitmap bufferBitmap;

  private Rect bounds;
  private Paint paint;

  private float barWidth;
  private float gap;
  private int baseY;
  private int spacing;

  public VisualizerView(Context context, AttributeSet attr) {
    super(context, attr);
    this.bounds = new Rect();
    this.paint = new Paint();
    this.readAttributes(context, attr);

    paint.setColor(barColor);
    paint.setAntiAlias(true);
  }

  private void readAttributes(Context context, AttributeSet attr) {
    // Indices into StyleableIds.VISUALIZER_VIEW: 0 is count, 1 colour, 2 spacing, 3 style flags.
    TypedArray ta = context.obtainStyledAttributes(attr, StyleableIds.VISUALIZER_VIEW);
    barCount = ta.getInteger(0, 20);
    barColor = ta.getColor(1, Color.WHITE);
    styleFlags = ta.getInt(3, DrawMode.BAR.getFlag());
    spacing = ta.getInteger(2, 0);
    ta.recycle();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    bounds.set(0, 0, getWidth(), getHeight());
    if (bufferBitmap == null) {
      bufferBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
    }

    if (bufferCanvas == null) {
      bufferCanvas = new Canvas(bufferBitmap);
    }

    int width = getWidth();
    // More bars than pixels resets the count to 20.
    if (barCount > width) {
      barCount = 20;
    }

    // Example: width 400 with 20 bars gives 20 px bars and a 1 px gap.
    barWidth = ((float) width) / barCount;
    gap = barWidth / 20;
    // Zero means unset, so the baseline falls back to the vertical middle unless setBaseY gave
    // one.
    if (baseY == 0) {
      baseY = getHeight() / 2;
    }

    Matrix matrix = new Matrix();
    canvas.drawBitmap(bufferBitmap, matrix, null);
  }

  public void setBaseY(int y) {
    this.baseY = y;
  }
}

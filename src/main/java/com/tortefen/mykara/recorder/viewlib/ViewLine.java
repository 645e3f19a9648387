/*
 * Draws a horizontal line at a given y: a grey background line out to maxLength, with a colored
 * line out to length on top. The setters store values and update paints but request no redraw.
 */
package com.tortefen.mykara.recorder.viewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewLine extends View {

    int color = 0xFF0000FF;
    Paint paint;
    Paint backgroundPaint;
    int width = 15;
    int length = 5;
    int coordinateY = 0;
    int maxLength = 5;

    public ViewLine(Context context) {
        super(context);

        initPaints();
    }

    private void initPaints() {
        if(paint==null) paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(width);
        // Overrides the field default, so every constructor leaves length at 100.
        length = 100;

        if(backgroundPaint==null) backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFF888888);
        // The background stroke width is fixed here; setWidth later changes only the foreground
        // paint.
        backgroundPaint.setStrokeWidth(width);
    }

    public ViewLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public ViewLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Background first so the colored line covers it. With maxLength 300 and length 120, x 0
        // to 120 is colored and 120 to 300 is grey.
        canvas.drawLine(0, coordinateY, maxLength, coordinateY, backgroundPaint);
        canvas.drawLine(0, coordinateY, length, coordinateY, paint);
    }

    public void setColor(int c) {
        color = c;
        paint.setColor(color);
    }

    public void setCoordinateY(int y) {
        coordinateY = y;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setWidth(int w) {
        width = w;
        paint.setStrokeWidth(w);
    }
}

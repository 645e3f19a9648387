/*
 * Draws a circle centered in the view and sized to its smaller side, optionally filled and
 * optionally outlined. readAttributes takes the stroke, fill and theme-color settings from XML.
 * When no fill color is given and the theme flag is on, the fill uses the action bar color. draw
 * reuses one Paint for both fill and stroke, resetting its color at the start of every pass.
 */
package com.tortefen.mykara.recorder.viewlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.system.AppUtils;

import app.ui.StyleableIds;

public class ViewCircleTheme extends View {
    Paint paint = new Paint();
    Rect bounds = new Rect(0,0,0,0);
    int fillColor = 0xFFFFFFFF;
    boolean fillEnabled = true;
    float radiusOffset = 0.0F;
    public boolean hasStroke = true;
    float strokeWidth = 1;
    int strokeColor = 0x00000000;
    boolean antiAliasApplied = false;

    public ViewCircleTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ViewCircleTheme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    void readAttributes(Context context, AttributeSet attributeSet) {
        strokeColor = 0x00000000;
        boolean useThemeColor = false;
        if(context!=null && attributeSet!=null) {
            // Indexes read below: 0 stroke color, 1 stroke width, 2 fill enabled, 3 use theme
            // color, 4 fill color.
            TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableIds.circleThemeAttrs, 0, 0);

            try {
                strokeWidth = a.getDimension(1, 1F);
                strokeColor = a.getColor(0, 0x00000000);
                fillEnabled = a.getBoolean(2, true);
                // When attributes are present, this replaces the white field default with
                // transparent unless a color is given.
                fillColor = a.getColor(4, 0x00000000);
                useThemeColor = a.getBoolean(3, true);

                hasStroke = strokeColor != 0;

                // An explicit fill color beats the theme. With no fill color and the theme flag at
                // its default true, the fill becomes the action bar color; with no fill color and
                // the flag false, the fill stays transparent.
                if(fillColor!=0) useThemeColor = false;
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            finally {
                a.recycle();
            }
        }

        // Repeated outside the block so the flag is also set when there are no attributes; in that
        // case strokeColor stays transparent and the stroke is off.
        hasStroke = strokeColor != 0;

        if(useThemeColor) {
            setFillColor(AppUtils.getActionBarColor(getContext()));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if(!antiAliasApplied) {
            antiAliasApplied = true;
            paint.setAntiAlias(true);
        }

        // Reset each pass because the stroke branch below leaves the shared paint holding the
        // stroke color.
        paint.setColor(fillColor);

        if(hasStroke) {
            // Half the smaller side, so a 100 by 60 view gets a radius of 30.
            float radius = getWidth() / 2;
            if(radius>getHeight()/2) radius = (int)(getHeight()/2);

            if(fillEnabled) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
        }
        else {
            if(fillEnabled) {
                paint.setStyle(Paint.Style.FILL);
                float radius = getWidth() / 2;
                if (radius > getHeight() / 2) radius = (int) (getHeight() / 2);
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
            }
        }
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }
}

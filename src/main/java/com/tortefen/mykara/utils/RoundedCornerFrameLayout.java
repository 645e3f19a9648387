/*
 * Draws its own background as a rounded rectangle filled with either a solid colour or a linear
 * gradient, with the radius, colours and direction read from a styleable attribute set. The
 * constructors read the attributes and build the background at once. onSizeChanged builds it
 * again, because the end point of the gradient depends on the current width and height, which are
 * still zero during construction.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.ui.StyleableIds;

public class RoundedCornerFrameLayout extends FrameLayout {

    private float cornerRadius;
    private int backgroundColor = 0;
    private int gradientStartColor = 0;
    private int gradientEndColor = 0;
    private int gradientOrientation = 0;
    boolean measured = true;

    public RoundedCornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    /**
     * Reads attribute indices 2 to 6 of the set; a missing radius gives square corners and a
     * missing colour reads as 0.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                StyleableIds.attrIdsSet108);

        cornerRadius = a.getDimension(2, 0f);
        backgroundColor = a.getColor(3, 0);
        gradientStartColor = a.getColor(5, 0);
        // The end colour comes from index 4 and the start colour from index 5.
        gradientEndColor = a.getColor(4, 0);
        gradientOrientation = a.getInt(6, 0);
        a.recycle();
        updateBackground();
    }

    void updateBackground() {
        // Create a rounded corner shape drawable
        RoundRectShape shape = new RoundRectShape(
                new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);

        // A colour of 0 counts as unset. The solid colour therefore takes priority, and the
        // gradient is used only when at least one end colour is nonzero. When all are zero, the
        // shape keeps the default paint of ShapeDrawable.
        if (backgroundColor != 0) {
            drawable.getPaint().setColor(backgroundColor);
        } else if (gradientStartColor != 0 || gradientEndColor != 0) {
            int endY = 0;
            int endX = 0;
            // Orientation 0 runs the gradient left to right, 1 runs it top to bottom, and any
            // other value runs it corner to corner. For example, 200×100 with orientation 2 goes
            // from (0,0) to (200,100).
            if (gradientOrientation == 0) {
                endX = getWidth();
            } else if (gradientOrientation == 1) {
                endY = getHeight();
            } else {
                endY = getHeight();
                endX = getWidth();
            }
            LinearGradient gradient = new LinearGradient(
                    0, 0, endX, endY,
                    gradientStartColor, gradientEndColor,
                    Shader.TileMode.CLAMP);
            drawable.getPaint().setShader(gradient);
        }
        setBackground(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measured = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBackground();
    }

    public RoundedCornerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }
}

/*
 * Describes where and how an overlay view appears: four numbers from a "{x, y, width, height}"
 * string, a display type that picks an enter animation, and an alpha. The size and position
 * getters turn each number into pixels against the current screen size from DisplayUtils, treating
 * values in 0..1 as screen fractions and other values as dp. getLeft and getTop call the size
 * getters so that a coordinate of exactly 1 puts the frame's far edge on the screen edge.
 */
package app.urlscheme;

import com.tortefen.mykara.R;

import app.util2.AppHelper;

import audio.DisplayUtils;

public class Frame {

    public float relX, relY, relWidth, relHeight;
    public int displayType = 0;
    public float alpha;

    /**
     * Braces are stripped and the rest split on commas; anything other than exactly four tokens,
     * or a null string, leaves all four numbers at 0, while displayType and alpha are always set.
     */
    public static Frame parseFrame(String frameStr, int displayType, float alpha) {
        Frame frame = new Frame();
        frame.displayType = displayType;
        frame.alpha = alpha;
        if (frameStr == null) {
            return frame;
        }
        // {x, y, width, height}
        frameStr = frameStr.replace("{", "").replace("}", "");
        String[] frameTokens = frameStr.split("[,]");
        if (frameTokens.length == 4) {
            frame.relX = AppHelper.parseFloatSafe(frameTokens[0]);
            frame.relY = AppHelper.parseFloatSafe(frameTokens[1]);
            frame.relWidth = AppHelper.parseFloatSafe(frameTokens[2]);
            frame.relHeight = AppHelper.parseFloatSafe(frameTokens[3]);
        }
        return frame;
    }

    /**
     * Display types 0 through 4 each map to one animation resource; any other value returns 0.
     */
    public int getAnimResId() {
        if (isBottomTop()) {
            return R.anim.anim_view_bottom_top;
        } else if (isTopDown()) {
            return R.anim.anim_view_top_top_down;
        } else if (isLeftCenter()) {
            return R.anim.anim_view_left_center;
        } else if (isRightCenter()) {
            return R.anim.anim_view_right_center;
        } else if (isFadeIn()) {
            return R.anim.anim_view_fade_in;
        } else {
            return 0;
        }
    }

    public boolean isBottomTop() {
        return displayType == 0;
    }

    public boolean isFadeIn() {
        return displayType == 4;
    }

    public boolean isLeftCenter() {
        return displayType == 2;
    }

    public boolean isRightCenter() {
        return displayType == 3;
    }

    public boolean isTopDown() {
        return displayType == 1;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Mirror of getScaledWidth: a negative fraction is taken of the screen width, so -1 makes the
     * height equal to the width.
     */
    public float getScaledHeight() {
        float screenHeight = DisplayUtils.getScreenHeight();
        if (0 <= relHeight && relHeight <= 1) {
            if (relHeight == 1)
                return screenHeight;
            return relHeight * screenHeight;
        } else if (-1 <= relHeight && relHeight < 0) {
            float screenWidth = DisplayUtils.getScreenWidth();
            return -relHeight * screenWidth;
        } else {
            return DisplayUtils.dpToPx(relHeight);
        }
    }

    /**
     * Three ranges: 0..1 is a fraction of screen width, -1..0 a fraction of screen height,
     * anything else dp. On a 1080x1920 screen, 0.5 gives 540, -0.5 gives 960 and 48 gives
     * dpToPx(48).
     */
    public float getScaledWidth() {
        float screenWidth = DisplayUtils.getScreenWidth();
        if (0 <= relWidth && relWidth <= 1) {
            if (relWidth == 1)
                return screenWidth;
            return relWidth * screenWidth;
        } else if (-1 <= relWidth && relWidth < 0) {
            float screenHeight = DisplayUtils.getScreenHeight();
            return -relWidth * screenHeight;
        } else {
            return DisplayUtils.dpToPx(relWidth);
        }
    }

    /**
     * Only 0..1 counts as a fraction here; negatives go to dp. At exactly 1 the frame is
     * right-aligned: 1080 wide with relWidth 0.25 gives 1080 - 270 = 810.
     */
    public float getLeft() {
        float screenWidth = DisplayUtils.getScreenWidth();
        if (0 <= relX && relX <= 1) {
            if (relX == 1)
                return screenWidth - getScaledWidth();
            return relX * screenWidth;
        } else {
            return DisplayUtils.dpToPx(relX);
        }
    }

    /**
     * Same rule vertically; relY of 1 puts the bottom edge on the screen bottom.
     */
    public float getTop() {
        float screenHeight = DisplayUtils.getScreenHeight();
        if (0 <= relY && relY <= 1) {
            if (relY == 1)
                return screenHeight - getScaledHeight();
            return relY * screenHeight;
        } else {
            return DisplayUtils.dpToPx(relY);
        }
    }

}

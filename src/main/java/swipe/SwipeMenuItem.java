/*
 * Holds the settings of one swipe button. Each field is stored by its setter and read back
 * unchanged, with no checks on the values.
 */
package swipe;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a {@link SwipeMenu}: its width in pixels, background, optional icon and title.
 */
public class SwipeMenuItem {
    /**
     * The context is needed to turn a string resource id into text in setTitle(int).
     */
    private final Context context;
    /**
     * The title, icon and background stay null until they are set.
     */
    private String title;
    private Drawable icon;
    private Drawable background;
    /**
     * The title colour, title size and width are 0 until they are set, so a button that is never
     * given a width has width 0.
     */
    private int titleColor;
    private int titleSize;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The resource id is resolved at once through the context; an unknown id makes getString
     * throw.
     */
    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}

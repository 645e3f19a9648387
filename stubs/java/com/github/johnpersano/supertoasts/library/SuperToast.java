// Stand-in for SuperToasts (com.github.johnpersano:supertoasts, not served): a coloured text strip shown over the activity for a duration.
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SuperToast {

    public interface OnDismissListener {
        void onDismiss(View view, Parcelable token);
    }

    protected final Context context;
    protected final TextView view;
    private String text = "";
    private int duration = 2000;
    private int gravity = Gravity.BOTTOM;
    private int xOffset, yOffset;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private OnDismissListener onDismissListener;
    private boolean showing;

    public SuperToast(Context context) {
        this.context = context;
        this.view = new TextView(context);
        this.view.setGravity(Gravity.CENTER);
    }

    public Context getContext() {
        return context;
    }

    public String getText() {
        return text;
    }

    public View getView() {
        return view;
    }

    public SuperToast setText(String text) {
        this.text = text != null ? text : "";
        view.setText(this.text);
        return this;
    }

    public SuperToast setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Ignores the frame, so every toast is a plain strip, while SuperToasts draws the chosen frame
     * style.
     */
    public SuperToast setFrame(int frame) {
        return this;
    }

    public SuperToast setColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    /**
     * Ignores the animation, so the strip appears and vanishes at once.
     */
    public SuperToast setAnimations(int animations) {
        return this;
    }

    public SuperToast setTextColor(int color) {
        view.setTextColor(color);
        return this;
    }

    public SuperToast setHeight(int height) {
        this.height = height;
        return this;
    }

    public SuperToast setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public SuperToast setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        return this;
    }

    public SuperToast setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public boolean isShowing() {
        return showing;
    }

    /** Adds the strip to the activity's content view and removes it after the duration. */
    public void show() {
        // Shows nothing without an Activity context, while SuperToasts' base SuperToast shows
        // through the window manager from any context.
        if (!(context instanceof Activity)) return;
        ViewGroup root = ((Activity) context).findViewById(android.R.id.content);
        if (root == null) return;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity);
        lp.leftMargin = xOffset;
        lp.rightMargin = xOffset;
        lp.topMargin = yOffset;
        root.addView(view, lp);
        showing = true;
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, duration);
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
        if (onDismissListener != null) onDismissListener.onDismiss(view, null);
    }
}

/*
 * Base for recorder panels. It holds an optional dismiss listener and supplies default menu and
 * back hooks, which report no menu (0) and nothing handled (false), for subclasses to override.
 */
package com.tortefen.mykara.recorder.views;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public abstract class RecorderPanel extends LinearLayout {
    public interface DismissListener {
        void onDismiss();
    }

    protected DismissListener dismissListener;

    public RecorderPanel(Context context) {
        super(context);
    }

    /**
     * Only notifies the listener, when one is set; removing the panel is left to the listener.
     */
    public void dismiss() {
        if (dismissListener!=null)
            dismissListener.onDismiss();
    }

    public void refreshOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    public void setOnDismiss(DismissListener listener) {
        dismissListener = listener;
    }

    public int getOptionMenuResourceID() { return 0; }

    public boolean consumesBack() { return false; }

    public boolean onOptionItemSelected(int id) { return false; }
}

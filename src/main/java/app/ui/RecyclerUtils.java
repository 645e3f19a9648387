package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerUtils {
    /** Sets the list's over-scroll mode (View.OVER_SCROLL_ALWAYS, IF_CONTENT_SCROLLS or NEVER). */
    public static void setOverScrollMode(RecyclerView recyclerView, int mode) {
        if (recyclerView != null) {
            recyclerView.setOverScrollMode(mode);
        }
    }

    /** Prepares a list that already has its layout manager and adapter: sets its over-scroll mode. */
    public static void setup(RecyclerView recyclerView, int overScrollMode) {
        setOverScrollMode(recyclerView, overScrollMode);
    }
}

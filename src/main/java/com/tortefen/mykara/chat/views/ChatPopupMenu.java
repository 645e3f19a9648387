/*
 * Builds a vertical text list in a PopupWindow and drops it below an anchor view. setup must run
 * before show, and show does nothing until then or while the anchor is detached from a window.
 */
package com.tortefen.mykara.chat.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small popup listing text items (Copy, Pin, Delete...) next to a chat message. A tap on an
 * item closes the popup and reports the item's index.
 */
public class ChatPopupMenu {

    public interface OnItemClickListener {
        /**
         * Both selection and index receive the same item position.
         */
        void onItemClick(View l, int selection, int index);
    }

    private final Context context;
    /**
     * Null until setup runs; each setup call replaces it with a new window.
     */
    private PopupWindow popupWindow;
    private View anchor;

    public ChatPopupMenu(Context context) {
        this.context = context;
    }

    public void setup(View anchor, ArrayList<String> items, final OnItemClickListener listener) {
        this.anchor = anchor;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // 12 dp in pixels; at density 2 this is 24 px, giving 24 px vertical and 48 px horizontal
        // padding per item.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView item = new TextView(context);
            item.setText(items.get(i));
            item.setTextColor(Color.BLACK);
            item.setPadding(pad * 2, pad, pad * 2, pad);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is closed before the listener runs.
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(v, index, index);
                    }
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The focusable window takes touches, and the transparent background with outside touch
        // enabled lets a tap outside the list close it.
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    /** Shows the popup below the anchor, moved by x and y pixels. */
    public void show(int x, int y) {
        // A detached anchor has no window token, so nothing is shown then.
        if (popupWindow != null && anchor != null && anchor.getWindowToken() != null) {
            popupWindow.showAsDropDown(anchor, x, y);
        }
    }

    public void dismiss() {
        // The isShowing check makes repeated calls, or calls before setup, harmless.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }
}

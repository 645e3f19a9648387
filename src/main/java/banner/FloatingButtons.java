/*
 * Keeps a static registry of button holders, so every set made by attach can be hidden or released
 * together from anywhere. attach wires the holder's click to the listener, and setData may come
 * later, because the click reads the current data only when the tap happens.
 */
package banner;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.json.SafeJsonObject;

/**
 * Floating buttons shown over a screen in a holder view. Each attach makes one set; hideAll hides
 * every set and release drops them all. A tap on the holder passes the set's data to its listener.
 */
public class FloatingButtons {

    public interface ButtonListener {
        void onButtonClick(SafeJsonObject data);
    }

    /**
     * Static, so it outlives any one screen: hideAll and release act on sets from every screen,
     * and holders stay referenced until release clears the list.
     */
    private static final ArrayList<FloatingButtons> attached = new ArrayList<>();

    private final int type;
    private final FrameLayout holder;
    private final ButtonListener listener;
    private SafeJsonObject data;

    private FloatingButtons(int type, FrameLayout holder, ButtonListener listener) {
        this.type = type;
        this.holder = holder;
        this.listener = listener;
    }

    public static FloatingButtons attach(int type, FrameLayout holder, Activity activity, ButtonListener listener) {
        final FloatingButtons buttons = new FloatingButtons(type, holder, listener);
        if (holder != null) {
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The data is read at tap time, so a tap before setData passes null.
                    if (buttons.listener != null) {
                        buttons.listener.onButtonClick(buttons.data);
                    }
                }
            });
        }
        attached.add(buttons);
        return buttons;
    }

    public int getType() {
        return type;
    }

    public void setData(SafeJsonObject data) {
        this.data = data;
    }

    public void setShown(boolean shown) {
        if (holder != null) {
            // GONE rather than INVISIBLE, so a hidden holder takes no layout space.
            holder.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public static void hideAll() {
        for (FloatingButtons buttons : attached) {
            buttons.setShown(false);
        }
    }

    public static void release() {
        // Removing each click listener drops the holder's hold on its set before the list forgets
        // them; a set attached after this is tracked again from an empty list.
        for (FloatingButtons buttons : attached) {
            if (buttons.holder != null) {
                buttons.holder.setOnClickListener(null);
            }
        }
        attached.clear();
    }
}

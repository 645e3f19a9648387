/*
 * Edit text that tells an optional listener when the back key is released, before the input method
 * sees the key. The listener is set from outside and receives this view. The key event then
 * continues to the normal handling, so the default behaviour of the back key still runs.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class KTBEditTextWithListener extends AppCompatEditText {
    private BackPressedListener backPressedListener;

    public KTBEditTextWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking only ACTION_UP gives one callback per press rather than one for the down and
        // one for the up event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (backPressedListener != null) {
                backPressedListener.onBackPressed(this);
            }
        }
        // The event is not consumed here, whether or not a listener ran.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Passing null stops the callbacks.
     */
    public void setBackPressedListener(BackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    public KTBEditTextWithListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface BackPressedListener{
        void onBackPressed(KTBEditTextWithListener ee);
    }
}

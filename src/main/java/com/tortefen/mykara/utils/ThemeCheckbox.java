/*
 * Shows a checkbox whose button image follows the app theme: switch_off when unchecked, and a
 * per-theme switch_on image when checked. An internal listener is registered on the superclass,
 * and the overridden setOnCheckedChangeListener only stores the caller's listener. On each change
 * the internal listener calls the stored listener first and then swaps the drawable. setChecked
 * also refreshes the drawable before delegating.
 */
package com.tortefen.mykara.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.tortefen.mykara.R;

import app.util.AppPreferences;
import app.util.ThemeHelper;

public class ThemeCheckbox extends AppCompatCheckBox {

    /**
     * When true, init tints the button with the action bar color and updateButtonDrawable leaves
     * the drawable alone.
     */
    boolean tinted =  false;

    public ThemeCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    CompoundButton.OnCheckedChangeListener userListener;

    CompoundButton.OnCheckedChangeListener internalListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(userListener != null) {
                userListener.onCheckedChanged(buttonView, isChecked);
            }
            updateButtonDrawable(buttonView, isChecked);
        }
    };

    /**
     * Maps the stored theme index to a checked drawable. Index 3 and any unlisted value fall back
     * to switch_on_3, so theme 5 gives switch_on_5 and theme 7 gives switch_on_3.
     */
    public static int getThemeSwitchDrawable(Context context) {
        int theme = AppPreferences.getTheme(context);
        int drawable = R.drawable.switch_on_3;
        switch (theme) {
            case 0:
                drawable = R.drawable.switch_on_0;
                break;
            case 1:
                drawable = R.drawable.switch_on_1;
                break;
            case 2:
                drawable = R.drawable.switch_on_2;
                break;
            case 4:
                drawable = R.drawable.switch_on_4;
                break;
            case 5:
                drawable = R.drawable.switch_on_5;
                break;
            case 6:
                drawable = R.drawable.switch_on_6;
                break;
        }

        return drawable;
    }

    /**
     * buttonView is ignored; the drawable is always set on this checkbox itself.
     */
    void updateButtonDrawable(CompoundButton buttonView, boolean isChecked) {
        if(tinted) {

        }
        else {
            if(!isChecked) {
                setButtonDrawable(R.drawable.switch_off);
            }
            else {
                setButtonDrawable(getThemeSwitchDrawable(getContext()));
            }
        }
    }

    void init() {
        if(tinted) {
            setButtonTintList(ColorStateList.valueOf(ThemeHelper.getActionBarColor(getContext())));
        }
        else {
            // Starts with the unchecked image, whatever the initial checked state is.
            updateButtonDrawable(this, false);
        }

        // This must be super's setter, because the override below only saves the listener into
        // userListener.
        super.setOnCheckedChangeListener(internalListener);
    }

    @Override
    public void setChecked(boolean checked) {
        // The drawable is set before super.setChecked, so it is already correct even when the
        // state does not change and the listener does not fire.
        updateButtonDrawable(this, checked);
        super.setChecked(checked);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        userListener = listener;
    }

    public ThemeCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }
}

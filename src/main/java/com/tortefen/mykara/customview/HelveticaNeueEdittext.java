/*
 * EditText whose two constructors both call a no-op applyFont hook, so it behaves like a plain
 * EditText built from the same attributes.
 */
package com.tortefen.mykara.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class HelveticaNeueEdittext extends EditText {

	public HelveticaNeueEdittext(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context);
	}

	public HelveticaNeueEdittext(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	private void applyFont(Context context) {
		// Intentionally empty: the default typeface is used.
	}

}

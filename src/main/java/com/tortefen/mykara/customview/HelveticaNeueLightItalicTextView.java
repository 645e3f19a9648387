/*
 * TextView whose two constructors both call a no-op applyFont hook, so it behaves like a plain
 * TextView built from the same attributes and style.
 */
package com.tortefen.mykara.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HelveticaNeueLightItalicTextView extends TextView {

	public HelveticaNeueLightItalicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context);
	}

	public HelveticaNeueLightItalicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	private void applyFont(Context context) {
		// Intentionally empty: the default typeface is used.
	}
}

package com.tortefen.mykara.customview;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Scrollable EditText whose text is re-justified through Justify.justify after every measure and
 * text change.
 */
public class JustifiedEditText extends EditText implements Justify.Justifiable {

    public JustifiedEditText(Context context) {
        super(context);
        //make it scroll
        super.setMovementMethod(new ScrollingMovementMethod());
    }

    public JustifiedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //make it scroll
        super.setMovementMethod(new ScrollingMovementMethod());
    }

    public JustifiedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        //make it scroll
        super.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public TextView getTextView() {
        return this;
    }

    @Override
    public float getMaxProportion() {
        return 10f;
    }

    private boolean measuring = false;
    /**
     * Fixed 512-entry scratch arrays, shared by every justify call so each pass reuses them
     * instead of allocating.
     */
    private int[] starts = new int[512];
    private int[] ends = new int[512];
    private Justify.Span[] spans = new Justify.Span[512];

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so a layout exists before justify works on it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Guards against re-entry, e.g. from the call to justify below
        if (measuring) return;
        measuring = true;
        try {
            // Now re-measure justifying everything where needed
            Justify.justify(this, starts, ends, spans);
        } finally {
            measuring = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        // Can't do anything with the text until the layout is ready
        if (getLayout()==null) return;

        // Update the justified text
        Justify.justify(this, starts, ends, spans);
    }
}

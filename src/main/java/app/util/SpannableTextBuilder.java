/*
 * Wraps one fixed string in a SpannableStringBuilder and lets callers chain span additions onto
 * it. Targets are found either by explicit offset and length or by the first occurrence of a
 * substring. Each chained method returns the same instance, so spans accumulate in the shared
 * builder until applyTo hands it to a TextView. The linkable flag ties the click methods to
 * applyTo: it is read only when applyTo runs, so applyTo belongs at the end of the chain, after
 * every click span.
 */
package app.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class SpannableTextBuilder{
    SpannableStringBuilder builder;
    /**
     * Set true by clickable and clickableData only once a span is attached; applyTo reads it
     * because a ClickableSpan gets no taps unless the TextView has LinkMovementMethod.
     */
    boolean linkable = false;

    public SpannableTextBuilder(String text){
        builder = new SpannableStringBuilder(text);
    }

    public static SpannableTextBuilder of(String text){
        return new SpannableTextBuilder(text);
    }

    public void applyTo(TextView tv){
        tv.setText(builder);
        if(linkable)
            tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Carries the value handed to the callback on tap: clickable passes the matched text itself,
     * clickableData passes the caller's object. A null callback leaves the span tappable but
     * inert.
     */
    class ClickSpan extends ClickableSpan {
        ClickCallback callback;
        Object data;

        public ClickSpan(Object data, ClickCallback callback){
            this.data = data;
            this.callback = callback;
        }

        @Override
        public void onClick(@NonNull View view) {
            if(callback != null)
                callback.accept(data);
        }
    }
    public SpannableTextBuilder clickable(String text, ClickCallback callback){
        // Null or empty text leaves both the builder and linkable unchanged.
        if(text == null || text.length() == 0)
            return this;

        // Only the first occurrence gets the span; in "go or go" the target "go" covers offsets 0
        // to 2 and the later match stays plain.
        int spanStart = builder.toString().indexOf(text);
        int spanLength = text.length();
        if(spanStart < 0)
            return this;

        ClickSpan span = new ClickSpan(text, callback);
        builder.setSpan(span, spanStart, spanStart + spanLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        linkable = true;
        return this;
    }

    public SpannableTextBuilder clickableData(String text, Object data, ClickCallback callback){
        if(text == null || text.length() == 0)
            return this;

        int spanStart = builder.toString().indexOf(text);
        int spanLength = text.length();
        if(spanStart < 0)
            return this;

        ClickSpan span = new ClickSpan(data, callback);
        builder.setSpan(span, spanStart, spanStart + spanLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        linkable = true;
        return this;
    }

    /**
     * spanLength is a count, not an end index: start 4 with length 3 colors offsets 4, 5 and 6. No
     * bounds check is done here, so out-of-range values go straight to setSpan.
     */
    public SpannableTextBuilder colorSpan(int color, int spanStart, int spanLength){
        builder.setSpan(new ForegroundColorSpan(color), spanStart, spanStart + spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableTextBuilder colorSpanFor(int color, String text){
        // As with clickable, only the first match is used, and a missing match returns the builder
        // unchanged instead of failing.
        int spanStart = builder.toString().indexOf(text);
        if(spanStart >= 0)
            return colorSpan(color, spanStart, text.length());
        else
            return this;
    }

    /**
     * style takes Typeface style constants such as Typeface.BOLD, which is what StyleSpan expects.
     */
    public SpannableTextBuilder styleSpan(int style, int spanStart, int spanLength){
        builder.setSpan(new StyleSpan(style), spanStart, spanStart + spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableTextBuilder styleSpanFor(int style, String text){
        int spanStart = builder.toString().indexOf(text);
        if(spanStart >= 0)
            return styleSpan(style, spanStart, text.length());
        else
            return this;
    }

    public interface ClickCallback {
        void accept(Object data);
    }
}

package com.tortefen.mykara.customview;

import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;
import android.widget.TextView;

/**
 * Full justification for text views: the spaces of each wrapped line (not the last line of a
 * paragraph) are widened with scale spans until the line fills the view's width.
 */
final class Justify {

    private Justify() {
    }

    /** A view whose text can be justified. */
    interface Justifiable {
        TextView getTextView();

        /** The largest factor a space may be widened by; lines that need more stay ragged. */
        float getMaxProportion();
    }

    /** Widens one space. */
    static final class Span extends ScaleXSpan {
        Span(float proportion) {
            super(proportion);
        }
    }

    /**
     * Recomputes the spans. starts, ends and spans are scratch arrays of equal size; at most that
     * many spaces are widened. The text is only changed when the result differs from the spans
     * already set, so calling this from onMeasure settles after one pass.
     */
    static void justify(Justifiable justifiable, int[] starts, int[] ends, Span[] spans) {
        TextView textView = justifiable.getTextView();
        CharSequence text = textView.getText();
        Layout layout = textView.getLayout();
        if (!(text instanceof Spannable) || layout == null) {
            return;
        }
        Spannable spannable = (Spannable) text;
        int width = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        if (width <= 0) {
            return;
        }
        TextPaint paint = textView.getPaint();
        float spaceWidth = paint.measureText(" ");
        float maxProportion = justifiable.getMaxProportion();

        int count = 0;
        float[] proportions = new float[starts.length];
        int lineCount = layout.getLineCount();
        for (int line = 0; line < lineCount - 1 && count < starts.length; line++) {
            int lineStart = layout.getLineStart(line);
            int lineEnd = layout.getLineEnd(line);
            if (lineEnd > lineStart && text.charAt(lineEnd - 1) == '\n') {
                continue; // last line of a paragraph
            }
            int end = lineEnd;
            while (end > lineStart && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            int spaces = 0;
            for (int i = lineStart; i < end; i++) {
                if (text.charAt(i) == ' ') {
                    spaces++;
                }
            }
            if (spaces == 0 || spaceWidth <= 0) {
                continue;
            }
            float lineWidth = paint.measureText(text, lineStart, end);
            float extra = width - lineWidth;
            if (extra <= 0) {
                continue;
            }
            float proportion = (spaceWidth * spaces + extra) / (spaceWidth * spaces);
            if (proportion > maxProportion) {
                continue;
            }
            for (int i = lineStart; i < end && count < starts.length; i++) {
                if (text.charAt(i) == ' ') {
                    starts[count] = i;
                    ends[count] = i + 1;
                    proportions[count] = proportion;
                    count++;
                }
            }
        }

        final Spannable sorted = spannable;
        Span[] existing = spannable.getSpans(0, spannable.length(), Span.class);
        java.util.Arrays.sort(existing, new java.util.Comparator<Span>() {
            @Override
            public int compare(Span a, Span b) {
                return Integer.compare(sorted.getSpanStart(a), sorted.getSpanStart(b));
            }
        });
        boolean same = existing.length == count;
        for (int i = 0; same && i < count; i++) {
            Span old = existing[i];
            same = spannable.getSpanStart(old) == starts[i] && spannable.getSpanEnd(old) == ends[i]
                    && Math.abs(old.getScaleX() - proportions[i]) < 0.001f;
        }
        if (same) {
            return;
        }
        for (Span old : existing) {
            spannable.removeSpan(old);
        }
        for (int i = 0; i < count; i++) {
            spans[i] = new Span(proportions[i]);
            spannable.setSpan(spans[i], starts[i], ends[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}

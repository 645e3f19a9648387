package com.tortefen.mykara.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  A custom text view that replaces text tags such as [img src=bird/] with
 *  drawable images. The src attribute is the name of the drawable to be displayed
 *  inline with the text. Tags whose drawable doesn't exist in res/drawable are left as text.
 */
public class TextViewWithImages extends AppCompatTextView {

    public TextViewWithImages(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored, so the text never scrolls inside the view.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Scrolling is disabled
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // All text, including text set from XML, passes through toSpannable. The requested buffer
        // type is replaced by SPANNABLE. Image height comes from the current line height, so a
        // later text size change does not resize images already set.
        super.setText(toSpannable(getContext(), text, getLineHeight(), getCurrentTextColor()), TextView.BufferType.SPANNABLE);
    }

    /**
     * Converts text to spannable text containing image spans. Text tags such as
     * [img src=db_favorite/] are replaced with images.
     *
     * @param context The context to be used.
     * @param text The text to be converted to spannable containing potentially images.
     * @param imgHeight The height of the image
     * @param color The text color (unused)
     * @return Spannable text.
     */

    private static Spannable toSpannable(Context context, CharSequence text, int imgHeight, int color) {
        final Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        replaceImageTags(context, spannable, imgHeight, color);
        return spannable;
    }

    private static boolean replaceImageTags(Context context, Spannable text, int imgHeight, int color) {
        // Example: "[img src=bird/]" matches with group 1 "bird". Names may only contain letters,
        // digits and underscores. \Q..\E quotes the brackets.
        final Pattern pattern = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        final Matcher matcher = pattern.matcher(text);

        boolean imagesFound = false;

        while (matcher.find()) {
            // remove image spans inside this tag; skip the tag if a span reaches outside it
            final ImageSpan[] spans = text.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
            // An ImageSpan that reaches outside the tag leaves the tag as text. Spans fully inside
            // are removed as they are met, even if a later span then causes the tag to be skipped.
            boolean alreadyHasSpan = true;
            for (final ImageSpan span : spans) {

                if (text.getSpanStart(span) < matcher.start() || text.getSpanEnd(span) > matcher.end()) {
                    alreadyHasSpan = false;
                    break;
                }
                else {
                    text.removeSpan(span);
                }
            }
            final String name = text.subSequence(matcher.start(1), matcher.end(1)).toString().trim();
            // getIdentifier returns 0 for an unknown name, which leaves the tag as plain text.
            final int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

            if (alreadyHasSpan && id != 0) {
                final ImageSpan imageSpan = createImageSpan(context, id, imgHeight, color);
                text.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                imagesFound = true;
            }
        }

        return imagesFound;
    }

    /**
     * Scales the drawable to maxSize height and keeps its aspect ratio. Example: 48x96 intrinsic
     * with a 32 px line gives ratio 3 and bounds 16x32.
     */
    private static ImageSpan createImageSpan(Context context, int id, int maxSize, int color) {
        final Resources res = context.getResources();
        final Drawable d = res.getDrawable(id);
        d.mutate();
        final double ratio = (double) d.getIntrinsicHeight() / maxSize;
        d.setBounds(0, 0, (int) (d.getIntrinsicWidth() / ratio), maxSize);

        return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
    }
}

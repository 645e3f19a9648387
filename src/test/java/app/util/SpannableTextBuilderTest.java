/*
 * Checks `SpannableTextBuilder` with a phrase that appears twice. Only the first occurrence gets a
 * `ClickableSpan`, covering offsets 0 to 4. The `TextView` is given `LinkMovementMethod` so the
 * span can be tapped, and clicking the span passes the matched text to the callback.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpannableTextBuilderTest {
    @Test
    public void clickableSpanCoversFirstMatchAndMakesTextLinkable() {
        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda record a value, since a captured local must be
        // effectively final.
        Object[] got = new Object[1];
        SpannableTextBuilder.of("Anna and Anna").clickable("Anna", data -> got[0] = data).applyTo(tv);

        Spanned text = (Spanned) tv.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        // The span end is exclusive, so 4 covers the four characters of the first match.
        assertEquals(4, text.getSpanEnd(spans[0]));
        assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
        spans[0].onClick(tv);
        assertEquals("Anna", got[0]);
    }
}

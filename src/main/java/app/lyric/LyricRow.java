/*
 * Draws one lyric row into a TextView as colored word spans. updateTime compares the playback time
 * with the words' start times, colors the words already reached, and returns a status code that
 * LyricAdapter uses to remove the row or scroll past it. The dirty field holds the row's phase: 1
 * before the row starts or after a rebind, 0 while it is being sung, and -1 once it has ended.
 */
package app.lyric;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Vector;

public class LyricRow {

    TextView textView;
    Vector<LyricWord> lines;
    int index;
    float firstTime, lastTime;
    int dirty;

    public LyricRow(TextView tv) {
        this.textView = tv;
        this.dirty = 1;
    }

    public int getIndex() {
        return index;
    }

    //returns 9 once when the row has just ended, -1 when it can be removed,
    //1 before the row starts and 0 while the row is being sung
    public int updateTime(float time) {
        // A row ends 0.3 s after its last word starts; for example a last word at 20.0 ends the
        // row at 20.31. The end is checked before the start time.
        if (this.lastTime + 0.3f < time) {
            if (dirty == 0) {
                //report the end of the row only once
                dirty = -1;
                return 9;
            }
            // A row that ended without passing through the sung phase returns -1 straight away,
            // with no 9.
            dirty = -1;
            return -1;
        }
        if (time < firstTime) {
            dirty = 1;
            return 1;
        }
        dirty = 0;
        boolean needsRefresh = false;
        for (LyricWord w : lines) {
            // A word with currentColor still 0 from construction triggers a redraw, unless its
            // inactiveColor is also 0.
            if (time >= w.startTime) {
                //elapsed
                if (w.currentColor != w.inactiveColor) {
                    needsRefresh = true;
                }
            }
        }
        if (needsRefresh) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            for (LyricWord w : lines) {
                int color;
                if (w.startTime <= time)
                    color = w.activeColor;
                else
                    color = w.inactiveColor;
                // Saves the color just drawn, so the next check can compare against it.
                w.currentColor = color;
                SpannableString wordText = new SpannableString(w.text + " ");
                wordText.setSpan(new ForegroundColorSpan(color), 0, wordText.length(), 0);
                sb.append(wordText);
            }
            textView.setText(sb, TextView.BufferType.SPANNABLE);
        }

        return 0;
    }

    /**
     * Draws every word in its inactive color, ignoring the time.
     */
    public void render() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (LyricWord w : lines) {
            SpannableString wordText = new SpannableString(w.text + " ");
            wordText.setSpan(new ForegroundColorSpan(w.inactiveColor), 0, wordText.length(), 0);
            sb.append(wordText);
        }
        textView.setText(sb, TextView.BufferType.SPANNABLE);
    }

    public void setIndex(int index) {
        this.index = index;
        this.dirty = 1;
    }

    public void setLines(Vector<LyricWord> lines) {
        this.lines = lines;
        // An empty list leaves firstTime and lastTime from the previous binding.
        if (lines.size() > 0) {
            this.firstTime = lines.firstElement().startTime;
            this.lastTime = lines.lastElement().startTime;
        }
        render();
    }
}

/*
 * Adapts lyric lines for a ListView, one list row per line of words. Each bound view carries a
 * LyricRow, and the adapter keeps those rows in a live set. updateTime passes the playback time to
 * every live row, drops rows that report they are finished, and tells the RowListener when a row
 * has just ended. Time ranges read by loadRanges are applied to the shared word lists by
 * applyTimeRanges, which marks each word as singer 1 or singer 2.
 */
package app.lyric;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortefen.mykara.R;

import java.util.Vector;

import app.util2.DataReader;

public class LyricAdapter extends BaseAdapter {

    public interface RowListener {
        void onRowSelected(int row);
    }

    /**
     * Receives the index of a row that has just ended; updateTime calls it without a null check,
     * so it must be set before playback starts.
     */
    RowListener listener;
    /**
     * Rows currently bound to views; getView adds rows to it and updateTime removes rows that have
     * finished.
     */
    Vector<LyricRow> rows;
    /**
     * The same Vector the caller passes in, so lines added or cleared by the caller show up here
     * after notifyDataSetChanged.
     */
    Vector<Vector<LyricWord>> lines;
    Handler handler;
    /**
     * Ranges kept from loadRanges, in seconds; null until a file with a positive count is read.
     */
    Vector<TimeRange> ranges;

    public LyricAdapter(Vector<Vector<LyricWord>> lines) {
        this.ranges = null;
        this.rows = new Vector<>();
        this.lines = lines;
        this.handler = new Handler();
    }

    /**
     * Both ends are inclusive: with range 10.0 to 15.0, a word starting at 15.0 counts as in range
     * and one at 15.01 does not.
     */
    boolean isInRange(LyricWord line, TimeRange range) {
        if (line.startTime >= range.start && line.startTime <= range.end) {
            return true;
        }
        return false;
    }

    //words inside a time range belong to singer 1, all others to singer 2
    public void applyTimeRanges() {
        // Words are reset to singer 2 only when ranges exist, so with no ranges the singer values
        // are left as they were.
        if (ranges != null && ranges.size() > 0) {
            for (Vector<LyricWord> line : lines) {
                for (int i = 0; i < line.size(); i++) {
                    LyricWord lineWord = line.elementAt(i);
                    lineWord.singer = 2;
                    for (int j = 0; j < ranges.size(); j++) {
                        TimeRange range = ranges.elementAt(j);
                        if (isInRange(lineWord, range)) {
                            lineWord.singer = 1;
                            lineWord.inactiveColor = 0xFF97A2B5;
                            break;
                        }
                    }
                }
            }
        }

        // Runs even without ranges, so bound views are rebuilt through getView and setLines with
        // the new colors.
        this.notifyDataSetChanged();
    }

    public void updateTime(final float time) {
        Vector<LyricRow> liveRows = this.rows;
        Vector<LyricRow> deadRows = null;
        // Iterates the live set directly, so finished rows are gathered first and removed after
        // the loop; removing them inside it would break the iteration.
        for (LyricRow row : liveRows) {
            int status = row.updateTime(time);
            if (status < 0) {
                if (deadRows == null) {
                    deadRows = new Vector<>();
                }
                deadRows.add(row);
            }
            if (status == 9) {
                listener.onRowSelected(row.getIndex());
            }
        }
        // A removed row goes back into the set the next time getView binds it, for example after
        // scrolling.
        if (deadRows != null) {
            for (LyricRow crap : deadRows) {
                this.rows.remove(crap);
            }
        }
    }

    public void setListener(RowListener listener) {
        this.listener = listener;
    }

    public void loadRanges(DataReader reader) {
        //TimeRange
        if (reader == null) {
            return;
        }
        // The format is a count followed by four ints per entry: start and end in milliseconds,
        // one value that is skipped, and an active flag.
        int count = reader.readInt();
        if (count > 0) {
            // Replaces any earlier ranges only when count is positive; a zero or negative count
            // keeps the previous list.
            ranges = new Vector<>();
            for (int i = 0; i < count; i++) {
                int start = reader.readInt();
                int end = reader.readInt();
                reader.readInt();
                int active = reader.readInt();
                // Entries with a zero or negative flag are read but dropped, so the stream stays
                // aligned on the next entry.
                if (active > 0) {
                    TimeRange r = new TimeRange();
                    // Converts milliseconds to seconds; for example 12500 becomes 12.5.
                    r.start = start / 1000.0f;
                    r.end = end / 1000.0f;
                    ranges.add(r);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return lines.elementAt(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A LyricRow is created only when a new view is inflated and is stored as the
            // TextView's tag, so a recycled view reuses its row.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_lyric_row, null);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setTag(new LyricRow(textView));
        }
        TextView textView = (TextView) view.findViewById(R.id.textView);
        LyricRow row = (LyricRow) textView.getTag();
        // Rebinding resets the row's state, and setLines redraws every word in its inactive color.
        row.setIndex(position);
        row.setLines((Vector<LyricWord>) getItem(position));
        // LyricRow does not override equals, so this checks identity and each recycled view is
        // kept in the set only once.
        if (!rows.contains(row)) {
            rows.add(row);
        }
        return view;
    }
}

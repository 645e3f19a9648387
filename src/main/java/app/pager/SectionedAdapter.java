/*
 * Base for list adapters that flatten several sections, each with an optional header row, into one
 * ListView position range. Subclasses supply section count, section sizes and the header and item
 * views. decodePosition maps a flat position to a type, section and item index packed into one
 * int, which getView unpacks and getItemId returns as the row id. getCount and decodePosition walk
 * the same layout, so they must agree on whether headers exist.
 */
package app.pager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedAdapter extends BaseAdapter {

    public abstract boolean hasHeaders();

    public abstract int getSectionCount();

    public abstract int getSectionSize(int section);

    public abstract View getItemView(int section, int position, View convertView);

    public abstract View getHeaderView(int section);

    @Override
    public Object getItem(int position) {
        // Rows carry no data object; subclasses produce views directly from section and index.
        return null;
    }

    // bits 24-31: type (0 = header, 1 = item), bits 16-23: section, bits 0-15: item index
    int decodePosition(int position) {
        boolean hasHeaders = hasHeaders();
        int offset = hasHeaders ? 1 : 0;
        int indexer = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            // Example with headers and sizes 2 and 3: position 4 misses section 0, since 4 is not
            // less than 0+1+2, so indexer becomes 3; in section 1 it lies below 3+1+3, giving type
            // 1, section 1, index 4-3-1=0.
            if (position == indexer && hasHeaders) {
                return i << 16;
            } else if (position < (indexer + offset + getSectionSize(i))) {
                return 0x01000000 | (i << 16) | (position - indexer - offset);
            } else {
                indexer += getSectionSize(i) + offset;
            }

        }
        // Reached only for positions at or beyond getCount.
        return 0;
    }

    @Override
    public int getCount() {
        int count = 0;
        boolean hasHeaders = hasHeaders();
        for (int i = 0; i < getSectionCount(); i++) {
            // Each section adds its size plus one row when headers are on; sizes 2 and 3 with
            // headers give 7.
            count += getSectionSize(i) + (hasHeaders ? 1 : 0);
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // The packed value is distinct for every valid position, so it can serve as a row id.
        return decodePosition(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int indexData = decodePosition(position);
        int section = (indexData >> 16) & 0xFF;
        int itemIndex = indexData & 0xFFFF;
        int type = (indexData >> 24) & 0xFF;

        if (type == 0) {
            // Header views get no convertView, so header rows are never recycled through this
            // call.
            return getHeaderView(section);
        } else {
            return getItemView(section, itemIndex, convertView);
        }

    }

}

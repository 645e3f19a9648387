// Stand-in for TwoWayGridView (com.jess.ui, not served): a grid on android.widget.GridView. With
// mScrollVertically false all items are laid out in one row.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class TwoWayGridView extends GridView {
    public boolean mScrollVertically = true;

    public TwoWayGridView(Context context) {
        super(context);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!mScrollVertically && adapter != null) {
            setNumColumns(Math.max(1, adapter.getCount()));
        }
        super.setAdapter(adapter);
    }
}

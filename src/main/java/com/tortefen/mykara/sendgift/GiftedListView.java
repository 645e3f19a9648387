/*
 * Shows a list of reward configs in a TwoWayGridView from an inflated layout, filled by a
 * GiftAdapter.
 */
package com.tortefen.mykara.sendgift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jess.ui.TwoWayGridView;
import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.asset.GiftAdapter;
import app.model2.RewardConfig;

public class GiftedListView extends LinearLayout {
    ArrayList<RewardConfig> gifts;

    public GiftedListView(Context context, ArrayList<RewardConfig> items) {
        super(context);
        // The list is stored before setup, because setup hands it to the adapter.
        gifts = items;
        setup(context);
    }

    void setup(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_gifted_list, null);
        addView(view);

        TwoWayGridView gridView = findViewById(R.id.gifted_gridview);
        // Vertical scrolling is turned off on the grid, and its selection is reset to 0, before
        // the adapter is set.
        gridView.mScrollVertically = false;
        gridView.setSelection(0);

        GiftAdapter adapter = new GiftAdapter(context, gifts);
        gridView.setAdapter(adapter);
    }
}

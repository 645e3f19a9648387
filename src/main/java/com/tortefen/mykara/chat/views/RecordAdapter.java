package com.tortefen.mykara.chat.views;

import android.content.Context;

import app.feed.RecordedListAdapter;
import app.model2.Record;
import app.model2.UserProfile;
import app.util.UserNameSpans;

/**
 * The own-recordings list shown when picking a recording to send in a chat. Rows are the profile
 * record rows; a tap hands the chosen record to the ItemListener.
 */
public class RecordAdapter extends RecordedListAdapter {

    public interface ItemListener {
        void onItemSelected(Record record);
    }

    public RecordAdapter(String listType, Context context, UserProfile account) {
        super(listType, context, account, null);
    }

    public void setItemListener(final ItemListener listener) {
        setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(Record record) {
                if (listener != null) {
                    listener.onItemSelected(record);
                }
            }
        });
    }

    public void setCallback(UserNameSpans.UserSelectListener callback) {
        setOwnerCallback(callback);
    }

    public void clear() {
        clearItems();
    }
}

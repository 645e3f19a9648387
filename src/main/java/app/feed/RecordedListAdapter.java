/*
 * Holds one profile record tab's rows in a Vector of TransferItem and turns each into a view: a
 * record card, a loading footer or an empty-list text. Callers fill it through setItems and patch
 * single records through updateItem and refreshItem, which find rows by record id. The empty flag
 * set by setItems also decides, at bind time, the footer's visibility and the empty text. A tap on
 * a record row resolves its Record at tap time and goes to the ItemClickListener; owner-name taps
 * go to the owner callback.
 */
package app.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import java.util.Vector;

import app.avatar2.TransferItem;
import app.feed3.RecordFeedHolder;
import app.model2.Record;
import app.model2.UserProfile;
import app.util.UserNameSpans;

/**
 * The rows of one profile record tab ("recorded" or "duet"). Item types follow TransferItem:
 * 10 is a record, 0 the loading footer and 4 the empty-list row.
 */
public class RecordedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Record record);
    }

    private final String listType;
    private final Context context;
    private final UserProfile user;
    private final PositionListener positionListener;
    /**
     * getItems hands out this same Vector, so a caller that edits it must call a notify method
     * itself or the list goes out of step.
     */
    private final Vector<TransferItem> items = new Vector<>();
    private ItemClickListener itemClickListener;
    private UserNameSpans.UserSelectListener ownerCallback;
    private boolean hasMore;
    private boolean empty;

    public RecordedListAdapter(String listType, Context context, UserProfile user, PositionListener positionListener) {
        this.listType = listType;
        this.context = context;
        this.user = user;
        this.positionListener = positionListener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOwnerCallback(UserNameSpans.UserSelectListener callback) {
        this.ownerCallback = callback;
    }

    /**
     * No redraw is requested here; the footer picks up the new value the next time it is bound,
     * for example after setItems.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public Vector<TransferItem> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Replaces the rows and tells the list; with empty set and no rows, one empty-list row is shown. */
    public void setItems(Vector<TransferItem> newItems, boolean empty) {
        this.empty = empty;
        items.clear();
        items.addAll(newItems);
        // Example: setItems with no rows and empty true leaves one type-4 row, so getItemCount is
        // 1 and the row shows no_data; with empty false the list stays at 0 rows.
        if (empty && items.isEmpty()) {
            items.add(new TransferItem(4));
        }
        notifyDataSetChanged();
    }

    /** Puts the updated record into every row that shows it and redraws those rows. */
    public void updateItem(Record record) {
        // Rows match by record id, not by object, so a fresh copy of the record replaces the stale
        // one; every matching row is updated, not only the first.
        for (int i = 0; i < items.size(); i++) {
            TransferItem item = items.get(i);
            Record r = item.resolveDetail();
            if (r != null && r.getId() == record.getId()) {
                item.setDetail(record);
                notifyItemChanged(i);
            }
        }
    }

    /** Redraws the rows showing the record with this id. */
    public void refreshItem(long recordId) {
        // Unlike updateItem, the stored record is left in place and the matching rows are only
        // rebound.
        for (int i = 0; i < items.size(); i++) {
            Record r = items.get(i).resolveDetail();
            if (r != null && r.getId() == recordId) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is the TransferItem type from getItemViewType, so 0 and 4 get simple holders
        // and every other type gets a record card.
        if (viewType == 0) {
            return new SimpleHolder(inflater.inflate(R.layout.load_more_footer, parent, false));
        }
        if (viewType == 4) {
            TextView text = new TextView(parent.getContext());
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 16 dp of padding turned into pixels; at density 2.0 that is 32 px on each side.
            int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            return new SimpleHolder(text);
        }
        View view = inflater.inflate(R.layout.item_following_sang_liked_played_v2, parent, false);
        // The card's binding logic lives in a RecordFeedHolder made once per inflated view and
        // reused on each rebind.
        return new RecordHolder(view, new RecordFeedHolder(view, context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TransferItem item = items.get(position);
        if (holder instanceof RecordHolder) {
            ((RecordHolder) holder).feedHolder.bindCompact(item, ownerCallback);
            // The listener is replaced on every bind and captures this position's item; the record
            // is resolved when tapped, so a later setDetail is seen, and a row with no record
            // ignores the tap.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Record record = item.resolveDetail();
                    if (itemClickListener != null && record != null) {
                        itemClickListener.onItemClick(record);
                    }
                }
            });
        } else if (item.getType() == 4 && holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText(empty ? context.getString(R.string.no_data) : "");
        } else if (item.getType() == 0) {
            // Visible while more pages exist or the list has rows; only with hasMore false and
            // empty true does the footer collapse to GONE.
            holder.itemView.setVisibility(hasMore || !empty ? View.VISIBLE : View.GONE);
        }
    }

    static class SimpleHolder extends RecyclerView.ViewHolder {
        SimpleHolder(View view) {
            super(view);
        }
    }

    static class RecordHolder extends RecyclerView.ViewHolder {
        final RecordFeedHolder feedHolder;

        RecordHolder(View view, RecordFeedHolder feedHolder) {
            super(view);
            this.feedHolder = feedHolder;
        }
    }
}

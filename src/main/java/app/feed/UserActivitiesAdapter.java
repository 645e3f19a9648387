/*
 * Shows a profile's activity feed as a RecyclerView of TransferItem rows, picking the layout and
 * row binder by item type in onCreateViewHolder and keeping that binder in Holder. setItems
 * replaces the whole list, while updateSong and openItemById find rows by record id.
 * onBindViewHolder binds through whichever binder the holder carries and then routes row taps by
 * type: follow and event rows to onItemClicked, rows with a record to onSongSelected, room entries
 * to the OnSelectListener, anything else back to onItemClicked. Long presses are reported only for
 * rows that carry a record, comment taps only on record cards.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import java.util.ArrayList;
import java.util.List;

import app.avatar2.TransferItem;
import app.feed3.EventFeedHolder;
import app.feed3.FollowFeedHolder;
import app.feed3.RecordFeedHolder;
import app.model2.Record;
import app.model2.Room;
import app.model2.UserProfile;
import app.util.UserNameSpans;

/**
 * The activity tab of a profile: what the user did (sang, liked, followed, joined an event...).
 * Item types follow TransferItem: 0 is the loading footer, -1 an empty spacer, 2 a followed user,
 * 11 and 43 an event, any other a record row.
 */
public class UserActivitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnSelectListener {
        void onSelected(Room room);
    }

    public interface OnItemClickListener {
        void onItemClicked(TransferItem item);

        void onSongSelected(Record song);
    }

    public interface OnCommentClickListener {
        void onCommentClicked(TransferItem item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClicked(TransferItem item);
    }

    public Activity activity;
    /**
     * Gets taps on rows that have no record but whose activity entry is a Room; while it is null
     * such taps fall through to onItemClicked.
     */
    public OnSelectListener selectListener;
    /**
     * When set, records whose recorder has this user's id get the compact card; all other records
     * get the card with actions.
     */
    public UserProfile hostUser;

    private final Context context;
    private final PositionListener positionListener;
    private final ArrayList<TransferItem> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private OnCommentClickListener commentClickListener;
    private OnItemLongClickListener longClickListener;
    private UserNameSpans.UserSelectListener userClickListener;
    /**
     * Read only when the footer row is bound, so a change shows after the next notify.
     */
    private boolean showFooter;

    public UserActivitiesAdapter(Context context, PositionListener positionListener) {
        this.context = context;
        this.positionListener = positionListener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setCommentClickListener(OnCommentClickListener listener) {
        this.commentClickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setUserClickListener(UserNameSpans.UserSelectListener listener) {
        this.userClickListener = listener;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    /**
     * Returns the live list; changing it without a notify call leaves the RecyclerView out of step
     * with its data.
     */
    public List<TransferItem> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Replaces the rows with the given ones (the caller hands every row merged so far) and tells the list; a first page that is empty leaves one spacer row. */
    public void setItems(List<TransferItem> newItems, boolean firstPage) {
        items.clear();
        items.addAll(newItems);
        // The type -1 row becomes a blank view 1 px high; later pages that come back empty add no
        // spacer.
        if (firstPage && items.isEmpty()) {
            items.add(new TransferItem(-1));
        }
        notifyDataSetChanged();
    }

    /** Puts the updated record into the rows that show it. */
    public void updateSong(Record song) {
        // Every row with the same record id gets the new object, not only the first, and each is
        // redrawn.
        for (int i = 0; i < items.size(); i++) {
            Record r = items.get(i).resolveDetail();
            if (r != null && r.getId() == song.getId()) {
                items.get(i).setDetail(song);
                notifyItemChanged(i);
            }
        }
    }

    /** Opens the row of the record with this id, as a tap on it would. */
    public void openItemById(long recordId) {
        // Only the first matching row counts; nothing happens when no row holds the record or no
        // item listener is set.
        for (TransferItem item : items) {
            Record r = item.resolveDetail();
            if (r != null && r.getId() == recordId) {
                if (itemClickListener != null) {
                    itemClickListener.onSongSelected(r);
                }
                return;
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
        View view;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.load_more_footer, parent, false);
                return new Holder(view, null);
            // Spacer with no binder, so binding attaches only the click listeners to it.
            case -1:
                view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                return new Holder(view, null);
            case 2:
                view = inflater.inflate(R.layout.item_following_follwed_v2, parent, false);
                return new Holder(view, new FollowFeedHolder(view, context));
            // Both event activity types share one layout and binder.
            case 11:
            case 43:
                view = inflater.inflate(R.layout.item_following_event, parent, false);
                return new Holder(view, new EventFeedHolder(view));
            default:
                view = inflater.inflate(R.layout.item_following_sang_liked_played_v2, parent, false);
                return new Holder(view, new RecordFeedHolder(view, context));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final TransferItem item = items.get(position);
        Holder holder = (Holder) viewHolder;
        // The footer returns before any listener is attached, so tapping it does nothing.
        if (item.getType() == 0) {
            holder.itemView.setVisibility(showFooter ? View.VISIBLE : View.GONE);
            return;
        }
        if (holder.rowHolder instanceof FollowFeedHolder) {
            ((FollowFeedHolder) holder.rowHolder).bindFollow(item, userClickListener);
        } else if (holder.rowHolder instanceof EventFeedHolder) {
            ((EventFeedHolder) holder.rowHolder).bindEvent(item, userClickListener, null);
        } else if (holder.rowHolder instanceof RecordFeedHolder) {
            RecordFeedHolder recordHolder = (RecordFeedHolder) holder.rowHolder;
            // Example: with hostUser id 7, a record whose recorder id is 7 gets bindCompact;
            // recorder id 9, no recorder, no record or a null hostUser gives bindWithActions.
            if (hostUser != null && item.resolveDetail() != null && item.resolveDetail().recorder != null
                    && item.resolveDetail().recorder.getId() == hostUser.getId()) {
                recordHolder.bindCompact(item, userClickListener);
            } else {
                recordHolder.bindWithActions(item, userClickListener);
            }
            // The comment button is looked up in the inflated row and may be absent; its listener
            // captures this bind's item.
            View commentButton = holder.itemView.findViewById(R.id.commentButton);
            if (commentButton != null) {
                commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (commentClickListener != null) {
                            commentClickListener.onCommentClicked(item);
                        }
                    }
                });
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener == null) {
                    return;
                }
                // Type is checked first, so follow and event rows reach onItemClicked even when
                // resolveDetail would return a record.
                if (item.getType() == 2 || item.getType() == 11 || item.getType() == 43) {
                    itemClickListener.onItemClicked(item);
                } else if (item.resolveDetail() != null) {
                    itemClickListener.onSongSelected(item.resolveDetail());
                } else if (item.getFile() != null && item.getFile().entry instanceof Room && selectListener != null) {
                    selectListener.onSelected((Room) item.getFile().entry);
                } else {
                    itemClickListener.onItemClicked(item);
                }
            }
        });
        // Returning false when no listener handled the press leaves the long press unconsumed, so
        // the view's default handling goes on.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null && item.resolveDetail() != null) {
                    longClickListener.onItemLongClicked(item);
                    return true;
                }
                return false;
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        /**
         * Typed as Object because the binder classes differ; null for the footer and the spacer.
         */
        final Object rowHolder;

        Holder(View view, Object rowHolder) {
            super(view);
            this.rowHolder = rowHolder;
        }
    }
}

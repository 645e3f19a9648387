/*
 * A BaseAdapter that shows TransferItem entries as recording rows through RecordingItemHolder. The
 * list lives in a package-visible Vector that DuetListAdapter reads directly. clear, addItems,
 * removeRecord and updateRecord change it and then call notifyDataSetChanged. getLastRecord also
 * prunes id-0 records and notifies only when it removed something. Row taps go to the itemListener
 * set through setListeners or open the player, with an interstitial ad check first.
 */
package app.avatar2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.util.UserNameSpans;
import app.ads.InterstitialAdManager;
import app.model2.Record;
import java.util.Vector;

public class RecordingListAdapter extends BaseAdapter {

    /**
     * Position i in the list is element i here. Subclasses also read this vector and hand it to
     * the player.
     */
    Vector<TransferItem> items = new Vector<>();
    protected UserNameSpans.UserSelectListener playListener;
    protected OnItemClickListener itemListener;
    protected Context context;

    public RecordingListAdapter(Context context) {
        this.context = context;

    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
    /**
     * Removes records with id 0 that come before the first item whose detail is null, then returns
     * the last item's detail. Example: ids [0, 5, 0, null-detail, 0] become [5, null-detail, 0],
     * and the id-0 record at the end is returned. An empty list returns null.
     */
    public Record getLastRecord() {
        boolean modified = false;

        // Each pass removes one id-0 record and rescans from the start, because removing an
        // element shifts the later indexes.
        for (boolean removed = true; removed && (items.size() > 0); ) {

            removed = false;

            for (int i = 0; i < items.size(); ++i) {
                TransferItem item = items.elementAt(i);

                if (item.resolveDetail() != null) {
                    Record recordItem = item.resolveDetail();

                    if (recordItem.getId() == 0) {
                        items.removeElementAt(i);
                        modified = true;
                        removed = true;

                        break;
                    }
                } else {
                    // A null detail ends the pass without a removal, which also ends the outer
                    // loop, so records after it are never checked.
                    break;
                }
            }
        }

        if (modified) {
            notifyDataSetChanged();
        }

        return (items.size() > 0 ? items.lastElement().resolveDetail() : null);
    }
    /**
     * Only the first item whose id matches is removed. The adapter is notified even when nothing
     * matched.
     */
    public void removeRecord(Record record) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).resolveDetail() != null) {
                if (items.get(i).resolveDetail().getId() == record.getId()) {
                    items.remove(i);
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }
    /**
     * The given items are appended after the existing ones; duplicates are not checked.
     */
    public void addItems(Vector<TransferItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    /**
     * Either listener may be null. Rows read itemListener at tap time, and a null one makes more
     * and long-press taps do nothing.
     */
    public void setListeners(OnItemClickListener itemListener,
                             UserNameSpans.UserSelectListener playListener) {

        this.itemListener = itemListener;
        this.playListener = playListener;
    }
    /**
     * Only the security value is copied, and it is copied into every item whose id matches.
     */
    public void updateRecord(Record record) {

        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).resolveDetail() != null
                    && items.get(i).resolveDetail().getId() == record.getId()) {
                items.get(i).resolveDetail().security = record.security;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.elementAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id, so ids change when items are removed.
        return i;
    }

    /**
     * Reuses the holder tagged on a recycled view. Listeners are set again each time, so they
     * capture the item now at position i.
     */
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        RecordingItemHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_activity_recorded,
                    null);

            holder = new RecordingItemHolder(view);

            view.setTag(holder);
        } else {
            holder = (RecordingItemHolder) view.getTag();
        }

        final TransferItem item = (TransferItem) getItem(i);

        holder.bind(item);

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnItemClickListener listener = itemListener;

                if (listener != null) {
                    listener.onItemClick(item.resolveDetail());
                }
            }
        });
        // Long press does the same as the more button, and returning true keeps the plain click
        // from firing as well.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                OnItemClickListener listener = itemListener;

                if (listener != null) {
                    listener.onItemClick(item.resolveDetail());
                }

                return true;
            }
        });

        // Opens the player with the tapped record and the whole list unless the ad manager took
        // the tap. Any Throwable is printed instead of crashing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (InterstitialAdManager.getInstance().show()) {
                        return;
                    }
                    Activity host = (Activity) context;
                    PlayerActivity.startWithRecord(host, item.resolveDetail(), items);
                    host.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Called with the tapped row's resolved Record, which may be null if its TransferItem has no
     * detail.
     */
    public interface OnItemClickListener {
        void onItemClick(Record record);
    }
}

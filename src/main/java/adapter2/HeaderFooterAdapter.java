/*
 * Wraps another RecyclerView adapter with header and footer slots and keeps a visibility state for
 * each slot in two maps, one keyed by header index and one by footer index. Binding turns those
 * states into view visibility and item view types. Binding near the end of the list also starts an
 * infinite-scroll request. A flag blocks repeat requests, and a short AsyncTask posts the listener
 * call to the main thread, where the flag is cleared.
 */
package adapter2;

import android.os.AsyncTask;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;



public abstract class HeaderFooterAdapter extends me.henrytao.recyclerview.adapter.BaseAdapter implements me.henrytao.recyclerview.adapter.InfiniteAdapter {

    private boolean loading;

    private int loadThreshold;

    private boolean loadMoreEnabled = true;

    private Map<Integer, Integer> footerVisibility = new HashMap<>();

    private Map<Integer, Integer> headerVisibility = new HashMap<>();

    private me.henrytao.recyclerview.adapter.InfiniteAdapter.OnLoadMoreListener loadMoreListener;

    private List<Object> items = new ArrayList<>();

    public HeaderFooterAdapter(int footerCount, int headerCount, RecyclerView.Adapter adapter) {
        super(footerCount, headerCount, adapter);
    }

    // Footer positions are counted from the end of the list.
    private int resolvePosition (int position, HeaderFooter headerFooter) {
    // For 10 items, position 9 is footer 0 and position 7 is footer 2; header positions pass
    // through unchanged.
    return headerFooter == HeaderFooter.HEADER ? position : getItemCount() - position - 1;  }

    private Map<Integer, Integer> getVisibilities (HeaderFooter headerFooter) {
        return headerFooter == HeaderFooter.HEADER ? headerVisibility : footerVisibility;
    }

    public int getLoadThreshold () {
        return loadThreshold;
    }

    public int getVisibility (int position) {
        int visibility = getStateAt(resolvePosition(position, HeaderFooter.HEADER), HeaderFooter.HEADER);
        // View.VISIBLE is 0, so the footer map is consulted only when the header map reports
        // VISIBLE.
        visibility = visibility == 0 ? getStateAt(resolvePosition(position, HeaderFooter.FOOTER), HeaderFooter.FOOTER) : visibility;
        return visibility;
    }

    /**
     * Positions with no entry, or with a stored value other than INVISIBLE or GONE, read as
     * VISIBLE.
     */
    public int getStateAt (int position, HeaderFooter headerFooter) {
        int visibility = View.VISIBLE;
        Map<Integer, Integer> visibilities = getVisibilities(headerFooter);
        if (visibilities.containsKey(position)) {
            if (visibilities.get(position) == View.INVISIBLE) {
                visibility = View.INVISIBLE;
            } else if (visibilities.get(position) == View.GONE) {
                visibility = View.GONE;
            }
        }
        return visibility;
    }

    public boolean getLoadMoreEnabled () {
        return loadMoreEnabled;
    }

    public void setOnLoadMoreListener (me.henrytao.recyclerview.adapter.InfiniteAdapter.OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType (int position) {
        // A GONE slot in either map yields the BLANK view type instead of the wrapped adapter's
        // type.
        return getStateAt(position, HeaderFooter.HEADER) == View.GONE || getStateAt(resolvePosition(position, HeaderFooter.FOOTER), HeaderFooter.FOOTER) == View.GONE ?
                me.henrytao.recyclerview.adapter.BaseAdapter.ItemViewType.BLANK.getValue() :
                super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
        try {
            // INVISIBLE and GONE both hide the view as INVISIBLE here; GONE is handled separately
            // through the BLANK view type.
            holder.itemView.setVisibility(getVisibility(position) == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
            super.onBindViewHolder(holder, position);
        } catch (ClassCastException exception) {
            // Ignored
        }
        // Fires once the bound position is within the threshold of the last item: with 10 items
        // and a threshold of 2, positions 7 to 9 qualify, and with the default of 0 only position
        // 9 does. The loading flag allows one request at a time.
        if (getLoadMoreEnabled() && loadMoreListener != null && !loading && position >= getItemCount() - 1 - getLoadThreshold()) {
            loading = true;
            new LoadMoreTask(this, loadMoreListener).execute();
        }
    }

    /**
     * Does no background work and only moves the listener call to the main thread after the
     * current bind. Weak references let the adapter and listener be collected meanwhile, and then
     * the call is skipped.
     */
    private static class LoadMoreTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<me.henrytao.recyclerview.adapter.InfiniteAdapter> adapterRef;

        private final WeakReference<me.henrytao.recyclerview.adapter.InfiniteAdapter.OnLoadMoreListener> listenerRef;

        public LoadMoreTask (me.henrytao.recyclerview.adapter.InfiniteAdapter adapter, me.henrytao.recyclerview.adapter.InfiniteAdapter.OnLoadMoreListener listener) {
            this.adapterRef = new WeakReference<>(adapter);
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void onPostExecute (Void aVoid) {
            me.henrytao.recyclerview.adapter.InfiniteAdapter adapter = adapterRef.get();
            me.henrytao.recyclerview.adapter.InfiniteAdapter.OnLoadMoreListener listener = listenerRef.get();
            // The flag is cleared whenever the adapter is still reachable, even if the listener is
            // gone, so later binds can trigger again.
            if (adapter instanceof HeaderFooterAdapter) {
                ((HeaderFooterAdapter) adapter).loading = false;
            }
            if (adapter != null && listener != null) {
                listener.onReachThreshold(adapter);
            }
        }

        @Override
        protected Void doInBackground (Void... params) {
            return null;
        }
    }

}

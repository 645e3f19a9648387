// Stand-in for henrytao's recyclerview library (not served): wraps an adapter and adds header rows
// before and footer rows after its items.
package me.henrytao.recyclerview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Positions below headerCount are headers, those at or past headerCount plus the wrapped count are
 * footers, and the rest go to the wrapped adapter shifted down by headerCount. With 2 headers and
 * 5 items, position 7 binds footer index 0. The wrapped adapter's change events are passed on
 * shifted by headerCount, and a BLANK type gets a zero-size view that is never bound.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum ItemViewType {
        BLANK(Integer.MIN_VALUE + 1), FOOTER(Integer.MIN_VALUE + 2), HEADER(Integer.MIN_VALUE + 3);

        private final int value;

        ItemViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final int footerCount;
    private final int headerCount;
    private final RecyclerView.Adapter baseAdapter;

    public BaseAdapter(int footerCount, int headerCount, RecyclerView.Adapter baseAdapter) {
        this.footerCount = footerCount;
        this.headerCount = headerCount;
        this.baseAdapter = baseAdapter;
        if (baseAdapter != null) {
            baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart + BaseAdapter.this.headerCount, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + BaseAdapter.this.headerCount, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + BaseAdapter.this.headerCount, itemCount);
                }
            });
        }
    }

    public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int index);

    public abstract RecyclerView.ViewHolder onCreateFooterViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    public abstract void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int index);

    int baseCount() {
        return baseAdapter != null ? baseAdapter.getItemCount() : 0;
    }

    @Override
    public int getItemCount() {
        return headerCount + baseCount() + footerCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount) return ItemViewType.HEADER.getValue();
        if (position >= headerCount + baseCount()) return ItemViewType.FOOTER.getValue();
        return baseAdapter.getItemViewType(position - headerCount);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == ItemViewType.HEADER.getValue()) return onCreateHeaderViewHolder(inflater, parent, viewType);
        if (viewType == ItemViewType.FOOTER.getValue()) return onCreateFooterViewHolder(inflater, parent, viewType);
        if (viewType == ItemViewType.BLANK.getValue()) {
            View blank = new View(parent.getContext());
            blank.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            return new RecyclerView.ViewHolder(blank) {
            };
        }
        return baseAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < headerCount) {
            onBindHeaderViewHolder(holder, position);
        } else if (position >= headerCount + baseCount()) {
            onBindFooterViewHolder(holder, position - headerCount - baseCount());
        } else if (getItemViewType(position) != ItemViewType.BLANK.getValue()) {
            baseAdapter.onBindViewHolder(holder, position - headerCount);
        }
    }
}

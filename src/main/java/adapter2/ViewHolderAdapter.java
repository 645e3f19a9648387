/*
 * Fixes the wrapped adapter to exactly one header and one footer slot and sends their holder
 * creation to two abstract factories that receive no view type. Binding does nothing for either
 * slot, so header and footer content must be set when the holder is created.
 */
package adapter2;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewHolderAdapter extends HeaderFooterAdapter {

    public ViewHolderAdapter (RecyclerView.Adapter wrappedAdapter) {
        super(1, 1, wrappedAdapter);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder (LayoutInflater inflater, ViewGroup parent, int viewType) {
        return createHeaderViewHolder(inflater, parent);
    }

    @Override
    public void onBindHeaderViewHolder (RecyclerView.ViewHolder holder, int position) {
        // no-ops
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder (LayoutInflater inflater, ViewGroup parent, int viewType) {
        return createFooterViewHolder(inflater, parent);
    }

    @Override
    public void onBindFooterViewHolder (RecyclerView.ViewHolder holder, int position) {
        // no-ops
    }

    public abstract RecyclerView.ViewHolder createHeaderViewHolder (LayoutInflater inflater, ViewGroup parent);

    public abstract RecyclerView.ViewHolder createFooterViewHolder (LayoutInflater inflater, ViewGroup parent);

}

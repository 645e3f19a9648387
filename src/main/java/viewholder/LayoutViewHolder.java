package viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder whose row is just the given layout, inflated into the parent.
 */
public class LayoutViewHolder extends RecyclerView.ViewHolder {

    public LayoutViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
        super(inflater.inflate(layoutId, parent, false));
    }
}

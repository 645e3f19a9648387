package app.loading;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of the "loading more" row (item_loading) at the end of a list.
 */
public class LoadingHolder extends RecyclerView.ViewHolder {
    public LoadingHolder(View itemView) {
        super(itemView);
    }
}

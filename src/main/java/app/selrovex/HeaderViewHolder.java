/*
 * RecyclerView row holder for a header item; it looks up the space_header view in the row layout
 * and keeps it.
 */
package app.selrovex;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public View spaceView;

    public HeaderViewHolder(final View itemView) {
        super(itemView);
        this.spaceView = itemView.findViewById(R.id.space_header);
    }
}

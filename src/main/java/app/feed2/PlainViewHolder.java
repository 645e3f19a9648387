/*
 * RecyclerView holder that only wraps its item view and binds no data.
 */
package app.feed2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PlainViewHolder extends RecyclerView.ViewHolder {
  public PlainViewHolder(View itemView) {
    super(itemView);
  }
}

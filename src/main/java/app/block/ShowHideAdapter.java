/*
 * Drives a RecyclerView of ShowHideItem rows. Header and footer rows show a title only, a delete
 * row shows a button that reports to listener, and other rows show an icon, title and checkbox. A
 * TYPE_ITEM row acts as a select-all switch: toggling it copies its checked state to every
 * selectable item and refreshes the list, and while the first one is checked, selectable rows are
 * dimmed and disabled. The locked flag dims and disables all non-header rows when they are bound.
 */
package app.block;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import app.callbacks.StatusCallback;

import java.util.ArrayList;

public class ShowHideAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, so checked changes are visible to the caller; setItems must run before
     * the list is counted.
     */
    ArrayList<ShowHideItem> items;

    /**
     * Read only in bind, so a change shows once rows are rebound.
     */
    public boolean locked = false;

    /**
     * Gets onStatus(1, null) from a delete row's button, so it must be set before one is pressed.
     */
    public StatusCallback listener;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ShowHideItem item = items.get(position);
        // 0 = header/footer row, 1 = regular item row
        if (item.type == ShowHideItem.TYPE_HEADER || item.type == ShowHideItem.TYPE_FOOTER) {
            return 0;
        } else return 1;
    }

    /**
     * The first TYPE_ITEM row is the select-all switch; with none, the result is false.
     */
    boolean isSelectAllChecked() {
        for (ShowHideItem item : items) {
            if (item.type == ShowHideItem.TYPE_ITEM) {
                return item.checked;
            }
        }
        return false;
    }

    void onDeleteNowClicked() {
        this.listener.onStatus(1, null);
    }

    public void setItems(ArrayList<ShowHideItem> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShowHideItem item = items.get(position);
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.showhide_segment, null);
            return new ItemViewHolder(layout);
        } else if (viewType == 1) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.showhide_item, null);
            return new ItemViewHolder(layout);
        }
        return null;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }


        ShowHideItem item;

        /**
         * Views are recycled, so each bind resets the enabled state, alpha and visibility that an
         * earlier bind may have changed; header and footer rows return after setting the title and
         * get no click listener.
         */
        public void bind(ShowHideItem item) {
            this.item = item;

            // header/footer
            if (item.type == ShowHideItem.TYPE_HEADER || item.type == ShowHideItem.TYPE_FOOTER) {
                TextView title = itemView.findViewById(R.id.ac_item_title);
                title.setText(item.title);
                return;
            }

            // cell content
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChecked();
                }
            });

            ImageView icon = itemView.findViewById(R.id.ac_item_icon);
            TextView title = itemView.findViewById(R.id.ac_item_title);
            AppCompatCheckBox cb = itemView.findViewById(R.id.ac_item_cb);
            TextView desc = itemView.findViewById(R.id.ac_item_desc);
            TextView deleteNow = itemView.findViewById(R.id.ac_item_deletenow);

            if (!locked) {
                itemView.setEnabled(true);
                itemView.setAlpha(1.0f);
                if (cb != null) cb.setEnabled(true);
                deleteNow.setEnabled(true);
            }
            deleteNow.setVisibility(View.GONE);
            if (cb != null) cb.setVisibility(View.VISIBLE);

            if (item.type == ShowHideItem.TYPE_ITEM) {
                desc.setVisibility(View.VISIBLE);
                icon.setImageResource(item.iconRes);
                title.setText(item.title);
                desc.setText(item.description);
            } else if (item.type == ShowHideItem.TYPE_DELETE) {
                deleteNow.setVisibility(View.VISIBLE);
                deleteNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteNowClicked();
                    }
                });
                title.setText(item.title);
                icon.setImageResource(item.iconRes);
                cb.setVisibility(View.GONE);
            } else {
                desc.setVisibility(View.GONE);

                // if select all are checked, disable all items
                if (isSelectAllChecked()) {
                    itemView.setEnabled(false);
                    itemView.setAlpha(0.4f);
                    // Every row reaching here is dimmed, but only selectable rows (type 1 to 1999)
                    // get their checkbox disabled.
                    if (cb != null && item.isSelectable()) {
                        cb.setEnabled(false);
                    }
                }

                // An iconRes of 0 or less clears any image left from a recycled row.
                if (item.iconRes > 0) {
                    icon.setImageResource(item.iconRes);
                    title.setText(item.title);
                    desc.setText(item.description);
                } else {
                    icon.setImageDrawable(null);
                    title.setText(item.title);
                }
            }

            // The checkbox is set before the listener is attached; a listener left from an earlier
            // bind is this same object and already reads the new item.
            if (cb != null) {
                cb.setChecked(item.checked);
                cb.setOnCheckedChangeListener(checkListener);
            }

            // Runs last so it overrides the enabling at the top.
            if (ShowHideAdapter.this.locked) {
                itemView.setEnabled(false);
                itemView.setAlpha(0.4f);
                if (cb != null) cb.setEnabled(false);
                deleteNow.setEnabled(false);
            }

        }

        CompoundButton.OnCheckedChangeListener checkListener =

                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.checked = isChecked;

                        if (item.type == ShowHideItem.TYPE_ITEM) {

                            for (ShowHideItem item : ShowHideAdapter.this.items) {
                                if (item.isSelectable()) {
                                    item.checked = ItemViewHolder.this.item.checked;
                                }
                            }

                            // Posted, not run at once: this listener can fire from setChecked
                            // inside bind, and RecyclerView rejects notifyDataSetChanged while
                            // computing a layout.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            }, 100);
                        }
                    }
                };


        /**
         * Flipping the checkbox fires checkListener, which already copies the state and posts a
         * delayed refresh; this method copies again and refreshes at once. Without a checkbox,
         * item.checked is unchanged, yet a TYPE_ITEM row still pushes its current value to the
         * selectable rows.
         */
        void toggleChecked() {
            AppCompatCheckBox checkBox = itemView.findViewById(R.id.ac_item_cb);

            if (checkBox != null) {
                checkBox.setChecked(!checkBox.isChecked());
                this.item.checked = checkBox.isChecked();
            }
            if (this.item.type == ShowHideItem.TYPE_ITEM) {
                for (ShowHideItem item : ShowHideAdapter.this.items) {
                    if (item.isSelectable()) {
                        item.checked = this.item.checked;
                    }
                }
                notifyDataSetChanged();
            }
        }


    }
}

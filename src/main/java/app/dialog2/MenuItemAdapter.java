/*
 * Shows the actions offered for a room or a performance Record as rows, each with a label and an
 * icon. getCount recomputes the action codes into items through collectActions on every call.
 * getView and getAction then read items by position, so they depend on an earlier getCount. The
 * Room constructor yields room actions; the Record constructor yields performance actions, with
 * pinning gated by allowPin. countActions returns the same count without needing an adapter
 * instance.
 */
package app.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.HelveticaNeueTextView;

import java.util.ArrayList;

import app.model2.Record;
import app.model2.Room;
import v9.AppConfig;

public class MenuItemAdapter extends BaseAdapter {
    /**
     * Action codes refilled by each getCount, in display order. Positions passed to getView and
     * getAction index into this list.
     */
    ArrayList<Integer> items = new ArrayList<>();
    private boolean allowPin = false;
    private LayoutInflater inflater;
    private Room room;
    private Record record;

    /**
     * Holds a row's text and image views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        HelveticaNeueTextView textView;
        ImageView imageView;

        ViewHolder() {
        }
    }

    /**
     * Record menu. allowPin goes to collectActions and decides whether action 12 can appear.
     * room stays null, so getCount takes the performance branch.
     */
    public MenuItemAdapter(Context context, Record record, boolean allowPin) {
        this.inflater = LayoutInflater.from(context);
        this.record = record;
        this.allowPin = allowPin;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int index) {
        return Integer.valueOf(index);
    }

    /**
     * Maps a position to its action code. It throws IndexOutOfBoundsException if no getCount has
     * filled items up to that index.
     */
    public int getAction(int index) {
        return this.items.get(index).intValue();
    }

    @Override
    public int getCount() {
        // Recomputed on every call, so changes to the current profile or the record appear on the
        // next layout pass. The room is used whenever it is set.
        Room room = this.room;
        if (room != null) {
            collectActions(room, this.allowPin, this.items);
        } else {
            collectActions(this.record, this.allowPin, this.items);
        }
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            row = this.inflater.inflate(R.layout.menu_grid_item, parent, false);
            holder = new ViewHolder();
            holder.textView = row.findViewById(R.id.text_view);
            holder.imageView = row.findViewById(R.id.image_view);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        Context ctx = parent.getContext();
        // Every code that collectActions can add (1, 2, 3, 4, 6, 9, 10, 11, 12, 14, 15) has a case
        // below.
        int action = this.items.get(position).intValue();
        switch (action) {
            case 1:
                holder.textView.setText(ctx.getString(R.string.sheet_sing));
                holder.imageView.setImageResource(R.drawable.section_sheet_sing2x);
                break;
            case 2:
                holder.textView.setText(ctx.getString(R.string.sheet_sing_later));
                holder.imageView.setImageResource(R.drawable.section_sheet_later2x);
                break;
            case 3:
                holder.textView.setText(ctx.getString(R.string.sheet_sang));
                holder.imageView.setImageResource(R.drawable.section_sheet_sang2x);
                break;
            case 4:
                holder.textView.setText(ctx.getString(R.string.sheet_flag));
                holder.imageView.setImageResource(R.drawable.section_sheet_flag2x);
                break;
            case 6:
                holder.textView.setText(ctx.getString(R.string.sheet_edit));
                holder.imageView.setImageResource(R.drawable.section_sheet_edit3x);
                break;
            case 9:
                holder.textView.setText(ctx.getString(R.string.sheet_duet));
                holder.imageView.setImageResource(R.drawable.section_sheet_sing_couple2x);
                break;
            case 10:
                holder.textView.setText(ctx.getString(R.string.sheet_duet_invite));
                holder.imageView.setImageResource(R.drawable.section_sheet_duet_invite2x);
                break;
            case 11:
                holder.textView.setText(ctx.getString(R.string.sheet_delete));
                holder.imageView.setImageResource(R.drawable.section_sheet_delete3x);
                break;
            // Action 12 is only added in the performance branches of collectActions, so record is
            // non-null here. The label switches between pin and unpin on isPinned.
            case 12:
                if (!this.record.isPinned) {
                    holder.textView.setText(ctx.getString(R.string.sheet_pin));
                    holder.imageView.setImageResource(R.drawable.section_sheet_pin2x);
                    break;
                } else {
                    holder.textView.setText(ctx.getString(R.string.sheet_unpin));
                    holder.imageView.setImageResource(R.drawable.section_sheet_unpin2x);
                    break;
                }
            case 14:
                holder.textView.setText(ctx.getString(R.string.sheet_complete_duet));
                holder.imageView.setImageResource(R.drawable.section_sheet_sing2x);
                break;
            case 15:
                holder.textView.setText(ctx.getString(R.string.invite_friend));
                holder.imageView.setImageResource(R.drawable.section_sheet_invite);
                break;
        }
        return row;
    }

    /**
     * Room menu. record stays null and allowPin false, so action 12 is never offered.
     */
    public MenuItemAdapter(Context context, Room room) {
        this.inflater = LayoutInflater.from(context);
        this.room = room;
    }

    // Fills the list with the action codes offered for a room or a performance.
    static int collectActions(Object item, boolean allowPin, ArrayList actions) {
        Room room;
        Record record;
        // The list is cleared first, so afterwards the caller's list holds only this call's codes.
        actions.clear();
        if (item instanceof Room) {
            room = (Room) item;
            record = null;
        } else {
            record = (Record) item;
            room = null;
        }
        if (room != null) {
            actions.add(15);
            if (!AppConfig.getCurrentProfile().isCurrentRoomOwner(room)) {
                actions.add(4);
            }
        } else if (record.isMaster) {
            // A master record by the current user yields 10, 6, 12, 3 when allowPin is true, and
            // 10, 6, 3 when it is false. Anyone else gets 14, 2, 3, 4.
            if (record.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
                actions.add(10);
                actions.add(6);
                if (allowPin) {
                    actions.add(12);
                }
                actions.add(3);
            } else {
                actions.add(14);
                actions.add(2);
                actions.add(3);
                actions.add(4);
            }
        } else if (record.getId() == 0) {
            actions.add(2);
            actions.add(3);
            actions.add(4);
        } else if (record.getId() == -1) {
            actions.add(14);
            actions.add(3);
            actions.add(11);
            actions.add(4);
        } else {
            actions.add(1);
            actions.add(9);
            if (record.recorder != null) {
                if (record.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
                    actions.add(6);
                } else {
                    actions.add(2);
                }
            } else {
                actions.add(2);
            }
            if (record.recorder != null) {
                // Flag (4) is added instead of pin unless the current user is the recorder and
                // allowPin is true.
                if (record.recorder.getId() != AppConfig.getCurrentProfile().user.getId() || !allowPin) {
                    actions.add(4);
                } else {
                    actions.add(12);
                }
            } else {
                actions.add(4);
            }
        }
        return actions.size();
    }

    /**
     * Counts using a throwaway list, so no adapter's items are changed.
     */
    public static int countActions(Object item, boolean allowPin) {
        ArrayList actions = new ArrayList();
        collectActions(item, allowPin, actions);
        return actions.size();
    }
}

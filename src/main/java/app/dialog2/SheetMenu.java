/*
 * Fills a container with one button per action for a room and reports taps to a listener, passing
 * along a DialogPlus. populate calls loadActions, which fills actions through collectActions. It
 * then picks a layout by the number of codes, hides unused slots, attaches the body and binds each
 * code's label, icon and click handler in order. The only constructor takes a room, so record
 * stays null and allowPin stays false. listener and target are public and are read when an icon is
 * tapped, not when populate runs.
 */
package app.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import audio.DisplayUtils;
import com.orhanobut.dialogplus.DialogPlus;
import app.model2.Record;
import app.model2.Room;
import v9.AppConfig;

public class SheetMenu {
    /**
     * Action codes in display order. Entry i is bound to the i-th slot id in populate.
     */
    ArrayList<Integer> actions = new ArrayList<>();
    private boolean allowPin = false;
    /**
     * Must be assigned before any icon is tapped, because the click handler calls it without a
     * null check.
     */
    public ActionListener listener;
    private LayoutInflater m_inflater;
    private Room room;
    private Record record;
    /**
     * Passed to the listener with each tap. It is read at tap time, so it may be assigned after
     * populate.
     */
    public DialogPlus target;

    public interface ActionListener {
        void onActionSelected(DialogPlus dialog, int action);
    }

    public SheetMenu(Context context, Room room) {
        this.m_inflater = LayoutInflater.from(context);
        this.room = room;
    }

    /**
     * Clears and refills actions, then returns the new size. The room is used whenever it is set.
     */
    public int loadActions() {
        Room room = this.room;
        if (room != null) {
            collectActions(room, this.allowPin, this.actions);
        } else {
            collectActions(this.record, this.allowPin, this.actions);
        }
        return this.actions.size();
    }

    public void populate(ViewGroup parent) {
        int resource;
        loadActions();
        // Five codes use menu_body5, four use menu_body4, and any other count uses menu_body3. A
        // room yields one or two codes, so rooms land on menu_body3. For example, a non-owner gets
        // [15, 4]: two codes, with slot 3 and spacer 2 hidden.
        if (this.actions.size() == 5) {
            resource = R.layout.menu_body5;
        } else if (this.actions.size() == 4) {
            resource = R.layout.menu_body4;
        } else {
            resource = R.layout.menu_body3;
        }
        // Inflated with attachToRoot false, so the body joins parent only through the addView call
        // below.
        View view = this.m_inflater.inflate(resource, parent, false);
        if (resource == R.layout.menu_body3) {
            // Hidden slots and spacers take no room. With two actions, slot 3
            // and spacer 2 go. With one, slots 2 and 3 and both spacers go.
            if (this.actions.size() == 2) {
                view.findViewById(R.id.menu_space2).setVisibility(View.GONE);
                view.findViewById(R.id.menu_item3).setVisibility(View.GONE);
            } else if (this.actions.size() == 1) {
                view.findViewById(R.id.menu_space2).setVisibility(View.GONE);
                view.findViewById(R.id.menu_item3).setVisibility(View.GONE);
                view.findViewById(R.id.menu_space1).setVisibility(View.GONE);
                view.findViewById(R.id.menu_item2).setVisibility(View.GONE);
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) DisplayUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Attached after the unused slots are hidden and before the loop binds content to the
        // slots.
        parent.addView(view);
        Context ctx = parent.getContext();
        // Slot ids in display order. The loop indexes this array by action position, so a sixth
        // code would run past its end.
        int[] menuIds = {R.id.menu_item1, R.id.menu_item2, R.id.menu_item3, R.id.menu_item4, R.id.menu_item5};
        for (int i = 0; i < this.actions.size(); i++) {
            // A final copy, so each click handler captures its own iteration's code.
            final int action = this.actions.get(i).intValue();
            View menuItem = view.findViewById(menuIds[i]);
            TextView textView = menuItem.findViewById(R.id.text_view);
            ImageView imageView = menuItem.findViewById(R.id.image_view);
            // Only the image view gets a click listener here; the label has none.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SheetMenu.this.listener.onActionSelected(SheetMenu.this.target, action);
                }
            });
            // The code is also stored as an Integer tag on the image, so it can be read back from
            // the view itself.
            imageView.setTag(Integer.valueOf(action));
            switch (action) {
                case 1:
                    textView.setText(ctx.getString(R.string.sheet_sing));
                    imageView.setImageResource(R.drawable.section_sheet_sing2x);
                    break;
                case 2:
                    textView.setText(ctx.getString(R.string.sheet_sing_later));
                    imageView.setImageResource(R.drawable.section_sheet_later2x);
                    break;
                case 3:
                    textView.setText(ctx.getString(R.string.sheet_sang));
                    imageView.setImageResource(R.drawable.section_sheet_sang2x);
                    break;
                case 4:
                    textView.setText(ctx.getString(R.string.sheet_flag));
                    imageView.setImageResource(R.drawable.section_sheet_flag2x);
                    break;
                case 6:
                    textView.setText(ctx.getString(R.string.sheet_edit));
                    imageView.setImageResource(R.drawable.section_sheet_edit3x);
                    break;
                case 9:
                    textView.setText(ctx.getString(R.string.sheet_duet));
                    imageView.setImageResource(R.drawable.section_sheet_sing_couple2x);
                    break;
                case 10:
                    textView.setText(ctx.getString(R.string.sheet_duet_invite));
                    imageView.setImageResource(R.drawable.section_sheet_duet_invite2x);
                    break;
                case 11:
                    textView.setText(ctx.getString(R.string.sheet_delete));
                    imageView.setImageResource(R.drawable.section_sheet_delete3x);
                    break;
                // Action 12 only comes from performance branches, so record must be non-null when
                // this case runs.
                case 12:
                    if (!this.record.isPinned) {
                        textView.setText(ctx.getString(R.string.sheet_pin));
                        imageView.setImageResource(R.drawable.section_sheet_pin2x);
                        break;
                    } else {
                        textView.setText(ctx.getString(R.string.sheet_unpin));
                        imageView.setImageResource(R.drawable.section_sheet_unpin2x);
                        break;
                    }
                case 14:
                    textView.setText(ctx.getString(R.string.sheet_complete_duet));
                    imageView.setImageResource(R.drawable.section_sheet_sing2x);
                    break;
                case 15:
                    textView.setText(ctx.getString(R.string.invite_friend));
                    imageView.setImageResource(R.drawable.section_sheet_invite);
                    break;
            }
        }
    }

    // Fills the list with the action codes offered for a room or a performance.
    static int collectActions(Object item, boolean allowPin, ArrayList actions) {
        Room room;
        Record record;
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
            // For the recorder: 10, 6, then 12 only if allowPin, then 3. For other users: 14, 2,
            // 3, 4.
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
            // General case. For example, a record with no recorder gives 1, 9, 2, 4.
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
}

/*
 * Lists the actions available on one comment and maps each row position to an action code. The
 * constructor decides which rows exist by comparing the comment's author, and the author of the
 * comment's record, with the current profile's user. It stores a position for each offered action
 * and -1 for each one left out. getView draws the label and icon for a position, and getItemType
 * turns that same position into the code handed back to the menu's listener.
 */
package app.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.HelveticaNeueTextView;

import app.model2.Comment;
import v9.AppConfig;
public class CommentMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    Comment comment;
    int itemCount;
    /**
     * Row positions for each action, where -1 marks an action that is not offered; -1 never
     * matches a real position. Reply is always at 0.
     */
    int editIndex;
    int copyIndex;
    int flagIndex;
    int deleteIndex;
    int replyIndex;

    public CommentMenuAdapter(Context context, Comment m) {
        inflater = LayoutInflater.from(context);
        this.comment = m;

        editIndex = -1;
        deleteIndex = -1;
        flagIndex = -1;
        replyIndex = 0;

        // For the user's own comment the rows are reply, edit, copy and delete (4 rows). For
        // someone else's comment they are reply, copy and flag (3 rows), plus delete at position 3
        // when the current user recorded the track the comment belongs to.
        if (comment.user.getId() == AppConfig.getCurrentProfile().user.getId()) {
            // 0: reply
            editIndex = 1;
            copyIndex = 2;
            deleteIndex = 3;
            itemCount = 4;
        } else { // display report comment
            // 0: reply
            copyIndex = 1;
            flagIndex = 2;
            itemCount = 3;
            // Each link in the chain is checked for null before the ids are compared, so a comment
            // without a record or recorder gets no delete row.
            if (comment.record != null
                    && comment.record.recorder != null
                    && comment.record.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
                // display "delete" to the track's author. 
                deleteIndex = 3;
                itemCount = 4;
            }
        }
    }

    /**
     * The codes are reply 0, edit 1, delete 2, flag 3 and copy 4. For example, on another user's
     * comment position 2 matches flagIndex and yields 3. Any unmatched position falls back to 0,
     * the reply code.
     */
    public int getItemType(int position) {
        if (position == replyIndex)
            return 0;
        if (position == editIndex)
            return 1;
        if (position == copyIndex)
            return 4;
        if (position == deleteIndex)
            return 2;
        if (position == flagIndex)
            return 3;
        return 0;
    }


    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position; callers identify rows through getItemType, not through
        // this object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Reuses a recycled row and its cached holder when one is passed in, so the id lookups run
        // only once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_body_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (HelveticaNeueTextView) convertView.findViewById(R.id.text_view);
            holder.iconView = (ImageView) convertView.findViewById(R.id.image_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Context context = parent.getContext();

        if (position == replyIndex) {
            holder.textView.setText(context.getString(R.string.sheet_comment_reply));
            holder.iconView.setImageResource(R.drawable.section_sheet_reply2x);
        } else if (position == editIndex) {
            holder.textView.setText(context.getString(R.string.sheet_comment_edit));
            holder.iconView.setImageResource(R.drawable.section_sheet_edit3x);
        } else if (position == copyIndex) {
            holder.textView.setText(context.getString(R.string.sheet_comment_copy));
            holder.iconView.setImageResource(R.drawable.section_sheet_copy2x);
        } else if (position == deleteIndex) {
            holder.textView.setText(context.getString(R.string.sheet_comment_delete));
            holder.iconView.setImageResource(R.drawable.section_sheet_delete3x);
        } else if (position == flagIndex) {
            holder.textView.setText(context.getString(R.string.sheet_comment_flag));
            holder.iconView.setImageResource(R.drawable.section_sheet_flag2x);
        }
        return convertView;
    }    static class ViewHolder {
        HelveticaNeueTextView textView;
        ImageView iconView;
    }



}

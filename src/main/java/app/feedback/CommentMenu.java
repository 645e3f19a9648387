/*
 * Shows a bottom-sheet menu of actions for one comment using DialogPlus. CommentMenuAdapter
 * supplies the rows, and the footer's cancel view closes the sheet. Picking a row dismisses the
 * sheet and reports the adapter's type code, together with the comment, to the caller's listener.
 * The activity from the most recent call is kept in a static field until that same menu is
 * dismissed.
 */
package app.feedback;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;

import com.tortefen.mykara.R;

import app.model2.Comment;
public class CommentMenu {

    /**
     * Holds the activity passed to show while its menu is open.
     */
    static Activity activity;

    public interface MenuItemListener {
        void onItemSelected(final int type, final Comment comment);
    }
    
    public static void show(final Comment comment, Activity activity, final MenuItemListener listener) {
        // Overwrites any activity held from an earlier call. The local copy on the next line lets
        // the dismiss handler tell whether a newer call has replaced it since.
        CommentMenu.activity = activity;
        final Activity shownActivity = activity;
            final CommentMenuAdapter adapter = new CommentMenuAdapter(activity, comment);
            final ListHolder layoutType = new ListHolder();

            OnItemClickListener onMenuItemClickListener = new OnItemClickListener() {
                @Override
                public void onItemClick(DialogPlus bottomMenu, Object item, View view, int position) {
                    // The sheet is closed before the listener runs, so a listener that opens
                    // another dialog or screen does so after this one is gone.
                    bottomMenu.dismiss();
                    listener.onItemSelected(adapter.getItemType(position), comment);
                }
            };

            OnClickListener onMenuViewClickListener = new OnClickListener() {
                @Override
                public void onClick(DialogPlus bottomMenu, View view) {
                    if (view.getId() == R.id.rlCancel) {
                        bottomMenu.dismiss();
                    }
                }
            };
            DialogPlus.newDialog(activity).setContentHolder(layoutType).setFooter(R.layout.menu_footer).setCancelable(true)
                    .setAdapter(adapter).setOnItemClickListener(onMenuItemClickListener).setOnClickListener(onMenuViewClickListener)
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogPlus dialog) {
                            // Clears the static field only if it still refers to this call's
                            // activity, so dismissing an older menu leaves a newer menu's activity
                            // in place.
                            if (CommentMenu.activity == shownActivity) {
                                CommentMenu.activity = null;
                            }
                        }
                    })
                    .setContentWidth(LayoutParams.MATCH_PARENT).setContentHeight(LayoutParams.WRAP_CONTENT).create().show();
        }

}

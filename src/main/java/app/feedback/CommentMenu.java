package app.feedback;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import menu.BottomMenu;
import menu.MenuLayoutType;
import menu.OnMenuItemClickListener;
import menu.OnMenuViewClickListener;

import com.tortefen.mykara.R;

import app.model2.Comment;
public class CommentMenu {

    /**
     * Holds the last activity passed to show.
     */
    static Activity activity;

    public interface MenuItemListener {
        void onItemSelected(final int type, final Comment comment);
    }
    
    public static void show(final Comment comment, Activity activity, final MenuItemListener listener) {
        CommentMenu.activity = activity;
            final CommentMenuAdapter adapter = new CommentMenuAdapter(activity, comment);
            // The layout is sized to the row count, which is 3 or 4.
            final MenuLayoutType layoutType = new MenuLayoutType(adapter.getCount());

            OnMenuItemClickListener onMenuItemClickListener = new OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(BottomMenu bottomMenu, Object item, View view, int position) {
                    // The menu is dismissed before the listener runs. The listener receives the
                    // action type from getItemType, not the row position.
                    bottomMenu.dismiss();
                    listener.onItemSelected(adapter.getItemType(position), comment);
                }
            };

            OnMenuViewClickListener onMenuViewClickListener = new OnMenuViewClickListener() {
                @Override
                public void onMenuViewClick(BottomMenu bottomMenu, View view) {
                    // Only the footer's cancel view closes the menu here.
                    if (view.getId() == R.id.rlCancel) {
                        bottomMenu.dismiss();
                    }
                }
            };
            BottomMenu.create(activity).setLayoutType(layoutType).setFooterLayout(R.layout.menu_footer).setCancelable(true)
                    .setAdapter(adapter).setOnItemClickListener(onMenuItemClickListener).setOnViewClickListener(onMenuViewClickListener)
                    .setWidth(LayoutParams.MATCH_PARENT).setHeight(LayoutParams.WRAP_CONTENT).build().show();
        }

}

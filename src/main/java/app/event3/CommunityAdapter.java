/*
 * Adapts a list of Activity2 feed items to a ListView, choosing one of three row layouts from each
 * item's type. getItemViewType maps the type to a layout. getView inflates or reuses a
 * NotificationCell for plain and duet-invite rows and hands fame rows to bindFamousView with a
 * FameNotificationHolder. Clicks on the item, avatar, title and follow check are forwarded to the
 * listeners given to the setters. The UserItemListener from the constructor is passed to each
 * NotificationCell bind.
 */
package app.event3;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortefen.mykara.R;

import app.model2.Achievement;
import app.model2.Activity2;
import app.model2.UserProfile;
import app.util.UserNameSpans;

import java.util.Vector;

public class CommunityAdapter extends BaseAdapter {
    private Vector<Activity2> items = new Vector<>();
    private Activity activity;
    private UserProfile currentUser = null;
    private UserNameSpans.UserItemListener itemListener;
    private UserClickListener userClickListener;
    private FeedItemListener feedListener;

    public interface InviteClickListener {
        void onInviteClick(int position);
    }

    private InviteClickListener inviteListener;

    public interface FeedItemListener {
        void onItemClick2(Activity2 item);
    }

    public CommunityAdapter(Activity activity, UserNameSpans.UserItemListener itemListener) {
        this.activity = activity;
        this.itemListener = itemListener;
    }

    /**
     * Handles rows of view type 3. ListView only hands back a recycled view of the same type, so a
     * reused view here already carries a FameNotificationHolder tag. A click forwards the item
     * only when feedListener is set.
     */
    View bindFamousView(final int position, View view, View parent) {

        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_community_famenew, null);
            FameNotificationHolder cell = new FameNotificationHolder(view, activity);
            view.setTag(cell);
        }
        FameNotificationHolder cell = (FameNotificationHolder) view.getTag();
        final Activity2 act = (Activity2) getItem(position);
        final Achievement achievement = (Achievement) act.entry;
        cell.bind(act);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedListener != null) feedListener.onItemClick2(act);
            }
        });
        return view;
    }


    /**
     * The adapter's own Vector is refilled with the elements of the given vector, so later changes
     * to the caller's vector are not seen.
     */
    public void setItems(Vector<Activity2> vector) {
        this.items.clear();
        this.items.addAll(vector);
        notifyDataSetChanged();
    }

    public void setInviteListener(InviteClickListener inviteClickListener) {
        this.inviteListener = inviteClickListener;
    }

    public void setFeedListener(FeedItemListener feedListener) {
        this.feedListener = feedListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The types returned are 1, 2 and 3, and each must be below this count, so the count has
        // to stay above 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Activity2 act = (Activity2) getItem(position);
        // Type 21 uses the duet-invite layout only when it has a non-empty message. With a null or
        // empty message it falls through to type 1, as does any type other than 61, 62 and 63.
        if (act.type == 21 && act.message != null && act.message.length() > 0) {
            return 2;
        }
        if (act.type == 61 || act.type == 63 || act.type == 62)
            return 3;
        return 1;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (getItemViewType(position) == 3) {
            return bindFamousView(position, view, viewGroup);
        }
        NotificationCell cell = null;
        // A new view is inflated for type 1 or type 2. A recycled view comes from the same type
        // and already carries its NotificationCell.
        if (view == null) {
            if (getItemViewType(position) == 1)
                view = LayoutInflater.from(activity).inflate(R.layout.item_community1, null);
            else if (getItemViewType(position) == 2)
                view = LayoutInflater.from(activity).inflate(R.layout.item_community_duet_invite, null);

            cell = new NotificationCell(view, activity);
            view.setTag(cell);
        } else {
            cell = (NotificationCell) view.getTag();
        }
        final Activity2 item = (Activity2) getItem(position);
        cell.bind(item, itemListener);
        // Listeners are attached again on each bind so that a recycled cell reports the position
        // and item it now shows.
        cell.followCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position, not the item, is passed to the invite listener.
                inviteListener.onInviteClick(position);
            }
        });

        cell.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userClickListener != null) {
                    userClickListener.onUserClick(item.user);
                }
            }
        });

        // Taps on the row body and on the title both forward the same item to feedListener, and
        // are ignored when none is set.
        cell.cellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedListener != null) feedListener.onItemClick2(item);
            }
        });
        cell.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedListener != null) feedListener.onItemClick2(item);
            }
        });

        return view;
    }

    public interface UserClickListener {
        void onUserClick(UserProfile user);
    }

    public void setUserClickListener(UserClickListener userClickListener) {
        this.userClickListener = userClickListener;
    }
}

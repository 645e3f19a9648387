/*
 * Binds a list of UserItem rows to a RecyclerView grid, where each row's view type picks its
 * layout: 1 is a header with two buttons, 2 is a user card and 3 is a load-more footer. The owning
 * screen feeds pages in through appendItems and toggles the footer with setShowLoadMore, while
 * getSpanSize lets its GridLayoutManager stretch the header and footer across a whole row. Tapping
 * a card's checkbox stores the new state on the item and sends a follow or unfollow request. The
 * request's callback then updates the item's pending flag and follower count and redraws that row.
 * Header taps, card taps and chat taps are passed on to listeners or to the chat service.
 */
package findfriend;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import app.util.NetworkUtils;
import app.util.ToastHelper;

import app.util2.AppHelper;

import app.chat.FirebaseChatService;

import app.event.ValueHolder;

import app.feed2.EmptyViewHolder;

import app.friends.AccountSelectListener;
import app.friends.UserItem;

import app.model2.BaseModel;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The context given to the constructor is cast to Activity for requests, toasts and chat, so it
 * must be an Activity.
 */
public class FindFriendsAdapter extends RecyclerView.Adapter {

    /**
     * Implemented by the screen to react to header buttons: onHeaderClick receives 0 from
     * nearbyButton and 1 from facebookButton.
     */
    public interface HeaderClickListener {
        public void onHeaderClick(int type);
    }

    /**
     * Rows in display order. setShowLoadMore keeps the type 3 footer only as the last row, and
     * appendItems drops one from the end of each incoming page.
     */
    private List<UserItem> items;
    private Context context;
    /**
     * Notified when a user card is tapped; if it is left null, card taps do nothing.
     */
    private AccountSelectListener itemListener;
    /**
     * Must be set before a header row is bound and tapped, since the header click handlers call it
     * without a null check.
     */
    private HeaderClickListener headerListener;
    public FindFriendsAdapter(Context context){
        this.items = new ArrayList<UserItem>();
        this.context = context;
    }

    /**
     * Sends action code 2 for userId on behalf of the current profile. On success it posts a
     * ValueHolder(16) event, sets pending to the checkbox state held in flagged and adds one
     * follower. On a server error it shows the error text and sets pending to the opposite of
     * flagged. In both cases checked is cleared and the row at position is rebound.
     */
    private void followUser(final UserItem item, String userId, final int position) {
        if (NetworkUtils.isNetworkAvailable(this.context)) {
            UserProfile profile = new UserProfile();
            profile.setId(AppHelper.parseLongSafe(userId));
            ServerApi2.performUserAction((Activity) this.context, AppConfig.getCurrentProfile(), 2, profile, new ServerApi2.ActionCallback2() {
                @Override
                public void onActionDone(SessionManager sessionManager, int status, BaseModel target, String error) {
                    if (error == null) {
                        EventBus.getDefault().post(new ValueHolder(16));
                        item.setPending(item.flagged ? true : false);
                        item.setFollowerCount(item.getFollowerCount() + 1);
                    } else {
                        ToastHelper.showSuccessToast((Activity) context, error);
                        item.setPending(!item.flagged);
                    }
                    item.checked = false;
                    notifyItemChanged(position);
                }
            });
            // Returning here skips the offline branch, so the row update waits for the callback.
            return;
        }
        // Without network no request is made: the offline message is shown and the item is reset
        // just as on a server error.
        ToastHelper.showSuccessToast((Activity) this.context, this.context.getResources().getString(R.string.internet_offline));
        item.setPending(!item.flagged);
        item.checked = false;
        notifyItemChanged(position);
    }

    /**
     * Chooses the request from flagged, the checkbox state read on tap: checked follows and
     * unchecked unfollows. The position test only lets the request through when the item's
     * recorded position equals the one passed. The tap handler records it just before calling, so
     * on that path the test always passes.
     */
    private void toggleFollow(UserItem item, int position) {
        if (item.getPosition() == position) {
            if (item.flagged) {
                followUser(item, String.valueOf(item.getUser().getId()), position);
            } else {
                unfollowUser(item, String.valueOf(item.getUser().getId()), position);
            }
        }
    }

    /**
     * Mirror of followUser that uses action code 6 and lowers the follower count by one on
     * success. Unlike followUser, it posts the ValueHolder(16) event on the error path as well.
     */
    private void unfollowUser(final UserItem item, String userId, final int position) {
        if (NetworkUtils.isNetworkAvailable(this.context)) {
            UserProfile profile = new UserProfile();
            profile.setId(AppHelper.parseLongSafe(userId));
            ServerApi2.performUserAction((Activity) this.context, AppConfig.getCurrentProfile(), 6, profile, new ServerApi2.ActionCallback2() {
                @Override
                public void onActionDone(SessionManager sessionManager, int status, BaseModel target, String error) {
                    if (error == null) {
                        EventBus.getDefault().post(new ValueHolder(16));
                        item.setPending(item.flagged ? true : false);
                        item.setFollowerCount(item.getFollowerCount() - 1);
                    } else {
                        EventBus.getDefault().post(new ValueHolder(16));
                        ToastHelper.showSuccessToast((Activity) context, error);
                        item.setPending(!item.flagged);
                    }
                    item.checked = false;
                    notifyItemChanged(position);
                }
            });
            return;
        }
        ToastHelper.showSuccessToast((Activity) this.context, this.context.getResources().getString(R.string.internet_offline));
        item.setPending(!item.flagged);
        item.checked = false;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // The item's own view type drives both onCreateViewHolder and onBindViewHolder, so each
        // item needs a type of 1, 2 or 3.
        return this.items.get(position).getViewType();
    }

    /**
     * Removes every row, including the header and footer, and redraws the whole list.
     */
    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Attaches the click handlers for a row on every bind, replacing those from the row's previous
     * binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Type 3 footer rows match no case and are left exactly as inflated.
        switch (holder.getItemViewType()) {
            case 2://for user
                final CommentMenu userHolder = (CommentMenu) holder;
                UserItem feedItem = (UserItem) this.getItem(position);
                userHolder.followCheckBox.setVisibility(View.VISIBLE);
                userHolder.statusView.setVisibility(View.GONE);
                userHolder.bind(this.items.get(position));
                // The listener keeps the position from this bind call and looks the item up again
                // at click time. On a tap the item is marked checked and a redraw is requested.
                // Then flagged takes the checkbox's new state before toggleFollow sends the
                // request.
                userHolder.followCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompoundButton toggle = (CheckBox) v;
                        UserItem item = items.get(position);
                        item.setPosition(position);
                        item.checked = true;
                        notifyItemChanged(position);
                        item.flagged = toggle.isChecked();
                        toggleFollow(item, position);
                    }
                });
                ((CommentMenu) holder).chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Chat opens only for items that carry a user.
                        if (feedItem.getUser() != null) {
                            FirebaseChatService.openConversation(feedItem.getUser(), (Activity) context);
                        }
                    }
                });
                userHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A card tap reports index 0 rather than the row position, together with
                        // the item's user.
                        if (itemListener != null) {
                            itemListener.onAccountSelected(0, feedItem.getUser());
                        }
                    }
                });
                break;
            case 1://header of list
                HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
                // nearbyButton forwards 0 and facebookButton forwards 1 to headerListener.
                headerViewHolder.nearbyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        headerListener.onHeaderClick(0);
                    }
                });
                headerViewHolder.facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        headerListener.onHeaderClick(1);
                    }
                });
                break;
        }

    }

    /**
     * Inflates the layout for a view type without attaching it, since RecyclerView adds the view
     * itself. Type 2 gets a CommentMenu holder, type 3 an EmptyViewHolder and type 1 a
     * HeaderViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType){

        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType){
            case 2:
                AppHelper.logError("friends: creating VIEW_TYPE_FRIENDS");
                v = inflater.inflate(R.layout.item_findfriend_grid, parent, false);
                return new CommentMenu(v);
            case 3:
                v = inflater.inflate(R.layout.load_more_footer, parent,false);
                return new EmptyViewHolder(v);
            case 1:
                v = inflater.inflate(R.layout.item_findfriend_header,parent,false);
                return new HeaderViewHolder(v);
        }
        return null;
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * The full-row width is kGridFindFriendSpan, the same column count the fragment gives its
     * GridLayoutManager. With a span of 3, for example, the header takes 3 columns and each card
     * takes 1, so six cards fill two rows under the header.
     */
    public int getSpanSize(int position){
        // header and load-more footer span the whole row
        if(getItemViewType(position) == 1 || getItemViewType(position) == 3)
            return this.context.getResources().getInteger(R.integer.kGridFindFriendSpan);
        else
            return 1;
    }

    /**
     * Drops a trailing footer from the incoming page, which also changes the caller's list, then
     * appends the rest and announces only the new range. For example, with 10 rows present and a
     * page of 21 that ends in a footer, 20 rows are inserted at positions 10 to 29.
     */
    public void appendItems(List<UserItem> append) {
        if(append.size()>0){
            if(append.get(append.size()-1).getViewType() == 3){
                append.remove(append.size()-1);
            }
        }
        int start = this.items.size();
        this.items.addAll(append);
        notifyItemRangeInserted(start, append.size());
    }

    public void setItemListener(AccountSelectListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * When enabled, adds a type 3 footer at the end; when disabled, removes a trailing one. A
     * footer is never duplicated, and an empty list gets no footer in either case. The whole list
     * is redrawn even when nothing changed.
     */
    public void setShowLoadMore(boolean enabled) {
        if(enabled){
            if(this.items.size()>0){
                if(this.items.get(this.items.size()-1).getViewType() != 3){
                    this.items.add(new UserItem(3));
                }
            }
        }else{
            if(this.items.size()>0){
                if(this.items.get(this.items.size()-1).getViewType() == 3){
                    this.items.remove(this.items.size()-1);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setHeaderListener(HeaderClickListener listener){
        this.headerListener = listener;
    }
}

/*
 * Adapts a list of UserItem rows for an Android list view, drawing each as a social-source row, a
 * plain text row or a user row, depending on the item's view type. A user row shows a follow
 * checkbox that starts a FollowTask. The task swaps the checkbox for a spinner, posts a follow or
 * unfollow request, and then records the outcome on the UserItem and refreshes the adapter. When
 * selectMode is on, a row tap adds the user to or removes it from the shared selectedUsers vector,
 * matching users by id. Before rendering, callers set the mode, listener, inviteData and selected
 * users.
 */
package app.friends;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortefen.mykara.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

import app.chat.FirebaseChatService;
import app.event.ValueHolder;
import app.model2.BaseModel;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;

/**
 * The context is cast to Activity when opening chats, showing toasts and sending requests, so it
 * must be an Activity.
 */
public class FriendsAdapter extends BaseAdapter {
    private List<UserItem> items = new ArrayList<UserItem>();
    /**
     * Holds the three fixed entries built once in the constructor; social rows index into this
     * list by their adapter position.
     */
    private ArrayList<SocialItem> socialItems = new ArrayList<SocialItem>();
    public boolean showStatus = false;
    private Context context;
    private AccountSelectListener listener;
    /**
     * In mode 104, getView casts this to Room to decide whether each row shows the invite or the
     * invited button.
     */
    public Object inviteData; //Use for get data when invite
    /**
     * Supplied by the caller and changed in place by row taps in select mode; it must be set
     * before any user row is drawn, because isSelected iterates it without a null check.
     */
    private Vector<UserProfile> selectedUsers;
    public boolean selectMode = false;
    private int mode = 0;

    public FriendsAdapter(Context context) {
        this.context = context;
        initSocialItems();
    }
    private void initSocialItems() {
        // Resolves the nearby-users icon from a theme attribute, so it follows the current theme,
        // while the other two icons are fixed drawables.
        int[] attrs = new int[] { R.attr.user_nearby };

        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable nearUserIcon = ta.getDrawable(0);
        ta.recycle();

        socialItems.add(new SocialItem(nearUserIcon , context.getResources().getString(R.string.user_nearby)));
        socialItems.add(new SocialItem(context.getResources().getDrawable(R.drawable.explorer_facebook_3x), context.getResources().getString(R.string.facebook_friend)));
        socialItems.add(new SocialItem(context.getResources().getDrawable(R.drawable.explorer_google_3x), context.getResources().getString(R.string.google_friend)));

    }
    /**
     * Compares ids rather than references, so a separately loaded profile for the same user still
     * counts as selected.
     */
    private boolean isSelected(UserProfile user) {
        for (UserProfile tempUser : selectedUsers) {
            if (tempUser.getId() == user.getId()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Goes through an Iterator so that entries can be removed during the loop, and removes every
     * entry with a matching id, not just the first.
     */
    private void removeSelected(UserProfile user) {
        Iterator<UserProfile> iterator = selectedUsers.iterator();

        while (iterator.hasNext()) {
            UserProfile tempUser = iterator.next();
            if (tempUser.getId() == user.getId()) {
                iterator.remove();
            }
        }

    }
    @Override
    public int getViewTypeCount() {
        // Must match the three values that getItemViewType can return (0, 1, 2), so that the list
        // view recycles a view only into a row of the same kind.
        return 3;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
    /**
     * Returns the profile only for user rows. Indices at or past the end, and social or text rows,
     * give null.
     */
    public UserProfile getUser(int i) {
        if (i >= this.getCount()) return null;
        int viewType = this.getItemViewType(i);
        switch (viewType) {
            case 0 :
                return null;
            case 1 :
                return null;
            case 2 :
                return ((UserItem)this.getItem(i)).getUser();

        }
        return null;
    }
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public int getItemViewType(int position) {
        // A stored view type of 0 means a social row, 1 means a text row, and any other value,
        // including an unset default, means a user row.
        if (items.get(position).getViewType() == 0) {
            return 0; //Social Item
        }
        else if (items.get(position).getViewType() == 1) {
            return 1;
        }
        return 2; //Normal user item
    }
    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {
        int type = getItemViewType(position);
        switch (type) {
            case 0 : {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_find_friends_social, null);
                }
                // Reads socialItems by adapter position, so social rows must occupy the first
                // positions of items.
                SocialItem sI = socialItems.get(position);

                ImageView socialIcon = view.findViewById(R.id.icoSocial);
                TextView socialLabel = view.findViewById(R.id.tvSocialName);

                socialIcon.setImageDrawable(sI.getIcon());
                socialLabel.setText(sI.getLabel());

                return  view;
            }
            case 1: {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_textview, null);
                }
                return view;
            }
            case 2: {
                FollowCell holder;
                if (view == null)
                {
                    // Mode 104 uses the friend-cell layout with the chat icon and the follow frame
                    // hidden. Because this happens only at inflation, changing the mode later does
                    // not change views that are recycled.
                    if (this.mode == 104) {
                        view = LayoutInflater.from(context).inflate(R.layout.item_usermyfriend_cell, null);
                        view.findViewById(R.id.chat_to_icon).setVisibility(View.GONE);
                        view.findViewById(R.id.btn_follow_frame).setVisibility(View.GONE);
                    } else {
                        view = LayoutInflater.from(context).inflate(R.layout.item_user_cell, null);
                    }
                    // The holder is stored as the view's tag. The select-mode click handler reads
                    // it back to toggle the check icon.
                    holder = new FollowCell(context, view);
                    view.setTag(holder);
                }
                else
                {
                    holder = (FollowCell) view.getTag();
                }

                // Resets the checkbox and spinner on each bind, because a recycled view may still
                // show the spinner from another row's pending request.
                holder.followCheck.setVisibility(View.VISIBLE);
                holder.loading.setVisibility(View.GONE);
                final UserItem user = (UserItem) getItem(position);

                user.setProgressBar(holder.loading);
                // Modes 101, 103 and 104 bind with the flag set to true; every other mode binds
                // with false.
                if (this.mode == 104 || this.mode == 101 || this.mode == 103) {
                    holder.bindAccountWithMode(user, true);
                } else {
                    holder.bindAccountWithMode(user, false);
                }

                // The CheckBox tag is cast to UserItem, so binding must have stored the row's item
                // there. The checkbox, position and spinner are copied onto the item before the
                // task is built, because the FollowTask constructor reads them from the item.
                holder.followCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox c = (CheckBox) v;
                        UserItem u = (UserItem) c.getTag();
                        u.setCheckBox(c);
                        u.setPosition(position);
                        u.setProgressBar(user.getProgressBar());
                        new FollowTask(FriendsAdapter.this, u, position)
                                .execute();
                    }
                });

                view.findViewById(R.id.chat_to_icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                          if (user.getUser() != null)
                            FirebaseChatService.openConversation(user.getUser(), (Activity) context);
                    }
                });

                // This branch calls the listener without a null check, so in mode 104 a listener
                // must be set before the invite button is tapped.
                if (this.mode == 104) {
                    Room curRoom = (Room) this.inviteData;
                    if (AppConfig.getCurrentProfile().wasRecentlyInvited(user.getUser(), curRoom)) {
                        view.findViewById(R.id.btn_invite).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.btn_invited).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.btn_invite).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btn_invited).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onAccountSelected(1, user.getUser());
                            }
                        });
                        }
                }

                if (showStatus) {
                    ImageView chatStatusIcon = view.findViewById(R.id.chat_to_status_icon);
                    chatStatusIcon.setVisibility(View.VISIBLE);
                    if (user.getUser().chatEnabled) {
                        chatStatusIcon.setImageResource(R.drawable.chat_status_on);
                    } else {
                        chatStatusIcon.setImageResource(R.drawable.chat_status_off);
                    }
                }
                // In select mode the follow controls are hidden, and the check icon alone shows
                // whether this user is in selectedUsers.
                if (this.selectMode) {
                    holder.followState.setVisibility(View.GONE);
                    holder.followCheck.setVisibility(View.GONE);
                    holder.checkIcon.setVisibility(isSelected(user.getUser()) ? View.VISIBLE : View.GONE);
                }


                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After toggling membership in selectedUsers, the row updates only its own
                        // check icon rather than notifying the adapter. The listener is then told
                        // with code 0 whether or not select mode is on.
                        if (selectMode) {
                            if (isSelected(user.getUser())) {
                                removeSelected(user.getUser());
                            } else {
                                selectedUsers.add(user.getUser());
                            }
                            FollowCell cell = (FollowCell)view.getTag();
                            cell.checkIcon.setVisibility(isSelected(user.getUser()) ? View.VISIBLE : View.GONE);
                        }
                        if (listener != null) {
                            listener.onAccountSelected(0, user.getUser());
                        }
                    }
                });
                return view;
            }
        }
        return null;
    }

    public int getItemCount() {
        return items.size();
    }

    public void addItems(List<UserItem> users)
    {
        items.addAll(users);
        notifyDataSetChanged();
    }
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSelectedUsers(Vector<UserProfile> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }
    public void setListener(AccountSelectListener listener) {
        this.listener = listener;
    }
    /**
     * Does no background work, because doInBackground returns at once. It exists so that
     * onPreExecute can show the spinner and onPostExecute can send the request on the UI thread,
     * with the outcome applied in the server callback.
     */
    public class FollowTask extends AsyncTask<Void, Void, Void> {
        FriendsAdapter adapter;
        UserItem item;
        CheckBox checkBox;
        ProgressBar progressBar;
        int position;
        boolean wasChecked = false;
        public FollowTask(FriendsAdapter adapter, UserItem user, int position) {
            this.adapter = adapter;
            this.item = user;
            this.position = position;
            this.checkBox = user.getCheckBox();
            this.progressBar = user.getProgressBar();
            // Records the box state after the click has toggled it: true means the user just
            // ticked it and a follow is sent, false means an unfollow is sent.
            this.wasChecked = checkBox.isChecked();

        }
        /**
         * With no network, the request is skipped and pending is set to the opposite of
         * wasChecked. Either way the checkbox returns and the spinner hides.
         */
        private void followUser(String targetUserId) {
            if (NetworkUtils.isOnline(context)) {
                UserProfile selected = new UserProfile();
                selected.setId(AppHelper.parseIntSafe(targetUserId));

                // Sends action code 2 for the current profile, with a profile that carries only
                // the target id. The id comes from parseIntSafe, which turns the string form of
                // the id back into an int.
                ServerApi2.sendPostObject((Activity) context, AppConfig.getCurrentProfile(), 2, selected, new ServerApi2.ActionCallback2() {
                    @Override
                    public void onActionDone(SessionManager sessionManager, int action, BaseModel resultData, String error) {
                        if (error == null) {
                            EventBus.getDefault().post(new ValueHolder(16));

                            // On success pending takes the new box state and the stored follower
                            // count goes up by one, for example from 10 to 11.
                            item.setPending(wasChecked);
                            item.setFollowerCount(item.getFollowerCount() + 1);

                        } else {
                            ToastHelper.showSuccessToast((Activity) context, error);
                            item.setPending(!wasChecked);
                        }
                        //Update UI
                        checkBox.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }

                });
            } else {
                ToastHelper.showSuccessToast((Activity) context, context.getResources().getString(R.string.internet_offline));
                this.item.setPending(!this.wasChecked);
                checkBox.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        }
        /**
         * Mirrors followUser with action code 6. A success lowers the stored follower count by
         * one, and the event is posted on error as well as on success.
         */
        private void unfollowUser(String targetUserId) {
            if (NetworkUtils.isOnline(context)) {

                UserProfile selected = new UserProfile();
                selected.setId(AppHelper.parseIntSafe(targetUserId));

                ServerApi2.sendPostObject((Activity) context, AppConfig.getCurrentProfile(), 6, selected, new ServerApi2.ActionCallback2() {
                    @Override
                    public void onActionDone(SessionManager sessionManager, int action, BaseModel resultData, String error) {
                        if (error == null) {
                            EventBus.getDefault().post(new ValueHolder(16));

                            item.setPending(wasChecked);
                            item.setFollowerCount(item.getFollowerCount() - 1);

                        } else {
                            EventBus.getDefault().post(new ValueHolder(16));
                            ToastHelper.showSuccessToast((Activity) context, error);
                            item.setPending(!wasChecked);
                        }

                        checkBox.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();

                    }
                });
            } else {
                ToastHelper.showSuccessToast((Activity) context, context.getResources().getString(R.string.internet_offline));
                this.item.setPending(!this.wasChecked);
                checkBox.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Proceeds only when the item's recorded position still equals the one the task was
            // created with; otherwise no request is sent.
            if (item.getPosition()==position) {
                if (wasChecked) {
                    followUser(String.valueOf(item.getUser().getId()));
                } else {
                    unfollowUser(String.valueOf(item.getUser().getId()));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (item.getPosition()==position) {
                checkBox.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    private class SocialItem {
        private String label;
        private Drawable icon;

        public SocialItem(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }
}

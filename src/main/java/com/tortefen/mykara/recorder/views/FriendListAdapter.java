/*
 * Backs a selectable friend list that can have a header row at adapter position 0. setFriends
 * replaces the data and adds a placeholder profile with id -1 when the list is empty. It also
 * clears the selection. getView draws the placeholder as a "no friend" message and each real
 * profile with its avatar, name, follower count and a check indicator. Tapping a row toggles the
 * profile in selectedFriends, which callers read through getSelectedFriends; when AppConfig
 * reports the level locked, a message is shown instead. When a header is set, positions shift by
 * one, so getCount, getItem and the view-type methods must all apply the same offset.
 */
package com.tortefen.mykara.recorder.views;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.customview.TextViewWithImages;

import v9.AppConfig;
import app.util2.AppHelper;
import app.util.ToastHelper;
import app.util.UserNameSpans;

import java.util.Vector;

import app.model2.UserProfile;

public class FriendListAdapter extends BaseAdapter {
    private UserNameSpans friendFormatter;
    Activity activity;
    View headerView;
    FrameLayout headerFrame;
    /**
     * friends holds the rows to show. selectedFriends holds the tapped profiles in tap order,
     * matched through indexOf and remove, which use equals.
     */
    Vector<UserProfile> friends, selectedFriends;

    public Vector<UserProfile> getSelectedFriends() {
        return selectedFriends;
    }

    public FriendListAdapter(Context context) {
        // The context must be an Activity, because the cast fails otherwise. It is used for
        // inflating rows, showing toasts and reading strings.
        activity = (Activity) context;
        selectedFriends = new Vector<UserProfile>();
        friends = new Vector<UserProfile>(1);
        friendFormatter = new UserNameSpans();
    }


    /**
     * The caller's vector is kept as is, so when it is empty the placeholder is added to that same
     * vector.
     */
    public void setFriends(Vector<UserProfile> f) {
        friends = f;
        if (friends.size() == 0) {
            UserProfile empty = new UserProfile();
            empty.setId(-1L);

            friends.add(empty);
        }

        // Clearing the selection keeps it from pointing at profiles from an earlier list.
        selectedFriends.removeAllElements();

        notifyDataSetChanged();
    }

    /**
     * No notifyDataSetChanged here, so the new row count shows on the next refresh. Once getView
     * has wrapped a header in headerFrame, the frame is reused, so a later view passed here does
     * not replace its content.
     */
    public void setHeaderView(View view) {
        headerView = view;
    }

    @Override
    public int getCount() {
        // For example, 3 friends with a header give 4 rows.
        if (headerView != null)
            return friends.size() + 1;
        else
            return friends.size();
    }

    @Override
    public Object getItem(int i) {
        // With a header, position 1 maps to friends index 0, and the header position 0 maps to -1,
        // which yields null.
        if (headerView != null)
            i--;

        if (i >= 0 && i < friends.size())
            return friends.get(i);

        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the adapter position itself, so it does not follow a profile when the list
        // changes.
        return i;
    }


    @Override
    public int getViewTypeCount() {
        // The type count must cover every value getItemViewType returns: 1 for the header and 0
        // for friend rows.
        if (headerView != null)
            return 2;

        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        if (headerView != null && i == 0)
            return 1;

        return 0;
    }

    void setCheckVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View contentView;

        int itemType=getItemViewType(i);
        if (itemType==1)
        {
            // The frame is built once and returned on every later call, so headerView is never
            // added to a second parent.
            if (headerFrame!=null)
                return headerFrame;

            headerFrame = new FrameLayout(viewGroup.getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            headerFrame.setLayoutParams(params);

            headerFrame.addView(headerView);
            return headerFrame;
        }
        else {
            // Recycled views reaching this branch are friend rows of type 0, so they already have
            // the item_choose_friend layout.
            if (view==null) {
                view = LayoutInflater.from(activity).
                        inflate(R.layout.item_choose_friend, null);
            }
        }

        contentView = view;


        UserProfile item = (UserProfile) getItem(i);

        // This is the placeholder added by setFriends. The row's content is hidden and the message
        // shown. A recycled view may carry this state, which is why the two lines after this block
        // undo it for real rows.
        if (item.getId() == -1)
        {
            // dummy item
            View lnBg = view.findViewById(R.id.lnBg);
            lnBg.setVisibility(View.GONE);

            View noFriend=view.findViewById(R.id.textViewNoFriend);
            noFriend.setVisibility(View.VISIBLE);

            return view;
        }

        // Undoes the placeholder state that a recycled view may still have.
        view.findViewById(R.id.lnBg).setVisibility(View.VISIBLE);
        view.findViewById(R.id.textViewNoFriend).setVisibility(View.GONE);

        // Name and profile
        AvatarImage imgAvatar = (AvatarImage) view.findViewById(R.id.imgFAvatar);
        ImageView selector = (ImageView) view.findViewById(R.id.chSelector);
        TextView nameTextView = (TextViewWithImages) view.findViewById(R.id.tvFUserName);
        TextView followerLabel = (TextView) view.findViewById(R.id.tvFNumberFollow);

        if (selector==null)
            AppHelper.logError("why null?");

        selector.setVisibility(View.INVISIBLE);

        // Set data
        contentView.setTag(item);

        // The indicator is set from the selection on every bind, so a recycled row never shows the
        // previous profile's check.
        setCheckVisible(selector, selectedFriends.indexOf(item) >=0 );

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While locked, a tap only shows the message and leaves the selection unchanged.
                if (!AppConfig.isLevelUnlocked())
                {
                    ToastHelper.showSuccessToast(activity, AppConfig.getFunctionDisabledMessage());
                    return;
                }

                // The profile is read back from the tag set during binding, not from a captured
                // position.
                UserProfile item = (UserProfile) view.getTag();
                // checked is true when the profile was not yet selected, so each tap flips
                // membership.
                boolean checked = selectedFriends.indexOf(item) <0;

                if (checked)
                {
                    selectedFriends.addElement(item);
                }
                else
                    selectedFriends.remove(item);


                // selector belongs to this bind, and the listener is replaced on each getView, so
                // the indicator of the current row is updated.
                setCheckVisible(selector, checked);
            }
        });

        nameTextView.setText(item.username + " " + UserNameSpans.getUserLabel(item));
        // Profiles for which canUseFrees returns true get the color behind the theme's actionbar
        // attribute. All others get kTableViewLabelColor.
        if (item.canUseFrees())
        {
            TypedValue typedValue=new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            nameTextView.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId));
        }
        else {
            nameTextView.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor));
        }
        followerLabel.setText(item.followers +" "+activity.getResources().getString(R.string.followers));

        // The account is bound before loadAvatar so that loading uses this profile.
        imgAvatar.bindAccount(item, false);
        imgAvatar.loadAvatar();


        return  contentView;
    }
}

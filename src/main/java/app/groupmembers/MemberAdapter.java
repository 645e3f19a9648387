package app.groupmembers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import java.util.ArrayList;

import app.model2.Club;
import app.model2.UserProfile;

/**
 * Rows of chat-group members or of users to pick for a group. In selectable mode each row has a
 * checkbox driven by the SelectionListener; otherwise a tap reports the member to the
 * MemberAdapterListener. Admin and moderators are labelled.
 */
public class MemberAdapter extends BaseAdapter {

    public interface SelectionListener {
        boolean toggleSelection(UserProfile user);

        boolean isSelected(UserProfile user);

        int getSelectedCount();

        void onSearch(String keyword);

        boolean isAlreadyMember(UserProfile user);
    }

    public interface MemberAdapterListener {
        void onMemberClick(UserProfile user);
    }

    public boolean selectable = false;
    public android.app.Activity activity;
    private final ArrayList<UserProfile> items = new ArrayList<>();
    private Club group;
    private SelectionListener selectionListener;
    private MemberAdapterListener listener;

    public void setGroup(Club group) {
        this.group = group;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setListener(MemberAdapterListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<UserProfile> users) {
        items.clear();
        if (users != null) {
            items.addAll(users);
        }
        notifyDataSetChanged();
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
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_cell, parent, false);
        }
        final UserProfile user = items.get(position);

        AvatarImage avatar = convertView.findViewById(R.id.imgFAvatar);
        if (avatar != null) {
            avatar.setMsAccount(user);
            avatar.loadAvatar();
        }
        ((TextView) convertView.findViewById(R.id.tvFUserName)).setText(user.username);

        TextView role = convertView.findViewById(R.id.tvFollowState);
        if (group != null && group.getAdmin() != null && group.getAdmin().getId() == user.getId()) {
            role.setVisibility(View.VISIBLE);
            role.setText(R.string.gc_admin);
        } else if (group != null && group.isModerator(user)) {
            role.setVisibility(View.VISIBLE);
            role.setText(R.string.gc_moderator);
        } else {
            role.setVisibility(View.GONE);
        }
        convertView.findViewById(R.id.tvFNumberFollow).setVisibility(View.GONE);
        convertView.findViewById(R.id.pbFLoading).setVisibility(View.GONE);

        final CheckBox check = convertView.findViewById(R.id.cbFFollow);
        if (selectable && selectionListener != null) {
            check.setVisibility(View.VISIBLE);
            final boolean member = selectionListener.isAlreadyMember(user);
            check.setEnabled(!member);
            check.setChecked(member || selectionListener.isSelected(user));
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (member) {
                        return;
                    }
                    selectionListener.toggleSelection(user);
                    notifyDataSetChanged();
                }
            };
            check.setOnClickListener(toggle);
            convertView.setOnClickListener(toggle);
        } else {
            check.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMemberClick(user);
                    }
                }
            });
        }
        return convertView;
    }
}

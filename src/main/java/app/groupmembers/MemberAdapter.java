/*
 * Backs a ListView of users from items, with an extra first position holding a header view when
 * selectable is true; headerCount shifts every position, so item i sits at position i + 1 in that
 * mode. getView builds the header once and caches it, and fills recycled user rows with avatar,
 * name and an admin or moderator label taken from the group. With a SelectionListener set, the row
 * and its checkbox toggle selection through it and redraw the list, and users who are already
 * members show checked and disabled. Without it, taps go to the MemberAdapterListener.
 */
package app.groupmembers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import java.util.ArrayList;

import app.model2.Club;
import app.model2.UserProfile;

/**
 * Rows of chat-group members or of users to pick for a group. With a SelectionListener each row
 * has a checkbox driven by it; otherwise a tap reports the member to the MemberAdapterListener.
 * Admin and moderators are labelled. In selectable mode (creating a group) the first row is a
 * header with the group's name field (new groups) and a search field.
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

    /**
     * Switching this changes every position's mapping and the count, so the list needs a
     * notifyDataSetChanged afterwards.
     */
    public boolean selectable = false;
    public android.app.Activity activity;
    private final ArrayList<UserProfile> items = new ArrayList<>();
    private Club group;
    private SelectionListener selectionListener;
    private MemberAdapterListener listener;
    /**
     * Built once by getHeader and returned for every later request, so its fields keep their text
     * and listeners across redraws.
     */
    private View header;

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
        // A null list just empties the adapter.
        if (users != null) {
            items.addAll(users);
        }
        notifyDataSetChanged();
    }

    int headerCount() {
        return selectable ? 1 : 0;
    }

    @Override
    public int getCount() {
        return items.size() + headerCount();
    }

    @Override
    public Object getItem(int position) {
        // The header position returns the group, which may be null; other positions map back by
        // subtracting headerCount, so with selectable set position 3 is items[2].
        return position < headerCount() ? group : items.get(position - headerCount());
    }

    @Override
    public long getItemId(int position) {
        // -1 marks the header, which has no user id.
        return position < headerCount() ? -1 : items.get(position - headerCount()).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Separate types keep the header out of the recycled user rows, so a user row is never
        // drawn into the header view or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? 1 : 0;
    }

    /** The name field edits the new group's name; searching hands the text to onSearch, and clearing it hands null. */
    View getHeader(ViewGroup parent) {
        if (header != null)
            return header;
        header = LayoutInflater.from(parent.getContext()).inflate(R.layout.gc_create_header, parent, false);
        EditText name = header.findViewById(R.id.edtGroupName);
        // Only a group with id 0 shows the name field; other groups hide it.
        if (group != null && group.getId() == 0) {
            name.setText(group.getName());
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes on every keystroke, so the group's name always matches the field.
                    group.setName(s.toString());
                }
            });
        } else {
            name.setVisibility(View.GONE);
        }
        final EditText search = header.findViewById(R.id.edtSearch);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning true consumes it,
                // otherwise the action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && selectionListener != null) {
                    selectionListener.onSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field resets the search at once with null, without the search key;
                // other edits start nothing.
                if (s.length() == 0 && selectionListener != null)
                    selectionListener.onSearch(null);
            }
        });
        return header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < headerCount())
            return getHeader(parent);
        // Rows are recycled; the header has its own view type, so a convertView passed here is a
        // user row.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_cell, parent, false);
        }
        final UserProfile user = items.get(position - headerCount());

        AvatarImage avatar = convertView.findViewById(R.id.imgFAvatar);
        if (avatar != null) {
            avatar.setMsAccount(user);
            avatar.loadAvatar();
        }
        ((TextView) convertView.findViewById(R.id.tvFUserName)).setText(user.username);

        TextView role = convertView.findViewById(R.id.tvFollowState);
        // Admin is checked before moderator, so a user who is both shows only the admin label.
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
        if (selectionListener != null) {
            check.setVisibility(View.VISIBLE);
            // Existing members are shown checked and disabled, and the toggle below returns early
            // for them, so their selection never changes.
            final boolean member = selectionListener.isAlreadyMember(user);
            check.setEnabled(!member);
            check.setChecked(member || selectionListener.isSelected(user));
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (member) {
                        return;
                    }
                    // notifyDataSetChanged redraws every row, so each checkbox is set again from
                    // isSelected rather than from its own click state.
                    selectionListener.toggleSelection(user);
                    notifyDataSetChanged();
                }
            };
            check.setOnClickListener(toggle);
            // The same toggle sits on the checkbox and the whole row, so a tap on either toggles
            // once.
            convertView.setOnClickListener(toggle);
        } else {
            check.setVisibility(View.GONE);
            // Listeners are set again on each bind because rows are recycled; each one captures
            // this position's user.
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

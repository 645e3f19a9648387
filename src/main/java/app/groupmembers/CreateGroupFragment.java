/*
 * Lets the user choose members from the accounts they follow, or from a keyword search, and create
 * a new group chat with them. Followed users load page by page into loadedMembers, searches fill
 * searchResults, and selectedMembers is drawn as removable chips. submitCreateGroup checks the
 * user's level, the name and the selection, sends the group to the server, and on success
 * registers it with FirebaseChatService and the current profile, opens its conversation, posts an
 * event and closes. The instance must come from newInstance so that group is never null.
 */
package app.groupmembers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.chat.ActivityChatConversation;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;

import app.chat.FirebaseChatService;
import app.chat.HistoryRecord;
import app.event.ValueHolder;
import app.model2.ApiPaths;
import app.model2.BaseModel;
import app.model2.Club;
import app.model2.LocationInfo;
import app.model2.Membership;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.ToastHelper;
import app.util2.AppHelper;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class CreateGroupFragment extends BaseFragment {

    boolean hasMore = false;
    Membership lastCursor = null;

    ArrayList<UserProfile> loadedMembers = new ArrayList<>();
    ArrayList<UserProfile> searchResults = new ArrayList<>();
    ArrayList<UserProfile> selectedMembers = new ArrayList<>();

    /**
     * True only when newInstance received null; it only chooses the title.
     */
    boolean isNewGroup;
    Club group;
    View rootView;
    PullAndLoadListview memberList;
    MemberAdapter adapter;
    LinearLayout selectedContainer;

    /**
     * For null, a blank Club with an empty name and free invite on is created, so
     * submitCreateGroup can always read a name.
     */
    public static CreateGroupFragment newInstance(Club group) {
        CreateGroupFragment instance = new CreateGroupFragment();

        if (group == null) {
            group = new Club();
            group.setName("");
            group.setFreeInvite(true);
            instance.isNewGroup = true;
        } else {
            instance.isNewGroup = false;
        }

        instance.group = group;
        return instance;
    }

    MemberAdapter.SelectionListener selectionListener = new MemberAdapter.SelectionListener() {

        @Override
        public boolean toggleSelection(UserProfile user) {
            // Matches by id so one user from a search and from the followed list counts once; a
            // selected user is removed, otherwise the cap is checked.
            BaseModel found = null;
            for (UserProfile p : selectedMembers) {
                if (p.getId() == user.getId()) {
                    found = p;
                    break;
                }
            }

            if (found != null) {
                selectedMembers.remove(found);
            } else {
                // Only the per-batch cap is checked here; the group maximum is checked at submit
                // time.
                if (getSelectedCount() >= AppConfig.getDefaultPageSize()) {
                    String msg = String.format(getString(R.string.gc_max_selected_members), AppConfig.getDefaultPageSize());
                    ToastHelper.showSuccessToast(activity, msg);
                    return false;
                }
                selectedMembers.add(user);
            }
            refreshSelectedViews(user);
            return true;
        }

        @Override
        public boolean isSelected(UserProfile user) {
            for (UserProfile p : selectedMembers) {
                if (p.getId() == user.getId())
                    return true;
            }
            return false;
        }

        @Override
        public int getSelectedCount() {
            return selectedMembers.size();
        }

        @Override
        public void onSearch(String keyword) {
            searchMembers(keyword);
        }

        @Override
        public boolean isAlreadyMember(UserProfile user) {
            // No one counts as an existing member while a new group is being built.
            return false;
        }
    };

    BaseActivity.BackPressHandler backListener = new BaseActivity.BackPressHandler() {
        @Override
        public boolean consumeBack() {
            finishAndClose();
            return true;
        }
    };

    void finishAndClose() {
        ((BaseActivity) activity).removeBackPressHandler(backListener);
        closeFragment(false);
    }

    // Memberships are unwrapped to their account; plain profiles are taken as they are.
    ArrayList<UserProfile> extractUsers(Vector<BaseModel> list) {
        ArrayList<UserProfile> result = new ArrayList<>();
        for (BaseModel m : list) {
            if (m instanceof Membership)
                result.add(((Membership) m).account);
            else if (m instanceof UserProfile)
                result.add((UserProfile) m);
        }
        return result;
    }

    /**
     * Must run after onCreateView because it reads rootView; builds the list and adapter, then
     * starts the first load.
     */
    void setupMemberList() {

        memberList = rootView.findViewById(R.id.list_members);
        adapter = new MemberAdapter();
        // Unlike AddMemberFragment, the adapter is marked selectable.
        adapter.selectable = true;
        adapter.setGroup(group);
        adapter.setSelectionListener(selectionListener);
        memberList.setAdapter(adapter);
        memberList.setListViewListener(new PullAndLoadListview.ListViewListener() {
            @Override
            public void onRefresh() {
                reloadMembers();

            }

            @Override
            public void onLoadMore() {
                if (hasMore)
                    loadMembers(lastCursor);
            }
        });
        reloadMembers();
    }

    /**
     * Fetches a page of followed users after lastCursor (null means first page) and appends it to
     * loadedMembers.
     */
    void loadMembers(Membership lastCursor) {

        ServerApi2.loadFollowing(
                requireActivity(),
                AppConfig.getCurrentProfile().user,
                lastCursor,
                new ServerApi2.FeedCallback() {
                    @Override
                    public void onResult(UserProfile userInfo, Vector<BaseModel> list, Object lastCursor, boolean hasMore, String error) {
                        dismissLoading();
                        memberList.stopLoadMore();
                        memberList.stopRefresh();
                        if (error == null) {
                            CreateGroupFragment.this.hasMore = hasMore;
                            memberList.setPullRefreshEnable(true);
                            memberList.setPullLoadEnable(hasMore);
                            memberList.setPullRefreshEnable(true);
                            if (list != null && list.size() > 0) {

                                // The last raw entry becomes the next cursor before extractUsers
                                // filters the page, so pages are taken to hold Membership entries.
                                CreateGroupFragment.this.lastCursor = (Membership) list.lastElement();
                                loadedMembers.addAll(extractUsers(list));

                            }
                            // The whole accumulated list is rebound even when the page was empty;
                            // on error the state is left as it was.
                            adapter.setItems(loadedMembers);
                        } else {
                            ToastHelper.showSuccessToast(activity, error);
                        }
                    }
                });
    }

    void submitCreateGroup() {

        // Stops with nothing sent when the level check returns false.
        if (!AppConfig.checkLevelOrShowDialog(activity)) return;

        // The trimmed name is written back, so the name sent has no surrounding whitespace.
        String name = group.getName().trim();
        group.setName(name);

        String error = null;
        // The first failing check wins: empty name, over 50 characters, above the group maximum,
        // then no members; a 51-character name reports too long even with nothing selected.
        if (group.getName().length() == 0)
            error = getString(R.string.gc_name_is_null);
        else if (group.getName().length() > 50)
            error = String.format(getString(R.string.gc_name_too_long), 50);
        else if (selectedMembers.size() > AppConfig.getGroupChatMaxMembers())
            error = String.format(getString(R.string.gc_member_exceed), AppConfig.getGroupChatMaxMembers());
        else if (selectedMembers.size() == 0)
            error = getString(R.string.gc_member_none);

        if (error != null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.error);
            builder.setMessage(error);
            builder.setNegativeButton(R.string.close, null);
            builder.show();
            return;
        }
        // The current user becomes admin and the type is set to 0 just before sending.
        group.setAdmin(AppConfig.getCurrentProfile().user);
        group.setType(0);

        showLoading();
        AppHelper.logError("create chat group...");
        ServerApi2.createChatGroup(
                getActivity(),
                group,
                selectedMembers,
                new ServerApi2.ResultCallback() {
                    @Override
                    public void onSuccess(int status, Object result) {

                        dismissLoading();
                        // Only stateActive counts as success, with result cast to the created
                        // Club.
                        if (status == ApiPaths.stateActive) {

                            // On success, result is the created Club.
                            Club club = (Club) result;
                            // The returned club's members are replaced by the local selection, and
                            // that list is what goes to the chat service.
                            club.setMembers(selectedMembers);
                            FirebaseChatService chatService = FirebaseChatService.getInstance();
                            chatService.addGroupMembers(club.getCacheName(), club.getMembers());
                            chatService.createGroupChat(club, club.getMembers());
                            AppConfig.getCurrentProfile().upsertGroup(club);
                            // Builds the conversation entry: peer is the new club id, kind 1,
                            // flagged and not unread; it is added to recents and saved only when
                            // openConversation returns true.
                            HistoryRecord history = new HistoryRecord();
                            history.peerId = club.getId();
                            history.kind = 1;
                            history.flagged = true;
                            history.unread =  false;

                            if(ActivityChatConversation.openConversation(history, activity)){
                                FirebaseChatService.getInstance().getChatRecents().addConversation(history,true);
                                FirebaseChatService.getInstance().getChatRecents().save();
                            }
                            // Event 97 carries the created club.
                            EventBus.getDefault().post(new ValueHolder(97, club));
                            finishAndClose();

                        } else {
                            // On a non-success status, result is used as the message String.
                            AppHelper.logError("create chat group: NOK, " + result.toString());

                            ToastHelper.showSuccessToast(activity, (String) result);
                        }
                    }

                    // Called on a request failure; clears the spinner and shows the error text.
                    @Override
                    public void onError(int statusCode, String error) {
                        dismissLoading();
                        AppHelper.logError("create chat group: NOK2, " + error);

                        ToastHelper.showSuccessToast(activity, error);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the list is wired later by setupMemberList from
        // onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_create_group_chat, null);

        selectedContainer = rootView.findViewById(R.id.listSelected);

        View btnCreate = rootView.findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCreateGroup();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAndClose();
            }
        });
        ((BaseActivity) activity).addBackPressHandler(backListener);
        // The title depends only on whether newInstance created the group.
        if (isNewGroup)
            setTitle(getResources().getString(R.string.create_group_chat).toUpperCase());
        else
            setTitle(getResources().getString(R.string.information).toUpperCase());

        setupMemberList();
    }

    /**
     * Rebuilds every chip from scratch; an avatar is loaded only for a non-empty URL, and no count
     * label is updated here.
     */
    void refreshSelectedViews(UserProfile userProfile) {
        selectedContainer.removeAllViews();

        for (final UserProfile p : selectedMembers) {
            View chip = LayoutInflater.from(getContext()).inflate(R.layout.gc_acc_selected, null);
            ImageView avatar = chip.findViewById(R.id.avatar);
            if (p.getAvatar() != null && p.getAvatar().length() > 0) {
                com.bumptech.glide.request.RequestOptions options = com.bumptech.glide.request.RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.avatar_default_red)
                        .signature(new com.bumptech.glide.signature.ObjectKey(p.avatarVersion));
                com.bumptech.glide.Glide.with(getContext())
                        .load(p.getAvatar())
                        .apply(options)
                        .into(avatar);
            }
            chip.findViewById(R.id.remove).setTag(p);
            chip.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserProfile model = (UserProfile) view.getTag();
                    removeSelected(model);
                }
            });

            selectedContainer.addView(chip);
        }
    }


    /**
     * Removes by equals on the tagged object, redraws chips and lets rows refresh their selected
     * state.
     */
    void removeSelected(UserProfile userProfile) {
        selectedMembers.remove(userProfile);
        refreshSelectedViews(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets paging and clears accumulated users before fetching the first page, so refresh does
     * not duplicate entries.
     */
    void reloadMembers() {
        hasMore = false;
        loadedMembers.clear();
        lastCursor = null;
        loadMembers(null);
    }


    /**
     * Null restores the followed list and its paging; a blank keyword does nothing; otherwise one
     * page is requested from offset 0.
     */
    void searchMembers(String keyword) {
        if (keyword == null) {
            adapter.setItems(loadedMembers);
            memberList.setPullLoadEnable(hasMore);
            memberList.setPullRefreshEnable(true);
            return;
        }

        keyword = keyword.trim();
        if (keyword.length() == 0) return;

        // Results are cleared before the request; when hits arrive, paging and refresh are turned
        // off, and a null or empty list keeps the current view and shows a no-data message.
        searchResults.clear();
        ServerApi2.requestPage(
                requireActivity(),
                keyword,
                0,
                new ServerApi2.HistoryCallback() {
                    @Override
                    public void onFailure(Vector<BaseModel> list, double distance, LocationInfo location, long nextOffset, boolean hasMore, String error) {
                        if (list != null && list.size() > 0) {
                            searchResults.addAll(extractUsers(list));
                            adapter.setItems(searchResults);
                            memberList.setPullLoadEnable(false);
                            memberList.setPullRefreshEnable(false);
                        } else {
                            ToastHelper.showErrorToast(activity, getString(R.string.no_data));
                        }
                    }

                    @Override
                    public void onListLoaded(Vector<BaseModel> list, String key, long nextOffset, boolean hasMore, String error) {

                        if (list != null && list.size() > 0) {
                            searchResults.addAll(extractUsers(list));
                            adapter.setItems(searchResults);
                            memberList.setPullLoadEnable(false);
                            memberList.setPullRefreshEnable(false);
                        } else {
                            ToastHelper.showErrorToast(activity, getString(R.string.no_data));
                        }

                    }

                });
    }
}

/*
 * Lets the user pick people from the accounts they follow, or from a keyword search, and add them
 * to an existing group chat. Pages of followed users come from ServerApi2.loadFollowing into
 * loadedMembers. A search fills searchResults instead and turns paging off, and the adapter is
 * pointed at whichever list is current. The adapter is given selectionListener, whose
 * toggleSelection enforces the selection limits and redraws the chip row built from
 * selectedMembers. Submitting sends the selection to the server; on success the group is updated
 * locally, each user gets a notice, the chat group is created through FirebaseChatService, an
 * event is posted and the fragment closes.
 */
package app.groupmembers;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;

import app.chat.ChatNotifier;
import app.chat.FirebaseChatService;
import app.event.ValueHolder;
import app.model2.ApiPaths;
import app.model2.BaseModel;
import app.model2.Club;
import app.model2.LocationInfo;
import app.model2.Membership;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class AddMemberFragment extends BaseFragment {

    /**
     * Paging state from the last successful followed-users page: onLoadMore asks for another page
     * only while hasMore is true, continuing from lastCursor.
     */
    boolean hasMore = false;
    Membership lastCursor = null;

    /**
     * loadedMembers accumulates every followed-users page and is what the list shows outside a
     * search; searchResults holds the current search hits; selectedMembers feeds the chip row and
     * is what gets submitted.
     */
    ArrayList<UserProfile> loadedMembers = new ArrayList<>();
    ArrayList<UserProfile> searchResults = new ArrayList<>();
    ArrayList<UserProfile> selectedMembers = new ArrayList<>();

    Club group;
    View rootView;
    PullAndLoadListview memberList;
    MemberAdapter adapter;
    LinearLayout selectedContainer;

    /**
     * Used after a successful add to send each new member a notice, and handed to createGroup.
     */
    ChatNotifier chatRepository;

    /**
     * When true, the per-pick cap in toggleSelection is the moderator limit counted against
     * group.getModIds() instead of the page-size limit.
     */
    boolean editMode;
    /**
     * Fields are assigned directly on the new instance; group and chatRepository must be non-null
     * because toggleSelection, setupSearch and the submit path read them without checks.
     */
    public static AddMemberFragment newInstance(Club group, ChatNotifier chatRepository, boolean editMode) {
        AddMemberFragment instance = new AddMemberFragment();
        instance.editMode = editMode;
        instance.group = group;
        instance.chatRepository = chatRepository;
        return instance;
    }

    MemberAdapter.SelectionListener selectionListener = new MemberAdapter.SelectionListener() {

        @Override
        public boolean toggleSelection(UserProfile user) {
            // Matches by id rather than object identity, so the same user coming from a search
            // result and from the followed list counts as one pick. A selected user is removed;
            // otherwise the limits below are checked before adding.
            BaseModel found = null;
            for (UserProfile p : selectedMembers) {
                if (p.getId() == user.getId()) {
                    found = p;
                    break;
                }
            }

            if (found != null)
                selectedMembers.remove(found);
            else {
                if(editMode){
                    // Limits compare the count before adding using >=, so a total can reach the
                    // cap but not pass it: with a cap of 5 and 3 mods, a pick with 1 selected
                    // gives 3+1=4 and is accepted, the next gives 3+2=5 and is refused. Returning
                    // false leaves the selection and chips untouched.
                    if ((group.getModIds().size() + (getSelectedCount())) >= AppConfig.getGroupChatMaxMods()) {
                        String msg = String.format(getString(R.string.gc_mod_member_exceed), AppConfig.getGroupChatMaxMods());
                        ToastHelper.showSuccessToast(activity, msg);
                        return false;
                    }
                }else{
                    // Outside edit mode a single batch is capped at AppConfig.getDefaultPageSize()
                    // picks.
                    if (getSelectedCount() >= AppConfig.getDefaultPageSize()) {
                        String msg = String.format(getString(R.string.gc_max_selected_members), AppConfig.getDefaultPageSize());
                        ToastHelper.showSuccessToast(activity, msg);
                        return false;
                    }
                }
                // Checked in both modes: current members plus picks may not exceed the group
                // maximum, with the same >= rule.
                if((group.getCurrentMembers()+ (getSelectedCount())) >= AppConfig.getGroupChatMaxMembers()){
                    String msg = String.format(getString(R.string.gc_member_exceed), AppConfig.getGroupChatMaxMembers());
                    ToastHelper.showSuccessToast(activity, msg);
                    return false;
                }
                selectedMembers.add(user);
            }
            // Rebuilds the whole chip row and the count label; the user argument is not used by
            // refreshSelectedViews.
            refreshSelectedViews(user);
            return true;
        }

        @Override
        public boolean isSelected(UserProfile user) {
            // Uses the same id comparison as toggleSelection, so the selected state agrees with
            // what a toggle will do.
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
            // Answered from the group's own member data, with no server request.
            return group.containsMember(user.getId());
        }
    };

    /**
     * Registered in onViewCreated; returning true consumes the back press and closes through
     * finishAndClose, which also unregisters it.
     */
    BaseActivity.BackPressHandler backListener = new BaseActivity.BackPressHandler() {
        @Override
        public boolean consumeBack() {
            finishAndClose();
            return true;
        }
    };

    /**
     * Unregisters the back handler before closing so later back presses are no longer routed to
     * this fragment.
     */
    void finishAndClose() {
        ((BaseActivity) activity).removeBackPressHandler(backListener);
        closeFragment(false);
    }

    // Memberships are unwrapped to their account; plain profiles are taken as they are.
    ArrayList<UserProfile> extractUsers(Vector<BaseModel> list) {
        // Entries of any other type are skipped, so the result can be shorter than the input;
        // order is kept.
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
     * Set when a search is submitted from the keyboard and cleared by Cancel; setupSearch shows
     * Cancel again if the view is rebuilt while it is true.
     */
    boolean searchActive = false;
    /**
     * Must run after onCreateView because it reads rootView; it wires the search box, builds the
     * list and adapter, then starts the first load.
     */
    void setupSearch(){
        updateSelectedCount();

        final EditText searchText = rootView.findViewById(R.id.edtSearch);
        ImageView clearText = rootView.findViewById(R.id.imgCleartext);
        final TextView cancelSearch = rootView.findViewById(R.id.tvCancelSearch);

        if(searchActive) {
            cancelSearch.setVisibility(View.VISIBLE);
        }

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                rootView.findViewById(R.id.tvCancelSearch).getVisibility();
                // Empty text hides both the clear icon and Cancel, any text shows them; typing
                // alone never starts a search.
                if (s.length() == 0) {
                    rootView.findViewById(R.id.imgCleartext).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tvCancelSearch).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.imgCleartext).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.tvCancelSearch).setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts only to action id 0 on key-down, so the matching key-up does not search a
                // second time; returning false leaves the event unconsumed.
                if ((actionId == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    AppUtils.hideKeyboard(null, v);
                    searchActive = true;
                    EditText edtSearch = rootView.findViewById(R.id.edtSearch);
                    searchMembers(edtSearch.getText().toString());

                }
                return false;
            }
        });
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null to searchMembers restores loadedMembers and its paging without a
                // request.
                searchText.setText("");
                searchMembers(null);
                rootView.findViewById(R.id.tvCancelSearch).setVisibility(View.GONE);
                rootView.findViewById(R.id.imgCleartext).setVisibility(View.GONE);
                searchActive = false;
                AppUtils.hideKeyboard(activity, rootView.findViewById(R.id.edtSearch));
            }
        });

        memberList = rootView.findViewById(R.id.list_members);
        adapter = new MemberAdapter();
        // selectable is false here, while CreateGroupFragment sets it to true.
        adapter.selectable = false;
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
                // More pages are requested only when the last page reported more, continuing after
                // lastCursor.
                if (hasMore)
                    loadMembers(lastCursor);
            }
        });
        // The first load starts from an empty list and no cursor.
        reloadMembers();
    }

    void loadMembers(Membership lastCursor) {

        // Fetches a page of users the current profile follows, after lastCursor (null means the
        // first page); results are appended to loadedMembers.
        ServerApi2.loadFollowing(
                requireActivity(),
                AppConfig.getCurrentProfile().user,
                lastCursor,
                new ServerApi2.FeedCallback() {
                    @Override
                    public void onResult(UserProfile userInfo, Vector<BaseModel> list, Object lastCursor, boolean hasMore, String error) {
                        // Spinner and both pull indicators are stopped first so they also end on
                        // an error.
                        dismissLoading();
                        memberList.stopLoadMore();
                        memberList.stopRefresh();
                        if (error == null) {
                            AddMemberFragment.this.hasMore = hasMore;
                            memberList.setPullRefreshEnable(true);
                            memberList.setPullLoadEnable(hasMore);
                            memberList.setPullRefreshEnable(true);
                            if (list != null && list.size() > 0) {
                                // The last raw entry is cast to Membership and kept as the next
                                // cursor before extractUsers filters the page, so pages are taken
                                // to hold Membership entries.
                                AddMemberFragment.this.lastCursor = (Membership) list.lastElement();
                                loadedMembers.addAll(extractUsers(list));
                            }
                            // The whole accumulated list is rebound even when the page was empty.
                            adapter.setItems(loadedMembers);
                        } else {
                            // On error the list and paging state stay as they were and only the
                            // message is shown.
                            ToastHelper.showSuccessToast(activity, error);
                        }
                    }
                });
    }

    /**
     * A selection above the group maximum or an empty one shows a dialog and sends nothing.
     */
    void submitAddMembers() {

        String error = null;
        if (selectedMembers.size() > AppConfig.getGroupChatMaxMembers())
            error = String.format(getString(R.string.gc_member_exceed), AppConfig.getGroupChatMaxMembers());
        if (selectedMembers.size() == 0)
            error = String.format(getString(R.string.gc_select_user_first));

        if (error != null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.error);
            builder.setMessage(error);
            builder.setNegativeButton(R.string.close, null);
            builder.show();
            return;
        }

        showLoading();

        // The callback walks selectedMembers as it stands when the response arrives.
        ServerApi2.addGroupMembers(activity, group, selectedMembers, new ServerApi2.StatusCallback() {
            @Override
            public void onResult(int status, String msg) {
                dismissLoading();
                // Only stateActive counts as success; the group is updated one user at a time with
                // notice 13 sent by username, then members are saved once.
                if (status == ApiPaths.stateActive) {

                    for(UserProfile user: selectedMembers){
                        group.addMember(user);
                        chatRepository.sendNotice(user.username, 13, null);
                    }
                    group.saveMembers();
                    onAddMembersSuccess();
                } else {

                    ToastHelper.showSuccessToast(activity, msg);
                }
            }
        });
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the search box and list are wired later by setupSearch from
        // onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_addmember_group_chat, null);


        selectedContainer = rootView.findViewById(R.id.listSelected);


        View btnAddMember = rootView.findViewById(R.id.btnAddMember);
        btnAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAddMembers();
            }
        });
        // The clear icon only empties the text; the watcher then hides itself and Cancel, but the
        // list shown is not switched back.
        rootView.findViewById(R.id.imgCleartext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) rootView.findViewById(R.id.edtSearch)).setText("");
            }
        });
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The back arrow and system back both close through finishAndClose.
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAndClose();
            }
        });
        ((BaseActivity)activity).addBackPressHandler(backListener);
        setTitle(getResources().getString(R.string.gc_add_member).toUpperCase());

        setupSearch();
    }

    /**
     * Rebuilds every chip from scratch, so chip order follows selectedMembers; each remove button
     * carries its profile as its tag.
     */
    void refreshSelectedViews(UserProfile userProfile) {
        selectedContainer.removeAllViews();

        for (final UserProfile p : selectedMembers) {
            View chip = LayoutInflater.from(getContext()).inflate(R.layout.gc_acc_selected, null);
            ImageView avatar = chip.findViewById(R.id.avatar);
            // The avatar version is the Glide signature, so a changed version loads fresh instead
            // of reusing the cached image.
            com.bumptech.glide.request.RequestOptions options = com.bumptech.glide.request.RequestOptions.circleCropTransform()
                    .placeholder(R.drawable.avatar_default_red)
                    .signature(new com.bumptech.glide.signature.ObjectKey(p.avatarVersion));
            com.bumptech.glide.Glide.with(getContext())
                    .load(p.getAvatar())
                    .apply(options)
                    .into(avatar);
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
        updateSelectedCount();
    }


    /**
     * List.remove matches by equals, unlike the id match in toggleSelection; the chip tag is the
     * very object held in the list. notifyDataSetChanged lets rows redraw their selected state.
     */
    void removeSelected(UserProfile userProfile) {
        selectedMembers.remove(userProfile);
        refreshSelectedViews(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Paging is reset and accumulated users cleared before the first page is fetched, so a refresh
     * does not duplicate entries.
     */
    void reloadMembers() {
        hasMore = false;
        loadedMembers.clear();
        lastCursor = null;
        loadMembers(null);
    }

    /**
     * Runs after the server accepted the add: creates the chat group by cache name, posts event 93
     * with no payload, shows a message and closes.
     */
    void onAddMembersSuccess() {

        FirebaseChatService.getInstance().createGroup(group.getCacheName(), chatRepository);

        EventBus.getDefault().post(new ValueHolder(93, null));

        ToastHelper.showErrorToast(activity, getString(R.string.success));
        finishAndClose();
    }


    /**
     * Shows the selection size; called from setupSearch and after each chip redraw.
     */
    void updateSelectedCount() {
        ((TextView) rootView.findViewById(R.id.tvSelectedCnt)).setText(
                String.format(getContext().getString(R.string.gc_selected_cnt), selectedMembers.size()));
    }

    /**
     * Null restores the followed list and its paging; a blank or whitespace-only keyword does
     * nothing; otherwise one page is requested from offset 0.
     */
    void searchMembers(String keyword) {
        hideKeyboard();

        if (keyword == null) {
            adapter.setItems(loadedMembers);
            memberList.setPullLoadEnable(hasMore);
            memberList.setPullRefreshEnable(true);
            return;
        }

        keyword = keyword.trim();
        if (keyword.length() == 0) return;

        // Results are cleared before the request and appended in the callback; paging and refresh
        // are turned off while they show, since only offset 0 is requested.
        searchResults.clear();
        ServerApi2.requestPage(
                requireActivity(),
                keyword,
                0,
                new ServerApi2.HistoryCallback() {
                    @Override
                    public void onFailure(Vector<BaseModel> list, double distance, LocationInfo location, long nextOffset, boolean hasMore, String error) {
                        // Both callbacks treat the list the same way; a null or empty list leaves
                        // the current view and shows a no-data message.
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

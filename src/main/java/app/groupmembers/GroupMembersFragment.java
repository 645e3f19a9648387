/*
 * Shows a group's members on a two-page ViewPager, one page for all members and one for moderators
 * plus the admin, and lets the user add, remove, appoint or de-appoint members. onViewCreated sets
 * up the header buttons, back handling and pager, then starts loadMembers after 100 ms.
 * loadMembers fetches pages by offset into the shared members list until the server reports no
 * more, and refreshViews then copies that list into the group and both list adapters. Member taps
 * open an action sheet whose choices go through confirmation dialogs to server calls, and their
 * results update group and members, save the profile's groups and refresh the views. An EventBus
 * event 93 triggers a full reload, and leave unregisters and closes.
 */
package app.groupmembers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.fragment.BaseFragment;

import app.chat.ChatNotifier;
import app.event.ValueHolder;
import app.model2.ApiPaths;
import app.model2.Club;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import chat.sheet.MemberActionSheet;
import app.util.ToastHelper;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupMembersFragment extends BaseFragment {
    View rootView;
    ViewPager pager;
    MembersPagerAdapter pagerAdapter;
    View tabAllMembers;
    View tabMods;
    ListView allMembersList;
    ListView modList;
    Club group;
    ChatNotifier notifier;
    /**
     * Consumes every back press by returning true and closes through leave, so the EventBus
     * subscription and this handler are removed before the fragment goes.
     */
    BaseActivity.BackPressHandler backListener = new BaseActivity.BackPressHandler() {
        @Override
        public boolean consumeBack() {
            leave();
            return true;
        }
    };
    /**
     * Accumulates every fetched page. Its size is the offset for the next page request, and
     * refreshViews hands it to group.setMembers.
     */
    ArrayList<UserProfile> members = new ArrayList<>();
    /**
     * Stays set while a fetch chain is running, so a second loadMembers call returns at once
     * instead of interleaving pages.
     */
    boolean loading = false;

    /**
     * group and notifier are plain fields set only here, and onViewCreated dereferences group at
     * once, so the fragment must be created through this factory.
     */
    public static GroupMembersFragment newInstance(Club group, ChatNotifier notifier) {
        GroupMembersFragment fragment = new GroupMembersFragment();
        fragment.group = group;
        fragment.notifier = notifier;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_members, null);
        return rootView;
    }

    /**
     * Runs on the main thread, so the reload and its view updates happen there. A reload that
     * arrives while a fetch is running is dropped by the loading flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ValueHolder holder) {
        // 93: the member list has to be reloaded
        if (holder.number == 93) {
            loadMembers();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });

        // The add-member button is shown only to a user isModerator accepts, or when the group
        // allows free invites. onAddMemberClick checks again at tap time with isModOrAdmin.
        if (group.isModerator(AppConfig.getCurrentProfile().user) || group.isFreeInvite()) {
            imgDone.setVisibility(View.VISIBLE);
            imgDone.setImageResource(R.drawable.add_member);
            imgDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddMemberClick();
                }
            });
        }

        ((BaseActivity) activity).addBackPressHandler(backListener);

        setTitle(getString(R.string.gc_members).toUpperCase());

        setupViews();

        showLoading();

        // Handler() binds to the current main looper, so the first load starts 100 ms after
        // onViewCreated returns, with the spinner already showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMembers();
            }
        }, 100);

        // EventBus throws if this subscriber is already registered, and the catch lets view setup
        // finish anyway.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters before closing so no event 93 reaches the fragment after it is gone.
     */
    void leave() {
        EventBus.getDefault().unregister(this);
        ((BaseActivity) activity).removeBackPressHandler(backListener);
        super.closeFragment(false);
    }

    /**
     * Builds a fresh list from members each call. For mods, members whose id is among the group's
     * mod ids are kept in members order, then the admin is appended unless the admin's id is
     * itself a mod id. Example: members with ids 3, 5, 7, 9, mod ids [7, 5] and admin 3 give [5,
     * 7, admin]. With no members loaded yet, the result is just [admin].
     */
    ArrayList<UserProfile> getMembersList(boolean mods) {
        ArrayList<UserProfile> ret = new ArrayList<>();

        if (mods) {
            ArrayList<Integer> ids = group.getModIds();
            for (UserProfile userProfile : members) {
                for (int i = 0; i < ids.size(); i++) {
                    if (userProfile.getId() == ids.get(i)) {
                        ret.add(userProfile);
                    }
                }
            }

            boolean admin = false;
            for (Integer id : ids) {
                if (id == group.getAdmin().getId()) {
                    admin = true;
                    break;
                }
            }

            if (!admin) {
                ret.add(group.getAdmin());
            }

        } else {
            ret.addAll(members);
        }

        return ret;
    }

    /**
     * Each call installs a new, empty MemberAdapter with the shared tap listener. Page 0 becomes
     * the all-members list and any other page the moderator list, and refreshViews fills them
     * later.
     */
    void setupListView(ListView listView, int pageNumber) {
        MemberAdapter adapter = new MemberAdapter();
        adapter.setListener(adapterListener);

        if (pageNumber == 0) {
            allMembersList = listView;
            allMembersList.setAdapter(adapter);
        } else {
            modList = listView;
            modList.setAdapter(adapter);
        }
    }

    /**
     * Registers two pages whose views already exist in the layout. Tab taps set the current item,
     * which fires onPageSelected, so taps and swipes both end in selectTab and the highlight and
     * counts stay in step.
     */
    void setupViews() {
        pager = rootView.findViewById(R.id.viewpager);
        pagerAdapter = new MembersPagerAdapter();
        pagerAdapter.addPage(R.id.page1);
        pagerAdapter.addPage(R.id.page2);

        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabAllMembers = rootView.findViewById(R.id.tabAllMembers);
        tabAllMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });

        tabMods = rootView.findViewById(R.id.tabMods);
        tabMods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });

        // Marks the first tab before any data arrives. At that point the counts read 0 members and
        // 1 moderator, or 0 moderators when the admin id is among the mod ids.
        selectTab(0);
    }

    void loadMembers() {
        loadMembers(false);
    }

    /**
     * A first page (nextPage false) starts the list afresh; a next page is added to it.
     */
    void loadMembers(boolean nextPage) {
        if (loading) {
            return;
        }
        loading = true;

        // load members list
        showLoading();
        // A fresh load empties members first, so its request starts at offset 0.
        if (!nextPage) {
            members.clear();
        }
        // members.size() is the offset: after a first page of 20 items, the follow-up request asks
        // from 20. The callback chains further requests until hasNext is false, so the lists are
        // redrawn only once the last page is in.
        ServerApi2.fetchChatMessages(activity, group, members.size(), new ServerApi2.ListCallback() {
            @Override
            public void onError(int responseCode, String errorMessage) {
                loading = false;
                hideLoading();
                ToastHelper.showErrorToast(activity, errorMessage);
            }

            @Override
            public void onSuccess(int responseCode, boolean hasNext, ArrayList items) {
                // Must be cleared before the recursive loadMembers(true) below, or that call would
                // return at once and paging would stop.
                loading = false;

                // Items are added only for the active state code, but hasNext still decides
                // whether another page is requested.
                if (responseCode == ApiPaths.stateActive) {
                    members.addAll(items);
                }

                if (hasNext) {
                    loadMembers(true);
                } else {
                    hideLoading();

                    refreshViews();
                }
            }
        });
    }

    /**
     * Repeats the permission check at tap time using the current user's id. A user who fails it
     * only gets a warning dialog.
     */
    void onAddMemberClick() {
        boolean enable = group.isModOrAdmin(AppConfig.getCurrentProfile().user.getId()) || group.isFreeInvite();
        if (!enable) {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(activity);
            aBuilder.setTitle(R.string.warning);
            aBuilder.setMessage(R.string.gc_cannot_add_member);
            aBuilder.setNegativeButton(R.string.close, null);
            aBuilder.show();
            return;
        }

        openFragment(AddMemberFragment.newInstance(group, notifier, false), true);
    }

    MemberAdapter.MemberAdapterListener adapterListener = new MemberAdapter.MemberAdapterListener() {

        @Override
        public void onMemberClick(final UserProfile user) {
            showMemberOptions(user);
        }
    };

    /**
     * Actions other than 1 and 2 are ignored, and the sheet is shown through the fragment manager
     * under a fixed tag.
     */
    void showMemberOptions(final UserProfile member) {

        // action 1: toggle moderator, action 2: remove from group
        MemberActionSheet actionSheet = MemberActionSheet.Factory.create(member, group, new Function2<Integer, UserProfile, Unit>() {
            @Override
            public Unit invoke(Integer action, UserProfile member) {
                if (action == 1) {
                    toggleModerator(member);
                } else if (action == 2) {
                    confirmRemoveMember(member);
                }

                return null;
            }
        });

        actionSheet.show(getFragmentManager(),"123");
    }

    /**
     * Serves pages that already sit in the ViewPager's layout. instantiateItem looks each page up
     * by its registered id instead of inflating it, wires its list, and returns the page view
     * itself as the key, which isViewFromObject checks by identity.
     */
    class MembersPagerAdapter extends PagerAdapter {
        ArrayList<Integer> pageIds = new ArrayList<>();

        public void addPage(int pageId) {
            pageIds.add(pageId);
        }

        @Override
        public int getCount() {
            return pageIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View page = container.findViewById(pageIds.get(position));
            ListView listView;
            // R.id.page1 holds the all-members list, and any other page holds the moderator list.
            if (pageIds.get(position) == R.id.page1) {
                listView = page.findViewById(R.id.listMembers);
            } else {
                listView = page.findViewById(R.id.listModerates);
            }

            // The position doubles as the page number, so pages must be added in the order all
            // members, then moderators.
            setupListView(listView, position);

            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Removal starts only after the user confirms, and cancel just closes the dialog.
     */
    void confirmRemoveMember(final UserProfile user) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
        aBuilder.setTitle(R.string.warning);
        aBuilder.setMessage(String.format(getString(R.string.gc_remove_from_group_confirm), user.username));
        aBuilder.setNegativeButton(R.string.cancel, null);
        aBuilder.setPositiveButton(R.string.gc_remove_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                removeMember(user);
            }
        });

        aBuilder.show();
    }

    /**
     * Refreshes both counts on every switch, then highlights exactly one tab: position 0 selects
     * all members and any other position selects moderators.
     */
    void selectTab(int position) {
        updateTabTitles();

        if (position == 0) {
            tabAllMembers.setSelected(true);
            tabMods.setSelected(false);
        } else {
            tabAllMembers.setSelected(false);
            tabMods.setSelected(true);
        }
    }


    void updateTabTitles() {
        TextView allMemberTitle = tabAllMembers.findViewById(R.id.tvAllMembers);
        allMemberTitle.setText(String.format(getString(R.string.gc_normal_members), getMembersList(false).size()));

        TextView modsTitle = tabMods.findViewById(R.id.tvModMembers);
        modsTitle.setText(String.format(getString(R.string.gc_mod_members), getMembersList(true).size()));
    }

    /**
     * Pushes members into the group, then rebuilds both adapters from getMembersList. Either list
     * is still null until the pager has instantiated its page, and a failure while updating one
     * adapter is swallowed without stopping the other.
     */
    void refreshViews() {
        pagerAdapter.notifyDataSetChanged();

        group.setMembers(members);

        updateTabTitles();

        if (allMembersList != null) {
            try {
                MemberAdapter adapter = (MemberAdapter) allMembersList.getAdapter();
                adapter.setGroup(group);
                adapter.setItems(getMembersList(false));
                adapter.notifyDataSetChanged();
                adapter.activity = activity;
            } catch (Throwable ignore) {

            }
        }

        if (modList != null) {
            try {
                MemberAdapter adapter = (MemberAdapter) modList.getAdapter();
                adapter.setGroup(group);
                adapter.setItems(getMembersList(true));
                adapter.notifyDataSetChanged();
                adapter.activity = activity;
            } catch (Throwable ignore) {

            }
        }
    }

    /**
     * The spinner stays up until RemoveMemberCallback, or the runnable it leads to, hides it.
     */
    void removeMember(final UserProfile user) {
        showLoading();
        // action 11: remove the member from the group
        ServerApi2.updateGroupMember(activity, group, user, 11, new RemoveMemberCallback(this, user));
    }

    /**
     * Appointing sends admin level 1 and de-appointing sends 0. On success the group's mod ids
     * change locally before the profile's groups are saved and the views redrawn, so the moderator
     * tab shows the change without a reload.
     */
    void changeModerator(final UserProfile user, final boolean appoint) {
        showLoading();

        // Change admin level
        ServerApi2.updateGroupMember(activity, group, user, appoint ? 1 : 0, new ServerApi2.StatusCallback() {
            @Override
            public void onResult(int responseCode, String errorMessage) {
                hideLoading();
                if (responseCode == ApiPaths.stateActive) {
                    // notice 15: set as moderator, 16: unset as moderator
                    if (appoint) {
                        group.getModIds().add((int) user.getId());
                        notifier.sendNotice(user.username, 15, null);
                    } else {
                        group.removeModId(user.getId());
                        notifier.sendNotice(user.username, 16, null);
                    }

                    AppConfig.getCurrentProfile().saveGroups();

                    refreshViews();
                } else {
                    ToastHelper.showErrorToast(activity, errorMessage);
                }
            }
        });
    }

    /**
     * The admin and the moderators both take the de-appoint branch. Appointing is blocked before
     * any request once the mod ids reach the limit: with a limit of 3 and mod ids [4, 5, 6], the
     * size 3 is at least 3, so the warning shows and the method returns.
     */
    void toggleModerator(final UserProfile user) {
        if (group.isModOrAdmin(user.getId())) {
            // De-appoint
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(R.string.warning);
            b.setMessage(String.format(getString(R.string.gc_deappoint_mod_confirm), user.username));
            b.setNegativeButton(R.string.cancel, null);
            b.setPositiveButton(R.string.gc_deappoint_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    changeModerator(user, false);
                }
            });

            b.show();
        } else {
            // Limit on moderators per group
            if (group.getModIds().size() >= AppConfig.getGroupChatMaxMods()) {
                String warning = String.format(getString(R.string.gc_mod_member_exceed), AppConfig.getGroupChatMaxMods());
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
                aBuilder.setTitle(R.string.warning);
                aBuilder.setMessage(warning);
                aBuilder.setNegativeButton(R.string.close, null);

                aBuilder.show();

                return;
            }

            // Appoint
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(R.string.warning);
            b.setMessage(String.format(getString(R.string.gc_appoint_mod_confirm), user.username));
            b.setNegativeButton(R.string.cancel, null);
            b.setPositiveButton(R.string.gc_appoint_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    changeModerator(user, true);
                }
            });

            b.show();

        }
    }
}

/*
 * The friend list lives in one Vector shared with FriendListAdapter and is filled page by page.
 * loadPage allows one request at a time, and both server callbacks move to the UI thread before
 * onPage merges the page, moves the offset cursor and updates load-more.
 */
package com.tortefen.mykara.recorder.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.PullAndLoadListview;

import java.util.Vector;

import app.model2.BaseModel;
import app.model2.LocationInfo;
import app.model2.ServerApi2;
import app.model2.UserProfile;

/**
 * List of the user's friends to invite to a duet, paged from the server (ServerApi2.loadFriends).
 * Pull to refresh reloads the first page; scrolling to the end loads the next. When a page cannot
 * be loaded the offline view, if one is set, replaces the list until its btRefresh button is
 * tapped.
 */
public class InviteFriendsForDuetView extends PullAndLoadListview {

    Activity activity;
    /**
     * The adapter receives this same vector through setFriends, so later pages are appended in
     * place and only need notifyDataSetChanged.
     */
    final Vector<UserProfile> friends = new Vector<UserProfile>();
    FriendListAdapter friendsAdapter;
    View offlineView;
    /**
     * Server offset for the next page; a first-page load always asks for 0.
     */
    long nextOffset;
    boolean hasMore;
    /**
     * Set while a request is in flight so a refresh and a load-more cannot overlap; a call made
     * meanwhile is dropped, not queued.
     */
    boolean loading;

    public InviteFriendsForDuetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InviteFriendsForDuetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before any other use: builds the adapter, wires refresh and load-more and loads the
     * first page.
     */
    public void init(Activity activity, View header) {
        this.activity = activity;
        friendsAdapter = new FriendListAdapter(activity);
        if (header != null) {
            friendsAdapter.setHeaderView(header);
        }
        setAdapter(friendsAdapter);
        setDivider(null);
        setDividerHeight(0);
        setPullLoadEnable(true);
        setPullRefreshEnable(true);
        setListViewListener(new ListViewListener() {
            @Override
            public void onRefresh() {
                loadPage(true);
            }

            @Override
            public void onLoadMore() {
                // With no more pages the footer's loading state is ended at once instead of
                // sending a request.
                if (hasMore) {
                    loadPage(false);
                } else {
                    stopLoadMore();
                }
            }
        });
        loadPage(true);
    }

    public Vector<UserProfile> getSelectedFriends() {
        // Before init there is no adapter, so an empty vector is returned rather than null.
        return friendsAdapter != null ? friendsAdapter.getSelectedFriends() : new Vector<UserProfile>();
    }

    public void setOfflineView(View offlineView) {
        this.offlineView = offlineView;
        View retry = offlineView.findViewById(R.id.btRefresh);
        if (retry != null) {
            retry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InviteFriendsForDuetView.this.offlineView.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                    loadPage(true);
                }
            });
        }
    }

    void loadPage(final boolean first) {
        // activity stays null until init, so calls made before it do nothing.
        if (loading || activity == null) return;
        loading = true;
        ServerApi2.loadFriends(activity, first ? 0 : nextOffset, new ServerApi2.HistoryCallback() {
            @Override
            public void onListLoaded(final Vector<BaseModel> list, String key, final long offset, final boolean more, final String error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPage(first, list, offset, more, error);
                    }
                });
            }

            @Override
            public void onFailure(Vector<BaseModel> list, double distance, LocationInfo location, long offset, boolean more, final String error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPage(first, null, 0, false, error != null ? error : "");
                    }
                });
            }
        });
    }

    void onPage(boolean first, Vector<BaseModel> list, long offset, boolean more, String error) {
        loading = false;
        // Both indicators are stopped whatever the result, since either kind of load may have
        // started this request.
        stopRefresh();
        stopLoadMore();
        if (error != null) {
            // The offline view replaces only an empty list; when friends are already shown, a
            // failed page leaves them and the paging state unchanged.
            if (offlineView != null && friends.size() == 0) {
                offlineView.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            }
            return;
        }
        // A first page replaces everything, so a refresh drops friends the server no longer
        // returns.
        if (first) friends.removeAllElements();
        if (list != null) {
            for (BaseModel item : list) {
                // Items of other model types are skipped.
                if (!(item instanceof UserProfile)) continue;
                UserProfile profile = (UserProfile) item;
                boolean found = false;
                // Friends already in the vector, matched by id, are not added again, which covers
                // pages that overlap. The check scans the whole vector for each item.
                for (UserProfile known : friends) {
                    if (known.getId() == profile.getId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) friends.addElement(profile);
            }
        }
        // Example: a page requested at offset 0 that returns offset 20 and more=true makes the
        // next load-more ask for offset 20.
        nextOffset = offset;
        hasMore = more;
        // Load-more is switched off once the server reports no further pages, and back on when a
        // later page reports more.
        setPullLoadEnable(more);
        // setFriends keeps this vector and clears the selection, so only the first page resets it.
        if (first) {
            friendsAdapter.setFriends(friends);
        } else {
            friendsAdapter.notifyDataSetChanged();
        }
    }
}

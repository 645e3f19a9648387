/*
 * Shows a pull-to-refresh list of friends to choose from for a duet, and remembers picks locally
 * as recent friends. A refresh clears the list, reloads up to 30 saved recent friends, then merges
 * the server's first page by id, so recent friends come first. Loading more asks for the page
 * after the last shown friend's id and appends only unseen ids. initialize must run before any
 * fetch, because the callbacks use the activity and adapter it sets. With an offline view
 * attached, a failed refresh swaps the list for that view.
 */
package com.tortefen.mykara.player.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.PullAndLoadListview;

import java.util.ArrayList;
import java.util.Vector;

import fe.AlertUtils;
import v9.AppContext;
import w9.Friend;
import w9.FriendApi;
import w9.FriendPageRequest;
import w9.ServerMessage;
import x9.KeyValueStore;

public class InviteFriendsForDuetView extends PullAndLoadListview {

    /**
     * Set in initialize; the fetch callbacks use it for error alerts and to get back onto the UI
     * thread.
     */
    Activity activity;
    /**
     * Shared by refresh and load-more and handed to the adapter; it is kept unique by id through
     * linear scans on each insert.
     */
    Vector<Friend> friends = new Vector<Friend>();
    FriendsAdapter friendsAdapter;
    /**
     * Null unless setOfflineView was called; refresh only toggles it when present.
     */
    View offlineView;

    public InviteFriendsForDuetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InviteFriendsForDuetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each call also writes the selection into the recent-friends file, so calling it is not free
     * of side effects.
     */
    public Vector<Friend> getSelectedFriends(){
        Vector<Friend> list = friendsAdapter.getSelected();
        saveRecentFriends(list);
        return list;
    }

    void loadMoreFriends(){
        // With an empty list the request carries 0 as the last id.
        long lastId = 0;
        if(friends.size() > 0)  {
            lastId = friends.lastElement().getId();
        }

        FriendPageRequest request = new FriendPageRequest();
        request.setLastId(lastId);
        FriendApi.fetchFriends(AppContext.getInstance().session, request, new FriendApi.FriendApiCallback() {
            @Override
            public void onResponse(Friend friend, Vector<ServerMessage> more, Object result, boolean hasMore, String errorMessage) {
                if(errorMessage == null){
                    for(ServerMessage sm : more){
                        FriendPageRequest fq = (FriendPageRequest)sm;
                        Friend f = fq.friend;

                        //check duplicate ...
                        boolean found = false;
                        // Any existing entry with the same id is kept as it is, and the new copy
                        // is dropped.
                        for(Friend p : friends) {
                            if(p.getId() == f.getId()){
                                found = true;
                                break;
                            }
                        }
                        if(!found) {
                            friends.addElement(f);
                        }
                    }
                    friendsAdapter.notifyDataSetChanged();

                    stopLoading();
                } else {
                    AlertUtils.showError(activity, errorMessage);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();
                        }
                    });
                }
            }
        });
    }

    void saveRecentFriends(Vector<Friend> latestSelected){
        try {
            // Loading already trims the list to the newest 30 before the merge; nothing trims it
            // again before saving.
            Vector<Friend> recent = new Vector<Friend>();
            loadRecentFriends(recent);

            //Process the latest selected friends
            for(Friend latest : latestSelected){

                //Let's find friends by id...
                Friend existing = null;
                // Moving a reselected friend to the end keeps the newest picks last. For example,
                // recent [A,B,C] with selection [B,D] becomes [A,C,B,D].
                for(Friend f : recent){
                    if(latest.getId() == f.getId()){
                        existing = f;
                        break;
                    }
                }
                if(existing != null){
                    recent.remove(existing);
                }
                recent.add(latest);
            }

            KeyValueStore store  = new KeyValueStore();
            ArrayList<KeyValueStore> array = new ArrayList<KeyValueStore>();
            store.putList(array, "array");
            for(Friend f : recent){
                array.add(f.toStore());
            }

            // Any failure while loading or saving is only printed, so the previous file may stay
            // as it was.
            store.save(AppContext.dataDir, "rfriends.dat");

        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void initialize(Activity activity, View header){
        this.activity = activity;
        friendsAdapter = new FriendsAdapter(activity);

        //Add the header view to the adapter
        if(header != null){
            // The header goes to the adapter rather than the list view.
            friendsAdapter.addHeader(header);
        }

        setAdapter(friendsAdapter);

        setDivider(null);
        setDividerHeight(0);

        setPullLoadEnable(true);
        setPullRefreshEnable(true);

        setListViewListener(new ListViewListener() {
            @Override
            public void onRefresh() {
                refreshFriends();
            }

            @Override
            public void onLoadMore() {
                loadMoreFriends();
            }
        });

        // The first page is fetched as soon as the view is set up.
        refreshFriends();
    }

    public void setOfflineView(View offlineView){
        this.offlineView = offlineView;

        // While an offline view is attached, pull-to-refresh is off; the retry button is the way
        // to refresh.
        setPullRefreshEnable(false);

        View bt = offlineView.findViewById(R.id.btRefresh);
        bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is shown again before the request starts, and it is hidden again if the
                // request fails.
                InviteFriendsForDuetView.this.offlineView.setVisibility(View.GONE);
                InviteFriendsForDuetView.this.setVisibility(View.VISIBLE);

                refreshFriends();
            }
        });
    }

    void loadRecentFriends(Vector<Friend> recent){
        try {
            // A missing store, a missing list, or entries with id 0 or below add nothing.
            KeyValueStore store  = KeyValueStore.load(AppContext.dataDir, "rfriends.dat");
            if(store != null) {
                ArrayList<KeyValueStore> array = store.getList("array");
                if (array != null) {
                    for (KeyValueStore item : array) {
                        Friend f = new Friend();
                        f.fromStore(item);
                        if(f.getId() > 0){
                            recent.add(f);
                        }
                    }
                }

                //Remove extra ...
                while(recent.size() > 30){
                    recent.removeElementAt(0);
                }

            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    void refreshFriends(){
        // No page request is passed, unlike loadMoreFriends, which sends the last id.
        FriendApi.fetchFriends(AppContext.getInstance().session, null, new FriendApi.FriendApiCallback() {
            @Override
            public void onResponse(Friend friend, final Vector<ServerMessage> more, Object result, final boolean hasMore, String errorMessage) {
                if (errorMessage == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (offlineView != null){
                                    offlineView.setVisibility(View.GONE);
                                }

                                // Load-more is only possible when the server reports further
                                // pages.
                                setPullLoadEnable(hasMore);
                                friends.removeAllElements();
                                // Recent friends are loaded first, so they lead the list.
                                loadRecentFriends(friends);
                                for(ServerMessage sm : more){
                                    FriendPageRequest fq = (FriendPageRequest)sm;
                                    Friend f = fq.friend;

                                    //check duplicate ...
                                    boolean found = false;
                                    // The loop doesn't break, so every entry with this id is
                                    // updated by copying the server's fields through toStore and
                                    // fromStore.
                                    for(int i = 0; i < friends.size(); i++){
                                        Friend p = friends.elementAt(i);
                                        if(p.getId() == f.getId()){
                                            found = true;
                                            p.fromStore(f.toStore());
                                        }
                                    }

                                    if(!found) {
                                        friends.addElement(f);
                                    }
                                }

                                friendsAdapter.setData(friends);
                                stopRefreshing();
                                stopLoading();
                            }catch (Throwable e){}
                        }
                    });
                }else {
                    AlertUtils.showError(activity, errorMessage);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRefreshing();
                            // Without an offline view, only the refresh indicator stops and the
                            // list stays visible.
                            if(offlineView != null) {
                                offlineView.setVisibility(View.VISIBLE);
                                InviteFriendsForDuetView.this.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }
}

/*
 * Keeps the signed-in user's session: the profile, cached id lists for liked records and followed
 * users, the event list, activity entries, reward rules, groups and recent songs. startSession
 * starts many loads at once, most of them fire-and-forget. Three paged loaders each increment
 * requestCount and call releaseLoadLock when their paging ends or fails, so pendingCallback runs
 * once after the last of them. writeTo and readFrom share one ordered binary layout tagged 7,
 * while groups, recents and per-user kick and invite records live in their own files under
 * AppConfig.dataDir. signIn, signUp and the sign-out methods go through ServerApi2 and then update
 * user, loggedIn and the cached lists.
 */
package app.model2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;

import app.billing.BillingCallback;
import app.callbacks.StatusCallback;
import v9.AppConfig;
import app.event.ValueHolder;
import app.json.SafeJsonObject;
import app.util.ToastHelper;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import com.dd.plist.NSNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class SessionManager extends BaseModel {
    public StateHolder stateHolder;
    /**
     * Not created by the constructor, so clearCaches and signOut check it for null before
     * clearing.
     */
    public Vector<BaseModel> pendingItems;
    public ArrayList<UserProfile> selectedAlt;
    public Vector<BaseModel> pendingRooms;
    /**
     * Persisted by writeTo as a count followed by longs, after itemKeys, and read back in the same
     * place by readFrom.
     */
    public ArrayList<Long> timestamps;
    /**
     * Persisted by writeTo as a count followed by strings, between the reward rules and
     * timestamps.
     */
    public ArrayList<String> itemKeys;
    public ArrayList<UserProfile> selectedItems;
    /**
     * Reward rules looked up by actType through findItemById; startSession rebuilds them against
     * RewardRegistry and readFrom restores them from the stream.
     */
    public ArrayList<RewardRule> items;
    /**
     * Its total field is set by the fetchRevision callback in loadLevelSettings; clearCaches swaps
     * in a new Playlist instead of leaving it null.
     */
    public Playlist levelSettings;
    /**
     * Holds the rows paged in by loadPendingEvents plus the Transfer rows added by
     * addPendingRequest; its last element is the paging anchor.
     */
    public Vector<BaseModel> favorites;
    public Vector<Long> joinedRoomIds;
    /**
     * Ids of accounts from the loadFollowing pages, changed by updateCount types 2 and 6 and
     * checked by isInJoinedList and isFollowing.
     */
    public Vector<Long> joinedUserIds;
    /**
     * Replaced as a whole by the loadEvents callback when the result is ApiPaths.stateActive;
     * filterItemsByType reads it.
     */
    public ArrayList<HvProperty> groups;
    /**
     * Set from a non-empty user token in readFrom or by a successful signIn, and cleared by
     * signOut; startSession does nothing but run its callback while it is false.
     */
    public boolean loggedIn;
    public boolean signingIn;
    public SafeJsonObject userData;
    public UserProfile user;
    /**
     * startSession replaces this with a new instance before each background sync.
     */
    public EffectManager client = new EffectManager();
    public UserProfile3 currentMode;
    /**
     * Ids of records the user has liked, filled by loadFavorites and changed by updateCount types
     * 1 and 7.
     */
    public Vector<Long> followedIds;
    /**
     * Created lazily by getEventPosition from the evtpos_ keys that saveEventPosition writes.
     */
    public TimeFormatter eventPosition;
    public UserProfile2 recorderData;
    /**
     * Restored by readFrom and raised to the largest entry id read there; a failed entry read
     * resets it to 0.
     */
    public long lastSyncTime;

    ArrayList<Song> recents;
    /**
     * Groups shown to the caller; loadGroups fills it from cg.dat and fetchGroupsPage replaces it
     * once paging ends.
     */
    ArrayList<Club> groupList;
    /**
     * Rows collected across fetchGroupsPage calls; its size is also the offset of the next page
     * request.
     */
    ArrayList<Club> pendingGroups;

    /**
     * Campaign rows replaced by setModeFromRegistry and restored by readFrom; each row is expected
     * to carry a non-null event.
     */
    public Vector<Campaign> eventList;
    /**
     * Activity entries, pinned ones first, kept to at most 30 by sortAndTrimEntries.
     */
    public Vector<Activity2> entryList;
    /**
     * Run by releaseLoadLock once the count of running paged loads drops to zero, then cleared so
     * it fires only once.
     */
    Callback pendingCallback;
    /**
     * Incremented by startSession once per paged load started and decremented by releaseLoadLock.
     */
    int requestCount = 0;

    public SessionManager() {
        super();
        groups = new ArrayList<>();

        joinedUserIds = new Vector<>();
        joinedRoomIds = new Vector<>();
        favorites = new Vector<>();
        followedIds = new Vector<>();
        items = new ArrayList<>();
        itemKeys = new ArrayList<>();
        selectedItems = new ArrayList<>();
        selectedAlt = new ArrayList<>();
        timestamps = new ArrayList<>();
        // kickedRooms and invitedFriends are declared further down; loadUserData replaces both
        // with lists read from the user's file.
        kickedRooms = new ArrayList<>();
        invitedFriends = new ArrayList<>();
        recents = new ArrayList<>();
        groupList = new ArrayList<>();
        pendingGroups = new ArrayList<>();

        levelSettings = null;
        eventList = new Vector<>(5);
        entryList = new Vector<>(5);
    }

    /**
     * Each paged loader calls this once when it finishes or fails. Example: startSession raises
     * the count to 3, and the third call brings it to 0 and runs pendingCallback, while a later
     * call finds the callback null and does nothing.
     */
    void releaseLoadLock() {
        requestCount--;
        if (requestCount <= 0 && pendingCallback != null) {
            pendingCallback.onComplete();
            pendingCallback = null;
        }
    }

    /**
     * Keeps the callback first, so releaseLoadLock can find it even when a loader finishes
     * quickly; when nobody is logged in the callback runs at once and no load starts.
     */
    public void startSession(final Activity _activity, LocationInfo location, final Callback _callback) {
        pendingCallback = _callback;
        if (!loggedIn) {
            if (pendingCallback != null) {
                pendingCallback.onComplete();
            }
            return;
        }

        // The status passed back by loadGroups is ignored here; groupList is filled either way
        // from cg.dat or the server.
        loadGroups(_activity, new StatusCallback() {
            @Override
            public void onStatus(int result, String error) {

            }
        });

        client = new EffectManager();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.syncLocalEffects(MainActivity.getInstance(), new Api.StatusCallback() {
                        @Override
                        public void onResult(int result, String error) {

                        }
                    });
                } catch (Throwable _e) {
                    _e.printStackTrace();
                }
            }
        })).start();

        // Results of fetchUsers are not used by this method.
        ServerApi2.fetchUsers(MainActivity.getInstance(), new ServerApi2.ResultCallback() {
            @Override
            public void onSuccess(int result, Object object) {

            }

            @Override
            public void onError(int result, String error) {

            }
        });
        loadEvents(MainActivity.getInstance());

        // Each of the three paged loads is matched by one increment, and each calls
        // releaseLoadLock exactly once when its paging ends or fails.
        loadJoinedUsers(_activity, true, 0);
        requestCount++;

        loadPendingEvents(_activity, true);
        requestCount++;

        loadFavorites(_activity, true, null);
        requestCount++;

        if (levelSettings == null) {
            levelSettings = new Playlist();
        }

        // Refreshes eventList with no callback of its own; flags already held on matching rows are
        // carried over.
        setModeFromRegistry(_activity, null);
        ServerApi2.getAssetList(null);

        // With no stored rules, items becomes one copy() of each registry rule, in registry order.
        if (items.isEmpty()) {
            ArrayList<RewardRule> _items = new ArrayList<>();
            for (RewardRule each : RewardRegistry.getInstance().rules) {
                _items.add(each.copy());
            }
            items = _items;
        } else {
            // Rebuilds the rule list in registry order. A stored rule with the same actType keeps
            // its own object and progress but takes the registry's six reward limits. A stored
            // rule missing from the registry is dropped. A registry rule with no stored match is
            // added as a copy that keeps its rewardedTime, so the registry is never written to.
            ArrayList<RewardRule> _items = new ArrayList<>();
            for (RewardRule each : RewardRegistry.getInstance().rules) {
                RewardRule equalItem = each.copy();
                equalItem.rewardedTime = each.rewardedTime;
                // Only the first stored rule with the same actType is taken, so extra stored rules
                // sharing that type are dropped.
                for (RewardRule assetItem : items) {
                    if (assetItem.actType == equalItem.actType) {
                        assetItem.beansPerOnce = equalItem.beansPerOnce;
                        assetItem.beansMax = equalItem.beansMax;
                        assetItem.expsPerOnce = equalItem.expsPerOnce;
                        assetItem.expsMax = equalItem.expsMax;
                        assetItem.diamondsPerOnce = equalItem.diamondsPerOnce;
                        assetItem.diamondsMax = equalItem.diamondsMax;
                        equalItem = assetItem;
                        break;
                    }
                }
                // Runs on every rule that ends up in the list, whether it was stored or newly
                // copied.
                equalItem.resetIfExpired();
                _items.add(equalItem);
            }
            items = _items;
        }
        // Runs after items is rebuilt because its callback looks up rule 1000 in items.
        checkRewardEvent(_activity);

        //send device info
        ServerApi2.sendDeviceInfo(this, new ServerApi2.JsonCallback() {
            @Override
            public void onResponse(SafeJsonObject object, String error) {
                if (error == null) {
                    Log.d("MSMe", "activateWithObserver: success");
                }
            }
        });

        FeedCache.getInstance().loadFeed(_activity, null, true, null);
    }

    /**
     * Empties the cached lists but leaves user, loggedIn, groups, recents and the reward rules
     * untouched.
     */
    public void clearCaches() {
        if (entryList != null) {
            entryList.clear();
        }
        if (eventList != null) {
            eventList.clear();
        }
        if (joinedUserIds != null) {
            joinedUserIds.clear();
        }
        if (joinedRoomIds != null) {
            joinedRoomIds.clear();
        }
        if (favorites != null) {
            favorites.clear();
        }
        if (followedIds != null) {
            followedIds.clear();
        }
        if (pendingItems != null) {
            pendingItems.clear();
        }
        if (pendingRooms != null) {
            pendingRooms.clear();
        }
        levelSettings = new Playlist();
    }

    /**
     * Only a latitude above 0.0 is applied, so a null argument, a latitude of 0.0 or a negative
     * one such as -33.9 leaves user.location unchanged. Needs user and user.location to be
     * non-null.
     */
    public void setLocation(LocationInfo newLocation) {
        if (newLocation != null) {
            double _lat, _lng;

            _lat = newLocation.latitude;
            _lng = newLocation.longitude;

            if (_lat > 0.0) {
                user.location.latitude = _lat;
                user.location.longitude = _lng;
                user.location.countryCode = newLocation.countryCode;
                user.location.countryName = newLocation.countryName;
                // The profile is saved locally first, and the server is told only when logged in;
                // the server's reply is ignored.
                AppConfig.saveCurrentProfile(this);

                if (loggedIn) {
                    ServerApi2.sendLocation(this, user.location, new ServerApi2.DataCallback() {
                        @Override
                        public void onData(SessionManager session, int result, Object object, String error) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Returns a new list holding the same HvProperty objects from groups whose getHvType matches.
     */
    public ArrayList<HvProperty> filterItemsByType(int type) {
        ArrayList<HvProperty> list;

        list = new ArrayList<>();
        for (HvProperty each : groups) {
            if (each.getHvType() == type) {
                list.add(each);
            }
        }
        return list;
    }

    /**
     * Asks the server about each campaign whose event has not ended, and stores the returned
     * registration flags.
     */
    public void refreshMemberInfo() {
        if (eventList != null && eventList.size() != 0) {

            for (final Campaign row : eventList) {
                if (row.event != null && !row.event.isEnded()) {
                    ServerApi2.requestEvent(row.event, new ServerApi2.EventCallback3() {
                        @Override
                        public void onEvent(Event changedEvent, int regFlags, String error) {
                            if (error == null) {
                                Campaign newRow;

                                // Looks the row up again instead of using the captured one,
                                // because setModeFromRegistry may have replaced the Campaign
                                // objects in eventList before the reply arrives.
                                newRow = findEntry(row.event);
                                if (newRow != null) {
                                    newRow.flags = regFlags;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    //cache
    String buildCacheKey() {
        // The id is cast to int before formatting; for example id 42 gives "md_42". Without a user
        // the key is "temp_". showVipUpsell, readFrom and writeTo use this key for saveToFile and
        // loadFromFile.
        if (user != null) {
            return String.format("md_%d", (int) user.getId());
        }
        return "temp_";
    }

    /**
     * Does nothing unless logged in. Once loadAssets succeeds, either reports the daily reward
     * exposure of rule 1000 or signals event 61, but never both.
     */
    public void checkRewardEvent(final Activity _activity) {
        if (loggedIn) {
            ServerApi2.loadAssets(_activity, new ServerApi2.TextCallback() {
                @Override
                public void onMessage(final String error) {
                    if (error != null) {
                        return;
                    }

                    RewardRule rs;

                    rs = findItemById(1000);
                    // Example: when the day starts at 1000 seconds and the rule's rewardedTime is
                    // 900, it has not been rewarded today, so the exposure is reported and nothing
                    // else happens.
                    final long _dayStart = AppConfig.getStartOfDaySeconds();
                    // not rewarded yet today: report the exposure
                    if (rs != null && (rs.rewardedTime == 0 || rs.rewardedTime < _dayStart)) {
                        ServerApi2.reportRewardExposure(_activity, rs, null, new ServerApi2.TextCallback() {
                            @Override
                            public void onMessage(String error) {
                                if (error != null) {
                                    ToastHelper.showSuccessToast(MainActivity.getInstance(), error);
                                }
                            }
                        });
                        return;
                    }

                    // With a positive AppConfig.loadCount event 61 is posted at once; otherwise
                    // the server count decides, and only a value above 0 posts it.
                    if (AppConfig.loadCount > 0) {
                        EventBus.getDefault().post(new ValueHolder(61, null));
                    } else {
                        ServerApi2.fetchSpecialMessageStatus(_activity, new ServerApi2.ResultCallback() {
                            @Override
                            public void onSuccess(int result, Object object) {
                                if (((Integer) object).intValue() > 0)
                                    EventBus.getDefault().post(new ValueHolder(61, null));
                            }

                            @Override
                            public void onError(int result, String error) {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Creates levelSettings before the request so the async callback always has an object to write
     * total into.
     */
    public void loadLevelSettings(Activity _act) {
        if (levelSettings == null) {
            levelSettings = new Playlist();
        }
        ServerApi2.fetchRevision(_act, new Playlist.ModeCallback() {
            @Override
            public void onModeLoaded(int mode) {
                // A mode of 0 leaves the stored total unchanged.
                if (mode != 0) {
                    levelSettings.total = mode;
                }
            }
        });
    }

    /**
     * Linear search of groupList returning the first row with the id, or null.
     */
    public Club findGroupById(long _id) {
        for (Club row : groupList) {
            if (row.getId() == _id)
                return row;
        }
        return null;
    }

    /**
     * Creates the list lazily so callers never get null.
     */
    public ArrayList<Song> getRecents() {
        if (recents == null) {
            recents = new ArrayList<>();
        }
        return recents;
    }

    /**
     * Returns the cached entry that stands for the same activity as the argument, or null for a
     * null argument or no match. Each cached item needs non-null user and entry for the
     * comparisons below.
     */
    public Activity2 findMatchingEntry(Activity2 _row) {
        if (_row == null) {
            return null;
        }
        for (Activity2 item : entryList) {
            // these types are matched by id only
            if (_row.type == 70 || _row.type == 44) {
                if (_row.getId() == item.getId()) {
                    return item;
                }
            } else if (item.type == _row.type && item.user.getId() == _row.user.getId()
                    && item.entry.getId() == _row.entry.getId()) {
                return item;
            } else if (item.type == _row.type
                    && (_row.type == 13 || _row.type == 14)) {
                Comment rowComment = (Comment) _row.entry;
                Comment itemComment = (Comment) item.entry;
                if (item.type == _row.type && item.user.getId() == _row.user.getId()) {
                    if (rowComment.record != null && itemComment.record != null
                            && rowComment.record.getId() == itemComment.record.getId()) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs user to be non-null; a null member is never the current user.
     */
    public boolean isCurrentUser(UserProfile _member) {
        if (_member != null) {
            return _member.getId() == user.getId();
        }
        return false;
    }

    /**
     * A user id of 0 or less never matches, so a session with no signed-in user owns no events.
     * The recorder must not be null.
     */
    public boolean isCurrentUserEvent(Record _perform) {
        return user.getId() > 0 && user.getId() == _perform.recorder.getId();
    }

    /** Whether the user owns a live room. */
    public boolean hasLiveRoom() {
        return user != null && user.myRoom != null && user.myRoom.getId() > 0;
    }

    /**
     * Needs user to be non-null; a room id of 0 or less never counts as owned.
     */
    public boolean isCurrentRoomOwner(Room _r) {
        return user.myRoom != null && user.myRoom.getId() > 0 && user.myRoom.getId() == _r.getId();
    }

    public boolean isOwnerMode() {
        // True only when the user's stored version equals the running app's version code.
        return user.version == AppConfig.getVersionCode();
    }

    //kick room
    private ArrayList<SafeJsonObject> kickedRooms;
    /**
     * Each entry stores "RoomID", "UserID" and the invite time in seconds under "TimeSetting";
     * loadUserData drops entries older than 24 hours.
     */
    private ArrayList<SafeJsonObject> invitedFriends;

    public boolean hasParentUser() {
        return user.myRoom != null && user.myRoom.getId() > 0;
    }

    /**
     * For users who are not VIP, counts calls in the session's own
     * "StepsRewardExpsShowSubscriptVip" key and shows the upgrade dialog when the count hits a
     * configured step. Example: steps [3, 7] and a stored 6 give 7, which shows the dialog and,
     * being the last step, is saved as 0; a stored 2 gives 3, which shows it and is saved as 3.
     */
    public void showVipUpsell(final Activity _activity) {
        SafeJsonObject clnJson = this;

        int _step = clnJson.readInt("StepsRewardExpsShowSubscriptVip");
        ArrayList<Integer> _rewardStep = AppConfig.getStepsRewardExps();

        if (!isVipUser()) {
            _step++;
            for (Integer step : _rewardStep) {
                if (_step == step.intValue()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

                    LayoutInflater inflater = LayoutInflater.from(_activity);
                    final View dialogView = inflater.inflate(R.layout.dialog_suggest_buy_vip, null);
                    TextView messageText = dialogView.findViewById(R.id.tv_suggest_buy_vip);
                    // The VIP factor is shown as a whole percentage, so a factor of 1.5 shows 150.
                    messageText.setText(String.format(_activity.getString(R.string.upgrade_to_earn_more_exp), (int) (AppConfig.getSubscribedVipFactor() * 100.0)));
                    dialogBuilder.setView(dialogView);

                    dialogBuilder.setNegativeButton(R.string.cancel, null);

                    dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ActivityDangkyHoivien.openRegistration(_activity);
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                    // Only one dialog is shown per call, even if the step list holds the same
                    // value twice.
                    break;
                }
            }

            // Reads the last configured step, so the step list must not be empty; reaching that
            // step starts the count over at 0.
            _step = _step == _rewardStep.get(_rewardStep.size() - 1) ? 0 : _step;
            clnJson.putInt(_step, "StepsRewardExpsShowSubscriptVip");
            saveToFile(buildCacheKey());
        }
    }

    /**
     * Linear scan of joinedUserIds for the member's id.
     */
    public boolean isInJoinedList(UserProfile _m) {
        Vector<Long> _ids = joinedUserIds;
        for (int i = 0; i < _ids.size(); i++) {
            if (_ids.elementAt(i).longValue() == _m.getId())
                return true;
        }
        return false;
    }

    /**
     * Checks the record's id against followedIds, the ids of liked records.
     */
    public boolean isInFollowList(Record _row) {
        Vector<Long> _ids = followedIds;
        for (int i = 0; i < _ids.size(); i++) {
            if (_ids.elementAt(i).longValue() == _row.getId())
                return true;
        }
        return false;
    }

    /** Whether the signed-in user follows the given user. */
    public boolean isFollowing(UserProfile _m) {
        Vector<Long> _ids = joinedUserIds;
        for (int i = 0; i < _ids.size(); i++) {
            if (_ids.elementAt(i).longValue() == _m.getId())
                return true;
        }
        return false;
    }

    /**
     * True only for a matching room and user invited less than 86400 seconds ago. Example: invited
     * at 1000 and checked at 87000 gives 86000, still recent. Missing ids read as -1 and a missing
     * time as 0.
     */
    public boolean wasRecentlyInvited(UserProfile friendModel, Room room) {
        if (invitedFriends != null && invitedFriends.size() > 0) {
            for (SafeJsonObject friend : invitedFriends) {
                if (friend.readLongOr("RoomID", -1) == room.getId() && friend.readLongOr("UserID", -1) == friendModel.getId()
                && (System.currentTimeMillis() / 1000) - friend.readLongOr("TimeSetting", 0) < 24 * 3600)
                    return true;
            }
        }
        return false;
    }

    /**
     * Replaces groups only when the server reports ApiPaths.stateActive; errors and other states
     * keep the old list.
     */
    void loadEvents(Context _c) {
        ServerApi2.fetchUserList(_c, new ServerApi2.ResultCallback() {
            @Override
            public void onSuccess(int result, Object object) {
                if (result == ApiPaths.stateActive) {
                    groups.clear();
                    groups.addAll((ArrayList) object);
                }
            }

            @Override
            public void onError(int result, String error) {

            }
        });
    }

    /**
     * Built once from the evtpos_ keys when evtpos_eid is present, and otherwise starts at
     * position 0 with an empty Event; saveEventPosition writes all three keys together.
     */
    public TimeFormatter getEventPosition() {
        if (eventPosition == null) {
            eventPosition = new TimeFormatter();
            if (hasValue("evtpos_eid")) {
                eventPosition.position = readNumber("evtpos_pos").intValue();
                eventPosition.event = new Event();
                eventPosition.event.setId(readNumber("evtpos_eid").longValue());
                eventPosition.isNew = readNumber("evtpos_isnew").boolValue();
            } else {
                eventPosition.position = 0;
                eventPosition.event = new Event();
                eventPosition.isNew = false;
            }
        }
        return eventPosition;
    }

    /**
     * Ids of 0 or less are never found.
     */
    public boolean containsEvent(Event track) {
        if (eventList == null) {
            return false;
        }
        if (track.getId() > 0) {
            for (Campaign item : eventList) {
                if (item.event.getId() == track.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Campaign findEntry(Event track) {
        if (track.getId() > 0 && eventList != null) {
            for (Campaign item : eventList) {
                if (item.event.getId() == track.getId()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The first campaign with the event's id decides: event type7 of 1 or 3 counts as paid at
     * once, and any other type counts only when its registration holds a record with a positive
     * id.
     */
    public boolean hasPaidEntry(Event track) {
        if (eventList == null) {
            return false;
        }

        if (track.getId() > 0) {
            for (Campaign item : eventList) {
                if (item.event.getId() == track.getId()) {
                    if (item.event.type7 == 1 || item.event.type7 == 3) {
                        return true;
                    }
                    return item.register.record.getId() > 0;
                }
            }
        }
        return false;
    }

    /**
     * Campaigns whose events have ended are skipped, so a record counts only while its event is
     * still running.
     */
    public boolean hasActiveEntry(Record _r) {
        if (_r.getId() > 0 && eventList != null) {

            for (Campaign item : eventList) {
                if (item.event.isEnded()) {
                    continue;
                }
                if (item.register.record.getId() == _r.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the signed-in user, with an id above 0, is the recorder or the featured user;
     * either may be null.
     */
    public boolean isRelatedToUser(Record _perform) {
        if (user.getId() > 0 && ((_perform.recorder != null && user.getId() == _perform.recorder.getId())
                || (_perform.featUser != null && user.getId() == _perform.featUser.getId())))
            return true;
        return false;
    }

////////////////////////////////////////////////////////////////////////////////////
// Levels
/////////////////////////////////////////////////////////////////////////////////////

    public boolean hasMaxLevel() {
        // Subscription types of 10 or more count as the top level.
        int _subType = user.getSubscriptedType();
        return _subType >= 10;
    }

    public boolean isMidLevel() {
        // Types 1 to 9 inclusive; for example 5 is mid level, while 0 and 10 are not.
        int typeSub = user.getSubscriptedType();
        return typeSub >= 1 && typeSub < 10;
    }

    public boolean isVipUser() {
        return user.canUseFrees();
    }

    /**
     * True when the session language is "vi" or the IP country code is "vi".
     */
    public boolean isVietnamese() {
        String _lang = getLanguage().toLowerCase();
        if (_lang.equals("vi"))
            return true;
        else if ("vi".equals(AppConfig.getCountryCodeForIp()))
        {
            return true;
        }
        return false;
    }

    /**
     * True when the user has free access or is not a VIP user.
     */
    public boolean canUseFeature() {
        return user.freeAccess || !isVipUser();
    }
    /********************** end level settings **********************/

////////////////////////////////////////////////////////////////////////////////////////
    // async interfaces
///////////////////////////////////////////////////////////////////////////////////////////
    public void loadGroups(Activity _app, final StatusCallback callback) {
        SafeJsonObject clnJson;

        clnJson = SafeJsonObject.loadFromStore(AppConfig.dataDir, "cg.dat");

        groupList.clear();
        if (clnJson != null && clnJson.hasValue("groups")) {
            for (SafeJsonObject item : clnJson.readObjectList("groups")) {
                Club row = new Club();
                row.parseFrom(item);
                if (row.getName() == null || row.getName().length() == 0)
                    continue;
                groupList.add(row);
            }
        }
        pendingGroups.clear();
        fetchGroupsPage(_app, callback);
    }

    /**
     * The next page starts at the number of rows collected so far. Once more than 120 are
     * collected it returns without a request or a callback, and groupList keeps the rows loaded
     * from cg.dat.
     */
    void fetchGroupsPage(final Activity _app, final StatusCallback callback) {
        int _batchSize = 120;

        final int _start = pendingGroups.size();
        if (_start > _batchSize)
            return;

        ServerApi2.loadRecords(_app, _start, new ServerApi2.ListCallback() {
            @Override
            public void onSuccess(int result, boolean stop, ArrayList list) {
                if (result == ApiPaths.stateActive) {
                    if (list != null && list.size() > 0) {
                        pendingGroups.addAll(list);
                    }
                    // A true stop flag with a non-empty page asks for the next page; otherwise the
                    // collected rows replace groupList, are written to cg.dat and the caller gets
                    // status 1.
                    if (stop && list.size() > 0)
                        fetchGroupsPage(_app, callback);
                    else {
                        groupList.clear();
                        groupList.addAll(pendingGroups);
                        saveGroups();
                        pendingGroups.clear();
                        callback.onStatus(1, null);
                    }
                }
            }

            @Override
            public void onError(int result, String error) {
                // Errors report status 0; a result other than stateActive reports nothing.
                callback.onStatus(0, null);
            }
        });
    }

    public void loadRecents() {
        // The file holds format 1, then a count, then that many JSON strings. Any other format
        // leaves recents untouched. Rows with "Recorder" become semi songs wrapping a Record.
        // Other rows need both a source and a name.
        DataReader rdr = FileUtils.openReader(AppConfig.dataDir, "recents.dat");
        // format version 1 only
        if (rdr != null && rdr.readInt() == 1) {

            recents.clear();
            int _songCnt = rdr.readInt();
            for (int i = 0; i < _songCnt; i++) {
                try {
                    String t = rdr.readString();
                    SafeJsonObject row = SafeJsonObject.fromJsonString(t);
                    if (row.hasValue("Recorder")) {
                        Record _r = new Record();
                        _r.parseFrom(row);
                        Song _s = new Song();
                        _s.setSemi(_r.url, _r.editEffect, _r.startToAudio);
                        _s.collection = _r;
                        recents.add(_s);
                    } else {
                        Song _s = new Song();
                        row = SafeJsonObject.fromJsonString(t);
                        _s.parseFrom(row);
                        _s.removeIfPresent("semi");
                        if (!AppHelper.isEmptyOrNull(_s.source) && !AppHelper.isEmptyOrNull(_s.name))
                            recents.add(_s);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        // Keeps at most 100 entries by removing the oldest, from the end.
        while (recents.size() > 100) {
            recents.remove(recents.size() - 1);
        }
    }

    /**
     * Updates the like and follow caches and counters only when error is null. Type 1 likes, 2
     * follows, 6 unfollows and 7 unlikes. Types 1 and 7 need a Record, and types 2 and 6 need
     * a UserProfile.
     */
    public void updateCount(int type, BaseModel datasource, String error) {
        if (error == null) {
            // Set when the id is already cached, so a repeated like or follow does not change the
            // counters twice.
            boolean exced = false;
            if (type == 1) {
                for (int i = 0; i < followedIds.size(); i++) {
                    if (followedIds.elementAt(i).longValue() == datasource.getId()) {
                        exced = true;
                        break;
                    }
                }
                if (!exced) {
                    followedIds.add(Long.valueOf(datasource.getId()));

                    Record recordItem = (Record) datasource;
                    recordItem.likeCount++;

                    user.like++;
                }
            } else if (type == 2) {
                for (int i = 0; i < joinedUserIds.size(); i++) {
                    if (joinedUserIds.elementAt(i).longValue() == datasource.getId()) {
                        exced = true;
                        break;
                    }
                }
                if (!exced) {
                    joinedUserIds.add(Long.valueOf(datasource.getId()));
                    ((UserProfile)datasource).followers++;
                    user.following++;
                }
            } else if (type == 6) {
                for (int i = 0; i < joinedUserIds.size(); i++) {
                    if (joinedUserIds.elementAt(i).longValue() == datasource.getId()) {
                        joinedUserIds.removeElementAt(i);
                        ((UserProfile)datasource).followers--;
                        user.following--;
                    }
                }
            } else if (type == 7) // unlike
            {
                for (int i = 0; i < followedIds.size(); i++) {
                    if (followedIds.elementAt(i).longValue() == datasource.getId()) {
                        followedIds.removeElementAt(i);
                        Record stamp = (Record) datasource;
                        stamp.likeCount--;
                        user.like--;
                    }
                }
            }
            // Every type except 5 saves the profile, even one that changed nothing.
            if (type != 5) {
                AppConfig.saveCurrentProfile(this);
            }
        }
    }

    /**
     * Adds a Transfer for the record unless a row already has a record whose id equals this
     * record's masterRecord id and the same destination. Example: two calls whose masterRecord id
     * is 9, both with destination 2, give a single row the first time a stored record with id 9 is
     * present.
     */
    public void addPendingRequest(Record _s, int content) {

        boolean duplicated;
        int i;

        duplicated = false;
        for (i = 0; i < favorites.size(); i++) {
            BaseModel item = favorites.elementAt(i);
            if (!(item instanceof Transfer)) {
                continue;
            }

            Transfer _row = (Transfer) item;
            if (_row.record.getId() == _s.masterRecord.getId() && _row.destination == content) {
                // Record exists
                duplicated = true;
                break;
            }
        }
        if (!duplicated) {
            Transfer newRow = new Transfer();
            newRow.record = _s;
            newRow.destination = content;
            favorites.add(newRow);
        }
    }

    //start loading
    void loadPendingEvents(final Activity _c, boolean fresh) {

        // While AppConfig.isReleased is set, nothing loads and releaseLoadLock is not called from
        // here.
        if (AppConfig.isReleased)
            return;
        if (fresh) {
            favorites.removeAllElements();
        }

        // The last cached row is the paging anchor and is cast to Transfer, so it must be a
        // Transfer or the list must be empty.
        BaseModel _anchor = favorites.size() > 0 ? favorites.lastElement() : null;
        ServerApi2.loadUserInfo(_c, user, (Transfer) _anchor, new ServerApi2.FeedCallback() {
            @Override
            public void onResult(UserProfile owner, Vector<BaseModel> objects, Object targetResult, boolean stop, String error) {
                if (error == null) {
                    for (BaseModel each : objects) {
                        favorites.add(each);
                    }
                    // A true stop flag fetches the next page after the current last row; otherwise
                    // this load releases its hold on requestCount.
                    if (stop)
                        loadPendingEvents(_c, false);
                    else {
                        releaseLoadLock();
                    }
                } else {
                    releaseLoadLock();
                }
            }
        });
    }

    //callback
    public interface Callback {
        void onComplete();
    }

    /**
     * Pages through the accounts the user follows, keeping each account id in joinedUserIds.
     */
    void loadJoinedUsers(final Activity _c, final boolean fresh, int cursor) {
        if (AppConfig.isReleased)
            return;
        if (fresh) {
            joinedUserIds.removeAllElements();
        }

        final Membership _anchor = new Membership();
        _anchor.setId(cursor);

        ServerApi2.loadFollowing(_c, user, _anchor, new ServerApi2.FeedCallback() {
            @Override
            public void onResult(UserProfile owner, Vector<BaseModel> objects, Object targetResult, boolean stop, String error) {
                if (error == null) {
                    long _cursor = -1;
                    for (BaseModel each : objects) {
                        Membership _row = (Membership) each;
                        joinedUserIds.add(Long.valueOf(_row.account.getId()));

                        // The id of the last Membership in the page is the cursor for the next
                        // page, and is cast to int for the recursive call.
                        _cursor = _row.getId();
                    }
                    // Paging stops when the stop flag is false or the page is empty, since an
                    // empty page leaves the cursor at -1.
                    if (stop && _cursor != -1) {
                        loadJoinedUsers(_c, false, (int) _cursor);
                    } else {
                        releaseLoadLock();
                    }
                } else {
                    releaseLoadLock();
                }
            }
        });
    }

    /**
     * Pages through the user's liked records, keeping each record id in followedIds.
     */
    void loadFavorites(final Activity _c, boolean fresh, RecordEntry cursor) {
        if (AppConfig.isReleased)
            return;
        if (fresh) {
            followedIds.removeAllElements();
        }

        ServerApi2.fetchUsersFrom(_c, user, cursor, new ServerApi2.FeedCallback() {
            @Override
            public void onResult(UserProfile newOwner, Vector<BaseModel> targetResults, Object anchor, boolean stop, String error) {
                if (error == null) {

                    for (BaseModel each : targetResults) {
                        RecordEntry _row = (RecordEntry) each;
                        followedIds.add(Long.valueOf(_row.record.getId()));

                    }
                    // The last entry of the page is the cursor for the next page; an empty page
                    // passes a null cursor.
                    if (stop) {
                        RecordEntry cursor = null;
                        if (targetResults.size() > 0)
                            cursor = (RecordEntry) targetResults.lastElement();
                        loadFavorites(_c, false, cursor);
                    } else {
                        releaseLoadLock();
                    }
                } else {
                    releaseLoadLock();
                }
            }
        });
    }

    /**
     * Orders entries newest first, moves pinned ones to the front in that same order, then cuts
     * the list to 30. Example: 35 entries lose the 5 oldest unpinned ones from the end, and the
     * profile is saved; a reorder that removes nothing is not saved.
     */
    public void sortAndTrimEntries() {
        boolean needSave = false;
        if (entryList.size() > 1) {
            ArrayList<Activity2> items = new ArrayList<>();
            items.addAll(entryList);
            Collections.sort(items, new Comparator<Activity2>() {
                @Override
                public int compare(Activity2 lhs, Activity2 rhs) {
                    if (lhs.time < rhs.time) {
                        return 1;
                    }
                    return -1;
                }
            });
            ArrayList<Activity2> priorities = new ArrayList<>();
            Activity2 rec;
            for (int i = 0; i < items.size(); i++) {
                rec = items.get(i);
                if (rec.isPinned()) {
                    priorities.add(rec);
                }
            }

            for (Activity2 each : priorities) {
                items.remove(each);
            }

            entryList.removeAllElements();
            entryList.addAll(priorities);
            entryList.addAll(items);

        }

        while (entryList.size() > 30) {

            entryList.removeElementAt(entryList.size() - 1);
            needSave = true;
        }
        if (needSave) {
            AppConfig.saveCurrentProfile(this);
        }
    }

    /**
     * Writes groupList under "groups" in cg.dat, the file loadGroups reads first.
     */
    public void saveGroups() {
        SafeJsonObject _clnJson;
        _clnJson = new SafeJsonObject();
        _clnJson.putSafe(groupList, "groups");

        _clnJson.writeFile(AppConfig.dataDir, "cg.dat");
    }

    /**
     * A new activity is marked silent, appended and returns true; a matching one is replaced by
     * the argument at the end of the list and returns false.
     */
    public boolean toggleEntry(Activity2 _row) {
        Activity2 _enItem = findMatchingEntry(_row);
        if (_enItem == null) {
            _row.silent = true;
            entryList.addElement(_row); // register
            return true;
        } else {
            entryList.remove(_enItem);
            entryList.add(_row); // replace
        }
        return false;
    }

    /**
     * An existing record for the room only gets its time refreshed, and is not saved from here; a
     * new record is added and the user's file is saved. Any Throwable is printed and swallowed.
     */
    public void recordKick(Room room) {
        try {
            long cunTime;
            if (kickedRooms != null && kickedRooms.size() > 0) {

                for (int i = 0; i < kickedRooms.size(); i++) {
                    SafeJsonObject cnf = kickedRooms.get(i);
                    if (cnf.readLongOr("id", 0) == room.getId()) {
                        cunTime = System.currentTimeMillis() / 1000;
                        cnf.putLong(cunTime, "TimeSetting");
                        return;
                    }
                }
            }
            long time = System.currentTimeMillis() / 1000;
            SafeJsonObject kickedJson = new SafeJsonObject();
            kickedJson.putLong(room.getId(), "id");
            kickedJson.putLong(time, "TimeSetting");
            kickedRooms.add(kickedJson);
            saveUserData();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * False while less than 3600 seconds have passed since the kick. Example: kicked at 1000 and
     * checked at 4500 gives 3500, so still blocked; at 4700 it returns true.
     */
    public boolean isKickCooldownOver(Room room) {
        if (kickedRooms != null && kickedRooms.size() > 0) {
            for (SafeJsonObject cnf : kickedRooms) {
                if (cnf.readLongOr("id", -1) == room.getId()) {
                    long cunTime = System.currentTimeMillis() / 1000;
                    if (cunTime - cnf.readLongOr("TimeSetting", 0) < 60 * 60) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same pattern as recordKick, keyed by room and user; only a new entry triggers saveUserData.
     */
    public void recordInvite(UserProfile friendModel, Room room) {
        long cunTime;
        if (invitedFriends != null && invitedFriends.size() > 0) {

            for (SafeJsonObject cnf : invitedFriends) {
                if (cnf.readLongOr("RoomID", -1) == room.getId() && cnf.readLongOr("UserID", -1) == friendModel.getId()) {
                    cunTime = System.currentTimeMillis() / 1000;
                    cnf.putLong(cunTime, "TimeSetting");
                    return;
                }
            }
        }
        long time = System.currentTimeMillis() / 1000;
        SafeJsonObject kickedJson = new SafeJsonObject();
        kickedJson.putLong(room.getId(), "RoomID");
        kickedJson.putLong(friendModel.getId(), "UserID");
        kickedJson.putLong(time, "TimeSetting");
        invitedFriends.add(kickedJson);
        saveUserData();
    }

    /**
     * Buying means a non-zero levelCode. A purchase goes ahead when there is no active
     * subscription or the level is below the top, or when the top level has expired; a restore
     * with levelCode 0 goes ahead only for an active top-level subscription.
     */
    public void updateSubscription(final Activity _app, int levelCode, Purchase purchase, final BillingCallback _callback) {

        boolean canBuy = false;
        if (levelCode != 0) {
            canBuy = true;
        }

        if ((canBuy == true && (!user.isSubscriptionActive() || !hasMaxLevel()))
                || (canBuy == true && user.isExpired() && hasMaxLevel())
                || (canBuy == false && user.isSubscriptionActive() && hasMaxLevel())
                ) {

            // Example: a restore with an active type 10 sends level 10 with canBuy false, while a
            // resulting level of 0 sends nothing and calls no callback.
            int setLevel = canBuy ? levelCode : user.getSubscriptedType();
            //post buy subscription info
            if (setLevel != 0) {
                // The caller gets onSuccess before the server verifies the purchase; the
                // verification result arrives later through onResult.
                _callback.onSuccess();
                ServerApi2.verifyPurchase(_app, canBuy, setLevel, 0, purchase, new ServerApi2.ResultCallback() {
                    @Override
                    public void onSuccess(int result, Object object) {
                        _callback.onResult(true, null);
                        Log.d("MSMe", "update subs success: ");
                        EventBus.getDefault().post(new ValueHolder(28, null));
                        BaseApplication.getInstance().setFlag(true);
                    }

                    @Override
                    public void onError(int result, String error) {
                        _callback.onResult(false, error);
                    }
                });
            }
        }

    }

    /**
     * Needs a user with a non-zero id. Reads user_<id>.dat, or starts empty, and drops kick
     * records older than one hour and invites older than 24 hours; the pruned lists are not
     * written back until saveUserData runs.
     */
    public void loadUserData() {
        if (user == null || user.getId() == 0)
            return;
        AppConfig.loadLocalConfig();
        String _fn = "user_" + user.getId() + ".dat";
        userData = SafeJsonObject.loadFromStore(AppConfig.dataDir, _fn);

        boolean cunStateChange = false;
        if (userData == null) {
            userData = new SafeJsonObject();
        }
        long time = System.currentTimeMillis() / 1000;

        //kicked rooms
        kickedRooms = null;
        invitedFriends = null;
        if (userData.hasValue("kKickRoom")) {
            kickedRooms = userData.readObjectArray("kKickRoom");
        }
        if (kickedRooms == null) {
            kickedRooms = new ArrayList<>();
        }
        userData.putIfNotNull(kickedRooms, "kKickRoom");
        // Each removal restarts the scan, so removing an element never skips the one after it.
        // Example: at time 10000, records from 5000 and 9000 leave only the 9000 one.
        do {
            cunStateChange = false;
            for (int i = 0; i < kickedRooms.size(); i++) {
                SafeJsonObject cnf = kickedRooms.get(i);
                if ((time - cnf.readLongOr("TimeSetting", 0)) > 60 * 60) {
                    kickedRooms.remove(cnf);
                    cunStateChange = true;
                    break;
                }
            }
        } while (cunStateChange);

        //invited friends
        if (userData.hasValue("kInvitedFriends")) {
            invitedFriends = userData.readObjectArray("kInvitedFriends");
        }
        if (invitedFriends == null) {
            invitedFriends = new ArrayList<>();
        }
        userData.putSafe(invitedFriends, "kInvitedFriends");
        do {
            cunStateChange = false;
            for (int i = 0; i < invitedFriends.size(); i++) {
                SafeJsonObject cnf = invitedFriends.get(i);
                if ((time - cnf.readLongOr("TimeSetting", 0)) > 24 * 60 * 60) {
                    invitedFriends.remove(cnf);
                    cunStateChange = true;
                    break;
                }
            }
        } while (cunStateChange);

    }

    /**
     * Writes the userData built by loadUserData, so loadUserData must have run for this user
     * first.
     */
    public void saveUserData() {
        if (user == null || user.getId() == 0)
            return;
        String _fn = "user_" + user.getId() + ".dat";
        userData.writeFile(AppConfig.dataDir, _fn);
    }

    /**
     * Replaces eventList with the server's campaigns, keeping only the flags of rows whose event
     * ids match the old list, and saves the profile. The callback gets eventList even on error,
     * when it still holds the old rows.
     */
    public void setModeFromRegistry(final Activity _activity, final ServerApi2.ObjectCallback _callback) {
        if (eventList == null)
            eventList = new Vector<>();
        ServerApi2.requestEventList(_activity, new ServerApi2.ActionsCallback() {
            @Override
            public void onActions(Vector<Campaign> _newEvents, int count,
                                  String error) {
                if (error == null && _newEvents != null) {
                    Vector<Campaign> newEvents = new Vector<>();
                    for (Campaign _row : _newEvents) {
                        Campaign existingRow = null;
                        for (Campaign _cunRow : eventList) {
                            if (_row.event.getId() == _cunRow.event.getId()) {
                                existingRow = _cunRow;
                                break;
                            }
                        }
                        if (existingRow != null) {
                            //only inherit flags
                            _row.flags = existingRow.flags;
                        }
                        newEvents.add(_row);
                    }
                    eventList.removeAllElements();
                    eventList.addAll(newEvents);
                    AppConfig.saveCurrentProfile(SessionManager.this);
                }

                if (_callback != null) {
                    _callback.onObject(eventList, error);
                }
            }
        });
    }

    /**
     * Removes only the first group with the id and does not save cg.dat.
     */
    public void removeGroupById(long _id) {

        Club row;
        for (int i = 0; i < groupList.size(); i++) {
            row = groupList.get(i);
            if (row.getId() == _id) {
                groupList.remove(row);
                return;
            }
        }
    }

    //global session
    public void saveSession() {
        AppConfig.saveCurrentProfile(this);
    }

    /**
     * Id 0 is ignored. An existing group is updated in place with copyFrom, so references held
     * elsewhere stay current; a new one is appended. Nothing is saved.
     */
    public void upsertGroup(Club _w) {
        if (_w.getId() == 0)
            return;
        Club row = findGroupById(_w.getId());
        if (row != null) {
            row.copyFrom(_w);
        } else {
            groupList.add(_w);
        }
    }

    /**
     * Removes the earlier copy of the same song, puts the new one first and rewrites the file in
     * the format loadRecents reads. Semi songs match on their collection id, others on source; a
     * non-semi song with an empty source is ignored.
     */
    public void saveRecent(Song _s) {
        if (_s.isSemi()) {
            Song row;
            for (int i = 0; i < recents.size(); i++) {
                row = recents.get(i);
                if (row.isSemi()) {
                    if (row.collection.getId() == _s.collection.getId()) {
                        recents.remove(row);
                        break;
                    }
                }
            }
        } else {
            if (AppHelper.isEmptyOrNull(_s.source))
                return;

            for (int i = 0; i < recents.size(); i++) {
                BaseModel item = recents.get(i);

                if (item instanceof Song) {
                    Song row = (Song) item;
                    if (!row.isSemi()) {
                        if (row.source.compareTo(_s.source) == 0) {
                            // exists
                            recents.remove(item);
                            break;
                        }
                    }
                }
            }
        }

        // Nothing is trimmed here; the 100-entry limit is applied only by loadRecents.
        recents.add(0, _s);
        final int _songCnt = recents.size();

        final HttpResponse _w = new HttpResponse(10240);
        _w.writeInt(1);
        _w.writeInt(_songCnt);

        try {
            for (int i = 0; i < _songCnt; i++) {
                Song item = recents.get(i);
                // Semi songs are stored as their Record's JSON, and all others as their basic
                // JSON.
                if (item.isSemi() && item.collection != null) {
                    _w.writeString(item.collection.toJsonText());
                } else {
                    SafeJsonObject _clnJson = item.toBasicJson();
                    _w.writeString(_clnJson.toJsonText());
                }
            }
        }catch (Throwable e)
        {
            e.printStackTrace();
        }

        FileUtils.writeFile(_w, AppConfig.dataDir, "recents.dat");
    }

    /**
     * Clears only local state and does not contact the server. The profile config is saved before
     * the fields are reset; groups, recents and the kick and invite lists stay.
     */
    public void signOut(ServerApi2.AuthCallback _callback) {
        FeedCache.getInstance().clearCache();
        AppConfig.saveProfileConfig(this);

        currentMode = null;
        user = new UserProfile();
        loggedIn = false;
        joinedRoomIds.removeAllElements();
        joinedUserIds.removeAllElements();
        favorites.removeAllElements();
        followedIds.removeAllElements();
        if (eventList != null)
            eventList.removeAllElements();
        if (entryList != null)
            entryList.removeAllElements();
        if (pendingItems != null)
            pendingItems.removeAllElements();
        if (pendingRooms != null)
            pendingRooms.removeAllElements();
        if (items != null)
            items.clear();
        if (_callback != null)
            _callback.onSuccess(this, null);
    }

    /**
     * The user's languageCode wins when set; otherwise "vi" comes from the IP country code or
     * AppConfig.isVietnamese, and "en" is the fallback.
     */
    public String getLanguage() {
        String _lang;
        if (user != null && user.languageCode != null) {
            _lang = user.languageCode;
        } else {
            _lang = AppConfig.getCountryCodeForIp();
            if (_lang == null || !_lang.equalsIgnoreCase("vi")) {
                if (!AppConfig.isVietnamese()) {
                    _lang = "en";
                } else
                    _lang = "vi";
            } else {
                _lang = "vi";
            }
        }
        return _lang;
    }

    /**
     * Checks IP country and app config before the user's language. Example: a user with
     * languageCode "en" and an IP country of "vi" gets "vi" here but "en" from getLanguage.
     */
    public String getDisplayLanguage() {
        String _lang = AppConfig.getCountryCodeForIp();
        if (_lang == null || !_lang.equalsIgnoreCase("vi")) {
            if (!AppConfig.isVietnamese()) {
                _lang = getLanguage();

            } else
                _lang = "vi";
        } else {
            _lang = "vi";
        }
        return _lang;
    }

    public void removeJoined(UserProfile _m) {
        // Removes the first Long equal to the member's id, if any.
        joinedUserIds.remove(Long.valueOf(_m.getId()));

    }

    /**
     * Sets user to the credential before the request and holds signingIn true until the reply. The
     * server reports the result through onError, where a null error means success.
     */
    public void signIn(final Activity _app, final UserProfile credential,
                       final ServerApi2.AuthCallback _callback) {
        if (credential != user) {
            user = credential;
        }
        signingIn = true;
        ServerApi2.signIn(_app, credential, new ServerApi2.AuthCallback() {
            @Override
            public void onError(UserProfile _newModel, String error) {
                signingIn = false;
                // On success the session is marked logged in, the per-user file is loaded, event 8
                // is posted and the profile and device token are registered.
                if (error == null) {
                    loggedIn = true;
                    loadUserData();
                    EventBus.getDefault().post(new ValueHolder(8));

                    AppConfig.switchProfile(_app, SessionManager.this);
                    AppConfig.registerDeviceToken(_app);
                    AppHelper.logError("--------SIGNIN OK");
                } else {
                    AppHelper.logError("--------SIGNIN error: " + error);
                }
                // Runs whether or not sign-in succeeded; the caller then gets the same model and
                // error through onError.
                loadLevelSettings(_app);
                _callback.onError(_newModel, error);
            }

            @Override
            public void onReject(UserProfile _newModel, String status) {
            }

            @Override
            public void onSuccess(SessionManager _newModel, String error) {
            }
        });
    }

    /**
     * Clears local state with signOut only when the server succeeds; otherwise the caller gets the
     * error through onSuccess.
     */
    public void signOutOfServer(final ServerApi2.AuthCallback _callback) {
        ServerApi2.signOut(this, new ServerApi2.AuthCallback() {
            @Override
            public void onSuccess(SessionManager _newModel, String error) {
                if (error == null) {
                    signOut(_callback);
                    return;
                }
                _callback.onSuccess(_newModel, error);
            }

            @Override
            public void onError(UserProfile _newModel, String error) {

            }

            @Override
            public void onReject(UserProfile _newModel, String status) {

            }
        });
    }

    /**
     * The server reports the result through onReject, where a null error means success and the new
     * model becomes user; a null error in onError triggers loadLevelSettings.
     */
    public void signUp(final Activity _app, final UserProfile _model,
                       final ServerApi2.AuthCallback _callback) {
        ServerApi2.signUp(_app, _model, new ServerApi2.AuthCallback() {
            @Override
            public void onSuccess(SessionManager _newModel, String error) {

            }

            @Override
            public void onReject(UserProfile _newModel, String error) {
                if (error == null) {
                    user = _newModel;
                    AppConfig.switchProfile(_app, SessionManager.this);
                    EventBus.getDefault().post(new ValueHolder(8));
                }
                _callback.onReject(_newModel, error);
            }

            @Override
            public void onError(UserProfile _newModel, String error) {
                if (error == null) {
                    loadLevelSettings(_app);
                }
            }
        });

    }

    /**
     * A null event is stored as an empty Event. All three evtpos_ keys are written for
     * getEventPosition, and isNew keeps its current value.
     */
    public void saveEventPosition(int _t, Event _evt) {

        if (_evt == null)
            _evt = new Event();
        getEventPosition().event = _evt;
        getEventPosition().position = _t;

        putSafe(new NSNumber(_evt.getId()), "evtpos_eid");
        putSafe(new NSNumber(getEventPosition().position), "evtpos_pos");
        putSafe(new NSNumber(getEventPosition().isNew), "evtpos_isnew");

        AppConfig.saveCurrentProfile(this);
    }

    /**
     * Returns the first rule with the act type, or null.
     */
    public RewardRule findItemById(int _actType) {

        for (RewardRule each : items) {
            if (each.actType == _actType)
                return each;
        }
        return null;
    }

    /** The user's reward state for an act type; a type with no state yet gets a fresh rule. */
    public RewardRule getTask(int actType) {
        RewardRule rule = findItemById(actType);
        if (rule == null) {
            // The fresh rule is not added to items, so changes to it are lost unless the caller
            // stores it.
            rule = new RewardRule();
            rule.actType = actType;
        }
        return rule;
    }

    /** A newer avatar version of the signed-in user. */
    public void setAvatarVersion(int version) {
        if (user != null) user.avatarVersion = version;
    }

    public void onStateChanged(int state) {
    }

    public interface StateHolder {
    }

    /**
     * Reads sections in the order writeTo writes them. A version other than 7 skips the user,
     * event and entry sections while the reads below still run. During migration it stops right
     * after the user and per-user file.
     */
    @Override
    public boolean readFrom(DataReader reader) {
        if (reader != null) {
            if (user == null) {
                user = new UserProfile();
            }
            if (reader.readInt() == 7) {
                user.readFrom(reader);

                //user data
                loadUserData();

                if (AppConfig.isMigrating) {
                    loggedIn = user.token != null && user.token.length() > 0;
                    return true;
                }

                //activities
                int _records = reader.readInt();

                for (int i = 0; i < _records; i++) {
                    Campaign row = new Campaign();
                    row.readFrom(reader);

                    eventList.addElement(row);
                }

                lastSyncTime = reader.readLong();

                _records = reader.readInt();
                boolean _readOk = false;
                for (int i = 0; i < _records; i++) {
                    Activity2 _row = new Activity2();
                    _readOk = _row.readFrom(reader);
                    if (!_readOk) {
                        break;
                    }

                    // Every entry read raises lastSyncTime to the largest entry id, even entries
                    // later skipped as invalid.
                    if (lastSyncTime < _row.getId()) {
                        lastSyncTime = _row.getId();
                    }

                    if (_row.isValid()) {
                        entryList.add(_row);
                    }
                }
                // One failed entry read throws away all entries and resets lastSyncTime, so the
                // next sync starts from 0.
                if (!_readOk) {
                    lastSyncTime = 0;
                    entryList.removeAllElements();
                }
            }

            loggedIn = user.token != null && user.token.length() > 0;

            if (reader.readBoolean()) {
                recorderData = new UserProfile2();
                recorderData.readFrom(reader);
            }

            // pointtaskitem

            int totalCount = reader.readInt();
            // A rule count above 50 stops reading here, leaving rules, keys and timestamps as they
            // were and skipping the cache-file load.
            if (totalCount > 50) {
                return true;
            }
            ArrayList<RewardRule> _items = new ArrayList<>();
            for (int i = 0; i < totalCount; i++) {
                RewardRule item = new RewardRule();
                item.readFrom(reader);
                _items.add(item);
            }
            items = _items;

            // item keys
            totalCount = reader.readInt();
            ArrayList<String> _keys = new ArrayList<>();
            for (int i = 0; i < totalCount; i++) {
                _keys.add(reader.readString());
            }
            itemKeys = _keys;

            // timestamps
            totalCount = reader.readInt();
            ArrayList<Long> _timestamps = new ArrayList<>();
            for (int i = 0; i < totalCount; i++) {
                _timestamps.add(Long.valueOf(reader.readLong()));
            }
            timestamps = _timestamps;

            // Loads the session's own keys from the file named by buildCacheKey, which needs the
            // user read above.
            loadFromFile(buildCacheKey());

            getEventPosition();
            return true;
        }
        return false;
    }

    @Override
    public void writeTo(HttpResponse w) {
        int _ver = 7;
        w.writeInt(_ver);

        //user data
        user.writeTo(w);

        //activities
        w.writeInt(eventList.size());
        for (Campaign e : eventList) {
            e.writeTo(w);
        }

        w.writeLong(lastSyncTime);
        w.writeInt(entryList.size());
        for (int i = 0; i < entryList.size(); i++) {
            Activity2 row = entryList.elementAt(i);
            row.writeTo(w);
        }

        //recorder data
        if (recorderData != null) {
            w.writeBoolean(true);
            recorderData.writeTo(w);
        } else {
            w.writeBoolean(false);
        }

        if (items != null) {
            w.writeInt(items.size());
            for (RewardRule _ele : items) {
                _ele.writeTo(w);
            }
        } else {
            w.writeInt(0);
        }

        if (itemKeys != null) {
            w.writeInt(itemKeys.size());
            for (String _ele : itemKeys) {
                w.writeString(_ele);
            }
        } else {
            w.writeInt(0);
        }

        if (timestamps != null) {
            w.writeInt(timestamps.size());
            for (Long _ele : timestamps) {
                w.writeLong(_ele.longValue());
            }
        } else {
            w.writeInt(0);
        }

        saveToFile(buildCacheKey());
    }
}

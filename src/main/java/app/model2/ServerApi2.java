package app.model2;

/*
 * Main server API. Same protocol as ServerApi: POST to <PrimaryServerUrl><Name>.php, the body is the
 * request JSON (HttpTransfer.setFile encodes it with CodecHelper), made of a `type` action code, the
 * common fields (addUserParams: u_id, token, l_code, type, d_code, version, os_version, device_name,
 * device_language, device_country_code, my_level, my_vip_level; addCommonParams: version, os,
 * device_token, c_code, screen_width, screen_height) and the fields below. The answer is an encoded
 * JSON object {Code, Message, Result | List, Next, My_Diamonds, My_Exps, My_Beans}. Code 1
 * (ApiPaths.stateActive) is OK; any other Code is an error whose text is Message. Lists come in `List`
 * (objects in the model's keys: ID, Name, ...) with `Next` = more pages; single objects in `Result`.
 * My_Diamonds / My_Exps / My_Beans, when present in any answer, become the signed-in user's balances.
 * Paging: `offset` = index of the first item; cursors (`from_id`) = id of the last item shown.
 * Results reach the callbacks on the main thread (HttpTransfer posts them to its Handler).
 *
 * endpoint      type  method (caller)                      request fields                          -> answer
 * ------------  ----  -----------------------------------  --------------------------------------  ---------------------------------
 * User.php        1   signIn                                email, password, login_type, identifier, username -> Result UserProfile (Token)
 * User.php        2   signUp                                email, password, username, login_type, birthday, avatar -> Result UserProfile
 * User.php        3   signOut                               -                                        -> -
 * User.php        4   resetPassword                         email                                    -> Message (text to show)
 * User.php        5   changePassword                        old_password, new_password               -> -
 * User.php        6   refreshUserInfo                       f_id                                     -> Result UserProfile
 * User.php        7   updateProfile (profile screen)        profile {UserProfile keys}               -> Result UserProfile
 * User.php        8   updateAvatar                          avatar                                   -> -
 * User.php        9   updateCover                           cover                                    -> -
 * User.php       10   updateCaption                         status                                   -> -
 * User.php       11   loadByLanguageCode                    l_code_song                              -> -
 * User.php       12   sendDeviceInfo                        -                                        -> Result {...}
 * User.php       13   sendLocation                          latitude, longitude                      -> -
 * User.php       14   updateDeviceToken                     device_token, platform                   -> -
 * User.php       15   updateSettings                        settings {Is_Push_Join_Room, Is_Show_... flags} -> -
 * User.php       16   setHideLocation                       location_off                             -> -
 * User.php       17   saveNotificationConfig                config {...}                             -> -
 * User.php       18   updateConfigActivities                config {...}                             -> -
 * User.php       19   requestProfile                        -                                        -> Result UserProfile (self)
 * User.php       20   updateProfile (redeem info)           info {UserProfile2 keys}                 -> -
 * User.php      100   uploadPhotos (ServerApi)              photos[]
 * User.php      104   submitSong (ServerApi)                name, artist, u_name
 * Action.php    <a>   sendPostObject, performUserAction, userAction: type = the caller's action code
 *                     (1 like, 2 follow, 5 record action, 6 unfollow, 7 unlike, 9 postcard, 10/20/22 new record, 18 share a record...)
 *                                                       target_id, target_type; a Postcard (9, 18): f_ids[], card_id, record_id,
 *                                                       wish_content, song_name, sender_name, photo_url; a new Record (10, 20, 22):
 *                                                       song_id, master_id, {Record keys}        -> Result {target's keys}
 * Friend.php      1   fetchUsers                            -                                        -> List [ids]
 * Friend.php      2   fetchUserList                         -                                        -> List HvProperty
 * Friend.php      3   loadFollowing                         f_id, from_id                            -> List Membership, Next
 * Friend.php      4   loadFollowers                         f_id, from_id                            -> List Membership, Next
 * Friend.php      5   loadAccountPage (follower rows)       f_id, offset                             -> List Membership, Next
 * Friend.php      6   requestPage (user search)             key, offset                              -> List UserProfile, Next
 * Friend.php      7   searchUsers                           key, offset                              -> List UserProfile, Next
 * Friend.php      8   fetchNearbyUsers                      key, offset                              -> List UserProfile, Next
 * Friend.php      9   fetchNearbyHistory                    key, offset                              -> List UserProfile, Next
 * Friend.php     10   searchByLocation                      distance, latitude, longitude, offset    -> List UserProfile, Next
 * Friend.php     11   loadFriends                           offset                                   -> List UserProfile, Next
 * Friend.php     12   loadOffsetList                        offset                                   -> List UserProfile, Next
 * Friend.php     13   getUsersByIdentifiers                 identifiers[], level                     -> List UserProfile
 * Friend.php     15   loadRankings                          -                                        -> List UserProfile (top), Random [UserProfile]
 * Friend.php     16   loadList (rank detail)                offset, rank_type, sub_type              -> List UserProfile, Next
 * Block.php       1   setUserBlocked                        blocker_id, blocked                      -> -
 * Block.php       3   blockUser (as ServerApi)              blocker_id                               -> Result bool
 * Block.php       4   getBlockedList                        offset                                   -> List UserProfile, Next
 * Song.php        1   loadSong                              song_id                                  -> Result Song
 * Song.php        2   loadSongs                             page                                     -> List Song, Next
 * Song.php        3   loadGroup                             group_id, offset                         -> List Song, Next, Result {group}
 * Song.php        4   searchRecords                         key, page                                -> List Song, Next
 * Song.php        5   searchSongs                           key, offset                              -> List Song, Next
 * Song.php        6   loadItemsPage                         key, offset                              -> List SongStats, Next
 * Song.php        7   sendSongIds                           song_id                                  -> -
 * Song.php        8   getLiveStreams                        offset                                   -> List Song, Next
 * Song.php        9   requestAssets                         offset                                   -> List Song, Next
 * Song.php       10   fetchSingLater                        offset                                   -> List Song, Next
 * Song.php       11   saveForLater                          song_id, add (true adds, false removes)  -> -
 * Song.php       12   fetchRevision                         -                                        -> Result int (mode)
 * Record.php      1   requestRecord                         record_id                                -> Result Record
 * Record.php      2   deleteRecord                          record_id                                -> -
 * Record.php      3   updateRecord                          record_id, info {Record keys}            -> Result Record
 * Record.php      4   uploadRecordMedia                     record_id, url, media_type, start        -> Result Record
 * Record.php      5   setPin                                record_id, pinned                        -> -
 * Record.php      6   setSecurity                           record_id, security                      -> -
 * Record.php      7   sendPost                              record_id, post_type                     -> -
 * Record.php      8   postFeatures (duet invite)            record_id, f_ids[], message              -> -
 * Record.php      9   requestFeatureRecord                  record_id                                -> -
 * Record.php     10   requestPopular, fetchRecords (most watched: order 0) offset, order            -> List Record, Next
 * Record.php     11   getRecords, loadRecords (song/record) song_id | record_id, order, offset       -> List Record, Next
 * Record.php     12   loadRecords (of a song)               song_id, offset                          -> List Record, Next
 * Record.php     13   getRecords (user's records)           f_id, offset                             -> List Record, Next
 * Record.php     14   fetchRecordPage (user's solo records) f_id, offset                             -> List Record, Next
 * Record.php     15   loadRecordsFrom                       offset                                   -> List Record, Next
 * Record.php     16   searchFrom, searchByOffset            key, offset                              -> List Record, Next
 * Record.php     17   fetchNewMessages (new records)        from_id                                  -> List Record, Next
 * Record.php     18   fetchEntityInfo, requestAsset         record_id                                -> Result Record
 * Record.php     19   buffRecord                            record_id, item_id                       -> -
 * Record.php     20   fetchRecord                           -                                        -> Result {...}
 * Record.php     21   loadUserInfo (pending transfers)      f_id, from_id                            -> List Transfer, Next
 * Record.php     22   fetchUsersFrom (favourite records)    f_id, from_id                            -> List RecordEntry, Next
 * Record.php     23   fetchRecords, getAccountRecords (duets) f_id, offset                             -> List Record, Next
 * Feed.php        1   getFeed                               f_id, from_id                            -> List Activity2, Next
 * Feed.php        2   deleteActivityHistory                 -                                        -> -
 * Comment.php     1   loadComments                          record_id, from_id                       -> List Comment, Next
 * Comment.php     2   listComments (replies)                record_id, parent_id, from_id            -> List Comment, Next
 * Comment.php     3   postComment                           record_id, content, is_private, parent_id, reply_id -> Result Comment
 * Comment.php     4   updateComment                         record_id, comment_id, content, public_u_id, is_private -> Result Comment
 * Comment.php     5   deleteComment                         record_id, comment_id, parent_id, level  -> -
 * Event.php       1   getEvents                             -                                        -> List Event, Mode
 * Event.php       2   loadEventDetail, requestEvent         event_id                                 -> Result Event, State
 * Event.php       3   requestEventList                      -                                        -> List Campaign
 * Event.php       4   loadEvents                            -                                        -> Result {...}
 * Event.php       5   postActions (new registration)        event_id, registration {..}, records[]   -> Result UserProfile3
 * Event.php       6   registerForEvent (update)             event_id, registration {..}, records[]   -> Result UserProfile3
 * Event.php       7   sendEvent (record)                    event_id, record_id                      -> Result Record
 * Event.php       8   sendEvent (medal join)                event_id                                 -> -
 * Event.php       9   loadEventList                         event_id, offset                         -> List Record, Next
 * Event.php      10   loadEventMembers                      event_id, offset                         -> List Record, Total, Next
 * Event.php      11   voteEvent                             target_id (event)                        -> Result Record to vote for
 * Event.php      12   sendEventStarsRequest                 event_id, record_id, rate                -> -
 * Event.php      13   scrapeFacebookId                      link                                     -> Result string
 * Notify.php      1   getNotifications                      from_id, force                           -> List Activity2, Next, Count
 * Notify.php      2   loadNotifications                     from_id                                  -> List Activity2, Next
 * Notify.php      3   fetchNotificationCount                from_id                                  -> Count
 * Notify.php      4   fetchActivities (new duets)           from_id                                  -> List Activity2, Next
 * Notify.php      5   getDonateNotifications                from_id, first                           -> List Activity2
 * Notify.php      6   loadHomeBanners                       -                                        -> List Banner2
 * Notify.php      7   loadFloatingBanners                   place                                    -> List Banner
 * Asset.php       2   claimReward (ServerApi)
 * Asset.php       6   claimRewardForUser (ServerApi)
 * Asset.php       7   claimReward (room)                    act_type, room_id                        -> -
 * Asset.php       1   loadAssets (my reward progress)       -                                        -> List RewardRule (ActType, Exps, Beans...)
 * Asset.php       3   getAssetList (reward registry)        -                                        -> List RewardRule
 * Asset.php       4   loadGiftList                          -                                        -> List RewardConfig
 * Asset.php       5   fetchAsset                            item_id                                  -> Result ShopItem2
 * Asset.php       8   purchaseBeans                         item_id, count                           -> Beans, Amount
 * Asset.php       9   loadBalances (lucky money)            item_id                                  -> Beans, Diamonds, Exps
 * Asset.php      10   useRoomBuff                           item_id                                  -> -
 * Asset.php      11   useRoomExpBuff                        item_id                                  -> -
 * Asset.php      12   useUserExpBuff                        item_id                                  -> -
 * Asset.php      13   loadAsset (use an effect item)        item_id, f_id                            -> -
 * Asset.php      14   getArtifacts                          -                                        -> List ShopItem
 * Asset.php      15   buyArtifact                           item_id, quantity, password              -> Result CardPurchase
 * Asset.php      16   fetchPresentAsset                     item_id                                  -> Result RewardConfig
 * Asset.php      17   syncDiamonds                          kind                                     -> -
 * Asset.php      18   reportRewardExposure                  act_type, target_id                      -> Exps, Beans (the rule's new progress), Exps_Add, Beans_Add, Lixi (1000: ValueHolder 27)
 * Asset.php      19   fetchEntries (gifts of a record)      record_id                                -> List RewardConfig
 * Asset.php      20   requestPresents                       target_id                                -> List ShopItem2, Gifts [{..}]
 * Gift.php        1   sendPresent (to user/record)          item_id, quantity, target_id, f_id, record_id -> -
 * Gift.php        2   sendPresent (use an item)             item_id                                  -> Result RewardConfig (lucky wheel: Present won)
 * Gift.php        3   loadEntries                           category_id | record_id, offset          -> List DonationEntry, Next
 * Gift.php        4   loadPresentList                       offset                                   -> List DonationEntry, Next
 * Gift.php        5   fetchPresents (top donors)            offset                                   -> List UserProfile, Next
 * Postcard.php    1   loadPostCards                         -                                        -> List PostcardCategory
 * Postcard.php    2   loadPostCard                          category_id                              -> List Card
 * Postcard.php    3   requestPostCard                       card_id                                  -> Result Postcard
 * Chat.php        1   sendChatGroupRequest (load group)     group_id                                 -> Result Club
 * Chat.php        2   createChatGroup                       group {Club keys}, member_ids[]          -> Result Club
 * Chat.php        3   editChatGroup                         group_id, group {Club keys}              -> Result Club
 * Chat.php        4   addGroupMembers                       group_id, member_ids[]                   -> -
 * Chat.php        5   updateGroupMember                     group_id, member_id, action              -> -
 * Chat.php        6   setGroupPreventAdd                    group_id, prevent_add                    -> -
 * Chat.php        7   sendChatGroupObject (leave)           group_id                                 -> -
 * Chat.php        8   fetchChatMessages (members page)      group_id, offset                         -> List UserProfile, Next
 * Chat.php        9   loadRecords (my groups)               offset                                   -> List Club, Next
 * Message.php     1   loadMessageInfo (CMH slots)           -                                        -> List ChatSession
 * Message.php     2   sendCmhMessage                        message {ShowRequest keys}, slots[]      -> -
 * Message.php     3   loadMessagesOffset (CMH history)      offset                                   -> List ShowRequest, Next
 * Message.php     4   getShowRequests                       -                                        -> List ShowRequest
 * Message.php     5   sendMessage (request state)           request_id, status                       -> -
 * Message.php     6   fetchSpecialMessageStatus             -                                        -> Result int
 * Message.php     7   fetchSpecialMessage                   message_id                               -> Result ChatMessage
 * Message.php     8   fetchPendingSpecialMessages           -                                        -> List ChatMessage
 * Message.php     9   getSpecialMessages                    offset                                   -> List ChatMessage, Next
 * Message.php    10   sendPaidSpecialMessage                message                                  -> -
 * Message.php    11   sendSpecialMessage                    message {ChatMessage keys}, reply_message -> Result ChatMessage (a reply)
 * Effect.php      2   buyEffect (ServerApi)      Effect.php 5 updateSubscription (ServerApi)
 * Effect.php      3   sendEffect                            effect_id, effect_type, f_id             -> -
 * Effect.php      4   Api.requestAllEffects                 -                                        -> List Effect
 * Effect.php      6   Api.requestEffects, requestEffects    -                                        -> List Subscription2 (Effect.Type)
 * Purchase.php    1   sendPurchaseReceipt                   transaction {..}, product_id             -> -
 * Purchase.php    2   verifyPurchase                        subscribe, level, diamonds, purchase     -> -
 * Purchase.php    3   submitSubscription                    subscribe, level, diamonds               -> -
 * Purchase.php    4   updateSubscription                    subscribe, level, diamonds               -> -
 * Purchase.php    5   submitPropertyRollback                property, value                          -> -
 * Purchase.php    6   Api.redeemSerialCode                  payment_type, code, serial, value        -> Result int (diamonds)
 * Purchase.php    7   Api.fetchItemList (card history)      offset                                   -> List TopupCard, Next
 * Report.php      1   loadReportReasons, getReportReasons, reportEvent, sendReportAlt, reportUser(list) kind -> List ReportReason
 * Report.php     22   sendReport (as ServerApi), sendReportSubmission, sendUserReport, reportUser, reportComment
 *                                                       reporter_id, ls_id, reason_id, email, subject, description, entry_type -> -
 * Fame.php        1   getListing                            -                                        -> List Achievement
 * Fame.php        2   loadAssets (my fames)                 -                                        -> List Achievement
 * Fame.php        3   requestFame                           fame_id                                  -> -
 * Fame.php        4   saveHeaderSettings (self-made fame)   fame_id, fame {Achievement keys}         -> -
 */

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.function.Consumer;

import org.json.JSONArray;

import app.json.SafeJsonObject;
import app.util.ViewUtils;
import app.util2.AppHelper;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;
import audio.DeviceIdProvider;
import v9.AppConfig;

public class ServerApi2 {

	public static String connectionErrorMessage;

	static final String userEndpoint = ApiPaths.userEndpoint;
	static final String actionEndpoint = "Action.php";
	static final String friendEndpoint = "Friend.php";
	static final String blockEndpoint = ApiPaths.blockEndpoint;
	static final String songEndpoint = "Song.php";
	static final String recordEndpoint = "Record.php";
	static final String feedEndpoint = "Feed.php";
	static final String commentEndpoint = "Comment.php";
	static final String eventEndpoint = "Event.php";
	static final String notifyEndpoint = "Notify.php";
	static final String assetEndpoint = ApiPaths.assetEndpoint;
	static final String giftEndpoint = "Gift.php";
	static final String postcardEndpoint = "Postcard.php";
	static final String chatEndpoint = "Chat.php";
	static final String messageEndpoint = "Message.php";
	static final String effectEndpoint = "Effect.php";
	static final String purchaseEndpoint = "Purchase.php";
	static final String reportEndpoint = "Report.php";
	static final String fameEndpoint = "Fame.php";

	// ---------------------------------------------------------------- callbacks

	/** Same members as Api.ResultCallback, and usable where one is expected. */
	public interface ResultCallback extends Api.ResultCallback {
	}

	/** Same members as ResultCallback. */
	public interface ResponseCallback extends ResultCallback {
	}

	public interface ResultCallback2 {
		void onResult(BaseModel model, int state, String error);
	}

	/** Same members as Api.StatusCallback, and usable where one is expected. */
	public interface StatusCallback extends Api.StatusCallback {
	}

	public interface StatusCallback3 {
		void onStatus(int state, String error);
	}

	/** Same members as StatusCallback, and usable where one is expected. */
	public interface StateCallback extends StatusCallback {
	}

	public interface TextCallback {
		void onMessage(String error);
	}

	public interface ObjectCallback {
		void onObject(Object result, String error);
	}

	public interface JsonCallback {
		void onResponse(SafeJsonObject result, String error);
	}

	public interface ValueCallback2<T> {
		void onResult(T result, String error);
	}

	public interface ClaimCallback {
		void onResult(String error);
	}

	public interface CredentialCallback {
		void onPair(String result, String error);
	}

	public interface AuthCallback {
		void onSuccess(SessionManager session, String error);

		void onError(UserProfile user, String error);

		void onReject(UserProfile user, String error);
	}

	public interface DataCallback {
		void onData(SessionManager session, int state, Object result, String error);
	}

	public interface DeviceTokenCallback {
		void onDeviceTokenResult(ReportRequest request, String token, long userId, int platform, String error);
	}

	public interface ListCallback {
		void onSuccess(int state, boolean hasMore, ArrayList list);

		void onError(int state, String message);
	}

	public interface PagedCallback<T> {
		void onResult(ArrayList<T> list, boolean hasMore, String error);
	}

	public interface PairListCallback<T> {
		void onPairListLoaded(ArrayList<T> top, ArrayList<T> random, String error);
	}

	public interface ItemListCallback<T> {
		void onResult(ArrayList<T> list, String error);
	}

	public interface ItemListCallback2 {
		void onLounges(Vector<PostcardCategory> categories, String error);
	}

	public interface ItemListCallback3 {
		void onItemList(BaseModel item, String error);
	}

	/** Same members as ItemListCallback3. */
	public interface NavCallback extends ItemListCallback3 {
	}

	public interface ItemListListener {
		void onProfiles(ArrayList<ReportReason> list, String error);
	}

	public interface ItemsListener {
		void onSuccess(int state, ArrayList<ShopItem2> items, ArrayList<ShopItem2> shownItems, ArrayList<SafeJsonObject> gifts);

		void onError(int state, String message);
	}

	public interface ItemCallback {
		void onItem(Record record, String error);
	}

	public interface ItemCallback2 {
		void onPostSent(Record record, int postType, String error);
	}

	public interface RecordCallback {
		void onRecord(Record record, String error);
	}

	public interface RecordListCallback {
		void onResult(Vector<Record> records, long nextOffset, boolean hasMore, String error);
	}

	public interface EntriesCallback {
		void onResult(Vector<Song> songs, BaseModel group, long requestId, boolean hasMore, String error);
	}

	public interface FeedCallback {
		void onResult(UserProfile owner, Vector<BaseModel> items, Object last, boolean hasMore, String error);
	}

	public interface HistoryCallback {
		void onListLoaded(Vector<BaseModel> list, String key, long nextOffset, boolean hasMore, String error);

		void onFailure(Vector<BaseModel> list, double distance, LocationInfo location, long nextOffset, boolean hasMore, String error);
	}

	public interface GiftsCallback {
		void onGifts(Vector<UserProfile> users, Vector<String> identifiers, int level, String error);
	}

	public interface GuestsCallback {
		void onResult(Vector<Card> cards, PostcardCategory category, String error);
	}

	public interface InfoCallback {
		void onNotes(Postcard card, String error);
	}

	public interface ActionCallback {
		void onEventResult(Event event, UserProfile3 registration, String error);
	}

	public interface ActionCallback2 {
		void onActionDone(SessionManager session, int action, BaseModel target, String error);
	}

	public interface ActionsCallback {
		void onActions(Vector<Campaign> campaigns, int count, String error);
	}

	public interface ActivityListCallback {
		void onSuccess(SessionManager session, long lastId, ArrayList<Activity2> activities, boolean hasMore, String error);
	}

	public interface UserCallback extends ActivityListCallback {
		void onCount(SessionManager session, long lastId, int count, String error);
	}

	public interface MessageListCallback {
		void onMessageList(SessionManager session, long lastId, ArrayList<Activity2> activities, boolean hasMore, String error);
	}

	public interface NotificationsCallback {
		void onNotifications(SessionManager session, long lastId, ArrayList<Activity2> activities, boolean hasMore, String error);

		void onCount(SessionManager session, long lastId, int count, String error);
	}

	public interface CommentAddedCallback {
		void onCommentAdded(Record record, String ownerName, Comment comment, String error);
	}

	public interface CommentListCallback {
		void onCommentsLoaded(Record record, Comment parent, ArrayList<Comment> comments, boolean hasMore, String error);
	}

	public interface CountCallback {
		void onCounts(int beans, int amount, String error);
	}

	public interface CountResultListener {
		void onProgress(int beans, int diamonds, int exps, String error);

		void onStatus(String error, int state);
	}

	public interface EventCallback {
		void onEventRegister(Event event, UserProfile3 registration, String error);
	}

	public interface EventCallback2 {
		void onEvent(Event event, Record record, String error);
	}

	public interface EventCallback3 {
		void onEvent(Event event, int state, String error);
	}

	public interface EventListCallback {
		void onEvents(Vector<Event> events, int mode, String error);
	}

	public interface EventMembersCallback {
		void onResult(Event event, Vector<Record> records, int total, boolean hasMore, String error);
	}

	public interface MemberCallback {
		void onMember(BaseModel target, ReportReason reason, String error);
	}

	// ---------------------------------------------------------------- transport

	/**
	 * Receives the answer: error is null when Code is stateActive; otherwise it is the server's
	 * Message (root is then the answer) or the connection error (root is null, state 0).
	 */
	interface Reply {
		void onReply(int state, SafeJsonObject root, String error);
	}

	interface Factory<T extends BaseModel> {
		T create();
	}

	static void post(Context context, String endpoint, int type, SafeJsonObject json, final Reply reply) {
		if (context == null)
			context = AppConfig.currentActivity;
		if (context == null)
			context = com.tortefen.mykara.BaseApplication.getInstance();
		String url = AppConfig.buildPrimaryServerUrl(endpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				deliver(response, reply);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				deliver(null, reply);
			}

			@Override
			public void onProgress(HttpTransfer task, int done, int total) {

			}
		});
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		addUserParams(type, json);
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	static void deliver(HttpResponse response, Reply reply) {
		SafeJsonObject root = null;
		if (response != null)
			root = AppConfig.parseEncryptedConfig(response);
		if (root == null) {
			reply.onReply(ApiPaths.defaultState, null, networkError());
			return;
		}
		applyBalances(root);
		int state = root.readInt("Code");
		if (state == ApiPaths.stateActive) {
			reply.onReply(state, root, null);
		} else {
			String message = root.readString("Message");
			reply.onReply(state, root, message != null ? message : "");
		}
	}

	static String networkError() {
		if (connectionErrorMessage != null)
			return connectionErrorMessage;
		if (ServerApi.networkErrorMessage != null)
			return ServerApi.networkErrorMessage;
		return "";
	}

	/**
	 * New balances of the signed-in user, sent with any answer.
	 */
	static void applyBalances(SafeJsonObject root) {
		if (!root.hasValue("My_Diamonds") && !root.hasValue("My_Exps") && !root.hasValue("My_Beans"))
			return;
		SessionManager currentUser = AppConfig.getCurrentProfile();
		if (currentUser == null || currentUser.user == null)
			return;
		if (root.hasValue("My_Diamonds"))
			currentUser.user.diamonds = root.readDouble("My_Diamonds");
		if (root.hasValue("My_Exps"))
			currentUser.user.exps = root.readInt("My_Exps");
		if (root.hasValue("My_Beans"))
			currentUser.user.beans = root.readInt("My_Beans");
		currentUser.saveSession();
	}

	static <T extends BaseModel> ArrayList<T> readModels(SafeJsonObject root, String key, Factory<T> factory) {
		ArrayList<T> items = new ArrayList<T>();
		if (root == null)
			return items;
		ArrayList<SafeJsonObject> results = root.readObjectArray(key);
		if (results == null)
			return items;
		for (SafeJsonObject result : results) {
			T item = factory.create();
			item.parseFrom(result);
			items.add(item);
		}
		return items;
	}

	static <T extends BaseModel> ArrayList<T> readList(SafeJsonObject root, Factory<T> factory) {
		return readModels(root, "List", factory);
	}

	/**
	 * Fills target with the answer's Result object; target is returned.
	 */
	static <T extends BaseModel> T readResult(SafeJsonObject root, T target) {
		if (root == null || target == null)
			return target;
		SafeJsonObject result = root.readObject("Result");
		if (result != null)
			target.parseFrom(result);
		return target;
	}

	static boolean hasNext(SafeJsonObject root) {
		return root != null && root.readFlagOr("Next", false);
	}

	static <T> Vector<T> toVector(ArrayList<T> list) {
		return list == null ? null : new Vector<T>(list);
	}

	static long idOf(BaseModel model) {
		return model == null ? 0 : model.getId();
	}

	private static void addCommonParams(SafeJsonObject json) {
		json.putInt(AppConfig.getVersionCode(), "version");
		json.putSafe(AppConfig.getDefaultCount(), "os");
		json.putSafe(AppConfig.getDeviceTokenManager(null).name, "device_token");
		// before sign-in there is no user (whose location this reads) and maybe no main screen yet
		if (AppConfig.getCurrentProfile() != null && AppConfig.getCurrentProfile().user != null)
			AppConfig.buildLocationConfig();
		json.putStringOrRemove(AppConfig.getCountryCodeForIp(), "c_code");
		float width = Resources.getSystem().getDisplayMetrics().widthPixels;
		float height = Resources.getSystem().getDisplayMetrics().heightPixels;
		// capped at 1080x1920; narrower screens report 640x1136
		if (width > 1080)
			width = 1080;
		if (height > 1920)
			height = 1920;
		if (width < 1080) {
			width = 640;
			height = 1136;
		}
		width = ViewUtils.pxToDp(width);
		height = ViewUtils.pxToDp(height);
		json.putSafe(width, "screen_width");
		json.putSafe(height, "screen_height");
	}

	private static void addUserParams(int type, SafeJsonObject json) {
		SessionManager currentUser = AppConfig.getCurrentProfile();
		UserProfile user = currentUser != null ? currentUser.user : null;
		if (user != null && user.getId() > 0) {
			if (json.hasValue("u_id") == false)
				json.putLong(user.getId(), "u_id");
			json.putSafe(user.token, "token");
			String languageCode = user.languageCode; // the account's own stays empty until the user picks one
			if (AppHelper.isEmptyOrNull(languageCode)) {
				languageCode = AppConfig.getSystemLanguage();
				if (AppConfig.getCountryCodeForIp() != null) {
					if (AppConfig.getCountryCodeForIp().equalsIgnoreCase("vn"))
						languageCode = "vi";
				}
			}
			json.putStringOrRemove(languageCode, "l_code");
		} else {
			json.putStringOrRemove(AppConfig.getSystemLanguage(), "l_code");
		}
		if (type >= 0)
			json.putInt(type, "type");
		json.putStringOrRemove(AppConfig.getSystemLanguage(), "d_code");
		json.putSafe(AppConfig.getVersionCode(), "version");
		json.putSafe("android_" + Build.VERSION.SDK_INT, "os_version");
		json.putSafe(DeviceIdProvider.getDeviceName(), "device_name");
		json.putSafe(Locale.getDefault().getDisplayLanguage(), "device_language");
		json.putSafe(AppConfig.getCountryCodeForIp(), "device_country_code");

		if (user != null) {
			json.putSafe(user.getExpLevel(), "my_level");
			json.putSafe(user.getDiamondsDonatedLevel(), "my_vip_level");
		}
	}

	// ---------------------------------------------------------------- common answer shapes

	static Reply statusReply(final StatusCallback callback) {
		return (state, root, error) -> {
			if (callback != null)
				callback.onResult(state, error);
		};
	}

	/** Once the server took the call, keep applies what was sent to the signed-in profile, and the session is saved. */
	static Reply keptReply(final Consumer<UserProfile> keep, final StatusCallback callback) {
		return (state, root, error) -> {
			SessionManager session = AppConfig.getCurrentProfile();
			if (error == null && session != null && session.user != null) {
				keep.accept(session.user);
				session.saveSession();
			}
			statusReply(callback).onReply(state, root, error);
		};
	}

	static Reply textReply(final TextCallback callback) {
		return (state, root, error) -> {
			if (callback != null)
				callback.onMessage(error);
		};
	}

	static Reply resultReply(final ResultCallback callback, final Object result) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, result);
			else
				callback.onError(state, error);
		};
	}

	static <T extends BaseModel> Reply listReply(final ListCallback callback, final Factory<T> factory) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, hasNext(root), readList(root, factory));
			else
				callback.onError(state, error);
		};
	}

	static <T extends BaseModel> Reply pagedReply(final PagedCallback<T> callback, final Factory<T> factory) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onResult(readList(root, factory), hasNext(root), null);
			else
				callback.onResult(null, false, error);
		};
	}

	static Reply recordListReply(final RecordListCallback callback, final long offset) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				ArrayList<Record> records = readList(root, Record::new);
				callback.onResult(toVector(records), offset + records.size(), hasNext(root), null);
			} else {
				callback.onResult(null, offset, false, error);
			}
		};
	}

	static Reply itemReply(final ItemCallback callback, final Record record) {
		return (state, root, error) -> {
			if (error == null)
				readResult(root, record);
			if (callback != null)
				callback.onItem(record, error);
		};
	}

	static <T extends BaseModel> Reply historyReply(final HistoryCallback callback, final String key, final long offset, final Factory<T> factory) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				Vector<BaseModel> list = new Vector<BaseModel>(readList(root, factory));
				callback.onListLoaded(list, key, offset + list.size(), hasNext(root), null);
			} else {
				callback.onListLoaded(null, key, offset, false, error);
			}
		};
	}

	static <T extends BaseModel> Reply feedReply(final FeedCallback callback, final UserProfile owner, final Object from, final Factory<T> factory) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				Vector<BaseModel> items = new Vector<BaseModel>(readList(root, factory));
				callback.onResult(owner, items, from, hasNext(root), null);
			} else {
				callback.onResult(owner, null, from, false, error);
			}
		};
	}

	static Reply dataReply(final DataCallback callback, final SessionManager session, final Object result) {
		return (state, root, error) -> {
			if (error == null && session != null)
				session.saveSession();
			if (callback != null)
				callback.onData(session, state, result, error);
		};
	}

	static Reply objectReply(final ObjectCallback callback) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			Object result = null;
			if (error == null && root != null)
				result = root.readValue("Result");
			callback.onObject(result, error);
		};
	}

	static Reply memberReply(final MemberCallback callback, final BaseModel target, final ReportReason reason) {
		return (state, root, error) -> {
			if (callback != null)
				callback.onMember(target, reason, error);
		};
	}

	static Reply reasonsReply(final ItemListListener callback) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onProfiles(readList(root, ReportReason::new), null);
			else
				callback.onProfiles(null, error);
		};
	}

	static Reply eventReply(final EventCallback3 callback, final Event event) {
		return (state, root, error) -> {
			if (error == null)
				readResult(root, event);
			int eventState = root != null ? root.readInt("State") : state;
			if (callback != null)
				callback.onEvent(event, eventState, error);
		};
	}

	static Reply actionReply(final ActionCallback2 callback, final SessionManager session, final int action, final BaseModel target) {
		return (state, root, error) -> {
			if (error == null) {
				if (session != null && (target instanceof Record ? action == 1 || action == 7 : target instanceof UserProfile && (action == 2 || action == 6)))
					session.updateCount(action, target, error); // the like (record) and follow (user) caches
				readResult(root, target);
				if (session != null)
					session.saveSession();
			}
			if (callback != null)
				callback.onActionDone(session, action, target, error);
		};
	}
	// ---------------------------------------------------------------- account (User.php)

	/**
	 * Signs in with the credential (e-mail: email + password kept in displayName; Facebook/Google:
	 * identifier). The result comes through onError: a null error means signed in, and the
	 * credential then holds the server's profile.
	 */
	public static void signIn(Activity context, final UserProfile credential, final AuthCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(credential.email, "email");
		json.putStringOrRemove(credential.displayName, "password");
		json.putInt(credential.type2, "login_type");
		json.putStringOrRemove(credential.identifier, "identifier");
		json.putStringOrRemove(credential.username, "username");
		post(context, userEndpoint, 1, json, (state, root, error) -> {
			if (error == null)
				readResult(root, credential);
			if (error == null && AppConfig.getCurrentProfile() != null && AppConfig.getCurrentProfile().user == credential)
				readRedeemInfo(root, AppConfig.getCurrentProfile());
			if (callback != null)
				callback.onError(credential, error);
		});
	}

	/**
	 * Creates an e-mail account. The result comes through onReject: a null error means the account
	 * was created and the model holds the new profile.
	 */
	public static void signUp(Activity context, final UserProfile model, final AuthCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(model.email, "email");
		json.putStringOrRemove(model.displayName, "password");
		json.putStringOrRemove(model.username, "username");
		json.putInt(model.type2, "login_type");
		json.putStringOrRemove(model.birthdayFull, "birthday");
		json.putStringOrRemove(model.getAvatar(), "avatar");
		post(context, userEndpoint, 2, json, (state, root, error) -> {
			if (error == null) {
				readResult(root, model);
				AppConfig.getCurrentProfile().loggedIn = true; // the answer carries the account's token: signed in
			}
			if (callback != null)
				callback.onReject(model, error);
		});
	}

	/**
	 * Ends the session on the server. The result comes through onSuccess.
	 */
	public static void signOut(final SessionManager session, final AuthCallback callback) {
		post(null, userEndpoint, 3, new SafeJsonObject(), (state, root, error) -> {
			if (callback != null)
				callback.onSuccess(session, error);
		});
	}

	/**
	 * Asks the server to mail a new password; the answer's Message is the text to show.
	 */
	public static void resetPassword(String email, final CredentialCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(email, "email");
		post(null, userEndpoint, 4, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onPair(root.readString("Message"), null);
			else
				callback.onPair(null, error);
		});
	}

	public static void changePassword(final SessionManager session, String oldPassword, String newPassword, final DataCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(oldPassword, "old_password");
		json.putStringOrRemove(newPassword, "new_password");
		post(null, userEndpoint, 5, json, dataReply(callback, session, null));
	}

	/**
	 * Reloads a user's profile into the given model.
	 */
	public static void refreshUserInfo(Context context, final BaseModel user, final ItemListCallback3 callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(user), "f_id");
		post(context, userEndpoint, 6, json, (state, root, error) -> {
			if (error == null) {
				readResult(root, user);
				SessionManager currentUser = AppConfig.getCurrentProfile();
				if (currentUser != null && currentUser.user == user)
					currentUser.saveSession();
			}
			if (callback != null)
				callback.onItemList(user, error);
		});
	}

	public static void updateProfile(final SessionManager session, final UserProfile profile, final DataCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		// callers set the plain fields (username, status, birthdayFull), which the backing object does not mirror
		SafeJsonObject changes = new SafeJsonObject();
		changes.putStringOrRemove(profile.username, "Username");
		changes.putStringOrRemove(profile.status, "Status");
		changes.putStringOrRemove(profile.birthdayFull, "Birthday_Full");
		json.putSafe(changes, "profile");
		post(null, userEndpoint, 7, json, (state, root, error) -> {
			if (error == null)
				readResult(root, profile);
			// the reply is the whole updated account: the session's user takes it too (callers show session.user)
			if (session != null && error == null && session.user != null)
				readResult(root, session.user);
			if (session != null && error == null)
				session.saveSession();
			if (callback != null)
				callback.onData(session, state, profile, error);
		});
	}

	/**
	 * Sends the contact details used for redeeming rewards.
	 */
	public static void updateProfile(UserProfile2 info, TextCallback callback) {
		// the model keeps its details in fields: they go out under its JSON keys (UserProfile2.parseFrom)
		SafeJsonObject data = new SafeJsonObject();
		data.putStringOrRemove(info.fullname, "Fullname");
		data.putStringOrRemove(info.tel, "Tel");
		data.putStringOrRemove(info.address, "Address");
		data.putStringOrRemove(info.password, "Password");
		SafeJsonObject json = new SafeJsonObject();
		json.putSafe(data, "info");
		post(null, userEndpoint, 20, json, (state, root, error) -> {
			// the session keeps what was sent: the redeem screens read its password (SessionManager.recorderData)
			SessionManager session = AppConfig.getCurrentProfile();
			if (error == null && session != null) {
				session.recorderData = info;
				session.saveSession();
			}
			textReply(callback).onReply(state, root, error);
		});
	}

	/**
	 * The signed-in user's own profile carries the redeem contact details (Redeem_Info, UserProfile2
	 * keys) that User.php 20 stored; the session keeps them as recorderData.
	 */
	static void readRedeemInfo(SafeJsonObject root, SessionManager session) {
		SafeJsonObject result = root != null ? root.readObject("Result") : null;
		SafeJsonObject info = result != null ? result.readObject("Redeem_Info") : null;
		if (info == null)
			return;
		UserProfile2 data = new UserProfile2();
		data.parseFrom(info);
		session.recorderData = data;
	}

	public static void updateAvatar(final SessionManager session, final String url, final DataCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(url, "avatar");
		post(null, userEndpoint, 8, json, (state, root, error) -> {
			if (error == null && session != null)
				session.user.setAvatar(url);
			dataReply(callback, session, url).onReply(state, root, error);
		});
	}

	public static void updateCover(final SessionManager session, final String url, final DataCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(url, "cover");
		post(null, userEndpoint, 9, json, (state, root, error) -> {
			if (error == null && session != null)
				session.user.cover = url;
			dataReply(callback, session, url).onReply(state, root, error);
		});
	}

	public static void updateCaption(final SessionManager session, final String caption, final DataCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(caption, "status");
		post(null, userEndpoint, 10, json, (state, root, error) -> {
			if (error == null && session != null)
				session.user.status = caption;
			dataReply(callback, session, caption).onReply(state, root, error);
		});
	}

	/**
	 * Stores the song language of the user.
	 */
	public static void loadByLanguageCode(final SessionManager session, final String code, final DataCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(code, "l_code_song");
		post(null, userEndpoint, 11, json, (state, root, error) -> {
			if (error == null && session != null)
				session.user.languageCode = code;
			dataReply(callback, session, code).onReply(state, root, error);
		});
	}

	public static void sendDeviceInfo(SessionManager session, final JsonCallback callback) {
		post(null, userEndpoint, 12, new SafeJsonObject(), (state, root, error) -> {
			if (callback != null)
				callback.onResponse(error == null ? root.readObject("Result") : null, error);
		});
	}

	public static void sendLocation(final SessionManager session, LocationInfo location, final DataCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		if (location != null) {
			json.putDouble(location.latitude, "latitude");
			json.putDouble(location.longitude, "longitude");
		}
		post(null, userEndpoint, 13, json, dataReply(callback, session, location));
	}

	public static void updateDeviceToken(Activity context, final ReportRequest request, final String token, final UserProfile user, final int platform, final DeviceTokenCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(token, "device_token");
		json.putInt(platform, "platform");
		post(context, userEndpoint, 14, json, (state, root, error) -> {
			if (callback != null)
				callback.onDeviceTokenResult(request, token, idOf(user), platform, error);
		});
	}

	public static void updateSettings(Activity context, UserProfile settings, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		// callers set the plain flags, which the backing object does not mirror
		SafeJsonObject flags = new SafeJsonObject();
		flags.putBoolean(settings.pushJoinRoom, "Is_Push_Join_Room");
		flags.putBoolean(settings.showSpecialMessage, "Is_Show_Special_Message");
		flags.putBoolean(settings.showCmh, "Is_Show_CMH");
		json.putSafe(flags, "settings");
		post(context, userEndpoint, 15, json, (state, root, error) -> {
			SessionManager session = AppConfig.getCurrentProfile();
			if (error == null && session != null && session.user != null) {
				session.user.parseFrom(flags);
				session.saveSession();
			}
			if (callback != null)
				callback.onResult(state, error);
		});
	}

	/** hidden: true hides the user's place from others (the profile's Location_Off, which the caller compares it with). */
	public static void setHideLocation(Activity context, boolean hidden, ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putBoolean(hidden, "location_off");
		post(context, userEndpoint, 16, json, (state, root, error) -> {
			SessionManager session = AppConfig.getCurrentProfile();
			if (error == null && session != null && session.user != null && session.user.location != null) {
				session.user.location.locationOff = hidden;
				session.saveSession();
			}
			resultReply(callback, hidden).onReply(state, root, error);
		});
	}

	public static void saveNotificationConfig(Context context, SafeJsonObject config, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putSafe(config, "config");
		post(context, userEndpoint, 17, json, keptReply(user -> user.setNotificationConfig(config), callback));
	}

	public static void updateConfigActivities(Context context, SafeJsonObject config, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putSafe(config, "config");
		post(context, userEndpoint, 18, json, keptReply(user -> user.setActivitiesConfig(config), callback));
	}

	/**
	 * Reloads the signed-in user's own profile.
	 */
	public static void requestProfile(Context context, final ObjectCallback callback) {
		post(context, userEndpoint, 19, new SafeJsonObject(), (state, root, error) -> {
			SessionManager currentUser = AppConfig.getCurrentProfile();
			if (error == null && currentUser != null) {
				readResult(root, currentUser.user);
				readRedeemInfo(root, currentUser);
				currentUser.saveSession();
			}
			if (callback != null)
				callback.onObject(currentUser != null ? currentUser.user : null, error);
		});
	}

	// ---------------------------------------------------------------- user actions (Action.php)

	/**
	 * Runs a user action on a target (1 like, 2 follow, 6 unfollow, 7 unlike, ...). The action code
	 * is the request type.
	 */
	public static void sendPostObject(Activity context, SessionManager session, int action, BaseModel target, ActionCallback2 callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(target), "target_id");
		json.putSafe(target != null ? target.getClass().getSimpleName() : null, "target_type");
		if (target instanceof Postcard)
			putPostcard(json, (Postcard) target);
		else if (target instanceof Record && (action == 10 || action == 20 || action == 22))
			putNewRecord(json, (Record) target);
		post(context, actionEndpoint, action, json, actionReply(callback, session, action, target));
	}

	/**
	 * A postcard (9) or a record shared with friends (18): recipients (f_ids), card_id, record_id,
	 * wish_content, song_name, sender_name, photo_url.
	 */
	static void putPostcard(SafeJsonObject json, Postcard card) {
		JSONArray ids = new JSONArray();
		if (card.recipients != null) {
			for (UserProfile user : card.recipients)
				ids.put(user.getId());
		}
		json.putSafe(ids, "f_ids");
		json.putLong(idOf(card.card), "card_id");
		json.putLong(idOf(card.record), "record_id");
		json.putStringOrRemove(card.wishContent, "wish_content");
		json.putStringOrRemove(card.songName, "song_name");
		json.putStringOrRemove(card.senderName, "sender_name");
		json.putStringOrRemove(card.senderPhotoUrl, "photo_url");
	}

	/**
	 * A new record (10 solo, 20 duet master, 22 duet join): song_id, master_id and the record's details.
	 */
	static void putNewRecord(SafeJsonObject json, Record record) {
		json.putLong(idOf(record.song), "song_id");
		json.putLong(record.masterRecord != null ? record.masterRecord.getId() : record.masterId, "master_id");
		json.copyFrom(recordInfoJson(record));
	}

	/**
	 * The details a record's owner sets, in the Record keys; unset texts and zero times are left out.
	 */
	static SafeJsonObject recordInfoJson(Record info) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(info.name, "Name");
		json.putStringOrRemove(info.caption, "Caption");
		json.putInt(info.security, "Security");
		json.putStringOrRemove(info.editEffect, "Edit_Effect");
		if (info.duration > 0)
			json.putDouble(info.duration, "Duration");
		if (info.startToAudio != 0)
			json.putDouble(info.startToAudio, "Start_To_Audio");
		json.putStringOrRemove(info.thumbnail, "Thumbnail");
		json.putStringOrRemove(info.selfieUrl, "Selfie_Url");
		if (info.selfieStart != 0)
			json.putDouble(info.selfieStart, "Start_Selfie");
		json.putStringOrRemove(info.selfieThumbnail, "Selfie_Thumbnail");
		json.putStringOrRemove(info.dm, "dm");
		return json;
	}

	public static void performUserAction(Activity context, SessionManager session, int action, BaseModel target, ActionCallback2 callback) {
		sendPostObject(context, session, action, target, callback);
	}

	public static void userAction(Activity context, SessionManager session, int action, BaseModel target, ActionCallback2 callback) {
		sendPostObject(context, session, action, target, callback);
	}

	// ---------------------------------------------------------------- users (Friend.php, Block.php)

	/**
	 * Ids of the users the signed-in user follows.
	 */
	public static void fetchUsers(Context context, final ResultCallback callback) {
		post(context, friendEndpoint, 1, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, root.readLongArray("List"));
			else
				callback.onError(state, error);
		});
	}

	public static void fetchUserList(Context context, final ResultCallback callback) {
		post(context, friendEndpoint, 2, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, readList(root, HvProperty::new));
			else
				callback.onError(state, error);
		});
	}

	static SafeJsonObject cursorJson(BaseModel user, Object from) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(user), "f_id");
		if (from instanceof BaseModel)
			json.putLong(((BaseModel) from).getId(), "from_id");
		return json;
	}

	/**
	 * A page of the user's following rows, after the row `from`.
	 */
	public static void loadFollowing(Context context, UserProfile user, Object from, FeedCallback callback) {
		post(context, friendEndpoint, 3, cursorJson(user, from), feedReply(callback, user, from, Membership::new));
	}

	/**
	 * A page of the user's follower rows, after the row `from`.
	 */
	public static void loadFollowers(Context context, UserProfile user, Object from, FeedCallback callback) {
		post(context, friendEndpoint, 4, cursorJson(user, from), feedReply(callback, user, from, Membership::new));
	}

	public static void loadAccountPage(Context context, UserProfile user, int offset, FeedCallback callback) {
		SafeJsonObject json = cursorJson(user, null);
		json.putInt(offset, "offset");
		Membership from = new Membership();
		from.setId(offset);
		post(context, friendEndpoint, 5, json, feedReply(callback, user, offset > 0 ? from : null, Membership::new));
	}

	static void searchUsers(Context context, int type, String key, long offset, HistoryCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(key, "key");
		json.putLong(offset, "offset");
		post(context, friendEndpoint, type, json, historyReply(callback, key, offset, UserProfile::new));
	}

	public static void requestPage(Context context, String key, long offset, HistoryCallback callback) {
		searchUsers(context, 6, key, offset, callback);
	}

	public static void searchUsers(Context context, String key, long offset, HistoryCallback callback) {
		searchUsers(context, 7, key, offset, callback);
	}

	public static void fetchNearbyUsers(Context context, String key, long offset, HistoryCallback callback) {
		searchUsers(context, 8, key, offset, callback);
	}

	public static void fetchNearbyUsers(Context context, String key, int offset, HistoryCallback callback) {
		searchUsers(context, 8, key, (long) offset, callback);
	}

	public static void fetchNearbyHistory(Context context, String key, long offset, HistoryCallback callback) {
		searchUsers(context, 9, key, offset, callback);
	}

	public static void loadFriends(Context context, long offset, HistoryCallback callback) {
		searchUsers(context, 11, null, offset, callback);
	}

	public static void loadOffsetList(Context context, long offset, HistoryCallback callback) {
		searchUsers(context, 12, null, offset, callback);
	}

	/**
	 * Users around the given place; the answer comes through onFailure, the location list callback.
	 */
	public static void searchByLocation(Context context, final double distance, final LocationInfo location, final int offset, final HistoryCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putDouble(distance, "distance");
		if (location != null) {
			json.putDouble(location.latitude, "latitude");
			json.putDouble(location.longitude, "longitude");
		}
		json.putInt(offset, "offset");
		post(context, friendEndpoint, 10, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				Vector<BaseModel> list = new Vector<BaseModel>(readList(root, UserProfile::new));
				callback.onFailure(list, distance, location, offset + list.size(), hasNext(root), null);
			} else {
				callback.onFailure(null, distance, location, offset, false, error);
			}
		});
	}

	/**
	 * Users of the app behind the given sign-in identifiers (Facebook friends).
	 */
	public static void getUsersByIdentifiers(Context context, final Vector<String> identifiers, final int level, final GiftsCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putSafe(SafeJsonObject.toJsonArray(identifiers), "identifiers");
		json.putInt(level, "level");
		post(context, friendEndpoint, 13, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onGifts(toVector(readList(root, UserProfile::new)), identifiers, level, null);
			else
				callback.onGifts(null, identifiers, level, error);
		});
	}

	public static void deleteActivityHistory(Context context, ArrayList<Long> ids, StatusCallback callback) {
		post(context, feedEndpoint, 2, new SafeJsonObject(), statusReply(callback));
	}

	public static void loadRankings(Context context, final PairListCallback<UserProfile> callback) {
		post(context, friendEndpoint, 15, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onPairListLoaded(readList(root, UserProfile::new), readModels(root, "Random", UserProfile::new), null);
			else
				callback.onPairListLoaded(null, null, error);
		});
	}

	public static void loadList(Context context, int offset, int type, int subType, ListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		json.putInt(type, "rank_type");
		json.putInt(subType, "sub_type");
		post(context, friendEndpoint, 16, json, listReply(callback, UserProfile::new));
	}

	public static void setUserBlocked(Context context, boolean blocked, UserProfile user, ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(user), "blocker_id");
		json.putBoolean(blocked, "blocked");
		post(context, blockEndpoint, 1, json, (state, root, error) -> {
			if (error == null && user != null)
				user.blocked = blocked;
			resultReply(callback, user).onReply(state, root, error);
		});
	}

	public static void blockUser(Context context, long id, final ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(id, "blocker_id");
		post(context, blockEndpoint, 3, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, root.readFlagOr("Result", false));
			else
				callback.onError(state, error);
		});
	}

	public static void getBlockedList(Context context, int offset, ListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, blockEndpoint, 4, json, listReply(callback, UserProfile::new));
	}
	// ---------------------------------------------------------------- songs (Song.php)

	/**
	 * Reloads a song into the given model.
	 */
	public static void loadSong(Context context, final BaseModel song, final ItemListCallback3 callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(song), "song_id");
		post(context, songEndpoint, 1, json, (state, root, error) -> {
			if (error == null)
				readResult(root, song);
			if (callback != null)
				callback.onItemList(song, error);
		});
	}

	static Reply entriesReply(final EntriesCallback callback, final long requestId) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				BaseModel group = null;
				if (root.readObject("Result") != null)
					group = readResult(root, new BaseModel());
				callback.onResult(toVector(readList(root, Song::new)), group, requestId, hasNext(root), null);
			} else {
				callback.onResult(null, null, requestId, false, error);
			}
		};
	}

	/**
	 * A page of the song book.
	 */
	public static void loadSongs(Context context, int page, EntriesCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(page, "page");
		post(context, songEndpoint, 2, json, entriesReply(callback, page));
	}

	/**
	 * A page of the songs of a group (0: all).
	 */
	public static void loadGroup(Context context, int groupId, long offset, EntriesCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(groupId, "group_id");
		json.putLong(offset, "offset");
		post(context, songEndpoint, 3, json, entriesReply(callback, groupId));
	}

	public static void searchRecords(Context context, String key, int page, EntriesCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(key, "key");
		json.putInt(page, "page");
		post(context, songEndpoint, 4, json, entriesReply(callback, page));
	}

	public static void searchSongs(Context context, String key, int offset, PagedCallback<Song> callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(key, "key");
		json.putInt(offset, "offset");
		post(context, songEndpoint, 5, json, pagedReply(callback, Song::new));
	}

	public static void loadItemsPage(Context context, String key, int offset, HistoryCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(key, "key");
		json.putInt(offset, "offset");
		post(context, songEndpoint, 6, json, historyReply(callback, key, offset, SongStats::new));
	}

	/**
	 * Tells the server a song is about to be sung.
	 */
	public static void sendSongIds(Context context, BaseModel song, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(song), "song_id");
		post(context, songEndpoint, 7, json, statusReply(callback));
	}

	public static void getLiveStreams(Context context, int offset, PagedCallback<Song> callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, songEndpoint, 8, json, pagedReply(callback, Song::new));
	}

	public static void requestAssets(Context context, int offset, PagedCallback<BaseModel> callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, songEndpoint, 9, json, pagedReply(callback, Song::new));
	}

	/**
	 * A page of the songs saved to sing later.
	 */
	public static void fetchSingLater(Context context, int offset, final Playlist.PageCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, songEndpoint, 10, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onPage(new ArrayList<BaseModel>(readList(root, Song::new)), hasNext(root), null);
			else
				callback.onPage(null, false, error);
		});
	}

	/**
	 * Adds a song to the sing-later list, or removes it.
	 */
	public static void saveForLater(Context context, BaseModel song, boolean add, final Playlist.ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(song), "song_id");
		json.putBoolean(add, "add");
		post(context, songEndpoint, 11, json, (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null, error);
		});
	}

	public static void fetchRevision(Context context, final Playlist.ModeCallback callback) {
		post(context, songEndpoint, 12, new SafeJsonObject(), (state, root, error) -> {
			if (callback != null)
				callback.onModeLoaded(error == null ? root.readInt("Result") : 0);
		});
	}

	// ---------------------------------------------------------------- records (Record.php)

	static SafeJsonObject recordJson(BaseModel record) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(record), "record_id");
		return json;
	}

	public static void requestRecord(Context context, Record record, ItemCallback callback) {
		post(context, recordEndpoint, 1, recordJson(record), itemReply(callback, record));
	}

	public static void deleteRecord(Context context, final Record record, final RecordCallback callback) {
		post(context, recordEndpoint, 2, recordJson(record), (state, root, error) -> {
			if (error == null)
				readResult(root, record);
			if (callback != null)
				callback.onRecord(record, error);
		});
	}

	/**
	 * Saves new details (name, caption, security...) of a record.
	 */
	public static void updateRecord(Context context, Record record, Record info, ItemCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putSafe(recordInfoJson(info), "info");
		post(context, recordEndpoint, 3, json, itemReply(callback, record));
	}

	/**
	 * Attaches an uploaded file to a record (0 audio, 1 selfie video, 2 thumbnail, 3 selfie thumbnail).
	 */
	public static void uploadRecordMedia(Context context, Record record, String url, int mediaType, float start, ItemCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putStringOrRemove(url, "url");
		json.putInt(mediaType, "media_type");
		json.putDouble(start, "start");
		post(context, recordEndpoint, 4, json, itemReply(callback, record));
	}

	public static void setPin(Context context, Record record, boolean pinned, ItemCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putBoolean(pinned, "pinned");
		post(context, recordEndpoint, 5, json, (state, root, error) -> {
			if (error == null)
				record.isPinned = pinned;
			itemReply(callback, record).onReply(state, root, error);
		});
	}

	public static void setSecurity(Context context, Record record, int security, ItemCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putInt(security, "security");
		post(context, recordEndpoint, 6, json, itemReply(callback, record));
	}

	public static void sendPost(Context context, final Record record, final int postType, final ItemCallback2 callback) {
		SafeJsonObject json = recordJson(record);
		json.putInt(postType, "post_type");
		post(context, recordEndpoint, 7, json, (state, root, error) -> {
			if (callback != null)
				callback.onPostSent(record, postType, error);
		});
	}

	/**
	 * Invites the given users to sing a duet with the record.
	 */
	public static void postFeatures(Context context, Vector<?> userIds, Record record, String message, ObjectCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putSafe(SafeJsonObject.toJsonArray(userIds), "f_ids");
		json.putStringOrRemove(message, "message");
		post(context, recordEndpoint, 8, json, objectReply(callback));
	}

	public static void requestFeatureRecord(Context context, Record record, ObjectCallback callback) {
		post(context, recordEndpoint, 9, recordJson(record), objectReply(callback));
	}

	public static void requestPopular(Context context, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(offset, "offset");
		post(context, recordEndpoint, 10, json, recordListReply(callback, offset));
	}

	public static void fetchRecords(Context context, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(offset, "offset");
		json.putInt(0, "order"); // most watched (the top-records tab's second page)
		post(context, recordEndpoint, 10, json, recordListReply(callback, offset));
	}

	/**
	 * A page of the records of a song, or of the duets of a record, in the given order.
	 */
	public static void getRecords(Context context, BaseModel target, int order, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		if (target instanceof Record)
			json.putLong(idOf(target), "record_id");
		else
			json.putLong(idOf(target), "song_id");
		json.putInt(order, "order");
		json.putLong(offset, "offset");
		post(context, recordEndpoint, 11, json, recordListReply(callback, offset));
	}

	public static void loadRecords(Context context, BaseModel target, int order, long offset, RecordListCallback callback) {
		getRecords(context, target, order, offset, callback);
	}

	public static void loadRecords(Context context, Song song, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(song), "song_id");
		json.putLong(offset, "offset");
		post(context, recordEndpoint, 12, json, recordListReply(callback, offset));
	}

	/**
	 * A page of a user's duets (the profile's Duet tab).
	 */
	public static void getAccountRecords(Context context, UserProfile user, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(user), "f_id");
		json.putLong(offset, "offset");
		post(context, recordEndpoint, 23, json, recordListReply(callback, offset));
	}

	/**
	 * A page of a user's records (the profile's Recorded tab).
	 */
	public static void getRecords(Context context, UserProfile user, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(user), "f_id");
		json.putLong(offset, "offset");
		post(context, recordEndpoint, 13, json, recordListReply(callback, offset));
	}

	public static void fetchRecordPage(Context context, UserProfile user, int offset, ListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(user), "f_id");
		json.putInt(offset, "offset");
		post(context, recordEndpoint, 14, json, listReply(callback, Record::new));
	}

	/**
	 * A page of a user's duets (the duet tab; fetchRecordPage is the solo tab).
	 */
	public static void fetchRecords(Context context, UserProfile user, int offset, ListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(user), "f_id");
		json.putInt(offset, "offset");
		post(context, recordEndpoint, 23, json, listReply(callback, Record::new));
	}

	public static void loadRecordsFrom(Context context, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(offset, "offset");
		post(context, recordEndpoint, 15, json, recordListReply(callback, offset));
	}

	public static void searchFrom(Context context, String key, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(key, "key");
		json.putLong(offset, "offset");
		post(context, recordEndpoint, 16, json, recordListReply(callback, offset));
	}

	public static void searchByOffset(Context context, String key, long offset, RecordListCallback callback) {
		searchFrom(context, key, offset, callback);
	}

	/**
	 * A page of the records older than the given one, newest first (none given: from the newest).
	 */
	public static void fetchNewMessages(Context context, Record last, FeedCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(last), "from_id");
		post(context, recordEndpoint, 17, json, feedReply(callback, null, last, Record::new));
	}

	public static void fetchEntityInfo(Context context, final BaseModel model, final ResultCallback2 callback) {
		post(context, recordEndpoint, 18, recordJson(model), (state, root, error) -> {
			if (error == null)
				readResult(root, model);
			if (callback != null)
				callback.onResult(model, state, error);
		});
	}

	public static void requestAsset(Context context, Record record, ResultCallback2 callback) {
		fetchEntityInfo(context, record, callback);
	}

	/**
	 * Uses a boost item on a record.
	 */
	public static void buffRecord(Context context, ShopItem2 item, BaseModel record, StatusCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putLong(idOf(item), "item_id");
		post(context, recordEndpoint, 19, json, statusReply(callback));
	}

	public static void fetchRecord(Context context, final ResultCallback callback) {
		post(context, recordEndpoint, 20, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, root.readObject("Result"));
			else
				callback.onError(state, error);
		});
	}

	public static void loadUserInfo(Context context, UserProfile user, Transfer from, FeedCallback callback) {
		post(context, recordEndpoint, 21, cursorJson(user, from), feedReply(callback, user, from, Transfer::new));
	}

	public static void fetchUsersFrom(Context context, UserProfile user, RecordEntry from, FeedCallback callback) {
		post(context, recordEndpoint, 22, cursorJson(user, from), feedReply(callback, user, from, RecordEntry::new));
	}

	// ---------------------------------------------------------------- feed (Feed.php)

	public static void getFeed(Context context, UserProfile user, Activity2 from, FeedCallback callback) {
		post(context, feedEndpoint, 1, cursorJson(user, from), feedReply(callback, user, from, Activity2::new));
	}

	public static void getFeed(Context context, SessionManager session, Activity2 from, FeedCallback callback) {
		getFeed(context, session != null ? session.user : null, from, callback);
	}

	// ---------------------------------------------------------------- comments (Comment.php)

	static Reply commentsReply(final CommentListCallback callback, final Record record, final Comment parent) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onCommentsLoaded(record, parent, readList(root, Comment::new), hasNext(root), null);
			else
				callback.onCommentsLoaded(record, parent, null, false, error);
		};
	}

	/**
	 * A page of a record's comments after the comment `from`.
	 */
	public static void loadComments(Context context, Record record, Comment from, CommentListCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putLong(idOf(from), "from_id");
		post(context, commentEndpoint, 1, json, commentsReply(callback, record, null));
	}

	/**
	 * A page of the replies to `parent` after the reply `from`.
	 */
	public static void listComments(Context context, Record record, Comment parent, Comment from, CommentListCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putLong(idOf(parent), "parent_id");
		json.putLong(idOf(from), "from_id");
		post(context, commentEndpoint, 2, json, commentsReply(callback, record, parent));
	}

	public static void postComment(Context context, final Record record, final String text, Comment comment, int isPrivate, long parentId, final CommentAddedCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putStringOrRemove(text, "content");
		json.putInt(isPrivate, "is_private");
		// parentId is the caller's 0/1 reply flag; the request names the comment replied to
		json.putLong(parentId != 0 && comment != null ? comment.getId() : 0, "parent_id");
		if (comment != null)
			json.putLong(comment.getId(), "reply_id");
		post(context, commentEndpoint, 3, json, (state, root, error) -> {
			if (callback == null)
				return;
			Comment added = null;
			if (error == null)
				added = readResult(root, new Comment());
			callback.onCommentAdded(record, text, added, error);
		});
	}

	public static void updateComment(Record record, Comment comment, int isPrivate, ObjectCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putLong(idOf(comment), "comment_id");
		json.putStringOrRemove(comment.text, "content");
		json.putLong(comment.publicUserId, "public_u_id");
		json.putInt(isPrivate, "is_private");
		post(null, commentEndpoint, 4, json, (state, root, error) -> {
			if (error == null)
				readResult(root, comment);
			if (callback != null)
				callback.onObject(comment, error);
		});
	}

	public static void deleteComment(Record record, Comment comment, long parentId, int level, ObjectCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putLong(idOf(comment), "comment_id");
		json.putLong(parentId, "parent_id");
		json.putInt(level, "level");
		post(null, commentEndpoint, 5, json, (state, root, error) -> {
			if (callback != null)
				callback.onObject(comment, error);
		});
	}
	// ---------------------------------------------------------------- events (Event.php)

	public static void getEvents(Context context, final EventListCallback callback) {
		post(context, eventEndpoint, 1, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onEvents(toVector(readList(root, Event::new)), root.readInt("Mode"), null);
			else
				callback.onEvents(null, state, error);
		});
	}

	/**
	 * Reloads an event into the given model; the answer's State is the user's state in it.
	 */
	public static void loadEventDetail(Context context, Event event, EventCallback3 callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(event), "event_id");
		post(context, eventEndpoint, 2, json, eventReply(callback, event));
	}

	public static void loadEventDetail(Event event, EventCallback3 callback) {
		loadEventDetail(null, event, callback);
	}

	public static void requestEvent(Event event, EventCallback3 callback) {
		loadEventDetail(null, event, callback);
	}

	public static void requestEventList(Context context, final ActionsCallback callback) {
		post(context, eventEndpoint, 3, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				ArrayList<Campaign> campaigns = readList(root, Campaign::new);
				callback.onActions(toVector(campaigns), campaigns.size(), null);
			} else {
				callback.onActions(null, 0, error);
			}
		});
	}

	public static void loadEvents(Context context, final JsonCallback callback) {
		post(context, eventEndpoint, 4, new SafeJsonObject(), (state, root, error) -> {
			if (callback != null)
				callback.onResponse(error == null ? root.readObject("Result") : null, error);
		});
	}

	static SafeJsonObject registrationJson(Event event, UserProfile3 registration, Vector<SafeJsonObject> records) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(event), "event_id");
		// the form's fields live in members; the server reads them under its keys
		registration.putSafe(registration.username, "Username");
		registration.putSafe(registration.tel, "Tel");
		registration.putSafe(registration.fbUsername, "Fb_Username");
		registration.putSafe(registration.fbIdentifier, "Fb_Identifier");
		json.putSafe(registration, "registration");
		if (records != null)
			json.putSafe(SafeJsonObject.toJsonArray(records), "records");
		return json;
	}

	public static void registerForEvent(Context context, final Event event, final UserProfile3 registration, Vector<SafeJsonObject> records, final EventCallback callback) {
		post(context, eventEndpoint, 6, registrationJson(event, registration, records), (state, root, error) -> {
			if (error == null)
				readResult(root, registration);
			if (callback != null)
				callback.onEventRegister(event, registration, error);
		});
	}

	public static void postActions(Context context, final Event event, final UserProfile3 registration, Vector<SafeJsonObject> records, final ActionCallback callback) {
		post(context, eventEndpoint, 5, registrationJson(event, registration, records), (state, root, error) -> {
			if (error == null)
				readResult(root, registration);
			if (callback != null)
				callback.onEventResult(event, registration, error);
		});
	}

	/**
	 * Enters a record into an event.
	 */
	public static void sendEvent(Context context, final Event event, final Record record, final EventCallback2 callback) {
		SafeJsonObject json = recordJson(record);
		json.putLong(idOf(event), "event_id");
		post(context, eventEndpoint, 7, json, (state, root, error) -> {
			if (error == null)
				readResult(root, record);
			if (callback != null)
				callback.onEvent(event, record, error);
		});
	}

	/**
	 * Joins a medal event.
	 */
	public static void sendEvent(Context context, Event event, TextCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(event), "event_id");
		post(context, eventEndpoint, 8, json, textReply(callback));
	}

	public static void loadEventList(Context context, Event event, long offset, RecordListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(event), "event_id");
		json.putLong(offset, "offset");
		post(context, eventEndpoint, 9, json, recordListReply(callback, offset));
	}

	public static void loadEventMembers(Context context, final Event event, int offset, final EventMembersCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(event), "event_id");
		json.putInt(offset, "offset");
		post(context, eventEndpoint, 10, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onResult(event, toVector(readList(root, Record::new)), root.readInt("Total"), hasNext(root), null);
			else
				callback.onResult(event, null, 0, false, error);
		});
	}

	public static void voteEvent(Context context, final BaseModel target, final ValueCallback2<Object> callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(target), "target_id");
		post(context, eventEndpoint, 11, json, (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null && root.readObject("Result") != null ? readResult(root, new Record()) : target, error);
		});
	}

	public static void sendEventStarsRequest(Context context, Event event, Record record, int rate, TextCallback callback) {
		SafeJsonObject json = recordJson(record);
		json.putLong(idOf(event), "event_id");
		json.putInt(rate, "rate");
		post(context, eventEndpoint, 12, json, textReply(callback));
	}

	/**
	 * Resolves the Facebook id behind a shared link.
	 */
	public static void scrapeFacebookId(String link, ObjectCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putStringOrRemove(link, "link");
		post(null, eventEndpoint, 13, json, objectReply(callback));
	}

	// ---------------------------------------------------------------- notifications (Notify.php)

	static SafeJsonObject fromJson(long fromId) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(fromId, "from_id");
		return json;
	}

	static long lastIdOf(ArrayList<Activity2> activities, long fromId) {
		if (activities == null || activities.size() == 0)
			return fromId;
		return activities.get(activities.size() - 1).getId();
	}

	public static void getNotifications(Context context, final SessionManager session, final long fromId, boolean force, final NotificationsCallback callback) {
		SafeJsonObject json = fromJson(fromId);
		json.putBoolean(force, "force");
		post(context, notifyEndpoint, 1, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				ArrayList<Activity2> activities = readList(root, Activity2::new);
				// the session keeps the fetched entries; the notifications tab shows its entryList
				for (Activity2 a : activities)
					session.toggleEntry(a);
				callback.onCount(session, fromId, root.readInt("Count"), null);
				callback.onNotifications(session, lastIdOf(activities, fromId), activities, hasNext(root), null);
			} else {
				callback.onNotifications(session, fromId, null, false, error);
			}
		});
	}

	public static void loadNotifications(Context context, final SessionManager session, final long fromId, final MessageListCallback callback) {
		post(context, notifyEndpoint, 2, fromJson(fromId), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				ArrayList<Activity2> activities = readList(root, Activity2::new);
				callback.onMessageList(session, lastIdOf(activities, fromId), activities, hasNext(root), null);
			} else {
				callback.onMessageList(session, fromId, null, false, error);
			}
		});
	}

	/**
	 * Number of new notifications after fromId.
	 */
	public static void fetchNotificationCount(Context context, final SessionManager session, final long fromId, final UserCallback callback) {
		post(context, notifyEndpoint, 3, fromJson(fromId), (state, root, error) -> {
			if (callback != null)
				callback.onCount(session, fromId, error == null ? root.readInt("Count") : 0, error);
		});
	}

	/**
	 * New duet activities after fromId.
	 */
	public static void fetchActivities(Context context, final SessionManager session, final long fromId, final ActivityListCallback callback) {
		post(context, notifyEndpoint, 4, fromJson(fromId), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				ArrayList<Activity2> activities = readList(root, Activity2::new);
				callback.onSuccess(session, lastIdOf(activities, fromId), activities, hasNext(root), null);
			} else {
				callback.onSuccess(session, fromId, null, false, error);
			}
		});
	}

	public static void getDonateNotifications(Context context, long fromId, boolean first, final ItemListCallback<Activity2> callback) {
		SafeJsonObject json = fromJson(fromId);
		json.putBoolean(first, "first");
		post(context, notifyEndpoint, 5, json, (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null ? readList(root, Activity2::new) : null, error);
		});
	}

	/**
	 * The home banners.
	 */
	public static void loadHomeBanners(Context context, ListCallback callback) {
		post(context, notifyEndpoint, 6, new SafeJsonObject(), listReply(callback, Banner2::new));
	}

	/**
	 * The floating banners of a place.
	 */
	public static void loadFloatingBanners(Context context, int place, final ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(place, "place");
		post(context, notifyEndpoint, 7, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, readList(root, Banner::new));
			else
				callback.onError(state, error);
		});
	}

	// ---------------------------------------------------------------- assets (Asset.php)

	static SafeJsonObject itemJson(BaseModel item) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(item), "item_id");
		return json;
	}

	/**
	 * Claims the reward of a live-room action.
	 */
	public static void claimReward(Context context, RewardRule reward, BaseModel room, final ClaimCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(reward != null ? reward.actType : 0, "act_type");
		json.putLong(idOf(room), "room_id");
		post(context, assetEndpoint, 7, json, (state, root, error) -> {
			if (callback != null)
				callback.onResult(error);
		});
	}

	/**
	 * Reloads the signed-in user's reward rules (progress of each action).
	 */
	public static void loadAssets(Context context, final TextCallback callback) {
		post(context, assetEndpoint, 1, new SafeJsonObject(), (state, root, error) -> {
			if (error == null) {
				SessionManager currentUser = AppConfig.getCurrentProfile();
				for (RewardRule rule : readList(root, RewardRule::new)) {
					RewardRule own = currentUser.findItemById(rule.actType);
					if (own != null)
						own.parseFrom(rule);
				}
				currentUser.saveSession();
			}
			if (callback != null)
				callback.onMessage(error);
		});
	}

	/**
	 * Reloads the registry of reward rules (what each action earns).
	 */
	public static void getAssetList(Context context) {
		post(context, assetEndpoint, 3, new SafeJsonObject(), (state, root, error) -> {
			if (error == null)
				RewardRegistry.getInstance().rules = readList(root, RewardRule::new);
		});
	}

	public static void loadGiftList(Context context, final ItemListCallback<RewardConfig> callback) {
		post(context, assetEndpoint, 4, new SafeJsonObject(), (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null ? readList(root, RewardConfig::new) : new ArrayList<>(), error); // the caller (Kotlin) takes a non-null list
		});
	}

	public static void fetchAsset(Context context, BaseModel item, final ResultCallback callback) {
		post(context, assetEndpoint, 5, itemJson(item), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, readResult(root, new ShopItem2()));
			else
				callback.onError(state, error);
		});
	}

	/**
	 * Exchanges `count` of an item for beans.
	 */
	public static void purchaseBeans(Context context, BaseModel item, int count, final CountCallback callback) {
		SafeJsonObject json = itemJson(item);
		json.putInt(count, "count");
		post(context, assetEndpoint, 8, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onCounts(root.readInt("Beans"), root.readInt("Amount"), null);
			else
				callback.onCounts(0, 0, error);
		});
	}

	/**
	 * Opens a lucky-money item; the answer is what it held.
	 */
	public static void loadBalances(Context context, BaseModel item, final CountResultListener callback) {
		post(context, assetEndpoint, 9, itemJson(item), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onProgress(root.readInt("Beans"), root.readInt("Diamonds"), root.readInt("Exps"), null);
			else
				callback.onStatus(error, state);
		});
	}

	public static void useRoomBuff(Context context, BaseModel item, StatusCallback callback) {
		post(context, assetEndpoint, 10, itemJson(item), statusReply(callback));
	}

	public static void useRoomExpBuff(Context context, BaseModel item, StatusCallback callback) {
		post(context, assetEndpoint, 11, itemJson(item), statusReply(callback));
	}

	public static void useUserExpBuff(Context context, BaseModel item, StatusCallback callback) {
		post(context, assetEndpoint, 12, itemJson(item), statusReply(callback));
	}

	/**
	 * Uses an effect item for a user.
	 */
	public static void loadAsset(Context context, BaseModel item, UserProfile user, final StatusCallback3 callback) {
		SafeJsonObject json = itemJson(item);
		json.putLong(idOf(user), "f_id");
		post(context, assetEndpoint, 13, json, (state, root, error) -> {
			if (callback != null)
				callback.onStatus(state, error);
		});
	}

	public static void getArtifacts(Context context, final ItemListCallback<ShopItem> callback) {
		post(context, assetEndpoint, 14, new SafeJsonObject(), (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null ? readList(root, ShopItem::new) : null, error);
		});
	}

	public static void buyArtifact(Context context, BaseModel item, int quantity, String password, final ValueCallback2<CardPurchase> callback) {
		SafeJsonObject json = itemJson(item);
		json.putInt(quantity, "quantity");
		json.putStringOrRemove(password, "password");
		post(context, assetEndpoint, 15, json, (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null ? readResult(root, new CardPurchase()) : null, error);
		});
	}

	public static void fetchPresentAsset(int itemId, Context context, final ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(itemId, "item_id");
		post(context, assetEndpoint, 16, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, readResult(root, new RewardConfig()));
			else
				callback.onError(state, error);
		});
	}

	public static void syncDiamonds(Context context, int kind, TextCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(kind, "kind");
		post(context, assetEndpoint, 17, json, textReply(callback));
	}

	/**
	 * Reports an action that earns a reward (rule.actType); the rule gets the new progress.
	 */
	public static void reportRewardExposure(Context context, final RewardRule rule, BaseModel target, final TextCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(rule != null ? rule.actType : 0, "act_type");
		json.putLong(idOf(target), "target_id");
		post(context, assetEndpoint, 18, json, (state, root, error) -> {
			if (error == null && rule != null) {
				rule.exps = root.readIntOr("Exps", rule.exps);
				rule.beans = root.readIntOr("Beans", rule.beans);
				rule.rewardedTime = System.currentTimeMillis();
				AppConfig.getCurrentProfile().saveSession();
				if (rule.actType == 1000) {
					// the day's first-run reward: the main screen shows what it gave (as ServerApi.onRewardResponse posts it)
					SafeJsonObject given = new SafeJsonObject();
					given.putInt(root.readInt("Exps_Add"), "Exps");
					given.putInt(root.readInt("Beans_Add"), "Beans");
					given.putInt(root.readInt("Bonus_Sang"), "Bonus_Sang");
					given.putDouble(root.readDouble("Factor_Beans"), "factor_beans");
					if (root.readObject("Lixi") != null) {
						RewardConfig lixi = new RewardConfig();
						lixi.parseFrom(root.readObject("Lixi"));
						given.putSafe(lixi, "Lixi");
					}
					org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.ValueHolder(27, given));
				}
			}
			if (callback != null)
				callback.onMessage(error);
		});
	}

	/**
	 * The gifts a record received.
	 */
	public static void fetchEntries(Context context, Record record, final ItemListCallback<RewardConfig> callback) {
		post(context, assetEndpoint, 19, recordJson(record), (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null ? readList(root, RewardConfig::new) : null, error);
		});
	}

	/**
	 * The presents on offer for a target (a user, a record or the shop when null).
	 */
	public static void requestPresents(Context context, BaseModel target, final ItemsListener callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(target), "target_id");
		post(context, assetEndpoint, 20, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				ArrayList<ShopItem2> items = readList(root, ShopItem2::new);
				ArrayList<ShopItem2> shown = new ArrayList<ShopItem2>();
				for (ShopItem2 item : items) {
					if (item.readFlagOr("Is_Show", true))
						shown.add(item);
				}
				ArrayList<SafeJsonObject> gifts = root.readObjectArray("Gifts");
				callback.onSuccess(state, items, shown, gifts != null ? gifts : new ArrayList<SafeJsonObject>());
			} else {
				callback.onError(state, error);
			}
		});
	}

	// ---------------------------------------------------------------- gifts (Gift.php)

	/**
	 * Sends `quantity` of a present to a user, optionally on a record.
	 */
	public static void sendPresent(Context context, ShopItem2 item, int quantity, BaseModel target, UserProfile user, Record record, TextCallback callback) {
		SafeJsonObject json = itemJson(item);
		json.putInt(quantity, "quantity");
		json.putLong(idOf(target), "target_id");
		json.putLong(idOf(user), "f_id");
		json.putLong(idOf(target instanceof Record ? target : record), "record_id");
		post(context, giftEndpoint, 1, json, textReply(callback));
	}

	/**
	 * Uses an owned gift item; the answer is the item after use, or for a lucky-wheel item (one
	 * with lucky items) the Present it won.
	 */
	public static void sendPresent(Context context, final ShopItem2 item, final ResultCallback callback) {
		post(context, giftEndpoint, 2, itemJson(item), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, item != null && item.luckyItems != null ? readResult(root, new Present()) : readResult(root, item));
			else
				callback.onError(state, error);
		});
	}

	/**
	 * A page of donations of a category, or of a record.
	 */
	public static void loadEntries(Context context, BaseModel target, int offset, PagedCallback<DonationEntry> callback) {
		SafeJsonObject json = new SafeJsonObject();
		if (target instanceof Record)
			json.putLong(idOf(target), "record_id");
		else
			json.putLong(idOf(target), "category_id");
		json.putInt(offset, "offset");
		post(context, giftEndpoint, 3, json, pagedReply(callback, DonationEntry::new));
	}

	public static void loadPresentList(Context context, int offset, PagedCallback<DonationEntry> callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, giftEndpoint, 4, json, pagedReply(callback, DonationEntry::new));
	}

	public static void fetchPresents(Context context, int offset, PagedCallback<UserProfile> callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, giftEndpoint, 5, json, pagedReply(callback, UserProfile::new));
	}

	// ---------------------------------------------------------------- postcards (Postcard.php)

	public static void loadPostCards(Context context, final ItemListCallback2 callback) {
		post(context, postcardEndpoint, 1, new SafeJsonObject(), (state, root, error) -> {
			if (callback != null)
				callback.onLounges(error == null ? toVector(readList(root, PostcardCategory::new)) : null, error);
		});
	}

	public static void loadPostCard(Context context, final PostcardCategory category, final GuestsCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(category), "category_id");
		post(context, postcardEndpoint, 2, json, (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null ? toVector(readList(root, Card::new)) : null, category, error);
		});
	}

	public static void requestPostCard(Context context, SessionManager session, long cardId, final InfoCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(cardId, "card_id");
		post(context, postcardEndpoint, 3, json, (state, root, error) -> {
			if (callback != null)
				callback.onNotes(error == null ? readResult(root, new Postcard()) : null, error);
		});
	}

	// ---------------------------------------------------------------- chat groups (Chat.php)

	static SafeJsonObject groupJson(Club group) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(group), "group_id");
		return json;
	}

	static Object memberIds(ArrayList<UserProfile> members) {
		ArrayList<Long> ids = new ArrayList<Long>();
		if (members != null) {
			for (UserProfile member : members)
				ids.add(member.getId());
		}
		return SafeJsonObject.toJsonArray(ids);
	}

	static Reply clubReply(final ResultCallback callback, final Club group) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, readResult(root, group));
			else
				callback.onError(state, error);
		};
	}

	/**
	 * Reloads a chat group into the given model.
	 */
	public static void sendChatGroupRequest(Context context, Club group, ResultCallback callback) {
		post(context, chatEndpoint, 1, groupJson(group), clubReply(callback, group));
	}

	public static void createChatGroup(Context context, Club group, ArrayList<UserProfile> members, ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putSafe(group, "group");
		json.putSafe(memberIds(members), "member_ids");
		post(context, chatEndpoint, 2, json, clubReply(callback, group));
	}

	public static void editChatGroup(Context context, Club group, Club changes, ResultCallback callback) {
		SafeJsonObject json = groupJson(group);
		json.putSafe(changes, "group");
		post(context, chatEndpoint, 3, json, clubReply(callback, group));
	}

	public static void addGroupMembers(Context context, Club group, ArrayList<UserProfile> members, StatusCallback callback) {
		SafeJsonObject json = groupJson(group);
		json.putSafe(memberIds(members), "member_ids");
		post(context, chatEndpoint, 4, json, statusReply(callback));
	}

	/**
	 * Changes a member's role (0 member, 1 admin) or removes the member (11).
	 */
	public static void updateGroupMember(Context context, Club group, UserProfile member, int action, StatusCallback callback) {
		SafeJsonObject json = groupJson(group);
		json.putLong(idOf(member), "member_id");
		json.putInt(action, "action");
		post(context, chatEndpoint, 5, json, statusReply(callback));
	}

	public static void setGroupPreventAdd(Context context, Club group, boolean preventAdd, StatusCallback callback) {
		SafeJsonObject json = groupJson(group);
		json.putBoolean(preventAdd, "prevent_add");
		post(context, chatEndpoint, 6, json, statusReply(callback));
	}

	/**
	 * Leaves a chat group.
	 */
	public static void sendChatGroupObject(Context context, Club group, StatusCallback callback) {
		post(context, chatEndpoint, 7, groupJson(group), statusReply(callback));
	}

	/**
	 * A page of a group's members.
	 */
	public static void fetchChatMessages(Context context, Club group, int offset, ListCallback callback) {
		SafeJsonObject json = groupJson(group);
		json.putInt(offset, "offset");
		post(context, chatEndpoint, 8, json, listReply(callback, UserProfile::new));
	}

	/**
	 * A page of the signed-in user's chat groups.
	 */
	public static void loadRecords(Context context, int offset, ListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, chatEndpoint, 9, json, listReply(callback, Club::new));
	}

	// ---------------------------------------------------------------- special messages (Message.php)

	static Reply listResultReply(final ResultCallback callback, final Factory<? extends BaseModel> factory) {
		return (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, readList(root, factory));
			else
				callback.onError(state, error);
		};
	}

	/**
	 * The time slots a CMH message can be booked in.
	 */
	public static void loadMessageInfo(Context context, ResultCallback callback) {
		post(context, messageEndpoint, 1, new SafeJsonObject(), listResultReply(callback, ChatSession::new));
	}

	public static void sendCmhMessage(Context context, ShowRequest message, ArrayList<ChatSession> slots, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		// the message's fields live in members; the server reads them under its keys
		message.putSafe(message.message, "Message");
		message.putSafe(message.backgroundPath, "Background_Path");
		message.putSafe(message.backgroundSv, "Background_SV");
		message.putSafe(message.tintColor, "Tint_Color");
		message.putSafe(message.entryType, "Entry_Type");
		if (message.entry != null) {
			SafeJsonObject entry = new SafeJsonObject();
			entry.putLong(idOf(message.entry), "ID");
			message.putSafe(entry, "Entry");
		}
		json.putSafe(message, "message");
		ArrayList<Long> ids = new ArrayList<Long>();
		if (slots != null) {
			for (ChatSession slot : slots)
				ids.add(slot.getId());
		}
		json.putSafe(SafeJsonObject.toJsonArray(ids), "slots");
		post(context, messageEndpoint, 2, json, statusReply(callback));
	}

	public static void loadMessagesOffset(Context context, int offset, ListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, messageEndpoint, 3, json, listReply(callback, ShowRequest::new));
	}

	public static void getShowRequests(Context context, ResultCallback callback) {
		post(context, messageEndpoint, 4, new SafeJsonObject(), listResultReply(callback, ShowRequest::new));
	}

	public static void sendMessage(Context context, ShowRequest request, int status, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(request), "request_id");
		json.putInt(status, "status");
		post(context, messageEndpoint, 5, json, statusReply(callback));
	}

	/**
	 * Number of special messages waiting for the signed-in user.
	 */
	public static void fetchSpecialMessageStatus(Context context, final ResultCallback callback) {
		post(context, messageEndpoint, 6, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, Integer.valueOf(root.readInt("Result")));
			else
				callback.onError(state, error);
		});
	}

	public static void fetchSpecialMessage(Context context, int messageId, final ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(messageId, "message_id");
		post(context, messageEndpoint, 7, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, readResult(root, new ChatMessage()));
			else
				callback.onError(state, error);
		});
	}

	/**
	 * The special messages waiting to be shown.
	 */
	public static void fetchPendingSpecialMessages(Context context, ListCallback callback) {
		post(context, messageEndpoint, 8, new SafeJsonObject(), listReply(callback, ChatMessage::new));
	}

	public static void getSpecialMessages(Context context, int offset, ListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		post(context, messageEndpoint, 9, json, listReply(callback, ChatMessage::new));
	}

	public static void sendPaidSpecialMessage(Context context, ChatMessage message, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		// the message's fields live in members; the server reads them under its keys
		message.putSafe(message.receiver, "Receiver");
		message.putSafe(message.effect, "Effect");
		message.putSafe(message.message, "Message");
		message.putBoolean(message.anonymous, "Is_Anonymous");
		json.putSafe(message, "message");
		post(context, messageEndpoint, 10, json, statusReply(callback));
	}

	/**
	 * Sends a free special message; for a received one with a typed reply (replyDisplay), sends
	 * that reply, and the answer (the message with its Reply_Message) updates it.
	 */
	public static void sendSpecialMessage(Context context, final ChatMessage message, final StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putSafe(message, "message");
		if (message != null)
			json.putStringOrRemove(message.replyDisplay, "reply_message");
		post(context, messageEndpoint, 11, json, (state, root, error) -> {
			if (error == null)
				readResult(root, message);
			if (callback != null)
				callback.onResult(state, error);
		});
	}

	// ---------------------------------------------------------------- effects (Effect.php)

	/**
	 * Applies an owned effect to a user.
	 */
	public static void sendEffect(Context context, Effect effect, BaseModel owner, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(effect), "effect_id");
		// the slot: id 0 ("No effect") clears the chosen effect of this type
		json.putInt(effect.type, "effect_type");
		json.putLong(idOf(owner), "f_id");
		post(context, effectEndpoint, 3, json, (state, root, error) -> {
			// the owner (the user, or her room for room effects) carries it at once (Effect.isSelected reads it)
			if (error == null && owner instanceof UserProfile)
				((UserProfile) owner).applyEffect(effect);
			else if (error == null && owner instanceof Room)
				((Room) owner).applyEffect(effect);
			statusReply(callback).onReply(state, root, error);
		});
	}

	public static void requestEffects(Context context, ResultCallback callback) {
		Api.requestEffects(context, callback);
	}

	// ---------------------------------------------------------------- purchases (Purchase.php)

	static void putPurchase(SafeJsonObject json, Object purchase) {
		if (purchase instanceof com.android.billingclient.api.Purchase) {
			com.android.billingclient.api.Purchase p = (com.android.billingclient.api.Purchase) purchase;
			json.putStringOrRemove(p.getOrderId(), "order_id");
			json.putStringOrRemove(p.getPurchaseToken(), "purchase_token");
			json.putSafe(SafeJsonObject.toJsonArray(p.getProducts()), "product_ids");
		}
	}

	public static void sendPurchaseReceipt(Context context, Transaction transaction, Object extra, Object purchase, final ValueCallback2<Boolean> callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putSafe(transaction, "transaction");
		if (transaction != null) {
			json.putStringOrRemove(transaction.transId, "trans_id");
			json.putInt(transaction.diamonds, "diamonds");
			json.putDouble(transaction.value, "value");
		}
		putPurchase(json, purchase);
		post(context, purchaseEndpoint, 1, json, (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null, error);
		});
	}

	static SafeJsonObject subscriptionJson(boolean subscribe, int level, float diamonds) {
		SafeJsonObject json = new SafeJsonObject();
		json.putBoolean(subscribe, "subscribe");
		json.putInt(level, "level");
		json.putDouble(diamonds, "diamonds");
		return json;
	}

	public static void verifyPurchase(Context context, boolean subscribe, int level, int diamonds, Object purchase, ResultCallback callback) {
		SafeJsonObject json = subscriptionJson(subscribe, level, diamonds);
		putPurchase(json, purchase);
		post(context, purchaseEndpoint, 2, json, resultReply(callback, null));
	}

	public static void submitSubscription(Context context, boolean subscribe, int level, float diamonds, ResultCallback callback) {
		post(context, purchaseEndpoint, 3, subscriptionJson(subscribe, level, diamonds), (state, root, error) -> {
			// the answer is the user with her new subscription: the session takes it at once (the caller reads it)
			SessionManager session = AppConfig.getCurrentProfile();
			if (error == null && session != null && session.user != null) {
				readResult(root, session.user);
				session.saveSession();
			}
			resultReply(callback, null).onReply(state, root, error);
		});
	}

	public static void updateSubscription(Context context, boolean subscribe, int level, float diamonds, Object purchase, ResultCallback callback) {
		SafeJsonObject json = subscriptionJson(subscribe, level, diamonds);
		putPurchase(json, purchase);
		post(context, purchaseEndpoint, 4, json, resultReply(callback, null));
	}

	/**
	 * Sets a paid property of the live room (1, 5 ...) on or off.
	 */
	public static void submitPropertyRollback(Context context, int property, boolean value, ResultCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(property, "property");
		json.putBoolean(value, "value");
		post(context, purchaseEndpoint, 5, json, resultReply(callback, null));
	}

	// ---------------------------------------------------------------- reports (Report.php)

	static void loadReasons(Context context, int kind, ItemListListener callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(kind, "kind");
		post(context, reportEndpoint, 1, json, reasonsReply(callback));
	}

	/** Reasons for reporting a live stream (room report screens). */
	public static void loadReportReasons(Context context, ItemListListener callback) {
		loadReasons(context, 2, callback);
	}

	/** Reasons for reporting a song. */
	public static void getReportReasons(ItemListListener callback) {
		loadReasons(null, 1, callback);
	}

	/** Reasons for reporting a record (the record's flag screen). */
	public static void reportEvent(ItemListListener callback) {
		loadReasons(null, 0, callback);
	}

	/** Reasons for reporting a user. */
	public static void sendReportAlt(Context context, ItemListListener callback) {
		loadReasons(context, 3, callback);
	}

	/** Reasons for reporting a song (flag screen). */
	public static void reportUser(ItemListListener callback) {
		loadReasons(null, 1, callback);
	}

	static SafeJsonObject reportJson(BaseModel target, ReportReason reason, String email, String subject, String description, int entryType) {
		SafeJsonObject json = new SafeJsonObject();
		SessionManager currentUser = AppConfig.getCurrentProfile();
		json.putLong(idOf(currentUser != null ? currentUser.user : null), "reporter_id");
		json.putLong(idOf(target), "ls_id");
		json.putLong(idOf(reason), "reason_id");
		json.putStringOrRemove(email, "email");
		json.putStringOrRemove(subject, "subject");
		json.putStringOrRemove(description, "description");
		json.putInt(entryType, "entry_type");
		return json;
	}

	static int entryTypeOf(BaseModel target) {
		if (target instanceof UserProfile)
			return 3;
		if (target instanceof Song)
			return 2;
		if (target instanceof Comment)
			return 4;
		return 0;
	}

	public static void sendReport(Context context, BaseModel target, ReportReason reason, String email, String subject, String description, MemberCallback callback) {
		post(context, reportEndpoint, 22, reportJson(target, reason, email, subject, description, entryTypeOf(target)), memberReply(callback, target, reason));
	}

	public static void sendReportSubmission(BaseModel target, ReportReason reason, String email, String subject, String description, MemberCallback callback) {
		sendReport(null, target, reason, email, subject, description, callback);
	}

	public static void reportComment(Comment comment, BaseModel author, BaseModel record, String email, String subject, String description, MemberCallback callback) {
		SafeJsonObject json = reportJson(comment, null, email, subject, description, 4);
		json.putLong(idOf(author), "author_id");
		json.putLong(idOf(record), "record_id");
		post(null, reportEndpoint, 22, json, memberReply(callback, comment, null));
	}

	public static void reportUser(Context context, BaseModel target, ReportReason reason, String email, String subject, String description, final app.callbacks.StatusCallback callback) {
		post(context, reportEndpoint, 22, reportJson(target, reason, email, subject, description, entryTypeOf(target)), (state, root, error) -> {
			if (callback != null)
				callback.onStatus(state, error);
		});
	}

	public static void sendUserReport(Context context, UserProfile user, ReportReason reason, String email, String subject, String description, app.callbacks.StatusCallback callback) {
		reportUser(context, user, reason, email, subject, description, callback);
	}

	// ---------------------------------------------------------------- fames (Fame.php)

	public static void getListing(Context context, ListCallback callback) {
		post(context, fameEndpoint, 1, new SafeJsonObject(), listReply(callback, Achievement::new));
	}

	/**
	 * The signed-in user's standing in every fame (achieved or not).
	 */
	public static void loadAssets(Context context, ListCallback callback) {
		post(context, fameEndpoint, 2, new SafeJsonObject(), listReply(callback, Achievement::new));
	}

	public static void requestFame(Context context, Achievement fame, StatusCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(fame), "fame_id");
		post(context, fameEndpoint, 3, json, statusReply(callback));
	}

	/**
	 * Sends a self-made fame (FameRequestFragment) for approval.
	 */
	public static void saveHeaderSettings(Context context, final Achievement fame, final ObjectCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putLong(idOf(fame), "fame_id");
		json.putSafe(fame, "fame"); // the typed title with its colours (Name, Title, Title_Color, Title_Bg_Color, Height)
		post(context, fameEndpoint, 4, json, (state, root, error) -> {
			if (callback != null)
				callback.onObject(fame, error);
		});
	}
}

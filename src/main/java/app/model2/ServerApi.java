/*
 * Sends the app's requests to its server as JSON and turns the replies into callbacks and profile
 * updates. Each public method builds a SafeJsonObject body, fills it through addUserParams and
 * addCommonParams, and starts an HttpTransfer that posts the body as UTF-8 JSON. The caller's
 * callback travels on the transfer as userData, and any objects the reply must update travel as
 * extraData. The transfer listener passes the response, or null on error, to a static handler. The
 * handler parses the reply with AppConfig.parseEncryptedConfig, branches on its Code against the
 * ApiPaths states, updates and saves the shared profile from AppConfig.getCurrentProfile where
 * needed, and then invokes the callback.
 */
package app.model2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tortefen.mykara.R;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util.ToastHelper;
import app.util.ViewUtils;
import app.util2.AppHelper;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;
import audio.DeviceIdProvider;
import audio.DisplayUtils;

/**
 * All members are static, so the only state kept here is networkErrorMessage; everything else is
 * read from or written to the profile returned by AppConfig.getCurrentProfile.
 */
public class ServerApi {

	/**
	 * Message passed to callbacks whenever a transfer fails or a reply cannot be parsed. This
	 * class only reads it, so callbacks receive its current value, which is null until something
	 * assigns it.
	 */
	public static String networkErrorMessage;

	/**
	 * Reports a live stream to the server with the given reason
	 */
	public static void sendReport(Context context, BaseModel sender, ReportReason reason, String email, String subject, String description, StatusCallback callback) {
		// The endpoint is named directly here instead of through ApiPaths; the reply goes through
		// onReportResponse like the other status-only calls.
		String url = AppConfig.buildPrimaryServerUrl("Report.php");
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				// Any exception thrown while handling the reply, including one thrown by the
				// caller's callback, is printed and swallowed here, so it never propagates back
				// into the transfer's success path. The error path below has no such guard.
				try {
					onReportResponse(task, response, null);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				onReportResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		// The callback must be non-null, because onReportResponse casts and calls it without
		// checking.
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject extra = new SafeJsonObject();
		SafeJsonObject json = new SafeJsonObject();
		task.extraData = extra;
		SessionManager currentUser = AppConfig.getCurrentProfile();
		// addUserParams runs first and adds u_id, token, the language codes and type 22; the
		// report-specific fields are then added to the same object.
		addUserParams(22, json);
		addCommonParams(json);
		json.putLong(currentUser.getId(), "reporter_id");
		json.putLong(sender.getId(), "ls_id");
		json.putLong(reason.getId(), "reason_id");
		json.putStringOrRemove(email, "email");
		json.putStringOrRemove(subject, "subject");
		json.putStringOrRemove(description, "description");
		// When the callback object is itself a Room, the report is tagged with entry_type 1; any
		// other callback leaves entry_type out of the body.
		if (callback instanceof Room) {
			json.putInt(1, "entry_type");
		}
		// The finished JSON text and the utf-8 charset go to setFile, so the body matches the
		// application/json header set above; start is called only after the body is complete.
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Submits a song name and its artist to the server
	 */
	public static void submitSong(Context context, String songName, String artistName, StatusCallback callback) {

		// TextUtils.isEmpty treats null and "" alike. Either one reports status 0 with a localized
		// message synchronously and sends nothing, while an empty artist is still allowed through.
		if (TextUtils.isEmpty(songName)) {
			callback.onStatus(0, context.getString(R.string.song_name_must_not_be_empty));
			return;
		}

		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.userEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onSongSubmitResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onSongSubmitResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject extra = new SafeJsonObject();
		SafeJsonObject json = new SafeJsonObject();
		extra.putStringOrRemove(songName, "song_name");
		extra.putStringOrRemove(artistName, "artist");
		task.extraData = extra;
		addUserParams(104, json);
		addCommonParams(json);
		json.putStringOrRemove(songName, "name");
		json.putStringOrRemove(artistName, "artist");
		// The current user's name is read from the profile at call time, so a logged-out profile
		// with no user would fail here.
		json.putStringOrRemove(AppConfig.getCurrentProfile().user.username, "u_name");
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Receives paged results. onSuccess carries the state, the reply's Next flag (false when
	 * absent) and the parsed items, whose element type depends on the handler: Song from
	 * onListResponse and Room from onRoomListResponse. onError carries a state and a message,
	 * which is null for stateLimit.
	 */
	public interface ListCallback {
		void onSuccess(int state, boolean hasMoreData, ArrayList<?> songs);

		void onError(int error, String message);
	}

	/**
	 * The result type depends on the handler: a Room, a list of UserProfile, a Boolean, a
	 * Subscription2, a String message or null. Some handlers also report failures through
	 * onSuccess with a String message, so callers must branch on the state, not on which method
	 * fired.
	 */
	public interface ObjectCallback {
		void onSuccess(int state, Object result);
		void onError(int error, String message);
	}

	/**
	 * Requests a page of rooms
	 */
	public static void fetchPage(Context context, int offset, ListCallback callback) {

		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onRoomListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onRoomListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		// The offset is the paging cursor. The caller compares its next offset against
		// hasMoreData, which onRoomListResponse reads from the reply's Next flag.
		addUserParams(16, json);
		json.putInt(offset, "offset");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Requests a room and fills the given room with the result
	 */
	public static void loadRoomDetail(Context context, Room room, ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onRoomResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onRoomResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		// The caller's Room is stored as extraData so that onRoomResponse fills that same object
		// in place and returns it, instead of building a new one.
		task.extraData = room;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(12, json);
		json.putLong(room.getId(), "room_id");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Sends the room's settings together with the diamonds paid for it
	 */
	public static void updateRoom(Context context, Room room, int diamondsCreate, ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				onRoomCreatedResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				onRoomCreatedResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		// The room is passed as extraData because onRoomCreatedResponse parses the reply into it
		// and may install it as the user's own room.
		task.userData = callback;
		task.extraData = room;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		UserProfile userMine = AppConfig.getCurrentProfile().user;
		// u_id is put before addUserParams runs; addUserParams only adds u_id when the key is
		// still missing, so this value stays.
		json.putLong(userMine.getId(), "u_id");
		addUserParams(1, json);
		json.putStringOrRemove(room.name, "name");
		json.putStringOrRemove(room.thumbnail, "thumbnail");
		json.putStringOrRemove(room.url, "url");
		if (room.url != null) {
			// ref_id is the last path segment of the room URL. For example, "a/b/c" splits into
			// [a, b, c] and gives "c". Because split drops trailing empty strings, "a/b/" gives
			// "b". An empty URL splits into a single empty token, which is sent as is.
			String[] tokens = room.url.split("[/]");
			if (tokens.length > 0) {
				json.putStringOrRemove(tokens[tokens.length - 1], "ref_id");
			}
		}
		json.putStringOrRemove(room.description, "description");
		json.putBoolean(room.isSelfie, "is_selfie");
		// The password goes through AppConfig.encodeSessionKey before it is sent; createRoom below
		// sends its password field unchanged.
		json.putStringOrRemove(AppConfig.encodeSessionKey(room.password), "password");
		json.putBoolean(room.isFreeActivity, "is_free_activity");
		json.putBoolean(room.isCheckSong, "is_check_song");
		json.putInt(room.songRegMax, "song_reg_max");
		json.putInt(room.diamondsJoin, "diamonds_join");
		// The creation price comes from the argument rather than from the Room, while the join and
		// renewal prices are read from the room itself.
		json.putInt(diamondsCreate, "diamonds_create");
		json.putBoolean(room.isAutoRenewal, "is_auto_renewal");
		json.putInt(room.diamondsRenewal, "diamonds_renewal");
		json.putBoolean(room.modEnable, "mod_enable");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Sends a room request; on success the user's own room is cleared
	 */
	public static void joinRoom(Context context, Room room, StatusCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				// A successful reply clears the user's myRoom and saves the session; no room data
				// from the reply is used.
				ServerApi.onClearSubscriptResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onClearSubscriptResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.extraData = room;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		UserProfile userMine = AppConfig.getCurrentProfile().user;
		// Set before addUserParams so that its value is kept, the same as in updateRoom.
		json.putLong(userMine.getId(), "u_id");
		addUserParams(2, json);
		json.putLong(room.getId(), "room_id");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Sends new settings for the given room
	 */
	public static void createRoom(Context context, Room room, Room roomDate, ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onJoinRoomResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onJoinRoomResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		// Only room supplies the target id and receives the parsed reply; roomDate only supplies
		// the outgoing settings and is never modified.
		task.extraData = room;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		UserProfile userMine = AppConfig.getCurrentProfile().user;
		json.putLong(userMine.getId(), "u_id");
		json.putLong(room.getId(), "room_id");
		json.putStringOrRemove(roomDate.name, "name");
		json.putStringOrRemove(roomDate.thumbnail, "thumbnail");
		json.putStringOrRemove(roomDate.description, "description");
		json.putBoolean(roomDate.isSelfie, "is_selfie");
		json.putStringOrRemove(roomDate.password, "password");
		json.putBoolean(roomDate.isFreeActivity, "is_free_activity");
		json.putBoolean(roomDate.isCheckSong, "is_check_song");
		json.putInt(roomDate.songRegMax, "song_reg_max");
		json.putInt(roomDate.diamondsJoin, "diamonds_join");
		json.putBoolean(roomDate.isAutoRenewal, "is_auto_renewal");
		json.putInt(roomDate.diamondsRenewal, "diamonds_renewal");
		json.putBoolean(roomDate.modEnable, "mod_enable");
		addUserParams(3, json);
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Requests the room's members; the result is a list of users
	 */
	public static void loadRoomMembers(Context context, Room room, ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				// onUsersListResponse hands the callback an ArrayList of UserProfile built from
				// the reply's Result array.
				ServerApi.onUsersListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onUsersListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		SafeJsonObject extra = new SafeJsonObject();
		// The room is wrapped in a SafeJsonObject under "room", but onUsersListResponse does not
		// read it back.
		extra.putSafe(room, "room");
		task.extraData = extra;
		addUserParams(19, json);
		json.putLong(room.getId(), "room_id");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Requests a page of rooms
	 */
	public static void fetchRankingPage(Context context, int offset, ListCallback callback) {
		// This is the same request shape as fetchPage; only the type passed to addUserParams
		// differs, and the reply is parsed into Room objects.
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onRoomListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onRoomListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(9, json);
		json.putInt(offset, "offset");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Inviting Friend to enter Room
	 */
	public static void inviteFriendsToRoom(Context context, Room room, ArrayList<UserProfile> friends, StatusCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onInviteFriendsResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onInviteFriendsResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		// The room and the friend list are kept under named keys so onInviteFriendsResponse can
		// record one invite per friend after a successful reply. friends must be non-null because
		// it is iterated below.
		SafeJsonObject extra = new SafeJsonObject();
		extra.putSafe(room, "room");
		extra.putSafe(friends, "friends");
		task.extraData = extra;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(5, json);
		json.putLong(room.getId(), "room_id");
		json.putStringOrRemove(room.name, "room_name");
		json.putStringOrRemove(AppConfig.getCurrentProfile().user.username, "u_name");
		// Only the friends' ids are sent, in list order. Duplicates in the list produce duplicate
		// ids and, on success, duplicate recordInvite calls.
		JSONArray ids = new JSONArray();
		for (UserProfile profile : friends)
			ids.put(profile.getId());
		json.putSafe(ids, "f_ids");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Requests a page of rooms
	 */
	public static void fetchFriendsPage(Context context, int offset, ListCallback callback) {
		// The request shape matches fetchPage with type 15; onRoomListResponse parses the result
		// into rooms.
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onRoomListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onRoomListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(15, json);
		json.putInt(offset, "offset");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Requests a page of rooms
	 */
	public static void fetchBlockedPage(Context context, int offset, ListCallback callback) {
		// The request shape matches fetchPage with type 10; onRoomListResponse parses the result
		// into rooms.
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onRoomListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onRoomListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(10, json);
		json.putInt(offset, "offset");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Requests a page of rooms
	 */
	public static void fetchRoomMembersPage(Context context, int offset, ListCallback callback) {
		// The request shape matches fetchPage with type 11; onRoomListResponse parses the result
		// into rooms.
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onRoomListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onRoomListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(11, json);
		json.putInt(offset, "offset");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Renews the room with the given diamonds
	 */
	public static void renewRoom(Context context, Room room, int diamondsRenewal, ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				// onRoomUpdateResponse reports success through onSuccess with false and stateLimit
				// with true, so the Boolean result tells the caller whether the limit was hit.
				onRoomUpdateResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				onRoomUpdateResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		SafeJsonObject extra = new SafeJsonObject();
		// The room is wrapped under "room" because onRoomUpdateResponse reads it back, parses the
		// reply into it and sets its host override to the current user.
		extra.putSafe(room, "room");
		task.extraData = extra;
		addUserParams(7, json);
		json.putLong(room.getId(), "room_id");
		json.putInt(diamondsRenewal, "diamonds_renewal");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Requests a page of rooms matching the key
	 */
	public static void fetchSongsByKey(Context context, String key, int offset, ListCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				// Although the method searches by key, replies go through onRoomListResponse and
				// arrive as Room objects, not Song objects.
				ServerApi.onRoomListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onRoomListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		// The raw key string is stored as extraData; onRoomListResponse does not read it.
		task.extraData = key;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(6, json);
		json.putStringOrRemove(key, "key");
		json.putInt(offset, "offset");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Requests the reward for an action
	 */
	public static void claimReward(Context context, RewardRule reward, BaseModel actor, final ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.assetEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {

			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				onRewardResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				onRewardResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject extra = new SafeJsonObject();
		SafeJsonObject json = new SafeJsonObject();
		// These stay null unless the action type is 2. In that case the registry's rule for type
		// 1105 and the actor, cast to UserProfile, are paired for a second reward. Any other
		// BaseModel passed as actor for type 2 throws ClassCastException.
		RewardRule rewardFollow = null;
		UserProfile follower = null;
		if (reward.actType == 2) {
			rewardFollow = RewardRegistry.getInstance().findByType(1105);
			follower = (UserProfile) actor;
		}
		// Worked example: expsPerOnce 10, expsMax 100, exps 95, beansPerOnce 5, beansMax 50, beans
		// 48 gives 105 > 100 and 53 > 50, so the reward is skipped. With beans 40 the total is 45,
		// which is not above 50, so the request is sent. When expsPerOnce is positive but expsMax
		// is 0 or less, the first clause is false and the reward is never skipped.
		boolean ignoreReward = false;
		// skipped only when both limits are reached
		if ((reward.expsPerOnce <= 0 || reward.expsMax > 0) && (reward.beansPerOnce <= 0 || reward.beansMax > 0)
				&& reward.exps + reward.expsPerOnce > reward.expsMax && reward.beans + reward.beansPerOnce > reward.beansMax)
			ignoreReward = true;
		if (ignoreReward) {
			// A skipped reward with no follow-up reports stateActive and a null result
			// immediately, so callers see success without any request.
			if (rewardFollow == null || follower == null) {
				if (callback != null)
					callback.onSuccess(ApiPaths.stateActive, null);
				return;
			} else {
				// A skipped reward that has a follower pair still claims the follower's reward.
				// claimRewardForUser's success listener does nothing, so the callback only hears
				// back if that transfer fails.
				claimRewardForUser(context, rewardFollow, follower, callback);
				return;
			}
		}
		// The type sent is 2 regardless of the rule; the rule itself travels as act_type and the
		// limit fields below.
		addUserParams(2, json);
		addCommonParams(json);

		int exps = reward.expsPerOnce;
		int beans = reward.beansPerOnce;
		json.putInt(reward.actType, "act_type");
		json.putInt(reward.expsMax, "exps_max");
		json.putInt(reward.beansMax, "beans_max");
		// For action type 1000 the running totals are sent instead of the per-action amounts. For
		// example, exps 30 with expsPerOnce 10 sends 40. Other types send the per-action amounts
		// unchanged.
		if (reward.actType == 1000) {
			exps = reward.exps + reward.expsPerOnce;
			beans = reward.beans + reward.beansPerOnce;
		}
		json.putInt(exps, "exps_per_once");
		json.putInt(beans, "beans_per_once");
		// The factor sent is the current user's multiplier, and the VIP subscription factor
		// travels separately; the same factor and the computed amounts go into extra alongside the
		// rule.
		UserProfile me = AppConfig.getCurrentProfile().user;
		double factorValue = me.getMultiplier();
		json.putDouble(factorValue, "factor");
		json.putDouble(AppConfig.getSubscribedVipFactor(), "factor_subscripted");
		// onRewardResponse reads the rule back from "reward" to store the server's totals, so
		// extra must be set before the transfer starts.
		extra.putSafe(reward, "reward");
		extra.putInt(exps, "exps");
		extra.putInt(beans, "beans");
		extra.putDouble(factorValue, "factor");
		task.extraData = extra;

		// The follower block reuses the same body with _2 suffixed keys, so one request can claim
		// both rewards. factorValue is overwritten here, but extra has already captured the user's
		// own factor.
		if (rewardFollow != null && follower != null) {
			json.putLong(follower.getId(), "u_id_2");
			json.putInt(follower.getExpLevel(), "level_2");
			json.putInt(rewardFollow.actType, "act_type_2");
			json.putInt(rewardFollow.expsPerOnce, "exps_per_once_2");
			json.putInt(rewardFollow.expsMax, "exps_max_2");
			json.putInt(rewardFollow.beansPerOnce, "beans_per_once_2");
			json.putInt(rewardFollow.beansMax, "beans_max_2");
			factorValue = follower.getMultiplier();
			json.putDouble(factorValue, "factor_2");
		}
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Claims a reward for another user only, using _2 suffixed keys that match the follower block
	 * in claimReward. The reply's content is ignored on success, so no profile or rule values are
	 * updated.
	 */
	public static void claimRewardForUser(Context context, RewardRule reward, UserProfile actor, ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.assetEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {

			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {

			}

			// Only a failed transfer reaches the callback, which receives defaultState and the
			// shared network message. The callback must therefore be non-null whenever a transfer
			// error is possible.
			@Override
			public void onError(HttpTransfer task, String error) {
				((ObjectCallback) task.userData).onError(ApiPaths.defaultState, networkErrorMessage);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		task.extraData = reward;
		SafeJsonObject json = new SafeJsonObject();
		AppConfig.getCurrentProfile();
		addUserParams(6, json);
		addCommonParams(json);
		json.putLong(actor.getId(), "u_id_2");
		json.putDouble(actor.getMultiplier(), "factor_2");
		json.putInt(actor.getExpLevel(), "level_2");
		json.putInt(reward.actType, "act_type_2");
		json.putInt(reward.expsPerOnce, "exps_per_once_2");
		json.putInt(reward.expsMax, "exps_max_2");
		json.putInt(reward.beansPerOnce, "beans_per_once_2");
		json.putInt(reward.beansMax, "beans_max_2");
		// The VIP subscription factor is sent just as in claimReward, although no factor of the
		// current user is added here.
		json.putDouble(AppConfig.getSubscribedVipFactor(), "factor_subscripted");
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Searches for the key and returns a page of songs
	 */
	public static void searchSongs(Context context, String key, int offset, int type, ListCallback callback) {

		String url = AppConfig.buildPrimaryServerUrl("Search.php");
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				// onListResponse reads the reply's List array and turns each entry into a Song.
				ServerApi.onListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(10, json);
		json.putInt(offset, "offset");
		// The caller's type is sent under "option"; the addUserParams type 10 is a separate field.
		json.putInt(type, "option");
		json.putStringOrRemove(key, "key");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Adds the device and app fields that every request here carries. It is called after the
	 * request-specific fields in most methods, so any key it shares with them is written last.
	 */
	private static void addCommonParams(SafeJsonObject json) {
		json.putInt(AppConfig.getVersionCode(), "version");
		json.putSafe(AppConfig.getDefaultCount(), "os");
		json.putSafe(AppConfig.getDeviceTokenManager(null).name, "device_token");
		AppConfig.buildLocationConfig();
		json.putStringOrRemove(AppConfig.getCountryCodeForIp(), "c_code");
		// Worked examples: 1440x2560 is capped to 1080x1920; 1080x1800 passes through unchanged;
		// 720x1280 falls below 1080 wide and becomes 640x1136 regardless of its height. Only these
		// width outcomes are possible, 1080 or 640, before the dp conversion.
		float width = DisplayUtils.getScreenWidth();
		float height = DisplayUtils.getScreenHeight();
		// capped at 1080x1920; narrower screens report 640x1136
		if (width > 1080)
			width = 1080;
		if (height > 1920)
			height = 1920;
		if (width < 1080) {
			width = 640;
			height = 1136;
		}
		// The clamped pixel sizes go through ViewUtils.pxToDp before they are sent, so the server
		// receives converted values, not raw pixels.
		width = ViewUtils.pxToDp(width);
		height = ViewUtils.pxToDp(height);
		json.putSafe(width, "screen_width");
		json.putSafe(height, "screen_height");
	}

	/**
	 * Sends the full moderator list together with the differences from the user's own room. A null
	 * room is rejected synchronously with defaultState and a localized message.
	 * currentUser.user.myRoom and its modIds must be non-null because both loops read them.
	 */
	public static void setRoomMods(Context context, Room room, ArrayList<Long> userIds, StatusCallback callback) {
		if (room == null) {
			callback.onStatus(ApiPaths.defaultState, context.getString(R.string.error_invalid_set_room_mods));
			return;
		}
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.roomEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				onSetModsResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				onSetModsResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		SafeJsonObject extra = new SafeJsonObject();
		extra.putSafe(room, "room");
		task.extraData = extra;
		addUserParams(18, json);
		SessionManager currentUser = AppConfig.getCurrentProfile();
		json.putStringOrRemove(currentUser.user.username, "u_name");
		json.putLong(room.getId(), "room_id");
		json.putStringOrRemove(room.name, "room_name");
		// mod_ids holds the requested list as given; new_ids and unmod_ids below are derived from
		// it against the stored list.
		json.putSafe(SafeJsonObject.toJsonArray(userIds), "mod_ids"); //Mod List
		ArrayList<Long> newIds = new ArrayList<Long>();
		currentUser = AppConfig.getCurrentProfile();
		// Ids are compared with longValue because == on two Long objects compares references and
		// could miss equal ids. Worked example: stored modIds [1, 2, 3] and requested [2, 3, 4]
		// give new_ids [4].
		for (Long id : userIds) {
			boolean found = false;
			for (Long modId : currentUser.user.myRoom.modIds) {
				if (id.longValue() == modId.longValue()) {
					found = true;
					break;
				}
			}
			if (found == false) {
				newIds.add(id);
			}
		}
		json.putSafe(SafeJsonObject.toJsonArray(newIds), "new_ids");
		// This is the reverse check: stored moderators missing from the request. With the same
		// example, unmod_ids is [1]. Neither list changes the stored modIds; onSetModsResponse
		// does not update them either.
		ArrayList<Long> unmodifieds = new ArrayList<Long>();
		for (Long modId : currentUser.user.myRoom.modIds) {
			boolean found = false;
			for (Long id : userIds) {
				if (modId.longValue() == id.longValue()) {
					found = true;
					break;
				}
			}
			if (found == false) {
				unmodifieds.add(modId);
			}
		}
		json.putSafe(SafeJsonObject.toJsonArray(unmodifieds), "unmod_ids");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Adds identity and locale fields. Logged-in users, meaning those with an id above 0, get
	 * u_id, token and a language code; others only get the system language as l_code. A negative
	 * type omits the "type" key.
	 */
	private static void addUserParams(int type, SafeJsonObject json) {
		UserProfile user = AppConfig.getCurrentProfile().user;
		if (user.getId() > 0) {
			// The guard keeps a u_id that the caller already put, as in updateRoom, joinRoom and
			// createRoom.
			if (json.hasValue("u_id") == false)
				json.putLong(user.getId(), "u_id");
			json.putSafe(user.token, "token");
			// A missing language code is filled in on the profile itself, not just in the request,
			// so later calls reuse it. It starts from the system language and is replaced with
			// "vi" when the IP country code is "vn" in any letter case.
			if (AppHelper.isEmptyOrNull(user.languageCode)) {
				user.languageCode = AppConfig.getSystemLanguage();
				if (AppConfig.getCountryCodeForIp() != null) {
					if (AppConfig.getCountryCodeForIp().equalsIgnoreCase("vn"))
						user.languageCode = "vi";
				}
			}
			json.putStringOrRemove(user.languageCode, "l_code");
		} else {
			json.putStringOrRemove(AppConfig.getSystemLanguage(), "l_code");
		}
		if (type >= 0)
			json.putInt(type, "type");
		// d_code is always the system language, even when l_code came from the profile, so the
		// server can see both.
		json.putStringOrRemove(AppConfig.getSystemLanguage(), "d_code");
		json.putSafe(AppConfig.getVersionCode(), "version");
		json.putSafe("android_" + Build.VERSION.SDK_INT, "os_version");
		json.putSafe(DeviceIdProvider.getDeviceName(), "device_name");
		json.putSafe(Locale.getDefault().getDisplayLanguage(), "device_language");
		json.putSafe(AppConfig.getCountryCodeForIp(), "device_country_code");

		// Level fields come from a fresh profile lookup and are skipped when the profile is null.
		SessionManager currentUser = AppConfig.getCurrentProfile();
		if (currentUser != null) {
			json.putSafe(currentUser.user.getExpLevel(), "my_level");
			json.putSafe(currentUser.user.getDiamondsDonatedLevel(), "my_vip_level");
		}
	}

	/**
	 * Uploads the user's photos; the first one becomes the avatar
	 */
	public static void uploadPhotos(Context context, ArrayList<String> photos, StatusCallback callback) {

		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.userEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onPhotosResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onPhotosResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject extra = new SafeJsonObject();
		SafeJsonObject json = new SafeJsonObject();
		// The same list is stored in extra because onPhotosResponse copies the requested photos,
		// not the server's reply, into the profile.
		extra.putStringList(photos, "photos");
		task.extraData = extra;
		addUserParams(100, json);
		json.putStringList(photos, "photos");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Sends a block request for the given user id; onBlockUserResponse delivers the reply's Result
	 * flag as the result.
	 */
	public static void blockUser(Context context, long id, ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl(ApiPaths.blockEndpoint);
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				try {
					// Exceptions from the handler or the callback are printed and swallowed here;
					// the error path is unguarded.
					onBlockUserResponse(task, response, null);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				onBlockUserResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject extra = new SafeJsonObject();
		SafeJsonObject json = new SafeJsonObject();
		task.extraData = extra;
		addUserParams(3, json);
		addCommonParams(json);
		// The id argument is sent under blocker_id, after the common fields.
		json.putLong(id, "blocker_id");
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Buys an effect subscription; the price depends on the subscription type
	 */
	public static void buyEffect(Context context, Subscription2 subscription, StatusCallback callback) {
		SessionManager currentUser = AppConfig.getCurrentProfile();
		Effect effect = subscription.effect;
		// Price selection: subscriptedType 2 uses diamondsM, 3 uses diamondsY, and any other
		// value, including 1 or 0, falls back to diamondsW.
		float price = effect.diamondsW;
		int type = subscription.subscriptedType;
		if (type == 2) {
			price = effect.diamondsM;
		} else if (type == 3) {
			price = effect.diamondsY;
		}
		double diamonds = price;
		// The balance check is local and happens before any request. For example, 50 diamonds
		// against a price of 70 reports stateNotEnoughDiamonds and sends nothing; an equal balance
		// passes.
		if (currentUser.user.diamonds < diamonds) {
			callback.onStatus(ApiPaths.stateNotEnoughDiamonds, context.getString(R.string.error_effect_not_enough_diamonds));
			return;
		}
		String url = AppConfig.buildPrimaryServerUrl("Effect.php");
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onBuyEffectResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onBuyEffectResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(2, json);
		json.putLong(subscription.effect.getId(), "effect_id");
		json.putInt(subscription.effect.type, "effect_type");
		json.putStringOrRemove(subscription.effect.name, "effect_name");
		json.putDouble(diamonds, "diamonds");
		json.putInt(subscription.subscriptedType, "subscript_type");
		json.putBoolean(subscription.isAutoRenewal, "is_auto_renewal");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Updates an effect subscription with the settings of another one
	 */
	public static void updateSubscription(Context context, Subscription2 subscripted, Subscription2 updated, ObjectCallback callback) {
		String url = AppConfig.buildPrimaryServerUrl("Effect.php");
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onSubscriptionResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onSubscriptionResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		SafeJsonObject extra = new SafeJsonObject();
		// Both subscriptions are kept so onSubscriptionResponse can copy the accepted settings
		// onto the existing object and return it.
		extra.putSafe(subscripted, "subscripted");
		extra.putSafe(updated, "updated");
		task.extraData = extra;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(5, json);
		json.putLong(subscripted.getId(), "subscripted_id");
		json.putBoolean(updated.isAutoRenewal, "is_auto_renewal");
		int type = updated.subscriptedType;
		// Type 0 means only the auto-renewal flag changes; the type and its price are sent only
		// for a non-zero type, and onSubscriptionResponse applies the same rule.
		if (type != 0) {
			json.putInt(type, "subscripted_type");
			json.putInt(updated.subscriptedDiamonds, "diamonds");
		}
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

	/**
	 * Delivers the reply's Result flag, defaulting to false, on stateActive and the server Message
	 * on other states. A null response goes to onSuccess with defaultState and the network message
	 * as the result, while an unparsable reply goes to onError.
	 */
	static void onBlockUserResponse(HttpTransfer task, HttpResponse response, String error) {
		SafeJsonObject extra = (SafeJsonObject) task.extraData;
		ObjectCallback callback = (ObjectCallback) task.userData;
		if (response == null) {
			callback.onSuccess(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			int status = root.readInt("Code");
			if(status ==  ApiPaths.stateActive)
				callback.onSuccess(status, root.readFlagOr("Result", false));
			else
				callback.onError(status, root.readString("Message"));
		} else {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Fills the caller's Room in place on stateActive; when Result is absent the room is returned
	 * unchanged.
	 */
	static void onRoomResponse(HttpTransfer task, HttpResponse response, String error) {
		ObjectCallback callback = (ObjectCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			int status = root.readInt("Code");
			if (status == ApiPaths.stateActive) {
				Room room = (Room) task.extraData;
				SafeJsonObject roomData = root.readObject("Result");
				if(roomData != null)
					room.parseFrom(roomData);
				callback.onSuccess(status, room);
			} else {
				// On any other state a room in state 1 is moved to state 2, and the callback gets
				// error code 2 instead of the server's status.
				Room room = (Room) task.extraData;
				if(room != null) {
					if(room.state == 1)
						room.state = 2;
				}
				callback.onError(2, root.readString("Message"));
			}
		} else {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Used by updateRoom. It refreshes the diamond balance from My_Diamonds whenever present,
	 * before checking Code, then branches. stateActive gives the Room, stateLimit gives null, and
	 * any other state gives the Message string. All outcomes go through onSuccess.
	 */
	static void onRoomCreatedResponse(HttpTransfer task, HttpResponse response, String error) {
		ObjectCallback callback = (ObjectCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onSuccess(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			SessionManager currentUser = AppConfig.getCurrentProfile();
			if(root.hasValue("My_Diamonds")) {
				currentUser.user.diamonds = root.readDouble("My_Diamonds");
			}
			int status = root.readInt("Code");
			if (status == ApiPaths.stateActive) {
				Room room = (Room) task.extraData;
				SafeJsonObject roomData = root.readObject("Result");
				if (roomData != null)
					room.parseFrom(roomData);
				// The parsed room gets the current user as host. It becomes myRoom if none exists;
				// otherwise the existing myRoom object is refreshed from the same data and kept.
				room.host = currentUser.user;
				if (currentUser.user.myRoom == null)
					currentUser.user.myRoom = room;
				else
					currentUser.user.myRoom.parseFrom(roomData);
				currentUser.saveSession();
				callback.onSuccess(status, room);
			} else if(status == ApiPaths.stateLimit) {
				callback.onSuccess(status, null);
			} else {
				callback.onSuccess(status, root.readString("Message"));
			}
		} else {
			callback.onSuccess(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Used by joinRoom. stateActive clears myRoom and saves the session before reporting; other
	 * states pass the server Message.
	 */
	static void onClearSubscriptResponse(HttpTransfer task, HttpResponse response, String error) {
		StatusCallback callback = (StatusCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			SessionManager currentUser = AppConfig.getCurrentProfile();
			int status = root.readInt("Code");
			if (status == ApiPaths.stateActive) {
				currentUser.user.myRoom = null;
				currentUser.saveSession();
				callback.onStatus(status, null);
			} else {
				callback.onStatus(status, root.readString("Message"));
			}
		} else {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Used by createRoom. Like onRoomCreatedResponse, every outcome arrives through onSuccess: a
	 * Room on stateActive, null on stateLimit, or a message string otherwise. Unlike it, this
	 * handler does not touch the diamond balance.
	 */
	static void onJoinRoomResponse(HttpTransfer task, HttpResponse response, String error) {
		ObjectCallback callback = (ObjectCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onSuccess(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			SessionManager currentUser = AppConfig.getCurrentProfile();
			int status = root.readInt("Code");
			if (status == ApiPaths.stateActive) {
				Room room = (Room) task.extraData;
				SafeJsonObject roomData = root.readObject("Result");
				if (roomData != null)
					room.parseFrom(roomData);
				// If myRoom is a different object, it is refreshed in place rather than replaced,
				// so the existing instance keeps its identity; when it is the same object it was
				// already filled above.
				if (currentUser.user.myRoom != room) {
					if (currentUser.user.myRoom != null) {
						Room myRoom = currentUser.user.myRoom;
						myRoom.parseFrom(roomData);
					} else {
						currentUser.user.myRoom = room;
					}
				}
				room.host = currentUser.user;
				currentUser.saveSession();
				callback.onSuccess(status, room);
			} else if(status == ApiPaths.stateLimit) {
				callback.onSuccess(status, null);
			} else {
				callback.onSuccess(status, root.readString("Message"));
			}
		} else {
			callback.onSuccess(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Used by buyEffect. The new balance is saved only on stateActive and only when the reply
	 * carries My_Diamonds.
	 */
	private static void onBuyEffectResponse(HttpTransfer task, HttpResponse response, String error) {
		StatusCallback callback = (StatusCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			SessionManager currentUser = AppConfig.getCurrentProfile();
			int state = root.readInt("Code");
			if (state == ApiPaths.stateActive) {
				if(root.hasValue("My_Diamonds")) {
					currentUser.user.diamonds = root.readDouble("My_Diamonds");
					currentUser.saveSession();
				}
				callback.onStatus(state, null);
			} else {
				callback.onStatus(state, root.readString("Message"));
			}
		} else {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Used by updateSubscription. It applies the accepted change to the original subscription
	 * object and returns that object, not the updated one.
	 */
	private static void onSubscriptionResponse(HttpTransfer task, HttpResponse response, String error) {
		ObjectCallback callback = (ObjectCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			int state = root.readInt("Code");
			if (state == ApiPaths.stateActive) {
				SessionManager currentUser = AppConfig.getCurrentProfile();
				if(root.hasValue("My_Diamonds")) {
					currentUser.user.diamonds = root.readDouble("My_Diamonds");
					currentUser.saveSession();
				}
				SafeJsonObject extra = (SafeJsonObject) task.extraData;
				Subscription2 old = (Subscription2) extra.readValue("subscripted");
				Subscription2 newSub = (Subscription2) extra.readValue("updated");
				old.isAutoRenewal = newSub.isAutoRenewal;
				// This mirrors the request: a zero type changed only auto-renewal, so the type and
				// its diamonds are kept.
				if(newSub.subscriptedType != 0) {
					old.subscriptedType = newSub.subscriptedType;
					old.subscriptedDiamonds = newSub.subscriptedDiamonds;
				}
				callback.onSuccess(state, old);
			} else {
				callback.onError(state, root.readString("Message"));
			}
		} else {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * On success, records an invite on the current profile for each friend captured in extra, once
	 * per entry; failures pass the server Message without recording anything.
	 */
	static void onInviteFriendsResponse(HttpTransfer task, HttpResponse response, String error) {
		StatusCallback callback = (StatusCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			SessionManager currentUser = AppConfig.getCurrentProfile();
			int status = root.readInt("Code");
			if (status == ApiPaths.stateActive) {

				SafeJsonObject extra = (SafeJsonObject) task.extraData;
				Room room = (Room) extra.readValue("room");
				ArrayList<UserProfile> friends = (ArrayList<UserProfile>) extra.readValue("friends");
				for (UserProfile friend : friends)
					AppConfig.getCurrentProfile().recordInvite(friend, room);
				callback.onStatus(status, null);
			} else {
				callback.onStatus(status, root.readString("Message"));
			}
		} else {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Used by searchSongs and fetchLiveStreams. Each entry in List becomes a new Song, in reply
	 * order, together with the Next flag.
	 */
	static void onListResponse(HttpTransfer task, HttpResponse response, String error) {
		ListCallback callback = (ListCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			int status = root.readInt("Code");
			if (status == ApiPaths.stateActive) {
				boolean hasMoreData = root.readFlagOr("Next", false);
				ArrayList<SafeJsonObject> results = root.readObjectArray("List");
				ArrayList<Song> songs = new ArrayList<Song>();
				for (SafeJsonObject result : results) {
					Song song = new Song();
					song.parseFrom(result);
					songs.add(song);
				}
				callback.onSuccess(status, hasMoreData, songs);
			} else {
				callback.onError(status, root.readString("Message"));
			}
		} else {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * The callback must be non-null: unlike most handlers, this one does not check it.
	 */
	static void onReportResponse(HttpTransfer task, HttpResponse response, String error) {
		SafeJsonObject extra = (SafeJsonObject) task.extraData;
		StatusCallback callback = (StatusCallback) task.userData;
		if (response == null) {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			int status = root.readInt("Code");
			if(status == ApiPaths.stateActive)
				callback.onStatus(status, null);
			else
				callback.onStatus(status, root.readString("Message"));
		} else {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * There is no null check on the callback here either; the extra values stored by submitSong
	 * are not used.
	 */
	static void onSongSubmitResponse(HttpTransfer task, HttpResponse response, String error) {
		StatusCallback callback = (StatusCallback) task.userData;
		if (response == null) {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject extra = (SafeJsonObject) task.extraData;
		SafeJsonObject json = AppConfig.parseEncryptedConfig(response);
		if (json != null) {
			int state = json.readInt("Code");
			if(state == ApiPaths.stateActive)
				callback.onStatus(state, null);
			else
				callback.onStatus(state, json.readString("Message"));
		} else {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Each Result entry becomes a new UserProfile in reply order, and the list is passed as the
	 * onSuccess result.
	 */
	private static void onUsersListResponse(HttpTransfer task, HttpResponse response, String error) {
		ObjectCallback callback = (ObjectCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject json = AppConfig.parseEncryptedConfig(response);
		SessionManager currentUser = AppConfig.getCurrentProfile();
		if (json != null) {
			int state = json.readInt("Code");
			if (state == ApiPaths.stateActive) {
				ArrayList<SafeJsonObject> results = json.readObjectArray("Result");
				ArrayList<UserProfile> followers = new ArrayList<UserProfile>();
				for (SafeJsonObject result : results) {
					UserProfile follower = new UserProfile();
					follower.parseFrom(result);
					followers.add(follower);
				}
				callback.onSuccess(state, followers);
			} else {
				callback.onError(state, json.readString("Message"));
			}
		} else {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * A parse failure returns early here, so the balance update below only runs for parsed
	 * replies, whatever their Code is.
	 */
	private static void onRoomUpdateResponse(HttpTransfer task, HttpResponse response, String error) {
		ObjectCallback callback = (ObjectCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject json = AppConfig.parseEncryptedConfig(response);
		if (json == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SessionManager currentUser = AppConfig.getCurrentProfile();
		if(json.hasValue("My_Diamonds")) {
			currentUser.user.diamonds = json.readDouble("My_Diamonds");
			currentUser.saveSession();
		}
		int state = json.readInt("Code");
		if (state == ApiPaths.stateActive) {
			SafeJsonObject extra = (SafeJsonObject) task.extraData;
			Room room = (Room) extra.readValue("room");
			// json is reassigned to the Result object, so later reads in this branch see that
			// object rather than the root.
			json = json.readObject("Result");
			room.parseFrom(json);
			room.setHostOverride(currentUser.user);
			callback.onSuccess(state, false);
		} else if(state == ApiPaths.stateLimit) {
			callback.onSuccess(state, true);
		} else {
			callback.onError(state, json.readString("Message"));
		}
	}

	/**
	 * Reports the server status; on success the stored moderator list is left as it was.
	 */
	private static void onSetModsResponse(HttpTransfer task, HttpResponse response, String error) {
		StatusCallback callback = (StatusCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject json = AppConfig.parseEncryptedConfig(response);
		SessionManager currentUser = AppConfig.getCurrentProfile();
		if (json != null) {
			int state = json.readInt("Code");
			if (state == ApiPaths.stateActive) {
				callback.onStatus(state, null);
				SafeJsonObject extra = (SafeJsonObject) task.extraData;
				Room room = (Room) extra.readValue("room");
			} else {
				callback.onStatus(state, json.readString("Message"));
			}
		} else {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Handles replies for claimReward only. It needs extraData to hold the rule under "reward",
	 * and the callback must be non-null.
	 */
	static void onRewardResponse(HttpTransfer task, HttpResponse response, String error) {
		SafeJsonObject extra = (SafeJsonObject) task.extraData;
		ObjectCallback callback = (ObjectCallback) task.userData;
		if (response == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		int state = root.readInt("Code");
		SessionManager currentUser = AppConfig.getCurrentProfile();
		RewardRule reward = (RewardRule) extra.readValue("reward");
		if (state == ApiPaths.stateActive) {
			int exps = root.readInt("Exps");
			int beans = root.readInt("Beans");
			// The server's totals are stored on the rule. The next claimReward call reads
			// reward.exps and reward.beans in its skip check, so these values decide whether later
			// requests are sent at all.
			reward.exps = exps;
			reward.beans = beans;
			reward.rewardedTime = System.currentTimeMillis();
			if(root.hasValue("My_Exps"))
				currentUser.user.exps = root.readInt("My_Exps");
			if(root.hasValue("My_Beans"))
				currentUser.user.beans = root.readInt("My_Beans");
			if(root.hasValue("My_Diamonds"))
				currentUser.user.diamonds = root.readDouble("My_Diamonds");
			// The session is saved even when none of the My_ fields were present, so any earlier
			// in-memory changes are persisted too.
			currentUser.saveSession();
			callback.onSuccess(state, null);
		} else {
			callback.onError(state, root.readString("Message"));
		}
		// For action type 1000, a successful reply also posts a ValueHolder with id 27 on the
		// default EventBus. Its JSON holds the added exps, the added beans, Bonus_Sang and
		// factor_beans, and is posted after the callback has already run.
		if (reward.actType == 1000 && state == ApiPaths.stateActive) {
			int sang = root.readInt("Bonus_Sang");
			double factorBeans = root.readDouble("Factor_Beans");
			int exps = root.readInt("Exps_Add");
			int beans = root.readInt("Beans_Add");
			JSONObject object = new JSONObject();
			try {
				object.put("Exps", exps);
				object.put("Beans", beans);
				object.put("Bonus_Sang", sang);
				object.put("factor_beans", factorBeans);
				ValueHolder update = new ValueHolder(27, object);
				EventBus.getDefault().post(update);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (state != ApiPaths.stateActive) {
			int sang = root.readInt("Bonus_Sang");
			double factorBeans = root.readDouble("Factor_Beans");
			int exps = root.readInt("Exps_Add");
			int beans = root.readInt("Beans_Add");
			// On failure the reply is read into an ApiError, and a non-empty message is shown as
			// an error toast.
			ApiError err = new ApiError();
			err.readFromJson(root);
			if(TextUtils.isEmpty(err.errorMessage) == false) {
				// The transfer context is cast to Activity here, so claimReward must be given an
				// Activity whenever a failure with a message can occur; a plain Context would
				// throw ClassCastException.
				ToastHelper.showErrorToast((Activity) task.getContext(), err.errorMessage);
			}
		}
	}

	/**
	 * Used by every room paging call. stateActive builds new Room objects from Result together
	 * with the Next flag; stateLimit reports an error with a null message, which callers can tell
	 * apart from ordinary failures.
	 */
	static void onRoomListResponse(HttpTransfer task, HttpResponse response, String error) {
		ListCallback callback = (ListCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		SafeJsonObject root = AppConfig.parseEncryptedConfig(response);
		if (root != null) {
			int status = root.readInt("Code");
			if (status == ApiPaths.stateActive) {
				boolean hasMoreData = root.readFlagOr("Next", false);
				ArrayList<SafeJsonObject> results = root.readObjectArray("Result");
				ArrayList<Room> rooms = new ArrayList<Room>();
				for (SafeJsonObject result : results) {
					Room room = new Room();
					room.parseFrom(result);
					rooms.add(room);
				}
				callback.onSuccess(status, hasMoreData, rooms);
			} else if(status == ApiPaths.stateLimit) {
				callback.onError(status, null);
			} else {
				callback.onError(status, root.readString("Message"));
			}
		} else {
			callback.onError(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	static void onPhotosResponse(HttpTransfer task, HttpResponse response, String error) {
		StatusCallback callback = (StatusCallback) task.userData;
		if (callback == null)
			return;
		if (response == null) {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
			return;
		}
		// The photo list comes from the request's extra, not from the reply, so the profile ends
		// up with exactly what was uploaded.
		ArrayList<String> photos = ((SafeJsonObject) task.extraData).readStringArray("photos");
		SafeJsonObject json = AppConfig.parseEncryptedConfig(response);
		if (json != null) {
			int status = json.readInt("Code");
			if (status == ApiPaths.stateActive) {
				SessionManager currentUser = AppConfig.getCurrentProfile();
				currentUser.user.getPhotos().clear();
				currentUser.user.getPhotos().addAll(photos);
				// The avatar is the first photo, or "" when the list is empty. For example,
				// uploading [] clears the photos and sets the avatar to "" if it was not already
				// empty.
				String avatar = "";
				if (photos.size() > 0)
					avatar = currentUser.user.getPhotos().get(0);
				if (currentUser.user.getAvatar().equals(avatar) == false)
					currentUser.user.setAvatar(avatar);
				currentUser.saveSession();
				callback.onStatus(status, null);
			} else {
				callback.onStatus(status, json.readString("Message"));
			}
		} else {
			callback.onStatus(ApiPaths.defaultState, networkErrorMessage);
		}
	}

	/**
	 * Requests a page of live streams
	 *
	 * @param context   the app context
	 * @param offset    index of the first item
	 * @param type      sent as the option
	 * @param callback  result callback
	 */
	public static void fetchLiveStreams(Context context, int offset, int type, ListCallback callback) {
		// Replies go through onListResponse, so live streams arrive as Song objects built from the
		// reply's List array.
		String url = AppConfig.buildPrimaryServerUrl("LiveStream.php");
		HttpTransfer task = new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
			@Override
			public void onSuccess(HttpTransfer task, HttpResponse response) {
				ServerApi.onListResponse(task, response, null);
			}

			@Override
			public void onError(HttpTransfer task, String error) {
				ServerApi.onListResponse(task, null, error);
			}

			@Override
			public void onProgress(HttpTransfer task, int totalBytes, int percent) {

			}
		});
		task.userData = callback;
		task.setTimeout(1);
		task.setHeader("Content-Type", "application/json");
		SafeJsonObject json = new SafeJsonObject();
		addUserParams(5, json);
		json.putInt(offset, "offset");
		json.putInt(type, "option");
		addCommonParams(json);
		task.setFile(json.toString(), "utf-8");
		task.start();
	}

}

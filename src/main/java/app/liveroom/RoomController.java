/*
 * Holds the client-side state of one live room and exchanges commands with the server over an
 * RtmpConnection. enterRoom opens the connection on a background thread, then handshake and login
 * run in turn; joinRoom then sends user_join and fills the member list, approved turns, master
 * flag and moderator from the reply. Outgoing requests go through sendCommand, which turns the
 * reply's result flag into an ApiError. Server pushes arrive in onCommand, which updates members,
 * pendingTurns, approvedTurns and messages and reports to the six listener interfaces. The three
 * lists are guarded by locking on the list objects, and their LiveData wrappers are reposted after
 * changes; once destroy sets closing, sendCommand and onCommand stop sending and dispatching.
 */
package app.liveroom;

import android.app.Activity;
import android.os.Handler;

import androidx.lifecycle.MutableLiveData;

import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.chat.NtpClock;

import org.json.JSONObject;

import app.util2.AppHelper;

import app.model2.ApiError;
import app.model2.ApiPaths;
import app.model2.BaseModel;
import app.model2.Event;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.QueueEntry;
import app.model2.ShopItem2;
import app.model2.Song;
import app.model2.UserProfile;
import app.model2.ActivityStore;

import v9.AppConfig;

import app.json.SafeJsonObject;
import app.json.Translator;

import app.image.DetailedResultCallback;
import app.image.ResultCallback;

import a3.Stream;

import ug.a_2;

/**
 * Live room state and commands, exchanged with the server over an RTMP
 * connection.
 */
public class RoomController extends BaseModel {
	/**
	 * Room-wide events: onError comes from a failed login or a stream error, onJoining at the
	 * start of every user_join, onLoggedIn after login or when enterRoom finds the same URL
	 * already logged in, and onRoomDeleted on a room_delete push.
	 */
	public interface RoomCallback {
		public void onError(String errorMsg);

		public void onJoining();

		public void onLoggedIn();

		public void onRoomDeleted(Room room, SafeJsonObject params);
	}

	/**
	 * Result of registerMc: on failure errorMessage is set and accepted is false; on success
	 * errorMessage is null and title carries the stream_id from the reply.
	 */
	public interface TurnRegisterCallback {
		public void onRegistered(String errorMessage, boolean accepted, String title);
	}

	/**
	 * Result of checkBroadcast: on an error or a null reply the url and mc arguments are null and
	 * isSelfie is false.
	 */
	public interface BroadcastCallback {
		public void onBroadcastStatus(String errorMessage, String url, boolean isSelfie, UserProfile mc);
	}

	/**
	 * Sends can_join_room straight through client rather than sendCommand, so the closing flag is
	 * not checked and a false "result" flag in the reply does not become an error; only a
	 * transport error string reaches the callback as an ApiError. client must already exist, so
	 * enterRoom has to run first.
	 */
	public void checkCanJoin(Room room, final DetailedResultCallback callback) {
		SafeJsonObject params = new SafeJsonObject();
		params.putSafe(room.getId(), "ID");
		client.sendCommand("can_join_room", params, new RtmpConnection.CommandCallback() {
			@Override
			public void onResult(String error, SafeJsonObject result) {
				callback.onLoadedDetailed(ApiError.fromMessage(error), result);
			}
		});
	}

	/**
	 * Membership events, called from onCommand for user_join, user_leave, kick_user and
	 * moderator_changed, and 700 ms after the signed-in user's own join succeeds.
	 */
	public interface MemberListener {
		public void onUserJoined(RoomController room, UserProfile user);

		public void onUserLeft(RoomController room, UserProfile user);

		public void onUserKicked(RoomController room, UserProfile user);

		public void onMasterJoined(RoomController room);

		public void onMasterLeft(RoomController room);

		public void onModeratorSet(RoomController room, UserProfile oldMod);
	}

	/**
	 * MC events, called from onCommand for the register_mc, has_mc_broadcasting and approve_mc
	 * pushes.
	 */
	public interface MediaListener {
		public void onMcRegistered(RoomController room, QueueEntry turn);

		public void onMcBroadcastStarted(RoomController room, UserProfile mc, String url, boolean isSelft);

		public void onMcBroadcastStopped(RoomController room, UserProfile mc, String url);

		public void onMcApproved(RoomController room, String url, boolean isSelft);
	}

	/**
	 * onComment fires both for a local send in sendChat (types 0 and 1, before the server replies)
	 * and for send_comment pushes; onGiftReceived gets params whose Present and User entries have
	 * been replaced with parsed objects.
	 */
	public interface ChatListener {
		public void onComment(RoomController room, SafeJsonObject comment);

		public void onGiftReceived(RoomController room, SafeJsonObject present);

		public void onSpecialGift(RoomController room, SafeJsonObject comment);
	}

	/**
	 * onModeratorChanged is fired by the save_settings push; the moderator_changed push goes to
	 * MemberListener.onModeratorSet instead.
	 */
	public interface RoomEventListener {
		public void onRoomPointsUpdated(RoomController room, SafeJsonObject roomStat);

		public void onUserPointsUpdated(RoomController room, SafeJsonObject userStat);

		public void onMembersUpdated(RoomController room);

		public void onModeratorChanged(RoomController room);
	}

	/**
	 * Queue events for sung turns, fired from onCommand and once from approveTurn, which calls
	 * onTurnsChanged after every reply.
	 */
	public interface TurnListener {
		public void onTurnsChanged(RoomController room);

		public void onTurnBegin(RoomController room, String turnId);

		public void onTurnRegistered(RoomController room, QueueEntry turn);

		public void onTurnApproved(RoomController room, QueueEntry turn, boolean approved);

		public void onTurnRemoved(RoomController room, QueueEntry turn, long removeUser);

		public void onTurnRegisterSuccess(RoomController room, QueueEntry turn);

		public void onTurnStarted(RoomController room, QueueEntry turn);

		public void onTurnEnded(RoomController room, QueueEntry turn, int reason);

		public void onTurnTimeout(RoomController room, String turnId);
	}

	/**
	 * Null until enterRoom creates it, and set back to null by disconnect.
	 */
	RtmpConnection client;
	/**
	 * Each listener field holds one listener, replaced through its setter and null until then.
	 */
	RoomCallback listener;
	MediaListener mediaListener;
	ChatListener chatListener;
	TurnListener turnListener;
	RoomEventListener roomEventListener;
	MemberListener memberListener;

	/**
	 * Each LiveData is posted the same list object it wraps, so observers read the live list
	 * rather than a snapshot; postValue allows posting from the connection thread.
	 */
	public MutableLiveData<ArrayList<QueueEntry>> approvedTurnsData = new MutableLiveData<>();
	public MutableLiveData<ArrayList<QueueEntry>> pendingTurnsData = new MutableLiveData<>();
	/**
	 * Song turns and MC registrations share this list; entries with index 1 are MC registrations
	 * (register_mc and registerMc set it), and timestamp is stamped locally on arrival so
	 * getPendingTurns can expire old entries.
	 */
	private ArrayList<QueueEntry> pendingTurns = new ArrayList<>();
	/**
	 * Rebuilt in full by each turns_updated push; its first element becomes currentTurn.
	 */
	public ArrayList<QueueEntry> approvedTurns = new ArrayList<>();
	/**
	 * Other users in the room; the signed-in user is left out of join lists and user_join pushes,
	 * and room.countJoining is kept equal to its size.
	 */
	public ArrayList<UserProfile> members = new ArrayList<>();
	/**
	 * Chat log of wrapper objects with an is_gift flag and the comment or gift under data.
	 */
	public ArrayList<SafeJsonObject> messages = new ArrayList<>();
	/**
	 * Set from the room host id in joinRoom and read by registerTurn; the isMaster() method
	 * answers differently once a moderator is set.
	 */
	public boolean isMaster;
	/**
	 * Set from master_in_room on join, then toggled by user_join and user_leave pushes for the
	 * host id.
	 */
	boolean masterInRoom;

	/**
	 * Null when the room has no moderator; set from join replies, moderator_changed and
	 * user_updated_infos.
	 */
	public UserProfile moderator;
	Room room;
	Activity activity;
	/**
	 * Together with loggedIn, lets enterRoom skip reconnecting when asked for the URL it is
	 * already logged in to.
	 */
	String roomUrl;
	boolean loggedIn;
	QueueEntry currentTurn;
	/**
	 * Sent with the handshake when present and replaced when the handshake reports result false;
	 * disconnect leaves it, so a reconnect offers the previous id.
	 */
	String sessionId;

	/**
	 * Drops the room state but leaves the connection, loggedIn and moderator as they are. When
	 * leaveRoom's user_leave failed, room is still set, so one more user_leave goes out here
	 * directly through client with no callback.
	 */
	private void resetState() {
		if (room != null) {
			SafeJsonObject params = new SafeJsonObject();
			params.putSafe(room.getId(), "ID");
			client.sendCommand("user_leave", params, null);
		}

		isMaster = false;
		masterInRoom = false;
		room = null;
		currentTurn = null;
		messages.clear();
		synchronized (pendingTurns) {
			pendingTurns.clear();
			pendingTurnsData.postValue(pendingTurns);
		}

		synchronized (approvedTurns) {
			approvedTurns.clear();
			approvedTurnsData.postValue(approvedTurns);
		}

		synchronized (members) {
			members.clear();
		}
	}

	/**
	 * Closes and drops the connection and clears the in_liveroom session flag; room, roomUrl and
	 * sessionId survive, which lets a later enterRoom reconnect.
	 */
	private void disconnect() {
		AppConfig.getSessionConfig().putBoolean(false, "in_liveroom");
		if (client != null) {
			client.close();
			client = null;
		}

		pendingTurns.clear();
		approvedTurns.clear();
		messages.clear();
		members.clear();
		loggedIn = false;
		pendingTurnsData.postValue(pendingTurns);
		approvedTurnsData.postValue(approvedTurns);
	}

	/**
	 * Sends user_join for room and, on success, loads members, approved turns, master presence and
	 * moderator from the reply. Callers clear members and approvedTurns first, because entries
	 * here are appended.
	 */
	private void sendUserJoin(final boolean isFirstJoin, boolean useDiamond, final DetailedResultCallback callbackUserJoined) {
		listener.onJoining();
		final UserProfile user = AppConfig.getCurrentProfile().user;
		// A room with no positive member limit takes MaxMemberPerRoom from the live-room config
		// before being sent.
		if (room.maxUser <= 0) {
			room.maxUser = AppConfig.getLiveRoomConfig().readInt("MaxMemberPerRoom");
		}

		SafeJsonObject params = new SafeJsonObject();
		params.putSafe(room.getId(), "ID");
		params.putSafe(user.toSummaryJson(), "User");

		// The full room bundle goes along only when the room's current user is the signed-in user.
		if (room.getCurrentUser().getId() == AppConfig.getCurrentProfile().user.getId()) {
			params.putSafe(room.toBundle(), "Room");
		}

		params.putSafe(useDiamond, "use_diamond_to_join");
		params.putSafe(user.token, "user_token");
		params.putInt(1, "user_os");
		sendCommand("user_join", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (error == null) {
					ArrayList<SafeJsonObject> lst = result.readObjectArray("Users_Joined");
					long userId = AppConfig.getCurrentProfile().user.getId();
					if (lst != null) {
						for (SafeJsonObject json : lst) {
							if (json.readLong("ID") != userId) {
								UserProfile usr = new UserProfile();
								usr.applySummary(json);
								members.add(usr);
							}
						}
					}
					// Counts other users only, since the loop above skips the signed-in user's id.
					room.countJoining = members.size();

					lst = result.readObjectArray("Turns_Approved");
					if (lst != null) {
						for (SafeJsonObject json : lst) {
							QueueEntry turn = new QueueEntry();
							turn.loadFromBundle(json);
							approvedTurns.add(turn);
						}
					}

					// The head of the approved list becomes currentTurn; an empty list leaves no
					// current turn.
					if (approvedTurns.size() > 0) {
						currentTurn = approvedTurns.get(0);
					} else {
						currentTurn = null;
					}

					masterInRoom = result.readFlagOr("master_in_room", false);
					if (result.hasValue("current_mod_info")) {
						moderator = new UserProfile();
						SafeJsonObject mod = result.readObject("current_mod_info");
						moderator.applySummary(mod);
					}

					result.readObject("Room_Infos");
				}

				// Runs on success and on error alike; data carries isFirstJoin, so a re-join
				// reports data=false.
				callbackUserJoined.onLoadedDetailed(error, SafeJsonObject.fromSingleValue("data", isFirstJoin));

				// new Handler() binds to the looper of the thread running this reply; the own-join
				// announcement waits 700 ms and any exception from the listener is swallowed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (null != memberListener) {
								memberListener.onUserJoined(RoomController.this, AppConfig.getCurrentProfile().user);
							}
						} catch (Throwable e) {
						}
					}
				}, 700);

				// Loads the event details once when the room has an event id but no event state.
				// On failure the join callback runs a second time, now with the error and a null
				// result.
				if (room.eventId > 0 && room.eventState == null) {
					Event event = new Event();
					event.setId(room.eventId);
					ServerApi2.loadEventDetail(activity, event, new ServerApi2.EventCallback3() {
						@Override
						public void onEvent(Event e, int code, String error) {
							if (e != null) {
								room.eventState = e;
							} else {
								callbackUserJoined.onLoadedDetailed(ApiError.fromMessage(error), null);
								return;
							}
						}
					});
				}
			}
		});

	}

	/**
	 * Tears down the connection on the UI thread and reports a message: code 11 picks
	 * room_error_other_login, any other code the generic cannot-connect text.
	 */
	private void onLoginFailed(final int errorCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					disconnect();
					loggedIn = false;
					String msg = activity.getString(R.string.internet_cannot_connect);
					if (errorCode == 11) {
						msg = activity.getString(R.string.room_error_other_login);
					}

					if (null != listener) {
						listener.onError(msg);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * First step after connect; its reply decides whether sendLogin runs or the login fails with
	 * code 0.
	 */
	private void sendHandshake() {
		SafeJsonObject params = new SafeJsonObject();
		if (null != sessionId) {
			params.putSafe(sessionId, "session_id");
		}
		client.sendCommand("handshake", params, new RtmpConnection.CommandCallback() {
			@Override
			public void onResult(String error, SafeJsonObject result) {
				if (error != null) {
					AppHelper.logErrorWithTag("VTLiveRoom", "handshake error: " + error);
					onLoginFailed(0);
				} else {
					// A false result means the server issued a new session, so its session_id
					// replaces the stored one; a true result keeps the current id.
					boolean logined = result.readFlagOr("result", false);
					if (!logined) {
						sessionId = result.readString("session_id");
					}

					AppHelper.logErrorWithTag("VTLiveRoom", "handshake OK");
					// Login follows 100 ms later on the delayed runner, not inside the reply
					// callback.
					AppHelper.runDelayed(100, new Runnable() {
						@Override
						public void run() {
							sendLogin(activity);
						}
					});
				}
			}
		});
	}

	/**
	 * Sends the profile summary, device id and event points with the session id from the
	 * handshake; a successful reply marks the session as in a live room.
	 */
	private void sendLogin(final Activity activity) {
		SafeJsonObject params = new SafeJsonObject();
		params.putSafe(sessionId, "session_id");
		UserProfile user = AppConfig.getCurrentProfile().user;
		params.putSafe(user.getId(), "ID");
		params.putSafe(user.username, "Username");
		params.putSafe(user.getAvatar(), "Avatar");
		params.putSafe(user.exps, "Exps");
		params.putSafe(user.followers, "Followers");
		params.putSafe(AppConfig.getDeviceTokenManager(activity).name, "DeviceUID");

		params.putLong(user.effectIdAvatar, "Effect_ID_Avatar");
		params.putLong(user.effectIdVip, "Effect_ID_VIP");
		params.putLong(user.effectIdJoin, "Effect_ID_Join");
		params.putSafe(user.eventId, "Event_ID");
		params.putSafe(user.pointEvent, "Point_Event");
		params.putSafe(user.pointVoted, "Point_Voted");
		params.putSafe(user.getPhotos(), "Photos");
		client.sendCommand("login", params, new RtmpConnection.CommandCallback() {
			@Override
			public void onResult(String error, SafeJsonObject result) {
				if (error != null) {
					AppHelper.logErrorWithTag("VTLiveRoom", "login Error" + error);
					onLoginFailed(0);
					return;
				}
				// Login counts as failed only for result false with error_code 11; a false result
				// with any other code, say 5, still sets loggedIn and calls onLoggedIn.
				boolean logined = true;
				int errCode = result.readIntOr("error_code", 0);
				if (result.hasValue("result")) {
					boolean ok = result.readFlagOr("result", false);
					if (!ok) {
						// 11: the account signed in on another device
						if (errCode == 11) {
							onLoginFailed(errCode);
							logined = false;
						}
					}
				}

				if (logined) {
					AppConfig.getSessionConfig().putBoolean(true, "in_liveroom");
					loggedIn = true;
					AppHelper.logErrorWithTag("VTLiveRoom", "login OK");
					if (null != listener) {
						listener.onLoggedIn();
					}
				}
			}
		});
	}

	/**
	 * Central send path. A transport error becomes ApiError(error, 15); a reply with result false
	 * becomes ApiError(error_msg, error_code), so {result:false, error_msg:"x", error_code:302}
	 * gives ("x", 302); a reply without result counts as success. After destroy nothing is sent
	 * and late replies never reach the callback, which must be non-null.
	 */
	private void sendCommand(String cmd, SafeJsonObject params, final DetailedResultCallback callback) {
		if(closing){
			return;
		}
		AppHelper.logErrorWithTag("rtsp sendCommand: ", cmd);

		client.sendCommand(cmd, params, new RtmpConnection.CommandCallback() {
			@Override
			public void onResult(String error, SafeJsonObject result) {
				if(closing){
					return;
				}
				ApiError err = null;
				if (error != null) {
					err = new ApiError(error, 15);
				} else if (result != null && result.hasValue("result")) {
					boolean ok = result.readFlag("result");
					if (!ok) {
						err = new ApiError(result.readString("error_msg"), result.readInt("error_code"));
					}
				}
				callback.onLoadedDetailed(err, result);
			}
		});
	}

	/**
	 * Rejection is handled only locally: no command is sent, and the first MC registration whose
	 * title matches turn.title is dropped before the callback gets null. Approval sends approve_mc
	 * with the title as stream_id and the registrant as peer_user_id.
	 */
	public void approveMc(final QueueEntry turn, final boolean approved, final ResultCallback callback) {
		if (!approved) {
			synchronized (pendingTurns) {
				for (int i = 0; i < pendingTurns.size(); ++i) {
					QueueEntry entry = pendingTurns.get(i);
					if (entry.index != 1) {
						continue;
					}

					if (turn.title.equals(entry.title)) {
						synchronized (pendingTurns) {
							pendingTurns.remove(entry);
							pendingTurnsData.postValue(pendingTurns);
						}
						break;
					}
				}
			}
			if (null != callback) {
				callback.onLoaded(null);
			}
			return;
		}

		SafeJsonObject params = new SafeJsonObject();
		params.putLong(room.getId(), "ID");
		params.putBoolean(approved, "Is_Accept");
		params.putStringOrRemove(turn.title, "stream_id");
		params.putBoolean(turn.isSelfie, "Is_Selfie");
		params.putLong(turn.user.getId(), "peer_user_id");

		sendCommand("approve_mc", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				// On failure the approved registration is dropped locally as well, and error code
				// 302 is reported with the busy-or-left message instead of the translated server
				// text.
				if (error != null) {
					synchronized (pendingTurns) {
						for (int i = 0; i < pendingTurns.size(); ++i) {
							QueueEntry entry = pendingTurns.get(i);
							if (entry.index != 1) {
								continue;
							}

							if (turn.title.equals(entry.title)) {
								synchronized (pendingTurns) {
									pendingTurns.remove(entry);
									pendingTurnsData.postValue(pendingTurns);
								}
								break;
							}
						}
					}
					if (null != callback) {
						String msg = Translator.getInstance().translate(error.errorMessage);
						if (error.errorCode == 302) {
							msg = Translator.getInstance().translate("The MC is busy or left the room now");
						}
						callback.onLoaded(ApiError.fromMessage(msg));
					}
				} else {
					// After a successful approval every pending MC registration is removed, not
					// only the approved one, since one MC approval settles all requests.
					ArrayList<QueueEntry> removeTurns = new ArrayList<QueueEntry>();
					for (int i = 0; i < pendingTurns.size(); ++i) {
						QueueEntry entry = pendingTurns.get(i);
						if (entry.index == 1) {
							removeTurns.add(entry);
						}
					}

					synchronized (pendingTurns) {
						for (QueueEntry t : removeTurns) {
							pendingTurns.remove(t);
						}
						pendingTurnsData.postValue(pendingTurns);
					}

					if (null != callback) {
						callback.onLoaded(null);
					}
				}
			}
		});
	}

	/**
	 * Iterates a copy, so the replies of approveTurn can remove entries from pendingTurns without
	 * disturbing this loop. Every song entry with index 0 is approved, but only the first MC
	 * registration; replies are only logged.
	 */
	public void approveNextTurn() {
		ArrayList<QueueEntry> arr = new ArrayList<>();
		synchronized (pendingTurns) {
			arr.addAll(pendingTurns);
		}
		boolean approveMc = false;
		for (QueueEntry turn : arr) {
			if (turn.index == 0) {
				approveTurn(turn, true, new ResultCallback() {
					@Override
					public void onLoaded(ApiError error) {
						AppHelper.logError("approve this turn");
					}
				});
			} else if (turn.index == 1) {
				if (!approveMc) {
					approveMc = true;
					approveMc(turn, true, new ResultCallback() {
						@Override
						public void onLoaded(ApiError error) {
							AppHelper.logError("approve this turn");
						}
					});
				}
			}
		}
	}

	public QueueEntry getCurrentTurn() {
		return currentTurn;
	}

	/**
	 * Returns the same currentTurn field as getCurrentTurn.
	 */
	public QueueEntry getFirstApprovedTurn() {
		return currentTurn;
	}

	/**
	 * Expires pending entries before returning the live list. The limit comes from config in
	 * seconds, defaulting to 300 for a master and 330 otherwise, then becomes milliseconds; with a
	 * master limit of 300, an entry stamped 301 s ago is removed and one stamped 299 s ago stays.
	 */
	public ArrayList<QueueEntry> getPendingTurns() {
		synchronized (pendingTurns) {
			int timeout = isMaster() ? AppConfig.getLiveRoomConfig().readIntOr("request_timeout_master", 300) : AppConfig.getLiveRoomConfig().readIntOr("request_timeout_slave", 330);
			timeout = timeout * 1000;

			long now = System.currentTimeMillis();
			boolean removeSome;
			// After each removal the for-each is left and a fresh scan starts, because removing
			// from the list while iterating on would break the iterator.
			do {
				removeSome = false;
				for (QueueEntry turn : pendingTurns) {
					if (now - turn.timestamp <= timeout) {
						continue;
					}

					pendingTurns.remove(turn);
					pendingTurnsData.postValue(pendingTurns);
					removeSome = true;
					break;
				}
			} while (removeSome);
		}

		return pendingTurns;
	}

	/**
	 * Asks whether an MC is broadcasting and reports the broadcaster's profile, broadcast_url and
	 * Is_Selfie from the reply.
	 */
	public void checkBroadcast(BroadcastCallback callback) {
		SafeJsonObject params = new SafeJsonObject();
		params.putSafe(room.getId(), "ID");

		sendCommand("has_mc_broadcasting", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (null != callback) {
					if (error != null || result == null) {
						callback.onBroadcastStatus(error != null ? error.errorMessage : null, null, false, null);
					} else {
						UserProfile mc = new UserProfile();
						mc.applySummary(result.readObject("User"));

						String url = result.readString("broadcast_url");
						boolean isSelfie = result.readFlag("Is_Selfie");
						callback.onBroadcastStatus(null, url, isSelfie, mc);
					}
				}
			}
		});
	}

	/**
	 * Sets closing once; from then on sendCommand and onCommand do nothing, and nothing in this
	 * class clears the flag again. Errors from disconnect are only printed.
	 */
	public void destroy() {
		if(closing){
			return;
		}
		closing = true;
		try {
			disconnect();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the end of a turn with its reason; the reply is ignored.
	 */
	public void endTurn(String turnId, int reason) {
		SafeJsonObject params = SafeJsonObject.fromSingleValue("ID", room.getId());
		params.putValue("Turn_ID", turnId);
		params.putValue("end_reason", reason);
		sendCommand("turn_ended", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {

			}
		});
	}

	/**
	 * Reuses the connection when url equals roomUrl and login finished, only re-reporting
	 * onLoggedIn after 100 ms. Otherwise the old connection is closed and a new one is opened;
	 * connect and handshake run on a new thread, and a failed connect reports login failure code
	 * 0.
	 */
	public void enterRoom(Activity activity, String url) {
		this.activity = activity;
		if (roomUrl != null && roomUrl.equals(url) && loggedIn) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onLoggedIn();
				}
			}, 100);
			return;
		}

		disconnect();
		loggedIn = false;
		roomUrl = url;
		// The connection gets this controller and rtmpListener, whose onStreamError turns stream
		// errors into onError.
		client = new RtmpConnection(activity, this, rtmpListener);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String user = AppConfig.getLsUser();
					String password = AppConfig.getLsPassword();
					client.setCredentials(user, password);
					if (client.connect(url)) {
						sendHandshake();
					} else {
						onLoginFailed(0);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Requires a room with a non-empty url, otherwise the callback gets the cannot-create error at
	 * once. On success the creation fee is taken from the cached diamond balance without going
	 * negative: 80 diamonds and a fee of 50 leave 30, while 30 diamonds and a fee of 50 leave 0.
	 * On failure the profile's room is cleared; the session is saved either way.
	 */
	public void createRoom(final Room newRoom, final ResultCallback callback) {
		if (newRoom != null && !AppHelper.isEmptyOrNull(newRoom.url)) {
			final SessionManager session = AppConfig.getCurrentProfile();
			final UserProfile user = session.user;
			newRoom.maxUser = AppConfig.getLiveRoomConfig().readInt("MaxMemberPerRoom");
			SafeJsonObject params = new SafeJsonObject();
			params.putSafe(newRoom.toBundle(), "Room");
			params.putSafe(user.toSummaryJson(), "User");
			sendCommand("room_create", params, new DetailedResultCallback() {
				@Override
				public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
					if (error == null) {
						UserProfile current = AppConfig.getCurrentProfile().user;
						double diamonds = current.diamonds;
						int fee = newRoom.diamondsCreate;
						// pay the creation fee, never going below zero
						current.diamonds = diamonds - (diamonds >= fee ? fee : diamonds);
						callback.onLoaded(null);
					} else {
						user.myRoom = null;
						callback.onLoaded(error);
					}
					session.saveSession();
				}
			});
			return;
		}

		if (null != callback) {
			// Uses activity for the message, so enterRoom must have set it.
			callback.onLoaded(ApiError.fromMessage(activity.getString(R.string.err_cannot_create_room_without_url)));
		}
	}

	/**
	 * On success the callback gets no result object, and the profile holds no room (saved).
	 */
	public void deleteRoom(final DetailedResultCallback callback) {
		SafeJsonObject params = new SafeJsonObject();
		params.putSafe(room.getId(), "ID");
		// The local room field stays set here; a room_delete push is handled separately in
		// onCommand.
		sendCommand("room_delete", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (error == null) {
					AppConfig.getCurrentProfile().user.myRoom = null;
					AppConfig.getCurrentProfile().saveSession();
					callback.onLoadedDetailed(null, null);
				} else {
					callback.onLoadedDetailed(error, result);
				}
			}
		});
	}

	/**
	 * Raised only by destroy; read by sendCommand, its reply handler and onCommand.
	 */
	boolean closing = false;

	/**
	 * Dispatches a server push by command name and updates local state before notifying listeners;
	 * the last five names are matched ignoring case, the rest exactly. Every branch except the
	 * logging reads params, so pushes are expected to carry them.
	 */
	public void onCommand(String cmd, SafeJsonObject params) {
		if(closing){
			return;
		}
		if (null != params) {
			AppHelper.logError("rtmp didReceiveCmd: " + cmd + " params=" + params.toString());
		} else {
			AppHelper.logError("rtmp didReceiveCmd: " + cmd + " params=null");
		}

		// The approved list is replaced in full, then currentTurn is reset to its head or to null
		// for an empty list.
		if (cmd.equals("turns_updated")) {
			synchronized (approvedTurns) {
				ArrayList<SafeJsonObject> vals = params.readObjectArray("Turns_Approved");
				approvedTurns.clear();
				for (SafeJsonObject val : vals) {
					QueueEntry turn = new QueueEntry();
					turn.loadFromBundle(val);
					approvedTurns.add(turn);
				}

				if (approvedTurns.size() > 0) {
					currentTurn = approvedTurns.get(0);
				} else {
					currentTurn = null;
				}
			}

			approvedTurnsData.postValue(approvedTurns);
			if (null != turnListener) {
				turnListener.onTurnsChanged(this);
			}
		} else if (cmd.equals("user_leave")) {
			UserProfile user = new UserProfile();
			user.applySummary(params.readObject("User"));
			long userId = user.getId();

			synchronized (members) {
				for (UserProfile usr : members) {
					if (usr.getId() != userId) {
						continue;
					}

					members.remove(usr);
					room.countJoining = members.size();
					if (null != memberListener) {
						memberListener.onUserLeft(this, user);
					}
					break;
				}
			}

			if (room.getHostUser().getId() == user.getId()) {
				masterInRoom = false;
				if (null != memberListener) {
					memberListener.onMasterLeft(this);
				}
			}
		} else if (cmd.equals("user_join")) {
			UserProfile user = new UserProfile();
			user.applySummary(params.readObject("User"));
			boolean found = false;

			synchronized (members) {
				for (UserProfile usr : members) {
					if (usr.getId() == user.getId()) {
						found = true;
						break;
					}
				}

				if (!found && user.getId() != AppConfig.getCurrentProfile().user.getId()) {
					members.add(user);
					room.countJoining = members.size();
					if (null != memberListener) {
						memberListener.onUserJoined(this, user);
					}
				}
			}

			if (room.getHostUser().getId() == user.getId()) {
				masterInRoom = true;
				if (null != memberListener) {
					memberListener.onMasterJoined(this);
				}
			}
		} else if (cmd.equals("kick_user")) {
			UserProfile user = new UserProfile();
			user.applySummary(params.readObject("User"));

			if (null != memberListener) {
				memberListener.onUserKicked(this, user);
			}
		} else if (cmd.equals("turn_register")) {
			QueueEntry turn = new QueueEntry();
			turn.loadFromBundle(params);
			turn.timestamp = System.currentTimeMillis();
			synchronized (pendingTurns) {
				pendingTurns.add(turn);
				pendingTurnsData.postValue(pendingTurns);
			}

			if (null != turnListener) {
				turnListener.onTurnRegistered(this, turn);
			}
		} else if (cmd.equals("turn_approve")) {
			synchronized (pendingTurns) {
				String turnId = params.readString("Turn_ID");
				boolean approved = params.readFlag("Is_Accept");

				for (QueueEntry turn : pendingTurns) {
					if (!turnId.equals(turn.entryId)) {
						continue;
					}

					pendingTurns.remove(turn);
					if (null != turnListener) {
						turnListener.onTurnApproved(this, turn, approved);
					}
					break;
				}

				pendingTurnsData.postValue(pendingTurns);
			}
		} else if (cmd.equals("turn_remove")) {
			QueueEntry entry = new QueueEntry();
			entry.loadFromBundle(params.readObject("Turn"));

			long userId = params.readLong("remove_user");
			if (null != turnListener) {
				if (entry.user != null && entry.user.isSelf() && entry.isSetPriority) {
					ServerApi2.refreshUserInfo(activity, AppConfig.getCurrentProfile().user, new ServerApi2.ItemListCallback3() {
						@Override
						public void onItemList(BaseModel item, String error) {

						}
					});
				}
				turnListener.onTurnRemoved(this, entry, userId);
			}

		} else if (cmd.equals("send_comment")) {
			int type = params.readInt("type");
			if (0 == type || 1 == type) {
				SafeJsonObject msg = SafeJsonObject.fromSingleValue("is_gift", false);
				msg.putValue("data", params);
				SafeJsonObject usr = params.readObject("User");

				UserProfile user = new UserProfile();
				user.parseFrom(usr);
				long userId = user.getId();
				if (userId > 0) {
					UserProfile u = ActivityStore.findById(userId);
					if (null == u) {
						user = new UserProfile();
						user.setId(userId);
					} else {
						u.parseFrom(usr);
						ActivityStore.save();
					}
				}

				messages.add(msg);
			}

			if (null != chatListener) {
				chatListener.onComment(this, params);
			}
		} else if (cmd.equals("send_gift")) {
			try {
				SafeJsonObject presentBundle = params.readObject("Present");
				ShopItem2 present = new ShopItem2();
				present.fillFrom(presentBundle);
				SafeJsonObject usr = params.readObject("User");
				long userId = usr.readLong("ID");
				UserProfile user = null;
				if (userId > 0) {
					user = ActivityStore.findById(userId);
				}
				if (null == user) {
					user = new UserProfile();
				}
				SafeJsonObject othersJson = params.readObject("peer_user");
				if (null == othersJson) {
					long oter_userId = params.readLong("peer_user_id");
					if (oter_userId > 0) {
						UserProfile usr_other = ActivityStore.findById(oter_userId);
						if (null != usr_other) {
							othersJson = usr_other.toSummaryJson();
						}
					}
				}

				user.applySummary(usr);

				// Only gifts with beans or a discounted diamond price are recorded in the chat
				// log.
				if (present.beans > 0 || present.getDiscountedDiamonds() > 0) {
					int quantity = params.readInt("Quantity");
					SafeJsonObject msg = SafeJsonObject.fromSingleValue("is_gift", true);
					msg.putValue("data", present);
					msg.putValue("quantity", quantity);
					msg.putValue("user", user);
					msg.putValue("User", user);
					if (null != othersJson) {
						msg.putSafe(othersJson, "peer_user");
					}

					messages.add(msg);
				}

				if (null != chatListener) {
					// params is changed in place so the listener receives parsed objects instead
					// of raw JSON under Present and User.
					params.putValue("Present", present);
					params.putValue("User", user);

					chatListener.onGiftReceived(this, params);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (cmd.equals("save_settings")) {
			AppHelper.logError("-------------ROOM SETTING CHANGED-----");
			AppHelper.logError(params.toString());
			room.updateFromServer(params);
			if (null != roomEventListener) {
				roomEventListener.onModeratorChanged(this);
			}
		} else if (cmd.equals("turn_ended")) {
			QueueEntry turn = new QueueEntry();
			SafeJsonObject turnBundle = params.readObject("Turn");
			turn.loadFromBundle(turnBundle);

			if (null != turnListener) {
				turnListener.onTurnEnded(this, turn, params.readInt("end_reason"));
			}

		} else if (cmd.equals("turn_started")) {
			if (currentTurn == null || currentTurn.user.getId() != AppConfig.getCurrentProfile().user.getId()) {
				QueueEntry turn = new QueueEntry();
				SafeJsonObject turnBundle = params.readObject("Turn");
				turn.loadFromBundle(turnBundle);

				if (null != turnListener) {
					turnListener.onTurnStarted(this, turn);
				}
			}
		} else if (cmd.equals("turn_timeout")) {
			if (null != turnListener) {
				turnListener.onTurnTimeout(this, params.readString("Turn_ID"));
			}
		} else if (cmd.equals("begin_your_turn")) {
			if (null != turnListener) {
				turnListener.onTurnBegin(this, params.readString("Turn_ID"));
			}
		} else if (cmd.equals("update_room_points")) {
			room.exPoint = params.readLong("Ex_Point");
			room.exPointWeekly = params.readInt("Ex_Point_Weekly");
			room.eventId = params.readInt("Event_ID");
			room.pointEvent = params.readInt("Point_Event");
			room.pointVoted = params.readInt("Point_Voted");
			room.factorExPoint = params.readFloat("Factor_Ex_Point");

			if (null != roomEventListener) {
				roomEventListener.onRoomPointsUpdated(this, params);
			}
		} else if (cmd.equals("update_user_points")) {
			long userId = params.readInt("ID");
			if (userId == room.getHostUser().getId()) {
				room.getHostUser().eventId = params.readInt("Event_ID");
				room.getHostUser().pointEvent = params.readInt("Point_Event");
				room.getHostUser().pointVoted = params.readInt("Point_Voted");
				room.getHostUser().factorExps = params.readDouble("Factor_Exps");
				room.getHostUser().exps = params.readInt("Exps");
			}

			synchronized (members) {
				for (UserProfile user : members) {
					if (user.getId() != userId) {
						continue;
					}

					user.eventId = params.readInt("Event_ID");
					user.pointEvent = params.readInt("Point_Event");
					user.pointVoted = params.readInt("Point_Voted");
					user.factorExps = params.readDouble("Factor_Exps");
					user.exps = params.readInt("Exps");
					break;
				}
			}

			if (null != roomEventListener) {
				roomEventListener.onUserPointsUpdated(this, params);
			}

		} else if (cmd.equals("room_delete")) {
			if (null != listener) {
				listener.onRoomDeleted(room, new SafeJsonObject());
			}
		} else if (cmd.equals("turn_register_success")) {
			QueueEntry turn = new QueueEntry();
			SafeJsonObject turnBundle = params.readObject("Turn");

			turn.loadFromBundle(turnBundle);

			if (null != turnListener) {
				turnListener.onTurnRegisterSuccess(this, turn);
			}
		} else if (cmd.equals("need_update_joined_users")) {
			synchronized (members) {
				members.clear();
				ArrayList<SafeJsonObject> lst = params.readObjectArray("Users_Joined");
				long userId = AppConfig.getCurrentProfile().user.getId();
				for (SafeJsonObject json : lst) {
					if (json.readLong("ID") != userId) {
						UserProfile usr = new UserProfile();
						usr.applySummary(json);
						members.add(usr);
					}
				}

				room.countJoining = members.size();
				if (null != roomEventListener) {
					roomEventListener.onMembersUpdated(this);
				}
			}
		} else if (cmd.equals("moderator_changed")) {
			if (null != moderator && AppConfig.getCurrentProfile().isCurrentUser(moderator)) {
				approveNextTurn();
			}

			UserProfile oldMod = moderator;
			moderator = null;
			if (params.hasValue("User")) {
				SafeJsonObject userBundle = params.readObject("User");
				UserProfile profile = new UserProfile();
				profile.applySummary(userBundle);
				if (profile.getId() > 0) {
					moderator = profile;
				}
			}

			if (null != memberListener) {
				memberListener.onModeratorSet(this, oldMod);
			}
		} else if (cmd.equals("user_updated_infos")) {
			if (null != moderator && AppConfig.getCurrentProfile().isCurrentUser(moderator)) {
				approveNextTurn();
			}

			moderator = null;

			SafeJsonObject userObject = params.readObject("User");
			if (userObject != null && !userObject.isEmptyJson()) {
				UserProfile user = new UserProfile();
				user.parseFrom(userObject);
				moderator = user;
			}

		} else if (cmd.equalsIgnoreCase("has_mc_broadcasting")) {
			String url = params.readStringOr("broadcast_url", "");
			Boolean isSelfie = params.readFlagOr("Is_Selfie", false);
			Boolean isBroadCasting = params.readFlagOr("broadcast_state", false);

			UserProfile mc = new UserProfile();
			mc.parseFrom(params.readObject("User"));

			if (isBroadCasting) {
				if (null != mediaListener) {
					mediaListener.onMcBroadcastStarted(this, mc, url, isSelfie);
				}
			} else {
				if (null != mediaListener) {
					mediaListener.onMcBroadcastStopped(this, mc, url);
				}
			}
		} else if (cmd.equalsIgnoreCase("register_mc")) {
			UserProfile mc = new UserProfile();
			mc.applySummary(params.readObject("User"));

			QueueEntry turn = new QueueEntry();
			turn.index = 1;
			turn.title = params.readString("stream_id");
			turn.isSelfie = params.readFlag("Is_Selfie");
			turn.timestamp = System.currentTimeMillis();
			turn.user = mc;
			boolean removed = false;
			synchronized (pendingTurns) {
				for (QueueEntry tn : pendingTurns) {
					if (tn.index != 1 || tn.user.getId() != turn.user.getId()) {
						continue;
					}

					tn.title = turn.title;
					tn.isSelfie = turn.isSelfie;
					tn.timestamp = turn.timestamp;
					removed = true;
				}
			}

			if (!removed) {
				synchronized (pendingTurns) {
					pendingTurns.add(turn);
					pendingTurnsData.postValue(pendingTurns);
				}
			}

			if (null != mediaListener) {
				mediaListener.onMcRegistered(this, turn);
			}
		} else if (cmd.equalsIgnoreCase("approve_mc")) {
			new UserProfile().applySummary(params.readObject("User"));

			synchronized (pendingTurns) {
				String url = params.readString("stream_id");
				Boolean isSelfie = params.readFlag("Is_Selfie");

				for (int i = 0; i < pendingTurns.size(); ++i) {
					QueueEntry entry = pendingTurns.get(i);
					if (entry.title.equals(url)) {
						pendingTurns.remove(entry);
						break;
					}
				}

				if (null != mediaListener) {
					mediaListener.onMcApproved(this, url, isSelfie);
				}
			}
		} else if (cmd.equalsIgnoreCase("has_special_gift")) {
			if (chatListener != null) {
				chatListener.onSpecialGift(this, params);
			}
		}
	}

	/**
	 * checks
	 * 
	 * @return true if this user currently signed in this room.
	 */
	public boolean isInRoom() {
		return roomUrl != null && roomUrl.equals(roomUrl) && loggedIn;
	}

	/**
	 * checks if current logged in user is master of this room.
	 */
	public boolean isMaster() {
		// A set moderator overrides the host: a signed-in host is not master while another user is
		// moderator. Without a room the answer is false.
		if (null == room) {
			return false;
		}

		if (moderator != null) {
			return AppConfig.getCurrentProfile().isCurrentUser(moderator);
		}
		return AppConfig.getCurrentProfile().user.getId() == room.getHostUser().getId();
	}

	/**
	 * 
	 * Joins a room.
	 * 
	 * @param newRoom
	 * @param callback
	 */
	public void joinRoom(final Room newRoom, boolean useDiamond, final DetailedResultCallback callback) {
		// Three cases: no current room is a first join that clears all lists; the same room id is
		// a re-join that keeps pendingTurns and messages; a different room is left first through
		// leaveRoom, whose reset clears the lists, and then joined as a first join.
		AppHelper.logErrorWithTag("VTLiveRoom", "joinRoom");
		final UserProfile user = AppConfig.getCurrentProfile().user;
		if (this.room == null) {
			AppHelper.logErrorWithTag("VTLiveRoom", "joinRoom first join");
			// first join
			members.clear();
			approvedTurns.clear();
			pendingTurns.clear();
			messages.clear();
			pendingTurnsData.postValue(pendingTurns);
			approvedTurnsData.postValue(approvedTurns);
			// Set before the join reply arrives, from the room's host id.
			isMaster = newRoom.getHostUser().getId() == user.getId();
			masterInRoom = false;
			this.room = newRoom;

			sendUserJoin(true, useDiamond, callback);
		} else if (this.room.getId() == newRoom.getId()) {
			// re-join
			AppHelper.logErrorWithTag("VTLiveRoom", "joinRoom re-join");
			members.clear();
			approvedTurns.clear();
			approvedTurnsData.postValue(approvedTurns);
			masterInRoom = false;
			isMaster = this.room.getHostUser().getId() == user.getId();
			this.room = newRoom;
			sendUserJoin(false, useDiamond, callback);
		} else {
			AppHelper.logErrorWithTag("VTLiveRoom", "joinRoom leave then join new room");
			// leave and join
			leaveRoom(new ResultCallback() {
				@Override
				public void onLoaded(ApiError error) {
					// A failed leave aborts the switch and the join callback receives the leave
					// error.
					if (error != null) {
						AppHelper.logErrorWithTag("VTLiveRoom", "leaveRoom Error: " + error.errorMessage);
						callback.onLoadedDetailed(error, null);
					} else {
						AppHelper.logErrorWithTag("VTLiveRoom", "leaveRoom OK, prepare joining");
						isMaster = newRoom.getHostUser().getId() == user.getId();

						room = newRoom;
						sendUserJoin(true, useDiamond, callback);
					}
				}
			});
		}
	}

	/**
	 * kicks current mc.
	 * 
	 * @param callback
	 */
	public void kickCurrentMc(final ResultCallback callback) {
		SafeJsonObject params = new SafeJsonObject();
		params.putSafe(room.getId(), "ID");
		// callback may be null; the reply's error is passed through unchanged.
		sendCommand("kick_current_mc", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (null != callback) {
					callback.onLoaded(error);
				}
			}
		});
	}

	/**
	 * kicks current moderator.
	 * 
	 * @param callback
	 */
	public void kickModerator(final ResultCallback callback) {
		// Unlike kickCurrentMc, callback must be non-null here.
		SafeJsonObject params = SafeJsonObject.fromSingleValue("ID", room.getId());
		sendCommand("master_kick_mod", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				callback.onLoaded(error);
			}
		});
	}

	public void kickUser(final UserProfile user, final ResultCallback callback) {
		SafeJsonObject params = new SafeJsonObject();
		params.putSafe(room.getId(), "ID");
		params.putSafe(user.toSummaryJson(), "User");
		sendCommand("kick_user", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				// Only a successful kick removes the user from members and updates the count.
				if (null == error) {
					synchronized (members) {
						for (UserProfile usr : members) {
							if (usr.getId() != user.getId()) {
								continue;
							}
							members.remove(usr);
							room.countJoining = members.size();
							break;
						}
					}
				}

				callback.onLoaded(error);
			}
		});
	}

	/**
	 * On success room is cleared before resetState, so resetState sends no second user_leave;
	 * resetState runs either way. With no room the callback succeeds at once.
	 */
	public void leaveRoom(final ResultCallback callback) {
		if (null != room) {
			SafeJsonObject params = new SafeJsonObject();
			params.putSafe(room.getId(), "ID");
			sendCommand("user_leave", params, new DetailedResultCallback() {
				@Override
				public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
					if (error == null) {
						room = null;
					}
					resetState();
					callback.onLoaded(error);
				}
			});
		} else {
			callback.onLoaded(null);
		}
	}

	/**
	 * Requires activity to be a MyRoomActivity; any failure, including a wrong type, is only
	 * printed.
	 */
	public void closeRoomScreen(final ResultCallback cb) {
		try {
			((MyRoomActivity) activity).leaveRoom();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers MC for MC time.
	 * 
	 * @param callback
	 */
	public void registerMc(boolean isSelfie, final TurnRegisterCallback callback) {

		SafeJsonObject params = new SafeJsonObject();
		params.putLong(room.getId(), "ID");
		params.putBoolean(isSelfie, "Is_Selfie");
		// Any pending MC registration, whoever made it, blocks a new one with the wait message and
		// no command is sent.
		boolean hasMcInQueue = false;
		for (QueueEntry turn : pendingTurns) {
			if (turn.index == 1) {
				hasMcInQueue = true;
				break;
			}
		}

		if (hasMcInQueue) {
			if (null != callback) {
				callback.onRegistered(Translator.getInstance().translate("You have already submitted an MC registration, please register again after 5 minutes"), false, null);
			}
			return;
		}

		sendCommand("register_mc", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (error != null) {
					if (null != callback) {
						String msg = Translator.getInstance().translate("Register MC error, please try again later!");
						// Error code 302 means an MC is already present, every other error gives
						// the generic retry message.
						if (error.errorCode == 302) {
							msg = Translator.getInstance().translate("This room has a MC already!");
						}
						callback.onRegistered(msg, false, null);
					}
				} else {
					boolean accepted = result.readFlag("Is_Accept");
					// A request the server did not accept at once is queued locally as an MC entry
					// with index 1.
					if (!accepted) {
						QueueEntry entry = new QueueEntry();
						entry.index = 1;
						entry.timestamp = System.currentTimeMillis();
						entry.title = result.readString("stream_id");
						entry.user = AppConfig.getCurrentProfile().user;
						entry.isSelfie = isSelfie;
						synchronized (pendingTurns) {
							// Prepends the new entry by copying, clearing and refilling the list,
							// so it sits at position 0.
							ArrayList<QueueEntry> lst = new ArrayList<QueueEntry>();
							lst.addAll(pendingTurns);
							pendingTurns.clear();
							pendingTurns.add(entry);
							pendingTurns.addAll(lst);
							pendingTurnsData.postValue(pendingTurns);
						}
					}

					if (null != callback) {
						callback.onRegistered(null, accepted, result.readString("stream_id"));
					}
				}
			}
		});
	}

	/**
	 * Removes every pending entry with index 1, regardless of which user registered it.
	 */
	public void removeOwnMcTurns() {
		synchronized (pendingTurns) {
			ArrayList<QueueEntry> removeTurn = new ArrayList<>();
			for (int i = 0; i < pendingTurns.size(); ++i) {
				QueueEntry entry = pendingTurns.get(i);
				if (entry.index == 1) {
					removeTurn.add(entry);
				}
			}

			for (QueueEntry turn : removeTurn) {
				pendingTurns.remove(turn);
			}

			pendingTurnsData.postValue(pendingTurns);
		}
	}

	public Room getRoom() {
		return room;
	}

	/**
	 * Sends the local room's bundle, after giving maxUser the config default when it has none.
	 */
	public void saveSettings(Room settings, final ResultCallback callback) {
		if (room.maxUser <= 0) {
			room.maxUser = AppConfig.getLiveRoomConfig().readInt("MaxMemberPerRoom");
		}
		JSONObject json = room.toBundle();
		AppHelper.logError("================");
		AppHelper.logError("================" + json.toString());
		AppHelper.logError("================");
		sendCommand("save_settings", room.toBundle(), new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				callback.onLoaded(error);
			}
		});
	}

	/**
	 * Sends a comment into this room.
	 * 
	 * @param comment
	 */
	public void sendChat(final String comment, final int type, final DetailedResultCallback callback) {
		// Type 0 is echoed locally and sent at once. Type 1 first passes submitPropertyRollback
		// and is echoed and sent only when the state is ApiPaths.stateActive; otherwise the result
		// object is handed back as the error. Any other type is sent after syncDiamonds returns a
		// null message, with no local echo.
		final UserProfile user = AppConfig.getCurrentProfile().user;
		final SafeJsonObject params = SafeJsonObject.fromSingleValue("ID", room.getId());
		params.putValue("txt_data", comment);
		// The timestamp comes from NtpClock rather than the device clock.
		params.putValue("time", NtpClock.currentTime());
		params.putValue("sender_id", user.getId());
		params.putValue("User", user.toSummaryJson());
		params.putValue("type", type);
		if (!AppHelper.isEmptyOrNull(user.getAvatar())) {
			params.putSafe(user.getAvatar(), "avatar");
		} else {
			params.putSafe("", "avatar");
		}

		if (type == 0) { // comment
			SafeJsonObject msg = SafeJsonObject.fromSingleValue("is_gift", false);
			msg.putValue("data", params);
			messages.add(msg);
			if (null != chatListener) {
				chatListener.onComment(this, params);
			}

			sendCommand("send_comment", params, new DetailedResultCallback() {
				@Override
				public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
					callback.onLoadedDetailed(error, result);
				}
			});
		} else if (type == 1) {
			ServerApi2.submitPropertyRollback(activity, 1, false, new ServerApi2.ResultCallback() {
				@Override
				public void onSuccess(int state, Object result) {
					if (state == ApiPaths.stateActive) {
						SafeJsonObject msg = SafeJsonObject.fromSingleValue("is_gift", false);
						msg.putValue("data", params);
						messages.add(msg);
						if (null != chatListener) {
							chatListener.onComment(RoomController.this, params);
						}

						sendCommand("send_comment", params, callback);
					} else {
						callback.onLoadedDetailed((ApiError) result, null);
					}
				}

				@Override
				public void onError(int errorCode, String error) {
					callback.onLoadedDetailed(ApiError.fromMessage(error), null);
				}
			});
		} else {
			ServerApi2.syncDiamonds(activity, 1, new ServerApi2.TextCallback() {
				@Override
				public void onMessage(String message) {
					if (message == null) {
						sendCommand("send_comment", params, callback);
					} else {
						callback.onLoadedDetailed(ApiError.fromMessage(message), null);
					}
				}
			});
		}

	}

	/**
	 * Gifts with beans or diamonds are recorded locally before sending. After the reply, error or
	 * not, the room's and the recipient's cached points are pushed back to the server.
	 */
	public void sendGift(ShopItem2 present, UserProfile peerUser, int quantity, final ResultCallback callback) {
		UserProfile user = AppConfig.getCurrentProfile().user;
		SafeJsonObject params = SafeJsonObject.fromSingleValue("ID", room.getId());
		params.putValue("User", user.toSummaryJson());
		params.putValue("Present", present.toRecord());
		params.putValue("Quantity", quantity);
		params.putValue("sender_id", user.getId());
		params.putValue("peer_user_id", peerUser.getId());
		params.putValue("peer_user", peerUser.toSummaryJson());
		if (present.beans > 0 || present.getDiamonds() > 0) {
			SafeJsonObject msg = SafeJsonObject.fromSingleValue("is_gift", true);
			msg.putValue("data", present);
			msg.putValue("quantity", quantity);
			msg.putValue("user", user);
			msg.putValue("User", user);
			msg.putValue("peer_user_id", peerUser.getId());
			msg.putValue("peer_user", peerUser.toSummaryJson());
			messages.add(msg);
		}

		sendCommand("send_gift", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				callback.onLoaded(error);
				updateRoomPoints(null);
				updateUserPoints(peerUser, null);
			}
		});
	}

	/**
	 * The reply is ignored; the send itself is the point of the call.
	 */
	public void ping() {
		SafeJsonObject params = new SafeJsonObject();
		params.putLong(System.currentTimeMillis(), "time");
		sendCommand("ping", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {

			}
		});
	}

	/**
	 * Each setter replaces the single listener of its kind; passing null stops those events.
	 */
	public void setRoomCallback(RoomCallback newListener) {
		listener = newListener;
	}

	public void setMediaListener(MediaListener newListener) {
		mediaListener = newListener;
	}

	public void setChatListener(ChatListener newListener) {
		chatListener = newListener;
	}

	public void setTurnListener(TurnListener newListener) {
		turnListener = newListener;
	}

	public void setRoomEventListener(RoomEventListener newListener) {
		roomEventListener = newListener;
	}

	public void setMemberListener(MemberListener newListener) {
		memberListener = newListener;
	}

	/**
	 * 
	 * @param streamId
	 */
	public void stopBroadcast(String streamId, final ResultCallback callback) {
		SafeJsonObject params = new SafeJsonObject();
		params.putLong(room.getId(), "ID");
		params.putStringOrRemove(streamId, "stream_id");
		sendCommand("stop_broadcast_mc", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (null != callback) {
					if (error != null) {
						callback.onLoaded(error);
					} else {
						callback.onLoaded(null);
					}
				}
			}
		});
	}

	/**
	 * On success the pending entry with the same entryId is removed. The callback and
	 * turnListener.onTurnsChanged run after every reply, so both must be set.
	 */
	public void approveTurn(final QueueEntry turn, final boolean approved, final ResultCallback callback) {
		SafeJsonObject params = SafeJsonObject.fromSingleValue("ID", room.getId());
		params.putSafe(turn.toBundle(), "Turn");
		params.putSafe(approved, "Is_Accept");
		sendCommand("turn_approve", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (error == null) {
					synchronized (pendingTurns) {
						for (QueueEntry t : pendingTurns) {
							if (turn.entryId.equals(t.entryId)) {
								pendingTurns.remove(t);
								break;
							}
						}
						pendingTurnsData.postValue(pendingTurns);
					}
				}

				callback.onLoaded(error);
				turnListener.onTurnsChanged(RoomController.this);
			}
		});
	}

	/**
	 * Asks the server to move a turn to To_Index; the local lists change only through later
	 * pushes.
	 */
	public void moveTurn(QueueEntry turn, int newIndex, final ResultCallback callback) {
		SafeJsonObject params = SafeJsonObject.fromSingleValue("ID", room.getId());
		params.putSafe(turn.entryId, "Turn_ID");
		params.putSafe(newIndex, "To_Index");
		sendCommand("turn_move", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				callback.onLoaded(error);
			}
		});
	}

	/**
	 * 
	 * @param song
	 * @param isSelfie
	 * @param callback
	 */
	public void registerTurn(final Song song, final boolean isSelfie, final DetailedResultCallback callback) {

		// Semi songs add their semi data to the basic song JSON before it is sent.
		SafeJsonObject params = new SafeJsonObject();
		params.putSafe(room.getId(), "ID");
		SafeJsonObject songBundle = song.toBasicJson();
		if (song.isSemi()) {
			songBundle.copyFrom(song.getSemiData());
		}
		params.putSafe(songBundle, "Song");
		params.putSafe(isSelfie, "Is_Selfie");

		sendCommand("turn_register", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (error != null) {
					String msg = error.errorMessage;
					// Error codes 7 and 9 get localized song messages, other codes keep the server
					// text.
					if (error.errorCode == 7) {
						msg = activity.getString(R.string.err_song_error);
					} else if (error.errorCode == 9) {
						msg = activity.getString(R.string.err_song_master_absent);
					}
					callback.onLoadedDetailed(new ApiError(msg, error.errorCode), null);
				} else {
					boolean accepted = result.readFlag("Is_Accept");
					// A non-master whose turn was not accepted at once gets it queued locally with
					// a fresh timestamp when the reply carries Turn; data reports the accepted
					// flag.
					if (!isMaster && !accepted) {
						if (result.hasValue("Turn")) {
							QueueEntry turn = new QueueEntry();
							turn.loadFromBundle(result.readObject("Turn"));
							turn.timestamp = System.currentTimeMillis();
							synchronized (pendingTurns) {
								pendingTurns.add(turn);
								pendingTurnsData.postValue(pendingTurns);
							}
							accepted = false;
						}
					}

					callback.onLoadedDetailed(null, SafeJsonObject.fromSingleValue("data", accepted));
				}
			}
		});

	}

	/**
	 * removes a turn.
	 * 
	 * @param turn
	 * @param callback
	 */
	public void removeTurn(final QueueEntry turn, final ResultCallback callback) {
		// The server removes the turn; the local lists change only through later pushes.
		SafeJsonObject params = SafeJsonObject.fromSingleValue("ID", room.getId());
		params.putSafe(turn.entryId, "Turn_ID");
		sendCommand("turn_remove", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				callback.onLoaded(error);
			}
		});
	}

	/**
	 * Sends the local copy of the room's points; called after each gift reply with no callback.
	 */
	void updateRoomPoints(final ResultCallback callback) {
		UserProfile user = AppConfig.getCurrentProfile().user;
		SafeJsonObject params = new SafeJsonObject();
		params.putValue("ID", room.getId());

		params.putValue("Ex_Point", room.exPoint);
		params.putValue("Ex_Point_Weekly", room.exPointWeekly);
		params.putValue("Factor_Ex_Point", room.getFactorExPoint());
		params.putValue("Event_ID", room.eventId);
		params.putValue("Point_Event", room.pointEvent);
		params.putValue("Point_Voted", room.pointVoted);
		params.putValue("abc", 2);
		sendCommand("update_room_points", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (null != callback) {
					callback.onLoaded(error);
				}
			}
		});
	}

	/**
	 * Sends the recipient's cached points and multiplier; called after each gift reply.
	 */
	void updateUserPoints(UserProfile peerUser, final ResultCallback callback) {
		SafeJsonObject params = new SafeJsonObject();
		params.putValue("ID", room.getId());

		params.putValue("peer_user_id", peerUser.getId());
		params.putValue("Event_ID", peerUser.eventId);
		params.putValue("Point_Event", peerUser.pointEvent);
		params.putValue("Point_Voted", peerUser.pointVoted);
		params.putValue("Factor_Exps", peerUser.getMultiplier());
		params.putValue("Exps", peerUser.exps);
		sendCommand("update_user_points", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (null != callback) {
					callback.onLoaded(error);
				}
			}
		});
	}

	/**
	 * On success the turn is marked and a session flag keyed by its entryId is stored, then
	 * property 5 is submitted; the callback reports success whether that submission succeeds or
	 * fails.
	 */
	public void requestHighPriority(final QueueEntry turn, final DetailedResultCallback callback) {
		SafeJsonObject params = new SafeJsonObject();
		params.putLong(getRoom().getId(), "ID");
		params.putSafe(AppConfig.getCurrentProfile().user.toSummaryJson(), "User");
		params.putStringOrRemove(turn.entryId, "Turn_ID");
		sendCommand("using_high_priority", params, new DetailedResultCallback() {
			@Override
			public void onLoadedDetailed(ApiError error, SafeJsonObject result) {
				if (error == null) {
					turn.isSetPriority = true;
					AppConfig.getSessionConfig().putBoolean(true, turn.entryId);
					ServerApi2.submitPropertyRollback(activity, 5, false, new ServerApi2.ResultCallback() {
						@Override
						public void onSuccess(int statusCode, Object result) {
							callback.onLoadedDetailed(null, null);
						}

						@Override
						public void onError(int errorCode, String error) {
							callback.onLoadedDetailed(null, null);
						}
					});
				} else {
					turn.isSetPriority = false;
					callback.onLoadedDetailed(error, result);
				}
			}
		});
	}

	/**
	 * Only stream errors are handled, turned into onError with the error_rtmp text; other stream
	 * events are ignored.
	 */
	a_2 rtmpListener = new a_2() {
		@Override
		public void onStreamError(Stream stream, String cause) {
			AppHelper.logError("ERROR ERROR ERROR: " + cause);
			listener.onError(activity.getString(R.string.error_rtmp));
		}

		@Override
		public void onStreamStarted(Stream stream) {

		}

		@Override
		public void onStreamStopped(Stream stream) {

		}

		@Override
		public void onStreamPaused(Stream stream) {

		}

		@Override
		public void onStreamResumed(Stream stream) {

		}
	};

}

// Stand-in for the live rooms' signaling server (not served): speaks the app's client_command /
// server_command invokes, carried as the RTMP client stand-in (stubs/java/a3/b_2) carries them.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The live rooms' signaling server, local. Each line on a connection is one invoke
 * {"name", "tx", "stream", "args"}. "connect" is answered at once; every app command comes as
 * client_command [name, params] and is answered with "_result" [null, null, reply] (reply
 * {"result": false, "error_msg", "error_code"} on refusal). Pushes go out as server_command
 * [null, name, params].
 * <p>
 * It keeps each room's members, song queue (pending requests and the approved turns, the head
 * singing), comments, gifts and points, and pushes the server commands the app handles: user_join,
 * user_leave, kick_user, send_comment, send_gift, turn_register, turn_approve, turns_updated,
 * turn_started, begin_your_turn, turn_ended, turn_remove, save_settings, update_room_points,
 * update_user_points, room_delete, moderator_changed. The room's MC: a member asks (register_mc, sent
 * on to the host; the host's own request is taken at once), the host accepts (approve_mc, sent on to
 * the MC); the members are told the MC's broadcast (has_mc_broadcasting: its address on this server
 * and its state) until the host or the MC ends it (kick_current_mc) or the MC leaves; user_join, save_settings and room_delete
 * change the Store's room too (who joined it; its settings; closed). A moderator of the room (Room.php 18) who
 * joins while the host is away becomes its current moderator (current_mod_info) until he leaves
 * or the host removes him (master_kick_mod). The host of a room is its owner in the Store when one is given,
 * otherwise the user who created it here or who joined with the room's own data.
 * start() binds 127.0.0.1 on a free port; url() is the address rooms give ("rtmp://host:port/live").
 */
public class RoomSignalServer {

	static final class Conn {
		final Socket socket;
		final OutputStream out;
		JsonObject user = new JsonObject();
		long userId;
		long roomId;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(JsonObject msg) {
			try {
				out.write((msg.toString() + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	static final class SignalRoom {
		final long id;
		long hostId;
		JsonObject info = new JsonObject();
		final Map<Long, Conn> members = new LinkedHashMap<>();
		final List<JsonObject> pending = new ArrayList<>();
		final List<JsonObject> approved = new ArrayList<>();
		final List<JsonObject> comments = new ArrayList<>();
		long exPoint;
		final Map<Long, Long> userExps = new HashMap<>();
		/** The current moderator (0: none): a moderator of the room who joined while its host was away. */
		long modId;
		/** The MC on air ({User, stream_id, Is_Selfie}), or null; MC requests waiting for the host, by stream id. */
		JsonObject mc;
		final Map<String, JsonObject> mcRequests = new HashMap<>();

		SignalRoom(long id) {
			this.id = id;
		}
	}

	private final ServerSocket server;
	private final Store store;
	private final Map<Long, SignalRoom> rooms = new HashMap<>();
	private volatile boolean running = true;

	private RoomSignalServer(Store store) throws IOException {
		this.store = store;
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	/** Starts a server; store (may be null) tells the hosts of the rooms. */
	public static RoomSignalServer start(Store store) {
		try {
			RoomSignalServer s = new RoomSignalServer(store);
			Thread t = new Thread(s::acceptLoop, "RoomSignalServer");
			t.setDaemon(true);
			t.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() {
		return "rtmp://127.0.0.1:" + server.getLocalPort() + "/live";
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "RoomSignalConn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		Conn conn;
		try {
			conn = new Conn(s);
		} catch (IOException e) {
			return;
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
				String name = msg.get("name").getAsString();
				int tx = msg.has("tx") ? msg.get("tx").getAsInt() : 0;
				JsonArray args = msg.has("args") ? msg.getAsJsonArray("args") : new JsonArray();
				if (name.equals("connect")) {
					reply(conn, tx, "_result", obj("code", "NetConnection.Connect.Success"));
				} else if (name.equals("client_command") && args.size() >= 1) {
					String cmd = args.get(0).getAsString();
					JsonObject params = args.size() > 1 && args.get(1).isJsonObject() ? args.get(1).getAsJsonObject() : new JsonObject();
					JsonObject result;
					synchronized (this) {
						result = handle(conn, cmd, params);
					}
					reply(conn, tx, "_result", result);
				}
			}
		} catch (Exception e) {
			// the connection ends
		} finally {
			synchronized (this) {
				leave(conn);
			}
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private JsonObject handle(Conn c, String cmd, JsonObject p) {
		switch (cmd) {
			case "handshake": {
				JsonObject r = ok();
				r.addProperty("result", false);
				r.addProperty("session_id", UUID.randomUUID().toString());
				return r;
			}
			case "login": {
				c.userId = l(p, "ID");
				c.user = new JsonObject();
				c.user.addProperty("ID", c.userId);
				copy(p, c.user, "Username", "Avatar", "Exps", "Followers", "Effect_ID_Avatar", "Effect_ID_VIP", "Effect_ID_Join");
				return ok();
			}
			case "ping": {
				JsonObject r = ok();
				r.add("time", p.get("time"));
				return r;
			}
			case "can_join_room": {
				SignalRoom room = rooms.get(l(p, "ID"));
				JsonObject r = ok();
				r.addProperty("can_join", room == null || l(room.info, "MaxUser") <= 0 || room.members.size() < l(room.info, "MaxUser"));
				return r;
			}
			case "room_create": {
				JsonObject bundle = p.has("Room") && p.get("Room").isJsonObject() ? p.getAsJsonObject("Room") : new JsonObject();
				SignalRoom room = room(l(bundle, "ID"));
				room.info = bundle;
				room.hostId = hostOf(bundle, c.userId);
				return ok();
			}
			case "user_join":
				return join(c, p);
			case "user_leave":
				leave(c);
				return ok();
			case "room_delete": {
				SignalRoom room = member(c, p);
				if (room == null || room.hostId != c.userId)
					return fail("Only the room's host can close it.", 3);
				broadcast(room, "room_delete", obj("ID", room.id), c.userId);
				store(room, r -> r.j.addProperty("State", 2));
				rooms.remove(room.id);
				for (Conn m : room.members.values())
					m.roomId = 0;
				room.members.clear();
				masterOn(room);
				return ok();
			}
			case "save_settings": {
				SignalRoom room = member(c, p);
				if (room == null || !canControl(room, c.userId))
					return fail("Only the room's host can change its settings.", 3);
				room.info = p;
				// The Store's room (what the room lists and Room.php 12 give) takes the settings too.
				store(room, r -> RoomApi.settings(p, 1, r));
				broadcast(room, "save_settings", p, c.userId);
				return ok();
			}
			case "kick_user": {
				SignalRoom room = member(c, p);
				long target = l(p.getAsJsonObject("User"), "ID");
				if (room == null || !canControl(room, c.userId))
					return fail("Only the room's host can remove members.", 3);
				Conn kicked = room.members.get(target);
				JsonObject push = new JsonObject();
				push.addProperty("ID", room.id);
				push.add("User", kicked != null ? kicked.user : p.get("User"));
				broadcast(room, "kick_user", push, -1);
				if (kicked != null)
					leave(kicked);
				return ok();
			}
			case "send_comment": {
				SignalRoom room = member(c, p);
				if (room == null)
					return fail("You are not in this room.", 4);
				room.comments.add(p);
				broadcast(room, "send_comment", p, c.userId);
				return ok();
			}
			case "send_gift": {
				SignalRoom room = member(c, p);
				if (room == null)
					return fail("You are not in this room.", 4);
				room.comments.add(p);
				JsonObject present = p.has("Present") && p.get("Present").isJsonObject() ? p.getAsJsonObject("Present") : new JsonObject();
				long quantity = Math.max(1, l(p, "Quantity"));
				long points = quantity * Math.max(1, l(present, "Diamonds") + l(present, "Beans"));
				room.exPoint += points;
				long peer = l(p, "peer_user_id");
				room.userExps.merge(peer, points, Long::sum);
				broadcast(room, "send_gift", p, c.userId);
				return ok();
			}
			case "update_room_points": {
				SignalRoom room = member(c, p);
				if (room == null)
					return fail("You are not in this room.", 4);
				JsonObject push = new JsonObject();
				push.addProperty("ID", room.id);
				push.addProperty("Ex_Point", room.exPoint);
				push.addProperty("Ex_Point_Weekly", room.exPoint);
				broadcast(room, "update_room_points", push, -1);
				return push;
			}
			case "update_user_points": {
				SignalRoom room = member(c, p);
				if (room == null)
					return fail("You are not in this room.", 4);
				long id = l(p, "peer_user_id");
				JsonObject push = new JsonObject();
				push.addProperty("ID", id);
				push.addProperty("Exps", room.userExps.getOrDefault(id, 0L));
				broadcast(room, "update_user_points", push, -1);
				return push;
			}
			case "master_kick_mod": {
				SignalRoom room = member(c, p);
				if (room == null || room.hostId != c.userId)
					return fail("Only the room's host can remove the moderator.", 3);
				setModerator(room, 0);
				return ok();
			}
			case "turn_register":
				return registerTurn(c, p);
			case "register_mc": {
				SignalRoom room = member(c, p);
				if (room == null)
					return fail("You are not in this room.", 4);
				if (room.mc != null)
					return fail("This room has an MC already.", 302);
				JsonObject mc = new JsonObject();
				mc.addProperty("ID", room.id);
				mc.add("User", c.user);
				mc.addProperty("stream_id", "mc_" + UUID.randomUUID());
				mc.addProperty("Is_Selfie", p.has("Is_Selfie") && truthy(p.get("Is_Selfie")));
				JsonObject r = ok();
				r.add("stream_id", mc.get("stream_id"));
				r.addProperty("Is_Accept", canControl(room, c.userId));
				if (canControl(room, c.userId)) {
					startMc(room, mc);
				} else {
					room.mcRequests.put(s(mc, "stream_id"), mc);
					Conn host = room.members.get(room.hostId);
					if (host != null)
						push(host, "register_mc", mc);
				}
				return r;
			}
			case "approve_mc": {
				SignalRoom room = member(c, p);
				if (room == null || !canControl(room, c.userId))
					return fail("Only the room's host can choose the MC.", 3);
				JsonObject mc = room.mcRequests.remove(s(p, "stream_id"));
				Conn peer = mc == null ? null : room.members.get(l(mc.getAsJsonObject("User"), "ID"));
				if (peer == null || room.mc != null)
					return fail("The MC is busy or left the room now.", 302);
				push(peer, "approve_mc", mc);
				startMc(room, mc);
				return ok();
			}
			case "has_mc_broadcasting": {
				SignalRoom room = member(c, p);
				if (room == null)
					return fail("You are not in this room.", 4);
				return room.mc == null ? ok() : broadcastState(room, true);
			}
			case "kick_current_mc": {
				SignalRoom room = member(c, p);
				if (room == null || !canControl(room, c.userId) && !isMc(room, c.userId))
					return fail("Only the room's host or its MC can end the MC.", 3);
				stopMc(room);
				return ok();
			}
			case "turn_approve": {
				SignalRoom room = member(c, p);
				if (room == null || !canControl(room, c.userId))
					return fail("Only the room's host can approve songs.", 3);
				String turnId = s(p.getAsJsonObject("Turn"), "ID");
				boolean accept = p.has("Is_Accept") && truthy(p.get("Is_Accept"));
				JsonObject turn = take(room.pending, turnId);
				if (turn == null)
					return fail("This song request is no longer waiting.", 5);
				JsonObject push = new JsonObject();
				push.addProperty("ID", room.id);
				push.addProperty("Turn_ID", turnId);
				push.addProperty("Is_Accept", accept);
				broadcast(room, "turn_approve", push, -1);
				if (accept)
					queue(room, turn);
				return ok();
			}
			case "turn_move": {
				SignalRoom room = member(c, p);
				if (room == null || !canControl(room, c.userId))
					return fail("Only the room's host can reorder songs.", 3);
				JsonObject turn = take(room.approved, s(p, "Turn_ID"));
				if (turn == null)
					return fail("This song is no longer queued.", 5);
				int to = (int) Math.max(1, Math.min(room.approved.size(), l(p, "To_Index")));
				room.approved.add(Math.min(to, room.approved.size()), turn);
				turnsUpdated(room);
				return ok();
			}
			case "turn_remove": {
				SignalRoom room = member(c, p);
				if (room == null)
					return fail("You are not in this room.", 4);
				String turnId = s(p, "Turn_ID");
				JsonObject turn = find(room.approved, turnId);
				if (turn == null)
					turn = find(room.pending, turnId);
				if (turn == null)
					return fail("This song is no longer queued.", 5);
				if (l(turn.getAsJsonObject("User"), "ID") != c.userId && !canControl(room, c.userId))
					return fail("You cannot remove this song.", 3);
				boolean wasHead = !room.approved.isEmpty() && room.approved.get(0) == turn;
				room.approved.remove(turn);
				room.pending.remove(turn);
				JsonObject push = new JsonObject();
				push.addProperty("ID", room.id);
				push.add("Turn", turn);
				push.addProperty("remove_user", c.userId);
				broadcast(room, "turn_remove", push, -1);
				turnsUpdated(room);
				if (wasHead)
					startHead(room);
				return ok();
			}
			case "turn_ended": {
				SignalRoom room = member(c, p);
				if (room == null)
					return fail("You are not in this room.", 4);
				String turnId = s(p, "Turn_ID");
				if (room.approved.isEmpty() || !turnId.equals(s(room.approved.get(0), "ID")))
					return ok();
				JsonObject turn = room.approved.remove(0);
				JsonObject push = new JsonObject();
				push.addProperty("ID", room.id);
				push.addProperty("Turn_ID", turnId);
				push.add("Turn", turn);
				push.addProperty("end_reason", l(p, "end_reason"));
				broadcast(room, "turn_ended", push, -1);
				turnsUpdated(room);
				startHead(room);
				return ok();
			}
			default:
				return fail("Unknown command " + cmd, 1);
		}
	}

	private JsonObject join(Conn c, JsonObject p) {
		long roomId = l(p, "ID");
		if (c.roomId != 0 && c.roomId != roomId)
			leave(c);
		SignalRoom room = room(roomId);
		if (p.has("User") && p.get("User").isJsonObject()) {
			JsonObject user = p.getAsJsonObject("User").deepCopy();
			user.remove("Token");
			c.user = user;
			c.userId = l(user, "ID");
		}
		if (p.has("Room") && p.get("Room").isJsonObject()) {
			room.info = p.getAsJsonObject("Room");
			room.hostId = hostOf(room.info, c.userId);
		}
		boolean first = !room.members.containsKey(c.userId);
		room.members.put(c.userId, c);
		store(room, r -> r.joined.add(c.userId));
		c.roomId = roomId;
		masterOn(room);
		if (first)
			broadcast(room, "user_join", userPush(room, c), c.userId);
		if (room.modId == 0 && !room.members.containsKey(room.hostId) && storeMods(room).contains(c.userId))
			setModerator(room, c.userId);

		JsonObject r = ok();
		JsonArray users = new JsonArray();
		for (Conn m : room.members.values())
			users.add(m.user);
		r.add("Users_Joined", users);
		r.add("Turns_Approved", array(room.approved));
		r.addProperty("master_in_room", room.members.containsKey(room.hostId));
		r.add("Room_Infos", room.info);
		if (room.modId != 0)
			r.add("current_mod_info", room.members.get(room.modId).user);
		return r;
	}

	private void leave(Conn c) {
		if (c.roomId == 0)
			return;
		SignalRoom room = rooms.get(c.roomId);
		c.roomId = 0;
		if (room == null || room.members.get(c.userId) != c)
			return;
		room.members.remove(c.userId);
		masterOn(room);
		broadcast(room, "user_leave", userPush(room, c), c.userId);
		if (room.modId == c.userId)
			setModerator(room, 0);
		if (isMc(room, c.userId))
			stopMc(room);
		// The singer leaving ends the song.
		if (!room.approved.isEmpty() && l(room.approved.get(0).getAsJsonObject("User"), "ID") == c.userId) {
			JsonObject turn = room.approved.remove(0);
			JsonObject push = new JsonObject();
			push.addProperty("ID", room.id);
			push.addProperty("Turn_ID", s(turn, "ID"));
			push.add("Turn", turn);
			push.addProperty("end_reason", 2);
			broadcast(room, "turn_ended", push, -1);
			turnsUpdated(room);
			startHead(room);
		}
	}

	private JsonObject registerTurn(Conn c, JsonObject p) {
		SignalRoom room = member(c, p);
		if (room == null)
			return fail("You are not in this room.", 4);
		if (!room.members.containsKey(room.hostId) && room.hostId != c.userId)
			return fail("The room's host is not in the room.", 9);
		JsonObject turn = new JsonObject();
		turn.addProperty("ID", UUID.randomUUID().toString());
		turn.add("User", c.user);
		turn.add("Song", p.has("Song") ? p.get("Song") : new JsonObject());
		turn.addProperty("Is_Selfie", p.has("Is_Selfie") && truthy(p.get("Is_Selfie")));
		turn.addProperty("Is_Set_Priority", false);
		JsonObject r = ok();
		// The host's own songs, and every song in a room whose host does not check songs, go
		// straight into the queue; other requests wait for the host.
		boolean verify = room.info.has("Is_Check_Song") && truthy(room.info.get("Is_Check_Song"));
		if (canControl(room, c.userId) || !verify) {
			r.addProperty("Is_Accept", true);
			queue(room, turn);
		} else {
			r.addProperty("Is_Accept", false);
			r.add("Turn", turn);
			room.pending.add(turn);
			Conn host = room.members.get(room.hostId);
			if (host != null)
				push(host, "turn_register", turn);
		}
		return r;
	}

	/** Appends an approved turn; if nobody is singing it starts at once. */
	private void queue(SignalRoom room, JsonObject turn) {
		room.approved.add(turn);
		JsonObject push = new JsonObject();
		push.addProperty("ID", room.id);
		push.add("Turn", turn);
		Conn singer = room.members.get(l(turn.getAsJsonObject("User"), "ID"));
		if (singer != null)
			push(singer, "turn_register_success", push);
		turnsUpdated(room);
		if (room.approved.size() == 1)
			startHead(room);
	}

	private void startHead(SignalRoom room) {
		if (room.approved.isEmpty())
			return;
		JsonObject turn = room.approved.get(0);
		JsonObject push = new JsonObject();
		push.addProperty("ID", room.id);
		push.add("Turn", turn);
		broadcast(room, "turn_started", push, -1);
		Conn singer = room.members.get(l(turn.getAsJsonObject("User"), "ID"));
		if (singer != null)
			push(singer, "begin_your_turn", obj("Turn_ID", s(turn, "ID")));
	}

	private void turnsUpdated(SignalRoom room) {
		JsonObject push = new JsonObject();
		push.addProperty("ID", room.id);
		push.add("Turns_Approved", array(room.approved));
		broadcast(room, "turns_updated", push, -1);
	}

	/** The MC goes on air: the other members are told the broadcast. */
	private void startMc(SignalRoom room, JsonObject mc) {
		room.mc = mc;
		broadcast(room, "has_mc_broadcasting", broadcastState(room, true), l(mc.getAsJsonObject("User"), "ID"));
	}

	/** The MC goes off air: the members, the MC too, are told. */
	private void stopMc(SignalRoom room) {
		if (room.mc == null)
			return;
		JsonObject state = broadcastState(room, false);
		room.mc = null;
		broadcast(room, "has_mc_broadcasting", state, -1);
	}

	/** The MC's broadcast: its stream on this server (the room's address and the stream id), the MC and whether it is on. */
	private JsonObject broadcastState(SignalRoom room, boolean on) {
		JsonObject state = room.mc.deepCopy();
		state.addProperty("result", true);
		state.addProperty("broadcast_url", url() + "/" + s(room.mc, "stream_id"));
		state.addProperty("broadcast_state", on);
		return state;
	}

	private JsonObject userPush(SignalRoom room, Conn c) {
		JsonObject push = new JsonObject();
		push.addProperty("ID", room.id);
		push.add("User", c.user);
		return push;
	}

	private SignalRoom room(long id) {
		SignalRoom room = rooms.get(id);
		if (room == null) {
			room = new SignalRoom(id);
			if (store != null) {
				synchronized (store) {
					Store.Room r = store.rooms.get(id);
					if (r != null)
						room.hostId = r.owner;
				}
			}
			rooms.put(id, room);
		}
		return room;
	}

	/** Changes the Store's room, when there is one. */
	private void store(SignalRoom room, java.util.function.Consumer<Store.Room> change) {
		if (store != null) {
			synchronized (store) {
				Store.Room r = store.rooms.get(room.id);
				if (r != null)
					change.accept(r);
			}
		}
	}

	/** Tells the Store whether the room's host is in it and how many are (the room's Is_Master_On, Count_Joining). */
	private void masterOn(SignalRoom room) {
		store(room, r -> {
			r.masterOn = room.members.containsKey(room.hostId);
			r.joining = room.members.size();
		});
	}

	/** Whether userId is the room's MC. */
	private static boolean isMc(SignalRoom room, long userId) {
		return room.mc != null && l(room.mc.getAsJsonObject("User"), "ID") == userId;
	}

	/** The room named by params "ID" if this connection is in it. */
	private SignalRoom member(Conn c, JsonObject p) {
		long id = p.has("ID") ? l(p, "ID") : c.roomId;
		SignalRoom room = rooms.get(id);
		return room != null && room.members.get(c.userId) == c ? room : null;
	}

	/** Makes userId (0: nobody) the room's current moderator and tells the room (moderator_changed). */
	private void setModerator(SignalRoom room, long userId) {
		room.modId = userId;
		JsonObject push = new JsonObject();
		push.addProperty("ID", room.id);
		push.add("User", userId != 0 ? room.members.get(userId).user : obj("ID", 0));
		broadcast(room, "moderator_changed", push, -1);
	}

	/** The room's moderators as the Store keeps them (Room.php 18). */
	private List<Long> storeMods(SignalRoom room) {
		if (store == null)
			return new ArrayList<>();
		synchronized (store) {
			Store.Room r = store.rooms.get(room.id);
			return r != null ? new ArrayList<>(r.mods) : new ArrayList<>();
		}
	}

	/** The host and the room's moderators (Mod_Ids, or the Store's) run the room. */
	private boolean canControl(SignalRoom room, long userId) {
		if (room.hostId == userId || storeMods(room).contains(userId))
			return true;
		if (room.info.has("Mod_Ids") && room.info.get("Mod_Ids").isJsonArray()) {
			for (JsonElement id : room.info.getAsJsonArray("Mod_Ids")) {
				try {
					if ((long) id.getAsDouble() == userId)
						return true;
				} catch (RuntimeException ignored) {
				}
			}
		}
		return false;
	}

	/** The room's own data names its host (User); otherwise the sender is taken as host. */
	private static long hostOf(JsonObject roomBundle, long sender) {
		long host = roomBundle.has("User") && roomBundle.get("User").isJsonObject() ? l(roomBundle.getAsJsonObject("User"), "ID") : 0;
		return host > 0 ? host : sender;
	}

	private void broadcast(SignalRoom room, String name, JsonObject params, long exceptUser) {
		for (Conn m : new ArrayList<>(room.members.values())) {
			if (m.userId != exceptUser)
				push(m, name, params);
		}
	}

	private static void push(Conn c, String name, JsonObject params) {
		JsonObject msg = new JsonObject();
		msg.addProperty("name", "server_command");
		msg.addProperty("tx", 0);
		msg.addProperty("stream", 1);
		JsonArray args = new JsonArray();
		args.add(JsonNull.INSTANCE);
		args.add(name);
		args.add(params);
		msg.add("args", args);
		c.send(msg);
	}

	private static void reply(Conn c, int tx, String name, JsonObject result) {
		JsonObject msg = new JsonObject();
		msg.addProperty("name", name);
		msg.addProperty("tx", tx);
		msg.addProperty("stream", 0);
		JsonArray args = new JsonArray();
		args.add(JsonNull.INSTANCE);
		args.add(JsonNull.INSTANCE);
		args.add(result);
		msg.add("args", args);
		c.send(msg);
	}

	private static JsonObject ok() {
		JsonObject r = new JsonObject();
		r.addProperty("result", true);
		return r;
	}

	private static JsonObject fail(String message, int code) {
		JsonObject r = new JsonObject();
		r.addProperty("result", false);
		r.addProperty("error_msg", message);
		r.addProperty("error_code", code);
		return r;
	}

	private static JsonObject obj(String key, Object value) {
		JsonObject o = new JsonObject();
		if (value instanceof Number)
			o.addProperty(key, (Number) value);
		else
			o.addProperty(key, String.valueOf(value));
		return o;
	}

	private static JsonArray array(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items)
			a.add(o);
		return a;
	}

	private static JsonObject find(List<JsonObject> turns, String turnId) {
		for (JsonObject t : turns)
			if (turnId.equals(s(t, "ID")))
				return t;
		return null;
	}

	private static JsonObject take(List<JsonObject> turns, String turnId) {
		JsonObject t = find(turns, turnId);
		if (t != null)
			turns.remove(t);
		return t;
	}

	private static void copy(JsonObject from, JsonObject to, String... keys) {
		for (String k : keys)
			if (from.has(k))
				to.add(k, from.get(k));
	}

	/** Numbers arrive as AMF numbers (doubles) or as text. */
	static long l(JsonObject o, String key) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull())
			return 0;
		JsonElement e = o.get(key);
		try {
			return (long) e.getAsDouble();
		} catch (RuntimeException ex) {
			try {
				return Long.parseLong(e.getAsString().trim());
			} catch (RuntimeException ex2) {
				return 0;
			}
		}
	}

	static String s(JsonObject o, String key) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull())
			return "";
		return o.get(key).getAsString();
	}

	static boolean truthy(JsonElement e) {
		if (e == null || e.isJsonNull())
			return false;
		try {
			if (e.getAsJsonPrimitive().isBoolean())
				return e.getAsBoolean();
			return e.getAsDouble() != 0;
		} catch (RuntimeException ex) {
			return "true".equalsIgnoreCase(e.getAsString());
		}
	}
}

// Stand-in for the app's server (not served): live rooms, and the older song search/list calls of ServerApi.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.server.Store.Room;
import stubs.server.Store.User;

import static stubs.server.Call.check;
import static stubs.server.Call.fail;

/**
 * Room.php (ServerApi's live-room calls: lists answer rooms in Result, an array, with Next),
 * Search.php 10 and LiveStream.php 5 (songs in List).
 */
final class RoomApi {
	static final long OPEN_SECONDS = 180 * 60;
	static final String[][] KEYS = {{"name", "Name"}, {"thumbnail", "Thumbnail"}, {"url", "Url"}, {"ref_id", "Ref_ID"}, {"description", "Description"},
			{"is_selfie", "Is_Selfie"}, {"password", "Password"}, {"is_free_activity", "Is_Free_Activity"}, {"is_check_song", "Is_Check_Song"},
			{"song_reg_max", "Song_Reg_Max"}, {"diamonds_join", "Diamonds_Join"}, {"is_auto_renewal", "Is_Auto_Renewal"},
			{"diamonds_renewal", "Diamonds_Renewal"}, {"mod_enable", "Mod_Enable"}};

	private RoomApi() {
	}

	static void register(Map<String, Call.Handler> r) {
		String m = "Room.php#";
		r.put(m + 1, c -> {
			User me = c.me();
			check(c.st.openRoom(me.id) == null, "You already have an open room.");
			check(!c.text("name").isEmpty(), "The room needs a name.");
			ShopApi.pay(c, Math.max(0, c.i("diamonds_create")));
			Room room = new Room();
			room.id = c.st.newId();
			room.owner = me.id;
			settings(c, room);
			room.j.addProperty("Password", Codec.decode(room.j.get("Password").getAsString())); // the app sends it in the body's encoding
			room.j.addProperty("Created_Time", Store.now());
			room.j.addProperty("Expired_Time", Store.now() + OPEN_SECONDS);
			room.j.addProperty("State", 1);
			room.j.addProperty("Max_User", 10);
			room.j.addProperty("Diamonds_Create", c.i("diamonds_create"));
			room.joined.add(me.id);
			c.st.rooms.put(room.id, room);
			c.result(c.st.roomJson(room));
		});
		r.put(m + 2, c -> {
			User me = c.me();
			Room room = room(c);
			if (room.owner == me.id) {
				room.j.addProperty("State", 2);
				return;
			}
			check(c.st.isOpen(room), "This room is closed.");
			check(!c.st.users.get(room.owner).blocked.contains(me.id), "You cannot join this room.");
			if (room.joined.add(me.id))
				ShopApi.pay(c, room.j.get("Diamonds_Join").getAsInt());
		});
		r.put(m + 3, c -> {
			Room room = own(c);
			settings(c, room);
			c.result(c.st.roomJson(room));
		});
		r.put(m + 5, c -> {
			Room room = room(c);
			check(room.joined.contains(c.me().id), "Join the room first.");
			for (long id : c.ids("f_ids"))
				c.st.notify(id, c.me().id, 40, c.st.roomJson(room), c.me().p.get("Username").getAsString() + " invites you to " + room.j.get("Name").getAsString());
		});
		r.put(m + 6, c -> {
			String k = c.text("key").toLowerCase(Locale.ROOT);
			rooms(c, x -> x.j.get("Name").getAsString().toLowerCase(Locale.ROOT).contains(k), newest());
		});
		r.put(m + 7, c -> {
			Room room = own(c);
			int price = c.i("diamonds_renewal") > 0 ? c.i("diamonds_renewal") : room.j.get("Diamonds_Renewal").getAsInt();
			ShopApi.pay(c, price);
			long from = Math.max(Store.now(), room.j.get("Expired_Time").getAsLong());
			room.j.addProperty("Expired_Time", from + OPEN_SECONDS);
			room.j.addProperty("State", 1);
			c.result(c.st.roomJson(room));
		});
		r.put(m + 9, c -> rooms(c, x -> true, Comparator.comparingInt(x -> -x.joined.size())));
		r.put(m + 10, c -> rooms(c, x -> c.me().blocked.contains(x.owner), newest()));
		r.put(m + 11, c -> rooms(c, x -> x.joined.contains(c.me().id) && x.owner != c.me().id, newest()));
		r.put(m + 12, c -> {
			Room room = room(c);
			check(c.st.isOpen(room) || (c.user != null && room.owner == c.user.id), "This room is closed.");
			c.result(c.st.roomJson(room));
		});
		r.put(m + 15, c -> rooms(c, x -> c.me().following.containsKey(x.owner), newest()));
		r.put(m + 16, c -> rooms(c, x -> true, newest()));
		r.put(m + 18, c -> {
			Room room = own(c);
			check(room.j.get("Mod_Enable").getAsBoolean(), "Moderators are off in this room.");
			List<Long> mods = c.ids("mod_ids");
			for (long id : mods)
				if (!room.mods.contains(id))
					c.st.notify(id, room.owner, 41, c.st.roomJson(room), null);
			room.mods.clear();
			room.mods.addAll(mods);
		});
		r.put(m + 19, c -> {
			Room room = room(c);
			JsonArray users = new JsonArray();
			room.joined.stream().map(c.st.users::get).filter(Objects::nonNull).forEach(u -> users.add(c.st.userJson(u, c.user, false)));
			c.result(users);
		});

		r.put("Search.php#10", c -> c.page(ContentApi.songs(c, ContentApi.songMatch(c.text("key")), ContentApi.byName())));
		r.put("LiveStream.php#5", c -> c.page(ContentApi.songs(c, x -> true, Comparator.comparingDouble(x -> -x.get("Play").getAsDouble()))));
	}

	static Comparator<Room> newest() {
		return Comparator.comparingLong(x -> -x.id);
	}

	static Room room(Call c) {
		Room room = c.st.rooms.get(c.l("room_id"));
		if (room == null)
			fail(2, "This room does not exist.");
		return room;
	}

	static Room own(Call c) {
		Room room = room(c);
		check(room.owner == c.me().id, "This is not your room.");
		return room;
	}

	static void settings(Call c, Room room) {
		settings(c.b, 0, room);
	}

	/** The settings in values, named as in KEYS' column col (0: Room.php's, 1: the room's own data, save_settings). */
	static void settings(JsonObject values, int col, Room room) {
		for (String[] k : KEYS) {
			JsonElement v = values.get(k[col]);
			if (v != null && !v.isJsonNull())
				room.j.add(k[1], v);
			else if (!room.j.has(k[1]))
				room.j.addProperty(k[1], k[1].startsWith("Is_") || k[1].endsWith("_Enable") ? "false" : "");
		}
		for (String k : new String[]{"Is_Selfie", "Is_Free_Activity", "Is_Check_Song", "Is_Auto_Renewal", "Mod_Enable"})
			room.j.addProperty(k, room.j.get(k).getAsString().equals("true") || room.j.get(k).getAsString().equals("1"));
		for (String k : new String[]{"Song_Reg_Max", "Diamonds_Join", "Diamonds_Renewal"})
			room.j.addProperty(k, room.j.get(k).getAsString().isEmpty() ? 0 : (int) room.j.get(k).getAsDouble());
	}

	/** A page of open rooms, in Result (the array ServerApi reads), with Next. */
	static void rooms(Call c, Predicate<Room> which, Comparator<Room> order) {
		List<JsonObject> all = c.st.rooms.values().stream().filter(c.st::isOpen).filter(which).sorted(order).map(c.st::roomJson).collect(Collectors.toList());
		c.page(all);
		c.out.add("Result", c.out.remove("List"));
	}
}

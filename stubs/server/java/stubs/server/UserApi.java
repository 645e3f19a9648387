// Stand-in for the app's server (not served): accounts, user actions, friends, blocks, feed, notifications.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.server.Store.Note;
import stubs.server.Store.Rec;
import stubs.server.Store.User;

import static stubs.server.Call.check;
import static stubs.server.Call.fail;

/** User.php, Action.php, Friend.php, Block.php, Feed.php and Notify.php (table at the top of ServerApi2). */
final class UserApi {
	static final int EMAIL_LOGIN = 1, CARD_PRICE = 5;
	static final Set<String> OWN_KEYS = new HashSet<>(Arrays.asList("ID", "Token", "Type", "Identifier", "Diamonds", "Exps", "Beans", "Point",
			"Point_Received", "Diamonds_Donated", "Beans_Donated", "Followers", "Following", "Records", "Like", "Is_Subscripted", "Subscripted_Type",
			"Subscripted_Expire", "Fame_ID", "Fame_Title", "Flying_Message_Frees", "Free_Post_Card", "Is_Blocked", "Block"));

	private UserApi() {
	}

	static void register(Map<String, Call.Handler> r) {
		String u = "User.php#";
		r.put(u + 1, UserApi::signIn);
		r.put(u + 2, UserApi::signUp);
		r.put(u + 3, c -> c.me().token = UUID.randomUUID().toString());
		r.put(u + 4, UserApi::resetPassword);
		r.put(u + 5, c -> {
			User me = c.me();
			check(Objects.equals(me.password, c.s("old_password")), "The current password is wrong.");
			check(c.text("new_password").length() >= 6, "The new password must have at least 6 characters.");
			me.password = c.s("new_password");
		});
		r.put(u + 6, c -> {
			User target = c.userArg("f_id");
			if (c.user != null && c.user.id != target.id) {
				c.user.viewed.remove(target.id);
				c.user.viewed.add(target.id);
			}
			c.result(c.st.userJson(target, c.user, false));
		});
		r.put(u + 7, c -> {
			copyKeys(c.o("profile"), c.me().p);
			c.result(c.st.userJson(c.me(), c.me(), true));
		});
		r.put(u + 8, c -> c.me().p.addProperty("Avatar", c.text("avatar")));
		r.put(u + 9, c -> c.me().p.addProperty("Cover", c.text("cover")));
		r.put(u + 10, c -> c.me().p.addProperty("Status", c.text("status")));
		r.put(u + 11, c -> c.me().p.addProperty("Language_Code", c.text("l_code_song")));
		r.put(u + 12, c -> {
			JsonObject info = new JsonObject();
			info.addProperty("Server_Time", Store.time(Store.now()));
			info.addProperty("Country_Code", c.s("c_code") != null ? c.s("c_code") : "");
			info.addProperty("Device_Name", c.text("device_name"));
			info.addProperty("Os_Version", c.text("os_version"));
			info.addProperty("Signed_In", c.user != null);
			c.result(info);
		});
		r.put(u + 13, c -> {
			c.me().p.addProperty("Latitude", c.d("latitude"));
			c.me().p.addProperty("Longitude", c.d("longitude"));
		});
		r.put(u + 14, c -> {
			c.me().p.addProperty("Device_Token", c.text("device_token"));
			c.me().p.addProperty("Platform", c.i("platform"));
		});
		r.put(u + 15, c -> copyKeys(c.o("settings"), c.me().p));
		r.put(u + 16, c -> c.me().p.addProperty("Location_Off", c.f("location_off")));
		r.put(u + 17, c -> c.me().p.add("Config_Notification", c.o("config")));
		r.put(u + 18, c -> c.me().p.add("Config_Activites", c.o("config")));
		r.put(u + 19, c -> c.result(c.st.userJson(c.me(), c.me(), true)));
		r.put(u + 20, c -> {
			JsonObject info = c.o("info");
			check(info.has("Fullname") && info.has("Tel"), "Please enter your full name and phone number.");
			check(info.has("Password") && info.get("Password").getAsString().length() == 4, "The redeem password must have 4 digits.");
			c.me().p.add("Redeem_Info", info);
		});
		r.put(u + 100, c -> {
			List<String> photos = c.strings("photos");
			check(!photos.isEmpty(), "No photo was sent.");
			JsonArray a = new JsonArray();
			photos.forEach(a::add);
			c.me().p.add("Photos", a);
			c.me().p.addProperty("Avatar", photos.get(0));
		});
		r.put(u + 104, c -> {
			check(!c.text("name").isEmpty(), "The song name must not be empty.");
			JsonObject req = new JsonObject();
			req.addProperty("Name", c.text("name"));
			req.addProperty("Artist", c.text("artist"));
			req.addProperty("User_ID", c.me().id);
			c.st.songRequests.add(req);
		});

		// Action.php: the type is the action code
		for (int action = 1; action <= 30; action++) {
			final int code = action;
			r.put("Action.php#" + action, c -> action(c, code));
		}

		String f = "Friend.php#";
		r.put(f + 1, c -> {
			JsonArray ids = new JsonArray();
			c.me().following.keySet().forEach(ids::add);
			c.out.add("List", ids);
		});
		r.put(f + 2, c -> {
			int vip = vipLevel(c.me());
			c.list(c.st.hvProperties.stream().map(p -> {
				JsonObject o = p.deepCopy();
				o.addProperty("Enable", vip >= p.get("Level").getAsInt());
				o.addProperty("Value", vip >= p.get("Level").getAsInt() ? "On" : "VIP " + p.get("Level").getAsInt());
				return o;
			}).collect(Collectors.toList()));
		});
		r.put(f + 3, c -> c.after(memberships(c, c.userArg("f_id").following.keySet())));
		r.put(f + 4, c -> c.after(memberships(c, c.st.followers(c.userArg("f_id").id))));
		r.put(f + 5, c -> c.page(memberships(c, c.st.followers(c.userArg("f_id").id))));
		r.put(f + 6, c -> c.page(users(c, matching(c.text("key")))));
		r.put(f + 7, c -> c.page(users(c, matching(c.text("key")))));
		r.put(f + 8, c -> c.page(nearby(c, c.st.num(c.me().p, "Latitude"), c.st.num(c.me().p, "Longitude"), Double.MAX_VALUE, c.text("key"))));
		r.put(f + 9, c -> {
			List<Long> ids = new ArrayList<>(c.me().viewed);
			Collections.reverse(ids);
			c.page(ids.stream().map(c.st.users::get).filter(Objects::nonNull).filter(matching(c.text("key")))
					.map(x -> c.st.userJson(x, c.user, false)).collect(Collectors.toList()));
		});
		r.put(f + 10, c -> c.page(nearby(c, c.d("latitude"), c.d("longitude"), c.d("distance") > 0 ? c.d("distance") : 50, "")));
		r.put(f + 11, c -> c.page(idsToUsers(c, friends(c.st, c.me()))));
		r.put(f + 12, c -> {
			User me = c.me();
			c.page(users(c, x -> x.id != me.id && !me.following.containsKey(x.id) && !me.blocked.contains(x.id)).stream()
					.sorted(Comparator.comparingLong(o -> -o.get("Followers").getAsLong())).collect(Collectors.toList()));
		});
		r.put(f + 13, c -> {
			List<String> ids = c.strings("identifiers");
			c.list(users(c, x -> x.identifier != null && ids.contains(x.identifier)));
		});
		r.put(f + 15, c -> {
			List<JsonObject> all = ranking(c, 0, 0);
			c.list(all.subList(0, Math.min(10, all.size())));
			List<JsonObject> random = new ArrayList<>(all);
			Collections.shuffle(random);
			JsonArray a = new JsonArray();
			random.stream().limit(5).forEach(a::add);
			c.out.add("Random", a);
		});
		r.put(f + 16, c -> c.page(ranking(c, c.i("rank_type"), c.i("sub_type"))));

		String b = "Block.php#";
		r.put(b + 1, c -> block(c, c.userArg("blocker_id"), c.f("blocked")));
		// whether the user blocker_id has blocked the caller (checked before commenting, chatting, duets)
		r.put(b + 3, c -> c.result(c.userArg("blocker_id").blocked.contains(c.me().id)));
		r.put(b + 4, c -> c.page(idsToUsers(c, c.me().blocked)));

		r.put("Feed.php#1", UserApi::feed);
		r.put("Feed.php#2", c -> c.me().activitiesCleared = c.st.newId());

		String n = "Notify.php#";
		r.put(n + 1, c -> {
			User me = c.me();
			// gift notices (1001) are left to Notify.php 5, which the app asks for the ones newer than its newest
			List<Note> mine = notes(c, x -> x.type != 1001);
			c.put("Count", mine.stream().filter(x -> x.id > me.lastNotify).count());
			if (!mine.isEmpty())
				me.lastNotify = Math.max(me.lastNotify, mine.get(0).id);
			older(c, mine);
		});
		r.put(n + 2, c -> older(c, notes(c, x -> x.type == 21 || x.type == 22)));
		r.put(n + 3, c -> c.put("Count", notes(c, x -> x.id > c.l("from_id")).size()));
		r.put(n + 4, c -> older(c, notes(c, x -> x.type == 22)));
		// the gift notices newer than from_id, the newest one the app holds (0: none held yet, the newest page)
		r.put(n + 5, c -> c.page(notes(c, x -> x.type == 1001 && x.id > c.l("from_id")).stream().map(c.st::noteJson).collect(Collectors.toList()), 0));
		r.put(n + 6, c -> c.list(c.st.banners));
		r.put(n + 7, c -> c.list(c.st.floatingBanners.stream().filter(x -> x.get("Place").getAsInt() == c.i("place")).collect(Collectors.toList())));
	}

	// ---------------------------------------------------------------- accounts

	static void signIn(Call c) {
		Store st = c.st;
		User u;
		if (c.i("login_type") == EMAIL_LOGIN || (c.text("identifier").isEmpty() && !c.text("email").isEmpty())) {
			u = st.userByEmail(c.text("email"));
			if (u == null || u.loginType != EMAIL_LOGIN || !Objects.equals(u.password, c.s("password")))
				fail(2, "The e-mail or the password is wrong.");
		} else {
			String id = c.text("identifier");
			check(!id.isEmpty(), "Sign-in failed: no account identifier.");
			u = st.users.values().stream().filter(x -> id.equals(x.identifier) && x.loginType == c.i("login_type")).findFirst().orElse(null);
			if (u == null) {
				String name = c.text("username").isEmpty() ? "Singer" + (st.users.size() + 1) : c.text("username");
				u = st.addUser(c.text("email").isEmpty() ? null : c.text("email"), null, name);
				u.identifier = id;
				u.loginType = c.i("login_type");
				st.users.get(u.id).p.addProperty("Is_New", true);
				u.p.addProperty("Language_Code", ""); // none until the user picks one
			} else {
				u.p.addProperty("Is_New", false);
			}
		}
		u.token = UUID.randomUUID().toString();
		c.result(st.userJson(u, u, true));
	}

	static void signUp(Call c) {
		String email = c.text("email");
		check(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "The e-mail address is not valid.");
		check(c.text("password").length() >= 6, "The password must have at least 6 characters.");
		check(c.st.userByEmail(email) == null, "This e-mail address is already registered.");
		String name = c.text("username").isEmpty() ? email.substring(0, email.indexOf('@')) : c.text("username");
		User u = c.st.addUser(email, c.s("password"), name);
		u.loginType = EMAIL_LOGIN;
		u.p.addProperty("Is_New", true);
		u.p.addProperty("Language_Code", ""); // none until the user picks one
		if (!c.text("birthday").isEmpty())
			u.p.addProperty("Birthday_Full", c.text("birthday"));
		if (!c.text("avatar").isEmpty())
			u.p.addProperty("Avatar", c.text("avatar"));
		c.result(c.st.userJson(u, u, true));
	}

	static void resetPassword(Call c) {
		User u = c.st.userByEmail(c.text("email"));
		check(u != null && u.loginType == EMAIL_LOGIN, "No account uses this e-mail address.");
		u.password = UUID.randomUUID().toString().substring(0, 8);
		JsonObject mail = new JsonObject();
		mail.addProperty("To", u.email);
		mail.addProperty("Text", "Your new password: " + u.password);
		c.st.mails.add(mail);
		c.message("A new password has been sent to " + u.email + ".");
	}

	static void copyKeys(JsonObject from, JsonObject to) {
		for (Map.Entry<String, JsonElement> e : from.entrySet())
			if (!OWN_KEYS.contains(e.getKey()) && !e.getValue().isJsonNull())
				to.add(e.getKey(), e.getValue());
	}

	static int vipLevel(User u) {
		int points = (int) u.p.get("Diamonds_Donated").getAsDouble(), level = 0;
		while (level < 10 && points >= 50 * (level + 1) * (level + 1))
			level++;
		return level;
	}

	// ---------------------------------------------------------------- actions (Action.php)

	/** 1 like, 7 unlike, 2 follow, 6 unfollow, 3 share, 5 play/view, 9 postcard, 18 share to friends, 10/20/22 new record (solo, duet master, duet join), others: the target as it is. */
	static void action(Call c, int code) {
		User me = c.me();
		Store st = c.st;
		String type = c.text("target_type");
		long id = c.l("target_id");
		if (code == 10 || code == 20 || code == 22) {
			c.result(ContentApi.createRecord(c, code));
			return;
		}
		if (type.contains("Postcard") || type.contains("Card")) {
			c.result(postcard(c, code));
			return;
		}
		if (type.contains("User")) {
			User target = c.userArg("target_id");
			if (code == 2) {
				check(target.id != me.id, "You cannot follow yourself.");
				check(!target.blocked.contains(me.id) && !me.blocked.contains(target.id), "You cannot follow this user.");
				if (me.following.put(target.id, Store.now()) == null)
					st.notify(target.id, me.id, 2, st.userBrief(target.id), null);
			} else if (code == 6) {
				me.following.remove(target.id);
			}
			c.result(st.userJson(target, me, false));
		} else if (type.contains("Comment")) {
			Store.Comment cm = st.comments.get(id);
			check(cm != null, "This comment was removed.");
			if (code == 1)
				cm.likes.add(me.id);
			else if (code == 7)
				cm.likes.remove(me.id);
			c.result(st.commentJson(cm, false));
		} else if (type.contains("Song")) {
			JsonObject song = st.songs.get(id);
			check(song != null, "This song does not exist.");
			if (code == 1)
				st.add(song, "Like", 1);
			else if (code == 7 && st.num(song, "Like") > 0)
				st.add(song, "Like", -1);
			c.result(st.songJson(id));
		} else if (st.records.containsKey(id)) {
			Rec r = c.recordArg("target_id");
			if (code == 1) {
				if (r.likes.put(me.id, Store.now()) == null)
					st.notify(r.userId, me.id, 1, st.recordJson(r, null), null);
			} else if (code == 7) {
				r.likes.remove(me.id);
			} else if (code == 3) {
				r.shares++;
			} else if (code == 5) {
				r.plays++;
			}
			c.result(st.recordJson(r, me));
		} else if (st.users.containsKey(id)) {
			c.result(st.userJson(st.users.get(id), me, false));
		} else {
			fail(2, "Nothing to do this on.");
		}
	}

	/** 9: sends a postcard (card_id, wish_content...) to f_ids, free while Free_Post_Card lasts, then CARD_PRICE diamonds; 18: shares record_id with f_ids. */
	static JsonObject postcard(Call c, int code) {
		User me = c.me();
		Store st = c.st;
		List<Long> to = c.ids("f_ids").isEmpty() ? c.ids("recipients") : c.ids("f_ids");
		to.removeIf(id -> !st.users.containsKey(id) || id == me.id);
		check(!to.isEmpty(), "Choose who receives it.");
		JsonObject pc = new JsonObject();
		pc.addProperty("ID", st.newId());
		pc.add("Sender", st.userBrief(me.id));
		pc.addProperty("Sender_Display_Name", c.text("sender_name").isEmpty() ? me.p.get("Username").getAsString() : c.text("sender_name"));
		pc.addProperty("Wish_Content", c.text("wish_content"));
		pc.addProperty("Song_Display_Name", c.text("song_name"));
		pc.addProperty("Sender_Photo_Url", c.text("photo_url"));
		Rec rec = c.l("record_id") > 0 ? c.recordArg("record_id") : null;
		if (rec != null)
			pc.add("Record", st.recordJson(rec, me));
		if (code == 18) {
			check(rec != null, "Choose a record to share.");
			for (long id : to)
				st.notify(id, me.id, 18, st.recordJson(rec, null), c.text("wish_content"));
			return pc;
		}
		JsonObject card = st.cards.stream().filter(x -> x.get("ID").getAsLong() == c.l("card_id")).findFirst().orElse(null);
		check(card != null, "Choose a card.");
		pc.add("Card", card);
		if (st.num(me.p, "Free_Post_Card") >= 1)
			st.add(me.p, "Free_Post_Card", -1);
		else
			ShopApi.pay(c, CARD_PRICE * to.size());
		for (long id : to) {
			JsonObject sent = pc.deepCopy();
			sent.addProperty("ID", st.newId());
			sent.add("Receiver", st.userBrief(id));
			sent.add("Receiver_Display_Name", st.users.get(id).p.get("Username"));
			st.postcards.add(sent);
			st.notify(id, me.id, 9, sent, null);
		}
		return pc;
	}

	// ---------------------------------------------------------------- users (Friend.php, Block.php)

	static Predicate<User> matching(String key) {
		String k = key.toLowerCase(Locale.ROOT);
		return u -> k.isEmpty() || u.p.get("Username").getAsString().toLowerCase(Locale.ROOT).contains(k)
				|| (u.email != null && u.email.toLowerCase(Locale.ROOT).equals(k)) || String.valueOf(u.id).equals(k);
	}

	static List<JsonObject> users(Call c, Predicate<User> which) {
		return c.st.users.values().stream().filter(u -> c.user == null || !u.blocked.contains(c.user.id)).filter(which)
				.map(u -> c.st.userJson(u, c.user, false)).collect(Collectors.toList());
	}

	static List<JsonObject> idsToUsers(Call c, Collection<Long> ids) {
		return ids.stream().map(c.st.users::get).filter(Objects::nonNull).map(u -> c.st.userJson(u, c.user, false)).collect(Collectors.toList());
	}

	static List<Long> friends(Store st, User u) {
		return u.following.keySet().stream().filter(id -> st.users.containsKey(id) && st.users.get(id).following.containsKey(u.id)).collect(Collectors.toList());
	}

	/** Membership rows: ID = the other user's id (the cursor), User_ID, User. */
	static List<JsonObject> memberships(Call c, Collection<Long> ids) {
		return ids.stream().filter(c.st.users::containsKey).map(id -> {
			// the app reads the row's account from the same flat object (Membership.parseFrom)
			JsonObject o = c.st.userJson(c.st.users.get(id), c.user, false);
			o.addProperty("ID", id);
			o.addProperty("User_ID", id);
			o.add("User", c.st.userJson(c.st.users.get(id), c.user, false));
			return o;
		}).collect(Collectors.toList());
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Users with a known place within `distance` km, nearest first, with Distance in km. */
	static List<JsonObject> nearby(Call c, double lat, double lon, double distance, String key) {
		return c.st.users.values().stream().filter(u -> c.user == null || u.id != c.user.id).filter(u -> u.p.has("Latitude"))
				.filter(u -> !u.p.has("Location_Off") || !u.p.get("Location_Off").getAsBoolean()).filter(matching(key))
				.map(u -> {
					JsonObject o = c.st.userJson(u, c.user, false);
					o.addProperty("Distance", km(lat, lon, c.st.num(u.p, "Latitude"), c.st.num(u.p, "Longitude")));
					return o;
				}).filter(o -> o.get("Distance").getAsDouble() <= distance)
				.sorted(Comparator.comparingDouble(o -> o.get("Distance").getAsDouble())).collect(Collectors.toList());
	}

	/** Rank type 0 level (Exps), 2 favourite (likes got), 3 follow (followers won), 1 VIP (diamonds given); sub type 1 day, 2 month, 0 all. */
	static List<JsonObject> ranking(Call c, int type, int sub) {
		long since = sub == 1 ? Store.now() - 86400 : sub == 2 ? Store.now() - 30 * 86400L : 0;
		Store st = c.st;
		Map<Long, Double> score = new HashMap<>();
		for (User u : st.users.values()) {
			double s;
			if (type == 2)
				s = st.records.values().stream().filter(r -> r.userId == u.id).flatMap(r -> r.likes.values().stream()).filter(t -> t >= since).count();
			else if (type == 3)
				s = st.users.values().stream().map(x -> x.following.get(u.id)).filter(t -> t != null && t >= since).count();
			else if (type == 1)
				s = st.donations.stream().filter(d -> d.from == u.id && d.time >= since).mapToDouble(d -> d.diamonds).sum();
			else
				s = st.num(u.p, "Exps");
			score.put(u.id, s);
		}
		return st.users.values().stream().sorted(Comparator.comparingDouble(u -> -score.get(u.id))).map(u -> {
			JsonObject o = st.userJson(u, c.user, false);
			o.addProperty("Rank_Value", score.get(u.id));
			o.addProperty("Trending_Value", score.get(u.id).intValue());
			return o;
		}).collect(Collectors.toList());
	}

	static void block(Call c, User target, boolean blocked) {
		User me = c.me();
		check(target.id != me.id, "You cannot block yourself.");
		if (blocked) {
			me.blocked.add(target.id);
			me.following.remove(target.id);
			target.following.remove(me.id);
		} else {
			me.blocked.remove(target.id);
		}
	}

	// ---------------------------------------------------------------- feed and notifications

	/** Activity type 10 (sang) per posted record of the user and the users they follow, newest first (ID = record id). */
	static void feed(Call c) {
		User owner = c.b.has("f_id") && c.l("f_id") > 0 ? c.userArg("f_id") : c.me();
		Store st = c.st;
		List<JsonObject> items = st.records.values().stream()
				.filter(r -> (r.userId == owner.id || owner.following.containsKey(r.userId)) && r.id > owner.activitiesCleared && st.visible(r, c.user))
				.sorted(Comparator.comparingLong(r -> -r.id)).map(r -> {
					JsonObject o = new JsonObject();
					o.addProperty("ID", r.id);
					o.addProperty("Activity_Type", 10);
					o.add("User", st.userBrief(r.userId));
					o.addProperty("Time", Store.time(r.created));
					o.add("Entry", st.recordJson(r, c.user));
					o.addProperty("Entry_Type", 0);
					return o;
				}).collect(Collectors.toList());
		c.after(items);
	}

	static List<Note> notes(Call c, Predicate<Note> which) {
		User me = c.me();
		return c.st.notes.stream().filter(n -> n.toUser == me.id && !me.blocked.contains(n.fromUser)).filter(which)
				.sorted(Comparator.comparingLong(n -> -n.id)).collect(Collectors.toList());
	}

	/** A page of notifications older than from_id (0: the newest). */
	static void older(Call c, List<Note> newestFirst) {
		long from = c.l("from_id");
		c.page(newestFirst.stream().filter(n -> from <= 0 || n.id < from).map(c.st::noteJson).collect(Collectors.toList()), 0);
	}
}

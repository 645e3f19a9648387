// Stand-in for the app's server (not served): songs, records, comments and events.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.server.Store.Event;
import stubs.server.Store.Rec;
import stubs.server.Store.User;

import static stubs.server.Call.check;
import static stubs.server.Call.fail;

/** Song.php, Record.php, Comment.php and Event.php (table at the top of ServerApi2). */
final class ContentApi {
	static final Set<String> RECORD_KEYS = new HashSet<>(Arrays.asList("Name", "Caption", "Security", "Edit_Effect", "Duration", "Start_To_Audio",
			"Mixed_Audio", "Thumbnail", "Selfie_Url", "Start_Selfie", "Selfie_Thumbnail", "Mixed_Audio_Url", "Mixed_Thumb_Url", "dm", "soundcard", "singer"));

	private ContentApi() {
	}

	static void register(Map<String, Call.Handler> r) {
		String s = "Song.php#";
		r.put(s + 1, c -> {
			JsonObject song = c.st.songJson(c.l("song_id"));
			check(song != null, "This song does not exist.");
			c.result(song);
		});
		r.put(s + 2, c -> c.page(songs(c, x -> true, Comparator.comparingLong(x -> -x.get("ID").getAsLong()))));
		r.put(s + 3, c -> {
			long group = c.l("group_id");
			JsonObject g = c.st.genres.stream().filter(x -> x.get("ID").getAsLong() == group).findFirst().orElse(null);
			check(group == 0 || g != null, "This song group does not exist.");
			if (g != null)
				c.result(g);
			c.page(songs(c, x -> group == 0 || x.get("Genre_ID").getAsLong() == group, Comparator.comparing(x -> x.get("Name").getAsString())));
		});
		r.put(s + 4, c -> c.page(songs(c, songMatch(c.text("key")), byName())));
		r.put(s + 5, c -> c.page(songs(c, songMatch(c.text("key")), byName())));
		r.put(s + 6, c -> c.page(songs(c, songMatch(c.text("key")), byName())));
		r.put(s + 7, c -> {
			JsonObject song = c.st.songs.get(c.l("song_id"));
			check(song != null, "This song does not exist.");
			c.st.add(song, "Play", 1);
		});
		r.put(s + 8, c -> c.page(songs(c, x -> true, Comparator.comparingDouble(x -> -x.get("Play").getAsDouble()))));
		r.put(s + 9, c -> c.page(songs(c, x -> x.get("Records").getAsLong() > 0, Comparator.comparingLong(x -> -x.get("Records").getAsLong()))));
		r.put(s + 10, c -> c.page(c.me().singLater.stream().map(c.st::songJson).filter(Objects::nonNull).collect(Collectors.toList())));
		r.put(s + 11, c -> {
			check(c.st.songs.containsKey(c.l("song_id")), "This song does not exist.");
			// add: true from Playlist.addSong, false from Playlist.removeSong
			if (c.f("add"))
				c.me().singLater.add(c.l("song_id"));
			else
				c.me().singLater.remove(c.l("song_id"));
		});
		// the size of the sing-later list (Playlist.total)
		r.put(s + 12, c -> c.result(c.user == null ? 0 : c.user.singLater.size()));

		String rc = "Record.php#";
		r.put(rc + 1, c -> c.result(c.st.recordJson(c.recordArg("record_id"), c.user)));
		// deletes the caller's own record: from the records (so from every list), from the events' entries, with its comments
		r.put(rc + 2, c -> {
			Rec rec = c.ownRecord();
			c.st.records.remove(rec.id);
			c.st.comments.values().removeIf(x -> x.recordId == rec.id);
			for (Event ev : c.st.events.values()) {
				ev.records.remove(Long.valueOf(rec.id));
				ev.regs.values().stream().filter(g -> g.has("Record") && g.getAsJsonObject("Record").get("ID").getAsLong() == rec.id).forEach(g -> g.remove("Record"));
			}
		});
		r.put(rc + 3, c -> {
			Rec rec = c.ownRecord();
			applyInfo(c, rec, c.o("info"));
			c.result(c.st.recordJson(rec, c.user));
		});
		r.put(rc + 4, c -> {
			Rec rec = c.ownRecord();
			String url = c.text("url");
			check(!url.isEmpty(), "The file was not uploaded.");
			String[] keys = {"Url", "Selfie_Url", "Thumbnail", "Selfie_Thumbnail"};
			check(c.i("media_type") >= 0 && c.i("media_type") < 4, "Unknown media type.");
			boolean first = c.i("media_type") == 0 && !rec.j.has("Url");
			rec.j.addProperty(keys[c.i("media_type")], url);
			if (c.i("media_type") == 1)
				rec.j.addProperty("Start_Selfie", c.d("start"));
			if (first)
				posted(c.st, rec);
			c.result(c.st.recordJson(rec, c.user));
		});
		r.put(rc + 5, c -> {
			Rec rec = c.ownRecord();
			int top = c.st.records.values().stream().filter(x -> x.userId == rec.userId).mapToInt(x -> x.j.has("Pin_Idx") ? x.j.get("Pin_Idx").getAsInt() : 0).max().orElse(0);
			rec.j.addProperty("Pin_Idx", c.f("pinned") ? top + 1 : 0);
			c.result(c.st.recordJson(rec, c.user));
		});
		r.put(rc + 6, c -> {
			Rec rec = c.ownRecord();
			rec.j.addProperty("Security", c.i("security"));
			c.result(c.st.recordJson(rec, c.user));
		});
		r.put(rc + 7, c -> {
			Rec rec = c.ownRecord();
			check(rec.j.has("Url"), "The record is not uploaded yet.");
			rec.j.addProperty("Post_Type", c.i("post_type"));
			rec.shares++;
		});
		r.put(rc + 8, c -> {
			Rec rec = c.ownRecord();
			int sent = 0;
			for (long id : c.ids("f_ids"))
				if (c.st.notify(id, rec.userId, 21, c.st.recordJson(rec, null), c.text("message")) != null)
					sent++;
			c.result(sent);
		});
		r.put(rc + 9, c -> {
			Rec rec = c.ownRecord();
			rec.j.addProperty("Feature_Requested", true);
			c.result(true);
		});
		r.put(rc + 10, c -> c.page(records(c, x -> true, c.b.has("order") ? sangOrder(c.st, c.i("order")) : popular())));
		r.put(rc + 11, c -> {
			Predicate<Rec> which = c.l("record_id") > 0 ? x -> x.masterId == c.l("record_id") : x -> x.songId == c.l("song_id");
			c.page(records(c, which, sangOrder(c.st, c.i("order"))));
		});
		r.put(rc + 12, c -> c.page(records(c, x -> x.songId == c.l("song_id"), newest())));
		r.put(rc + 13, c -> {
			long owner = c.userArg("f_id").id;
			c.page(records(c, x -> x.userId == owner, Comparator.<Rec>comparingInt(x -> x.j.has("Pin_Idx") ? -x.j.get("Pin_Idx").getAsInt() : 0).thenComparing(newest())));
		});
		r.put(rc + 14, c -> {
			long owner = c.userArg("f_id").id;
			c.page(records(c, x -> x.userId == owner && x.action == 10, newest()));
		});
		// a user's duets: the ones begun (20) and the ones joined (22)
		r.put(rc + 23, c -> {
			long owner = c.userArg("f_id").id;
			c.page(records(c, x -> x.userId == owner && (x.action == 20 || x.action == 22), newest()));
		});
		r.put(rc + 15, c -> c.page(records(c, x -> true, newest())));
		r.put(rc + 16, c -> {
			String k = c.text("key").toLowerCase(Locale.ROOT);
			c.page(records(c, x -> text(c.st, x).contains(k), popular()));
		});
		r.put(rc + 17, c -> c.page(records(c, x -> c.l("from_id") <= 0 || x.id < c.l("from_id"), newest()), 0));
		r.put(rc + 18, c -> c.result(c.st.recordJson(c.recordArg("record_id"), c.user)));
		r.put(rc + 19, c -> {
			Rec rec = c.recordArg("record_id");
			JsonObject item = ShopApi.useItem(c, c.l("item_id"), true);
			rec.j.addProperty("Buff_Present_ID", item.get("ID").getAsInt());
			rec.j.addProperty("Factor_Ex_Point", item.has("Buff_Factor") ? item.get("Buff_Factor").getAsDouble() : 1.5);
			rec.j.addProperty("Factor_Expire", Store.time(Store.now() + 86400));
		});
		// the upload config (CheckMicroActivity stores it as mainConfig's upload_config)
		r.put(rc + 20, c -> c.result(Seed.uploadConfig(c.base, c.st)));
		r.put(rc + 21, c -> {
			long owner = c.userArg("f_id").id;
			check(c.user != null && c.user.id == owner, "Only the owner can see the unfinished uploads.");
			c.after(c.st.records.values().stream().filter(x -> x.userId == owner && !x.j.has("Url")).sorted(newest()).map(x -> {
				JsonObject o = new JsonObject();
				o.addProperty("ID", x.id);
				o.addProperty("Destination", x.action);
				o.add("Record", c.st.recordJson(x, c.user));
				return o;
			}).collect(Collectors.toList()));
		});
		r.put(rc + 22, c -> {
			long owner = c.userArg("f_id").id;
			c.after(c.st.records.values().stream().filter(x -> x.likes.containsKey(owner) && c.st.visible(x, c.user))
					.sorted(Comparator.comparingLong(x -> -x.likes.get(owner))).map(x -> {
						JsonObject o = new JsonObject();
						o.addProperty("ID", x.id);
						o.add("Record", c.st.recordJson(x, c.user));
						return o;
					}).collect(Collectors.toList()));
		});

		String cm = "Comment.php#";
		r.put(cm + 1, c -> c.after(comments(c, c.recordArg("record_id"), 0)));
		r.put(cm + 2, c -> c.after(comments(c, c.recordArg("record_id"), c.l("parent_id"))));
		r.put(cm + 3, ContentApi::postComment);
		r.put(cm + 4, c -> {
			Store.Comment x = c.st.comments.get(c.l("comment_id"));
			check(x != null && x.userId == c.me().id, "You can only edit your own comments.");
			check(!c.text("content").isEmpty(), "The comment is empty.");
			x.text = c.text("content");
			x.isPrivate = c.i("is_private");
			c.result(c.st.commentJson(x, false));
		});
		r.put(cm + 5, c -> {
			Store.Comment x = c.st.comments.get(c.l("comment_id"));
			check(x != null, "This comment was removed.");
			Rec rec = c.st.records.get(x.recordId);
			check(x.userId == c.me().id || (rec != null && rec.userId == c.me().id), "You cannot delete this comment.");
			c.st.comments.values().removeIf(y -> y.id == x.id || y.parentId == x.id);
		});

		String e = "Event.php#";
		r.put(e + 1, c -> {
			c.list(c.st.events.values().stream().map(x -> c.st.eventJson(x, c.user)).collect(Collectors.toList()));
			c.put("Mode", c.st.events.values().stream().anyMatch(c.st::eventOpen) ? 1 : 0);
		});
		r.put(e + 2, c -> {
			Event ev = event(c);
			c.result(c.st.eventJson(ev, c.user));
			// State: the user's place in the event (by votes of their best record; 0 = not ranked)
			List<Rec> ranked = ev.records.stream().map(c.st.records::get).filter(Objects::nonNull)
					.sorted(Comparator.comparingInt(x -> -ev.votes.getOrDefault(x.id, 0))).collect(Collectors.toList());
			int place = 0;
			for (int k = 0; k < ranked.size() && c.user != null && place == 0; k++)
				if (ranked.get(k).userId == c.user.id)
					place = k + 1;
			c.put("State", place);
		});
		r.put(e + 3, c -> {
			User me = c.me();
			c.list(c.st.events.values().stream().filter(x -> x.regs.containsKey(me.id)).map(x -> {
				JsonObject o = new JsonObject();
				o.addProperty("ID", x.j.get("ID").getAsLong());
				o.add("Register", x.regs.get(me.id));
				o.add("Event", c.st.eventJson(x, me));
				o.add("Account", c.st.userBrief(me.id));
				o.add("Created_Time", x.regs.get(me.id).get("Created_Time"));
				o.add("Did_Actions", x.regs.get(me.id).get("Did_Actions"));
				return o;
			}).collect(Collectors.toList()));
		});
		// the rank tables (UserRanks): Ranks "1".."3" = the users in places 1..3 by exps, Top_Records "1" = popular records
		r.put(e + 4, c -> {
			JsonObject o = new JsonObject();
			o.addProperty("Language_Code", c.user != null && c.user.p.has("Language_Code") ? c.user.p.get("Language_Code").getAsString() : c.text("l_code"));
			o.addProperty("Expired", Store.time(Store.now() + 3600));
			for (int k = 1; k <= 3; k++)
				o.addProperty("Factor_" + k, 2.0 - 0.25 * k);
			o.addProperty("Factor_End", Store.time(Store.now() + 86400));
			// the share pictures' backgrounds of places 1..3
			o.addProperty("Background_SV", c.base + "files/rank1.png," + c.base + "files/rank2.png," + c.base + "files/rank3.png");
			List<JsonObject> top = UserApi.ranking(c, 0, 0);
			JsonObject ranks = new JsonObject();
			for (int k = 1; k <= 3 && k <= top.size(); k++) {
				JsonArray place = new JsonArray();
				place.add(top.get(k - 1));
				ranks.add(String.valueOf(k), place);
			}
			o.add("Ranks", ranks);
			JsonObject tops = new JsonObject();
			JsonArray best = new JsonArray();
			records(c, x -> true, popular()).stream().limit(10).forEach(best::add);
			tops.add("1", best);
			o.add("Top_Records", tops);
			c.result(o);
		});
		r.put(e + 5, c -> register(c, false));
		r.put(e + 6, c -> register(c, true));
		r.put(e + 7, c -> {
			Event ev = event(c);
			Rec rec = c.ownRecord();
			check(c.st.eventOpen(ev), "This event is closed.");
			check(ev.regs.containsKey(c.me().id), "Register for the event first.");
			check(rec.j.has("Url"), "The record is not uploaded yet.");
			// the chosen record becomes the user's entry (the registration's Record), in place of the earlier one
			JsonObject reg = ev.regs.get(c.me().id);
			Rec old = reg.has("Record") ? c.st.records.get(reg.getAsJsonObject("Record").get("ID").getAsLong()) : null;
			if (old != null && old != rec) {
				ev.records.remove(Long.valueOf(old.id));
				old.j.remove("Registered_ID");
			}
			if (!ev.records.contains(rec.id))
				ev.records.add(rec.id);
			rec.j.addProperty("Registered_ID", ev.j.get("ID").getAsLong());
			rec.j.addProperty("Is_Vote_Enable", ev.j.get("Is_Vote_Enable").getAsBoolean());
			reg.add("Record", c.st.recordJson(rec, c.me()));
			c.result(c.st.recordJson(rec, c.user));
		});
		r.put(e + 8, c -> {
			Event ev = event(c);
			User me = c.me();
			int need = ev.j.get("Medal_Point_Joinable").getAsInt();
			check(c.st.num(me.p, "Point_Received") >= need, "You need " + need + " points to join.");
			check(ev.medalUsers.add(me.id), "You already joined this event.");
		});
		// the user's own uploaded records made since the event started: the ones they can enter
		r.put(e + 9, c -> {
			Event ev = event(c);
			long me = c.me().id;
			String start = ev.j.get("Start").getAsString();
			c.page(records(c, x -> x.userId == me && x.j.has("Url") && Store.time(x.created).compareTo(start) >= 0, newest()));
		});
		r.put(e + 10, c -> {
			Event ev = event(c);
			c.page(eventRecords(c, ev, Comparator.comparingInt(x -> -ev.votes.getOrDefault(x.id, 0))));
			c.put("Total", ev.records.size());
		});
		r.put(e + 11, c -> {
			// target_id is the event (the app's vote button): the server hands out the entry to vote
			// for (the one of another singer with the fewest votes), counts the vote and answers it
			User me = c.me();
			Event target = c.st.events.get(c.l("target_id"));
			Rec rec = target == null ? c.recordArg("target_id") : target.records.stream().map(c.st.records::get)
					.filter(x -> x != null && x.userId != me.id && c.st.visible(x, c.user))
					.min(Comparator.comparingInt(x -> target.votes.getOrDefault(x.id, 0))).orElse(null);
			check(rec != null, "There is no record to vote for yet.");
			Event ev = target != null ? target : c.st.events.values().stream().filter(x -> x.records.contains(rec.id)).findFirst().orElse(null);
			check(ev != null, "This record is not in a contest.");
			check(ev.j.get("Is_Vote_Enable").getAsBoolean() && c.st.eventOpen(ev), "Voting is closed.");
			check(rec.userId != me.id, "You cannot vote for your own record.");
			int used = ev.voted.getOrDefault(me.id, 0);
			check(used < ev.j.get("Vote_Max").getAsInt(), "You have used all your votes.");
			ev.voted.put(me.id, used + 1);
			ev.votes.merge(rec.id, 1, Integer::sum);
			c.result(c.st.recordJson(rec, c.user));
		});
		r.put(e + 12, c -> {
			Event ev = event(c);
			Rec rec = c.recordArg("record_id");
			check(ev.records.contains(rec.id), "This record is not in the event.");
			check(c.i("rate") >= 1 && c.i("rate") <= 5, "Rate from 1 to 5 stars.");
			List<Integer> stars = ev.stars.computeIfAbsent(rec.id, k -> new ArrayList<>());
			stars.add(c.i("rate"));
			rec.j.addProperty("Ex_Point", Math.round(stars.stream().mapToInt(Integer::intValue).average().orElse(0) * 20));
		});
		r.put(e + 13, c -> {
			String link = c.text("link");
			if (link.startsWith(c.base)) {
				// a page of this server shared on Facebook: no Facebook here to scrape it, the request is kept; the object is the page
				c.st.scraped.add(link);
				c.result(link);
				return;
			}
			check(link.contains("facebook.com") || link.contains("fb.com"), "This is not a Facebook link.");
			String id = link.replaceAll(".*[?&]id=([0-9]+).*", "$1");
			if (id.equals(link)) {
				String[] parts = link.replaceAll("[?#].*", "").split("/");
				id = parts[parts.length - 1];
			}
			check(!id.isEmpty(), "No Facebook id in this link.");
			c.result(id);
		});
	}

	// ---------------------------------------------------------------- songs

	static Predicate<JsonObject> songMatch(String key) {
		String k = key.toLowerCase(Locale.ROOT);
		return s -> (s.get("Name").getAsString() + " " + s.get("A_Name").getAsString()).toLowerCase(Locale.ROOT).contains(k);
	}

	static Comparator<JsonObject> byName() {
		return Comparator.comparing(x -> x.get("Name").getAsString());
	}

	static List<JsonObject> songs(Call c, Predicate<JsonObject> which, Comparator<JsonObject> order) {
		return c.st.songs.keySet().stream().map(c.st::songJson).filter(which).sorted(order).collect(Collectors.toList());
	}

	// ---------------------------------------------------------------- records

	static Comparator<Rec> newest() {
		return Comparator.comparingLong(x -> -x.id);
	}

	/** The sang-list order the app stores (SongListFragment's sort sheet): 0 most played, 1 newest, 2 most liked, 3 most commented. */
	static Comparator<Rec> sangOrder(Store st, int order) {
		switch (order) {
			case 0:
				return Comparator.<Rec>comparingLong(x -> -x.plays).thenComparing(newest());
			case 2:
				return Comparator.<Rec>comparingLong(x -> -x.likes.size()).thenComparing(newest());
			case 3:
				return Comparator.<Rec>comparingLong(x -> -st.commentCount(x.id)).thenComparing(newest());
			default:
				return newest();
		}
	}

	static Comparator<Rec> popular() {
		return Comparator.<Rec>comparingLong(x -> -(x.likes.size() * 5L + x.plays + x.shares * 3L)).thenComparing(newest());
	}

	static List<JsonObject> records(Call c, Predicate<Rec> which, Comparator<Rec> order) {
		return c.st.records.values().stream().filter(x -> c.st.visible(x, c.user)).filter(which).sorted(order)
				.map(x -> c.st.recordJson(x, c.user)).collect(Collectors.toList());
	}

	static String text(Store st, Rec r) {
		JsonObject song = st.songs.get(r.songId);
		User u = st.users.get(r.userId);
		return (r.j.get("Name").getAsString() + " " + (song != null ? song.get("Name").getAsString() + " " + song.get("A_Name").getAsString() : "")
				+ " " + (u != null ? u.p.get("Username").getAsString() : "")).toLowerCase(Locale.ROOT);
	}

	/** Action.php 10 (solo), 20 (duet master), 22 (duet join): a new record of the signed-in user, waiting for its files. */
	static JsonObject createRecord(Call c, int action) {
		User me = c.me();
		Store st = c.st;
		Rec existing = st.records.get(c.l("target_id"));
		if (existing != null && existing.userId == me.id)
			return st.recordJson(existing, me);
		long masterId = c.l("master_id");
		if (action == 22)
			check(masterId == 0 || st.records.containsKey(masterId), "The duet you join was removed.");
		Rec r = st.newRecord(me.id, action);
		r.masterId = masterId;
		r.songId = c.l("song_id");
		if (r.songId == 0 && st.records.containsKey(masterId))
			r.songId = st.records.get(masterId).songId;
		applyInfo(c, r, c.b);
		return st.recordJson(r, me);
	}

	/** Copies the record keys the owner may change; a Song object (or song_id) picks the song. */
	static void applyInfo(Call c, Rec r, JsonObject info) {
		for (Map.Entry<String, JsonElement> e : info.entrySet())
			if (RECORD_KEYS.contains(e.getKey()) && !e.getValue().isJsonNull())
				r.j.add(e.getKey(), e.getValue());
		JsonObject song = info.has("Song") ? Call.obj(info.get("Song")) : null;
		long songId = song != null && song.has("ID") ? song.get("ID").getAsLong() : info.has("song_id") ? info.get("song_id").getAsLong() : 0;
		if (songId > 0 && c.st.songs.containsKey(songId))
			r.songId = songId;
		if (info.has("Master_ID") && c.st.records.containsKey(info.get("Master_ID").getAsLong()) && info.get("Master_ID").getAsLong() != r.id)
			r.masterId = info.get("Master_ID").getAsLong();
		if (r.j.get("Name").getAsString().isEmpty() && c.st.songs.containsKey(r.songId))
			r.j.addProperty("Name", c.st.songs.get(r.songId).get("Name").getAsString());
	}

	/** The audio is in: followers hear of the new record, the duet master's singer of the duet. */
	static void posted(Store st, Rec r) {
		r.created = Store.now();
		JsonObject entry = st.recordJson(r, null);
		if (r.masterId > 0 && st.records.containsKey(r.masterId)) {
			Store.Note n = st.notify(st.records.get(r.masterId).userId, r.userId, 22, entry, null);
			if (n != null)
				n.entryType = 0;
		}
		if (r.j.get("Security").getAsInt() != 0)
			for (long f : st.followers(r.userId))
				st.notify(f, r.userId, 10, entry, null);
	}

	// ---------------------------------------------------------------- comments

	static List<JsonObject> comments(Call c, Rec rec, long parent) {
		long viewer = c.user != null ? c.user.id : -1;
		return c.st.comments.values().stream().filter(x -> x.recordId == rec.id && x.parentId == parent)
				.filter(x -> x.isPrivate == 0 || x.userId == viewer || rec.userId == viewer)
				.sorted(Comparator.comparingLong(x -> parent == 0 ? -x.id : x.id)).map(x -> c.st.commentJson(x, parent == 0)).collect(Collectors.toList());
	}

	static void postComment(Call c) {
		User me = c.me();
		Rec rec = c.recordArg("record_id");
		check(!c.text("content").isEmpty(), "The comment is empty.");
		Store.User owner = c.st.users.get(rec.userId);
		check(owner == null || !owner.blocked.contains(me.id), "You cannot comment on this record.");
		Store.Comment parent = c.st.comments.get(c.l("parent_id"));
		check(c.l("parent_id") == 0 || (parent != null && parent.recordId == rec.id), "The comment you reply to was removed.");
		Store.Comment x = new Store.Comment();
		x.id = c.st.newId();
		x.recordId = rec.id;
		x.parentId = c.l("parent_id");
		x.userId = me.id;
		x.text = c.text("content");
		x.isPrivate = c.i("is_private");
		x.time = Store.now();
		c.st.comments.put(x.id, x);
		JsonObject entry = c.st.commentJson(x, false);
		entry.add("Record", c.st.recordJson(rec, null));
		c.st.notify(rec.userId, me.id, 13, entry, x.text);
		if (parent != null && parent.userId != rec.userId)
			c.st.notify(parent.userId, me.id, 14, entry, x.text);
		c.result(c.st.commentJson(x, false));
	}

	// ---------------------------------------------------------------- events

	static Event event(Call c) {
		Event ev = c.st.events.get(c.l("event_id"));
		if (ev == null)
			fail(2, "This event does not exist.");
		return ev;
	}

	static List<JsonObject> eventRecords(Call c, Event ev, Comparator<Rec> order) {
		return ev.records.stream().map(c.st.records::get).filter(x -> x != null && c.st.visible(x, c.user)).sorted(order).map(x -> {
			JsonObject o = c.st.recordJson(x, c.user);
			o.addProperty("Point_Voted", ev.votes.getOrDefault(x.id, 0));
			return o;
		}).collect(Collectors.toList());
	}

	/**
	 * The event's web pages (events/<id>/index|bxh|register|vote|vote_list.php, with the app's query: u_id, token, e_id,
	 * e_type): its info, ranking and entries, with the links the app's pages act on (vtmykara://event?type=N: 1 opens a
	 * profile, 30 a record; the new-style page, ActivityEventWeb, also 20 register, 21 enter a recording, 22 vote). The
	 * event room's pages do the rest themselves: the vote page's links vote (target_id, Event.php 11), the join page's form
	 * registers (Event.php 5/6) and goes on to event_register_success.php (answered "Location: <url>"), which the app
	 * watches for, and its links enter the user's records (record_id, Event.php 7). events/evt.php is the notifications
	 * tab's events page: the new-style events (the tab opens no other) with the http://detail_event//<Base64 JSON> link
	 * WebViewEx opens them by.
	 */
	static String eventPage(KaraServer server, String path, String query) {
		Store st = server.store;
		StringBuilder b = new StringBuilder("<html><body>");
		if (path.equals("events/evt.php")) {
			synchronized (st) {
				st.events.values().stream().filter(x -> x.j.has("Is_New_Style") && x.j.get("Is_New_Style").getAsBoolean()).forEach(x -> {
					JsonObject open = new JsonObject();
					open.add("event_id", x.j.get("ID"));
					open.addProperty("active", 1);
					open.add("title", x.j.get("Name"));
					b.append("<p><a href=\"http://detail_event//").append(Base64.getEncoder().encodeToString(open.toString().getBytes(StandardCharsets.UTF_8)))
							.append("\">").append(x.j.get("Name").getAsString()).append("</a></p>");
				});
			}
			return b.append("</body></html>").toString();
		}
		String[] parts = path.split("/");
		Event ev = parts.length == 3 && parts[1].matches("\\d+") ? st.events.get(Long.parseLong(parts[1])) : null;
		if (ev == null)
			return null;
		// the page's query without its actions (kept in its links and form), and the call the action makes
		Map<String, String> own = new LinkedHashMap<>();
		JsonObject call = new JsonObject(), reg = new JsonObject();
		for (String kv : String.valueOf(query).split("&"))
			if (kv.indexOf('=') > 0) {
				String k = kv.substring(0, kv.indexOf('=')), v = URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8);
				(k.matches("Username|Tel|Address") ? reg : call).addProperty(k, k.equals("token") ? Codec.decode(v) : v);
				if (!k.matches("Username|Tel|Address|target_id|record_id"))
					own.put(k, v);
			}
		String link = own.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		call.add("event_id", ev.j.get("ID"));
		call.add("registration", reg);
		User me = call.has("u_id") ? st.userByToken(call.get("u_id").getAsLong(), call.get("token").getAsString()) : null;
		call.addProperty("type", call.has("target_id") ? 11 : call.has("record_id") ? 7 : me != null && ev.regs.containsKey(me.id) ? 6 : 5);
		JsonObject done = call.has("target_id") || call.has("record_id") || reg.has("Username") ? server.call("Event.php", call) : null;
		if (done != null && reg.has("Username") && done.get("Code").getAsInt() == 1)
			return "Location: event_register_success.php?" + link;
		b.append("<h1>").append(ev.j.get("Name").getAsString()).append("</h1>");
		if (done != null)
			b.append("<p>").append(done.get("Code").getAsInt() == 1 ? "Done." : done.get("Message").getAsString()).append("</p>");
		String page = parts[2];
		synchronized (st) {
			boolean newStyle = ev.j.has("Is_New_Style") && ev.j.get("Is_New_Style").getAsBoolean();
			if (page.equals("index.php"))
				b.append("<p>").append(ev.j.has("Actions") ? ev.j.get("Actions").getAsString() : "").append("</p>");
			if (page.equals("index.php") && newStyle)
				b.append(me != null && ev.regs.containsKey(me.id) ? "<p><a href=\"vtmykara://event?type=21\">Enter a recording</a></p>" : "<p><a href=\"vtmykara://event?type=20\">Register</a></p>")
						.append(ev.j.get("Is_Vote_Enable").getAsBoolean() ? "<p><a href=\"vtmykara://event?type=22\">Vote</a></p>" : "");
			if (page.contains("register")) {
				// the join form (filled in once registered), then the user's records that can enter
				JsonObject mine = me != null ? ev.regs.get(me.id) : null;
				b.append("<form action=\"register.php\">");
				own.forEach((k, v) -> b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(v).append("\">"));
				for (String k : new String[]{"Username", "Tel", "Address"})
					b.append("<p>").append(k).append(" <input name=\"").append(k).append(k.equals("Username") ? "\" required" : "\"").append(" value=\"")
							.append(mine != null && mine.has(k) ? mine.get(k).getAsString() : "").append("\"></p>");
				b.append("<button>").append(mine != null ? "Save" : "Register").append("</button></form>");
				call.addProperty("type", 9);
				if (mine != null)
					server.call("Event.php", call).getAsJsonArray("List").forEach(x -> b.append("<p><a href=\"register.php?").append(link)
							.append("&record_id=").append(x.getAsJsonObject().get("ID")).append("\">Enter ").append(x.getAsJsonObject().get("Name").getAsString()).append("</a></p>"));
			} else if (!page.equals("index.php") || newStyle)
				ev.records.stream().map(st.records::get).filter(Objects::nonNull)
						.sorted(Comparator.comparingInt(x -> -ev.votes.getOrDefault(x.id, 0)))
						.forEach(x -> b.append("<p><a href=\"vtmykara://event?type=30&id=").append(x.id).append("\">").append(x.j.get("Name").getAsString())
								.append("</a> by <a href=\"vtmykara://event?type=1&id=").append(x.userId).append("\">").append(st.users.get(x.userId).p.get("Username").getAsString())
								.append("</a>: ").append(ev.votes.getOrDefault(x.id, 0)).append(" votes")
								.append(page.equals("vote.php") ? " <a href=\"vote.php?" + link + "&target_id=" + x.id + "\">Vote for " + x.j.get("Name").getAsString() + "</a>" : "").append("</p>"));
		}
		return b.append("</body></html>").toString();
	}

	/**
	 * The video site's search page (pages/results.html?search_query=<words>; the app adds "karaoke"): the song book's
	 * matches as karaoke videos (id "v<song id>") in the page's script variable ytResults, which the served search
	 * script (data/code_s.txt) reads.
	 */
	static String videoSearchPage(Store st, String query) {
		JsonArray videos = new JsonArray();
		synchronized (st) {
			st.songs.values().stream().filter(songMatch(query.replaceAll("(?i)karaoke", "").trim())).sorted(byName()).forEach(s -> {
				JsonObject v = new JsonObject();
				int seconds = (int) s.get("Duration").getAsDouble();
				v.addProperty("videoId", "v" + s.get("ID").getAsLong());
				v.addProperty("title", s.get("Name").getAsString() + " (Karaoke Version)");
				v.add("thumbnail", s.get("Thumbnail"));
				v.add("publisher", s.get("A_Name"));
				v.add("viewcount", s.get("Play"));
				v.addProperty("duration", seconds / 60 + ":" + String.format("%02d", seconds % 60));
				videos.add(v);
			});
		}
		return "<html><head><script>\nvar ytResults = " + videos + ";\n</script></head><body></body></html>";
	}

	/**
	 * The video site's watch page (www.youtube.com/watch?v=<id>, reached with this server as the device's HTTP proxy) of a
	 * video of videoSearchPage: its stream (Seed.video: the song's video, served at files/v<song id>.mp4, 360 lines) in the
	 * page's script variable ytPlayer, which the served link script (data/code.txt) reads; null for a video it does not have.
	 */
	static String videoWatchPage(Store st, String base, String videoId) {
		JsonObject song;
		synchronized (st) {
			song = videoId.matches("v\\d{1,18}") ? st.songs.get(Long.parseLong(videoId.substring(1))) : null;
		}
		if (song == null || Seed.video(base, song) == null)
			return null;
		JsonObject stream = new JsonObject();
		stream.addProperty("url", base + "files/" + videoId + ".mp4");
		stream.addProperty("quality", "360");
		JsonObject player = new JsonObject();
		player.addProperty("videoId", videoId);
		player.add("formats", new JsonArray());
		player.getAsJsonArray("formats").add(stream);
		return "<html><head><script>\nvar ytPlayer = " + player + ";\n</script></head><body></body></html>";
	}

	/**
	 * The video site's search suggestions (suggestqueries.google.com/complete/search?...&q=<words>, reached with this server as
	 * the device's HTTP proxy): the names of the song book's songs matching the words, as XML for output=toolbar
	 * (<suggestion data="name"/>) and otherwise as the JSON array [words, [[name, 0], ...]].
	 */
	static String suggestions(Store st, String rawQuery) {
		String words = URLDecoder.decode(rawQuery.replaceFirst("^(.*&)?q=([^&]*).*", "$2"), StandardCharsets.UTF_8);
		List<String> names;
		synchronized (st) {
			names = st.songs.values().stream().filter(songMatch(words)).sorted(byName()).limit(10).map(s -> s.get("Name").getAsString()).collect(Collectors.toList());
		}
		if (rawQuery.matches("(.*&)?output=toolbar(&.*)?"))
			return "<?xml version=\"1.0\"?><toplevel>" + names.stream().map(n -> "<CompleteSuggestion><suggestion data=\""
					+ n.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/></CompleteSuggestion>").collect(Collectors.joining()) + "</toplevel>";
		JsonArray list = new JsonArray();
		for (String n : names) {
			JsonArray entry = new JsonArray();
			entry.add(n);
			entry.add(0);
			list.add(entry);
		}
		JsonArray answer = new JsonArray();
		answer.add(words);
		answer.add(list);
		return answer.toString();
	}

	/** Registers the user (5) or updates the registration (6), entering the given records. */
	static void register(Call c, boolean update) {
		Event ev = event(c);
		User me = c.me();
		check(c.st.eventOpen(ev), "This event is closed.");
		check(update || Store.time(Store.now()).compareTo(ev.j.get("End_Reg").getAsString()) <= 0, "Registration for this event has ended.");
		check(!update || ev.regs.containsKey(me.id), "You are not registered for this event.");
		JsonObject reg = ev.regs.containsKey(me.id) ? ev.regs.get(me.id) : new JsonObject();
		JsonObject in = c.o("registration");
		for (String k : new String[]{"Username", "Tel", "Fb_Username", "Fb_Identifier", "Address"})
			if (in.has(k) && !in.get(k).isJsonNull())
				reg.add(k, in.get(k));
		if (!reg.has("Username"))
			reg.add("Username", me.p.get("Username"));
		reg.addProperty("ID", me.id);
		if (!reg.has("Created_Time"))
			reg.addProperty("Created_Time", Store.time(Store.now()));
		if (in.has("Did_Actions"))
			reg.add("Did_Actions", in.get("Did_Actions"));
		JsonArray entered = new JsonArray();
		for (long id : c.ids("records")) {
			Rec rec = c.st.records.get(id);
			check(rec != null && rec.userId == me.id, "Only your own records can enter.");
			if (!ev.records.contains(id))
				ev.records.add(id);
			rec.j.addProperty("Registered_ID", ev.j.get("ID").getAsLong());
			entered.add(id);
		}
		if (entered.size() > 0)
			reg.add("Record", c.st.recordJson(c.st.records.get(entered.get(0).getAsLong()), me));
		ev.regs.put(me.id, reg);
		c.result(reg);
	}
}

// Stand-in for the app's server (not served): the in-memory data of the local server.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Everything the server knows, in memory: users, songs, records, comments, notifications, events,
 * gifts, groups... Entities keep their public fields in a JsonObject with the app's model keys
 * (UserProfile: ID, Username, Avatar...), counts are computed from the store when answered.
 * Tests seed data through the add* methods.
 */
public class Store {
	public static final int PAGE = 20;

	public static class User {
		public long id;
		public String email, password, token, identifier;
		public int loginType;
		public final JsonObject p = new JsonObject();
		public final Map<Long, Long> following = new LinkedHashMap<>(); // user id -> time followed
		public final Set<Long> blocked = new LinkedHashSet<>(), singLater = new LinkedHashSet<>(), viewed = new LinkedHashSet<>();
		public final Map<Long, Integer> items = new LinkedHashMap<>(); // owned item id -> amount
		public final Map<Integer, int[]> rewards = new HashMap<>(); // act type -> {exps, beans} earned
		public final Set<String> rewarded = new HashSet<>();
		public final Set<Long> fames = new LinkedHashSet<>();
		public long lastNotify;
		/** The activity history is cleared up to this id (Feed.php 2). */
		public long activitiesCleared;
	}

	public static class Rec {
		public long id, userId, songId, masterId, created;
		public int action, plays, shares;
		public final JsonObject j = new JsonObject();
		public final Map<Long, Long> likes = new LinkedHashMap<>();
	}

	public static class Comment {
		public long id, recordId, parentId, userId, time;
		public String text;
		public int isPrivate;
		public final Set<Long> likes = new HashSet<>();
	}

	public static class Note {
		public long id, toUser, fromUser, time;
		public int type, entryType;
		public JsonObject entry;
		public String message;
	}

	public static class Event {
		public final JsonObject j = new JsonObject();
		public final Map<Long, JsonObject> regs = new LinkedHashMap<>(); // user id -> registration
		public final List<Long> records = new ArrayList<>();
		public final Map<Long, Integer> votes = new HashMap<>(); // record id -> votes
		public final Map<Long, Integer> voted = new HashMap<>(); // voter -> votes used
		public final Map<Long, List<Integer>> stars = new HashMap<>();
		public final Set<Long> medalUsers = new HashSet<>();
	}

	public static class Donation {
		public long id, from, to, recordId, itemId, time;
		public int quantity;
		public double diamonds;
	}

	public static class ScratchCard {
		public String code, serial;
		public int value, diamonds, type;
		public long usedBy;
	}

	public static class Group {
		public long id, admin;
		public final JsonObject j = new JsonObject();
		public final List<Long> members = new ArrayList<>(), mods = new ArrayList<>();
		public final Set<Long> refused = new LinkedHashSet<>(); // left with "prevent adding me again"
		public boolean preventAdd;
	}

	public static class Room {
		public long id, owner;
		public final JsonObject j = new JsonObject();
		public final Set<Long> joined = new LinkedHashSet<>();
		public final List<Long> mods = new ArrayList<>();
		/** Whether its host is in the room (masterOn) and how many are in it now (joining): RoomSignalServer tells. */
		public boolean masterOn;
		public int joining;
	}

	public final Map<Long, User> users = new LinkedHashMap<>();
	public final Map<Long, Room> rooms = new LinkedHashMap<>();
	public final Map<Long, JsonObject> songs = new LinkedHashMap<>();
	public final Map<Long, Rec> records = new LinkedHashMap<>();
	public final Map<Long, Comment> comments = new LinkedHashMap<>();
	public final List<Note> notes = new ArrayList<>();
	public final List<String> scraped = new ArrayList<>(); // links of this server's pages the app asked Facebook to scrape
	public final Map<Long, Event> events = new LinkedHashMap<>();
	public final Map<Long, JsonObject> shopItems = new LinkedHashMap<>(); // ShopItem2 keys (presents, boosts, lucky money)
	public final List<JsonObject> giftSections = new ArrayList<>();
	public final Map<Long, JsonObject> artifacts = new LinkedHashMap<>(); // ShopItem keys (cards sold for diamonds)
	public final List<Donation> donations = new ArrayList<>();
	public final List<ScratchCard> scratchCards = new ArrayList<>();
	public final List<JsonObject> topups = new ArrayList<>(); // TopupCard rows, with "User_ID"
	public final List<JsonObject> cardPurchases = new ArrayList<>();
	public final Map<Long, Group> groups = new LinkedHashMap<>();
	public final List<JsonObject> genres = new ArrayList<>();
	public final List<JsonObject> rewardRules = new ArrayList<>();
	/** A shop item (e.g. a lucky envelope) given with the day's first-run reward (act type 1000) and answered as its "Lixi"; none when null. */
	public JsonObject dailyLixi;
	public final List<JsonObject> reportReasons = new ArrayList<>();
	public final List<JsonObject> reports = new ArrayList<>();
	public final List<JsonObject> fames = new ArrayList<>();
	public final Map<Long, JsonObject> selfFames = new LinkedHashMap<>(); // user id -> self-made fame (Fame.php 4), Achievement keys
	public final List<JsonObject> effects = new ArrayList<>();
	public final List<JsonObject> subscriptions = new ArrayList<>(); // Subscription2 rows, with "User_ID"
	public final List<JsonObject> postcardCategories = new ArrayList<>(), cards = new ArrayList<>(), postcards = new ArrayList<>();
	public final List<JsonObject> slots = new ArrayList<>(), showRequests = new ArrayList<>(), specialMessages = new ArrayList<>();
	public final Map<String, JsonObject> latencies = new LinkedHashMap<>(); // device hash -> the last latency report (LatencyManager)
	public final List<JsonObject> banners = new ArrayList<>(), floatingBanners = new ArrayList<>(), hvProperties = new ArrayList<>();
	public final List<JsonObject> songRequests = new ArrayList<>(), mails = new ArrayList<>();
	public final Set<String> creditedReceipts = new HashSet<>(); // store purchase tokens already credited
	public int songRevision = 1;
	/** The seeded backing track and lyrics (addSong(name, artist) reuses them). */
	public String mediaBase = "", mediaExt = ".wav";
	long nextId = 1000;

	public synchronized long newId() {
		return ++nextId;
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String time(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(seconds * 1000));
	}

	// ---------------------------------------------------------------- seeding (tests may call these)

	public synchronized User addUser(String email, String password, String username) {
		User u = new User();
		u.id = newId();
		u.email = email;
		u.password = password;
		u.token = UUID.randomUUID().toString();
		u.loginType = password != null ? 1 : 0; // 1: e-mail account
		u.p.addProperty("Username", username);
		u.p.addProperty("Avatar", "");
		u.p.addProperty("Status", "");
		u.p.addProperty("Language_Code", "en");
		u.p.addProperty("Diamonds", 0.0);
		u.p.addProperty("Exps", 0);
		u.p.addProperty("Beans", 0);
		u.p.addProperty("Diamonds_Donated", 0);
		u.p.addProperty("Flying_Message_Frees", 1);
		u.p.addProperty("Free_Post_Card", 1);
		u.p.addProperty("Chat_Available", true);
		u.p.addProperty("Created", time(now()));
		users.put(u.id, u);
		return u;
	}

	public synchronized void setDiamonds(long userId, double diamonds) {
		users.get(userId).p.addProperty("Diamonds", diamonds);
	}

	public synchronized void follow(long userId, long targetId) {
		users.get(userId).following.put(targetId, now());
	}

	public synchronized long addSong(String name, String artist, String sourceUrl, String lyricsUrl, double duration) {
		long id = newId();
		JsonObject s = new JsonObject();
		s.addProperty("ID", id);
		s.addProperty("Name", name);
		s.addProperty("A_ID", Math.abs(artist.hashCode() % 1000));
		s.addProperty("A_Name", artist);
		s.addProperty("Source", sourceUrl);
		s.addProperty("Xml", lyricsUrl);
		s.addProperty("Source_Type", 2);
		s.addProperty("Duration", duration);
		s.addProperty("Thumbnail", "");
		s.addProperty("Genre_ID", genres.isEmpty() ? 0 : genres.get(songs.size() % genres.size()).get("ID").getAsLong());
		s.addProperty("Genre_Name", genres.isEmpty() ? "" : genres.get(songs.size() % genres.size()).get("Name").getAsString());
		s.addProperty("Has_Duet", true);
		s.addProperty("Standardized", true);
		s.addProperty("Play", 0);
		s.addProperty("Like", 0);
		s.addProperty("Type", 0);
		s.addProperty("Price", 0);
		s.addProperty("Free_Level", 0);
		s.addProperty("Created", now());
		songs.put(id, s);
		songRevision++;
		return id;
	}

	/** A song with the seeded backing track and lyrics. */
	public long addSong(String name, String artist) {
		return addSong(name, artist, mediaBase + mediaExt, mediaBase + "_lyrics.json", Seed.SECONDS);
	}

	/** A finished (uploaded) solo record of the user. */
	public synchronized Rec addRecord(long userId, long songId, String name, String audioUrl) {
		Rec r = newRecord(userId, 10);
		r.songId = songId;
		r.j.addProperty("Name", name);
		r.j.addProperty("Url", audioUrl);
		r.j.addProperty("Duration", songs.containsKey(songId) ? songs.get(songId).get("Duration").getAsDouble() : 0);
		return r;
	}

	Rec newRecord(long userId, int action) {
		Rec r = new Rec();
		r.id = newId();
		r.userId = userId;
		r.action = action;
		r.created = now();
		r.j.addProperty("Name", "");
		r.j.addProperty("Caption", "");
		// the app's convention: 1 (Record.defaultSecurityLevel) is public, 0 private
		r.j.addProperty("Security", 1);
		records.put(r.id, r);
		return r;
	}

	public synchronized ScratchCard addScratchCard(int type, String code, String serial, int value, int diamonds) {
		ScratchCard c = new ScratchCard();
		c.type = type;
		c.code = code;
		c.serial = serial;
		c.value = value;
		c.diamonds = diamonds;
		scratchCards.add(c);
		return c;
	}

	public synchronized Event addEvent(String name, boolean voteEnabled, int voteMax) {
		Event e = new Event();
		long id = newId();
		e.j.addProperty("ID", id);
		e.j.addProperty("Name", name);
		e.j.addProperty("Available", true);
		e.j.addProperty("Hot", true);
		e.j.addProperty("Type", 0);
		e.j.addProperty("Start", time(now() - 86400));
		e.j.addProperty("End", time(now() + 30 * 86400));
		e.j.addProperty("End_Reg", time(now() + 20 * 86400));
		e.j.addProperty("Is_Vote_Enable", voteEnabled);
		e.j.addProperty("Vote_Start", time(now() - 86400));
		e.j.addProperty("Vote_Max", voteMax);
		e.j.addProperty("Medal_Point_Joinable", 0);
		e.j.addProperty("Thumbnail", "");
		e.j.addProperty("Banner", "");
		events.put(id, e);
		return e;
	}

	public synchronized JsonObject addShopItem(String name, int type, float diamonds, int beans, int section) {
		JsonObject o = new JsonObject();
		long id = newId();
		o.addProperty("ID", id);
		o.addProperty("Name", name);
		o.addProperty("Image", "");
		o.addProperty("Type", type);
		o.addProperty("Diamonds", diamonds);
		o.addProperty("Beans", beans);
		o.addProperty("Point", (int) diamonds);
		o.addProperty("Section_ID", section);
		o.addProperty("Enable", true);
		shopItems.put(id, o);
		return o;
	}

	public synchronized void giveItem(long userId, long itemId, int amount) {
		users.get(userId).items.merge(itemId, amount, Integer::sum);
	}

	// ---------------------------------------------------------------- lookups

	public User userByToken(long id, String token) {
		User u = users.get(id);
		return u != null && token != null && token.equals(u.token) ? u : null;
	}

	public User userByEmail(String email) {
		for (User u : users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	public List<Long> followers(long userId) {
		return users.values().stream().filter(u -> u.following.containsKey(userId)).map(u -> u.id).collect(Collectors.toList());
	}

	public boolean visible(Rec r, User viewer) {
		if (viewer != null && viewer.id == r.userId)
			return true;
		if (r.j.get("Security").getAsInt() == 0 || !r.j.has("Url"))
			return false;
		User owner = users.get(r.userId);
		return viewer == null || owner == null || !owner.blocked.contains(viewer.id);
	}

	public List<Rec> visibleRecords(User viewer) {
		return records.values().stream().filter(r -> visible(r, viewer)).collect(Collectors.toList());
	}

	public long commentCount(long recordId) {
		return comments.values().stream().filter(c -> c.recordId == recordId).count();
	}

	public double num(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	public void add(JsonObject o, String key, double delta) {
		double v = num(o, key) + delta;
		if (v == Math.rint(v) && !"Diamonds".equals(key))
			o.addProperty(key, (long) v);
		else
			o.addProperty(key, v);
	}

	// ---------------------------------------------------------------- answers in the app's model keys

	/** UserProfile keys. The token only goes to its owner when asked. */
	public JsonObject userJson(User u, User viewer, boolean withToken) {
		JsonObject o = u.p.deepCopy();
		o.addProperty("ID", u.id);
		o.addProperty("Type", u.loginType);
		if (u.identifier != null)
			o.addProperty("Identifier", u.identifier);
		o.addProperty("Followers", followers(u.id).size());
		o.addProperty("Following", u.following.size());
		o.addProperty("Records", records.values().stream().filter(r -> r.userId == u.id && r.j.has("Url")).count());
		o.addProperty("Like", records.values().stream().filter(r -> r.userId == u.id).mapToInt(r -> r.likes.size()).sum());
		o.addProperty("Point", (long) num(u.p, "Point_Received"));
		o.addProperty("Beans_Donated_Me", (int) donations.stream().filter(d -> d.to == u.id).mapToDouble(d -> d.diamonds).sum());
		if (viewer != null && viewer.id != u.id) {
			o.addProperty("Is_Blocked", viewer.blocked.contains(u.id));
			o.addProperty("Block", viewer.blocked.contains(u.id));
			o.addProperty("Is_Following", viewer.following.containsKey(u.id));
		}
		Room room = ownRoom(u.id);
		if (room != null)
			o.add("My_Room", roomJson(room));
		if (viewer == null || viewer.id != u.id) {
			for (String k : new String[]{"Device_Token", "Platform", "Redeem_Info", "Config_Notification", "Config_Activites", "Room_Properties"})
				o.remove(k);
			if (u.p.has("Location_Off") && u.p.get("Location_Off").getAsBoolean()) {
				o.remove("Latitude");
				o.remove("Longitude");
			}
		}
		if (withToken)
			o.addProperty("Token", Codec.encode(u.token)); // the app decodes the Token field (CodecHelper.decode)
		return o;
	}

	public JsonObject userBrief(long id) {
		User u = users.get(id);
		JsonObject o = new JsonObject();
		o.addProperty("ID", id);
		if (u != null) {
			o.add("Username", u.p.get("Username"));
			o.add("Avatar", u.p.get("Avatar"));
			o.add("Exps", u.p.get("Exps"));
			o.add("Diamonds_Donated", u.p.get("Diamonds_Donated"));
			o.addProperty("Followers", followers(id).size());
		}
		return o;
	}

	public JsonObject songJson(long id) {
		JsonObject s = songs.get(id);
		if (s == null)
			return null;
		JsonObject o = s.deepCopy();
		o.remove("Created");
		o.addProperty("Records", records.values().stream().filter(r -> r.songId == id && r.j.has("Url")).count());
		return o;
	}

	/** Record keys, with its singer (Recorder), song, counts and duet master. */
	public JsonObject recordJson(Rec r, User viewer) {
		JsonObject o = r.j.deepCopy();
		o.addProperty("ID", r.id);
		o.add("Recorder", userBrief(r.userId));
		JsonObject song = songJson(r.songId);
		if (song != null)
			o.add("Song", song);
		o.addProperty("Like", r.likes.size());
		o.addProperty("Play", r.plays);
		o.addProperty("Share", r.shares);
		o.addProperty("Comments", commentCount(r.id));
		o.addProperty("New_Duets", records.values().stream().filter(d -> d.masterId == r.id).count());
		o.addProperty("Is_Master", r.masterId == 0);
		o.addProperty("Master_ID", r.masterId);
		Rec master = records.get(r.masterId);
		if (master != null) {
			JsonObject m = master.j.deepCopy();
			m.addProperty("ID", master.id);
			m.add("Recorder", userBrief(master.userId));
			o.add("Master_Record", m);
			o.add("Feat_User", userBrief(master.userId));
		}
		int voted = 0;
		for (Event e : events.values())
			voted += e.votes.getOrDefault(r.id, 0);
		o.addProperty("Point_Voted", voted);
		o.addProperty("Time", time(r.created));
		if (viewer != null)
			o.addProperty("Is_Liked", r.likes.containsKey(viewer.id));
		return o;
	}

	public JsonObject commentJson(Comment c, boolean withReplies) {
		JsonObject o = new JsonObject();
		o.addProperty("ID", c.id);
		o.addProperty("Comment", c.text);
		o.addProperty("Like", c.likes.size());
		o.addProperty("Parent_ID", c.parentId);
		o.addProperty("Comment_Type", c.isPrivate);
		o.addProperty("Time", time(c.time));
		o.addProperty("Public_User_ID", c.isPrivate != 0 ? records.get(c.recordId).userId : 0);
		o.add("User", userBrief(c.userId));
		List<Comment> replies = comments.values().stream().filter(x -> x.parentId == c.id).collect(Collectors.toList());
		o.addProperty("Count_Sub_Comment", replies.size());
		if (withReplies) {
			JsonArray a = new JsonArray();
			replies.stream().limit(3).forEach(x -> a.add(commentJson(x, false)));
			o.add("Sub_Comments", a);
		}
		return o;
	}

	/** Activity2 keys. */
	public JsonObject noteJson(Note n) {
		JsonObject o = new JsonObject();
		o.addProperty("ID", n.id);
		o.addProperty("Activity_Type", n.type);
		o.addProperty("Entry_Type", n.entryType);
		o.addProperty("Destination", 0);
		if (n.message != null)
			o.addProperty("Message", n.message);
		o.add("User", userBrief(n.fromUser));
		o.addProperty("Time", time(n.time));
		if (n.entry != null)
			o.add("Entry", n.entry);
		return o;
	}

	/** A notification for a user, from another (none to oneself). */
	public Note notify(long to, long from, int type, JsonObject entry, String message) {
		if (to == from || !users.containsKey(to) || users.get(to).blocked.contains(from))
			return null;
		Note n = new Note();
		n.id = newId();
		n.toUser = to;
		n.fromUser = from;
		n.type = type;
		n.entry = entry;
		n.message = message;
		n.time = now();
		notes.add(n);
		return n;
	}

	/** Open: marked available and not past its End. */
	public boolean eventOpen(Event e) {
		return e.j.get("Available").getAsBoolean() && time(now()).compareTo(e.j.get("End").getAsString()) <= 0;
	}

	public JsonObject eventJson(Event e, User viewer) {
		JsonObject o = e.j.deepCopy();
		o.addProperty("Available", eventOpen(e));
		o.addProperty("Total_Records", e.records.size());
		o.addProperty("Total_Registers", e.regs.size());
		if (viewer != null)
			o.addProperty("My_Voted", e.voted.getOrDefault(viewer.id, 0));
		return o;
	}

	public JsonObject groupJson(Group g) {
		JsonObject o = g.j.deepCopy();
		o.addProperty("ID", g.id);
		o.add("Admin", userBrief(g.admin));
		JsonArray mods = new JsonArray();
		g.mods.forEach(mods::add);
		o.add("Mod_Ids", mods);
		o.addProperty("Current_Members", g.members.size());
		o.addProperty("Is_Free_Invite", !g.preventAdd);
		return o;
	}

	public Room openRoom(long owner) {
		return rooms.values().stream().filter(r -> r.owner == owner && isOpen(r)).findFirst().orElse(null);
	}

	/** The user's room, open or expired (the newest that its host has not closed). */
	public Room ownRoom(long owner) {
		return rooms.values().stream().filter(r -> r.owner == owner && r.j.get("State").getAsInt() == 1).reduce((a, b) -> b).orElse(null);
	}

	public boolean isOpen(Room r) {
		return r.j.get("State").getAsInt() == 1 && r.j.get("Expired_Time").getAsLong() > now();
	}

	/** Address of the live rooms' signaling server (RoomSignalServer), given to rooms as "Url". */
	public String roomSignalUrl;
	/** The bucket hosts' https endpoint ("localhost:<port>", KaraServer's TLS listener); record audio is uploaded to S3 there (upload_config type 1) while audioOverS3 is set, else over HTTP. */
	public String s3Endpoint;
	public boolean audioOverS3;

	/** Room keys, with its owner (User), counts, moderators and whether its host is in it (Is_Master_On). */
	public JsonObject roomJson(Room r) {
		JsonObject o = r.j.deepCopy();
		o.addProperty("ID", r.id);
		o.addProperty("Room_ID", String.valueOf(r.id));
		o.add("User", userBrief(r.owner));
		o.addProperty("Count_Joined", r.joined.size());
		o.addProperty("Count_Joining", r.joining);
		JsonArray mods = new JsonArray();
		r.mods.forEach(mods::add);
		o.add("Mod_Ids", mods);
		o.addProperty("State", isOpen(r) ? 1 : 2);
		o.addProperty("Is_Master_On", r.masterOn);
		if (roomSignalUrl != null)
			o.addProperty("Url", roomSignalUrl);
		return o;
	}

	public JsonObject itemWithAmount(long itemId, int amount) {
		JsonObject o = shopItems.get(itemId).deepCopy();
		o.addProperty("Amount", amount);
		return o;
	}
}

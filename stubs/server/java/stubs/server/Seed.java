// Stand-in for the app's server (not served): the starting content, media files, config plist and data files.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * Seeds the store with a small song book (each song with a backing track made here and timed
 * lyrics), a few singers with records, an event, presents, cards, reward rules... and writes the
 * config plist and the data plists the app downloads (served as plain XML plists, which the app
 * reads as they are).
 */
final class Seed {
	static final String[][] SONGS = {
			{"Morning Light", "The Lanterns", "Sun is rising over the hill|Birds are singing loud and still|Morning light is on my way|Sing along another day"},
			{"River Song", "Blue Harbor", "Down the river slow and wide|Water running side by side|Carry me where dreams are free|River sing a song for me"},
			{"City Nights", "Neon Avenue", "Lights are shining on the street|Hear the city's steady beat|Dancing till the morning comes|Follow all the city drums"},
			{"Paper Boats", "Mira Hale", "Paper boats upon the rain|Sailing off and back again|Little wishes in a row|Where they go I'll never know"},
			{"Evergreen", "Northwind", "Evergreen and evermore|Like the waves upon the shore|Hold my hand and hold it tight|We will sing into the night"},
			{"Summer Road", "The Lanterns", "On the summer road we ride|Open windows, open sky|Every mile a melody|You and me and harmony"},
	};
	static final double SECONDS = 20;

	private Seed() {
	}

	static void seed(KaraServer server) {
		Store st = server.store;
		String[] genres = {"Pop", "Ballad", "Rock"};
		for (String g : genres) {
			JsonObject o = new JsonObject();
			o.addProperty("ID", st.newId());
			o.addProperty("Name", g);
			st.genres.add(o);
		}
		boolean mp3 = ffmpeg() != null;
		st.mediaBase = server.base + "files/song1";
		st.mediaExt = mp3 ? ".mp3" : ".wav";
		long[] songIds = new long[SONGS.length];
		for (int k = 0; k < SONGS.length; k++) {
			String key = "song" + (k + 1);
			songIds[k] = st.addSong(SONGS[k][0], SONGS[k][1], server.base + "files/" + key + (mp3 ? ".mp3" : ".wav"),
					server.base + "files/" + key + "_lyrics.json", SECONDS);
			st.songs.get(songIds[k]).addProperty("Thumbnail", server.base + "files/" + key + ".png");
		}
		// a karaoke video song (an .mp4 source: the live rooms' pickers download it with YoutubeDownloadDialog): song 1's
		// track under a test picture, made as the video site's videos are (video), served at files/v<id>.mp4
		long clip = st.addSong("Video Star", "Skylark Trio", server.base + "files/song1" + (mp3 ? ".mp3" : ".wav"), server.base + "files/song1_lyrics.json", SECONDS);
		video(server.base, st.songs.get(clip));
		st.songs.get(clip).addProperty("Source", server.base + "files/v" + clip + ".mp4");
		// singers with records, so the feed and charts have content
		Store.User anna = st.addUser("anna@example.test", "anna123", "Anna");
		Store.User ben = st.addUser("ben@example.test", "ben123", "Ben");
		anna.p.addProperty("Avatar", server.base + "files/avatar_anna.png");
		ben.p.addProperty("Avatar", server.base + "files/avatar_ben.png");
		st.follow(ben.id, anna.id);
		st.add(anna.p, "Exps", 320);
		st.add(ben.p, "Exps", 150);
		Store.Rec r1 = st.addRecord(anna.id, songIds[0], "Morning Light (Anna)", server.base + "files/song1" + (mp3 ? ".mp3" : ".wav"));
		Store.Rec r2 = st.addRecord(ben.id, songIds[1], "River Song (Ben)", server.base + "files/song2" + (mp3 ? ".mp3" : ".wav"));
		r1.likes.put(ben.id, Store.now());
		r1.plays = 12;
		r2.plays = 5;
		Store.Event ev = st.addEvent("Spring Singing Contest", true, 5);
		ev.j.addProperty("Actions", "Sing any song of the song book and enter your record.");
		ev.j.addProperty("Url", server.base + "events/" + ev.j.get("ID").getAsLong() + "/index.php");

		// presents (Gift.php, Asset.php 20), in two sections
		JsonObject s1 = new JsonObject(), s2 = new JsonObject();
		s1.addProperty("ID", 1);
		s1.addProperty("Name", "Gifts");
		s2.addProperty("ID", 2);
		s2.addProperty("Name", "Special");
		st.giftSections.add(s1);
		st.giftSections.add(s2);
		st.addShopItem("Rose", 0, 1, 10, 1);
		st.addShopItem("Microphone", 0, 5, 50, 1);
		st.addShopItem("Golden Star", 0, 20, 200, 2);
		st.addShopItem("Lucky Money", 5, 10, 100, 2).addProperty("Ex_Diamonds", 2);
		st.addShopItem("Record Boost", 3, 15, 0, 2).addProperty("Buff_Factor", 1.5);
		st.addShopItem("Exp Boost", 4, 15, 0, 2).addProperty("Buff_Hours", 24f);
		// phone cards sold for diamonds (Asset.php 14/15)
		for (int v : new int[]{10000, 20000}) {
			JsonObject a = new JsonObject();
			a.addProperty("ID", st.newId());
			a.addProperty("Name", "Phone card " + v);
			a.addProperty("Image", "");
			a.addProperty("Image_SV", server.base + "files/phonecard.png");
			a.addProperty("Type", 1);
			a.addProperty("Value", v);
			a.addProperty("Diamonds", v / 100);
			a.addProperty("Immediately", true);
			st.artifacts.put(a.get("ID").getAsLong(), a);
		}
		// scratch cards the top-up screen may redeem (Purchase.php 6)
		st.addScratchCard(1, "111122223333", "SN0001", 10000, 100);
		st.addScratchCard(1, "444455556666", "SN0002", 20000, 220);
		st.addScratchCard(2, "777788889999", "SN0003", 50000, 600);
		// reward rules (Asset.php 1/2/3/18): act type, exps/beans per time, daily max
		int[][] rules = {{1, 5, 2, 50, 20}, {2, 2, 1, 20, 10}, {3, 10, 5, 100, 50}, {4, 1, 1, 10, 10}, {1000, 10, 10, 10, 10}, {1105, 2, 1, 20, 10}};
		for (int[] r : rules) {
			JsonObject o = new JsonObject();
			o.addProperty("Act_Type", r[0]);
			o.addProperty("Exps_Per_Once", r[1]);
			o.addProperty("Beans_Per_Once", r[2]);
			o.addProperty("Exps_Max", r[3]);
			o.addProperty("Beans_Max", r[4]);
			o.addProperty("Exps", 0);
			o.addProperty("Beans", 0);
			st.rewardRules.add(o);
		}
		String[][] reasons = {{"0", "Spam"}, {"0", "Offensive content"}, {"0", "Copyright"}, {"1", "Wrong lyrics"}, {"1", "Bad audio"},
				{"2", "Inappropriate stream"}, {"3", "Fake account"}, {"3", "Harassment"}};
		for (String[] r : reasons) {
			JsonObject o = new JsonObject();
			o.addProperty("ID", st.newId());
			o.addProperty("Type", Integer.parseInt(r[0]));
			o.addProperty("Name", r[1]);
			st.reportReasons.add(o);
		}
		// fames: name, stat, thresholds
		Object[][] fames = {{"Singer", "Records", 1, 10, 50}, {"Star", "Followers", 1, 10, 100}, {"Generous", "Diamonds_Donated", 10, 100, 1000}};
		for (Object[] f : fames) {
			JsonObject o = new JsonObject();
			o.addProperty("ID", st.newId());
			o.addProperty("Name", (String) f[0]);
			o.addProperty("Title", (String) f[0]);
			o.addProperty("Description", "Reach " + f[2] + " " + f[1]);
			o.addProperty("Stat", (String) f[1]);
			for (int k = 1; k <= 3; k++) {
				o.addProperty("Threshold_" + k, (Integer) f[1 + k]);
				o.addProperty("Threshold_" + k + "_Name", f[0] + " " + k);
			}
			st.fames.add(o);
		}
		String[] effects = {"Sparkle", "Hearts", "Fireworks"};
		for (int k = 0; k < effects.length; k++) {
			JsonObject o = new JsonObject();
			o.addProperty("ID", st.newId());
			o.addProperty("Name", effects[k]);
			o.addProperty("Type", k % 2 + 1);
			o.addProperty("Thumbnail", "");
			o.addProperty("Diamonds_W", 5 + k * 5);
			o.addProperty("Diamonds_M", 15 + k * 10);
			o.addProperty("Diamonds_Y", 100 + k * 50);
			o.addProperty("Is_Show_Store", true);
			o.addProperty("Level", 0);
			st.effects.add(o);
		}
		// the special messages' effect (the app sends and shows them with effect 97), at their price
		JsonObject special = new JsonObject();
		special.addProperty("ID", 97);
		special.addProperty("Name", "Flying Hearts");
		special.addProperty("Type", 1);
		special.addProperty("Thumbnail", "");
		special.addProperty("Diamonds_W", ShopApi.SPECIAL_MESSAGE_PRICE);
		special.addProperty("Is_Show_Store", false);
		st.effects.add(special);
		// each effect's content, where the app downloads it (EffectManager.prepareEffect): the zip made here from the effect's data
		for (JsonObject ef : st.effects) {
			String zip = "effect" + ef.get("ID").getAsLong() + ".zip";
			ef.addProperty("Content_SV", server.base + "files/" + zip);
			ef.addProperty("Version", 1);
			effectContent(server.file(zip), ef);
		}
		String[] categories = {"Birthday", "Love", "Thanks"};
		for (String name : categories) {
			JsonObject c = new JsonObject();
			long cid = st.newId();
			c.addProperty("ID", cid);
			c.addProperty("Name", name);
			c.addProperty("Parent_ID", 0);
			st.postcardCategories.add(c);
			for (int k = 1; k <= 2; k++) {
				JsonObject card = new JsonObject();
				card.addProperty("ID", st.newId());
				card.addProperty("Category_ID", cid);
				card.addProperty("Name", name + " card " + k);
				card.addProperty("Thumbnail", server.base + "files/postcard.png");
				card.addProperty("Background", server.base + "files/postcard.png");
				card.addProperty("Wish_Content", "Happy " + name.toLowerCase(Locale.ROOT) + "!");
				st.cards.add(card);
			}
			c.addProperty("Total_Postcard", 2);
		}
		for (int k = 0; k < 4; k++) {
			JsonObject slot = new JsonObject();
			long start = Store.now() / 3600 * 3600 + (k + 1) * 3600;
			slot.addProperty("ID", st.newId());
			slot.addProperty("Time_Start", Store.time(start));
			slot.addProperty("Time_End", Store.time(start + 3600));
			slot.addProperty("Diamonds", 5 + k);
			slot.addProperty("Origin_Diamonds", 5 + k);
			slot.addProperty("Max_Messages", 10);
			slot.addProperty("Current_Messages", 0);
			slot.addProperty("Approved_Messages", 0);
			slot.addProperty("Viewers", 0);
			st.slots.add(slot);
		}
		JsonObject banner = new JsonObject();
		banner.addProperty("ID", st.newId());
		banner.addProperty("Name", ev.j.get("Name").getAsString());
		banner.addProperty("Image_Banner", "");
		banner.addProperty("Open_Type", 100);
		banner.addProperty("Open_Object", ev.j.get("ID").getAsString());
		banner.addProperty("Place", 0);
		st.floatingBanners.add(banner);
		JsonObject home = new JsonObject();
		home.addProperty("ID", st.newId());
		home.addProperty("BannerID", 1);
		home.addProperty("Name", "Home");
		// Banner2's keys: a launch banner (no place) that opens the seeded event
		home.addProperty("Image", "");
		home.addProperty("IP5_Height", 160);
		home.addProperty("Place_Index", 0);
		home.addProperty("Open_Type", 2);
		home.addProperty("Open_Object", ev.j.get("ID").getAsString());
		home.addProperty("Time", Store.now());
		home.add("arr", new JsonArray());
		home.get("arr").getAsJsonArray().add(banner);
		st.banners.add(home);
		String[][] props = {{"1", "Exp bonus", "0"}, {"2", "Colored name", "1"}, {"3", "Free special messages", "2"}};
		for (String[] p : props) {
			JsonObject o = new JsonObject();
			o.addProperty("ID", st.newId());
			o.addProperty("HV_Type", Integer.parseInt(p[0]));
			o.addProperty("Title", p[1]);
			o.addProperty("Level", Integer.parseInt(p[2]));
			st.hvProperties.add(o);
		}
	}

	static Path mediaDir;

	/** The seeded media (made once per run, shared by the servers of the run): tracks, lyrics, pictures. */
	static synchronized Path media(String name) {
		try {
			if (mediaDir == null) {
				Path dir = Files.createTempDirectory("karamedia");
				for (int k = 0; k < SONGS.length; k++) {
					writeMedia(dir, k);
					picture(dir.resolve("song" + (k + 1) + ".png"), 0x3060A0 + k * 0x202010);
				}
				picture(dir.resolve("avatar_anna.png"), 0xD05080);
				picture(dir.resolve("avatar_ben.png"), 0x40A060);
				picture(dir.resolve("phonecard.png"), 0x2080C0);
				picture(dir.resolve("postcard.png"), 0xE09040);
				for (int k = 1; k <= 3; k++)
					picture(dir.resolve("rank" + k + ".png"), 0xC0A040 - k * 0x202000);
				dir.toFile().deleteOnExit();
				try (java.util.stream.Stream<Path> all = Files.list(dir)) {
					all.forEach(p -> p.toFile().deleteOnExit());
				}
				mediaDir = dir;
			}
			return mediaDir.resolve(name.replace("/", "_").replace("..", "_"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The backing track (WAV written here, MP3 through the machine's ffmpeg when it has one) and the lyrics of song k. */
	static void writeMedia(Path dir, int k) throws IOException {
		String key = "song" + (k + 1);
		Path wav = dir.resolve(key + ".wav");
		Files.write(wav, backingTrack(k));
		String ffmpeg = ffmpeg();
		if (ffmpeg != null) {
			try {
				Process p = new ProcessBuilder(ffmpeg, "-y", "-loglevel", "error", "-i", wav.toString(), "-b:a", "64k", dir.resolve(key + ".mp3").toString())
						.redirectErrorStream(true).start();
				p.getInputStream().readAllBytes();
				p.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Files.writeString(dir.resolve(key + "_lyrics.json"), lyrics(SONGS[k][2]));
	}

	/**
	 * The song's video on the video site (ContentApi.videoWatchPage), made once per run through the machine's ffmpeg: a
	 * moving test picture of 640x360 over the song's backing track (a seeded one, served at <base>files/), its index first
	 * (the server answers no ranges); null without.
	 */
	static synchronized Path video(String base, JsonObject song) {
		String source = song.get("Source").getAsString();
		Path mp4 = media("v" + song.get("ID").getAsLong() + ".mp4");
		if (!Files.isRegularFile(mp4) && ffmpeg() != null && source.startsWith(base + "files/")) {
			try {
				Process p = new ProcessBuilder(ffmpeg(), "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=25",
						"-i", media(source.substring(base.length() + 6)).toString(), "-shortest", "-c:v", "mpeg4", "-q:v", "10", "-c:a", "aac",
						"-movflags", "+faststart", mp4.toString())
						.redirectErrorStream(true).start();
				p.getInputStream().readAllBytes();
				p.waitFor();
			} catch (IOException e) {
				return null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mp4.toFile().deleteOnExit();
		}
		return Files.isRegularFile(mp4) ? mp4 : null;
	}

	/** A small picture (128x128 PNG): a plain colour with a lighter disc. */
	static void picture(Path file, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		int light = rgb | 0x808080;
		for (int y = 0; y < 128; y++)
			for (int x = 0; x < 128; x++)
				img.setRGB(x, y, (x - 64) * (x - 64) + (y - 64) * (y - 64) < 40 * 40 ? light : rgb);
		ImageIO.write(img, "png", file.toFile());
	}

	/**
	 * An effect's content as EffectManager unpacks it (unzipEffect): at the zip's root, a file named by the effect's ID holding
	 * its Lottie animation (w, h: its size, nm: the effect's name), which shows images/img_0.png (read through
	 * Effect.loadThumbnail), a plain picture of the animation's size in a colour of the effect's own (from its ID).
	 */
	static void effectContent(Path zip, JsonObject ef) {
		long id = ef.get("ID").getAsLong();
		int w = 360, h = ef.get("Type").getAsInt() == 1 ? 120 : 360;
		String json = String.format(Locale.ROOT, "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":60,\"w\":%d,\"h\":%d,\"nm\":%s,\"ddd\":0,"
				+ "\"assets\":[{\"id\":\"image_0\",\"w\":%1$d,\"h\":%2$d,\"u\":\"images/\",\"p\":\"img_0.png\",\"e\":0}],"
				+ "\"layers\":[{\"ddd\":0,\"ind\":1,\"ty\":2,\"nm\":\"picture\",\"refId\":\"image_0\",\"sr\":1,\"ao\":0,\"ip\":0,\"op\":60,\"st\":0,\"bm\":0,"
				+ "\"ks\":{\"o\":{\"a\":0,\"k\":100},\"r\":{\"a\":0,\"k\":0},\"p\":{\"a\":0,\"k\":[0,0,0]},\"a\":{\"a\":0,\"k\":[0,0,0]},\"s\":{\"a\":0,\"k\":[100,100,100]}}}]}",
				w, h, ef.get("Name"));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, 0x404040 | (int) (id * 0x5A3C1F) & 0xBFBFBF);
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new java.util.zip.ZipEntry(String.valueOf(id)));
			out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			out.putNextEntry(new java.util.zip.ZipEntry("images/img_0.png"));
			ImageIO.write(img, "png", out);
			out.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String ffmpeg() {
		for (String p : new String[]{"/usr/bin/ffmpeg", "/usr/local/bin/ffmpeg"})
			if (Files.isExecutable(Path.of(p)))
				return p;
		return null;
	}

	/** A 16-bit mono 22050 Hz WAV: a simple chord progression with a bass, SECONDS long. */
	static byte[] backingTrack(int k) {
		int rate = 22050, n = (int) (rate * SECONDS);
		double[][] chords = {{0, 4, 7}, {5, 9, 12}, {7, 11, 14}, {0, 4, 7}};
		double root = 196.0 * Math.pow(2, (k % 5) / 12.0);
		ByteBuffer data = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) {
			double t = (double) i / rate;
			int bar = (int) (t / 2.5) % chords.length;
			double beat = t % 0.625, env = Math.exp(-beat * 3);
			double v = 0;
			for (double semi : chords[bar])
				v += Math.sin(2 * Math.PI * root * Math.pow(2, semi / 12.0) * t) * 0.15;
			v += Math.sin(2 * Math.PI * root / 2 * Math.pow(2, chords[bar][0] / 12.0) * t) * 0.25 * env;
			data.putShort((short) (Math.max(-1, Math.min(1, v)) * 12000));
		}
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(h.array());
		out.writeBytes(data.array());
		return out.toByteArray();
	}

	/** Timed lyrics in the JSON the app's LyricPlayer reads: lines of words with start times. */
	static String lyrics(String text) {
		JsonArray lines = new JsonArray();
		String[] rows = text.split("\\|");
		double t = 2.0, per = (SECONDS - 4) / rows.length;
		for (int k = 0; k < rows.length; k++) {
			String[] words = rows[k].split(" ");
			JsonArray ws = new JsonArray();
			for (int w = 0; w < words.length; w++) {
				double at = t + k * per + w * per / words.length;
				JsonObject word = new JsonObject();
				word.addProperty("text", words[w] + " ");
				word.addProperty("startTime", String.format(Locale.ROOT, "%.2f", at));
				word.addProperty("stringTime", String.format(Locale.ROOT, "%02d:%05.2f", (int) at / 60, at % 60));
				ws.add(word);
			}
			JsonObject line = new JsonObject();
			line.addProperty("sex", k % 2 == 0 ? "m" : "f");
			line.add("words", ws);
			lines.add(line);
		}
		JsonObject song = new JsonObject();
		song.add("lines", lines);
		return song.toString();
	}

	// ---------------------------------------------------------------- plists

	static String plist(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n" + body + "\n</plist>\n";
	}

	static String str(String key, String value) {
		return "<key>" + key + "</key><string>" + value.replace("&", "&amp;").replace("<", "&lt;") + "</string>\n";
	}

	static String num(String key, Number value) {
		return "<key>" + key + "</key>" + (value instanceof Double || value instanceof Float ? "<real>" + value + "</real>" : "<integer>" + value + "</integer>") + "\n";
	}

	static String flag(String key, boolean value) {
		return "<key>" + key + "</key><" + value + "/>\n";
	}

	/** The main config the app fetches from <base>config.plist (keys AppConfig.parseMainConfig reads). */
	/** The store's diamond packs: {cost in US cents, diamonds}; product id "diamonds_<diamonds>". */
	static final int[][] IN_APP_PRODUCTS = {{99, 100}, {499, 550}, {999, 1200}};

	static String configPlist(String base, Store st) {
		StringBuilder d = new StringBuilder("<dict>\n");
		d.append(str("PrimaryServerUrl", base)).append(str("SecondaryServerUrl", base));
		String[][] pages = {{"HelpUrl", "help"}, {"PrivacyUrl", "privacy"}, {"TermOfServiceUrl", "terms"}, {"EffectHelpUrl", "effect_help"},
				{"NoteHelpUrl", "note_help"}, {"GiftCardHelpUrl", "giftcard_help"}, {"SubscriptionHelpUrl", "subscription_help"}, {"BDHelpUrl", "bd_help"},
				{"ATLoadDHelpUrl", "topup_help"}, {"trans_banking_policy", "banking_policy"}, {"UrlGuidePurchaseAdr", "purchase_guide"},
				{"ScratchCardUrl", "scratch_card"}, {"DuetHelpUrl", "duet_help"}, {"FacebookHelpUrl", "facebook_help"}, {"GooglePlusHelpUrl", "google_help"},
				{"ScreenTakeOwnerUrl", "screen_owner"}, {"GiftCardUrl", "giftcard"}};
		for (String[] p : pages)
			d.append(str(p[0], base + "pages/" + p[1] + ".html"));
		d.append(str("EvNoU", base + "events/evt.php")); // the notifications tab's events page
		// the record's share link: the app appends "id=..." (AppConfig.buildSocialShareUrl)
		d.append(str("SocialSharingUrl", base + "pages/share.html?"));
		// the video-site search page the song search loads (YoutubeSearch) and the script it runs there: this server's
		d.append(str("code_s_prefix", base + "pages/results.html?search_query="));
		d.append(str("code_s", base + "data/code_s.txt"));
		// the script the video lookup (VideoLinkDetector) runs in a video's watch page: this server's
		d.append(str("code.txt", base + "data/code.txt"));
		d.append(str("UrlForULevels", base + "data/ulevels.plist")).append(str("ExperienceUrl", base + "data/experience.plist"))
				.append(str("KiemDauUrl", base + "data/kiemdau.plist")).append(str("ShopProductUrl", base + "data/shopproduct.plist"))
				.append(str("UrlForActivityReward", base + "data/actreward.plist")).append(str("kChatImageUploadUrl", base + "upload"));
		// S3 (S3Uploader: avatars, covers, postcards, room covers): this server's own made-up keys in the config's encrypted form
		d.append(str("AAK", S3Api.encrypted(S3Api.ACCESS_KEY))).append(str("ASK", S3Api.encrypted(S3Api.SECRET_KEY)));
		d.append(str("URLForUploadLatency", base + "latency/addLatency.php")).append(str("URLForUpdateSyncLatency", base + "latency/addSync.php"));
		d.append(num("ServerRevision", 1)).append(num("SupportUserId", 0)).append(num("LimitOfChat", 200)).append(num("InviteToChat", 1))
				.append(num("GroupChatMaxMembers", 50)).append(num("GroupChatMaxModsMember", 5)).append(num("LUDisSomeFuc", 2))
				.append(num("FactorBySubscriptedVip", 0.2)).append(num("CodeSenderDiamonds", 5)).append(num("CodeReceiverDiamond", 5));
		d.append(flag("FacebookLoginDisabled", false)).append(flag("FacebookFailedNoAlert", true)).append(flag("VipS", true))
				.append(flag("LiSemi", false)).append(flag("EnableSelfieForAll", true)).append(flag("IsReviewMode", false))
				.append(flag("LSTopCountry", true)); // live rooms on: the profile shows the my-rooms button
		d.append(str("NotificationCheckInterval", "60")).append(str("NotificationOldAfterHours", "72")).append(str("NotificationLifecycleAfterDays", "30"))
				.append(str("BeanValue", "1")).append(str("DiamondValue", "100")).append(str("RankValue", "1")).append(str("PresentsVersion", "1"));
		// the mp3 search and song lists are on only for the places listed here (AppConfig.matchesCountryList("spm3")):
		// users whose profile location is Mp3land
		d.append("<key>spm3</key><array><dict>").append(str("Location", "mp3land")).append("</dict></array>\n");
		d.append("<key>StepsRewardExpsShowSubscriptVip</key><array><integer>10</integer><integer>50</integer><integer>100</integer><integer>150</integer></array>\n");
		d.append("<key>LRCon</key><dict>").append(num("PayCreateRoom", 100)).append(num("RenewalRoom", 100)).append(num("PayJoinBase", 4))
				.append(num("PlayJoinSpace", 2)).append(num("MaxMemberPerRoom", 10)).append(num("TimeToCloseRoom", 180)).append("</dict>\n");
		// the recorder's tuning (AppConfig.getKConfig): playback levels, done-button thresholds, compressor, default effects
		d.append("<key>k_config</key><dict>").append(num("volume_vocal_unplugged_headset", 1.2)).append(num("volume_vocal_plugged_headset", 1.0))
				.append(num("vol_music_unplugged_headset", 0.9)).append(num("vol_music_plugged_headset", 1.0))
				.append("<key>time_to_enable_done_recorder</key><dict>").append(num("complete_percent", 1)).append(num("min_duration", 5)).append("</dict>")
				.append("<key>compressor_kara</key><dict>").append(flag("enable", true)).append(num("attackSec", 0.003)).append(num("releaseSec", 0.3))
				.append(num("hpCutOffHz", 1)).append(num("inputGainDb", 0)).append(num("outputGainDb", 0)).append(num("ratio", 3))
				.append(num("thresholdDb", -12)).append(num("wet", 1.0)).append("</dict>");
		for (String fx : new String[]{"effect", "effect_soundcard"})
			d.append("<key>").append(fx).append("</key><dict>").append(flag("re", true)).append(num("rm", 0.3)).append(num("rrs", 0.5)).append(num("rd", 0.5))
					.append(flag("eqe", false)).append(num("eql", 0)).append(num("eqm", 0)).append(num("eqh", 0)).append(flag("ece", false))
					.append(num("ec", 0.3)).append(num("ecd", 0.3)).append(num("mg", 0.8)).append(num("mv", 0.8)).append("</dict>");
		d.append("</dict>\n");
		// uploads go to this server (type 0: post the file to http_upload_path; S3: the bucket, region and endpoint)
		d.append("<key>upload_config</key><dict>\n");
		JsonObject upload = uploadConfig(base, st);
		for (String kind : upload.keySet()) {
			d.append("<key>").append(kind).append("</key><dict>");
			for (Map.Entry<String, JsonElement> e : upload.getAsJsonObject(kind).entrySet())
				if (e.getValue().isJsonPrimitive())
					d.append(e.getValue().getAsJsonPrimitive().isNumber() ? num(e.getKey(), e.getValue().getAsInt()) : str(e.getKey(), e.getValue().getAsString()));
			d.append("</dict>\n");
		}
		d.append("</dict>\n</dict>");
		return plist(d.toString());
	}

	/**
	 * upload_config: every kind goes over HTTP (type 0) to <base>upload; while st.audioOverS3 is set, "audio" goes to S3
	 * (type 1): region us-east-1, whose S3Uploader client is pointed at S3Api, and the bucket hosts' endpoint st.s3Endpoint.
	 */
	static JsonObject uploadConfig(String base, Store st) {
		JsonObject config = new JsonObject();
		for (String kind : new String[]{"audio", "selfie", "record_thumb", "selfie_thumb"}) {
			JsonObject o = new JsonObject();
			boolean s3 = kind.equals("audio") && st.audioOverS3;
			o.addProperty("type", s3 ? 1 : 0);
			o.addProperty("lang", "en");
			o.addProperty("http_upload_path", base + "upload");
			o.addProperty("path", kind);
			if (s3) {
				o.addProperty("bucket", S3Api.RECORD_BUCKET);
				o.addProperty("region", "us-east-1");
				o.addProperty("endpoint", st.s3Endpoint);
			}
			if (kind.equals("selfie")) {
				JsonObject size = new JsonObject();
				size.addProperty("default_on", 1);
				for (String k : new String[]{"solo", "duet", "member_solo", "member_duet", "solo_vip", "duet_vip", "solo_singer", "duet_singer"}) {
					String w = k.contains("_") && !k.startsWith("member") ? k.replace("_", "_w_") : k + "_w";
					size.addProperty(w, 360);
					size.addProperty(w.replace("_w", "_h"), 360);
				}
				o.add("selfie_size", size);
			}
			config.add(kind, o);
		}
		return config;
	}

	/** The data files the config names, by file name; null for an unknown name. */
	static String dataFile(String name) {
		switch (name) {
			case "ulevels.plist": {
				StringBuilder d = new StringBuilder("<dict><key>ULevels</key><array>\n");
				for (int k = 1; k <= 20; k++)
					d.append("<dict>").append(num("Level", k)).append(num("Exps", 100 * k * k)).append(str("Name", "Level " + k)).append("</dict>\n");
				d.append("</array><key>DaiGia</key><array>\n");
				for (int k = 1; k <= 10; k++)
					d.append("<dict>").append(num("Level", k)).append(num("Point", 50 * k * k)).append(str("Name", "VIP " + k)).append("</dict>\n");
				return plist(d.append("</array></dict>").toString());
			}
			case "experience.plist":
				return plist(missions("exps"));
			case "kiemdau.plist":
				return plist(missions("beans"));
			case "shopproduct.plist": {
				StringBuilder d = new StringBuilder("<array>\n");
				for (int[] p : IN_APP_PRODUCTS)
					d.append("<dict>").append(num("CostUSD", p[0] / 100.0)).append(str("InAppID", "diamonds_" + p[1])).append(str("Name", p[1] + " diamonds"))
							.append(num("ProductCount", p[1])).append("</dict>\n");
				return plist(d.append("</array>").toString());
			}
			case "actreward.plist": {
				StringBuilder d = new StringBuilder("<array>\n");
				int[][] rules = {{1, 5, 2, 50, 20}, {2, 2, 1, 20, 10}, {3, 10, 5, 100, 50}, {4, 1, 1, 10, 10}, {1000, 10, 10, 10, 10}, {1105, 2, 1, 20, 10}};
				for (int[] r : rules)
					d.append("<dict>").append(num("Act_Type", r[0])).append(num("Exps", 0)).append(num("Beans", 0)).append(num("Exps_Per_Once", r[1]))
							.append(num("Beans_Per_Once", r[2])).append(num("Exps_Max", r[3])).append(num("Beans_Max", r[4]))
							.append(num("Diamonds_Per_Once", 0)).append(num("Diamonds_Max", 0)).append(num("Rewarded_Time", 0)).append("</dict>\n");
				return plist(d.append("</array>").toString());
			}
			case "code_s.txt": // the video search script (YoutubeSearch): the search page's results as JSON text
				return "function getListYoutube() {\n  return JSON.stringify(ytResults);\n}\n";
			case "code.txt": // the video link script (VideoLinkDetector): the watch page's streams as the app reads them
				return """
						// The video site's link script, run by the app (VideoLinkDetector) in a video's watch page after the
						// page's own scripts. The page keeps the video's streams in ytPlayer.formats, each {url, quality}, the
						// quality being the picture's lines ("360", "720"...).
						//
						// GetUrl() answers every stream the way the app reads them, one after another: the mark, the url,
						// the mark again, then the quality:
						//   taoradengancachvakhongtrung<url>taoradengancachvakhongtrung<quality>
						// The app keeps the streams of 1080, 720, 480 or 360 lines with an http(s) url. A page without
						// streams answers an empty text.

						var linkMark = "taoradengancachvakhongtrung";

						function streamsOf(player) {
						  return player && player.formats ? player.formats : [];
						}

						function GetUrl() {
						  var streams = streamsOf(window.ytPlayer);
						  var links = "";
						  for (var i = 0; i < streams.length; i++)
						    links += linkMark + streams[i].url + linkMark + streams[i].quality;
						  return links;
						}
						""";
			default:
				return null;
		}
	}

	/** Missions (how to earn exps or beans): HowToEarn, NewBeeTasks, DailyTasks, ArchivementDay. */
	static String missions(String what) {
		StringBuilder d = new StringBuilder("<dict><key>HowToEarn</key><array><dict>");
		d.append(str("TitleEN", "How to earn " + what)).append(str("TitleVN", "How to earn " + what)).append(num("Type", 0))
				.append("<key>Levels</key><array>");
		for (int k = 1; k <= 3; k++)
			d.append("<dict>").append(str("Title", "Level " + k)).append(num("Value", 100 * k)).append("</dict>");
		d.append("</array></dict></array>\n");
		String[][] groups = {{"NewBeeTasks", "Sign up|Sing your first song|Follow a singer"}, {"DailyTasks", "Sing a song|Like a record|Comment on a record"},
				{"ArchivementDay", "Get 10 likes|Get 5 followers"}};
		int type = 1;
		for (String[] g : groups) {
			d.append("<key>").append(g[0]).append("</key><array>\n");
			for (String task : g[1].split("\\|"))
				d.append("<dict>").append(str("TitleEN", task)).append(str("TitleVN", task)).append(str("DescriptionEN", task + " to earn " + what))
						.append(str("DescriptionVN", task)).append(num("Type", type++)).append(num("Value", 10)).append(num("MaxValue", 1))
						.append(str("IconPath", "")).append("</dict>\n");
			d.append("</array>\n");
		}
		return d.append("</dict>").toString();
	}
}

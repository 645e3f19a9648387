// Stand-in for the app's server (not served): a small local HTTP server doing the app's API work.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app's server, local: POST <base><Name>.php with the encoded JSON body (see Codec) runs the
 * endpoint's handler (UserApi, ContentApi, ShopApi, RoomApi) against the Store and answers the encoded JSON.
 * Also serves GET <base>config.plist, <base>data/<file> (level lists, shop products, rewards,
 * missions as plain XML plists), <base>pages/<name>.html (pages/results.html: the video site's search),
 * <base>events/... (the event pages and the notifications tab's events page, ContentApi.eventPage),
 * <base>files/<name> (seeded media and uploads) and takes uploads at POST <base>upload (raw body or multipart; answer {"url": ...}).
 * As the device's HTTP proxy it answers the video site's watch pages (ContentApi.videoWatchPage) and search suggestions
 * (ContentApi.suggestions) and nothing else.
 * start() binds 127.0.0.1 on a free port and sets the system property "mykara.server".
 * A second listener, over TLS on another free port, serves the S3 objects at their bucket hosts (see S3Api).
 */
public class KaraServer {
	public final Store store = new Store();
	final Map<String, Call.Handler> routes = new HashMap<>();
	final HttpServer http;
	final ExecutorService pool;
	final Path files;
	final String base;
	final RoomSignalServer signal;
	final HttpsServer https;
	/** TLS with a key and certificate made for this run (localhost and the bucket host); it trusts that certificate too. */
	public final SSLContext tls;

	KaraServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		files = Files.createTempDirectory("karaserver");
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "KaraServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		UserApi.register(routes);
		ContentApi.register(routes);
		ShopApi.register(routes);
		RoomApi.register(routes);
		Seed.seed(this);
		signal = RoomSignalServer.start(store);
		store.roomSignalUrl = signal.url();
		tls = selfSigned();
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.setExecutor(pool);
		// GET/HEAD https://<bucket>.localhost:<port>/<key>: the object S3Api keeps as <bucket>/<key>
		https.createContext("/", x -> {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host"));
			if (x.getRequestMethod().equals("GET") || x.getRequestMethod().equals("HEAD"))
				S3Api.serve(this, x, host.substring(0, Math.max(0, host.indexOf('.'))) + x.getRequestURI().getPath(), x.getRequestMethod(), new byte[0]);
			else
				send(x, 405, "text/plain", new byte[0]);
		});
		store.s3Endpoint = "localhost:" + https.getAddress().getPort();
	}

	/** keytool makes a key pair and a self-signed certificate into a temporary PKCS12 store, read back and removed. */
	static SSLContext selfSigned() throws IOException {
		Path p12 = Files.createTempFile("karaserver", ".p12");
		try {
			Files.delete(p12);
			char[] pass = UUID.randomUUID().toString().toCharArray();
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keyalg", "EC", "-alias", "s3", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:" + S3Api.RECORD_BUCKET + ".localhost",
					"-validity", "2", "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", new String(pass)).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(p12)) {
				keys.load(in, pass);
			}
			KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km.init(keys, pass);
			TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tm.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			Files.deleteIfExists(p12);
		}
	}

	public static KaraServer start() {
		try {
			KaraServer s = new KaraServer();
			s.http.start();
			s.https.start();
			System.setProperty("mykara.server", s.base);
			System.setProperty("mykara.s3", s.base.substring(0, s.base.length() - 1)); // S3Uploader's endpoint (see S3Api)
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		signal.stop();
		pool.shutdownNow();
		try (java.util.stream.Stream<Path> all = Files.list(files)) {
			all.forEach(p -> p.toFile().delete());
		} catch (IOException ignored) {
		}
		files.toFile().delete();
		if (base.equals(System.getProperty("mykara.server")))
			System.clearProperty("mykara.server");
		if (base.startsWith(String.valueOf(System.getProperty("mykara.s3"))))
			System.clearProperty("mykara.s3");
	}

	/** Runs one call directly (no HTTP): endpoint "User.php", the request JSON; returns the answer. */
	public JsonObject call(String endpoint, JsonObject request) {
		synchronized (store) {
			Call c = new Call(store, request, base);
			Call.Handler h = routes.get(endpoint + "#" + c.i("type"));
			try {
				if (h == null)
					Call.fail(404, "Unknown call " + endpoint + " type " + c.i("type"));
				h.run(c);
			} catch (Call.Fail f) {
				c.out.addProperty("Code", f.code);
				c.out.addProperty("Message", f.getMessage());
				c.out.remove("Result");
				c.out.remove("List");
			} catch (RuntimeException e) {
				e.printStackTrace();
				c.out.addProperty("Code", 2);
				c.out.addProperty("Message", "The request could not be handled: " + e);
				c.out.remove("Result");
				c.out.remove("List");
			}
			if (c.user != null && store.users.containsKey(c.user.id)) {
				c.out.add("My_Diamonds", c.user.p.get("Diamonds"));
				c.out.add("My_Exps", c.user.p.get("Exps"));
				c.out.add("My_Beans", c.user.p.get("Beans"));
			}
			return c.out;
		}
	}

	// ---------------------------------------------------------------- HTTP

	void serve(HttpExchange x) throws IOException {
		try {
			URI uri = x.getRequestURI();
			if (uri.getHost() != null) {
				// a request through this server as the device's HTTP proxy (a test sets it): only the video site's watch
				// pages and search suggestions are answered; any other page, or host, gets no answer (the connection closes)
				String id = String.valueOf(uri.getRawQuery()).replaceFirst("^v=([^&]*).*", "$1");
				String page = uri.getHost().equals("www.youtube.com") && uri.getPath().equals("/watch") ? ContentApi.videoWatchPage(store, base, id)
						: uri.getHost().equals("suggestqueries.google.com") && uri.getPath().equals("/complete/search") ? ContentApi.suggestions(store, String.valueOf(uri.getRawQuery())) : null;
				if (page == null)
					x.close();
				else
					send(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = x.getRequestURI().getPath().substring(1);
			String method = x.getRequestMethod();
			byte[] body = readAll(x.getRequestBody());
			if (S3Api.isS3(this, x, path)) {
				S3Api.serve(this, x, path, method, body);
			} else if (path.endsWith(".php") && method.equals("POST")) {
				String text = new String(body, StandardCharsets.UTF_8).trim();
				String json = text.startsWith("{") ? text : Codec.decode(text);
				JsonObject answer = call(path, JsonParser.parseString(json).getAsJsonObject());
				send(x, 200, "text/plain; charset=utf-8", Codec.encode(answer.toString()).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("upload") && method.equals("POST")) {
				upload(x, body);
			} else if (path.equals("config.plist")) {
				send(x, 200, "application/xml", Seed.configPlist(base, store).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("data/") && Seed.dataFile(path.substring(5)) != null) {
				send(x, 200, "application/xml", Seed.dataFile(path.substring(5)).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("latency/") && method.equals("GET")) {
				// LatencyManager: addLatency.php / addSync.php ?hash&device&os&latency[&sync], kept per device hash
				JsonObject device = new JsonObject();
				for (String kv : String.valueOf(x.getRequestURI().getRawQuery()).split("&"))
					if (kv.contains("="))
						device.addProperty(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
				if (device.has("hash"))
					store.latencies.put(device.get("hash").getAsString(), device);
				send(x, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("events/") && method.equals("GET")) {
				String page = ContentApi.eventPage(this, path, uri.getRawQuery());
				if (page != null && page.startsWith("Location: "))
					x.getResponseHeaders().set("Location", page.substring(10));
				send(x, page == null ? 404 : page.startsWith("Location: ") ? 302 : 200, "text/html; charset=utf-8", String.valueOf(page).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("pages/results.html")) {
				String q = String.valueOf(x.getRequestURI().getRawQuery()).replaceFirst("^search_query=", "");
				send(x, 200, "text/html; charset=utf-8", ContentApi.videoSearchPage(store, URLDecoder.decode(q, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("pages/")) {
				String name = path.substring(6).replace(".html", "");
				String page = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1><p>Local test server page: " + name + ".</p></body></html>";
				send(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("files/") && Files.isRegularFile(file(path.substring(6)))) {
				send(x, 200, contentType(path), Files.readAllBytes(file(path.substring(6))));
			} else if (path.startsWith("files/") && Files.isRegularFile(Seed.media(path.substring(6)))) {
				send(x, 200, contentType(path), Files.readAllBytes(Seed.media(path.substring(6))));
			} else {
				send(x, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Stores an upload (multipart/form-data part or the raw body) under a new name; answers its URL. */
	void upload(HttpExchange x, byte[] body) throws IOException {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		String name = x.getRequestHeaders().getFirst("name");
		if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			String raw = new String(body, StandardCharsets.ISO_8859_1);
			int part = raw.indexOf(boundary);
			int headEnd = raw.indexOf("\r\n\r\n", part);
			int end = raw.indexOf("\r\n" + boundary, headEnd);
			if (part >= 0 && headEnd > 0 && end > headEnd) {
				String head = raw.substring(part, headEnd);
				int fn = head.indexOf("filename=\"");
				if (fn >= 0 && name == null)
					name = head.substring(fn + 10, head.indexOf('"', fn + 10));
				body = raw.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		String recordId = x.getRequestHeaders().getFirst("r_id");
		String ext = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".bin";
		String stored = (recordId != null ? "r" + recordId + "_" : "") + UUID.randomUUID().toString().substring(0, 8)
				+ (name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "") : ext);
		Files.write(file(stored), body);
		JsonObject answer = new JsonObject();
		answer.addProperty("url", base + "files/" + stored);
		answer.addProperty("size", body.length);
		send(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A file of the server's file area (seeded media, uploads). */
	public Path file(String name) {
		return files.resolve(URLDecoder.decode(name, StandardCharsets.UTF_8).replace("/", "_").replace("..", "_"));
	}

	static String contentType(String path) {
		if (path.endsWith(".wav"))
			return "audio/wav";
		if (path.endsWith(".mp3"))
			return "audio/mpeg";
		if (path.endsWith(".m4a"))
			return "audio/mp4";
		if (path.endsWith(".mp4"))
			return "video/mp4";
		if (path.endsWith(".jpg") || path.endsWith(".jpeg"))
			return "image/jpeg";
		if (path.endsWith(".png"))
			return "image/png";
		if (path.endsWith(".json"))
			return "application/json";
		return "application/octet-stream";
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		// The app builds a new HTTP client per request, whose idle connection would hold a socket for minutes.
		x.getResponseHeaders().set("Connection", "close");
		if (x.getRequestMethod().equals("HEAD")) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			x.sendResponseHeaders(status, -1);
		} else {
			x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			try (OutputStream os = x.getResponseBody()) {
				os.write(data);
			}
		}
		x.close();
	}
}

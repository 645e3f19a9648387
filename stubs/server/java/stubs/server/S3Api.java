// Stand-in for the app's S3 storage (not served): the REST calls aws-android-sdk-s3 makes, path-style over HTTP.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * S3 on this server: the app's S3Uploader is pointed here by the system property "mykara.s3" (this
 * server's base URL, set by KaraServer.start; an IP endpoint makes the SDK address http://host:port/<bucket>/<key>). Takes signed
 * PutObject (plain or aws-chunked body), multipart uploads (?uploads, ?partNumber&uploadId, ?uploadId),
 * PUT ?acl and DELETE (a room's cover put becomes the room's Thumbnail); keeps each object in the server's file area as file("s3/<bucket>/<key>") and
 * serves it back at GET <base><bucket>/<key>, and over TLS at https://<bucket>.localhost:<port>/<key> (KaraServer.tls; the
 * address S3Uploader.buildUrl reports for an upload_config endpoint "localhost:<port>"). Signatures are not checked.
 * The config's AAK/ASK carry this server's own made-up credentials, encrypted in the config's format.
 */
final class S3Api {
	static final String ACCESS_KEY = "LOCALS3TESTACCESS";
	static final String SECRET_KEY = "local-s3-test-secret";
	/** The bucket of record audio uploaded over S3 (its host <bucket>.localhost resolves here in the test run). */
	static final String RECORD_BUCKET = "records";
	/** The key the config's encrypted values use (the app's AppConfig.keyAlphabet). */
	private static final String CONFIG_KEY = "0123456789" + "aAbBcCdDeE" + "!@#$%^&*()-+";

	private static final Map<String, Map<Integer, byte[]>> multipart = new ConcurrentHashMap<>();

	private S3Api() {
	}

	/** A value in the config's encrypted form: AES-256/CBC, zero IV, PKCS padding, Base64. */
	static String encrypted(String plain) {
		try {
			byte[] key = new byte[32];
			byte[] k = CONFIG_KEY.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(k, 0, key, 0, Math.min(k.length, 32));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An S3 call (signed by the SDK) or a GET of a stored object. */
	static boolean isS3(KaraServer s, HttpExchange x, String path) {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		return (auth != null && auth.startsWith("AWS")) || Files.isRegularFile(s.file("s3/" + path));
	}

	static void serve(KaraServer s, HttpExchange x, String path, String method, byte[] body) throws IOException {
		String query = String.valueOf(x.getRequestURI().getRawQuery());
		Map<String, String> q = new TreeMap<>();
		for (String kv : query.split("&"))
			q.put(kv.contains("=") ? kv.substring(0, kv.indexOf('=')) : kv, kv.contains("=") ? kv.substring(kv.indexOf('=') + 1) : "");
		String enc = x.getRequestHeaders().getFirst("Content-Encoding");
		if (x.getRequestHeaders().containsKey("x-amz-decoded-content-length") || (enc != null && enc.contains("aws-chunked")))
			body = unchunk(body);
		if (method.equals("PUT") && q.containsKey("acl")) {
			KaraServer.send(x, 200, "application/xml", new byte[0]);
		} else if (method.equals("PUT") && q.containsKey("partNumber") && q.containsKey("uploadId")) {
			Map<Integer, byte[]> parts = multipart.get(q.get("uploadId"));
			if (parts == null) {
				error(x, 404, "NoSuchUpload");
				return;
			}
			parts.put(Integer.parseInt(q.get("partNumber")), body);
			x.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
			KaraServer.send(x, 200, "application/xml", new byte[0]);
		} else if (method.equals("PUT")) {
			Files.write(s.file("s3/" + path), body);
			roomCover(s, path);
			x.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
			KaraServer.send(x, 200, "application/xml", new byte[0]);
		} else if (method.equals("POST") && q.containsKey("uploads")) {
			String id = UUID.randomUUID().toString().replace("-", "");
			multipart.put(id, new TreeMap<>());
			String bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
			xml(x, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + path.substring(bucket.length() + 1)
					+ "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
		} else if (method.equals("POST") && q.containsKey("uploadId")) {
			Map<Integer, byte[]> parts = multipart.remove(q.get("uploadId"));
			if (parts == null) {
				error(x, 404, "NoSuchUpload");
				return;
			}
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] p : parts.values())
				all.write(p);
			Files.write(s.file("s3/" + path), all.toByteArray());
			String bucket = path.substring(0, path.indexOf('/'));
			xml(x, "<CompleteMultipartUploadResult><Location>" + s.base + path + "</Location><Bucket>" + bucket + "</Bucket><Key>"
					+ path.substring(bucket.length() + 1) + "</Key><ETag>\"" + md5(all.toByteArray()) + "-" + parts.size() + "\"</ETag></CompleteMultipartUploadResult>");
		} else if (method.equals("DELETE")) {
			if (q.containsKey("uploadId"))
				multipart.remove(q.get("uploadId"));
			else
				Files.deleteIfExists(s.file("s3/" + path));
			KaraServer.send(x, 204, "application/xml", new byte[0]);
		} else if ((method.equals("GET") || method.equals("HEAD")) && Files.isRegularFile(s.file("s3/" + path))) {
			byte[] data = Files.readAllBytes(s.file("s3/" + path));
			x.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
			KaraServer.send(x, 200, KaraServer.contentType(path), data);
		} else {
			error(x, 404, "NoSuchKey");
		}
	}

	/** A room's cover (uploaded as background/liveroom_<room id>.jpg) becomes that room's Thumbnail: the object's address here. */
	static void roomCover(KaraServer s, String path) {
		Matcher m = Pattern.compile("[^/]+/background/liveroom_(\\d+)\\.jpg").matcher(path);
		if (m.matches())
			synchronized (s.store) {
				Store.Room room = s.store.rooms.get(Long.parseLong(m.group(1)));
				if (room != null)
					room.j.addProperty("Thumbnail", s.base + path);
			}
	}

	/** The aws-chunked body framing: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... up to a 0-size chunk. */
	static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < body.length) {
			int eol = i;
			while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n'))
				eol++;
			String head = new String(body, i, eol - i, StandardCharsets.ISO_8859_1);
			int size = Integer.parseInt((head.contains(";") ? head.substring(0, head.indexOf(';')) : head).trim(), 16);
			if (size == 0)
				break;
			out.write(body, eol + 2, size);
			i = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void xml(HttpExchange x, String doc) throws IOException {
		KaraServer.send(x, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + doc).getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange x, int status, String code) throws IOException {
		KaraServer.send(x, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
				+ "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
	}
}

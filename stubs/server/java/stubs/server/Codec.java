// Stand-in for the app's server (not served): the request/response body encoding of the protocol.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The body encoding the app's CodecHelper speaks: byte i is shifted by a per-position amount
 * (cycle of 6) and followed by a random filler byte; the result is Base64. Line breaks in the
 * Base64 text (Android's Base64.DEFAULT writes them) are accepted.
 */
public final class Codec {
	private static final int[] SHIFT = {3, 1, 5, 0, -3, 2};
	private static final String FILLER = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom RANDOM = new SecureRandom();

	private Codec() {
	}

	public static String encode(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = (byte) (data[i] + SHIFT[i % 6]);
			out[i * 2 + 1] = (byte) FILLER.charAt(RANDOM.nextInt(FILLER.length()));
		}
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decode(String text) {
		byte[] in = Base64.getMimeDecoder().decode(text.trim());
		byte[] data = new byte[in.length / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (in[i * 2] - SHIFT[i % 6]);
		return new String(data, StandardCharsets.UTF_8);
	}
}

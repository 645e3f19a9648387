package app.velvetec;

import com.coremedia.iso.Hex;

/**
 * Hex text of a byte array, used in the descriptors' toString output.
 */
public final class BytesUtil {
    private BytesUtil() {
    }

    public static String format(byte[] bytes) {
        return Hex.encodeHex(bytes);
    }
}

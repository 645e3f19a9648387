package app.velvetec;

import com.coremedia.iso.Utf8;

import java.nio.ByteBuffer;

/**
 * Stellt statische Methoden zum Schreiben ganzer Zahlen mit unterschiedlicher Wortbreite bereit.
 */
public final class IsoTypeWriter {

    /**
     * Writes a 16.16 fixed point float.
     *
     * @param bb     the ByteBuffer to write to
     * @param fp1616 the int+float number to write
     */
    public static void writeFixed1616(ByteBuffer bb, double fp1616) {
        int result;
        // The value is scaled by 65536 and truncated toward zero. For example, 1.5 becomes
        // 0x00018000 and is written as 00 01 80 00.
        result = (int) (fp1616 * 65536);
        // Bytes are written most significant first. The sign-extending shift does no harm, because
        // the byte cast keeps only the low 8 bits.
        bb.put((byte) ((result & 0xff000000) >> 24));
        bb.put((byte) ((result & 0x00ff0000) >> 16));
        bb.put((byte) ((result & 0x0000ff00) >> 8));
        bb.put((byte) (result & 0x000000ff));
    }

    /**
     * Writes a 8.8 fixed point float.
     *
     * @param bb    the ByteBuffer to write to
     * @param fp188 the int+float number to write
     */
    public static void writeFixed88(ByteBuffer bb, double fp188) {
        short result;
        // The value is scaled by 256, so 1.5 becomes 0x0180 and is written as 01 80. Values of 128
        // or more wrap in the short cast.
        result = (short) (fp188 * 256);
        bb.put((byte) ((result & 0xff00) >> 8));
        bb.put((byte) (result & 0x00ff));
    }

    /**
     * Writes a ISO 639 language string as written in QuickTime container files.
     *
     * @param bb       the ByteBuffer to write to
     * @param language the ISO-639 language string
     */
    public static void writeIso639(ByteBuffer bb, String language) {
        int bits = 0;
        for (int i = 0; i < 3; i++) {
            // Each letter minus 0x60 gives 5 bits, and the first letter goes highest. For example,
            // "eng" is 5<<10 + 14<<5 + 7 = 0x15C7. The string needs at least three bytes.
            int c = ((byte) language.getBytes()[i]) - 0x60;
            bits += c << (2 - i) * 5;
        }
        writeUInt16(bb, bits);
    }

    public static void writeUInt64(ByteBuffer bb, long u) {
        // The high 32 bits are written first.
        writeUInt32(bb, (u >> 32) & 0xFFFFFFFFL);
        writeUInt32(bb, u & 0xFFFFFFFFL);

    }


    /**
     * Writes a 32 bit unsigned integer.
     *
     * @param bb the ByteBuffer to write to
     * @param u  the unsigned integer to write
     */
    public static void writeUInt32(ByteBuffer bb, long u) {
        writeUInt16(bb, (int) (0xFFFF & (u >> 16)));
        writeUInt16(bb, (int) (0xFFFF & u));
    }

    /**
     * Writes a 24 bit unsigned integer.
     *
     * @param bb the ByteBuffer to write to
     * @param u  the unsigned integer to write
     */
    public static void writeUInt24(ByteBuffer bb, int u) {
        // Bits above 24 are dropped.
        int masked = u & 0xffffff;
        writeUInt16(bb, masked >> 8);
        writeUInt8(bb, masked);
    }

    /**
     * Writes a 16 bit unsigned integer.
     *
     * @param bb the ByteBuffer to write to
     * @param u  the unsigned integer to write
     */
    public static void writeUInt16(ByteBuffer bb, int u) {
        // Bits above 16 are dropped. The high byte is written first.
        int masked = u & 65535;

        writeUInt8(bb, masked >> 8);
        writeUInt8(bb, masked & 0xff);
    }

    /**
     * Writes a 8 bit unsigned integer.
     *
     * @param bb the ByteBuffer to write to
     * @param u  the unsigned integer to write
     */
    public static void writeUInt8(ByteBuffer bb, int u) {
        bb.put(toByte(u));
    }

    /**
     * Writes a string as a UTF-8 string including <code>\0</code> terminator.
     *
     * @param bb    the ByteBuffer to write to.
     * @param value the string to write in UTF-8 format
     */
    public static void writeString(ByteBuffer bb, String value) {
        bb.put(Utf8.convert(value));
        writeUInt8(bb, 0);
    }

    /**
     * Converts the low 8 bits of an int to a byte.
     *
     * @param i integer whose low 8 bits are converted to a byte
     * @return a byte.
     */
    public static byte toByte(int i) {
        // Keeps the low 8 bits as a signed byte. For example, 200 becomes -56.
        i = i & 0xff;
        if (i > 127) {
            return (byte) (i - 256);
        } else {
            return (byte) i;
        }
    }
}

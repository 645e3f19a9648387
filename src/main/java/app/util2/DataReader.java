package app.util2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the layout written by {@link HttpResponse} (little-endian values, length-prefixed strings
 * and blocks) from a byte array. Reading past the end gives zero, false or null.
 */
public class DataReader {
    private final byte[] data;
    private final int length;
    private int pos;

    public DataReader(byte[] data) {
        this(data, data != null ? data.length : 0);
    }

    public DataReader(byte[] data, int length) {
        this.data = data != null ? data : new byte[0];
        this.length = Math.min(length, this.data.length);
    }

    /** Reader over length bytes of data starting at offset. */
    public DataReader(byte[] data, int offset, int length) {
        this(java.util.Arrays.copyOfRange(data, offset, offset + length));
    }

    public DataReader(HttpResponse response) {
        this(response.getBytes(), response.getLength());
    }

    private boolean has(int n) {
        return n >= 0 && pos + n <= length;
    }

    public int available() {
        return length - pos;
    }

    public int readByte() {
        if (!has(1)) { pos = length; return 0; }
        return data[pos++];
    }

    /** A little-endian int, as the native engine's .raw headers and HttpResponse write them. */
    public int readInt() {
        return readIntLe();
    }

    public int getCount() {
        return readInt();
    }

    public int readIntLe() {
        if (!has(4)) { pos = length; return 0; }
        int v = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8)
                | ((data[pos + 2] & 0xff) << 16) | ((data[pos + 3] & 0xff) << 24);
        pos += 4;
        return v;
    }

    public long readLong() {
        if (!has(8)) { pos = length; return 0; }
        long hi = readInt() & 0xffffffffL;
        long lo = readInt() & 0xffffffffL;
        return (hi << 32) | lo;
    }

    public long getId() {
        return readLong();
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public boolean readBool() {
        return readBoolean();
    }

    /** Reads the presence flag written before an optional child. */
    public boolean hasChild() {
        return readBoolean();
    }

    public String readString() {
        int n = readInt();
        if (n < 0 || !has(n)) return null;
        String s = new String(data, pos, n, StandardCharsets.UTF_8);
        pos += n;
        return s;
    }

    public String readBody() {
        return readString();
    }

    /** Reads a length-prefixed block as its own reader; null when absent or cut short. */
    public DataReader readBlock() {
        if (!has(4)) return null;
        int n = readInt();
        if (n < 0 || !has(n)) return null;
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return new DataReader(b);
    }

    public DataReader readChild() {
        return readBlock();
    }

    public DataReader getChild() {
        return readBlock();
    }

    public DataReader readSection() {
        return readBlock();
    }

    public void skipBytes(int n) {
        pos = Math.min(length, pos + Math.max(0, n));
    }

    public void skip(int n) {
        skipBytes(n);
    }

    /** The backing array; the valid bytes are the first {@link #getLength()}. */
    public byte[] getBytes() {
        return data;
    }

    public byte[] getBuffer() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int size() {
        return length;
    }

    /** The content as a stream. */
    public InputStream openStream() {
        return new ByteArrayInputStream(data, 0, length);
    }
}

package app.util2;

import java.nio.charset.StandardCharsets;

/**
 * Growable byte buffer: holds a downloaded HTTP body and is the writer of the app's saved
 * binary files. Values are little-endian; a string is its UTF-8 length (-1 for null) followed by
 * the bytes; a block (child/section) is its length followed by the child's bytes.
 * {@link DataReader} reads the same layout.
 */
public class HttpResponse {
    private byte[] data;
    private int length;
    private final int growBy;

    public HttpResponse() {
        this(1024);
    }

    public HttpResponse(int initialSize) {
        this(initialSize, 0);
    }

    public HttpResponse(int initialSize, int growBy) {
        data = new byte[Math.max(initialSize, 0)];
        this.growBy = growBy;
    }

    private void ensure(int extra) {
        int need = length + extra;
        if (need <= data.length) return;
        int cap = Math.max(need, growBy > 0 ? data.length + growBy : data.length * 2);
        byte[] n = new byte[cap];
        System.arraycopy(data, 0, n, 0, length);
        data = n;
    }

    public void write(byte[] buf) {
        if (buf != null) write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) {
        if (buf == null || len <= 0) return;
        ensure(len);
        System.arraycopy(buf, off, data, length, len);
        length += len;
    }

    public void append(byte[] buf, int off, int len) {
        write(buf, off, len);
    }

    public void writeByte(int v) {
        ensure(1);
        data[length++] = (byte) v;
    }

    public void writeInt(int v) {
        ensure(4);
        data[length++] = (byte) v;
        data[length++] = (byte) (v >>> 8);
        data[length++] = (byte) (v >>> 16);
        data[length++] = (byte) (v >>> 24);
    }

    public void putInt(int v) {
        writeInt(v);
    }

    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void putLong(long v) {
        writeLong(v);
    }

    public void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    public void writeBool(boolean v) {
        writeBoolean(v);
    }

    public void putBoolean(boolean v) {
        writeBoolean(v);
    }

    public void writeString(String s) {
        if (s == null) {
            writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeInt(b.length);
        write(b, 0, b.length);
    }

    public void putString(String s) {
        writeString(s);
    }

    /** Writes another buffer as a length-prefixed block. */
    public void writeBlock(HttpResponse child) {
        if (child == null) {
            writeInt(-1);
            return;
        }
        writeInt(child.length);
        write(child.data, 0, child.length);
    }

    public void writeChild(HttpResponse child) {
        writeBlock(child);
    }

    public void writeSection(HttpResponse child) {
        writeBlock(child);
    }

    public void addChild(HttpResponse child) {
        writeBlock(child);
    }

    /** The backing array; the valid bytes are the first {@link #getLength()}. */
    public byte[] getBytes() {
        return data;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getBody() {
        return data;
    }

    public byte[] data() {
        return data;
    }

    public byte[] bytes() {
        return data;
    }

    /** Replaces the content with the given bytes. */
    public void setData(byte[] bytes) {
        data = bytes != null ? bytes : new byte[16];
        length = bytes != null ? bytes.length : 0;
    }

    public void setBody(byte[] bytes) {
        setData(bytes);
    }

    public int getLength() {
        return length;
    }

    public int size() {
        return length;
    }

    public int getContentLength() {
        return length;
    }

    public void reset() {
        length = 0;
    }

    public void clear() {
        length = 0;
    }

    /** The content as a new array of exactly getLength() bytes. */
    public byte[] toByteArray() {
        byte[] b = new byte[length];
        System.arraycopy(data, 0, b, 0, length);
        return b;
    }

    /** The content decoded as UTF-8 text. */
    @Override
    public String toString() {
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }
}

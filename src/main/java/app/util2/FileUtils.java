/*
 * Static file, asset and HTTP-size helpers that mostly funnel into a few workers: readFileBytes
 * and readStream for reading, writeBytes for writing, deleteTree for removal and createDirectory
 * for folders. The (dir, name) overloads build a path with join and pass it on, and many names are
 * plain aliases of another method. Failures are mostly reported as null, false, -1 or an empty
 * array rather than thrown. Asset reads need init to have stored a context first.
 */
package app.util2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the app: paths are given either whole or as (directory, file name).
 * Binary data goes through {@link HttpResponse} (write) and {@link DataReader} (read); assets are
 * read through the context given to {@link #init}.
 */
public class FileUtils {
    /**
     * Set by init; until then openAssetStream throws NullPointerException, which readAsset turns
     * into null.
     */
    private static Context appContext;

    public static void init(Context context) {
        // The application context is preferred since it lives as long as the process; the given
        // context is kept only when it has none.
        if (context != null) appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void initStorage(Context context) {
        init(context);
    }

    static String join(String dir, String name) {
        // A null dir means name is already a whole path, which copyFile relies on by passing null
        // and dst.
        return dir == null ? name : dir + "/" + name;
    }

    // ---- reading

    /** Whole file, or null when missing or unreadable. */
    public static byte[] readFileBytes(String path) {
        if (path == null) return null;
        File f = new File(path);
        // Directories and missing paths give null, as does any IOException while reading.
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            return readStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readBytes(String dir, String name) {
        return readFileBytes(join(dir, name));
    }

    static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until read reports no more bytes; the caller closes the stream.
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Reader over the whole file, or null when missing. */
    public static DataReader readFile(String path) {
        byte[] b = readFileBytes(path);
        return b != null ? new DataReader(b) : null;
    }

    public static DataReader readFile(String dir, String name) {
        return readFile(join(dir, name));
    }

    public static DataReader readData(String dir, String name) {
        return readFile(join(dir, name));
    }

    public static DataReader openReader(String dir, String name) {
        return readFile(join(dir, name));
    }

    /**
     * This two-argument readFileBytes returns a DataReader over the file, not raw bytes, or null
     * when the file is missing.
     */
    public static DataReader readFileBytes(String dir, String name) {
        return readFile(join(dir, name));
    }

    /** Text of the file (UTF-8), or null when missing. */
    public static String readText(String path) {
        byte[] b = readFileBytes(path);
        return b != null ? new String(b, StandardCharsets.UTF_8) : null;
    }

    public static String readText(String dir, String name) {
        return readText(join(dir, name));
    }

    public static String readTextOrNull(String path) {
        return readText(path);
    }

    public static String readTextFile(String path) {
        return readText(path);
    }

    public static String readFileString(String path) {
        return readText(path);
    }

    public static String readString(String dir, String name) {
        return readText(join(dir, name));
    }

    /** Reads the first count bytes of the file into buffer (fewer if the file is shorter). */
    public static void readFileHead(HttpResponse buffer, int count, String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] b = new byte[count];
            // Loops because one read may return fewer bytes than asked; it stops at count or end
            // of file, and only the bytes actually read reach buffer. An IOException, such as a
            // missing file, leaves buffer untouched.
            int total = 0, n;
            while (total < count && (n = in.read(b, total, count - total)) > 0) total += n;
            buffer.write(b, 0, total);
        } catch (IOException ignored) {
        }
    }

    // ---- assets

    public static InputStream openAssetStream(String name) throws IOException {
        return appContext.getAssets().open(name);
    }

    public static DataReader readAsset(String name) {
        try (InputStream in = openAssetStream(name)) {
            // Any Throwable, including a missing asset or no init, yields null.
            return new DataReader(readStream(in));
        } catch (Throwable e) {
            return null;
        }
    }

    public static DataReader openAsset(String name) {
        return readAsset(name);
    }

    public static String readAssetString(String name) {
        DataReader r = readAsset(name);
        // Only the first getLength bytes are decoded as UTF-8.
        return r != null ? new String(r.getBytes(), 0, r.getLength(), StandardCharsets.UTF_8) : null;
    }

    public static String readAssetFile(String name) {
        return readAssetString(name);
    }

    // ---- writing

    public static boolean writeFile(byte[] data, int offset, int length, String path) {
        return writeBytes(data, offset, length, path, false);
    }

    public static boolean writeFile(byte[] data, int offset, int length, String dir, String name) {
        return writeFile(data, offset, length, join(dir, name));
    }

    public static boolean writeBytes(byte[] data, int offset, int length, String dir, String name) {
        return writeFile(data, offset, length, join(dir, name));
    }

    public static boolean appendBytes(byte[] data, int offset, int length, String dir, String name) {
        return writeBytes(data, offset, length, join(dir, name), true);
    }

    static boolean writeBytes(byte[] data, int offset, int length, String path, boolean append) {
        if (path == null || data == null) return false;
        // Missing parent directories are made first, so writing into a new folder works.
        ensureParentDir(path);
        // Without append the file is truncated; with it the bytes go to the end. offset and length
        // must fit inside data: a bad pair throws IndexOutOfBoundsException, which is not turned
        // into false.
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(data, offset, length);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeFile(HttpResponse data, String dir, String name) {
        // Only the first getLength bytes of the response's backing array are written; a null
        // response gives false.
        return data != null && writeFile(data.getBytes(), 0, data.getLength(), dir, name);
    }

    public static boolean writeData(HttpResponse data, String dir, String name) {
        return writeFile(data, dir, name);
    }

    public static boolean writeResponse(HttpResponse data, String dir, String name) {
        return writeFile(data, dir, name);
    }

    public static boolean writeToFile(HttpResponse data, String dir, String name) {
        return writeFile(data, dir, name);
    }

    public static boolean saveResponse(HttpResponse data, String dir, String name) {
        return writeFile(data, dir, name);
    }

    public static boolean saveToFile(HttpResponse data, String dir, String name) {
        return writeFile(data, dir, name);
    }

    public static boolean saveFile(HttpResponse data, String dir, String name) {
        return writeFile(data, dir, name);
    }

    /** Copies count bytes (after skipping offset) of the stream into dir/name and closes it. */
    public static boolean copyStream(InputStream in, int offset, int count, String dir, String name) {
        if (in == null) return false;
        String path = join(dir, name);
        ensureParentDir(path);
        // Declaring in as a resource closes it whether the copy succeeds or not.
        try (InputStream src = in; OutputStream out = new FileOutputStream(path)) {
            long skipped = 0;
            // skip may move less than asked, so it loops; a stream that skips 0 ends the loop and
            // copying starts wherever it stopped.
            while (skipped < offset) {
                long s = src.skip(offset - skipped);
                if (s <= 0) break;
                skipped += s;
            }
            byte[] buf = new byte[16 * 1024];
            int left = count, n;
            // Each read asks for at most the bytes still wanted; it ends when count bytes are
            // copied or the stream runs out, and a short stream still returns true.
            while (left > 0 && (n = src.read(buf, 0, Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(String src, String dst) {
        if (src == null || dst == null) return false;
        try (InputStream in = new FileInputStream(src)) {
            // Integer.MAX_VALUE as count copies to the end of the stream; a null dir makes dst the
            // whole target path.
            return copyStream(in, 0, Integer.MAX_VALUE, null, dst);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean moveFile(String src, String dst) {
        if (src == null || dst == null) return false;
        ensureParentDir(dst);
        File d = new File(dst);
        // An existing target is deleted first, then a rename is tried; when the rename fails, as
        // across file systems, the file is copied and the source is deleted only after a
        // successful copy.
        d.delete();
        if (new File(src).renameTo(d)) return true;
        boolean ok = copyFile(src, dst);
        if (ok) new File(src).delete();
        return ok;
    }

    // ---- files and directories

    public static boolean exists(String path) {
        return fileExists(path);
    }

    public static boolean exists(String dir, String name) {
        return fileExists(join(dir, name));
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(String dir, String name) {
        return fileExists(join(dir, name));
    }

    /** True for an existing file with some content. */
    public static boolean isValidFile(String path) {
        // Missing files, directories and empty files all give false.
        return path != null && new File(path).isFile() && new File(path).length() > 0;
    }

    public static long getSize(String path) {
        // File.length gives 0 for a missing file.
        return path != null ? new File(path).length() : 0;
    }

    public static int getFileSize(String path) {
        return (int) getSize(path);
    }

    public static int getFileSize(String dir, String name) {
        return getFileSize(join(dir, name));
    }

    public static int fileSize(String path) {
        return getFileSize(path);
    }

    public static int fileSize(String dir, String name) {
        return getFileSize(join(dir, name));
    }

    /** Content-Length the server reports for url (HEAD request), or -1. Blocking. */
    public static int getRemoteSize(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // Any status outside 200–299 gives -1; getContentLength itself gives -1 when the
            // server sends no length. Both timeouts are 30 seconds and the connection is closed in
            // finally.
            if (conn.getResponseCode() / 100 != 2) return -1;
            return conn.getContentLength();
        } catch (Throwable e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Absolute path of an existing file or directory, or null. */
    public static String getLocalPath(String path) {
        // path must not be null: new File(null) throws NullPointerException.
        File f = new File(path);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    public static File[] listFiles(String dir) {
        File[] files = dir != null ? new File(dir).listFiles() : null;
        // Never null: a null dir, a missing path or a plain file gives an empty array.
        return files != null ? files : new File[0];
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean delete(String dir, String name) {
        return delete(join(dir, name));
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    public static boolean deleteFile(String dir, String name) {
        return delete(join(dir, name));
    }

    public static boolean deleteFileIn(String dir, String name) {
        return delete(join(dir, name));
    }

    public static boolean deleteInDir(String dir, String name) {
        return delete(join(dir, name));
    }

    public static boolean removeFile(String dir, String name) {
        return delete(join(dir, name));
    }

    public static boolean deleteExisting(String path) {
        return fileExists(path) && delete(path);
    }

    /** Deletes the file or the directory with everything in it. */
    public static boolean deleteRecursively(String path) {
        if (path == null) return false;
        deleteTree(new File(path));
        // The result is whether the path is gone afterwards, so a path that never existed gives
        // true.
        return !new File(path).exists();
    }

    public static boolean deleteDirectory(String path) {
        return deleteRecursively(path);
    }

    /** Deletes the content of the directory and keeps the directory. */
    public static void clearDirectory(String path) {
        // Each entry is removed with deleteTree; the directory itself is left, and a missing
        // directory does nothing.
        for (File f : listFiles(path)) deleteTree(f);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        // Children go first because File.delete cannot remove a non-empty directory; failures are
        // ignored and show up only as leftovers.
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    public static boolean createDirectory(String path) {
        if (path == null) return false;
        File d = new File(path);
        // An existing directory counts as success; mkdirs also makes missing parents.
        return d.isDirectory() || d.mkdirs();
    }

    public static boolean ensureDir(String path) {
        return createDirectory(path);
    }

    public static boolean ensureDirectory(String path) {
        return createDirectory(path);
    }

    public static boolean makeDirs(String path) {
        return createDirectory(path);
    }

    public static boolean createDir(String path) {
        return createDirectory(path);
    }

    public static void ensureParentDir(String path) {
        if (path == null) return;
        File p = new File(path).getParentFile();
        // A bare file name has no parent, so nothing is made.
        if (p != null) p.mkdirs();
    }

    /** Makes the parent directory and removes an old file, ready for a new one to be written. */
    public static void prepareFile(String path) {
        if (path == null) return;
        ensureParentDir(path);
        // A delete that fails because no file is there is ignored.
        new File(path).delete();
    }

    /** Leaves dir/name as an empty file. */
    public static boolean resetFile(String dir, String name) {
        // Writing zero bytes without append truncates an existing file or creates an empty one.
        return writeFile(new byte[0], 0, 0, dir, name);
    }

    public static boolean resetFileIn(String dir, String name) {
        return resetFile(dir, name);
    }

    public static boolean createFile(String dir, String name) {
        String path = join(dir, name);
        ensureParentDir(path);
        try {
            // createNewFile returns false for an existing file, so the isFile check makes an
            // existing file a success while an existing directory of that name still fails.
            return new File(path).createNewFile() || new File(path).isFile();
        } catch (IOException e) {
            return false;
        }
    }
}

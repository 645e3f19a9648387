/*
 * Persists download records and HTTP cache validators in a SQLite database through one static
 * instance. init must run before getInstance, which returns null until then. Each public method
 * opens the database, which raises a shared reference count, runs one query or replace, and then
 * releases it. The helper is closed only when the count returns to zero.
 */
package download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

import lh.DownloadInfoMapper;

import vtech.com.livekara.xlib.pump.DownloadProvider;

public class DownloadStore {

    private static DownloadStore instance;

    private DownloadDbHelper dbHelper;

    private DownloadInfoMapper downloadInfoMapper;

    /**
     * Counts callers currently holding the database; each openDatabase is paired with one release.
     */
    private AtomicInteger referenceCount = new AtomicInteger();

    private DownloadStore(Context context) {
        dbHelper = new DownloadDbHelper(context);
        downloadInfoMapper = DownloadInfoMapper.getInstance();
    }

    public synchronized static DownloadStore getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new DownloadStore(context);
    }

    // Closes the helper once the last user of the database has finished.
    private synchronized void release() {
        if (referenceCount.decrementAndGet() == 0) {
            dbHelper.close();
        }
    }

    /**
     * Synchronized with release so the count and the helper's open or closed state change
     * together.
     */
    private synchronized SQLiteDatabase openDatabase() {
        referenceCount.incrementAndGet();
        return dbHelper.getWritableDatabase();
    }

    public lh.DownloadInfo getDownloadInfo(String id) {
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("id is empty.");
        }
        // Stays null when no row matches the id; only the first matching row is mapped.
        lh.DownloadInfo downloadInfo = null;
        SQLiteDatabase database = openDatabase();
        String sql = "id=?";
        Cursor cursor = database.query(
                "download_info",
                null,
                sql,
                new String[]{id},
                null,
                null,
                null,
                null);
        if (cursor.moveToNext()) {
            downloadInfo = downloadInfoMapper.fromCursor(cursor);
        }
        cursor.close();
        release();
        return downloadInfo;
    }

    public void saveDownloadInfo(lh.DownloadInfo downloadInfo) {
        // Transient downloads are never written.
        if (downloadInfo.isTransient()) {
            return;
        }

        SQLiteDatabase database = openDatabase();
        ContentValues values = new ContentValues();
        values.put("url", downloadInfo.getUrl());
        values.put("path", downloadInfo.getPath());
        values.put("thread_num", downloadInfo.getThreadNum());
        values.put("file_length", downloadInfo.getFileLength());
        values.put("finished", downloadInfo.getFinished());
        values.put("tag", downloadInfo.getTag());
        values.put("id", downloadInfo.getId());
        values.put("create_time", downloadInfo.getCreateTime());
        // A null schema URI is stored as SQL NULL rather than as text.
        values.put("schema_uri", downloadInfo.getSchemaUri() == null ? null : downloadInfo.getSchemaUri().toString());
        // replace removes any row that conflicts on a unique column before inserting, so saving
        // the same record again overwrites it.
        database.replace("download_info", null, values);
        release();
    }

    // BLOCK : start Downloading cache
    public DownloadProvider.CacheInfo getDownloadCache(String url) {
        DownloadProvider.CacheInfo downloadCache = null;
        SQLiteDatabase database = openDatabase();

        String rawSql = "select * from download_cache where url=?";
        Cursor cursor = database.rawQuery(rawSql, new String[] {url});
        if (cursor.moveToNext()) {
            // Columns 2 and 1 of select * are read by index, so this depends on the column order
            // of download_cache.
            downloadCache = new DownloadProvider.CacheInfo(url, cursor.getString(2), cursor.getString(1));
        }
        cursor.close();
        release();
        return downloadCache;
    }

    public void saveDownloadCache(DownloadProvider.CacheInfo downloadCache) {
        // Entries with neither a last-modified value nor an eTag are skipped.
        if (TextUtils.isEmpty(downloadCache.lastModified) && TextUtils.isEmpty(downloadCache.eTag)) {
            return;
        }
        SQLiteDatabase database = openDatabase();
        ContentValues values = new ContentValues();
        values.put("url", downloadCache.url);
        values.put("Last_modified", downloadCache.lastModified);
        values.put("eTag", downloadCache.eTag);
        database.replace("download_cache", null, values);
        release();
    }
    // BLOCK : End Download cache
}

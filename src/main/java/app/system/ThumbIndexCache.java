/*
 * Keeps an ordered list of cached thumbnail ids, oldest first, and deletes the matching files in
 * cacheDir once more than maxCacheJob ids are held. The list is read from an index file when the
 * instance is built, and the whole index is rewritten after each add. cacheDir must be set before
 * the first getInstance call, because both the read and the write use it.
 */
package app.system;

import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;

import java.util.Vector;

public class ThumbIndexCache {
    static ThumbIndexCache instance;
    Vector<String> jobThumbIds = new Vector<>(100);
    public static String cacheDir;
    public static String indexFileName = "thumb.idx";
    int maxCacheJob = 512;

    /**
     * Dropping the instance makes the next getInstance build a new one and read the index file
     * again.
     */
    public static void clearInstance() {
        instance = null;
    }

    public static ThumbIndexCache getInstance() {
        if (instance == null) {
            instance = new ThumbIndexCache();
        }
        return instance;
    }

    public ThumbIndexCache() {
        load();
    }

    public void add(String id) {
        // Locking the list keeps trimming and the index write together when adds come from several
        // threads.
        synchronized (jobThumbIds) {
            jobThumbIds.add(id);
            // Drop the oldest entries and their cached files once over the limit
            while (jobThumbIds.size() > maxCacheJob) {
                String fId = jobThumbIds.firstElement();
                jobThumbIds.removeElementAt(0);
                FileUtils.deleteFile(cacheDir, fId);
            }
            int n = jobThumbIds.size();

            // The index holds a count followed by each id as a string, in the same order that load
            // reads them back.
            HttpResponse response = new HttpResponse(20 * 1024);
            response.writeInt(n);
            for (int i = 0; i < n; i++) {
                response.writeString(jobThumbIds.elementAt(i));
            }
            FileUtils.writeResponse(response, cacheDir, indexFileName);
        }
    }

    void load() {
        DataReader reader = FileUtils.openReader(cacheDir, indexFileName);
        if (reader != null) {
            int n = reader.readInt();
            for (int i = 0; i < n; i++) {
                String s = reader.readString();
                jobThumbIds.add(s);
            }
            FileUtils.deleteFile(cacheDir, indexFileName);
        }
    }
}

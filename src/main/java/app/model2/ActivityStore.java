/*
 * Keeps a process-wide static cache of UserProfile objects, loaded from and saved to "accs.inf" in
 * the app data directory. Server summaries are merged through addOrUpdate, mergeEntry and
 * parseAndStore, which look up cached instances with findById so an existing object is updated in
 * place. clear sets the cache to null. Most methods recreate an empty Vector when they find it
 * null, but load does not, so init is the path that recreates the cache and then loads the file.
 * save writes only profiles whose started flag is set.
 */
package app.model2;

import android.content.Context;
import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import java.util.ArrayList;
import java.util.Vector;

public class ActivityStore {
    static Vector<UserProfile> entries = new Vector<>();
    /**
     * True only after init has run, and reset by clear.
     */
    static boolean initialized = false;

    public static void add(UserProfile profile) {
        addEntry(profile, true);
    }

    /**
     * With a summary, the cached profile with the same id is updated in place and marked started.
     * Without one, that profile is replaced by profile, which keeps the old started flag unless
     * started is true. An unknown id is appended with started as given.
     */
    public static void addOrUpdate(UserProfile profile, SafeJsonObject summary, boolean started) {
        if (entries == null) {
            entries = new Vector<>();
        }

        for (int i = 0; i < entries.size(); i++) {
            UserProfile item = entries.get(i);
            // The stored instance with profile's id, which may be profile itself, gets either a
            // summary update in place, or replacement by profile.
            if (item.getId() == profile.getId()) {
                if (summary != null) {
                    item.applySummary(summary);
                    item.started = true;
                } else {
                    // Removing inside the loop is harmless here because the method returns
                    // straight after.
                    entries.remove(item);
                    profile.started = started ? true : item.started;
                    entries.add(profile);
                }
                return;
            }
        }

        profile.started = started;
        entries.add(profile);
    }

    public static void addEntry(UserProfile profile, boolean started) {
        if (entries == null) {
            entries = new Vector<>();
        }

        // No duplicate check is made, so a second profile with an existing id is appended too, and
        // findById keeps returning the first one.
        profile.started = started;
        entries.add(profile);
    }

    public static void clear() {
        entries = null;
        initialized = false;
    }

    public static UserProfile findById(long id) {
        if (entries == null) {
            entries = new Vector<>();
        }

        for (UserProfile u : entries) {
            if (u.getId() == id) {
                return u;
            }
        }

        return null;
    }

    public static void init(Context context) {
        if (entries == null) {
            entries = new Vector<>();
        }

        load();

        initialized = true;
    }

    public static void load() {
        DataReader reader;
        String path = AppConfig.dataDir;
        String fileName = "accs.inf";

        try {
            reader = FileUtils.readFile(path, fileName);

            // file version
            if (reader != null && reader.readInt() == 1) {
                int amount = reader.readInt();

                for (int i = 0; i < amount; i++) {
                    UserProfile row = new UserProfile();

                    row.readFrom(reader);

                    entries.add(row);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void save() {
        int ver = 1;

        if (entries == null) {
            entries = new Vector<>();
        }

        HttpResponse writer = new HttpResponse(10240);

        writer.writeInt(ver);

        ArrayList<UserProfile> list = new ArrayList<>();
        for (UserProfile item : entries) {
            // Profiles without the started flag are left out of the file and so are gone after the
            // next load.
            if (item.started) {
                list.add(item);
            }
        }

        writer.writeInt(list.size());
        for (UserProfile row : list) {
            row.writeTo(writer);
        }

        FileUtils.writeFile(writer, AppConfig.dataDir, "accs.inf");
    }

    public static UserProfile mergeEntry(UserProfile sender, SafeJsonObject summary) {
        // A sender without followers is returned unchanged and never cached.
        if (!sender.hasFollowers()) return sender;

        long accountId = sender.getId();

        UserProfile entry = findById(accountId);

        if (entry == null) {
            addEntry(sender, true);
            entry = sender;
        } else {
            // The cached instance, not sender, is updated and returned, so callers must use the
            // return value.
            entry.applySummary(summary);
        }

        return entry;
    }

    public static UserProfile parseAndStore(SafeJsonObject summary) {
        UserProfile user;
        UserProfile entry;

        user = new UserProfile();
        user.applySummary(summary);

        // Ids of 0 or less are returned uncached.
        if (user.getId() <= 0) return user;

        //尝试寻址已经存在的账号实例
        entry = findById(user.getId());

        if (entry != null) {
            // The cached instance is refreshed with parseFrom, while a new one is filled with
            // applySummary.
            entry.parseFrom(summary);
            return entry;
        } else {
            addEntry(user, true);
        }

        return user;
    }
}

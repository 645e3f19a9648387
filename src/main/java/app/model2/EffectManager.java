/*
 * Keeps the app's Lottie effects: a local catalogue grouped by type, a server catalogue of offers,
 * and the files each effect needs under the data directory's "effects" folder. The public display
 * helpers all go through prepareEffect. It looks for an already extracted animation JSON or
 * multi.json, else unzips a cached archive, else downloads one, and only then reports stateActive
 * so that views can be built. Paths come from getEffectPath, which gives the versioned root, and
 * getEffectFolder, which gives the JSON path below that root; both return null when the path would
 * fall outside the effects folder. syncLocalEffects rebuilds and persists the local catalogue and
 * removes superseded versions, and loadServerEffects replaces the server catalogue.
 */
package app.model2;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.LottieDrawable;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.storage.MediaCache;
import app.util.ZipUtils;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;

import com.tortefen.mykara.utils.LottieAnimationViewEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public class EffectManager {

    /**
     * Set by the constructor to the most recently built manager and returned by getInstance.
     * Elsewhere, the static helpers reach the manager through the current profile's client
     * instead.
     */
    static EffectManager instance;

    /**
     * Root for downloaded archives and extracted effects. It is the same string that getEffectPath
     * and getEffectFolder rebuild from AppConfig.dataDir.
     */
    String effectDir;

    /**
     * Maps the effect type as a decimal string to an ArrayList of Effect. Code that walks these
     * lists casts them back to ArrayList.
     */
    SafeJsonObject localEffects = new SafeJsonObject();
    /**
     * Maps the effect type as a decimal string to an ArrayList of Subscription2. It is replaced as
     * a whole by loadServerEffects.
     */
    SafeJsonObject serverEffects = new SafeJsonObject();

    /**
     * Becomes true only after a server response that was stateActive and not null, and nothing
     * here resets it.
     */
    public boolean serverLoaded = false;

    /**
     * Building a manager also makes it the static instance and makes sure the effects directory
     * exists before anything is saved there.
     */
    public EffectManager() {
        instance = this;

        effectDir = AppConfig.dataDir + "/effects";

        FileUtils.makeDirs(effectDir);
    }

    public static EffectManager getManager() {
        return AppConfig.getCurrentProfile().client;
    }

    /**
     * Loads the effect's local animation JSON into the view and starts it, playing it once or
     * forever depending on repeat. A null local directory hides the view instead.
     */
    static void showEffect(final Effect effect, final LottieAnimationViewEx view, boolean repeat) {

        if (effect.getId() == 280) {
            AppHelper.logError("280");
        }
        // Lottie asks this delegate for every image the animation references, and the effect
        // serves each one from its dir and file name.
        ImageAssetDelegate delegate = new ImageAssetDelegate() {
            @Override
            public Bitmap fetchBitmap(LottieImageAsset info) {
                if (effect.getId() == 94) {
                    AppHelper.logError("94");
                }
                Bitmap bm = effect.loadThumbnail(info.getDirName(), info.getFileName());
                return bm;
            }
        };
        String localDir = effect.getLocalDir();
        if (localDir != null) {
            view.setVisibility(View.VISIBLE);
            int repeatCount = 1;
            if (repeat) {
                repeatCount = LottieDrawable.INFINITE;
            }
            try {
                view.setRepeatCount(repeatCount);
                // The cache key lets Lottie reuse the parsed composition between views that show
                // the same effect. Any failure here is only printed, so the view stays visible
                // even if it shows nothing.
                view.setAnimationFromJson(FileUtils.readText(localDir), effect.getCacheKey());
                view.setImageAssetDelegate(delegate);
                view.playAnimation();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True from API level 26 (Android 8.0) up, because N_MR1 is level 25.
     */
    public static boolean isAboveAndroid7() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return true;
        }
        return false;
    }

    /**
     * Builds the versioned root of an effect as effects/<name>_<version>. The name is the first
     * segment of contentPath, else the id, else the last segment of contentSv. Example:
     * contentPath "fire/data.json" with version 3 gives <dataDir>/effects/fire_3.
     */
    public static String getEffectPath(Effect effect) {
        String effectDir = AppConfig.dataDir + "/effects";
        String folderName = null;
        if(effect.contentPath != null){
            folderName = AppHelper.getLastPathSegment(effect.contentPath);
            String []arr = effect.contentPath.split("[/]");
            // split drops trailing empty strings, so "/" alone yields no elements and the
            // last-segment value is kept. Otherwise the first segment wins.
            if(arr.length > 0){
                folderName = arr[0];
            }
        }
        else if(effect.getId() > 0){
            folderName = String.format("%d", effect.getId());
        } else if (effect.contentSv != null) {
            folderName = AppHelper.getLastPathSegment(effect.contentSv);
        }
        String path = String.format("%s/%s_%d", effectDir, folderName, effect.version);
        // A name containing ".." or an absolute part could resolve outside the effects folder.
        // Such a path gives null, which callers treat as "no files".
        if (!isInsideDir(effectDir, path)) {
            return null;
        }
        return path;
    }

    /**
     * Canonical paths resolve "..", "." and links before comparing, and any IO error counts as
     * outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator requires target to lie strictly below base. It also stops a
            // sibling such as "effects2" from matching "effects".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    public static EffectManager getInstance() {
        return instance;
    }

    /**
     * Returns the animation JSON path below getEffectPath, which callers read and size as a file.
     * contentPath "fire/data.json", version 3 gives <root>/fire_3/data.json, and id 12 with no
     * contentPath gives <root>/12_3/12.
     */
    public static String getEffectFolder(Effect effect) {
        String rootPath = getEffectPath(effect);
        if (rootPath == null) {
            return null;
        }
        String folderName = null;
        // lay tu phan tu 1 -> n
        if(effect.contentPath != null){
            // Segment 0 already named the versioned root, so only segments 1 onward are joined to
            // form the path inside it.
            String []arr = effect.contentPath.split("[/]");
            for (int i = 1; i < arr.length; i++)
            {
                String item = arr[i];
                if(folderName == null){
                    folderName = item;
                }
                else {
                    folderName += "/" + item;
                }
            }
        }
        else if(effect.getId() > 0){
            folderName = String.format("%d", effect.getId());
        } else if (effect.contentSv != null) {
            folderName = AppHelper.getLastPathSegment(effect.contentSv);
        }
        String path = String.format("%s/%s", rootPath, folderName);
        // The inside check is repeated because the segments after the first can also climb out of
        // the root.
        if (!isInsideDir(AppConfig.dataDir + "/effects", path)) {
            return null;
        }
        return path;
    }

    /**
     * Prepares the effect with the profile's manager, then lets EffectLoadCallback build the view
     * inside group and report back through callback.
     */
    public static void displayEffect(Context context, final Effect effect, final ViewGroup group, final boolean repeat,
                                     final Api.ResultCallback callback) {

        EffectManager effectManager = AppConfig.getCurrentProfile().client;
        effectManager.prepareEffect(context, effect, new EffectLoadCallback(group, effect, callback, repeat));
    }

    /**
     * Prepares the effect and plays it in an existing view. On failure the view is only hidden,
     * and no result goes back to the caller.
     */
    public static void playEffect(Context context, final Effect effect, final LottieAnimationViewEx view, final boolean repeat) {

        final int type = effect.type;
        AppConfig.getCurrentProfile().client.prepareEffect(context, effect, new Api.StatusCallback() {
            @Override
            public void onResult(int status, String extra) {
                if (status == ApiPaths.stateActive) {
                    showEffect(effect, view, repeat);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Like playEffect, but reports 1 when the animation was started and 0 when the effect was not
     * ready or has no local JSON.
     */
    public static void playEffectWithCallback(Context context, final Effect effect, final LottieAnimationViewEx view, final boolean repeat, final Api.StatusCallback callback) {

        final int type = effect.type;
        AppConfig.getCurrentProfile().client.prepareEffect(context, effect, new Api.StatusCallback() {
            @Override
            public void onResult(int status, String extra) {
                if (status == ApiPaths.stateActive) {
                    final ImageAssetDelegate delegate = new ImageAssetDelegate() {
                        @Override
                        public Bitmap fetchBitmap(LottieImageAsset info) {
                            Bitmap bm = effect.loadThumbnail(info.getDirName(), info.getFileName());
                            return bm;
                        }
                    };
                    String localDir = effect.getLocalDir();
                    if (localDir != null) {
                        view.setAnimationFromJson(FileUtils.readText(localDir), effect.getCacheKey());
                        view.setImageAssetDelegate(delegate);
                        view.playAnimation();
                        if (repeat)
                            view.setRepeatCount(LottieDrawable.INFINITE);
                        callback.onResult(1, null);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                        callback.onResult(0, null);
                    }
                } else {
                    view.setVisibility(View.INVISIBLE);
                    callback.onResult(0, null);
                }
            }
        });
    }

    /**
     * Copies one entry read through FileUtils.readAsset into outDir, keeping the entry's file
     * name. A missing entry is skipped silently.
     */
    void extractFile(String entry, String outDir) {

        DataReader reader = FileUtils.readAsset(entry);
        if (reader != null) {
            FileUtils.makeDirs(outDir);
            String fileName = AppHelper.getFileNameFromPath(entry);

            FileUtils.writeBytes(reader.getBytes(), 0, reader.getLength(), outDir, fileName);
        }
    }

    /**
     * Copies data.json, a png named after the folder, and each image listed in "assets" (by its
     * "u" dir and "p" file) into the effect's versioned folder. This only happens when text for
     * effects/<name>/data.json can be read.
     */
    void downloadAssets(Effect effect) {

        String effectPath = EffectManager.getEffectFolder(effect);
        if (effectPath != null) {
            // Going up from the JSON path gives the versioned root, such as effects/fire_3, whose
            // last segment becomes the name used in the asset entry paths.
            effectPath = AppHelper.getParentDirectory(effectPath);

            String name = AppHelper.getFileNameFromPath(effectPath);

            String dataPath = String.format("effects/%s/data.json", name);
            String jsonText = FileUtils.readTextOrNull(dataPath);

            if (jsonText != null) {
                FileUtils.makeDirs(effectPath);
                FileUtils.makeDirs(effectPath + "/images");

                String entry = String.format("effects/%s/data.json", name);
                extractFile(entry, effectPath);

                entry = String.format("effects/%s/%s.png", name, name);
                extractFile(entry, effectPath);

                SafeJsonObject data = SafeJsonObject.fromJsonString(jsonText);

                ArrayList<SafeJsonObject> assets = data.readObjectArray("assets");
                if (assets != null) {
                    for (SafeJsonObject item : assets) {
                        String u = item.readString("u");
                        String p = item.readString("p");

                        u = AppHelper.stripTrailingSlash(u);
                        if (u != null && p != null) {
                            entry = String.format("effects/%s/%s/%s", name, u, p);
                            // effectDir/name/u is the same folder as the root plus u, which is
                            // where the delegate in showEffect resolves image dirs.
                            String outDir = String.format("%s/%s/%s", effectDir, name, u);

                            extractFile(entry, outDir);
                        }
                    }
                }
            }
        }
    }

    /**
     * Type 0 picks by the user's experience level and type 5 by the active subscription type, both
     * from the local catalogue. Types 1 to 4 are built by Effect.create, and any other type gives
     * null.
     */
    public Effect findEffectByType(Context context, int type) {

        Effect effect = null;
        if (type == 0) {
            int level = AppConfig.getCurrentProfile().user.getExpLevel();
            effect = findEffect(level);
        } else if (type == 5) {
            int level = AppConfig.getCurrentProfile().user.getActiveSubscriptionType();
            effect = findEffectInGroup5(level);
        } else if (type == 2 || type == 3 || type == 4 || type == 1) {
            effect = Effect.create(context, type);
        }
        return effect;
    }

    /**
     * Deletes the whole versioned root, so every file of that version goes; nothing happens when
     * the path is rejected.
     */
    public void deleteEffect(Effect effect)
    {
        String path = EffectManager.getEffectPath(effect);
        if (path != null) {
            FileUtils.deleteRecursively(path);
        }
    }

    /**
     * Returns the first local type-0 effect that is not shown in the store and whose level equals
     * the given level, or null.
     */
    public Effect findEffect(int level) {

        ArrayList<Effect> effects = getEffects(0, false);
        for (Effect effect : effects) {

            if (!effect.isShowStore && effect.level == level) {
                return effect;
            }
        }
        return null;
    }

    /**
     * Same rule as findEffect but over the type-5 list, so levels here are compared with
     * subscription types.
     */
    public Effect findEffectInGroup5(int level) {

        ArrayList<Effect> effects = getEffects(5, false);
        for (Effect effect : effects) {

            if (!effect.isShowStore && effect.level == level) {
                return effect;
            }
        }
        return null;
    }

    /**
     * Searches every type list for the first effect with this id. Values that are not ArrayList
     * are skipped, and any exception ends the search with null.
     */
    public Effect findEffectById(long effectId) {

        try {
            Iterator<String> iter = localEffects.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = localEffects.get(key);
                if (value instanceof ArrayList) {
                    ArrayList<Effect> list = (ArrayList<Effect>) value;
                    for (Effect effect : list) {
                        if (effect.getId() == effectId) {
                            return effect;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Adds the effect to the local list of its type, unless an effect with the same id is there.
     */
    public void addEffect(Effect effect) {
        // Keys are the type as a decimal string, matching getEffects and storeLocalEffects.
        String key = String.format("%d", effect.type);
        ArrayList<Effect> items = localEffects.hasValue(key) ? (ArrayList<Effect>) localEffects.readValue(key) : null;
        if (items == null) {
            items = new ArrayList<>();
            localEffects.putSafe(items, key);
        }
        for (Effect item : items) {
            if (item.getId() == effect.getId()) return;
        }
        items.add(effect);
    }

    /**
     * Returns a new list copied from the stored one, so callers can change it freely. With
     * onlyOffered, only effects whose isShowStore is set are kept, and an unknown type gives an
     * empty list.
     */
    public ArrayList<Effect> getEffects(int type, boolean onlyOffered) {

        String key = String.format("%d", type);
        ArrayList<Effect> effects = new ArrayList<>();
        if (localEffects.hasValue(key)) {
            ArrayList<Effect> items = (ArrayList) localEffects.readValue(key);
            effects.addAll(items);

            if (onlyOffered) {

                // The index moves only when an item is kept, because a removal shifts the next
                // item into the same slot. Example: [A store, B not, C store] ends as [A, C].
                for (int i = 0; i < effects.size(); ) {

                    Effect effect = effects.get(i);
                    if (effect.isShowStore) {
                        i++;
                        continue;
                    }
                    effects.remove(effect);
                    continue;
                }

            }
        }
        return effects;
    }

    /**
     * Fetches the full effect list and, on stateActive, rebuilds localEffects from it. A non-empty
     * result is persisted, old versions that now have a newer one are deleted, and assets are
     * unpacked for version-0 effects. Then stateActive is reported. Any other success result
     * reaches no callback, and errors report defaultState.
     */
    public void syncLocalEffects(final Context context, final Api.StatusCallback callback) {

        Api.requestAllEffects(context, new Api.ResultCallback() {
            @Override
            public void onSuccess(int result, Object extra) {

                if (result == ApiPaths.stateActive) {

                    ArrayList<Effect> items = (ArrayList<Effect>) extra;

                    // The previous catalogue is kept aside so that its effects can be compared
                    // with the new versions below.
                    SafeJsonObject oldEffects = localEffects;
                    localEffects = new SafeJsonObject();


                    storeLocalEffects(items);

                    // An empty response leaves the saved copy untouched, but the in-memory
                    // catalogue has already been emptied.
                    if (localEffects.countKeys() > 0) {

                        AppConfig.localEffect.putSafe(localEffects, "localEffect");
                        AppConfig.saveLocalEffect();

                        if (oldEffects.countKeys() > 0) {
                            try {
                                Iterator<String> iter = oldEffects.keys();

                                while (iter.hasNext()) {
                                    String key = iter.next();

                                    ArrayList<Effect> oldList = (ArrayList<Effect>) oldEffects.readValue(key);
                                    ArrayList<Effect> newList = (ArrayList<Effect>) localEffects.readValue(key);

                                    if (oldList != null && newList != null) {
                                        for (Effect oldEffect : oldList) {

                                            boolean found = false;
                                            for (Effect newEffect : newList) {
                                                if (newEffect.getId() == oldEffect.getId()) {
                                                    // An old effect is marked only when the same id
                                                    // comes back with a strictly higher version. An
                                                    // equal version or a missing id keeps its files.
                                                    if (oldEffect.version < newEffect.version) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            // The folder is computed from the old effect, so its
                                            // old version selects the old root. Example: fire_3 is
                                            // removed once fire_4 exists.
                                            String oldFolder = EffectManager.getEffectFolder(oldEffect);
                                            if (found && oldFolder != null) {
                                                // clear
                                                FileUtils.deleteDirectory(AppHelper.getParentDirectory(oldFolder));

                                                if (oldEffect.demo != null) {
                                                    FileUtils.clearDirectory(AppHelper.getParentDirectory(oldFolder));
                                                }
                                            }
                                        }
                                    }

                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }

                        Iterator<String> iter = localEffects.keys();

                        while (iter.hasNext()) {
                            String key = iter.next();

                            ArrayList<Effect> list = (ArrayList<Effect>) localEffects.readValue(key);

                            for (Effect effect : list) {
                                // Version 0 marks effects whose files are copied by downloadAssets
                                // rather than downloaded.
                                if (effect.version == 0) {
                                    downloadAssets(effect);
                                }
                            }

                        }
                    }
                    callback.onResult(ApiPaths.stateActive, null);

                }
            }

            @Override
            public void onError(int error, String message) {

                callback.onResult(ApiPaths.defaultState, null);
            }
        });
    }

    /**
     * Replaces serverEffects only for a stateActive result with a non-null extra. The result or
     * error code is always forwarded to callback, which may be null.
     */
    public void loadServerEffects(final Context context, final Api.StatusCallback callback) {

        Api.requestEffects(context, new Api.ResultCallback() {
            @Override
            public void onSuccess(int result, Object extra) {

                if (result == ApiPaths.stateActive) {
                    if (extra != null) {

                        EffectManager.this.serverEffects = (SafeJsonObject) extra;
                        EffectManager.this.serverLoaded = true;
                    }
                }
                if (callback != null) {
                    callback.onResult(result, null);
                }
            }

            @Override
            public void onError(int error, String message) {
                if (callback != null) {
                    callback.onResult(error, null);
                }
            }
        });
    }

    /**
     * Looks through the server offers of the effect's type for one whose effect has the same id,
     * or returns null.
     */
    public Subscription2 findEffectItem(Effect effect) {
        ArrayList<Subscription2> items = getEffectItems(effect.type);
        for (Subscription2 item : items) {
            if (item.effect.getId() == effect.getId())
                return item;
        }
        return null;
    }

    /**
     * Never returns null: a type with no server entry gives a new empty list.
     */
    public ArrayList<Subscription2> getEffectItems(int type) {

        String key = String.format("%d", type);
        ArrayList<Subscription2> list = (ArrayList<Subscription2>) serverEffects.readValue(key);
        if (list == null) {
            list = new ArrayList<Subscription2>();
        }
        return list;
    }

    /**
     * Keeps only the local effects of this type that are both shown in the store and offered.
     */
    public ArrayList<Effect> getVisibleEffects(int type) {

        String key = String.format("%d", type);
        ArrayList<Effect> list = getEffects(type, true);

        ArrayList<Effect> effects = new ArrayList<>();

        for (Effect effect : list) {
            if (effect.isOffered) {
                effects.add(effect);
            }
        }
        return effects;
    }

    /**
     * Clears the effect's versioned root and unzips the archive into it. When done, it classifies
     * the effect as a group (if multi.json yields children) or a single animation. save moves the
     * archive into the media cache under contentSv, and it is set only after a fresh download.
     */
    void unzipEffect(final Effect effect, final String zipPath, final boolean save, final Api.StatusCallback callback) {
        final String folderName = EffectManager.getEffectFolder(effect);
        final String extractPath = EffectManager.getEffectPath(effect);

        // extra vao thu muc
        FileUtils.clearDirectory(extractPath);
        File zipFile = new File(zipPath);
        // dam bao thu muc da duoc tao
        FileUtils.createDirectory(extractPath);
        // The callback is reported from ZipUtils' completion, so it may arrive after this method
        // returns.
        ZipUtils.unzipFile(zipFile, new File(extractPath), new ZipUtils.ZipCallback() {
            @Override
            public void onComplete() {
                String multiJsonPath = AppHelper.getParentDirectory(folderName) + "/multi.json";

                // Succeeds when either the single-animation JSON or multi.json was unpacked.
                // Otherwise it reports defaultState.
                if (FileUtils.exists(folderName) || FileUtils.exists(multiJsonPath)) {

                    ArrayList<Effect> children = parseMultiEffects(effect);

                    if (children != null) {
                        effect.isGroup = true;
                        effect.children = children;
                        if (save) {
                            MediaCache.moveToAvatars(zipPath, effect.contentSv);
                        }
                    } else {
                        effect.isGroup = false;
                        String json = FileUtils.readText(folderName);
                        SafeJsonObject object = SafeJsonObject.fromJsonString(json);
                        // An unreadable JSON keeps the old width and height and skips the cache
                        // move, but stateActive is still reported.
                        if (object != null) {
                            int width = object.readIntOr("w", 0);
                            int height = object.readIntOr("h", 0);
                            effect.width = width;
                            effect.height = height;
                            if (save) {
                                MediaCache.moveToAvatars(zipPath, effect.contentSv);
                            }
                        }
                    }
                    callback.onResult(ApiPaths.stateActive, null);
                } else {
                    callback.onResult(ApiPaths.defaultState, null);
                }
            }
        });
    }

    /**
     * Reads multi.json from the versioned root and creates one child Effect per entry, with its
     * content_path, the entry as data, and the parent's version. Returns null when the file is
     * missing or empty, or when anything throws.
     */
    ArrayList<Effect> parseMultiEffects(Effect mainEffect) {

        String folderName = EffectManager.getEffectFolder(mainEffect);
        String multiJsonPath = AppHelper.getParentDirectory(folderName) + "/multi.json";
        try {
            String jsonString = FileUtils.readText(multiJsonPath);
            if (jsonString == null) {
                return null;
            }
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() > 0) {

                ArrayList<Effect> result = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    SafeJsonObject item = SafeJsonObject.wrapJson(jsonArray.getJSONObject(i));
                    String content_path = item.readString("content_path");
                    Effect childEffect = new Effect();
                    childEffect.contentPath = content_path;
                    childEffect.data = item;
                    // Children share the parent's version, so getEffectPath puts them in the same
                    // root. Example: "fire/a/data.json" resolves to fire_3/a/data.json.
                    childEffect.version = mainEffect.version;

                    folderName = getEffectFolder(childEffect);
                    String json = FileUtils.readText(folderName);
                    SafeJsonObject object = SafeJsonObject.fromJsonString(json);
                    // Each child overwrites the parent's width and height, so after the loop the
                    // main effect holds the last child's size.
                    int width = object.readIntOr("w", 0);
                    int height = object.readIntOr("h", 0);
                    mainEffect.width = width;
                    mainEffect.height = height;
                    result.add(childEffect);
                }
                if (result.size() > 0)
                    return result;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * Reports stateActive once the effect's files are on disk, reporting immediately when they
     * already exist. Otherwise it unzips a cached archive or downloads one, and on those paths the
     * callback comes later.
     */
    public void prepareEffect(final Context context, final Effect effect, final Api.StatusCallback callback) {
        if (effect == null) {
            callback.onResult(ApiPaths.defaultState, null);
            return;
        }

        final String folderName = EffectManager.getEffectFolder(effect);
        if (folderName == null) {
            callback.onResult(ApiPaths.defaultState, null);
            return;
        }

        // A non-zero size of the JSON file or of multi.json is taken as proof that an earlier
        // unzip finished.
        int fileSize = FileUtils.getFileSize(folderName);

        if (fileSize == 0) {
            String multiJsonPath = AppHelper.getParentDirectory(folderName) + "/multi.json";
            fileSize = FileUtils.getFileSize(multiJsonPath);
        }

        if (fileSize > 0) {
            ArrayList<Effect> children = parseMultiEffects(effect);
            if (children != null) {
                effect.isGroup = true;
                effect.children = children;
            } else {
                effect.isGroup = false;
                String json = FileUtils.readText(folderName);
                SafeJsonObject object = SafeJsonObject.fromJsonString(json);
                if (object != null) {
                    int width = object.readIntOr("w", 0);
                    int height = object.readIntOr("h", 0);
                    effect.width = width;
                    effect.height = height;
                }
            }
            callback.onResult(ApiPaths.stateActive, null);
            return;
        }

        // Without a download address there is nothing to fetch, and this return reaches no
        // callback.
        if (AppHelper.isEmptyOrNull(effect.contentSv)) {
            return;
        }

        // Lay thong tin tu media cache
        // Ham nay se tra ve null neu cache khong ton tai
        String cachePath = MediaCache.getAvatarPath(effect.contentSv);

        // Kiem tra cache co chua ma
        if (cachePath != null) {

            // save is false because the archive already came from the media cache.
            unzipEffect(effect, cachePath, false, callback);
            return;
        }

        // download
        HttpTransfer handler = new HttpTransfer(context, effect.contentSv, new HttpTransfer.TransferListener() {

            // Progress is ignored; only the final error or success reaches callback.
            @Override
            public void onProgress(HttpTransfer handler, int total, int progress) {
            }

            @Override
            public void onError(HttpTransfer handler, String error) {
                callback.onResult(ApiPaths.defaultState, null);
            }

            @Override
            public void onSuccess(HttpTransfer handler, HttpResponse response) {

                // A null response or one without a positive content length reports nothing to
                // callback.
                if (response != null && response.getContentLength() > 0) {

                    String fileName = effect.getCacheKey();
                    if (fileName == null) {
                        fileName = "effectzip.zip";
                    }
                    String zipPath = effectDir + "/" + fileName;
                    // The cache key becomes a file name, so it is checked the same way as effect
                    // paths before anything is written.
                    if (!isInsideDir(effectDir, zipPath)) {
                        callback.onResult(ApiPaths.defaultState, null);
                        return;
                    }
                    // Any earlier file with this name is removed first, so the saved archive
                    // starts from an empty file.
                    FileUtils.deleteFileIn(effectDir, fileName);
                    FileUtils.saveResponse(response, effectDir, fileName);
                    unzipEffect(effect, zipPath, true, callback);
                }
            }
        });

        handler.start();
    }

    /**
     * Appends each item to its type's list in input order without checking ids, unlike addEffect.
     */
    void storeLocalEffects(ArrayList<Effect> items) {

        for (Effect item : items) {

            String key = String.format("%d", item.type);
            ArrayList<Effect> list = (ArrayList<Effect>) localEffects.readValue(key);
            if (list == null) {
                list = new ArrayList<Effect>();
                localEffects.putSafe(list, key);
            }
            list.add(item);
        }
    }

}

/*
 * Central static store for the app's settings, signed-in profile and reference data. initialize
 * sets dataDir, loads the per-user local settings and effect files, and moves old directories when
 * the marker file is missing. It then restores mainConfig from its saved file and, for an Activity
 * context, calls loadConfigFromServer. That method applies a cached or downloaded plist through
 * parseMainConfig, then starts the level, experience, KiemDau, shop, activity-reward and
 * ad-setting loads. Each of these applies a saved copy or bundled asset first, and rewrites the
 * saved copy only after a fresh download parses. Many getters dereference mainConfig with built-in
 * fallbacks for empty values, so initialize must have run first; resetState clears the shared
 * statics again.
 */
package v9;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.preference.PreferenceManager;

import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.gcm.MyFirebaseMessagingService;

import app.util.TextHelper;
import app.util.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;

import app.config.StoragePaths;

import app.model2.ActivityStore;
import app.model2.ApiError;
import app.model2.BaseModel;
import app.model2.LocationInfo;
import app.model2.Record;
import app.model2.Product;
import app.model2.ReportRequest;
import app.model2.RewardRegistry;
import app.model2.RewardRule;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import app.model2.UserRanks;
import app.model2.VipLevel;

import app.json.SafeJsonObject;

import app.event.ValueHolder;
import audio.DeviceIdProvider;
import audio.LatencyManager;
import app.storage.MediaCache;
import app.loader2.YoutubeSearch;
import app.videourl.VideoLinkDetector;
import app.liveroom.RoomController;
import app.callbacks.StatusCallback;
import app.codec.CodecHelper;
import app.image.ImageUtils;
import app.image.ResultCallback;

/**
 * All members are static, so there is no instance: every caller shares the same config objects,
 * profile and reference lists, and resetState puts most of them back to null.
 */
public class AppConfig {

    public static Object lockObject;

    public static boolean isReady = true;

    public static boolean isAdShown;

    public static boolean isForeground;

    /**
     * Codec used for id encoding, session-key encoding, text decoding and the config and base
     * URLs; initialize falls back to a new CodecHelper when the caller passes none.
     */
    static CodecHelper cipher;
    /**
     * Persistent settings: saveConfigFile writes them to weplayit.g in dataDir and initialize
     * restores them from that file. parseMainConfig and parseAdConfig overwrite them key by key
     * when plists arrive, and detectCountryByIp and switchProfile add single entries.
     */
    public static SafeJsonObject mainConfig;
    /**
     * Filled only by fetchRemoteConfig, from the downloaded text parsed as JSON.
     */
    public static SafeJsonObject remoteConfig;

    /**
     * In-memory settings for the running session, such as flags, the balance dictionary, VIP
     * levels and the live room controller. Nothing in this class writes it to disk, and resetState
     * sets it to null, after which getSessionConfig hands out throwaway objects.
     */
    public static SafeJsonObject sessionConfig;
    /**
     * Wrapper that holds, under the key localConfig, the per-user settings object that
     * getLocalConfig returns and saveLocalConfigFile writes.
     */
    static SafeJsonObject localConfig;
    /**
     * Wrapper that holds, under the key localEffect, the object loaded from localEffect.dat and
     * written back by saveLocalEffect.
     */
    public static SafeJsonObject localEffect;

    public static float volumeLow;
    public static float volumeHigh;

    /**
     * Cached profile. getCurrentProfile loads it lazily from the profile file named by
     * CurrentAccountID, substitutes an empty SessionManager when that fails, and caches either
     * result until something sets the field back to null.
     */
    public static SessionManager currentProfile;

    /**
     * Device-token report; getDeviceTokenManager loads it lazily from DeviceToken.tk and
     * saveDeviceToken replaces it.
     */
    public static ReportRequest deviceToken;

    public static LocationInfo userInfo;
    public static Random random;

    /**
     * parseMainConfig turns these fields from null into empty strings and compares incoming plist
     * values against them; resetState sets them back to null.
     */
    public static String awsAccessKey;
    public static String awsSecretKey;
    public static String googleApiKey;
    public static String twitterConsumerKey;
    public static String twitterSecret;
    /**
     * Folder for the main config, profile, local settings, effect and ad files. Downloaded
     * reference data goes to StoragePaths.appDir instead, so dataDir must be set by initialize
     * before any of the former are read or written.
     */
    public static String dataDir;

    /**
     * Set from the context passed to initialize. Downloads started outside an Activity callback
     * use it as their context, and the device-token code reads the default shared preferences
     * through it.
     */
    public static Activity currentActivity;
    /** The record playback on screen, if any; the player clears it when it closes. */
    public static Object activePlayback;
    /**
     * Main-thread handler created in initialize; loadUserLevels uses it to delay the level
     * download by three seconds.
     */
    public static Handler mainHandler;
    /**
     * False after initialize and true after resetState.
     */
    public static boolean isReleased;

    public static boolean isTesting = false;

    public static final String keyAlphabet = String.format("%s%s%s", "0123456789", "aAbBcCdDeE", "!@#$%^&*()-+");

    /**
     * Profiles registered through addLiveRoomIfAbsent, which keeps at most one per id, and
     * searched by findLiveRoomById.
     */
    public static ArrayList<UserProfile> userProfiles;

    public static String productsPlistUrl = "https://beta.example/app_1_0.plist";

    public static float baseVolume = 10.f;

    public static int retryCount;

    /**
     * Set by parseMainConfig only when it applies a freshly fetched config (isSave true).
     * loadConfigFromServer returns at once while it is set, and resetState clears it.
     */
    public static boolean configLoaded = false;

    /**
     * True while initialize moves the old directories and writes the config and profile back; it
     * stays true if that block throws.
     */
    public static boolean isMigrating = false;

    public static int loadCount = 0;

    /**
     * Chooses the first of the two built-in fallback URLs in getActivityRewardUrl,
     * getExperienceUrl, getULevelsUrl, getKiemDauUrl and getShopProductUrl when the config has no
     * URL of its own.
     */
    static boolean isVietnamServer;
    /**
     * Request started by fetchRemoteConfig; each new call replaces it.
     */
    static HttpTransfer pendingRequest;

    /**
     * Used by downloadBalanceScript when balance_script_url is missing or empty; the script is
     * stored under balanceScriptFileName in dataDir.
     */
    static String balanceScriptDefaultUrl = "https://files.example/download/balance_vol.script";
    static String balanceScriptFileName = "balance_vol.script";

    /**
     * Key passed to AppHelper.decryptContent for the user-level, experience, KiemDau, shop and
     * activity-reward data, both bundled and downloaded.
     */
    public static String encryptionKey = "0123456789aAbBcCdDeE!@#$%^&*()-+";

    public static String costKey = "Cost";
    public static String typeKey = "Type";
    public static String nameKey = "Name";

    /**
     * Completion callback of initialize and loadConfigFromServer. It reports true once a config
     * has been applied, and false when the download fails with no cached copy to fall back on.
     */
    public interface BoolCallback {
        void onResult(boolean success);
    }

    /**
     * Order matters here. dataDir is set before the local files load, and loadLocalConfig runs
     * before mainConfig is read. So on a first start the per-user file name comes from a new,
     * unloaded SessionManager, or from 0 when that profile has no user. The profile cached by that
     * lookup is dropped further down, so the next getCurrentProfile call reads the restored
     * mainConfig.
     */
    public static void initialize(Context context, String fpath, CodecHelper codec, BoolCallback callback) {
        dataDir = fpath;
        localConfig = new SafeJsonObject();
        loadLocalConfig();

        localEffect = new SafeJsonObject();
        loadLocalEffect();

        sessionConfig = new SafeJsonObject();

        // A missing marker file mykara.dat in StoragePaths.appDir starts the migration. The marker
        // is written right after the moves, so later starts skip this block even if the rest of it
        // fails.
        if (!FileUtils.exists(StoragePaths.appDir, "mykara.dat")) {
            isMigrating = true;
            // move data left by older versions into the current directories
            String oldchatPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/wesing/chat";
            String oldmykaraPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/wesing";
            moveDirectory(oldchatPath, StoragePaths.chatDir);
            moveDirectory(oldmykaraPath, StoragePaths.appDir);
            // Only the existence of the marker is checked later; the nine bytes written are its
            // whole text.
            FileUtils.writeBytes("singapp.1".getBytes(), 0, 9, StoragePaths.appDir, "mykara.dat");
            try {
                mainConfig = new SafeJsonObject();

                FileUtils.init(context.getApplicationContext());
                // mainConfig is restored from weplayit.g here so getCurrentProfile can find
                // CurrentAccountID. The config and the profile are then written back through
                // saveConfigFile and saveCurrentProfile.
                String config = FileUtils.readString(fpath, "weplayit.g");
                if (config != null) {
                    mainConfig = SafeJsonObject.fromJsonString(config);
                }

                getCurrentProfile();

                saveConfigFile();
                saveCurrentProfile(getCurrentProfile());
                isMigrating = false;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Per-run state is reset after the migration block.
        isReleased = false;
        cipher = codec;
        if (cipher == null) {
            cipher = new CodecHelper();
        }

        dataDir = fpath;
        // Drops any profile cached during the local-settings load, so it is looked up again once
        // mainConfig has been restored.
        currentProfile = null;

        userInfo = null;

        // The cast needs context to be an Activity; the instanceof check further down guards only
        // the server load.
        currentActivity = (Activity) context;
        mainHandler = new Handler(Looper.getMainLooper());

        userProfiles = new ArrayList<UserProfile>();

        // Skipped after a migration, which has already set mainConfig. Otherwise the saved JSON
        // weplayit.g is read first, and the last applied server plist, config.dat, is parsed over
        // it with isSave false. That parse does not set configLoaded, so the network load still
        // runs.
        if (mainConfig == null) {
            mainConfig = new SafeJsonObject();
            FileUtils.init(context.getApplicationContext());
            try {
                String config = FileUtils.readString(dataDir, "weplayit.g");
                if (config != null) {
                    SafeJsonObject cfg = SafeJsonObject.fromJsonString(config);
                    if (cfg != null) {
                        mainConfig = cfg;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                // config.dat holds the raw plist bytes saved by the last successful server load; a
                // missing file yields null and is skipped.
                byte[] plain = FileUtils.readBytes(dataDir, "config.dat");
                if (plain != null) {
                    parseMainConfig(plain, 0, plain.length, false);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // Random and the level lists are created only when absent, so a repeated initialize keeps
        // levels parsed earlier. Both lists start empty so the level lookups work before any level
        // data has loaded.
        if (random == null) {
            random = new Random();
        }
        if (uLevelList == null) {
            uLevelList = new ArrayList<NSDictionary>();
            daiGiaList = new ArrayList<NSDictionary>();
        }
        // The server load (main config, then reference data and ad settings) starts only for an
        // Activity context and answers through callback.
        if (context instanceof Activity) {
            loadConfigFromServer(currentActivity, callback);
        }
    }

    /**
     * Gives each user a separate local settings file: user id 42 reads and writes
     * localconfig42.dat. If the profile or its user is unavailable the id stays 0, which gives
     * localconfig0.dat.
     */
    static String getLocalConfigFileName() {
        long uID = 0;
        try {
            uID = getCurrentProfile().user.getId();
        } catch (Throwable ex) {
        }
        return String.format("localconfig%d.dat", uID);
    }

    /**
     * Persists and adopts the report only when it has a positive id and a name; otherwise nothing
     * is saved and deviceToken is left as it was.
     */
    public static void saveDeviceToken(ReportRequest p) {
        if (p.getId() > 0 && p.name != null) {
            saveProfileData(p, "DeviceToken.tk");
            if (deviceToken != p) {
                deviceToken = p;
            }
        }
    }

    static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Linear search by id. It returns true when a profile with that id was already listed, in
     * which case nothing is added, and false after appending p.
     */
    public static boolean addLiveRoomIfAbsent(UserProfile p) {
        if (userProfiles == null) {
            userProfiles = new ArrayList<UserProfile>();
        }
        boolean exc = false;
        for (UserProfile p_ : userProfiles) {
            if (p.getId() == p_.getId()) {
                exc = true;
                break;
            }
        }
        if (!exc) {
            userProfiles.add(p);
        }
        return exc;
    }

    /**
     * Copies inputFile into outputDir under the same name with a channel transfer, then deletes
     * the source. FileOutputStream truncates and overwrites any file of that name already in
     * outputDir.
     */
    static void moveFile(File inputFile, File outputDir)
            throws IOException {
        File dst = new File(outputDir, inputFile.getName());
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try {
            outputChannel = new FileOutputStream(dst).getChannel();
            inputChannel = new FileInputStream(inputFile).getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            // The input channel is closed before the delete. The finally block then closes both
            // channels on every path, including when the copy throws.
            inputChannel.close();
            inputFile.delete();
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }

    }

    /**
     * Moves the contents of folderPath into newPath and creates newPath first. Subdirectories are
     * recreated under newPath by their last path segment, so moving /x/old containing /x/old/img
     * puts its files in newPath/img. Files are removed from the source, but the source folders
     * themselves stay in place.
     */
    static void moveDirectory(String folderPath, String newPath) {
        File[] files = FileUtils.listFiles(folderPath);
        FileUtils.makeDirs(newPath);
        File newdir = new File(newPath);
        // A missing or empty folder does nothing beyond creating newPath. The single try around
        // the loop means one failed move stops the remaining entries of this folder.
        if (files != null && files.length > 0) {
            try {
                for (File file_ : files) {
                    if (file_.isDirectory()) {
                        String saf = file_.getAbsolutePath();
                        // Splitting the absolute path on / gives a leading empty segment, then one
                        // segment per folder; the last one is the subdirectory's own name.
                        String[] paths = saf.split("[/]");
                        if (paths != null && paths.length > 1) {
                            moveDirectory(saf, newPath + "/" + paths[paths.length - 1]);
                        } else {
                            moveFile(file_, newdir);
                        }
                    } else {
                        moveFile(file_, newdir);
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches the balance script from balance_script_url, or from the built-in default when that
     * key is missing or empty, and replaces the copy in dataDir. Network errors and null responses
     * leave the previous file in place.
     */
    private static void downloadBalanceScript(Context context) {
        String url = mainConfig.readStringOr("balance_script_url", balanceScriptDefaultUrl);
        if (AppHelper.isEmptyOrNull(url)) {
            url = balanceScriptDefaultUrl;
        }

        new HttpTransfer(context, url, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                if (data != null) {
                    // The old file is deleted before the new bytes are written.
                    FileUtils.delete(dataDir, balanceScriptFileName);
                    FileUtils.writeData(data, dataDir, balanceScriptFileName);
                }
            }
            @Override
            public void onError(HttpTransfer client, String errMsg) {
            }
            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {
            }
        }).start();
    }

    /**
     * Stored only in the session config, so it lasts until sessionConfig is reset, and
     * isSoundcardEnabled reads it with false as the default. With no session config the write goes
     * to a temporary object and is lost.
     */
    public static void setSoundcardEnabled(boolean b) {
        AppConfig.getSessionConfig().putBoolean(b, "soundcard");
    }

    @SuppressLint("MissingPermission")
    public static void callPhone(String number, Activity activity) {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                String phoneNumber = number;
                // A number that starts with 84 gets a leading plus, and tel: is added when absent:
                // 84123 becomes tel:+84123, while +84123 only gains the tel: prefix.
                if (phoneNumber.indexOf("84") == 0) {
                    phoneNumber = "+" + phoneNumber;
                }
                if (phoneNumber.indexOf("tel:") == -1) {
                    phoneNumber = "tel:" + phoneNumber;
                }

                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(phoneNumber));
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ToastHelper.showSuccessToast(activity, "Please enable call permission for SingApp!");
                    return;
                }
                activity.startActivity(intent);
            } else {
                // The permission result is delivered to the activity; nothing here waits for it.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CALL_PHONE},
                        9001);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates an empty session config when none exists, for example after resetState, so later
     * session writes last for the run.
     */
    public static void checkSession() {
        if (sessionConfig == null) {
            sessionConfig = new SafeJsonObject();
        }
    }

    /**
     * Unlike checkSession this does not create the session config: with none present the value is
     * dropped.
     */
    public static void putSessionValue(String key, Object value) {
        if (sessionConfig == null) {
            return;
        }
        sessionConfig.putSafe(value, key);
    }

    /**
     * Saved to the current user's local settings file at once.
     */
    public static void setNativeYoutubeEnabled(boolean nativeYoutube) {
        AppConfig.getLocalConfig().putBoolean(nativeYoutube, "native_youtube");
        AppConfig.saveLocalConfigFile();
    }

    /**
     * Looks up the device's country through an IP-geolocation endpoint and stores it in mainConfig
     * as country_code, which getCountryCode prefers over the locale. This method does not save
     * mainConfig itself; the value reaches disk with the next saveConfigFile. Failures are
     * ignored.
     */
    public static void detectCountryByIp(Activity activity) {
        String url = "http://ip-api.com/json";
        new HttpTransfer(activity, url, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                if (data != null && data.getLength() > 0) {
                    try {
                        String resp = data.toString();
                        String code = "";
                        // The JSON is scanned by hand. The code finds countryCode, moves past the
                        // next colon, skips quotes and spaces, then copies characters up to the
                        // closing quote or a comma: a body containing "countryCode":"VN", yields
                        // VN. A key found at index 0 is ignored because p must be positive, and
                        // index errors are swallowed by the catch.
                        int p = resp.indexOf("countryCode");
                        if (p > 0) {
                            int pEnd = p;
                            for (int i = p + 1; i < resp.length(); i++) {
                                if (resp.charAt(i) == ':') {
                                    pEnd = i + 1;
                                    break;
                                }
                            }
                            while (resp.charAt(pEnd) == '"' || resp.charAt(pEnd) == ' ') {
                                pEnd++;
                            }
                            for (int i = pEnd; i < resp.length(); i++) {
                                char cc = resp.charAt(i);
                                if (cc == '"' || cc == ',') {
                                    break;
                                }
                                code += cc;
                            }
                        }
                        // An empty result leaves any earlier country_code unchanged.
                        if (code.length() > 0) {
                            mainConfig.putSafe(code, "country_code");
                        }
                    } catch (Throwable ex) {
                    }
                }

            }
            @Override
            public void onError(HttpTransfer client, String errMsg) {
            }
            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {
            }
        }).start();
    }

    /**
     * Locale.toString form such as en_US or vi_VN; vi is returned only when reading the default
     * locale throws.
     */
    public static String getLocaleString() {
        try {
            return Locale.getDefault().toString();
        } catch (Throwable ex) {
        }
        return "vi";
    }

    /**
     * Reads the key's value as an int through SafeJsonObject.toNumberValue. It gives 0 when the
     * key is absent, when that conversion yields null, or when anything throws, so callers can't
     * tell a stored 0 from a missing key.
     */
    private static int readIntFromJson(NSDictionary jsonObject, String key) {
        try {
            if (jsonObject.containsKey(key)) {
                NSNumber jsonValue = SafeJsonObject.toNumberValue(jsonObject.objectForKey(key));
                if (jsonValue != null) {
                    return jsonValue.intValue();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Same lookup as readIntFromJson, but absent or non-numeric values give the caller's default;
     * parseMainConfig uses it so LUDisSomeFuc falls back to 2 rather than 0.
     */
    private static int readIntWithDefault(NSDictionary jsonObject, String key, int defaultValue) {
        try {
            if (jsonObject.containsKey(key)) {
                NSNumber jsonValue = SafeJsonObject.toNumberValue(jsonObject.objectForKey(key));
                if (jsonValue != null) {
                    return jsonValue.intValue();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Float counterpart of readIntFromJson, with 0 for an absent or unreadable value.
     */
    private static float readFloatFromJson(NSDictionary jsonObject, String key) {
        try {
            if (jsonObject.containsKey(key)) {
                NSNumber jsonValue = SafeJsonObject.toNumberValue(jsonObject.objectForKey(key));
                if (jsonValue != null) {
                    return jsonValue.floatValue();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the string content, or an empty string when the key is absent or its value is not an
     * NSString (the cast throws and is caught). This is why parseMainConfig stores empty strings
     * for keys a plist lacks.
     */
    private static String readStringFromJson(NSDictionary jsonObject, String key) {
        try {
            if (jsonObject.containsKey(key)) {
                NSString jsonValue = (NSString) jsonObject.objectForKey(key);
                return jsonValue.getContent();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * A boolean NSNumber gives its own value; any other number counts as true only when its int
     * value is positive, so 2 gives true and 0 or -1 give false. Absent keys and conversion
     * failures give false.
     */
    private static boolean readBoolFromJson(NSDictionary jsonObject, String key) {
        try {
            if (jsonObject.containsKey(key)) {
                NSNumber jsonValue = SafeJsonObject.toNumberValue(jsonObject.objectForKey(key));
                if (jsonValue != null) {
                    if (jsonValue.isBoolean())
                        return jsonValue.boolValue();
                    return jsonValue.intValue() > 0;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the flag from the current user's local settings, so it needs loadLocalConfig to have
     * run.
     */
    public static boolean isNativeYoutubeEnabled() {
        SafeJsonObject lconf = AppConfig.getLocalConfig();
        return lconf.readFlag("native_youtube");
    }

    /**
     * Wraps readBoolFromJson in an NSNumber, so a missing key is stored as false instead of being
     * left out.
     */
    private static NSNumber readBoolValue(NSDictionary jsonObject, String key) {
        try {
            boolean val = readBoolFromJson(jsonObject, key);
            return new NSNumber(val);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return new NSNumber(false);
    }

    /**
     * Returns the raw number, or NSNumber(0) when the key is absent; a present key whose value
     * toNumberValue turns into null returns that null.
     */
    private static NSNumber readRawValue(NSDictionary jsonObject, String key) {
        try {
            if (jsonObject.containsKey(key)) {
                return SafeJsonObject.toNumberValue(jsonObject.objectForKey(key));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return new NSNumber(0);
    }

    /**
     * Converts a nested dictionary, or returns null when the key is missing so the caller can keep
     * its previous value. A value that is not a dictionary fails the cast and also gives null.
     */
    private static SafeJsonObject readSubConfig(NSDictionary jsonObject, String key) {
        try {
            if (jsonObject.containsKey(key)) {
                NSDictionary jd = (NSDictionary) jsonObject.objectForKey(key);
                return AppConfig.convertJsonObject(jd);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Numbers stay NSNumber, strings become Java Strings, and nested dictionaries and arrays are
     * converted recursively; other plist types are kept as they are. A null array gives an empty
     * list, and if an element throws, the list built so far is returned.
     */
    public static ArrayList<Object> convertJsonArray(NSArray ja) {
        ArrayList<Object> items = new ArrayList<Object>();
        if (ja == null) {
            return items;
        }
        int i = 0;
        try {
            for (i = 0; i < ja.count(); i++) {
                NSObject jsv = ja.objectAtIndex(i);
                if (jsv instanceof NSNumber) {
                    items.add(jsv);
                } else if (jsv instanceof NSString) {
                    items.add(((NSString) jsv).getContent());
                } else if (jsv instanceof NSDictionary) {
                    items.add(AppConfig.convertJsonObject((NSDictionary) jsv));
                } else if (jsv instanceof NSArray) {
                    items.add(AppConfig.convertJsonArray((NSArray) jsv));
                } else {
                    items.add(jsv);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return items;
    }

    /**
     * The file name comes from getLocalConfigFileName at the time of the call, so the save goes to
     * whichever user is current then.
     */
    public static void saveLocalConfigFile() {
        SafeJsonObject config = AppConfig.getLocalConfig();
        config.writeFile(dataDir, getLocalConfigFileName());
    }

    /**
     * Reads the body as UTF-8, runs it through encryptString (the codec's decode) and parses the
     * result as JSON; any failure gives null.
     */
    public static SafeJsonObject parseEncryptedConfig(HttpResponse data) {
        try {
            String resp = new String(data.getBytes(), 0, data.getLength(), "utf-8");
            resp = encryptString(resp);
            return new SafeJsonObject(resp);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the raw k_config dictionary that parseMainConfig copies in, or null when absent; the
     * cast requires it to have been stored as an NSDictionary.
     */
    public static NSDictionary getKConfig() {
        if (mainConfig.hasValue("k_config")) {
            NSDictionary k_config = (NSDictionary) mainConfig.readRaw("k_config");
            return k_config;
        }
        return null;
    }

    /**
     * Requires loadLocalConfig to have run, because it unwraps the object stored inside
     * localConfig.
     */
    public static SafeJsonObject getLocalConfig() {
        return localConfig.readObject("localConfig");
    }

    /**
     * Falls back to a built-in value when ls_pass is missing or empty; getLsUser below does the
     * same for ls_user.
     */
    public static String getLsPassword() {
        String pw =  mainConfig.readStringOr("ls_pass", "");
        if( AppHelper.isEmptyOrNull(pw)){
            return "12345678";
        }
        return pw;
    }
    public static String getLsUser() {
        String su = mainConfig.readStringOr("ls_user", "");
        if( AppHelper.isEmptyOrNull(su)){
            return "app_user";
        }
        return su;
    }
    /**
     * Loads localEffect.dat from dataDir into the wrapper, using an empty object when
     * loadFromStore returns null, so saveLocalEffect has an object to write after this has run.
     */
    public static void loadLocalEffect() {
        SafeJsonObject effect = SafeJsonObject.loadFromStore(dataDir, "localEffect.dat");

        if (effect == null) {
            effect = new SafeJsonObject();
        }

        localEffect.putSafe(effect, "localEffect");
    }
    /**
     * Reads the per-user file named by getLocalConfigFileName, so calling it after the current
     * profile changes loads that user's settings; a missing file gives an empty object.
     */
    public static void loadLocalConfig() {
        SafeJsonObject lconfig = null;
        try {
            AppConfig.getCurrentProfile().user.getId();
        } catch (Throwable ex) {
        }
        lconfig = SafeJsonObject.loadFromStore(dataDir, getLocalConfigFileName());
        if (lconfig == null) {
            lconfig = new SafeJsonObject();
        }
        localConfig.putSafe(lconfig, "localConfig");
    }

    /**
     * Uses LRCon from the server config, but returns the whole built-in set when that is missing
     * or lacks PayCreateRoom. parseMainConfig stores an empty object when the plist has no LRCon,
     * which takes this fallback. The defaults are built anew on each call and are not stored.
     */
    public static SafeJsonObject getLiveRoomConfig() {
        SafeJsonObject config;
        config = mainConfig.readObject("LRCon");
        if (config == null || !config.hasValue("PayCreateRoom")) {
            config = new SafeJsonObject();
            config.putSafe(100, "PayCreateRoom");
            config.putSafe(100, "RenewalRoom");
            config.putSafe(4, "PayJoinBase");
            config.putSafe(2, "PlayJoinSpace");
            config.putSafe(10, "MaxMemberPerRoom");
            config.putSafe(180, "TimeToCloseRoom");
        }
        return config;
    }

    /**
     * Both mode checks return false unconditionally.
     */
    public static boolean isDebugMode() {
        return false;
    }
    public static boolean isTabletMode() {
        return false;
    }

    /** Set once the main screen has started loading its data. */
    public static boolean isFetching;

    /** Whether banners for a new event position are shown (session flag "new_position", on by default). */
    public static boolean isNewPositionEnabled() {
        return getSessionConfig().readFlagOr("new_position", true);
    }
    /**
     * Session flags read with false as the default when absent, and also when no session config
     * exists.
     */
    public static boolean isHeadsetMode() {
        return AppConfig.getSessionConfig().readFlagOr("headset", false);
    }

    public static boolean isSoundcardEnabled() {
        return AppConfig.getSessionConfig().readFlagOr("soundcard", false);
    }
    /**
     * parseMainConfig stores VipS as a boolean NSNumber, false when the plist lacks it.
     */
    public static boolean isVipSubscribed() {
        NSNumber jv = mainConfig.readNumber("VipS");
        return (jv != null && jv.boolValue());
    }

    public static boolean isAutoRenewRoom() {
        return mainConfig.readFlagOr("IsAutoRenewRoom", false);
    }

    /**
     * Fetches the events data from ServerApi2. On success it is saved to file first and then
     * parsed into the UserRanks singleton; errors leave the previous ranks in place.
     */
    private static void syncUserConfig(Activity activity) {
        ServerApi2.loadEvents(activity, new ServerApi2.JsonCallback() {
            @Override
            public void onResponse(SafeJsonObject object, String errorMsg) {
                if (errorMsg == null) {
                    try {
                        UserRanks.saveToFile(object);
                        UserRanks.getInstance().parseFrom(object);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Returns a flat Vector of pairs read from the bundled language.plist, display name then
     * language code: two entries give [name1, code1, name2, code2]. Missing fields become empty
     * strings, and a parse error returns the pairs collected so far.
     */
    public static Vector getLanguageList() {
        Vector lanList = new Vector();
        String plistContent = FileUtils.readAssetString("language.plist");
        if (plistContent != null) {
            try {
                NSArray plseq = (NSArray) PropertyListParser.parse(plistContent.getBytes());
                for (int i = 0; i < plseq.count(); i++) {
                    NSDictionary pentry = (NSDictionary) plseq.objectAtIndex(i);
                    String language = readStringFromJson(pentry, "Language");
                    String langCode = readStringFromJson(pentry, "LanguageCode");
                    lanList.addElement(language);
                    lanList.addElement(langCode);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return lanList;
    }

    /**
     * parseMainConfig stores both flags as false when the plist lacks them, so after a server load
     * an absent flag means the alert is shown and login is enabled.
     */
    public static boolean shouldShowFacebookFailAlert() {
        return !mainConfig.readFlag("FacebookFailedNoAlert");
    }
    public static boolean isFacebookLoginEnabled() {
        return !mainConfig.readFlag("FacebookLoginDisabled");
    }
    /**
     * Prefers the name from the session VIP level table. Otherwise the level codes 2000, 3000 and
     * 4000 map to the silver, gold and platinum string resources, so 3000 gives the hvGold string;
     * any other level gives an empty string.
     */
    public static String getVipLevelName( int vipLv ){
        VipLevel vip = AppConfig.getVipLevelInfo(vipLv);
        if( vip != null ){
            return vip.getLevelName(MainActivity.getInstance());
        }
        int vl3k = 2000;
        int vl4k = 3000;
        int vl5k = 4000;
        int[] vList = new int[]{vl3k,vl4k,vl5k};
        int[] vNames = new int[]{com.tortefen.mykara.R.string.hvSilver, com.tortefen.mykara.R.string.hvGold, com.tortefen.mykara.R.string.hvPlatinum, com.tortefen.mykara.R.string.hvDiamond};
        for( int i = 0; i < vList.length; ++i ){
            if( vList[i] == vipLv ){
                Context con = BaseApplication.getInstance();
                return con.getString(vNames[i]);
            }
        }
        return "";
    }

    /**
     * Looks up the session MSP table by the level as a string key, such as "3000". Without a match
     * it builds a VipLevel from the built-in tables: 2000 gets minDiamonds 500 and the name
     * Silver, 3000 gets 3000 and Golden, 4000 gets 10000 and Platinum. Other levels return null.
     */
    public static VipLevel getVipLevelInfo(int vipLv) {
        SafeJsonObject levels = getSessionConfig().readObject("MSP");
        if (levels != null) {
            // The cast requires the MSP entries to be VipLevel objects.
            VipLevel vip = (VipLevel) levels.readValue("" + vipLv);
            if (vip != null) {
                return vip;
            }
        }
        int[] vList = new int[]{2000, 3000, 4000};
        int[] costs = new int[]{500, 3000, 10000, 20000};
        String[] names = new String[]{"Silver", "Golden", "Platinum", "Diamond"};
        for (int i = 0; i < 3; i++) {
            if (vList[i] == vipLv) {
                VipLevel vip = new VipLevel();
                vip.level = vipLv;
                vip.minDiamonds = costs[i];
                vip.properties = new ArrayList<>();
                vip.levelName = names[i];
                return vip;
            }
        }
        return null;
    }

    /**
     * True as soon as initialize has created mainConfig, even before any server config arrives;
     * configLoaded tracks that instead.
     */
    public static boolean isConfigLoaded() {
        return (mainConfig != null);
    }

    /**
     * Encodes the id with the codec; the share URL builders then percent-encode the result.
     */
    public static String encryptId(long id) {
        return cipher.encodeId(id);
    }

    public static String getConfigString(String key, String defaultValue) {
        return mainConfig.readStringOr(key, defaultValue);
    }

    /**
     * The default of 131 holds unless the config contains a positive value. parseMainConfig stores
     * 0 when the plist lacks SupportUserId, which keeps the default.
     */
    public static long getSupportUserId() {
        long aid = 131;
        if (mainConfig.hasValue("SupportUserId")) {
            NSNumber jv = mainConfig.readNumber("SupportUserId");
            if (jv.intValue() > 0) {
                aid = jv.intValue();
            }
        }
        return aid;
    }

    public static int getOrderRecordedCount() {
        if (mainConfig.hasValue("OrderRecorded")) {
            return mainConfig.readNumber("OrderRecorded").intValue();
        }
        return 0;
    }

    /**
     * User level table, replaced as a whole by parseUserLevels; empty from initialize until level
     * data loads, and null after resetState.
     */
    public static ArrayList<NSDictionary> uLevelList = null;

    /**
     * Applies the saved userlevels.dat at once, or the bundled asset when none is saved. It then
     * schedules a fresh download three seconds later on mainHandler, and that download rewrites
     * userlevels.dat only if it parses.
     */
    public static void loadUserLevels() {
        DataReader result = FileUtils.readData(StoragePaths.appDir, "userlevels.dat");
        if (result == null) {
            result = FileUtils.readAsset("ulevels_vip6.dat");
        }
        if (result != null) {
            try {
                AppConfig.parseUserLevels(AppHelper.decryptContent(result.getBytes(), 0, result.getLength(), AppConfig.encryptionKey));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // mainHandler must exist, which initialize ensures.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadUserLevels();
            }
        }, 3000);
    }

    /**
     * Same saved-then-bundled pattern as loadUserLevels, but the download starts immediately. The
     * return value is the data parsed now, or the previous value if parsing failed; it does not
     * wait for the download. A missing asset makes the decrypt call throw, and the catch absorbs
     * it.
     */
    public static NSDictionary loadExperienceData() {
        DataReader result = FileUtils.readData(StoragePaths.appDir, "experience.dat");
        if (result == null) {
            result = FileUtils.readAsset("experience_adr.dat");
        }
        try {
            AppConfig.parseExperienceData(AppHelper.decryptContent(result.getBytes(), 0, result.getLength(), AppConfig.encryptionKey));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        downloadExperience();
        return experienceData;
    }

    /**
     * parseMainConfig stores this list through convertJsonArray, so its elements are NSNumbers;
     * Integer entries are accepted too. A missing key becomes an empty list there, which gives the
     * default steps 10, 50, 100 and 150.
     */
    public static ArrayList<Integer> getStepsRewardExps(){
        ArrayList<Integer> rewardExps = new ArrayList<Integer>();
        ArrayList<Object> exps = (ArrayList<Object>) mainConfig.readRaw("StepsRewardExpsShowSubscriptVip");
        if( exps != null && exps.size() > 0 ) {
            for (Object obj : exps) {
                if (obj instanceof Integer) {
                    rewardExps.add((Integer) obj);
                } else if (obj instanceof NSNumber) {
                    rewardExps.add(((NSNumber) obj).intValue());
                }
            }
        } else{
            rewardExps.add(10);
            rewardExps.add(50);
            rewardExps.add(100);
            rewardExps.add(150);
        }
        return rewardExps;
    }
    /**
     * Tier table keyed by Point, replaced together with uLevelList by parseUserLevels and searched
     * by findLevelIndex.
     */
    public static ArrayList<NSDictionary> daiGiaList = null;

    /**
     * Applies the saved kiemdau.dat, or the bundled asset, then downloads a fresh copy that is
     * saved only if it parses.
     */
    public static void loadKiemDauData() {
        DataReader result = FileUtils.readData(StoragePaths.appDir, "kiemdau.dat");
        if (result == null) {
            result = FileUtils.readAsset("kiemdau_adr.dat");
        }
        try {
            AppConfig.parseKiemDauData(AppHelper.decryptContent(result.getBytes(), 0, result.getLength(), AppConfig.encryptionKey));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        downloadKiemDau();
    }

    // true when the file starts (after whitespace) like a JSON object or an XML document
    static boolean isJsonContent(String fileName) {
        byte[] bytes = FileUtils.readFileBytes(fileName);
        // Files of 100 bytes or fewer count as not plain text, so decodeContent decrypts them.
        if (bytes == null || bytes.length <= 100) {
            return false;
        }
        int i = 0;
        // At most 30 leading whitespace bytes are skipped; a file with 30 or more of them gives
        // false.
        for (i = 0; i < 30; i++) {
            byte b = bytes[i];
            if (b == ' ' || b == '\r' || b == '\n' || b == '\t') {
                continue;
            }
            break;
        }
        if (i >= 30) {
            return false;
        }
        byte b = bytes[i];
        boolean isJson = false;
        if (b == '{') {
            isJson = true;
        }
        if (!isJson) {
            // <? marks an XML declaration, which plist text starts with.
            if (b == '<' && bytes[i + 1] == '?') {
                return true;
            }
            return false;
        }
        return isJson;
    }

    /**
     * Unlike the other loaders, this one checks for a missing asset and ignores parse errors
     * silently. It then downloads a fresh copy in every case.
     */
    public static void loadActivityRewardData() {
        DataReader result = FileUtils.readData(StoragePaths.appDir, "actreward.dat");
        if (result == null) {
            result = FileUtils.readAsset("actreward_adr.dat");
        }
        if (result != null) {
            try {
                parseActivityRewards(AppHelper.decryptContent(result.getBytes(), 0, result.getLength(), AppConfig.encryptionKey));
            } catch (Throwable ex) {
            }
        }
        fetchActivityReward();
    }

    /**
     * Decrypts and parses the downloaded shop list. Only when it parses is the raw, still
     * encrypted body saved as listshopping.dat, so a download that fails to parse leaves the saved
     * copy alone.
     */
    static void downloadShoppingList() {
        final String avrUrl = getShopProductUrl();
        new HttpTransfer(currentActivity, avrUrl, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                try {
                    if (data != null) {
                        String s = AppHelper.decryptContent(data.getBytes(), 0, data.getLength(), AppConfig.encryptionKey);
                        if (AppConfig.parseShoppingProducts(s)) {
                            FileUtils.writeData(data, StoragePaths.appDir, "listshopping.dat");
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(HttpTransfer client, String errMsg) {
            }

            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {
            }
        }).start();
    }

    /**
     * Applies the saved shop list, or the bundled asset, then starts downloadShoppingList.
     */
    static void loadShoppingProducts() {
        DataReader result = FileUtils.readData(StoragePaths.appDir, "listshopping.dat");
        if (result == null) {
            result = FileUtils.readAsset("shopproduct_adr.dat");
        }
        try {
            parseShoppingProducts(AppHelper.decryptContent(result.getBytes(), 0, result.getLength(), AppConfig.encryptionKey));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        downloadShoppingList();
    }

    /**
     * Case-sensitive substring test on the locale string: vi_VN matches through vi, while en_VN
     * does not match because its country part is uppercase.
     */
    public static boolean isVietnamese() {
        try {
            String locale = Locale.getDefault().toString();
            return (locale.indexOf("vn") != -1 || locale.indexOf("vi") != -1 || locale.indexOf("vietnam") != -1);
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Picks between the two texts with isVietnamese.
     */
    public static String pickLocalized(String vietnameseText, String otherText) {
        return !isVietnamese() ? otherText : vietnameseText;
    }

    /**
     * Name of a stored profile file in dataDir: id 42 gives profile_42.
     */
    public static String getProfileKey(long id) {
        return "profile_" + Long.toString(id);
    }

    /**
     * Lazy load. The first call after a reset reads CurrentAccountID, loads profile_<id>, and
     * keeps it only if it has a user with a non-zero id. A missing id, a missing file or a load
     * error gives a new empty SessionManager, which is cached too, so later calls don't retry
     * until currentProfile is cleared.
     */
    public static SessionManager getCurrentProfile() {
        if (currentProfile == null) {
            try {
                // Any failure in this chain, such as no CurrentAccountID, is caught, and the empty
                // profile below takes over.
                long aid = mainConfig.readNumber("CurrentAccountID").longValue();
                String keyName = getProfileKey(aid);
                if (FileUtils.exists(dataDir, keyName)) {
                    currentProfile = new SessionManager();
                    loadProfile(currentProfile, keyName);
                    if (currentProfile.user == null || currentProfile.user.getId() == 0) {
                        currentProfile = null;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            if (currentProfile == null) {
                currentProfile = new SessionManager();
            }
        }
        return currentProfile;
    }

    public static SafeJsonObject getMainConfig() {
        return mainConfig;
    }

    /**
     * Uses upload_config from mainConfig when it has an audio entry. Otherwise one of two built-in
     * configs is chosen with isVietnamese; they differ in the type values, the lang tags, the
     * region entries, one bucket name and the duet selfie height. The fallback is parsed on each
     * call and not stored.
     */
    public static SafeJsonObject getUploadConfig() {
        SafeJsonObject uc = mainConfig.readObject("upload_config");
        if (uc == null || !uc.hasValue("audio")) {
            if (AppConfig.isVietnamese()) {
                uc = SafeJsonObject.fromJsonString("{\n" +
                        "  \"selfie\": {\n" +
                        "    \"type\": 0,\n" +
                        "    \"lang\": \"vn\",\n" +
                        "    \"http_upload_path\": \"http://data.example/data/upload_selfie.php\",\n" +
                        "    \"bucket\":\"video-bucket\",\n" +
                        "    \"path\":\"selfie\",\n" +
                        "    \"selfie_size\": {\n" +
                        "    \"default_on\":1,\n" +
                        "      \"solo_w\": 360,\n" +
                        "      \"solo_h\": 360,\n" +
                        "      \"duet_w\": 240,\n" +
                        "      \"duet_h\": 360,\n" +
                        "      \"member_solo_w\": 480,\n" +
                        "      \"member_solo_h\": 480,\n" +
                        "      \"member_duet_w\": 360,\n" +
                        "      \"member_duet_h\": 540,\n" +
                        "      \"solo_w_vip\":480,\n" +
                        "      \"solo_h_vip\":480,\n" +
                        "      \"duet_w_vip\":360,\n" +
                        "      \"duet_h_vip\":540,\n" +
                        "      \"solo_w_singer\":480,\n" +
                        "      \"solo_h_singer\":480,\n" +
                        "      \"duet_w_singer\":360,\n" +
                        "      \"duet_h_singer\":540\n" +
                        "    },\n" +
                        "    \"endpoint\":\"s3.amazonaws.com\"\n" +
                        "  },\n" +
                        "  \"audio\": {\n" +
                        "    \"type\": 0,\n" +
                        "    \"lang\": \"vn\",\n" +
                        "    \"http_upload_path\": \"http://data.example/data/upload_audio.php\",\n" +
                        "    \"bucket\": \"audio-bucket\",\n" +
                        "    \"path\": \"record\",\n" +
                        "    \"endpoint\":\"s3.amazonaws.com\"\n" +
                        "  },\n" +
                        "  \"record_thumb\": {\n" +
                        "    \"type\": 1,\n" +
                        "    \"lang\": \"vn\",\n" +
                        "    \"bucket\": \"thumb-bucket\",\n" +
                        "    \"path\": \"recordthumbnail\",\n" +
                        "    \"endpoint\":\"s3.amazonaws.com\"\n" +
                        "  },\n" +
                        "  \"selfie_thumb\": {\n" +
                        "    \"type\": 1,\n" +
                        "    \"lang\": \"vn\",\n" +
                        "    \"bucket\": \"video-bucket\",\n" +
                        "    \"path\": \"selfie_thumbnail\",\n" +
                        "    \"endpoint\":\"s3.amazonaws.com\"\n" +
                        "  }\n" +
                        "}");
            } else {
                uc = SafeJsonObject.fromJsonString("{\n" +
                        "  \"selfie\": {\n" +
                        "    \"type\": 1,\n" +
                        "    \"lang\": \"en\",\n" +
                        "    \"http_upload_path\": \"http://data.example/data/upload_selfie.php\",\n" +
                        "    \"bucket\":\"video-bucket\",\n" +
                        "    \"path\":\"selfie\",\n" +
                        "    \"region\":\"ap-southeast-1\",\n" +
                        "    \"selfie_size\": {\n" +
                        "    \"default_on\":1,\n" +
                        "      \"solo_w\": 360,\n" +
                        "      \"solo_h\": 360,\n" +
                        "      \"duet_w\": 240,\n" +
                        "      \"duet_h\": 480,\n" +
                        "      \"member_solo_w\": 480,\n" +
                        "      \"member_solo_h\": 480,\n" +
                        "      \"member_duet_w\": 360,\n" +
                        "      \"member_duet_h\": 540,\n" +
                        "      \"solo_w_vip\":480,\n" +
                        "      \"solo_h_vip\":480,\n" +
                        "      \"duet_w_vip\":360,\n" +
                        "      \"duet_h_vip\":540,\n" +
                        "      \"solo_w_singer\":480,\n" +
                        "      \"solo_h_singer\":480,\n" +
                        "      \"duet_w_singer\":360,\n" +
                        "      \"duet_h_singer\":540\n" +
                        "    },\n" +
                        "    \"endpoint\":\"s3.amazonaws.com\"\n" +
                        "  },\n" +
                        "  \"audio\": {\n" +
                        "    \"type\": 1,\n" +
                        "    \"lang\": \"en\",\n" +
                        "    \"http_upload_path\": \"http://data.example/data/upload_audio.php\",\n" +
                        "    \"bucket\": \"audio-bucket\",\n" +
                        "    \"path\": \"record\",\n" +
                        "    \"region\":\"us-east-1\",\n" +
                        "    \"endpoint\":\"s3.amazonaws.com\"\n" +
                        "  },\n" +
                        "  \"record_thumb\": {\n" +
                        "    \"type\": 1,\n" +
                        "    \"lang\": \"en\",\n" +
                        "    \"bucket\": \"audio-bucket\",\n" +
                        "    \"path\": \"recordthumbnail\",\n" +
                        "    \"region\":\"us-east-1\",\n" +
                        "    \"endpoint\":\"s3.amazonaws.com\"\n" +
                        "  },\n" +
                        "  \"selfie_thumb\": {\n" +
                        "    \"type\": 1,\n" +
                        "    \"lang\": \"en\",\n" +
                        "    \"bucket\": \"video-bucket\",\n" +
                        "    \"path\": \"selfie_thumbnail\",\n" +
                        "    \"region\":\"ap-southeast-1\",\n" +
                        "    \"endpoint\":\"s3.amazonaws.com\"\n" +
                        "  }\n" +
                        "}");
            }

        }
        return uc;
    }

    /**
     * Returns the session's balance_dict when present. Otherwise it builds one from device info,
     * using f for the maker and m for the model, and registers it in the session config before
     * setting its values. With no session config, getSessionConfig hands out a temporary object,
     * so the dictionary is rebuilt on every call.
     */
    public static SafeJsonObject getBalanceConfig() {
        SafeJsonObject balance = null;
        if (AppConfig.getSessionConfig().hasValue("balance_dict")) {
            balance = (SafeJsonObject) AppConfig.getSessionConfig().readValue("balance_dict");
        }
        SafeJsonObject deviceVal = DeviceIdProvider.getDeviceInfo();
        if (balance == null) {
            String devFactory = deviceVal.readText("f");
            String deviceName = deviceVal.readText("m");
            deviceVal.readText("o");
            // One maker, compared without case, with A70 or M20 in the model name also gets the
            // playback keys. Other devices get only the recording keys, so the playback getters
            // below fall back to their defaults there.
            if (devFactory.compareToIgnoreCase("SAMSUNG") == 0
                    && (deviceName.indexOf("A70") >= 0 || deviceName.indexOf("M20") >= 0)) {
                balance = new SafeJsonObject();
                AppConfig.getSessionConfig().putIfNotNull(balance, "balance_dict");
                balance.putDouble(-16, "standard_dB");
                balance.putDouble(-14, "standard_dB_max");
                balance.putDouble(-14, "standard_dB_playback");
                balance.putDouble(-13, "standard_dB_max_playback");
                balance.putDouble(0.35f, "decrease_music_vol_as_singing");
                balance.putDouble(-22, "quite_warn_threshold");
            } else {
                balance = new SafeJsonObject();
                AppConfig.getSessionConfig().putIfNotNull(balance, "balance_dict");
                balance.putDouble(-16, "standard_dB");
                balance.putDouble(-14, "standard_dB_max");
                balance.putDouble(0.35f, "decrease_music_vol_as_singing");
                balance.putDouble(-22, "quite_warn_threshold");

            }
        }
        return balance;
    }

    /**
     * Returns 0 when the balance config lacks standard_dB_playback, which holds for devices
     * outside the special branch of getBalanceConfig unless the session already carries such a
     * dictionary.
     */
    public static float getStandardDbPlayback() {
        SafeJsonObject balance = AppConfig.getBalanceConfig();
        if (balance != null && balance.hasValue("standard_dB_playback")) {
            return balance.readFloat("standard_dB_playback");
        }
        return 0.f;
    }
    /**
     * Also gated on standard_dB_playback and then reads standard_dB_max_playback; getBalanceConfig
     * sets both keys together.
     */
    public static float getMaxDbPlayback() {
        SafeJsonObject balance = AppConfig.getBalanceConfig();
        if (balance != null && balance.hasValue("standard_dB_playback")) {
            return balance.readFloat("standard_dB_max_playback");
        }
        return 0.f;
    }

    /**
     * Serializes the model with writeTo into an HttpResponse buffer and writes it to dataDir under
     * fileName; the method returns false on every path.
     */
    public static boolean saveProfileData(BaseModel dObj, String fileName) {
        HttpResponse resp = new HttpResponse(1024);
        dObj.writeTo(resp);
        FileUtils.writeData(resp, dataDir, fileName);
        return false;
    }

    /**
     * Fills dObj from the file and returns it only when readFrom reports success; a missing file
     * or a failed read gives null.
     */
    public static BaseModel loadProfile(BaseModel dObj, String filpath) {
        DataReader resp = FileUtils.readData(dataDir, filpath);
        if (resp != null) {
            if( dObj.readFrom(resp)) {
                return dObj;
            }
        }
        return null;
    }

    /**
     * Writes all of mainConfig as weplayit.g, the file initialize restores it from.
     */
    public static void saveConfigFile() {
        mainConfig.writeFile(dataDir, "weplayit.g");
    }
    /**
     * Requires loadLocalEffect to have run, because it unwraps the object stored inside
     * localEffect.
     */
    public static void saveLocalEffect() {
        SafeJsonObject lConfig = localEffect.readObject("localEffect");
        lConfig.writeFile(dataDir, "localEffect.dat");
    }
    /**
     * Computes a playback gain that lifts a track measured at currentVol toward
     * standard_dB_playback without pushing its peak maxVol past standard_dB_max_playback. The
     * returned gain is between 1 and 3.
     */
    public static float getAdjustedVolume(float currentVol, float maxVol) {
        SafeJsonObject balance = AppConfig.getBalanceConfig();
        if( balance != null) {
            AppHelper.logError("getAdjustVolumeLevelAsPlayback 0: " + balance.toJsonText() );
        }
        if (balance != null && balance.hasValue("standard_dB_playback")) {
            float expected = balance.readFloat("standard_dB_playback");
            float maxDB = balance.readFloat("standard_dB_max_playback");
            AppHelper.logError("getAdjustVolumeLevelAsPlayback expected = " + expected + " max = " + maxDB);
            // Example with target -14, ceiling -13, currentVol -20 and maxVol -15: delta is 6 and
            // the peak would reach -9, which is 4 over the ceiling, so delta drops to 2.
            float deltaDB = expected - currentVol;
            float deltaDB_ = maxVol + deltaDB;
            AppHelper.logError("getAdjustVolumeLevelAsPlayback distanceDB2: " + deltaDB );
            if( deltaDB_ > maxDB){
                deltaDB = deltaDB - (deltaDB_ - maxDB);
            }
            AppHelper.logError("getAdjustVolumeLevelAsPlayback distanceDB3: " + deltaDB );
            // The dB delta goes through the native bridge's dbToPowerGain20. The result is capped
            // at 3, and a result of 1 or less, or a missing playback target, gives 1.
            float volume = BridgeToSuperpowered.dbToPowerGain20(deltaDB);
            AppHelper.logError("getAdjustVolumeLevelAsPlayback power: " + volume);
            if (volume > 3.f) {
                volume = 3.f;
            }
            if (volume > 1.f) {
                return volume;
            }
        }
        return 1.f;
    }
    /**
     * Public entry to limitVolume.
     */
    public static float scaleVolume(float value) {
        return limitVolume(value);
    }
    /**
     * Writes the profile to profile_<user id> in dataDir; p.user must be set.
     */
    public static void saveCurrentProfile(SessionManager p) {
        if (p != null) {
            String keyName = getProfileKey(p.user.getId());
            saveProfileData(p, keyName);
        }
    }

    /**
     * Saves the given profile and records it as CurrentAccountID, or removes that entry when
     * signed out, then saves mainConfig. If it differs from the cached profile, the sync state
     * holder moves over and a signed-in profile retries sending the device token.
     */
    public static void switchProfile(Activity activity, SessionManager profile) {
        saveCurrentProfile(profile);
        boolean isLoggedIn = profile.loggedIn;
        if (isLoggedIn) {
            loadLocalConfig();
            mainConfig.putSafe(new NSNumber(profile.user.getId()), "CurrentAccountID");
            saveConfigFile();
        } else {
            mainConfig.remove("CurrentAccountID");
            saveConfigFile();
        }
        SessionManager current = currentProfile;
        if (current != profile) {
            // The holder is detached from the old profile before it is handed over, so only one
            // profile holds it.
            SessionManager.StateHolder syncState = current != null ? current.stateHolder : null;
            if (current != null) {
                current.stateHolder = null;
            }
            currentProfile = profile;
            // currentProfile is already non-null here, so getCurrentProfile returns the new
            // profile without reloading.
            getCurrentProfile().stateHolder = syncState;
            if (currentProfile.loggedIn) {
                getDeviceTokenManager(activity).retrySend(activity);
            }
        }
    }

    /**
     * Compares against the cached profile only, and returns false without loading one when none is
     * cached.
     */
    public static boolean isCurrentProfile(long profileID) {
        if (currentProfile == null) {
            return false;
        }
        boolean isSame = false;
        if ((AppConfig.getCurrentProfile() != null && AppConfig.getCurrentProfile().user != null && AppConfig.getCurrentProfile().user.getId() == profileID)) {
            isSame = true;
        }
        return isSame;
    }

    /**
     * Deletes the stored profile_<id> file of the profile's user and clears the profile's caches;
     * nothing is written, and a null profile or user does nothing.
     */
    public static void saveProfileConfig(SessionManager profile) {
        if (profile != null) {
            BaseModel user = profile.user;
            if (user != null) {
                String filePath = getProfileKey(user.getId());
                FileUtils.delete(dataDir, filePath);
                profile.clearCaches();
            }
        }
    }


    /**
     * Downloads a JSON text into remoteConfig and reports 1 on success or 0 on a network error
     * through callback; an empty response reports nothing.
     */
    public static void fetchRemoteConfig(Activity activity, final StatusCallback callback) {
        final String query = "http://test.example/web/test.txt";
        pendingRequest = new HttpTransfer(activity, query, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                if (data != null && data.getLength() > 0) {
                    String jsonStr = data.toString();
                    remoteConfig = SafeJsonObject.fromJsonString(jsonStr);
                    if (callback != null) {
                        callback.onStatus(1, "");
                    }
                }
            }
            @Override
            public void onError(HttpTransfer client, String errMsg) {
                if (callback != null) {
                    callback.onStatus(0, "");
                }
            }

            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {

            }
        });
        pendingRequest.start();
    }

    /**
     * Adds the current user's id twice (as id and u_id), the codec-encoded session token with /, +
     * and = percent-encoded, os and getVersionCode. Requires a current profile with a user.
     */
    public static String appendAuthParams(String query) {
        String pStr = query;
        // The separator depends on the query: page becomes page?id=..., page? gets no extra
        // separator, and page?a=1 gets &.
        int p = pStr.indexOf("?");
        if (p < 0) {
            pStr += "?";
        } else if (p < pStr.length() - 1) {
            pStr += "&";
        }
        SessionManager profile = AppConfig.getCurrentProfile();
        String sessionKey = AppConfig.encodeSessionKey(profile.user.token);
        String token = AppConfig.urlEncodeChars(sessionKey, new String[]{"/", "+", "="});
        pStr += String.format("id=%d&u_id=%d&token=%s&os=android&version=%d", profile.user.getId(), profile.user.getId(), token, AppConfig.getVersionCode());
        return pStr;
    }

    /**
     * Turns the dotted string into major*100 + minor*10 + patch: 5.10.77 gives 500 + 100 + 77 =
     * 677. With one or two parts the missing ones count as 0.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        String[] tokens = "5.10.77".split("[.]");
        if (tokens.length == 1) {
            versionCode = Integer.parseInt(tokens[0]) * 100;
        } else if (tokens.length == 2) {
            versionCode = Integer.parseInt(tokens[0]) * 100 + Integer.parseInt(tokens[1]) * 10;
        } else {
            versionCode = Integer.parseInt(tokens[0]) * 100 + Integer.parseInt(tokens[1]) * 10 + Integer.parseInt(tokens[2]);
        }
        return versionCode;
    }

    public static SafeJsonObject getParseClientConfig() {
        if (mainConfig.hasValue("kParseCodeClientConfigs")) {
            return mainConfig.readObject("kParseCodeClientConfigs");
        }
        return null;
    }

    /**
     * When the user's level is below the threshold, shows a warning dialog with
     * getFunctionDisabledMessage and returns false; otherwise returns true without any UI. The
     * context must be able to host a dialog.
     */
    public static boolean checkLevelOrShowDialog(Context context) {
        if (!isLevelUnlocked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(com.tortefen.mykara.R.string.warning);
            builder.setMessage(getFunctionDisabledMessage());
            builder.setNegativeButton(com.tortefen.mykara.R.string.close, null);

            builder.show();

            return false;
        }

        return true;
    }

    /**
     * The threshold is LUDisSomeFuc, or 2 when absent, and the level comes from findLevelByExps.
     * With Exps thresholds [0, 100, 300], a user with 150 exps is level 2 and passes a threshold
     * of 2.
     */
    public static boolean isLevelUnlocked() {
        int lvCondition = 2;
        if (mainConfig.hasValue("LUDisSomeFuc")) {
            lvCondition = mainConfig.readInt("LUDisSomeFuc");
        }
        int currentLevel = findLevelByExps(AppConfig.getCurrentProfile().user.exps);
        if (currentLevel >= lvCondition) {
            return true;
        }
        return false;
    }

    /**
     * Same threshold test as isLevelUnlocked. It returns null when unlocked, and otherwise the
     * function_disabled string formatted with the required level.
     */
    public static String getFunctionDisabledMessage() {
        int lvCondition = 2;
        if (mainConfig.hasValue("LUDisSomeFuc")) {
            lvCondition = mainConfig.readInt("LUDisSomeFuc");
        }
        int currentLevel = AppConfig.findLevelByExps(AppConfig.getCurrentProfile().user.exps);
        if (currentLevel >= lvCondition) {
            return null;
        }
        String txt = BaseApplication.getInstance().getString(com.tortefen.mykara.R.string.function_disabled);
        txt = String.format(txt, lvCondition);
        return txt;
    }

    /**
     * Lazily loads the saved report from DeviceToken.tk, or starts a new one. While that report
     * has no name, a registration id stored under device_token in the default shared preferences
     * is sent through sendReport. The time zone offset from the messaging service is cast to int
     * hours.
     */
    public static ReportRequest getDeviceTokenManager(Activity activity) {
        if (deviceToken == null) {
            deviceToken = (ReportRequest) AppConfig.loadProfile(new ReportRequest(), "DeviceToken.tk");
            if (deviceToken == null) {
                deviceToken = new ReportRequest();
            }
            if (deviceToken.name == null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppConfig.currentActivity);
                String regId = sharedPreferences.getString("device_token", null);
                if (regId != null && regId.length() > 0) {
                    deviceToken.sendReport(activity, regId, (int) MyFirebaseMessagingService.getTimeZoneOffsetHours());
                }
            }
        }
        return deviceToken;
    }

    /**
     * Sends the stored registration id, if any, on every call, whereas getDeviceTokenManager sends
     * only while first loading a report that has no name.
     */
    public static void registerDeviceToken(Activity activity) {
        String regId = PreferenceManager.getDefaultSharedPreferences(currentActivity).getString("device_token", null);
        if (regId != null && regId.length() > 0) {
            getDeviceTokenManager(activity).sendReport(activity, regId, (int) MyFirebaseMessagingService.getTimeZoneOffsetHours());
        }
    }

    /**
     * Download half of loadActivityRewardData. It applies the new rules at once if they parse, and
     * only then saves the encrypted body as actreward.dat; errors are only logged.
     */
    public static void fetchActivityReward() {
        final String avrUrl = getActivityRewardUrl();
        AppHelper.logError("ActivityReward load from url: " + avrUrl);
        new HttpTransfer(currentActivity, avrUrl, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                if (data != null) {
                    try {
                        AppHelper.logError("ActivityReward loaded, now decode");
                        String s = AppHelper.decryptContent(data.getBytes(), 0, data.getLength(), AppConfig.encryptionKey);
                        if (AppConfig.parseActivityRewards(s)) {
                            FileUtils.writeData(data, StoragePaths.appDir, "actreward.dat");
                        }
                    } catch (Throwable ex) {
                        AppHelper.logError("ActivityReward loaded with error: " + ex.getMessage());
                        ex.printStackTrace();
                    }

                }
            }
            @Override
            public void onError(HttpTransfer client, String errMsg) {
                AppHelper.logError("ActivityReward loaded with error 2: " + errMsg);
                AppHelper.logError(errMsg);
            }
            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {
            }
        }).start();
    }

    /**
     * Same pattern for the experience data: parse first, then save experience.dat only on success.
     */
    public static void downloadExperience() {
        final String avrUrl = getExperienceUrl();
        new HttpTransfer(currentActivity, avrUrl, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                try {
                    if (data != null) {
                        String s = AppHelper.decryptContent(data.getBytes(), 0, data.getLength(), AppConfig.encryptionKey);
                        if (AppConfig.parseExperienceData(s)) {
                            FileUtils.writeData(data, StoragePaths.appDir, "experience.dat");
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onError(HttpTransfer client, String errMsg) {
            }

            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {

            }
        }).start();
    }

    /**
     * Same pattern for the KiemDau data, saved as kiemdau.dat only when it parses.
     */
    public static void downloadKiemDau() {
        final String url = getKiemDauUrl();
        new HttpTransfer(currentActivity, url, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                try {
                    if (data != null) {
                        String s = AppHelper.decryptContent(data.getBytes(), 0, data.getLength(), AppConfig.encryptionKey);
                        if (AppConfig.parseKiemDauData(s)) {
                            FileUtils.writeData(data, StoragePaths.appDir, "kiemdau.dat");
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(HttpTransfer client, String errMsg) {
            }

            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {
            }
        }).start();
    }

    /**
     * Returns early when mainConfig is gone, for example after resetState has run during the
     * three-second delay set by loadUserLevels.
     */
    static void downloadUserLevels() {
        if (mainConfig == null) {
            return;
        }
        final String url = getULevelsUrl();
        new HttpTransfer(currentActivity, url, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                try {
                    if (data != null) {
                        String s = AppHelper.decryptContent(data.getBytes(), 0, data.getLength(), AppConfig.encryptionKey);
                        if (AppConfig.parseUserLevels(s)) {
                            FileUtils.writeData(data, StoragePaths.appDir, "userlevels.dat");
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onError(HttpTransfer client, String errMsg) {
            }
            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {
            }
        }).start();
    }

    /**
     * Applies the cached config file through parseMainConfig with isSave true, which sets
     * configLoaded, saves config.dat and posts the EventBus notice. It then reports true;
     * parseMainConfig catches its own errors, so the callback cannot see a failed parse. Callers
     * only come here when the cache holds the file.
     */
    static void finishConfigLoad(Activity activity, boolean needMore, BoolCallback callback) {
        String fname = MediaCache.findCachedPath(cipher.getConfigUrl(false));
        DataReader result = FileUtils.readFile(fname);
        AppConfig.parseMainConfig(result.getBytes(), 0, result.getLength(), true);
        if (callback != null) {
            callback.onResult(true);
        }
        // With needMore false, as for a fresh download after a cached copy was already applied, it
        // stops after the parse, because the follow-up loads already ran.
        if (!needMore) {
            return;
        }
        // Follow-up loads: balance script, user levels, experience, KiemDau, shop products,
        // activity rewards, user events, the video search script and the link detector code.
        downloadBalanceScript(activity);
        loadUserLevels();
        loadExperienceData();
        loadKiemDauData();
        loadShoppingProducts();
        loadActivityRewardData();
        syncUserConfig(activity);
        YoutubeSearch.downloadScript(activity);
        VideoLinkDetector.fetchRemoteCode(activity, null);
    }

    private static void loadConfigFromServer(Activity activity, final BoolCallback callback) {
        // A config already applied this run answers true at once and skips every request, the ad
        // settings included.
        if (configLoaded) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }
        // Runs alongside the config load; getCountryCode reads its result later.
        detectCountryByIp(activity);
        boolean isAsyncCall = true;
        String cUrl = cipher.getConfigUrl(false);
        String cachedPath = MediaCache.findCachedPath(cUrl);
        // A cached copy of the config URL is applied immediately, so startup does not wait for the
        // network.
        if (cachedPath != null) {
            finishConfigLoad(activity, true, callback);
        }
        // with a cached config the callback has already been answered
        if (cachedPath != null) {
            isAsyncCall = false;
        }
        final boolean isAsyncCall_ = isAsyncCall;
        // The config is downloaded on every call that gets this far. When a cached copy was used,
        // the fresh one is cached and re-parsed without the callback or the follow-up loads.
        HttpTransfer req = new HttpTransfer(activity, cUrl, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                if (data != null && data.getLength() > 0) {
                    MediaCache.saveBytes(data.getBytes(), 0, data.getLength(), cipher.getConfigUrl(false));
                    finishConfigLoad(activity, isAsyncCall_, isAsyncCall_ ? callback : null);
                } else {
                    // With no usable body, the callback reports false only when nothing cached was
                    // applied.
                    if (callback != null && isAsyncCall_) {
                        callback.onResult(false);
                    }
                }
            }
            @Override
            public void onError(HttpTransfer client, String errMsg) {
                if (callback != null && isAsyncCall_) {
                    callback.onResult(false);
                }
            }
            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {
            }
        });
        req.start();
        // The bundled ad settings are applied first without saving; the downloaded ones then
        // overwrite them and are saved to adversion.plist in dataDir.
        DataReader result = FileUtils.readAsset("adversion.plist");
        if (result != null) {
            parseAdConfig(result.getBytes(), 0, result.getLength(), false);
        }
        final String queryUrl = getAdVersionUrl();
        HttpTransfer queryClient = new HttpTransfer(activity, queryUrl, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer client, HttpResponse data) {
                if (data != null && data.getLength() > 0) {
                    parseAdConfig(data.getBytes(), 0, data.getLength(), true);
                }
            }

            @Override
            public void onError(HttpTransfer client, String errMsg) {
            }

            @Override
            public void onProgress(HttpTransfer client, int progress, int total) {
            }
        });
        queryClient.start();
    }

    /**
     * Puts the shared state back into its pre-initialize form. It clears the latency manager and
     * the activity store, and drops the configs, profile, token, key fields, data folder,
     * reference tables and profile list. initialize must run again before any getter that reads
     * mainConfig is used.
     */
    public static void resetState() {
        LatencyManager.reset();
        ActivityStore.clear();
        sessionConfig = null;
        mainConfig = null;
        configLoaded = false;
        currentProfile = null;
        deviceToken = null;
        random = null;
        isReleased = true;
        awsAccessKey = null;
        awsSecretKey = null;
        googleApiKey = null;
        twitterConsumerKey = null;
        twitterSecret = null;
        dataDir = null;
        uLevelList = null;
        daiGiaList = null;
        experienceData = null;
        kiemDauData = null;
        inAppProducts = null;
        userProfiles = null;
    }

    /**
     * The config key comes first; a missing or empty value falls back by isVietnamServer.
     * getExperienceUrl, getULevelsUrl, getKiemDauUrl and getShopProductUrl follow the same
     * pattern.
     */
    public static String getActivityRewardUrl() {
        String url = mainConfig.readString("UrlForActivityReward");
        if (url != null && url.length() > 0) {
            return url;
        }
        if (isVietnamServer) {
            url = "https://charts.example/plist/actreward.plist";
        } else {
            url = "https://storage.example/config_data/40/actreward.dat";
        }
        return url;
    }

    /**
     * A Vietnamese locale swaps the /help/ path segment for /help_vn/, so
     * .../help/1.0/subscription/ becomes .../help_vn/1.0/subscription/. The privacy, terms, duet,
     * gift-card and effect help URLs follow the same rule with their own segment.
     */
    public static String getSubscriptionHelpUrl() {
        String query = mainConfig.readString("SubscriptionHelpUrl");
        if (AppHelper.isEmptyOrNull(query)) {
            query = "http://site.example/help/1.0/subscription/index.html";
        }
        if (isVietnamese()) {
            query = query.replace("/help/", "/help_vn/");
        }
        return query;
    }

    public static String getBankingPolicyUrl() {
        String queryUrl = mainConfig.readString("trans_banking_policy");
        if (AppHelper.isEmptyOrNull(queryUrl)) {
            queryUrl = "http://site.example/home/ios_card_policy.php";
        }
        return queryUrl;
    }

    /**
     * Gives an empty string when not configured; TextUtils.isEmpty covers both null and empty.
     */
    public static String getInAppBillingKey() {
        String la = mainConfig.readString("Base64InappBilling");
        if (TextUtils.isEmpty(la)) {
            la = "";
        }
        return la;
    }

    public static String getExperienceUrl() {
        String url = mainConfig.readString("ExperienceUrl");
        if (url != null && url.length() > 0) {
            return url;
        }
        if (isVietnamServer) {
            url = "https://charts.example/plist/experience.plist";
        } else {
            url = "https://storage.example/config_data/40/experience.dat";
        }
        return url;
    }

    public static String getULevelsUrl() {
        String url = mainConfig.readString("UrlForULevels");
        if (url != null && url.length() != 0) {
            return url;
        }
        if (isVietnamServer) {
            url = "https://charts.example/plist/ulevels.plist";
        } else {
            url = "https://storage.example/config_data/40/ulevels.dat";
        }
        return url;
    }

    public static String getKiemDauUrl() {
        String url = mainConfig.readString("KiemDauUrl");
        if (url != null && url.length() > 0) {
            return url;
        }
        if (isVietnamServer) {
            url = "https://charts.example/plist/kiemdau.plist";
        } else {
            url = "https://storage.example/config_data/40/kiemdau.dat";
        }
        return url;
    }

    public static String getShopProductUrl() {
        String url = mainConfig.readString("ShopProductUrl");
        if (url != null && url.length() > 0) {
            return url;
        }
        if (isVietnamServer) {
            url = "https://charts.example/plist/shopproduct.plist";
        } else {
            url = "https://storage.example/config_data/40/shopproduct.dat";
        }
        return url;
    }

    public static String getAdVersionUrl() {
        return "https://storage.example/config_android/adVersion.plist";
    }

    public static String getSuggestionUrl() {
        String url = mainConfig.readString("SuggestionUrl");
        if (isEmptyString(url)) {
            url = "http://usersuggestion.net/products/index/17";
        }
        return url;
    }


    /**
     * parseMainConfig stores 0 when the plist lacks FactorBySubscriptedVip, so requiring a
     * positive factor keeps 0.2 in that case, and for negative values too.
     */
    public static double getSubscribedVipFactor() {
        double factor = mainConfig.readDoubleOr("FactorBySubscriptedVip", 0.2);
        if (factor > 0) {
            return factor;
        }
        return 0.2;
    }

    /**
     * Returns the index of the first entry whose Exps exceeds exps, which works as a level when
     * the table is ordered by Exps. With thresholds [0, 100, 300], 50 gives 1, 150 gives 2 and 500
     * gives 3 (past the end returns the size), and an empty table gives 1.
     */
    public static int findLevelByExps(int exps) {
        for (int i = 0; i < uLevelList.size(); i++) {
            int _exps = readIntFromJson(uLevelList.get(i), "Exps");
            if (_exps > exps) {
                return i;
            }
        }
        return uLevelList.size() > 0 ? uLevelList.size() : 1;
    }

    /**
     * Same search on daiGiaList by Point. Past the end it returns the list size, and an empty list
     * gives 0 rather than 1.
     */
    public static int findLevelIndex(int point) {
        for (int i = 0; i < daiGiaList.size(); i++) {
            int _exps = readIntFromJson(daiGiaList.get(i), "Point");
            if (_exps > point) {
                return i;
            }
        }
        return daiGiaList.size();
    }

    public static int getDaiGiaLevelCount() {
        return daiGiaList.size();
    }

    /**
     * Exps needed for a 1-based level: level 2 reads entry 1. Levels beyond the table are clamped
     * to the last entry, and a level of 0 or less or an empty table gives 0.
     */
    public static int getULevelExps(int level) {
        if (level <= 0 || uLevelList.size() <= 0) {
            return 0;
        }
        if (level >= uLevelList.size()) {
            level = uLevelList.size();
        }
        NSDictionary ulevel = uLevelList.get(level - 1);
        return readIntFromJson(ulevel, "Exps");
    }

    public static int getDefaultCount() {
        return 1;
    }

    public static int getDefaultPageSize() {
        return 10;
    }

    /**
     * Falls back to the built-in events URL only when readText returns null.
     */
    public static String getEvtUrl() {
        String url = mainConfig.readText("EvNoU");
        if (url == null) {
            url = "http://events.example/web/evt.php";
        }
        return url;
    }

    /**
     * Age in hours after which a notification counts as old, read as a string; a result of 0 or
     * less from AppHelper.parseIntSafe gives 24.
     */
    public static int getNotificationHours() {
        String age = mainConfig.readString("NotificationOldAfterHours");
        int h = AppHelper.parseIntSafe(age);
        if (h <= 0) {
            h = 24;
        }
        return h;
    }

    public static String getSingTipsUrl() {
        return "https://storage-vn.example/android/singtips/index.html";
    }

    public static String getSoundcardDocUrl() {
        return "https://storage-vn.example/android/doc/soundcard.html";
    }

    public static String getPrivacyUrl() {
        String query = mainConfig.readString("PrivacyUrl");
        if (isEmptyString(query)) {
            query = "http://site.example/privacy/1.0/";
        }
        if (isVietnamese()) {
            query = query.replace("/privacy/", "/privacy_vn/");
        }
        return query;
    }


    /**
     * Store page built from the running package name; getUpgradeConfig uses it as the default
     * AppStoreUrl.
     */
    public static String getPlayStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName();
    }

    public static String getTermsOfServiceUrl() {
        String query = mainConfig.readString("TermOfServiceUrl");
        if (isEmptyString(query)) {
            query = "http://site.example/termofservice/1.0/";
        }
        if (isVietnamese()) {
            query = query.replace("/termofservice/", "/termofservice_vn/");
        }
        return query;
    }

    public static String getDuetHelpUrl() {
        String query = mainConfig.readString("DuetHelpUrl");
        if (isEmptyString(query)) {
            query = "http://site.example/help/1.0/duet/android.html";
        }
        if (isVietnamese()) {
            query = query.replace("/help/", "/help_vn/");
        }
        return query;
    }

    public static String getGiftCardHelpUrl() {
        String query = mainConfig.readString("GiftCardHelpUrl");
        if (isEmptyString(query)) {
            query = "http://site.example/help/1.0/postcard/";
        }
        if (isVietnamese()) {
            query = query.replace("/help/", "/help_vn/");
        }
        return query;
    }

    public static String getCodeSUrl() {
        String code_s = mainConfig.readNonEmptyString("code_s", "https://storage.example/data/code_s.txt");
        return code_s;
    }

    /**
     * Adds the auth parameters, then fixed screen-size, place_index and app flags; for place 3 the
     * query ends with &place_index=3&os=android&app_type=1. The tablet branch also adds
     * is_debug=1.
     */
    public static String getFloatingUrl(int place) {
        String query = mainConfig.readString("floating_url");
        if (query == null || query.length() == 0) {
            query = "http://site.example/web/floating/index.html";
        }
        if (isTabletMode()) {
            query = appendAuthParams(query);
            query = String.format("%s&screenW=375&screeH=667&is_web=1&place_index=%d&os=android&app_type=1&is_debug=1", query, place);
        } else {
            query = appendAuthParams(query);
            query = String.format("%s&screenW=375&screeH=667&is_web=1&place_index=%d&os=android&app_type=1", query, place);
        }
        return query;
    }

    /**
     * Uses the server's FloatingMiniConfig when present, otherwise a fresh object with all three
     * places enabled.
     */
    public static SafeJsonObject getFloatingMiniConfig() {
        SafeJsonObject floatingMiniConfig = mainConfig.readObject("FloatingMiniConfig");
        if (floatingMiniConfig == null) {
            floatingMiniConfig = new SafeJsonObject();
            floatingMiniConfig.putBoolean(true, "FloatingMiniConfigAccount");
            floatingMiniConfig.putBoolean(true, "FloatingMiniConfigPlayer");
            floatingMiniConfig.putBoolean(true, "FloatingMiniConfigLiveroom");
        }
        return floatingMiniConfig;
    }

    /**
     * Places 2, 3 and 4 map to the account, player and live-room flags; any other place counts as
     * enabled.
     */
    public static boolean isFloatingMiniEnabled(int place) {
        SafeJsonObject fmc = getFloatingMiniConfig();
        if (place == 2) {
            return fmc.readFlag("FloatingMiniConfigAccount");
        }
        if (place == 3) {
            return fmc.readFlag("FloatingMiniConfigPlayer");
        }
        if (place == 4) {
            return fmc.readFlag("FloatingMiniConfigLiveroom");
        }
        return true;
    }

    public static boolean isLiSemiEnabled() {
        NSNumber jv = mainConfig.readNumber("LiSemi");
        return (jv != null && jv.boolValue());
    }

    /**
     * The default of true applies only until a server config is parsed, because parseMainConfig
     * stores false when the plist lacks IsReviewMode.
     */
    public static boolean isReviewMode() {
        boolean rev = mainConfig.readFlagOr("IsReviewMode", true);
        return rev;
    }

    /**
     * parseMainConfig does not set this key.
     */
    public static boolean isShowRequestBeat() {
        return mainConfig.readFlagOr("IsShowRequestBeat", true);
    }

    public static boolean hasCurrentProfile() {
        return currentProfile != null;
    }

    /**
     * Linear search by id that returns null when absent; userProfiles must exist, which initialize
     * ensures.
     */
    public static UserProfile findLiveRoomById(long id) {
        Iterator<UserProfile> iterator = userProfiles.iterator();
        while (iterator.hasNext()) {
            UserProfile liveRoomInfo = iterator.next();
            if (liveRoomInfo != null && liveRoomInfo.getId() == id) {
                return liveRoomInfo;
            }
        }

        return null;
    }

    /**
     * Passes the text through the codec's decode method.
     */
    public static String encryptString(String charInput) {
        return cipher.decode(charInput);
    }

    /**
     * Plain JSON or XML files, as isJsonContent judges them, are returned as text; anything else
     * is decrypted with AppHelper.decryptContent and the literal key here. A missing file gives
     * null.
     */
    public static String decodeContent(String fileName) {
        if (isJsonContent(fileName)) {
            return FileUtils.readFileString(fileName);
        }
        byte[] bytes = FileUtils.readFileBytes(fileName);
        if (bytes != null) {
            return AppHelper.decryptContent(bytes, 0, bytes.length, "mahoa");
        }
        return null;
    }


    public static String encodeSessionKey(String rawString) {
        return cipher.encode(rawString);
    }

    /**
     * Replaces each listed character with % followed by its two-digit uppercase hex code, one
     * character at a time, so a+b= becomes a%2Bb%3D. No caller here lists %, so earlier
     * replacements are not encoded a second time.
     */
    public static String urlEncodeChars(String query, String[] plainChar) {
        for (int i = 0; i < plainChar.length; i++) {
            char aChar = plainChar[i].charAt(0);
            byte bb = (byte) aChar;
            String encoded = String.format("%%%02x", bb).toUpperCase();
            query = query.replace(plainChar[i], encoded);
        }
        return query;
    }

    /**
     * Splits on & and stores each key=value pair, percent-encoding /, +, = and newline in the
     * value. Pairs without = are skipped, and only the first = splits, so t=ab== stores ab%3D%3D
     * under t.
     */
    public static SafeJsonObject parseQueryString(String query) {
        SafeJsonObject params = new SafeJsonObject();
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            int p = pair.indexOf("=");
            if (p >= 0) {
                String key = pair.substring(0, p);
                p++;
                params.putStringOrRemove(urlEncodeChars(pair.substring(p), new String[]{"/", "+", "=", "\n"}), key);
            }
        }
        return params;
    }

    /**
     * Base URL of a replacement server, from the system property "mykara.server" (ending in "/"),
     * or null when it is not set. When set, the config plist is fetched from its "config.plist"
     * and every server call goes to it.
     */
    public static String serverOverride() {
        String base = System.getProperty("mykara.server");
        if (base == null || base.isEmpty()) return null;
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Resolution order: serverOverride, then PrimaryServerUrl, then the codec's base URL. An empty
     * PrimaryServerUrl, which parseMainConfig stores when the plist lacks it, counts as missing.
     * Any exception, such as a null mainConfig when no override is set, gives null.
     */
    public static String buildPrimaryServerUrl(String pFilePath) {
        try {
            String baseUrl = serverOverride() != null ? serverOverride() : mainConfig.readString("PrimaryServerUrl");
            if (baseUrl == null || baseUrl.length() == 0) {
                baseUrl = cipher.getBaseUrl();
            }
            return baseUrl + pFilePath;
        } catch (Throwable ex) {
        }
        return null;
    }

    /**
     * Same order for the secondary server, but with no catch, so errors reach the caller.
     */
    public static String buildSecondaryServerUrl(String pFilePath) {
        String baseUrl = serverOverride() != null ? serverOverride() : mainConfig.readString("SecondaryServerUrl");
        if (baseUrl == null || baseUrl.length() == 0) {
            baseUrl = cipher.getBaseUrl();
        }
        return baseUrl + pFilePath;
    }

    /**
     * Removes every occurrence of key from the text, Base64-decodes the rest as UTF-8 and parses
     * it as JSON; any failure gives null.
     */
    public static SafeJsonObject parseConfigString(String jsonStr, String key) {
        try {
            String str = AppConfig.decodeBase64(jsonStr.replace(key, ""));
            SafeJsonObject configObj = SafeJsonObject.fromJsonString(str);
            return configObj;
        } catch (Throwable ex) {
        }
        return null;
    }

    // lowers the volume by the headroom (at least 10) and softens the part below the background level
    static float computeDuckedVolume(float currentVolume, float max, float backgroundLevel) {
        // With current 60, max 65 and background 40: the headroom of 5 is raised to 10, giving 50.
        // That is 10 above the background, so a third of the 10 comes off, giving 46.7; a result
        // at or below the background is returned unchanged.
        float back = max - currentVolume;
        float ducked = currentVolume - (back < 10.f ? 10.f : back);
        float debt = ducked - backgroundLevel;
        return debt > 0.f ? (float) (ducked - debt * 0.33) : ducked;
    }

    static float limitVolume(float normalizedVolume) {
        // Scales by 0.7 and caps at 0.6: 0.5 becomes 0.35, and any input above about 0.857 gives
        // 0.6.
        normalizedVolume = 0.7f * normalizedVolume;
        if (normalizedVolume > 0.6f) {
            normalizedVolume = 0.6f;
        }
        return normalizedVolume;
    }
    /**
     * Public entry to computeDuckedVolume.
     */
    public static float computeVolume(float currentVolume, float max, float backgroundLevel) {
        return computeDuckedVolume(currentVolume, max, backgroundLevel);
    }

    /**
     * Integer numbers are stored through intValue, booleans and reals keep their type, and numbers
     * matching none of the three checks are left out. Strings are unwrapped and nested
     * dictionaries converted, while arrays and other values are stored as raw plist objects. A
     * null dictionary or an error gives an empty object, which is why parseMainConfig stores empty
     * objects for missing sections.
     */
    public static SafeJsonObject convertJsonObject(NSDictionary jr) {
        try {
            Map<String, NSObject> stdNetMap = jr.getHashMap();
            Iterator<Map.Entry<String, NSObject>> iter = stdNetMap.entrySet().iterator();
            SafeJsonObject jobj = new SafeJsonObject();
            while (iter.hasNext()) {
                Map.Entry<String, NSObject> entry = iter.next();
                String key = entry.getKey();
                NSObject val = entry.getValue();
                if (val instanceof NSNumber) {
                    NSNumber jval = (NSNumber) val;
                    if (jval.isInteger()) {
                        jobj.putSafe(jval.intValue(), key);
                    } else if (jval.isBoolean()) {
                        jobj.putBoolean(jval.boolValue(), key);
                    } else if (jval.isReal()) {
                        jobj.putDouble(jval.doubleValue(), key);
                    }
                } else if (val instanceof NSString) {
                    jobj.putSafe(((NSString) val).getContent(), key);
                } else if (val instanceof NSDictionary) {
                    jobj.putSafe(convertJsonObject((NSDictionary) val), key);
                } else {
                    jobj.putSafe(val, key);
                }
            }
            return jobj;
        } catch (Throwable ex) {
        }
        return new SafeJsonObject();
    }

    /**
     * Base64 with DEFAULT flags, with the bytes read as UTF-8; null in gives null. Invalid Base64
     * makes the decoder throw IllegalArgumentException, which this method does not catch.
     */
    public static String decodeBase64(String str) {
        if (str == null) {
            return null;
        }
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        String ns = null;
        try {
            ns = new String(bytes, 0, bytes.length, "utf-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return ns;
    }

    /**
     * Expects a plist array of dictionaries and turns each into a RewardRule, with missing fields
     * set to 0. The registry's rules are replaced only after the whole list has parsed, so a bad
     * payload leaves the old rules and returns false.
     */
    static boolean parseActivityRewards(String jsonStr) {
        boolean success = false;
        try {

            NSArray plshop = (NSArray) PropertyListParser.parse(jsonStr.getBytes());

            ArrayList<RewardRule> rList = new ArrayList<RewardRule>();
            for (int i = 0; i < plshop.count(); i++) {
                NSDictionary pentry = (NSDictionary) plshop.objectAtIndex(i);
                RewardRule rw = new RewardRule();
                rw.actType = AppConfig.readIntFromJson(pentry, "Act_Type");
                rw.exps = AppConfig.readIntFromJson(pentry, "Exps");
                rw.beans = AppConfig.readIntFromJson(pentry, "Beans");
                rw.expsPerOnce = AppConfig.readIntFromJson(pentry, "Exps_Per_Once");
                rw.beansPerOnce = AppConfig.readIntFromJson(pentry, "Beans_Per_Once");
                rw.expsMax = AppConfig.readIntFromJson(pentry, "Exps_Max");
                rw.beansMax = AppConfig.readIntFromJson(pentry, "Beans_Max");
                rw.diamondsPerOnce = AppConfig.readIntFromJson(pentry, "Diamonds_Per_Once");
                rw.diamondsMax = AppConfig.readIntFromJson(pentry, "Diamonds_Max");
                rw.rewardedTime = AppConfig.readIntFromJson(pentry, "Rewarded_Time");
                rList.add(rw);
            }
            RewardRegistry.getInstance().rules = rList;
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Builds three tabs: Level with a single All entry, then Favorite and Follow.
     */
    public static JSONArray buildFilterTabs() {
        JSONArray tabArr = new JSONArray();
        try {
            JSONArray subArr = new JSONArray();
            JSONObject levelFilter = new JSONObject();
            levelFilter.put("Title", "Level");
            levelFilter.put("Type", 0);
            subArr.put(new JSONObject("{\"Title\" : \"All\", \"Type\": 0}"));
            levelFilter.put("Subs", subArr);
            tabArr.put(levelFilter);

            subArr = new JSONArray();
            subArr.put(new JSONObject("{\"Title\" : \"Daily\", \"Type\": 1}"));
            subArr.put(new JSONObject("{\"Title\" : \"Monthly\", \"Type\": 2}"));
            subArr.put(new JSONObject("{\"Title\" : \"All\", \"Type\": 0}"));

            JSONObject statsObj = new JSONObject();
            statsObj.put("Title", "Favorite");
            statsObj.put("Type", 2);
            statsObj.put("Subs", subArr);
            tabArr.put(statsObj);

            JSONObject followFilterHeader = new JSONObject();
            followFilterHeader.put("Title", "Follow");
            followFilterHeader.put("Type", 3);
            // Favorite and Follow share one JSONArray of Daily, Monthly and All, so a change to
            // one list shows in both.
            followFilterHeader.put("Subs", subArr);
            tabArr.put(followFilterHeader);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return tabArr;
    }

    public static NSNumber getConfigValue(String key) {
        return mainConfig.readNumber(key);
    }

    /**
     * Ignores null; otherwise stores the value and saves mainConfig at once.
     */
    public static void saveConfigValue(NSNumber val, String key) {
        if (val != null) {
            mainConfig.putSafe(val, key);
            saveConfigFile();
        }
    }

    public static boolean getConfigBool(String key) {
        NSNumber nr = mainConfig.readNumber(key);
        if (nr != null) {
            return nr.boolValue();
        }
        return false;
    }

    /**
     * Unlike getSessionConfig this reads sessionConfig directly, so it throws when the session
     * config is null.
     */
    public static Object getSessionValue(String key) {
        return sessionConfig.readValue(key);
    }
    public static boolean hasConfigKey(String key) {
        return mainConfig.hasValue(key);
    }
    public static Object getConfigRaw(String key) {
        return mainConfig.readRaw(key);
    }

    /**
     * Returns 1 when mainConfig has no Latency dictionary, but 0 when the dictionary exists
     * without the key, because readIntFromJson answers 0 for missing keys.
     */
    public static int getLatencyValue(String key) {
        try {
            NSDictionary latency = (NSDictionary) getConfigRaw("Latency");
            if (latency != null) {
                return readIntFromJson(latency, key);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return 1;
    }

    /**
     * For a Vietnamese locale, UpgradeMessage is replaced by UpgradeMessageVN, and a missing
     * AppStoreUrl is filled with the store page. parseMainConfig stores an empty object when UPNV
     * is absent, so that object only gains the store URL here.
     */
    public static SafeJsonObject getUpgradeConfig() {
        SafeJsonObject upc = mainConfig.readObject("UPNV");
        if (AppConfig.isVietnamese()) {
            if (upc != null && upc.hasValue("UpgradeMessageVN")) {
                upc.putStringOrRemove(upc.readString("UpgradeMessageVN"), "UpgradeMessage");
            }
        }
        if (upc != null && !upc.hasValue("AppStoreUrl")) {
            upc.putStringOrRemove(AppConfig.getPlayStoreUrl(), "AppStoreUrl");
        }
        return upc;
    }

    /**
     * Reads the effect or effect_soundcard dictionary from k_config. When that dictionary exists,
     * each listed field is copied, with missing ones as 0 or false.
     */
    public static SafeJsonObject getEffectConfig(boolean soundCard) {
        NSDictionary kc = AppConfig.getKConfig();
        SafeJsonObject effectData = new SafeJsonObject();
        if (kc != null) {
            try {
                NSDictionary effectObj = null;
                if (soundCard) {
                    effectObj = (NSDictionary) kc.get("effect_soundcard");
                } else {
                    effectObj = (NSDictionary) kc.get("effect");
                }
                if (effectObj != null) {
                    effectData.putBoolean(readBoolFromJson(effectObj, "re"), "re");
                    effectData.putDouble(readFloatFromJson(effectObj, "rd"), "rd");
                    effectData.putDouble(readFloatFromJson(effectObj, "rm"), "rm");
                    effectData.putDouble(readFloatFromJson(effectObj, "rrs"), "rrs");
                    effectData.putDouble(readFloatFromJson(effectObj, "rps"), "rps");

                    effectData.putBoolean(readBoolFromJson(effectObj, "eqe"), "eqe");
                    effectData.putDouble(readFloatFromJson(effectObj, "eqh"), "eqh");
                    effectData.putDouble(readFloatFromJson(effectObj, "eqm"), "eqm");
                    effectData.putDouble(readFloatFromJson(effectObj, "eql"), "eql");

                    effectData.putBoolean(readBoolFromJson(effectObj, "ece"), "ece");
                    effectData.putDouble(readFloatFromJson(effectObj, "ec"), "ec");
                    effectData.putDouble(readFloatFromJson(effectObj, "ecd"), "ecd");

                    effectData.putDouble(readFloatFromJson(effectObj, "mg"), "mg");
                    effectData.putDouble(readFloatFromJson(effectObj, "mv"), "mv");
                    effectData.putDouble(readFloatFromJson(effectObj, "standard_dB"), "standard_dB");

                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // re is set whenever the dictionary exists, so the bundled effect_soundcard.txt or
        // effect.txt is loaded only when there is no k_config, no matching dictionary, or an error
        // before re was stored.
        if (!effectData.hasValue("re")) {
            effectData = SafeJsonObject.fromJsonString(FileUtils.readAssetString(soundCard ? "effect_soundcard.txt" : "effect.txt"));
        }
        return effectData;
    }

    public static String getGuidePurchaseUrl() {
        String guideUrl = mainConfig.readString("UrlGuidePurchaseAdr");
        if (TextUtils.isEmpty(guideUrl)) {
            guideUrl = "https://storage-vn.example/android/help/earndiamond_vn.html";
        }
        return guideUrl;
    }

    /**
     * Adds the auth parameters to the configured or built-in transfer URL.
     */
    public static String getFacebookToEmailUrl() {
        String url = mainConfig.readStringOr("FacebookToEmail", null);
        if (AppHelper.isEmptyOrNull(url)) {
            url = "http://site.example/home/transfer.php";
        }
        url = AppConfig.appendAuthParams(url);
        return url;
    }

    public static String getScreenTakeOwnerUrl() {
        String query = mainConfig.readString("ScreenTakeOwnerUrl");
        if (TextUtils.isEmpty(query)) {
            query = "http://site.example/help_vn/4.5/chiemmanhinh.html";
        }
        return query;
    }

    /**
     * False when there is no upgrade config or the flag is absent.
     */
    public static boolean isMustUpgrade() {
        SafeJsonObject conf = AppConfig.getUpgradeConfig();
        if (conf == null) {
            return false;
        }
        boolean ou = conf.readFlagOr("IsMustUpgrade", false);
        return ou;
    }

    public static String getScratchCardUrl() {
        String url = mainConfig.readString("ScratchCardUrl");
        if (url == null || url.length() == 0) {
            url = "http://site.example/ncc/SCPayment.php";
        }
        return url;
    }

    public static String getHelpUrl() {
        String query = mainConfig.readString("HelpUrl");
        if (isEmptyString(query)) {
            query = "http://site.example/help/1.0/";
        }
        if (isVietnamese()) {
            // replaceAll treats the pattern as a regex, but /help/ contains no special characters,
            // so it acts like replace.
            query = query.replaceAll("/help/", "/help_vn/");
        }
        return query;
    }

    /**
     * Both of these help pages get the auth parameters appended.
     */
    public static String getAtLoadDHelpUrl() {
        String query = mainConfig.readString("ATLoadDHelpUrl");
        if (AppHelper.isEmptyOrNull(query)) {
            query = "http://site.example/web/naptien/giaodich.php?type=4";
        }
        query = appendAuthParams(query);
        return query;
    }

    public static String getBdHelpUrl() {
        String query = mainConfig.readString("BDHelpUrl");
        if (AppHelper.isEmptyOrNull(query)) {
            query = "http://site.example/help_vn/1.0/ungkimcuong/ungkimcuong.html";
        }
        query = appendAuthParams(query);
        return query;
    }

    public static String getFacebookInviteLink() {
        String query = mainConfig.readString("FacebookAppInviteLink");
        if (isEmptyString(query)) {
            query = "http://site.example/record/invite.php";
        }
        return query;
    }

    public static String getEffectHelpUrl() {
        String query = mainConfig.readString("EffectHelpUrl");
        if (isEmptyString(query)) {
            query = "http://site.example/help/1.0/effect/";
        }
        if (isVietnamese()) {
            query = query.replace("/help/", "/help_vn/");
        }
        return query;
    }

    public static String getFacebookInvitePreviewImage() {
        String query = mainConfig.readString("FacebookAppInvitePreviewImage");
        if (isEmptyString(query)) {
            query = "http://a5.mzstatic.com/us/r30/Purple3/v4/9f/be/95/9fbe95d1-fa4d-5d2a-5f64-84ee7d5ee166/screen322x572.jpeg";
        }
        return query;
    }

    /**
     * parseMainConfig stores 0 when the plist lacks the value, and 0 selects the default of 50, or
     * 5 for the moderator limit below.
     */
    public static int getGroupChatMaxMembers() {
        int val = 0;
        if (mainConfig.hasValue("GroupChatMaxMembers")) {
            val = mainConfig.readInt("GroupChatMaxMembers");
        }
        if (val == 0) {
            val = 50;
        }
        return val;
    }

    public static int getGroupChatMaxMods() {
        int val = 0;
        if (mainConfig.hasValue("GroupChatMaxModsMember")) {
            val = mainConfig.readInt("GroupChatMaxModsMember");
        }
        if (val == 0) {
            val = 5;
        }
        return val;
    }

    /**
     * The config value is used only when non-empty.
     */
    public static String getChatUploadUrl() {
        String uploadUrl = "http://data.example/chat/upload_file.php";
        if (mainConfig.hasValue("kChatImageUploadUrl")) {
            String url = mainConfig.readText("kChatImageUploadUrl");
            if (!AppHelper.isEmptyOrNull(url)) {
                uploadUrl = url;
            }
        }
        return uploadUrl;
    }

    public static boolean isInLiveRoom() {
        return getSessionConfig().readFlag("in_liveroom");
    }

    /**
     * Uses the coordinates saved in the local settings; only when both are 0 does it take the
     * profile's location, keeping 0 if that is missing. The key spellings lattitude and longtitude
     * are the ones stored and read.
     */
    public static SafeJsonObject buildLocationConfig() {
        SafeJsonObject pJson = new SafeJsonObject();
        double lt = getLocalConfig().readDoubleOr("lattitude", 0.);
        double lg = getLocalConfig().readDoubleOr("longtitude", 0.);
        if (lt == 0 && lg == 0) {
            LocationInfo uLoc = getCurrentProfile().user.location;
            if (uLoc != null) {
                lt = uLoc.latitude;
                lg = uLoc.longitude;
            }
        }
        pJson.putDouble(lt, "lattitude");
        pJson.putDouble(lg, "longtitude");
        return pJson;
    }

    /**
     * Never returns null: without a session config it returns a new empty object, so reads see
     * defaults and writes are lost.
     */
    public static SafeJsonObject getSessionConfig() {
        if (sessionConfig != null) {
            return sessionConfig;
        }
        return new SafeJsonObject();
    }

    /**
     * Prefers the IP-derived country_code, then the locale's country. Anything containing VN or
     * VIETNAM in any case becomes lowercase vn, while other codes keep their case, so US stays US;
     * getCountryCodeForIp below applies the same rule.
     */
    public static String getCountryCode() {
        String country_code = getConfigString("country_code", "");
        if (country_code.length() == 0) {
            country_code = Locale.getDefault().getCountry();
        }
        String upper = country_code.toUpperCase();
        if (upper.indexOf("VN") >= 0 || upper.indexOf("VIETNAM") >= 0) {
            return "vn";
        }
        return country_code;
    }

    public static String getCountryCodeForIp() {
        String country_code = getConfigString("country_code", "");
        if (country_code.length() == 0) {
            country_code = Locale.getDefault().getCountry();
        }
        String upper = country_code.toUpperCase();
        if (upper.indexOf("VN") >= 0 || upper.indexOf("VIETNAM") >= 0) {
            return "vn";
        }
        return country_code;
    }

    // true when any entry of the list matches
    public static boolean matchesCountryList(String key) {
        // Returns false when mainConfig is gone or the key holds no list; the value must be an
        // NSArray.
        if (mainConfig == null) {
            return false;
        }
        String lang = getLocaleString();
        String countryCode = Locale.getDefault().getCountry().toLowerCase();
        String country = Locale.getDefault().getCountry().toLowerCase();
        String ipCountry = getCountryCode();
        String city = getCurrentProfile().user.location.countryName != null ? getCurrentProfile().user.location.countryName.toLowerCase() : "";
        NSArray countries = (NSArray) mainConfig.readRaw(key);
        if (countries == null) {
            return false;
        }
        boolean matched = false;
        // Fields are tried in the order CountryName, Language_Code, Region_Code, IP_Location and
        // Location, and the search stops at the first entry that matches any of them.
        for (int i = 0; i < countries.count() && !matched; i++) {
            matched = matchesCountryField(countries, i, country, "CountryName");
            if (!matched) {
                matched = matchesCountryField(countries, i, lang, "Language_Code");
            }
            if (!matched) {
                matched = matchesCountryField(countries, i, countryCode, "Region_Code");
            }
            if (!matched) {
                matched = matchesCountryField(countries, i, ipCountry, "IP_Location");
            }
            if (!matched) {
                matched = matchesCountryField(countries, i, city, "Location");
            }
        }
        return matched;
    }

    /**
     * A field that is itself a dictionary is matched as a whole by matchesLocale; otherwise the
     * lowercased string must equal checkString. A missing field or a non-string value makes the
     * cast throw into the empty catch, which gives false.
     */
    private static boolean matchesCountryField(NSArray jsarr, int ijs, String checkString, String key) {
        try {
            if (jsarr.objectAtIndex(ijs) instanceof NSDictionary) {
                NSDictionary jobj = (NSDictionary) jsarr.objectAtIndex(ijs);
                if (jobj.objectForKey(key) instanceof NSDictionary) {
                    if (AppConfig.matchesLocale((NSDictionary) jobj.objectForKey(key))) {
                        return true;
                    }
                } else if (((NSString) jobj.objectForKey(key)).getContent().toLowerCase().equals(checkString)) {
                    return true;
                }
            }
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * All five fields must agree: each is absent, equal to the device value after lowercasing, or
     * the wildcard 0. So {Region_Code: vn, Language_Code: 0} matches any language on a device
     * whose locale country is VN. A profile location without a country name throws, and the caller
     * turns that into false.
     */
    private static boolean matchesLocale(NSDictionary jcountry) {
        String lang = AppConfig.getLocaleString();
        String countryCode = Locale.getDefault().getCountry().toLowerCase();
        String country = Locale.getDefault().getCountry().toLowerCase();
        String country_code = AppConfig.getCountryCodeForIp();
        String city = AppConfig.getCurrentProfile().user.location.countryName.toLowerCase();

        NSString jCountryName = (NSString) jcountry.objectForKey("CountryName");
        NSString jLang = (NSString) jcountry.objectForKey("Language_Code");
        NSString jRegion = (NSString) jcountry.objectForKey("Region_Code");
        NSString jIPLoc = (NSString) jcountry.objectForKey("IP_Location");
        NSString jLoc = (NSString) jcountry.objectForKey("Location");
        return ((jCountryName == null || jCountryName.getContent().toLowerCase().equals(country) || jCountryName.getContent().toLowerCase().equals("0")) &&
                (jLang == null || jLang.getContent().toLowerCase().equals(lang) || jLang.getContent().toLowerCase().equals("0")) &&
                (jRegion == null || jRegion.getContent().toLowerCase().equals(countryCode) || jRegion.getContent().toLowerCase().equals("0")) &&
                (jIPLoc == null || jIPLoc.getContent().toLowerCase().equals(country_code) || jIPLoc.getContent().toLowerCase().equals("0")) &&
                (jLoc == null || jLoc.getContent().toLowerCase().equals(city) || jLoc.getContent().toLowerCase().equals("0")));
    }

    /**
     * Spaces in the query become +, and the query is wrapped in code_s_prefix and code_s_suffix
     * from the config, with the given defaults when those are empty. ab cd therefore gives the
     * prefix, then ab+cd, then the suffix.
     */
    public static String buildYoutubeSearchUrl(String ids) {
        String code_s_prefix = mainConfig.readNonEmptyString("code_s_prefix", "https://www.youtube.com/results?search_query=");
        String code_s_suffix = mainConfig.readNonEmptyString("code_s_suffix", "");
        ids = String.format("%s%s%s", code_s_prefix, ids.replace(" ", "+"), code_s_suffix);

        return ids;
    }

    @Nullable
    public static String buildLiveStreamShareUrl(@NotNull Room room) {
        String baseUrl = null;
        baseUrl = mainConfig.readString("LiveStreamSharingUrl");
        if (AppHelper.isEmptyOrNull(baseUrl)) {
            baseUrl = "http://site.example/web/event/share.php?";
        }
        String[] rep = new String[]{"/", "+", "="};
        String roomHash = urlEncodeChars(encryptId(room.getId()), rep);
        baseUrl += String.format("&id=%d&r_id=%s", room.getId(), roomHash);
        return baseUrl;
    }

    /**
     * The built-in base ends with ?, and id= is appended directly, so a configured base needs the
     * same ending. The sharer parameter is added only for a user with a positive id.
     */
    public static String buildSocialShareUrl(Record perf, UserProfile user) {
        String baseUrl = null;
        baseUrl = mainConfig.readString("SocialSharingUrl");
        if (isEmptyString(baseUrl)) {
            baseUrl = "http://site.example/record/?";
        }
        if (user != null && user.getId() > 0) {
            baseUrl = String.format("%sid=%s&sharer=%d", baseUrl, encryptId(perf.getId()), user.getId());
        } else {
            baseUrl = String.format("%sid=%s", baseUrl, encryptId(perf.getId()));
        }
        return baseUrl;
    }

    /**
     * Dials the support number at once with ACTION_CALL; failures, including a missing call
     * permission, are only printed.
     */
    public static void openDialer(Activity activity) {
        try {
            String phoneNumber = "tel:" + getSupportPhoneNumber();
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(phoneNumber));
            activity.startActivity(intent);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The built-in number is used when the config value is empty.
     */
    public static String getSupportPhoneNumber() {
        String supporNumber = mainConfig.readStringOr("SupportCallnowUrl", "84900000000");
        if (!AppHelper.isEmptyOrNull(supporNumber)) {
            return supporNumber;
        }
        return "84900000000";
    }

    /**
     * Opens the configured chat link. If no app handles it, a web link is tried, and if that fails
     * too, a toast shows the fb_messenger_error string.
     */
    public static void openSupportChat(Activity activity) {
        String supporNumber = mainConfig.readStringOr("SupportChatnowUrl", "fb-messenger://user/100000000000001");
        if (AppHelper.isEmptyOrNull(supporNumber)) {
            supporNumber = "fb-messenger://user/100000000000001";
        }
        Uri uri = Uri.parse(supporNumber);
        try {
            Intent jintent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(jintent);
        } catch (Throwable ex) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.me/100000000000001")));
            } catch (Throwable ex2) {
                ToastHelper.showSuccessToast(activity, activity.getString(com.tortefen.mykara.R.string.fb_messenger_error));
            }
        }
    }

    /**
     * A positive picture id names the file directly, so 7 gives account_cover/7.jpg; otherwise the
     * user's cover key picks one of the backgrounds by its last digit.
     */
    public static String getCoverImagePath(int pCoverId, int uCoverId) {
        if (pCoverId > 0) {
            return String.format("account_cover/%d.jpg", pCoverId);
        }
        return AppConfig.getAccountCoverPath(uCoverId);
    }

    public static String getAccountCoverPath(int pkey) {
        // 123 gives account_cover/me_background3.jpg.
        int type = pkey % 10;
        return String.format("account_cover/me_background%d.jpg", type);
    }

    /**
     * This getter and the next five read strings from the config and use a built-in default when
     * the value is missing or empty.
     */
    public static String getFacebookCompletedKey() {
        String query = mainConfig.readString("FacebookPostCompletedKey");
        if (isEmptyString(query)) {
            query = "completionGesture";
        }
        return query;
    }

    public static String getFacebookCancelValue() {
        String query = mainConfig.readString("FacebookPostCompletedCancel");
        if (isEmptyString(query)) {
            query = "cancel";
        }
        return query;
    }

    public static String getFacebookDidCompleteValue() {
        String query = mainConfig.readString("FacebookPostDidComplete");
        if (isEmptyString(query)) {
            query = "didComplete";
        }
        return query;
    }

    public static String getFbFanpageUrl() {
        String query = mainConfig.readString("FbFanpageUrl");
        if (isEmptyString(query)) {
            query = "https://www.facebook.com/singapp";
        }
        return query;
    }

    public static String getFbFanpageAppUrl() {
        String query = mainConfig.readString("FbFanpageAppUrl");
        if (isEmptyString(query)) {
            query = "fb://profile/100000000000001";
        }
        return query;
    }

    /**
     * Reads the live_room entry of the session config; the cast requires it to be a RoomController
     * or null.
     */
    public static RoomController getLiveRoomController() {
        return (RoomController) AppConfig.getSessionConfig().readValue("live_room");
    }

    /** Screens told of live-room status changes, each held until the screen unregisters at its destroy. */
    private static final java.util.WeakHashMap<Activity, StatusCallback> liveRoomCallbacks = new java.util.WeakHashMap<>();

    /**
     * Entries are keyed weakly by Activity, so an entry also disappears once its Activity is no
     * longer referenced elsewhere; registering the same Activity again replaces its callback.
     */
    public static void registerLiveRoomCallback(Activity activity, StatusCallback callback) {
        liveRoomCallbacks.put(activity, callback);
    }

    public static void unregisterLiveRoomCallback(Activity activity) {
        liveRoomCallbacks.remove(activity);
    }

    /**
     * Asks the current room controller, if any, to close its screen and ignores the result.
     */
    public static void resetLiveRoomCallback() {
        RoomController rc = AppConfig.getLiveRoomController();
        if (rc != null) {
            rc.closeRoomScreen(new ResultCallback() {
                @Override
                public void onLoaded(ApiError error) {

                }
            });
        }
    }

    /**
     * The server's CountPointConfig takes precedence. Otherwise the bundled kcountpointcofig.plist
     * is parsed on every call with missing keys as 0, and a parse error gives an empty object.
     */
    public static SafeJsonObject getCountPointConfig() {
        if (mainConfig.hasValue("CountPointConfig")) {
            return mainConfig.readObject("CountPointConfig");
        }
        String content = FileUtils.readAssetString("kcountpointcofig.plist");
        try {
            NSDictionary rd = (NSDictionary) PropertyListParser.parse(content.getBytes());
            SafeJsonObject countPointConfig = new SafeJsonObject();
            countPointConfig.putSafe(readIntFromJson(rd, "kWaveElementPointMax"), "kWaveElementPointMax");
            countPointConfig.putSafe(readIntFromJson(rd, "kEnergyWeight"), "kEnergyWeight");
            countPointConfig.putSafe(readIntFromJson(rd, "kWaveElementWeight"), "kWaveElementWeight");
            countPointConfig.putSafe(readIntFromJson(rd, "kSmoothWeight"), "kSmoothWeight");
            countPointConfig.putSafe(readIntFromJson(rd, "kSoundFrequencyBadFrom"), "kSoundFrequencyBadFrom");
            countPointConfig.putSafe(readIntFromJson(rd, "kSoundFrequencyBadTo"), "kSoundFrequencyBadTo");
            countPointConfig.putSafe(readIntFromJson(rd, "kSoundFrequencyNormalFrom"), "kSoundFrequencyNormalFrom");
            countPointConfig.putSafe(readIntFromJson(rd, "kSoundFrequencyNormalTo"), "kSoundFrequencyNormalTo");
            countPointConfig.putSafe(readIntFromJson(rd, "kSoundFrequencyGoodFrom"), "kSoundFrequencyGoodFrom");
            countPointConfig.putSafe(readIntFromJson(rd, "kSoundFrequencyGoodTo"), "kSoundFrequencyGoodTo");
            countPointConfig.putSafe(readIntFromJson(rd, "kCountLikedNormal"), "kCountLikedNormal");
            countPointConfig.putSafe(readIntFromJson(rd, "kCountLikedBad"), "kCountLikedBad");
            countPointConfig.putSafe(readIntFromJson(rd, "kRandomPointForLikedNormal"), "kRandomPointForLikedNormal");
            countPointConfig.putSafe(readIntFromJson(rd, "kRandomPointForLikedGood"), "kRandomPointForLikedGood");
            return countPointConfig;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return new SafeJsonObject();
    }

    /**
     * Reads the system-wide configuration rather than the app's own, and returns the language of
     * its first locale.
     */
    public static String getSystemLanguage() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
    }

    /**
     * Selfie sizes come from the selfie entry of the upload config; the built-in fallback here
     * matches the non-Vietnamese upload defaults.
     */
    public static SafeJsonObject getSelfieSizeConfig() {
        SafeJsonObject selfieConfig;
        selfieConfig = getUploadConfig().readObject("selfie");
        if (selfieConfig != null && selfieConfig.hasValue("selfie_size")) {
            return selfieConfig.readObject("selfie_size");
        }
        selfieConfig = SafeJsonObject.fromJsonString("{\n" +
                "    \"default_on\":1,\n" +
                "      \"solo_w\": 360,\n" +
                "      \"solo_h\": 360,\n" +
                "      \"duet_w\": 240,\n" +
                "      \"duet_h\": 480,\n" +
                "      \"member_solo_w\": 480,\n" +
                "      \"member_solo_h\": 480,\n" +
                "      \"member_duet_w\": 360,\n" +
                "      \"member_duet_h\": 540,\n" +
                "      \"solo_w_vip\":480,\n" +
                "      \"solo_h_vip\":480,\n" +
                "      \"duet_w_vip\":360,\n" +
                "      \"duet_h_vip\":540,\n" +
                "      \"solo_w_singer\":480,\n" +
                "      \"solo_h_singer\":480,\n" +
                "      \"duet_w_singer\":360,\n" +
                "      \"duet_h_singer\":540\n" +
                "    }");
        return selfieConfig;


    }

    /**
     * Users who are not VIP get the configured solo_w or duet_w. Without a config the fixed 288
     * for solo or 192 for duet is returned.
     */
    public static int getSelfieWidth(boolean isDuet) {
        SafeJsonObject jconfig = AppConfig.getSelfieSizeConfig();
        int vWidth = isDuet ? 192 : 288;
        if (jconfig == null) {
            return vWidth;
        }
        int configWidth = jconfig.readInt(isDuet ? "duet_w" : "solo_w");
        if (AppConfig.getCurrentProfile().isVipUser()) {
            int memberWidth = jconfig.readInt(isDuet ? "member_duet_w" : "member_solo_w");
            // VIP users get the larger of the member width (or the fixed fallback when that is 0)
            // and the configured width, so member_solo_w 480 with solo_w 360 gives 480.
            return Math.max(memberWidth > 0 ? memberWidth : vWidth, configWidth);
        }
        return configWidth;
    }
    /**
     * Same rule as getSelfieWidth, with 288 as the fallback height in both modes.
     */
    public static int getSelfieHeight(boolean isDuet) {
        SafeJsonObject jconfig = AppConfig.getSelfieSizeConfig();
        int vHeight = 288;
        if (jconfig == null) {
            return vHeight;
        }
        int configHeight = jconfig.readInt(isDuet ? "duet_h" : "solo_h");
        if (AppConfig.getCurrentProfile().isVipUser()) {
            int memberHeight = jconfig.readInt(isDuet ? "member_duet_h" : "member_solo_h");
            return Math.max(memberHeight > 0 ? memberHeight : vHeight, configHeight);
        }
        return configHeight;
    }
    /**
     * The _vip keys win when positive; otherwise the normal width and height rules apply.
     */
    public static int getVipSelfieWidth(boolean isDuet) {
        SafeJsonObject jconfig = AppConfig.getSelfieSizeConfig();
        int defaultWidth = getSelfieWidth(isDuet);
        int vipW = jconfig.readInt(isDuet ? "duet_w_vip" : "solo_w_vip");
        return vipW > 0 ? vipW : defaultWidth;
    }
    public static int getVipSelfieHeight(boolean isDuet) {
        SafeJsonObject jconfig = AppConfig.getSelfieSizeConfig();
        int defaultHeight = getSelfieHeight(isDuet);
        int vipH = jconfig.readInt(isDuet ? "duet_h_vip" : "solo_h_vip");
        return vipH > 0 ? vipH : defaultHeight;
    }

    /**
     * Shop products, null until loadShoppingProducts or a download parses, and replaced by a new
     * list on each parse.
     */
    public static ArrayList<Product> inAppProducts;

    /**
     * Whole prices print without decimals, prices with one significant decimal print with one, and
     * others with two: 4.0 gives 4, 4.5 gives 4.5 and 4.99 gives 4.99.
     */
    public static String getFormatedPrice(float price) {
        if (price == Math.ceil(price)) {
            return String.format("%d", (int)price);
        }
        else if ( (int)(price * 100) % 10 == 0) {
            return String.format(Locale.US, "%.1f", price);
        }
        return String.format(Locale.US, "%.2f", price);
    }
    public static String formatDouble(double price) {
        return TextHelper.formatNumber(price);
    }
    public static String formatCompactNumber(double number) {
        if( number <= 0 ){
            return "0";
        }
        String[] SUFIX = {"", "K", "M", "B"};
        // The thousands power comes from log10: 1500000 gives index 2 and so 1.5M, 1000 gives 1K,
        // and 999 stays 999. One decimal is kept, and 0 or less gives 0.
        int idx=(int) ((Math.log10(number)/Math.log10(1000)));
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        DecimalFormat decimalFormat = new DecimalFormat("###,###.#", symbols);
        return decimalFormat.format(number/(Math.pow(1000, idx)))+SUFIX[idx];
    }

    /**
     * Midnight today in the device's time zone, in epoch seconds; milliseconds are not reset but
     * drop out in the division.
     */
    public static long getStartOfDaySeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime().getTime() / 1000L;
    }

    /**
     * Copies the two native-ad sections into mainConfig, the second under keys ending in _player,
     * then saves mainConfig. With isSave the raw plist is also kept as adversion.plist in dataDir,
     * and missing values become empty strings or 0.
     */
    private static void parseAdConfig(byte[] xml, int offset, int len, boolean isSave) {
        try {
            String src = new String(xml, offset, len, "utf-8");
            NSDictionary pOfglist = (NSDictionary) PropertyListParser.parse(src.getBytes());
            NSDictionary pof = (NSDictionary) pOfglist.objectForKey("FBNative");
            if (pof != null) {
                String fbPlacementId = AppConfig.readStringFromJson(pof, "fb_placement_id");
                mainConfig.putSafe(fbPlacementId, "fb_placement_id");
                fbPlacementId = AppConfig.readStringFromJson(pof, "fb_placement_inter_id");
                mainConfig.putSafe(fbPlacementId, "fb_placement_inter_id");
                int fbExpiredTime = AppConfig.readIntFromJson(pof, "fb_expired_time");
                mainConfig.putSafe(new NSNumber(fbExpiredTime), "fb_expired_time");
                int fbCacheNums = AppConfig.readIntFromJson(pof, "fb_cache_nums");
                mainConfig.putSafe(new NSNumber(fbCacheNums), "fb_cache_nums");
                int fbFirstIdx = AppConfig.readIntFromJson(pof, "fb_first_index");
                mainConfig.putSafe(new NSNumber(fbFirstIdx), "fb_first_index");
                int fbRowDistance = AppConfig.readIntFromJson(pof, "fb_rows_distance");
                mainConfig.putSafe(new NSNumber(fbRowDistance), "fb_rows_distance");

                // The top-level interstitial values are read only inside this branch, so a plist
                // without the first section leaves them as they were.
                fbRowDistance = AppConfig.readIntFromJson(pOfglist, "DisplayInterstitialAfter");
                mainConfig.putSafe(new NSNumber(fbRowDistance), "DisplayInterstitialAfter");

                fbRowDistance = AppConfig.readIntFromJson(pOfglist, "DisplayInterstitialAfterInterval");
                mainConfig.putSafe(new NSNumber(fbRowDistance), "DisplayInterstitialAfterInterval");

                fbRowDistance = AppConfig.readIntFromJson(pOfglist, "DisplayInterval");
                mainConfig.putSafe(new NSNumber(fbRowDistance), "DisplayInterval");

                fbRowDistance = AppConfig.readIntFromJson(pOfglist, "VideoOpenStep");
                mainConfig.putSafe(new NSNumber(fbRowDistance), "VideoOpenStep");

                fbRowDistance = AppConfig.readIntFromJson(pOfglist, "IntervalToShowOtherAd");
                mainConfig.putSafe(new NSNumber(fbRowDistance), "IntervalToShowOtherAd");
            }
            NSDictionary playerConfig = (NSDictionary) pOfglist.objectForKey("FBNativePlayer");
            if (playerConfig != null) {
                String fbPlacementId = AppConfig.readStringFromJson(playerConfig, "fb_placement_id");
                mainConfig.putSafe(fbPlacementId, "fb_placement_id_player");

                int fbExpiredTime = AppConfig.readIntFromJson(playerConfig, "fb_expired_time");
                mainConfig.putSafe(new NSNumber(fbExpiredTime), "fb_expired_time_player");
                int fbCacheNums = AppConfig.readIntFromJson(playerConfig, "fb_cache_nums");
                mainConfig.putSafe(new NSNumber(fbCacheNums), "fb_cache_nums_player");
                int fbFirstIdx = AppConfig.readIntFromJson(playerConfig, "fb_first_index");
                mainConfig.putSafe(new NSNumber(fbFirstIdx), "fb_first_index_player");
                int fbRowDistance = AppConfig.readIntFromJson(playerConfig, "fb_rows_distance");
                mainConfig.putSafe(new NSNumber(fbRowDistance), "fb_rows_distance_player");
            }
            AppConfig.saveConfigFile();

            if (isSave) {
                FileUtils.writeBytes(xml, offset, len, dataDir, "adversion.plist");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies a server config plist to mainConfig key by key. The read helpers store empty
     * strings, 0 or false for keys the plist lacks, so a newer plist clears keys it no longer
     * carries, and nested sections such as LRCon, UPNV and kParseCodeClientConfigs become empty
     * objects. mainConfig is saved to weplayit.g once parsing completes.
     */
    private static void parseMainConfig(byte[] xml, int offset, int len, boolean isSave) {
        try {
            String MP1 = "0123456789";
            String MP2 = "aAbBcCdDeE";
            String MP3 = "!@#$%^&*()-+";
            String.format("%s%s%s", MP1, MP2, MP3);
            String src = new String(xml, offset, len, "utf-8");
            NSDictionary plistobj = (NSDictionary) PropertyListParser.parse(src.getBytes());
            mainConfig.putSafe(readStringFromJson(plistobj, "AS3BuketName"), "AS3BuketName");
            mainConfig.putSafe(plistobj.get("UploadPathBaseLanguage"), "UploadPathBaseLanguage");
            mainConfig.putSafe(plistobj.get("Latency"), "Latency");
            String aak = readStringFromJson(plistobj, "AAK");
            String ask = readStringFromJson(plistobj, "ASK");
            if (awsAccessKey == null) {
                awsAccessKey = "";
            }
            if (awsSecretKey == null) {
                awsSecretKey = "";
            }
            if (AppConfig.googleApiKey == null) {
                AppConfig.googleApiKey = "";
            }
            if (AppConfig.twitterConsumerKey == null) {
                AppConfig.twitterConsumerKey = "";
            }
            if (AppConfig.twitterSecret == null) {
                AppConfig.twitterSecret = "";
            }
            // These values are stored only when non-empty and different from the matching static
            // field, so an empty plist entry keeps the earlier value instead of clearing it.
            if (aak.length() > 0 && !awsAccessKey.equals(aak)) {
                mainConfig.putSafe(aak, "AAK");
            }
            if (ask.length() > 0 && !awsSecretKey.equals(ask)) {
                mainConfig.putSafe(ask, "ASK");
            }
            String gplusClientId = AppConfig.readStringFromJson(plistobj, "GplusClientID");
            mainConfig.putSafe(gplusClientId, "GplusClientID");
            String gcmSenderId = AppConfig.readStringFromJson(plistobj, "GcmSenderID");
            mainConfig.putSafe(gcmSenderId, "GcmSenderID");
            String googleApiKey = AppConfig.readStringFromJson(plistobj, "GoogleApiKey");
            if (googleApiKey != null && googleApiKey.length() > 0 && !AppConfig.googleApiKey.equals(googleApiKey)) {
                mainConfig.putSafe(googleApiKey, "GoogleApiKey");
            }
            String twitterConsumerKey = AppConfig.readStringFromJson(plistobj, "TwitterConsumerKey");
            String twitterSecret = AppConfig.readStringFromJson(plistobj, "TwitterSecret");
            if (twitterConsumerKey != null && twitterConsumerKey.length() > 0 && !AppConfig.twitterConsumerKey.equals(twitterConsumerKey)) {
                mainConfig.putSafe(twitterConsumerKey, "TwitterConsumerKey");
            }
            if (twitterSecret != null && twitterSecret.length() > 0 && !AppConfig.twitterSecret.equals(twitterSecret)) {
                mainConfig.putSafe(twitterSecret, "TwitterSecret");
            }
            mainConfig.putSafe(AppConfig.readRawValue(plistobj, "record_button_done_always"), "record_button_done_always");
            String primaryServerUrl = AppConfig.readStringFromJson(plistobj, "PrimaryServerUrl");
            mainConfig.putSafe(primaryServerUrl, "PrimaryServerUrl");
            String secondaryServerUrl = AppConfig.readStringFromJson(plistobj, "SecondaryServerUrl");
            mainConfig.putSafe(secondaryServerUrl, "SecondaryServerUrl");
            String ScratchCardUrl = AppConfig.readStringFromJson(plistobj, "ScratchCardUrl");
            mainConfig.putSafe(ScratchCardUrl, "ScratchCardUrl");
            String helpUrl = AppConfig.readStringFromJson(plistobj, "HelpUrl");
            mainConfig.putSafe(helpUrl, "HelpUrl");
            String effectHelpUrl = AppConfig.readStringFromJson(plistobj, "EffectHelpUrl");
            mainConfig.putSafe(effectHelpUrl, "EffectHelpUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "NoteHelpUrl");
            mainConfig.putSafe(helpUrl, "NoteHelpUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "PrivacyUrl");
            mainConfig.putSafe(helpUrl, "PrivacyUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "GiftCardHelpUrl");
            mainConfig.putSafe(helpUrl, "GiftCardHelpUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "EmailGiftContent");
            mainConfig.putSafe(helpUrl, "EmailGiftContent");
            boolean flag = AppConfig.readBoolFromJson(plistobj, "FacebookLoginDisabled");
            mainConfig.putSafe(flag, "FacebookLoginDisabled");
            flag = AppConfig.readBoolFromJson(plistobj, "FacebookFailedNoAlert");
            mainConfig.putSafe(flag, "FacebookFailedNoAlert");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookToEmail");
            mainConfig.putSafe(helpUrl, "FacebookToEmail");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookHelpUrl");
            mainConfig.putSafe(helpUrl, "FacebookHelpUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "GooglePlusHelpUrl");
            mainConfig.putSafe(helpUrl, "GooglePlusHelpUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "GiftCardUrl");
            mainConfig.putSafe(helpUrl, "GiftCardUrl");

            helpUrl = AppConfig.readStringFromJson(plistobj, "PlayerUrl");
            mainConfig.putSafe(helpUrl, "PlayerUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "NotificationCheckInterval");
            mainConfig.putSafe(helpUrl, "NotificationCheckInterval");
            helpUrl = AppConfig.readStringFromJson(plistobj, "NotificationLifecycleAfterDays");
            mainConfig.putSafe(helpUrl, "NotificationLifecycleAfterDays");
            helpUrl = AppConfig.readStringFromJson(plistobj, "NotificationOldAfterHours");
            mainConfig.putSafe(helpUrl, "NotificationOldAfterHours");
            helpUrl = AppConfig.readStringFromJson(plistobj, "GetBetterThumbnailUrl");
            mainConfig.putSafe(helpUrl, "GetBetterThumbnailUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "CommentUrlFormat");
            mainConfig.putSafe(helpUrl, "CommentUrlFormat");
            helpUrl = AppConfig.readStringFromJson(plistobj, "LastfmAPIKey");
            mainConfig.putSafe(helpUrl, "LastfmAPIKey");
            helpUrl = AppConfig.readStringFromJson(plistobj, "LastfmAPIRequest");
            mainConfig.putSafe(helpUrl, "LastfmAPIRequest");
            helpUrl = AppConfig.readStringFromJson(plistobj, "MyPlaylistsRetryInterval");
            mainConfig.putSafe(helpUrl, "MyPlaylistsRetryInterval");
            helpUrl = AppConfig.readStringFromJson(plistobj, "TagRegexPattern");
            mainConfig.putSafe(helpUrl, "TagRegexPattern");
            helpUrl = AppConfig.readStringFromJson(plistobj, "ServerDifferentZeroZoneInSeconds");
            mainConfig.putSafe(helpUrl, "ServerDifferentZeroZoneInSeconds");
            helpUrl = AppConfig.readStringFromJson(plistobj, "GetFacebookCommentCountUrlPrefix");
            mainConfig.putSafe(helpUrl, "GetFacebookCommentCountUrlPrefix");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookPostCompletedKey");
            mainConfig.putSafe(helpUrl, "FacebookPostCompletedKey");

            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookPostCompletedValue");
            mainConfig.putSafe(helpUrl, "FacebookPostCompletedValue");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookPostCompletedCancel");
            mainConfig.putSafe(helpUrl, "FacebookPostCompletedCancel");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookPostDidComplete");
            mainConfig.putSafe(helpUrl, "FacebookPostDidComplete");

            helpUrl = AppConfig.readStringFromJson(plistobj, "SocialSharingUrl");
            mainConfig.putSafe(helpUrl, "SocialSharingUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookIsShareByFeedDialog");
            mainConfig.putSafe(helpUrl, "FacebookIsShareByFeedDialog");
            helpUrl = AppConfig.readStringFromJson(plistobj, "ConnectionWasLostCode");
            mainConfig.putSafe(helpUrl, "ConnectionWasLostCode");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookAppInviteLink");
            mainConfig.putSafe(helpUrl, "FacebookAppInviteLink");

            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookAppInvitePreviewImage");
            mainConfig.putSafe(helpUrl, "FacebookAppInvitePreviewImage");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FbFanpageUrl");
            mainConfig.putSafe(helpUrl, "FbFanpageUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FbFanpageAppUrl");
            mainConfig.putSafe(helpUrl, "FbFanpageAppUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "TermOfServiceUrl");
            mainConfig.putSafe(helpUrl, "TermOfServiceUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "EvNoU");
            mainConfig.putSafe(helpUrl, "EvNoU");

            mainConfig.putSafe(plistobj.get("k_config"), "k_config");

            mainConfig.putSafe(plistobj.get("help_vn"), "help_vn");

            mainConfig.putSafe(plistobj.get("help_en"), "help_en");

            mainConfig.putSafe(plistobj.get("FilteredYoutubeChannel"), "FilteredYoutubeChannel");

            helpUrl = AppConfig.readStringFromJson(plistobj, "k_bad_words");
            mainConfig.putSafe(helpUrl, "k_bad_words");

            helpUrl = AppConfig.readStringFromJson(plistobj, "SuggestionLinkFormat");
            mainConfig.putSafe(helpUrl, "SuggestionLinkFormat");

            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookSDKNativeEnable");
            mainConfig.putSafe(helpUrl, "FacebookSDKNativeEnable");
            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookAppLinksSignal");
            mainConfig.putSafe(helpUrl, "FacebookAppLinksSignal");

            helpUrl = AppConfig.readStringFromJson(plistobj, "FacebookAppLinksNulls");
            mainConfig.putSafe(helpUrl, "FacebookAppLinksNulls");

            helpUrl = AppConfig.readStringFromJson(plistobj, "URLForUploadLatency");
            mainConfig.putSafe(helpUrl, "URLForUploadLatency");

            helpUrl = AppConfig.readStringFromJson(plistobj, "URLForUpdateSyncLatency");
            mainConfig.putSafe(helpUrl, "URLForUpdateSyncLatency");

            helpUrl = AppConfig.readStringFromJson(plistobj, "URLForRetrieveLatency");
            mainConfig.putSafe(helpUrl, "URLForRetrieveLatency");
            NSNumber aNum = AppConfig.readRawValue(plistobj, "SupportUserId");
            mainConfig.putSafe(aNum, "SupportUserId");

            aNum = AppConfig.readRawValue(plistobj, "CE");
            mainConfig.putSafe(aNum, "CE");

            aNum = AppConfig.readRawValue(plistobj, "LimitOfChat");
            mainConfig.putSafe(aNum, "LimitOfChat");

            aNum = AppConfig.readRawValue(plistobj, "InviteToChat");
            mainConfig.putSafe(aNum, "InviteToChat");

            helpUrl = AppConfig.readStringFromJson(plistobj, "KiemDauUrl");
            mainConfig.putSafe(helpUrl, "KiemDauUrl");

            helpUrl = AppConfig.readStringFromJson(plistobj, "UrlForActivityReward");
            mainConfig.putSafe(helpUrl, "UrlForActivityReward");
            helpUrl = AppConfig.readStringFromJson(plistobj, "SubscriptPackage");
            mainConfig.putSafe(helpUrl, "SubscriptPackage");
            helpUrl = AppConfig.readStringFromJson(plistobj, "ExperienceUrl");
            mainConfig.putSafe(helpUrl, "ExperienceUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "UrlForULevels");
            mainConfig.putSafe(helpUrl, "UrlForULevels");
            helpUrl = AppConfig.readStringFromJson(plistobj, "VNDToDiamondsFormat");
            mainConfig.putSafe(helpUrl, "VNDToDiamondsFormat");
            helpUrl = AppConfig.readStringFromJson(plistobj, "ShopProductUrl");
            mainConfig.putSafe(helpUrl, "ShopProductUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "kShopping");
            mainConfig.putSafe(helpUrl, "kShopping");
            helpUrl = AppConfig.readStringFromJson(plistobj, "ATLoadDHelpUrl");
            mainConfig.putSafe(helpUrl, "ATLoadDHelpUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "trans_banking_policy");
            mainConfig.putSafe(helpUrl, "trans_banking_policy");
            helpUrl = AppConfig.readStringFromJson(plistobj, "SubscriptionHelpUrl");
            mainConfig.putSafe(helpUrl, "SubscriptionHelpUrl");
            helpUrl = AppConfig.readStringFromJson(plistobj, "BDHelpUrl");
            mainConfig.putSafe(helpUrl, "BDHelpUrl");

            NSNumber jvalue = AppConfig.readBoolValue(plistobj, "LiSemi");
            mainConfig.putSafe(jvalue, "LiSemi");

            jvalue = AppConfig.readBoolValue(plistobj, "EnableSelfieForAll");
            mainConfig.putSafe(jvalue, "EnableSelfieForAll");

            mainConfig.putSafe(AppConfig.readBoolFromJson(plistobj, "IsReviewMode"), "IsReviewMode");

            String code_s = AppConfig.readStringFromJson(plistobj, "code_s");
            mainConfig.putSafe(code_s, "code_s");
            code_s = AppConfig.readStringFromJson(plistobj, "code_s_prefix");
            mainConfig.putSafe(code_s, "code_s_prefix");
            code_s = AppConfig.readStringFromJson(plistobj, "code_s_suffix");
            mainConfig.putSafe(code_s, "code_s_suffix");

            // ServerRevision is rewritten only when it differs from the stored one; a missing
            // stored value counts as a change.
            int serverRevision = readIntFromJson(plistobj, "ServerRevision");
            NSNumber storedRevision = mainConfig.readNumber("ServerRevision");
            boolean isUpDated = storedRevision == null || serverRevision != storedRevision.intValue();
            if (isUpDated) {
                mainConfig.putSafe(serverRevision, "ServerRevision");
            }

            mainConfig.putSafe(plistobj.get("LSTopCountry"), "LSTopCountry");

            mainConfig.putSafe(plistobj.get("EGTopCountry"), "EGTopCountry");

            mainConfig.putSafe(plistobj.get("SPTopCountry"), "SPTopCountry");

            mainConfig.putSafe(plistobj.get("spm3"), "spm3");

            jvalue = AppConfig.readBoolValue(plistobj, "VipS");
            mainConfig.putSafe(jvalue, "VipS");

            helpUrl = AppConfig.readStringFromJson(plistobj, "BeanValue");
            mainConfig.putSafe(helpUrl, "BeanValue");

            helpUrl = AppConfig.readStringFromJson(plistobj, "DiamondValue");
            mainConfig.putSafe(helpUrl, "DiamondValue");

            helpUrl = AppConfig.readStringFromJson(plistobj, "RankValue");
            mainConfig.putSafe(helpUrl, "RankValue");

            helpUrl = AppConfig.readStringFromJson(plistobj, "UrlGuidePurchaseAdr");
            mainConfig.putSafe(helpUrl, "UrlGuidePurchaseAdr");

            jvalue = AppConfig.readRawValue(plistobj, "CodeSenderDiamonds");
            mainConfig.putSafe(jvalue, "CodeSenderDiamonds");

            jvalue = AppConfig.readRawValue(plistobj, "CodeReceiverDiamond");
            mainConfig.putSafe(jvalue, "CodeReceiverDiamond");

            helpUrl = AppConfig.readStringFromJson(plistobj, "Base64InappBilling");
            mainConfig.putSafe(helpUrl, "Base64InappBilling");

            double fd = AppConfig.readFloatFromJson(plistobj, "FactorBySubscriptedVip");
            mainConfig.putDouble(fd, "FactorBySubscriptedVip");

            // Lists pass through convertJsonArray, so a missing key gives an empty list, which
            // getStepsRewardExps treats like an absent one.
            ArrayList<Object> aa = AppConfig.convertJsonArray((NSArray) plistobj.objectForKey("StepsRewardExpsShowSubscriptVip"));
            mainConfig.putSafe(aa, "StepsRewardExpsShowSubscriptVip");

            aa = AppConfig.convertJsonArray((NSArray) plistobj.objectForKey("BXHDanhCa"));
            mainConfig.putSafe(aa, "BXHDanhCa");

            helpUrl = AppConfig.readStringFromJson(plistobj, "ls_user");
            mainConfig.putSafe(helpUrl, "ls_user");

            helpUrl = AppConfig.readStringFromJson(plistobj, "ls_pass");
            mainConfig.putSafe(helpUrl, "ls_pass");

            NSDictionary rd = (NSDictionary) plistobj.objectForKey("LRCon");
            mainConfig.putSafe(AppConfig.convertJsonObject(rd), "LRCon");
            rd = (NSDictionary) plistobj.objectForKey("UPNV");
            mainConfig.putSafe(AppConfig.convertJsonObject(rd), "UPNV");

            helpUrl = AppConfig.readStringFromJson(plistobj, "soundcard_sing_title_vn");
            mainConfig.putSafe(helpUrl, "soundcard_sing_title_vn");

            helpUrl = AppConfig.readStringFromJson(plistobj, "soundcard_sing_title_en");
            mainConfig.putSafe(helpUrl, "soundcard_sing_title_en");

            helpUrl = AppConfig.readStringFromJson(plistobj, "soundcard_sing_img");
            mainConfig.putSafe(helpUrl, "soundcard_sing_img");

            helpUrl = AppConfig.readStringFromJson(plistobj, "ls_user");
            mainConfig.putSafe(helpUrl, "ls_user");

            helpUrl = AppConfig.readStringFromJson(plistobj, "ls_user");
            mainConfig.putSafe(helpUrl, "ls_user");

            helpUrl = AppConfig.readStringFromJson(plistobj, "ls_user");
            mainConfig.putSafe(helpUrl, "ls_user");

            helpUrl = AppConfig.readStringFromJson(plistobj, "ls_user");
            mainConfig.putSafe(helpUrl, "ls_user");

            float fvalue = readFloatFromJson(plistobj, "vol_music_unplugged_headset");
            mainConfig.putSafe(fvalue, "vol_music_unplugged_headset");

            fvalue = readFloatFromJson(plistobj, "vol_music_plugged_headset");
            mainConfig.putSafe(fvalue, "vol_music_plugged_headset");

            fvalue = readFloatFromJson(plistobj, "volume_vocal_unplugged_headset");
            mainConfig.putSafe(fvalue, "volume_vocal_unplugged_headset");

            fvalue = readFloatFromJson(plistobj, "volume_vocal_plugged_headset");
            mainConfig.putSafe(fvalue, "volume_vocal_plugged_headset");

            fvalue = readFloatFromJson(plistobj, "decrease_music_vol_as_singing");
            mainConfig.putSafe(fvalue, "decrease_music_vol_as_singing");

            helpUrl = AppConfig.readStringFromJson(plistobj, "ScreenTakeOwnerUrl");
            mainConfig.putStringOrRemove(helpUrl, "ScreenTakeOwnerUrl");

            helpUrl = AppConfig.readStringFromJson(plistobj, "balance_script_url");
            mainConfig.putStringOrRemove(helpUrl, "balance_script_url");

            helpUrl = AppConfig.readStringFromJson(plistobj, "hotlineNumber");
            mainConfig.putStringOrRemove(helpUrl, "hotlineNumber");

            int valI = readIntFromJson(plistobj, "GroupChatMaxMembers");
            mainConfig.putInt(valI, "GroupChatMaxMembers");

            valI = readIntFromJson(plistobj, "GroupChatMaxModsMember");
            mainConfig.putInt(valI, "GroupChatMaxModsMember");

            helpUrl = AppConfig.readStringFromJson(plistobj, "kChatImageUploadUrl");
            mainConfig.putStringOrRemove(helpUrl, "kChatImageUploadUrl");

            // LUDisSomeFuc defaults to 2 here, the same default isLevelUnlocked uses.
            valI = readIntWithDefault(plistobj, "LUDisSomeFuc", 2);
            mainConfig.putInt(valI, "LUDisSomeFuc");

            String simPw = AppConfig.readStringFromJson(plistobj, "code.txt");
            mainConfig.putStringOrRemove(simPw, "code.txt");

            String puv = AppConfig.readStringFromJson(plistobj, "PresentsVersion");
            mainConfig.putStringOrRemove(puv, "PresentsVersion");

            NSDictionary parseConfig = (NSDictionary) plistobj.objectForKey("kParseCodeClientConfigs");
            mainConfig.putSafe(AppConfig.convertJsonObject(parseConfig), "kParseCodeClientConfigs");
            // FloatingMiniConfig is kept only when present, so a plist without it leaves the
            // earlier value.
            SafeJsonObject floatingMiniObj = readSubConfig(plistobj, "FloatingMiniConfig");
            if (floatingMiniObj != null) {
                mainConfig.putSafe(floatingMiniObj, "FloatingMiniConfig");
            }

            AppConfig.saveConfigFile();

            // Only a freshly fetched config (isSave) sets configLoaded, stores the raw bytes as
            // config.dat for the next start, and announces on the default EventBus that a fetched
            // config has been applied.
            if (isSave) {
                AppConfig.configLoaded = true;
                FileUtils.writeBytes(xml, offset, len, dataDir, "config.dat");
                EventBus.getDefault().post(new ValueHolder(25));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Replaces experienceData with the parsed dictionary. A root that is not a dictionary or a
     * parse error returns false and keeps the old data.
     */
    static boolean parseExperienceData(String xml) {
        boolean success = false;
        try {
            NSDictionary plistobj = (NSDictionary) PropertyListParser.parse(xml.getBytes());
            if (plistobj != null) {
                experienceData = plistobj;
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Parsed experience and KiemDau dictionaries, null until their data loads and after
     * resetState.
     */
    public static NSDictionary experienceData;
    public static NSDictionary kiemDauData;

    static boolean parseKiemDauData(String xml) {
        boolean success = false;
        try {
            NSDictionary plistobj = (NSDictionary) PropertyListParser.parse(xml.getBytes());
            if (plistobj != null) {
                kiemDauData = plistobj;
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Reads the DaiGia and ULevels arrays, and a missing array becomes an empty list. Both lists
     * are swapped in together only after both loops finish, so a bad entry leaves the previous
     * tables and returns false.
     */
    static boolean parseUserLevels(String xml) {
        boolean success = false;
        try {
            NSDictionary plistobj = (NSDictionary) PropertyListParser.parse(xml.getBytes());
            NSArray daiGiaArr = (NSArray) plistobj.objectForKey("DaiGia");
            NSArray uLevelArr = (NSArray) plistobj.objectForKey("ULevels");
            ArrayList<NSDictionary> dgList = new ArrayList<NSDictionary>();
            ArrayList<NSDictionary> levelList = new ArrayList<NSDictionary>();
            if (daiGiaArr != null) {
                for (int i = 0; i < daiGiaArr.count(); i++) {
                    NSDictionary jv = (NSDictionary) daiGiaArr.objectAtIndex(i);
                    dgList.add(jv);
                }
            }
            if (uLevelArr != null) {
                for (int i = 0; i < uLevelArr.count(); i++) {
                    NSDictionary jv = (NSDictionary) uLevelArr.objectAtIndex(i);
                    levelList.add(jv);
                }
            }
            daiGiaList = dgList;
            uLevelList = levelList;
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Each entry yields a Product from InAppID, Name, CostUSD (0 when absent) and ProductCount.
     */
    private static boolean parseShoppingProducts(String xml) {
        boolean success = false;
        try {
            NSArray plshop = (NSArray) PropertyListParser.parse(xml.getBytes());
            if (plshop != null) {
                // The list is replaced before the loop, so a bad entry leaves a partial list while
                // the method returns false, and the download is then not saved.
                inAppProducts = new ArrayList<Product>();
                for (int i = 0; i < plshop.count(); i++) {
                    NSDictionary pentry = (NSDictionary) plshop.objectAtIndex(i);
                    float price = ImageUtils.getFloat(pentry, "CostUSD", 0);
                    String strKey = ImageUtils.getString(pentry, "InAppID");
                    String name = ImageUtils.getString(pentry, "Name");
                    int beans = ImageUtils.getInt(pentry, "ProductCount");
                    Product p = new Product(strKey, name, price, beans);
                    inAppProducts.add(p);
                }
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }
}

/*
 * Reads and writes app settings and search histories in SharedPreferences, using two stores: the
 * private file named by MY_PREFS_NAME for most keys, and the default preferences for keyed
 * histories and the VOCALS flag. A key must therefore be read from the same store it was written
 * to. Each history is kept as one JSON string array per key, read into a mutable list, updated so
 * the newest keyword sits last, and written back whole. Most setters use commit, which writes
 * synchronously on the calling thread; putLongPref uses apply, which writes in the background.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.preference.PreferenceManager;

import app.account.UserAccount;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPreferences {
    public static final String MY_PREFS_NAME = "com.tortefen.mykara.share";

    /**
     * Moves an existing keyword to the end instead of adding a second copy, so the stored list has
     * no duplicates and runs oldest to newest; for example [a, b, c] plus b becomes [a, c, b].
     */
    public static void addHistory(Context context, String keyword) {
        List<String> his = getHistory(context);
        if (his == null)
            his = new ArrayList<String>();
        if (!his.contains(keyword)) {
            his.add(keyword);
        } else {
            his.remove(keyword);
            his.add(keyword);
        }
        saveHistory(context, his);
    }

    /**
     * Same move-to-end update as addHistory, but the list lives under prefKey in the default
     * preferences, so each key holds a separate history.
     */
    public static void addKeyedHistory(Context context, String keyword, String prefKey) {
        List<String> his = getKeyedHistory(context, prefKey);
        if (his == null)
            his = new ArrayList<String>();
        if (!his.contains(keyword)) {
            his.add(keyword);
        } else {
            his.remove(keyword);
            his.add(keyword);
        }
        saveKeyedHistory(context, his, prefKey);
    }

    public static void saveAccount(Context context, UserAccount account) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        Editor editor = pref.edit();
        Gson gson = new Gson();
        // The whole account object is stored as one Gson JSON string under MSACCOUNT.
        String json = gson.toJson(account);
        editor.putString("MSACCOUNT", json);
        editor.commit();
    }

    public static String getEventCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // The count is kept as a string, with "0" returned when nothing is stored.
        return pref.getString("count_events", "0");
    }

    public static float getDistance(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getFloat("distance", 5.0f);
    }

    public static List<String> getHistory(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        List<String> his = new ArrayList<String>();
        if (pref.contains("HISTORY")) {
            String json = pref.getString("HISTORY", null);
            Gson gson = new Gson();
            String[] history = gson.fromJson(json, String[].class);
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to let
            // addHistory remove and append; with no HISTORY key an empty list is returned.
            his = Arrays.asList(history);
            his = new ArrayList<String>(his);
        }
        return his;
    }

    public static List<String> getKeyedHistory(Context context, String prefKey) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> his = new ArrayList<String>();
        if (pref.contains(prefKey)) {
            String json = pref.getString(prefKey, null);
            Gson gson = new Gson();
            String[] history = gson.fromJson(json, String[].class);
            his = Arrays.asList(history);
            his = new ArrayList<String>(his);
        }
        return his;
    }

    public static String getLoginState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getString("login", "not_login");
    }

    public static int getTheme(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getInt("theme", 3);
    }

    /**
     * The generic int and long getters and setters share the named file, and SharedPreferences
     * throws ClassCastException if a key is read with a different type than it was written with.
     */
    public static int getIntPref(Context context, String key, int defVal) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, defVal);
    }

    public static long getLongPref(Context context, String key, long defVal) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getLong(key, defVal);
    }

    private static void saveHistory(Context context, List<String> his) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        Editor editor = pref.edit();
        Gson gson = new Gson();
        // The whole list is rewritten on each save, replacing the previous JSON under HISTORY.
        String json = gson.toJson(his);
        editor.putString("HISTORY", json);
        editor.commit();
    }

    private static void saveKeyedHistory(Context context, List<String> his, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = pref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(his);
        editor.putString(key, json);
        editor.commit();
    }

    public static void setDistance(float distance, Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putFloat("distance", distance);
        editor.commit();
    }

    public static void setLoginState(Context context, String value) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("login", value);
        editor.commit();
    }

    public static void setVocals(Context context, boolean voc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean("VOCALS", voc);
        editor.commit();
    }

    public static void setTheme(int value, Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("theme", value);
        editor.commit();
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(key, value);
        // Unlike the other setters, apply returns before the value reaches disk, though later
        // reads in this process already see it.
        editor.apply();
    }
}

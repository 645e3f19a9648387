/*
 * Opens a fragment on a screen of its own: showFragment files the fragment in the static map under
 * a fresh counter key, puts that key in the intent, and onCreate takes it back out and adds it to
 * the content view under the tag "carrierFragment". The helper methods build a report, flag or
 * song-list fragment from a model object and pass it to showFragment, while the profile helpers
 * hand off to UserProfileActivity. The static listener mirrors the hosted fragment while it is
 * shown, and onDestroy clears it again.
 */
package com.tortefen.mykara.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.profile.useractivities.UserProfileActivity;

import java.util.HashMap;

import app.flag.FlagFragment;
import app.flag.FlagSongFragment;
import app.flag.ReportEmailFragment;
import app.model2.Record;
import app.model2.ReportReason;
import app.model2.Room;
import app.model2.Song;
import app.model2.UserProfile;
import app.selrovex.SongListFragment;

/**
 * A screen that hosts one fragment full screen. The fragment is handed over through a static map
 * keyed by an intent extra, because a fragment instance cannot travel in an intent. A hosted
 * fragment that is a CarrierListener is asked first on back.
 */
public class ActivityFragmentCarrier extends BaseActivity {

    public interface CarrierListener {
        /** True when the fragment consumed the back press. */
        boolean onBackPressed();
    }

    /**
     * Intent extra that carries the map key. It holds an int and never the fragment itself.
     */
    private static final String EXTRA_KEY = "carrier_fragment_key";
    /**
     * Guarded by synchronizing on the map itself, both in showFragment and in onCreate. There is
     * one entry per launch, and onCreate removes it when it takes the fragment.
     */
    private static final HashMap<Integer, Fragment> pendingFragments = new HashMap<>();
    /**
     * Starts at 1, so the default of 0 that onCreate reads when the extra is missing never matches
     * a stored fragment.
     */
    private static int nextKey = 1;

    /** The hosted fragment that handles back, while its screen is shown. */
    public static CarrierListener listener;

    /**
     * The fragment this screen hosts. After recreation it is found again by its tag rather than
     * taken from the map.
     */
    private Fragment fragment;

    public static void showFragment(Context context, Fragment fragment) {
        // With no context or no fragment, nothing is started and no key is used.
        if (context == null || fragment == null) {
            return;
        }
        // The key is taken and stored under one lock, so two callers on different threads get
        // different keys, for example 1 and 2.
        int key;
        synchronized (pendingFragments) {
            key = nextKey++;
            pendingFragments.put(key, fragment);
        }
        Intent intent = new Intent(context, ActivityFragmentCarrier.class);
        intent.putExtra(EXTRA_KEY, key);
        // Starting an activity from a context that is not an Activity (an application or service
        // context) needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Alias of showFragment, as are the six methods below it.
     */
    public static void show(Context context, Fragment fragment) {
        showFragment(context, fragment);
    }

    public static void launch(Context context, Fragment fragment) {
        showFragment(context, fragment);
    }

    public static void launchFragment(Context context, Fragment fragment) {
        showFragment(context, fragment);
    }

    public static void openFragment(Context context, Fragment fragment) {
        showFragment(context, fragment);
    }

    public static void startFragment(Context context, Fragment fragment) {
        showFragment(context, fragment);
    }

    public static void start(Context context, Fragment fragment) {
        showFragment(context, fragment);
    }

    public static void showStaticReportForm(Context context, Fragment fragment) {
        showFragment(context, fragment);
    }

    // ---- a user's profile

    public static void openUserProfile(Activity activity, UserProfile user) {
        // These profile helpers do not use the carrier; they start UserProfileActivity directly.
        UserProfileActivity.launch(activity, user);
    }

    public static void openProfile(Activity activity, UserProfile user) {
        UserProfileActivity.launch(activity, user);
    }

    public static void openProfile(Activity activity, UserProfile user, boolean showSendPostcard) {
        // showSendPostcard is handed on to UserProfileActivity as its launch flag.
        UserProfileActivity.launchWithFlag(activity, user, showSendPostcard);
    }

    public static void showUserProfile(Context context, UserProfile user) {
        // context must be an Activity; the cast throws for any other context, as it does in
        // showAccount.
        UserProfileActivity.launch((Activity) context, user);
    }

    public static void showUser(Activity activity, UserProfile user) {
        UserProfileActivity.launch(activity, user);
    }

    public static void openUserDetail(Activity activity, UserProfile user) {
        UserProfileActivity.launch(activity, user);
    }

    public static void showAccount(Context context, UserProfile user) {
        UserProfileActivity.launch((Activity) context, user);
    }

    // ---- song and record pages

    /** The recordings of a song. */
    public static void openPage(Context context, Song song) {
        showFragment(context, SongListFragment.newRecordingInstance(song));
    }

    /** The recordings of the song of a record. */
    public static void openRecordDetail(Context context, Record record) {
        showFragment(context, SongListFragment.newSongInstance(record));
    }

    // ---- reports

    public static void openRecord(Context context, Record record) {
        // Opens the same record report form as showReport.
        showFragment(context, FlagFragment.newSongReportInstance(record));
    }

    public static void showReport(Context context, Record record) {
        showFragment(context, FlagFragment.newSongReportInstance(record));
    }

    public static void openSong(Context context, Song song) {
        showFragment(context, FlagSongFragment.newSongFlagInstance(song));
    }

    public static void openReport(Context context, Song song) {
        showFragment(context, FlagSongFragment.newSongFlagInstance(song));
    }

    public static void openRoom(Context context, Room room) {
        showFragment(context, FlagFragment.newFlagInstance(room));
    }

    public static void showPerformanceReport(Context context, Record record, ReportReason reason) {
        showFragment(context, ReportEmailFragment.newInstance(record, reason));
    }

    public static void showRoomReport(Context context, Room room, ReportReason reason) {
        showFragment(context, ReportEmailFragment.newInstanceForRoom(room, reason));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, and the map is not
        // read.
        if (savedInstanceState != null) {
            // the fragment manager restores the hosted fragment itself
            fragment = getSupportFragmentManager().findFragmentByTag("carrierFragment");
        } else {
            // A missing extra reads as 0, which no key matches, so the screen closes.
            int key = getIntent().getIntExtra(EXTRA_KEY, 0);
            synchronized (pendingFragments) {
                // remove makes each key usable once. Relaunching the same intent after this finds
                // nothing and finishes.
                fragment = pendingFragments.remove(key);
            }
            if (fragment == null) {
                // The screen closes at once when there is no fragment to show.
                finish();
                return;
            }
            // The tag must match the one findFragmentByTag looks up after recreation.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "carrierFragment")
                    .commit();
        }
        if (fragment instanceof CarrierListener) {
            listener = (CarrierListener) fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With one carrier on top of another, the upper one's onCreate overwrote the shared
        // listener. Resuming this screen points it back at this fragment.
        if (fragment instanceof CarrierListener) {
            listener = (CarrierListener) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled by this screen's own fragment and not through the static listener. Any
        // false answer falls through to the normal back.
        if (fragment instanceof CarrierListener && ((CarrierListener) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests the fragment started itself reach it through super; the activity's own go on.
        if ((requestCode >> 16) == 0 && fragment != null && fragment.isAdded()) {
            // Only a fragment that is still added gets the result.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared only while it is still this fragment, so the listener of a newer
        // carrier that is already showing stays set.
        if (listener == fragment) {
            listener = null;
        }
        super.onDestroy();
    }
}

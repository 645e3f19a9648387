package app.selrovex;

import static app.selrovex.SongSearchTest.row;
import static app.selrovex.SongSearchTest.screen;
import static app.selrovex.SongSearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;

import app.storage.MediaCache;
import v9.AppConfig;

/**
 * The song book's search on the video site and a video's download: the server's search page and the served search and
 * link scripts, run by ScriptWebView; the video site's watch pages and search suggestions come from the server as the
 * device's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp", shadows = {ScriptWebView.class, ProbedMediaPlayer.class})
public class VideoSearchTest {

    @Before
    public void newProcess() throws Exception {
        // each test is a new app process: the config the last one loaded is gone with its files
        AppConfig.configLoaded = false;
        // the device's HTTP proxy is the server (it answers the video site's watch pages, at the app's fixed address)
        URI server = URI.create(AppRun.server().baseUrl());
        System.setProperty("http.proxyHost", server.getHost());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void searchShowsTheVideosTheirFullListAndSingingOneDownloadsIt() throws Exception {
        Activity main = SongSearchTest.songBook();
        View book = SongSearchTest.search(main, "n");
        AbsListView results = book.findViewById(R.id.lvSearchSong);
        main = until(main, s -> row(results, "City Nights (Karaoke Version)") != null, 20000);
        // the videos' section shows three of them and a "more" row (after the song book's own section)
        assertNotNull(screen(main), row(results, "City Nights (Karaoke Version)"));
        assertEquals(null, row(results, "Summer Road (Karaoke Version)"));
        View more = null;
        boolean videos = false;
        for (int i = 0; i < results.getChildCount() && more == null; i++) {
            videos |= row(results.getChildAt(i), "City Nights (Karaoke Version)") != null;
            if (videos)
                more = row(results.getChildAt(i), "\u2026");
        }
        assertNotNull(screen(main), more);
        more.performClick();
        main = until(main, s -> s.contains("lvPullandLoadRecord") && s.contains("Summer Road (Karaoke Version)"), 20000);
        View all = main.findViewById(R.id.lvPullandLoadRecord);
        assertNotNull(screen(main), all);
        for (String song : new String[]{"City Nights", "Evergreen", "Morning Light", "River Song", "Summer Road"})
            assertNotNull(screen(main), row(all, song + " (Karaoke Version)"));
        assertEquals(null, row(all, "Paper Boats (Karaoke Version)"));

        // picking a video opens its sing-type screen
        row(all, "City Nights (Karaoke Version)").performClick();
        main = until(main, s -> s.contains("img_sing_group"), 8000);
        assertTrue(screen(main), screen(main).contains("img_sing_group"));

        // singing it solo: the mic check's next step looks the video up on its watch page, downloads it into the
        // media cache under its id and opens the recorder
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.img_sing_solo).performClick();
        Activity check = AppRun.followTo(main, 5000, CheckMicroActivity.class);
        String video = CheckMicroActivity.pendingSong.song.source;
        assertEquals("City Nights (Karaoke Version)", CheckMicroActivity.pendingSong.song.name);
        assertFalse(MediaCache.hasCachedFile(video));
        check.findViewById(R.id.buttonNormal).performClick();
        Activity recorder = AppRun.followTo(check, 40000, PlayerActivity.class);
        assertTrue(screen(recorder), recorder instanceof PlayerActivity);
        assertTrue(MediaCache.hasCachedFileOfSize(video, 1048576));
    }

    @Test
    public void searchThatTheVideoSiteFindsNothingForEitherSaysNothingWasFound() throws Exception {
        Activity main = SongSearchTest.songBook();
        View book = SongSearchTest.search(main, "qqzzvv");
        View none = book.findViewById(R.id.lnViewSearch).findViewById(R.id.lnNoresult);
        main = until(main, s -> none.getVisibility() == View.VISIBLE, 20000);
        // no section, not even the videos' heading, is listed
        assertEquals(screen(main), View.VISIBLE, none.getVisibility());
        assertEquals(0, SongSearchTest.rows(book.findViewById(R.id.lvSearchSong)).getCount());
    }

    /** The field's drop-down list, shown in its own window, else null. */
    static AbsListView dropDown(AutoCompleteTextView field) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            AbsListView list = AppRun.find(windows.getRootView(name), AbsListView.class, l -> l.getAdapter() == field.getAdapter());
            if (list != null)
                return list;
        }
        return null;
    }

    @Test
    public void typingSuggestsTheServersSongsAndATapSearchesOne() throws Exception {
        Activity main = SongSearchTest.songBook();
        View book = (View) main.findViewById(R.id.suggest_content_frame).getParent();
        book.findViewById(R.id.search_view).performClick();
        AutoCompleteTextView input = book.findViewById(R.id.autoSearch);
        // the screen's window is shown and has the focus, as on a device once the dialogs after the sign-in are closed (a
        // drop-down shows only then; Robolectric marks no window shown)
        View screen = main.getWindow().getDecorView();
        ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        screen.getViewRootImpl().windowFocusChanged(true);
        input.setText("ri");
        until(main, s -> dropDown(input) != null && row(dropDown(input), "Video Star") != null, 8000);
        AbsListView drop = dropDown(input);
        assertNotNull(screen(main), drop);
        assertNotNull(row(drop, "Video Star"));
        assertEquals(null, row(drop, "Evergreen"));
        View river = row(drop, "River Song");
        drop.performItemClick(river, drop.getPositionForView(river), 0);
        AbsListView results = book.findViewById(R.id.lvSearchSong);
        until(main, s -> row(results, "River Song") != null, 15000);
        assertNotNull(screen(main), row(results, "River Song"));
        assertEquals("River Song", input.getText().toString());
    }
}

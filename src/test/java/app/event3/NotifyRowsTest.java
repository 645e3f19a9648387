package app.event3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.avatar2.ProfileTabTest;
import app.gift.EventWebCommandsTest;
import app.selrovex.ScriptWebView;
import stubs.server.Store;

/** The notifications tab: a row opens its target; the duet-invite and events sub-tabs. */
@RunWith(RobolectricTestRunner.class)
public class NotifyRowsTest {
    static NotifyFragment notifyTab(MainActivity main) throws Exception {
        main.findViewById(R.id.flNotify).performClick();
        AppRun.follow(main, 2000);
        return (NotifyFragment) main.getFragmentSwitcher().getCurrentFragment();
    }

    /** Ben's notice of the given type about the singer's record of a newly seeded song reaches the user. */
    static void noticeFromBen(Store.User to, Store.User singer, String song, String artist, int type, String message) {
        Store st = AppRun.server.store;
        synchronized (st) {
            Store.Rec rec = st.addRecord(singer.id, st.addSong(song, artist), song, "http://media.example/" + singer.id + ".m4a");
            st.notify(to.id, st.userByEmail("ben@example.test").id, type, st.recordJson(rec, null), message);
        }
    }

    /** The shown row (lnCell) of a list whose text mentions the given words. */
    static View row(ListView list, String... words) {
        for (int i = 0; i < list.getChildCount(); i++) {
            String shown = AppRun.describe(list.getChildAt(i), "");
            boolean all = true;
            for (String w : words)
                all &= shown.contains(w);
            if (all && list.getChildAt(i).findViewById(R.id.lnCell) != null)
                return list.getChildAt(i).findViewById(R.id.lnCell);
        }
        throw new AssertionError("no row with " + String.join(", ", words) + " in\n" + AppRun.describe(list, ""));
    }

    /** How many rows of the list's adapter show all the given words. */
    static int rows(ListView list, String... words) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String shown = AppRun.describe(list.getAdapter().getView(i, null, list), "");
            boolean all = true;
            for (String w : words)
                all &= shown.contains(w);
            n += all ? 1 : 0;
        }
        return n;
    }

    /** Ben's call to the server, as his app sends it. */
    static com.google.gson.JsonObject asBen(String endpoint, String call) {
        Store.User ben = AppRun.server.store.userByEmail("ben@example.test");
        com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(call).getAsJsonObject();
        o.addProperty("u_id", ben.id);
        o.addProperty("token", ben.token);
        return AppRun.server.call(endpoint, o);
    }

    /** Ben's like of the user's record, his follow, his new record and his gifts on two records (the first one twice) show under community
     *  worded as such, each gift once; tapping the like row opens the liked record in the player; the duet sub-tab lists his duet on the
     *  record alone, worded as such, and its row opens the duet's player showing both singers, each in a user cell with the follow box
     *  (shown for Ben) and Ben's follower count. */
    @Test
    public void likeRowOpensTheLikedRecord() throws Exception {
        Store.User nora = ProfileTabTest.newUser("nora@example.test", "nora123", "Nora");
        Store st = AppRun.server.store;
        long liked, other, song, mic;
        synchronized (st) {
            long moon = st.addSong("Moon River", "Mancini");
            liked = st.addRecord(nora.id, moon, "Moon River", "http://media.example/" + nora.id + ".m4a").id;
            other = st.addRecord(nora.id, moon, "Paper Boats", "http://media.example/" + nora.id + "b.m4a").id;
            song = st.addSong("Blue Moon", "Rodgers");
            mic = st.shopItems.values().stream().filter(x -> "Microphone".equals(x.get("Name").getAsString())).findFirst().get().get("ID").getAsLong();
            st.userByEmail("ben@example.test").p.addProperty("Diamonds", 100);
            st.follow(nora.id, st.userByEmail("ben@example.test").id);
        }
        asBen("Action.php", "{\"type\":1,\"target_type\":\"Record\",\"target_id\":" + liked + "}");
        asBen("Action.php", "{\"type\":2,\"target_type\":\"User\",\"target_id\":" + nora.id + "}");
        long made = asBen("Action.php", "{\"type\":10,\"song_id\":" + song + "}").getAsJsonObject("Result").get("ID").getAsLong();
        asBen("Record.php", "{\"type\":4,\"record_id\":" + made + ",\"media_type\":0,\"url\":\"http://media.example/ben.m4a\"}");
        asBen("Gift.php", "{\"type\":1,\"item_id\":" + mic + ",\"quantity\":3,\"record_id\":" + liked + "}");
        asBen("Gift.php", "{\"type\":1,\"item_id\":" + mic + ",\"quantity\":1,\"record_id\":" + liked + "}");
        asBen("Gift.php", "{\"type\":1,\"item_id\":" + mic + ",\"quantity\":2,\"record_id\":" + other + "}");
        long duet = asBen("Action.php", "{\"type\":22,\"master_id\":" + liked + "}").getAsJsonObject("Result").get("ID").getAsLong();
        asBen("Record.php", "{\"type\":4,\"record_id\":" + duet + ",\"media_type\":0,\"url\":\"http://media.example/ben2.m4a\"}");
        MainActivity main = (MainActivity) ProfileTabTest.main("nora@example.test", "nora123");
        NotifyFragment notify = notifyTab(main);
        ListView community = notify.getView().findViewById(R.id.pullAndLoadCom);

        row(community, "Ben", " followed You");
        assertEquals(1, rows(community, "Ben", " sang Blue Moon")); // below the admin notice, off the first screen
        assertEquals(2, rows(community, "Ben", " sent gifts at Moon River"));
        assertEquals(1, rows(community, "Ben", " sent gifts at Paper Boats"));
        row(community, "Ben", " liked Moon River").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Moon River", ((app.model2.Record) PlayerActivity.pendingData).name);

        notify.getView().findViewById(R.id.radioDuet).performClick();
        AppRun.follow(main, 1500);
        row((ListView) notify.getView().findViewById(R.id.pullAndLoadDuetInvitations), "Ben", " completed the duet Moon River").performClick();
        assertEquals(1, notify.duetAdapter.getCount());
        Activity player = AppRun.follow(main, 3000);
        assertTrue(player.getClass().getName(), player instanceof PlayerActivity);
        View pair = player.findViewById(R.id.user_1);
        assertNotNull("the singers' row shows", pair);
        View singer1 = pair, singer2 = ((View) pair.getParent()).findViewById(R.id.user_2);
        String one = AppRun.describe(singer1, ""), two = AppRun.describe(singer2, "");
        assertTrue(one + two, one.contains("\"Nora") && two.contains("\"Ben"));
        assertNotNull(singer1.findViewById(R.id.cbFFollow)); // the user's own cell hides it
        assertTrue(AppRun.visibleUnder(player.getWindow().getDecorView(), singer2.findViewById(R.id.cbFFollow)));
        assertEquals(st.followers(st.userByEmail("ben@example.test").id).size() + " followers",
                ((TextView) singer2.findViewById(R.id.tvFNumberFollow)).getText().toString());
    }

    /** A duet invitation shows in the duet sub-tab (with a count) and opens the recording check; the events sub-tab loads the events page. */
    @Test
    public void duetInviteAndEventsSubTabs() throws Exception {
        Store.User olga = ProfileTabTest.newUser("olga@example.test", "olga123", "Olga");
        olga.p.addProperty("Exps", 1000); // past the level that unlocks duets
        noticeFromBen(olga, AppRun.server.store.userByEmail("ben@example.test"), "Fly Me", "Howard", 21, "sing with me");
        MainActivity main = (MainActivity) ProfileTabTest.main("olga@example.test", "olga123");
        NotifyFragment notify = notifyTab(main);
        View v = notify.getView();

        v.findViewById(R.id.radioDuet).performClick();
        AppRun.follow(main, 1500);
        assertEquals(1, notify.viewSwitcher.getDisplayedChild());
        ListView duets = v.findViewById(R.id.pullAndLoadDuetInvitations);
        row(duets, "Ben", "sing with me").performClick();
        Intent started = null;
        for (int i = 0; i < 20 && started == null; i++) { // after 200 ms and the server's block check
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
            started = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the invitation opens the recording check", started);
        assertEquals(CheckMicroActivity.class.getName(), started.getComponent().getClassName());

        v.findViewById(R.id.radioEvents).performClick();
        assertEquals(2, notify.viewSwitcher.getDisplayedChild());
        String url = shadowOf(notify.webViewEvents.getWebView()).getLastLoadedUrl();
        assertTrue(url, url != null && url.startsWith(v9.AppConfig.getEvtUrl()));
    }

    /** The events sub-tab lists the server's (new-style) event; a tap on it opens the event's page. */
    @Test
    @Config(shadows = ScriptWebView.class)
    public void eventsSubTabOpensEvent() throws Exception {
        Store.Event gala = EventWebCommandsTest.newStyle("Harvest Gala");
        MainActivity main = (MainActivity) ProfileTabTest.main("ben@example.test", "ben123");
        NotifyFragment notify = notifyTab(main);
        notify.getView().findViewById(R.id.radioEvents).performClick();
        AppRun.idle(1000);
        ScriptWebView.tap(notify.webViewEvents.getWebView(), "Harvest Gala");
        Activity web = AppRun.follow(main, 3000);
        assertTrue(web instanceof ActivityEventWeb);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.contains("/events/" + gala.j.get("ID").getAsLong() + "/index.php"));
    }

    /** A non-member with other notices sees the admin's membership notice above them; that row, reused for Ben's follow notice, shows
     *  the follow box again. */
    @Test
    public void adminNoticeTopsOtherNoticesAndItsRowKeepsTheFollowBox() throws Exception {
        Store.User quin = ProfileTabTest.newUser("quin68@example.test", "quin123", "Quin");
        asBen("Action.php", "{\"type\":2,\"target_type\":\"User\",\"target_id\":" + quin.id + "}");
        MainActivity main = (MainActivity) ProfileTabTest.main("quin68@example.test", "quin123");
        NotifyFragment notify = notifyTab(main);
        ListView community = notify.getView().findViewById(R.id.pullAndLoadCom);
        CommunityAdapter adapter = notify.communityAdapter;
        String membership = main.getString(R.string.hv_noti_cell);

        assertEquals(1, rows(community, "Admin", membership));
        String top = AppRun.describe(adapter.getView(0, null, community), "");
        assertTrue(top, top.contains(membership));
        int ben = -1;
        for (int i = 0; i < adapter.getCount() && ben < 0; i++)
            if (AppRun.describe(adapter.getView(i, null, community), "").contains(" followed You"))
                ben = i;
        assertTrue("Ben's follow notice shows", ben > 0);
        View reused = adapter.getView(ben, adapter.getView(0, null, community), community);
        View box = reused.findViewById(R.id.cbFollow);
        assertNotNull("the reused row has its follow box", box);
        assertTrue(AppRun.visibleUnder(reused, box));
    }

    /** A beginner (below the level that unlocks duets) who taps an invitation is told duets are locked; nothing opens. */
    @Test
    public void beginnerCannotAcceptDuetInvite() throws Exception {
        Store.User yara = ProfileTabTest.newUser("yara@example.test", "yara123", "Yara");
        noticeFromBen(yara, AppRun.server.store.userByEmail("ben@example.test"), "Slow Dance", "Reed", 21, "join me");
        MainActivity main = (MainActivity) ProfileTabTest.main("yara@example.test", "yara123");
        NotifyFragment notify = notifyTab(main);
        notify.getView().findViewById(R.id.radioDuet).performClick();
        AppRun.follow(main, 1500);
        row((ListView) notify.getView().findViewById(R.id.pullAndLoadDuetInvitations), "Ben", "join me").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));

        boolean warned = false;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            warned |= d.isShowing() && AppRun.describe(d.getWindow().getDecorView(), "").contains("\"" + main.getString(R.string.warning) + "\"");
        assertTrue("a warning shows", warned);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** A like that came three hours ago is still new (the config keeps notices new for 72 hours): its row is white, not the old-notice color. */
    @Test
    public void likeFromThreeHoursAgoIsStillNew() throws Exception {
        Store.User pia = ProfileTabTest.newUser("pia.stale@example.test", "pia123", "Pia");
        Store st = AppRun.server.store;
        long liked;
        synchronized (st) {
            liked = st.addRecord(pia.id, st.songs.keySet().iterator().next(), "Autumn Leaves Stale", "http://media.example/" + pia.id + ".m4a").id;
        }
        asBen("Action.php", "{\"type\":1,\"target_type\":\"Record\",\"target_id\":" + liked + "}");
        synchronized (st) {
            for (Store.Note n : st.notes)
                if (n.toUser == pia.id)
                    n.time -= 3 * 3600;
        }
        MainActivity main = (MainActivity) ProfileTabTest.main("pia.stale@example.test", "pia123");
        NotifyFragment notify = notifyTab(main);
        View cell = row((ListView) notify.getView().findViewById(R.id.pullAndLoadCom), "Ben", " liked Autumn Leaves Stale");
        View shown = cell;
        while (shown.getParent() != notify.getView().findViewById(R.id.pullAndLoadCom))
            shown = (View) shown.getParent();
        assertEquals(main.getResources().getColor(R.color.white),
                ((android.graphics.drawable.ColorDrawable) shown.getBackground()).getColor());
    }
}

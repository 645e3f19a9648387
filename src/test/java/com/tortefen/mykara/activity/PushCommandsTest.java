package com.tortefen.mykara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.cmh.history.CMHHistoryActivity;
import com.tortefen.mykara.notifications.ActivityEventDetail;
import com.tortefen.mykara.recorder.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.json.RoomHostPhone;
import app.json.SafeJsonObject;
import app.model2.Record;
import stubs.server.Store;

/** The screens the main screen opens for the command types a push or a deep link carries. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandsTest {
    static Intent nextStarted(MainActivity main) throws Exception {
        for (int i = 0; i < 30; i++) { // some commands fetch their target first
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null)
                return started;
        }
        return null;
    }

    @Test
    public void eachCommandTypeOpensItsScreen() throws Exception {
        ProfileTabTest.newUser("xena@example.test", "xena123", "Xena");
        Store st = AppRun.server.store;
        Store.Rec rec;
        Store.Event event;
        synchronized (st) {
            rec = st.addRecord(st.userByEmail("ben@example.test").id, st.addSong("Rain Song", "Cole"), "Rain Song", "http://media.example/rain.m4a");
            event = st.addEvent("Autumn Contest", false, 0);
        }
        MainActivity main = (MainActivity) ProfileTabTest.main("xena@example.test", "xena123");

        // 10: a record by id plays it
        assertTrue(main.processCommand(SafeJsonObject.fromJsonString("{\"type\":10,\"data\":\"" + rec.id + "\"}")));
        Intent started = nextStarted(main);
        assertNotNull(started);
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Rain Song", ((Record) PlayerActivity.pendingData).name);

        // 23: an event opens its detail screen
        main.processCommand(SafeJsonObject.fromJsonString("{\"type\":23,\"data\":{\"ID\":" + event.j.get("ID").getAsLong() + "}}"));
        started = nextStarted(main);
        assertNotNull(started);
        assertEquals(ActivityEventDetail.class.getName(), started.getComponent().getClassName());

        // 19: a show-request answer opens the request history
        main.processCommand(SafeJsonObject.fromJsonString("{\"type\":19,\"Message\":\"accepted\"}"));
        started = nextStarted(main);
        assertNotNull(started);
        assertEquals(CMHHistoryActivity.class.getName(), started.getComponent().getClassName());

        // 17: a new comment only lights the notifications dot
        assertTrue(main.processCommand(SafeJsonObject.fromJsonString("{\"type\":17,\"Message\":\"Ben commented\"}")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNotify).getVisibility());
        assertEquals(null, nextStarted(main));
    }

    /**
     * The payloads the push service makes of its other messages: a postcard (1) shows the card, a duet
     * invitation (6) and a VIP duet (14, Type 1) open the recording check on the record, a VIP song (14, Type 0)
     * its sing-type screen, a group message (15) the group's conversation, a chat notice (16) the inbox,
     * a room call (21, Room Type 42) the room.
     */
    @Test
    public void pushedCommandsOpenTheirScreens() throws Exception {
        Store.User yuki = ProfileTabTest.newUser("yuki@example.test", "yuki123", "Yuki");
        yuki.p.addProperty("Exps", 1_000_000); // past the duet and chat levels
        Store st = AppRun.server.store;
        Store.User ben = st.userByEmail("ben@example.test");
        Store.Rec rec;
        long songId, cardId;
        Store.Group choir = new Store.Group();
        synchronized (st) {
            songId = st.addSong("Wind Song", "Aeolus");
            rec = st.addRecord(ben.id, songId, "Wind Song", "http://media.example/wind.m4a");
            cardId = st.cards.get(0).get("ID").getAsLong();
            choir.id = st.newId();
            choir.admin = ben.id;
            choir.members.add(ben.id);
            choir.members.add(yuki.id);
            choir.j.addProperty("Name", "Choir");
            st.groups.put(choir.id, choir);
        }
        RoomHostPhone host = RoomHostPhone.open("Hugo", "");
        MainActivity main = (MainActivity) ProfileTabTest.main("yuki@example.test", "yuki123");

        String[][] cases = {
                {"{\"type\":1,\"Sender\":\"" + ben.id + "\",\"S_Name\":\"Ben\",\"CardID\":\"" + cardId + "\"}", "ShowCardActivity"},
                {"{\"type\":6,\"ID\":" + rec.id + ",\"Message\":\"Ben invites you to a duet\"}", "CheckMicroActivity"},
                {"{\"type\":14,\"Type\":1,\"ID\":" + rec.id + ",\"Title\":\"Wind Song\",\"Artist\":\"Aeolus\"}", "CheckMicroActivity"},
                {"{\"type\":14,\"Type\":0,\"ID\":" + songId + ",\"Title\":\"Wind Song\",\"Artist\":\"Aeolus\"}", "ActivityFragmentCarrier"},
                {"{\"type\":15,\"ID\":\"group_" + choir.id + "\",\"N\":\"Choir\",\"T\":1}", "ActivityChatConversation"},
                {"{\"type\":16}", "ActivityRecents"},
                {"{\"type\":21,\"Type\":42,\"ID\":" + host.roomId + "}", "MyRoomActivity"},
        };
        for (String[] c : cases) {
            assertTrue(c[0], main.processCommand(SafeJsonObject.fromJsonString(c[0])));
            Intent started = nextStarted(main);
            assertNotNull(c[0], started);
            assertEquals(c[0], c[1], started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        host.close();
    }
}

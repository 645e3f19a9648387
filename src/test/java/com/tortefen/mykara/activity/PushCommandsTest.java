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
}

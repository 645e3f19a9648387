/*
 * Checks that a shout-out booked on the stub server shows on another user's player screen. Anna
 * books the message for the first slot through a Message.php call, paying with a diamond balance
 * set beforehand. Ben then signs in, fetches the record list, opens the first record in
 * PlayerActivity, and the screen text must contain the message.
 */
package com.tortefen.mykara.cmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.recorder.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Record;
import app.model2.ServerApi2;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class CmhBannerTest {
    /** A booked shout-out scrolls over the player of a listener. */
    @Test
    public void bookedShoutOutShowsInPlayer() throws Exception {
        // Called before AppRun.server.store is read below.
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User anna = st.userByEmail("anna@example.test");
        st.setDiamonds(anna.id, 100);
        JsonObject book = new JsonObject(), message = new JsonObject();
        JsonArray slots = new JsonArray();
        // Only the first slot in the store's slot list is booked, by its ID.
        slots.add(st.slots.get(0).get("ID"));
        message.addProperty("Message", "Good morning, singers!");
        // The booking request carries type 2, Anna's id and token, the message object and the slot
        // array.
        book.addProperty("type", 2);
        book.addProperty("u_id", anna.id);
        book.addProperty("token", anna.token);
        book.add("message", message);
        book.add("slots", slots);
        // A Code of 1 in the reply is taken as an accepted booking.
        assertEquals(1, AppRun.server.call("Message.php", book).get("Code").getAsInt());

        Activity main = AppRun.signIn("ben@example.test", "ben123");
        AtomicReference<Vector<Record>> records = new AtomicReference<>();
        // The callback keeps only the list; the paging and error arguments are ignored.
        ServerApi2.fetchRecords(main, 0, (list, next, more, error) -> records.set(list));
        AppRun.follow(main, 2000);
        assertNotNull(records.get());
        // The first fetched record is opened, with null as the third argument.
        PlayerActivity.startWithRecord(main, records.get().get(0), null);
        Activity player = AppRun.follow(main, 3000);
        assertTrue(player instanceof PlayerActivity);
        String shown = AppRun.describe(player.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("Good morning, singers!"));
    }
}

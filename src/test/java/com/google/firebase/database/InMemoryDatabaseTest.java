package com.google.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Firebase Realtime Database stand-in: two users of one run see each other's writes. */
@RunWith(RobolectricTestRunner.class)
public class InMemoryDatabaseTest {

    private static Map<String, Object> message(String text, double time) {
        Map<String, Object> m = new HashMap<>();
        m.put("txt_data", text);
        m.put("time", time);
        m.put("type", 0);
        return m;
    }

    @Test
    public void pushedMessagesReachTheOtherUsersChildListenerInOrder() {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference().child("MyKara");
        final List<String> seen = new ArrayList<>();
        root.child("messages/1_2").orderByKey().limitToLast(40).addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot s, String prev) { seen.add((String) s.child("txt_data").getValue()); }
            public void onChildChanged(DataSnapshot s, String prev) { }
            public void onChildRemoved(DataSnapshot s) { }
            public void onChildMoved(DataSnapshot s, String prev) { }
            public void onCancelled(DatabaseError e) { }
        });
        final boolean[] done = new boolean[1];
        DatabaseReference sender = FirebaseDatabase.getInstance().getReference("MyKara/messages/1_2");
        sender.push().setValue(message("hello", 1.5), 1.5, (error, ref) -> done[0] = error == null);
        sender.push().setValue(message("how are you", 2.0), 2.0, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, seen.size());
        assertEquals("hello", seen.get(0));
        assertEquals("how are you", seen.get(1));
        assertTrue(done[0]);
    }

    @Test
    public void valueListenerSeesUpdatesAndOnDisconnectRunsWhenOffline() {
        DatabaseReference user = FirebaseDatabase.getInstance().getReference("MyKara/users/7");
        final List<Object> states = new ArrayList<>();
        user.child("state").addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { states.add(s.getValue()); }
            public void onCancelled(DatabaseError e) { }
        });
        Map<String, Object> update = new HashMap<>();
        update.put("state", true);
        update.put("username", "anna");
        user.updateChildren(update);
        user.child("state").onDisconnect().setValue(false);
        FirebaseDatabase.getInstance().goOffline();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(states.get(0));
        assertEquals(true, states.get(1));
        assertEquals(false, states.get(2));

        final Object[] name = new Object[1];
        user.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { name[0] = s.child("username").getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        user.removeValue();
        final boolean[] exists = {true};
        user.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { exists[0] = s.exists(); }
            public void onCancelled(DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("anna", name[0]);
        assertFalse(exists[0]);
    }
}

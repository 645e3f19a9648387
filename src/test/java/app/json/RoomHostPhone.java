package app.json;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.tortefen.livekara.myroompage.MyRoomAdapter;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;

import app.codec.CodecHelper;
import app.model2.Room;
import stubs.server.Store;

/** A host's phone in a live room: her room on the server and her raw signalling connection (shared by the room tests). */
public class RoomHostPhone {
    public long roomId;
    public Store.User owner;
    Socket host;
    BufferedReader fromHost;
    PrintStream out;
    int tx = 3;
    /** The last line heard by hears(). */
    public String heard;

    /** A host opens a room (on the server, with extra Room.php fields) and is in it on her own phone. */
    public static RoomHostPhone open(String hostName, String password, String... extra) throws Exception {
        AppRun.server();
        RoomHostPhone phone = new RoomHostPhone();
        phone.owner = AppRun.server.store.addUser(hostName.toLowerCase() + "14@example.test", "pw123", hostName);
        JsonObject make = new JsonObject();
        make.addProperty("type", 1);
        make.addProperty("u_id", phone.owner.id);
        make.addProperty("token", phone.owner.token);
        make.addProperty("name", hostName.toUpperCase() + "'S ROOM");
        make.addProperty("description", "Songs with coffee");
        make.addProperty("password", new CodecHelper().encode(password)); // as the app's form sends it (ServerApi.updateRoom)
        for (int i = 0; i + 1 < extra.length; i += 2)
            make.addProperty(extra[i], extra[i + 1]);
        JsonObject made = AppRun.server.call("Room.php", make);
        assertEquals(made.toString(), 1, made.get("Code").getAsInt());
        phone.roomId = made.get("Result").getAsJsonObject().get("ID").getAsLong();
        URI signal = URI.create(made.get("Result").getAsJsonObject().get("Url").getAsString());
        phone.host = new Socket(signal.getHost(), signal.getPort());
        phone.host.setSoTimeout(5000);
        phone.fromHost = new BufferedReader(new InputStreamReader(phone.host.getInputStream(), "UTF-8"));
        phone.out = new PrintStream(phone.host.getOutputStream(), true, "UTF-8");
        phone.out.println("{\"name\":\"connect\",\"tx\":1}");
        phone.out.println("{\"name\":\"client_command\",\"tx\":2,\"args\":[\"login\",{\"ID\":" + phone.owner.id + ",\"Username\":\"" + hostName + "\"}]}");
        // The host's phone joins with the room's own data (its settings, such as checking songs).
        phone.send("user_join", "{\"ID\":" + phone.roomId + ",\"Room\":" + made.get("Result") + "}");
        phone.hears("_result", "\"Users_Joined\""); // the server has her in the room
        return phone;
    }

    /** Another user's phone joins this room over its own signalling connection (a new user, name given). */
    public RoomHostPhone guest(String name) throws Exception {
        RoomHostPhone phone = new RoomHostPhone();
        phone.roomId = roomId;
        phone.owner = AppRun.server.store.addUser(name.toLowerCase() + "14@example.test", "pw123", name);
        URI signal = URI.create(AppRun.server.store.roomSignalUrl);
        phone.host = new Socket(signal.getHost(), signal.getPort());
        phone.host.setSoTimeout(5000);
        phone.fromHost = new BufferedReader(new InputStreamReader(phone.host.getInputStream(), "UTF-8"));
        phone.out = new PrintStream(phone.host.getOutputStream(), true, "UTF-8");
        phone.out.println("{\"name\":\"connect\",\"tx\":1}");
        phone.send("user_join", "{\"ID\":" + roomId + ",\"User\":{\"ID\":" + phone.owner.id + ",\"Username\":\"" + name + "\"}}");
        return phone;
    }

    /** The host's phone sends a client command. */
    public void send(String command, String params) {
        out.println("{\"name\":\"client_command\",\"tx\":" + (tx++) + ",\"args\":[\"" + command + "\"," + params + "]}");
    }

    /** Whether the host's phone hears a server command `name` whose line holds `text` (the line is kept in heard). */
    public boolean hears(String name, String text) throws Exception {
        String line;
        while ((line = fromHost.readLine()) != null)
            if (line.contains("\"" + name + "\"") && line.contains(text)) {
                heard = line;
                return true;
            }
        return false;
    }

    /** Closes the phone; the host's own waits until the server has taken her out of her room (Is_Master_On), or her room is gone. */
    public void close() throws Exception {
        host.close();
        Store.Room room = AppRun.server.store.rooms.get(roomId);
        for (int i = 0; i < 50 && room != null && room.owner == owner.id && room.masterOn; i++)
            AppRun.idle(200);
    }

    /** From the main screen, a user enters the room the way the room lists do, typing the password when asked. */
    public Activity enter(Activity main, String password) throws Exception {
        Room room = new Room();
        room.setId(roomId);
        RoomEntryManager.getInstance().joinRoom(room, main, null);
        Activity inRoom = AppRun.follow(main, 1500);
        if (password != null) {
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ask.findViewById(R.id.edt_password)).setText(password);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            inRoom = AppRun.follow(main, 4000);
        }
        AppRun.follow(inRoom, 3000);
        return inRoom;
    }

    /** The user leaves the room (back, OK) and is on the main screen again. */
    public static void leave(Activity inRoom, Activity main) throws Exception {
        inRoom.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        backTo(main);
    }

    /** From the song book's live rooms list, searches rooms by name; returns the search screen (an activity of its own). */
    public static Activity searchRooms(Activity main, String name) throws Exception {
        main.findViewById(R.id.joinLiveThumb).performClick();
        AppRun.follow(main, 2000);
        main.findViewById(R.id.btn_search).performClick();
        Activity found = AppRun.follow(main, 1500);
        EditText search = (EditText) AppRun.find(found.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.edt_search && v.isShown());
        search.setText(name);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return AppRun.follow(found, 2000);
    }

    /** From the song book's live rooms, the My room tab: its list (row 0: the user's own room, or the button creating one). */
    public static RecyclerView myRooms(Activity main) throws Exception {
        main.findViewById(R.id.joinLiveThumb).performClick();
        AppRun.follow(main, 2000);
        main.findViewById(R.id.tab_myroom).performClick();
        AppRun.follow(main, 1500);
        return AppRun.find(main.getWindow().getDecorView(), RecyclerView.class, v -> v.getAdapter() instanceof MyRoomAdapter);
    }

    /** The main screen, under another screen, comes back on screen (stopped, restarted). */
    public static void backTo(Activity main) throws Exception {
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnStop(main);
        device.callActivityOnRestart(main);
        device.callActivityOnStart(main);
        AppRun.follow(main, 2000);
    }

    /** The shown list row (RecyclerView child) holding a text view with exactly this text. */
    public static View row(View v, String text) {
        TextView shown = AppRun.find(v, TextView.class, t -> text.contentEquals(t.getText()) && rowOf(t) != null);
        return shown == null ? null : rowOf(shown);
    }

    /** The RecyclerView child holding v, or null. */
    static View rowOf(View v) {
        while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v.getParent() instanceof RecyclerView ? v : null;
    }
}

/*
 * Adds a JSON command channel on top of a3.b_2. sendCommand converts a SafeJsonObject argument
 * into z2 values, numbers the request with the incremented counter u, stores the callback under
 * that number in pendingCallbacks, and hands a "client_command" chunk to w. Incoming commands
 * reach the o override, which sends "_result" replies for "client_command" to the stored callback
 * and "server_command" messages to the RoomController, both converted back to SafeJsonObject and
 * delivered on the activity's UI thread. close clears the pending map and the activity, after
 * which o ignores every incoming command.
 */
package app.liveroom;

import android.app.Activity;
import android.util.Log;

import app.json.SafeJsonObject;
import app.util2.AppHelper;

import b3.d_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import z2.c_2;
import z2.g_2;
import z2.h_2;
import z2.i_2;

public class RtmpConnection extends a3.b_2 {

    /**
     * Gets the outcome of one sendCommand call: err is "Disconnected" with a null result when the
     * connection is down, or null with the converted reply when the matching _result arrives.
     */
    public interface CommandCallback {
        public void onResult(String err, SafeJsonObject result);
    }

    RoomController listener;
    /**
     * Used to post work to the UI thread; close sets it to null, which makes o return at once.
     */
    Activity activity;

    public RtmpConnection(Activity activity, RoomController listener, ug.a_2 rtmpListener) {
        super(rtmpListener);

        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Reads entries from b() and dispatches on value type: i_2 through d() as text, z2.b_2 as
     * boolean, g_2 as double, and z2.a_2 and h_2 by recursion; entries of any other type are left
     * out. Numbers always come back as doubles, so a g_2 holding 5 reads as 5.0.
     */
    private SafeJsonObject toJsonObject(h_2 obj) {

        SafeJsonObject json = new SafeJsonObject();

        Map<String, c_2> values = obj.b();

        for(Map.Entry<String, c_2> item : values.entrySet()) {
            String key = item.getKey();
            c_2 value = item.getValue();

            if (value instanceof i_2) {
                String prop = ((i_2)value).d();
                json.putSafe(prop, key);
            }
            else if (value instanceof z2.b_2) {
                boolean prop = (((z2.b_2)value).b());
                json.putSafe(prop, key);
            }
            else if (value instanceof g_2) {
                double prop = ((g_2)value).b();
                json.putSafe(prop, key);
            }
            else if (value instanceof z2.a_2) {
                z2.a_2 subValue = (z2.a_2)value;
                JSONArray arr = toJsonArray(subValue);
                json.putValue(key, arr);
            }
            else if (value instanceof h_2){
                h_2 subValue = (h_2)value;
                SafeJsonObject jsObj = toJsonObject(subValue);
                json.putValue(key, jsObj);
            }
        }

        return json;
    }

    /**
     * Converts each key's value with toAmfValue, falling back to its text, and stores it under the
     * same key in log, which is what gets returned. A key whose conversion throws, such as one
     * with a null value, is printed and skipped so the remaining keys still go through.
     */
    private h_2 toAmfObject(SafeJsonObject subJsValue) {
        h_2 obj = new h_2();
        Iterator<?> keys = subJsValue.keys();

        h_2 log = new h_2();

        while (keys.hasNext()) {
            try {
                String key = (String) keys.next();
                Object value = subJsValue.get(key);

                c_2 subValue = toAmfValue(value);

                if (subValue == null) {
                    subValue = new i_2(value.toString(), false);
                }

                log.g(key, subValue);

                if (value instanceof Integer) {
                    obj.e(key, (int) value);
                }
                else if (value instanceof Long) {
                    obj.d(key, (long)value);
                }
                else if (value instanceof Float) {
                    obj.d(key, (float)value);
                }
                else if (value instanceof Double) {
                    obj.d(key, (double)value);
                }
                else if (value instanceof Boolean) {
                    obj.e(key, (boolean)value ? 1 : 0);
                }
                else if (value instanceof String) {
                    obj.f(key, (String)value);
                }
                else if (value instanceof JSONArray) {
                    obj.f(key, value.toString());
                }
                else if (value instanceof SafeJsonObject) {
                    subValue = toAmfObject((SafeJsonObject) value);
                    obj.g(key, subValue);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        AppHelper.log("---");

        return log;
    }


    /**
     * Returns an empty object when the argument list is null or too short. An h_2 argument is
     * converted directly; any other value is wrapped under "value", so an i_2 whose d() is "ok"
     * yields {"value":"ok"}.
     */
    private SafeJsonObject getArgumentObject(d_2 cmd, int index) {

        List<c_2> values = cmd.i();

        SafeJsonObject json = new SafeJsonObject();

        if (values != null && values.size() > index) {
            c_2 value = values.get(index);
            if (value instanceof h_2)
                json = toJsonObject((h_2)value);
            else {
                h_2 wrapper = new h_2();
                wrapper.g("value", value);
                json = toJsonObject(wrapper);
            }
        }

        return json;
    }

    /**
     * Every numeric type becomes g_2, Boolean becomes g_2 of 1 or 0, strings become i_2, JSONArray
     * and ArrayList become z2.a_2 by recursion, and SafeJsonObject goes through toAmfObject.
     * Anything else becomes i_2 of its toString, so a null value throws here.
     */
    private c_2 toAmfValue(Object value) {

        c_2 result;

        if (value instanceof Integer) {
            result = new g_2((int)value);
        }
        else if (value instanceof Long) {
            result = new g_2((long)value);
        }
        else if (value instanceof Float) {
            result = new g_2((float)value);
        }
        else if (value instanceof Double) {
            result = new g_2((double)value);
        }
        else if (value instanceof Boolean) {
            double val = (boolean)value ? 1 : 0;
            result = new g_2(val);
        }
        else if (value instanceof String) {
            result = new i_2(value.toString(), false);
        }
        else if (value instanceof JSONArray) {
            z2.a_2 items = new z2.a_2();
            result = items;
            JSONArray array = (JSONArray)value;
            for(int i = 0; i < array.length(); i++)
            {
                try {
                    items.b(toAmfValue(array.get(i)));
                }
                catch (Throwable e) {
                    // unconvertible items are skipped
                }
            }
        }
        else if (value instanceof ArrayList) {
            ArrayList array = (ArrayList)value;
            z2.a_2 items = new z2.a_2();
            result = items;
            // An element that throws is dropped and later ones shift down, so a list of 1, null, 2
            // yields two items.
            for(int i = 0; i < array.size(); i++)
            {
                try {
                    items.b(toAmfValue(array.get(i)));
                }
                catch (Throwable e) {
                    // unconvertible items are skipped
                }
            }
        }
        else if (value instanceof SafeJsonObject) {
            result = toAmfObject((SafeJsonObject)value);
        }
        else
            result = new i_2(value.toString(), false);

        return result;
    }

    /**
     * Reads items from c() in order and converts the same types as toJsonObject; items of any
     * other type are left out.
     */
    private JSONArray toJsonArray(z2.a_2 value) {

        List<c_2> arr = value.c();

        JSONArray result = new JSONArray();

        for(c_2 item : arr) {

            if (item instanceof i_2) {

                String val = ((i_2) item).d();
                result.put(val);
            }
            else if (item instanceof z2.b_2) {

                boolean val = ((z2.b_2 )item).b();
                result.put(val);
            }
            else if (item instanceof g_2) {

                double val = ((g_2) item).b();
                try {
                    result.put(val); // NaN or infinite values are rejected
                } catch (Throwable e) {

                }
            }
            else if (item instanceof h_2) {
                SafeJsonObject obj = toJsonObject((h_2) item);
                if (obj != null)
                    result.put(obj);
            }
            else if (item instanceof z2.a_2) {

                JSONArray arrObj = toJsonArray((z2.a_2) item);
                if (arrObj != null)
                    result.put(arrObj);
            }
        }


        return result;
    }

    /**
     * Uses cmd.m(), the number o treats as the transaction id, which is how a _result is
     * recognised as answering a client_command.
     */
    public String getCommandName(d_2 cmd) {
        return k.d(cmd.m());
    }

    public boolean isConnected() {
        return p;
    }


    /**
     * When disconnected, reports "Disconnected" at once and sends nothing. With a null command or
     * callback the chunk is still sent but nothing waits for its reply.
     */
    public void sendCommand(String command, SafeJsonObject argument, CommandCallback callback) {

        if (!isConnected()) {
            if (callback != null) {
                callback.onResult("Disconnected", null);
            }
            return;
        }

        // Incrementing before use gives each request a fresh id: after ids 1 and 2 the next call
        // uses 3, which o reads back through cmd.m().
        u = u + 1;

        if (command != null && callback != null)
            pendingCallbacks.put(u, callback);

        Log.d("VTRtmpConnection", "sendCommand(): Sending user control message");
        k.c(5);


        d_2 chunk = new d_2("client_command", u);
        chunk.b().j(t);

        h_2 obj = toAmfObject(argument);

        chunk.g(command);
        chunk.h(obj);
        w(chunk);
    }

    @Override
    public void close() {
        // Cleared first so sendCommand reports Disconnected from now on. The cleanup below runs
        // only on the first call: pending callbacks are dropped without being invoked; later calls
        // just reset p.
        p = false;

        if (pendingCallbacks != null) {
            pendingCallbacks.clear();
            pendingCallbacks = null;
            activity = null;
            super.close();
        }
    }

    /**
     * Filled by sendCommand and emptied as replies arrive; becomes null after close.
     */
    Map<Integer, CommandCallback> pendingCallbacks = new HashMap<>();

    @Override
    protected void o(d_2 cmd) {

        if (activity == null)
            return;

        boolean processed = false;
        String name = cmd.l();

        String commandName = getCommandName(cmd);

        // Result?
        if (pendingCallbacks != null) {
            if (name != null && name.equals("_result")) {
                if (commandName != null && commandName.equals("client_command")) {

                    processed = true;

                    // The callback stored by sendCommand is found by the reply's transaction id;
                    // the reply payload sits at argument index 2.
                    int transactionId = cmd.m();
                    CommandCallback callback = pendingCallbacks.get(transactionId);

                    final SafeJsonObject result = getArgumentObject(cmd, 2);

                    // Removed before the callback runs, so a second reply with the same id finds
                    // nothing and is consumed silently.
                    pendingCallbacks.remove(transactionId);

                    if (callback != null) {
                        // Callbacks always run on the UI thread, and an exception thrown by one is
                        // printed instead of leaving the runnable.
                        this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    callback.onResult(null, result);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
            else if (name != null && name.equals("server_command")) {
                // The payload is at index 2 and the command name at index 1; the name from
                // getCommandName is kept only when fewer than two arguments arrived.
                final SafeJsonObject result = getArgumentObject(cmd, 2);

                List<c_2> values = cmd.i();
                String srvCommand = commandName;

                if (values.size() > 1) {
                    c_2 value = values.get(1);
                    srvCommand = ((i_2) value).d();
                }

                final String srvCmd = srvCommand;

                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onCommand(srvCmd, result);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

                processed = true;
            }
        }

        // Anything not consumed above, such as results for other commands, goes to the parent's
        // handling.
        if (!processed)
            super.o(cmd);
    }
}

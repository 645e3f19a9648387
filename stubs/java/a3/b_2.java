// Stand-in for the RTMP client bundled in the app (obfuscated, not served). It keeps the client's
// invoke model (commands with transaction ids, AMF arguments, "_result"/"_error" replies matched by
// transaction id, commands pushed by the server) but carries each command as one line of JSON over
// TCP to the url's host and port (default 1935) instead of RTMP chunks:
// {"name": ..., "tx": ..., "stream": ..., "args": [...]}, AMF values as JSON values.
// connect() sends "connect" (transaction 1) with {app, tcUrl, user, password} and waits for its reply.
package a3;

import android.util.Log;

import b3.d_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import z2.a_2;
import z2.c_2;
import z2.f_2;
import z2.g_2;
import z2.h_2;
import z2.i_2;

public class b_2 {

    private static final String TAG = "RtmpClient";
    private static final int CONNECT_TRANSACTION = 1;

    /** Session state: the command names of the invokes still waiting for their reply. */
    public static class Session {
        private final Map<Integer, String> invoked = new HashMap<>();
        private int chunkStreamId = 3;

        synchronized void put(int transactionId, String name) {
            invoked.put(transactionId, name);
        }

        /** Takes the name of the command invoked with this transaction id (null when unknown). */
        public synchronized String d(int transactionId) {
            return invoked.remove(transactionId);
        }

        /** Selects the chunk stream the next messages go on. */
        public synchronized int c(int chunkStreamId) {
            this.chunkStreamId = chunkStreamId;
            return chunkStreamId;
        }
    }

    /** Connected (the connect command was accepted). */
    protected volatile boolean p;
    /** Transaction id counter. */
    protected int u = CONNECT_TRANSACTION;
    /** Message stream id. */
    protected int t;
    protected final Session k = new Session();

    private final ug.a_2 listener;
    private String user;
    private String password;
    private String url;
    private Socket socket;
    private OutputStream out;
    private CountDownLatch connectReply;
    private volatile boolean connectAccepted;

    public b_2(ug.a_2 listener) {
        this.listener = listener;
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Opens the link and sends connect; true once the server accepted it. */
    public boolean connect(String url) {
        this.url = url;
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            int port = uri.getPort() > 0 ? uri.getPort() : 1935;
            String path = uri.getPath() == null ? "" : uri.getPath();
            String app = path.startsWith("/") ? path.substring(1) : path;
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            synchronized (this) {
                socket = s;
                out = s.getOutputStream();
            }
            connectReply = new CountDownLatch(1);
            Thread reader = new Thread(() -> readLoop(s), "rtmp-reader");
            reader.setDaemon(true);
            reader.start();

            d_2 connect = new d_2("connect", CONNECT_TRANSACTION);
            h_2 args = new h_2();
            args.f("app", app);
            args.f("tcUrl", url);
            if (user != null) args.f("user", user);
            if (password != null) args.f("password", password);
            connect.h(args);
            w(connect);
            if (!connectReply.await(10, TimeUnit.SECONDS) || !connectAccepted) {
                closeSocket();
                return false;
            }
            t = 1;
            p = true;
            listener.onStreamStarted(new Stream(url));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "connect failed: " + e);
            closeSocket();
            return false;
        }
    }

    /** Sends one command. */
    protected void w(d_2 cmd) {
        k.put(cmd.m(), cmd.l());
        JSONObject msg = new JSONObject();
        try {
            msg.put("name", cmd.l());
            msg.put("tx", cmd.m());
            msg.put("stream", cmd.b().getMessageStreamId());
            JSONArray args = new JSONArray();
            for (c_2 v : cmd.i()) {
                args.put(toJson(v));
            }
            msg.put("args", args);
            byte[] line = (msg.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            synchronized (this) {
                if (out == null) throw new IOException("not connected");
                out.write(line);
                out.flush();
            }
        } catch (Exception e) {
            Log.w(TAG, "send failed: " + e);
            failed(e.toString());
        }
    }

    /** Handles an incoming invoke: the reply to connect; anything else is only logged. */
    protected void o(d_2 cmd) {
        String name = cmd.l();
        if (cmd.m() == CONNECT_TRANSACTION && ("_result".equals(name) || "_error".equals(name))) {
            connectAccepted = "_result".equals(name);
            if (connectReply != null) connectReply.countDown();
            return;
        }
        Log.d(TAG, "unhandled command " + name + " tx=" + cmd.m());
    }

    public void close() {
        p = false;
        boolean wasOpen = closeSocket();
        if (wasOpen && url != null) listener.onStreamStopped(new Stream(url));
    }

    private synchronized boolean closeSocket() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s == null) return false;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    private void failed(String cause) {
        boolean wasConnected = p;
        p = false;
        closeSocket();
        if (connectReply != null) connectReply.countDown();
        if (wasConnected) listener.onStreamError(new Stream(url), cause);
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject msg = new JSONObject(line);
                d_2 cmd = new d_2(msg.optString("name"), msg.optInt("tx"));
                cmd.b().j(msg.optInt("stream"));
                JSONArray args = msg.optJSONArray("args");
                if (args != null) {
                    for (int i = 0; i < args.length(); i++) {
                        cmd.h(fromJson(args.opt(i)));
                    }
                }
                try {
                    o(cmd);
                } catch (Throwable e) {
                    Log.w(TAG, "command handler failed", e);
                }
            }
            if (socket == s) failed("connection closed");
        } catch (Exception e) {
            if (socket == s) failed(e.toString());
        }
    }

    private static Object toJson(c_2 v) throws Exception {
        if (v == null || v instanceof f_2) return JSONObject.NULL;
        if (v instanceof h_2) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, c_2> e : ((h_2) v).b().entrySet()) {
                o.put(e.getKey(), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof a_2) {
            JSONArray a = new JSONArray();
            for (c_2 item : ((a_2) v).c()) a.put(toJson(item));
            return a;
        }
        Object plain = v.toPlain();
        return plain == null ? JSONObject.NULL : plain;
    }

    private static c_2 fromJson(Object v) {
        if (v == null || v == JSONObject.NULL) return new f_2();
        if (v instanceof String) return new i_2((String) v, false);
        if (v instanceof Boolean) return new z2.b_2((Boolean) v);
        if (v instanceof Number) return new g_2(((Number) v).doubleValue());
        if (v instanceof JSONObject) {
            h_2 o = new h_2();
            JSONObject j = (JSONObject) v;
            Iterator<String> keys = j.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                o.g(key, fromJson(j.opt(key)));
            }
            return o;
        }
        if (v instanceof JSONArray) {
            a_2 a = new a_2();
            JSONArray j = (JSONArray) v;
            for (int i = 0; i < j.length(); i++) a.b(fromJson(j.opt(i)));
            return a;
        }
        return new i_2(String.valueOf(v), false);
    }

}

// Stand-in for the RTMP publishing library's connection (not served): it opens a TCP link to the
// RTMP server named by the stream URL and reports the outcome to its listeners; no RTMP handshake
// is made and no media is sent.
package rtmp;

import android.net.Uri;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import connection.RtmpConnectionListener;

public class RtmpConnection {

    private final ArrayList<RtmpConnectionListener> listeners = new ArrayList<>();
    private String user;
    private String password;
    private Socket socket;

    public RtmpConnection(RtmpConnectionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setAuthorization(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Adds the listener of a stream that publishes over this connection. */
    public synchronized void addListener(RtmpConnectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Connects to the stream URL's server on a worker thread (default RTMP port 1935). */
    public void connect(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                int port = uri.getPort() > 0 ? uri.getPort() : 1935;
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(uri.getHost(), port), 5000);
                    synchronized (RtmpConnection.this) {
                        socket = s;
                    }
                } catch (IOException | IllegalArgumentException e) {
                    for (RtmpConnectionListener l : snapshot()) {
                        l.onConnectionFailedRtmp(RtmpConnection.this, e.getMessage());
                    }
                    return;
                }
                for (RtmpConnectionListener l : snapshot()) {
                    l.onAuthSuccessRtmp(RtmpConnection.this);
                    l.onConnectionSuccessRtmp(RtmpConnection.this);
                }
            }
        }).start();
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void close() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        for (RtmpConnectionListener l : snapshot()) {
            l.onDisconnectRtmp(this);
        }
    }

    private synchronized ArrayList<RtmpConnectionListener> snapshot() {
        return new ArrayList<>(listeners);
    }
}

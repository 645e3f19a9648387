// Stand-in for the RTMP publishing library's connection listener (not served).
package connection;

import rtmp.RtmpConnection;

public interface RtmpConnectionListener {
    void onConnectionSuccessRtmp(RtmpConnection conn);

    void onConnectionFailedRtmp(RtmpConnection conn, String reason);

    void onDisconnectRtmp(RtmpConnection conn);

    void onAuthErrorRtmp(RtmpConnection conn);

    void onAuthSuccessRtmp(RtmpConnection conn);
}

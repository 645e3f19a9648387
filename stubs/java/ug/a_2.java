// Stand-in for the RTMP client bundled in the app (obfuscated, not served): connection listener.
package ug;

import a3.Stream;

public interface a_2 {
    void onStreamError(Stream stream, String cause);

    void onStreamStarted(Stream stream);

    void onStreamStopped(Stream stream);

    void onStreamPaused(Stream stream);

    void onStreamResumed(Stream stream);
}

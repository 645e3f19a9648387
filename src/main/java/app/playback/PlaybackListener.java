/*
 * Callbacks for playback changes; in this package, PlaybackController sends onStopped, and
 * VirtualSelfiePlayer sends onPlaying, onPaused, onFinished and onSyncComplete.
 */
package app.playback;

public interface PlaybackListener {

    void onPlaying(Object player);
    void onPaused(Object player);
    void onStopped(Object player);
    void onError(Object player, String error);

    void onReady(Object player);
    void onBuffering(Object player);

    void onTrackToggled(Object player, boolean currentState);

    void onPositionChanged(Object player, double elapsedTime);
    void onFinished();
    void onSyncComplete();
}

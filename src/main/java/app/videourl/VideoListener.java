/*
 * Receives the outcome of VideoLinkDetector, always posted through its Handler from finish.
 */
package app.videourl;

public interface VideoListener
{
    void onVideoReady(VideoInfo data);
    void onVideoError(VideoInfo data, String message, int state);
}

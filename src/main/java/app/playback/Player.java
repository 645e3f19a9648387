/*
 * Contract for anything PlaybackController drives together: status queries, a clock in seconds,
 * seeking, lifecycle calls, and setSyncWindow, which marks an expected state change for a time
 * window.
 */
package app.playback;

public interface Player {
    boolean hasError();
    String getErrorString();

    boolean isBuffered();
    boolean isBuffering();
    boolean isStopped();
    boolean isRunning();
    boolean isPausing();

    float getElapsedTimeInSeconds();
    float getDurationInSeconds();

    void seekToSeconds(float seconds);

    void resume();
    void start();
    void pause();
    void stop();
    void release();
    void destroy();

    void setSyncWindow(int state, int durationInMs);

    String name();
}

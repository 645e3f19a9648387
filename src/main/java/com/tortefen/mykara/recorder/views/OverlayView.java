package com.tortefen.mykara.recorder.views;

/**
 * The on-screen controls PlaybackController drives: its play state and the progress of the
 * master player.
 */
public interface OverlayView {
    void setState(int state);

    int getState();

    void setProgress(float position, float duration);
}

package app.audio2;

/**
 * Receives the progress and state of a player (RecordControlPanel shows them).
 */
public interface PlayerListener {
    void onProgress(float position, float duration);

    void onStateChanged(int newState);

    int getState();
}

/*
 * Base state for a player: volume, progress, duration and an index shared with subclasses, plus
 * the playback listener and overlay view given at construction; only progress has a getter here
 * and only volume a setter.
 */
package app.audio2;

import app.playback.PlaybackListener;
import com.tortefen.mykara.recorder.views.OverlayView;
import app.util2.AppHelper;

public abstract class AbstractPlayer {
    protected float volume;
    protected float progress;
    protected float duration;
    protected int index;
    protected PlaybackListener playerModel;
    protected OverlayView playerListener;

    public float getProgress() {
        return progress;
    }

    public AbstractPlayer(PlaybackListener playerModel, OverlayView playerListener) {
        this.playerListener = playerListener;
        AppHelper.logError("playerListener = playerListener");
        this.playerModel = playerModel;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

}

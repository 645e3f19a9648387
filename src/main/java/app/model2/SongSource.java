package app.model2;

import android.view.MotionEvent;

/**
 * Receives the touch events of a song list so the host can slide its header with the drag.
 * Returns true when the event was used.
 */
public interface SongSource {
    boolean onTouch(MotionEvent event);
}

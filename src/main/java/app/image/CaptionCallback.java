package app.image;

/**
 * Receives the cover image URL that a record resolved (null when none could be loaded).
 */
public interface CaptionCallback {
    void onResult(String url);
}

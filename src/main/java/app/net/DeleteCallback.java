package app.net;

/**
 * Told when deleting an uploaded object has finished; error is null on success.
 */
public interface DeleteCallback {
    void onDeleted(String error);
}

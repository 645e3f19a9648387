package app.callback;

import app.model2.Record;

/**
 * Told by the song menu when it changed the record it was opened for (e.g. made it public), so
 * the caller can update its row.
 */
public interface SongCallback {
    void onRecordPublished(Record record);
}

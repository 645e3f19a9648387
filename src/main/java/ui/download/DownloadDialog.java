/*
 * Contract for dialogs that download a song and can be dismissed.
 */
package ui.download;

import app.model2.Song;

public interface DownloadDialog {
    public void show(Song song);
    public void dismiss();
}

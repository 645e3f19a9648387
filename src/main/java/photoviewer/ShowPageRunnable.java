/*
 * Runs on the pager's handler after a download and shows the page only if the pager still has the
 * same URL and index, so a download that finishes after the user has paged away does nothing.
 */
package photoviewer;

class ShowPageRunnable implements Runnable {
    final ImageLoadCallback callback;

    ShowPageRunnable(ImageLoadCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        String curKey = this.callback.pager.currentPath;
        if(curKey != null && curKey.equals(this.callback.path)) {
            if(this.callback.index == this.callback.pager.currentIndex) {
                this.callback.pager.showPage(this.callback.pager.currentIndex);
            }
        }
    }
}

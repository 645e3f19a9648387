/*
 * Runs on a Handler and passes the record's cachedImageUrl, which ImageLoadListener sets just
 * before posting this task, to the listener's caption callback.
 */
package app.model2;

class CallbackRunnable implements Runnable {

    final ImageLoadListener listener;

    CallbackRunnable(final ImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.captionCallback.onResult(listener.record.cachedImageUrl);
    }
}

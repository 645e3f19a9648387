/*
 * Retries a record's cover load, using its retry count, already advanced by the failed attempt, as
 * the next candidate index.
 */
package app.model2;

class RetryRunnable implements Runnable {

    final ImageLoadListener listener;

    RetryRunnable(final ImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.record.loadImage(listener.record.imageRetryCount, listener.captionCallback, listener.view);
    }
}

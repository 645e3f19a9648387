/*
 * Runs a Runnable on a thread while keeping a static count of how many such threads are running,
 * and logs the count when each one starts and ends.
 */
package app.util;

import app.util2.AppHelper;

public class CountingThread extends Thread {
    static int threadCount;
    Runnable target;

    public CountingThread(Runnable target) {
        this.target = target;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void run() {
        int count;
        // The class lock guards the shared counter, and the logged value is the one read inside
        // the lock.
        synchronized (CountingThread.class) {
            count = ++threadCount;
        }
        AppHelper.logError("MyKaraThreadCount=" + count);
        try {
            target.run();
        } finally {
            // The decrement runs whether target returns normally or throws.
            synchronized (CountingThread.class) {
                count = --threadCount;
            }
            AppHelper.logError("MyKaraThreadCount=" + count);
        }
    }
}

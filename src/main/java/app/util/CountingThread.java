package app.util;

import app.util2.AppHelper;

/**
 * Thread that logs a shared running count before and after running its target.
 */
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
        threadCount++;
        AppHelper.logError("MyKaraThreadCount=" + threadCount);
        target.run();
        // The decrement runs only if target returns normally. An exception skips it.
        threadCount--;
        AppHelper.logError("MyKaraThreadCount=" + threadCount);
    }
}

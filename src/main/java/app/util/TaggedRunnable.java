/*
 * Pairs a Runnable with a tag string; run only calls the target, and the tag is just stored.
 */
package app.util;

public class TaggedRunnable implements Runnable {

    String tag;
    Runnable target;

    public TaggedRunnable(String tag, Runnable target) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public void run() {
        target.run();
    }
}

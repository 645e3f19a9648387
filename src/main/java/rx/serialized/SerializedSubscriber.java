/*
 * Lets several threads signal one downstream Subscriber while it receives the calls one at a time.
 * The thread that sets emitting delivers directly, and threads arriving meanwhile append
 * NotificationLite entries to a queue. The emitting thread drains that queue after its own call.
 * The volatile done flag gives a lock-free early exit once a terminal signal is taken, and
 * requests and cancellation pass straight through to the upstream Subscription.
 */
package rx.serialized;

import io.reactivex.internal.subscriptions.SubscriptionHelper;

import io.reactivex.internal.util.AppendOnlyLinkedArrayList;
import io.reactivex.internal.util.NotificationLite;

import io.reactivex.plugins.RxJavaPlugins;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Serializes access to the onNext, onError and onComplete methods of a
 * Subscriber.
 *
 * @param <T> the value type
 */
public final class SerializedSubscriber<T> implements Subscriber<T>, Subscription {
    final Subscriber<? super T> actual;
    final boolean delayError;

    /**
     * Set once in onSubscribe. request, cancel and the null branch of onNext assume it is
     * non-null.
     */
    Subscription upstream;

    /**
     * Guarded by this; true while one thread owns delivery to actual.
     */
    boolean emitting;
    AppendOnlyLinkedArrayList<Object> queue;
    volatile boolean done;

    public SerializedSubscriber(Subscriber<? super T> actual) {
        this(actual, false);
    }

    public SerializedSubscriber(Subscriber<? super T> actual, boolean delayError) {
        this.actual = actual;
        this.delayError = delayError;
    }

    @Override
    public void onSubscribe(Subscription s) {
        // validate rejects a second or a null subscription, so only the first Subscription is
        // kept. actual then receives this wrapper, so its requests and cancels pass through here.
        if (SubscriptionHelper.validate(this.upstream, s)) {
            this.upstream = s;

            actual.onSubscribe(this);
        }
    }

    @Override
    public void onNext(T t) {
        if (done) {
            return;
        }

        // A null value cancels upstream and is turned into an error.
        if (t == null) {
            upstream.cancel();
            onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }

        synchronized (this) {
            if (done) {
                return;
            }
            // Another thread is delivering, so the value is queued for it. The queue is created
            // lazily, in chunks of four.
            if (emitting) {
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList<Object>(4);
                    queue = q;
                }
                q.add(NotificationLite.next(t));
                return;
            }
            emitting = true;
        }

        // Delivered outside the lock, so callers that only need to queue are not held up while
        // actual runs.
        actual.onNext(t);
        drainQueue();
    }

    @Override
    public void onError(Throwable t) {
        // An error that arrives after termination cannot go downstream, so it is routed to the
        // global RxJavaPlugins handler.
        if (done) {
            RxJavaPlugins.onError(t);
            return;
        } else {
            boolean reportError;
            synchronized (this) {
                if (done) {
                    reportError = true;
                } else {
                    if (emitting) {
                        done = true;
                        AppendOnlyLinkedArrayList<Object> q = queue;
                        if (q == null) {
                            q = new AppendOnlyLinkedArrayList<Object>(4);
                            queue = q;
                        }
                        Object err = NotificationLite.error(t);
                        // With delayError the error waits behind values already queued. Otherwise
                        // setFirst puts it in the first slot, so the drain meets it first and
                        // stops, dropping the queued values.
                        if (delayError) {
                            q.add(err);
                        } else {
                            q.setFirst(err);
                        }
                        return;
                    }
                    // Claims delivery and marks termination together, so no later signal reaches
                    // actual.
                    done = true;
                    emitting = true;
                    reportError = false;
                }
            }
            if (reportError) {
                RxJavaPlugins.onError(t);
                return;
            }
            actual.onError(t);
        }
    }

    @Override
    public void onComplete() {
        if (done) {
            return;
        }
        synchronized (this) {
            if (done) {
                return;
            }
            // A completion that arrives during another thread's delivery is queued and delivered
            // by that thread's drain.
            if (emitting) {
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList<Object>(4);
                    queue = q;
                }
                q.add(NotificationLite.complete());
                return;
            }
            done = true;
            emitting = true;
        }

        actual.onComplete();
    }

    @Override
    public void request(long n) {
        upstream.request(n);
    }

    @Override
    public void cancel() {
        upstream.cancel();
    }

    /**
     * Loops until all notifications in the queue have been processed
     * or a terminal one was delivered.
     */
    void drainQueue() {
        AppendOnlyLinkedArrayList<Object> q;
        // Each pass swaps the whole queue out under the lock and delivers it outside the lock.
        // emitting is cleared only when a pass finds no queue, so signals arriving during delivery
        // are still picked up.
        for (; ; ) {
            synchronized (this) {
                q = queue;
                if (q == null) {
                    emitting = false;
                    return;
                }
                queue = null;
            }
            // accept returns true after delivering a terminal notification. Returning without
            // clearing emitting keeps any later signal queued, so it is never delivered.
            if (q.accept(actual)) {
                return;
            }
        }
    }
}

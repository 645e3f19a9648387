/*
 * Single-method callback that reports a completed operation without any result value.
 */
package app.event3;

public interface SuccessCallback {
    void onSuccess();
}

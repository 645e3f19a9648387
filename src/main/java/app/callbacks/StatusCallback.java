/*
 * Contract for a listener that receives an integer status and an optional string payload.
 */
package app.callbacks;

public interface StatusCallback {
    void onStatus(int result, String data);
}

/*
 * Contract for a listener that receives the calling object, an integer result code and an untyped
 * result value.
 */
package app.callbacks;

public interface ResultCallback {
    void onResult(Object caller, int resultCode, Object result);
}

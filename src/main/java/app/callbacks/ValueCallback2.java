/*
 * Contract for a listener that receives an integer argument together with an untyped result
 * object.
 */
package app.callbacks;

public interface ValueCallback2 {
    void onValue(int arg, Object result);
}

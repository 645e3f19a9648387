/*
 * Checked exception carrying an integer status code and no message.
 */
package app.dialog;

public final class StatusException extends Exception {
    public final int statusCode;

    public StatusException(int i) {
        this.statusCode = i;
    }
}

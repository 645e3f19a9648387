package app.billing;

/**
 * Told when a subscription update is sent to the server (onSuccess) and when the server has
 * answered (onResult).
 */
public interface BillingCallback {
    void onSuccess();

    void onResult(boolean success, String errorMsg);
}

/*
 * Base for sign-in handlers: each subclass reports its outcome through the protected listener,
 * which setListener or a subclass constructor assigns.
 */
package app.auth;

public abstract class AuthHandler {

    protected LoginListener listener;

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public interface LoginListener {
        void onLoginSuccess(FbProfile profile);

        void onLoginCancel();

        void onLoginError(String message);
    }
}

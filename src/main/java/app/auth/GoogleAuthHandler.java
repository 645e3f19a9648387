/*
 * Runs Google sign-in and reports the account to the listener as an FbProfile tagged "google".
 * startSignIn builds a client that also asks for email, then either reports success at once from
 * the last signed-in account or launches the sign-in screen with request code 2001. The hosting
 * activity must forward its onActivityResult calls here. Only results with that code are handled:
 * OK yields a profile or an ApiException error, and any other result code yields a generic error.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleAuthHandler extends AuthHandler {
    GoogleSignInClient client;
    final String logTag = getClass().getName();

    Activity activity;

    public GoogleAuthHandler(Activity activity, LoginListener listener) {
        this.activity = activity;
        setListener(listener);
    }


    /**
     * The display name, email and id are copied from the account as returned; this method adds no
     * defaults.
     */
    private FbProfile buildResult(GoogleSignInAccount signInAccount) {
        FbProfile profile = new FbProfile();
        profile.name = signInAccount.getDisplayName();
        profile.email = signInAccount.getEmail();
        profile.id = signInAccount.getId();
        profile.provider = "google";
        return profile;
    }

    /**
     * Starts the sign-in process and initializes the sign-in client.
     */
    public void startSignIn() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                        .build();
        // The client is kept in a field and rebuilt on every startSignIn call.
        client = GoogleSignIn.getClient(activity, signInOptions);

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);

        // An account object with no underlying Account is treated like no account, so the
        // interactive sign-in runs.
        if (signInAccount == null || signInAccount.getAccount() == null) {
            Intent signingIntent = client.getSignInIntent();
            activity.startActivityForResult(signingIntent, 2001);
        } else {
            listener.onLoginSuccess(buildResult(signInAccount));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This code must match the one passed to startActivityForResult; results with other codes
        // are ignored, so the activity can forward all of them.
        if (requestCode == 2001) {
            // -1 is Activity.RESULT_OK; cancelling or any other outcome goes to the generic error
            // branch.
            if (resultCode == -1) {
                Task<GoogleSignInAccount> getAccountTask =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    final GoogleSignInAccount signInAccount = getAccountTask.getResult(ApiException.class);

                    // If the task yields a null account, the listener is not called at all.
                    if (signInAccount != null) {

                        FbProfile profile = buildResult(signInAccount);

                        listener.onLoginSuccess(profile);
                    }
                } catch (ApiException exception) {
                    listener.onLoginError(exception.getMessage());
                }
            } else {
                listener.onLoginError("Google Signin error!");
            }
        }
    }


    public void signOut() {
    }
}

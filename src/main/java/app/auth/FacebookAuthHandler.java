/*
 * Runs a Facebook login and turns its result into an FbProfile for the listener. logIn starts the
 * SDK login, and the constructor registers this object as the callback on the shared LoginManager,
 * so the SDK calls onSuccess, onCancel or onError. The hosting activity has to pass its activity
 * results to the manager that getCallbackManager returns for those callbacks to fire. onSuccess
 * then sends an asynchronous Graph "me" request, and deliverResult picks success or error
 * depending on whether an id came back.
 */
package app.auth;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthHandler extends AuthHandler implements FacebookCallback<LoginResult> {

    public final String logTag = getClass().getName();
    final String type = "image";
    final int maxSize = 12 * 1024 * 1024;
    Activity activity;
    CallbackManager callbackManager;
    LoginManager loginManager;


    /**
     * The listener must be set before any login result arrives, because every callback and
     * deliverResult call it without a null check.
     */
    public FacebookAuthHandler(Activity activity, LoginListener listener) {
        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, this);
        setListener(listener);

    }

    //Checking for Facebook account is already logged in or not
    public static boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached token that has expired counts as logged out, so callers see false and can start
        // a new logIn.
        return accessToken != null && !accessToken.isExpired();

    }

    //logout current logged in account
    public static void signOutFacebook() {
        LoginManager.getInstance().logOut();
    }


    /**
     * Success needs a non-empty id. If "id" was absent or reading it threw, id stays "", so the
     * fresh session is logged out and the listener gets an error instead of a profile with no id.
     */
    private void deliverResult(String finalName, String finalEmail, String id) {
        FbProfile profile = new FbProfile();
        profile.name = finalName;
        profile.email = finalEmail;
        profile.id = id;
        profile.provider = "facebook";

        if (id != null && id.length() != 0) {
            listener.onLoginSuccess(profile);
        } else {
            logOut();
            listener.onLoginError("Error while login Facebook, please try again!");
        }
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    //get callbackManager
    public CallbackManager getCallbackManagerInstance() {
        return callbackManager;
    }


    //log in with read permissions for profile and email
    public void logIn() {
        loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }


    //call this method if you want to log out
    public void logOut() {
        loginManager.logOut();
    }


    //override method of FacebookCallback
    @Override
    public void onSuccess(LoginResult loginResult) {

        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject result, GraphResponse response) {
                // Defaults are empty strings, so a missing name or email reaches the profile as ""
                // rather than null.
                String email = "", name = "";
                String id = "";

                try {
                    name = "";
                    if (result.has("id")) {
                        id = (String) result.get("id");
                    }

                    if (result.has("name")) {
                        name = result.getString("name");
                    }
                    if (result.has("email")) {
                        email = result.getString("email");
                    }
                } catch (JSONException e) {
                    Log.e(logTag, e.getMessage());
                } catch (Throwable e) {
                    Log.e(logTag, e.getMessage());
                }

                deliverResult(name, email, id);
            }
        });

        Bundle parameters = new Bundle();
        // Only name and email are requested as fields; the callback still reads "id" from the
        // result.
        parameters.putString("fields", "name, email");
        request.setParameters(parameters);
        // This returns right away, and the listener is told later from onCompleted, not from
        // onSuccess itself.
        request.executeAsync();
    }


    //override method of FacebookCallback
    @Override
    public void onCancel() {
        listener.onLoginCancel();
    }


    //override method of FacebookCallback
    @Override
    public void onError(FacebookException error) {
        Log.e(logTag, error.getMessage());
        // The SDK error text is logged and also passed unchanged to the listener.
        listener.onLoginError(error.getMessage());
    }

}

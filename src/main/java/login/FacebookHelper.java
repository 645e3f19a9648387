/*
 * Wraps Facebook login and the friends Graph request for an Activity. A static FbProfile is shared
 * by all instances: each successful login stores it, and login returns it at once while an access
 * token exists, skipping the login flow. login and bindLoginButton each create a new
 * FacebookAuthHandler, and onActivityResult2 must be called from the activity's onActivityResult
 * so the latest handler's callback manager receives the login result.
 */
package login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.LoginButton;
import com.tortefen.mykara.R;

import app.auth.AuthHandler;
import app.auth.FacebookAuthHandler;
import app.auth.FbProfile;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {
    /**
     * Shared by all instances; cleared only by clearProfileCache.
     */
    static FbProfile profile;
    LoginCallback callback;
    Activity activity;
    FacebookAuthHandler loginManager;

    public FacebookHelper(Activity activity) {
        this.activity = activity;
    }

    public static void clearProfileCache() {
        profile = null;
    }

    public void loadFriends(final LoginCallback callback) {
        // The callback is stored in a field. Each request reports to the callback passed with it.
        this.callback = callback;

        // Runs asynchronously and reports to the callback passed with this call, not to the field.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                        // Graph errors go to onError with the SDK's message.
                        if (response.getError() != null) {
                            String msg = response.getError().getErrorMessage();
                            callback.onError(msg);
                        } else {
                            try {
                                // Parse the list
                                ArrayList<String> myFriendIds = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = (JSONObject) jsonArray.get(i);
                                    String id = jo.getString("id");

                                    // Entries with an empty id are dropped.
                                    if (id != null && id.length() > 0) {
                                        myFriendIds.add(id);
                                    }
                                }
                                callback.onFriendsLoaded(myFriendIds);
                            } catch (Throwable th) {
                                // A parse failure is only printed, so the callback receives
                                // neither onFriendsLoaded nor onError.
                                th.printStackTrace();
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Asks only for the id and name of each friend.
        parameters.putString("fields", "id, name");
        request.setParameters(parameters);
        request.executeAsync();
    }


    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void login(AuthHandler.LoginListener listener) {
        if (NetworkUtils.isNetworkAvailable(activity)) {

            // Both checks are needed: after logout the token is null, so a cached profile is not
            // returned.
            if (isLoggedIn() && profile != null) {
                // already have profile
                listener.onLoginSuccess(profile);
                return;
            }


            loginManager = new FacebookAuthHandler(activity, new AuthHandler.LoginListener() {
                @Override
                public void onLoginSuccess(FbProfile fbProfile) {
                    profile = fbProfile;
                    listener.onLoginSuccess(profile);
                }

                @Override
                public void onLoginCancel() {
                    listener.onLoginCancel();
                }

                @Override
                public void onLoginError(String message) {
                    listener.onLoginError(message);
                }
            });

            loginManager.logIn();
        } else {
            // Offline, no listener method is called; only a toast is shown.
            ToastHelper.showSuccessToast(activity, activity.getResources().getString(R.string.internet_offline));
        }
    }

    public void logout() {
        try {
            // Only the token is cleared; the cached profile stays until clearProfileCache.
            AccessToken.setCurrentAccessToken(null);
        } catch (Throwable ex) {}
    }

    public void onActivityResult2(int requestCode, int resultCode, Intent data){
        // Results that arrive before any login handler exists are dropped.
        if(loginManager != null)
            loginManager.getCallbackManagerInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void bindLoginButton(LoginButton button, final AuthHandler.LoginListener listener) {
        // create facebook login
        loginManager = new FacebookAuthHandler(activity, new AuthHandler.LoginListener() {
            @Override
            public void onLoginSuccess(FbProfile fbProfile) {
                profile = fbProfile;
                listener.onLoginSuccess(profile);
            }

            @Override
            public void onLoginCancel() {
                listener.onLoginCancel();
            }

            @Override
            public void onLoginError(String message) {
                listener.onLoginError(message);
            }
        });

        // register callback
        button.registerCallback(loginManager.getCallbackManager(), loginManager);
    }
}

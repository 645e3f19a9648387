/*
 * Serves as the launch screen. It checks connectivity, turns any deep link or push payload in the
 * launch intent into MainActivity.pendingCommand, gets storage permissions and initializes
 * AppConfig. It then routes to the main screen, language setup, login or an upgrade dialog.
 * Control runs from refreshConnectionView to ensurePermissions (or the permission result), then
 * loadAppConfig, then routeByLoginState, and on to goToMain, verifySocialSession or
 * delayedLoginRedirect. startTime, set in onCreate, lets delayedLoginRedirect keep the splash up
 * for a minimum time. Social sign-in results arrive through the LoginListener methods, which call
 * startSocialLogin and finish in loginCallback.
 */
package com.tortefen.mykara.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;

import app.auth.AuthHandler;
import app.auth.FacebookAuthHandler;
import app.auth.FbProfile;
import app.codec.CodecHelper;
import app.json.SafeJsonObject;
import app.model2.BaseModel;
import app.model2.ServerApi;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.AppPreferences;
import app.util.NetworkUtils;
import app.util.SpannableTextBuilder;
import app.util.ToastHelper;
import app.util2.AppHelper;

import app.account.UserAccount;

import com.dd.plist.NSNumber;

import java.io.File;
import java.util.List;

public class SplashActivity extends BaseActivity implements AuthHandler.LoginListener {
    /**
     * Wall-clock time taken in onCreate; delayedLoginRedirect measures the minimum splash time
     * from it.
     */
    long startTime;
    ImageView splashImage;
    View offlineView;
    Button refreshButton;
    /**
     * Command built by handleIntent from the launch intent; each handled case also copies it into
     * MainActivity.pendingCommand.
     */
    SafeJsonObject pendingData = null;
    /**
     * Checked together by hasPermissions; onRequestPermissionsResult expects exactly these two
     * results, in this order.
     */
    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int REQUEST_PERMISSIONS_RESULT_CODE = 1003;


    /**
     * Passed to signIn by startSocialLogin. In onError a null error counts as success: the account
     * is saved and the splash finishes. The user then goes to language selection when the profile
     * has no language code, or to the main screen otherwise. A non-null error is shown as a toast.
     * onSuccess and onReject do nothing.
     */
    ServerApi2.AuthCallback loginCallback = new ServerApi2.AuthCallback() {
        @Override
        public void onError(UserProfile profile, String error){
            if (error == null) {

                UserAccount user = new UserAccount(profile.email, profile.identifier, profile.displayName, profile.type2, profile.username);
                AppPreferences.saveAccount(SplashActivity.this, user);

                // finish only schedules the destroy, so the activities started below still open.
                finish();
                boolean hasLanguageCode = true;
                if (profile.languageCode == null || profile.languageCode.length() == 0) {
                    hasLanguageCode = false;
                }
                if (!hasLanguageCode) {
                    Intent intent = new Intent(SplashActivity.this, SetLanguageSongActivity.class);
                    startActivity(intent);
                } else {
                    goToMain();
                }


            } else {
                ToastHelper.showSuccessToast(SplashActivity.this, error);
            }
        }

        @Override
        public void onSuccess(SessionManager user, String error) {

        }

        @Override
        public void onReject(UserProfile data, String error) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launcher starts the app while its task already has other activities on top,
        // this copy finishes at once. That returns the user to the existing task instead of
        // restarting the startup flow.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                Log.w("SplashActivity", "SplashActivity is not the root.  Finishing SplashActivity instead of launching.");
                finish();
                return;
            }
        }
        setContentView(R.layout.splash_activity);
        startTime = System.currentTimeMillis();
        splashImage = findViewById(R.id.splash_img);
        offlineView = findViewById(R.id.view_offline);
        refreshButton = findViewById(R.id.btRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshConnectionView();
            }
        });
        // Runs the first connectivity check right away; the refresh button repeats it after an
        // offline start.
        refreshConnectionView();

        // Both server helpers get their common error text from resources before any request is
        // made.
        ServerApi2.connectionErrorMessage = getString(R.string.server_error_common);
        ServerApi.networkErrorMessage = getString(R.string.server_error_common);


        // When AppConfig.isReady is false an error dialog is shown, but the flow already started
        // above is not stopped.
        if (!AppConfig.isReady) {
            AppHelper.showDialogOnUiThread(this, "Error", "Version Code of store must higher than 20k", "OK", null, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        if (requestCode == REQUEST_PERMISSIONS_RESULT_CODE) {
            // Both permissions must be granted. Any other outcome, including an empty result array
            // from an interrupted request, shows the denial dialog.
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                loadAppConfig();
            } else {
                showPermissionDeniedDialog();

            }
        }
    }

    /**
     * When online, it shows the splash, parses the launch intent and continues with permissions.
     * When offline, it shows the offline view and waits for the refresh button. A successful
     * refresh parses the same intent again.
     */
    private void refreshConnectionView() {
        boolean isConnected = NetworkUtils.isNetworkAvailable(this);
        if (isConnected) {
            splashImage.setVisibility(View.VISIBLE);
            offlineView.setVisibility(View.GONE);
            Intent intent = getIntent();
            if (intent != null) {
                handleIntent(intent);
            }
            ensurePermissions();
        } else {
            splashImage.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
        }

    }

    private void routeByLoginState() {
        // When AppConfig.isReviewMode() is true, only the upgrade dialog is shown and no route is
        // taken.
        if (AppConfig.isReviewMode()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpgradeDialog();
                }
            });
        } else {
            // Counts as logged in only with the stored login state "yes_login", which
            // startSocialLogin writes, plus a loggedIn current profile that has a user.
            boolean hasLogged = AppPreferences.getLoginState(this).equals("yes_login");
            boolean loggedIn = hasLogged && AppConfig.getCurrentProfile().loggedIn && AppConfig.getCurrentProfile().user != null;
            if (loggedIn) {
                // Whatever error the refresh returns, LEVEL_TWO users (the level startSocialLogin
                // gives facebook logins) have their social session checked. All other users go
                // straight to main.
                ServerApi2.refreshUserInfo(this, AppConfig.getCurrentProfile().user, new ServerApi2.ItemListCallback3() {
                    @Override
                    public void onItemList(BaseModel user, String err) {
                        if (AppConfig.getCurrentProfile().user.type2 == UserProfile.LEVEL_TWO) {
                            verifySocialSession();
                        } else {
                            goToMain();
                        }
                    }
                });

            } else {
                delayedLoginRedirect();
            }
        }
    }

    private void loadAppConfig() {
        // Paths are set up first because mykaraDir is passed straight into initialize. The
        // callback ignores its boolean and routes once initialization reports back.
        app.config.AppConfig.initPaths(this);
        AppConfig.initialize(this, app.config.AppConfig.mykaraDir, new CodecHelper(), new AppConfig.BoolCallback() {
            @Override
            public void onResult(boolean data) {
                routeByLoginState();
            }
        });
    }

    private void ensurePermissions() {

        // Reached after the connection check, after each refresh and from the denial dialog's
        // agree button, so a denied user can retry.
        if (hasPermissions()) {
            loadAppConfig();
        } else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS_RESULT_CODE);
    }

    private void saveSocialUser(FbProfile user) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean("user_authenticated", true);
        edit.putString("user_social", user.getProvider());
        edit.putString("profile_name", user.getName());
        edit.putString("profile_email", user.getEmail());

        edit.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Agree runs the permission check again, which may request the permissions again. Cancel
     * closes the splash.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                SplashActivity.this);
        builder.setMessage(R.string.need_permission_message);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ensurePermissions();
            }
        });

        builder.setNegativeButton(R.string.cancel2,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

        builder.create().show();
    }

    /**
     * The message and store link come from the upgrade config, falling back to a string resource
     * and the Play Store URL when the keys are missing. The dialog cannot be cancelled. OK opens
     * the link and then finishes the activities of this task through finishAffinity, so the app
     * cannot be entered past it.
     */
    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                SplashActivity.this);

        builder.setTitle(R.string.upgrade_title);
        SafeJsonObject versionInfo = AppConfig.getUpgradeConfig();

        String message = versionInfo.readStringOr("UpgradeMessage", getString(R.string.k_upgrade_message));
        final String storeUrl = versionInfo.readStringOr("AppStoreUrl", AppConfig.getPlayStoreUrl());

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                startActivity(intent);
                finishAffinity();
            }
        });

        builder.create().show();
    }


    /**
     * Turns the launch intent into a command for MainActivity, trying three sources in order.
     * First comes a "json_data" extra. Next comes a URI with both scheme and data. Last come plain
     * extras that hold a "C" object. A "tortefen.mykara" URI and the action fallback yield an
     * event id instead, which replaces any earlier command. Any exception is caught and printed,
     * so a malformed intent does not stop startup.
     */
    void handleIntent(Intent intent) {
        try {
            // Compared against the intent action in the fallback below.
            String appId = getResources().getString(R.string.facebook_app_id);


            if (intent == null)
                return;


            boolean isHandled = false;

            String scheme = intent.getScheme();
            Uri data = intent.getData();
            String jsonData = intent.getStringExtra("json_data");
            long evId = 0;

            // read json param
            if (!TextUtils.isEmpty(jsonData)) {
                Log.d("LoginAct", "json_data: " + jsonData);
                SafeJsonObject jsonObj = new SafeJsonObject(jsonData);

                // When the payload nests its message under "C", that inner object becomes the
                // command with its type set to 22; otherwise the whole payload is used.
                if (jsonObj.hasValue("C")) {
                    SafeJsonObject messageObj = jsonObj.readObject("C");
                    messageObj.putInt(22, "type");
                    pendingData = messageObj;
                } else {
                    pendingData = jsonObj;
                }

                int pushType = jsonObj.readInt("type");
                int kType = jsonObj.readInt("Type");
                // Only the pair type 18 with Type 50 copies the ID field into AppConfig.loadCount.
                if ((pushType == 18) && (kType == 50))
                    AppConfig.loadCount = jsonObj.readInt("ID");

                MainActivity.pendingCommand = pendingData;
                isHandled = true;
            } else if (null != data && null != scheme) {
                String action = data.getPath();
                String host = data.getHost();

                // check for scheme
                if (scheme.equals("http") && null != host && host.equals("singalong.example")) {
                    if (null != action && action.length() > 0) {
                        if (action.equals("/event")) {
                            pendingData = new SafeJsonObject();
                            String type = data.getQueryParameter("type");
                            String eid = data.getQueryParameter("pos");
                            pendingData.putSafe(new NSNumber(type.equals("0") ? 2 : 4), "type");
                            pendingData.putSafe(data, "data");
                            isHandled = true;
                        } else if (action.equals("/gift")) {
                            pendingData = new SafeJsonObject();
                            pendingData.putSafe(new NSNumber(1), "type");
                            pendingData.putSafe(data, "data");
                            isHandled = true;
                        } else if (action.equals("/url_in_app")) {
                            pendingData = new SafeJsonObject();
                            pendingData.putSafe(new NSNumber(11), "type");
                            pendingData.putSafe(data, "data");
                            isHandled = true;
                        } else if (action.equals("/dueti")) {
                            pendingData = new SafeJsonObject();
                            pendingData.putSafe(new NSNumber(6), "type");
                            pendingData.putSafe(data, "data");
                            isHandled = true;
                        }
                    }
                } else if (scheme.equals("tortefen.mykara")) {
                    // The first path segment is taken as the event id and parsed by parseEventId.
                    String id = intent.getData().getPathSegments().get(0);
                    evId = parseEventId(id);

                    isHandled = true; //don't try process urls in following else-if
                }
            } else {

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    SafeJsonObject jsonObj = SafeJsonObject.fromBundle(bundle);

                    if (jsonObj != null && jsonObj.hasValue("C")) {
                        SafeJsonObject messageObj = jsonObj.readObject("C");
                        messageObj.putInt(22, "type");
                        pendingData = messageObj;
                        isHandled = true;
                    }
                }
            }
            if (isHandled)
                MainActivity.pendingCommand = pendingData;

            // if not handle yet
            if (!isHandled) {

                // Fallback for intents whose action contains the facebook_app_id string. It takes
                // the last "id" query parameter and strips a leading "?id=", so "?id=42" becomes
                // "42", which is then parsed as an event id.
                String strAction = intent.getAction();

                if (null != strAction && strAction.indexOf(appId) >= 0) {
                    List<String> lstId = data.getQueryParameters("id");
                    String id = lstId.get(lstId.size() - 1);
                    if (id.indexOf("?id=") == 0)
                        id = id.substring(4);
                    evId = parseEventId(id);
                }
            }

            // A positive event id replaces whatever command was built above, giving type 10 with
            // the id as data.
            if (evId > 0) {
                pendingData = new SafeJsonObject();
                pendingData.putSafe(new NSNumber(10), "type");
                pendingData.putSafe(new NSNumber(evId), "data");
                MainActivity.pendingCommand = pendingData;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void verifySocialSession() {
        if (FacebookAuthHandler.isLoggedIn()) {
            goToMain();
        } else {
            FacebookAuthHandler.signOutFacebook();
            delayedLoginRedirect();
        }

    }

    /**
     * A plain number is used as it is. When the parse gives 0, the id is decoded with CodecHelper.
     * If the decoded text has "_" after its first character, the second underscore-separated piece
     * is parsed, so a decoded "x_57" yields 57. Any failure returns 0, which handleIntent treats
     * as no event.
     */
    long parseEventId(String id) {
        long result = 0;
        try {
            result = AppHelper.parseIntSafe(id);
            if (result == 0) {
                // not a plain number: decode it and take the part after "_"
                CodecHelper codec = new CodecHelper();
                id = codec.decode(id);
                if (id.indexOf("_") > 0)
                    id = id.split("[_]")[1];
                result = AppHelper.parseIntSafe(id);
            }
        } catch (Throwable e) {

            result = 0;
        }
        return result;
    }

    @Override
    public void onLoginSuccess(FbProfile profile) {

        // Google profiles sign in with LEVEL_THREE and facebook profiles with LEVEL_TWO. The
        // profile is saved to preferences whichever branch ran.
        if (profile.getProvider() == "google") {
            startSocialLogin(UserProfile.LEVEL_THREE, profile.getEmail(), profile.getName(), profile.getId());
        }

        if (profile.getProvider() == "facebook") {
            startSocialLogin(UserProfile.LEVEL_TWO, profile.getEmail(), profile.getName(), profile.getId());
        }
        saveSocialUser(profile);
    }


    @Override
    public void onLoginError(String error) {
    }

    @Override
    public void onLoginCancel() {
    }


    /**
     * Sets the login state to "yes_login" and the selected tab to 1 before the server sign-in, so
     * both stay set even if the sign-in fails. With no email given, the profile id is used as the
     * email. A null name stays null; any other name goes through AppUtils.normalizeVietnamese.
     */
    private void startSocialLogin(int loginType, String userEmail, String userName, String userProfileId) {

        AppPreferences.setLoginState(this, "yes_login");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("selected_tab", 1);
        edit.apply();

        UserProfile param = new UserProfile();
        if (TextUtils.isEmpty(userEmail)) {
            param.email = userProfileId;
        } else {
            param.email = userEmail;
        }
        param.identifier = userProfileId;
        param.displayName = "";
        param.username = userName == null ? userName : AppUtils.normalizeVietnamese(userName);
        param.type2 = loginType;

        AppConfig.getCurrentProfile().signIn(this, param, loginCallback);


    }

    /**
     * Waits until 3 seconds have passed since onCreate by re-posting itself with the remaining
     * time plus 100 ms. A call at 1200 ms gives delta 1800, posts after 1900 ms and runs again at
     * about 3100 ms, when delta is negative. It then clears the "com.tortefen.mykara.share"
     * preferences, calls delete on the cache directory and opens LogInActivity.
     */
    void delayedLoginRedirect() {
        long currentTime = System.currentTimeMillis();
        // keep the splash visible for at least 3 seconds
        long delta = 3000 - (currentTime - startTime);
        if (delta < 0) {
            SharedPreferences prefs = getSharedPreferences("com.tortefen.mykara.share", Context.MODE_PRIVATE);
            // commit writes synchronously, so the cleared preferences are stored before
            // LogInActivity starts.
            prefs.edit().clear().commit();
            File dir = getCacheDir();
            dir.delete();
            Intent intent = new Intent(SplashActivity.this, LogInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            delayedLoginRedirect();
                        }
                    }, delta + 100);
                }
            });
        }

    }

    /**
     * Above API level S the storage permissions are not checked and the method returns true, so
     * loadAppConfig runs without a request. On lower levels every listed permission must be
     * granted.
     */
    boolean hasPermissions() {


        boolean permitted = true;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            for (String item : permissions) {
                int res = ContextCompat.checkSelfPermission(this, item);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    permitted = false;
                }
            }
        }

        return permitted;
    }

    /**
     * A logged-in blocked user gets the blocked form in place and stays on the splash. Otherwise
     * MainActivity is started through runOnUiThread, so callers may reach this from any thread.
     */
    void goToMain() {
        if (AppConfig.getCurrentProfile().loggedIn && AppConfig.getCurrentProfile().user.isBlocked()) {
            showBlockedForm();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });

        }
    }

    /**
     * Hides the splash and offline views and shows the blocked message, formatted with the
     * username and the support phone number. The phone number and the "MyKara Fanpage" keyword
     * inside it are coloured and made clickable, to dial or to open the fan page.
     */
    void showBlockedForm() {
        splashImage.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);
        View v = findViewById(R.id.blockedForm);
        v.setVisibility(View.VISIBLE);
        TextView txtView = v.findViewById(R.id.tvBlockedMessage);

        String template = getString(R.string.blocked_message);
        String userName = AppConfig.getCurrentProfile().user.username;
        String phone = AppConfig.getSupportPhoneNumber();


        String message = String.format(template, userName, phone);
        SpannableTextBuilder.ClickCallback phoneCallback = new SpannableTextBuilder.ClickCallback() {
            @Override
            public void accept(Object o) {
                AppConfig.callPhone(phone, SplashActivity.this);
            }
        };

        String keyword = "MyKara Fanpage";

        SpannableTextBuilder.ClickCallback fanpageCallback = new SpannableTextBuilder.ClickCallback() {
            @Override
            public void accept(Object o) {
                try {
                    Uri uri = Uri.parse(AppConfig.getFbFanpageUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Throwable t) {

                }

            }
        };


        SpannableTextBuilder.of(message)
                .colorSpanFor(0xFFFF0800, phone)
                .clickable(phone, phoneCallback)
                .colorSpanFor(0xFFFFF800, keyword)
                .clickable(keyword, fanpageCallback)
                .applyTo(txtView);
    }

    /**
     * While AppConfig.isReleased is true, back does nothing. Otherwise back only finishes the
     * splash for a blocked user.
     */
    @Override
    public void onBackPressed() {
        if (AppConfig.isReleased) {
            return;
        }
        try {
            if (AppConfig.getCurrentProfile() != null && AppConfig.getCurrentProfile().user != null) {
                if (AppConfig.getCurrentProfile().user.isBlocked()) {
                    finish();
                }
            }
        } catch (Throwable t) {
        }
    }


}

/*
 * Entry screen for signing in with Google, Facebook, Twitter or email, which also captures
 * deep-link data for MainActivity to act on after login. onCreate initialises the SDK
 * configuration when needed, builds the auth helpers, wires the buttons and parses the launching
 * intent into MainActivity.pendingCommand. Each social provider ends in doSocialLogin, which
 * builds a UserProfile and signs it in through AppConfig's current profile. loginCallback then
 * saves the account and moves on to language setup or to MainActivity. onStart skips this screen
 * after a one-second delay when a saved session is already logged in.
 */
package com.tortefen.mykara.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.facebook.login.widget.LoginButton;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;

import app.account.UserAccount;
import app.auth.AuthHandler;
import app.auth.FbProfile;
import app.auth.GoogleAuthHandler;
import app.chat.FirebaseChatService;
import app.codec.CodecHelper;
import login.FacebookHelper;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.json.SafeJsonObject;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.AppPreferences;
import app.util.NetworkUtils;
import app.util.ThemeHelper;
import app.util.ToastHelper;
import com.dd.plist.NSNumber;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class LogInActivity extends BaseActivity implements View.OnClickListener,
        AuthHandler.LoginListener {

    public static long lastLoginTime = 0;
    /**
     * Set in onCreate and cleared in onDestroy, so it is true while an instance of this screen
     * exists.
     */
    public static boolean isActive = false;
    public static boolean isLoginInProgress = false;
    private TextView signInText;
    private Twitter twitter;
    private RequestToken requestToken;
    private final int twitterRequestCode = 10;
    /**
     * Captured at construction and used as the Context for intents, network checks and toasts
     * inside callbacks.
     */
    private Activity activity = this;
    LoginButton facebookLoginButton;
    private View googleLoginButton;
    private View emailLoginButton;
    private LinearLayout bottomLayout;

    FacebookHelper facebookHelper;
    GoogleAuthHandler googleSignInHelper;
    Context context;
    AlertDialog errorDialog;
    /**
     * Command built from the launching intent; handleIncomingIntent publishes it to
     * MainActivity.pendingCommand.
     */
    SafeJsonObject deepLinkData = null;
    /**
     * Read from the isLogout extra. When it is true, onStart leaves the bottom layout as it is.
     */
    private boolean isLogout = false;

    /**
     * Common end of every social login. It marks the stored login state and sets the selected_tab
     * preference to 1. It then signs in a profile whose email falls back to the provider id when
     * the provider gave none. Example: a Twitter login passes an empty email, so the email becomes
     * the numeric user id string. The result arrives in loginCallback.
     */
    private void doSocialLogin( int loginMethod, String email,
                                final String name, final String id) {

        AppPreferences.setLoginState( this, "yes_login" );

        //set simple mode
        SharedPreferences.Editor pre = PreferenceManager.getDefaultSharedPreferences(
                this ).edit();
        pre.putInt("selected_tab", 1);
        pre.apply();

        UserProfile user = new UserProfile();

        if( TextUtils.isEmpty( email )) user.email = id;
        else
            user.email = email;

        user.identifier = id;
        user.displayName = "";
        // The name goes through AppUtils.normalizeVietnamese unless it is null, in which case null
        // is kept.
        user.username = name!=null?AppUtils.normalizeVietnamese(name):name;
        user.type2 = loginMethod;

        AppConfig.getCurrentProfile().signIn( this, user, loginCallback );
    }

    /**
     * Only onError acts. A null errMsg there is the success case; any other value is shown as a
     * toast, and the user stays on this screen.
     */
    ServerApi2.AuthCallback loginCallback = new ServerApi2.AuthCallback() {
        @Override
        public void onReject( UserProfile user, String message) {
        }

        @Override
        public void onError( UserProfile user, String errMsg ) {
            if( errMsg == null ) {
                final UserAccount account = new UserAccount( user.email, user.identifier,
                        user.displayName, user.type2, user.username );

                AppPreferences.saveAccount( LogInActivity.this, account );

                // finish is called before the next screen starts so that this activity leaves the
                // back stack; startActivity still runs because finish only schedules the close.
                finish();

                String lang_code = user.languageCode;
                // A profile with no language code is sent to pick song languages first; otherwise
                // it goes straight to MainActivity.
                if( lang_code == null || lang_code.length() == 0 ) {
                    Intent intent = new Intent(activity, SetLanguageSongActivity.class);
                    startActivity(intent);
                }
                else {
                    goToMain();
                }
            } else {
                ToastHelper.showSuccessToast(LogInActivity.this, errMsg);
            }
        }

        @Override
        public void onSuccess( SessionManager session, String errMsg ) {
        }
    };

    private void initSdks()
    {
        // Path setup failures are printed and swallowed, so AppConfig.initialize below still runs
        // with whatever rootDir holds.
        try {
            app.config.AppConfig.initPaths(this);

            FileUtils.ensureDir(app.config.AppConfig.cacheDir);
            FileUtils.ensureDir(app.config.AppConfig.mykaraDir);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Initialises the shared configuration with a CodecHelper. The boolean result callback is
        // empty, so login goes on without waiting for it.
        AppConfig.initialize( this,
                app.config.AppConfig.rootDir,
                new CodecHelper(),
                new AppConfig.BoolCallback() {
                    @Override
                    public void onResult( boolean result )
                    {
                    }
                } );
    }

    private void setupLoginButtons() {
        SpannableString content = new SpannableString(getResources().getString(R.string.sign_in_now));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        signInText = this.findViewById( R.id.tvSignin );

        facebookLoginButton = this.findViewById( R.id.facebook_login);
        // Facebook button visibility follows the config flag; the same flag is checked again
        // below, after the other buttons are looked up.
        if(AppConfig.isFacebookLoginEnabled()) {
            facebookLoginButton.setVisibility(View.VISIBLE);
        } else {
            facebookLoginButton.setVisibility(View.GONE);
        }
        ArrayList<String> list = new ArrayList<>();
        list.add("");
        facebookLoginButton.setPermissions(list);

        // Uses facebookHelper, so onCreate must create the helper before calling this method.
        facebookHelper.bindLoginButton( facebookLoginButton, this );

        googleLoginButton = this.findViewById(R.id.google_login);
        emailLoginButton = this.findViewById(R.id.email_login);
        bottomLayout = findViewById( R.id.bottom );
        // Hidden here; onCreate shows it again right after this method returns, and onStart may
        // also show it.
        bottomLayout.setVisibility(View.GONE);

        if(!AppConfig.isFacebookLoginEnabled()) {
            facebookLoginButton.setVisibility(View.GONE);
        }

        // Copies the Facebook button's size to the Google and email buttons once the Facebook
        // button has been laid out.
        syncButtonSizes();
        signInText.setText(content);
        signInText.setOnClickListener(this);
        facebookLoginButton.setOnClickListener(this);
        googleLoginButton.setOnClickListener(this);
        emailLoginButton.setOnClickListener(this);
    }

    String permissions[] = new String[]{
            Manifest.permission.GET_ACCOUNTS,
    };

    private void requestAccountPermission( int permissionCode)
    {
        ActivityCompat.requestPermissions( this,
                permissions, permissionCode );
    }

    private void saveSocialProfile( FbProfile fbProfile ) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(
                this ).edit();
        pref.putBoolean("user_authenticated", true);
        pref.putString("user_social", fbProfile.getProvider());
        pref.putString("profile_name", fbProfile.getName());
        pref.putString("profile_email", fbProfile.getEmail());
        pref.apply();

    }

    /**
     * Turns the launching intent into a command for MainActivity, checked in this order: a
     * json_data extra; a web link to the app's host with a known path; a link in the app's own
     * scheme whose first path segment encodes a user id; and last, a Facebook action carrying an
     * id query parameter. Any user id found replaces the command with a type 10 command holding
     * that id. Every exception is printed and ignored, leaving whatever command was set before it.
     */
    void handleIncomingIntent( Intent intent )
    {
        if( intent == null ) return;

        try {
            boolean handled = false;
            long user_id = 0;
            String fbAppId = getResources().getString(R.string.facebook_app_id);

            String scheme = intent.getScheme();
            Uri data = intent.getData();

            String jsonString = intent.getStringExtra( "json_data" );
            if( !TextUtils.isEmpty( jsonString ) ) {
                Log.d( "LoginAct", "json_data: " + jsonString );

                deepLinkData = new SafeJsonObject( jsonString );
                MainActivity.pendingCommand = deepLinkData;
                handled = true;
            } else if( data != null && scheme != null ) {

                String path = data.getPath();
                String host = data.getHost();

                if( scheme.equals("http") &&
                        host != null && host.equals("mykara.net")) {
                    if( path != null && path.length() > 0 ) {
                        if( path.equals("/event") ) {
                            deepLinkData = new SafeJsonObject();

                            String type = data.getQueryParameter("type");
                            data.getQueryParameter("pos");

                            int eventType;
                            // A type query value of "0" maps to event type 2, and any other value
                            // maps to 4. A missing type parameter throws here and is caught below.
                            if( type.equals("0") ) eventType = 2;
                            else
                                eventType = 4;

                            deepLinkData.putSafe( new NSNumber(eventType), "type");
                            deepLinkData.putSafe(data, "data");
                            handled = true;

                        } else if( path.equals("/gift") ) {
                            deepLinkData = new SafeJsonObject();

                            deepLinkData.putSafe( new NSNumber(1), "type");
                            deepLinkData.putSafe(data, "data");
                            handled = true;

                        } else if( path.equals("/url_in_app") ) {
                            deepLinkData = new SafeJsonObject();

                            deepLinkData.putSafe( new NSNumber(11), "type");
                            deepLinkData.putSafe(data, "data");
                            handled = true;

                        } else if( path.equals("/dueti") ) {
                            deepLinkData = new SafeJsonObject();

                            deepLinkData.putSafe( new NSNumber(6), "type");
                            deepLinkData.putSafe(data, "data");
                            handled = true;
                        }
                    }
                } else if( scheme.equals("tortefen.mykara") ) {
                    List <String> segments = intent.getData().getPathSegments();
                    // The segment is resolved by extractUserId; a result of 0 adds no user command
                    // from this branch.
                    String code = segments.get(0);
                    user_id = this.extractUserId( code );
                    handled = true;
                }
            }

            if( handled ) MainActivity.pendingCommand = deepLinkData;
            else {
                String action = intent.getAction();
                // Only checked when nothing above matched; the intent action must contain the
                // Facebook app id from resources.
                if( action != null && action.indexOf( fbAppId ) >= 0 ) {
                    List<String> values = intent.getData().getQueryParameters("id");

                    // Takes the last id value and strips a leading "?id=". Example: "?id=42"
                    // becomes "42".
                    String code = values.get(values.size()-1);
                    if( code.indexOf("?id=") == 0 ) code = code.substring(4);

                    user_id = this.extractUserId( code );
                }
            }

            if( user_id > 0 ) {
                deepLinkData = new SafeJsonObject();

                deepLinkData.putSafe( new NSNumber(10), "type");
                deepLinkData.putSafe( new NSNumber(user_id), "data");
                MainActivity.pendingCommand = deepLinkData;
            }
        } catch ( Throwable e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the code as a number when it parses to a non-zero value directly. Otherwise it
     * decodes the code with CodecHelper; if the decoded text has an underscore after its first
     * character, it parses the second underscore-separated part. Example: a decoded "u_42_x"
     * yields 42. Any exception yields 0, which callers treat as no user.
     */
    long extractUserId( String code )
    {
        try {
            long user_id = AppHelper.parseIntSafe( code );
            if( user_id == 0 ) {
                CodecHelper codecHelper = new CodecHelper();

                code = codecHelper.decode(code);
                if( code.indexOf("_") > 0 )
                    code = code.split("[_]")[1];

                user_id = AppHelper.parseIntSafe( code );
            }

            return user_id;
        } catch ( Throwable e )
        {
        }

        return 0;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        isActive = true;
        context = this;

        ThemeHelper.applyTheme( this );

        // Permits all operations on the main thread, including network calls such as the Twitter
        // token exchange in onActivityResult.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView( R.layout.activity_login );

        //init sdks
        if( AppConfig.mainConfig == null )
            initSdks();

        // Both helpers must exist before setupLoginButtons runs and before any activity result is
        // forwarded to them.
        googleSignInHelper = new GoogleAuthHandler( this, this);
        facebookHelper = new FacebookHelper( this );

        setupLoginButtons();
        isLogout = getIntent().getBooleanExtra("isLogout", false);

        bottomLayout.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if( intent != null ) handleIncomingIntent( intent );
        // Releases the chat service each time this screen is created.
        FirebaseChatService.release();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After one second, a stored "yes_login" state with a logged-in current profile that has a
        // user skips straight to MainActivity. Otherwise the bottom layout is shown, unless this
        // screen was opened for logout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //already logged and go to main
                if( AppPreferences.getLoginState( context ).equals( "yes_login" )
                        && AppConfig.getCurrentProfile().loggedIn
                        && AppConfig.getCurrentProfile().user != null ) {

                    goToMain();
                } else if( !isLogout){
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }


    /**
     * Re-posts itself every 100 ms until the Facebook button has a non-zero height, then gives
     * both other buttons that width and height. Any error, such as layout params of another type,
     * is swallowed.
     */
    void syncButtonSizes() {
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                try {
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) googleLoginButton.getLayoutParams();
                    if (facebookLoginButton.getHeight() == 0)
                    {
                        syncButtonSizes();
                        return;
                    }
                    params.height = facebookLoginButton.getHeight();
                    params.width = facebookLoginButton.getWidth();
                    googleLoginButton.setLayoutParams( params );

                    params = (LinearLayout.LayoutParams) emailLoginButton.getLayoutParams();
                    params.height = facebookLoginButton.getHeight();
                    params.width = facebookLoginButton.getWidth();
                    emailLoginButton.setLayoutParams( params );
                } catch (Throwable e) {}
            }
        }, 100 );
    }

    /**
     * Maps the provider to a login level, Google to LEVEL_THREE and Facebook to LEVEL_TWO. The
     * social profile is saved to preferences whatever the provider.
     */
    @Override
    public void onLoginSuccess( FbProfile profile ) {
        if( profile.getProvider() == "google" ) {
            doSocialLogin( UserProfile.LEVEL_THREE,
                    profile.getEmail(), profile.getName(), profile.getId() );
        }
        if( profile.getProvider() == "facebook" ) {
            doSocialLogin( UserProfile.LEVEL_TWO,
                    profile.getEmail(), profile.getName(), profile.getId() );
        }
        saveSocialProfile( profile );
    }

    /**
     * Does nothing unless AppConfig allows the alert. The button listeners use the errorDialog
     * field, which is assigned before show, so they dismiss this dialog.
     */
    void showFacebookErrorDialog()
    {
        if( !AppConfig.shouldShowFacebookFailAlert() ) return;

        android.app.AlertDialog.Builder dlgAlert  = new android.app.AlertDialog.Builder(
                LogInActivity.this, R.style.ReportDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_fb_error, null);

        dialogView.findViewById(R.id.btnChatToFanpage)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();

                AppConfig.openSupportChat( LogInActivity.this );
            }
        });
        dialogView.findViewById(R.id.btnCancel)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        dlgAlert.setCancelable(true);
        dlgAlert.setView(dialogView);
        errorDialog = dlgAlert.create();
        errorDialog.show();
    }

    @Override
    public void onLoginCancel() {
        showFacebookErrorDialog();
    }

    @Override
    public void onLoginError( String errorMsg ) {
        // A login error shows a toast and then the same dialog used for a cancelled login.
        ToastHelper.showSuccessToast(this, getString( R.string.login_failed ));
        showFacebookErrorDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * NEW_TASK with CLEAR_TOP starts MainActivity and clears any activities above an existing
     * instance; then this screen closes.
     */
    void goToMain() {
        Intent intent = new Intent( this, MainActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
        finish();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Every result is forwarded to both helpers before the request codes below are checked.
        facebookHelper.onActivityResult2(requestCode, resultCode, data);
        googleSignInHelper.onActivityResult( requestCode, resultCode, data );

        // Result code OK restarts Google sign-in; anything else is handled as a cancelled login,
        // which may show the error dialog.
        if (requestCode == 1001) {

            if( resultCode == RESULT_OK ) googleSignInHelper.startSignIn();
            else {
                onLoginCancel();
            }
        }
        if( requestCode == twitterRequestCode)
        {
            switch(resultCode)
            {
                case Activity.RESULT_OK:
                    try {
                        // Exchanges the returned verifier for an access token using the stored
                        // request token, then loads the user and signs in at LEVEL_FOUR with an
                        // empty email.
                        String oauthVerifier = data.getExtras().getString("oauth_verifier");
                        AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
                        long userID = accessToken.getUserId();
                        User user = twitter.showUser(userID);

                        doSocialLogin( UserProfile.LEVEL_FOUR,
                                "", user.getName(), String.valueOf( userID ) );
                    } catch (TwitterException e) {
                        e.printStackTrace();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    ToastHelper.showSuccessToast(this, getResources().getString(R.string.unknown_error));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        isActive = false;
        // Signs out of Google whenever the screen is destroyed, provided the helper was created.
        if( googleSignInHelper != null )
            googleSignInHelper.signOut();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if( id == R.id.google_login )
        {
            // Google sign-in needs GET_ACCOUNTS. Without it, the request goes out with code 3003,
            // and onRequestPermissionsResult resumes the sign-in.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.GET_ACCOUNTS)
                    == PackageManager.PERMISSION_GRANTED ) {
                if( NetworkUtils.isNetworkAvailable( activity ) )
                    googleSignInHelper.startSignIn();
                else
                    ToastHelper.showSuccessToast( activity, getResources().getString(R.string.internet_offline));
            } else {
                requestAccountPermission( 3003 );
            }

        } else if( id == R.id.email_login ) {
            Intent intent = new Intent(activity, SignupWithEmailActivity.class);
            startActivity(intent);

        } else if( id == R.id.tvSignin ){
            Intent intent = new Intent( activity, SignInWithEmailActivity.class );
            startActivity(intent);
            // The email sign-in screen slides up instead of using the default transition.
            overridePendingTransition( R.anim.slide_in_up, R.anim.slide_out_up );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult( requestCode, permissions, grantResults);

        switch (requestCode) {
            case 3003: {
                // Goes on only when exactly one result came back and it was granted; a denial ends
                // silently.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    if( NetworkUtils.isNetworkAvailable( activity ) )
                        googleSignInHelper.startSignIn();
                    else
                        ToastHelper.showSuccessToast( activity, getResources().getString(R.string.internet_offline));
                }
                return;
            }
        }
    }
}

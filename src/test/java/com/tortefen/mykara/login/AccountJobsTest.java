/*
 * Drives sign-up, sign-in, password reset, song-language choice, sign-out, token checks and Google
 * and Facebook sign-in from the launcher, and checks the results in the in-process server's Store.
 * Before each test, AppConfig.resetState empties the static state, so each test signs in from
 * scratch. logIn follows the launcher past the splash to LogInActivity; signUp builds on it to
 * fill in and send the e-mail form. The Google and Facebook paths capture the sign-in activity's
 * request for a result and answer it in the test with an account or token. byIdentifier then finds
 * the server account by the identifier the social sign-in supplied.
 */
package com.tortefen.mykara.login;

import android.Manifest;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import java.util.HashSet;
import app.model2.UserProfile;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model2.ServerApi2;
import app.more.MoreFragment;
import stubs.server.Store;
import v9.AppConfig;

/** The account jobs (issue 4), each from the launcher, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Each test is a new start of the app's process: its static state starts empty. */
    @Before
    public void newProcess() {
        AppConfig.resetState();
    }

    private static String screen(Activity a) {
        // The whole window is flattened to text, so assertions can search it for a message and
        // print the screen on failure.
        return AppRun.describe(a.getWindow().getDecorView(), "");
    }

    /** From the launcher to LogInActivity (the splash waits for the config download). */
    private static Activity logIn() throws Exception {
        // A second follow of up to 6 s runs only when the first stops on the splash; any other
        // screen at the end fails the class check.
        Activity shown = AppRun.follow(AppRun.launch(), 6000);
        if (shown instanceof SplashActivity)
            shown = AppRun.follow(shown, 6000);
        assertEquals(LogInActivity.class, shown.getClass());
        return shown;
    }

    /** From the launcher to the e-mail sign-up form, filled in and sent. */
    private static Activity signUp(String email, String nickname, String password) throws Exception {
        Activity login = logIn();
        // The e-mail button leads to the sign-up form, where both password fields later get the
        // same value.
        login.findViewById(R.id.email_login).performClick();
        Activity form = AppRun.follow(login, 500);
        assertEquals(SignupWithEmailActivity.class, form.getClass());
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
        ((EditText) form.findViewById(R.id.etNickName)).setText(nickname);
        ((EditText) form.findViewById(R.id.etPassword)).setText(password);
        ((EditText) form.findViewById(R.id.etVerifyPassword)).setText(password);
        form.findViewById(R.id.btSignUp).performClick();
        // The screen reached within 4 s is returned unchecked, so callers assert either the
        // language choice or the form still showing an error.
        return AppRun.follow(form, 4000);
    }

    @Test
    public void signUpWithEmailOpensLanguageChoice() throws Exception {
        Activity next = signUp("cara@example.test", "Cara", "cara123");
        assertEquals(SetLanguageSongActivity.class, next.getClass());
        Store.User stored = AppRun.server.store.userByEmail("cara@example.test");
        assertNotNull(stored);
        // The Store keeps the password as sent, so it is compared as plain text; the token must be
        // the one the app saved into its current profile.
        assertEquals("cara123", stored.password);
        assertEquals("Cara", stored.p.get("Username").getAsString());
        assertEquals(stored.id, AppConfig.getCurrentProfile().user.getId());
        assertEquals(stored.token, AppConfig.getCurrentProfile().user.token);
    }

    @Test
    public void takenEmailIsRefusedOnSignUp() throws Exception {
        // The address belongs to a seeded account, so the form stays on screen with the server's
        // refusal.
        Activity shown = signUp("anna@example.test", "Anna2", "other123");
        assertEquals(SignupWithEmailActivity.class, shown.getClass());
        assertTrue(screen(shown), screen(shown).contains("This e-mail address is already registered."));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        Activity login = logIn();
        // tvSignin opens the e-mail sign-in form, which is filled with a seeded address and a
        // wrong password.
        login.findViewById(R.id.tvSignin).performClick();
        Activity shown = AppRun.follow(login, 500);
        ((EditText) shown.findViewById(R.id.etEmail)).setText("ben@example.test");
        ((EditText) shown.findViewById(R.id.etPassword)).setText("not-his");
        shown.findViewById(R.id.btSignIn).performClick();
        shown = AppRun.follow(shown, 1000);
        assertEquals(SignInWithEmailActivity.class, shown.getClass());
        assertTrue(screen(shown), screen(shown).contains("The e-mail or the password is wrong."));
        // loggedIn stays false, so a refused sign-in leaves no session behind.
        assertFalse(AppConfig.getCurrentProfile().loggedIn);
    }

    @Test
    public void forgotPasswordMailsANewOne() throws Exception {
        Activity login = logIn();
        Store.User dora = AppRun.server.store.addUser("dora.reset@example.test", "dora123", "Dora");
        login.findViewById(R.id.tvSignin).performClick();
        Activity signIn = AppRun.follow(login, 500);
        signIn.findViewById(R.id.tvForgot).performClick();
        Activity forgot = AppRun.follow(signIn, 500);
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        ((EditText) forgot.findViewById(R.id.etEmail)).setText("dora.reset@example.test");
        forgot.findViewById(R.id.btForgot).performClick();
        // The loop follows in 500 ms steps, up to 30 times (15 s), and stops as soon as the server
        // has replaced the stored password.
        for (int i = 0; i < 30 && "dora123".equals(dora.password); i++)
            AppRun.follow(forgot, 500);
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.lnResetDone).getVisibility());
        assertEquals(View.GONE, forgot.findViewById(R.id.lnForm).getVisibility());
        assertNotEquals("dora123", dora.password);
        // The newest mail in the Store must name the address and contain the new password read
        // back from the account.
        String mail = AppRun.server.store.mails.get(AppRun.server.store.mails.size() - 1).toString();
        assertTrue(mail, mail.contains("dora.reset@example.test") && mail.contains(dora.password));
    }

    @Test
    public void songLanguageChoiceIsStoredThenMainOpens() throws Exception {
        Activity next = signUp("eli@example.test", "Eli", "eli123");
        ListView list = next.findViewById(R.id.lvLanguage);
        // At least two languages are required because the row at position 1 is clicked; getView
        // with a null convert view builds that row afresh.
        assertTrue(list.getAdapter().getCount() >= 2);
        list.getAdapter().getView(1, null, list).performClick(); // "Vietnamese", vi
        next.findViewById(R.id.tvDone).performClick();
        Activity main = AppRun.follow(next, 3000);
        assertEquals(screen(main), MainActivity.class, main.getClass());
        // The code is checked on both sides: in the server's profile and in the app's current
        // profile.
        assertEquals("vi", AppRun.server.store.userByEmail("eli@example.test").p.get("Language_Code").getAsString());
        assertEquals("vi", AppConfig.getCurrentProfile().user.languageCode);
        // the new account stays signed in: a new start goes straight to the main screen
        Activity relaunched = AppRun.followTo(AppRun.launch(), 30000, MainActivity.class, LogInActivity.class);
        assertEquals(screen(relaunched), MainActivity.class, relaunched.getClass());
    }

    @Test
    public void signOutFromMoreReturnsToLogInAndEndsTheToken() throws Exception {
        Activity shown = AppRun.signIn("anna@example.test", "anna123");
        String token = AppRun.server.store.userByEmail("anna@example.test").token;
        ActivityFragmentCarrier.openFragment(shown, new MoreFragment()); // as ProfileFragment's settings button
        Activity more = AppRun.follow(shown, 1000);
        more.findViewById(R.id.lnSignOut).performClick();
        // getLatestDialog returns the confirmation the sign-out row opened; its positive button
        // confirms.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity after = AppRun.follow(more, 3000);
        assertEquals(LogInActivity.class, after.getClass());
        assertFalse(AppConfig.getCurrentProfile().loggedIn);
        // The server must have replaced the account's token, so the one the app held no longer
        // matches.
        assertNotEquals(token, AppRun.server.store.userByEmail("anna@example.test").token);
    }

    @Test
    public void signedInCallsNeedTheServersToken() throws Exception {
        Activity shown = AppRun.signIn("anna@example.test", "anna123");
        String language = AppRun.server.store.userByEmail("anna@example.test").p.get("Language_Code").getAsString();
        // A one-element array lets the lambda record the error text, because a captured local must
        // be effectively final.
        String[] error = new String[1];
        // Only the app's in-memory token is overwritten; the server still holds the real one, so
        // the call is refused.
        AppConfig.getCurrentProfile().user.token = "not-a-token";
        // loadByLanguageCode asks to set the language to ja, and its callback receives the error
        // string.
        ServerApi2.loadByLanguageCode(AppConfig.getCurrentProfile(), "ja", (session, code, json, err) -> error[0] = err);
        AppRun.follow(shown, 1500);
        assertEquals("Your session has ended. Please sign in again.", error[0]);
        // The stored language code is unchanged, so the refused call wrote nothing.
        assertEquals(language, AppRun.server.store.userByEmail("anna@example.test").p.get("Language_Code").getAsString());
    }

    @Test
    public void relaunchWithSavedSessionRefreshesUserAndOpensMain() throws Exception {
        Store.User fay = AppRun.server.store.addUser("fay@example.test", "fay123", "Fay");
        // With a language code already on the server, this sign-in reaches MainActivity, as the
        // assertion below expects.
        fay.p.addProperty("Language_Code", "en");
        assertEquals(MainActivity.class, AppRun.signIn("fay@example.test", "fay123").getClass());
        fay.p.addProperty("Username", "Fay Renamed"); // changed on the server meanwhile
        Activity splash = AppRun.launch(); // a new start: the session is read back from storage
        assertEquals(SplashActivity.class, splash.getClass());
        // followTo stops at whichever of MainActivity or LogInActivity comes first within 30 s, so
        // a lost session shows up as a class mismatch rather than a timeout.
        Activity shown = AppRun.followTo(splash, 30000, MainActivity.class, LogInActivity.class);
        assertEquals(screen(shown), MainActivity.class, shown.getClass());
        assertEquals(fay.id, AppConfig.getCurrentProfile().user.getId());
        // The new username shows that the saved session was refreshed from the server, not only
        // read back from storage.
        assertEquals("Fay Renamed", AppConfig.getCurrentProfile().user.username);
    }

    @Test
    public void emptyNicknameIsRefusedBeforeSending() throws Exception {
        Activity login = logIn();
        login.findViewById(R.id.email_login).performClick();
        Activity shown = AppRun.follow(login, 500);
        ((EditText) shown.findViewById(R.id.etEmail)).setText("gus@example.test");
        ((EditText) shown.findViewById(R.id.etPassword)).setText("gus123");
        ((EditText) shown.findViewById(R.id.etVerifyPassword)).setText("gus123");
        shown.findViewById(R.id.btSignUp).performClick(); // the nickname is left empty
        shown = AppRun.follow(shown, 500); // the message shows for a few seconds
        assertEquals(SignupWithEmailActivity.class, shown.getClass());
        // The expected text comes from the app's own string resource, so the check follows
        // whatever that resource holds.
        assertTrue(screen(shown), screen(shown).contains(shown.getString(R.string.nickname_invalid)));
        // No account exists for the address, so the refused form created nothing on the server.
        assertNull(AppRun.server.store.userByEmail("gus@example.test"));
    }

    /** An avatar chosen on the sign-up form (picker → gallery → crop) is uploaded after the account is made and becomes its avatar. */
    @Test
    public void signUpWithAvatarUploadsIt() throws Exception {
        Activity login = logIn();
        login.findViewById(R.id.email_login).performClick();
        Activity form = AppRun.follow(login, 500);
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.ivAvatar).performClick();
        AppRun.follow(form, 300);
        form.findViewById(R.id.lnFromLib).performClick();
        // The shared helper receives the form and the screen reached after the library option, and
        // carries the choice through gallery and crop.
        app.avatar2.AvatarUploadTest.pickFromGallery(form, AppRun.follow(form, 500));
        ((EditText) form.findViewById(R.id.etEmail)).setText("hal4@example.test");
        ((EditText) form.findViewById(R.id.etNickName)).setText("Hal");
        ((EditText) form.findViewById(R.id.etPassword)).setText("hal123");
        ((EditText) form.findViewById(R.id.etVerifyPassword)).setText("hal123");
        form.findViewById(R.id.btSignUp).performClick();
        // The wait of up to 10 s covers both making the account and the avatar upload that follows
        // it.
        Activity next = AppRun.followTo(form, 10000, SetLanguageSongActivity.class);
        assertEquals(screen(next), SetLanguageSongActivity.class, next.getClass());
        String avatar = AppRun.server.store.userByEmail("hal4@example.test").p.get("Avatar").getAsString();
        // The Avatar value is opened as a URL, and a stream with at least one byte shows a picture
        // is stored there.
        try (java.io.InputStream in = new java.net.URL(avatar).openStream()) {
            assertTrue(avatar, in.readAllBytes().length > 0); // the picture is served at the account's avatar address
        }
    }

    /** Google sign-in (its sign-in screen answers with the chosen account) makes the account and opens the song-language choice (a new account has none). */
    @Test
    public void googleSignInCreatesTheAccount() throws Exception {
        Activity login = logIn();
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        login.findViewById(R.id.google_login).performClick();
        // Google's sign-in screen (its service is not here) answers with the account the user chose
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login.getApplication()).getNextStartedActivity(); // the same start as the application saw it: answered here, not opened
        // The account is built with the identifier that byIdentifier looks up below and the name
        // the new account must carry.
        GoogleSignInAccount chosen = GoogleSignInAccount.zaa("g-4711", null, "gina@example.test", "Gina", "Gina", null, null, 0L, "g-4711", new HashSet<>());
        // receiveResult delivers RESULT_OK to the captured request, with the account under the
        // googleSignInAccount extra.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", chosen));
        Activity next = AppRun.followTo(login, 10000, SetLanguageSongActivity.class, MainActivity.class);
        assertEquals(screen(next), SetLanguageSongActivity.class, next.getClass());
        Store.User gina = byIdentifier("g-4711");
        assertNotNull(gina);
        // LEVEL_THREE is the login type expected for a Google account, against LEVEL_TWO for
        // Facebook below.
        assertEquals(UserProfile.LEVEL_THREE, gina.loginType);
        assertEquals("Gina", gina.p.get("Username").getAsString());
        assertEquals(gina.id, AppConfig.getCurrentProfile().user.getId());
    }

    /**
     * From the launcher, signs in with Facebook: its login screen (its service is not here) answers
     * with a token of the given Facebook account (id, name, email, friends) for the asked permissions.
     */
    public static Activity facebookSignIn(JSONObject account) throws Exception {
        String id = account.getString("id");
        // FacebookGraph.accounts maps the token string token-<id> to the account, so the token
        // handed back below resolves to it.
        FacebookGraph.accounts.put("token-" + id, account);
        if (FacebookSdk.isInitialized())
            LoginManager.getInstance().logOut(); // an earlier test's Facebook session ended with its process
        Activity login = logIn();
        login.findViewById(R.id.facebook_login).performClick();
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login.getApplication()).getNextStartedActivity(); // answered here, not opened
        // The login request the SDK packed into the start intent supplies the app id and
        // permissions the token must carry.
        LoginClient.Request request = asked.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("token-" + id, request.getApplicationId(), id, request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        // createTokenResult wraps the token in a success result for that request, stored under
        // RESULT_KEY where the login fragment reads it.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token)));
        // Returns the language choice for a new account or MainActivity, whichever comes first
        // within 10 s.
        return AppRun.followTo(login, 10000, SetLanguageSongActivity.class, MainActivity.class);
    }

    /** Facebook sign-in (its login screen answers with the chosen account) makes the account and opens the song-language choice. */
    @Test
    public void facebookSignInCreatesTheAccount() throws Exception {
        Activity next = facebookSignIn(new JSONObject().put("id", "fb-4712").put("name", "Fiona").put("email", "fiona@example.test")); // her Facebook account
        assertEquals(screen(next), SetLanguageSongActivity.class, next.getClass());
        Store.User fiona = byIdentifier("fb-4712");
        assertNotNull(fiona);
        // LEVEL_TWO is the login type expected for a Facebook account.
        assertEquals(UserProfile.LEVEL_TWO, fiona.loginType);
        assertEquals("Fiona", fiona.p.get("Username").getAsString());
        assertEquals(fiona.id, AppConfig.getCurrentProfile().user.getId());
    }

    /** The server's account of this sign-in identifier, or null. */
    static Store.User byIdentifier(String identifier) {
        // All users are scanned linearly; the first match wins, and no match gives null.
        return AppRun.server.store.users.values().stream().filter(u -> identifier.equals(u.identifier)).findFirst().orElse(null);
    }
}

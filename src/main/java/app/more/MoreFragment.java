/*
 * Builds the settings screen that lives as one tab of the host MainActivity, and sends every row
 * tap through a single onClick switch. onAttach takes the pager adapter and fragment switcher from
 * the host, and the back, privacy and terms handlers use them to remove or append tabs. Sign-out
 * goes through either a standard confirmation dialog or a three-button dialog. Either way it then
 * asks the server to end the session, and on success it clears local login state and restarts at
 * the login screen. Sharing and rating each report a reward exposure through ServerApi2. Facebook
 * share results come back through onActivityResult into the CallbackManager that showShareDialog
 * creates.
 */
package app.more;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.activity.ThemeActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.fragment.WebViewFragment;
import com.tortefen.mykara.login.LogInActivity;
import com.tortefen.mykara.more.AboutActivity;
import com.tortefen.mykara.more.AdvancedActivity;
import com.tortefen.mykara.more.HelpFeedbackActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import app.chat.FirebaseChatService;
import app.model2.RewardRule;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.LatencyMeasurer;
import app.util.AppPreferences;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import java.io.File;

public class MoreFragment extends Fragment implements OnClickListener {
    public static final String TAG = MoreFragment.class.getName();

    /**
     * Set only in onAttach when the host is a MainActivity; the reward toasts and the admin chat
     * use it.
     */
    private MainActivity activity;

    private ImageView backButton;
    private HelveticaNeueLightTextView titleView;

    private LinearLayout themeLayout;
    private LinearLayout latencyLayout;
    private LinearLayout helpLayout;
    private LinearLayout aboutLayout;
    private LinearLayout privacyLayout;
    private LinearLayout termLayout;
    private LinearLayout signOutLayout;
    private LinearLayout chatAdminLayout;
    private LinearLayout shareFbLayout;
    private LinearLayout rateAppLayout;
    View advancedLayout;

    private TextView mailText;

    private FragmentTabsAdapter adapter;
    private FragmentSwitcher fragmentSwitcher;
    /**
     * Kept across onCreateView calls, so returning to this tab reuses the same view tree and
     * bindViews runs once per fragment instance.
     */
    private View rootView = null; // Cached rootView

    /**
     * Assigned in showSignOutDialog before the dialog is shown; its three buttons close it through
     * this field. The sign-out case in onClick declares a local builder with the same name, which
     * hides this field there.
     */
    AlertDialog dialog = null;
    /**
     * Created again on every share, and onActivityResult forwards share results to whichever
     * instance is current.
     */
    private CallbackManager callbackManager;

    ShareDialog shareDialog;

    private void shareOnFacebook(String appUrl) {
        showShareDialog();
    }

    /**
     * Does nothing when there is no network. Otherwise it wires a new share dialog to a new
     * callback manager and shows a link card for the app's store page.
     */
    private void showShareDialog() {
        if (BaseActivity.isNetworkAvailable(getActivity())) {
            // A fresh manager replaces any earlier one, so only the latest share's callback
            // receives the forwarded result.
            callbackManager = CallbackManager.Factory.create();

            shareDialog = new ShareDialog(requireActivity());
            // The request code passed below must match the one onActivityResult checks before
            // forwarding to callbackManager.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    ToastHelper.showErrorToast(activity, activity.getString(R.string.message_succeed));
                    // Looks up a reward rule by id on the current profile and reports it. Any
                    // non-null message the server returns is shown as a toast.
                    RewardRule rule = AppConfig.getCurrentProfile().findItemById(1207);
                    ServerApi2.reportRewardExposure(requireActivity(), rule, null, new ServerApi2.TextCallback() {
                        @Override
                        public void onMessage(String msg) {
                            if (msg != null)
                                ToastHelper.showSuccessToast(activity, msg);
                        }
                    });

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    ToastHelper.showSuccessToast(activity, error.getMessage());
                }
            }, 112);

            // Built from the running package name, so the link follows whatever package is
            // installed.
            String appUrl = "https://play.google.com/store/apps/details?id=" + requireContext().getPackageName();

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(appUrl))
                    .setQuote("MyKara")
                    .build();
            shareDialog.show(content);
        }
    }

    /**
     * Depth first: subdirectories are emptied by recursive calls and plain files are deleted, then
     * the starting path itself is deleted. The results of the inner deletes are not checked; only
     * the final delete decides the return value. It returns true early when listFiles gives null,
     * which it does for a plain file or an unlistable directory.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] listFiles = fileOrDirectory.listFiles();
            if (listFiles == null) {
                return true;
            }

            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isDirectory()) {
                    deleteRecursive(listFiles[i]);
                } else {
                    listFiles[i].delete();
                }
            }
        }
        // For a missing path this returns false. For a directory it succeeds only if every child
        // was removed above.
        return fileOrDirectory.delete();
    }


    /**
     * Offers three choices: sign out, move the account to email through a web page, or cancel.
     * Each button first closes the dialog through the dialog field.
     */
    void showSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ReportDialogTheme);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fb_signout, null);

        dialogView.findViewById(R.id.btnSignout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Without a network nothing is sent and only a toast appears. A rejected or failed
                // sign-out has empty handlers, so the user stays here with no message.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    AppConfig.getCurrentProfile().signOutOfServer(new ServerApi2.AuthCallback() {
                        @Override
                        public void onReject(UserProfile profile, String message) {

                        }

                        @Override
                        public void onSuccess(SessionManager sessionManager, String errorMessage) {

                            // A null errorMessage means the server ended the session.
                            if (errorMessage == null) {
                                LoginManager.getInstance().logOut();
                                AppPreferences.setLoginState(getActivity(), "not_login");
                                // Removes the share directory under the app's data folder along
                                // with everything inside it.
                                File file = new File("/data/data/" + getActivity().getPackageName() + "/com.tortefen.mykara.share/");
                                deleteRecursive(file);
                                // Closes the host before opening the login screen. CLEAR_TOP
                                // removes activities above an existing LogInActivity in the task,
                                // and the isLogout extra is there for the login screen to read.
                                getActivity().finish();
                                Intent intent = new Intent(getActivity(), LogInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("isLogout", true);
                                startActivity(intent);
                            } else {
                                ToastHelper.showSuccessToast(activity, errorMessage);
                            }
                        }

                        @Override
                        public void onError(UserProfile profile, String errorMessage) {

                        }
                    });
                } else {
                    ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
                }
            }
        });

        dialogView.findViewById(R.id.btnChangeToEmail).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    // Opens the page at AppConfig's URL in a WebViewFragment through
                    // ActivityFragmentCarrier.
                    WebViewFragment fragment = WebViewFragment.newInstance(AppConfig.getFacebookToEmailUrl());
                    ActivityFragmentCarrier.launchFragment(requireActivity(), fragment);
                } else {
                    ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
                }
            }
        });

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Cancelable, so back or a tap outside closes the dialog without any action.
        builder.setCancelable(true);
        builder.setView(dialogView);

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code the share dialog registered with is forwarded. The null check
        // covers results that arrive before any share has created a manager.
        if (requestCode == 112) {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The back, privacy and terms handlers depend on adapter and fragmentSwitcher, which are
        // set only for a MainActivity host.
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
            this.adapter = activity.getPagerAdapter();
            this.fragmentSwitcher = activity.getFragmentSwitcher();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack: {
                adapter.removeTab(fragmentSwitcher.getCurrentItem());
                // The current tab is removed first, so getCount() is the remaining count. With
                // more than five left it selects the last one, otherwise the default tab. Example:
                // 7 tabs, remove one, 6 > 5, so index 5 is selected. With 5 left it goes to
                // getFirstIndex().
                int number = adapter.getCount() > 5 ? adapter.getCount() - 1 : adapter.getFirstIndex();
                fragmentSwitcher.setCurrentItem(number);
                break;
            }
            case R.id.lnTheme:
                // Started from the activity, so request code 101 returns to MainActivity's
                // onActivityResult and not to this fragment's override.
                getActivity().startActivityForResult(new Intent(getActivity(), ThemeActivity.class), 101);
                break;
            case R.id.lnLatency:
                LatencyMeasurer.start(getActivity(), null);
                break;
            case R.id.lnAdvanced:
                startActivity(new Intent(requireContext(), AdvancedActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
            case R.id.lnHelp:
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    Intent intent = new Intent(getActivity(), HelpFeedbackActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else {
                    ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
                }
                break;
            case R.id.lnAbout: {
                prepareAbout();
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
            }
            case R.id.lnPrivacy:
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    // The privacy page is appended as the last tab and selected. Its own back
                    // button later removes it and steps back one index.
                    adapter.addTab(new PrivacyFragment());
                    fragmentSwitcher.setCurrentItem(adapter.getCount() - 1);
                } else {
                    ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
                }
                break;
            case R.id.lnTerm:
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    adapter.addTab(new TermsFragment());
                    fragmentSwitcher.setCurrentItem(adapter.getCount() - 1);
                } else {
                    ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
                }
                break;
            case R.id.lnChatToAdmin: {
                // A minimal profile carrying only the support user id and a display name, enough
                // for openConversation to address the chat.
                UserProfile user = new UserProfile();
                user.setId(AppConfig.getSupportUserId());
                user.username = "MyKara Admin";
                FirebaseChatService.openConversation(user, activity);
                break;
            }
            case R.id.lnSignOut: {
                // isAdShown is set by the hidden title-bar counter in bindViews. It forces type2
                // to 2 on the in-memory profile, so the check below sees that account type.
                if (AppConfig.isAdShown) {
                    AppConfig.getCurrentProfile().user.type2 = 2;
                }

                // With Facebook login disabled and account type 2, the three-button dialog
                // replaces the yes/no dialog, and the return skips the code below.
                if (AppConfig.isFacebookLoginEnabled() == false && AppConfig.getCurrentProfile().user.type2 == 2) {
                    showSignOutDialog();
                    return;
                }

                // This local builder hides the dialog field for the rest of this case.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.sign_out_ask);
                dialog.setTitle(R.string.sign_out_title);
                // The empty listener still lets the negative button close the dialog, which
                // AlertDialog does on any button press.
                dialog.setNegativeButton(R.string.sign_out_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface OK, int Ca) {
                    }
                });
                dialog.setPositiveButton(R.string.sign_out_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface OK, int Ca) {
                                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                    // Same server sign-out and local cleanup as the sign-out
                                    // button in showSignOutDialog.
                                    AppConfig.getCurrentProfile().signOutOfServer(new ServerApi2.AuthCallback() {
                                        @Override
                                        public void onReject(UserProfile profile, String message) {

                                        }

                                        @Override
                                        public void onSuccess(SessionManager sessionManager, String errorMessage) {

                                            if (errorMessage == null) {
                                                LoginManager.getInstance().logOut();
                                                AppPreferences.setLoginState(getActivity(), "not_login");
                                                File file = new File("/data/data/" + getActivity().getPackageName() + "/com.tortefen.mykara.share/");
                                                deleteRecursive(file);
                                                getActivity().finish();
                                                Intent intent = new Intent(getActivity(), LogInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("isLogout", true);
                                                startActivity(intent);
                                            } else {
                                                ToastHelper.showSuccessToast(activity, errorMessage);
                                            }
                                        }

                                        @Override
                                        public void onError(UserProfile profile, String errorMessage) {

                                        }
                                    });
                                } else {
                                    ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
                                }

                            }
                        }
                );
                Dialog alertDialog = dialog.create();
                // Only the buttons or the back key can close this dialog, not a tap outside it.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
            }
            case R.id.ln_share_fb:
                // The store URL from AppConfig is passed on, but the share card itself is built in
                // showShareDialog from the package name.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    String appUrl = AppConfig.getPlayStoreUrl();
                    shareOnFacebook(appUrl);
                } else {
                    ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
                }
                break;
            case R.id.ln_rate_app: {
                // Reports the reward rule for this id, then opens the store page right after the
                // call without using its message.
                RewardRule rule = AppConfig.getCurrentProfile().findItemById(1208);
                ServerApi2.reportRewardExposure(requireActivity(), rule, null, new ServerApi2.TextCallback() {
                    @Override
                    public void onMessage(String msg) {
                        if (msg != null)
                            ToastHelper.showSuccessToast(activity, msg);
                    }
                });
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getPlayStoreUrl())));
                break;
            }
        }
    }

    /**
     * Has an empty body, so the about case simply starts AboutActivity.
     */
    void prepareAbout() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_more, container, false);
            bindViews(rootView);
        }
        return rootView;
    }

    /**
     * Binds every row to this fragment's onClick, then hides rows the configuration turns off and
     * fills in the account label.
     */
    public void bindViews(View view) {
        themeLayout = view.findViewById(R.id.lnTheme);
        latencyLayout = view.findViewById(R.id.lnLatency);
        advancedLayout = view.findViewById(R.id.lnAdvanced);
        helpLayout = view.findViewById(R.id.lnHelp);
        aboutLayout = view.findViewById(R.id.lnAbout);
        privacyLayout = view.findViewById(R.id.lnPrivacy);
        termLayout = view.findViewById(R.id.lnTerm);
        signOutLayout = view.findViewById(R.id.lnSignOut);
        chatAdminLayout = view.findViewById(R.id.lnChatToAdmin);
        mailText = view.findViewById(R.id.tv_mail);
        shareFbLayout = view.findViewById(R.id.ln_share_fb);
        rateAppLayout = view.findViewById(R.id.ln_rate_app);

        // A LatencyEnable value of 0 removes the latency row from the layout entirely.
        // requestLayout makes the remaining rows close up the gap.
        if (AppConfig.getLatencyValue("LatencyEnable") == 0) {
            latencyLayout.setVisibility(View.GONE);
            view.requestLayout();
        }

        advancedLayout.setOnClickListener(this);
        themeLayout.setOnClickListener(this);
        latencyLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        termLayout.setOnClickListener(this);
        signOutLayout.setOnClickListener(this);
        chatAdminLayout.setOnClickListener(this);
        shareFbLayout.setOnClickListener(this);
        // The share row keeps its listener but is hidden when Facebook login is disabled.
        if (AppConfig.isFacebookLoginEnabled() == false) {
            shareFbLayout.setVisibility(View.GONE);
        }

        rateAppLayout.setOnClickListener(this);

        backButton = view.findViewById(R.id.imgBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        titleView = view.findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.more_title));

        // Account type codes: 2 shows Facebook, 3 shows Google +, and 1 shows the user's email.
        // Any other value leaves the layout's default text.
        if (AppConfig.getCurrentProfile().user.type2 == 2) {
            mailText.setText("Facebook");
        } else if (AppConfig.getCurrentProfile().user.type2 == 3) {
            mailText.setText("Google +");
        } else if (AppConfig.getCurrentProfile().user.type2 == 1) {
            mailText.setText(AppConfig.getCurrentProfile().user.email);
        }

        // Hidden tap counter on the title bar; after more than five taps sign-out treats the account as a Facebook one
        view.findViewById(R.id.include_bar).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count lives in session config under testapp, so taps add up across visits.
                // Example: a stored 5 becomes 6 here, which is greater than 5, so the flag is set.
                // Every later tap sets it again and shows the toast again.
                int nax = AppConfig.getSessionConfig().readIntOr("testapp", 0);
                nax += 1;

                if (nax > 5) {
                    AppConfig.isAdShown = true;
                    ToastHelper.showErrorToast(getActivity(), "Facebook acc");
                }

                AppConfig.getSessionConfig().putInt(nax, "testapp");
            }
        });
    }
}

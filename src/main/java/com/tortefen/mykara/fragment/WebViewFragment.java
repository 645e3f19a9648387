/*
 * Hosts a WebView page inside a fragment and turns some of the page's link navigations into native
 * actions. The factory methods put a URL, a title and listening flags into the arguments.
 * initViews (run from onCreateView) reads them and starts the load, and onViewCreated then uses
 * the title fields it set. Each link navigation passes through shouldOverrideUrlLoading: mailto
 * links open an email chooser and anything else goes to handleUrl, which dispatches custom-scheme
 * commands by their "type" query value or handles two special URLs. pendingReload, reloadOnResume
 * and isPaused are shared between handleUrl, the EventBus handler and the pause/resume callbacks,
 * so a page reload requested while paused is put off until the fragment resumes.
 */
package com.tortefen.mykara.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.avatar2.ProfileFragment;

import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util2.AppHelper;

import app.model2.UserProfile;
import app.model2.ServerApi2;
import app.model2.BaseModel;
import app.model2.Room;
import app.model2.Record;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.event.ValueHolder;
import app.logging.Logger2;

public class WebViewFragment extends BaseFragment implements View.OnClickListener {

    protected WebView webView;
    SwipeRefreshLayout swipeLayout;

    private String title;
    private Boolean hasTitle = true;

    /**
     * Set only by command 11 and consumed by event 55 when room listening is on, so the reload
     * waits until that event arrives.
     */
    private boolean pendingReload = false;
    /**
     * A deferred reload that onResume performs once and then clears.
     */
    private boolean reloadOnResume = false;
    /**
     * True between onPause and onResume; it decides whether an event reloads the page now or
     * defers the reload through reloadOnResume.
     */
    private boolean isPaused = false;
    private boolean listenRoomChanging = false;
    private boolean listenRegisterSuccess = false;

    public boolean backEnabled = false;
    public boolean loadingFinished = false;
    public BaseActivity.BackPressHandler listener = null;

    /**
     * Runs the base behaviour and then marks loadingDialog cancelable when it exists; a null
     * dialog is skipped.
     */
    @Override
    public void makeDialogCancelable() {
        super.makeDialogCancelable();
        if (loadingDialog != null) {
            loadingDialog.setCancelable(true);
        }
    }

    public SwipeRefreshLayout getSwipeLayout() {
        return this.swipeLayout;
    }

    String url;
    private View actionBar;
    private ImageView toolbarBackground;
    private View offlineView;


    /**
     * Does not set "hasTitle", so initViews falls back to true and the toolbar stays visible with
     * the given title.
     */
    public static WebViewFragment newInstanceWithTitle(String url, String title) {
        WebViewFragment f = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Same as newInstanceWithTitle, plus the flag that lets event 55 reload this page.
     */
    public static WebViewFragment newInstanceWithRoomListening(String url, String title, boolean hasListen) {
        WebViewFragment f = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        bundle.putBoolean("hasListenRoomChanging", hasListen);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Hides the toolbar and sets both listening flags from the parameters.
     */
    public static WebViewFragment newInstanceWithFlags(String url, boolean listenChanging, boolean hasListenRegister) {
        WebViewFragment f = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", "");
        bundle.putBoolean("hasTitle", false);
        bundle.putBoolean("hasListenRoomChanging", listenChanging);
        bundle.putBoolean("hasListenRegisterSuccessed", hasListenRegister);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Hides the toolbar and leaves both listening flags at initViews' default of false.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment f = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", "");
        bundle.putBoolean("hasTitle", false);
        f.setArguments(bundle);
        return f;
    }


    /**
     * Wired to the toolbar back button: inside ActivityEventWeb it pops this fragment from that
     * activity's stack, and in any other host it falls back to the activity's back press.
     */
    public void closeScreen() {
        if (requireActivity() instanceof ActivityEventWeb) {
            ((ActivityEventWeb) requireActivity()).popFragment();
        } else
            requireActivity().onBackPressed();
    }

    /**
     * Used by swipe-to-refresh; any Throwable from reload is printed and dropped.
     */
    protected void reloadPage() {
        try {
            webView.reload();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Back press from the host: goes back in the page history first. */
    @Override
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true consumes the back press by stepping back one page; false lets the host
        // handle it once the page history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            closeScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard is needed because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        Logger2.log("onDestroy");
        // Pairs with the registration in onCreate, so events keep arriving while the fragment is
        // paused and are turned into deferred reloads.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread. Example: the page sent command 11, so pendingReload is true; event
     * 55 then reloads at once if resumed, or sets reloadOnResume if paused. When pendingReload is
     * false, event 55 still sets reloadOnResume, so the next resume reloads. Event 56 reloads only
     * fragments created with register listening, now or on resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ValueHolder event) {
        if (event.number == 55) {
            if (listenRoomChanging) {
                if (pendingReload) {
                    pendingReload = false;
                    if (!isPaused) {
                        reloadOnResume = false;
                        webView.reload();
                    } else reloadOnResume = true;
                } else reloadOnResume = true;
            }
        } else if (event.number == 56) {
            if (listenRegisterSuccess) {
                if (!isPaused) {
                    reloadOnResume = false;
                    webView.reload();
                } else reloadOnResume = true;
            }
        }
    }

    @Override
    public void onPause() {
        Logger2.log("onPause");
        // Set before the base call so that any event delivered from this point is deferred.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.log("onResume");
        isPaused = false;
        // Performs the reload deferred by onEvent, then clears the flag so later resumes don't
        // reload again.
        if (reloadOnResume) {
            webView.reload();
            reloadOnResume = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        actionBar = view.findViewById(R.id.actionbar);
        toolbarBackground = view.findViewById(R.id.img_toolbar_background);

        // Tests the fullscreen-layout bit of the decor view; when the content is drawn under the
        // status bar, the action bar is pushed down by the status bar height so it isn't hidden
        // behind it.
        boolean immersiveMode =
                (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0;
        if (immersiveMode) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) actionBar.getLayoutParams();
            layoutParams.topMargin = ViewUtils.getStatusBarHeight(requireContext());
            actionBar.setLayoutParams(layoutParams);
        }

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);


        // hasTitle is false only for the newInstance and newInstanceWithFlags factories.
        if (!hasTitle) {
            actionBar.setVisibility(View.GONE);
            toolbarBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the URL is consumed and the WebView must not load it, or false to let the
     * WebView navigate. Custom-scheme commands, the registration-success page and alert URLs are
     * checked in that order.
     */
    protected boolean handleUrl(String input_url) {

        Uri data = Uri.parse(input_url);
        AppHelper.logError("webfragment: " + input_url);

        String scheme = data.getScheme();

        // The test is a case-insensitive "contains", so any scheme with this text inside it counts
        // as a command URL.
        if (scheme != null && scheme.toLowerCase().contains("vtmykara")) {

            // A missing or unreadable "type" gives 0, which no case matches, so the URL goes to
            // handleOtherCommand.
            SafeJsonObject query = AppConfig.parseQueryString(data.getEncodedQuery());
            int command = query.readIntOr("type", 0);

            switch (command) {
                case 1: {
                    // A missing id reads as 0. Asking for the current user's own id is consumed
                    // without doing anything.
                    final long id = query.readLongOr("id", 0);
                    if (id == AppConfig.getCurrentProfile().user.getId()) return true;
                    UserProfile profile = new UserProfile();
                    profile.setId(id);

                    // The callback dismisses the loading state and pushes ProfileFragment only
                    // when the result is a UserProfile.
                    makeDialogCancelable();
                    ServerApi2.refreshUserInfo(requireActivity(), profile, new ServerApi2.ItemListCallback3() {
                        @Override
                        public void onItemList(final BaseModel model, String error) {
                            dismissLoading();
                            if (error != null) ToastHelper.showSuccessToast(activity, error);
                            if (model instanceof UserProfile) {
                                UserProfile profile = (UserProfile) model;
                                pushFragment(ProfileFragment.newInstance(profile), true);
                            }
                        }
                    });
                }
                break;
                // Opens the room detail from a Room holding only the id, 0 when absent.
                case 2: {
                    long id = query.readLongOr("id", 0);
                    Room room = new Room();
                    room.setId(id);
                    openRoomDetail(room);
                }
                break;
                // Commands 3 and 4 let the page control the native loading dialog: 3 makes it
                // cancelable and 4 dismisses it.
                case 3:
                {
                    makeDialogCancelable();
                }
                break;
                case 4: {
                    dismissLoading();
                }
                break;
                // Example: type=5&message=Saved&code=0 shows a success message, and the same with
                // code=2 shows an error. Nothing shows when the message is empty or when is_show
                // is present and reads false.
                case 5: {
                    String text = query.readString("message");
                    if (text != null) {
                        try {
                            // URLDecoder uses form decoding, so "+" becomes a space; "utf-8" is a
                            // charset every Java platform supports, so the catch only satisfies
                            // the checked exception.
                            text = URLDecoder.decode(text, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!TextUtils.isEmpty(text)) {
                        int code = query.readInt("code");
                        boolean isShow = true;
                        if (query.hasValue("is_show")) {
                            isShow = query.readFlag("is_show");
                        }
                        query.readFloat("seconds");

                        if (isShow) {
                            if (code == 0) showSuccessMessage(text);
                            else showErrorMessage(text);
                        }
                    }
                }
                break;
                // Shares the decoded url as plain text through a chooser, with message as the
                // subject when present. Without a url the command is consumed and nothing happens.
                case 6: {
                    String title = query.readStringOr("message", null);
                    String url = query.readStringOr("url", null);

                    try {
                        if (!TextUtils.isEmpty(url)) url = URLDecoder.decode(url, "utf-8");
                        if (!TextUtils.isEmpty(title)) title = URLDecoder.decode(title, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Only a url that is absent is stopped here; an empty url is still shared.
                    if (url == null) return true;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    if (title != null) sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                }

                break;
                // Opens a nested WebViewFragment with a visible title and room listening enabled,
                // but only for a non-empty decoded url.
                case 7: {
                    String title = query.readString("title");
                    String url = query.readString("url");
                    query.readFlag("is_present");

                    try {
                        if (url != null) url = URLDecoder.decode(url, "utf-8");
                        if (title != null) title = URLDecoder.decode(title, "utf-8");
                        if (!TextUtils.isEmpty(url)) {
                            pushFragment(WebViewFragment.newInstanceWithRoomListening(url, title, true), true);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
                // Hands the decoded url to whatever app handles ACTION_VIEW for it.
                case 8: {
                    String url = query.readString("url");
                    if (url != null) {
                        try {
                            url = URLDecoder.decode(url, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                break;
                case 9: {
                    int id = query.readInt("id");
                    int type = query.readInt("e_type");

                    // An e_type of 3 stores the id on the current user and 1 stores it on the
                    // user's room; any other value changes nothing.
                    if (type == 3) AppConfig.getCurrentProfile().user.eventId = id;
                    else if (type == 3) AppConfig.getCurrentProfile().user.eventId = id;
                    else if (type == 1)
                        AppConfig.getCurrentProfile().user.myRoom.eventId = id;
                }
                break;
                case 100:
                {
                    // Broadcasts event 20 on the bus; the registration-success branch below posts
                    // the same event.
                    EventBus.getDefault().post(new ValueHolder(20, null));
                }
                break;
                case 10:
                case 11: {
                    // Only 11 arms pendingReload, so after the dialog a later event 55 reloads
                    // pages created with room listening.
                    if (command == 11) pendingReload = true;

                    if (AppConfig.getCurrentProfile().isVipUser()) showVipDialog();
                    else showUpgradeDialog();

                }
                break;
                case 30: { // thu am
                    int id = query.readInt("id");
                    Record performance = new Record();
                    performance.setId(id);

                    // Loads the record by id; on success it opens PlayerActivity with it,
                    // otherwise it shows the error as a toast.
                    ServerApi2.requestRecord(requireActivity(), performance, new ServerApi2.ItemCallback() {
                        @Override
                        public void onItem(Record performance, String error) {
                            if (error != null) {
                                ToastHelper.showErrorToast(activity, error);
                            } else {
                                PlayerActivity.startWithRecord(activity, performance, null);
                            }
                        }
                    });
                }
                break;
                default:
                    // The base hook returns false, so an unknown command is left for the WebView
                    // to navigate to.
                    return handleOtherCommand(input_url, command, query);
            }

            // Every matched command, including ones that did nothing, keeps the WebView from
            // loading the command URL.
            return true;
        }

        // neu dang ky event thanh cong thi bat su kien sau khi va tra ve false[chuyen den trang dang ky thanh cong]
        if (input_url.toLowerCase().contains("event_register_success.php")) {
            // Unlike command 9, any e_type other than 3 is stored on the user's room.
            SafeJsonObject query = AppConfig.parseQueryString(data.getEncodedQuery());
            int eventId = query.readInt("e_id");
            int eventType = query.readInt("e_type");

            if (eventType == 3)
                AppConfig.getCurrentProfile().user.eventId = eventId;
            else
                AppConfig.getCurrentProfile().user.myRoom.eventId = eventId;

            // Event 56 reloads every WebViewFragment created with register listening, this one
            // included if flagged.
            EventBus.getDefault().post(new ValueHolder(56, null));
            EventBus.getDefault().post(new ValueHolder(20, null));

            // The history is cleared after 300 ms on the main thread, so it runs after the
            // navigation started here; back presses then leave the screen rather than going back
            // to earlier pages.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.clearHistory();
                    } catch (Throwable throwable) {
                    }
                }
            }, 300);

            // False lets the WebView load the success page itself.
            return false;
        }

        if (input_url.indexOf("http://alert_message//") == 0) {
            try {
                String json = input_url.substring(22, input_url.length());
                json = AppConfig.decodeBase64(json);
                SafeJsonObject query = SafeJsonObject.fromJsonString(json);
                String message = query.readString("message");
                boolean isSucceed = query.readFlag("isSucceed");

                if (isSucceed) {
                    ToastHelper.showSuccessToast(activity, message);
                } else {
                    ToastHelper.showErrorToast(activity, message);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return true;
        }

        // Ordinary URLs load in the WebView.
        return false;
    }

    protected void initViews(View view) {
        // Called before the first page load, so the dialog can be cancelled during that load.
        makeDialogCancelable();
        offlineView = view.findViewById(R.id.view_offline);
        webView = view.findViewById(R.id.webView);
        // getArguments must not be null, so the fragment has to be built through one of the
        // factory methods.
        Bundle bundle = this.getArguments();
        url = bundle.getString("url");
        title = bundle.getString("title");
        hasTitle = bundle.getBoolean("hasTitle", true);
        listenRoomChanging = bundle.getBoolean("hasListenRoomChanging", false);
        listenRegisterSuccess = bundle.getBoolean("hasListenRegisterSuccessed", false);


        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPage();
            }
        });

        // The load starts here whatever the connection state; the check below only switches the
        // offline view.
        setupWebView(webView, url);

        if (NetworkUtils.isConnected(requireContext())) {
            offlineView.setVisibility(View.GONE);
        } else {
            offlineView.setVisibility(View.VISIBLE);
        }

        // The refresh button checks the connection again and reloads only when connected,
        // otherwise it keeps the offline view up.
        offlineView.findViewById(R.id.btRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtils.isConnected(requireContext())) {
                    offlineView.setVisibility(View.GONE);
                    webView.reload();
                } else {
                    offlineView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    protected void setupWebView(WebView webView, String url) {
        //set properties
        WebSettings settings = webView.getSettings();
        // JavaScript is turned on for the loaded pages.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient());
        final WebChromeClient client = new WebChromeClient();
        webView.setWebChromeClient(client);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollbarFadingEnabled(false);


        // This client replaces the one set above. Each finished page stops the swipe spinner and
        // dismisses the loading dialog.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeLayout.setRefreshing(false);
                dismissLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger2.log("UrlRequest = " + url);
                // mailto links never load in the WebView: their parts go into an email chooser
                // intent and the current page is reloaded.
                if (url.startsWith("mailto:")) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = createEmailIntent(getActivity(), mailTo.getTo(),
                            mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                    startActivity(i);
                    view.reload();
                    return true;
                } else {
                    // Any URL that handleUrl leaves unhandled returns false, so the WebView loads
                    // it.
                    if (handleUrl(url)) return true;
                }
                return false;
            }

        });

        webView.setWebChromeClient(new WebChromeClient());
        // The load comes last so that navigation from the first page already passes through the
        // override above.
        webView.loadUrl(url);


    }

    /**
     * The type message/rfc822 limits the share targets to email apps. Address and cc are wrapped
     * in arrays as EXTRA_EMAIL and EXTRA_CC expect, and cc is set to null when it is missing.
     */
    protected Intent createEmailIntent(Context context, String address, String subject,
                                       String body, String cc) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        i.setType("message/rfc822");
        return i;
    }

    /**
     * Subclasses override this to handle command types the switch does not match; returning true
     * consumes the URL.
     */
    protected boolean handleOtherCommand(String url, int command, SafeJsonObject query) {
        return false;
    }
}

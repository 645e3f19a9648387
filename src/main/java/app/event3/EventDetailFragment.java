/*
 * Shows one event's details as a screen with two tabs, an info web page and a ranking chart of
 * member records, along with join, vote and share-rank controls. The event and the starting tab
 * come from static fields written by newInstance, and every method reads them. onCreateView sets
 * the buttons for the event's phase (ended, open or not yet started), then checkNetworkAndLoad
 * loads the web page. About 200 ms later it calls refreshAll, which refreshes the user's own row
 * (refreshEventInfo, then loadFooterInfo) and the chart (reloadChart, then loadChart). Two Handler
 * loops blink the notify icon and run the start countdown; onResume starts them, onPause and
 * onDestroy stop them, and the destroyed flag guards them.
 */
package app.event3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.event.ValueHolder;
import app.gift.GiftWebFragment;
import app.model2.Campaign;
import app.model2.Event;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import app.model2.UserRanks;
import v9.AppConfig;
import app.social.FbLikeHelper;
import app.system.AppUtils;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.TimeFormatter;
import app.util.ToastHelper;
import app.util.ViewUtils;
import app.util2.AppHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own click and tab listener. onClick dispatches on the view id, and onCheckedChanged
 * maps the two radio buttons to the switcher's two children.
 */
public class EventDetailFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Written only on the old-style path of newInstance and read everywhere else. Being static, a
     * later newInstance call replaces it for any instance still alive. When it is null,
     * onCreateView returns the bare layout.
     */
    private static Event sEvent;
    /**
     * When true, onCreateView checks the chart radio button instead of the info one after a 150 ms
     * delay.
     */
    private static boolean sOpenChartTab;

    /**
     * Null whenever the host is some other activity, so callers test it before touching the footer
     * bar or the tabs.
     */
    MainActivity getMainActivity() {
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }
        return null;
    }

    private ImageView backButton;

    private ImageView notifyButton;

    private HelveticaNeueLightTextView titleView;

    private RadioGroup tabGroup;
    private RadioButton infoTab;
    private RadioButton tableTab;

    /**
     * Child 0 holds the info page and child 1 holds the chart; onCheckedChanged picks between
     * them.
     */
    private ViewSwitcher tabSwitcher;

    private WebView infoWebView;
    /**
     * Copied from sEvent.url in onCreateView before checkNetworkAndLoad first uses it.
     */
    private String infoUrl;
    private LinearLayout joinLayout;
    /**
     * Hosts the share card so the card gets laid out before ViewUtils.viewToBitmap draws it.
     */
    private LinearLayout shareContainer;
    /**
     * Placeholder shown instead of the web page when there is no network; its refresh button
     * retries the whole load.
     */
    private View offlineInfoView;
    private View offlineChartView;

    private WebViewClient infoWebViewClient;
    /**
     * One spinner shared by the web load, voting, chart loading and sharing; it is created in
     * onCreateView.
     */
    private LoadingDialog loadingDialog;

    private PullAndLoadListview chartList;
    private ChartAdapter chartAdapter;

    private TextView voteButton;
    private TextView joinButton;
    /**
     * Shown only for ended events; it is enabled only when the user holds a rank above 0.
     */
    private TextView eventExButton;
    private View divider;

    private HelveticaNeueLightTextView positionView;
    private HelveticaNeueLightTextView songNameView;
    private HelveticaNeueLightTextView footerUserNameView;
    private HelveticaNeueLightTextView likeCountView;
    private HelveticaNeueLightTextView fbLikeCountView;
    private LinearLayout lnYesItem;
    private LinearLayout lnNotItem;
    private LinearLayout lnMyRecord;
    private LinearLayout lnFbCount;
    CheckBox cbLike;
    private AvatarImage footerAvatar;
    private FbLikeHelper fbLikeHelper;

    /**
     * Set in onCreateView from the event id. It turns on the chart's gift column and makes the
     * footer show a points sum instead of a like count.
     */
    private boolean isLargeEvent = false;

    /**
     * Taken from MainActivity in onAttach; it stays null under any other host.
     */
    private FragmentTabsAdapter userPrivilege;
    private FragmentSwitcher fragmentSwitcher;

    private String logTag = "======" + EventDetailFragment.class.getSimpleName();

    /**
     * Opens a new spinner only when none is showing, so overlapping requests share one. The dialog
     * that showNewLoading returns replaces the field, so a later dismissLoading closes that one.
     */
    private void resetLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog = loadingDialog.showNewLoading(false);
        }
    }

    /**
     * The divider sits next to the vote button, so the two are always shown or hidden together.
     */
    private void setVoteVisible(boolean voteEnable) {
        if (voteEnable) {
            voteButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            voteButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * When offline, both tabs swap to their placeholders, a toast is shown and no request is made;
     * each placeholder's refresh button calls this method again. When online, loadInfoPage also
     * schedules refreshAll, which fills the chart and the footer row.
     */
    private void checkNetworkAndLoad() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            offlineChartView.setVisibility(View.GONE);
            offlineInfoView.setVisibility(View.GONE);
            infoWebView.setVisibility(View.VISIBLE);
            chartList.setVisibility(View.VISIBLE);
            loadInfoPage();
        } else {
            offlineChartView.setVisibility(View.VISIBLE);
            offlineInfoView.setVisibility(View.VISIBLE);
            infoWebView.setVisibility(View.GONE);
            chartList.setVisibility(View.GONE);

            ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
        }
    }

    /**
     * Safe to call when nothing is showing, which lets every request path call it without keeping
     * track of state.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Applies three checks in order: network, the vote opening time, then the remaining votes from
     * canVote. voteStart is in epoch seconds and 0 means no opening time. For example, voteStart
     * 1000 with a current time of 900 shows the opening time, multiplied by 1000 for the
     * formatter, and sends no request.
     */
    private void onVoteClicked() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // Seconds, to match voteStart and the other event times.
            long currentTime = System.currentTimeMillis() / 1000;
            if (sEvent.voteStart > 0 && sEvent.voteStart > currentTime) {
                String dateTime = TimeFormatter.formatDateTime(sEvent.voteStart * 1000);
                String message = String.format(getString(R.string.vote_open_at), dateTime);
                ToastHelper.showSuccessToast(getActivity(), message);
            } else {
                if (!sEvent.canVote()) {
                    ToastHelper.showSuccessToast(getActivity(), getString(R.string.you_used_up_votes));
                } else {
                    resetLoading();

                    // A null code means success. A Record in value opens the player on that record
                    // for voting; any other value counts as nothing to vote on, and canVote is
                    // checked again to pick the message. A non-null code is itself shown as the
                    // message. The spinner is dismissed on every path.
                    ServerApi2.voteEvent(requireActivity(), sEvent, new ServerApi2.ValueCallback2<Object>() {
                        @Override
                        public void onResult(Object value, String code) {
                            if (code == null) {
                                if (value != null && value instanceof Record) {
                                    Record record = (Record) value;
                                    Log.d(logTag, "finishRequest : eventGetRecordVote");

                                    PlayerActivity.startWithEvent(getActivity(), record, sEvent, new SuccessCallback() {
                                        @Override
                                        public void onSuccess() {
                                            ToastHelper.showErrorToast(getActivity(), getActivity().getString(R.string.message_succeed));
                                        }

                                    });
                                    // Must run right after the activity is started so the slide-up
                                    // animation applies to that transition.
                                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

                                } else {
                                    if (!sEvent.canVote()) {
                                        ToastHelper.showSuccessToast(getActivity(), getString(R.string.you_used_up_votes));
                                    } else {
                                        ToastHelper.showSuccessToast(getActivity(), getString(R.string.no_record_to_vote));
                                    }
                                }

                            } else {
                                ToastHelper.showSuccessToast(getActivity(), code);
                            }

                            dismissLoading();
                        }
                    });
                }
            }

        } else {
            ToastHelper.showSuccessToast(getActivity(), getActivity().getString(R.string.message_network_error));
        }
    }

    /**
     * The spinner opened here is closed by the client's onPageFinished.
     */
    private void loadInfoPage() {
        resetLoading();
        infoWebView.loadUrl(infoUrl);
        infoWebView.getSettings().setLoadWithOverviewMode(true);
        infoWebView.getSettings().setUseWideViewPort(true);
        infoWebView.getSettings().setJavaScriptEnabled(true);
        infoWebView.setScrollbarFadingEnabled(false);
        // Returns true for every link, so navigation never leaves this WebView. mailto links
        // become a send intent, after which the page reloads; any other link is loaded in place.
        infoWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                dismissLoading();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent emailIntent = createEmailIntent(getActivity(), mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                    startActivity(emailIntent);
                    view.reload();
                    return true;
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        };
        infoWebView.setWebViewClient(infoWebViewClient);

        // Runs 200 ms after the load starts. refreshAll returns early if the view has gone by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        }, 200);
    }

    /**
     * Only builds the intent; the caller starts it. EXTRA_EMAIL and EXTRA_CC expect string arrays,
     * and CC is put as null when absent. The message/rfc822 type asks for email-capable handlers.
     */
    public static Intent createEmailIntent(Context context, String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[]{cc} : null);
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * New-style events go to GiftWebFragment instead, with tab index 2 for the chart or 0 for
     * info, and a generic event title when the name is empty. Only the old-style path writes the
     * static fields, so a new-style call leaves the previous event in sEvent.
     */
    public static Fragment newInstance(Event event, boolean openChartTab, Activity activity) {
        if (event.isNewStyle()) {
            String title = event.name;
            if (AppHelper.isEmptyOrNull(title)) {
                title = activity.getString(R.string.event);
            }
            if (openChartTab) {
                return GiftWebFragment.newInstance(title, 2, event);
            } else {
                return GiftWebFragment.newInstance(title, 0, event);
            }
        } else {
            EventDetailFragment fragment = new EventDetailFragment();
            sEvent = event;
            sOpenChartTab = openChartTab;

            return fragment;
        }
    }

    /**
     * Takes the tab adapter and fragment switcher from MainActivity; under any other host both
     * stay null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof MainActivity) {
            userPrivilege = getMainActivity().getPagerAdapter();
            fragmentSwitcher = getMainActivity().getFragmentSwitcher();
        }
    }

    /**
     * Any other id, such as -1 when the check is cleared, leaves the switcher where it is.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        if (id == R.id.radioInfo) {
            tabSwitcher.setDisplayedChild(0);
        } else if (id == R.id.radioTable) {
            tabSwitcher.setDisplayedChild(1);
        }
    }

    /**
     * Join: a user who has not joined goes through the medal join first when medalPoint is above 0
     * and a join link exists, and registration opens only if that join succeeds; otherwise
     * registration opens directly. A user who has joined gets RegisterEventsFragment to manage the
     * entry.
     */
    @Override
    public void onClick(View view) {
        Fragment fragment;
        switch (view.getId()) {
            case R.id.btnJoin:
                if (!AppConfig.getCurrentProfile().containsEvent(sEvent)) {
                    if (sEvent.medalPoint > 0 && sEvent.medalJoinLink.length() > 0) {
                        fragment = EventMedalJoinFragment.newInstance(sEvent, new EventMedalJoinFragment.JoinListener() {
                            @Override
                            public void onJoinResult(boolean success) {
                                if (success) {
                                    ActivityFragmentCarrier.launch(getActivity(), EventRegisterFragment.newInstance(sEvent));
                                }
                            }
                        });
                    } else {
                        fragment = EventRegisterFragment.newInstance(sEvent);
                    }
                } else {
                    fragment = RegisterEventsFragment.newInstance(sEvent, true);
                    ((RegisterEventsFragment) fragment).hostActivity = getActivity();
                }

                ActivityFragmentCarrier.launch(getActivity(), fragment);
                break;

            // Matches the join branch, except that joined users and ended events both open
            // registration directly.
            case R.id.img_notify:
                if (!AppConfig.getCurrentProfile().containsEvent(sEvent) && !sEvent.isEnded()) {
                    if (sEvent.medalPoint > 0 && sEvent.medalJoinLink.length() > 0) {
                        fragment = EventMedalJoinFragment.newInstance(sEvent, new EventMedalJoinFragment.JoinListener() {
                            @Override
                            public void onJoinResult(boolean success) {
                                if (success) {
                                    ActivityFragmentCarrier.launch(getActivity(), EventRegisterFragment.newInstance(sEvent));
                                }
                            }
                        });
                    } else {
                        fragment = EventRegisterFragment.newInstance(sEvent);
                    }
                } else {
                    fragment = EventRegisterFragment.newInstance(sEvent);
                }

                ActivityFragmentCarrier.launch(getActivity(), fragment);

                break;

            // Under MainActivity it returns to the previous tab; under any other host it acts as
            // back.
            case R.id.imgBack:
                if (getMainActivity() != null) {
                    getMainActivity().showPreviousTab();
                } else {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.btnVote:
                onVoteClicked();
                break;
            // The spinner opened here is closed by saveAndShareBitmap, or by the
            // missing-background path in inflateShareView.
            case R.id.btnEventEx:
                resetLoading();
                inflateShareView();
                break;

        }
    }

    /**
     * Rebuilt by each share click. It is drawn into a bitmap only after both of its images have
     * loaded or failed.
     */
    private View shareView;
    AvatarImage shareAvatar;
    TextView shareUserName;
    TextView shareJoinText;

    /**
     * Created in onResume only when the reminder should blink, and set to null in onPause so the
     * runnable stops rescheduling itself.
     */
    Handler blinkHandler;
    private Bitmap bitmap;

    /**
     * Switches the icon between two drawables once a second. notifyIconRes starts at 0, which
     * matches neither, so the first tick sets noti_account3x, the next one the red icon, and so
     * on. Any Throwable stops the loop without notice.
     */
    Runnable notifyBlinkRunnable = new Runnable() {

        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            try {
                if (notifyIconRes == R.drawable.noti_account3x) {
                    notifyIconRes = R.drawable.noti_account_red3x;
                } else {
                    notifyIconRes = R.drawable.noti_account3x;
                }
                notifyButton.setImageResource(notifyIconRes);
                // Rescheduling depends on the handler still existing, so onPause ends the loop by
                // setting the handler to null.
                if (blinkHandler != null) {
                    blinkHandler.postDelayed(notifyBlinkRunnable, 1000);
                }
            } catch (Throwable oom) {
            }
        }
    };

    /**
     * Holds the icon currently shown while blinking.
     */
    int notifyIconRes;

    /**
     * Set in onDestroy; both runnables and the EventBus refresh check it before touching views.
     */
    boolean destroyed;


    /**
     * The EventBus registration here is paired with the unregister call in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        EventBus.getDefault().register(this);
    }

    /**
     * Inflated without a parent, so the root's layout params come from whatever attaches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_detail, null);
        // With no event, no field is assigned; onResume then returns early because notifyButton is
        // still null.
        if (sEvent == null) {
            return view;
        }
        loadingDialog = new LoadingDialog(getActivity());
        backButton = view.findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        notifyButton = view.findViewById(R.id.img_notify);
        notifyButton.setOnClickListener(this);
        notifyButton.setVisibility(View.VISIBLE);

        shareContainer = view.findViewById(R.id.ln_test_share);
        joinLayout = view.findViewById(R.id.ln_join);
        joinButton = view.findViewById(R.id.btnJoin);
        joinButton.setOnClickListener(this);
        // The reminder icon is hidden only for ended events the user never joined.
        if (sEvent.isEnded() && !AppConfig.getCurrentProfile().containsEvent(sEvent)) {
            notifyButton.setVisibility(View.GONE);
        }
        joinButton.setAllCaps(true);

        //Vote
        voteButton = (TextView) view.findViewById(R.id.btnVote);
        voteButton.setOnClickListener(this);
        divider = view.findViewById(R.id.devider);

        //event expire
        eventExButton = view.findViewById(R.id.btnEventEx);
        eventExButton.setOnClickListener(this);

        setVoteVisible(sEvent.voteEnabled);

        // The event is in one of three phases: ended (share-rank button), open (join or register
        // label), or not yet started (countdown).
        if (sEvent.isEnded()) {
            eventExButton.setVisibility(View.VISIBLE);
            joinLayout.setVisibility(View.GONE);
            // Ranks 1 to 3 map to prize texts; any higher rank keeps the empty prefix ahead of the
            // share text. A rank of 0 or below disables the button.
            int rank = UserRanks.getInstance().getRank(AppConfig.getCurrentProfile().user);
            if (rank > 0) {
                String strRank = "";
                switch (rank) {
                    case 1:
                        strRank = getString(R.string.you_won_first_prize);
                        break;
                    case 2:
                        strRank = getString(R.string.you_won_second_prize);
                        break;
                    case 3:
                        strRank = getString(R.string.you_won_third_prize);
                        break;
                }

                eventExButton.setText(strRank + " - " + getString(R.string.share_now));
                eventExButton.setEnabled(true);
            } else {
                eventExButton.setText(getString(R.string.noti_events_ex));
                eventExButton.setEnabled(false);
            }
        } else if (sEvent.isOpen()) {
            // Paid entry is checked before membership, so a paid user always sees the
            // change-record label.
            if (AppConfig.getCurrentProfile().hasPaidEntry(sEvent)) {
                joinLayout.setVisibility(View.VISIBLE);
                joinButton.setText(R.string.noti_reg_rec_change);
            } else if (AppConfig.getCurrentProfile().containsEvent(sEvent)) {
                joinLayout.setVisibility(View.VISIBLE);
                joinButton.setText(R.string.noti_reg_rec);
            } else {
                Log.d(logTag, "not join");
                joinLayout.setVisibility(View.VISIBLE);
                joinButton.setText(R.string.noti_join);
            }
        } else {
            // The countdown runnable enables the button again once the start time passes.
            joinButton.setEnabled(false);

            startCountdown();
        }

        titleView = view.findViewById(R.id.tvTitle);

        tabGroup = view.findViewById(R.id.radioGroup1);
        tabGroup.setOnCheckedChangeListener(this);
        infoTab = view.findViewById(R.id.radioInfo);
        tableTab = view.findViewById(R.id.radioTable);

        tabSwitcher = view.findViewById(R.id.viewswitcher);

        // Runs 150 ms later; checking the button fires onCheckedChanged, which switches the tab.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabGroup.check(sOpenChartTab ? R.id.radioTable : R.id.radioInfo);
            }
        }, 150);

        // setup chart list
        chartAdapter = new ChartAdapter(getActivity());
        // Compares the event id with 24; the result also decides how loadFooterInfo fills the like
        // count.
        isLargeEvent = sEvent.getId() > 24 ? true : false;
        chartAdapter.setShowGifts(isLargeEvent);

        // Likes appear only when extra points are enabled, and coins only when voting is enabled.
        chartAdapter.setShowLikes(sEvent.exPointEnabled);
        chartAdapter.setShowCoins(sEvent.voteEnabled);

        chartList = view.findViewById(R.id.lvChart);
        chartList.setAdapter(chartAdapter);
        // Pull-to-refresh reloads both the user's row and the chart from the start. Load-more
        // passes the current record count as the offset, so with 20 rows shown it requests from
        // offset 20.
        chartList.setListViewListener(new PullAndLoadListview.ListViewListener() {
            @Override
            public void onRefresh() {
                refreshEventInfo();
                reloadChart();
            }
            @Override
            public void onLoadMore() {
                loadChart(chartAdapter.getRecords().size());
            }
        });

        // Load-more stays off until loadChart reports that more rows exist.
        chartList.setPullLoadEnable(false);
        chartList.setPullRefreshEnable(true);
        LayoutInflater layoutInflater =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Added as a list header even though its fields use footer names; it shows the user's own
        // entry and position above the chart rows.
        View headerView = layoutInflater.inflate(R.layout.item_footer_event_layout, null, false);
        positionView = headerView.findViewById(R.id.tvPosition);
        songNameView = headerView.findViewById(R.id.tv_song_name);
        footerUserNameView = headerView.findViewById(R.id.tv_user_name);
        likeCountView = headerView.findViewById(R.id.tv_count_like);
        footerAvatar = headerView.findViewById(R.id.img_avatar);
        lnYesItem = headerView.findViewById(R.id.lnYesItem);
        lnNotItem = headerView.findViewById(R.id.lnNotItem);
        lnMyRecord = headerView.findViewById(R.id.lnMyRecord);
        cbLike = headerView.findViewById(R.id.ckFlike);
        fbLikeHelper = new FbLikeHelper(getActivity());
        lnFbCount = headerView.findViewById(R.id.ln_fb_count);
        fbLikeCountView = headerView.findViewById(R.id.tv_count_fb_like);

        chartList.addHeaderView(headerView);

        titleView.setText(sEvent.name);
        infoUrl = sEvent.url;

        // Hides the host's footer bar while this screen is shown; onDestroyView shows it again.
        if(getMainActivity() != null){
            getMainActivity().getFooterBar().setVisibility(View.GONE);
        }

        infoWebView = view.findViewById(R.id.wbInfo);

        offlineInfoView = view.findViewById(R.id.offline_view_info);
        offlineChartView = view.findViewById(R.id.offline_view_chart);

        Button btnOfflineInfoRefresh   = offlineInfoView.findViewById(R.id.btRefresh);
        Button btnChartRefresh         = offlineChartView.findViewById(R.id.btRefresh);

        // Called only after every view is assigned, because the load path and the refreshAll it
        // schedules use the web view, the chart list and joinLayout.
        checkNetworkAndLoad();
        btnOfflineInfoRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNetworkAndLoad();
            }
        });

        btnChartRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNetworkAndLoad();
            }
        });

        return view;
    }

    /**
     * Removes pending callbacks first, then sets destroyed for any run already queued. The WebView
     * is destroyed and its field set to null so nothing reuses it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(notifyBlinkRunnable);
        }
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        destroyed = true;
        if (infoWebView != null) {
            infoWebView.destroy();
            infoWebView = null;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Restores the footer bar hidden in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(getMainActivity() != null){
            getMainActivity().getFooterBar().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when number is 20. It reloads the profile from the registry and then calls
     * refreshAll on the UI thread unless destroyed; refreshEventInfo also runs right away, without
     * waiting for that reload.
     */
    @Subscribe
    public void onEvent(ValueHolder holder) {
        if (holder.number == 20) {
            AppConfig.getCurrentProfile().setModeFromRegistry(requireActivity(), new ServerApi2.ObjectCallback() {
                @Override
                public void onObject(Object obj, String error) {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!destroyed) {
                                    refreshAll();
                                }
                            } catch (Throwable oom) {
                            }
                        }
                    });
                }
            });
            refreshEventInfo();
        }
    }

    /**
     * Setting both handlers to null makes any run already queued stop rescheduling itself;
     * onResume creates fresh ones.
     */
    @Override
    public void onPause() {
        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(notifyBlinkRunnable);
        }
        blinkHandler = null;
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        countdownHandler = null;
        super.onPause();
    }

    /**
     * The reminder blinks only for an open event that the user has joined but whose registration
     * hasHasValidRecord does not accept; in every other case the plain icon is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (sEvent == null || notifyButton == null) {
            return;
        }
        Campaign campaign = AppConfig.getCurrentProfile().findEntry(sEvent);

        if (sEvent.isEnded() || !sEvent.isOpen() || hasValidRecord(campaign) || !AppConfig.getCurrentProfile().containsEvent(sEvent)) {
            notifyButton.setImageResource(R.drawable.noti_account3x);
        } else {
            blinkHandler = new Handler();
            blinkHandler.postDelayed(notifyBlinkRunnable, 800);
        }

        // Restarts the countdown after a pause, only for events that have not started. The null
        // check prevents a second chain when onCreateView has already started one.
        if (!sEvent.isEnded() && !sEvent.isOpen() && countdownHandler == null) {
            countdownHandler = new Handler();
            countdownHandler.postDelayed(countdownRunnable, 1000);
        }

    }

    /**
     * Non-null only while a countdown chain is active.
     */
    Handler countdownHandler;

    /**
     * The null check keeps a single countdown chain, however many times this method and onResume
     * ask for one.
     */
    private void startCountdown() {
        if (countdownHandler == null) {
            countdownHandler = new Handler();
            countdownHandler.postDelayed(countdownRunnable, 1000);
        }
    }

    /**
     * Ticks once a second until the start time. secondsLeft is in seconds; for example 93784 gives 1
     * day, then 7384 left gives 2 hours, then 184 left gives 3 minutes. Seconds are never shown.
     */
    private Runnable countdownRunnable = new Runnable() {

        // Stops once destroyed; any Throwable also ends the loop without notice.
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            try {
                long secondsLeft = sEvent.startTime - System.currentTimeMillis() / 1000;
                // Voting is hidden on every tick and comes back only once the start time has
                // passed.
                setVoteVisible(false);
                // At zero it enables join, restores voting, the reminder and the chart tab, and
                // does not reschedule, so the loop ends there.
                if (secondsLeft <= 0) {
                    joinButton.setEnabled(true);
                    joinButton.setText(R.string.noti_join);
                    setVoteVisible(sEvent.voteEnabled);
                    notifyButton.setVisibility(View.VISIBLE);
                    tableTab.setEnabled(true);
                } else {
                    notifyButton.setVisibility(View.GONE);
                    tableTab.setEnabled(false);
                    // Units use the singular form for 0 and 1, so 0 hours reads as "hour".
                    int days = (int) (secondsLeft / (24 * 3600));
                    secondsLeft = secondsLeft % (24 * 3600);
                    int hour = (int) (secondsLeft / 3600);
                    secondsLeft = secondsLeft % 3600;
                    int min = (int) (secondsLeft / 60);

                    String startIn = getActivity().getString(R.string.start_in);
                    String day = days > 1 ? getActivity().getString(R.string.days) : getActivity().getString(R.string.day);
                    String hr = hour > 1 ? getActivity().getString(R.string.hours) : getActivity().getString(R.string.hour1);
                    String mins = min > 1 ? getActivity().getString(R.string.mins) : getActivity().getString(R.string.min1);

                    // Shows days and hours while a day or more remains, otherwise hours and
                    // minutes; for example 93784 seconds reads as 1 day 2 hours.
                    if (days > 0) {
                        joinButton.setText(String.format("%s: %d %s %d %s", startIn, days, day, hour, hr));
                    } else {
                        joinButton.setText(String.format("%s: %d %s %d %s", startIn, hour, hr, min, mins));
                    }
                    if (countdownHandler != null) {
                        countdownHandler.postDelayed(countdownRunnable, 1000);
                    }
                }
            } catch (Throwable oom) {
            }
        }
    };

    /**
     * An incomplete registration always gives false. A complete one also needs a record with a
     * non-zero id and non-blank username and tel, so 'complete' alone is not enough.
     */
    boolean hasValidRecord(Campaign campaign) {
        if (campaign == null || campaign.register == null) {
            return false;
        }
        boolean complete = campaign.isRegistrationComplete();
        if (complete) {
            // a complete registration also needs a record and contact details
            Record record = campaign.register.record;
            if (record == null || record.getId() == 0 || AppUtils.isBlank(campaign.register.username) || AppUtils.isBlank(campaign.register.tel)) {
                return false;
            }
        }
        return complete;
    }

    /**
     * A non-zero position with no error fills the user's row; anything else shows N/A and clears
     * the campaign's flags. If there is a position but no local campaign, the profile is reloaded
     * from the registry with no callback and the row stays unfilled this time.
     */
    void loadFooterInfo() {
        ServerApi2.loadEventDetail(sEvent, new ServerApi2.EventCallback3() {
            @Override
            public void onEvent(Event event, int eventPosition, String error) {
                if (getActivity() == null) {
                    return;
                }
                if (eventPosition != 0 && error == null) {
                    String position = getActivity().getString(R.string.noti_events_position) + " (" + eventPosition + ")";
                    positionView.setText(position);
                    lnYesItem.setVisibility(View.VISIBLE);
                    lnNotItem.setVisibility(View.GONE);
                    // Stores the position against the event before looking up the local campaign.
                    AppConfig.getCurrentProfile().saveEventPosition(eventPosition, event);
                    Campaign campaign = AppConfig.getCurrentProfile().findEntry(event);
                    if(campaign == null){
                        AppConfig.getCurrentProfile().setModeFromRegistry(requireActivity(),null);
                    }
                    if (campaign != null) {
                        UserProfile user = AppConfig.getCurrentProfile().user;
                        Record record = campaign.register.record;

                        // likeDrawable comes from the theme's like_button attribute and is used
                        // only for small events without voting.
                        int[] attrs = new int[]{R.attr.ava_default, R.attr.like_button};
                        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
                        ta.getDrawable(0);
                        Drawable likeDrawable = ta.getDrawable(1);
                        ta.recycle();

                        // Large events show a points sum. For example, with both modes on, exPoint
                        // 120 plus pointVoted 30 shows 150; with only voting on, it shows 30.
                        if (isLargeEvent) {
                            long points = 0;
                            if(event.exPointEnabled){
                                points += record.exPoint;
                            }

                            if(event.voteEnabled){
                                points += record.pointVoted;
                            }
                            likeCountView.setText(AppUtils.formatSize(points));
                        } else {
                            likeCountView.setText(AppConfig.formatCompactNumber(record.likeCount));
                        }

                        lnMyRecord.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PlayerActivity.startWithRecord(getActivity(), record, null);
                                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                            }
                        });
                        // Picks the icon: an award when voting is on, otherwise a gift for large
                        // events, otherwise the theme's like icon, checked when the record is in
                        // the follow list.
                        if(event.voteEnabled){
                            cbLike.setButtonDrawable(R.drawable.icon_award3x);

                        }else{
                            if (isLargeEvent) {
                                cbLike.setButtonDrawable(R.drawable.gift3x);
                            }else{
                                cbLike.setButtonDrawable(likeDrawable);
                                cbLike.setChecked(AppConfig.getCurrentProfile().isInFollowList(record));
                            }
                        }

                        if(record.fbLikesEnabled){
                            fbLikeCountView.setText(AppConfig.formatCompactNumber(record.fbLikes));
                            lnFbCount.setVisibility(View.VISIBLE);

                        }else{
                            lnFbCount.setVisibility(View.GONE);

                        }

                        footerAvatar.setMsAccount(user);
                        footerAvatar.loadAvatar();
                        String userName = getResources().getString(R.string.you);
                        // Adds the featured user's name after "you" when a duet partner is
                        // present.
                        if (record.featUser != null && record.featUser.username != null) {
                            userName += " " + getString(R.string.and) + " " + record.featUser.username;

                        }
                        footerUserNameView.setText(userName);
                        songNameView.setText(record.name);
                    }
                } else {
                    // Clearing the flags on the local campaign marks the entry as having no
                    // position on the server.
                    Campaign campaign = AppConfig.getCurrentProfile().findEntry(event);
                    if (campaign != null) {
                        campaign.flags = 0;
                    }
                    positionView.setText(getString(R.string.noti_events_position) + " (N/A)");
                    lnYesItem.setVisibility(View.GONE);
                    lnNotItem.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Does nothing when offline. A user with a saved record (id above 0) gets a profile reload
     * first, and the row is loaded only if that reload succeeds; everyone else gets the row loaded
     * directly.
     */
    void refreshEventInfo() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            Campaign campaign = AppConfig.getCurrentProfile().findEntry(sEvent);
            if (campaign != null && campaign.register != null && campaign.register.record != null && campaign.register.record.getId() > 0) {
                AppConfig.getCurrentProfile().setModeFromRegistry(requireActivity(), new ServerApi2.ObjectCallback() {
                    @Override
                    public void onObject(Object obj, String error) {
                        if (error == null) {
                            loadFooterInfo();
                        }
                    }
                });
            } else {
                loadFooterInfo();
            }
        }
    }

    /**
     * The signature is keyed on avatarVersion, so Glide's cache refetches the avatar when the
     * version changes. Both listener paths capture and share the card, after 1000 ms on failure or
     * 200 ms on success, which gives the view time to draw the result.
     */
    private void loadShareAvatar() {
        int[] attrs = new int[]{R.attr.ava_default};
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        Drawable avaDrawable = ta.getDrawable(0);
        ta.recycle();
        RequestOptions opts = RequestOptions.circleCropTransform().placeholder(avaDrawable)
                .error(avaDrawable)
                .dontAnimate()
                .signature(new ObjectKey(String.valueOf(AppConfig.getCurrentProfile().user.avatarVersion)));

        // Uses the application context, so the request is not tied to this fragment's lifecycle.
        Glide.with(BaseApplication.getInstance())
                .load(AppConfig.getCurrentProfile().user.getAvatar())
                .apply(opts).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bitmap = ViewUtils.viewToBitmap(shareView);
                        saveAndShareBitmap(bitmap, "share_event_rank");
                    }
                }, 1000);
                // Returning false lets Glide still set the error drawable on the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                             DataSource dataSource, boolean isFirstResource) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(logTag, "run: Image loaded");
                        bitmap = ViewUtils.viewToBitmap(shareView);
                        saveAndShareBitmap(bitmap, "share_event_rank");
                    }
                }, 200);
                return false;
            }
        }).into(shareAvatar.getAvatarImageView());
        shareAvatar.setMsAccount(AppConfig.getCurrentProfile().user);
    }

    /**
     * Save and share
     *
     * @param bitmap   bitmap to save
     * @param fileName file name
     */
    private void saveAndShareBitmap(Bitmap bitmap, String fileName) {
        // A fixed name makes each share overwrite the previous PNG in the external cache. Any
        // exception is printed and the share skipped, but the spinner is dismissed either way.
        try {
            File cachePath = new File(getContext().getExternalCacheDir(), fileName + ".png");
            if (cachePath.exists()) {
                cachePath.delete();
            }

            FileOutputStream stream = new FileOutputStream(cachePath);
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();

            // The file is made readable by all; the receiving app reads it through the app's
            // FileProvider (external cache share path), with a read grant on the content URI.
            cachePath.setReadable(true, false);

            Intent share = new Intent(Intent.ACTION_SEND);
            // NEW_TASK together with the read grant lets the receiving app open the content URI.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The provider authority passed here is the package name, so it has to match the
            // provider declared for the app.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), BaseApplication.getInstance().getPackageName(), cachePath));
            share.setType("image/png");
            startActivity(share);

        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissLoading();
    }

    /**
     * Chains three steps: the rank background loads, then loadShareAvatar loads the avatar, then
     * the card is drawn into a bitmap and shared. Without a rank background URL, it shows a toast
     * and closes the spinner instead.
     */
    private void inflateShareView() {
        shareView = LayoutInflater.from(getActivity()).inflate(R.layout.share_event_rank_view, null);
        // Fixed at 380 dp square; this is the size of the shared image.
        shareView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.dpToPx(380), ViewUtils.dpToPx(380)));
        ImageView bgImg = shareView.findViewById(R.id.img_bg);
        shareAvatar = shareView.findViewById(R.id.imgAvatar);
        shareUserName = shareView.findViewById(R.id.tv_user_name);
        shareJoinText = shareView.findViewById(R.id.tv_join_mykara);
        String avatarUrl = UserRanks.getInstance().getRankBackground(AppConfig.getCurrentProfile().user);
        if (avatarUrl != null) {
            Glide.with(BaseApplication.getInstance()).
                    load(avatarUrl).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            loadShareAvatar();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            loadShareAvatar();
                            return false;
                        }
                    }).apply(RequestOptions.centerCropTransform().dontAnimate()).into(bgImg);
            shareUserName.setText(AppConfig.getCurrentProfile().user.username);
            // Users for whom canUseFrees is true get the theme's action bar color for their name;
            // everyone else gets the table label color.
            if (AppConfig.getCurrentProfile().user.canUseFrees()) {
                TypedValue typedValue = new TypedValue();
                requireActivity().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
                int actionBarColor = ContextCompat.getColor(requireActivity(), typedValue.resourceId);
                shareUserName.setTextColor(actionBarColor);
            } else {
                shareUserName.setTextColor(ContextCompat.getColor(requireActivity(), R.color.kTableViewLabelColor));
            }
            shareJoinText.setText(getResources().getString(R.string.join_become_star) + " " + AppConfig.getCurrentProfile().user.username);
            // Clears any earlier card so only one is laid out, and attaching it gives the card a
            // size before it is captured.
            shareContainer.removeAllViews();
            shareContainer.addView(shareView);
        } else {
            ToastHelper.showSuccessToast(getActivity(), "Error occurred while processing data");
            dismissLoading();
        }
    }

    /**
     * Returns early once the view is gone, since it runs from delayed and asynchronous callbacks.
     * For an event that has not ended, it sets the join label from membership and a saved record
     * id; ended events keep the labels set in onCreateView.
     */
    void refreshAll() {
        if (getView() == null) {
            return;
        }
        joinButton = getView().findViewById(R.id.btnJoin);
        joinButton.setOnClickListener(this);
        if (!sEvent.isEnded()) {
            if (AppConfig.getCurrentProfile().containsEvent(sEvent)) {
                joinLayout.setVisibility(View.VISIBLE);
                Campaign campaign = AppConfig.getCurrentProfile().findEntry(sEvent);
                if (campaign != null && campaign.register != null && campaign.register.record != null && campaign.register.record.getId() > 0) {
                    joinButton.setText(R.string.noti_reg_rec_change);
                } else {
                    joinButton.setText(R.string.noti_reg_rec);
                }
            } else {
                Log.d(logTag, "not join");
                joinLayout.setVisibility(View.VISIBLE);
                joinButton.setText(R.string.noti_join);
            }
        }
        refreshEventInfo();
        reloadChart();
    }

    //Chart

    void loadChart(int offset) {
        ServerApi2.loadEventMembers(requireActivity(), sEvent, offset, new ServerApi2.EventMembersCallback() {
            @Override
            public void onResult(Event e, Vector<Record> records, int total, boolean more, String error) {
                if (getActivity() == null) {
                    return;
                }
                if (error == null) {
                    if (offset == 0) {
                        chartAdapter.clearRecords();
                    }
                    if (records == null || records.size() == 0) {
                    } else {
                        chartAdapter.addRecords(records);
                    }
                    chartList.setPullLoadEnable(more);
                } else {
                    ToastHelper.showSuccessToast(getActivity(), error);
                }
                chartList.stopRefresh();
                chartList.stopLoadMore();
                dismissLoading();
            }
        });
    }

    /**
     * Starts from offset 0 so the chart is cleared and rebuilt.
     */
    public void reloadChart() {
        loadChart(0);
    }
}

/*
 * Shows an event's joining terms in a WebView, with Agree and Cancel buttons underneath. Agree
 * opens a confirmation dialog, and its positive button sends the join request through
 * ServerApi2.sendEvent. A null reply message counts as success: the JoinListener is told true and
 * the host activity closes. A non-null message is only shown as a toast, and the screen stays
 * open. The event and listener are set as plain fields by newInstance, so they must be supplied
 * that way before the view is created.
 */
package app.event3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.BaseFragment;

import app.model2.Event;
import app.model2.ServerApi2;
import v9.AppConfig;
import app.util.LoadingDialog;
import app.util.ToastHelper;

public class EventMedalJoinFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once and reused, so repeated onCreateView calls return the same view and initViews
     * runs only once.
     */
    private View rootView;
    private WebView webView;
    private TextView cancelButton, agreeButton;
    /**
     * Must be set before onCreateView; its id and medalJoinLink build the page URL.
     */
    public Event event;
    /**
     * Called only on a successful join, and never with false in this class.
     */
    public JoinListener listener;
    private WebViewClient webViewClient;

    /**
     * Stores the arguments in fields rather than a Bundle, so a system-recreated instance has both
     * event and listener null.
     */
    public static EventMedalJoinFragment newInstance(Event event, JoinListener joinListener) {
        EventMedalJoinFragment eventMedalJoinFragment = new EventMedalJoinFragment();
        eventMedalJoinFragment.event = event;
        eventMedalJoinFragment.listener = joinListener;
        return eventMedalJoinFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_event_medal_join, container, false);
            // Recreated by the system with no event: only the bare layout is returned.
            if (event == null) {
                return rootView;
            }
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back arrow inherited from BaseFragment, turned -90 degrees and wired to onClick, which
        // closes the host activity.
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);
        imgBack.setRotation(-90f);
        setTitle(getString(R.string.noti_events));
    }


    /**
     * Shows the loading dialog at the start; onPageFinished of the client set below is what hides
     * it.
     */
    private void initViews(View view) {
        loadingDialog = new LoadingDialog(activity);
        showLoading();
        this.webView = view.findViewById(R.id.wb_event_medal);
        // Fallback URL built only from the event id; it stays in use if the formatted link below
        // throws.
        String mainUrl = String.format("http://app.example/Events/%d/danhvong.php", event.getId());
        try {
            // medalJoinLink is a format string whose placeholders are filled in order with user
            // id, user token and event id; a null link or missing profile raises an exception,
            // which is printed while the fallback is kept.
            mainUrl = String.format(event.medalJoinLink, AppConfig.getCurrentProfile().user.getId(), AppConfig.getCurrentProfile().user.token, event.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.loadUrl(mainUrl);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollbarFadingEnabled(false);
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A mailto link becomes an ACTION_SEND intent, and the page is reloaded so the
                // WebView stays on the terms rather than the mailto address.
                if (url.startsWith("mailto:")) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent emailIntent = createEmailIntent(getActivity(), mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                    startActivity(emailIntent);
                    view.reload();
                    return true;
                } else {
                    // Every other URL is loaded inside this same WebView; returning true tells
                    // WebView the navigation has been handled here.
                    view.loadUrl(url);
                    return true;
                }
            }

        };
        webView.setWebViewClient(webViewClient);
        cancelButton = view.findViewById(R.id.btnCancel);
        agreeButton = view.findViewById(R.id.btnAgree);
        cancelButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
    }

    /**
     * Packs the parsed mailto fields into a send intent; a null cc leaves EXTRA_CC null rather
     * than a one-element array.
     */
    private Intent createEmailIntent(Context context, String recipient, String subject, String body, String cc) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_CC, cc != null ? new String[]{cc} : null);
        // The message/rfc822 type limits the chooser to email-capable apps.
        emailIntent.setType("message/rfc822");
        return emailIntent;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnAgree) {
            showJoinConfirmDialog();
        } else if (id == R.id.btnCancel) {
            activity.finish();
        } else if (id == R.id.imgBack) {
            activity.finish();
        }
    }

    /**
     * Loading stays visible until the server reply, and hideLoading runs in both branches of the
     * reply.
     */
    private void joinEvent() {
        showLoading();
        ServerApi2.sendEvent(requireActivity(), event, new ServerApi2.TextCallback() {
            @Override
            public void onMessage(String message) {
                // Null means the join succeeded; any text is a server message, shown as a toast
                // while the fragment remains open.
                if (message == null) {
                    listener.onJoinResult(true);
                    activity.finish();
                } else {
                    ToastHelper.showSuccessToast(activity, message);
                }
                hideLoading();
            }

        });
    }

    public interface JoinListener {
        void onJoinResult(boolean succeded);
    }

    /**
     * Joining needs an explicit second confirmation; only the positive button calls joinEvent, and
     * the negative one just closes the dialog.
     */
    private void showJoinConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.join_event);
        builder.setMessage(R.string.join_event_agreement);
        builder.setNegativeButton(R.string.cancel2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                joinEvent();
            }
        });
        builder.create().show();
    }

}

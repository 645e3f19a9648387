/*
 * Shows a banking-transfer policy page in a WebView with a continue button. Tapping continue
 * reports status 1 to the host through the public callback. The host must be an Activity, and it
 * must assign the callback before the button can be tapped.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.tortefen.mykara.R;

import app.callbacks.StatusCallback;
import v9.AppConfig;
import app.util.LoadingDialog;

public class BankingTransFragment extends Fragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();

    private View rootView;

    private Context context;
    private Activity activity;
    private LoadingDialog loadingDialog;
    private RelativeLayout continueView;

    /**
     * Must be set by the host before the user taps continue, because onClick calls it directly.
     */
    public StatusCallback callback;

    private void initViews(View rootView) {
        continueView = (RelativeLayout) rootView.findViewById(R.id.continue_view);

        continueView.setOnClickListener(this);

        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        // The policy URL comes from AppConfig and loads as soon as the view is built.
        webView.loadUrl(AppConfig.getBankingPolicyUrl());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // The cast requires the host context to be an Activity; any other host throws here.
        this.activity = (Activity) context;
        loadingDialog = new LoadingDialog(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.continue_view:
                // Status 1 with no info is the only signal sent, and it means the user pressed
                // continue.
                callback.onStatus(1, null);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_purchase_bankingtrans, null);
        initViews(rootView);
        return rootView;
    }
}

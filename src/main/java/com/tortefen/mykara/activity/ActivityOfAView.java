/*
 * Generic host screen with a title bar that shows either a supplied layout or its own empty
 * container, and reports a result through a caller's callback. Launch parameters travel in static
 * fields: start or startWithLayout fill them, and onCreate reads them and then calls the
 * callback's onAttached so the caller can fill or read the content. Leaving through
 * finishWithResult, the default back button or the system back key calls onResult once and then
 * clears the callback.
 */
package com.tortefen.mykara.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.util.ThemeHelper;

public class ActivityOfAView extends Activity {

    static View pendingView;


    View contentView = null;

    /**
     * The static fields hold only one pending launch, so a second start call before the first
     * screen's onCreate replaces its title, layout and callback.
     */
    public static void start(String title, Activity a, ResultCallback callback) {
        pendingView = null;
        pendingLayoutRes = 0;
        pendingTitle = title;
        pendingCallback = callback;
        a.startActivity(new Intent(a, ActivityOfAView.class));
    }

    public static void startWithLayout(String title, int layoutId, Activity a, ResultCallback callback) {

        pendingView = null;
        pendingLayoutRes = layoutId;
        pendingTitle = title;
        pendingCallback = callback;
        a.startActivity(new Intent(a, ActivityOfAView.class));
    }

    public void finishWithResult(int resultCode, Object obj) {

        if (pendingCallback != null) {
            pendingCallback.onResult(resultCode, obj);
        }

        pendingCallback = null;
        finish();
    }

    public View getContentView() {
        return contentView;
    }

    public void setTopBarButtons(String str, View.OnClickListener listener, View.OnClickListener backListener) {
        TextView tv = findViewById(R.id.tvRightButton);
        if (str == null || str.length() == 0 || listener == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(str);
            tv.setOnClickListener(listener);
        }

        if (backListener != null) {
            findViewById(R.id.imgBack).setOnClickListener(backListener);
        } else {
            // Without a backListener, the back button reports result code 0 with a null object,
            // the same as the system back key.
            findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingCallback != null) {
                        pendingCallback.onResult(0, null);
                        pendingCallback = null;
                    }
                    finish();
                }
            });
        }


    }

    @Override
    public void onBackPressed() {
        if (pendingCallback != null) {
            pendingCallback.onResult(0, null);
            pendingCallback = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_common);
        // pendingView is checked before pendingLayoutRes; with neither set, the container itself
        // becomes the content view.
        if (pendingView != null) {

            ((ViewGroup) findViewById(R.id.view_container)).addView(pendingView);
            contentView = pendingView;
        } else if (pendingLayoutRes > 0) {
            // Inflating with a null parent leaves the layout root's layout_ attributes unapplied,
            // so the view gets the container's default params when it is added.
            contentView = LayoutInflater.from(this).inflate(pendingLayoutRes, null);
            ((ViewGroup) findViewById(R.id.view_container)).addView(contentView);
        }

        if (contentView == null) {
            contentView = findViewById(R.id.view_container);
        }

        // onAttached runs after the content view exists, so the callback can use getContentView or
        // setTopBarButtons; the callback stays set until a result is reported.
        if (pendingCallback != null) {
            pendingCallback.onAttached(this);
        }
        // Only the view and layout are reset here; pendingTitle stays until the next launch.
        pendingView = null;
        pendingLayoutRes = 0;
        setTitle(pendingTitle);

    }


    /**
     * Writes to the layout's title view, so it works only after setContentView has run.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setViewContent(View v) {

        ((ViewGroup) findViewById(R.id.view_container)).addView(v);
    }


    PauseResumeListener lifecycleListener;

    /**
     * The listener is told before the framework's own pause and resume handling runs.
     */
    @Override
    public void onPause() {
        if (lifecycleListener != null) {
            lifecycleListener.onPause();
        }
        super.onPause();

    }

    @Override
    public void onResume() {

        if (lifecycleListener != null) {
            lifecycleListener.onResume();
        }
        super.onResume();
    }

    static ResultCallback pendingCallback;
    static String pendingTitle;
    static int pendingLayoutRes;

    public interface ResultCallback {

        void onResult(int resultCode, Object obj);

        void onAttached(ActivityOfAView a);
    }

    public interface PauseResumeListener {
        void onResume();
        void onPause();
    }

}

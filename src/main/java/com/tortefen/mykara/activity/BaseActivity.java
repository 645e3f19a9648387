package com.tortefen.mykara.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.util.LoadingDialog;

/**
 * Base of the app's screens: a stack of back-press handlers that fragments push and pop, the
 * shared progress dialog, the paused flag and the last resumed screen.
 */
public class BaseActivity extends AppCompatActivity {

    /** A handler returns true when it consumed the back press. */
    public interface BackPressHandler {
        boolean consumeBack();
    }

    /** The screen resumed last. */
    public static BaseActivity current;
    /** The main screen while it exists (MainActivity sets it). */
    public static BaseActivity mainInstance;

    public final ArrayList<BackPressHandler> backPressHandlers = new ArrayList<>();
    public boolean backEnabled = true;
    protected boolean paused = false;
    protected LoadingDialog progressDialog;

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        current = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        if (current == this) {
            current = null;
        }
        if (mainInstance == this) {
            mainInstance = null;
        }
        super.onDestroy();
    }

    /** While false, back presses are ignored. */
    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    public void addBackPressHandler(BackPressHandler handler) {
        if (handler != null && !backPressHandlers.contains(handler)) {
            backPressHandlers.add(handler);
        }
    }

    public void removeBackPressHandler(BackPressHandler handler) {
        backPressHandlers.remove(handler);
    }

    /** The most recently added handler is asked first. */
    @Override
    public void onBackPressed() {
        if (!backEnabled) {
            return;
        }
        if (backPressHandlers.size() > 0 && backPressHandlers.get(backPressHandlers.size() - 1).consumeBack()) {
            return;
        }
        super.onBackPressed();
    }

    /** Shows the shared, non-cancelable progress dialog; dismissProgressDialog closes it. */
    public void releaseProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = LoadingDialog.showLoading(this, false);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Throwable ignored) {
            }
            progressDialog = null;
        }
    }

    public void showLoading() {
        releaseProgressDialog();
    }

    public void hideLoading() {
        dismissProgressDialog();
    }

    /** Shows a fragment above this screen's content; back removes it again. */
    public void pushFragment(androidx.fragment.app.Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /** Leaves this screen. */
    public void closeActivity() {
        finish();
    }

    public void setToolbarTitle(String value) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(value);
        }
        setTitle(value);
    }

    public void setStatusBarColorCompat(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /** True when the content is laid out under the status bar. */
    public boolean isLayoutFullscreen() {
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        return (flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
    }

    public void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Pushes the view below the status bar when the content is laid out under it. */
    public void applyTopMargin(int viewId) {
        View view = findViewById(viewId);
        if (view == null || !isLayoutFullscreen() || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        int statusBarHeight = 0;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resId);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = statusBarHeight;
        view.setLayoutParams(params);
    }

    /** Opens the target a url scheme names. */
    public void openDetailByKey(String key) {
        if (key == null || key.length() == 0) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(key)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the user that the function needs at least the given level (levelRequired) or VIP level
     * (vipRequired); extra is a message id shown instead when not 0.
     */
    public static void showRequirementDialog(Context context, int levelRequired, int vipRequired, int extra) {
        if (context == null) {
            return;
        }
        String message = extra != 0 ? context.getString(extra)
                : context.getString(R.string.requirement_level_message, levelRequired, vipRequired);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.close, null);
        builder.show();
    }

    /** A plain message dialog; each button id that is not 0 closes it. */
    public static void showAlertDialog(Activity activity, String title, String message, int positiveText, int negativeText) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveText != 0) {
            builder.setPositiveButton(positiveText, null);
        }
        if (negativeText != 0) {
            builder.setNegativeButton(negativeText, null);
        }
        builder.show();
    }
}

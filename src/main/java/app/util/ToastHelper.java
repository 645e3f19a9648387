/*
 * Shows short colored toasts pinned near the top of an activity and keeps a shared list of the
 * ones on screen. Each show call moves to the UI thread and dismisses an earlier toast of the same
 * activity or text. It then builds a SuperActivityToast whose duration grows with text length,
 * adds it to activeToasts, and removes it again from its dismiss listener. The success and error
 * variants differ only in color.
 */
package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;

import app.system.AppUtils;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.SuperToast;

import java.util.Vector;

public class ToastHelper {
    /**
     * Shared by all activities; entries join just before show and leave in the dismiss listener,
     * so the list tracks toasts not yet dismissed.
     */
    static Vector<SuperToast> activeToasts = new Vector<SuperToast>();

    public static void dismissToasts(Activity activity) {
        // Passing an empty text makes the match rest on the activity, so this dismisses the first
        // toast found for it.
        dismissToast(activity, "");
    }

    public static void dismissToast(Activity activity, String contentText) {
        SuperToast targetedToast = null;
        // Stops at the first toast whose context is this activity or whose text equals
        // contentText, so one call dismisses at most one toast.
        for (SuperToast e : activeToasts) {
            if (e.getContext() == activity || e.getText().equals(contentText)) {
                targetedToast = e;
                break;
            }
        }
        if (targetedToast != null) {
            final SuperToast tmpToast = targetedToast;
            // dismiss runs on the activity's UI thread, and anything it throws is printed rather
            // than passed on.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        tmpToast.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    synchronized static void removeToast(View view) {
        synchronized (activeToasts) {
            // Matches by view identity; breaking right after remove keeps the for-each loop from
            // going on over the changed Vector, which would throw ConcurrentModificationException.
            for (SuperToast t : activeToasts) {
                if (t.getView() == view) {
                    activeToasts.remove(t);
                    break;
                }
            }
        }
    }

    /**
     * Compute the duration of toast
     * Suppose that average reading speed is 10 characters per 1 second (10cps)
     * minimum duration: >= 3s
     * maximum duration: <= 10s
     *
     * @param contentText
     * @return duration in milliseconds
     */
    static int getToastDuration(String contentText) {
        // Null text returns 1 and skips the clamping. Otherwise the duration is 100 ms per
        // character, clamped: 45 characters give 4500, 12 give 1200 raised to 3000, and 150 give
        // 15000 cut to 10000.
        if (contentText == null)
            return 1;
        int num = (int) (1000 * (((float) contentText.length()) / 10f));
        if (num < 3000) {
            num = 3000;
        }
        if (num > 10000) {
            num = 10000;
        }
        return num;
    }

    public static void showSuccessToast(final Activity activity, final String contentText) {
        // Can be called from a background thread, since all the work is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    dismissToast(activity, contentText);
                    // When the decor view lays out under the status bar, the status bar height is
                    // added to the 5 dp top offset so the toast sits below it.
                    boolean hasNoTitleBar = (activity.getWindow().getDecorView().getSystemUiVisibility()
                            & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0;

                    float topOffset = AppUtils.dpToPx(5, activity);

                    if (hasNoTitleBar) {
                        topOffset += ViewUtils.getStatusBarHeight(activity);
                    }

                    final SuperToast toast = SuperActivityToast.create(activity, new Style(), 1);
                    // Locks the list as removeToast does, so an add never runs alongside a
                    // removal.
                    synchronized (activeToasts) {
                        activeToasts.add(toast);
                    }
                    toast.setGravity(Gravity.TOP)
                            .setText(contentText)
                            .setDuration(getToastDuration(contentText))
                            .setFrame(1)
                            .setColor(0xfffb450b)
                            .setAnimations(1);
                    toast.setTextColor(Color.WHITE);
                    toast.setHeight((int) AppUtils.dpToPx(32, activity));
                    // The second setGravity call supplies the 30 dp horizontal offset and the
                    // computed vertical offset.
                    toast.setGravity(Gravity.TOP,
                            (int) AppUtils.dpToPx(30, activity), (int) topOffset);

                    toast.setOnDismissListener(new SuperToast.OnDismissListener() {

                        @Override
                        public void onDismiss(View view, Parcelable token) {
                            removeToast(view);
                        }
                    });
                    toast.show();
                } catch (Throwable e) {
                    // Any failure while building or showing the toast is printed and swallowed, so
                    // a toast problem does not crash the caller.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same steps as showSuccessToast, apart from the colour value passed to setColor().
     */
    public static void showErrorToast(final Activity activity, final String contentText) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    dismissToast(activity, contentText);
                    boolean hasNoTitleBar = (activity.getWindow().getDecorView().getSystemUiVisibility()
                            & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0;

                    float topOffset = AppUtils.dpToPx(5, activity);

                    if (hasNoTitleBar) {
                        topOffset += ViewUtils.getStatusBarHeight(activity);
                    }

                    final SuperToast toast = SuperActivityToast.create(activity, new Style(), 1);
                    synchronized (activeToasts) {
                        activeToasts.add(toast);
                    }
                    toast.setGravity(Gravity.TOP)
                            .setText(contentText)
                            .setDuration(getToastDuration(contentText))
                            .setFrame(1)
                            .setColor(0xc07ebb03)
                            .setAnimations(1);
                    toast.setTextColor(Color.WHITE);
                    toast.setHeight((int) AppUtils.dpToPx(32, activity));
                    toast.setGravity(Gravity.TOP,
                            (int) AppUtils.dpToPx(30, activity), (int) topOffset);

                    toast.setOnDismissListener(new SuperToast.OnDismissListener() {

                        @Override
                        public void onDismiss(View view, Parcelable token) {
                            removeToast(view);
                        }
                    });
                    toast.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

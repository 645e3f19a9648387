/*
 * Wraps a horizontal progress dialog behind a small chained builder. Create it, set the label,
 * call show, then feed setProgress and finally dismiss. show and dismiss check isShowing first, so
 * calling either twice does nothing more.
 */
package com.tortefen.mykara.utils.progressCustom;

import android.app.ProgressDialog;
import android.content.Context;

/** A non-cancelable progress dialog with a label and a determinate percentage. */
public class ProgressIndicator {
    private final ProgressDialog dialog;

    private ProgressIndicator(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        // A maximum of 100 makes progress a percentage unless setMaxProgress changes it.
        dialog.setMax(100);
    }

    public static ProgressIndicator create(Context context) {
        return new ProgressIndicator(context);
    }

    public ProgressIndicator setLabel(String label) {
        dialog.setMessage(label);
        return this;
    }

    public ProgressIndicator setMaxProgress(int max) {
        dialog.setMax(max);
        return this;
    }

    /**
     * Returns void, so it ends a chain of calls.
     */
    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public ProgressIndicator show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

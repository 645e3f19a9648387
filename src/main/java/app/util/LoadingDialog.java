/*
 * Builds and shows a centered progress dialog with a light dim behind it, either through the
 * static showLoading or, reusing the stored context, through showNewLoading.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.tortefen.mykara.R;

import java.util.Timer;

public class LoadingDialog extends Dialog {

    private static Timer timer = new Timer();
    Context context;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Returns the dialog already showing; the caller keeps it to dismiss later, and cancelable
     * decides whether the back key can close it.
     */
    public static LoadingDialog showLoading(Context context, boolean cancelable) {

        LoadingDialog dialog = new LoadingDialog(context, R.style.CustomProgress);
        dialog.setTitle("");
        dialog.setContentView(R.layout.prg_dialog);
        dialog.setCancelable(cancelable);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // lp is the same attributes object that was just given CENTER gravity, so setAttributes
        // applies both the gravity and the 0.2 dim.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }

    public LoadingDialog showNewLoading(boolean cancelable) {
        // Makes a new dialog on this dialog's context rather than showing this one.
        LoadingDialog dialog = new LoadingDialog(this.context, R.style.CustomProgress);
        dialog.setTitle("");
        dialog.setContentView(R.layout.prg_dialog);
        dialog.setCancelable(cancelable);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }
}

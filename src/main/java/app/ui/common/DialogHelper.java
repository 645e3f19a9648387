/*
 * Wraps AlertDialog creation so callers on any thread get a one- or two-button dialog reported
 * through a single integer callback. buildAndShowDialog does the actual work on the main thread.
 * The two public show methods call it directly when already on the main thread and otherwise post
 * it through the Activity's runOnUiThread. The two EditText helpers read or write a field by id
 * and swallow any failure.
 */
package app.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

public class DialogHelper {
    public static interface DialogButtonListener {
        /**
         * resultKeyCode is 1 for the positive button, 2 for the negative button,
         * or -1 when the dialog is dismissed
         */
        public void onDialogResult(int resultKeyCode);
    }

    /**
     * Must run on the main thread, and listener may be null. A null title omits the title, and a
     * null negativeButtonTitle leaves only the positive button. AlertDialog buttons dismiss the
     * dialog, so a tap is reported as 1 or 2 and then again as -1 from the dismiss listener.
     */
    static AlertDialog buildAndShowDialog(final Context context, final String title, final String message, final String positiveButtonTitle, String negativeButtonTitle, final DialogButtonListener listener, boolean cancelable)
    {
        AlertDialog dialog;
        if (title != null) {
            dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).create();
        }
        else {
            dialog = new AlertDialog.Builder(context).setMessage(message).create();
        }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDialogResult(1);
                }
            }
        });

        if (negativeButtonTitle != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onDialogResult(2);
                    }
                }
            });
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDialogResult(-1);
                }
            }
        });
        if (cancelable)
            dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Returns null instead of throwing when the id is missing or the view is not an EditText. The
     * error is printed.
     */
    public static String readEditText(View parentView, int editTextId) {
        try {
            EditText editText = parentView.findViewById(editTextId);
            return editText.getText().toString();

        } catch (Throwable er) { er.printStackTrace(); }
        return null;
    }

    /**
     * Failures are printed and otherwise ignored, and nothing tells the caller whether the write
     * happened.
     */
    public static void writeEditText(String value, int editTextId, View parentView) {
        try {
            EditText editText = parentView.findViewById(editTextId);
            editText.setText(value);

        } catch (Throwable er) { er.printStackTrace(); }
    }

    /**
     * Off the main thread, context must be an Activity because of the cast, and any error while
     * building the posted dialog is dropped silently. This variant always passes cancelable as
     * false.
     */
    public static void showDialogAsync(final Context context, final String title, final String message, final String positiveButtonTitle, final String negativeButtonTitle, final DialogButtonListener listener)
    {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            buildAndShowDialog(context, title, message, positiveButtonTitle, negativeButtonTitle, listener, false);
        }
        else
        {
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                	try {
                        buildAndShowDialog(context, title, message, positiveButtonTitle,
                                negativeButtonTitle, listener, false);
                	} catch (Throwable er) {
                	}
                }
            });
        }
    }

    /**
     * Uses the same thread dispatch as showDialogAsync but passes the caller's cancelable through
     * to buildAndShowDialog.
     */
    public static void showDialogAsyncWithCancel(final Context context, final String title, final String message, final String positiveButtonTitle, final String negativeButtonTitle, final DialogButtonListener listener, final boolean cancelable)
    {
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            buildAndShowDialog(context, title, message, positiveButtonTitle, negativeButtonTitle, listener, cancelable);
        }
        else
        {
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        buildAndShowDialog(context, title, message, positiveButtonTitle, negativeButtonTitle, listener, cancelable);
                    } catch (Throwable er) {
                    }
                }
            });
        }
    }
}

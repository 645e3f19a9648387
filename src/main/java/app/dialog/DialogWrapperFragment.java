/*
 * Shows a caller-supplied Dialog through a framework DialogFragment, so the fragment manager
 * handles showing and dismissing it. newInstance stores the dialog and an optional cancel
 * listener. onCreateDialog hands the stored dialog to the framework, and onCancel forwards cancel
 * events to the listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class DialogWrapperFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog fallbackDialog;

    public static DialogWrapperFragment newInstance(Dialog byYourSelf, DialogInterface.OnCancelListener byActivity) {
        DialogWrapperFragment dwf = new DialogWrapperFragment();
        Dialog checkedDialog = Preconditions.checkNotNull(byYourSelf, "Cannot display null dialog");
        // The dialog's own cancel and dismiss listeners are cleared, so these events reach only
        // the fragment's callbacks.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        dwf.dialog = checkedDialog;
        if (byActivity != null) {
            dwf.cancelListener = byActivity;
        }

        return dwf;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dialog is null when the fragment was made by the no-arg constructor, for example when
        // the system recreates it. The fragment then stops showing a dialog and returns an empty
        // AlertDialog, built once and reused.
        if (this.dialog == null) {
            this.setShowsDialog(false);
            if (this.fallbackDialog == null) {
                // Needs an attached activity; checkNotNull throws otherwise.
                Context context = Preconditions.checkNotNull(this.getActivity());
                this.fallbackDialog = (new AlertDialog.Builder(context)).create();
            }

            return this.fallbackDialog;
        } else {
            return this.dialog;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}

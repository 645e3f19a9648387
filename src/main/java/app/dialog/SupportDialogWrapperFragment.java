/*
 * Does the same work as the framework dialog wrapper, but on androidx's DialogFragment.
 * newInstance stores a caller-supplied Dialog and an optional cancel listener. onCreateDialog
 * returns that dialog, and onCancel forwards cancel events to the listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportDialogWrapperFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog fallbackDialog;

    public static SupportDialogWrapperFragment newInstance(Dialog byYourSelf, DialogInterface.OnCancelListener byActivity) {
        SupportDialogWrapperFragment dwf = new SupportDialogWrapperFragment();
        Dialog checkedDialog = Preconditions.checkNotNull(byYourSelf, "Cannot display null dialog");
        // Clears the dialog's own cancel and dismiss listeners, so these events go only through
        // the fragment.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        dwf.dialog = checkedDialog;
        if(byActivity != null) {
            dwf.cancelListener = byActivity;
        }

        return dwf;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if(this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a stored dialog, as after recreation through the no-arg constructor, the
        // fragment stops showing a dialog and returns an empty AlertDialog, built once and reused.
        if(this.dialog == null) {
            this.setShowsDialog(false);
            if(this.fallbackDialog == null) {
                // Needs an attached context; checkNotNull throws otherwise.
                Context context = Preconditions.checkNotNull(this.getContext());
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

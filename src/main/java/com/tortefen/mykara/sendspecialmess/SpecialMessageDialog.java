package com.tortefen.mykara.sendspecialmess;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.tortefen.mykara.cmh.CreateCMHActivity;

import app.model2.Record;
import app.model2.UserProfile;

/**
 * Entry to sending a special message (CMH) about a user or a record: opens the special-message
 * creation screen, where the target is chosen.
 */
public class SpecialMessageDialog {
    private final Activity activity;
    private final UserProfile user;
    private final Record record;
    private DialogInterface.OnDismissListener dismissListener;

    public SpecialMessageDialog(Activity activity, UserProfile user) {
        this.activity = activity;
        this.user = user;
        this.record = null;
    }

    public SpecialMessageDialog(Activity activity, Record record) {
        this.activity = activity;
        this.user = record != null ? record.recorder : null;
        this.record = record;
    }

    public UserProfile getUser() {
        return user;
    }

    public Record getRecord() {
        return record;
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.startActivity(new Intent(activity, CreateCMHActivity.class));
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Shows the entry, which hands over to the creation screen at once, so the dismiss listener
     * is told right after.
     */
    public void showDialog() {
        show();
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }
    }
}

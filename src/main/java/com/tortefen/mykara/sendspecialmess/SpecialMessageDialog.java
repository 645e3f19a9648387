package com.tortefen.mykara.sendspecialmess;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Collections;

import app.model2.ChatMessage;
import app.model2.Record;
import app.model2.UserProfile;
import app.special.SpecialMessageFragment;
import v9.AppConfig;

/**
 * Entry to sending a special message to a user, or to a record's singer: opens the special-message
 * screen at its create step, the message addressed to that user with the special messages' effect
 * (97, the one SpecialMessageHolder shows them with).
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
        ChatMessage message = new ChatMessage();
        message.sender = AppConfig.getCurrentProfile().user;
        message.receiver = user;
        message.effect = AppConfig.getCurrentProfile().client.findEffectById(97);
        CreateSpecialMessageActivity.setMessages(Collections.singletonList(message));
        activity.startActivity(new Intent(activity, CreateSpecialMessageActivity.class).putExtra("type", SpecialMessageFragment.STEP_CREATE));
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

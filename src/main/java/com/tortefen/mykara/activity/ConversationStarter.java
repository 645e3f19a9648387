/*
 * Decides on the UI thread how the conversation handed over by FirebaseWaiter is opened. With chat
 * signed in, a direct chat or a group the profile already knows opens at once and is added to the
 * saved recents. A group the profile does not know instead triggers a group reload, and a
 * ConversationCallback opens it when the reload ends.
 */
package com.tortefen.mykara.activity;

import com.tortefen.mykara.R;
import com.tortefen.mykara.chat.ActivityChatConversation;

import app.util.ToastHelper;

import app.chat.FirebaseChatService;

import app.util2.AppHelper;

import v9.AppConfig;

/**
 * Runs on the UI thread after FirebaseWaiter. If sign-in still failed, the progress dialog is
 * dismissed and an error toast is shown.
 */
class ConversationStarter implements Runnable {
    final FirebaseWaiter waiter;

    ConversationStarter(FirebaseWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void run() {
        if (FirebaseChatService.isSignedIn()) {
            AppHelper.logError("firebase is signed in OK");
            // canOpen turns false only when the group lookup misses; the progress dialog then
            // stays up until ConversationCallback dismisses it.
            boolean canOpen = true;

            if (waiter.conversation.isGroup()) {
                if (AppConfig.getCurrentProfile().findGroupById(waiter.conversation.peerId) == null) {
                    canOpen = false;
                    // reload all groups BEFORE opening the group
                    AppConfig.getCurrentProfile().loadGroups(waiter.activity, new ConversationCallback(this));
                }
            }

            if (canOpen) {
                waiter.activity.dismissProgressDialog();
                if (ActivityChatConversation.tryOpenConversation(waiter.conversation, waiter.activity, true)) {
                    FirebaseChatService.getInstance().getChatRecents().addConversation(waiter.conversation, true);
                    FirebaseChatService.getInstance().getChatRecents().save();
                }
            }
        } else {
            AppHelper.logError("firebase is not signed in, no conversation is made");
            waiter.activity.dismissProgressDialog();
            ToastHelper.showErrorToast(MainActivity.getInstance(), waiter.activity.getString(R.string.chat_signin_error));
        }
    }
}

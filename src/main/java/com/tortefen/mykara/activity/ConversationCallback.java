/*
 * Finishes opening a group chat once the group reload started by ConversationStarter reports back:
 * it dismisses the progress dialog, tries to open the conversation, and on success adds it to the
 * chat recents and saves them.
 */
package com.tortefen.mykara.activity;

import com.tortefen.mykara.chat.ActivityChatConversation;

import app.chat.FirebaseChatService;

import app.callbacks.StatusCallback;

class ConversationCallback implements StatusCallback {
    final ConversationStarter starter;

    ConversationCallback(ConversationStarter starter) {
        this.starter = starter;
    }

    @Override
    public void onStatus(int successMessage, String errorMessage) {
        try {
            starter.waiter.activity.dismissProgressDialog();
            // Both status arguments are ignored, so the conversation is attempted even when the
            // reload failed.
            if (ActivityChatConversation.tryOpenConversation(starter.waiter.conversation, starter.waiter.activity, true)) {
                FirebaseChatService.getInstance().getChatRecents().addConversation(starter.waiter.conversation, true);
                FirebaseChatService.getInstance().getChatRecents().save();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

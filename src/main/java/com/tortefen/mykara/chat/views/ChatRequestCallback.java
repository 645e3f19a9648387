/*
 * Adapts HttpTransfer upload events to a StatusCallback for ViewChatScreen. Success and error are
 * each passed to the UI thread as a ResponseRunnable or an ErrorRunnable. Both are dropped once
 * the screen has been released. Progress events are ignored.
 */
package com.tortefen.mykara.chat.views;

import app.callbacks.StatusCallback;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;

class ChatRequestCallback implements HttpTransfer.TransferListener {
    final ViewChatScreen chatScreen;
    final StatusCallback callback;

    ChatRequestCallback(ViewChatScreen chatScreen, StatusCallback callback) {
        this.chatScreen = chatScreen;
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpTransfer connection, HttpResponse response) {
        // release() sets destroyed, so a transfer that finishes after the screen is gone reaches
        // neither the callback nor the activity.
        if (chatScreen.destroyed)
            return;
        chatScreen.activity.runOnUiThread(new ResponseRunnable(this, response));
    }

    @Override
    public void onProgress(HttpTransfer transfer, int count, int size) {

    }

    @Override
    public void onError(HttpTransfer connection, String errorMessage) {
        if (chatScreen.destroyed)
            return;
        chatScreen.activity.runOnUiThread(new ErrorRunnable(this, errorMessage));
    }
}

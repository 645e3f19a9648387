/*
 * Turns a successful upload response into a StatusCallback call on the UI thread. The body is
 * decoded as UTF-8 JSON and its "url" field is passed on with status 1. On any failure the
 * callback gets status 0 and the localized common server error.
 */
package com.tortefen.mykara.chat.views;

import com.tortefen.mykara.R;

import app.json.SafeJsonObject;
import app.util2.HttpResponse;

class ResponseRunnable implements Runnable {
    final ChatRequestCallback requestCallback;
    final HttpResponse response;

    ResponseRunnable(ChatRequestCallback requestCallback, HttpResponse response) {
        this.requestCallback = requestCallback;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            // Only the first getLength() bytes are decoded, because the data buffer may be longer
            // than the response body.
            String json = new String(response.getData(), 0, response.getLength(), "utf-8");
            SafeJsonObject answer = new SafeJsonObject(json);
            String url = answer.readText("url");
            requestCallback.callback.onStatus(1, url);
        } catch (Throwable ex) {
            try {
                ex.printStackTrace();
                // A failure during decoding, parsing or the success callback itself all end up
                // here. This means the callback can be called with status 1 and then again with
                // status 0.
                requestCallback.callback.onStatus(0, requestCallback.chatScreen.activity.getString(R.string.server_error_common));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}

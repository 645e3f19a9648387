/*
 * Delivers an upload error to the StatusCallback as status 0 with the transfer's message, on the
 * UI thread. Any exception thrown by the callback is printed and swallowed.
 */
package com.tortefen.mykara.chat.views;

class ErrorRunnable implements Runnable {
    final ChatRequestCallback requestCallback;
    final String message;

    ErrorRunnable(ChatRequestCallback requestCallback, String message) {
        this.requestCallback = requestCallback;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            requestCallback.callback.onStatus(0, message);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

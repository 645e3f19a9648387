/*
 * Background task that polls chat sign-in up to five times, one second apart, then hands control
 * to ConversationStarter on the UI thread whether or not sign-in succeeded.
 */
package com.tortefen.mykara.activity;

import app.chat.FirebaseChatService;
import app.chat.HistoryRecord;
import app.util2.AppHelper;

class FirebaseWaiter implements Runnable {
    final MainActivity activity;
    final HistoryRecord conversation;

    FirebaseWaiter(MainActivity activity, HistoryRecord conversation) {
        this.activity = activity;
        this.conversation = conversation;
    }

    @Override
    public void run() {
        try {
            // try to wait until we are signed in
            int i;
            // Worst case is about five seconds: five failed checks, each followed by a one-second
            // sleep.
            for (i = 0; i < 5; i++) {
                if (FirebaseChatService.isSignedIn()) {
                    AppHelper.logError("firebase is signed in OK, starting the conversation");
                    break;
                }

                Thread.sleep(1000);
            }

            activity.runOnUiThread(new ConversationStarter(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

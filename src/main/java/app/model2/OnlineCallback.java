/*
 * Waits for the chat service's sign-in result for one UserProfile. When signed in, it queries that
 * user's state, stamps lastCheckTime, sets chatEnabled and passes the profile to the listener. A
 * failed sign-in never calls the listener.
 */
package app.model2;

import android.os.Handler;

import app.chat.FirebaseChatService;

class OnlineCallback implements FirebaseChatService.OnSignInListener {
    final UserProfile profile;
    final UserProfile.ProfileListener listener;
    OnlineCallback(UserProfile profile, UserProfile.ProfileListener listener) {
        this.profile = profile;
        this.listener = listener;
    }
    @Override
    public void onSignInResult(boolean online) {
        if (online) {
            FirebaseChatService.getInstance().checkUserState(profile.getId(), new FirebaseChatService.OnUserStateListener() {
                @Override
                public void onStateChanged(long id, final boolean online) {
                    profile.lastCheckTime = System.currentTimeMillis();
                    profile.chatEnabled = online;
                    listener.onLoaded(profile);
                }
            });
        }
        // Removal is posted 10 ms later on a Handler for this thread's Looper instead of being
        // done inside the callback. It removes whatever profile.onlineListener holds at that
        // moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseChatService.getInstance().removeSignInListener(profile.onlineListener);
            }
        }, 10);
    }
}

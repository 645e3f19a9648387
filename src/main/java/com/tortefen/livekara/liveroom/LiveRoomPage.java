package com.tortefen.livekara.liveroom;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.model2.UserProfile;

/**
 * The room screen as seen by the panels it opens over itself (the members panel): where they
 * show, and what they hand back to it.
 */
public interface LiveRoomPage {

    /** Closes the panel shown over the room. */
    void closePanel();

    Activity getHostContext();

    Fragment getHostFragment();

    /** The user picked "chat" on a member's profile card. */
    void handleProfileResult(UserProfile user);

    /** Opens a member's full profile; mode 0 is the plain profile. */
    void openUserProfile(UserProfile user, int mode);
}

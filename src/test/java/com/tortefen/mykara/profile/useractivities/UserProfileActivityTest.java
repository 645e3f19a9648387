package com.tortefen.mykara.profile.useractivities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.FragmentActivity;

import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import app.model2.UserProfile;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    @Test
    public void followAndUnfollowAnotherUser() throws Exception {
        Activity main = ProfileTabTest.main("anna@example.test", "anna123");
        Store st = AppRun.server.store;
        Store.User anna = st.userByEmail("anna@example.test"), ben = st.userByEmail("ben@example.test");
        UserProfile user = new UserProfile();
        user.setId(ben.id);
        UserProfileActivity.launch(main, user);
        Activity screen = AppRun.follow(main, 4000);
        assertTrue(screen.getClass().getName(), screen instanceof UserProfileActivity);
        String title = ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.startsWith("Ben"));
        boolean before = anna.following.containsKey(ben.id);

        // the header hands taps on its controls to the fragment's onClick (its clickableViews hit test)
        ProfileFragment profile = ProfileTabTest.find(((FragmentActivity) screen).getSupportFragmentManager(), ProfileFragment.class);
        profile.onClick(screen.findViewById(R.id.cbFFollow));
        AppRun.follow(screen, 2000);
        assertTrue(before != anna.following.containsKey(ben.id));
        profile.onClick(screen.findViewById(R.id.cbFFollow));
        AppRun.follow(screen, 2000);
        assertFalse(before != anna.following.containsKey(ben.id));
    }
}

package com.tortefen.livekara.myroompage;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import app.json.RoomHostPhone;

@RunWith(RobolectricTestRunner.class)
public class MyRoomPageTest {

    /** A host opens "my rooms" from her own profile and sees her open room there. */
    @Test
    public void myRoomsFromOwnProfile() throws Exception {
        RoomHostPhone phone = RoomHostPhone.open("Mona", "");
        Activity main = ProfileTabTest.main("mona14@example.test", "pw123");
        main.findViewById(R.id.imgProfile).performClick();
        AppRun.follow(main, 2000);
        ProfileFragment own = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        own.onClick(own.getView().findViewById(R.id.btn_my_room));
        Activity page = AppRun.follow(main, 3000);
        assertTrue(page.getClass().getName(), page instanceof MyRoomPageActivity);
        String shown = AppRun.describe(page.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("MONA'S ROOM"));
        phone.close();
    }
}

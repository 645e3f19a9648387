package com.tortefen.mykara.more.showhideactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.more.AdvancedActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** Settings → advanced → private activities: a member hides all but one kind of activity; the choice is stored. */
@RunWith(RobolectricTestRunner.class)
public class ShowHideActivitiesActivityTest {
    @Test
    public void memberHidesActivitiesButFollows() throws Exception {
        Store.User ned = ProfileTabTest.newUser("ned10@example.test", "ned123", "Ned");
        ned.p.addProperty("Is_Subscripted", true);
        ned.p.addProperty("Subscripted_Type", 3000);
        ned.p.addProperty("Subscripted_Expire", Store.time(Store.now() + 30 * 86400L));
        Activity advanced = AdvancedActivityTest.advanced(ProfileTabTest.main("ned10@example.test", "ned123"));
        advanced.findViewById(R.id.advanced_private_activity).performClick();
        Activity screen = AppRun.follow(advanced, 1000);
        assertEquals(ShowHideActivitiesActivity.class, screen.getClass());
        RecyclerView rows = screen.findViewById(R.id.listView);
        CheckBox all = rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.ac_item_cb);
        assertTrue("everything is shown at first", all.isChecked());
        rows.getLayoutManager().findViewByPosition(1).performClick(); // "show all" off: every kind hidden
        AppRun.follow(screen, 500);
        rows.getLayoutManager().findViewByPosition(2).performClick(); // "follow" shown again
        AppRun.follow(screen, 500);
        screen.findViewById(R.id.tvDone).performClick();
        AppRun.follow(screen, 2000);
        assertTrue(screen.isFinishing());
        JsonObject stored = ned.p.getAsJsonObject("Config_Activites");
        assertEquals(stored.toString(), 0, stored.get("2").getAsInt());
        assertEquals(stored.toString(), 1, stored.get("10").getAsInt());
        assertEquals(stored.toString(), 1, stored.get("43").getAsInt());
    }
}

package app.event3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.notifications.ActivityEventDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Event;
import app.model2.ServerApi2;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class EventRegisterTest {
    /** Signs in, gets the named contest from the app's event list and opens its detail screen. */
    static Activity openEvent(String email, String password, String name) throws Exception {
        Activity main = AppRun.signIn(email, password);
        AtomicReference<Vector<Event>> events = new AtomicReference<>();
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        Event ev = events.get().stream().filter(e -> name.equals(e.name)).findFirst().orElse(null);
        assertNotNull(ev);
        ActivityEventDetail.start(ev, false, main);
        return AppRun.follow(main, 3000);
    }

    static Fragment top(Activity a) {
        List<Fragment> fs = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1);
    }

    static Store.Event seeded(String name) {
        return AppRun.server.store.events.values().stream().filter(e -> name.equals(e.j.get("Name").getAsString())).findFirst().get();
    }

    /** Join opens the registration form; an empty name is refused, a filled form registers the user. */
    @Test
    public void registerForSeededEvent() throws Exception {
        Activity detail = openEvent("ben@example.test", "ben123", "Spring Singing Contest");
        detail.findViewById(R.id.btnJoin).performClick();
        Activity form = AppRun.follow(detail, 1500);
        EventRegisterFragment reg = (EventRegisterFragment) top(form);
        long ben = AppRun.server.store.userByEmail("ben@example.test").id;

        reg.adapter.nameInput.setText("");
        reg.adapter.telInput.setText("0123456789");
        reg.adapter.addressInput.setText("1 Main Street");
        reg.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(form, 1500);
        assertFalse(seeded("Spring Singing Contest").regs.containsKey(ben));

        reg.adapter.nameInput.setText("Ben Singer");
        reg.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(form, 2000);
        assertTrue(seeded("Spring Singing Contest").regs.containsKey(ben));
        assertEquals("Ben Singer", seeded("Spring Singing Contest").regs.get(ben).get("Username").getAsString());
    }
}

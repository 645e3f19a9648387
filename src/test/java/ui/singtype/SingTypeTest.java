package ui.singtype;

import static app.selrovex.SongSearchTest.row;
import static app.selrovex.SongSearchTest.screen;
import static app.selrovex.SongSearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.more.HelpInteractionActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.avatar2.ProfileTabTest;
import app.model2.Record;
import stubs.server.Store;
import v9.AppConfig;

/** The sing-type screen of a song: solo, duet or group, and the song's existing records. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp")
public class SingTypeTest {

    @Before
    public void newProcess() {
        AppConfig.configLoaded = false;
    }

    /** Signs a new user in and opens the sing-type screen of the song book's song. */
    public static Activity singType(String email, String song) throws Exception {
        ProfileTabTest.newUser(email, "sing123", email.substring(0, 5));
        return open(email, song);
    }

    /** Signs the user (password sing123) in and opens the sing-type screen of the song book's song. */
    static Activity open(String email, String song) throws Exception {
        Activity main = ProfileTabTest.main(email, "sing123");
        main = until(main, s -> s.contains(song), 20000);
        row(main.getWindow().getDecorView(), song).performClick();
        return until(main, s -> s.contains("img_sing_group"), 8000);
    }

    @Test
    public void groupListsTheSongsRecordsAndDuetOpensRecordingAfterItsHelp() throws Exception {
        Activity screen = singType("singt@example.test", "Morning Light");
        screen.findViewById(R.id.img_sing_group).performClick();
        screen = until(screen, s -> s.contains("Morning Light (Anna)"), 8000);
        assertTrue(screen(screen), screen(screen).contains("Morning Light (Anna)"));
        assertEquals(View.GONE, screen.findViewById(R.id.ln_sing_group).getVisibility());

        // a first duet shows its help; its "OK" goes on to the recording entry, as a duet
        screen.findViewById(R.id.img_sing_duet).performClick();
        Activity help = AppRun.follow(screen, 1000);
        assertEquals(HelpInteractionActivity.class, help.getClass());
        assertTrue(screen(help), screen(help).contains("#tvGotit \"OK\""));
        ProfileTabTest.tap(help, help.findViewById(R.id.tvGotit));
        Activity recording = AppRun.follow(help, 2000);
        assertEquals(CheckMicroActivity.class, recording.getClass());
        assertNotNull(CheckMicroActivity.pendingSong);
        assertEquals("Morning Light", CheckMicroActivity.pendingSong.song.name);
        assertEquals(1, CheckMicroActivity.pendingSong.type6);
    }

    @Test
    public void aPublicGroupRecordIsJoinedAsADuetAndAPrivateOneIsNotListed() throws Exception {
        Store st = AppRun.server().store;
        Store.User owner = st.addUser("gina.group@example.test", "gina123", "Gina");
        long songId = st.addSong("Group Song", "Tester");
        // the take as the app uploads it (Record.defaultSecurityLevel), and one its singer made private
        st.addRecord(owner.id, songId, "Group Song (Gina)", st.mediaBase + st.mediaExt);
        Store.Rec hidden = st.addRecord(owner.id, songId, "Group Song (Gina, private)", st.mediaBase + st.mediaExt);
        hidden.j.addProperty("Security", Record.publicSecurityLevel);
        // joining needs the config's level (LUDisSomeFuc): the joiner has the exps of it
        ProfileTabTest.newUser("joing@example.test", "sing123", "Joing").p.addProperty("Exps", 500);
        Activity screen = open("joing@example.test", "Group Song");
        screen.findViewById(R.id.img_sing_group).performClick();
        screen = until(screen, s -> s.contains("Group Song (Gina)"), 8000);
        assertFalse(screen(screen), screen(screen).contains("Group Song (Gina, private)"));

        // its join button opens recording for a copy of the record, as a duet part (type 2)
        row(screen.getWindow().getDecorView(), "Group Song (Gina)").findViewById(R.id.tv_invite).performClick();
        Activity recording = AppRun.follow(screen, 1500);
        assertEquals(CheckMicroActivity.class, recording.getClass());
        assertEquals("Group Song (Gina)", CheckMicroActivity.pendingSong.name);
        assertEquals(2, CheckMicroActivity.pendingSong.type6);
    }
}

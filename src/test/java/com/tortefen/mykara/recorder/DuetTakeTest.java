/*
 * Tests the duet flow against the test server's store. duetOf turns a seeded master record into
 * the record the duet list would pass on. recordDuet signs in, launches the mic check for that
 * record and records through RecordTakeTest; the first test then uploads the take and inspects the
 * stored audio bytes. closedDuet seeds a master for the two refusal tests, which check that a
 * joiner lacking the level, or blocked by the master, stays on main; shows polls the screen's text
 * for the notice.
 */
package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.edit_upload.RecordUploaderActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;

import app.json.SafeJsonObject;
import app.model2.Record;
import v9.AppConfig;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class DuetTakeTest {
    /** Joins a seeded duet the way the duet list does (a copy of the master record, type 2) and records it. */
    static Record duetOf(Store.Rec master) throws Exception {
        Record listed = new Record();
        // Parsed from the JSON the server would send for this record, so the copy carries the same
        // fields as a listed record.
        listed.parseFrom(new SafeJsonObject(AppRun.server.store.recordJson(master, null).toString()));
        Record copy = listed.clone();
        copy.name = listed.name;
        copy.song = listed.song;
        copy.type6 = 2;
        return copy;
    }

    static Activity recordDuet(Store.Rec master, String email, String password) throws Exception {
        Activity main = AppRun.signIn(email, password);
        Record copy = duetOf(master);
        // Every media source reports a duration of 20000 and no preparation delay, so the track
        // can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // RECORD_AUDIO is granted up front, so the mic check does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CheckMicroActivity.launchPrepare(copy, main);
        Activity check = AppRun.follow(main, 6000);
        assertTrue(check.getClass().getName(), check instanceof CheckMicroActivity);
        return RecordTakeTest.takeFrom(check);
    }

    @Test
    public void duetTakeIsMergedWithTheMaster() throws Exception {
        // Registers an AAC encoder that copies its input bytes to its output, with 8192-byte input
        // and output buffers, so the upload's encoding step can run here.
        ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // Started before AppRun.server.store is read, since the rest of the test seeds that store.
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User mira = st.addUser("mira.duet@example.test", "mira123", "Mira");
        // joining a duet needs the config's level (LUDisSomeFuc): the joiner has the exps of it
        st.addUser("joe.duet@example.test", "joe123", "Joe").p.addProperty("Exps", 500);
        long songId = st.addSong("Duet Song", "Tester");
        // the master sings the seeded track (a tone); the joiner's take here is silence
        Store.Rec master = st.addRecord(mira.id, songId, "Duet Song (Mira)", st.mediaBase + st.mediaExt);
        Activity uploader = recordDuet(master, "joe.duet@example.test", "joe123");
        assertTrue(uploader.getClass().getName(), uploader instanceof RecordUploaderActivity);
        uploader.findViewById(R.id.button_save_record).performClick();
        AppRun.follow(uploader, 1000);
        ((EditText) uploader.findViewById(R.id.edtNameRecord)).setText("Our duet");
        uploader.findViewById(R.id.button_upload_record).performClick();
        // The take is saved and named first, then uploaded; the upload gets a budget of 30000 to
        // mix and send.
        AppRun.follow(uploader, 30000);
        Store.Rec duet = null;
        // The duet is the record whose masterId is the master's id; if there are several, the last
        // one is kept.
        for (Store.Rec r : st.records.values())
            if (r.masterId == master.id)
                duet = r;
        assertNotNull("no duet of the master on the server", duet);
        String url = duet.j.get("Url").getAsString();
        // The file name is what follows "/files/" (7 characters) in the URL, so ".../files/a.m4a"
        // gives "a.m4a".
        byte[] audio = Files.readAllBytes(AppRun.server.file(url.substring(url.indexOf("/files/") + 7)));
        // Non-zero bytes separate the mix from a silent take: the file must exceed 100000 bytes,
        // and more than a quarter of them must be non-zero.
        int sounding = 0;
        for (byte b : audio)
            if (b != 0)
                sounding++;
        // the uploaded audio carries the master's voice mixed into the silent take
        assertTrue(sounding + " of " + audio.length, audio.length > 100000 && sounding > audio.length / 4);
    }

    /** Lets the app run until the screen shows the text (a toast goes again after a while). */
    static boolean shows(Activity a, String text) throws Exception {
        // 40 rounds of 200 give the app up to 8000 of run time before the method returns false.
        for (int i = 0; i < 40; i++) {
            if (AppRun.describe(a.getWindow().getDecorView(), "").contains(text))
                return true;
            AppRun.follow(a, 200);
        }
        return false;
    }

    static Store.Rec closedDuet(String singer) throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User master = st.addUser(singer + ".duet@example.test", singer + "123", singer);
        // No experience points are given here, so each test sets up its own joiner's level.
        return st.addRecord(master.id, st.addSong("Closed Duet", "Tester"), "Closed Duet", st.mediaBase + st.mediaExt);
    }

    @Test
    public void joiningNeedsTheConfiguredLevel() throws Exception {
        Store.Rec master = closedDuet("nina");
        AppRun.server.store.addUser("olaf.duet@example.test", "olaf123", "Olaf");
        // a new singer (level 1) gets the level notice and stays where they were
        Activity main = AppRun.signIn("olaf.duet@example.test", "olaf123");
        CheckMicroActivity.launchPrepare(duetOf(master), main);
        // follow returning main itself means that no new screen was opened.
        assertTrue(AppRun.follow(main, 3000) == main);
        // The notice is read from the latest dialog's window, not from main's own views.
        String notice = AppRun.describe(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
        assertTrue(notice, notice.contains(AppConfig.getFunctionDisabledMessage()));
    }

    @Test
    public void aSingerTheMasterBlockedCannotJoin() throws Exception {
        Store.Rec master = closedDuet("quinn");
        Store.User pia = AppRun.server.store.addUser("pia.duet@example.test", "pia123", "Pia");
        pia.p.addProperty("Exps", 500);
        // The block goes into the master's own blocked collection in the store before the joiner
        // signs in.
        AppRun.server.store.users.get(master.userId).blocked.add(pia.id);
        Activity main = AppRun.signIn("pia.duet@example.test", "pia123");
        CheckMicroActivity.launchPrepare(duetOf(master), main);
        assertTrue(shows(main, main.getString(R.string.you_are_blocked_cannot_duet)));
        // Besides showing the notice, the app must not open any new screen.
        assertTrue(AppRun.follow(main, 3000) == main);
    }
}

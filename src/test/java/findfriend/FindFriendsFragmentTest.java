package findfriend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.qualeno.FeedFragment;

@RunWith(RobolectricTestRunner.class)
public class FindFriendsFragmentTest {
    /** The feed tab's find-friends button: the find-friends page of the main screen. */
    public static FindFriendsFragment findFriends(Activity main) throws Exception {
        main.findViewById(R.id.imgFeed).performClick();
        AppRun.follow(main, 2000);
        FeedFragment feed = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), FeedFragment.class);
        feed.getView().findViewById(R.id.imgBack).performClick();
        AppRun.follow(main, 2000);
        return ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), FindFriendsFragment.class);
    }

    /** From the feed tab's find-friends button, searching "ben" lists Ben. */
    @Test
    public void findsUserByName() throws Exception {
        Activity main = ProfileTabTest.main("anna@example.test", "anna123");
        FindFriendsFragment find = findFriends(main);
        assertNotNull(find);
        find.getView().findViewById(R.id.lnSearch).performClick();
        EditText search = find.getView().findViewById(R.id.edtSearch);
        search.setText("ben");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.follow(main, 3000);
        String shown = AppRun.describe(find.getView().findViewById(R.id.rv_search_friend), "");
        assertTrue(shown, shown.contains("Ben"));
    }
}

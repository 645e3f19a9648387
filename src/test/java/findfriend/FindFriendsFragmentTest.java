/*
 * Reaches the find-friends page from the feed tab and checks two ways it finds people: a name
 * search, and a list of Facebook friends who have accounts. findFriends opens the feed, taps its
 * imgBack button and returns the FindFriendsFragment that is then in the main screen's fragment
 * manager. The Facebook test signs in through AccountJobsTest.facebookSignIn with a friend list
 * and links one of those friend ids to an account made beforehand. It then follows the Facebook
 * button to FindFriendsFragment2.
 */
package findfriend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.friends.FindFriendsFragment2;
import stubs.server.Store;
import app.qualeno.FeedFragment;
import com.tortefen.mykara.login.AccountJobsTest;

@RunWith(RobolectricTestRunner.class)
public class FindFriendsFragmentTest {
    /** The feed tab's find-friends button: the find-friends page of the main screen. */
    public static FindFriendsFragment findFriends(Activity main) throws Exception {
        main.findViewById(R.id.imgFeed).performClick();
        AppRun.follow(main, 2000);
        FeedFragment feed = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), FeedFragment.class);
        feed.getView().findViewById(R.id.imgBack).performClick();
        AppRun.follow(main, 2000);
        // Returns null if the tap did not add the page, which the search test checks first.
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
        // onEditorAction with IME_ACTION_SEARCH stands in for the keyboard's search key, and the
        // follow lets the results load.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.follow(main, 3000);
        String shown = AppRun.describe(find.getView().findViewById(R.id.rv_search_friend), "");
        assertTrue(shown, shown.contains("Ben"));
    }

    /** Signed in with Facebook, the Facebook header lists those of her Facebook friends who have accounts here. */
    @Test
    public void facebookFriendsWithAccountsAreListed() throws Exception {
        // fb-5102 matches the first Facebook friend's id, while fb-5103 matches no account. The
        // check below looks for the account name Hugo Here, not the Facebook name Hugo, so it only
        // passes when the row comes from the account.
        ProfileTabTest.newUser("hugo12@example.test", "hugo123", "Hugo Here").identifier = "fb-5102";
        JSONArray friends = new JSONArray().put(new JSONObject().put("id", "fb-5102").put("name", "Hugo"))
                .put(new JSONObject().put("id", "fb-5103").put("name", "Ida Elsewhere"));
        Activity main = ProfileTabTest.main(AccountJobsTest.facebookSignIn(new JSONObject().put("id", "fb-5101").put("name", "Gwen").put("friends", friends)));
        Store st = AppRun.server.store; // she and Ben follow each other: her friends list (and its header) shows
        st.follow(v9.AppConfig.getCurrentProfile().user.getId(), st.userByEmail("ben@example.test").id);
        st.follow(st.userByEmail("ben@example.test").id, v9.AppConfig.getCurrentProfile().user.getId());
        FindFriendsFragment find = findFriends(main);
        // AppRun.find searches the whole page for the Facebook button, which sits in the friends
        // list's header.
        AppRun.find(find.getView(), View.class, v -> v.getId() == R.id.btn_user_facebook).performClick();
        AppRun.follow(main, 3000);
        FindFriendsFragment2 facebook = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), FindFriendsFragment2.class);
        String shown = AppRun.describe(facebook.getView().findViewById(R.id.lvPullandLoad), "");
        assertTrue(shown, shown.contains("Hugo Here"));
    }
}

package rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.CustomTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** The ranking card of the feed's suggested singers opens the rankings: the level tab lists the highest first. */
@RunWith(RobolectricTestRunner.class)
public class RankingTabsTest {
    @Test
    public void feedRankingCardOpensTheLevelRanking() throws Exception {
        Store.User top = ProfileTabTest.newUser("ranktop@example.test", "rank123", "Rank Topper");
        top.p.addProperty("Exps", 2_000_000_000L);
        MainActivity main = (MainActivity) ProfileTabTest.main("ranktop@example.test", "rank123");
        main.findViewById(R.id.imgFeed).performClick();
        AppRun.follow(main, 2500);
        ViewGroup suggested = main.getFragmentSwitcher().getCurrentFragment().getView().findViewById(R.id.ln_user_suggest_container);
        suggested.getChildAt(1).performClick(); // the ranking card comes first (after the leading spacer)
        Activity ranking = AppRun.follow(main, 3000);
        RecyclerView list = ranking.findViewById(R.id.rv_bxh);
        String first = AppRun.describe(list.getChildAt(0), "");
        assertTrue(AppRun.describe(list, ""), first.contains("Rank Topper"));
    }

    /** The sub-tab strip set up with a pager that has no pages yet shows no tabs. */
    @Test
    public void subTabStripWithNoPages() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomTabLayout strip = new CustomTabLayout(host);
        strip.setupWithViewPager(new ViewPager(host));
        assertEquals(0, strip.getChildCount());
    }
}

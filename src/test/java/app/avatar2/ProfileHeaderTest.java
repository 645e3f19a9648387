/*
 * Drives the signed-in user's own profile header through the app against the stub server, and
 * checks results in the server's store as well as on screen. Each test creates its users in
 * AppRun.server.store, signs in through ProfileTabTest.main and opens the profile tab. It then
 * calls ProfileFragment.onClick with a header view, and AppRun.follow advances the app and returns
 * the activity in front. The cover test polls the stored profile until a cover address appears.
 * The fan test seeds gifts between three users, so that her own fans can be told apart from
 * another user's fans.
 */
package app.avatar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.gifthistory.GiftHistoryActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.gift.list.GiftHistoryTest;
import stubs.server.Store;

/** The own profile's header: the cover, the top-fan count and the assets button. */
@RunWith(RobolectricTestRunner.class)
public class ProfileHeaderTest {
    /**
     * Throws ClassCastException if the activity is not a FragmentActivity, and returns null when
     * no ProfileFragment with a view is found.
     */
    static ProfileFragment profile(Activity main) {
        return ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
    }

    /** Profile → change cover → gallery → crop: the picture goes up (S3) and becomes the user's cover. */
    @Test
    public void coverFromGalleryIsUploadedAndSaved() throws Exception {
        Store.User lea = ProfileTabTest.newUser("lea10@example.test", "lea123", "Lea");
        Activity main = ProfileTabTest.profileTab(ProfileTabTest.main("lea10@example.test", "lea123"));
        // Granted through the shadow application before the picker opens, so Robolectric reports
        // the permission as held when the app checks it.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProfileFragment profile = profile(main);
        // Calls the fragment's click handler directly with the cover view instead of performClick.
        profile.onClick(profile.getView().findViewById(R.id.img_change_cover));
        AppRun.follow(main, 500);
        main.findViewById(R.id.lnFromLib).performClick();
        // The activity in front after one second of following is handed to the gallery helper.
        AvatarUploadTest.pickFromGallery(main, AppRun.follow(main, 1000));
        // Upload and save finish later, so this polls up to 20 times at 500 ms (about 10 s) for a
        // non-empty Cover. If none arrives, the next line fails on a null or on an empty address.
        for (int i = 0; i < 20 && (!lea.p.has("Cover") || lea.p.get("Cover").getAsString().isEmpty()); i++)
            AppRun.follow(main, 500);
        String cover = lea.p.get("Cover").getAsString();
        // Reads the stored address over java.net.URL, so the check fails unless the picture itself
        // is served, not just a saved string.
        try (java.io.InputStream in = new java.net.URL(cover).openStream()) {
            assertTrue(cover, in.readAllBytes().length > 0); // the uploaded picture is served at the cover's address
        }
    }

    /** The top-fan count opens the list of her own biggest givers (not others' fans); the assets button opens the wallet. */
    @Test
    public void topFanCountAndAssetsButtonOpenTheirScreens() throws Exception {
        Store.User max = ProfileTabTest.newUser("max10@example.test", "max123", "Maxfan");
        Store.User nia = ProfileTabTest.newUser("nia10@example.test", "nia123", "Nia");
        Store.User oli = ProfileTabTest.newUser("oli10@example.test", "oli123", "Olifan");
        Store st = AppRun.server.store;
        st.setDiamonds(max.id, 100);
        st.setDiamonds(oli.id, 100);
        JsonObject lily = st.addShopItem("Lily10", 0, 2, 20, 1);
        // max gives to nia, so max is one of her fans, while oli gives only to max.
        GiftHistoryTest.sendGift(max, nia, lily, 2);
        GiftHistoryTest.sendGift(oli, max, lily, 40); // a big fan of Max only

        Activity main = ProfileTabTest.profileTab(ProfileTabTest.main("nia10@example.test", "nia123"));
        ProfileFragment profile = profile(main);
        profile.onClick(profile.getView().findViewById(R.id.countTopFan));
        Activity fans = AppRun.follow(main, 2000);
        assertEquals(GiftHistoryActivity.class, fans.getClass());
        String shown = AppRun.describe(fans.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("Maxfan"));
        // Olifan gave only to Maxfan, so the name showing here would mean the list also held
        // another user's fans.
        assertFalse(shown, shown.contains("Olifan"));

        // The same fragment is clicked again with the fan screen on top; follow on main then
        // returns the new front activity.
        profile.onClick(profile.getView().findViewById(R.id.btn_user_asset));
        Activity assets = AppRun.follow(main, 2000);
        assertEquals(UserAssetActivity.class, assets.getClass());
    }
}

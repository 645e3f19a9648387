package app.asset;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /** Each test is a new start of the app's process. */
    @org.junit.Before
    public void newProcess() {
        v9.AppConfig.resetState();
    }

    /** The assets screen (as the profile's asset button opens it): the wallet tab shows the balance the server holds. */
    @Test
    public void walletShowsTheServersDiamondBalance() throws Exception {
        AppRun.server();
        Store.User ben = AppRun.server.store.userByEmail("ben@example.test");
        AppRun.server.store.setDiamonds(ben.id, 1234);
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        Activity assets = Robolectric.buildActivity(UserAssetActivity.class, new Intent(main, UserAssetActivity.class)).setup().get();
        assets = AppRun.follow(assets, 1000);
        TextView balance = assets.findViewById(R.id.tv_diamond_number);
        assertEquals(v9.AppConfig.formatDouble(1234), balance.getText().toString());
    }
}

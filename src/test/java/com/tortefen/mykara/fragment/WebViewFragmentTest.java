package com.tortefen.mykara.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import app.json.RoomHostPhone;
import stubs.server.Store;

/** A web page the app opens (a gift's link, from profile → assets → gifts) runs the vtmykara:// commands of its links
 * (profile, browser, page, record, message, share, live room). */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    @Test
    public void pageLinksOpenProfileBrowserPageAndRecord() throws Exception {
        // Wren hosts a live room whose roomId goes into the type 2 link, and the host must be
        // closed after the test.
        RoomHostPhone wren = RoomHostPhone.open("Wren", "");
        // The name Zedsinger is what the opened profile must show.
        Store.User zed = ProfileTabTest.newUser("zed10@example.test", "zed123", "Zedsinger");
        ProfileTabTest.newUser("yan10@example.test", "yan123", "Yan");
        Store st = AppRun.server.store;
        // Link order matters, since the checks use links.get(i): 0 is type 1 profile, 1 type 8
        // browser, 2 type 7 page, 3 type 30 record, 4 type 5 message, 5 type 6 share, 6 type 2
        // room; the record id is the first stored record whose Name starts with Morning Light.
        Files.write(AppRun.server.file("h10_badge.html"), ("<html><body><a href=\"vtmykara://cmd?type=1&id=" + zed.id + "\">Zed</a>"
                + "<a href=\"vtmykara://cmd?type=8&url=https%3A%2F%2Fexample.test%2Fpromo\">Promo</a>"
                + "<a href=\"vtmykara://cmd?type=7&title=News&url=" + java.net.URLEncoder.encode(AppRun.server.baseUrl() + "files/h10_news.html", "utf-8") + "\">News</a>"
                + "<a href=\"vtmykara://cmd?type=30&id=" + st.records.values().stream().filter(r -> r.j.get("Name").getAsString().startsWith("Morning Light")).findFirst().get().id + "\">Take</a>"
                + "<a href=\"vtmykara://cmd?type=5&code=0&message=Badge%20exchanged\">Done</a>"
                + "<a href=\"vtmykara://cmd?type=6&message=My%20badge&url=https%3A%2F%2Fexample.test%2Fbadge\">Share</a>"
                + "<a href=\"vtmykara://cmd?type=2&id=" + wren.roomId + "\">Room</a></body></html>").getBytes(StandardCharsets.UTF_8));
        JsonObject badge = st.addShopItem("Badge10", 0, 0, 0, 1);
        // Open_Link is the address the exchange button loads.
        badge.addProperty("Open_Link", AppRun.server.baseUrl() + "files/h10_badge.html");
        st.giveItem(st.userByEmail("yan10@example.test").id, badge.get("ID").getAsLong(), 1);

        Activity main = ProfileTabTest.main("yan10@example.test", "yan123");
        main.findViewById(R.id.imgProfile).performClick();
        AppRun.follow(main, 2000);
        ProfileFragment profile = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        // onClick is called directly with the asset button, as the profile header passes on taps
        // to it.
        profile.onClick(profile.getView().findViewById(R.id.btn_user_asset));
        Activity assets = AppRun.follow(main, 2000);
        assertEquals(UserAssetActivity.class, assets.getClass());
        ((TabLayout) assets.findViewById(R.id.tab_user_asset)).getTabAt(2).select(); // gifts
        AppRun.follow(assets, 1500);
        RecyclerView list = null;
        // Searches the child fragments of userAssetFragment for one that is user-visible and holds
        // rv_present; if several match, the last one wins.
        for (Fragment f : ((FragmentActivity) assets).getSupportFragmentManager().findFragmentByTag("userAssetFragment").getChildFragmentManager().getFragments())
            if (f.getUserVisibleHint() && f.getView() != null && f.getView().findViewById(R.id.rv_present) != null)
                list = f.getView().findViewById(R.id.rv_present);
        // findViewById gives the first tv_exchange in the list, the only gift Yan holds.
        list.findViewById(R.id.tv_exchange).performClick();
        Activity web = AppRun.follow(assets, 2000);
        WebViewFragment page = ProfileTabTest.find(((FragmentActivity) web).getSupportFragmentManager(), WebViewFragment.class);
        assertNotNull(AppRun.describe(web.getWindow().getDecorView(), ""), page);
        WebView view = page.getView().findViewById(R.id.webView);
        String url = shadowOf(view).getLastLoadedUrl();
        // startsWith allows the app to append parameters to the page address.
        assertTrue(url, url.startsWith(AppRun.server.baseUrl() + "files/h10_badge.html"));

        // the links of the page the server serves, clicked in turn
        List<String> links = new ArrayList<>();
        // The links are read from the page as the server serves it over HTTP, and the regex
        // captures each href value in document order.
        try (InputStream in = new URL(AppRun.server.baseUrl() + "files/h10_badge.html").openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find())
                links.add(m.group(1));
        }
        // A true result means the client handled the link itself instead of loading it in the web
        // view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.get(0)));
        AppRun.follow(web, 2000);
        ProfileFragment zedProfile = ProfileTabTest.find(((FragmentActivity) web).getSupportFragmentManager(), ProfileFragment.class);
        assertNotNull(zedProfile);
        // A second follow call gives the profile time to fill in before its text is read.
        AppRun.follow(web, 1000);
        String title = AppRun.describe(zedProfile.getView(), "");
        assertTrue(title, title.contains("Zedsinger"));

        // Clearing first makes the next started activity the one opened by the browser link.
        shadowOf(web).clearNextStartedActivities();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.get(1)));
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the decoded url parameter of the type 8 link.
        assertEquals("https://example.test/promo", browser.getDataString());

        // type 7: another page opens inside the app; type 30: a record opens in the player
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.get(2)));
        AppRun.follow(web, 1500);
        // The new page is the WebViewFragment that is not the original one.
        WebViewFragment news = null;
        for (Fragment f : ((FragmentActivity) web).getSupportFragmentManager().getFragments())
            if (f instanceof WebViewFragment && f != page)
                news = (WebViewFragment) f;
        String newsUrl = shadowOf((WebView) news.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(newsUrl, newsUrl.startsWith(AppRun.server.baseUrl() + "files/h10_news.html"));

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.get(3)));
        // The follow call returns the activity that the type 30 link started.
        Activity player = AppRun.follow(web, 2000);
        assertEquals(com.tortefen.mykara.recorder.PlayerActivity.class, player.getClass());

        // type 5: the page's message shows over the screen; type 6: the share sheet opens with the link
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.get(4)));
        AppRun.follow(web, 500);
        String shown = AppRun.describe(web.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("Badge exchanged"));
        // Cleared again so that the share chooser is the next started activity.
        shadowOf(web).clearNextStartedActivities();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.get(5)));
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text is the link's url and whose subject
        // is its message.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.test/badge", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My badge", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // type 2: the live room opens, with its host among the members
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.get(6)));
        // The first follow call returns the room activity; the second gives it time to fill in its
        // member list.
        Activity room = AppRun.follow(web, 4000);
        AppRun.follow(room, 2000);
        assertEquals(MyRoomActivity.class, room.getClass());
        String members = ((TextView) room.findViewById(R.id.tv_members)).getText().toString();
        assertTrue(members, members.contains("Wren"));
        // Closes Wren's room host opened at the start.
        wren.close();
    }
}

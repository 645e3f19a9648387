/*
 * Keeps one process-wide interstitial ad, counts app launches in preferences, and decides when the
 * ad may appear. init stores the placement, bumps the stored launch count and starts the first
 * load. show then gates display on launch count, seconds since the last show and
 * AppConfig.retryCount, and resets the retry count and show time after showing. init must run
 * before show, since show reads interstitialAd.
 */
package app.ads;

import android.content.Context;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;

import v9.AppConfig;
import app.util.AppPreferences;

public class InterstitialAdManager {

    static InterstitialAdManager instance;

    /**
     * Any direct construction replaces the shared instance, so the last manager created is the one
     * getInstance returns.
     */
    public InterstitialAdManager() {
        instance = this;
    }

    public static InterstitialAdManager getInstance() {
        if(instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    String placementId;
    int launchCount;
    private InterstitialAd interstitialAd;

    private void createAndLoad(Context context) {
        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd();
    }

    AbstractAdListener adListener = new AbstractAdListener() {
        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Load the next ad
            interstitialAd.loadAd();
        }

        @Override
        public void onAdLoaded(Ad ad) {

        }
    };

    public void init(Context context, String placementId) {
        this.placementId = placementId;
        // Reads the previous count (1 on first run) and stores it plus one, so the first launch
        // sees 1 and the second sees 2.
        launchCount = AppPreferences.getIntPref(context, "launchs", 1);
        AppPreferences.putIntPref(context, "launchs", launchCount + 1);
        // Load ad
        createAndLoad(context);
    }

    /**
     * Seconds since the epoch; zero lets the interval check pass before the first show.
     */
    long lastShownTime = 0;

    /**
     * Each config value of zero falls back to a default: 10 launches, 300 seconds, 3 retries.
     * Example: launchCount 12, last show 200 s ago, interval 300 gives 200 < 300, so false.
     */
    public boolean shouldShow() {
        int display = AppConfig.getConfigValue("DisplayInterstitialAfter").intValue();
        if (display == 0) display = 10;
        if (launchCount < display) return false;

        display = AppConfig.getConfigValue("DisplayInterval").intValue();
        if (display == 0) display = 5 * 60;
        if ((System.currentTimeMillis() / 1000 - lastShownTime) < display) return false;

        display = AppConfig.getConfigValue("VideoOpenStep").intValue();
        if (display == 0) display = 3;
        return (AppConfig.retryCount >= display);
    }

    public boolean show() {
        if (!shouldShow()) return false;

        if (!interstitialAd.isAdLoaded()) return false;

        interstitialAd.show();
        AppConfig.retryCount = 0;
        lastShownTime = System.currentTimeMillis() / 1000;
        return true;
    }
}

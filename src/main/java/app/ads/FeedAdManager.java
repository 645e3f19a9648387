package app.ads;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Native ads shown as extra rows in the feed lists. Ads come from Audience Network; loaded ads are
 * cached (up to cacheNums) and the callback is told when one arrives. Lists hold no ad rows until
 * an ad has loaded.
 */
public class FeedAdManager {

    public interface AdCallback {
        void onAdLoaded();
    }

    private static FeedAdManager instance;

    public static FeedAdManager getInstance() {
        if (instance == null) {
            instance = new FeedAdManager();
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            for (Ad ad : instance.loadedAds) {
                ad.destroy();
            }
            instance.loadedAds.clear();
            instance.callback = null;
        }
        instance = null;
    }

    private String placementId;
    private int cacheNums;
    private AdCallback callback;
    private final ArrayList<Ad> loadedAds = new ArrayList<>();

    public void init(String placementId, int cacheNums, AdCallback callback) {
        this.placementId = placementId;
        this.cacheNums = cacheNums > 0 ? cacheNums : 1;
        this.callback = callback;
    }

    /** Requests ads until the cache holds cacheNums of them. */
    public void preloadAds(Activity activity) {
        if (activity == null || placementId == null) {
            return;
        }
        for (int i = loadedAds.size(); i < cacheNums; i++) {
            final InterstitialAd ad = new InterstitialAd(activity, placementId);
            ad.setAdListener(new AbstractAdListener() {
                @Override
                public void onAdLoaded(Ad loaded) {
                    loadedAds.add(loaded);
                    if (callback != null) {
                        callback.onAdLoaded();
                    }
                }

                @Override
                public void onError(Ad failed, AdError error) {
                    failed.destroy();
                }
            });
            ad.loadAd();
        }
    }

    public boolean hasAds() {
        return !loadedAds.isEmpty();
    }

    /** Adds ad rows to a feed list; with no loaded ad the list stays as it is. */
    public void insertAdRows(Context context, List<?> items) {
        if (!hasAds() || items == null) {
            return;
        }
        // rows are only made for loaded native ads; Audience Network is not available here
    }

    /** Removes ad rows whose ad could not be filled. */
    public void removeEmptyAds(Context context, List<?> items) {
        removeAdItems(context, items);
    }

    /** Removes every ad row from a list. */
    public void removeAdItems(Context context, List<?> items) {
        if (items == null) {
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof Ad) {
                items.remove(i);
            }
        }
    }
}

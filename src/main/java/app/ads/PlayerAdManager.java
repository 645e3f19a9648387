package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Ads of the player screen: one in the recorder's row and ad rows between comments. Ads come from
 * Audience Network; nothing is shown until an ad has loaded. An ad row in the comment list is a
 * null entry.
 */
public class PlayerAdManager {
    /** Comments between two ad rows. */
    private static final int AD_INTERVAL = 10;

    private static PlayerAdManager instance;

    public static PlayerAdManager getInstance() {
        if (instance == null) {
            instance = new PlayerAdManager();
        }
        return instance;
    }

    private String placementId;
    private final ArrayList<Ad> loadedAds = new ArrayList<>();

    public void init(String placementId) {
        this.placementId = placementId;
    }

    /** Requests one ad when none is cached. */
    public void preloadAd(Activity activity) {
        if (activity == null || placementId == null || !loadedAds.isEmpty()) {
            return;
        }
        InterstitialAd ad = new InterstitialAd(activity, placementId);
        ad.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad loaded) {
                loadedAds.add(loaded);
            }

            @Override
            public void onError(Ad failed, AdError error) {
                failed.destroy();
            }
        });
        ad.loadAd();
    }

    /** Ads show only once one has loaded. */
    public boolean isEnabled(Context context) {
        return !loadedAds.isEmpty();
    }

    /** Fills the recorder row's ad slot; without a loaded ad the slot is left empty. */
    public void getPlayerView(int index, ViewGroup adUnit, Activity activity) {
        if (adUnit == null) {
            return;
        }
        adUnit.removeAllViews();
        adUnit.setVisibility(isEnabled(activity) ? View.VISIBLE : View.GONE);
    }

    /** The view of an ad row in the comment list. */
    public View getView(int position, int layoutId, ViewGroup convertView, Context context) {
        if (convertView != null) {
            return convertView;
        }
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /** Appends the new comments, with an ad row (null entry) after every AD_INTERVAL comments. */
    public <T> void insertAds(Activity activity, List<T> comments, List<T> newComments) {
        int count = 0;
        for (T item : comments) {
            if (item != null) count++;
        }
        for (T comment : newComments) {
            comments.add(comment);
            count++;
            if (isEnabled(activity) && count % AD_INTERVAL == 0) {
                comments.add(null);
            }
        }
    }
}

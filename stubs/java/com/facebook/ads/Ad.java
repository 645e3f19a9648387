// Stand-in for Facebook Audience Network (com.facebook.ads, not served): an ad unit; this stand-in never loads an ad.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void loadAd();

    boolean isAdInvalidated();

    void destroy();
}

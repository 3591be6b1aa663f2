/*
 * Stand-in for the WildTangent SDK's ads: there is no ad network here. Ad views are plain views,
 * and no interstitial is ever available.
 */
package com.wildtangent.wtads;

import android.app.Activity;
import android.view.View;

public class WTAds {
    private final Activity activity;

    public WTAds(String game, String partner, String site, String userId, Activity activity, Object options, WTAdsDelegate delegate) {
        this.activity = activity;
    }

    public AdView registerAdView(WTAdsAPI.AdSizes size, Object placement, Object listener) {
        return new AdView(new View(activity));
    }

    public void interstitial(InterstitialDelegate delegate, boolean show) {
        delegate.interstitialAdNotAvailable();
    }
}

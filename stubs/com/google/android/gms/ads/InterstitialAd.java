// Stand-in for the Google Mobile Ads SDK; see MobileAds.
// Showing logs the ad unit shown; the ad then reports itself closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Succeeds at once, where the SDK loads in the background.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.i("MobileAds", "interstitial shown: " + adUnitId);
            // Fires at once, not after the user dismisses the ad.
            listener.onAdClosed();
        }
    }
}

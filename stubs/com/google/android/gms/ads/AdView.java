// Stand-in for the Google Mobile Ads SDK; see MobileAds.
// The banner is a plain view that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * The size is dropped here, where the SDK would size the banner by it.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }
}

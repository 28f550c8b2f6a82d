// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no network; a load succeeds at once.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

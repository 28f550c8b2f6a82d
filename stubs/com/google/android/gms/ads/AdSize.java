// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no network; a load succeeds at once.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}

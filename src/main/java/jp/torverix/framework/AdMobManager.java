/*
 * Keeps one AdMob banner and one interstitial per process behind a lazily built singleton.
 * initialize runs on the UI thread: it adds the banner, hidden, at the bottom centre of the
 * activity's content and starts loading both ads. The show and hide calls then hop onto the UI
 * thread through Native's activity. initialize must come first, since those runnables use the
 * fields it sets.
 */
package jp.torverix.framework;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;

public class AdMobManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AdMobManager sharedInstance;

    public static AdMobManager getInstance() {
        if (sharedInstance == null) {
            synchronized(AdMobManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new AdMobManager();
                }
            }
        }

        return sharedInstance;
    }

    private AdView banner;
    private InterstitialAd interstitial;

    /**
     * Called on the UI thread with the "android" part of the AdMob config:
     * "banner" and "interstitial" are the ad unit ids.
     */
    public void initialize(JSONObject config)
    {
        Activity activity = Native.getActivity();
        MobileAds.initialize(activity);

        banner = new AdView(activity);
        // optString gives an empty id when the key is missing, rather than throwing.
        banner.setAdUnitId(config.optString("banner"));
        banner.setAdSize(AdSize.BANNER);
        banner.setVisibility(View.GONE);
        // Added on top of the existing content, so AdsTest finds it as the content's last child.
        activity.addContentView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        banner.loadAd(new AdRequest.Builder().build());

        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(config.optString("interstitial"));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloads after each close so the next showInterstitial finds an ad ready; AdsTest
                // shows twice and expects two shows.
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void showBanner() {
        setBannerVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        setBannerVisibility(View.GONE);
    }

    private void setBannerVisibility(final int visibility) {
        Native.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banner.setVisibility(visibility);
            }
        });
    }

    public void showInterstitial() {
        Native.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When no ad has loaded yet, the call is dropped, not queued.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        });
    }
}

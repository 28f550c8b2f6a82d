/*
 * Checks, through Native's show and hide calls, that the ad units and placement named in
 * GameHost.CONFIG reach AdMob and UnityAds.
 */
package jp.torverix.framework;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannerOfTheConfiguredUnitIsShownAndHidden() {
        Activity activity = GameHost.startAndCooperate();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // addContentView appended the banner after the game's views, so it is the content's last
        // child.
        AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("banner-unit", banner.getAdUnitId());
        // The banner starts hidden until the game asks for it.
        assertEquals(View.GONE, banner.getVisibility());

        Native.showAdmobBanner();
        assertEquals(View.VISIBLE, banner.getVisibility());

        Native.hideAdmobBanner();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialOfTheConfiguredUnitIsShownAndTheNextLoaded() {
        GameHost.startAndCooperate();

        Native.showAdmobInterstitial();
        // Two shows count as two only if the interstitial is loaded again between them, which
        // AdMobManager does on close.
        Native.showAdmobInterstitial();

        assertEquals(2, Collections.frequency(GameHost.logs("MobileAds"), "interstitial shown: interstitial-unit"));
    }

    @Test
    public void unityVideoOfTheConfiguredPlacementIsShown() {
        GameHost.startAndCooperate();

        Native.showUnityVideoAd();

        // "video" and 1234 are CONFIG's placement and gameId.
        assertEquals(List.of("shown: video (game 1234)"), GameHost.logs("UnityAds"));
    }
}

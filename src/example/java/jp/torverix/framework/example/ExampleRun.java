/*
 * Drives the library end to end under Robolectric. It stocks the stub store, starts
 * ExampleGameActivity and hands Native the config from disk. It then makes the calls a game's
 * scripts would and prints each answer.
 */
package jp.torverix.framework.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import jp.torverix.framework.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Robolectric hosts ExampleGameActivity; this makes the game's scripts' calls and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The stand-in store's products.
        BillingClient.addStoreProduct("{\"productId\":\"gem_pack\",\"price\":\"¥120\",\"title\":\"100 gems\"}");
        BillingClient.addStoreProduct("{\"productId\":\"no_ads\",\"price\":\"¥360\",\"title\":\"No ads\"}");

        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // The path is relative to the working directory, so the run expects to start at the
        // project root.
        Native.cooperate(new String(Files.readAllBytes(Paths.get("src/example/config.json")), "UTF-8"));
        // Runs what cooperate posted to the main thread, such as the ad managers' initialize,
        // before any query.
        shadowOf(Looper.getMainLooper()).idle();

        // "unknown" is in no store, so it shows what a missing product returns; BillingTest
        // expects "NULL" for its price and "{}" for its details.
        for (String sku : new String[] {"gem_pack", "no_ads", "unknown"}) {
            System.out.println("querySkuPrice(" + sku + ") = " + Native.querySkuPrice(sku));
            System.out.println("querySkuDetails(" + sku + ") = " + Native.querySkuDetails(sku));
        }
        System.out.println("getSystemLanguage() = " + Native.getSystemLanguage());
        Native.showAdmobBanner();
        Native.showAdmobInterstitial();
        Native.showUnityVideoAd();
        // No payNextFlow was called, so the stub store cancels this flow.
        Native.launchBillingFlow("gem_pack");
        Native.requestNotification(3600, "Stamina", "Your stamina is full");
        Native.evalJavascript("cc.log('hello from Java')");
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the GL thread time to run the evaluated script before teardown.
        Thread.sleep(500);
        game.pause().stop().destroy();
    }
}

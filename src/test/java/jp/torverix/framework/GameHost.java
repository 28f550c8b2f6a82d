/*
 * Stands in for the game in tests. start brings up a bare Robolectric activity and initializes
 * Native. startAndCooperate also passes CONFIG and drains the main looper.
 */
package jp.torverix.framework;

import static java.util.stream.Collectors.toList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Plays the game's part in the tests: its activity starts the library, its scripts call Native. */
final class GameHost {

    /**
     * This is the sku CONFIG lists, once its JSON escapes are undone.
     */
    static final String CROWN = "king's \"crown\"";

    static final String CONFIG = "{\"AdMob\":{\"android\":{\"banner\":\"banner-unit\",\"interstitial\":\"interstitial-unit\"}},"
            + "\"UnityAds\":{\"android\":{\"gameId\":\"1234\",\"placement\":\"video\"}},"
            + "\"IAP\":{\"android\":{\"skus\":[\"gem\",\"king's \\\"crown\\\"\"]}}}";

    static Activity start() {
        // A plain Activity forwards no lifecycle to Native, so tests call Native directly.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Native.initialize(activity, android.R.drawable.star_on);
        return activity;
    }

    static Activity startAndCooperate() {
        Activity activity = start();
        Native.cooperate(CONFIG);
        // Runs the UI-thread work that cooperate posted, such as the ad managers' initialize.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The scripts that reached the game's JS once the main and GL threads have run what they had. */
    static List<String> scriptsReachingGame() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order, so when this one counts down, the scripts
        // queued before it have run.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        // A timeout is not reported; the log is read anyway.
        done.await(10, TimeUnit.SECONDS);
        return logs("Cocos2dxJS");
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(toList());
    }
}

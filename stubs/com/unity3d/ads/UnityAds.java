// Stand-in for the Unity Ads SDK (an ad service, not rebuilt): no network; a placement is ready
// once the SDK is initialised, and showing one logs the placement shown.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {

    private static String gameId;

    public static void initialize(Activity activity, String gameId) {
        UnityAds.gameId = gameId;
    }

    public static boolean isReady(String placementId) {
        // Ignores placementId, so every placement is ready after initialize, unlike the SDK.
        return gameId != null;
    }

    public static void show(Activity activity, String placementId) {
        Log.i("UnityAds", "shown: " + placementId + " (game " + gameId + ")");
    }
}

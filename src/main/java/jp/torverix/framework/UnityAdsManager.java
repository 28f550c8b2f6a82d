/*
 * Holds the UnityAds placement behind a lazily built singleton. initialize stores the placement
 * and starts UnityAds with the game id, and showVideoAd later shows that placement on the UI
 * thread.
 */
package jp.torverix.framework;

import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class UnityAdsManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile UnityAdsManager sharedInstance;

    public static UnityAdsManager getInstance() {
        if (sharedInstance == null) {
            synchronized(UnityAdsManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new UnityAdsManager();
                }
            }
        }

        return sharedInstance;
    }

    private String placement;

    /**
     * Called on the UI thread with the "android" part of the UnityAds config:
     * "gameId", and "placement", the video placement shown.
     */
    public void initialize(JSONObject config)
    {
        placement = config.optString("placement");
        UnityAds.initialize(Native.getActivity(), config.optString("gameId"));
    }

    public void showVideoAd() {
        Native.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the placement is not ready yet, the request is dropped and nothing retries
                // it.
                if (UnityAds.isReady(placement)) {
                    UnityAds.show(Native.getActivity(), placement);
                }
            }
        });
    }
}

// Stand-in for the Cocos2d-x engine's JS bridge: there is no JS engine here, so the script that
// would be evaluated in the game is logged (tag "Cocos2dxJS") for a run to show what reached it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.i("Cocos2dxJS", script);
    }
}

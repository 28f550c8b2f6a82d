/*
 * Forwards each lifecycle step of the activity to Native: it initializes the library on create,
 * then passes on every resume, pause, activity result and destroy.
 */
package jp.torverix.framework.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.torverix.framework.Native;

/** The host's part, as a Cocos2d-x game's own activity plays it. */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The second argument is the small icon that NotificationBroadcastReceiver later puts on
        // posted notifications.
        Native.initialize(this, android.R.drawable.star_on);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Native.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Native.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Native.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Native hears of the end before super.onDestroy runs, while the activity still exists.
        Native.onDestroy();
        super.onDestroy();
    }
}

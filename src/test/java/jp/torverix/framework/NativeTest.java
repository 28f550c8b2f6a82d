/*
 * Checks Native's device-facing calls one at a time on a host from GameHost.start, without the
 * config. The calls are version and screen set-up, vibration, the review dialog, sharing,
 * language, script evaluation and scheduled notifications. Each test reads the result from
 * Robolectric's shadows of the system services and the activity, not from Native.
 */
package jp.torverix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void initializeReadsVersionAndKeepsScreenOn() throws Exception {
        Activity activity = GameHost.start();

        // VERSION is private and static, so it is read by reflection with a null receiver.
        Field version = Native.class.getDeclaredField("VERSION");
        version.setAccessible(true);
        assertEquals("1.0", version.get(null));
        // A wake lock is held from initialize on; BillingTest checks that onDestroy releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Masks the window flags down to the keep-screen-on bit.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void vibrateVibratesForTheGivenTime() {
        Activity activity = GameHost.start();

        Native.vibrate(200);

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The duration passes through unchanged, in milliseconds.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void reviewNoOpensNothingAndYesOpensTheStorePage() {
        Activity activity = GameHost.start();

        // No is pressed first, so an activity started by mistake fails the null check before Yes
        // starts the store intent that is read after the loop.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Native.goReview("Review", "Do you like it?");
            // Each pass opens a new dialog, and getLatestAlertDialog picks that one.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Do you like it?", shadowOf(dialog).getMessage());
            dialog.getButton(button).performClick();
            // Lets any work the click posted to the main thread run before checking.
            shadowOf(Looper.getMainLooper()).idle();
            if (button == AlertDialog.BUTTON_NEGATIVE) {
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
        }

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the prefix is fixed; what follows the # is not checked.
        assertTrue(intent.getDataString().startsWith("market://details?id=jp.torverix.framework#"));
    }

    @Test
    public void shareImageOffersTheImageAndText() {
        Activity activity = GameHost.start();

        Native.shareImage("Share", "My score", "file:///sdcard/shot.jpg");

        // The chooser's title is the subject argument; the shared content sits in the wrapped send
        // intent.
        Intent share = chosen(activity, "Share");
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.parse("file:///sdcard/shot.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareMessageOffersTheText() {
        Activity activity = GameHost.start();

        Native.shareMessage("Share", "My score");

        Intent share = chosen(activity, "Share");
        assertEquals("text/plain", share.getType());
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Intent chosen(Activity activity, String subject) {
        // getNextStartedActivity removes the intent it returns, so a second call would see the
        // next one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(subject, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void systemLanguageIsTheDefaultLocale() {
        Locale.setDefault(Locale.JAPAN);

        // Locale.toString joins language and country with an underscore.
        assertEquals("ja_JP", Native.getSystemLanguage());
    }

    @Test
    public void evalJavascriptReachesTheGame() throws Exception {
        // Evaluating a script works after initialize alone, with no cooperate.
        GameHost.start();

        Native.evalJavascript("window.onPaused()");

        assertEquals(List.of("window.onPaused()"), GameHost.scriptsReachingGame());
    }

    @Test
    public void latestNotificationIsPostedWhenTheAlarmFires() throws Exception {
        Activity activity = GameHost.start();

        // Taken before the requests, so the trigger time can be checked within a 5 s margin.
        long now = System.currentTimeMillis();
        Native.requestNotification(30, "Stamina", "Half");
        // This request comes second with a later time and replaces the 30 s one; otherwise the
        // next scheduled alarm would be the 30 s one.
        Native.requestNotification(60, "Stamina", "Full again");

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 60 s is 60_000 ms past now, and the alarm must land within 5_000 ms of that.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60_000) < 5_000);

        // Fires the alarm's PendingIntent; idling delivers the broadcast to
        // NotificationBroadcastReceiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // One notification, with the later content, shows the earlier request left no trace.
        assertEquals(1, posted.size());
        assertEquals("Stamina", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // star_on is the icon GameHost.start passed to initialize.
        assertEquals(android.R.drawable.star_on, posted.get(0).getSmallIcon().getResId());
    }
}

/*
 * Static bridge between the game's script layer and Android. It keeps the main activity and the
 * parsed config in static fields and forwards calls to the ad and billing managers, share sheets,
 * the store page, the vibrator and the alarm service. initialize must run first, since nearly
 * every method uses MAIN_ACTIVITY. cooperate then parses the JSON config and, on the UI thread,
 * starts AdMob, UnityAds and billing from each section's "android" object. onDestroy ends the
 * billing connection and releases the wake lock. evalJavascript is the way back into script,
 * running code on the GL thread.
 */
package jp.torverix.framework;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Native {

    /**
     * Set only by initialize and null before it; almost every method here dereferences it.
     */
    private static Activity MAIN_ACTIVITY;
    private static String VERSION;
    private static int VERSION_CODE;
    private static int ICON_RESOURCE_ID;
    private static JSONObject CONFIG;
    private static PowerManager.WakeLock WAKE_LOCK;

    public static Activity getActivity() {
        return MAIN_ACTIVITY;
    }

    public static int getIconResourceID() {
        return ICON_RESOURCE_ID;
    }

    /**
     * Records the activity and reads versionName and versionCode; these stay "" and 0 if the
     * package lookup fails. It then holds a screen-bright wake lock, with no timeout, plus the
     * keep-screen-on window flag. The lock is held until onDestroy releases it.
     */
    public static void initialize(Activity activity, int iconResourceId)
    {
        ICON_RESOURCE_ID = iconResourceId;
        MAIN_ACTIVITY = activity;

        VERSION = "";
        try {
            PackageInfo pinfo = MAIN_ACTIVITY.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            VERSION = pinfo.versionName;
            VERSION_CODE = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PowerManager powerManager = (PowerManager) MAIN_ACTIVITY.getSystemService(Context.POWER_SERVICE);
        WAKE_LOCK = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyApp::MyWakelockTag");
        WAKE_LOCK.acquire();

        MAIN_ACTIVITY.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A parse error is only printed. The UI-thread task is still posted and reads CONFIG
     * regardless, which is null on a first failed call.
     */
    public static void cooperate(String config)
    {
        try {
            CONFIG = new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    // All three managers start inside one try, in this order. A missing "AdMob",
                    // "UnityAds" or "IAP" section, or a missing "android" object, skips every
                    // manager after it. Billing starts on the UI thread, which its LiveData
                    // updates need.
                    AdMobManager.getInstance().initialize(Native.CONFIG.getJSONObject("AdMob").getJSONObject("android"));
                    UnityAdsManager.getInstance().initialize(Native.CONFIG.getJSONObject("UnityAds").getJSONObject("android"));
                    BillingManager.getInstance().initialize(Native.CONFIG.getJSONObject("IAP").getJSONObject("android"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void onResume()
    {

    }

    public static void onPause()
    {

    }

    /**
     * Ends the billing connection first, then releases the wake lock, which assumes initialize ran
     * and acquired it.
     */
    public static void onDestroy()
    {
        BillingManager.getInstance().onDestroy();
        WAKE_LOCK.release();
    }


    public static void onActivityResult(int requestCode, int resultCode, final Intent data)
    {

    }

    /**
     * If the vibrator service is missing, the call is skipped silently; ms is passed straight to
     * the single-duration vibrate call.
     */
    public static void vibrate(int ms) {

        Vibrator vibrator = (Vibrator) MAIN_ACTIVITY.getSystemService (Context.VIBRATOR_SERVICE) ;
        if(vibrator != null)
        {
            vibrator.vibrate(ms);
        }

    }

    public static void showUnityVideoAd() {
        UnityAdsManager.getInstance().showVideoAd();
    }

    public static void showAdmobBanner() {
        AdMobManager.getInstance().showBanner();
    }

    public static void hideAdmobBanner() {
        AdMobManager.getInstance().hideBanner();
    }

    public static void showAdmobInterstitial() {
        AdMobManager.getInstance().showInterstitial();
    }

    /**
     * Shows a Yes/No dialog on the UI thread. Yes opens the store details page for this package,
     * with a random number appended after "#". If no app handles the link, the error is only
     * printed.
     */
    public static void goReview(final String title, final String message) {

        MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MAIN_ACTIVITY);
                builder.setTitle(title );
                builder.setMessage(message);

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + MAIN_ACTIVITY.getPackageName() + "#" + new Random().nextLong()));
                        try {
                            MAIN_ACTIVITY.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.setNegativeButton("No", null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }

    public static void shareImage(final String subject, final String text, final String imagePath) {
        MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                // imagePath goes to Uri.parse unchanged, so it must already be a URI that the
                // receiving app can open.
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
                share.putExtra(Intent.EXTRA_TEXT, text);

                MAIN_ACTIVITY.startActivity( Intent.createChooser( share, subject));
            }
        });
    }

    public static void shareMessage(final String subject, final String text) {
        MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);

                MAIN_ACTIVITY.startActivity( Intent.createChooser( share, subject));
            }
        });
    }

    /**
     * These forwards inherit BillingManager's rule that product details must have arrived before a
     * lookup.
     */
    public static String querySkuDetails(String sku) {
        return BillingManager.getInstance().getSkuDetailsJson(sku);
    }

    public static String querySkuPrice(String sku) {
        return BillingManager.getInstance().getSkuPrice(sku);
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().toString();
    }

    /**
     * The response code from BillingManager is dropped here, so script learns the outcome only
     * through the consume callback's completion call.
     */
    public static void launchBillingFlow(String sku) {
        BillingManager.getInstance().launchBillingFlow(sku);
    }

    /**
     * Schedules one broadcast to NotificationBroadcastReceiver interval seconds from now; for
     * example, 3600 fires an hour later. Request code 0 with FLAG_UPDATE_CURRENT reuses the same
     * PendingIntent, so a new call replaces the pending alarm and its title and content instead of
     * adding another.
     */
    public static void requestNotification(int interval, String title, String content) {

        Intent notificationIntent = new Intent(MAIN_ACTIVITY, NotificationBroadcastReceiver.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("content", content );
        PendingIntent alarmIntent = PendingIntent.getBroadcast(MAIN_ACTIVITY, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)MAIN_ACTIVITY.getSystemService(Context.ALARM_SERVICE);

        // 設定した時間から通知.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.SECOND, interval );
        // Wall-clock time that wakes the device. set() lets the system batch the alarm, so
        // delivery can come late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), alarmIntent);
    }

    /**
     * Queues the script onto the Cocos2d-x GL thread rather than the caller's thread, so billing
     * callbacks on the main thread can use it. The script runs after this method returns, not
     * during it.
     */
    public static void evalJavascript(final String script) {

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {

                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}

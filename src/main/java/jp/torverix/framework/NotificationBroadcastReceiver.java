/*
 * Turns a fired alarm into a system notification, creating the channel first on Android 8 and
 * later.
 */
package jp.torverix.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm that Native.requestNotification sets, and posts its "title" and "content"
 * as a notification with the icon that the game gave Native.initialize.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "notification";
    /**
     * A fixed id makes each notification replace the one before instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // From Android 8 a notification needs a channel; creating one that already exists does
        // nothing, so repeating it on every alarm changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notification",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // The icon id is the one the game passed to Native.initialize; NativeTest checks that it
        // is star_on.
        builder.setSmallIcon(Native.getIconResourceID())
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}

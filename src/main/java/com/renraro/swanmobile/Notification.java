package com.renraro.swanmobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Process-wide holder: one shared instance and one static builder, so settings made on the builder
 * carry over to every later notification built from it.
 */
public class Notification {

    private static NotificationCompat.Builder mBuilder;
    private static final Notification swanmobileNotification = new Notification();
    private Context mContext;

    /**
     * Private constructor.
     */
    private Notification() {}

    /**
     * Returns the instance of the Notification class.
     * @param context Context.
     * @return Instance of Notification.
     */
    public static Notification getInstance(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = "SWANMOBILE_CHANNEL_ID";
            CharSequence name = context.getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channel_id, name, importance);

            // Channel configuration
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);

            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Runs on every getInstance call; re-creating an existing channel id does not reset
            // its importance once set.
            notificationManager.createNotificationChannel(channel);
        }

        // Create the notification builder once
        if (mBuilder == null) {
            // The channel id here must match the one registered above; on API 26+ a notification
            // posted to an unregistered channel is not shown.
            mBuilder = new NotificationCompat.Builder(context, "SWANMOBILE_CHANNEL_ID");
        }
        return swanmobileNotification;
    }

    /**
     * Returns the Notification builder.
     * @return NotificationCompat.Builder.
     */
    public static NotificationCompat.Builder getNotificationBuilder() {
        // Null until getInstance has been called at least once.
        return mBuilder;
    }

    /**
     * Returns the Notification manager.
     * @return NotificationManagerCompat.
     */
    public static NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }
}

/*
 * Posts one high-importance notification per NotificationType and removes it again by the same
 * code. The notify id is the type's code, so a second show of the same type replaces the first
 * instead of stacking. cancelNotification with that code takes it down. Both methods read
 * Util.appContext, so Util.init must have run before either is called.
 */
package galbeza.framework.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syntagitwillio.models.NotificationType;

import galbeza.framework.R;

/**
 * Posts and cancels the module's own notifications, each under its type's code.
 */
public class SyntagiNotificationManager {
    private static final String CHANNEL_ID = "syntagi_notifications";

    /**
     * intent, when given, is opened by a tap on the notification; requestCode is its
     * PendingIntent's request code.
     */
    public static void show(NotificationType type, Intent intent, String title, String message,
                            int requestCode) {
        Context context = Util.appContext;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 on. Creating a channel id that already
        // exists leaves that channel in place, so this can run on every show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Syntagi Notification", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon_small)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        if (intent != null) {
            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code and
            // intent take the new extras. FLAG_IMMUTABLE satisfies newer Android versions, which
            // require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // For VIDEO_CALL_MISSED_CALL the id is its code, 1000013.
        // cancelNotification(VIDEO_CALL_MISSED_CALL.getCode()) therefore removes exactly this
        // notification.
        notificationManager.notify(type.getCode(), builder.build());
    }

    public static void cancelNotification(int code) {
        ((NotificationManager) Util.appContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(code);
    }
}

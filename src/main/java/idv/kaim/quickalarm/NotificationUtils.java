/*
 * Posts and removes one alarm notification under the fixed id 1981, so a new post replaces the old
 * one and cancel removes whichever is shown. notify registers the channel before building, because
 * the builder refers to that channel id. AlarmReceiver posts the notification, and AlarmActivity
 * cancels it when it opens.
 */
package idv.kaim.quickalarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();

    private static final String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_NAME_ALARM";
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_ID_ALARM";
    private static final int NOTIFICATION_ID = 1981;

    public static void cancel(@NonNull Context context) {

        LogUtils.d(TAG, "cancel");

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private static NotificationChannel createChannel(Context context) {

        // Creating a channel whose id already exists adds no second channel, so this can run on
        // every notify.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannel;
    }

    public static void notify(Context context) {

        LogUtils.d(TAG, "notify");

        createChannel(context);

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(context.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}

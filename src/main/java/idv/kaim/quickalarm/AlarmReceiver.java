/*
 * Receives the scheduled alarm broadcast. It briefly holds a wake lock to light the screen, posts
 * the alarm notification, and starts AlarmActivity in a new task, passing along all of the
 * broadcast's extras, such as the widget id.
 */
package idv.kaim.quickalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtils.d(TAG, "onReceive");

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    "QuickAlarm::AlarmReceiver");
            // The 5000 ms timeout bounds the lock even if release is never reached.
            // ON_AFTER_RELEASE keeps the screen lit a little longer after the release below.
            wakeLock.acquire(5000L);
        }

        NotificationUtils.notify(context);

        Intent startIntent = new Intent(context, AlarmActivity.class);
        startIntent.putExtras(intent);
        // NEW_TASK is required because a receiver's context is not an activity.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogUtils.d(TAG, "startActivity");
        context.startActivity(startIntent);

        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}

/*
 * Runs widget button actions on a background JobIntentService and keeps each widget's countdown
 * alarm in step with its stored settings. The static helpers plus and clear queue intents under
 * one shared job id. onHandleWork initialises PreferenceUtils, applies the action and then redraws
 * all widgets. An alarm's time is the base time recorded at the first press plus the stored
 * interval in minutes. Each widget's AlarmManager broadcast has its own request code, so separate
 * widgets never replace or cancel each other's alarms. scheduleNextUpdate and cancelNextUpdate
 * manage a separate minute-tick broadcast to the widget provider.
 */
package idv.kaim.quickalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.JobIntentService;

import java.util.Calendar;

public class QuickAlarmIntentService extends JobIntentService {
    private static final String TAG = QuickAlarmIntentService.class.getSimpleName();

    /**
     * Every queued action uses this one job id, so all of them run in a single work queue.
     */
    public static final int JOB_ID_OPERATION = 1010;

    public static final String ACTION_PLUS = "idv.kaim.quickalarm.action.PLUS";
    public static final String ACTION_CLEAR = "idv.kaim.quickalarm.action.CLEAR";
    public static final String ACTION_SWITCH_MINUS = "idv.kaim.quickalarm.action.SWITCH_MINUS";
    public static final String ACTION_UPDATE_WIDGETS = "idv.kaim.quickalarm.action.UPDATE_WIDGET";
    public static final String ACTION_WIDGETS_DELETED = "idv.kaim.quickalarm.action.WIDGETS_DELETED";

    public static final String EXTRA_WIDGET_ID = "idv.kaim.quickalarm.extra.WIDGET_ID";
    public static final String EXTRA_INTERVAL = "idv.kaim.quickalarm.extra.INTERVAL";

    /**
     * Request codes are 10 * widgetId + shift. Widget 5 gets 57 for its alarm broadcast and 58 for
     * its configure activity.
     */
    public static final int PENDING_REQUEST_CODE_ALARM_SHIFT = 7;
    public static final int PENDING_REQUEST_CODE_CONFIGURE_SHIFT = 8;
    public static final int PENDING_REQUEST_CODE_MULTIPLIER = 10;

    private static final int MILLIS_ONE_MINUTE = 60000;
    /**
     * Caps the interval at 1440 minutes, which is 24 hours.
     */
    private static final int UPPER_BOUND = 1440;

    public static void plus(Context context, int widgetId, int interval) {
        Intent intent = new Intent(context, QuickAlarmIntentService.class);
        intent.setAction(ACTION_PLUS);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        intent.putExtra(EXTRA_INTERVAL, interval);
        enqueueWork(context, QuickAlarmIntentService.class, JOB_ID_OPERATION, intent);
    }

    public static void clear(Context context, int widgetId) {
        Intent intent = new Intent(context, QuickAlarmIntentService.class);
        intent.setAction(ACTION_CLEAR);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        enqueueWork(context, QuickAlarmIntentService.class, JOB_ID_OPERATION, intent);
    }

    /**
     * Schedules a single broadcast for the start of the next minute. It does not repeat by itself.
     */
    public static void scheduleNextUpdate(Context context) {
        Intent intent = new Intent(context, QuickAlarmAppWidgetProvider.class);
        intent.setAction(ACTION_UPDATE_WIDGETS);

        // The request code, the target class and the action must match cancelNextUpdate, or cancel
        // would not find this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                QuickAlarmAppWidgetProvider.PENDING_REQUEST_CODE_UPDATE_WIDGET,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // At 10:15:42 the seconds are zeroed to 10:15:00 and one minute is added, giving 10:16:00.
        // The milliseconds of the current time are left unchanged.
        Calendar nextUpdate = Calendar.getInstance();
        nextUpdate.setTimeInMillis(System.currentTimeMillis());
        nextUpdate.set(Calendar.SECOND, 0);
        nextUpdate.add(Calendar.MINUTE, 1);
        long triggerAtMs = nextUpdate.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() may be delivered late, so setExact is used to keep the tick on the
        // minute. RTC does not wake a sleeping device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, triggerAtMs, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, triggerAtMs, pendingIntent);
        }
    }

    /**
     * Builds a PendingIntent identical to the one in scheduleNextUpdate, so AlarmManager treats it
     * as the same alarm and cancels it.
     */
    public static void cancelNextUpdate(Context context) {
        Intent intent = new Intent(context, QuickAlarmAppWidgetProvider.class);
        intent.setAction(ACTION_UPDATE_WIDGETS);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                QuickAlarmAppWidgetProvider.PENDING_REQUEST_CODE_UPDATE_WIDGET,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        LogUtils.d(TAG, "onHandleWork");
        if (intent != null) {
            // Preferences must be ready before any handler reads them, because this service may
            // run without any other app code having called init.
            PreferenceUtils.init(this);
            final String action = intent.getAction();
            if (ACTION_WIDGETS_DELETED.equals(action)) {
                handleWidgetsDeleted(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            } else {
                // A missing widget id becomes AppWidgetManager.INVALID_APPWIDGET_ID, and the
                // handlers still use it to build keys.
                final int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (ACTION_PLUS.equals(action)) {
                    final int interval = intent.getIntExtra(EXTRA_INTERVAL, 0);
                    handleActionPlus(widgetId, interval);
                } else if (ACTION_CLEAR.equals(action)) {
                    handleActionClear(widgetId);
                } else if (ACTION_SWITCH_MINUS.equals(action)) {
                    handleSwitchMinus(widgetId);
                }
            }
            // Runs after every intent, including unknown actions and a plus that returned early.
            QuickAlarmAppWidgetProvider.updateWidgets(this);
        }
    }

    /**
     * Handle action Plus in the provided background thread with the provided
     * parameters.
     */
    private void handleActionPlus(int widgetId, int interval) {
        final long baseTime, now;
        now = System.currentTimeMillis();
        int preInterval = PreferenceUtils.getIntervalMinutes(widgetId);
        // An interval of 0 means no countdown is running, so a plus starts a new one from now. In
        // minus mode there is nothing to subtract, so it returns.
        if (preInterval == 0) {
            if (PreferenceUtils.isMinusMode(widgetId)) {
                return;
            }
            // set base time
            baseTime = now;
            PreferenceUtils.setBaseTimeMillis(widgetId, baseTime);
        } else {
            // get base time
            baseTime = PreferenceUtils.getBaseTimeMillis(widgetId);
        }

        // adjust interval
        boolean isMinusMode = PreferenceUtils.isMinusMode(widgetId);
        // In minus mode, 15 minus 20 is held at 0. In plus mode, 1430 plus 30 is held at 1440.
        int newInterval;
        if (isMinusMode) {
            newInterval = preInterval - interval;
            if (newInterval < 0) newInterval = 0;
        } else {
            newInterval = preInterval + interval;
            if (newInterval > UPPER_BOUND) newInterval = UPPER_BOUND;
        }

        // save interval
        PreferenceUtils.setIntervalMinutes(widgetId, newInterval);

        // adjust pending timer
        boolean needToClear;
        // An interval reduced to 0 stops the countdown, clearing the stored values and cancelling
        // the alarm.
        if (newInterval == 0) {
            handleActionClear(widgetId);
        } else {
            // The int product is at most 1440 * 60000 = 86,400,000, which fits in an int before it
            // is widened. With base T and interval 15, the alarm is at T + 900,000 ms.
            long additionMillis = newInterval * MILLIS_ONE_MINUTE;
            long alarmMillis = baseTime + additionMillis;
            // Subtracting minutes can move the alarm time into the past. The countdown is then
            // cleared instead of setting an alarm that has already expired.
            needToClear = alarmMillis <= System.currentTimeMillis();
            if (needToClear) {
                handleActionClear(widgetId);
            } else {
                PreferenceUtils.setAlarmTimeMillis(widgetId, alarmMillis);
                setAlarm(this, widgetId, alarmMillis, getAlarmPendingIntent(widgetId));
            }
        }
    }

    /**
     * Writing 0 instead of removing the keys keeps the per-widget entries present, so later reads
     * return 0 rather than the bare-key fallback.
     */
    private void handleActionClear(int widgetId) {
        PreferenceUtils.setIntervalMinutes(widgetId, 0);
        PreferenceUtils.setBaseTimeMillis(widgetId, 0);
        PreferenceUtils.setAlarmTimeMillis(widgetId, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmPendingIntent(widgetId));
    }

    private void handleWidgetsDeleted(int[] appWidgetIds) {
        // Nothing is done for a missing or empty id array.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        for(int widgetId : appWidgetIds) {
            PreferenceUtils.removeIntervalMinutes(widgetId);
            PreferenceUtils.removeBaseTimeMillis(widgetId);
            PreferenceUtils.removeAlarmTimeMillis(widgetId);
            PreferenceUtils.removeMinusMode(widgetId);
            PreferenceUtils.removeButton1Minute(widgetId);
            PreferenceUtils.removeButton2Minute(widgetId);
            PreferenceUtils.removeButton3Minute(widgetId);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getAlarmPendingIntent(widgetId));
        }
    }

    /**
     * The same widget id always gives the same request code and intent, so this returns a
     * PendingIntent that matches one set earlier and can be used to cancel it. FLAG_UPDATE_CURRENT
     * refreshes its extra.
     */
    private PendingIntent getAlarmPendingIntent(int widgetId) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return PendingIntent.getBroadcast(this,
                getRequestCode(widgetId, PENDING_REQUEST_CODE_ALARM_SHIFT),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void setAlarm(Context context,
                                 int widgetId,
                                 long alarmMillis,
                                 PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Lollipop on, setAlarmClock registers a user-visible alarm whose info intent opens
        // the configure screen for this widget. The configure screen has its own request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(context, QuickAlarmAppWidgetConfigure.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    getRequestCode(widgetId, PENDING_REQUEST_CODE_CONFIGURE_SHIFT),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmMillis, pendingIntent),
                    operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMillis, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, operation);
        }
    }

    /**
     * Flips the widget's stored flag. Saved interval and alarm are left as they are until the next
     * plus.
     */
    private void handleSwitchMinus(int widgetId) {
        boolean isMinusMode = PreferenceUtils.isMinusMode(widgetId);
        PreferenceUtils.setMinusMode(widgetId, !isMinusMode);
    }

    private static int getRequestCode(int widgetId, int shift) {
        return PENDING_REQUEST_CODE_MULTIPLIER * widgetId + shift;
    }
}

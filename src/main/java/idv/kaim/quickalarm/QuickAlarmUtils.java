/*
 * Keeps each widget's countdown state in PreferenceHelper and schedules or cancels the matching
 * system alarm clock. handleActionPlus records a base time on the first press and adds or
 * subtracts minutes from the stored interval, keeping it within 0 to 1440. It then either sets an
 * alarm at base plus interval or falls back to handleActionClear, which zeroes the interval, base
 * and alarm time and cancels the alarm. The alarm broadcast goes to AlarmReceiver with the widget
 * id, and handleWidgetsDeleted removes a widget's preferences and cancels its alarm. Request codes
 * reuse the provider's per-widget block of ten: offset 7 for the alarm and 8 for the alarm-clock
 * activity.
 */
package idv.kaim.quickalarm;

import android.app.AlarmManager;
import android.app.AlarmManager.AlarmClockInfo;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class QuickAlarmUtils {

    /**
     * Matches the provider's multiplier, so offsets 7 and 8 fall in the same per-widget block as
     * its button codes.
     */
    public static final int PENDING_REQUEST_CODE_MULTIPLIER = 10;
    public static final int PENDING_REQUEST_CODE_ALARM_SHIFT = PENDING_REQUEST_CODE_MULTIPLIER - 3;
    public static final int PENDING_REQUEST_CODE_CONFIGURE_SHIFT = PENDING_REQUEST_CODE_ALARM_SHIFT + 1;

    private static final int MILLIS_ONE_MINUTE = 1000 * 60;
    private static final int UPPER_BOUND = 24 * 60; // Max 24 hours

    /**
     * Built the same way for scheduling and for cancelling, with the same component and request
     * code, so AlarmManager.cancel matches the alarm set earlier; extras play no part in that
     * match.
     */
    private static PendingIntent getAlarmPendingIntent(Context context, int appWidgetId) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra(QuickAlarmAppWidgetProvider.EXTRA_WIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, getRequestCode(appWidgetId,
                PENDING_REQUEST_CODE_ALARM_SHIFT), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int getRequestCode(int appWidgetId, int shift) {
        // Example: widget 3 with the alarm offset gives 37.
        return appWidgetId * PENDING_REQUEST_CODE_MULTIPLIER + shift;
    }

    public static void handleActionClear(Context context, int appWidgetId) {
        handleActionClear(context, new PreferenceHelper(context), appWidgetId);
    }

    public static void handleActionClear(Context context, PreferenceHelper helper, int appWidgetId) {
        if (helper == null) helper = new PreferenceHelper(context);
        // Reset widget states
        helper.setIntervalMinutes(appWidgetId, 0);
        // Together with the zero interval, this makes the next plus press record a new base time.
        helper.setBaseTimeMillis(appWidgetId, 0);

        // Cancel the alarm
        helper.setAlarmTimeMillis(appWidgetId, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmPendingIntent(context, appWidgetId);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * This function is responsible for preference editing and notifying AlarmManager.
     *
     * @param context     Context passed in
     * @param appWidgetId Current widget's appWidgetId
     * @param interval    Minutes to add to or subtract from the interval
     */
    public static void handleActionPlus(Context context, int appWidgetId, int interval) {
        handleActionPlus(context, new PreferenceHelper(context), appWidgetId, interval);
    }

    public static void handleActionPlus(Context context, PreferenceHelper helper, int appWidgetId,
                                        int interval) {
        // Captured before anything else, but used only when this press starts a new countdown.
        long baseTimeMillis = System.currentTimeMillis();

        if (helper == null) helper = new PreferenceHelper(context);
        int sum = helper.getIntervalMinutes(appWidgetId);
        if (sum == 0) {
            // In minus mode with no interval set there is nothing to subtract, so no state
            // changes.
            if (helper.isMinusMode(appWidgetId)) return;
            helper.setBaseTimeMillis(appWidgetId, baseTimeMillis);
        } else {
            // Later presses keep the first base, so the alarm is always base plus total minutes.
            // Example: +10 at 12:00 gives 12:10; +5 at 12:03 makes it 12:15, not 12:18.
            baseTimeMillis = helper.getBaseTimeMillis(appWidgetId);
        }
        boolean isMinusMode = helper.isMinusMode(appWidgetId);
        if (isMinusMode) {
            sum -= interval;
            if (sum < 0) sum = 0;
        } else {
            sum += interval;
            // Capped at 1440 minutes, which is 24 hours.
            if (sum > UPPER_BOUND) sum = UPPER_BOUND;
        }
        helper.setIntervalMinutes(appWidgetId, sum);

        if (sum == 0) {
            handleActionClear(context, helper, appWidgetId);
        } else {
            // The int product peaks at 1440 × 60,000 = 86,400,000, which fits in an int before
            // widening to long.
            long alarmTimeMillis = baseTimeMillis +
                    sum * MILLIS_ONE_MINUTE;
            // Subtracting can move the alarm into the past, and then everything is cleared.
            // Example: base 12:00 with 10 minutes, now 12:08; minus 5 gives 12:05, so the alarm is
            // cancelled.
            if (alarmTimeMillis <= System.currentTimeMillis()) {
                handleActionClear(context, helper, appWidgetId);
            } else {
                helper.setAlarmTimeMillis(appWidgetId, alarmTimeMillis);

                // Reusing the same PendingIntent replaces any alarm already set for this widget.
                setAlarm(context, appWidgetId, alarmTimeMillis, getAlarmPendingIntent(context, appWidgetId));
            }
        }
    }

    public static void handleSwitchMinus(Context context, int appWidgetId) {
        handleSwitchMinus(context, new PreferenceHelper(context), appWidgetId);
    }

    public static void handleSwitchMinus(Context context, PreferenceHelper helper, int appWidgetId) {
        if (helper == null) helper = new PreferenceHelper(context);
        // Only the flag flips; the stored interval and alarm stay as they are.
        helper.setMinusMode(appWidgetId, !helper.isMinusMode(appWidgetId));
    }

    public static void handleWidgetsDeleted(Context context, PreferenceHelper helper, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        if (helper == null) helper = new PreferenceHelper(context);
        for (int appWidgetId : appWidgetIds) {
            // Each widget's preferences are removed and its alarm cancelled on its own, one id at
            // a time.
            helper.removeWidgetDependentPreferences(appWidgetId);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = getAlarmPendingIntent(context, appWidgetId);
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void handleWidgetsDeleted(Context context, int[] appWidgetIds) {
        handleWidgetsDeleted(context, new PreferenceHelper(context), appWidgetIds);
    }

    private static void setAlarm(Context context, int appWidgetId, long alarmTimeMillis, PendingIntent receiverIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmClockIntent = new Intent(context, QuickAlarmAppWidgetConfigure.class);
        alarmClockIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Opened when the user taps the system's alarm-clock entry, showing this widget's
        // configuration. Offset 8 keeps it apart from the provider's settings-button code.
        PendingIntent clockReceiverIntent = PendingIntent.getActivity(context,
                getRequestCode(appWidgetId, PENDING_REQUEST_CODE_CONFIGURE_SHIFT),
                alarmClockIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setAlarmClock(new AlarmClockInfo(alarmTimeMillis, clockReceiverIntent), receiverIntent);
    }
}

/*
 * Drives QuickAlarmIntentService under Robolectric, reading the stored widget figures back through
 * PreferenceUtils and the scheduled alarms through the shadow AlarmManager. One test feeds intents
 * straight into onHandleWork so each action's effect can be checked at once. The other goes
 * through the static entry points: plus, which is checked only for a queued job, and the
 * per-minute update alarm.
 */
package idv.kaim.quickalarm;

import static idv.kaim.quickalarm.QuickAlarmStartTest.alarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class QuickAlarmIntentServiceTest {

    private static final int WIDGET = 6;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private QuickAlarmIntentService mService;

    @Before
    public void setUp() {
        // Resets PreferenceUtils' static sPreferences before each test so that no test starts with
        // whatever an earlier test left in that static field.
        ReflectionHelpers.setStaticField(PreferenceUtils.class, "sPreferences", null);
        mService = Robolectric.buildService(QuickAlarmIntentService.class).create().get();
    }

    /**
     * Calls onHandleWork directly instead of enqueueing, so the action has run by the time this
     * returns. Every intent carries the widget id, the interval and a one-element id array, and
     * each action reads whichever of them it uses.
     */
    private void handle(String action, int interval) {
        mService.onHandleWork(new Intent(action)
                .putExtra(QuickAlarmIntentService.EXTRA_WIDGET_ID, WIDGET)
                .putExtra(QuickAlarmIntentService.EXTRA_INTERVAL, interval)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET}));
    }

    @Test
    public void handlesPlusClearMinusAndDeletion() {
        handle(QuickAlarmIntentService.ACTION_PLUS, 5);
        handle(QuickAlarmIntentService.ACTION_PLUS, 10);
        assertEquals(15, PreferenceUtils.getIntervalMinutes(WIDGET));
        // Presses accumulate: 5 then 10 gives 15 minutes, so the alarm is due 900000 ms after the
        // stored base time.
        assertEquals(PreferenceUtils.getBaseTimeMillis(WIDGET) + 15 * 60000,
                alarms(mApp).peekNextScheduledAlarm().getTriggerAtMs());

        handle(QuickAlarmIntentService.ACTION_CLEAR, 0);
        assertEquals(0, PreferenceUtils.getAlarmTimeMillis(WIDGET));
        assertTrue(alarms(mApp).getScheduledAlarms().isEmpty());

        handle(QuickAlarmIntentService.ACTION_SWITCH_MINUS, 0);
        assertTrue(PreferenceUtils.isMinusMode(WIDGET));
        // In minus mode, pressing +5 with the interval already cleared to 0 leaves it at 0.
        handle(QuickAlarmIntentService.ACTION_PLUS, 5);
        assertEquals(0, PreferenceUtils.getIntervalMinutes(WIDGET));

        // Deleting the widget turns its minus-mode flag back off.
        handle(QuickAlarmIntentService.ACTION_WIDGETS_DELETED, 0);
        assertFalse(PreferenceUtils.isMinusMode(WIDGET));
    }

    @Test
    public void publicCallsEnqueueWorkAndScheduleTheNextMinute() {
        QuickAlarmIntentService.plus(mApp, WIDGET, 5);
        JobScheduler jobScheduler = mApp.getSystemService(JobScheduler.class);
        // Only a pending job under JOB_ID_OPERATION is checked here, not the effect on the stored
        // figures.
        assertNotNull(shadowOf(jobScheduler).getPendingJob(QuickAlarmIntentService.JOB_ID_OPERATION));

        // The update alarm aims at the next whole minute. If now is 12:00:42, the trigger is
        // 12:01:00, which has second 0 and falls within the next 60000 ms.
        long now = System.currentTimeMillis();
        QuickAlarmIntentService.scheduleNextUpdate(mApp);
        long trigger = alarms(mApp).peekNextScheduledAlarm().getTriggerAtMs();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(trigger);
        assertEquals(0, next.get(Calendar.SECOND));
        assertTrue(trigger > now && trigger <= now + 60000);
        QuickAlarmIntentService.cancelNextUpdate(mApp);
        assertTrue(alarms(mApp).getScheduledAlarms().isEmpty());
    }
}

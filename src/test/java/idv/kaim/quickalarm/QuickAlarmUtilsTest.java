/*
 * Checks QuickAlarmUtils' plus and minus arithmetic, reading results back through PreferenceHelper
 * and the shadow AlarmManager. The alarm time is the stored base time plus the total interval, and
 * the total is capped at 24 hours. In minus mode, a press stores nothing when there is nothing to
 * subtract, and it clears the alarm when the result would already be past.
 */
package idv.kaim.quickalarm;

import static idv.kaim.quickalarm.QuickAlarmStartTest.alarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickAlarmUtilsTest {

    private static final int WIDGET = 4;
    private static final long MINUTE = 60000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PreferenceHelper mHelper = new PreferenceHelper(mApp);

    @Test
    public void laterPressesCountFromTheFirstPress() {
        QuickAlarmUtils.handleActionPlus(mApp, WIDGET, 5);
        // Moving the base two minutes back stands for time passing between presses. The second
        // press keeps that base, so the alarm lands at base plus 15 minutes, not now plus 15.
        long base = mHelper.getBaseTimeMillis(WIDGET) - 2 * MINUTE;
        mHelper.setBaseTimeMillis(WIDGET, base);
        QuickAlarmUtils.handleActionPlus(mApp, WIDGET, 10);
        assertEquals(base + 15 * MINUTE, mHelper.getAlarmTimeMillis(WIDGET));
        assertEquals(base + 15 * MINUTE, alarms(mApp).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void totalIsCappedAt24Hours() {
        // 900 + 900 = 1800 minutes is cut to 1440, which puts the alarm 86400000 ms after the
        // base.
        QuickAlarmUtils.handleActionPlus(mApp, WIDGET, 900);
        QuickAlarmUtils.handleActionPlus(mApp, WIDGET, 900);
        assertEquals(24 * 60, mHelper.getIntervalMinutes(WIDGET));
        assertEquals(mHelper.getBaseTimeMillis(WIDGET) + 24 * 60 * MINUTE, mHelper.getAlarmTimeMillis(WIDGET));
    }

    @Test
    public void minusModeWithNothingToSubtractStoresNothing() {
        mHelper.setMinusMode(WIDGET, true);
        QuickAlarmUtils.handleActionPlus(mApp, WIDGET, 5);
        // The single entry is the one setMinusMode wrote, so the press added nothing.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getAll().size());
        assertTrue(alarms(mApp).getScheduledAlarms().isEmpty());
    }

    /**
     * Subtracting to a time already past clears the figures and cancels the scheduled alarm.
     */
    @Test
    public void subtractingIntoThePastClearsTheAlarm() {
        QuickAlarmUtils.handleActionPlus(mApp, WIDGET, 15);
        assertEquals(1, alarms(mApp).getScheduledAlarms().size());
        // With the base 20 minutes ago, taking 5 from 15 leaves 10 minutes, an alarm 10 minutes in
        // the past. Both figures therefore read 0 and no alarm stays scheduled.
        mHelper.setBaseTimeMillis(WIDGET, System.currentTimeMillis() - 20 * MINUTE);
        QuickAlarmUtils.handleSwitchMinus(mApp, WIDGET);
        QuickAlarmUtils.handleActionPlus(mApp, WIDGET, 5);
        assertEquals(0, mHelper.getIntervalMinutes(WIDGET));
        assertEquals(0, mHelper.getAlarmTimeMillis(WIDGET));
        assertTrue(alarms(mApp).getScheduledAlarms().isEmpty());
    }
}

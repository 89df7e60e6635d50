/*
 * Checks PreferenceHelper against the default shared preferences of the Robolectric test
 * application. It covers the default of each getter, the widget-then-app-wide lookup shared with
 * PreferenceUtils, and that removing one widget deletes exactly that widget's suffixed keys.
 */
package idv.kaim.quickalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PreferenceHelper mHelper = new PreferenceHelper(mApp);

    @Test
    public void defaultsComeFromConstants() {
        assertEquals(5, mHelper.getSnoozeInterval(1));
        assertEquals(3, mHelper.getSilenceInterval(1));
        assertEquals(1, mHelper.getButton1Minute(1));
        assertEquals(5, mHelper.getButton2Minute(1));
        assertEquals(30, mHelper.getButton3Minute(1));
        assertEquals(5, mHelper.getAlarmScreenExtraButton1Minute(1));
        assertEquals(25, mHelper.getAlarmScreenExtraButton2Minute(1));
        assertEquals(6, mHelper.getVolume(1, 6));
        assertNull(mHelper.getAlarmRingtoneUri(1));
        assertTrue(mHelper.getShowMinus(1));
        assertTrue(mHelper.isButton2Visible(1));
        assertTrue(mHelper.isButton3Visible(1));
        assertFalse(mHelper.isMinusMode(1));
        assertFalse(mHelper.isPremiumEnabled());
    }

    /**
     * The widget's own value comes first, then the app-wide one that PreferenceUtils stores.
     */
    @Test
    public void widgetValueThenAppWideValue() {
        // Nulls the static sPreferences field before init, so PreferenceUtils starts this test
        // with no preferences object of its own.
        ReflectionHelpers.setStaticField(PreferenceUtils.class, "sPreferences", null);
        PreferenceUtils.init(mApp);
        PreferenceUtils.setSnoozeInterval(7);
        PreferenceUtils.setShowMinus(false);
        mHelper.setSnoozeInterval(1, 9);
        assertEquals(9, mHelper.getSnoozeInterval(1));
        // Widget 1 has its own 9 and reads it. Widget 2 has no own snooze key and reads the
        // app-wide 7 that PreferenceUtils stored.
        assertEquals(7, mHelper.getSnoozeInterval(2));
        assertFalse(mHelper.getShowMinus(2));
        // Whichever key PreferenceUtils writes for widget 2, PreferenceHelper reads back 12 for
        // that widget.
        PreferenceUtils.setButton1Minute(2, 12);
        assertEquals(12, mHelper.getButton1Minute(2));
    }

    @Test
    public void removalLeavesNoKeyOfThatWidget() {
        // Widget 11 gets the same full set of values, so a removal that matched keys too loosely
        // for widget 1 would also delete widget 11's keys and change the count.
        for (int widgetId : new int[]{1, 11}) {
            mHelper.setIntervalMinutes(widgetId, 10);
            mHelper.setBaseTimeMillis(widgetId, 1);
            mHelper.setAlarmTimeMillis(widgetId, 2);
            mHelper.setSnoozeInterval(widgetId, 3);
            mHelper.setSilenceInterval(widgetId, 4);
            mHelper.setAlarmRingtoneUri(widgetId, "content://ringtone");
            mHelper.setLongPressToSnooze(widgetId, true);
            mHelper.setLongPressToStop(widgetId, true);
            mHelper.setButton1Minute(widgetId, 6);
            mHelper.setButton2Minute(widgetId, 7);
            mHelper.setButton3Minute(widgetId, 8);
            mHelper.setAlarmScreenExtraButton1Minute(widgetId, 9);
            mHelper.setAlarmScreenExtraButton2Minute(widgetId, 10);
            mHelper.setVolume(widgetId, 2);
            mHelper.setMinusMode(widgetId, true);
            mHelper.setSnoozeOnTimeoutEnabled(widgetId, true);
            mHelper.setVibrationEnabled(widgetId, true);
            mHelper.setAlarmScreenExtraButtonsVisible(widgetId, true);
            mHelper.setButton2Visible(widgetId, false);
            mHelper.setButton3Visible(widgetId, false);
            mHelper.setShowMinus(widgetId, false);
        }
        mHelper.removeWidgetDependentPreferences(1);
        int left = 0;
        for (String key : PreferenceManager.getDefaultSharedPreferences(mApp).getAll().keySet()) {
            assertFalse(key, key.endsWith("_1"));
            left++;
        }
        // 21 is widget 11's untouched set: one key per setter called above, matching the 21 base
        // keys in WIDGET_DEPENDENT_KEYS.
        assertEquals(21, left);
    }
}

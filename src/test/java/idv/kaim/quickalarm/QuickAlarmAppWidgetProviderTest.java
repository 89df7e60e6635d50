/*
 * Drives QuickAlarmAppWidgetProvider through widget 3 as rendered by the QuickAlarmStartTest
 * helpers. It checks the displayed interval and time, the plus, minus and clear buttons, scheduled
 * alarms, padding that depends on reported size, whether the labels fit, opening settings, and
 * cleanup on deletion. After every click the tests fetch the widget again with widget() and assert
 * on that copy to see the redrawn state.
 */
package idv.kaim.quickalarm;

import static idv.kaim.quickalarm.QuickAlarmStartTest.addWidget;
import static idv.kaim.quickalarm.QuickAlarmStartTest.alarms;
import static idv.kaim.quickalarm.QuickAlarmStartTest.text;
import static idv.kaim.quickalarm.QuickAlarmStartTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class QuickAlarmAppWidgetProviderTest {

    private static final int WIDGET = 3;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PreferenceHelper mHelper = new PreferenceHelper(mApp);

    @Before
    public void setUp() {
        QuickAlarmStartTest.prepareHost(mApp);
    }

    @Test
    public void showsTotalAndAlarmTime() {
        // 135 minutes displays as "02:15" in hours and minutes. The time label shows the stored
        // alarm time formatted as HH:mm.
        long alarmTime = System.currentTimeMillis() + 135 * 60000;
        mHelper.setIntervalMinutes(WIDGET, 135);
        mHelper.setAlarmTimeMillis(WIDGET, alarmTime);
        View widget = addWidget(mApp, WIDGET);
        assertEquals("02:15", text(widget, R.id.interval));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(alarmTime)), text(widget, R.id.time));
    }

    @Test
    public void minusModeSubtractsAndClearsAtZero() {
        View widget = addWidget(mApp, WIDGET);
        // plus_2nd adds its default 5 minutes. The minus switch then relabels the default 1- and
        // 30-minute buttons as "-1" and "-30".
        widget.findViewById(R.id.plus_2nd).performClick();
        widget.findViewById(R.id.minus_half).performClick();
        widget = widget(mApp, WIDGET);
        assertEquals("-1", text(widget, R.id.plus_1st));
        assertEquals("-30", text(widget, R.id.plus_3rd));

        // 5 - 1 leaves "00:04". Subtracting 5 more from 4 reaches no positive interval, so the
        // widget returns to its placeholder labels and the alarm is cancelled.
        widget.findViewById(R.id.plus_1st).performClick();
        widget = widget(mApp, WIDGET);
        assertEquals("00:04", text(widget, R.id.interval));
        widget.findViewById(R.id.plus_2nd).performClick();
        widget = widget(mApp, WIDGET);
        assertEquals("Interval", text(widget, R.id.interval));
        assertEquals("Time", text(widget, R.id.time));
        assertTrue(alarms(mApp).getScheduledAlarms().isEmpty());
    }

    /**
     * Both C buttons, the half one beside the minus switch and the whole one without it, clear.
     */
    @Test
    public void clearButtonsCancelTheAlarm() {
        for (int clear : new int[]{R.id.clear_half, R.id.clear}) {
            View widget = addWidget(mApp, WIDGET);
            // plus_3rd at its default 30 minutes schedules exactly one alarm.
            widget.findViewById(R.id.plus_3rd).performClick();
            widget = widget(mApp, WIDGET);
            assertEquals(1, alarms(mApp).getScheduledAlarms().size());
            widget.findViewById(clear).performClick();
            widget = widget(mApp, WIDGET);
            assertEquals("Interval", text(widget, R.id.interval));
            assertEquals(0, mHelper.getAlarmTimeMillis(WIDGET));
            assertTrue(alarms(mApp).getScheduledAlarms().isEmpty());
            // Takes effect at the next addWidget, so the second pass runs without the minus switch
            // and uses R.id.clear.
            mHelper.setShowMinus(WIDGET, false);
        }
    }

    @Test
    public void buttonSettingsShapeTheWidget() {
        // Button 1 at 99 minutes keeps the normal text size, while button 3 at 120 gets the small
        // one.
        mHelper.setButton1Minute(WIDGET, 99);
        mHelper.setButton3Minute(WIDGET, 120);
        mHelper.setButton2Visible(WIDGET, false);
        mHelper.setShowMinus(WIDGET, false);
        View widget = addWidget(mApp, WIDGET);
        float normal = ((TextView) widget.findViewById(R.id.plus_1st)).getTextSize();
        float small = ((TextView) widget.findViewById(R.id.plus_3rd)).getTextSize();
        assertEquals(mApp.getResources().getDimensionPixelSize(R.dimen.widget_text_size), normal, 0.5);
        assertEquals(mApp.getResources().getDimensionPixelSize(R.dimen.widget_text_size_small), small, 0.5);
        assertEquals(View.GONE, widget.findViewById(R.id.plus_2nd_container).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.plus_3rd_container).getVisibility());
        // With the minus switch hidden, the clear container shows and the function container is
        // gone.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.clear_container).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.function_container).getVisibility());
    }

    /**
     * Once the launcher reports the heights, portrait pads from the maximum height, capped at
     * 20 dp; after a rotation the application clears the cache and landscape pads from the
     * minimum height.
     */
    @Test
    public void paddingFollowsReportedHeightAndRotation() {
        addWidget(mApp, WIDGET);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        // The options are stored in AppWidgetManager and also broadcast as OPTIONS_CHANGED, which
        // is how a launcher reports a resize.
        AppWidgetManager.getInstance(mApp).updateAppWidgetOptions(WIDGET, options);
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(mApp, QuickAlarmAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        View widget = widget(mApp, WIDGET);
        float density = mApp.getResources().getDisplayMetrics().density;
        // In portrait the 200 dp maximum height hits the cap, so the top padding is 20 dp
        // converted to pixels with truncation.
        assertEquals((int) (20 * density), widget.findViewById(R.id.widget_container).getPaddingTop());

        RuntimeEnvironment.setQualifiers("+land");
        mApp.onConfigurationChanged(mApp.getResources().getConfiguration());
        widget = widget(mApp, WIDGET);
        int base = mApp.getResources().getDimensionPixelSize(R.dimen.widget_container_padding_vertical);
        // In landscape the padding comes from the 100 dp minimum height: the base vertical padding
        // plus 10 dp.
        assertEquals(base + (int) (density * 10), widget.findViewById(R.id.widget_container).getPaddingTop());
    }

    /**
     * At the size that app_widget_info declares, 250 x 80 dp with heights 60..80 dp reported,
     * every figure and label lies inside the widget on one line, with room for its text.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyLabelShowsWholeAtTheDeclaredSize() {
        View widget = addWidget(mApp, WIDGET);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 80);
        AppWidgetManager.getInstance(mApp).updateAppWidgetOptions(WIDGET, options);
        // A click on plus_3rd fills the interval and time labels, so the measured text is real
        // figures rather than the placeholder words.
        widget.findViewById(R.id.plus_3rd).performClick();
        widget = widget(mApp, WIDGET);
        float density = mApp.getResources().getDisplayMetrics().density;
        // Measuring and laying out at exactly 250 x 80 dp reproduces the declared size. NATIVE
        // graphics mode gives real text metrics for the line and height checks.
        widget.measure(View.MeasureSpec.makeMeasureSpec((int) (250 * density), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (80 * density), View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        int[] ids = {R.id.interval, R.id.time, R.id.plus_1st, R.id.plus_2nd, R.id.plus_3rd,
                R.id.clear_half, R.id.minus_half, R.id.setting};
        for (int id : ids) {
            TextView label = widget.findViewById(id);
            Rect bounds = new Rect(0, 0, label.getWidth(), label.getHeight());
            ((ViewGroup) widget).offsetDescendantRectToMyCoords(label, bounds);
            assertTrue(label.getText() + " inside", bounds.top >= 0 && bounds.bottom <= widget.getHeight());
            assertEquals(label.getText() + " on one line", 1, label.getLineCount());
            // Compares text width and height with the space left inside the total padding, so a
            // label that is only partly visible fails.
            assertTrue(label.getText() + " wide enough", label.getLayout().getLineWidth(0)
                    <= label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight());
            assertTrue(label.getText() + " high enough", label.getLayout().getHeight()
                    <= label.getHeight() - label.getTotalPaddingTop() - label.getTotalPaddingBottom());
        }
    }

    private void assertSettingsOpened() {
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(QuickAlarmAppWidgetConfigure.class.getName(), started.getComponent().getClassName());
        assertEquals(WIDGET, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /**
     * The settings button opens the settings screen; so does a minute button without the
     * overlay permission, adding nothing.
     */
    @Test
    public void settingsButtonAndMinuteButtonWithoutOverlayOpenSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        View widget = addWidget(mApp, WIDGET);
        widget.findViewById(R.id.setting).performClick();
        assertSettingsOpened();
        // Without the overlay permission, a minute button opens settings instead of adding, and
        // the interval stays 0.
        widget.findViewById(R.id.plus_1st).performClick();
        assertSettingsOpened();
        assertEquals(0, mHelper.getIntervalMinutes(WIDGET));
    }

    @Test
    public void deletingTheWidgetRemovesItsSettingsAndAlarm() {
        // A non-default button minute is set first, so the assertion after deletion shows the
        // widget's own key was removed and the default applies again.
        mHelper.setButton1Minute(WIDGET, 12);
        View widget = addWidget(mApp, WIDGET);
        widget.findViewById(R.id.plus_1st).performClick();
        widget(mApp, WIDGET);
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(mApp, QuickAlarmAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET));
        widget(mApp, WIDGET);
        // With every suffixed key gone, the button minute reads the default and the interval reads
        // 0, and the alarm set by the click is cancelled.
        assertEquals(Constants.DEFAULT_BUTTON_1_MINUTE, mHelper.getButton1Minute(WIDGET));
        assertEquals(0, mHelper.getIntervalMinutes(WIDGET));
        assertTrue(alarms(mApp).getScheduledAlarms().isEmpty());
    }

    @Test
    public void previewScreenShowsTheWidget() {
        // Checks only that the preview activity builds a layout containing the plus_1st button.
        assertNotNull(Robolectric.buildActivity(QuickAlarmAppWidgetPreview.class).setup().get()
                .findViewById(R.id.plus_1st));
    }
}

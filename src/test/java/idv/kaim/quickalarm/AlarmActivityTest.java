/*
 * Runs AlarmActivity under Robolectric for widget 5 and checks how each way of ending the alarm
 * behaves: tap, long press, mute, the extra minute buttons and the silence timeout. Each test
 * stores the widget's settings through PreferenceHelper before open() builds the activity, so the
 * activity starts with them. The outcome is read back as the widget's stored interval. It equals
 * the snooze minutes after a snooze and is 0 after a plain stop. setUp registers the widget
 * through the QuickAlarmStartTest helpers so it exists as a hosted widget.
 */
package idv.kaim.quickalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private static final int WIDGET = 5;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PreferenceHelper mHelper = new PreferenceHelper(mApp);

    @Before
    public void setUp() {
        QuickAlarmStartTest.prepareHost(mApp);
        QuickAlarmStartTest.addWidget(mApp, WIDGET);
    }

    private ActivityController<AlarmActivity> open() {
        // setup() runs create, start and resume, so the alarm is already ringing when the test
        // receives the activity. The extra names the widget whose settings apply.
        return Robolectric.buildActivity(AlarmActivity.class, new Intent(mApp, AlarmActivity.class)
                .putExtra(QuickAlarmAppWidgetProvider.EXTRA_WIDGET_ID, WIDGET)).setup();
    }

    private static boolean ringing(AlarmActivity activity) {
        // Reads the private mAlarmRingtone field by reflection, so renaming that field breaks
        // every test that calls this.
        return ReflectionHelpers.<Ringtone>getField(activity, "mAlarmRingtone").isPlaying();
    }

    @Test
    public void tapOnPanelSnoozesOutOfMinusMode() {
        mHelper.setMinusMode(WIDGET, true);
        AlarmActivity activity = open().get();
        activity.findViewById(R.id.panel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(ringing(activity));
        assertFalse(mHelper.isMinusMode(WIDGET));
        // A snooze taken in minus mode switches minus mode off and leaves the interval at the
        // default snooze length.
        assertEquals(Constants.DEFAULT_SNOOZE_LENGTH, mHelper.getIntervalMinutes(WIDGET));
    }

    @Test
    public void longPressToSnoozeIgnoresTaps() {
        mHelper.setLongPressToSnooze(WIDGET, true);
        // A snooze length of 8 differs from the default, so the final assertion shows the long
        // press used the widget's own length.
        mHelper.setSnoozeInterval(WIDGET, 8);
        AlarmActivity activity = open().get();
        View panel = activity.findViewById(R.id.panel);
        panel.performClick();
        // With long-press-to-snooze on, a plain tap must neither finish the activity nor stop the
        // ringtone.
        assertFalse(activity.isFinishing());
        assertTrue(ringing(activity));
        panel.performLongClick();
        assertTrue(activity.isFinishing());
        assertEquals(8, mHelper.getIntervalMinutes(WIDGET));
    }

    @Test
    public void muteStopsWithoutSnoozing() {
        AlarmActivity activity = open().get();
        activity.findViewById(R.id.mute).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(ringing(activity));
        // 0 shows that mute cancelled the alarm without scheduling a snooze.
        assertEquals(0, mHelper.getIntervalMinutes(WIDGET));
    }

    /**
     * With long-press-to-stop, a tap on mute snoozes and only a long press stops.
     */
    @Test
    public void longPressToStopMakesMuteTapSnooze() {
        mHelper.setLongPressToStop(WIDGET, true);
        AlarmActivity activity = open().get();
        activity.findViewById(R.id.mute).performClick();
        assertEquals(Constants.DEFAULT_SNOOZE_LENGTH, mHelper.getIntervalMinutes(WIDGET));

        // A fresh activity is needed because the first one finished after the tap snoozed it.
        activity = open().get();
        activity.findViewById(R.id.mute).performLongClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, mHelper.getIntervalMinutes(WIDGET));
    }

    @Test
    public void extraButtonsSnoozeTheirOwnMinutes() {
        mHelper.setAlarmScreenExtraButtonsVisible(WIDGET, true);
        mHelper.setAlarmScreenExtraButton2Minute(WIDGET, 40);
        AlarmActivity activity = open().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_extra_button_1).getVisibility());
        // Extra button 1 keeps its default of 5 minutes and is labelled "+5". Button 2 was set to
        // 40, and a tap on it snoozes for exactly 40.
        assertEquals("+5", QuickAlarmStartTest.text(activity.findViewById(R.id.panel), R.id.extra_button_1));
        activity.findViewById(R.id.extra_button_2).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(40, mHelper.getIntervalMinutes(WIDGET));
    }

    @Test
    public void silenceTimeoutFinishesWithoutSnoozing() {
        AlarmActivity activity = open().get();
        // Advancing the main looper by the default silence interval fires the timeout. With
        // snooze-on-timeout off, the activity finishes and no interval is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Constants.DEFAULT_SILENCE_INTERVAL, TimeUnit.MINUTES);
        assertTrue(activity.isFinishing());
        assertEquals(0, mHelper.getIntervalMinutes(WIDGET));
    }

    @Test
    public void silenceTimeoutSnoozesWhenSet() {
        mHelper.setSnoozeOnTimeoutEnabled(WIDGET, true);
        mHelper.setSilenceInterval(WIDGET, 1);
        AlarmActivity activity = open().get();
        // With a silence interval of 1 minute, the activity is still open at 59 s and finishes at
        // the 60th second.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(Constants.DEFAULT_SNOOZE_LENGTH, mHelper.getIntervalMinutes(WIDGET));
    }

    /**
     * The widget's volume and vibration apply while ringing; destroying restores the volume.
     */
    @Test
    public void ringsAtWidgetVolumeAndRestoresItOnDestroy() {
        mHelper.setVolume(WIDGET, 6);
        mHelper.setVibrationEnabled(WIDGET, true);
        AudioManager audioManager = mApp.getSystemService(AudioManager.class);
        ActivityController<AlarmActivity> controller = open();
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(ringing(controller.get()));
        Vibrator vibrator = mApp.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        controller.pause().stop().destroy();
        // 4 is the alarm stream volume the activity found before raising it to 6. Destroying the
        // activity puts it back and also stops the vibration and the ringtone.
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(ringing(controller.get()));
    }

    @Test
    public void volumeZeroPlaysNothing() {
        mHelper.setVolume(WIDGET, 0);
        AlarmActivity activity = open().get();
        // Even after 5 s of looper time nothing plays, and the stream keeps its 4 instead of being
        // set to 0.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(ringing(activity));
        assertEquals(4, mApp.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM));
    }
}

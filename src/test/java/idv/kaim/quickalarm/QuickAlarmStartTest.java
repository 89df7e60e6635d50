package idv.kaim.quickalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way Android does, with Robolectric doing the host's part only: a widget is
 * added through the provider the manifest declares, its settings screen opened, a "+N" button
 * pressed, the scheduled alarm fired and the alarm snoozed on the alarm screen.
 * Run it with: mvn test -Dtest=QuickAlarmStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAlarmStartTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * What a device has: an alarm sound that plays at an audible alarm volume, the overlay
     * permission granted, and a lock screen that the alarm screen asks to dismiss.
     */
    static void prepareHost(Application app) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    @Test
    public void addWidgetConfigurePressPlusFireAlarmAndSnooze() {
        prepareHost(mApp);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mApp);
        ShadowAppWidgetManager shadowWidgetManager = shadowOf(widgetManager);

        // The launcher finds the widget provider in the manifest and binds a new widget to it.
        ResolveInfo provider = mApp.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA).get(0);
        ActivityInfo info = provider.activityInfo;
        ComponentName component = new ComponentName(info.packageName, info.name);
        int widgetId = 7;
        shadowWidgetManager.bindAppWidgetId(widgetId, component);
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        View widget = shadowWidgetManager.getViewFor(widgetId);
        assertEquals("Interval", ((TextView) widget.findViewById(R.id.interval)).getText().toString());
        assertEquals("+5", ((TextView) widget.findViewById(R.id.plus_2nd)).getText().toString());

        // The launcher opens the settings screen; saving accepts the widget.
        Activity configure = Robolectric.buildActivity(QuickAlarmAppWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        assertEquals("5", ((TextView) configure.findViewById(R.id.value_snooze_length)).getText().toString());
        configure.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());

        // The user presses "+5" on the widget.
        long before = System.currentTimeMillis();
        widget.findViewById(R.id.plus_2nd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        widget = shadowWidgetManager.getViewFor(widgetId);
        assertEquals("00:05", ((TextView) widget.findViewById(R.id.interval)).getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 5 * 60000);

        // The alarm fires: the receiver opens the alarm screen for this widget.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        Activity alarmScreen = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        Ringtone ringtone = ReflectionHelpers.getField(alarmScreen, "mAlarmRingtone");
        assertTrue(ringtone.isPlaying());
        assertEquals(0, new PreferenceHelper(mApp).getIntervalMinutes(widgetId));

        // A tap on the screen snoozes for the default 5 minutes.
        alarmScreen.findViewById(R.id.panel).performClick();
        assertTrue(alarmScreen.isFinishing());
        assertEquals(5, new PreferenceHelper(mApp).getIntervalMinutes(widgetId));
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }
}

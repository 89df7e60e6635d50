package idv.kaim.quickalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
        QuickAlarmAppWidgetProvider.sWidgetMinHeight = 0;
        QuickAlarmAppWidgetProvider.sWidgetMaxHeight = 0;
    }

    /**
     * The launcher finds the widget provider in the manifest, binds a widget to it and asks it
     * to draw; returns the widget as the launcher shows it.
     */
    static View addWidget(Application app, int widgetId) {
        ActivityInfo info = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA)
                .get(0).activityInfo;
        ComponentName provider = new ComponentName(info.packageName, info.name);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        return widget(app, widgetId);
    }

    /**
     * Delivers what is pending, then returns the widget as the launcher shows it.
     */
    static View widget(Application app, int widgetId) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static ShadowAlarmManager alarms(Application app) {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void addWidgetConfigurePressPlusFireAlarmAndSnooze() {
        prepareHost(mApp);
        int widgetId = 7;
        View widget = addWidget(mApp, widgetId);
        assertEquals("Interval", text(widget, R.id.interval));
        assertEquals("+5", text(widget, R.id.plus_2nd));

        // The launcher opens the settings screen; saving accepts the widget.
        Activity configure = Robolectric.buildActivity(QuickAlarmAppWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        assertEquals("5", text(configure.getWindow().getDecorView(), R.id.value_snooze_length));
        configure.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.isFinishing());

        // The user presses "+5" on the widget.
        long before = System.currentTimeMillis();
        widget.findViewById(R.id.plus_2nd).performClick();
        widget = widget(mApp, widgetId);
        assertEquals("00:05", text(widget, R.id.interval));
        ShadowAlarmManager alarms = alarms(mApp);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 5 * 60000);
        Intent indicator = shadowOf(alarm.getAlarmClockInfo().getShowIntent()).getSavedIntent();
        assertEquals(QuickAlarmAppWidgetConfigure.class.getName(), indicator.getComponent().getClassName());

        // The alarm fires: a notification, and the receiver opens the alarm screen, which rings.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        Activity alarmScreen = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        Ringtone ringtone = ReflectionHelpers.getField(alarmScreen, "mAlarmRingtone");
        assertTrue(ringtone.isPlaying());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Interval", text(widget(mApp, widgetId), R.id.interval));

        // A tap on the screen snoozes for the default 5 minutes.
        alarmScreen.findViewById(R.id.panel).performClick();
        assertTrue(alarmScreen.isFinishing());
        assertEquals("00:05", text(widget(mApp, widgetId), R.id.interval));
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }
}

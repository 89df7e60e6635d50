/*
 * Exercises the settings screen QuickAlarmAppWidgetConfigure for widget 2. It covers how typed
 * values are corrected on save, when a save broadcasts a widget redraw, picking a ringtone, the
 * volume preview, the donate and premium paths, and the overlay-permission prompt. open() builds
 * the activity with the widget id extra and idles the main looper, so work posted during setup has
 * run before any assertion. Every save is a click on the fab, after which values are read back
 * through PreferenceHelper.
 */
package idv.kaim.quickalarm;

import static idv.kaim.quickalarm.QuickAlarmStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QuickAlarmAppWidgetConfigureTest {

    private static final int WIDGET = 2;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PreferenceHelper mHelper = new PreferenceHelper(mApp);

    @Before
    public void setUp() {
        QuickAlarmStartTest.prepareHost(mApp);
    }

    /**
     * Kept so a test can drive lifecycle steps after open(), as volumeBarPreviewsAndSaves does
     * with pause().
     */
    private ActivityController<QuickAlarmAppWidgetConfigure> mController;

    private Activity open() {
        mController = Robolectric.buildActivity(QuickAlarmAppWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    /**
     * Only sets the field's text; nothing is stored until the fab is clicked.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private int widgetRedraws() {
        int count = 0;
        // Counts all ACTION_UPDATE_WIDGETS broadcasts sent so far in the test, so the count adds
        // up across several opens and saves.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (QuickAlarmAppWidgetProvider.ACTION_UPDATE_WIDGETS.equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void saveFallsBackOnEmptyOrZeroAndCaps() {
        // These stored values differ from the defaults, so the assertions show that a blank or 0
        // falls back to the built-in default and not to the previous value.
        mHelper.setSilenceInterval(WIDGET, 9);
        mHelper.setSnoozeInterval(WIDGET, 9);
        mHelper.setButton2Minute(WIDGET, 7);
        mHelper.setButton3Minute(WIDGET, 20);
        mHelper.setAlarmScreenExtraButton2Minute(WIDGET, 30);
        Activity activity = open();
        type(activity, R.id.value_silence_after, "");
        type(activity, R.id.value_snooze_length, "0");
        type(activity, R.id.value_button_1, "1200");
        type(activity, R.id.value_button_2, "0");
        type(activity, R.id.value_button_3, "");
        type(activity, R.id.value_as_ex_button_1, "120");
        type(activity, R.id.value_as_ex_button_2, "0");
        activity.findViewById(R.id.fab).performClick();

        // Empty and 0 both fall back to the defaults: silence 3, snooze 5, button 2 at 5, button 3
        // at 30 and extra button 2 at 25. Large entries are capped, so 1200 becomes 900 for a
        // widget button and 120 becomes 90 for an alarm-screen extra button.
        assertEquals(3, mHelper.getSilenceInterval(WIDGET));
        assertEquals(5, mHelper.getSnoozeInterval(WIDGET));
        assertEquals(900, mHelper.getButton1Minute(WIDGET));
        assertEquals(5, mHelper.getButton2Minute(WIDGET));
        assertEquals(30, mHelper.getButton3Minute(WIDGET));
        assertEquals(90, mHelper.getAlarmScreenExtraButton1Minute(WIDGET));
        assertEquals(25, mHelper.getAlarmScreenExtraButton2Minute(WIDGET));
    }

    @Test
    public void widgetsRedrawOnlyWhenAWidgetSettingChanges() {
        QuickAlarmStartTest.addWidget(mApp, WIDGET);
        Activity activity = open();
        type(activity, R.id.value_snooze_length, "9");
        activity.findViewById(R.id.fab).performClick();
        // Changing only the snooze length sends no redraw.
        assertEquals(0, widgetRedraws());

        activity = open();
        activity.findViewById(R.id.switch_button_3_visibility).performClick();
        activity.findViewById(R.id.fab).performClick();
        // The count is cumulative and was 0, so this save alone sent one redraw. The widget then
        // hides its third button.
        assertEquals(1, widgetRedraws());
        assertEquals(View.GONE, QuickAlarmStartTest.widget(mApp, WIDGET)
                .findViewById(R.id.plus_3rd_container).getVisibility());
    }

    @Test
    public void pickedRingtoneIsShownAndSaved() {
        Activity activity = open();
        String before = text(activity.getWindow().getDecorView(), R.id.value_ringtone);
        activity.findViewById(R.id.container_ringtone).performClick();
        // The ringtone row starts the system ringtone picker for a result, not as a plain
        // activity.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Uri picked = Uri.parse("content://media/internal/audio/media/12");
        // Returning RESULT_OK with a picked URI changes the displayed name at once. The fab then
        // stores the URI as a string.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertNotEquals(before, text(activity.getWindow().getDecorView(), R.id.value_ringtone));
        activity.findViewById(R.id.fab).performClick();
        assertEquals(picked.toString(), mHelper.getAlarmRingtoneUri(WIDGET));
    }

    /**
     * Dragging the bar previews the ringtone at that alarm volume; save stores it, and leaving
     * the screen puts the device's alarm volume back.
     */
    @Test
    public void volumeBarPreviewsAndSaves() {
        Activity activity = open();
        SeekBar seekBar = activity.findViewById(R.id.seekbar_volume);
        seekBar.setProgress(2);
        // setProgress alone does not report a user change, so the listener is called by hand with
        // fromUser true, as a drag would report it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        AudioManager audioManager = mApp.getSystemService(AudioManager.class);
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        Ringtone preview = ReflectionHelpers.getField(activity, "mRingtone");
        assertTrue(preview.isPlaying());
        // After 4 s of looper time the preview has stopped by itself.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertFalse(preview.isPlaying());

        activity.findViewById(R.id.fab).performClick();
        // 4 is only the fallback here; the saved 2 is returned.
        assertEquals(2, mHelper.getVolume(WIDGET, 4));
        mController.pause();
        // Pausing the screen alone restores the alarm stream to 4.
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void donateWithoutSkuDetailsSaysTheStoreIsUnavailable() {
        Activity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_donate));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no SKU details, the dialog shows the no-price message formatted with the OK label.
        // Confirming it shows a toast and leaves premium off.
        assertEquals(mApp.getString(R.string.donate_message_no_price, mApp.getString(android.R.string.ok)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.toast_no_sku_details), ShadowToast.getTextOfLatestToast());
        assertFalse(mHelper.isPremiumEnabled());
    }

    @Test
    public void premiumHidesTheAdAndTheDonateItem() {
        mHelper.setPremiumEnabled(true);
        Activity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) activity.findViewById(R.id.fab).getLayoutParams();
        // With premium on, the fab is aligned to the parent bottom and has no ABOVE rule.
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(0, params.getRule(RelativeLayout.ABOVE));
        // Running both the create and the prepare callbacks on a fresh MenuBuilder gives the
        // donate item the visibility the activity finally sets.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_donate).isVisible());
    }

    /**
     * Without the overlay permission a snackbar leads to the system setting; on return the
     * screen explains a denial, or redraws the widgets once it is granted.
     */
    @Test
    public void overlayPermissionPrompt() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = open();
        View root = activity.getWindow().getDecorView();
        // These ids come from the Material library's snackbar layout, not from this app's
        // resources.
        int snackbarText = com.google.android.material.R.id.snackbar_text;
        assertEquals(mApp.getString(R.string.permission_rationale), text(root, snackbarText));
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());

        // A cancelled result while the permission is still missing switches the snackbar to the
        // denial explanation and sends no redraw.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.permission_denied_explanation), text(root, snackbarText));
        assertEquals(0, widgetRedraws());

        ShadowSettings.setCanDrawOverlays(true);
        // The same cancelled result after the permission is granted sends one redraw, so the
        // outcome follows the permission itself and not the result code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, widgetRedraws());
    }
}

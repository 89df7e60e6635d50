/*
 * Drives the home-screen alarm widgets. It renders each widget's interval, alarm time and minute
 * buttons into RemoteViews, and each button tap becomes a broadcast back to this provider.
 * onReceive passes the plus, clear and minus-toggle actions to QuickAlarmUtils, which changes the
 * stored state, and then redraws that widget through onUpdate. System and custom update broadcasts
 * also end in onUpdate. Widget heights and paddings are cached in static fields shared by all
 * widgets; they are measured once while the heights are zero, and QuickAlarmApplication resets
 * them to zero on configuration changes. Each widget owns a block of ten PendingIntent request
 * codes starting at its id times ten.
 */
package idv.kaim.quickalarm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class QuickAlarmAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "QuickAlarmAppWidgetProvider";

    /**
     * Actions sent by the widget's own buttons back to this provider. onReceive reads the widget
     * id from EXTRA_WIDGET_ID and, for ACTION_PLUS, the minutes from EXTRA_INTERVAL.
     */
    public static final String ACTION_PLUS = "idv.kaim.quickalarm.action.PLUS";
    public static final String ACTION_CLEAR = "idv.kaim.quickalarm.action.CLEAR";
    public static final String ACTION_SWITCH_MINUS = "idv.kaim.quickalarm.action.SWITCH_MINUS";
    public static final String EXTRA_ACTION = "idv.kaim.quickalarm.extra.ACTION";
    public static final String EXTRA_WIDGET_ID = "idv.kaim.quickalarm.extra.WIDGET_ID";
    public static final String EXTRA_INTERVAL = "idv.kaim.quickalarm.extra.INTERVAL";

    /**
     * Explicit update action sent by updateWidget and updateWidgets. onReceive treats it the same
     * as the system update broadcast.
     */
    public static final String ACTION_UPDATE_WIDGETS = "idv.kaim.quickalarm.action.APPWIDGET_UPDATE";
    public static final String ACTION_WIDGETS_DELETED = "idv.kaim.quickalarm.action.WIDGETS_DELETED";

    /**
     * You will lose 10 requestCodes once new widget is added.
     */
    public static final int PENDING_REQUEST_CODE_UPDATE_WIDGET = 1;
    /**
     * Offsets inside a widget's block of request codes. They must stay within 0 to 9 and differ
     * from each other and from QuickAlarmUtils' alarm (7) and alarm-clock (8) offsets, or
     * FLAG_UPDATE_CURRENT would make one PendingIntent overwrite another. Example: widget 3 uses
     * 31, 32 and 33 for the minute buttons, 34 for clear, 35 for minus and 39 for settings.
     */
    public static final int PENDING_REQUEST_CODE_BUTTON_MINUS_SHIFT = 5;
    public static final int PENDING_REQUEST_CODE_BUTTON_C_SHIFT = 4;
    public static final int PENDING_REQUEST_CODE_BUTTON_3_SHIFT = 3;
    public static final int PENDING_REQUEST_CODE_BUTTON_2_SHIFT = 2;
    public static final int PENDING_REQUEST_CODE_BUTTON_1_SHIFT = 1;
    public static final int PENDING_REQUEST_CODE_CONFIGURE_SHIFT = 9;
    public static final int PENDING_REQUEST_CODE_BUTTON_MULTIPLIER = 10;

    private static final int MILLIS_ONE_MINUTE = 1000 * 60;

    /**
     * Height in dp that the widget's reported height is compared against when adjusting the
     * vertical padding.
     */
    private static final int DEFAULT_WIDGET_HEIGHT = 80;
    /**
     * Padding limits in dp, multiplied by screen density before clamping.
     */
    private static final int WIDGET_PADDING_MAX = 20;
    private static final int WIDGET_PADDING_MIN = 2;
    /**
     * Paddings in pixels applied to every widget's container, computed in onUpdate.
     */
    private static volatile int sWidgetPaddingVertical, sWidgetPaddingHorizontal;
    /**
     * Reported widget heights in dp. Zero means not yet measured, which makes onUpdate recompute
     * paddings and makes onAppWidgetOptionsChanged trigger a full refresh.
     */
    public static volatile int sWidgetMinHeight, sWidgetMaxHeight;

    public QuickAlarmAppWidgetProvider() {
    }

    /**
     * Builds the tap action for a minute button. Before Android P, or when overlay permission is
     * granted, it is a broadcast of ACTION_PLUS carrying the widget id and minutes at the button's
     * own request code. Otherwise the tap opens the configuration activity at the settings request
     * code, so all three buttons share one PendingIntent.
     */
    private PendingIntent getMinuteButtonPendingIntent(Context context, int appWidgetId, int interval,
                                                       int buttonRequestCodeShift) {
        int widgetRequestCode = appWidgetId * PENDING_REQUEST_CODE_BUTTON_MULTIPLIER;
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                Settings.canDrawOverlays(context)) {
            Intent buttonIntent = new Intent(context, QuickAlarmAppWidgetProvider.class);
            buttonIntent.setAction(QuickAlarmAppWidgetProvider.ACTION_PLUS);
            buttonIntent.putExtra(QuickAlarmAppWidgetProvider.EXTRA_WIDGET_ID, appWidgetId);
            buttonIntent.putExtra(QuickAlarmAppWidgetProvider.EXTRA_INTERVAL, interval);
            pendingIntent = PendingIntent.getBroadcast(context, widgetRequestCode + buttonRequestCodeShift,
                    buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent buttonIntent = new Intent(context, QuickAlarmAppWidgetConfigure.class);
            buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            pendingIntent = PendingIntent.getActivity(context,
                    widgetRequestCode + PENDING_REQUEST_CODE_CONFIGURE_SHIFT, buttonIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    private static boolean isPortrait(Context context) {
        // Reads a boolean resource, so the result follows the resource qualifiers of the current
        // configuration.
        return context.getResources().getBoolean(R.bool.portrait);
    }

    /**
     * Asks this provider to redraw one widget by sending itself an explicit ACTION_UPDATE_WIDGETS
     * broadcast. The redraw happens later in onReceive, not within this call.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        LogUtils.d(TAG, "updateWidget: ", appWidgetId);
        int[] appWidgetIds = {appWidgetId};
        Intent intent = new Intent(ACTION_UPDATE_WIDGETS);
        intent.setComponent(new ComponentName(QuickAlarmAppWidgetProvider.class.getPackage().getName(),
                QuickAlarmAppWidgetProvider.class.getName()));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    public static void updateWidgets(Context context) {
        LogUtils.d(TAG, "updateWidgets");
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Collects the ids of every widget of this provider, so one broadcast redraws them all.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(
                new ComponentName(context, QuickAlarmAppWidgetProvider.class));
        Intent intent = new Intent(ACTION_UPDATE_WIDGETS);
        intent.setComponent(new ComponentName(QuickAlarmAppWidgetProvider.class.getPackage().getName(),
                QuickAlarmAppWidgetProvider.class.getName()));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Once heights are cached, options changes cause no refresh here, so resizing a widget
        // leaves the padding as it is until the cache is cleared.
        if (sWidgetMaxHeight == 0 || sWidgetMinHeight == 0) {
            // Update if options are not ready.
            LogUtils.d(TAG, "Update on options change");
            updateWidgets(context);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Null or empty arrays are ignored before preferences are cleared and alarms cancelled for
        // the given ids.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        QuickAlarmUtils.handleWidgetsDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.d(TAG, "onReceive: " + action);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) ||
                ACTION_UPDATE_WIDGETS.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // onUpdate returns early if this array is missing or empty.
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            Bundle extras = intent.getExtras();
            // The deleted broadcast carries a single id, which is wrapped into an array for
            // onDeleted.
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                int[] appWidgetIds = new int[]{appWidgetId};
                this.onDeleted(context, appWidgetIds);
            }
        } else if (ACTION_PLUS.equals(action)) {
            // If the extra is missing, INVALID_APPWIDGET_ID is passed on to both the handler and
            // the redraw.
            int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int interval = intent.getIntExtra(EXTRA_INTERVAL, 0);
            QuickAlarmUtils.handleActionPlus(context, widgetId, interval);
            LogUtils.d(TAG, "handleAction finished");
            // State is changed first and the widget redrawn afterwards, so the new interval and
            // alarm time appear at once.
            onUpdate(context, AppWidgetManager.getInstance(context), new int[]{widgetId});
            LogUtils.d(TAG, "onUpdate finished");
        } else if (ACTION_CLEAR.equals(action)) {
            int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            QuickAlarmUtils.handleActionClear(context, widgetId);
            LogUtils.d(TAG, "handleAction finished");
            onUpdate(context, AppWidgetManager.getInstance(context), new int[]{widgetId});
            LogUtils.d(TAG, "onUpdate finished");
        } else if (ACTION_SWITCH_MINUS.equals(action)) {
            int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            QuickAlarmUtils.handleSwitchMinus(context, widgetId);
            LogUtils.d(TAG, "handleAction finished");
            onUpdate(context, AppWidgetManager.getInstance(context), new int[]{widgetId});
            LogUtils.d(TAG, "onUpdate finished");
        } else {
            // Any other action falls through to the base class dispatch.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        PreferenceHelper helper = new PreferenceHelper(context);
        final int widgetCount = appWidgetIds.length;
        Resources resources = context.getResources();

        // Update paddings and widget height if necessary
        if (sWidgetMaxHeight == 0 || sWidgetMinHeight == 0) {
            // Paddings restart from the resource values on each recompute, so the density-based
            // growth below never builds up across recomputes.
            sWidgetPaddingHorizontal = resources.getDimensionPixelSize(R.dimen.widget_container_padding_horizontal);
            sWidgetPaddingVertical = resources.getDimensionPixelSize(R.dimen.widget_container_padding_vertical);
            final float density = resources.getDisplayMetrics().density;
            final int widgetPaddingMax = (int) (density * WIDGET_PADDING_MAX);
            final int widgetPaddingMin = (int) (density * WIDGET_PADDING_MIN);
            LogUtils.d(TAG, "density: ", density);

            int tmpMinHeight = 0, tmpMaxHeight = 0;
            // Heights come from the first widget that reports both values as non-zero. If none
            // does, the cache stays zero and the next onUpdate tries again, meanwhile using the
            // resource paddings.
            for (int appWidgetId : appWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                tmpMinHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                tmpMaxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                if (tmpMinHeight != 0 && tmpMaxHeight != 0) break;
            }
            if (tmpMinHeight != 0 && tmpMaxHeight != 0) {
                sWidgetMinHeight = tmpMinHeight;
                sWidgetMaxHeight = tmpMaxHeight;

                // In portrait the padding grows by half the max height above 80 dp, or shrinks
                // when the height is below it, and is then clamped to 2..20 dp; the compound
                // assignment truncates the double back to int. Example: density 2.0, resource
                // padding 8 px and max height 110 dp give 8 + 2.0 × 30 × 0.5 = 38 px, under the 40
                // px cap.
                if (isPortrait(context)) { // Portrait
                    // Update vertical padding
                    sWidgetPaddingVertical += density * (tmpMaxHeight - DEFAULT_WIDGET_HEIGHT) * 0.5;
                    if (sWidgetPaddingVertical > widgetPaddingMax) {
                        sWidgetPaddingVertical = widgetPaddingMax;
                    } else if (sWidgetPaddingVertical < widgetPaddingMin) {
                        sWidgetPaddingVertical = widgetPaddingMin;
                    }
                    LogUtils.d(TAG, "Portrait padding: ", sWidgetPaddingVertical);
                } else { // Landscape
                    // Update vertical padding
                    if (tmpMinHeight > DEFAULT_WIDGET_HEIGHT) {
                        // In landscape the min height is used and padding only grows, capped at 20
                        // dp, with no lower clamp. Example: density 2.0, resource padding 8 px and
                        // min height 100 dp give 8 + 20 = 28 px.
                        sWidgetPaddingVertical += density * (tmpMinHeight - DEFAULT_WIDGET_HEIGHT) * 0.5;
                        if (sWidgetPaddingVertical > widgetPaddingMax) {
                            sWidgetPaddingVertical = widgetPaddingMax;
                        }
                    }
                    LogUtils.d(TAG, "Landscape padding: ", sWidgetPaddingVertical);
                }
            }
        }

        // Perform this loop procedure for each widget that belongs to this provider
        for (int i = 0; i < widgetCount; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the data to be updated
            int sum = helper.getIntervalMinutes(appWidgetId);
            String intervalString, timeString;
            // A positive stored interval means an alarm is set; zero shows the placeholder strings
            // instead.
            if (sum > 0) {
                long alarmTime = helper.getAlarmTimeMillis(appWidgetId);
                if (helper.isUpdateByMinute()) {
                    // Remaining time is rounded up to whole minutes. Example: 90,500 ms left is 1
                    // minute with 30,500 ms over, so 2 minutes, shown as "00:02".
                    long diffInMillis = alarmTime - System.currentTimeMillis();
                    int leftMinutes = (int) (diffInMillis / MILLIS_ONE_MINUTE);
                    if ((diffInMillis % MILLIS_ONE_MINUTE) > 0) leftMinutes++;
                    int min = leftMinutes % 60;
                    intervalString = String.format("%02d:%02d", leftMinutes / 60, min);
                } else {
                    // Otherwise the total interval is shown. Example: 135 minutes gives "02:15".
                    int min = sum % 60;
                    intervalString = String.format("%02d:%02d", sum / 60, min);
                }
                // The alarm time is shown in 24-hour form in the device's default time zone.
                timeString = new SimpleDateFormat("HH:mm")
                        .format(new Date(alarmTime));
            } else {
                intervalString = context.getString(R.string.interval);
                timeString = context.getString(R.string.time);
            }

            int buttonTextSize = resources.getDimensionPixelSize(R.dimen.widget_text_size);
            int buttonTextSizeSmall = resources.getDimensionPixelSize(R.dimen.widget_text_size_small);

            // Get button numbers
            int plusMinute1, plusMinute2, plusMinute3;
            plusMinute1 = helper.getButton1Minute(appWidgetId);
            plusMinute2 = helper.getButton2Minute(appWidgetId);
            plusMinute3 = helper.getButton3Minute(appWidgetId);
            // All three buttons show the same sign, taken from the widget's minus-mode flag.
            String sign = helper.isMinusMode(appWidgetId) ? "-" : "+";
            String buttonText1 = sign + plusMinute1;
            String buttonText2 = sign + plusMinute2;
            String buttonText3 = sign + plusMinute3;

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

            // Update paddings
            views.setViewPadding(R.id.widget_container,
                    sWidgetPaddingHorizontal, sWidgetPaddingVertical,
                    sWidgetPaddingHorizontal, sWidgetPaddingVertical);

            // Set onClick events on the buttons
            int widgetRequestCode = appWidgetId * PENDING_REQUEST_CODE_BUTTON_MULTIPLIER;
            // Each minute button gets its PendingIntent through getMinuteButtonPendingIntent, with
            // that button's configured minutes carried as an extra.
            views.setOnClickPendingIntent(R.id.plus_1st, getMinuteButtonPendingIntent(context, appWidgetId,
                    plusMinute1, PENDING_REQUEST_CODE_BUTTON_1_SHIFT));
            views.setOnClickPendingIntent(R.id.plus_2nd, getMinuteButtonPendingIntent(context, appWidgetId,
                    plusMinute2, PENDING_REQUEST_CODE_BUTTON_2_SHIFT));
            views.setOnClickPendingIntent(R.id.plus_3rd, getMinuteButtonPendingIntent(context, appWidgetId,
                    plusMinute3, PENDING_REQUEST_CODE_BUTTON_3_SHIFT));
            Intent clearIntent = new Intent(context, QuickAlarmAppWidgetProvider.class);
            clearIntent.setAction(ACTION_CLEAR);
            clearIntent.putExtra(QuickAlarmAppWidgetProvider.EXTRA_WIDGET_ID, appWidgetId);
            PendingIntent clearPendingIntent = PendingIntent.getBroadcast(context,
                    widgetRequestCode + PENDING_REQUEST_CODE_BUTTON_C_SHIFT, clearIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // clear and clear_half share one PendingIntent, so both clear the widget the same way.
            views.setOnClickPendingIntent(R.id.clear, clearPendingIntent);
            views.setOnClickPendingIntent(R.id.clear_half, clearPendingIntent);
            Intent minusIntent = new Intent(context, QuickAlarmAppWidgetProvider.class);
            minusIntent.setAction(ACTION_SWITCH_MINUS);
            minusIntent.putExtra(QuickAlarmAppWidgetProvider.EXTRA_WIDGET_ID, appWidgetId);
            PendingIntent minusPendingIntent = PendingIntent.getBroadcast(context,
                    widgetRequestCode + PENDING_REQUEST_CODE_BUTTON_MINUS_SHIFT, minusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.minus_half, minusPendingIntent);
            // The settings button opens the configuration activity for this widget at request-code
            // offset 9.
            Intent configIntent = new Intent(context, QuickAlarmAppWidgetConfigure.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context,
                    widgetRequestCode + PENDING_REQUEST_CODE_CONFIGURE_SHIFT, configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.setting, configPendingIntent);

            // Set interval and resulting time
            views.setTextViewText(R.id.interval, intervalString);
            views.setTextViewText(R.id.time, timeString);
            // Set button texts
            views.setTextViewText(R.id.plus_1st, buttonText1);
            views.setTextViewText(R.id.plus_2nd, buttonText2);
            views.setTextViewText(R.id.plus_3rd, buttonText3);
            // Adjust button text size
            views.setTextViewTextSize(R.id.plus_1st, TypedValue.COMPLEX_UNIT_PX,
                    plusMinute1 > 99 ? buttonTextSizeSmall : buttonTextSize);
            // As with the first button, minute values over 99 use the smaller pixel text size.
            views.setTextViewTextSize(R.id.plus_2nd, TypedValue.COMPLEX_UNIT_PX,
                    plusMinute2 > 99 ? buttonTextSizeSmall : buttonTextSize);
            views.setTextViewTextSize(R.id.plus_3rd, TypedValue.COMPLEX_UNIT_PX,
                    plusMinute3 > 99 ? buttonTextSizeSmall : buttonTextSize);
            // Hidden buttons use GONE, so they take no space in the layout.
            views.setViewVisibility(R.id.plus_2nd_container,
                    helper.isButton2Visible(appWidgetId) ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.plus_3rd_container,
                    helper.isButton3Visible(appWidgetId) ? View.VISIBLE : View.GONE);
            // Half button view
            if (helper.getShowMinus(appWidgetId)) {
                // Exactly one of the clear and function containers is visible, chosen by the
                // widget's show-minus setting.
                views.setViewVisibility(R.id.clear_container, View.GONE);
                views.setViewVisibility(R.id.function_container, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.clear_container, View.VISIBLE);
                views.setViewVisibility(R.id.function_container, View.GONE);
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}

/*
 * Stores each widget's alarm state and display settings in the app's default shared preferences.
 * Every per-widget public accessor goes through one typed private get/put pair. Reads resolve the
 * key through getStoredKey. Writes go only to the widget-suffixed key, so no setter ever changes
 * the app-wide fallback value. The premium, per-minute-update and advanced-settings flags are
 * global and skip the suffix entirely. removeWidgetDependentPreferences deletes only what
 * WIDGET_DEPENDENT_KEYS lists, so a new per-widget setting left out of that array keeps its stored
 * value after its widget is removed.
 */
package idv.kaim.quickalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Per-widget settings over the default shared preferences. A per-widget key is the base key plus
 * "_" and the widget id; reads try it first, then the unsuffixed app-wide key, then the default.
 * Keys shared with PreferenceUtils are the same strings, so what either stores reads the same.
 * Every setter uses apply().
 */
public class PreferenceHelper {

    /**
     * These string values are the stored key names themselves. Renaming one makes values saved
     * under the old name unreadable, and also breaks the match with PreferenceUtils.
     */
    private static final String PREF_INTERVAL = "pref_interval";
    private static final String PREF_BASE_TIME = "pref_time_base";
    private static final String PREF_ALARM_TIME = "pref_time_alarm";
    private static final String PREF_SNOOZE_INTERVAL = "pref_snooze_interval";
    private static final String PREF_SILENCE_INTERVAL = "pref_silence_interval";
    private static final String PREF_ALARM_RINGTONE_URI = "pref_alarm_ringtone_position";
    private static final String PREF_LONG_PRESS_TO_SNOOZE = "pref_long_press";
    private static final String PREF_LONG_PRESS_TO_STOP = "pref_long_press_to_stop";
    private static final String PREF_MINUTE_BUTTON_1 = "pref_minute_button_1";
    private static final String PREF_MINUTE_BUTTON_2 = "pref_minute_button_2";
    private static final String PREF_MINUTE_BUTTON_3 = "pref_minute_button_3";
    private static final String PREF_SHOW_MINUS = "pref_show_minus";
    private static final String PREF_UPDATE_BY_MINUTE = "pref_update_by_minute";
    private static final String PREF_MINUS_MODE = "pref_minus_mode";
    private static final String PREF_SHOW_ADVANCED_SETTINGS = "pref_show_advanced_settings";
    /**
     * PREF_PREMIUM, PREF_UPDATE_BY_MINUTE and PREF_SHOW_ADVANCED_SETTINGS are always written
     * without a widget suffix and are not in WIDGET_DEPENDENT_KEYS, so removing a widget leaves
     * them in place.
     */
    private static final String PREF_PREMIUM = "pref_premium";
    private static final String PREF_SNOOZE_ON_TIMEOUT = "pref_snooze_on_timeout";
    private static final String PREF_VIBRATION = "pref_vibration";
    private static final String PREF_VOLUME = "pref_volume";
    private static final String PREF_BUTTON_2_VISIBLE = "pref_button_2_visible";
    private static final String PREF_BUTTON_3_VISIBLE = "pref_button_3_visible";
    private static final String PREF_ALARM_SCREEN_EXTRA_BUTTONS_VISIBLE = "pref_alarm_screen_extra_buttons_visible";
    private static final String PREF_ALARM_SCREEN_EXTRA_BUTTON_1 = "pref_alarm_screen_extra_button_1";
    private static final String PREF_ALARM_SCREEN_EXTRA_BUTTON_2 = "pref_alarm_screen_extra_button_2";

    /**
     * Every base key that is stored per widget, removed together when the widget goes.
     */
    private static final String[] WIDGET_DEPENDENT_KEYS = {PREF_INTERVAL, PREF_BASE_TIME,
            PREF_ALARM_TIME, PREF_SNOOZE_INTERVAL, PREF_SILENCE_INTERVAL, PREF_ALARM_RINGTONE_URI,
            PREF_LONG_PRESS_TO_SNOOZE, PREF_LONG_PRESS_TO_STOP, PREF_MINUTE_BUTTON_1,
            PREF_MINUTE_BUTTON_2, PREF_MINUTE_BUTTON_3, PREF_SHOW_MINUS, PREF_MINUS_MODE,
            PREF_SNOOZE_ON_TIMEOUT, PREF_VIBRATION, PREF_VOLUME, PREF_BUTTON_2_VISIBLE,
            PREF_BUTTON_3_VISIBLE, PREF_ALARM_SCREEN_EXTRA_BUTTONS_VISIBLE,
            PREF_ALARM_SCREEN_EXTRA_BUTTON_1, PREF_ALARM_SCREEN_EXTRA_BUTTON_2};

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a get
     * right after a set returns the new value even before the disk write finishes.
     */
    private final SharedPreferences mPreferences;

    public PreferenceHelper(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Base key "pref_minute_button_1" with widget 7 gives "pref_minute_button_1_7".
     */
    private static String getKeyWithWidgetId(String key, int widgetId) {
        // Ids are appended as plain decimals, so widget 1's keys end in "_1" and widget 11's in
        // "_11". A test such as key.endsWith("_1") does not match widget 11's keys.
        return key + "_" + widgetId;
    }

    /**
     * The widget's own key if stored, else the app-wide key.
     */
    private String getStoredKey(String key, int widgetId) {
        String widgetKey = getKeyWithWidgetId(key, widgetId);
        // contains() checks only the exact suffixed key. Once widget 1 stores its own snooze of 9,
        // later changes to the app-wide key no longer reach widget 1. A widget without its own key
        // reads the app-wide key, and if that is absent too, the caller's default is used.
        return mPreferences.contains(widgetKey) ? widgetKey : key;
    }

    private int getInt(String key, int widgetId, int defValue) {
        // SharedPreferences.getInt throws ClassCastException when the chosen key holds another
        // type, so any code writing the same key names must store each one as the same type.
        return mPreferences.getInt(getStoredKey(key, widgetId), defValue);
    }

    private void putInt(String key, int widgetId, int value) {
        // A widget's own value, once written, hides the app-wide key for that widget until
        // removeWidgetDependentPreferences deletes it.
        mPreferences.edit().putInt(getKeyWithWidgetId(key, widgetId), value).apply();
    }

    private long getLong(String key, int widgetId) {
        // 0 doubles as "never set": an unset base or alarm time reads as 0, and so does one
        // removed with the widget.
        return mPreferences.getLong(getStoredKey(key, widgetId), 0);
    }

    private void putLong(String key, int widgetId, long value) {
        mPreferences.edit().putLong(getKeyWithWidgetId(key, widgetId), value).apply();
    }

    private boolean getBoolean(String key, int widgetId, boolean defValue) {
        return mPreferences.getBoolean(getStoredKey(key, widgetId), defValue);
    }

    private void putBoolean(String key, int widgetId, boolean value) {
        mPreferences.edit().putBoolean(getKeyWithWidgetId(key, widgetId), value).apply();
    }

    /**
     * An interval of 0 marks the widget as having no alarm.
     */
    public int getIntervalMinutes(int widgetId) {
        return getInt(PREF_INTERVAL, widgetId, 0);
    }

    public void setIntervalMinutes(int widgetId, int intervalMinutes) {
        putInt(PREF_INTERVAL, widgetId, intervalMinutes);
    }

    public long getBaseTimeMillis(int widgetId) {
        return getLong(PREF_BASE_TIME, widgetId);
    }

    public void setBaseTimeMillis(int widgetId, long baseTimeMillis) {
        putLong(PREF_BASE_TIME, widgetId, baseTimeMillis);
    }

    public long getAlarmTimeMillis(int widgetId) {
        return getLong(PREF_ALARM_TIME, widgetId);
    }

    public void setAlarmTimeMillis(int widgetId, long alarmTimeMillis) {
        putLong(PREF_ALARM_TIME, widgetId, alarmTimeMillis);
    }

    public int getSnoozeInterval(int widgetId) {
        // PreferenceHelperTest expects these Constants defaults to be snooze 5 and silence 3
        // minutes. It expects the buttons to be 1, 5 and 30 minutes and the alarm-screen extras to
        // be 5 and 25.
        return getInt(PREF_SNOOZE_INTERVAL, widgetId, Constants.DEFAULT_SNOOZE_LENGTH);
    }

    public void setSnoozeInterval(int widgetId, int intervalMinutes) {
        putInt(PREF_SNOOZE_INTERVAL, widgetId, intervalMinutes);
    }

    public int getSilenceInterval(int widgetId) {
        return getInt(PREF_SILENCE_INTERVAL, widgetId, Constants.DEFAULT_SILENCE_INTERVAL);
    }

    public void setSilenceInterval(int widgetId, int intervalMinutes) {
        putInt(PREF_SILENCE_INTERVAL, widgetId, intervalMinutes);
    }

    /**
     * Returns null when no ringtone has been stored.
     */
    public String getAlarmRingtoneUri(int widgetId) {
        return mPreferences.getString(getStoredKey(PREF_ALARM_RINGTONE_URI, widgetId), null);
    }

    public void setAlarmRingtoneUri(int widgetId, String alarmSound) {
        // SharedPreferences treats putString with a null value as a remove. Storing null therefore
        // deletes the widget's key, and the next read falls back to the app-wide ringtone.
        mPreferences.edit()
                .putString(getKeyWithWidgetId(PREF_ALARM_RINGTONE_URI, widgetId), alarmSound)
                .apply();
    }

    public boolean isLongPressToSnooze(int widgetId) {
        return getBoolean(PREF_LONG_PRESS_TO_SNOOZE, widgetId, false);
    }

    public void setLongPressToSnooze(int widgetId, boolean enabled) {
        putBoolean(PREF_LONG_PRESS_TO_SNOOZE, widgetId, enabled);
    }

    public boolean isLongPressToStop(int widgetId) {
        return getBoolean(PREF_LONG_PRESS_TO_STOP, widgetId, false);
    }

    public void setLongPressToStop(int widgetId, boolean enabled) {
        putBoolean(PREF_LONG_PRESS_TO_STOP, widgetId, enabled);
    }

    public int getButton1Minute(int widgetId) {
        return getInt(PREF_MINUTE_BUTTON_1, widgetId, Constants.DEFAULT_BUTTON_1_MINUTE);
    }

    public void setButton1Minute(int widgetId, int minute) {
        putInt(PREF_MINUTE_BUTTON_1, widgetId, minute);
    }

    public int getButton2Minute(int widgetId) {
        return getInt(PREF_MINUTE_BUTTON_2, widgetId, Constants.DEFAULT_BUTTON_2_MINUTE);
    }

    public void setButton2Minute(int widgetId, int minute) {
        putInt(PREF_MINUTE_BUTTON_2, widgetId, minute);
    }

    public int getButton3Minute(int widgetId) {
        return getInt(PREF_MINUTE_BUTTON_3, widgetId, Constants.DEFAULT_BUTTON_3_MINUTE);
    }

    public void setButton3Minute(int widgetId, int minute) {
        putInt(PREF_MINUTE_BUTTON_3, widgetId, minute);
    }

    public int getAlarmScreenExtraButton1Minute(int widgetId) {
        return getInt(PREF_ALARM_SCREEN_EXTRA_BUTTON_1, widgetId,
                Constants.DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_1_MINUTE);
    }

    public void setAlarmScreenExtraButton1Minute(int widgetId, int minute) {
        putInt(PREF_ALARM_SCREEN_EXTRA_BUTTON_1, widgetId, minute);
    }

    public int getAlarmScreenExtraButton2Minute(int widgetId) {
        return getInt(PREF_ALARM_SCREEN_EXTRA_BUTTON_2, widgetId,
                Constants.DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_2_MINUTE);
    }

    public void setAlarmScreenExtraButton2Minute(int widgetId, int minute) {
        putInt(PREF_ALARM_SCREEN_EXTRA_BUTTON_2, widgetId, minute);
    }

    /**
     * The stored alarm volume, or the fallback the caller passes when none is stored.
     */
    public int getVolume(int widgetId, int fallback) {
        return getInt(PREF_VOLUME, widgetId, fallback);
    }

    public void setVolume(int widgetId, int volume) {
        putInt(PREF_VOLUME, widgetId, volume);
    }

    public boolean isMinusMode(int widgetId) {
        return getBoolean(PREF_MINUS_MODE, widgetId, false);
    }

    public void setMinusMode(int widgetId, boolean enabled) {
        putBoolean(PREF_MINUS_MODE, widgetId, enabled);
    }

    public boolean isSnoozeOnTimeoutEnabled(int widgetId) {
        return getBoolean(PREF_SNOOZE_ON_TIMEOUT, widgetId, false);
    }

    public void setSnoozeOnTimeoutEnabled(int widgetId, boolean enabled) {
        putBoolean(PREF_SNOOZE_ON_TIMEOUT, widgetId, enabled);
    }

    public boolean isVibrationEnabled(int widgetId) {
        return getBoolean(PREF_VIBRATION, widgetId, false);
    }

    public void setVibrationEnabled(int widgetId, boolean enabled) {
        putBoolean(PREF_VIBRATION, widgetId, enabled);
    }

    public boolean isAlarmScreenExtraButtonsVisible(int widgetId) {
        return getBoolean(PREF_ALARM_SCREEN_EXTRA_BUTTONS_VISIBLE, widgetId, false);
    }

    public void setAlarmScreenExtraButtonsVisible(int widgetId, boolean visible) {
        putBoolean(PREF_ALARM_SCREEN_EXTRA_BUTTONS_VISIBLE, widgetId, visible);
    }

    /**
     * Buttons 2 and 3 and the minus switch show unless turned off.
     */
    public boolean isButton2Visible(int widgetId) {
        return getBoolean(PREF_BUTTON_2_VISIBLE, widgetId, true);
    }

    public void setButton2Visible(int widgetId, boolean visible) {
        putBoolean(PREF_BUTTON_2_VISIBLE, widgetId, visible);
    }

    public boolean isButton3Visible(int widgetId) {
        return getBoolean(PREF_BUTTON_3_VISIBLE, widgetId, true);
    }

    public void setButton3Visible(int widgetId, boolean visible) {
        putBoolean(PREF_BUTTON_3_VISIBLE, widgetId, visible);
    }

    public boolean getShowMinus(int widgetId) {
        return getBoolean(PREF_SHOW_MINUS, widgetId, true);
    }

    public void setShowMinus(int widgetId, boolean enabled) {
        putBoolean(PREF_SHOW_MINUS, widgetId, enabled);
    }

    /**
     * Removes every per-widget key of the widget, so a reused id starts again from the app-wide
     * values.
     */
    public void removeWidgetDependentPreferences(int widgetId) {
        // Each remove goes into one editor, and a single apply() commits them all together.
        // App-wide keys and other widgets' keys, such as those of widget 11 when widget 1 is
        // removed, stay untouched.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : WIDGET_DEPENDENT_KEYS) {
            editor.remove(getKeyWithWidgetId(key, widgetId));
        }
        editor.apply();
    }

    /**
     * Set only from the billing callbacks.
     */
    public boolean isPremiumEnabled() {
        // Read from the unsuffixed key, so premium is shared by every widget.
        return mPreferences.getBoolean(PREF_PREMIUM, false);
    }

    public void setPremiumEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(PREF_PREMIUM, enabled).apply();
    }

    /**
     * The stored value is ignored; per-minute updates are always off.
     */
    public boolean isUpdateByMinute() {
        return false;
    }

    public void setUpdateByMinute(boolean enabled) {
        mPreferences.edit().putBoolean(PREF_UPDATE_BY_MINUTE, enabled).apply();
    }

    /**
     * Always true; the value written by setShowAdvancedSettings is not read here.
     */
    public boolean getShowAdvancedSettings() {
        return true;
    }

    public void setShowAdvancedSettings(boolean enabled) {
        mPreferences.edit().putBoolean(PREF_SHOW_ADVANCED_SETTINGS, enabled).apply();
    }
}

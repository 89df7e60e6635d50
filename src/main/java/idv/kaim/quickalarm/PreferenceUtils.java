/*
 * Stores the alarm widget's settings in the app's default SharedPreferences, held in one static
 * field that init must fill before any other method runs. Per-widget values go under a base key
 * with "_" and the widget id appended. Their getters first look for that per-widget key, then fall
 * back to the bare base key, then to a default. App-wide values such as snooze length, ringtone
 * and long-press options use only the bare key. Every setter and remover commits through apply().
 */
package idv.kaim.quickalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    /**
     * Keys from here down are used either bare, for app-wide values, or as the base of a
     * per-widget key built by getKeyWithWidgetId.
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
    private static final String PREF_PREMIUM = "pref_premium";

    /**
     * Starts out null, so any getter or setter called before init throws a NullPointerException.
     */
    private static volatile SharedPreferences sPreferences;

    /**
     * Only the first call with a non-null result stores the preferences; later calls keep the same
     * instance whatever context they pass.
     */
    public static void init(Context context) {
        if (sPreferences == null) {
            sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * An unset flag reads as false.
     */
    public static boolean isPremiumEnabled() {
        return sPreferences.getBoolean(PREF_PREMIUM, false);
    }

    public static void setPremiumEnabled(boolean enabled) {
        sPreferences.edit()
                .putBoolean(PREF_PREMIUM, enabled)
                .apply();
    }

    /**
     * For widget 5 this reads "pref_interval_5" if present, otherwise "pref_interval", otherwise
     * 0. The per-widget read passes 0 as its default, but contains() has already shown the key
     * exists.
     */
    public static int getIntervalMinutes(int widgetId) {
        String key = getKeyWithWidgetId(PREF_INTERVAL, widgetId);
        if (sPreferences.contains(key)) {
            return sPreferences.getInt(key, 0);
        }
        return sPreferences.getInt(PREF_INTERVAL, 0);
    }

    /**
     * The value is written only under the per-widget key; the bare fallback key is never written
     * here.
     */
    public static void setIntervalMinutes(int widgetId, int intervalMinutes) {
        String key = getKeyWithWidgetId(PREF_INTERVAL, widgetId);
        sPreferences.edit()
                .putInt(key, intervalMinutes)
                .apply();
    }

    /**
     * After removal, getIntervalMinutes for this widget falls back to the bare key rather than to
     * 0.
     */
    public static void removeIntervalMinutes(int widgetId) {
        String key = getKeyWithWidgetId(PREF_INTERVAL, widgetId);
        sPreferences.edit()
                .remove(key)
                .apply();
    }

    /**
     * Same lookup order as getIntervalMinutes: per-widget key, then bare key, then 0.
     */
    public static long getBaseTimeMillis(int widgetId) {
        String key = getKeyWithWidgetId(PREF_BASE_TIME, widgetId);
        if (sPreferences.contains(key)) {
            return sPreferences.getLong(key, 0);
        }
        return sPreferences.getLong(PREF_BASE_TIME, 0);
    }

    public static void setBaseTimeMillis(int widgetId, long baseTimeMillis) {
        String key = getKeyWithWidgetId(PREF_BASE_TIME, widgetId);
        sPreferences.edit()
                .putLong(key, baseTimeMillis)
                .apply();
    }

    public static void removeBaseTimeMillis(int widgetId) {
        String key = getKeyWithWidgetId(PREF_BASE_TIME, widgetId);
        sPreferences.edit()
                .remove(key)
                .apply();
    }

    /**
     * A result of 0 means no key was found in either place, or the value was cleared to 0.
     */
    public static long getAlarmTimeMillis(int widgetId) {
        String key = getKeyWithWidgetId(PREF_ALARM_TIME, widgetId);
        if (sPreferences.contains(key)) {
            return sPreferences.getLong(key, 0);
        }
        return sPreferences.getLong(PREF_ALARM_TIME, 0);
    }

    public static void setAlarmTimeMillis(int widgetId, long alarmTimeMillis) {
        String key = getKeyWithWidgetId(PREF_ALARM_TIME, widgetId);
        sPreferences.edit()
                .putLong(key, alarmTimeMillis)
                .apply();
    }

    public static void removeAlarmTimeMillis(int widgetId) {
        String key = getKeyWithWidgetId(PREF_ALARM_TIME, widgetId);
        sPreferences.edit()
                .remove(key)
                .apply();
    }

    /**
     * Falls back to Constants.DEFAULT_SNOOZE_LENGTH until a value has been saved.
     */
    public static int getSnoozeInterval() {
        return sPreferences.getInt(PREF_SNOOZE_INTERVAL, Constants.DEFAULT_SNOOZE_LENGTH);
    }

    public static void setSnoozeInterval(int intervalMinutes) {
        sPreferences.edit()
                .putInt(PREF_SNOOZE_INTERVAL, intervalMinutes)
                .apply();
    }

    /**
     * Falls back to Constants.DEFAULT_SILENCE_INTERVAL until a value has been saved.
     */
    public static int getSilenceInterval() {
        return sPreferences.getInt(PREF_SILENCE_INTERVAL, Constants.DEFAULT_SILENCE_INTERVAL);
    }

    public static void setSilenceInterval(int intervalMinutes) {
        sPreferences.edit()
                .putInt(PREF_SILENCE_INTERVAL, intervalMinutes)
                .apply();
    }

    /**
     * Returns null when no ringtone has been saved, so callers must handle null.
     */
    public static String getAlarmRingtoneUri() {
        return sPreferences.getString(PREF_ALARM_RINGTONE_URI, null);
    }

    public static void setAlarmRingtoneUri(String alarmSound) {
        sPreferences.edit()
                .putString(PREF_ALARM_RINGTONE_URI, alarmSound)
                .apply();
    }

    /**
     * Both long-press options default to false.
     */
    public static boolean isLongPressToSnooze() {
        return sPreferences.getBoolean(PREF_LONG_PRESS_TO_SNOOZE, false);
    }

    public static void setLongPressToSnooze(boolean enabled) {
        sPreferences.edit()
                .putBoolean(PREF_LONG_PRESS_TO_SNOOZE, enabled)
                .apply();
    }

    public static boolean isLongPressToStop() {
        return sPreferences.getBoolean(PREF_LONG_PRESS_TO_STOP, false);
    }

    public static void setLongPressToStop(boolean enabled) {
        sPreferences.edit()
                .putBoolean(PREF_LONG_PRESS_TO_STOP, enabled)
                .apply();
    }

    public static boolean isUpdateByMinute() {
        // The stored value is ignored; per-minute updates are always off.
        return false;
    }

    public static void setUpdateByMinute(boolean enabled) {
        sPreferences.edit()
                .putBoolean(PREF_UPDATE_BY_MINUTE, enabled)
                .apply();
    }

    /**
     * Falls back from the per-widget key to the bare key, then to
     * Constants.DEFAULT_BUTTON_1_MINUTE. The two other button getters follow the same pattern with
     * their own defaults.
     */
    public static int getButton1Minute(int widgetId) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_1, widgetId);
        if (sPreferences.contains(key)) {
            return sPreferences.getInt(key, Constants.DEFAULT_BUTTON_1_MINUTE);
        }
        return sPreferences.getInt(PREF_MINUTE_BUTTON_1, Constants.DEFAULT_BUTTON_1_MINUTE);
    }

    public static void setButton1Minute(int widgetId, int formerMinute) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_1, widgetId);
        sPreferences.edit()
                .putInt(key, formerMinute)
                .apply();
    }

    public static void removeButton1Minute(int widgetId) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_1, widgetId);
        sPreferences.edit()
                .remove(key)
                .apply();
    }

    public static int getButton2Minute(int widgetId) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_2, widgetId);
        if (sPreferences.contains(key)) {
            return sPreferences.getInt(key, Constants.DEFAULT_BUTTON_2_MINUTE);
        }
        return sPreferences.getInt(PREF_MINUTE_BUTTON_2, Constants.DEFAULT_BUTTON_2_MINUTE);
    }

    public static void setButton2Minute(int widgetId, int middleMinute) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_2, widgetId);
        sPreferences.edit()
                .putInt(key, middleMinute)
                .apply();
    }

    public static void removeButton2Minute(int widgetId) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_2, widgetId);
        sPreferences.edit()
                .remove(key)
                .apply();
    }

    public static int getButton3Minute(int widgetId) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_3, widgetId);
        if (sPreferences.contains(key)) {
            return sPreferences.getInt(key, Constants.DEFAULT_BUTTON_3_MINUTE);
        }
        return sPreferences.getInt(PREF_MINUTE_BUTTON_3, Constants.DEFAULT_BUTTON_3_MINUTE);
    }

    public static void setButton3Minute(int widgetId, int latterMinute) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_3, widgetId);
        sPreferences.edit()
                .putInt(key, latterMinute)
                .apply();
    }

    public static void removeButton3Minute(int widgetId) {
        String key = getKeyWithWidgetId(PREF_MINUTE_BUTTON_3, widgetId);
        sPreferences.edit()
                .remove(key)
                .apply();
    }

    /**
     * Unlike most flags here, this one defaults to true when unset.
     */
    public static boolean getShowMinus() {
        return sPreferences.getBoolean(PREF_SHOW_MINUS, true);
    }

    public static void setShowMinus(boolean enabled) {
        sPreferences.edit()
                .putBoolean(PREF_SHOW_MINUS, enabled)
                .apply();
    }

    /**
     * Minus mode defaults to false, so a new widget starts out adding minutes.
     */
    public static boolean isMinusMode(int widgetId) {
        String key = getKeyWithWidgetId(PREF_MINUS_MODE, widgetId);
        if (sPreferences.contains(key)) {
            return sPreferences.getBoolean(key, false);
        }
        return sPreferences.getBoolean(PREF_MINUS_MODE, false);
    }

    public static void setMinusMode(int widgetId, boolean enabled) {
        String key = getKeyWithWidgetId(PREF_MINUS_MODE, widgetId);
        sPreferences.edit()
                .putBoolean(key, enabled)
                .apply();
    }

    /**
     * Removing the per-widget key lets isMinusMode fall back to the bare key or to false.
     */
    public static void removeMinusMode(int widgetId) {
        String key = getKeyWithWidgetId(PREF_MINUS_MODE, widgetId);
        sPreferences.edit()
                .remove(key)
                .apply();
    }

    public static void setShowAdvancedSettings(boolean enabled) {
        sPreferences.edit()
                .putBoolean(PREF_SHOW_ADVANCED_SETTINGS, enabled)
                .apply();
    }

    /**
     * Returns true without reading the preference that setShowAdvancedSettings writes.
     */
    public static boolean getShowAdvancedSettings() {
        return true;
    }

    /**
     * For example, base "pref_minus_mode" and widget 12 give "pref_minus_mode_12".
     */
    private static String getKeyWithWidgetId(String key, int widgetId) {
        return key + "_" + widgetId;
    }
}

/*
 * Holds app-wide defaults: snooze and silence lengths in minutes, the minutes for three widget
 * buttons and for two alarm-screen extra buttons, ad unit ids, and a developer-mode switch.
 */
package idv.kaim.quickalarm;

public class Constants {

    public static final String AD_UNIT_ID_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String AD_UNIT_ID_INTERSTITIAL = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";

    public static final boolean DEVELOPER_MODE = false;

    public static final int DEFAULT_SNOOZE_LENGTH = 5;
    public static final int DEFAULT_SILENCE_INTERVAL = 3;
    public static final int DEFAULT_BUTTON_1_MINUTE = 1;
    public static final int DEFAULT_BUTTON_2_MINUTE = 5;
    public static final int DEFAULT_BUTTON_3_MINUTE = 30;

    public static final int DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_1_MINUTE = 5;
    public static final int DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_2_MINUTE = 25;


}

/*
 * Resolves a widget's alarm sound from the URI string stored in PreferenceHelper. An empty or
 * missing value selects the system default alarm sound, and so does a URI for which
 * RingtoneManager returns no Ringtone. getRingtone returns the playable Ringtone, while
 * getRingtoneUri applies the same rules to return only the URI. Each has an overload that builds
 * its own PreferenceHelper, and passing a null helper does the same.
 */
package idv.kaim.quickalarm;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

public class RingtoneUtils {

    private static Ringtone getDefaultRingtone(Context context) {
        return RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    }

    public static Ringtone getRingtone(Context context, int appWidgetId) {
        return getRingtone(context, new PreferenceHelper(context), appWidgetId);
    }

    public static Ringtone getRingtone(Context context, PreferenceHelper helper, int appWidgetId) {
        if (helper == null) helper = new PreferenceHelper(context);
        String alarmUri = helper.getAlarmRingtoneUri(appWidgetId);
        Ringtone ringtone;
        // TextUtils.isEmpty covers both null and empty strings.
        if (TextUtils.isEmpty(alarmUri)) {
            ringtone = getDefaultRingtone(context);
        } else {
            Uri uri = Uri.parse(alarmUri);
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone == null) ringtone = getDefaultRingtone(context);
        }
        return ringtone;
    }

    public static Uri getRingtoneUri(Context context, int appWidgetId) {
        return getRingtoneUri(context, new PreferenceHelper(context), appWidgetId);
    }

    public static Uri getRingtoneUri(Context context, PreferenceHelper helper, int appWidgetId) {
        if (helper == null) helper = new PreferenceHelper(context);
        String alarmUri = helper.getAlarmRingtoneUri(appWidgetId);
        Uri uri;
        if (TextUtils.isEmpty(alarmUri)) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            uri = Uri.parse(alarmUri);
            // The Ringtone is loaded only to check that the URI resolves; it is neither returned
            // nor played.
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        return uri;
    }
}

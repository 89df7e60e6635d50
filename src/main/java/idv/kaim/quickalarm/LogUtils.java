/*
 * Wraps android.util.Log so every message goes out under the single tag "QuickAlarm", with the
 * caller's tag in brackets in front of the message parts joined in order. w and d write only while
 * DEBUG_FLAG is true and return the built string either way. critical forwards to d only when
 * DEBUG_FLAG_CRITICAL is true, and otherwise returns null without logging. Both e overloads always
 * write.
 */
package idv.kaim.quickalarm;

import android.util.Log;

public class LogUtils {

    private static final String APP_TAG = "QuickAlarm";

    public static final boolean DEBUG_FLAG = true;     // non-critical
    public static final boolean DEBUG_FLAG_CRITICAL = false;

    /**
     * Whether to log critical debug info
     *
     * @return if logging is enabled
     */
    public static boolean logCritical() {
        return DEBUG_FLAG_CRITICAL;
    }

    /**
     * Prepends typical tag info for logging
     *
     * @return standardized tag to prepend in all logs
     */
    private static String getCallerTag(String tag) {
        // For example, tag "AlarmActivity" gives "[AlarmActivity] ".
        return "[" + tag + "] ";
    }

    public static String w(String tag, Object... messages) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        // Parts are appended with no separators; for example, ("A", "x=", 3) builds "[A] x=3".
        for (Object msg : messages) {
            builder.append(msg);
        }
        String finalMsg = builder.toString();
        if (DEBUG_FLAG) {
            Log.w(APP_TAG, finalMsg);
        }
        return finalMsg;
    }

    public static String d(String tag, Object... messages) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        for (Object msg : messages) {
            builder.append(msg);
        }
        String finalMsg = builder.toString();
        if (DEBUG_FLAG) {
            Log.d(APP_TAG, finalMsg);
        }
        return finalMsg;
    }

    public static String critical(String tag, Object... messages) {
        if (DEBUG_FLAG_CRITICAL) {
            return d(tag, messages);
        }
        return null;
    }

    public static void e(String tag, Object... messages) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        for (Object msg : messages) {
            builder.append(msg);
        }
        String finalMsg = builder.toString();
        Log.e(APP_TAG, finalMsg);
    }

    /**
     * String concatenation turns a null message into "null", which can happen when AlarmActivity
     * passes e.getMessage().
     */
    public static void e(String tag, String message, Throwable tr) {
        String finalMsg = getCallerTag(tag) + message;
        Log.e(APP_TAG, finalMsg, tr);
    }
}

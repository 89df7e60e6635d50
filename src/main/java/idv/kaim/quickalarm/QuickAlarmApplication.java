/*
 * Clears the provider's cached widget heights on every configuration change, such as rotation, so
 * the next update re-measures padding, then redraws all widgets.
 */
package idv.kaim.quickalarm;

import android.app.Application;
import android.content.res.Configuration;

public class QuickAlarmApplication extends Application {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        QuickAlarmAppWidgetProvider.sWidgetMinHeight = 0;
        QuickAlarmAppWidgetProvider.sWidgetMaxHeight = 0;
        QuickAlarmAppWidgetProvider.updateWidgets(this);
    }
}

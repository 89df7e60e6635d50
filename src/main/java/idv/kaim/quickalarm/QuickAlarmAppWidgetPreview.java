/*
 * Activity that only inflates the app-widget preview layout; it holds no state and handles no
 * input.
 */
package idv.kaim.quickalarm;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class QuickAlarmAppWidgetPreview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_widget_preview);
    }
}

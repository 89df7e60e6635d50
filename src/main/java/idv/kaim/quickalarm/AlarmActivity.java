/*
 * Shows the full-screen alarm for one widget. On creation it wakes and unlocks the screen, clears
 * the widget's fired alarm, plays the widget's ringtone on the alarm stream at the stored volume,
 * and can also vibrate. A main-thread handler runs two timers: one replays the ringtone once it
 * stops by itself, and the other ends the screen after the silence interval, snoozing first if
 * that is configured. Taps or long presses stop the sound, may re-arm the alarm through snooze,
 * and finish the activity. onDestroy then cancels the timers and vibration, restores the volume
 * and releases the wake lock.
 */
package idv.kaim.quickalarm;

import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = AlarmActivity.class.getSimpleName();

    private static final int MILLIS_ONE_MINUTE = 60000;

    private AudioManager mAudioManager;
    private Ringtone mAlarmRingtone;
    private Handler mHandler;
    private PowerManager.WakeLock mWakeLock = null;
    private Vibrator mVibrator;

    private PreferenceHelper mPreferenceHelper;

    private View mPanel;

    private int mWidgetId;

    private int mOriginalVolume;

    private boolean mPlayingRingtone;
    private boolean mVibrating = false;

    /**
     * Uses the snooze length stored for this widget.
     */
    private void snooze() {

        snooze(mPreferenceHelper.getSnoozeInterval(mWidgetId));
    }

    /**
     * Turns minus mode off before adding minutes through QuickAlarmUtils.handleActionPlus, then
     * refreshes the widget to match the new preferences.
     */
    private void snooze(int minutes) {

        if (mPreferenceHelper.isMinusMode(mWidgetId)) {
            mPreferenceHelper.setMinusMode(mWidgetId, false);
        }

        QuickAlarmUtils.handleActionPlus(this, mPreferenceHelper, mWidgetId, minutes);
        QuickAlarmAppWidgetProvider.updateWidget(this, mWidgetId);
    }

    /**
     * The flag makes a second call do nothing. It also skips stop() when the volume was 0 and the
     * ringtone never started.
     */
    private void stopRingtone() {
        if (mPlayingRingtone) {
            mPlayingRingtone = false;
            mAlarmRingtone.stop();
        }
    }

    /**
     * Posted once in onCreate with a delay of the silence interval times 60000 ms; for example, an
     * interval of 3 gives 180000 ms. The isFinishing check stops a late snooze after the user has
     * already dismissed the screen.
     */
    private final Runnable mSnoozeRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isFinishing()) {
                if (mPreferenceHelper.isSnoozeOnTimeoutEnabled(mWidgetId)) {
                    snooze();
                }
                finish();
            }
        }
    };

    /**
     * A non-looping ringtone stops at the end of its sound, so this checks every 1000 ms and
     * replays it while mPlayingRingtone is still true. It posts itself again until the activity is
     * finishing or onDestroy removes it.
     */
    private final Runnable mRepeatRunnable = new Runnable() {

        @Override
        public void run() {

            if (!isFinishing()) {
                if (mPlayingRingtone && !mAlarmRingtone.isPlaying()) {
                    mAlarmRingtone.play();
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Handles a panel tap only in short-press mode, and always handles a mute tap. When
     * long-press-to-stop is on, a mute tap snoozes and only a long press (onLongClick) stops
     * without snoozing; when it is off, a mute tap just stops.
     */
    @Override
    public void onClick(View view) {

        stopRingtone();

        int id = view.getId();

        // Click panel = snooze
        if (id == R.id.panel) {
            snooze();
        } else if (id == R.id.mute) {
            if (mPreferenceHelper.isLongPressToStop(mWidgetId)) {
                snooze();
            }
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.d(TAG, "onCreate");

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired instead of
            // waiting for user activity.
            mWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.FULL_WAKE_LOCK, "QuickAlarm::Alarm");
            // Acquire with a timeout of 10 mins; released in onDestroy
            mWakeLock.acquire(10 * 60 * 1000L);
        }

        Window window = getWindow();
        // Both the window flags and the setTurnScreenOn/setShowWhenLocked calls are set, so the
        // screen lights up and shows above the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        setTurnScreenOn(true);
        setShowWhenLocked(true);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(this, null);

        // Removes the notification that AlarmReceiver posted before starting this screen.
        NotificationUtils.cancel(this);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Saved before any change so onDestroy can put the user's alarm volume back.
        mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        mPreferenceHelper = new PreferenceHelper(this);


        Intent intent = getIntent();
        // AlarmReceiver copies its broadcast extras into this intent. A missing extra falls back
        // to widget id 0.
        mWidgetId = intent.getIntExtra(QuickAlarmAppWidgetProvider.EXTRA_WIDGET_ID, 0);

        // Clears the fired alarm and redraws the widget at once. A later snooze sets a new alarm
        // through handleActionPlus.
        QuickAlarmUtils.handleActionClear(this, mPreferenceHelper, mWidgetId);
        QuickAlarmAppWidgetProvider.updateWidget(this, mWidgetId);

        mHandler = new Handler();

        setContentView(R.layout.activity_alarm);

        // Makes the hardware volume keys change the alarm stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        mPanel = findViewById(R.id.panel);
        if (mPanel != null) {
            // Exactly one panel listener is set, so the panel reacts either to a tap or to a long
            // press.
            if (mPreferenceHelper.isLongPressToSnooze(mWidgetId)) {
                mPanel.setOnLongClickListener(this);
            } else {
                mPanel.setOnClickListener(this);
            }
        }

        View muteBttn = findViewById(R.id.mute);
        if (muteBttn != null) {
            muteBttn.setOnClickListener(this);
            if (mPreferenceHelper.isLongPressToStop(mWidgetId)) {
                muteBttn.setOnLongClickListener(this);
            }
        }

        // Each button reads "+" followed by its stored minutes; for example, a stored 25 shows
        // "+25" and snoozes 25 minutes. These handlers skip stopRingtone, but finish leads to
        // onDestroy, which stops the sound.
        if (mPreferenceHelper.isAlarmScreenExtraButtonsVisible(mWidgetId)) {
            View extraButton1Container = findViewById(R.id.container_extra_button_1);
            View extraButton2Container = findViewById(R.id.container_extra_button_2);

            extraButton1Container.setVisibility(View.VISIBLE);
            extraButton2Container.setVisibility(View.VISIBLE);

            final int minuteButton1 = mPreferenceHelper.getAlarmScreenExtraButton1Minute(mWidgetId);
            final int minuteButton2 = mPreferenceHelper.getAlarmScreenExtraButton2Minute(mWidgetId);

            TextView extraButton1 = findViewById(R.id.extra_button_1);
            TextView extraButton2 = findViewById(R.id.extra_button_2);

            extraButton1.setText("+" + minuteButton1);
            extraButton2.setText("+" + minuteButton2);

            extraButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snooze(minuteButton1);
                    finish();
                }
            });

            extraButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snooze(minuteButton2);
                    finish();
                }
            });
        }


        mAlarmRingtone = RingtoneUtils.getRingtone(this, mPreferenceHelper, mWidgetId);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        mAlarmRingtone.setAudioAttributes(audioAttributes);

        // The saved system volume is the fallback. A volume of 0 means no playback and no replay
        // loop, and mPlayingRingtone stays false.
        int volume = mPreferenceHelper.getVolume(mWidgetId, mOriginalVolume);
        if (volume > 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);

            mAlarmRingtone.play();
            mPlayingRingtone = true;
            // The first replay check waits 3000 ms; after that mRepeatRunnable checks every 1000
            // ms.
            mHandler.postDelayed(mRepeatRunnable, 3000);
        }

        //silence
        mHandler.postDelayed(mSnoozeRunnable, mPreferenceHelper.getSilenceInterval(mWidgetId) * MILLIS_ONE_MINUTE);

        //vibration
        if (mPreferenceHelper.isVibrationEnabled(mWidgetId)) {
            // createWaveform timings alternate off and on, starting with off: 700 off, 900 on, 700
            // off, 300 on. Repeat index 0 loops this 2600 ms cycle until cancel().
            long pattern[] = new long[]{700, 900, 700, 300};
            mVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            mVibrating = true;
        }
    }

    /**
     * Every exit path ends here, so all the cleanup for the sound, vibration, volume and wake lock
     * lives in one place.
     */
    @Override
    protected void onDestroy() {
        LogUtils.d(TAG, "onDestroy");

        mHandler.removeCallbacks(mSnoozeRunnable);
        mHandler.removeCallbacks(mRepeatRunnable);
        if (mVibrating) {
            mVibrator.cancel();
            mVibrating = false;
        }

        stopRingtone();

        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mOriginalVolume, 0);

        // Releasing a lock that its 10-minute timeout has already released throws, so a failure is
        // only logged.
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }

        super.onDestroy();
    }

    /**
     * A panel long press (long-press-to-snooze mode) snoozes. A mute long press
     * (long-press-to-stop mode) only stops. Returning true consumes the event, so onClick does not
     * also fire.
     */
    @Override
    public boolean onLongClick(View view) {

        stopRingtone();

        if (view.getId() == R.id.panel) {
            snooze();
        }

        finish();
        return true;
    }

    @Override
    protected void onPause() {
        LogUtils.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtils.d(TAG, "onResume");

        // Applied on every resume so the system bars are hidden again each time the activity
        // returns to the front.
        mPanel.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // This flag enables immersive sticky mode
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}

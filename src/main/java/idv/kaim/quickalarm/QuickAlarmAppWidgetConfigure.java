/*
 * Lets the user edit the settings of one home-screen alarm widget, keyed by the widget id taken
 * from the launching intent, and also runs an in-app purchase that removes ads. onCreate reads the
 * stored values into the views through findViews. Tapping the floating button runs save(), which
 * writes them back, returns RESULT_OK with the widget id, redraws widgets only when something
 * shown on the widget changed, and finishes. Dragging the volume bar writes straight to the system
 * alarm stream and previews the ringtone, and onPause restores the volume captured at start. On
 * the billing side, connecting queries owned purchases, syncs the stored premium flag, then
 * fetches the product details that the donate dialog and purchase flow need.
 */
package idv.kaim.quickalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so that one onClick handles both the ringtone row and the
 * floating save button.
 */
public class QuickAlarmAppWidgetConfigure extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = QuickAlarmAppWidgetConfigure.class.getSimpleName();

    /**
     * The only product id this screen queries, matches in owned purchases and sells through the
     * donate dialog.
     */
    private static final String SKU_PREMIUM = "premium";
    /**
     * Request code passed to the ringtone picker; onActivityResult does not compare it and handles
     * any OK result that carries a picked URI.
     */
    private static final int REQUEST_SELECT_RINGTONE = 1010;
    private static final int REQUEST_MANAGE_PERMISSION = 37;
    private static final int REQUEST_DONATE = 10;

    /**
     * Key for every per-widget preference read and written here; stays INVALID_APPWIDGET_ID when
     * the intent has no extras.
     */
    private int mAppWidgetId;
    private PreferenceHelper mPreferenceHelper;
    /**
     * Kept in step with mRingtoneUri: onCreate and onActivityResult replace both together, and
     * save() persists only the URI.
     */
    private Ringtone mRingtone;
    private Uri mRingtoneUri;

    private AudioManager mAudioManager;
    /**
     * Alarm stream volume captured in onCreate before the seek bar can change it. onPause writes
     * it back, and it is also the default passed to getVolume when a widget has no stored volume.
     */
    private int mOriginalVolume;

    private TextView mTextRingtone;
    private EditText mTextSilenceAfter;
    private EditText mTextSnoozeLength;
    private SwitchCompat mSwitchLongPress;
    private SwitchCompat mSwitchLongPressToStop;
    private SwitchCompat mSwitchSnoozeOnTimeout;
    private SwitchCompat mSwitchVibrate;
    private AppCompatSeekBar mSeekBarVolume;
    private SwitchCompat mSwitchUpdateByMinute;
    private SwitchCompat mSwitchShowButton2;
    private SwitchCompat mSwitchShowButton3;
    private EditText mTextButton1;
    private EditText mTextButton2;
    private EditText mTextButton3;

    private SwitchCompat mSwitchShowMinus;
    private View mContainerShowMinus;
    private View mContainerButton1;
    private View mContainerButton2;
    private View mContainerButton3;

    private SwitchCompat mSwitchAlarmScreenButtons;
    private EditText mTextAlarmScreenButton1;
    private EditText mTextAlarmScreenButton2;

    private FloatingActionButton mFab;
    private AdView mAdView;
    private Handler mHandler;

    private BillingClient mBillingClient;
    private SkuDetails mPremiumSkuDetails;
    /**
     * Counts reconnect attempts after a billing disconnect, capped at three; the shown code never
     * resets it.
     */
    private int mBillingConnectionRetryTimes = 0;

    /**
     * Opens the system overlay-permission screen for this package on API 28 and later.
     * onActivityResult re-checks the permission under REQUEST_MANAGE_PERMISSION. Both permission
     * snackbars use this listener as their action.
     */
    private final View.OnClickListener mOnSettingsClickListener = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.P)
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                        "package:" + QuickAlarmAppWidgetConfigure.this.getPackageName()));
                startActivityForResult(intent, REQUEST_MANAGE_PERMISSION);
            }
        }
    };

    /**
     * Posted with a delay by previewRingtone to end the preview. stopRingtone removes it, so only
     * the most recent preview's timer is ever pending.
     */
    private final Runnable mRingtonePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the stop once the activity is finishing; onPause has already stopped playback
            // by then.
            if (!isFinishing()) {
                stopRingtone();
            }
        }
    };

    /**
     * Posted through mHandler from billing callbacks, so the ad layout and menu change run on the
     * thread that created the handler in onCreate.
     */
    private final Runnable mUpdatePremiumRunnable = new Runnable() {
        @Override
        public void run() {
            updateAdViewVisibility();
            // Update donate menu item
            QuickAlarmAppWidgetConfigure.this.invalidateOptionsMenu();
        }
    };

    /**
     * Receives the outcome of a purchase flow started by startDonate. It walks the returned
     * purchases and stops at the first one handlePurchase accepts as a completed premium purchase.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            LogUtils.d(TAG, "onPurchasesUpdated: ", billingResult.getResponseCode());
            int responseCode = billingResult.getResponseCode();
            // A null list with an OK code is treated like any other non-OK case and only logged.
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (handlePurchase(purchase)) {
                        break;
                    }
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                LogUtils.d(TAG, "Purchase canceled");
            } else {
                LogUtils.w(TAG, "Unknown error");
            }
        }
    };

    /**
     * Connection callbacks for the billing client. A successful setup starts the chain query
     * purchases, then sync the premium flag, then fetch product details.
     */
    private final BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            LogUtils.d(TAG, "onBillingServiceDisconnected");
            // Retry the connection up to 3 times
            if (mBillingConnectionRetryTimes < 3) {
                mBillingConnectionRetryTimes++;
                // Passes this same listener, so each retry lands here again and counts toward the
                // cap of three.
                mBillingClient.startConnection(this);
            }
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            LogUtils.d(TAG, "onBillingSetupFinished: ", billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, mPurchasesResponseListener);
            }
        }
    };

    /**
     * Logs the result of acknowledging a purchase. On failure it shows a toast through mHandler;
     * the premium flag set in handlePurchase is left as it is.
     */
    private final AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener =
            new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            LogUtils.d(TAG, "onAcknowledgePurchaseResponse: " + responseCode);
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QuickAlarmAppWidgetConfigure.this,
                                R.string.toast_payment_incomplete, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Reconciles the stored premium flag with the owned in-app purchases in both directions. An
     * empty list counts as no premium purchase and clears a stored flag. The result code is not
     * consulted here.
     */
    private final PurchasesResponseListener mPurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
            boolean hasPremium = false;
            for (Purchase purchase : list) {
                // getSkus returns the product ids on the purchase, so one purchase carrying
                // "premium" is enough to set hasPremium.
                if (purchase.getSkus().contains(SKU_PREMIUM)) {
                    hasPremium = true;
                    break;
                }
            }
            LogUtils.d(TAG, "hasPremium: ", hasPremium);
            // Writes the flag only when it differs from the stored value. Either way the UI
            // refresh below is posted.
            if (mPreferenceHelper.isPremiumEnabled() && !hasPremium) {
                mPreferenceHelper.setPremiumEnabled(false);
                LogUtils.d(TAG, "Not upgraded");
            } else if (!mPreferenceHelper.isPremiumEnabled() && hasPremium){
                mPreferenceHelper.setPremiumEnabled(true);
                LogUtils.d(TAG, "Upgraded");
            }
            mHandler.post(mUpdatePremiumRunnable);

            // Product details are fetched only after this query returns. Until then
            // mPremiumSkuDetails is null, so the dialog shows no price and startDonate shows a
            // toast.
            getSkuDetails();
        }
    };

    /**
     * On API 28 and later, shows a snackbar that stays up until dismissed, with a Settings action,
     * when the app may not draw overlays. Earlier versions show nothing.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean canDrawOverlays = Settings.canDrawOverlays(QuickAlarmAppWidgetConfigure.this);
            if (!canDrawOverlays) {
                showSnackbar(R.string.permission_rationale, R.string.settings,
                        mOnSettingsClickListener);
            }
        }
    }

    /**
     * Binds each view and fills it from the preferences of mAppWidgetId. Needs mPreferenceHelper,
     * mRingtone, mAudioManager and mOriginalVolume to be set first, which is why onCreate calls it
     * after those.
     */
    private void findViews() {
        // Ringtone
        View containerRingtone = findViewById(R.id.container_ringtone);
        if (containerRingtone != null) {
            containerRingtone.setOnClickListener(this);
        }
        mTextRingtone = findViewById(R.id.value_ringtone);
        mTextRingtone.setText(mRingtone.getTitle(this));

        // Silence after
        mTextSilenceAfter = findViewById(R.id.value_silence_after);
        int silenceInterval = mPreferenceHelper.getSilenceInterval(mAppWidgetId);
        String silenceIntervalString = String.valueOf(silenceInterval);
        mTextSilenceAfter.setText(silenceIntervalString);
        // Moves the cursor to the end of the prefilled number, so typing appends to it.
        mTextSilenceAfter.setSelection(silenceIntervalString.length());

        // Snooze length
        mTextSnoozeLength = findViewById(R.id.value_snooze_length);
        int snoozeInterval = mPreferenceHelper.getSnoozeInterval(mAppWidgetId);
        String snoozeIntervalString = String.valueOf(snoozeInterval);
        mTextSnoozeLength.setText(snoozeIntervalString);
        mTextSnoozeLength.setSelection(snoozeIntervalString.length());

        // Long press
        mSwitchLongPress = findViewById(R.id.switch_long_press);
        boolean longPress = mPreferenceHelper.isLongPressToSnooze(mAppWidgetId);
        mSwitchLongPress.setChecked(longPress);

        // Long press to stop alarm
        mSwitchLongPressToStop = findViewById(R.id.switch_long_press_to_stop);
        boolean longPressToStopAlarm = mPreferenceHelper.isLongPressToStop(mAppWidgetId);
        mSwitchLongPressToStop.setChecked(longPressToStopAlarm);

        // Update by minute
        mSwitchUpdateByMinute = findViewById(R.id.switch_update_by_minute);
        // Update-by-minute takes no widget id; it is one setting shared by all widgets.
        boolean updateByMinute = mPreferenceHelper.isUpdateByMinute();
        mSwitchUpdateByMinute.setChecked(updateByMinute);

        mContainerButton1 = findViewById(R.id.container_button_1);
        mContainerButton2 = findViewById(R.id.container_button_2);
        mContainerButton3 = findViewById(R.id.container_button_3);
        mTextButton1 = findViewById(R.id.value_button_1);
        mTextButton2 = findViewById(R.id.value_button_2);
        mTextButton3 = findViewById(R.id.value_button_3);
        mTextButton1.setText(String.valueOf(mPreferenceHelper.getButton1Minute(mAppWidgetId)));
        mTextButton2.setText(String.valueOf(mPreferenceHelper.getButton2Minute(mAppWidgetId)));
        mTextButton3.setText(String.valueOf(mPreferenceHelper.getButton3Minute(mAppWidgetId)));

        mContainerShowMinus = findViewById(R.id.container_show_minus);
        mSwitchShowMinus = findViewById(R.id.switch_show_minus);
        mSwitchShowMinus.setChecked(mPreferenceHelper.getShowMinus(mAppWidgetId));

        mSwitchShowButton2 = findViewById(R.id.switch_button_2_visibility);
        final boolean isButton2Visible = mPreferenceHelper.isButton2Visible(mAppWidgetId);
        mSwitchShowButton2.setChecked(isButton2Visible);
        // Each extra button's minute field is enabled only while its visibility switch is on. The
        // listeners below keep that true as the switch changes.
        mTextButton2.setEnabled(isButton2Visible);

        mSwitchShowButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mTextButton2.setEnabled(isChecked);
            }
        });

        mSwitchShowButton3 = findViewById(R.id.switch_button_3_visibility);
        final boolean isButton3Visible = mPreferenceHelper.isButton3Visible(mAppWidgetId);
        mSwitchShowButton3.setChecked(isButton3Visible);
        mTextButton3.setEnabled(isButton3Visible);
        mSwitchShowButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mTextButton3.setEnabled(isChecked);
            }
        });

        mSwitchSnoozeOnTimeout = findViewById(R.id.switch_snooze_on_timeout);
        mSwitchSnoozeOnTimeout.setChecked(mPreferenceHelper.isSnoozeOnTimeoutEnabled(mAppWidgetId));

        mSwitchVibrate = findViewById(R.id.switch_vibrate);
        mSwitchVibrate.setChecked(mPreferenceHelper.isVibrationEnabled(mAppWidgetId));

        mSeekBarVolume = findViewById(R.id.seekbar_volume);
        // The bar's range is 0 to the alarm stream maximum. Its start position is the stored
        // per-widget volume, or the current system alarm volume when none is stored.
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        mSeekBarVolume.setMax(maxVolume);
        int volume = mPreferenceHelper.getVolume(mAppWidgetId, mOriginalVolume);
        mSeekBarVolume.setProgress(volume);
        mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress called from code also reports here with fromUser false, so only real
                // drags change the system volume or play a preview.
                if (fromUser) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0 /* No flag */);
                    // A drag to zero stops any preview. Any other value restarts the preview,
                    // which gives a fresh 3.7-second window at the new volume.
                    if (progress == 0) {
                        stopRingtone();
                    } else {
                        previewRingtone();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mSwitchAlarmScreenButtons = findViewById(R.id.switch_as_ex_button_visibility);
        boolean visible = mPreferenceHelper.isAlarmScreenExtraButtonsVisible(mAppWidgetId);
        // setChecked runs before the listener is attached. Otherwise the listener could fire while
        // the two alarm-screen text fields it touches are still unassigned.
        mSwitchAlarmScreenButtons.setChecked(visible);
        mSwitchAlarmScreenButtons.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mTextAlarmScreenButton1.setEnabled(isChecked);
                        mTextAlarmScreenButton2.setEnabled(isChecked);
                    }
                });
        mTextAlarmScreenButton1 = findViewById(R.id.value_as_ex_button_1);
        int minute = mPreferenceHelper.getAlarmScreenExtraButton1Minute(mAppWidgetId);
        mTextAlarmScreenButton1.setText(String.valueOf(minute));
        mTextAlarmScreenButton1.setEnabled(visible);
        mTextAlarmScreenButton2 = findViewById(R.id.value_as_ex_button_2);
        int minute2 = mPreferenceHelper.getAlarmScreenExtraButton2Minute(mAppWidgetId);
        mTextAlarmScreenButton2.setText(String.valueOf(minute2));
        mTextAlarmScreenButton2.setEnabled(visible);

        mFab = findViewById(R.id.fab);
        if (mFab != null) {
            mFab.setOnClickListener(this);
        }

        // Initializes the ads library before the banner loads; the completion callback does
        // nothing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.ad);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Reads mFab's layout params, so it relies on mFab having been found above.
            updateAdViewVisibility();
        }

        // Gives focus to the ringtone row instead of the first number field. Together with the
        // hidden soft-input mode, the keyboard does not open on entry.
        View focus = findViewById(R.id.container_ringtone);
        if (focus != null) {
            focus.requestFocus();
        }
    }

    /**
     * Requests details for the single premium product and keeps the first entry returned. On an
     * empty or null list mPremiumSkuDetails keeps its previous value, which is null until a query
     * succeeds.
     */
    private void getSkuDetails() {
        LogUtils.d(TAG, "getSkuDetails");
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_PREMIUM);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        LogUtils.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode());
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            mPremiumSkuDetails = skuDetailsList.get(0);
                        }
                    }
                });
    }

    /**
     * Returns true only for a purchase that includes the premium product and is in the PURCHASED
     * state. Pending or other purchases return false, so onPurchasesUpdated moves on to the next
     * one.
     */
    private boolean handlePurchase(Purchase purchase) {
        // Check if user purchases Premium
        if (purchase.getSkus().contains(SKU_PREMIUM) &&
                purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {
                LogUtils.d(TAG, "Acknowledge purchase");
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement is sent only when the purchase is not yet acknowledged. Premium
                // is granted below without waiting for its response.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        mAcknowledgePurchaseResponseListener);
            }

            LogUtils.d(TAG, "Complete upgrade");
            mPreferenceHelper.setPremiumEnabled(true);
            mHandler.post(mUpdatePremiumRunnable);
            return true;
        }
        return false;
    }

    /**
     * Stops any current playback and its pending stop timer before playing. Repeated calls from a
     * drag therefore restart the ringtone and push the stop back to 3.7 seconds after the last
     * call.
     */
    private void previewRingtone() {
        stopRingtone();
        mRingtone.play();
        // Stop the ringtone after 3.7 seconds
        mHandler.postDelayed(mRingtonePreviewRunnable, 3700);
    }

    /**
     * Writes every field to the preferences of mAppWidgetId, sets the activity result and
     * finishes. Ringtone, long press, silence and snooze are written every time; the rest are
     * written only when they differ from the stored value.
     */
    private void save() {
        LogUtils.d(TAG, "Save preferences");

        // Becomes true only for settings drawn on the widget: update-by-minute, the three button
        // minutes, the minus option and button visibility. Ringtone, silence, snooze, vibration,
        // volume and alarm-screen settings do not trigger a widget redraw.
        boolean needUpdate = false;
        int value;
        CharSequence textValue;
        boolean doSave;

        mPreferenceHelper.setAlarmRingtoneUri(mAppWidgetId, mRingtoneUri.toString());

        mPreferenceHelper.setLongPressToSnooze(mAppWidgetId, mSwitchLongPress.isChecked());

        mPreferenceHelper.setLongPressToStop(mAppWidgetId, mSwitchLongPressToStop.isChecked());

        textValue = mTextSilenceAfter.getText();
        // An empty field or zero falls back to the default. For example, "" or "0" store
        // DEFAULT_SILENCE_INTERVAL, and "5" stores 5.
        value = TextUtils.isEmpty(textValue) ? Constants.DEFAULT_SILENCE_INTERVAL
                : Integer.parseInt(textValue.toString());
        if (value == 0) {
            value = Constants.DEFAULT_SILENCE_INTERVAL;
        }
        mPreferenceHelper.setSilenceInterval(mAppWidgetId, value);

        textValue = mTextSnoozeLength.getText();
        value = TextUtils.isEmpty(textValue) ? Constants.DEFAULT_SNOOZE_LENGTH
                : Integer.parseInt(textValue.toString());
        if (value == 0) {
            value = Constants.DEFAULT_SNOOZE_LENGTH;
        }
        mPreferenceHelper.setSnoozeInterval(mAppWidgetId, value);

        // Update by minute (universal)
        boolean canUpdateByMinute = mSwitchUpdateByMinute.isChecked();
        // Compared against the shared setting, not a per-widget one, since this option has no
        // widget id.
        if (canUpdateByMinute != mPreferenceHelper.isUpdateByMinute()) {
            mPreferenceHelper.setUpdateByMinute(canUpdateByMinute);
            needUpdate = true;
        }

        // Button1, 2, 3
        textValue = mTextButton1.getText();
        value = TextUtils.isEmpty(textValue) ? Constants.DEFAULT_BUTTON_1_MINUTE
                : Integer.parseInt(textValue.toString());
        // Caps the widget button minute at 900 and replaces zero with the default. For example,
        // "1200" becomes 900, "0" becomes DEFAULT_BUTTON_1_MINUTE, and "45" stays 45.
        value = value > 900 ? 900 : value == 0 ? Constants.DEFAULT_BUTTON_1_MINUTE : value;
        if (value != mPreferenceHelper.getButton1Minute(mAppWidgetId)) {
            needUpdate = true;
            mPreferenceHelper.setButton1Minute(mAppWidgetId, value);
        }
        textValue = mTextButton2.getText();
        value = TextUtils.isEmpty(textValue) ? Constants.DEFAULT_BUTTON_2_MINUTE
                : Integer.parseInt(textValue.toString());
        value = value > 900 ? 900 : value == 0 ? Constants.DEFAULT_BUTTON_2_MINUTE : value;
        if (value != mPreferenceHelper.getButton2Minute(mAppWidgetId)) {
            needUpdate = true;
            mPreferenceHelper.setButton2Minute(mAppWidgetId, value);
        }
        textValue = mTextButton3.getText();
        value = TextUtils.isEmpty(textValue) ? Constants.DEFAULT_BUTTON_3_MINUTE
                : Integer.parseInt(textValue.toString());
        value = value > 900 ? 900 : value == 0 ? Constants.DEFAULT_BUTTON_3_MINUTE : value;
        if (value != mPreferenceHelper.getButton3Minute(mAppWidgetId)) {
            needUpdate = true;
            mPreferenceHelper.setButton3Minute(mAppWidgetId, value);
        }

        // Minus
        doSave = mSwitchShowMinus.isChecked();
        if (doSave != mPreferenceHelper.getShowMinus(mAppWidgetId)) {
            needUpdate = true;
            mPreferenceHelper.setShowMinus(mAppWidgetId, doSave);
        }

        // Button2 visibility or Button3 visibility
        doSave = mSwitchShowButton2.isChecked();
        if (doSave != mPreferenceHelper.isButton2Visible(mAppWidgetId)) {
            mPreferenceHelper.setButton2Visible(mAppWidgetId, doSave);
            needUpdate = true;
        }
        doSave = mSwitchShowButton3.isChecked();
        if (doSave != mPreferenceHelper.isButton3Visible(mAppWidgetId)) {
            mPreferenceHelper.setButton3Visible(mAppWidgetId, doSave);
            needUpdate = true;
        }

        // Snooze when timeout
        doSave = mSwitchSnoozeOnTimeout.isChecked();
        // Snooze-on-timeout, vibration, volume and the alarm-screen settings change only the alarm
        // behaviour, so they never set needUpdate.
        if (doSave != mPreferenceHelper.isSnoozeOnTimeoutEnabled(mAppWidgetId)) {
            mPreferenceHelper.setSnoozeOnTimeoutEnabled(mAppWidgetId, doSave);
        }

        // Vibrate
        doSave = mSwitchVibrate.isChecked();
        if (doSave != mPreferenceHelper.isVibrationEnabled(mAppWidgetId)) {
            mPreferenceHelper.setVibrationEnabled(mAppWidgetId, doSave);
        }

        // Maximum volume
        int progress = mSeekBarVolume.getProgress();
        // Uses the same default as findViews. An untouched bar for a widget with no stored volume
        // therefore matches, and nothing is written.
        if (progress != mPreferenceHelper.getVolume(mAppWidgetId, mOriginalVolume)) {
            mPreferenceHelper.setVolume(mAppWidgetId, progress);
        }

        // Alarm screen buttons visibility
        doSave = mSwitchAlarmScreenButtons.isChecked();
        if (doSave != mPreferenceHelper.isAlarmScreenExtraButtonsVisible(mAppWidgetId)) {
            mPreferenceHelper.setAlarmScreenExtraButtonsVisible(mAppWidgetId, doSave);
        }

        // Alarm screen buttons minute, at most 90
        textValue = mTextAlarmScreenButton1.getText();
        value = TextUtils.isEmpty(textValue) ? Constants.DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_1_MINUTE
                : Integer.parseInt(textValue.toString());
        // Alarm-screen buttons are capped at 90 and fall back to the default for zero or less. For
        // example, "120" becomes 90 and "0" becomes DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_1_MINUTE.
        value = value > 90 ? 90 : value <= 0 ?
                Constants.DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_1_MINUTE : value;
        if (value != mPreferenceHelper.getAlarmScreenExtraButton1Minute(mAppWidgetId)) {
            mPreferenceHelper.setAlarmScreenExtraButton1Minute(mAppWidgetId, value);
        }
        textValue = mTextAlarmScreenButton2.getText();
        value = TextUtils.isEmpty(textValue) ? Constants.DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_2_MINUTE
                : Integer.parseInt(textValue.toString());
        value = value > 90 ? 90 : value <= 0 ?
                Constants.DEFAULT_ALARM_SCREEN_EXTRA_BUTTON_2_MINUTE : value;
        if (value != mPreferenceHelper.getAlarmScreenExtraButton2Minute(mAppWidgetId)) {
            mPreferenceHelper.setAlarmScreenExtraButton2Minute(mAppWidgetId, value);
        }

        // Under the app-widget configuration contract, the host places the widget only when it
        // gets RESULT_OK with this id. Leaving any other way keeps the default RESULT_CANCELED.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(Activity.RESULT_OK, resultValue);

        if (needUpdate) {
            // Redraws the widgets only when a widget-visible value changed. The preferences are
            // already written at this point.
            QuickAlarmAppWidgetProvider.updateWidgets(this);
        }
        finish();
    }

    private void showDonateDialog() {
        // The fragment reads the product details from this activity when it builds its dialog. The
        // dialog's OK button calls startDonate.
        new DonateDialogFragment().show(getSupportFragmentManager(), "donate");
    }

    private void showSnackbar(@StringRes int message, @StringRes int action,
                              @Nullable final View.OnClickListener listener) {
        // LENGTH_INDEFINITE keeps the message up until its action is tapped or it is dismissed; a
        // null listener still shows the action text.
        Snackbar.make(findViewById(android.R.id.content), getString(message),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(action), listener).show();
    }

    /**
     * Starts the purchase flow for the premium product when its details have been fetched, and
     * shows a toast otherwise. The outcome comes later through mPurchasesUpdatedListener, not from
     * the result logged here.
     */
    private void startDonate() {
        if (mPremiumSkuDetails == null) {
            Toast.makeText(this, R.string.toast_no_sku_details, Toast.LENGTH_SHORT).show();
        } else {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mPremiumSkuDetails)
                    .build();
            BillingResult result = mBillingClient.launchBillingFlow(this, flowParams);
            int responseCode = result.getResponseCode();
            LogUtils.d(TAG, "startDonate: " + responseCode);
        }
    }

    private void stopRingtone() {
        // Removes the pending stop first, so a stale timer cannot cut short a preview started
        // later.
        mHandler.removeCallbacks(mRingtonePreviewRunnable);
        if (mRingtone.isPlaying()) {
            mRingtone.stop();
        }
    }

    /**
     * When premium is on, hides the banner and pins the floating button to the bottom. Otherwise
     * it shows the banner and places the button above it. Removing the opposite rule first keeps
     * the two positions from both applying.
     */
    private void updateAdViewVisibility() {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mFab.getLayoutParams();
        if (mPreferenceHelper.isPremiumEnabled()) {
            mAdView.setVisibility(View.GONE);
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ABOVE, R.id.ad);
        }
    }

    /**
     * Shows or hides the three widget-button rows and the minus row together, using the stored
     * advanced-settings flag.
     */
    private void updateAdvancedSettingsVisibility() {
        boolean show = mPreferenceHelper.getShowAdvancedSettings();
        int visibility = show ? View.VISIBLE : View.GONE;
        mContainerButton1.setVisibility(visibility);
        mContainerButton2.setVisibility(visibility);
        mContainerButton3.setVisibility(visibility);
        mContainerShowMinus.setVisibility(visibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result that carries a picked URI replaces the ringtone, whatever the request
        // code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                mRingtoneUri = uri;
                // Update ringtone
                mRingtone = RingtoneManager.getRingtone(this, mRingtoneUri);
                // Alarm usage makes preview playback follow the alarm stream, which is the stream
                // the volume bar changes.
                mRingtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mTextRingtone.setText(mRingtone.getTitle(this));
            }
        }
        // After returning from the overlay settings screen, checks again. A refusal shows a second
        // snackbar with the same Settings action, and a grant redraws the widgets.
        if (requestCode == REQUEST_MANAGE_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                boolean canDrawOverlays = Settings.canDrawOverlays(QuickAlarmAppWidgetConfigure.this);
                if (!canDrawOverlays) {
                    showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                            mOnSettingsClickListener);
                } else {
                    QuickAlarmAppWidgetProvider.updateWidgets(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the ringtone row and the floating button only; any other view id does nothing.
        switch (v.getId()) {
            case R.id.container_ringtone: {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                // Existing URI must be non-null to show currently selected ringtone
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mRingtoneUri);
                // Leaves out the Silent entry, so a pick always returns a playable ringtone URI.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(intent, REQUEST_SELECT_RINGTONE);
                break;
            }
            case R.id.fab: {
                save();
                break;
            }
        }
    }

    /**
     * Order matters here: the preferences and widget id come first, then the ringtone, handler and
     * audio state that findViews reads, then the layout and views, and last the billing client,
     * whose callbacks touch the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard closed when the screen opens, even though the first visible fields
        // are editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mPreferenceHelper = new PreferenceHelper(this);
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing id key falls back to INVALID_APPWIDGET_ID, the same value set just above.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            LogUtils.d(TAG, "Widget ID: ", mAppWidgetId);
        }

        mRingtoneUri = RingtoneUtils.getRingtoneUri(this, mPreferenceHelper, mAppWidgetId);
        mRingtone = RingtoneManager.getRingtone(this, mRingtoneUri);
        mRingtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate. Posts from billing callbacks and ringtone timers therefore run
        // there.
        mHandler = new Handler();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured before findViews attaches the volume listener, so it holds the system value
        // from before any preview.
        mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        setContentView(R.layout.activity_quick_alarm_configure);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViews();

        // Build current billing client instance
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Start the connection after initializing the billing client
        mBillingClient.startConnection(mBillingClientStateListener);

        // Show a Snackbar if the overlay permission is not granted
        checkPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_quick_alarm_configure, menu);
        // Returning true shows the inflated menu. Its donate and advanced items are then adjusted
        // in onPrepareOptionsMenu.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The ad view may be absent from the layout, so each ad lifecycle call is guarded for
        // null.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set to false only for items not handled below, so those go to the superclass.
        boolean handled = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation finishes without saving, so the result stays RESULT_CANCELED and
            // nothing is written.
            finish();
        } else if (id == R.id.action_donate) {
            showDonateDialog();
        } else if (id == R.id.action_show_advanced_settings) {
            // Flips the checkable item by hand and stores the new state before updating which rows
            // are visible.
            boolean updated = !item.isChecked();
            item.setChecked(updated);
            mPreferenceHelper.setShowAdvancedSettings(updated);
            updateAdvancedSettingsVisibility();
        } else {
            handled = false;
        }

        return !handled ? super.onOptionsItemSelected(item) : handled;
    }

    @Override
    protected void onPause() {
        // Stops any preview and puts back the alarm volume from onCreate. The dragged value
        // survives only in preferences, and only after a save.
        stopRingtone();
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mOriginalVolume, 0 /* No flag */);
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The donate item is shown only to non-premium users. mUpdatePremiumRunnable re-runs this
        // through invalidateOptionsMenu whenever the flag changes.
        menu.findItem(R.id.action_donate).setVisible(!mPreferenceHelper.isPremiumEnabled());
        // Hide the "Show advanced settings" item
        menu.findItem(R.id.action_show_advanced_settings).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the banner paused in onPause when the layout contains one.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Static, as DialogFragment needs in order to be re-created by the fragment manager. It
     * reaches the activity through getActivity.
     */
    public static class DonateDialogFragment extends DialogFragment {

        /**
         * Builds the message from the activity's product details as they are when the dialog is
         * created. The message shows the price when the details are loaded and a no-price message
         * otherwise. OK starts the purchase flow through the activity.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final QuickAlarmAppWidgetConfigure activity =
                    (QuickAlarmAppWidgetConfigure) getActivity();
            String message = activity.mPremiumSkuDetails == null ?
                    getString(R.string.donate_message_no_price, getString(android.R.string.ok)) :
                    getString(R.string.donate_message, activity.mPremiumSkuDetails.getPrice(),
                            getString(android.R.string.ok));

            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.donate)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startDonate();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

    }

}

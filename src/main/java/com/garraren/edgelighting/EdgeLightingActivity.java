/*
 * Main settings screen for edge lighting. One change listener, this activity, serves the
 * preference views and tells their rows apart by key: the permission rows open system settings,
 * the master switch leads the user through missing permissions or sends a demo notification, and
 * size and colour changes show a preview through EdgeLightingWindow. On each resume the permission
 * rows are checked against the real grants, and a rating prompt may be shown. Views are looked up
 * and wired in onStart, after onCreate has set the layout.
 */
package com.garraren.edgelighting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.ColorPickerPreferenceView;
import com.garraren.viewpreference.PreferenceItemView;
import com.garraren.viewpreference.SeekPreferenceView;
import com.garraren.viewpreference.SwitchPreferenceView;

public class EdgeLightingActivity extends AppCompatActivity implements PreferenceItemView.OnPreferenceChangeListener {

    private static final String TAG = EdgeLightingActivity.class.getSimpleName();

    private SeekPreferenceView roundedCornerPreferenceView;
    private SeekPreferenceView lightingSizePreferenceView;
    private SwitchPreferenceView masterSwitchPreferenceView;
    private SwitchPreferenceView showOnTopPreferenceView;
    private SwitchPreferenceView accessNotificationPreferenceView;
    private View advancedSettingsPreferenceView;
    private SwitchPreferenceView blockHeadsUpNotificationPreferenceView;
    private ColorPickerPreferenceView lightingColorPreferenceView;
    private ColorPickerPreferenceView lightingMixedColorPreferenceView;
    private Handler handler = new Handler();

    /**
     * Accepts 1 to 50 inclusive: 50 passes, while 0 and 51 fail.
     */
    private boolean isValidSize(int size) {
        return size > 0 && size <= 50;
    }

    /**
     * The threshold grows by 1000 with each prompt shown. With key_rate_cnt at 0 any count passes,
     * after one prompt it takes 1000 notifications, and after two it takes 2000. Once past the
     * threshold, each resume has a one-in-six chance.
     */
    private void maybeShowRatingPrompt() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        int baseCnt = sp.getInt("key_rate_cnt", 0);
        int minCount = baseCnt * 1000;

        int count = EdgeLightingUtil.getNotificationCount(this);
        if (count >= minCount) {
            // One chance in six: a whole number from 0 to 5.
            int rand = (int) (Math.random() * 6);
            if (rand == 5) {
                SharedPreferences.Editor spEdit = sp.edit();
                spEdit.putInt("key_rate_cnt", baseCnt + 1);
                EdgeLightingUtil.showRateDialog(this);
                spEdit.apply();
            }
        }
    }

    private void bindViews() {
        masterSwitchPreferenceView = findViewById(R.id.id_master_switch);
        showOnTopPreferenceView = findViewById(R.id.id_show_on_top);
        accessNotificationPreferenceView = findViewById(R.id.id_access_notification);
        roundedCornerPreferenceView = findViewById(R.id.id_rounded_corner_size);
        lightingSizePreferenceView = findViewById(R.id.id_lighting_size);
        lightingColorPreferenceView = findViewById(R.id.id_lighting_color);
        lightingMixedColorPreferenceView = findViewById(R.id.id_lighting_mixed_color);
        advancedSettingsPreferenceView = findViewById(R.id.id_advanced_setting);
        blockHeadsUpNotificationPreferenceView = findViewById(R.id.id_block_heads_up_notification);

        masterSwitchPreferenceView.setTitle(R.string.title_master_switch);
        showOnTopPreferenceView.setTitle(R.string.title_show_on_top);
        accessNotificationPreferenceView.setTitle(R.string.title_access_notification);
        lightingColorPreferenceView.setTitle(R.string.title_lighting_color);
        lightingColorPreferenceView.setSummary(R.string.summary_lighting_color);
        lightingMixedColorPreferenceView.setTitle(R.string.title_lighting_mixed_color);
        lightingMixedColorPreferenceView.setSummary(R.string.summary_lighting_mixed_color);

        masterSwitchPreferenceView.setOnPreferenceChangeListener(this);
        showOnTopPreferenceView.setOnPreferenceChangeListener(this);
        accessNotificationPreferenceView.setOnPreferenceChangeListener(this);
        roundedCornerPreferenceView.setOnPreferenceChangeListener(this);
        lightingSizePreferenceView.setOnPreferenceChangeListener(this);
        lightingColorPreferenceView.setOnPreferenceChangeListener(this);
        lightingMixedColorPreferenceView.setOnPreferenceChangeListener(this);
        // The entry is the layout's advanced-settings fold card: a click opens the per-app screen.
        advancedSettingsPreferenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), AppSpecificSettingActivity.class));
            }
        });
        blockHeadsUpNotificationPreferenceView.setOnPreferenceChangeListener(this);
    }

    /**
     * Unchecks the master switch when either permission is missing but never checks it, so when
     * both are granted it stays as it was.
     */
    private void refreshSwitchStates() {
        boolean needDisableMasterSwitch = false;

        if (EdgeLightingUtil.isNotificationListenerEnabled(getApplicationContext())) {
            accessNotificationPreferenceView.setChecked(true);
        } else {
            needDisableMasterSwitch = true;
            accessNotificationPreferenceView.setChecked(false);
        }

        if (EdgeLightingUtil.canDrawOverlays(getApplicationContext())) {
            showOnTopPreferenceView.setChecked(true);
        } else {
            showOnTopPreferenceView.setChecked(false);
            needDisableMasterSwitch = true;
        }

        if (needDisableMasterSwitch) {
            masterSwitchPreferenceView.setChecked(false);
        }
    }

    /**
     * Returns true for the master switch, accepted sizes, colours and the heads-up row. It returns
     * false for an empty key, the two permission rows, rejected sizes, the advanced-setting key
     * and any unmatched key.
     */
    @Override
    public boolean onPreferenceChange(PreferenceItemView preferenceItemView, Object newValue) {
        Intent intent;

        String key = preferenceItemView.getKey();

        if (TextUtils.isEmpty(key))
            return false;

        // The permission rows only open the system screen. refreshSwitchStates sets their checked
        // state from the real grants when the activity resumes.
        if (key.equals(getString(R.string.key_access_notification))) {
            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return false;
        } else if (key.equals(getString(R.string.key_show_on_top))) {
            EdgeLightingUtil.requestOverlayPermission(getApplicationContext());
            return false;
        } else if (key.equals(getString(R.string.key_master_switch))) {
            boolean enable = (boolean) newValue;
            if (enable) {
                // With overlays allowed, the branch below asks for notification access instead.
                if (!EdgeLightingUtil.isNotificationListenerEnabled(getApplicationContext())
                        && !EdgeLightingUtil.canDrawOverlays(getApplicationContext())) {
                    intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                }

                // Example: overlay allowed with the listener off opens listener settings, and with
                // both granted a demo notification is sent. With the overlay denied, the overlay
                // permission is requested; if the listener was also off, both screens were
                // started.
                if (EdgeLightingUtil.canDrawOverlays(getApplicationContext())) {
                    if (!EdgeLightingUtil.isNotificationListenerEnabled(getApplicationContext())) {
                        intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivity(intent);
                    } else {
                        EdgeLightingUtil.sendDemoNotification(this);
                    }
                } else {
                    EdgeLightingUtil.requestOverlayPermission(getApplicationContext());
                }
            }

            // Returns true even while a permission is still missing. The next refreshSwitchStates
            // unchecks the switch if one is.
            return true;
        } else if (key.equals(getString(R.string.key_rounded_corner))
                || key.equals(getString(R.string.key_lighting_size))) {

            // A null value is rejected silently and an out-of-range one with a toast. A value that
            // is not an Integer would throw on the cast.
            if (newValue == null || !isValidSize((int) newValue)) {
                if (newValue != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_invalid_number), Toast.LENGTH_LONG).show();
                }
                return false;
            }

            // Posted, so that the preview reads the size once it is stored.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An open preview is refreshed through setBundle(null). Otherwise the preview
                    // is shown with argument 0.
                    if (EdgeLightingWindow.getInstance(EdgeLightingActivity.this).isVisible()) {
                        EdgeLightingWindow.getInstance(EdgeLightingActivity.this).setBundle(null);
                    } else {
                        EdgeLightingWindow.getInstance(EdgeLightingActivity.this).show(0);
                    }
                }
            });
            return true;
        } else if (key.equals(getString(R.string.key_lighting_color))
                || key.equals(getString(R.string.key_lighting_mixed_color))) {
            // Posted, so that the preview reads the colour once it is stored.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EdgeLightingWindow.getInstance(EdgeLightingActivity.this).show(0);
                }
            });
            return true;
        } else if (key.equals(getString(R.string.key_block_heads_up_notification))) {
            // Only turning the block on sends a demo notification. Turning it off sends none.
            if ((boolean)newValue) {
                EdgeLightingUtil.sendDemoNotification(this);
            }
            return true;
        } else if (key.equals(getString(R.string.key_advanced_setting))) {
            // Reached by preference key as well as by the click listener set in bindViews. The
            // method still returns false after starting the screen.
            intent = new Intent(getApplicationContext(), AppSpecificSettingActivity.class);
            startActivity(intent);
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edge_lighting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the switches follow permissions the user granted or revoked in
        // system settings in the meantime.
        refreshSwitchStates();
        maybeShowRatingPrompt();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called here rather than in onCreate, so the views and listeners are set again on every
        // start.
        bindViews();
        LightingLog.logDebug(TAG, "onStart: " + Build.BRAND + Build.MODEL);
    }
}

/*
 * Builds the settings screen for edge lighting as a vertical layout that inflates its rows when
 * attached. It listens to the rows' value changes and to taps on their fold headers. Each change
 * becomes a permission request, a preview of the lighting window or a demo notification.
 * Permission switches are not set from the tap; refreshSwitches reads the real
 * notification-listener, overlay and device-admin state whenever the window gains focus. Two flags
 * carry state across a trip to a system screen: adminCheckPending asks for the admin switch to be
 * re-read, and adminRegrantPending asks for admin rights again after the uninstall card dropped
 * them.
 */
package com.garraren.edgelighting;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.CardCategoryFoldPreferenceView;
import com.garraren.viewpreference.CardCategoryPreferenceView;
import com.garraren.viewpreference.ColorPickerPreferenceView;
import com.garraren.viewpreference.PreferenceItemView;
import com.garraren.viewpreference.SeekPreferenceView;
import com.garraren.viewpreference.SwitchPreferenceView;

public class EdgeLightingView2 extends LinearLayout implements PreferenceItemView.OnPreferenceChangeListener, View.OnClickListener {
    private final String logTag = "EdgLg-" + EdgeLightingView2.class.getSimpleName();

    private SwitchPreferenceView masterSwitch;
    private SwitchPreferenceView blockHeadsUpSwitch;
    private SwitchPreferenceView showOnTopSwitch;
    private SwitchPreferenceView accessNotificationSwitch;
    private SwitchPreferenceView keepGoingSwitch;
    private SwitchPreferenceView showOnKeyguardSwitch;
    private SwitchPreferenceView blockOriginalNotificationSwitch;
    private SwitchPreferenceView adminPermissionSwitch;

    private SeekPreferenceView resizeMessageBox;
    private SeekPreferenceView lightingSizeSeek;
    private SeekPreferenceView roundedCornerSizeSeek;
    private ColorPickerPreferenceView lightingColorPicker;
    private ColorPickerPreferenceView lightingMixedColorPicker;

    private CardCategoryPreferenceView preUninstallView;
    private CardCategoryFoldPreferenceView advancedSettingFold;
    private CardCategoryFoldPreferenceView edgeLightingFold;
    private CardCategoryFoldPreferenceView notificationFold;
    private CardCategoryFoldPreferenceView usageFold;
    private ComponentName adminComponent = null;
    private DevicePolicyManager devicePolicyManager = null;
    /**
     * True until refreshSwitches has read the admin state; requestAdminPermission sets it again so
     * the switch is re-read once the system screen closes, since that read happens only while this
     * is true.
     */
    private boolean adminCheckPending = true;
    /**
     * Set by the uninstall card only when removeAdmin actually dropped active admin rights; the
     * next focus gain clears it and asks for the rights again.
     */
    private boolean adminRegrantPending = false;
    /**
     * Created on the thread that builds the view, so runnables posted to it run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    public EdgeLightingView2(Context context) {
        this(context, null);
    }

    public EdgeLightingView2(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public EdgeLightingView2(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setOrientation(VERTICAL);
        // Component of the app's admin receiver, used both to query whether admin rights are
        // active and to request or drop them.
        adminComponent = new ComponentName(getContext(), DeviceAdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

    }

    private String getStringRes(int id) {
        return getContext().getString(id);
    }

    /**
     * Offers the rate dialog once enough notifications have been handled, with the threshold
     * rising by 1000 per offer. With key_rate_cnt at 2, nothing happens below 2000 notifications;
     * at 2000 or more each call has a one in six chance of showing the dialog and storing 3, which
     * moves the threshold to 3000. At 0 the threshold is 0, so any count qualifies.
     */
    private void updateRateCount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        int rateCount = sp.getInt("key_rate_cnt", 0);

        if (EdgeLightingUtil.getNotificationCount(getContext()) >= rateCount * 1000) {
            // One chance in six: a whole number from 0 to 5.
            if ((int) (Math.random() * 6) == 5) {
                SharedPreferences.Editor editor = sp.edit();
                // The count is raised only when the dialog is shown, so a failed roll is tried
                // again on the next attach or focus gain.
                editor.putInt("key_rate_cnt", rateCount + 1);
                EdgeLightingUtil.showRateDialog(getContext());
                editor.apply();
            }
        }

    }

    /**
     * Sets adminCheckPending before leaving, so that when the system admin screen closes and focus
     * returns, refreshSwitches re-reads whether the rights were granted.
     */
    private void requestAdminPermission(Context context, ComponentName adminComponent, String explanation) {
        adminCheckPending = true;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        context.startActivity(intent);
    }

    /**
     * Inflates the layout into this view and binds each row; it must run before refreshSwitches or
     * onClick touch the fields, which stay null until then. Titles and summaries set here replace
     * whatever the layout gave those rows. Rows without this view as change listener, such as the
     * original-notification and keyguard switches, trigger nothing in this class.
     */
    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.activity_edge_lighting, this);
        masterSwitch = (SwitchPreferenceView) findViewById(R.id.id_master_switch);
        adminPermissionSwitch = (SwitchPreferenceView) findViewById(R.id.id_permission_admin);
        showOnTopSwitch = (SwitchPreferenceView) findViewById(R.id.id_show_on_top);
        accessNotificationSwitch = (SwitchPreferenceView) findViewById(R.id.id_access_notification);

        roundedCornerSizeSeek = (SeekPreferenceView) findViewById(R.id.id_rounded_corner_size);
        lightingSizeSeek = (SeekPreferenceView) findViewById(R.id.id_lighting_size);
        lightingColorPicker = (ColorPickerPreferenceView) findViewById(R.id.id_lighting_color);
        lightingMixedColorPicker = (ColorPickerPreferenceView) findViewById(R.id.id_lighting_mixed_color);
        advancedSettingFold = ((CardCategoryFoldPreferenceView) findViewById(R.id.id_advanced_setting));
        edgeLightingFold = ((CardCategoryFoldPreferenceView) findViewById(R.id.id_category_edge_lighting));
        notificationFold = ((CardCategoryFoldPreferenceView) findViewById(R.id.id_category_notification));
        usageFold = ((CardCategoryFoldPreferenceView) findViewById(R.id.id_category_usage));

        blockHeadsUpSwitch = (SwitchPreferenceView) findViewById(R.id.id_block_heads_up_notification);
        keepGoingSwitch = (SwitchPreferenceView) findViewById(R.id.id_keep_going);
        showOnKeyguardSwitch = (SwitchPreferenceView) findViewById(R.id.id_show_on_keyguard);
        blockOriginalNotificationSwitch = (SwitchPreferenceView) findViewById(R.id.id_block_original_notification);
        resizeMessageBox = (SeekPreferenceView) findViewById(R.id.id_resize_message_box);
        preUninstallView = (CardCategoryPreferenceView) findViewById(R.id.id_pre_uninstall);

        masterSwitch.setTitle(R.string.title_master_switch);
        showOnTopSwitch.setTitle(R.string.title_show_on_top);
        accessNotificationSwitch.setTitle(R.string.title_access_notification);
        lightingColorPicker.setTitle(R.string.title_lighting_color);
        lightingColorPicker.setSummary(R.string.summary_lighting_color);

        lightingMixedColorPicker.setTitle(R.string.title_lighting_mixed_color);
        lightingMixedColorPicker.setSummary(R.string.summary_lighting_mixed_color);
        keepGoingSwitch.setSummary(R.string.summary_keep_going_hint);
        showOnKeyguardSwitch.setSummary(R.string.summary_show_on_keyguard);

        masterSwitch.setOnPreferenceChangeListener(this);
        adminPermissionSwitch.setOnPreferenceChangeListener(this);
        showOnTopSwitch.setOnPreferenceChangeListener(this);
        accessNotificationSwitch.setOnPreferenceChangeListener(this);
        roundedCornerSizeSeek.setOnPreferenceChangeListener(this);
        lightingSizeSeek.setOnPreferenceChangeListener(this);
        lightingColorPicker.setOnPreferenceChangeListener(this);
        lightingMixedColorPicker.setOnPreferenceChangeListener(this);
        blockHeadsUpSwitch.setOnPreferenceChangeListener(this);
        resizeMessageBox.setOnPreferenceChangeListener(this);
        keepGoingSwitch.setOnPreferenceChangeListener(this);

        advancedSettingFold.setOnClickListener(this);
        usageFold.setOnClickListener(this);
        edgeLightingFold.setOnClickListener(this);
        notificationFold.setOnClickListener(this);
        // The resize slider gets no click listener; only its value changes, handled in
        // onPreferenceChange, act on it.
        resizeMessageBox.setOnClickListener(null);
        preUninstallView.setOnClickListener(this);
    }

    /**
     * Accepts sizes from 1 to 50 inclusive: 0 and 51 fail, 1 and 50 pass.
     */
    private boolean isValidNumber(int number) {
        return !(number <= 0 || number > 50);
    }

    /**
     * Drops admin rights only when they are active. Returns true when something was removed and
     * false otherwise; the uninstall card uses this to decide whether to ask for the rights again
     * later.
     */
    private boolean removeAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) getContext()
        .getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean isAdminActive = dpm.isAdminActive(adminComponent);

        if (isAdminActive) {
            dpm.removeActiveAdmin(adminComponent);
            return true;
        }
        return false;
    }

    /**
     * Brings the switches in line with the system: notification access and overlay permission each
     * set their own switch directly. If either is missing, the master switch is forced off, but it
     * is never forced on here. The admin switch is read only while adminCheckPending is true and
     * the flag is then cleared, so later focus gains leave that switch alone.
     */
    private void refreshSwitches() {
        boolean disableMaster = false;

        if (EdgeLightingUtil.isNotificationListenerEnabled(getContext())) {
            accessNotificationSwitch.setChecked(true);
        } else {
            accessNotificationSwitch.setChecked(false);
            disableMaster = true;
        }

        if (EdgeLightingUtil.canDrawOverlays(getContext())) {
            showOnTopSwitch.setChecked(true);
        } else {
            disableMaster = true;
            showOnTopSwitch.setChecked(false);
        }

        if (disableMaster) {
            masterSwitch.setChecked(false);
        }

        if (adminCheckPending) {
            adminPermissionSwitch.setChecked(devicePolicyManager.isAdminActive(adminComponent));
            adminCheckPending = false;
        }

    }

    //  ========PreferenceItemView.OnPreferenceChangeListener Implementation

    @Override
    public boolean onPreferenceChange(PreferenceItemView preferenceItemView, Object newValue) {
        // A null view or a view with an empty key is rejected with false.
        String key = preferenceItemView != null ? preferenceItemView.getKey() : null;
        if (TextUtils.isEmpty(key)) {
            return false;
        } else {
            // Tapping this switch opens the system settings screen instead of taking the value;
            // false is returned, and refreshSwitches later sets the switch from the real state.
            if (key.equals(getStringRes(R.string.key_access_notification))) {
                EdgeLightingUtil.openNotificationListenerSettings(getContext());
                return false;
            } else if (key.equals(getStringRes(R.string.key_show_on_top))) {
                EdgeLightingUtil.requestOverlayPermission(getContext());
                return false;
            } else if (key.equals(getStringRes(R.string.key_master_switch))) {
                // A value that is not a Boolean counts as off.
                boolean isChecked = newValue instanceof Boolean ? (Boolean) newValue : false;

                Context context = getContext();
                if (isChecked) {
                    // Turning on sends a demo notification only when the needed permissions are
                    // already held; turning off dismisses the window only when keep-going mode is
                    // on.
                    if (EdgeLightingUtil.checkPermissions(context)) {
                        EdgeLightingUtil.sendDemoNotification(getContext());
                    }
                } else if (EdgeLightingUtil.isKeepGoingEnabled(context)) {
                    EdgeLightingWindow.getInstance(getContext()).postDismiss();
                }

            } else if (key.equals(getStringRes(R.string.key_rounded_corner)) || key.equals(getStringRes(R.string.key_lighting_size))) {
                // Values that are not Integers become -1, so they fail isValidNumber. A null value
                // is rejected silently, while an out-of-range value such as 0 or 60 also shows a
                // toast; both cases return false.
                int size = newValue instanceof Integer ? (Integer) newValue : -1;

                if (newValue != null && isValidNumber(size)) {

                    // A window already showing is refreshed in place; otherwise a preview is
                    // opened so the new size is visible. Posted, so that the preview reads the
                    // size once it is stored.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (EdgeLightingWindow.getInstance(getContext()).isVisible()) {
                                EdgeLightingWindow.getInstance(getContext()).setBundle(null);
                            } else {
                                EdgeLightingWindow.getInstance(getContext()).show(0);
                            }
                        }
                    });

                } else {
                    if (newValue != null) {
                        Toast.makeText(getContext().getApplicationContext(), getStringRes(R.string.toast_invalid_number), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            } else if (key.equals(getStringRes(R.string.key_lighting_color)) || key.equals(getStringRes(R.string.key_lighting_mixed_color))) {
                // Posted, so that the preview reads the colour once it is stored.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EdgeLightingWindow.getInstance(getContext()).show(0);
                    }
                });

            } else if (key.equals(getStringRes(R.string.key_block_heads_up_notification))) {
                // Only turning on sends a demo notification; turning off does nothing further.
                boolean isChecked = newValue instanceof Boolean ? (Boolean) newValue : false;

                if (isChecked) {
                    EdgeLightingUtil.sendDemoNotification(getContext());
                }
            } else if (key.equals(getStringRes(R.string.key_advanced_setting))) {
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an
                // activity.
                getContext().startActivity(new Intent(getContext(), AppSpecificSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return false;
            } else if (key.equals(keepGoingSwitch.getKey())) {
                Log.d(logTag, "onPreferenceChange: mKeepGoing");

                boolean isChecked = newValue instanceof Boolean ? (Boolean) newValue : false;

                final FloatingWindowController mainWindow = EdgeLightingWindow.getInstance(getContext());

                // Turning on starts the keep-going service from a posted runnable, after this call
                // has returned; turning off dismisses the lighting window at once.
                if (isChecked) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            EdgeLightingUtil.startKeepGoingService(getContext());
                        }
                    });
                } else {
                    mainWindow.postDismiss();
                }
            } else if (key.equals(resizeMessageBox.getKey())) {
                // Debounce: each change cancels the pending demo notification and posts it again,
                // so a drag that changes the value many times sends one notification 500 ms after
                // the last change.
                handler.removeCallbacks(delayedRefresh);
                handler.postDelayed(delayedRefresh, 500);
            } else if (key.equals(getStringRes(R.string.key_admin_permission))) {
                // Turning on returns false while the system admin screen is open, and
                // refreshSwitches later checks the switch if rights were granted. Turning off
                // drops the rights and accepts the change.
                boolean adminPermissionRequested = (Boolean) newValue;

                Log.d(logTag, "ADMIN PER" + adminPermissionRequested);
                if (adminPermissionRequested) {
                    requestAdminPermission(getContext(), adminComponent, getStringRes(R.string.admin_introduction));
                    return false;
                } else {
                    removeAdmin();
                }

            } else {
                // Keys not matched above are rejected.
                return false;
            }
        }

        return true;
    }

    /**
     * A single shared instance, so removeCallbacks in the resize branch can find and cancel the
     * pending post.
     */
    private Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            EdgeLightingUtil.sendDemoNotification(getContext());
        }
    };

    //  ========End of PreferenceItemView.OnPreferenceChangeListener Implementation

    @Override
    protected void onAttachedToWindow() {
        // Rows are bound first, then synced with the system, then the rate check runs;
        // refreshSwitches depends on initViews having filled the fields.
        super.onAttachedToWindow();
        initViews();
        refreshSwitches();
        updateRateCount();
    }

    //  ========View.OnClickListener Implementation

    @Override
    public void onClick(View view) {
        // Each fold header flips its own expanded flag and shows or hides the rows it owns, so row
        // visibility follows the flag.
        if (view == blockHeadsUpSwitch) {
            getContext().startActivity(new Intent(getContext(), AppSpecificSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (view == advancedSettingFold) {
            getContext().startActivity(new Intent(getContext(), AppSpecificSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (view == usageFold) {
            // The flag holds the new state. The fold's child rows are VISIBLE when it is true and
            // GONE when it is false.
            boolean usageFoldIsExpanded = !usageFold.isExpanded();
            usageFold.setExpanded(usageFoldIsExpanded);
            adminPermissionSwitch.setVisibility(usageFoldIsExpanded ? VISIBLE : GONE);
        } else if (view == edgeLightingFold) {
            boolean edgeLightingFoldIsExpanded = !edgeLightingFold.isExpanded();
            edgeLightingFold.setExpanded(edgeLightingFoldIsExpanded);
            lightingColorPicker.setVisibility(edgeLightingFoldIsExpanded ? VISIBLE : GONE);
            lightingMixedColorPicker.setVisibility(edgeLightingFoldIsExpanded ? VISIBLE : GONE);
            roundedCornerSizeSeek.setVisibility(edgeLightingFoldIsExpanded ? VISIBLE : GONE);
            lightingSizeSeek.setVisibility(edgeLightingFoldIsExpanded ? VISIBLE : GONE);
            keepGoingSwitch.setVisibility(edgeLightingFoldIsExpanded ? VISIBLE : GONE);

        } else if (view == notificationFold) {
            boolean notificationFoldFoldIsExpanded = !notificationFold.isExpanded();
            notificationFold.setExpanded(notificationFoldFoldIsExpanded);
            blockHeadsUpSwitch.setVisibility(notificationFoldFoldIsExpanded ? VISIBLE : GONE);
            blockOriginalNotificationSwitch.setVisibility(notificationFoldFoldIsExpanded ? VISIBLE : GONE);
            resizeMessageBox.setVisibility(notificationFoldFoldIsExpanded ? VISIBLE : GONE);
            showOnKeyguardSwitch.setVisibility(notificationFoldFoldIsExpanded ? VISIBLE : GONE);
        } else if (view == preUninstallView) {
            // The admin switch is unchecked and admin rights are removed before uninstalling. When
            // rights were active, adminRegrantPending makes the next focus gain ask for them again
            // with an extra notice, for instance when the uninstall screen closes and the app is
            // still installed.
            adminPermissionSwitch.setChecked(false);

            if (removeAdmin()) {
                adminRegrantPending = true;
            }
            EdgeLightingUtil.uninstallApp(getContext(), getContext().getPackageName());
        }
    }

    //  ========End of View.OnClickListener Implementation

    //  ======== Overridden Methods
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.d(logTag, "onFinishInflate: ");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Each focus gain re-syncs the switches with the system and may offer the rate dialog,
        // which picks up permission changes made on system screens.
        if (hasWindowFocus) {
            refreshSwitches();
            updateRateCount();

            if (adminRegrantPending) {
                // Cleared before the request, so the focus gain that follows the admin screen does
                // not ask again.
                adminRegrantPending = false;
                requestAdminPermission(getContext(), adminComponent, getStringRes(R.string.toast_admin_regrant) + "\n" + getStringRes(R.string.admin_introduction));
            }

        }
    }
    // ======== End of Overridden Methods
}

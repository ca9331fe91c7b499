/*
 * Works the main activity's edge lighting settings page as a user would, row by row. For each row
 * it checks the stored preference, the preview in the EdgeLightingWindow singleton, and side
 * effects such as demo notifications or system screens. open() builds the activity and pauses
 * frames, and refocus() takes window focus away and gives it back so rows re-read the real
 * permission and admin state. row() and switchOf() find rows and their switches by id. setUp only
 * starts a fresh process, so each test grants permissions itself when it needs them.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.Id;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The edge lighting settings page (content mode 1), as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class EdgeLightingPageTest {
    /**
     * Kept so refocus() can drive window focus on the same activity.
     */
    private ActivityController<MainScrollingActivity> controller;
    private MainScrollingActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    private void open() {
        controller = Robolectric.buildActivity(MainScrollingActivity.class).setup();
        activity = controller.get();
        TestSupport.pauseFrames();
    }

    private void refocus() {
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        idle();
    }

    /** Frames are paused once the page is up, so the clock moves only here. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Generic so call sites get the row's own view type without a cast.
     */
    private <T extends View> T row(int id) {
        return activity.findViewById(id);
    }

    private Switch switchOf(int rowId) {
        return row(rowId).findViewById(Id.id_pre_switch);
    }

    private void drag(int rowId, int value) {
        TestSupport.drag(row(rowId), value);
    }

    private EdgeLightingWindow window() {
        return EdgeLightingWindow.getInstance(activity);
    }

    private int notificationCount() {
        // Counts the notifications currently posted through the shadowed NotificationManager,
        // which here are the demos sent by the rows.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void sizesFromOneToFiftyAreStoredAndPreviewed() {
        TestSupport.grantPermissions(true);
        open();
        drag(R.id.id_lighting_size, 12);
        idle();
        assertEquals(12, prefs.getInt(TestSupport.key(R.string.key_lighting_size), -1));
        assertTrue(window().isVisible());
        // Sizes are stored in dp and previewed in pixels: 12 at density 2 would give 24.
        assertEquals(12 * activity.getResources().getDisplayMetrics().density, ((EdgeLightingView) window().view).lightingSize, 0.01);
        drag(R.id.id_rounded_corner_size, 20);
        idle();
        assertEquals(20 * activity.getResources().getDisplayMetrics().density, ((EdgeLightingView) window().view).cornerRadius, 0.01);

        // 0 and 51 lie just outside 1 to 50, so each is refused with a toast and the stored 20
        // stays.
        for (int refused : new int[]{0, 51}) {
            ShadowToast.reset();
            drag(R.id.id_rounded_corner_size, refused);
            assertEquals(20, prefs.getInt(TestSupport.key(R.string.key_rounded_corner), -1));
            assertEquals(activity.getString(R.string.toast_invalid_number), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void coloursAreChosenInTheDialogStoredAndPreviewed() {
        TestSupport.grantPermissions(true);
        open();
        for (int[] colourRow : new int[][]{{R.id.id_lighting_color, R.string.key_lighting_color},
                {R.id.id_lighting_mixed_color, R.string.key_lighting_mixed_color}}) {
            row(colourRow[0]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("#FF00FF00");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(0xFF00FF00, prefs.getInt(TestSupport.key(colourRow[1]), 0));
            // Each accepted colour also brings the preview window up.
            assertTrue(window().isVisible());
        }
        EdgeLightingView preview = (EdgeLightingView) window().view;
        assertEquals(0xFF00FF00, preview.lightingColor);
        assertEquals(0xFF00FF00, preview.mixedColor);

        row(R.id.id_lighting_color).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("no colour");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.toast_invalid_color), ShadowToast.getTextOfLatestToast());
        assertEquals(0xFF00FF00, prefs.getInt(TestSupport.key(R.string.key_lighting_color), 0));
    }

    @Test
    public void permissionRowsOpenSystemScreensAndMirrorTheRealState() {
        // Stored as on, yet the switch shows unchecked while the permissions are missing.
        prefs.edit().putBoolean(TestSupport.key(R.string.key_master_switch), true).commit();
        open();
        assertFalse(switchOf(R.id.id_master_switch).isChecked());
        assertFalse(switchOf(R.id.id_access_notification).isChecked());

        TestSupport.tap(switchOf(R.id.id_access_notification));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(TestSupport.app()).getNextStartedActivity().getAction());
        // Opening the system screen does not by itself check the switch.
        assertFalse(switchOf(R.id.id_access_notification).isChecked());
        row(R.id.id_show_on_top).performClick();
        // A click on the whole overlay row does not check its switch either while the permission
        // is missing.
        assertFalse(switchOf(R.id.id_show_on_top).isChecked());

        TestSupport.grantPermissions(true);
        // Only after a focus change do both switches follow the newly granted permissions.
        refocus();
        assertTrue(switchOf(R.id.id_access_notification).isChecked());
        assertTrue(switchOf(R.id.id_show_on_top).isChecked());
        TestSupport.grantPermissions(false);
        refocus();
        // A revoked permission is also picked up at the next focus change.
        assertFalse(switchOf(R.id.id_show_on_top).isChecked());
    }

    @Test
    public void masterSwitchSendsTheDemoAndKeepGoingLightsUntilTurnedOff() {
        TestSupport.grantPermissions(true);
        open();
        TestSupport.tap(switchOf(R.id.id_master_switch));
        assertEquals(1, notificationCount());

        TestSupport.tap(switchOf(R.id.id_keep_going));
        idle();
        assertTrue(window().isVisible());
        // The keep-going preview is still lit 20 seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(window().isVisible());
        TestSupport.tap(switchOf(R.id.id_keep_going));
        idle();
        assertFalse(window().isVisible());

        // Keep-going is turned back on, then the master switch off: the preview goes away and the
        // master key is stored as false.
        TestSupport.tap(switchOf(R.id.id_keep_going));
        idle();
        TestSupport.tap(switchOf(R.id.id_master_switch));
        idle();
        assertFalse(window().isVisible());
        assertFalse(prefs.getBoolean(TestSupport.key(R.string.key_master_switch), true));
    }

    @Test
    public void notificationRowsStoreTheirValuesAndSendDemos() {
        open();
        // Turning heads-up blocking off stores false and sends nothing; turning it back on sends
        // one demo.
        TestSupport.tap(switchOf(R.id.id_block_heads_up_notification));
        assertFalse(prefs.getBoolean(TestSupport.key(R.string.key_block_heads_up_notification), true));
        assertEquals(0, notificationCount());
        TestSupport.tap(switchOf(R.id.id_block_heads_up_notification));
        assertEquals(1, notificationCount());

        TestSupport.tap(switchOf(R.id.id_show_on_keyguard));
        assertFalse(prefs.getBoolean(TestSupport.key(R.string.key_show_on_keyguard), true));
        TestSupport.tap(switchOf(R.id.id_block_original_notification));
        assertTrue(prefs.getBoolean(TestSupport.key(R.string.key_block_original_notification), false));

        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        drag(R.id.id_resize_message_box, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        drag(R.id.id_resize_message_box, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // No demo has appeared 300 ms after either drag; one appears after a further 300 ms, and
        // only one for both drags.
        assertEquals(0, notificationCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, notificationCount());
        // The last value dragged to is the one stored.
        assertEquals(60, prefs.getInt(TestSupport.key(R.string.key_resize_message_box), -1));
    }

    @Test
    public void theRatePromptComesNowAndThenOnFocusThenWaitsForAThousandNotifications() {
        open();
        // On this page focus changes, not resumes, bring the prompt; the loop stops at the first
        // one, within 200 cycles.
        for (int i = 0; i < 200 && prefs.getInt("key_rate_cnt", 0) == 0; i++) {
            refocus();
        }
        assertEquals(1, prefs.getInt("key_rate_cnt", 0));
        assertEquals(activity.getString(R.string.toast_can_not_rate), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        for (int i = 0; i < 100; i++) {
            refocus();
        }
        assertEquals(1, prefs.getInt("key_rate_cnt", 0));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void deviceAdminIsAskedForRemovedAndAskedAgainAfterACancelledUninstall() {
        open();
        ComponentName admin = new ComponentName(activity, DeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        TestSupport.tap(switchOf(R.id.id_permission_admin));
        // Tapping the admin switch opens the system add-admin screen; the switch stays off until
        // admin is actually active.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(switchOf(R.id.id_permission_admin).isChecked());

        // Robolectric marks the receiver active, as if the user had accepted.
        shadowOf(dpm).setActiveAdmin(admin);
        refocus();
        assertTrue(switchOf(R.id.id_permission_admin).isChecked());

        row(R.id.id_pre_uninstall).performClick();
        // Admin is removed before the ACTION_DELETE screen for this package opens; an active
        // device admin cannot be uninstalled.
        assertFalse(dpm.isAdminActive(admin));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + activity.getPackageName(), uninstall.getDataString());
        // Coming back to the page with the app still installed, as after a cancelled uninstall,
        // asks for admin again.
        refocus();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void foldCardsHideAndShowTheirRowsAndAdvancedSettingsOpensThePerAppScreen() {
        open();
        int[][] folds = {
                {R.id.id_category_edge_lighting, R.id.id_lighting_color, R.id.id_lighting_mixed_color,
                        R.id.id_rounded_corner_size, R.id.id_lighting_size, R.id.id_keep_going},
                {R.id.id_category_notification, R.id.id_block_heads_up_notification,
                        R.id.id_block_original_notification, R.id.id_resize_message_box, R.id.id_show_on_keyguard},
                {R.id.id_category_usage, R.id.id_permission_admin}};
        for (int[] fold : folds) {
            // Each category is clicked twice: the first click folds it (GONE) and the second
            // unfolds it (VISIBLE), so every card starts expanded.
            for (int visibility : new int[]{View.GONE, View.VISIBLE}) {
                row(fold[0]).performClick();
                // The category's expand indicator follows the same visibility as its rows.
                assertEquals(visibility, row(fold[0]).findViewById(Id.id_pre_category_extend).getVisibility());
                for (int i = 1; i < fold.length; i++) {
                    assertEquals(visibility, row(fold[i]).getVisibility());
                }
            }
        }
        row(R.id.id_advanced_setting).performClick();
        assertEquals(AppSpecificSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Runs the older EdgeLightingActivity, which uses the same settings layout as the main page,
 * through a user's steps. These cover the master switch with its demo notification, the lighting
 * size row and its refused values, the notification-access row, the advanced-settings link, and
 * the rating prompt that shows on some resumes and then stops.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Switch;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.Id;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The older settings activity on the same layout. */
@RunWith(RobolectricTestRunner.class)
public class EdgeLightingActivityTest {

    @Test
    public void opensOnTheLayoutAndItsRowsActAsItsListenerSays() {
        TestSupport.newProcess();
        TestSupport.grantPermissions(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        EdgeLightingActivity activity = Robolectric.buildActivity(EdgeLightingActivity.class).setup().get();
        TestSupport.pauseFrames();

        Switch master = activity.findViewById(R.id.id_master_switch).findViewById(Id.id_pre_switch);
        TestSupport.tap(master);
        assertTrue(prefs.getBoolean(activity.getString(R.string.key_master_switch), false));
        // Turning the master switch on posts exactly one demo notification.
        assertEquals(1, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        TestSupport.drag(activity.findViewById(R.id.id_lighting_size), 60);
        // 60 is refused with the invalid-number toast.
        assertEquals(activity.getString(R.string.toast_invalid_number), ShadowToast.getTextOfLatestToast());
        TestSupport.drag(activity.findViewById(R.id.id_lighting_size), 15);
        // The preview and the stored value are checked only after the looper has run for 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(15, prefs.getInt(activity.getString(R.string.key_lighting_size), -1));
        assertEquals(15f, ((EdgeLightingView) EdgeLightingWindow.getInstance(activity).view).lightingSize, 0.01);

        TestSupport.tap(activity.findViewById(R.id.id_access_notification).findViewById(Id.id_pre_switch));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Access was already granted at the start of this test, so the switch stays checked after
        // the settings screen is opened.
        assertTrue(((Switch) activity.findViewById(R.id.id_access_notification).findViewById(Id.id_pre_switch)).isChecked());

        activity.findViewById(R.id.id_advanced_setting).performClick();
        assertEquals(AppSpecificSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRatePromptComesNowAndThenOnResumeThenWaitsForAThousandNotifications() {
        TestSupport.newProcess();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        ActivityController<EdgeLightingActivity> controller = Robolectric.buildActivity(EdgeLightingActivity.class).setup();
        // Loops until the counter first becomes 1, for at most 200 resumes, so the test does not
        // depend on which resume shows the prompt.
        for (int i = 0; i < 200 && prefs.getInt("key_rate_cnt", 0) == 0; i++) {
            controller.pause().resume();
        }
        assertEquals(1, prefs.getInt("key_rate_cnt", 0));
        // No store resolves in the test, so the prompt shows up as the cannot-rate toast.
        assertEquals(TestSupport.key(R.string.toast_can_not_rate), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        for (int i = 0; i < 100; i++) {
            controller.pause().resume();
        }
        // After the first prompt no notifications are posted, so the counter stays at 1 and no
        // toast comes back in 100 resumes.
        assertEquals(1, prefs.getInt("key_rate_cnt", 0));
        assertNull(ShadowToast.getLatestToast());
    }
}

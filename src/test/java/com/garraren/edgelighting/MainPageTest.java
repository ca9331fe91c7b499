/*
 * Tests MainScrollingActivity on its main page, content mode 0. Each test resets the process state
 * and sets the mode before launch builds the activity with setup. Pages are swapped inside the
 * id_content container, and onBackPressed moves between them.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Switch;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.Id;
import com.garraren.viewpreference.SwitchPreferenceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main page, content mode 0. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private MainScrollingActivity activity;
    private ViewGroup content;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        // contentMode is static, so it is set here for every test, before the activity that reads
        // it is built.
        RequestIds.contentMode = 0;
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainScrollingActivity.class).setup().get();
        content = activity.findViewById(R.id.id_content);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void edgeLightingSwitchIsTheMasterSwitchAndSendsTheDemo() {
        TestSupport.grantPermissions(true);
        launch();
        SwitchPreferenceView row = activity.findViewById(R.id.id_edge_lighting);
        // Taps the switch widget inside the row, found by the viewpreference library's Id; tapping
        // elsewhere in the row opens its page instead.
        TestSupport.tap(row.findViewById(Id.id_pre_switch));

        assertTrue(EdgeLightingUtil.isMasterSwitchOn(activity));
        // With permissions granted, one tap turns the master switch on and posts exactly one demo
        // notification, with the id 31425927.
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(31425927, notifications().getActiveNotifications()[0].getId());
    }

    @Test
    public void masterSwitchWithoutPermissionsOpensSettingsAndToasts() {
        // Without granted permissions, the switch starts unchecked. Tapping it opens the
        // notification listener settings and shows the permission toast instead of posting the
        // demo.
        launch();
        Switch widget = activity.findViewById(R.id.id_edge_lighting).findViewById(Id.id_pre_switch);
        assertFalse(widget.isChecked());
        TestSupport.tap(widget);

        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(TestSupport.app()).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.toast_permission_requested), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void rowsOpenTheirPagesAndBackReturnsToTheMainPage() {
        launch();
        // Clicking the row itself, not its switch, puts an EdgeLightingView2 first in the content
        // container.
        activity.findViewById(R.id.id_edge_lighting).performClick();
        assertTrue(content.getChildAt(0) instanceof EdgeLightingView2);
        activity.onBackPressed();
        assertTrue(content.findViewById(R.id.id_round_screen).isShown());

        activity.findViewById(R.id.id_round_screen).performClick();
        assertTrue(content.getChildAt(0) instanceof RoundScreenSettingsView);
        assertTrue(content.findViewById(R.id.id_round_screen_switch).isShown());
        // Back from a sub page returns to the main rows without moving the task to the background.
        activity.onBackPressed();
        assertTrue(content.findViewById(R.id.id_edge_lighting).isShown());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }
}

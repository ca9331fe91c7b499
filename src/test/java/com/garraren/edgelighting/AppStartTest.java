package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garraren.edgelighting.edgelighting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the app started from the launcher shows the page of feature mode 2 under the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartShowsEdgeLightingPageUnderToolbar() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EdgeApplication);
        assertEquals(1, RequestIds.nextId);
        assertEquals(0, RequestIds.INVALID_ID);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        MainScrollingActivity activity = Robolectric.buildActivity(MainScrollingActivity.class, launcher).setup().get();

        ViewGroup content = activity.findViewById(R.id.id_content);
        assertTrue(content.getChildAt(0) instanceof EdgeLightingView2);
        View masterSwitch = content.findViewById(R.id.id_master_switch);
        assertEquals(View.VISIBLE, masterSwitch.getVisibility());
        View toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        int[] toolbarAt = new int[2];
        int[] contentAt = new int[2];
        toolbar.getLocationInWindow(toolbarAt);
        content.getLocationInWindow(contentAt);
        assertTrue(toolbar.getHeight() > 0 && contentAt[1] >= toolbarAt[1] + toolbar.getHeight());
    }
}

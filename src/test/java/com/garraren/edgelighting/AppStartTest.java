package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garraren.edgelighting.edgelighting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    private MainScrollingActivity launch() {
        // getLaunchIntentForPackage returns null unless a launcher activity is declared, so the
        // assertion below also checks that declaration.
        Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        assertNotNull(launcher);
        return Robolectric.buildActivity(MainScrollingActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherStartShowsEdgeLightingPageUnderToolbar() {
        assertTrue(TestSupport.app() instanceof EdgeApplication);
        // The content and ad modes a fresh process starts with: the settings page and ad mode 0.
        assertEquals(1, RequestIds.contentMode);
        assertEquals(0, RequestIds.adMode);

        MainScrollingActivity activity = launch();

        ViewGroup content = activity.findViewById(R.id.id_content);
        assertTrue(content.getChildAt(0) instanceof EdgeLightingView2);
        assertTrue(content.findViewById(R.id.id_master_switch).isShown());
        View toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        int[] toolbarAt = new int[2];
        int[] contentAt = new int[2];
        toolbar.getLocationInWindow(toolbarAt);
        content.getLocationInWindow(contentAt);
        // The content's top must lie at or below the toolbar's bottom, so the page is not drawn
        // under the toolbar.
        assertTrue(toolbar.getHeight() > 0 && contentAt[1] >= toolbarAt[1] + toolbar.getHeight());
    }

    @Test
    public void fabOffersRatingOnlyWhereAStoreResolves() {
        MainScrollingActivity activity = launch();
        activity.findViewById(R.id.fab).performClick();
        // With no store resolving, a toast is shown instead of the dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.toast_can_not_rate), ShadowToast.getTextOfLatestToast());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), store);
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that anything the button queued runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), rate.getData());
    }

    @Test
    public void backMovesTheTaskBack() {
        MainScrollingActivity activity = launch();
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The activity must stay alive in the background, not finish.
        assertTrue(!activity.isFinishing());
    }
}

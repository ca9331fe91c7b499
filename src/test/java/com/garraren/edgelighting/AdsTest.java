/*
 * Exercises the ad flow under Robolectric. It covers the start-up initialisation logged under
 * EdgeApplication.TAG, the overlay window that shows a loaded AdView only while the screen is
 * interactive, the notification-access gate that holds refreshes back, and the banner placed on
 * the main activity's content page. Each test starts from newProcess with permissions granted and
 * frames paused. Times in the comments add up the elapse calls since start-up.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;

import com.garraren.edgelighting.ads.AdEdgeLightingView;
import com.garraren.edgelighting.edgelighting.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Ads on the ad service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        TestSupport.newProcess();
        TestSupport.grantPermissions(true);
        TestSupport.pauseFrames();
    }

    private static void screenInteractive(boolean on) {
        // Changes what PowerManager.isInteractive reports; the tests use it to model the screen
        // going off and on.
        shadowOf((PowerManager) TestSupport.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    @Test
    public void startUpInitialisesAdsAndTheOverlayShowsEachLoadedAdWhileTheScreenIsOn() {
        TestSupport.elapse(3000);
        assertTrue(ShadowLog.getLogsForTag(EdgeApplication.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("onInitializationComplete")));
        AdEdgeLightingView overlay = AdEdgeLightingView.getInstance(TestSupport.app());
        TestSupport.elapse(30000);
        // Sent at 33 s, after initialisation at 3 s and a further 30 s of waiting.
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.elapse(30100);
        assertTrue(overlay.isVisible()); // the refresh 60 s after start-up (3 s) loaded an ad
        ViewGroup container = (ViewGroup) overlay.view;
        assertTrue(container.getChildAt(0) instanceof AdView);
        // The rotation is carried by the container, not by the AdView inside it.
        assertEquals(90f, container.getRotation(), 0.01);

        TestSupport.elapse(31900);
        assertFalse(overlay.isVisible()); // at 95 s: no second refresh was pending since the screen-on

        screenInteractive(false);
        TestSupport.elapse(31000); // the refresh at 123 s loads nothing
        assertFalse(overlay.isVisible());
        screenInteractive(true);
        TestSupport.elapse(57000); // the next one, at 183 s, does
        assertTrue(overlay.isVisible());
    }

    @Test
    public void withoutNotificationAccessNoRefreshRunsUntilBothPermissionsAreHeld() {
        // An empty enabled_notification_listeners setting takes notification access away, although
        // setUp granted permissions.
        Settings.Secure.putString(TestSupport.app().getContentResolver(), "enabled_notification_listeners", "");
        TestSupport.elapse(3000);
        AdEdgeLightingView overlay = AdEdgeLightingView.getInstance(TestSupport.app());
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.elapse(130000);
        // Besides showing no ad, the gate must start no settings screen and show no toast during
        // the 130 s wait.
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(overlay.isVisible());

        // Once access is back, a screen-on broadcast is followed by a shown ad within 60.1 s.
        TestSupport.grantPermissions(true);
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.elapse(60100);
        assertTrue(overlay.isVisible());
    }

    @Test
    public void aLoadedBannerSitsAtTheTopOfTheCurrentPageAndMovesWithIt() {
        // Set before the activity is built; the test then expects the first page to hold the
        // AdView as child 0, with the ad top margin on the page.
        RequestIds.contentMode = 0;
        MainScrollingActivity activity = Robolectric.buildActivity(MainScrollingActivity.class).setup().get();
        ViewGroup content = activity.findViewById(R.id.id_content);
        TestSupport.elapse(3100);
        ViewGroup page = (ViewGroup) content.getChildAt(0);
        AdView ad = (AdView) page.getChildAt(0);
        assertEquals((int) activity.getResources().getDimension(R.dimen.ad_vew_margin_top),
                ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).topMargin);

        activity.findViewById(R.id.id_edge_lighting).performClick();
        TestSupport.elapse(3100);
        page = (ViewGroup) content.getChildAt(0);
        assertTrue(page instanceof EdgeLightingView2);
        // The same AdView instance is moved into the new EdgeLightingView2 page, rather than a new
        // one being requested.
        assertEquals(ad, page.getChildAt(0));
    }

    @Test
    public void adModesOtherThanZeroAndOneRequestNothing() {
        // -1 represents any mode outside 0 and 1; after 4 s the page's first child must still not
        // be an AdView.
        RequestIds.adMode = -1;
        MainScrollingActivity activity = Robolectric.buildActivity(MainScrollingActivity.class).setup().get();
        TestSupport.elapse(4000);
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.id_content)).getChildAt(0);
        assertFalse(page.getChildAt(0) instanceof AdView);
    }
}

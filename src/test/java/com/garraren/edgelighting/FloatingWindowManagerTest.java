/*
 * Tests the round corner overlay that FloatingWindowManager adds. The overlay view is fetched
 * through RoundScreenPageTest.overlayView, and the draw helper renders it at its measured size.
 * Preferences switch between solid colour corners and image corners, and refreshOverlay applies a
 * change to the view already shown. The tests also watch message 1 on the manager's handler, which
 * goes away while the screen is off or the overlay is hidden.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;

import com.garraren.edgelighting.edgelighting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The round corner overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingWindowManagerTest {
    private SharedPreferences prefs;
    private FloatingWindowManager manager;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        TestSupport.pauseFrames();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        manager = FloatingWindowManager.getInstance(TestSupport.app());
    }

    /**
     * Uses the measured size because the tests compare pixels against getMeasuredWidth and
     * getMeasuredHeight.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void colourCornersAndTheChosenImageAreDrawnInAllFourCorners() {
        // Turns on solid colour corners in red with a corner size of 40.
        prefs.edit().putBoolean(TestSupport.key(R.string.key_round_screen), true)
                .putInt(TestSupport.key(R.string.key_round_screen_corner_color), Color.RED)
                .putInt(TestSupport.key(R.string.key_round_screen_corner_size), 40).commit();
        manager.showOverlay();
        View view = RoundScreenPageTest.overlayView();
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        Bitmap bitmap = draw(view);
        // Checks a point 1 px in from each of the four corners.
        for (int[] corner : new int[][]{{1, 1}, {w - 2, 1}, {1, h - 2}, {w - 2, h - 2}}) {
            assertEquals(Color.RED, bitmap.getPixel(corner[0], corner[1]));
        }
        // The centre and the middle of the top edge stay transparent, so only the corners are
        // painted.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(w / 2, h / 2));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(w / 2, 1));

        // Switches colour corners off and image corners on, using the resource named
        // round_corner_default at full alpha, 255.
        prefs.edit().putBoolean(TestSupport.key(R.string.key_round_screen), false).putBoolean(TestSupport.key(R.string.key_drawable_round_screen), true)
                .putString(TestSupport.key(R.string.key_drawable_round_screen_corner_choose_res_id_name), "round_corner_default")
                .putInt(TestSupport.key(R.string.key_drawable_round_screen_corner_alpha), 255).commit();
        manager.refreshOverlay();
        // Waits 50 ms for the refresh to take effect before the same view is drawn again.
        TestSupport.elapse(50);
        bitmap = draw(view);
        for (int[] corner : new int[][]{{1, 1}, {w - 2, 1}, {1, h - 2}, {w - 2, h - 2}}) {
            assertEquals(Color.BLACK, bitmap.getPixel(corner[0], corner[1]));
        }
        // (12, 12) is transparent, so the painted part of that image ends within 12 px of the
        // corner.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(12, 12));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(w / 2, h / 2));
    }

    @Test
    public void aRotationFoundByThePollRebuildsTheOverlayWhileTheScreenIsOn() {
        manager.showOverlay();
        View first = RoundScreenPageTest.overlayView();
        // More than a second passes with no change in orientation, and the same overlay view is
        // kept.
        TestSupport.elapse(1100);
        assertSame(first, RoundScreenPageTest.overlayView());

        // The configuration becomes landscape only after the screen-off broadcast. For 3000 ms no
        // message 1 is pending and the view is not rebuilt, so the poll is stopped while the
        // screen is off.
        RuntimeEnvironment.setQualifiers("+land");
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.elapse(3000);
        assertFalse(manager.handler.hasMessages(1));
        assertSame(first, RoundScreenPageTest.overlayView());
        // Screen on restarts the poll: within 1100 ms the rotation is found, a new overlay view
        // replaces the old one, and message 1 is pending again.
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.elapse(1100);
        assertNotSame(first, RoundScreenPageTest.overlayView());
        assertTrue(manager.handler.hasMessages(1));
    }

    @Test
    public void hideRemovesTheOverlayAndItsReceiver() {
        manager.showOverlay();
        // Showing the overlay registers exactly one receiver for screen-off; hiding it removes
        // that receiver, the view, and any pending message 1.
        assertEquals(1, shadowOf(TestSupport.app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        manager.hideOverlay();
        assertNull(RoundScreenPageTest.overlayView());
        assertEquals(0, shadowOf(TestSupport.app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        assertFalse(manager.handler.hasMessages(1));
    }
}

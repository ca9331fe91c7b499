/*
 * Checks the edge lighting window singleton under Robolectric with native graphics, so the pixels
 * of its border can be read back from a bitmap. Each test starts from fresh process state with
 * permissions granted and frames paused, then moves time forward with TestSupport.elapse and
 * asserts on the window's visibility and its current view. Preferences are committed before show
 * is called, so the window is built from the values the test chose.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.garraren.edgelighting.edgelighting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The edge lighting window and its animated border. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EdgeLightingWindowTest {
    private SharedPreferences prefs;
    private EdgeLightingWindow window;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        TestSupport.grantPermissions(true);
        TestSupport.pauseFrames();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        window = EdgeLightingWindow.getInstance(TestSupport.app());
    }

    @Test
    public void borderIsDrawnInTheChosenSizeRadiusAndColours() {
        // Size 10 and corner radius 40, with both colours green, make the whole band one solid
        // colour so pixels can be compared exactly. commit, unlike apply, writes synchronously, so
        // the values are in place before show.
        prefs.edit().putInt(TestSupport.key(R.string.key_lighting_size), 10).putInt(TestSupport.key(R.string.key_rounded_corner), 40)
                .putInt(TestSupport.key(R.string.key_lighting_color), Color.GREEN)
                .putInt(TestSupport.key(R.string.key_lighting_mixed_color), Color.GREEN).commit();
        window.show(0);
        // Lets the show animation run far enough that the border is drawn before the view is
        // rendered.
        TestSupport.elapse(200);
        View view = window.view;
        // Renders the live view into an offscreen ARGB bitmap whose size matches the view, so any
        // pixel can be read.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int middle = view.getHeight() / 2;

        // x = 2 on the left edge and y = height - 3 on the bottom edge both fall inside the
        // coloured band.
        assertEquals(Color.GREEN, bitmap.getPixel(2, middle));
        assertEquals(Color.GREEN, bitmap.getPixel(view.getWidth() / 2, view.getHeight() - 3));
        // x = 8 and the centre are expected to be transparent, so the band at size 10 ends less
        // than 8 px in from the edge.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(8, middle));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(view.getWidth() / 2, middle));
        // The pixel at (2, 2) lies outside the 40 px rounded corner, and the test expects it to be
        // filled black rather than left transparent.
        assertEquals(Color.BLACK, bitmap.getPixel(2, 2));
    }

    @Test
    public void windowHidesAfterSevenSecondsOrTheGivenTimeAndStaysWhileKeepGoing() {
        // show(0) uses the default duration: the window is still up at 6900 ms and gone by 7100
        // ms, so it hides close to 7 s.
        window.show(0);
        TestSupport.elapse(6900);
        assertTrue(window.isVisible());
        TestSupport.elapse(200);
        assertFalse(window.isVisible());

        // A given time of 3000 ms replaces the default, and the window is gone by 3100 ms.
        window.show(3000);
        TestSupport.elapse(3100);
        assertFalse(window.isVisible());

        prefs.edit().putBoolean(TestSupport.key(R.string.key_keep_going), true).commit();
        window.show(0);
        // Past the default 7 s (Robolectric lets an endless animation repeat only once, 14 s).
        TestSupport.elapse(12000);
        assertTrue(window.isVisible());
    }

    @Test
    public void afterARotationTheWindowIsShownAgainForTheTimeLeft() {
        // Three seconds in, the display turns; the view is replaced within 100 ms. It stays
        // visible until 3000 + 100 + 3800 = 6900 ms and is gone by 7100 ms, so the new view only
        // gets the time left of the original 7 s, not a fresh 7 s.
        window.show(0);
        View first = window.view;
        TestSupport.elapse(3000);
        WindowManager windowManager = (WindowManager) TestSupport.app().getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        TestSupport.elapse(100);
        assertTrue(window.isVisible());
        assertNotSame(first, window.view);
        TestSupport.elapse(3800);
        assertTrue(window.isVisible());
        TestSupport.elapse(200);
        assertFalse(window.isVisible());
    }

    /**
     * requestDismiss on the shown view lets a 600 ms exit finish and leaves no views in the window
     * manager.
     */
    @Test
    public void requestDismissRemovesTheShownViewAndAnyStrayOne() {
        WindowManager windowManager = (WindowManager) TestSupport.app().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        window.show(0);
        FloatingViewCallback callback = ((EdgeLightingView) window.view).callback;
        callback.requestDismiss(window.view);
        TestSupport.elapse(600);
        assertFalse(window.isVisible());
        assertTrue(windows.getViews().isEmpty());

        // A view that the window never added is also removed by requestDismiss.
        View stray = new View(TestSupport.app());
        windowManager.addView(stray, new WindowManager.LayoutParams());
        callback.requestDismiss(stray);
        assertTrue(windows.getViews().isEmpty());

        // With the window shown, dismissing a stray view hides the window as well, and both views
        // are removed.
        window.show(0);
        windowManager.addView(stray, new WindowManager.LayoutParams());
        callback.requestDismiss(stray);
        assertFalse(window.isVisible());
        assertTrue(windows.getViews().isEmpty());
    }
}

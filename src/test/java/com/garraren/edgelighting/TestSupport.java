package com.garraren.edgelighting;

import android.content.ComponentName;
import android.app.Application;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garraren.edgelighting.ads.AdEdgeLightingView;
import com.garraren.viewpreference.Id;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.HashMap;

/** What a user grants in system settings, a tap, and a clean process between tests. */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Overlay permission and notification access, as a user grants them in system settings. */
    static void grantPermissions(boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(app(), NotificationService.class).flattenToString() : "");
    }

    /**
     * From here on, frames (the lighting's endless animation among them) run only as the test's
     * clock moves, so that idling the main looper does not move the clock frame by frame.
     */
    static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** A finger's tap: the view is pressed while its click runs. */
    static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /** A finger put down and lifted on the seek bar of a row, where the value lies. */
    static void drag(View row, int value) {
        SeekBar bar = row.findViewById(Id.id_pre_seek_bar);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** The app's singletons and caches live as long as the process; each test starts a new one. */
    static void newProcess() {
        try {
            set(EdgeLightingWindow.class, "instance", null);
            set(FloatingNotificationWindow.class, "instance", null);
            set(FloatingWindowManager.class, "instance", null);
            set(AdEdgeLightingView.class, "instance", null);
            set(EdgeLightingUtil.class, "windowManager", null);
            set(EdgeLightingUtil.class, "notificationCount", 0);
            set(EdgeLightingUtil.class, "screenSizes", new HashMap<>());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

/*
 * Helpers that put the Robolectric environment into the states the tests need: granted
 * permissions, installed apps, notifications posted by other apps, taps and drags on views, and
 * controlled passage of time. newProcess clears the app's static singletons and caches by
 * reflection, so each test calls it before building anything that would reuse them. pauseFrames
 * and elapse work as a pair: once frames are paused, elapse moves the main looper forward in steps
 * of at most 50 ms.
 */
package com.garraren.edgelighting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garraren.edgelighting.ads.AdEdgeLightingView;
import com.garraren.viewpreference.Id;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

/** What a user grants in system settings, a tap, and a clean process between tests. */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stored name of a preference key. */
    static String key(int id) {
        // Keys are string resources, so tests pass resource ids; keys written as literals, such as
        // the notification count, skip this.
        return app().getString(id);
    }

    /** Overlay permission and notification access, as a user grants them in system settings. */
    static void grantPermissions(boolean granted) {
        // Makes canDrawOverlays report the given answer.
        ShadowSettings.setCanDrawOverlays(granted);
        // Notification access is read from this secure setting as a flattened component name;
        // writing NotificationService's name marks it as enabled.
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

    /** Lets the given time pass on the main looper, a frame at a time. */
    static void elapse(long millis) {
        // Example: elapse(120) idles for 50, 50 and then 20 ms, with Math.min trimming the last
        // step so the total is exactly millis. Zero or a negative value does nothing.
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - passed)));
        }
    }

    /** A finger's tap: the view is pressed while its click runs. */
    static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        // Released afterwards so the view is not left pressed when the next tap comes.
        view.setPressed(false);
    }

    /** A finger put down and lifted on the seek bar of a row, where the value lies. */
    static void drag(View row, int value) {
        SeekBar bar = row.findViewById(Id.id_pre_seek_bar);
        // Maps the value onto the track between the paddings. Example: width 300, paddings of 10,
        // max 100 and value 50 give 10 + 280 * 50 / 100 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        // Down and up land at the same x, 10 ms apart, halfway down the bar.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** Another app, installed with a label and a one-colour icon. */
    static void installApp(String packageName, String label) {
        // A minimal package record; nonLocalizedLabel gives the app a label without needing
        // resources.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        // A 48 by 48 icon filled with red.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app().getResources(), icon));
    }

    /** A notification as another app posts it, opening an activity when tapped. */
    static StatusBarNotification notification(String packageName, int id, String title, String text, boolean ongoing) {
        // Each notification's content intent uses its id as the request code, so notifications get
        // distinct PendingIntents; current platform versions require a mutability flag.
        Notification notification = new Notification.Builder(app(), "channel")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setContentIntent(PendingIntent.getActivity(app(), id, new Intent("com.example.OPEN"), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Package and op package are the same and the tag is null; the notification belongs to the
        // current user and is stamped with the current time.
        return new StatusBarNotification(packageName, packageName, id, null, 10000, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The app's singletons and caches live as long as the process; each test starts a new one. */
    static void newProcess() {
        // Fields are looked up by name, so renaming one in the app makes every test fail with an
        // AssertionError naming the field.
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
        // The fields are private statics, so access has to be opened before they can be set.
        field.setAccessible(true);
        // A null receiver is valid only because every field set here is static.
        field.set(null, value);
    }
}

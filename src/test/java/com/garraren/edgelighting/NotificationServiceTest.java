/*
 * Exercises the notification listener service under Robolectric, from a posted notification to
 * what lights up on screen. setUp must run in this order: reset the process-wide singletons, grant
 * overlay and listener access, install a fake chat app, turn the master switch on, pause frames,
 * then create and connect the service. Each notification goes through post(), which registers it
 * as active, hands it to the service and runs the main looper so queued work completes. Assertions
 * then read the stored notification count, the edge lighting window's view, the floating card and
 * the shadow's active list.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.garraren.edgelighting.edgelighting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A notification posted to the listener service lights the screen up. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * Package of the fake app installed in setUp; notifications from it count as coming from
     * another app.
     */
    private static final String CHAT = "com.example.chat";
    private NotificationService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Must come first: it clears singletons and the counter left by an earlier test, so
        // windows and counts start empty.
        TestSupport.newProcess();
        TestSupport.grantPermissions(true);
        TestSupport.installApp(CHAT, "Chat");
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        // Without the master switch on, posted notifications do not light anything, as the last
        // test shows.
        prefs.edit().putBoolean(TestSupport.key(R.string.key_master_switch), true).commit();
        TestSupport.pauseFrames();
        service = Robolectric.buildService(NotificationService.class).create().get();
        // The service has to be connected before it handles posts; the last test shows that
        // nothing lights once it is disconnected.
        service.onListenerConnected();
    }

    private void post(StatusBarNotification sbn) {
        // The shadow's active list is what getActiveNotifications returns, so a test can tell
        // whether the service cancelled the original notification.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        // Gives the main looper 100 ms so work the service posted runs before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int count() {
        // Read by its literal key rather than a string resource; 0 means nothing has been counted
        // yet.
        return prefs.getInt("key_notification_cnt", 0);
    }

    private EdgeLightingView lighting() {
        EdgeLightingWindow window = EdgeLightingWindow.getInstance(service);
        // Null whenever the window is hidden, so assertNull(lighting()) means nothing lit up.
        return window.isVisible() ? (EdgeLightingView) window.view : null;
    }

    @Test
    public void notificationOfAnotherAppLightsTheScreenAndShowsItsCard() {
        // The global colour is read when the notification is posted, so it must be stored first.
        prefs.edit().putInt(TestSupport.key(R.string.key_lighting_color), 0xFF0000FF).commit();
        post(TestSupport.notification(CHAT, 7, "Anna", "See you at six", false));

        assertEquals(1, count());
        assertEquals(0xFF0000FF, lighting().lightingColor);
        NotificationMessageView card = (NotificationMessageView) FloatingNotificationWindow.peekInstance().view;
        assertTrue(FloatingNotificationWindow.peekInstance().isVisible());
        assertEquals("Anna", ((TextView) card.findViewById(R.id.id_message_title)).getText().toString());
        assertEquals("See you at six", ((TextView) card.findViewById(R.id.id_message_content)).getText().toString());
        assertEquals(1, service.getActiveNotifications().length);
        // The screen is interactive by default, so no lock screen activity is started.
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void anAppsOwnSettingsWinOverTheGlobalOnesWhileItsSwitchIsOn() {
        // Per-app keys are the package name, this literal, and then the global key's stored name.
        String prefix = CHAT + "-SpecificSettingKey-";
        // Stores a global size of 8 and a per-app size, colour and block flag, while the per-app
        // switch is still off.
        prefs.edit().putInt(TestSupport.key(R.string.key_lighting_size), 8)
                .putInt(prefix + TestSupport.key(R.string.key_lighting_size), 20)
                .putInt(prefix + TestSupport.key(R.string.key_lighting_color), 0xFF00FF00)
                .putBoolean(prefix + TestSupport.key(R.string.key_block_original_notification), true).commit();
        post(TestSupport.notification(CHAT, 1, "a", "b", false));
        // With the per-app switch off, the global size of 8 applies and the per-app block is
        // ignored, so the original stays active.
        assertEquals(8f, lighting().lightingSize, 0.01);
        assertEquals(1, service.getActiveNotifications().length);

        // Turning the per-app switch on makes all three per-app values apply to the next post.
        prefs.edit().putBoolean(prefix + TestSupport.key(R.string.key_specific_setting), true).commit();
        post(TestSupport.notification(CHAT, 2, "a", "b", false));
        assertEquals(20f, lighting().lightingSize, 0.01);
        assertEquals(0xFF00FF00, lighting().lightingColor);
        // Two notifications were added to the active list but only one remains, so the per-app
        // block cancelled one of them.
        assertEquals(1, service.getActiveNotifications().length);
    }

    @Test
    public void blockedOriginalIsCancelledAndAnOffScreenStartsTheLockScreenLighting() {
        prefs.edit().putBoolean(TestSupport.key(R.string.key_block_original_notification), true).commit();
        post(TestSupport.notification(CHAT, 3, "a", "b", false));
        // No active notifications remain, so the service cancelled the one it just received.
        assertEquals(0, service.getActiveNotifications().length);

        // Screen off: the next post must take the lock screen path.
        shadowOf((PowerManager) service.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        post(TestSupport.notification(CHAT, 4, "a", "b", false));
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
        // The floating window holds the latest notification, id 4, for the full screen activity to
        // show.
        assertEquals(4, FloatingNotificationWindow.peekInstance().getNotification().getId());
    }

    @Test
    public void ownSystemAndRepeatedOngoingNotificationsAreSkipped() {
        // This own-package notification and the one from the "android" package are both skipped,
        // so nothing is counted and nothing lights.
        post(TestSupport.notification(service.getPackageName(), 31425926, "own", "heads-up", false));
        post(TestSupport.notification("android", 5, "system", "update", false));
        assertEquals(0, count());
        assertNull(lighting());

        // Only that particular own-package notification is skipped: another one from the same
        // package is counted.
        post(TestSupport.notification(service.getPackageName(), 31425927, "demo", "demo", false));
        assertEquals(1, count());

        post(TestSupport.notification(CHAT, 9, "Call", "ongoing", true));
        // The same ongoing notification posted again straight away is not counted a second time:
        // the count goes from 1 to 2, not to 3.
        post(TestSupport.notification(CHAT, 9, "Call", "ongoing", true));
        assertEquals(2, count());
        // Five minutes of looper time pass, after which the same ongoing notification counts
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        post(TestSupport.notification(CHAT, 9, "Call", "ongoing", true));
        assertEquals(3, count());
    }

    @Test
    public void nothingLightsWhileTheMasterSwitchIsOffOrTheListenerIsDisconnected() {
        // Master switch off blocks the first post; switching it back on while disconnected still
        // blocks the second. A count of zero proves both.
        prefs.edit().putBoolean(TestSupport.key(R.string.key_master_switch), false).commit();
        post(TestSupport.notification(CHAT, 1, "a", "b", false));
        prefs.edit().putBoolean(TestSupport.key(R.string.key_master_switch), true).commit();
        service.onListenerDisconnected();
        post(TestSupport.notification(CHAT, 2, "a", "b", false));
        assertEquals(0, count());
        assertFalse(EdgeLightingWindow.getInstance(service).isVisible());
    }
}

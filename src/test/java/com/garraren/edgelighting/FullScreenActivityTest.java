/*
 * Tests FullScreenActivity as NotificationService starts it when a notification arrives with the
 * screen off. The start helper sets the keyguard state, marks the screen non-interactive, connects
 * the service and posts a notification from CHAT. It then builds the activity from the intent the
 * service started and waits 400 ms. setUp turns on the master switch preference before any
 * notification is posted.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garraren.edgelighting.edgelighting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lock-screen lighting that a notification starts while the screen is off. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {
    private static final String CHAT = "com.example.chat";

    @Before
    public void setUp() {
        TestSupport.newProcess();
        TestSupport.grantPermissions(true);
        TestSupport.installApp(CHAT, "Chat");
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putBoolean(TestSupport.app().getString(R.string.key_master_switch), true).commit();
        TestSupport.pauseFrames();
    }

    /** A notification arrives with the screen off; the activity it starts is run. */
    private FullScreenActivity start(boolean locked) {
        Context app = TestSupport.app();
        // Sets the keyguard to locked or unlocked as the argument says; a non-interactive power
        // manager stands for the screen being off.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // The service is connected as a listener before the notification is posted to it.
        service.onListenerConnected();
        service.onNotificationPosted(TestSupport.notification(CHAT, 1, "Anna", "Are you up?", false));
        Intent started = shadowOf(service).getNextStartedActivity();
        // setup runs the activity through create, start and resume with the service's intent, so
        // it sees that notification.
        FullScreenActivity activity = Robolectric.buildActivity(FullScreenActivity.class, started).setup().get();
        TestSupport.elapse(400);
        return activity;
    }

    private static void touch(FullScreenActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void whileLockedItShowsTheLightingAndTheCardOfTheLatestNotification() {
        FullScreenActivity activity = start(true);
        ViewGroup container = activity.findViewById(R.id.id_llt_full_screen_container);
        // The last child of the full screen container is the EdgeLightingView, so the lighting
        // sits above the other children.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof EdgeLightingView);
        ViewGroup messages = activity.findViewById(R.id.id_llt_message_container);
        NotificationMessageView card = (NotificationMessageView) messages.getChildAt(0);
        assertEquals("Anna", ((TextView) card.findViewById(R.id.id_message_title)).getText().toString());
        assertFalse(activity.isFinishing());
        // The activity is still open at 400 + 14000 = 14400 ms and finishing by 15400 ms.
        TestSupport.elapse(14000);
        assertFalse(activity.isFinishing());
        TestSupport.elapse(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doubleTapOrALongDragFinishesIt() {
        FullScreenActivity activity = start(true);
        // A down 300 ms after the first tap does not finish the activity, but another down right
        // after it does. So two downs must come within less than 300 ms of each other to count as
        // a double tap.
        touch(activity, MotionEvent.ACTION_DOWN, 100, 300);
        touch(activity, MotionEvent.ACTION_UP, 100, 300);
        TestSupport.elapse(300);
        touch(activity, MotionEvent.ACTION_DOWN, 100, 300);
        assertFalse(activity.isFinishing());
        touch(activity, MotionEvent.ACTION_DOWN, 100, 300);
        assertTrue(activity.isFinishing());

        activity = start(true);
        // Moving 50 px sideways does not finish the activity; dragging to 100 px below the
        // starting point does.
        touch(activity, MotionEvent.ACTION_DOWN, 100, 300);
        touch(activity, MotionEvent.ACTION_MOVE, 150, 300);
        assertFalse(activity.isFinishing());
        touch(activity, MotionEvent.ACTION_MOVE, 100, 400);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStraightDownDragOnTheCardLeavesItShownWithFullAlpha() {
        FullScreenActivity activity = start(true);
        View card = ((ViewGroup) activity.findViewById(R.id.id_llt_message_container)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Events go straight to the card, not the activity, with a 30 px purely downward drag.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 20, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 50, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 50, 0));
        TestSupport.elapse(800);
        assertFalse(activity.isFinishing());
        assertEquals(1f, card.getAlpha(), 0f);
    }

    @Test
    public void unlockOrScreenOffFinishesIt() {
        // Both the unlock broadcast and the screen-off broadcast finish a freshly started activity
        // within 100 ms.
        for (String action : new String[]{Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF}) {
            FullScreenActivity activity = start(true);
            TestSupport.app().sendBroadcast(new Intent(action));
            TestSupport.elapse(100);
            assertTrue(action, activity.isFinishing());
        }
    }

    @Test
    public void unlockedOrWithoutANotificationItFinishesAtOnce() {
        // When the keyguard is unlocked, the activity finishes as soon as it is set up.
        assertTrue(start(false).isFinishing());

        // After newProcess no notification is held, so an activity launched without the service's
        // intent finishes at once.
        TestSupport.newProcess();
        FullScreenActivity activity = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}

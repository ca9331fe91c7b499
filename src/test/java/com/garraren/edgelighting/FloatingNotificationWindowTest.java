/*
 * Tests the floating notification card: its content, tap and drag handling, auto-hide, and the
 * icon-trimming helper. The show helper builds a window for a test notification from CHAT with the
 * given title and the text "See you". It shows the window and waits 400 ms, so the entry animation
 * has run before the view is cast to NotificationMessageView. The touch helpers dispatch synthetic
 * events straight to the card; when no y is given, it defaults to 20.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garraren.edgelighting.edgelighting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The floating notification card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingNotificationWindowTest {
    /**
     * Package that setUp installs with the label "Chat"; that label is the expected title when the
     * notification has none.
     */
    private static final String CHAT = "com.example.chat";
    private FloatingNotificationWindow window;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        TestSupport.grantPermissions(true);
        TestSupport.installApp(CHAT, "Chat");
        TestSupport.pauseFrames();
    }

    private NotificationMessageView show(String title) {
        // getInstance is called on every show, with the notification passed in, so a second show
        // in one test gets a window for the new notification.
        window = FloatingNotificationWindow.getInstance(TestSupport.app(), TestSupport.notification(CHAT, 1, title, "See you", false));
        window.show(0);
        TestSupport.elapse(400);
        return (NotificationMessageView) window.view;
    }

    private static void touch(View view, int action, float x) {
        touch(view, action, x, 20);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void cardShowsTheRoundAppIconTitleOrAppLabelAndText() {
        NotificationMessageView card = show("Anna");
        Bitmap icon = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.id_message_icon)).getDrawable()).getBitmap();
        // The icon is clipped to a circle: its centre keeps the app's colour, red here, while the
        // corner pixel (0, 0) outside the circle is transparent.
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0));
        assertEquals("Anna", ((TextView) card.findViewById(R.id.id_message_title)).getText().toString());
        assertEquals("See you", ((TextView) card.findViewById(R.id.id_message_content)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.id_message_body).getVisibility());

        // Dismisses the card and waits 1000 ms, so the next show starts with no card on screen.
        window.postDismiss();
        TestSupport.elapse(1000);
        // With a null title, the card shows the app label "Chat" instead.
        card = show(null);
        assertEquals("Chat", ((TextView) card.findViewById(R.id.id_message_title)).getText().toString());
    }

    @Test
    public void tapSendsTheContentIntentAndDismissesTheCard() {
        NotificationMessageView card = show("Anna");
        // A down and an up at the same x count as a tap, which starts the notification's content
        // intent; its action is "com.example.OPEN".
        touch(card, MotionEvent.ACTION_DOWN, 30);
        touch(card, MotionEvent.ACTION_UP, 30);
        TestSupport.elapse(100);
        assertEquals("com.example.OPEN", shadowOf(TestSupport.app()).getNextStartedActivity().getAction());
        // After the intent is sent, the card's exit takes under 600 ms and the window is gone.
        TestSupport.elapse(600);
        assertFalse(window.isVisible());
    }

    @Test
    public void horizontalDragMovesTheWindowAndAShortReleaseSlidesItBack() {
        NotificationMessageView card = show("Anna");
        touch(card, MotionEvent.ACTION_DOWN, 30);
        // Moving from x = 30 to x = 70 sets layoutParams.x to 40, so the window follows the
        // finger's horizontal delta.
        touch(card, MotionEvent.ACTION_MOVE, 70);
        assertEquals(40, window.layoutParams.x);
        // A release after only 40 px slides the window back to x = 0 within 800 ms, and the card
        // stays shown.
        touch(card, MotionEvent.ACTION_UP, 70);
        TestSupport.elapse(800);
        assertEquals(0, window.layoutParams.x);
        assertTrue(window.isVisible());
    }

    @Test
    public void aStraightDownDragLeavesTheCardShownAtItsPlaceWithFullAlpha() {
        NotificationMessageView card = show("Anna");
        // A 30 px purely vertical drag neither moves the window sideways nor fades the card: x
        // stays 0 and alpha stays 1.
        touch(card, MotionEvent.ACTION_DOWN, 30, 20);
        touch(card, MotionEvent.ACTION_MOVE, 30, 50);
        touch(card, MotionEvent.ACTION_UP, 30, 50);
        TestSupport.elapse(800);
        assertTrue(window.isVisible());
        assertEquals(0, window.layoutParams.x);
        assertEquals(1f, card.getAlpha(), 0f);
    }

    @Test
    public void autoHidePlaysTheExitAnimationBeforeTheWindowGoes() {
        NotificationMessageView card = show("Anna");
        // The 400 ms from show plus 6700 ms gives 7100 ms, and the card is still shown. At 7300 ms
        // the window is still up but the card container's alpha has dropped below 1, so the exit
        // animation is playing. By 7900 ms the window is gone.
        TestSupport.elapse(6700);
        assertTrue(window.isVisible());
        TestSupport.elapse(200);
        assertTrue(window.isVisible());
        assertTrue(card.findViewById(R.id.id_message_card_container).getAlpha() < 1);
        TestSupport.elapse(600);
        assertFalse(window.isVisible());
    }

    @Test
    public void iconTrimmingMeasuresTheWidestTransparentMarginOnEverySide() {
        // A 40 x 40 bitmap with the left 30 columns red leaves a 10 px transparent margin on the
        // right and 0 on the other sides. The result of 10 shows that the largest of the four
        // margins is returned.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 40; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        assertEquals(10, EdgeLightingUtil.getTransparentDistance(bitmap));
        // A single transparent pixel at (0, 0) gives 0, because row 0 and column 0 still contain
        // red, so no edge has a fully transparent line.
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(0, 0, Color.TRANSPARENT);
        assertEquals(0, EdgeLightingUtil.getTransparentDistance(bitmap));
    }
}

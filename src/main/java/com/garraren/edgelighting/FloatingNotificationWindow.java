/*
 * Shows one notification as a floating overlay card just below the status bar, which the user can
 * drag sideways. A single shared instance is built on the first request; later requests only swap
 * in the new notification. The parent controller calls getLayoutParams and createView, and the
 * drag and slide-back code then change that same layoutParams object and push it to windowManager.
 * Touches go to the message view first, then move the window or, on a short release, animate it
 * back to x = 0.
 */
package com.garraren.edgelighting;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

public class FloatingNotificationWindow extends FloatingWindowController implements View.OnTouchListener {
    private static final String TAG = FloatingNotificationWindow.class.getSimpleName();
    /**
     * Volatile so the double-checked creation in getInstance reads a fully built instance.
     */
    private static volatile FloatingNotificationWindow instance = null;

    private NotificationMessageView messageView = null;
    private StatusBarNotification notification;
    private KeyguardManager keyguardManager = null;
    /**
     * Raw finger x and window x at touch-down; a move places the window at windowStartX plus the
     * finger's offset from touchStartX.
     */
    private float touchStartX = 0;
    private int windowStartX = 0;
    /**
     * Raw screen point of the last down, used to measure how far a gesture has travelled; reset to
     * 0,0 on release.
     */
    private Point touchOrigin = new Point();
    /**
     * Travel in pixels at or beyond which a release no longer slides the card back; the message
     * view takes its fade threshold from the same width helper.
     */
    private float dismissDistance = 0;

    private FloatingNotificationWindow(Context context, StatusBarNotification notification) {
        super(context);
        this.notification = notification;
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        dismissDistance = EdgeLightingUtil.getMaxWidth(context);
    }

    /**
     * The context is used only when the instance is first built. Later calls only replace the
     * stored notification, so a message view that already exists keeps the one it was given.
     */
    public static FloatingNotificationWindow getInstance(Context context, StatusBarNotification notification) {
        if (instance == null) {
            synchronized (EdgeLightingWindow.class) {
                if (instance == null) {
                    instance = new FloatingNotificationWindow(context, notification);
                }
            }
        }else {
            instance.notification = notification;
        }
        return instance;
    }

    /**
     * Returns the shared instance without creating one, so it is null until getInstance has run.
     */
    public static FloatingNotificationWindow peekInstance() {
        return instance;
    }

    @Override
    protected WindowManager.LayoutParams getLayoutParams() {
        // Each call puts a fresh object in the inherited layoutParams field; slideBack and onTouch
        // change that object's x and push it to the window manager.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable keeps key input with the app underneath, and not touch modal lets touches
        // outside the card reach other windows. The layout flags let the window sit over the
        // status bar area and move past the screen edge when dragged.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // From Android O the overlay type is used. Older releases use the system alert type while
        // unlocked and the system error type while the keyguard is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else if (!keyguardManager.isKeyguardLocked()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Offset by the status bar height so the card sits just beneath it; x stays 0, the centred
        // position that drags are measured from.
        layoutParams.y = EdgeLightingUtil.getStatusBarHeight(context);

        return layoutParams;
    }

    @Override
    protected View createView() {
        LightingLog.logDebug(TAG, "getView: ");
        // Built with whatever notification the instance holds at this moment, and the window
        // listens to its touches.
        messageView = new NotificationMessageView(context, notification);
        messageView.setOnTouchListener(this);
        return messageView;
    }

    // Slides the window back to its original x position, restoring the alpha along the way
    private void slideBack(){
        // Alpha returns to 1 in step with the distance covered. Example: a card released at x =
        // 200 with alpha 0.4 has alphaChanged = 0.6. At x = 100 the alpha is 0.4 + 0.6 × 100/200 =
        // 0.7, and at x = 0 it is 1. A negative x works the same way.
        final int totalDistance = layoutParams.x;
        final float alphaChanged = 1 - messageView.getAlpha();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.x, 0);
        valueAnimator.setDuration(500);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.x = (Integer) valueAnimator.getAnimatedValue();
                // The totalDistance == 0 branch avoids a division by zero when the window is
                // already at x = 0.
                messageView.setAlpha(totalDistance == 0 ? 1 : 1 - alphaChanged + alphaChanged * (totalDistance - layoutParams.x)/totalDistance);
                // Layout updates are skipped once the window is no longer shown, because the
                // animation can outlive it.
                if (isVisible()){ windowManager.updateViewLayout(messageView, layoutParams); }
            }
        });
        valueAnimator.start();
    }

    @Override
    protected void onAutoHide() {
        // The parent's auto-hide runs only when the view's exit animation calls back. If no view
        // has been created, nothing runs, not even the parent's hide.
        if (messageView != null){
            messageView.hide(new Runnable() {
                @Override
                public void run() {
                    FloatingNotificationWindow.super.onAutoHide();
                }
            });
        }
    }

    public StatusBarNotification getNotification() {
        return notification;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Straight-line distance in raw screen pixels from the touch-down point; only the release
        // branch uses it.
        double distance = Math.sqrt(
                (motionEvent.getRawX() - touchOrigin.x) * (motionEvent.getRawX() - touchOrigin.x)
                        + (motionEvent.getRawY() - touchOrigin.y) * (motionEvent.getRawY() - touchOrigin.y)
        );

        // Down events are not passed to the message view. Every other action reaches it before the
        // window reacts, so its fade and tap handling see the event first.
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN
                &&motionEvent.getAction() != MotionEvent.ACTION_POINTER_DOWN) {
            messageView.onTouch(view, motionEvent);
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                // A release closer than dismissDistance slides the card home. At or past it, the
                // window stays where the drag left it.
                if (distance < dismissDistance) slideBack();
                touchOrigin.x = 0;
                touchOrigin.y = 0;
                break;
            }
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:{
                touchStartX = motionEvent.getRawX();
                touchOrigin.x = (int) motionEvent.getRawX();
                touchOrigin.y = (int) motionEvent.getRawY();
                // Storing the window's own x lets a second drag continue from where the card was
                // left.
                windowStartX = layoutParams.x;
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                // Only x follows the finger. Example: window at 0, down at raw x 300, finger now
                // at 380 gives x = 80.
                layoutParams.x = (int) (windowStartX + motionEvent.getRawX() - touchStartX);
                windowManager.updateViewLayout(messageView, layoutParams);
                break;
            }

        }

        // Every event is reported as consumed, so this listener receives the whole gesture.
        return true;
    }
}

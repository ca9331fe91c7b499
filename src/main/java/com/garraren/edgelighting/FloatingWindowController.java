/*
 * Keeps a single overlay view in the WindowManager. show checks the overlay and
 * notification-listener permissions, removes the current view, adds a fresh one from the
 * subclass's createView, fades it in and schedules its removal. Removal goes through hideView,
 * which acts only while isShowing is set. Timed and requested dismissals run autoHideRunnable,
 * which raises dismissPending so that onAutoHide will hide the view. Views that implement
 * FloatingViewCallbackOwner report back through FloatingEventListener, which re-shows them on
 * rotation or removes them. All posted work runs on the context's main looper.
 */
package com.garraren.edgelighting;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.garraren.edgelighting.edgelighting.R;

public abstract class FloatingWindowController {
    private static final String TAG = EdgeLightingWindow.class.getSimpleName();
    private boolean isShowing = false;//是否展示
    private int durationMs = 7000;
    /**
     * onAutoHide removes the view only while this flag is set. show clears it, so a newer show
     * cancels a dismiss that is already queued.
     */
    private boolean dismissPending = false;//重要状态
    private Toast toast = null;
    private Object lock = new Object();
    private FloatingEventListener eventListener = new FloatingEventListener();
    /**
     * The elapsedRealtime of the last show, which onOrientationChanged reads to work out the time
     * left.
     */
    private double shownAtMillis = 0;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    protected Handler handler;
    protected Context context;
    protected View view;

    protected FloatingWindowController(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = EdgeLightingUtil.createLayoutParams(this.context.getApplicationContext());
        handler = new Handler(this.context.getMainLooper());
    }

    /**
     * Checks the overlay window permission and the notification listener permission,
     * requesting whichever is missing.
     *
     * @return Boolean true or false.
     */
    private boolean checkOverlayPermission() {
        // Both checks always run, so one call may open both settings screens. The result is true
        // only if both permissions are present.
        boolean canDrawOverlay = true;

        if (!EdgeLightingUtil.canDrawOverlays(context)) {
            EdgeLightingUtil.requestOverlayPermission(context);
            canDrawOverlay = false;
        }

        if (!EdgeLightingUtil.isNotificationListenerEnabled(context)) {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            canDrawOverlay = false;
        }

        return canDrawOverlay;
    }

    private void hideView() {
        synchronized (lock) {
            // Does nothing unless a view is marked as showing. requestDismiss sets isShowing first
            // when it must force a removal.
            if (isShowing) {
                isShowing = false;
                handler.removeCallbacks(autoHideRunnable);
                try {
                    if (view != null) {
                        windowManager.removeView(view);
                    }
                } catch (IllegalArgumentException e) {//view not attached to window manager
                    LightingLog.logErrorWithException(TAG, "hideInner: ", e);
                }
                view = null;
            }
        }
    }

    private boolean isKeepGoingView() {
        if (view instanceof EdgeLightingView) {
            // getDuration turns a true result here into -1, which means no auto-hide.
            return EdgeLightingUtil.isKeepGoingEnabled(context);//is enabled
        }
        return false;
    }

    protected WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void show(int durationMs) {
        if (!checkOverlayPermission()) {//requsetOverlayPermission
            // toast stays non-null for 800 ms after it is shown, so repeated calls in that span
            // show no second toast.
            if (toast == null) {
                toast = Toast.makeText(context.getApplicationContext(), R.string.toast_permission_requested, Toast.LENGTH_LONG);
                toast.show();
                LightingLog.logDebug(TAG, "show: ");
                handler.postDelayed(clearToastRunnable, 800); // allow the toast again after a short delay
            }
            return;
        }

        // Removing the current view first clears isShowing, so the block below runs and each call
        // adds a new view.
        hideView();
        dismissPending = false;

        synchronized (lock) {
            if (!isShowing) {
                isShowing = true;
                view = createView();

                if (view instanceof FloatingViewCallbackOwner) {
                    ((FloatingViewCallbackOwner) view).setFloatingViewEventCallback(eventListener);
                }

                // The view is added fully transparent, and fadeInRunnable makes it opaque about 50
                // ms later.
                view.setAlpha(0);
                windowManager.addView(view, getLayoutParams());
                // Removing a runnable that is not queued does nothing, so no hasCallbacks check
                // (Android Q on only) is needed.
                handler.removeCallbacks(fadeInRunnable);
                handler.postDelayed(fadeInRunnable, 50);//delay a moment.然后显示。

                shownAtMillis = SystemClock.elapsedRealtime();

                this.durationMs = durationMs;
                int duration = getDuration();
                if (duration != -1) {
                    handler.postDelayed(autoHideRunnable, duration);//打开view后显示一段时间
                }
            }
        }
    }

    /**
     * Example: show(3000) gives 3000. show(0) gives -1 for an EdgeLightingView with keep-going
     * enabled, and 7000 otherwise. A negative argument is treated like 0.
     */
    public int getDuration() {
        int duration;
        if (this.durationMs > 0) {
            duration = this.durationMs;
        } else if (isKeepGoingView()) {
            duration = -1;
        } else {
            duration = 7000;
        }
        return duration;
    }

    protected abstract View createView();

    private Runnable clearToastRunnable = new Runnable() {
        @Override
        public void run() {
            FloatingWindowController.this.toast = null;
        }
    };

    private Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.setAlpha(1.0f);
            }
        }
    };


    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Setting the flag first lets the check in onAutoHide pass, so every run of this
            // runnable hides the current view.
            dismissPending = true;
            onAutoHide();
        }
    };

    protected void onAutoHide() {
        if (dismissPending) {
            dismissPending = false;
            hideView();
        }
    }

    public boolean isVisible() {
        return isShowing;
    }

    public void postDismiss() {
        handler.post(autoHideRunnable);
    }

    public void hideLater(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    /**
     * Calls show(0), which removes any current view and adds a new one lasting whatever
     * getDuration picks for 0, so the window is left showing.
     */
    public void hide() {
        show(0);
    }

    public class FloatingEventListener implements FloatingViewCallback {
        @Override
        public void onOrientationChanged() {
            // Measured against a fixed 7000 ms, not the stored duration. Shown 3000 ms ago gives
            // 4000, so show(4000) rebuilds the view; at 7000 ms or more nothing is re-shown.
            int leftTime = 7000 - (int) (SystemClock.elapsedRealtime() - shownAtMillis);

            // show(0) here means no time limit when the new view is an EdgeLightingView, and 7000
            // ms otherwise.
            if (EdgeLightingUtil.isKeepGoingEnabled(context)) {//keep going
                show(0);
            } else if (leftTime > 0) {
                show(leftTime);
            }
        }

        /**
         * Removes the given floating view from the window.
         *
         * @param floatingView the view to dismiss
         */
        @Override
        public void requestDismiss(View floatingView) {
            // isShowing is forced true in each branch so that hideView does not skip the removal.
            // With no current view, a non-null floatingView is removed on its own; if both are
            // null nothing happens.
            if (view == null) {
                if (floatingView != null) {
                    isShowing = true;
                    view = floatingView;
                    hideView();
                }
            } else if (view == floatingView) {
                isShowing = true;
                dismissPending = true;
                onAutoHide();
            } else if (floatingView != null) {
                // For a different view, the current one is removed, then the given one, and an
                // error is logged with it.
                isShowing = true;
                hideView();
                isShowing = true;
                view = floatingView;
                hideView();
                LightingLog.logErrorWithException(TAG, "requestDismiss: ", new Exception("FloatingView fatal error" + floatingView));
            }
        }
    }
}

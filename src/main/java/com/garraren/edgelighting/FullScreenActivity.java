/*
 * A lock-screen activity that wakes the screen and shows an edge-lighting view plus a draggable
 * message for the notification held by FloatingNotificationWindow. onCreate reads the keyguard
 * state once, sets the window flags, takes the notification, registers a screen receiver and arms
 * a 15-second finish. onStart adds the views only while the keyguard was locked at creation, and
 * onResume posts a finish otherwise. A horizontal drag on the message container moves it and
 * springs it back on release, while double taps and long drags on the activity itself finish it.
 * The lighting and message views can end it through requestDismiss.
 */
package com.garraren.edgelighting;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garraren.edgelighting.edgelighting.R;

public class FullScreenActivity extends Activity implements FloatingViewCallback {

    private static final String logTag = "EdgLg-" + FullScreenActivity.class.getSimpleName();

    private PowerManager powerManager;

    private KeyguardManager keyguardManager;

    private FrameLayout fullScreenContainer;

    private LinearLayout messageContainer;

    private EdgeLightingView lightingView;

    private NotificationMessageView notificationView;

    /**
     * Threshold from EdgeLightingUtil.getMaxWidth, in raw pixels. It decides both whether a
     * released message drag springs back and whether a drag on the activity finishes it.
     */
    private float dismissDistance;

    /**
     * Copied in onCreate from the FloatingNotificationWindow instance. It stays null when there is
     * none, and onStart then finishes.
     */
    private StatusBarNotification notification;

    /**
     * Raw screen position of the last down event, shared by touchListener and onTouchEvent.
     * touchListener resets it to (0, 0) on release.
     */
    private Point lastTouchPoint = new Point();

    /**
     * 上一次触摸时间
     */
    private float lastTapTime = 0;

    /**
     * 触摸开始的时候的X坐标
     */
    private float touchStartX = 0;
    /**
     * float view 开始时的X坐标
     */
    private float viewStartX = 0;
    /**
     * 是否已经注册本广播
     */
    private boolean receiverRegistered = false;

    /**
     * 是否已经添加 Edge Lighting 视图到 FrameLayout
     */
    private boolean lightingViewAdded = false;

    /**
     * 锁屏了
     */
    private boolean keyguardLocked = false;

    /**
     * Created with the activity, so finishRunnable runs on the thread that handles lifecycle
     * callbacks.
     */
    private Handler handler = new Handler();

    /**
     * The same instance serves the 15-second timeout and the post from onResume, so the single
     * removeCallbacks in onDestroy clears both.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // Finish activity.
            finish();
        }
    };

    /**
     * 监听 {@link Intent#ACTION_SCREEN_OFF}{@link Intent#ACTION_USER_PRESENT}
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "onReceive: " + intent.getAction());
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // USER_PRESENT only arrives when registerScreenReceiver added it, which needs the
            // keyguard locked at creation.
            if (Intent.ACTION_USER_PRESENT.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                finish();
            }
        }
    };

    /**
     * Drags the message container horizontally and returns true, so the touches are consumed here.
     * Down events are not forwarded to notificationView; every other action is forwarded before
     * the switch.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Distance from the last touch-down point.
            double distance = Math.sqrt((event.getRawX() - lastTouchPoint.x) * (event.getRawX() - lastTouchPoint.x) + (event.getRawY() - lastTouchPoint.y) * (event.getRawY() - lastTouchPoint.y));
            if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_POINTER_DOWN) {
                notificationView.onTouch(v, event);
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchStartX = event.getRawX();
                    lastTouchPoint.x = (int) event.getRawX();
                    lastTouchPoint.y = (int) event.getRawY();
                    viewStartX = messageContainer.getX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // A release closer than dismissDistance to the down point springs the
                    // container back. A longer drag leaves it where it was dropped.
                    if (distance < dismissDistance) {
                        slideBack();
                    }
                    lastTouchPoint.x = lastTouchPoint.y = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The container follows the finger's offset from the down point. For example,
                    // viewStartX 0, touchStartX 300 and raw X 420 give setX(120).
                    float translationX = viewStartX + event.getRawX() - touchStartX;
                    messageContainer.setX(translationX);
                    break;
            }
            return true;
        }
    };

    /**
     * Animates the container from its current X back to viewStartX over 500 ms. With an offset of
     * 200, value runs 0 to 200, X goes viewStartX+200 to viewStartX, and alpha goes startAlpha to
     * startAlpha+1. A left drag of -200 gives value 0 to -200, so value/distance still rises from
     * 0 to 1.
     */
    private void slideBack() {
        final float distance = messageContainer.getX() - viewStartX;
        // With the view fully opaque startAlpha is 0, so alpha rises from 0 to 1 across the
        // animation. Without sideways distance there is nothing to slide, and alpha is 1.
        final float startAlpha = 1 - notificationView.getAlpha();
        ValueAnimator animator = ValueAnimator.ofFloat(0, distance);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (null != notificationView) {
                    notificationView.setAlpha(distance == 0 ? 1 : startAlpha + value / distance);
                    messageContainer.setX(viewStartX - value + distance);
                }
            }
        });
        animator.start();
    }

    private void setupWindow() {
        Window window = getWindow();
        // The translucent flags are cleared first so the decor view can lay content under the
        // status and navigation bars. On pre-Lollipop devices they are added back.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        int flag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(flag);
        }
        // 唤醒屏幕
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // On API 27 and later the activity methods are used, and below that the
        // FLAG_SHOW_WHEN_LOCKED window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // 锁屏时显示
            flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            window.addFlags(flag);
        }
    }

    private void registerScreenReceiver() {
        // The flag prevents a second registration of the same receiver. onDestroy clears it
        // through unregisterScreenReceiver.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            if (keyguardLocked) {
                filter.addAction(Intent.ACTION_USER_PRESENT);
            }
            registerReceiver(screenReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Clears the old view's callback so it can no longer call requestDismiss, then builds a fresh
     * view for the same notification. The new view has no touch listener, so callers must set it
     * again.
     */
    private void replaceNotificationView() {
        notificationView.setFloatingViewEventCallback(null);
        messageContainer.removeView(notificationView);
        addNotificationView();
    }

    /**
     * 添加 Edge Lighting 视图
     */
    private void addLightingView() {
        // Guarded so repeated onStart calls add the lighting view only once per activity.
        if (!lightingViewAdded) {
            Bundle arguments = new Bundle();
            arguments.putString("PackageName", notification.getPackageName());
            lightingView = new EdgeLightingView(this);
            lightingView.setFloatingViewEventCallback(this);
            lightingView.setBundle(arguments);
            fullScreenContainer.addView(lightingView);
            lightingViewAdded = true;
        }
    }

    private void addNotificationView() {
        notificationView = new NotificationMessageView(this, notification);
        notificationView.setFloatingViewEventCallback(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The fullscreen layout draws under the status bar, so a top margin of its height keeps
        // the message below it.
        layoutParams.topMargin = EdgeLightingUtil.getStatusBarHeight(getApplicationContext());
        messageContainer.addView(notificationView, layoutParams);
    }

    private void unregisterScreenReceiver() {
        if (receiverRegistered) {
            // The flag is cleared before unregistering, so a repeated call does nothing.
            receiverRegistered = false;
            unregisterReceiver(screenReceiver);
        }
    }

    @Override
    public void onOrientationChanged() {
        if (null != notificationView) {
            replaceNotificationView();
            // The new view takes the drag listener that onStart gave the old one.
            notificationView.setOnTouchListener(touchListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate: ");
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_full_screen);
        fullScreenContainer = (FrameLayout) findViewById(R.id.id_llt_full_screen_container);
        messageContainer = (LinearLayout) findViewById(R.id.id_llt_message_container);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        dismissDistance = EdgeLightingUtil.getMaxWidth(getApplicationContext());
        // Captured once here. registerScreenReceiver, onStart and onResume all branch on this
        // snapshot rather than the live state.
        keyguardLocked = keyguardManager.isKeyguardLocked();
        setupWindow();
        if (null != FloatingNotificationWindow.peekInstance()) {
            notification = FloatingNotificationWindow.peekInstance().getNotification();
        }
        registerScreenReceiver();
        // The activity finishes after 15000 ms however it was used.
        handler.postDelayed(finishRunnable, 15000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy: ");
        unregisterScreenReceiver();
        handler.removeCallbacks(finishRunnable);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(logTag, "onNewIntent: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume: ");
        // With the keyguard not locked at creation, the finish is posted, so it runs after
        // onResume returns.
        if (!keyguardLocked) { // 没有锁屏
            handler.post(finishRunnable);
        }
    }

    @Override
    protected void onStart() {
        Log.d(logTag, "onStart: ");
        super.onStart();
        if (null != notification) {
            // When unlocked, no views are added; onResume then ends the activity.
            if (keyguardLocked) {
                addLightingView();
                if (null == notificationView) {
                    addNotificationView();
                } else {
                    replaceNotificationView();
                }
                // The listener has to be set again because replaceNotificationView replaced the
                // view.
                notificationView.setOnTouchListener(touchListener);
            }
        } else {
            Log.d(logTag, "onStart: no notification");
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "onStop: ");
    }

    /**
     * Receives the touches that reach the activity because no child consumed them. touchListener
     * consumes the message view's touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double distance = Math.sqrt((event.getRawX() - lastTouchPoint.x) * (event.getRawX() - lastTouchPoint.x) + (event.getRawY() - lastTouchPoint.y) * (event.getRawY() - lastTouchPoint.y));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second down within 200 ms of the last recorded tap finishes the activity;
                // otherwise this tap's time is stored.
                if (SystemClock.elapsedRealtime() - lastTapTime < 200) {
                    finish();
                } else {
                    lastTapTime = SystemClock.elapsedRealtime();
                }
                lastTouchPoint.x = (int) event.getRawX();
                lastTouchPoint.y = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving at least dismissDistance from the down point finishes the activity.
                if (distance >= dismissDistance) {
                    finish();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Both the lighting view and the message view have this activity as their callback, so either
     * can end it.
     */
    @Override
    public void requestDismiss(View view) {
        finish();
    }
}

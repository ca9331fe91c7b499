/*
 * Shows a banner ad from the Google Mobile Ads SDK in a floating overlay window and keeps
 * reloading it while the screen is on. One instance, created through getInstance, builds the ad
 * view and a square window layout sized to the shorter screen side, and registers for screen on
 * and off broadcasts. Refreshing is a loop on the inherited handler: checkOverlayPermission posts
 * refreshRunnable after sixty seconds, and each run loads an ad and calls checkOverlayPermission
 * again. The loop stops once either permission is missing, and it starts again on the next
 * screen-on broadcast or outside call. Each successful load posts showAdRunnable, which calls the
 * inherited hide().
 */
package com.garraren.edgelighting.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garraren.edgelighting.EdgeLightingUtil;
import com.garraren.edgelighting.FloatingWindowController;
import com.garraren.edgelighting.LightingLog;

public class AdEdgeLightingView extends FloatingWindowController{
    private final String logTag = AdEdgeLightingView.class.getSimpleName();
    /**
     * Side length in pixels of the square overlay window. The constructor sets it to the shorter
     * of the display's width and height.
     */
    private int adSize = 0;
    private AdView adView;
    private RotatedLinearLayout container;

    /**
     * Lazily created single instance; see getInstance.
     */
    private static AdEdgeLightingView instance;
    private PowerManager powerManager;
    private DisplayMetrics displayMetrics;
    /**
     * True from the moment a refresh is posted until it runs, so checkOverlayPermission cannot
     * queue a second delayed refresh.
     */
    private boolean refreshing;
    /**
     * Delay between ad reloads: 60,000 ms is one minute.
     */
    private static final long REFRESH_INTERVAL_MS = 60_000;
    /**
     * Loads an ad only while the screen is interactive, then clears the refreshing flag. It ends
     * with checkOverlayPermission, which schedules the next refresh one interval later.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            requestAd();
            // This must be cleared before checkOverlayPermission below runs. Otherwise its guard
            // would see a refresh still pending and the loop would end.
            refreshing = false;
            checkOverlayPermission();
        }
    };

    /**
     * While the app can draw over other apps and has notification access (both of which show
     * needs), schedules refreshRunnable one refresh interval from now. The refreshing flag keeps a
     * second one from being scheduled while one is pending.
     */
    public void checkOverlayPermission(){
        if (!refreshing && EdgeLightingUtil.canDrawOverlays(context) && EdgeLightingUtil.isNotificationListenerEnabled(context)) {
            refreshing = true;
            handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
        }
    }

    /**
     * Posted on each successful ad load; it calls hide() from the superclass.
     */
    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Guards against registering screenReceiver twice. It is read and set only inside the block
     * synchronized on the receiver.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored, which also keeps equals below from running
            // on null.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Turning the screen on restarts the refresh loop if it had stopped. When a
                // refresh is already pending, the refreshing flag makes this do nothing.
                checkOverlayPermission();
            }
        }
    };


    private void registerScreenReceiver() {
        // Locking on the receiver makes the check and set of receiverRegistered one step, so two
        // callers cannot both register it.
        synchronized (screenReceiver) {
            if (!receiverRegistered) {
                receiverRegistered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                context.getApplicationContext().registerReceiver(screenReceiver, filter);
            }
        }
    }

    private void requestAd(){
        // isInteractive exists from API 20 (KITKAT_WATCH), and older releases use isScreenOn. With
        // the screen off no request is made, but refreshRunnable still schedules the next run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Double-checked locking. The outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer one from each creating an instance.
     * Later calls ignore their context argument.
     */
    public static AdEdgeLightingView getInstance(Context context) {
        if (instance == null) {
            synchronized (AdEdgeLightingView.class) {
                if (instance == null) {
                    instance = new AdEdgeLightingView(context);
                }
            }
        }
        return instance;
    }

    AdEdgeLightingView(Context context) {
        super(context);
        // Uses this.context, the field the superclass constructor sets, while the display metrics
        // come from the argument.
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        displayMetrics = context.getResources().getDisplayMetrics();

        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // adListener is a field initializer, and those all run before the constructor body, so it
        // is already non-null here.
        adView.setAdListener(adListener);

        container = new RotatedLinearLayout(this.context);
        registerScreenReceiver();

        // Shorter screen side. For example, a 1080 x 2340 portrait display gives 1080, so the
        // window becomes 1080 by 1080 pixels.
        int minSize = displayMetrics.widthPixels >= displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        adSize = minSize;

        // 设置系统状态栏悬浮窗口
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required from API 26 (O); earlier releases use
        // TYPE_SYSTEM_OVERLAY.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        layoutParams.format = PixelFormat.RGBA_8888;
        // 设置窗口初始停靠位置.
        layoutParams.width = adSize;
        layoutParams.height = adSize;
        // With TOP gravity this offset pushes the window down by the status bar height, so it
        // starts just below the bar.
        layoutParams.y = EdgeLightingUtil.getStatusBarHeight(this.context);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;

        // Together these flags let touches outside the window reach the windows below it, keep it
        // from taking key focus, and allow it to be placed past the screen's limits.
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; //无焦点
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

    }


    @Override
    protected View createView() {
        // A view can have only one parent, so the AdView is taken out of the container before it
        // is added again. This lets createView be called more than once.
        if (adView.getParent() != null) {
            container.removeView(adView);
        }
        container.addView(adView);
        return container;
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // Removing any queued run first means that loads arriving close together leave only
            // one pending call.
            handler.removeCallbacks(showAdRunnable);
            handler.post(showAdRunnable);
            LightingLog.logDebug(logTag, "onAdLoaded: ");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Each failure is only logged and no retry is made here. The next refresh cycle makes
            // the next request.
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    //Something happened internally; for instance, an invalid response was received from the ad server. Payment not be implemented
                    LightingLog.logDebug(logTag, "onAdFailedToLoad: errorCode " + errorCode + " Something happened internally; for instance, an invalid response was received from the ad server. Payment not be implemented");
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    //The ad request was invalid; for instance, the ad unit ID was incorrect.
                    LightingLog.logDebug(logTag, "onAdFailedToLoad: errorCode " + errorCode + " The ad request was invalid; for instance, the ad unit ID was incorrect.");
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    //The ad request was unsuccessful due to network connectivity.
                    LightingLog.logDebug(logTag, "onAdFailedToLoad: errorCode " + errorCode + " The ad request was unsuccessful due to network connectivity.");
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    //The ad request was successful, but no ad was returned due to lack of ad inventory.
                    LightingLog.logDebug(logTag, "onAdFailedToLoad: errorCode " + errorCode + " The ad request was successful, but no ad was returned due to lack of ad inventory.");
                    break;
                default:
                    LightingLog.logDebug(logTag, "onAdFailedToLoad: errorCode " + errorCode);
                    break;
            }
        }

        @Override
        public void onAdOpened() {
            LightingLog.logDebug(logTag, "onAdOpened: ");
        }

        @Override
        public void onAdLeftApplication() {
            LightingLog.logDebug(logTag, "onAdLeftApplication: ");
        }

        @Override
        public void onAdClosed() {
            LightingLog.logDebug(logTag, "onAdClosed: ");
        }
    };

    /**
     * Vertical LinearLayout that rotates itself 90 degrees about its centre when attached, so the
     * banner is drawn sideways inside the square window.
     */
    class RotatedLinearLayout extends LinearLayout {
        public RotatedLinearLayout(Context context) {
            this(context, null);
        }

        public RotatedLinearLayout(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public RotatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The rotation is absolute, so setting it again on each attach does not add up.
            setRotation(90);
        }

    }

}

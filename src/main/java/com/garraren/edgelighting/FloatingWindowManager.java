/*
 * Keeps one full-screen overlay view that paints rounded screen corners, either as a coloured mask
 * or as a corner image in each corner, using values from the default shared preferences.
 * showOverlay adds the view to the window manager, starts a once-per-second poll and registers a
 * screen on/off receiver; hideOverlay undoes all three, and overlayShown stops either from acting
 * twice. The poll, paused while the screen is off, asks the view whether the orientation changed,
 * and a change restarts the overlay with a newly built view sized for the new screen.
 */
package com.garraren.edgelighting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.garraren.edgelighting.edgelighting.R;

public class FloatingWindowManager {
    private static final String TAG = FloatingWindowManager.class.getSimpleName();
    /**
     * True between showOverlay and hideOverlay; it guards adding, removing and refreshing the
     * overlay view.
     */
    private boolean overlayShown = false;

    private static FloatingWindowManager instance;

    private Context context;
    private WindowManager windowManager;

    private RoundCornerView overlayView;

    /**
     * Bound to the looper of the thread that first builds the manager. Message 1 is the
     * orientation poll: it checks the view while one is shown and always reschedules itself, so it
     * repeats every second until cancelled.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (overlayShown)
                        overlayView.onOrientationChanged();
                    schedulePoll();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pauses polling while the screen is off and resumes it when the screen turns on; other
     * actions, and a missing action, are ignored.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    cancelPoll();
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    schedulePoll();
                }
            }
        }
    };

    private boolean receiverRegistered = false;

    private FloatingWindowManager(Context context){
        this.context = context;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

    }

    /**
     * Lazily creates the single instance with a second null check under the lock. It keeps the
     * application context rather than the caller's.
     */
    public static FloatingWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EdgeLightingWindow.class) {
                if (instance == null) {
                    instance = new FloatingWindowManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void registerScreenReceiver() {
        // receiverRegistered makes registration idempotent: repeat calls while registered do
        // nothing, and unregisterScreenReceiver acts only while registered.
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


    private void cancelPoll() {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    /**
     * Any pending poll is removed first, so at most one poll message is queued at a time.
     */
    private void schedulePoll() {
        cancelPoll();
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    private void unregisterScreenReceiver() {
        synchronized (screenReceiver) {
            if (receiverRegistered) {
                receiverRegistered = false;
                context.getApplicationContext().unregisterReceiver(screenReceiver);
            }
        }
    }

    public void hideOverlay() {

        // Does nothing when no overlay is shown, so repeated hides have no effect.
        if (overlayShown) {
            overlayShown = false;

            windowManager.removeViewImmediate(overlayView);
            cancelPoll();
            unregisterScreenReceiver();
        }
    }

    public void refreshOverlay() {
        // Runs on the calling thread's looper: a shown view re-reads its preferences in place;
        // otherwise the overlay is created, and its new view reads them anew.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (overlayShown) {
                    if (overlayView != null)
                        overlayView.reloadPrefs();
                } else {
                    showOverlay();
                }
            }
        });
    }

    public void showOverlayAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showOverlay();
            }
        });
    }

    /**
     * A new view is built rather than reused, so loadPrefs reads the screen size, density and
     * orientation again.
     */
    public void restartOverlay() {
        hideOverlay();
        showOverlay();
    }

    public void showOverlay() {
        if (!overlayShown) {
            overlayShown = true;
            // Each show builds a new view; hideOverlay has already removed any earlier one.
            overlayView = new RoundCornerView(context);
            windowManager.addView(overlayView, EdgeLightingUtil.createLayoutParams(context));
            schedulePoll();
            registerScreenReceiver();
        }
    }

    class RoundCornerView extends View {
        private boolean roundScreenEnabled;
        private boolean drawableRoundScreenEnabled;

        float cornerSize = 100;
        int cornerColor = Color.BLACK;
        Paint paint = new Paint();

        int orientation = Configuration.ORIENTATION_UNDEFINED;
        int cornerAlpha = 255;
        SharedPreferences prefs;
        DisplayMetrics metrics;
        String cornerDrawableName;

        public RoundCornerView(Context context) {
            this(context, null);
        }

        public RoundCornerView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public RoundCornerView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            loadPrefs();
        }

        /**
         * Reads the screen size and all corner settings when the view is built. Corner size is
         * stored in dp and scaled by density: the default 30 at density 2.0 gives a 60 px radius.
         */
        private void loadPrefs() {
            // The measured size is set to the full screen here, and onDraw uses it for every
            // rectangle.
            setMeasuredDimension(EdgeLightingUtil.getScreenWidth(getContext()), EdgeLightingUtil.getScreenHeight(getContext()));
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            metrics = getContext().getResources().getDisplayMetrics();
            orientation = getContext().getResources().getConfiguration().orientation;
            cornerSize = prefs.getInt(getContext().getString(R.string.key_round_screen_corner_size), 30) * metrics.density;
            cornerColor = prefs.getInt(getContext().getString(R.string.key_round_screen_corner_color), Color.BLACK);
            roundScreenEnabled = prefs.getBoolean(getContext().getString(R.string.key_round_screen), false);
            drawableRoundScreenEnabled = prefs.getBoolean(getContext().getString(R.string.key_drawable_round_screen), false);
            cornerDrawableName = prefs.getString(getContext().getString(R.string.key_drawable_round_screen_corner_choose_res_id_name), "round_corner_default");
            cornerAlpha = prefs.getInt(getContext().getString(R.string.key_drawable_round_screen_corner_alpha), 199);
            paint.setStrokeWidth(1);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * The local value is the current orientation; only a change from the stored value restarts
         * the overlay, which replaces this view with a new one.
         */
        private void onOrientationChanged() {

            int orientation = getResources().getConfiguration().orientation;
            if (this.orientation != orientation) {
                this.orientation = orientation;
                restartOverlay();
            }
        }

        /**
         * Re-reads the same settings as loadPrefs and redraws, but keeps the stored prefs, metrics
         * and measured size, so screen size and density are not read again.
         */
        public void reloadPrefs() {
            cornerSize = (prefs.getInt(getContext().getString(R.string.key_round_screen_corner_size), 30) * metrics.density);
            cornerColor = prefs.getInt(getContext().getString(R.string.key_round_screen_corner_color), Color.BLACK);
            roundScreenEnabled = prefs.getBoolean(getContext().getString(R.string.key_round_screen), false);
            drawableRoundScreenEnabled = prefs.getBoolean(getContext().getString(R.string.key_drawable_round_screen), false);
            cornerDrawableName = prefs.getString(getContext().getString(R.string.key_drawable_round_screen_corner_choose_res_id_name), "round_corner_default");
            cornerAlpha = prefs.getInt(getContext().getString(R.string.key_drawable_round_screen_corner_alpha), 199);
            this.invalidate();

        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            LightingLog.logDebug(TAG, "onConfigurationChanged: " + newConfig.orientation);
            // Configuration callbacks and the one-second poll both check orientation through this
            // same method.
            onOrientationChanged();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Bitmap screenBitmap = null;

            if (roundScreenEnabled) {

                // The mask is built in an off-screen bitmap the size of the view and drawn last,
                // so it sits above any corner images.
                screenBitmap = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas screenCanvas = new Canvas(screenBitmap);

                paint.setColor(Color.BLACK);
                RectF targetRect = new RectF();
                targetRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
                //实现画板的圆角
                screenCanvas.drawRoundRect(targetRect, cornerSize, cornerSize, paint);

                paint.setColor(cornerColor);

                // SRC_OUT keeps the new colour only where the bitmap is still transparent, which
                // is outside the black rounded rectangle: the four corners get cornerColor and the
                // inside is cleared. With a 60 px cornerSize, each corner is the area outside a 60
                // px arc.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

                screenCanvas.drawRect(targetRect, paint);
            }
            if (drawableRoundScreenEnabled) {

                // Corner images get their own paint, so the alpha, default 199, applies to them
                // alone.
                Paint paint2 = new Paint();
                paint2.setAlpha(cornerAlpha);

                Bitmap cornerBitmap = BitmapFactory.decodeResource(getResources(), EdgeLightingUtil.getDrawableResId(getContext(), cornerDrawableName));
                // Image size is in dp with a default of 15: at density 2.0 each corner is a 30 px
                // square, so on a 1080 px wide view the top-right one spans x 1050 to 1080.
                int corner2Size = (int) (prefs.getInt(getContext().getString(R.string.key_drawable_round_screen_corner_size), 15) * metrics.density);
                canvas.drawBitmap(cornerBitmap, null, new Rect(0, 0, corner2Size, corner2Size), paint2);

                // Each copy is the previous one turned a further 90 degrees, placed top-right,
                // then bottom-right, then bottom-left.
                Bitmap rotateCorner2Bitmap = EdgeLightingUtil.rotateBitmap(cornerBitmap, 90f);
                canvas.drawBitmap(rotateCorner2Bitmap, null, new Rect(getMeasuredWidth() - corner2Size, 0, getMeasuredWidth(), corner2Size), paint2);

                Bitmap rotateCorner2Bitmap2 = EdgeLightingUtil.rotateBitmap(rotateCorner2Bitmap, 90f);
                canvas.drawBitmap(rotateCorner2Bitmap2, null, new Rect(getMeasuredWidth() - corner2Size, getMeasuredHeight() - corner2Size, getMeasuredWidth(), getMeasuredHeight()), paint2);

                Bitmap rotateCorner2Bitmap3 = EdgeLightingUtil.rotateBitmap(rotateCorner2Bitmap2, 90f);
                canvas.drawBitmap(rotateCorner2Bitmap3, null, new Rect(0, getMeasuredHeight() - corner2Size, corner2Size, getMeasuredHeight()), paint2);
            }
            if (screenBitmap != null) {
                canvas.drawBitmap(screenBitmap, 0, 0, null);
            }
        }
    }
}

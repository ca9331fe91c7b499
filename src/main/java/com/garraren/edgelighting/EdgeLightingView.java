/*
 * Draws an animated gradient border around a full-screen view and paints everything outside its
 * rounded corners black. setBundle reads per-app or global preferences into the corner radius,
 * stroke width and two colours, then starts an endlessly repeating linear animator. Each animation
 * frame rebuilds the border path, shifts a repeating diagonal gradient, checks the display
 * rotation and invalidates, so onDraw strokes the path with that gradient. Owner events go through
 * a FloatingViewCallback: rotation changes are reported, and a dismiss request follows three
 * seconds after the animator ends.
 */
package com.garraren.edgelighting;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.garraren.edgelighting.edgelighting.R;

/**
 * 边缘点亮效果View<BR>
 *
 */
public class EdgeLightingView extends View implements ValueAnimator.AnimatorUpdateListener, FloatingViewCallbackOwner, Animator.AnimatorListener {

    private static final String logTag = "EdgLg-" + EdgeLightingView.class.getSimpleName();

    /**
     * Owner that is told about rotation changes and asked to dismiss; it stays null until
     * setFloatingViewEventCallback, and both uses check for null.
     */
    FloatingViewCallback callback = null;
    Paint paint = new Paint();

    /**
     * 使用浮点数类型，使动画采用插值器计算出的值更平滑
     */
    ValueAnimator animator;

    /**
     * 当前设备旋转的方向<BR>
     * 0 手机正方向<BR>
     * 1  手机顺时针旋转90°<BR>
     * 2  手机顺时针旋转180°<BR>
     * 3  手机顺时针旋转270°<BR>
     */
    int rotation = 0;

    WindowManager windowManager;
    /**
     * Created with the constructing thread's looper, so the posted animator start and the delayed
     * dismiss both run on that thread.
     */
    Handler handler = new Handler();

    SharedPreferences prefs;
    /**
     * Settings passed to setBundle; only the "PackageName" entry is read, and when it is absent
     * the global preference keys are used.
     */
    Bundle args;

    /**
     * Corner radius in pixels: the stored value times display density, e.g. 30 × 3.0 = 90 px; zero
     * until setBundle.
     */
    float cornerRadius = 0;
    /**
     * Full stroke width in pixels, scaled the same way as cornerRadius (default 5 × density).
     */
    float lightingSize = 0;
    /**
     * Initial value only; getLightingColor overwrites it from preferences, with a different
     * default.
     */
    int lightingColor = 0xffe91e63;

    /**
     * Middle stop of the gradient; stays 0 (fully transparent) until getLightingMixedColor runs.
     */
    int mixedColor = 0;

    /**
     * Border geometry size, captured in onAttachedToWindow; the shader instead uses getWidth and
     * getHeight at each frame.
     */
    int viewWidth;
    int viewHeight;
    DisplayMetrics displayMetrics;

    /**
     * shader
     */
    LinearGradient shader;

    /**
     * Rounded-rectangle outline along the view edges, reset and rebuilt in place on every frame.
     */
    Path borderPath = new Path();

    /**
     * Posted with a 3 s delay by onAnimationEnd and removed in onDetachedFromWindow; without a
     * callback it does nothing.
     */
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.requestDismiss(EdgeLightingView.this);
            }
        }
    };

    /**
     * @see #EdgeLightingView(Context, AttributeSet)
     */
    public EdgeLightingView(Context context) {
        this(context, null);
    }

    /**
     * 控制边缘点亮效果的展现<BR>
     */
    public EdgeLightingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No preferences are read here; sizes, colours and the animation stay unset until
        // setBundle.
        initView();
    }

    /**
     * 更新shader
     */
    private void updateShader(float viewWidth, float viewHeight, float xOffset) {
        // Runs on every animation frame, so the border path always follows the current viewWidth,
        // viewHeight and cornerRadius.
        rebuildPaths();
        // The gradient axis spans one view diagonal, from (w·x, h·x) to (w·x + w, h·x + h); with
        // REPEAT, shifting x by 1 moves a whole period, so only the fractional part of x changes
        // the picture. For x = 0.25 on a 1000×2000 view it runs from (250, 500) to (1250, 2500).
        // Colours go lighting → mixed → lighting, so adjacent periods join without a seam.
        shader = new LinearGradient(viewWidth * xOffset, viewHeight * xOffset
                , viewWidth * xOffset + viewWidth, viewHeight * xOffset + viewHeight
                , new int[]{lightingColor, mixedColor, lightingColor}
                , new float[]{0f, 0.5f, 1.0f}
                , Shader.TileMode.REPEAT
        );
    }

    private void drawContent(Canvas canvas) {
        // An identity matrix; setting it after drawing resets the canvas transform.
        Matrix matrix = new Matrix();
        drawMask(canvas);
        canvas.setMatrix(matrix);
    }

    /**
     * 根据新的大小，重新计算相关的绘制路径
     */
    private void rebuildPaths() {
        // drawMask reads borderPath, so it must be rebuilt before the next draw.
        buildBorderPath();
        createTopEdgePath();
        createRightEdgePath();
        createBottomEdgePath();
        createLeftEdgePath();
    }

    private void drawMask(Canvas canvas) {
        // The stroke is centred on the path, and along the straight sides the path lies on the
        // view's outer edges, so only the inner half of lightingSize is visible there.
        canvas.drawPath(borderPath, paint);
        Path path = new Path(borderPath);
        // A copy keeps borderPath's own fill type unchanged; INVERSE_EVEN_ODD fills everything
        // outside the rounded rectangle, including the outer half of the stroke around each corner
        // curve.
        path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.BLACK);
        // Drawn after the stroke so the black area covers any gradient outside the corner curves.
        canvas.drawPath(path, maskPaint);
    }

    private void buildBorderPath() {
        // reset() lets the same Path object be reused every frame.
        borderPath.reset();
        borderPath.moveTo(0, cornerRadius);

        // From (0, r), this relative quad with control point (0, 0) ends at (r, 0), rounding the
        // top-left corner; each later corner uses the view corner as its control point in the same
        // way.
        borderPath.rQuadTo(0, -cornerRadius, cornerRadius, -cornerRadius);
        borderPath.lineTo(viewWidth - cornerRadius, 0);

        borderPath.quadTo(viewWidth, 0, viewWidth, cornerRadius);

        borderPath.lineTo(viewWidth, viewHeight - cornerRadius);

        borderPath.quadTo(viewWidth, viewHeight, viewWidth - cornerRadius, viewHeight);

        borderPath.lineTo(cornerRadius, viewHeight);

        borderPath.quadTo(0, viewHeight, 0, viewHeight - cornerRadius);

        borderPath.lineTo(0, cornerRadius);
        borderPath.close();
    }

    /**
     * 底边
     *
     * @return 底边所在路径
     */
    private Path createBottomEdgePath() {
        Path path = new Path();
        path.moveTo(viewWidth - cornerRadius, viewHeight);
        // Moves from (w − r, h) leftwards by w − 2r, ending at (r, h), the straight part of the
        // bottom edge between the corner curves.
        path.rLineTo(-viewWidth + cornerRadius * 2, 0);
        return path;
    }

    /**
     * 左边
     *
     * @return 左边所在路径
     */
    private Path createLeftEdgePath() {
        Path path = new Path();
        path.moveTo(0, viewHeight - cornerRadius);
        // Moves from (0, h − r) upwards to (0, r).
        path.rLineTo(0, -viewHeight + cornerRadius * 2);
        return path;
    }

    /**
     * 右边
     *
     * @return 右边所在路径
     */
    private Path createRightEdgePath() {
        Path path = new Path();
        path.moveTo(viewWidth, cornerRadius);
        // Moves from (w, r) downwards to (w, h − r).
        path.rLineTo(0, viewHeight - cornerRadius * 2);
        return path;
    }

    /**
     * 顶边
     *
     * @return 顶边所在路径
     */
    private Path createTopEdgePath() {
        Path path = new Path();
        path.moveTo(cornerRadius, 0);
        // Moves from (r, 0) rightwards to (w − r, 0).
        path.rLineTo(viewWidth - cornerRadius * 2, 0);
        return path;
    }

    private int getLightingColor() {
        // Lookup order: a per-app value under "<package>-SpecificSettingKey-" plus the key is used
        // only when that app's specific-setting flag is true; otherwise, or with a null or empty
        // package name, the global key is read, and the default applies when the key is absent.
        String packageName = null;
        if (args != null) {
            packageName = args.getString("PackageName", null);
        }
        int result;
        if (!TextUtils.isEmpty(packageName)) {
            String prefixKey = packageName + "-SpecificSettingKey-";
            boolean isAppSpecified = prefs.getBoolean(prefixKey + getResources().getString(R.string.key_specific_setting), false);
            if (isAppSpecified) {
                result = prefs.getInt(prefixKey + getResources().getString(R.string.key_lighting_color), 0xAF7FB80E);
            } else {
                result = prefs.getInt(getResources().getString(R.string.key_lighting_color), 0xAF7FB80E);
            }
        } else {
            result = prefs.getInt(getResources().getString(R.string.key_lighting_color), 0xAF7FB80E);
        }
        // Stored in the field as well as returned; setBundle ignores the return value and relies
        // on this side effect.
        lightingColor = result;
        return result;
    }

    private int getLightingMixedColor() {
        String packageName = null;
        if (args != null) {
            packageName = args.getString("PackageName", null);
        }
        int result;
        // Same lookup order as getLightingColor, using the mixed-colour key.
        if (!TextUtils.isEmpty(packageName)) {
            String prefixKey = packageName + "-SpecificSettingKey-";
            boolean isAppSpecified = prefs.getBoolean(prefixKey + getResources().getString(R.string.key_specific_setting), false);
            Log.d(logTag, "getLightingMixedColor: " + prefixKey + getResources().getString(R.string.key_specific_setting) + " isAppSpecified " + isAppSpecified);
            if (isAppSpecified) {
                result = prefs.getInt(prefixKey + getResources().getString(R.string.key_lighting_mixed_color), 0x9FE91E63);
            } else {
                result = prefs.getInt(getResources().getString(R.string.key_lighting_mixed_color), 0x9FE91E63);
            }
        } else {
            result = prefs.getInt(getResources().getString(R.string.key_lighting_mixed_color), 0x9FE91E63);
        }
        // Read by updateShader as the gradient's middle stop.
        mixedColor = result;
        return result;
    }

    private float getLightingSize() {
        String packageName = null;
        if (args != null) {
            packageName = args.getString("PackageName", null);
        }
        int result;
        // Same lookup order; the stored int is multiplied by density below.
        if (!TextUtils.isEmpty(packageName)) {
            String prefixKey = packageName + "-SpecificSettingKey-";
            boolean isAppSpecified = prefs.getBoolean(prefixKey + getResources().getString(R.string.key_specific_setting), false);
            if (isAppSpecified) {
                result = prefs.getInt(prefixKey + getResources().getString(R.string.key_lighting_size), 5);
            } else {
                result = prefs.getInt(getResources().getString(R.string.key_lighting_size), 5);
            }
        } else {
            result = prefs.getInt(getResources().getString(R.string.key_lighting_size), 5);
        }
        // Example: a stored 5 on a density-2.0 display gives a 10 px stroke.
        lightingSize = result * displayMetrics.density;
        return lightingSize;
    }

    private float getRounderCornerSize() {
        String packageName = null;
        if (args != null) {
            packageName = args.getString("PackageName", null);
        }
        int result;
        if (!TextUtils.isEmpty(packageName)) {
            String prefixKey = packageName + "-SpecificSettingKey-";
            boolean isAppSpecified = prefs.getBoolean(prefixKey + getResources().getString(R.string.key_specific_setting), false);
            if (isAppSpecified) {
                result = prefs.getInt(prefixKey + getResources().getString(R.string.key_rounded_corner), 30);
            } else {
                result = prefs.getInt(getResources().getString(R.string.key_rounded_corner), 30);
            }
        } else {
            result = prefs.getInt(getResources().getString(R.string.key_rounded_corner), 30);
        }
        // Example: the default 30 at density 2.75 gives 82.5 px.
        cornerRadius = result * displayMetrics.density;
        return cornerRadius;
    }

    /**
     * 初始化显示数据
     */
    private void initView() {
        //初始化基本信息
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Must be set here because the size readers multiply by its density.
        displayMetrics = getResources().getDisplayMetrics();
        //获取方向
        rotation = windowManager.getDefaultDisplay().getRotation();
        //初始化画布
        setMeasuredDimension(EdgeLightingUtil.getScreenWidth(getContext()), EdgeLightingUtil.getScreenHeight(getContext()));
        // Linear −2.5 → 5 over 7 s: the gradient offset advances 7.5 periods in each cycle, about
        // one colour sweep every 0.93 s.
        animator = ValueAnimator.ofFloat(-2.5f, 5f);
        animator.setDuration(7_000);
        animator.setInterpolator(new LinearInterpolator());
        // Because it repeats forever, onAnimationEnd fires only when the animator is cancelled or
        // ended from outside.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(this);
        // This view handles both per-frame updates and lifecycle events of its own animator.
        animator.addListener(this);

        paint.setColor(Color.BLACK);
        // lightingSize is still 0 here; onDraw re-applies the width that setBundle loads.
        paint.setStrokeWidth(lightingSize);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void updateOrientation() {
        // Checked on every frame, so a rotation is noticed within one frame; the stored value is
        // updated after notifying, giving one callback per change.
        int currentRot = windowManager.getDefaultDisplay().getRotation();
        if (rotation != currentRot) {
            if (callback != null) {
                callback.onOrientationChanged();
            } else {
                Log.d(logTag, "updateOrientation: mFloatingViewCallBack null");
            }
            rotation = currentRot;
        }
    }

    /**
     * 设置数据
     *
     * @param args 传递给本View的一些信息，
     *             "PackageName" :对应应用的包名
     */
    public EdgeLightingView setBundle(Bundle args) {
        // Each call re-reads every setting and starts the animation again.
        this.args = args;
        //从SharedPreferences读取一些需要的数据
        getRounderCornerSize();
        getLightingSize();
        getLightingColor();
        getLightingMixedColor();
        startAnimation();
        return this;
    }

    private void startAnimation() {
        // Posting runs the start on the handler's looper at its next turn rather than inside the
        // caller.
        handler.post(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        });
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.d(logTag, "onAnimationEnd: ");
        // The dismiss request is delayed 3 s after the animator ends.
        handler.postDelayed(dismissRunnable, 3_000);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Object value = animation.getAnimatedValue();
        if (value == null) {
            Log.e(logTag, "onAnimationUpdate:  cannot be cast to non-null type", null);
        }
        //需要在第三位小数点处截断
        float needValue = (int) (((Float) value) * 1_000) / 1_000f;
        // Uses the current laid-out size, not viewWidth and viewHeight.
        updateShader(getWidth(), getHeight(), needValue);
        updateOrientation();
        // Schedules onDraw with the new shader.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resets the baseline so updateOrientation reports only changes after attachment.
        rotation = windowManager.getDefaultDisplay().getRotation();
        // Captured once here; later size changes do not update viewWidth and viewHeight.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // cancel() on a started animator also reports onAnimationEnd, which posts
            // dismissRunnable; removing callbacks after it clears that post, so this order
            // matters.
            animator.cancel();
        }
        handler.removeCallbacks(dismissRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Re-applied each frame: the width is only known after setBundle, and updateShader
        // replaces the shader object on every update.
        paint.setStrokeWidth(lightingSize);
        paint.setShader(shader);
        drawContent(canvas);
    }

    @Override
    public void setFloatingViewEventCallback(FloatingViewCallback callback) {
        // Replaces any earlier callback; passing null stops both notifications.
        this.callback = callback;
    }

}

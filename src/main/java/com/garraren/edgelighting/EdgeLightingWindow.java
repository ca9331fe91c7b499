/*
 * Holds one shared overlay window that shows an EdgeLightingView over the whole screen.
 * getInstance creates the controller once, using double-checked locking on a volatile field.
 * setBundle stores the settings and, while the window is visible, passes them to the shown view;
 * createView builds a new view with the stored settings. getLayoutParams describes a full-screen,
 * non-focusable, non-touchable overlay anchored at the top-left.
 */
package com.garraren.edgelighting;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/**
 * 边缘点亮效果显示窗口<BR>
 *
 */
public class EdgeLightingWindow extends FloatingWindowController {

    private static final String logTag = "EdgLg-" + EdgeLightingWindow.class.getSimpleName();

    /**
     * Volatile so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile EdgeLightingWindow instance = null;
    private Bundle args;

    /**
     * 构造方法
     */
    private EdgeLightingWindow(Context context) {
        super(context);
    }

    public static EdgeLightingWindow getInstance(Context context) {
        if (instance == null) {
            synchronized (EdgeLightingWindow.class) {
                if (instance == null) {
                    // Only the first call's context is kept; contexts passed later are ignored.
                    instance = new EdgeLightingWindow(context);
                }
            }
        }
        return instance;
    }

    /**
     * 获取窗口布局参数<BR>
     */
    @Override
    protected WindowManager.LayoutParams getLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        // On API 26 and later, overlays use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_OVERLAY.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // With not-focusable and not-touchable set, input passes through to the windows below the
        // overlay.
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.width = EdgeLightingUtil.getScreenWidth(context);
        layoutParams.height = EdgeLightingUtil.getScreenHeight(context);
        //这几句的作用就是让是本View的绘制宽高等于屏幕的宽高, 并且 位于屏幕的左上角
        if (windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
            // Only in the 270° rotation is the window shifted left by the navigation bar height
            // from EdgeLightingUtil; other rotations keep x at 0.
            layoutParams.x = -EdgeLightingUtil.getRealNavigationBarHeight(windowManager);
        } else {
            layoutParams.x = 0;
        }
        layoutParams.y = 0;
        return layoutParams;
    }

    /**
     * 设置展示的信息<BR>
     *
     * @param bundle 包含所有需要的数据
     */
    public EdgeLightingWindow setBundle(Bundle bundle) {
        this.args = bundle;
        // While the window is not shown, the bundle is only stored, and createView applies it when
        // the view is built.
        if (isVisible()) {
            //已展示的情况下
            EdgeLightingView showingView = (EdgeLightingView) view;
            if (showingView != null) {
                showingView.setBundle(args);
            } else {
                LightingLog.logError(logTag ,"setInBundle: mShowingView == null");
            }
        }
        // The constructor is private, so instance is this object.
        return instance;
    }

    /**
     * 获取View<BR>
     */
    @Override
    protected View createView() {
        Log.d(logTag, "getView: ");
        EdgeLightingView view = new EdgeLightingView(context);
        // Without an earlier setBundle call, args is null and the view reads only the global
        // preferences.
        view.setBundle(args);
        return view;
    }

}

package com.garraren.edgelighting;

import android.view.View;

/**
 * 悬浮窗口事件发生时，为View\Controller 提供的回调函数<BR>
 */
public interface FloatingViewCallback {

    /**
     * 浮窗View应当被移除<BR>
     */
    void requestDismiss(View v);

    /**
     * 屏幕方向发生了改变<BR>
     */
    void onOrientationChanged();
}

package com.garraren.edgelighting;

/**
 * 需要对FloatingViewCallback进行设置的OWNER<br>
 * 
 */
public interface FloatingViewCallbackOwner {

    /**
     * 设置回调事件
     */
    void setFloatingViewEventCallback(FloatingViewCallback callback);

}

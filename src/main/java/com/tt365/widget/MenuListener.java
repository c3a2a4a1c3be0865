package com.tt365.widget;

/**
 * 菜单事件监听器，接收亮度选项变化、菜单关闭和滑块点击的回调。
 */
public interface MenuListener {
    /**
     * 当亮度选项发生变化时调用此方法。
     *
     * @param item 选项：0=保持原样, 1=变亮, -1=变暗
     * @param data 对应的百分比值
     */
    void onOptionSelected(int item, int data);

    /**
     * 当菜单被关闭或开始新的触摸操作时调用此方法。
     */
    void onDismiss();

    /**
     * 当用户点击了滑块控件时调用此方法。
     *
     * @param item 滑块的 X 坐标
     * @param data 滑块的 Y 坐标
     */
    void onValueSelected(int item, int data);
}

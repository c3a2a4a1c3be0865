package com.tt365.util;

/**
 * 列表事件监听接口
 */
public interface ItemListener
{
    /**
     * 执行列表项事件
     * @param event 事件名
     * @param index 列表项序号
     * @param ctrlKeyPressed 是否按下Ctrl键
     */
    public void onItem(String event, int index, boolean ctrlKeyPressed);
    
    /**
     * Called with no index, unlike onItem.
     */
    public void onDone();
}

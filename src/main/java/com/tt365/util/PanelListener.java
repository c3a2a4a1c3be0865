package com.tt365.util;

/**
 * 面板操作回调接口
 */
public interface PanelListener
{
    /**
     * 显示确认的窗口
     * 
     * @param title 标题文字
     * @param btnMode 显示哪个按钮
     */
    public void showPopup(String title, int icon, int btnMode, int x, int y, boolean update);
    
    /**
     * 显示确认框
     * 
     * @param yesOrNo 是否同意
     */
    public boolean confirm(boolean yesOrNo);
    
    /**
     * Both callbacks take no arguments and only signal the panel action.
     */
    public void onClose();
    
    public void onBack();
}

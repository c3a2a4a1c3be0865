package com.tt365;

import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.util.BitmapHolder;

/**
 * 输入工具栏回调接口：InputToolbar 通过此接口与父组件通讯。
 */
public interface ToolbarListener {
    /**
     * 获取工具栏按钮的图标。
     */
    public BitmapHolder[] reset();

    /**
     * 是否横屏模式；为 true 时不显示关闭按钮。
     */
    public boolean isLandscape();

    /**
     * 用户点击发送按钮。
     */
    public void onSend();

    /**
     * 用户点击关闭按钮。
     */
    public void onClose2();

    /**
     * 获取打开软键盘输入界面时使用的编辑对象。
     */
    public ChatInputEditor getPanel();

    /**
     * 弹出/关闭字体菜单。
     */
    public void showFontMenu();

    /**
     * 弹出/关闭表情。
     */
    public void showEmojiPanel();

    /**
     * 在指定位置显示提示文字。
     */
    public void showPopup(String hint, int yy, int xx, int w, int h, boolean greenStrip);
}

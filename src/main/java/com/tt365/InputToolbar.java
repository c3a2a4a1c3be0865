/*
 * Draws a chat input toolbar, three icon buttons on the left (font, keyboard, emoji) and send and
 * close buttons on the right, and turns touches into ToolbarListener calls. drawContent both
 * paints and lays out: it recomputes every hit box from bounds and TT365.lineHeight, so touch
 * tests use the positions of the last paint. A touch runs down, move, up: onTouchDown records
 * which button is pressed, onTouchMove shows a tooltip once the finger strays far enough, and
 * onTouchUp clears the press, repaints and fires the action only if the finger lifts inside the
 * same button. In landscape the close button is neither drawn nor tested. Repaints go through
 * drawOnSurface, which redraws only the toolbar rectangle once the surface is ready.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

/**
 * 输入工具栏：封装了工具栏按钮（字体/键盘/表情）以及发送、关闭按钮的绘制与事件处理。
 * 通过 ToolbarListener 回调与父组件交互。
 */
public final class InputToolbar {
    public int status = 0;
    // 回调接口
    public ToolbarListener listener = null;

    // 布局信息
    public Frame bounds = new Frame();
    public ArgbColor background = new ArgbColor(ArgbColor.PALETTE_3, true);

    // 工具栏按钮
    // HitBox[0]=字体 [1]=键盘 [2]=表情
    public HitBox[] buttons = new HitBox[3];
    /**
     * One flag per icon button, parallel to buttons; onTouchDown sets at most one.
     */
    public boolean[] pressed = new boolean[3];
    public int pressedIndex = -1;
    public int maxButtons = 4;

    // 工具栏自带的发送/关闭按钮
    public CellView sendButton = new CellView("发送", 0);
    public CellView closeButton = new CellView("关闭", 0);

    public boolean dirty = false;
    public boolean mode = false;

    // 触屏交互状态
    public boolean touching = false; // 是否处于按下状态
    public int downX = 0;
    public int downY = 0;
    /**
     * Once true, no further tooltip appears until the next touch down.
     */
    public boolean moved = false; // 是否已显示过提示
    public boolean hitAny = false; // 本次 down 是否命中了某个按钮

    public InputToolbar(ToolbarListener listener, int style) {
        this.listener = listener;
        status = 0;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new HitBox();
            // Hit boxes keep this width until the first drawContent gives them real positions.
            buttons[i].width = -100; // 隐藏状态
        }
        for (int i = 0; i < pressed.length; i++) {
            pressed[i] = false;
        }
    }

    private void drawOnSurface() {
        try {
            if (TT365.surfaceView != null) {
                // While frameCounter is below both minFrames and maxFrames, or stage is below 3,
                // redrawing is left to surfaceView.isReady2; otherwise only the toolbar rectangle
                // is repainted.
                if (TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames
                        && TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames) {
                    TT365.surfaceView.isReady2();
                } else {
                    if (TT365.surfaceView.stage < 3) {
                        TT365.surfaceView.isReady2();
                    } else {
                        // 只重绘工具栏所在区域
                        Canvas canvas = null;
                        boolean locked = false;
                        try {
                            // Locks only the toolbar's rectangle; the canvas is posted back only
                            // if a lock actually returned one.
                            canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top,
                                    bounds.left + bounds.width, bounds.top + bounds.height));
                            if (canvas != null) {
                                locked = true;
                                drawContent(canvas);
                            }
                        } catch (Throwable ex) {
                        }
                        if (locked) {
                            try {
                                TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                            } catch (Throwable ex) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * 处理触摸按下事件
     */
    public final void onTouchDown(int x, int y) {
        try {
            touching = true;
            moved = false;
            hitAny = false;

            // Send is tested first, then close, then the icons; a press on send or close is kept
            // in its disabled flag, which onTouchUp reads back.
            if (sendButton.containsPoint(x, y)) {
                sendButton.disabled = true;
                sendButton.drawToSurface();
                return;
            }

            if (!listener.isLandscape() && closeButton.containsPoint(x, y)) {
                closeButton.disabled = true;
                closeButton.drawToSurface();
                return;
            }

            // The down point is kept only for icon presses, as the origin for onTouchMove's
            // distance.
            downX = x;
            downY = y;
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i].contains(x, y)) {
                    hitAny = true;
                    pressed[i] = true;
                    drawOnSurface();
                    break;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置工具栏位置和大小
     *
     * @param left 左边坐标
     * @param top  顶部坐标
     * @param w    宽度
     * @param h    高度
     */
    public final void setBounds(int left, int top, int w, int h) {
        if (bounds.left != left || bounds.top != top
                || bounds.width != w || bounds.height != h) {
            bounds.left = left;
            bounds.top = top;
            bounds.width = w;
            bounds.height = h;
        }
    }

    /**
     * 绘制工具栏内容
     *
     * @param g 画布
     */
    public final void drawContent(Canvas g) {
        try {
            // 将裁剪区域扩展到整个屏幕
            g.clipRect(0.0F, 0.0F, TT365.screenWidth, TT365.screenHeight, Region.Op.REPLACE);
            TT365.getSizePaint();

            // 绘制背景
            BackgroundScreen.hbgImage2.drawable.setBounds(bounds.left, bounds.top, bounds.left + bounds.width,
                    bounds.top + bounds.height);
            BackgroundScreen.hbgImage2.drawable.draw(g);

            int min = 18;
            int size = TT365.lineHeightBelow1;
            // Icon images are drawn at least 18 px square.
            if (size < min) {
                size = min;
            }
            // Send and close are 1.5 by 2.5 line heights, e.g. 30 by 50 for lineHeight 20,
            // right-aligned with a 2 px margin.
            int h = TT365.lineHeight + TT365.lineHeight / 2;
            int w = TT365.lineHeight * 2 + TT365.lineHeight / 2;
            int y = bounds.top + (bounds.height - h) / 2;

            int xx = bounds.left + bounds.width - w - 2; // 从右边开始，留2px边距
            if (listener.isLandscape()) {
                // 只显示发送按钮
                sendButton.setBounds(xx, y, w, h);
            } else {
                // 最右侧为关闭按钮
                closeButton.setBounds(xx, y, w, h);
                // 发送按钮放在关闭按钮左侧
                xx = xx - (TT365.lineHeight / 2 + w);
                sendButton.setBounds(xx, y, w, h);
            }

            // 绘制工具栏按钮
            w = TT365.lineHeight + TT365.lineHeight / 4;
            h = TT365.lineHeight + TT365.lineHeight / 4;

            // 居中
            xx = bounds.left + TT365.lineHeight / 4;
            y = bounds.top + (bounds.height - h) / 2;

            // Leftover width is split into four gaps clamped to 0 to lineHeight / 2; for width 400
            // and lineHeight 20, (400 - 5 - 75) / 4 = 80, clamped to 10.
            int cw = (bounds.width - TT365.lineHeight / 4 - 3 * w) / (3 + 1);
            if (cw < 0) {
                cw = 0;
            } else if (cw > TT365.lineHeight / 2) {
                cw = TT365.lineHeight / 2;
            }
            xx += cw;

            // 询问回调: 获取按钮图标列表
            BitmapHolder[] buttons = listener.reset();
            // 从左到右绘制排布
            for (int i = 0; i < buttons.length; i++) {
                int x = xx + (w - size) / 2;
                int py = y + (h - size) / 2;
                buttons[i].drawable.setBounds(x, py, x + size, py + size);
                buttons[i].drawable.draw(g);

                // 更新按钮的点击区域
                this.buttons[i].left = xx;
                this.buttons[i].width = w;
                this.buttons[i].top = y;
                this.buttons[i].height = h;

                // 选中状态绘制凹陷效果
                if (pressed[i]) {
                    // A pressed icon gets a sunken bevel over its box.
                    Bevel.drawBevel(g, xx, y, w, h, false, pressed[i]);
                }
                xx += w + cw;
            }

            // 绘制发送按钮（总是显示）
            sendButton.draw(g);

            // 非横屏时绘制关闭按钮
            if (!listener.isLandscape()) {
                closeButton.draw(g);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 处理触摸移动事件
     */
    public final void onTouchMove(int x, int y) {
        try {
            // Applies only to a touch that started on an icon, and only once per touch.
            if (hitAny && !moved) {
                int distX = x - downX;
                int distY = y - downY;
                if (distX < 0)
                    distX = 0 - distX;
                if (distY < 0)
                    distY = 0 - distY;
                // Distance is the larger of the horizontal and vertical offsets, compared with the
                // icon width, e.g. 25 px for lineHeight 20.
                int distance = distX >= distY ? distX : distY;

                // 移动距离超过按钮宽度时显示提示
                if (distance > buttons[0].width) {
                    moved = true;
                    // 确定提示对应的按钮
                    int action = 0;
                    String hint = "";
                    if (pressed[0]) {
                        // 字体
                        action = 0;
                        hint = "弹出/关闭字体菜单";
                    } else if (pressed[1]) {
                        // 键盘
                        action = 1;
                        hint = "弹出/关闭软键盘";
                    } else if (pressed[2]) {
                        // 表情
                        action = 2;
                        hint = "弹出/关闭表情";
                    }

                    // 显示 Tooltip
                    Paint p = TT365.getPaintBelow2();
                    int h = TT365.lineHeightBelow2 + TT365.lineHeightBelow2 / 2;
                    int w = (int) p.measureText(hint) + TT365.lineHeightBelow2;
                    // Here xx holds the vertical position, h + 3 px above the toolbar, and yy the
                    // horizontal one, centred on the pressed icon; they go to showPopup as its yy
                    // and xx arguments.
                    int xx = bounds.top - h - 3;
                    int yy = buttons[action].left + buttons[action].width / 2 - w / 2;

                    // 确保工具提示框不会超出工具栏右边界
                    if (yy + w > bounds.left + bounds.width - 1) {
                        yy = bounds.left + bounds.width - 1 - w;
                    }

                    // 确保工具提示框不会超出工具栏左边界
                    if (yy < bounds.left) {
                        yy = bounds.left;
                    }

                    listener.showPopup(hint, yy, xx, w, h, true);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 处理触摸松开事件
     */
    public final void onTouchUp(int x, int y) {
        try {
            touching = false;

            // 发送按钮此前被按下
            if (sendButton.disabled) {
                sendButton.disabled = false;
                sendButton.drawToSurface();

                // 检查是否在按钮区域内
                if (sendButton.containsPoint(x, y)) {
                    listener.onSend();
                }
                return;
            }

            if (!listener.isLandscape() && closeButton.disabled) {
                closeButton.disabled = false;
                closeButton.drawToSurface();

                if (closeButton.containsPoint(x, y)) {
                    listener.onClose2();
                }
                return;
            }

            // 处理工具栏按钮的松开
            for (int i = 0; i < buttons.length; i++) {
                if (pressed[i]) {
                    pressed[i] = false;
                    drawOnSurface();

                    if (buttons[i].contains(x, y)) {
                        if (i == 0) {
                            // 字体
                            listener.showFontMenu();
                        } else if (i == 1) {
                            // 键盘
                            if (TT365.surfaceView == null || !TT365.surfaceView.playing) {
                                TT365.inputEditor = listener.getPanel();
                                TT365.keyboardCallback = null;
                                TT365.mainView.postEvent("TT_ChatInputE", "Y" + InputIds.chatInput);
                                TT365.mainView.release();
                                break;
                            }
                            TT365.mainView.pause2();
                        } else if (i == 2) {
                            // 表情
                            listener.showEmojiPanel();
                        }
                    }
                    return;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}

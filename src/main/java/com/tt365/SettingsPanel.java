/*
 * Settings screen painted straight onto the shared surface. Row 0 toggles ChatManager.canSend, row
 * 1 alertsEnabled, rows 2–4 set TT365.screenDir to 0–2 radio-style, row 5 is a VolumeBar, and row
 * 6 toggles ChatManager.sending. draw computes row metrics on first use, paints the rows inside a
 * clip below the header, then the scrollbar and the header. A touch runs down then up: onTouchDown
 * records the row, starts a volume drag, a scroll session or a button press, and onTouchUp
 * completes whichever began. onItemAction applies scroll moves from TT365.scroller, and closing
 * the panel applies any orientation change.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.net.ChatManager;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class SettingsPanel extends BaseView implements ListActionListener {

    public int menuId = 0;
    public BackgroundScreen owner = null;
    public Frame bounds = new Frame();
    public String[] items = null;
    /**
     * Row under the finger at touch-down; onTouchUp acts only if the lift lands in this same row.
     */
    public int pressedIndex = 0;
    /**
     * Highlighted row, or -1 for none.
     */
    public int focusIndex = -1;
    /**
     * headerHeight, itemHeight and contentHeight stay 0 until the first draw computes them from
     * lineHeight.
     */
    public int headerHeight = 0;
    public int listPadding = 0;
    public int iconPadding = 0;
    public int bottomInset = 0;
    public int scrollLimit = 0;
    public int itemHeight = 0;
    public boolean touching = false;
    public boolean needsLayout = true;
    public boolean avatarAnimEnabled = false;
    public VolumeBar volumeBar = null;
    public int contentHeight = 0;
    /**
     * Vertical scroll offset in pixels, 0 at the top and negative when scrolled down; onItemAction
     * keeps it between (dividerY - headerHeight) - contentHeight and 0.
     */
    public int scrollOffset8 = 0;
    public int touchX = 0;
    public int touchY = 0;
    public boolean scrolling = false;
    public boolean longPressed = false;
    public boolean showScrollbar = false;
    public long touchStartTime = 0L;

    public SettingsPanel(BackgroundScreen owner, int id) {
        this.owner = owner;
        this.menuId = id;

        // Array positions fix the meaning of the indexes tested in draw and onTouchUp; the text of
        // entry 5 is never drawn because the volume bar paints its own label in that row.
        this.items = new String[7];
        this.items[0] = "TT声音：开";
        this.items[1] = "TT树缩进";
        this.items[2] = "锁定竖屏";
        this.items[3] = "锁定横屏";
        this.items[4] = "不锁定";
        this.items[5] = "音量：";
        this.items[6] = "头像动画";

        this.volumeBar = new VolumeBar(id);

			/*生成关闭按钮*/
        this.closeButton = new MoveType("关闭", 2);
        // onTouchUp passes bottomItem to onCloseClicked, which acts only when the item is this
        // close button.
        this.setBottomItem(this.closeButton);
    }

    @Override
    public void layoutTopBox() {
        TT365.mainView.isReady2();
    }

    public MoveType closeButton;

    /**
     * Ignores any item other than the close button, so both button slots can be routed here.
     */
    private void onCloseClicked(MoveType item) {
        if (item == null || item != this.closeButton) {
            return;
        }

			/*关闭当前面板*/
        {
            // Clearing the owner's fields detaches this panel so it is no longer shown.
            this.owner.chatVisible = false;
            this.owner.chatPanel = null;
        }

			/*屏幕方向设置已改变*/
        if (TT365.appliedScreenDir != TT365.screenDir) {
            // Rows 2–4 only change screenDir; the rotation is requested here, when the panel
            // closes and the value differs from the applied one, and a plain redraw is requested
            // otherwise.
            TT365View.requestScreenRotation();
        } else {
            TT365.mainView.isReady2();
        }

        // Avatars are refreshed so that a changed row-6 setting takes effect.
        TT365.refreshAvatars();


        // While avatar animation (row 6) is on, a dialog advises turning it off when the battery
        // is low.
        if (ChatManager.sending) {
            TT365.mainView.showDialog("显示动画头像比较消耗电池，如果您手机电池电量少，建议您关闭头像动画！", 0, null);
        }
    }

    /**
     * A touch falls into one of three cases: on the volume row it starts a drag; elsewhere in the
     * list it highlights a row and may start scrolling; below the divider line it presses a bottom
     * button.
     */
    public void onTouchDown(int x, int y) {
        this.touching = true;
        this.touchX = x;
        this.touchY = y;

        this.longPressed = false;
        this.scrolling = false;

        // The strip below dividerY belongs to the bottom buttons, so only touches above it reach
        // the list.
        if (y < this.bounds.top + this.bounds.height - (screenHeight - dividerY)) {
            if (this.volumeBar.bounds.containsPoint(x, y)) {
                this.volumeBar.onDrag(x);
            } else {

                // Example: bounds.top 0, headerHeight 30, scrollOffset8 -20, itemHeight 40 and y
                // 95 give (95 + 20 - 30) / 40 = 2. A touch in the header truncates to row 0, which
                // is why the y check follows.
                int index = (y - this.bounds.top - this.scrollOffset8 - this.headerHeight) / this.itemHeight;
                if (y >= this.bounds.top + this.headerHeight && index < this.items.length) {
                    this.pressedIndex = index;
                    this.focusIndex = index;
                    this.drawToSurface();
                }

                this.showScrollbar = TT365.scroller.beginSession(this);

                // Scrolling is enabled only when the rows overflow the area above the divider or
                // the list is already scrolled. The down point carries flags 0, and the matching
                // up point sent by onTouchUp carries flags 2 and the press time.
                if (this.headerHeight + this.contentHeight > dividerY || this.scrollOffset8 != 0) {
                    this.scrolling = true;
                    TT365.scroller.setAxis(2);
                    this.touchStartTime = System.currentTimeMillis();

                    Layout obj = new Layout();
                    obj.flags = 0;
                    obj.left = x;
                    obj.top = y;
                    obj.index = 0;

                    TT365.scroller.addPoint(obj);

                }
            }
        } else {

            // hitTest gives 0 for the top box, another value for the bottom box and -1 for a miss.
            // The box's disabled flag marks it as pressed until onTouchUp.
            int type = this.hitTest(x, y);
            if (type != -1) {
                if (type == 0) {
                    this.topBox.disabled = true;
                    this.topBox.drawToSurface();
                } else {
                    this.bottomBox.disabled = true;
                    this.bottomBox.drawToSurface();
                }

            }

        }

    }

    @Override
    public void draw(Canvas canvas) {

        try {

            // Row metrics depend on lineHeight, so they are computed on the first draw and not in
            // the constructor.
            if (this.needsLayout) {
                if (this.needsLayout) {
                    this.needsLayout = false;
                    this.layoutHints();

                    // Example with lineHeight 20: headerHeight 30, itemHeight 40 and contentHeight
                    // 40 * 7 + 20 + 10 = 310.
                    this.headerHeight = lineHeight + lineHeight / 2;
                    this.itemHeight = lineHeight + BaseView.lineHeight;
                    this.contentHeight = this.itemHeight * this.items.length + BaseView.lineHeight + BaseView.lineHeight / 2;
                }
            }

            // REPLACE with the full screen widens any earlier clip before intersecting it with the
            // list area under the header, so scrolled rows cannot paint over the header.
            canvas.clipRect(0, 0, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
            canvas.clipRect(this.bounds.left, this.bounds.top + this.headerHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.INTERSECT);
            sizePaint.setARGB(255, 255, 255, 255);
            canvas.drawRect(this.bounds.left, this.bounds.top + this.headerHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, sizePaint);

            int x = this.bounds.left + 4;
            // The first row begins just under the header and moves up by the scroll amount.
            int y = this.bounds.top + this.headerHeight + this.scrollOffset8;
            for (int i = 0; i < this.items.length; i++) {

                // The volume row hands its rectangle to the bar and is painted only while visible
                // between the header and the divider.
                if (i == 5) {
                    this.volumeBar.setBounds(this.bounds.left, y, this.bounds.width, this.itemHeight);

                    if (y + lineHeight >= this.bounds.top + this.headerHeight && y < this.bounds.top + this.bounds.height - (screenHeight - dividerY)) {
                        //画音量条
                        this.volumeBar.draw(canvas);
                        //画下划线
                        sizePaint.setARGB(255, 0, 64, 0);
                        canvas.drawLine(0, y, screenWidth - 1, y, sizePaint);
                    }

                    y += this.itemHeight;
                } else {
                    // Rows outside the visible band are not drawn but still advance y, so the rows
                    // below keep their positions.
                    if (y + this.itemHeight >= this.headerHeight && y < this.bounds.top + this.bounds.height - (screenHeight - dividerY)) {
                        // Centres one text line in the row: with itemHeight 40 and lineHeight 20,
                        // the text sits 10 px below the row's top.
                        int top = y + (this.itemHeight - BaseView.lineHeight) / 2;

                        if (i >= this.items.length) {
                            break;
                        }

                        // The highlight depends on BaseView.mode: in mode 0 a blue bar with white
                        // text, in mode 2 red text, otherwise black text.
                        if (this.focusIndex == i) {
                            if (BaseView.mode == 0) {
                                sizePaint.setARGB(255, 0, 0, 255);
                                canvas.drawRect(0, top - 1, screenWidth, top - 1 + lineHeight + 2, sizePaint);
                                sizePaint.setARGB(255, 255, 255, 255);
                            } else if (BaseView.mode == 2) {
                                sizePaint.setARGB(255, 255, 0, 0);
                            } else {
                                sizePaint.setARGB(255, 0, 0, 0);
                            }
                        } else {
                            sizePaint.setARGB(255, 0, 0, 0);
                        }

                        canvas.drawText(this.items[i], x + lineHeight + 4, top + ascent, sizePaint);


                        //选项是否选中
                        boolean isColored = false;
                        // Decides whether the row's dot is filled red. Rows 2–4 map to screenDir
                        // 0–2, so at most one of them is lit.
                        if (i == 0) {
                            isColored = ChatManager.canSend;
                        } else if (i == 1) {
                            isColored = ChatManager.alertsEnabled;
                        } else if (i == 6) {
                            isColored = ChatManager.sending;
                        } else if (i > 1 && i < 5) {
                            if (TT365.screenDir == (i - 2)) {
                                isColored = true;
                            }
                        }


                        //绘制选项圆点
                        if (isColored) {
                            sizePaint.setARGB(255, 255, 0, 0);
                        } else {
                            sizePaint.setARGB(255, 255, 255, 255);
                        }
                        // Paints a filled disc, then a black outline on top of it. The FILL style
                        // is restored afterwards because sizePaint is shared by every later draw
                        // call.
                        canvas.drawArc(new RectF(x, top, x + lineHeight - 1, top + lineHeight - 1), 0, 360, true, sizePaint);

                        sizePaint.setARGB(255, 0, 0, 0);
                        sizePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawArc(new RectF(x, top, x + lineHeight - 1, top + lineHeight - 1), 0, 360, true, sizePaint);
                        sizePaint.setStyle(Paint.Style.FILL);

                        //绘制下划线
                        boolean needUnderline = (i == 1 || i == 2 || i == 6);
                        // Separator lines sit at the top edge of rows 1, 2 and 6, and of the
                        // volume row, splitting the list into groups.
                        if (needUnderline) {
                            sizePaint.setARGB(255, 0, 64, 0);
                            canvas.drawLine(0, y, screenWidth - 1, y, sizePaint);
                        }

                    }

                    y += this.itemHeight;
                }

            }

            // The scrollbar shows only while a scrolling drag is active. Example: dividerY 300 and
            // headerHeight 30 give a pool of 270; with contentHeight 540 and scrollOffset8 -135,
            // the thumb is 270 * 270 / 540 = 135 px tall and starts 135 * 270 / 540 = 67 px below
            // the header.
            if ((this.headerHeight + this.contentHeight > dividerY || this.scrollOffset8 != 0) && this.contentHeight > 0 && this.scrolling) {
                int scrollY = -this.scrollOffset8;
                int poolHeight = dividerY - this.headerHeight;
                int scrollH = poolHeight * poolHeight / this.contentHeight;
                int scrollTop = scrollY * poolHeight / this.contentHeight;
                int scrollXOff = TT365.getColumnCount();

                sizePaint.setARGB(255, 0, 132, 132);
                canvas.drawRect(this.bounds.left + this.bounds.width - 3 - scrollXOff, this.bounds.top + this.headerHeight + scrollTop, this.bounds.left + this.bounds.width - 3, this.bounds.top + this.headerHeight + scrollTop + scrollH, sizePaint);
            }


            // Resetting the clip lets the header be painted over any row that scrolled up under
            // it.
            canvas.clipRect(0, 0, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);

            sizePaint.setARGB(255, 0, 134, 132);
            canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.headerHeight, sizePaint);

            sizePaint.setARGB(255, 0, 0, 0);
            canvas.drawText("请设置：", this.bounds.left + 2, this.bounds.top + (this.headerHeight - lineHeight) / 2 + ascent, sizePaint);

            super.draw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemAction(Layout obj, int id) {
        // Ignored when the rows fit and the list is at the top. obj.height is a move added to the
        // current offset.
        if (this.headerHeight + this.contentHeight > dividerY || this.scrollOffset8 != 0) {
            if (obj.height != 0) {
                // Clamp example: dividerY 300, headerHeight 30 and contentHeight 310 give a floor
                // of 270 - 310 = -40, so a move of -100 from 0 stops at -40, and any positive
                // result becomes 0.
                int ofs = obj.height + this.scrollOffset8;
                if (ofs > 0) {
                    ofs = 0;
                } else if ((dividerY - this.headerHeight) - ofs > this.contentHeight) {
                    ofs = (dividerY - this.headerHeight) - this.contentHeight;
                }
                if (this.scrollOffset8 != ofs) {
                    this.scrollOffset8 = ofs;
                    this.drawToSurface();
                }
            }
        }
    }

    /**
     * Cases are checked in this order: an active volume drag, a pressed bottom button, a scroll
     * ending, and finally a tap on a row.
     */
    public void onTouchUp(int x, int y) {
        this.touching = false;

			/*调整音量*/
        if (this.volumeBar.dragging) {
            this.volumeBar.endDrag();
        }			/*点击了关闭按钮*/
        else if (this.topBox.disabled || this.bottomBox.disabled) {
            int dialogIndex;
            if (this.topBox.disabled) {
                dialogIndex = 0;
                this.topBox.disabled = false;
                this.topBox.drawToSurface();
            } else {
                dialogIndex = 1;
                this.bottomBox.disabled = false;
                this.bottomBox.drawToSurface();
            }

            // The button acts only if the finger lifts on the same box it pressed; either box is
            // passed to onCloseClicked, which checks for the close button.
            if (dialogIndex == this.hitTest(x, y)) {
                if (dialogIndex == 0) {
                    this.onCloseClicked(this.topItem);
                } else {
                    this.onCloseClicked(this.bottomItem);
                }
            }

        } else if (this.scrolling && this.longPressed) {

            // Ends the scroll by sending the scroller an up point that holds the elapsed
            // milliseconds since touch-down.
            this.scrolling = false;
            this.longPressed = false;

            Layout obj = new Layout();
            obj.flags = 2;
            obj.left = x;
            obj.top = y;
            obj.index = (int) (System.currentTimeMillis() - this.touchStartTime);

            TT365.scroller.addPoint(obj);

        } else {

            this.scrolling = false;
            this.longPressed = false;

            if (this.focusIndex != -1) {

                int index = this.focusIndex;
                this.focusIndex = -1;
                // Recomputes the row from the lift point, the same way onTouchDown did, and
                // toggles only when it matches pressedIndex, so a finger that slid to another row
                // changes nothing.
                if (!this.longPressed && ((y - this.bounds.top - this.scrollOffset8 - this.headerHeight) / this.itemHeight) == this.pressedIndex) {
                    if (this.pressedIndex == 0) {
                        ChatManager.canSend = !ChatManager.canSend;
                        this.drawToSurface();
                    } else if (this.pressedIndex == 1) {
                        ChatManager.alertsEnabled = !ChatManager.alertsEnabled;

                    } else if (this.pressedIndex > 1 && this.pressedIndex < 5) {
                        // Only the stored direction changes here; onCloseClicked compares it with
                        // appliedScreenDir and requests the rotation.
                        TT365.screenDir = (this.pressedIndex - 2);
                    } else if (this.pressedIndex == 6) {
                        ChatManager.sending = !ChatManager.sending;
                        this.drawToSurface();
                    }
                }


                // Repaints with focusIndex now -1, which removes the highlight.
                if (index != -1) {
                    this.drawToSurface();
                }

            }

        }
    }

    @Override
    public void drawToSurface() {
        try {
            if (TT365.surfaceView != null) {

                // No painting happens while frameCounter is below both maxFrames and minFrames.
                if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
                    return;
                }


                // Before the surface reaches stage 3, isReady2 is asked to act instead of
                // painting.
                if (TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                    return;
                }

                Canvas canvas = null;
                boolean ok = false;
                try {
                    // Only the panel's rectangle is locked, and unlockCanvasAndPost runs only when
                    // a canvas was obtained.
                    canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                    if (canvas != null) {
                        ok = true;
                        this.draw(canvas);
                    }
                } catch (Throwable e) {
                }
                if (ok) {
                    try {
                        TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable e) {
        }
    }
}

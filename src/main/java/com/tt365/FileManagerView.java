/*
 * Settings screen drawn on a SurfaceView: a scrollable list with a sound toggle, a volume bar,
 * three screen-direction choices, and button rows for changing a password, recovering a password
 * and opening a file-deletion browser. onTouchDown, onTouchMove and onTouchUp route input in a
 * fixed order: an open file panel first, then the password sub-panel, then the popup, and only
 * then the list, the buttons and the top and bottom boxes. Dragging the list sends points to
 * TT365.scroller, which returns scroll deltas through onItemAction. draw lays out every row again
 * on each frame and records the item frames that the touch hit tests read. File deletion takes two
 * steps: onItem checks the path, stores pendingPath and posts a confirmation, and reset then
 * deletes the stored path.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.filetree.FileTreeView;
import com.tt365.util.FilePanel;
import com.tt365.util.ItemListener;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

/**
 * onItemAction takes scroll deltas from TT365.scroller. onItem and onDone are the callbacks of the
 * FilePanel this view creates with itself as listener.
 */
public final class FileManagerView extends BaseView
        implements ListActionListener, ItemListener {
    public static int modeEdit = 0;
    public static int modeFind = 0;
    public static int modeFile = 0;
    public static int modeBack = 0;
    /**
     * Static, so every instance shares it. initLayout sets it to twice lineHeight.
     */
    public static int rowHeight = 0;
    public int selectedRow = 0;
    public Frame bounds = null;
    public String[] labels = null;
    /**
     * Each frame is parallel to the label with the same index and is rewritten by draw. Rows not
     * drawn as text get width -100 instead of text bounds.
     */
    public Frame[] items = null;
    public int selectedIndex = 0;
    /**
     * Row under the current press, or -1 if none. While it is set, that row's circle and text are
     * drawn 3px lower and to the right as press feedback.
     */
    public int focusIndex = -1;
    /**
     * Height of the header bar above the list, measured from bounds.top.
     */
    public int listTop = 0;
    /**
     * For each of these buttons, the disabled flag marks the button as pressed between touch down
     * and touch up.
     */
    public CellView changePwdButton = new CellView("修改密码", 0);
    public CellView findPwdButton = new CellView("找回密码", 0);
    public CellView fileMgrButton = new CellView("文件管理", 0);
    public boolean touched = false;
    public boolean needLayout = true;
    public boolean flag = false;
    /**
     * Set once, so that appliedScreenDir captures only the direction in force before the first
     * change made on this view.
     */
    private boolean dirRecorded = false;
    public ChangePasswordPanel subPanel = null;
    public RecoverPasswordPanel popup = null;
    public FilePanel dialog = null;
    /**
     * Path awaiting the user's confirmation. reset deletes whatever it holds.
     */
    public String pendingPath = null;
    public MainMenuScreen parent = null;
    public VolumeBar scroller = null;
    /**
     * Scrollable height that the scroll clamp in onItemAction and the scrollbar size in draw are
     * based on.
     */
    public int contentHeight = 0;
    /**
     * Zero or negative. Rows are drawn shifted up by this amount.
     */
    public int scrollOffset = 0;
    /**
     * Last pointer position. onTouchMove updates it on every accepted move, not only on touch
     * down.
     */
    public int downX = 0;
    public int downY = 0;
    /**
     * True once a drag session has started on touch down, which happens only when the list can
     * scroll.
     */
    public boolean dragging = false;
    /**
     * Becomes true once the pointer has moved at least lineHeight vertically. After that the
     * gesture counts as a scroll rather than a tap.
     */
    public boolean moved = false;
    /**
     * Holds the result of TT365.scroller.beginSession and is cleared on the first real move.
     */
    public boolean pending = false;
    /**
     * Base time for the elapsed milliseconds carried in event.index.
     */
    public long downTime = 0L;
    public MoveType backButton;

    public FileManagerView(MainMenuScreen parent, int type) {
        super();
        this.parent = parent;
        this.selectedRow = 0;
        // All drawing, clipping and surface locking use this frame taken from the parent.
        this.bounds = parent.getController();
        this.labels = new String[7];
        this.labels[0] = "声音：开";
        this.labels[1] = "音量：";
        this.labels[2] = "锁定竖屏";
        this.labels[3] = "锁定横屏";
        this.labels[4] = "不锁定";
        // Rows 5 and 6 have no text. draw renders them as button rows.
        this.labels[5] = "";
        this.labels[6] = "";
        this.items = new Frame[this.labels.length];

        for(int index = 0; index < this.items.length; ++index) {
            this.items[index] = new Frame();
        }

        this.scroller = new VolumeBar(0);
        this.backButton = new MoveType("返回", 2);
        // The Back button becomes the bottom item. Releasing on it in onTouchUp returns to the
        // menu.
        this.setBottomItem(this.backButton);
        this.initLayout();
    }

    // Deletes a directory together with everything below it.
    private void deleteRecursive(File dir) {
        // listFiles returns null when the path is not a readable directory, so the loop is skipped
        // and only the final delete is tried.
        File[] children = dir.listFiles();
        if (children != null && children.length > 0) {
            for(int index = 0; index < children.length; ++index) {
                if (children[index].isDirectory()) {
                    this.deleteRecursive(children[index]);
                } else {
                    children[index].delete();
                }
            }
        }

        // This delete succeeds only if every child was removed first. Failures are not reported
        // here; reset checks exists() afterwards instead.
        dir.delete();
    }

    private void initLayout() {
        if(this.needLayout) {
            this.needLayout = false;
            this.layoutHints();
            // Example with lineHeight 20: listTop 30, rowHeight 40, contentHeight 40*7+40 = 320.
            // Because needLayout is cleared first, this block runs only once.
            this.listTop = lineHeight + lineHeight / 2;
            rowHeight = lineHeight + lineHeight;
            this.contentHeight = rowHeight * this.labels.length + lineHeight + lineHeight;
        }
    }

    @Override
    public final void layoutTopBox() {
        // Only requests a redraw.
        TT365.view.isReady2();
    }

    public final void onTouchDown(int x, int y) {
        this.touched = true;
        // Open overlays take the press before the list, in the same order that onTouchUp uses.
        if (this.dialog != null) {
            this.dialog.setSize(x, y);
        } else if (this.subPanel != null) {
            this.subPanel.onPress(x, y);
        } else if (this.popup != null) {
            this.popup.onPress(x, y);
        } else {
            this.downX = x;
            this.downY = y;
            this.moved = false;
            this.dragging = false;
            // Presses inside the header bar above listTop are ignored.
            if (y >= this.bounds.top + this.listTop) {
                // The list area ends screenHeight - dividerY above the bottom of bounds. Presses
                // below that line go to the top and bottom boxes.
                if (y < this.bounds.top + this.bounds.height - (screenHeight - dividerY)) {
                    // The volume bar takes the press and returns early, so no row selection or
                    // scroll session starts.
                    if (this.scroller.bounds.containsPoint(x, y)) {
                        this.scroller.onDrag(x);
                        return;
                    }

                    // The button is only marked pressed and redrawn here. Its action runs in
                    // onTouchUp, and only if the release is still inside it.
                    if (this.changePwdButton.containsPoint(x, y)) {
                        this.changePwdButton.disabled = true;
                        this.changePwdButton.drawToSurface();
                        return;
                    }

                    if (this.findPwdButton.containsPoint(x, y)) {
                        this.findPwdButton.disabled = true;
                        this.findPwdButton.drawToSurface();
                        return;
                    }

                    if (this.fileMgrButton.containsPoint(x, y)) {
                        this.fileMgrButton.disabled = true;
                        this.fileMgrButton.drawToSurface();
                        return;
                    }

                    int hit;
                    // Linear scan of the frames recorded by the last draw. A miss leaves hit equal
                    // to items.length, which the next step turns into -1.
                    for(hit = 0; hit < this.items.length && !this.items[hit].containsPoint(x, y); ++hit) {
                    }

                    if (hit >= this.items.length) {
                        hit = -1;
                    }

                    // hit is always below labels.length here, so a miss sets selectedIndex and
                    // focusIndex to -1 and clears the highlight.
                    if (hit < this.labels.length) {
                        this.selectedIndex = hit;
                        this.focusIndex = hit;
                        TT365.view.isReady2();
                    }

                    this.pending = TT365.scroller.beginSession(this);
                    // A scroll session starts only when the content reaches past dividerY or the
                    // list is already scrolled. The down event has flags 0.
                    if (this.listTop + this.contentHeight > dividerY || this.scrollOffset != 0) {
                        this.dragging = true;
                        TT365.scroller.setAxis(2);
                        this.downTime = System.currentTimeMillis();
                        Layout event = new Layout();
                        event.flags = 0;
                        event.left = x;
                        event.top = y;
                        event.index = 0;
                        TT365.scroller.addPoint(event);
                    }
                } else {
                    // Box 0 is the top box and any other hit is the bottom box. Pressing one marks
                    // it and redraws it.
                    int box = this.hitTest(x, y);
                    if (box != -1) {
                        if (box == 0) {
                            this.topBox.disabled = true;
                            this.topBox.drawToSurface();
                        } else {
                            this.bottomBox.disabled = true;
                            this.bottomBox.drawToSurface();
                        }
                    }
                }
            }
        }

    }

    @Override
    public final void draw(Canvas canvas) {
        try {
            // Layout is also retried here in case the layout pass has not run yet.
            if (this.needLayout) {
                this.initLayout();
            }

            // The file panel covers the whole screen, so nothing else is drawn.
            if (this.dialog != null) {
                this.dialog.draw(canvas);
            } else {
                canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
                // With a password panel open, the list is replaced by a grey backdrop and the
                // panel, and the method returns before drawing the header or super.draw.
                if (this.subPanel != null || this.popup != null) {
                    sizePaint.setARGB(255, 128, 128, 128);
                    canvas.drawRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, sizePaint);
                    if (this.subPanel != null) {
                        this.subPanel.draw(canvas);
                    }

                    if (this.popup != null) {
                        this.popup.draw(canvas);
                    }

                    return;
                }

                // Rows are clipped to the list area below the header, so rows scrolled upward
                // vanish under it.
                canvas.clipRect(this.bounds.left, this.bounds.top + this.listTop, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.INTERSECT);
                sizePaint.setARGB(255, 255, 255, 255);
                canvas.drawRect(this.bounds.left, this.bounds.top + this.listTop, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, sizePaint);
                int left = this.bounds.left + 4;
                // Example: bounds.top 0, listTop 30, scrollOffset -50 puts row 0 at y = -20.
                int rowY = this.bounds.top + this.listTop + this.scrollOffset;

                for(int row = 0; row < this.labels.length; ++row) {
                    // Row 1 is the volume bar. It is not selectable, so its frame is marked with
                    // width -100.
                    if (row == 1) {
                        this.scroller.setBounds(this.bounds.left, rowY, this.bounds.width, rowHeight);
                        this.scroller.draw(canvas);
                        sizePaint.setARGB(255, 0, 64, 0);
                        canvas.drawLine(0.0F, (float)(rowY - 5), (float)(screenWidth - 1), (float)(rowY - 5), sizePaint);
                        this.items[row].width = -100;
                    } else if (row == 5) {
                        sizePaint.setARGB(255, 0, 64, 0);
                        canvas.drawLine(0.0F, (float)rowY, (float)(screenWidth - 1), (float)rowY, sizePaint);
                        // Example with lineHeight 20 and screenWidth 480: buttons are 80x30, the
                        // gap (480-160)/3 = 106 is clamped to 30, and the buttons sit at x 30 and
                        // x 140, each 20px below rowY.
                        int buttonWidth = lineHeight << 2;
                        int buttonHeight = lineHeight / 2 + lineHeight;
                        int buttonOffset = (rowHeight + lineHeight + lineHeight / 2 - buttonHeight) / 2;
                        int gap = (screenWidth - buttonWidth * 2) / 3;
                        if (gap > lineHeight + lineHeight / 2) {
                            gap = lineHeight + lineHeight / 2;
                        }

                        if (gap < 2) {
                            gap = 2;
                        }

                        this.changePwdButton.setBounds(gap, rowY + buttonOffset, buttonWidth, buttonHeight);
                        this.changePwdButton.draw(canvas);
                        this.findPwdButton.setBounds(gap + (buttonWidth + gap), buttonOffset + rowY, buttonWidth, buttonHeight);
                        this.findPwdButton.draw(canvas);
                        this.items[row].width = -100;
                        // Button rows are taller than normal rows, rowHeight plus 1.5 lineHeight,
                        // and continue skips the normal advance.
                        rowY += rowHeight + lineHeight + lineHeight / 2;
                        continue;
                    } else if (row == 6) {
                        sizePaint.setARGB(255, 0, 64, 0);
                        canvas.drawLine(0.0F, (float)rowY, (float)(screenWidth - 1), (float)rowY, sizePaint);
                        int buttonWidth = lineHeight << 2;
                        int buttonHeight = lineHeight + lineHeight / 2;
                        int buttonOffset = (rowHeight + lineHeight + lineHeight / 2 - buttonHeight) / 2;
                        int buttonX = lineHeight + lineHeight / 2;
                        this.fileMgrButton.setBounds(buttonX, buttonOffset + rowY, buttonWidth, buttonHeight);
                        this.fileMgrButton.draw(canvas);
                        rowY += rowHeight + lineHeight + lineHeight / 2;
                        continue;
                    } else if (rowY + rowHeight < this.listTop) {
                        this.items[row].width = -100;
                    } else if (rowY >= this.bounds.top + this.bounds.height - (screenHeight - dividerY)) {
                        this.items[row].width = -100;
                    } else {
                        // The text is centred vertically in the row. A pressed row is nudged 3px
                        // down and right.
                        int textY = (rowHeight - lineHeight) / 2 + rowY;
                        int textX = left;
                        if (this.focusIndex == row) {
                            textY += 3;
                            textX = left + 3;
                        }

                        // The selected row gets a full-width blue bar with white text. Other rows
                        // are drawn in black.
                        if (this.selectedIndex == row) {
                            sizePaint.setARGB(255, 0, 0, 255);
                            canvas.drawRect(0.0F, (float)(textY - 1), (float)screenWidth, (float)(textY - 1 + lineHeight + 2), sizePaint);
                            sizePaint.setARGB(255, 255, 255, 255);
                        } else {
                            sizePaint.setARGB(255, 0, 0, 0);
                        }

                        canvas.drawText(this.labels[row], (float)(lineHeight + textX + 4), (float)(ascent + textY), sizePaint);
                        this.items[row].left = left;
                        this.items[row].top = rowY;
                        this.items[row].height = rowHeight;
                        // The hit frame spans from the left edge over the circle and the label
                        // text, so a tap on either selects the row.
                        this.items[row].width = lineHeight + textX + 4 + (int)sizePaint.measureText(this.labels[row]) - this.items[row].left;
                        // The circle is filled red for row 0 when sound is on, and for rows 2 to 4
                        // when screenDir equals row minus 2. For example, row 3 is red when
                        // screenDir is 1.
                        boolean checked = row == 0 && TT365.soundEnabled || row > 1 && row < 5 && TT365.screenDir == row - 2;
                        if (checked) {
                            sizePaint.setARGB(255, 255, 0, 0);
                        } else {
                            sizePaint.setARGB(255, 255, 255, 255);
                        }

                        // The circle is drawn twice: filled first, then outlined in black with the
                        // STROKE style, and the style is reset to FILL for later drawing.
                        canvas.drawArc(new RectF((float)textX, (float)textY, (float)(lineHeight + textX - 1), (float)(lineHeight + textY - 1)), 0.0F, 360.0F, true, sizePaint);
                        sizePaint.setARGB(255, 0, 0, 0);
                        sizePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawArc(new RectF((float)textX, (float)textY, (float)(lineHeight + textX - 1), (float)(lineHeight + textY - 1)), 0.0F, 360.0F, true, sizePaint);
                        sizePaint.setStyle(Paint.Style.FILL);
                        boolean separator = row == 2 || row == 5 || row == 6;
                        if (separator) {
                            sizePaint.setARGB(255, 0, 64, 0);
                            canvas.drawLine(0.0F, (float)rowY, (float)(screenWidth - 1), (float)rowY, sizePaint);
                        }
                    }

                    rowY += rowHeight;
                }

                // The scrollbar appears only during a drag on a scrollable list.
                if ((this.listTop + this.contentHeight > dividerY || this.scrollOffset != 0) && this.contentHeight > 0 && this.dragging) {
                    int offset = -this.scrollOffset;
                    int visible = dividerY - this.listTop;
                    // Example: visible 400 and contentHeight 800 give a bar 200px high. A
                    // scrollOffset of -100 puts its top 50px below the list top.
                    int barHeight = visible * visible / this.contentHeight;
                    int barTop = offset * visible / this.contentHeight;
                    int barWidth = TT365.getColumnCount();
                    sizePaint.setARGB(255, 0, 132, 132);
                    canvas.drawRect((float)(this.bounds.left + this.bounds.width - 3 - barWidth), (float)(this.bounds.top + this.listTop + barTop), (float)(this.bounds.left + this.bounds.width - 3), (float)(barTop + (this.bounds.top + this.listTop) + barHeight), sizePaint);
                }

                // The clip is reset so the header bar and the base view's boxes can draw outside
                // the list area.
                canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
                sizePaint.setARGB(255, 0, 134, 132);
                canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.listTop, sizePaint);
                sizePaint.setARGB(255, 0, 0, 0);
                canvas.drawText("请设置：", this.bounds.left + 2, this.bounds.top + (this.listTop - lineHeight) / 2 + ascent, sizePaint);
                // The base class draws its own parts, such as the top and bottom boxes, last.
                super.draw(canvas);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onItemAction(Layout event, int type) {
        if (this.listTop + this.contentHeight > dividerY || this.scrollOffset != 0) {
            // event.height carries the scroll delta from TT365.scroller.
            int delta = event.height;
            if (delta != 0) {
                int offset = delta + this.scrollOffset;
                // Clamps the offset to the range from dividerY - listTop - contentHeight up to 0.
                // Example: dividerY 400, listTop 30, contentHeight 500 give a minimum of -130, so
                // -150 becomes -130.
                if (offset > 0) {
                    offset = 0;
                } else if (dividerY - this.listTop - offset > this.contentHeight) {
                    offset = dividerY - this.listTop - this.contentHeight;
                }

                // Redraws only when the offset really changes, so deltas at either end of the
                // range cost nothing.
                if (this.scrollOffset != offset) {
                    this.scrollOffset = offset;
                    this.drawToSurface();
                }
            }
        }

    }

    @Override
    public final void onItem(String path, int type, boolean checked) {
        // Paths under /system/ and the two root folders known to FileTreeView are refused with a
        // message, and nothing is stored.
        if (path.startsWith("/system/")) {
            TT365.view.showDialog("您不能删除system目录里的任何文件！", 0, null);
        } else {
            if (FileTreeView.externalRootDir != null) {
                String rootPath = FileTreeView.externalRootDir.getAbsolutePath();
                if (rootPath != null && path.equals(rootPath)) {
                    TT365.view.showDialog("您不能删除这个根目录！", 0, null);
                    return;
                }
            }

            if (FileTreeView.appFilesDir != null) {
                String filesPath = FileTreeView.appFilesDir.getAbsolutePath();
                if (filesPath != null && path.equals(filesPath)) {
                    TT365.view.showDialog("您不能删除这个根目录！", 0, null);
                    return;
                }
            }

            File file = new File(path);
            boolean directory = file.isDirectory();
            // The confirmation text names the file. A directory gets an extra warning that its
            // contents will also be removed.
            StringBuffer message = new StringBuffer();
            message.append("您确实要删除[");
            message.append(file.getName());
            message.append("]这个");
            if (directory) {
                message.append("目录吗？本目录里的所有文件和子目录也将被删除！");
            } else {
                message.append("文件吗？");
            }

            // Only the path is stored here. The deletion itself happens in reset.
            this.pendingPath = path;
            TT365.view.postEvent("TT_AskDia2", "WC_DEL:" + message.toString());
        }

    }

    public final void onTouchUp(int x, int y) {
        boolean handled = false;
        this.touched = false;
        // Releases go to the overlays in the same priority as presses.
        if (this.dialog != null) {
            this.dialog.setScroll(x, y);
        } else if (this.subPanel != null) {
            this.subPanel.onRelease(x, y);
        } else if (this.popup != null) {
            this.popup.onRelease(x, y);
        } else if (this.scroller.dragging) {
            this.scroller.endDrag();
        } else if (this.changePwdButton.disabled) {
            this.changePwdButton.disabled = false;
            this.changePwdButton.drawToSurface();
            if (this.changePwdButton.containsPoint(x, y)) {
                this.subPanel = new ChangePasswordPanel(this, 0);
                TT365.view.isReady2();
            }
        } else if (this.fileMgrButton.disabled) {
            this.fileMgrButton.disabled = false;
            this.fileMgrButton.drawToSurface();
            if (this.fileMgrButton.containsPoint(x, y)) {
                // Opens the file browser full screen in delete mode with this view as listener, so
                // picked paths arrive in onItem.
                this.dialog = new FilePanel(0, this, FilePanel.MODE_DELETE, 0);
                this.dialog.setBounds4(0, 0, screenWidth, screenHeight);
                TT365.view.isReady2();
            }
        } else if (this.findPwdButton.disabled) {
            this.findPwdButton.disabled = false;
            this.findPwdButton.drawToSurface();
            if (this.findPwdButton.containsPoint(x, y)) {
                TT365.view.showDialog("目前不支持！", 0, null);
            }
        } else if (!this.topBox.disabled && !this.bottomBox.disabled) {
            // A real drag ends with an up event (flags 2) carrying the elapsed time.
            if (this.dragging && this.moved) {
                this.dragging = false;
                this.moved = false;
                Layout event = new Layout();
                event.flags = 2;
                event.left = x;
                event.top = y;
                event.index = (int)(System.currentTimeMillis() - this.downTime);
                TT365.scroller.addPoint(event);
            } else {
                this.dragging = false;
                this.moved = false;
                // A tap counts only if a row was pressed. The row is hit-tested again at the
                // release point and acts only if it matches the selected row.
                if (this.focusIndex != -1) {
                    this.focusIndex = -1;
                    if (!this.moved) {
                        int hit;
                        for(hit = 0; hit < this.items.length && !this.items[hit].containsPoint(x, y); ++hit) {
                        }

                        if (hit >= this.items.length) {
                            hit = -1;
                        }

                        if (hit == this.selectedIndex) {
                            int index = this.selectedIndex;
                            if (index == 0) {
                                TT365.soundEnabled = !TT365.soundEnabled;
                                TT365.view.isReady2();
                            } else if (index != 1 && index < 5) {
                                // appliedScreenDir keeps the direction in force before the first
                                // direction tap on this screen. Pressing Back compares it with
                                // screenDir to decide whether a rotation is needed.
                                if (!this.dirRecorded) {
                                    TT365.appliedScreenDir = TT365.screenDir;
                                    this.dirRecorded = true;
                                }
                                // Rows 2, 3 and 4 store directions 0, 1 and 2. No rotation happens
                                // here.
                                TT365.screenDir = index - 2;
                                this.setTopItem(this.emptyTop);
                                TT365.view.isReady2();
                            }

                            handled = true;
                        }
                    }

                    // A tap that changed nothing still redraws, to clear the press offset.
                    if (!handled) {
                        TT365.view.isReady2();
                    }
                }
            }
        } else {
            int box;
            // One of the boxes was pressed. It is released and redrawn, and only a release inside
            // the bottom box acts.
            if (this.topBox.disabled) {
                this.topBox.disabled = false;
                this.topBox.drawToSurface();
                box = 0;
            } else {
                this.bottomBox.disabled = false;
                this.bottomBox.drawToSurface();
                box = 1;
            }

            if (box == this.hitTest(x, y) && box == 1) {
                MoveType item = this.bottomItem;
                if (item != null && item == this.backButton) {
                    // Leaving the screen triggers a rotation only if the direction differs from
                    // the one recorded before the first change. Otherwise the menu is just
                    // redrawn.
                    if (TT365.appliedScreenDir != TT365.screenDir) {
                        this.parent.screenState = MainMenuScreen.STATE_MENU;
                        this.parent.playerScreen = null;
                        TT365View.requestScreenRotation();
                    } else {
                        this.parent.screenState = MainMenuScreen.STATE_MENU;
                        this.parent.playerScreen = null;
                        TT365.view.isReady2();
                    }

                    // Settings are saved on every Back, whether or not they changed.
                    TT365.instance.saveSettings();
                }
            }
        }
    }

    // Deletes the file or directory confirmed by the user.
    public final void reset() {
        if (this.pendingPath != null) {
            boolean deleted = false;

            try {
                File file = new File(this.pendingPath);
                // Directories go through the recursive delete, and plain files are deleted
                // directly.
                if (!file.isDirectory()) {
                    file.delete();
                } else {
                    this.deleteRecursive(file);
                }

                // Success is judged by the path no longer existing, not by the return values of
                // delete. The file panel's tree then drops its selected entry.
                if (!file.exists()) {
                    deleted = true;
                    this.dialog.fileTree.deleteSelected();
                    TT365.view.isReady2();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // A failed delete or any exception during it shows a failure message.
            if (!deleted) {
                TT365.view.showDialog("删除失败！可能文件正在被使用，请先删除其它文件，然后再重启手机试试！", 0, null);
            }

        }
    }

    public final void onTouchMove(int x, int y) {
        try {
            if (this.dialog != null) {
                this.dialog.setPosition(x, y);
            } else {
                // Moves are ignored while the volume bar or a box is pressed, and when no scroll
                // session started on touch down.
                if (this.scroller.dragging || this.topBox.disabled || this.bottomBox.disabled) {
                    return;
                }

                if (!this.dragging) {
                    return;
                }

                if (!this.moved) {
                    int distance;
                    if (y > this.downY) {
                        distance = y - this.downY;
                    } else {
                        distance = this.downY - y;
                    }

                    int startX;
                    if (x > this.downX) {
                        startX = this.downX;
                    } else {
                        startX = this.downX;
                    }

                    // Vertical movement below lineHeight counts as jitter. Crossing that distance
                    // turns the gesture into a scroll and cancels the row press.
                    if (distance < lineHeight) {
                        return;
                    }

                    this.moved = true;
                    this.focusIndex = -1;
                }

                // The stored position follows the pointer, so the threshold check is skipped once
                // moved is true.
                this.downX = x;
                this.downY = y;
                Layout event = new Layout();
                // Move events have flags 1. event.index holds the milliseconds since the press.
                event.flags = 1;
                event.left = x;
                event.top = y;
                event.index = (int)(System.currentTimeMillis() - this.downTime);
                TT365.scroller.addPoint(event);
                this.pending = false;
            }
        } catch (Throwable e) {
        }

    }

    @Override
    public final void onDone() {
        // When the file panel finishes, it is reset and dropped, and the list is drawn again.
        if (this.dialog != null) {
            this.dialog.reset2();
            this.dialog = null;
            TT365.view.isReady2();
        }

    }

    @Override
    public final void drawToSurface() {
        try {
            // Without a surface nothing can be drawn.
            if (TT365.surfaceView == null) {
                return;
            }

            // Returns while frameCounter is below both maxFrames and minFrames.
            if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
                return;
            }

            // Until the surface reaches stage 3, the surface is asked to redraw instead of this
            // view drawing directly.
            if (TT365.surfaceView.stage < 3) {
                TT365.surfaceView.isReady2();
                return;
            }

            Canvas canvas = null;
            boolean locked = false;

            try {
                // Only this view's bounds are locked and redrawn, leaving the rest of the surface
                // as it was.
                canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                if (canvas != null) {
                    locked = true;
                    this.draw(canvas);
                }
            } catch (Throwable e) {
            }

            // unlockCanvasAndPost runs only for a canvas that was actually locked. Errors are
            // swallowed so a failed frame does not stop input handling.
            if (locked) {
                try {
                    TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        }

    }
}

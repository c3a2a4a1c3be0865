/*
 * Runs a two-list contact picker panel drawn on a Canvas. The right list holds all contacts loaded
 * through TT365.collectItems, the left holds the chosen ones, and four middle buttons move entries
 * between them. Touch arrives as handleDown, handleDrag and handleUp. Down marks the hit button as
 * pressed through its disabled flag or forwards to a list, drag scrolls the list being touched,
 * and up runs the pressed button's action only if the finger is still over it. Confirming encodes
 * extraInfo, the trimmed note text, the selected names and requestId into a type-85 DataBlock for
 * ChatManager.sendMessage, and then close() tears the panel down and clears owner.contactPicker.
 * The note text lives in static fields shared with the keyboard path, and draw recomputes all
 * geometry lazily after setBounds changes the bounds, so setBounds must run before the first draw.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.LayoutPanel;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.Tickable;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileCallback;

import java.util.ArrayList;

public final class ContactPicker implements Tickable, FileCallback {
    /**
     * Static, so every picker shares one note-box rectangle; draw writes its geometry and
     * handleDown hit-tests it.
     */
    public static com.tt365.util.Frame noteBox = new com.tt365.util.Frame();
    /**
     * Static holder for the note text; consumeInput copies the input field into it, and handleUp
     * trims it into the request, treating null as empty.
     */
    public static String inputText = "";
    public ChatFrame owner = null;
    public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
    /**
     * Only a default; draw resets it to twice ChatLayout.lineHeight on each relayout, and the note
     * area and bottom bar are sized in multiples of it.
     */
    public int rowHeight = 40; // 行高
    public ScrollListView selectedList = null; // 已选联系人的列表视图
    public ScrollListView allList = null; // 所有联系人的列表视图
    public boolean destroyed = false;
    /**
     * Two optional strings: reloadContacts passes the non-null ones to TT365.collectItems, and the
     * confirm request encodes both, in order, at the start of its payload.
     */
    public String extraInfo[] = new String[2];
    /**
     * Encoded with ByteCodec.encodeLong and appended after the selected names at the end of the
     * confirm request; -1 until a caller sets it.
     */
    public long requestId = -1;
    /**
     * Starts true so the first draw computes the layout; setBounds sets it again only when a bound
     * actually changes.
     */
    public boolean layoutDirty = true;
    /**
     * True from handleDown until the matching handleUp.
     */
    public boolean touchActive = false;
    /**
     * On these buttons the disabled flag is set in handleDown to mark the button the press began
     * on, and handleUp acts on whichever flag it finds set and clears it.
     */
    public CellView okButton = new CellView("确定", 0); // “确定”按钮
    public CellView cancelButton = new CellView("取消", 0); // “取消”按钮
    /**
     * The middle buttons are also gated by enabled, which updateButtonStates derives from the two
     * lists' focus and size; the add pair move entries from allList into selectedList, and the
     * remove pair take them out of selectedList.
     */
    public CellView addOneButton = new CellView("<", 0); // “添加”按钮
    public CellView addAllButton = new CellView("<<", 0); // “全部添加”按钮
    public CellView removeOneButton = new CellView(">", 0); // “删除”按钮
    public CellView removeAllButton = new CellView(">>", 0); // “全部删除”按钮

    /**
     * Both lists report collection and focus changes back through deliver because this picker is
     * their listener; their bounds stay zero until the first draw lays them out.
     */
    public ContactPicker(ChatFrame owner) {
        this.owner = owner;
        selectedList = new ScrollListView(0, 0);
        allList = new ScrollListView(0, 0);
        selectedList.backgroundColor = new ArgbColor(255, 255, 224);
        allList.backgroundColor = new ArgbColor(255, 255, 224);
        selectedList.listener = this;
        allList.listener = this;
    }

    /**
     * Recomputes the enabled flags of the four middle buttons: a single-item button needs a focus
     * index inside its list, and a whole-list button needs a non-empty list. With demand true,
     * only buttons whose flag changed are redrawn at once; with false, the caller leaves
     * repainting to a later full draw. Each list is locked on its own, as in handleUp, and any
     * exception is swallowed, leaving the flags set as far as the code got.
     */
    private void updateButtonStates(boolean demand) {
        try {
            // Old flags are kept so the redraw step at the end can skip buttons whose state did
            // not change.
            boolean oldRemoveEnable = removeOneButton.enabled;
            boolean oldAllRemoveEnable = removeAllButton.enabled;
            boolean oldAddEnable = addOneButton.enabled;
            boolean oldAllAddEnable = addAllButton.enabled;
            // 专门针对“已选”联系人列表进行测试
            synchronized (selectedList) {
                // Example: focusIndex 3 with 3 items is past the end and disables the button, as
                // does -1; after removeAll, focus 0 on an empty list also lands here.
                if (selectedList.focusIndex == -1 || selectedList.focusIndex >= selectedList.items.size()) {
                    // 删除按钮禁用
                    removeOneButton.enabled = false;
                } else {
                    // 删除按钮启用
                    removeOneButton.enabled = true;
                }
                if ((selectedList.items == null || selectedList.items.size() <= 0)) {
                    // 全部删除按钮禁用
                    removeAllButton.enabled = false;
                } else {
                    // 全部删除按钮启用
                    removeAllButton.enabled = true;
                }
            }
            // 专门针对“所有”联系人列表进行测试
            synchronized (allList) {
                if (allList.focusIndex == -1 || allList.focusIndex >= allList.items.size()) {
                    // 添加按钮禁用
                    addOneButton.enabled = false;
                } else {
                    // 添加按钮启用
                    addOneButton.enabled = true;
                }
                if ((allList.items == null || allList.items.size() <= 0)) {
                    // 全部添加按钮禁用
                    addAllButton.enabled = false;
                } else {
                    // 全部添加按钮启用
                    addAllButton.enabled = true;
                }
            }
            if (demand) {
                if (oldRemoveEnable != removeOneButton.enabled) {
                    removeOneButton.drawToSurface();
                }
                if (oldAllRemoveEnable != removeAllButton.enabled) {
                    removeAllButton.drawToSurface();
                }
                if (oldAddEnable != addOneButton.enabled) {
                    addOneButton.drawToSurface();
                }
                if (oldAllAddEnable != addAllButton.enabled) {
                    addAllButton.drawToSurface();
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    // 尝试获取刚刚输完的文字信息
    private static boolean consumeInput() {
        // Returns true only when TT365.inputState is above zero; then the field text is captured
        // (a failed read leaves inputText as it was), the keyboard callback is cleared and
        // TT_InputE is posted with N, where handleDown posts Y followed by the input id.
        boolean hasConsume = false;
        if (TT365.inputState > 0) {
            try {
                inputText = TT365.inputField.getText().toString();
            } catch (Throwable e) {
                // ignore
            }
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
            hasConsume = true;
        }
        return hasConsume;
    }

    // 供内部调用的关闭选择界面的方法
    private void close() {
        // The destroyed guard makes teardown run once: both lists recycle their icons, are
        // dropped, and the owner's reference is cleared, so this picker must not be drawn or fed
        // touches after close.
        if (destroyed == false) {
            destroyed = true;
            try {
                if (selectedList != null) {
                    selectedList.recycleIcons();
                }
            } catch (Throwable e) {
                // ignore
            }
            selectedList = null;
            try {
                if (allList != null) {
                    allList.recycleIcons();
                }
            } catch (Throwable e) {
                // ignore
            }
            allList = null;
            if (owner != null) {
                owner.contactPicker = null;
            }
        }
        // Unlike the teardown above, these steps run on every call: the panel from
        // getSelectedListener is hidden, the main view's stage is reset to 0, and isReady2 is
        // called.
        LayoutPanel delivery = TT365View.getSelectedListener();
        if (delivery != null) {
            delivery.setVisible(false);
        }
        TT365.mainView.stage = 0;
        TT365.mainView.isReady2();
    }

    // 响应单击事件回调方法
    public final void handleDown(int x, int y) {
        // Targets are tested in a fixed priority, with the first hit winning: OK, Cancel, the four
        // middle buttons (only while enabled), the two lists, then the note box. Any pending
        // keyboard entry is collected first, so a tap anywhere ends typing before the tap itself
        // is handled.
        touchActive = true;
        try {
            TT365.userActive = true;
            if (TT365.surfaceView.playing) {
                TT365.mainView.pause2();
            }
            if (consumeInput()) {
                TT365.mainView.isReady2();
            }
            if (okButton.containsPoint(x, y)) {
                // 如果是则转为激活显示
                okButton.disabled = true;
                okButton.drawToSurface();
            } else if (cancelButton.containsPoint(x, y)) {
                // 如果是则转为激活显示
                cancelButton.disabled = true;
                cancelButton.drawToSurface();
            } else if (addOneButton.enabled && addOneButton.containsPoint(x, y)) {
                // 如果是则转为激活显示
                addOneButton.disabled = true;
                addOneButton.drawToSurface();
            } else if (addAllButton.enabled && addAllButton.containsPoint(x, y)) {
                // 如果是则转为激活显示
                addAllButton.disabled = true;
                addAllButton.drawToSurface();
            } else if (removeOneButton.enabled && removeOneButton.containsPoint(x, y)) {
                // 如果是则转为激活显示
                removeOneButton.disabled = true;
                removeOneButton.drawToSurface();
            } else if (removeAllButton.enabled && removeAllButton.containsPoint(x, y)) {
                // 如果是则转为激活显示
                removeAllButton.disabled = true;
                removeAllButton.drawToSurface();
            } else if (selectedList.contains(x, y)) {
                // 如果是则转为交给已选联系人列表来处理
                selectedList.onTouchDown(x, y);
            } else if (allList.contains(x, y)) {
                // 如果是则转为交给所有联系人列表来处理
                allList.onTouchDown(x, y);
            } else if (noteBox.containsPoint(x, y)) {
                // 如果是则相当于点击了输入框那样处理
                // 指定获得当前输入内容的回调对象
                TT365.keyboardCallback = this;
                // 发出切换到输入模式的事件
                TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.contactNote);
                TT365.mainView.release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 设置本组件的边界
    public final void setBounds(int left, int top, int width, int height) {
        // Only a real change marks the layout dirty, so calling this every frame with the same
        // values costs just the comparison.
        if (bounds.left != left || bounds.top != top || bounds.width != width || bounds.height != height) {
            bounds.left = left;
            bounds.top = top;
            bounds.width = width;
            bounds.height = height;
            layoutDirty = true;
        }
    }

    // 绘制整个联系人选择面板
    public final void draw(Canvas surface) {
        // Geometry is rebuilt only when dirty and comes entirely from bounds and
        // ChatLayout.lineHeight, written L below; the worked numbers assume L = 20, left 0, top 0,
        // width 480 and height 600.
        if (layoutDirty) {
            layoutDirty = false;
            // With L = 20, OK and Cancel are 50 by 30 and rowHeight becomes 40.
            int buttonWidth = 2 * ChatLayout.lineHeight + ChatLayout.lineHeight / 2; // 按钮宽
            int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2; // 按钮高
            rowHeight = ChatLayout.lineHeight * 2; // 行高
            // 底部区域内按钮垂直居中时的顶部边缘
            int buttonTop = bounds.top + bounds.height - rowHeight + (rowHeight - buttonHeight) / 2;
            // The preferred gap leaves 1.5 L on the right: (480 - 30 - 100) / 2 = 175. If that
            // falls below 1.5 L, the width is split into three equal gaps instead; for example,
            // width 180 gives 25, which is replaced by (180 - 100) / 3 = 26.
            int buttonGap = (bounds.width - 3 * ChatLayout.lineHeight / 2 - buttonWidth * 2) / 2; // 默认按钮间距
            if (buttonGap < 3 * ChatLayout.lineHeight / 2) {
                // 等间距的处理
                buttonGap = (bounds.width - buttonWidth * 2) / 3;
            }
            // A panel narrower than both buttons gives a negative gap, e.g. width 80 gives (80 -
            // 100) / 3 = -6, which is clamped to 0.
            if (buttonGap < 0) {
                buttonGap = 0;
            }
            int okLeft = bounds.left + buttonGap;
            okButton.setBounds(okLeft, buttonTop, buttonWidth, buttonHeight);
            cancelButton.setBounds(buttonGap + buttonWidth + okLeft, buttonTop, buttonWidth, buttonHeight);
            int listLeft = ChatLayout.lineHeight / 4; // 列表左起始位置
            int listTop = bounds.top + ChatLayout.lineHeightBelow1 * 2; // 列表顶端
            // Two equal lists, with 3 L left for the edge margin and the middle column: (480 - 60)
            // / 2 = 210.
            int listWidth = (bounds.width - ChatLayout.lineHeight - ChatLayout.lineHeight * 2) / 2; // 列表宽
            // Leaves three rows of rowHeight under the lists: two for the note line and one for
            // the OK/Cancel bar.
            int listHeight = bounds.top + bounds.height - rowHeight * 3 - listTop; // 列表高
            // 已选联系人列表停靠位置
            selectedList.setBounds(listLeft, listTop, listWidth, listHeight);
            selectedList.setViewport(listLeft, listTop, listWidth, listHeight);
            // The second list starts 2.5 L after the first ends: 5 + 210 + 50 = 265.
            listLeft += listWidth + ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
            // 所有联系人列表停靠位置
            allList.setBounds(listLeft, listTop, listWidth, listHeight);
            allList.setViewport(listLeft, listTop, listWidth, listHeight);
            Paint textPaint = ChatLayout.getSizePaint();
            StringBuilder stringBuilder = new StringBuilder();
            // 口信输入框的边界
            noteBox.left = (int) textPaint.measureText(stringBuilder.append("口信：").toString()) + ChatLayout.lineHeight / 2;
            noteBox.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
            // Centers the box vertically in the two rows between the lists and the bottom bar.
            noteBox.top = bounds.top + bounds.height - rowHeight * 3 + (rowHeight * 2 - noteBox.height) / 2;
            noteBox.width = (bounds.left + bounds.width) - (ChatLayout.lineHeight / 2) - noteBox.left;
            // 已选联系人列表与所有联系人列表之间选择按钮的宽高
            int relayWidth = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
            // 已选联系人列表与所有联系人列表之间选择按钮的起始位置
            int mdlButtonWidth = selectedList.bounds.left + selectedList.bounds.width;
            mdlButtonWidth += (allList.bounds.left - mdlButtonWidth - relayWidth) / 2;
            // 已选联系人列表与所有联系人列表之间选择按钮的间隔
            int buttonPadding = ChatLayout.lineHeight; // 默认的
            // The column stacks middlePadding, add, buttonPadding, addAll, middlePadding, remove,
            // buttonPadding, removeAll and a final middlePadding, so four buttons, three middle
            // gaps and two button gaps fill listHeight. With listHeight 300 and buttons 30 high:
            // (300 - 120 - 40) / 3 = 46.
            int middlePadding = (listHeight - relayWidth * 4 - buttonPadding * 2) / 3;
            if (middlePadding < buttonPadding) {
                // 等间距的处理
                buttonPadding = (listHeight - relayWidth * 4) / 5;
                middlePadding = buttonPadding;
            }
            // 在第一个“添加”按钮停靠位置
            int relayTop = listTop + middlePadding;
            addOneButton.setBounds(mdlButtonWidth, relayTop, relayWidth, relayWidth);
            relayTop = relayTop + relayWidth + buttonPadding;
            addAllButton.setBounds(mdlButtonWidth, relayTop, relayWidth, relayWidth);
            relayTop = relayTop + relayWidth + middlePadding;
            removeOneButton.setBounds(mdlButtonWidth, relayTop, relayWidth, relayWidth);
            relayTop = relayTop + relayWidth + buttonPadding;
            removeAllButton.setBounds(mdlButtonWidth, relayTop, relayWidth, relayWidth);
        }
        // REPLACE resets the clip to the full screen, so a clip left on this canvas cannot crop
        // the panel.
        surface.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        Paint maxBoundsPaint = ChatLayout.getSizePaint();
        // 笔墨
        Paint textPaint = ChatLayout.getPaintBelow1();
        textPaint.setARGB(0xff, 64, 64, 64);
        // The dark grey fill covers the whole panel and is painted first, so lists and controls
        // sit on top of it.
        surface.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height,
                textPaint);
        // 绘制已选联系人列表和所有联系人列表
        selectedList.draw(surface);
        allList.draw(surface);
        // 绘制已选联系人和所有联系人标签
        textPaint.setARGB(0xff, 224, 224, 0);
        // Centers the labels in the gap above the lists; with lineHeightBelow1 = 16 the gap is 32
        // and the offset is (32 - 16 + 8) / 2 = 12.
        int textTop = bounds.top + (selectedList.bounds.top - bounds.top - ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2) / 2;
        surface.drawText("入选联系人：", selectedList.bounds.left, textTop + ChatLayout.ascentBelow1, textPaint);
        surface.drawText("所有联系人：", allList.bounds.left, textTop + ChatLayout.ascentBelow1, textPaint);
        // 绘制四个按钮
        addOneButton.draw(surface);
        addAllButton.draw(surface);
        removeOneButton.draw(surface);
        removeAllButton.draw(surface);
        maxBoundsPaint.setARGB(0xff, 0xff, 0, 0);
        // 绘制底部区域的提示文字信息
        StringBuilder stringBuilder = new StringBuilder();
        surface.drawText(stringBuilder.append("口信：").toString(), bounds.left + ChatLayout.lineHeight / 2, noteBox.top + (noteBox.height - ChatLayout.lineHeight) / 2 + ChatLayout.ascent, maxBoundsPaint);
        // 绘制输入框背景
        maxBoundsPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        surface.drawRect(noteBox.left, noteBox.top, noteBox.left + noteBox.width, noteBox.top + noteBox.height,
                maxBoundsPaint);
        // 输入框边框
        maxBoundsPaint.setARGB(0xff, 0, 0, 0);
        // 笔墨风格处理为“描边”处理
        maxBoundsPaint.setStyle(Paint.Style.STROKE);
        surface.drawRect(noteBox.left, noteBox.top, noteBox.left + noteBox.width, noteBox.top + noteBox.height,
                maxBoundsPaint);
        // 恢复正常的笔墨风格为“填充”
        maxBoundsPaint.setStyle(Paint.Style.FILL);
        // 底部区域
        int bottomTop = bounds.top + bounds.height - rowHeight;
        // The teal bottom bar is drawn after the note area and before OK/Cancel, so those two
        // buttons stay visible on it.
        maxBoundsPaint.setARGB(0xff, 0, 0x84, 0x84);
        surface.drawRect(bounds.left, bottomTop, bounds.left + bounds.width, bounds.top + bounds.height,
                maxBoundsPaint);
        // 绘制两个按钮
        okButton.draw(surface);
        cancelButton.draw(surface);
    }

    // 响应已选和所有联系人列表内的集合变化或选中项变化回调方法
    @Override
    public final void deliver(TreeNode source, ScrollListView origin) {
        // Events with a null source are ignored; a change in either list reruns the full button
        // check with immediate redraw.
        if (source != null) {
            // 如果是已选列表便要重新测试所有按钮的可用和禁用状态
            if (origin == selectedList) {
                updateButtonStates(true);
            } else if (origin == allList) {
                // 如果是所有联系人列表便要重新测试所有按钮的可用和禁用状态
                updateButtonStates(true);
            }
        }
    }

    // 专门针对外部输入区域而进行的滴答方法
    @Override
    public final void tick() {
        // Polls on every tick, so text typed in the external input field is picked up even without
        // a touch on the panel.
        if (consumeInput()) {
            TT365.mainView.isReady2();
        }
    }

    // 重新加载所有联系人列表的方法
    public final void reloadContacts() {
        // Only non-null extraInfo entries are passed, so collectItems gets zero, one or two
        // strings. The all list is replaced wholesale and flagged dirty, and the buttons are
        // re-evaluated without immediate redraw, leaving repaint to the next draw.
        ArrayList exts = new ArrayList();
        for (int i = 0; i < 2; i++) {
            if (extraInfo[i] != null) {
                exts.add(extraInfo[i]);
            }
        }
        allList.items = TT365.collectItems(exts);
        allList.dirty = true;
        // 重新测试可用和禁用状态
        updateButtonStates(false);
    }

    // 响应触摸拖动回调方法
    public final void handleDrag(int x, int y) {
        try {
            // 已选联系人列表触摸滚动
            if (selectedList.touching) {
                selectedList.onTouchMove(x, y);
            } else if (allList.touching) {
                // 所有联系人列表触摸滚动
                allList.onTouchMove(x, y);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 响应触摸释放事件回调方法
    public final void handleUp(int x, int y) {
        // Only the button whose flag handleDown set is handled. It is redrawn released, and its
        // action runs only if the release point is still inside it, so sliding off cancels the
        // action. With no pressed button, the release goes to whichever list is being touched.
        DataBlock packet = null;
        touchActive = false;
        try {
            // 确定按钮
            if (okButton.disabled) {
                okButton.disabled = false;
                okButton.drawToSurface();
                if (okButton.containsPoint(x, y)) {
                    // Size is read under the lock here and read again before the packet is built,
                    // because the list can change between the empty check and the encoding.
                    int total = 0;
                    synchronized (selectedList) {
                        total = selectedList.items.size();
                    }
                    // 已选为空的处理
                    if (total <= 0) {
                        // 没有选择任何联系人
                        TT365.mainView.showDialog("入选的联系人为空，本次操作无效！", 0, null);
                    } else {
                        synchronized (selectedList) {
                            // 已选的联系人不为空时创建并执行提交请求
                            total = selectedList.items.size();
                            if (total > 0) {
                                ArrayList list = new ArrayList();
                                packet = new DataBlock();
                                // Payload order: extraInfo[0], extraInfo[1], the trimmed note, an
                                // unsigned-short count, each selected name, then requestId; the
                                // strings and names all go through ByteCodec.encodeUtf8Prefixed.
                                packet.type = 85;
                                String inputed = ContactPicker.inputText;
                                // 说明词
                                if (inputed == null) {
                                    inputed = "";
                                }
                                String description = inputed.trim();
                                // extraInfo[0]和extraInfo[1]
                                byte[] extraArr0 = ByteCodec.encodeUtf8Prefixed(extraInfo[0]);
                                byte[] extraArr1 = ByteCodec.encodeUtf8Prefixed(extraInfo[1]);
                                // 说明词
                                byte[] descArr = ByteCodec.encodeUtf8Prefixed(description);
                                // The first pass sums the byte total; names are encoded once and
                                // kept in list, so the copy pass does not encode them again.
                                int length = extraArr0.length + extraArr1.length + descArr.length;
                                // 已选联系人数量
                                byte[] countArr = ByteCodec.encodeUnsignedShort(total);
                                length += countArr.length;
                                for (int i = 0; i < total; i++) {
                                    // 已选的联系人
                                    TreeNode holder = (TreeNode) selectedList.items.get(i);
                                    // 将生成的字节序列暂时保存起来以便能将来快速写入缓冲区内
                                    byte[] writeToArray = ByteCodec.encodeUtf8Prefixed(holder.name);
                                    list.add(writeToArray);
                                    length += writeToArray.length;
                                }
                                // 创建缓冲区来装载生成的全部字节
                                packet.data = new byte[length + 8];
                                // extraInfo[0]和extraInfo[1]
                                length = 0;
                                // The buffer holds eight bytes beyond the summed parts to take the
                                // encoded requestId at the end; length is reused as the write
                                // offset from here on.
                                System.arraycopy(extraArr0, 0, packet.data, length, extraArr0.length);
                                length += extraArr0.length;
                                System.arraycopy(extraArr1, 0, packet.data, length, extraArr1.length);
                                length += extraArr1.length;
                                // 说明词
                                System.arraycopy(descArr, 0, packet.data, length, descArr.length);
                                length += descArr.length;
                                // 已选联系人数量
                                System.arraycopy(countArr, 0, packet.data, length, countArr.length);
                                length += countArr.length;
                                for (int i = 0; i < list.size(); i++) {
                                    // 已选的联系人
                                    byte[] extrArr = (byte[]) list.get(i);
                                    System.arraycopy(extrArr, 0, packet.data, length, extrArr.length);
                                    length += extrArr.length;
                                }
                                // 请求的序号
                                byte[] idArr = ByteCodec.encodeLong(requestId);
                                System.arraycopy(idArr, 0, packet.data, length, idArr.length);
                            }
                        }
                        // Sending happens outside the lock; packet stays null if the list emptied
                        // between the two checks.
                        if (packet != null) {
                            ChatManager.sendMessage(packet);
                        }
                    }
                    // Reached for both outcomes, so the panel also closes after the
                    // empty-selection dialog.
                    close();
                }
            } else if (cancelButton.disabled) {
                // 取消按钮
                cancelButton.disabled = false;
                cancelButton.drawToSurface();
                if (cancelButton.containsPoint(x, y)) {
                    close();
                }
            } else if (addOneButton.disabled) {
                // “添加”按钮
                addOneButton.disabled = false;
                addOneButton.drawToSurface();
                if (addOneButton.containsPoint(x, y)) {
                    TreeNode node = null;
                    // 针对所有联系人列表获得当前焦点项
                    synchronized (allList) {
                        // Same validity rule as updateButtonStates: a focus of -1 or past the end
                        // yields no node.
                        if (allList.focusIndex != -1 && allList.focusIndex < allList.items.size()) {
                            node = (TreeNode) allList.items.get(allList.focusIndex);
                        }
                    }
                    // 对不为空的联系人进行些处理
                    if (node != null) {
                        boolean append = true;
                        synchronized (selectedList) {
                            // 检查该联系人是否已入选
                            for (int i = 0; i < selectedList.items.size(); i++) {
                                TreeNode b = (TreeNode) selectedList.items.get(i);
                                // Duplicates are matched by name, so a contact already selected is
                                // not added a second time.
                                if (node.name.equals(b.name)) {
                                    append = false;
                                    break;
                                }
                            }
                            // 确定添加的话
                            if (append) {
                                // 添加所有联系人列表的焦点项到已选联系人列表中
                                selectedList.items.add(node);
                                // Keeps focus valid after an add: -1 becomes 0, which lets the
                                // remove button enable.
                                if (selectedList.focusIndex < 0) {
                                    selectedList.focusIndex = 0;
                                }
                                if (selectedList.focusIndex > selectedList.items.size() - 1) {
                                    selectedList.focusIndex = selectedList.items.size() - 1;
                                }
                            }
                        }
                        if (append) {
                            selectedList.invalidate();
                        }
                        // 重新测试可用和禁用状态
                        updateButtonStates(true);
                    }
                }
            } else if (addAllButton.disabled) {
                // “全部添加”按钮
                addAllButton.disabled = false;
                addAllButton.drawToSurface();
                if (addAllButton.containsPoint(x, y)) {
                    // Snapshots allList under its own lock, then copies under selectedList's lock,
                    // so the two locks are never held together. The selected list ends up equal to
                    // allList, replacing rather than merging earlier picks.
                    ArrayList appends = new ArrayList();
                    synchronized (allList) {
                        // 填充所有联系人到另外一个列表内
                        for (int i = 0; i < allList.items.size(); i++) {
                            TreeNode b = (TreeNode) allList.items.get(i);
                            appends.add(b);
                        }
                    }
                    synchronized (selectedList) {
                        // 以所有联系人列表的选项替换已选联系人列表的内容
                        selectedList.items.clear();
                        for (int i = 0; i < appends.size(); i++) {
                            TreeNode node = (TreeNode) appends.get(i);
                            selectedList.items.add(node);
                        }
                        // With an empty allList, focus ends at -1: -1 is raised to 0 here, and
                        // then 0 exceeds the last index of -1.
                        if (selectedList.focusIndex < 0) {
                            selectedList.focusIndex = 0;
                        }
                        if (selectedList.focusIndex > selectedList.items.size() - 1) {
                            selectedList.focusIndex = selectedList.items.size() - 1;
                        }
                    }
                    selectedList.invalidate();
                    // 重新测试可用和禁用状态
                    updateButtonStates(true);
                }
            } else if (removeOneButton.disabled) {
                // “删除”按钮
                removeOneButton.disabled = false;
                removeOneButton.drawToSurface();
                if (removeOneButton.containsPoint(x, y)) {
                    synchronized (selectedList) {
                        if (selectedList.focusIndex != -1 && selectedList.focusIndex < selectedList.items.size()) {
                            selectedList.items.remove(selectedList.focusIndex);
                            // 当删除项后焦点外移一项处理
                            if (selectedList.focusIndex > selectedList.items.size() - 1) {
                                selectedList.focusIndex = selectedList.items.size() - 1;
                            }
                        }
                    }
                    selectedList.invalidate();
                    // 重新测试可用和禁用状态
                    updateButtonStates(true);
                }
            } else if (removeAllButton.disabled) {
                // “全部删除”按钮
                removeAllButton.disabled = false;
                removeAllButton.drawToSurface();
                if (removeAllButton.containsPoint(x, y)) {
                    synchronized (selectedList) {
                        selectedList.items.clear();
                        // Focus 0 on an empty list still fails the check in updateButtonStates (0
                        // >= size 0), so the remove button disables.
                        selectedList.focusIndex = 0;
                        selectedList.invalidate();
                    }
                    // 重新测试可用和禁用状态
                    updateButtonStates(true);
                }
            } else if (selectedList.touching) {
                // 已选联系人列表触摸滚动
                selectedList.onTouchUp(x, y);
            } else if (allList.touching) {
                // 所有联系人列表触摸滚动
                allList.onTouchUp(x, y);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows the blacklist as a scrolling list with two check options per entry, plus a header and a
 * footer holding two buttons. The constructor copies each blacklist tag into parallel per-index
 * arrays: name, type, user id, the two option flags taken from the type, hit boxes and a cached
 * avatar. draw recomputes sizes once needsLayout is set, then paints the visible rows and rewrites
 * their hit boxes on every pass. onItemAction shifts scrollOffset20 and repaints through
 * drawToSurface, which locks the surface over the scroller rectangle and calls draw. release2
 * frees the bitmaps and must follow the last draw.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.blacklist.data.Tag;
import com.tt365.blacklist.data.TagList;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;

import java.io.File;

/**
 * Receives scroll deltas through ListActionListener.onItemAction and draws itself through draw and
 * drawToSurface.
 */
public final class BlacklistView extends ChatLayout implements ListActionListener {

    public int mode5 = 0;
    public BackgroundScreen owner = null;
    public com.tt365.util.Frame scroller = new com.tt365.util.Frame();
    public CellView cancelButton = null;
    public CellView confirmButton = null;

    public int footerHeight = 40;
    public int headerHeight = 20;
    public int rowHeight = 48;
    /**
     * rowHeight times the number of entries, recomputed during layout and used for scroll clamping
     * and the scrollbar thumb.
     */
    public int contentHeight = 0;
    /**
     * Vertical shift of the rows, kept at zero or below by onItemAction, so rows move up as it
     * becomes more negative.
     */
    public int scrollOffset20 = 0;
    public int lastTouchY = 0;
    public int downX = 0;
    public int pressedIndex = -1;
    public int focusedIndex = -1;

    public boolean loaded = false;
    public boolean released = false;
    /**
     * Starts false, so draw recomputes sizes and button bounds only after some caller sets it
     * true.
     */
    public boolean needsLayout = false;
    public int buttonSize = 40;
    public Object lock = new Object();

    /**
     * An entry stays null when no cached file was found or loading failed, and draw then uses the
     * default icon.
     */
    public AnimatedImage[] avatars = new AnimatedImage[0];
    public long[] userIds = new long[0];
    public String[] names = new String[0];
    public byte[] types = new byte[0];
    public boolean[] optionOneChecked = new boolean[0];
    public boolean[] optionTwoChecked = new boolean[0];
    /**
     * These are rewritten on every draw pass, so they only match what was last painted.
     */
    public HitBox[] optionOneRects = new HitBox[0];
    public HitBox[] optionTwoRects = new HitBox[0];

    public int hoverIndex = -1;
    public int activeIndex = -1;
    public BitmapHolder checkedIcon = null;
    public BitmapHolder checkedFocusIcon = null;

    public boolean showScrollbar = false;
    public boolean enabled = false;
    public boolean initialized = false;
    public long lastTick = 0L;

    /**
     * Every per-entry array gets the blacklist size, so index i names the same entry in all of
     * them; an empty blacklist gives empty arrays and no rows.
     */
    public BlacklistView(BackgroundScreen owner, int mode5) {
        this.owner = owner;
        this.mode5 = mode5;
        int count = WeiboPage.blacklist.size;
        userIds = new long[count];
        avatars = new AnimatedImage[count];
        names = new String[count];
        types = new byte[count];
        optionOneChecked = new boolean[count];
        optionTwoChecked = new boolean[count];
        optionOneRects = new HitBox[count];
        optionTwoRects = new HitBox[count];

        for (int i = 0; i < WeiboPage.blacklist.size; i++) {
            Tag tag = TagList.get(WeiboPage.blacklist, i);
            names[i] = tag.name;
            types[i] = tag.type;
            // This id forms the cached avatar file name below.
            userIds[i] = TT365.getItemPages(tag.name);
            // type 1 or 3 sets the first option, type 2 or 3 the second
            if (types[i] == 1 || types[i] == 3) {
                optionOneChecked[i] = true;
            } else {
                optionOneChecked[i] = false;
            }
            if (types[i] == 2 || types[i] == 3) {
                optionTwoChecked[i] = true;
            } else {
                optionTwoChecked[i] = false;
            }
            optionOneRects[i] = new HitBox();
            optionTwoRects[i] = new HitBox();
            // Looks in dirCacheA first and falls back to dirCacheG; any exception leaves the
            // avatar null instead of aborting construction.
            try {
                avatars[i] = null;
                File file = new File(TT365.dirCacheA, userIds[i] + ".ttjpg");
                if (!file.exists()) {
                    file = new File(TT365.dirCacheG, userIds[i] + ".ttjpg");
                }
                if (file.exists()) {
                    avatars[i] = AnimatedImage.loadFromFile(file);
                }
            } catch (Throwable ignored) {}
        }

        checkedIcon = new BitmapHolder();
        BitmapHolder.loadFromAssets(checkedIcon, TT365.mainView.getResources().getAssets(), "images/checked.png", 1);
        checkedFocusIcon = new BitmapHolder();
        BitmapHolder.loadFromAssets(checkedFocusIcon, TT365.mainView.getResources().getAssets(), "images/checkedf.png", 1);
        cancelButton = new CellView("取消", mode5);
        confirmButton = new CellView("确定", mode5);
    }

    @Override
    public final void layoutTopBox() {
        TT365.mainView.isReady2();
    }

    @Override
    public final void draw(Canvas canvas) {
        try {
            if (needsLayout) {
                if (needsLayout) {
                    needsLayout = false;
                    layoutHints();
                    // Worked example with lineHeight 20: footer 40, icon size 40, row 40 + 80 =
                    // 120, so five entries give contentHeight 600.
                    headerHeight = lineHeightBelow2 + lineHeightBelow2 / 2;
                    footerHeight = lineHeight * 2;
                    buttonSize = lineHeight * 2;
                    rowHeight = buttonSize + lineHeight * 4;
                    contentHeight = rowHeight * names.length;
                    // pad is used as each button's width and btnW as the gap between the buttons,
                    // so the pair spans pad * 2 + btnW and btnX centres it in the scroller width.
                    int pad = lineHeight * 2 + lineHeight / 2;
                    int btnH = lineHeight + lineHeight / 2;
                    int btnW = lineHeight * 2;
                    int btnX = (scroller.width - pad * 2 - btnW) / 2;
                    // shrink the gap between the buttons until they fit
                    while (btnX < btnW && btnW > 10) {
                        btnW--;
                        btnX = (scroller.width - pad * 2 - btnW) / 2;
                    }
                    // Centres the buttons vertically inside the footer strip at the bottom of the
                    // scroller.
                    int btnY = scroller.top + scroller.height - footerHeight + (footerHeight - btnH) / 2;
                    cancelButton.setBounds(btnX, btnY, pad, btnH);
                    confirmButton.setBounds(btnX + (btnW + pad), btnY, pad, btnH);
                }
            }

            // The full-screen REPLACE first widens the clip again. The INTERSECT then keeps rows out
            // of the title bar. The footer is painted last, so it covers any row that reaches into
            // it.
            canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
            canvas.clipRect(scroller.left, scroller.top + headerHeight, scroller.left + scroller.width, scroller.top + scroller.height, Region.Op.INTERSECT);
            sizePaint.setARGB(255, 32, 32, 32);
            canvas.drawRect(scroller.left, scroller.top + headerHeight, scroller.left + scroller.width, scroller.top + scroller.height - footerHeight, sizePaint);

            // Rows start just under the header and shift up by the scroll offset, which is zero or
            // negative.
            int rowY = scroller.top + headerHeight + scrollOffset20;
            int left = scroller.left;
            int lineH = lineHeight;

            for (int i = 0; i < names.length; i++) {
                // A row is painted only if part of it lies between the header bottom and the
                // footer top.
                if (rowHeight + rowY >= scroller.top + headerHeight && rowY < scroller.top + scroller.height - footerHeight) {
                    int imgX = scroller.left + lineHeight / 4;
                    // Odd-indexed rows get a lighter band so that neighbouring rows can be told
                    // apart.
                    if (i % 2 == 1) {
                        sizePaint.setARGB(255, 64, 64, 64);
                        canvas.drawRect(scroller.left, rowY, scroller.left + scroller.width, rowHeight + rowY, sizePaint);
                    }
                    BitmapHolder icon = null;
                    // Only the first frame of an avatar is drawn; an avatar with no frames falls
                    // back to the default icon.
                    if (avatars[i] != null && avatars[i].frames != null && avatars[i].frames.length > 0) {
                        icon = avatars[i].frames[0];
                    }
                    if (icon == null) {
                        icon = TT365.getDicon150();
                    }
                    int iconY = lineHeight / 2 + rowY;
                    icon.drawable.setBounds(imgX, iconY, buttonSize + imgX, buttonSize + iconY);
                    icon.drawable.draw(canvas);
                    int nameX = buttonSize + lineHeight / 4 + imgX;
                    sizePaint.setARGB(255, 255, 255, 255);
                    canvas.drawText(names[i], nameX, (buttonSize + lineHeight) / 2 + iconY, sizePaint);
                    // The first option sits half a line below the icon; the second sits 1.5 lines
                    // below the first.
                    int checkY = iconY + (buttonSize + lineHeight / 2);
                    int checkX = scroller.left + lineHeight / 4 + buttonSize / 2;
                    // sizePaint is still white from the name text, so each box gets a white fill
                    // under the focus frame.
                    canvas.drawRect(checkX, checkY, lineHeight + checkX, lineHeight + checkY, sizePaint);
                    checkedFocusIcon.drawable.setBounds(checkX, checkY, lineHeight + checkX, lineHeight + checkY);
                    checkedFocusIcon.drawable.draw(canvas);
                    canvas.drawText("朋友圈我不看他微博", lineHeight + checkX + lineHeight / 4, ascent + checkY, sizePaint);
                    if (optionOneChecked[i]) {
                        // The check mark is inset 5 px at top-left and 4 px at bottom-right inside
                        // the box.
                        checkedIcon.drawable.setBounds(checkX + 5, checkY + 5, lineHeight + checkX - 4, lineHeight + checkY - 4);
                        checkedIcon.drawable.draw(canvas);
                    }
                    // The hit box starts a quarter line left of the box and spans the box, the
                    // label and two quarter-line margins. Its 1.5-line height matches the step to
                    // the second option, so the two boxes touch without overlapping.
                    optionOneRects[i].left = checkX - lineHeight / 4;
                    optionOneRects[i].width = (int) sizePaint.measureText("朋友圈我不看他微博") + (lineHeight + lineHeight / 4 + lineHeight / 4);
                    optionOneRects[i].top = checkY;
                    optionOneRects[i].height = lineHeight + lineHeight / 2;
                    int y2 = checkY + (lineHeight + lineHeight / 2);
                    int checkX2 = scroller.left + lineHeight / 4 + buttonSize / 2;
                    canvas.drawRect(checkX2, y2, lineHeight + checkX2, lineHeight + y2, sizePaint);
                    checkedFocusIcon.drawable.setBounds(checkX2, y2, lineHeight + checkX2, lineHeight + y2);
                    checkedFocusIcon.drawable.draw(canvas);
                    if (optionTwoChecked[i]) {
                        checkedIcon.drawable.setBounds(checkX2 + 5, y2 + 5, lineHeight + checkX2 - 4, lineHeight + y2 - 4);
                        checkedIcon.drawable.draw(canvas);
                    }
                    canvas.drawText("朋友圈不让他看我微博", lineHeight + checkX2 + lineHeight / 4, ascent + y2, sizePaint);
                    optionTwoRects[i].left = checkX2 - lineHeight / 4;
                    optionTwoRects[i].width = (int) sizePaint.measureText("朋友圈不让他看我微博") + (lineHeight + lineHeight / 4 + lineHeight / 4);
                    optionTwoRects[i].top = y2;
                    optionTwoRects[i].height = lineHeight + lineHeight / 2;
                    rowY += rowHeight;
                } else {
                    // rowY advances for hidden rows too, so later rows keep their positions.
                    rowY += rowHeight;
                    // off-screen rows get hit boxes that cannot be hit
                    optionOneRects[i].left = 5;
                    optionOneRects[i].width = -100;
                    optionOneRects[i].top = rowY;
                    optionOneRects[i].height = -100;
                    optionTwoRects[i].left = 5;
                    optionTwoRects[i].width = -100;
                    optionTwoRects[i].top = rowY;
                    optionTwoRects[i].height = -100;
                }
            }

            // contentHeight > 0 guards both divisions below; the bar also shows when scrolled even
            // if the content now fits.
            if ((headerHeight + contentHeight > scroller.height - footerHeight || scrollOffset20 != 0) && contentHeight > 0 && showScrollbar) {
                int offset = -scrollOffset20;
                int trackH = scroller.height - footerHeight - headerHeight;
                // Example: track 300 and content 600 give a thumb of 150; offset 200 puts its top
                // 100 below the header.
                int thumbH = trackH * trackH / contentHeight;
                int thumbY = offset * trackH / contentHeight;
                int cols = TT365.getColumnCount();
                sizePaint.setARGB(255, 0, 132, 132);
                canvas.drawRect(scroller.left + scroller.width - 3 - cols, scroller.top + headerHeight + thumbY,
                        scroller.left + scroller.width - 3, scroller.top + headerHeight + thumbY + thumbH, sizePaint);
            }

            // Widening the clip again lets the header and footer, which lie outside the row clip,
            // be painted.
            canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
            paintBelow2.setARGB(255, 0, 134, 132);
            canvas.drawRect(scroller.left, scroller.top, scroller.left + scroller.width, scroller.top + headerHeight, paintBelow2);
            paintBelow2.setARGB(255, 0, 0, 0);
            // Because headerHeight is 1.5 title lines, this offset centres the title line within
            // the header.
            canvas.drawText("朋友圈黑名单", scroller.left + 2, scroller.top + (headerHeight - lineHeightBelow2) / 2 + ascentBelow2, paintBelow2);
            sizePaint.setARGB(255, 164, 192, 192);
            canvas.drawRect(scroller.left, scroller.top + scroller.height - footerHeight, scroller.left + scroller.width, scroller.top + scroller.height, sizePaint);
            cancelButton.draw(canvas);
            confirmButton.draw(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void onItemAction(Layout source, int index) {
        if (headerHeight + contentHeight > scroller.height - footerHeight || scrollOffset20 != 0) {
            int delta = source.height;
            if (delta != 0) {
                // Clamped between 0 and visible height minus content; for example, visible 300 and
                // content 600 give a minimum of -300, so -250 plus a delta of -100 stops at -300.
                int newOffset = delta + scrollOffset20;
                if (newOffset > 0) {
                    newOffset = 0;
                } else if (scroller.height - footerHeight - headerHeight - newOffset > contentHeight) {
                    newOffset = scroller.height - footerHeight - headerHeight - contentHeight;
                }
                // The surface is repainted only when the offset actually changed.
                if (scrollOffset20 != newOffset) {
                    scrollOffset20 = newOffset;
                    drawToSurface();
                }
            }
        }
    }

    /**
     * Sets released and recycles the avatars and both icons, setting the fields to null; draw
     * reads these, so no draw may follow.
     */
    public final void release2() {
        released = true;
        try {
            if (avatars != null) {
                for (int i = 0; i < avatars.length; i++) {
                    AnimatedImage.recycleFrames(avatars[i]);
                    avatars[i] = null;
                }
                avatars = null;
            }
        } catch (Throwable ignored) {}
        // Each icon has its own try block, so a failure on one still lets the other be recycled,
        // and both fields end up null either way.
        try {
            if (checkedIcon != null) {
                BitmapHolder.recycle(checkedIcon);
            }
        } catch (Throwable ignored) {}
        checkedIcon = null;
        try {
            if (checkedFocusIcon != null) {
                BitmapHolder.recycle(checkedFocusIcon);
            }
        } catch (Throwable ignored) {}
        checkedFocusIcon = null;
    }

    @Override
    public final void drawToSurface() {
        try {
            // Nothing is drawn until the surface frame counter reaches minFrames or maxFrames.
            if (TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames)) {
                // Before stage 3 it only calls surfaceView.isReady2 and paints nothing itself.
                if (TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                } else {
                    Canvas canvas = null;
                    boolean locked = false;
                    try {
                        // Locks only the scroller rectangle, so the rest of the surface keeps its
                        // pixels.
                        canvas = TT365.surfaceView.holder.lockCanvas(new Rect(scroller.left, scroller.top, scroller.left + scroller.width, scroller.top + scroller.height));
                        if (canvas != null) {
                            locked = true;
                            draw(canvas);
                        }
                    } catch (Throwable ignored) {}
                    // The canvas is posted only if the lock returned one, so a failed lock is
                    // never unlocked.
                    if (locked) {
                        try {
                            TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
    }
}

/*
 * Lays out and paints a grid of thumbnails for a chat row, handles taps on its link line, and
 * pages through the items. recalcLayout derives columns from the width, and computeHeight, draw
 * and loadMore all depend on that value. Each draw first stops any pending refresh timer and
 * deactivates every pooled Piece. Then, while ChatManager.sending is set, it hands a Piece to each
 * thumbnail whose frame cursor is valid and calls scheduleRefresh so that PageRefreshTask animates
 * them. draw also writes hitAreas, which onTouch reads. loadMore reveals held items up to a row
 * boundary or, once all of them are shown, sends a type 63 request for more.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

import java.util.Timer;

/**
 * Row of thumbnails for one chat row: a white strip of leftWidth, an icon, then page thumbnails in
 * rows of columns, followed by a line with a count and up to two links whose tap boxes are kept in
 * hitAreas.
 */
public final class ThumbnailPageView
{
    public int kind;
    public boolean useAvatar;
    public ChatRow row;
    public DraftBlock navListener;
    public Frame bounds;
    /**
     * Width of the white strip at the left of bounds; the constructor sets it to 1.5 lineHeight.
     */
    public int leftWidth;
    /**
     * When true, draw calls recalcLayout before laying out.
     */
    public boolean dirty;
    public boolean isMeMessage;
    /**
     * The count shown after the slash; while shownCount is below it, the link line stays visible and
     * loadMore can request more.
     */
    public int totalCount;
    /**
     * Number of leading items drawn; draw clamps it to items.size.
     */
    public int shownCount;
    public MediaList items;
    /**
     * Thumbnails per row; 10 until the first recalcLayout and at least 1 after it.
     */
    public int columns;
    public int selectedIndex;
    /**
     * Two link tap boxes, written by draw and tested in order by onTouch.
     */
    public HitBox[] hitAreas;
    public int hoverIndex;
    /**
     * Set while a type 63 request is outstanding; loadMore does nothing while it is true.
     */
    public boolean isRefreshing;
    /**
     * When true, scheduleRefresh starts nothing and a running PageRefreshTask stops.
     */
    public boolean isCanceled;
    /**
     * Pool of animation pieces reused across draws; draw creates it the first time it needs one.
     */
    public ViewPool viewPool;
    /**
     * Count of pool slots handed out during the current draw; each draw restarts it at 0.
     */
    public int pieceIndex;
    /**
     * At most one pending one-shot timer; null means none, which scheduleRefresh requires before
     * it starts another.
     */
    public Timer refreshTimer;
    /**
     * Task of the current timer; a PageRefreshTask that is not this one exits without acting.
     */
    public PageRefreshTask refreshWorker;

    public ThumbnailPageView(final ChatRow row, final int kind)
    {
        this.kind = 0;
        this.useAvatar = false;
        this.row = null;
        this.navListener = null;
        this.bounds = new Frame();
        this.leftWidth = 0;
        this.dirty = true;
        this.isMeMessage = false;
        this.totalCount = 0;
        this.shownCount = 0;
        this.items = new MediaList();
        this.columns = 10;
        this.selectedIndex = -1;
        this.hitAreas = new HitBox[2];
        this.hoverIndex = -1;
        this.isRefreshing = false;
        this.isCanceled = false;
        this.viewPool = null;
        this.pieceIndex = 0;
        this.refreshTimer = null;
        this.refreshWorker = null;
        this.row = row;
        this.kind = kind;
        this.useAvatar = false;
        this.leftWidth = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        {
            // Both boxes exist from the start, so onTouch can test them before the first draw.
            for(int i = 0; i < this.hitAreas.length; ++i)
            {
                HitBox hb = new HitBox();
                this.hitAreas[i] = hb;
            }
        }
    }

    /**
     * Recomputes columns from the current width and clears dirty. The clamp to 1 also keeps the "%
     * columns" in loadMore from dividing by zero.
     */
    private void recalcLayout()
    {
        this.dirty = false;
        int h = ChatLayout.lineHeight * 3 / 4;
        int sep = ChatLayout.lineHeight / 4;
        // number of thumbnails that fit in one row
        this.columns = (bounds.width - this.leftWidth - sep - h) / (sep + WeiboPage.thumbSize);
        if(this.columns <= 0)
        {
            this.columns = 1;
        }
    }

    public final int computeHeight()
    {
        int result;
        int top;
        {
            top = ChatLayout.lineHeight / 4;
            // With nothing shown, only the link line is reserved: 1.5 lines.
            if(this.shownCount == 0)
            {
                result = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
            }
            else
            {
                int cols = this.columns;
                if(cols < 1)
                {
                    cols = 1;
                }
                // Rounds up, so shownCount 7 with 4 columns gives 2 rows.
                int rows = this.shownCount / cols;
                if(this.shownCount % cols != 0)
                {
                    ++rows;
                }
                // Each row takes thumbSize plus a gap, with one extra gap on top; e.g. thumbSize
                // 80 and gap 10 give 2 * 90 + 10 = 190 for two rows.
                result = rows * (WeiboPage.thumbSize + top) + top;
                // Adds the link line under the same condition draw uses to paint it; exactly
                // columns items with nothing left to fetch get no link line.
                if(this.shownCount < this.totalCount || this.shownCount > this.columns)
                {
                    result += ChatLayout.lineHeights[0] + ChatLayout.lineHeight / 3;
                }

            }
        }
        return result;
    }

    /**
     * Layout is redone only when the bounds actually change; repeated calls with the same values
     * keep columns as it is.
     */
    public final void setBounds(int bx, int by, int bw, int bh)
    {
        if(this.bounds.left == bx && this.bounds.top == by && this.bounds.width == bw)
        {
            // A height change alone, at the same position and width, still redoes the layout;
            // recalcLayout clears dirty again straight away.
            if(this.bounds.height != bh)
            {
                this.bounds.left = bx;
                this.bounds.top = by;
                this.bounds.width = bw;
                this.bounds.height = bh;
                this.dirty = true;
                this.recalcLayout();
            }

        }
        else
        {
            this.bounds.left = bx;
            this.bounds.top = by;
            this.bounds.width = bw;
            this.bounds.height = bh;
            this.dirty = true;
            this.recalcLayout();
        }

    }

    public final void draw(final Canvas g)
    {
        try
        {
            if(this.bounds.height <= 0)
            {
                return;
            }

            // Stops the pending timer and forgets its task, so a PageRefreshTask that is already
            // running finds it is stale and exits.
            try
            {
                if(this.refreshTimer != null)
                {
                    this.refreshTimer.cancel();
                }
            }
            catch(Throwable ignored)
            {
                ;
            }

            this.refreshWorker = null;
            this.refreshTimer = null;
            if(this.viewPool != null)
            {
                // Every piece goes inactive; only thumbnails painted in this pass reactivate one,
                // so items no longer drawn stop animating.
                try
                {
                    for(int i = 0; i < this.viewPool.size; ++i)
                    {
                        Piece iv = ViewPool.get(this.viewPool, i);
                        if(iv != null)
                        {
                            iv.active = false;
                        }
                    }
                }
                catch(Throwable ignored)
                {
                    ;
                }
            }

            // Restarting at 0 makes this pass reuse pool slots in order from the first one.
            this.pieceIndex = 0;
            if(this.dirty)
            {
                this.recalcLayout();
            }

            // REPLACE with the full screen widens whatever clip the locked canvas carries.
            g.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
            ChatLayout.getPaintBelow2();
            int cap = ChatLayout.getCappedIndex();
            Paint paint = ChatLayout.paints[cap];
            int lh = ChatLayout.lineHeights[cap];
            int descent = ChatLayout.ascents[cap];
            paint.setARGB(255, 255, 255, 255);
            // White strip of width leftWidth, then the background image over the rest of bounds.
            g.drawRect((float)this.bounds.left, (float)this.bounds.top, (float)(this.bounds.left + this.leftWidth), (float)(this.bounds.top + this.bounds.height), paint);
            BackgroundScreen.hbgImage3.drawable.setBounds(this.bounds.left + this.leftWidth, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
            BackgroundScreen.hbgImage3.drawable.draw(g);
            // The icon is the page avatar when useAvatar is set, otherwise the placeholder; a null
            // image is skipped, but its space stays reserved.
            BitmapHolder imgIcon = this.useAvatar?this.row.page.avatar:this.row.page.placeholder;
            int gap = ChatLayout.lineHeight / 4;
            int iconSize = ChatLayout.lineHeight * 3 / 4;
            if(imgIcon != null)
            {
                int bx = this.bounds.left + this.leftWidth + gap;
                // Centres the icon vertically on the first thumbnail row.
                int by = this.bounds.top + gap + (WeiboPage.thumbSize - iconSize) / 2;
                imgIcon.drawable.setBounds(bx, by, bx + iconSize, by + iconSize);
                imgIcon.drawable.draw(g);
            }

            int oy = this.bounds.top + gap;
            if(this.items != null)
            {
                // Clamps shownCount so MediaList.get below stays within items.
                if(this.shownCount > this.items.size)
                {
                    this.shownCount = this.items.size;
                }

                try
                {
                    int x = 0;

                    // x is the running item index; each pass of the outer loop lays out one row of
                    // up to columns thumbnails.
                    while(x < this.shownCount)
                    {
                        int ox = this.bounds.left + this.leftWidth + gap + iconSize + gap;
                        for(int i = 0; i < this.columns; ++i)
                        {
                            MediaItem vo = MediaList.get(this.items, x);
                            if(vo.image == null)
                            {
                                // The frame cursor is built once per item from the page image for
                                // its timestamp and then kept on the item.
                                vo.image = new FrameCursor(this.row.page.loadImage(vo.timestamp));
                            }

                            BitmapHolder frame = null;
                            if(!FrameCursor.isEmpty(vo.image))
                            {
                                frame = vo.image.currentFrame();
                            }

                            if(frame == null)
                            {
                                // Items with no frame yet show the shared default icon.
                                frame = TT365.getDicon150();
                            }

                            frame.drawable.setBounds(ox, oy, WeiboPage.thumbSize + ox, WeiboPage.thumbSize + oy);
                            frame.drawable.draw(g);
                            // Animation pieces are assigned only while ChatManager.sending is set
                            // and the cursor is valid.
                            if(ChatManager.sending && FrameCursor.isValid(vo.image))
                            {
                                int piece = this.pieceIndex;
                                if(this.viewPool == null)
                                {
                                    this.viewPool = new ViewPool();
                                }

                                Piece slot;
                                // Reuses the slot at pieceIndex, or grows the pool when this draw
                                // needs more slots than before.
                                if(piece < this.viewPool.size)
                                {
                                    slot = ViewPool.get(this.viewPool, piece);
                                }
                                else
                                {
                                    slot = new Piece(0);
                                    ViewPool.add(this.viewPool, slot);
                                }

                                ++this.pieceIndex;
                                // The clip is this view's own bounds object, so later in-place
                                // changes from setBounds reach the piece.
                                slot.clip = this.bounds;
                                slot.cursor = vo.image;
                                slot.setBounds(ox, oy, WeiboPage.thumbSize + ox, WeiboPage.thumbSize + oy);
                                slot.active = true;
                            }

                            ox += WeiboPage.thumbSize + gap;
                            ++x;
                            // Example: with shownCount 7 and columns 4, the first row draws items
                            // 0 to 3 and moves oy down; the second draws 4 to 6 and breaks at x 7
                            // without moving oy.
                            if(x >= this.shownCount)
                            {
                                break;
                            }
                        }

                        if(x < this.shownCount)
                        {
                            oy += WeiboPage.thumbSize + gap;
                        }
                    }
                }
                catch(Throwable ignored)
                {
                    ;
                }
            }

            if(this.shownCount > 0)
            {
                // Moves oy below the last row, which the loop never advanced past.
                oy += WeiboPage.thumbSize + gap;
            }

            // Same condition as in computeHeight, so the height reserved there matches what is
            // painted.
            if(this.shownCount < this.totalCount || this.shownCount > this.columns)
            {
                paint.setARGB(255, 96, 96, 96);
                int ox = this.bounds.left + this.leftWidth + gap + iconSize + gap;
                String label = "(1-" + this.shownCount + ")/" + this.totalCount;
                if(this.shownCount <= 0)
                {
                    label = "(0-0)/" + this.totalCount;
                    // With nothing shown, the count text is centred vertically in bounds.
                    oy = this.bounds.top + (this.bounds.height - lh) / 2 + 1;
                }

                g.drawText(label, (float)ox, (float)(oy + descent), paint);
                // Links follow the count text after a gap of 2*lh.
                ox += (int)paint.measureText(label) + lh * 2;
                if(this.hoverIndex == 0)
                {
                    paint.setARGB(255, 0, 0, 0);
                }
                else
                {
                    paint.setARGB(255, 0, 0, 255);
                }

                // Once items are shown, the first link takes the first label; otherwise it takes
                // the second label, which is dark red while a request is pending.
                if(this.shownCount > 0)
                {
                    label = "\u66f4\u5c11";
                }
                else if(this.shownCount < this.totalCount)
                {
                    label = "\u66f4\u591a";
                    if(this.isRefreshing)
                    {
                        paint.setARGB(255, 128, 0, 0);
                    }
                }

                g.drawText(label, (float)ox, (float)(oy + descent), paint);
                // Pads the tap box by lh left and right of the text and by one gap above and
                // below.
                this.hitAreas[0].left = ox - lh;
                this.hitAreas[0].width = (int)paint.measureText(label) + lh * 2;
                this.hitAreas[0].top = oy - gap;
                this.hitAreas[0].height = gap * 2 + lh;
                ox += (int)paint.measureText(label) + lh * 2;
                // A second link appears only when some, but not all, of totalCount are shown.
                if(this.shownCount > 0 && this.shownCount < this.totalCount)
                {
                    if(this.isRefreshing)
                    {
                        paint.setARGB(255, 128, 0, 0);
                    }
                    else if(this.hoverIndex == 1)
                    {
                        paint.setARGB(255, 0, 0, 0);
                    }
                    else
                    {
                        paint.setARGB(255, 0, 0, 255);
                    }

                    g.drawText("\u66f4\u591a", (float)ox, (float)(oy + descent), paint);
                    this.hitAreas[1].left = ox - lh;
                    this.hitAreas[1].width = (int)paint.measureText("\u66f4\u591a") + lh * 2;
                    this.hitAreas[1].top = oy - gap;
                    this.hitAreas[1].height = gap * 2 + lh;
                    paint.measureText("\u66f4\u591a");
                }
                else
                {
                    // Without a second link, hitAreas[1] gets width and height -100 in place of an
                    // earlier box.
                    this.hitAreas[1].left = ox;
                    this.hitAreas[1].width = -100;
                    this.hitAreas[1].top = oy;
                    this.hitAreas[1].height = -100;
                }
            }

            // Schedules animation only when this pass handed out at least one piece.
            if(this.pieceIndex > 0)
            {
                this.scheduleRefresh();
            }

        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    public final boolean onTouch(int tx, int ty)
    {
        // Flags the touch and clears hoverIndex; after a miss the old highlight stays painted
        // because nothing redraws.
        this.isMeMessage = true;
        this.hoverIndex = -1;
        boolean redraw = false;

        for(int i = 0; i < hitAreas.length; ++i)
        {
            // The first box containing the point wins.
            if(hitAreas[i].contains(tx, ty))
            {
                hoverIndex = i;
                redraw = true;
                break;
            }
        }

        if(redraw)
        {
            redraw();
        }

        return true;
    }

    public final void redraw()
    {
        try
        {
            // No surface, or a frameCounter below both maxFrames and minFrames, means nothing is
            // drawn.
            if(TT365.surfaceView == null ||
                    (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames))
            {
                return;
            }

            // Before stage 3 it calls isReady2 on the surface view and does not draw itself.
            if(TT365.surfaceView.stage < 3)
            {
                TT365.surfaceView.isReady2();
                return;
            }

            boolean ok = false;
            Canvas g = null;

            try
            {
                // Locks just this view's bounds; unlockCanvasAndPost runs only for a canvas that
                // was actually obtained.
                g = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                if(g != null)
                {
                    ok = true;
                    draw(g);
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }

            if(ok)
            {
                try
                {
                    TT365.surfaceView.holder.unlockCanvasAndPost(g);
                }
                catch(Throwable ignored)
                {
                    ;
                }
            }
        }
        catch(Throwable ignored)
        {
            ;
        }
    }

    public final void scheduleRefresh()
    {
        // Only one timer is pending at a time. A new Timer, with its own thread, fires a single
        // PageRefreshTask after 80 ms, and that task reschedules itself only if a piece advanced.
        if(!isCanceled && this.refreshTimer == null)
        {
            this.refreshTimer = new Timer();
            this.refreshWorker = new PageRefreshTask(this);
            this.refreshTimer.schedule(this.refreshWorker, 80L);
        }
    }

    public final void loadMore()
    {
        // Ignored while a request is outstanding.
        if(!this.isRefreshing)
        {
            int last = this.shownCount;
            if(this.shownCount < this.items.size)
            {
                int step;
                boolean reloadPage = true;
                // With columns 4, shownCount 6 moves to 6 + 2 = 8 and shownCount 8 moves to 12; both are capped
                // at items.size. Both cases reload the whole page.
                if(last % this.columns != 0)
                {
                    step = this.columns - last % this.columns;
                }
                else
                {
                    step = this.columns;
                    reloadPage = true;
                }

                last += step;
                if(last > this.items.size)
                {
                    this.shownCount = this.items.size;
                }
                else
                {
                    this.shownCount = last;
                }

                if(reloadPage)
                {
                    // A larger shownCount changes computeHeight, so the page is reloaded rather
                    // than only this view being repainted.
                    this.row.page.reload();
                    TT365.mainView.isReady2();
                }
                else
                {
                    this.redraw();
                }
            }
            else if(this.items.size < this.totalCount)
            {
                // Set before redraw so the link shows dark red and later calls return at once.
                this.isRefreshing = true;
                this.redraw();
                try
                {
                    int remaining = this.totalCount - this.items.size;
                    if(remaining > 0)
                    {
                        int fill;
                        // Requests enough to complete the last row, or a full row, capped at
                        // totalCount minus the items held. With columns 4, 6 held and totalCount 20, that
                        // gives 2.
                        if(this.items.size % this.columns != 0)
                        {
                            fill = this.columns - this.items.size % this.columns;
                        }
                        else
                        {
                            fill = this.columns;
                        }

                        // The row fill is capped by remaining; e.g. columns 4, 16 held and
                        // totalCount 18 give fill 4, remaining 2 and count 2.
                        int count = fill > remaining ? remaining : fill;
                        byte[][] names = new byte[1][];

                        // type byte, short entry count, then per entry: text, int, short, long
                        int length = 3;
                        for(int n = 0; n <= 0; ++n)
                        {
                            names[n] = ByteCodec.encodeUtf8Prefixed(this.row.message.caption);
                            // Each entry adds its caption bytes plus 4 + 2 + 8 for the int, short
                            // and long; the starting 3 covers the type byte and the 2-byte entry
                            // count.
                            length = length + names[n].length + 4 + 2 + 8;
                        }

                        byte[] payload = new byte[length];
                        payload[0] = (byte)this.row.page.pageType;
                        byte[] header = ByteCodec.encodeUnsignedShort(1);
                        System.arraycopy(header, 0, payload, 1, header.length);
                        int offset = header.length + 1;

                        // Runs exactly once, writing the single entry announced as count 1 in the
                        // header.
                        for(int n = 0; n <= 0; ++n)
                        {
                            System.arraycopy(names[n], 0, payload, offset, names[n].length);
                            offset += names[n].length;
                            byte[] senderBytes = ByteCodec.encodeInt(this.row.message.index);
                            System.arraycopy(senderBytes, 0, payload, offset, senderBytes.length);
                            offset += senderBytes.length;
                            byte[] countBytes = ByteCodec.encodeUnsignedShort(count);
                            System.arraycopy(countBytes, 0, payload, offset, countBytes.length);
                            offset += countBytes.length;
                            // Unlike the PageNavigatorView request, this entry ends with the
                            // message timestamp as a long instead of an int key.
                            byte[] timeBytes = ByteCodec.encodeLong(this.row.message.timestamp);
                            System.arraycopy(timeBytes, 0, payload, offset, timeBytes.length);
                            offset += timeBytes.length;
                        }

                        DataBlock block = new DataBlock();
                        // Type 63 distinguishes this request from the type 61 one sent by
                        // PageNavigatorView.loadMore.
                        block.type = 63;
                        block.data = payload;
                        ChatManager.sendMessage(block);
                        return;
                    }
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }

            }
            else
            {
                // Everything is shown and fetched; repaint to reflect hoverIndex.
                this.redraw();
            }
        }
    }
}

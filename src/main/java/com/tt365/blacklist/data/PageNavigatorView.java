/*
 * Draws a footer under a row: a white strip on the left, a background image to its right, the
 * first shownCount blocks, then a count line with up to two tappable links. draw writes the link
 * boxes into area and onTouch tests them, so a touch can only match a box placed by an earlier
 * draw. redraw repaints just this view's bounds on the shared surface. advance either reveals up
 * to three more held blocks and reloads the page, or sets isRefreshing and calls loadMore, which
 * sends a type 61 request. While isRefreshing is set, the fetch link is painted dark red (128, 0,
 * 0) and further advance calls do nothing.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.BackgroundScreen;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.util.ByteCodec;
import com.tt365.util.HitBox;
import com.tt365.util.Painter;
import com.tt365.util.Frame;

/**
 * Footer for a row of blocks. The first shownCount entries of blocks are drawn above a centred line
 * holding a count out of total and up to two links, whose tap boxes are kept in area.
 */
public final class PageNavigatorView implements Painter
{
    public int kind;
    public ChatRow row;
    public Frame bounds;
    /**
     * Width of the white strip at the left of bounds, not a height; it is set to 1.5 lineHeight
     * and is also subtracted from bounds.width when the count line is centred.
     */
    public int height;
    public BlockList blocks;
    /**
     * Count printed after the slash; advance compares shownCount with it to decide whether to
     * fetch.
     */
    public int total;
    /**
     * Sent as the last int of each loadMore request; -1 from the constructor.
     */
    public int requestKey;
    /**
     * Number of leading blocks that are drawn and added into computeHeight; advance raises it in
     * steps of 3.
     */
    public int shownCount;
    /**
     * Two tap boxes, one per link, rewritten by each draw that reaches the link line and read by
     * onTouch.
     */
    public HitBox[] area;
    /**
     * Index of the box last hit by onTouch, or -1; draw paints that link black instead of blue.
     */
    public int hoverIndex;
    public boolean isRefreshing;
    public boolean firstPaint;
    public boolean touched;

    public PageNavigatorView(final ChatRow row, int kind)
    {
        this.kind = 0;
        this.row = null;
        this.bounds = new Frame();
        this.height = 0;
        this.blocks = new BlockList();
        this.total = 0;
        this.requestKey = -1;
        this.shownCount = 0;
        this.area = new HitBox[2];
        this.hoverIndex = -1;
        this.isRefreshing = false;
        this.firstPaint = true;
        this.touched = false;
        this.row = row;
        this.kind = kind;
        // The strip is one and a half lines wide, e.g. 30 for lineHeight 20.
        this.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        {
            // Fills both slots so that onTouch and draw can read the boxes before any layout has
            // happened.
            for(int index = 0; index < this.area.length; ++index)
            {
                HitBox box = new HitBox();
                this.area[index] = box;
            }
        }
    }

    /**
     * Example: lineHeight 20 and two shown blocks of heights 50 and 40 give 30 + 90 = 120; with
     * none shown only the 30-pixel link line is left.
     */
    public final int computeHeight()
    {
        if(this.shownCount > 0)
        {
            int sum = 0;
            for(int i = 0; i < this.shownCount; ++i)
            {
                sum += BlockList.getItem(this.blocks, i).getHeight();
            }

            return ChatLayout.lineHeight + ChatLayout.lineHeight / 2 + sum;
        }

        return ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
    }

    /**
     * Clips to r2 intersected with the current clip and paints only the background image right of
     * the strip; any failure is swallowed.
     */
    @Override
    public final void paint(Canvas g, Frame r2)
    {
        try
        {
            g.clipRect((float)r2.left, (float)r2.top, (float)(r2.left + r2.width), (float)(r2.top + r2.height), Region.Op.INTERSECT);
            BackgroundScreen.hbgImage3.drawable.setBounds(this.bounds.left + this.height, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
            BackgroundScreen.hbgImage3.drawable.draw(g);
            // Replacing the clip with the full screen undoes the r2 clip, so later drawing on this
            // canvas is not limited to r2.
            g.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
        }
        catch(Throwable ignored)
        {
            return;
        }
    }


    public final void draw(final Canvas g)
    {
        try
        {
            // An empty view draws nothing and leaves the boxes in area as they were.
            if(this.bounds.height <= 0)
            {
                return;
            }

            if(this.firstPaint)
            {
                this.firstPaint = false;
            }

            // Widens the clip to the whole screen, replacing the dirty rectangle that the locked
            // canvas may carry.
            g.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
            ChatLayout.getPaintBelow2();
            // Paint, line height and ascent all come from the same capped index, so measurements
            // match the drawn text.
            int cap = ChatLayout.getCappedIndex();
            Paint paint = ChatLayout.paints[cap];
            int lh = ChatLayout.lineHeights[cap];
            int descent = ChatLayout.ascents[cap];
            paint.setARGB(255, 255, 255, 255);
            // White strip of width height at the left, then the background image over the rest of
            // bounds.
            g.drawRect((float)this.bounds.left, (float)this.bounds.top, (float)(this.bounds.left + this.height), (float)(this.bounds.top + this.bounds.height), paint);
            BackgroundScreen.hbgImage3.drawable.setBounds(this.bounds.left + this.height, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
            BackgroundScreen.hbgImage3.drawable.draw(g);

            for(int i = 0; i < this.shownCount; ++i)
            {
                BlockList.getItem(this.blocks, i).draw(g);
            }

            // x is a vertical position despite its name: the text band starts 1.25 lines above the
            // bottom of bounds.
            int x = this.bounds.top + this.bounds.height - ChatLayout.lineHeight - ChatLayout.lineHeight / 4;
            // ox starts at the horizontal middle of the area right of the strip; with left 0,
            // strip 30 and width 330 it is 30 + 150 = 180.
            int ox = this.bounds.left + this.height + (this.bounds.width - this.height) / 2;
            paint.setARGB(255, 96, 96, 96);
            String label = "(1-" + this.shownCount + ")/" + this.total;
            if(this.shownCount <= 0)
            {
                label = "(0-0)/" + this.total;
            }

            // the count text ends just left of the horizontal middle
            ox = ox - (int)paint.measureText(label) - lh * 2;
            // Centres a line of height lh inside the 1.25-line band.
            x = x + (ChatLayout.lineHeight + ChatLayout.lineHeight / 4 - lh) / 2;
            g.drawText(label, (float)ox, (float)(x + descent), paint);
            // Adding back the text width and 2*lh returns ox to the middle, so the first link
            // starts exactly at the centre (180 in the example above).
            ox = ox + (int)paint.measureText(label) + lh * 2;
            if(this.hoverIndex == 0)
            {
                paint.setARGB(255, 0, 0, 0);
            }
            else
            {
                paint.setARGB(255, 0, 0, 255);
            }

            // Once blocks are shown, the first link takes the first label; with none shown but
            // more to come it takes the second label, which is dark red while a fetch is pending.
            if(this.shownCount > 0)
            {
                label = "\u66f4\u5c11";
            }
            else if(this.shownCount < this.total)
            {
                label = "\u66f4\u591a";
                if(this.isRefreshing)
                {
                    paint.setARGB(255, 128, 0, 0);
                }
            }

            g.drawText(label, (float)ox, (float)(x + descent), paint);
            // The tap box pads the text by lh on each side and runs from a quarter line above the
            // band for half a line plus lh.
            this.area[0].left = ox - lh;
            this.area[0].width = (int)paint.measureText(label) + lh * 2;
            this.area[0].top = x - ChatLayout.lineHeight / 4;
            this.area[0].height = ChatLayout.lineHeight / 2 + lh;
            ox += (int)paint.measureText(label) + lh * 2;
            // The second link appears only when some, but not all, of total are shown.
            if(this.shownCount > 0 && this.shownCount < this.total)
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

                g.drawText("\u66f4\u591a", (float)ox, (float)(x + descent), paint);
                this.area[1].left = ox - lh;
                this.area[1].width = (int)paint.measureText("\u66f4\u591a") + lh * 2;
                this.area[1].top = x - ChatLayout.lineHeight / 4;
                this.area[1].height = ChatLayout.lineHeight / 2 + lh;
                paint.measureText("\u66f4\u591a");
                return;
            }

            // Without a second link, area[1] gets width and height -100 in place of the box from
            // an earlier draw.
            this.area[1].left = ox;
            this.area[1].width = -100;
            this.area[1].top = x;
            this.area[1].height = -100;
            return;
        }
        catch(Throwable e)
        {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
        }
    }



    /**
     * Sends a request for this row's entries. The false case asks for 3, the step advance uses.
     * With more set, total 50 and 20 held gives 130.
     */
    public final void loadMore(boolean more)
    {
        try
        {
            int count = more ? this.total - this.blocks.count + 100 : 3;
            byte[][] names = {ByteCodec.encodeUtf8Prefixed(this.row.message.caption)};
            // type byte, short entry count, then: text, int, short, int
            byte[] payload = new byte[names[0].length + 3 + 4 + 2 + 4];
            // The array size allots 2 bytes per short and 4 per int, so the entry begins at offset
            // 3, after the type byte and the entry count 1.
            payload[0] = (byte)this.row.page.pageType;
            byte[] header = ByteCodec.encodeUnsignedShort(1);
            System.arraycopy(header, 0, payload, 1, header.length);
            int offset = header.length + 1;

            // Runs exactly once, writing the single entry announced in the header.
            for(int n = 0; n <= 0; ++n)
            {
                System.arraycopy(names[0], 0, payload, offset, names[0].length);
                offset += names[0].length;
                byte[] senderBytes = ByteCodec.encodeInt(this.row.message.index);
                System.arraycopy(senderBytes, 0, payload, offset, senderBytes.length);
                offset += senderBytes.length;
                byte[] countBytes = ByteCodec.encodeUnsignedShort(count);
                System.arraycopy(countBytes, 0, payload, offset, countBytes.length);
                offset += countBytes.length;
                byte[] keyBytes = ByteCodec.encodeInt(this.requestKey);
                System.arraycopy(keyBytes, 0, payload, offset, keyBytes.length);
            }

            // The request goes out as a type 61 DataBlock through ChatManager.sendMessage; nothing
            // is awaited here.
            DataBlock block = new DataBlock();
            block.type = 61;
            block.data = payload;
            ChatManager.sendMessage(block);
            return;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the hit index in hoverIndex, redraws only on a hit, and always reports the touch as
     * handled.
     */
    public final boolean onTouch(int x, int y)
    {
        this.touched = true;
        // hoverIndex is cleared first, so a miss drops the highlight in state, but the old
        // highlight stays on screen until the next draw because nothing redraws.
        this.hoverIndex = -1;
        boolean found = false;
        int index = 0;

        while(true)
        {
            if(index >= this.area.length)
            {
                break;
            }

            // The first box containing the point wins; area[0] is tested before area[1].
            if(this.area[index].contains(x, y))
            {
                this.hoverIndex = index;
                found = true;
                break;
            }

            ++index;
        }

        if(found)
        {
            this.redraw();
        }

        return true;
    }

    public final void redraw()
    {
        try
        {
            // Skips drawing while there is no surface, or while frameCounter is still below both
            // maxFrames and minFrames, i.e. below the smaller of the two.
            if(TT365.surfaceView == null || TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames)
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
                // Locks only this view's bounds as the dirty rectangle; a null canvas leaves
                // nothing to post.
                g = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                if(g != null)
                {
                    ok = true;
                    this.draw(g);
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }

            // Every canvas that lockCanvas returned has to go back through unlockCanvasAndPost;
            // draw catches its own errors, so ok stays true even if drawing fails.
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

    /**
     * Shows up to 3 more held blocks and reloads the page; shownCount 4 with 5 held becomes 5. With
     * every held block shown but shownCount below total, it fetches 3 more and ignores calls while
     * isRefreshing is set.
     */
    public final void advance()
    {
        if(!this.isRefreshing)
        {
            int shown = this.shownCount;
            if(shown < this.blocks.count)
            {
                shown += 3;
                if(shown > this.blocks.count)
                {
                    this.shownCount = this.blocks.count;
                }
                else
                {
                    this.shownCount = shown;
                }

                // The revealed blocks change computeHeight, so the whole page is reloaded rather
                // than only this footer being repainted.
                this.row.page.reload();
                TT365.mainView.isReady2();
            }
            else if(this.shownCount < this.total)
            {
                // Set before redraw so the repaint shows the dark red link and later calls return
                // at once.
                this.isRefreshing = true;
                this.redraw();
                this.loadMore(false);
            }
            else
            {
                // Nothing is left to show or fetch; the repaint only reflects the current
                // hoverIndex.
                this.redraw();
            }
        }
    }
}

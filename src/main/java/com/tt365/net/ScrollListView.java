/*
 * Draws a scrollable list of tree nodes on an Android surface canvas, one row per node with a
 * thumbnail, a status bitmap and the node's name, and turns touches into row selection and
 * scrolling. Rows come either from the items list or, when sourceMode is 1, from the group's
 * children filtered by state and name; draw, getItemCount and recycleIcons walk that filtered
 * sequence the same way. The touch handlers update selection and scroll state, feed points to the
 * shared scroller and call invalidate, which locks the surface region under bounds and calls draw.
 * onItemAction applies the width or height of a Layout it is handed as a scroll delta and clamps
 * the offsets that draw reads.
 */
package com.tt365.net;

public final class ScrollListView implements com.tt365.ListActionListener  {

    public int mode = 0;
    public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
    public com.tt365.util.Frame viewport = new com.tt365.util.Frame();
    public int itemHeight = 28;
    public int hoverIndex = -1;
    /**
     * Row selected by the current press, or -1; draw fills it blue and onTouchUp clears it.
     */
    public int selectedIndex = -1;
    /**
     * Row confirmed by a release on the same row it was pressed on, drawn pale yellow; -1 when
     * none.
     */
    public int focusIndex = -1;
    public int lastIndex = -1;
    public int contentWidth = 100;
    public int contentHeight = 100;
    /**
     * Horizontal and vertical offsets added to row positions; onItemAction keeps each between the
     * negative overflow and 0.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public int iconSize = 20;
    public int touchX = 0;
    public int touchY = 0;
    /**
     * Set on touch-down only when the content can scroll on some axis, so onTouchMove ignores
     * moves otherwise.
     */
    public boolean pressed = false;
    public boolean scrolling = false;
    /**
     * Axis of the active drag: 2 vertical, 1 horizontal, 0 initially.
     */
    public int scrollAxis = 0;
    public boolean touching = false;
    /**
     * Result of scroller.beginSession on press, cleared when the first move point is recorded.
     */
    public boolean flagMoved = false;
    public long pressTime = 0L;
    /**
     * Rows used when sourceMode is not 1; each element is read as a TreeNode.
     */
    public java.util.ArrayList items = new java.util.ArrayList();
    public boolean iconsLoaded = false;
    public boolean dirty = true;
    /**
     * Receives the focused node when a tap completes in item-list mode.
     */
    public com.tt365.util.FileCallback listener = null;
    public com.tt365.util.ArgbColor backgroundColor = new com.tt365.util.ArgbColor(255, 255, 255);
    public com.tt365.util.ArgbColor rowColor = new com.tt365.util.ArgbColor(0, 0, 0);
    public int spacing = 1;
    /**
     * 1 takes rows from group's children, any other value from items.
     */
    public int sourceMode = 0;
    public com.tt365.TreeNode group = null;

    public ScrollListView(int sourceMode, int mode) {
        this.sourceMode = sourceMode;
        this.mode = mode;
    }

    @Override
    public final void layoutTopBox() {
    }

    /**
     * Bounds are the list's screen rectangle; draw, contains and the touch handlers all measure
     * rows from it.
     */
    public final void setBounds(int left, int top, int width, int height) {
        if (((((bounds.left != left) || (bounds.top != top)) || (bounds.width != width)) || (bounds.height != height))) {
            bounds.left = left;
            bounds.top = top;
            bounds.width = width;
            bounds.height = height;
        }
    }

    /**
     * Recomputes row and content sizes, clips to the overlap of bounds and viewport, paints rows
     * offset by scrollY, then the scroll bars and a black outline.
     */
    public final void draw(android.graphics.Canvas canvas) {
        dirty = true;
        if (dirty == true) {
            dirty = false;

            // Rows are one and a half text lines tall, e.g. a line height of 20 gives 30-pixel
            // rows.
            itemHeight = (com.tt365.ChatLayout.lineHeight + (com.tt365.ChatLayout.lineHeight / 2));
            if (sourceMode == 1) {
                contentHeight = (itemHeight * getItemCount());
            } else {
                contentHeight = (itemHeight * items.size());
            }
            // Content height adds half a row plus the scroll-bar thickness, so 10 rows of 30 give
            // 315 plus that thickness; when it fits within bounds less 4 pixels the vertical
            // offset resets to 0.
            contentHeight += (itemHeight / 2);
            contentHeight += com.tt365.TT365.getColumnCount();
            if ((bounds.height - 4) >= contentHeight) {
                scrollY = 0;
            }
            // Icon size is the largest of 150, 100, 80, 60 or 40 not above the line height, else
            // 20; only 60 and 40 have their own thumbnail slots below.
            if (com.tt365.ChatLayout.lineHeight >= 150) {
                iconSize = 150;
            } else {
                if (com.tt365.ChatLayout.lineHeight >= 100) {
                    iconSize = 100;
                } else {
                    if (com.tt365.ChatLayout.lineHeight >= 80) {
                        iconSize = 80;
                    } else {
                        if (com.tt365.ChatLayout.lineHeight >= 60) {
                            iconSize = 60;
                        } else {
                            if (com.tt365.ChatLayout.lineHeight >= 40) {
                                iconSize = 40;
                            } else {
                                iconSize = 20;
                            }
                        }
                    }
                }
            }
        }
        // The REPLACE with the full screen widens the clip before it is narrowed to the
        // bounds/viewport overlap. Every exit after the narrowing REPLACEs it back again.
        canvas.clipRect(((float) (0)), ((float) (0)), ((float) (com.tt365.ChatLayout.screenWidth)), ((float) (com.tt365.ChatLayout.screenHeight)), android.graphics.Region.Op.REPLACE);
        int left = bounds.left;
        int right = (bounds.left + bounds.width);
        int top = bounds.top;
        int bottom = (bounds.top + bounds.height);
        if (left < viewport.left) {
            left = viewport.left;
        }
        if (right > (viewport.left + viewport.width)) {
            right = (viewport.left + viewport.width);
        }
        if (top < viewport.top) {
            top = viewport.top;
        }
        if (bottom > (viewport.top + viewport.height)) {
            bottom = (viewport.top + viewport.height);
        }
        // An empty overlap returns while the clip is still the full screen set above, so nothing
        // needs restoring.
        if ((left >= right) || (top >= bottom)) {
            return;
        }
        canvas.clipRect(((float) (left)), ((float) (top)), ((float) (right)), ((float) (bottom)), android.graphics.Region.Op.INTERSECT);
        int y = 0;
        android.graphics.Paint paint = com.tt365.ChatLayout.getSizePaint();
        paint.setColor(backgroundColor.getArgb());
        // The background is painted before the early exits, so a group-less list still shows its
        // fill.
        canvas.drawRect(bounds.left, bounds.top, (bounds.left + bounds.width), (bounds.top + bounds.height), paint);
        if ((sourceMode == 1) && (group == null)) {
            canvas.clipRect(((float) (0)), ((float) (0)), ((float) (com.tt365.ChatLayout.screenWidth)), ((float) (com.tt365.ChatLayout.screenHeight)), android.graphics.Region.Op.REPLACE);
            return;
        }
        if (items == null) {
            canvas.clipRect(((float) (0)), ((float) (0)), ((float) (com.tt365.ChatLayout.screenWidth)), ((float) (com.tt365.ChatLayout.screenHeight)), android.graphics.Region.Op.REPLACE);
            return;
        }
        // Row tops start at the bounds top shifted by the non-positive scrollY.
        y = (bounds.top + scrollY);
        paint.setARGB(255, 0, 0, 0);
        int maxWidth = 0;
        // Cursor into group.children for sourceMode 1; it only moves forward, so each eligible
        // child is matched with one row in order.
        int defererMode = 0;
        int itemCount = items.size();
        if (sourceMode == 1) {
            itemCount = getItemCount();
        }
        for (int i = 0; i < itemCount; i++) {
            // Rows wholly above the canvas top are skipped but still advance y and the child
            // cursor, so later rows keep their places.
            if (((y + itemHeight) < 0)) {
                if ((sourceMode == 1) && (group != null) && (group.children != null)) {
                    synchronized (com.tt365.TT365.rootNode) {
                        // Skips children outside the filter; the increment after the loop then
                        // steps past the eligible child this hidden row stands for.
                        while ((defererMode < group.children.length) && (!(group.children[defererMode].history.state >= 0 && group.children[defererMode].history.state < 6) || group.children[defererMode].name.equals(com.tt365.TT365.currentName))) {
                            defererMode++;
                        }
                        defererMode++;
                    }
                }
                y = (y + itemHeight);
                continue;
            }
            // Selected rows get a blue bar with white text, focused rows a pale yellow bar with
            // black text; other rows draw their text in rowColor.
            if ((((selectedIndex == i) || (focusIndex == i)))) {
                if (selectedIndex == i) {
                    paint.setARGB(255, 0, 0, 255);
                } else {
                    paint.setARGB(255, 255, 255, 128);
                }
                canvas.drawRect((bounds.left + 2), y, (bounds.left + bounds.width - 2), (y + itemHeight), paint);
                if (selectedIndex == i) {
                    paint.setARGB(255, 255, 255, 255);
                } else {
                    paint.setARGB(255, 0, 0, 0);
                }
            } else {
                paint.setColor(rowColor.getArgb());
            }
            // Row content starts 7 pixels in from the left edge, shifted by the horizontal offset.
            int xa = (bounds.left + scrollX + 7);
            com.tt365.TreeNode item = null;
            if (sourceMode == 1) {
                if (group == null || group.children == null) {
                    break;
                }
                // The scan holds the rootNode monitor, the lock getItemCount also takes, and
                // applies the same state and name filter so row count and rows agree.
                synchronized (com.tt365.TT365.rootNode) {
                    int groupLimit = group.children.length;
                    for (; defererMode < groupLimit; defererMode++) {
                        if (!(group.children[defererMode].history.state >= 0 && group.children[defererMode].history.state < 6)) {
                            continue;
                        }
                        if (group.children[defererMode].name.equals(com.tt365.TT365.currentName)) {
                            continue;
                        }
                        item = group.children[defererMode];
                        defererMode++;
                        break;
                    }
                }
            } else {
                item = ((com.tt365.TreeNode) items.get(i));
            }
            // A null item means the eligible children ran out before itemCount rows, e.g. if the
            // group changed since counting, so drawing stops.
            if (item == null) {
                break;
            }
            com.tt365.util.FrameCursor c = null;
            // Size 60 uses the medium slot from loadImage, 40 the small slot from the photo
            // directory, any other size the tiny slot from the thumb directory; a fresh load marks
            // the node so recycleIcons can release it.
            if (iconSize == 60) {
                if (com.tt365.util.FrameCursor.isEmpty(item.thumbMedium)) {
                    item.thumbMedium = com.tt365.TT365.loadImage(item.id);
                    item.thumbPending = true;
                }
                c = item.thumbMedium;
            } else {
                if (iconSize == 40) {
                    if (com.tt365.util.FrameCursor.isEmpty(item.thumbSmall)) {
                        item.thumbSmall = com.tt365.TT365.loadPhotoFromPhotoDir(item.id);
                        item.thumbPending = true;
                    }
                    c = item.thumbSmall;
                } else {
                    if (com.tt365.util.FrameCursor.isEmpty(item.thumbTiny)) {
                        item.thumbTiny = com.tt365.TT365.loadPhotoFromThumbDir(item.id);
                        item.thumbPending = true;
                    }
                    c = item.thumbTiny;
                }
            }
            com.tt365.util.BitmapHolder thumb = null;
            if (com.tt365.util.FrameCursor.isEmpty(c) == false) {
                thumb = c.currentFrame();
            }
            // Without a frame a default icon is used: the 20 or 40 one for those sizes, the 60 one
            // for every other size.
            if (thumb == null) {
                if (iconSize == 20) {
                    thumb = com.tt365.TT365.dicon20Image;
                } else {
                    if (iconSize == 40) {
                        thumb = com.tt365.TT365.dicon40Image;
                    } else {
                        thumb = com.tt365.TT365.dicon60Image;
                    }
                }
            }
            if (thumb != null) {
                // Nodes with state -1 get colorFilter2 on the thumbnail only; the paint then
                // carries ChatLayout.colorFilter for the rest of the row.
                if (item.history.state == -1) {
                    paint.setColorFilter(com.tt365.BackgroundScreen.colorFilter2);
                }
                canvas.drawBitmap(thumb.bitmap, xa, (y + ((itemHeight - iconSize) / 2)), paint);
                if (item.history.state == -1) {
                    paint.setColorFilter(com.tt365.ChatLayout.colorFilter);
                }
            }
            xa = (xa + iconSize + 2);
            // The status bitmap index comes from mapModeToIndex on the node's state, and stays 0
            // when the node has no history.
            int sp = 0;
            if (item.history != null) {
                sp = com.tt365.BackgroundScreen.mapModeToIndex(item.history.state);
            }
            canvas.drawBitmap(com.tt365.net.ChatManager.workers[sp].bitmap, xa, (y + ((itemHeight - com.tt365.net.ChatManager.workers[sp].height) / 2)), null);

            xa = (xa + com.tt365.net.ChatManager.workers[sp].width + 5);
            // The baseline centres a text line in the row: with line height 20 and row height 30
            // the line top sits 5 pixels down, plus the ascent.
            canvas.drawText(item.name, xa, (y + ((itemHeight - com.tt365.ChatLayout.lineHeight) / 2) + com.tt365.ChatLayout.ascent), paint);

            // Row width repeats the x steps above plus the text width and one pixel, e.g. icon 40,
            // status width 16 and text 100 give 49 + 21 + 100 + 1 = 171; the widest row sets
            // contentWidth.
            int lineWidth = ((iconSize + 7 + 2) + (com.tt365.net.ChatManager.workers[sp].width + 5) + (int) paint.measureText(item.name) + 1);

            maxWidth = (maxWidth < lineWidth) ? lineWidth : maxWidth;
            y = (y + itemHeight);
            // Rows starting at or below the bounds bottom would be invisible, so the loop stops
            // there.
            if (y >= (bounds.top + bounds.height)) {
                break;
            }

        }
        // Vertical scroll bar
        if ((contentHeight > bounds.height) || (scrollY != 0)) {
            if (contentHeight > 0) {
                y = 0;
                // Thumb position and length scale by bounds over content: height 200, content 800
                // and scrollY -400 give a thumb 100 pixels down and 50 tall.
                y = (bounds.top + (bounds.height * (y - scrollY)) / contentHeight);
                int h = ((bounds.height * bounds.height) / contentHeight);
                int thickness = com.tt365.TT365.getColumnCount();
                paint.setARGB(255, 0, 132, 132);
                canvas.drawRect(((bounds.left + bounds.width) - 1 - thickness), y, ((bounds.left + bounds.width) - 1), (y + h), paint);
            }
        }
        // Horizontal scroll bar
        contentWidth = (maxWidth + com.tt365.TT365.getColumnCount());
        if ((contentWidth > bounds.width) || (scrollX != 0)) {
            if (contentWidth > 0) {
                y = 0;
                // Here y holds the thumb's x position: width 200, content 400 and scrollX -100
                // place it 50 pixels right of bounds.left, 100 long.
                y = (bounds.left + (bounds.width * (y - scrollX)) / contentWidth);
                int h = ((bounds.width * bounds.width) / contentWidth);
                int thickness = com.tt365.TT365.getColumnCount();
                paint.setARGB(255, 0, 132, 132);
                canvas.drawRect(y, ((bounds.top + bounds.height) - 1 - thickness), (y + h), (bounds.top + bounds.height), paint);
            }
        }
        paint.setARGB(255, 0, 0, 0);
        // The outline uses STROKE, then the paint goes back to FILL so the object from
        // getSizePaint is not left in outline mode.
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        canvas.drawRect(((float) (bounds.left)), ((float) (bounds.top)), ((float) ((bounds.left + bounds.width))), ((float) ((bounds.top + bounds.height))), paint);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // The clip returns to the full screen before leaving, as on every earlier exit after the
        // narrowing.
        canvas.clipRect(((float) (0)), ((float) (0)), ((float) (com.tt365.ChatLayout.screenWidth)), ((float) (com.tt365.ChatLayout.screenHeight)), android.graphics.Region.Op.REPLACE);
    }

    /**
     * During a drag, adds the Layout's height (vertical) or width (horizontal) to the matching
     * offset, clamped so content never scrolls past its end or start, and redraws only when the
     * offset changed.
     */
    @Override
    public final void onItemAction(com.tt365.util.Layout item, int itemIndex) {
        if (scrolling == true) {
            if (scrollAxis == 2) {
                if (item.height != 0) {
                    int viewport = (scrollY + item.height);
                    // The lower clamp is bounds minus content: bounds 200, content 500, scrollY
                    // -250 and delta -100 give -350, clamped to -300; content shorter than bounds
                    // ends at 0.
                    if ((bounds.height - viewport) > contentHeight) {
                        viewport = (bounds.height - contentHeight);
                    }
                    if (viewport > 0) {
                        viewport = 0;
                    }
                    if (scrollY != viewport) {
                        scrollY = viewport;
                        invalidate();
                    }
                }
            } else {
                if (scrollAxis == 1) {
                    if (item.width != 0) {
                        int viewport = (scrollX + item.width);
                        if ((bounds.width - viewport) > contentWidth) {
                            viewport = (bounds.width - contentWidth);
                        }
                        if (viewport > 0) {
                            viewport = 0;
                        }
                        if (scrollX != viewport) {
                            scrollX = viewport;
                            invalidate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Right and bottom edges are exclusive: left 10 and width 100 accept x from 10 to 109.
     */
    public final boolean contains(int x, int y) {
        return (((((x >= bounds.left) && (x < (bounds.left + bounds.width))) && (y >= bounds.top)) && (y < (bounds.top + bounds.height))));
    }

    /**
     * Redraws only this view's rectangle on the surface; any Throwable is swallowed so touch
     * handlers calling it are not interrupted.
     */
    public final void invalidate() {
        try {
            // Returns without drawing when there is no surface, or when its frame counter is below
            // both maxFrames and minFrames.
            if ((com.tt365.TT365.surfaceView == null) || (com.tt365.TT365.surfaceView.frameCounter < com.tt365.TT365.surfaceView.maxFrames) && (com.tt365.TT365.surfaceView.frameCounter < com.tt365.TT365.surfaceView.minFrames)) {
                return;
            }
            // Before stage 3 the surface gets isReady2 instead of a draw.
            if (com.tt365.TT365.surfaceView.stage < 3) {
                com.tt365.TT365.surfaceView.isReady2();
                return;
            }
            android.graphics.Canvas canvas = null;
            boolean isLocked = false;
            try {
                canvas = com.tt365.TT365.surfaceView.holder.lockCanvas(new android.graphics.Rect(bounds.left, bounds.top, (bounds.left + bounds.width), (bounds.top + bounds.height)));
                if (canvas != null) {
                    isLocked = true;
                    draw(canvas);
                }
            } catch (Throwable e) {
            }
            // The canvas is posted only if lockCanvas returned one, since unlocking needs a
            // successful lock.
            try {
                if (isLocked) {
                    com.tt365.TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                }
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Selects the row under the touch, opens a scroller session and, when content can scroll,
     * records the press point with flags 0 and time 0.
     */
    public final void onTouchDown(int x, int y) {
        try {
            touching = true;

            // The row index undoes the offset: top 50, scrollY -60, rows of 30 and y 100 give (100
            // - 50 + 60) / 30 = 3.
            int itemIndex = ((y - bounds.top - scrollY) / itemHeight);
            int itemCount = (sourceMode == 1) ? getItemCount() : items.size();
            if ((itemIndex >= 0) && (itemIndex < itemCount)) {
                selectedIndex = itemIndex;
                invalidate();
            } else {
                selectedIndex = -1;
            }
            flagMoved = com.tt365.TT365.scroller.beginSession(this);

            // Drag tracking starts only when some axis can scroll or is already scrolled;
            // otherwise pressed stays false and later moves are ignored.
            if ((((scrollY != 0) || (contentHeight > bounds.height)) || (scrollX != 0)) || (contentWidth > bounds.width)) {
                touchX = x;
                touchY = y;
                pressed = true;
                com.tt365.TT365.scroller.setAxis(3);
                pressTime = System.currentTimeMillis();
                com.tt365.util.Layout item = new com.tt365.util.Layout();
                item.flags = 0;
                item.left = x;
                item.top = y;
                item.index = 0;
                com.tt365.TT365.scroller.addPoint(item);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

  
    /**
     * The viewport limits drawing: draw clips to its overlap with bounds.
     */
    public final void setViewport(int left, int top, int width, int height) {
        viewport.left = left;
        viewport.top = top;
        viewport.width = width;
        viewport.height = height;
    }

    // Counts the group's children whose state code lies in 0..5 and whose name is not the current one.
    public final int getItemCount() {
        int itemCount = 0;
        try {
            synchronized (com.tt365.TT365.rootNode) {
                if (group != null && group.children != null) {
                    int node = 0;
                    itemCount = 0;
                    while (node < group.children.length) {
                        if (!(group.children[node].history.state >= 0 && group.children[node].history.state < 6)) {
                            node++;
                            continue;
                        }
                        if (group.children[node].name.equals(com.tt365.TT365.currentName)) {
                            node++;
                            continue;
                        }
                        node++;
                        itemCount++;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return itemCount;
    }

    /**
     * Once a press is tracked, picks a drag axis after the finger moves a full text line, then
     * records each move with flags 1 and the milliseconds since the press.
     */
    public final void onTouchMove(int x, int y) {
        try {
            if (pressed == true) {
                if (scrolling == false) {
                    int vDistance = 0;
                    int hDistance = 0;
                    if (y > touchY) {
                        vDistance = (y - touchY);
                    } else {
                        vDistance = (touchY - y);
                    }
                    if (x > touchX) {
                        hDistance = (x - touchX);
                    } else {
                        hDistance = (touchX - x);
                    }
                    // Below one line height on both axes the move is treated as jitter and nothing
                    // is recorded.
                    if ((vDistance >= com.tt365.ChatLayout.lineHeight) || (hDistance >= com.tt365.ChatLayout.lineHeight)) {
                        // Vertical wins ties but needs vertical scrollability; otherwise
                        // horizontal is chosen if it can scroll. Starting a drag cancels the row
                        // selection.
                        if ((vDistance >= hDistance) && ((scrollY != 0) || (contentHeight > bounds.height))) {
                            scrollAxis = 2;
                            scrolling = true;
                            selectedIndex = -1;
                            invalidate();
                        } else {
                            if ((scrollX != 0) || (contentWidth > bounds.width)) {
                                scrollAxis = 1;
                                scrolling = true;
                                selectedIndex = -1;
                                invalidate();
                            }
                        }
                    } else {
                        return;
                    }
                }
                // When neither axis qualifies, scrolling stays false but the point is still
                // recorded, and the axis test repeats from this new position.
                touchX = x;
                touchY = y;
                com.tt365.util.Layout item = new com.tt365.util.Layout();
                item.flags = 1;
                item.left = x;
                item.top = y;
                item.index = (int) (System.currentTimeMillis() - pressTime);
                com.tt365.TT365.scroller.addPoint(item);
                flagMoved = false;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Walks the same rows as draw and, for each node whose thumbnail draw loaded, releases the
     * slot matching the current icon size and clears it so the next draw loads it again.
     */
    public final void recycleIcons() {
        try {
            iconsLoaded = true;
            int itemCount = (sourceMode == 1) ? getItemCount() : items.size();
            int defererMode = 0;
            for (int i = 0; i < itemCount; i++) {
                com.tt365.TreeNode item = null;
                if (sourceMode == 1) {
                    if (group == null || group.children == null) {
                        break;
                    }
                    synchronized (com.tt365.TT365.rootNode) {
                        int groupLimit = group.children.length;
                        for (; defererMode < groupLimit; defererMode++) {
                            if (!(group.children[defererMode].history.state >= 0 && group.children[defererMode].history.state < 6)) {
                                continue;
                            }
                            if (group.children[defererMode].name.equals(com.tt365.TT365.currentName)) {
                                continue;
                            }
                            item = group.children[defererMode];
                            defererMode++;
                            break;
                        }
                    }
                } else {
                    item = ((com.tt365.TreeNode) items.get(i));
                }
                if (item == null) {
                    break;
                }
                if (item.thumbPending == true) {
                    item.thumbPending = false;
                    if (iconSize == 60) {
                        com.tt365.util.FrameCursor.release(item.thumbMedium);
                        item.thumbMedium = null;
                    } else {
                        if (iconSize == 40) {
                            com.tt365.util.FrameCursor.release(item.thumbSmall);
                            item.thumbSmall = null;
                        } else {
                            com.tt365.util.FrameCursor.release(item.thumbTiny);
                            item.thumbTiny = null;
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Ends a drag by recording the release with flags 2, or otherwise treats the release as a tap.
     */
    public final void onTouchUp(int x, int y) {
        try {
            touching = false;
            if ((pressed == true) && (scrolling == true)) {
                pressed = false;
                scrolling = false;
                com.tt365.util.Layout item = new com.tt365.util.Layout();
                item.flags = 2;
                item.left = x;
                item.top = y;
                item.index = (int) (System.currentTimeMillis() - pressTime);
                com.tt365.TT365.scroller.addPoint(item);
                return;
            }
            pressed = false;
            scrolling = false;
            int oldSelectedIndex = selectedIndex;
            int oldFocusIndex = focusIndex;
            selectedIndex = -1;
            // Same row mapping as onTouchDown; a tap sets focus only when press and release fall
            // on the same row and a listener is set.
            int itemIndex = ((y - bounds.top - scrollY) / itemHeight);
            // In sourceMode 1 a tap only clears the selection, without redrawing or notifying.
            if (sourceMode != 1) {
                items.size();
              if (itemIndex == oldSelectedIndex) {
                    if (listener != null) {
                        focusIndex = itemIndex;
                    }
                }
                if ((oldSelectedIndex != selectedIndex) || (oldFocusIndex != focusIndex)) {
                    invalidate();
                }
                // The listener gets the node at focusIndex, which keeps its earlier value when
                // this tap did not match, so a previously focused node can be delivered again.
                if (listener != null) {
                    if (focusIndex != -1) {
                        System.out.println("here!");
                        listener.deliver(((com.tt365.TreeNode) items.get(focusIndex)), this);
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

}

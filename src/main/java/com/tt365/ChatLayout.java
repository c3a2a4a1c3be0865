/*
 * Lays out and paints a grey band below dividerY, with an optional cell at its left edge and one
 * at its right edge. Static state holds 30 paint levels and their metrics. initPaints builds them
 * once, then calls reset, which picks the main level from the screen's shorter side and derives
 * the neighbouring levels. initPaints then sets paddings and dividerY. The fit helpers search
 * those tables downward from the main level. Instances keep two items and their cells. layoutHints
 * or the setters size the cells. drawToSurface locks only the band of the surface and paints it
 * through draw. Layout and drawing do nothing until sizePaint is set.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

public class ChatLayout {
    /**
     * These are the items shown in the left and right cells. A null item, or one with blank text,
     * leaves the matching cell zero-wide.
     */
    public MoveType topItem = null;
    public MoveType bottomItem = null;
    /**
     * style is read before its own initializer runs, so it is still 0 here. setTopItem and
     * setBottomItem rebuild these cells with the current style.
     */
    public CellView topBox = new CellView("", this.style);
    public CellView bottomBox = new CellView("", this.style);
    public int scrollOffset = 0;
    public int style = 0;

    /**
     * Returns the largest paint index, from maxIndex down to minIndex + 1, whose width for s is at
     * most maxWidth. If none fits, minIndex is returned without being measured. Example: maxIndex
     * 6 and minIndex 2 try 6, 5, 4 and 3, then fall back to 2. Needs paints filled by initPaints.
     */
    public static int fitTextIndex(String s, int maxWidth, int minIndex) {
        for (int i = maxIndex; i > minIndex; i--) {
            if (paints[i].measureText(s) <= maxWidth) {
                return i;
            }
        }
        return minIndex;
    }

    /**
     * Gives the left cell a width of three line heights when topItem has non-blank text, and zero
     * width otherwise. The cell sits at x 0, one pixel under the divider, with the band height
     * less 2. Example: lineHeight 20, screenHeight 400 and dividerY 364 give width 60 and height
     * 34. Skipped until reset has set sizePaint.
     */
    private void layoutTopBox() {
        int w = 0;
        if (this.topBox != null && sizePaint != null) {
            // lowIndex1 is one level below the main one, floored at 1.
            this.topBox.paintSlot = lowIndex1;
            if (!(this.topItem == null || this.topItem.text == null || this.topItem.text.trim().equals(""))) {
                w = (lineHeight * 2) + lineHeight;
            }
            this.topBox.setBounds(0, dividerY + 1, w, (screenHeight - dividerY) - 2);
        }
    }

    /**
     * Like fitTextIndex, but returns a pixel text size rather than an index. A throwaway paint
     * tries every size from the main level's size down to 9. If none fits maxWidth it returns 8,
     * which is never tested.
     */
    public static int fitTextSize(String s, int maxWidth, int minSize) {
        Paint p = new Paint();
        p.setFakeBoldText(false);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1.0f);
        for (int i = textSizes[maxIndex]; i > 8; i--) {
            p.setTextSize((float) i);
            if (p.measureText(s) <= maxWidth) {
                return i;
            }
        }
        return 8;
    }

    /**
     * Right-cell counterpart of layoutTopBox, with the same width rule, but placed so its right
     * edge meets screenWidth. Called by layoutHints and setBottomItem.
     */
    private void release2() {
        int w = 0;
        if (this.bottomBox != null && sizePaint != null) {
            this.bottomBox.paintSlot = lowIndex1;
            if (!(this.bottomItem == null || this.bottomItem.text == null || this.bottomItem.text.trim().equals(""))) {
                w = (lineHeight * 2) + lineHeight;
            }
            this.bottomBox.setBounds(screenWidth - w, dividerY + 1, w, (screenHeight - dividerY) - 2);
        }
    }

    /**
     * Fills from dividerY to the bottom in light grey. The colour is set on the shared sizePaint,
     * so it stays on that paint for later users.
     */
    public static void drawDivider(Canvas c) {
        if (sizePaint != null) {
            sizePaint.setARGB(255, 192, 192, 192);
            c.drawRect(0.0f, (float) dividerY, (float) screenWidth, (float) screenHeight, sizePaint);
        }
    }

    // Picks the main paint index from the screen size and derives the neighbouring size levels.
    private static void reset() {
        int sizeIndex;
        // The shorter screen side drives the size choice, so swapping width and height gives the
        // same result.
        int txtCount = screenWidth > screenHeight ? screenHeight : screenWidth;
        // Runs only once, so later calls keep the first results even if the screen size has
        // changed.
        if (!sizesInitialized) {
            sizesInitialized = true;
            // Buckets the shorter side in 80-pixel steps: up to 120 gives 0, up to 200 gives 1,
            // and so on up to 6 for sides up to 600.
            if (txtCount < 121) {
                sizeIndex = 0;
            } else if (txtCount < 201) {
                sizeIndex = 1;
            } else if (txtCount < 281) {
                sizeIndex = 2;
            } else if (txtCount < 361) {
                sizeIndex = 3;
            } else if (txtCount < 441) {
                sizeIndex = 4;
            } else if (txtCount < 521) {
                sizeIndex = 5;
            } else if (txtCount < 601) {
                sizeIndex = 6;
            } else {
                // Past 600, each further 80 pixels adds one level, capped at 29, the last table
                // slot. Example: 720 gives (120 / 80) + 6 = 7.
                sizeIndex = ((txtCount - 600) / 80) + 6;
                if (sizeIndex > 29) {
                    sizeIndex = 29;
                }
            }
            // An 18-character sample line. The loop below finds the smallest paint index at which
            // this line is at least as wide as the shorter side.
            String text = "一二三四五六七八九十"
                + "一二三四五六七八";
            int bestIndex = 0;
            int i = 0;
            // bestIndex equals i whenever a test runs. The loop stops at the first index whose
            // sample width reaches txtCount, or at paints.length - 3 (27), so this estimate is at
            // most 27.
            while (true) {
                if (((int) paints[i].measureText(text)) >= txtCount) {
                    break;
                } else if (i >= paints.length - 3) {
                    break;
                } else {
                    bestIndex = i + 1;
                    i++;
                }
            }
            // The larger of the two estimates wins, so the level is never below what the bucket
            // rule gives.
            if (sizeIndex >= bestIndex) {
                bestIndex = sizeIndex;
            }
            maxIndex = bestIndex;
            sizePaint = paints[maxIndex];
            textSize = textSizes[maxIndex];
            // The spacings follow the main text size: maxSpacing is size + 20 capped at 50, and
            // minSpacing is size - 8 floored at 16. Example: size 24 gives 44 and 16.
            maxSpacing = textSize + 20;
            if (maxSpacing > 50) {
                maxSpacing = 50;
            }
            minSpacing = textSize - 8;
            if (minSpacing < 16) {
                minSpacing = 16;
            }
            lineHeight = lineHeights[maxIndex];
            descent = descents[maxIndex];
            ascent = ascents[maxIndex];
            // Keeps the main paint's colour filter as shared state.
            colorFilter = sizePaint.getColorFilter();
            // Fills the four lower neighbours. Level k below is maxIndex - k but never under 0, so
            // near the bottom the deeper neighbours repeat slot 0. Example: maxIndex 2 gives 1, 0,
            // 0, 0. Each neighbour copies its index, paint, size, line height, descent and ascent
            // from the tables.
            if (maxIndex > 3) {
                indexBelow1 = maxIndex - 1;
                paintBelow1 = paints[maxIndex - 1];
                textSizeBelow1 = textSizes[maxIndex - 1];
                lineHeightBelow1 = lineHeights[maxIndex - 1];
                descentBelow1 = descents[maxIndex - 1];
                ascentBelow1 = ascents[maxIndex - 1];
                indexBelow2 = maxIndex - 2;
                paintBelow2 = paints[maxIndex - 2];
                textSizeBelow2 = textSizes[maxIndex - 2];
                lineHeightBelow2 = lineHeights[maxIndex - 2];
                descentBelow2 = descents[maxIndex - 2];
                ascentBelow2 = ascents[maxIndex - 2];
                indexBelow3 = maxIndex - 3;
                paintBelow3 = paints[maxIndex - 3];
                textSizeBelow3 = textSizes[maxIndex - 3];
                lineHeightBelow3 = lineHeights[maxIndex - 3];
                descentBelow3 = descents[maxIndex - 3];
                ascentBelow3 = ascents[maxIndex - 3];
                indexBelow4 = maxIndex - 4;
                paintBelow4 = paints[maxIndex - 4];
                textSizeBelow4 = textSizes[maxIndex - 4];
                lineHeightBelow4 = lineHeights[maxIndex - 4];
                descentBelow4 = descents[maxIndex - 4];
                ascentBelow4 = ascents[maxIndex - 4];
            } else if (maxIndex > 2) {
                indexBelow1 = maxIndex - 1;
                paintBelow1 = paints[maxIndex - 1];
                textSizeBelow1 = textSizes[maxIndex - 1];
                lineHeightBelow1 = lineHeights[maxIndex - 1];
                descentBelow1 = descents[maxIndex - 1];
                ascentBelow1 = ascents[maxIndex - 1];
                indexBelow2 = maxIndex - 2;
                paintBelow2 = paints[maxIndex - 2];
                textSizeBelow2 = textSizes[maxIndex - 2];
                lineHeightBelow2 = lineHeights[maxIndex - 2];
                descentBelow2 = descents[maxIndex - 2];
                ascentBelow2 = ascents[maxIndex - 2];
                indexBelow3 = maxIndex - 3;
                paintBelow3 = paints[maxIndex - 3];
                textSizeBelow3 = textSizes[maxIndex - 3];
                lineHeightBelow3 = lineHeights[maxIndex - 3];
                descentBelow3 = descents[maxIndex - 3];
                ascentBelow3 = ascents[maxIndex - 3];
                indexBelow4 = maxIndex - 3;
                paintBelow4 = paints[maxIndex - 3];
                textSizeBelow4 = textSizes[maxIndex - 3];
                lineHeightBelow4 = lineHeights[maxIndex - 3];
                descentBelow4 = descents[maxIndex - 3];
                ascentBelow4 = ascents[maxIndex - 3];
            } else if (maxIndex > 1) {
                indexBelow1 = maxIndex - 1;
                paintBelow1 = paints[maxIndex - 1];
                textSizeBelow1 = textSizes[maxIndex - 1];
                lineHeightBelow1 = lineHeights[maxIndex - 1];
                descentBelow1 = descents[maxIndex - 1];
                ascentBelow1 = ascents[maxIndex - 1];
                indexBelow2 = maxIndex - 2;
                paintBelow2 = paints[maxIndex - 2];
                textSizeBelow2 = textSizes[maxIndex - 2];
                lineHeightBelow2 = lineHeights[maxIndex - 2];
                descentBelow2 = descents[maxIndex - 2];
                ascentBelow2 = ascents[maxIndex - 2];
                indexBelow3 = maxIndex - 2;
                paintBelow3 = paints[maxIndex - 2];
                textSizeBelow3 = textSizes[maxIndex - 2];
                lineHeightBelow3 = lineHeights[maxIndex - 2];
                descentBelow3 = descents[maxIndex - 2];
                ascentBelow3 = ascents[maxIndex - 2];
                indexBelow4 = maxIndex - 2;
                paintBelow4 = paints[maxIndex - 2];
                textSizeBelow4 = textSizes[maxIndex - 2];
                lineHeightBelow4 = lineHeights[maxIndex - 2];
                descentBelow4 = descents[maxIndex - 2];
                ascentBelow4 = ascents[maxIndex - 2];
            } else {
                if (maxIndex > 0) {
                    indexBelow1 = maxIndex - 1;
                    paintBelow1 = paints[maxIndex - 1];
                    textSizeBelow1 = textSizes[maxIndex - 1];
                    lineHeightBelow1 = lineHeights[maxIndex - 1];
                    descentBelow1 = descents[maxIndex - 1];
                    ascentBelow1 = ascents[maxIndex - 1];
                    indexBelow2 = maxIndex - 1;
                    paintBelow2 = paints[maxIndex - 1];
                    textSizeBelow2 = textSizes[maxIndex - 1];
                    lineHeightBelow2 = lineHeights[maxIndex - 1];
                    descentBelow2 = descents[maxIndex - 1];
                    ascentBelow2 = ascents[maxIndex - 1];
                    indexBelow3 = maxIndex - 1;
                    paintBelow3 = paints[maxIndex - 1];
                    textSizeBelow3 = textSizes[maxIndex - 1];
                    lineHeightBelow3 = lineHeights[maxIndex - 1];
                    descentBelow3 = descents[maxIndex - 1];
                    ascentBelow3 = ascents[maxIndex - 1];
                    indexBelow4 = maxIndex - 1;
                    paintBelow4 = paints[maxIndex - 1];
                    textSizeBelow4 = textSizes[maxIndex - 1];
                    lineHeightBelow4 = lineHeights[maxIndex - 1];
                    descentBelow4 = descents[maxIndex - 1];
                    ascentBelow4 = ascents[maxIndex - 1];
                } else {
                    indexBelow1 = maxIndex;
                    paintBelow1 = paints[maxIndex];
                    textSizeBelow1 = textSizes[maxIndex];
                    lineHeightBelow1 = lineHeights[maxIndex];
                    descentBelow1 = descents[maxIndex];
                    ascentBelow1 = ascents[maxIndex];
                    indexBelow2 = maxIndex;
                    paintBelow2 = paints[maxIndex];
                    textSizeBelow2 = textSizes[maxIndex];
                    lineHeightBelow2 = lineHeights[maxIndex];
                    descentBelow2 = descents[maxIndex];
                    ascentBelow2 = ascents[maxIndex];
                    indexBelow3 = maxIndex;
                    paintBelow3 = paints[maxIndex];
                    textSizeBelow3 = textSizes[maxIndex];
                    lineHeightBelow3 = lineHeights[maxIndex];
                    descentBelow3 = descents[maxIndex];
                    ascentBelow3 = ascents[maxIndex];
                    indexBelow4 = maxIndex;
                    paintBelow4 = paints[maxIndex];
                    textSizeBelow4 = textSizes[maxIndex];
                    lineHeightBelow4 = lineHeights[maxIndex];
                    descentBelow4 = descents[maxIndex];
                    ascentBelow4 = ascents[maxIndex];
                }
            }
            // The upper neighbours mirror this: level k above is maxIndex + k, capped at the last
            // slot, 29. Example: maxIndex 27 gives 28, 29, 29, 29.
            if (maxIndex + 4 < lineHeights.length) {
                indexAbove1 = maxIndex + 1;
                paintAbove1 = paints[maxIndex + 1];
                textSizeAbove1 = textSizes[maxIndex + 1];
                lineHeightAbove1 = lineHeights[maxIndex + 1];
                descentAbove1 = descents[maxIndex + 1];
                ascentAbove1 = ascents[maxIndex + 1];
                indexAbove2 = maxIndex + 2;
                paintAbove2 = paints[maxIndex + 2];
                textSizeAbove2 = textSizes[maxIndex + 2];
                lineHeightAbove2 = lineHeights[maxIndex + 2];
                descentAbove2 = descents[maxIndex + 2];
                ascentAbove2 = ascents[maxIndex + 2];
                indexAbove3 = maxIndex + 3;
                paintAbove3 = paints[maxIndex + 3];
                textSizeAbove3 = textSizes[maxIndex + 3];
                lineHeightAbove3 = lineHeights[maxIndex + 3];
                descentAbove3 = descents[maxIndex + 3];
                ascentAbove3 = ascents[maxIndex + 3];
                indexAbove4 = maxIndex + 4;
                paintAbove4 = paints[maxIndex + 4];
                textSizeAbove4 = textSizes[maxIndex + 4];
                lineHeightAbove4 = lineHeights[maxIndex + 4];
                descentAbove4 = descents[maxIndex + 4];
                ascentAbove4 = ascents[maxIndex + 4];
            } else if (maxIndex + 3 < lineHeights.length) {
                indexAbove1 = maxIndex + 1;
                paintAbove1 = paints[maxIndex + 1];
                textSizeAbove1 = textSizes[maxIndex + 1];
                lineHeightAbove1 = lineHeights[maxIndex + 1];
                descentAbove1 = descents[maxIndex + 1];
                ascentAbove1 = ascents[maxIndex + 1];
                indexAbove2 = maxIndex + 2;
                paintAbove2 = paints[maxIndex + 2];
                textSizeAbove2 = textSizes[maxIndex + 2];
                lineHeightAbove2 = lineHeights[maxIndex + 2];
                descentAbove2 = descents[maxIndex + 2];
                ascentAbove2 = ascents[maxIndex + 2];
                indexAbove3 = maxIndex + 3;
                paintAbove3 = paints[maxIndex + 3];
                textSizeAbove3 = textSizes[maxIndex + 3];
                lineHeightAbove3 = lineHeights[maxIndex + 3];
                descentAbove3 = descents[maxIndex + 3];
                ascentAbove3 = ascents[maxIndex + 3];
                indexAbove4 = maxIndex + 3;
                paintAbove4 = paints[maxIndex + 3];
                textSizeAbove4 = textSizes[maxIndex + 3];
                lineHeightAbove4 = lineHeights[maxIndex + 3];
                descentAbove4 = descents[maxIndex + 3];
                ascentAbove4 = ascents[maxIndex + 3];
            } else if (maxIndex + 2 < lineHeights.length) {
                indexAbove1 = maxIndex + 1;
                paintAbove1 = paints[maxIndex + 1];
                textSizeAbove1 = textSizes[maxIndex + 1];
                lineHeightAbove1 = lineHeights[maxIndex + 1];
                descentAbove1 = descents[maxIndex + 1];
                ascentAbove1 = ascents[maxIndex + 1];
                indexAbove2 = maxIndex + 2;
                paintAbove2 = paints[maxIndex + 2];
                textSizeAbove2 = textSizes[maxIndex + 2];
                lineHeightAbove2 = lineHeights[maxIndex + 2];
                descentAbove2 = descents[maxIndex + 2];
                ascentAbove2 = ascents[maxIndex + 2];
                indexAbove3 = maxIndex + 2;
                paintAbove3 = paints[maxIndex + 2];
                textSizeAbove3 = textSizes[maxIndex + 2];
                lineHeightAbove3 = lineHeights[maxIndex + 2];
                descentAbove3 = descents[maxIndex + 2];
                ascentAbove3 = ascents[maxIndex + 2];
                indexAbove4 = maxIndex + 2;
                paintAbove4 = paints[maxIndex + 2];
                textSizeAbove4 = textSizes[maxIndex + 2];
                lineHeightAbove4 = lineHeights[maxIndex + 2];
                descentAbove4 = descents[maxIndex + 2];
                ascentAbove4 = ascents[maxIndex + 2];
            } else if (maxIndex + 1 < lineHeights.length) {
                indexAbove1 = maxIndex + 1;
                paintAbove1 = paints[maxIndex + 1];
                textSizeAbove1 = textSizes[maxIndex + 1];
                lineHeightAbove1 = lineHeights[maxIndex + 1];
                descentAbove1 = descents[maxIndex + 1];
                ascentAbove1 = ascents[maxIndex + 1];
                indexAbove2 = maxIndex + 1;
                paintAbove2 = paints[maxIndex + 1];
                textSizeAbove2 = textSizes[maxIndex + 1];
                lineHeightAbove2 = lineHeights[maxIndex + 1];
                descentAbove2 = descents[maxIndex + 1];
                ascentAbove2 = ascents[maxIndex + 1];
                indexAbove3 = maxIndex + 1;
                paintAbove3 = paints[maxIndex + 1];
                textSizeAbove3 = textSizes[maxIndex + 1];
                lineHeightAbove3 = lineHeights[maxIndex + 1];
                descentAbove3 = descents[maxIndex + 1];
                ascentAbove3 = ascents[maxIndex + 1];
                indexAbove4 = maxIndex + 1;
                paintAbove4 = paints[maxIndex + 1];
                textSizeAbove4 = textSizes[maxIndex + 1];
                lineHeightAbove4 = lineHeights[maxIndex + 1];
                descentAbove4 = descents[maxIndex + 1];
                ascentAbove4 = ascents[maxIndex + 1];
            } else {
                indexAbove1 = maxIndex;
                paintAbove1 = paints[maxIndex];
                textSizeAbove1 = textSizes[maxIndex];
                lineHeightAbove1 = lineHeights[maxIndex];
                descentAbove1 = descents[maxIndex];
                ascentAbove1 = ascents[maxIndex];
                indexAbove2 = maxIndex;
                paintAbove2 = paints[maxIndex];
                textSizeAbove2 = textSizes[maxIndex];
                lineHeightAbove2 = lineHeights[maxIndex];
                descentAbove2 = descents[maxIndex];
                ascentAbove2 = ascents[maxIndex];
                indexAbove3 = maxIndex;
                paintAbove3 = paints[maxIndex];
                textSizeAbove3 = textSizes[maxIndex];
                lineHeightAbove3 = lineHeights[maxIndex];
                descentAbove3 = descents[maxIndex];
                ascentAbove3 = ascents[maxIndex];
                indexAbove4 = maxIndex;
                paintAbove4 = paints[maxIndex];
                textSizeAbove4 = textSizes[maxIndex];
                lineHeightAbove4 = lineHeights[maxIndex];
                descentAbove4 = descents[maxIndex];
                ascentAbove4 = ascents[maxIndex];
            }
            // The lowIndex values step down the same way but are floored at 1 rather than 0, so a
            // cell using one never gets paint 0. lowIndex2Alt always equals lowIndex2. Example:
            // maxIndex 3 gives 2, 1, 1, 1.
            lowIndex1 = maxIndex - 1;
            lowIndex2 = maxIndex - 2;
            lowIndex2Alt = maxIndex - 2;
            lowIndex3 = maxIndex - 3;
            lowIndex4 = maxIndex - 4;
            if (lowIndex1 <= 0) {
                lowIndex1 = 1;
            }
            if (lowIndex2 <= 0) {
                lowIndex2 = 1;
            }
            if (lowIndex2Alt <= 0) {
                lowIndex2Alt = 1;
            }
            if (lowIndex3 <= 0) {
                lowIndex3 = 1;
            }
            if (lowIndex4 <= 0) {
                lowIndex4 = 1;
            }
            // Publishes the chosen main size to TT365.chatFont.
            TT365.chatFont.fontSize = textSize;
        }
    }

    /**
     * Same downward search as fitTextIndex, but on the precomputed line heights. Returns the first
     * index from maxIndex whose line height fits maxHeight, or minIndex if none does.
     */
    public static int fitLineHeightIndex(int maxHeight, int minIndex) {
        for (int i = maxIndex; i > minIndex; i--) {
            if (lineHeights[i] <= maxHeight) {
                return i;
            }
        }
        return minIndex;
    }

    /**
     * Same search on the ascent table, whose entries already include the +1 added in initPaints.
     */
    public static int fitAscentIndex(int maxAscent, int minIndex) {
        for (int i = maxIndex; i > minIndex; i--) {
            if (ascents[i] <= maxAscent) {
                return i;
            }
        }
        return minIndex;
    }

    /**
     * Redraws only the band from dividerY down. Nothing is drawn until the frame counter reaches
     * the smaller of minFrames and maxFrames. Before stage 3 it calls isReady2 on the surface view
     * instead of drawing.
     */
    public void drawToSurface() {
        try {
            if (TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
                if (TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                } else {
                    Canvas c = null;
                    boolean canvasLocked = false;
                    try {
                        // Locking only the band's rectangle leaves the rest of the surface as it
                        // was. A null canvas means the lock failed, so nothing is drawn or posted.
                        c = TT365.surfaceView.holder.lockCanvas(new Rect(0, dividerY, screenWidth, screenHeight));
                        if (c != null) {
                            canvasLocked = true;
                            draw(c);
                        }
                    } catch (Throwable ignored) {
                    }
                    // Posts only after a successful lock, even when draw threw, so the surface is
                    // not left locked. Every Throwable here is swallowed, and that frame is simply
                    // skipped.
                    if (canvasLocked) {
                        try {
                            TT365.surfaceView.holder.unlockCanvasAndPost(c);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Like fitTextSize, but tests the font ascent against maxAscent, using the same -ascent + 1
     * rule as the ascents table. Returns 8 as an untested fallback.
     */
    public static int fitAscentFontSize(int maxAscent, int minSize) {
        Paint p = new Paint();
        p.setFakeBoldText(false);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1.0f);
        for (int i = textSizes[maxIndex]; i > 8; i--) {
            p.setTextSize((float) i);
            if (((int) (-p.getFontMetrics().ascent)) + 1 <= maxAscent) {
                return i;
            }
        }
        return 8;
    }

    /**
     * Returns 0 for a hit on the left cell, 1 for the right cell and -1 for neither. The left cell
     * is tested first, so an overlap reports 0. A null cell is replaced by an empty one and is not
     * tested in that call.
     */
    public final int hitTest(int x, int y) {
        if (this.topBox == null) {
            this.topBox = new CellView("", this.style);
        } else if (this.topBox.containsPoint(x, y)) {
            return 0;
        }
        if (this.bottomBox == null) {
            this.bottomBox = new CellView("", this.style);
        } else if (this.bottomBox.containsPoint(x, y)) {
            return 1;
        }
        return -1;
    }

    /**
     * Lays out both item cells, then the two static hint cells at the left and right edges. Each
     * hint is as wide as a two-character sample in the main paint plus 20. Does nothing before
     * sizePaint is set.
     */
    public final void layoutHints() {
        if (sizePaint != null) {
            int w;
            layoutTopBox();
            release2();
            // The hint cells are laid out only while leftHint still has paint slot 0. Setting that
            // slot to lowIndex1, which reset floors at 1, makes later calls skip this block.
            // Example: a sample width of 32 gives a hint width of 52.
            if (leftHint.paintSlot == 0) {
                if (leftHint != null && sizePaint != null) {
                    leftHint.paintSlot = lowIndex1;
                    w = ((int) sizePaint.measureText("两个")) + 20;
                    leftHint.setBounds(0, dividerY + 1, w, (screenHeight - dividerY) - 2);
                }
                if (rightHint != null && sizePaint != null) {
                    rightHint.paintSlot = lowIndex1;
                    w = ((int) sizePaint.measureText("两个")) + 20;
                    rightHint.setBounds(screenWidth - w, dividerY + 1, w, (screenHeight - dividerY) - 2);
                }
            }
        }
    }

    /**
     * Default screen size, used until these statics are assigned. dividerY is the top of the band
     * and is recomputed by initPaints.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 400;
    public static int dividerY = 380;
    public static int textSize;
    /**
     * Coarse screen class set by initPaints. It ranges from 0 for the smallest screens to 9 when
     * either side is at least 480.
     */
    public static int sizeLevel = 3;
    public static int lineHeight;
    public static int descent;
    public static ColorFilter colorFilter = null;
    public static int charWidth;
    public static int ascent;
    public static String moreLabel = "+xxx";
    /**
     * Main level index into the 30-entry tables, where the fit helpers start their searches. Its
     * default of 2 applies until reset runs.
     */
    public static int maxIndex = 2;
    public static Paint sizePaint = null;
    public static byte mode = (byte) 0;
    public static int leftPadding = 0;
    public static int contentLeft = 8;
    public static int rightPadding = 10;
    public static int maxSpacing = 50;
    public static int minSpacing = 20;
    /**
     * Shared placeholder items. draw skips any cell whose item is one of these, checked by
     * identity.
     */
    public static MoveType emptyTop = new MoveType("", 1);
    public static MoveType emptyBottom = new MoveType("", 2);
    public static CellView leftHint = new CellView("", 0);
    public static CellView rightHint = new CellView("", 0);
    /**
     * Four levels below and four above the main one, each with its paint and metrics. reset fills
     * them and clamps them to the table ends.
     */
    public static int indexBelow1 = 0;
    public static Paint paintBelow1 = null;
    public static int indexBelow2 = 0;
    public static Paint paintBelow2 = null;
    public static int indexBelow3 = 0;
    public static Paint paintBelow3 = null;
    public static int indexBelow4 = 0;
    public static Paint paintBelow4 = null;
    public static int indexAbove1 = 0;
    public static Paint paintAbove1 = null;
    public static int indexAbove2 = 0;
    public static Paint paintAbove2 = null;
    public static int indexAbove3 = 0;
    public static Paint paintAbove3 = null;
    public static int indexAbove4 = 0;
    public static Paint paintAbove4 = null;
    public static int lowIndex2Alt = 0;
    public static int lowIndex3 = 0;
    public static int lowIndex4 = 0;
    public static int lowIndex2 = 0;
    public static int lowIndex1 = 0;
    public static int textSizeBelow1;
    public static int ascentBelow1;
    /**
     * Per-level metric tables, indexed like paints and textSizes and filled by initPaints.
     */
    public static int[] ascents = new int[30];
    public static int lineHeightAbove1;
    public static int descentAbove1;
    public static int[] lineHeights = new int[30];
    public static int textSizeBelow3;
    public static int lineHeightBelow3;
    public static int descentBelow3;
    public static int ascentBelow3;
    public static int textSizeBelow4;
    public static int lineHeightBelow4;
    public static int descentBelow4;
    public static int ascentBelow4;
    public static int textSizeAbove1;
    public static int ascentAbove1;
    public static Paint[] paints = new Paint[30];
    public static int ascentAbove2;
    public static int textSizeBelow2;
    public static int lineHeightBelow2;
    public static int descentBelow2;
    public static int ascentBelow2;
    public static int textSizeAbove2;
    public static int lineHeightAbove2;
    public static int descentAbove2;
    public static int lineHeightBelow1;
    public static int descentBelow1;
    public static int[] textSizes = new int[30];
    public static int textSizeAbove3;
    public static int lineHeightAbove3;
    public static int descentAbove3;
    public static int ascentAbove3;
    public static int textSizeAbove4;
    public static int lineHeightAbove4;
    public static int descentAbove4;
    public static int ascentAbove4;
    /**
     * Once-only guards: one for the table build in initPaints and one for reset.
     */
    public static boolean fontsInitialized = false;
    public static int[] descents = new int[30];
    public static boolean sizesInitialized = false;

    public static Paint getPaintBelow2() {
        return paintBelow2;
    }

    public static Paint getPaintBelow1() {
        return paintBelow1;
    }

    /**
     * Returns one level below getSizeIndex, capped at indexBelow2 and floored at 1. Example:
     * maxIndex 7 on a 540 x 960 screen gives indexBelow3 = 4, so the result is 3.
     */
    public static int getCappedIndex() {
        int x = getSizeIndex() - 1;
        if (x > indexBelow2) {
            x = indexBelow2;
        }
        if (x <= 0) {
            return 1;
        }
        return x;
    }

    /**
     * Larger screens step further below the main level. Both sides under 600 give indexBelow1,
     * both under 800 give indexBelow2, both under 1024 give indexBelow3, and anything else gives
     * indexBelow4. One side over a limit is enough to move down a step.
     */
    public static int getSizeIndex() {
        if (screenWidth < 1024 && screenHeight < 1024) {
            if (screenWidth < 800 && screenHeight < 800) {
                return (screenWidth < 600 && screenHeight < 600) ? indexBelow1 : indexBelow2;
            } else {
                return indexBelow3;
            }
        } else {
            return indexBelow4;
        }
    }

    /**
     * Returns one level below getCappedIndex, floored at 1.
     */
    public static int getInnerIndex() {
        int x = getCappedIndex() - 1;
        if (x <= 0) {
            return 1;
        }
        return x;
    }

    /**
     * Builds the 30 paints and metric tables on the first call only. On every call it then runs
     * reset, which is itself once-only, and recomputes paddings, sizeLevel and dividerY from the
     * current screen size. Must run before any layout or drawing.
     */
    public static void initPaints() {
        if (!fontsInitialized) {
            fontsInitialized = true;
            // Each slot starts one size above the previous slot's final size, so sizes strictly
            // increase. Slot 0 starts at 5.
            for (int i = 0; i < textSizes.length; i++) {
                paints[i] = new Paint();
                paints[i].setFakeBoldText(false);
                paints[i].setAntiAlias(true);
                paints[i].setStyle(Paint.Style.FILL);
                paints[i].setStrokeWidth(1.0f);
                if (i == 0) {
                    textSizes[i] = 5;
                } else {
                    textSizes[i] = textSizes[i - 1] + 1;
                }
                paints[i].setTextSize((float) textSizes[i]);
                // Grow the size until ten times the sample width passes the target for this slot.
                int targetWidth = (i * 80) + 120;
                int currentWidth = (int) (paints[i].measureText("亮亮") * 10.0f);
                if (currentWidth != targetWidth) {
                    while (currentWidth <= targetWidth) {
                        textSizes[i]++;
                        paints[i].setTextSize((float) textSizes[i]);
                        currentWidth = (int) (paints[i].measureText("亮亮") * 10.0f);
                    }
                }
                // The line height is the rounded-up span from ascent to descent. The stored ascent
                // is the positive ascent, truncated, plus 1, and the stored descent is truncated.
                Paint.FontMetrics fm = paints[i].getFontMetrics();
                lineHeights[i] = (int) Math.ceil((double) (fm.descent - fm.ascent));
                ascents[i] = ((int) (-fm.ascent)) + 1;
                descents[i] = (int) fm.descent;
            }
            // Slot 0 is pulled to the midpoint of slots 0 and 1 plus 1, but never past slot 1, and
            // its metrics are recomputed. Example: sizes 10 and 13 give 12, and sizes 10 and 12
            // also give 12, equal to slot 1.
            textSizes[0] = ((textSizes[0] + textSizes[1]) / 2) + 1;
            if (textSizes[0] > textSizes[1]) {
                textSizes[0] = textSizes[1];
            }
            paints[0].setTextSize((float) textSizes[0]);
            Paint.FontMetrics fm2 = paints[0].getFontMetrics();
            lineHeights[0] = (int) Math.ceil((double) (fm2.descent - fm2.ascent));
            ascents[0] = ((int) (-fm2.ascent)) + 1;
            descents[0] = (int) fm2.descent;
        }
        reset();
        // charWidth is the width of one CJK character in the main paint, and num is how many of
        // them fit across the screen.
        charWidth = (int) sizePaint.measureText("我");
        int num = screenWidth / charWidth;
        // The left padding is half the leftover width, or half a character when characters fill
        // the row exactly. Example: width 240 with charWidth 16 gives 8. With charWidth 17, 14
        // characters fit and the leftover of 2 gives 1, so contentLeft becomes 1 + 8 = 9.
        if (screenWidth % charWidth == 0) {
            leftPadding = charWidth / 2;
        } else {
            leftPadding = (screenWidth - (charWidth * num)) / 2;
        }
        contentLeft = leftPadding;
        if (contentLeft < 4) {
            contentLeft += charWidth / 2;
        }
        // The right padding starts the same way, then wider screens add more: 2 characters above
        // 360, 1.5 above 250, 1 above 200 and half a character above 160.
        if (screenWidth % charWidth == 0) {
            rightPadding = charWidth / 2;
        } else {
            rightPadding = (screenWidth - (num * charWidth)) / 2;
        }
        if (screenWidth > 360) {
            rightPadding += charWidth * 2;
        } else if (screenWidth > 250) {
            rightPadding += charWidth + (charWidth / 2);
        } else if (screenWidth > 200) {
            rightPadding += charWidth;
        } else if (screenWidth > 160) {
            rightPadding += charWidth / 2;
        }
        // Any side of at least 480 gives 9. Otherwise both sides must pass each pair of limits. A
        // width of at most 119 or a height of at most 150 gives 0.
        if (screenWidth >= 480 || screenHeight >= 480) {
            sizeLevel = 9;
        } else if (screenWidth > 319 && screenHeight > 399) {
            sizeLevel = 4;
        } else if (screenWidth > 230 && screenHeight > 230) {
            sizeLevel = 3;
        } else if (screenWidth > 170 && screenHeight > 170) {
            sizeLevel = 2;
        } else if (screenWidth <= 119 || screenHeight <= 150) {
            sizeLevel = 0;
        } else {
            sizeLevel = 1;
        }
        // The band is 1.8 line heights tall, computed in integer steps. Example: lineHeight 20
        // gives 20 + 16 = 36, so dividerY is 364 on a 400-high screen. The layout height update
        // follows once dividerY is final.
        dividerY = screenHeight - (lineHeight + ((lineHeight * 4) / 5));
        TT365View.updateLayoutHeight();
    }

    public static Paint getSizePaint() {
        return sizePaint;
    }

    /**
     * Paints the grey band as drawDivider does. Then it draws each cell whose item is set, is not
     * the shared placeholder, and was laid out with a positive width.
     */
    public void draw(Canvas c) {
        if (sizePaint != null) {
            sizePaint.setARGB(255, 192, 192, 192);
            c.drawRect(0.0f, (float) dividerY, (float) screenWidth, (float) screenHeight, sizePaint);
            if (!(this.topItem == null || this.topItem == emptyTop || this.topBox == null || this.topBox.width <= 0)) {
                this.topBox.draw(c);
            }
            if (!(this.bottomItem == null || this.bottomItem == emptyBottom || this.bottomBox == null || this.bottomBox.width <= 0)) {
                this.bottomBox.draw(c);
            }
        }
    }

    /**
     * Replaces the left cell with a new one holding the item's text and the current style, then
     * sizes it. item must not be null.
     */
    public final void setTopItem(MoveType item) {
        this.topItem = item;
        this.topBox = new CellView(this.topItem.text, this.style);
        layoutTopBox();
    }

    /**
     * Right-cell counterpart of setTopItem.
     */
    public final void setBottomItem(MoveType item) {
        this.bottomItem = item;
        this.bottomBox = new CellView(this.bottomItem.text, this.style);
        release2();
    }
}

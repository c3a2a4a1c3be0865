/*
 * Integer rectangle in panel coordinates with public mutable fields, plus static helpers to clip,
 * intersect and test overlap or containment, and instance hit tests. Right and bottom edges are
 * left+width and top+height throughout; containsPoint treats them as exclusive, while intersects
 * and contains include them. hitEdge widens the hit area by a fraction of ChatLayout.lineHeight.
 */
package com.tt365.util;

import com.tt365.ChatLayout;

public final class Frame
{
    /**
     * 当前图片在panel中的x坐标
     */
    public int left = 0;
    /**
     * 当前图片在panel中的y坐标
     */
    public int top = 0;
    /**
     * 当前图片的宽度
     */
    public int width = 0;
    /**
     * 当前图片的高度
     */
    public int height = 0;
    
    public Frame() {}
    
    public Frame(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
    
    /**
     * Left and top take the larger start, right and bottom the smaller end; e.g. old (0,0,100,100)
     * with (50,20,100,50) gives (50,20,50,50). A null oldRect returns the given rectangle, and
     * disjoint input gives a zero or negative size.
     */
    public static Frame clipRect(Frame oldRect, int x, int y, int width, int height)
    {
        if (oldRect == null)
        {
            return new Frame(x, y, width, height);
        }
 
        final int frameW = x + width;
        final int frameH = y + height;
 
        final int oldRectRight = oldRect.left;
        final int oldRectBottom = oldRect.top;
 
        if (oldRectRight >= x)    x = oldRectRight;
        if (oldRectBottom >= y)   y = oldRectBottom;
 
        final int oldRightSide = oldRect.left + oldRect.width;
        final int oldBottomSide = oldRect.top + oldRect.height;
        return new Frame(x, y,
            (oldRightSide <= frameW ? oldRightSide : frameW) - x,
            (oldBottomSide <= frameH ? oldBottomSide : frameH) - y);
    }

    /**
     * Per axis, the rectangle starting first must reach the other's start; touching edges count,
     * and null gives false.
     */
    public static boolean intersects(Frame r1, Frame r2)
    {
        return r1!=null && r2!=null 
            && (r1.left<=r2.left ? r1.left+r1.width>=r2.left : r2.left+r2.width>=r1.left) 
            && (r1.top<=r2.top ? r1.top+r1.height>=r2.top : r2.top+r2.height>=r1.top);
    }
    
    /**
     * Both arguments must be non-null; shared edges still count as contained.
     */
    public static boolean contains(Frame inner, Frame out)
    {
        return inner.left>=out.left && inner.left+inner.width<=out.left+out.width 
            && inner.top>=out.top && inner.top+inner.height<=out.top+out.height;
    }
    
    /**
     * With one side null the other object itself is returned; otherwise the same clamp as
     * clipRect, so non-overlapping input gives a non-positive size.
     */
    public static Frame intersect(Frame r1, Frame r2)
    {
        if (r1==null && r2==null) return null;
        if (r1==null) return r2;
        if (r2==null) return r1;
        final int r2r = r2.left+r2.width, r2b = r2.top+r2.height;
        int x1 = r1.left, y1 = r1.top, x2 = r1.left+r1.width, y2 = r1.top+r1.height;
        if (x1 < r2.left) x1 = r2.left;
        if (y1 < r2.top)  y1 = r2.top;
        if (x2 > r2r)     x2 = r2r;
        if (y2 > r2b)     y2 = r2b;
        return new Frame(x1, y1, x2-x1, y2-y1);
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        left = x;
        top = y;
        width = w;
        height = h;
     
    }

    /**
     * r must be non-null; values are copied field by field.
     */
    public final void set(Frame r)
    {
        left = r.left;
        top = r.top;
        width = r.width;
        height = r.height;
   
    }
    
    public final boolean containsPoint(int x, int y)
    {
        // Half-open: a point on the right or bottom edge is outside.
        return x >= left && x < left + width && y >= top && y < top + height;
    }
    
    
    public final boolean hitEdge(int x, int y, int echoResID, boolean flipX)
    {
        // 1: 上下各放宽1/4行高, 2: 向上放宽1/2行高, 4: 左右各放宽1/4行高, 5: 向左放宽1/2行高
        int dir = 2;
        // echoResID 1 and 2 choose the widening direction, swapped when flipX is true; any other
        // id widens upward by half a line.
        if (echoResID == 1)
        {
            dir = flipX ? 1 : 5;
        }
        else if (echoResID == 2)
        {
            dir = flipX ? 5 : 1;
        }
        if (dir == 1)
        {
            // Quarter-line margin above and below; integer division means a lineHeight under 4
            // adds none.
            if (x >= left && x < left + width && y >= top - ChatLayout.lineHeight / 4 && y < top + height + ChatLayout.lineHeight / 4)
                return true;
        }
        else if (dir == 2)
        {
            // E.g. lineHeight 20, top 100, height 30: y from 90 through 129 hits.
            if (x >= left && x < left + width && y >= top - ChatLayout.lineHeight / 2 && y < top + height)
                return true;
        }
        else if (dir == 4)
        {
            if (x >= left - ChatLayout.lineHeight / 4 && x < left + width + ChatLayout.lineHeight / 4 && y >= top && y < top + height)
                return true;
        }
        else if (dir == 5)
        {
            if (x >= left - ChatLayout.lineHeight / 2 && x < left + width && y >= top && y < top + height)
                return true;
        }
        else
        {
            return containsPoint(left, top);
        }
        return false;
    }
}

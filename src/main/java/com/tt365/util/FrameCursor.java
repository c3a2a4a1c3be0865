/*
 * Tracks playback of an AnimatedImage: which frame is shown and a deadline timestamp, first set
 * 500 ms after construction. The null-tolerant static helpers hand emptiness and animation checks,
 * scaling, loading and recycling to AnimatedImage, while currentFrame repairs a stale index.
 */
package com.tt365.util;

import java.io.File;

/**
 * 逐帧控制器
 */
public final class FrameCursor
{
    /**
     * 当前显示第几帧图片
     */
    public int index = 0;
    /**
     * 当前延时
     */
    public long deadline = System.currentTimeMillis() + 500;
    /**
     * 动画图像帧列队
     */
    public AnimatedImage frames = null;
    
    public FrameCursor(final AnimatedImage frames)
    {
        this.frames = frames;
    }
    
    public FrameCursor(final BitmapHolder src)
    {
        frames = new AnimatedImage(src);
    }
    
    public static FrameCursor scaleTo(final FrameCursor cursor, final int width, final int height)
    {
        if (cursor != null && cursor.frames != null)
        {
            // The scaled cursor starts again at frame 0 with its own fresh deadline.
            return new FrameCursor(AnimatedImage.scale(cursor.frames, width, height));
        }
        return null;
    }
    
    public static FrameCursor load(final File file)
    {
        return new FrameCursor(AnimatedImage.loadFromFile(file));
    }
    
    /**
     * 是否不包含任何图片
     * 
     * @param cursor 逐帧图片
     * @return 是否不包含任何图片
     */
    public static boolean isEmpty(final FrameCursor cursor)
    {
        if (cursor == null)
        {
            return true;
        }
        return AnimatedImage.isEmpty(cursor.frames);
    }
    
    /**
     * 是否包含有效的逐帧图片
     * 
     * @param cursor 逐帧图片
     * @return 是否包含有效的逐帧图片
     */
    public static boolean isValid(final FrameCursor cursor)
    {
        if (cursor == null)
        {
            return false;
        }
        return AnimatedImage.isAnimated(cursor.frames);
    }
    
    /**
     * 回收逐帧图片
     */
    public static void release(final FrameCursor cursor)
    {
        if (cursor != null && cursor.frames != null)
        {
            // frames is nulled after recycling, so a second release does nothing and currentFrame
            // then returns null.
            AnimatedImage.recycleFrames(cursor.frames);
            cursor.frames = null;
        }
    }
    
    /**
     * 获取当前图片
     * 
     * @return 当前图片
     */
    public final BitmapHolder currentFrame()
    {
        BitmapHolder frame = null;
        
        if (frames != null && frames.frames != null)
        {
            // An out-of-range index is reset to 0 in the field itself; with an empty frame array
            // null is returned.
            if (index < 0 || index > frames.frames.length - 1)
            {
                index = 0;
            }
            if (index < frames.frames.length)
            {
                frame = frames.frames[index];
            }
        }
        return frame;
    }
}

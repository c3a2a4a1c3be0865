/*
 * One image or emoticon as plain public fields: source file, name, caption and hint, normal and
 * hover frame sequences, drawing offset, hot point and original size; the only behaviour is
 * releasing both sequences.
 */
package com.tt365.util;

import java.io.File;

public final class ImageInfo
{
    /**
     * 过程变量：原始图片/表情未处理过的文件
     */
    public File file = null;
    /**
     * 图像文件名
     */
    public String fileName = null;
    /**
     * 标识文字
     */
    public String caption = "";
    /**
     * 图片提示文字
     */
    public String hint = "";
    /**
     * 保存图片数据的序列
     */
    public AnimatedImage frames = null;
    /**
     * 保存鼠标移过高亮显示图片数据的序列
     */
    public AnimatedImage hoverFrames = null;
    /**
     * 当前绘制的每帧图像相对位移X
     */
    public short offsetX = 0;
    /**
     * 当前绘制的每帧图像相对位移Y
     */
    public short offsetY = 0;
    /**
     * 标注的热键点X坐标，从位移后的左上角计算
     */
    public short hotX = 0;
    /**
     * 标注的热键点Y坐标，从位移后的左上角计算
     */
    public short hotY = 0;
    /**
     * 图片的原始宽
     */
    public int width = 0;
    /**
     * 图片的原始高
     */
    public int height = 0;
    
    /**
     * 回收
     */
    public static void releaseFrames(final ImageInfo info)
    {
        if (info != null)
        {
            // Hover frames are recycled before the normal ones; a null info is ignored.
            AnimatedImage.recycleFrames(info.hoverFrames);
            AnimatedImage.recycleFrames(info.frames);
        }
    }
}

/*
 * Describes how text is drawn: colors, a font name, bold and italic flags, plus a Paint and line
 * metrics that initPaint builds from them. copyFrom transfers all fields from one style to
 * another.
 */
package com.tt365.game4;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.tt365.util.ArgbColor;

/**
 * 文本的显示风格
 */
public final class TextStyle
{
	/** 字体颜色 */
	public ArgbColor   textColor;
    /** 背景颜色 */
	public ArgbColor   bgColor;

	/** 字体名称 */
	public String fontName;

	/** 是否粗体 */
	public byte   bold;
	/** 是否斜体 */
	public byte   italic;

	/** 字体对象 */
	public Paint      paint;

	/** 行高 */
	public int      lineHeight;
	/** 基线位置 */
	public int      baseline;
    /** 基线以下的高度 */
    public int      descent;

	/**
	 * 构造函数
	 */
	public TextStyle()
	{
		super();		//调用父类的构造函数

		//初始化成员
		this.textColor = new ArgbColor(192, 0, 0);
		this.bgColor = new ArgbColor(255, 255, 255);
		this.fontName = "serif";
		this.bold = 0;
		this.italic = 0;

		// paint and the three metrics stay empty until initPaint runs.
		this.paint = null;
		this.lineHeight = 0;
		this.baseline = 0;
		this.descent = 0;
	}

	/**
	 * 初始化字体对象
	 *
	 * @param ts 文本风格数据结构
	 * @param size 字体大小
	 */
	public static void initPaint(TextStyle ts, int size)
	{	
        Paint pt = new Paint();
        pt.setTextSize(size);
        // Bold and italic are applied as fake bold and a skew on a normal typeface, not as
        // separate font styles.
        Typeface tf = Typeface.create(ts.fontName, Typeface.NORMAL);
        pt.setTypeface(tf);
        if (ts.bold > 0)
            pt.setFakeBoldText(true);
        else pt.setFakeBoldText(false);
        if (ts.italic > 0)
			pt.setTextSkewX(-0.5f);	//是否倾斜字体
        
        Paint.FontMetrics fontm = pt.getFontMetrics();
        
        // Ascent is negative. With an ascent of -18.5 and a descent of 4.2, the line height is
        // ceil(22.7) = 23, the baseline is (int)18.5 + 1 = 19, and descent is 4.
        int height = (int)Math.ceil(fontm.descent - fontm.ascent);
        
        int nb = (int)-fontm.ascent+1;
        
        int dc = (int)fontm.descent;
        
		ts.paint = pt;
		ts.lineHeight = height;
		ts.baseline = nb;
		ts.descent = dc;
	}

	
	/**
	 * 文本风格数据结构复制
	 *
	 * @param src 源数据
	 * @param dst 目标数据
	 */
	public static void copyFrom(TextStyle src, TextStyle dst)
	{
		if ((src == null) || (dst == null)) return;

		// References are copied, so both styles then share the same color and Paint objects.
		dst.textColor = src.textColor;
		dst.bgColor = src.bgColor;
		dst.fontName = src.fontName;
		dst.bold = src.bold;
		dst.italic = src.italic;

		dst.paint = src.paint;
		dst.lineHeight = src.lineHeight;
		dst.baseline = src.baseline;
		dst.descent = src.descent;
	}
}

/*
 * Bundles the settings used to draw a block of text: colors, font family and style bytes,
 * alignment, an Android Paint, position and line spacing.
 */
package com.tt365.chess2;

import android.graphics.Paint;

import com.tt365.util.ArgbColor;

public final class TextStyle
{
	public ArgbColor accentColor=new ArgbColor(0xc0, 0x00, 0x00);
	public ArgbColor backgroundColor=new ArgbColor(0xff, 0xff, 0xff);
	
	public String fontFamily="serif";
	public byte fontStyle=0;
	
	public byte textAlign=0;
	public Paint paint=null;
	
	public int left=0;
	public int top=0;
	public int lineSpacing=0;	
	
	/**
	 * Copies every field from src to dst and does nothing if either is null; colors and Paint end
	 * up shared by reference, not duplicated.
	 */
	public static void copyStyle(TextStyle src, TextStyle dst)
	{
		if (src!=null && dst!=null)
		{
			dst.accentColor=src.accentColor;
			dst.backgroundColor=src.backgroundColor;
			dst.fontFamily=src.fontFamily;
			dst.fontStyle=src.fontStyle;
			dst.textAlign=src.textAlign;
			dst.paint=src.paint;
			dst.left=src.left;
			dst.top=src.top;
			dst.lineSpacing=src.lineSpacing;
		}
	}

}

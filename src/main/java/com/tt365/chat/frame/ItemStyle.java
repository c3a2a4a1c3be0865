/*
 * Plain mutable record of one item's geometry, scroll and selection position, padding, colours,
 * timing and visibility. It has no behaviour of its own, and callers read and write every field
 * directly.
 */
package com.tt365.chat.frame;

import com.tt365.ChatLayout;
import com.tt365.util.ArgbColor;
import com.tt365.util.Frame;

public final class ItemStyle
{
    public Frame  bounds=new Frame();
    public int scrollX=0,scrollY=0;
    
    public int   selectedIndex=-1;
    /** Element index of the caret. */
    public int   lastIndex=0;
    public int   state=0,mode=0,option=0;
    
    public int paddingX=10,paddingY=10,iconSize=ChatLayout.lineHeight;
    
    public boolean enabled=false;
    
    public ArgbColor borderColor=new ArgbColor(0,0,255);
    public ArgbColor fillColor=new ArgbColor(255,255,255);
    
    public long  durationMs=1000L;
    
    public boolean visible=false;
}

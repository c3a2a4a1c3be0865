package com.tt365.chat.frame;

import com.tt365.ChatLayout;
import com.tt365.util.ArgbColor;
import com.tt365.util.Rect2;

public final class ItemStyle
{
    public Rect2  bounds=new Rect2();
    public int scrollX=0,scrollY=0;
    
    public int   selectedIndex=-1;
    
    /**
     * iconSize copies ChatLayout.lineHeight at construction and does not follow later layout
     * changes.
     */
    public int paddingX=10,paddingY=10,iconSize=ChatLayout.lineHeight;
    
    public boolean enabled=false;
    
    public ArgbColor borderColor=new ArgbColor(0,0,255);
    public ArgbColor fillColor=new ArgbColor(255,255,255);
    
    public long  durationMs=1000L;
    
    public boolean visible=false;
}

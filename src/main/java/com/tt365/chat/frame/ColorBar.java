/*
 * Draws a horizontal bar of icon buttons from ChatFrame.menuIcons and acts as a ValueHolder for
 * the shared chat font's text or background colour. redraw locks only the bar's rectangle on
 * TT365.surfaceView, paints it through drawPanel and posts it. drawPanel also recomputes each
 * button's HitBox, so hit boxes match the screen only after a draw. getValue and setValue work on
 * TT365.chatFont.foreColor or backColor, whichever target selects.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.ValueHolder;
import com.tt365.storage.ChatFontStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.FontTable;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

public final class ColorBar implements ValueHolder
{
    public int     mode=0;
    
    /**
     * When there is no surface view, or the host is not ready, it returns without drawing. While
     * frameCounter is below both minFrames and maxFrames, or stage is under 3, it calls isReady2()
     * on the surface view instead of drawing.
     */
    public final void redraw()
    {
        try
        {
            if (TT365.surfaceView==null)
                return;
            
             if (!host.isReady())
                 return;
            
            if ((TT365.surfaceView.frameCounter<TT365.surfaceView.maxFrames)
                 &&(TT365.surfaceView.frameCounter<TT365.surfaceView.minFrames))
             {
                 TT365.surfaceView.isReady2();
                 return;
             }
             
             if (TT365.surfaceView.stage<3)
             {
                 TT365.surfaceView.isReady2();
                 return;
             }   

             
             // bFlag is set only after lockCanvas has returned a canvas and before drawPanel runs,
             // so unlockCanvasAndPost is called for exactly the canvas that was locked.
             boolean bFlag=false;
             Canvas canvas = null;
             try
             {
               canvas = TT365.surfaceView.holder.lockCanvas(
                    new Rect(bounds.left,bounds.top,
                             bounds.left+bounds.width,bounds.top+bounds.height));

               if (canvas!=null)
               {
                 bFlag=true;
                 drawPanel(canvas);
               }
             }
             catch(Throwable th)
             {
             }
             
             if (bFlag)
             {
                try
                {
                  TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                }
                catch(Throwable th)
                {
                }
             }
           }
           catch(Throwable th)
           {
           }
    }
    
    public ChatFrame  host=null;
    
    /**
     * While chatFontLoaded is false, the shared chatFont takes its size and ascent from
     * ChatLayout.textSize, and the flag stops later panels from resetting it. Menu icons are
     * loaded the first time they are needed, and every HitBox slot is created here so that
     * drawPanel can write into it.
     */
    public ColorBar(ChatFrame p,int aa)
    {
        host=p;
        mode=aa;
        if (!TT365.chatFontLoaded)
          {
              TT365.chatFont.fontSize=ChatLayout.textSize;
              TT365.chatFont.ascentOffset=ChatLayout.textSize;
              TT365.chatFontLoaded=true;
          }//if
        
        toggleWidth=ChatLayout.lineHeightBelow1/2;
        toggleHeight=toggleWidth*2/3;
        if (ChatFrame.menuIcons[0]==null)
            ChatFrame.loadMenuIcons();
        
         for(int i=0;i<buttons.length;buttons[i++]=new HitBox())
             ;
    }
    
    public Frame  bounds=new Frame();
    public final void drawPanel(Canvas c)
    {
        try
        {
            c.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);
            Paint p=ChatLayout.getPaintBelow1();
            p.setARGB(255,210,221,240);
    
            c.drawRect(bounds.left,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height,p);
        
            // Buttons are 1.5 line heights wide and high, e.g. 60 px for lineHeight 40.
            int buttonWidth=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
        
            int toolbarHeight=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
        
            int x0=bounds.left,w0;
            
            // The icon is 2 px smaller than lineHeightBelow1, with an 18 px floor: 30 gives 28,
            // and 15 gives 18.
            int nIcoSize=ChatLayout.lineHeightBelow1-2;
            if (nIcoSize<18)
               nIcoSize=18;
                
            // The gap is the spare width after seven buttons, split into eight parts and clamped
            // to 0..lineHeight/2. For width 800 and buttonWidth 60, (800-420)/8 = 47, which is cut
            // to 20 when lineHeight is 40.
            w0=(bounds.left+bounds.width-x0-buttonWidth*7)/8;
                 
            if (w0<0) 
                w0=0;
            if (w0>ChatLayout.lineHeight/2) 
                w0=ChatLayout.lineHeight/2;
                
                 
            for(int index=0;index<ChatFrame.menuIcons.length;index++)
            {
                  buttons[index].width=buttonWidth;
                  buttons[index].height=toolbarHeight;
              
                  buttons[index].left=x0;
                  // Buttons are centred vertically, so an 80 px bar with 60 px buttons puts them
                  // 10 px below its top.
                  buttons[index].top=bounds.top+(bounds.height-toolbarHeight)/2;
                     
                      // a negative width hides the button from hit tests
                      if ((index==ChatFrame.menuIcons.length-2)
                              &&(host.chatType==4))
                           buttons[index].width=-100;
                      else if ((host.chatType==1)
                              &&((index==1)||(index==5)))   
                           buttons[index].width=-100;
                      else
                      {
                          // This centres the icon in its button: a 60 px button with a 28 px icon
                          // leaves 16 px on each side.
                          int x1=x0+(buttonWidth-nIcoSize)/2;
                          int y1=bounds.top+(bounds.height-nIcoSize)/2;
                     
                          if (selected==index)
                          {
                                 p.setARGB(255,0,0,255);
                                 c.drawRect(buttons[index].left,
                                            buttons[index].top,
                                            buttons[index].left+buttons[index].width,
                                            buttons[index].top+buttons[index].height,p);   
                            }//if
                            
                            ChatFrame.menuIcons[index].drawable.setBounds(x1,y1,x1+nIcoSize,y1+nIcoSize);
                            ChatFrame.menuIcons[index].drawable.draw(c);
   
                            // x0 moves only for drawn buttons, so a hidden button leaves no hole
                            // and the buttons after it shift left.
                            x0+=buttonWidth+w0;
                      }//else
                 }//for
       }
       catch(Throwable th)
       {
           th.printStackTrace();
       }
    }
    
    public HitBox[]  buttons=new HitBox[7];
    /**
     * Index of the button drawn with a blue background; -1 highlights none.
     */
    public int     selected=-1;
    public int     padding=4;
    public int     gap=6;
   
    public int     toggleWidth=14*3/2;
    public int     toggleHeight=14;
          
    // 0: text colour, 1: background colour
    public int    target=0;
          
    public boolean    pressed=false;
    public int     downX=0,downY=0;
    public boolean    dragged=false,armed=false;
  
  /**
   * Returns the colour that target selects, as a packed ARGB int.
   */
  @Override
  public final int getValue()
  {
      return target==0?TT365.chatFont.foreColor.getArgb():TT365.chatFont.backColor.getArgb();
  }

  /**
   * Wraps the int in an ArgbColor and replaces the colour that target selects. It then redraws the
   * bar, clamps the font through FontTable and saves it with ChatFontStore.
   */
  @Override
  public final void setValue(int value)
  {
             ArgbColor argbColor=new ArgbColor(value,false);
          if (target==0)  
                   TT365.chatFont.foreColor=argbColor;
             else
                   TT365.chatFont.backColor=argbColor;
             redraw();
             
             FontTable.clampFont(TT365.chatFont);
             ChatFontStore.saveChatFont();
    }
}

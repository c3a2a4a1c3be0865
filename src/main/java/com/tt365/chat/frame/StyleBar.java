/*
 * Font-style toolbar bound to the shared TT365.chatFont. It holds a font-name box (button 0), a
 * font-size box (button 1), and icon buttons 2 to 6 for bold, italic, underline, text colour and
 * background colour. drawPanel lays out and paints all seven HitBoxes, so their positions are
 * valid only after a draw. Input runs onPress, an optional onDrag, then onRelease: a press selects
 * and highlights a button, a long enough drag on an icon shows its name in a popup, and a release
 * on the same button acts. Colour buttons register this object as the view's colour source, and a
 * later setValue stores the colour, saves the font and confirms to the host.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ValueHolder;
import com.tt365.browser.HtmlEdit;
import com.tt365.browser.HtmlEditView;
import com.tt365.storage.ChatFontStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.FontTable;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;

public final class StyleBar implements ValueHolder
{
    public int     mode=0;
    /**
     * Draws only when a surface view exists, frameCounter has reached minFrames or maxFrames, and
     * stage is at least 3. In every other case it calls isReady2() on the surface view. Only the
     * bar's rectangle is locked.
     */
    public final void redraw()
    {
        try
        {
          if (TT365.surfaceView==null)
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

             
             // bFlag becomes true only after lockCanvas has returned a canvas, so
             // unlockCanvasAndPost is never called after a failed lock.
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
    
    public PanelListener  host=null;
    
    /**
     * While chatFontLoaded is false, the shared chatFont size comes from ChatLayout.textSize
     * clamped to minSpacing..maxSpacing. For example, textSize 12 with minSpacing 14 gives 14.
     * Setting the flag stops later constructions from resetting the size.
     */
    public StyleBar(PanelListener p,int aa)
    {
        host=p;
        mode=aa;
        if (!TT365.chatFontLoaded)
          {
              TT365.chatFont.fontSize=ChatLayout.textSize;
              TT365.chatFont.ascentOffset=ChatLayout.textSize;
              TT365.chatFontLoaded=true;
              
              if (TT365.chatFont.fontSize<ChatLayout.minSpacing)
                      TT365.chatFont.fontSize=ChatLayout.minSpacing;
               else if (TT365.chatFont.fontSize>ChatLayout.maxSpacing)
                      TT365.chatFont.fontSize=ChatLayout.maxSpacing;
          }//if
        
        // Arrow size tracks the line height: lineHeightBelow1 30 gives a 15 by 10 arrow.
        toggleWidth=ChatLayout.lineHeightBelow1/2;
        toggleHeight=toggleWidth*2/3;
        if (ChatFrame.formatIcons[0]==null)
            ChatFrame.loadFormatIcons();
        
         // Creates all seven HitBox slots, which drawPanel fills in.
         for(int i=0;i<buttons.length;buttons[i++]=new HitBox())
             ;
    }
    
    public Frame  bounds=new Frame();
    /**
     * Stores the new rectangle without redrawing; identical values return early and change
     * nothing.
     */
    public final void setBounds(int x0,int y0,int w0,int h0)
    {
        if ((bounds.left==x0)
             &&(bounds.top==y0)
             &&(bounds.width==w0)
             &&(bounds.height==h0))
             return;
         
         bounds.left=x0;
         bounds.top=y0;
         bounds.width=w0;
         bounds.height=h0;
       
    }
    public final void drawPanel(Canvas c)
    {
        try
        {
            // A REPLACE with the full screen widens the clip past the locked rectangle, so frames
            // drawn just outside the bar are not cut.
            c.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);
            Paint p=ChatLayout.getPaintBelow1();
            p.setARGB(255,210,221,240);
    
            c.drawRect(bounds.left,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height,p);
        
            // Icon buttons are 1.5 line heights wide and high, e.g. 60 by 60 for lineHeight 40.
            int buttonWidth=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
        
            int toolbarHeight=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
        
            int x0=bounds.left+padding,y0,w0,h0;
            
            buttons[0].left=x0;
            // The font-name box width is what remains after six button widths and half a small
            // line height, clamped to 2..5 small line heights. For width 800, buttonWidth 60 and
            // lineHeightBelow1 30: 800-360-15 = 425, which is cut to 150.
            w0=bounds.width-buttonWidth*5-ChatLayout.lineHeightBelow1/2-buttonWidth;
      
            if (w0<2*ChatLayout.lineHeightBelow1) 
                w0=2*ChatLayout.lineHeightBelow1; 
            if (w0>5*ChatLayout.lineHeightBelow1) 
                w0=5*ChatLayout.lineHeightBelow1;
            
            buttons[0].width=w0;
       
            h0=toolbarHeight;
            buttons[0].height=h0;
            buttons[0].top=bounds.top+(bounds.height-buttons[0].height)/2;
          
          p.setARGB(255,255,255,255);
          c.drawRect(buttons[0].left,buttons[0].top,buttons[0].left+buttons[0].width,buttons[0].top+buttons[0].height,p);
          p.setARGB(255,0,0,0);
          // The baseline centres one small text line in the box: the box top, plus half the spare
          // height, plus ascentBelow1.
          c.drawText(TT365.chatFont.fontName,buttons[0].left+5
            ,buttons[0].top+(buttons[0].height-ChatLayout.lineHeightBelow1)/2
                            +ChatLayout.ascentBelow1,p);
       
          // The drop-down arrow is drawn pressed while this box is selected. With toggleWidth 15,
          // it starts 10 px left of the box's right edge.
          TT365.drawArrow(c,buttons[0].left+buttons[0].width-toggleWidth+toggleWidth/2-2,buttons[0].top+(buttons[0].height-toggleHeight)/2,toggleWidth,toggleHeight,(selected==0),1);
            
          // The frame around the box is red while selected and light cyan otherwise.
          if (selected==0)
                  p.setARGB(255,255,0,0);
           else   
                  p.setARGB(255,96,224,224);
            // The frame reaches getColumnCount() pixels outside the button on every side, e.g. 4
            // px when the count is 4.
            int nMargin1=(TT365.getColumnCount()+1);
            int x1=buttons[0].left-(nMargin1-1),y1=buttons[0].top-(nMargin1-1),w1=buttons[0].width+(nMargin1-1)*2,h1=buttons[0].height+(nMargin1-1)*2;
                
            // keep the frame inside the bar
            if (y1<bounds.top)
            {
               // The margin shrinks to the space between the button and the bar top, still equal
               // on all sides. A button 2 px below the bar top gets a 2 px margin.
               y1=bounds.top;
               x1=buttons[0].left-(buttons[0].top-bounds.top);
               w1=buttons[0].width+(buttons[0].top-bounds.top)*2;
               h1=(buttons[0].top-bounds.top)*2+buttons[0].height;
            }//if
                
            TT365.drawFrame(c,p,x1,y1,x1+w1,y1+h1,nMargin1);
             
        
          // The size box starts 2 px right of the name box. Its width for lineHeight 40 and
          // lineHeightBelow1 30 is 40+13+15 = 68.
          buttons[1].left=buttons[0].left+buttons[0].width+2;
          buttons[1].width=ChatLayout.lineHeight+ChatLayout.lineHeight/3+ChatLayout.lineHeightBelow1/2;
          buttons[1].height=h0;
          buttons[1].top=bounds.top+(bounds.height-buttons[1].height)/2;
            
          p.setARGB(255,255,255,255);
          c.drawRect(buttons[1].left,buttons[1].top,buttons[1].left+buttons[1].width,buttons[1].top+buttons[1].height,p);
          p.setARGB(255,0,0,0);
          // Shows the font size as a number. Its arrow, frame colour and margin follow the same
          // rules as the name box.
          c.drawText(""+TT365.chatFont.fontSize,buttons[1].left+5,
                          buttons[1].top+(buttons[1].height-ChatLayout.lineHeightBelow1)/2
                        +ChatLayout.ascentBelow1,p);
        
          TT365.drawArrow(c,buttons[1].left+buttons[1].width-toggleWidth+toggleWidth/2-2,buttons[1].top+(buttons[1].height-toggleHeight)/2,toggleWidth,toggleHeight,(selected==1),1);
          if (selected==1)
                  p.setARGB(255,255,0,0);
           else
                 p.setARGB(255,96,224,224);
           x1=buttons[1].left-(nMargin1-1);
           y1=buttons[1].top-(nMargin1-1);
           w1=buttons[1].width+(nMargin1-1)*2;
           h1=buttons[1].height+(nMargin1-1)*2;
                
           if (y1<bounds.top)
           {
              y1=bounds.top;
              x1=buttons[1].left-(buttons[1].top-bounds.top);
              w1=buttons[1].width+(buttons[1].top-bounds.top)*2;
              h1=(buttons[1].top-bounds.top)*2+buttons[1].height;
           }//if
                
           TT365.drawFrame(c,p,x1,y1,x1+w1,y1+h1,nMargin1);
           
           // Icon buttons start one gap plus 2 px after the size box.
           x0=buttons[1].left+buttons[1].width+gap+2;
           int nIcoSize=ChatLayout.lineHeightBelow1-2;
                 if (nIcoSize<18)
                    nIcoSize=18;
                 
                 // The spare width after five icon buttons is split five ways and clamped to
                 // 0..lineHeight/2 to give the gap between icons.
                 w0=(bounds.left+bounds.width-x0-buttonWidth*5)/5;
                 
                 if (w0<0) w0=0;
                 if (w0>ChatLayout.lineHeight/2) w0=ChatLayout.lineHeight/2;
                 
                 // one slot more than icons: the last icon serves both the text and the background colour
                 for(int index=0;index<=ChatFrame.formatIcons.length;index++)
                 {
                     // With four icons, slots 0..4 use buttons 2..6 and icons 0, 1, 2, 3, 3.
                     // Because buttons has seven entries, formatIcons can hold at most four.
                     int index1=index;
                     if (index==ChatFrame.formatIcons.length)
                         index1--;
                     
                     buttons[index+2].width=buttonWidth;
                     buttons[index+2].height=toolbarHeight;
                     buttons[index+2].left=x0;
                     buttons[index+2].top=bounds.top+(bounds.height-toolbarHeight)/2;
                     
                     int iconX=x0+(buttonWidth-nIcoSize)/2;
                     y0=bounds.top+(bounds.height-nIcoSize)/2;
                     
                     // A selected button gets a full blue background, which replaces the yellow
                     // on-state square of bold, italic or underline while it is pressed.
                     if (selected==index+2)
                     {
                         p.setARGB(255,0,0,255);
                         c.drawRect(buttons[index+2].left,
                                        buttons[index+2].top,
                                    buttons[index+2].left+buttons[index+2].width,
                                    buttons[index+2].top+buttons[index+2].height,p);   
                     }//if
                     else if (index==0)
                     {
                        // When bold is on, a yellow square 3 px larger than the icon on each side
                        // marks it.
                        if (TT365.chatFont.bold>0)
                        {
                            p.setARGB(255,0xe0,0xe0,0x00);
                            c.drawRect(iconX-3,y0-3,iconX+nIcoSize+3,y0+nIcoSize+3,p);
                        }
                     }//if
                     else if (index==1)
                     {
                        if (TT365.chatFont.italic>0)
                        {
                            p.setARGB(255,0xe0,0xe0,0x00);
                            c.drawRect(iconX-3,y0-3,iconX+nIcoSize+3,y0+nIcoSize+3,p);
                        }
                     }//if1
                     else if ((index==2)&&(TT365.chatFont.underline>0))
                     {
                        p.setARGB(255,0xe0,0xe0,0x00);
                        c.drawRect(iconX-3,y0-3,iconX+nIcoSize+3,y0+nIcoSize+3,p);
                     }//if2
                                            
                     // The two colour slots fill the icon area with the current text or background
                     // colour first, so the icon is painted over a swatch of that colour.
                     if (index>=ChatFrame.formatIcons.length-1)
                     {    
                          if (index==ChatFrame.formatIcons.length-1)
                             p.setColor(TT365.chatFont.foreColor.getArgb());
                           else
                             p.setColor(TT365.chatFont.backColor.getArgb());
                           c.drawRect(iconX,y0,iconX+nIcoSize,y0+nIcoSize,p);
                     }//if
                     ChatFrame.formatIcons[index1].drawable.setBounds(iconX,y0,iconX+nIcoSize,y0+nIcoSize);
                     ChatFrame.formatIcons[index1].drawable.draw(c);
                     x0+=buttonWidth+w0;
          }//for
       }
       catch(Throwable th)
       {
           th.printStackTrace();
       }
    }
        
    public HitBox[]  buttons=new HitBox[7];
    public int     selected=-1;
    public int     padding=4;
    public int     gap=6;
   
    public int     toggleWidth=14*3/2;
    public int     toggleHeight=14;
          
    // 0: text colour, 1: background colour
    public int    target=0;
    public boolean    pressed=false;
          
     /**
      * Starts a press by clearing the drag state and taking the first button whose box holds the
      * point; if none does, it returns with nothing changed. Only icon buttons (index above 1)
      * record the down point and arm dragging. The hit button becomes selected and is redrawn
      * highlighted.
      */
     public final void onPress(int x, int y)
     {
        try
        {
                 pressed=true;
                 dragged=false;
                 armed=false;
          
              int offset=-1;
              for(int i=0;i<buttons.length;i++)
              {
                 if (buttons[i].contains(x,y))
                     {
                        offset=i;
                        break;
                     }
              }//for
              
              if ((offset<0)||(offset>=buttons.length))
                return;
              
              if (offset>1)
              {
                  downX=x;
                  downY=y;
                  armed=true;
              }
              selected=offset;
              redraw();
        }
        catch(Throwable th)
        {
            th.printStackTrace();
        }
   }
       
   public int     downX=0,downY=0;
   public boolean    dragged=false,armed=false;
   /**
    * Acts once per armed press. Movement is the larger of |dx| and |dy|. Once it exceeds a third
    * of an icon button's width, the selected button's name pops up; a 60 px button needs more than
    * 20 px.
    */
   public final void onDrag(int x, int y)
  {
    if (armed==false)
       return;
    
      if (dragged)
         return;

           int dx = x-downX,dy=y-downY;
           
           if (dx<0)
               dx=0-dx;
           
           if (dy<0)
               dy=0-dy;
            
            dx=(dx>=dy ? dx:dy);
            if (dx>buttons[2].width/3)
            {
                  dragged=true;
                  String text="";
                  int index=0;
                  if (selected==2)
                  {
                      text="字体加粗";
                      index=2;
                  }//if1
                  else if (selected==3)
                  {
                      text="字体倾斜";
                          index=3;
                  }//if2
                  else if (selected==4)
                  {
                      text="字体下划线";
                     index=4;
                  }//if3
                  else if (selected==5)
                  {
                     text="文字前景颜色";
                     index=5;
                  }//if4
                  else if (selected==6)
                  {
                      text="文字背景颜色";
                      index=6;
                  }//if5
                  
                     
                  // The popup is one and a half small line heights tall, as wide as its text plus
                  // one small line height, and sits 3 px above the bar.
                  Paint p=ChatLayout.getPaintBelow2();
                
                  int nHeight=ChatLayout.lineHeightBelow2+ChatLayout.lineHeightBelow2/2;
                  int nWidth=(int)p.measureText(text)
                           +ChatLayout.lineHeightBelow2;
                  
                  int y1=bounds.top-nHeight-3;
                  // The popup is centred over the button, then pushed inside the bar: the right
                  // edge is checked first and the left edge last, so a popup wider than the bar
                  // starts at bounds.left. With a bar spanning 0..800, a 100 px popup over a
                  // button centred at 780 starts at 699.
                  int x1=buttons[index].left+buttons[index].width/2-nWidth/2;
                  if (x1+nWidth>bounds.left+bounds.width-1)
                        x1=bounds.left+bounds.width-1-nWidth;
           
                    if (x1<bounds.left)
                        x1=bounds.left;
      
                    host.showPopup(text,x1,y1,nWidth,nHeight,true);
            }//if
  }

  /**
   * Returns the colour that setValue would replace, as an ARGB int.
   */
  @Override
  public final int getValue()
  {
      return target==0?TT365.chatFont.foreColor.getArgb():TT365.chatFont.backColor.getArgb();
   }

          
   /**
    * Ends a press. The highlight is cleared before any redraw. A button acts only if the release
    * lands on the button that was pressed and no ChatFrame.activePanel is open; otherwise the bar
    * is just redrawn.
    */
   public final void onRelease(int x, int y)
   {
       try
       {
                pressed=false;
          
              int last=selected;
              selected=-1;
          
              int offset=-1;
              for(int i=0;i<buttons.length;i++)
              {
                 if (buttons[i].contains(x,y))
                 {
                        offset=i;
                        break;
                     }
              }//for
              
              if (last!=-1)
              {
                 if ((ChatFrame.activePanel==null)&&(offset==last))
                 {
                     // The name box and the size box redraw first, then hand control to
                     // host.onBack() and host.onClose().
                     if (offset==0)
                     {
                          redraw();
                            host.onBack();
                          return;
                     }//if
                     else if (offset==1)
                     {
                          redraw();
                            host.onClose();
                          return;
                     }//if1
                     else if (offset==2)
                            {
                             // Style flags toggle between 0 and 1, and any nonzero value turns the
                             // flag off. The host is confirmed, and control falls through to
                             // redraw and save.
                             if (TT365.chatFont.bold==0)
                                    TT365.chatFont.bold=1;
                             else TT365.chatFont.bold=0;
                             host.confirm(true);
                            }
                            else if (offset==3)
                            {
                             if (TT365.chatFont.italic==0)
                                    TT365.chatFont.italic=1;
                            else TT365.chatFont.italic=0;
                             host.confirm(true);
                            }
                            else if (offset==4)
                            {
                             if (TT365.chatFont.underline==0)
                                    TT365.chatFont.underline=1;
                            else TT365.chatFont.underline=0;
                             host.confirm(true);
                            }
                            else if ((offset==5)||(offset==6))
                            {
                              redraw();
                              // target becomes 0 for button 5 and 1 for button 6. This bar is
                              // registered as the colour source on whichever view is current, and
                              // saving is left to setValue.
                              target=offset-5;
                              if (TT365.surfaceView==TT365.mainView)
                                TT365View.colorSource=this;
                              else if (TT365.surfaceView==HtmlEdit.editView)
                                  HtmlEditView.colorProvider=this;
                              
                              TT365.surfaceView.log("TT_ColorPDia");
                              return;
                             }//if7
                            
                            // Reached after a style toggle: repaints the bar and saves the font.
                            redraw();
                            ChatFontStore.saveChatFont();
                      }//if
                      else
                         redraw();
           }//if
       }
       catch(Throwable th)
       {
           th.printStackTrace();
       }
   }
          
    /**
     * Stores the picked colour into the slot that target chose, clamps and saves the font, then
     * confirms to the host.
     */
    @Override
    public final void setValue(int value)
    {
             ArgbColor argbColor=new ArgbColor(value,false);
          if (target==0)  
                   TT365.chatFont.foreColor=argbColor;
             else
                   TT365.chatFont.backColor=argbColor;
             
             FontTable.clampFont(TT365.chatFont);
             ChatFontStore.saveChatFont();
             host.confirm(true);
    }
}

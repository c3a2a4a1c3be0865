/*
 * A panel for writing a short news post for a group and publishing it. It draws a header, the
 * group's icon, ID and title, a five-line text box and publish and cancel buttons. Touch input
 * runs through onPress then onRelease. Tapping the box opens the app's input field with this panel
 * as keyboard callback. tick or the next press closes that field and copies its text into the
 * static draft. Publishing packs the user name, group ID and trimmed draft into a type-91
 * DataBlock for ChatManager. The draft and the text-box hit area are static, so every panel shares
 * them, and the hit area is valid only after a draw.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.TT365;
import com.tt365.Tickable;
import com.tt365.TreeNode;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.TextWrapper;

public final class GroupNewsPanel implements Tickable
{
 public int buttonStyle;
 public TreeNode group;
 public com.tt365.util.Frame bounds;
 public CellView publishButton;
 public CellView cancelButton;
 /**
  * Shared by every panel instance. It holds the typed post text, and it is also what the text box
  * draws and what publishing sends.
  */
 public static String draft;
 /**
  * -1 means nothing is pressed and 0 means the text box is pressed. draw outlines the box in
  * yellow while the value is 0.
  */
 public int pressedField;
 public int contentHeight;
 public boolean needsLayout;
 /**
  * The scrollbar uses the negation of this value as the pixel offset into the content.
  */
 public int scrollOffset;
 public int headerHeight;
 /**
  * Starts at 40 and is overwritten by each draw. The scrollbar check therefore uses the value from
  * the previous draw.
  */
 public int footerHeight;
 /**
  * Rebound on every draw to the text box rectangle. Press and release hit-tests read it.
  */
 public static HitBox newsList;
 public boolean pressing;
 
 public GroupNewsPanel(TreeNode group, int buttonStyle)
  {
   this.buttonStyle=0;
   this.group=null;
   this.bounds=new com.tt365.util.Frame();
   this.publishButton=null;
   this.cancelButton=null;
   this.pressedField=-1;
   this.scrollOffset=0;
   this.needsLayout=true;
   this.headerHeight=0;
   this.footerHeight=40;
   this.contentHeight=0;
   this.pressing=false;
   this.group=group;
   this.buttonStyle=buttonStyle;
   this.publishButton=new CellView("发布",buttonStyle);
   this.cancelButton=new CellView("取消",buttonStyle);
  }
 public static void reset()
  {
  }
 /**
  * The header is one small-font line tall plus 7 px. Clearing needsLayout stops draw from
  * repeating this work.
  */
 private void layoutHeader()
  {
   this.needsLayout=false;
   this.headerHeight=ChatLayout.lineHeightBelow1+7;
  }
 /**
  * A button's disabled flag is used here as its pressed state, and onRelease reads it back. Only
  * the first matching target is taken: publish, then cancel, then the text box.
  */
 public final void onPress(int x,int y)
  {
   this.pressing=true;
   // Any open input is closed first, so text typed so far lands in draft before this press is
   // handled.
   if (this.commitInput()) this.redraw();
   if (this.publishButton.containsPoint(x,y))
    {
     this.publishButton.disabled=true;
     this.publishButton.drawToSurface();
    }
   else if (this.cancelButton.containsPoint(x,y))
    {
     this.cancelButton.disabled=true;
     this.cancelButton.drawToSurface();
    }
   else if (GroupNewsPanel.newsList.contains(x,y))
    {
     this.pressedField=0;
     this.redraw();
    }
  }
 public final void onRelease(int x,int y)
  {
   this.pressing=false;
   // Only a release that follows a press on publish gets here. The cancel and text-box branches
   // are then skipped.
   if (this.publishButton.disabled)
    {
     this.publishButton.disabled=false;
     this.publishButton.drawToSurface();
     // The post is sent only if the finger is still over the button on release.
     if (this.publishButton.containsPoint(x,y))
      {
       boolean hadInput=this.commitInput();
       try
        {
         if (GroupNewsPanel.draft==null)
          {
           TT365.mainView.showDialog("请输入发布内容！",0,null);
           return;
          }
         // The trimmed text is stored back, so it is what gets sent and drawn afterwards.
         GroupNewsPanel.draft=GroupNewsPanel.draft.trim();
         if (GroupNewsPanel.draft.equals(""))
          {
           TT365.mainView.showDialog("请输入发布内容！",0,null);
           return;
          }
         // The limit counts UTF-16 chars of the trimmed text, so a 101-char post is rejected with
         // a dialog.
         if (GroupNewsPanel.draft.length()>100)
          {
           TT365.mainView.showDialog("最新动态太长！不能超过100个字符。",0,null);
           return;
          }
         if (hadInput) TT365.mainView.isReady2();
         // The payload is three length-prefixed UTF-8 fields packed back to back: name, group ID
         // and text. With encoded sizes of 6, 8 and 20 bytes, they sit at offsets 0, 6 and 14 of a
         // 34-byte array.
         DataBlock block=new DataBlock();
         block.type=91;
         byte nameBytes[]=ByteCodec.encodeUtf8Prefixed(TT365.currentName);
         byte groupBytes[]=ByteCodec.encodeUtf8Prefixed(this.group.ggPid);
         byte textBytes[]=ByteCodec.encodeUtf8Prefixed(GroupNewsPanel.draft);
         block.data=new byte[nameBytes.length+groupBytes.length+textBytes.length];
         System.arraycopy(nameBytes,0,block.data,0,nameBytes.length);
         int offset=0+nameBytes.length;
         System.arraycopy(groupBytes,0,block.data,offset,groupBytes.length);
         offset+=groupBytes.length;
         System.arraycopy(textBytes,0,block.data,offset,textBytes.length);
         ChatManager.sendMessage(block);
        }
       catch (Throwable error)
        {
         error.printStackTrace();
         // Any failure while encoding or sending is reported in a dialog with the exception text
         // and is not rethrown.
         TT365.mainView.showDialog("发布失败！原因："+"ex="+error.toString(),0,null);
        }
      }
    }
   else
    {
     if (this.cancelButton.disabled)
      {
       this.cancelButton.disabled=false;
       this.cancelButton.drawToSurface();
       if (this.cancelButton.containsPoint(x,y))
        {
         // Cancel clears the static window reference only when the release lands on the button.
         BackgroundScreen.groupNewsWindow=null;
         TT365.mainView.isReady2();
        }
      }
     // The highlight is cleared and redrawn before the input field opens, whether or not the
     // release is inside the box.
     if (this.pressedField!=-1)
      {
       int previous=this.pressedField;
       this.pressedField=-1;
       this.redraw();
       if (GroupNewsPanel.newsList.contains(x,y))
        {
         // Opening the field registers this panel as the keyboard callback. The "Y" event carries
         // the group-news input id, matching the "N" event closeInput posts.
         TT365.keyboardCallback=this;
         TT365.mainView.postEvent("TT_InputE","Y"+InputIds.groupNews);
         TT365.mainView.release();
        }
      }
    }
  }
 /**
  * It marks input as committed and pauses playback if the surface is playing. It returns true only
  * if an input field was open and got closed.
  */
 private boolean commitInput()
  {
   TT365.inputCommitted=true;
   if (TT365.surfaceView.playing) TT365.mainView.pause2();
   return GroupNewsPanel.closeInput();
  }
 // Takes the typed text from the open input field, if any, and closes it.
 private static boolean closeInput()
  {
   boolean closed=false;
   if (TT365.activeInputId>0)
    {
     // Text is copied only when the open field is the group-news one. Any other open field is just
     // closed.
     if (TT365.activeInputId==InputIds.groupNews) GroupNewsPanel.draft=TT365.inputField.getText().toString();
     TT365.keyboardCallback=null;
     TT365.mainView.postEvent("TT_InputE","N");
     closed=true;
    }
   return closed;
  }
 @Override
 public final void tick()
  {
   // Called each tick, it takes any open input's text into draft and closes the field.
   if (GroupNewsPanel.closeInput()) TT365.mainView.isReady2();
  }
 // The left edge is always kept at 0, whatever x is passed.
 public final void setBounds(int x,int y,int width,int height)
  {
   // Layout is redone only when a stored value changes. Passing the same rectangle twice costs
   // nothing.
   if (this.bounds.left!=0||this.bounds.top!=y||this.bounds.width!=width||this.bounds.height!=height)
    {
     this.bounds.left=0;
     this.bounds.top=y;
     this.bounds.width=width;
     this.bounds.height=height;
     this.layoutHeader();
    }
  }
 /**
  * Draws straight to the surface holder outside the normal frame path. Every exception is
  * swallowed, so a failed redraw leaves the old pixels.
  */
 private void redraw()
  {
   try
    {
     // Nothing is drawn until the surface's frame counter has reached one of its two thresholds.
     if (TT365.surfaceView!=null&&(TT365.surfaceView.frameCounter>=TT365.surfaceView.minFrames||TT365.surfaceView.frameCounter>=TT365.surfaceView.maxFrames))
      {
       // Before stage 3 the surface is asked to redraw as a whole instead of locking a region
       // here.
       if (TT365.surfaceView.stage<3) TT365.surfaceView.isReady2();
       else
        {
         Canvas canvas=null;
         boolean locked=false;
         try
          {
           // Only the panel's rectangle is locked, so the rest of the screen keeps its last frame.
           canvas=TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left,this.bounds.top,this.bounds.left+this.bounds.width,this.bounds.top+this.bounds.height));
           if (canvas!=null)
            {
             locked=true;
             this.draw(canvas);
            }
          }
         catch (Throwable ignored)
          {
          }
         // The canvas is posted only if the lock succeeded, because posting an unlocked canvas
         // would fail.
         if (locked)
          {
           try
            {
             TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
            }
           catch (Throwable ignored)
            {
            }
          }
        }
      }
    }
   catch (Throwable ignored)
    {
    }
  }
 public final void draw(Canvas canvas)
  {
   try
    {
     if (this.needsLayout) this.layoutHeader();
     // The REPLACE clip first widens the clip to the whole screen, then the INTERSECT confines
     // drawing to the panel.
     canvas.clipRect(0.0f,0.0f,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);
     Paint paint=ChatLayout.getSizePaint();
     Paint smallPaint=ChatLayout.getPaintBelow1();
     canvas.clipRect(this.bounds.left,this.bounds.top,this.bounds.left+this.bounds.width,this.bounds.top+this.bounds.height,Region.Op.INTERSECT);
     paint.setARGB(255,64,64,64);
     canvas.drawRoundRect(new RectF(this.bounds.left,this.bounds.top,this.bounds.left+this.bounds.width,this.bounds.top+this.bounds.height),3.0f,3.0f,paint);
     paint.setARGB(255,0,134,132);
     canvas.drawRect(this.bounds.left+1,this.bounds.top+1,this.bounds.left+this.bounds.width-1,this.bounds.top+this.headerHeight,paint);
     smallPaint.setARGB(255,0,0,0);
     canvas.drawText("发布群最新动态：",this.bounds.left+5,this.bounds.top+(this.headerHeight-ChatLayout.lineHeightBelow1)/2+ChatLayout.ascentBelow1+1,smallPaint);
     int x=this.bounds.left+10;
     int y=this.bounds.top+this.headerHeight+10;
     // A missing medium thumbnail is requested at size 60. Until a frame is available, and
     // whenever its bitmap is null, the default icon is drawn.
     if (this.group.thumbMedium==null) BookDetail.loadIcon(this.group,60);
     FrameCursor cursor=this.group.thumbMedium;
     BitmapHolder icon=null;
     if (!FrameCursor.isEmpty(cursor)) icon=cursor.currentFrame();
     if (icon==null||icon.bitmap==null) icon=TT365.defaultIcon;
     canvas.drawBitmap(icon.bitmap,x,y,null);
     int textX=x+icon.width+10;
     // Splits the icon's spare height into three equal gaps around the two text lines. With a 60
     // px icon and 16 px lines, gap = (60 - 32) / 3 = 9, and it is clamped to 0 when the icon is
     // shorter than two lines.
     int gap=(icon.height-ChatLayout.lineHeightBelow1*2)/3;
     if (gap<0) gap=0;
     int lineY=y+gap;
     smallPaint.setARGB(255,192,192,0);
     canvas.drawText("群ID：",textX,lineY+ChatLayout.ascentBelow1,smallPaint);
     textX+=(int)smallPaint.measureText("群ID：");
     smallPaint.setARGB(255,255,255,255);
     canvas.drawText(this.group.ggPid,textX,lineY+ChatLayout.ascentBelow1,smallPaint);
     y=lineY+ChatLayout.lineHeightBelow1;
     // Resets to the column just right of the icon, so the title label lines up under the ID
     // label.
     textX=this.bounds.left+10+icon.width+10;
     smallPaint.setARGB(255,192,192,0);
     canvas.drawText("群标题：",textX,y+ChatLayout.ascentBelow1,smallPaint);
     textX+=(int)smallPaint.measureText("群标题：");
     smallPaint.setARGB(255,255,255,255);
     canvas.drawText(this.group.title,textX,y+ChatLayout.ascentBelow1,smallPaint);
     y+=gap+ChatLayout.lineHeightBelow1;
     y+=ChatLayout.lineHeight+10;
     x=this.bounds.left+10;
     paint.setARGB(255,255,175,175);
     canvas.drawText("最新动态：",x,y+ChatLayout.ascent,paint);
     y+=ChatLayout.lineHeight+5;
     x=this.bounds.left+10;
     paint.setARGB(255,255,255,255);
     canvas.drawRect(x,y,this.bounds.left+this.bounds.width-10,y+ChatLayout.lineHeight*5,paint);
     // The hit area matches the white box: 10 px inset on each side and five normal lines tall.
     HitBox.setBounds(GroupNewsPanel.newsList,x,y,this.bounds.left+this.bounds.width-10-x,ChatLayout.lineHeight*5);
     if (this.pressedField==0)
      {
       paint.setStyle(Paint.Style.STROKE);
       paint.setARGB(255,255,255,0);
       canvas.drawRect(x-1,y-1,this.bounds.left+this.bounds.width-10+1,y+ChatLayout.lineHeight*5+1,paint);
       paint.setStyle(Paint.Style.FILL);
      }
     if (GroupNewsPanel.draft!=null)
      {
       // Text wraps to the box width minus 4 px and starts 2 px in from the left edge. Each line
       // is drawn one line height below the previous one.
       String lines[]=TextWrapper.wrapText(GroupNewsPanel.draft,GroupNewsPanel.newsList.width-4,paint);
       if (lines!=null)
        {
         paint.setARGB(255,0,0,0);
         int textLeft=GroupNewsPanel.newsList.left+2;
         int lineTop=y;
         for (int line=0;line<lines.length;line++)
          {
           canvas.drawText(lines[line],textLeft,lineTop+ChatLayout.ascent,paint);
           lineTop+=ChatLayout.lineHeight;
          }
        }
      }
     y+=ChatLayout.lineHeight*5;
     if (this.contentHeight>0)
      {
       // A scrollbar appears only when the content is taller than the area between header and
       // footer. With visible = 200, contentHeight = 400 and scrollOffset = -100, the thumb is 200
       // * 200 / 400 = 100 px tall and starts 100 * 200 / 400 = 50 px below the header.
       if (this.contentHeight>this.bounds.height-this.headerHeight-this.footerHeight)
        {
         int offset=-this.scrollOffset;
         int visible=this.bounds.height-this.headerHeight-this.footerHeight;
         int thumbHeight=visible*visible/this.contentHeight;
         int thumbTop=offset*visible/this.contentHeight;
         int barWidth=TT365.getColumnCount();
         paint.setARGB(255,0,64,0);
         canvas.drawRect(this.bounds.left+this.bounds.width-1-barWidth,this.bounds.top+this.headerHeight+thumbTop,this.bounds.left+this.bounds.width-1,this.bounds.top+this.headerHeight+thumbTop+thumbHeight,paint);
        }
      }
     // The clip goes back to the full screen, so the buttons are not cut by the panel clip.
     canvas.clipRect(0.0f,0.0f,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);
     int buttonWidth=ChatLayout.lineHeight*2+ChatLayout.lineHeight;
     int buttonHeight=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
     // The footer is whatever height is left below the text box, and the buttons are centred in it
     // vertically.
     this.footerHeight=this.bounds.top+this.bounds.height-y;
     int buttonY=y+(this.footerHeight-buttonHeight)/2;
     int spacing=ChatLayout.lineHeight*2;
     // The buttons are centred with a gap of two lines between them. With lineHeight 20 and width
     // 300, margin = (300 - 120 - 40) / 2 = 70. With width 200, margin would be 20, below the
     // spacing of 40, so the free 80 px is split into three equal parts of 26.
     int margin=(this.bounds.width-buttonWidth*2-spacing)/2;
     if (margin<spacing)
      {
       spacing=(this.bounds.width-buttonWidth*2)/3;
       margin=spacing;
      }
     // The 2 px floor keeps the buttons off the panel edge on very narrow panels.
     if (margin<2) margin=2;
     int buttonX=this.bounds.left+margin;
     this.publishButton.setBounds(buttonX,buttonY,buttonWidth,buttonHeight);
     this.cancelButton.setBounds(buttonX+spacing+buttonWidth,buttonY,buttonWidth,buttonHeight);
     this.publishButton.draw(canvas);
     this.cancelButton.draw(canvas);
    }
   catch (Throwable error)
    {
     error.printStackTrace();
    }
  }
 static
  {
   // The shared hit box and draft exist before any panel is built. This lets hit-tests run before
   // the first draw without a null check.
   GroupNewsPanel.newsList=new HitBox();
   GroupNewsPanel.draft="";
  }
}

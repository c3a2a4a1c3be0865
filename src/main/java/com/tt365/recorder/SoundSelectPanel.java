/*
 * Draws the chosen sound's name and size centred beside a speaker icon, then any RecordPanel
 * strip, then a three-button bottom bar. The selection can come from the file tree (onImageLoaded,
 * filtered by extension), from onResult, or from the recorder when a recording ends. refresh locks
 * just this panel's rectangle and draws through drawContent. VoiceRecordPage reads the button,
 * icon and pressed fields to route touches.
 */
package com.tt365.recorder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.Bevel;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.CellView;

import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.AudioFormats;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageInfo;
import com.tt365.util.ProgressView;
import com.tt365.util.Frame;
import com.tt365.util.StringCallback;

import java.io.File;

/**
 * Lower part of VoiceRecordPage. It shows the chosen sound's name, its size and a play icon, above
 * a record/OK/cancel bar. File-tree picks arrive through onImageLoaded.
 */
public final class SoundSelectPanel
implements BoardListener, StringCallback
{
  public int                state         = 0;
  public VoiceRecordPage            page          = null;
  public Frame              bounds        = new Frame();
  public boolean            needsLayout   = true;
  public boolean            hidden        = false;
  public boolean            pressed       = false;
  
  public int                bottomBarHeight = 40;
  public CellView           recordButton    = new CellView("录音", 0);
  public CellView           okButton        = new CellView("确定", 0);
  public CellView           cancelButton    = new CellView("取消", 0);
  
  public File               selectedFile  = null;
  public BitmapHolder       icon          = null;
  public Frame              iconBounds    = new Frame();
  public boolean            highlighted   = false;
  
  public RecordPanel        recordPanel  = null;
  public ProgressView       meter = null;
  
  public SoundSelectPanel(VoiceRecordPage page, int mode)
  {
    this.page = page;
    this.state = 0;
    // icon is always null here. A failed asset load is swallowed, which can leave the icon without
    // a drawable, and drawContent then skips it.
    if (icon == null)
    {
      try
      {
        this.icon = new BitmapHolder();
        BitmapHolder.loadFromAssets(icon, TT365.mainView.getResources().getAssets(), "tt/iimages/laba.png", 1);
      }
      catch (Throwable t) {}
    }
    // This runs before the page sets bounds, so these first positions rest on empty bounds;
    // drawContent lays the buttons out again.
    layoutButtons();
  }


  private final void layoutButtons()
  {
    // needsLayout is never cleared here, so each drawContent recomputes the positions from the
    // current bounds.
    if (needsLayout)
    {
      this.bottomBarHeight = ChatLayout.lineHeight*2 + ChatLayout.lineHeight/2;
      int buttonWidth = ChatLayout.lineHeight*2 + ChatLayout.lineHeight;
      int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight/2;
      int buttonY = (bounds.top+bounds.height-bottomBarHeight) + (bottomBarHeight-buttonHeight)/2;
    
      int idealGap = ChatLayout.lineHeight + (ChatLayout.lineHeight/2);
      int spaceLeft = bounds.width - (idealGap*2) - (buttonWidth*3);
      int buttonGap = 0;
      int buttonStart = 0;
      // Example with lineHeight 20 and width 480: the bar is 50, buttons are 60x30 and the ideal
      // gap is 30. spaceLeft is 480-60-180 = 240, and half of that is at least 30, so the gap
      // stays 30. The row then starts at (480-60-180)/2 = 120, which centres it. On narrow widths
      // the leftover is split into four equal gaps.
      if (spaceLeft / 2 >= idealGap)
      {
        buttonGap = idealGap;
        buttonStart = (bounds.width - (buttonGap*2) - (buttonWidth*3)) / 2;
      }
      else
      {
        buttonGap = (bounds.width - (buttonWidth*3)) / 4;
        buttonStart = buttonGap;
      }
      
      int x1 = buttonStart;
      recordButton.setBounds(x1,  buttonY,  buttonWidth,  buttonHeight);
      x1 += buttonWidth + buttonGap;
      okButton.setBounds(x1,  buttonY,  buttonWidth,  buttonHeight);
      x1 += buttonWidth + buttonGap;
      cancelButton.setBounds(x1,  buttonY,  buttonWidth,  buttonHeight);
    }
  }


  /**
   * Partial redraw for the current state.
   */
  public final void refresh()
  {
    try
    {
      if ((TT365.surfaceView == null) || !page.isActive())
        return;
      // Unlike RecordPanel.redraw, early frames are skipped silently here rather than asking the
      // main view to get ready.
      if ((TT365.mainView.frameCounter < TT365.mainView.maxFrames) && (TT365.mainView.frameCounter < TT365.mainView.minFrames))
        return;
      if (TT365.mainView.stage < 3)
        TT365.mainView.isReady2();
      else
      {
        boolean b = false;
        Canvas c = null;
        // drawContent runs only when the lock returned a canvas, and only that canvas is posted.
        try {c = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height)); if (c != null) {b = true; drawContent(c);}} catch (Throwable error) {}
        if (b)
        {
          try{TT365.mainView.holder.unlockCanvasAndPost(c);} catch (Throwable error) {}
        }
      }
    }
    catch (Throwable ex) {}
  }


  public final void drawContent(Canvas canvas)
  {
    if (hidden)
      return;
    if (needsLayout)
      layoutButtons();
    // The REPLACE with the full screen widens the clip that lockCanvas set.
    canvas.clipRect(0,0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    Paint sizePaint = ChatLayout.getSizePaint();
    Paint p = ChatLayout.getPaintBelow2();
    canvas.clipRect(0,0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    sizePaint.setARGB(0xff,0x00,0x40,0x00);
    // Only the area above the bottom bar is filled here; the bar gets its own darker fill later.
    canvas.drawRect(bounds.left,  bounds.top,  bounds.left+bounds.width,  bounds.top+bounds.height-bottomBarHeight,  sizePaint);
    p.setARGB(0xff,0xff,0xff,0xff);
    canvas.drawText("选定声音：",  bounds.left+5, bounds.top+ChatLayout.ascentBelow2,  p);
    
    if (selectedFile != null)
    {
      int textY = bounds.top + ChatLayout.lineHeightBelow2;
      int blockHeight = (bounds.top+bounds.height-bottomBarHeight) - textY;
      int remain = blockHeight - (ChatLayout.lineHeight*2);
      // The height left after two text lines is split into thirds, and the first third goes above
      // the name.
      int textGap = remain / 3;
      textY += textGap;
      String name = selectedFile.getName();
      int len = (int)selectedFile.length();
      // Size in K with two truncated decimals. For 1536 bytes: 1536/1024 = 1, 512*10/1024 = 5, and
      // 5120%1024*10/1024 = 0, giving (1.50K).
      String size = "("+(len/1024)+"."+((len%1024)*10/1024)+((len%1024)*10%1024*10/1024)+"K)";
    
      int w1 = (int)sizePaint.measureText(name);
      int w2 = (int)p.measureText(size);
      int textWidth = w2 >= w1 ? w2 : w1;
      // The text column is at least five line heights wide, so short names do not pull the icon
      // inward.
      if (textWidth < ChatLayout.lineHeight*5)
        textWidth = ChatLayout.lineHeight*5;
    
      // The text column plus one and a half lines is centred within the panel's width.
      int totalWidth = textWidth + ChatLayout.lineHeight + (ChatLayout.lineHeight/2);
      int textStart = bounds.left + ((bounds.width-totalWidth) / 2);
    
      ArgbColor textColor = new ArgbColor(ArgbColor.PALETTE_27, true);
      sizePaint.setColor(textColor.getArgb());
      canvas.drawText(name,  textStart + (textWidth - (int)sizePaint.measureText(name)) / 2, textY+ChatLayout.ascent,  sizePaint);
    
      p.setColor(textColor.getArgb());
      textY += ChatLayout.lineHeight;
      canvas.drawText(size,  textStart + (textWidth - (int)p.measureText(size)) / 2, textY+ChatLayout.ascentBelow2,  p);
    
      // Draw image to show selection after text:
      int imageLeft = textStart + textWidth + ChatLayout.lineHeight/2;
      int imageHeight = ChatLayout.lineHeight + ChatLayout.lineHeight/2;
      // textY now points at the size line, so textY-lineHeight is the top of the name line, and
      // the icon is centred across both lines.
      int imageTop = (textY-ChatLayout.lineHeight) + (ChatLayout.lineHeight+ChatLayout.lineHeightBelow2-imageHeight)/2;
      // VoiceRecordPage hit-tests iconBounds to highlight the icon and to play the sound.
      iconBounds.left = imageLeft;
      iconBounds.top = imageTop;
      iconBounds.width = imageHeight;
      iconBounds.height = imageHeight;
      if ((icon != null) && (icon.drawable != null))
      {
        icon.drawable.setBounds(iconBounds.left, iconBounds.top, iconBounds.left+iconBounds.width, iconBounds.top+iconBounds.height);
        icon.drawable.draw(canvas);
        if (highlighted)
          Bevel.drawBevel(canvas, iconBounds.left,  iconBounds.top,  iconBounds.width,  iconBounds.height, false, highlighted);
      }
    }
    
    // The strip and the bottom bar are drawn after the text so they sit on top of it.
    if (recordPanel != null)
      recordPanel.drawContent(canvas);
    if (meter != null)
      recordPanel.redraw();
  
    sizePaint.setARGB(0xff,0x40,0x40,0x40);
    canvas.drawRect(bounds.left,  bounds.top+bounds.height-bottomBarHeight,  bounds.left+bounds.width,  bounds.top+bounds.height,  sizePaint);
    
    recordButton.draw(canvas);
    okButton.draw(canvas);
    cancelButton.draw(canvas);
  }
  

  /**
   * Accepts a picked file if it is a sound file.
   */
  @Override
  public final void onImageLoaded(ImageInfo fileimg, int x, int y, boolean isCancel)
  {
    try
    {
      Log.i("KKK", "fileSelected, fileimg.file="+fileimg.file);
      if ((fileimg != null) && (fileimg.file != null))
      {
        String fileName = fileimg.file.getName();
        String ext = null;
        // The extension is the text after the last dot; a name without a dot passes null to the
        // check.
        int r = fileName.lastIndexOf('.');
        if (r != -1)
          ext = fileName.substring(r+1);
        if (!AudioFormats.isAudioFormat(ext))
          TT365.mainView.showDialog("所选文件不是声音文件！", 0, null);
        else
        {
          selectedFile = fileimg.file;
          refresh();
        }
      }
    }
    catch (Throwable ex) {ex.printStackTrace();}
  }
  
  
  @Override
  public final void onResult(String filePath)
  {
    // The path is taken as given, and the main view is asked to get ready instead of this panel
    // redrawing itself.
    selectedFile = new File(filePath);
    TT365.mainView.isReady2();
  }


}

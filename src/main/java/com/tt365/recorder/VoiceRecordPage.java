/*
 * Overlay page for picking or recording a sound. A file tree fills the top and a SoundSelectPanel
 * the bottom. OK stores the chosen file in the chat history as a join or a say sound. Pointer down
 * marks the button under the finger by setting its disabled flag and redrawing it. Pointer up
 * clears the mark and acts only if the release is still inside that button. A press that starts in
 * the tree goes to the tree through drag and release.
 */
package com.tt365.recorder;

import android.graphics.Canvas;
import android.graphics.Region;

import com.tt365.AudioCommand;
import com.tt365.CanvasRegion;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;

import com.tt365.filetree.FileTreeView;
import com.tt365.util.Frame;


public final class VoiceRecordPage
implements CanvasRegion
{
  public Frame            bounds          = new Frame();
  public String           title           = ""; 
  public long             timestamp       = 0;
  public ChatHistory      host            = null;
  public int              recordMode      = 0;
  public FileTreeView     contentWidget   = null;
  public SoundSelectPanel panel           = null;
  public boolean          pressed         = false;
  public boolean          needsLayout     = true;
  public boolean          touching        = false;
  
  
  public VoiceRecordPage(String title, ChatHistory dao, int mode)
  {
    this.title = title;
    this.host = dao;
    this.recordMode = mode;
    panel = new SoundSelectPanel(this, 0);
    this.contentWidget = new FileTreeView(3, FileTreeView.MODE_STORAGE_ROOT, 0);
    // The panel receives the tree's file picks through this link.
    this.contentWidget.fileOpener = panel;
  } 


  /**
   * Refresh everything.
   */
  @Override
  public final void draw(Canvas canvas)
  {
    try
    {
      if (needsLayout)
        layout();
      canvas.clipRect(0,  0,  ChatLayout.screenWidth,  ChatLayout.screenHeight,  Region.Op.REPLACE);
      contentWidget.draw(canvas);
      panel.drawContent(canvas);
    }
    catch (Throwable ex) {ex.printStackTrace();}
  }
  
  
  /**
   * Layout 
   *   panel/content
   */
  final private void layout()
  {
    this.needsLayout = false;
    // The panel height is the larger of five and a half lines and three eighths of the screen.
    // With lineHeight 20 and an 800-pixel screen, 110 loses to 300, so the tree gets the top 500
    // pixels.
    int h0 = ChatLayout.lineHeight*5 + ChatLayout.lineHeight/2;
    if (h0 < (ChatLayout.screenHeight*3/8))
      h0 = (ChatLayout.screenHeight*3/8);
    int panelLeft = bounds.left;
    int panelTop = bounds.top+bounds.height-h0;
    int panelWidth = bounds.width;
    if ((panel.bounds.left != panelLeft) || (panel.bounds.top != panelTop) || (panel.bounds.width != panelWidth) || (panel.bounds.height != h0))
    {
      panel.bounds.left = panelLeft;
      panel.bounds.top = panelTop;
      panel.bounds.width = panelWidth;
      panel.bounds.height = h0;
    }

    // Content bounds.
    contentWidget.setViewport(bounds.left, bounds.top, bounds.width, bounds.height-h0);
  }


  /**
   * Sets the page size; the page always starts at the screen origin.
   */
  public final void setBounds(int x, int y, int width, int height)
  {
    // x and y are ignored; a change of size alone triggers a new layout of both parts.
    if ((bounds.left != 0) || (bounds.top != 0) || (bounds.width != width) || (bounds.height != height))
    {
      bounds.left = 0;
      bounds.top = 0;
      bounds.width = width;
      bounds.height = height;
      layout();
    }
  }


  /**
   * Returns true if this page is selected for view.
   */
  public final boolean isActive()
  {
    return ((TT365View.overlay != null) && (TT365View.overlay == this));
  }


  @Override
  public final void onPointerDown(int screenx, int screeny)
  {
    touching = true;
    // The tree gets first claim on a press. Otherwise the panel checks its three bar buttons, then
    // the record strip, then the sound icon, in that order.
    if (contentWidget.viewport.containsPoint(screenx, screeny))
      contentWidget.onPress(screenx, screeny);
    else if (panel.bounds.containsPoint(screenx,  screeny))
    {
      panel.pressed = true;
      if (panel.recordButton.containsPoint(screenx, screeny))
      {
        panel.recordButton.disabled = true;
        panel.recordButton.drawToSurface();
      }
      else if (panel.okButton.containsPoint(screenx, screeny))
      {
        panel.okButton.disabled = true;
        panel.okButton.drawToSurface();
      }
      else if (panel.cancelButton.containsPoint(screenx, screeny))
      {
        panel.cancelButton.disabled = true;
        panel.cancelButton.drawToSurface();
      }
      else if ((panel.recordPanel != null) && (panel.recordPanel.bounds.containsPoint(screenx,  screeny)))
      {
        RecordPanel recordPanel = panel.recordPanel;
        try
        {
          // This routes the release to RecordPanel.onTouch even when neither strip button was hit.
          recordPanel.touchPending = true;
          if (recordPanel.recordButton.containsPoint(screenx, screeny))
          {
            recordPanel.recordButton.disabled = true;
            recordPanel.recordButton.drawToSurface();
          }
          else if (recordPanel.closeButton.containsPoint(screenx, screeny))
          {
            recordPanel.closeButton.disabled = true;
            recordPanel.closeButton.drawToSurface();
          }
        }
        catch (Throwable ex) {ex.printStackTrace();}
      }
      else if ((panel.selectedFile!= null) && panel.iconBounds.containsPoint(screenx, screeny))
      {
        panel.highlighted = true;
        panel.refresh();
      }
    }
  }


  @Override
  public final void onPointerMove(int screenx, int screeny)
  {
    if (contentWidget.pointerDown)
      contentWidget.onDrag(screenx, screeny);
  }


  @Override
  public final void onPointerUp(int screenx, int screeny)
  {
    touching = false;
    // Release handling follows the marks set on pointer down: tree drag first, then bar buttons,
    // then the strip, then the highlighted icon.
    if (contentWidget.pointerDown)
      contentWidget.onRelease(screenx, screeny);
    else if (panel.pressed)
    {
      panel.pressed = false;
      if (panel.recordButton.disabled)
      {
        panel.recordButton.disabled = false;
        panel.recordButton.drawToSurface();
        if (panel.recordButton.containsPoint(screenx, screeny))
        {
          // Each release on the record button builds a fresh RecordPanel that replaces any earlier
          // one.
          panel.recordPanel = new RecordPanel(panel, 0);
          int h = ChatLayout.lineHeight * 2;
          RecordPanel recordPanel = panel.recordPanel;
          int left = panel.bounds.left;
          // The strip is two lines tall and sits directly above the bottom bar.
          int top = panel.bounds.top+panel.bounds.height-panel.bottomBarHeight-h;
          int width = panel.bounds.width;
          if ((recordPanel.bounds.left != left) || (recordPanel.bounds.top != top) || (recordPanel.bounds.width != width) || (recordPanel.bounds.height != h))
          {
            recordPanel.bounds.left = left;
            recordPanel.bounds.top = top;
            recordPanel.bounds.width = width;
            recordPanel.bounds.height = h;
            // Lay out the record and close buttons inside the strip.
            int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight/2;
            if (buttonHeight > recordPanel.bounds.height - 4)
              buttonHeight = recordPanel.bounds.height - 4;
            // Close is as wide as its label plus half a line and sits half a line from the right
            // edge. The record button spans from half a line in to one and a half lines short of
            // close.
            int closeWidth = (int)ChatLayout.getSizePaint().measureText("关闭") + ChatLayout.lineHeight/2;
            int closeLeft = recordPanel.bounds.left + recordPanel.bounds.width - ChatLayout.lineHeight/2 - closeWidth;
            int buttonY = recordPanel.bounds.top + (recordPanel.bounds.height - buttonHeight)/2;
            recordPanel.closeButton.setBounds(closeLeft, buttonY, closeWidth, buttonHeight);
            int recordRight = closeLeft - (ChatLayout.lineHeight + ChatLayout.lineHeight/2);
            int recordLeft = ChatLayout.lineHeight/2;
            recordPanel.recordButton.setBounds(recordLeft, buttonY, recordRight - recordLeft, buttonHeight);
          }
          panel.recordPanel.redraw(); 
        }
      }
      else if (panel.okButton.disabled)
      {
        panel.okButton.disabled = false;
        panel.okButton.drawToSurface();
        if (panel.okButton.containsPoint(screenx, screeny))
        {
          try
          {
            // recordMode 1 saves a join sound and any other value a say sound. The overlay is
            // popped even when saving throws.
            if (recordMode == 1)
              ChatHistory.saveJoinSound(title, timestamp, host, panel.selectedFile);
            else
              ChatHistory.saveSaySound(title, timestamp, host, panel.selectedFile);
          }
          catch (Throwable ex) {ex.printStackTrace();}
          TT365View.popOverlay(true);
        }
      }
      else if (panel.cancelButton.disabled)
      {
        panel.cancelButton.disabled = false;
        panel.cancelButton.drawToSurface();
        if (panel.cancelButton.containsPoint(screenx, screeny))
          TT365View.popOverlay(true);
      }
      else if ((panel.recordPanel != null) && panel.recordPanel.touchPending)
        panel.recordPanel.onTouch(screenx, screeny);
      else if (panel.highlighted)
      {
        panel.highlighted = false;
        panel.refresh();
        // The highlight is always cleared on release, but the sound plays only if the release
        // stays on the icon.
        if (panel.iconBounds.containsPoint(screenx, screeny))
        {
          AudioCommand vcg = new AudioCommand();
          vcg.file = panel.selectedFile;
          TT365.playSound(vcg, true);
        }
      }
    } // panel.pressed
  }


} // class VoiceRecordPage

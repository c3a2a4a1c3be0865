/*
 * Shows a burn-after-reading image in the chat input as a framed box with a notice, the image size
 * and volume, a countdown and two buttons, 打开 and 焚毁, and writes the outcome to chat history. The
 * int state drives both drawing and behaviour: it starts at -1, becomes 0 when the open countdown
 * starts, 1 after opening, 1000 once burned, and 20 means sent. drawContent starts CountdownThread
 * on its first button layout. That thread and the read countdown thread change the counters and
 * state and call drawToSurface, which locks the widget's visible rectangle and calls drawContent.
 * A tap takes two calls: onTouchDown marks the button under the point, and the next move or
 * release performs its action.
 */
package com.tt365.chat.msg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Widget;
import com.tt365.util.ImagePreview;
import com.tt365.util.Frame;

import java.io.File;

public final class BurnImageWidget extends Widget {
  public int viewId = 0;
  public ChatInputEditor source = null;
  public String caption = null;
  public File file = null;
  public int imageWidth = 0;
  public int imageHeight = 0;
  /**
   * -1 means unknown; drawContent then shows the length of file instead, or 0 when file is null
   * too.
   */
  public int fileSize = -1;
  public Frame bounds = new Frame();
  public boolean visible2 = false;
  public boolean ready = false;
  public boolean dirty = false;
  /**
   * CountdownThread lowers this once a second; reaching 0 burns the image.
   */
  public int openSecondsLeft = 30;
  /**
   * Handed to the preview as its indicator when opened, and zeroed on burn.
   */
  public int readSecondsLeft = 10;
  public CellView openButton = null;
  public CellView burnButton = null;
  public Thread countdownThread = null;
  public Thread readCountdownThread = null;
  /**
   * Set by the first drawContent that lays out the buttons, so at most one CountdownThread is
   * started per widget.
   */
  public boolean countdownStarted = false;
  public int state = -1;
  /**
   * While this is non-null, CountdownThread does not repaint the widget.
   */
  public ImagePreview pendingTransfer = null;
  public long messageId = 0L;
  public short channel = -1;
  /**
   * Plain-text lines gathered by the last completed drawContent.
   */
  public String description = "";
  public boolean selected = false;
  /**
   * Limits the host setMode call in onTouchMove to the first opening.
   */
  public boolean sentNotified = false;

  /**
   * Both buttons start hidden at placeholder bounds; drawContent replaces the bounds and shows
   * them unless the widget is burned or sent.
   */
  public BurnImageWidget(ChatInputEditor source, long messageId, short channel, int viewId) {
    this.source = source;
    this.messageId = messageId;
    this.kind = CODE_10;
    this.channel = channel;
    this.viewId = viewId;
    this.openButton = new CellView("打开", viewId);
    this.openButton.paintSlot = ChatLayout.indexBelow1;
    this.burnButton = new CellView("焚毁", viewId);
    this.burnButton.paintSlot = ChatLayout.indexBelow1;
    this.openButton.setBounds(40, 95, 38, 24);
    this.openButton.visible = false;
    this.burnButton.setBounds(110, 95, 38, 24);
    this.burnButton.visible = false;
  }

  /**
   * Mode 0 takes the screen width less 2 and the column count. Any other mode takes the screen
   * less 4.5 line heights, but never under 2 line heights, so lineHeight 40 gives 300 on a 480
   * screen and 80 on a 150 screen. A sent widget is two text lines tall plus padding
   * (lineHeightBelow2 30 gives 20 + 60 = 80); otherwise five lines, padding and two
   * lineHeightBelow1 rows for the buttons.
   */
  public final Frame computeBounds(byte mode) {
    Frame result = new Frame();
    int columns = TT365.getColumnCount();
    if(mode == 0) {
      result.width = ChatLayout.screenWidth - 2 - columns;
    } else {
      result.width = ChatLayout.screenWidth - ChatLayout.lineHeight * 4 - ChatLayout.lineHeight / 2;
      if(result.width < ChatLayout.lineHeight * 2) {
        result.width = ChatLayout.lineHeight * 2;
      }
    }

    if(this.state == 20) {
      result.height = ChatLayout.lineHeightBelow2 * 2 / 3 + ChatLayout.lineHeightBelow2 * 2;
    } else {
      result.height = ChatLayout.lineHeightBelow2 / 3 + ChatLayout.lineHeightBelow2 * 5 + ChatLayout.lineHeightBelow1 * 2;
    }

    return result;
  }

  /**
   * The surface's isReady2 is called instead of drawing while its frame counter is below both
   * maxFrames and minFrames, or its stage is under 3. Otherwise only the part of bounds inside the
   * host controller's area is locked and repainted. Every throwable is swallowed, so a failed
   * repaint leaves the old image on screen.
   */
  public final void drawToSurface() {
    try {
      if(TT365.surfaceView != null && this.source.host.isReady()) {
        if(TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
          TT365.surfaceView.isReady2();
        } else if(TT365.surfaceView.stage < 3) {
          TT365.surfaceView.isReady2();
        } else {
          Canvas canvas = null;
          boolean locked = false;

          try {
            Frame visibleArea = Frame.intersect(this.bounds, this.source.host.getController());
            // A widget scrolled fully out of the host area draws nothing; locked stays false, so
            // no unlock is tried.
            if(visibleArea == null || visibleArea.width <= 0 || visibleArea.height <= 0) {
              return;
            }

            canvas = TT365.surfaceView.holder.lockCanvas(new Rect(visibleArea.left, visibleArea.top, visibleArea.left + visibleArea.width, visibleArea.top + visibleArea.height));
            if(canvas != null) {
              locked = true;
              this.drawContent(canvas);
            }
          } catch (Throwable e) {
            e.printStackTrace();
          }

          // unlockCanvasAndPost may only follow a lock that returned a canvas, which locked
          // tracks; the host refresh runs after the post.
          if(locked) {
            try {
              TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
              this.source.host.refresh();
            } catch (Throwable ignored) {
              ;
            }
          }
        }
      }
    } catch (Throwable ignored) {
      ;
    }

  }

  /**
   * A button's disabled flag marks it as pressed, and onTouchMove reads it to know which button
   * the gesture began on. A touch outside both visible buttons marks neither and leaves pressed
   * false.
   */
  @Override
  public final void onTouchDown(int touchX, int touchY) {
    this.focused = false;
    this.visible = false;
    this.pressed = false;
    if(this.openButton.visible && this.openButton.containsPoint(touchX, touchY)) {
      this.pressed = true;
      this.openButton.disabled = true;
      this.openButton.drawToSurface();
    } else if(this.burnButton.visible && this.burnButton.containsPoint(touchX, touchY)) {
      this.pressed = true;
      this.burnButton.disabled = true;
      this.burnButton.drawToSurface();
    }

  }

  @Override
  public final void onTouchUp(int touchX, int touchY) {
    onTouchMove(touchX, touchY); // the editor moves only a pressed item, so a release on 打开 or 焚毁 acts
  }

  @Override
  public final void onTouchMove(int touchX, int touchY) {
    // Only a button marked by onTouchDown reacts, and the mark is cleared first, so one press
    // yields at most one action. Dragging off the button cancels it; a move or release still
    // inside opens or burns.
    if(this.openButton.visible && this.openButton.disabled) {
      this.openButton.disabled = false;
      this.openButton.drawToSurface();
      if(this.openButton.containsPoint(touchX, touchY)) {
        // Opening shows the file in an overlay preview, moves to state 1 and starts the read
        // countdown; leaving state 0 also ends CountdownThread's loop at its next check.
        this.pendingTransfer = new ImagePreview(false);
        this.pendingTransfer.load(this.file);
        this.pendingTransfer.indicatorValue = this.readSecondsLeft;
        this.pendingTransfer.showScale = true;
        TT365View.setOverlay(this.pendingTransfer, true);
        if(!this.sentNotified) {
          this.sentNotified = true;
          this.source.host.setMode(this.channel);
        }

        this.state = 1;
        this.readCountdownThread = new ReadCountdownThread(this);
        this.readCountdownThread.start();
      }
    } else if(this.burnButton.visible && this.burnButton.disabled) {
      this.burnButton.disabled = false;
      this.burnButton.drawToSurface();
      if(this.burnButton.containsPoint(touchX, touchY)) {
        // State 1000 stops CountdownThread and makes drawContent show 已焚毁 with both buttons
        // hidden; file deletion failures are ignored, and the reference is dropped either way.
        this.openSecondsLeft = 0;
        this.readSecondsLeft = 0;
        this.state = 1000;
        if(this.pendingTransfer != null) {
          this.pendingTransfer = null;
        }

        try {
          if(this.file != null) {
            this.file.delete();
          }
        } catch (Throwable ignored) {
          ;
        }

        this.file = null;
        this.drawToSurface();
      }
    }

  }

  /**
   * Clears both press marks, so a later onTouchMove does nothing.
   */
  @Override
  public final void onTouchCancel() {
    this.active = false;
    this.openButton.disabled = false;
    this.burnButton.disabled = false;
    this.pressed = false;
  }

  /**
   * Draws only where bounds overlaps the editor's bounds: a filled box, blue when selected and
   * grey otherwise, then text lines one lineHeightBelow2 apart. A sent widget skips the size,
   * volume and countdown lines. The countdown line appears only in state 0 or 1. The early return
   * on no overlap skips the clip reset and the description update.
   */
  public final void drawContent(Canvas canvas) {
    StringBuffer summary = new StringBuffer();

    try {
      Frame visibleArea = Frame.intersect(this.bounds, this.source.bounds);
      if(visibleArea == null || visibleArea.width <= 0 || visibleArea.height <= 0) {
        return;
      }

      canvas.clipRect((float)visibleArea.left, (float)visibleArea.top, (float)(visibleArea.left + visibleArea.width), (float)(visibleArea.top + visibleArea.height), Region.Op.INTERSECT);
      Paint paint = ChatLayout.getPaintBelow2();
      if(this.selected) {
        paint.setARGB(255, 0, 0, 255);
      } else {
        paint.setARGB(255, 64, 64, 64);
      }

      canvas.drawRect((float)this.bounds.left, (float)this.bounds.top, (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.bounds.height), paint);
      int textX = this.bounds.left + ChatLayout.lineHeightBelow2 / 3;
      int textTop = this.bounds.top + ChatLayout.lineHeightBelow2 / 3;
      if(this.selected) {
        paint.setARGB(255, 255, 255, 255);
      } else {
        paint.setARGB(255, 255, 0, 0);
      }

      canvas.drawText("这是一张阅后即焚图片！", (float)textX, (float)(ChatLayout.ascentBelow2 + textTop), paint);
      int lineY = textTop + ChatLayout.lineHeightBelow2;
      summary.append("这是一张阅后即焚图片！");
      summary.append("\n");
      if(this.state != 20) {
        String sizeText = "尺寸：" + this.imageWidth + "x" + this.imageHeight;
        canvas.drawText(sizeText, (float)textX, (float)(ChatLayout.ascentBelow2 + lineY), paint);
        lineY += ChatLayout.lineHeightBelow2;
        summary.append(sizeText);
        summary.append("\n");
        int byteCount = 0;
        if(this.fileSize != -1) {
          byteCount = this.fileSize;
        } else if(this.file != null) {
          byteCount = (int)this.file.length();
        }

        // Kilobytes with one truncated decimal: 2560 bytes gives 2 and 512*10/1024 = 5, so 2.5KB;
        // 1535 bytes gives 1.4KB, not 1.5.
        String volumeText = "体积：" + byteCount / 1024 + "." + byteCount % 1024 * 10 / 1024 + "KB";
        canvas.drawText(volumeText, (float)textX, (float)(ChatLayout.ascentBelow2 + lineY), paint);
        lineY += ChatLayout.lineHeightBelow2;
        summary.append(volumeText);
        summary.append("\n");
        String secondsText;
        // State becomes 0 only at the end of the first draw that lays out the buttons, so that
        // frame has no countdown line and the next redraw adds it.
        if(this.state == 0) {
          canvas.drawText("打开剩余时间：", (float)textX, (float)(ChatLayout.ascentBelow2 + lineY), paint);
          textX += (int)paint.measureText("打开剩余时间：");
          if(this.selected) {
            paint.setARGB(255, 255, 255, 255);
          } else {
            paint.setARGB(255, 0, 255, 255);
          }

          if(this.state == 1000) {
            this.openSecondsLeft = 0;
          }

          secondsText = "" + this.openSecondsLeft;
          canvas.drawText(secondsText, (float)textX, (float)(ChatLayout.ascentBelow2 + lineY), paint);
          textX += (int)paint.measureText(secondsText) + 5;
          if(this.selected) {
            paint.setARGB(255, 255, 255, 255);
          } else {
            paint.setARGB(255, 255, 0, 0);
          }

          canvas.drawText("秒", (float)textX, (float)(ChatLayout.ascentBelow2 + lineY), paint);
          lineY += ChatLayout.lineHeightBelow2;
          summary.append("秒");
          summary.append("\n");
        } else if(this.state == 1) {
          canvas.drawText("阅读剩余时间：", (float)textX, (float)(ChatLayout.ascentBelow2 + lineY), paint);
          textX += (int)paint.measureText("阅读剩余时间：");
          paint.setARGB(255, 0, 255, 255);
          secondsText = "" + this.readSecondsLeft;
          canvas.drawText(secondsText, (float)textX, (float)(ChatLayout.ascentBelow2 + lineY), paint);
          textX += (int)paint.measureText(secondsText) + 5;
          if(this.selected) {
            paint.setARGB(255, 255, 255, 255);
          } else {
            paint.setARGB(255, 255, 0, 0);
          }

          canvas.drawText("秒", (float)textX, (float)(ChatLayout.ascentBelow2 + lineY), paint);
          lineY += ChatLayout.lineHeightBelow2;
          summary.append("秒");
          summary.append("\n");
        }
      }

      if(this.state == 1000) {
        this.openButton.visible = false;
        this.burnButton.visible = false;
        textX = this.bounds.left + ChatLayout.lineHeightBelow2 / 3;
        if(this.selected) {
          paint.setARGB(255, 255, 255, 255);
        } else {
          paint.setARGB(255, 255, 0, 0);
        }

        canvas.drawText("状态：已焚毁", (float)textX, (float)(lineY + ChatLayout.ascentBelow2), paint);
        lineY += ChatLayout.lineHeightBelow2;
        summary.append("状态：已焚毁");
        summary.append("\n");
      } else if(this.state == 20) {
        this.openButton.visible = false;
        this.burnButton.visible = false;
        textX = this.bounds.left + ChatLayout.lineHeightBelow2 / 3;
        if(this.selected) {
          paint.setARGB(255, 255, 255, 255);
        } else {
          paint.setARGB(255, 255, 0, 0);
        }

        canvas.drawText("状态：已发送", (float)textX, (float)(lineY + ChatLayout.ascentBelow2), paint);
        lineY += ChatLayout.lineHeightBelow2;
        summary.append("状态：已发送");
        summary.append("\n");
      } else {
        // Lay out the two buttons centred, shrinking the gap when the widget is narrow.
        int buttonWidth = ChatLayout.lineHeightBelow1 * 2 + ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2;
        int buttonHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2;
        int gap = ChatLayout.lineHeightBelow1 * 2;
        // With lineHeightBelow1 20, buttons are 70 wide and the gap is 40. A 300-wide box gives
        // margin 60, which is kept. A 200-wide box gives margin 10 < 40, so gap and margin both
        // become (200 - 140) / 3 = 20.
        int margin = (this.bounds.width - buttonWidth * 2 - gap) / 2;
        if(margin < gap) {
          gap = (this.bounds.width - buttonWidth * 2) / 3;
          if(gap < 2) {
            gap = 2;
          }

          margin = gap;
        }

        int buttonTop = lineY + ChatLayout.lineHeightBelow2;
        int buttonLeft = margin + this.bounds.left;
        this.openButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);
        this.burnButton.setBounds(buttonLeft + buttonWidth + gap, buttonTop, buttonWidth, buttonHeight);
        this.openButton.visible = true;
        this.burnButton.visible = true;
        if(this.openButton.visible) {
          this.openButton.draw(canvas);
        }

        if(this.burnButton.visible) {
          this.burnButton.draw(canvas);
        }

        // countdownStarted keeps later draws from starting a second countdown thread.
        if(!this.countdownStarted) {
          this.countdownStarted = true;
          this.state = 0;
          this.countdownThread = new CountdownThread(this);
          this.countdownThread.start();
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    // REPLACE resets the clip to the whole screen so later drawing on this canvas is not confined
    // to the widget.
    canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
    this.description = summary.toString();
  }

  /**
   * For input type 1 the peer is the chat's ggPid and the entry is flagged as group; otherwise the
   * chat name is used. Only state 20 is stored as sent; every other state is stored as 1000, with
   * a byte count of 0 once the file is gone.
   */
  public final void sendBurnMessage() {
    try {
      String peer = this.source.host.getChatInfo().name;
      boolean isGroup = false;
      if(this.source.inputType == 1) {
        peer = this.source.host.getChatInfo().ggPid;
        isGroup = true;
      }

      boolean sent = this.state == 20;
      int fileBytes = 0;
      if(this.file != null) {
        fileBytes = (int)this.file.length();
      }

      int finalState = this.state == 20?20:1000;
      ChatHistory.appendMessageHeader(peer, this.source.host.getChatInfo().id, this.messageId, 3, sent?1:0, this.source.host.getChatInfo().history, isGroup, finalState, this.imageWidth, this.imageHeight, fileBytes, this.channel);
    } catch (Throwable e) {
      e.printStackTrace();
    }

  }
}

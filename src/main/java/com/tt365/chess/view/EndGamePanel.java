/*
 * Draws and handles touch for an end-of-game panel with a title bar, two image previews with their
 * pixel sizes, a two-line checkbox option and a confirm button. onImageLoaded stores each image,
 * passes it to the game frame and may repaint. drawPanel lays everything out again from the
 * current bounds and font metrics each time it runs, and it records the checkbox hit area that
 * onTouch later tests, so a draw must come before touches are hit-tested correctly. Releasing a
 * press inside confirm saves the record with the checkbox state and closes the game. postFrame
 * repaints only this panel's rectangle on the surface.
 */
package com.tt365.chess.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FilePanel;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;

public final class EndGamePanel implements BoardListener, ItemListener {
  /**
   * Static, so one bitmap is shared by every panel; it is drawn only while the checkbox is on, and
   * dismiss recycles it for all instances.
   */
  private static BitmapHolder sharedGroup = null;
  public GameScreen game;
  public Frame bounds;
  public ImageInfo redPiece;
  public ImageInfo blackPiece;
  public CellView confirmButton;
  /**
   * Checkbox state, flipped by touches on clickArea and passed to saveRecord on confirm.
   */
  public boolean toggled;
  public int titleHeight;
  public FilePanel view;
  public boolean touchPending;
  public boolean layoutDirty;
  public boolean dismissed;
  public boolean flipped;
  /**
   * Rewritten by each drawPanel call, so touches are tested against the layout of the last draw.
   */
  public HitBox clickArea;

  public final void onTouch(int px, int py) {
    this.touchPending = true;
    // The checkbox area is tested first and returns, so a point inside both areas never presses
    // the button.
    if (this.clickArea.contains(px, py)) {
      this.toggled = !this.toggled;
      this.postFrame();
      return;
    }
    if (this.confirmButton.containsPoint(px, py)) {
      // The disabled flag marks the pressed state; onRelease checks it to know that the press
      // began on the button.
      this.confirmButton.disabled = true;
      this.confirmButton.drawToSurface();
    }
  }

  public final void onRelease(int px, int py) {
    this.touchPending = false;
    // Releasing anywhere restores the button's look, but the record is saved only when the release
    // is still inside the button.
    if (this.confirmButton.disabled) {
      this.confirmButton.disabled = false;
      this.confirmButton.drawToSurface();
      if (this.confirmButton.containsPoint(px, py)) {
        if (this.game.frame.highlight != null) {
          this.game.frame.highlight.active = false;
          this.game.frame.highlight = null;
        }
        // The record is saved with the checkbox state first; after that the game is released, the
        // frame is made inactive and isReady2 is called on the main view.
        this.game.frame.saveRecord(this.toggled);
        this.game.release();
        this.game.frame.setActive(false);
        TT365.mainView.isReady2();
      }
    }
  }

  @Override
  public final void onImageLoaded(ImageInfo data, int tag, int unused, boolean immediate) {
    try {
      if (tag == 1) {
        this.redPiece = data;
        boolean isFlipped = this.flipped;
        // The second argument is true exactly when flipped is false.
        this.game.frame.setRedImage(this.redPiece, isFlipped ? false : true);
        if (immediate) {
          this.postFrame();
        }
      } else if (tag == 2) {
        this.blackPiece = data;
        // A black image whose file name ends in bbg0.gif replaces the frame's tint before the tint
        // is applied; other names keep the current tint.
        if (this.blackPiece.fileName != null && this.blackPiece.fileName.endsWith("bbg0.gif")) {
          this.game.frame.tint = new ArgbColor(-65536, false);
        }
        this.game.frame.setBlackImage(this.blackPiece, this.game.frame.tint);
        if (immediate) {
          this.postFrame();
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void onDone() {
    this.view = null;
  }

  @Override
  public final void onItem(String label, int unused, boolean hit) {
  }

  public static void prepare() {
  }

  public final void dismiss() {
    // Once this is set, drawPanel returns at once; the static bitmap is recycled, which also
    // affects any other panel sharing it.
    this.dismissed = true;
    BitmapHolder.recycle(sharedGroup);
  }

  public final void setArea(int x, int y, int w, int h) {
    // layoutDirty is set only when a coordinate actually changes, so passing the same area again
    // does nothing.
    if (this.bounds.left != x || this.bounds.top != y || this.bounds.width != w || this.bounds.height != h) {
      this.bounds.left = x;
      this.bounds.top = y;
      this.bounds.width = w;
      this.bounds.height = h;
      this.layoutDirty = true;
    }
  }

  public final void drawPanel(Canvas canvas) {
    if (this.dismissed) {
      return;
    }
    // The clip is REPLACEd by the whole screen so drawing is not held to an earlier, smaller
    // clip.
    canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    // The title bar is the small line height plus 6 pixels, and the body fills the rest of bounds
    // below it.
    this.titleHeight = ChatLayout.lineHeightBelow2 + 6;
    Paint boldPaint = ChatLayout.getSizePaint();
    Paint leftPaint = ChatLayout.getPaintBelow1();
    Paint rightLabelPaint = ChatLayout.getPaintBelow2();
    int paintIndex = ChessBoard.paintIndex;
    Paint sizePaint = ChatLayout.paints[paintIndex];
    rightLabelPaint.setARGB(255, 0, 132, 132);
    canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + titleHeight, rightLabelPaint);
    rightLabelPaint.setARGB(255, 0, 0, 0);
    canvas.drawText("\u6700\u7ec8\u9009\u5b9a", bounds.left + 5, bounds.top + (titleHeight + ChatLayout.ascentBelow2) / 2, rightLabelPaint);
    rightLabelPaint.setARGB(255, 240, 240, 192);
    canvas.drawRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width, bounds.top + bounds.height, rightLabelPaint);
    // The image column is at least 108 pixels wide, or the measured width of a sample size label
    // plus one if that is wider.
    int imgAreaWidth = (int) rightLabelPaint.measureText("1000x100") + 1;
    if (108 >= imgAreaWidth) {
      imgAreaWidth = 108;
    }
    int imgAreaHeight;
    // With large fonts the preview is a line plus a third tall. It shrinks while the body can't
    // hold it plus a label line and keeps a 6:1 ratio. For a line height of 24 that gives a height
    // of 32 and a width of 108*32/18 = 192, which replaces the measured width.
    if (18 < ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3) {
      imgAreaHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3;
      // shrink the preview until it fits under the title bar
      while (bounds.height - titleHeight - imgAreaHeight - ChatLayout.lineHeightBelow2 < 0) {
        imgAreaHeight--;
      }
      imgAreaWidth = 108 * imgAreaHeight / 18;
    } else {
      imgAreaHeight = 18;
    }
    int midWidth = (int) leftPaint.measureText("\u68cb\u5c40\u7ed3\u675f") + ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
    int btnTextWidth = (int) boldPaint.measureText("\u786e\u5b9a");
    int btnWidth = btnTextWidth + ChatLayout.lineHeight / 2;
    int btnHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
    if (btnWidth < 70) {
      btnWidth = 70;
    }
    if (btnHeight < 35) {
      btnHeight = 35;
    }
    // wide mode puts the button on the same row as the other items
    boolean wideMode = false;
    // Five gaps must fit around the two image columns, the option and the button on one row; more
    // than 10 pixels each selects wide mode. For a width of 600, an image of 108, an option of 100
    // and a button of 70, the gap is (600-108-58-100-70)/5 = 52.
    int gapStrategy = ((((bounds.width - imgAreaWidth) - 58) - midWidth) - btnWidth) / 5;
    if (gapStrategy > 10) {
      wideMode = true;
    } else {
      // Otherwise the button moves to a lower row, four gaps share the space without it, and each
      // gap is at least 5 pixels.
      gapStrategy = (((bounds.width - imgAreaWidth) - 58) - midWidth) / 4;
      if (gapStrategy < 5) {
        gapStrategy = 5;
      }
    }
    int xStart_red = bounds.left + gapStrategy;
    if ((this.redPiece != null && this.redPiece.frames != null) && redPiece.frames.frames[0].drawable != null) {
      int imageTop = bounds.top + titleHeight + (bounds.height - titleHeight - imgAreaHeight - 5 - ChatLayout.lineHeights[paintIndex]) / 2;
      this.redPiece.frames.frames[0].drawable.setBounds(xStart_red, imageTop, xStart_red + imgAreaWidth, imageTop + imgAreaHeight);
      this.redPiece.frames.frames[0].drawable.draw(canvas);
      sizePaint.setARGB(255, 0, 0, 255);
      String sizeText = redPiece.width + "x" + redPiece.height;
      canvas.drawText(sizeText, (int) (imgAreaWidth - sizePaint.measureText(sizeText)) / 2 + xStart_red, imgAreaHeight + imageTop + 5 + ChatLayout.ascents[paintIndex], sizePaint);
    }
    int xStart_black = xStart_red + (imgAreaWidth + gapStrategy);
    if ((this.blackPiece != null && this.blackPiece.frames != null) && blackPiece.frames.frames[0].drawable != null) {
      int srcWidth = blackPiece.frames.frames[0].width;
      int srcHeight = blackPiece.frames.frames[0].height;
      int scaledW;
      int scaledH;
      // scale the preview to fit a 58px column
      if (srcWidth <= 58 && srcHeight <= 58) {
        scaledH = srcHeight;
        scaledW = srcWidth;
      } else {
        // Larger images are set to 45 wide with the height in proportion, then capped at 58 high
        // with the width in proportion: 90x60 becomes 45x30, and 40x120 becomes 19x58.
        scaledW = 45;
        scaledH = srcHeight * 45 / srcWidth;
        if (scaledH > 58) {
          scaledW = srcWidth * 58 / srcHeight;
          scaledH = 58;
        }
      }
      int imageTop = bounds.top + titleHeight + (bounds.height - titleHeight - scaledH - ChatLayout.lineHeightBelow2) / 2;
      int imageLeft = (58 - scaledW) / 2 + xStart_black;
      this.blackPiece.frames.frames[0].drawable.setBounds(imageLeft, imageTop, scaledW + imageLeft, imageTop + scaledH);
      this.blackPiece.frames.frames[0].drawable.draw(canvas);
      sizePaint.setARGB(255, 0, 0, 255);
      String sizeText = blackPiece.width + "x" + blackPiece.height;
      canvas.drawText(sizeText, (int) (58.0F - sizePaint.measureText(sizeText)) / 2 + xStart_black, scaledH + imageTop + 5 + ChatLayout.ascents[paintIndex], sizePaint);
    }
    int optionX = xStart_black + (gapStrategy + 58);
    int work = bounds.height - titleHeight;
    if (!wideMode) {
      // In narrow mode the option is centered in the top half of the body and the button in the
      // bottom half.
      work /= 2;
    }
    int cy = (work - ChatLayout.lineHeightBelow1 * 2) / 2 + (bounds.top + titleHeight);
    // The hit area starts at the box and spans midWidth, which includes the box and the gap before
    // the text, so a touch on either label line toggles too.
    clickArea.left = optionX;
    clickArea.width = midWidth;
    clickArea.top = cy;
    clickArea.height = ChatLayout.lineHeightBelow1 * 2;
    leftPaint.setARGB(255, 0, 0, 255);
    canvas.drawText("\u68cb\u5c40\u7ed3\u675f", ChatLayout.lineHeight + optionX + ChatLayout.lineHeight / 4, ChatLayout.ascentBelow1 + cy, leftPaint);
    int secondLineY = ChatLayout.lineHeightBelow1 + cy;
    canvas.drawText("\u81ea\u52a8\u5b58\u8c31", ChatLayout.lineHeight + optionX + ChatLayout.lineHeight / 4, secondLineY + ChatLayout.ascentBelow1, leftPaint);
    int boxTop = cy + (ChatLayout.lineHeightBelow1 * 2 - ChatLayout.lineHeight) / 2;
    leftPaint.setARGB(255, 255, 255, 255);
    canvas.drawRect(optionX, boxTop, ChatLayout.lineHeight + optionX, ChatLayout.lineHeight + boxTop, leftPaint);
    if (this.toggled && sharedGroup != null && sharedGroup.drawable != null) {
      sharedGroup.drawable.setBounds(optionX, boxTop, ChatLayout.lineHeight + optionX, ChatLayout.lineHeight + boxTop);
      sharedGroup.drawable.draw(canvas);
    }
    leftPaint.setARGB(255, 0, 0, 0);
    // STROKE is used only for the outline; the style is set back to FILL because this Paint came
    // from ChatLayout and was not created here.
    leftPaint.setStyle(Paint.Style.STROKE);
    canvas.drawRect(optionX, boxTop, ChatLayout.lineHeight + optionX, ChatLayout.lineHeight + boxTop, leftPaint);
    leftPaint.setStyle(Paint.Style.FILL);
    int btnY;
    if (wideMode) {
      optionX += midWidth + gapStrategy;
      btnY = bounds.top + titleHeight + (work - btnHeight) / 2;
    } else {
      btnY = bounds.top + titleHeight + work + (work - btnHeight) / 2;
    }
    // keep the button inside the panel
    int btnX = optionX + btnWidth > bounds.left + bounds.width - 2 ? bounds.left + bounds.width - 2 - btnWidth : optionX;
    // In the same way, the button is pulled up so that it ends 4 pixels above the panel's bottom.
    int btnTop = btnY + btnHeight > bounds.top + bounds.height - 4 ? bounds.top + bounds.height - 4 - btnHeight : btnY;
    this.confirmButton.setBounds(btnX, btnTop, btnWidth, btnHeight);
    this.confirmButton.draw(canvas);
  }

  /**
   * The panel is repainted only when the surface exists and the main view's frame counter has
   * reached minFrames or maxFrames; every error is swallowed.
   */
  private void postFrame() {
    try {
      if (TT365.surfaceView != null && (TT365.mainView.frameCounter >= TT365.mainView.minFrames || TT365.mainView.frameCounter >= TT365.mainView.maxFrames)) {
        // Before stage 3 the panel is not drawn directly; isReady2 on the main view is called
        // instead.
        if (TT365.mainView.stage < 3) {
          TT365.mainView.isReady2();
          return;
        }
        Canvas canvas = null;
        boolean locked = false;
        try {
          canvas = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
          if (canvas != null) {
            locked = true;
            this.drawPanel(canvas);
          }
        } catch (Throwable e) {
        }
        // The canvas is posted only if lockCanvas returned one, so a failed lock is never
        // unlocked.
        if (locked) {
          try {
            TT365.mainView.holder.unlockCanvasAndPost(canvas);
          } catch (Throwable e) {
          }
        }
      }
    } catch (Throwable ignored) {
    }
  }
}

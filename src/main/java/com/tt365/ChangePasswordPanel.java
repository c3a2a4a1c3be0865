/*
 * Password-change form drawn straight onto the shared surface. The first draw lays it out from
 * ChatLayout metrics, and every draw records the three box rectangles and button bounds that
 * onPress hit-tests. Typing happens in the shared TT365.inputField. onPress asks the main view to
 * show that field for a box, and flushInput/applyInputText or tick copy its text back into the
 * matching static string. Pressing a button only marks it pressed; onRelease acts if the finger is
 * still inside. A valid submit detaches the panel and starts ServerConnectThread type 6 carrying
 * the three strings.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.util.Frame;

/**
 * 修改密码面板（居中对话框）
 *
 * 包含用户名、原密码、新密码三个输入框以及提交、取消两个按钮。
 *
 * 交互逻辑：
 * 1. 点提交：检查字段非空，启动类型为 6 的连接线程
 * 2. 点取消：关闭面板
 */
public final class ChangePasswordPanel implements Tickable {
  /**
   * Static and rewritten by every draw, so onPress tests the rectangles from the latest draw; they
   * hold nothing useful before the first draw.
   */
  public static Frame usernameBox = new Frame();     // 用户名输入框
  public static Frame oldPasswordBox = new Frame();   // 旧密码输入框
  public static Frame newPasswordBox = new Frame();   // 新密码输入框
  /**
   * The three strings are static, so typed text outlives the panel; the constructor refills only
   * the username.
   */
  public static String usernameText = "";             // 输入框文本缓存
  public static String oldPasswordText = "";
  public static String newPasswordText = "";
  public int mode = 0;
  public FileManagerView owner = null;
  public Frame bounds = new Frame();
  public int titleHeight = 30;
  public int buttonHeight = 45;
  public boolean active = false;
  public boolean touching = false;
  public boolean submitted = false;                // 提交或取消后置位
  public CellView cancelButton = null;
  public CellView submitButton = null;
  /**
   * True until draw has computed title, button and row sizes and the centered bounds; until then
   * bounds stays empty.
   */
  public boolean layoutPending = true;
  public int gap = 0;
  public int rowSpacing = 0;

  public ChangePasswordPanel(FileManagerView owner, int mode) {
    this.owner = owner;
    this.mode = 0;
    this.cancelButton = new CellView("取消", 0);
    this.submitButton = new CellView("提交", 0);
    // Prefill the username with the current name; the two password strings keep whatever they held
    // before.
    usernameText = TT365.currentName;
  }

  /**
   * Repaints only this panel's rectangle. Nothing happens until the surface's frameCounter reaches
   * minFrames or maxFrames, and before stage 3 the surface's isReady2 is called instead of
   * drawing. The canvas is posted only when lockCanvas actually returned one.
   */
  private void drawToCanvas() {
    try {
      if (TT365.surfaceView != null) {
        if (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames) {
          if (TT365.surfaceView.stage < 3) {
            TT365.surfaceView.isReady2();
          } else {
            Canvas canvas = null;
            boolean locked = false;
            try {
              canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
              if (canvas != null) {
                locked = true;
                this.draw(canvas);
              }
            } catch (Throwable ignored) {
            }

            if (locked) {
              try {
                TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
              } catch (Throwable ignored) {
              }
            }
          }
        }
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Marks the input as flushed, pauses the main view while the surface is playing, then commits
   * any pending keyboard text; true means text was committed and the caller should repaint.
   */
  private boolean flushInput() {
    TT365.inputFlushed = true;
    if (TT365.surfaceView != null && TT365.surfaceView.playing) {
      TT365.mainView.pause2();
    }

    return applyInputText();
  }

  /**
   * activeInputId above 0 means the shared input field is editing a box; its text goes to the
   * string whose id matches. Then the keyboard callback is cleared and "N" is posted on TT_InputE.
   * When nothing was being edited it returns false and changes nothing.
   */
  private static boolean applyInputText() {
    if (TT365.activeInputId > 0) {
      if (TT365.activeInputId == InputIds.changePasswordUser) {
        usernameText = TT365.inputField.getText().toString();
      } else if (TT365.activeInputId == InputIds.oldPassword) {
        oldPasswordText = TT365.inputField.getText().toString();
      } else if (TT365.activeInputId == InputIds.newPassword) {
        newPasswordText = TT365.inputField.getText().toString();
      }

      TT365.keyboardCallback = null;
      TT365.mainView.postEvent("TT_InputE", "N");
      return true;
    } else {
      return false;
    }
  }

  /**
   * Pending text is committed first, so moving from one box to another keeps what was typed.
   * Buttons only get the pressed look here (disabled = true) and act in onRelease. A text box
   * makes this panel the keyboard callback and posts "Y" followed by that box's InputIds value.
   */
  public final void onPress(int x, int y) {
    this.touching = true;
    if (this.flushInput()) {
      this.drawToCanvas();
    }

    if (this.submitButton.containsPoint(x, y)) {
      this.submitButton.disabled = true;
      this.submitButton.drawToSurface();
    } else if (this.cancelButton.containsPoint(x, y)) {
      this.cancelButton.disabled = true;
      this.cancelButton.drawToSurface();
    } else if (usernameBox.containsPoint(x, y)) {
      TT365.keyboardCallback = this;
      TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.changePasswordUser);
      TT365.mainView.release();
    } else if (oldPasswordBox.containsPoint(x, y)) {
      TT365.keyboardCallback = this;
      TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.oldPassword);
      TT365.mainView.release();
    } else if (newPasswordBox.containsPoint(x, y)) {
      TT365.keyboardCallback = this;
      TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.newPassword);
      TT365.mainView.release();
    }
  }

  /**
   * Draws the whole panel, lazily computing its layout. With lineHeight 20 and lineHeightBelow1 18
   * the title is 27, the button strip 40, rows 30 and spacing 13. The height is then
   * 27+40+3*30+4*13+20/3 = 215. The width is 240 unless the screen is narrower than 250.
   */
  public final void draw(Canvas canvas) {
    try {
      if (this.layoutPending) {
        this.layoutPending = false;
        this.titleHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2;
        this.buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        this.gap = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        this.rowSpacing = ChatLayout.lineHeight * 2 / 3;
        // Three rows of height gap, with rowSpacing above, between and below them, plus the title
        // and button strips.
        this.bounds.height = this.titleHeight + this.buttonHeight + this.gap * 3 + this.rowSpacing * 4;
        this.bounds.height += ChatLayout.lineHeight / 3;
        int bw = ChatLayout.lineHeight * 12;
        if (bw > ChatLayout.screenWidth - ChatLayout.lineHeight / 2) {
          bw = ChatLayout.screenWidth - ChatLayout.lineHeight / 2;
        }

        int bh = this.bounds.height;
        int bx = (ChatLayout.screenWidth - bw) / 2;
        // Centered horizontally on the screen and vertically between contentTop and dividerY.
        int by = TT365.contentTop + (ChatLayout.dividerY - TT365.contentTop - bh) / 2;
        if (this.bounds.left != bx || this.bounds.top != by || this.bounds.width != bw || this.bounds.height != bh) {
          this.bounds.left = bx;
          this.bounds.top = by;
          this.bounds.width = bw;
          this.bounds.height = bh;
        }
      }

      // REPLACE with the full screen widens any narrower clip left on this canvas.
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
      Paint paint = ChatLayout.getSizePaint();
      Paint tp = ChatLayout.getPaintBelow1();
      RectF rect = new RectF((float)this.bounds.left, (float)this.bounds.top, (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.bounds.height));
      paint.setARGB(255, 255, 255, 255);
      canvas.drawRoundRect(rect, 3.0F, 3.0F, paint);
      paint.setARGB(255, 0, 132, 132);
      // The title, body and button strips are inset one pixel, so the white rounded rectangle
      // drawn first shows around them as a border.
      canvas.drawRect((float)(this.bounds.left + 1), (float)(this.bounds.top + 1), (float)(this.bounds.left + this.bounds.width - 1), (float)(this.bounds.top + this.titleHeight), paint);
      paint.setARGB(255, 66, 69, 74);
      canvas.drawRect((float)(this.bounds.left + 1), (float)(this.bounds.top + this.titleHeight), (float)(this.bounds.left + this.bounds.width - 1), (float)(this.bounds.top + this.bounds.height - this.buttonHeight), paint);
      paint.setARGB(255, 189, 190, 189);
      canvas.drawRect((float)(this.bounds.left + 1), (float)(this.bounds.top + this.bounds.height - this.buttonHeight), (float)(this.bounds.left + this.bounds.width - 1), (float)(this.bounds.top + this.bounds.height - 1), paint);
      tp.setARGB(255, 0, 0, 0);
      canvas.drawText("修改密码", (float)(this.bounds.left + 8), (float)(this.bounds.top + (this.titleHeight - ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1), tp);
      // maxW, the label width without colon, is the span each label is spread across. lw includes
      // the full-width colon, so all three input boxes start at the same x.
      int maxW = (int)paint.measureText("用户名");
      int lw = (int)paint.measureText("用户名：");
      int ix = this.bounds.top + this.titleHeight + this.rowSpacing;
      int tx = this.bounds.left + ChatLayout.lineHeight / 2;
      // Baseline that centers one text line vertically within a row of height gap.
      int ty = ix + (this.gap - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
      paint.setARGB(255, 255, 255, 255);
      TT365.drawSpacedText(canvas, paint, "用户名", tx, ty, maxW);
      canvas.drawText("：", (float)(tx + maxW), (float)ty, paint);
      int iLeft = tx + lw;
      paint.setARGB(255, 255, 255, 255);
      // White fill, then the text, then a teal outline of the same rectangle; the style is set
      // back to FILL for the following shapes.
      canvas.drawRect((float)iLeft, (float)ix, (float)(this.bounds.left + this.bounds.width - ChatLayout.lineHeight), (float)(ix + this.gap), paint);
      String uText = usernameText == null ? "" : usernameText;
      paint.setARGB(255, 0, 0, 0);
      canvas.drawText(uText, (float)(iLeft + 2), (float)ty, paint);
      paint.setARGB(255, 0, 128, 128);
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawRect((float)iLeft, (float)ix, (float)(this.bounds.left + this.bounds.width - ChatLayout.lineHeight), (float)(ix + this.gap), paint);
      paint.setStyle(Paint.Style.FILL);
      // Record this row's box for onPress; it ends one lineHeight short of the panel's right edge.
      usernameBox.left = iLeft;
      usernameBox.top = ix;
      usernameBox.height = this.gap;
      usernameBox.width = this.bounds.left + this.bounds.width - ChatLayout.lineHeight - iLeft;
      // Next row starts one row height plus one rowSpacing lower.
      ix += this.gap + this.rowSpacing;
      tx = this.bounds.left + ChatLayout.lineHeight / 2;
      ty = ix + (this.gap - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
      paint.setARGB(255, 255, 255, 255);
      TT365.drawSpacedText(canvas, paint, "原密码", tx, ty, maxW);
      canvas.drawText("：", (float)(tx + maxW), (float)ty, paint);
      iLeft = tx + lw;
      paint.setARGB(255, 255, 255, 255);
      canvas.drawRect((float)iLeft, (float)ix, (float)(this.bounds.left + this.bounds.width - ChatLayout.lineHeight), (float)(ix + this.gap), paint);
      String oText = oldPasswordText == null ? "" : oldPasswordText;
      paint.setARGB(255, 0, 0, 0);
      canvas.drawText(oText, (float)(iLeft + 2), (float)ty, paint);
      paint.setARGB(255, 0, 128, 128);
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawRect((float)iLeft, (float)ix, (float)(this.bounds.left + this.bounds.width - ChatLayout.lineHeight), (float)(ix + this.gap), paint);
      paint.setStyle(Paint.Style.FILL);
      oldPasswordBox.left = iLeft;
      oldPasswordBox.top = ix;
      oldPasswordBox.height = this.gap;
      oldPasswordBox.width = this.bounds.left + this.bounds.width - ChatLayout.lineHeight - iLeft;
      ix += this.gap + this.rowSpacing;
      tx = this.bounds.left + ChatLayout.lineHeight / 2;
      ty = ix + (this.gap - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
      paint.setARGB(255, 255, 255, 255);
      TT365.drawSpacedText(canvas, paint, "新密码", tx, ty, maxW);
      canvas.drawText("：", (float)(tx + maxW), (float)ty, paint);
      iLeft = tx + lw;
      paint.setARGB(255, 255, 255, 255);
      canvas.drawRect((float)iLeft, (float)ix, (float)(this.bounds.left + this.bounds.width - ChatLayout.lineHeight), (float)(ix + this.gap), paint);
      String nText = newPasswordText == null ? "" : newPasswordText;
      paint.setARGB(255, 0, 0, 0);
      canvas.drawText(nText, (float)(iLeft + 2), (float)ty, paint);
      paint.setARGB(255, 0, 128, 128);
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawRect((float)iLeft, (float)ix, (float)(this.bounds.left + this.bounds.width - ChatLayout.lineHeight), (float)(ix + this.gap), paint);
      paint.setStyle(Paint.Style.FILL);
      newPasswordBox.left = iLeft;
      newPasswordBox.top = ix;
      newPasswordBox.height = this.gap;
      newPasswordBox.width = this.bounds.left + this.bounds.width - ChatLayout.lineHeight - iLeft;
      paint.setARGB(255, 192, 192, 192);
      canvas.drawRect((float)this.bounds.left, (float)(this.bounds.top + this.bounds.height - this.buttonHeight), (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.bounds.height), paint);
      int bWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
      int bHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
      int bY = this.bounds.top + this.bounds.height - this.buttonHeight + (this.buttonHeight - bHeight) / 2;
      int bGap = ChatLayout.lineHeight * 2;
      // Two buttons three lineHeights wide with a two-lineHeight gap are centered. If the side
      // margin would be smaller than that gap, the free width is split into three equal parts
      // instead. With lineHeight 20 and width 200, bX = (200-120-40)/2 = 20, which is below 40, so
      // bX = bGap = (200-120)/3 = 26.
      int bX = (this.bounds.width - bWidth * 2 - bGap) / 2;
      if (bX < bGap) {
        bX = (this.bounds.width - bWidth * 2) / 3;
        bGap = bX;
      }

      bX += this.bounds.left;
      this.submitButton.setBounds(bX, bY, bWidth, bHeight);
      this.cancelButton.setBounds(bX + bWidth + bGap, bY, bWidth, bHeight);
      this.submitButton.draw(canvas);
      this.cancelButton.draw(canvas);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Polled counterpart of flushInput: pending text is stored and the main view's isReady2 is
   * called, without pausing or repainting the panel.
   */
  @Override
  public final void tick() {
    if (applyInputText()) {
      TT365.mainView.isReady2();
    }
  }

  /**
   * Acts only for the button that onPress marked, and only if the release lands inside it, so
   * sliding off a pressed button drops the press. The pressed look is cleared and redrawn in every
   * case.
   */
  public final void onRelease(int x, int y) {
    this.touching = false;
    if (this.submitButton.disabled) {
      this.submitButton.disabled = false;
      this.submitButton.drawToSurface();
      if (this.submitButton.containsPoint(x, y)) {
        try {
          // Each field is trimmed and written back before it is checked. The first empty one, in
          // order username, old, new, shows a dialog and returns with the panel still open.
          if (usernameText != null) {
            usernameText = usernameText.trim();
          }

          if (usernameText == null || usernameText.equals("")) {
            TT365.mainView.showDialog("请输入用户名！", 0, null);
            return;
          }

          if (oldPasswordText != null) {
            oldPasswordText = oldPasswordText.trim();
          }

          if (oldPasswordText == null || oldPasswordText.equals("")) {
            TT365.mainView.showDialog("请输入原密码！", 0, null);
            return;
          }

          if (newPasswordText != null) {
            newPasswordText = newPasswordText.trim();
          }

          if (newPasswordText == null || newPasswordText.equals("")) {
            TT365.mainView.showDialog("请输入新密码！", 0, null);
            return;
          }

          // The owner is detached and repainted first. The thread starts only after its three
          // fields are set and the wait message is posted.
          this.owner.subPanel = null;
          this.owner.drawToSurface();
          this.submitted = true;

          // The three texts travel in the thread's account, oldPassword and newPassword fields.
          TT365.connectThread = new ServerConnectThread(6);
          TT365.connectThread.account = usernameText;
          TT365.connectThread.oldPassword = oldPasswordText;
          TT365.connectThread.newPassword = newPasswordText;

          TT365.mainView.postEventWithLevel(TT365.strings.lookup("wait"), TT365.strings.lookup("connecting"), TT365View.MODE_MAIN);
          TT365.connectThread.start();

        } catch (Throwable t) {
          // Any error here shows a dialog with the exception text; depending on where it happened,
          // the panel may already be detached.
          TT365.mainView.showDialog("失败！原因：ex=" + t.toString(), 0, null);
        }
      }
    } else if (this.cancelButton.disabled) {
      this.cancelButton.disabled = false;
      this.cancelButton.drawToSurface();
      if (this.cancelButton.containsPoint(x, y)) {
        // Cancel only detaches the panel; typed strings stay in the static fields for the next
        // panel.
        this.owner.subPanel = null;
        this.submitted = true;
        this.owner.drawToSurface();
      }
    }
  }

  /**
   * Same first step as onPress: commit pending input and repaint; the result tells the caller
   * whether anything was committed.
   */
  public final boolean handleInput() {
    if (this.flushInput()) {
      this.drawToCanvas();
      return true;
    } else {
      return false;
    }
  }
}

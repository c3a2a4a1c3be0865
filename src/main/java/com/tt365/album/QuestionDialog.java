/*
 * A modal panel over the photo album asks the question held in a FolderItem's password field and
 * opens that folder only if the typed answer matches its path field. draw lays the panel out once,
 * paints it, and records the answer box and button bounds that the pointer handlers hit-test, so
 * touches only work after a first draw. A tap on the answer box posts an input request. tick and
 * onPointerDown poll for finished input and copy the text into typedAnswer. OK or cancel ends in
 * release, which sets closed and frees the divider bitmap.
 */
package com.tt365.album;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.TT365;
import com.tt365.Tickable;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Frame;

public final class QuestionDialog implements Tickable {
 public PhotoAlbumView owner = null;
 public FolderItem     question = null;

 /**
  * Screen rectangle of the whole panel, computed in draw on the first layout pass.
  */
 public Frame panelBounds = new Frame();
 public int titleHeight = 30;
 public int buttonBarHeight = 45;
 public boolean ready = false;
 public boolean touchActive = false;
 public boolean closed = false;

 /**
  * Layout runs only while this is true and draw clears it, so later screen or font changes are not
  * picked up unless it is set back to true.
  */
 public boolean layoutPending = true;

 /**
  * Each button's disabled flag serves as its pressed state between pointer down and pointer up.
  */
 public CellView cancelButton = null;
 public CellView okButton = null;

 private BitmapHolder lineImage;

 public boolean inputFocused = false;
 /**
  * Static, so every instance shares it. It is rewritten on each draw and read by onPointerDown for
  * hit-testing.
  */
 public static Frame answerBox = new Frame();
 /**
  * Static and never reset here, so text from an earlier dialog stays until new input replaces it.
  */
 public static String typedAnswer = "";
 public int rowHeight = 0;
 public int rowGap = 0;

 public QuestionDialog(PhotoAlbumView parentView, FolderItem folder) {
  owner = parentView;
  question = folder;

  // 创建控件
  cancelButton = new CellView("\u53d6\u6d88", 0);
  okButton = new CellView("\u786e\u5b9a", 0);

  // 加载图标
  try {
   // Load failures are swallowed, leaving the dialog usable without the divider image.
   lineImage = new BitmapHolder();
   BitmapHolder.loadFromAssets(lineImage,
     TT365.mainView.getResources().getAssets(), "images/ln_line.png", 1);
  } catch (Throwable t) {
  }
 }

 // 取回输入框中的答案并关闭输入
 private static boolean consumeTextInput() {
	  // A positive finishedInputId means some text input ended. Any id closes the keyboard, but
	  // only the questionAnswer id updates typedAnswer. Returning true lets callers run isReady2.
	  if (TT365.finishedInputId > 0) {
	   if (TT365.finishedInputId == InputIds.questionAnswer) {
	    typedAnswer = TT365.inputField.getText().toString();
	   }
	   TT365.keyboardCallback = null;
	   TT365.mainView.postEvent("TT_InputE", "N");
	   return true;
	  }
	  return false;
	 }


 private void release() {
  // After this, lineImage is null.
  closed = true;
  BitmapHolder.recycle(lineImage);
  lineImage = null;
 }

 public final void onPointerDown(int px, int py) {

  touchActive = true;
  TT365.touchDown = true;

  // Pauses surface playback so it does not run under the dialog.
  if (TT365.surfaceView.playing) {
   TT365.mainView.pause2();
  }

  // A tap while the keyboard is open first collects the typed text, then goes on to normal
  // hit-testing.
  if (consumeTextInput()) {
   TT365.mainView.isReady2();
  }

  // Targets are checked in order: OK, then cancel, then the answer box. Only the first hit is
  // handled.
  if (okButton.containsPoint(px, py)) {
   okButton.disabled = true;
   okButton.drawToSurface();
  } else if (cancelButton.containsPoint(px, py)) {
   cancelButton.disabled = true;
   cancelButton.drawToSurface();
  } else if (answerBox.containsPoint(px, py)) {
   // Registering this as keyboardCallback and posting "Y" plus the questionAnswer id opens input.
   // consumeTextInput later matches that same id.
   TT365.keyboardCallback = this;
   TT365.mainView.postEvent(
     "TT_InputE", "Y" + InputIds.questionAnswer);
   TT365.mainView.release();
  }
 }

 public final void onPointerUp(int px, int py) {

  touchActive = false;

  // Only a button armed by onPointerDown can act. Releasing outside it just redraws the button
  // unpressed.
  if (okButton.disabled) {
   okButton.disabled = false;
   okButton.drawToSurface();
   if (okButton.containsPoint(px, py)) {
    try {
     boolean isCorrect = true;
     // 没有设置答案时直接通过
     if (question.path != null &&
       question.path.length() > 0) {
      if(typedAnswer == null) {
       isCorrect = false;
      } else if (!typedAnswer.equals(question.path)) {
       isCorrect = false;
      }
     }
     if(isCorrect) {
    	 // folderPage is cleared before enterFolder, and release runs only after a correct answer,
    	 // so a wrong answer leaves the dialog open.
    	 owner.folderPage = null;
         owner.enterFolder(question);
         release();
     } else {
         TT365.mainView.showDialog("\u7b54\u6848\u4e0d\u5bf9\uff01", 0, null);
     }
    } catch (Throwable t) {
     t.printStackTrace();
     // Any failure while opening the folder is shown in a dialog containing the exception text.
     TT365.mainView.showDialog("\u5931\u8d25\uff01\u539f\u56e0\uff1a"+"ex=" + t.toString(), 0, null);
    }
   }
  } else if (cancelButton.disabled) {
   cancelButton.disabled = false;
   cancelButton.drawToSurface();
   if (cancelButton.containsPoint(px, py)) {
    // Cancel clears folderPage and redraws the album without entering the folder.
    owner.folderPage = null;
    owner.redraw();
    release();
   }
  }
 }

 @Override
 public final void tick() {
  // Polling each tick catches input that ends without a touch on the dialog.
  if(consumeTextInput()) {
   TT365.mainView.isReady2();
  }
 }

 public final void draw(Canvas canvas) {
  try {
   if(layoutPending) {
    layoutPending = false;
    // 标题栏
    titleHeight = 30;
    if (titleHeight < ChatLayout.lineHeightBelow1 + 6) {
     titleHeight = ChatLayout.lineHeightBelow1 + 6;
    }
    // 底部栏
    buttonBarHeight = ChatLayout.lineHeight + 8 + 20;
    if (buttonBarHeight < 45) {
     buttonBarHeight = 45;
    }
    // 内容区高度
       rowHeight = ChatLayout.lineHeight + 6;
       rowGap = ChatLayout.lineHeight * 2 / 3;
       int contentHeight = rowHeight * 2;
       contentHeight += rowGap * 3;
    // 面板的高度
    panelBounds.height = titleHeight + buttonBarHeight + contentHeight;
    // 面板宽、高、位置
    int panelWidth = ChatLayout.lineHeight * 10;
    if (panelWidth > ChatLayout.screenWidth - 10) {
     panelWidth = ChatLayout.screenWidth - 10;
    }
    int panelLeft = (ChatLayout.screenWidth - panelWidth) / 2;
    // Centers the panel between the title bar and dividerY. The offset goes negative when the
    // panel is taller than that gap.
    int offsetY = (ChatLayout.dividerY - TT365.titleBarHeight - panelBounds.height) / 2;
    int panelTop = TT365.titleBarHeight + offsetY;
    int panelHeight = panelBounds.height;
    if (panelBounds.left != panelLeft
      || panelBounds.top != panelTop
      || panelBounds.width != panelWidth
      || panelBounds.height != panelHeight) {
     panelBounds.left = panelLeft;
     panelBounds.top = panelTop;
     panelBounds.width = panelWidth;
     panelBounds.height = panelHeight;
    }
   }

   // 裁剪区
   canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
     Region.Op.REPLACE);

   // 画笔
   Paint pnt = ChatLayout.getSizePaint();
   Paint paintSmall = ChatLayout.getPaintBelow1();

   // 全体, 圆角矩形
   canvas.drawRoundRect(new RectF(panelBounds.left, panelBounds.top,
       panelBounds.left + panelBounds.width, panelBounds.top + panelBounds.height),
     3, 3, pnt);

   // 标题栏
   pnt.setARGB(255, 0, 132, 132);
   canvas.drawRect(panelBounds.left + 1,
     panelBounds.top + 1,
     panelBounds.left + panelBounds.width - 1,
     panelBounds.top + titleHeight, pnt);

   // 内容栏
   pnt.setARGB(255, 66, 69, 74);
   canvas.drawRect(panelBounds.left + 1,
     panelBounds.top + titleHeight + 1,
     panelBounds.left + panelBounds.width - 1,
     panelBounds.top + panelBounds.height - buttonBarHeight, pnt);

   // 底部栏, 灰色
   pnt.setARGB(255, 189, 190, 189);
   canvas.drawRect(panelBounds.left + 1,
     panelBounds.top + panelBounds.height - buttonBarHeight,
     panelBounds.left + panelBounds.width - 1,
     panelBounds.top + panelBounds.height - 1
     , pnt);

   // 标题栏下的分隔线
   {
    // A one-pixel-high strip across the inner width at the bottom edge of the title bar.
    lineImage.drawable.setBounds(
      panelBounds.left + 1,
      panelBounds.top + titleHeight - 1,
      panelBounds.left + 1 + panelBounds.width - 2,
      panelBounds.top + titleHeight - 1 + 1);
    lineImage.drawable.draw(canvas);
   }

   // 标题
   paintSmall.setARGB(255, 0, 0, 0);
   final String title = "\u8bf7\u56de\u7b54";
   // Centers the text's line box in the title bar and adds ascentBelow1 to reach the baseline.
   canvas.drawText(title, panelBounds.left + 8,
     panelBounds.top + (titleHeight - ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1,
     paintSmall);

   // 内容文字
   final String SZ = "\u663e\u793a";
   final String SZC = "\u663e\u793a\uff1a";
   // maxW is the label width. The label is spaced out to that width, the colon follows it, and the
   // value starts at x + maxWC.
   int maxW = (int) pnt.measureText(SZ);
   int maxWC = (int) pnt.measureText(SZC);
   int y = panelBounds.top + titleHeight;
   {
    // 问题
    int y2 = y + rowGap;
    // Question row top is y + rowGap. The answer row sits one rowHeight and one more rowGap below
    // it.
    int ry = y2 + (rowHeight - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
    int x = panelBounds.left + 8 + 7;
    pnt.setARGB(255, 255, 255, 255);
    TT365.drawSpacedText(canvas, pnt, "\u95ee\u9898",
      x, ry, maxW);
    canvas.drawText("\uff1a", 
      x + maxW, ry, pnt);
    int valueX = x + maxWC;
    int maxWidth = rowHeight;
    maxWidth = maxWidth
      - ChatLayout.lineHeight;
    // The question text shown is question.password. A null value is drawn as empty.
    String value = question.password;
    if(value == null) {
     value = "";
    }
    pnt.setARGB(255, 255, 255, 255);
    canvas.drawText(
      value, 
      valueX + 2, ry, pnt);
   }
   {
    // 答案
    int y2 = y + rowGap + rowHeight + rowGap;
    int ry = y2 + (rowHeight - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
    int x = panelBounds.left + 8 + 7;
    pnt.setARGB(255, 255, 255, 255);
    TT365.drawSpacedText(canvas, pnt, "\u7b54\u6848",
      x, ry, maxW);
    canvas.drawText("\uff1a", 
      x + maxW, ry, pnt);
    int valueX = x + maxWC;
    // Box top is cy + 1, height lineHeight + 5, ending 25 px short of the panel's right edge.
    int cy = y2 + (rowHeight - ChatLayout.lineHeight - 5) / 2;
    int maxWidth = panelBounds.left + panelBounds.width - valueX - 25;
    // 答案显示区的白矩形
    pnt.setARGB(255, 255, 255, 255);
    canvas.drawRect(valueX, 
      cy + 1, 
      valueX + maxWidth, 
      cy + 1 + ChatLayout.lineHeight + 5, 
      pnt);
    // 答案显示区的内容
    String value = typedAnswer;
    if(value == null) value = "";
    pnt.setARGB(255, 0, 0, 0);
    canvas.drawText(value, valueX + 2, ry, pnt);
    // 边框
    pnt.setARGB(255, 0, 128, 128);
    // The border is drawn with STROKE, then the paint goes back to FILL so the fills that follow
    // are not outlines.
    pnt.setStyle(Paint.Style.STROKE);
    canvas.drawRect(valueX, 
      cy + 1, 
      valueX + maxWidth, 
      cy + 1 + ChatLayout.lineHeight + 5, 
      pnt);
    pnt.setStyle(Paint.Style.FILL);
    // 记下答案显示区矩形
    answerBox.left = valueX;
    answerBox.top = cy + 1;
    answerBox.height = ChatLayout.lineHeight + 5;
    answerBox.width = panelBounds.left + panelBounds.width - 25 - valueX;
   }

   // 按钮
   {
    // 底部栏背景
    pnt.setARGB(255, 192, 192, 192);
    canvas.drawRect(
      panelBounds.left,
      panelBounds.top + panelBounds.height - buttonBarHeight,
      panelBounds.left + panelBounds.width,
      panelBounds.top + panelBounds.height,
      pnt);
    // Each button is three line heights wide and 1.5 high, vertically centered in the bar.
    int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
    int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
    int buttonTop = (buttonBarHeight - buttonHeight) / 2;
    int buttonY = panelBounds.top + panelBounds.height - buttonBarHeight + buttonTop;
    int buttonSpacing = ChatLayout.lineHeight * 2;
    int buttonStartX = (panelBounds.width - buttonWidth * 2 - buttonSpacing) / 2;
    // If the side margin is smaller than the spacing, the free width is split into three equal
    // gaps. For example, width 300 and lineHeight 30 give buttons 90 wide, a margin of 30 that is
    // less than 60, so both spacing and margin become 40.
    if (buttonStartX < buttonSpacing) {
     buttonSpacing = (panelBounds.width - buttonWidth * 2) / 3;
     buttonStartX = buttonSpacing;
    }
    {
     int x = panelBounds.left + buttonStartX;
     // Buttons get their bounds here on each draw, so hit-testing follows the last drawn position.
     okButton.setBounds(x, buttonY, buttonWidth, buttonHeight);
    }
    {
     int x = panelBounds.left + buttonStartX + buttonWidth + buttonSpacing;
     cancelButton.setBounds(x, buttonY, buttonWidth, buttonHeight);
    }

    okButton.draw(canvas);
    cancelButton.draw(canvas);
   }

  } catch (Throwable t) {
   // A drawing error is only printed, so the frame may be left partly drawn.
   t.printStackTrace();
  }

 }

}

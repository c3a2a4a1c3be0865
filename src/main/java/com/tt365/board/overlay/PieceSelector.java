/*
 * Shows a scrollable grid of piece images: slot 0 holds a built-in asset and the later slots hold
 * image files found under the storage directory. layout turns screen and font metrics into cell,
 * row and column sizes; it runs lazily whenever layoutDirty is set, for example by setBounds or by
 * the owning controller. draw paints the title bar, a button, the cells with their size labels,
 * the selection outlines, the delete icons and a scroll bar. A press hit-tests a cell and marks
 * it, a drag scrolls the content, and a release on the same cell passes the chosen piece to the
 * listener as an ImageInfo.
 */
package com.tt365.board.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

public final class PieceSelector
  implements ScrollListener, Marker
{
  /**
   * Static, so it is shared by all instances. layout sets it with ChatLayout.fitTextIndex, and it
   * picks the paint and ascent used for the size labels.
   */
  public static int paintIndex = 5;
  public ChessController owner = null;
  public Frame bounds = new Frame();
  public int titleHeight = 24;
  public int cellSpacing = 10;
  public int cellWidth = 96;
  public int cellHeight = 35;
  public int rowHeight = 35;
  public int thumbSize = 20;
  public int columns = 1;
  /**
   * Always zero or negative, since onDrag caps it at 0; the content is drawn shifted up by its
   * magnitude.
   */
  public int scrollOffset = 0;
  public int contentHeight = 0;
  public int lastX = 0;
  public int lastY = 0;
  public boolean scrollEnabled = false;
  public boolean scrolled = false;
  /**
   * Set on release when the press and the release hit the same cell. It then gets a red outline
   * and names the piece reported to the listener.
   */
  public int hoverIndex = -1;
  public int selectedIndex = -1;
  /**
   * Set on press when the delete strip under a custom piece is touched; slot 0 never gets one.
   */
  public int deleteIndex = -1;
  /**
   * Entry i-1 belongs to slot i of pieces, pieceWidths and pieceHeights.
   */
  public File[] pieceFiles = new File[0];
  public BitmapHolder[] pieces = new BitmapHolder[0];
  public int[] pieceWidths = new int[0];
  public int[] pieceHeights = new int[0];
  public BitmapHolder deleteIcon = null;
  public BoardListener listener = null;
  public boolean recycled = false;
  public boolean dirty = false;
  public boolean touchDown = false;
  /**
   * Starts true, so the constructor's call to layout actually computes the sizes.
   */
  public boolean layoutDirty = true;
  public CellView customButton = new CellView("自制棋子", 0);
  public int contentTop = 20;
  public long startTime = 0L;

  public PieceSelector(ChessController owner)
  {
    this.owner = owner;
    int fileCount = 0;
    try
    {
      // Any failure here leaves fileCount at 0, so only the built-in piece is offered.
      File gameDir = new File(TT365.storageDir, "wzq");
      File piecesDir = new File(gameDir, "qizis");
      if (piecesDir.exists())
      {
        this.pieceFiles = piecesDir.listFiles();
        if (this.pieceFiles != null)
          fileCount = this.pieceFiles.length;
      }
    }
    catch (Throwable ignored)
    {
    }
    // Slot 0 is the built-in piece, the further slots are the image files found in wzq/qizis.
    this.pieces = new BitmapHolder[1 + fileCount];
    this.pieceWidths = new int[1 + fileCount];
    this.pieceHeights = new int[fileCount + 1];
    int[] builtinWidths = { 62 };
    int[] builtinHeights = { 31 };
    // The loop runs once. The built-in piece reports a fixed size of 62x31 rather than the size of
    // the loaded bitmap.
    for (int index = 0; index <= 0; index++)
    {
      this.pieces[index] = new BitmapHolder();
      BitmapHolder.loadFromAssets(this.pieces[index], TT365.mainView.getResources().getAssets(), "wzq/iimages/qz" + (index + 1) + ".png", 1);
      this.pieceWidths[index] = builtinWidths[index];
      this.pieceHeights[index] = builtinHeights[index];
    }
    for (int index = 1; index < this.pieces.length; index++)
    {
      BitmapHolder holder = new BitmapHolder();
      // A file that fails to load leaves its slot null with size 0x0; draw checks for null before
      // painting a slot.
      try
      {
        BitmapHolder.loadFromFile(holder, this.pieceFiles[(index - 1)], 1);
        this.pieces[index] = holder;
        this.pieceWidths[index] = holder.width;
        this.pieceHeights[index] = holder.height;
      }
      catch (Throwable ignored)
      {
      }
    }
    this.deleteIcon = new BitmapHolder();
    BitmapHolder.loadFromAssets(this.deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
    layout();
  }

  /**
   * Does nothing unless layoutDirty is set, and clears the flag first, so repeated draws reuse the
   * same sizes.
   */
  private void layout()
  {
    if (this.layoutDirty)
    {
      this.layoutDirty = false;
    }
    else
    {
      return;
    }
    this.cellSpacing = (ChatLayout.lineHeight / 3);
    if (this.cellSpacing < 10)
      this.cellSpacing = 10;
    // Sizes a cell to about a third of the screen, then forces the width to 4 + 2*thumbSize. For
    // example, with screenWidth 720 and spacing 10: 240-10-2 = 228, thumbSize = 114, and cellWidth
    // = 232. The minimum width is 66, which gives thumbSize 31.
    this.cellWidth = (-2 + (ChatLayout.screenWidth / 3 - this.cellSpacing));
    this.thumbSize = (this.cellWidth / 2);
    this.cellWidth = (4 + this.thumbSize * 2);
    if (this.cellWidth < 66)
    {
      this.cellWidth = 66;
      this.thumbSize = ((-4 + this.cellWidth) / 2);
    }
    this.cellHeight = (4 + this.thumbSize * 2);
    // A row adds space for the size label below the cell.
    this.rowHeight = (2 + this.cellHeight + ChatLayout.lineHeightBelow1);
    paintIndex = ChatLayout.fitTextIndex("200x200", 2 * this.cellWidth / 5, 1);
    this.titleHeight = (6 + ChatLayout.lineHeightBelow2);
    int buttonWidth = 12 + (int)ChatLayout.getPaintBelow2().measureText("自制棋子");
    int buttonHeight = 8 + ChatLayout.lineHeightBelow2;
    int buttonTop = 10 + (this.bounds.top + this.titleHeight);
    int buttonLeft = (-buttonWidth + this.bounds.width) / 2;
    this.customButton.paintSlot = ChatLayout.indexBelow2;
    this.customButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);
    this.contentTop = (20 + (buttonHeight + 10));
    int width = this.bounds.width;
    this.columns = (width / (this.cellWidth + this.cellSpacing));
    if (this.columns <= 0)
      this.columns = 1;
    // The row count rounds up: 5 pieces in 2 columns give 3 rows.
    int rows = this.pieces.length / this.columns;
    if (this.pieces.length % this.columns != 0)
      rows++;
    this.contentHeight = (this.contentTop + rows * (10 + this.rowHeight));
    // Resets the scroll when everything fits below the title bar.
    if (-this.titleHeight + this.bounds.height >= this.contentHeight)
      this.scrollOffset = 0;
    this.columns = (width / (this.cellWidth + this.cellSpacing));
    if (this.columns <= 0)
      this.columns = 1;
    // Spread the leftover width evenly between the columns.
    this.cellSpacing = ((width - this.columns * this.cellWidth) / (1 + this.columns));
    if (this.cellSpacing <= 0)
      this.cellSpacing = 1;
    int finalRows = this.pieces.length / this.columns;
    if (this.pieces.length % this.columns != 0)
      finalRows++;
    this.contentHeight = (this.contentTop + finalRows * (10 + this.rowHeight));
  }

  /**
   * Paints only this view's rectangle straight onto the surface holder. While the frame counter
   * has reached neither limit it does nothing; before stage 3 it asks the main view to redraw
   * instead. The canvas is unlocked only if the lock succeeded.
   */
  private void redraw()
  {
    try
    {
      if (TT365.surfaceView == null)
        return;
      if ((TT365.mainView.frameCounter >= TT365.mainView.maxFrames) || (TT365.mainView.frameCounter >= TT365.mainView.minFrames))
      {
        if (TT365.mainView.stage < 3)
        {
          TT365.mainView.isReady2();
          return;
        }
        Canvas canvas = null;
        boolean locked = false;
        try
        {
          canvas = TT365.mainView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
          if (canvas != null)
          {
            locked = true;
            draw(canvas);
          }
        }
        catch (Throwable ignored)
        {
        }
        if (locked)
        {
          try
          {
            TT365.mainView.holder.unlockCanvasAndPost(canvas);
          }
          catch (Throwable ignored)
          {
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
    if (this.recycled)
      return;
    if (this.layoutDirty)
      layout();
    // REPLACE drops any clip left over from earlier drawing and resets it to the full screen.
    canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    Paint fillPaint = ChatLayout.getPaintBelow1();
    Paint textPaint = ChatLayout.getPaintBelow2();
    Paint sizePaint = ChatLayout.paints[paintIndex];
    textPaint.setARGB(255, 0, 132, 132);
    canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.titleHeight, textPaint);
    textPaint.setARGB(255, 0, 0, 0);
    canvas.drawText("请选择棋子", 5 + this.bounds.left, this.bounds.top + (ChatLayout.ascentBelow2 + this.titleHeight) / 2, textPaint);
    textPaint.setARGB(255, 64, 64, 64);
    canvas.drawRect(this.bounds.left, this.bounds.top + this.titleHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, textPaint);
    // Each row's top includes scrollOffset, so scrolling shifts all rows together.
    int top = this.scrollOffset + this.bounds.top + this.titleHeight + this.contentTop;
    int index = 0;
    canvas.clipRect(this.bounds.left, this.bounds.top + this.titleHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.INTERSECT);
    int buttonTop = this.customButton.top;
    // The button's stored top stays unscrolled, since hit tests subtract scrollOffset from y
    // instead. It is shifted only while drawing and then restored.
    this.customButton.top = (this.scrollOffset + this.customButton.top);
    this.customButton.draw(canvas);
    this.customButton.top = buttonTop;
    do
    {
      // A row whose bottom lies above titleHeight is skipped: its pieces are passed over by adding
      // columns to index without drawing them.
      if (top + this.rowHeight >= this.titleHeight)
      {
        int left = this.bounds.left + this.cellSpacing;
        for (int column = 0; (column < this.columns) && (index < this.pieces.length); column++)
        {
          fillPaint.setARGB(255, 255, 255, 255);
          canvas.drawRect(left, top, left + this.cellWidth, top + this.cellHeight, fillPaint);
          // The thumbnail is centred in the cell and drawn twice as wide as it is tall.
          int thumbLeft = left + (-(2 * this.thumbSize) + this.cellWidth) / 2;
          int thumbTop = top + (-this.thumbSize + this.cellHeight) / 2;
          if (this.pieces[index] != null && this.pieces[index].drawable != null)
          {
            this.pieces[index].drawable.setBounds(thumbLeft, thumbTop, thumbLeft + 2 * this.thumbSize, thumbTop + this.thumbSize);
            this.pieces[index].drawable.draw(canvas);
          }
          // The square icon sits just below the cell's right edge, in the label strip. It is dark
          // green while pressed for delete and light green while selected.
          if ((index > 0) && ((this.deleteIndex == index) || (this.selectedIndex == index)))
          {
            int iconSize = ChatLayout.lineHeightBelow1;
            if (iconSize < 14)
              iconSize = 14;
            fillPaint.setARGB(255, 0, 255, 0);
            if (this.deleteIndex == index)
              fillPaint.setARGB(255, 0, 128, 0);
            canvas.drawRect(-1 - 1 + (left + this.cellWidth) - iconSize, 2 + (top + this.cellHeight), -1 + (left + this.cellWidth) - 1, 2 + (top + this.cellHeight) + iconSize, fillPaint);
            this.deleteIcon.drawable.setBounds(-1 - 1 + (left + this.cellWidth) - iconSize, 2 + (top + this.cellHeight), -1 + (left + this.cellWidth) - 1, 2 + (top + this.cellHeight) + iconSize);
            this.deleteIcon.drawable.draw(canvas);
          }
          if (this.selectedIndex == index)
          {
            textPaint.setARGB(255, 0, 0, 255);
            textPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left - 2, top - 2, left + this.cellWidth + 2, top + this.cellHeight + 2, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
          }
          else if (this.hoverIndex == index)
          {
            textPaint.setARGB(255, 255, 0, 0);
            textPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left - 2, top - 2, left + this.cellWidth + 2, top + this.cellHeight + 2, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
          }
          sizePaint.setARGB(255, 0, 128, 192);
          // The label uses the stored size, which is 62x31 for the built-in piece and the bitmap
          // size for each file.
          String str = "" + this.pieceWidths[index] + "x" + this.pieceHeights[index];
          float offset = (this.cellWidth - sizePaint.measureText(str)) / 2.0F;
          canvas.drawText(str, left + offset, 4 + (top + this.cellHeight) + ChatLayout.ascents[paintIndex], sizePaint);
          left = left + this.cellWidth + this.cellSpacing;
          index++;
          if (index >= this.pieces.length)
            break;
        }
        if (index >= this.pieces.length)
          break;
      }
      else
      {
        index += this.columns;
      }
      top = top + (10 + this.rowHeight);
    }
    while (top < this.bounds.top + this.bounds.height);
    // The bar shows when the content is taller than the viewport or has been scrolled. Its top and
    // length are proportional: with a viewport of 500, content of 1000 and an offset of -250, it
    // starts 125 below the title and is 250 long.
    if (((-this.titleHeight + this.bounds.height < this.contentHeight) || (this.scrollOffset < 0)) && (this.contentHeight > 0))
    {
      int barTop = (-this.titleHeight + this.bounds.height) * (0 - this.scrollOffset) / this.contentHeight + this.bounds.top + this.titleHeight;
      int barLength = (-this.titleHeight + this.bounds.height) * (-this.titleHeight + this.bounds.height) / this.contentHeight;
      int barWidth = TT365.getColumnCount();
      textPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
      canvas.drawRect(this.bounds.left + this.bounds.width - 1 - barWidth, barTop, -1 + (this.bounds.left + this.bounds.width), barTop + barLength, textPaint);
    }
    canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
  }

  @Override
  public final void onDrag(Layout event)
  {
    // A scroll starts only after the finger moves at least one lineHeight vertically from the
    // press point; once started, it follows every move.
    boolean changed = false;
    if (this.scrollEnabled)
    {
      int distance = event.top - this.lastY;
      if (distance < 0)
        distance = 0 - distance;
      if ((this.scrolled) || (distance >= ChatLayout.lineHeight))
      {
        int offset = this.scrollOffset + event.top - this.lastY;
        // Keeps the offset between viewport-content and 0: with a viewport of 500 and content of
        // 800, the range is -300 to 0.
        if (-this.titleHeight + this.bounds.height - offset > this.contentHeight)
          offset = -this.titleHeight + this.bounds.height - this.contentHeight;
        if (offset > 0)
          offset = 0;
        if (this.scrollOffset != offset)
        {
          this.scrollOffset = offset;
          this.scrolled = true;
          // Clears the button's pressed mark set in onPress, so a scroll cancels a pending button
          // press.
          if (this.customButton.disabled)
            this.customButton.disabled = false;
          changed = true;
        }
        this.lastX = event.left;
        this.lastY = event.top;
      }
    }
    if (changed)
      redraw();
  }

  /**
   * Resets the gesture state and hit-tests the press. A press on the button marks it pressed;
   * otherwise the touched cell, or its delete strip, is marked, and the view is repainted only if
   * the marks changed.
   */
  public final void onPress(int x, int y)
  {
    this.touchDown = true;
    this.startTime = System.currentTimeMillis();
    this.lastX = x;
    this.lastY = y;
    this.scrollEnabled = false;
    this.scrolled = false;
    // The button keeps unscrolled coordinates, so the scroll is taken off y before testing.
    if (this.customButton.containsPoint(x, y - this.scrollOffset))
    {
      this.customButton.disabled = true;
      this.customButton.drawToSurface();
    }
    else
    {
      int oldSelected = this.selectedIndex;
      int oldDelete = this.deleteIndex;
      this.selectedIndex = -1;
      this.deleteIndex = -1;
      // Integer division finds the candidate row and column. The bounds check below rejects points
      // in the gaps and points that division rounded toward zero from outside the grid.
      int row = (y - this.bounds.top - this.scrollOffset - this.titleHeight - this.contentTop) / (10 + this.rowHeight);
      int column = (x - this.bounds.left - this.cellSpacing) / (this.cellWidth + this.cellSpacing);
      int cellLeft = this.bounds.left + this.cellSpacing + column * (this.cellWidth + this.cellSpacing);
      int cellTop = this.bounds.top + this.scrollOffset + this.titleHeight + this.contentTop + row * (10 + this.rowHeight);
      if ((x >= cellLeft) && (x < cellLeft + this.cellWidth) && (y >= cellTop) && (y < cellTop + (10 + this.rowHeight)))
      {
        int hitIndex = column + row * this.columns;
        if ((hitIndex >= 0) && (hitIndex < this.pieces.length))
        {
          // The upper part of the cell is the picture; the strip below it holds the label and the
          // delete icon.
          if (y < cellTop + this.cellHeight)
          {
            this.selectedIndex = hitIndex;
          }
          else
          {
            int iconSize = ChatLayout.lineHeightBelow1;
            if (iconSize < 14)
              iconSize = 14;
            // The delete icon sits below the lower right corner of a custom piece.
            if ((hitIndex > 0) && (x > cellLeft + this.cellWidth - 2 - iconSize) && (y < cellTop + this.cellHeight + 2 + iconSize))
              this.deleteIndex = hitIndex;
          }
        }
      }
      if ((oldSelected != this.selectedIndex) || (oldDelete != this.deleteIndex))
        redraw();
    }
    // Scrolling is allowed only when the content overflows the viewport or is already offset.
    if ((-this.titleHeight + this.bounds.height < this.contentHeight) || (this.scrollOffset < 0))
      this.scrollEnabled = true;
    TT365.touchDispatcher.reset(this);
  }

  /**
   * Repeats the press hit test at the release point. The listener is told only when the release
   * lands on the same picture that was pressed and no delete press was released on its own icon.
   */
  @Override
  public final void onRelease(Layout event)
  {
    try
    {
      this.touchDown = false;
      boolean wasScrolled = this.scrolled;
      this.scrollEnabled = false;
      this.scrolled = false;
      // A release that ended a scroll gesture selects nothing.
      if (wasScrolled)
        return;
      int x = event.left;
      int y = event.top;
      // A button press ends here either way; the dialog appears only if the release is still over
      // the button.
      if (this.customButton.disabled)
      {
        this.customButton.disabled = false;
        this.customButton.drawToSurface();
        if (this.customButton.containsPoint(x, y - this.scrollOffset))
          TT365.mainView.showDialog("本功能暂不支持！", 0, null);
        return;
      }
      int pressedIndex = this.selectedIndex;
      int pressedDelete = this.deleteIndex;
      this.selectedIndex = -1;
      this.deleteIndex = -1;
      int row = (y - this.bounds.top - this.scrollOffset - this.titleHeight - this.contentTop) / (10 + this.rowHeight);
      int column = (x - this.bounds.left - this.cellSpacing) / (this.cellWidth + this.cellSpacing);
      int cellLeft = this.bounds.left + this.cellSpacing + column * (this.cellWidth + this.cellSpacing);
      int cellTop = this.bounds.top + this.scrollOffset + this.titleHeight + this.contentTop + row * (10 + this.rowHeight);
      int cellHit = -1;
      int deleteHit = -1;
      if ((x >= cellLeft) && (x < cellLeft + this.cellWidth) && (y >= cellTop) && (y < cellTop + (10 + this.rowHeight)))
      {
        int hitIndex = column + row * this.columns;
        if ((hitIndex >= 0) && (hitIndex < this.pieces.length))
        {
          if (y < cellTop + this.cellHeight)
          {
            cellHit = hitIndex;
          }
          else
          {
            int iconSize = ChatLayout.lineHeightBelow1;
            if (iconSize < 14)
              iconSize = 14;
            if ((hitIndex > 0) && (x > cellLeft + this.cellWidth - 2 - iconSize) && (y < cellTop + this.cellHeight + 2 + iconSize))
              deleteHit = hitIndex;
          }
        }
      }
      // Otherwise hoverIndex keeps its earlier value. When the listener branch runs, pressedIndex
      // equals cellHit, so hoverIndex is the hit cell.
      if ((pressedIndex != -1) && (pressedIndex == cellHit))
        this.hoverIndex = cellHit;
      if ((pressedIndex != -1) || (this.hoverIndex != -1) || (pressedDelete != -1))
        redraw();
      if (((pressedDelete == -1) || (pressedDelete != deleteHit)) && (pressedIndex != -1) && (pressedIndex == cellHit) && (this.listener != null))
      {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.frames = new AnimatedImage(this.pieces[this.hoverIndex]);
        imageInfo.width = this.pieceWidths[this.hoverIndex];
        imageInfo.height = this.pieceHeights[this.hoverIndex];
        // The built-in piece is identified by its asset name and the others by their file.
        if (this.hoverIndex <= 0)
          imageInfo.fileName = ("wzq/iimages/qz" + (1 + this.hoverIndex) + ".png");
        else
          imageInfo.file = this.pieceFiles[(-1 + this.hoverIndex)];
        this.listener.onImageLoaded(imageInfo, 1, 100, true);
      }
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  /**
   * Setting recycled first turns draw into a no-op once the bitmaps are gone.
   */
  public final void release()
  {
    this.recycled = true;
    BitmapHolder.recycle(this.deleteIcon);
    this.deleteIcon = null;
    if (this.pieces == null)
      return;
    for (int index = 0; index < this.pieces.length; index++)
    {
      BitmapHolder.recycle(this.pieces[index]);
      this.pieces[index] = null;
    }
  }

  /**
   * Queues a flag 1 event carrying the milliseconds since the press, but only while scrolling is
   * allowed.
   */
  public final void sendDown(int x, int y)
  {
    if (this.scrollEnabled)
    {
      Layout event = new Layout();
      event.flags = 1;
      event.left = x;
      event.top = y;
      event.index = (int)(System.currentTimeMillis() - this.startTime);
      TT365.touchDispatcher.enqueue(event);
    }
  }

  /**
   * Queues a flag 2 event at the given point in all cases, with the time since the press.
   */
  public final void sendUp(int x, int y)
  {
    try
    {
      Layout event = new Layout();
      event.flags = 2;
      event.left = x;
      event.top = y;
      event.index = (int)(System.currentTimeMillis() - this.startTime);
      TT365.touchDispatcher.enqueue(event);
    }
    catch (Throwable ignored)
    {
    }
  }

  /**
   * Identical bounds return early, so the layout is not marked for recomputing.
   */
  public final void setBounds(int left, int top, int width, int height)
  {
    if ((this.bounds.left == left) && (this.bounds.top == top) && (this.bounds.width == width) && (this.bounds.height == height))
      return;
    this.bounds.left = left;
    this.bounds.top = top;
    this.bounds.width = width;
    this.bounds.height = height;
    this.layoutDirty = true;
  }
}

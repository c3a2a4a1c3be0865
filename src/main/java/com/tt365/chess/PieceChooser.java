/*
 * Shows a scrollable grid of selectable piece images below a title bar and a button, and passes a
 * tapped piece to pieceListener as an ImageInfo. The constructor loads every image once,
 * updateLayout derives cell sizes and the column count from the screen and the bounds, and
 * drawPanel paints the title, cells, highlights and scroll bar. A touch runs as onTouchDown, then
 * any onDrag calls, then onRelease. Down records the touched cell, drag moves scrollOffset, and
 * release fires the listener only when no drag happened and the finger lifts on the cell chosen at
 * down. State changes repaint through drawFrame, which locks just the panel's rectangle.
 */
package com.tt365.chess;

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

/**
 * Scrollable grid of piece images. Slot 0 is the built-in asset image and slots 1..n come from the
 * files in go/qizis under TT365.dataDir. A tap that goes down and comes back up on the same cell
 * passes that piece to pieceListener.
 */
public final class PieceChooser implements BoardMarker, ScrollListener {
   /**
    * Index into ChatLayout.paints for the size labels. It is static, so all instances share it and
    * each updateLayout overwrites it.
    */
   public static int paintIndex = 5;
   public GameScreen host = null;
   /**
    * Panel rectangle on the canvas; setBounds marks the layout dirty only when one of its values
    * changes.
    */
   public Frame bounds = new Frame();
   public int titleHeight = 24;
   public int cellGap = 10;
   public int cellWidth = 96;
   public int cellHeight = 35;
   public int rowHeight = 35;
   public int iconHeight = 20;
   public int columns = 1;
   public int contentHeight = 0;
   /**
    * Zero or negative; a negative value moves the content up. drawPanel adds it to every row and
    * to the button, and the hit tests add it as well.
    */
   public int scrollOffset = 0;
   public int lastX = 0;
   public int lastY = 0;
   public boolean scrolling = false;
   public boolean moved = false;
   /**
    * Cell last tapped down and up on the same spot. It is drawn with a red outline while it is not
    * the selected cell, and nothing here clears it back to -1.
    */
   public int pressedIndex = -1;
   /**
    * Cell whose upper part was touched at the last touch down, or -1; drawn with a blue outline,
    * and with the delete badge when above 0.
    */
   public int selectedIndex = -1;
   public int deleteIndex = -1;
   public File[] pieceFiles = new File[0];
   public BitmapHolder[] pieces = new BitmapHolder[0];
   /**
    * Sizes shown in the WxH label and copied into the ImageInfo. Slot 0 uses fixed values, and a
    * file that fails to load keeps 0x0.
    */
   public int[] pieceWidths = new int[0];
   public int[] pieceHeights = new int[0];
   public BitmapHolder deleteIcon = null;
   public BoardListener pieceListener = null;
   public boolean released = false;
   public boolean loaded = false;
   public boolean touching = false;
   public boolean layoutDirty = true;
   /**
    * Its disabled flag serves as the pressed state between touch down and release.
    */
   public CellView titleButton = new CellView("自制棋子", 0);
   /**
    * Distance from the top of the body (below the title bar) to the first row, leaving room for
    * the button.
    */
   public int contentTop = 20;
   public long touchTime = 0L;

   public PieceChooser(GameScreen host) {
      this.host = host;
      int fileCount = 0;

      // If anything throws here, fileCount stays 0 and only the built-in slot exists.
      // File.listFiles returns null when the path can't be listed.
      try {
         File goDir = new File(TT365.dataDir, "go");
         File piecesDir = new File(goDir, "qizis");
         if(piecesDir.exists()) {
            this.pieceFiles = piecesDir.listFiles();
            if(this.pieceFiles != null) {
               fileCount = this.pieceFiles.length;
            } else {
               fileCount = 0;
            }
         } else {
            fileCount = 0;
         }
      } catch (Throwable ignored) {
      }

      // slot 0 holds the built-in piece, the following slots the piece files
      this.pieces = new BitmapHolder[fileCount + 1];
      this.pieceWidths = new int[fileCount + 1];
      this.pieceHeights = new int[fileCount + 1];
      // The built-in piece's label size is fixed here, not read from the loaded bitmap.
      int[] builtinWidths = new int[]{62};
      int[] builtinHeights = new int[]{31};

      // Runs once, for slot 0, loading qz1.png from the assets.
      for(int i = 0; i <= 0; ++i) {
         this.pieces[i] = new BitmapHolder();
         BitmapHolder.loadFromAssets(this.pieces[i], TT365.mainView.getResources().getAssets(), "go/iimages/qz" + (i + 1) + ".png", 1);
         this.pieceWidths[i] = builtinWidths[i];
         this.pieceHeights[i] = builtinHeights[i];
      }

      for(int i = 1; i < this.pieces.length; ++i) {
         BitmapHolder holder = new BitmapHolder();

         // A file that fails to load leaves its slot null. drawPanel skips the missing image but
         // still prints the 0x0 label.
         try {
            BitmapHolder.loadFromFile(holder, this.pieceFiles[i - 1], 1);
            this.pieceWidths[i] = holder.width;
            this.pieceHeights[i] = holder.height;
            this.pieces[i] = holder;
         } catch (Throwable ignored) {
         }
      }

      this.deleteIcon = new BitmapHolder();
      BitmapHolder.loadFromAssets(this.deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
      // The bounds are still all zero here, so this layout is provisional. The first setBounds
      // with real values marks it dirty again, and drawPanel redoes it.
      this.updateLayout();
   }

   /**
    * Does nothing unless layoutDirty is set. Example: screenWidth 720 and lineHeight 36 give gap
    * 12, cellWidth 240-12-2=226, iconHeight 113, then cellWidth 230 and cellHeight 230.
    */
   private void updateLayout() {
      if(this.layoutDirty) {
         this.layoutDirty = false;
         this.cellGap = ChatLayout.lineHeight / 3;
         if(this.cellGap < 10) {
            this.cellGap = 10;
         }

         // The cell is sized for about three per screen width. The next two steps round its width
         // to an even icon width plus a 4 px margin.
         this.cellWidth = ChatLayout.screenWidth / 3 - this.cellGap - 2;
         this.iconHeight = this.cellWidth / 2;
         this.cellWidth = this.iconHeight * 2 + 4;
         // Floor for small screens: width 66 gives iconHeight 31, an icon box of 62x31.
         if(this.cellWidth < 66) {
            this.cellWidth = 66;
            this.iconHeight = (this.cellWidth - 4) / 2;
         }

         this.cellHeight = this.iconHeight * 2 + 4;
         this.rowHeight = this.cellHeight + 2 + ChatLayout.lineHeightBelow1;
         // Chooses the label font by fitting the sample text "200x200" into two fifths of the cell
         // width.
         paintIndex = ChatLayout.fitTextIndex("200x200", this.cellWidth * 2 / 5, 1);
         this.titleHeight = ChatLayout.lineHeightBelow2 + 6;
         int buttonWidth = (int)ChatLayout.getPaintBelow2().measureText("自制棋子") + 12;
         int buttonHeight = ChatLayout.lineHeightBelow2 + 8;
         int buttonTop = this.bounds.top + this.titleHeight + 10;
         int buttonLeft = (this.bounds.width - buttonWidth) / 2;
         this.titleButton.paintSlot = ChatLayout.indexBelow2;
         this.titleButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);
         // The button sits 10 px below the title bar; 10 px below it plus 20 px more separate it
         // from the first row.
         this.contentTop = buttonHeight + 10 + 20;
         int width = this.bounds.width;
         this.columns = width / (this.cellWidth + this.cellGap);
         if(this.columns <= 0) {
            this.columns = 1;
         }

         int rows = this.pieces.length / this.columns;
         // Rows are rounded up, each row taking rowHeight plus 10 px. Example: 5 pieces in 2
         // columns make 3 rows.
         this.contentHeight = (this.pieces.length % this.columns != 0 ? rows + 1 : rows) * (this.rowHeight + 10) + this.contentTop;
         // When all the content fits, any scroll left over from an earlier, smaller size is
         // dropped.
         if(this.bounds.height - this.titleHeight >= this.contentHeight) {
            this.scrollOffset = 0;
         }

         this.columns = width / (this.cellWidth + this.cellGap);
         if(this.columns <= 0) {
            this.columns = 1;
         }

         // spread the remaining width evenly between the cells
         this.cellGap = (width - this.columns * this.cellWidth) / (this.columns + 1);
         if(this.cellGap <= 0) {
            this.cellGap = 1;
         }

         // Done again with the final column count, so drag clamping and the scroll bar use the
         // same height that drawPanel lays out.
         rows = this.pieces.length / this.columns;
         this.contentHeight = (this.pieces.length % this.columns != 0 ? rows + 1 : rows) * (this.rowHeight + 10) + this.contentTop;
      }
   }

   /**
    * Repaints only the panel's rectangle on the shared surface, and only after frameCounter has
    * reached minFrames or maxFrames. Before stage 3 it calls isReady2 instead of drawing. The
    * canvas is unlocked only when lockCanvas returned one, and every exception is swallowed, so a
    * failed repaint is silent.
    */
   private void drawFrame() {
      try {
         if(TT365.currentView != null && (TT365.mainView.frameCounter >= TT365.mainView.minFrames || TT365.mainView.frameCounter >= TT365.mainView.maxFrames)) {
            if(TT365.mainView.stage < 3) {
               TT365.mainView.isReady2();
            } else {
               Canvas canvas = null;
               boolean locked = false;

               try {
                  canvas = TT365.mainView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                  if(canvas != null) {
                     locked = true;
                     this.drawPanel(canvas);
                  }
               } catch (Throwable ignored) {
               }

               if(locked) {
                  try {
                     TT365.mainView.holder.unlockCanvasAndPost(canvas);
                  } catch (Throwable ignored) {
                  }
               }
            }
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * After this call drawPanel returns at once, so the recycled bitmaps are never drawn again.
    */
   public final void release() {
      this.released = true;
      BitmapHolder.recycle(this.deleteIcon);
      this.deleteIcon = null;
      if(this.pieces != null) {
         for(int i = 0; i < this.pieces.length; ++i) {
            BitmapHolder.recycle(this.pieces[i]);
            this.pieces[i] = null;
         }
      }
   }

   /**
    * Queues a click event (flags 1) carrying the time since touchTime, but only while the current
    * touch may scroll.
    */
   public final void sendClick(int x, int y) {
      if(this.scrolling) {
         Layout event = new Layout();
         event.flags = 1;
         event.left = x;
         event.top = y;
         event.index = (int)(System.currentTimeMillis() - this.touchTime);
         TT365.touchDispatcher.enqueue(event);
      }
   }

   public final void setBounds(int left, int top, int width, int height) {
      if(this.bounds.left != left || this.bounds.top != top || this.bounds.width != width || this.bounds.height != height) {
         this.bounds.left = left;
         this.bounds.top = top;
         this.bounds.width = width;
         this.bounds.height = height;
         this.layoutDirty = true;
      }
   }

   /**
    * Paints in canvas coordinates given by bounds. The layout is refreshed first if it is dirty,
    * so cell sizes always match the current bounds.
    */
   public final void drawPanel(Canvas canvas) {
      if(!this.released) {
         if(this.layoutDirty) {
            this.updateLayout();
         }

         // The clip is set to the full screen at the start and at the end, so the clipping done
         // here does not carry over into other drawing on the same canvas.
         canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
         Paint cellPaint = ChatLayout.getPaintBelow1();
         Paint paint = ChatLayout.getPaintBelow2();
         Paint sizePaint = ChatLayout.paints[paintIndex];
         paint.setARGB(255, 0, 132, 132);
         canvas.drawRect((float)this.bounds.left, (float)this.bounds.top, (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.titleHeight), paint);
         paint.setARGB(255, 0, 0, 0);
         canvas.drawText("请选择棋子", (float)(this.bounds.left + 5), (float)(this.bounds.top + (this.titleHeight + ChatLayout.ascentBelow2) / 2), paint);
         paint.setARGB(255, 64, 64, 64);
         canvas.drawRect((float)this.bounds.left, (float)(this.bounds.top + this.titleHeight), (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.bounds.height), paint);
         // Top of the first row: it moves up with the scroll, below the title bar and the button
         // area.
         int rowTop = this.scrollOffset + this.bounds.top + this.titleHeight + this.contentTop;
         int index = 0;
         // Cells and the button that scroll up are cut off at the bottom edge of the title bar.
         canvas.clipRect((float)this.bounds.left, (float)(this.bounds.top + this.titleHeight), (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.bounds.height), Region.Op.INTERSECT);
         int buttonTop = this.titleButton.top;
         // The button is shifted by the scroll only while drawing. Its stored top is restored, so
         // layout keeps the unscrolled position; hit tests and redraws add the scroll themselves.
         this.titleButton.top = this.scrollOffset + this.titleButton.top;
         this.titleButton.draw(canvas);
         this.titleButton.top = buttonTop;

         // Draws one row per pass until a row would start below the panel or every piece is drawn.
         do {
            // A row whose bottom edge (rowTop plus rowHeight) is above titleHeight is not drawn;
            // its pieces are skipped by advancing index one full row.
            if(this.rowHeight + rowTop >= this.titleHeight) {
               int cellLeft = this.cellGap + this.bounds.left;

               for(int column = 0; column < this.columns && index < this.pieces.length; ++column) {
                  cellPaint.setARGB(255, 255, 255, 255);
                  canvas.drawRect((float)cellLeft, (float)rowTop, (float)(this.cellWidth + cellLeft), (float)(this.cellHeight + rowTop), cellPaint);
                  // The icon box is iconHeight*2 wide and iconHeight tall, centred in the cell;
                  // with the usual cellWidth this leaves 2 px on each side.
                  int iconLeft = (this.cellWidth - this.iconHeight * 2) / 2 + cellLeft;
                  int iconTop = (this.cellHeight - this.iconHeight) / 2 + rowTop;
                  if(this.pieces[index] != null && this.pieces[index].drawable != null) {
                     this.pieces[index].drawable.setBounds(iconLeft, iconTop, this.iconHeight * 2 + iconLeft, this.iconHeight + iconTop);
                     this.pieces[index].drawable.draw(canvas);
                  }
                  // Custom pieces (index above 0) get a delete badge while selected or while their
                  // badge is pressed; the built-in slot never gets one.
                  if(index > 0 && (this.deleteIndex == index || this.selectedIndex == index)) {
                     int deleteSize = ChatLayout.lineHeightBelow1;
                     if(deleteSize < 14) {
                        deleteSize = 14;
                     }

                     cellPaint.setARGB(255, 0, 255, 0);
                     if(this.deleteIndex == index) {
                        cellPaint.setARGB(255, 0, 128, 0);
                     }

                     // A square of deleteSize (lineHeightBelow1, at least 14) just below the cell,
                     // ending 2 px left of its right edge. It is darker green while the badge
                     // itself is pressed.
                     canvas.drawRect((float)(this.cellWidth + cellLeft - 1 - deleteSize - 1), (float)(this.cellHeight + rowTop + 2), (float)(this.cellWidth + cellLeft - 1 - 1), (float)(this.cellHeight + rowTop + 2 + deleteSize), cellPaint);
                     this.deleteIcon.drawable.setBounds(this.cellWidth + cellLeft - 1 - deleteSize - 1, this.cellHeight + rowTop + 2, this.cellWidth + cellLeft - 1 - 1, deleteSize + (this.cellHeight + rowTop + 2));
                     this.deleteIcon.drawable.draw(canvas);
                  }

                  // The blue selection outline takes priority over the red pressed outline; both
                  // sit 2 px outside the cell.
                  if(this.selectedIndex == index) {
                     paint.setARGB(255, 0, 0, 255);
                     paint.setStyle(Paint.Style.STROKE);
                     canvas.drawRect((float)(cellLeft - 2), (float)(rowTop - 2), (float)(this.cellWidth + cellLeft + 2), (float)(this.cellHeight + rowTop + 2), paint);
                     paint.setStyle(Paint.Style.FILL);
                  } else if(this.pressedIndex == index) {
                     paint.setARGB(255, 255, 0, 0);
                     paint.setStyle(Paint.Style.STROKE);
                     canvas.drawRect((float)(cellLeft - 2), (float)(rowTop - 2), (float)(this.cellWidth + cellLeft + 2), (float)(this.cellHeight + rowTop + 2), paint);
                     paint.setStyle(Paint.Style.FILL);
                  }

                  sizePaint.setARGB(255, 0, 128, 192);
                  // The WxH label is centred under the cell, 4 px below it.
                  String sizeText = new StringBuilder(String.valueOf(this.pieceWidths[index])).append("x").append(this.pieceHeights[index]).toString();
                  canvas.drawText(sizeText, (float)cellLeft + ((float)this.cellWidth - sizePaint.measureText(sizeText)) / 2.0F, (float)(this.cellHeight + rowTop + 4 + ChatLayout.ascents[paintIndex]), sizePaint);
                  cellLeft += this.cellWidth + this.cellGap;
                  ++index;
                  if(index >= this.pieces.length) {
                     break;
                  }
               }

               if(index >= this.pieces.length) {
                  break;
               }
            } else {
               // row lies above the visible area; skip its pieces
               index += this.columns;
            }

            // Each row takes rowHeight plus 10 px, the same step the hit tests divide by.
            rowTop = this.rowHeight + 10 + rowTop;
         } while(rowTop < this.bounds.top + this.bounds.height);

         // Shown when the content is taller than the body, or when an offset is left over.
         // Example: body 600, content 1200, scrollOffset -300 give barTop 150 below the title and
         // barHeight 300.
         if((this.bounds.height - this.titleHeight < this.contentHeight || this.scrollOffset < 0) && this.contentHeight > 0) {
            int barTop = (this.bounds.height - this.titleHeight) * (0 - this.scrollOffset) / this.contentHeight + this.bounds.top + this.titleHeight;
            int barHeight = (this.bounds.height - this.titleHeight) * (this.bounds.height - this.titleHeight) / this.contentHeight;
            // The bar width is taken from TT365.getColumnCount().
            int barWidth = TT365.getColumnCount();
            paint.setColor((new ArgbColor(ArgbColor.PALETTE_21, true)).getArgb());
            canvas.drawRect((float)(this.bounds.left + this.bounds.width - 1 - barWidth), (float)barTop, (float)(this.bounds.left + this.bounds.width - 1), (float)(barTop + barHeight), paint);
         }

         canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
      }
   }

   @Override
   public final void onDrag(Layout event) {
      boolean changed = false;
      if(this.scrolling) {
         int delta = event.top - this.lastY;
         int distance = delta < 0 ? 0 - delta : delta;
         // A drag counts only once the finger is at least lineHeight from the down point. Until
         // then lastY stays where the touch went down, so small jitter neither scrolls nor cancels
         // the tap.
         if(this.moved || distance >= ChatLayout.lineHeight) {
            int offset = this.scrollOffset + event.top - this.lastY;
            // Clamped so the bottom of the content never rises above the bottom of the panel.
            // Example: body 600, content 1000, offset -450 become -400. The cap at 0 is applied
            // last, so content that fits always ends at 0.
            if(this.bounds.height - this.titleHeight - offset > this.contentHeight) {
               offset = this.bounds.height - this.titleHeight - this.contentHeight;
            }

            if(offset > 0) {
               offset = 0;
            }

            if(this.scrollOffset != offset) {
               this.scrollOffset = offset;
               this.moved = true;
               // A scroll clears the button's pressed look.
               if(this.titleButton.disabled) {
                  this.titleButton.disabled = false;
               }

               changed = true;
            }

            // Updated only after the threshold has been passed, so later moves scroll step by step
            // from here.
            this.lastX = event.left;
            this.lastY = event.top;
         }
      }

      if(changed) {
         this.drawFrame();
      }
   }

   public final void onTouchDown(int x, int y) {
      int deleteSize = 14;
      this.touching = true;
      this.lastX = x;
      this.lastY = y;
      this.scrolling = false;
      this.moved = false;
      // The button's stored top ignores the scroll, so y has the offset taken off before testing.
      if(y >= this.bounds.top + this.titleHeight && this.titleButton.containsPoint(x, y - this.scrollOffset)) {
         this.titleButton.disabled = true;
         this.drawFrame();
      } else {
         int oldSelected = this.selectedIndex;
         int oldDelete = this.deleteIndex;
         this.selectedIndex = -1;
         this.deleteIndex = -1;
         // Integer division truncates toward zero, so a point just above the first row still gives
         // row 0. The cellTop check below then rejects it.
         int row = (y - this.bounds.top - this.scrollOffset - this.titleHeight - this.contentTop) / (this.rowHeight + 10);
         int column = (x - this.bounds.left - this.cellGap) / (this.cellWidth + this.cellGap);
         int cellLeft = this.bounds.left + this.cellGap + (this.cellWidth + this.cellGap) * column;
         int cellTop = this.bounds.top + this.scrollOffset + this.titleHeight + this.contentTop + (this.rowHeight + 10) * row;
         // A cell's hit area is its full row step: the image part above cellHeight selects, and
         // the strip below it holds only the delete badge.
         if(x >= cellLeft && x < this.cellWidth + cellLeft && y >= cellTop && y < this.rowHeight + cellTop + 10) {
            int index = column + row * this.columns;
            if(index >= 0 && index < this.pieces.length) {
               if(y < this.cellHeight + cellTop) {
                  this.selectedIndex = index;
               } else {
                  if(ChatLayout.lineHeightBelow1 >= 14) {
                     deleteSize = ChatLayout.lineHeightBelow1;
                  }

                  // delete button below the cell
                  if(index > 0 && x > this.cellWidth + cellLeft - 2 - deleteSize && y < deleteSize + (this.cellHeight + cellTop + 2)) {
                     this.deleteIndex = index;
                  }
               }
            }
         }

         // Repaints only if the selection or the badge state changed.
         if(oldSelected != this.selectedIndex || oldDelete != this.deleteIndex) {
            this.drawFrame();
         }
      }

      // Only touches on content that can move, or that has already moved, may scroll; onDrag
      // ignores the rest.
      if(this.bounds.height - this.titleHeight < this.contentHeight || this.scrollOffset < 0) {
         this.scrolling = true;
      }

      TT365.touchDispatcher.reset(this);
   }

   @Override
   public final void onRelease(Layout event) {
      try {
         int deleteSize = 14;
         this.touching = false;
         boolean wasMoved = this.moved;
         this.scrolling = false;
         this.moved = false;
         // A release after a drag ends the gesture with no tap action, leaving the highlights as
         // they were.
         if(!wasMoved) {
            int x = event.left;
            int y = event.top;
            if(this.titleButton.disabled) {
               this.titleButton.disabled = false;
               this.drawFrame();
               // The dialog appears only if the finger lifts still inside the button pressed at
               // touch down.
               if(this.titleButton.containsPoint(x, y - this.scrollOffset)) {
                  TT365.mainView.showDialog("本功能暂不支持！", 0, null);
               }
            } else {
               int oldSelected = this.selectedIndex;
               int oldDelete = this.deleteIndex;
               this.selectedIndex = -1;
               this.deleteIndex = -1;
               // The same hit test as in onTouchDown, applied to the release point.
               int row = (y - this.bounds.top - this.scrollOffset - this.titleHeight - this.contentTop) / (this.rowHeight + 10);
               int column = (x - this.bounds.left - this.cellGap) / (this.cellWidth + this.cellGap);
               int cellLeft = this.bounds.left + this.cellGap + (this.cellWidth + this.cellGap) * column;
               int cellTop = this.bounds.top + this.scrollOffset + this.titleHeight + this.contentTop + (this.rowHeight + 10) * row;
               int deleteHit = -1;
               int selectHit = -1;
               if(x >= cellLeft && x < this.cellWidth + cellLeft && y >= cellTop && y < this.rowHeight + cellTop + 10) {
                  int index = row * this.columns + column;
                  if(index >= 0 && index < this.pieces.length) {
                     if(y < this.cellHeight + cellTop) {
                        selectHit = index;
                     } else {
                        if(ChatLayout.lineHeightBelow1 >= 14) {
                           deleteSize = ChatLayout.lineHeightBelow1;
                        }

                        if(index > 0 && x > this.cellWidth + cellLeft - 2 - deleteSize && y < deleteSize + (this.cellHeight + cellTop + 2)) {
                           deleteHit = index;
                        }
                     }
                  }
               }

               // A tap counts only when it goes down and lifts on the image part of the same cell.
               if(oldSelected != -1 && oldSelected == selectHit) {
                  this.pressedIndex = selectHit;
               }

               if(oldSelected != -1 || this.pressedIndex != -1 || oldDelete != -1) {
                  this.drawFrame();
               }

               // Touch down sets at most one of the selected and delete cells, so in effect this
               // fires whenever the tap test above passed and a listener is set.
               if((oldDelete == -1 || oldDelete != deleteHit) && oldSelected != -1 && oldSelected == selectHit && this.pieceListener != null) {
                  ImageInfo info = new ImageInfo();
                  info.frames = new AnimatedImage(this.pieces[this.pressedIndex]);
                  info.width = this.pieceWidths[this.pressedIndex];
                  info.height = this.pieceHeights[this.pressedIndex];
                  // The built-in slot is identified by its asset path, a custom piece by its file,
                  // whose index is one less because slot 0 has no file.
                  if(this.pressedIndex <= 0) {
                     info.fileName = "go/iimages/qz" + (this.pressedIndex + 1) + ".png";
                  } else {
                     info.file = this.pieceFiles[this.pressedIndex - 1];
                  }

                  this.pieceListener.onImageLoaded(info, 1, 100, true);
               }
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Queues a long-press event (flags 2) carrying the time since touchTime. Unlike sendClick it
    * does not depend on scrolling, and failures are ignored.
    */
   public final void sendLongPress(int x, int y) {
      try {
         Layout event = new Layout();
         event.flags = 2;
         event.left = x;
         event.top = y;
         event.index = (int)(System.currentTimeMillis() - this.touchTime);
         TT365.touchDispatcher.enqueue(event);
      } catch (Throwable ignored) {
      }
   }
}

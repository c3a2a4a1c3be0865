/*
 * Draws and drives a scrollable, sortable grid with a header row onto a surface canvas, fed either
 * by a SortedNameList of Book entries or by a RowTable of string cells. Touches arrive through
 * onPress, onTouchMove and onTouchUp: a header tap either toggles the sort on that column or, near
 * a column border, starts a resize drag, while a body tap selects a row and can open a scroll
 * session. Moves and the release are passed on as timed events to TT365.dragTracker or
 * TT365.scroller. The callbacks onDrag, onRelease and onItemAction take event positions and deltas
 * and apply them to resizeRect, columnWidths and the scroll offsets. Each change ends in redraw,
 * which locks the grid's rectangle of the shared surface and repaints it through draw.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class GridTable implements ListActionListener, ScrollListener {
   /**
    * Set to 0 here and in the constructor and not read by any method in this class.
    */
   public int mode = 0;
   public LayoutPanel host = null;
   /**
    * Outer rectangle of the grid in screen pixels; every hit test, clip and scrollbar size is
    * computed from it.
    */
   public Frame bounds = new Frame();
   public int headerHeight = 20;
   /**
    * Index into ChatLayout.paints used for header titles and header backgrounds.
    */
   public int paintIndex = 0;
   /**
    * Index into ChatLayout.paints, ChatLayout.lineHeights and ChatLayout.ascents used for row
    * text, so it also sets the row height.
    */
   public int textPaintIndex = 0;
   /**
    * Per-column widths; values is read directly while drawing and total is the sum used to decide
    * whether horizontal scrolling is needed.
    */
   public IntArraySum columnWidths = null;
   public String[] titles = new String[0];
   /**
    * Per-column alignment codes, read only by the RowTable path; columns past the end of this
    * array are drawn left aligned.
    */
   public byte[] alignments = new byte[0];
   /**
    * While true, tapping a header title does not change the sort.
    */
   public boolean frozen = false;
   /**
    * Column whose header shows the sort-direction arrow; -1 means no column has been sorted yet.
    */
   public int pendingColumn = -1;
   /**
    * When non-null this source wins over tableData in every method; tableData is used only when
    * this is null.
    */
   public SortedNameList listData = null;
   public RowTable tableData = null;
   /**
    * Vertical scroll offset, 0 at the top and negative once content moves up; onItemAction keeps
    * it at or below 0.
    */
   public int scrollY = 0;
   /**
    * Horizontal scroll offset, 0 at the left and negative once content moves left; onItemAction
    * keeps it at or below 0.
    */
   public int scrollX = 0;
   /**
    * Leftmost x the resize bar may reach while dragging, i.e. the left border of the column being
    * shrunk, so a width can't go below zero.
    */
   public int minScrollX = 0;
   public int resizeColumn = 0;
   /**
    * Assigned while drawing rows; onPress, onItemAction and the scrollbar sizes all rely on the
    * last drawn value.
    */
   public int rowHeight = 0;
   /**
    * 1 scrolls horizontally, 2 vertically, 3 both; onTouchMove narrows 3 to a single axis once the
    * finger has moved far enough, and draw only shows a bar for 1 or 2.
    */
   public int scrollMode = 0;
   /**
    * False until the finger has moved at least one line height from the press point, which
    * separates a tap from a scroll.
    */
   public boolean scrollStarted = false;
   /**
    * True during a body touch on content that can scroll; it also gates whether moves are sent to
    * the scroller and whether draw shows a scrollbar.
    */
   public boolean showScrollbar = false;
   /**
    * 1 while a column resize drag is active and -1 once it ends; draw paints resizeRect whenever
    * this is not -1.
    */
   public int dragState = 0;
   /**
    * The thin bar that follows the finger during a resize; its left edge is compared with
    * dragStartX on release to get the width change.
    */
   public Frame resizeRect = new Frame();
   /**
    * Style passed to TT365View.drawArrowButton; -1 hides the button.
    */
   public int resizeMode = -1;
   public int resizeX = 0;
   public int resizeY = 0;
   /**
    * On a resize press this holds the starting left of resizeRect, and on a body press the finger
    * x.
    */
   public int dragStartX = 0;
   public int dragStartY = 0;
   /**
    * Press time in milliseconds; each move or release event carries the time elapsed since it in
    * its index field.
    */
   public long touchTime = 0L;
   public int touchX = 0;
   public int touchY = 0;
   /**
    * Row index highlighted while drawing; -1 means none, and starting a scroll clears it.
    */
   public int selectedRow = -1;
   public boolean touching = false;
   public ArgbColor gridColor = new ArgbColor(255, 255, 255);
   /**
    * Distance in pixels from a column border within which a header press grabs the border instead
    * of tapping the title.
    */
   public int edgeTolerance = 10;
   /**
    * Icons drawn in column 0 and column 1 of the Book list; all four must be loaded before a list
    * row is drawn because they are dereferenced without checks.
    */
   public static BitmapHolder pcIcon = null;
   public static BitmapHolder otherIcon = null;
   public static BitmapHolder defaultIcon = null;
   public static BitmapHolder altIcon = null;

   public GridTable(LayoutPanel host, int kind) {
      this.host = host;
      this.mode = 0;
      // Tolerance grows with the text size but never drops below 10, e.g. lineHeight 8 gives 9 and
      // is raised to 10, lineHeight 20 gives 15.
      this.edgeTolerance = ChatLayout.lineHeight / 2 + 5;
      if(this.edgeTolerance < 10) {
         this.edgeTolerance = 10;
      }

   }

   /**
    * Returns the screen x of the right border of the given column by adding every width up to and
    * including it to the scrolled grid origin, e.g. left 10, scrollX -5, widths 40 and 60 give 10
    * + 1 - 5 + 100 = 106 for column 1.
    */
   private int columnOffset(int column) {
      int left = this.bounds.left + 1;
      int offset = this.scrollX + left;

      for(int i = 0; i <= column; ++i) {
         offset += this.columnWidths.get(i);
      }

      return offset;
   }

   /**
    * Paints the visible Book rows of listData, one cell per column, each clipped to its cell and
    * to the grid bounds.
    */
   private void drawListItems(Canvas canvas) {
      // A dirty list is reloaded before drawing; rows found missing below set dirty again, so the
      // next frame reloads them.
      if(this.listData != null && this.listData.dirty) {
         this.listData.reload();
      }

      Paint paint = ChatLayout.paints[this.textPaintIndex];
      int left = this.bounds.left;
      int scroll = this.scrollX;
      int y = this.bounds.top + 1 + this.headerHeight + this.scrollY;
      // List rows are the text line height plus 8, at least 20 pixels.
      this.rowHeight = ChatLayout.lineHeights[this.textPaintIndex] + 8;
      if(this.rowHeight < 20) {
         this.rowHeight = 20;
      }

      // Locks the same object onPress holds while sorting, so rows are never read during a sort.
      synchronized(this.listData) {
         // Rows are walked from the top; the loop stops at the first row starting below the grid's
         // bottom border.
         for(int row = 0; row < this.listData.count && y <= this.bounds.top + this.bounds.height - 1; row++) {
            // Rows that end above the header bottom are skipped but still advance y, so later rows
            // keep their places.
            if(y >= this.bounds.top + 1 + this.headerHeight - this.rowHeight) {
               // Black text by default; the selected row switches it to red after filling its
               // yellow background.
               paint.setColor(-16777216);
               String name = this.listData.names[row];
               if(name == null) {
                  this.listData.dirty = true;
               }

               if(this.selectedRow == row) {
                  paint.setARGB(255, 224, 224, 0);
                  int bottom = y + this.rowHeight;
                  int highlightTop;
                  // A highlighted row partly scrolled under the header starts its fill at the
                  // header's bottom.
                  if(y < this.bounds.top + this.headerHeight) {
                     highlightTop = this.bounds.top + this.headerHeight;
                  } else {
                     highlightTop = y;
                  }

                  canvas.clipRect(this.bounds.left, highlightTop, this.bounds.left + this.bounds.width, bottom, Region.Op.INTERSECT);
                  canvas.drawRect(this.bounds.left, highlightTop, this.bounds.left + this.bounds.width, bottom, paint);
                  // Resets the clip to the whole screen so the next intersect starts fresh instead
                  // of narrowing the previous one.
                  canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                  paint.setARGB(255, 255, 0, 0);
               }

               // skipped rows still advance the row position
               if(name == null) {
                  y = this.rowHeight + y;
                  continue;
               }

               Book book = (Book)this.listData.cache.get(name);
               if(book == null) {
                  this.listData.dirty = true;
               }

               if(book == null) {
                  y = this.rowHeight + y;
                  continue;
               }

               int x = this.bounds.left + 1 + this.scrollX;

               // Columns are walked left to right until one starts past the right border;
               // zero-width columns take no space and draw nothing.
               for(int column = 0; column < this.titles.length && x <= this.bounds.left + this.bounds.width - 2; column++) {
                  int width = this.columnWidths.values[column];
                  // Draws only columns whose right edge lies past the grid's left border, i.e.
                  // those at least partly visible after horizontal scrolling.
                  if(x >= this.bounds.left + 1 - width && width > 0) {
                     int clipLeft = x < this.bounds.left ? this.bounds.left : x;
                     int cellRight = x + width;
                     int clipRight = cellRight > this.bounds.left + this.bounds.width ? this.bounds.left + this.bounds.width : cellRight;
                     int clipTop = y < this.bounds.top ? this.bounds.top : y;
                     int clipBottom = this.rowHeight + y;
                     if(clipBottom > this.bounds.top + this.bounds.height) {
                        clipBottom = this.bounds.top + this.bounds.height;
                     }

                     canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.INTERSECT);
                     // Baseline that centres the text vertically: half of row height plus ascent,
                     // counted from the row top.
                     int baseline = (this.rowHeight + ChatLayout.ascents[this.textPaintIndex]) / 2 + y;
                     if(column == 0) {
                        // Column 0 shows one icon for the platform "PC" and another for any other
                        // platform, centred in the cell.
                        if(book.platform.equals("PC")) {
                           canvas.drawBitmap(pcIcon.bitmap, (width - pcIcon.thumbWidth) / 2 + x, (this.rowHeight - pcIcon.thumbHeight) / 2 + y, null);
                        } else {
                           canvas.drawBitmap(otherIcon.bitmap, (width - otherIcon.thumbWidth) / 2 + x, (this.rowHeight - otherIcon.thumbHeight) / 2 + y, null);
                        }
                     } else if(column == 1) {
                        // Column 1 shows altIcon when status is 2, otherwise defaultIcon.
                        if(book.status == 2) {
                           canvas.drawBitmap(altIcon.bitmap, (width - altIcon.thumbWidth) / 2 + x, (this.rowHeight - altIcon.thumbHeight) / 2 + y, null);
                        } else {
                           canvas.drawBitmap(defaultIcon.bitmap, (width - defaultIcon.thumbWidth) / 2 + x, (this.rowHeight - defaultIcon.thumbHeight) / 2 + y, null);
                        }
                     } else if(column == 2) {
                        canvas.drawText(book.title, x, baseline, paint);
                     } else if(column == 3) {
                        String text = String.valueOf(book.score);
                        canvas.drawText(text, (int)(width - paint.measureText(text)) / 2 + x, baseline, paint);
                     } else if(column == 4) {
                        canvas.drawText(book.note, x, baseline, paint);
                     } else if(column == 5) {
                        String text = Book.pageList(book);
                        canvas.drawText(text, (int)(width - paint.measureText(text)) / 2 + x, baseline, paint);
                     } else if(column == 6) {
                        canvas.drawText(book.platform, x, baseline, paint);
                     } else if(column == 7) {
                        String text = "--";
                        // Distance is printed with two decimals by splitting thousandths, e.g.
                        // 12345 becomes "12.34"; a negative distance shows "--".
                        if(book.distance >= 0) {
                           text = book.distance / 1000 + "." + book.distance % 1000 / 100 + book.distance % 100 / 10;
                        }

                        canvas.drawText(text, (int)(width - paint.measureText(text)) / 2 + x, baseline, paint);
                     } else if(column == 8) {
                        String text = String.valueOf(book.playing);
                        canvas.drawText(text, (int)(width - paint.measureText(text)) / 2 + x, baseline, paint);
                     } else if(column == 9) {
                        String text = String.valueOf(book.level);
                        canvas.drawText(text, (int)(width - paint.measureText(text)) / 2 + x, baseline, paint);
                     } else if(column == 10) {
                        String text = String.valueOf(book.wins);
                        canvas.drawText(text, (int)(width - paint.measureText(text)) / 2 + x, baseline, paint);
                     } else if(column == 11) {
                        String text = String.valueOf(book.losses);
                        canvas.drawText(text, (int)(width - paint.measureText(text)) / 2 + x, baseline, paint);
                     }

                     canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                     x += width;
                  } else {
                     // Hidden columns still move x by their width so the next column lands in the
                     // right place.
                     x = width > 0 ? x + width : x;
                  }
               }
            }

            y = this.rowHeight + y;
         }
      }
   }

   /**
    * Paints the visible rows of tableData in the order given by tableData.order, each cell's
    * string clipped to the cell and aligned by the alignments array.
    */
   private void drawTableItems(Canvas canvas) {
      Paint paint = ChatLayout.paints[this.textPaintIndex];
      int left = this.bounds.left;
      int scroll = this.scrollX;
      int y = this.bounds.top + 1 + this.headerHeight + this.scrollY;
      // Table rows are the line height plus 12, with no minimum.
      this.rowHeight = ChatLayout.lineHeights[this.textPaintIndex] + 12;
      // Locks the same object onPress holds while re-sorting the order.
      synchronized(this.tableData) {
         for(int row = 0; row < this.tableData.order.length && y <= this.bounds.top + this.bounds.height - 1; row++) {
            if(y >= this.bounds.top + 1 + this.headerHeight - this.rowHeight) {
               paint.setColor(-16777216);
               if(this.selectedRow == row) {
                  paint.setARGB(255, 224, 224, 0);
                  int bottom = y + this.rowHeight;
                  int highlightTop;
                  if(y < this.bounds.top + this.headerHeight) {
                     highlightTop = this.bounds.top + this.headerHeight;
                  } else {
                     highlightTop = y;
                  }

                  canvas.clipRect(this.bounds.left, highlightTop, this.bounds.left + this.bounds.width, bottom, Region.Op.INTERSECT);
                  canvas.drawRect(this.bounds.left, highlightTop, this.bounds.left + this.bounds.width, bottom, paint);
                  canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                  paint.setARGB(255, 255, 0, 0);
               }

               // Each order entry is a key into rows; a missing entry leaves a blank row.
               String[] cells = (String[])this.tableData.rows.get(this.tableData.order[row]);
               // skipped rows still advance the row position
               if(cells == null) {
                  y = this.rowHeight + y;
                  continue;
               }

               int x = this.bounds.left + 1 + this.scrollX;

               for(int column = 0; column < this.titles.length && x <= this.bounds.left + this.bounds.width - 2; column++) {
                  int width = this.columnWidths.values[column];
                  if(x >= this.bounds.left + 1 - width && width > 0) {
                     int clipLeft = x < this.bounds.left ? this.bounds.left : x;
                     int cellRight = x + width;
                     int clipRight = cellRight > this.bounds.left + this.bounds.width ? this.bounds.left + this.bounds.width : cellRight;
                     int clipTop = y < this.bounds.top ? this.bounds.top : y;
                     int clipBottom = this.rowHeight + y;
                     if(clipBottom > this.bounds.top + this.bounds.height) {
                        clipBottom = this.bounds.top + this.bounds.height;
                     }

                     canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.INTERSECT);
                     // 1 = centered, 2 = right aligned, otherwise left aligned
                     int textX;
                     if(this.alignments.length > column) {
                        if(this.alignments[column] == 1) {
                           // Centring uses the measured text width, e.g. width 80 and text 30
                           // start the text 25 pixels into the cell.
                           textX = (width - (int)paint.measureText(cells[column])) / 2 + x;
                        } else if(this.alignments[column] == 2) {
                           // Right alignment keeps a 1-pixel gap before the cell's right border.
                           textX = width - (int)paint.measureText(cells[column]) + x - 1;
                        } else {
                           textX = x;
                        }
                     } else {
                        textX = x;
                     }

                     canvas.drawText(cells[column], textX, (this.rowHeight + ChatLayout.ascents[this.textPaintIndex]) / 2 + y, paint);
                     canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                     x += width;
                  } else {
                     x = width > 0 ? x + width : x;
                  }
               }
            }

            y = this.rowHeight + y;
         }
      }
   }

   /**
    * Number of rows in whichever data source is active, listData first.
    */
   private int rowCount() {
      return this.listData != null ? this.listData.count : this.tableData.size();
   }

   @Override
   public final void layoutTopBox() {
      // Clears the scroll axis so no scrollbar is drawn until a new touch sets it again.
      this.scrollMode = 0;
   }

   /**
    * Handles a press inside the grid: in the header it sorts or starts a column resize, in the
    * body it selects the row under the finger and, if content overflows, opens a scroll session.
    */
   public final void onPress(int x, int y) {
      this.touching = true;
      if(x >= this.bounds.left && x < this.bounds.left + this.bounds.width && y >= this.bounds.top && y < this.bounds.top + this.bounds.height) {
         this.touchX = x;
         this.touchY = y;
         if(y < this.bounds.top + this.headerHeight) {
            // find the header column under the touch point
            int columnX = this.bounds.left + 1 + this.scrollX;
            int width = 0;
            int column = 0;
            while(true) {
               // Past the last column: a press just right of a trailing zero-width column still
               // counts as that column, otherwise it hits no column.
               if(column >= this.titles.length) {
                  if(width == 0 && x < this.edgeTolerance + columnX) {
                     column = this.titles.length - 1;
                  } else {
                     column = -1;
                  }
                  break;
               }

               width = this.columnWidths.get(column);
               if(x >= columnX && x < columnX + width) {
                  break;
               }

               columnX += width;
               column++;
            }

            if(column != -1) {
               int right = this.bounds.left + 1 + this.scrollX;
               int lastWidth = 0;
               int i = 0;
               // Walks to the pressed column's right border, keeping its width in lastWidth so
               // right - lastWidth is its left border.
               while(i <= column) {
                  lastWidth = this.columnWidths.get(i);
                  i++;
                  right += lastWidth;
               }

               // column whose right border is grabbed, -1 when the title itself is tapped
               int edgeColumn;
               findEdge: {
                  // A zero-width last column can only be grabbed from its right, within the
                  // tolerance.
                  if(column == this.titles.length - 1 && lastWidth == 0 && x < this.edgeTolerance + right) {
                     edgeColumn = this.titles.length - 1;
                  } else {
                     if(column > 0) {
                        int widthBefore = 0;
                        for(int j = 0; j < column; j++) {
                           widthBefore += this.columnWidths.get(j);
                        }

                        // When all columns before this one are narrower than the tolerance
                        // together, a press near this column's left border grabs the previous
                        // column's edge.
                        if(widthBefore < this.edgeTolerance && x < right - lastWidth + this.edgeTolerance) {
                           edgeColumn = column - 1;
                           break findEdge;
                        }
                     }

                     // Example with tolerance 10 and a column from 100 to 160: x 155 grabs this
                     // column's right border, x 105 the previous column's border, and x 130 is a
                     // title tap.
                     if(x > right - this.edgeTolerance) {
                        edgeColumn = column;
                     } else if(column > 0 && x < right - lastWidth + this.edgeTolerance) {
                        edgeColumn = column - 1;
                     } else {
                        edgeColumn = -1;
                     }
                  }
               }

               if(edgeColumn == -1) {
                  if(!this.frozen) {
                     // Tapping a title marks the column for the arrow and flips the sort
                     // direction, including on the first tap of a different column.
                     this.pendingColumn = column;
                     if(this.listData != null) {
                        if(column == 0) {
                           // Column 0 uses sort mode 11 instead of its index, every other column
                           // its own index.
                           this.listData.sortMode = 11;
                        } else {
                           this.listData.sortMode = column;
                        }
                     } else {
                        this.tableData.sortColumn = column;
                     }

                     if(this.listData != null) {
                        this.listData.isDescending = !this.listData.isDescending;
                        // Sorting happens under the data lock so a draw can't walk half-sorted
                        // rows.
                        synchronized(this.listData) {
                           this.listData.sort();
                        }
                     } else {
                        this.tableData.descending = !this.tableData.descending;
                        synchronized(this.tableData) {
                           this.tableData.sortOrder();
                        }
                     }

                     this.redraw();
                  }

                  return;
               }

               if(this.listData != null) {
                  // The 3-pixel bar is placed two pixels left of the border, so it covers the
                  // border pixel and the two before it.
                  this.resizeRect.left = this.columnOffset(edgeColumn) - 2;
                  this.resizeRect.width = 3;
                  this.resizeRect.top = this.bounds.top;
                  this.resizeRect.height = this.bounds.height;
                  this.dragStartX = this.resizeRect.left;
                  int edgeWidth = this.columnWidths.get(edgeColumn);
                  if(edgeWidth == 0) {
                     // A zero-width edge column borrows the width of the nearest non-zero column
                     // to its left, stopping at column 0, so the bar has room to move left.
                     for(int k = edgeColumn; edgeWidth == 0 && k > 0; k--, edgeWidth = this.columnWidths.get(k)) {
                     }
                  }

                  // The bar may travel left only by that width, which corresponds to shrinking the
                  // column to zero.
                  this.minScrollX = this.dragStartX - edgeWidth;
                  this.resizeColumn = edgeColumn;
                  this.touchX = x;
                  // Marks a resize in progress so moves and the release go to the drag tracker
                  // instead of the scroller.
                  this.dragState = 1;
                  this.resizeX = this.resizeRect.left + 1;
                  this.resizeY = y;
                  this.resizeMode = 1;
                  // Registers this grid with the drag tracker before any move events are queued.
                  TT365.dragTracker.reset(this);
               } else if(this.tableData != null) {
                  this.resizeRect.left = this.columnOffset(edgeColumn) - 2;
                  this.resizeRect.width = 3;
                  this.resizeRect.top = this.bounds.top;
                  this.resizeRect.height = this.bounds.height;
                  this.dragStartX = this.resizeRect.left;
                  int edgeWidth = this.columnWidths.get(edgeColumn);
                  if(edgeWidth == 0) {
                     for(int k = edgeColumn; edgeWidth == 0 && k > 0; k--, edgeWidth = this.columnWidths.get(k)) {
                     }
                  }

                  this.minScrollX = this.dragStartX - edgeWidth;
                  this.resizeColumn = edgeColumn;
                  this.touchX = x;
                  this.dragState = 1;
                  this.resizeX = this.resizeRect.left + 1;
                  this.resizeY = y;
                  this.resizeMode = 1;
                  TT365.dragTracker.reset(this);
               }

               this.redraw();
               return;
            }

            return;
         }

         // Scrolling is possible on an axis only when the content is larger than the inside of the
         // grid minus its 1-pixel borders.
         boolean scrollsX = this.columnWidths.total > this.bounds.width - 2;
         boolean scrollsY = this.rowCount() * this.rowHeight > this.bounds.height - 2 - this.headerHeight;
         // rowHeight is set only by the draw methods, so this relies on a prior draw; e.g. top 0,
         // header 20, rowHeight 30, scrollY -45 and y 50 give (50 + 45 - 20) / 30 = row 2.
         int row = (y - this.scrollY - this.bounds.top - this.headerHeight) / this.rowHeight;
         if(row >= 0 && row < this.rowCount()) {
            this.selectedRow = row;
            this.redraw();
         }

         // A tap on content that fits needs no scroll session; the row selection above still
         // applies.
         if(scrollsX || scrollsY) {
            if(this.listData != null) {
               TT365.scroller.beginSession(this);
               this.scrollStarted = false;
               this.showScrollbar = true;
               // Axis code is 1 for horizontal, 2 for vertical and 3 for both; onTouchMove later
               // settles on one axis.
               int axes = scrollsX ? 1 : 0;
               this.scrollMode = scrollsY ? axes + 2 : axes;
               this.touchTime = System.currentTimeMillis();
               this.dragStartX = x;
               this.dragStartY = y;
               Layout event = new Layout();
               // The press is sent as the first point with flags 0; moves use 1 and the release 2.
               event.flags = 0;
               event.left = x;
               event.top = y;
               event.index = 0;
               TT365.scroller.addPoint(event);
            } else if(this.tableData != null) {
               TT365.scroller.beginSession(this);
               this.scrollStarted = false;
               this.showScrollbar = true;
               int axes = scrollsX ? 1 : 0;
               this.scrollMode = scrollsY ? axes + 2 : axes;
               this.touchTime = System.currentTimeMillis();
               this.dragStartX = x;
               this.dragStartY = y;
               Layout event = new Layout();
               event.flags = 0;
               event.left = x;
               event.top = y;
               event.index = 0;
               TT365.scroller.addPoint(event);
            }
         }
      }
   }

   /**
    * Repaints the whole grid: background, rows, header row, scrollbar, bevelled border and any
    * active resize bar and arrow button.
    */
   public final void draw(Canvas canvas) {
      canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
      Paint paint = ChatLayout.getSizePaint();
      paint.setColor(this.gridColor.getArgb());
      // Fills the whole grid with gridColor first so areas without rows show that colour.
      canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, paint);

      // Errors while drawing rows, header or scrollbar are logged and swallowed so the border and
      // resize overlay are still drawn.
      try {
         if(this.listData != null) {
            // Rows are drawn before the header so rows scrolled up under the header are covered by
            // it.
            this.drawListItems(canvas);
         } else {
            this.drawTableItems(canvas);
         }

         int x = this.bounds.left + 1 + this.scrollX;
         int top = this.bounds.top + 1;
         ArgbColor headerColor = new ArgbColor(ArgbColor.PALETTE_17, true);
         new ArgbColor(ArgbColor.PALETTE_20, true);
         new ArgbColor(ArgbColor.PALETTE_22, true);
         ArgbColor lightEdge = new ArgbColor(ArgbColor.PALETTE_19, true);
         ArgbColor darkEdge = new ArgbColor(ArgbColor.PALETTE_21, true);
         // Sort arrow size scales with the text, e.g. lineHeight 18 gives an 8 by 6 arrow.
         int arrowWidth = ChatLayout.lineHeight * 4 / 9;
         int arrowHeight = arrowWidth * 7 / 9;
         int column = 0;
         int width;

         // Header cells share the row loop's visibility rules, so header and columns stay aligned
         // while scrolling horizontally.
         for(; column < this.titles.length && x <= this.bounds.left + this.bounds.width - 2; x += width, column++) {
            width = this.columnWidths.values[column];
            if(x >= this.bounds.left + 1 - width && width > 0) {
               int clipLeft;
               if(x < this.bounds.left) {
                  clipLeft = this.bounds.left;
               } else {
                  clipLeft = x;
               }

               int cellRight = x + width;
               int clipRight = cellRight > this.bounds.left + this.bounds.width ? this.bounds.left + this.bounds.width : cellRight;
               int clipTop = top < this.bounds.top ? this.bounds.top : top;
               int clipBottom = this.headerHeight + top;
               if(clipBottom > this.bounds.top + this.bounds.height) {
                  clipBottom = this.bounds.top + this.bounds.height;
               }

               canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.INTERSECT);
               Paint headerPaint = ChatLayout.paints[this.paintIndex];
               headerPaint.setColor(headerColor.getArgb());
               canvas.drawRect(clipLeft, top, x + width, this.headerHeight + top, headerPaint);
               int textX;
               if(this.pendingColumn == column) {
                  // sort direction arrow in front of the title
                  int arrowX;
                  if(this.titles[column] != null) {
                     // Arrow and title are centred together as one block inside the cell.
                     arrowX = (int)(width - arrowWidth - headerPaint.measureText(this.titles[column])) / 2 + x;
                  } else {
                     arrowX = (width - arrowWidth) / 2 + x;
                  }

                  int arrowY = (this.headerHeight - arrowHeight) / 2 + top;
                  Path path = new Path();
                  // Descending draws a red triangle pointing up, ascending a green one pointing
                  // down.
                  if(this.listData != null && this.listData.isDescending || this.tableData != null && this.tableData.descending) {
                     headerPaint.setColor(-65536);
                     path.moveTo(arrowWidth / 2 + arrowX, arrowY + 1);
                     path.lineTo(arrowX, arrowY + 1 + arrowHeight - 1);
                     arrowY++;
                     path.lineTo(arrowX + arrowWidth - 1, arrowY + arrowHeight - 1);
                  } else {
                     headerPaint.setColor(-16711936);
                     path.moveTo(arrowWidth / 2 + arrowX, arrowY + 1 + arrowHeight - 1);
                     path.lineTo(arrowX, arrowY + 1);
                     arrowY++;
                     path.lineTo(arrowX + arrowWidth - 1, arrowY);
                  }

                  canvas.drawPath(path, headerPaint);
                  // The title starts right after the arrow.
                  textX = arrowX + arrowWidth;
               } else {
                  textX = this.titles[column] != null ? (int)(width - headerPaint.measureText(this.titles[column])) / 2 + x : width / 2 + x;
               }

               if(this.titles[column] != null) {
                  headerPaint.setColor(-16777216);
                  canvas.drawText(this.titles[column], textX, (this.headerHeight + ChatLayout.ascents[this.paintIndex]) / 2 + top, headerPaint);
               }

               // Light top and left edges with dark bottom and right edges give each header cell a
               // raised look.
               headerPaint.setColor(lightEdge.getArgb());
               canvas.drawLine(x, top, x, this.headerHeight + top - 1, headerPaint);
               canvas.drawLine(x, top, x + width - 1, top, headerPaint);
               headerPaint.setColor(darkEdge.getArgb());
               canvas.drawLine(x + width - 1, this.headerHeight + top - 1, x, this.headerHeight + top - 1, headerPaint);
               canvas.drawLine(x + width - 1, this.headerHeight + top - 1, x + width - 1, top, headerPaint);
               canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            }
         }

         if(this.listData != null) {
            if(this.showScrollbar) {
               Paint barPaint = ChatLayout.paints[ChatLayout.lowIndex2Alt];
               // Only one scrollbar is drawn at a time, matching the single axis chosen once a
               // scroll starts.
               if(this.scrollMode == 2) {
                  int contentHeight = this.rowCount() * this.rowHeight;
                  if(contentHeight > 0) {
                     int offset = -this.scrollY;
                     // Bar length and position scale with the visible fraction, e.g. height 200,
                     // header 20 and content 600 give length 178 * 180 / 600 = 53, and scrollY
                     // -300 starts it 90 pixels down.
                     int barLength = (this.bounds.height - 2 - this.headerHeight) * (this.bounds.height - this.headerHeight) / contentHeight;
                     int barStart = offset * (this.bounds.height - this.headerHeight) / contentHeight;
                     // Bar thickness comes from TT365.getColumnCount().
                     int barThickness = TT365.getColumnCount();
                     barPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
                     canvas.drawRect(this.bounds.left + this.bounds.width - 1 - barThickness, this.bounds.top + 1 + this.headerHeight + barStart, this.bounds.left + this.bounds.width - 1, barStart + (this.bounds.top + 1 + this.headerHeight) + barLength, barPaint);
                  }
               }

               if(this.scrollMode == 1) {
                  int contentWidth = this.columnWidths.total;
                  if(contentWidth > 0) {
                     int offset = -this.scrollX;
                     // Horizontal bar length is the visible width squared over the total column
                     // width.
                     int barLength = (this.bounds.width - 2) * (this.bounds.width - 2) / contentWidth;
                     int barStart = offset * (this.bounds.width - 2) / contentWidth;
                     int barThickness = TT365.getColumnCount();
                     barPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
                     canvas.drawRect(this.bounds.left + 1 + barStart, this.bounds.top + this.bounds.height - 1 - barThickness, barStart + (this.bounds.left + 1) + barLength, this.bounds.top + this.bounds.height - 1, barPaint);
                  }
               }
            }
         } else if(this.tableData != null && this.showScrollbar) {
            Paint barPaint = ChatLayout.paints[ChatLayout.lowIndex2Alt];
            if(this.scrollMode == 2) {
               int contentHeight = this.rowCount() * this.rowHeight;
               if(contentHeight > 0) {
                  int offset = -this.scrollY;
                  int barLength = (this.bounds.height - 2 - this.headerHeight) * (this.bounds.height - this.headerHeight) / contentHeight;
                  int barStart = offset * (this.bounds.height - this.headerHeight) / contentHeight;
                  int barThickness = TT365.getColumnCount();
                  barPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
                  canvas.drawRect(this.bounds.left + this.bounds.width - 1 - barThickness, this.bounds.top + 1 + this.headerHeight + barStart, this.bounds.left + this.bounds.width - 1, barStart + (this.bounds.top + 1 + this.headerHeight) + barLength, barPaint);
               }
            }

            if(this.scrollMode == 1) {
               int contentWidth = this.columnWidths.total;
               if(contentWidth > 0) {
                  int offset = -this.scrollX;
                  int barLength = (this.bounds.width - 2) * (this.bounds.width - 2) / contentWidth;
                  int barStart = offset * (this.bounds.width - 2) / contentWidth;
                  int barThickness = TT365.getColumnCount();
                  barPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
                  canvas.drawRect(this.bounds.left + 1 + barStart, this.bounds.top + this.bounds.height - 1 - barThickness, barStart + (this.bounds.left + 1) + barLength, this.bounds.top + this.bounds.height - 1, barPaint);
               }
            }
         }
      } catch (Throwable error) {
         Log.i("KKK", "ex1=" + error.toString());
         error.printStackTrace();
      }

      ArgbColor darkBorder = new ArgbColor(ArgbColor.PALETTE_21, true);
      ArgbColor lightBorder = new ArgbColor(ArgbColor.PALETTE_20, true);
      // Dark top and left with light bottom and right edges give the grid a sunken outline.
      paint.setColor(darkBorder.getArgb());
      canvas.drawLine(this.bounds.left, this.bounds.top, this.bounds.left, this.bounds.top + this.bounds.height - 1, paint);
      canvas.drawLine(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width - 1, this.bounds.top, paint);
      paint.setColor(lightBorder.getArgb());
      canvas.drawLine(this.bounds.left + this.bounds.width - 1, this.bounds.top + this.bounds.height - 1, this.bounds.left, this.bounds.top + this.bounds.height - 1, paint);
      canvas.drawLine(this.bounds.left + this.bounds.width - 1, this.bounds.top + this.bounds.height - 1, this.bounds.left + this.bounds.width - 1, this.bounds.top, paint);
      if(this.dragState != -1) {
         TT365View.fillRightRect(canvas, this.resizeRect);
      }

      if(this.resizeMode != -1) {
         TT365View.drawArrowButton(canvas, this.resizeX, this.resizeY, this.resizeMode);
      }
   }

   @Override
   public final void onDrag(Layout event) {
      int x = event.left;
      int y = event.top;
      int dx = x - this.touchX;
      if(dx != 0) {
         Frame rect = this.resizeRect;
         rect.left = dx + rect.left;
         if(this.resizeRect.left < this.minScrollX) {
            this.resizeRect.left = this.minScrollX;
         }

         if(this.resizeRect.left + this.resizeRect.width > ChatLayout.screenWidth) {
            this.resizeRect.left = ChatLayout.screenWidth - this.resizeRect.width;
         }

         // Storing the new x makes the next event's delta relative to this one.
         this.touchX = x;
         this.resizeX = this.resizeRect.left + 1;
         this.redraw();
      }

   }

   @Override
   public final void onItemAction(Layout event, int axis) {
      int newScrollY = 0;
      if(event != null) {
         int dx = event.width;
         int dy = event.height;
         if(dy != 0 || dx != 0) {
            int y = this.scrollY;
            int x = this.scrollX;
            if(axis == 2) {
               y += dy;
               // A positive y would scroll past the top, so newScrollY stays 0.
               if(y <= 0) {
                  if(dy < 0) {
                     int contentHeight = this.rowHeight * this.rowCount();
                     if(y + contentHeight < this.bounds.height - 2 - this.headerHeight) {
                        // step back until the last row meets the bottom edge
                        for(; dy < 0 && y + contentHeight < this.bounds.height - 2 - this.headerHeight; dy++, y++) {
                        }

                        if(y <= 0) {
                           newScrollY = y;
                        }
                     } else {
                        newScrollY = y;
                     }
                  } else {
                     newScrollY = y;
                  }
               }
            } else if(axis == 1) {
               // Horizontal scrolling keeps the current vertical offset.
               x += dx;
               if(x > 0) {
                  x = 0;
                  newScrollY = y;
               } else if(dx < 0) {
                  int contentWidth = this.columnWidths.total;
                  if(x + contentWidth < this.bounds.width - 2) {
                     // step back until the last column meets the right edge
                     for(; dx < 0 && x + contentWidth < this.bounds.width - 2; dx++, x++) {
                     }

                     if(x > 0) {
                        x = 0;
                        newScrollY = y;
                     } else {
                        newScrollY = y;
                     }
                  } else {
                     newScrollY = y;
                  }
               } else {
                  newScrollY = y;
               }
            } else {
               newScrollY = y;
            }

            // Redraws only when an offset actually changed.
            if(this.scrollY != newScrollY || this.scrollX != x) {
               this.scrollY = newScrollY;
               this.scrollX = x;
               this.redraw();
            }
         }
      }
   }

   /**
    * Scrolls to the bottom when content is taller than the inside of the grid, e.g. area 178 and
    * content 300 give scrollY -122; it uses the table row height of line height plus 12 for either
    * source.
    */
   public final void clampScroll() {
      int contentHeight = (ChatLayout.lineHeights[this.textPaintIndex] + 12) * this.rowCount();
      if(contentHeight > this.bounds.height - 2 - this.headerHeight) {
         this.scrollY = this.bounds.height - 2 - this.headerHeight - contentHeight;
      }

   }

   /**
    * Routes a move either to the drag tracker during a resize or to the scroller during a body
    * scroll, with the time since the press in index.
    */
   public final void onTouchMove(int x, int y) {
      if(this.dragState == 1) {
         Layout event = new Layout();
         event.flags = 1;
         event.left = x;
         event.top = y;
         event.index = (int)(System.currentTimeMillis() - this.touchTime);
         TT365.dragTracker.enqueue(event);
      } else if(this.showScrollbar) {
         if(!this.scrollStarted) {
            int distanceY;
            if(y > this.touchY) {
               distanceY = y - this.touchY;
            } else {
               distanceY = this.touchY - y;
            }

            int distanceX;
            if(x > this.touchX) {
               distanceX = x - this.touchX;
            } else {
               distanceX = this.touchX - x;
            }

            // Moves shorter than one line height on both axes are treated as part of a tap and
            // ignored.
            if(distanceY < ChatLayout.lineHeight && distanceX < ChatLayout.lineHeight) {
               return;
            }

            // lock scrolling to the dominant direction
            if(distanceY >= distanceX) {
               // A tie goes to vertical scrolling.
               this.scrollMode = 2;
            } else {
               this.scrollMode = 1;
            }

            TT365.scroller.setAxis(this.scrollMode);
            this.scrollStarted = true;
            // Starting a scroll drops the row selected by the press.
            this.selectedRow = -1;
         }

         this.touchX = x;
         this.touchY = y;
         Layout event = new Layout();
         event.flags = 1;
         event.left = x;
         event.top = y;
         event.index = (int)(System.currentTimeMillis() - this.touchTime);
         TT365.scroller.addPoint(event);
      }
   }

   @Override
   public final void onRelease(Layout event) {
      int x = event.left;
      int y = event.top;
      int dx = x - this.touchX;
      if(dx != 0) {
         Frame rect = this.resizeRect;
         rect.left = dx + rect.left;
         if(this.resizeRect.left < this.minScrollX) {
            this.resizeRect.left = this.minScrollX;
         }

         if(this.resizeRect.left + this.resizeRect.width > ChatLayout.screenWidth) {
            this.resizeRect.left = ChatLayout.screenWidth - this.resizeRect.width;
         }
      }

      int left = this.resizeRect.left;
      // Moving right widens resizeColumn by the distance, e.g. width 50, start 200, end 230 gives
      // 80.
      if(left > this.dragStartX) {
         int width = this.columnWidths.get(this.resizeColumn) + (left - this.dragStartX);
         this.columnWidths.set(this.resizeColumn, width);
      } else if(left < this.dragStartX) {
         int width = this.columnWidths.get(this.resizeColumn);
         int column = this.resizeColumn;
         if(width == 0) {
            // Shrinking a zero-width column takes from the nearest non-zero column on its left,
            // the same column whose width set minScrollX on press.
            for(; width == 0 && column > 0; column--, width = this.columnWidths.get(column)) {
            }
         }

         int newWidth = width - (this.dragStartX - left);
         // Moving left narrows the column but never below zero, e.g. width 50, start 200, end 170
         // gives 20.
         int clamped = newWidth < 0 ? 0 : newWidth;
         this.columnWidths.set(column, clamped);
      }

      this.dragState = -1;
      this.resizeMode = -1;
      this.redraw();
   }

   /**
    * Repaints only the grid's rectangle, and only when the surface view exists, its frame counter
    * has reached minFrames or maxFrames, and the host reports it is playing.
    */
   public final void redraw() {
      try {
         if(TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames) && this.host.isPlaying()) {
            Canvas canvas = null;
            boolean locked = false;

            try {
               // Locking just the grid's bounds leaves the rest of the surface as it was.
               canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
               if(canvas != null) {
                  locked = true;
                  this.draw(canvas);
               }
            } catch (Throwable ignored) {
            }

            // Unlocks only after a successful lock; every failure here is swallowed so touch
            // handlers calling redraw never throw.
            if(locked) {
               try {
                  TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
               } catch (Throwable ignored) {
               }
            }
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Ends a touch: sends a closing event with flags 2 to the drag tracker during a resize or to
    * the scroller after a real scroll, and clears the scroll flags in every case.
    */
   public final void onTouchUp(int x, int y) {
      this.touching = false;
      if(this.dragState == 1) {
         this.showScrollbar = false;
         this.scrollStarted = false;
         Layout event = new Layout();
         event.flags = 2;
         event.left = x;
         event.top = y;
         event.index = (int)(System.currentTimeMillis() - this.touchTime);
         TT365.dragTracker.enqueue(event);
      } else if(this.showScrollbar && this.scrollStarted) {
         this.showScrollbar = false;
         this.scrollStarted = false;
         Layout event = new Layout();
         event.flags = 2;
         event.left = x;
         event.top = y;
         event.index = (int)(System.currentTimeMillis() - this.touchTime);
         TT365.scroller.addPoint(event);
      } else {
         this.showScrollbar = false;
         this.scrollStarted = false;
      }

   }
}

/*
 * Loads sticker images from the sticker directory, keeps them ordered by scaled height and then
 * scaled width, and paints them as a scrollable grid of rows beside a right-hand column of edit
 * buttons, with an optional delete confirmation dialog drawn on top. draw rebuilds the row layout
 * while layoutDirty is set, records each item's on-screen rectangle in its state, and registers
 * animated items as Piece entries in frameList. A one-shot StickerRefreshTask, armed by
 * scheduleRedraw after a draw, advances those pieces. addSticker and removeSticker rebuild the
 * items array in the same order, and release stops the timer and recycles the loaded images.
 */
package com.tt365.capture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.TextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;

public final class StickerPanel implements ListActionListener {
   /**
    * Passed to each new Piece created for an animated sticker.
    */
   public int mode = 0;
   public Frame bounds = new Frame();
   public TabBar callback = null;
   public TabListener controller = null;
   /**
    * When true, the next draw recomputes button positions, padding, item sizes and contentHeight;
    * removeSticker sets it, and so does addSticker when the list was not empty.
    */
   public boolean layoutDirty = true;
   public int anchor = 0;
   /**
    * Vertical scroll of the grid in pixels, added to each row's top; draw resets it to 0 when the
    * content fits.
    */
   public int scrollOffset = 0;
   /**
    * Total height of all rows with padding, as measured by draw; compared with bounds.height to
    * decide whether scrolling and the scroll bar apply.
    */
   public int contentHeight = 0;
   public int pressedIndex = 0;
   public int dragOffset = 0;
   public int lastX = 0;
   public int lastY = 0;
   /**
    * Index of the item outlined in green; -1 selects none. It takes priority over the yellow
    * outline of activeIndex.
    */
   public int selectedIndex = -1;
   /**
    * Gap around and between grid cells; draw resets it from ChatLayout.lineHeight on each layout.
    */
   public int padding = 8;
   public int textSize = 12;
   public int strokeWidth = 2;
   public CellView editButton = new CellView("编辑", 0);
   public CellView createButton = new CellView("创建", 0);
   public CellView deleteButton = new CellView("删除", 0);
   public CellView finishButton = new CellView("结束编辑", 0);
   /**
    * Width of the button column at the right edge of bounds; the grid gets bounds.width minus
    * this.
    */
   public int buttonWidth = 70;
   /**
    * Chooses which buttons draw shows and whether activeIndex gets a yellow outline.
    */
   public boolean editing = false;
   public CaptureController pendingTouch = null;
   /**
    * Stickers in ascending scaled height, then width; loadStickers, addSticker and removeSticker
    * all keep this order, which lets the row layout take each row's height from its last item.
    */
   public FrameInfo[] items = new FrameInfo[0];
   /**
    * Heights of the first and last grid rows, written during draw.
    */
   public int startRowHeight = 0;
   public int endRowHeight = 0;
   /**
    * Sticker highlighted while editing and previewed in the confirmation dialog; addSticker points
    * it at the new item and removeSticker clamps it to the last index.
    */
   public int activeIndex = 0;
   public ConfirmDialog confirmDialog = null;
   /**
    * Set once by release; afterwards scheduleRedraw no longer starts timers.
    */
   public boolean released = false;
   public boolean redrawPending = false;
   public boolean touchDown = false;
   public boolean touchMoved = false;
   public boolean touchScrolled = false;
   public long lastUpdate = 0L;
   /**
    * Pool of animation pieces reused across draws; slots at or past frameCount stay inactive after
    * a draw.
    */
   public ViewPool frameList = null;
   /**
    * Number of pool slots used by the current draw; a non-zero value after painting arms the
    * refresh timer.
    */
   public int frameCount = 0;
   /**
    * Non-null while a refresh is pending, which stops scheduleRedraw from stacking a second one;
    * the task clears it when it runs.
    */
   public Timer timer = null;
   public StickerRefreshTask timerTask = null;

   public StickerPanel(TabBar callback, TabListener controller, int mode) {
      this.callback = callback;
      this.controller = controller;
      this.mode = mode;
      // Items are read from disk during construction, so the panel is populated before its first
      // draw.
      this.loadStickers();
   }

   /**
    * Builds a FrameInfo for one file, or returns null when the file is not a regular file or
    * FrameCursor.load returns null. The display size is the image size times the scale: a 24 by 16
    * image at scale 2 gets offsetX 48 and offsetY 32. Any exception is swallowed, so the result
    * may lack a name or carry only the fields set before the failure.
    */
   public static FrameInfo loadSticker(File file) {
      int scale = 1;
      FrameInfo info = null;
      if(file != null && file.isFile()) {
         FrameCursor cursor = FrameCursor.load(file);
         if(cursor != null) {
            FileInputStream stream = null;

            try {
               // A display scale below 1 falls back to 1.
               int displayScale = TT365.displayScale;
               if(displayScale > 0) {
                  scale = displayScale;
               }

               info = new FrameInfo();
               info.file = file;
               info.image = cursor.frames;
               info.width = cursor.frames.width;
               info.height = cursor.frames.height;
               info.offsetX = cursor.frames.width * scale;
               info.offsetY = scale * cursor.frames.height;
               String name = file.getName();
               // 46 is the '.' character: the text after the last dot is stripped, so "abc.png"
               // becomes "abc" before nameToId; a name with no dot is used whole.
               int dot = name.lastIndexOf(46);
               long id = TT365.nameToId(dot != -1 ? name.substring(0, dot) : name);
               // the sticker's name is kept in a separate ".tip" file
               File tipFile = new File(TT365.tipDir, id + ".tip");
               if(tipFile.exists()) {
                  stream = new FileInputStream(tipFile);
                  // The buffer is sized to the whole tip file, which decodeUtf8Prefixed reads from
                  // offset 0.
                  byte[] data = new byte[(int)tipFile.length()];
                  stream.read(data);
                  info.name = ByteCodec.decodeUtf8Prefixed(data, 0, new int[1]);
               } else {
                  stream = null;
               }
            } catch(Throwable ignored) {
            }

            // Runs after both success and a swallowed exception; stream is null when no tip file
            // was opened.
            FileUtil.syncAndClose(stream);
         }
      }

      return info;
   }

   /**
    * Loads every file in the sticker directory, dropping those loadSticker rejects. If the
    * directory cannot be listed or is empty, items keeps its current value, the empty array from
    * the field initializer.
    */
   private void loadStickers() {
      File[] files = TT365.biaoqsDir.listFiles();
      if(files != null && files.length > 0) {
         ArrayList<FrameInfo> list = new ArrayList<>();

         for(int index = 0; index < files.length; ++index) {
            FrameInfo entry = loadSticker(files[index]);
            if(entry != null) {
               list.add(entry);
            }
         }

         int size = list.size();
         this.items = new FrameInfo[size];

         for(int index = 0; index < size; ++index) {
            this.items[index] = list.get(index);
         }

         // sort by scaled height, then by scaled width
         for(int first = 0; first < size; ++first) {
            for(int second = first + 1; second < size; ++second) {
               // Each pass swaps into slot first any later item that is shorter, or as tall and
               // narrower, so after the pass that slot holds the smallest remaining item. Sizes
               // 48x32, 24x32 and 16x16 end up as 16x16, 24x32, 48x32.
               if(this.items[first].offsetY > this.items[second].offsetY) {
                  FrameInfo swap = this.items[first];
                  this.items[first] = this.items[second];
                  this.items[second] = swap;
               } else if(this.items[first].offsetY == this.items[second].offsetY && this.items[first].offsetX > this.items[second].offsetX) {
                  FrameInfo swap = this.items[first];
                  this.items[first] = this.items[second];
                  this.items[second] = swap;
               }
            }
         }
      }
   }

   /**
    * Stops any pending refresh and clears both fields. Clearing timerTask makes a task already
    * running see itself as stale and return without rescheduling, and clearing timer lets
    * scheduleRedraw start a new one.
    */
   private void cancelTimer() {
      try {
         if(this.timer != null) {
            this.timer.cancel();
         }
      } catch(Throwable ignored) {
      }

      this.timerTask = null;
      this.timer = null;
   }

   @Override
   public final void layoutTopBox() {
      this.redrawPending = false;
   }

   /**
    * Paints the whole panel. It first cancels the refresh timer and marks every pooled piece
    * inactive, so only animated items painted in this pass animate afterwards; frameCount restarts
    * at 0 so pool slots are reused in order. The layout is recomputed when layoutDirty is set,
    * then the grid, scroll bar, buttons and any confirmation dialog are painted, and the timer is
    * armed again when at least one animated item was placed.
    */
   public final void draw(Canvas canvas) {
      cancelTimer();
      if(this.frameList != null) {
         int index = 0;

         try {
            for(; index < this.frameList.size; ++index) {
               Piece piece = ViewPool.get(this.frameList, index);
               if(piece != null) {
                  piece.active = false;
               }
            }
         } catch(Throwable ignored) {
         }
      }

      this.frameCount = 0;
      if(this.layoutDirty) {
         this.layoutDirty = false;
         // Buttons are sized for the widest label plus a quarter line. With lineHeight 20 and a
         // measured label of 60, buttonTextWidth is 65, buttonHeight 30 and buttonWidth 75, and
         // buttonX sits 5 pixels inside the column so the button is centered in it.
         int buttonTextWidth = (int)ChatLayout.getPaintBelow1().measureText("结束编辑") + ChatLayout.lineHeight / 4;
         int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
         this.buttonWidth = ChatLayout.lineHeight / 2 + buttonTextWidth;
         int buttonX = this.bounds.left + this.bounds.width - this.buttonWidth + (this.buttonWidth - buttonTextWidth) / 2;
         int buttonY = this.bounds.top + ChatLayout.lineHeight / 2;
         this.editButton.paintSlot = ChatLayout.indexBelow1;
         // The edit and create buttons share one slot; draw shows only one of them at a time,
         // depending on editing.
         this.editButton.setBounds(buttonX, buttonY, buttonTextWidth, buttonHeight);
         this.createButton.paintSlot = ChatLayout.indexBelow1;
         this.createButton.setBounds(buttonX, buttonY, buttonTextWidth, buttonHeight);
         // Each following button moves down by a line plus a button height, 50 pixels in the
         // example above.
         buttonY += ChatLayout.lineHeight + buttonHeight;
         this.deleteButton.paintSlot = ChatLayout.indexBelow1;
         this.deleteButton.setBounds(buttonX, buttonY, buttonTextWidth, buttonHeight);
         buttonY += ChatLayout.lineHeight + buttonHeight;
         this.finishButton.paintSlot = ChatLayout.indexBelow1;
         this.finishButton.setBounds(buttonX, buttonY, buttonTextWidth, buttonHeight);
         this.contentHeight = 0;
         int lastRowHeight = -1;
         int index = 0;
         int rowWidth = 0;
         // contentHeight starts with half a line of top margin; once any item is measured, padding
         // becomes a full lineHeight, which the painting code below then uses.
         this.padding = ChatLayout.lineHeight / 2;
         this.contentHeight = this.padding;
         int scale = TT365.displayScale;
         if(scale <= 0) {
            scale = 1;
         }

         // measure the rows to get the total content height
         while(index < this.items.length) {
            // Display sizes are recomputed from the current displayScale, so a scale change takes
            // effect here; multiplying every item by the same positive scale keeps the sort order.
            this.items[index].offsetX = this.items[index].width * scale;
            this.items[index].offsetY = this.items[index].height * scale;
            this.padding = ChatLayout.lineHeight;
            int rowHeight = this.items[index].offsetY;
            rowWidth = this.padding + this.items[index].offsetX + this.padding;
            int maxWidth = this.bounds.width - this.buttonWidth;
            ++index;

            for(; index < this.items.length; ++index) {
               // Greedy row packing: an item joins the row while its width plus the current
               // rowWidth plus padding minus 1 stays within maxWidth. With maxWidth 300, padding
               // 20 and 48-wide items, rowWidth grows 88, 156, 224, 292, and a fifth item would
               // reach 359, so four fit per row. rowHeight ends as the last item's height, the
               // tallest in the row because items are sorted by height.
               if(this.items[index].offsetX + rowWidth + this.padding - 1 > maxWidth) {
                  rowWidth = 0;
                  break;
               }

               rowWidth += this.items[index].offsetX + this.padding;
               rowHeight = this.items[index].offsetY;
            }

            this.contentHeight += rowHeight + this.padding;
            lastRowHeight = 0;
         }

         if(rowWidth != 0) {
            this.contentHeight += lastRowHeight + this.padding;
         }

         // When the rows overflow the panel, contentHeight is measured again with the same packing
         // and gets one more padding as a bottom margin; when they fit, any previous scroll is
         // dropped so the grid starts at the top.
         if(this.contentHeight > this.bounds.height) {
            int lastHeight = -1;
            int next = 0;
            int width = 0;
            this.contentHeight = this.padding;

            while(next < this.items.length) {
               int rowHeight = this.items[next].offsetY;
               width = this.padding + this.items[next].offsetX + this.padding;
               int maxWidth = this.bounds.width - this.buttonWidth;
               ++next;

               for(; next < this.items.length; ++next) {
                  if(this.items[next].offsetX + width + this.padding - 1 > maxWidth) {
                     width = 0;
                     break;
                  }

                  width += this.items[next].offsetX + this.padding;
                  rowHeight = this.items[next].offsetY;
               }

               this.contentHeight += rowHeight + this.padding;
               lastHeight = 0;
            }

            if(width != 0) {
               this.contentHeight += lastHeight + this.padding;
            }

            this.contentHeight += this.padding;
         } else {
            this.scrollOffset = 0;
         }
      }

      // REPLACE sets the clip to the full screen regardless of any clip already on the canvas.
      canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
      Paint paint = ChatLayout.getSizePaint();
      paint.setARGB(255, 64, 64, 64);
      // Dark background for the grid area only, stopping at the button column.
      canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width - this.buttonWidth, this.bounds.top + this.bounds.height, paint);
      // Adding scrollOffset shifts every row; a negative value moves them up above bounds.top.
      int rowTop = this.bounds.top + this.padding + this.scrollOffset;
      int itemX = this.bounds.left + this.padding;
      int rowHeight = -1;
      int rowCount = 0;
      int rowNumber = 0;
      int column = 0;

      for(int index = 0; index < this.items.length; ++index) {
         if(rowHeight == -1) {
            // start of a new row: find how many items fit into it
            rowHeight = this.items[index].offsetY;
            rowCount = 1;
            int rowWidth = this.padding + this.items[index].offsetX + this.padding;
            int maxWidth = this.bounds.width - this.buttonWidth;

            // Same packing rule as the measuring loops above, so the rows painted here match
            // contentHeight.
            for(int next = index + 1; next < this.items.length && this.items[next].offsetX + rowWidth + this.padding - 1 <= maxWidth; ++next) {
               rowWidth += this.items[next].offsetX + this.padding;
               rowHeight = this.items[next].offsetY;
               ++rowCount;
            }

            itemX = this.padding + this.bounds.left;
            ++rowNumber;
            if(rowNumber == 1) {
               // startRowHeight is taken from the first row only, while endRowHeight is
               // overwritten on every row and keeps the last one.
               this.startRowHeight = rowHeight;
            }

            this.endRowHeight = rowHeight;
         }

         // Centers the item vertically in its row: a 16-high item in a 32-high row sits 8 pixels
         // below rowTop.
         int itemY = rowTop + (rowHeight - this.items[index].offsetY) / 2;
         // The stored rectangle is what redrawItem later uses to repaint just this item.
         this.items[index].state.width = this.items[index].offsetX;
         this.items[index].state.height = this.items[index].offsetY;
         this.items[index].state.left = itemX;
         this.items[index].state.top = itemY;
         // Only rows reaching below the screen top and starting above the panel's bottom edge are
         // painted; the rest still get their rectangle recorded.
         if(rowTop + rowHeight >= 0 && rowTop < this.bounds.top + this.bounds.height) {
            if(this.items[index] != null && !AnimatedImage.isEmpty(this.items[index].image)) {
               // The first frame is drawn statically; animated images also get a Piece that
               // advances their frames.
               BitmapHolder holder = this.items[index].image.frames[0];
               holder.drawable.setBounds(itemX, itemY, this.items[index].offsetX + itemX, this.items[index].offsetY + itemY);
               holder.drawable.draw(canvas);
               if(AnimatedImage.isAnimated(this.items[index].image)) {
                  int slot = this.frameCount;
                  if(this.frameList == null) {
                     this.frameList = new ViewPool();
                  }

                  Piece piece;
                  // Reuses the pool slot at frameCount when it exists, otherwise appends a new
                  // piece.
                  if(slot < this.frameList.size) {
                     piece = ViewPool.get(this.frameList, slot);
                  } else {
                     piece = new Piece(this.mode);
                     ViewPool.add(this.frameList, piece);
                  }

                  ++this.frameCount;
                  piece.clip = this.bounds;
                  piece.cursor = new FrameCursor(this.items[index].image);
                  piece.setBounds(itemX, itemY, this.items[index].offsetX, this.items[index].offsetY);
                  piece.active = true;
               }
            }

            // Outline priority: the selected item gets a green frame, otherwise the active item
            // gets a yellow one while editing, otherwise a thin black rectangle. The style goes
            // back to FILL afterwards because the same paint is used for the fills below.
            if(this.selectedIndex == index) {
               paint.setARGB(255, 0, 255, 0);
               int frameWidth = TT365.getColumnCount() - 1;
               TT365.drawFrame(canvas, paint, itemX - this.padding / 2, itemY - this.padding / 2, this.items[index].offsetX + itemX + this.padding / 2, this.items[index].offsetY + itemY + this.padding / 2, frameWidth);
            } else if(this.activeIndex == index && this.editing) {
               paint.setARGB(255, 255, 255, 0);
               int frameWidth = TT365.getColumnCount() - 1;
               TT365.drawFrame(canvas, paint, itemX - this.padding / 2, itemY - this.padding / 2, this.items[index].offsetX + itemX + this.padding / 2, this.items[index].offsetY + itemY + this.padding / 2, frameWidth);
            } else {
               paint.setARGB(255, 0, 0, 0);
               paint.setStyle(Paint.Style.STROKE);
               canvas.drawRect(itemX - this.padding / 2, itemY - this.padding / 2, this.items[index].offsetX + itemX + this.padding / 2, this.items[index].offsetY + itemY + this.padding / 2, paint);
               paint.setStyle(Paint.Style.FILL);
            }
         }

         itemX += this.items[index].offsetX + this.padding;
         ++column;
         // After rowCount items, the cursor returns to the left edge and rowTop moves down by the
         // row height plus padding; rowHeight -1 makes the next item start a new row.
         if(column >= rowCount) {
            itemX = this.padding + this.bounds.left;
            rowTop += this.padding + rowHeight;
            rowHeight = -1;
            column = 0;
         }
      }

      // scroll bar
      if((this.contentHeight > this.bounds.height || this.scrollOffset != 0) && this.contentHeight > 0) {
         // The bar is scaled by bounds.height / contentHeight. With bounds.height 400,
         // contentHeight 1000 and scrollOffset -300, barHeight is 160 and barTop 120.
         int scrolled = -this.scrollOffset;
         int visibleHeight = this.bounds.height;
         int barHeight = visibleHeight * visibleHeight / this.contentHeight;
         int barTop = scrolled * visibleHeight / this.contentHeight;
         int barWidth = TT365.getColumnCount();
         paint.setARGB(255, 0, 192, 192);
         canvas.drawRect(this.bounds.left + this.bounds.width - 1 - barWidth, this.bounds.top + barTop, this.bounds.left + this.bounds.width - 1, barTop + this.bounds.top + barHeight, paint);
      }

      // Background of the button column, painted after the grid so it covers anything drawn into
      // that strip.
      paint.setColor((new ArgbColor(ArgbColor.PALETTE_17, true)).getArgb());
      canvas.drawRect(this.bounds.left + this.bounds.width - this.buttonWidth, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, paint);
      // Editing shows create, delete and finish; otherwise only the edit button is shown.
      if(this.editing) {
         this.createButton.draw(canvas);
         this.deleteButton.draw(canvas);
         this.finishButton.draw(canvas);
      } else {
         this.editButton.draw(canvas);
      }

      // The confirmation dialog is painted over the panel: a rounded white border, a title bar, a
      // body with the wrapped message, and a dark area previewing the sticker.
      if(this.confirmDialog != null) {
         ConfirmDialog dialog = this.confirmDialog;
         if(dialog.visible) {
            // Layout is refreshed only while the dialog is visible, but the dialog is painted
            // whenever it exists.
            dialog.layout();
         }

         canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
         int left = dialog.bounds.left;
         int top = dialog.bounds.top;
         int width = dialog.bounds.width;
         int height = dialog.bounds.height;
         Paint fillPaint = ChatLayout.getSizePaint();
         Paint textPaint = ChatLayout.getPaintBelow1();
         fillPaint.setARGB(255, 255, 255, 255);
         canvas.drawRoundRect(new RectF(left, top, left + width, top + height), 3.0F, 3.0F, fillPaint);
         fillPaint.setARGB(255, 0, 0, 192);
         canvas.drawRect(left + 1, top + 1, left + width - 1, dialog.titleHeight + top, fillPaint);
         fillPaint.setARGB(255, 164, 192, 192);
         canvas.drawRect(left + 1, dialog.titleHeight + top, left + width - 1, top + height - 1, fillPaint);
         textPaint.setARGB(255, 192, 192, 192);
         canvas.drawText("删除表情", dialog.bounds.left + 5, dialog.bounds.top + (dialog.titleHeight - ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1, textPaint);
         int margin = ChatLayout.lineHeight / 2;
         String[] lines = TextWrapper.wrapText("您确定要删除下面的这个表情吗？", dialog.bounds.width - margin, textPaint);
         // Text area height is the wrapped lines plus a line and 20 pixels; the image area takes
         // what is left after the title, text and dialog.height. With a 200-high dialog, title 30,
         // two 16-high lines, lineHeight 20 and dialog.height 40, the text area is 72 and the
         // image area 58. Below 30 the text area shrinks to lines plus 10 and the image area is
         // forced to 30.
         int textAreaHeight = lines.length * ChatLayout.lineHeightBelow1 + ChatLayout.lineHeight + 20;
         int imageAreaHeight = dialog.bounds.height - dialog.titleHeight - textAreaHeight - dialog.height;
         if(imageAreaHeight < 30) {
            textAreaHeight = lines.length * ChatLayout.lineHeightBelow1 + 10;
            imageAreaHeight = 30;
         }

         int textTop = dialog.bounds.top + dialog.titleHeight;
         // The message lines are centered vertically inside the text area.
         int lineY = (textAreaHeight - lines.length * ChatLayout.lineHeightBelow1) / 2 + textTop;
         textPaint.setARGB(255, 0, 0, 0);

         for(int line = 0; line < lines.length; ++line) {
            canvas.drawText(lines[line], dialog.bounds.left + margin, ChatLayout.ascentBelow1 + lineY, textPaint);
            lineY += ChatLayout.lineHeightBelow1;
         }

         fillPaint.setARGB(255, 64, 64, 64);
         int imageAreaTop = dialog.bounds.top + dialog.titleHeight + textAreaHeight;
         canvas.drawRect(dialog.bounds.left + margin, imageAreaTop, dialog.bounds.left + dialog.bounds.width - margin * 2, imageAreaTop + imageAreaHeight, fillPaint);
         // Previews the host panel's activeIndex item at its unscaled size.
         FrameInfo item = dialog.host.items[dialog.host.activeIndex];
         int imageHeight = item.height;
         int imageWidth = item.width;
         // shrink the preview to fit, keeping its aspect ratio
         if(imageHeight > imageAreaHeight - 4) {
            // Continuing the example, a 100-high, 80-wide image in a 58-high area shrinks to 54
            // high and 80*54/100 = 43 wide.
            imageWidth = imageWidth * (imageAreaHeight - 4) / imageHeight;
            imageHeight = imageAreaHeight - 4;
         }

         // A second step caps the width at the dialog width minus two margins, scaling the height
         // by the same ratio; the zero check avoids dividing by a zero width.
         if(imageWidth > dialog.bounds.width - margin * 2) {
            if(imageWidth != 0) {
               imageHeight = imageHeight * (dialog.bounds.width - margin * 2) / imageWidth;
            }
            imageWidth = dialog.bounds.width - margin * 2;
         }

         // The preview is centered in the image area both ways.
         int imageY = (imageAreaHeight - imageHeight) / 2 + (dialog.bounds.top + dialog.titleHeight + textAreaHeight);
         int imageX = dialog.bounds.left + margin + (dialog.bounds.width - margin * 2 - imageWidth) / 2;
         BitmapHolder holder = item.image.frames[0];
         holder.drawable.setBounds(imageX, imageY, imageWidth + imageX, imageHeight + imageY);
         holder.drawable.draw(canvas);
         dialog.okButton.draw(canvas);
         dialog.cancelButton.draw(canvas);
      }

      if(this.frameCount > 0) {
         this.scheduleRedraw();
      }

   }

   @Override
   public final void onItemAction(Layout layout, int action) {
      if(this.contentHeight > this.bounds.height || this.scrollOffset != 0) {
         int delta = layout.height;
         if(delta != 0) {
            int offset = delta + this.scrollOffset;
            if(offset > 0) {
               offset = 0;
            } else if(this.bounds.height - offset > this.contentHeight) {
               offset = this.bounds.height - this.contentHeight;
            }

            if(this.scrollOffset != offset) {
               this.scrollOffset = offset;
               this.redrawPartial();
            }
         }
      }

   }

   /**
    * Loads one sticker file, stores the given name on it in memory (no .tip file is written here),
    * and inserts it in sorted position. Nothing changes when the file is missing or cannot be
    * loaded.
    */
   public final void addSticker(File file, String name) {
      if(file != null && file.exists()) {
         FrameCursor cursor = FrameCursor.load(file);
         if(cursor == null) {
            return;
         }

         int scale = TT365.displayScale;
         if(scale <= 0) {
            scale = 1;
         }

         FrameInfo info = new FrameInfo();
         info.file = file;
         info.name = name;
         info.image = cursor.frames;
         info.width = cursor.frames.width;
         info.height = cursor.frames.height;
         info.offsetX = info.width * scale;
         info.offsetY = scale * info.height;
         if(this.items != null && this.items.length > 0) {
            int position = 0;

            // position ends after every shorter item and after every equally tall item that is not
            // wider than the new one; the scan stops at the first item that belongs after it.
            // Heights 16, 32, 32 with widths 16, 24, 48 and a new 30-wide, 32-high sticker give
            // position 2, between the 24- and 48-wide ones.
            for(int index = 0; index < this.items.length; ++index) {
               if(info.offsetY > this.items[index].offsetY) {
                  position = index + 1;
               } else {
                  if(info.offsetY != this.items[index].offsetY || info.offsetX < this.items[index].offsetX) {
                     break;
                  }

                  position = index + 1;
               }
            }

            // Copies the items before position, leaves position free, and shifts the rest up by
            // one.
            FrameInfo[] grown = new FrameInfo[this.items.length + 1];
            if(position > 0) {
               System.arraycopy(this.items, 0, grown, 0, position);
            }

            if(position < this.items.length) {
               System.arraycopy(this.items, position, grown, position + 1, this.items.length - position);
            }

            grown[position] = info;
            this.items = grown;
            // The new sticker becomes the active one and the layout is redone on the next draw.
            this.activeIndex = position;
            this.layoutDirty = true;
            return;
         }

         // When the list was empty, the single-item array is set without touching activeIndex or
         // layoutDirty.
         this.items = new FrameInfo[1];
         this.items[0] = info;
      }

   }

   /**
    * Removes the item at index from the array and deletes its image file and .tip file from disk.
    * Returns false only for an index outside the array. Each disk step has its own catch, so a
    * failed delete neither stops the other step nor changes the result.
    */
   public final boolean removeSticker(int index) {
      boolean removedAny = false;
      if(index >= 0 && index <= this.items.length - 1 && this.items.length > 0) {
         // The entry whose files are deleted is read at index before the array shrinks.
         FrameInfo removed = this.items[index];
         if(this.items.length == 1) {
            this.items = new FrameInfo[0];
         } else {
            // Shrinks by copying the items before index, then moving those after it down by one:
            // removing index 2 of 5 keeps 0..1 and moves 3..4 to 2..3.
            FrameInfo[] shrunk = new FrameInfo[this.items.length - 1];
            if(index > 0) {
               System.arraycopy(this.items, 0, shrunk, 0, index);
            }

            if(index < this.items.length - 1) {
               System.arraycopy(this.items, index + 1, shrunk, index, this.items.length - 1 - index);
            }

            this.items = shrunk;
         }

         // activeIndex is pulled back to the last item, which makes it -1 when the list becomes
         // empty.
         if(this.activeIndex > this.items.length - 1) {
            this.activeIndex = this.items.length - 1;
         }

         this.layoutDirty = true;

         try {
            AnimatedImage image = removed.image;
         } catch(Throwable ignored) {
         }

         try {
            if(removed.file != null && removed.file.exists()) {
               removed.file.delete();
            }
         } catch(Throwable ignored) {
         }

         try {
            // The tip file name is derived the same way loadSticker does; a null file throws here
            // and is caught.
            String name = removed.file.getName();
            int dot = name.lastIndexOf(46);
            long id = TT365.nameToId(dot != -1 ? name.substring(0, dot) : name);
            File tipFile = new File(TT365.tipDir, id + ".tip");
            if(tipFile.exists()) {
               tipFile.delete();
            }
         } catch(Throwable ignored) {
         }

         removedAny = true;
      }

      return removedAny;
   }

   /**
    * Arms a single 80 ms one-shot refresh. The non-null timer acts as the guard, so repeated calls
    * before the task runs add nothing, and nothing is scheduled after release.
    */
   public final void scheduleRedraw() {
      if(!this.released && this.timer == null) {
         this.timer = new Timer();
         this.timerTask = new StickerRefreshTask(this);
         this.timer.schedule(this.timerTask, 80L);
      }

   }

   /**
    * Repaints one item in place on the shared surface, using the rectangle draw last stored in its
    * state. The item rectangle, grown by half the padding, is clipped to the grid area left of the
    * button column; if nothing remains the method returns without locking. Negative indexes and
    * indexes past the end are ignored.
    */
   public final void redrawItem(int index) {
      boolean locked = false;
      Canvas canvas = null;
      if(index >= 0) {
         try {
            if(index > this.items.length - 1) {
               return;
            }

            int clipLeft = this.items[index].state.left - this.padding / 2;
            int clipTop = this.items[index].state.top - this.padding / 2;
            int clipRight = this.padding / 2 + this.items[index].state.left + this.items[index].state.width;
            int clipBottom = this.items[index].state.top + this.items[index].state.height + this.padding / 2;
            if(clipLeft < this.bounds.left) {
               clipLeft = this.bounds.left;
            }

            if(clipRight > this.bounds.left + this.bounds.width - this.buttonWidth) {
               clipRight = this.bounds.left + this.bounds.width - this.buttonWidth;
            }

            if(clipTop < this.bounds.top) {
               clipTop = this.bounds.top;
            }

            if(clipBottom > this.bounds.top + this.bounds.height) {
               clipBottom = this.bounds.top + this.bounds.height;
            }

            if(clipLeft >= clipRight || clipTop >= clipBottom) {
               return;
            }

            // Only this rectangle is locked, and the locked flag makes unlockCanvasAndPost run
            // exactly when a lock succeeded, even if drawing throws.
            canvas = TT365.surfaceView.holder.lockCanvas(new Rect(clipLeft, clipTop, clipRight, clipBottom));
            if(canvas != null) {
               locked = true;

               try {
                  int x0 = this.items[index].state.left - this.padding / 2;
                  int y0 = this.items[index].state.top - this.padding / 2;
                  int x1 = this.items[index].state.left + this.items[index].state.width + this.padding / 2;
                  int y1 = this.items[index].state.top + this.items[index].state.height + this.padding / 2;
                  Paint paint = ChatLayout.getSizePaint();
                  // The extra clip keeps the outline and image from spilling into the button
                  // column.
                  canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width - this.buttonWidth, this.bounds.top + this.bounds.height, Region.Op.INTERSECT);
                  paint.setARGB(255, 64, 64, 64);
                  canvas.drawRect(x0, y0, x1, y1, paint);
                  if(this.items[index] != null && !AnimatedImage.isEmpty(this.items[index].image)) {
                     BitmapHolder holder = this.items[index].image.frames[0];
                     holder.drawable.setBounds(this.items[index].state.left, this.items[index].state.top, this.items[index].state.left + this.items[index].offsetX, this.items[index].state.top + this.items[index].offsetY);
                     holder.drawable.draw(canvas);
                  }

                  if(this.selectedIndex == index) {
                     paint.setARGB(255, 0, 255, 0);
                     TT365.drawFrame(canvas, paint, x0, y0, x1, y1, TT365.getColumnCount() - 1);
                  } else if(this.activeIndex == index && this.editing) {
                     paint.setARGB(255, 255, 255, 0);
                     TT365.drawFrame(canvas, paint, x0, y0, x1, y1, TT365.getColumnCount() - 1);
                  } else {
                     paint.setARGB(255, 0, 0, 0);
                     paint.setStyle(Paint.Style.STROKE);
                     canvas.drawRect(x0, y0, x1, y1, paint);
                     paint.setStyle(Paint.Style.FILL);
                  }

                  // Sets the clip to the whole panel before the canvas is posted.
                  canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.REPLACE);
               } catch(Throwable drawError) {
                  try {
                     drawError.printStackTrace();
                  } catch(Throwable ex) {
                     ex.printStackTrace();
                  }
               }
            }
         } catch(Throwable ex) {
            ex.printStackTrace();
         }

         if(locked) {
            try {
               TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
            } catch(Throwable ignored) {
            }
         }
      }

   }

   /**
    * Repaints the whole panel through draw on a locked region of the shared surface. While the
    * surface's frame counter is below both minFrames and maxFrames, or its stage is below 3, it
    * calls isReady2 instead of drawing. Every exception is swallowed.
    */
   public final void redrawPartial() {
      try {
         if(TT365.surfaceView != null) {
            if(TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames) {
               TT365.surfaceView.isReady2();
            } else if(TT365.surfaceView.stage < 3) {
               TT365.surfaceView.isReady2();
            } else {
               Canvas canvas = null;
               boolean locked = false;

               try {
                  canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                  if(canvas != null) {
                     locked = true;
                     draw(canvas);
                  }
               } catch(Throwable ignored) {
               }

               if(locked) {
                  try {
                     TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                  } catch(Throwable ignored) {
                  }
               }
            }
         }
      } catch(Throwable ignored) {
      }

   }

   /**
    * Runs at most once: it stops the refresh timer, recycles each item's frames and empties each
    * array slot. The array keeps its length.
    */
   public final void release() {
      if(!this.released) {
         this.released = true;
         this.cancelTimer();
         int index = 0;

         try {
            for(; index < this.items.length; ++index) {
               if(this.items[index] != null) {
                  AnimatedImage.recycleFrames(this.items[index].image);
                  this.items[index] = null;
               }
            }
         } catch(Throwable ignored) {
         }
      }

   }
}

/*
 * A bottom tab bar switches the area above it between a frame grid page and a custom sticker page,
 * and routes touch input to whichever page is showing. setBounds gives both pages the area above
 * the bar. draw paints the selected page inside a clip, then the bar itself, and records the tab
 * hit boxes that onPress tests later. onPress, onDrag and onRelease make up one gesture. A press
 * sets a button's disabled flag or records an item and a scroll start, a drag feeds the shared
 * scroller, and a release acts only on the button whose flag is still set. Without a custom page,
 * all input and drawing go straight to the frame grid.
 */
package com.tt365.capture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ArgbColor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class TabBar {
   /**
    * Static, so every TabBar shares it. 0 means the frame grid and 1 the sticker panel. onPress
    * sets it when a tab hit box is hit.
    */
   public static int selected = 0;
   public int position = 0;
   /**
    * This is only a starting value. layout overwrites it from the line height when hasCustom is
    * true.
    */
   public int barHeight = 40;
   public String[] labels = new String[]{"默认", "自创"};
   /**
    * Coordinates are filled in only by draw, so a press can match a tab only after the bar has
    * been drawn at least once.
    */
   public HitBox[] tabRects = new HitBox[2];
   /**
    * Set when a press lands on a tab, so that the matching release is consumed without reaching
    * either page.
    */
   public boolean tabPressed = false;
   public boolean pressed = false;
   public CellView closeButton = new CellView("关闭", 0);
   public FrameGrid defaultPage = null;
   public boolean disposed = false;
   public StickerPanel customPage = null;
   /**
    * draw checks this flag, so the close button gets placed on the first draw even if setBounds
    * never ran layout.
    */
   public boolean needsLayout = true;
   public Frame bounds = new Frame();
   public TabListener listener = null;
   public boolean hasCustom = true;

   /**
    * Both pages get the same listener and position. customPage stays null when hasCustom is false,
    * and every other method tests hasCustom before touching it.
    */
   public TabBar(TabListener listener, boolean hasCustom, int position) {
      this.listener = listener;
      this.hasCustom = hasCustom;
      this.position = position;

      for (int i = 0; i < this.tabRects.length; i++) {
         this.tabRects[i] = new HitBox();
      }

      this.defaultPage = new FrameGrid(this, listener, position);
      if (hasCustom) {
         this.customPage = new StickerPanel(this, listener, position);
      }
   }

   // Sizes the tab bar and places the close button at its right end.
   private void layout() {
      // When hasCustom is false, barHeight keeps its default, but draw and setBounds then reserve
      // no bar space at all.
      this.needsLayout = false;
      if (this.hasCustom) {
         // Example with lineHeight 20: the button is 50 wide and 30 high, and the bar is 10 + 30 =
         // 40 high. The button sits (40 - 30) / 2 = 5 pixels below the bar's top.
         int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
         int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
         this.barHeight = ChatLayout.lineHeight / 2 + buttonHeight;
         // The width is subtracted twice, plus a 10 pixel margin. With left 0, width 480 and a
         // button width of 50, x = 480 - 10 - 100 = 370, so the button spans 370 to 420.
         int buttonX = this.bounds.left + this.bounds.width - 10 - buttonWidth - buttonWidth;
         int buttonY = this.bounds.top + this.bounds.height - this.barHeight + (this.barHeight - buttonHeight) / 2;
         this.closeButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
      }
   }

   // Draws straight into the surface when it is ready, otherwise asks for a full redraw.
   public final void refresh() {
      try {
         if (TT365.surfaceView != null) {
            // A direct lock is skipped while the frame counter is below both minFrames and
            // maxFrames, or while the stage is below 3.
            if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
               TT365.surfaceView.isReady2();
            } else if (TT365.surfaceView.stage < 3) {
               TT365.surfaceView.isReady2();
            } else {
               Canvas canvas = null;
               boolean locked = false;
               try {
                  // The dirty rectangle limits the update to this bar's bounds. A null canvas
                  // means the lock failed, so nothing is drawn or posted.
                  canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                  if (canvas != null) {
                     locked = true;
                     this.draw(canvas);
                  }
               } catch (Throwable ignored) {
               }

               // The canvas is posted only when the lock succeeded, because unlockCanvasAndPost
               // expects a canvas that came from lockCanvas.
               if (locked) {
                  try {
                     TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                  } catch (Throwable ignored) {
                  }
               }
            }
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Starts a gesture. Presses inside the bar strip go to the tabs or the close button, and all
    * others go to the visible page.
    */
   public final void onPress(int x, int y) {
      this.pressed = true;
      // The bar strip is the bottom barHeight pixels of bounds. A press there that misses the
      // close button and every tab is dropped.
      if (this.hasCustom && y >= this.bounds.top + this.bounds.height - this.barHeight) {
         if (!this.closeButton.containsPoint(x, y)) {
            for (int i = 0; i < this.tabRects.length; i++) {
               if (this.tabRects[i].contains(x, y)) {
                  this.tabPressed = true;
                  // Hitting a tab, even the current one, requests a redraw. Because tabPressed is
                  // set, the later release does nothing.
                  selected = i;
                  TT365.surfaceView.isReady2();
                  return;
               }
            }
            return;
         }

         // This flag marks the close button as the one pressed. onRelease closes the bar only when
         // the flag is set and the finger is still over the button.
         this.closeButton.disabled = true;
         this.closeButton.drawToSurface();
      } else if (!this.hasCustom) {
         this.defaultPage.onPress(x, y);
      } else if (selected == 0) {
         this.defaultPage.onPress(x, y);
      } else if (selected == 1) {
         // redrawPending marks the panel as owning this gesture. onDrag and onRelease both require
         // it before they touch the panel.
         StickerPanel panel = this.customPage;
         panel.redrawPending = true;
         // While the confirm dialog is open, only its OK and Cancel buttons respond, and
         // pressedCancel is set whichever spot was pressed.
         if (panel.confirmDialog != null) {
            ConfirmDialog dialog = panel.confirmDialog;
            dialog.pressedCancel = true;
            if (dialog.okButton.containsPoint(x, y)) {
               dialog.okButton.disabled = true;
               dialog.okButton.drawToSurface();
            } else if (dialog.cancelButton.containsPoint(x, y)) {
               dialog.cancelButton.disabled = true;
               dialog.cancelButton.drawToSurface();
            }
         } else {
            // Presses left of the button column at the panel's right edge are aimed at the item
            // list. Presses inside the column fall through to the button checks below.
            if (x < panel.bounds.left + panel.bounds.width - panel.buttonWidth) {
               panel.selectedIndex = -1;
               for (int i = 0; i < panel.items.length; i++) {
                  // Each item's hit area is widened by half the padding to the left, to the right
                  // and downward, but not upward. Example with padding 10 and an item at left 100,
                  // width 60, top 50, height 60: x runs from 95 to 164 and y from 50 to 114.
                  if (x >= panel.items[i].state.left - panel.padding / 2 && x < panel.items[i].state.left + panel.items[i].state.width + panel.padding / 2
                        && y >= panel.items[i].state.top && y < panel.items[i].state.top + panel.items[i].state.height + panel.padding / 2) {
                     panel.selectedIndex = i;
                     break;
                  }
               }

               if (panel.selectedIndex != -1) {
                  panel.redrawItem(panel.selectedIndex);
               }

               // The result of beginSession is kept in touchMoved. onDrag clears it once movement
               // is passed on.
               panel.touchMoved = TT365.scroller.beginSession(panel);
               // Only start scrolling when the content is taller than the panel.
               if (panel.contentHeight > panel.bounds.height) {
                  // pressedIndex receives the x coordinate and dragOffset the y coordinate. onDrag
                  // measures the drag threshold from dragOffset.
                  panel.pressedIndex = x;
                  panel.dragOffset = y;
                  panel.touchDown = true;
                  // For scroller events, flags 0 marks the down point, 1 a move and 2 the up
                  // point. index carries the milliseconds since lastUpdate, which is 0 for the
                  // down point.
                  TT365.scroller.setAxis(2);
                  panel.lastUpdate = System.currentTimeMillis();
                  Layout event = new Layout();
                  event.flags = 0;
                  event.left = x;
                  event.top = y;
                  event.index = 0;
                  TT365.scroller.addPoint(event);
               }
               return;
            }

            // In editing mode the create, delete and finish buttons are live. Otherwise only the
            // edit button responds.
            if (panel.editing) {
               if (panel.createButton.containsPoint(x, y)) {
                  panel.createButton.disabled = true;
                  panel.createButton.drawToSurface();
               } else if (panel.deleteButton.containsPoint(x, y)) {
                  panel.deleteButton.disabled = true;
                  panel.deleteButton.drawToSurface();
               } else if (panel.finishButton.containsPoint(x, y)) {
                  panel.finishButton.disabled = true;
                  panel.finishButton.drawToSurface();
               }
            } else if (panel.editButton.containsPoint(x, y)) {
               panel.editButton.disabled = true;
               panel.editButton.drawToSurface();
            }
         }
      }
   }

   /**
    * Nothing happens when the bounds are unchanged. Otherwise the bar is laid out again and both
    * pages get the area above it. The sticker panel's frame is written directly, without calling
    * any layout on it.
    */
   public final void setBounds(int left, int top, int width, int height) {
      if (this.bounds.left != left || this.bounds.top != top || this.bounds.width != width || this.bounds.height != height) {
         this.bounds.left = left;
         this.bounds.top = top;
         this.bounds.width = width;
         this.bounds.height = height;
         this.layout();
         if (this.hasCustom) {
            // barHeight must already be set by the layout call above, which is why layout runs
            // before the pages are sized.
            this.defaultPage.setBounds(left, top, width, height - this.barHeight);
            StickerPanel panel = this.customPage;
            int panelHeight = height - this.barHeight;
            if (panel.bounds.left != left || panel.bounds.top != top || panel.bounds.width != width || panel.bounds.height != panelHeight) {
               panel.bounds.left = left;
               panel.bounds.top = top;
               panel.bounds.width = width;
               panel.bounds.height = panelHeight;
            }
         } else {
            // Without a custom page there is no bar, so the grid gets the full height.
            this.defaultPage.setBounds(left, top, width, height);
         }
      }
   }

   public final void draw(Canvas canvas) {
      try {
         // needsLayout is true from construction until layout first runs.
         if (this.needsLayout) {
            this.layout();
         }

         // REPLACE with the full screen widens any earlier clip. INTERSECT then limits the page to
         // the area above the bar.
         canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
         Paint paint = ChatLayout.getSizePaint();
         // When hasCustom is true, this clip leaves out the bar strip, so the page cannot paint
         // over the bar.
         canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height - (this.hasCustom ? this.barHeight : 0), Region.Op.INTERSECT);
         if (this.hasCustom) {
            if (selected == 0) {
               this.defaultPage.drawGrid(canvas);
            } else if (selected == 1) {
               this.customPage.draw(canvas);
            }

            // The clip is reset before painting the bar, because the bar lies outside the page
            // clip.
            canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            paint.setARGB(255, 0, 96, 96);
            canvas.drawRect(this.bounds.left, this.bounds.top + this.bounds.height - this.barHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, paint);
            paint.setARGB(255, 255, 255, 255);
            ArgbColor divider = new ArgbColor(ArgbColor.PALETTE_17, true);
            // Every tab shares the width of the first label plus three quarters of a line height.
            // For a 40 pixel label and lineHeight 20: 40 + 10 + 5 = 55, so the tabs start at 0 and
            // 55. tabX starts at 0, not at bounds.left.
            int tabWidth = (int) paint.measureText(this.labels[0]) + ChatLayout.lineHeight / 2 + ChatLayout.lineHeight / 4;
            // Centres one line height inside the bar, then adds the ascent to get the text
            // baseline.
            int textY = this.bounds.top + this.bounds.height - this.barHeight + (this.barHeight - ChatLayout.lineHeight) / 2 + ChatLayout.ascent - 1;
            int tabX = 0;

            for (int i = 0; i < this.labels.length; i++) {
               // The selected tab gets a grey background that stops 2 pixels above the bottom, and
               // blue text. The other tabs keep white text on the bar colour.
               if (selected == i) {
                  paint.setARGB(255, 192, 192, 192);
                  canvas.drawRect(tabX, this.bounds.top + this.bounds.height - this.barHeight, tabX + tabWidth, this.bounds.top + this.bounds.height - 2, paint);
                  paint.setARGB(255, 0, 0, 255);
               } else {
                  paint.setARGB(255, 255, 255, 255);
               }

               canvas.drawText(this.labels[i], tabX + (tabWidth - paint.measureText(this.labels[i])) / 2.0F, textY, paint);
               // The hit boxes are rewritten on every draw, so onPress always tests the positions
               // from the last draw.
               this.tabRects[i].left = tabX;
               this.tabRects[i].width = tabWidth;
               this.tabRects[i].top = this.bounds.top + this.bounds.height - this.barHeight;
               this.tabRects[i].height = this.barHeight;
               paint.setColor(divider.getArgb());
               // The divider is drawn 1 pixel inside each tab's right edge and inset 10 pixels
               // from the top and bottom of the bar.
               canvas.drawLine(tabX + tabWidth - 1, this.tabRects[i].top + 10, tabX + tabWidth - 1, this.tabRects[i].top + this.tabRects[i].height - 10, paint);
               tabX += tabWidth;
            }

            this.closeButton.draw(canvas);
            return;
         }

         this.defaultPage.drawGrid(canvas);
      } catch (Throwable ignored) {
      }
   }

   /**
    * The listener is notified before the pages are released.
    */
   public final void close() {
      this.listener.close();
      this.dispose();
   }

   /**
    * The frame grid gets drags only while its touchActive is set. The sticker panel gets them only
    * if onPress set redrawPending for this gesture.
    */
   public final void onDrag(int x, int y) {
      if (!this.hasCustom) {
         this.defaultPage.onDrag(x, y);
      } else if (selected == 0 && this.defaultPage.touchActive) {
         this.defaultPage.onDrag(x, y);
      } else if (selected == 1 && this.customPage.redrawPending) {
         StickerPanel panel = this.customPage;
         // Drags are ignored while the confirm dialog is open.
         if (panel.confirmDialog == null && panel.touchDown) {
            // Until the finger has moved one line height vertically, a drag is ignored so that a
            // tap on an item survives. Example with lineHeight 20 and a press at y 100: a drag to
            // 115 is ignored, while one to 120 starts scrolling and clears the selection.
            // Horizontal movement is not counted.
            if (!panel.touchScrolled) {
               int dy = y > panel.dragOffset ? y - panel.dragOffset : panel.dragOffset - y;
               if (dy < ChatLayout.lineHeight) {
                  return;
               }

               panel.touchScrolled = true;
               panel.selectedIndex = -1;
            }

            panel.pressedIndex = x;
            panel.dragOffset = y;
            Layout event = new Layout();
            event.flags = 1;
            event.left = x;
            event.top = y;
            // index holds the milliseconds since the press, which was stamped into lastUpdate by
            // onPress.
            event.index = (int) (System.currentTimeMillis() - panel.lastUpdate);
            TT365.scroller.addPoint(event);
            panel.touchMoved = false;
         }
      }
   }

   /**
    * Each page is released in its own try block, so a failure in the first one does not skip the
    * second.
    */
   public final void dispose() {
      this.disposed = true;

      try {
         if (this.defaultPage != null) {
            this.defaultPage.closed = true;
         }
         this.defaultPage = null;
      } catch (Throwable ignored) {
      }

      try {
         if (this.customPage != null) {
            this.customPage.release();
         }
         this.customPage = null;
      } catch (Throwable ignored) {
      }
   }

   /**
    * Ends a gesture. Checks run in priority order: the close button, no custom page, a tab press,
    * the frame grid, and then the sticker panel.
    */
   public final void onRelease(int x, int y) {
      this.pressed = false;
      // Releasing anywhere clears the close button's pressed flag and redraws it. Only a release
      // still inside the button closes the bar.
      if (this.hasCustom && this.closeButton.disabled) {
         this.closeButton.disabled = false;
         this.closeButton.drawToSurface();
         if (this.closeButton.containsPoint(x, y)) {
            this.close();
            TT365.surfaceView.isReady2();
         }
      } else if (!this.hasCustom) {
         this.defaultPage.onRelease(x, y);
      } else if (this.tabPressed) {
         this.tabPressed = false;
      } else if (selected == 0 && this.defaultPage.touchActive) {
         this.defaultPage.onRelease(x, y);
      } else if (selected == 1 && this.customPage.redrawPending) {
         StickerPanel panel = this.customPage;
         panel.redrawPending = false;
         if (panel.confirmDialog != null) {
            ConfirmDialog dialog = panel.confirmDialog;
            dialog.pressedCancel = false;
            if (dialog.okButton.disabled) {
               dialog.okButton.disabled = false;
               dialog.okButton.drawToSurface();
               if (dialog.okButton.containsPoint(x, y)) {
                  // OK clears the dialog and removes the sticker at activeIndex, which was chosen
                  // by a tap in edit mode.
                  dialog.host.confirmDialog = null;
                  dialog.host.removeSticker(dialog.host.activeIndex);
                  dialog.host.redrawPartial();
               }
            } else if (dialog.cancelButton.disabled) {
               dialog.cancelButton.disabled = false;
               dialog.cancelButton.drawToSurface();
               if (dialog.cancelButton.containsPoint(x, y)) {
                  dialog.host.confirmDialog = null;
                  dialog.host.redrawPartial();
               }
            }
         } else {
            if (panel.editing) {
               if (panel.createButton.disabled) {
                  panel.createButton.disabled = false;
                  panel.createButton.drawToSurface();
                  // The pendingTouch null check stops a second capture screen from opening while
                  // one is pending.
                  if (panel.createButton.containsPoint(x, y) && panel.pendingTouch == null) {
                     panel.pendingTouch = new CaptureController(panel);
                     CaptureController capture = panel.pendingTouch;
                     int screenWidth = ChatLayout.screenWidth;
                     int screenHeight = ChatLayout.screenHeight;
                     // The layout below is computed only when the new controller's bounds differ
                     // from the full screen.
                     if (capture.bounds.left != 0 || capture.bounds.top != 0 || capture.bounds.width != screenWidth || capture.bounds.height != screenHeight) {
                        capture.bounds.left = 0;
                        capture.bounds.top = 0;
                        capture.bounds.width = screenWidth;
                        capture.bounds.height = screenHeight;
                        if (capture.bounds.width < capture.bounds.height) {
                           // Portrait: toolbar along the bottom.
                           int toolbarHeight = (ChatLayout.lineHeight + 8) * 3 + 32;
                           int font = ChatLayout.fitTextIndex("200x100", 50, 1);
                           int fontHeight = ChatLayout.lineHeights[font] + 4;
                           if (toolbarHeight < fontHeight * 2 + 100) {
                              toolbarHeight = fontHeight * 2 + 100;
                           }

                           capture.portrait = true;
                           capture.panel.bounds.left = capture.bounds.left;
                           capture.panel.bounds.width = capture.bounds.width;
                           capture.panel.bounds.height = toolbarHeight;
                           capture.panel.bounds.top = capture.bounds.top + capture.bounds.height - toolbarHeight;
                           capture.view.setBounds4(capture.bounds.left, capture.bounds.top, capture.bounds.width, capture.bounds.height - capture.panel.bounds.height);
                        } else {
                           // Landscape: toolbar along the right edge.
                           ChatLayout.getSizePaint();
                           // The toolbar is three and a half line heights wide: 70 for a
                           // lineHeight of 20.
                           int toolbarWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2 + ChatLayout.lineHeight;
                           capture.portrait = false;
                           capture.panel.bounds.top = capture.bounds.top;
                           capture.panel.bounds.height = capture.bounds.height;
                           capture.panel.bounds.width = toolbarWidth;
                           capture.panel.bounds.left = capture.bounds.left + capture.bounds.width - toolbarWidth;
                           int previewLeft = capture.bounds.left;
                           int previewTop = capture.bounds.top;
                           int previewRight = capture.bounds.left + capture.bounds.width - capture.panel.bounds.width;
                           int previewTopOffset = capture.bounds.top;
                           // The preview width is the screen width minus the toolbar. The top
                           // offsets cancel out, so the height is the full screen height.
                           capture.view.setBounds4(previewLeft, previewTop, previewRight - previewLeft, capture.bounds.height + previewTopOffset - previewTop);
                        }
                     }

                     TT365View.setOverlay(panel.pendingTouch, true);
                  }
                  return;
               }

               if (panel.deleteButton.disabled) {
                  panel.deleteButton.disabled = false;
                  panel.deleteButton.drawToSurface();
                  if (panel.deleteButton.containsPoint(x, y)) {
                     panel.confirmDialog = new ConfirmDialog(panel);
                     // The dialog takes 90% of the panel and is centred. A 400 by 300 panel at 0,0
                     // gives a 360 by 270 dialog at 20,15.
                     int dialogWidth = panel.bounds.width * 9 / 10;
                     int dialogHeight = panel.bounds.height * 9 / 10;
                     int dialogLeft = panel.bounds.left + (panel.bounds.width - dialogWidth) / 2;
                     int dialogTop = panel.bounds.top + (panel.bounds.height - dialogHeight) / 2;
                     ConfirmDialog dialog = panel.confirmDialog;
                     if (dialog.bounds.left != dialogLeft || dialog.bounds.top != dialogTop || dialog.bounds.width != dialogWidth || dialog.bounds.height != dialogHeight) {
                        dialog.bounds.left = dialogLeft;
                        dialog.bounds.top = dialogTop;
                        dialog.bounds.width = dialogWidth;
                        dialog.bounds.height = dialogHeight;
                        dialog.layout();
                     }

                     panel.redrawPartial();
                  }
                  return;
               }

               if (panel.finishButton.disabled) {
                  panel.finishButton.disabled = false;
                  panel.finishButton.drawToSurface();
                  if (panel.finishButton.containsPoint(x, y)) {
                     panel.editing = false;
                     panel.redrawPartial();
                  }
                  return;
               }
            } else if (panel.editButton.disabled) {
               panel.editButton.disabled = false;
               panel.editButton.drawToSurface();
               if (panel.editButton.containsPoint(x, y)) {
                  panel.editing = true;
                  panel.redrawPartial();
               }
               return;
            }

            // A release after scrolling sends the up point to the scroller. Any other release is
            // treated as a tap.
            if (panel.touchDown && panel.touchScrolled) {
               panel.touchDown = false;
               panel.touchScrolled = false;
               Layout event = new Layout();
               event.flags = 2;
               event.left = x;
               event.top = y;
               event.index = (int) (System.currentTimeMillis() - panel.lastUpdate);
               TT365.scroller.addPoint(event);
            } else {
               panel.touchDown = false;
               panel.touchScrolled = false;
               if (panel.selectedIndex != -1) {
                  int pressedItem = panel.selectedIndex;
                  panel.selectedIndex = -1;
                  int releasedItem = -1;
                  for (int i = 0; i < panel.items.length; i++) {
                     if (x >= panel.items[i].state.left - panel.padding / 2 && x < panel.items[i].state.left + panel.items[i].state.width + panel.padding / 2
                           && y >= panel.items[i].state.top && y < panel.items[i].state.top + panel.items[i].state.height + panel.padding / 2) {
                        releasedItem = i;
                        break;
                     }
                  }

                  // A tap counts only when the release lands on the same item as the press.
                  // Otherwise the pressed item is just redrawn.
                  if (pressedItem == releasedItem) {
                     // In edit mode a tap chooses activeIndex, the item that the delete
                     // confirmation later removes, instead of opening it.
                     if (panel.editing) {
                        panel.activeIndex = releasedItem;
                        panel.redrawPartial();
                        return;
                     }

                     // If loading fails, nothing else happens. On success the panel is released,
                     // the frame is handed to the controller, and the callback closes.
                     FrameInfo frame = StickerPanel.loadSticker(panel.items[pressedItem].file);
                     if (frame != null) {
                        panel.release();
                        panel.controller.setPage(frame, false);
                        panel.callback.close();
                        TT365.surfaceView.isReady2();
                     }
                     return;
                  }

                  if (pressedItem != -1) {
                     panel.redrawItem(pressedItem);
                  }
               }
            }
         }
      }
   }
}

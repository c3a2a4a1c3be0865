package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.util.BitmapHolder;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

/**
 * 主视图：格子布局、弹出菜单与各覆盖层的布局和绘制。
 */
public final class BoardView extends ChatLayout implements FileCallback, ToolbarListener, Refreshable, LayoutPanel, Listener, QiPuListener, MenuListener, ItemClickListener, ListActionListener, TabListener, PanelHost, ScrollListener, PanelListener {

    public static BitmapHolder[][] boardImages;
    public static BitmapHolder cursorSprite;
    public static BitmapHolder markerSprite;
    // 设置菜单的四组文字
    public static String[] mainMenuItems;
    public static String[] altMenuLabels;
    public static String[] chatMenuItems;
    public static String[] altMenuLabelsNet;
    // 当前选中的格子下标与格内层号
    public short lastCellRow;
    public byte pendingFlag;
    // 每格的层数
    public int slotCount = 3;
    public int menuIndex = 0;
    public short selectedIndex = -1;
    public byte activeSlot = 1;
    public BitmapHolder backImage = null;
    public int defaultLevel = 2;
    public int boardOffsetX = 15;
    public int moveCount = 0;
    public int boardOffsetY = 5;
    public int columnCount2 = 5;
    public int scrollOffset3 = 0;
    public int dragStart = 0;
    public int columnCount = 0;
    public int cellHeight = 40;
    public int cellWidth = 40;
    public short rowStep = 2;
    /**
     * Drawn cell size; 70 is the width the scaled offsets are based on.
     */
    public int cellWidth2 = 70;
    public int cellHeight2 = 51;
    public Cell[] cells = new Cell[0];
    public TextButton actionButton = null;
    public boolean actionButtonVisible = false;
    public InfoPopup tooltip = null;
    public boolean dialogShown = false;
    public int focusRow = 0;
    public int focusSlot = -1;
    public MoveType currentDialog = null;
    // 底栏右侧的两个按钮
    public BarButton chatButton = null;
    public BarButton friendButton = null;
    public ScrollableList settingsMenu = null;
    // 盘面显示范围
    public Rect2 boardRect = new Rect2();
    public Rect2 panelRect = new Rect2();
    public Rect2 dragRect = new Rect2();
    public int dragMode = -1;
    public int dragLineY = -1;
    public int dragLineX = 0;
    public int dragStartLineY = 0;
    public int panelMode = -1;
    public Rect2 dirtyRect = new Rect2();
    public AppBase gameState = null;
    public ScrollableList backgroundMenu = null;
    public BrightnessPopup brightnessSlider = null;
    public ScrollableList brightnessMenu = null;
    public ChatInputEditor activeLayer = null;
    public Rect2 dirtyRect2 = new Rect2();
    public InputToolbar actionList = null;
    public ChatInputEditor secondaryLayer = null;
    public ChatFrame effectLayer = null;
    public ScrollableList overlayA = null;
    public ScrollableList extraOverlayB = null;
    public TabBar animationLayer = null;

   private void applyCellMark(int slot, int x, int y) {
      // The button fits "开始" plus a third of textSize as padding. Only slotCount 2, 3 and 4 move
      // it; edges sit 1 or 2 px inside the cell.
      int textWidth = (int)ChatLayout.textPaint.measureText("开始");
      int padding = ChatLayout.textSize / 3;
      int width = textWidth + padding;
      int textSize = ChatLayout.textSize;
      int height = textSize + padding;
      if (this.slotCount == 2) {
         if (slot == 1) {
            this.actionButton.setBounds(x + 2, this.cellHeight2 + y - 1 - height, width, height);
         } else {
            this.actionButton.setBounds(x + this.cellWidth2 - 1 - width, y + this.cellHeight2 - 1 - height, width, height);
         }
      } else {
         int left;
         if (this.slotCount == 3) {
            if (slot == 2) {
               this.actionButton.setBounds(x + 2, this.cellHeight2 + y - 1 - height, width, height);
            } else if (slot == 1) {
               // 43 px of a 70 px cell, scaled: cellWidth2 140 puts the left edge 86 px in.
               left = this.cellWidth2 > 70 ? this.cellWidth2 * 43 / 70 : 43;
               this.actionButton.setBounds(left + x, y + 1, width, height);
            } else {
               this.actionButton.setBounds(x + this.cellWidth2 - 1 - width, y + this.cellHeight2 - 1 - height, width, height);
            }
         } else if (this.slotCount == 4) {
            if (slot == 3) {
               this.actionButton.setBounds(x + this.cellWidth2 - 1 - width, y + 1, width, height);
            } else if (slot == 2) {
               this.actionButton.setBounds(x + 1, y + this.cellHeight2 - 1 - height, width, height);
            } else if (slot == 1) {
               left = (this.cellWidth2 - width) / 2;
               this.actionButton.setBounds(x + left, y + this.cellHeight2 - 1 - height, width, height);
            } else {
               this.actionButton.setBounds(x + this.cellWidth2 - 1 - width, y + this.cellHeight2 - 1 - height, width, height);
            }
         }
      }

   }

   private void setSlotActive(int x, int y, boolean below) {
      try {
         // Every open menu is closed first; if the settings menu was already showing, its close
         // callbacks fire before it is rebuilt.
         this.processPendingUpdates();
         int lineHeight = ChatLayout.lineHeight;
         int rowHeight = ChatLayout.lineHeight + lineHeight;
         this.settingsMenu.setRowHeight(rowHeight);
         if (this.gameState.loading) {
            if (this.menuIndex == 0) {
               this.settingsMenu.items = altMenuLabels;
            } else if (this.menuIndex == 1) {
               this.settingsMenu.items = altMenuLabelsNet;
            }
         } else if (this.menuIndex == 0) {
            this.settingsMenu.items = mainMenuItems;
         } else if (this.menuIndex == 1) {
            this.settingsMenu.items = chatMenuItems;
         }

         boolean[] checked = new boolean[this.settingsMenu.items.length];

         for(int i = 0; i < checked.length; ++i) {
            checked[i] = false;
         }

         // The loading lists need at least seven entries and the others at least five. A shorter
         // list throws here, the catch logs it and the menu stays hidden.
         if (this.gameState.loading) {
            if (this.gameState.enabled) {
               checked[0] = true;
            }

            if (TT365.soundEnabled) {
               checked[1] = true;
            }

            if (this.gameState.visible) {
               checked[2] = true;
            }

            checked[6] = true;
         } else {
            if (this.gameState.enabled) {
               checked[2] = true;
            }

            if (TT365.soundEnabled) {
               checked[3] = true;
            }

            if (this.gameState.visible) {
               checked[4] = true;
            }
         }

         this.settingsMenu.checked = checked;
         // With lineHeight 20 each row is 40 px, so six items give 245 px including 5 px of
         // padding.
         int height = this.settingsMenu.items.length * rowHeight + 5;
         int width = 100;
         Paint paint = ChatLayout.textPaint;

         for(int i = 0; i < this.settingsMenu.items.length; ++i) {
            // Each item gets a lineHeight margin on both sides, and the menu is never narrower
            // than 100 px.
            int itemWidth = ChatLayout.lineHeight * 2 + (int)paint.measureText(this.settingsMenu.items[i]);
            if (width < itemWidth) {
               width = itemWidth;
            }
         }

         int left = x - width / 2;
         // While loading, the menu sits against the right screen edge instead of centring on x.
         if (this.gameState.loading) {
            left = ChatLayout.screenWidth - width;
         }

         int top = y - height;
         if (below) {
            top = y;
         }

         // If the top would fall under the top bar, the menu starts just below the bar and its
         // height becomes the space down to y.
         if (top < TT365.topBarHeight + 1) {
            height = y - TT365.topBarHeight - 1;
            top = TT365.topBarHeight + 1;
         }

         // Opening upward confines the menu to [topBarHeight + 1, y]; opening downward confines it
         // to [y, dividerY].
         int minY = TT365.topBarHeight + 1;
         if (below) {
            minY = y;
         }

         int maxY = ChatLayout.dividerY;
         if (!below) {
            maxY = y;
         }

         setClampedBounds(this.settingsMenu, left, top, width, height, minY, maxY);
         this.settingsMenu.showing = true;
      } catch (Throwable e) {
         Log.i("KKK", "ex1=" + e.toString());
         e.printStackTrace();
      }

   }

   private void drawAlertIcon(Canvas canvas, int x, int y) {
      int size;
      int lineLength;
      int baseWidth;
      // Sizes scale above a 70 px cell: cellWidth2 140 gives circle 14, stem 14, base 20.
      if (this.cellWidth2 > 70) {
         size = this.cellWidth2 * 7 / 70;
         lineLength = this.cellWidth2 * 7 / 70;
         baseWidth = this.cellWidth2 * 10 / 70;
      } else {
         baseWidth = 10;
         lineLength = 7;
         size = 7;
      }

      // sizePaint is shared; the circle is filled red, outlined cyan, and the style is set back to
      // FILL for later users.
      sizePaint.setARGB(255, 255, 0, 0);
      canvas.drawArc(new RectF((float)(x + 2), (float)(y + 0), (float)(x + 2 + size), (float)(y + 0 + size)), 0.0F, 360.0F, true, sizePaint);
      sizePaint.setARGB(255, 0, 255, 255);
      sizePaint.setStyle(Paint.Style.STROKE);
      canvas.drawArc(new RectF((float)(x + 2), (float)(y + 0), (float)(x + 2 + size), (float)(y + 0 + size)), 0.0F, 360.0F, true, sizePaint);
      sizePaint.setStyle(Paint.Style.FILL);
      canvas.drawLine((float)(x + 2 + size / 2), (float)(y + size), (float)(x + 0), (float)(y + size + lineLength), sizePaint);
      canvas.drawLine((float)(x + 2 + size / 2), (float)(y + size), (float)(x + baseWidth), (float)(y + size + lineLength), sizePaint);
      canvas.drawLine((float)(x + 0), (float)(y + size + lineLength), (float)(x + baseWidth), (float)(y + size + lineLength), sizePaint);
   }

   /**
    * Intersects the rectangle with boardRect and the current clip. Callers reopen the clip with a
    * full-screen UNION afterwards; a rectangle wholly outside the board leaves nothing drawable.
    */
   private void clipToBoard(Canvas canvas, int left, int top, int right, int bottom) {
      int clipLeft = left;
      int clipTop = top;
      int clipRight = right;
      int clipBottom = bottom;
      if (left < this.boardRect.left) {
         clipLeft = this.boardRect.left;
      }

      if (top < this.boardRect.top) {
         clipTop = this.boardRect.top;
      }

      if (right > this.boardRect.left + this.boardRect.width) {
         clipRight = this.boardRect.left + this.boardRect.width;
      }

      if (bottom > this.boardRect.top + this.boardRect.height) {
         clipBottom = this.boardRect.top + this.boardRect.height;
      }

      canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.INTERSECT);
   }

   // 把菜单限制在屏幕宽度和 [minY, maxY] 之内
   private static void setClampedBounds(ScrollableList menu, int x, int y, int width, int height, int minY, int maxY) {
      // Order matters: shift left to fit, pin at 0, and only then cut the width to the screen if
      // it is still too wide.
      if (x + width > screenWidth) {
         x = screenWidth - width;
      }

      if (x < 0) {
         x = 0;
      }

      if (x + width > screenWidth) {
         width = screenWidth;
      }

      // Height is capped first so the moves below can fit it. The final minY check lets the top
      // win when the range is too small. Example: minY 50, maxY 300, y 280, height 100 gives y
      // 200.
      if (height > maxY - minY) {
         height = maxY - minY;
      }

      if (y < minY) {
         y = minY;
      }

      if (y + height > maxY) {
         y = maxY - height;
      }

      if (y < minY) {
         y = minY;
      }

      menu.setBounds(x, y, width, height);
   }

   private void drawPanelContents() {
      if (!this.gameState.loading) {
         // Only positions and sizes are set here. Buttons are 2.5 lineHeight wide and centred in
         // the strip below dividerY; the badge keeps 2 px margins.
         int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
         int buttonY = (screenHeight + dividerY - this.chatButton.height) / 2;
         int openCount = TT365.getOpenItemCount();
         int badgeSize = screenHeight - dividerY - 4;
         if (this.panelMode == 2) {
            this.chatButton.width = buttonWidth;
            this.chatButton.setPosition(screenWidth - this.chatButton.width - 1, buttonY);
            if (openCount > 0) {
               TT365.countBadge.setBounds((screenWidth - badgeSize) / 2, dividerY + 2, badgeSize, badgeSize);
            }
         } else if (openCount <= 0) {
            this.chatButton.width = buttonWidth;
            this.chatButton.setPosition(screenWidth - buttonWidth - 1 - ChatLayout.lineHeight / 2, buttonY);
            int friendX = this.chatButton.left - ChatLayout.lineHeight / 2 - buttonWidth;
            this.friendButton.width = buttonWidth;
            this.friendButton.setPosition(friendX, buttonY, buttonWidth, this.chatButton.height);
         } else {
            int badgeX = screenWidth - 1 - badgeSize;
            TT365.countBadge.setBounds(badgeX, dividerY + 2, badgeSize, badgeSize);
            // The gap splits two button widths plus 1.5 lineHeight, less the badge, into three.
            // The loop narrows by 1 px until the gap is a quarter line or the width reaches 2.25
            // lineHeight. With lineHeight 20 and a 36 px badge, width goes from 50 to 45 and the
            // gap from -2 to 1.
            int gap = (buttonWidth * 2 + ChatLayout.lineHeight * 3 / 2 - badgeSize - buttonWidth * 2) / 3;
            int width;
            // 间距太小时逐步缩窄按钮
            for(width = buttonWidth; gap < ChatLayout.lineHeight / 4 && width > ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4; width--, gap = (buttonWidth * 2 + ChatLayout.lineHeight * 3 / 2 - badgeSize - width * 2) / 3) {
            }

            int chatX = badgeX - gap - width;
            this.chatButton.width = width;
            this.chatButton.setPosition(chatX, buttonY);
            this.friendButton.width = width;
            this.friendButton.setPosition(chatX - gap - width, buttonY);
         }
      } else if (this.gameState.waiting) {
         // While waiting only the friend button is placed, 2 px inside the panel's right edge,
         // with the panel height less 8, or the full height if that would be under 1.25
         // lineHeight.
         this.friendButton.width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;
         this.friendButton.height = this.panelRect.height - 8;
         if (this.friendButton.height < ChatLayout.lineHeight + ChatLayout.lineHeight / 4) {
            this.friendButton.height = this.panelRect.height;
         }

         int left = this.panelRect.left + this.panelRect.width - 2 - this.friendButton.width;
         int top = this.panelRect.top + (this.panelRect.height - this.friendButton.height) / 2;
         this.friendButton.setPosition(left, top);
      }

   }

   private void refreshPanel() {
      if (this.isReady() && !this.hasOpenPanel()) {
         Canvas canvas = null;
         boolean locked = false;

         try {
            // Only the dirty rectangle is locked and repainted. Unlike drawFrame, this path paints
            // no edit, paste or overlay layers.
            canvas = TT365.mainView.holder.lockCanvas(new Rect(this.dirtyRect.left, this.dirtyRect.top, this.dirtyRect.left + this.dirtyRect.width, this.dirtyRect.top + this.dirtyRect.height));
            if (canvas != null) {
               locked = true;
               this.activeLayer.onDraw(canvas);
               // A layer's onDraw can narrow the clip; a UNION with the dirty rectangle reopens it
               // before the next layer.
               canvas.clipRect((float)this.dirtyRect.left, (float)this.dirtyRect.top, (float)(this.dirtyRect.left + this.dirtyRect.width), (float)(this.dirtyRect.top + this.dirtyRect.height), Region.Op.UNION);
               this.secondaryLayer.onDraw(canvas);
               canvas.clipRect((float)this.dirtyRect.left, (float)this.dirtyRect.top, (float)(this.dirtyRect.left + this.dirtyRect.width), (float)(this.dirtyRect.top + this.dirtyRect.height), Region.Op.UNION);
               this.actionList.drawContent(canvas);
               canvas.clipRect((float)this.dirtyRect.left, (float)this.dirtyRect.top, (float)(this.dirtyRect.left + this.dirtyRect.width), (float)(this.dirtyRect.top + this.dirtyRect.height), Region.Op.UNION);
               TT365View.drawFrame(canvas, this.dirtyRect2);
               if (this.dragMode == 3) {
                  canvas.clipRect((float)this.dirtyRect.left, (float)this.dirtyRect.top, (float)(this.dirtyRect.left + this.dirtyRect.width), (float)(this.dirtyRect.top + this.dirtyRect.height), Region.Op.UNION);
                  TT365View.fillRightRect(canvas, this.dragRect);
                  if (this.dragLineY != -1) {
                     TT365View.drawArrowButton(canvas, this.dragLineX, this.dragStartLineY, this.dragLineY);
                  }
               }
            } else {
               locked = false;
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }

         // Post only after a successful lock. It still runs when drawing threw, so the surface is
         // not left locked.
         if (locked) {
            try {
               TT365.mainView.holder.unlockCanvasAndPost(canvas);
            } catch (Throwable e) {
            }
         }

         try {
            // Edit and paste menus were not painted by this partial redraw; visible ones are
            // closed after posting.
            if (this.activeLayer != null && this.activeLayer.editMenu != null && this.activeLayer.editMenu.visible) {
               this.activeLayer.editMenu.close();
            }

            if (this.activeLayer != null && this.activeLayer.pasteMenu != null && this.activeLayer.pasteMenu.visible) {
               this.activeLayer.pasteMenu.close();
            }

            if (this.secondaryLayer != null && this.secondaryLayer.editMenu != null && this.secondaryLayer.editMenu.visible) {
               this.secondaryLayer.editMenu.close();
            }

            if (this.secondaryLayer != null && this.secondaryLayer.pasteMenu != null && this.secondaryLayer.pasteMenu.visible) {
               this.secondaryLayer.pasteMenu.close();
            }
         } catch (Throwable e) {
         }
      }

   }

   private boolean selectFreeSlot() {
      boolean found = false;
      for(int column = 0; column < this.columnCount; ++column) {
         for(int row = 0; row < this.columnCount2; ++row) {
            for(int layer = this.slotCount - 1; layer >= 0; --layer) {
               // cells must cover columnCount2 rows from moveCount. The scan goes column, then
               // row, then from the top layer down, and takes the first target equal to -1.
               int index = (this.moveCount + row) * this.columnCount + column;
               if (this.cells[index].targets[layer] == -1) {
                  // Slots are numbered per column with the top layer first: slotCount 3, column 2,
                  // layer 0 gives focusSlot 8.
                  this.focusSlot = column * this.slotCount + (this.slotCount - 1 - layer);
                  this.focusRow = this.moveCount + row;
                  this.refreshFocus(false);
                  return true;
               }
            }
         }
      }

      return found;
   }

   private boolean isActiveSlot() {
      // Decodes the numbering from selectFreeSlot: focusSlot 8 with slotCount 3 gives column 2,
      // layer 0.
      int column = this.focusSlot / this.slotCount;
      int layer = this.slotCount - 1 - this.focusSlot % this.slotCount;
      int index = column + this.focusRow * this.columnCount;
      return this.selectedIndex == index && this.activeSlot == layer;
   }

   private void clearSelection() {
      this.tooltip.visible = false;
      this.dialogShown = false;
      this.selectedIndex = -1;
      // lastCellRow is used as a cells index; -1 in it or in pendingFlag means nothing is pending.
      if (this.lastCellRow != -1 && this.pendingFlag != -1) {
         // A failed book lookup or removal is ignored; the target is still cleared and onReady
         // still sent.
         try {
            Book book = this.gameState.findInfoById(this.cells[this.lastCellRow].targets[this.pendingFlag]);
            if (book != null) {
               Book.removePage(book, this.lastCellRow);
            }
         } catch (Throwable e) {
         }

         this.cells[this.lastCellRow].targets[this.pendingFlag] = -1;
         this.gameState.onReady(this.lastCellRow, this.pendingFlag);
      }

      // lastCellRow and pendingFlag keep their values, so a second call repeats the clear.
      this.actionButtonVisible = false;
      this.refreshFocus(true);
   }

   // 关闭所有打开的菜单和覆盖层，有关闭的返回 true
   private boolean processPendingUpdates() {
      boolean changed = false;
      if (this.backgroundMenu != null && this.backgroundMenu.showing) {
         this.backgroundMenu.showing = false;
         changed = true;
      }

      // Hiding the settings menu here also reports onTurnPass and onRoundEnd to the game state, so
      // every caller that closes it through this method fires both.
      if (this.settingsMenu != null && this.settingsMenu.showing) {
         this.settingsMenu.showing = false;
         this.gameState.onTurnPass();
         this.gameState.onRoundEnd();
         changed = true;
      }

      if (this.brightnessSlider != null && this.brightnessSlider.showing) {
         this.brightnessSlider.showing = false;
         changed = true;
      }

      if (this.brightnessMenu != null && this.brightnessMenu.showing) {
         this.brightnessMenu.showing = false;
         changed = true;
      }

      // Only the first non-null of overlayA, extraOverlayB and effectLayer is dropped per call, so
      // stacked overlays close one call at a time.
      if (this.overlayA != null) {
         this.overlayA = null;
         changed = true;
      } else if (this.extraOverlayB != null) {
         this.extraOverlayB = null;
         changed = true;
      } else if (this.effectLayer != null) {
         this.effectLayer = null;
         changed = true;
      }

      if (this.activeLayer != null && this.activeLayer.editMenu != null && this.activeLayer.editMenu.visible) {
         this.activeLayer.editMenu.visible = false;
         changed = true;
      }

      if (this.activeLayer != null && this.activeLayer.pasteMenu != null && this.activeLayer.pasteMenu.visible) {
         this.activeLayer.pasteMenu.visible = false;
         changed = true;
      }

      if (this.secondaryLayer != null && this.secondaryLayer.editMenu != null && this.secondaryLayer.editMenu.visible) {
         this.secondaryLayer.editMenu.visible = false;
         changed = true;
      }

      if (this.secondaryLayer != null && this.secondaryLayer.pasteMenu != null && this.secondaryLayer.pasteMenu.visible) {
         this.secondaryLayer.pasteMenu.visible = false;
         changed = true;
      }

      return changed;
   }

   private void showTooltip() {
      try {
         if (this.tooltip == null) {
            this.tooltip = new InfoPopup(this.gameState, 0);
         }

         if (!this.settingsMenu.showing) {
            boolean shown = this.dialogShown;
         }

         // dialogShown is set before buildInfoPanel runs and stays set if a later step throws.
         this.dialogShown = true;
         this.buildInfoPanel();
         int x = this.getCellX(this.lastCellRow);
         // On boards wider than 170 px the tooltip moves right: 35 px for layer 0, 13 px
         // otherwise, and 2 or 3 px more when x is under 40.
         if (this.boardRect.width > 170) {
            if (this.pendingFlag == 0) {
               if (x < 40) {
                  x += 37;
               } else {
                  x += 35;
               }
            } else if (x < 40) {
               x += 16;
            } else {
               x += 13;
            }
         }

         // An off-board cell gives -1 here, which puts the tooltip at y 4.
         int y = this.getCellY(this.lastCellRow);
         this.tooltip.x = x;
         this.tooltip.y = y + 5;
         this.tooltip.align = 1;
         this.repaintBoard(false);
         TT365.isCurrentMark((LayoutPanel)this);
         short target = this.cells[this.lastCellRow].targets[this.pendingFlag];
         // A target of 0 or below, or one with no info yet, is requested through onFlag after the
         // repaint.
         if (target <= 0 || this.gameState.findInfoById(target) == null) {
            this.gameState.onFlag(this.lastCellRow, this.pendingFlag);
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   // 格子所在行的屏幕 y，移出盘面时为 -1
   private int getCellY(int index) {
      // Rows step by cellHeight while a cell is cellHeight2 tall. Example: board top 100,
      // scrollOffset3 -40, boardOffsetY 5, cellHeight 40, columnCount 3, index 7 gives row 2, y
      // 145.
      int row = index / this.columnCount;
      int top = this.boardRect.top + this.scrollOffset3 + this.boardOffsetY;
      int y = row * this.cellHeight + top;
      // -1 once the row starts below the board or the cell ends above screen y 0.
      return y < this.boardRect.top + this.boardRect.height && this.cellHeight2 + y >= 0 ? y : -1;
   }

   private void drawLabel(Canvas canvas, int x, int y) {
      this.clipToBoard(canvas, x, y, x + this.cellWidth2, y + this.cellHeight2);
      this.backImage.drawable.setBounds(x, y, this.backImage.width + x, this.backImage.height + y);
      this.backImage.drawable.draw(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.UNION);
   }

   private void drawOutline(Canvas canvas, int x, int y, int frame, int half) {
      if (frame <= 0 || frame > 2) {
         frame = 2;
      }

      // backImage holds frames cellWidth2 apart. A frame outside 1..2 becomes 2, level 1 reverses
      // the order with 3 - frame, and half 1 moves to the right half. cellWidth2 70, frame 1,
      // level 1, half 1 gives offset 175.
      int offset = this.cellWidth2 * frame;
      if (this.gameState.level == 1) {
         offset = (3 - frame) * this.cellWidth2;
      }

      if (half == 1) {
         offset += this.cellWidth2 / 2;
      }

      this.clipToBoard(canvas, x, y, x + this.cellWidth2 / 2, y + this.cellHeight2);
      this.backImage.drawable.setBounds(x - offset, y, x - offset + this.backImage.width, this.backImage.height + y);
      this.backImage.drawable.draw(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.UNION);
   }

   private int getCellX(int index) {
      int column = index - index / this.columnCount * this.columnCount;
      // Each column has boardOffsetX on both sides, so neighbours are 2 * boardOffsetX apart.
      // Board left 0, boardOffsetX 15, cellWidth2 70, column 2 gives 1 + 75 + 140 = 216. There is
      // no horizontal scroll and no -1 result.
      int left = this.boardRect.left + 1 + this.boardOffsetX * (column * 2 + 1);
      return column * this.cellWidth2 + left;
   }

   private void drawFrame(Canvas canvas) {
      // Full-screen repaint. The clip is reset before every layer because each may narrow it;
      // later layers draw on top, so animationLayer is topmost.
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.UNION);
      this.activeLayer.onDraw(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.UNION);
      this.secondaryLayer.onDraw(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.UNION);
      this.actionList.drawContent(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.UNION);
      TT365View.drawFrame(canvas, this.dirtyRect2);
      // The drag rectangle appears only in dragMode 3, and its arrow only while dragLineY is not
      // -1.
      if (this.dragMode == 3) {
         canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.UNION);
         TT365View.fillRightRect(canvas, this.dragRect);
         if (this.dragLineY != -1) {
            TT365View.drawArrowButton(canvas, this.dragLineX, this.dragStartLineY, this.dragLineY);
         }
      }

      if (this.activeLayer != null && this.activeLayer.editMenu != null && this.activeLayer.editMenu.visible) {
         this.activeLayer.editMenu.draw(canvas);
      }

      if (this.activeLayer != null && this.activeLayer.pasteMenu != null && this.activeLayer.pasteMenu.visible) {
         this.activeLayer.pasteMenu.draw(canvas);
      }

      if (this.secondaryLayer != null && this.secondaryLayer.editMenu != null && this.secondaryLayer.editMenu.visible) {
         this.secondaryLayer.editMenu.draw(canvas);
      }

      if (this.secondaryLayer != null && this.secondaryLayer.pasteMenu != null && this.secondaryLayer.pasteMenu.visible) {
         this.secondaryLayer.pasteMenu.draw(canvas);
      }

      if (this.effectLayer != null) {
         this.effectLayer.drawPanel(canvas);
      }

      if (this.overlayA != null) {
         this.overlayA.draw(canvas);
      }

      if (this.extraOverlayB != null) {
         this.extraOverlayB.draw(canvas);
      }

      if (this.animationLayer != null) {
         this.animationLayer.draw(canvas);
      }

   }

   private void drawCursor(Canvas canvas, int x, int y) {
      // Small sizes draw a cyan V, 7 px high, with its point at (x, y); otherwise the sprite's top
      // is 8 px above y.
      if (sizeLevel < 3) {
         byte level = this.gameState.level;
         sizePaint.setARGB(255, 0, 255, 255);
         canvas.drawLine((float)(x - 2), (float)(y - 7), (float)x, (float)y, sizePaint);
         canvas.drawLine((float)(x + 2), (float)(y - 7), (float)x, (float)y, sizePaint);
      } else {
         cursorSprite.drawable.setBounds(x, y - 8, cursorSprite.width + x, y - 8 + cursorSprite.height);
         cursorSprite.drawable.draw(canvas);
      }

   }

   private void drawMenuButton(Canvas canvas, int x, int y, int frame, int kind) {
      int offsetX = 19;
      if (frame <= 0 || frame > 2) {
         frame = 2;
      }

      int frameOffset = this.cellWidth2 * frame;
      if (this.gameState.level == 1) {
         frameOffset = (3 - frame) * this.cellWidth2;
      }

      int clipWidth;
      if (sizeLevel < 3) {
         if (kind == 1) {
            clipWidth = 14;
         } else if (kind == 0) {
            offsetX = 33;
            clipWidth = 21;
         } else {
            offsetX = 0;
            clipWidth = 19;
         }
      } else if (kind == 1) {
         clipWidth = 20;
         offsetX = 25;
      } else if (kind == 0) {
         offsetX = 45;
         clipWidth = 25;
      } else {
         offsetX = 0;
         clipWidth = 25;
      }

      int imageOffset;
      // Offsets assume a 70 px cell and scale by cellWidth2 / 70 above that. Example: sizeLevel 3
      // or more, kind 0, cellWidth2 140, frame 2, level not 1 gives imageOffset 280 + 90 = 370 and
      // clipWidth 50.
      if (this.cellWidth2 > 70) {
         imageOffset = frameOffset + offsetX * this.cellWidth2 / 70;
         clipWidth = clipWidth * this.cellWidth2 / 70;
      } else {
         imageOffset = frameOffset + offsetX;
      }

      this.clipToBoard(canvas, x, y, x + clipWidth, y + this.cellHeight2);
      this.backImage.drawable.setBounds(x - imageOffset, y, x - imageOffset + this.backImage.width, this.backImage.height + y);
      this.backImage.drawable.draw(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.UNION);
   }

   private void onDialogClosed(MoveType dialog) {
      // Ignored unless the dialog is the current one.
      if (dialog != null && dialog == this.currentDialog) {
         if (this.dialogShown) {
            this.tooltip.visible = false;
            this.dialogShown = false;
         }

         // Reopened upward from the divider at x 0, so it hugs the left edge unless loading moves
         // it right.
         this.setSlotActive(0, ChatLayout.dividerY, false);
         this.settingsMenu.redraw();
      }
   }

   private int countScrolledRows(int x) {
      int count = 0;

      // Counts cell widths past the first cell from the board's left, rounding up: left 0,
      // cellWidth 40, x 100 gives 2. cellWidth must be positive or the loop never ends.
      for(int rest = x - this.boardRect.left - this.cellWidth; rest > 0; rest -= this.cellWidth) {
         ++count;
      }

      return count;
   }
}

/*
 * Shows the nearby-user search results from SearchPage.results as a scrollable list under a
 * toolbar with four buttons, plus a "更多" button that requests the next page, and drives a set of
 * pop-up menus for per-user actions and for the list's background theme. Touch arrives as three
 * calls: setSize on press, setPosition on move and setScroll on release. Each routes the point to
 * a held toolbar button, an open menu, or the list rows and TT365.scroller, in a fixed priority
 * order. draw reloads the background if needed, calls drawList, paints any open menus on top, and
 * re-arms an 80 ms redraw timer while animated avatars are active. The theme state (background
 * choice, brightness and the two text colours) and all menus are static, so every panel instance
 * shares them. The constructor reads the theme from ThemeStore under "NearByAll" and saveTheme
 * writes it back.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.CellView;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.SaveData;
import com.tt365.InputIds;
import com.tt365.LayoutPanel;
import com.tt365.ListActionListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.Tickable;
import com.tt365.TreeNode;
import com.tt365.editor.FileCallback;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.recorder.VoiceRecordPage;
import com.tt365.storage.ChatHistoryStore;
import com.tt365.storage.ShowNameStore;
import com.tt365.storage.MsgIconFile;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public final class NearbyPanel extends ChatLayout implements FileCallback, LayoutPanel, Tickable, MenuListener, ItemClickListener, Sizable, ListActionListener {
   /**
    * Picks between two row layouts in drawList. When true, the device and status icons are stacked
    * beside the avatar, the distance is right-aligned and the signature gets its own line. When
    * false, everything sits on one line after the avatar.
    */
   public static boolean detailedLayout = true;
   /**
    * When false, drawList skips the user.url signature text in both layouts.
    */
   public static boolean showSignature = true;
   public static ColorMatrixColorFilter brightnessFilter = null;
   /**
    * Every menu and the brightness popup is held in a static field. Each constructor call builds
    * new ones and makes itself their listener, so the most recently built panel receives all menu
    * clicks.
    */
   public static ScrollableList userMenu = null;
   public static ScrollableList settingsMenu = null;
   public static ScrollableList soundMenu = null;
   public static ScrollableList iconMenu = null;
   /**
    * The user whose row menu is open. It is set by a tap on an avatar or by a long press, and read
    * by every user, settings, sound and icon menu action in onItemClick and by the rename handling
    * in setSize and tick.
    */
   public static PhotoInfo selectedUser = null;
   /**
    * Index into TT365.backgroundFiles, or -1 for the plain white background. The background loader
    * in draw and saveTheme both check customBackground first, so a non-null custom file name
    * overrides this index.
    */
   public static int backgroundIndex = -1;
   public static String customBackground = null;
   /**
    * Built lazily in draw whenever it is null or backgroundDirty is set. A holder whose bitmap
    * failed to load is dropped back to null, which makes drawList use the white background.
    */
   public static BitmapHolder backgroundImage = null;
   public static boolean backgroundDirty = true;
   /**
    * Read by drawList as a colour scale: 1 brightens by brightnessPercent, and any other non-zero
    * value darkens by it. For example, mode -1 with percent 50 scales RGB by 0.5. Zero in either
    * field disables the filter.
    */
   public static int brightnessMode = 0;
   public static int brightnessPercent = 0;
   public static ScrollableList backgroundMenu = null;
   public static BrightnessPopup brightnessPopup = null;
   public static ScrollableList percentMenu = null;
   /**
    * Passed to VoiceRecordPage when the last entry of the sound menu starts a custom recording.
    */
   public static int chatType = 2;
   public static boolean pendingSave = false;
   public static boolean pendingLoad = false;
   /**
    * These defaults also serve as fallbacks. On the white background, drawList puts them back
    * whenever the chosen colour is white or fully transparent.
    */
   public static ArgbColor textColor = new ArgbColor(0, false);
   public static ArgbColor signatureColor = new ArgbColor(64, 64, 64);
   /**
    * Chooses which colour the colour-picker exchange with setValue and getValue works on: 0
    * selects textColor and any other value selects signatureColor.
    */
   public static int colorTarget = -1;
   /**
    * When set, the next saveTheme call only clears the flag and writes nothing. Every setter in
    * this class sets it to false just before saving.
    */
   public static boolean skipSave = false;
   public int windowId = 0;
   /**
    * The panel's own rectangle. setBounds4 marks the layout dirty only when one of its four values
    * changes.
    */
   public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
   /**
    * A copy of bounds, shortened by the page's bottom bar height, that the animated avatar pieces
    * use as their clip.
    */
   public com.tt365.util.Frame iconClip = new com.tt365.util.Frame();
   public SearchPage page = null;
   public boolean layoutDirty = true;
   public int offsetX = 0;
   /**
    * Vertical content offset, zero or negative. onItemAction keeps it from going above 0 and from
    * scrolling past the end of the content.
    */
   public int scrollY = 0;
   /**
    * Touch point at press, used to choose the highlight style of the pressed row and as the menu
    * position for a long press.
    */
   public int touchX = -1;
   public int touchY = -1;
   public boolean touchMoved = false;
   public int lastX = 0;
   public int lastY = 0;
   /**
    * Set while a press on the list is being tracked. The scroll bar is drawn only while it is set.
    */
   public boolean pressed = false;
   /**
    * Set once the finger has moved at least one line vertically. After that, release ends a scroll
    * instead of counting as a tap.
    */
   public boolean scrolling = false;
   public int visibleStart = 0;
   public int visibleEnd = 0;
   public long pressTime = 0L;
   /**
    * Total height of toolbar, rows and the area of the "more" button. It is computed in
    * updateLayout and bounds the scrolling in onItemAction.
    */
   public int contentHeight = 0;
   public int toolbarHeight = 45;
   public int contentWidth = 0;
   /**
    * Widest row hit area measured during the last drawList pass. It is copied into contentWidth at
    * the end of that pass.
    */
   public int rowWidth = 0;
   public int iconSize = 50;
   public int leftMargin = 5;
   public int iconGap = 5;
   public int smallGap = 5;
   public int rowPadding = 10;
   public CellView backgroundButton = new CellView("背景", 0);
   public CellView filterButton = new CellView("过滤", 0);
   public CellView refreshButton = new CellView("刷新", 0);
   public CellView settingsButton = new CellView("设置", 0);
   public CellView moreButton = new CellView("更多", 0);
   /**
    * The row found under the finger at press. It is cleared on release or when a long press opens
    * the menu, so the two never act on the same press.
    */
   public PhotoInfo pressedUser = null;
   public boolean scrollerAttached = false;
   public boolean destroyed = false;
   public boolean redrawPending = false;
   /**
    * Set when a press only closed open menus. setPosition then ignores the moves of that gesture,
    * and setScroll consumes the flag on release instead of acting.
    */
   public boolean menuClosed = false;
   public boolean touchDown = false;
   /**
    * Reused animation pieces for animated avatars, indexed by draw slot. pieceCount is the number
    * of slots used in the current frame.
    */
   public ViewPool piecePool = null;
   public int pieceCount = 0;
   /**
    * The redraw timer, and the long-press timer below it, are both one-shot. Each is nulled when
    * cancelled so that a new one can be scheduled, because scheduleRedraw and setSize only create
    * one when the field is null.
    */
   public Timer redrawTimer = null;
   public CheckPendingTask redrawTask = null;
   public Timer longPressTimer = null;
   public RefreshTask longPressTask = null;
   public long touchDownTime = 0L;
   /**
    * Ensures checkLongPress opens the menu at most once per press. setSize clears it on each
    * press.
    */
   public boolean longPressFired = false;

   public NearbyPanel(SearchPage page, int windowId) {
      this.page = page;
      this.windowId = windowId;

      // Any failure here, for example a non-numeric colour, is swallowed. Whatever static values
      // were already assigned are kept.
      try {
         String saved = ThemeStore.readBackground("NearByAll");
         if (saved != null) {
            if (saved.startsWith("\n")) {
               // plain colour settings: "\n<text colour>\n<signature colour>\n"
               int first = saved.indexOf(10, 1);
               if (first != -1) {
                  int second = saved.indexOf(10, first + 1);
                  if (second != -1) {
                     int color = Integer.parseInt(saved.substring(1, first));
                     textColor = new ArgbColor(color, false);
                     ++first;
                     color = Integer.parseInt(saved.substring(first, second));
                     signatureColor = new ArgbColor(color, false);
                  }
               }
            } else {
               // The theme record holds at least four ints: brightness mode, brightness percent,
               // text colour and signature colour. The saved name is then matched against the
               // built-in background files, and if none matches it is kept as a custom file name.
               int[] theme = ThemeStore.readTheme("NearByAll", saved);
               if (theme != null && theme.length > 3) {
                  brightnessMode = theme[0];
                  brightnessPercent = theme[1];
                  textColor = new ArgbColor(theme[2], false);
                  signatureColor = new ArgbColor(theme[3], false);
                  boolean custom = true;

                  for(int i = 0; i < TT365.backgroundFiles.length; ++i) {
                     if (saved.equals(TT365.backgroundFiles[i])) {
                        custom = false;
                        backgroundIndex = i;
                        break;
                     }
                  }

                  if (custom) {
                     customBackground = saved;
                  }
               }
            }
         }
      } catch (Throwable e) {
      }

      try {
         // Fifty entries labelled 2, 4, … 100. onItemClick turns a chosen index back into (index +
         // 1) * 2, so index 24 gives 50.
         percentMenu = new ScrollableList(1, lineHeight, this.windowId);
         String[] percentLabels = new String[50];
         boolean[] percentChecked = new boolean[50];

         for(int i = 1; i <= 50; ++i) {
            percentLabels[i - 1] = "" + i * 2;
            percentChecked[i - 1] = false;
         }

         percentMenu.labels = percentLabels;
         percentMenu.checked = percentChecked;
         percentMenu.listener = this;
         percentMenu.dragging = false;
         brightnessPopup = new BrightnessPopup(true, this.windowId);
         brightnessPopup.listener = this;
         brightnessPopup.pressed = false;
         backgroundMenu = new ScrollableList(1, lineHeight, this.windowId);
         // Row layout, with n built-in backgrounds: row 0 is plain white, rows 1..n are the
         // backgrounds, then the custom picker, brightness, text colour, signature colour and
         // cancel. That makes n + 6 rows in all. onItemClick and setScroll depend on this order,
         // and itemColors at length - 3 and length - 2 are the two colour rows.
         int count = TT365.backgroundNames.length + 6;
         String[] labels = new String[count];
         BitmapHolder[] icons = new BitmapHolder[count];
         ArgbColor[] colors = new ArgbColor[count];

         for(int i = 0; i < count; ++i) {
            icons[i] = null;
            colors[i] = null;
         }

         labels[0] = "默认白色背景";

         for(int i = 0; i < TT365.backgroundNames.length; ++i) {
            labels[i + 1] = TT365.backgroundNames[i];
         }

         labels[TT365.backgroundNames.length + 1] = "自定义背景";
         labels[TT365.backgroundNames.length + 2] = "背景亮度调整";
         labels[TT365.backgroundNames.length + 3] = "前景文字颜色";
         icons[TT365.backgroundNames.length + 3] = ScrollableList.headerIcon;
         colors[TT365.backgroundNames.length + 3] = textColor;
         labels[TT365.backgroundNames.length + 4] = "好友签名颜色";
         icons[TT365.backgroundNames.length + 4] = ScrollableList.headerIcon;
         colors[TT365.backgroundNames.length + 4] = signatureColor;
         labels[TT365.backgroundNames.length + 5] = "    取消";
         backgroundMenu.labels = labels;
         backgroundMenu.itemIcons = icons;
         backgroundMenu.itemColors = colors;
         // The hover row marks the current choice. It is the custom row if a custom file is set,
         // otherwise backgroundIndex + 1, so an index of -1 maps to row 0.
         if (customBackground != null) {
            backgroundMenu.hoverRow = TT365.backgroundNames.length + 1;
         } else {
            backgroundMenu.hoverRow = backgroundIndex + 1;
         }

         if (backgroundMenu.hoverRow < 0) {
            backgroundMenu.hoverRow = 0;
         }

         backgroundMenu.listener = this;
         backgroundMenu.dragging = false;
         soundMenu = new ScrollableList(1, lineHeight, this.windowId);
         // The chosen index is stored in selectedUser.syncState. The last entry does not pick a
         // sound; it opens the voice recorder.
         String[] soundLabels = new String[]{"无声", "默认声", "狗叫声", "牛叫声", "狼叫声", "敲锣声", "自定义"};
         soundMenu.labels = soundLabels;
         soundMenu.listener = this;
         soundMenu.dragging = false;
         iconMenu = new ScrollableList(0, lineHeight, this.windowId);
         // The first three entries are mutually exclusive icon types stored in
         // selectedUser.uploadState. The last entry is an independent toggle stored in
         // selectedUser.retries.
         String[] iconLabels = new String[]{"无图标", "有图标", "图标闪烁", "图标优先"};
         boolean[] iconChecked = new boolean[iconLabels.length];

         for(int i = 0; i < iconChecked.length; ++i) {
            iconChecked[i] = false;
         }

         iconMenu.labels = iconLabels;
         iconMenu.checked = iconChecked;
         iconMenu.listener = this;
         iconMenu.dragging = false;
         settingsMenu = new ScrollableList(0, lineHeight, this.windowId);
         // Row 0 is a checkbox for saving chat history. Rows 1 and 2 carry arrows and open the
         // icon and sound submenus.
         String[] settingsLabels = new String[]{"聊天保存", "消息图标", "消息声音"};
         settingsMenu.labels = settingsLabels;
         boolean[] settingsChecked = new boolean[settingsLabels.length];

         for(int i = 0; i < settingsChecked.length; ++i) {
            settingsChecked[i] = false;
         }

         settingsChecked[0] = true;
         settingsMenu.checked = settingsChecked;
         boolean[] settingsArrows = new boolean[settingsLabels.length];

         for(int i = 0; i < settingsArrows.length; ++i) {
            settingsArrows[i] = true;
         }

         settingsArrows[0] = false;
         settingsMenu.hasArrow = settingsArrows;
         settingsMenu.listener = this;
         settingsMenu.dragging = false;
         userMenu = new ScrollableList(0, lineHeight, this.windowId);
         // Initial labels only. showUserMenu rebuilds the labels and arrows for each selected user
         // before opening the menu.
         String[] userLabels = new String[]{"打开聊天窗口", "关注", "加为TT好友", "修改显示名", "微博", "相册", "资料", "设置"};
         userMenu.labels = userLabels;
         boolean[] userArrows = new boolean[userLabels.length];

         for(int i = 0; i < userArrows.length; ++i) {
            userArrows[i] = false;
         }

         userArrows[userArrows.length - 1] = true;
         userMenu.hasArrow = userArrows;
         userMenu.listener = this;
         userMenu.dragging = false;
         // Runs with the default zero bounds. setBounds4 sets layoutDirty again once different
         // bounds arrive, so the metrics are recomputed on the next draw.
         this.updateLayout();
      } catch (Throwable e) {
      }
   }

   // Hides every open menu; returns whether any was open.
   private static boolean closeMenus() {
      // Menus use dragging as their open flag and the brightness popup uses pressed. These are the
      // same flags that draw and hasOpenMenu test.
      boolean closed = false;
      if (userMenu != null && userMenu.dragging) {
         userMenu.focusedRow = -1;
         userMenu.dragging = false;
         closed = true;
      }

      if (settingsMenu != null && settingsMenu.dragging) {
         settingsMenu.focusedRow = -1;
         settingsMenu.dragging = false;
         closed = true;
      }

      if (soundMenu != null && soundMenu.dragging) {
         soundMenu.focusedRow = -1;
         soundMenu.dragging = false;
         closed = true;
      }

      if (iconMenu != null && iconMenu.dragging) {
         iconMenu.focusedRow = -1;
         iconMenu.dragging = false;
         closed = true;
      }

      if (backgroundMenu != null && backgroundMenu.dragging) {
         backgroundMenu.dragging = false;
         closed = true;
      }

      if (brightnessPopup != null && brightnessPopup.pressed) {
         brightnessPopup.pressed = false;
         closed = true;
      }

      if (percentMenu != null && percentMenu.dragging) {
         percentMenu.dragging = false;
         closed = true;
      }

      return closed;
   }

   // Keeps a menu inside the panel, below the toolbar.
   private void placeMenu(ScrollableList menu, int x, int y, int width, int height) {
      // Pulls the menu left so its right edge stays 2 px inside the panel. With bounds left 0 and
      // width 480, x 400 and width 130 becomes x 348.
      if (x + width > this.bounds.left + this.bounds.width - 2) {
         x = this.bounds.left + this.bounds.width - 2 - width;
      }

      if (x < this.bounds.left + 1) {
         x = this.bounds.left + 1;
      }

      // Only a menu wider than the panel still overflows after the two x clamps. Its width is then
      // cut to the panel width minus 2.
      if (x + width > this.bounds.left + this.bounds.width - 2) {
         width = this.bounds.width - 2;
      }

      // Height is capped to the space below the toolbar, less a 1 px margin at each end.
      if (height > this.bounds.height - 2 - this.toolbarHeight - 1) {
         height = this.bounds.height - 2 - this.toolbarHeight - 1;
      }

      if (y < this.bounds.top + this.toolbarHeight + 1) {
         y = this.bounds.top + this.toolbarHeight + 1;
      }

      // If the bottom would pass 2 px above the panel's bottom edge, the menu is moved up to end
      // there. With top 0, height 800 and a 300 px menu at y 600, it is placed at y 498.
      menu.setBounds(x, y + height > this.bounds.top + this.bounds.height - 2 ? this.bounds.top + this.bounds.height - 2 - height : y, width, height);
   }

   /**
    * Draws the background, toolbar, user rows, "more" button and scroll bar. It records each row's
    * hit area in user.extras and the widest row in contentWidth.
    */
   private void drawList(Canvas canvas) {
      // Two paths. The tiled image path leaves colours as chosen. The white fill path corrects
      // text colours that would vanish on white.
      if (backgroundImage != null && backgroundImage.bitmap != null) {
         System.out.println("NearByAll reDraw, bghow=" + brightnessMode + ", bgpercent=" + brightnessPercent);
         ColorMatrixColorFilter filter = null;
         // Builds a uniform RGB scale with alpha kept at 1.0. Mode 1 with 30 gives 1.3, and any
         // other mode with 30 gives 0.7.
         if (brightnessMode != 0 && brightnessPercent != 0) {
            ColorMatrix matrix = new ColorMatrix();
            float scale;
            if (brightnessMode == 1) {
               scale = 1.0F + (float)brightnessPercent / 100.0F;
            } else {
               scale = 1.0F - (float)brightnessPercent / 100.0F;
            }

            System.out.println("fp=" + scale);
            matrix.set(new float[]{scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
            filter = new ColorMatrixColorFilter(matrix);
         }

         TT365.drawTiled(canvas, backgroundImage, this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height, filter);
         // The clip is applied after tiling, so rows, separator lines and highlights stay inside
         // the panel.
         canvas.clipRect(
            (float)this.bounds.left,
            (float)this.bounds.top,
            (float)(this.bounds.left + this.bounds.width),
            (float)(this.bounds.top + this.bounds.height),
            Region.Op.INTERSECT
         );
      } else {
         canvas.clipRect(
            (float)this.bounds.left,
            (float)this.bounds.top,
            (float)(this.bounds.left + this.bounds.width),
            (float)(this.bounds.top + this.bounds.height),
            Region.Op.INTERSECT
         );
         sizePaint.setARGB(255, 255, 255, 255);
         canvas.drawRect(
            (float)this.bounds.left,
            (float)this.bounds.top,
            (float)(this.bounds.left + this.bounds.width),
            (float)(this.bounds.top + this.bounds.height),
            sizePaint
         );
         // white or transparent text is unreadable on the white background
         ArgbColor white = new ArgbColor(255, 255, 255);
         if (textColor.getArgb() == white.getArgb() || textColor.getAlpha() == 0) {
            textColor = new ArgbColor(0, false);
         }

         if (signatureColor.getArgb() == white.getArgb() || signatureColor.getAlpha() == 0) {
            signatureColor = new ArgbColor(64, 64, 64);
         }
      }

      // Four toolbar buttons, each 2.5 lines wide, with 2-line gaps, centred. For lineHeight 20
      // and width 480: button 50, gap 40, margin (480 - 200 - 120) / 2 = 80.
      int buttonWidth = lineHeight * 2 + lineHeight / 2;
      int buttonHeight = lineHeight + lineHeight / 2;
      int gap = lineHeight * 4 / 2;
      int margin = (this.bounds.width - buttonWidth * 4 - gap * 3) / 2;
      // If centring leaves less margin than a gap, the free space is split into five equal parts.
      // Width 240 gives (240 - 200) / 5 = 8 for both margin and gap. When that is below 2, both
      // become 2.
      if (margin < gap) {
         margin = (this.bounds.width - buttonWidth * 4) / 5;
         gap = margin;
      }

      if (margin < 2) {
         margin = 2;
         gap = 2;
      }

      int buttonX = margin + this.bounds.left;
      // scrollY is added, so the toolbar and its buttons scroll away with the list.
      int buttonY = this.bounds.top + this.scrollY + (this.toolbarHeight - buttonHeight) / 2;
      this.backgroundButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
      buttonX += buttonWidth + gap;
      this.filterButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
      buttonX += buttonWidth + gap;
      this.refreshButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
      this.settingsButton.setBounds(buttonX + (gap + buttonWidth), buttonY, buttonWidth, buttonHeight);
      int toolbarY = this.bounds.top + this.scrollY;
      // The toolbar is painted only while part of it is still inside the panel. Once toolbarY +
      // toolbarHeight falls above bounds.top it is skipped.
      if (this.toolbarHeight + toolbarY >= this.bounds.top) {
         BackgroundScreen.hbgImage2.drawable.setBounds(this.bounds.left, toolbarY, this.bounds.left + this.bounds.width, this.toolbarHeight + toolbarY);
         BackgroundScreen.hbgImage2.drawable.draw(canvas);
         this.backgroundButton.drawInset(canvas, false);
         this.filterButton.drawInset(canvas, false);
         this.refreshButton.drawInset(canvas, false);
         this.settingsButton.drawInset(canvas, false);
      }

      // Each row takes iconSize + 2 * rowPadding pixels. The first avatar top lies one padding
      // below the toolbar.
      int rowY = this.bounds.top + this.scrollY + this.toolbarHeight + this.rowPadding;
      // A row whose avatar top is more than one icon height above the panel is treated as
      // off-screen.
      int minY = this.bounds.top - this.iconSize;
      this.rowWidth = 0;
      int firstDrawn = -1;
      int lastDrawn = -1;
      int count;
      // The results list is locked for the whole pass. count is kept for placing the "more" button
      // after the loop.
      synchronized(SearchPage.results) {
         count = SearchPage.results.size();

         for(int index = 0; index < SearchPage.results.size(); ++index) {
            PhotoInfo user = (PhotoInfo)SearchPage.results.get(index);
            // Off-screen rows get a width and height of -100 in their hit area. rowY still
            // advances, so rows further down keep the same positions.
            if (rowY < minY) {
               user.extras.width = -100;
               user.extras.height = -100;
               rowY = this.iconSize + this.rowPadding * 2 + rowY;
            } else if (rowY >= this.bounds.top + this.bounds.height) {
               user.extras.width = -100;
               user.extras.height = -100;
               rowY = this.iconSize + this.rowPadding * 2 + rowY;
            } else {
               firstDrawn = firstDrawn == -1 ? index : firstDrawn;
               user.extras.left = this.bounds.left + this.leftMargin;
               user.extras.top = rowY;
               // Separator lines are drawn only on the white background, and not above the first
               // row.
               if (index > 0 && (backgroundImage == null || backgroundImage.bitmap == null)) {
                  sizePaint.setARGB(255, 224, 224, 232);
                  canvas.drawLine(
                     (float)(this.bounds.left + this.leftMargin),
                     (float)(rowY - this.rowPadding),
                     (float)(this.bounds.left + this.bounds.width),
                     (float)(rowY - this.rowPadding),
                     sizePaint
                  );
               }

               int left = user.extras.left;
               int top = user.extras.top;
               int sizeIndex = getSizeIndex();
               Paint paint = paints[sizeIndex];
               int smallLineHeight = lineHeights[sizeIndex];
               user.extras.height = this.iconSize;
               StringBuffer name = new StringBuffer();
               StringBuffer status = new StringBuffer();
               name.setLength(0);
               status.setLength(0);
               // A non-empty path, which holds the display name set through "修改显示名", takes
               // precedence over the user's name.
               if (user.path != null && !user.path.equals("")) {
                  name.append(user.path);
               } else {
                  name.append(user.name);
               }

               boolean hasStatus = false;
               boolean offline;
               // Modes 0 to 5 count as online. Any other mode adds the "offline" label and greys
               // the icons with colorFilter2.
               if (user.mode >= 0 && user.mode < 6) {
                  offline = false;
               } else {
                  offline = true;
               }

               if (!offline) {
                  if (user.description != null && !user.description.equals("")) {
                     status.append(" [" + user.description);
                     hasStatus = true;
                  }
               } else {
                  status.append(" [" + TT365.strings.lookup("offline"));
                  hasStatus = true;
               }

               if (hasStatus) {
                  status.append("]");
               }

               // 2: row of the user whose menu is open, 1: row being pressed
               int highlight = 0;
               if (selectedUser != null && selectedUser == user && userMenu.dragging) {
                  sizePaint.setARGB(255, 0, 0, 255);
                  canvas.drawRect(
                     (float)(left - this.rowPadding),
                     (float)(top - this.rowPadding),
                     (float)(this.iconSize + left + this.rowPadding),
                     (float)(this.iconSize + top + this.rowPadding),
                     sizePaint
                  );
                  highlight = 2;
               }

               // Pressing on the avatar draws a blue box around the avatar only. Pressing
               // elsewhere in the row draws a pale yellow band from the avatar to the panel's
               // right edge.
               if (highlight == 0 && this.pressedUser != null && this.pressedUser == user) {
                  if (this.touchX >= this.pressedUser.extras.left
                     && this.touchX < this.pressedUser.extras.left + this.iconSize
                     && this.touchY >= this.pressedUser.extras.top
                     && this.touchY < this.pressedUser.extras.top + this.iconSize) {
                     sizePaint.setARGB(255, 0, 0, 255);
                     canvas.drawRect(
                        (float)(left - this.rowPadding),
                        (float)(top - this.rowPadding),
                        (float)(this.iconSize + left + this.rowPadding),
                        (float)(this.iconSize + top + this.rowPadding),
                        sizePaint
                     );
                  } else {
                     sizePaint.setARGB(255, 255, 255, 192);
                     canvas.drawRect(
                        (float)(left - this.rowPadding),
                        (float)(top - this.rowPadding),
                        (float)(this.bounds.left + this.bounds.width),
                        (float)(this.iconSize + top + this.rowPadding),
                        sizePaint
                     );
                  }

                  highlight = 1;
               }

               // Thumbnails load on demand here. releaseThumbnails drops the ones far from the
               // visible range, so they reload when scrolled back into view.
               if (user.thumbnail == null) {
                  PhotoInfo.loadThumbnail(user);
               }

               int textX;
               if (detailedLayout) {
                  FrameCursor cursor = user.thumbnail;
                  BitmapHolder avatar = null;
                  if (!FrameCursor.isEmpty(user.thumbnail)) {
                     avatar = cursor.currentFrame();
                  }

                  if (avatar == null || avatar.drawable == null) {
                     avatar = TT365.getDicon150();
                  }

                  // The offline grey filter is swapped in only for this draw and then colorFilter
                  // is restored. Later draws of the same drawable therefore start from
                  // colorFilter.
                  if (offline) {
                     avatar.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                  } else {
                     avatar.drawable.setColorFilter(colorFilter);
                  }

                  avatar.drawable.setBounds(left, top, this.iconSize + left, this.iconSize + top);
                  avatar.drawable.draw(canvas);
                  if (offline) {
                     avatar.drawable.setColorFilter(colorFilter);
                  } else if (ChatManager.animateAvatars && FrameCursor.isValid(cursor)) {
                     // animated avatars are drawn by pooled pieces
                     int slot = this.pieceCount;
                     if (this.piecePool == null) {
                        this.piecePool = new ViewPool();
                     }

                     Piece piece;
                     if (slot < this.piecePool.size) {
                        piece = ViewPool.get(this.piecePool, slot);
                     } else {
                        piece = new Piece(this.windowId);
                        ViewPool.add(this.piecePool, piece);
                     }

                     ++this.pieceCount;
                     piece.clip = this.iconClip;
                     piece.cursor = cursor;
                     piece.setBounds(left, top, this.iconSize, this.iconSize);
                     piece.active = true;
                  }

                  int iconX = this.iconSize + this.iconGap + left;
                  if (user.selected) {
                     // The selection mark is half the avatar size, at least 18 px, and vertically
                     // centred. It pushes the next icons right by its size plus 2 px.
                     int markSize = this.iconSize / 2;
                     if (markSize < 18) {
                        markSize = 18;
                     }

                     TT365.selectedMark.drawable.setBounds(iconX, (this.iconSize - markSize) / 2 + top, iconX + markSize, (this.iconSize - markSize) / 2 + top + markSize);
                     TT365.selectedMark.drawable.draw(canvas);
                     markSize += 2;
                     iconX += markSize;
                  }

                  // Two small icons are stacked in the avatar's height with three equal gaps. For
                  // iconSize 50: smallIcon 16, gap (50 - 32) / 3 = 6, so the icons sit at top + 6
                  // and top + 28.
                  int smallIcon = this.iconSize / 3;
                  if (smallIcon < 16) {
                     smallIcon = 16;
                  }

                  int smallIconGap = (this.iconSize - smallIcon * 2) / 3;
                  if (user.title.equals("PC")) {
                     if (offline) {
                        BackgroundScreen.pcIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                     } else {
                        BackgroundScreen.pcIcon.drawable.setColorFilter(colorFilter);
                     }

                     BackgroundScreen.pcIcon.drawable.setBounds(iconX, top + smallIconGap, iconX + smallIcon, top + smallIconGap + smallIcon);
                     BackgroundScreen.pcIcon.drawable.draw(canvas);
                     if (offline) {
                        BackgroundScreen.pcIcon.drawable.setColorFilter(colorFilter);
                     }
                  } else {
                     if (offline) {
                        BackgroundScreen.phoneIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                     } else {
                        BackgroundScreen.phoneIcon.drawable.setColorFilter(colorFilter);
                     }

                     BackgroundScreen.phoneIcon.drawable.setBounds(iconX, top + smallIconGap, iconX + smallIcon, top + smallIconGap + smallIcon);
                     BackgroundScreen.phoneIcon.drawable.draw(canvas);
                     if (offline) {
                        BackgroundScreen.phoneIcon.drawable.setColorFilter(colorFilter);
                     }
                  }

                  // The status icon is picked from ChatManager.workers by the index that
                  // BackgroundScreen.mapModeToIndex returns for the user's mode.
                  int statusIndex = BackgroundScreen.mapModeToIndex(user.mode);
                  ChatManager.workers[statusIndex].drawable.setBounds(
                     iconX, top + smallIconGap + smallIcon + smallIconGap, iconX + smallIcon, smallIconGap + (top + smallIconGap + smallIcon) + smallIcon
                  );
                  ChatManager.workers[statusIndex].drawable.draw(canvas);
                  textX = iconX + (smallIcon + this.smallGap);
               } else {
                  BitmapHolder avatar = null;
                  if (!FrameCursor.isEmpty(user.thumbnail)) {
                     avatar = user.thumbnail.currentFrame();
                  }

                  if (avatar == null || avatar.drawable == null) {
                     avatar = TT365.getDicon150();
                  }

                  if (offline) {
                     avatar.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                  } else {
                     avatar.drawable.setColorFilter(colorFilter);
                  }

                  avatar.drawable.setBounds(left, top, this.iconSize + left, this.iconSize + top);
                  avatar.drawable.draw(canvas);
                  if (offline) {
                     avatar.drawable.setColorFilter(colorFilter);
                  }

                  int iconX = this.iconSize + this.iconGap + left;
                  if (user.selected) {
                     int markSize = this.iconSize / 2;
                     if (markSize < 18) {
                        markSize = 18;
                     }

                     TT365.selectedMark.drawable.setBounds(iconX, (this.iconSize - markSize) / 2 + top, iconX + markSize, (this.iconSize - markSize) / 2 + top + markSize);
                     TT365.selectedMark.drawable.draw(canvas);
                     markSize += 2;
                     iconX += markSize;
                  }

                  // In the one-line layout, the device and status icons are half the avatar size,
                  // at least 16 px, and are placed side by side and vertically centred.
                  int smallIcon = this.iconSize / 2;
                  if (smallIcon < 16) {
                     smallIcon = 16;
                  }

                  if (user.title.equals("PC")) {
                     if (offline) {
                        BackgroundScreen.pcIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                     } else {
                        BackgroundScreen.pcIcon.drawable.setColorFilter(colorFilter);
                     }

                     BackgroundScreen.pcIcon.drawable.setBounds(iconX, (this.iconSize - smallIcon) / 2 + top, iconX + smallIcon, (this.iconSize - smallIcon) / 2 + top + smallIcon);
                     BackgroundScreen.pcIcon.drawable.draw(canvas);
                     if (offline) {
                        BackgroundScreen.pcIcon.drawable.setColorFilter(colorFilter);
                     }
                  } else {
                     if (offline) {
                        BackgroundScreen.phoneIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                     } else {
                        BackgroundScreen.phoneIcon.drawable.setColorFilter(colorFilter);
                     }

                     BackgroundScreen.phoneIcon.drawable.setBounds(iconX, (this.iconSize - smallIcon) / 2 + top, iconX + smallIcon, (this.iconSize - smallIcon) / 2 + top + smallIcon);
                     BackgroundScreen.phoneIcon.drawable.draw(canvas);
                     if (offline) {
                        BackgroundScreen.phoneIcon.drawable.setColorFilter(colorFilter);
                     }
                  }

                  int statusX = iconX + (this.smallGap + smallIcon);
                  int statusIndex = BackgroundScreen.mapModeToIndex(user.mode);
                  ChatManager.workers[statusIndex].drawable.setBounds(
                     statusX, (this.iconSize - smallIcon) / 2 + top, statusX + smallIcon, (this.iconSize - smallIcon) / 2 + top + smallIcon
                  );
                  ChatManager.workers[statusIndex].drawable.draw(canvas);
                  textX = statusX + (smallIcon + this.smallGap);
               }

               String distance;
               // rank is divided by 1000 and shown with two truncated decimals: 12345 becomes
               // "12.34km". A negative rank shows "--km".
               if (user.rank >= 0) {
                  distance = new StringBuilder(String.valueOf(user.rank / 1000))
                     .append(".")
                     .append(user.rank % 1000 / 100)
                     .append(user.rank % 100 / 10)
                     .append("km")
                     .toString();
               } else {
                  distance = "--km";
               }

               // In the detailed layout the distance is right-aligned 5 px from the panel's right
               // edge. The name clip below stops 5 px before it.
               int distanceX = this.bounds.left + this.bounds.width - 5 - (int)paint.measureText(distance);
               boolean twoLines = false;
               if (showSignature && user.url != null && user.url.length() > 0 && detailedLayout) {
                  twoLines = true;
               }

               // Centres the text block on the avatar. It is either one line, or the name line
               // plus the signature line with a 2 px gap.
               int textOffset;
               if (!twoLines) {
                  textOffset = (this.iconSize - lineHeight) / 2;
               } else {
                  textOffset = (this.iconSize - lineHeight - smallLineHeight - 2) / 2;
               }

               // A highlighted row draws all its text in blue. Otherwise the name and status use
               // textColor.
               if (highlight > 0) {
                  sizePaint.setARGB(255, 0, 0, 255);
                  paint.setARGB(255, 0, 0, 255);
               } else {
                  sizePaint.setColor(textColor.getArgb());
                  paint.setColor(textColor.getArgb());
               }

               if (detailedLayout) {
                  // Clips the name so a long one cannot run into the right-aligned distance. The
                  // clip is undone right after the name is drawn.
                  canvas.clipRect(0.0F, 0.0F, (float)(distanceX - 5), (float)screenHeight, Region.Op.INTERSECT);
               }

               canvas.drawText(name.toString(), (float)textX, (float)(top + textOffset + ascent), sizePaint);
               if (detailedLayout) {
                  // REPLACE with the whole screen drops the name clip, and then the panel clip is
                  // applied again.
                  canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
                  canvas.clipRect(
                     (float)this.bounds.left,
                     (float)this.bounds.top,
                     (float)(this.bounds.left + this.bounds.width),
                     (float)(this.bounds.top + this.bounds.height),
                     Region.Op.INTERSECT
                  );
               }

               // textStart and width are measured from the avatar's left edge, so user.extras spans
               // both the avatar and the text.
               int textStart = textX + 1 - left;
               int width = textX + 1 - left + (int)sizePaint.measureText(name.toString()) + 1;
               user.nameX = textX;
               user.nameY = top + textOffset;
               user.nameWidth = (int)sizePaint.measureText(name.toString()) + 1;
               String statusText = status.toString();
               // The status follows the name in the smaller paint, with its baseline halfway
               // between the two fonts' ascents, and widens the row's hit area by its width plus
               // 2.
               if (statusText != null && statusText.length() > 0) {
                  canvas.drawText(
                     statusText, (float)(textX + 1 + (int)sizePaint.measureText(name.toString())), (float)(top + textOffset + (ascent + ascentBelow1) / 2), paint
                  );
                  width += (int)paint.measureText(statusText) + 2;
               }

               // The distance uses signatureColor, or magenta on a highlighted row.
               if (highlight > 0) {
                  paint.setARGB(255, 255, 0, 255);
               } else {
                  paint.setColor(signatureColor.getArgb());
               }

               if (detailedLayout) {
                  canvas.drawText(distance, (float)distanceX, (float)(top + textOffset + (lineHeight + ascentBelow1) / 2), paint);
               } else {
                  // In the one-line layout the distance is appended after the name and status in
                  // brackets. textX moves to the row's current end so the signature can follow it.
                  String distanceText = " [" + distance + "]";
                  textX = left + width;
                  canvas.drawText(distanceText, (float)textX, (float)((this.iconSize - lineHeight) / 2 + top + ascentBelow1), paint);
                  width += (int)paint.measureText(distanceText);
                  if (this.rowWidth < width) {
                     this.rowWidth = width;
                  }
               }

               if (this.rowWidth < width) {
                  this.rowWidth = width;
               }

               // The signature goes on its own line under the name in the detailed layout, or is
               // appended after " -- " in the one-line layout. Either way it widens the hit area
               // when it is the longer text.
               if (showSignature && user.url != null && user.url.length() > 0) {
                  if (highlight > 0) {
                     sizePaint.setARGB(255, 0, 0, 255);
                     paint.setARGB(255, 0, 0, 255);
                  } else {
                     sizePaint.setColor(signatureColor.getArgb());
                     paint.setColor(signatureColor.getArgb());
                  }

                  if (detailedLayout) {
                     canvas.drawText(user.url, (float)textX, (float)(top + textOffset + lineHeight + ascentBelow1), paint);
                     int signatureWidth = (int)paint.measureText(user.url) + 1;
                     // width is measured from the avatar's left edge, so the signature's width is
                     // offset by textStart before the two are compared.
                     if (width < signatureWidth + textStart) {
                        width = signatureWidth + textStart;
                     }

                     if (this.rowWidth < width) {
                        this.rowWidth = width;
                     }
                  } else {
                     canvas.drawText(" -- " + user.url, (float)(left + width), (float)((this.iconSize - lineHeightBelow1) / 2 + top + ascentBelow1), paint);
                     width += (int)paint.measureText(" -- " + user.url) + 1;
                     if (this.rowWidth < width) {
                        this.rowWidth = width;
                     }
                  }
               }

               // The stored width is the final hit width, from the avatar through the end of the
               // longest text.
               user.extras.width = width;
               rowY = this.iconSize + this.rowPadding * 2 + rowY;
               lastDrawn = index;
            }
         }
      }

      int moreWidth = lineHeight * 2 + lineHeight;
      int moreHeight = lineHeight + lineHeight / 2;
      // Placed below all rows, using the full result count rather than only the drawn rows, so it
      // scrolls with the end of the list. For 10 rows of 70 px, toolbar 38 and lineHeight 20, it
      // sits 768 px below the scrolled top.
      int moreY = this.bounds.top + this.scrollY + this.toolbarHeight + (this.iconSize + this.rowPadding * 2) * count + lineHeight * 3 / 2;
      int moreX = this.bounds.left + (this.bounds.width - moreWidth) / 2;
      this.moreButton.setBounds(moreX, moreY, moreWidth, moreHeight);
      // Its bounds are set even when it is hidden. setSize and setScroll also check
      // page.allLoaded, so a hidden button does not react.
      if (!this.page.allLoaded) {
         this.moreButton.draw(canvas);
      }

      // Scroll bar size and position are proportional. With a 400 px view, content 1600 and
      // scrollY -600, the bar is 100 px tall at 150 px from the top. Its width is
      // TT365.getColumnCount().
      if (this.contentHeight > 0 && this.contentHeight > this.bounds.height && this.pressed) {
         int offset = -this.scrollY;
         int viewHeight = this.bounds.height;
         int barHeight = viewHeight * viewHeight / this.contentHeight;
         int barY = offset * viewHeight / this.contentHeight;
         int barWidth = TT365.getColumnCount();
         sizePaint.setARGB(255, 0, 132, 132);
         canvas.drawRect(
            (float)(this.bounds.left + this.bounds.width - 1 - barWidth),
            (float)(this.bounds.top + barY),
            (float)(this.bounds.left + this.bounds.width - 1),
            (float)(barY + this.bounds.top + barHeight),
            sizePaint
         );
      }

      // Resets the clip to the whole screen, so the menus drawn after the list are not cut to the
      // panel.
      canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
      this.contentWidth = this.rowWidth;
      releaseThumbnails(firstDrawn, lastDrawn);
   }

   /**
    * Rebuilds the user menu for selectedUser and opens it near the touch point. The first label
    * and the last five are fixed, and "关注", "加为TT好友" and "拉黑" are inserted between them only when
    * they apply.
    */
   private void showUserMenu(int x, int y) {
      closeMenus();
      ArrayList<String> items = new ArrayList<>();
      // "关注" is offered only while TT365.followDir has no "<photoId>.txt" file for this user.
      if (!new File(TT365.followDir, new StringBuilder(String.valueOf(selectedUser.photoId)).append(".txt").toString()).exists()) {
         items.add("关注");
      }

      if (TT365.findFriend(selectedUser.name) == null) {
         items.add("加为TT好友");
      }

      items.add("拉黑");
      int size = items.size();
      // Six fixed entries plus the optional ones, so the array has size + 6 slots. Only the last
      // entry, "设置", shows a submenu arrow.
      String[] labels = new String[size + 6];
      labels[0] = "打开聊天窗口";
      int pos = 1;

      for(int i = 0; i < size; ++i) {
         labels[pos] = items.get(i);
         ++pos;
      }

      labels[pos] = "修改显示名";
      labels[pos + 1] = "微博";
      labels[pos + 2] = "相册";
      labels[pos + 3] = "资料";
      labels[pos + 4] = "设置";
      userMenu.labels = labels;
      boolean[] arrows = new boolean[labels.length];

      for(int i = 0; i < arrows.length; ++i) {
         arrows[i] = false;
      }

      arrows[labels.length - 1] = true;
      userMenu.hasArrow = arrows;
      // Rows are two lines high. The menu is at least 130 px wide, and widens to the longest label
      // plus two lines of padding.
      int rowHeight = lineHeight + lineHeight;
      userMenu.setRowHeight(rowHeight);
      int menuHeight = rowHeight * userMenu.labels.length + 5;
      int menuWidth = 130;
      Paint measure = paintBelow1;

      for(int i = 0; i < userMenu.labels.length; ++i) {
         int labelWidth = lineHeight * 2 + (int)measure.measureText(userMenu.labels[i]);
         if (menuWidth < labelWidth) {
            menuWidth = labelWidth;
         }
      }

      // If less than 70 px would remain to the right of the menu, it is moved left to leave 70 px.
      // With screenWidth 480, x 400 and width 130, x becomes 280.
      int menuX = screenWidth - x - menuWidth < 70 ? screenWidth - menuWidth - 70 : x;
      // The menu opens a fifth of its height above the touch point. placeMenu then clamps it
      // inside the panel.
      this.placeMenu(userMenu, menuX, y - menuHeight / 5, menuWidth, menuHeight);
      userMenu.dragging = true;
   }

   // Frees thumbnails of rows far outside the visible range.
   private static void releaseThumbnails(int first, int last) {
      if (first != -1) {
         // Keeps thumbnails within two visible-screenfuls on each side. With rows 40 to 49 drawn,
         // rows 0 to 19 and rows from 69 on are released. Each access catches its own exception,
         // so a list that shrinks meanwhile only skips entries.
         int visible = last - first + 1;
         if (visible > 0) {
            int end = first - visible * 2;

            for(int i = 0; i < end; ++i) {
               try {
                  PhotoInfo user = (PhotoInfo)SearchPage.results.get(i);
                  FrameCursor.release(user.thumbnail);
                  user.thumbnail = null;
               } catch (Throwable e) {
               }
            }

            for(int i = visible * 2 + last; i < SearchPage.results.size(); ++i) {
               try {
                  PhotoInfo user = (PhotoInfo)SearchPage.results.get(i);
                  FrameCursor.release(user.thumbnail);
                  user.thumbnail = null;
               } catch (Throwable e) {
               }
            }
         }
      }
   }

   /**
    * Writes one of three forms under "NearByAll". With no background it writes a colour-only
    * record starting with a newline, in the format the constructor parses. Otherwise it writes the
    * custom or built-in file name and stores mode, percent and both colours with writeTheme. A
    * pending skipSave consumes this call instead.
    */
   private static void saveTheme() {
      if (skipSave) {
         skipSave = false;
      } else if (customBackground == null && (backgroundIndex < 0 || backgroundIndex > TT365.backgroundFiles.length - 1)) {
         ThemeStore.saveBackground("NearByAll", "\n" + textColor.getArgb() + "\n" + signatureColor.getArgb() + "\n");
      } else if (customBackground != null) {
         ThemeStore.saveBackground("NearByAll", customBackground);
         ArgbColor[] colors = new ArgbColor[]{textColor, signatureColor};
         ThemeStore.writeTheme("NearByAll", customBackground, brightnessMode, brightnessPercent, colors);
      } else {
         ThemeStore.saveBackground("NearByAll", TT365.backgroundFiles[backgroundIndex]);
         ArgbColor[] colors = new ArgbColor[]{textColor, signatureColor};
         ThemeStore.writeTheme("NearByAll", TT365.backgroundFiles[backgroundIndex], brightnessMode, brightnessPercent, colors);
      }
   }

   /**
    * Recomputes row metrics and contentHeight only when layoutDirty is set. It is called from the
    * constructor and from draw.
    */
   private void updateLayout() {
      if (this.layoutDirty) {
         this.layoutDirty = false;
         // A saved icon size outside the range lineHeight to twice TT365.sizeEm falls back to
         // TT365.sizeEm.
         if (SearchPage.listIconSize < lineHeight || SearchPage.listIconSize > TT365.sizeEm * 2) {
            SearchPage.listIconSize = TT365.sizeEm;
         }

         this.iconSize = SearchPage.listIconSize;
         // Spacing scales with lineHeight, with minimum values. For lineHeight 20: leftMargin 5,
         // iconGap 6, smallGap 4, rowPadding 5 and toolbarHeight 20 + 10 + 8 = 38.
         this.leftMargin = lineHeight / 4;
         if (this.leftMargin < 2) {
            this.leftMargin = 2;
         }

         this.iconGap = lineHeight / 3;
         if (this.iconGap < 5) {
            this.iconGap = 5;
         }

         this.smallGap = lineHeight / 5;
         if (this.smallGap < 2) {
            this.smallGap = 2;
         }

         this.rowPadding = lineHeight / 4;
         if (this.rowPadding < 5) {
            this.rowPadding = 5;
         }

         this.toolbarHeight = lineHeight + lineHeight / 2 + lineHeight * 2 / 5;

         synchronized(SearchPage.results) {
            // Toolbar, plus one row stride per result, plus 4.5 lines below the rows for the
            // "more" button. Ten 60 px rows under a 38 px toolbar with lineHeight 20 give 38 + 600
            // + 90 = 728.
            this.contentHeight = this.toolbarHeight
               + (this.iconSize + this.rowPadding * 2) * SearchPage.results.size()
               + lineHeight * 3
               + lineHeight
               + lineHeight / 2;
         }

         this.iconClip.set(this.bounds);
         this.iconClip.height = this.bounds.height - this.page.bottomBarHeight;
      }
   }

   /**
    * Stops the pending redraw. Nulling the timer lets scheduleRedraw arm a new one.
    */
   private void cancelRefresh() {
      try {
         if (this.redrawTimer != null) {
            this.redrawTimer.cancel();
         }
      } catch (Throwable e) {
      }

      this.redrawTask = null;
      this.redrawTimer = null;
   }

   /**
    * Stops a pending long-press timer. It is called when a scroll starts and on every release, and
    * nulling it lets the next press schedule again.
    */
   private void cancelLongPress() {
      try {
         if (this.longPressTimer != null) {
            this.longPressTimer.cancel();
         }
      } catch (Throwable e) {
      }

      this.longPressTask = null;
      this.longPressTimer = null;
   }

   /**
    * Closes only the sound and icon submenus, leaving the settings and user menus open.
    */
   private static void hideSubMenus() {
      if (soundMenu != null && soundMenu.dragging) {
         soundMenu.focusedRow = -1;
         soundMenu.dragging = false;
      }

      if (iconMenu != null && iconMenu.dragging) {
         iconMenu.focusedRow = -1;
         iconMenu.dragging = false;
      }
   }

   @Override
   public final void onDismiss() {
      if (percentMenu.dragging) {
         percentMenu.dragging = false;
      }
   }

   @Override
   public final void layoutTopBox() {
   }

   @Override
   public final void setValue(int value) {
      ArgbColor color = new ArgbColor(value, false);
      if (colorTarget == 0) {
         textColor = color;
      } else {
         signatureColor = color;
      }

      TT365.mainView.isReady2();
      skipSave = false;
      saveTheme();
   }

   @Override
   public final void setSize(int x, int y) {
      try {
         this.touchDown = true;
         this.touchDownTime = System.currentTimeMillis();
         this.longPressFired = false;
         // While text input is active, a press commits the input field's text as selectedUser's
         // display name and stores it with ShowNameStore. tick does the same.
         if (TT365.inputState > 0) {
            String text = TT365.inputField.getText().toString();
            if (text == null) {
               text = "";
            }

            selectedUser.path = text;
            TreeNode node = new TreeNode();
            node.level = 1;
            node.name = selectedUser.name;
            node.id = selectedUser.photoId;
            ShowNameStore.saveShowName(node, text);
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
            TT365.mainView.isReady2();
         } else if (this.backgroundButton.containsPoint(x, y)) {
            // disabled marks the button as held. setScroll acts on whichever button is held, and
            // only if the release is still inside it.
            this.backgroundButton.disabled = true;
            this.backgroundButton.drawToSurface();
         } else if (this.filterButton.containsPoint(x, y)) {
            this.filterButton.disabled = true;
            this.filterButton.drawToSurface();
         } else if (this.refreshButton.containsPoint(x, y)) {
            this.refreshButton.disabled = true;
            this.refreshButton.drawToSurface();
         } else if (this.settingsButton.containsPoint(x, y)) {
            this.settingsButton.disabled = true;
            this.settingsButton.drawToSurface();
         } else if (!this.page.allLoaded && this.moreButton.enabled && this.moreButton.containsPoint(x, y)) {
            this.moreButton.disabled = true;
            this.moreButton.drawToSurface();
         } else if (soundMenu != null && soundMenu.dragging && soundMenu.contains(x, y)) {
            soundMenu.onTouchDown(x, y);
         } else if (iconMenu != null && iconMenu.dragging && iconMenu.contains(x, y)) {
            iconMenu.onTouchDown(x, y);
         } else if (percentMenu != null && percentMenu.dragging && percentMenu.contains(x, y)) {
            percentMenu.onTouchDown(x, y);
         } else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.contains(x, y)) {
            brightnessPopup.onTouchDown(x, y);
         } else if (settingsMenu != null && settingsMenu.dragging && settingsMenu.contains(x, y)) {
            settingsMenu.onTouchDown(x, y);
         } else if (userMenu != null && userMenu.dragging && userMenu.contains(x, y)) {
            userMenu.onTouchDown(x, y);
         } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.contains(x, y)) {
            backgroundMenu.onTouchDown(x, y);
         } else if (closeMenus()) {
            this.menuClosed = true;
            TT365.mainView.isReady2();
         } else {
            this.lastX = x;
            this.lastY = y;
            this.scrolling = false;
            this.pressed = false;
            synchronized(SearchPage.results) {
               // Hit-tests rows in list order and takes the first row whose hit area holds the
               // point.
               for(int i = 0; i < SearchPage.results.size(); ++i) {
                  PhotoInfo user = (PhotoInfo)SearchPage.results.get(i);
                  if (user.extras.contains(x, y)) {
                     this.pressedUser = user;
                     break;
                  }
               }
            }

            if (this.pressedUser != null) {
               this.touchX = x;
               this.touchY = y;
               this.drawToSurface();
            }

            // Hands the gesture to TT365.scroller. Event type 0 is posted on press, 1 on
            // move and 2 on release.
            this.scrollerAttached = TT365.scroller.beginSession(this);
            this.pressed = true;
            TT365.scroller.setAxis(2);
            this.pressTime = System.currentTimeMillis();
            Layout event = new Layout();
            event.flags = 0;
            event.left = x;
            event.top = y;
            event.index = 0;
            TT365.scroller.addPoint(event);
            // A long-press timer is armed only when a row was pressed. It fires after 1000 ms
            // unless a scroll or the release cancels it first.
            if (this.pressedUser != null && !this.destroyed && this.longPressTimer == null) {
               this.longPressTimer = new Timer();
               this.longPressTask = new RefreshTask(this);
               this.longPressTimer.schedule(this.longPressTask, 1000L);
            }
         }
      } catch (Throwable e) {
      }
   }

   @Override
   public final void setBounds4(int x, int y, int width, int height) {
      if (this.bounds.left != x || this.bounds.top != y || this.bounds.width != width || this.bounds.height != height) {
         this.bounds.left = x;
         this.bounds.top = y;
         this.bounds.width = width;
         this.bounds.height = height;
         this.layoutDirty = true;
      }
   }

   @Override
   public final void onItemClick(int index, String label, Object source) {
      if (source == settingsMenu) {
         hideSubMenus();
      } else if (source == userMenu) {
         hideSubMenus();
         if (settingsMenu != null && settingsMenu.dragging) {
            settingsMenu.focusedRow = -1;
            settingsMenu.dragging = false;
         }
      }

      if (label.equals("设置")) {
         // Anchors the settings submenu at the user menu's last row, where "设置" sits, half the
         // menu's width in from its left edge.
         int menuX = userMenu.bounds.left + userMenu.bounds.width / 2 - 5;
         int menuY = userMenu.bounds.top + 3 + (userMenu.labels.length - 1) * userMenu.getRowHeight() + userMenu.getRowHeight() / 2;
         userMenu.focusedRow = index;
         int rowHeight = lineHeight + lineHeight;
         settingsMenu.setRowHeight(rowHeight);
         int menuHeight = rowHeight * settingsMenu.labels.length + 5;
         int menuWidth = 95;
         Paint measure = paintBelow1;

         for(int i = 0; i < settingsMenu.labels.length; ++i) {
            int labelWidth = lineHeight * 2 + (int)measure.measureText(settingsMenu.labels[i]);
            if (menuWidth < labelWidth) {
               menuWidth = labelWidth;
            }
         }

         // A positive stored value means chat history is saved for this user. It ticks the
         // checkbox in row 0.
         byte saveChat = ChatHistoryStore.readChatHistory(selectedUser.photoId, false);
         selectedUser.priority = saveChat;
         if (saveChat > 0) {
            settingsMenu.checked[0] = true;
         } else {
            settingsMenu.checked[0] = false;
         }

         this.placeMenu(settingsMenu, menuX, menuY - menuHeight / 5, menuWidth, menuHeight);
         settingsMenu.dragging = true;
         TT365.mainView.isReady2();
         return;
      }

      if (label.equals("消息声音")) {
         // Anchors the sound submenu at row 2 of the settings menu.
         int menuX = settingsMenu.bounds.left + settingsMenu.bounds.width - 15;
         int menuY = settingsMenu.bounds.top + 3 + settingsMenu.getRowHeight() * 2 + settingsMenu.getRowHeight() / 2;
         settingsMenu.focusedRow = index;
         ChatHistory.loadSaySound(selectedUser.name, selectedUser.photoId, selectedUser);
         boolean[] checked = new boolean[soundMenu.labels.length];

         for(int i = 0; i < checked.length; ++i) {
            checked[i] = false;
         }

         // A stored sound outside the menu's range shows row 1 as the checked sound.
         if (selectedUser.syncState >= 0 && selectedUser.syncState < checked.length) {
            checked[selectedUser.syncState] = true;
         } else {
            checked[1] = true;
         }

         soundMenu.checked = checked;
         int rowHeight = lineHeight + lineHeight;
         soundMenu.setRowHeight(rowHeight);
         int menuHeight = rowHeight * soundMenu.labels.length + 5;
         int menuWidth = 80;
         Paint measure = paintBelow1;

         for(int i = 0; i < soundMenu.labels.length; ++i) {
            int labelWidth = lineHeight * 2 + (int)measure.measureText(soundMenu.labels[i]);
            if (menuWidth < labelWidth) {
               menuWidth = labelWidth;
            }
         }

         this.placeMenu(soundMenu, menuX, menuY - menuHeight / 5, menuWidth, menuHeight);
         soundMenu.dragging = true;
         TT365.mainView.isReady2();
         return;
      }

      if (label.equals("消息图标")) {
         int menuX = settingsMenu.bounds.left + settingsMenu.bounds.width - 15;
         // Anchors the icon submenu at row 1 of the settings menu.
         int menuY = settingsMenu.bounds.top + 3 + settingsMenu.getRowHeight() + settingsMenu.getRowHeight() / 2;
         settingsMenu.focusedRow = index;
         int rowHeight = lineHeight + lineHeight;
         iconMenu.setRowHeight(rowHeight);
         int menuHeight = rowHeight * iconMenu.labels.length + 5;
         int menuWidth = 90;
         Paint measure = paintBelow1;

         for(int i = 0; i < iconMenu.labels.length; ++i) {
            int labelWidth = lineHeight * 2 + (int)measure.measureText(iconMenu.labels[i]);
            if (menuWidth < labelWidth) {
               menuWidth = labelWidth;
            }
         }

         for(int i = 0; i < iconMenu.checked.length; ++i) {
            iconMenu.checked[i] = false;
         }

         selectedUser.uploadState = MsgIconFile.readMsgIconType(selectedUser.name);
         selectedUser.retries = MsgIconFile.readMsgIconCover(selectedUser.name);
         // Valid types are 0 to 2, because the last row is the cover toggle. Anything else becomes
         // 2, and type 0 combined with the cover flag is also shown as 2.
         if (selectedUser.uploadState < 0 || selectedUser.uploadState >= iconMenu.checked.length - 1) {
            selectedUser.uploadState = 2;
         }

         if (selectedUser.uploadState == 0 && selectedUser.retries > 0) {
            selectedUser.uploadState = 2;
         }

         byte iconType = selectedUser.uploadState;
         iconMenu.checked[iconType] = true;
         if (selectedUser.retries > 0) {
            iconMenu.checked[iconMenu.checked.length - 1] = true;
         }

         this.placeMenu(iconMenu, menuX, menuY - menuHeight / 5, menuWidth, menuHeight);
         iconMenu.dragging = true;
         TT365.mainView.isReady2();
         return;
      }

      if (source == backgroundMenu) {
         // Every background row first closes all menus. The brightness row reopens the background
         // menu together with the popup.
         closeMenus();
         if (index < 0) {
            TT365.mainView.isReady2();
         } else if (index == 0) {
            customBackground = null;
            backgroundIndex = -1;
            textColor = new ArgbColor(0, false);
            signatureColor = new ArgbColor(ArgbColor.PALETTE_22, true);
            brightnessMode = 0;
            brightnessPercent = 0;
            brightnessPopup.selectedIndex = 0;
            brightnessPopup.brightness = 0;
            brightnessPopup.contrast = 0;
            backgroundMenu.hoverRow = index;
            skipSave = false;
            backgroundDirty = true;
            backgroundMenu.itemColors[backgroundMenu.itemColors.length - 3] = textColor;
            backgroundMenu.itemColors[backgroundMenu.itemColors.length - 2] = signatureColor;
            if (brightnessPopup.pressed) {
               brightnessPopup.pressed = false;
            }

            TT365.mainView.isReady2();
         } else if (index < TT365.backgroundNames.length + 1) {
            customBackground = null;
            backgroundIndex = index - 1;
            brightnessPopup.selectedIndex = 0;
            brightnessPopup.brightness = 0;
            brightnessPopup.contrast = 0;
            int[] theme = ThemeStore.readTheme("NearByAll", TT365.backgroundFiles[backgroundIndex]);
            if (theme == null || theme.length < 4) {
               theme = ThemeStore.getThemeColors(backgroundIndex);
            }

            if (theme != null && theme.length > 3) {
               brightnessMode = theme[0];
               brightnessPercent = theme[1];
               textColor = new ArgbColor(theme[2], false);
               signatureColor = new ArgbColor(theme[3], false);
               backgroundMenu.itemColors[backgroundMenu.itemColors.length - 3] = textColor;
               backgroundMenu.itemColors[backgroundMenu.itemColors.length - 2] = signatureColor;
               // A non-positive percent turns the mode off. The popup selection mirrors the mode:
               // 1 selects brightness and -1 selects contrast.
               if (brightnessPercent <= 0) {
                  brightnessMode = 0;
               }

               if (brightnessMode == 1) {
                  brightnessPopup.selectedIndex = 1;
                  brightnessPopup.brightness = brightnessPercent;
               } else if (brightnessMode == -1) {
                  brightnessPopup.selectedIndex = 2;
                  brightnessPopup.contrast = brightnessPercent;
               }
            } else if (index < 4) {
               brightnessMode = 0;
               brightnessPercent = 0;
            } else {
               brightnessMode = -1;
               brightnessPercent = 50;
            }

            skipSave = false;
            backgroundDirty = true;
            backgroundMenu.hoverRow = index;
            TT365.mainView.isReady2();
         } else if (index == TT365.backgroundNames.length + 1) {
            // Starts a file pick with this panel as the FileCallback. onFileReady handles the
            // returned file.
            TT365View.startTreeGen((FileCallback)this);
         } else if (index == TT365.backgroundNames.length + 2) {
            // The brightness popup is offered only once a background is chosen. With the plain
            // white background a dialog is shown instead.
            if (customBackground != null || backgroundIndex != -1) {
               int rowHeight = lineHeight + lineHeight * 2 / 3;
               brightnessPopup.rowHeight = rowHeight;
               int popupHeight = rowHeight * brightnessPopup.labels.length + 10;
               Paint measure = paintBelow1;
               int popupWidth = 120;

               for(int i = 0; i < brightnessPopup.labels.length; ++i) {
                  int labelWidth = lineHeight * 2 + lineHeight / 2 + (int)measure.measureText(brightnessPopup.labels[i]);
                  if (popupWidth < labelWidth) {
                     popupWidth = labelWidth;
                  }
               }

               // The popup opens to the right of the background menu at the clicked row and is
               // kept inside the panel. If it is taller than the panel, its top is pinned to the
               // panel top and its height cut to fit.
               int popupX = backgroundMenu.bounds.left + backgroundMenu.bounds.width;
               int popupY = backgroundMenu.bounds.top + 3 + backgroundMenu.getRowHeight() * index + backgroundMenu.getRowHeight() / 2 - popupHeight / 2;
               if (popupX + popupWidth > this.bounds.left + this.bounds.width) {
                  popupX = this.bounds.left + this.bounds.width - popupWidth;
               }

               if (popupX < this.bounds.left) {
                  popupX = this.bounds.left;
               }

               int popupTop = popupY - popupHeight / 5;
               if (popupTop < this.bounds.top) {
                  popupTop = this.bounds.top;
               }

               if (popupTop + popupHeight > this.bounds.top + this.bounds.height) {
                  popupTop = this.bounds.top + this.bounds.height - popupHeight;
               }

               if (popupTop < this.bounds.top) {
                  popupTop = this.bounds.top;
                  popupHeight = this.bounds.top + this.bounds.height - popupTop;
               }

               brightnessPopup.selectedIndex = 0;
               brightnessPopup.brightness = 0;
               brightnessPopup.contrast = 0;
               if (brightnessPercent <= 0) {
                  brightnessMode = 0;
               }

               if (brightnessMode == 1) {
                  brightnessPopup.selectedIndex = 1;
                  brightnessPopup.brightness = brightnessPercent;
               } else if (brightnessMode == -1) {
                  brightnessPopup.selectedIndex = 2;
                  brightnessPopup.contrast = brightnessPercent;
               }

               brightnessPopup.setBounds(popupX, popupTop, popupWidth, popupHeight);
               brightnessPopup.pressed = true;
               // Reopens the background menu, which was closed above, so it stays visible behind
               // the popup.
               backgroundMenu.dragging = true;
               TT365.mainView.isReady2();
               return;
            }

            TT365.mainView.showDialog("未选定背景图片，不需要进行亮度调整！", 0, null);
         } else if (index != TT365.backgroundNames.length + 3 && index != TT365.backgroundNames.length + 4) {
            closeMenus();
            TT365.mainView.isReady2();
         } else {
            // The two colour rows record which colour to edit and register this panel as
            // TT365View.colorSource. The result comes back through getValue and setValue.
            if (index == TT365.backgroundNames.length + 3) {
               colorTarget = 0;
            } else {
               colorTarget = 1;
            }

            TT365View.colorSource = this;
            backgroundMenu.dragging = false;
            TT365.mainView.isReady2();
            TT365.mainView.log("TT_ColorPDia");
         }
      } else if (label.equals("资料")) {
         // Reuses the profile view that ChatManager holds for this name, and builds and registers
         // a new one only when none exists or it was destroyed.
         closeMenus();
         TreeNode node = new TreeNode();
         node.name = selectedUser.name;
         node.id = selectedUser.photoId;
         node.history = new ChatHistory();
         node.history.status = selectedUser.kind; // the row's sex, which the profile shows
         node.signature = selectedUser.detail;
         this.page.profileEditor = ChatManager.getGroupInfo(node.name);
         if (this.page.profileEditor == null || this.page.profileEditor.destroyed) {
            SaveData info = ChatManager.getPeerInfo(node.name);
            this.page.profileEditor = new ProfileEditor(node, info, true, this.page, this.windowId);
            this.page.profileEditor.setBounds4(this.page.bounds.left, this.page.bounds.top, this.page.bounds.width, this.page.bounds.height);
            ChatManager.putGroupInfo(node.name, this.page.profileEditor);
         }

         this.page.profileEditor.loadProfile();
      } else if (label.equals("微博")) {
         // A new WeiboPage is built on every selection and registered with ChatManager under the
         // user's name.
         closeMenus();
         TreeNode node = new TreeNode();
         node.name = selectedUser.name;
         node.id = selectedUser.photoId;
         node.history = new ChatHistory();
         node.signature = selectedUser.detail;
         com.tt365.blacklist.data.TreeNode query = new com.tt365.blacklist.data.TreeNode();
         query.title = node.name;
         this.page.weiboPage = new WeiboPage(node.name, node.id, query, 0, this.page, this.windowId);
         this.page.weiboPage.setBounds4(this.page.bounds.left, this.page.bounds.top, this.page.bounds.width, this.page.bounds.height);
         ChatManager.putContact(node.name, this.page.weiboPage);
         this.page.weiboPage.load();
      } else if (label.equals("相册")) {
         // Reuses the album view that ChatManager holds for this name unless it is missing or
         // closed.
         closeMenus();
         TreeNode node = new TreeNode();
         node.name = selectedUser.name;
         node.id = selectedUser.photoId;
         node.history = new ChatHistory();
         node.signature = selectedUser.detail;
         this.page.photoAlbum = ChatManager.getProfile(node.name);
         if (this.page.photoAlbum == null || this.page.photoAlbum.closed) {
            this.page.photoAlbum = new PhotoAlbumView(node.name, node.id, true, this.page, this.windowId);
            this.page.photoAlbum.setBounds4(this.page.bounds.left, this.page.bounds.top, this.page.bounds.width, this.page.bounds.height);
            ChatManager.putProfile(node.name, this.page.photoAlbum);
         }

         this.page.photoAlbum.loadList();
      } else if (label.equals("打开聊天窗口")) {
         closeMenus();
         SearchPage.openChat(selectedUser);
      } else if (label.equals("关注")) {
         // Follow and block are posted as "TT_AskDia2" events with "NB_GZ:" or "NB_Del:" followed
         // by photoId and name joined by "-".
         closeMenus();
         TT365.mainView.isReady2();
         TT365.mainView.postEvent("TT_AskDia2", "NB_GZ:" + selectedUser.photoId + "-" + selectedUser.name);
      } else if (label.equals("拉黑")) {
         closeMenus();
         TT365.mainView.isReady2();
         TT365.mainView.postEvent("TT_AskDia2", "NB_Del:" + selectedUser.photoId + "-" + selectedUser.name);
      } else if (label.equals("加为TT好友")) {
         closeMenus();
         TT365.mainView.isReady2();
         // Adding a friend goes ahead only for a selected user whose dirty flag is clear. "x"
         // stands in when there is no current user.
         if (selectedUser != null && !selectedUser.dirty) {
            TreeNode me = TT365.getCurrentUser();
            String myName = me != null ? me.name : "x";
            TT365View.pendingFriendName = selectedUser.name;
            TT365View.pendingMessage = myName;
            TT365.mainView.log("TT_AddFriend");
         }
      } else if (label.equals("修改显示名")) {
         // Registers this panel as the keyboard callback. The entered text is committed on the
         // next press in setSize or in tick, whenever TT365.inputState is positive.
         closeMenus();
         TT365.mainView.isReady2();
         TT365.keyboardCallback = this;
         TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.friendAlias);
         TT365.mainView.release();
      } else if (source == soundMenu) {
         soundMenu.dragging = false;
         // Picking the same sound again neither replays nor saves it. The list is redrawn in
         // either case.
         if (index == soundMenu.labels.length - 1) {
            // last entry records a custom sound
            closeMenus();

            try {
               TreeNode node = new TreeNode();
               node.name = selectedUser.name;
               node.history = new ChatHistory();
               VoiceRecordPage recordPage = new VoiceRecordPage(selectedUser.name, node.history, chatType);
               recordPage.setBounds(0, 0, screenWidth, screenHeight);
               TT365View.setOverlay(recordPage, true);
            } catch (Throwable e) {
            }
         } else {
            if (selectedUser.syncState != index) {
               selectedUser.syncState = (byte)index;
               ChatHistory.playSoundEffect(index, false);
               ChatHistory.saveSaySoundId(selectedUser.name, selectedUser.photoId, selectedUser, index);
            }

            this.drawToSurface();
         }
      } else if (source == settingsMenu) {
         // Toggles the checkbox and stores 1 for saving or 0 for not saving.
         if (label.equals("聊天保存")) {
            settingsMenu.checked[0] = !settingsMenu.checked[0];
            byte saveChat = 1;
            if (!settingsMenu.checked[0]) {
               saveChat = 0;
            }

            selectedUser.priority = saveChat;
            ChatHistoryStore.writeChatHistory(selectedUser.photoId, saveChat, false);
            TT365.mainView.isReady2();
         }
      } else if (source == iconMenu) {
         // "无图标" clears both the type and the cover flag. "图标优先" toggles the cover flag, and
         // turning it on while the type is 0 switches the type to 2. The other two rows set the
         // type only.
         byte oldType = selectedUser.uploadState;
         byte oldCover = selectedUser.retries;
         if (label.equals("无图标")) {
            selectedUser.uploadState = 0;
            selectedUser.retries = 0;
            iconMenu.checked[3] = false;
         } else if (label.equals("有图标")) {
            selectedUser.uploadState = 1;
         } else if (label.equals("图标闪烁")) {
            selectedUser.uploadState = 2;
         } else if (label.equals("图标优先")) {
            iconMenu.checked[3] = !iconMenu.checked[3];
            if (iconMenu.checked[3]) {
               selectedUser.retries = 1;
               if (selectedUser.uploadState == 0) {
                  selectedUser.uploadState = 2;
               }
            } else {
               selectedUser.retries = 0;
            }
         }

         // On a type change, the exclusive rows are re-ticked and the type is stored. The cover
         // flag is stored only when it changed, and the view is refreshed if either was written.
         boolean typeChanged = false;
         if (oldType != selectedUser.uploadState) {
            for(int i = 0; i < iconMenu.checked.length - 1; ++i) {
               iconMenu.checked[i] = false;
            }

            iconMenu.checked[selectedUser.uploadState] = true;
            MsgIconFile.writeMsgIconType(selectedUser.name, selectedUser.uploadState);
            typeChanged = true;
         }

         boolean changed = true;
         if (oldCover != selectedUser.retries) {
            MsgIconFile.writeMsgIconCover(selectedUser.name, selectedUser.retries);
         } else {
            changed = typeChanged;
         }

         if (changed) {
            TT365.mainView.isReady2();
         }
      } else if (source == percentMenu) {
         // Applies (index + 1) * 2 percent to brightness or contrast, depending on which option
         // the popup has selected.
         if (brightnessPopup.selectedIndex == 1) {
            brightnessPopup.setBrightness((index + 1) * 2);
         } else if (brightnessPopup.selectedIndex == 2) {
            brightnessPopup.setContrast((index + 1) * 2);
         }

         percentMenu.dragging = false;
         TT365.mainView.isReady2();
      }
   }

   @Override
   public final void draw(Canvas canvas) {
      try {
         this.cancelRefresh();
         if (this.piecePool != null) {
            try {
               for(int i = 0; i < this.piecePool.size; ++i) {
                  Piece piece = ViewPool.get(this.piecePool, i);
                  if (piece != null) {
                     piece.active = false;
                  }
               }
            } catch (Throwable e) {
            }
         }

         this.pieceCount = 0;
         if (this.layoutDirty) {
            this.updateLayout();
         }

         // On reload the old bitmap is recycled first. The new one comes from the app assets for a
         // built-in choice, or from TT365.backgroundDir for a custom file. Each reload also saves
         // the theme.
         if (backgroundImage == null || backgroundDirty) {
            if (!this.destroyed) {
               backgroundDirty = false;
               BitmapHolder.recycle(backgroundImage);
               backgroundImage = null;
               if (customBackground == null) {
                  if (backgroundIndex >= 0 && backgroundIndex <= TT365.backgroundFiles.length - 1) {
                     backgroundImage = new BitmapHolder();
                     BitmapHolder.loadFromAssets(
                        backgroundImage, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.backgroundFiles[backgroundIndex], 1
                     );
                  }
               } else {
                  File file = new File(TT365.backgroundDir, customBackground);
                  if (file.exists()) {
                     backgroundImage = new BitmapHolder();
                     BitmapHolder.loadFromFile(backgroundImage, file, 1);
                  }
               }

               if (backgroundImage != null && backgroundImage.bitmap == null) {
                  BitmapHolder.recycle(backgroundImage);
                  backgroundImage = null;
               }

               saveTheme();
            }

            if (backgroundImage != null) {
               TT365.mainView.stage = 0;
            }
         }

         canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
         this.drawList(canvas);
         if (userMenu != null && userMenu.dragging) {
            userMenu.draw(canvas);
         }

         if (settingsMenu != null && settingsMenu.dragging) {
            settingsMenu.draw(canvas);
         }

         if (soundMenu != null && soundMenu.dragging) {
            soundMenu.draw(canvas);
         }

         if (iconMenu != null && iconMenu.dragging) {
            iconMenu.draw(canvas);
         }

         if (backgroundMenu != null && backgroundMenu.dragging) {
            backgroundMenu.draw(canvas);
         }

         if (brightnessPopup != null && brightnessPopup.pressed) {
            brightnessPopup.draw(canvas);
         }

         if (percentMenu != null && percentMenu.dragging) {
            percentMenu.draw(canvas);
         }

         if (this.pieceCount > 0) {
            this.scheduleRedraw();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   @Override
   public final void onItemAction(Layout event, int unused) {
      int delta = event.height;
      if (delta != 0) {
         int newScroll = delta + this.scrollY;
         if (newScroll > 0) {
            newScroll = 0;
         } else if (this.bounds.height - newScroll > this.contentHeight) {
            newScroll = this.bounds.height - this.contentHeight;
         }

         if (this.scrollY != newScroll) {
            this.scrollY = newScroll;
            this.drawToSurface();
         }
      }
   }

   @Override
   public final void onFileReady(String name, File file) {
      if (file.exists()) {
         File target = new File(TT365.backgroundDir, name);
         File dest;
         if (target.exists()) {
            // pick a free "<name>_<n>.<ext>" file name
            try {
               // Splits at the first dot and numbers from 2 upward until a free name is found. If
               // "sky.jpg" is taken, "sky_2.jpg" is tried, then "sky_3.jpg"; "a.b.jpg" yields
               // "a_2.b.jpg".
               int dot = name.indexOf(".");
               String extension;
               String base;
               if (dot != -1) {
                  extension = name.substring(dot + 1);
                  base = name.substring(0, dot);
               } else {
                  extension = "";
                  base = name;
               }

               int number = 2;
               String candidate;
               while (true) {
                  candidate = new StringBuilder(String.valueOf(base)).append("_").append(number).toString();
                  if (!extension.equals("")) {
                     candidate = new StringBuilder(String.valueOf(candidate)).append(".").append(extension).toString();
                  }

                  dest = new File(TT365.backgroundDir, candidate);
                  if (!dest.exists()) {
                     break;
                  }

                  ++number;
               }

               name = candidate;
            } catch (Throwable e) {
               dest = target;
            }
         } else {
            dest = target;
         }

         try {
            dest.createNewFile();
            FileUtil.copyFile(file, dest);
         } catch (Throwable e) {
            e.printStackTrace();
            return;
         }

         try {
            file.delete();
         } catch (Throwable e) {
         }

         customBackground = name;
         brightnessMode = 0;
         brightnessPercent = 0;
         skipSave = false;
         backgroundDirty = true;
         if (backgroundMenu != null && backgroundMenu.hoverRow != TT365.backgroundNames.length + 1) {
            backgroundMenu.hoverRow = TT365.backgroundNames.length + 1;
         }

         if (brightnessPopup != null && brightnessPopup.pressed) {
            brightnessPopup.pressed = false;
         }

         TT365.mainView.stage = 0;
         TT365.mainView.isReady2();
      }
   }

   @Override
   public final void setVisible(boolean visible) {
   }

   @Override
   public final void tick() {
      boolean changed = false;
      if (TT365.inputState > 0) {
         String text = TT365.inputField.getText().toString();
         if (text == null) {
            text = "";
         }

         selectedUser.path = text;
         TreeNode node = new TreeNode();
         node.level = 1;
         node.name = selectedUser.name;
         node.id = selectedUser.photoId;
         ShowNameStore.saveShowName(node, text);
         TT365.keyboardCallback = null;
         TT365.mainView.postEvent("TT_InputE", "N");
         changed = true;
      }

      if (changed) {
         TT365.mainView.isReady2();
      }
   }

   @Override
   public final void setPosition(int x, int y) {
      try {
         if (!this.backgroundButton.disabled
            && !this.filterButton.disabled
            && !this.refreshButton.disabled
            && !this.settingsButton.disabled
            && !this.moreButton.disabled
            && !this.menuClosed) {
            if (soundMenu != null && soundMenu.dragging && soundMenu.touching) {
               soundMenu.onDrag(x, y);
            } else if (iconMenu != null && iconMenu.dragging && iconMenu.touching) {
               iconMenu.onDrag(x, y);
            } else if (percentMenu != null && percentMenu.dragging && percentMenu.touching) {
               percentMenu.onDrag(x, y);
            } else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.dragging) {
               BrightnessPopup.warmUp();
            } else if (settingsMenu != null && settingsMenu.dragging && settingsMenu.touching) {
               settingsMenu.onDrag(x, y);
            } else if (userMenu != null && userMenu.dragging && userMenu.touching) {
               userMenu.onDrag(x, y);
            } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
               backgroundMenu.onDrag(x, y);
            } else if (this.contentHeight > this.bounds.height && this.pressed) {
               if (!this.scrolling) {
                  // scrolling starts only after a vertical move of one line
                  int dy = y > this.lastY ? y - this.lastY : this.lastY - y;
                  if (dy < lineHeight) {
                     return;
                  }

                  this.cancelLongPress();
                  this.scrolling = true;
               }

               this.lastX = x;
               this.lastY = y;
               Layout event = new Layout();
               event.flags = 1;
               event.left = x;
               event.top = y;
               // Move points carry the milliseconds since the press, in the index field.
               event.index = (int)(System.currentTimeMillis() - this.pressTime);
               TT365.scroller.addPoint(event);
               this.scrollerAttached = false;
            }
         }
      } catch (Throwable e) {
      }
   }

   @Override
   public final void setEnabled(boolean enabled) {
   }

   /**
    * Arms a one-shot 80 ms redraw. A destroyed panel or an already pending timer prevents a second
    * one, and draw cancels it on entry.
    */
   public final void scheduleRedraw() {
      if (!this.destroyed && this.redrawTimer == null) {
         this.redrawTimer = new Timer();
         this.redrawTask = new CheckPendingTask(this);
         this.redrawTimer.schedule(this.redrawTask, 80L);
      }
   }

   @Override
   public final void setScroll(int x, int y) {
      try {
         this.touchDown = false;
         this.cancelLongPress();
         if (this.backgroundButton.disabled) {
            this.backgroundButton.disabled = false;
            this.backgroundButton.drawToSurface();
            if (this.backgroundButton.containsPoint(x, y)) {
               int menuY = this.bounds.top + this.toolbarHeight + 1;
               closeMenus();
               // The same index as the constructor's text-colour row, n + 3. The signature colour
               // row follows it.
               int colorRow = TT365.backgroundNames.length + 1 + 1 + 1;
               backgroundMenu.itemColors[colorRow] = textColor;
               backgroundMenu.itemColors[colorRow + 1] = signatureColor;
               if (customBackground != null) {
                  backgroundMenu.hoverRow = TT365.backgroundNames.length + 1;
               } else {
                  backgroundMenu.hoverRow = backgroundIndex + 1;
               }

               if (backgroundMenu.hoverRow < 0) {
                  backgroundMenu.hoverRow = 0;
               }

               int rowHeight = lineHeight + lineHeight;
               backgroundMenu.setRowHeight(rowHeight);
               int menuHeight = rowHeight * backgroundMenu.labels.length + 5;
               int menuWidth = 130;
               Paint measure = paintBelow1;

               for(int i = 0; i < backgroundMenu.labels.length; ++i) {
                  // This menu pads labels by three lines, one more than the other menus, and opens
                  // just under the toolbar.
                  int labelWidth = lineHeight * 3 + (int)measure.measureText(backgroundMenu.labels[i]);
                  if (menuWidth < labelWidth) {
                     menuWidth = labelWidth;
                  }
               }

               int menuX = screenWidth - x - menuWidth < 70 ? screenWidth - menuWidth - 70 : x;
               this.placeMenu(backgroundMenu, menuX, menuY - menuHeight / 5, menuWidth, menuHeight);
               backgroundMenu.dragging = true;
               TT365.mainView.isReady2();
               return;
            }
         } else if (this.filterButton.disabled) {
            this.filterButton.disabled = false;
            this.filterButton.drawToSurface();
            if (this.filterButton.containsPoint(x, y)) {
               this.page.showFilter(false);
               TT365.mainView.isReady2();
            }
         } else if (this.refreshButton.disabled) {
            this.refreshButton.disabled = false;
            this.refreshButton.drawToSurface();
            if (this.refreshButton.containsPoint(x, y)) {
               SearchPage.showEmptyHint = true;
               this.page.clearResults();
               TT365.mainView.isReady2();
               this.page.startSearch();
            }
         } else if (this.settingsButton.disabled) {
            this.settingsButton.disabled = false;
            this.settingsButton.drawToSurface();
            if (this.settingsButton.containsPoint(x, y)) {
               TT365.iconSizeTarget = 2;
               TT365.mainView.log("TT_IconWH");
            }
         } else if (!this.page.allLoaded && this.moreButton.disabled && this.moreButton.enabled) {
            this.moreButton.disabled = false;
            this.moreButton.drawToSurface();
            if (this.moreButton.containsPoint(x, y)) {
               // The "more" button stays disabled after one use, and the next page request starts
               // at the current result count. With 45 results and pageSize 20, pageCount becomes
               // 45 / 20 + 1 = 3.
               this.moreButton.enabled = false;
               if (!this.page.allLoaded) {
                  SearchPage.showEmptyHint = true;
                  synchronized(SearchPage.results) {
                     int size = SearchPage.results.size();
                     this.page.insertStart = size;
                     this.page.pageCount = size / this.page.pageSize;
                     ++this.page.pageCount;
                  }

                  this.page.maxPages = this.page.pageCount;
                  this.page.searchLimit = this.page.pageSize;
                  this.page.sendSearch(this.page.pageSize);
               }

               TT365.mainView.isReady2();
            }
         } else if (this.menuClosed) {
            this.menuClosed = false;
         } else if (soundMenu != null && soundMenu.dragging && soundMenu.touching) {
            soundMenu.onRelease(x, y);
         } else if (iconMenu != null && iconMenu.dragging && iconMenu.touching) {
            iconMenu.onRelease(x, y);
         } else if (percentMenu != null && percentMenu.dragging && percentMenu.touching) {
            percentMenu.onRelease(x, y);
         } else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.dragging) {
            brightnessPopup.onTouchUp(x, y);
         } else if (settingsMenu != null && settingsMenu.dragging && settingsMenu.touching) {
            settingsMenu.onRelease(x, y);
         } else if (userMenu != null && userMenu.dragging && userMenu.touching) {
            userMenu.onRelease(x, y);
         } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
            backgroundMenu.onRelease(x, y);
         } else if (this.pressed && this.scrolling) {
            this.pressed = false;
            this.scrolling = false;
            Layout event = new Layout();
            event.flags = 2;
            event.left = x;
            event.top = y;
            event.index = (int)(System.currentTimeMillis() - this.pressTime);
            TT365.scroller.addPoint(event);
            this.pressedUser = null;
            this.drawToSurface();
         } else {
            this.pressed = false;
            this.scrolling = false;
            if (this.pressedUser != null) {
               // A tap counts only if it is released inside the row that was pressed.
               if (this.pressedUser.extras.contains(x, y)) {
                  // tapping the avatar opens the menu, the rest of the row opens the chat
                  if (x >= this.pressedUser.extras.left
                     && x < this.pressedUser.extras.left + this.iconSize
                     && y >= this.pressedUser.extras.top
                     && y < this.pressedUser.extras.top + this.iconSize) {
                     selectedUser = this.pressedUser;
                     this.showUserMenu(x, y);
                  } else {
                     closeMenus();
                     SearchPage.openChat(this.pressedUser);
                  }
               }

               this.pressedUser = null;
               this.drawToSurface();
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   @Override
   public final int getValue() {
      // Supplies the current colour for the row selected by colorTarget, in the same form that
      // setValue takes back.
      return colorTarget == 0 ? textColor.getArgb() : signatureColor.getArgb();
   }

   @Override
   public final void reset2() {
      this.destroyed = true;
      this.cancelRefresh();
      this.cancelLongPress();
      if (backgroundImage != null) {
         BitmapHolder.recycle(backgroundImage);
         backgroundImage = null;
      }
   }

   @Override
   public final boolean isPlaying() {
      return false;
   }

   @Override
   public final void drawToSurface() {
      try {
         if (TT365.surfaceView != null
            && (TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames)) {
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
               } catch (Throwable e) {
               }

               if (locked) {
                  try {
                     TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                  } catch (Throwable e) {
                  }
               }
            }
         }
      } catch (Throwable e) {
      }
   }

   @Override
   public final boolean isFinished() {
      return false;
   }

   @Override
   public final void onOptionSelected(int mode, int percent) {
      brightnessMode = mode;
      brightnessPercent = percent;
      skipSave = false;
      saveTheme();
      TT365.mainView.stage = 0;
      TT365.mainView.isReady2();
   }

   @Override
   public final boolean isReady() {
      return TT365View.isSelectedListener(this.page) && this.page.activeTab == 0 && !this.page.hasOverlay();
   }

   @Override
   public final void release() {
   }

   @Override
   public final void onValueSelected(int x, int y) {
      int rowHeight = lineHeight + lineHeight;
      percentMenu.setRowHeight(rowHeight);
      int menuHeight = rowHeight * percentMenu.labels.length + 5;
      int menuWidth = 70;
      Paint measure = paintBelow1;

      for(int i = 0; i < percentMenu.labels.length; ++i) {
         int labelWidth = lineHeight * 2 + (int)measure.measureText(percentMenu.labels[i]);
         if (menuWidth < labelWidth) {
            menuWidth = labelWidth;
         }
      }

      int menuX = screenWidth - x - menuWidth <= 0 ? screenWidth - menuWidth - 1 : x;
      this.placeMenu(percentMenu, menuX, y - menuHeight / 5, menuWidth, menuHeight);
      percentMenu.dragging = true;
      TT365.mainView.isReady2();
   }

   @Override
   public final com.tt365.util.Frame getController() {
      return this.bounds;
   }

   /**
    * Counts the app-wide popup menu and a visible dialog layer as open menus too. The dialog layer
    * counts only when TT365.getOpenItemCount() is above 1.
    */
   public final boolean hasOpenMenu() {
      return userMenu != null && userMenu.dragging
         || settingsMenu != null && settingsMenu.dragging
         || soundMenu != null && soundMenu.dragging
         || iconMenu != null && iconMenu.dragging
         || backgroundMenu != null && backgroundMenu.dragging
         || brightnessPopup != null && brightnessPopup.pressed
         || percentMenu != null && percentMenu.dragging
         || TT365.popupMenu != null && TT365.popupMenu.visible
         || TT365.getOpenItemCount() > 1 && TT365.dialogLayer.visible;
   }

   /**
    * Releases every result's thumbnail. drawList reloads them one by one as rows come into view.
    */
   public final void clearImages() {
      try {
         for(int i = 0; i < SearchPage.results.size(); ++i) {
            try {
               PhotoInfo user = (PhotoInfo)SearchPage.results.get(i);
               FrameCursor.release(user.thumbnail);
               user.thumbnail = null;
            } catch (Throwable e) {
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Fires once per press, after at least 1000 ms of holding with TT365.clickState at 0. It opens
    * the user menu at the press point and clears pressedUser, so the release does not also act on
    * the row.
    */
   public final void checkLongPress() {
      if (!this.longPressFired && this.touchDown && TT365.clickState == 0 && System.currentTimeMillis() - this.touchDownTime >= 1000L) {
         this.longPressFired = true;
         if (this.pressedUser != null) {
            selectedUser = this.pressedUser;
            this.showUserMenu(this.touchX, this.touchY);
            this.pressedUser = null;
            this.drawToSurface();
         }
      }
   }
}

/*
 * Draws and drives a game-lobby screen: a scrollable grid of numbered tables with two to four
 * seats each, plus a header, a chat or message area, a player list, and several pop-up menus and
 * overlays. The constructor and the lazy passes layoutCards, initGrid and initInfo fill the
 * rectangles and cell metrics that draw, drawBoard and the hit tests share. Touches arrive as a
 * press (setSize), moves (setPosition) and a release (setScroll); each goes to the first open
 * dialog, panel, overlay or menu before the board. Seat changes come in through setSlot and
 * clearSlot, which edit the cells array under the object lock that drawBoard also takes.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.capture.FrameInfo;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.ChatPanel;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.storage.ChatFontStore;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageException;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;

public final class BoardView extends ChatLayout
        implements FileCallback, ToolbarListener, Refreshable, LayoutPanel, Listener, QiPuListener, MenuListener, ItemClickListener, ListActionListener, TabListener, PanelHost, ScrollListener, PanelListener, Screen, Resettable {
   /**
    * Table images shared by every instance, indexed [slotCount - 2][gameState.level].
    * loadTableImage loads an entry the first time it is needed and later views copy its drawable
    * and sizes, so the image is decoded once per seat count and level for the whole process.
    */
   public static BitmapHolder[][] cachedTiles;
   public static BitmapHolder defaultImage;
   public static BitmapHolder overlayImage;
   /**
    * Values for currentMode. MODE_BOARD sends drawing and touches to activeDialog (the help text),
    * MODE_DRAG to activePopup (the settings menu), and STATE_IDLE, set when either closes in
    * isFinished or release, lets the board and panels handle them.
    */
   public static int STATE_IDLE;
   public static int MODE_BOARD;
   public static int MODE_DRAG;
   /**
    * Seat-menu labels. buildInfoPanel adds them to the tooltip and setScroll recognises the tapped
    * row by equals against the same constants, so two constants with equal text would both go to
    * the first matching branch.
    */
   public static String S_RESET;
   public static String S_PLACE_CUE;
   public static String S_ADDToyo_FRIEND;
   public static String S_SET_PWD;
   public static String S_LOOK_INFO2;
   public static String S_LOOK_ALBUM;
   public static String S_LOOK_BLOG;
   public static String S_MOVE_GAMER;
   public static String S_CANCEL;
   /**
    * Main menu label sets chosen by setSlotActive: the compact pair in half-screen mode
    * (gameState.loading) and the record pair when menuIndex is 1. onItemClick matches entries by
    * their text, while setSlotActive writes the check marks by position.
    */
   public static String[] mainMenuItems;
   public static String[] compactMenuItems;
   public static String[] recordMenuItems;
   public static String[] compactRecordMenuItems;
   /**
    * Table and seat that the seat tooltip refers to. showTooltip, buildInfoPanel and the tooltip
    * actions in setScroll read them, those actions set lastCellRow back to -1 after use, and
    * sendInputText puts lastCellRow into the password packet.
    */
   public short lastCellRow;
   public byte pendingFlag;
   /**
    * Seats per table. initGrid, loadTableImage, applyCellMark, refreshFocus and drawBoard only
    * have branches for 2, 3 and 4.
    */
   public int slotCount = 3;
   /**
    * 0 or 1; 1 swaps in the label sets that carry the extra record entry.
    */
   public int menuIndex = 0;
   public String tableName = "";
   /**
    * Cell and seat the local player occupies, set by setSlot when the incoming id equals
    * gameState.seatId. selectedIndex -1 means not seated; otherwise draw outlines that cell and
    * may place actionButton in it.
    */
   public short selectedIndex = -1;
   public byte activeSlot = 1;
   /**
    * Per-view holder that shares the cached table image's drawable and sizes. Every cell drawing
    * method reuses it, shifting it left so that a clip window shows one frame of a horizontal
    * strip.
    */
   public BitmapHolder backImage = null;
   /**
    * Thumbnail width and height of the table image, copied in loadTableImage.
    */
   public int columnCount2 = 2;
   public int imageHeight = 2;
   public boolean tableLocked = false;
   /**
    * Empty seat the player last asked for in setScroll; drawBoard marks it with drawAlertIcon, and
    * setSlot clears hoverGroup once that seat is filled.
    */
   public short hoverGroup = -1;
   public byte hoverSlot = 0;
   public int ownerSeat = -1;
   /**
    * Cell under the last board press. A release acts on a seat only when it lands in the same cell
    * and on the seat the press focused, so sitting down or opening a seat menu needs a tap on an
    * already focused seat.
    */
   public int cursorEnd = -1;
   /**
    * Seat index found by the last press hit test, or -1 when the press missed every seat
    * rectangle.
    */
   public int focusSlot2 = -1;
   public int timeLimit = 15;
   public int stepLimit = 5;
   public int elapsedTime = 0;
   public int elapsedSteps = 0;
   public int roundCount = 0;
   public int countdown = 5;
   public int offsetX = 0;
   public int scrollOffset3 = 0;
   public int offsetY = 0;
   public int dragStartY = 0;
   /**
    * Set by a board press when the grid has at least one page of rows and cleared on release.
    * While set, setPosition feeds moves to the scroller and draw paints the banner over the board.
    */
   public boolean awaitingReply = false;
   /**
    * Cleared on every press; setScroll sends the release to boardEvents only when both this flag
    * and awaitingReply are set.
    */
   public boolean needsRefresh = false;
   public int touchX = 0;
   public int touchY = 0;
   public long lastTouchTime = 0L;
   public int panelX = 0;
   public int panelY = 0;
   public int panelHeight = 0;
   public int avatarWidth = 40;
   public int avatarHeight = 40;
   public short minPlayers = 1;
   public short maxPlayers = 2;
   public int tableWidth = 70;
   public int tableHeight = 51;
   public int scale = 1;
   public boolean drawnThisFrame = false;
   /**
    * One entry per table, gameState.timeout long, rebuilt by resetState. For seat s, targets[s]
    * holds the user id or -1 when empty, counts[s] is 0 when empty or the setSlot type plus 1,
    * levels[s] picks the image frame, and flags[s] is true for users whose platform is PC.
    */
   public ItemSlot[] cells = new ItemSlot[0];
   /**
    * Per-seat hit rectangles relative to a table's top-left corner, filled by initGrid and indexed
    * by seat. Press and release try the alt set first and fall back to the frame set; with four
    * seats refreshFocus also uses the alt set for the focus mark.
    */
   public int[] frameLeft = null;
   public int[] frameTop = null;
   public int[] cellWidths = null;
   public int[] frameHeight = null;
   public int[] altLeft = null;
   public int[] altTop = null;
   public int[] altWidth = null;
   public int[] altHeight = null;
   /**
    * Start button drawn inside the player's own cell when that seat's counts value is 1;
    * applyCellMark places it, and a release on it calls gameState.onStatus with the player's cell
    * and seat.
    */
   public StartButton actionButton = null;
   public boolean actionButtonVisible = false;
   public boolean dialogShown = false;
   public boolean isPaused = false;
   public int dragDistance = 0;
   public int pendingPopupIndex = -1;
   public int dragStart = 0;
   public int focusSlot = -1;
   /**
    * Focus rectangle computed by refreshFocus, either around a seat or around actionButton.
    */
   public int markLeft = 4;
   public int markTop = 6;
   public int markWidth = 15;
   public int markHeight = 25;
   public boolean needsRedraw = false;
   public boolean showFooter = false;
   public boolean paused = false;
   /**
    * Header menu item; a release on hit area 0 of the top box passes it to onDialogClosed, which
    * opens the main menu.
    */
   public MoveType currentDialog = null;
   /**
    * Button row of the half-screen HUD strip. Only index 0 exists, and its release opens the main
    * menu.
    */
   public CellView[] cursorIcons = new CellView[1];
   public int pressedIconIndex = -1;
   /**
    * Bottom-bar buttons of the normal layout; drawPanelContents sets their positions and widths
    * before draw paints them.
    */
   public CellView cancelButton = null;
   public CellView sendButton = null;
   /**
    * Main options menu, open while its dragging flag is set. draw, isBusy, flushPopups and the
    * touch handlers read it without a null check, so it must stay non-null.
    */
   public ScrollableList mainMenu = null;
   public boolean menuEnabled = true;
   public Frame boardArea = new Frame();
   public Frame headerArea = new Frame();
   public Frame chatArea = new Frame();
   /**
    * Among these frames only bottomArea and chatArea are read: bottomArea is the input band below
    * the board, and chatArea bounds the splitter drag in onDrag.
    */
   public Frame bottomArea = new Frame();
   public Frame listArea = new Frame();
   public Frame menuArea = new Frame();
   public Frame inputArea = new Frame();
   public int selectedSeat = -1;
   public boolean seatSelected = false;
   public int invitedSeat = -1;
   public int listScrollX = 0;
   public int listScrollY = 0;
   public int selectedRow = -1;
   /**
    * Player list table with twelve columns, the first two untitled. Its listData rows call back
    * into onCommand.
    */
   public GridTable leftPanelHandler = null;
   /**
    * Lazy layout flags. While one is true, the constructor and draw run layoutCards, initGrid or
    * initInfo once and clear it; setBounds4, the half-screen toggle and divider releases set
    * firstLayout or initInfoOnLoad again.
    */
   public boolean firstLayout = true;
   public boolean initBoardOnLoad = true;
   public boolean initInfoOnLoad = true;
   public boolean halfScreenMode = false;
   public int chatLineLimit = 20;
   public int pageIndex = 1;
   /**
    * Message log, created only in waiting mode; otherwise it stays null and the editors
    * activeLayer and channel take its place, so every use sits behind a gameState.waiting check.
    */
   public MessageLogView chatScreen = null;
   public Frame chatBounds = new Frame();
   public boolean chatVisible = false;
   public AppBase gameState = null;
   public boolean customBackgroundPending = false;
   /**
    * Background choice. backgroundIndex indexes the built-in names in argsList and
    * customBackgroundName names a file, which wins when non-null; backgroundDirty makes the next
    * draw call loadBackground.
    */
   public int backgroundIndex = -1;
   public String customBackgroundName = null;
   public BitmapHolder backgroundImage = null;
   public boolean backgroundDirty = true;
   /**
    * Brightness adjustment stored with the theme: anchorX 1 means brightness with value anchorY,
    * -1 means contrast with value anchorY, and 0 means none. These map onto brightnessSlider's
    * selectedIndex 1 and 2 in onItemClick.
    */
   public int anchorX = 0;
   public int anchorY = 0;
   public ScrollableList backgroundMenu = null;
   public BrightnessPopup brightnessSlider = null;
   public ScrollableList brightnessMenu = null;
   public GameScreen gameScreen = null;
   /**
    * Set once by reset2; loadBackground does nothing afterwards and a second reset2 returns at
    * once.
    */
   public boolean disposed = false;
   /**
    * Brightness and tint colors saved with a background and placed in the last two itemColors
    * slots of the background menu.
    */
   public ArgbColor bgBrightness = new ArgbColor(0, false);
   public ArgbColor bgTint = new ArgbColor(64, 64, 64);
   public int menuSelection = -1;
   /**
    * When true, the next saveBackground call writes nothing and clears the flag, so exactly one
    * save is skipped.
    */
   public boolean layoutDone = false;
   public boolean soundOn = false;
   public boolean acceptInvites = false;
   /**
    * Screen rectangle of the chat input field, computed by layoutButtons and handed to the config
    * holder whenever the input is shown.
    */
   public Frame hitRect = new Frame();
   /**
    * Chat text kept while the input field is hidden: saved when it hides and put back as the
    * banner text when it shows again.
    */
   public String inputText = "";
   public ProfileEditor profileEditor = null;
   public PhotoAlbumView albumView = null;
   /**
    * Names queued by queueMessage, created on first use and drained by flushInviteNames at the end
    * of each board draw; both sides synchronize on the list.
    */
   public ArrayList inviteNames = null;
   public ChatInputEditor chatInput = null;
   public Frame inputBounds = new Frame();
   public ChatInputEditor messageInput = null;
   public ScrollableList seatMenu = null;
   public ScrollableList userMenu = null;
   public ChatPanel chatPanel = null;
   public short zoomX = 1;
   public short zoomY = 1;
   public Frame dialogBounds = new Frame();

   static {
      // Five rows by two levels; row slotCount - 2 is used, so rows 0 to 2 serve tables of two to
      // four seats.
      cachedTiles = new BitmapHolder[5][2];
      defaultImage = null;
      overlayImage = null;
      STATE_IDLE = 1;
      MODE_BOARD = 2;
      MODE_DRAG = 3;
      S_RESET = "\u79bb   \u5ea7";
      S_PLACE_CUE = "\u8e22\u51fa\u672c\u684c";
      S_ADDToyo_FRIEND = "\u52a0\u4e3aTT\u597d\u53cb";
      S_SET_PWD = "\u8bbe\u7f6e\u672c\u684c\u5bc6\u7801";
      S_LOOK_INFO2 = "\u770b\u8d44\u6599";
      S_LOOK_ALBUM = "\u770b\u76f8\u518c";
      S_LOOK_BLOG = "\u770b\u5fae\u535a";
      S_MOVE_GAMER = "\u9080\u8bf7\u73a9\u6e38\u620f";
      S_CANCEL = "\u53d6   \u6d88";
      // compactMenuItems is mainMenuItems without its first two entries, and each record set
      // inserts one entry before the last three. setSlotActive relies on this: check index 2 of a
      // full set is index 0 of a compact one, and compact index 6 is full index 8.
      mainMenuItems = new String[]{"\u5217\u8868", "\u804a\u5929", "\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u63a5\u53d7\u9080\u8bf7", "\u80cc\u666f", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u534a\u5c4f\u6a21\u5f0f", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
      compactMenuItems = new String[]{"\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u63a5\u53d7\u9080\u8bf7", "\u80cc\u666f", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u534a\u5c4f\u6a21\u5f0f", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
      recordMenuItems = new String[]{"\u5217\u8868", "\u804a\u5929", "\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u63a5\u53d7\u9080\u8bf7", "\u80cc\u666f", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u534a\u5c4f\u6a21\u5f0f", "\u68cb\u8c31", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
      compactRecordMenuItems = new String[]{"\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u63a5\u53d7\u9080\u8bf7", "\u80cc\u666f", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u534a\u5c4f\u6a21\u5f0f", "\u68cb\u8c31", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
   }

   /**
    * Reads the saved background for this table kind, sizes the per-seat arrays, builds the
    * buttons, the main menu and the player list, then runs resetState and the three lazy layout
    * passes, whose flags all start true. resetState must come before them because it creates cells
    * and the background and brightness menus that later code reads.
    */
   public BoardView(AppBase gameState, int slotCount, int menuIndex, String tableName) {
      this.gameState = gameState;
      this.slotCount = slotCount;
      this.menuIndex = menuIndex;
      this.tableName = tableName;

      // The stored value is either "\n<brightness>\n<tint>\n" or the name of a background image
      try {
         // The key is the NDT prefix plus the table kind, the same key saveBackground writes, so
         // each table kind keeps its own background.
         String stored = ThemeStore.readBackground("NDT" + this.tableName);
         if(stored != null) {
            if(stored.startsWith("\n")) {
               // indexOf(10, 1) finds the second newline and only the number before it is parsed.
               // Example: "\n12\n34\n" gives end 3 and brightness 12; the tint after it is not
               // read back here.
               int end = stored.indexOf(10, 1);
               if(end != -1) {
                  int brightness = Integer.parseInt(stored.substring(1, end));
                  this.bgBrightness = new ArgbColor(brightness, false);
               }
            } else {
               // Otherwise the value names an image, and readTheme returns anchorX, anchorY and
               // brightness in entries 0 to 2. Fewer than four entries keeps every default,
               // including backgroundIndex -1, so loadBackground later picks the kind's default.
               int[] theme = ThemeStore.readTheme("NDT" + this.tableName, stored);
               if(theme != null && theme.length > 3) {
                  this.anchorX = theme[0];
                  this.anchorY = theme[1];
                  this.bgBrightness = new ArgbColor(theme[2], false);
                  int index = 0;

                  // Linear search of argsList: a match makes the stored name a built-in background
                  // by index, and no match treats it as a custom file name.
                  while(true) {
                     if(index >= TT365.argsList.length) {
                        index = -1;
                        break;
                     }

                     if(stored.equals(TT365.argsList[index])) {
                        break;
                     }

                     ++index;
                  }

                  if(index == -1) {
                     this.customBackgroundName = stored;
                  } else {
                     this.backgroundIndex = index;
                  }
               }
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      // Each per-seat array has slotCount entries; initGrid writes exactly indexes 0 to slotCount
      // - 1 for two, three or four seats.
      this.frameLeft = new int[slotCount];
      this.cellWidths = new int[slotCount];
      this.frameTop = new int[slotCount];
      this.frameHeight = new int[slotCount];
      this.altLeft = new int[slotCount];
      this.altWidth = new int[slotCount];
      this.altTop = new int[slotCount];
      this.altHeight = new int[slotCount];
      // The message log exists only in waiting mode; layoutCards and the touch handlers reach it
      // only under the same condition.
      if(gameState.waiting) {
         this.chatScreen = new MessageLogView(this, 0);
      }

      this.currentDialog = new MoveType("\u83dc\u5355", 2);
      this.actionButton = new StartButton("\u5f00\u59cb");
      this.actionButton.paintSlot = indexBelow1;
      this.setTopItem(this.currentDialog);
      String[] iconLabels = new String[]{"\u83dc\u5355"};

      // iconLabels and cursorIcons both have one entry; adding a label needs a larger cursorIcons
      // array.
      for(int i = 0; i < iconLabels.length; ++i) {
         this.cursorIcons[i] = new CellView(iconLabels[i], 0);
         this.cursorIcons[i].paintSlot = lowIndex1;
         // Button size from the font line height: with lineHeight 20 the width is 40 + 10 = 50 and
         // the height 20 + 5 = 25.
         this.cursorIcons[i].width = lineHeight * 2 + lineHeight / 2;
         this.cursorIcons[i].height = lineHeight + lineHeight / 4;
      }

      this.cancelButton = new CellView("\u5173\u95ed", 0);
      this.cancelButton.paintSlot = lowIndex1;
      this.cancelButton.width = lineHeight * 2 + lineHeight / 2;
      // Both buttons fill the band below dividerY less 2 px; drawPanelContents later centres them
      // vertically in that band.
      this.cancelButton.height = screenHeight - dividerY - 2;
      this.sendButton = new CellView("\u53d1\u9001", 0);
      this.sendButton.paintSlot = lowIndex1;
      this.sendButton.width = lineHeight * 2 + lineHeight / 2;
      this.sendButton.height = screenHeight - dividerY - 2;
      this.mainMenu = new ScrollableList(0, lineHeight, 0);
      this.mainMenu.labels = mainMenuItems;
      // All rows start unchecked; setSlotActive rebuilds the checks from the current settings each
      // time the menu opens.
      boolean[] checked = new boolean[this.mainMenu.labels.length];

      for(int i = 0; i < checked.length; ++i) {
         checked[i] = false;
      }
      this.mainMenu.checked = checked;
      this.mainMenu.enabled = true;
      this.mainMenu.listener = this;
      this.mainMenu.dragging = false;
      // Titles 0 and 1 are null to match the two fixed-width leading columns of 16 and 18 px that
      // layoutCards puts before the weighted ones.
      this.leftPanelHandler = new GridTable(this, 0);
      String[] titles = new String[]{null, null, "\u540d\u5b57", "\u79ef\u5206", "\u79f0\u53f7", "\u684c\u53f7", "\u673a\u578b", "\u8ddd\u79bb", "\u65ad\u7387", "\u80dc\u7387", "\u80dc", "\u8d1f"};
      this.leftPanelHandler.titles = titles;
      // The name list reads from gameState.infoByName and reports row taps back to this view
      // through handler, which is how onCommand gets called.
      SortedNameList nameList = new SortedNameList();
      nameList.cache = gameState.infoByName;
      this.leftPanelHandler.listData = nameList;
      nameList.handler = this;
      this.resetState();
      if(this.firstLayout) {
         this.layoutCards();
      }

      if(this.initBoardOnLoad) {
         this.initGrid();
      }

      if(this.initInfoOnLoad) {
         this.initInfo();
      }

      // layoutButtons reads bottomArea, which layoutCards has just filled.
      if(gameState.waiting) {
         this.layoutButtons();
      }
   }

   public static void warmUp() {
   }

   /**
    * Posts one ask event per queued name, carrying the server address and the name, then empties
    * the list. It holds the list's lock for the whole drain, so a concurrent queueMessage waits
    * instead of adding during the loop. draw calls this last on every board frame.
    */
   private void flushInviteNames() {
      if(this.inviteNames != null) {
         try {
            ArrayList names = this.inviteNames;
            synchronized(names) {
               try {
                  for(int i = 0; i < this.inviteNames.size(); ++i) {
                     String name = (String)this.inviteNames.get(i);
                     TT365.mainView.postEvent("TT_AskDia2", "DT_YaoQinged:" + this.gameState.serverAddress + ":" + name);
                  }
               } catch (Throwable ignored) {
               }

               this.inviteNames.clear();
            }
         } catch (Throwable ignored) {
         }

      }
   }

   /**
    * Replaces backgroundImage: the custom file when customBackgroundName is set, otherwise the
    * built-in asset at backgroundIndex, after choosing a per-kind default index and adjustment
    * when the index is out of range. A failure or a null bitmap falls back to argsList[0], and the
    * result is saved through saveBackground.
    */
   private void loadBackground() {
      if(!this.disposed) {
         // Cleared before loading, so draw does not retry on every frame when loading fails; the
         // fallback below still supplies an image.
         this.backgroundDirty = false;
         if(this.backgroundImage != null) {
            // The previous bitmap is recycled before a new holder replaces it.
            BitmapHolder.recycle(this.backgroundImage);
            this.backgroundImage = null;
         }

         try {
            if(this.customBackgroundName == null) {
               // Defaults per table kind: go gets index 4, junqi and sg 1, cchess and chess 5, wzq
               // and hbq 2, tiaoqi 6, walei 0, anything else 7. The entries with anchorX -1 select
               // contrast with the given anchorY, such as 60 for go and 80 for unknown kinds.
               if(this.backgroundIndex < 0 || this.backgroundIndex > TT365.argsList.length - 1) {
                  if(this.tableName.equals("go")) {
                     this.backgroundIndex = 4;
                     this.anchorX = -1;
                     this.anchorY = 60;
                  } else if(!this.tableName.equals("junqi") && !this.tableName.equals("sg")) {
                     if(!this.tableName.equals("cchess") && !this.tableName.equals("chess")) {
                        if(!this.tableName.equals("wzq") && !this.tableName.equals("hbq")) {
                           if(this.tableName.equals("tiaoqi")) {
                              this.backgroundIndex = 6;
                              this.anchorX = -1;
                              this.anchorY = 60;
                           } else if(this.tableName.equals("walei")) {
                              this.backgroundIndex = 0;
                              this.anchorX = 0;
                              this.anchorY = 0;
                           } else {
                              this.backgroundIndex = 7;
                              this.anchorX = -1;
                              this.anchorY = 80;
                           }
                        } else {
                           this.backgroundIndex = 2;
                           this.anchorX = 0;
                           this.anchorY = 0;
                        }
                     } else {
                        this.backgroundIndex = 5;
                        this.anchorX = -1;
                        this.anchorY = 75;
                     }
                  } else {
                     this.backgroundIndex = 1;
                     this.anchorX = 0;
                     this.anchorY = 0;
                  }
               }

               this.backgroundImage = new BitmapHolder();
               BitmapHolder.loadFromAssets(this.backgroundImage, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[this.backgroundIndex], 1);
            } else {
               // Custom files are looked up in backgroundDir; a missing file leaves
               // backgroundImage null and leads to the fallback below.
               File file = new File(TT365.backgroundDir, this.customBackgroundName);
               if(file.exists()) {
                  this.backgroundImage = new BitmapHolder();
                  BitmapHolder.loadFromFile(this.backgroundImage, file, 1);
               }
            }

            // A holder whose bitmap stayed null counts as a failed load.
            if(this.backgroundImage != null && this.backgroundImage.bitmap == null) {
               this.backgroundImage = null;
            }
         } catch (Throwable e) {
            this.backgroundImage = null;
         }

         // This fallback runs outside the try, so an exception here reaches the caller; draw wraps
         // its call in its own catch.
         if(this.backgroundImage == null) {
            this.backgroundImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(this.backgroundImage, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[0], 1);
         }

         // The default index and adjustment chosen above are persisted now, unless layoutDone
         // skips this one save.
         this.saveBackground();
      }
   }

   /**
    * Writes the current choice under the NDT key in one of three forms. With no valid index and no
    * custom file it stores the newline-framed brightness and tint that the constructor parses;
    * with a custom file, its name plus a theme record; otherwise the built-in name plus a theme
    * record. Theme records carry anchorX, anchorY, brightness and tint.
    */
   private void saveBackground() {
      if(this.layoutDone) {
         this.layoutDone = false;
      } else {
         if(this.customBackgroundName == null && (this.backgroundIndex < 0 || this.backgroundIndex > TT365.argsList.length - 1)) {
            ThemeStore.saveBackground("NDT" + this.tableName, "\n" + this.bgBrightness.getArgb() + "\n" + this.bgTint.getArgb() + "\n");
         } else if(this.customBackgroundName != null) {
            ThemeStore.saveBackground("NDT" + this.tableName, this.customBackgroundName);
            ArgbColor[] colors = new ArgbColor[]{this.bgBrightness, this.bgTint};
            ThemeStore.writeTheme("NDT" + this.tableName, this.customBackgroundName, this.anchorX, this.anchorY, colors);
         } else {
            ThemeStore.saveBackground("NDT" + this.tableName, TT365.argsList[this.backgroundIndex]);
            ArgbColor[] colors = new ArgbColor[]{this.bgBrightness, this.bgTint};
            ThemeStore.writeTheme("NDT" + this.tableName, TT365.argsList[this.backgroundIndex], this.anchorX, this.anchorY, colors);
         }

      }
   }

   /**
    * Restores selection, hover, focus, drag and mark fields to their defaults, rebuilds cells with
    * one empty ItemSlot per table, clears the player list data and its scroll, and recreates the
    * brightness list, slider and background menu. Layout flags, the background choice and any open
    * panel are left as they are.
    */
   private void resetState() {
      this.selectedIndex = -1;
      this.activeSlot = 1;
      this.hoverGroup = -1;
      this.hoverSlot = 0;
      this.cursorEnd = -1;
      this.focusSlot2 = -1;
      this.scrollOffset3 = 0;
      this.dragStartY = 0;
      this.awaitingReply = false;
      this.needsRefresh = false;
      this.drawnThisFrame = false;
      this.actionButtonVisible = false;
      this.dialogShown = false;
      this.lastCellRow = 0;
      this.pendingFlag = 0;
      this.isPaused = false;
      this.dragDistance = 0;
      this.pendingPopupIndex = -1;
      this.dragStart = 0;
      this.focusSlot = -1;
      this.markLeft = 4;
      this.markTop = 6;
      this.markWidth = 15;
      this.markHeight = 25;
      this.needsRedraw = false;
      this.showFooter = false;
      this.paused = false;
      this.menuEnabled = true;
      // gameState.timeout is the table count here; drawBoard, the hit tests and setSlot bound cell
      // indexes by it.
      this.cells = new ItemSlot[this.gameState.timeout];

      for(short i = 0; i < this.gameState.timeout; ++i) {
         this.cells[i] = new ItemSlot(i);
      }

      if(this.leftPanelHandler != null) {
         if(this.leftPanelHandler.listData != null) {
            this.leftPanelHandler.listData.clear();
         }

         this.leftPanelHandler.scrollX = 0;
         this.leftPanelHandler.scrollY = 0;
      }

      // Fifty rows labelled 2 to 100 in steps of 2; onItemClick turns row i back into 2 * (i + 1),
      // so row 0 is 2 and row 49 is 100.
      this.brightnessMenu = new ScrollableList(1, lineHeight, 0);
      String[] percentLabels = new String[50];
      boolean[] percentChecked = new boolean[50];

      for(int i = 1; i <= 50; ++i) {
         percentLabels[i - 1] = "" + i * 2;
         percentChecked[i - 1] = false;
      }

      this.brightnessMenu.labels = percentLabels;
      this.brightnessMenu.checked = percentChecked;
      this.brightnessMenu.listener = this;
      this.brightnessMenu.dragging = false;
      this.brightnessSlider = new BrightnessPopup(true, 0);
      this.brightnessSlider.listener = this;
      this.brightnessSlider.pressed = false;
      this.backgroundMenu = new ScrollableList(1, lineHeight, 0);
      // One row per built-in name plus three: custom file, brightness and cancel. onItemClick
      // tells them apart by comparing the index with backgroundNames.length.
      int count = TT365.backgroundNames.length + 3;
      String[] labels = new String[count];
      BitmapHolder[] icons = new BitmapHolder[count];
      ArgbColor[] colors = new ArgbColor[count];

      for(int i = 0; i < count; ++i) {
         icons[i] = null;
         colors[i] = null;
      }

      for(int i = 0; i < TT365.backgroundNames.length; ++i) {
         labels[i] = TT365.backgroundNames[i];
      }

      int row = TT365.backgroundNames.length;
      labels[row] = "\u81ea\u5b9a\u4e49\u80cc\u666f";
      ++row;
      labels[row] = "\u80cc\u666f\u4eae\u5ea6\u8c03\u6574";
      ++row;
      labels[row] = "    \u53d6\u6d88";
      this.backgroundMenu.labels = labels;
      this.backgroundMenu.itemIcons = icons;
      this.backgroundMenu.itemColors = colors;
      // Highlights the current choice: a custom file shows on the custom row, a built-in on its
      // own row, and no choice (-1) on row 0.
      if(this.customBackgroundName != null) {
         this.backgroundMenu.hoverRow = TT365.backgroundNames.length;
      } else {
         this.backgroundMenu.hoverRow = this.backgroundIndex;
      }

      if(this.backgroundMenu.hoverRow < 0) {
         this.backgroundMenu.hoverRow = 0;
      }

      this.backgroundMenu.listener = this;
      this.backgroundMenu.dragging = false;
   }

   /**
    * Chooses the table image by seat count, level and the shorter screen side, loads it into
    * cachedTiles the first time, and gives this view a new holder sharing the cached drawable and
    * sizes. initGrid uses the same 175, 275, 425 and 725 thresholds, so its cell metrics match the
    * image picked here.
    */
   private void loadTableImage() {
      try {
         int size = screenWidth;
         if(size > screenHeight) {
            size = screenHeight;
         }

         if(cachedTiles[this.slotCount - 2][this.gameState.level] == null) {
            String path = "";
            // The thresholds pick suffix 2 to 6: under 175 gives 2, under 275 gives 3, under 425
            // gives 4, under 725 gives 5, else 6. A 480x800 screen has size 480 and gets suffix 5.
            if(this.slotCount == 2) {
               path = this.gameState.level == 0?(size < 175?"images/dt2_ren0_2.png":(size < 275?"images/dt2_ren0_3.png":(size < 425?"images/dt2_ren0_4.png":(size < 725?"images/dt2_ren0_5.png":"images/dt2_ren0_6.png")))):(size < 175?"images/dt2_ren1_2.png":(size < 275?"images/dt2_ren1_3.png":(size < 425?"images/dt2_ren1_4.png":(size < 725?"images/dt2_ren1_5.png":"images/dt2_ren1_6.png"))));
            } else if(this.slotCount == 3) {
               path = this.gameState.level == 0?(size < 175?"images/dt3_ren0_2.png":(size < 275?"images/dt3_ren0_3.png":(size < 425?"images/dt3_ren0_4.png":(size < 725?"images/dt3_ren0_5.png":"images/dt3_ren0_6.png")))):(size < 175?"images/dt3_ren1_2.png":(size < 275?"images/dt3_ren1_3.png":(size < 425?"images/dt3_ren1_4.png":(size < 725?"images/dt3_ren1_5.png":"images/dt3_ren1_6.png"))));
            } else if(this.slotCount == 4) {
               // Four-seat tables always use the level-1 image name, whatever the level.
               path = size < 175?"images/dt4_ren1_2.png":(size < 275?"images/dt4_ren1_3.png":(size < 425?"images/dt4_ren1_4.png":(size < 725?"images/dt4_ren1_5.png":"images/dt4_ren1_6.png")));
            }

            cachedTiles[this.slotCount - 2][this.gameState.level] = new BitmapHolder();
            BitmapHolder.loadFromAssets(cachedTiles[this.slotCount - 2][this.gameState.level], TT365.mainView.getResources().getAssets(), path, 1);
         }

         this.backImage = new BitmapHolder();
         this.backImage.drawable = cachedTiles[this.slotCount - 2][this.gameState.level].drawable;
         this.backImage.width = cachedTiles[this.slotCount - 2][this.gameState.level].width;
         this.backImage.thumbWidth = cachedTiles[this.slotCount - 2][this.gameState.level].thumbWidth;
         this.backImage.height = cachedTiles[this.slotCount - 2][this.gameState.level].height;
         this.backImage.thumbHeight = cachedTiles[this.slotCount - 2][this.gameState.level].thumbHeight;
         // The thumb sizes are the drawn size; drawBox sizes the image with them.
         this.columnCount2 = this.backImage.thumbWidth;
         this.imageHeight = this.backImage.thumbHeight;
      } catch (Throwable e) {
         // Load failures are only printed; backImage may then stay null or keep its earlier
         // holder, and drawBoard draws no cells while it is null.
         e.printStackTrace();
      }

   }

   /**
    * In waiting mode, computes hitRect, where the chat input field goes. Outside half-screen it is
    * a band under dividerY from x 2 leaving room for two buttons; in half-screen it sits inside
    * bottomArea leaving room for one. Callers then pass hitRect to the config holder.
    */
   private void layoutButtons() {
      if(this.gameState.waiting) {
         int height = this.bottomArea.height - 4;
         int top;
         int left;
         boolean wide;
         if(!this.gameState.loading) {
            // Height is the band under the divider less 4, and top centres it there. Example:
            // screenHeight 800 and dividerY 740 give height 56 and top (800 + 740 - 56) / 2 + 1 =
            // 743.
            height = screenHeight - dividerY - 4;
            top = (screenHeight + dividerY - height) / 2 + 1;
            left = 2;
            wide = true;
         } else {
            top = this.bottomArea.top + (this.bottomArea.height - height) / 2;
            left = this.bottomArea.left + 2;
            wide = false;
         }

         int buttonWidth = lineHeight * 2 + lineHeight / 2;
         int width;
         if(wide) {
            // The wide form subtracts two buttons of 2.5 line heights and three half-line gaps
            // from the right edge; the narrow form one button and a quarter-line gap.
            width = this.bottomArea.left + this.bottomArea.width - 1 - lineHeight / 2 - buttonWidth - lineHeight / 2 - buttonWidth - lineHeight / 2 - left;
         } else {
            width = this.bottomArea.left + this.bottomArea.width - 2 - buttonWidth - lineHeight / 4 - left;
         }

         this.hitRect.width = width;
         this.hitRect.height = height;
         this.hitRect.left = left;
         this.hitRect.top = top;
      }

   }
    public static BitmapHolder cursorSprite; //手型标志
    public static BitmapHolder activeTile; // 手机标志
    public boolean dirty = false; //为 true 时使用按比例放大的尺寸
    public int boardOffsetX = 15, boardOffsetY = 5; // 棋盘框中的空白量
    /**
     * Extra horizontal and vertical margin of the cell outline, set from the gaps in initInfo:
     * edgeInsetX is 3 when boardOffsetX exceeds 5 and 2 when it exceeds 3; animFrame is 2 when
     * boardOffsetY exceeds 3.
     */
    public int edgeInsetX = 0, animFrame = 0;
    /**
     * First fully visible grid row, recomputed by onItemAction from scrollOffset3 and read by
     * pageHasFreeSlot and refreshFocus.
     */
    public int pageOffset = 0;
    /**
     * Number of grid rows that fit on the board, set by initInfo and capped at cardsPerColumn; the
     * board press starts scrolling only when cardsPerColumn reaches it.
     */
    public int  minDragCount = 5;
    public int lastX = 0;
    public int moveCount = 0;
    public int cardsPerColumn = 0; //表示每列的对局个数
    public int columnCount = 0; //表示每行共有多少列
    public int pendingCount = 0; //表示最后一列形成了多空格子
    /**
     * cellWidth and cellHeight are the cell pitch including gaps, cellWidth2 and cellHeight2 the
     * table image size alone.
     */
    public int cellHeight = 40;
    public int cellWidth = 40;
    public short defaultLevel = 2;
    public int cellWidth2 = 70, cellHeight2 = 51;
    public int contentHeight = 1;// 可滚动棋盘框区域的高度
    public Frame boardRect = new Frame(); //棋盘框区域
    /**
     * Half-screen areas: leftPanelRect holds the player list, hudBounds the menu button strip, and
     * dealerArea and bottomRect the two draggable divider strips.
     */
    public Frame leftPanelRect = new Frame();
    public Frame hudBounds = new Frame();
    public Frame dealerArea = new Frame();
    public Frame bottomRect = new Frame();
    /**
     * True in the portrait half-screen layout, where the first divider moves vertically and the
     * second horizontally; false swaps the axes.
     */
    public boolean dragEnabled = false;
    public int headerHeight = 20;
    public Frame dirtyRect = new Frame();// 聊天信息滚动区域
    public ChatInputEditor activeLayer = null;
    /**
     * Splitter strip between the message editor and the input channel; dragging it is dragMode 3.
     */
    public Frame dirtyRect2 = new Frame();
    /**
     * activeLayer shows messages, channel is the input box and actionList the toolbar between
     * them; all three exist only outside waiting mode.
     */
    public InputToolbar actionList = null;
    public ChatInputEditor channel = null;
    /**
     * <p>作用：布局各显示窗口的区域。
     *
     */
    private void layoutCards() {
        // Runs once per firstLayout; setBounds4 and the half-screen toggle set the flag again to
        // recompute every area.
        if (firstLayout) {
            firstLayout = false;

            headerHeight = lineHeights[getInnerIndex()] + 4;
            // The editors are created once, only outside waiting mode, and survive later
            // relayouts.
            if (!gameState.waiting && activeLayer == null){
                activeLayer = new ChatInputEditor(0, this, 0);
                channel = new ChatInputEditor(1, this, 0);
                actionList = new InputToolbar(this, 0);
            }
            // Half-screen layout: portrait stacks the board above everything else, landscape puts
            // the board left of a right-hand column.
            if (gameState.loading) {
                boardRect.left = 0;
                boardRect.top = TT365.topBarHeight + headerHeight;
                // Portrait: the board gets three fifths of the height, then the first divider
                // strip, then the chat area at three fifths of the width beside the second divider
                // strip and the list with the HUD under it. On 480x800 the board is 480 px tall.
                if (screenWidth < screenHeight) {
                    dragEnabled = true;
                    boardRect.width = screenWidth;
                    boardRect.height = (screenHeight * 3) / 5;
                    dealerArea.left = 0;
                    dealerArea.width = screenWidth;
                    dealerArea.top = boardRect.top + boardRect.height;
                    dealerArea.height = TT365.getColumnCount();
                    dirtyRect.left = 0;
                    dirtyRect.width = (screenWidth * 3) / 5;
                    dirtyRect.top = dealerArea.top + dealerArea.height;
                    bottomArea.left = dirtyRect.left;
                    bottomArea.width = dirtyRect.width;
                    // Screens under 500 px tall use 1.5 line heights for the input band, others
                    // the band below dividerY.
                    if (screenHeight < 500)
                        bottomArea.height = lineHeight + lineHeight / 2;
                    else
                        bottomArea.height = screenHeight - dividerY;
                    bottomArea.top = screenHeight - bottomArea.height;

                    dirtyRect.height = bottomArea.top - dirtyRect.top;

                    bottomRect.left = dirtyRect.left + dirtyRect.width;
                    bottomRect.width = TT365.getColumnCount();
                    bottomRect.top = dirtyRect.top;
                    bottomRect.height = screenHeight - dirtyRect.top;

                    leftPanelRect.left = bottomRect.left + bottomRect.width;
                    leftPanelRect.width = screenWidth - leftPanelRect.left;
                    leftPanelRect.top = bottomRect.top;

                    hudBounds.width = leftPanelRect.width;
                    hudBounds.left = leftPanelRect.left;
                    hudBounds.height = bottomArea.height;
                    hudBounds.top = screenHeight - hudBounds.height;
                    leftPanelRect.height	= hudBounds.top - leftPanelRect.top;
                } else {
                    dragEnabled = false;
                    boardRect.width = (screenWidth * 3) / 5;
                    boardRect.height = screenHeight - boardRect.top;
                    dealerArea.left = boardRect.left + boardRect.width;
                    dealerArea.top = TT365.topBarHeight + headerHeight;
                    dealerArea.width = TT365.getColumnCount();
                    dealerArea.height = screenHeight - dealerArea.top;
                    hudBounds.left = dealerArea.left + dealerArea.width;
                    hudBounds.width = screenWidth - hudBounds.left;
                    hudBounds.top = dealerArea.top;
                    if (screenHeight < 500)
                        bottomArea.height = lineHeight + lineHeight / 2;
                    else
                        bottomArea.height = screenHeight - dividerY;
                    hudBounds.height = bottomArea.height;

                    leftPanelRect.left = hudBounds.left;
                    leftPanelRect.width = screenWidth - leftPanelRect.left;
                    leftPanelRect.top = hudBounds.top + hudBounds.height;
                    leftPanelRect.height = screenHeight / 3;

                    bottomRect.left = leftPanelRect.left;
                    bottomRect.width = leftPanelRect.width;
                    bottomRect.top = leftPanelRect.top + leftPanelRect.height;
                    bottomRect.height = TT365.getColumnCount();

                    bottomArea.left = leftPanelRect.left;
                    bottomArea.width = bottomRect.width;
                    bottomArea.top = screenHeight - bottomArea.height;

                    dirtyRect.left = leftPanelRect.left;
                    dirtyRect.width = screenWidth - dirtyRect.left;
                    dirtyRect.top = bottomRect.top + bottomRect.height;
                    dirtyRect.height = bottomArea.top - dirtyRect.top;
                }
            } else {
                boardRect.left = 0;
                boardRect.top = TT365.topBarHeight + headerHeight;
                boardRect.width = screenWidth;
                boardRect.height = dividerY - boardRect.top;
                bottomArea.left = 0;
                bottomArea.width = screenWidth;
                bottomArea.top = dividerY;
                bottomArea.height = screenHeight - bottomArea.top;
                dirtyRect.left = 0;
                dirtyRect.width = screenWidth;
                dirtyRect.top = dividerY * 2 / 3;
                dirtyRect.height = dividerY - dirtyRect.top;

                leftPanelRect.left = 0;
                leftPanelRect.width = screenWidth;
                leftPanelRect.top = dividerY / 2;
                leftPanelRect.height = dividerY - leftPanelRect.top;
            }

            // Waiting mode hands dirtyRect to the message log; otherwise dirtyRect grows by the
            // input band and is split top to bottom into editor, splitter, toolbar and input
            // channel.
            if (gameState.waiting) {
                chatScreen.bounds.set(dirtyRect);
                chatScreen.viewWidth = dirtyRect.width;
            } else {
                dirtyRect.height += bottomArea.height;
                if (!gameState.waiting) {
                    int regionTop = dirtyRect.top;

                    int controlHeight = lineHeight + lineHeight / 2 + 4;
                    dirtyRect2.left = dirtyRect.left;
                    dirtyRect2.width = dirtyRect.width;
                    dirtyRect2.height = TT365.getColumnCount();

                    int remaining = dirtyRect.height- controlHeight-dirtyRect2.height;
                    // The input channel gets a third of what remains after the toolbar and
                    // splitter, kept between one and two line heights. Example: lineHeight 20 and
                    // 300 px remaining give 100, clamped to 40, so the editor keeps 260.
                    int globalHeight = remaining / 3;
                    if (globalHeight < lineHeight){
                        globalHeight = lineHeight;
                    } else if (globalHeight > lineHeight * 2){
                        globalHeight = lineHeight * 2;
                    }
                    int g = remaining - globalHeight;
                    activeLayer.setBounds(dirtyRect.left, regionTop, dirtyRect.width,g);
                    dirtyRect2.top = regionTop+g;
                    int h = dirtyRect2.top + dirtyRect2.height;
                    actionList.setBounds(dirtyRect.left, h, dirtyRect.width, controlHeight);
                    channel.setBounds(dirtyRect.left, h + controlHeight, dirtyRect.width, globalHeight);
                }
            }
            leftPanelHandler.paintIndex = lowIndex3;
            leftPanelHandler.textPaintIndex = lowIndex4;
            leftPanelHandler.headerHeight = lineHeights[leftPanelHandler.paintIndex] + 4;
            // Relative widths of the ten titled columns; the first shrinks from 10 to 8 on panels
            // wider than 380.
            int weights[] = { 10, 6, 7, 4, 6, 5, 4, 5, 4, 4 };
            weights[0] = leftPanelRect.width > 380 ? 8 : 10;
            int count = 0;	// 各列权重之和
            for (int i = 0; i < weights.length; i++)
                count += weights[i];

            // 计算每一列的显示宽度
            int totalWidth = leftPanelRect.width-2;
            // Two fixed columns of 16 and 18 px come first, then each weighted column gets its
            // share of the rest. Example: width 402 gives a weight sum of 53, 366 px to share, and
            // 366 * 8 / 53 = 55 px for the first weighted column.
            int widths[] = new int[weights.length + 2];
            widths[0] = 16;
            widths[1] = 18;
            totalWidth -= widths[0] + widths[1];

            int remaining = widths[0] + widths[1];
            for (int i = 0; i < weights.length; i++) {
                widths[i + 2] = totalWidth * weights[i] / count;
                remaining += widths[i + 2];
            }
            if (remaining < totalWidth)
                widths[2] += totalWidth - remaining;

            // 检查每条内容列的宽度是否足够
            Paint textPaint = paints[leftPanelHandler.paintIndex];
            // Minimums from measured CJK text: columns weighted over 5 fit three characters plus
            // 7, weight 5 fits two characters plus 10 and a quarter, lighter ones two characters
            // plus 7. The widths may then add up past the panel width.
            int w0 = (int)(textPaint.measureText("我我")) + 1;
            int w1 = (int)(textPaint.measureText("我我我")) + 1;
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] > 5) {
                    // 如果该列的宽度小于三个汉字的宽度。
                    if (widths[i + 2] < w1 + 7) {
                        widths[i + 2] = w1 + 7;
                    }
                } else if (weights[i] == 5) {
                    if (widths[i + 2] < w0 + 10 + w0 / 4) {
                        widths[i + 2] = w0 + 10 + w0 / 4;
                    }
                } else {
                    if (widths[i + 2] < w0 + 7) {
                        widths[i + 2] = w0 + 7;
                    }
                }
            }

            leftPanelHandler.columnWidths = new IntArraySum(widths);
            leftPanelHandler.bounds = leftPanelRect;

        }
    }

    /**
     * <p>作用：初始化棋盘框的尺寸数据并加载图片。
     *
     */
    private void initGrid() {

        // Runs once per view; nothing in this class sets initBoardOnLoad back to true, so a resize
        // keeps these metrics.
        if (initBoardOnLoad) {
            initBoardOnLoad = false;
            // k is the shorter screen side, compared against the same thresholds loadTableImage
            // uses, so these metrics match the image it chooses.
            int k = screenWidth;
            if (k > screenHeight)
                k = screenHeight;
            // Two seats on the smallest screens use fixed pixel rectangles for a 42x33 table
            // image.
            if (slotCount == 2) {
                if (k < 175) {
                    cellWidth2 = 42;
                    cellHeight2 = 33;
                    frameLeft[0] = 27; cellWidths[0] = 15;
                    frameTop[0] = 5; frameHeight[0] = 23;

                    frameLeft[1] = 0; cellWidths[1] = 15;
                    frameTop[1] = 5; frameHeight[1] = 23;

                    altLeft[0] = 27; altWidth[0] = 15;
                    altTop[0] = 0; altHeight[0] = 33;

                    altLeft[1] = 0; altWidth[1] = 15;
                    altTop[1] = 0; altHeight[1] = 33;
                }
                else if (k < 275) {
                    cellWidth2 = 70;
                    cellHeight2 = 50;
                    frameLeft[0] = 47; cellWidths[0] = 23;
                    frameTop[0] = 0; frameHeight[0] = 37;

                    frameLeft[1] = 0; cellWidths[1] = 23;
                    frameTop[1] = 0; frameHeight[1] = 37;

                    altLeft[0] = 47; altWidth[0] = 23;
                    altTop[0] = 0; altHeight[0] = 50;

                    altLeft[1] = 0; altWidth[1] = 23;
                    altTop[1] = 0; altHeight[1] = 50;
                } else {
                    if (k < 425) {
                        cellWidth2 = 110;
                        cellHeight2 = 79;
                    } else if (k < 725) {
                        cellWidth2 = 170;
                        cellHeight2 = 121;
                    } else {
                        cellWidth2 = 290;
                        cellHeight2 = 208;
                    }

                    // Larger two-seat sizes scale the 70x50 base by cellWidth2 / 70 horizontally
                    // and frame heights by cellHeight2 / 50; the top values scale a base of 0 and
                    // stay 0. Example: cellWidth2 110 gives frameLeft[0] = 110 * 47 / 70 = 73.
                    frameLeft[0] = cellWidth2 * 47 / 70;
                    cellWidths[0] = cellWidth2 * 23 / 70;
                    frameTop[0] = cellWidth2 * 0 / 70;
                    frameHeight[0] = cellHeight2 * 37 / 50;

                    frameLeft[1] = cellWidth2 * 0 / 70;
                    cellWidths[1] = cellWidth2 * 23 / 70;
                    frameTop[1] = cellWidth2 * 0 / 70;
                    frameHeight[1] = cellHeight2 * 37 / 50;

                    altLeft[0] = cellWidth2 * 47 / 70;
                    altWidth[0] = cellWidth2 * 23 / 70;
                    altTop[0] = cellWidth2 * 0 / 70;
                    altHeight[0] = cellHeight2 * 50 / 50;

                    altLeft[1] = cellWidth2 * 0 / 70;
                    altWidth[1] = cellWidth2 * 23 / 70;
                    altTop[1] = cellWidth2 * 0 / 70;
                    altHeight[1] = cellHeight2 * 50 / 50;
                    // dirty marks scaled metrics; later in this method it decides whether the
                    // cursor sprite is enlarged.
                    dirty=true;
                }
            } else if (slotCount == 3) {
                // Three seats on the smallest screens scale the 70x51 base by 162 / 210, the same
                // ratio as 54 / 70, and vertically by 47 / 51. Example: frameLeft[0] 62 becomes
                // 47.
                if (k < 175) {
                    cellWidth2 = 54;
                    cellHeight2 = 47;
                    frameLeft[0] = 62; cellWidths[0] = 40;
                    frameTop[0] = 14; frameHeight[0] = 28;
                    frameLeft[1] = 33; cellWidths[1] = 29;
                    frameTop[1] = 0; frameHeight[1] = 58;
                    frameLeft[2] = 0; cellWidths[2] = 40;
                    frameTop[2] = 14; frameHeight[2] = 28;

                    altLeft[0] = 52; altWidth[0] = 25;
                    altTop[0] = 17; altHeight[0] = 40;
                    altLeft[1] = 25; altWidth[1] = 21;
                    altTop[1] = 0; altHeight[1] = 21;
                    altLeft[2] = 3; altWidth[2] = 26;
                    altTop[2] = 17; altHeight[2] = 41;

                    for (int i = 0; i < 3; i++) {
                        frameLeft[i] = frameLeft[i] * 162 / 210;
                        cellWidths[i] = cellWidths[i] * 162 / 210;
                        altLeft[i] = altLeft[i] * 162 / 210;
                        altWidth[i] = altWidth[i] * 162 / 210;

                        frameTop[i] = frameTop[i] * 47 / 51;
                        frameHeight[i] = frameHeight[i] * 47 / 51;
                        altTop[i] = altTop[i] * 47 / 51;
                        altHeight[i] = altHeight[i] * 47 / 51;
                    }
                }
                else if (k < 275) {
                    cellWidth2 = 70;
                    cellHeight2 = 51;
                    frameLeft[0] = 62; cellWidths[0] = 40;
                    frameTop[0] = 14; frameHeight[0] = 28;

                    frameLeft[1] = 33; cellWidths[1] = 29;
                    frameTop[1] = 0; frameHeight[1] = 58;

                    frameLeft[2] = 0; cellWidths[2] = 40;
                    frameTop[2] = 14; frameHeight[2] = 28;

                    altLeft[0] = 52; altWidth[0] = 25;
                    altTop[0] = 17; altHeight[0] = 40;
                    altLeft[1] = 25; altWidth[1] = 21;
                    altTop[1] = 0; altHeight[1] = 21;
                    altLeft[2] = 3; altWidth[2] = 26;
                    altTop[2] = 17; altHeight[2] = 41;
                } else {
                    if (k < 425) {
                        cellWidth2 = 110;
                        cellHeight2 = 78;
                    } else if (k < 725) {
                        cellWidth2 = 200;
                        cellHeight2 = 141;
                    } else {
                        cellWidth2 = 290;
                        cellHeight2 = 204;
                    }

                    // Larger three-seat sizes scale the 70x51 base by cellWidth2 / 70 and
                    // cellHeight2 / 51; frameHeight[1] uses 58 / 51, so the middle seat's
                    // rectangle runs past the image bottom.
                    frameLeft[0] = cellWidth2 * 62 / 70;
                    cellWidths[0] = cellWidth2 * 40 / 70;
                    frameTop[0] = cellHeight2 * 14 / 51;
                    frameHeight[0] = cellHeight2 * 28 / 51;
                    frameLeft[1] = cellWidth2 * 33 / 70;
                    cellWidths[1] = cellWidth2 * 29 / 70;
                    frameTop[1] = cellHeight2 * 0 / 51;
                    frameHeight[1] = cellHeight2 * 58 / 51;
                    frameLeft[2] = cellWidth2 * 0 / 70;
                    cellWidths[2] = cellWidth2 * 40 / 70;
                    frameTop[2] = cellHeight2 * 14 / 51;
                    frameHeight[2] = cellHeight2 * 28 / 51;

                    altLeft[0] = cellWidth2 * 52 / 70;
                    altWidth[0] = cellWidth2 * 25 / 70;
                    altTop[0] = cellHeight2 * 17 / 51;
                    altHeight[0] = cellHeight2 * 40 / 51;
                    altLeft[1] = cellWidth2 * 25 / 70;
                    altWidth[1] = cellWidth2 * 21 / 70;
                    altTop[1] = cellHeight2 * 0 / 51;
                    altHeight[1] = cellHeight2 * 21 / 51;
                    altLeft[2] = cellWidth2 * 3 / 70;
                    altWidth[2] = cellWidth2 * 26 / 70;
                    altTop[2] = cellHeight2 * 17 / 51;
                    altHeight[2] = cellHeight2 * 41 / 51;
                    dirty=true;
                }
            } else if (slotCount == 4) {
                // Four seats on the smallest screens start from the 70-wide base and scale by 5 /
                // 7 horizontally and 43 / 60 vertically.
                if (k < 175) {
                    cellWidth2 = 54;
                    cellHeight2 = 51;
                    frameLeft[0] = 47; cellWidths[0] = 23;
                    frameTop[0] = 5; frameHeight[0] = 41;
                    frameLeft[1] = 21; cellWidths[1] = 24;
                    frameTop[1] = 20; frameHeight[1] = 40;
                    frameLeft[2] = 0;  cellWidths[2] = 22;
                    frameTop[2] = 5; frameHeight[2] = 41;
                    frameLeft[3] = 21; cellWidths[3] = 24;
                    frameTop[3] = 0; frameHeight[3] = 18;

                    altLeft[0] = 52; altWidth[0] = 18;
                    altTop[0] = 12; altHeight[0] = 34;
                    altLeft[1] = 21; altWidth[1] = 24;
                    altTop[1] = 28; altHeight[1] = 30;
                    altLeft[2] = 0; altWidth[2] = 18;
                    altTop[2] = 12; altHeight[2] = 34;
                    altLeft[3] = 21; altWidth[3] = 24;
                    altTop[3] = 0; altHeight[3] = 18;

                    for (int i = 0; i < 4; i++) {
                        frameLeft[i] = frameLeft[i] * 5 / 7;
                        cellWidths[i] = cellWidths[i] * 5 / 7;
                        altLeft[i] = altLeft[i] * 5 / 7;
                        altWidth[i] = altWidth[i] * 5 / 7;

                        frameTop[i] = frameTop[i] * 43 / 60;
                        frameHeight[i] = frameHeight[i] * 43 / 60;
                        altTop[i] = altTop[i] * 43 / 60;
                        altHeight[i] = altHeight[i] * 43 / 60;
                    }
                }
                else if (k < 425) {
                    if (k < 275) {
                        cellWidth2 = 70;
                        cellHeight2 = 66;
                    } else {
                        cellWidth2 = 110;
                        cellHeight2 = 103;
                    }

                    // Medium four-seat sizes scale every value, vertical ones too, by cellWidth2 /
                    // 70.
                    frameLeft[0] = cellWidth2 * 47 / 70;
                    cellWidths[0] = cellWidth2 * 23 / 70;
                    frameTop[0] = cellWidth2 * 5 / 70;
                    frameHeight[0] = cellWidth2 * 41 / 70;
                    frameLeft[1] = cellWidth2 * 21 / 70;
                    cellWidths[1] = cellWidth2 * 24 / 70;
                    frameTop[1] = cellWidth2 * 20 / 70;
                    frameHeight[1] = cellWidth2 * 40 / 70;
                    frameLeft[2] = cellWidth2 * 0 / 70;
                    cellWidths[2] = cellWidth2 * 22 / 70;
                    frameTop[2] = cellWidth2 * 5 / 70;
                    frameHeight[2] = cellWidth2 * 41 / 70;
                    frameLeft[3] = cellWidth2 * 21 / 70;
                    cellWidths[3] = cellWidth2 * 24 / 70;
                    frameTop[3] = cellWidth2 * 0 / 70;
                    frameHeight[3] = cellWidth2 * 18 / 70;

                    altLeft[0] = cellWidth2 * 52 / 70;
                    altWidth[0] = cellWidth2 * 18 / 70;
                    altTop[0] = cellWidth2 * 12 / 70;
                    altHeight[0] = cellWidth2 * 34 / 70;
                    altLeft[1] = cellWidth2 * 21 / 70;
                    altWidth[1] = cellWidth2 * 24 / 70;
                    altTop[1] = cellWidth2 * 28 / 70;
                    altHeight[1] = cellWidth2 * 30 / 70;
                    altLeft[2] = cellWidth2 * 0 / 70;
                    altWidth[2] = cellWidth2 * 18 / 70;
                    altTop[2] = cellWidth2 * 12 / 70;
                    altHeight[2] = cellWidth2 * 34 / 70;
                    altLeft[3] = cellWidth2 * 21 / 70;
                    altWidth[3] = cellWidth2 * 24 / 70;
                    altTop[3] = cellWidth2 * 0 / 70;
                    altHeight[3] = cellWidth2 * 18 / 70;
                } else {
                    if (k < 725) {
                        cellWidth2 = 200;
                        cellHeight2 = 188;
                    } else {
                        cellWidth2 = 290;
                        cellHeight2 = 273;
                    }

                    // The largest four-seat sizes use a 200-wide base scaled by cellWidth2 / 200.
                    // Some alt sizes subtract from cellWidth2 or cellHeight2 first: width 200
                    // gives altWidth[0] = (200 - 137) * 200 / 200 = 63.
                    frameLeft[0] = cellWidth2 * 130 / 200;
                    frameTop[0] = cellWidth2 * 48 / 200;
                    cellWidths[0] = cellWidth2 * 70 / 200;
                    frameHeight[0] = cellWidth2 * 95 / 200;
                    frameLeft[1] = cellWidth2 * 72 / 200;
                    frameTop[1] = cellWidth2 * 93 / 200;
                    cellWidths[1] = cellWidth2 * 55 / 200;
                    frameHeight[1] = cellWidth2 * 85 / 200;
                    frameLeft[2] = cellWidth2 * 0 / 200;
                    frameTop[2] = cellWidth2 * 48 / 200;
                    cellWidths[2] = cellWidth2 * 70 / 200;
                    frameHeight[2] = cellWidth2 * 95 / 200;
                    frameLeft[3] = cellWidth2 * 72 / 200;
                    frameTop[3] = cellWidth2 * 18 / 200;
                    cellWidths[3] = cellWidth2 * 55 / 200;
                    frameHeight[3] = cellWidth2 * 60 / 200;

                    altLeft[0] = cellWidth2 * 130 / 200;
                    altWidth[0] = (cellWidth2 - 7 - 130) * cellWidth2 / 200;
                    altTop[0] = cellWidth2 * 20 / 200;
                    altHeight[0] = (cellHeight2 - 20) * cellWidth2 / 200;
                    altLeft[1] = cellWidth2 * 78 / 200;
                    altWidth[1] = cellWidth2 * 52 / 200;
                    altTop[1] = cellWidth2 * 66 / 200;
                    altHeight[1] = (cellHeight2 - 46) * cellWidth2 / 200;
                    altLeft[3] = cellWidth2 * 78 / 200;
                    altWidth[3] = cellWidth2 * 52 / 200;
                    altTop[3] = cellWidth2 * 2 / 200;
                    altHeight[3] = cellWidth2 * 64 / 200;
                    altLeft[2] = cellWidth2 * 7 / 200;
                    altWidth[2] = cellWidth2 * 71 / 200;
                    altTop[2] = cellWidth2 * 20 / 200;
                    altHeight[2] = (cellHeight2 - 20) * cellWidth2 / 200;
                    dirty=true;
                }
            }

            // The table image loads after the metrics; the cursor sprite is then picked by
            // sizeLevel and, on larger sizes, by the shorter board side.
            loadTableImage();
            try {
                if (sizeLevel < 4) {
                    cursorSprite = new BitmapHolder();
                    BitmapHolder.loadFromAssets(cursorSprite, TT365.mainView.getResources().getAssets(), "images/hand_3.png", 1);
                } else {
                    int d = boardRect.width;
                    if (d > boardRect.height)
                        d = boardRect.height;
                    if (d < 450) {
                        cursorSprite = new BitmapHolder();
                        BitmapHolder.loadFromAssets(cursorSprite, TT365.mainView.getResources().getAssets(), "images/hand_4.png", 1);
                    } else {
                        cursorSprite = new BitmapHolder();
                        BitmapHolder.loadFromAssets(cursorSprite, TT365.mainView.getResources().getAssets(), "images/hand_5.png", 1);
                    }
                }

                activeTile = new BitmapHolder();
                BitmapHolder.loadFromAssets(activeTile, TT365.mainView.getResources().getAssets(), "images/phone.png", 1);

                // Scaled metrics wider than 140 enlarge the cursor proportionally: cellWidth2 290
                // makes it 290 / 140 times its natural size.
                if (dirty) {
                    if (cellWidth2 > 140) {
                        cursorSprite.thumbWidth = cursorSprite.width * cellWidth2 / 140;
                        cursorSprite.thumbHeight = cursorSprite.height * cellWidth2 / 140;
                    }
                }
            } catch(Throwable e) { }
        }
    }

    /**
     * <p>作用：计算棋盘框的行列数、间距和滚动数据。
     *
     */
    private void initInfo() {
        try {
            if (initInfoOnLoad) {
                initInfoOnLoad = false;

                // layoutHints runs first; the rest of this method uses boardRect as layoutCards or
                // a divider release left it.
                layoutHints();

                // Starting gaps grow with the board: height under 170 gives 0, under 330 gives 5,
                // else 10; width under 170 gives 5, under 330 gives 15, else 20.
                if (boardRect.height < 170)
                    boardOffsetY = 0;
                else if (boardRect.height < 330)
                    boardOffsetY = 5;
                else
                    boardOffsetY = 10;
                if (boardRect.width < 170)
                    boardOffsetX = 5;
                else if (boardRect.width < 330)
                    boardOffsetX = 15;
                else
                    boardOffsetX = 20;
                edgeInsetX = 0;
                animFrame = 0;
                if (boardOffsetX > 5)
                    edgeInsetX = 3;
                else if (boardOffsetX > 3)
                    edgeInsetX = 2;
                if (boardOffsetY > 3)
                    animFrame = 2;

                // First pitch estimate, used only to count the columns.
                cellWidth = cellWidth2 + boardOffsetX * 2;
                cellHeight = cellHeight2 + boardOffsetY * 2;

                // At least one column. A single column becomes two when two bare images fit and
                // the board spans the screen; more than three loses one in portrait.
                columnCount = boardRect.width / cellWidth;
                if (columnCount <= 0)
                    columnCount = 1;
                else if (columnCount < 2) {
                    if ((boardRect.width >= cellWidth2 * 2) && (boardRect.width == screenWidth))
                        columnCount = 2;
                } else if (columnCount > 3) {
                    if (screenWidth <= screenHeight)
                        columnCount--;
                }

                // Spreads the leftover width as equal gaps on both sides of every table. Example:
                // width 480 and three columns of 110 give (480 - 330) / 6 = 25 and a pitch of 160.
                boardOffsetX = (boardRect.width - columnCount * cellWidth2) / (columnCount * 2);
                cellWidth = cellWidth2 + boardOffsetX * 2;

                // Rows are the table count over the columns, rounded up, and pendingCount holds
                // the tables on the partial last row. Example: 100 tables in 3 columns give 34
                // rows and pendingCount 1.
                cardsPerColumn = gameState.timeout / columnCount;
                int f = cardsPerColumn * columnCount;
                if (gameState.timeout == f)
                    pendingCount = 0;
                else {
                    cardsPerColumn++;
                    pendingCount = gameState.timeout - f;
                }

                scrollOffset3 = 0;
                pageOffset = 0;
                // Visible rows from the pitch estimate; the vertical gap is then spread like the
                // horizontal one, and contentHeight gives the full scroll height used by the
                // scroll bar and onItemAction.
                minDragCount = boardRect.height / cellHeight; // 可见个数
                lastX = 0;

                boardOffsetY = (boardRect.height - minDragCount * cellHeight2) / (minDragCount * 2);
                cellHeight = cellHeight2 + boardOffsetY * 2;
                contentHeight = cardsPerColumn * cellHeight;
                if (minDragCount > cardsPerColumn)
                    minDragCount = cardsPerColumn;

                // A shown focus mark moves back to the top-left table because the grid may have
                // changed shape.
                if (focusSlot != -1) {
                    focusSlot = 0;
                    dragStart = 0;
                    refreshFocus(false);
                }

                if (leftPanelHandler != null) {
                    leftPanelHandler.scrollX = 0;
                    leftPanelHandler.scrollY = 0;
                }

                // In waiting mode the message log keeps its scroll inside the new bounds and the
                // bottom buttons are placed again.
                if (gameState.waiting) {
                    MessageLogView.clampScroll(chatScreen);
                    drawPanelContents();
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public static BitmapHolder[][] boardImages;
    public static BitmapHolder markerSprite;
    public short rowStep = 2;
    /**
     * Seat menu popup, created on the first showTooltip.
     */
    public InfoPopup tooltip = null;
    public int focusRow = 0;
    public Frame panelRect = new Frame();
    /**
     * Divider being dragged: a press copies the strip into dragRect, onDrag moves it, and
     * onRelease applies it to the layout.
     */
    public Frame dragRect = new Frame();
    /**
     * -1 none, 1 first half-screen divider, 2 second half-screen divider, 3 chat splitter.
     * dragLineX, dragLineY and dragArrow position the arrow drawn during the drag.
     */
    public int dragMode = -1;
    public int dragLineY = -1;
    public int dragLineX = 0;
    public int dragStartLineY = 0;
    /**
     * -1 no panel, 1 chat panel, 2 player list; used only outside half-screen.
     */
    public int panelMode = -1;
    /**
     * Font name list, font size list and emoji tab bar; each is non-null only while shown, and
     * isBusy treats any of them as busy.
     */
    public ScrollableList overlayA = null;
    public ScrollableList extraOverlayB = null;
    public TabBar animationLayer = null;

   /**
    * Places actionButton inside a table drawn at (x, y), next to the given seat. Its size is the
    * measured label width plus a third of textSize, by textSize plus that padding; textSize 18
    * adds 6. Two seats: seat 1 bottom-left, else bottom-right. Three: seat 2 bottom-left, seat 1
    * at the top from 43/70 of the width, else bottom-right. Four: seat 3 top-right, 2 bottom-left,
    * 1 bottom-centre, else bottom-right.
    */
   private void applyCellMark(int slot, int x, int y) {
      int textWidth = (int)ChatLayout.sizePaint.measureText("开始");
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

   /**
    * Opens the main menu anchored at (x, y). It closes other popups, picks the label set, rebuilds
    * check marks from gameState.enabled, the sound flag and gameState.visible, sizes itself to the
    * widest label, and sits above y or, with below, from y down. setClampedBounds then keeps it on
    * screen and inside the chosen band.
    */
   private void setSlotActive(int x, int y, boolean below) {
      try {
         // An already open main menu is closed here too, which also runs its gameState callbacks.
         this.processPendingUpdates();
         int lineHeight = ChatLayout.lineHeight;
         int rowHeight = ChatLayout.lineHeight + lineHeight;
         this.mainMenu.setRowHeight(rowHeight);
         if (this.gameState.loading) {
            if (this.menuIndex == 0) {
               this.mainMenu.labels = compactMenuItems;
            } else if (this.menuIndex == 1) {
               this.mainMenu.labels = compactRecordMenuItems;
            }
         } else if (this.menuIndex == 0) {
            this.mainMenu.labels = mainMenuItems;
         } else if (this.menuIndex == 1) {
            this.mainMenu.labels = recordMenuItems;
         }

         boolean[] checked = new boolean[this.mainMenu.labels.length];

         for(int i = 0; i < checked.length; ++i) {
            checked[i] = false;
         }

         // Check positions follow the label offsets: compact sets put chat, sound and invites at 0
         // to 2 and always check index 6; full sets use 2 to 4.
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

         this.mainMenu.checked = checked;
         // Height is the row count times two line heights plus 5: 12 rows at lineHeight 20 give
         // 485. Width is at least 100 or the widest label plus two line heights.
         int height = this.mainMenu.labels.length * rowHeight + 5;
         int width = 100;
         Paint paint = ChatLayout.sizePaint;

         for(int i = 0; i < this.mainMenu.labels.length; ++i) {
            int itemWidth = ChatLayout.lineHeight * 2 + (int)paint.measureText(this.mainMenu.labels[i]);
            if (width < itemWidth) {
               width = itemWidth;
            }
         }

         // Centred on x, except in half-screen where it sits against the right edge.
         int left = x - width / 2;
         if (this.gameState.loading) {
            left = ChatLayout.screenWidth - width;
         }

         int top = y - height;
         if (below) {
            top = y;
         }

         // A menu that would rise above the top bar is cut to the space between the top bar and y.
         if (top < TT365.topBarHeight + 1) {
            height = y - TT365.topBarHeight - 1;
            top = TT365.topBarHeight + 1;
         }

         // The band is [top bar + 1, y] when opening upward and [y, dividerY] when opening
         // downward.
         int minY = TT365.topBarHeight + 1;
         if (below) {
            minY = y;
         }

         int maxY = ChatLayout.dividerY;
         if (!below) {
            maxY = y;
         }

         setClampedBounds(this.mainMenu, left, top, width, height, minY, maxY);
         this.mainMenu.dragging = true;
      } catch (Throwable e) {
         Log.i("KKK", "ex1=" + e.toString());
         e.printStackTrace();
      }

   }

   /**
    * Draws a red dot ringed in cyan with a cyan triangle under it, starting near (x, y). Dot,
    * triangle height and base are 7, 7 and 10 px, scaled by cellWidth2 / 70 on larger cells, so
    * cellWidth2 140 gives 14, 14 and 20.
    */
   private void drawAlertIcon(Canvas canvas, int x, int y) {
      int size;
      int lineLength;
      int baseWidth;
      if (this.cellWidth2 > 70) {
         size = this.cellWidth2 * 7 / 70;
         lineLength = this.cellWidth2 * 7 / 70;
         baseWidth = this.cellWidth2 * 10 / 70;
      } else {
         baseWidth = 10;
         lineLength = 7;
         size = 7;
      }

      sizePaint.setARGB(255, 255, 0, 0);
      canvas.drawArc(new RectF((float)(x + 2), (float)(y + 0), (float)(x + 2 + size), (float)(y + 0 + size)), 0.0F, 360.0F, true, sizePaint);
      sizePaint.setARGB(255, 0, 255, 255);
      // sizePaint is shared by all drawing here, so the style goes back to FILL right after the
      // outline.
      sizePaint.setStyle(Paint.Style.STROKE);
      canvas.drawArc(new RectF((float)(x + 2), (float)(y + 0), (float)(x + 2 + size), (float)(y + 0 + size)), 0.0F, 360.0F, true, sizePaint);
      sizePaint.setStyle(Paint.Style.FILL);
      canvas.drawLine((float)(x + 2 + size / 2), (float)(y + size), (float)(x + 0), (float)(y + size + lineLength), sizePaint);
      canvas.drawLine((float)(x + 2 + size / 2), (float)(y + size), (float)(x + baseWidth), (float)(y + size + lineLength), sizePaint);
      canvas.drawLine((float)(x + 0), (float)(y + size + lineLength), (float)(x + baseWidth), (float)(y + size + lineLength), sizePaint);
   }

   /**
    * Intersects the rectangle with boardRect and the current clip. Callers reopen the clip with a
    * full-screen REPLACE afterwards; a rectangle wholly outside the board leaves nothing drawable.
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
      // Shifts left to fit, pins at 0, and only then, if still too wide, takes the full screen
      // width.
      if (x + width > screenWidth) {
         x = screenWidth - width;
      }

      if (x < 0) {
         x = 0;
      }

      if (x + width > screenWidth) {
         width = screenWidth;
      }

      // Height is capped to the band before the y checks, so they can always place the menu inside
      // [minY, maxY].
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

   /**
    * Places the bottom-bar buttons without drawing them. Outside half-screen: with the player list
    * open, cancel goes to the right edge and the badge to the centre; with no open items, cancel
    * and send sit side by side on the right; with open items, the badge takes the right edge and
    * both buttons move left of it. In half-screen waiting mode sendButton is right-aligned in
    * panelRect.
    */
   private void drawPanelContents() {
      if (!this.gameState.loading) {
         int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
         // Centres the buttons vertically in the band below dividerY.
         int buttonY = (screenHeight + dividerY - this.cancelButton.height) / 2;
         int openCount = TT365.getOpenItemCount();
         int badgeSize = screenHeight - dividerY - 4;
         if (this.panelMode == 2) {
            this.cancelButton.width = buttonWidth;
            this.cancelButton.setPosition(screenWidth - this.cancelButton.width - 1, buttonY);
            if (openCount > 0) {
               TT365.countBadge.setBounds((screenWidth - badgeSize) / 2, dividerY + 2, badgeSize, badgeSize);
            }
         } else if (openCount <= 0) {
            this.cancelButton.width = buttonWidth;
            this.cancelButton.setPosition(screenWidth - buttonWidth - 1 - ChatLayout.lineHeight / 2, buttonY);
            int friendX = this.cancelButton.left - ChatLayout.lineHeight / 2 - buttonWidth;
            this.sendButton.width = buttonWidth;
            this.sendButton.setBounds(friendX, buttonY, buttonWidth, this.cancelButton.height);
         } else {
            int badgeX = screenWidth - 1 - badgeSize;
            TT365.countBadge.setBounds(badgeX, dividerY + 2, badgeSize, badgeSize);
            // At full width the gap simplifies to (1.5 line heights - badge) / 3. Each loop step
            // narrows both buttons by 1 px, widening the gap by 2/3 px, until the gap reaches a
            // quarter line or the width 2.25 line heights.
            int gap = (buttonWidth * 2 + ChatLayout.lineHeight * 3 / 2 - badgeSize - buttonWidth * 2) / 3;
            int width;
            // 间距太小时逐步缩窄按钮
            for(width = buttonWidth; gap < ChatLayout.lineHeight / 4 && width > ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4; width--, gap = (buttonWidth * 2 + ChatLayout.lineHeight * 3 / 2 - badgeSize - width * 2) / 3) {
            }

            int chatX = badgeX - gap - width;
            this.cancelButton.width = width;
            this.cancelButton.setPosition(chatX, buttonY);
            this.sendButton.width = width;
            this.sendButton.setPosition(chatX - gap - width, buttonY);
         }
      } else if (this.gameState.waiting) {
         // In half-screen waiting mode the send button is 8 px shorter than panelRect, or as tall
         // as it when that would be under 1.25 line heights.
         this.sendButton.width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;
         this.sendButton.height = this.panelRect.height - 8;
         if (this.sendButton.height < ChatLayout.lineHeight + ChatLayout.lineHeight / 4) {
            this.sendButton.height = this.panelRect.height;
         }

         int left = this.panelRect.left + this.panelRect.width - 2 - this.sendButton.width;
         int top = this.panelRect.top + (this.panelRect.height - this.sendButton.height) / 2;
         this.sendButton.setPosition(left, top);
      }

   }

   /**
    * Repaints only the chat area through a partial lockCanvas on the surface holder: editor,
    * channel, toolbar and splitter, plus the drag arrow during a splitter drag. It runs only when
    * this view is shown and no panel covers it, and afterwards closes any open edit or paste menu
    * of the two editors, which this partial paint does not draw.
    */
   private void refreshPanel() {
      if (this.isReady() && !this.hasOpenPanel()) {
         Canvas canvas = null;
         boolean locked = false;

         try {
            canvas = TT365.mainView.holder.lockCanvas(new Rect(this.dirtyRect.left, this.dirtyRect.top, this.dirtyRect.left + this.dirtyRect.width, this.dirtyRect.top + this.dirtyRect.height));
            if (canvas != null) {
               locked = true;
               this.activeLayer.draw(canvas);
               // A layer's onDraw can narrow the clip; a REPLACE with the dirty rectangle reopens it
               // before the next layer.
               canvas.clipRect((float)this.dirtyRect.left, (float)this.dirtyRect.top, (float)(this.dirtyRect.left + this.dirtyRect.width), (float)(this.dirtyRect.top + this.dirtyRect.height), Region.Op.REPLACE);
               this.channel.draw(canvas);
               canvas.clipRect((float)this.dirtyRect.left, (float)this.dirtyRect.top, (float)(this.dirtyRect.left + this.dirtyRect.width), (float)(this.dirtyRect.top + this.dirtyRect.height), Region.Op.REPLACE);
               this.actionList.drawContent(canvas);
               canvas.clipRect((float)this.dirtyRect.left, (float)this.dirtyRect.top, (float)(this.dirtyRect.left + this.dirtyRect.width), (float)(this.dirtyRect.top + this.dirtyRect.height), Region.Op.REPLACE);
               TT365View.fillLeftRect(canvas, this.dirtyRect2);
               if (this.dragMode == 3) {
                  canvas.clipRect((float)this.dirtyRect.left, (float)this.dirtyRect.top, (float)(this.dirtyRect.left + this.dirtyRect.width), (float)(this.dirtyRect.top + this.dirtyRect.height), Region.Op.REPLACE);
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

         // The canvas is posted only when the lock succeeded, including after a drawing error, so
         // the surface is not left locked.
         if (locked) {
            try {
               TT365.mainView.holder.unlockCanvasAndPost(canvas);
            } catch (Throwable e) {
            }
         }

         try {
            if (this.activeLayer != null && this.activeLayer.editMenu != null && this.activeLayer.editMenu.dragging) {
               this.activeLayer.editMenu.dragging = false;
            }

            if (this.activeLayer != null && this.activeLayer.pasteMenu != null && this.activeLayer.pasteMenu.dragging) {
               this.activeLayer.pasteMenu.dragging = false;
            }

            if (this.channel != null && this.channel.editMenu != null && this.channel.editMenu.dragging) {
               this.channel.editMenu.dragging = false;
            }

            if (this.channel != null && this.channel.pasteMenu != null && this.channel.pasteMenu.dragging) {
               this.channel.pasteMenu.dragging = false;
            }
         } catch (Throwable e) {
         }
      }

   }

   /**
    * Scans the visible page column by column, row by row and seat from highest to lowest for the
    * first empty seat; on a hit it moves the focus mark there and returns true. focusSlot packs
    * column and seat as column * slotCount + (slotCount - 1 - seat): column 1, seat 2 of three
    * gives 3.
    */
   private boolean pageHasFreeSlot() {
      boolean found = false;
      for(int column = 0; column < this.columnCount; ++column) {
         for(int row = 0; row < this.minDragCount; ++row) {
            for(int layer = this.slotCount - 1; layer >= 0; --layer) {
               int index = (this.pageOffset + row) * this.columnCount + column;
               // Indexes past the last table, on a partial last row, are skipped.
               if (index < this.cells.length && this.cells[index].targets[layer] == -1) {
                  this.focusSlot = column * this.slotCount + (this.slotCount - 1 - layer);
                  this.focusRow = this.pageOffset + row;
                  this.dragStart = this.pageOffset + row;
                  this.refreshFocus(false);
                  return true;
               }
            }
         }
      }

      return found;
   }

   private boolean isActiveSlot() {
      // Decodes the numbering from pageHasFreeSlot: focusSlot 8 with slotCount 3 gives column 2,
      // layer 0.
      int column = this.focusSlot / this.slotCount;
      int layer = this.slotCount - 1 - this.focusSlot % this.slotCount;
      int index = column + this.focusRow * this.columnCount;
      // True when the focused seat is the player's own seat; refreshFocus then uses a shorter
      // mark.
      return this.selectedIndex == index && this.activeSlot == layer;
   }

   /**
    * Closes the seat menu and deselects. When a target seat is set, that cell is removed from its
    * user's page list, the seat is emptied locally and gameState.onReady gets the cell and seat;
    * refreshFocus(true) then recomputes the mark and asks for a repaint.
    */
   private void clearSelection() {
      this.tooltipVisible = false;
      this.dialogShown = false;
      this.selectedIndex = -1;
      if (this.lastCellRow != -1 && this.pendingFlag != -1) {
         try {
            Book book = this.gameState.findInfoById(this.cells[this.lastCellRow].targets[this.pendingFlag]);
            if (book != null) {
               Book.removePage(book, this.lastCellRow);
            }
         } catch (Throwable e) {
         }

         // A failed user lookup above still lets the seat be emptied here.
         this.cells[this.lastCellRow].targets[this.pendingFlag] = -1;
         this.gameState.onReady(this.lastCellRow, this.pendingFlag);
      }

      this.actionButtonVisible = false;
      this.refreshFocus(true);
   }

   // 关闭所有打开的菜单和覆盖层，有关闭的返回 true
   private boolean processPendingUpdates() {
      boolean changed = false;
      if (this.backgroundMenu != null && this.backgroundMenu.dragging) {
         this.backgroundMenu.dragging = false;
         changed = true;
      }

      // Closing the main menu this way also runs gameState.onTurnPass and onRoundEnd, which
      // handleDialogClose does not.
      if (this.mainMenu != null && this.mainMenu.dragging) {
         this.mainMenu.dragging = false;
         this.gameState.onTurnPass();
         this.gameState.onRoundEnd();
         changed = true;
      }

      if (this.brightnessSlider != null && this.brightnessSlider.pressed) {
         this.brightnessSlider.pressed = false;
         changed = true;
      }

      if (this.brightnessMenu != null && this.brightnessMenu.dragging) {
         this.brightnessMenu.dragging = false;
         changed = true;
      }

      // Only the first non-null of overlayA, extraOverlayB and effectLayer is dropped per call;
      // the next call takes the next one.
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

      if (this.activeLayer != null && this.activeLayer.editMenu != null && this.activeLayer.editMenu.dragging) {
         this.activeLayer.editMenu.dragging = false;
         changed = true;
      }

      if (this.activeLayer != null && this.activeLayer.pasteMenu != null && this.activeLayer.pasteMenu.dragging) {
         this.activeLayer.pasteMenu.dragging = false;
         changed = true;
      }

      if (this.channel != null && this.channel.editMenu != null && this.channel.editMenu.dragging) {
         this.channel.editMenu.dragging = false;
         changed = true;
      }

      if (this.channel != null && this.channel.pasteMenu != null && this.channel.pasteMenu.dragging) {
         this.channel.pasteMenu.dragging = false;
         changed = true;
      }

      return changed;
   }

   /**
    * Opens the seat menu for (lastCellRow, pendingFlag): fills its items through buildInfoPanel,
    * points it at the seat, recomputes focus and requests a repaint. When the seat's id is not
    * positive or has no info in gameState, gameState.onFlag is called with the cell and seat.
    */
   private void showTooltip() {
      try {
         if (this.tooltip == null) {
            this.tooltip = new InfoPopup(this.gameState, 0);
         }

         if (!this.mainMenu.dragging) {
            boolean shown = this.dialogShown;
         }

         this.dialogShown = true;
         this.buildInfoPanel();
         int x = this.getCellX(this.lastCellRow);
         // On boards wider than 170 the pointer moves right onto the seat: +35 for seat 0 and +13
         // for others, with 2 or 3 px more when the cell starts left of x 40.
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

         int y = this.getCellY(this.lastCellRow);
         this.tooltip.pointerX = x;
         this.tooltip.pointerY = y + 5;
         this.tooltipVisible = true;
         this.refreshFocus(false);
         TT365.isCurrentMark((LayoutPanel)this);
         short target = this.cells[this.lastCellRow].targets[this.pendingFlag];
         if (target <= 0 || this.gameState.findInfoById(target) == null) {
            this.gameState.onFlag(this.lastCellRow, this.pendingFlag);
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   // 格子所在行的屏幕 y，移出盘面时为 -1
   private int getCellY(int index) {
      // Example: index 7 in 3 columns is row 2, so y is board top plus scroll plus gap plus two
      // pitches. The cell counts as visible until its bottom passes above y 0, not above the board
      // top.
      int row = index / this.columnCount;
      int top = this.boardRect.top + this.scrollOffset3 + this.boardOffsetY;
      int y = row * this.cellHeight + top;
      return y < this.boardRect.top + this.boardRect.height && this.cellHeight2 + y >= 0 ? y : -1;
   }

   /**
    * Draws the whole table image at (x, y), clipped to one cell and the board; save and restore
    * undo the clip afterwards.
    */
   private void drawLabel(Canvas canvas, int x, int y) {
      canvas.save();
      this.clipToBoard(canvas, x, y, x + this.cellWidth2, y + this.cellHeight2);
      this.backImage.drawable.setBounds(x, y, this.backImage.width + x, this.backImage.height + y);
      this.backImage.drawable.draw(canvas);
      canvas.restore();
   }

   /**
    * Shows an occupied seat of a two-seat table by sliding the image strip under a half-cell clip.
    * Level 0 uses frame * cellWidth2, level 1 (3 - frame) * cellWidth2, and half 1 adds half a
    * frame for the right side; frames outside 1 to 2 become 2. Example: cellWidth2 70, level 0,
    * frame 1, half 1 give offset 105.
    */
   private void drawHalfPiece(Canvas canvas, int x, int y, int frame, int half) {
      if (frame <= 0 || frame > 2) {
         frame = 2;
      }

      int offset = this.cellWidth2 * frame;
      if (this.gameState.level == 1) {
         offset = (3 - frame) * this.cellWidth2;
      }

      if (half == 1) {
         offset += this.cellWidth2 / 2;
      }

      canvas.save();
      this.clipToBoard(canvas, x, y, x + this.cellWidth2 / 2, y + this.cellHeight2);
      this.backImage.drawable.setBounds(x - offset, y, x - offset + this.backImage.width, this.backImage.height + y);
      this.backImage.drawable.draw(canvas);
      canvas.restore();
   }

   /**
    * Column is the index modulo columnCount; the left edge adds one gap before the first table and
    * two per earlier column. Example: index 4 in 3 columns with gap 15 and width 110 is column 1
    * at boardRect.left + 1 + 45 + 110.
    */
   private int getCellX(int index) {
      int column = index - index / this.columnCount * this.columnCount;
      int left = this.boardRect.left + 1 + this.boardOffsetX * (column * 2 + 1);
      return column * this.cellWidth2 + left;
   }

   /**
    * Draws the full chat area outside waiting mode: editor, input channel, toolbar, splitter and
    * drag arrow, then any open edit or paste menu, the style bar, both font lists and the emoji
    * bar on top. Each REPLACE clip widens the clip back to the screen before the next layer.
    */
   private void drawFrame(Canvas canvas) {
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
      this.activeLayer.draw(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
      TT365.inputEditor = this.channel; // the chat box drawn here takes what is typed
      this.channel.draw(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
      this.actionList.drawContent(canvas);
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
      TT365View.fillLeftRect(canvas, this.dirtyRect2);
      if (this.dragMode == 3) {
         canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
         TT365View.fillRightRect(canvas, this.dragRect);
         if (this.dragLineY != -1) {
            TT365View.drawArrowButton(canvas, this.dragLineX, this.dragStartLineY, this.dragLineY);
         }
      }

      if (this.activeLayer != null && this.activeLayer.editMenu != null && this.activeLayer.editMenu.dragging) {
         this.activeLayer.editMenu.draw(canvas);
      }

      if (this.activeLayer != null && this.activeLayer.pasteMenu != null && this.activeLayer.pasteMenu.dragging) {
         this.activeLayer.pasteMenu.draw(canvas);
      }

      if (this.channel != null && this.channel.editMenu != null && this.channel.editMenu.dragging) {
         this.channel.editMenu.draw(canvas);
      }

      if (this.channel != null && this.channel.pasteMenu != null && this.channel.pasteMenu.dragging) {
         this.channel.pasteMenu.draw(canvas);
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

   /**
    * Marks a seat: small screens (sizeLevel under 3) get a cyan V with its tip at (x, y), others
    * get cursorSprite at its natural size with its top 8 px above y.
    */
   private void drawCursor(Canvas canvas, int x, int y) {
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

   /**
    * Draws one seat of a three-seat table from the image strip: frame selects the strip frame as
    * in drawHalfPiece, and kind selects the seat's source offset and clip width (2 left, 1 middle,
    * 0 right), scaled by cellWidth2 / 70 on larger cells. Example: sizeLevel 3, kind 0 and
    * cellWidth2 140 give an offset of 90 plus the frame and a clip width of 50.
    */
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
      if (this.cellWidth2 > 70) {
         imageOffset = frameOffset + offsetX * this.cellWidth2 / 70;
         clipWidth = clipWidth * this.cellWidth2 / 70;
      } else {
         imageOffset = frameOffset + offsetX;
      }

      this.clipToBoard(canvas, x, y, x + clipWidth, y + this.cellHeight2);
      this.backImage.drawable.setBounds(x - imageOffset, y, x - imageOffset + this.backImage.width, this.backImage.height + y);
      this.backImage.drawable.draw(canvas);
      // The clip is reset to the whole screen, so callers clip to the board again before drawing
      // more.
      canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
   }

   /**
    * Handles the header menu item: for the current dialog it hides any open seat menu and opens
    * the main menu at x 0 above dividerY.
    */
   private void onDialogClosed(MoveType dialog) {
      if (dialog != null && dialog == this.currentDialog) {
         if (this.dialogShown) {
            this.tooltipVisible = false;
            this.dialogShown = false;
         }

         this.setSlotActive(0, ChatLayout.dividerY, false);
         this.mainMenu.redraw();
      }
   }

   /**
    * Returns the grid column under x by subtracting the pitch until nothing is left. Example:
    * board left 0 and pitch 140: x 300 gives 2, and x 280, on the boundary, gives 1.
    */
   private int countScrolledRows(int x) {
      int count = 0;

      for(int rest = x - this.boardRect.left - this.cellWidth; rest > 0; rest -= this.cellWidth) {
         ++count;
      }

      return count;
   }

    public static BitmapHolder sharedBitmap;

    // Draws the visible grid of numbered cells with their pieces, markers and the current-turn highlight.
    private void drawBoard(Canvas canvas) {
        try {
            if (backImage != null) {
                int top = boardRect.top + this.boardOffsetY;
                int cellY = scrollOffset3 + top;
                int index = -1;
                // The current user's record lists the cells to outline in its pages and marks
                // arrays.
                Book book = gameState.findInfoById(gameState.currentTurn);
                for (int row = 0; row < cardsPerColumn; row++) {
                    int left = boardRect.left;
                    int cellX = boardOffsetX + left;
                    for (int col = 0; col < columnCount; col++) {
                        index++;
                        // The last row may be partial; an index past the last table ends the row
                        // and then, below, the whole draw.
                        if (index > gameState.timeout - 1) {
                            break;
                        }
                        // Rows outside the board are skipped but still advance cellY.
                        if (cellY > boardRect.top - cellHeight2 && cellY < boardRect.top + boardRect.height) {
                            if (slotCount == 2) {
                                if (index >= 0 && index <= gameState.timeout - 1) {
                                    if (sizeLevel < 3) {
                                        if (index >= 0 && index <= gameState.timeout - 1) {
                                            drawLabel(canvas, cellX, cellY);
                                            // drawLabel restores the earlier clip, so the board
                                            // clip is applied again before the icons and pieces.
                                            clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            if (index == hoverGroup) {
                                                if (hoverSlot == 1) {
                                                    drawAlertIcon(canvas, cellX + 3, cellY + 3);
                                                } else if (hoverSlot == 0) {
                                                    drawAlertIcon(canvas, cellWidth2 + cellX - 14, cellY + 3);
                                                }
                                            }
                                            int occupied = 0;
                                            byte kind = 0;
                                            int marked;
                                            // Seat fields are read under the same lock that
                                            // setSlot and clearSlot write them with.
                                            synchronized (this) {
                                                if (cells[index].targets[1] != -1) {
                                                    occupied = 1;
                                                    kind = cells[index].levels[1];
                                                    // counts 2, from setSlot type 1, adds the cursor
                                                    // mark on the seat.
                                                    if (cells[index].counts[1] == 2) {
                                                        marked = 1;
                                                        occupied = 1;
                                                    } else {
                                                        marked = 0;
                                                    }
                                                } else {
                                                    marked = 0;
                                                }
                                            }
                                            if (occupied != 0) {
                                                if (backImage != null) {
                                                    // Seat 1 draws on the left half, seat 0 on the right
                                                    // half.
                                                    drawHalfPiece(canvas, cellX, cellY, kind, 0);
                                                    clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                                }
                                                if (marked != 0) {
                                                    drawCursor(canvas, cellX + 3, cellY + 3);
                                                }
                                            }
                                            int occupied2 = 0;
                                            int marked2;
                                            synchronized (this) {
                                                if (cells[index].targets[0] != -1) {
                                                    occupied2 = 1;
                                                    kind = cells[index].levels[0];
                                                    if (cells[index].counts[0] == 2) {
                                                        marked2 = 1;
                                                        occupied2 = 1;
                                                    } else {
                                                        marked2 = 0;
                                                    }
                                                } else {
                                                    marked2 = 0;
                                                }
                                            }
                                            if (occupied2 != 0) {
                                                if (backImage != null) {
                                                    drawHalfPiece(canvas, cellX + cellWidth2 / 2, cellY, kind, 1);
                                                    clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                                }
                                                if (marked2 != 0) {
                                                    drawCursor(canvas, cellWidth2 + cellX - 3, cellY + 3);
                                                }
                                            }
                                            int fontIndex;
                                            // A font step applies only when both screen sides are
                                            // below its bound. 480x640 gets indexBelow2, 480x800
                                            // gets indexBelow3 and 700x1100 gets indexBelow4.
                                            if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                        fontIndex = ChatLayout.indexBelow1;
                                                    } else {
                                                        fontIndex = ChatLayout.indexBelow2;
                                                    }
                                                } else {
                                                    fontIndex = ChatLayout.indexBelow3;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.indexBelow4;
                                            }
                                            Paint paint = ChatLayout.paints[fontIndex];
                                            paint.setARGB(255, 255, 255, 255);
                                            String label = String.valueOf(index + 1);
                                            float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                            // The table number sits near the bottom: its top is
                                            // cellHeight2 + 9 below cellY minus the font's line
                                            // height, and the baseline adds the ascent.
                                            int textTop = cellHeight2 + cellY + 9 - ChatLayout.lineHeights[fontIndex];
                                            canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                        }
                                    } else {
                                        drawLabel(canvas, cellX, cellY);
                                        clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                        if (index == hoverGroup) {
                                            if (hoverSlot == 1) {
                                                int offsetX = 5;
                                                int offsetY = 8;
                                                if (cellWidth2 > 70) {
                                                    offsetX = cellWidth2 * 5 / 70;
                                                    offsetY = cellWidth2 * 8 / 70;
                                                }
                                                drawAlertIcon(canvas, offsetX + cellX, offsetY + cellY);
                                            } else if (hoverSlot == 0) {
                                                int offsetX = 15;
                                                int offsetY = 8;
                                                if (cellWidth2 > 70) {
                                                    offsetX = cellWidth2 * 15 / 70;
                                                    offsetY = cellWidth2 * 8 / 70;
                                                }
                                                drawAlertIcon(canvas, cellWidth2 + cellX - 1 - offsetX, offsetY + cellY);
                                            }
                                        }
                                        int occupied = 0;
                                        byte kind = 0;
                                        int marked;
                                        synchronized (this) {
                                            if (cells[index].targets[1] != -1) {
                                                occupied = 1;
                                                kind = cells[index].levels[1];
                                                if (cells[index].counts[1] == 2) {
                                                    marked = 1;
                                                    occupied = 1;
                                                } else {
                                                    marked = 0;
                                                }
                                            } else {
                                                marked = 0;
                                            }
                                        }
                                        if (occupied != 0) {
                                            if (backImage != null) {
                                                drawHalfPiece(canvas, cellX, cellY, kind, 0);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                            // Cells wider than 150 show the badge for seats whose
                                            // user's platform is not PC.
                                            if (!cells[index].flags[1] && cellWidth2 > 150) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX - 32, cellHeight2 / 3 + cellY);
                                            }
                                            if (marked != 0) {
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    drawCursor(canvas, cellX, cellY - 2);
                                                } else {
                                                    drawCursor(canvas, cellX + 10, cellY + 11);
                                                }
                                            }
                                        }
                                        int occupied2 = 0;
                                        int marked2;
                                        synchronized (this) {
                                            if (cells[index].targets[0] != -1) {
                                                occupied2 = 1;
                                                kind = cells[index].levels[0];
                                                if (cells[index].counts[0] == 2) {
                                                    marked2 = 1;
                                                    occupied2 = 1;
                                                } else {
                                                    marked2 = 0;
                                                }
                                            } else {
                                                marked2 = 0;
                                            }
                                        }
                                        if (occupied2 != 0) {
                                            if (backImage != null) {
                                                drawHalfPiece(canvas, cellX + cellWidth2 / 2, cellY, kind, 1);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                            if (!cells[index].flags[0] && cellWidth2 > 150) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX + 16, cellHeight2 / 3 + cellY);
                                            }
                                            if (marked2 != 0) {
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    drawCursor(canvas, cellWidth2 + cellX - 11, cellY - 2);
                                                } else {
                                                    drawCursor(canvas, cellWidth2 + cellX - 16 - 3, cellY + 13);
                                                }
                                            }
                                        }
                                        int fontIndex;
                                        if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                            if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                    fontIndex = ChatLayout.indexBelow1;
                                                } else {
                                                    fontIndex = ChatLayout.indexBelow2;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.indexBelow3;
                                            }
                                        } else {
                                            fontIndex = ChatLayout.indexBelow4;
                                        }
                                        Paint paint = ChatLayout.paints[fontIndex];
                                        paint.setARGB(255, 255, 255, 255);
                                        String label = String.valueOf(index + 1);
                                        float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                        int textTop = cellHeight2 + cellY + 11 - ChatLayout.lineHeights[fontIndex];
                                        canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                        // Region.Op.REPLACE widens the clip to the whole screen
                                        // again, so the turn outline drawn after this cell is not
                                        // cut to the board.
                                        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                                    }
                                }
                            } else if (slotCount == 3) {
                                if (index >= 0 && index <= gameState.timeout - 1) {
                                    if (sizeLevel < 3) {
                                        if (index >= 0 && index <= gameState.timeout - 1) {
                                            drawLabel(canvas, cellX, cellY);
                                            clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            if (index == hoverGroup) {
                                                // Three seats: 2 is on the left, 1 in the middle and
                                                // 0 on the right, for icons, pieces and cursors
                                                // alike.
                                                if (hoverSlot == 2) {
                                                    drawAlertIcon(canvas, cellX + 6, cellY + 13);
                                                } else if (hoverSlot == 1) {
                                                    drawAlertIcon(canvas, cellX + 20, cellY + 3);
                                                } else if (hoverSlot == 0) {
                                                    drawAlertIcon(canvas, cellX + 39, cellY + 13);
                                                }
                                            }
                                            if (cells[index].targets[2] != -1) {
                                                byte kind = cells[index].levels[2];
                                                if (backImage != null) {
                                                    drawMenuButton(canvas, cellX, cellY, kind, 2);
                                                    clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                                }
                                                if (cells[index].counts[2] == 2) {
                                                    drawCursor(canvas, cellX + 4, cellY + 11);
                                                }
                                            }
                                            if (cells[index].targets[1] != -1) {
                                                byte kind = cells[index].levels[1];
                                                if (backImage != null) {
                                                    drawMenuButton(canvas, cellX + 19, cellY, kind, 1);
                                                    clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                                }
                                                if (cells[index].counts[1] == 2) {
                                                    drawCursor(canvas, cellX + 22, cellY + 6);
                                                }
                                            }
                                            if (cells[index].targets[0] != -1) {
                                                byte kind = cells[index].levels[0];
                                                if (backImage != null) {
                                                    drawMenuButton(canvas, cellX + 33, cellY, kind, 0);
                                                    clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                                }
                                                if (cells[index].counts[0] == 2) {
                                                    drawCursor(canvas, cellX + 48, cellY + 12);
                                                }
                                            }
                                            int fontIndex;
                                            if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                        fontIndex = ChatLayout.indexBelow1;
                                                    } else {
                                                        fontIndex = ChatLayout.indexBelow2;
                                                    }
                                                } else {
                                                    fontIndex = ChatLayout.indexBelow3;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.indexBelow4;
                                            }
                                            Paint paint = ChatLayout.paints[fontIndex];
                                            paint.setARGB(255, 255, 255, 255);
                                            String label = String.valueOf(index + 1);
                                            float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                            int textTop = cellHeight2 + cellY + 9 - ChatLayout.lineHeights[fontIndex];
                                            canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                                        }
                                    } else {
                                        drawLabel(canvas, cellX, cellY);
                                        clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                        int offsetX = 0;
                                        int offsetY = 0;
                                        if (index == hoverGroup) {
                                            // Large three-seat icon offsets are 70-wide base
                                            // values scaled by cellWidth2 / 70.
                                            if (hoverSlot == 2) {
                                                offsetX = 8;
                                                offsetY = 13;
                                            } else if (hoverSlot == 1) {
                                                offsetX = 30;
                                                offsetY = 2;
                                            } else if (hoverSlot == 0) {
                                                offsetX = 50;
                                                offsetY = 13;
                                            }
                                            if (cellWidth2 > 70) {
                                                offsetX = offsetX * cellWidth2 / 70;
                                                offsetY = offsetY * cellWidth2 / 70;
                                            }
                                            drawAlertIcon(canvas, offsetX + cellX, offsetY + cellY);
                                        }
                                        if (cells[index].targets[2] != -1) {
                                            byte kind = cells[index].levels[2];
                                            if (backImage != null) {
                                                drawMenuButton(canvas, cellX, cellY, kind, 2);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                            if (cells[index].counts[2] == 2) {
                                                int dx = 2;
                                                int dy = 11;
                                                if (cellWidth2 > 70) {
                                                    dx = cellWidth2 * 2 / 70;
                                                    dy = cellWidth2 * 11 / 70;
                                                }
                                                // Screens under 800 on both sides and larger ones
                                                // nudge the cursor differently, on top of the scaled
                                                // base offset.
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    dx++;
                                                    dy -= 3;
                                                } else {
                                                    dx -= 13;
                                                }
                                                drawCursor(canvas, cellX - dx, dy + cellY);
                                            }
                                        }
                                        if (cells[index].targets[1] != -1) {
                                            byte kind = cells[index].levels[1];
                                            if (backImage != null) {
                                                int dx = 25;
                                                if (cellWidth2 > 70) {
                                                    dx = cellWidth2 * 25 / 70;
                                                }
                                                drawMenuButton(canvas, cellX + dx, cellY, kind, 1);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                        }
                                        if (cells[index].targets[0] != -1) {
                                            byte kind = cells[index].levels[0];
                                            if (backImage != null) {
                                                int dx = 45;
                                                if (cellWidth2 > 70) {
                                                    dx = cellWidth2 * 45 / 70;
                                                }
                                                drawMenuButton(canvas, cellX + dx, cellY, kind, 0);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                            if (cells[index].counts[0] == 2) {
                                                int dx = 62;
                                                int dy = 12;
                                                if (cellWidth2 > 70) {
                                                    dx = cellWidth2 * 62 / 70;
                                                    dy = cellWidth2 * 12 / 70;
                                                }
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    dx -= 4;
                                                    dy -= 3;
                                                } else {
                                                    dx -= 2;
                                                    dy -= 5;
                                                }
                                                drawCursor(canvas, dx + cellX, dy + cellY);
                                            }
                                        }
                                        // The middle seat's cursor is drawn after all three pieces
                                        // so the side pieces do not cover it.
                                        if (cells[index].targets[1] != -1 && cells[index].counts[1] == 2) {
                                            int dx = 38;
                                            int dy = 2;
                                            if (cellWidth2 > 70) {
                                                dx = cellWidth2 * 38 / 70;
                                                dy = cellWidth2 * 2 / 70;
                                            }
                                            if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                dx -= 2;
                                                dy -= 2;
                                            } else {
                                                dx += 5;
                                            }
                                            drawCursor(canvas, dx + cellX, dy + cellY);
                                        }
                                        // Badges for non-PC users appear only on cells wider than
                                        // 150.
                                        if (cellWidth2 > 150) {
                                            if (cells[index].targets[2] != -1 && !cells[index].flags[2]) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX - 32 - 5, cellHeight2 / 2 + cellY);
                                            }
                                            if (cells[index].targets[1] != -1 && !cells[index].flags[1]) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX - 5, cellHeight2 / 3 + cellY + 5);
                                            }
                                            if (cells[index].targets[0] != -1 && !cells[index].flags[0]) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX + 16 + 9, cellHeight2 / 2 + cellY);
                                            }
                                        }
                                        int fontIndex;
                                        if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                            if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                    fontIndex = ChatLayout.indexBelow1;
                                                } else {
                                                    fontIndex = ChatLayout.indexBelow2;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.indexBelow3;
                                            }
                                        } else {
                                            fontIndex = ChatLayout.indexBelow4;
                                        }
                                        Paint paint = ChatLayout.paints[fontIndex];
                                        paint.setARGB(255, 255, 255, 255);
                                        String label = String.valueOf(index + 1);
                                        float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                        int textTop = cellHeight2 + cellY + 11 - ChatLayout.lineHeights[fontIndex];
                                        canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                                    }
                                }
                            } else if (slotCount == 4 && index >= 0 && index <= gameState.timeout - 1) {
                                if (sizeLevel < 3) {
                                    if (index >= 0 && index <= gameState.timeout - 1) {
                                        drawLabel(canvas, cellX, cellY);
                                        clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                        if (index == hoverGroup) {
                                            if (hoverSlot == 3) {
                                                drawAlertIcon(canvas, cellX + 19, cellY + 1);
                                            } else if (hoverSlot == 2) {
                                                drawAlertIcon(canvas, cellX + 2, cellY + 10);
                                            } else if (hoverSlot == 1) {
                                                drawAlertIcon(canvas, cellX + 19, cellY + 20);
                                            } else if (hoverSlot == 0) {
                                                drawAlertIcon(canvas, cellWidth2 + cellX - 13, cellY + 10);
                                            }
                                        }
                                        if (cells[index].targets[2] != -1) {
                                            byte kind = cells[index].levels[2];
                                            if (backImage != null) {
                                                drawBox(canvas, cellX, cellY, kind, 2);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                        }
                                        if (cells[index].targets[3] != -1) {
                                            byte kind = cells[index].levels[3];
                                            if (backImage != null) {
                                                drawBox(canvas, cellX, cellY, kind, 3);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                        }
                                        if (cells[index].targets[0] != -1) {
                                            byte kind = cells[index].levels[0];
                                            if (backImage != null) {
                                                drawBox(canvas, cellX, cellY, kind, 0);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                        }
                                        if (cells[index].targets[1] != -1) {
                                            byte kind = cells[index].levels[1];
                                            if (backImage != null) {
                                                drawBox(canvas, cellX, cellY, kind, 1);
                                                clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                            }
                                        }
                                        if (cells[index].targets[2] != -1 && cells[index].counts[2] == 2) {
                                            drawCursor(canvas, cellX + 4, cellY + 11);
                                        }
                                        if (cells[index].targets[3] != -1 && cells[index].counts[3] == 2) {
                                            drawCursor(canvas, cellX + 32, cellY + 6);
                                        }
                                        if (cells[index].targets[0] != -1 && cells[index].counts[0] == 2) {
                                            drawCursor(canvas, cellX + 48, cellY + 12);
                                        }
                                        if (cells[index].targets[1] != -1 && cells[index].counts[1] == 2) {
                                            drawCursor(canvas, cellX + 32, cellY + 21);
                                        }
                                        int fontIndex;
                                        if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                            if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                    fontIndex = ChatLayout.indexBelow1;
                                                } else {
                                                    fontIndex = ChatLayout.indexBelow2;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.indexBelow3;
                                            }
                                        } else {
                                            fontIndex = ChatLayout.indexBelow4;
                                        }
                                        Paint paint = ChatLayout.paints[fontIndex];
                                        paint.setARGB(255, 255, 255, 255);
                                        String label = String.valueOf(index + 1);
                                        float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                        int textTop = cellHeight2 + cellY + 9 - ChatLayout.lineHeights[fontIndex];
                                        canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                                    }
                                } else {
                                    drawLabel(canvas, cellX, cellY);
                                    clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                    int offsetX = 0;
                                    int offsetY = 0;
                                    int largeScreen;
                                    // largeScreen is set when either side is 600 or more; the
                                    // hover icon is then not drawn.
                                    if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                        largeScreen = 0;
                                    } else {
                                        largeScreen = 1;
                                    }
                                    if (largeScreen == 0 && index == hoverGroup) {
                                        if (hoverSlot == 3) {
                                            offsetX = 31;
                                            offsetY = 1;
                                        } else if (hoverSlot == 2) {
                                            offsetX = 4;
                                            offsetY = 16;
                                        } else if (hoverSlot == 1) {
                                            offsetX = 31;
                                            offsetY = 30;
                                        } else if (hoverSlot == 0) {
                                            offsetX = cellWidth2 - 36;
                                            offsetY = 16;
                                        }
                                        if (cellWidth2 > 70) {
                                            offsetX = offsetX * cellWidth2 / 70;
                                            offsetY = offsetY * cellWidth2 / 70;
                                        }
                                        drawAlertIcon(canvas, offsetX + cellX, offsetY + cellY);
                                    }
                                    if (cells[index].targets[2] != -1) {
                                        byte kind = cells[index].levels[2];
                                        if (backImage != null) {
                                            drawBox(canvas, cellX, cellY, kind, 2);
                                            clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                        }
                                    }
                                    if (cells[index].targets[3] != -1) {
                                        byte kind = cells[index].levels[3];
                                        if (backImage != null) {
                                            drawBox(canvas, cellX, cellY, kind, 3);
                                            clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                        }
                                    }
                                    if (cells[index].targets[0] != -1) {
                                        byte kind = cells[index].levels[0];
                                        if (backImage != null) {
                                            drawBox(canvas, cellX, cellY, kind, 0);
                                            clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                        }
                                    }
                                    if (cells[index].targets[1] != -1) {
                                        byte kind = cells[index].levels[1];
                                        if (backImage != null) {
                                            drawBox(canvas, cellX, cellY, kind, 1);
                                            clipToBoard(canvas, boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                                        }
                                    }
                                    if (cells[index].targets[2] != -1 && cells[index].counts[2] == 2) {
                                        if (largeScreen != 0) {
                                            drawCursor(canvas, cellX + 1, cellHeight2 / 2 + cellY + 35);
                                        } else {
                                            drawCursor(canvas, cellX - 2, cellY + 11);
                                        }
                                    }
                                    if (cells[index].targets[3] != -1 && cells[index].counts[3] == 2) {
                                        if (largeScreen != 0) {
                                            drawCursor(canvas, cellWidth2 / 2 + cellX + cellWidths[3] / 2 - 5, cellY + 10);
                                        } else {
                                            drawCursor(canvas, cellX + 26, cellY + 1);
                                        }
                                    }
                                    if (cells[index].targets[0] != -1 && cells[index].counts[0] == 2) {
                                        if (largeScreen != 0) {
                                            drawCursor(canvas, cellWidth2 / 2 + cellX + cellWidths[0] / 2 - 5, cellHeight2 / 2 + cellY + 35);
                                        } else {
                                            drawCursor(canvas, cellWidth2 + cellX - 10, cellY + 12);
                                        }
                                    }
                                    if (cells[index].targets[1] != -1 && cells[index].counts[1] == 2) {
                                        if (largeScreen != 0) {
                                            drawCursor(canvas, cellWidth2 / 2 + cellX - 35, cellHeight2 + cellY - 25);
                                        } else {
                                            drawCursor(canvas, cellX + 25, cellY + 33);
                                        }
                                    }
                                    int fontIndex;
                                    if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                        if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                            if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                fontIndex = ChatLayout.indexBelow1;
                                            } else {
                                                fontIndex = ChatLayout.indexBelow2;
                                            }
                                        } else {
                                            fontIndex = ChatLayout.indexBelow3;
                                        }
                                    } else {
                                        fontIndex = ChatLayout.indexBelow4;
                                    }
                                    Paint paint = ChatLayout.paints[fontIndex];
                                    paint.setARGB(255, 255, 255, 255);
                                    String label = String.valueOf(index + 1);
                                    float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                    int textTop = cellHeight2 + cellY + 11 - ChatLayout.lineHeights[fontIndex];
                                    canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                    canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                                }
                            }
                            if (book != null) {
                                int found;
                                if (book != null) {
                                    int k = 0;
                                    // Looks for index first in the book's pages and then
                                    // in its marks; a hit in either list
                                    // outlines the cell. The labelled break leaves both loops at
                                    // once, so found is set exactly once.
                                    search: while (true) {
                                        if (k >= book.pages.length) {
                                            for (int j = 0; j < book.marks.length; j++) {
                                                if (book.marks[j] == index) {
                                                    found = 1;
                                                    break search;
                                                }
                                            }
                                            found = 0;
                                            break;
                                        }
                                        if (book.pages[k] == index) {
                                            found = 1;
                                            break;
                                        }
                                        k++;
                                    }
                                } else {
                                    found = 0;
                                }
                                // The outline is green on level 0 and yellow otherwise, the same
                                // colors as draw's selection outline.
                                if (found != 0) {
                                    if (gameState.level == 0) {
                                        sizePaint.setARGB(255, 0, 255, 0);
                                    } else {
                                        sizePaint.setARGB(255, 255, 255, 0);
                                    }
                                    sizePaint.setStyle(Paint.Style.STROKE);
                                    canvas.drawRect(cellX - boardOffsetX / 2 - edgeInsetX, cellY - this.boardOffsetY / 2 - animFrame,
                                            cellX - boardOffsetX / 2 - edgeInsetX + cellWidth2 + boardOffsetX + edgeInsetX * 2,
                                            cellY - this.boardOffsetY / 2 - animFrame + cellHeight2 + this.boardOffsetY + animFrame * 2, sizePaint);
                                    sizePaint.setStyle(Paint.Style.FILL);
                                }
                            }
                        }
                        // Once a row starts below the board, the rest of that row is skipped.
                        if (cellY > boardRect.top + boardRect.height) {
                            break;
                        }
                        cellX += cellWidth2 + boardOffsetX * 2;
                    }
                    if (index > gameState.timeout - 1) {
                        return;
                    }
                    cellY += cellHeight2 + this.boardOffsetY * 2;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
	/**
	 * awaiting marks a chat panel to reopen once a panel or dialog closes; setVisible and setDirty
	 * consume it.
	 */
	public boolean awaiting = false;
	public int currentMode = 1;
	/**
	 * Help dialog (MODE_BOARD), settings popup (MODE_DRAG), record panel and rank panel;
	 * hasOpenPanel is true while any of them exists.
	 */
	public ChatInputPanel activeDialog = null;
	public SettingsMenu activePopup = null;
	public QiPuPanel chatWindow = null;
	public RankListView actionPanel = null;
	public String bannerText = "";
	public WeiboPage detailScreen = null;
	public StyleBar effectLayer = null;
	/**
	 * Dismissed by the next press anywhere.
	 */
	public Button overlayC = null;

	/**
	 * True while anything other than the bare board takes input: a full-screen page, the help
	 * dialog or settings popup in their mode, the record or rank panel, a divider drag, any open
	 * menu or slider, more than one open item with the overlay shown, or any overlay bar or list.
	 */
	@Override
	public final boolean isBusy() {
		return this.profileEditor != null && !this.profileEditor.destroyed
				|| this.detailScreen != null && !this.detailScreen.closed
				|| this.albumView != null && !this.albumView.closed
				|| this.activeDialog != null && this.currentMode == MODE_BOARD
				|| this.activePopup != null && this.currentMode == MODE_DRAG
				|| this.chatWindow != null && this.chatWindow.busy
				|| this.actionPanel != null && this.actionPanel.enabled
				|| this.dragMode == 1 || this.dragMode == 2
				|| this.backgroundMenu != null && this.backgroundMenu.dragging
				|| this.brightnessSlider != null && this.brightnessSlider.pressed
				|| this.brightnessMenu != null && this.brightnessMenu.dragging
				|| this.mainMenu.dragging
				|| TT365.getOpenItemCount() > 1 && TT365.overlayView.visible
				|| this.overlayC != null || this.effectLayer != null
				|| this.overlayA != null || this.extraOverlayB != null
				|| this.animationLayer != null;
	}

	/**
	 * Draws activeTile centred 8 px right of x and on y, scaled by cellWidth2 / 140 but never
	 * under 16 px. Example: a 40 px thumb on a 290-wide cell becomes 82 px.
	 */
	private void drawBadge(Canvas canvas, int x, int y) {
		if (activeTile == null || sizeLevel < 3) {
			return;
		}
		int w = activeTile.thumbWidth * cellWidth2 / 140;
		int h = activeTile.thumbHeight * cellWidth2 / 140;
		if (w < 16) w = 16;
		if (h < 16) h = 16;
		activeTile.drawable.setBounds(x + 8 - w / 2, y - h / 2, x + 8 - w / 2 + w, y - h / 2 + h);
		activeTile.drawable.draw(canvas);
	}

	/**
	 * Called when the rank panel finishes: drops it, lets setVisible(false) restore the chat
	 * state, and calls mainView.isReady2.
	 */
	@Override
	public final void onEvent() {
		this.actionPanel = null;
		this.setVisible(false);
		TT365.mainView.isReady2();
	}

	/**
	 * Same as onEvent for the record panel.
	 */
	@Override
	public final void onBack2() {
		this.chatWindow = null;
		this.setVisible(false);
		TT365.mainView.isReady2();
	}

	@Override
	public final void onDismiss() {
		if (this.brightnessMenu.dragging) {
			this.brightnessMenu.dragging = false;
		}
	}

	/**
	 * Redraws each open background, brightness and main menu and reports whether any was open; the
	 * main menu is redrawn last so it ends on top.
	 */
	public final boolean flushPopups() {
		boolean flag = false;
		if (this.backgroundMenu != null && this.backgroundMenu.dragging) {
			this.backgroundMenu.redraw();
			flag = true;
		}
		if (this.brightnessSlider != null && this.brightnessSlider.pressed) {
			this.brightnessSlider.redraw();
			flag = true;
		}
		if (this.brightnessMenu != null && this.brightnessMenu.dragging) {
			this.brightnessMenu.redraw();
			flag = true;
		}
		if (this.mainMenu.dragging) {
			this.mainMenu.redraw();
			return true;
		}
		return flag;
	}

	/**
	 * True while a help dialog, settings popup, record panel or rank panel object exists, even
	 * when hidden; refreshPanel and setDirty then do not paint.
	 */
	public final boolean hasOpenPanel() {
		return this.activeDialog != null || this.activePopup != null
				|| this.chatWindow != null || this.actionPanel != null;
	}

	/**
	 * Draws one seat of a four-seat table: tileIndex picks a source rectangle on a 200-wide base
	 * (0 right, 1 lower middle, 2 left, 3 upper middle), scaled by cellWidth2 / 200 and used as
	 * the clip, while the strip shifts by (3 - frame) * cellWidth2 with frames outside 1 to 2
	 * taken as 2. Example: cellWidth2 200 clips seat 0 from x + 126 to x + 200, 188 px tall.
	 */
	private void drawBox(Canvas canvas, int x, int y, int cellsPer, int tileIndex) {
		int pos = cellsPer <= 0 || cellsPer > 2 ? 2 : cellsPer;
		int ox = this.cellWidth2 * (3 - pos);
		int sx = 0;
		int sy = 0;
		int sw = 0;
		int sh = 0;
		if (tileIndex == 0) {
			sx = 126;
			sy = 0;
			sw = 74;
			sh = 188;
		} else if (tileIndex == 1) {
			sx = 74;
			sy = 70;
			sw = 52;
			sh = 118;
		} else if (tileIndex == 2) {
			sx = 0;
			sy = 0;
			sw = 74;
			sh = 188;
		} else if (tileIndex == 3) {
			sx = 74;
			sy = 0;
			sw = 52;
			sh = 70;
		}
		int l = sx * this.cellWidth2 / 200;
		int w = sw * this.cellWidth2 / 200;
		int t = sy * this.cellWidth2 / 200;
		int h = sh * this.cellWidth2 / 200;
		if (tileIndex == 1) {
			// Seat 1's clip starts 2 px lower.
			t += 2;
		}
		this.clipToBoard(canvas, x + l, y + t, x + l + w, y + t + h);
		this.backImage.drawable.setBounds(x - ox, y + 0,
				x - ox + this.backImage.thumbWidth, y + 0 + this.backImage.thumbHeight);
		this.backImage.drawable.draw(canvas);
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
	}

	// Row index under the given y coordinate, counted from the top of the board.
	private int countPages(int y) {
		int n = y - this.boardRect.top - this.scrollOffset3;
		int rows = 0;
		// Example: 100 px below the scrolled top with pitch 40 gives row 2; a point exactly on a
		// boundary counts to the row above.
		for (n -= this.cellHeight; n > 0; n -= this.cellHeight) {
			++rows;
		}
		return rows;
	}

	/**
	 * Recomputes the focus mark rectangle. With needsRedraw set and the player's own seat on
	 * screen, owned by the current turn and at counts 1, the mark frames actionButton. Otherwise
	 * it decodes focusSlot into a column and seat on row dragStart and sizes the mark by seat
	 * count and screen size. Nothing changes while the seat menu is shown; fromButton also asks
	 * for a repaint.
	 */
	private void refreshFocus(boolean fromButton) {
		if (!this.dialogShown) {
			int m;
			int n;
			int cellx;
			int celly;
			short t3;
			if (this.needsRedraw) {
				// Window of cells from one row above the page to its last visible row.
				m = (this.pageOffset - 1) * this.columnCount;
				n = (this.pageOffset + this.minDragCount) * this.columnCount;
				int selIdx = this.selectedIndex;
				byte selSlot = this.activeSlot;
				if (selIdx >= 0 && selIdx >= m && selIdx < n) {
					celly = this.getCellY(selIdx);
					if (celly != -1) {
						cellx = this.getCellX(selIdx);
						if (selSlot >= 0 && selSlot < this.slotCount
								&& this.gameState.currentTurn == this.cells[selIdx].targets[selSlot]
								&& this.cells[selIdx].counts[selSlot] == 1) {
							this.applyCellMark(selSlot, cellx, celly);
							this.markLeft = this.actionButton.left - 1;
							this.markTop = this.actionButton.top - 1;
							this.markWidth = this.actionButton.width + 1;
							this.markHeight = this.actionButton.height + 1;
							if (fromButton) {
								TT365.isCurrentMark((LayoutPanel) this);
							}
							return;
						}
					}
				}
			}
			this.needsRedraw = false;
			// m is the column and n the seat, the inverse of the packing in pageHasFreeSlot.
			m = this.focusSlot / this.slotCount;
			n = this.slotCount - 1 - this.focusSlot % this.slotCount;
			int cellIdx = this.dragStart * this.columnCount + m;
			if (this.focusSlot >= 0 && cellIdx < this.gameState.timeout) {
				if (this.slotCount == 2) {
					if (sizeLevel < 3) {
						this.markWidth = 15;
						this.markHeight = 25;
						// Two seats: (1 - n) puts seat 1 at the left edge and seat 0 at the right.
						// Example: cellWidth2 70 on a small screen puts seat 0's mark 54 px in.
						this.markLeft = this.getCellX(cellIdx)
								+ (cellWidth2 - 16) * (1 - n);
						this.markTop = this.getCellY(cellIdx) + 6;
					} else {
						this.markWidth = 25;
						this.markHeight = 42;
						this.markLeft = this.getCellX(cellIdx)
								+ (this.cellWidth2 - this.markWidth) * (1 - n);
						this.markTop = this.getCellY(cellIdx) + 1;
						if (this.cellWidth2 > 70) {
							this.markWidth = this.markWidth * this.cellWidth2 / 70;
							this.markHeight = this.markHeight * this.cellWidth2 / 70;
							this.markLeft = this.getCellX(cellIdx)
									+ (this.cellWidth2 - this.markWidth) * (1 - n);
						}
					}
					synchronized (this) {
						t3 = this.cells[cellIdx].targets[n];
					}
					// An occupied seat's mark grows 6 px upward; the player's own seat gets a
					// fixed height of 26 instead.
					if (t3 != -1) {
						this.markTop -= 6;
						this.markHeight += 6;
						if (this.isActiveSlot()) {
							this.markHeight = 26;
							this.markTop += 5;
						}
					}
				} else if (this.slotCount == 3) {
					cellx = this.getCellX(cellIdx);
					celly = this.getCellY(cellIdx);
					if (sizeLevel < 3) {
						if (n == 2) {
							cellx += 2;
							this.markLeft = cellx;
							this.markTop = celly + 16;
							this.markWidth = 14;
							this.markHeight = 25;
						} else if (n == 1) {
							cellx += 21;
							this.markLeft = cellx;
							this.markTop = celly + 5;
							this.markWidth = 14;
							this.markHeight = 14;
						} else {
							celly += 16;
							this.markTop = celly;
							this.markWidth = 14;
							this.markLeft = cellx + this.cellWidth2 - this.markWidth - 1;
							this.markHeight = 25;
						}
					} else {
						if (n == 2) {
							cellx += 2;
							this.markLeft = cellx;
							this.markTop = celly + 10;
							this.markWidth = 19;
							this.markHeight = 35;
							if (this.cellWidth2 > 70) {
								this.markWidth = this.markWidth * this.cellWidth2 / 70;
								this.markHeight = this.markHeight * this.cellWidth2 / 70;
							}
						} else if (n == 1) {
							this.markLeft = cellx + 26;
							this.markTop = celly;
							this.markWidth = 21;
							this.markHeight = 20;
							if (this.cellWidth2 > 70) {
								this.markWidth = this.markWidth * this.cellWidth2 / 70;
								this.markHeight = this.markHeight * this.cellWidth2 / 70;
								this.markLeft = cellx + this.cellWidth2 * 26 / 70;
							}
						} else {
							celly += 10;
							this.markTop = celly;
							this.markWidth = 19;
							this.markLeft = cellx + this.cellWidth2 - this.markWidth - 3;
							this.markHeight = 35;
							if (this.cellWidth2 > 70) {
								this.markWidth = this.markWidth * this.cellWidth2 / 70;
								this.markHeight = this.markHeight * this.cellWidth2 / 70;
								this.markLeft = cellx + this.cellWidth2 - this.markWidth - 3;
							}
						}
					}
					// An empty middle seat moves 2 px left; occupied side seats grow 6 px upward,
					// and the player's own seat is cut to 16 px.
					if (this.cells[cellIdx].targets[n] == -1) {
						if (n == 1) {
							this.markLeft -= 2;
						}
					} else {
						if (n != 1) {
							this.markTop -= 6;
							this.markHeight += 6;
						}
						if (this.isActiveSlot()) {
							this.markHeight = 16;
						}
					}
				} else if (this.slotCount == 4) {
					// Four seats reuse the alt rectangles from initGrid, scaled again on larger
					// cells.
					cellx = this.getCellX(cellIdx);
					celly = this.getCellY(cellIdx);
					this.markLeft = cellx + this.altLeft[n];
					this.markWidth = this.altWidth[n];
					this.markTop = this.altTop[n] + celly;
					this.markHeight = this.altHeight[n];
					if (sizeLevel >= 3 && this.cellWidth2 > 70) {
						this.markWidth = this.markWidth * this.cellWidth2 / 70;
						this.markHeight = this.markHeight * this.cellWidth2 / 70;
					}
					if (this.cells[cellIdx].targets[n] == -1) {
						if (n == 1) {
							this.markLeft -= 2;
						}
					} else {
						if (n != 1) {
							this.markTop -= 6;
							this.markHeight += 6;
						}
						if (this.isActiveSlot()) {
							this.markHeight = 16;
						}
					}
				}
			}
			if (fromButton) {
				TT365.isCurrentMark((LayoutPanel) this);
			}
		}
	}

	/**
	 * Closes the main menu without the gameState callbacks that processPendingUpdates runs. With
	 * fromButton, used by the menu's cancel entry, a chat panel waiting to return reopens, and in
	 * waiting mode the input field shows again at hitRect with the saved banner text.
	 */
	private void handleDialogClose(boolean fromButton) {
		if (this.mainMenu.dragging) {
			this.mainMenu.dragging = false;
			TT365.mainView.stage = 0;
			if (fromButton) {
				if (this.awaiting) {
					this.awaiting = false;
					if (!this.gameState.loading) {
						this.panelMode = 1;
					}
				}
				TT365.isCurrentMark((LayoutPanel) this);
				if (this.gameState.waiting && this.panelMode == 1 && !this.gameState.loading) {
					this.layoutButtons();
					TT365.configHolder.setBounds(this.hitRect);
					TT365.bannerText = this.bannerText;
					TT365.keyboardCallback = null;
					TT365.mainView.postEvent("TT_InputE2", "Y" + InputIds.chatInput);
				}
			}
		}
	}

	// Stores the only occupied slot of the cell, or -1 when the cell is empty.
	private void clampScroll(int idx) {
		try {
			int cnt = 0;
			int lastValid = -1;
			for (int i = 0; i < this.slotCount; ++i) {
				if (this.cells[idx].targets[i] != -1) {
					++cnt;
					lastValid = i;
				}
			}
			// Two or more occupied seats leave kind as it was.
			if (cnt == 1) {
				this.cells[idx].kind = (byte) lastValid;
			} else if (cnt == 0) {
				this.cells[idx].kind = (byte) -1;
			}
		} catch (Throwable throwable) {
		}
	}

	// Repaints when either of the two cells is currently on screen.
	private void releaseSlotPair(int slotA, int slotB) {
		boolean flag = false;
		try {
			synchronized (this) {
				// At most two useful passes: pass 0 tests slotA and pass 1 slotB, equal arguments
				// stop after one, and later passes only repeat slotA. An argument of -1 is
				// ignored.
				for (int i = 0; i < this.slotCount; ++i) {
					int idx = i == 1 ? slotB : slotA;
					if (idx != -1 && idx < this.gameState.timeout && this.getCellY(idx) != -1) {
						flag = true;
					}
					if (slotA == slotB) break;
				}
			}
			if (flag) {
				TT365.isCurrentMark((LayoutPanel) this);
			}
		} catch (Throwable throwable) {
		}
	}

	// Shows the font size list (12 to 40) above the style bar.
	@Override
	public final void onClose() {
		int size = 12;
		int idx = 0;
		if (this.extraOverlayB == null) {
			this.extraOverlayB = new ScrollableList(1, ChatLayout.lineHeight, 0);
			this.extraOverlayB.enabled = true;
			// 29 labels for sizes 12 to 40 with the current font size checked; reopening only
			// clears and rechecks instead of rebuilding.
			String[] labels = new String[29];
			for (int s = 12; s <= 40; s++) {
				labels[s - 12] = "" + s;
			}
			this.extraOverlayB.labels = labels;
			boolean[] checked = new boolean[labels.length];
			for (; size <= 40; size++) {
				if (TT365.settings.fontSize == size) {
					checked[size - 12] = true;
				} else {
					checked[size - 12] = false;
				}
			}
			this.extraOverlayB.checked = checked;
			this.extraOverlayB.listener = this;
		} else {
			for (int i = 0; i < this.extraOverlayB.checked.length; i++) {
				this.extraOverlayB.checked[i] = false;
			}
			for (int s = 12; s <= 40; s++) {
				if (TT365.settings.fontSize == s) {
					this.extraOverlayB.checked[s - 12] = true;
					break;
				}
			}
		}
		int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		this.extraOverlayB.setRowHeight(itemHeight);
		int listHeight = itemHeight * this.extraOverlayB.labels.length + 5;
		// Opens upward from the style bar, aligned to its third button; when too tall it starts
		// under the top bar and shrinks to fit.
		int top = this.effectLayer.bounds.top - listHeight;
		int width = this.effectLayer.buttons[2].width;
		int left = this.effectLayer.buttons[2].left;
		Paint paint = ChatLayout.paintBelow1;
		for (; idx < this.extraOverlayB.labels.length; idx++) {
			// Width grows to fit the longest label plus a line height, 20 px and four fifths of a
			// small line.
			int needed = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5
					+ (int) paint.measureText(this.extraOverlayB.labels[idx]);
			if (width < needed) {
				width = needed;
			}
		}
		if (top < TT365.topBarHeight) {
			top = TT365.topBarHeight;
			listHeight = this.effectLayer.bounds.top - top;
		}
		this.extraOverlayB.setBounds(left, top, width, listHeight);
		this.extraOverlayB.dragging = true;
		this.extraOverlayB.redraw();
	}

	@Override
	public final byte getMode() {
		return 0;
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return this.activeLayer;
	}

	/**
	 * The chat editor's rectangle, cut short at the style bar's top while that bar is open.
	 */
	@Override
	public final Frame getBounds() {
		int bottom = this.activeLayer.bounds.top + this.activeLayer.bounds.height;
		int limit = this.effectLayer != null ? this.effectLayer.bounds.top : bottom;
		return new Frame(this.activeLayer.bounds.left, this.activeLayer.bounds.top,
				this.activeLayer.bounds.width, limit - this.activeLayer.bounds.top);
	}

	@Override
	public final TreeNode getChatInfo() {
		return null;
	}

	@Override
	public final FileSavePanel getSettings() {
		return null;
	}

	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final void layoutTopBox() {
	}

	// Pages forward until a page with a free slot is shown or the last page is reached.
	public final void selectFreeSlot() {
		if (this.pageHasFreeSlot()) return;
		while (this.pageOffset + this.minDragCount < this.cardsPerColumn) {
			this.pageOffset += this.minDragCount;
			// The last step is pulled back to a full page. Example: 33 rows and 5 per page: from
			// 25 the step gives 30, which would pass the end, so it becomes 29.
			if (this.pageOffset + this.minDragCount > this.cardsPerColumn + 1) {
				this.pageOffset = this.cardsPerColumn + 1 - this.minDragCount;
			}
			// scrollOffset3 is negative when scrolled: page 29 with pitch 40 gives -1160.
			this.scrollOffset3 = -this.pageOffset * this.cellHeight;
			if (this.pageHasFreeSlot()) return;
		}
	}

	/**
	 * Fills the seat menu: row 0 is one action or a blank, rows 1 to 4 show title, platform and
	 * note, score and rate, and wins, losses and win rate, and outside waiting mode the social and
	 * table actions follow. setScroll finds the chosen entry by its text.
	 */
	public final void buildInfoPanel() {
		if (!this.dialogShown) return;
		try {
			short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
			Book player = this.gameState.findInfoById(id);
			this.tooltip.items = new ArrayList<>();
			if (player == null) {
				// An unknown user blanks all five values, but the rows still appear.
				for (int i = 0; i < 5; ++i) {
					this.tooltip.values[i] = "";
				}
			} else {
				this.tooltip.values[1] = player.title;
				this.tooltip.values[2] = player.platform + "\uff0c\u79f0\u53f7\uff1a" + player.note;
				this.tooltip.values[3] = player.score + "\uff0c\u65ad\u7ebf\u7387\uff1a" + player.playing + "%";
				// No games counts as 100 percent; 30 wins and 10 losses give 75.
				int rate = player.wins + player.losses <= 0 ? 100
						: player.wins * 100 / (player.wins + player.losses);
				this.tooltip.values[4] = player.wins + "/" + player.losses + "\uff0c\u80dc\u7387\uff1a" + rate + "%";
			}
			// frozen means every seat is taken and at counts 2.
			boolean frozen = true;
			for (int j = 0; j < this.slotCount; ++j) {
				if (this.cells[this.lastCellRow].targets[j] == -1
						|| this.cells[this.lastCellRow].counts[j] != 2) {
					frozen = false;
					break;
				}
			}
			int mySlot = -1;
			for (int k = 0; k < this.slotCount; ++k) {
				if (this.cells[this.lastCellRow].targets[k] == this.gameState.currentTurn) {
					mySlot = k;
					break;
				}
			}
			byte counterSlot = this.cells[this.lastCellRow].kind;
			// The first row holds the watch label at a frozen table without the player, S_RESET on
			// the player's own seat, or, outside waiting, S_PLACE_CUE on another seat when the
			// player is the table's only occupant according to kind.
			if (frozen) {
				if (mySlot == -1) {
					this.tooltip.addItem(this.gameState.watchLabel);
				}
			} else if (this.cells[this.lastCellRow].targets[this.pendingFlag] == this.gameState.currentTurn) {
				this.tooltip.addItem(S_RESET);
			} else if (!this.gameState.waiting && counterSlot != -1
					&& this.cells[this.lastCellRow].targets[counterSlot] == this.gameState.currentTurn) {
				this.tooltip.addItem(S_PLACE_CUE);
			}
			// A blank first row keeps the info rows at indexes 1 to 4.
			if (this.tooltip.items.size() <= 0) {
				this.tooltip.addItem("");
			}
			for (int i = 1; i < 5; ++i) {
				this.tooltip.addItem(this.tooltip.labels[i] + this.tooltip.values[i]);
			}
			if (!this.gameState.waiting) {
				if (this.cells[this.lastCellRow].targets[this.pendingFlag] != this.gameState.currentTurn) {
					this.tooltip.addItem(S_ADDToyo_FRIEND);
				}
				int filled = 0;
				for (int i = 0; i < this.slotCount; ++i) {
					if (this.cells[this.lastCellRow].targets[i] != -1) ++filled;
				}
				// S_SET_PWD only when the player sits alone at this table.
				if (this.cells[this.lastCellRow].targets[this.pendingFlag] == this.gameState.currentTurn && filled == 1) {
					this.tooltip.addItem(S_SET_PWD);
				}
				this.tooltip.addItem(S_LOOK_INFO2);
				this.tooltip.addItem(S_LOOK_ALBUM);
				this.tooltip.addItem(S_LOOK_BLOG);
				// S_MOVE_GAMER when the target is someone else, the player is seated, the target
				// table is not frozen, the player's table has a free seat, and the two tables
				// differ.
				if (this.cells[this.lastCellRow].targets[this.pendingFlag] != this.gameState.currentTurn
						&& this.selectedIndex != -1 && this.activeSlot != -1) {
					int srcFilled = 0;
					for (int k = 0; k < this.slotCount; ++k) {
						if (this.cells[this.selectedIndex].targets[k] != -1) ++srcFilled;
					}
					if (!frozen && srcFilled < this.slotCount
							&& this.lastCellRow != this.selectedIndex) {
						this.tooltip.addItem(S_MOVE_GAMER);
					}
				}
				this.tooltip.addItem(S_CANCEL);
			}
			this.tooltip.needsMeasure = true;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	@Override
	public final FrameCursor findUser(long id) {
		return null;
	}

	@Override
	public final void refresh() {
	}

	/**
	 * Empties every seat of one table: each user's record drops the cell, then targets and counts
	 * are reset under the lock. If it was the player's table, selection and hover are cleared; a
	 * repaint is requested when the table is on screen.
	 */
	public final void clearSlot(int cellIdx) {
		try {
			if (cellIdx >= 0 && cellIdx <= this.gameState.timeout - 1) {
				for (int i = 0; i < this.slotCount; ++i) {
					try {
						Book player = this.gameState.findInfoById(this.cells[cellIdx].targets[i]);
						if (player != null) {
							Book.removePage(player, (short) cellIdx);
						}
					} catch (Throwable throwable) {
					}
					synchronized (this) {
						this.cells[cellIdx].targets[i] = -1;
						this.cells[cellIdx].counts[i] = 0;
					}
				}
				synchronized (this) {
					if (this.selectedIndex == cellIdx) {
						this.selectedIndex = (short) -1;
						this.hoverGroup = (short) -1;
					}
				}
				this.releaseSlotPair(cellIdx, -1);
			}
		} catch (Throwable throwable) {
		}
	}

    /**
     * clickCount and dragStartY hold the press point for drag thresholds, eventStartTime the press
     * time for event timestamps, activeTrayIndex the pressed HUD button, dragging a press in the
     * chat area, and isPressed a press whose release is to be ignored.
     */
    public int clickCount = 0;
    public long eventStartTime = 0;
    public int activeTrayIndex = -1;
    public boolean dragging = false;
    public boolean gameFlag = false;
    public boolean isPressed = false;
    public Frame cancelRect = new Frame();

    /**
     * Handles a touch press, giving it to the first active receiver: the help dialog or settings
     * popup by mode, then full-screen panels and pages, overlays and menus hit by the point, the
     * seat menu, the floating menu, and finally the board areas. A press that only closes
     * something sets isPressed so its release is swallowed.
     */
    @Override
    public final void setSize(int x, int y) {
        try {
            boolean isCurrentMark = false;
            needsRefresh = false;
            awaitingReply = false;
            if (currentMode == MODE_BOARD) {
                if (activeDialog != null) {
                    activeDialog.onPress(x, y);
                }
            } else if (currentMode == MODE_DRAG) {
                if (activePopup != null) {
                    activePopup.handlePress(x, y);
                }
            } else {
                isPressed = false;
                if (chatWindow != null && chatWindow.busy) {
                    chatWindow.setSize(x, y);
                } else if (actionPanel != null && actionPanel.enabled) {
                    actionPanel.setSize(x, y);
                } else if (profileEditor != null && !profileEditor.destroyed) {
                    profileEditor.setSize(x, y);
                } else if (detailScreen != null && !detailScreen.closed) {
                    detailScreen.setSize(x, y);
                } else if (albumView != null && !albumView.closed) {
                    albumView.setSize(x, y);
                } else {
                    // Any press dismisses overlayC first and still goes on to the checks below.
                    if (overlayC != null) {
                        overlayC = null;
                        TT365.isCurrentMark((Screen) this);
                    }

                    int row;
                    if (effectLayer != null && effectLayer.bounds.containsPoint(x, y)) {
                        effectLayer.onPress(x, y);
                    } else if (overlayA != null && overlayA.contains(x, y)) {
                        overlayA.onTouchDown(x, y);
                    } else if (extraOverlayB != null && extraOverlayB.contains(x, y)) {
                        extraOverlayB.onTouchDown(x, y);
                    } else if (animationLayer != null && animationLayer.bounds.containsPoint(x, y)) {
                        animationLayer.onPress(x, y);
                    } else if (activeLayer != null && activeLayer.editMenu != null && activeLayer.editMenu.dragging && activeLayer.editMenu.contains(x, y)) {
                        activeLayer.editMenu.onTouchDown(x, y);
                    } else if (activeLayer != null && activeLayer.pasteMenu != null && activeLayer.pasteMenu.dragging && activeLayer.pasteMenu.contains(x, y)) {
                        activeLayer.pasteMenu.onTouchDown(x, y);
                    } else if (channel != null && channel.editMenu != null && channel.editMenu.dragging && channel.editMenu.contains(x, y)) {
                        channel.editMenu.onTouchDown(x, y);
                    } else if (channel != null && channel.pasteMenu != null && channel.pasteMenu.dragging && channel.pasteMenu.contains(x, y)) {
                        channel.pasteMenu.onTouchDown(x, y);
                    } else if (brightnessMenu != null && brightnessMenu.dragging && brightnessMenu.contains(x, y)) {
                        brightnessMenu.onTouchDown(x, y);
                    } else if (brightnessSlider != null && brightnessSlider.pressed && brightnessSlider.contains(x, y)) {
                        brightnessSlider.onTouchDown(x, y);
                    } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.contains(x, y)) {
                        backgroundMenu.onTouchDown(x, y);
                    } else {
                        int col;
                        if (mainMenu.dragging && mainMenu.contains(x, y)) {
                            mainMenu.onTouchDown(x, y);
                        } else if (dialogShown) {
                            if (tooltip.contains(x, y)) {
                                tooltip.handleTouch(x, y);
                            } else {
                                // A press outside an open seat menu closes it and is consumed.
                                if (dialogShown) {
                                    tooltip.scrolled = false;
                                    dialogShown = false;
                                    tooltipVisible = false;
                                    refreshFocus(true);
                                }

                                isPressed = true;
                            }
                        } else if (TT365.floatingMenu.visible) {
                            if (TT365.floatingMenu.contains(x, y)) {
                                TT365.floatingMenu.onTouchDown(x, y);
                            } else {
                                TT365.floatingMenu.visible = false;
                                isPressed = true;
                                TT365.mainView.isReady2();
                            }
                        } else if (processPendingUpdates()) {
                            isPressed = true;
                            if (awaiting && !gameState.loading) {
                                setDirty(true);
                            } else {
                                TT365.isCurrentMark((Screen) this);
                            }
                        } else if (TT365.getOpenItemCount() > 0 && TT365.itemTray.contains(x, y)) {
                            TT365.itemTray.pressed = true;
                            TT365.itemTray.activate();
                        } else {
                            int slot;
                            // Half-screen HUD: the pressed button is shown down, and its release
                            // opens the menu.
                            if (gameState.loading && hudBounds.containsPoint(x, y)) {
                                for (slot = 0; slot < cursorIcons.length; ++slot) {
                                    if (cursorIcons[slot].containsPoint(x, y)) {
                                        activeTrayIndex = slot;
                                        cursorIcons[slot].disabled = true;
                                        if (isReady()) {
                                            cursorIcons[slot].drawToSurface();
                                        }
                                    }
                                }
                            } else if (y >= boardRect.top + boardRect.height && panelMode <= 0 && !gameState.loading) {
                                row = hitTest(x, y);
                                if (row != -1 && row == 0) {
                                    topBox.disabled = true;
                                    if (isReady()) {
                                        topBox.drawToSurface();
                                    }
                                }
                            } else if (gameState.waiting && (gameState.loading || panelMode == 1) && sendButton.containsPoint(x, y)) {
                                sendButton.disabled = true;
                                if (isReady()) {
                                    sendButton.drawToSurface();
                                }
                            } else if (!gameState.waiting && panelMode != 2 || gameState.loading || panelMode <= 0 || !cancelButton.containsPoint(x, y)) {
                                if (actionButtonVisible && actionButton.containsPoint(x, y)) {
                                    actionButton.disabled = true;
                                    if (isReady()) {
                                        actionButton.drawToSurface();
                                    }
                                } else if (leftPanelRect.containsPoint(x, y) && (gameState.loading || panelMode == 2)) {
                                    leftPanelHandler.onPress(x, y);
                                } else if (gameState.loading && dealerArea.hitEdge(x, y, 1, dragEnabled)) {
                                    dragMode = 1;
                                    dragRect.set(dealerArea);
                                    clickCount = x;
                                    dragStartY = y;
                                    dragLineX = x;
                                    dragStartLineY = y;
                                    if (dragEnabled) {
                                        dragLineY = 2;
                                        dragStartLineY = dragRect.top + 1;
                                    } else {
                                        dragLineY = 1;
                                        dragLineX = dragRect.left + 1;
                                    }
                                    dragArrow = dragLineY;
                                    dragLineY = dragStartLineY;
                                    lastTouchX = x;
                                    lastTouchY = y;

                                    TT365.isCurrentMark((Screen) this);
                                    TT365.touchDispatcher.reset(this);
                                } else if (gameState.loading && bottomRect.hitEdge(x, y, 2, dragEnabled)) {
                                    dragMode = 2;
                                    dragRect.set(bottomRect);
                                    clickCount = x;
                                    dragStartY = y;
                                    dragLineX = x;
                                    dragStartLineY = y;
                                    if (dragEnabled) {
                                        dragLineY = 1;
                                        dragLineX = dragRect.left + 1;
                                    } else {
                                        dragLineY = 2;
                                        dragStartLineY = dragRect.top + 1;
                                    }
                                    dragArrow = dragLineY;
                                    dragLineY = dragStartLineY;
                                    lastTouchX = x;
                                    lastTouchY = y;

                                    TT365.isCurrentMark((Screen) this);
                                    TT365.touchDispatcher.reset(this);
                                } else if (gameState.waiting && chatScreen.bounds.containsPoint(x, y) && (gameState.loading || panelMode == 1)) {
                                    chatScreen.onTouchDown(x, y);
                                } else if (!gameState.waiting && dirtyRect.containsPoint(x, y) && (gameState.loading || panelMode == 1)) {
                                    dragging = true;
                                    if (dirtyRect2.hitEdge(x, y, 3, true)) {
                                        dragMode = 3;
                                        dragRect.set(dirtyRect2);
                                        clickCount = x;
                                        dragStartY = y;
                                        dragLineX = x;
                                        dragStartLineY = y;
                                        dragLineY = 2;
                                        dragStartLineY = dragRect.top + 1;
                                        lastTouchX = x;
                                        lastTouchY = y;
                                        if (isReady()) {
                                            processPendingUpdates();
                                        }

                                        TT365.touchDispatcher.reset(this);
                                    } else if (actionList.bounds.containsPoint(x, y)) {
                                        actionList.onTouchDown(x, y);
                                    } else if (activeLayer.bounds.containsPoint(x, y)) {
                                        activeLayer.onTouchDown(x, y);
                                    } else if (channel.bounds.containsPoint(x, y)) {
                                        channel.onTouchDown(x, y);
                                    }
                                } else if (y < boardRect.top + boardRect.height || gameState.loading) {
                                    row = countPages(y);
                                    col = countScrolledRows(x);
                                    int baseX = boardRect.left + cellWidth * col + boardOffsetX;
                                    int baseY = boardRect.top + cellHeight * row + boardOffsetY + scrollOffset3;
                                    int cellIndex = columnCount * row + col;
                                    if (cellIndex >= 0 && cellIndex < gameState.timeout) {
                                        cursorEnd = cellIndex;
                                        synchronized (this) {
                                            // Find the slot whose alternate frame holds the point; -1 when none does
                                            for (slot = 0; slot < slotCount; ++slot) {
                                                if (x >= altLeft[slot] + baseX && x <= altLeft[slot] + baseX + altWidth[slot] && y >= altTop[slot] + baseY && y <= altTop[slot] + baseY + altHeight[slot]) {
                                                    break;
                                                }
                                            }
                                            if (slot >= slotCount) {
                                                slot = -1;
                                            }

                                            focusSlot2 = slot;
                                            if (slot == -1) {
                                                // Fall back to the regular frames
                                                for (slot = 0; slot < slotCount; ++slot) {
                                                    if (x >= frameLeft[slot] + baseX && x <= frameLeft[slot] + baseX + cellWidths[slot] && y >= frameTop[slot] + baseY && y <= frameTop[slot] + baseY + frameHeight[slot]) {
                                                        break;
                                                    }
                                                }
                                                if (slot >= slotCount) {
                                                    slot = -1;
                                                }

                                                focusSlot2 = slot;
                                                if (slot != -1 && cells[cellIndex].targets[slot] != -1) {
                                                    dragStart = row;
                                                    // Packs column and seat into focusSlot the same way
                                                    // as pageHasFreeSlot.
                                                    focusSlot = slotCount * col + slotCount - 1 - slot;
                                                    needsRedraw = false;
                                                    refreshFocus(false);
                                                    isCurrentMark = true;
                                                }
                                            } else if (cells[cellIndex].targets[slot] == -1) {
                                                if (hoverGroup != cellIndex || hoverSlot != slot) {
                                                    dragStart = row;
                                                    focusSlot = slotCount * col + slotCount - 1 - slot;
                                                    needsRedraw = false;
                                                    refreshFocus(false);
                                                    isCurrentMark = true;
                                                }
                                            } else if (!dialogShown || lastCellRow != cellIndex || pendingFlag != slot) {
                                                dragStart = row;
                                                focusSlot = slotCount * col + slotCount - 1 - slot;
                                                needsRedraw = false;
                                                refreshFocus(false);
                                                isCurrentMark = true;
                                            }
                                        }

                                        if (isCurrentMark) {
                                            releaseSlotPair(cellIndex, hoverGroup);
                                        }
                                    }

                                    gameFlag = TT365.scroller.beginSession(this);
                                    // The press is forwarded to scroller only when
                                    // cardsPerColumn reaches minDragCount (5 by default). It goes
                                    // as a Layout event with flags 0 and index 0, and its start
                                    // time is kept in eventStartTime.
                                    if (cardsPerColumn >= minDragCount) {
                                        clickCount = x;
                                        dragStartY = y;
                                        needsRefresh = false;
                                        awaitingReply = true;
                                        pendingMove = false;
                                        TT365.scroller.setAxis(2);
                                        eventStartTime = System.currentTimeMillis();
                                        com.tt365.util.Layout event = new com.tt365.util.Layout();
                                        event.flags = 0;
                                        event.left = x;
                                        event.top = y;
                                        event.index = 0;
                                        TT365.scroller.addPoint(event);
                                    }
                                }
                            } else {
                                cancelButton.disabled = true;
                                if (isReady()) {
                                    cancelButton.drawToSurface();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stores new view bounds; a real change schedules layoutCards and initInfo for the next draw
     * and marks the open dialog and popup for relayout.
     */
    @Override
    public final void setBounds4(int x, int y, int width, int height) {
        if (this.cancelRect.left != x || this.cancelRect.top != y || this.cancelRect.width != width || this.cancelRect.height != height) {
            this.cancelRect.left = x;
            this.cancelRect.top = y;
            this.cancelRect.width = width;
            this.cancelRect.height = height;
            this.firstLayout = true;
            this.initInfoOnLoad = true;
            if (this.activeDialog != null) {
                this.activeDialog.needsLayout = true;
            }

            if (this.activePopup != null) {
                this.activePopup.needsLayout = true;
            }
        }
    }


  /**
   * colorPickMode records which of the two colors the color dialog edits; seatPanel is compared
   * with the selected panel to decide whether this view is being shown.
   */
  public short gridColumns = 1;
  public ListItem seatPanel = null;
  public int colorPickMode = -1;
  public ScrollableList fontNameMenu = null;
  public ScrollableList fontSizeMenu = null;

  /** A tap on a user's row of the name list (列表) opens his profile, as 看资料 does for a seat. */
  public final void onCommand(String name) {
    // The name is looked up in infoByName, the same map the list rows come from; the profile page
    // then covers the view below the top bar and is registered under the user's name before
    // loading.
    Book info = (Book) this.gameState.infoByName.get(name);
    TreeNode entry = new TreeNode();
    entry.name = info.title;
    entry.id = info.timestamp;
    this.profileEditor = new ProfileEditor(entry, ChatManager.getPeerInfo(info.title), true, this, 0);
    this.profileEditor.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
    ChatManager.putGroupInfo(entry.name, this.profileEditor);
    this.profileEditor.loadProfile();
  }

  /**
   * 菜单项选择回调：按来源菜单分派处理。
   */
  @Override
  public final void onItemClick(int index, String tag, Object source)
  {
    // Main menu entries are matched by their label text, so these literals must equal the entries
    // in the label arrays.
    if(source==mainMenu)
      {
        if(tag.equals("列表"))
          {
            // Most entries first close the menu with handleDialogClose(false), which skips the
            // cancel-path restore.
            handleDialogClose(false);
            // panelMode 2 shows the player list.
            panelMode = 2;
            TT365.isCurrentMark((LayoutPanel) this);
          }
        else
        if(tag.equals("聊天"))
          {
            handleDialogClose(false);
            setDirty(true);
            if(!gameState.waiting)
                channel.onShow(); // the chat box is shown again, also after half-screen or another lobby hid it
          }
        else
        if(tag.equals("背景"))
          {
            handleDialogClose(false);
            try
              {
                processPendingUpdates();
                // Width is at least 130 or the widest label plus three line heights. menuX starts
                // at minus that width and menuY at minus a fifth of the height; drawTile then pins
                // both, so the menu lands at x 0 as high as the band allows.
                int rowHeight = lineHeight+lineHeight;
                backgroundMenu.setRowHeight(rowHeight);
                int rows = backgroundMenu.labels.length;
                int totalHeight = rowHeight*rows + 5;
                int maxLabelWidth = 130;
                Paint textPaint = paintBelow1;
                for(int ii=0; ii<backgroundMenu.labels.length; ++ii)
                  {
                    int labelTextWidth = (int)(textPaint.measureText(backgroundMenu.labels[ii]));
                    int labelWidth = 0 + labelTextWidth + lineHeight*3;
                    if((maxLabelWidth)<( labelWidth))
                        maxLabelWidth = labelWidth;
                  }
                int menuX = 0 - maxLabelWidth;
                int scrollRight = screenWidth;
                int scrollLeft = scrollRight - menuX - maxLabelWidth;
                if((scrollLeft)<(70))
                    menuX = screenWidth - maxLabelWidth - 70;
                int menuY = 0 - totalHeight/5;
                drawTile(backgroundMenu ,menuX , menuY, maxLabelWidth, totalHeight, TT365.topBarHeight+1, dividerY);
                backgroundMenu.dragging = true;
              }
            catch(java.lang.Throwable ex)
              {
                Log.i("KKK","ex1="+ex.toString());
                ex.printStackTrace();
              }
            TT365.mainView.isReady2();
          }
        else
        if(tag.equals("设置"))
          {
            handleDialogClose(false);
            if(activePopup==null)
                activePopup = new SettingsMenu(gameState,this,0);
            currentMode = MODE_DRAG;
            ListItem curPanel = TT365View.getSelectedPanel();
            if(curPanel!=null && curPanel==seatPanel)
              {
                setEnabled(false);
                TT365.isCurrentMark((LayoutPanel) this);
              }
          }
        else
        if(tag.equals("接受聊天"))
          {
            // Each toggle flips the tapped row's check and writes the new value to the matching
            // flag.
            mainMenu.checked[index] = !mainMenu.checked[index];
            gameState.enabled = mainMenu.checked[index];
            TT365.isCurrentMark((LayoutPanel) this);
            gameState.onTurnPass();
            gameState.onRoundEnd();
          }
        else
        if(tag.equals("开声音"))
          {
            mainMenu.checked[index] = !mainMenu.checked[index];
            TT365.soundEnabled = mainMenu.checked[index];
            TT365.isCurrentMark((LayoutPanel) this);
            gameState.onTurnPass();
          }
        else
        if(tag.equals("接受邀请"))
          {
            mainMenu.checked[index] = !mainMenu.checked[index];
            gameState.visible = mainMenu.checked[index];
            TT365.isCurrentMark((LayoutPanel) this);
            gameState.onTurnPass();
          }
        else
        if(tag.equals("半屏模式"))
          {
            // Half-screen toggle: flips gameState.loading, resets every scroll offset and forces
            // layoutCards and initInfo.
            mainMenu.checked[index] = !mainMenu.checked[index];
            gameState.loading = !gameState.loading;
            handleDialogClose(false);
            scrollOffset3 = 0;
            if(backgroundMenu!=null)
                backgroundMenu.scrollOffset = 0;
            if(brightnessMenu!=null)
                brightnessMenu.scrollOffset = 0;
            if(mainMenu!=null)
                mainMenu.scrollOffset = 0;
            gameState.loading = gameState.loading;
            firstLayout = true;
            initInfoOnLoad = true;
            if(gameState.waiting)
                chatScreen.scrollOffset = 0;
            leftPanelHandler.scrollX = 0;
            leftPanelHandler.scrollY = 0;
            if(activeDialog!=null)
                activeDialog.needsLayout = true;
            if(activePopup!=null)
                activePopup.needsLayout = true;
            // Entering half-screen lays out at once and restores the chat state; leaving hides the
            // chat input.
            if(gameState.loading)
              { // 进入半屏
                layoutCards();
                initInfo();
                setVisible(false);
              }
            else
              { // 退出半屏
                setEnabled(true);
              }
            TT365.isCurrentMark((LayoutPanel) this);
            gameState.onTurnPass();
          }
        else
        if(tag.equals("棋谱"))
          {
            handleDialogClose(false);
            chatWindow = new QiPuPanel(tableName, this, 0);
            chatWindow.setBounds4(0,TT365.topBarHeight,screenWidth,screenHeight-TT365.topBarHeight);
            chatWindow.busy = true;
            setEnabled(false);
            TT365.isCurrentMark((LayoutPanel) this);
          }
        else
        if(tag.equals("排行榜"))
          {
            handleDialogClose(false);
            // The rank panel is shown at once, and ServerConnector2 is started to fill it when it
            // has no entries.
            actionPanel = new RankListView(gameState,tableName,this,0);
            actionPanel.setBounds4(0,TT365.topBarHeight,screenWidth,screenHeight-TT365.topBarHeight);
            setEnabled(false);
            RankListView lv = actionPanel;
            lv.enabled = true;
            lv.drawToSurface();
            // 排行数据未加载时启动加载线程
            if(lv.entries.isEmpty())
                (new ServerConnector2(lv.userName,lv)).start();
          }
        else
        if(tag.equals("帮助"))
          {
            handleDialogClose(false);
            String helpText = TT365View.getHelpText();
            if(activeDialog==null)
                activeDialog = new ChatInputPanel(this,0);
            activeDialog.setText(helpText);
            activeDialog.title = "帮助";
            currentMode = MODE_BOARD;
            ListItem curPanel = TT365View.getSelectedPanel();
            if(curPanel!=null  && curPanel==seatPanel)
              {
                setEnabled(false);
                TT365.isCurrentMark((LayoutPanel) this);
              }
          }
        else
        if(tag.equals("取消"))
          {
            handleDialogClose(true);
          }
        else
        if(tag.equals("离去"))
          {
            handleDialogClose(false);
            // With games open, confirmation is asked through a posted event whose message includes
            // the open game count; nothing is removed here.
            if(gameState.getPlayerCount()>0)
              {
                int round = gameState.getMaxPlayers();
                String allStr = "关闭游戏大厅，本游戏大厅内打开的游戏桌也将关闭";
                if(round>0)
                    allStr += "；\n并且您有"+round+"桌游戏未结束，都将算逃跑处理，都要被罚分。\n";
                else
                    allStr += "。\n";
                allStr += "您确定要离去吗？";
                TT365.mainView.isReady2();
                // 弹出离去确认对话框
                TT365.mainView.postEvent("TT_AskDia2","DT_Left:"+gameState.serverAddress+":"+allStr);
                return;
              }
            else
              {
                // With no games: ends, removes this panel and its cache entry, reselects a panel,
                // and adjusts the old and new panels when the selection changed.
                gameState.onGameEnd();
                ListItem curPanel = TT365View.getSelectedPanel();
                ListItem oldPanel = curPanel;
                TT365View.removePanel(seatPanel);
                TT365.removeFromCache(gameState.serverAddress);
                TT365View.clampSelectedIndex();
                curPanel = TT365View.getSelectedPanel();
                if(oldPanel!=null && oldPanel!=curPanel)
                  {
                    if(oldPanel.panel!=null)
                        oldPanel.panel.setEnabled(false);
                    if(curPanel.panel!=null)
                        curPanel.panel.setVisible(false);
                 }
                TT365.mainView.isReady2();
                gameState.onRoundStart();
                TT365.releaseWakeLock();
              }
          }

      } // source == mainMenu
    else
    if(source==backgroundMenu)
      {
         processPendingUpdates();
        // Index layout of the background menu: 0 to n-1 pick a built-in background (n =
        // TT365.backgroundNames.length), n opens a file chooser, n+1 opens brightness, n+2 cancels,
        // n+3 picks a color, a negative index cancels, and anything higher only refreshes.
        if(index<0)
          { // 取消
            TT365.mainView.isReady2();
          }
        else
        if(index<TT365.backgroundNames.length)
          {
            // A built-in pick resets the slider and loads the saved theme for that name, or the
            // defaults for the index.
            customBackgroundName = null;
            backgroundIndex = index;
            brightnessSlider.selectedIndex = 0;
            brightnessSlider.brightness = 0;
            brightnessSlider.contrast = 0;
            // 初始化亮度设置
            int[] theme = ThemeStore.readTheme("NDT"+tableName,TT365.argsList[backgroundIndex]);
            if(theme==null || theme.length<4)
                  theme = ThemeStore.getThemeColors(backgroundIndex);
            if(theme==null || theme.length<=3)
              { // 没有亮度数据
                // Without theme data the first three backgrounds get no adjustment and the rest
                // contrast 50.
                if(index<3)
                  {
                    anchorY = 0;
                    anchorX = 0;
                  }
                else
                  {
                    anchorY = 50;
                    anchorX = -1;
                  }
              }
            else
              { // 有亮度数据
                anchorX = theme[0];
                anchorY = theme[1];
                bgBrightness=new ArgbColor(theme[2],false);
                bgTint=new ArgbColor(theme[3],false);
                backgroundMenu.itemColors[backgroundMenu.itemColors.length - 2]=bgBrightness;
                backgroundMenu.itemColors[backgroundMenu.itemColors.length - 1]=bgTint;
                // A non-positive value means no adjustment; 1 and -1 select the slider's
                // brightness or contrast row.
                if(anchorY<=0)
                    anchorX = 0;
                if(anchorX==1)
                  {
                    brightnessSlider.selectedIndex = 1;
                    brightnessSlider.brightness = anchorY;
                  }
                else
                if(anchorX==-1)
                  {
                    brightnessSlider.selectedIndex = 2;
                    brightnessSlider.contrast = anchorY;
                  }

              }
            // 生成新背景
            layoutDone = false;
            // The next draw reloads and saves the background.
            backgroundDirty = true;
            backgroundMenu.hoverRow = index;
            backgroundMenu.dragging = false;
            TT365.mainView.isReady2();
          }
        else
        if(index==TT365.backgroundNames.length)
          { // 选文件
            backgroundMenu.dragging = false;
            // Opens the file chooser; the chosen file arrives in onFileReady.
            TT365View.startTreeGen((FileCallback) this);
          }
        else
        if(index==TT365.backgroundNames.length+1)
          { // 亮度调整
            if(customBackgroundName==null && backgroundIndex==-1)
              {
                TT365.mainView.showDialog("未选定背景图片，不需要进行亮度调整！", 0,null);
                return;
              }
            // The slider popup is at least 120 wide or the widest label plus 2.5 line heights.
            int itemHeight = lineHeight + lineHeight*2/3;
            brightnessSlider.rowHeight = itemHeight;
            int totalHeight = itemHeight*brightnessSlider.labels.length + 10;
            int maxLabelWidth = 75+45;
            Paint textPaint = paintBelow1;
            int ii;
            for(ii=0; ii<brightnessSlider.labels.length; ++ii)
              {
                int labelWidth = (int)textPaint.measureText(brightnessSlider.labels[ii]);
                labelWidth += lineHeight*2 + lineHeight/2;
                if(maxLabelWidth<labelWidth)
                    maxLabelWidth = labelWidth;
              }
            int popX = backgroundMenu.bounds.left + backgroundMenu.bounds.width;
            // Centred on the tapped row, lifted a fifth of its height when there is room, then
            // kept between the top bar and dividerY. Example: menu top 100, row height 40, index 8
            // and popup height 120 give 100 + 3 + 320 + 20 - 60 = 383, lifted to 359.
            int popY = backgroundMenu.bounds.top + 3
                + backgroundMenu.getRowHeight() * index
                + backgroundMenu.getRowHeight() / 2
                - totalHeight/2;
            if(popX + maxLabelWidth>screenWidth)
              { // 超出屏幕右缘
                popX = screenWidth-maxLabelWidth;
              }
            if(popX<0)
              {
                popX = 0;
              }
            if(popY - totalHeight/5>TT365.topBarHeight)
              {
                popY -= totalHeight/5;
              }
            else
              {
                popY=TT365.topBarHeight;
              }
            if(popY+totalHeight>dividerY)
                popY = dividerY-totalHeight;
            if(popY<TT365.topBarHeight)
              {
                popY = TT365.topBarHeight;
                totalHeight = dividerY-popY;
              }

            // 初始化亮度设置
            brightnessSlider.selectedIndex = 0;
            brightnessSlider.brightness = 0;
            brightnessSlider.contrast = 0;
            if(anchorY<=0)
                anchorX = 0;
            if(anchorX==1)
              {
                brightnessSlider.selectedIndex = 1;
                brightnessSlider.brightness = anchorY;
              }
            else
            if(anchorX==-1)
              {
                brightnessSlider.selectedIndex = 2;
                brightnessSlider.contrast = anchorY;
              }
            brightnessSlider.setBounds(popX,popY,maxLabelWidth,totalHeight);
            brightnessSlider.pressed = true;
            backgroundMenu.dragging=true;
            TT365.mainView.isReady2();
          }
        else
        if(index==TT365.backgroundNames.length+2)
          { // 取消
            TT365.mainView.isReady2();
          }
        else
        if(index==TT365.backgroundNames.length+2||index==TT365.backgroundNames.length+3)
          { // 选颜色
            if(index==TT365.backgroundNames.length+2)
              {
                colorPickMode = 0;
              }
            else
              {
                colorPickMode = 1;
              }
            backgroundMenu.dragging = false;
            TT365.mainView.isReady2();
            TT365.mainView.log("TT_ColorPDia");
          }
        else
          {
            processPendingUpdates();
            TT365.mainView.isReady2();
          }
      } // source == backgroundMenu
    else
    if(source==brightnessMenu)
      {
        // Row i sets the value 2 * (i + 1) on whichever row the slider has selected: 2 for row 0,
        // 100 for row 49.
        if(brightnessSlider.selectedIndex==1)
            brightnessSlider.setBrightness(2*(1+index));
        else
        if(brightnessSlider.selectedIndex==2)
            brightnessSlider.setContrast(2*(1+index));
        brightnessMenu.dragging = false;
        TT365.mainView.isReady2();
      }
    else
    if(source==overlayA)
      {
        // Font choices update the chat font, clamp and save it, close the list, and apply the font
        // to the selected text.
        TT365.chatFont.fontName = tag;
        FontTable.clampFont(TT365.chatFont);
        ChatFontStore.saveChatFont();
        overlayA = null;
        confirm(false);
        TT365.isCurrentMark((LayoutPanel) this);
      }
    else
    if(source == extraOverlayB)
      {
        int v = Integer.parseInt(tag);
        TT365.chatFont.fontSize =v;
        FontTable.clampFont(TT365.chatFont);
        ChatFontStore.saveChatFont();
        extraOverlayB = null;
        confirm(false);
        TT365.isCurrentMark((LayoutPanel) this);

      }

  }

    /**
     * lastTouchX and lastTouchY are the previous drag point for onDrag's deltas.
     */
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public boolean tooltipVisible = false;
    /**
     * The same object as hudBounds, so layout changes to one are seen through the other.
     */
    public Frame hudRect = hudBounds;
    public Frame leftButtonRect = new Frame();
    public Frame rightButtonRect = new Frame();
    public boolean sideLayout = false;
    public int dragArrow = -1;
    public int brightnessMode = 0;
    public int brightnessLevel = 0;

    /**
     * Paints the view. An open profile, detail or album page takes the whole frame. Otherwise
     * pending layout passes run first, then the help dialog or settings popup by mode, the record
     * or rank panel, or the board: background, tables, header, selection and start button, seat
     * menu, banner, scroll bar, bottom or half-screen panels, divider preview, menus, status icon
     * and overlays, back to front.
     */
    @Override
    public final void draw(Canvas canvas) {
        try {
            canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
            if (profileEditor != null && !profileEditor.destroyed) {
                profileEditor.draw(canvas);
            } else if (detailScreen != null && !detailScreen.closed) {
                detailScreen.draw(canvas);
            } else if (albumView != null && !albumView.closed) {
                albumView.draw(canvas);
            } else {
                if (firstLayout) {
                    layoutCards();
                }
                if (initBoardOnLoad) {
                    initGrid();
                }
                if (initInfoOnLoad) {
                    initInfo();
                }
                if (currentMode == MODE_BOARD) {
                    if (activeDialog != null) {
                        activeDialog.draw(canvas);
                    }
                } else if (currentMode == MODE_DRAG) {
                    if (activePopup != null) {
                        activePopup.draw(canvas);
                    }
                } else if (chatWindow != null && chatWindow.busy) {
                    chatWindow.draw(canvas);
                } else if (actionPanel != null && actionPanel.enabled) {
                    actionPanel.draw(canvas);
                } else {
                    // A level change reloads the table image before drawing.
                    if (gameState.level != gameState.previousLevel) {
                        gameState.previousLevel = gameState.level;
                        loadTableImage();
                    }
                    try {
                        if (backgroundImage == null || backgroundDirty) {
                            loadBackground();
                            if (backgroundImage != null) {
                                // A fresh background sets the view's stage back to 0.
                                TT365.view.stage = 0;
                            }
                        }
                        drawnThisFrame = true;
                        canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
                        if (backgroundImage != null && backgroundImage.bitmap != null) {
                            ColorMatrixColorFilter filter = null;
                            // mode 1 brightens the background by brightnessLevel percent, any other mode darkens it
                            if (brightnessMode != 0 && brightnessLevel != 0) {
                                ColorMatrix matrix = new ColorMatrix();
                                float scale;
                                if (brightnessMode == 1) {
                                    // Scales the RGB channels and leaves alpha: level 30 gives 1.3
                                    // when brightening and 0.7 when darkening.
                                    scale = 1.0F + brightnessLevel / 100.0F;
                                } else {
                                    scale = 1.0F - brightnessLevel / 100.0F;
                                }
                                matrix.set(new float[]{scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F,
                                        0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
                                filter = new ColorMatrixColorFilter(matrix);
                            }
                            TT365.drawImage(canvas, backgroundImage, boardRect.left, boardRect.top, boardRect.width, boardRect.height, filter);
                        } else {
                            // Without a bitmap the board is filled with plain green, a shade
                            // lighter on screens under 800.
                            if (BaseView.screenWidth < 800 && BaseView.screenHeight < 800) {
                                sizePaint.setARGB(255, 0, 96, 0);
                            } else {
                                sizePaint.setARGB(255, 0, 88, 38);
                            }
                            canvas.drawRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, sizePaint);
                        }
                        drawBoard(canvas);
                        canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
                        ArgbColor titleColor = new ArgbColor(ArgbColor.PALETTE_17, true);
                        int fontIndex = getInnerIndex();
                        Paint titlePaint = paints[fontIndex];
                        titlePaint.setColor(titleColor.getArgb());
                        // Header bar under the top bar with the title in blue, centred vertically.
                        canvas.drawRect(0.0F, TT365.topBarHeight, screenWidth, TT365.topBarHeight + headerHeight, titlePaint);
                        titlePaint.setARGB(255, 0, 0, 255);
                        canvas.drawText(gameState.title, 5.0F, TT365.topBarHeight + (headerHeight - lineHeights[fontIndex]) / 2 + ascents[fontIndex], titlePaint);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        // Selection, start button, tooltip and banner are clipped to the board;
                        // the REPLACE clips after this block widen it back to the full screen.
                        canvas.clipRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, Region.Op.INTERSECT);
                        if (this.selectedIndex >= 0) {
                            int cellY = getCellY(this.selectedIndex);
                            if (cellY != -1) {
                                int cellX = getCellX(this.selectedIndex);
                                if (gameState.level == 0) {
                                    sizePaint.setARGB(255, 0, 255, 0);
                                } else {
                                    sizePaint.setARGB(255, 255, 255, 0);
                                }
                                sizePaint.setStyle(Paint.Style.STROKE);
                                // Outline grows the cell by half the gap and by the inset on each
                                // side. With boardOffsetX 15 it starts 7 px left, and its width is
                                // cellWidth2 + 15 + 2 * edgeInsetX, so it reaches 8 px right.
                                canvas.drawRect(cellX - boardOffsetX / 2 - edgeInsetX, cellY - boardOffsetY / 2 - animFrame, cellX - boardOffsetX / 2 - edgeInsetX + cellWidth2 + boardOffsetX + edgeInsetX * 2,
                                        cellY - boardOffsetY / 2 - animFrame + cellHeight2 + boardOffsetY + animFrame * 2, sizePaint);
                                sizePaint.setStyle(Paint.Style.FILL);
                                short selected = this.selectedIndex;
                                byte slot = activeSlot;
                                if (slot >= 0 && slot < slotCount) {
                                    synchronized (this) {
                                        // The start button shows only when the player's seat
                                        // belongs to the current turn and is at counts 1;
                                        // actionButtonVisible then lets a press hit it.
                                        if (gameState.currentTurn == cells[selected].targets[slot] && cells[selected].counts[slot] == 1) {
                                            applyCellMark(slot, cellX, cellY);
                                            actionButton.draw(canvas);
                                            actionButtonVisible = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (tooltipVisible && tooltip != null) {
                            tooltip.measure();
                            // The tooltip goes left of the pointer when the pointer lies past its
                            // previous right edge, else 4 px right; it is then kept inside the
                            // board, below the header and 5 px above the board bottom.
                            if (tooltip.pointerX > tooltip.x + tooltip.width + 2) {
                                tooltip.x = tooltip.pointerX - 2 - tooltip.width;
                            } else {
                                tooltip.x = tooltip.pointerX + 4;
                            }
                            tooltip.y = tooltip.pointerY - tooltip.height / 2;
                            if (tooltip.x + tooltip.width > boardRect.left + boardRect.width) {
                                tooltip.x = 3;
                            }
                            if (tooltip.y > boardRect.top + boardRect.height - tooltip.height - 5) {
                                tooltip.y = boardRect.top + boardRect.height - tooltip.height - 5;
                            }
                            if (tooltip.y < TT365.topBarHeight + headerHeight + 3) {
                                tooltip.y = TT365.topBarHeight + headerHeight + 3;
                            }
                            tooltip.draw(canvas);
                        }
                        // banner shown across the board while a request is pending
                        if (awaitingReply) {
                            sizePaint.setARGB(255, 128, 255, 255);
                            int bannerY = boardRect.top + (boardRect.height - lineHeight - 10) / 2;
                            canvas.drawRect(boardRect.left + 5, bannerY, boardRect.left + 5 + boardRect.width - 10, lineHeight + bannerY + 10, sizePaint);
                            sizePaint.setARGB(255, 0, 0, 0);
                            canvas.drawText("\u5904\u7406\u4e2d\uff0c\u7a0d\u7b49...",
                                    boardRect.left + 5
                                    + (boardRect.width - 10 - sizePaint.measureText("\u5904\u7406\u4e2d\uff0c\u7a0d\u7b49...")) / 2.0F,
                                    bannerY + 5 + ascent, sizePaint);
                        }
                    } catch (Throwable e) {}
                    canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
                    if (contentHeight > boardRect.height && contentHeight > 0) {
                        try {
                            canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
                            // Example: board height 400, contentHeight 1000 and scrollOffset3 -300
                            // give a bar starting 120 px below boardRect.y, 160 px tall.
                            int barY = boardRect.height * (0 - scrollOffset3) / contentHeight + boardRect.top;
                            int barHeight = boardRect.height * boardRect.height / contentHeight;
                            int barWidth = TT365.scrollBarWidth();
                            ArgbColor barColor = new ArgbColor(ArgbColor.PALETTE_21, true);
                            sizePaint.setColor(barColor.getArgb());
                            canvas.drawRect(screenWidth - 1 - barWidth, barY, screenWidth - 1, barY + barHeight, sizePaint);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    pendingPopupIndex = -1;
                    if (!gameState.loading) {
                        // panelMode -1 draws only the superclass; 1 draws the chat and 2 the
                        // player list, each with its buttons.
                        if (panelMode != -1) {
                            if (gameState.waiting || panelMode == 2) {
                                drawPanelContents();
                            }
                            if (panelMode == 1) {
                                if (gameState.waiting) {
                                    MessageLogView.fillBox(canvas, bottomRect);
                                    MessageLogView.drawLog(canvas, chatScreen);
                                } else {
                                    drawFrame(canvas);
                                }
                            } else if (panelMode == 2) {
                                // leftPanelHandler must be set whenever panelMode is 2 or tableMode is
                                // on; it is drawn without a null check.
                                leftPanelHandler.draw(canvas);
                            }
                            if (gameState.waiting || panelMode == 2) {
                                super.draw(canvas);
                            }
                            // Outside waiting mode the status icon sits left of the toolbar's send
                            // button.
                            int statusLevel = TT365.statusLevel();
                            if (statusLevel > 0) {
                                if (!gameState.waiting) {
                                    int iconSize = actionList.bounds.height - 4;
                                    TT365.statusIcon.setBounds(actionList.sendButton.left - iconSize - BaseView.lineHeight / 2, actionList.bounds.top + 2, iconSize, iconSize);
                                }
                                TT365.statusIcon.draw(canvas);
                            }
                            if (gameState.waiting && panelMode == 1) {
                                sendButton.draw(canvas);
                            }
                            if (gameState.waiting || panelMode == 2) {
                                cancelButton.draw(canvas);
                            }
                            if (statusLevel > 1 && TT365.statusPopup.visible) {
                                TT365.statusPopup.draw(canvas);
                            }
                        } else {
                            super.draw(canvas);
                        }
                    } else {
                        // Half-screen draws the list, the chat, the HUD strip with its centred
                        // menu button, and both divider strips.
                        leftPanelHandler.draw(canvas);
                        if (gameState.waiting) {
                            MessageLogView.fillBox(canvas, bottomRect);
                            MessageLogView.drawLog(canvas, chatScreen);
                            drawPanelContents();
                            sendButton.draw(canvas);
                        } else {
                            drawFrame(canvas);
                        }
                        ArgbColor hudColor = new ArgbColor(ArgbColor.PALETTE_17, true);
                        sizePaint.setARGB(255, 0, 132, 132);
                        sizePaint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(hudRect.left, hudRect.top, hudRect.left + hudRect.width, hudRect.top + hudRect.height, sizePaint);
                        ArgbColor borderColor = hudColor.darken();
                        sizePaint.setColor(borderColor.getArgb());
                        if (sideLayout) {
                            canvas.drawLine(hudRect.left, hudRect.top, hudRect.left, hudRect.top + hudRect.height - 1, sizePaint);
                        }
                        // The HUD button is centred, 4 px shorter than the strip, and kept at
                        // least 2 px from the strip edges.
                        int buttonX = hudRect.left + (hudRect.width - cursorIcons[0].width) / 2;
                        cursorIcons[0].height = hudRect.height - 4;
                        int buttonY = (hudRect.height - cursorIcons[0].height) / 2;
                        int left = buttonX < 2 ? 2 : buttonX;
                        int top = (buttonY < 2 ? 2 : buttonY) + hudRect.top;
                        cursorIcons[0].setPosition(left, top);
                        cursorIcons[0].draw(canvas);
                        TT365View.fillLeftRect(canvas, leftButtonRect);
                        TT365View.fillLeftRect(canvas, rightButtonRect);
                    }
                    // During a divider drag the moving strip and its arrow are drawn at the drag
                    // position.
                    if (dragMode == 1 || dragMode == 2) {
                        TT365View.fillRightRect(canvas, dragRect);
                        if (dragArrow != -1) {
                            TT365View.drawArrowButton(canvas, dragLineX, dragLineY, dragArrow);
                        }
                    }
                    canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
                    if (backgroundMenu != null && backgroundMenu.dragging) {
                        backgroundMenu.draw(canvas);
                    }
                    if (brightnessSlider != null && brightnessSlider.pressed) {
                        brightnessSlider.draw(canvas);
                    }
                    if (brightnessMenu != null && brightnessMenu.dragging) {
                        brightnessMenu.draw(canvas);
                    }
                    // Menus draw after the board and panels so they sit on top; mainMenu is read
                    // without a null check.
                    if (mainMenu.dragging) {
                        mainMenu.draw(canvas);
                    }
                    canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
                    int statusLevel = TT365.statusLevel();
                    // Outside the chat panels the status icon sits in the HUD strip or at the
                    // right of the bottom band.
                    if (statusLevel > 0) {
                        if (gameState.loading || panelMode <= 0) {
                            int iconSize;
                            int iconY;
                            int iconX;
                            if (gameState.loading) {
                                iconSize = hudRect.height - 4;
                                iconY = (hudRect.height - iconSize) / 2 + hudRect.top;
                                iconX = (hudRect.left + hudRect.width + cursorIcons[0].left + cursorIcons[0].width - iconSize) / 2;
                            } else {
                                iconSize = screenHeight - dividerY - 4;
                                iconY = (screenHeight - dividerY - iconSize) / 2 + dividerY;
                                iconX = screenWidth - BaseView.lineHeight / 2 - iconSize;
                            }
                            TT365.statusIcon.setBounds(iconX, iconY, iconSize, iconSize);
                            TT365.statusIcon.draw(canvas);
                        }
                        if (statusLevel > 1 && TT365.statusPopup.visible) {
                            TT365.statusPopup.draw(canvas);
                        }
                    }
                    if (overlayC != null) {
                        overlayC.drawButton(canvas);
                    }
                    if (effectLayer != null) {
                        effectLayer.drawPanel(canvas);
                    }
                    if (overlayA != null) {
                        overlayA.draw(canvas);
                    }
                    if (extraOverlayB != null) {
                        extraOverlayB.draw(canvas);
                    }
                    if (animationLayer != null) {
                        animationLayer.draw(canvas);
                    }
                    // Queued invite names are posted after the frame is drawn.
                    flushInviteNames();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Places a menu inside the screen width and between minTop and maxBottom, then applies its
    // bounds. A menu taller than that band is cut to it.
    private void drawTile(ScrollableList menu, int x, int y, int width, int height, int minTop, int maxBottom) {
        if (x + width > screenWidth) {
            x = screenWidth - width;
        }
        if (x < 0) {
            x = 0;
        }
        if (x + width > screenWidth) {
            width = screenWidth;
        }
        if (height > maxBottom - minTop) {
            height = maxBottom - minTop;
        }
        if (y + height > maxBottom) {
            y = maxBottom - height;
        }
        if (y < minTop) {
            y = minTop;
        }
        menu.setBounds(x, y, width, height);
    }

    /**
     * Fits a popup to the chat column: horizontally inside the editor, taking the full editor
     * width when too wide; height at most from the editor top to the channel bottom less 2;
     * vertically inside the editor when withinChat, else inside the channel. A final check keeps
     * its bottom at the channel bottom.
     */
    @Override
    public final void drawSprite(ScrollableList popup, int x, int y, int width, int height, boolean withinChat) {
        if (x + width > activeLayer.bounds.left + activeLayer.bounds.width) {
            x = activeLayer.bounds.left + activeLayer.bounds.width - width;
        }
        if (x < activeLayer.bounds.left) {
            x = activeLayer.bounds.left;
        }
        if (x + width > activeLayer.bounds.left + activeLayer.bounds.width) {
            x = activeLayer.bounds.left;
            width = activeLayer.bounds.width;
        }
        int maxHeight = channel.bounds.top + channel.bounds.height - activeLayer.bounds.top - 2;
        if (height > maxHeight) {
            height = maxHeight;
        }
        if (withinChat) {
            if (y + height > activeLayer.bounds.top + activeLayer.bounds.height) {
                y = activeLayer.bounds.top + activeLayer.bounds.height - height;
            }
            if (y < activeLayer.bounds.top) {
                y = activeLayer.bounds.top;
            }
        } else {
            if (y + height > channel.bounds.top + channel.bounds.height) {
                y = channel.bounds.top + channel.bounds.height - height;
            }
            if (y < channel.bounds.top) {
                y = channel.bounds.top;
            }
        }
        popup.setBounds(x, y + height > channel.bounds.top + channel.bounds.height ? channel.bounds.top + channel.bounds.height - height : y, width, height);
    }

    /**
     * Inserts a picked file into the input channel as a file element carrying its name, file,
     * thumbnail and size hints.
     */
    @Override
    public final void setPage(FrameInfo info, boolean z) {
        FileElement item = new FileElement();
        item.title = info.name;
        item.file = info.file;
        item.header = new FrameCursor(info.image);
        item.widthHint = info.width;
        item.heightHint = info.height;
        channel.insertFileElement(item, false);
    }

    @Override
    public final void setSettings(FileSavePanel settings) {}

    /**
     * Moves the dragged strip by the change since the last event, clamps it to its range and
     * stores the arrow position. Mode 3 clamps between the editor top and the chat area bottom
     * less the toolbar and repaints only the chat area; modes 1 and 2 clamp by layout and request
     * a full repaint.
     */
    @Override
    public final void onDrag(Layout event) {
        int x = event.left;
        int y = event.top;
        if (dragMode == 3) {
            int dy = y - lastTouchY;
            // Example: last y 300 and event y 310 move the strip 10 px down.
            if (dy != 0) {
                dragRect.top = dy + dragRect.top;
                if (dragRect.top < activeLayer.bounds.top) {
                    dragRect.top = activeLayer.bounds.top;
                } else if (dragRect.top + dragRect.height + actionList.bounds.height > chatArea.top + chatArea.height - 1) {
                    dragRect.top = chatArea.top + chatArea.height - 1 - dragRect.height - actionList.bounds.height;
                }
                lastTouchY = y;
                dragLineY = dragRect.top + 1;
                if (isReady()) {
                    refreshPanel();
                }
            }
        } else if (dragEnabled) {
            if (dragMode == 1) {
                int dy = y - lastTouchY;
                if (dy != 0) {
                    dragRect.top = dy + dragRect.top;
                    // In the stacked layout, mode 1 moves the divider vertically between the header
                    // bottom and the screen bottom.
                    if (dragRect.top < TT365.topBarHeight + headerHeight) {
                        dragRect.top = TT365.topBarHeight + headerHeight;
                    }
                    if (dragRect.top + dragRect.height > BaseView.screenHeight - 1) {
                        dragRect.top = BaseView.screenHeight - 1 - dragRect.height;
                    }
                    lastTouchY = y;
                    dragLineY = dragRect.top + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            } else if (dragMode == 2) {
                int dx = x - lastTouchX;
                if (dx != 0) {
                    dragRect.left = dx + dragRect.left;
                    if (dragRect.left < 0) {
                        dragRect.left = 0;
                    }
                    // Mode 2 in the stacked layout leaves room for the HUD button plus 4 px at the right.
                    if (dragRect.left + dragRect.width > BaseView.screenWidth - cursorIcons[0].width - 4) {
                        dragRect.left = BaseView.screenWidth - cursorIcons[0].width - 4 - dragRect.width;
                    }
                    lastTouchX = x;
                    dragLineX = dragRect.left + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            }
        } else if (dragMode == 1) {
            int dx = x - lastTouchX;
            if (dx != 0) {
                dragRect.left = dx + dragRect.left;
                if (dragRect.left < 0) {
                    dragRect.left = 0;
                }
                if (dragRect.left + dragRect.width > BaseView.screenWidth) {
                    dragRect.left = BaseView.screenWidth - dragRect.width;
                }
                lastTouchX = x;
                dragLineX = dragRect.left + 1;
                TT365.isCurrentMark((LayoutPanel) this);
            }
        } else if (dragMode == 2) {
            int dy = y - lastTouchY;
            if (dy != 0) {
                dragRect.top = dy + dragRect.top;
                // In the side-by-side layout, mode 2 keeps the divider between the HUD bottom and the
                // bottom panel top.
                if (dragRect.top < hudRect.top + hudRect.height) {
                    dragRect.top = hudRect.top + hudRect.height;
                }
                if (dragRect.top + dragRect.height > bottomRect.top) {
                    dragRect.top = bottomRect.top - dragRect.height;
                }
                lastTouchY = y;
                dragLineY = dragRect.top + 1;
                TT365.isCurrentMark((LayoutPanel) this);
            }
        }
    }

    /**
     * Scrolls the grid by event.height pixels, clamped so neither end passes the board, updates
     * pageOffset, and recomputes focus and requests a repaint when the offset changed.
     */
    @Override
    public final void onItemAction(Layout event, int action) {
        int newOffset = 0;
        if (event != null) {
            try {
                int delta = event.height;
                if (delta != 0) {
                    int offset = delta + scrollOffset3;
                    // Stops at the last row: board height 400 and content 1000 limit the offset to
                    // -600.
                    if (boardRect.height - offset > contentHeight) {
                        offset = boardRect.height - contentHeight;
                    }
                    // Offsets at or above 0 snap to the top because newOffset stays 0.
                    if (offset >= 0) {
                        pageOffset = 0;
                    } else {
                        // Rounds up. Example: offset -100 with cellHeight 40 gives 2 rows plus a 20
                        // px remainder, so the first visible row is 3.
                        pageOffset = -offset / cellHeight;
                        if (-offset % cellHeight != 0) {
                            pageOffset++;
                        }
                        newOffset = offset;
                    }
                    if (scrollOffset3 != newOffset) {
                        scrollOffset3 = newOffset;
                        refreshFocus(false);
                        TT365.isCurrentMark((LayoutPanel) this);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts emoticon id into the input channel sized to one line height.
     */
    @Override
    public final void setItem(BitmapHolder image, int id, boolean z) {
        CommandPacket item = new CommandPacket(id);
        item.attachment = image;
        item.priority = BaseView.lineHeight;
        item.channel = BaseView.lineHeight;
        channel.insertEmoticon(item, false);
    }

    /**
     * Adds a name for flushInviteNames to post after the next frame; null is ignored.
     */
    public final void queueMessage(String message) {
        if (message != null) {
            try {
                if (inviteNames == null) {
                    inviteNames = new ArrayList<>();
                }
                synchronized (inviteNames) {
                    inviteNames.add(message);
                }
            } catch (Throwable e) {}
        }
    }

    /**
     * Copy of the player's cell and seat kept by setSlot.
     */
    public short slotIndex = -1;
    public byte slotStatus = 1;

    public int groupsPerRow = 2;

    public boolean pendingMove = false;

    /**
     * Packet waiting for text: set when the password entry is chosen (type 58) and completed by
     * sendInputText.
     */
    public Packet outgoingMessage = null;




    /**
     * While true, setPosition ignores every move.
     */
    public boolean touchLocked = false;
    public Button popupButton = null;


    /**
     * Completes outgoingMessage with the typed text and passes it to gameState.onPacket; an empty
     * text shows a tip and keeps the packet. lastCellRow is reset after sending.
     */
    public final void sendInputText(String userId, int sessionIdentifier) {
        if (null != outgoingMessage && null != userId) {
            if (userId.length() <= 0) {
                TT365.mainView
                        .showTip("操作失败！密码不能为空！");
                return;
            } else {
                // 58: build the request from both ids; 59: forward the stored packet with the text appended
                if (outgoingMessage.type == 58) {
                    // Type 58 payload: cell (2 bytes), the player's seatId (2), seat (1), text
                    // length (1), then the text. Example: password abc gives 9 bytes.
                    byte[] sourceBuf = ByteCodec.encodeShort(lastCellRow);
                    byte[] targetBuf = ByteCodec
                            .encodeShort(gameState.seatId);
                    byte[] bData = userId.getBytes();

                    outgoingMessage.payload = new byte[bData.length + 6];

                    System.arraycopy(sourceBuf, 0,
                            outgoingMessage.payload, 0, 2);
                    System.arraycopy(targetBuf, 0,
                            outgoingMessage.payload, 2, 2);
                    outgoingMessage.payload[4] = pendingFlag;
                    outgoingMessage.payload[5] = (byte) bData.length;
                    System.arraycopy(bData, 0,
                            outgoingMessage.payload, 6, bData.length);
                    gameState.onPacket(outgoingMessage);
                }
                else if (outgoingMessage.type == 59) {
                    byte[] bData = userId.getBytes();
                    Packet packet = new Packet();
                    // Type 59: the stored payload's first byte becomes the new type, the rest is
                    // copied, and the length byte and text are appended; the array has exactly
                    // that room, so 5 stored bytes and text ab give 7.
                    packet.type = outgoingMessage.payload[0];

                    packet.payload = new byte[outgoingMessage.payload.length
                            + bData.length];

                    System.arraycopy(outgoingMessage.payload, 1,
                            packet.payload, 0,
                            outgoingMessage.payload.length - 1);
                    int index = outgoingMessage.payload.length - 1;
                    packet.payload[index + 0] = (byte) bData.length;
                    System.arraycopy(bData, 0, packet.payload, index + 1,
                            bData.length);

                    gameState.onPacket(packet);

                }
                lastCellRow = -1;
            }
        }
    }

    /**
     * Creates a plain button with the text at the given bounds and redraws it.
     */
    @Override
    public final void showPopup(String text, int x, int y, int width,
                                int height, boolean focus) {
        popupButton = new Button(0);
        popupButton.caption = text;
        popupButton.setBounds(x, y, width, height);
        popupButton.redraw();
    }

    /**
     * Copies a picked image into downloadDir, choosing a free name when one exists, deletes the
     * source and makes the copy the custom background: anchor reset, one save allowed, reload on
     * the next draw, custom row highlighted, slider closed.
     */
    @Override
    public final void onFileReady(String fileDirName, File sourceFile) {
        if (sourceFile.exists()) {
            File file = null;
            File desFile = new File(TT365.downloadDir, fileDirName);
            if (desFile.exists()) {
                try {
                    String bgName = "";
                    String postFix = "";
                    String regex = ".";
                    // Splits at the first dot, so a taken a.b.png tries a_2.b.png, then a_3.b.png.
                    int boxIndex = fileDirName.indexOf(regex);
                    if (boxIndex != -1) {
                        postFix = fileDirName.substring(boxIndex + 1);
                        bgName = fileDirName.substring(0, boxIndex);
                    } else {
                        bgName = fileDirName;
                    }
                    // find the first free name of the form name_N.ext
                    int i = 2;
                    String newBgName = "";
                    while (true) {
                        newBgName = bgName + "_" + i;

                        if (!postFix.equals("")) {
                            newBgName += "." + postFix;
                        }

                        File file2 = new File(TT365.downloadDir, newBgName);
                        if (!file2.exists()) {
                            file = file2;
                            break;
                        }

                        i++;
                    }
                    fileDirName = newBgName;

                } catch (Throwable e) {
                    file = desFile;
                }
            } else {
                file = desFile;
            }

            try {
                file.createNewFile();

                // A failed copy stops here and leaves the background unchanged.
                FileUtil.copyFile(sourceFile, file);

            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }

            try {
                sourceFile.delete();
            } catch (Throwable e) {
            }

            customBackgroundName = fileDirName;

            anchorX = 0;
            anchorY = 0;
            layoutDone = false;
            backgroundDirty = true;
            // The custom background just set is highlighted: the row right after the names.
            if (null != backgroundMenu
                    && backgroundMenu.hoverRow != TT365.backgroundNames.length) {
                backgroundMenu.hoverRow = TT365.backgroundNames.length;
            }
            if (null != brightnessSlider) {
                if (brightnessSlider.pressed) {
                    brightnessSlider.pressed = false;
                }
            }
            TT365.mainView.stage = 0;
            TT365.mainView.isReady2();

        }
    }

    @Override
    public final void setMode(short type) {
    }

    /**
     * Restores the chat state after a panel or dialog closes; nothing happens while a dialog,
     * popup, record or rank panel is up. An open chat panel or half-screen gets panelMode 1 and,
     * in waiting mode, the input field again; show also calls mainView.isReady2. Outside waiting,
     * the channel is shown and both editors redrawn.
     */
    @Override
    public final void setVisible(boolean show) {


        if (currentMode == MODE_BOARD || currentMode == MODE_DRAG) {
            return;
        }

        if (null != chatWindow && chatWindow.busy) {
            return;
        }
        if (null != actionPanel && actionPanel.enabled) {
            return;
        }

        if (1 == panelMode) {
            awaiting = true;
        }
        if (awaiting || gameState.loading) {
            awaiting = false;
            if (!(gameState.loading)) {
                panelMode = 1;
            }
            if (show) {
                TT365.mainView.isReady2();
            }
            if (gameState.waiting) {
                layoutButtons();
                TT365.configHolder.set(hitRect);
                TT365.bannerText = inputText;
                TT365.keyboardCallback = null;
                TT365.mainView.postEvent("TT_InputE2",
                        "Y" + InputIds.chatInput);
            }
        }
        if (gameState.loading || 1 == panelMode) {
            if (!(gameState.waiting) && null != channel) {
                channel.onShow();
                channel.invalidateView();
            }
            if (null != activeLayer) {
                activeLayer.invalidateView();
            }
        }
    }

    /**
     * Empties one seat from a triple [user id, cell, seat]: a wrong length, an out-of-range cell
     * or seat, id 0, or an already empty seat are ignored. The seat is cleared and kind recomputed
     * under the lock, the user's record drops the cell, and a repaint is requested when the table
     * is visible.
     */
    public final void clearSlot(short[] uInfo) {

        try {
            if (null == uInfo || uInfo.length != 3) {
                return;
            }
            if (uInfo[1] < 0 || uInfo[1] > (gameState.timeout - 1)) {
                return;
            } else if (uInfo[2] < 0 || uInfo[2] > (slotCount - 1)) {
                return;
            }
            if (uInfo[0] == 0) {
                return;
            }
            synchronized (this) {
                if (cells[uInfo[1]].targets[uInfo[2]] == -1) {
                    return;
                }
                cells[uInfo[1]].targets[uInfo[2]] = -1;
                cells[uInfo[1]].counts[uInfo[2]] = 0;
                clampScroll(uInfo[1]);
            }

            try {
                Book userInfo = gameState
                        .findInfoById(uInfo[0]);
                if (null != userInfo) {
                    Book.removePage(userInfo, uInfo[1]);
                }
            } catch (Throwable e) {
            }

            releaseSlotPair(uInfo[1], -1);
        } catch (Throwable e) {
        }

    }

    /**
     * Seats a user from [user id, cell, seat]. Type 0 always writes the id, other types only into
     * an empty seat, and counts becomes type + 1. Known users set the seat's level and PC flag and
     * record the cell; unknown ones take status as level. In waiting mode the id is removed from
     * every other seat. The player's own id updates selection and focus.
     */
    public final void setSlot(short[] uInfo, int type, byte status) {

        if (null == uInfo) {
            return;
        }
        if (uInfo.length < 3) {
            return;
        }
        try {
            if (uInfo[1] < 0 || uInfo[1] > (gameState.timeout - 1)) {
                return;
            }
            boolean updated = false;
            synchronized (this) {
                // A filled hover seat is no longer hovered.
                if (hoverGroup == uInfo[1] && hoverSlot == uInfo[2]) {
                    hoverGroup = -1;
                }
                if (type == 0) {
                    cells[uInfo[1]].targets[uInfo[2]] = uInfo[0];
                } else {
                    if (cells[uInfo[1]].targets[uInfo[2]] == -1) {
                        cells[uInfo[1]].targets[uInfo[2]] = uInfo[0];
                    }
                }
                cells[uInfo[1]].counts[uInfo[2]] = (byte) (type + 1);
                clampScroll(uInfo[1]);

                Book userInfo = null;
                try {
                    userInfo = gameState
                            .findInfoById(uInfo[0]);
                    if (null == userInfo) {
                        // An unknown user is reported to gameState only on screens with a side of
                        // 480 or more.
                        if (ChatLayout.screenWidth >= 480
                                || ChatLayout.screenHeight >= 480) {
                            gameState.onUserLeft(uInfo[0]);
                        }
                    }

                    if (null != userInfo) {

                        cells[uInfo[1]].levels[uInfo[2]] = userInfo.status;

                        if (null != userInfo.platform
                                && userInfo.platform.equals("PC")) {
                            cells[uInfo[1]].flags[uInfo[2]] = true;
                        } else {
                            cells[uInfo[1]].flags[uInfo[2]] = false;
                        }

                        Book.addPage(userInfo, uInfo[1],
                                (byte) uInfo[2]);
                    } else {
                        cells[uInfo[1]].levels[uInfo[2]] = status;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (gameState.waiting) {
                    // a user sits in one seat only: clear the other seats holding the same id
                    try {
                        for (int i = 0; i < cells.length; i++) {
                            for (int j = 0; j < slotCount; j++) {
                                if (i == uInfo[1] && j == uInfo[2]) {

                                } else {
                                    if (cells[i].targets[j] == uInfo[0]) {
                                        cells[i].targets[j] = -1;
                                        cells[i].counts[j] = 0;
                                        if (i != uInfo[1]) {
                                            Book.removePage(userInfo,
                                                    (short) i);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                    }
                }

                if (uInfo[0] == gameState.seatId) {
                    slotIndex = uInfo[1];
                    slotStatus = (byte) uInfo[2];
                    selectedIndex = uInfo[1];
                    activeSlot = (byte) uInfo[2];
                    gameState.status = (byte) uInfo[2];
                    if (0 == type) {
                        actionButton.enabled = true;
                    }
                    needsRedraw = true;
                    refreshFocus(false);
                }
            }

            // Removing the id elsewhere needs a full repaint; otherwise only this table is checked
            // for visibility.
            if (updated) {
                TT365
                        .isCurrentMark((Resettable) this);
            } else {
                releaseSlotPair(uInfo[1], -1);
            }

            if (!(gameState.loading) && panelMode <= 0) {
                if (TT365View.getSelectedListener() == TT365View.mainScreen) {
                    if (isReady()) {
                        bottomBox.drawToSurface();
                    }
                } else if (isReady()) {
                    bottomBox.drawToSurface();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * True while the emoji bar is shown; close drops it and requests a repaint.
     */
    @Override
    public final boolean isOpen() {
        return animationLayer != null;
    }

    @Override
    public final void close() {
        animationLayer = null;

        TT365
                .isCurrentMark((Resettable) this);
    }

    /**
     * Handles a touch move in the press's priority order: dialog, popup drag, panels, pages,
     * overlays, menus, half-screen divider, message log, chat area, list, then board scrolling.
     * Drag moves go to the scroller or roomEvents with the milliseconds since the press in index.
     */
    @Override
    public final void setPosition(int x, int y) {
        try {
            if (touchLocked) {
                return;
            }
            if (currentMode == MODE_BOARD) {

                if (null != activeDialog) {
                    activeDialog.onDrag(x, y);
                }

            } else if (currentMode == MODE_DRAG) {
                if (null != activePopup) {
                    SettingsMenu popup = activePopup;
                    try {
                        if (!popup.scrollBar.dragging && !popup.topBox.disabled
                                && !popup.bottomBox.disabled && popup.pressed) {
                            // start dragging only after moving past the threshold
                            if (!popup.flinging) {
                                int dis;
                                if (y > popup.touchY) {
                                    dis = y - popup.touchY;
                                } else {
                                    dis = popup.touchY - y;
                                }
                                int move = 0;
                                if (x > popup.touchX) {
                                    move = popup.touchX - x;
                                } else {
                                    move = x - popup.touchX;
                                }
                                if (dis < ChatLayout.lineHeight) {
                                    return;
                                }
                                popup.flinging = true;
                                popup.pressedIndex = -1;
                            }
                            popup.touchX = x;
                            popup.touchY = y;
                            Layout info = new Layout();
                            info.flags = 1;
                            info.left = x;
                            info.top = y;
                            info.index = (int) (System.currentTimeMillis() - popup.dragStartTime);
                            TT365.scroller.addPoint(info);
                            popup.focusIndex = -1;
                        }
                    } catch (Throwable e) {
                    }
                }
            } else if (null != chatWindow && chatWindow.busy) {
                chatWindow.setPosition(x, y);
            } else if (null != actionPanel && actionPanel.enabled) {
                actionPanel.setPosition(x, y);
            } else if (null != profileEditor && !(profileEditor.destroyed)) {
                profileEditor.setPosition(x, y);
            } else if (null != detailScreen && !(detailScreen.closed)) {
                detailScreen.setPosition(x, y);
            } else if (null != albumView && !albumView.closed) {
                albumView.setPosition(x, y);
            } else if (null != overlayA && overlayA.touching) {
                overlayA.onDrag(x, y);
            } else if (null != extraOverlayB && extraOverlayB.touching) {
                extraOverlayB.onDrag(x, y);
            } else if (null != effectLayer && effectLayer.pressed) {
                effectLayer.onDrag(x, y);
            } else if (null != animationLayer && animationLayer.pressed) {
                animationLayer.onDrag(x, y);
            } else if (null != activeLayer && null != activeLayer.editMenu
                    && activeLayer.editMenu.dragging && activeLayer.editMenu.touching) {
                activeLayer.editMenu.onDrag(x, y);
            } else if (null != activeLayer && null != activeLayer.pasteMenu
                    && activeLayer.pasteMenu.dragging && activeLayer.pasteMenu.touching) {
                activeLayer.pasteMenu.onDrag(x, y);
            } else if (null != channel && null != channel.editMenu
                    && channel.editMenu.dragging && channel.editMenu.touching) {
                channel.editMenu.onDrag(x, y);
            } else if (null != channel && null != channel.pasteMenu
                    && channel.pasteMenu.dragging && channel.pasteMenu.touching) {
                channel.pasteMenu.onDrag(x, y);
            } else if (null != brightnessMenu && brightnessMenu.dragging
                    && brightnessMenu.touching) {
                brightnessMenu.onDrag(x, y);
            } else if (null != brightnessSlider
                    && brightnessSlider.pressed && brightnessSlider.dragging) {
                BrightnessPopup.warmUp();
            } else if (null != backgroundMenu && backgroundMenu.dragging
                    && backgroundMenu.touching) {
                backgroundMenu.onDrag(x, y);
            } else if (mainMenu.dragging && mainMenu.touching) {
                mainMenu.onDrag(x, y);
            } else if (gameState.loading && dragMode > 0) {
                Layout info = new Layout();

                info.flags = 1;
                info.left = x;
                info.top = y;
                info.index = (int) (System.currentTimeMillis() - eventStartTime);
                TT365.roomEvents.enqueue(info);
            } else if (gameState.waiting && chatScreen.touching
                    && (gameState.loading || panelMode == 1)) {
                chatScreen.onTouchMove(x, y);
            } else if (!gameState.waiting && dragging
                    && (gameState.loading || panelMode == 1)) {
                if (dragMode == 3) {
                    Layout info = new Layout();

                    info.flags = 1;
                    info.left = x;
                    info.top = y;
                    info.index = (int) (System.currentTimeMillis() - eventStartTime);
                    TT365.roomEvents.enqueue(info);
                } else {
                    if (actionList.touching) {
                        actionList.onTouchMove(x, y);
                    } else if (activeLayer.dragging) {
                        activeLayer.onTouchMove(x, y);
                    } else if (channel.dragging) {
                        channel.onTouchMove(x, y);
                    }
                }
            } else if (leftPanelHandler.touching
                    && (gameState.loading || panelMode == 2)) {
                leftPanelHandler.onTouchMove(x, y);
            } else if (awaitingReply) {
                if (pendingMove) {
                } else {
                    int dis;
                    if (y > dragStartY) {
                        dis = y - dragStartY;
                    } else {
                        dis = dragStartY - y;
                    }
                    int move = 0;
                    if (x > clickCount) {
                        move = clickCount - x;
                    } else {
                        move = x - clickCount;
                    }
                    if (dis < ChatLayout.lineHeight) {
                        return;
                    }
                    pendingMove = true;
                }
                clickCount = x;
                dragStartY = y;
                Layout info = new Layout();
                info.flags = 1;
                info.left = x;
                info.top = y;
                info.index = (int) (System.currentTimeMillis() - eventStartTime);
                TT365.scroller.addPoint(info);
                gameFlag = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies a finished divider drag to the layout. Mode 3 resizes editor, toolbar and channel
     * around the splitter. In portrait half-screen, mode 1 moves the board and chat boundary and
     * mode 2 the chat and list boundary; in landscape, mode 1 moves the board and column boundary
     * and mode 2 the list and chat boundary. Board changes set initInfoOnLoad so the grid is
     * recounted.
     */
    @Override
    public final void onRelease(Layout info) {

        if (dragMode == 3) {
            if (dragRect.top != dirtyRect2.top) {
                // The splitter takes the dragged position, the editor ends at it, and the toolbar
                // and channel follow below.
                dirtyRect2.set(dragRect);
                activeLayer.bounds.height = dirtyRect2.top - dirtyRect.top;
                actionList.bounds.top = dirtyRect2.top + dirtyRect2.height;
                channel.bounds.top = actionList.bounds.top
                        + actionList.bounds.height;
                channel.bounds.height = dirtyRect.top + dirtyRect.height
                        - channel.bounds.top;
            }
        } else {
            if (dragEnabled) {
                if (dragMode == 1) {
                    if (dragRect.top != dealerArea.top) {
                        // Portrait mode 1: the board ends at the new strip and the chat, editors
                        // and list start below it.
                        dealerArea.set(dragRect);
                        boardRect.height = dealerArea.top
                                - boardRect.top;
                        initInfoOnLoad = true;
                        bottomRect.top = dealerArea.top
                                + dealerArea.height;
                        bottomRect.height = screenHeight
                                - bottomRect.top;
                        dirtyRect.top = bottomRect.top;
                        if (gameState.waiting) {
                            dirtyRect.height = bottomRect.height
                                    - bottomArea.height;
                        } else {
                            dirtyRect.height = bottomRect.height;
                            activeLayer.bounds.top = dirtyRect.top;
                            // The splitter and toolbar move down only when the new top overlaps
                            // them; the channel then takes what is left.
                            if (activeLayer.bounds.top > dirtyRect2.top) {
                                dirtyRect2.top = activeLayer.bounds.top;
                            }
                            activeLayer.bounds.height = dirtyRect2.top
                                    - activeLayer.bounds.top;
                            if (dirtyRect2.top + dirtyRect2.height > actionList.bounds.top) {
                                actionList.bounds.top = dirtyRect2.top
                                        + dirtyRect2.height;
                            }
                            if (actionList.bounds.top
                                    + actionList.bounds.height > channel.bounds.top) {
                                channel.bounds.top = actionList.bounds.top
                                        + actionList.bounds.height;
                                channel.bounds.height = dirtyRect.top
                                        + dirtyRect.height
                                        - channel.bounds.top;
                            }
                        }
                        leftPanelRect.top = bottomRect.top;
                        leftPanelRect.height = hudBounds.top
                                - bottomRect.top;
                    }
                }
                else if (dragMode == 2) {
                    if (dragRect.left != bottomRect.left) {
                        // Portrait mode 2: the chat narrows or widens to the strip, and the list
                        // and HUD take the rest of the width.
                        bottomRect.set(dragRect);
                        dirtyRect.width = bottomRect.left
                                - dirtyRect.left;
                        if (gameState.waiting) {
                            bottomArea.width = dirtyRect.width;
                            chatScreen.viewWidth = dirtyRect.width;
                        } else {
                            activeLayer.bounds.width = dirtyRect.width;
                            dirtyRect2.width = dirtyRect.width;
                            actionList.bounds.width = dirtyRect.width;
                            channel.bounds.width = dirtyRect.width;
                        }
                        leftPanelRect.left = bottomRect.left
                                + bottomRect.width;
                        leftPanelRect.width = screenWidth
                                - leftPanelRect.left;
                        hudBounds.left = leftPanelRect.left;
                        hudBounds.width = leftPanelRect.width;

                    }
                }
            } else {
                if (dragMode == 1) {
                    if (dragRect.left != dealerArea.left) {
                        // Landscape mode 1: the board width changes and the whole right column
                        // follows.
                        dealerArea.set(dragRect);
                        boardRect.width = dealerArea.left - boardRect.left;
                        initInfoOnLoad = true;
                        bottomRect.left = dealerArea.left + dealerArea.width;
                        bottomRect.width = screenWidth - bottomRect.left;

                        leftPanelRect.left = bottomRect.left;
                        leftPanelRect.width = bottomRect.width;

                        hudBounds.left = leftPanelRect.left;
                        hudBounds.width = leftPanelRect.width;

                        dirtyRect.left = bottomRect.left;
                        dirtyRect.width = bottomRect.width;

                        if (gameState.waiting) {
                            chatScreen.viewWidth = dirtyRect.width;
                            bottomArea.left = bottomRect.left;
                            bottomArea.width = bottomRect.width;
                        } else {
                            activeLayer.bounds.width = dirtyRect.width;
                            dirtyRect2.width = dirtyRect.width;
                            actionList.bounds.width = dirtyRect.width;
                            channel.bounds.width = dirtyRect.width;
                        }
                    }
                } else if (dragMode == 2) {
                    if (dragRect.top != bottomRect.top) {
                        // Landscape mode 2: the list ends at the strip and the chat starts under
                        // it.
                        bottomRect.set(dragRect);
                        leftPanelRect.height = bottomRect.top
                                - leftPanelRect.top;
                        dirtyRect.top = bottomRect.top
                                + bottomRect.height;
                        if (gameState.waiting) {
                            dirtyRect.height = bottomArea.top
                                    - dirtyRect.top;
                        } else {
                            dirtyRect.height = screenHeight
                                    - dirtyRect.top;
                            activeLayer.bounds.top = dirtyRect.top;
                            if (activeLayer.bounds.top > dirtyRect2.top) {
                                dirtyRect2.top = activeLayer.bounds.top;
                            }
                            activeLayer.bounds.height = dirtyRect2.top
                                    - activeLayer.bounds.top;
                            if (dirtyRect2.top + dirtyRect2.height > actionList.bounds.top) {
                                actionList.bounds.top = dirtyRect2.top
                                        + dirtyRect2.height;
                            }
                            if (actionList.bounds.top
                                    + actionList.bounds.height > channel.bounds.top) {
                                channel.bounds.top = actionList.bounds.top
                                        + actionList.bounds.height;
                                channel.bounds.height = dirtyRect.top
                                        + dirtyRect.height
                                        - channel.bounds.top;
                            }
                        }
                    }
                }
            }
        }

        // The drag is cleared before repainting. Mode 3 repaints only the chat area; the others
        // place the buttons, hide and restore the chat input, and request a full repaint.
        int dragmod_bak = dragMode;
        dragLineY = -1;
        dragMode = -1;

        if (dragmod_bak == 3) {
            if (isReady()) {
                refreshPanel();
            }
        } else {
            if (gameState.waiting) {
                chatScreen.bounds.set(dirtyRect);
            }
            drawPanelContents();
            if (gameState.waiting) {
                layoutButtons();
            }
            setEnabled(true);
            setVisible(false);
            TT365
                    .isCurrentMark((Resettable) this);
        }
    }

    /**
     * Hides the chat input: marks awaiting when the chat panel is open outside half-screen so it
     * can return, pauses playing media, saves the typed text and posts the hide event in waiting
     * mode, and stops the editors' timers.
     */
    @Override
    public final void setEnabled(boolean refresh) {

        // Equivalent to panelMode 1 outside half-screen.
        if ((1 == panelMode || gameState.loading) && !gameState.loading) {
            awaiting = true;
        }

        if (null != TT365.surfaceView && TT365.surfaceView.playing) {
            TT365.mainView.pause2();
        }
        if (gameState.waiting
                && (panelMode == 1 || gameState.loading
                || refresh)) {
            inputText = TT365.chatInput
                    .getText().toString();
            if (null == inputText) {
                inputText = "";
            }
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE2",
                    "N");
        }
        if (null != channel) {
            channel.onHide();
            channel.stopTimer();
        }
        if (null != activeLayer) {
            activeLayer.stopTimer();
        }
    }

    /**
     * cursorStart is the cell last acted on; dialogView is released by reset2.
     */
    public int gridRows = 2;
    public int cursorStart = -1;
    public int seatOffsetY = 0;
    public Screen dialogView = null;


    /**
     * Handles a touch release in the press's priority order; isPressed swallows a release whose
     * press only closed something. Board releases hit actionButton, the seat menu, the HUD button,
     * the top box or a seat, and a seat acts only on a second tap after the press focused it.
     */
    @Override
    public final void setScroll(int x, int y) {
        try {
            boolean proceed = true;
            if (this.isPressed) {
                this.isPressed = false;
            } else if (this.currentMode == MODE_BOARD) {
                if (this.activeDialog != null) {
                    this.activeDialog.onRelease(x, y);
                }
            } else if (this.currentMode == MODE_DRAG) {
                if (this.activePopup != null) {
                    this.activePopup.handleRelease(x, y);
                }
            } else if (TT365.confirmPopup.pressed) {
                TT365.confirmPopup.pressed = false;
                // Inside the confirm popup the next queued operation runs; outside it the view is
                // redrawn.
                if (TT365.confirmPopup.contains(x, y)) {
                    TT365.processNextOp(this);
                } else {
                    this.drawToSurface();
                }
            } else if (TT365.optionsPopup.visible) {
                TT365.optionsPopup.pointerReleased(x, y);
            } else if (this.chatWindow != null && this.chatWindow.busy) {
                this.chatWindow.setScroll(x, y);
            } else if (this.actionPanel != null && this.actionPanel.enabled) {
                this.actionPanel.setScroll(x, y);
            } else if (this.profileEditor != null && !this.profileEditor.destroyed) {
                this.profileEditor.setScroll(x, y);
            } else if (this.detailScreen != null && !this.detailScreen.closed) {
                this.detailScreen.setScroll(x, y);
            } else if (this.albumView != null && !this.albumView.closed) {
                this.albumView.setScroll(x, y);
            } else if (this.activeLayer != null && this.activeLayer.editMenu != null && this.activeLayer.editMenu.dragging && this.activeLayer.editMenu.touching) {
                this.activeLayer.editMenu.onRelease(x, y);
            } else if (this.activeLayer != null && this.activeLayer.pasteMenu != null && this.activeLayer.pasteMenu.dragging && this.activeLayer.pasteMenu.touching) {
                this.activeLayer.pasteMenu.onRelease(x, y);
            } else if (this.channel != null && this.channel.editMenu != null && this.channel.editMenu.dragging && this.channel.editMenu.touching) {
                this.channel.editMenu.onRelease(x, y);
            } else if (this.channel != null && this.channel.pasteMenu != null && this.channel.pasteMenu.dragging && this.channel.pasteMenu.touching) {
                this.channel.pasteMenu.onRelease(x, y);
            } else if (this.overlayA != null && this.overlayA.touching) {
                this.overlayA.onRelease(x, y);
            } else if (this.extraOverlayB != null && this.extraOverlayB.touching) {
                this.extraOverlayB.onRelease(x, y);
            } else if (this.effectLayer != null && this.effectLayer.pressed) {
                this.effectLayer.onRelease(x, y);
            } else if (this.animationLayer != null && this.animationLayer.pressed) {
                this.animationLayer.onRelease(x, y);
            } else if (this.brightnessMenu != null && this.brightnessMenu.dragging && this.brightnessMenu.touching) {
                this.brightnessMenu.onRelease(x, y);
            } else if (this.brightnessSlider != null && this.brightnessSlider.pressed && this.brightnessSlider.dragging) {
                this.brightnessSlider.onTouchUp(x, y);
            } else if (this.backgroundMenu != null && this.backgroundMenu.dragging && this.backgroundMenu.touching) {
                this.backgroundMenu.onRelease(x, y);
            } else if (this.mainMenu.dragging && this.mainMenu.touching) {
                this.mainMenu.onRelease(x, y);
            } else if (this.leftPanelHandler.selectedRow != -1) {
                int row = this.leftPanelHandler.selectedRow;
                this.leftPanelHandler.selectedRow = -1;
                if (this.gameState.loading || this.panelMode == 2) {
                    this.leftPanelHandler.redraw();
                    this.flushPopups();
                }

                // The command runs only when the release is on the pressed row: row = (y - scroll
                // - top - header) / rowHeight.
                if ((y - this.leftPanelHandler.scrollY - this.leftPanelHandler.bounds.top - this.leftPanelHandler.headerHeight) / this.leftPanelHandler.rowHeight == row) {
                    try {
                        String command = this.leftPanelHandler.listData.commands[row];
                        this.leftPanelHandler.listData.handler.onCommand(command);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else if (this.gameState.loading && this.dragMode > 0) {
                Layout event;
                (event = new Layout()).flags = 2;
                event.left = x;
                event.top = y;
                event.index = (int)(System.currentTimeMillis() - this.eventStartTime);
                TT365.roomEvents.enqueue(event);
            } else if (this.gameState.waiting && this.chatScreen.touching && (this.gameState.loading || this.panelMode == 1)) {
                this.chatScreen.onTouchUp(x, y);
            } else if (!this.gameState.waiting && this.dragging && (this.gameState.loading || this.panelMode == 1)) {
                this.dragging = false;
                if (this.dragMode == 3) {
                    Layout event;
                    (event = new Layout()).flags = 2;
                    event.left = x;
                    event.top = y;
                    event.index = (int)(System.currentTimeMillis() - this.eventStartTime);
                    TT365.roomEvents.enqueue(event);
                } else if (this.actionList.touching) {
                    this.actionList.onTouchUp(x, y);
                } else if (this.activeLayer.touchActive) {
                    this.activeLayer.onTouchUp(x, y);
                } else if (this.channel.touchActive) {
                    this.channel.onTouchUp(x, y);
                }
            } else if (this.leftPanelHandler.touching && (this.gameState.loading || this.panelMode == 2)) {
                this.leftPanelHandler.onTouchUp(x, y);
            } else if ((this.gameState.waiting || this.panelMode == 2) && this.cancelButton.disabled && this.panelMode > 0 && !this.gameState.loading) {
                this.cancelButton.disabled = false;
                if (this.isReady()) {
                    this.cancelButton.drawToSurface();
                }

                if (this.cancelButton.containsPoint(x, y)) {
                    this.onClose2();
                }
            } else if (this.gameState.waiting && this.sendButton.disabled && (this.gameState.loading || this.panelMode == 1)) {
                this.sendButton.disabled = false;
                if (this.isReady()) {
                    this.sendButton.drawToSurface();
                }

                if (this.sendButton.containsPoint(x, y)) {
                    String text;
                    if ((text = TT365.inputField2.getText().toString()) != null && !text.equals("")) {
                        this.inputText = "";
                        TT365.mainView.postEvent("TT_InputE2", "C");
                        boolean enabled = this.gameState.enabled;
                        this.gameState.enabled = true;
                        this.gameState.onNameChanged(text);
                        if (!enabled) {
                            this.gameState.restoreChatState();
                        }
                    } else {
                        TT365.mainView.showDialog("请输入发言内容！", 0, null);
                    }
                }
            } else if (this.awaitingReply && this.needsRefresh) {
                this.awaitingReply = false;
                this.needsRefresh = false;
                Layout event;
                (event = new Layout()).flags = 2;
                event.left = x;
                event.top = y;
                event.index = (int)(System.currentTimeMillis() - this.eventStartTime);
                TT365.boardEvents.enqueue(event);
            } else {
                this.awaitingReply = false;
                this.needsRefresh = false;
                if (this.actionButton.disabled) {
                    this.actionButton.disabled = false;
                    // A release on the pressed start button disables it and reports the player's
                    // cell and seat through gameState.onStatus.
                    if (this.actionButton.containsPoint(x, y)) {
                        this.actionButton.enabled = false;
                        if (this.isReady()) {
                            this.actionButton.drawToSurface();
                        }

                        if (this.selectedIndex != -1) {
                            this.gameState.onStatus(this.selectedIndex, this.activeSlot);
                        }
                    } else if (this.isReady()) {
                        this.actionButton.drawToSurface();
                    }

                    this.actionButtonVisible = false;
                } else if (this.dialogShown) {
                    this.tooltip.pressedRow = -1;
                    if (this.tooltip.contains(x, y)) {
                        // Row under the release, 2 px below the tooltip top: 75 px below the top
                        // with rowHeight 30 gives (75 - 2) / 30 = 2.
                        int offset = y - this.tooltip.y - 2;
                        this.tooltip.selectedRow = offset / this.tooltip.rowHeight;
                        if ((this.tooltip.selectedRow == 0 || this.tooltip.selectedRow >= 5) && Math.abs(x - this.tooltip.x) > 25) {
                            Math.abs(this.tooltip.x + this.tooltip.width - x);
                        }

                        // proceed stays true only for entries that leave the menu state to the opened screen
                        menu: {
                            if (this.tooltip.selectedRow < this.tooltip.items.size()) {
                                String label = (String) this.tooltip.items.get(this.tooltip.selectedRow);
                                if (label != null) {
                                    if (label.equals(S_CANCEL)) {
                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        proceed = false;
                                        break menu;
                                    }
                                    if (label.equals(S_RESET)) {
                                        this.clearSelection();
                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    // Watching is refused while playing; otherwise the menu closes
                                    // and gameState.onSeatTaken gets the target.
                                    if (label.equals(this.gameState.watchLabel)) {
                                        if (this.gameState.waiting && this.gameState.getPlayerCount() > 0) {
                                            TT365.mainView.showDialog("您正在" + this.gameState.playLabel + "，请先关闭游戏桌，再执行此操作！", 0, null);
                                        } else {
                                            this.tooltipVisible = false;
                                            this.dialogShown = false;
                                            TT365.isCurrentMark(this);
                                            if (this.lastCellRow != -1 && this.pendingFlag != -1) {
                                                this.cursorStart = this.lastCellRow;
                                                this.gameState.onSeatTaken(this.lastCellRow, this.pendingFlag);
                                            }
                                        }

                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    if (label.equals(S_LOOK_INFO2)) {
                                        try {
                                            short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
                                            Book info = this.gameState.findInfoById(id);
                                            SaveData peer = ChatManager.getPeerInfo(info.title);
                                            TreeNode entry = new TreeNode();
                                            entry.name = info.title;
                                            entry.id = info.timestamp;
                                            this.profileEditor = new ProfileEditor(entry, peer, true, this, 0);
                                            this.profileEditor.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                                            ChatManager.putGroupInfo(entry.name, this.profileEditor);
                                            this.profileEditor.loadProfile();
                                        } catch (Throwable e) {
                                            proceed = false;
                                            break menu;
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    if (label.equals(S_LOOK_ALBUM)) {
                                        try {
                                            short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
                                            Book info = this.gameState.findInfoById(id);
                                            this.albumView = new PhotoAlbumView(info.title, info.timestamp, true, this, 0);
                                            this.albumView.setFolderId(info.timestamp);
                                            this.albumView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                                            ChatManager.putProfile(info.title, this.albumView);
                                            this.albumView.loadList();
                                        } catch (Throwable e) {
                                            proceed = false;
                                            break menu;
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    if (label.equals(S_LOOK_BLOG)) {
                                        try {
                                            short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
                                            Book info = this.gameState.findInfoById(id);
                                            com.tt365.blacklist.data.TreeNode query = new com.tt365.blacklist.data.TreeNode();
                                            query.title = info.title;
                                            this.detailScreen = new WeiboPage(info.title, info.timestamp, query, 2, this, 0);
                                            this.detailScreen.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                                            ChatManager.putContact(info.title, this.detailScreen);
                                            this.detailScreen.load();
                                        } catch (Throwable e) {
                                            proceed = false;
                                            break menu;
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    // Passes the target table, the player's seat and the target
                                    // seat to gameState.onAction.
                                    if (label.equals(S_PLACE_CUE)) {
                                        if (this.activeSlot != -1) {
                                            this.gameState.onAction(this.lastCellRow, this.activeSlot, this.pendingFlag);
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        proceed = false;
                                        break menu;
                                    }
                                    if (label.equals(S_ADDToyo_FRIEND)) {
                                        try {
                                            short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
                                            TT365.startAddFriendNotice(this.gameState.findInfoById(id));
                                            this.dialogShown = false;
                                            this.lastCellRow = -1;
                                            proceed = false;
                                            break menu;
                                        } catch (Throwable e) {
                                            proceed = false;
                                            break menu;
                                        }
                                    }
                                    // Only prepares a type 58 packet and posts a log event; the
                                    // text arrives later in sendInputText.
                                    if (label.equals(S_SET_PWD)) {
                                        this.outgoingMessage = new Packet();
                                        this.outgoingMessage.type = 58;
                                        TT365.mainView.chatView = this;
                                        this.dialogShown = false;
                                        TT365.mainView.log("TT_NDTSetPass");
                                        proceed = false;
                                        break menu;
                                    }
                                    if (label.equals(S_MOVE_GAMER)) {
                                        boolean allReady = true;

                                        for (int slot = 0; slot < this.slotCount; ++slot) {
                                            if (this.cells[this.lastCellRow].targets[slot] == -1 || this.cells[this.lastCellRow].counts[slot] != 2) {
                                                allReady = false;
                                                break;
                                            }
                                        }

                                        int occupied = 0;

                                        for (int slot = 0; slot < this.slotCount; ++slot) {
                                            if (this.cells[this.selectedIndex].targets[slot] != -1) {
                                                ++occupied;
                                            }
                                        }

                                        // Repeats the buildInfoPanel conditions before calling
                                        // gameState.onMove with the player, the target's id and
                                        // the player's table.
                                        if (!allReady && occupied < this.slotCount && this.lastCellRow != this.selectedIndex) {
                                            this.gameState.onMove(this.gameState.currentTurn, this.cells[this.lastCellRow].targets[this.pendingFlag], this.selectedIndex);
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                    }
                                }
                            }

                            proceed = false;
                        }

                        this.tooltipVisible = this.dialogShown; // a closed menu is no longer drawn
                        if (!this.dialogShown && !proceed) {
                            TT365.isCurrentMark(this);
                        }
                    }
                } else if (this.activeTrayIndex != -1 && this.gameState.loading) {
                    this.cursorIcons[this.activeTrayIndex].disabled = false;
                    if (this.isReady()) {
                        this.cursorIcons[this.activeTrayIndex].drawToSurface();
                    }

                    int tray = this.activeTrayIndex;
                    this.activeTrayIndex = -1;
                    if (tray == 0) {
                        // The HUD button opens the main menu: portrait upward from the strip top,
                        // landscape downward under the button.
                        int menuY = this.hudBounds.top;
                        if (!this.dragEnabled) {
                            menuY = this.cursorIcons[tray].top + this.cursorIcons[tray].height + 1;
                        }

                        int left = this.cursorIcons[tray].left;
                        this.setSlotActive(this.cursorIcons[tray].width / 2 + left, menuY, this.dragEnabled ? false : proceed);
                        this.mainMenu.redraw();
                    }
                } else if (super.topBox.disabled && !this.gameState.loading) {
                    super.topBox.disabled = false;
                    if (this.isReady()) {
                        super.topBox.drawToSurface();
                    }

                    // Hit area 0 of the top box is the menu item, which opens the main menu.
                    if (this.hitTest(x, y) == 0) {
                        this.onDialogClosed(this.currentDialog);
                    }
                } else {
                    // hit test against the seats of the table under the pointer
                    int row = this.countPages(y);
                    int column = this.countScrolledRows(x);
                    // Seat origin for a table. Example: boardRect.left 0, cellWidth 40, column 1,
                    // boardOffsetX 15 gives seatLeft 55. seatTop adds boardOffsetY and scrollOffset3
                    // the same way.
                    int cellLeft = this.boardRect.left + this.cellWidth * column;
                    int seatLeft = this.boardOffsetX + cellLeft;
                    int cellTop = this.boardRect.top + this.cellHeight * row + this.boardOffsetY;
                    int seatTop = this.scrollOffset3 + cellTop;
                    int cell = row * this.columnCount + column;
                    if (cell >= 0 && cell < this.gameState.timeout) {
                        int slot;
                        int seatCode;
                        boolean openMenu;
                        synchronized(this) {
                            for (slot = 0; slot < this.slotCount; ++slot) {
                                if (x >= this.altLeft[slot] + seatLeft && x <= this.altLeft[slot] + seatLeft + this.altWidth[slot] && y >= this.altTop[slot] + seatTop && y <= this.altTop[slot] + seatTop + this.altHeight[slot]) {
                                    break;
                                }
                            }

                            if (slot >= this.slotCount) {
                                slot = -1;
                            }

                            // Second tap on the focused seat: an empty one is claimed (seatCode
                            // 33) unless playing, the open menu's seat does nothing, and another
                            // occupied seat opens the menu.
                            if (slot != -1 && this.cursorEnd == cell && this.focusSlot == this.slotCount * column + this.slotCount - 1 - slot) {
                                if (this.cells[cell].targets[slot] == -1) {
                                    if (this.gameState.waiting && this.gameState.getPlayerCount() > 0) {
                                        TT365.mainView.showDialog("您现在正在" + this.gameState.playLabel + "，请您先退出游戏桌，然后才可以坐上凳子！", 0, null);
                                        return;
                                    }

                                    seatCode = 33;
                                    openMenu = false;
                                } else if (this.dialogShown && this.lastCellRow == cell && this.pendingFlag == slot) {
                                    openMenu = false;
                                    seatCode = 0;
                                } else {
                                    this.lastCellRow = (short) cell;
                                    this.pendingFlag = (byte) slot;
                                    openMenu = true;
                                    seatCode = 0;
                                }

                                // A new empty seat becomes the hover seat and, with proceed still
                                // true, gameState.onEvent is asked for it; repeating the hovered
                                // seat does nothing.
                                if (!openMenu && seatCode != 0 && (this.hoverGroup != cell || this.hoverSlot != slot)) {
                                    short previousGroup = this.hoverGroup;
                                    this.hoverGroup = (short) cell;
                                    this.hoverSlot = (byte) slot;
                                    this.gameState.status = (byte) slot;
                                } else {
                                    proceed = false;
                                }
                            } else {
                                openMenu = false;
                                proceed = false;
                                seatCode = 0;
                            }
                        }

                        if (openMenu) {
                            this.showTooltip();
                        } else if (proceed) {
                            this.releaseSlotPair(cell, this.hoverGroup);
                            this.cursorStart = cell;
                            this.gameState.onEvent((short) cell, (byte) slot);
                        } else if (seatCode == 0) {
                            // Without an alt hit, the frame rectangles can still open the menu for
                            // an occupied focused seat.
                            int frameSlot;
                            for (frameSlot = 0; frameSlot < this.slotCount; ++frameSlot) {
                                if (x >= this.frameLeft[frameSlot] + seatLeft && x <= this.frameLeft[frameSlot] + seatLeft + this.cellWidths[frameSlot] && y >= this.frameTop[frameSlot] + seatTop && y <= this.frameTop[frameSlot] + seatTop + this.frameHeight[frameSlot]) {
                                    break;
                                }
                            }

                            if (frameSlot >= this.slotCount) {
                                frameSlot = slot;
                            }

                            if (frameSlot != -1 && this.cursorEnd == cell && this.focusSlot == this.slotCount * column + this.slotCount - 1 - frameSlot && this.cells[cell].targets[frameSlot] != -1) {
                                this.lastCellRow = (short) cell;
                                this.pendingFlag = (byte) frameSlot;
                                this.showTooltip();
                            }

                            return;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any error is shown in a dialog with its text.
            TT365.mainView.showDialog("NDT, pointerReleased, ex=" + e.toString(), 0, null);
        }

    }

    /**
     * Applies the chat font to the selected text in the channel, redraws when invalidate is set
     * and something changed, and returns whether it did.
     */
    @Override
    public final boolean confirm(boolean invalidate) {
        boolean applied = false;
        if (this.channel != null && this.channel.selecting) {
            applied = this.channel.applyStyle(TT365.chatFont);
            if (applied && invalidate) {
                this.channel.invalidateView();
            }
        }

        return applied;
    }

    /**
     * Toolbar icons, loaded on first use, returned in the order 1, 0, 2.
     */
    @Override
    public final BitmapHolder[] reset() {
        if (ChatFrame.toolIcons[0] == null) {
            ChatFrame.loadToolIcons();
        }

        return new BitmapHolder[]{ChatFrame.toolIcons[1], ChatFrame.toolIcons[0], ChatFrame.toolIcons[2]};
    }

    /**
     * Disposes the view once: recycles both images, releases the dialog view and closes the two
     * editors.
     */
    @Override
    public final void reset2() {
        if(disposed) return;
        disposed = true;
        BitmapHolder.recycle(backImage);backImage=null;
        BitmapHolder.recycle(backgroundImage);backgroundImage=null;

        try{
            if (dialogView != null) {
                try {
                    dialogView.release();
                } catch (Throwable ignored) {
                }

                dialogView = null;
            }
        }catch(Throwable ignored) {}

        if (activeLayer != null) {
            activeLayer.close();
        }

        if (channel != null) {
            channel.close();
        }

    }

    /**
     * Shows or refreshes the chat panel. In half-screen, immediate requests a repaint; otherwise
     * it paints only when this view is shown with no panel and the loader's frame counter has
     * reached its minimum. Outside half-screen it switches to panelMode 1 unless the list is open
     * and paints the same way; when it cannot show now, awaiting is set for setVisible.
     */
    public final void setDirty(boolean immediate) {
        boolean firstShow = false;
        if (TT365.loader != null) {
            if (this.gameState.loading) {
                this.awaiting = false;
                if (immediate) {
                    TT365.isCurrentMark(this);
                } else if (this.isReady() && !this.hasOpenPanel() && (TT365.loader.frameCounter >= TT365.loader.minFrames || TT365.loader.frameCounter >= TT365.loader.maxFrames)) {
                    if (TT365.loader.stage < 3) {
                        TT365.loader.isReady2();
                    } else {
                        if (this.gameState.waiting) {
                            this.chatScreen.redraw();
                        } else {
                            this.refreshPanel();
                        }

                        this.flushPopups();
                    }
                }
            } else {
                this.awaiting = false;
                if (this.isReady() && !this.hasOpenPanel() && this.panelMode != 2) {
                    // firstShow marks the switch into the chat panel, which also paints the bottom
                    // buttons and shows the input field in waiting mode.
                    if (this.panelMode <= 0 || TT365.inputBarMode == 0) {
                        firstShow = true;
                    }

                    this.panelMode = 1;
                    if (immediate) {
                        TT365.loader.isReady2();
                    } else if (TT365.loader.frameCounter >= TT365.loader.minFrames || TT365.loader.frameCounter >= TT365.loader.maxFrames) {
                        if (TT365.loader.stage < 3) {
                            TT365.loader.isReady2();
                        } else {
                            if (this.gameState.waiting) {
                                this.chatScreen.redraw();
                            } else {
                                this.refreshPanel();
                            }

                            this.flushPopups();
                            if (firstShow && this.gameState.waiting) {
                                MessageLogView.paintBox(this.bottomArea);
                                this.sendButton.drawToSurface();
                                this.cancelButton.drawToSurface();
                            }
                        }
                    }

                    if (this.gameState.waiting && firstShow) {
                        this.layoutButtons();
                        TT365.configHolder.setBounds(this.hitRect);
                        TT365.bannerText = this.inputText;
                        TT365.keyboardCallback = null;
                        TT365.mainView.postEvent("TT_InputE2", "Y" + InputIds.chatInput);
                    }
                } else {
                    this.awaiting = true;
                }
            }

        }
    }


    public byte phase = 1;

    /**
     * Wraps from Short.MAX_VALUE back to 1 in onSend.
     */
    public short chatEnabled = 1;//sequence number for the next chat message

    /**
     * Opens the font name list (sans, serif, monospace) above the style bar at its first button,
     * checking the current font; reopening only rechecks.
     */
    @Override
    public void onBack() {
        if (overlayA == null) {
            overlayA = new ScrollableList(1, ChatLayout.lineHeight, 0);
            overlayA.enabled = true;
            String[] arr = new String[]{"sans", "serif", "monospace"};
            overlayA.labels = arr;
            boolean[] arrb = new boolean[arr.length];
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i].equals(TT365.fontConfig.fontName)) {
                    arrb[i] = true;
                    break;
                }
            }
            overlayA.checked = arrb;
            overlayA.listener = this;
        } else {
            for (int j = 0; j < overlayA.checked.length; ++j)
                overlayA.checked[j] = false;
            for (int i = 0; i < overlayA.labels.length; ++i) {
                if (overlayA.labels[i].equals(TT365.fontConfig.fontName)) {
                    overlayA.checked[i] = true;
                    break;
                }
            }
        }
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        overlayA.setRowHeight(rowHeight);
        int menuHeight = rowHeight * overlayA.labels.length + 5;
        int topY = effectLayer.bounds.top - menuHeight;
        int menuWidth = effectLayer.buttons[0].width;
        int left = effectLayer.buttons[0].left;
        Paint p = ChatLayout.paintBelow1;
        for (int i = 0; i < overlayA.labels.length; ++i) {
            int calcWidth = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5 + (int) p.measureText(overlayA.labels[i]);
            if (menuWidth < calcWidth)
                menuWidth = calcWidth;
        }
        if (topY < TT365.topBarHeight) {
            topY = TT365.topBarHeight;
            menuHeight = effectLayer.bounds.top - topY;
        }
        overlayA.setBounds(left, topY, menuWidth, menuHeight);
        overlayA.dragging = true;
        overlayA.redraw();
    }

    /**
     * Handles back: closes the first of open menus, record panel, rank panel, chat or list panel,
     * help dialog and settings popup and returns true, or returns false when nothing was open.
     */
    @Override
    public boolean isFinished() {
        if (processPendingUpdates()) {
            setVisible(false);
            TT365.mainView.isReady2();
            return true;
        } else if (chatWindow != null) {
            chatWindow.busy = false;
            chatWindow = null;
            setVisible(false);
            TT365.mainView.isReady2();
            return true;
        } else if (actionPanel != null) {
            actionPanel.enabled = false;
            actionPanel = null;
            setVisible(false);
            TT365.mainView.isReady2();
            return true;
        } else if (panelMode > 0) {
            // The input text is captured only for mode 1 with a waiting gameState. panelMode is reset
            // whatever the mode was.
            if (gameState.waiting && panelMode == 1) {
                inputText = TT365.inputField2.getText().toString();
                if (inputText == null)
                    inputText = "";
                TT365.keyboardCallback = null;
                TT365.mainView.postEvent("TT_InputE2", "N");
                if (TT365.surfaceView != null && TT365.surfaceView.playing) {
                    TT365.mainView.pause2();
                }
            }
            panelMode = -1;
            TT365.mainView.isReady2();
            return true;
        } else if (currentMode == MODE_BOARD) {
            if (activeDialog != null) {
                currentMode = STATE_IDLE;
                activeDialog = null;
                setVisible(false);
                TT365.mainView.isReady2();
                return true;
            }
        } else if (currentMode == MODE_DRAG) {
            if (activePopup != null) {
                currentMode = STATE_IDLE;
                activePopup = null;
                setVisible(false);
                TT365.mainView.isReady2();
                return true;
            }
        }
        return false;
    }

    /**
     * True only when this view is shown, the main view is not running and its stage is 3 or more;
     * an earlier stage requests a repaint and returns false.
     */
    @Override
    public boolean isPlaying() {
        if (!TT365.mainView.running && isReady()) {
            if (TT365.mainView.stage < 3) {
                TT365.isCurrentMark((LayoutPanel) this);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the slider's mode in anchorX and value in anchorY, saves the background and calls
     * mainView.isReady2.
     */
    @Override
    public void onOptionSelected(int x, int y) {
        anchorX = x;
        anchorY = y;
        layoutDone = false;
        saveBackground();
        TT365.mainView.stage = 0;
        TT365.mainView.isReady2();
    }

    /**
     * True only when the main view is not running, no overlay covers it and this view is the
     * selected listener; every direct painting path checks it.
     */
    @Override
    public boolean isReady() {
        if (!TT365.mainView.running && TT365View.overlay == null) {
            return TT365View.isSelectedListener(this);
        }
        return false;
    }

    @Override
    public void release() {
        currentMode = STATE_IDLE;
        setVisible(false);
        TT365.isCurrentMark((LayoutPanel) this);
    }

    /**
     * Opens the value list with index and value as x and y: x moves to the right edge when the
     * list would not fit, the top goes up a fifth of the height, and drawTile keeps it between the
     * top bar and dividerY.
     */
    @Override
    public void onValueSelected(int index, int value) {
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        brightnessMenu.setRowHeight(rowHeight);
        int menuHeight = rowHeight * brightnessMenu.labels.length + 5;
        int menuWidth = 70;
        Paint p = ChatLayout.paintBelow1;
        for (int i = 0; i < brightnessMenu.labels.length; ++i) {
            int calcWidth = ChatLayout.lineHeight * 2 + (int) p.measureText(brightnessMenu.labels[i]);
            if (menuWidth < calcWidth)
                menuWidth = calcWidth;
        }
        int left = ChatLayout.screenWidth - index - menuWidth <= 0 ? ChatLayout.screenWidth - menuWidth - 1 : index;
        int top = value - menuHeight / 5;
        drawTile(brightnessMenu, left, top, menuWidth, menuHeight, TT365.topBarHeight + 1, ChatLayout.dividerY);
        brightnessMenu.dragging = true;
        TT365.mainView.isReady2();
    }

    /**
     * The area from under the top bar to the screen bottom.
     */
    @Override
    public Frame getController() {
        Frame r = new Frame();
        r.left = 0;
        r.top = TT365.topBarHeight + 1;
        r.width = ChatLayout.screenWidth;
        r.height = ChatLayout.screenHeight - r.top;
        return r;
    }

    /**
     * Encodes the channel content with the next sequence number, sends it as a type 17 packet,
     * then clears the editor. An ImageException shows the logged-out message, other errors their
     * text.
     */
    @Override
    public void onSend() {
        try {
            byte[] data = TT365.encodePacket(channel, chatEnabled);
            if (data != null) {
                if (chatEnabled < Short.MAX_VALUE) {
                    chatEnabled++;
                } else {
                    chatEnabled = 1;
                }
                Packet p = new Packet();
                p.type = 17;
                p.payload = data;
                gameState.send(p);
                // The editor is cleared only after gameState.send returns. If sending throws, the typed
                // text stays and the error dialog is shown instead.
                channel.clear();
                channel.invalidateView();
            }
        } catch (Throwable ex) {
            if (ex instanceof ImageException)
                TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
            else
                TT365.mainView.showDialog("发送失败！原因：ex=" + ex.toString(), 0, null);
            ex.printStackTrace();
        }
    }

    /**
     * Closes the list or chat panel. A list opened while the chat was waiting to return goes back
     * to the chat; otherwise no panel stays. In waiting mode closing saves the text and hides the
     * input, while list to chat shows the input again. Outside waiting it hides the chat input
     * through its own event.
     */
    @Override
    public void onClose2() {
        int originalMode = panelMode;
        if (panelMode == 2 && awaiting)
            panelMode = 1;
        else
            panelMode = -1;
        awaiting = false;
        TT365.isCurrentMark((LayoutPanel) this);
        if (gameState.waiting) {
            if (originalMode > 0) {
                if (panelMode <= 0) {
                    inputText = TT365.inputField2.getText().toString();
                    if (inputText == null)
                        inputText = "";
                    TT365.keyboardCallback = null;
                    TT365.mainView.postEvent("TT_InputE2", "N");
                } else if (originalMode == 2 && panelMode == 1) {
                    layoutButtons();
                    TT365.configHolder.setBounds(hitRect);
                    TT365.bannerText = inputText;
                    TT365.keyboardCallback = null;
                    TT365.mainView.postEvent("TT_InputE2", "Y" + InputIds.chatInput);
                }
            }
        } else {
            panelMode = -1;
            TT365.keyboardCallback = null;
            TT365.chatInputMode = 0;
            TT365.mainView.postEvent("TT_ChatInputE", "N");
        }
    }

    @Override
    public ChatInputEditor getPanel() {
        return channel;
    }

    /**
     * Toggles the style bar: open, it closes with its lists; closed, it opens just above the
     * toolbar, wide enough for its buttons but not past the screen.
     */
    @Override
    public void showFontMenu() {
        try {
            if (effectLayer != null) {
                StyleBar cw = effectLayer;
                effectLayer = null;
                if (overlayA != null && overlayA.dragging)
                    overlayA.dragging = false;
                if (extraOverlayB != null && extraOverlayB.dragging)
                    extraOverlayB.dragging = false;
                TT365.isCurrentMark((LayoutPanel) this);
                return;
            }
            int cellSize = ChatLayout.lineHeight;
            cellSize += cellSize / 2;
            // Room for six buttons, each a small line plus 1.5 lines: with lines of 20 and 16 px
            // that is 6 * (16 + 30) = 276.
            int menuWidth = ChatLayout.lineHeightBelow1 * 5 + cellSize * 5 + ChatLayout.lineHeightBelow1 + cellSize;
            if (menuWidth > ChatLayout.screenWidth) {
                menuWidth = ChatLayout.screenWidth;
            }
            int left = actionList.bounds.left;
            if (left + menuWidth > ChatLayout.screenWidth) {
                left = ChatLayout.screenWidth - menuWidth;
            }
            if (left < 0) {
                left = 0;
                menuWidth = ChatLayout.screenWidth;
            }
            effectLayer = new StyleBar(this, 0);
            effectLayer.setBounds(left, actionList.bounds.top - actionList.bounds.height, menuWidth, actionList.bounds.height);
            TT365.isCurrentMark((LayoutPanel) this);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the emoji bar once, closing the style bar: it spans the screen width above the
     * toolbar, between 10 line heights and three fifths of the screen tall, starting no higher
     * than the top bar.
     */
    @Override
    public void showEmojiPanel() {
        try {
            if (animationLayer == null) {
                effectLayer = null;
                animationLayer = new TabBar(this, true, 0);
                int toolbarTop = actionList.bounds.top;
                int panelHeight = toolbarTop - TT365.topBarHeight;
                if (panelHeight < ChatLayout.lineHeight * 10)
                    panelHeight = ChatLayout.lineHeight * 10;
                if (panelHeight > ChatLayout.screenHeight * 3 / 5)
                    panelHeight = ChatLayout.screenHeight * 3 / 5;
                int top = toolbarTop - panelHeight;
                if (top < TT365.topBarHeight)
                    top = TT365.topBarHeight;
                animationLayer.setBounds(0, top, ChatLayout.screenWidth, panelHeight);
                animationLayer.refresh();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isLandscape() {
        return gameState.loading;
    }

    @Override
    public void refresh2() {
        // Lays out the open-item menu at the right edge with at least two rows of 1.67 line
        // heights.
        int menuWidth = ChatLayout.lineHeightBelow1 * 7 + 5 + 25;
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
        TT365.openItemMenu.rowHeight = rowHeight;
        int itemCount = TT365.getOpenItemCount();
        if (itemCount < 2) {
            itemCount = 2;
        }
        int menuHeight = rowHeight * itemCount + 5;
        // The menu is anchored above the HUD while gameState.loading is set, otherwise above the
        // divider. Its height is capped to the space below the top bar.
        int bottom = gameState.loading ? hudBounds.top : ChatLayout.dividerY;
        if (menuHeight > bottom - TT365.topBarHeight)
            menuHeight = bottom - TT365.topBarHeight;
        TT365.openItemMenu.setBounds(ChatLayout.screenWidth - menuWidth, bottom - menuHeight, menuWidth, menuHeight);
        TT365.openItemMenu.dirty = true;
        TT365.openItemMenu.layoutTopBox();
    }
}

package com.tt365;

import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.chat.frame.panel.ChatPanel;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;

public final class BoardView extends BaseView implements FileCallback, ToolbarListener, Refreshable, Resettable, ConfigListener, QiPuListener, MenuListener, ItemClickListener, ListActionListener, TabListener, PanelHost, ScrollListener, PanelListener {
   /**
    * This cache is shared by every BoardView and indexed as [slotCount - 2][level]. Each image is
    * loaded once per combination and then reused.
    */
   public static BitmapHolder[][] cachedTiles;
   public static BitmapHolder defaultImage;
   public static BitmapHolder overlayImage;
   public static int STATE_IDLE;
   public static int MODE_BOARD;
   public static int MODE_DRAG;
   public static String S_RESET;
   public static String S_PLACE_CUE;
   public static String S_ADDToyo_FRIEND;
   public static String S_SET_PWD;
   public static String S_LOOK_INFO2;
   public static String S_LOOK_ALBUM;
   public static String S_LOOK_BLOG;
   public static String S_MOVE_GAMER;
   public static String S_CANCEL;
   public static String[] mainMenuItems;
   public static String[] compactMenuItems;
   public static String[] recordMenuItems;
   public static String[] compactRecordMenuItems;
   public short lastCellRow;
   public byte pendingFlag;
   public int slotCount = 3;
   public int menuIndex = 0;
   public String tableName = "";
   public short selectedIndex = -1;
   public byte activeSlot = 1;
   public BitmapHolder backImage = null;
   public int columnCount2 = 2;
   public int imageHeight = 2;
   public boolean tableLocked = false;
   public short hoverGroup = -1;
   public byte hoverSlot = 0;
   public int ownerSeat = -1;
   public int cursorEnd = -1;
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
   public boolean awaitingReply = false;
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
   public ItemSlot[] cells = new ItemSlot[0];
   public int[] frameLeft = null;
   public int[] frameTop = null;
   public int[] cellWidths = null;
   public int[] frameHeight = null;
   public int[] altLeft = null;
   public int[] altTop = null;
   public int[] altWidth = null;
   public int[] altHeight = null;
   public StartButton actionButton = null;
   public SeatPanel seatPanel = null;
   public boolean actionButtonVisible = false;
   public ActionPopup actionPopup = null;
   public boolean dialogShown = false;
   public boolean isPaused = false;
   public int dragDistance = 0;
   public int pendingPopupIndex = -1;
   public int dragStart = 0;
   public int focusSlot = -1;
   public int markLeft = 4;
   public int markTop = 6;
   public int markWidth = 15;
   public int markHeight = 25;
   public boolean needsRedraw = false;
   public boolean showFooter = false;
   public boolean paused = false;
   public TextCount currentDialog = null;
   public UiWidget[] cursorIcons = new UiWidget[1];
   public int pressedIconIndex = -1;
   public UiWidget cancelButton = null;
   public UiWidget sendButton = null;
   public ScrollableList mainMenu = null;
   public boolean menuEnabled = true;
   public Rect2 boardArea = new Rect2();
   public Rect2 headerArea = new Rect2();
   public Rect2 chatArea = new Rect2();
   public Rect2 bottomArea = new Rect2();
   public Rect2 listArea = new Rect2();
   public Rect2 menuArea = new Rect2();
   public Rect2 inputArea = new Rect2();
   public int selectedSeat = -1;
   public boolean seatSelected = false;
   public int invitedSeat = -1;
   public int listScrollX = 0;
   public int listScrollY = 0;
   public int selectedRow = -1;
   public GridTable leftPanelHandler = null;
   public boolean firstLayout = true;
   public boolean initBoardOnLoad = true;
   public boolean initInfoOnLoad = true;
   public boolean halfScreenMode = false;
   public int chatLineLimit = 20;
   public int pageIndex = 1;
   public RankingView rankingView = null;
   public HelpView helpView = null;
   public MessageLogView chatScreen = null;
   public Rect2 chatBounds = new Rect2();
   public boolean chatVisible = false;
   public AppBase gameState = null;
   public SettingsView settingsView = null;
   public boolean customBackgroundPending = false;
   public int backgroundIndex = -1;
   public String customBackgroundName = null;
   public BitmapHolder backgroundImage = null;
   public boolean backgroundDirty = true;
   public int anchorX = 0;
   public int anchorY = 0;
   public ScrollableList backgroundMenu = null;
   public BrightnessPopup brightnessSlider = null;
   public ScrollableList brightnessMenu = null;
   public GameScreen gameScreen = null;
   public boolean disposed = false;
   public ArgbColor bgBrightness = new ArgbColor(0, false);
   public ArgbColor bgTint = new ArgbColor(64, 64, 64);
   public int menuSelection = -1;
   public boolean layoutDone = false;
   public boolean soundOn = false;
   public boolean acceptInvites = false;
   public Rect2 hitRect = new Rect2();
   public RecordView recordView = null;
   public PasswordDialog passwordDialog = null;
   public String inputText = "";
   public ProfileEditor profileEditor = null;
   public WeiboPage weiboPage = null;
   public PhotoAlbumView albumView = null;
   public ArrayList inviteNames = null;
   public ChatInputEditor chatInput = null;
   public Rect2 inputBounds = new Rect2();
   public FriendList friendList = null;
   public ChatInputEditor messageInput = null;
   public StyleBar styleBar = null;
   public ScrollableList seatMenu = null;
   public ScrollableList userMenu = null;
   public ChatPanel chatPanel = null;
   public InviteDialog inviteDialog = null;
   public short zoomX = 1;
   public short zoomY = 1;
   public Rect2 dialogBounds = new Rect2();

   static {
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
      mainMenuItems = new String[]{"\u5217\u8868", "\u804a\u5929", "\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u63a5\u53d7\u9080\u8bf7", "\u80cc\u666f", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u534a\u5c4f\u6a21\u5f0f", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
      compactMenuItems = new String[]{"\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u63a5\u53d7\u9080\u8bf7", "\u80cc\u666f", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u534a\u5c4f\u6a21\u5f0f", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
      recordMenuItems = new String[]{"\u5217\u8868", "\u804a\u5929", "\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u63a5\u53d7\u9080\u8bf7", "\u80cc\u666f", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u534a\u5c4f\u6a21\u5f0f", "\u68cb\u8c31", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
      compactRecordMenuItems = new String[]{"\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u63a5\u53d7\u9080\u8bf7", "\u80cc\u666f", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u534a\u5c4f\u6a21\u5f0f", "\u68cb\u8c31", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
   }

   public BoardView(AppBase gameState, int slotCount, int menuIndex, String tableName) {
      this.gameState = gameState;
      this.slotCount = slotCount;
      this.menuIndex = menuIndex;
      this.tableName = tableName;

      // The stored value is either "\n<brightness>\n<tint>\n" or the name of a background image
      try {
         // Settings are stored per table under "NDT" plus the table name, so each table keeps its
         // own background.
         String stored = ThemeStore.readBackground("NDT" + this.tableName);
         if(stored != null) {
            if(stored.startsWith("\n")) {
               // Code 10 is '\n'. Searching from index 1 skips the leading newline, so for
               // "\n128\n..." end is 4 and substring(1, 4) gives "128". Only that first field is
               // parsed here. If there is no second newline, the stored brightness stays at its
               // default.
               int end = stored.indexOf(10, 1);
               if(end != -1) {
                  int brightness = Integer.parseInt(stored.substring(1, end));
                  this.bgBrightness = new ArgbColor(brightness, false);
               }
            } else {
               int[] theme = ThemeStore.readTheme("NDT" + this.tableName, stored);
               // A theme needs at least four entries, although only indices 0 to 2 are read. A
               // shorter or null result leaves the anchors, the brightness and both background
               // selectors untouched.
               if(theme != null && theme.length > 3) {
                  this.anchorX = theme[0];
                  this.anchorY = theme[1];
                  this.bgBrightness = new ArgbColor(theme[2], false);
                  int index = 0;

                  // This is a linear search for the stored name among the built-in backgrounds. A
                  // miss sets index to -1, and the name is then kept as a custom background file
                  // name.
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

      // Every per-slot geometry array gets exactly slotCount entries.
      this.frameLeft = new int[slotCount];
      this.cellWidths = new int[slotCount];
      this.frameTop = new int[slotCount];
      this.frameHeight = new int[slotCount];
      this.altLeft = new int[slotCount];
      this.altWidth = new int[slotCount];
      this.altTop = new int[slotCount];
      this.altHeight = new int[slotCount];
      if(gameState.waiting) {
         this.chatScreen = new MessageLogView(this, 0);
      }

      this.currentDialog = new TextCount("\u83dc\u5355", 2);
      this.actionButton = new StartButton("\u5f00\u59cb");
      this.actionButton.paintSlot = indexBelow1;
      this.setTopItem(this.currentDialog);
      String[] iconLabels = new String[]{"\u83dc\u5355"};

      for(int i = 0; i < iconLabels.length; ++i) {
         this.cursorIcons[i] = new UiWidget(iconLabels[i], 0);
         this.cursorIcons[i].paintSlot = lowIndex1;
         // Icon size is 2.5 by 1.25 line heights. For example, lineHeight 20 gives 50 by 25.
         this.cursorIcons[i].width = lineHeight * 2 + lineHeight / 2;
         this.cursorIcons[i].height = lineHeight + lineHeight / 4;
      }

      this.cancelButton = new UiWidget("\u5173\u95ed", 0);
      this.cancelButton.paintSlot = lowIndex1;
      this.cancelButton.width = lineHeight * 2 + lineHeight / 2;
      // These buttons fill the strip from dividerY to the bottom of the screen, less 2 pixels.
      this.cancelButton.height = screenHeight - dividerY - 2;
      this.sendButton = new UiWidget("\u53d1\u9001", 0);
      this.sendButton.paintSlot = lowIndex1;
      this.sendButton.width = lineHeight * 2 + lineHeight / 2;
      this.sendButton.height = screenHeight - dividerY - 2;
      this.mainMenu = new ScrollableList(0, lineHeight, 0);
      this.mainMenu.labels = mainMenuItems;
      boolean[] checked = new boolean[this.mainMenu.labels.length];

      for(int i = 0; i < checked.length; ++i) {
         checked[i] = false;
      }
      this.mainMenu.checked = checked;
      this.mainMenu.enabled = true;
      this.mainMenu.listener = this;
      this.mainMenu.dragging = false;
      this.leftPanelHandler = new GridTable(this, 0);
      // The first two columns have null titles, so they have no header text.
      String[] titles = new String[]{null, null, "\u540d\u5b57", "\u79ef\u5206", "\u79f0\u53f7", "\u684c\u53f7", "\u673a\u578b", "\u8ddd\u79bb", "\u65ad\u7387", "\u80dc\u7387", "\u80dc", "\u8d1f"};
      this.leftPanelHandler.titles = titles;
      SortedNameList nameList = new SortedNameList();
      // The name list reads from the app's shared infoByName map rather than keeping its own data.
      nameList.cache = gameState.infoByName;
      this.leftPanelHandler.listData = nameList;
      // This must run after the stored theme is read, because resetState picks the highlighted
      // background menu row from customBackgroundName and backgroundIndex.
      this.resetState();
      if(this.firstLayout) {
         this.layoutCards();
      }

      if(this.initBoardOnLoad) {
         this.loadLayoutAndImages();
      }

      if(this.initInfoOnLoad) {
         this.initGrid();
      }

      if(gameState.waiting) {
         this.layoutButtons();
      }
   }

   /**
    * The body is empty, but calling it forces the static initializer to run, which creates the
    * tile cache and the menu label arrays.
    */
   public static void warmUp() {
   }

   private void flushInviteNames() {
      if(this.inviteNames != null) {
         try {
            ArrayList names = this.inviteNames;
            // The lock is taken on the list object itself, so other code that adds names under the
            // same lock cannot interleave with sending and clearing.
            synchronized(names) {
               try {
                  for(int i = 0; i < this.inviteNames.size(); ++i) {
                     String name = (String)this.inviteNames.get(i);
                     TT365.mainView.sendCommand("TT_AskDia2", "DT_YaoQinged:" + this.gameState.serverAddress + ":" + name);
                  }
               } catch (Throwable ignored) {
               }

               this.inviteNames.clear();
            }
         } catch (Throwable ignored) {
         }

      }
   }

   private void loadBackground() {
      if(!this.disposed) {
         // The flag is cleared before loading, so a failed load is not retried automatically.
         this.backgroundDirty = false;
         if(this.backgroundImage != null) {
            // The old bitmap is released before a new one is loaded, so two full-size backgrounds
            // are never held at once.
            BitmapHolder.recycle(this.backgroundImage);
            this.backgroundImage = null;
         }

         try {
            if(this.customBackgroundName == null) {
               // A missing or out-of-range index is replaced with the default background and
               // anchors for this table type. Unknown table names fall to the last branch.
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
               File file = new File(TT365.backgroundDir, this.customBackgroundName);
               if(file.exists()) {
                  this.backgroundImage = new BitmapHolder();
                  BitmapHolder.loadFromFile(this.backgroundImage, file, 1);
               }
            }

            // If loading fails, the loader leaves bitmap null. That case is treated the same as a
            // missing file.
            if(this.backgroundImage != null && this.backgroundImage.bitmap == null) {
               this.backgroundImage = null;
            }
         } catch (Throwable e) {
            this.backgroundImage = null;
         }

         // This fallback sits outside the try block and assumes argsList has at least one entry.
         if(this.backgroundImage == null) {
            this.backgroundImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(this.backgroundImage, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[0], 1);
         }

         // The choice is persisted straight away, including any default chosen above.
         this.saveBackground();
      }
   }

   private void saveBackground() {
      // layoutDone suppresses exactly one save and then clears itself.
      if(this.layoutDone) {
         this.layoutDone = false;
      } else {
         // When there is no valid choice, the value is stored as "\n<brightness>\n<tint>\n". The
         // leading newline is how the constructor tells this form apart from an image name.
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
      // Cells are rebuilt to gameState.timeout entries, and each ItemSlot is given its own index.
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

      this.brightnessMenu = new ScrollableList(1, lineHeight, 0);
      String[] percentLabels = new String[50];
      boolean[] percentChecked = new boolean[50];

      // This makes 50 entries in steps of 2. i = 1 gives "2" and i = 50 gives "100".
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
      // The menu holds every built-in background name followed by three fixed rows. With 8 names,
      // count is 11 and the fixed rows are at indices 8, 9 and 10.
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
      // A custom background highlights the first fixed row, the one right after the built-in
      // names.
      if(this.customBackgroundName != null) {
         this.backgroundMenu.hoverRow = TT365.backgroundNames.length;
      } else {
         this.backgroundMenu.hoverRow = this.backgroundIndex;
      }

      // An unset backgroundIndex of -1 is clamped so the highlight is never negative.
      if(this.backgroundMenu.hoverRow < 0) {
         this.backgroundMenu.hoverRow = 0;
      }

      this.backgroundMenu.listener = this;
      this.backgroundMenu.dragging = false;
   }

   private void loadTableImage() {
      try {
         // The asset is chosen by the smaller screen side. For example, 320x480 gives size 320,
         // which falls in the 275 to 424 band and selects the "_4" file.
         int size = screenWidth;
         if(size > screenHeight) {
            size = screenHeight;
         }

         // Row slotCount - 2 maps tables of 2, 3 and 4 seats onto rows 0 to 2. Any slotCount or
         // level outside the array bounds throws, and the exception is printed by the catch below.
         if(cachedTiles[this.slotCount - 2][this.gameState.level] == null) {
            String path = "";
            if(this.slotCount == 2) {
               path = this.gameState.level == 0?(size < 175?"images/dt2_ren0_2.png":(size < 275?"images/dt2_ren0_3.png":(size < 425?"images/dt2_ren0_4.png":(size < 725?"images/dt2_ren0_5.png":"images/dt2_ren0_6.png")))):(size < 175?"images/dt2_ren1_2.png":(size < 275?"images/dt2_ren1_3.png":(size < 425?"images/dt2_ren1_4.png":(size < 725?"images/dt2_ren1_5.png":"images/dt2_ren1_6.png"))));
            } else if(this.slotCount == 3) {
               path = this.gameState.level == 0?(size < 175?"images/dt3_ren0_2.png":(size < 275?"images/dt3_ren0_3.png":(size < 425?"images/dt3_ren0_4.png":(size < 725?"images/dt3_ren0_5.png":"images/dt3_ren0_6.png")))):(size < 175?"images/dt3_ren1_2.png":(size < 275?"images/dt3_ren1_3.png":(size < 425?"images/dt3_ren1_4.png":(size < 725?"images/dt3_ren1_5.png":"images/dt3_ren1_6.png"))));
            } else if(this.slotCount == 4) {
               // Four-seat tables use the same image whatever the level.
               path = size < 175?"images/dt4_ren1_2.png":(size < 275?"images/dt4_ren1_3.png":(size < 425?"images/dt4_ren1_4.png":(size < 725?"images/dt4_ren1_5.png":"images/dt4_ren1_6.png")));
            }

            cachedTiles[this.slotCount - 2][this.gameState.level] = new BitmapHolder();
            BitmapHolder.loadFromAssets(cachedTiles[this.slotCount - 2][this.gameState.level], TT365.mainView.getResources().getAssets(), path, 1);
         }

         // A separate holder is made for this view, but it points at the cached drawable instead
         // of loading the image again.
         this.backImage = new BitmapHolder();
         this.backImage.drawable = cachedTiles[this.slotCount - 2][this.gameState.level].drawable;
         this.backImage.width = cachedTiles[this.slotCount - 2][this.gameState.level].width;
         this.backImage.thumbWidth = cachedTiles[this.slotCount - 2][this.gameState.level].thumbWidth;
         this.backImage.height = cachedTiles[this.slotCount - 2][this.gameState.level].height;
         this.backImage.thumbHeight = cachedTiles[this.slotCount - 2][this.gameState.level].thumbHeight;
         // Cell size comes from the thumbnail dimensions, not from the full image dimensions.
         this.columnCount2 = this.backImage.thumbWidth;
         this.imageHeight = this.backImage.thumbHeight;
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   private void layoutButtons() {
      if(this.gameState.waiting) {
         int height = this.bottomArea.height - 4;
         int top;
         int left;
         boolean wide;
         // When not loading, the input area is sized from the strip below dividerY instead of from
         // bottomArea.
         if(!this.gameState.loading) {
            height = screenHeight - dividerY - 4;
            // This centres the input area vertically in the strip, then shifts it down by 1. For
            // example, screenHeight 480, dividerY 440 and height 36 give top = (480 + 440 - 36) /
            // 2 + 1 = 443.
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
            // Wide mode leaves room for two buttons and three half-line gaps. With lineHeight 20
            // the reserve is 1 + 10 + 50 + 10 + 50 + 10 = 131 pixels plus left.
            width = this.bottomArea.left + this.bottomArea.width - 1 - lineHeight / 2 - buttonWidth - lineHeight / 2 - buttonWidth - lineHeight / 2 - left;
         } else {
            // Narrow mode leaves room for one button and a quarter-line gap.
            width = this.bottomArea.left + this.bottomArea.width - 2 - buttonWidth - lineHeight / 4 - left;
         }

         this.hitRect.width = width;
         this.hitRect.height = height;
         this.hitRect.left = left;
         this.hitRect.top = top;
      }

   }
}

package com.tt365.game3;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.tt365.CellView;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Player;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.RoomInfo;
import com.tt365.RowTable;
import com.tt365.ScrollListener;
import com.tt365.SoundPlayer;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.ChatSession;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.net.ProfileEditor;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.game3.overlay.ResultOverlay;
import com.tt365.anim.ViewPool;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

/**
 * Game screen that builds its buttons, menus and player table once in the constructor. Settings
 * come from the "HBQB_Set" preferences and hbq/stores/ints.tt; the background and text colours go
 * through ThemeStore under "hbq".
 */
public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener,
        VisibilityListener, Refreshable, Resettable, Updatable, MenuListener, ItemClickListener,
        ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {

    /**
     * Labels whose index lines up with any row table or list must keep their order; later code
     * picks entries by position.
     */
    public static String[] packageLabels = {"1元包玩1天", "5元包玩10天", "10元包玩30天"};
    /**
     * Full menu; entries 7 and 8 are the chat and sound toggles that the constructor ticks by
     * index.
     */
    public static String[] menuLabels = {"悔棋", "提和", "认负", "保存棋谱", "查看", "聊天", "旁观者",
            "接受聊天", "开声音", "走子动画", "背景", "设置", "半屏模式", "帮助", "取消", "离去"};
    /**
     * Same as menuLabels without "查看", "聊天" and "旁观者", so the chat and sound toggles sit at 4 and
     * 5 here, not 7 and 8.
     */
    public static String[] compactLabels = {"悔棋", "提和", "认负", "保存棋谱", "接受聊天", "开声音",
            "走子动画", "背景", "设置", "半屏模式", "帮助", "取消", "离去"};
    public int boardX;
    public int cellSize2;
    public int boardY;
    public byte byteMode;
    public int moveCount;
    public int clockHeight;
    public byte[][] board;
    public byte[][] history;
    public ClientContext connection = null;
    public int cellSize = 22;
    public int margin = 15;
    public int moveCount2 = 0;
    public int[] playerScores = new int[2];
    private int[] lineCounts = new int[8];
    public ArrayList moveHistory = null;
    private int lastMoveX = -1;
    private int lastCol = -1;
    private int lastCol2 = -1;
    boolean waiting = false;
    boolean[] playerReady = new boolean[2];
    public byte myColor = 0;
    public byte turnColor = 0;
    public boolean gameOver = false;
    public boolean watching = false;
    public ArrayList pendingMoves = new ArrayList<>();
    boolean running = false;
    boolean firstDraw = true;
    Thread worker = null;
    public boolean moving = false;
    public byte moveRow = -1;
    public byte moveCol = -1;
    public Player[] players = new Player[2];
    public short[] seatIds = new short[2];
    int[] timeLeft = new int[2];
    int[] stepTime = new int[2];
    int[] totalTime = new int[2];
    int[] countdown = new int[2];
    int[] pieceCounts = new int[2];
    int[] scoreDelta = new int[2];
    int[] levels = new int[2];
    public int selectedSeat = -1;
    public int hoverSeat = -1;
    boolean blinkOn = false;
    byte blinkCount = 0;
    int animFrame = 0;
    int animStep = 0;
    boolean flipping = false;
    boolean passPending = false;
    int[] avatarX = new int[2];
    int[] avatarY = new int[2];
    int tick = 0;
    long lastTickTime = 0L;
    boolean drawOffered = false;
    boolean undoRequested = false;
    boolean resignConfirm = false;
    CellView chatPanel = null;
    CellView[] buttons = new CellView[1];
    MoveType menuBar = null;
    MoveType dropBar = null;
    MoveType touchBar = null;
    int pressedButton = -1;
    boolean[] flags = new boolean[4];
    long lastPressTime = 0L;
    public ScrollableList menuPanel = null;
    public ImageInfo[] avatarFrames = new ImageInfo[2];
    public HitBox[] hitRects = new HitBox[2];
    public int stepSeconds = 60;
    public int cursorRow = -1;
    public int cursorCol = -1;
    public BitmapHolder boardImage = null;
    public int boardHalfWidth = 0;
    public boolean keepBoard = true;
    public boolean saveLocal = true;
    public FrameCursor boardArea = null;
    public FrameCursor infoArea = null;
    public boolean layoutDone = false;
    public Frame boardRect = new Frame();
    public Frame titleRect = new Frame();
    public Frame infoRect = new Frame();
    public Frame chatRect = new Frame();
    public Frame clockRect = new Frame();
    public Frame statusRect = new Frame();
    public boolean showTitle = false;
    public boolean showInfo = false;
    public Frame upperAvatarRect = new Frame();
    public Frame lowerAvatarRect = new Frame();
    public int touchedAvatar = -1;
    public Frame menuRect = new Frame();
    public int touchedMenu = -1;
    public int dragX = 0;
    public int dragY = 0;
    public GridTable chatPanel2 = null;
    int pressX = 0;
    int pressY = 0;
    boolean pressed = false;
    boolean dragged = false;
    long pressTime = 0L;
    public boolean boardDirty = true;
    public boolean frameDirty = true;
    public byte myResult = 0;
    public byte otherResult = 0;
    public int chatLines = 2;
    public int maxChatLines = 3;
    public RoomInfo roomInfo = null;
    public int maxQp = 1;
    public int savedMaxQp = 1;
    public int roundNumber = 1;
    public int watcherCount = 0;
    public boolean replayMode = false;
    public short userId = 0;
    public SoundPlayer soundPlayer = null;
    public boolean chatEnabled = true;
    public boolean soundEnabled = true;
    public boolean showAvatars = true;
    public boolean savedChat = true;
    public boolean savedSound = true;
    public int bgChoice = 1;
    public String backgroundName = null;
    public BitmapHolder background = null;
    public boolean backgroundDirty = true;
    public int backgroundMode = 0;
    public int backgroundValue = 0;
    public ScrollableList backgroundMenu = null;
    public BrightnessPopup actionButton = null;
    public ScrollableList brightMenu = null;
    public GameScreen gameScreen = null;
    public ScrollableList alertDialog = null;
    public int selectedPlayer = -1;
    public boolean skipThemeSave = false;
    public boolean saving = false;
    public boolean loading = false;
    /**
     * Default background colour when ints.tt is absent or unreadable; -16777216 is 0xFF000000 as
     * ARGB.
     */
    public ArgbColor bgColor = new ArgbColor(-16777216, false);
    public BitmapHolder backImage = null;
    public ResultOverlay resultOverlay = null;
    public ChatWindow chatWindow = null;
    public InputToolbar inputToolbar = null;
    public ContactListView contactList = null;
    public int dialogType = -1;
    public AlertDialog dialog = null;
    public byte resultCode = 0;
    public byte resultReason = 0;
    public short resultScore = 0;
    public String resultText = null;
    public MoveType customBar = null;
    public boolean showResult = false;
    public int boardLeft = 0;
    public int boardTop = 0;
    public int boardWidth = 0;
    public int boardHeight = 0;
    public int infoTop = 0;
    public boolean halfScreen = false;
    public boolean fullScreenSetting = false;
    public boolean savedFullScreen = false;
    /**
     * Default text colours 1 to 4, as ARGB: 0xFF00FFFF, 0xFFFFFF00, 0xFFFF00FF and 0xFFFFFFFF. The
     * background menu swatches hold these same objects.
     */
    public ArgbColor timerA = new ArgbColor(-16711681, false);
    public ArgbColor timerB = new ArgbColor(-256, false);
    public ArgbColor timerC = new ArgbColor(-65281, false);
    public ArgbColor timerD = new ArgbColor(-1, false);
    public long lastRepaint = 0L;
    public boolean destroyed = false;
    public boolean animateWalk = true;
    public boolean savedMoving = false;
    public ChatSession chatSession = null;
    public PhotoAlbumView albumView = null;
    public ProfileEditor profileEditor = null;
    public ChatInputEditor inputEditor = null;
    public Frame inputRect = new Frame();
    public ChatInputPanel chatInput = null;
    public ChatInputEditor replyEditor = null;
    public StyleBar styleBar = null;
    public ScrollableList emoteMenu = null;
    public ScrollableList phraseMenu = null;
    public TabBar tabBar = null;
    public ListItem selectedItem = null;
    public short pageIndex = 1;
    public short pageCount = 1;
    public CellView addButton = null;
    public CellView minusButton = null;
    public double scale = 1.0;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean zooming = false;
    public boolean fitScreen = true;
    public boolean aiMode = false;
    public boolean autoScroll = true;
    public CellView[] emotes = new CellView[5];
    public int replayStep = -1;
    public ReplayData replayData = null;
    public int replayIndex = 0;
    public int replayTotal = 0;
    public Vector messages = new Vector<>();
    public ViewPool viewPool = null;
    public int poolCount = 0;
    public Timer refreshTimer = null;
    public RefreshTask refreshTask = null;
    public byte avatarAnimation = 0;
    public Frame avatarMenuRect = new Frame();

    /**
     * connection is assigned only after the delegated constructor returns, so it is still null
     * during loadSettings, resetGame and the layout calls.
     */
    public ChessGame(ClientContext connection, short userId, boolean aiMode) {
        this(userId, false);
        this.connection = connection;
    }

    /**
     * Order matters: loadSettings and the ints.tt read must run before the menus are built,
     * because the chat and sound ticks and the "头像动画" tick are copied from the loaded values.
     */
    public ChessGame(short userId, boolean aiMode) {
        this.userId = userId;
        this.aiMode = aiMode;

        try {
            int i = 0;
            while (i < this.players.length) {
                this.players[i] = new Player();
                ++i;
            }
            loadSettings();
            this.boardImage = loadPieceSkin();
            // Integer half of the skin width, e.g. 45 px gives 22.
            this.boardHalfWidth = this.boardImage.width / 2;
            this.backImage = loadBoardSkin();
            loadColorScheme();

            // ints.tt: [0] keepBoard, [1] saveLocal, [2..5] background colour, [6] avatar animation
            try {
                // Any missing level of dataDir/hbq/stores/ints.tt silently keeps the field
                // defaults.
                File hbqDir = new File(TT365.dataDir, "hbq");
                if (hbqDir.exists()) {
                    File storesDir = new File(hbqDir, "stores");
                    if (storesDir.exists()) {
                        File settingsFile = new File(storesDir, "ints.tt");
                        if (settingsFile.exists()) {
                            // At most the first 100 bytes are read. A file shorter than 6 bytes is
                            // ignored because the colour needs bytes 2 to 5.
                            i = (int) settingsFile.length();
                            if (i > 100) {
                                i = 100;
                            }
                            if (i >= 6) {
                                FileInputStream in = null;
                                try {
                                    in = new FileInputStream(settingsFile);
                                    byte[] data = new byte[i];
                                    in.read(data);

                                    // Only the exact value 1 means true; 0 or any other byte turns
                                    // the option off.
                                    if (data[0] == 1) {
                                        this.keepBoard = true;
                                    } else {
                                        this.keepBoard = false;
                                    }

                                    if (data[1] == 1) {
                                        this.saveLocal = true;
                                    } else {
                                        this.saveLocal = false;
                                    }

                                    int color = ByteCodec.decodeInt(data, 2);

                                    this.bgColor = new ArgbColor(color, false);

                                    // Byte 6 is optional. Since data is sized to the capped
                                    // length, any file of 7 to 100 bytes supplies it.
                                    if (data.length > 6) {
                                        this.avatarAnimation = data[6];
                                    }
                                } catch (Throwable ignored) {
                                } finally {
                                    try {
                                        FileUtil.syncAndClose(in);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Only one branch runs. Without AI mode the five nav buttons in emotes stay null; in
            // AI mode chatPanel, addButton and minusButton stay null.
            if (!aiMode) {
                this.chatPanel = new CellView("开始", 0);
                this.chatPanel.paintSlot = lowIndex1;
                this.chatPanel.visible = false;
                this.addButton = new CellView("+", 0);
                this.minusButton = new CellView("-", 0);
            } else {
                // Five labels, one per slot of emotes (length 5).
                String[] navLabels = {"下步", "上步", "到底", "到顶", "返回"};
                for (i = 0; i < this.emotes.length; ++i) {
                    this.emotes[i] = new CellView(navLabels[i], 0);
                }
            }
        } catch (Throwable e) {
            // Errors here are only printed; construction goes on, and everything after this block
            // still runs.
            e.printStackTrace();
        }

        // In AI mode addButton is null, so this block ends in the empty catch without loading
        // either image.
        try {
            BitmapHolder addImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(addImage, TT365.mainView.getResources().getAssets(), "images/addpic.png", 1);
            this.addButton.setChildren(addImage, addImage);
            BitmapHolder minusImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(minusImage, TT365.mainView.getResources().getAssets(), "images/minuspic.png", 1);
            this.minusButton.setChildren(minusImage, minusImage);
        } catch (Throwable ignored) {
        }

        String[] buttonLabels = {"菜单"};
        for (int i = 0; i < buttonLabels.length; ++i) {
            this.buttons[i] = new CellView(buttonLabels[i], 0);
            this.buttons[i].paintSlot = lowIndex1;
            // Sized from the inherited lineHeight: 2.5 and 1.25 lines, e.g. lineHeight 20 gives 50
            // × 25 (integer division).
            this.buttons[i].width = (lineHeight * 2 + lineHeight / 2);
            this.buttons[i].height = (lineHeight + lineHeight / 4);
        }

        this.menuBar = new MoveType("菜单", 2);
        this.dropBar = new MoveType("落子", 3);
        this.touchBar = new MoveType("摸子", 4);

        this.chatPanel2 = new GridTable(this, 0);
        String[] titles = {"角色", "名字", "积分", "称号"};
        this.chatPanel2.titles = titles;
        // Only column 2 ("积分") gets type 1; the other three stay 0.
        byte[] columnTypes = new byte[4];
        columnTypes[2] = 1;
        RowTable rowTable = new RowTable();
        rowTable.columnTypes = columnTypes;
        this.chatPanel2.tableData = rowTable;

        resetGame();

        this.menuPanel = new ScrollableList(1, lineHeight, 0);
        this.menuPanel.labels = menuLabels;

        boolean[] checked = new boolean[this.menuPanel.labels.length];
        for (int i = 0; i < checked.length; ++i) {
            checked[i] = false;
        }

        // items 7 and 8 are the chat and sound toggles
        if (this.chatEnabled) {
            checked[7] = true;
        } else {
            checked[7] = false;
        }

        if (this.soundEnabled) {
            checked[8] = true;
        } else {
            checked[8] = false;
        }
        this.menuPanel.checked = checked;
        // The menu keeps a reference to flags, not a copy, so later writes to flags change which
        // items are enabled.
        this.menuPanel.enabledItems = this.flags;
        this.menuPanel.enabled = true;
        this.menuPanel.listener = this;
        this.menuPanel.dragging = false;
        // Both flags start true, so the first layout always happens here.
        if (this.boardDirty) {
            layoutBoard();
        }
        if (this.frameDirty) {
            layoutClock();
        }

        this.brightMenu = new ScrollableList(1, lineHeight, 0);

        // Fifty brightness steps labelled 2, 4, … 100: k = 1 gives "2", k = 50 gives "100".
        String[] brightLabels = new String[50];
        boolean[] brightChecked = new boolean[50];
        for (int k = 1; k <= 50; ++k) {
            brightLabels[(k - 1)] = ("" + 2 * k);
            brightChecked[(k - 1)] = false;
        }
        this.brightMenu.labels = brightLabels;
        this.brightMenu.checked = brightChecked;
        this.brightMenu.listener = this;
        this.brightMenu.dragging = false;

        this.actionButton = new BrightnessPopup(true, 0);
        this.actionButton.listener = this;
        this.actionButton.pressed = false;

        this.backgroundMenu = new ScrollableList(1, lineHeight, 0);
        // Menu layout is k background names, then custom background, brightness, four text colours
        // and cancel. With k = 10 that is 17 rows: custom at 10, brightness at 11, colours at 12
        // to 15, cancel at 16.
        int k = TT365.backgroundNames.length;
        String[] labels = new String[k + 7];
        BitmapHolder[] icons = new BitmapHolder[k + 7];
        ArgbColor[] colors = new ArgbColor[k + 7];

        for (int m = 0; m < k + 7; ++m) {
            icons[m] = null;
            colors[m] = null;
        }

        // the four text colour entries show a colour swatch
        icons[(k + 7 - 5)] = ScrollableList.headerIcon;
        colors[(k + 7 - 5)] = this.timerA;
        icons[(k + 7 - 4)] = ScrollableList.headerIcon;
        colors[(k + 7 - 4)] = this.timerB;
        icons[(k + 7 - 3)] = ScrollableList.headerIcon;
        colors[(k + 7 - 3)] = this.timerC;
        icons[(k + 7 - 2)] = ScrollableList.headerIcon;
        colors[(k + 7 - 2)] = this.timerD;

        for (int n = 0; n < TT365.backgroundNames.length; ++n) {
            labels[n] = TT365.backgroundNames[n];
        }

        var extraIndex = TT365.backgroundNames.length;
        labels[extraIndex] = "自定义背景";
        labels[(extraIndex + 1)] = "背景亮度调整";
        labels[(extraIndex + 2)] = "文字颜色1";
        labels[(extraIndex + 3)] = "文字颜色2";
        labels[(extraIndex + 4)] = "文字颜色3";
        labels[(extraIndex + 5)] = "文字颜色4";

        labels[(extraIndex + 6)] = "    取消";
        this.backgroundMenu.labels = labels;
        this.backgroundMenu.itemIcons = icons;
        this.backgroundMenu.itemColors = colors;
        // A named custom background highlights the "自定义背景" row (index k). Otherwise bgChoice is
        // used, with a negative value clamped to row 0.
        if (this.backgroundName != null) {
            this.backgroundMenu.hoverRow = TT365.backgroundNames.length;
        } else {
            this.backgroundMenu.hoverRow = this.bgChoice;
        }
        if (this.backgroundMenu.hoverRow < 0) {
            this.backgroundMenu.hoverRow = 0;
        }
        this.backgroundMenu.listener = this;
        this.backgroundMenu.dragging = false;

        for (int k1 = 0; k1 < this.hitRects.length; ++k1) {
            this.hitRects[k1] = new HitBox();
        }
        this.alertDialog = new ScrollableList(1, lineHeight, 0);

        this.alertDialog.labels = new String[5];
        this.alertDialog.labels[0] = "加为TT好友";
        this.alertDialog.labels[1] = "看资料";
        this.alertDialog.labels[2] = "看相册";
        this.alertDialog.labels[3] = "看微博";
        this.alertDialog.labels[4] = "头像动画";
        this.alertDialog.checked = new boolean[5];
        for (int k2 = 0; k2 < this.alertDialog.checked.length; ++k2) {
            this.alertDialog.checked[k2] = false;
        }

        // avatarAnimation is a signed byte, so file values 128 to 255 arrive negative and leave
        // the item unticked.
        if (this.avatarAnimation > 0) {
            this.alertDialog.checked[4] = true;
        }
        this.alertDialog.hoverRow = -1;
        this.alertDialog.listener = this;
        this.alertDialog.dragging = false;
        this.moveHistory = new ArrayList();
    }

    /**
     * Returns 1 on success and 0 if reading the preferences threw; fields read before the throw
     * keep their new values.
     */
    private int loadSettings() {
        int result = 1;
        try {
            SharedPreferences preferences = TT365.instance.getSharedPreferences("HBQB_Set", 0);

            this.maxQp = preferences.getInt("HBQB_Set_Maxqp", 1);
            this.chatEnabled = preferences.getBoolean("HBQB_Set_HasChat", true);
            this.soundEnabled = preferences.getBoolean("HBQB_Set_HasSound", true);
            this.fullScreenSetting = preferences.getBoolean("HBQB_Set_FullScreenMode", false);
            this.animateWalk = preferences.getBoolean("HBQB_Set_HasMoving", true);
        } catch (Throwable e) {
            e.printStackTrace();
            result = 0;
        }

        // Snapshot used by saveSettings to detect changes; it is taken even after a failed read.
        this.savedMaxQp = this.maxQp;
        this.savedChat = this.chatEnabled;
        this.savedSound = this.soundEnabled;
        this.savedFullScreen = this.fullScreenSetting;
        this.savedMoving = this.animateWalk;

        return result;
    }

    /**
     * Writes only when at least one of the five values differs from the snapshot, and then writes
     * all five together with a synchronous commit.
     */
    private void saveSettings() {
        boolean changed = this.savedMaxQp != this.maxQp;
        changed |= this.savedChat != this.chatEnabled;
        changed |= this.savedSound != this.soundEnabled;
        changed |= this.savedFullScreen != this.fullScreenSetting;
        changed |= this.savedMoving != this.animateWalk;
        if (changed) {
            try {
                SharedPreferences.Editor editor = TT365.instance.getSharedPreferences("HBQB_Set", 0).edit();
                editor.putInt("HBQB_Set_Maxqp", this.maxQp);
                editor.putBoolean("HBQB_Set_HasChat", this.chatEnabled);
                editor.putBoolean("HBQB_Set_HasSound", this.soundEnabled);
                editor.putBoolean("HBQB_Set_FullScreenMode", this.fullScreenSetting);
                editor.putBoolean("HBQB_Set_HasMoving", this.animateWalk);
                editor.commit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The snapshot is refreshed even when the write threw.
            this.savedMaxQp = this.maxQp;
            this.savedChat = this.chatEnabled;
            this.savedSound = this.soundEnabled;
            this.savedFullScreen = this.fullScreenSetting;
            this.savedMoving = this.animateWalk;
        }
    }

    /**
     * Does nothing once destroyed. The dirty flag is cleared before loading, so a failed load is
     * not retried on the next pass.
     */
    private void loadBackground() {
        if (this.destroyed) {
            return;
        }
        this.backgroundDirty = false;
        // The previous bitmap is recycled before the new one loads, so background is briefly null.
        BitmapHolder.recycle(this.background);
        this.background = null;
        try {
            if (this.backgroundName == null) {
                // An out-of-range built-in choice is reset to 1.
                if ((this.bgChoice < 0) || (this.bgChoice > TT365.argsList.length - 1)) {
                    this.bgChoice = 1;
                }
                this.background = new BitmapHolder();
                BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[this.bgChoice], 1);
            } else {
                // A custom background that no longer exists on disk falls through to the built-in
                // fallback below.
                File file = new File(TT365.backgroundDir, this.backgroundName);
                if (file.exists()) {
                    this.background = new BitmapHolder();
                    BitmapHolder.loadFromFile(this.background, file, 1);
                }
            }
            // A holder whose bitmap failed to decode is treated like a missing file.
            if ((this.background != null) && (this.background.bitmap == null)) {
                BitmapHolder.recycle(this.background);
                this.background = null;
            }
        } catch (Throwable e) {
            this.background = null;
        }
        // Last resort is argsList[0]. This load is outside the try, so an exception here leaves
        // the method.
        if (this.background == null) {
            this.background = new BitmapHolder();
            BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[0], 1);
        }
        logBackgroundColors();
    }

    /**
     * skipThemeSave suppresses exactly one save and then clears itself.
     */
    private void logBackgroundColors() {
        if (this.skipThemeSave) {
            this.skipThemeSave = false;
        } else if ((this.backgroundName == null) && ((this.bgChoice < 0) || (this.bgChoice > TT365.argsList.length - 1))) {
            // No named background and no valid choice: only the four text colours are stored,
            // newline-separated. With the default colours that is
            // "\n-16711681\n-256\n-65281\n-1\n".
            ThemeStore.saveBackground("hbq", "\n" + this.timerA.getArgb() + "\n" + this.timerB.getArgb() + "\n" + this.timerC.getArgb() + "\n" + this.timerD.getArgb() + "\n");
        } else if (this.backgroundName != null) {
            // A custom background is stored by file name, and its brightness mode, value and text
            // colours by that name.
            ThemeStore.saveBackground("hbq", this.backgroundName);
            ArgbColor[] textColors = {this.timerA, this.timerB, this.timerC, this.timerD};
            ThemeStore.writeTheme("hbq", this.backgroundName, this.backgroundMode, this.backgroundValue, textColors);
        } else {
            ThemeStore.saveBackground("hbq", TT365.argsList[this.bgChoice]);
            ArgbColor[] textColors = {this.timerA, this.timerB, this.timerC, this.timerD};
            ThemeStore.writeTheme("hbq", TT365.argsList[this.bgChoice], this.backgroundMode, this.backgroundValue, textColors);
        }
    }

}

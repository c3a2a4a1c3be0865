package com.tt365.table2;

import android.content.SharedPreferences;
import android.graphics.Paint;

import com.tt365.Book;
import com.tt365.Button;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Refreshable;
import com.tt365.RowTable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.MoveType;
import com.tt365.Timed;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.sprite.SpritePool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.PanelState;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

public final class DoudizhuTable extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Timed, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {

    public static PanelState sharedPanel = new PanelState();
    public static BitmapHolder bgImage = null;
    public static BitmapHolder laridImage = null;
    public static String[] seatNames = {"下家", "右家", "左家"};
    public static String[] menuItemsFull = {"得分", "聊天", "旁观者", "接受聊天", "开声音", "背景", "半屏模式", "帮助", "取消", "离去"};
    public static String[] menuItemsShort = {"得分", "接受聊天", "开声音", "背景", "半屏模式", "帮助", "取消", "离去"};
    public int areaLeft;
    public int areaTop;
    public int areaWidth;
    public int areaHeight;
    public int areaBottom;
    public Book[] players = new Book[3];
    public FrameCursor[] avatars = new FrameCursor[3];
    public HitBox[] avatarBounds = new HitBox[3];
    public int turnTimeout = 60;
    public int dealerSeat = -1;
    public int focusedSeat = -1;
    public CardRenderer cardRenderer = null;
    public Card[] handCards = new Card[0];
    public byte[] cardFlags = new byte[0];
    public int drawnCount = 0;
    public int bidRound2 = 0;
    public int backCount = 0;
    public int flagCount = 0;
    public int cardSpacing = 12;
    public int cardGap = 18;
    public int bottomGap = 10;
    public int cardHeight = 26;
    public CellView[] seatPanels = new CellView[4];
    public MoveType cursor = null;
    public CellView[] bidButtons = new CellView[1];
    public int activeBidIndex = -1;
    public int lastBid = -1;
    private CellView passButton = null;
    private CellView bidButton = null;
    private CellView actionButton = null;
    public byte[] bidValues = new byte[3];
    public byte bidSeat = -1;
    public String[] bidLabels = new String[3];
    private Vector history = new Vector<>();
    public byte currentTurn = -1;
    public byte dealer = -1;
    public byte bidRound = 0;
    public byte phase = 0;
    public byte lastCaller = -1;
    public boolean dirty = false;
    public int[] customOrder = new int[0];
    public int handSize = 0;
    public byte bombCount = 0;
    public byte meldType = 0;
    public String chatText = "";
    public byte meldRank = 3;
    public Vector messages = new Vector<>();
    public short lastScore = -1;
    public Card[] groupA = null;
    public Card[] groupB = null;
    public Card[] groupC = null;
    public Card[] groupD = null;
    public Card[] groupE = null;
    public Card[] groupF = null;
    public short[][] dealtCards;
    public short moveCount;
    public short[] playedSums;
    public short[] counts;
    public byte activeSeat;
    public boolean autoPlay;
    public ArrayList chatMessages;
    private Thread gameThread;
    public CardTable cardTable;
    private StringBuffer buffer;
    public short multiplier;
    public boolean running;
    public boolean autoPlay2;
    public short cardDelay;
    public byte animStep;
    public byte bonusLevel;
    public byte prevTurn;
    public int cellIndex;
    public int cellX;
    public int cellY;
    public int cellRow;
    public int selectedCell;
    public int hoverCell;
    public int hoverSeat;
    public int pressedCell;
    public ScrollableList menuPanel;
    public boolean bidAccepted;
    public boolean startPending;
    public boolean autoStart;
    public int pendingDeals;
    public int offset;
    public boolean finishedFlag;
    public Frame cardSize;
    public Layout[] seatBounds;
    public Frame boardArea;
    public Frame buttonArea;
    public Frame bottomArea;
    public Frame clipBounds;
    public boolean dragging2;
    public boolean dealerFlag;
    public Frame leftDragZone;
    public Frame midArea;
    public int dialogMode;
    public Frame dialogRect;
    public int dragDirection;
    public int dragX;
    public int dragY;
    public GridTable handView;
    public GridTable dialogView;
    public boolean hasMenuOpen;
    public CellView confirmButton;
    public int menuTimeout;
    public int dragStartX;
    public int dragStartY;
    public boolean dragging;
    public boolean dragMoved;
    public int dragStartIndex;
    public int dragEndIndex;
    public long startTime;
    public boolean dirtyFlagA;
    public boolean dirtyFlagB;
    public boolean dirtyFlagC;
    public boolean cardSelectMode;
    public TableManager manager;
    public ListItem selectedItem;
    public short gameId;
    public int backgroundIndex;
    public String currentFileName;
    public BitmapHolder backdrop;
    public boolean backgroundLoaded;
    public int bankerType;
    public int bankerCount;
    public ScrollableList chatPanel;
    public BrightnessPopup busyBar;
    public ScrollableList cancelButton;
    public GameScreen levelNames;
    public ScrollableList actionMenu;
    public int colorIndex;
    public boolean backgroundChanged;
    public ArgbColor colorRed;
    public ArgbColor colorYellow;
    public ArgbColor bottomNameStyle;
    public boolean hasChat;
    public boolean hasSound;
    public boolean skipNextTouch;
    public boolean acceptChat;
    public boolean soundEnabled;
    public boolean sentSettings;
    public boolean savedHasChat;
    public boolean savedHasSound;
    public ChatInputPanel popup;
    public ContactListView overlay;
    public int autoPlayMode;
    public MoveType hintText;
    public boolean awaitingAnswer;
    public boolean fullScreenMode;
    public boolean savedFullScreen;
    public long lastTouchTime;
    public boolean destroyed;
    public ProfileEditor menu;
    public WeiboPage aboutScreen;
    public PhotoAlbumView albumDialog;
    public ChatInputEditor buttonRowA;
    public Frame centerRect;
    public InputToolbar anchor;
    public ChatInputEditor buttonRowB;
    public StyleBar cornerButton;
    public ScrollableList dialogH;
    public ScrollableList bottomButton;
    public TabBar animator;
    public Button hint;
    public short sendSeq;
    public short recvSeq;
    public SpritePool spritePool;
    public int bitmapIndex;
    public Timer timer;
    public AiTask aiTask;
    public byte avatarAnimFlag;
    public Frame defaultPaint;

    public DoudizhuTable(TableManager tableManager, short gameId) {
        // Scores per round by seat: 20 rows by 3 seats. Row count grows with moveCount, so
        // moveCount + 1 must stay at or below 20 or the score board reads past the array.
        this.dealtCards = (short[][]) Array.newInstance(short.class, (int[]) new int[]{20, 3});
        this.moveCount = -1;
        this.playedSums = new short[3];
        this.counts = new short[3];
        this.activeSeat = 0;
        this.autoPlay = false;
        this.chatMessages = new ArrayList<>();
        this.gameThread = null;
        this.cardTable = null;
        this.buffer = new StringBuffer();
        this.multiplier = 1;
        this.running = true;
        this.autoPlay2 = false;
        this.cardDelay = 20;
        this.animStep = 0;
        this.bonusLevel = -1;
        this.prevTurn = -1;
        this.cellIndex = -1;
        this.cellX = 0;
        this.cellY = 0;
        this.cellRow = 0;
        this.selectedCell = -1;
        this.hoverCell = 0;
        this.hoverSeat = -1;
        this.pressedCell = 0;
        this.menuPanel = null;
        this.bidAccepted = false;
        this.startPending = false;
        this.autoStart = false;
        this.pendingDeals = 0;
        this.offset = 0;
        this.finishedFlag = false;
        this.cardSize = new Frame();
        this.seatBounds = new Layout[3];
        this.boardArea = new Frame();
        this.buttonArea = new Frame();
        this.bottomArea = new Frame();
        this.clipBounds = new Frame();
        this.dragging2 = false;
        this.dealerFlag = false;
        this.leftDragZone = new Frame();
        this.midArea = new Frame();
        this.dialogMode = -1;
        this.dialogRect = new Frame();
        this.dragDirection = -1;
        this.dragX = 0;
        this.dragY = 0;
        this.handView = null;
        this.dialogView = null;
        this.hasMenuOpen = false;
        this.confirmButton = new CellView("关闭", 0);
        this.menuTimeout = 42;
        this.dragStartX = 0;
        this.dragStartY = 0;
        this.dragging = false;
        this.dragMoved = false;
        this.dragStartIndex = 0;
        this.dragEndIndex = 0;
        this.startTime = 0L;
        this.dirtyFlagA = true;
        this.dirtyFlagB = true;
        this.dirtyFlagC = true;
        this.cardSelectMode = false;
        this.manager = null;
        this.selectedItem = null;
        this.gameId = 0;
        this.backgroundIndex = -1;
        this.currentFileName = null;
        this.backdrop = null;
        this.backgroundLoaded = true;
        this.bankerType = 0;
        this.bankerCount = 0;
        this.chatPanel = null;
        this.busyBar = null;
        this.cancelButton = null;
        this.levelNames = null;
        this.actionMenu = null;
        this.colorIndex = -1;
        this.backgroundChanged = false;
        this.colorRed = new ArgbColor(-65536, false);
        this.colorYellow = new ArgbColor(-256, false);
        this.bottomNameStyle = new ArgbColor(-1, false);
        this.hasChat = true;
        this.hasSound = false;
        this.skipNextTouch = false;
        this.acceptChat = true;
        this.soundEnabled = true;
        this.sentSettings = true;
        this.savedHasChat = true;
        this.savedHasSound = true;
        this.popup = null;
        this.overlay = null;
        this.autoPlayMode = -1;
        this.hintText = null;
        this.awaitingAnswer = false;
        this.fullScreenMode = false;
        this.savedFullScreen = false;
        this.lastTouchTime = 0L;
        this.destroyed = false;
        this.menu = null;
        this.aboutScreen = null;
        this.albumDialog = null;
        this.buttonRowA = null;
        this.centerRect = new Frame();
        this.anchor = null;
        this.buttonRowB = null;
        this.cornerButton = null;
        this.dialogH = null;
        this.bottomButton = null;
        this.animator = null;
        this.hint = null;
        this.sendSeq = 1;
        this.recvSeq = 1;
        this.spritePool = null;
        this.bitmapIndex = 0;
        this.timer = null;
        this.aiTask = null;
        this.avatarAnimFlag = 0;
        this.defaultPaint = new Frame();
        this.manager = tableManager;
        this.gameId = gameId;
        for (int i2 = 0; i2 < this.seatBounds.length; i2++) {
            this.seatBounds[i2] = new Layout();
        }
        loadSettings();
        // Flags persisted in the local store: the first byte toggles an option, the second the avatar animation.
        try {
            // Any missing folder or file, or any exception, keeps the defaults set above: hasChat
            // true and avatarAnimFlag 0.
            File file2 = new File(TT365.storageDir, "doudz3");
            if (file2.exists()) {
                File file3 = new File(file2, "stores");
                if (file3.exists()) {
                    File file4 = new File(file3, "ints.tt");
                    if (file4.exists()) {
                        // At most 100 bytes are read, and only the first two are used.
                        int length = (int) file4.length();
                        if (length > 100) {
                            length = 100;
                        }
                        if (length > 0) {
                            FileInputStream fileInputStream = null;
                            try {
                                fileInputStream = new FileInputStream(file4);
                                // The buffer starts zero-filled, so a read that returns fewer
                                // bytes leaves the later bytes at 0.
                                byte[] bArr = new byte[length];
                                fileInputStream.read(bArr);
                                // Only the exact value 1 turns the option on; any other byte turns
                                // it off.
                                if (bArr[0] == 1) {
                                    this.hasChat = true;
                                } else {
                                    this.hasChat = false;
                                }
                                if (bArr.length > 1) {
                                    this.avatarAnimFlag = bArr[1];
                                }
                            } catch (Throwable unused) {
                            }
                            // Runs whether or not the read threw, so the stream is closed either
                            // way.
                            FileUtil.closeQuietly(fileInputStream);
                        }
                    }
                }
            }
        } catch (Throwable unused2) {
        }
        restoreGameState();
        this.cursor = new MoveType("菜单", 2);
        String[] strArr = {"菜单"};
        // bidButtons has one slot per label here, so adding a label means enlarging that array
        // too.
        for (int i3 = 0; i3 < strArr.length; i3++) {
            this.bidButtons[i3] = new CellView(strArr[i3], 0);
            this.bidButtons[i3].paintSlot = ChatLayout.lowIndex1;
            // Width is three line heights and height is 1.25 line heights; with lineHeight 20 that
            // is 60 by 25.
            this.bidButtons[i3].width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
            this.bidButtons[i3].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
        }
        this.actionButton = new CellView("开始", 0);
        this.actionButton.paintSlot = ChatLayout.lowIndex1;
        this.actionButton.visible = false;
        this.passButton = new CellView("出牌", 0);
        this.passButton.paintSlot = ChatLayout.lowIndex1;
        this.bidButton = new CellView("不出", 0);
        this.bidButton.paintSlot = ChatLayout.lowIndex1;
        // Four labels fill the four seatPanels slots in order. Keep both sizes equal.
        String[] strArr2 = {"不叫", "5注", "10注", "15注"};
        // Screens narrower than 130 pixels get the short labels so the buttons fit.
        if (screenWidth < 130) {
            strArr2 = new String[]{"//", "5", "10", "15"};
        }
        for (int i4 = 0; i4 < strArr2.length; i4++) {
            this.seatPanels[i4] = new CellView(strArr2[i4], 0);
            this.seatPanels[i4].paintSlot = ChatLayout.lowIndex1;
        }
        setTopItem(this.cursor);
        // dealtCards, playedSums and moveCount are read under this same lock in refreshScoreBoard.
        // moveCount -1 means no round yet, so the board shows no round rows.
        synchronized (this) {
            this.dealtCards = (short[][]) Array.newInstance(short.class, (int[]) new int[]{20, 3});
            short[] sArr = this.playedSums;
            short[] sArr2 = this.playedSums;
            this.playedSums[2] = 0;
            sArr2[1] = 0;
            sArr[0] = 0;
            this.moveCount = -1;
        }
        this.multiplier = 1;
        this.cardTable = new CardTable(this);
        if (this.handView != null) {
            if (this.handView.listData != null) {
                this.handView.listData.clear();
            }
            this.handView.scrollX = 0;
            this.handView.scrollY = 0;
        }
        resetRound();
        this.menuPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
        // The checkbox indexes below match menuItemsFull: 3 is "接受聊天" and 4 is "开声音".
        // menuItemsShort puts those items at 1 and 2, so switching label sets needs the indexes
        // moved too.
        this.menuPanel.labels = menuItemsFull;
        boolean[] zArr = new boolean[this.menuPanel.labels.length];
        for (int i7 = 0; i7 < zArr.length; i7++) {
            zArr[i7] = false;
        }
        if (this.acceptChat) {
            zArr[3] = true;
        } else {
            zArr[3] = false;
        }
        if (this.soundEnabled) {
            zArr[4] = true;
        } else {
            zArr[4] = false;
        }
        this.menuPanel.checked = zArr;
        this.menuPanel.enabled = true;
        this.menuPanel.listener = this;
        this.menuPanel.dragging = false;
        try {
            bgImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(bgImage, TT365.context.getResources().getAssets(), "images/ddz_dzbg.png", 1);
        } catch (Throwable unused3) {
        }
        try {
            laridImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(laridImage, TT365.context.getResources().getAssets(), "images/ddz_laird.png", 1);
        } catch (Throwable unused4) {
        }
        this.handView = new GridTable(this, 0);
        String[] strArr3 = {"角色", "名字", "积分", "称号"};
        this.handView.titles = strArr3;
        byte[] bArr2 = new byte[4];
        // Only the third column, the score, gets column type 1.
        bArr2[2] = 1;
        RowTable rowTable = new RowTable();
        rowTable.columnTypes = bArr2;
        this.handView.tableData = rowTable;
        this.cardRenderer = new CardRenderer(tableManager);
        this.dialogView = new GridTable(this, 0);
        this.dialogView.gridColor = new ArgbColor(255, 255, 232);
        this.dialogView.frozen = true;
        // The titles stay blank until refreshScoreBoard fills them with the seat names.
        String[] strArr4 = {"", "", "", ""};
        this.dialogView.titles = strArr4;
        byte[] bArr3 = new byte[4];
        for (int i8 = 0; i8 < bArr3.length; i8++) {
            bArr3[i8] = 1;
        }
        this.dialogView.alignments = bArr3;
        RowTable rowTable2 = new RowTable();
        rowTable2.columnTypes = new byte[4];
        this.dialogView.tableData = rowTable2;
        // Must run after both handView and dialogView exist, since it reads handView.paintIndex
        // and writes into dialogView.
        layoutScoreBoard();
        if (this.dirtyFlagA) {
            flushPendingA();
        }
        if (this.dirtyFlagB) {
            flushPendingB();
        }
        if (this.dirtyFlagC) {
            flushPendingC();
        }
        this.cancelButton = new ScrollableList(1, ChatLayout.lineHeight, 0);
        String[] strArr5 = new String[50];
        boolean[] zArr2 = new boolean[50];
        // Fifty entries labelled "2" through "100" in steps of 2: i9 = 1 gives "2" and i9 = 50
        // gives "100".
        for (int i9 = 1; i9 <= 50; i9++) {
            strArr5[i9 - 1] = "" + (i9 * 2);
            zArr2[i9 - 1] = false;
        }
        this.cancelButton.labels = strArr5;
        this.cancelButton.checked = zArr2;
        this.cancelButton.listener = this;
        this.cancelButton.dragging = false;
        this.busyBar = new BrightnessPopup(true, 0);
        this.busyBar.listener = this;
        this.busyBar.pressed = false;
        this.chatPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
        // The backgrounds come first, then seven fixed rows: custom background, brightness, center
        // decoration, three text colors, cancel. With 4 backgrounds, length2 is 11 and the cancel
        // row is index 10.
        int length2 = TT365.backgroundNames.length + 7;
        String[] strArr6 = new String[length2];
        boolean[] zArr3 = new boolean[length2];
        BitmapHolder[] aimageArr = new BitmapHolder[length2];
        ArgbColor[] argbColorArr = new ArgbColor[length2];
        for (int i10 = 0; i10 < length2; i10++) {
            zArr3[i10] = false;
            aimageArr[i10] = null;
            argbColorArr[i10] = null;
        }
        if (this.hasChat) {
            // length2 - 5 is the "中心装饰图案" row, whose check mark follows hasChat.
            zArr3[length2 - 5] = true;
        }
        // The three text-color rows (length2 - 4 to length2 - 2) each show the header icon in
        // their own color: red, yellow, then the bottom-name color.
        aimageArr[length2 - 4] = ScrollableList.headerIcon;
        argbColorArr[length2 - 4] = this.colorRed;
        aimageArr[length2 - 3] = ScrollableList.headerIcon;
        argbColorArr[length2 - 3] = this.colorYellow;
        aimageArr[length2 - 2] = ScrollableList.headerIcon;
        argbColorArr[length2 - 2] = this.bottomNameStyle;
        for (int i11 = 0; i11 < TT365.backgroundNames.length; i11++) {
            strArr6[i11] = TT365.backgroundNames[i11];
        }
        int length3 = TT365.backgroundNames.length;
        strArr6[length3] = "自定义背景";
        int i12 = length3 + 1;
        strArr6[i12] = "背景亮度调整";
        int i13 = i12 + 1;
        strArr6[i13] = "中心装饰图案";
        int i14 = i13 + 1;
        strArr6[i14] = "文字颜色1";
        int i15 = i14 + 1;
        strArr6[i15] = "文字颜色2";
        int i16 = i15 + 1;
        strArr6[i16] = "文字颜色3";
        strArr6[i16 + 1] = "    取消";
        this.chatPanel.labels = strArr6;
        this.chatPanel.itemIcons = aimageArr;
        this.chatPanel.itemColors = argbColorArr;
        this.chatPanel.checked = zArr3;
        if (this.currentFileName != null) {
            // A custom file highlights the "自定义背景" row, which sits right after the backgrounds.
            this.chatPanel.hoverRow = TT365.backgroundNames.length;
        } else {
            this.chatPanel.hoverRow = this.backgroundIndex;
        }
        // backgroundIndex is -1 when no background has been chosen, so the highlight falls back to
        // the first row.
        if (this.chatPanel.hoverRow < 0) {
            this.chatPanel.hoverRow = 0;
        }
        this.chatPanel.listener = this;
        this.chatPanel.dragging = false;
        this.actionMenu = new ScrollableList(1, ChatLayout.lineHeight, 0);
        this.actionMenu.labels = new String[5];
        this.actionMenu.labels[0] = "加为TT好友";
        this.actionMenu.labels[1] = "看资料";
        this.actionMenu.labels[2] = "看相册";
        this.actionMenu.labels[3] = "看微博";
        this.actionMenu.labels[4] = "头像动画";
        this.actionMenu.checked = new boolean[5];
        for (int i17 = 0; i17 < this.actionMenu.checked.length; i17++) {
            this.actionMenu.checked[i17] = false;
        }
        // Row 4, "头像动画", is checked whenever the stored flag is positive.
        if (this.avatarAnimFlag > 0) {
            this.actionMenu.checked[4] = true;
        }
        this.actionMenu.hoverRow = -1;
        this.actionMenu.listener = this;
        this.actionMenu.dragging = false;
    }

    /**
     * Reads the three settings and returns 1 on success or 0 if the preferences could not be read.
     * Defaults are chat on, sound on and full screen off.
     */
    private int loadSettings() {
        int i = 1;
        try {
            SharedPreferences sharedPreferences = TT365.instance.getSharedPreferences("DB_Set", 0);
            this.acceptChat = sharedPreferences.getBoolean("DB_Set_HasChat", true);
            this.soundEnabled = sharedPreferences.getBoolean("DB_Set_HasSound", true);
            this.fullScreenMode = sharedPreferences.getBoolean("DB_Set_FullScreenMode", false);
        } catch (Throwable th) {
            th.printStackTrace();
            i = 0;
        }
        // The saved copies are set even after a failure, so saveSettings writes nothing until one
        // of the three values changes.
        this.savedHasChat = this.acceptChat;
        this.savedHasSound = this.soundEnabled;
        this.savedFullScreen = this.fullScreenMode;
        return i;
    }

    /**
     * Writes only when one of the three settings differs from its saved copy. commit() is
     * synchronous.
     */
    private void saveSettings() {
        if ((this.savedHasChat == this.acceptChat && this.savedHasSound == this.soundEnabled && this.savedFullScreen == this.fullScreenMode) ? false : true) {
            try {
                SharedPreferences.Editor edit = TT365.instance.getSharedPreferences("DB_Set", 0).edit();
                edit.putBoolean("DB_Set_HasChat", this.acceptChat);
                edit.putBoolean("DB_Set_HasSound", this.soundEnabled);
                edit.putBoolean("DB_Set_FullScreenMode", this.fullScreenMode);
                edit.commit();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // The saved copies are updated even if the write threw, so a failed write is not
            // retried until a value changes again.
            this.savedHasChat = this.acceptChat;
            this.savedHasSound = this.soundEnabled;
            this.savedFullScreen = this.fullScreenMode;
        }
    }

    /**
     * Rebuilds the score board with one row per played round plus a total row. Column i + 1 shows
     * seat (activeSeat + i) % 3, labelled 下, 右, 左 in that order; with activeSeat 2 the columns
     * show seats 2, 0 and 1.
     */
    private void refreshScoreBoard() {
        String[] strArr = {"下", "右", "左"};
        this.dialogView.titles[0] = "序号";
        for (int i = 0; i < 3; i++) {
            this.dialogView.titles[i + 1] = this.players[(this.activeSeat + i) % 3].title + "(" + strArr[i] + ")";
        }
        RowTable rowTable = new RowTable();
        int i2;
        // The round count is read once under the lock; each row is then copied in its own locked
        // block.
        synchronized (this) {
            i2 = this.moveCount + 1;
        }
        for (int i3 = 0; i3 < i2; i3++) {
            String[] strArr2 = new String[4];
            strArr2[0] = "" + (i3 + 1);
            synchronized (this) {
                for (int i4 = 0; i4 < 3; i4++) {
                    strArr2[i4 + 1] = "" + this.dealtCards[i3][(this.activeSeat + i4) % 3];
                }
            }
            rowTable.addRow(strArr2);
        }
        // The last row shows the running totals from playedSums, in the same seat order as the
        // headers.
        String[] strArr3 = new String[4];
        strArr3[0] = "总计";
        synchronized (this) {
            for (int i5 = 0; i5 < 3; i5++) {
                strArr3[i5 + 1] = "" + this.playedSums[(this.activeSeat + i5) % 3];
            }
        }
        rowTable.addRow(strArr3);
        rowTable.resetOrder();
        this.dialogView.tableData = rowTable;
        this.dialogView.clampScroll();
        this.hasMenuOpen = true;
        ListItem selectedPanel = TT365View.getSelectedPanel();
        // The panel mark is refreshed only when this table's item is the selected panel.
        if (selectedPanel != null && selectedPanel == this.selectedItem) {
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    /**
     * Sizes and places the score dialog from the screen metrics. Needs handView and dialogView to
     * be set.
     */
    private void layoutScoreBoard() {
        this.dialogView.paintIndex = ChatLayout.lowIndex3;
        this.dialogView.textPaintIndex = ChatLayout.lowIndex4;
        this.dialogView.headerHeight = ChatLayout.lineHeights[this.handView.paintIndex] + 10;
        Frame rect2 = new Frame();
        rect2.left = 2;
        rect2.width = ChatLayout.screenWidth - 4;
        // Half the area below the title bar, minus menuTimeout (42 at start). With a 480 screen
        // and a 40 title bar: 220 - 42 = 178.
        rect2.height = ((ChatLayout.screenHeight - TT365.titleBarHeight) / 2) - this.menuTimeout;
        // Centers the box within the canvas below the title bar, leaving menuTimeout free. With
        // canvasHeight 480: 40 + (480 - 40 - 178 - 42) / 2 = 150.
        rect2.top = TT365.titleBarHeight + ((((ChatLayout.canvasHeight - TT365.titleBarHeight) - rect2.height) - this.menuTimeout) / 2);
        // Column weights 1:2:2:2 over a total of 7; the first column is the round number.
        int[] iArr = {1, 2, 2, 2};
        int i = 0;
        for (int i2 : iArr) {
            i += i2;
        }
        int[] iArr2 = new int[4];
        // Two pixels of the width are kept back from the columns.
        int i3 = rect2.width - 2;
        int i4 = 0;
        for (int i5 = 0; i5 < iArr2.length; i5++) {
            // Integer division rounds down. With 314 usable pixels the shares are 44, 89, 89 and
            // 89, a total of 311.
            iArr2[i5] = (iArr[i5] * i3) / i;
            i4 += iArr2[i5];
        }
        if (i4 < i3) {
            // The pixels lost to rounding go to the second column, so in the example above it gets
            // 92.
            iArr2[1] = iArr2[1] + (i3 - i4);
        }
        Paint paint = ChatLayout.paints[this.dialogView.paintIndex];
        int measureText = ((int) paint.measureText("我我")) + 1;
        int measureText2 = ((int) paint.measureText("我我我")) + 1;
        // Each column is widened to fit at least two wide characters plus 7 pixels, or three for
        // weights above 3. With weights of at most 3, every column uses the two-character minimum.
        // Widening can push the total past the dialog width.
        for (int i6 = 0; i6 < iArr.length; i6++) {
            if (iArr[i6] > 3) {
                if (iArr2[i6] < measureText2 + 7) {
                    iArr2[i6] = measureText2 + 7;
                }
            } else if (iArr2[i6] < measureText + 7) {
                iArr2[i6] = measureText + 7;
            }
        }
        this.dialogView.columnWidths = new IntArraySum(iArr2);
        this.dialogView.bounds = rect2;
    }
}

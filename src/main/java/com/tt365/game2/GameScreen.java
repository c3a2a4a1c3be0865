/*
 * Runs one Go table screen. It keeps the stones in byte grids, applies move packets, finds
 * captures and ko, counts points, tracks both clocks, draws the board with the player panels and
 * the chat, and sends each touch press, move and release to whichever overlay, menu, divider or
 * board point is on top. Move packets come from queueEvent or from replay stepping. The worker
 * thread in run drains eventQueue into handleMove and ticks the clocks about every 333 ms, sharing
 * state with the UI thread under synchronized(this). Counting moves through dianStage 0 to 3 via
 * advanceDian, sendDM, onCountReceived and finishDian. Settings are kept in SharedPreferences and
 * in small files under TT365.dataDir/go.
 */
package com.tt365.game2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import com.tt365.BaseView;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.Button;
import com.tt365.CellView;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.FileCacheItem;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.IntArraySum;
import com.tt365.ListItem;
import com.tt365.MessageListener;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.PendingItem;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.RoundButton;
import com.tt365.RowTable;
import com.tt365.SaveData;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.album.PhotoAlbumView;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.capture.FrameInfo;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.editor.FileCallback;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.Frame;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.ImageException;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Position;
import com.tt365.util.TimeFormat;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

public final class GameScreen extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable, Resettable {
	
	public static String[] paymentOptions = {"1元包玩1天", "5元包玩10天", "10元包玩30天"};
	/**
	 * Labels of the game menu. onItemClick picks the action by label text, but other code works by
	 * position. showMenu rewrites entry 4 in place (请求点目 or 完成点目) and sets the check marks at 9
	 * (接受聊天) and 10 (开声音). The first six entries are enabled from achievements 0 to 5. Reordering
	 * the array breaks those links. The array is static, so the in-place write reaches every
	 * screen that uses it.
	 */
	public static String[] fullMenuItems = {"悔棋", "提和", "认负", "手数", "请求点目", "保存棋谱", "查看", "聊天", "旁观者", "接受聊天", "开声音", "背景", "设置", "半屏模式", "帮助", "取消", "离去"};
	/**
	 * Menu labels used when compactMode is on. showMenu checks position 6 (接受聊天), position 7 (开声音)
	 * and always position 10 (半屏模式). Index 4 is rewritten in place, as in fullMenuItems.
	 */
	public static String[] shortMenuItems = { "悔棋", "提和", "认负", "手数", "请求点目", "保存棋谱", "接受聊天", "开声音", "背景", "设置",  "半屏模式", "帮助", "取消", "离去" };
	public int originX;
	public int originY;
	public int areaWidth;
	public byte sideFlag;
	public int areaHeight;
	private byte[][] previousGrid;
	/**
	 * Scratch copy of board that scanGroups refills before each scan. 0 is empty and 1 and 2 are
	 * stones. 3 marks stones already visited by countLiberties, and 4 marks stones settled by a
	 * markGroup flood.
	 */
	private byte[][] boardGrid;
	public int boardSpan;
	public short[][] moveMarks;
	public byte[][] stoneGrid;
	public byte[][] markGrid;
	/**
	 * Server link used to send every packet. The two-argument constructor leaves it null.
	 * handleMove checks for null before reading soundOn, but the send paths call it directly.
	 */
	public AppContext connection = null;
	public int cellPitch = 22;
	public int margin = 10;
	public int scrollX = 0;
	public int scrollY = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	public int lastX = 0;
	public int lastY = 0;
	public int boardSize = 19;
	public int moveCount = 0;
	private int markedX = -1;
	private int markedY = -1;
	private int markedCount = 0;
	public ArrayList moveList = null;
	public ArrayList branchList = null;
	public boolean replaying = false;
	public int stepIndex = 0;
	public int selectedStep = -1;
	public int[] captures = new int[2];
	public byte gameKind = 4;
	public byte currentColor = 0;
	public byte myColor = 0;
	public byte resultCode = 0;
	private int hoverX = -1;
	private int hoverY = -1;
	private int hoverColor = -1;
	boolean moved = false;
	boolean[] ready = new boolean[2];
	public boolean waiting = false;
	public boolean gameOver = false;
	public ArrayList chatLines = new ArrayList<>();
	public byte pendingRequest = -1;
	/** Set when the next or previous player has left the table (TableOver), cleared when that player is back */
	public boolean nextAway = false, prevAway = false;
	/** Byte 4 of the proposed time rules (71), sent back with the answer to them */
	public byte timeMode = 0;
	public boolean showCoords = true;
	public Thread worker = null;
	public boolean running = false;
	public boolean paused = false;
	public int lastRow = -1;
	public int lastCol = -1;
	public Book[] players = new Book[2];
	public short[] playerTimes = new short[2];
	int[] timeLeft = new int[2];
	int[] byoyomiLeft = new int[2];
	int[] byoyomiCount = new int[2];
	int[] stepTime = new int[2];
	int[] totalTime = new int[2];
	int[] timeoutCount = new int[2];
	int[] scores = new int[2];
	public int touchX = -1;
	public int touchY = -1;
	boolean touching = false;
	byte touchState = 0;
	int dragX = 0;
	int dragY = 0;
	boolean dragActive = false;
	boolean longPressed = false;
	int[] nameWidths = new int[2];
	int[] nameHeights = new int[2];
	int frameCount = 0;
	long lastTick = 0L;
	boolean needRepaint = false;
	boolean layoutDone = false;
	boolean menuShown = false;
	CellView dialog = null;
	CellView[] infoSprite = new CellView[1];
	MoveType dialog2 = null;
	int menuIndex = -1;
	boolean[] achievements = new boolean[6];
	long lastClick = 0L;
	/**
	 * The game menu list, also stored as clockMenu. showMenu rebuilds its labels and check marks
	 * before each showing, and its dragging flag means it is open.
	 */
	public ScrollableList clock = null;
	/**
	 * Touch boxes of the two avatar cards, one per side index. drawScene writes them each frame,
	 * and setSize, setScroll and showMenuPanel read them, so they hold valid values only after a
	 * draw.
	 */
	public HitBox[] cardBounds = new HitBox[2];
	public int frameDelay = 60;
	public int pieceWidth = -1;
	public int pieceHeight = -1;
	/**
	 * Stone sprite sheet holding two cell-sized images side by side. drawShadow shows one half of
	 * it through a one-cell clip, and halfSize is half of its width.
	 */
	public BitmapHolder backgroundImage = null;
	public int halfSize = 0;
	public boolean musicOn = true;
	public boolean sfxOn = true;
	public MoveRecord blackRecord = null;
	public MoveRecord whiteRecord = null;
	public boolean halfScreen = false;
	public Frame boardBounds = new Frame();
	public Frame menuBounds = new Frame();
	public Frame infoBounds = new Frame();
	public Frame chatBounds = new Frame();
	public Frame toolBounds = new Frame();
	public Frame statusBounds = new Frame();
	public boolean landscape = false;
	public boolean fullScreen = false;
	public Frame topBounds = new Frame();
	public Frame bottomBounds = new Frame();
	public int pressedIndex = -1;
	public Frame playerBounds = new Frame();
	public int selectedIndex = -1;
	public int scrollOffset = 0;
	public int scrollMax = 0;
	public GridTable boardView = null;
	/**
	 * When true, draw calls layoutPanels (and layoutBoard for autoMenuB) on every frame. Those
	 * methods do real work only while chatLayoutPending or boardLayoutPending is set, so setting a
	 * pending flag is what forces a new layout.
	 */
	public boolean autoMenuA = true;
	public boolean autoMenuB = true;
	public byte blackCaptured = 0;
	public byte whiteCaptured = 0;
	public int minZoom = 2;
	public int maxZoom = 3;
	public int zoomLevel = 1;
	public int pageIndex = 1;
	public int pageCount = 1;
	public int requestCount = 0;
	public boolean observing = false;
	public short initialState = 0;
	public boolean hasChat = true;
	public boolean hasSound = true;
	public boolean showNames = true;
	public boolean showClock = true;
	public boolean showMoves = true;
	public int backgroundIndex = 1;
	public String backgroundFile = null;
	public BitmapHolder customBackground = null;
	public boolean acceptChat = true;
	public int brightness = 0;
	public int contrast = 0;
	public ScrollableList buttonA = null;
	public BrightnessPopup colorPicker = null;
	public ScrollableList aboutButton = null;
	public ScrollableList boardPanel = null;
	public int selectedPlayer = -1;
	public boolean menuOpen = false;
	public boolean chatOpen = false;
	public boolean observersOpen = false;
	/**
	 * Colour of the grid lines. Its ARGB value is stored in bytes 2 to 5 of go/stores/ints.tt and
	 * read back by the constructor.
	 */
	public ArgbColor boardStyle = new ArgbColor(-16777216, false);
	public BitmapHolder background = null;
	/**
	 * Settings overlay. While its paused flag is set it receives every press, move and release,
	 * and draw paints only this overlay.
	 */
	public com.tt365.chess.GameScreen overlay = null;
	public int promptIndex = -1;
	public AlertDialog alertDialog = null;
	public byte requestType = 0;
	public byte responseType = 0;
	public short requestId = 0;
	public String lastMessage = null;
	public MoveType notice = null;
	public boolean noticeShown = false;
	public int chatX = 0;
	public int chatY = 0;
	public int chatWidth = 0;
	public int chatHeight = 0;
	public int chatScroll = 0;
	public boolean chatDirty = false;
	public boolean inputOpen = false;
	public boolean keyboardShown = false;
	public ArgbColor textColor1 = new ArgbColor(-16711681, false);
	public ArgbColor textColor2 = new ArgbColor(-256, false);
	public ArgbColor textColor3 = new ArgbColor(-65281, false);
	public ArgbColor textColor4 = new ArgbColor(-1, false);
	public long lastSaveTime = 0L;
	public boolean saving = false;
	public boolean autoSave = true;
	public boolean loaded = false;
	public Frame messageBounds = new Frame();
	public ScrollableList observerMenu = null;
	public ScrollableList chatMenu = null;
	public TabBar tabBar = null;
	public short boardZoom = 1;
	public short boardZoomTarget = 1;
	public RoundButton leftButton = null;
	public RoundButton minusButton = null;
	public double scale = 1.0;
	public int panX = 0;
	public int panY = 0;
	public boolean zooming = false;
	public boolean panning = false;
	public int pinchStart = 0;
	public int pinchCurrent = 0;
	public long zoomTime = 0L;
	public boolean compactMode2 = false;
	public boolean firstDraw = true;
	public CellView[] buttons = new CellView[6];
	public int pressedButton = -1;
	public int recordIndex = 0;
	public int recordCount = 0;
	/**
	 * Move packets waiting for the worker thread. queueEvent appends and wakes the worker. run
	 * takes packets from the front and passes each to handleMove, so moves are applied in the
	 * order they arrived.
	 */
	public Vector eventQueue = new Vector<>();
	public int timerTicks = 0;
	public Timer timer = null;
	/**
	 * Byte 6 of ints.tt. A non-zero value turns on avatar animation: drawScene then activates
	 * pooled Pieces for avatars that have valid cursors. The 头像动画 check mark in the player menu
	 * follows this value.
	 */
	public byte handicapStones = 0;
	public Frame hintBounds = new Frame();

    private byte[][] board; // 提子检测用的棋盘副本
    /**
     * Move number of the stone at each point. handleMove sets it, and drawBoard2 prints it on
     * stones when highlightIndex is 1 or 2.
     */
    public short[][] captureCounts;
    /**
     * Counting copy of board made by loadInitialBoard. A stone marked dead holds its colour plus
     * 4, so 5 or 6. setScroll toggles that mark, and clearMarks empties marked stones before
     * scoring.
     */
    public byte[][] cardFlags;
    public int cellSize = 22;
    private int groupSize = 0;
    /**
     * Counting stage. 0 is normal play, 1 means counting was requested, 2 is marking dead stones,
     * and 3 means this side's count was sent. Board taps are refused in stages 1 and 3, and in
     * stage 2 when it is the other side's turn.
     */
    public int dianStage = 0;
    /**
     * Side allowed to act while counting. In stage 2 a tap is accepted only when it equals
     * currentPlayer. It is -1 once counting has ended.
     */
    public int currentTurn = -1;
    /**
     * This client's side, 0 or 1. When it is 0, the board is drawn and hit-tested turned by 180
     * degrees. Its stones on the board have the value currentPlayer + 1.
     */
    public byte currentPlayer = 0;
    /**
     * Per-side ready flags set by onSideReady. showResult and endGame clear them, and so does
     * sending a move.
     */
    boolean[] chainReady = new boolean[2];
    public boolean finished = false;
    public boolean active = true;
    public com.tt365.util.Frame boardRect = new com.tt365.util.Frame();
    /**
     * Live value and its saved copy. saveSettings writes the preferences only when a live value
     * differs from its copy: maxQp and savedMaxQp, hasChat and optionD, hasSound and optionE,
     * compactMode and flagI, flagK and flagL.
     */
    public int maxQp = 1;
    public int savedMaxQp = 1;
    public boolean optionD;
    public boolean optionE;
    public int filterMode;
    public int filterAmount;
    public boolean flagD;
    public boolean compactMode;
    public boolean flagI;
    public boolean flagK;
    public boolean flagL;
	public int boardX;
	public int coordFontSize;
	public int boardY;
	public int boardWidth;
	private byte[][] initialBoard;
	public int boardHeight;
	public short[][] moveOrder;
	public byte[][] territory;
	public int offsetX = 0;
	public int offsetY = 0;
	public int baseOffsetX = 0;
	public int baseOffsetY = 0;
	public int numberFontSize = 0;
	public int step = 0;
	public boolean marking = false;
	public int state = 0;
	/**
	 * Outcome that countScore picks from stoneCounts[1]: 2, 1 or 0.
	 */
	public byte result = 4;
	boolean ended = false;
	public boolean counting = false;
	public byte turn = -1;
	public boolean canMove = true;
	public boolean undoRequested = false;
	public boolean drawRequested = false;
	public byte lastColor = -1;
	public byte nextColor = -1;
	int[] baseTime = new int[2];
	int[] periodLength = new int[2];
	int[] remainingTime = new int[2];
	int[] extraPeriods = new int[2];
	int[] extraSeconds = new int[2];
	int[] remainingPeriods = new int[2];
	int[] usedPeriods = new int[2];
	boolean timerRunning = false;
	int requestStep = 0;
	boolean requestSent = false;
	boolean requestReceived = false;
	int[] undoCounts = new int[2];
	int[] passCounts = new int[2];
	public short[] elapsed = new short[2];
	long startTime = 0L;
	boolean timeWarned = false;
	boolean resigned = false;
	boolean agreed = false;
	Book book = null;
	boolean[] panelShown = new boolean[6];
	public RoundButton menuButton = null;
	public FrameCursor[] cursors = new FrameCursor[2];
	public int avatarSize = 60;
	public boolean soundOff = false;
	public Frame blackClockRect = new Frame();
	public Frame whiteClockRect = new Frame();
	public Frame buttonRect = new Frame();
	public Frame tableRect = new Frame();
	public Frame chatRect = new Frame();
	public boolean portrait = false;
	public Frame boardDivider = new Frame();
	public Frame sideDivider = new Frame();
	public int dragMode = -1;
	public Frame dragRect = new Frame();
	public int dragIcon = -1;
	public GridTable table = null;
	public boolean chatLayoutPending = true;
	public boolean boardLayoutPending = true;
	public byte headerMode = 0;
	public int clockFontSize = 2;
	public int nameFontSize = 3;
	public short roomId = 0;
	public boolean idle;
	public boolean timeLow;
	public boolean idleSent;
	public RoundButton optionButton;
	public RoundButton brightnessToggle;
	public RoundButton chatButton;
	public RoundButton settingsButton;
	public boolean splitLayout;
	public ChatInputEditor chatHistory;
	public Frame chatDivider = new Frame();
	public InputToolbar inputToolbar;
	public ChatInputEditor chatInput;
	public StyleBar styleBar;
	public RoundButton activePopup;
	public RoundButton activeMenu;
    public int boardPadding = 10;
    /**
     * How stones are labelled. 0 draws a red cross on the last move, 1 puts move numbers on every
     * stone, and 2 numbers only the last move. The 手数 menu entry cycles it forward and replay
     * button 4 cycles it backward.
     */
    public int highlightIndex = 0;
    /**
     * One MoveRecord per applied move, including the stones it captured. rollbackTo and
     * saveRecord(int) read it. initBoard and resetClocks replace it with a new list.
     */
    public ArrayList moveHistory = null;
    /**
     * Captured points collected by markGroup(x, y) during one scanGroups call. handleMove sets it
     * to null before each scan and reads it right after.
     */
    public ArrayList capturedStones = null;

    /**
     * Scores in tenths of a point. Index 0 counts board value 1 and index 1 counts value 2.
     * countScore sets them, or a received count packet does.
     */
    public int[] stoneCounts = new int[2];
    /**
     * Side that moved first. Even move indices belong to it, which sendUndo and rollbackTo rely
     * on. Its stones have the value firstPlayer + 1.
     */
    public byte firstPlayer = 0;
    /**
     * Point of the last move, -1 when there is none. It drives the red marker, the last-move
     * number and isKoMove.
     */
    private int lastRow2 = -1, lastCol2 = -1;
    private int anchorIndex = -1;
    /**
     * Side to move, or -1 while no move is expected: after this side sends a move, after a timeout
     * and after the round ends. lastActive keeps the expected mover, so handleMove can drop a move
     * from the wrong side.
     */
    public byte activePlayer = -1;
    public byte lastActive = -1;
    public int boardPixelWidth;
    public int boardPixelHeight;
    /**
     * Clock arrays indexed by side. groupSizes[0] and groupSizes[1] hold the move counts of the
     * main and the second time setting. bidTotals is each side's current allowance in ms.
     * groupLimits minus groupLengths is the number of moves shown as remaining.
     */
    int[] groupSizes = new int[2];
    int[] bidTotals = new int[2];
    int[] groupLimits = new int[2];
    int[] groupLengths = new int[2];
    /**
     * Moves made in the current period, by this side (chainLength) or by the other side
     * (chainLength2). It is sent with each move. In run it decides whether an overrun switches to
     * the second setting or ends the game.
     */
    int chainLength = 0;
    int chainLength2 = 0;
    /**
     * Set once this side (busyLoading) or the other side (busySaving) has switched to the second
     * time setting.
     */
    boolean busyLoading = false;
    boolean busySaving = false;
    /**
     * Milliseconds each side has used in its current period. run adds the passing time to the
     * mover's entry, and lastSums holds the value sent with the next move.
     */
    int[] elapsedMs = new int[2];
    int[] lastSums = new int[2];
    long lastMoveTime = 0;
    public Frame cursorRect = new Frame();
    public int dragIndex = -1;
    public int counterA = 0;
    public int counterB = 0;
    public ChatInputEditor analysisState;
    public int boardOriginX;
    public int boardOriginY;
    /**
     * Same Frame object as chatDivider, so changing one changes the other. Several fields below
     * share Frames the same way. buttonArea, sideRect and bottomArea are buttonRect. tableArea and
     * infoRect are tableRect. sideArea and boardArea are chatRect. dividerA, dragStart and
     * firstSplitter are boardDivider. dividerB, bottomBarRect and secondSplitter are sideDivider.
     * chatSplitter is chatDivider.
     */
    public Frame centerRect = chatDivider;
    public InputToolbar toolbar;
    public ChatInputEditor boardC;
    public StyleBar boardLayout; //when set, moves are not recorded into the history
    public ScrollableList hintLabel;
    public ScrollableList levelSelectPanel;
    public TabBar effect;
    public boolean asyncBusy;
    public SavedGame playback;
    public int countA, countB; // number of moves in the playback, current playback position
    /**
     * Reusable avatar animation Pieces. obtainFrame hands them out in cardViewCount order, and all
     * are deactivated at the start of draw.
     */
    public ViewPool framePool;
	public boolean playing = false;
	int[] playerStats = new int[2];
	boolean aiThinking = false;

	/** 各玩家的头像 */
	public FrameCursor[] avatars = new FrameCursor[2];

	public int cardSize = 60;
	public int hitIndex = -1;

	public Frame leftFrame = new Frame();
	public Frame rightFrame = new Frame();

	/** 1: 信息显示在棋盘上下, 2: 信息竖排在棋盘右侧 */
	public byte cursorMode = 0;
	/** 1: 显示头像与比分 */
	public byte cursorType = 0;

	public int labelWidth = 2;
	public int largeTextSize = 3;
	public BitmapHolder backgroundImage2;
	public boolean backgroundDirty;

	public boolean backgroundLoaded;

	/**
	 * Number of pooled Pieces used in the current frame. draw resets it to 0 and restarts the
	 * one-shot timer when it ends above zero.
	 */
	public int cardViewCount;

	// 数点阶段的格子状态：1、2为棋子，3、4为白、黑方块标记
	public byte[][] board2;
	public int displayMode = 0;
	public int moveNumber = 0;
	public ArrayList blockedNames = new ArrayList<>();
	/**
	 * Worker thread running run(). draw starts a new one when this is null, and run sets it back
	 * to null when it exits.
	 */
	public Thread timerThread = null;
	public int activePlayer2 = -1;
	public SavedGame panelView = null;
	public ListItem currentBoardInfo;
	public ScrollableList optionMenu;
	public MatchScreen banner;
	public ChatInputPanel chatOverlay;
	public ContactListView friendList;
	public ProfileEditor aboutScreen;
	public WeiboPage chatPanel;
	public PhotoAlbumView emojiPanel;
	public ChatInputEditor replyEditor;
	public Button clockState;
	public long dragStartTime;
	// Timer和TimerTask实例
	public Timer gameTimer;
	/**
	 * One-shot timer task scheduled by startTimer. draw cancels the Timer and clears both fields,
	 * which lets startTimer schedule again.
	 */
	public TimeoutTask gameTimerTask;
	public byte avatarAnimation;
   public boolean finished2 = false;
   public byte pieceSpacing = 4;
   public byte mode2 = 0;
   boolean isAnalyzing = false;
   public byte lastMove = -1;
   int[] blackScores = new int[2];
   int[] levelCount = new int[2];
   int[] bidAmounts = new int[2];
   public FileCacheItem recordItem = null;
   public AlertDialog confirmDialog;
   public byte requestSide;
   public short requestArg;
	CellView actionButton = null;
	CellView[] panelButtons = new CellView[1];
	int pressedPanelButton = -1;
	boolean[] roundFlags = new boolean[6];
	public ScrollableList clockMenu = null;
	public Frame buttonArea = buttonRect;
	public Frame tableArea = tableRect;
	public Frame sideArea = chatRect;
	public boolean isHorizontal = false;
	public Frame dividerA = boardDivider;
	public Frame dividerB = sideDivider;
	public int dragAxis = -1;
	public boolean needsLayout = true;
	public boolean needsRedraw = true;
	public BrightnessPopup scrollBar;
	public ScrollableList buttonB;
	public boolean pressConsumed;
	public int panelMenuIdx;
	public boolean resumeOnTap;
	public ChatInputEditor chatEditor;
	public ChatInputEditor chatEditor2;
	public ScrollableList upperMenu;
	public ScrollableList lowerMenu;
	public Button tipButton;
	public RoundButton backButton;
	public boolean dragConfirmed;
	public int dragStartX;
	public int dragStartY;
	public Frame viewBounds = new Frame();
	public short[][] cellValues;
	public byte[][] cellFlags;
	public int stateCode = 0;
	public int subState = 0;
	public int selectedCell = 0;
	boolean[] seatFlags = new boolean[2];
	boolean flagA = false;
	boolean flagB = false;
	public int contextIndex;
    public int count = 0;
    /**
     * run checks this at the top of each loop; cancelWorker sets it.
     */
    public boolean stopRequested = false;
    public ImageInfo fontPrimary = null;
	public ImageInfo boardSource = null;
	public Frame bottomArea = buttonRect;
	public Frame boardArea = chatRect;
	
	public Frame dragStart = boardDivider;
	public Frame bottomBarRect = sideDivider;
    public int chatState;

	public byte timeDialogMode;

	public byte[][] markBoard;

	/** Board of the counting result sent by the other side */
	public byte[][] countBoard;

	public int viewX = 0;

	public int viewY = 0;

	public boolean countReceived = false;

	public int status = 0;

	public byte handicapMode = 0;




	int[] timeLimits = new int[2];

	int[] moveLimits = new int[2];

	public int focusRow = -1;

	public int focusCol = -1;

	boolean[] stateFlags = new boolean[6];

	public Frame sideRect = buttonRect;

	public Frame infoRect = tableRect;

	public boolean panelsShown = false;

	public boolean verticalLayout = false;

	public Frame firstSplitter = boardDivider;

	public Frame secondSplitter = sideDivider;

	public boolean layoutChanged = true;


	public ScrollableList backgroundList;

	public BrightnessPopup brightnessPopup;

	public ScrollableList settingsList;

	public ScrollableList moreList;

	public boolean backgroundApplied;





	public boolean pendingReset;


	long avatarTime;





	public Frame chatSplitter = chatDivider;



	public ScrollableList firstMenu;

	public ScrollableList secondMenu;

	public ChatInputEditor inputEditor;


	public boolean touchActive;

	public boolean dragStarted;

	public int touchStartX;

	public int touchStartY;

	public long touchStartTime;

	public boolean inputLocked;

	public int lockId;
    public int stepCount = 0;
    boolean[] sideFlags = new boolean[2];
    int historyIndex = 0;
    public int pressedCard = -1;
    public int selectedCard = -1;
    public ImageInfo pieceSource = null;
    public boolean layoutDirty = true;
    public ScrollableList menuList;
    public ScrollableList optionList;
    public ChatInputEditor editorSession;
    public ScrollableList actionList;
    public boolean swallowRelease;
    public String subjectText;
    public boolean timeoutPending;
    public ChatInputEditor styleEditor;
    public ScrollableList fontList;
    /**
     * Board zoom factor. The minus button divides it by 1.25 and the plus button multiplies it by
     * 1.25.
     */
    public double cellScale;
    public int activePointer;
	public boolean dirty = false;
	public Frame opponentClockRect = new Frame();
	public Frame ownClockRect = new Frame();
	public Frame clockArea = new Frame();
	public byte clockClipMode = 0;
	public int clockFont = 3;
	public ScrollableList contextMenu;
	public ScrollableList optionsMenu;
	public boolean backgroundReady;
	public ChatLayout chatLayout;
	/**
	 * Sequence number sent with each chat message. onSend advances it and wraps from 32767 back to
	 * 1.
	 */
	public short messageSeq;
	/**
	 * False while run is applying queued packets, true once the queue is empty again.
	 */
	public boolean queueIdle;

	/**
	 * Runs the two-argument constructor first, so everything done there sees connection as null.
	 * The link is stored only afterwards.
	 */
	public GameScreen(AppContext connection, short an_int, boolean compact) {
		this(an_int, false);
		this.connection = connection;
	}

	/**
	 * The order of construction matters. Preferences and the saved theme are read before the menus
	 * and layout are built from them. The stone sheet must exist before halfSize is taken from it.
	 * The menu lists are built after resetGame. compact selects the replay form, which has six
	 * navigation buttons instead of the start button and the zoom buttons.
	 */
	public GameScreen(short an_int, boolean compact) {
		int i;
		
		this.initialState = an_int;
		this.compactMode2 = compact;
		for (i = 0; i < this.players.length; i++) {
			this.players[i] = new Book();
		}
		// Fills hasChat, hasSound, compactMode and flagK before the menus and layout below use
		// them.
		this.loadSettings();

		this.backgroundImage = loadPieceSet();
		this.halfSize = this.backgroundImage.width/2;
		this.background = loadBoardSet();
		// colorPicker is still null here, so loadGame skips its colorPicker updates and only sets
		// the colours, the filter and the background choice.
		this.loadGame();
		
		// Reads go/stores/ints.tt as saveIntSettings writes it. Byte 0 is music, byte 1 is
		// effects, bytes 2 to 5 are the grid colour, and byte 6 (if present) is handicapStones. At
		// most 100 bytes are read and a file under 6 bytes is ignored. Any error keeps the
		// defaults.
		try {
			File goDir = new File(TT365.dataDir, "go");
			if (goDir.exists()) {
				File storesDir = new File(goDir, "stores");
				if (storesDir.exists()) {
					File intsFile = new File(storesDir, "ints.tt");
					if (intsFile.exists()) {
						int size = (int) intsFile.length();
						if (size > 100)
							size = 100;
						if (size >= 6) {
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(intsFile);
								byte[] buf = new byte[size];
								// One read call; if it returns fewer bytes, the end of buf stays
								// zero.
								fis.read(buf);

								if (buf[0] == 1)
									musicOn = true;
								else
									musicOn = false;
								if (buf[1] == 1)
									sfxOn = true;
								else
									sfxOn = false;
								int sb = ByteCodec.decodeInt(buf, 2);
								boardStyle = new ArgbColor(sb, false);

								if (buf.length > 6)
									this.handicapStones = buf[6];

							} catch (Throwable err) {
							}
							FileUtil.syncAndClose(fis);
						}
					}
				}
			}
		} catch (Throwable err) {
		}

		if (!this.compactMode2) {
			// One CellView stored under two names. It stays hidden until showResult makes it
			// visible. setScroll hides it and sends a wait notice when a press on it is released
			// on it.
			this.actionButton = this.dialog = new CellView("开始", 0);
			this.dialog.paintSlot = ChatLayout.lowIndex1;
			this.dialog.visible = false;

			// The + and - zoom buttons, each stored under two names. Failures while loading their
			// images are ignored.
			this.settingsButton = this.leftButton = new RoundButton("+", 0);
			this.backButton = this.minusButton = new RoundButton("-", 0);
			try {
				BitmapHolder bmp0 = new BitmapHolder();
				BitmapHolder.loadFromAssets(bmp0, TT365.mainView.getResources().getAssets(), "images/addpic.png", 1);
				leftButton.setImages(bmp0, bmp0);

				BitmapHolder bmp2 = new BitmapHolder();
				BitmapHolder.loadFromAssets(bmp2, TT365.mainView.getResources().getAssets(), "images/minuspic.png", 1);
				minusButton.setImages(bmp2, bmp2);
			} catch (Throwable err) {
			}

		} else {
			// 创建按钮
			String[] pp = { "下步", "上步", "到底", "到顶", "手数", "返回" };
			for (i = 0; i < this.buttons.length; i++) {
				this.buttons[i] = new CellView(pp[i], 0);
			}
		}

		// The single 菜单 button used in compactMode. draw places it in the bottom bar, and
		// setScroll opens the game menu from it.
		String[] players = { "菜单" };
		for (i = 0; i < players.length; i++) {
			infoSprite[i] = new CellView(players[i], 0);
			infoSprite[i].paintSlot = ChatLayout.lowIndex1;
			infoSprite[i].width = ChatLayout.lineHeight * 2 + (ChatLayout.lineHeight / 4) ;
			infoSprite[i].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
		}

		this.dialog2 = new MoveType("菜单", 2);

		// Player table with four columns. The third column (积分) has column type 1 and the others
		// have 0.
		this.table = this.boardView = new GridTable(this, 0);
		this.boardView.titles = new String[] { "角色", "名字", "积分", "称号" };
		byte[] colSort = { 0, 0, 1, 0 };
		this.boardView.tableData = new RowTable();
		this.boardView.tableData.columnTypes = colSort;

		this.resetGame();

		// 创建菜单列表
		this.clockMenu = this.clock = new ScrollableList(1, ChatLayout.lineHeight, 0);
		this.clock.labels = GameScreen.fullMenuItems;
		{
			boolean[] chk = new boolean[this.clock.labels.length];
			for (i = 0; i < chk.length; i++) {
				chk[i] = false;
			}
			if (this.hasChat) {
				chk[7] = true;
			} else {
				chk[7] = false;
			}
			if (this.hasSound) {
				chk[8] = true;
			} else {
				chk[8] = false;
			}
			this.clock.checked = chk;
			this.clock.enabledItems = this.achievements;
		}
		this.clock.enabled = true;
		this.clock.listener = this;
		this.clock.dragging = false;

		if (this.autoMenuA) {
			this.layoutPanels();
		}
		if (this.autoMenuB) {
			this.layoutBoard();
		}
		
		

		// One list stored under four names. Its labels are the even numbers 2 to 100. onItemClick
		// turns row index i into (i + 1) * 2, so the chosen label is the value passed to
		// setBrightness or setContrast.
		this.contextMenu = this.optionList = this.settingsList = this.aboutButton = new ScrollableList(1, ChatLayout.lineHeight, 0);
		{
			String[] ss = new String[50];
			boolean[] bs = new boolean[ss.length];
			for (i = 1; i <= bs.length; i++) {
				ss[i - 1] = "" + i * 2;
				bs[i - 1] = false;
			}
			this.aboutButton.labels = ss;
			this.aboutButton.checked = bs;
		}
		this.aboutButton.listener = this;
		this.aboutButton.dragging = false;

		this.brightnessPopup = this.scrollBar = this.colorPicker = new BrightnessPopup(true, 0);
		this.colorPicker.listener = this;
		this.colorPicker.pressed = false;

		// Background menu: the TT365.backgroundNames entries, then seven fixed rows (custom
		// background, brightness, four text colours, cancel). With N names, row N is custom, row N
		// + 1 is brightness, rows N + 2 to N + 5 are the colours, and row N + 6 is cancel. The
		// colour rows, at length - 5 to length - 2, carry swatches. onItemClick relies on these
		// positions.
		this.menuList = this.backgroundList = this.buttonA = new ScrollableList(1, ChatLayout.lineHeight, 0);
		{
			int bgColorCount = 4;
			String[] ss = new String[7 + TT365.backgroundNames.length];
			BitmapHolder[] bitmaps = new BitmapHolder[ss.length];
			ArgbColor[] cs = new ArgbColor[ss.length];
			for (i = 0; i < bitmaps.length; i++) {
				bitmaps[i] = null;
				cs[i] = null;
			}
			bitmaps[cs.length - bgColorCount-1] = ScrollableList.headerIcon;
			cs[cs.length - bgColorCount-1] = this.textColor1;

			bitmaps[cs.length - bgColorCount] = ScrollableList.headerIcon;
			cs[cs.length - bgColorCount] = this.textColor2;

			bitmaps[cs.length - bgColorCount + 1] = ScrollableList.headerIcon;
			cs[cs.length - bgColorCount + 1] = this.textColor3;

			bitmaps[cs.length - bgColorCount + 2] = ScrollableList.headerIcon;
			cs[cs.length - bgColorCount + 2] = this.textColor4;

			for (i = 0; i < TT365.backgroundNames.length; i++) {
				ss[i] = TT365.backgroundNames[i];
			}
			ss[i] = "自定义背景";
			ss[i+1] = "背景亮度调整";
			ss[i+2] = "文字颜色1";
			ss[i+3] = "文字颜色2";
			ss[i+4] = "文字颜色3";
			ss[i+5] = "文字颜色4";
			ss[i+6] = "    取消";
			this.buttonA.labels = ss;
			this.buttonA.itemIcons = bitmaps;
			this.buttonA.itemColors = cs;
			
			// The highlighted row is the custom row when a user file is set, otherwise the
			// built-in index, and never below 0.
			if (this.backgroundFile != null) {
				this.buttonA.hoverRow = TT365.backgroundNames.length;
			} else {
				this.buttonA.hoverRow = this.backgroundIndex;
			}
			if (this.buttonA.hoverRow < 0)
				this.buttonA.hoverRow = 0;
				
			

		}
		this.buttonA.listener = this;
		this.buttonA.dragging = false;

		for (i = 0; i < cardBounds.length; i++) {
			this.cardBounds[i] = new HitBox();
		}

		// Player action menu stored under four names. Row 4 (头像动画) is checked when handicapStones
		// is non-zero.
		this.actionList = this.moreList = this.buttonB = this.boardPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
		this.boardPanel.labels = new String[5];
		this.boardPanel.labels[0] = "加为TT好友";
		this.boardPanel.labels[1] = "看资料";
		this.boardPanel.labels[2] = "看相册";
		this.boardPanel.labels[3] = "看微博";
		this.boardPanel.labels[4] = "头像动画";
		this.boardPanel.checked = new boolean[this.boardPanel.labels.length];
		for (i = 0; i < this.boardPanel.checked.length; i++) {
			this.boardPanel.checked[i] = false;
		}
		if (this.handicapStones > 0)
			this.boardPanel.checked[4] = true;
		this.boardPanel.hoverRow = -1;
		this.boardPanel.listener = this;
		this.boardPanel.dragging = false;
		
		
		this.startTimer();
	}

	// Returns 2 when the group of colour step at (x, y) touches an empty point, else 0.
	// Visited stones of the group are marked with 3 in boardGrid.
	private int countLiberties(int x, int y, int step) {
		int rs = 0;

		// An empty neighbour ends the search at once with 2.
		if (x > 0 && this.boardGrid[x - 1][y] == 0x0) {
			rs = 2;
			return rs;
		}
		if (x < this.boardSize - 1 && this.boardGrid[x + 1][y] == 0x0) {
			rs = 2;
			return rs;
		}
		if (y > 0 && this.boardGrid[x][y - 1] == 0x0) {
			rs = 2;
			return rs;
		}
		if (y < this.boardSize - 1 && this.boardGrid[x][y + 1] == 0x0) {
			rs = 2;
			return rs;
		}

		// No neighbour is empty. Each neighbour then gives 0 if it is off the board or holds 3 -
		// step (the opponent: 2 for step 1, 1 for step 2), 1 if it was already visited, or the
		// recursive result after a same-colour stone is marked 3. Only a 2 from some branch is
		// passed up. Example: a lone 1 at (0, 0) with 2s at (1, 0) and (0, 1) gets 0 from every
		// side, so its group is dead.
		int rr1, rr2, rr3, rr4;
		if (x == 0) {
			rr1 = 0;
		} else if (this.boardGrid[x - 1][y] == 0x3 - step) {
			rr1 = 0;
		} else if (this.boardGrid[x - 1][y] == 0x3) {
			rr1 = 1;
		} else if (this.boardGrid[x - 1][y] == step) {
			this.boardGrid[x - 1][y] = 0x3;
			rr1 = this.countLiberties(x - 1, y, step);
		} else {
			rr1 = 0;
		}

		if (x == this.boardSize - 1) {
			rr2 = 0;
		} else if (this.boardGrid[x + 1][y] == 0x3 - step) {
			rr2 = 0;
		} else if (this.boardGrid[x + 1][y] == 0x3) {
			rr2 = 1;
		} else if (this.boardGrid[x + 1][y] == step) {
			this.boardGrid[x + 1][y] = 0x3;
			rr2 = this.countLiberties(x + 1, y, step);
		} else {
			rr2 = 0;
		}

		if (y == 0) {
			rr3 = 0;
		} else if (this.boardGrid[x][y - 1] == 0x3 - step) {
			rr3 = 0;
		} else if (this.boardGrid[x][y - 1] == 0x3) {
			rr3 = 1;
		} else if (this.boardGrid[x][y - 1] == step) {
			this.boardGrid[x][y - 1] = 0x3;
			rr3 = this.countLiberties(x, y - 1, step);
		} else {
			rr3 = 0;
		}

		if (y == this.boardSize - 1) {
			rr4 = 0;
		} else if (this.boardGrid[x][y + 1] == 0x3 - step) {
			rr4 = 0;
		} else if (this.boardGrid[x][y + 1] == 0x3) {
			rr4 = 1;
		} else if (this.boardGrid[x][y + 1] == step) {
			this.boardGrid[x][y + 1] = 0x3;
			rr4 = this.countLiberties(x, y + 1, step);
		} else {
			rr4 = 0;
		}

		// The recursion goes as deep as the group is large; a 1 from an already visited stone
		// never makes the result 2.
		if (rr1 == 2 || rr2 == 2 || rr3 == 2 || rr4 == 2)
			rs = 2;
		return rs;
	}

    /**
     * Opens the game menu near (x, y): above the point unless preferBelow is set, centred on x, or
     * flush with the right edge in compactMode. Entry 4 reads 完成点目 only while this side is marking
     * in stage 2. The chat and sound rows get check marks. The width fits the widest label plus
     * two line heights and is at least 100.
     */
    private void showMenu(int x, int y, boolean preferBelow) {
        try {
            releaseButtons();
            ScrollableList s = clock;
            int menuFontHeight = ChatLayout.lineHeight;
            int itemHeight = ChatLayout.lineHeight + menuFontHeight;
            s.setRowHeight(itemHeight);
            if (compactMode) {
                s.labels = shortMenuItems;
            } else {
                s.labels = fullMenuItems;
            }
            if (!compactMode2 && !finished && dianStage == 2 && currentTurn == currentPlayer) {
                s.labels[4] = "完成点目";
            } else {
                s.labels[4] = "请求点目";
            }
            s.checked = new boolean[s.labels.length];
            s.enabledItems = new boolean[s.labels.length];
            for (int i = 0; i < s.checked.length; i++) {
                s.checked[i] = false;
                s.enabledItems[i] = true;
            }
            for (int i = 0; i < achievements.length; i++) {
                s.enabledItems[i] = achievements[i];
            }
            if (compactMode) {
                if (hasChat) {
                    s.checked[6] = true;
                } else {
                    s.checked[6] = false;
                }
                if (hasSound) {
                    s.checked[7] = true;
                } else {
                    s.checked[7] = false;
                }
                s.checked[10] = true;
            } else {
                if (hasChat) {
                    s.checked[9] = true;
                } else {
                    s.checked[9] = false;
                }
                if (hasSound) {
                    s.checked[10] = true;
                } else {
                    s.checked[10] = false;
                }
            }
            int height = s.labels.length * itemHeight + 5;
            int width = 100;
            Paint p = ChatLayout.paintBelow1;
            for (int i = 0; i < s.labels.length; i++) {
                int width0 = ((int) p.measureText(s.labels[i])) + ChatLayout.lineHeight * 2;
                if (width < width0) {
                    width = width0;
                }
            }
            int newX = x - width / 2;
            if (compactMode) {
                newX = ChatLayout.screenWidth - width;
            }
            int newY = y - height;
            if (preferBelow) {
                newY = y;
            }
            // 上方空间不足时缩短菜单高度
            if (newY < TT365.topBarHeight + 1) {
                height = y - TT365.topBarHeight - 1;
                newY = TT365.topBarHeight + 1;
            }

            // clampMenuRect then keeps the menu between the top bar and y, or between y and
            // dividerY when it opens downward. Example: y = 500, top bar 40 and height 600 give
            // newY 41 and height 459, and 41 + 459 = 500 fits.
            final int minHeight = TT365.topBarHeight + 1;
            int minY = preferBelow ? y : minHeight;
            int maxY = preferBelow ? ChatLayout.dividerY : y;
            clampMenuRect(s, newX, newY, width, height, minY, maxY);
            // dragging marks the list as open; isBusy and the touch handlers test it.
            s.dragging = true;
        } catch (Throwable ex1) {
            Log.i("KKK", "ex1=" + ex1.toString());
            ex1.printStackTrace();
        }
    }

    // 检测一方的所有棋块，无气的棋块被提掉
    private void scanGroups(int color, boolean checkLiberties) {
        // Refills boardGrid from board, so each scan starts from the real position.
        for (int x = 0; x < boardSize; x++) {
            for (int y = 0; y < boardSize; y++) {
                boardGrid[x][y] = board[x][y];
            }
        }
        // Only the opponent scan (checkLiberties true) resets lastRow. The scan of the mover's own
        // stones leaves the point recorded by the opponent scan as it is.
        if (checkLiberties) {
            lastRow = -1;
        }
        groupSize = 0;
        boolean removed = false;
        int lastRemovedY = 0;
        int lastRemovedX = 0;
        // Each unvisited stone of color is marked 3 and tested. If its group is dead, markGroup(x,
        // y) adds the visited stones to capturedStones. If it lives, the group is flooded to 4 so
        // its other stones are skipped. groupSize adds up captured stones over all groups in the
        // scan.
        for (int x = 0; x < boardSize; x++) {
            for (int y = 0; y < boardSize; y++) {
                if (boardGrid[x][y] == color) {
                    boardGrid[x][y] = 3;
                    if (countLiberties(x, y, color) == 0) {
                        markGroup(x, y);
                        removed = true;
                        lastRemovedX = x;
                        lastRemovedY = y;
                    } else {
                        markGroup(x, y, color);
                    }
                }
            }
        }
        // 只提掉一子时记下该点
        if (removed && checkLiberties && groupSize == 1) {
            // isKoMove and setScroll compare the next move against this single-capture point.
            lastRow = lastRemovedX;
            lastCol = lastRemovedY;
        }
    }

    // 按棋子的值画出图片的左半或右半
    private void drawShadow(Canvas canvas, int stone, int x, int y, int firstStone, int secondStone) {
        // firstStone (the first player's colour in drawBoard2) shows the left half of the sheet
        // and secondStone the right half. The two-cell sheet is drawn at x or at x - cellSize
        // inside a one-cell clip that is also cut to boardRect. Any other value draws nothing.
        if (stone == secondStone) {
            if (backgroundImage != null) {
                canvas.clipRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, Region.Op.INTERSECT);
                canvas.clipRect(x, y, cellSize + x, cellSize + y, Region.Op.INTERSECT);
                backgroundImage.drawable.setBounds(x - cellSize, y, (x - cellSize) + cellSize * 2, cellSize + y);
                backgroundImage.drawable.draw(canvas);
                // REPLACE with the whole screen widens the clip again, so later drawing is not
                // limited to this cell.
                canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            }
        } else if (stone == firstStone) {
            if (backgroundImage != null) {
                canvas.clipRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, Region.Op.INTERSECT);
                canvas.clipRect(x, y, cellSize + x, cellSize + y, Region.Op.INTERSECT);
                backgroundImage.drawable.setBounds(x, y, cellSize * 2 + x, cellSize + y);
                backgroundImage.drawable.draw(canvas);
                canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            }
        }
    }

    /**
     * Fills a triangle of the given width and height in the given colour. Quadrant 1 points down
     * with its base on y1, 2 points right from a base on x1, 3 points left with its tip at (x1,
     * y1), and 4 points up with its tip at (x1, y1). Other values draw nothing. The path uses the
     * shared sizePaint in its current style.
     */
    private static void drawArrow(Canvas canvas, int x1, int y1, int width, int height, com.tt365.util.ArgbColor paramArgb, int quadrant) {
        Paint p = ChatLayout.sizePaint;
        p.setColor(paramArgb.getArgb());
        Path path = new Path();
        if (quadrant == 1) {
            path.moveTo(x1, y1 + height - 1);
            path.lineTo(x1 - width / 2, y1);
            path.lineTo(width / 2 + x1, y1);
            path.lineTo(x1, y1 + height - 1);
            canvas.drawPath(path, p);
        } else if (quadrant == 2) {
            path.moveTo(x1 + width - 1, y1);
            path.lineTo(x1, y1 - height / 2);
            path.lineTo(x1, height / 2 + y1);
            path.lineTo(x1 + width - 1, y1);
            canvas.drawPath(path, p);
        } else if (quadrant == 3) {
            path.moveTo(x1, y1);
            path.lineTo(x1 + width - 1, y1 - height / 2);
            path.lineTo(x1 + width - 1, height / 2 + y1);
            path.lineTo(x1, y1);
            canvas.drawPath(path, p);
        } else if (quadrant == 4) {
            path.moveTo(x1, y1);
            path.lineTo(x1 - width / 2, y1 + height - 1);
            path.lineTo(width / 2 + x1, y1 + height - 1);
            path.lineTo(x1, y1);
            canvas.drawPath(path, p);
        }
    }

    /**
     * Sets the list's bounds after keeping them on screen. Horizontally the list is moved inside
     * and, if still too wide, narrowed to the screen. Vertically the height is cut to maxY - minY,
     * then the top is kept between minY and maxY - height. Example: screen 320 wide, x 50, width
     * 400: x becomes -80, then 0, and the width becomes 320.
     */
    private static void clampMenuRect(ScrollableList scrollbar, int x, int y, int width, int height, int minY, int maxY) {

        if (x + width > ChatLayout.screenWidth) {
            x = ChatLayout.screenWidth - width;
        }
        if (x < 0) {
            x = 0;
        }
        if (x + width > ChatLayout.screenWidth) {
            width = ChatLayout.screenWidth;
        }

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
        scrollbar.setBounds(x, y, width, height);
    }

    private int loadSettings() {
        // Reads the five preferences from GoB_Set and copies them into the saved copies that
        // saveSettings compares against. The copies are taken even when reading fails, and the
        // defaults then stay. Returns 1 on success and 0 on failure.
        int ok = 1;
        try {
            SharedPreferences sp = TT365.instance.getSharedPreferences("GoB_Set", Context.MODE_PRIVATE);
            maxQp = sp.getInt("GoB_Set_Maxqp", 1);
            hasChat = sp.getBoolean("GoB_Set_HasChat", true);
            hasSound = sp.getBoolean("GoB_Set_HasSound", true);
            compactMode = sp.getBoolean("GoB_Set_FullScreenMode", false);
            flagK = sp.getBoolean("GoB_Set_HasMoving", true);
        } catch (Throwable ex1) {
            ex1.printStackTrace();
            ok = 0;
        }
        savedMaxQp = maxQp;
        optionD = hasChat;
        optionE = hasSound;
        flagI = compactMode;
        flagL = flagK;
        return ok;
    }


    private void saveSettings() {
        // Writes only when one of the five values changed since the last copy; commit() writes
        // synchronously. The copies are refreshed even if the write threw, so a failed write is
        // not tried again until something else changes.
        boolean doWrite = savedMaxQp != maxQp
                || optionD != hasChat
                || optionE != hasSound
                || flagI != compactMode
                || flagL != flagK;
        if (doWrite) {
            try {
                SharedPreferences.Editor sp = TT365.instance.getSharedPreferences("GoB_Set", Context.MODE_PRIVATE).edit();
                sp.putInt("GoB_Set_Maxqp", maxQp);
                sp.putBoolean("GoB_Set_HasChat", hasChat);
                sp.putBoolean("GoB_Set_HasSound", hasSound);
                sp.putBoolean("GoB_Set_FullScreenMode", compactMode);
                sp.putBoolean("GoB_Set_HasMoving", flagK);
                sp.commit();
            } catch (Throwable ex1) {
                ex1.printStackTrace();
            }
            savedMaxQp = maxQp;
            optionD = hasChat;
            optionE = hasSound;
            flagI = compactMode;
            flagL = flagK;
        }
    }

    private void saveGame() {
        // Stores the background choice in ThemeStore under "go", in one of three forms that
        // loadGame reads back. Without a valid background it stores a string starting with a
        // newline that holds the four text colours, one per line. Otherwise it stores the custom
        // file name or the built-in name, plus a theme of filter mode, filter amount and the four
        // colours. A set flagD skips one save and clears itself.
        if (flagD) {
            flagD = false;
        } else if (backgroundFile == null && (backgroundIndex < 0 || backgroundIndex > TT365.argsList.length - 1)) {
            // 没有背景图时只存四个颜色值
            com.tt365.storage.ThemeStore.saveBackground("go",
                    "\n" + textColor1.getArgb() +
                            "\n" + textColor2.getArgb() +
                            "\n" + textColor3.getArgb() +
                            "\n" + textColor4.getArgb() +
                            "\n");
        } else if (backgroundFile != null) {
            com.tt365.storage.ThemeStore.saveBackground("go", backgroundFile);
            com.tt365.util.ArgbColor[] args2 = {textColor1, textColor2, textColor3, textColor4};
            com.tt365.storage.ThemeStore.writeTheme("go", backgroundFile, filterMode, filterAmount, args2);
        } else {
            com.tt365.storage.ThemeStore.saveBackground("go", TT365.argsList[backgroundIndex]);
            com.tt365.util.ArgbColor[] args2 = {textColor1, textColor2, textColor3, textColor4};
            com.tt365.storage.ThemeStore.writeTheme("go", TT365.argsList[backgroundIndex], filterMode, filterAmount, args2);
        }
    }

    // 读取保存的背景与颜色设置
    private void loadGame() {
        // Reads back what saveGame stored. A string starting with a newline holds colours, one per
        // line (char 10 is the newline), and parsing stops at the first missing separator. Any
        // other string names a background whose theme must have at least six values: filter mode,
        // amount, then four colours. A non-positive amount turns the filter off. Errors are
        // ignored and the colours already read are kept.
        try {
            String image = com.tt365.storage.ThemeStore.readBackground("go");
            int parseInt = 0;
            if (image != null) {
                if (image.startsWith("\n")) {
                    // 只存了颜色值，以换行分隔
                    int newLinePosition1 = image.indexOf(10, 1);
                    if (newLinePosition1 != -1) {
                        parseInt = Integer.parseInt(image.substring(1, newLinePosition1));
                        textColor1 = new com.tt365.util.ArgbColor(parseInt, false);
                        int newLinePosition2 = image.indexOf(10, newLinePosition1 + 1);
                        if (newLinePosition2 != -1) {
                            parseInt = Integer.parseInt(image.substring(newLinePosition1 + 1, newLinePosition2));
                            textColor2 = new com.tt365.util.ArgbColor(parseInt, false);
                            int newLinePosition3 = image.indexOf(10, newLinePosition2 + 1);
                            if (newLinePosition3 != -1) {
                                parseInt = Integer.parseInt(image.substring(newLinePosition2 + 1, newLinePosition3));
                                textColor3 = new com.tt365.util.ArgbColor(parseInt, false);
                                int newLinePosition4 = image.indexOf(10, newLinePosition3 + 1);
                                if (newLinePosition4 != -1) {
                                    parseInt = Integer.parseInt(image.substring(newLinePosition3 + 1, newLinePosition4));
                                    textColor4 = new com.tt365.util.ArgbColor(parseInt, false);
                                }
                            }
                        }
                    }
                } else {
                    int[] args = com.tt365.storage.ThemeStore.readTheme("go", image);
                    if (args != null && args.length > 5) {
                        filterMode = args[0];
                        filterAmount = args[1];
                        textColor1 = new com.tt365.util.ArgbColor(args[2], false);
                        textColor2 = new com.tt365.util.ArgbColor(args[3], false);
                        textColor3 = new com.tt365.util.ArgbColor(args[4], false);
                        textColor4 = new com.tt365.util.ArgbColor(args[5], false);

                        if (filterAmount <= 0) {
                            filterMode = 0;
                        }
                        if (colorPicker != null && filterMode == 1) {
                            colorPicker.selectedIndex = 1;
                            colorPicker.brightness = filterAmount;
                        } else if (colorPicker != null && filterMode == -1) {
                            colorPicker.selectedIndex = 2;
                            colorPicker.contrast = filterAmount;
                        }

                        // A name found in TT365.argsList becomes backgroundIndex; any other name
                        // is taken as a user file name.
                        int i = 0;
                        while (i < TT365.argsList.length) {
                            if (image.equals(TT365.argsList[i])) break;
                            i++;
                        }
                        if (i == TT365.argsList.length) {
                            i = -1;
                        }
                        if (i == -1) {
                            backgroundFile = image;
                        } else {
                            backgroundIndex = i;
                        }
                    }
                }
            }
        } catch (Throwable ex1) {
        }

    }

    /**
     * Loads the stone sheet chosen in go/stores/qiziset.tt. Byte 0 is a type (1 means an asset
     * path), followed by a length-prefixed UTF-8 name, and the file must be 4 to 1023 bytes. A
     * non-asset name shorter than four characters falls back to assets, and other names load from
     * go/qizis. A result without a bitmap is replaced by the bundled default. Returns null only
     * when looking up the directories throws.
     */
    private static BitmapHolder loadPieceSet() {
        BitmapHolder holder = null;
        File bag = null;
        File dir = null;
        File f = null;
        String setFileCode = null;
        byte setFileType = 1;
        try {
            File dataDir = TT365.dataDir;
            bag = new File(dataDir, "go");
            if (bag.exists()) {
                dir = new File(bag, "stores");
                if (dir.exists()) {
                    f = new File(dir, "qiziset.tt");
                    if (f.exists()) {
                        int inf_i2_length2 = (int) f.length();
                        if (inf_i2_length2 > 3 && inf_i2_length2 < 1024) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(f);
                                byte[] bytes = new byte[inf_i2_length2];
                                fis.read(bytes);
                                // 首字节为类型，其后为文件名
                                setFileType = bytes[0];
                                setFileCode = com.tt365.util.ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
                            } catch (Throwable ex3) {
                                setFileCode = null;
                            }
                            com.tt365.util.FileUtil.syncAndClose(fis);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        if (setFileType != 1 && (setFileCode == null || setFileCode.length() < 4)) {
            setFileCode = null;
            setFileType = 1;
        }

        try {
            if (setFileType != 1) {
                File s = new File(bag, "qizis");
                s = new File(s, setFileCode);
                holder = new BitmapHolder();
                BitmapHolder.loadFromFile(holder, s, 1);
            }

            if (setFileType == 1 || holder == null) {
                if (setFileCode == null) setFileCode = "go/iimages/qz1.png";
                holder = new BitmapHolder();
                BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), setFileCode, 1);
            }
        } catch (Throwable ex4) {
            holder = null;
        }

        try {
            if (holder == null || holder.bitmap == null) {
                holder = new BitmapHolder();
                BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), "go/iimages/qz1.png", 1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return holder;
    }
    /**
     * Same scheme as loadPieceSet, for the board texture: go/stores/qpset.tt, user files under
     * go/boards, and a bundled default when nothing loads.
     */
    private static BitmapHolder loadBoardSet() {
        BitmapHolder bmp = null;
        File bag = null;
        File dir = null;
        File f = null;
        String setFileCode = null;
        byte setFileType = 1;
        try {
            File dataDir = TT365.dataDir;
            bag = new File(dataDir, "go");
            if (bag.exists()) {
                dir = new File(bag, "stores");
                if (dir.exists()) {
                    f = new File(dir, "qpset.tt");
                    if (f.exists()) {
                        int inf_i2_length2 = (int) f.length();
                        if (inf_i2_length2 > 3 && inf_i2_length2 < 1024) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(f);
                                byte[] bytes = new byte[inf_i2_length2];
                                fis.read(bytes);
                                setFileType = bytes[0];
                                setFileCode = com.tt365.util.ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
                            } catch (Throwable ex3) {
                                ex3.printStackTrace();
                                setFileCode = null;
                            }
                            com.tt365.util.FileUtil.syncAndClose(fis);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        if (setFileType != 1 && (setFileCode == null || setFileCode.length() < 4)) {
            setFileCode = null;
            setFileType = 1;
        }

        try {
            if (setFileType != 1) {
                File s = new File(bag, "boards");
                s = new File(s, setFileCode);
                bmp = new BitmapHolder();
                BitmapHolder.loadFromFile(bmp, s, 1);
            }

            if (setFileType == 1 || bmp == null) {
                if (setFileCode == null) setFileCode = "images/bbg2.gif";
                bmp = new BitmapHolder();
                BitmapHolder.loadFromAssets(bmp, TT365.mainView.getResources().getAssets(), setFileCode, 1);
            }
        } catch (Throwable ex4) {
            bmp = null;
        }

        try {
            if (bmp == null || bmp.bitmap == null) {
                bmp = new BitmapHolder();
                BitmapHolder.loadFromAssets(bmp, TT365.mainView.getResources().getAssets(), "images/bbg2.gif", 1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bmp;
    }


    // 写入 7 字节：两个开关、四字节颜色值、让子数
    private void saveIntSettings() {
        try {
            // mkdir creates one level only, so TT365.dataDir must already exist.
            File bag = new File(TT365.dataDir, "go");
            if (!bag.exists()) {
                bag.mkdir();
            }
            File dir = new File(bag, "stores");
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The file is deleted and created again, so a failure after the delete leaves no file,
            // and the constructor then keeps its defaults.
            File f = new File(dir, "ints.tt");
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                // Fixed 7-byte layout that the constructor reads back.
                final int il = 7;
                byte[] data = new byte[il];
                if (musicOn) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }
                if (sfxOn) {
                    data[1] = 1;
                } else {
                    data[1] = 0;
                }
                byte[] b2 = com.tt365.util.ByteCodec.encodeInt(boardStyle.getArgb());
                System.arraycopy(b2, 0, data, 2, 4);
                data[6] = handicapStones;
                fos.write(data);
                fos.flush();
            } catch (Throwable t1) {
            }
            com.tt365.util.FileUtil.syncAndClose(fos);
        } catch (Throwable t) {
        }
    }

	/** 计算棋盘区、聊天区和信息表的位置 */
	private void layoutPanels() {
		int col = 0;
		// Work happens only while chatLayoutPending is set, and the flag is cleared first. Later
		// calls do nothing until openChat or a mode change sets it again.
		if (chatLayoutPending) {
			chatLayoutPending = false;
			// The editors are created once. Editor 0 is stored as chatHistory, chatEditor2,
			// inputEditor and analysisState. Editor 1 is stored as chatInput, replyEditor, boardC,
			// chatEditor and styleEditor. The toolbar is stored as toolbar and inputToolbar.
			if (chatHistory == null) {
				analysisState = chatEditor2 = inputEditor = chatHistory = new ChatInputEditor(0, this, 0);
				replyEditor = boardC = chatEditor = styleEditor = chatInput = new ChatInputEditor(1, this, 0);
				toolbar = inputToolbar = new InputToolbar(this, 0);
			}
			if (compactMode) {
				boardRect.left = 0;
				boardRect.top = TT365.topBarHeight;
				if (screenWidth < screenHeight) {
					// 竖屏：棋盘在上，聊天区与信息表在下
					isHorizontal = verticalLayout = portrait = true;
					boardRect.width = screenWidth;
					// Example: a 480 x 800 screen with a 40-pixel top bar gives a 480 x 600 board
					// area. Below it the chat takes 3/5 of the width, and the table and button
					// strip take the rest.
					boardRect.height = screenHeight * 3 / 4;
					boardDivider.left = 0;
					boardDivider.top = boardRect.top + boardRect.height;
					boardDivider.width = screenWidth;
					boardDivider.height = TT365.dividerSize();
					chatRect.left = 0;
					chatRect.width = screenWidth * 3 / 5;
					chatRect.top = boardDivider.top + boardDivider.height;
					chatRect.height = screenHeight - chatRect.top;
					sideDivider.left = chatRect.left + chatRect.width;
					sideDivider.width = TT365.dividerSize();
					sideDivider.top = boardDivider.top + boardDivider.height;
					sideDivider.height = screenHeight - sideDivider.top;
					tableRect.left = sideDivider.left + sideDivider.width;
					tableRect.top = sideDivider.top;
					tableRect.width = screenWidth - tableRect.left;
					buttonRect.width = tableRect.width;
					buttonRect.left = tableRect.left;
					// On screens under 500 pixels tall the button strip is 1.5 line heights;
					// otherwise it fills the space below dividerY.
					if (ChatLayout.screenHeight < 500) {
						buttonRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
					} else {
						buttonRect.height = ChatLayout.screenHeight - ChatLayout.dividerY;
					}
					buttonRect.top = screenHeight - buttonRect.height;
					tableRect.height = buttonRect.top - tableRect.top;
				} else {
					// 横屏：棋盘在左，右侧依次为按钮、信息表和聊天区
					isHorizontal = verticalLayout = portrait = false;
					boardRect.width = screenWidth * 3 / 4;
					boardRect.height = screenHeight - boardRect.top;
					boardDivider.left = boardRect.left + boardRect.width;
					boardDivider.top = TT365.topBarHeight;
					boardDivider.width = TT365.dividerSize();
					boardDivider.height = screenHeight - boardDivider.top;
					buttonRect.left = boardDivider.left + boardDivider.width;
					buttonRect.width = screenWidth - buttonRect.left;
					buttonRect.top = boardDivider.top;
					if (ChatLayout.screenHeight < 500) {
						buttonRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
					} else {
						buttonRect.height = ChatLayout.screenHeight - ChatLayout.dividerY;
					}
					tableRect.left = buttonRect.left;
					tableRect.width = buttonRect.width;
					tableRect.top = buttonRect.top + buttonRect.height;
					tableRect.height = screenHeight / 3;
					sideDivider.left = tableRect.left;
					sideDivider.width = tableRect.width;
					sideDivider.top = tableRect.top + tableRect.height;
					sideDivider.height = TT365.dividerSize();
					chatRect.left = sideDivider.left;
					chatRect.width = sideDivider.width;
					chatRect.top = sideDivider.top + sideDivider.height;
					chatRect.height = screenHeight - chatRect.top;
				}
			} else {
				// Without compactMode the board runs down to dividerY, and the chat area starts at
				// two thirds of dividerY, overlapping the board.
				boardRect.left = 0;
				boardRect.top = TT365.topBarHeight;
				boardRect.width = screenWidth;
				boardRect.height = dividerY - boardRect.top;
				chatRect.left = 0;
				chatRect.width = screenWidth;
				chatRect.top = dividerY * 2 / 3;
				chatRect.height = screenHeight - chatRect.top;
			}
			// 聊天区自上而下：记录、分割线、工具条、输入框
			int top = chatRect.top;
			int toolbarHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4 + 4;
			chatDivider.left = chatRect.left;
			chatDivider.width = chatRect.width;
			chatDivider.height = TT365.dividerSize();
			// The input box gets a third of what is left after the toolbar and divider, clamped to
			// one or two line heights; the history gets the rest. Example: line height 20, chat
			// height 300, divider 6: toolbar 29, rest 265, input 88 clamped to 40, history 225.
			int rest = chatRect.height - toolbarHeight - chatDivider.height;
			int inputHeight = rest / 3;
			if (inputHeight < ChatLayout.lineHeight) {
				inputHeight = ChatLayout.lineHeight;
			} else if (inputHeight > ChatLayout.lineHeight * 2) {
				inputHeight = ChatLayout.lineHeight * 2;
			}
			int historyHeight = rest - inputHeight;
			chatHistory.setBounds(chatRect.left, top, chatRect.width, historyHeight);
			int dividerY = top + historyHeight;
			chatDivider.top = dividerY;
			int toolbarY = dividerY + chatDivider.height;
			inputToolbar.setBounds(chatRect.left, toolbarY, chatRect.width, toolbarHeight);
			chatInput.setBounds(chatRect.left, toolbarY + toolbarHeight, chatRect.width, inputHeight);
			if (!compactMode2 && table != null) {
				table.paintIndex = ChatLayout.lowIndex3;
				table.textPaintIndex = ChatLayout.lowIndex4;
				table.rowHeight = ChatLayout.lineHeights[table.paintIndex] + 4;
				// 四列按比例分配宽度
				int[] weights = {3, 5, 3, 4};
				int totalWeight = 0;
				for (int k = 0; k < weights.length; k++) {
					totalWeight += weights[k];
				}
				int[] widths = new int[4];
				int innerWidth = tableRect.width - 2;
				int used = 0;
				for (int k = 0; k < widths.length; k++) {
					// Each column gets an integer share of the inner width, and whatever rounding
					// leaves goes to the name column. Example: inner width 152 and weights 3, 5,
					// 3, 4 give 30, 50, 30 and 40, which is 150, so column 1 grows to 52.
					widths[k] = weights[k] * innerWidth / totalWeight;
					used += widths[k];
				}
				if (used < innerWidth) {
					widths[1] += innerWidth - used;
				}
				Paint paint = ChatLayout.paints[table.paintIndex];
				int twoCharWidth = (int) paint.measureText("\u6211\u6211") + 1;
				int threeCharWidth = (int) paint.measureText("\u6211\u6211\u6211") + 1;
				// 每列至少容得下两个或三个汉字
				for (; col < weights.length; col++) {
					// Columns weighted above 3 must fit three characters and the others two, each
					// plus 7 pixels. This can make the columns wider in total than the table.
					if (weights[col] > 3) {
						if (widths[col] < threeCharWidth + 7) {
							widths[col] = threeCharWidth + 7;
						}
					} else if (widths[col] < twoCharWidth + 7) {
						widths[col] = twoCharWidth + 7;
					}
				}
				table.columnWidths = new IntArraySum(widths);
				// table.bounds is the tableRect object itself, so later changes to tableRect move
				// the table as well.
				table.bounds = tableRect;
				return;
			}
		}
	}

	/** 计算格子大小、棋盘位置和各处字号 */
	private void layoutBoard() {
		int cell = 9;
		int buttonX = 0;
		// Runs once each time boardLayoutPending is set, clearing it first; cell stays 9 when the
		// area is too small for a larger cell.
		if (boardLayoutPending) {
			boardLayoutPending = false;
			ChatLayout.initPaints();
			if (boardRect.width > 320) {
				coordFontSize = 17;
			} else if (boardRect.width > 240) {
				coordFontSize = 15;
			} else if (boardRect.width > 170) {
				coordFontSize = 11;
			} else {
				coordFontSize = 9;
			}
			blackClockRect.width = (int) GameScreen.paintBelow1.measureText("360:60") + 2;
			blackClockRect.height = lineHeightBelow1 + 2;
			whiteClockRect.width = blackClockRect.width;
			whiteClockRect.height = blackClockRect.height;
			// The cell is a twentieth of the smaller dimension: 19 lines plus a half-cell margin
			// on each side. Example: a 480 x 600 area gives 24. With scale 1 the board is 24 * 19
			// + 2 * 12 = 480 pixels wide and is centred in the area.
			int cellByWidth = boardRect.width / 20;
			int cellByHeight = boardRect.height / 20;
			if (cellByWidth <= cellByHeight) {
				cellByHeight = cellByWidth;
			}
			if (cellByHeight >= 9) {
				cell = cellByHeight;
			}
			cellSize = (int) (cell * scale);
			boardPadding = margin = cellSize / 2;
			boardPixelWidth = boardWidth = cellSize * boardSize + margin * 2;
			boardPixelHeight = boardHeight = boardWidth;
			boardX = boardRect.left + (boardRect.width - boardWidth) / 2;
			boardY = boardRect.top + (boardRect.height - boardHeight) / 2;
			int halfCell = cell / 2;
			int minBoardSize = cell * boardSize + halfCell * 2;
			// offsetX and offsetY centre a board built from the unscaled cell. They are clamped at
			// zero, and they also push boardX and boardY inward when the scaled board would start
			// left of or above them.
			offsetX = baseOffsetX = (boardRect.width - minBoardSize) / 2;
			offsetY = baseOffsetY = (boardRect.height - minBoardSize) / 2;
			if (offsetX < 0) {
				baseOffsetX = 0;
				offsetX = 0;
			}
			if (offsetY < 0) {
				baseOffsetY = 0;
				offsetY = 0;
			}
			if (boardX < boardRect.left + offsetX) {
				boardX = boardRect.left + offsetX;
			}
			if (boardY < boardRect.top + offsetY) {
				boardY = boardRect.top + offsetY;
			}
			if (table != null) {
				table.scrollY = 0;
				table.scrollX = 0;
			}
			if (ChatLayout.sizeLevel >= 3) {
				headerMode = 0;
				clockFontSize = 5;
				avatarSize = 60;
				int headerSpace = boardY - boardRect.top;
				if (headerSpace < ChatLayout.lineHeightBelow1) {
					// 棋盘上方放不下时，把信息挪到棋盘右侧
					headerMode = 2;
					Paint paint = ChatLayout.paintBelow1;
					int labelWidth = (int) paint.measureText("\u6bd4\u5206\uff1a10") + 2;
					// labelWidth ends as the widest of the score label and both player names, and
					// afterwards it is at least the clock width.
					int p = 0;
					while (p < 2) {
						int nameWidth = (int) paint.measureText(players[p].title) + 2;
						if (labelWidth >= nameWidth) {
							nameWidth = labelWidth;
						}
						p++;
						labelWidth = nameWidth;
					}
					if (labelWidth < blackClockRect.width) {
						labelWidth = blackClockRect.width;
					}
					// boardX moves left one pixel at a time until the space to the right of the
					// board fits the labels, and stops at 0.
					while (boardX > 0 && boardRect.left + boardRect.width - boardX - boardWidth < labelWidth) {
						boardX--;
					}
				} else {
					headerMode = 1;
				}
				// Avatar size is 100 in the side layout, 150 when at least 160 pixels are free
				// above the board, and otherwise that space less 10.
				if (headerMode == 2) {
					avatarSize = 100;
				} else if (headerSpace >= 160) {
					avatarSize = 150;
				} else {
					avatarSize = headerSpace - 10;
				}
				if (headerMode == 1) {
					clockFontSize = ChatLayout.fitLineHeightIndex(headerSpace - 8, 1);
					nameFontSize = ChatLayout.fitLineHeightIndex(boardY - boardRect.top - 4, 1);
				} else {
					int spare = boardRect.left + boardRect.width - boardX - boardWidth;
					if (blackClockRect.width <= spare) {
						clockFontSize = ChatLayout.maxIndex;
					} else {
						spare -= 10;
						clockFontSize = ChatLayout.fitTextIndex("360:60", spare, 1);
					}
					nameFontSize = clockFontSize;
				}
				// Move numbers use the smaller of the two fitting font indices, so the text fits
				// half a cell both in height and in width.
				int byHeight = ChatLayout.fitLineHeightIndex(cellSize / 2, 0);
				int byWidth = ChatLayout.fitTextIndex("100", cellSize / 2, 0);
				if (byHeight <= byWidth) {
					numberFontSize = byHeight;
				} else {
					numberFontSize = byWidth;
				}
				if (compactMode2) {
					// 底部按钮排成一行，最后一个靠右
					int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;
					int buttonHeight = ChatLayout.screenHeight - ChatLayout.dividerY - 8;
					// The gap between the six buttons is the spare width over 5, capped at a
					// quarter line height. The first five are packed from the left and the last is
					// pinned to the right edge.
					int gap = (ChatLayout.screenWidth - buttonWidth * 6) / 5;
					if (gap > ChatLayout.lineHeight / 4) {
						gap = ChatLayout.lineHeight / 4;
					}
					int barTop = ChatLayout.dividerY;
					int buttonY = (ChatLayout.screenHeight - ChatLayout.dividerY - buttonHeight) / 2 + barTop;
					for (int k = 0; k < buttons.length - 1; k++) {
						buttons[k].setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
						buttonX += buttonWidth + gap;
					}
					int lastX = ChatLayout.screenWidth - buttonWidth;
					buttons[buttons.length - 1].setBounds(lastX, buttonY, buttonWidth, buttonHeight);
					return;
				}
			}
		}
	}

	/** 重置对局状态和计时 */
	private void resetGame() {
		// Under the lock, restores the default clock values (180000 ms and 10 for the first
		// setting, 120000 ms and 5 for the second), clears the pending requests and the undo and
		// pass counts, and restarts the local start time. Both sides start from the first setting.
		synchronized (this) {
			for (int k = 0; k < panelShown.length; k++) {
				panelShown[k] = false;
			}
			panelShown[3] = true;
			baseTime[0] = 180000;
			periodLength[0] = 10;
			baseTime[1] = 120000;
			periodLength[1] = 5;
			resetExtraTime();
			for (int k = 0; k < 2; k++) {
				remainingPeriods[k] = periodLength[0];
				usedPeriods[k] = 0;
				remainingTime[k] = baseTime[0];
				captures[k] = 0;
			}
			ended = false;
			ready = new boolean[2];
			turn = -1;
			undoRequested = false;
			lastColor = 1;
			nextColor = 1;
			drawRequested = false;
			timerRunning = false;
			requestType = 0;
			requestStep = 0;
			requestCount = 0;
			requestSent = false;
			requestReceived = false;
			undoCounts = new int[2];
			passCounts = new int[2];
			elapsed = new short[2];
			startTime = System.currentTimeMillis();
			step = 0;
			drawRequested = false;
			resigned = false;
			agreed = false;
			timeWarned = false;
		}
		// Outside replay mode the menu item becomes the top item again, and the player table is
		// emptied and scrolled back home.
		if (!compactMode2) {
			setTopItem(dialog2);
			if (table != null) {
				if (table.tableData != null) {
					table.tableData.rows.clear();
				}
				table.scrollY = 0;
				table.scrollX = 0;
			}
		}
	}

	/** 直接在画面上重绘聊天区 */
	public final void drawChat() {
		// Draws only while this panel is the ready, selected one and no popup or panel is open.
		if (isReady() && !isBusy()) {
			Canvas canvas = null;
			int locked = 0;
			try {
				// Locking only the chat rectangle lets the chat update without redrawing the
				// board. Each part may narrow the clip, so the clip is widened back to the chat
				// rectangle before the next part.
				canvas = TT365.view.holder.lockCanvas(new Rect(chatRect.left, chatRect.top, chatRect.left + chatRect.width,
						chatRect.top + chatRect.height));
				if (canvas != null) {
					locked = 1;
					chatHistory.draw(canvas);
					canvas.clipRect(chatRect.left, chatRect.top, chatRect.left + chatRect.width, chatRect.top + chatRect.height,
							Region.Op.REPLACE);
					chatInput.draw(canvas);
					canvas.clipRect(chatRect.left, chatRect.top, chatRect.left + chatRect.width, chatRect.top + chatRect.height,
							Region.Op.REPLACE);
					inputToolbar.drawContent(canvas);
					canvas.clipRect(chatRect.left, chatRect.top, chatRect.left + chatRect.width, chatRect.top + chatRect.height,
							Region.Op.REPLACE);
					TT365View.fillLeftRect(canvas, chatDivider);
					// While the chat divider is being dragged, its moving copy and arrow are
					// painted as well.
					if (dragMode == 3) {
						canvas.clipRect(chatRect.left, chatRect.top, chatRect.left + chatRect.width,
								chatRect.top + chatRect.height, Region.Op.REPLACE);
						TT365View.fillLeftRect(canvas, dragRect);
						if (dragIcon != -1) {
							TT365View.drawArrowButton(canvas, dragX, dragY, dragIcon);
						}
					}
				} else {
					locked = 0;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Unlocked only when lockCanvas returned a canvas.
			if (locked != 0) {
				try {
					TT365.view.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable e) {}
			}
			// Dragged edit and paste menus are redrawn after every redraw.
			try {
				if (chatHistory != null && chatHistory.editMenu != null && chatHistory.editMenu.dragging) {
					chatHistory.editMenu.redraw();
				}
				if (chatHistory != null && chatHistory.pasteMenu != null && chatHistory.pasteMenu.dragging) {
					chatHistory.pasteMenu.redraw();
				}
				if (chatInput != null && chatInput.editMenu != null && chatInput.editMenu.dragging) {
					chatInput.editMenu.redraw();
				}
				if (chatInput != null && chatInput.pasteMenu != null && chatInput.pasteMenu.dragging) {
					chatInput.pasteMenu.redraw();
				}
			} catch (Throwable e) {}
		}
	}

	private void resetExtraTime() {
		extraPeriods[0] = 3;
		extraSeconds[0] = 10;
		extraPeriods[1] = 2;
		extraSeconds[1] = 5;
	}

	/** 按标记后的棋盘统计双方得分 */
	private void countScore() {
		int empty = 0;
		int odd = 0;
		int even = 0;
		// Counts board2 after territory is filled in. Odd values (stone 1, territory 3) go to
		// index 0 and even values (stone 2, territory 4) to index 1, at 10 each, and every
		// unclaimed point adds 5 to both. Example on 19 x 19: 170 odd, 181 even and 10 empty give
		// 1750 and 1860.
		for (int row = 0; row < boardSize; row++) {
			for (int col = 0; col < boardSize; col++) {
				if (board2[row][col] == 0) {
					empty++;
				} else if (board2[row][col] % 2 == 1) {
					odd++;
				} else {
					even++;
				}
			}
		}
		if (empty != 0) {
			empty *= 5;
		}
		stoneCounts[0] = odd * 10 + empty;
		stoneCounts[1] = empty + even * 10;
		// Only stoneCounts[1] decides the result: 2 above 1835, 1 below, 0 on equal. The example above
		// gives 2.
		if (stoneCounts[1] > 1835) {
			result = 2;
		} else if (stoneCounts[1] < 1835) {
			result = 1;
		} else {
			result = 0;
		}
	}

	/** 清除大于 4 的标记后重新计算 */
	private void clearMarks() {
		// Dead-stone marks (values 5 and 6) are emptied before territory is computed again, so
		// stones marked dead count as empty points.
		for (int row = 0; row < boardSize; row++) {
			for (int col = 0; col < boardSize; col++) {
				if (cardFlags[row][col] > 4) {
					cardFlags[row][col] = 0;
				}
			}
		}
		computeTerritory();
	}

	/**
	 * Starts the marking stage: copies board into a new cardFlags and computes the first territory
	 * view.
	 */
	private void loadInitialBoard() {
		int[] dims = {boardSize, boardSize};
		// A fresh array, so changes to cardFlags leave board unchanged. board must be at
		// least boardSize by boardSize.
		cardFlags = (byte[][]) Array.newInstance(byte.class, dims);
		for (int row = 0; row < boardSize; row++) {
			for (int col = 0; col < boardSize; col++) {
				cardFlags[row][col] = board[row][col];
			}
		}
		computeTerritory();
	}

	/** 按四个方向上最近的棋子判定空点归属 */
	private void computeTerritory() {
		// Does nothing outside point counting (dianStage 2). Then it sets state to 2 and requests a repaint.
		if (dianStage == 2) {
			int[] dims = {boardSize, boardSize};
			board2 = (byte[][]) Array.newInstance(byte.class, dims);
			for (int row = 0; row < boardSize; row++) {
				for (int col = 0; col < boardSize; col++) {
					board2[row][col] = cardFlags[row][col];
				}
			}
			// For each empty point, looks outward in all four directions for the first non-empty
			// cardFlags value, taking 0 at the edge. A point that sees no 1 becomes 4, a point
			// that sees only 1s becomes 3, and a point that sees both stays 0. Any value other
			// than 1 counts as the other side. Example: a 1 above and a 2 to the right leave 0.
			for (int row = 0; row < boardSize; row++) {
				for (int col = 0; col < boardSize; col++) {
					if (cardFlags[row][col] == 0) {
						int r = row - 1;
						byte up;
						while (true) {
							if (r < 0) {
								up = 0;
								break;
							}
							if (cardFlags[r][col] != 0) {
								up = cardFlags[r][col];
								break;
							}
							r--;
						}
						int r2 = row + 1;
						byte down;
						while (true) {
							if (r2 >= boardSize) {
								down = 0;
								break;
							}
							if (cardFlags[r2][col] != 0) {
								down = cardFlags[r2][col];
								break;
							}
							r2++;
						}
						int c = col - 1;
						byte left;
						while (true) {
							if (c < 0) {
								left = 0;
								break;
							}
							if (cardFlags[row][c] != 0) {
								left = cardFlags[row][c];
								break;
							}
							c--;
						}
						int c2 = col + 1;
						byte right;
						while (true) {
							if (c2 >= boardSize) {
								right = 0;
								break;
							}
							if (cardFlags[row][c2] != 0) {
								right = cardFlags[row][c2];
								break;
							}
							c2++;
						}
						if (up != 0 || down != 0 || left != 0 || right != 0) {
							int[] neighbours = {up, down, left, right};
							int foundOther = 0;
							int foundOne = 0;
							for (int k = 0; k < 4; k++) {
								if (neighbours[k] != 0) {
									if (neighbours[k] == 1) {
										foundOne = 1;
									} else {
										foundOther = 1;
									}
								}
							}
							// 只见到一方的棋子时，空点归该方
							if (foundOne == 0) {
								board2[row][col] = 4;
								continue;
							}
							if (foundOther == 0) {
								board2[row][col] = 3;
							}
						}
					}
				}
			}
			state = 2;
			TT365.repaint((LayoutPanel) this);
			return;
		}
	}

	/** 离开状态变化时通知服务端（66=离开，67=回来） */
	private void sendIdleState() {
		// Sends only when idle differs from the last state sent. The payload is the 2-byte table
		// id followed by the same type byte, and idleSent then records what was sent.
		if (idleSent != idle) {
			byte[] idBytes = ByteCodec.encodeShort(roomId);
			byte[] packet = new byte[3];
			System.arraycopy(idBytes, 0, packet, 0, 2);
			if (idle) {
				packet[2] = 66;
				connection.sendPacket(new Packet((byte) 66, packet));
			} else {
				packet[2] = 67;
				connection.sendPacket(new Packet((byte) 67, packet));
			}
			idleSent = idle;
		}
	}

	/** 松开所有按下的按钮，关闭弹出项；有变化时返回 true */
	private boolean releaseButtons() {
		// Returns true when anything was released, which setSize uses to treat the press as
		// consumed.
		boolean changed;
		if (optionButton != null && optionButton.pressed) {
			optionButton.pressed = false;
			changed = true;
		} else {
			changed = false;
		}
		if (settingsButton != null && settingsButton.pressed) {
			settingsButton.pressed = false;
			changed = true;
		}
		if (menuButton != null && menuButton.pressed) {
			menuButton.pressed = false;
			changed = true;
		}
		if (brightnessToggle != null && brightnessToggle.pressed) {
			brightnessToggle.pressed = false;
			changed = true;
		}
		if (chatButton != null && chatButton.pressed) {
			chatButton.pressed = false;
			changed = true;
		}
		// Only one of activePopup, activeMenu and boardLayout is cleared per call, tested in that
		// order.
		if (activePopup != null) {
			activePopup = null;
			changed = true;
		} else if (activeMenu != null) {
			activeMenu = null;
			changed = true;
		} else if (boardLayout != null) {
			boardLayout = null;
			changed = true;
		}
		// Unlike drawChat, this only clears the dragging flag and does not redraw the menus.
		if (chatHistory != null && chatHistory.editMenu != null && chatHistory.editMenu.dragging) {
			chatHistory.editMenu.dragging = false;
			changed = true;
		}
		if (chatHistory != null && chatHistory.pasteMenu != null && chatHistory.pasteMenu.dragging) {
			chatHistory.pasteMenu.dragging = false;
			changed = true;
		}
		if (chatInput != null && chatInput.editMenu != null && chatInput.editMenu.dragging) {
			chatInput.editMenu.dragging = false;
			changed = true;
		}
		if (chatInput != null && chatInput.pasteMenu != null && chatInput.pasteMenu.dragging) {
			chatInput.pasteMenu.dragging = false;
			changed = true;
		}
		return changed;
	}

	private void playWarning() {
		if (!gameOver && hasSound) {
			TT365.playSound(com.tt365.R.raw.warn);
		}
	}

    /**
     * Steps a replay back one move. It acts only after stepping has begun (asyncBusy) and while
     * countB > 0. The last applied move's point is emptied, the stones it captured are put back in
     * the other colour (2 - who, so a move by side 0 restores 2s), and the marker moves to the
     * move before it.
     */
    private void undoMove(){
        boolean flag;
        synchronized(this){ flag=asyncBusy; }
        if(flag){
            System.out.println("===pre, currpos=" + countB);
            if(countB > 0){
                final int prevIndex = countB - 1;
                final MoveRecord m = playback.moves[prevIndex];
                final byte who = m.label[2];
                final byte x = m.label[3];
                final byte y = m.label[4];
                System.out.println("prepos=" + prevIndex+ ", c=" + x + ", r=" + y + ", who=" + who);
                synchronized(this){
                    board[x][y] = 0;
                    //put back the stones this move had captured
                    if(m.xs!= null){
                        for(int i = 0; i<m.xs.length; ++i){
                            final byte c_ = m.xs[i];
                            final byte r_ = m.ys[i];
                            board[c_][r_] = (byte)(1- who + 1);
                        }
                    }
                    --moveCount;

                    --countB;
                    activePlayer = (byte)(1 - who);
                    lastActive = (byte)(1 - who);
                }

                //restore the last-move marker
                if(prevIndex > 0){
                    final MoveRecord m2 = playback.moves[prevIndex - 1];
                    final byte who2 = m2.label[2];
                    final byte x2 = m2.label[3];
                    final byte y2 = m2.label[4];
                    // anchorIndex holds the colour of that earlier move, or -1 when there is no
                    // earlier move.
                    anchorIndex = (byte)(who2 + 1);
                    lastRow2 = x2;
                    lastCol2 = y2;
                }
                else{
                    anchorIndex = -1;
                    lastCol2 = -1;
                    lastRow2 = -1;
                }

                // Updates which replay buttons are enabled for the new position.
                updateTimerSlots(false);
                TT365.isCurrentMark((LayoutPanel) this);
            }
        }
    }

    /**
     * Applies every remaining replay move at once. enabled = false makes handleMove remove
     * captures without sleeping or playing sounds. This works only after stepping has begun, and
     * countB ends equal to countA.
     */
    private void redoMoves() {
        if (playback == null || playback.moves == null)
            return;
        boolean flag;
        synchronized (this) {
            flag = asyncBusy;
        }
        if (flag && countB < countA) {
            while (countB < countA) {
                synchronized(this){
                    final MoveRecord m = playback.moves[countB];
                    final Packet move = new Packet();
                    move.type = m.code;
                    move.payload = m.label;
                    move.enabled = false;
                    handleMove(move);
                }
                ++countB;
            }
            updateTimerSlots(false);
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    // flood-fills from (r2, c2) through empty points (3) and stones of srcColor, marking them with 4
    private void markGroup(final int r2, final int c2, final int srcColor) {
        // Each cell is set to 4 before recursing, so the flood cannot loop. The recursion goes as
        // deep as the flooded area is large.
        boardGrid[r2][c2] = 4;
        if(r2 > 0 && (boardGrid[r2 - 1][c2] == 3 || boardGrid[r2 - 1][c2] == srcColor)){
            markGroup(r2 - 1, c2, srcColor);
        }
        if(r2 < boardSize - 1 && (boardGrid[r2 + 1][c2] == 3 || boardGrid[r2 + 1][c2] == srcColor)){
            markGroup(r2 + 1, c2, srcColor);
        }
        if(c2 > 0 && (boardGrid[r2][c2 - 1] == 3 || boardGrid[r2][c2 - 1] == srcColor)){
            markGroup(r2, c2 - 1, srcColor);
        }
        if(c2 < boardSize - 1 && (boardGrid[r2][c2 + 1] == 3 || boardGrid[r2][c2 + 1] == srcColor)){
            markGroup(r2, c2 + 1, srcColor);
        }
    }
    /**
     * Applies one packet. Types 77 and 78 are moves with at least 15 bytes: table id, side (0 or
     * 1), column, row, the mover's time allowance, its used time and its period move count.
     * Outside replay, a move from a side other than lastActive is dropped. The stone goes in as
     * side + 1, the clock fields are updated, opponent groups without liberties are removed, then
     * the mover's own, and the move is added to moveHistory.
     */
    private void handleMove(final Packet pkt) {
        if(pkt == null)return;
        if(pkt.type == 77 || pkt.type == 78){
            if(pkt.payload == null || pkt.payload.length < 15)
                return;
            final byte who = pkt.payload[2];
            if(who != 0 && who != 1)
                return;
            synchronized(this){
                if(!compactMode2 && lastActive != who)
                    return; //skip this move
            }
            final byte c = pkt.payload[3];
            final byte r = pkt.payload[4];
            if(c < 0 || c >= boardSize || r < 0 || r >= boardSize)
                return;
            final int score1 = ByteCodec.decodeInt(pkt.payload, 5);
            final int score2 = ByteCodec.decodeInt(pkt.payload, 9);
            // pos is the mover's period move count as reported by the sender.
            final short pos = ByteCodec.decodeShort(pkt.payload, 13);

            synchronized(this){
                ++moveCount;
                board[c][r] = (byte)(who + 1);
                lastRow2 = c;
                lastCol2 = r;
                anchorIndex = who + 1;
                captureCounts[c][r] = (short)moveCount;
                bidTotals[who] = score1;
                elapsedMs[who] = lastSums[who] = score2;

                // For each side, a count of 0 after move 2 starts its second setting. Once in it,
                // reaching the period's move limit starts a fresh period with the count at 1.
                // Example: with a limit of 5, the fifth move in a period sets the count back to 1.
                if (who == currentPlayer) {
                    ++chainLength;
                    ++groupLengths[currentPlayer];
                    if (pos == 0 && moveCount > 2) {
                        busyLoading = true;
                        chainLength = 1;
                        groupLimits[currentPlayer] = groupSizes[1];
                        groupLengths[currentPlayer] = 1;
                    } else if (busyLoading
                            && groupLengths[currentPlayer] >= groupLimits[currentPlayer]) {
                        chainLength = 1;
                        groupLimits[currentPlayer] = groupSizes[1];
                        groupLengths[currentPlayer] = 1;
                    }
                }
                else{
                    ++chainLength2;
                    ++groupLengths[1 - currentPlayer];
                    if (pos == 0 && moveCount > 2) {
                        busySaving = true;
                        chainLength2 = 1;
                        groupLimits[1 - currentPlayer] = groupSizes[1];
                        groupLengths[1 - currentPlayer] = 1;
                    } else if (busySaving
                            && groupLengths[1 - currentPlayer] >= groupLimits[1 - currentPlayer]) {
                        chainLength2 = 1;
                        groupLimits[1 - currentPlayer] = groupSizes[1];
                        groupLengths[1 - currentPlayer] = 1;
                    }
                }
            }

            //capture opponent stones first
            boolean flag = pkt.enabled ? true : false;
            boolean captured = false;
            MoveRecord m = null;
            capturedStones = null;
            // The opponent's colour is 2 - who: side 0 plays 1s, so the 2s are scanned.
            synchronized(this){
                scanGroups(2 - who, true);
            }
            // Replay mode keeps no move history.
            if(!compactMode2){
                m = new MoveRecord();
                m.code = pkt.type;
                m.label = pkt.payload;
            }
            if(capturedStones != null){
                int capturedCount = capturedStones.size();
                if(capturedCount > 0){
                    //keep the captured stones so that undo can put them back
                    if (m != null) {
                        m.xs = new byte[capturedCount];
                        m.ys = new byte[capturedCount];
                        for(int i = 0; i< capturedCount; ++i){
                            final Position p = (Position)capturedStones.get(i);
                            m.xs[i] = (byte)p.posX;
                            m.ys[i] = (byte)p.posY;
                        }
                    }
                    // Live moves wait 150 ms after the new stone is shown before the captured
                    // stones vanish. The sleep blocks the calling thread.
                    if(pkt.enabled){
                        if (flag) {
                            flag = false;
                            TT365.isCurrentMark((LayoutPanel) this);
                            if (connection == null || connection.soundOn) {
                                TT365.recordEvent(R.raw.go_put);
                            }
                        }
                        try{
                            Thread.sleep(150);
                        }catch(Throwable t){}
                        for (int i = 0; i < capturedCount; ++i) {
                            final Position p = (Position) capturedStones.get(i);
                            board[p.posX][p.posY] = 0;
                        }
                        captured = true;
                    }
                    else{
                        for (int i = 0; i < capturedCount; ++i) {
                            final Position p = (Position) capturedStones.get(i);
                            board[p.posX][p.posY] = 0;
                        }
                    }
                }
            }

            //check capture myself (tizi)
            capturedStones = null;
            // Then the mover's own groups are scanned. Stones lost this way are removed from the
            // board but not stored in the MoveRecord, and live moves wait 500 ms.
            synchronized(this){
                scanGroups(who + 1, false);
            }
            if(capturedStones != null){
                int capturedCount = capturedStones.size();
                if(capturedCount > 0){
                    for(int i = 0; i< capturedCount; ++i){
                        final Position p = (Position)capturedStones.get(i);
                        board[p.posX][p.posY] = 0;
                    }
                    if(pkt.enabled){
                        if (flag) {
                            flag = false;
                            TT365.isCurrentMark((LayoutPanel) this);
                            if (connection == null || connection.soundOn) {
                                TT365.recordEvent(R.raw.go_put);
                            }
                        }
                        try{
                            Thread.sleep(500);
                        }catch(Throwable t){}
                        captured = true;
                    }
                }
            }

            // The turn passes to the other side. When it becomes this side's turn, undo (0) is
            // enabled if this side moved first or more than one move was made, draw (1) is always
            // enabled, and counting (4) is enabled after move 5.
            synchronized(this){
                if(!compactMode2 && m != null)
                    moveHistory.add(m);

                lastMoveTime = System.currentTimeMillis();
                activePlayer = (byte)(1 - who);
                lastActive = activePlayer;
                if(activePlayer == currentPlayer && !finished){
                    if(moveCount > 5) achievements[4] = true;
                    if(currentPlayer == firstPlayer || moveCount > 1) achievements[0] = true;
                    achievements[1] = true;
                }
            }
            //play sound
            if (flag || captured) {
                TT365.isCurrentMark((LayoutPanel) this);
                if (flag) {
                    if (connection == null || connection.soundOn) {
                        TT365.recordEvent(R.raw.go_put);
                    }
                }
                else if(captured && (connection == null || connection.soundOn)){
                    TT365.recordEvent(R.raw.go_tizi);
                }
            }
            if(moveCount > 5 && !finished) achievements[4] = true;
            if (flag || captured) {
                synchronized(this){
                    lastMoveTime = System.currentTimeMillis();
                }
            }
        }
        else if (pkt.type == 26) {
            // Type 26 carries the ready side in byte 2 and the first player in byte 3.
            onSideReady(pkt.payload[2], pkt.payload[3]);
        }
    }
    /**
     * Each layer first resets the clip to the full screen with REPLACE, because earlier drawing may
     * have narrowed it with INTERSECT. Layers are painted in this order, so later ones cover
     * earlier ones. The dragged menus and panels come last so they stay on top.
     */
    private void drawLayers(Canvas canvas) {
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.REPLACE);
        analysisState.draw(canvas);

        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.REPLACE);
        boardC.draw(canvas);

        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.REPLACE);
        toolbar.drawContent(canvas);

        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.REPLACE);
        TT365.mainView.fillLeftRect(canvas, centerRect);
        if (dragMode == 3){
            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                    Region.Op.REPLACE);
            TT365.mainView.fillRightRect(canvas, cursorRect);
            if (dragIndex != -1) {
                TT365.mainView.drawArrowButton(canvas, counterA, counterB, dragIndex);
            }
        }

        //draw menus and icon manually if toggled
        if(analysisState != null && analysisState.editMenu != null && analysisState.editMenu.dragging)
            analysisState.editMenu.draw(canvas);
        if(analysisState.pasteMenu != null && analysisState.pasteMenu.dragging)
            analysisState.pasteMenu.draw(canvas);
        if(boardC.editMenu != null && boardC.editMenu.dragging)
            boardC.editMenu.draw(canvas);
        if(boardC.pasteMenu != null && boardC.pasteMenu.dragging)
            boardC.pasteMenu.draw(canvas);
        if(boardLayout != null)
            boardLayout.drawPanel(canvas);
        if(hintLabel != null)
            hintLabel.draw(canvas);
        if(levelSelectPanel != null)
            levelSelectPanel.draw(canvas);
        if (effect != null)
            effect.draw(canvas);
    }
    /**
     * Opens the game menu at dividerY when the released top item is the menu item, outside replay
     * mode.
     */
    private void onTimerTick(final MoveType tmr) {
        if(tmr != null && !compactMode2){
            if(tmr == dialog2){
                showMenu(0, ChatLayout.dividerY, false);
                clock.redraw();
            }
        }
    }

    /**
     * Returns pooled Piece i, creating the pool on first use and appending a new Piece when i is
     * past its end. Callers ask for indices in order from cardViewCount, so each call appends at
     * most one.
     */
    private Piece obtainFrame(final int i) {
        if (framePool == null) 
            framePool = new ViewPool();
        Piece v = null;
        if (i < framePool.size) {
            v = ViewPool.get(framePool, i);
        } else {
            v = new Piece(0);
            ViewPool.add(framePool, v);
        }
        return v;
    }

    /**
     * Draws the board texture (or plain wood colour), the grid with a doubled outer border, star
     * points, coordinates, the last-move cross and the centred start button. Positions come from
     * boardOriginX/Y (the pan offset), offsetX/Y, boardPadding and cellSize: line k lies at
     * padding + cellSize / 2 + k * cellSize.
     */
    private void drawBoard(final Canvas canvas) {
        canvas.clipRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width,
                boardRect.top + boardRect.height, Region.Op.INTERSECT);
        if (background != null) {
            TT365.drawTiled(canvas, background, offsetX + boardOriginX,
                    offsetY + boardOriginY, boardPixelWidth, boardPixelHeight, null);
        } else {
            sizePaint.setARGB(255, 204, 168, 118);
            canvas.drawRect(boardOriginX + offsetX, boardOriginY + offsetY,
                    boardOriginX + offsetX + boardPixelWidth, boardOriginY
                    + offsetY + boardPixelHeight, sizePaint);
        }
        sizePaint.setColor(boardStyle.getArgb());
        int x1 = boardOriginX + offsetX + boardPadding + cellSize / 2, y1 = boardOriginY
                + offsetY + boardPadding + cellSize / 2;
        int x2 = x1 + cellSize * (boardSize - 1), y2 = y1 + cellSize * (boardSize - 1);

        canvas.clipRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width,
                boardRect.top + boardRect.height, Region.Op.INTERSECT);
        canvas.drawLine(x1 - 1, y1 - 1, x2 - 1, y1 - 1, sizePaint);
        canvas.drawLine(x1 - 1, y1 - 1, x1 - 1, y2 - 1, sizePaint);
        for (int j = 0; j < boardSize; ++j) {
            canvas.drawLine(x1, y1, x1, y2, sizePaint);
            x1 += cellSize;
        }
        x1 = boardOriginX + offsetX + boardPadding + cellSize / 2;
        for (int j = 0; j < boardSize; ++j) {
            canvas.drawLine(x1, y1, x2, y1, sizePaint);
            y1 += cellSize;
        }
        x1 = boardOriginX + offsetX + boardPadding + cellSize / 2;

        // draw right and bottom border
        canvas.drawLine(x2 + 1, y2 + 1, x2 + 1, boardOriginY + offsetY
                + boardPadding + cellSize / 2 - 1, sizePaint);
        canvas.drawLine(x2 + 1, y2 + 1, x1 - 1, y2 + 1, sizePaint);

        // draw star points
        for (int i_ = 3; i_ < 16; i_ += 6) {
            final int i = i_;
            final int x = boardOriginX + offsetX + boardPadding + cellSize / 2
                    + cellSize * i;
            for (int j_ = 3; j_ < 16; j_ += 6) {
                final int y = boardOriginY + offsetY + boardPadding + cellSize / 2
                        + cellSize * j_;
                for (int j = 2; j < 2+ 2; ++j) {
                    canvas.drawLine(x - j, y, x, y - j, sizePaint);
                    canvas.drawLine(x - j, y, x, y + j, sizePaint);
                    canvas.drawLine(x + j, y, x, y - j, sizePaint);
                    canvas.drawLine(x + j, y, x, y + j, sizePaint);
                }
            }
        }

        // draw coordinates
        sizePaint.setARGB(255, 0, 0, 0);
        int i_ = ChatLayout.fitTextIndex("19", cellSize/3, 0);
        final int lineIndex = ChatLayout.fitLineHeightIndex(cellSize/4, 0);
        i_ = i_ > lineIndex ? lineIndex : i_;
        final Paint paint = ChatLayout.paints[i_];
        int u1, v1;

        paint.setARGB(255, 0, 0, 0);
        u1 = boardOriginY + offsetY + boardPadding + cellSize / 2 - 5;
        final int tempFontW = (int)paint.measureText("9");
        // Side 1 sees the board unturned, with column numbers along the top. Side 0 sees it turned
        // 180 degrees, with numbers along the bottom in reverse order. Numbers from 10 up are
        // drawn as a "1" left of the point and the units digit on it.
        if(currentPlayer == 1){
            for(int r = 1; r < 10; ++r){
                canvas.drawText(r + "",
                        boardOriginX + offsetX + boardPadding + cellSize / 2 + (r - 1) * cellSize - tempFontW / 2,
                        u1, paint);
            }
            for(int r = 10; r < 20; ++r){
                final int d1 = boardOriginX + offsetX + boardPadding + cellSize / 2 + (r - 1) * cellSize;
                canvas.drawText("1", d1 - tempFontW, u1, paint);
                canvas.drawText((r-10) + "",
                        d1, u1, paint);
            }
        }
        else{
            v1 = boardOriginY + offsetY + boardPadding
                            + boardSize * cellSize - cellSize / 2
                            + ChatLayout.lineHeights[i_] + 2;
            for(int r = boardSize; r >= 10; --r){
                final int d1 = boardOriginX + offsetX + boardPadding + cellSize / 2 + (boardSize - r) * cellSize;
                canvas.drawText("1", d1 - tempFontW, v1, paint);
                canvas.drawText((r-10) + "",
                        d1, v1, paint);
            }
            for(int r = 9; r > 0; --r){
                canvas.drawText(r + "",
                        boardOriginX + offsetX + boardPadding + cellSize / 2 + (19 - r) * cellSize - tempFontW / 2,
                        v1, paint);
            }
        }

        final String[] numeral = {"一", "二", "三", "四", "五", "六", "七",
                "八", "九", "十"};
        final int tempFontW_ = (int)paint.measureText("十");
        int u = ChatLayout.lineHeights[i_]/2 + (boardOriginY
                + offsetY + boardPadding + cellSize / 2 );
        int v = boardOriginX + offsetX + boardPadding + cellSize / 2
                - tempFontW_ - 5 ;

        // Row labels use Chinese numerals. Rows from index 10 up stack 十 over the units numeral,
        // on the left for side 1 and on the right, reversed, for side 0.
        if(currentPlayer == 1){
            for(int c = 0; c < 10; ++c){
                canvas.drawText(numeral[c], v, u, paint);
                u += cellSize;
            }
            for(int c = 10; c < boardSize; ++c){
                final int rowY = boardOriginY + offsetY + boardPadding + cellSize / 2 + cellSize * c;
                canvas.drawText("十", v, rowY, paint);
                canvas.drawText(numeral[c - 10], v, rowY + ChatLayout.lineHeights[i_] - 3, paint);
            }
        }
        else{
            final int leftx = boardOriginX + offsetX + boardPadding + boardSize * cellSize - cellSize / 2 + 3;
            for(int c = boardSize - 1; c >= 10; --c){
                final int rowY = boardOriginY + offsetY + boardPadding + cellSize / 2 + (boardSize - 1 - c) * cellSize;
                canvas.drawText("十", leftx, rowY, paint);
                canvas.drawText(numeral[c - 10], leftx, rowY + ChatLayout.lineHeights[i_] - 2, paint);
            }
            final int topy2 = boardOriginY + offsetY + boardPadding + cellSize / 2 + cellSize * 9;
            int rightx2 = ChatLayout.lineHeights[i_] / 2 + topy2 - 1;
            for(int c = 9; c >= 0; --c){
                canvas.drawText(numeral[c], leftx, rightx2, paint);
                rightx2 += cellSize;
            }
            
        }        

        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.REPLACE);
        // Stones are drawn after the clip is widened back to the whole screen.
        drawBoard2(canvas);
        
        //mark the last move with a red cross
        if((dianStage < 2) && lastCol2 != -1 && lastRow2 != -1 && highlightIndex == 0){
                int ic, id;
                final Paint p = ChatLayout.sizePaint;
                if(currentPlayer == 1){
                    ic = boardOriginX + offsetX + boardPadding + lastRow2 * cellSize + cellSize / 2;
                    id = boardOriginY + offsetY + boardPadding + lastCol2 * cellSize + cellSize / 2;
                }
                else{
                    ic = boardOriginX + offsetX + boardPadding + (boardSize-1-lastRow2) * cellSize + cellSize / 2;
                    id = boardOriginY + offsetY + boardPadding + (boardSize-1-lastCol2) * cellSize + cellSize / 2;
                }
                p.setARGB(255, 255, 0, 0);
                // Each arm of the cross is a quarter cell, at least 3 and at most half a cell.
                // Example: cellSize 24 gives 6.
                int markSize = (cellSize/4)>3?(cellSize/4):3; //min
                markSize = markSize > cellSize/2?cellSize/2:markSize; //max
                canvas.drawLine(ic, 
                        id-markSize, ic, id+markSize, p); 
                canvas.drawLine(ic -markSize, id, ic+ markSize, id, p); 
        }

        //draw the popup centred on the board
        if (dialog != null && dialog.visible) {
            final int width = (ChatLayout.lineHeight *2
                    + ChatLayout.lineHeight);
            final int height = (ChatLayout.lineHeight
                    + ChatLayout.lineHeight / 2);
            final int x2_ = (boardOriginX + boardRect.left + (boardRect.width - width) / 2);
            final int y2_ = (boardOriginY + boardRect.top + (boardRect.height - height) / 2);
            dialog.setBounds(x2_, y2_, width, height);
            dialog.draw(canvas);
        }
    }
    /** Count result for a watcher (86): the reader has set stoneCounts; the marking side passes on and the result is shown. */
    public final void showCounts(byte result, int turn) {
        mode2 = result;
        currentTurn = 1 - turn;
        TT365.repaint((LayoutPanel) this);
        TT365.display.showDialog("点目结果：\n黑方：" + formatCount(firstPlayer) + "，白方：" + formatCount(1 - firstPlayer) + "，" + describeResult(), 0, this);
    }

    /**
     * Formats a score kept in tenths: 1855 gives "185.5子" and 1850 gives "185子". Only a remainder
     * of exactly 5 shows a fraction.
     */
    private String formatCount(int color) {
        int count = stoneCounts[color];
        String s = "" + count / 10;
        s = (count % 10 == 5) ? s + ".5" : s;
        return s + "子";
    }

	/**
	 * Paints the background over the board area, then the board, then the player panels. The
	 * background is reloaded when missing or dirty, unless teardown has begun (backgroundLoaded).
	 * It loads the custom file from TT365.userDir, otherwise the chosen built-in image, otherwise
	 * the first built-in, and then saves the choice with saveGame.
	 */
	private void drawScene(Canvas canvas) {
		if (backgroundImage2 == null
				|| backgroundDirty) {

			if (!backgroundLoaded) {
				backgroundDirty = false;
				BitmapHolder.recycle(backgroundImage2);
				backgroundImage2 = null;

				try {
					if (backgroundFile == null) {
						// An out-of-range index is reset to 1 before loading.
						if (backgroundIndex < 0
								|| backgroundIndex > TT365.argsList.length - 1) {
							backgroundIndex = 1;
						}

						backgroundImage2 = new BitmapHolder();
						BitmapHolder
								.loadFromAssets(
										backgroundImage2,
										TT365.mainView.getResources()
												.getAssets(),
										"images/backgrounds/"
												+ TT365.argsList[backgroundIndex],
										1);
					} else {

						File bgFile = new File(TT365.userDir,
								backgroundFile);
						if (bgFile.exists()) {
							backgroundImage2 = new BitmapHolder();
							BitmapHolder.loadFromFile(
									backgroundImage2, bgFile,
									1);
						}
					}

					// 加载失败时丢弃
					if (backgroundImage2 != null
							&& backgroundImage2.bitmap == null) {
						BitmapHolder.recycle(backgroundImage2);
						backgroundImage2 = null;
					}
				} catch (Throwable e) {
					backgroundImage2 = null;
				}

				// 回退到默认背景
				if (backgroundImage2 == null) {
					backgroundImage2 = new BitmapHolder();
					BitmapHolder.loadFromAssets(backgroundImage2, TT365.mainView
							.getResources().getAssets(),
							"images/backgrounds/"
									+ TT365.argsList[0],
							1);
				}
				saveGame();
			}

			if (backgroundImage2 != null) {
				TT365.mainView.stage = 0;
			}
		}

		if (backgroundImage2 != null
				&& backgroundImage2.bitmap != null) {
			ColorMatrixColorFilter colorFilter = null;
			// Brightness and contrast scale the RGB channels: mode 1 multiplies by 1 + amount /
			// 100, and any other non-zero mode by 1 - amount / 100. Example: mode 1 with 20 gives
			// 1.2, and mode -1 with 50 gives 0.5.
			if (filterMode != 0 && filterAmount != 0) {
				ColorMatrix cm = new ColorMatrix();
				float scale;
				if (filterMode == 1) {
					scale = 1.0f + filterAmount / 100.0f;
				} else {
					scale = 1.0f - filterAmount / 100.0f;
				}
				float[] mat = new float[] { scale, 0, 0, 0, 0, 0, scale, 0,
						0, 0, 0, 0, scale, 0, 0, 0, 0, 0, 1, 0 };
				cm.set(mat);
				colorFilter = new ColorMatrixColorFilter(cm);
			}
			TT365.drawTiled(canvas, backgroundImage2,
					boardRect.left,
					boardRect.top,
					boardRect.width,
					boardRect.height,
					colorFilter);
		} else {
			sizePaint.setARGB(0xff, 0, 0x40, 0);
			canvas.drawRect(boardRect.left,
					boardRect.top, boardRect.left + boardRect.width,
					boardRect.top + boardRect.height,
					sizePaint);
		}

		drawBoard(canvas);

		// REPLACE with the full screen widens the clip back out after drawBoard, so the panels
		// outside the board area can draw.
		canvas.clipRect(0, 0, screenWidth, screenHeight,
				Region.Op.REPLACE);

		// Player panels are drawn only at sizeLevel 3 or more, in the layout chosen by cursorMode.
		if (sizeLevel >= 3) {
			if (cursorMode == 1) {

				// In this layout the panels fill the bands above and below the board. twoLine puts
				// the name under the other text when two label lines plus 10 fit.
				int top = offsetY - boardRect.top;
				boolean twoLine = top >= lineHeights[labelWidth]
						* 2 + 10;

				Paint paint = paints[labelWidth];

				// The arrow is one label line tall, cut to leave half a line of the band, but not
				// smaller than half a line unless the band itself is smaller.
				int specHeight = lineHeights[labelWidth];
				if (specHeight > top - lineHeight / 2) {
					specHeight = top - lineHeight / 2;
				}
				if (specHeight < lineHeight / 2) {
					if (top >= lineHeight / 2) {
						specHeight = lineHeight / 2;
					} else {
						specHeight = top;
					}
				}
				int triWidth = specHeight * 2 / 3;

				// 绘制落子方提示箭头
				if (this.playing
						|| this.aiThinking) {
					int notPlayer = (currentPlayer + 1) % 2;
					if (activePlayer == notPlayer) {
						int tx = boardOriginX + offsetX;
						int ty = boardOriginY + (offsetY + boardRect.top) / 2;
						int tw = triWidth;
						int th = specHeight;
						tx = tx < boardOriginX + boardRect.left + 2 ? boardOriginX
								+ boardRect.left + 2
								: tx;
						drawArrow(canvas,
								tx,
								ty,
								tw,
								th,
								textColor2,
								0x02);
					}
					if (activePlayer == currentPlayer) {
						int tx = boardOriginX + offsetX;
						int ty = boardOriginY + offsetY + boardPixelHeight
								+ (offsetY - boardRect.top)
								/ 2;
						int tw = triWidth;
						int th = specHeight;
						tx = tx < boardOriginX + boardRect.left + 2 ? boardOriginX
								+ boardRect.left + 2
								: tx;
						drawArrow(canvas,
								tx,
								ty,
								tw,
								th,
								textColor2,
								0x02);
					}
				}

				// 绘制玩家对战信息
				int playerMode = (currentPlayer + 1) % 2;
				// The side that is not currentPlayer is shown above the board and this side below
				// it.
				int basePos = boardOriginX + offsetX
						+ specHeight;
				if (cursorType == 1) {// 头像样式
					BitmapHolder playerCellTexture = null;

					// Falls back to the default avatar when the player's avatar has no frame.
					if (!FrameCursor.isEmpty(avatars[playerMode])) {// 头像
						playerCellTexture = avatars[playerMode]
								.currentFrame();
					}
					if (playerCellTexture == null
							|| playerCellTexture.drawable == null) {
						playerCellTexture = TT365.getDicon150();
					}

					int ty = boardOriginY
							+ boardRect.top
							+ (offsetY - boardRect.top - cardSize)
							/ 2;

					if (playerCellTexture != null
							&& playerCellTexture.drawable != null) {
						playerCellTexture.drawable.setBounds(
								basePos,
								ty,
								basePos + cardSize,
								ty + cardSize);
						playerCellTexture.drawable.draw(canvas);
						// With animation on, a pooled Piece takes the avatar cursor and bounds.
						// draw restarts the timer when any Piece was used.
						if (handicapStones > 0
								&& FrameCursor.isValid(avatars[playerMode])) {
							Piece gentaSpriteFrame = obtainFrame(cardViewCount);
							++cardViewCount;
							gentaSpriteFrame.clip = boardRect;

							gentaSpriteFrame.cursor = avatars[playerMode];
							gentaSpriteFrame.setBounds(basePos,
									ty,
									basePos + cardSize,
									ty + cardSize);
							gentaSpriteFrame.active = true;
						}
					}
					// The card bounds are saved here for hit testing in setSize.
					cardBounds[playerMode].left = basePos;
					cardBounds[playerMode].top = ty;
					cardBounds[playerMode].width = cardSize;
					cardBounds[playerMode].height = cardSize;

					// 选中的头像加红框
					if (hitIndex == playerMode) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(
								0xff,
								0xff,
								0,
								0);
						canvas.drawRect(cardBounds[playerMode].left - 2,
								cardBounds[playerMode].top - 2,
								cardBounds[playerMode].left + cardSize + 2,
								cardBounds[playerMode].top + cardSize + 2,
								sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}

					basePos += cardSize
							+ lineHeights[labelWidth] / 2;
				}

				Paint numPaint = paints[largeTextSize];

				{// 顶部文本信息
					int ty = boardOriginY
							+ boardRect.top
							+ (offsetY - boardRect.top - lineHeights[largeTextSize])
							/ 2;
					numPaint.setColor(textColor1.getArgb());

					// The clock shows the current allowance minus the time used. remain is the
					// period's moves left, never below 0.
					String s = TimeFormat.formatDuration(
							bidTotals[playerMode]
									- elapsedMs[playerMode]);
					leftFrame.left = basePos;
					leftFrame.width = (int) numPaint.measureText(s) + 1;
					leftFrame.top = ty;
					leftFrame.height = lineHeights[largeTextSize];
					canvas.drawText(
						s,
						basePos,
							leftFrame.top
							+ ascents[largeTextSize], numPaint);
					int countX = leftFrame.width
							+ lineHeights[largeTextSize] / 2
							+ basePos;

					numPaint.setColor(textColor2.getArgb());
					int remain = groupLimits[playerMode] - groupLengths[playerMode];
					if (remain < 0) {
						remain = 0;
					}
					canvas.drawText("" + remain,
							countX,
							leftFrame.top
									+ ascents[largeTextSize],
							numPaint);
					int textX = countX + ((int) numPaint.measureText("" + remain)
							+ lineHeights[labelWidth]);
					int textY;
					if (twoLine) {
						textY = boardOriginY
								+ boardRect.top
								+ (offsetY - boardRect.top - lineHeights[labelWidth] * 2)
								/ 2;
						textX += lineHeights[labelWidth];
					} else {
						textY = boardOriginY
								+ boardRect.top
								+ (offsetY - boardRect.top
										- lineHeights[labelWidth]) / 2;
					}

					int nameX;
					if (cursorType == 1) {// 头像样式
						paint.setColor(textColor3.getArgb());
						canvas.drawText("比分：" + (int) elapsed[playerMode],
								textX, ascents[labelWidth] + textY, paint);
						nameX = (int) paint.measureText("比分："
								+ (int) elapsed[playerMode])
								+ lineHeights[labelWidth] + textX;
					} else {
						nameX = textX;
					}

					// 名字右边界, 头像样式下让出步数的位置
					int nameRight = boardOriginX + boardRect.left + boardRect.width;
					if (cursorType == 1) {
						nameRight = (int) paint.measureText(players[playerMode].title)
								+ lineHeights[labelWidth] + nameX;
						// The move count is pushed right to the board's edge when that edge is
						// further right, and kept 2 pixels inside the area.
						int moveWidth = (int) paint.measureText("" + moveCount) + 1;
						if (nameRight + moveWidth < boardOriginX + offsetX + boardPixelWidth) {
							nameRight = boardOriginX + offsetX + boardPixelWidth - moveWidth;
						}
						if (nameRight + moveWidth > boardOriginX + boardRect.left + boardRect.width - 2) {
							nameRight = boardOriginX + boardRect.left + boardRect.width - 2 - moveWidth;
						}
						paint.setColor(textColor2.getArgb());
						canvas.drawText("" + moveCount, nameRight,
								leftFrame.top + ascents[labelWidth], paint);
						nameRight -= 5;
					}
					// Clips the name at nameRight. The REPLACE call after the name undoes this.
					canvas.clipRect(boardOriginX + boardRect.left,
							boardOriginY + boardRect.top,
							nameRight,
							boardOriginY + boardRect.top + boardRect.height,
							Region.Op.INTERSECT);

					// 名字过长时截断并加 ".."
					String name = players[playerMode].title;
					int length = name.length();
					// Characters are dropped from the end until the name plus ".." fits between
					// nameX and nameRight. If nothing fits, only ".." is drawn.
					if (length > 0 && paint.measureText(name) > nameRight - nameX) {
						while (length > 0
								&& paint.measureText(name + "..") > nameRight - nameX) {
							if (length <= 1) {
								name = "";
								break;
							}
							length--;
							name = name.substring(0, length);
							length = name.length();
						}
						name = name + "..";
					}
					paint.setColor(textColor4.getArgb());
					if (!twoLine) {
						canvas.drawText(name, nameX,
								textY + ascents[labelWidth], paint);
					} else {
						canvas.drawText(name, textX,
								textY + lineHeights[labelWidth]
										+ ascents[labelWidth], paint);
					}
					canvas.clipRect(0, 0, screenWidth, screenHeight,
							Region.Op.REPLACE);
				}

				// This side's panel goes below the board with the same parts, but its name is not
				// shortened.
				playerMode = currentPlayer;
				basePos = boardOriginX
						+ offsetX + specHeight;
				if (cursorType == 1) {// 头像样式
					BitmapHolder playerCellTexture = null;
					if (!FrameCursor.isEmpty(avatars[playerMode])) {// 头像
						playerCellTexture = avatars[playerMode]
								.currentFrame();
					}
					if (playerCellTexture == null
							|| playerCellTexture.drawable == null) {
						playerCellTexture = TT365.getDicon150();
					}

					int ty2 = boardOriginY
							+ offsetY + boardPixelHeight
							+ (offsetY - boardRect.top - cardSize)
							/ 2;

					if (playerCellTexture != null
							&& playerCellTexture.drawable != null) {
						playerCellTexture.drawable
								.setBounds(
										basePos,
										ty2,
										basePos
												+ cardSize,
										ty2
												+ cardSize);
						playerCellTexture.drawable.draw(canvas);
						if (handicapStones > 0
								&& FrameCursor.isValid(avatars[playerMode])) {
							Piece gentaSpriteFrame = obtainFrame(cardViewCount);
							++cardViewCount;
							gentaSpriteFrame.clip = boardRect;

							gentaSpriteFrame.cursor = avatars[playerMode];
							gentaSpriteFrame
									.setBounds(basePos,
											ty2,
											basePos
													+ cardSize,
											ty2
													+ cardSize);
							gentaSpriteFrame.active = true;
						}
					}
					cardBounds[playerMode].left = basePos;
					cardBounds[playerMode].top = ty2;
					cardBounds[playerMode].width = cardSize;
					cardBounds[playerMode].height = cardSize;
					if (hitIndex == playerMode) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(
								0xff,
								0xff,
								0,
								0);
						canvas.drawRect(cardBounds[playerMode].left - 2,
								cardBounds[playerMode].top - 2,
								cardBounds[playerMode].left + cardSize + 2,
								cardBounds[playerMode].top
										+ cardSize + 2,
								sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					basePos += cardSize
							+ lineHeights[labelWidth] / 2;
				} // end 头像

				{// 底部文本信息
					int ty = boardOriginY
							+ offsetY + boardPixelHeight
							+ (offsetY - boardRect.top
									- lineHeights[largeTextSize]) / 2;
					numPaint.setColor(textColor1.getArgb());

					String s = TimeFormat.formatDuration(
							bidTotals[playerMode]
									- elapsedMs[playerMode]);
					rightFrame.left = basePos;
					rightFrame.width = (int) numPaint.measureText(s) + 1;
					rightFrame.top = ty;
					rightFrame.height = lineHeights[largeTextSize];
					canvas.drawText(s,
							basePos,
							rightFrame.top
									+ ascents[largeTextSize], numPaint);
					int countX = rightFrame.width
							+ lineHeights[largeTextSize] / 2
							+ basePos;

					numPaint.setColor(textColor2.getArgb());
					int remain = groupLimits[playerMode] - groupLengths[playerMode];
					if (remain < 0) {
						remain = 0;
					}
					canvas.drawText("" + remain,
							countX,
							rightFrame.top
									+ ascents[largeTextSize],
							numPaint);
					int textX = countX + ((int) numPaint.measureText("" + remain)
							+ lineHeights[labelWidth]);
					int textY;
					if (twoLine) {
						textY = boardOriginY
								+ offsetY + boardPixelHeight
								+ (offsetY - boardRect.top - lineHeights[labelWidth] * 2)
								/ 2;
						textX += lineHeights[labelWidth];
					} else {
						textY = boardOriginY
								+ offsetY + boardPixelHeight
								+ (offsetY - boardRect.top
										- lineHeights[labelWidth]) / 2;
					}

					int nameX;
					if (cursorType == 1) {// 头像样式
						paint.setColor(textColor3.getArgb());
						canvas.drawText("比分：" + (int) elapsed[playerMode],
								textX, ascents[labelWidth] + textY, paint);
						nameX = (int) paint.measureText("比分："
								+ (int) elapsed[playerMode])
								+ lineHeights[labelWidth] + textX;
					} else {
						nameX = textX;
					}

					paint.setColor(textColor4.getArgb());
					if (!twoLine) {
						canvas.drawText(
							players[playerMode].title,
								nameX,
								textY
										+ ascents[labelWidth], paint);
					} else {
						canvas.drawText(
							players[playerMode].title,
								textX,
								textY
										+ lineHeights[labelWidth]
										+ ascents[labelWidth], paint);
					}
				}
			} else if (cursorMode == 2) {
				// 信息竖排在棋盘右侧
				canvas.clipRect(boardOriginX + offsetX
								+ boardPixelWidth,
						boardOriginY + boardRect.top,
						boardOriginX + boardRect.left
								+ boardRect.width,
						boardOriginY + boardRect.top
								+ boardRect.height,
						Region.Op.INTERSECT);

				Paint paint = paints[labelWidth];
				// In this layout every text uses the label font; largeTextSize is overwritten, so
				// later frames use it too.
				largeTextSize = labelWidth;
				int specHeight = lineHeights[labelWidth] - 2;
				int triWidth = specHeight * 2 / 3;

				// 绘制落子方提示箭头
				if (this.playing
						|| this.aiThinking) {
					int notPlayer = (currentPlayer + 1) % 2;
					if (activePlayer == notPlayer) {
						int ty = boardOriginY + offsetY;
						ty = ty < boardOriginY + boardRect.top + 2 ? boardOriginY
								+ boardRect.top + 2
								: ty;
						int tx = boardOriginX + offsetX + boardPixelWidth;
						drawArrow(canvas,
								lineHeight / 2 + tx,
								ty,
								specHeight,
								triWidth,
								textColor2,
								0x01);
					}
					if (activePlayer == currentPlayer) {
						int ty = boardOriginY + offsetY + boardPixelHeight
								+ lineHeight / 2;
						drawArrow(canvas,
								boardOriginX + offsetX + boardPixelWidth,
								triWidth / 2 + ty,
								specHeight,
								triWidth,
								textColor2,
								0x04);
					}
				}

				int notCurrent = (currentPlayer + 1) % 2;
				int viewBase = boardOriginY + offsetY + specHeight;

				// 两名玩家信息所需的总高度, 用来限制头像大小
				int specSize = specHeight * 2
						+ lineHeights[labelWidth] / 4 * 2
						+ (leftFrame.height + lineHeights[labelWidth] / 4) * 2
						+ (lineHeights[labelWidth] + lineHeights[labelWidth] / 4) * 2
						+ (lineHeights[labelWidth] + lineHeights[labelWidth] / 4) * 2
						+ (lineHeights[labelWidth] + lineHeights[labelWidth] / 4) * 2
						+ lineHeights[labelWidth];
				int topMargin = (boardPixelHeight - specSize)
						/ 2;

				// cardSize is a field, so shrinking it to the margin here also affects later
				// frames.
				if (cardSize > topMargin) {
					cardSize = topMargin;
				}

				int textX = boardOriginX + offsetX + boardPixelWidth
						+ lineHeight / 2;

				// Avatars are drawn only when more than 15 pixels are left for them.
				if (cardSize > 15) {
					BitmapHolder playerCellTexture = null;
					if (!FrameCursor.isEmpty(avatars[notCurrent])) {// 头像
						playerCellTexture = avatars[notCurrent].currentFrame();
					}
					if (playerCellTexture == null
							|| playerCellTexture.drawable == null) {
						playerCellTexture = TT365.getDicon150();
					}

					int tx = textX;

					if (playerCellTexture != null
							&& playerCellTexture.drawable != null) {
						playerCellTexture.drawable
								.setBounds(
										tx,
										viewBase,
										tx + cardSize,
										viewBase + cardSize);
						playerCellTexture.drawable
								.draw(canvas);
						if (handicapStones > 0
								&& FrameCursor.isValid(avatars[notCurrent])) {
							Piece gentaSpriteFrame = obtainFrame(cardViewCount);
							++cardViewCount;
							gentaSpriteFrame.clip = boardRect;

							gentaSpriteFrame.cursor = avatars[notCurrent];
							gentaSpriteFrame
									.setBounds(tx,
											viewBase,
											tx
													+ cardSize,
											viewBase
													+ cardSize);
							gentaSpriteFrame.active = true;
						}
					}
					cardBounds[notCurrent].left = tx;
					cardBounds[notCurrent].top = viewBase;
					cardBounds[notCurrent].width = cardSize;
					cardBounds[notCurrent].height = cardSize;

					if (hitIndex == notCurrent) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(
										0xff,
										0xff,
										0,
										0);
						canvas.drawRect(
								cardBounds[notCurrent].left - 2,
								cardBounds[notCurrent].top - 2,
								cardBounds[notCurrent].left + cardSize + 2,
								cardBounds[notCurrent].top + cardSize + 2,
								sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}

					viewBase += cardSize + lineHeights[labelWidth] / 4;
				}

				{// 上方玩家, 自上而下排列
					paint.setColor(textColor1.getArgb());
					String s = TimeFormat.formatDuration(bidTotals[notCurrent]
							- elapsedMs[notCurrent]);
					leftFrame.width = (int) paint.measureText(s) + 1;
					leftFrame.left = textX;
					leftFrame.top = viewBase;
					leftFrame.height = lineHeights[labelWidth];
					canvas.drawText(s,
							textX,
							ascents[labelWidth] + viewBase, paint);

					int countY = leftFrame.height + lineHeights[labelWidth] / 4
							+ viewBase;
					paint.setColor(textColor2.getArgb());
					int remain = groupLimits[notCurrent] - groupLengths[notCurrent];
					canvas.drawText("" + (remain < 0 ? 0 : remain),
							textX,
							ascents[labelWidth] + countY, paint);

					int scoreY = lineHeights[labelWidth] + lineHeights[labelWidth] / 4
							+ countY;
					s = String.valueOf(elapsed[notCurrent]) + ": 比分";
					paint.setColor(textColor3.getArgb());
					canvas.drawText(s,
							textX,
							ascents[labelWidth] + scoreY, paint);

					int nameY = scoreY + (lineHeights[labelWidth] + lineHeights[labelWidth] / 4);
					paint.setColor(textColor4.getArgb());
					canvas.drawText(players[notCurrent].title,
							textX,
							nameY + ascents[labelWidth], paint);
				}

				// 步数显示在中间
				int moveY = boardOriginY + offsetY
						+ (boardPixelHeight - lineHeights[labelWidth]) / 2;
				paint.setColor(textColor2.getArgb());
				canvas.drawText("" + moveCount,
						textX,
						moveY + ascents[labelWidth], paint);

				{// 下方玩家, 自下而上排列
					int bottomY;
					if (cardSize < 16) {
						bottomY = boardOriginY + offsetY
								+ boardPixelHeight - specHeight;
					} else {
						int ty = boardOriginY + offsetY
								+ boardPixelHeight - specHeight - cardSize;

						BitmapHolder playerCellTexture = null;
						if (!FrameCursor.isEmpty(avatars[currentPlayer])) {// 头像
							playerCellTexture = avatars[currentPlayer].currentFrame();
						}
						if (playerCellTexture == null
								|| playerCellTexture.drawable == null) {
							playerCellTexture = TT365.getDicon150();
						}

						int tx = textX;

						if (playerCellTexture != null
								&& playerCellTexture.drawable != null) {
							playerCellTexture.drawable
									.setBounds(
											tx,
											ty,
											tx + cardSize,
											ty + cardSize);
							playerCellTexture.drawable
									.draw(canvas);
							if (handicapStones > 0
									&& FrameCursor.isValid(avatars[currentPlayer])) {
								Piece gentaSpriteFrame = obtainFrame(cardViewCount);
								++cardViewCount;
								gentaSpriteFrame.clip = boardRect;

								gentaSpriteFrame.cursor = avatars[currentPlayer];
								gentaSpriteFrame
										.setBounds(tx,
												ty,
												tx
														+ cardSize,
												ty
														+ cardSize);
								gentaSpriteFrame.active = true;
							}
						}
						cardBounds[currentPlayer].left = tx;
						cardBounds[currentPlayer].top = ty;
						cardBounds[currentPlayer].width = cardSize;
						cardBounds[currentPlayer].height = cardSize;

						if (hitIndex == currentPlayer) {
							sizePaint.setStyle(Paint.Style.STROKE);
							sizePaint.setARGB(
											0xff,
											0xff,
											0,
											0);
							canvas.drawRect(
									cardBounds[currentPlayer].left - 2,
									cardBounds[currentPlayer].top - 2,
									cardBounds[currentPlayer].left + cardSize + 2,
									cardBounds[currentPlayer].top + cardSize + 2,
									sizePaint);
							sizePaint.setStyle(Paint.Style.FILL);
						}

						bottomY = ty - lineHeights[labelWidth] / 4;
					}

					paint.setColor(textColor1.getArgb());
					String s = TimeFormat.formatDuration(bidTotals[currentPlayer]
							- elapsedMs[currentPlayer]);
					rightFrame.width = (int) paint.measureText(s) + 1;
					rightFrame.left = textX;
					rightFrame.height = lineHeights[labelWidth];
					// This side's rows stack upward from bottomY: clock, period moves, score,
					// name.
					int timeY = bottomY - leftFrame.height;
					rightFrame.top = timeY;
					canvas.drawText(s,
							textX,
							ascents[labelWidth] + timeY, paint);

					int countY = timeY - (lineHeights[labelWidth] + lineHeights[labelWidth] / 4);
					paint.setColor(textColor2.getArgb());
					int remain = groupLimits[currentPlayer] - groupLengths[currentPlayer];
					canvas.drawText("" + (remain < 0 ? 0 : remain),
							textX,
							ascents[labelWidth] + countY, paint);

					int scoreY = countY - (lineHeights[labelWidth] + lineHeights[labelWidth] / 4);
					s = String.valueOf(elapsed[currentPlayer]) + ": 比分";
					paint.setColor(textColor3.getArgb());
					canvas.drawText(s,
							textX,
							ascents[labelWidth] + scoreY, paint);

					int nameY = scoreY - (lineHeights[labelWidth] + lineHeights[labelWidth] / 4);
					paint.setColor(textColor4.getArgb());
					canvas.drawText(players[currentPlayer].title,
							textX,
							nameY + ascents[labelWidth], paint);
				}
				canvas.clipRect(0, 0, screenWidth, screenHeight,
						Region.Op.REPLACE);
			}
		}
	}

	private void saveRecord(int i) throws IOException {
		// Creates go/qipus under TT365.dataDir one level at a time, because mkdir does not create
		// missing parents.
		File qipuDir = new File(TT365.dataDir, "go");
		if (!qipuDir.exists()) {
			qipuDir.mkdir();
		}
		File qipusDir = new File(qipuDir, "qipus");
		if (!qipusDir.exists()) {
			qipusDir.mkdir();
		}
		// The file name is the date, the first player's name, '-', the second name, and the last
		// six digits of lastTick in brackets, ending in .qp.
		String date = TimeFormat.formatDate(lastTick);
		this.recordItem = this.panelView = new SavedGame();

		byte firstPlayer2 = this.firstPlayer;
		// 超出范围时按0处理
		if (firstPlayer2 < 0 || firstPlayer2 > 1) {
			firstPlayer2 = 0;
		}
		String fileName = date + this.players[firstPlayer2].title + "-" +
				this.players[1 - firstPlayer2].title + "("
				+ lastTick % 1000000
				+ ")";
		this.panelView.cacheFile = new File(qipusDir, fileName + ".qp");
		if (!this.panelView.cacheFile.exists()) {
			// If creation fails, the name is tried again with '?' replaced by 'x', then with only
			// the date and number. A failure on that last try is thrown to the caller.
			try {
				this.panelView.cacheFile.createNewFile();
			} catch (Throwable td) {
				fileName = fileName.replace('?', 'x');
				try {
					this.panelView.cacheFile = new File(qipusDir, fileName + ".qp");
					this.panelView.cacheFile.createNewFile();
				} catch (Throwable td2) {
					fileName = date + "(" + lastTick % 1000000 + ")";
					this.panelView.cacheFile = new File(qipusDir, fileName + ".qp");
					this.panelView.cacheFile.createNewFile();
				}
			}
		}
		// Header fields for saveRecord(); state 4 is written as the record's first byte.
		this.panelView.labels[0] = this.players[0].title;
		this.panelView.labels[1] = this.players[1].title;
		this.panelView.timestamps[0] = this.players[0].timestamp;
		this.panelView.timestamps[1] = this.players[1].timestamp;
		this.panelView.version = this.firstPlayer;
		this.panelView.flags = this.currentPlayer;
		this.panelView.label = "于" + TimeFormat.formatDateTime(lastTick);
		this.panelView.state = 4;
		int count;
		synchronized (this) {
			count = this.moveHistory != null ? this.moveHistory.size() : 0;
		}
		synchronized (this) {
			// Move data: a 2-byte count, then for each move its code byte, a 2-byte label length,
			// the label, a 2-byte capture count and one column, row pair per captured stone.
			// Example: one move with a 15-byte label and two captures takes 2 + 1 + 2 + 15 + 2 + 4
			// = 26 bytes.
			int dataLen = 2;
			for (int i3 = 0; i3 < count; i3++) {
				MoveRecord mr = (MoveRecord) this.moveHistory.get(i3);
				dataLen += 3;
				if (mr != null && mr.label != null) {
					dataLen += mr.label.length;
				}
				dataLen += 2;
				if (mr != null && mr.xs != null) {
					dataLen += mr.xs.length * 2;
				}
			}
			this.panelView.data = new byte[dataLen];
			System.arraycopy(ByteCodec.encodeUnsignedShort(count), 0, this.panelView.data, 0, 2);
			dataLen = 2;
			for (int i2 = 0; i2 < count; i2++) {
				MoveRecord mr = (MoveRecord) this.moveHistory.get(i2);
				this.panelView.data[dataLen] = mr.code;
				dataLen++;
				byte[] lenBytes = ByteCodec.encodeUnsignedShort((mr == null || mr.label == null) ? 0 : mr.label.length);
				System.arraycopy(lenBytes, 0, this.panelView.data, dataLen, 2);
				dataLen += 2;
				if (mr != null && mr.label != null) {
					System.arraycopy(mr.label, 0, this.panelView.data, dataLen, mr.label.length);
					dataLen += mr.label.length;
				}
				lenBytes = ByteCodec.encodeUnsignedShort((mr == null || mr.xs == null) ? 0 : mr.xs.length);
				System.arraycopy(lenBytes, 0, this.panelView.data, dataLen, 2);
				dataLen += 2;
				if (mr != null && mr.xs != null) {
					for (int j = 0; j < mr.xs.length; j++) {
						this.panelView.data[dataLen] = mr.xs[j];
						dataLen++;
						this.panelView.data[dataLen] = mr.ys[j];
						dataLen++;
					}
				}
			}
		}
	}

	/**
	 * Draws the stones. ownColor is the first player's colour (left half of the sheet) and
	 * otherColor is the other. Before counting it draws board. From stage 2 it draws board2 with
	 * territory squares, and in stage 2 a red x on stones marked dead. The same 180-degree turn as
	 * in drawBoard is used when currentPlayer is 0.
	 */
	private void drawBoard2(Canvas canvas) {
		int ownColor = this.firstPlayer + 1;
		int otherColor = 1 - this.firstPlayer + 1;

		Paint paint = ChatLayout.paints[this.moveNumber];

		synchronized (this) {
			if (this.dianStage < 2) {
				for (int j = 0; j < this.boardSize; ++j) {
					for (int i = 0; i < this.boardSize; ++i) {
						int posX, posY;
						if (this.board[i][j] == 0) {
							continue;
						}
						if (this.currentPlayer == 1) {
							posX = this.offsetX + this.boardOriginX + this.boardPadding + i * this.cellSize;
							posY = this.offsetY + this.boardOriginY + this.boardPadding + j * this.cellSize;
						} else {
							posX = this.offsetX + this.boardOriginX + this.boardPadding
									+ (this.boardSize - 1 - i) * this.cellSize;
							posY = this.offsetY + this.boardOriginY + this.boardPadding
									+ (this.boardSize - 1 - j) * this.cellSize;
						}

						drawShadow(canvas, this.board[i][j], posX, posY, ownColor, otherColor);

						int posY1;
						// Move numbers are white on the first player's stones and black on the
						// others, centred in the cell.
						if (this.highlightIndex == 1) {
							if (this.board[i][j] == ownColor) {
								paint.setARGB(255, 255, 255, 255);
							} else {
								paint.setARGB(255, 0, 0, 0);
							}

							String lastMove = this.captureCounts[i][j] + "";
							posX += (this.cellSize - (int) paint.measureText(lastMove)) / 2;
							posY1 = posY + (this.cellSize + ChatLayout.ascents[this.moveNumber]) / 2;
							canvas.drawText(lastMove, posX, posY1, paint);
							continue;
						}
						if (this.highlightIndex == 2 && i == this.lastRow2 && j == this.lastCol2) {
							if (this.board[i][j] == ownColor) {
								paint.setARGB(255, 255, 255, 255);
							} else {
								paint.setARGB(255, 0, 0, 0);
							}

							String lastMove = this.captureCounts[i][j] + "";
							posX += (this.cellSize - (int) paint.measureText(lastMove))
									/ 2;
							posY1 = posY + (this.cellSize + ChatLayout.ascents[this.moveNumber]) / 2;
							canvas.drawText(lastMove, posX, posY1, paint);
							continue;
						}
					}
				}
			} else if (this.dianStage >= 2) {
				for (int j = 0; j < this.boardSize; ++j) {
					for (int i = 0; i < this.boardSize; ++i) {
						int posX, posY;
						if (this.board2[i][j] == 0) {
							continue;
						}
						if (this.currentPlayer == 1) {
							posX = this.offsetX + this.boardOriginX + this.boardPadding + i * this.cellSize;
							posY = this.offsetY + this.boardOriginY + this.boardPadding + j * this.cellSize;
						} else {
							posX = this.offsetX + this.boardOriginX + this.boardPadding
									+ ((this.boardSize - 1) - i) * this.cellSize;
							posY = this.offsetY + this.boardOriginY + this.boardPadding
									+ ((this.boardSize - 1) - j) * this.cellSize;
						}

						if (this.board2[i][j] == 2 || this.board2[i][j] == 1) {
							int textX;
							drawShadow(canvas, this.board2[i][j], posX, posY, ownColor, otherColor);

							if (this.dianStage == 2) {
								// A stone is marked dead when its cardFlags value equals its
								// colour plus 4.
								if (this.cardFlags[i][j] == (this.board2[i][j] + 4)) {
									sizePaint.setARGB(255, 255, 0, 0);
									textX = posX + (this.cellSize - (int) sizePaint.measureText("x")) / 2;
									posY += (this.cellSize - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
									canvas.drawText("x", textX, posY, sizePaint);
								}
							}

						} else if (this.board2[i][j] == 4) {
							sizePaint.setARGB(255, 0, 0, 0);
							canvas.drawRect(posX + 5, posY + 5, posX + 5 + this.cellSize - 13, posY + 5 + this.cellSize - 13,
									sizePaint);
						} else if (this.board2[i][j] == 3) {
							sizePaint.setARGB(255, 255, 255, 255);
							canvas.drawRect(posX + 5, posY + 5, posX + 5 + this.cellSize - 13, posY + 5 + this.cellSize - 13,
									sizePaint);
						}

					}
				}

			}

		}

		// A REPLACE with the whole screen widens the clip again, so later drawing is not held to an
		// earlier clip.
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
	}

	// 判断是否为劫争位置
	private boolean isKoMove(int player) {
		// True when the single stone captured by the last move (lastRow, lastCol, set by
		// scanGroups) is next to that move at (lastRow2, lastCol2), the stone there is the
		// opponent's, and each of its other neighbours is the edge or one of player's stones.
		// Playing at the captured point would then at once take that lone stone back.
		boolean adjacent = (this.lastRow == this.lastRow2 && (this.lastCol == this.lastCol2 + 1 || this.lastCol == this.lastCol2 - 1))
				|| (this.lastCol == this.lastCol2
						&& (this.lastRow == this.lastRow2 + 1 || this.lastRow == this.lastRow2 - 1));
		return adjacent && this.board[this.lastRow2][this.lastCol2] == 2 - player
				&& (this.lastRow2 <= 0 || this.board[this.lastRow2 - 1][this.lastCol2] == player + 1
						|| this.lastRow2 - 1 == this.lastRow && this.lastCol2 == this.lastCol)
				&& (this.lastRow2 >= this.boardSize - 1 || this.board[this.lastRow2 + 1][this.lastCol2] == player + 1
						|| this.lastRow2 + 1 == this.lastRow && this.lastCol2 == this.lastCol)
				&& (this.lastCol2 <= 0 || this.board[this.lastRow2][this.lastCol2 - 1] == player + 1
						|| this.lastRow2 == this.lastRow && this.lastCol2 - 1 == this.lastCol)
				&& (this.lastCol2 >= this.boardSize - 1 || this.board[this.lastRow2][this.lastCol2 + 1] == player + 1
						|| this.lastRow2 == this.lastRow && this.lastCol2 + 1 == this.lastCol);
	}

	private void openReplay(boolean show) {
		try {
			// Builds the watcher list only once; while friendList is set, it takes all touches and
			// drawing.
			if (this.friendList == null) {
				int count = this.watchers.size();
				ArrayList list = new ArrayList<>();

				for (int index = 0; index < count; ++index) {
					// Each name must parse as a short player id, and a parse failure lands in the
					// catch. Unknown ids still get an empty Book, so the list keeps one entry per
					// name in watchers order.
					String name = (String) this.watchers.get(index);
					Book player = this.connection.findInfoById(Short.parseShort(name));
					if (player != null) {
						list.add(player);
					} else {
						Short.parseShort(name);
						list.add(new Book());
					}
				}

				this.friendList = new ContactListView(this, this, 0);
				this.friendList.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
				this.friendList.setFriends(list);
				ListItem selected = TT365View.getSelectedPanel();
				if (selected != null && selected == this.currentBoardInfo) {
					this.setEnabled(false);
					TT365.isCurrentMark(this);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	private void dismissInfoPanel(boolean mark) {
		// Closes the game menu if it is open, calls TT365.isCurrentMark when mark is set, and
		// writes ints.tt each time it closes.
		if (this.clock.dragging) {
			this.clock.dragging = false;
			if (mark) {
				TT365.isCurrentMark(this);
			}

			this.saveIntSettings();
		}
	}

	/**
	 * Opens the background menu with its swatches refreshed from the current text colours. It is
	 * at least 130 wide, right-aligned to x with a 2-pixel margin, and starts a fifth of its
	 * height above y.
	 */
	private void showInfoPanel(int x, int y) {
		try {
			this.releaseButtons();
			int length = this.buttonA.itemColors.length;
			this.buttonA.itemColors[length - 5] = this.textColor1;
			this.buttonA.itemColors[length - 4] = this.textColor2;
			this.buttonA.itemColors[length - 3] = this.textColor3;
			this.buttonA.itemColors[length - 2] = this.textColor4;
			int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
			this.buttonA.setRowHeight(rowHeight);
			int height = rowHeight * this.buttonA.labels.length + 5;
			int width = 130;
			Paint paint = ChatLayout.paintBelow1;

			for (int index = 0; index < this.buttonA.labels.length; ++index) {
				int itemWidth = ChatLayout.lineHeight * 3 + (int) paint.measureText(this.buttonA.labels[index]);
				if (width < itemWidth) {
					width = itemWidth;
				}
			}

			int left = x - width;
			if (screenWidth - left - width < 2) {
				left = screenWidth - width - 2;
			}

			clampMenuRect(this.buttonA, left, y - height / 5, width, height, TT365.topBarHeight + 1, ChatLayout.dividerY);
			this.buttonA.dragging = true;
		} catch (Throwable e) {
			Log.i("KKK", "ex1=" + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Enables the replay buttons for the position. Before stepping begins, only forward can turn
	 * on and buttons 1 to 3 are turned off. While stepping, forward (0) and to-end (2) are on
	 * while moves remain, and back (1) and to-start (3) while countB > 0. A changed button is
	 * redrawn only when after is set and the panel is ready. Example: countA 10, countB 10 leaves
	 * only 1 and 3 on.
	 */
	private void updateTimerSlots(boolean after) {
		boolean asyncInFlight;
		synchronized (this) {
			asyncInFlight = this.asyncBusy;
		}
		if (!asyncInFlight) {
			if (this.countB < this.countA) {
				if (!this.buttons[0].enabled) {
					this.buttons[0].enabled = true;
					if (after && this.isReady()) {
						this.buttons[0].drawToSurface();
					}
				}
			}
			for (int index = 1; index < 4; ++index) {
				if (this.buttons[index].enabled) {
					this.buttons[index].enabled = false;
					if (after && this.isReady()) {
						this.buttons[index].drawToSurface();
					}
				}
			}
			return;
		} else {
			if (this.countB < this.countA) {
				if (!this.buttons[0].enabled) {
					this.buttons[0].enabled = true;
					if (after && this.isReady()) {
						this.buttons[0].drawToSurface();
					}
				}
				if (!this.buttons[2].enabled) {
					this.buttons[2].enabled = true;
					if (after && this.isReady()) {
						this.buttons[2].drawToSurface();
					}
				}
			} else {
				if (this.buttons[0].enabled) {
					this.buttons[0].enabled = false;
					if (after && this.isReady()) {
						this.buttons[0].drawToSurface();
					}
				}
				if (this.buttons[2].enabled) {
					this.buttons[2].enabled = false;
					if (after && this.isReady()) {
						this.buttons[2].drawToSurface();
					}
				}
			}

			if (this.countB > 0) {
				if (!this.buttons[1].enabled) {
					this.buttons[1].enabled = true;
					if (after && this.isReady()) {
						this.buttons[1].drawToSurface();
					}
				}
				if (!this.buttons[3].enabled) {
					this.buttons[3].enabled = true;
					if (after && this.isReady()) {
						this.buttons[3].drawToSurface();
					}
				}
			} else {
				if (this.buttons[1].enabled) {
					this.buttons[1].enabled = false;
					if (after && this.isReady()) {
						this.buttons[1].drawToSurface();
					}
				}
				if (this.buttons[3].enabled) {
					this.buttons[3].enabled = false;
					if (after && this.isReady()) {
						this.buttons[3].drawToSurface();
					}
				}
			}

			return;
		}
	}

	/**
	 * Opens the player menu on aboutButton next to the touched avatar card. The add-friend row is
	 * included only when TT365.isItemInRoot finds no entry for that name. The last row (头像动画) is
	 * checked when avatarAnimation is positive. The menu opens left of the card in the side layout
	 * and right of it otherwise, at least 65 wide.
	 */
	private void showMenuPanel(int x, int y) {
		try {
			int itemCount = 3;
			this.releaseButtons();
			int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
			this.aboutButton.setRowHeight(rowHeight);
			PendingItem pending = null;
			if (this.activePlayer2 != -1) {
				pending = new PendingItem();
				pending.text = this.players[this.activePlayer2].title;
			}

			if (pending != null && !pending.sent && !TT365.isItemInRoot(pending.text)) {
				itemCount = 4;
			}

			if (itemCount == 4) {
				this.aboutButton.labels = new String[] { "加为TT好友", "看资料", "看相册", "看微博", "头像动画" };
			} else {
				this.aboutButton.labels = new String[] { "看资料", "看相册", "看微博", "头像动画" };
			}

			int length = this.aboutButton.labels.length;
			this.aboutButton.checked = new boolean[length];
			for (int i = 0; i < length; ++i) {
				this.aboutButton.checked[i] = false;
			}

			if (this.avatarAnimation > 0) {
				this.aboutButton.checked[length - 1] = true;
			}

			int height = this.aboutButton.labels.length * rowHeight + 5;
			int width = 65;
			Paint paint = ChatLayout.paintBelow1;

			for (int index = 0; index < this.aboutButton.labels.length; ++index) {
				int itemWidth = ChatLayout.lineHeight * 2 + (int) paint.measureText(this.aboutButton.labels[index]);
				if (width < itemWidth) {
					width = itemWidth;
				}
			}
			int pos;
			if (this.activePlayer2 != -1) {
				if (this.cursorMode == 2) {
					pos = this.cardBounds[this.activePlayer2].left - 3 - width;
				} else {
					pos = this.cardBounds[this.activePlayer2].left + this.cardBounds[this.activePlayer2].width + 3;
				}
			} else {
				pos = x;
			}
			clampMenuRect(this.aboutButton, pos, y - height / 5, width, height, TT365.topBarHeight + 1, ChatLayout.dividerY);
			this.aboutButton.dragging = true;
		} catch (Throwable e) {
			Log.i("KKK", "ex1=" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Ends a touch that began in the chat area. A dragged chat divider queues a release event with
	 * the drag's duration; otherwise the release goes to whichever of the toolbar and the two
	 * editors is being touched. canMove is cleared, so the next release takes a different branch
	 * in setScroll.
	 */
	private void sendMove(int x, int y) {
		canMove = false; // 重置标志

		if (this.dragMode == 3) {
			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - this.dragStartTime);
			TT365.touchDispatcher.enqueue(event);
		} else if (this.toolbar.touching) {
			this.toolbar.onTouchUp(x, y);
		} else if (this.analysisState.touchActive) {
			this.analysisState.onTouchUp(x, y);
		} else if (this.replyEditor.touchActive) {
			this.replyEditor.onTouchUp(x, y);
		}

	}

	// 标记与(x, y)相连、状态为3的格子，记录数量和位置
	private void markGroup(int x, int y) {
		this.groupSize++;
		// 使用4作为已标记
		this.boardGrid[x][y] = 4;
		// The list is created on the first captured stone, so it stays null when nothing is
		// captured.
		if (this.capturedStones == null) {
			this.capturedStones = new ArrayList<>();
		}
		Position position = new Position();
		position.posX = (byte) x;
		position.posY = (byte) y;
		this.capturedStones.add(position);

		// 递归检查四个方向
		if (x > 0 && this.boardGrid[x - 1][y] == 3) {
			// 递归检查左侧
			this.markGroup(x - 1, y);
		}

		if (x < this.boardSize - 1 && this.boardGrid[x + 1][y] == 3) {
			// 递归检查右侧
			this.markGroup(x + 1, y);
		}

		if (y > 0 && this.boardGrid[x][y - 1] == 3) {
			// 递归检查上侧
			this.markGroup(x, y - 1);
		}

		if (y < this.boardSize - 1 && this.boardGrid[x][y + 1] == 3) {
			// 递归检查下侧
			this.markGroup(x, y + 1);
		}
	}

	@Override
	public final void onClose() {
		// Opens the font-size list above the style bar's third button. On first use it is built
		// with one row per size from minSpacing to maxSpacing, and the current size is checked.
		// boardLayout must be open. Example: sizes 12 to 20 give nine rows.
		if (this.levelSelectPanel == null) {
			this.levelSelectPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
			this.levelSelectPanel.dragging = true;
			String[] labels = new String[ChatLayout.maxSpacing - ChatLayout.minSpacing + 1];

			int spacing;
			for (spacing = ChatLayout.minSpacing; spacing <= ChatLayout.maxSpacing; ++spacing) {
				labels[spacing - ChatLayout.minSpacing] = spacing + "";
			}

			this.levelSelectPanel.labels = labels;
			boolean[] checked = new boolean[labels.length];

			for (spacing = ChatLayout.minSpacing; spacing <= ChatLayout.maxSpacing; ++spacing) {
				if (TT365.settings.fontSize == spacing) {
					checked[spacing - ChatLayout.minSpacing] = true;
				} else {
					checked[spacing - ChatLayout.minSpacing] = false;
				}
			}

			this.levelSelectPanel.checked = checked;
			this.levelSelectPanel.listener = this;
		} else {
			int index;
			for (index = 0; index < this.levelSelectPanel.checked.length; ++index) {
				this.levelSelectPanel.checked[index] = false;
			}

			for (index = ChatLayout.minSpacing; index <= ChatLayout.maxSpacing; ++index) {
				if (TT365.settings.fontSize == index) {
					this.levelSelectPanel.checked[index - ChatLayout.minSpacing] = true;
					break;
				}
			}
		}

		int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		this.levelSelectPanel.setRowHeight(rowHeight);
		int height = rowHeight * this.levelSelectPanel.labels.length + 5;
		int top = this.boardLayout.bounds.top - height;
		int width = this.boardLayout.buttons[2].width;
		int left = this.boardLayout.buttons[2].left;
		Paint paint = ChatLayout.paintBelow1;

		for (int index = 0; index < this.levelSelectPanel.labels.length; ++index) {
			int itemWidth = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5
					+ (int) paint.measureText(this.levelSelectPanel.labels[index]);
			if (width < itemWidth) {
				width = itemWidth;
			}
		}

		// If the list would rise above TT365.topBarHeight, its top is pinned there and the height is
		// cut so it ends at boardLayout's top.
		if (top < TT365.topBarHeight) {
			top = TT365.topBarHeight;
			height = this.boardLayout.bounds.top - top;
		}

		this.levelSelectPanel.setBounds(left, top, width, height);
		this.levelSelectPanel.dragging = true;
		this.levelSelectPanel.redraw();
	}

	@Override
	public final byte getMode() {
		return 0;
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return analysisState;
	}

	@Override
	public final Frame getBounds() {
		// Returns editor 0's area, cut off at the style bar's top while that bar is open.
		int bottom = this.analysisState.bounds.top + this.analysisState.bounds.height;
		if (this.boardLayout != null) {
			bottom = this.boardLayout.bounds.top;
		}
		return new Frame(this.analysisState.bounds.left, this.analysisState.bounds.top,
				this.analysisState.bounds.width, bottom - this.analysisState.bounds.top);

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
	public final void refresh() {

	}

	@Override
	public final boolean isBusy() {
		// True while any overlay, full-screen panel, popup list, tooltip or style bar is showing.
		// drawChat skips drawing directly while it is true.
		return this.overlay != null && this.overlay.paused
				|| this.banner != null || this.chatOverlay != null || this.friendList != null
				|| this.aboutScreen != null && !this.aboutScreen.destroyed
				|| this.chatPanel != null && !this.chatPanel.closed
				|| this.emojiPanel != null && !this.emojiPanel.closed
				|| this.buttonA != null && this.buttonA.dragging
				|| this.aboutButton != null && this.aboutButton.dragging
				|| this.colorPicker != null && this.colorPicker.pressed
				|| this.optionMenu != null && this.optionMenu.dragging || this.clock.dragging
				|| TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.active || this.clockState != null
				|| this.boardLayout != null || this.hintLabel != null
				|| this.levelSelectPanel != null || this.effect != null;
	}

	/**
	 * 开始定时器任务
	 */
	public final void startTimer() {
		// Schedules one TimeoutTask 80 ms ahead. Nothing happens if one is already pending or
		// teardown has begun. draw cancels and clears it, so each frame allows one more.
		if (!this.backgroundLoaded && this.gameTimer == null) {
			this.gameTimer = new Timer();
			this.gameTimerTask = new TimeoutTask(this);
			// 80毫秒后执行一次
			this.gameTimer.schedule(gameTimerTask, 80L);
		}
	}

   /**
    * Like isBusy, but it checks boardPanel instead of optionMenu, and it stays true while more
    * than one item is open and the side panel is open.
    */
   public final boolean isBusy2() {
      boolean busy = true;
      if((this.overlay == null || !this.overlay.paused) && this.banner == null && this.chatOverlay == null && this.friendList == null && (this.aboutScreen == null || this.aboutScreen.destroyed) && (this.chatPanel == null || this.chatPanel.closed) && (this.emojiPanel == null || this.emojiPanel.closed)) {
         boolean popupShown;
         if(this.buttonA != null && this.buttonA.dragging) {
            popupShown = true;
         } else {
            popupShown = false;
         }

         if(this.boardPanel != null && this.boardPanel.dragging) {
            popupShown = true;
         }

         if(this.colorPicker != null && this.colorPicker.pressed) {
            popupShown = true;
         }

         if(this.aboutButton != null && this.aboutButton.dragging) {
            popupShown = true;
         }

         if(this.clock.dragging) {
            popupShown = true;
         }

         if(this.clockState != null) {
            popupShown = true;
         }

         if(this.boardLayout != null) {
            popupShown = true;
         }

         if(this.hintLabel != null) {
            popupShown = true;
         }

         if(this.levelSelectPanel != null) {
            popupShown = true;
         }

         if(this.effect != null) {
            popupShown = true;
         }

         if(TT365.getOpenItemCount() <= 1 || !TT365.sidePanel.open) {
            busy = popupShown;
         }
      }

      return busy;
   }

   @Override
   public final void onDismiss() {
      if(this.aboutButton.dragging) {
         this.aboutButton.dragging = false;
      }

   }

   /**
    * Redraws each open popup directly and returns true if there was at least one.
    */
   public final boolean flushTimers() {
      boolean closed = false;
      if(this.buttonA != null && this.buttonA.dragging) {
         this.buttonA.redraw();
         closed = true;
      }

      if(this.boardPanel != null && this.boardPanel.dragging) {
         this.boardPanel.redraw();
         closed = true;
      }

      if(this.colorPicker != null && this.colorPicker.pressed) {
         this.colorPicker.redraw();
         closed = true;
      }

      if(this.aboutButton != null && this.aboutButton.dragging) {
         this.aboutButton.redraw();
         closed = true;
      }

      if(this.clock.dragging) {
         this.clock.redraw();
         closed = true;
      }

      return closed;
   }

   public final boolean hasDialogs() {
      return this.overlay != null || this.banner != null || this.chatOverlay != null || this.friendList != null || this.confirmDialog != null;
   }

   /**
    * Copies board into board2; both grids must be at least boardSize by boardSize.
    */
   public final void resetBoard() {
      for(int row = 0; row < this.boardSize; ++row) {
         for(int col = 0; col < this.boardSize; ++col) {
            this.board2[row][col] = this.board[row][col];
         }
      }

   }

   /**
    * Sends the start command as a colon-separated string: server address, table, "ST", "0".
    */
   public final void sendStart() {
      String command = this.connection.serverAddress + ":" + this.initialState + ":" + "ST" + ":" + "0";
      TT365View view = TT365.mainView;
      TT365View.sendDBF(command);
   }

   public final void initTimers() {
      this.aiThinking = true;
      // timeLimits is in minutes and becomes milliseconds: 3 gives 180000.
      this.blackScores[0] = this.timeLimits[0] * 60000;
      this.groupSizes[0] = this.moveLimits[0];
      this.blackScores[1] = this.timeLimits[1] * 60000;
      this.groupSizes[1] = this.moveLimits[1];
      // A setting whose time or move count is not positive falls back to 180000 ms and 10 moves
      // for the first setting, or 120000 ms and 5 moves for the second.
      if(this.blackScores[0] <= 0 || this.groupSizes[0] <= 0) {
         this.blackScores[0] = 180000;
         this.groupSizes[0] = 10;
      }

      if(this.blackScores[1] <= 0 || this.groupSizes[1] <= 0) {
         this.blackScores[1] = 120000;
         this.groupSizes[1] = 5;
      }

      // Both sides start in the first setting with no moves counted.
      for(int side = 0; side < 2; ++side) {
         this.groupLimits[side] = this.groupSizes[0];
         this.groupLengths[side] = 0;
      }

   }

   public final void sendDM() {
      // Sends this side's count after marking. It moves to stage 3, hands the turn to the other
      // side, and sets the result from stoneCounts[1] the same way countScore does.
      System.out.println("sendDM!");
      if(this.playing) {
         this.dianStage = 3;
         this.currentTurn = 1 - this.currentTurn;
         int whiteScore = this.stoneCounts[1];
         if(whiteScore > 1835) {
            this.mode2 = 2;
         } else if(whiteScore < 1835) {
            this.mode2 = 1;
         } else {
            this.mode2 = 0;
         }

         // header: table id, side, result, both scores; then the marked board
         byte[] payload = new byte[this.boardSize * this.boardSize + 8];
         System.arraycopy(ByteCodec.encodeShort(this.initialState), 0, payload, 0, 2);
         payload[2] = this.currentPlayer;
         payload[3] = this.mode2;
         byte[] firstScore = ByteCodec.encodeUnsignedShort(this.stoneCounts[0]);
         byte[] secondScore = ByteCodec.encodeUnsignedShort(this.stoneCounts[1]);
         System.arraycopy(firstScore, 0, payload, 4, 2);
         System.arraycopy(secondScore, 0, payload, 6, 2);
         int offset = 8;

         for(int row = 0; row < this.boardSize; ++row) {
            for(int col = 0; col < this.boardSize; ++col) {
               payload[offset++] = this.board2[row][col];
            }
         }

         Packet packet = new Packet();
         packet.type = 84;
         packet.payload = payload;
         this.connection.sendPacket(packet);
      }

   }

   public final void sendDrawOffer() {
      // Shows the counted result locally, which ends the round, then sends packet 47 with marker
      // 84, the table id, the result and both scores. playing is checked before showResult clears
      // it.
      if(this.playing) {
         this.pieceSpacing = this.mode2;
         this.showResult(this.mode2, "");
         Packet packet = new Packet();
         packet.type = 47;
         packet.payload = new byte[8];
         packet.payload[0] = 84;
         System.arraycopy(ByteCodec.encodeShort(this.initialState), 0, packet.payload, 1, 2);
         packet.payload[3] = this.mode2;
         byte[] firstScore = ByteCodec.encodeUnsignedShort(this.stoneCounts[0]);
         byte[] secondScore = ByteCodec.encodeUnsignedShort(this.stoneCounts[1]);
         System.arraycopy(firstScore, 0, packet.payload, 4, 2);
         System.arraycopy(secondScore, 0, packet.payload, 6, 2);
         this.connection.sendPacket(packet);
      }

   }

   public final void finishDian() {
      // Sends packet 49 naming the other side. From stage 3, play resumes at stage 0 with no
      // counting turn. From any other stage it goes through advanceDian into stage 2 and asks this
      // side to mark dead stones.
      if(this.playing) {
         Packet packet = new Packet();
         packet.type = 49;
         packet.payload = new byte[4];
         packet.payload[0] = 84;
         System.arraycopy(ByteCodec.encodeShort(this.initialState), 0, packet.payload, 1, 2);
         packet.payload[3] = (byte)(1 - this.currentPlayer);
         this.connection.sendPacket(packet);
         if(this.dianStage == 3) {
            this.dianStage = 0;
            this.finished2 = false;
            this.currentTurn = -1;
            TT365 app = TT365.instance;
            TT365.isCurrentMark((LayoutPanel)this);
         } else {
            this.dianStage = 1;
            this.advanceDian();
            TT365.mainView.showDialog("\u90a3\u4e48\uff0c\u8bf7\u60a8\u70b9\u76ee\uff1a\u6807\u51fa\u6b7b\u5b50\uff0c\u7136\u540e\u6309[\u5b8c\u6210\u70b9\u76ee]\u6309\u94ae\u3002", 0, null);
         }
      }

   }

   public final void advanceDian() {
      System.out.println("======================================");
      System.out.println("dianMs, cchB.dianM=" + this.dianStage + ", playing=" + this.playing);
      // Moves counting one stage forward while playing. Stage 0 goes to 1 and sends a counting
      // request (79) with this side. Stage 1 goes to 2, builds the counting board and gives this
      // side the turn. In stage 2 it clears dead marks, scores, and sends an AG2 MeDM prompt with
      // the result for agreement. Stage 3 does nothing.
      if(this.playing) {
         if(this.dianStage == 0) {
            this.dianStage = 1;
            this.finished2 = false;
            byte[] tableId = ByteCodec.encodeShort(this.initialState);
            byte[] payload = new byte[3];
            System.arraycopy(tableId, 0, payload, 0, 2);
            payload[2] = this.currentPlayer;
            Packet packet = new Packet();
            packet.type = 79;
            packet.payload = payload;
            this.connection.sendPacket(packet);
         } else if(this.dianStage == 1) {
            this.dianStage = 2;
            this.loadInitialBoard();
            this.currentTurn = this.currentPlayer;
            this.achievements[4] = true;
         } else if(this.dianStage == 2) {
            System.out.println("here!");
            this.clearMarks();
            this.countScore();
            String question = "\u9ed1\u65b9\uff1a" + this.formatCount(this.firstPlayer) + "\uff0c\u767d\u65b9\uff1a" + this.formatCount(1 - this.firstPlayer) + "\uff0c" + this.describeResult() + "\uff0c\u5bf9\u8fd9\u4e00\u7ed3\u679c\uff0c\u60a8\u540c\u610f\u5417\uff1f";
            String command = this.connection.serverAddress + ":" + this.initialState + ":" + "AG2" + ":" + "MeDM" + ":" + question;
            TT365View view = TT365.mainView;
            TT365View.sendDBF(command);
         }
      }

   }

   // Scores are kept in tenths; 1835 is a draw.
   public final String describeResult() {
      // Example: a first-player score of 1855 gives a margin of 2 with no fraction, and 1840 gives
      // 0 plus ".5". Below 1835 the margin comes from the other side's score instead.
      int blackScore = this.stoneCounts[this.firstPlayer];
      String result;
      if(blackScore > 1835) {
         int margin = (blackScore - 1835) / 10;
         String marginText = margin + "";
         if((blackScore - 1835) % 10 != 0) {
            marginText = marginText + ".5\u76ee";
         } else {
            marginText = marginText + "\u76ee";
         }

         result = "\u9ed1\u80dc" + marginText;
      } else if(blackScore < 1835) {
         int whiteScore = this.stoneCounts[1 - this.firstPlayer];
         int margin = (whiteScore - 1835) / 10;
         String marginText = margin + "";
         if((whiteScore - 1835) % 10 != 0) {
            marginText = marginText + ".5\u76ee";
         } else {
            marginText = marginText + "\u76ee";
         }

         result = "\u767d\u80dc" + marginText;
      } else {
         result = "\u548c\u5c40";
      }

      return result;
   }

   public final void sendRoomInfo() {
      try {
         // Nothing is sent unless the connection thread exists.
         if(this.connection.worker != null) {
            // Payload: the table id, then this client's own id, two bytes each.
            Packet packet = new Packet();
            packet.type = 23;
            packet.payload = new byte[4];
            byte[] encoded = ByteCodec.encodeShort(this.initialState);
            packet.payload[0] = encoded[0];
            packet.payload[1] = encoded[1];
            encoded = ByteCodec.encodeShort(this.connection.myId);
            packet.payload[2] = encoded[0];
            packet.payload[3] = encoded[1];
            this.connection.sendPacket(new Packet(packet.type, packet.payload));
         }

      } catch (Throwable e) {
         // sending the room info is best effort
      }
   }

   public final File saveRecord() {
      File file;
      // Writes the record prepared by saveRecord(int) to its file and returns the file, or null
      // when there is no record or writing fails. recordItem is cleared either way, so a second
      // call returns null.
      if(this.recordItem == null) {
         file = null;
      } else {
         try {
            if(!this.recordItem.cacheFile.exists()) {
               this.recordItem.cacheFile.createNewFile();
            }

            FileOutputStream stream = null;

            try {
               // header: state, first player, current player and the four lengths; then names with
               // player stamps, the title, both time settings and the move data
               byte[] firstLabel = ByteCodec.encodeUtf8(this.recordItem.labels[0]);
               byte[] secondLabel = ByteCodec.encodeUtf8(this.recordItem.labels[1]);
               byte[] title = ByteCodec.encodeUtf8(this.recordItem.label);
               // 51 bytes are fixed: 19 header bytes, two 8-byte stamps and 16 bytes of time
               // settings. Example: names of 6 and 9 bytes, a 20-byte title and 26 bytes of moves
               // make 112 bytes.
               byte[] record = new byte[firstLabel.length + 51 + secondLabel.length + title.length + this.recordItem.data.length];
               record[0] = this.recordItem.state;
               record[1] = this.firstPlayer;
               record[2] = this.currentPlayer;
               byte[] length = ByteCodec.encodeInt(firstLabel.length);
               System.arraycopy(length, 0, record, 3, length.length);
               length = ByteCodec.encodeInt(secondLabel.length);
               System.arraycopy(length, 0, record, 7, length.length);
               length = ByteCodec.encodeInt(title.length);
               System.arraycopy(length, 0, record, 11, length.length);
               length = ByteCodec.encodeInt(this.recordItem.data.length);
               System.arraycopy(length, 0, record, 15, length.length);
               System.arraycopy(firstLabel, 0, record, 19, firstLabel.length);
               int offset = firstLabel.length + 19;
               System.arraycopy(ByteCodec.encodeLong(this.players[0].timestamp), 0, record, offset, 8);
               offset = offset + 8;
               System.arraycopy(secondLabel, 0, record, offset, secondLabel.length);
               offset = offset + secondLabel.length;
               System.arraycopy(ByteCodec.encodeLong(this.players[1].timestamp), 0, record, offset, 8);
               offset = offset + 8;
               System.arraycopy(title, 0, record, offset, title.length);
               offset = offset + title.length;

               // Both time settings, each as an allowance in ms and a move count, 4 bytes apiece.
               for(int side = 0; side < 2; ++side) {
                  byte[] mainTime = ByteCodec.encodeInt(this.blackScores[side]);
                  byte[] periods = ByteCodec.encodeInt(this.groupSizes[side]);
                  System.arraycopy(mainTime, 0, record, offset, mainTime.length);
                  offset += mainTime.length;
                  System.arraycopy(periods, 0, record, offset, periods.length);
                  offset += periods.length;
               }

               System.arraycopy(this.recordItem.data, 0, record, offset, this.recordItem.data.length);
               stream = new FileOutputStream(this.recordItem.cacheFile);
               stream.write(record, 0, record.length);
               stream.flush();
               file = this.recordItem.cacheFile;
            } catch (Throwable e) {
               e.printStackTrace();
               file = null;
            }

            try {
               FileUtil.syncAndClose(stream);
            } catch (Throwable e) {
               e.printStackTrace();
            }
         } catch (Throwable e) {
            e.printStackTrace();
            file = null;
         }

         this.recordItem = null;
      }

      return file;
   }

   public final void sendAgree() {
      // Only when achievements[2] allows it: disables draw and this action, sends packet 43 with
      // the table id, and shows the round with the other side as winner (2 - currentPlayer).
      if(!this.finished && this.achievements[2] && this.playing) {
         this.achievements[1] = false;
         this.achievements[2] = false;
         byte[] tableId = ByteCodec.encodeShort(this.initialState);
         byte[] payload = new byte[3];
         System.arraycopy(tableId, 0, payload, 0, 2);
         this.connection.sendPacket(new Packet((byte)43, payload));
         this.showResult(2 - this.currentPlayer, "");
      }

   }

   public final void sendUndo() {
      // Asks to take back to this side's latest move; the first player owns even indices and the
      // other side odd ones. Example: with moveCount 6, the first player asks for index 4 (5 is
      // odd) and the other side for 5. Nothing is sent when the index is below 0. Undo and draw
      // stay disabled until the turn comes back.
      if(!this.finished && this.playing) {
         int moveIndex;
         synchronized(this) {
            moveIndex = this.moveCount - 1;
            if(this.currentPlayer == this.firstPlayer) {
               if(moveIndex % 2 != 0) {
                  --moveIndex;
               }
            } else if(moveIndex % 2 != 1) {
               --moveIndex;
            }
         }

         if(moveIndex >= 0) {
            this.achievements[0] = false;
            this.achievements[1] = false;
            byte[] tableId = ByteCodec.encodeShort(this.initialState);
            byte[] move = ByteCodec.encodeShort((short)moveIndex);
            byte[] payload = new byte[move.length + 3];
            System.arraycopy(tableId, 0, payload, 0, 2);
            payload[2] = this.currentPlayer;
            System.arraycopy(move, 0, payload, 3, move.length);
            Packet packet = new Packet();
            packet.type = 72;
            packet.payload = payload;
            this.connection.sendPacket(packet);
         }
      }

   }

   @Override
   public final FrameCursor findUser(long id) {
      return null;
   }

   public final void initBoard() {
      // Allocates fresh board, scratch, counting and numbering grids of boardSize, clears the
      // history and the last move, and enables only menu entry 3 (手数).
      int[] numberSize = new int[]{this.boardSize, this.boardSize};
      this.captureCounts = (short[][])Array.newInstance(Short.TYPE, numberSize);
      int[] boardSizes = new int[]{this.boardSize, this.boardSize};
      this.board = (byte[][])Array.newInstance(Byte.TYPE, boardSizes);
      int[] savedSize = new int[]{this.boardSize, this.boardSize};
      this.boardGrid = (byte[][])Array.newInstance(Byte.TYPE, savedSize);
      int[] workingSize = new int[]{this.boardSize, this.boardSize};
      this.board2 = (byte[][])Array.newInstance(Byte.TYPE, workingSize);
      int[] flagSize = new int[]{this.boardSize, this.boardSize};
      this.cardFlags = (byte[][])Array.newInstance(Byte.TYPE, flagSize);

      for(int row = 0; row < this.boardSize; ++row) {
         for(int col = 0; col < this.boardSize; ++col) {
            this.captureCounts[row][col] = 0;
            this.board[row][col] = 0;
            this.boardGrid[row][col] = 0;
            this.board2[row][col] = 0;
            this.cardFlags[row][col] = 0;
         }
      }

      this.moveHistory = new ArrayList();
      this.moveCount = 0;
      this.lastRow2 = -1;
      this.lastCol2 = -1;
      this.anchorIndex = -1;

      for(int index = 0; index < this.achievements.length; ++index) {
         this.achievements[index] = false;
      }

      this.achievements[3] = true;
   }

   public final void showRequestDialog(byte requestType, byte requestSide, short requestArg) {
      // Stores the request and shows a modal question chosen by request type; the listeners answer
      // using the stored fields. Back and outside taps cannot cancel it.
      this.requestType = requestType;
      this.requestSide = requestSide;
      this.requestArg = requestArg;
      String message = "";
      if(requestType == 73) {
         message = "\u60a8\u786e\u5b9a\u8981\u6094\u68cb\u5417\uff1f";
      } else if(requestType == 46) {
         message = "\u60a8\u786e\u5b9a\u8981\u63d0\u548c\u5417\uff1f";
      } else if(requestType == 44) {
         message = "\u60a8\u786e\u5b9a\u8981\u8ba4\u8d1f\u5417\uff1f";
      } else if(requestType == 45) {
         message = "[" + MessageReader.sideName(requestSide, this.firstPlayer) + "]\u63d0\u548c\uff0c\u60a8\u540c\u610f\u5417\uff1f";
      } else if(requestType == 72) {
         message = "[" + MessageReader.sideName(requestSide, this.firstPlayer) + "]\u8981\u6094\u68cb\uff0c\u60a8\u540c\u610f\u5417\uff1f";
      } else if(requestType == 79) {
         message = MessageReader.sideName(requestSide, this.firstPlayer) + "\u8981\u6c42\u73b0\u5728\u8fdb\u884c\u70b9\u76ee\uff0c\u60a8\u540c\u610f\u5417\uff1f";
      }

      AlertDialog dialog = new AlertDialog.Builder(TT365.instance).setTitle("\u8be2\u95ee").setMessage(message).setPositiveButton("\u540c\u610f", new ConfirmClickListener(this)).setNegativeButton("\u653e\u5f03", new UndoClickListener(this)).create();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);
      dialog.setOnKeyListener(new ExitKeyListener(this));
      dialog.show();
   }

   public final void sendPacket(byte type, byte[] data, boolean immediate) {
      if(this.playing) {
         Packet packet = new Packet();
         packet.type = type;
         packet.payload = data;
         packet.enabled = immediate;
         this.connection.sendPacket(packet);
      }

   }

   @Override
   public final void setValue(int resource) {
      // Receives the colour picked for the row chosen in onItemClick. contextIndex 0 to 2 set
      // colours 1 to 3, and any other value sets colour 4.
      if(this.contextIndex == 0) {
         this.textColor1 = new ArgbColor(resource, false);
      } else if(this.contextIndex == 1) {
         this.textColor2 = new ArgbColor(resource, false);
      } else if(this.contextIndex == 2) {
         this.textColor3 = new ArgbColor(resource, false);
      } else {
         this.textColor4 = new ArgbColor(resource, false);
      }

      TT365 app = TT365.instance;
      TT365.isCurrentMark((LayoutPanel)this);
      this.saveSettings();
   }

   public final void onSideReady(int side, byte firstPlayer) {
      if(side >= 0 && side <= 1) {
         synchronized(this) {
            this.chainReady[side] = true;
            this.firstPlayer = firstPlayer;
            this.lastMove = -1;
            // the board is set up once, when the first side reports ready
            if(!this.chainReady[1 - side]) {
               this.initBoard();
            }
         }

         // Once both sides are ready outside a live round: before any time setting is applied
         // (aiThinking false), side 1 sends the start command; otherwise resetClocks(true) starts
         // the round.
         if((!this.playing || this.finished || this.isAnalyzing) && this.chainReady[0] && this.chainReady[1]) {
            if(!this.aiThinking && !this.finished && !this.isAnalyzing) {
               if(this.currentPlayer == 1) {
                  this.sendStart();
               }
            } else {
               this.resetClocks(true);
            }
         }
      }

   }

	/**
	 * Handles a touch press on the game screen.
	 *
	 * The press goes to the first open overlay or panel that takes it; if none
	 * does, it is checked against the screen's buttons, the panel dividers and
	 * finally the board, where a legal empty point becomes the focused point.
	 *
	 * @param x touch X coordinate
	 * @param y touch Y coordinate
	 */
	@Override
	public final void setSize(int x, int y) {
		try {
			int blocked = 0;
			int rejected = 1;
			Log.i("KKK", "=====pointerPressed!");
			pressConsumed = false;
			// Only the first open layer gets the press. banner, chatOverlay and friendList
			// receive it even when it lies outside their area.
			if (this.overlay != null && this.overlay.paused) {
				Log.i("KKK", "1");
				com.tt365.chess.GameScreen pane = this.overlay;
				pane.running = true;
				pane.dragState = -1;
				if (pane.splitVertical) {
					// vertical split: the divider can be grabbed 8 pixels above or below
					if (x >= pane.splitBounds.left
							&& x < pane.splitBounds.left + pane.splitBounds.width
							&& y >= pane.splitBounds.top - 8
							&& y < pane.splitBounds.top + pane.splitBounds.height + 8) {
						pane.dragState = 1;
						pane.dragAxis = 2;
					}
				} else if (x >= pane.splitBounds.left - 8
						&& x < pane.splitBounds.left + pane.splitBounds.width + 8
						&& y >= pane.splitBounds.top
						&& y < pane.splitBounds.top + pane.splitBounds.height) {
					// horizontal split
					pane.dragState = 1;
					pane.dragAxis = 1;
				}
				if (pane.dragState == 1) {
					pane.dragBounds.set(pane.splitBounds);
					pane.downX = x;
					pane.downY = y;
					pane.dragX = x;
					pane.dragY = y;
					if (pane.dragAxis == 2) {
						pane.dragY = pane.dragBounds.top + 1;
					} else {
						pane.dragX = pane.dragBounds.left + 1;
					}
					TT365.display.isReady2();
					TT365.touchHandler.reset(pane);
				} else if (pane.leftPanel.bounds.containsPoint(x, y)) {
					pane.leftPanel.onTouchDown(x, y);
				} else if (pane.rightPanel.gridBounds.containsPoint(x, y)) {
					pane.rightPanel.onTouchDown(x, y);
				} else if (pane.controller.bounds.containsPoint(x, y)) {
					pane.controller.onTouch(x, y);
				}
			} else if (this.banner != null) {
				Log.i("KKK", "2");
				this.banner.setSize(x, y);
			} else if (this.chatOverlay != null) {
				Log.i("KKK", "3");
				this.chatOverlay.onPress(x, y);
			} else if (this.friendList != null) {
				Log.i("KKK", "4");
				this.friendList.setSize(x, y);
			} else if (this.aboutScreen != null && !this.aboutScreen.destroyed) {
				Log.i("KKK", "5");
				this.aboutScreen.setSize(x, y);
			} else if (this.chatPanel != null && !this.chatPanel.closed) {
				Log.i("KKK", "6");
				this.chatPanel.setSize(x, y);
			} else if (this.emojiPanel != null && !this.emojiPanel.closed) {
				Log.i("KKK", "7");
				this.emojiPanel.setSize(x, y);
			} else {
				if (this.tipButton != null) {
					Log.i("KKK", "8");
					tipButton = null;
					TT365.repaint((LayoutPanel) this);
				}
				if (this.boardLayout != null && this.boardLayout.bounds.containsPoint(x, y)) {
					Log.i("KKK", "9");
					this.boardLayout.onPress(x, y);
				} else if (this.fontList != null && this.fontList.contains(x, y)) {
					Log.i("KKK", "10");
					this.fontList.onTouchDown(x, y);
				} else if (this.levelSelectPanel != null && this.levelSelectPanel.contains(x, y)) {
					Log.i("KKK", "11");
					this.levelSelectPanel.onTouchDown(x, y);
				} else if (this.effect != null && this.effect.bounds.containsPoint(x, y)) {
					Log.i("KKK", "12");
					this.effect.onPress(x, y);
				} else if (this.chatEditor != null
						&& this.chatEditor.editMenu != null
						&& this.chatEditor.editMenu.dragging
						&& this.chatEditor.editMenu.contains(x, y)) {
					Log.i("KKK", "12a");
					this.chatEditor.editMenu.onTouchDown(x, y);
				} else if (this.chatEditor != null
						&& this.chatEditor.pasteMenu != null
						&& this.chatEditor.pasteMenu.dragging
						&& this.chatEditor.pasteMenu.contains(x, y)) {
					Log.i("KKK", "12b");
					this.chatEditor.pasteMenu.onTouchDown(x, y);
				} else if (this.chatEditor2 != null
						&& this.chatEditor2.editMenu != null
						&& this.chatEditor2.editMenu.dragging
						&& this.chatEditor2.editMenu.contains(x, y)) {
					Log.i("KKK", "12c");
					this.chatEditor2.editMenu.onTouchDown(x, y);
				} else if (this.chatEditor2 != null
						&& this.chatEditor2.pasteMenu != null
						&& this.chatEditor2.pasteMenu.dragging
						&& this.chatEditor2.pasteMenu.contains(x, y)) {
					Log.i("KKK", "12d");
					this.chatEditor2.pasteMenu.onTouchDown(x, y);
				} else if (this.aboutButton != null
						&& this.aboutButton.dragging
						&& this.aboutButton.contains(x, y)) {
					Log.i("KKK", "13");
					this.aboutButton.onTouchDown(x, y);
				} else if (this.scrollBar != null
						&& this.scrollBar.pressed
						&& this.scrollBar.contains(x, y)) {
					Log.i("KKK", "14");
					this.scrollBar.onTouchDown(x, y);
				} else if (this.buttonA != null
						&& this.buttonA.dragging
						&& this.buttonA.contains(x, y)) {
					Log.i("KKK", "15");
					this.buttonA.onTouchDown(x, y);
				} else if (this.buttonB != null
						&& this.buttonB.dragging
						&& this.buttonB.contains(x, y)) {
					Log.i("KKK", "16");
					this.buttonB.onTouchDown(x, y);
				} else if (this.clockMenu != null
						&& this.clockMenu.dragging
						&& this.clockMenu.contains(x, y)) {
					Log.i("KKK", "17");
					this.clockMenu.onTouchDown(x, y);
				} else if (TT365.popupMenu.showing) {
					Log.i("KKK", "18");
					if (TT365.popupMenu.contains(x, y)) {
						TT365.popupMenu.onPress(x, y);
					} else {
						// a press outside the popup closes it
						TT365.popupMenu.showing = false;
						pressConsumed = true;
						TT365.repaint((LayoutPanel) this);
					}
				} else if (this.releaseButtons()) {
					Log.i("KKK", "19");
					pressConsumed = true;
					if (this.resumeOnTap && !this.compactMode) {
						this.notifyChat(true);
					} else {
						TT365.repaint((LayoutPanel) this);
					}
				} else {
					this.hitIndex = -1;
					if (this.actionButton != null
							&& this.actionButton.visible
							&& this.actionButton.containsPoint(x, y)) {
						this.actionButton.disabled = true;
						if (this.isReady()) {
							this.actionButton.drawToSurface();
						}
					} else if (TT365.noticeCount() > 0 && TT365.noticeBar.contains(x, y)) {
						TT365.noticeBar.pressed = true;
						TT365.noticeBar.open();
					} else if (this.backButton != null
							&& this.backButton.visible
							&& this.backButton.contains(x, y)) {
						this.backButton.pressed = true;
						if (this.isReady()) {
							this.backButton.redraw();
						}
					} else if (this.settingsButton != null
							&& this.settingsButton.visible
							&& this.settingsButton.contains(x, y)) {
						this.settingsButton.pressed = true;
						if (this.isReady()) {
							this.settingsButton.redraw();
						}
					} else {
						// In replay mode the first enabled button containing the point wins, and
						// returning skips the board and drag tracking.
						if (this.compactMode2) {
							this.pressedButton = -1;
							for (int i = 0; i < this.buttons.length; i++) {
								if (this.buttons[i].enabled && this.buttons[i].containsPoint(x, y)) {
									this.pressedButton = i;
									break;
								}
							}
							if (this.pressedButton != -1) {
								this.buttons[this.pressedButton].disabled = true;
								if (this.isReady()) {
									this.buttons[this.pressedButton].drawToSurface();
								}
								return;
							}
						}
						if (this.buttonArea != null
								&& this.buttonArea.containsPoint(x, y)
								&& this.compactMode) {
							for (int i = 0; i < this.panelButtons.length; i++) {
								if (this.panelButtons[i].containsPoint(x, y)) {
									this.pressedPanelButton = i;
									this.panelButtons[i].disabled = true;
									if (this.isReady()) {
										this.panelButtons[i].drawToSurface();
									}
									return;
								}
							}
						}
						if (y >= this.boardRect.top + this.boardRect.height
								&& this.panelMenuIdx <= 0 && !this.compactMode) {
							int hit = this.hitTest(x, y);
							// Only index 0 of the hit test presses topBox.
							if (hit != -1 && hit == 0) {
								this.topBox.disabled = true;
								if (this.isReady()) {
									this.topBox.drawToSurface();
								}
							}
						} else if (this.tableArea != null
								&& this.tableArea.containsPoint(x, y)
								&& this.compactMode) {
							this.boardView.onPress(x, y);
						} else if (this.dividerA != null
								&& this.compactMode
								&& this.dividerA.hitEdge(x, y, 1, this.isHorizontal)) {
							// start dragging the first divider
							this.dragMode = 1;
							this.dragRect.set(this.dividerA);
							this.dragStartX = x;
							this.dragStartY = y;
							this.dragX = x;
							this.dragY = y;
							if (this.isHorizontal) {
								this.dragAxis = 2;
								this.dragY = this.dragRect.top + 1;
							} else {
								this.dragAxis = 1;
								this.dragX = this.dragRect.left + 1;
							}
							TT365.repaint((LayoutPanel) this);
							TT365.touchHandler.reset(this);
						} else if (this.dividerB != null
								&& this.compactMode
								&& this.dividerB.hitEdge(x, y, 2, this.isHorizontal)) {
							// start dragging the second divider
							this.dragMode = 2;
							this.dragRect.set(this.dividerB);
							this.dragStartX = x;
							this.dragStartY = y;
							this.dragX = x;
							this.dragY = y;
							if (this.isHorizontal) {
								this.dragAxis = 1;
								this.dragX = this.dragRect.left + 1;
							} else {
								this.dragAxis = 2;
								this.dragY = this.dragRect.top + 1;
							}
							TT365.repaint((LayoutPanel) this);
							TT365.touchHandler.reset(this);
						} else if (this.sideArea != null
								&& this.sideArea.containsPoint(x, y)
								&& (this.compactMode || this.panelMenuIdx == 1)) {
							this.canMove = true;
							if (this.chatDivider.hitEdge(x, y, 3, true)) {
								this.dragMode = 3;
								this.dragRect.set(this.chatDivider);
								this.dragStartX = x;
								this.dragStartY = y;
								this.dragX = x;
								this.dragY = y;
								this.dragAxis = 2;
								this.dragY = this.dragRect.top + 1;
								if (this.isReady()) {
									this.drawChat();
								}
								TT365.touchHandler.reset(this);
							} else if (this.toolbar.bounds.containsPoint(x, y)) {
								this.toolbar.onTouchDown(x, y);
							} else if (this.chatEditor.bounds.containsPoint(x, y)) {
								this.chatEditor.onTouchDown(x, y);
							} else if (this.chatEditor2.bounds.containsPoint(x, y)) {
								this.chatEditor2.onTouchDown(x, y);
							}
						} else {
							this.hitIndex = -1;
							// When player panels are shown, the avatar cards take the press before
							// the board.
							if (this.cursorMode > 0) {
								for (int i = 0; i < this.cardBounds.length; i++) {
									if (this.cardBounds[i].contains(x, y)) {
										this.hitIndex = i;
										break;
									}
								}
								if (this.hitIndex != -1) {
									TT365.repaint((LayoutPanel) this);
									return;
								}
							}
							if (!this.compactMode) {
								this.focusRow = -1;
								this.focusCol = -1;
								if (!this.compactMode && !this.finished && this.playing) {
									synchronized (this) {
										// not this side's move, or the game is in a stage that takes no moves
										if (this.currentPlayer != this.activePlayer && this.dianStage == 0
												|| this.dianStage == 1
												|| this.dianStage == 3
												|| this.dianStage == 2 && this.currentTurn != this.currentPlayer) {
											blocked = 1;
										}
									}
									if (blocked != 0) {
										this.playWarning();
									} else {
										// Example: cellSize 24, padding 12 and zero offsets: x =
										// 100 gives column (100 - 12) / 24 = 3, which side 0 turns
										// into 18 - 3 = 15.
										int cellX = (x - this.boardOriginX - this.offsetX - this.boardPadding) / this.cellSize;
										int cellY = (y - this.boardOriginY - this.offsetY - this.boardPadding) / this.cellSize;
										if (cellX >= 0 && cellX <= this.boardSize - 1
												&& cellY >= 0 && cellY <= this.boardSize - 1) {
											// the board is drawn rotated for side 0
											if (this.currentPlayer == 0) {
												cellY = this.boardSize - 1 - cellY;
												cellX = this.boardSize - 1 - cellX;
											}
											synchronized (this) {
												// In stage 2 any in-range point is accepted. In
												// stage 0 the point must be empty, and (lastRow,
												// lastCol) is refused when isKoMove(currentPlayer) is
												// true. Every other case leaves rejected at 1.
												if (this.dianStage != 0
														|| this.board[cellX][cellY] == 0
																&& (cellX != this.lastRow
																		|| cellY != this.lastCol
																		|| !this.isKoMove(this.currentPlayer))) {
													rejected = blocked;
												}
											}
											if (rejected != 0) {
												this.playWarning();
											} else {
												this.focusRow = cellX;
												this.focusCol = cellY;
											}
										} else {
											this.playWarning();
										}
									}
								}
							}
							// Any press that reaches here may start a board pan; setPosition
							// confirms it once the finger has moved far enough.
							this.dragStartX = x;
							this.dragStartY = y;
							this.dragActive = true;
							this.dragConfirmed = false;
							TT365.touchHandler.reset(this);
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.i("KKK", "ex1=" + t.toString());
			t.printStackTrace();
		}
	}

	/**
	 * Sets the bounds of this view; when they change, marks the view and its
	 * open panels for a new layout.
	 *
	 * @param x      x position
	 * @param y      y position
	 * @param width  new width
	 * @param height new height
	 */
	@Override
	public final void setBounds4(int x, int y, int width, int height) {
		if (this.viewBounds.left != x || this.viewBounds.top != y
				|| this.viewBounds.width != width || this.viewBounds.height != height) {
			this.viewBounds.left = x;
			this.viewBounds.top = y;
			this.viewBounds.width = width;
			this.viewBounds.height = height;
			this.needsLayout = true;
			this.needsRedraw = true;
			if (this.overlay != null) {
				this.overlay.active = true;
			}
			if (this.banner != null) {
				this.banner.layoutDirty = true;
			}
			if (this.chatOverlay != null) {
				this.chatOverlay.needsLayout = true;
			}
			if (this.friendList != null) {
				this.friendList.layoutDirty = true;
			}
		}
	}

	/**
	 * Ends the current round and shows its result.
	 *
	 * <p>
	 * A draw gives both sides one point, a win gives the winner two.
	 *
	 * @param winner  0 for a draw, otherwise the winning side plus one
	 * @param summary the text shown before "本局结果："
	 */
	public final void showResult(int winner, String summary) {
		synchronized (this) {
			// Returns unless a round is running, so each round's result is shown and scored once.
			if (!this.playing) {
				return;
			}
			this.playing = false;
			this.activePlayer = -1;
			this.lastActive = -1;
			this.gameOver = false;
			this.chainReady[0] = false;
			this.chainReady[1] = false;
		}

		String resultText = summary + "本局结果：";
		if (winner == 0) {
			resultText = resultText + "和棋！";
			this.elapsed[0]++;
			this.elapsed[1]++;
		} else {
			resultText = resultText + MessageReader.sideName(winner - 1, this.firstPlayer) //
					+ "胜！";
			// Sides are 0-based here, so winner 2 adds 2 to elapsed[1] and names side 1.
			this.elapsed[winner - 1] += 2;
		}

		TT365.display.showDialog(resultText, 0, this);
		if (!this.finished) {
			if (this.actionButton != null) {
				this.actionButton.visible = true;
			}
			// Every round flag except the last is cleared for the next round.
			for (int i = 0; i < this.roundFlags.length - 1; i++) {
				this.roundFlags[i] = false;
			}
		}

		if (this.hasSound) {
			TT365.playSound(com.tt365.R.raw.cch_gameover, 1000L, 0L);
		}
	}

	@Override
	public final void onItemClick(int index, String text, Object source) {
	    // Menu choices. Resign, draw and undo send an AG command string only when the matching
	    // achievements flag allows it.
	    if (source == clock) {
	      if (text.equals("认负")) {
	    	dismissInfoPanel(true);
	        if (achievements[2] == true) {
	          String hexStr = "" + connection.serverAddress + ":" + initialState + ":AG:44" + ":0:0";
	          TT365View.sendDBF(hexStr);
	        }
	      } else if (text.equals("提和")) {
	    	dismissInfoPanel(true);
	        if (achievements[1] == true) {
	          String hexStr = "" + connection.serverAddress + ":" + initialState + ":AG:46" + ":0:0";
	          TT365View.sendDBF(hexStr);
	        }
	      } else if (text.equals("悔棋")) {
	    	dismissInfoPanel(true);
	        if (achievements[0] == true) {
	          String hexStr = "" + connection.serverAddress + ":" + initialState + ":AG:73" + ":0:0";
	          TT365View.sendDBF(hexStr);
	        }
	      } else if (text.equals("手数")) {
	        // Cycles 0, 1, 2, 0.
	        this.highlightIndex = (this.highlightIndex + 1) % 3;
	        dismissInfoPanel(true);
	      } else if (text.equals("保存棋谱")) {
	    	dismissInfoPanel(true);
	        if (achievements[5] == true) {
	        	// While playing, the record is built first; if that fails, panelView is cleared.
	        	// The save prompt is sent whenever a record exists.
	        	if(playing){
		        	try {
		    			this.saveRecord(4);
		    		} catch (Throwable ex) {
		    			panelView = null;
		    			ex.printStackTrace();
		    		}
	        	}
	        	if (panelView != null) {
		        	String hexStr = "" + connection.serverAddress + ":" + initialState + ":AG2:Save:";
		        	TT365View.sendDBF(hexStr);
	        	}
	        }
	      } else if (text.equals("请求点目")) {
	    	dismissInfoPanel(true);
	        if (achievements[4] == true) {
	          achievements[4] = false;
	          advanceDian();
	        }
	      } else if (text.equals("完成点目")) {
	    	dismissInfoPanel(true);
	        if (achievements[4] == true) {
	          achievements[4] = false;
	          advanceDian();
	        }
	      } else if (text.equals("离去")) {
	        flagA = true;
	        // leaving a running, unfinished game costs points
	        String msg = "确认离去吗？";
	        if (playing) {
		        if (finished) {
		          msg = "确认离去吗？";
		        } else {
		        	if(flagB){
		        		msg = "确认离去吗？";
		        	}
		        	else{
		        		msg = "逃跑罚分，退出吗？";
		        	}
		        }
	        } else {
	        	msg = "确认离去吗？";
	        }
	        dismissInfoPanel(true);
	        TT365.mainView.postEvent("TT_AskDia2", "BD_Left:" + connection.serverAddress + ":" + (int) initialState + ":" + msg);
	      } else if (text.equals("取消")) {
	    	dismissInfoPanel(true);
	      } else if (text.equals("设置")) {
	        dismissInfoPanel(false);
	        this.overlay = new com.tt365.chess.GameScreen(this);
	        com.tt365.chess.GameScreen overlay = this.overlay;
	        // The overlay covers the board area down to the screen bottom and is marked active so
	        // that draw lays it out.
	        int x = boardRect.left;
	        int y = boardRect.top;
	        int width = boardRect.width;
	        int height = screenHeight - boardRect.top;
	        if ((overlay.leftBounds.left != x) || (overlay.leftBounds.top != y) || (overlay.leftBounds.width != width) || (overlay.leftBounds.height != height)) {
	        	overlay.leftBounds.left = x;
	            overlay.leftBounds.top = y;
	            overlay.leftBounds.width = width;
	            overlay.leftBounds.height = height;
	            overlay.active = true;
	          }
	        this.overlay.paused = true;
	        ListItem selectedPanel = TT365View.getSelectedPanel();
	        if ((selectedPanel != null) && (selectedPanel == currentBoardInfo)) {
	        	this.setEnabled(false);
	          TT365.isCurrentMark(this);
	        }
	      } else if (text.equals("聊天")) {
	        dismissInfoPanel(false);
	        openChat(true);
	      } else if (text.equals("旁观者")) {
	    	dismissInfoPanel(false);
	    	openReplay(false);
	      } else if (text.equals("查看")) {
	        dismissInfoPanel(false);
	        if (banner == null) {
	          banner = new MatchScreen(this);
	          banner.setBounds4(0, TT365.topBarHeight, screenWidth, screenHeight - TT365.topBarHeight);
	          ListItem selectedPanel = TT365View.getSelectedPanel();
	          if ((selectedPanel != null) && (selectedPanel == currentBoardInfo)) {
	        	this.setEnabled(false);
	            TT365.isCurrentMark(this);
	          }
	        }
	      } else if (text.equals("帮助")) {
	        dismissInfoPanel(false);
	        if (chatOverlay == null) {
	          StringBuffer message2 = new StringBuffer();
	          message2.append("如何走子？\n");
	          message2.append("当轮您下棋时，用手指点棋子，再点目的地。\n\n");
	          message2.append("只有轮您下棋时，您才能悔棋。\n\n");
	          message2.append("在聊天时，有几个图标按钮，它们是什么功能？\n");
	          message2.append("如果您不知道某个图标按钮的功能，用手指按住它，然后拖动，就会弹出它的功能提示。\n\n");
	          message2.append("在聊天时，如何进行文字输入？\n");
	          message2.append("如果聊天框附近有键盘图标按钮，用手指点键盘图标按钮，就弹出软键盘；如果聊天框附近没有键盘图标按钮，用手指点聊天输入框，就弹出软键盘。\n");

	          this.chatOverlay = new ChatInputPanel(this, 0);
	          this.chatOverlay.setText(message2.toString());
	          this.chatOverlay.title = "帮助";

	          ListItem selectedPanel = TT365View.getSelectedPanel();
	          if ((selectedPanel != null) && (selectedPanel == currentBoardInfo)) {
	            this.setEnabled(false);
	            TT365.isCurrentMark(this);
	          }
	        }
	      } else if (text.equals("开声音")) {
	    	  hasSound = !hasSound;
	          if(hasSound == true){
	        	  clock.checked[index] = true;
	          }
	          else{
	        	  clock.checked[index] = false;
	          }
	          TT365.isCurrentMark(this);  
	          saveSettings();
	      } else if (text.equals("接受聊天")) {
	    	  hasChat = !hasChat;
	          if(hasChat == true){
	        	  clock.checked[index] = true;
	          }
	          else{
	        	  clock.checked[index] = false;
	          }
	          TT365.isCurrentMark(this);  
	          saveSettings();
	          saveIntSettings();
	      } else if (text.equals("背景")) {
	    	dismissInfoPanel(false);
	        showInfoPanel(screenWidth, dividerY);
	        TT365.isCurrentMark(this);
	      } else if (text.equals("半屏模式")) {
		      try {
		    	  // The check mark is flipped and then compared with compactMode. A change resets
		    	  // the scroll positions, marks every open panel for a new layout and saves the
		    	  // preference.
		    	  clock.checked[index] = !clock.checked[index];
			      if (buttonA != null)
			          buttonA.scrollOffset = 0;
			      if (boardPanel != null)
			          boardPanel.scrollOffset = 0;
			      if (aboutButton != null)
			          aboutButton.scrollOffset = 0;
			      if (clock != null)
			          clock.scrollOffset = 0;
		    	  boolean valueC = clock.checked[index];
		    	  if (this.compactMode != valueC) {
		    	    this.compactMode = valueC;
		    	    this.autoMenuA = true;
		    	    this.autoMenuB = true;
		    	    if(this.boardView != null){
		    	    	this.boardView.scrollX = 0;
		    	        this.boardView.scrollY = 0;
		    	    }
		    	    if(this.overlay != null){
		    	    	this.overlay.active = true;
		    	    }
		    	    if(this.banner != null){
		    	    	this.banner.layoutDirty = true;
		    	    } 
		    	    if(this.chatOverlay != null){
		    	    	this.chatOverlay.needsLayout = true;
		    	    }
		            if(this.friendList != null){
		            	this.friendList.layoutDirty = true;
		            }
		    	    saveSettings();
		    	  }
		    	  // Entering compactMode lays everything out at once; leaving it calls
		    	  // setEnabled(true).
		    	  if (this.compactMode) {
		        	  this.layoutPanels();
		    		  this.layoutBoard();
		    		  this.setVisible(false);
		    	  }
		    	  else{
		    		  this.setEnabled(true);
		    	  } 
		          dismissInfoPanel(true);
		      } catch (Throwable e) {
		    	  Log.i("KKK", "ex2=" + e.toString());
		    	  e.printStackTrace();
		      }
	      }
	    } else if (source == buttonA) {
	      // Background menu rows, by position as built in the constructor.
	      this.releaseButtons();
	      if (index < 0) {
	        TT365.isCurrentMark(this);
	      } else if (index < TT365.backgroundNames.length) {
	    	this.backgroundFile = null;
		    this.backgroundIndex = index;
		    this.colorPicker.selectedIndex = 0;
		    this.colorPicker.brightness = 0;
		    this.colorPicker.contrast = 0;
		    int[] colorParts;
		    // A built-in background takes its stored theme, or failing that the default theme.
		    // With neither, the first three backgrounds get no filter and the rest get contrast
		    // 50.
		    colorParts = com.tt365.storage.ThemeStore.readTheme("go", TT365.argsList[this.backgroundIndex]);
		    if(colorParts == null || colorParts.length < 6){
		    	colorParts = com.tt365.storage.ThemeStore.getThemeColors(this.backgroundIndex);
		    }
		    if ((colorParts != null) && (colorParts.length > 5)) {
		      this.filterMode = colorParts[0];
		      this.filterAmount = colorParts[1];
		      this.textColor1 = new ArgbColor(colorParts[2], false);
		      this.textColor2 = new ArgbColor(colorParts[3], false);
		      this.textColor3 = new ArgbColor(colorParts[4], false);
		      this.textColor4 = new ArgbColor(colorParts[5], false);
		      if (this.filterAmount <= 0) {
		        this.filterMode = 0;
		      }
		      if (this.filterMode == 1) {
		        this.colorPicker.selectedIndex = 1;
		        this.colorPicker.brightness = this.filterAmount;
		      } else if (this.filterMode == -1) {
		        this.colorPicker.selectedIndex = 2;
		        this.colorPicker.contrast = this.filterAmount;
		      }
		    } else if (index < 3) {
		      this.filterMode = 0;
		      this.filterAmount = 0;
		    } else {
		      this.filterMode = -1;
		      this.filterAmount = 50;
		    }
		    this.flagD = false;
	        this.backgroundDirty = true;
	        this.buttonA.hoverRow = index;
	        this.buttonA.dragging = false;
	        TT365.isCurrentMark(this);
	      } else if (index == TT365.backgroundNames.length) {
	        this.buttonA.dragging = false;
	        TT365View.startTreeGen(this);
	      } else if (index == TT365.backgroundNames.length + 1) {
	        // Brightness is offered only when a background is chosen; the popup opens beside the
	        // list, level with the row.
	        if ((this.backgroundFile != null) || (this.backgroundIndex != -1)) {
	          // size the brightness popup to its labels and keep it on screen next to the list row
	          int colorPreview = this.lineHeight + this.lineHeight * 2/3;
	          this.colorPicker.rowHeight = colorPreview;
	          int r = colorPreview * this.colorPicker.labels.length + 10;
	          Paint labelPaint = paintBelow1;
	          int textWidth, paramW = 120;
	          for (textWidth = 0; textWidth < this.colorPicker.labels.length; textWidth++) {
	            int width = this.lineHeight * 2 + this.lineHeight/2 + (int)(labelPaint.measureText(this.colorPicker.labels[textWidth]));
	            if (paramW < width) {
	              paramW = width;
	            }
	          }
	          int i1 = this.buttonA.bounds.left + this.buttonA.bounds.width;
	          int i2 = this.buttonA.bounds.top +3 + this.buttonA.getRowHeight() * index + this.buttonA.getRowHeight() / 2 - r / 2;
	          if (i1 + paramW > screenWidth) {
	            i1 = screenWidth - paramW;
	          }
	          if (i1 < 0) {
	            i1 = 0;
	          }
	          i2 -= r / 5;
	          if (i2 < TT365.topBarHeight) {
	            i2 = TT365.topBarHeight;
	          }
	          // The bottom clamp comes after the top clamp. If the popup is taller than the space
	          // between topBarHeight and dividerY, the second top check pins it to the top and shrinks
	          // it to fit.
	          if (i2 + r > dividerY) {
	            i2 = dividerY - r;
	          }
	          if (i2 < TT365.topBarHeight) {
	            i2 = TT365.topBarHeight;
	            r = dividerY - i2;
	          }
	          this.colorPicker.selectedIndex = 0;
	          this.colorPicker.brightness = 0;
	          this.colorPicker.contrast = 0;
	          if (this.filterAmount <= 0) {
	            this.filterMode = 0;
	          }
	          if (this.filterMode == 1) {
	            this.colorPicker.selectedIndex = 1;
	            this.colorPicker.brightness = this.filterAmount;
	          } else if (this.filterMode == -1) {
	            this.colorPicker.selectedIndex = 2;
	            this.colorPicker.contrast = this.filterAmount;
	          }
	          this.colorPicker.setBounds(i1, i2, paramW, r);
	          this.colorPicker.pressed = true;
	          this.buttonA.dragging = true;
	          TT365.isCurrentMark(this);
	          return;
	        }
	        TT365.mainView.showDialog("未选定背景图片，不需要进行亮度调整！", 0, null);
	      } else if ((index >= TT365.backgroundNames.length + 2) && (index < TT365.backgroundNames.length + 6)) {
	        // Rows N + 2 to N + 5 select text colour slot 0 to 3 for setValue.
	        this.contextIndex = (index - TT365.backgroundNames.length - 2);
	        TT365View.colorSource = this;
	        this.buttonA.dragging = false;
	        TT365.isCurrentMark(this);
	        TT365.mainView.log("TT_ColorPDia");
	      } else {
	        this.releaseButtons();
	        TT365.isCurrentMark(this);
	      }
	    } else if (source == aboutButton) {
	      // Row i stands for the value (i + 1) * 2, matching its label.
	      if (this.colorPicker.selectedIndex == 1) {
	        this.colorPicker.setBrightness((index + 1) * 2);
	      } else if (this.colorPicker.selectedIndex == 2) {
	        this.colorPicker.setContrast((index + 1) * 2);
	      }
	      this.aboutButton.dragging = false;
	      TT365.isCurrentMark(this);
	    } else if (source == boardPanel) {
	    	// While the chat link is down, the first four player actions are refused; row 4 only
	    	// toggles animation.
	    	if(ChatManager.sendThread == null && index < 4){
	    		this.boardPanel.dragging = false;	
        		TT365.mainView.showDialog("您目前TT已离线，无法执行此操作！", 0, null);
	    	}
	    	else{
	    		PendingItem view = null;
	    		if(activePlayer2 != -1){
		    		view = new PendingItem();
		    		view.text = players[activePlayer2].title;	
		    	}
		    	if (view != null) {
		    		if (text.equals("加为TT好友")) {
		    			this.boardPanel.dragging = false;
	                    TT365.startAddFriend(view);
	    			} else if (text.equals("看资料")) {
		    			this.boardPanel.dragging = false;
	                    SaveData info = ChatManager.getPeerInfo(view.text);
	                    TreeNode archive = new TreeNode();
	                    archive.name = view.text;
	                    archive.id = players[activePlayer2].timestamp;
	                    this.aboutScreen = new ProfileEditor(archive, info, true, this, 0);
	                    this.aboutScreen.setBounds4(0, TT365.topBarHeight, screenWidth, screenHeight - TT365.topBarHeight);
	                    ChatManager.putGroupInfo(archive.name, this.aboutScreen);
	                    this.aboutScreen.loadProfile();
	                } else if (text.equals("看相册")) {
	  		          this.boardPanel.dragging = false;
	  		          this.emojiPanel = new PhotoAlbumView(view.text, view.time, true, this, 0);
	  		          this.emojiPanel.setBounds4(0, TT365.topBarHeight, screenWidth, screenHeight - TT365.topBarHeight);
	  		          ChatManager.putProfile(view.text, this.emojiPanel);
	  		          this.emojiPanel.loadList();
	  		        } else if (text.equals("看微博")) {
		  		    	this.boardPanel.dragging = false;
		  		    	com.tt365.blacklist.data.TreeNode archive2 = new com.tt365.blacklist.data.TreeNode();
		  		    	archive2.title = view.text;
	  		    		this.chatPanel = new WeiboPage(view.text, view.time, archive2, 2, this, 0);
		  		    	this.chatPanel.setBounds4(0, TT365.topBarHeight, screenWidth, screenHeight - TT365.topBarHeight);
		  		        ChatManager.putContact(view.text, this.chatPanel);
		  		    	this.chatPanel.load();
	  		        } else if (text.equals("头像动画")) {
		  		        // Toggles the check, stores it as handicapStones 1 or 0 and writes
		  		        // ints.tt; the menu stays open.
		  		        this.boardPanel.checked[index] = (!this.boardPanel.checked[index]);
		  		        if(this.boardPanel.checked[index] == true){
		  		        	this.handicapStones = 1;
		  		        }
		  		        else{
		  		        	this.handicapStones = 0;  
		  		        }
		  		        this.boardPanel.redraw();
		  		        saveIntSettings();
	  		        } else {
	  		          this.boardPanel.dragging = false;
	  		          TT365.mainView.isReady2();
	  		        }
	              } else {
	                this.boardPanel.dragging = false;
	                TT365.mainView.isReady2();
	              }
	    	}
	    } else if (source == this.fontList) {
	        TT365.chatFont.fontName = text;
	        FontTable.clampFont(TT365.chatFont);
	        com.tt365.storage.ChatFontStore.saveChatFont();
	        this.fontList = null;
	        this.confirm(false);
	        TT365.isCurrentMark(this);
	    } else if (source == this.levelSelectPanel) {
	        int l =Integer.parseInt(text);
	        TT365.chatFont.fontSize = l;
	        FontTable.clampFont(TT365.chatFont);
	        com.tt365.storage.ChatFontStore.saveChatFont();
	        this.levelSelectPanel = null;
	        this.confirm(false);
	        TT365.isCurrentMark(this);
	    }
	}
    
    @Override
    public final void draw(Canvas g) {
        // Each frame first cancels the pending one-shot timer and deactivates all pooled Pieces.
        // Drawing the player panels activates those still needed, and the end of draw restarts the
        // timer if any was used.
        try {
            Timer timer = gameTimer;
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
        }
        try {
            gameTimerTask = null;
            gameTimer = null;
            if (framePool != null) {
                try {
                    for (int i = 0; i < framePool.size; ++i) {
                        final Piece piece = ViewPool.get(framePool, i);
                        if (piece != null) {
                            piece.active = false;
                        }
                    }
                } catch (Throwable ex) {
                }
            }
            cardViewCount = 0;
            if (autoMenuA) {
                layoutPanels();
            }
            if (autoMenuB) {
                this.layoutBoard();
            }
            // While the settings overlay is up, it is laid out when marked active and is the only
            // thing drawn.
            if (overlay != null && overlay.paused) {
                final com.tt365.chess.GameScreen gameBoard = overlay;
                if (gameBoard.active) {
                    gameBoard.active = false;
                    int minSize = lineHeightBelow1 * 2 + 8;
                    if (minSize < lineHeight + 10 + 8) {
                        minSize = lineHeight + 10 + 8;
                    }
                    if (minSize < lineHeightBelow2 + 73) {
                        minSize = lineHeightBelow2 + 73;
                    }
                    // The controller strip is at least 120, or the largest text-based minimum plus
                    // a line height and 6.
                    final int max = Math.max(120, minSize + lineHeightBelow2 + 6);
                    // The controller takes a strip along the longer side; the rest is split between the two panels
                    if (gameBoard.leftBounds.width >= gameBoard.leftBounds.height) {
                        gameBoard.controller.setBounds(gameBoard.leftBounds.left + gameBoard.leftBounds.width - max, gameBoard.leftBounds.top, max, gameBoard.leftBounds.height);
                        gameBoard.fullBounds.left = gameBoard.leftBounds.left;
                        gameBoard.fullBounds.top = gameBoard.leftBounds.top;
                        gameBoard.fullBounds.width = gameBoard.leftBounds.width - max;
                        gameBoard.fullBounds.height = gameBoard.leftBounds.height;
                    }
                    else {
                        gameBoard.controller.setBounds(gameBoard.leftBounds.left, gameBoard.leftBounds.top + gameBoard.leftBounds.height - max, gameBoard.leftBounds.width, max);
                        gameBoard.fullBounds.left = gameBoard.leftBounds.left;
                        gameBoard.fullBounds.top = gameBoard.leftBounds.top;
                        gameBoard.fullBounds.width = gameBoard.leftBounds.width;
                        gameBoard.fullBounds.height = gameBoard.leftBounds.height - max;
                    }
                    // The rest is split 2:1 side by side when it is at least 1.5 times as wide as
                    // tall, otherwise 2:1 stacked, with a 3-pixel divider.
                    if (gameBoard.fullBounds.width >= gameBoard.fullBounds.height * 3 / 2) {
                        gameBoard.splitVertical = false;
                        gameBoard.leftPanel.setBounds(gameBoard.fullBounds.left, gameBoard.fullBounds.top, gameBoard.fullBounds.width * 2 / 3, gameBoard.fullBounds.height);
                        gameBoard.splitBounds.width = 3;
                        gameBoard.splitBounds.left = gameBoard.leftPanel.bounds.left + gameBoard.leftPanel.bounds.width;
                        gameBoard.splitBounds.top = gameBoard.fullBounds.top;
                        gameBoard.splitBounds.height = gameBoard.fullBounds.height;
                        gameBoard.rightPanel.setBounds(gameBoard.fullBounds.left + gameBoard.fullBounds.width * 2 / 3, gameBoard.fullBounds.top, gameBoard.fullBounds.width - gameBoard.fullBounds.width * 2 / 3, gameBoard.fullBounds.height);
                    }
                    else {
                        gameBoard.splitVertical = true;
                        gameBoard.leftPanel.setBounds(gameBoard.fullBounds.left, gameBoard.fullBounds.top, gameBoard.fullBounds.width, gameBoard.fullBounds.height * 2 / 3);
                        gameBoard.splitBounds.height = 3;
                        gameBoard.splitBounds.top = gameBoard.leftPanel.bounds.top + gameBoard.leftPanel.bounds.height;
                        gameBoard.splitBounds.left = gameBoard.fullBounds.left;
                        gameBoard.splitBounds.width = gameBoard.fullBounds.width;
                        gameBoard.rightPanel.setBounds(gameBoard.fullBounds.left, gameBoard.splitBounds.top + gameBoard.splitBounds.height, gameBoard.fullBounds.width, gameBoard.fullBounds.top + gameBoard.fullBounds.height - gameBoard.splitBounds.top - gameBoard.splitBounds.height);
                    }
                }
                // REPLACE widens the clip back to the whole screen, undoing any narrower clip left
                // by earlier drawing.
                g.clipRect(0.0f, 0.0f, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
                gameBoard.leftPanel.drawPanel(g);
                gameBoard.rightPanel.onDraw(g);
                gameBoard.controller.draw(g);
                TT365View.fillLeftRect(g, gameBoard.splitBounds);
                if (gameBoard.dragState != -1) {
                    TT365View.fillRightRect(g, gameBoard.dragBounds);
                    if (gameBoard.dragAxis != -1) {
                        TT365View.drawArrowButton(g, gameBoard.dragX, gameBoard.dragY, gameBoard.dragAxis);
                    }
                }
                return;
            }
            // Full-screen panels are drawn alone, in the same order that setSize gives them
            // presses.
            if (banner != null) {
                banner.draw(g);
                return;
            }
            if (chatOverlay != null) {
                chatOverlay.draw(g);
                return;
            }
            if (friendList != null) {
                friendList.draw(g);
                return;
            }
            if (aboutScreen != null && !aboutScreen.destroyed) {
                aboutScreen.draw(g);
                return;
            }
            if (chatPanel != null && !chatPanel.closed) {
                chatPanel.draw(g);
                return;
            }
            if (emojiPanel != null && !emojiPanel.closed) {
                emojiPanel.draw(g);
                return;
            }
            g.clipRect(0.0f, 0.0f, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
            this.drawScene(g);
            // Replay draws the base view and the six buttons. The normal layout draws the chat
            // (chatState 1) or the base view with the zoom buttons centred below dividerY.
            // compactMode draws the table, the chat and a bottom bar with the menu button centred
            // and the zoom buttons on either side.
            if (compactMode2) {
                super.draw(g);
                for (int i = 0; i < buttons.length; ++i) {
                    buttons[i].draw(g);
                }
            }
            else if (!compactMode) {
                if (chatState == 1) {
                    this.drawLayers(g);
                    final int openItemCount = TT365.getOpenItemCount();
                    if (openItemCount > 0) {
                        final int iconSize = toolbar.bounds.height - 4;
                        TT365.badgeIcon.setBounds(toolbar.sendButton.left - iconSize - lineHeight / 2, toolbar.bounds.top + 2, iconSize, iconSize);
                        TT365.badgeIcon.draw(g);
                    }
                    if (openItemCount > 1 && TT365.badgePopup.visible) {
                        TT365.badgePopup.draw(g);
                    }
                }
                else {
                    super.draw(g);
                    final int buttonsOffset = lineHeight * 2 + lineHeight;
                    final int buttonSize = BaseView.screenHeight - BaseView.dividerY - 4;
                    final int minusX = (buttonsOffset + (BaseView.screenWidth - lineHeight * 2) - buttonSize * 2 - lineHeight) / 2;
                    minusButton.setBounds(minusX, BaseView.dividerY + 2, buttonSize, buttonSize);
                    leftButton.setBounds(minusX + buttonSize + lineHeight, BaseView.dividerY + 2, buttonSize, buttonSize);
                    minusButton.draw(g);
                    leftButton.draw(g);
                }
            }
            else {
                boardView.draw(g);
                this.drawLayers(g);
                final ArgbColor color = new ArgbColor(ArgbColor.PALETTE_17, true);
                sizePaint.setARGB(255, 0, 132, 132);
                sizePaint.setStyle(Paint.Style.FILL);
                g.drawRect((float)bottomArea.left, (float)bottomArea.top, (float)(bottomArea.left + bottomArea.width), (float)(bottomArea.top + bottomArea.height), sizePaint);
                final ArgbColor lighten = color.lighten();
                sizePaint.setColor(lighten.getArgb());
                if (isHorizontal) {
                    g.drawLine((float)bottomArea.left, (float)bottomArea.top, (float)bottomArea.left, (float)(bottomArea.top + bottomArea.height - 1), sizePaint);
                }
                int spriteX = bottomArea.left + (bottomArea.width - infoSprite[0].width) / 2;
                infoSprite[0].height = bottomArea.height - 4;
                int spriteY = (bottomArea.height - infoSprite[0].height) / 2;
                if (spriteX < 2) {
                    spriteX = 2;
                }
                if (spriteY < 2) {
                    spriteY = 2;
                }
                final int spriteTop = spriteY + bottomArea.top;
                infoSprite[0].setPosition(spriteX, spriteTop);
                infoSprite[0].draw(g);
                int buttonWidth = lineHeight + lineHeight / 4;
                if (buttonWidth > infoSprite[0].left - 4) {
                    buttonWidth = infoSprite[0].left - 4;
                }
                final int buttonGap = (infoSprite[0].left - bottomArea.left - buttonWidth) / 2;
                minusButton.setBounds(bottomArea.left + buttonGap, spriteTop, buttonWidth, infoSprite[0].height);
                leftButton.setBounds(buttonGap + (infoSprite[0].left + infoSprite[0].width), spriteTop, buttonWidth, infoSprite[0].height);
                minusButton.draw(g);
                leftButton.draw(g);
                TT365View.fillLeftRect(g, dragStart);
                TT365View.fillLeftRect(g, bottomBarRect);
            }
            // A dragged board divider is shown at its moving position.
            if (dragMode == 1 || dragMode == 2) {
                TT365View.fillRightRect(g, cursorRect);
                if (dragIndex != -1) {
                    TT365View.drawArrowButton(g, counterA, counterB, dragIndex);
                }
            }
            g.clipRect(0.0f, 0.0f, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
            // Popups are drawn last so that they cover everything else.
            if (buttonA != null && buttonA.dragging) {
                buttonA.draw(g);
            }
            if (boardPanel != null && boardPanel.dragging) {
                boardPanel.draw(g);
            }
            if (colorPicker != null && colorPicker.pressed) {
                colorPicker.draw(g);
            }
            if (aboutButton != null && aboutButton.dragging) {
                aboutButton.draw(g);
            }
            if (clock.dragging) {
                clock.draw(g);
            }
            g.clipRect(0.0f, 0.0f, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
            final int openItemCount2 = TT365.getOpenItemCount();
            if (openItemCount2 > 0) {
                if (compactMode || chatState <= 0) {
                    int x;
                    int y;
                    int size;
                    if (compactMode) {
                        size = bottomArea.height - 4;
                        y = bottomArea.top + (bottomArea.height - size) / 2;
                        x = (bottomArea.left + bottomArea.width + infoSprite[0].left + infoSprite[0].width - size) / 2;
                    }
                    else {
                        size = BaseView.screenHeight - BaseView.dividerY - 4;
                        y = BaseView.dividerY + (BaseView.screenHeight - BaseView.dividerY - size) / 2;
                        x = BaseView.screenWidth - lineHeight / 2 - size;
                    }
                    TT365.badgeIcon.setBounds(x, y, size, size);
                    TT365.badgeIcon.draw(g);
                }
                if (openItemCount2 > 1 && TT365.badgePopup.visible) {
                    TT365.badgePopup.draw(g);
                }
            }
            if (clockState != null) {
                clockState.drawButton(g);
            }
            if (boardLayout != null) {
                boardLayout.drawPanel(g);
            }
            if (hintLabel != null) {
                hintLabel.draw(g);
            }
            if (levelSelectPanel != null) {
                levelSelectPanel.draw(g);
            }
            if (effect != null) {
                effect.draw(g);
            }
            if (cardViewCount > 0) {
                this.startTimer();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        // Restart the worker thread when it is not running
        if (timerThread == null) {
            cancelWorker();
            for (int j = 0; j < 2; ++j) {
                if (timerThread == null) {
                    break;
                }
                try {
                    Thread.sleep(250L);
                }
                catch (Throwable t2) {
                }
            }
            timerThread = null;
            // run clears timerThread when it exits, so a stopped worker is replaced on the next
            // frame.
            if (timerThread == null) {
                timerThread = new Thread(this);
                stopRequested = false;
                active = false;
                timerThread.start();
            }
        }
    }
	
	public final void queueEvent(final Packet packet) {
		// Appends under the queue lock, then wakes run from its wait so the move is applied
		// without waiting for the 333 ms tick.
		synchronized (eventQueue) {
			eventQueue.addElement(packet);
		}
		synchronized (this) {
			this.notify();
		}
	}

	public final void setPlayback(final SavedGame playback) {
		// Starts a replay at position 0 of the given moves; countA is 0 when there are none.
		this.playback = playback;
		if (playback != null && playback.moves != null) {
			this.countA = this.playback.moves.length;
		} else {
			this.countA = 0;
		}
		this.countB = 0;
	}
	
    @Override
    public final void drawSprite(ScrollableList list, int x, int y, int width, int height, boolean insideEditor) {
        // Places a popup list inside the chat. Horizontally it stays within editor 0. Vertically
        // it stays within editor 0 when insideEditor is set, otherwise within editor 1, and never
        // extends below editor 1's bottom. Its height is capped at the span from editor 0's top to
        // editor 1's bottom, less 2.
        if (x + width > analysisState.bounds.left + analysisState.bounds.width) {
            x = analysisState.bounds.left + analysisState.bounds.width - width;
        }
        if (x < analysisState.bounds.left) {
            x = analysisState.bounds.left;
        }
        if (x + width > analysisState.bounds.left + analysisState.bounds.width) {
            x = analysisState.bounds.left;
            width = analysisState.bounds.width;
        }
        final int maxHeight = boardC.bounds.top + boardC.bounds.height - analysisState.bounds.top - 2;
        if (height > maxHeight) {
            height = maxHeight;
        }
        if (insideEditor) {
            if (y + height > analysisState.bounds.top + analysisState.bounds.height) {
                y = analysisState.bounds.top + analysisState.bounds.height - height;
            }
            if (y < analysisState.bounds.top) {
                y = analysisState.bounds.top;
            }
        }
        else {
            if (y + height > boardC.bounds.top + boardC.bounds.height) {
                y = boardC.bounds.top + boardC.bounds.height - height;
            }
            if (y < boardC.bounds.top) {
                y = boardC.bounds.top;
            }
        }
        if (y + height > boardC.bounds.top + boardC.bounds.height) {
            y = boardC.bounds.top + boardC.bounds.height - height;
        }
        list.setBounds(x, y, width, height);
    }

    @Override
    public final void setPage(final FrameInfo frame, final boolean b) {
        final FileElement element = new FileElement();
        element.title = frame.name;
        element.file = frame.file;
        element.header = new FrameCursor(frame.image);
        element.widthHint = frame.width;
        element.heightHint = frame.height;
        boardC.insertFileElement(element, false);
    }

    @Override
    public final void setSettings(final FileSavePanel fileSavePanel) {
    }

    @Override
	public final void onDrag(final Layout layout) {
		// Handles queued drag events. A confirmed board drag pans the board: the origin stays at 0
		// or below, and the far edge may not come inside the area by more than count pixels.
		// Example: an area from 0 to 480 wide, a 600-pixel board, count 0 and offset 0 keep
		// boardOriginX between -120 and 0.
		final int x = layout.left;
		final int y = layout.top;
		if (this.dragActive && this.dragConfirmed) {
			final int dx = x - this.dragStartX;
			final int dy = y - this.dragStartY;
			if (dx != 0 || dy != 0) {
				int boardOriginX = dx + this.boardOriginX;
				int boardOriginY = dy + this.boardOriginY;
				if (this.offsetX + boardOriginX + this.boardPixelWidth < this.boardRect.left + this.boardRect.width - this.count) {
					boardOriginX = this.boardRect.left + this.boardRect.width
							- this.count - this.offsetX - this.boardPixelWidth;
				}
				if (boardOriginX > 0) {
					boardOriginX = 0;
				}
				if (this.offsetY + boardOriginY + this.boardPixelHeight < this.boardRect.top
						+ this.boardRect.height - this.count) {
					boardOriginY = this.boardRect.top + this.boardRect.height
							- this.count - this.offsetY - this.boardPixelHeight;
				}
				if (boardOriginY > 0) {
					boardOriginY = 0;
				}
				this.dragStartX = x;
				this.dragStartY = y;
				if (boardOriginX != this.boardOriginX || boardOriginY != this.boardOriginY) {
					this.boardOriginX = boardOriginX;
					this.boardOriginY = boardOriginY;
					TT365.mainView.stage = 0;
					TT365.isCurrentMark((LayoutPanel) this);
				}
			}
		} else if (this.dragMode == 3) {
			// The chat divider moves between the top of editor 0 and the bottom of the chat area
			// less the toolbar.
			final int dy = y - this.dragStartY;
			if (dy != 0) {
				final Frame cursorRect = this.cursorRect;
				cursorRect.top += dy;
				if (this.cursorRect.top < this.analysisState.bounds.top) {
					this.cursorRect.top = this.analysisState.bounds.top;
				} else if (this.cursorRect.top + this.cursorRect.height
						+ this.toolbar.bounds.height > this.boardArea.top + this.boardArea.height - 1) {
					this.cursorRect.top = this.boardArea.top + this.boardArea.height - 1 - this.cursorRect.height - this.toolbar.bounds.height;
				}
				this.dragStartY = y;
				this.counterB = this.cursorRect.top + 1;
				if (this.isReady()) {
					this.drawChat();
				}
			}
		} else if (this.isHorizontal) {
			// isHorizontal is the portrait arrangement: divider 1 moves up and down, divider 2
			// sideways, staying clear of the menu button.
			if (this.dragMode == 1) {
				final int dy = y - this.dragStartY;
				if (dy != 0) {
					final Frame cursorRect2 = this.cursorRect;
					cursorRect2.top += dy;
					if (this.cursorRect.top < TT365.topInset) {
						this.cursorRect.top = TT365.topInset;
					}
					if (this.cursorRect.top + this.cursorRect.height > BaseView.screenHeight - 1) {
						this.cursorRect.top = BaseView.screenHeight - 1 - this.cursorRect.height;
					}
					this.dragStartY = y;
					this.counterB = this.cursorRect.top + 1;
					TT365.isCurrentMark((LayoutPanel) this);
				}
			} else if (this.dragMode == 2) {
				final int dx = x - this.dragStartX;
				if (dx != 0) {
					final Frame cursorRect3 = this.cursorRect;
					cursorRect3.left += dx;
					if (this.cursorRect.left < 0) {
						this.cursorRect.left = 0;
					}
					if (this.cursorRect.left + this.cursorRect.width > BaseView.screenWidth
							- this.infoSprite[0].width - 4) {
						this.cursorRect.left = BaseView.screenWidth
								- this.infoSprite[0].width - 4 - this.cursorRect.width;
					}
					this.dragStartX = x;
					this.counterA = this.cursorRect.left + 1;
					TT365.isCurrentMark((LayoutPanel) this);
				}
			}
		} else if (this.dragMode == 1) {
			// Landscape: divider 1 moves sideways and divider 2 up and down below the button
			// strip.
			final int dx = x - this.dragStartX;
			if (dx != 0) {
				final Frame cursorRect4 = this.cursorRect;
				cursorRect4.left += dx;
				if (this.cursorRect.left < 0) {
					this.cursorRect.left = 0;
				}
				if (this.cursorRect.left + this.cursorRect.width > BaseView.screenWidth) {
					this.cursorRect.left = BaseView.screenWidth - this.cursorRect.width;
				}
				this.dragStartX = x;
				this.counterA = this.cursorRect.left + 1;
				TT365.isCurrentMark((LayoutPanel) this);
			}
		} else if (this.dragMode == 2) {
			final int dy = y - this.dragStartY;
			if (dy != 0) {
				final Frame cursorRect5 = this.cursorRect;
				cursorRect5.top += dy;
				if (this.cursorRect.top < this.bottomArea.top + this.bottomArea.height) {
					this.cursorRect.top = this.bottomArea.top + this.bottomArea.height;
				}
				if (this.cursorRect.top + this.cursorRect.height > BaseView.screenHeight) {
					this.cursorRect.top = BaseView.screenHeight - this.cursorRect.height;
				}
				this.dragStartY = y;
				this.counterB = this.cursorRect.top + 1;
				TT365.isCurrentMark((LayoutPanel) this);
			}
		}
	}

    public final void loadBoard(final ImageInfo boardSource, final ArgbColor boardStyle) {
        // Replaces the board texture from an asset or a file and stores the grid colour. The
        // choice is saved in go/stores/qpset.tt in the form loadBoardSet reads: byte 1 for an
        // asset path or 0 for a file, then the length-prefixed name. Names shorter than four
        // characters are not saved. Errors are ignored.
        this.boardSource = boardSource;
        BitmapHolder.recycle(this.background);
        try {
			this.background = new BitmapHolder();
			if (boardSource.fileName != null) {
				BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources()
						.getAssets(), boardSource.fileName,
						1);
			} else {
				BitmapHolder.loadFromFile(this.background, boardSource.file, 1);
			}
			this.boardStyle = boardStyle;
            if (this.boardSource != null) {
                try {
                    boolean fromAssets = false;
                    String fileName;
                    if (this.boardSource.fileName != null) {
                        fileName = this.boardSource.fileName;
                        fromAssets = true;
                    }
                    else {
                        fileName = null;
                        if (this.boardSource.file != null) {
                            fileName = this.boardSource.file.getName();
                        }
                    }
                    // Remember the chosen board: a flag byte (1 = bundled asset) followed by the encoded name
                    if (fileName != null && fileName.length() >= 4) {
                        final File file = new File(TT365.dataDir, "go");
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        final File file2 = new File(file, "stores");
                        if (!file2.exists()) {
                            file2.mkdir();
                        }
                        final File file3 = new File(file2, "qpset.tt");
                        if (file3.exists()) {
                            file3.delete();
                        }
                        file3.createNewFile();
                        final byte[] header = {(byte)(fromAssets ? 1 : 0)};
                        final byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(fileName);
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(file3);
                            fileOutputStream.write(header);
                            fileOutputStream.write(nameBytes);
                            fileOutputStream.flush();
                        }
                        catch (Throwable t) {}
                        FileUtil.syncAndClose(fileOutputStream);
                    }
                }
                catch (Throwable t2) {
                }
            }
            // Writes ints.tt so the new grid colour is kept.
            saveIntSettings();
        }
        catch (Throwable t3) {}
    }

    public final void loadPieceSet(final ImageInfo fontPrimary, final boolean musicOn) {
        // Replaces the stone sheet only when the new bitmap loaded, and saves the choice in
        // qiziset.tt the same way loadBoard saves the board. musicOn is stored in ints.tt.
        this.fontPrimary = fontPrimary;
        this.musicOn = musicOn;
        try {
			final BitmapHolder chessPiecesImage = new BitmapHolder();
			if (fontPrimary.fileName != null) {
				BitmapHolder.loadFromAssets(chessPiecesImage, TT365.mainView.getResources()
						.getAssets(), fontPrimary.fileName,
						1);
			} else {
				BitmapHolder.loadFromFile(chessPiecesImage, fontPrimary.file, 1);
			}
			if (chessPiecesImage.bitmap != null) {
				BitmapHolder.recycle(this.backgroundImage);
				this.backgroundImage = chessPiecesImage;
				this.halfSize = this.backgroundImage.width / 2;
			}
			this.autoMenuB = true;
			this.saveIntSettings();
            boolean fromAssets = false;
            String fileName;
            if (this.fontPrimary.fileName != null) {
                fileName = this.fontPrimary.fileName;
                fromAssets = true;
            }
            else {
                fileName = null;
                if (this.fontPrimary.file != null) {
                    fileName = this.fontPrimary.file.getName();
                }
            }
            // Remember the chosen piece set: a flag byte (1 = bundled asset) followed by the encoded name
            if (fileName != null && fileName.length() >= 4) {
                final File file = new File(TT365.dataDir, "go");
                if (!file.exists()) {
                    file.mkdir();
                }
                final File file2 = new File(file, "stores");
                if (!file2.exists()) {
                    file2.mkdir();
                }
                final File file3 = new File(file2, "qiziset.tt");
                if (file3.exists()) {
                    file3.delete();
                }
                file3.createNewFile();
                final byte[] header = {(byte)(fromAssets ? 1 : 0)};
                final byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(fileName);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file3);
                    fileOutputStream.write(header);
                    fileOutputStream.write(nameBytes);
                    fileOutputStream.flush();
                }
                catch (Throwable t) {}
                FileUtil.syncAndClose(fileOutputStream);
            }
        }
        catch (Throwable t3) {}
    }

    public final void setBoardStyle(final ArgbColor boardStyle) {
        try {
            this.boardStyle = boardStyle;
            this.saveIntSettings();
        }
        catch (Throwable t) {}
    }

    /** The board settings panel was confirmed: its auto-save choice is kept and the settings stored. */
    public final void saveStats(final boolean autoSave) {
        this.autoSave = autoSave;
        try {
            this.saveIntSettings();
        }
        catch (Throwable t) {}
    }

    @Override
    public final void setItem(final BitmapHolder image, final int type, final boolean b) {
        final CommandPacket packet = new CommandPacket(type);
        packet.attachment = image;
        packet.priority = lineHeight;
        packet.channel = lineHeight;
        boardC.insertEmoticon(packet, false);
    }

	@Override
	public final void showPopup(String text, int x, int y, int width, int height, boolean flag) {
		// Shows a tooltip button; isBusy stays true until clockState is cleared.
		clockState = new Button(0);
		clockState.caption = text;
		clockState.setBounds(x, y, width, height);
		clockState.redraw();
	}

	@Override
	public final void onFileReady(String fileName, File file) {
		// Copies a picked image into TT365.backgroundDir, deletes the source, and makes the copy
		// the custom background with no filter. A taken name gets _2, _3 and so on before the
		// first dot: "sky.jpg" becomes "sky_2.jpg" and "a.b.jpg" becomes "a_2.b.jpg". A failed
		// copy leaves the settings unchanged.
		if (file.exists()) {
			File target = new File(TT365.backgroundDir, fileName);
			File dest;
			if (target.exists()) {
				// the name is taken: try name_2.ext, name_3.ext, ... until a free one is found
				try {
					int dot = fileName.indexOf(".");
					String ext;
					String base;
					if (dot != -1) {
						ext = fileName.substring(dot + 1);
						base = fileName.substring(0, dot);
					} else {
						ext = "";
						base = fileName;
					}
					int i = 2;
					String candidate;
					while (true) {
						candidate = base + "_" + i;
						if (!ext.equals("")) {
							candidate = candidate + "." + ext;
						}
						dest = new File(TT365.backgroundDir, candidate);
						if (!dest.exists()) {
							break;
						}
						i++;
					}
					fileName = candidate;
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
			backgroundFile = fileName;
			filterMode = 0;
			filterAmount = 0;
			backgroundApplied = false;
			backgroundDirty = true;
			if (buttonA != null && buttonA.hoverRow != TT365.backgroundNames.length) {
				buttonA.hoverRow = TT365.backgroundNames.length;
			}
			if (brightnessPopup != null && brightnessPopup.pressed) {
				brightnessPopup.pressed = false;
			}
			TT365.mainView.stage = 0;
			TT365.repaint((LayoutPanel) this);
		}
	}

	@Override
	public final void setMode(short mode) {
	}

	@Override
	public final void setVisible(boolean reset) {
		// Called when the panel is shown. With no overlay up, it sets up a pending reset in
		// displayMode 1 or compactMode, resumes the main view if reset is set, and restarts the
		// chat editors' timers.
		if ((overlay == null || !overlay.paused) && banner == null && chatOverlay == null
				&& friendList == null) {
			if (displayMode == 1) {
				pendingReset = true;
			}
			if (pendingReset || compactMode) {
				pendingReset = false;
				if (!compactMode) {
					displayMode = 1;
				}
				if (reset) {
					TT365.mainView.resume();
				}
			}
			if (compactMode || displayMode == 1) {
				if (chatInput != null) {
					chatInput.onShow();
					chatInput.startTimer();
				}
				if (chatHistory != null) {
					chatHistory.startTimer();
				}
			}
		}
	}

	@Override
	public final void onVisibilityChanged(boolean visible, boolean changed) {
		// When shown, reloads each player's avatar file (from avatarDir first, then the cache) if
		// it is at least as new as avatarTime. Only if something loaded and changed is set does
		// TT365.repaint follow. The first error stops the loop.
		if (visible) {
			boolean loaded = false;
			for (int i = 0; i < 2; i++) {
				try {
					long time = players[i].timestamp;
					if (time != 0L) {
						File target = new File(TT365.avatarDir, time + ".ttjpg");
						if (!target.exists()) {
							target = new File(TT365.avatarCacheDir, time + ".ttjpg");
						}
						if (target.exists() && target.lastModified() >= avatarTime) {
							FrameCursor.release(avatars[i]);
							avatars[i] = FrameCursor.load(target);
							loaded = true;
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
					break;
				}
			}
			if (changed && loaded) {
				TT365.repaint((LayoutPanel) this);
			}
		}
	}

	public final void onCountReceived(byte[] data) {
		System.out.println("===========dmed, par.playing=" + playing);
		if (playing) {
			// A packet shorter than the header plus the board is ignored.
			if (data == null || data.length < 8 + boardSize * boardSize) {
				return;
			}
			countReceived = true;
			currentTurn = 1 - currentTurn;
			// Header layout: byte 3 is the result, bytes 4-5 and 6-7 are the two stone
			// counts, and the board starts at byte 8.
			mode2 = data[3];
			stoneCounts[0] = ByteCodec.decodeShort(data, 4);
			stoneCounts[1] = ByteCodec.decodeShort(data, 6);
			int pos = 8;
			System.out.println("ziNum[0]=" + stoneCounts[0] + ", ziNum[1]=" + stoneCounts[1]);
			board2 = new byte[boardSize][boardSize];
			for (int row = 0; row < boardSize; row++) {
				for (int col = 0; col < boardSize; col++) {
					board2[row][col] = data[pos++];
				}
			}
			TT365.repaint((LayoutPanel) this);
			// The other side's count is shown, and an AG2 HeDM prompt asks this side to agree.
			String info = "对方点目结果：\n黑方：" + formatCount(firstPlayer) + "，白方：" + formatCount(1 - firstPlayer)
					+ "，" + describeResult() + "，对这一结果，您同意吗？";
			String message = connection.serverAddress + ":" + initialState + ":AG2:HeDM:" + info;
			TT365View.sendDBF(message);
		}
	}

	public final void applyTimes(short[] times) {
		// Takes [main time, moves, second time, moves]. A missing or short array sets all four to
		// 0, so initTimers later falls back to its defaults.
		if (times != null && times.length >= 4) {
			try {
				timeLimits[0] = times[0];
				moveLimits[0] = times[1];
				timeLimits[1] = times[2];
				moveLimits[1] = times[3];
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			timeLimits[0] = 0;
			moveLimits[0] = 0;
			timeLimits[1] = 0;
			moveLimits[1] = 0;
			resetExtraTime();
		}
	}

	public final boolean isBlocked(String name) {
		boolean blocked;
		if (name != null && blockedNames != null) {
			blocked = false;
			for (int i = 0; i < blockedNames.size(); i++) {
				String entry = (String) blockedNames.get(i);
				if (entry != null && entry.equals(name)) {
					blocked = true;
				}
			}
		} else {
			blocked = false;
		}
		return blocked;
	}

	public final void sendHandshake() {
		// Clearing achievements[1] (the menu's 提和) makes this a one-shot send until the turn returns.
		if (!finished && achievements[1] && playing) {
			achievements[1] = false;
			stateFlags[2] = false;
			byte[] id = ByteCodec.encodeShort(initialState);
			byte[] msg = new byte[3];
			System.arraycopy(id, 0, msg, 0, 2);
			msg[2] = currentPlayer;
			connection.sendPacket(new Packet((byte) 45, msg));
		}
	}

	public final void cancelWorker() {
		// Asks run to stop. It notices at its next loop check, at most one 333 ms wait later, and
		// then clears timerThread.
		if (timerThread != null) {
			stopRequested = true;
			active = false;
		}
	}

	public final void onEditorClosed() {
		inputEditor = null;
		TT365.repaint((LayoutPanel) this);
	}

	public final void showTimeDialog(int mode) {
		// Shows the time-setting dialog: mode 0 asks this side to set times, mode 1 shows the
		// other side's proposal with agree and decline, and any other mode shows the agreed times.
		// The fields start from timeLimits and moveLimits, and the dialog cannot be cancelled.
		TT365View.dismissProgressDialog();
		timeDialogMode = (byte) mode;
		String title;
		if (timeDialogMode == 0) {
			title = "请设置时间！";
		} else if (timeDialogMode == 1) {
			title = "对方请求设置时间！";
		} else {
			title = "本局时间约定：";
		}
		View layout = LayoutInflater.from(TT365.instance).inflate(R.layout.cch_st, null);
		if (timeDialogMode == 1) {
			confirmDialog = new AlertDialog.Builder(TT365.instance).setTitle(title).setView(layout)
					.setPositiveButton("同意", new AcceptClickListener(this))
					.setNegativeButton("放弃", new TimeSetListener(this)).create();
		} else {
			confirmDialog = new AlertDialog.Builder(TT365.instance).setTitle(title).setView(layout)
					.setPositiveButton("确定", new ParamsSubmitListener(this, layout)).create();
		}
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.setCancelable(false);
		confirmDialog.setOnKeyListener(new DismissKeyListener(this));
		try {
			((EditText) layout.findViewById(R.id.time1_tx)).setText("" + timeLimits[0]);
			((EditText) layout.findViewById(R.id.moveN1_tx)).setText("" + moveLimits[0]);
			((EditText) layout.findViewById(R.id.time2_tx)).setText("" + timeLimits[1]);
			((EditText) layout.findViewById(R.id.moveN2_tx)).setText("" + moveLimits[1]);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		confirmDialog.show();
	}

	/** Passes a touch move to the topmost open panel, or queues it for splitter and board dragging. */
	@Override
	public final void setPosition(int x, int y) {
		try {
			if (!inputLocked || lockId == -1) {
				if (overlay != null && overlay.paused) {
					overlay.dispatchTouch(x, y);
				} else if (banner != null) {
					banner.setPosition(x, y);
				} else if (chatOverlay != null) {
					chatOverlay.onDrag(x, y);
				} else if (friendList != null) {
					friendList.setPosition(x, y);
				} else if (aboutScreen != null && !aboutScreen.destroyed) {
					aboutScreen.setPosition(x, y);
				} else if (chatPanel != null && !chatPanel.closed) {
					chatPanel.setPosition(x, y);
				} else if (emojiPanel != null && !emojiPanel.closed) {
					emojiPanel.setPosition(x, y);
				} else if (fontList != null && fontList.touching) {
					fontList.onDrag(x, y);
				} else if (levelSelectPanel != null && levelSelectPanel.touching) {
					levelSelectPanel.onDrag(x, y);
				} else if (boardLayout != null && boardLayout.pressed) {
					boardLayout.onDrag(x, y);
				} else if (effect != null && effect.pressed) {
					effect.onDrag(x, y);
				} else if (chatHistory != null && chatHistory.editMenu != null && chatHistory.editMenu.dragging
						&& chatHistory.editMenu.touching) {
					chatHistory.editMenu.onDrag(x, y);
				} else if (chatHistory != null && chatHistory.pasteMenu != null
						&& chatHistory.pasteMenu.dragging && chatHistory.pasteMenu.touching) {
					chatHistory.pasteMenu.onDrag(x, y);
				} else if (chatInput != null && chatInput.editMenu != null
						&& chatInput.editMenu.dragging && chatInput.editMenu.touching) {
					chatInput.editMenu.onDrag(x, y);
				} else if (chatInput != null && chatInput.pasteMenu != null
						&& chatInput.pasteMenu.dragging && chatInput.pasteMenu.touching) {
					chatInput.pasteMenu.onDrag(x, y);
				} else if (settingsList != null && settingsList.dragging && settingsList.touching) {
					settingsList.onDrag(x, y);
				} else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.dragging) {
					brightnessPopup.redraw();
				} else if (backgroundList != null && backgroundList.dragging && backgroundList.touching) {
					backgroundList.onDrag(x, y);
				} else if (moreList != null && moreList.dragging && moreList.touching) {
					moreList.onDrag(x, y);
				} else if (clock != null && clock.dragging && clock.touching) {
					clock.onDrag(x, y);
				} else if (compactMode && dragMode > 0) {
					Layout event = new Layout();
					event.flags = 1;
					event.left = x;
					event.top = y;
					TT365.touchQueue.enqueue(event);
				} else if (panelsShown && (compactMode || displayMode == 1)) {
					if (dragMode == 3) {
						Layout event = new Layout();
						event.flags = 1;
						event.left = x;
						event.top = y;
						event.index = (int) (System.currentTimeMillis() - touchStartTime);
						TT365.touchQueue.enqueue(event);
					} else if (inputToolbar.touching) {
						inputToolbar.onTouchMove(x, y);
					} else if (chatHistory.dragging) {
						chatHistory.onTouchMove(x, y);
					} else if (chatInput.dragging) {
						chatInput.onTouchMove(x, y);
					}
				} else if (boardView != null && boardView.touching && compactMode) {
					boardView.onTouchMove(x, y);
				} else if (dragActive) {
					if (!dragConfirmed) {
						// Example: with a threshold of 20, a move of 10 pixels each way is
						// ignored. Once past it, the drag is confirmed and the focused point is
						// dropped, so the release will not place a stone.
						int distY = y > dragStartY ? y - dragStartY : dragStartY - y;
						int distX = x > dragStartX ? x - dragStartX : dragStartX - x;
						// small moves do not count as a drag yet
						if (distY < ChatLayout.textSizes[ChatLayout.sizeLevel]
								&& distX < ChatLayout.textSizes[ChatLayout.sizeLevel]) {
							return;
						}
						dragConfirmed = true;
						focusRow = -1;
						focusCol = -1;
					}
					Layout event = new Layout();
					event.flags = 1;
					event.left = x;
					event.top = y;
					event.index = (int) (System.currentTimeMillis() - dragStartTime);
					TT365.touchQueue.enqueue(event);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Applies the dragged splitter position to the layout areas. */
	@Override
	public final void onRelease(Layout event) {
		// A board pan only clears its flags here.
		if (dragActive && dragConfirmed) {
			dragActive = false;
			dragConfirmed = false;
		} else {
			// A splitter move copies dragRect into the splitter and resizes the neighbouring
			// areas; editors are pushed down only as far as needed to stay below the splitter.
			if (dragMode == 3) {
				if (dragRect.top != chatSplitter.top) {
					chatSplitter.set(dragRect);
					chatHistory.bounds.height = chatSplitter.top - chatRect.top;
					inputToolbar.bounds.top = chatSplitter.top + chatSplitter.height;
					chatInput.bounds.top = inputToolbar.bounds.top + inputToolbar.bounds.height;
					chatInput.bounds.height = chatRect.top + chatRect.height - chatInput.bounds.top;
				}
			} else if (verticalLayout) {
				if (dragMode == 1) {
					if (dragRect.top != firstSplitter.top) {
						firstSplitter.set(dragRect);
						boardRect.height = firstSplitter.top - boardRect.top;
						layoutChanged = true;
						secondSplitter.top = firstSplitter.top + firstSplitter.height;
						secondSplitter.height = screenHeight - secondSplitter.top;
						chatRect.top = secondSplitter.top;
						chatRect.height = secondSplitter.height;
						chatHistory.bounds.top = chatRect.top;
						if (chatHistory.bounds.top > chatSplitter.top) {
							chatSplitter.top = chatHistory.bounds.top;
						}
						chatHistory.bounds.height = chatSplitter.top - chatHistory.bounds.top;
						if (chatSplitter.top + chatSplitter.height > inputToolbar.bounds.top) {
							inputToolbar.bounds.top = chatSplitter.top + chatSplitter.height;
						}
						if (inputToolbar.bounds.top + inputToolbar.bounds.height > chatInput.bounds.top) {
							chatInput.bounds.top = inputToolbar.bounds.top + inputToolbar.bounds.height;
							chatInput.bounds.height = chatRect.top + chatRect.height - chatInput.bounds.top;
						}
						infoRect.top = secondSplitter.top;
						infoRect.height = sideRect.top - secondSplitter.top;
					}
				} else if (dragMode == 2 && dragRect.left != secondSplitter.left) {
					secondSplitter.set(dragRect);
					chatRect.width = secondSplitter.left - chatRect.left;
					chatHistory.bounds.width = chatRect.width;
					chatSplitter.width = chatRect.width;
					inputToolbar.bounds.width = chatRect.width;
					chatInput.bounds.width = chatRect.width;
					infoRect.left = secondSplitter.left + secondSplitter.width;
					infoRect.width = screenWidth - infoRect.left;
					sideRect.left = infoRect.left;
					sideRect.width = infoRect.width;
				}
			} else if (dragMode == 1) {
				if (dragRect.left != firstSplitter.left) {
					firstSplitter.set(dragRect);
					boardRect.width = firstSplitter.left - boardRect.left;
					layoutChanged = true;
					secondSplitter.left = firstSplitter.left + firstSplitter.width;
					secondSplitter.width = screenWidth - secondSplitter.left;
					sideRect.left = secondSplitter.left;
					sideRect.width = secondSplitter.width;
					infoRect.left = secondSplitter.left;
					infoRect.width = secondSplitter.width;
					chatRect.left = secondSplitter.left;
					chatRect.width = secondSplitter.width;
					chatHistory.bounds.width = chatRect.width;
					chatSplitter.width = chatRect.width;
					inputToolbar.bounds.width = chatRect.width;
					chatInput.bounds.width = chatRect.width;
				}
			} else if (dragMode == 2 && dragRect.top != secondSplitter.top) {
				secondSplitter.set(dragRect);
				infoRect.height = secondSplitter.top - infoRect.top;
				chatRect.top = secondSplitter.top + secondSplitter.height;
				chatRect.height = screenHeight - chatRect.top;
				chatHistory.bounds.top = chatRect.top;
				if (chatHistory.bounds.top > chatSplitter.top) {
					chatSplitter.top = chatHistory.bounds.top;
				}
				chatHistory.bounds.height = chatSplitter.top - chatHistory.bounds.top;
				if (chatSplitter.top + chatSplitter.height > inputToolbar.bounds.top) {
					inputToolbar.bounds.top = chatSplitter.top + chatSplitter.height;
				}
				if (inputToolbar.bounds.top + inputToolbar.bounds.height > chatInput.bounds.top) {
					chatInput.bounds.top = inputToolbar.bounds.top + inputToolbar.bounds.height;
					chatInput.bounds.height = chatRect.top + chatRect.height - chatInput.bounds.top;
				}
			}
			// After a chat divider drag the chat is laid out again only if chatOpen is set; other
			// drags call setEnabled(true) and then setVisible(true).
			int mode = dragMode;
			dragMode = -1;
			dragIndex = -1;
			if (mode == 3) {
				if (chatOpen) {
					layoutPanels();
				}
			} else {
				setEnabled(true);
				setVisible(true);
			}
		}
	}

	public final void addBlocked(String name) {
		// Adds the name only if it is not already there, so the list holds no duplicates.
		if (name != null && blockedNames != null) {
			boolean found = false;
			for (int i = 0; i < blockedNames.size(); i++) {
				String entry = (String) blockedNames.get(i);
				if (entry != null && entry.equals(name)) {
					found = true;
				}
			}
			if (!found) {
				blockedNames.add(name);
			}
		}
	}

	/** Takes back all moves from the given index on. */
	public final void rollbackTo(short index) {
		if (playing) {
			synchronized (this) {
				// Moves are removed from the end. Each emptied point gets back the stones it
				// captured, in the opponent's colour (2 - color, so 2 for a move by side 0).
				for (int i = moveHistory.size() - 1; i >= index; i--) {
					MoveRecord move = (MoveRecord) moveHistory.get(i);
					moveHistory.remove(i);
					byte row = move.label[3];
					byte col = move.label[4];
					board[row][col] = 0;
					if (move.xs != null) {
						byte color = move.label[2];
						for (int j = 0; j < move.xs.length; j++) {
							byte[] capturedStones = move.xs;
							byte[] capturedData = move.ys;
							board[capturedStones[j]][capturedData[j]] = (byte) (2 - color);
						}
					}
				}
				moveCount = index;
				// The side that played the move at index plays again; the first player owns even indices.
				activePlayer = lastActive = (byte) (index % 2 == 0 ? firstPlayer : 1 - firstPlayer);
				MoveRecord last;
				if (index > 0) {
					last = (MoveRecord) moveHistory.get(index - 1);
				} else {
					last = null;
				}
				if (index > 1) {
					moveHistory.get(index - 2);
				}
				if (last == null) {
					anchorIndex = -1;
					lastCol2 = -1;
					lastRow2 = -1;
				} else {
					anchorIndex = (byte) (last.label[2] + 1);
					lastRow2 = last.label[3];
					lastCol2 = last.label[4];
				}
			}
			TT365.repaint((LayoutPanel) this);
		}
	}

	@Override
	public final void setEnabled(boolean flag) {
		// Called when the panel is hidden: outside compactMode in displayMode 1 it sets a pending
		// reset, it pauses the game view if that is running, and it stops the chat editors.
		if ((displayMode == 1 || compactMode) && !compactMode) {
			pendingReset = true;
		}
		if (TT365.mainView == TT365.gameView && TT365.mainView.playing) {
			TT365.mainView.pause2();
		}
		if (chatInput != null) {
			chatInput.onHide();
			chatInput.stopTimer();
		}
		if (chatHistory != null) {
			chatHistory.stopTimer();
		}
	}

	public final void onToolPanelClosed() {
		friendList = null;
		setVisible(false);
		TT365.repaint((LayoutPanel) this);
	}

	public final void onPlayerLeft(int position) {
		// Creates the room's panel for this table again and keeps the selection valid. If the
		// selection moved, setEnabled(false) is called on the old panel and setVisible(false) on
		// the new one. Then this table is removed from this client's entry, the message names who
		// left, the round ends without a result, and a sound plays unless canMove is set.
		ListItem before = TT365View.getSelectedPanel();
		TT365.findRoom(connection.serverAddress).createPanel(initialState, false);
		TT365View.clampSelectedIndex();
		ListItem after = TT365View.getSelectedPanel();
		if (before != null && before != after) {
			if (before.panel != null) {
				before.panel.setEnabled(false);
			}
			if (after.panel != null) {
				after.panel.setVisible(false);
			}
		}
		try {
			Book self = connection.findInfoById(connection.myId);
			Book.removePage(self, initialState);
			Book.removeMark(self, initialState);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		TT365.mainView.resume();
		String title = players[position].title;
		String name = title == null || title.equals("") ? "玩家" : title;
		TT365.mainView.showDialog(name + "退出，游戏结束！", 0, null);
		endGame();
		if (!canMove && hasSound) {
			TT365.playSound(R.raw.tableover);
		}
	}

	/** The other player left: the round stops without a result. */
	private void endGame() {
		synchronized (this) {
			playing = false;
			activePlayer = -1;
			lastActive = -1;
			chainReady[0] = false;
			chainReady[1] = false;
		}
		TT365.isCurrentMark((LayoutPanel) this);
	}

	/** Watchers of this table, by user number. */
	public ArrayList watchers = new ArrayList();

	public final boolean hasWatcher(String id) {
		// Each access locks the list itself.
		synchronized (watchers) {
			return watchers.contains(id);
		}
	}

	public final void addWatcher(String id) {
		synchronized (watchers) {
			watchers.add(id);
		}
	}

	public final void removeWatcher(String id) {
		synchronized (watchers) {
			watchers.remove(id);
		}
	}

	/** The chat area is opened from the menu. */
	private void openChat(boolean open) {
		chatOpen = open;
		chatLayoutPending = true;
		layoutPanels();
		TT365.isCurrentMark((LayoutPanel) this);
	}

    @Override
    public final void setScroll(int n, int n2) {
        // Handles a release. In replay mode the pressed button fires only if the release lands on
        // that same button. Otherwise the release goes to the topmost overlay or panel, then to
        // popups, the start button, zoom buttons, dividers, chat, menu button, board point or
        // avatar card, in that order.
        try {
            int mustCancel = 1;
            int hitIndex = -1;
            int index = 0;
            if (compactMode2 && this.pressedButton != -1) {
                int activePointer = this.pressedButton;
                this.pressedButton = -1;
                buttons[activePointer].disabled = false;
                if (isReady()) {
                    buttons[activePointer].drawToSurface();
                }
                for (; index < buttons.length; index++) {
                    if (buttons[index].containsPoint(n, n2)) {
                        hitIndex = index;
                        break;
                    }
                }
                if (hitIndex == activePointer) {
                    if (hitIndex == buttons.length - 1) {
                        try {
                            TT365View.removePanelByListener((LayoutPanel) this);
                            TT365.mainView.isReady2();
                            return;
                        } catch (Throwable t) {
                            t.printStackTrace();
                            return;
                        }
                    }
                    if (hitIndex == 0) {
                        if (playback != null && playback.moves != null) {
                            System.out.println("next, currpos=" + countB);
                            // This steps forward one recorded move, only while countB is
                            // below countA. Buttons 1 to 3 are disabled during the step, and
                            // countB advances only after the move has been shown.
                            if (countB < countA) {
                                buttons[1].enabled = false;
                                buttons[2].enabled = false;
                                buttons[3].enabled = false;
                                MoveRecord m = playback.moves[countB];
                                handleMove(new Packet(m.code, m.label));
                                synchronized (this) {
                                    // asyncBusy marks that stepping has begun, which switches
                                    // updateTimerSlots, undoMove and redoMoves to their stepping
                                    // behaviour.
                                    asyncBusy = true;
                                }
                                countB++;
                                updateTimerSlots(false);
                                TT365.requestRedraw((LayoutPanel) this);
                                return;
                            }
                        }
                        return;
                    }
                    if (hitIndex == 1) {
                        undoMove();
                        return;
                    }
                    if (hitIndex == 2) {
                        redoMoves();
                        return;
                    }
                    if (hitIndex == 3) {
                        boolean asyncBusy;
                        synchronized (this) {
                            asyncBusy = this.asyncBusy;
                        }
                        if (asyncBusy) {
                            // To start: clears the board and clocks and sets countB back to 0.
                            initBoard();
                            resetClocks(false);
                            countB = 0;
                            updateTimerSlots(false);
                            TT365.requestRedraw((LayoutPanel) this);
                        }
                        return;
                    }
                    if (hitIndex == 4) {
                        // Cycles 0, 2, 1, 0, the reverse of the menu.
                        highlightIndex = (highlightIndex + 2) % 3;
                        TT365.requestRedraw((LayoutPanel) this);
                        return;
                    }
                }
                return;
            }
            if (this.overlay != null && this.overlay.paused) {
                com.tt365.chess.GameScreen overlay = this.overlay;
                overlay.running = false;
                if (overlay.dragState == 1) {
                    Layout layout = new Layout();
                    layout.flags = 2;
                    layout.left = n;
                    layout.top = n2;
                    layout.index = (int) (System.currentTimeMillis() - overlay.startTime);
                    TT365.touchHandler.enqueue(layout);
                } else if (overlay.leftPanel.touching) {
                    overlay.leftPanel.sendLongPress(n, n2);
                } else if (overlay.rightPanel.touchPending) {
                    overlay.rightPanel.sendTouchUp(n, n2);
                } else if (overlay.controller.touched) {
                    overlay.controller.onTouchUp(n, n2);
                }
            } else if (banner != null) {
                banner.setScroll(n, n2);
            } else if (chatOverlay != null) {
                chatOverlay.onRelease(n, n2);
            } else if (aboutScreen != null && !aboutScreen.destroyed) {
                aboutScreen.setScroll(n, n2);
            } else if (chatPanel != null && !chatPanel.closed) {
                chatPanel.setScroll(n, n2);
            } else if (emojiPanel != null && !emojiPanel.closed) {
                emojiPanel.setScroll(n, n2);
            } else if (friendList != null) {
                friendList.setScroll(n, n2);
            } else if (fontList != null && fontList.touching) {
                fontList.onRelease(n, n2);
            } else if (levelSelectPanel != null && levelSelectPanel.touching) {
                levelSelectPanel.onRelease(n, n2);
            } else if (boardLayout != null && boardLayout.pressed) {
                boardLayout.onRelease(n, n2);
            } else if (effect != null && effect.pressed) {
                effect.onRelease(n, n2);
            } else if (inputEditor != null && inputEditor.editMenu != null && inputEditor.editMenu.dragging && inputEditor.editMenu.touching) {
                inputEditor.editMenu.onRelease(n, n2);
            } else if (inputEditor != null && inputEditor.pasteMenu != null && inputEditor.pasteMenu.dragging && inputEditor.pasteMenu.touching) {
                inputEditor.pasteMenu.onRelease(n, n2);
            } else if (styleEditor != null && styleEditor.editMenu != null && styleEditor.editMenu.dragging && styleEditor.editMenu.touching) {
                styleEditor.editMenu.onRelease(n, n2);
            } else if (styleEditor != null && styleEditor.pasteMenu != null && styleEditor.pasteMenu.dragging && styleEditor.pasteMenu.touching) {
                styleEditor.pasteMenu.onRelease(n, n2);
            } else if (swallowRelease) {
                swallowRelease = false;
            } else if (TT365.contextMenu.pending) {
                TT365.contextMenu.pending = false;
                if (TT365.contextMenu.handleTouch(n, n2)) {
                    TT365.processNextOp((Refreshable) this);
                } else {
                    release();
                }
            } else if (TT365.banner.showing) {
                TT365.banner.onTouchUp(n, n2);
            } else if (optionList != null && optionList.dragging && optionList.touching) {
                optionList.onRelease(n, n2);
            } else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.pressed) {
                brightnessPopup.onTouchUp(n, n2);
            } else if (menuList != null && menuList.dragging && menuList.touching) {
                menuList.onRelease(n, n2);
            } else if (actionList != null && actionList.dragging && actionList.touching) {
                actionList.onRelease(n, n2);
            } else if (clock != null && clock.dragging && clock.touching) {
                clock.onRelease(n, n2);
            } else if (dialog != null && dialog.visible && dialog.disabled) {
                // Start button: a release on the button itself hides it and sends the wait notice.
                dialog.disabled = false;
                if (isReady()) {
                    dialog.drawToSurface();
                }
                if (dialog.containsPoint(n, n2)) {
                    dialog.visible = false;
                    TT365.requestRedraw((LayoutPanel) this);
                    sendWaitNotice(false);
                }
            } else if (minusButton != null && minusButton.visible && minusButton.pressed) {
                minusButton.pressed = false;
                if (isReady()) {
                    minusButton.redraw();
                }
                // Zooms out by 1.25 while cellScale is above 0.9: from 1.0 one step gives 0.8, and
                // the next step is refused.
                if (minusButton.contains(n, n2) && cellScale > 0.9) {
                    cellScale /= 1.25;
                    layoutDirty = true;
                    TT365.mainView.stage = 0;
                    TT365.requestRedraw((LayoutPanel) this);
                }
            } else if (leftButton != null && leftButton.visible && leftButton.pressed) {
                leftButton.pressed = false;
                if (isReady()) {
                    leftButton.redraw();
                }
                // Zooms in while the scaled cell is smaller than two line heights.
                if (leftButton.contains(n, n2) && cellSize * cellScale < ChatLayout.lineHeight + ChatLayout.lineHeight) {
                    cellScale *= 1.25;
                    layoutDirty = true;
                    TT365.mainView.stage = 0;
                    TT365.requestRedraw((LayoutPanel) this);
                }
            } else if (topBox != null && topBox.disabled && chatState <= 0 && !compactMode) {
                if (topBox.disabled) {
                    topBox.disabled = false;
                    if (isReady()) {
                        topBox.drawToSurface();
                    }
                } else {
                    index = -1;
                }
                if (index == hitTest(n, n2)) {
                    onTimerTick(topItem);
                }
            } else if (compactMode && dragMode > 0) {
                Layout layout = new Layout();
                layout.flags = 2;
                layout.left = n;
                layout.top = n2;
                TT365.touchHandler.enqueue(layout);
            } else if (canMove && (compactMode || chatState == 1)) {
                sendMove(n, n2);
            } else if (boardView != null && boardView.touching && compactMode) {
                boardView.onTouchUp(n, n2);
            } else if (dragActive && dragConfirmed) {
                Layout layout = new Layout();
                layout.flags = 2;
                layout.left = n;
                layout.top = n2;
                layout.index = (int) (System.currentTimeMillis() - dragStartTime);
                TT365.touchHandler.enqueue(layout);
            } else if (this.menuIndex != -1 && compactMode) {
                infoSprite[this.menuIndex].disabled = false;
                if (isReady()) {
                    infoSprite[this.menuIndex].drawToSurface();
                }
                int menuIndex = this.menuIndex;
                this.menuIndex = -1;
                if (menuIndex == 0) {
                    int areaTop = bottomArea.top;
                    int menuY = !isHorizontal ? infoSprite[menuIndex].top + infoSprite[menuIndex].height + 1 : areaTop;
                    int menuX = infoSprite[menuIndex].left;
                    showMenu(infoSprite[menuIndex].width / 2 + menuX, menuY, !isHorizontal ? true : index != 0);
                    clock.redraw();
                }
            } else if (focusRow != -1 && focusCol != -1) {
                // A stone is placed only when the release falls on the point focused at press
                // time.
                if (!compactMode2 && !compactMode2 && focusRow != -1 && focusCol != -1) {
                    if (!finished && playing) {
                        synchronized (this) {
                            if ((this.currentPlayer == activePlayer || dianStage != 0) && dianStage != 1 && dianStage != 3 && (dianStage != 2 || currentTurn == this.currentPlayer)) {
                                mustCancel = 0;
                            }
                        }
                        if (mustCancel != 0) {
                            startTimer();
                        } else {
                            int cellX = (n - boardOriginX - this.offsetX - boardPadding) / cellSize;
                            int cellY = (n2 - boardOriginY - this.offsetY - boardPadding) / cellSize;
                            if (cellX >= 0 && cellX <= boardSize - 1 && cellY >= 0 && cellY <= boardSize - 1) {
                                // the board is drawn rotated for player 0
                                if (this.currentPlayer == 0) {
                                    cellY = boardSize - 1 - cellY;
                                    cellX = boardSize - 1 - cellX;
                                }
                                if (focusRow == cellX && focusCol == cellY) {
                                    synchronized (this) {
                                        if (dianStage == 0) {
                                            if (board[cellX][cellY] != 0) {
                                                return;
                                            }
                                            if (cellX == lastRow && cellY == lastCol && isKoMove(this.currentPlayer)) {
                                                System.out.println("?, 6, return");
                                                return;
                                            }
                                        }
                                    }
                                    if (dianStage == 0) {
                                        if (activePlayer == this.currentPlayer) {
                                            long currentTimeMillis = System.currentTimeMillis();
                                            synchronized (this) {
                                                lastActive = activePlayer;
                                                activePlayer = -1;
                                                // Clock when sending: in the second setting, once
                                                // the period's moves are used up, the clock restarts
                                                // at the second allowance. Otherwise the time since
                                                // the last move is added, or 100 ms if the clock
                                                // went backward. Example: lastMoveTime 10000 and now
                                                // 13500 add 3500.
                                                if (busyLoading && chainLength - 1 >= groupSizes[1]) {
                                                    bidTotals[this.currentPlayer] = blackScores[1];
                                                    historyIndex = 0;
                                                    lastSums[this.currentPlayer] = 0;
                                                    elapsedMs[this.currentPlayer] = 0;
                                                    chainLength = 0;
                                                } else if (currentTimeMillis > lastMoveTime) {
                                                    historyIndex = (int) (currentTimeMillis - lastMoveTime);
                                                } else {
                                                    historyIndex = 100;
                                                }
                                                lastSums[this.currentPlayer] += historyIndex;
                                                elapsedMs[this.currentPlayer] = lastSums[this.currentPlayer];
                                                chainReady[0] = false;
                                                chainReady[1] = false;
                                            }
                                            // move packet: table id, player, x, y, bid total, elapsed time, chain length
                                            Packet packet = new Packet();
                                            packet.type = 77;
                                            byte[] payload = new byte[15];
                                            System.arraycopy(ByteCodec.encodeShort(initialState), 0, payload, 0, 2);
                                            payload[2] = this.currentPlayer;
                                            payload[3] = (byte) focusRow;
                                            payload[4] = (byte) focusCol;
                                            byte[] encodeInt = ByteCodec.encodeInt(bidTotals[this.currentPlayer]);
                                            byte[] encodeInt2 = ByteCodec.encodeInt(lastSums[this.currentPlayer]);
                                            System.arraycopy(encodeInt, 0, payload, 5, 4);
                                            System.arraycopy(encodeInt2, 0, payload, 9, 4);
                                            System.arraycopy(ByteCodec.encodeShort((short) chainLength), 0, payload, 13, 2);
                                            packet.payload = payload;
                                            // The move is applied locally through the queue and
                                            // also sent to the server.
                                            queueEvent(packet);
                                            connection.sendPacket(packet);
                                        }
                                    } else if (cardFlags[cellX][cellY] != 0) {
                                        if (cardFlags[cellX][cellY] > 4) {
                                            cardFlags[cellX][cellY] -= 4;
                                        } else {
                                            cardFlags[cellX][cellY] += 4;
                                        }
                                        TT365.requestRedraw((LayoutPanel) this);
                                    }
                                } else {
                                    startTimer();
                                }
                            } else {
                                startTimer();
                            }
                        }
                    } else {
                        System.out.println("?, 1, return");
                        startTimer();
                    }
                }
            } else if (this.pressedCard != -1) {
                int pressedCard = this.pressedCard;
                this.pressedCard = -1;
                if (cardBounds[pressedCard].contains(n, n2)) {
                    selectedCard = pressedCard;
                    onValueSelected(n, n2);
                }
                TT365.requestRedraw((LayoutPanel) this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void removeBlockedName(String s) {
        if (s != null && blockedNames != null) {
            for (int i = 0; i < blockedNames.size(); i++) {
                String str = (String) blockedNames.get(i);
                if (str != null && str.equals(s)) {
                    blockedNames.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public final boolean confirm(boolean b) {
        boolean applyStyle = false;
        if (styleEditor != null && styleEditor.selecting) {
            applyStyle = styleEditor.applyStyle(TT365.fontSettings);
            if (applyStyle && b) {
                styleEditor.invalidateView();
            }
        }
        return applyStyle;
    }

    @Override
    public final BitmapHolder[] reset() {
        // Returns the tool icons in the order 1, 0, 2, loading them on first use.
        if (ChatFrame.toolIcons[0] == null) {
            ChatFrame.loadToolIcons();
        }
        return new BitmapHolder[]{ChatFrame.toolIcons[1], ChatFrame.toolIcons[0], ChatFrame.toolIcons[2]};
    }

    @Override
    public final int getValue() {
        // contextIndex 0, 1 and 2 pick A, B and C. Any other value, negatives included, picks D.
        return contextIndex == 0 ? textColor1.getArgb() : contextIndex == 1 ? textColor2.getArgb() : contextIndex == 2 ? textColor3.getArgb() : textColor4.getArgb();
    }

    @Override
    public final void reset2() {
        // Teardown, done only once: frees images, closes editors and overlays and releases
        // avatars. backgroundLoaded then also stops startTimer and background reloading.
        if (!backgroundLoaded) {
            backgroundLoaded = true;
            BitmapHolder.recycle(backgroundImage);
            backgroundImage = null;
            if (boardSource != null) {
                AnimatedImage.recycleFrames(boardSource.frames);
                boardSource.frames = null;
                AnimatedImage.recycleFrames(boardSource.hoverFrames);
                boardSource.hoverFrames = null;
                boardSource = null;
            }
            if (pieceSource != null) {
                AnimatedImage.recycleFrames(pieceSource.frames);
                pieceSource.frames = null;
                AnimatedImage.recycleFrames(pieceSource.hoverFrames);
                pieceSource.hoverFrames = null;
                pieceSource = null;
            }
            if (editorSession != null) {
                try {
                    editorSession.close();
                } catch (Throwable t) {}
                editorSession = null;
            }
            BitmapHolder.recycle(background);
            background = null;
            if (overlay != null) {
                try {
                    overlay.destroy();
                } catch (Throwable t) {}
                overlay = null;
            }
            if (confirmDialog != null) {
                try {
                    confirmDialog.dismiss();
                } catch (Throwable t) {}
                confirmDialog = null;
            }
            if (friendList != null) {
                try {
                    friendList.release();
                } catch (Throwable t) {}
                friendList = null;
            }
            for (int i = 0; i < 2; i++) {
                FrameCursor.release(avatars[i]);
            }
            if (leftButton != null) {
                leftButton.recycle();
            }
            if (minusButton != null) {
                minusButton.recycle();
            }
            if (inputEditor != null) {
                inputEditor.close();
            }
            if (styleEditor != null) {
                styleEditor.close();
            }
        }
    }

    public final void showConfirmPrompt(String subjectText) {
        Log.i("KKK", "showAG2, param=" + subjectText);
        // subjectText has the form "action:rest". Save asks to confirm the record's file name,
        // MeDM and HeDM show the rest as the question, and the listeners receive the action.
        this.subjectText = subjectText;
        int index = subjectText.indexOf(":");
        if (index != -1) {
            String action = subjectText.substring(0, index);
            String message = "";
            if (action.equals("Save")) {
                try {
                    message = "将把本局棋保存为：" + panelView.cacheFile.getName() + "，确定保存吗？";
                } catch (Throwable t) {
                    message = "ex2=" + t.toString();
                }
            } else if (action.equals("MeDM") || action.equals("HeDM")) {
                message = subjectText.substring(index + 1);
            }
            AlertDialog alert = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(message)
                    .setPositiveButton("同意", new SaveOrMenuListener(this, action)).setNegativeButton("放弃", new ModeSelectListener(this, action))
                    .create();
            alert.setCanceledOnTouchOutside(false);
            alert.setCancelable(false);
            alert.setOnKeyListener(new ExitKeyListener(this));
            alert.show();
        }
    }

    public final void setSfxEnabled(boolean sfxOn) {
        this.sfxOn = sfxOn;
        try {
            saveIntSettings();
        } catch (Throwable t) {}
    }

    @Override
    public final void onBack() {
        // Opens the font-name list (sans, serif, monospace) above the style bar's first button
        // with the current font checked; if it is too tall, its top is pinned at TT365.minMenuTop.
        int labelIndex = 0;
        if (fontList == null) {
            fontList = new ScrollableList(1, ChatLayout.lineHeight, 0);
            fontList.enabled = true;
            String[] labels = {"sans", "serif", "monospace"};
            fontList.labels = labels;
            boolean[] checked = new boolean[3];
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].equals(TT365.fontSettings.fontName)) {
                    checked[i] = true;
                    break;
                }
            }
            fontList.checked = checked;
            fontList.listener = this;
        } else {
            for (int j = 0; j < fontList.checked.length; j++) {
                fontList.checked[j] = false;
            }
            for (int k = 0; k < fontList.labels.length; k++) {
                if (fontList.labels[k].equals(TT365.fontSettings.fontName)) {
                    fontList.checked[k] = true;
                    break;
                }
            }
        }
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        fontList.setRowHeight(rowHeight);
        int listHeight = rowHeight * fontList.labels.length + 5;
        int top = boardLayout.bounds.top + boardLayout.bounds.height - listHeight;
        int width = boardLayout.buttons[0].width;
        int left = boardLayout.buttons[0].left;
        Paint smallPaint = ChatLayout.paintBelow1;
        for (; labelIndex < fontList.labels.length; labelIndex++) {
            int needed = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5 + (int) smallPaint.measureText(fontList.labels[labelIndex]);
            if (width < needed) {
                width = needed;
            }
        }
        if (top < TT365.minMenuTop) {
            top = TT365.minMenuTop;
            listHeight = boardLayout.bounds.top + boardLayout.bounds.height - top;
        }
        fontList.setBounds(left, top, width, listHeight);
        fontList.dragging = true;
        fontList.redraw();
    }

    public final void notifyChat(boolean b) {
        // Redraws the chat. With b set, a full redraw is requested. Otherwise, when the panel is
        // ready, either the main view is asked for a frame (stage below 3) or the chat and popups
        // are drawn directly. Outside compactMode chatState becomes 1 first, and while the panel
        // is not ready timeoutPending records the missed request.
        if (compactMode) {
            timeoutPending = false;
            if (TT365.surfaceView != null) {
                if (b) {
                    TT365.requestRedraw((LayoutPanel) this);
                } else if (isReady() && !hasDialogs() && (TT365.mainView.frameCounter >= TT365.mainView.maxFrames || TT365.mainView.frameCounter >= TT365.mainView.minFrames)) {
                    if (TT365.mainView.stage < 3) {
                        TT365.mainView.isReady2();
                    } else {
                        drawChat();
                        flushTimers();
                    }
                }
            }
        } else {
            timeoutPending = false;
            if (isReady() && !hasDialogs()) {
                chatState = 1;
                if (TT365.surfaceView != null) {
                    if (b) {
                        TT365.requestRedraw((LayoutPanel) this);
                    } else if (TT365.mainView.frameCounter >= TT365.mainView.maxFrames || TT365.mainView.frameCounter >= TT365.mainView.minFrames) {
                        if (TT365.mainView.stage < 3) {
                            TT365.mainView.isReady2();
                        } else {
                            drawChat();
                            flushTimers();
                        }
                    }
                }
            } else {
                timeoutPending = true;
            }
        }
    }

    @Override
    public final boolean isFinished() {
        // Back-key handling: closes the first open item among pressed buttons, chat bar, settings
        // overlay, info panel, help panel and watcher list. Returns false when none was open.
        boolean handled = true;
        if (releaseButtons()) {
            setVisible(false);
            TT365.mainView.isReady2();
        } else if (chatState > 0) {
            chatState = -1;
            TT365.mainView.isReady2();
        } else if (overlay != null && overlay.paused) {
            overlay.paused = false;
            overlay.destroy();
            overlay = null;
            setVisible(false);
            TT365.mainView.isReady2();
        } else if (banner != null) {
            banner = null;
            setVisible(false);
            TT365.mainView.isReady2();
        } else if (chatOverlay != null) {
            chatOverlay = null;
            setVisible(false);
            TT365.mainView.isReady2();
        } else if (friendList != null) {
            friendList = null;
            setVisible(false);
            TT365.mainView.isReady2();
        } else {
            handled = false;
        }
        return handled;
    }

    /** The help panel (chatOverlay) was closed. */
    @Override
    public final void release() {
        chatOverlay = null;
        setVisible(false);
        TT365.isCurrentMark((LayoutPanel) this);
    }

    /** The friend list (friendList) was closed with its back button. */
    @Override
    public final void update() {
        friendList = null;
        setVisible(false);
        TT365.isCurrentMark((LayoutPanel) this);
    }

    @Override
    public final boolean isOpen() {
        return effect != null;
    }

    @Override
    public final void close() {
        effect = null;
        TT365.isCurrentMark((LayoutPanel) this);
    }

    public final void sendWaitNotice(boolean b) {
        // Packet 25 carries the table id, this client's id and its side; b also posts a waiting
        // notice.
        if (b) {
            TT365.mainView.postEventWithLevel("请稍等", "等待对手开始", TT365View.waitType);
        }
        Packet packet = new Packet();
        packet.type = 25;
        packet.payload = new byte[5];
        System.arraycopy(ByteCodec.encodeShort(initialState), 0, packet.payload, 0, 2);
        System.arraycopy(ByteCodec.encodeShort(connection.myId), 0, packet.payload, 2, 2);
        packet.payload[4] = this.currentPlayer;
        connection.sendPacket(packet);
    }

	/** 重置时钟(开始新对局时调用) */
	public final void resetClocks(boolean playStart) {
		synchronized (this) {
			gameOver = false;
			// Both sides start with the first allowance and no time used, and the first player
			// moves first. Unless finished is set, draw is enabled when this side moves first,
			// resign is enabled, and counting starts off until enough moves are made. Saving is
			// always enabled.
			for (int i = 0; i < 2; i++) { elapsedMs[i] = lastSums[i] = 0; bidTotals[i] = blackScores[0]; }
			busyLoading = false; busySaving = false;
			chainLength = 0; chainLength2 = 0;
			for (int i = 0; i < 2; i++) { groupLimits[i] = groupSizes[0]; groupLengths[i] = 0; }
			moveCount = 0;
			dianStage = 0;
			moveHistory = new ArrayList();
			lastMoveTime = System.currentTimeMillis();
			lastTick = lastMoveTime;
			playing = true;
			activePlayer = firstPlayer;
			lastActive = activePlayer;
			if (!finished) {
				if (activePlayer == currentPlayer) achievements[1] = true;
				achievements[2] = true;
				achievements[4] = false;
			}
			achievements[5] = true;
		}
		if (playStart) {
			TT365.instance.isCurrentMark((LayoutPanel) this);
			synchronized (this) { lastMoveTime = System.currentTimeMillis(); }
		}
		if (playStart && !compactMode2 && !dirty && hasSound)
			TT365.instance.recordEvent(R.raw.cch_begin);
	}

	@Override
	public final boolean isPlaying() {
		// True when run may draw the clock straight onto the surface: the main view is idle, the
		// panel is ready and stage is 3 or more. In an earlier stage it calls
		// TT365.instance.isCurrentMark instead.
		boolean drawDirectly = false;
		if (!TT365.mainView.running && isReady()) {
			if (TT365.mainView.stage < 3) {
				TT365.instance.isCurrentMark((LayoutPanel) this);
			} else {
				drawDirectly = true;
			}
		}
		return drawDirectly;
	}

	@Override
	public final void onOptionSelected(int filterMode, int filterAmount) {
		// Stores a brightness or contrast choice and marks the background to be reloaded with it.
		this.filterMode = filterMode;
		this.filterAmount = filterAmount;
		backgroundDirty = true;
		TT365.mainView.stage = 0;
		TT365.instance.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final boolean isReady() {
		// True when the main view is not running, no global overlay is up, and this panel is the
		// selected listener.
		return !TT365.mainView.running && TT365View.overlay == null ? TT365View.isSelectedListener(this) : false;
	}

	public final void onPanelClosed() {
		chatLayout = null;
		TT365View.dismissProgressDialog();
		TT365.instance.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final void onValueSelected(int x, int y) {
		// Opens the player action list near (x, y), at least 70 wide, moved left when it would
		// pass the right edge, and starting a fifth of its height above y.
		int itemHeight = lineHeight + lineHeight;
		contextMenu.setRowHeight(itemHeight);
		int menuHeight = itemHeight * contextMenu.labels.length + 5;
		int menuWidth = 70;
		Paint paint = paintBelow1;
		for (int i = 0; i < contextMenu.labels.length; i++) {
			int w = lineHeight * 2 + (int) paint.measureText(contextMenu.labels[i]);
			if (menuWidth < w) {
				menuWidth = w;
			}
		}
		int left = screenWidth - x - menuWidth <= 0 ? screenWidth - menuWidth - 1 : x;
		clampMenuRect(contextMenu, left, y - menuHeight / 5, menuWidth, menuHeight, TT365.titleBarHeight + 1, dividerY);
		contextMenu.dragging = true;
		TT365.instance.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final Frame getController() {
		Frame bounds = new Frame();
		bounds.left = 0;
		bounds.top = TT365.titleBarHeight;
		bounds.width = screenWidth;
		bounds.height = screenHeight - bounds.top;
		return bounds;
	}

	/** 发送聊天消息 */
	@Override
	public final void onSend() {
		// Encodes the input editor's message with the sequence number and sends it as packet 19
		// after the 2-byte table id. An ImageException is reported as being logged out.
		try {
			byte[] text = TT365.encodeChatMessage(chatEditor, messageSeq);
			if (text != null) {
				if (messageSeq < 32767) {
					messageSeq++;
				} else {
					messageSeq = 1;
				}
				byte[] codeData = ByteCodec.encodeShort(initialState);
				byte[] toSend = new byte[text.length + 2];
				System.arraycopy(codeData, 0, toSend, 0, 2);
				System.arraycopy(text, 0, toSend, 2, text.length);
				Packet msg = new Packet();
				msg.type = 19;
				msg.payload = toSend;
				connection.sendPacket(msg);
				chatEditor.clear();
				chatEditor.layoutTopBox();
			}
		} catch (Throwable ex) {
			if (ex instanceof ImageException) {
				TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
			} else {
				TT365.mainView.showDialog("发送失败！原因：ex=" + ex.toString(), 0, null);
			}
			ex.printStackTrace();
		}
	}

	@Override
	public final void onClose2() {
		if (chatState > 0) {
			chatState = -1;
			TT365.activeEditor = null;
			TT365.inputMode = 0;
			TT365.mainView.postEvent("TT_ChatInputE", "N");
			TT365.instance.isCurrentMark((LayoutPanel) this);
		}
	}

	@Override
	public final ChatInputEditor getPanel() {
		return chatEditor;
	}

	@Override
	public final void showFontMenu() {
		// Toggles the style bar. Closing it also closes its lists. Opening places it one toolbar
		// height above the toolbar, at most as wide as the screen.
		try {
			if (boardLayout != null) {
				boardLayout = null;
				if (hintLabel != null && hintLabel.dragging) {
					hintLabel.dragging = false;
				}
				if (levelSelectPanel != null && levelSelectPanel.dragging) {
					levelSelectPanel.dragging = false;
				}
				TT365.instance.isCurrentMark((LayoutPanel) this);
			} else {
				int hr = lineHeight + lineHeight / 2;
				int w = lineHeightBelow1 * 5 + hr * 5
						+ lineHeightBelow1 + hr;
				if (w > screenWidth)
					w = screenWidth;
				int L = toolbar.bounds.left;
				if (L + w > screenWidth)
					L = screenWidth - w;
				if (L < 0) {
					L = 0;
					w = screenWidth;
				}
				boardLayout = new StyleBar(
						this, 0);
				boardLayout.setBounds(L, toolbar.bounds.top
						- toolbar.bounds.height, w, toolbar.bounds.height);
				TT365.instance.isCurrentMark((LayoutPanel) this);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void showEmojiPanel() {
		try {
			// Opens the emoticon tabs above the toolbar, at least 10 line heights and at most 3/5
			// of the screen tall, and never above the title bar.
			if (effect == null) {
				boardLayout = null;
				effect = new TabBar(this,
						true, 0);

				int h = toolbar.bounds.top - TT365.titleBarHeight;
				if (h < lineHeight * 10) {
					h = lineHeight * 10;
				}
				if (h > screenHeight * 3 / 5) {
					h = screenHeight * 3 / 5;
				}
				int t = toolbar.bounds.top - h;
				if (t < TT365.titleBarHeight) {
					t = TT365.titleBarHeight;
				}
				effect.setBounds(0, t,
						screenWidth, h);

				effect.refresh();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final boolean isLandscape() {
		return compactMode;
	}

	@Override
	public final void refresh2() {
		// Lays out the global popup menu at the right edge, ending at the board top in compactMode
		// or at dividerY otherwise. It has room for at least two items and is cut to fit below the
		// title bar.
		int lw = lineHeightBelow1 * 7 + 30;
		int itemHeight = lineHeight * 2 / 3 + lineHeight;
		TT365.popupMenu.itemHeight = itemHeight;
		int items = TT365.menuItemCount();
		int menuHeight = (items >= 2 ? items : 2) * itemHeight + 5;
		int bottom;
		if (compactMode) {
			bottom = boardRect.top;
		} else {
			bottom = dividerY;
		}
		if (menuHeight > bottom - TT365.titleBarHeight) {
			menuHeight = bottom - TT365.titleBarHeight;
		}
		TT365.popupMenu.setBounds(screenWidth - lw, bottom - menuHeight, lw, menuHeight);
		TT365.popupMenu.visible = true;
		TT365.popupMenu.refresh();
	}

	/** 处理事件队列并刷新双方计时 */
	@Override
	public final void run() {
		// Each pass drains queued packets, waits up to 333 ms (queueEvent wakes it early), then
		// charges the elapsed time to the side to move and handles overruns, beeps and the clock
		// redraw. lastTime moves forward even when not playing, so paused time is never charged.
		long lastTime = System.currentTimeMillis();
		int lastBeepSecond = -1;
		int idleTicks = 0;
		while (!stopRequested) {
			try {
				// 处理事件队列
				boolean isEmpty;
				synchronized (eventQueue) {
					isEmpty = eventQueue.isEmpty();
				}
				if (!isEmpty) {
					synchronized (this) {
						queueIdle = false;
					}
				}
				while (!isEmpty) {
					Packet msg;
					synchronized (eventQueue) {
						msg = (Packet) (eventQueue.firstElement());
						eventQueue.removeElementAt(0);
					}
					// handleMove runs outside the queue lock, so new packets can be queued while
					// it sleeps.
					handleMove(msg);
					// 判断是否处理完毕
					synchronized (eventQueue) {
						isEmpty = eventQueue.isEmpty();
					}
				}
				synchronized (this) {
					queueIdle = true;
				}
				if (compactMode2) {
					updateTimerSlots(true);
				}
			} catch (Throwable ignored) {
			}
			try {
				synchronized (this) {
					wait(333L);
				}
			} catch (Throwable ignored) {
			}
			long now;
			byte player;
			boolean clockSwitched;
			int nextBeepSecond;
			try {
				if (!playing || compactMode2) {
					lastTime = System.currentTimeMillis();
					continue;
				}
				now = System.currentTimeMillis();
				// A clock that went backward resets lastTime instead of charging negative time.
				if (now < lastTime) {
					lastTime = now;
				}
				clockSwitched = false;
				Packet timeoutPacket = null;
				int secondsLeft;
				synchronized (this) {
					player = activePlayer;
					if (player != -1) {
						elapsedMs[player] += (int) (now - lastTime);
					}
					if (player == currentPlayer) {
						boolean timedOut = false;
						// Own overrun: if enough moves were made in the main setting, the clock
						// switches to the second setting. Otherwise, or if already in the second
						// setting, play stops and a timeout packet (74) is sent after the lock is
						// released.
						if (elapsedMs[player] > bidTotals[player]) {
							if (!busyLoading) {
								if (chainLength >= groupSizes[0]) {
									// 进入读秒
									bidTotals[currentPlayer] = blackScores[1];
									elapsedMs[currentPlayer] = lastSums[currentPlayer] = 0;
									lastMoveTime = now;
									chainLength = 0;
									busyLoading = true;
									groupLimits[currentPlayer] = groupSizes[1];
									groupLengths[currentPlayer] = 0;
									clockSwitched = true;
								} else {
									timedOut = true;
									activePlayer = -1;
									lastActive = -1;
								}
							} else {
								timedOut = true;
								activePlayer = -1;
								lastActive = -1;
							}
						}
						// 自己超时，通知服务器
						if (timedOut && playing && !finished && !compactMode2) {
							timeoutPacket = new Packet();
							timeoutPacket.type = 74;
							byte[] cmd = ByteCodec.encodeShort(initialState);
							byte[] data = new byte[3];
							System.arraycopy(cmd, 0, data, 0, 2);
							data[2] = currentPlayer;
							timeoutPacket.payload = data;
						}
					} else if (player != -1 && elapsedMs[player] > bidTotals[player] && !busySaving
							&& chainLength2 >= groupSizes[0]) {
						// 对方进入读秒
						bidTotals[1 - currentPlayer] = blackScores[1];
						elapsedMs[1 - currentPlayer] = lastSums[1 - currentPlayer] = 0;
						chainLength2 = 0;
						busySaving = true;
						groupLimits[1 - currentPlayer] = groupSizes[1];
						groupLengths[1 - currentPlayer] = 0;
						clockSwitched = true;
					}
					secondsLeft = player != -1 ? (bidTotals[player] - elapsedMs[player]) / 1000 : 0;
				}
				if (timeoutPacket != null) {
					connection.sendPacket(timeoutPacket);
				}
				// 剩余不足8秒时，每逢奇数秒提示一声
				if (secondsLeft <= 0 || secondsLeft >= 8
						|| player == currentPlayer && !busyLoading && chainLength >= groupSizes[0]
						|| player == 1 - currentPlayer && !busySaving && chainLength2 >= groupSizes[0]) {
					nextBeepSecond = lastBeepSecond;
				} else if (dirty || !hasSound) {
					nextBeepSecond = -1;
				} else if (secondsLeft == lastBeepSecond || secondsLeft % 2 != 1) {
					nextBeepSecond = lastBeepSecond;
				} else {
					try {
						TT365.instance.playSound(R.raw.di);
					} catch (Throwable ex) {
						lastBeepSecond = secondsLeft;
						continue;
					}
					nextBeepSecond = secondsLeft;
				}
			} catch (Throwable ex) {
				continue;
			}
			idleTicks++;
			// On a switch or every third tick, TT365.isCurrentMark is called; from stage 3 on,
			// only the moving side's clock is redrawn directly over its background slice.
			if (clockSwitched || idleTicks > 2) {
				boolean drawDirectly = false;
				try {
					if (clockSwitched || TT365.mainView.stage < 3) {
						idleTicks = 0;
						TT365.instance.isCurrentMark((LayoutPanel) this);
					} else {
						drawDirectly = idleTicks > 2;
					}
				} catch (Throwable ignored) {
				}
				if (drawDirectly) {
					idleTicks = 0;
					// 只重绘计时区域
					try {
						if (TT365.display != null && TT365.mainView.frameCounter >= TT365.mainView.maxFrames
								&& !(overlay != null && overlay.paused
										|| TT365View.overlay != null
										|| banner != null
										|| chatLayout != null
										|| chatOverlay != null
										|| optionsMenu != null && optionsMenu.dragging
										|| chatPanel != null && !chatPanel.closed
										|| emojiPanel != null && !emojiPanel.closed
										|| emojiPanel != null && !emojiPanel.closed)
								&& isPlaying()) {
							Canvas canvas = null;
							boolean locked = false;
							try {
								if ((playing || aiThinking) && TT365.mainView.stage >= 3 && !clock.dragging) {
									Frame rect = opponentClockRect;
									if (player == currentPlayer) {
										rect = ownClockRect;
									}
									if (chatState != 1) {
										int left = rect.left;
										int top = rect.top;
										if (left < clockArea.left) {
											left = clockArea.left;
										}
										if (top < clockArea.top) {
											top = clockArea.top;
										}
										int right = rect.left + rect.width;
										if (right > clockArea.left + clockArea.width) {
											right = clockArea.left + clockArea.width;
										}
										int bottom = rect.top + rect.height;
										if (bottom > clockArea.top + clockArea.height) {
											bottom = clockArea.top + clockArea.height;
										}
										if (left < right && top < bottom) {
											canvas = TT365.mainView.holder.lockCanvas(new Rect(left, top, right, bottom));
											if (canvas != null) {
												locked = true;
												if ((playing || aiThinking) && TT365.mainView.stage >= 3 && !clock.dragging) {
													Frame clockRect = opponentClockRect;
													if (player == currentPlayer) {
														clockRect = ownClockRect;
													}
													if (player >= 0 && player <= bidTotals.length - 1) {
														String s = TimeFormat.formatDuration(bidTotals[player] - elapsedMs[player]);
														if (backgroundImage2 != null && backgroundImage2.bitmap != null) {
															ColorMatrixColorFilter filter = null;
															if (filterMode != 0 && filterAmount != 0) {
																ColorMatrix matrix = new ColorMatrix();
																float scale;
																if (filterMode == 1) {
																	scale = 1.0F + filterAmount / 100.0F;
																} else {
																	scale = 1.0F - filterAmount / 100.0F;
																}
																matrix.set(new float[]{scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale,
																		0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F,
																		0.0F, 0.0F, 1.0F, 0.0F});
																filter = new ColorMatrixColorFilter(matrix);
															}
															TT365.drawImage(canvas, backgroundImage2, clockArea.left, clockArea.top,
																	clockRect.left, clockRect.top, clockRect.width, clockRect.height, filter);
														} else {
															paintBelow1.setARGB(255, 0, 64, 0);
															canvas.drawRect(clockRect.left, clockRect.top, clockRect.left + clockRect.width,
																	clockRect.top + clockRect.height, paintBelow1);
														}
														Paint paint = paints[clockFont];
														paint.setColor(textColor1.getArgb());
														if (clockClipMode == 2) {
															canvas.clipRect(clockRect.left, clockRect.top, clockRect.left + clockRect.width,
																	clockRect.top + clockRect.height, Region.Op.INTERSECT);
														}
														canvas.drawText(s, clockRect.left, clockRect.top + ascents[clockFont], paint);
														if (clockClipMode == 2) {
															// REPLACE with the full screen widens the clip back
															// after the INTERSECT above.
															canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
														}
													}
												}
											}
										}
									}
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
							if (locked) {
								try {
									TT365.mainView.holder.unlockCanvasAndPost(canvas);
								} catch (Throwable ignored) {
								}
							}
						}
					} catch (Throwable ignored) {
					}
				}
			}
			lastBeepSecond = nextBeepSecond;
			lastTime = now;
		}
		// Cleared on exit so that draw starts a new worker.
		timerThread = null;
	}
}

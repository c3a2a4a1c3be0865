/*
 * Runs one table of an eight-by-eight disc-flipping board game: it lays out and draws the board,
 * clocks, avatars and chat area, turns touches into moves, and keeps both players' clocks. Moves
 * tapped here, queued through sendPacket or replayed from a record become Packet objects in
 * eventQueue, and the worker thread in run drains that queue through applyMove, which turns discs,
 * records the move in moveHistory and hands the turn over. Between drains the same thread counts
 * down the side to move, repaints its clock in place and reports a timeout. Touches arrive as
 * setSize (down), setPosition (move) and setScroll (up), and each passes the point to the topmost
 * open screen, popup or panel before the board gets it. Layout is lazy: boardDirty and frameDirty
 * mark that layoutBoard and layoutClock must run before the next draw. Settings are kept in the
 * HBQB_Set preferences and in small files under the hbq folder, and finished games are written as
 * .qp records.
 */
package com.tt365.game3;

import android.app.AlertDialog;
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
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import com.tt365.Button;
import com.tt365.CellView;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.FileCacheItem;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.PendingItem;
import com.tt365.Book;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.RowTable;
import com.tt365.SaveData;
import com.tt365.ScrollListener;
import com.tt365.SoundPlayer;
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
import com.tt365.board.ui.BoardScreen;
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
import com.tt365.util.Frame;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.ImageException;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.TimeFormat;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener,
        VisibilityListener, Refreshable, Resettable, Updatable, MenuListener, ItemClickListener,
        ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {
    public static String[] packageLabels = {"1元包玩1天", "5元包玩10天", "10元包玩30天"};
    /**
     * Step size that layoutClock picks from the width of boardRect: 17 above 320 px, 15 above 240,
     * 11 above 170, else 9.
     */
    public int cellSize2;
    public byte byteMode;
    /**
     * board[x][y] holds 0 for an empty square, 1 for a disc of side 0 and 2 for a disc of side 1.
     * The first index is the screen column when currentSide is 1; for any other side both indexes
     * are drawn mirrored as 7 - x and 7 - y.
     */
    public byte[][] board;
    /**
     * Discs turned by the latest applied move, still holding their value from before the turn;
     * applyMove fills it and drawBoard draws them from here while they blink.
     */
    public byte[][] history;
    public ClientContext connection = null;
    public int cellSize = 22;
    public int margin = 15;
    public int moveCount2 = 0;
    public int[] playerScores = new int[2];
  /**
   * Per direction, numbered 0 to 7 as in checkLine, the distance from the tested square to the own
   * disc that closes the line, or 0 when nothing is closed; the discs that get turned lie strictly
   * between, so a distance of 3 turns two discs.
   */
  private int[] lineCounts = new int[8];
    public ArrayList moveHistory = null;
	/**
	 * y of the last placed disc; together with lastCol (its x) it places the red cross that
	 * drawBoard draws. -1 in either means no cross.
	 */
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
    /**
     * The thread running run. run sets it back to null when its loop ends, and draw starts a new
     * one whenever it finds it null.
     */
    Thread worker = null;
    public boolean moving = false;
    public byte moveRow = -1;
    public byte moveCol = -1;
    /**
     * Both seats' player info: title is the name drawn in the panels and used in record file
     * names, timestamp is the id used for pictures, profiles and the record.
     */
    public Book[] players = new Book[2];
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
	int[] animStep = new int[2];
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
    /**
     * The single 菜单 button, drawn centred in boardRect2 when fullScreenSetting is on and opening
     * the game menu on release.
     */
    CellView[] buttons = new CellView[1];
    MoveType menuBar = null;
    MoveType dropBar = null;
    MoveType touchBar = null;
    int pressedButton = -1;
    /**
     * Enable flags of the first four menu rows: 0 悔棋, 1 提和, 2 认负, 3 保存棋谱. showPopup copies them
     * into the menu, and onItemClick checks them again before sending anything.
     */
    boolean[] flags = new boolean[4];
    long lastPressTime = 0L;
    public ScrollableList menuPanel = null;
    public ImageInfo[] avatarFrames = new ImageInfo[2];
    /**
     * Avatar hit boxes per side. drawBoard2 rewrites them on every draw wherever it places an
     * avatar, and setSize and setScroll test them to open the avatar menu.
     */
    public HitBox[] hitRects = new HitBox[2];
    public int stepSeconds = 60;
    public int cursorRow = -1;
    public int cursorCol = -1;
    public BitmapHolder boardImage = null;
    public int boardHalfWidth = 0;
    /**
     * Stored in byte 0 of ints.tt; loadPieceSet sets it together with a new piece image.
     */
    public boolean keepBoard = true;
	/** 是否保存到本地 */
	public boolean saveLocal = true;
    public FrameCursor boardArea = null;
    public FrameCursor infoArea = null;
    public boolean layoutDone = false;
    /**
     * Area holding the board square and the player panels around it; layoutBoard sets it and
     * layoutClock centres the board square inside it.
     */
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
    public GridTable playerTable = null;
    int pressX = 0;
    int pressY = 0;
    boolean pressed = false;
    boolean dragged = false;
    long pressTime = 0L;
    /**
     * Set whenever the screen areas must be recomputed; layoutBoard runs only while it is true and
     * clears it.
     */
    public boolean boardDirty = true;
    /**
     * Set whenever the board square, fonts and panel placement must be recomputed; layoutClock
     * runs only while it is true and clears it.
     */
    public boolean frameDirty = true;
    public byte myResult = 0;
    public byte otherResult = 0;
    public int chatLines = 2;
    public int maxChatLines = 3;
    /**
     * Persisted under HBQB_Set_Maxqp; savedMaxQp and the other saved* fields are the snapshot that
     * persistSettings compares with.
     */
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
     * Colour of the grid lines drawn by drawBoard; stored in bytes 2 to 5 of ints.tt and replaced
     * through setTheme and loadSettings(ImageInfo, ArgbColor).
     */
    public ArgbColor bgColor = new ArgbColor(-16777216, false);
    public BitmapHolder backImage = null;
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
    public ArgbColor textColor1 = new ArgbColor(-16711681, false);
    public ArgbColor textColor2 = new ArgbColor(-256, false);
    public ArgbColor textColor3 = new ArgbColor(-65281, false);
    public ArgbColor textColor4 = new ArgbColor(-1, false);
    public long lastRepaint = 0L;
    public boolean destroyed = false;
	/** 走子动画 */
	public boolean animateWalk;
    public boolean savedMoving = false;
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
  public int pageIndex;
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
    public int replayIndex = 0;
    public int replayTotal = 0;
    public Vector messages = new Vector<>();
    public ViewPool viewPool = null;
    public int poolCount = 0;
    public Timer refreshTimer = null;
    /**
     * Non-zero when avatars should animate; byte 6 of ints.tt and the checked state of the 头像动画
     * row.
     */
    public byte avatarAnimation = 0;
    public Frame avatarMenuRect = new Frame();
  boolean paused = false;
  boolean paused2 = false;
  int[] coords = new int[2];
  public int selection = -1;
	/**
	 * Ready flags per side, set by onReady and cleared by endGame so both sides must signal ready
	 * again before the next game.
	 */
	boolean[] flags2 = new boolean[2];
	/**
	 * Discs whose board value equals currentPlayer + 1 are drawn from the left half of boardImage,
	 * all others from the right half.
	 */
	public byte currentPlayer = 0;
	public ArrayList history2 = new ArrayList<>();
	public boolean finished = false;
	/**
	 * Side whose clock runs and who may move next, or -1 while none does, as after this side sends
	 * a move or after a timeout.
	 */
	public byte activeSide = -1;
	/**
	 * Side whose next move applyMove accepts outside aiMode; applyMove sets it to the side to move
	 * after each move.
	 */
	public byte hoverPiece = -1;
	/** 双方得分 */
	public short[] scores = new short[2];
	/**
	 * Limits of the two clock periods in milliseconds: [0] the first period, [1] each countdown
	 * period. initTimers sets them from configMinutes.
	 */
	int[] flipStartRow = new int[2];
	/**
	 * Move counts of the same two periods: [0] the moves that must be made in the first period for
	 * the countdown to start instead of a timeout, [1] the moves per countdown period.
	 */
	int[] flipStartCol = new int[2];
	/**
	 * Per side, the limit in milliseconds of the period that side is in now.
	 */
	int[] animRow = new int[2];
	/**
	 * Agreed minutes per period, as shown and edited in the time dialog; initTimers multiplies
	 * them by 60000 into flipStartRow.
	 */
	int[] configMinutes = new int[2];
	int[] configCounts = new int[2];
	/**
	 * Per side, the moves allowed in the current period; animCol minus animStep is the count drawn
	 * beside each clock.
	 */
	int[] animCol = new int[2];
	/**
	 * x of the square pressed at touch-down, or -1; hintCol holds its y. handleTap sends a move
	 * only if the release lands on the same square.
	 */
	public int selectedIndex = -1;
	boolean autoMark = false;
	byte difficulty = 0;
	/**
	 * Moves made by currentSide in its current period; flipCountY counts the same for the other
	 * side.
	 */
	int extraCount = 0;
	int flipCountY = 0;
	/**
	 * True once currentSide is in its countdown periods; musicOn is the same for the other side.
	 */
	boolean countdownActive = false;
	boolean musicOn = false;
	/**
	 * Per side, milliseconds used in the current period; run adds the running time to the active
	 * side and the clock shows animRow minus this.
	 */
	int[] animFrom = new int[2];
	/**
	 * Per side, the time used up to the end of its last move, as sent in bytes 9 to 12 of move
	 * packets.
	 */
	int[] animTo = new int[2];
	int elapsedMillis = 0;
	/**
	 * When the running clock last started; handleTap measures the think time of a move from here.
	 */
	long startTime = 0L;
	boolean leaving = false;
	boolean endFlag = false;
	boolean quitFlag = false;
	/**
	 * Start time of the game, set by resetGame(true); saveRecord uses it for the record's date,
	 * label and file name.
	 */
	long gameId = 0L;
	 /**
	  * Side length in pixels of an avatar, chosen by layoutClock and capped at 150; drawBoard2
	  * lowers the field itself in layoutMode 2 when the column is short.
	  */
	 public int frameRate = 60;
	/**
	 * Where the opponent's clock text was last drawn; run repaints only this rectangle while that
	 * clock runs. colorWhite is the same for currentSide.
	 */
	public Frame colorBlack = new Frame();
	public Frame colorWhite = new Frame();
	/**
	 * Strip holding the 菜单 button when fullScreenSetting is on; taps there press the button.
	 */
	public Frame boardRect2 = new Frame();
	/**
	 * Area of playerTable when fullScreenSetting is on; playerTable.bounds is this same object, so
	 * moving it moves the table.
	 */
	public Frame colorHighlight = new Frame();
	/**
	 * Area of the chat history, divider bar, toolbar and input box.
	 */
	public Frame bottomPanel = new Frame();
	/**
	 * True when the fullScreenSetting layout is stacked because the screen is taller than wide:
	 * colorMenu is then a horizontal bar and colorTitle a vertical one, and both swap axes
	 * otherwise.
	 */
	public boolean blackToMove = false;
	/**
	 * Draggable bar between the board and the rest of the screen; colorTitle is the bar between
	 * the chat area and the player table.
	 */
	public Frame colorMenu = new Frame();
	public Frame colorTitle = new Frame();
	/**
	 * Bar being dragged: 1 colorMenu, 2 colorTitle, 3 the boardTitle divider inside the chat area,
	 * -1 none.
	 */
	public int dragMode = -1;
	public Frame dragRect = new Frame();
	public int dragIndex = -1;
	/**
	 * Where player panels go: 0 none, 1 rows above and below the board, 2 a column right of the
	 * board.
	 */
	public byte layoutMode = 0;
	/**
	 * Where avatars go: 1 inside the rows, 2 in the right column, 3 in the gap left of the board.
	 */
	public byte iconMode = 0;
	/**
	 * Font index for panel text (names, scores, round); fontIndex is the one used for the clocks.
	 */
	public int minLevel = 2;
	public int fontIndex = 3;
	public GameRecord gameRecord = null;
	public boolean hasSavedChat;
	public ChatInputEditor chatHistory;
	public Frame boardTitle = new Frame();
	public InputToolbar boardLayout;
	public ChatInputEditor chatInputBox;
	public StyleBar dragItem;
	public ScrollableList fontMenu;
	public ScrollableList fontSizeMenu;
  /**
   * This client's side. Side 1 sees the board unmirrored with file letters below it; any other
   * side sees it mirrored with letters above.
   */
  public byte currentSide = 0;
  public boolean gameOver2 = false;
  Thread thread = null;
    public TabBar emojiPanel;
  /**
   * While graphicMode is true and animating2 false, drawBoard also draws the turned discs from
   * history in their old colour.
   */
  public boolean graphicMode;
  public boolean animating2;
  /**
   * True while the worker sits between queue drains; replay controls and replayMoves act only
   * while it is true.
   */
  public boolean fitBoard;
  /**
   * Number of moves in the record being replayed; emoteBalance is how many of them have been
   * applied.
   */
  public int emoteMax;
  public int emoteBalance;
  /**
   * Pool of Piece overlays for animated avatars, grown on demand by overlayAt and reused every
   * frame.
   */
  public ViewPool moveList;
	 /**
	  * boardX and boardY are the top-left corner of the board square, and moveCount and
	  * clockHeight both hold its side length.
	  */
	 public int boardX, boardY, moveCount, clockHeight, gridSize = 22, gridMargin = 15;
	 boolean useChess = false;
	 /**
	  * True from resetGame(true) until endGame; the clock, move sending and most menu actions
	  * depend on it.
	  */
	 public boolean clockRunning = false;
	 boolean soundNotice = false;
	 public FrameCursor[] avatars = new FrameCursor[2];
	 /**
	  * Side whose avatar is held down and framed in red, or -1.
	  */
	 public int bgIndex = -1;
	 /**
	  * Number of avatar overlays activated in the current frame; draw resets it to 0 and schedules
	  * a refresh while it is positive.
	  */
	 public int overlayIndex;
    public int majorboardframecur = 0;
    boolean showHint = false;
    int[] movesLeft = new int[2];
    int[] periodsUsed = new int[2];
    public int hintCol = -1;
    int passCount = 0;
    /**
     * True when the current touch started in the chat area, so moves and releases go to the chat
     * widgets.
     */
    public boolean hasChat = false;
    long lastTick = 0L;
    /**
     * Overlay screens. While one of them is open, draw shows only it and touches go to it first.
     */
    public ListItem panelItem;
	public BoardScreen settingsScreen;
	public MatchPanel boardView;
	public ChatInputPanel helpView;
    public ContactListView boardSettingsView;
    public AlertDialog promptDialog;
    public ProfileEditor boardPanel;
    public WeiboPage blogDialog;
    public PhotoAlbumView aboutScreen;
    public Button friendList;
    public PollTask animator;
  boolean viewOnly = false;
  /**
   * Side that moves first in a game: resetGame(true) gives it the turn and its clock.
   */
  public byte mySide = 0;
  /**
   * Per side clock values written into the saved record by writeRecordFile; timeB is written right
   * after timeA for each side.
   */
  int[] timeA = new int[2];
  int[] timeB = new int[2];
  int[] timeBase = new int[2];
  /**
   * Index into buttons of the button held down, or -1.
   */
  int activeButton = -1;
  /**
   * Last pointer position of a bar drag; onDrag moves the bar by the difference to the new point.
   */
  int downX = 0;
  int downY = 0;
  /**
   * Which text colour setValue writes and getValue reads: 0 to 2 for textColor1 to textColor3,
   * anything else for textColor4.
   */
  public int colorIndex;
  /**
   * Set when a touch-down did nothing but close popups, so setScroll ignores the matching release.
   */
  public boolean lostTouch;
  /**
   * 1 while the chat view is shown outside fullScreenSetting, -1 after onClose2 leaves it; 0 or
   * less means the plain board view.
   */
  public int turnState;
  public byte colorIndexA;
  public byte colorIndexB;
  public short lastExtra;
  /**
   * Set when the chat view was asked for but could not be shown yet; setVisible shows it on its
   * next call.
   */
  public boolean boardLocked;
	public int stage;
	public byte colorTurn = -1;
	public byte selectedPiece = -1;
	public ListItem currentPage;
	public boolean needsRedraw;
	/**
	 * Last bounds given to setBounds4; a change marks both layouts dirty.
	 */
	public Frame gameRect = new Frame();
    public ImageInfo leftColor = null;
    public ImageInfo loadSource = null;
    public GameRecord gameRecord2;
    /**
     * Packets waiting for the worker. It is guarded by its own lock, separate from the object lock
     * that guards board state.
     */
    public Vector eventQueue = new Vector();
	int[] playerClocks = new int[2];
	boolean animating = false;
	boolean dragStarted = false;
	public AlertDialog alertDialog2;
	public long lastModifiedTime;
    boolean willClose = false;
    public int markedIndex = -1;
    public BoardScreen boardScreen;
    /**
     * Sequence number put into each chat message by onSend.
     */
    public short messageSequence;

    /**
     * Rows of the game menu. showPopup treats 7, 8 and 9 as the chat, sound and walk-animation
     * toggles, and onItemClick matches rows by their text.
     */
    public static String[] menuLabels = {"悔棋", "提和", "认负", "保存棋谱", "查看", "聊天", "旁观者",
            "接受聊天", "开声音", "走子动画", "背景", "设置", "半屏模式", "帮助", "取消", "离去"};

    /**
     * Shorter menu used when fullScreenSetting is on: toggles at 4, 5 and 6, and 半屏模式 at 9, shown
     * checked.
     */
    public static String[] compactLabels = {"悔棋", "提和", "认负", "保存棋谱", "接受聊天", "开声音",
            "走子动画", "背景", "设置", "半屏模式", "帮助", "取消", "离去"};

    /**
     * Ties the table to its connection; all other setup happens in the two-argument constructor,
     * which runs first.
     */
    public ChessGame(ClientContext connection, short userId, boolean aiMode) {
        this(userId, aiMode);
        this.connection = connection;
    }

    /**
     * Builds a table for userId. aiMode true gives the five navigation buttons (下步, 上步, 到底, 到顶,
     * 返回) that replayStep uses instead of the 开始, + and - buttons. The order matters: players
     * exist before layoutClock measures their titles, settings load before layoutBoard reads
     * fullScreenSetting, and loadColorScheme runs while actionButton is still null, so it sets
     * only colours and the background choice.
     */
    public ChessGame(short userId, boolean aiMode) {
        this.userId = userId;
        this.aiMode = aiMode;

        try {
            int i = 0;
            while (i < this.players.length) {
                this.players[i] = new Book();
                ++i;
            }
            loadSettings();
            // boardImage holds two piece pictures side by side, so half its width is the width of
            // one.
            this.boardImage = loadPieceSkin();
            this.boardHalfWidth = this.boardImage.width / 2;
            this.backImage = loadBoardSkin();
            loadColorScheme();

            // ints.tt: [0] keepBoard, [1] saveLocal, [2..5] background colour, [6] avatar animation
            try {
                File hbqDir = new File(TT365.dataDir, "hbq");
                if (hbqDir.exists()) {
                    File storesDir = new File(hbqDir, "stores");
                    if (storesDir.exists()) {
                        File settingsFile = new File(storesDir, "ints.tt");
                        if (settingsFile.exists()) {
                            // At most 100 bytes are read; a file shorter than 6 cannot hold the
                            // two flags and the colour and is ignored.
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

                                    // A file of exactly 6 bytes has no avatar byte and leaves
                                    // avatarAnimation at 0.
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

            // A playing table gets the 开始 button, hidden until a game ends, plus the + and -
            // buttons; a viewer gets the navigation buttons instead.
            if (!aiMode) {
                this.chatPanel = new CellView("开始", 0);
                this.chatPanel.paintSlot = lowIndex1;
                this.chatPanel.visible = false;
                this.addButton = new CellView("+", 0);
                this.minusButton = new CellView("-", 0);
            } else {
                String[] navLabels = {"下步", "上步", "到底", "到顶", "返回"};
                for (i = 0; i < this.emotes.length; ++i) {
                    this.emotes[i] = new CellView(navLabels[i], 0);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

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
            // The 菜单 button is 2.5 line heights wide and 1.25 high; lineHeight 24 gives 60 by 30.
            this.buttons[i].width = (lineHeight * 2 + lineHeight / 2);
            this.buttons[i].height = (lineHeight + lineHeight / 4);
        }

        this.menuBar = new MoveType("菜单", 2);
        this.dropBar = new MoveType("落子", 3);
        this.touchBar = new MoveType("摸子", 4);

        // Player list with four columns; only the third column, 积分, gets column type 1.
        this.playerTable = new GridTable(this, 0);
        String[] titles = {"角色", "名字", "积分", "称号"};
        this.playerTable.titles = titles;
        byte[] columnTypes = new byte[4];
        columnTypes[2] = 1;
        RowTable rowTable = new RowTable();
        rowTable.columnTypes = columnTypes;
        this.playerTable.tableData = rowTable;

        // Clears the board and sets the default clocks before the menu is built.
        resetGame();

        this.menuPanel = new ScrollableList(1, lineHeight, 0);
        this.menuPanel.labels = menuLabels;

        boolean[] checked = new boolean[this.menuPanel.labels.length];
        for (int i = 0; i < checked.length; ++i) {
            checked[i] = false;
        }

        // items 7 and 8 are the chat and sound toggles
        if (this.chatEnabled) {
            // Rows 7 and 8 of menuLabels mirror the loaded chat and sound settings.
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
        this.menuPanel.enabledItems = this.flags;
        this.menuPanel.enabled = true;
        this.menuPanel.listener = this;
        this.menuPanel.dragging = false;
        // Both dirty flags start true, so the first layout happens here in the constructor.
        if (this.boardDirty) {
            layoutBoard();
        }
        if (this.frameDirty) {
            layoutClock();
        }

        // List of brightness values shown from the brightness popup; onValueSelected places it.
        this.brightMenu = new ScrollableList(1, lineHeight, 0);

        String[] brightLabels = new String[50];
        boolean[] brightChecked = new boolean[50];
        // Labels run "2", "4" up to "100"; onItemClick maps row i back to (i + 1) * 2.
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
        // With k bundled backgrounds the menu has k + 7 rows: the k names, 自定义背景 at k, 背景亮度调整 at k
        // + 1, the four text colours at k + 2 to k + 5 and 取消 at k + 6. With k = 10 that is 17
        // rows.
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
        colors[(k + 7 - 5)] = this.textColor1;
        icons[(k + 7 - 4)] = ScrollableList.headerIcon;
        colors[(k + 7 - 4)] = this.textColor2;
        icons[(k + 7 - 3)] = ScrollableList.headerIcon;
        colors[(k + 7 - 3)] = this.textColor3;
        icons[(k + 7 - 2)] = ScrollableList.headerIcon;
        colors[(k + 7 - 2)] = this.textColor4;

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
        // The highlighted row is the custom-background row when a custom picture is in use, else
        // the bundled choice.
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
        // Menu shown when an avatar is tapped; drawContextMenu rebuilds its rows each time it
        // opens.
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

        // Row 4, 头像动画, starts checked when animated avatars were saved as on.
        if (this.avatarAnimation > 0) {
            this.alertDialog.checked[4] = true;
        }
        this.alertDialog.hoverRow = -1;
        this.alertDialog.listener = this;
        this.alertDialog.dragging = false;
        // Created last so saveRecord and undoTo have a list; resetGame(true) replaces it for each
        // game.
        this.moveHistory = new ArrayList();
    }

    /**
     * Reads the HBQB_Set preferences into maxQp, chatEnabled, soundEnabled, fullScreenSetting and
     * animateWalk, with defaults for missing keys, and returns 1, or 0 when reading throws.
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

        // Snapshot used by persistSettings to detect changes; it is taken even after a failed read.
        this.savedMaxQp = this.maxQp;
        this.savedChat = this.chatEnabled;
        this.savedSound = this.soundEnabled;
        this.savedFullScreen = this.fullScreenSetting;
        this.savedMoving = this.animateWalk;

        return result;
    }

    /**
     * Writes the five settings only when one differs from the snapshot taken by loadSettings or
     * the last write, then retakes the snapshot. The snapshot is retaken even when commit threw,
     * so that write is not tried again until another setting changes.
     */
    private void persistSettings() {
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
            this.savedMaxQp = this.maxQp;
            this.savedChat = this.chatEnabled;
            this.savedSound = this.soundEnabled;
            this.savedFullScreen = this.fullScreenSetting;
            this.savedMoving = this.animateWalk;
        }
    }

    /**
     * Replaces background with the chosen picture: the bundled one named in argsList[bgChoice]
     * when backgroundName is null, else the custom file of that name in backgroundDir. An
     * out-of-range bgChoice becomes 1 first, and any failure or a bitmap that did not decode falls
     * back to argsList[0]. It ends by saving the theme through logBackgroundColors. Nothing
     * happens once the table is destroyed.
     */
    private void loadBackground() {
        if (this.destroyed) {
            return;
        }
        // Cleared first, so a failed load is not retried on every frame.
        this.backgroundDirty = false;
        BitmapHolder.recycle(this.background);
        this.background = null;
        try {
            if (this.backgroundName == null) {
                if ((this.bgChoice < 0) || (this.bgChoice > TT365.argsList.length - 1)) {
                    this.bgChoice = 1;
                }
                this.background = new BitmapHolder();
                BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[this.bgChoice], 1);
            } else {
                File file = new File(TT365.backgroundDir, this.backgroundName);
                if (file.exists()) {
                    this.background = new BitmapHolder();
                    BitmapHolder.loadFromFile(this.background, file, 1);
                }
            }
            // A holder without a bitmap means decoding failed; it is released so the fallback
            // below loads.
            if ((this.background != null) && (this.background.bitmap == null)) {
                BitmapHolder.recycle(this.background);
                this.background = null;
            }
        } catch (Throwable e) {
            this.background = null;
        }
        if (this.background == null) {
            this.background = new BitmapHolder();
            BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[0], 1);
        }
        logBackgroundColors();
    }

    /**
     * Saves the background choice and the four text colours in ThemeStore under hbq, in the forms
     * loadColorScheme reads back: a picture name with a separate theme record, or, when no valid
     * bundled picture or custom name is set, just the colours, each led by a newline.
     * skipThemeSave suppresses one call and is cleared by it.
     */
    private void logBackgroundColors() {
        if (this.skipThemeSave) {
            this.skipThemeSave = false;
        } else if ((this.backgroundName == null) && ((this.bgChoice < 0) || (this.bgChoice > TT365.argsList.length - 1))) {
            // With the default colours the saved string is "\n-16711681\n-256\n-65281\n-1\n", the
            // form loadColorScheme parses in its first branch.
            ThemeStore.saveBackground("hbq", "\n" + this.textColor1.getArgb() + "\n" + this.textColor2.getArgb() + "\n" + this.textColor3.getArgb() + "\n" + this.textColor4.getArgb() + "\n");
        } else if (this.backgroundName != null) {
            ThemeStore.saveBackground("hbq", this.backgroundName);
            ArgbColor[] textColors = {this.textColor1, this.textColor2, this.textColor3, this.textColor4};
            ThemeStore.writeTheme("hbq", this.backgroundName, this.backgroundMode, this.backgroundValue, textColors);
        } else {
            ThemeStore.saveBackground("hbq", TT365.argsList[this.bgChoice]);
            ArgbColor[] textColors = {this.textColor1, this.textColor2, this.textColor3, this.textColor4};
            ThemeStore.writeTheme("hbq", TT365.argsList[this.bgChoice], this.backgroundMode, this.backgroundValue, textColors);
        }
    }

  // Fills the popup menu, sizes it to its widest label and places it above or below the given point.
  private void showPopup(int preferredX, int preferredY, boolean preferBelow) {
    try {
      // Closes every other popup first so the game menu is the only one open.
      clearDirtyFlags();

      int lineHeight = ChatLayout.lineHeight;

      // Each row is two line heights tall.
      int itemHeight = ChatLayout.lineHeight+lineHeight;
      menuPanel.setRowHeight(itemHeight);

      if(fullScreenSetting)
        menuPanel.labels = compactLabels;
      else
        menuPanel.labels = menuLabels;

      // Fresh arrays each time, because the two label sets differ in length, 16 rows against 13.
      menuPanel.checked = new boolean[ menuPanel.labels.length ];
      menuPanel.enabledItems = new boolean[ menuPanel.labels.length ];

      for(int i = 0; i < menuPanel.checked.length; i++) {
        menuPanel.checked[i] = false;
        menuPanel.enabledItems[i] = true;
      }

      // The first four rows, 悔棋 to 保存棋谱, are enabled only as flags allows; all later rows are
      // always enabled.
      for(int i = 0; i < flags.length; i++)
        menuPanel.enabledItems[i] = flags[i];

      if(fullScreenSetting) {
        if(chatEnabled) menuPanel.checked[4] = true;
        else  menuPanel.checked[4] = false;

        if(soundEnabled) menuPanel.checked[5] = true;
        else  menuPanel.checked[5] = false;

        if(animateWalk) menuPanel.checked[6] = true;
        else  menuPanel.checked[6] = false;

        // In compactLabels row 9 is 半屏模式, checked because this branch runs only with
        // fullScreenSetting on.
        menuPanel.checked[9] = true;
      }
      else {
        if(chatEnabled) menuPanel.checked[7] = true;
        else  menuPanel.checked[7] = false;

        if(soundEnabled) menuPanel.checked[8] = true;
        else  menuPanel.checked[8] = false;

        if(animateWalk) menuPanel.checked[9] = true;
        else  menuPanel.checked[9] = false;
      }

      // Total height is the rows plus 5 px; 16 rows of 48 px give 773.
      int totalHeight = itemHeight * menuPanel.labels.length + 5;

      int width = 100;

      Paint paint = paintBelow1;

      for(int i = 0; i < menuPanel.labels.length; i++) {
        float wd = paint.measureText(menuPanel.labels[i]);

        // Width fits the widest label plus two line heights and is at least 100.
        int wi = ((int)wd)+ChatLayout.lineHeight*2;

        if(width < wi) width = wi;
      }

      // Centred on preferredX, but pinned to the right screen edge when fullScreenSetting is on.
      int positionX = (preferredX - width/2);
      if(fullScreenSetting)
        positionX = screenWidth-width;

      // The menu opens upwards, its bottom at preferredY, unless preferBelow puts its top there.
      int positionY = (preferredY - totalHeight);
      if(preferBelow)
        positionY = preferredY;

      // If the top would pass the header, the menu is cut to the room between the header and
      // preferredY; with header 40 and preferredY 400 it becomes 359 px tall starting at 41.
      if(positionY < TT365.headerHeight+1) {
        totalHeight = preferredY-TT365.headerHeight-1;
        positionY = TT365.headerHeight+1;
      }

      // Vertical band for placePopup: below the point down to dividerY, or from under the header
      // down to the point.
      int clipTop = ((preferBelow) ? preferredY : TT365.headerHeight+1);

      int clipBottom = ((preferBelow) ? dividerY : preferredY);

      placePopup(menuPanel, positionX, positionY, width, totalHeight, clipTop, clipBottom);

      // dragging marks the menu as open; drawing, touch routing and isBusy test it.
      menuPanel.dragging = true;
    }catch(Throwable e) {
      Log.i("KKK","ex1="+e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Draws a triangle with sizePaint, using its current style. Direction 1 has its base at cy and
   * tip below, 4 its tip at cy and base below, 2 its base at x cx and tip to the right, 3 its tip
   * at cx and base to the right. For 1 and 4 width is the base and height the depth; for 2 and 3
   * the roles swap. Example: direction 1 at (50, 10) with width 8 and height 6 spans the base (46,
   * 10) to (54, 10) with the tip at (50, 15).
   */
  private static void drawArrow(Canvas canvas, int cx, int cy, int width, int height, ArgbColor color, int dir) {
    Paint p = sizePaint;

    p.setColor(color.getArgb());

    Path path = new Path();

    if(dir == 1) {   // pointing down
      path.moveTo(cx, cy + height-1);
      path.lineTo(cx - width/2, cy);
      path.lineTo(cx + width/2, cy);
      path.lineTo(cx, cy + height-1);
      canvas.drawPath(path, p);
    }
    else if(dir == 2) {   // pointing right
      path.moveTo(cx + width-1, cy);
      path.lineTo(cx, cy - height/2);
      path.lineTo(cx, cy + height/2);
      path.lineTo(cx + width-1, cy);
      canvas.drawPath(path, p);
    }
    else if(dir == 3) {   // pointing left
      path.moveTo(cx, cy);
      path.lineTo(cx + width-1, cy - height/2);
      path.lineTo(cx + width-1, cy + height/2);
      path.lineTo(cx, cy);
      canvas.drawPath(path, p);
    }
    else if(dir == 4) {   // pointing up
      path.moveTo(cx, cy);
      path.lineTo(cx - width/2, cy + height-1);
      path.lineTo(cx + width/2, cy + height-1);
      path.lineTo(cx, cy);
      canvas.drawPath(path, p);
    }
  }

  /**
   * Fits a popup into the screen width and the band minY..maxY, moving it before shrinking it, and
   * sets its bounds. Example: screenWidth 480, x 400 and width 120 give x 360; with the band
   * 50..700, y 650 and height 100 give y 600.
   */
  private static void placePopup(ScrollableList menu, int x, int y, int width, int height, int minY, int maxY) {
    if(x + width > screenWidth)
      x = screenWidth-width;

    if(x < 0)
      x = 0;

    // After the two moves above, only a popup wider than the screen can still overflow; it then
    // takes the full width.
    if(x + width > screenWidth)
      width = screenWidth;

    if(height > maxY - minY)
      height = maxY - minY;

    if(y < minY)
      y = minY;

    // Moving up to keep the bottom inside can push the top above minY, which the next check
    // undoes.
    if(y + height > maxY)
      y = maxY - height;

    if(y < minY)
      y = minY;

    menu.setBounds(x, y, width, height);
  }

  // Checks the eight directions from (x, y) for opponent pieces closed off by one of the
  // player's own; stores the distance to that piece per direction.
  private boolean checkLine(int color, int x, int y) {
    // Example: color 0 at (2, 3) with side-1 discs at (3, 3) and (4, 3) and a side-0 disc at (5,
    // 3) sets lineCounts[0] to 3, so applyMove turns (3, 3) and (4, 3).
    boolean found = true;
    int jValue = 2;

    for(int i = 0; i < 8; i++)
      lineCounts[i] = 0;

    found = false;

    // Direction 0, +x. The neighbour must hold an opponent disc (value 2 - color), the walk stops
    // at the first empty square, and an own disc (color + 1) closes the line. x <= 5 leaves room
    // for a closing disc at x + 2 or beyond.
    if(x <= 5 && board[x+1][y] == (2-color)) {
      for(int i = x+2; i < 8; i++) {
        if(board[i][y] == 0) break;

        if(board[i][y] == (color+1)) {
          lineCounts[0] = i-x;
          found = true;
          break;
        }
      }
    }

    // Direction 1, +x +y. i counts steps from the tested square, so the stored distance is i
    // itself; the walk stops at the board edge.
    if(x <= 5 && y <= 5 && board[x+1][y+1] == (2-color)) {
      for(int i = 2; i < 8; i++) {
        int nx = x+i;
        int ny = y+i;

        if(nx > 7 || ny > 7) break;

        if(board[nx][ny] == 0) break;

        if(board[nx][ny] == (color+1)) {
          lineCounts[1] = i;
          found = true;
          break;
        }
      }
    }

    // Direction 2, +y.
    if(y <= 5 && board[x][y+1] == (2-color)) {
      for(int i = y+2; i < 8; i++) {
        if(board[x][i] == 0) break;

        if(board[x][i] == (color+1)) {
          lineCounts[2] = i-y;
          found = true;
          break;
        }
      }
    }

    // Direction 3, -x +y; x >= 2 and y <= 5 leave room for a closing disc two steps away.
    if(x >= 2 && y <= 5 && board[x-1][y+1] == (2-color)) {
      for(int i = 2; i < 8; i++) {
        int nx = x-i;
        int ny = y+i;

        if(nx < 0 || ny > 7) break;

        if(board[nx][ny] == 0) break;

        if(board[nx][ny] == (color+1)) {
          lineCounts[3] = i;
          found = true;
          break;
        }
      }
    }

    // Direction 4, -x; the distance is measured backwards as x - i.
    if(x >= 2 && board[x-1][y] == (2-color)) {
      for(int i = x-2; i >= 0; i--) {
        if(board[i][y] == 0) break;

        if(board[i][y] == (color+1)) {
          lineCounts[4] = x-i;
          found = true;
          break;
        }
      }
    }

    // Direction 5, -x -y.
    if(x >= 2 && y >= 2 && board[x-1][y-1] == (2-color)) {
      for(int i = 2; i < 8; i++) {
        int nx = x-i;
        int ny = y-i;

        if(nx < 0 || ny < 0) break;

        if(board[nx][ny] == 0) break;

        if(board[nx][ny] == (color+1)) {
          lineCounts[5] = i;
          found = true;
          break;
        }
      }
    }

    // Direction 6, -y.
    if(y >= 2 && board[x][y-1] == (2-color)) {
      for(int i = y-2; i >= 0; i--) {
        if(board[x][i] == 0) break;

        if(board[x][i] == (color+1)) {
          lineCounts[6] = y-i;
          found = true;
          break;
        }
      }
    }

    // Direction 7, +x -y.
    if(x <= 5 && y >= 2 && board[x+1][y-1] == (2-color)) {
      for(int i = jValue; i < 8; i++) {
        int nx = x+i;
        int ny = y-i;

        if(nx > 7 || ny < 0) break;

        if(board[nx][ny] == 0) break;

        if(board[nx][ny] == (color+1)) {
          lineCounts[7] = i;
          found = true;
          break;
        }
      }
    }

    return found;
  }

  /**
   * Restores what logBackgroundColors saved. A value starting with a newline carries only the four
   * text colours. Any other value names a picture whose theme record gives mode, value and
   * colours; a name found in TT365.themeNames becomes bgChoice, any other becomes the custom
   * backgroundName. Parse errors are swallowed and leave whatever was set so far.
   */
  private void loadColorScheme() {
    try {
      int idx = -1;

      String schemeName = ThemeStore.readBackground("hbq");

      if(schemeName != null) {
        // Each colour needs a newline after it; with "\n10\n20\n30\n" the first three colours
        // become 10, 20 and 30 and textColor4 keeps its default.
        if(schemeName.startsWith("\n")) {
          int i1 = schemeName.indexOf('\n', 1);
          if(i1 != -1) {
            int numa = Integer.parseInt(schemeName.substring(1, i1));
            textColor1 = new ArgbColor(numa, false);

            int i2 = schemeName.indexOf('\n', i1+1);
            if(i2 != -1) {
              int numb = Integer.parseInt(schemeName.substring(i1+1, i2));
              textColor2 = new ArgbColor(numb, false);

              int i3 = schemeName.indexOf('\n', i2+1);
              if(i3 != -1) {
                int numc = Integer.parseInt(schemeName.substring(i2+1, i3));
                textColor3 = new ArgbColor(numc, false);

                int i4 = schemeName.indexOf('\n', i3+1);
                if(i4 != -1) {
                  int numd = Integer.parseInt(schemeName.substring(i3+1, i4));
                  textColor4 = new ArgbColor(numd, false);
                }
              }
            }
          }
        }
        else {
          int[] values = ThemeStore.readTheme("hbq", schemeName);

          // Six values are needed: mode, value, then the four text colours.
          if(values != null && values.length > 5) {
            backgroundMode = values[0];
            backgroundValue = values[1];

            textColor1 = new ArgbColor(values[2], false);
            textColor2 = new ArgbColor(values[3], false);
            textColor3 = new ArgbColor(values[4], false);
            textColor4 = new ArgbColor(values[5], false);

            // A value of 0 or less means no adjustment, whatever the stored mode.
            if(backgroundValue <= 0)
              backgroundMode = 0;

            // During construction actionButton is still null here, so only the fields above are
            // set.
            if(backgroundMode == 1 && actionButton != null) {
              actionButton.selectedIndex = 1;
              actionButton.brightness = backgroundValue;
            }
            else if(backgroundMode == -1 && actionButton != null) {
              actionButton.selectedIndex = 2;
              actionButton.contrast = backgroundValue;
            }

            for(int i = 0; i < TT365.themeNames.length; i++) {
              if(schemeName.equals(TT365.themeNames[i])) {
                idx = i;
                break;
              }
            }

            if(idx == -1)
              backgroundName = schemeName;
            else
              bgChoice = idx;
          }
        }
      }
    }catch(Throwable e) {}
  }

  /**
   * Loads the piece image named in hbq/stores/qiziset.tt, written by loadPieceSet: byte 0 is 1 for
   * a bundled asset and anything else for a file in hbq/qizis, followed by a length-prefixed UTF-8
   * name. Files under 4 or over 1023 bytes are ignored. Every path that ends without a bitmap
   * falls back to the asset hbq/iimages/qz1.png; null is returned only when probing the folders
   * throws.
   */
  private static BitmapHolder loadPieceSkin() {
    File file1;

    int mode = 1;

    FileInputStream fis = null;
    byte[] bytes;

    String filename = null;

    File qfile;

    try {
      qfile = new File(TT365.dataDir, "hbq");

      if(qfile.exists()) {
        File qfile2 = new File(qfile,"stores");

        if(qfile2.exists()) {
          File qfile3 = new File(qfile2, "qiziset.tt");

          if(qfile3.exists()) {
            file1 = qfile3;
          }
          else
            file1 = null;
        }
        else
          file1 = null;
      }
      else
        file1 = null;

      if(file1 != null) {
        int flen = (int)file1.length();
        if(flen > 3 && flen < 1024) {
          try {
            fis = new FileInputStream(file1);

            bytes = new byte[flen];

            fis.read(bytes);

            mode = bytes[0];

            filename = ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
          }catch(Throwable e) {}
          FileUtil.syncAndClose(fis);
        }
      }

      // A file mode with a name under 4 characters cannot be used, so the bundled default is taken
      // instead.
      if(mode != 1) {
        if(filename == null || filename.length() < 4) {
          filename = null;
          mode = 1;
        }
      }
    }catch(Throwable e1) {
      e1.printStackTrace();
      return null;
    }

    BitmapHolder bmHolder1;

    try {
      bmHolder1 = null;

      if(mode != 1) {
        File file2 = new File(qfile, "qizis");
        File file3 = new File(file2, filename);
        bmHolder1 = new BitmapHolder();
        BitmapHolder.loadFromFile(bmHolder1, file3, 1);
      }

      // Mode 1 loads the stored name as an asset path, or the default asset when no name was
      // stored.
      if(mode == 1 || bmHolder1 == null) {
        if(filename == null)
          filename = "hbq/iimages/qz1.png";

        bmHolder1 = new BitmapHolder();

        BitmapHolder.loadFromAssets(bmHolder1, TT365.mainView.getResources().getAssets(), filename, 1);
      }
    }catch(Throwable ex1) {
      bmHolder1 = null;
    }

    try {
      // Last fallback, also covering a file that exists but does not decode.
      if(bmHolder1 == null || bmHolder1.bitmap == null) {
        bmHolder1 = new BitmapHolder();
        BitmapHolder.loadFromAssets(bmHolder1, TT365.mainView.getResources().getAssets(), "hbq/iimages/qz1.png", 1);
      }
    }catch(Throwable ex1) {
      ex1.printStackTrace();
    }

    return bmHolder1;
  }

  /**
   * Loads the board background image named in hbq/stores/qpset.tt, the same way loadPieceSkin
   * does: byte 0 is 1 for an asset and anything else for a file in hbq/boards, then a
   * length-prefixed UTF-8 name, as written by loadSettings(ImageInfo, ArgbColor). Every failure
   * ends at the asset images/bbg2.gif; null only when probing the folders throws.
   */
  private static BitmapHolder loadBoardSkin() {
    File file1;

    int mode = 1;

    FileInputStream fis = null;
    byte[] bytes;

    String filename = null;

    File qfile;

    try {
      qfile = new File(TT365.dataDir, "hbq");

      if(qfile.exists()) {
        File qfile2 = new File(qfile,"stores");

        if(qfile2.exists()) {
          File qfile3 = new File(qfile2, "qpset.tt");

          if(qfile3.exists())
            file1 = qfile3;
          else
            file1 = null;
        }
        else
          file1 = null;
      }
      else
        file1 = null;

      if(file1 != null) {
        int flen = (int)file1.length();
        if(flen > 3 && flen < 1024) {
          try {
            fis = new FileInputStream(file1);

            bytes = new byte[flen];

            fis.read(bytes);

            mode = bytes[0];

            filename = ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
          }catch(Throwable e) {
            e.printStackTrace();
          }
          FileUtil.syncAndClose(fis);
        }
      }

      // A file mode with a name under 4 characters falls back to the bundled default.
      if(mode != 1) {
        if(filename == null || filename.length() < 4) {
          filename = null;
          mode = 1;
        }
      }
    }catch(Throwable e1) {
      e1.printStackTrace();
      return null;
    }

    BitmapHolder bmHolder1;

    try {
      bmHolder1 = null;

      if(mode != 1) {
        File file2 = new File(qfile, "boards");
        File file3 = new File(file2, filename);
        bmHolder1 = new BitmapHolder();
        BitmapHolder.loadFromFile(bmHolder1, file3, 1);
      }

      if(mode == 1 || bmHolder1 == null) {
        if(filename == null)
          filename = "images/bbg2.gif";

        bmHolder1 = new BitmapHolder();

        BitmapHolder.loadFromAssets(bmHolder1, TT365.mainView.getResources().getAssets(), filename, 1);
      }
    }catch(Throwable ex1) {
      bmHolder1 = null;
    }

    try {
      // Last fallback, also for a file that exists but does not decode.
      if(bmHolder1 == null || bmHolder1.bitmap == null) {
        bmHolder1 = new BitmapHolder();
        BitmapHolder.loadFromAssets(bmHolder1, TT365.mainView.getResources().getAssets(), "images/bbg2.gif", 1);
      }
    }catch(Throwable ex1) {
      ex1.printStackTrace();
    }

    return bmHolder1;
  }

  /**
   * Rewrites hbq/stores/ints.tt, creating the folders as needed, with the bytes the constructor
   * reads back; the old file is deleted first. Errors are swallowed.
   */
  private void saveSettings() {
    try {
      File file2 = new File(TT365.dataDir,"hbq");

      if(!file2.exists())
        file2.mkdir();

      File file3 = new File(file2,"stores");

      if(!file3.exists())
        file3.mkdir();

      File file1 = new File(file3, "ints.tt");

      if(file1.exists())
        file1.delete();

      file1.createNewFile();

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file1);
        // Seven bytes, one more than the constructor's minimum of six, so avatarAnimation is
        // included.
        byte[] bts = new byte[7];

        if(keepBoard)
          bts[0] = (byte) 1;
        else
          bts[0] = (byte) 0;

        if(saveLocal)
          bts[1] = (byte) 1;
        else
          bts[1] = (byte) 0;

        byte[] colorBytes = ByteCodec.encodeInt(bgColor.getArgb());
        System.arraycopy(colorBytes, 0, bts, 2, 4);

        bts[6] = avatarAnimation;

        fos.write(bts);
        fos.flush();
      }catch(Throwable ex2) {
      }
      FileUtil.syncAndClose(fos);
    }catch(Throwable ex1) {
    }
  }

	/**
	 * Computes the rectangles of the board, the chat area and, with fullScreenSetting, the two
	 * bars, the menu strip and the player table, then sizes the chat widgets, which are created on
	 * the first run. It runs only while boardDirty is set and clears it. In the plain layout the
	 * board ends at dividerY while the chat area starts at two thirds of dividerY, so the two
	 * overlap; the chat area is drawn over the board only in the chat view.
	 */
	private void layoutBoard() {
		if (this.boardDirty) {
			this.boardDirty = false;
			if (this.chatHistory == null) {
				this.chatHistory = new ChatInputEditor(0, this, 0);
				this.chatInputBox = new ChatInputEditor(1, this, 0);
				this.boardLayout = new InputToolbar(this, 0);
			}
			if (this.fullScreenSetting) {
				this.boardRect.left = 0;
				this.boardRect.top = TT365.chatDividerY;
				// Stacked: the board takes the top three quarters, the horizontal bar colorMenu
				// follows, then the chat area on the left three fifths, the vertical bar
				// colorTitle, and the player table above the menu strip on the right.
				if (ChatLayout.screenWidth < ChatLayout.screenHeight) {
					this.blackToMove = true;
					this.boardRect.width = ChatLayout.screenWidth;
					this.boardRect.height = (ChatLayout.screenHeight * 3 / 4);
					this.colorMenu.left = 0;
					this.colorMenu.top = (this.boardRect.top + this.boardRect.height);
					this.colorMenu.width = ChatLayout.screenWidth;
					this.colorMenu.height = TT365.getColumnCount();
					this.bottomPanel.left = 0;
					this.bottomPanel.width = (ChatLayout.screenWidth * 3 / 5);
					this.bottomPanel.top = (this.colorMenu.top + this.colorMenu.height);
					this.bottomPanel.height = (ChatLayout.screenHeight - this.bottomPanel.top);
					this.colorTitle.left = (this.bottomPanel.left + this.bottomPanel.width);
					this.colorTitle.width = TT365.getColumnCount();
					this.colorTitle.top = (this.colorMenu.top + this.colorMenu.height);
					this.colorTitle.height = (ChatLayout.screenHeight - this.colorTitle.top);
					this.colorHighlight.left = (this.colorTitle.left + this.colorTitle.width);
					this.colorHighlight.top = this.colorTitle.top;
					this.colorHighlight.width = (ChatLayout.screenWidth - this.colorHighlight.left);

					this.boardRect2.width = this.colorHighlight.width;
					this.boardRect2.left = this.colorHighlight.left;
					// Under 500 px of screen height the menu strip is 1.5 line heights tall (30 px
					// for lineHeight 20); otherwise it spans from dividerY to the bottom.
					if (ChatLayout.screenHeight < 500) {
						this.boardRect2.height = (ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
					} else {
						this.boardRect2.height = (ChatLayout.screenHeight - ChatLayout.dividerY);
					}
					this.boardRect2.top = (ChatLayout.screenHeight - this.boardRect2.height);
					this.colorHighlight.height = (this.boardRect2.top - this.colorHighlight.top);
				} else {
					this.blackToMove = false;
					this.boardRect.width = (ChatLayout.screenWidth * 3 / 4);
					this.boardRect.height = (ChatLayout.screenHeight - this.boardRect.top);
					this.colorMenu.left = (this.boardRect.left + this.boardRect.width);
					this.colorMenu.top = TT365.chatDividerY;
					this.colorMenu.width = TT365.getColumnCount();
					this.colorMenu.height = (ChatLayout.screenHeight - this.colorMenu.top);
					this.boardRect2.left = (this.colorMenu.left + this.colorMenu.width);
					this.boardRect2.width = (ChatLayout.screenWidth - this.boardRect2.left);
					this.boardRect2.top = this.colorMenu.top;
					if (ChatLayout.screenHeight < 500) {
						this.boardRect2.height = (ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
					} else {
						this.boardRect2.height = (ChatLayout.screenHeight - ChatLayout.dividerY);
					}
					this.colorHighlight.left = this.boardRect2.left;
					this.colorHighlight.width = this.boardRect2.width;
					this.colorHighlight.top = (this.boardRect2.top + this.boardRect2.height);
					this.colorHighlight.height = (ChatLayout.screenHeight / 3);

					this.colorTitle.left = this.colorHighlight.left;
					this.colorTitle.width = this.colorHighlight.width;
					this.colorTitle.top = (this.colorHighlight.top + this.colorHighlight.height);
					this.colorTitle.height = TT365.getColumnCount();

					this.bottomPanel.left = this.colorTitle.left;
					this.bottomPanel.width = this.colorTitle.width;
					this.bottomPanel.top = (this.colorTitle.top + this.colorTitle.height);
					this.bottomPanel.height = (ChatLayout.screenHeight - this.bottomPanel.top);
				}
			} else {
				// Plain layout: the board spans the width down to dividerY, the chat area the
				// width from two thirds of dividerY to the bottom.
				this.boardRect.left = 0;
				this.boardRect.top = TT365.chatDividerY;
				this.boardRect.width = ChatLayout.screenWidth;
				this.boardRect.height = (ChatLayout.dividerY - this.boardRect.top);
				this.bottomPanel.left = 0;
				this.bottomPanel.width = ChatLayout.screenWidth;
				this.bottomPanel.top = (ChatLayout.dividerY * 2 / 3);
				this.bottomPanel.height = (ChatLayout.screenHeight - this.bottomPanel.top);
			}

			// m is the toolbar height: lineHeight 20 gives 20 + 5 + 4 = 29.
			int n = this.bottomPanel.top;
			int m = ChatLayout.lineHeight + ChatLayout.lineHeight / 4 + 4;
			this.boardTitle.left = this.bottomPanel.left;
			this.boardTitle.width = this.bottomPanel.width;
			this.boardTitle.height = TT365.getColumnCount();
			// chatInputBox gets a third of what is left after the toolbar and title, clamped to one to
			// two line heights, and chatHistory takes the rest. With height 300, m 29 and title 40:
			// 231 / 3 = 77, clamped to 40, so chatHistory gets 191.
			int i = (this.bottomPanel.height - m - this.boardTitle.height) / 3;
			if (i < ChatLayout.lineHeight) {
				i = ChatLayout.lineHeight;
			} else if (i > ChatLayout.lineHeight * 2) {
				i = ChatLayout.lineHeight * 2;
			}
			int j = this.bottomPanel.height - m - this.boardTitle.height - i;
			// Top to bottom the order is chatHistory, boardTitle, toolbar, chatInputBox; n tracks the
			// running top.
			this.chatHistory.setBounds(this.bottomPanel.left, n,
					this.bottomPanel.width, j);
			n += j;
			this.boardTitle.top = n;
			n += this.boardTitle.height;
			this.boardLayout.setBounds(this.bottomPanel.left, n,
					this.bottomPanel.width, m);
			n += m;
			this.chatInputBox.setBounds(this.bottomPanel.left, n,
					this.bottomPanel.width, i);
			// Only a playing table shows the player list, so viewers skip its column setup.
			if (!this.aiMode) {
				if (this.playerTable != null) {
					this.playerTable.paintIndex = ChatLayout.lowIndex3;
					this.playerTable.textPaintIndex = ChatLayout.lowIndex4;
					this.playerTable.headerHeight = (ChatLayout.lineHeights[this.playerTable.paintIndex] + 4);
					// Columns share colorHighlight's width less 2 in the ratio 3:5:3:4, and the
					// rounding loss goes to the name column. Width 302 gives 300 split as 60, 100,
					// 60 and 80.
					int[] weights = { 3, 5, 3, 4 };
					int i3 = 0;
					for (int w = 0; w < weights.length; w++) {
						i3 += weights[w];
					}

					int[] arrayOfInt = new int[4];
					int i6 = this.colorHighlight.width - 2;
					int i5 = 0;
					for (int i4 = 0; i4 < arrayOfInt.length; i4++) {
						arrayOfInt[i4] = (weights[i4] * i6 / i3);
						i5 += arrayOfInt[i4];
					}
					if (i5 < i6)
						arrayOfInt[1] += (i6 - i5);
					// Minimum widths are measured with two and three CJK characters plus 7 px, and
					// may push the total past the table width.
					Paint localPaint = ChatLayout.paints[this.playerTable.paintIndex];
					int i7 = (int) localPaint.measureText("我我") + 1;
					int i8 = (int) localPaint.measureText("我我我") + 1;
					// wide columns must hold three characters, the others two
					for (int i4 = 0; i4 < weights.length; i4++) {
						if (weights[i4] > 3) {
							if (arrayOfInt[i4] < i8 + 7)
								arrayOfInt[i4] = i8 + 7;
						} else if (arrayOfInt[i4] < i7 + 7) {
							arrayOfInt[i4] = i7 + 7;
						}
					}
					this.playerTable.columnWidths = new IntArraySum(arrayOfInt);
					// The table keeps a reference to colorHighlight itself, so onRelease moves the
					// table by changing that frame.
					this.playerTable.bounds = this.colorHighlight;
				}
			}
		}
	}

	/**
	 * Sizes the board square inside boardRect and decides where clocks, names and avatars go. It
	 * runs only while frameDirty is set and clears it. cellSize is a tenth of the smaller side of
	 * boardRect, at least 15; the square is eight cells plus two margins of three quarters of a
	 * cell and is centred. Example: boardRect 480 by 400 gives cellSize 40, margin 30 and a 380 px
	 * square at x offset 50 and y offset 10.
	 */
	private void layoutClock() {
		if (this.frameDirty) {
			this.frameDirty = false;
			layoutHints();
			if (this.boardRect.width > 320) {
				cellSize2 = 17;
			} else if (this.boardRect.width > 240) {
				cellSize2 = 15;
			} else if (this.boardRect.width > 170) {
				cellSize2 = 11;
			} else {
				cellSize2 = 9;
			}
			// The clock boxes start sized for "60:60:60", wider than any normal clock text;
			// drawBoard2 later resizes them to the text drawn.
			this.colorBlack.width = ((int) ChatLayout.paintBelow1.measureText("60:60:60") + 2);

			this.colorBlack.height = (ChatLayout.ascentBelow1 + 2);
			this.colorWhite.width = this.colorBlack.width;
			this.colorWhite.height = this.colorBlack.height;
			cellSize = (this.boardRect.height / 10);
			int i = this.boardRect.width / 10;
			if (cellSize > i) {
				cellSize = i;
			}
			if (cellSize < 15) {
				cellSize = 15;
			}
			margin = (cellSize * 3 / 4);
			moveCount = (cellSize * 8 + margin * 2);
			clockHeight = moveCount;
			boardX = (this.boardRect.left + (this.boardRect.width - moveCount) / 2);
			boardY = (this.boardRect.top + (this.boardRect.height - clockHeight) / 2);
			if (this.playerTable != null) {
				this.playerTable.scrollX = 0;
				this.playerTable.scrollY = 0;
			}
			// Panels are laid out only at sizeLevel 3 or above; below it nothing here changes and
			// layoutMode keeps its last value, 0 at first. The viewer's buttons at the end are
			// placed inside this check too.
			if (ChatLayout.sizeLevel >= 3) {
				this.layoutMode = 0;
				this.iconMode = 0;
				this.minLevel = 5;
				this.frameRate = 60;
				// m is the free space above the board. If one line of text fits there, players go
				// into rows (mode 1); otherwise, if the clock fits right of the board, into a
				// right column (mode 2), and the board moves left until the column is as wide as
				// the widest of "比分：10", both names and the clock.
				int m = this.boardY - this.boardRect.top;
				if (m >= ChatLayout.lineHeightBelow1) {
					this.layoutMode = 1;
				} else if (this.boardRect.width - moveCount >= this.colorBlack.width) {
					this.layoutMode = 2;
					Paint localPaint = ChatLayout.paintBelow1;
					int n = (int) localPaint.measureText("比分：10") + 2;
					for (int i1 = 0; i1 < 2; i1++) {
						int i2 = (int) localPaint
								.measureText(this.players[i1].title) + 2;
						if (n < i2) {
							n = i2;
						}
					}
					if (n < this.colorBlack.width) {
						n = this.colorBlack.width;
					}
					// Shifts the board one pixel left per step until the right column has n pixels
					// or the board reaches x 0.
					for (; (this.boardX > 0)
							&& (this.boardRect.left + this.boardRect.width
									- this.boardX - moveCount < n); this.boardX -= 1) {
					}
				}
				// Second try with the threshold lineHeights[2]: rows if that much fits above, else
				// the right column, with boardX set to 0 when the right gap holds two such lines.
				if (this.layoutMode == 0) {
					if (m >= ChatLayout.lineHeights[2]) {
						this.layoutMode = 1;
					} else {
						this.layoutMode = 2;
						if (this.boardRect.width - moveCount >= ChatLayout.lineHeights[2] * 2) {
							this.boardX = 0;
						}
					}
				}
				if (this.layoutMode != 0) {
					int i3;
					// Right column: avatars go in it (iconMode 2) at the column width less 10, at
					// most 150; a 120 px column gives 110.
					if (this.layoutMode == 2) {
						this.iconMode = 2;
						i3 = this.boardRect.left + this.boardRect.width - this.boardX
								- moveCount;
						if (i3 >= 160) {
							this.frameRate = 150;
						} else {
							this.frameRate = (i3 - 10);
						}
					} else {
						// Rows: when the space above is smaller than the side gap and under 110,
						// avatars go left of the board (iconMode 3) and the board moves right
						// until the left gap holds an avatar plus 10; otherwise avatars sit in the
						// rows (iconMode 1), sized to the row height less 10.
						i3 = this.boardRect.width - moveCount;
						if ((m < i3) && (m < 110)) {
							this.iconMode = 3;
							if (i3 >= 160) {
								this.frameRate = 150;
							} else {
								this.frameRate = (i3 - 5 - 10);
							}
							for (; (this.boardX - this.boardRect.left < this.frameRate + 10)
									&& (this.boardX + moveCount + 5 < this.boardRect.left
											+ this.boardRect.width); this.boardX += 1) {
							}
						} else {
							this.iconMode = 1;
							if (m >= 160) {
								this.frameRate = 150;
							} else {
								this.frameRate = (m - 10);
							}
						}
					}
					// Rows pick their fonts to fit the row height less 8 and less 4; the right
					// column picks one to fit the clock text or "360:60" in the column less 10.
					if (this.layoutMode == 1) {
						this.minLevel = ChatLayout.fitLineHeightIndex(m - 8, 1);
						this.fontIndex = ChatLayout.fitLineHeightIndex(this.boardY
								- this.boardRect.top - 4, 1);
					} else {
						i3 = this.boardRect.left + this.boardRect.width - this.boardX
								- moveCount;
						if (this.colorBlack.width <= i3)
							this.minLevel = ChatLayout.indexBelow1;
						else {
							this.minLevel = ChatLayout.fitTextIndex("360:60", i3 - 10, 1);
						}
						this.fontIndex = this.minLevel;
					}
					// Font indexes are capped by the screen's size class: 1024 px or more allows
					// indexBelow4, 800 indexBelow3, 600 indexBelow2, otherwise indexBelow1.
					int i2;
					if ((ChatLayout.screenWidth >= 1024)
							|| (ChatLayout.screenHeight >= 1024)) {
						i2 = ChatLayout.indexBelow4;
					} else if ((ChatLayout.screenWidth >= 800) || (ChatLayout.screenHeight >= 800))
						i2 = ChatLayout.indexBelow3;
					else if ((ChatLayout.screenWidth >= 600) || (ChatLayout.screenHeight >= 600))
						i2 = ChatLayout.indexBelow2;
					else {
						i2 = ChatLayout.indexBelow1;
					}
					if (i2 < this.minLevel) {
						this.minLevel = i2;
					}
				}
				// Viewer buttons: five of 2.25 line heights wide in the strip below dividerY, 8 px
				// shorter than it and centred, with gaps of at most a quarter line height.
				// lineHeight 20 gives 45 px buttons and gaps of 5.
				if (this.aiMode) {
					int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;
					int buttonHeight = ChatLayout.screenHeight - ChatLayout.dividerY - 8;
					int gap = (ChatLayout.screenWidth - buttonWidth * 5) / 4;
					if (gap > ChatLayout.lineHeight / 4) {
						gap = ChatLayout.lineHeight / 4;
					}

					int buttonY = ChatLayout.dividerY;
					buttonY += (ChatLayout.screenHeight - ChatLayout.dividerY - buttonHeight) / 2;
					int buttonX = 0;
					for (int i7 = 0; i7 < this.emotes.length - 1; i7++) {
						this.emotes[i7].setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
						buttonX += buttonWidth + gap;
					}
					// the last button is aligned to the right edge
					int lastX = ChatLayout.screenWidth - buttonWidth;
					this.emotes[this.emotes.length - 1].setBounds(lastX, buttonY, buttonWidth, buttonHeight);
				}
			}
		}
	}

	/**
	 * Clears the board and restores the default clocks (first period 180000 ms and 10 moves,
	 * countdown 120000 ms and 5 moves) and the per-game counters; on a playing table it also puts
	 * the menu item on top and empties the player list. Unlike resetGame(boolean) it places no
	 * discs and does not start the clock.
	 */
	private void resetGame() {
		synchronized (this) {
			layoutTopBox();
			this.flipStartRow[0] = 180000;
			this.flipStartCol[0] = 10;

			this.flipStartRow[1] = (120000);
			this.flipStartCol[1] = 5;

			resetLimits();
			// animCol and animRow take the first-period defaults for both sides; scores restart
			// from 0.
			for (int i = 0; i < 2; i++) {
				this.animCol[i] = this.flipStartCol[0];
				this.animStep[i] = (0);
				this.animRow[i] = this.flipStartRow[0];
				this.scores[i] = ((short) 0);
			}
			this.paused = false;
			this.flags2 = new boolean[2];
			this.paused2 = false;

			this.activeSide = -1;
			this.hoverPiece = -1;
			this.finished = false;
			this.autoMark = false;
			this.difficulty = 0;
			this.extraCount = 0;
			this.flipCountY = 0;
			this.countdownActive = false;

			this.musicOn = false;
			this.animFrom = new int[2];
			this.animTo = new int[2];

			this.elapsedMillis = 0;
			// startTime is reset so the first think time is measured from here.
			this.startTime = System.currentTimeMillis();
			this.endFlag = false;
			this.quitFlag = false;
			this.leaving = false;
		}
		if (aiMode) {
			return;
		}
		setTopItem(this.menuBar);
		if (this.playerTable != null) {
			if (this.playerTable.listData != null) {
				this.playerTable.listData.clear();
			}
			this.playerTable.scrollX = 0;
			this.playerTable.scrollY = 0;
		}
	}

	/**
	 * Redraws only the chat area by locking just bottomPanel's rectangle of the surface, then lets
	 * any open edit or paste menu redraw itself. It does nothing unless isReady holds and no
	 * full-screen screen is open.
	 */
	public final void drawFrame() {
		if (!isReady()) {
			return;
		}
		if (hasAnyDialog()) {
			return;
		}
		Canvas localCanvas = null;
		boolean bool = false;
		try {
			int left = this.bottomPanel.left;
			int top = this.bottomPanel.top;
			int right = left + this.bottomPanel.width;
			int bottom = top + this.bottomPanel.height;
			localCanvas = TT365.mainView.holder.lockCanvas(new Rect(left, top,
					right, bottom));
			if (localCanvas != null) {
				bool = true;
				this.chatHistory.draw(localCanvas);
				// Each child may narrow the clip; the REPLACE restores the full locked rectangle
				// before the next one draws.
				localCanvas.clipRect(left, top, right, bottom,
						Region.Op.REPLACE);
				this.chatInputBox.draw(localCanvas);
				localCanvas.clipRect(left, top, right, bottom,
						Region.Op.REPLACE);
				this.boardLayout.drawContent(localCanvas);
				localCanvas.clipRect(left, top, right, bottom,
						Region.Op.REPLACE);
				TT365View.fillLeftRect(localCanvas, this.boardTitle);

				// During a divider drag the bar's moving outline and arrow are drawn over the
				// widgets.
				if (this.dragMode == 3) {
					localCanvas.clipRect(left, top, right,
							bottom, Region.Op.REPLACE);

					TT365View.fillRightRect(localCanvas,
							this.dragRect);
					if (this.dragIndex != -1) {
						TT365View.drawArrowButton(localCanvas,
								this.dragX, this.dragY, this.dragIndex);
					}
				}
			}
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
		// The canvas is posted only if it was locked, so a failed lock posts nothing.
		if (bool)
			try {
				TT365.mainView.holder.unlockCanvasAndPost(localCanvas);
			} catch (Throwable localThrowable) {
			}
		try {
			if ((this.chatHistory != null) && (this.chatHistory.editMenu != null)
					&& (this.chatHistory.editMenu.dragging))
				this.chatHistory.editMenu.redraw();
			if ((this.chatHistory != null) && (this.chatHistory.pasteMenu != null)
					&& (this.chatHistory.pasteMenu.dragging))
				this.chatHistory.pasteMenu.redraw();
			if ((this.chatInputBox != null) && (this.chatInputBox.editMenu != null)
					&& (this.chatInputBox.editMenu.dragging))
				this.chatInputBox.editMenu.redraw();
			if ((this.chatInputBox != null) && (this.chatInputBox.pasteMenu != null)
					&& (this.chatInputBox.pasteMenu.dragging))
				this.chatInputBox.pasteMenu.redraw();
		} catch (Throwable localThrowable) {
		}
	}

	/**
	 * Default agreed time: 3 minutes and 10 moves, then 2 minutes and 5 moves; initTimers turns
	 * these into 180000 ms and 120000 ms.
	 */
	private void resetLimits() {
		this.configMinutes[0] = 3;
		this.configCounts[0] = 10;
		this.configMinutes[1] = 2;
		this.configCounts[1] = 5;
	}

	/**
	 * Builds gameRecord for this game and creates its empty file in hbq/qipus; writeRecordFile
	 * fills the file later. The name joins the date from gameId, both names with path separators
	 * replaced, and the last six digits of gameId: gameId 98765432 ends the name with "(765432)".
	 * If creating the file fails, '?' becomes 'x', and after a second failure the names are
	 * dropped; only that last attempt may throw.
	 */
	final void saveRecord() throws IOException {
		File localFile1 = new File(TT365.dataDir, "hbq");
		if (!localFile1.exists()) {
			localFile1.mkdir();
		}
		localFile1 = new File(localFile1, "qipus");
		if (!localFile1.exists()) {
			localFile1.mkdir();
		}
		String qipuName = TimeFormat.formatDate(this.gameId);

		this.gameRecord = new GameRecord();

		qipuName = qipuName + fileNamePart(this.players[this.currentPlayer].title) + "-";
		qipuName = qipuName + fileNamePart(this.players[(1 - this.currentPlayer)].title)
				+ "(" + this.gameId % 1000000L + ")";
		this.gameRecord.cacheFile = new File(localFile1, qipuName + ".qp");

		if (!this.gameRecord.cacheFile.exists()) {
			int i = 0;
			try {
				this.gameRecord.cacheFile.createNewFile();
			} catch (Throwable localThrowable) {
				i = 1;
			}

			// fall back to simpler file names when the player names are not valid in a path
			if (i != 0) {
				qipuName = qipuName.replace('?', 'x');
				i = 0;
				try {
					this.gameRecord.cacheFile = new File(localFile1, qipuName
							+ ".qp");
					this.gameRecord.cacheFile.createNewFile();
				} catch (Throwable localThrowable1) {
					i = 1;
				}
				if (i != 0) {
					qipuName = TimeFormat.formatDate(this.gameId);
					qipuName = qipuName + "(" + this.gameId % 1000000L + ")";
					this.gameRecord.cacheFile = new File(localFile1, qipuName
							+ ".qp");
					this.gameRecord.cacheFile.createNewFile();
				}
			}
		}
		// currentPlayer's name comes first in the file name, but the labels keep seat order.
		this.gameRecord.labels[0] = this.players[0].title;
		this.gameRecord.labels[1] = this.players[1].title;

		this.gameRecord.timestamps[0] = this.players[0].timestamp;
		this.gameRecord.timestamps[1] = this.players[1].timestamp;

		this.gameRecord.label = ("于"
				+ TimeFormat.formatDateTime(this.gameId));

		int j = 0;
		synchronized (this) {
			if (this.moveHistory != null)
				j = this.moveHistory.size();
		}
		// data: move count, then per move its kind, the length-prefixed name and the length-prefixed coordinate pairs
		synchronized (this) {
			j = (this.moveHistory != null) ? this.moveHistory.size() : 0;
			byte[] arrayOfByte1;
			// Size pass: 2 bytes for the count, then per move 1 kind byte, 2 length bytes and the
			// name, 2 more length bytes and 2 bytes per turned disc. One move with a 15-byte name
			// and 3 turned discs needs 2 + 3 + 15 + 2 + 6 = 28 bytes.
			int k = 2;
			MoveRecord localMoveRecord;
			for (int m = 0; m < j; m++) {
				localMoveRecord = (MoveRecord) this.moveHistory.get(m);
				k += 3;
				if ((localMoveRecord != null) && (localMoveRecord.name != null))
					k += localMoveRecord.name.length;
				k += 2;
				if ((localMoveRecord != null) && (localMoveRecord.xs != null))
					k += localMoveRecord.xs.length * 2;
			}
			this.gameRecord.data = new byte[k];
			arrayOfByte1 = ByteCodec.encodeShort((short) j);
			System.arraycopy(arrayOfByte1, 0, this.gameRecord.data, 0, 2);
			int n = 2;
			int i1;
			// Write pass, in the same order and sizes as the size pass.
			for (int m = 0; m < j; m++) {
				localMoveRecord = (MoveRecord) this.moveHistory.get(m);
				this.gameRecord.data[n] = localMoveRecord.kind;
				n++;
				byte[] arrayOfByte2;
				if ((localMoveRecord == null) || (localMoveRecord.name == null)) {
					i1 = 0;
				} else
					i1 = localMoveRecord.name.length;
				arrayOfByte2 = ByteCodec.encodeShort((short) i1);
				System.arraycopy(arrayOfByte2, 0, this.gameRecord.data, n, 2);
				n += 2;
				if ((localMoveRecord != null) && (localMoveRecord.name != null)) {
					System
							.arraycopy(localMoveRecord.name, 0,
									this.gameRecord.data, n,
									localMoveRecord.name.length);
					n += localMoveRecord.name.length;
				}
				if ((localMoveRecord == null) || (localMoveRecord.xs == null)) {
					i1 = 0;
				} else
					i1 = localMoveRecord.xs.length;
				arrayOfByte2 = ByteCodec.encodeShort((short) i1);
				System.arraycopy(arrayOfByte2, 0, this.gameRecord.data, n, 2);
				n += 2;
				// Coordinates are interleaved per disc, x then y.
				if ((localMoveRecord != null) && (localMoveRecord.xs != null)) {
					for (i1 = 0; i1 < localMoveRecord.xs.length; i1++) {
						this.gameRecord.data[(n++)] = localMoveRecord.xs[i1];
						this.gameRecord.data[(n++)] = localMoveRecord.ys[i1];
					}
				}
			}
		}
	}

	/**
	 * Makes a name usable in a file name by replacing '/', '\' and the platform separator with
	 * 'x'; a null title becomes the text "null".
	 */
	private static String fileNamePart(String title) {
		return String.valueOf(title).replace('/', 'x').replace('\\', 'x')
				.replace(File.separatorChar, 'x');
	}

	/**
	 * Tells the server, once per change, whether this table accepts chat: type 66 when chatEnabled
	 * is true, 67 when false, with the user id and that same byte as payload. hasSavedChat
	 * remembers what was last sent.
	 */
	private void sendSoundState() {
		if (hasSavedChat != chatEnabled) {
			byte[] temp = ByteCodec.encodeShort(userId);
			byte[] arrayOfByte = new byte[3];
			System.arraycopy(temp, 0, arrayOfByte, 0, 2);
			if (chatEnabled) {
				arrayOfByte[2] = (byte) 66;
				connection.send((byte) 66, arrayOfByte);
			} else {
				arrayOfByte[2] = (byte) 67;
				connection.send((byte) 67, arrayOfByte);
			}
			hasSavedChat = chatEnabled;
		}
	}

	/**
	 * Clears every drag or press flag it finds and reports whether anything changed. Only the
	 * first non-null of fontMenu, fontSizeMenu and dragItem is cleared per call.
	 */
	private boolean clearDirtyFlags() {
		boolean bool = false;
		if ((this.backgroundMenu != null) && (this.backgroundMenu.dragging)) {
			this.backgroundMenu.dragging = false;
			bool = true;
		}
		if ((this.alertDialog != null) && (this.alertDialog.dragging)) {
			this.alertDialog.dragging = false;
			bool = true;
		}
		if ((this.menuPanel != null) && (this.menuPanel.dragging)) {
			this.menuPanel.dragging = false;
			bool = true;
		}
		if ((this.actionButton != null) && (this.actionButton.pressed)) {
			this.actionButton.pressed = false;
			bool = true;
		}
		if ((this.brightMenu != null) && (this.brightMenu.dragging)) {
			this.brightMenu.dragging = false;
			bool = true;
		}
		if (this.fontMenu != null) {
			this.fontMenu = null;
			bool = true;
		} else if (this.fontSizeMenu != null) {
			this.fontSizeMenu = null;
			bool = true;
		} else if (this.dragItem != null) {
			this.dragItem = null;
			bool = true;
		}
		if ((this.chatHistory != null) && (this.chatHistory.editMenu != null)
				&& (this.chatHistory.editMenu.dragging)) {
			this.chatHistory.editMenu.dragging = false;
			bool = true;
		}
		if ((this.chatHistory != null) && (this.chatHistory.pasteMenu != null)
				&& (this.chatHistory.pasteMenu.dragging)) {
			this.chatHistory.pasteMenu.dragging = false;
			bool = true;
		}
		if ((this.chatInputBox != null) && (this.chatInputBox.editMenu != null)
				&& (this.chatInputBox.editMenu.dragging)) {
			this.chatInputBox.editMenu.dragging = false;
			bool = true;
		}
		if ((this.chatInputBox != null) && (this.chatInputBox.pasteMenu != null)
				&& (this.chatInputBox.pasteMenu.dragging)) {
			this.chatInputBox.pasteMenu.dragging = false;
			bool = true;
		}
		return bool;
	}

	/**
	 * Warning sound for a refused tap, skipped after the game is over or with sound off.
	 */
	private void playWarning() {
		if ((!this.gameOver) && (this.soundEnabled)) {
			TT365.recordEvent(R.raw.warn);
		}
	}

  // private methods
  private void drawBoard(Canvas canvas) {
    // Draws the board square: board picture or a tan fill, grid, coordinates, discs, the last-move
    // cross, the blinking turned discs and the 开始 button. It expects layoutClock to have set
    // cellSize, margin, boardX and boardY. Side 1 sees x left to right and y top to bottom; any
    // other side sees both mirrored.
    if (backImage != null)
      TT365.drawTiled(canvas, backImage, boardX, boardY, moveCount, clockHeight, null);
    else {
      sizePaint.setARGB(255, 204, 168, 118);
      canvas.drawRect(boardX, boardY, boardX + moveCount, boardY + clockHeight, sizePaint);
    }
    int xOrig = boardX + margin;//坐标轴
    int yOrig = boardY + margin;
    int width = xOrig + cellSize * 8;
    int height = yOrig + cellSize * 8;
    sizePaint.setColor(bgColor.getArgb());
    // Frame lines one pixel outside the grid on the top and left; the bottom and right ones follow
    // after the grid.
    canvas.drawLine(xOrig - 1, yOrig - 1, width - 1, yOrig - 1, sizePaint);
    canvas.drawLine(xOrig - 1, yOrig - 1, xOrig - 1, height - 1, sizePaint);
    int col, row;
    // Nine lines per axis bound eight cells; xOrig advances one cell per vertical line.
    for (col = 0; col <= 8; col++) {
      canvas.drawLine(xOrig, yOrig, xOrig, height, sizePaint);
      xOrig += cellSize;
    }
    xOrig = boardX + margin;
    for (row = 0; row <= 8; row++) {
      canvas.drawLine(xOrig, yOrig, width, yOrig, sizePaint);
      yOrig += cellSize;
    }
    xOrig = boardX + margin;
    canvas.drawLine(width + 1, height + 1, width + 1, boardY + margin - 1, sizePaint);
    canvas.drawLine(width + 1, height + 1, xOrig - 1, height + 1, sizePaint);
    // The label font is the smaller of two indexes: one where "19" fits in half a margin and one
    // whose ascent fits there.
    int size = fitTextIndex("19", margin / 2, 0);
    int index = fitAscentIndex(margin / 2, 0);
    if (size > index)
      size = index;
    Paint paint = paints[size];
    paint.setARGB(255, 0, 0, 0);
    col = cellSize / 2;
    int offset = (int) paint.measureText("A");
    String[] ss = {"A", "B", "C", "D", "E", "F", "G", "H"};
    int baseLine = boardY + margin + cellSize * 8 + lineHeights[size] + 2;
    int startX = boardX + margin + col;
    // Side 1 gets A to H below the grid, left to right; any other side gets them above it in
    // reverse, so the letter stays over the same column of board.
    if (currentSide == 1)
      for (int i0 = 0; i0 < ss.length; i0++) {
        canvas.drawText(ss[i0], startX - offset / 2, baseLine, paint);
        startX += cellSize;
      }
    else
      for (int i0 = 0; i0 < 8; i0++) {
        canvas.drawText(ss[7 - i0], boardX + margin + i0 * cellSize + (cellSize - offset) / 2, boardY + margin - 7, paint);
      }
    yOrig = boardY;
    row = cellSize / 2 + lineHeights[size] / 2 - 1;
    // Side 1 numbers rows 8 down to 1 on the left, from the top; any other side numbers 1 to 8 on
    // the right.
    if (currentSide == 1)
      for (int i = 8; i > 0; i--) {
        canvas.drawText("" + i, boardX + margin - (int) paint.measureText("" + i) - 6, yOrig + margin + row, paint);
        row += cellSize;
      }
    else
      for (int i = 0; i < 8; i++) {
        canvas.drawText("" + (i + 1), boardX + margin + 8 * cellSize + 6, yOrig + margin + row, paint);
        row += cellSize;
      }
    //draw pieces
    drawPieces(canvas);
    int x, y;
    // Red cross on the last placed disc, with arms of a sixth of a cell, three pixels thick;
    // cellSize 36 gives 6 px arms.
    if (lastCol != -1 && lastMoveX != -1) {
      paint = sizePaint;
      if (currentSide == 1) {
        x = boardX + margin + lastCol * cellSize + cellSize / 2;
        y = boardY + margin + lastMoveX * cellSize + cellSize / 2;
      } else {
        x = boardX + margin + (7 - lastCol) * cellSize + cellSize / 2;
        y = boardY + margin + (7 - lastMoveX) * cellSize + cellSize / 2;
      }
      paint.setARGB(255, 255, 0, 0);
      offset = cellSize / 6;
      canvas.drawLine(x - 1, y - offset, x - 1, y + offset, paint);
      canvas.drawLine(x - 0, y - offset, x - 0, y + offset, paint);
      canvas.drawLine(x + 1, y - offset, x + 1, y + offset, paint);
      canvas.drawLine(x - offset, y - 1, x + offset, y - 1, paint);
      canvas.drawLine(x - offset, y - 0, x + offset, y - 0, paint);
      canvas.drawLine(x - offset, y + 1, x + offset, y + 1, paint);
    }
    // Turned discs are drawn from history in their old colour only in the shown phase of
    // applyMove's blink.
    if (graphicMode && !animating2) {
      index = currentPlayer + 1;
      width = cellSize * 7 / 8;
      offset = (cellSize - width) / 2;
      for (col = 0; col < 8; col++) {
        for (row = 0; row < 8; row++) {
          if (history[row][col] == 0)
            continue;
          if (currentSide == 1) {
            x = boardX + margin + cellSize * row;
            y = boardY + margin + cellSize * col;
          } else {
            x = boardX + margin + (7 - row) * cellSize;
            y = boardY + margin + (7 - col) * cellSize;
          }
          x += offset;
          y += offset;
          // pick the half of the two-frame image that matches the piece's owner
          xOrig = history[row][col] != index ? width : 0;
          if (boardImage != null) {
            canvas.clipRect(x, y, x + width, y + width, Region.Op.INTERSECT);
            boardImage.drawable.setBounds(x - xOrig, y, x - xOrig + width * 2, y + width);
            boardImage.drawable.draw(canvas);
            canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
          }
        }
      }
    }
    // The 开始 button is 3 by 1.5 line heights, centred in boardRect; it shows only after a game
    // ends.
    x = lineHeight * 2 + lineHeight;
    y = lineHeight + lineHeight / 2;
    x = boardRect.left + (boardRect.width - x) / 2;
    y = boardRect.top + (boardRect.height - y) / 2;
    if (chatPanel != null && chatPanel.visible) {
      chatPanel.setBounds(x, y, lineHeight * 2 + lineHeight, lineHeight + lineHeight / 2);
      chatPanel.draw(canvas);
    }
    return;
  }

  /**
   * 到底: applies all remaining moves of gameRecord at once, with enabled false so applyMove does
   * not pause, then updates the viewer buttons and calls isCurrentMark. Nothing happens while the
   * worker is draining the queue (fitBoard false) or when the record is already at its end.
   */
  private void replayMoves() {
    if (gameRecord == null || gameRecord.moves == null)
      return;
    boolean paused3;
    LayoutPanel panel = this;
    synchronized (this) {
      paused3 = fitBoard;
    }
    if (!paused3 || emoteBalance >= emoteMax)
      return;
    while (emoteBalance < emoteMax) {
      synchronized (this) {
        MoveRecord mr = gameRecord.moves[emoteBalance];
        Packet packet2 = new Packet();
        packet2.type = mr.kind;
        packet2.payload = mr.name;
        packet2.enabled = false;
        applyMove(packet2);
      }
      emoteBalance++;
    }
    updateEmoteStates(false);
    TT365.instance.isCurrentMark(panel);
  }

  /**
   * Applies a move packet (type 77 or 78) or a ready packet (26); other types are ignored. A move
   * payload must be at least 15 bytes: 0-1 user id, 2 side, 3 x, 4 y, 5-8 and 9-12 two clock ints,
   * 13-14 a short. Outside aiMode the side must equal hoverPiece. The new disc is placed, the
   * discs it closes are copied to history and emptied, blinked when enabled, then given the
   * mover's colour; period counts follow, the turn passes, and a side with no legal square is
   * skipped.
   */
  private void applyMove(Packet packet) {
    if (packet == null)
      return;
    if (packet.type == 77 || packet.type == 78) {
      byte[] data = packet.payload;
      if (data == null || data.length < 15)
        return;
      int player = data[2];
      // An out-of-range side or square drops the packet before anything changes.
      if (player < 0 || player >= animRow.length)
        return;
      synchronized (this) {
        if (!aiMode && hoverPiece != player)
          return;
      }
      int x0 = data[3];
      int y0 = data[4];
      if (x0 < 0 || y0 < 0 || x0 >= board.length || y0 >= board[x0].length)
        return;
      // The ints at 5 and 9 become the mover's period limit and time used; animFrom starts again
      // from that used time.
      int x1 = ByteCodec.decodeInt(packet.payload, 5);
      int y1 = ByteCodec.decodeInt(packet.payload, 9);
      // Read unsigned, so 0 to 65535.
      int timeLimit = ByteCodec.decodeShort(packet.payload, 13) & 0xffff;
      // The red cross moves to the new disc before the turns are worked out.
      lastCol = x0;
      lastMoveX = y0;
      synchronized (this) {
        moveCount2++;
        animRow[player] = x1;
        animTo[player] = y1;
        animFrom[player] = y1;
        // Fills lineCounts for this square and player; placing the disc does not change the
        // result, since checkLine never reads the square itself.
        checkLine(player, x0, y0);
        board[x0][y0] = (byte) (player + 1);
        for(int h=0;h<8;h++)
          for(int w=0;w<8;w++)
            history[h][w]=0;
        //展开（player+1)各个方向的连续区段
        if (lineCounts[0] > 1) {
          for(int px=1;px<lineCounts[0];px++){
            int x=x0+px;
            int y=y0;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[1] > 1) {
          for(int px=1;px<lineCounts[1];px++){
            int x = x0 + px;
            int y = y0+px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[2] > 1) {
          for(int px=1;px<lineCounts[2];px++){
            int x = x0;
            int y = y0+px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[3] > 1) {
          for(int px=1;px<lineCounts[3];px++){
            int x = x0-px;
            int y = y0+px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[4] > 1) {
          for(int px=1;px<lineCounts[4];px++){
            int x = x0-px;
            int y = y0;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[5] > 1) {
          for(int px=1;px<lineCounts[5];px++){
            int x = x0 -px;
            int y = y0 -px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[6] > 1) {
          for(int px=1;px<lineCounts[6];px++){
            int x = x0;
            int y = y0 -px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[7] > 1) {
          for(int px=1;px<lineCounts[7];px++){
            int x = x0 +px;
            int y = y0 -px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
      }
      // With enabled, three phases of 500 ms: turned squares empty, then shown in their old colour
      // from history, then empty again; each phase calls isCurrentMark before sleeping. Replayed
      // moves skip the pauses.
      animating2 = true;
      graphicMode = true;
      if (packet.enabled) {
        TT365.instance.isCurrentMark(this);
        try {
          Thread.sleep(500);
        } catch (Throwable t) {
        }
      }
      animating2 = false;
      graphicMode = true;
      if (packet.enabled) {
        TT365.instance.isCurrentMark(this);
        try {
          Thread.sleep(500);
        } catch (Throwable t) {
        }
      }
      animating2 = true;
      graphicMode = true;
      if (packet.enabled) {
        TT365.instance.isCurrentMark(this);
        try {
          Thread.sleep(500);
        } catch (Throwable t) {
        }
      }
      // A playing table records the move with the squares it turned, which undoTo needs to turn
      // them back.
      if (!aiMode) {
        MoveRecord record = new MoveRecord();
        record.kind = packet.type;
        record.name = packet.payload;
        int count=0;
        for(int h=0;h<8;h++)
          for(int w=0;w<8;w++)
            if(history[h][w]!=0)
              count++;
        record.xs=new byte[count];
        record.ys=new byte[count];
        int idx=0;
        for(int h=0;h<8;h++)
          for(int w=0;w<8;w++)
            if(history[h][w]!=0){
              record.xs[idx]=(byte)h;
              record.ys[idx]=(byte)w;
              idx++;
            }
        synchronized (this) {
          moveHistory.add(record);
        }
      }
      boolean noMoves = false;
      synchronized (this) {
        // flipped pieces go to the other player
        for(int h=0;h<8;h++)
          for(int w=0;w<8;w++)
            if(history[h][w]!=0)
              board[h][w]=(byte)(3-history[h][w]);
        // Types 79 and 80 are not counted in any period.
        if (packet.type == 79 || packet.type == 80)
          ;
        else if (player == currentSide) {
          extraCount++;
          animStep[currentSide]++;
          if (timeLimit == 0 && moveCount2 > 2) {
            countdownActive = true;
            extraCount = 1;
            animCol[currentSide] = flipStartCol[1];
            animStep[currentSide] = 1;
          } else if (countdownActive) {
            if (animStep[currentSide] >= animCol[currentSide]) {
              extraCount = 1;
              animCol[currentSide] = flipStartCol[1];
              animStep[currentSide] = 1;
            }
          }
        } else {
          flipCountY++;
          animStep[1 - currentSide]++;
          if (timeLimit == 0 && moveCount2 > 2) {
            musicOn = true;
            flipCountY = 1;
            animCol[1 - currentSide] = flipStartCol[1];
            animStep[1 - currentSide] = 1;
          } else if (musicOn) {
            if (animStep[1 - currentSide] >= animCol[1 - currentSide]) {
              flipCountY = 1;
              animCol[1 - currentSide] = flipStartCol[1];
              animStep[1 - currentSide] = 1;
            }
          }
        }
        // The next think time runs from here.
        startTime = System.currentTimeMillis();
        byte other = (byte) (1 - player);
        activeSide = other;
        hoverPiece = other;
        // When the turn comes to this client and the game is not over, 提和 is enabled, and 悔棋 too
        // when currentSide equals currentPlayer or more than one move was made.
        if (other == currentSide) {
          if (!gameOver2) {
            if (currentSide == currentPlayer || moveCount2 > 1) {
              flags[0] = true;
            }
            flags[1] = true;
          }
        }
        // A side with no square that turns a disc passes and the mover plays again; when neither
        // side has one the game is over.
        if (!canMove(other)) {
          if (canMove(player)) {
            activeSide = (byte) player;
            hoverPiece = (byte) player;
            if (player == currentSide && !gameOver2) {
              flags[0] = true;
              flags[1] = true;
            }
          } else {
            noMoves = true;
          }
        }
      }
      if (packet.enabled) {
        TT365.instance.isCurrentMark(this);
        synchronized (this) {
          startTime = System.currentTimeMillis();
        }
      }
      // A viewer never ends a game by count.
      if (noMoves && !aiMode) {
        countDiscs();
      }
    } else if (packet.type == 26) {
      onReady(packet.payload[2], packet.payload[3]);
    }
  }

  /** True when side has an empty square where a disc would turn over at least one other disc. */
  private boolean canMove(int side) {
    // Uses checkLine, so it overwrites lineCounts; applyMove calls it only after the turned discs
    // have been settled.
    for (int x = 0; x < 8; x++)
      for (int y = 0; y < 8; y++)
        if (board[x][y] == 0 && checkLine(side, x, y))
          return true;
    return false;
  }

  /** Neither side can move: the side with more discs wins, equal counts are a draw. */
  private void countDiscs() {
    // Both counts are taken under the lock so the worker cannot change board halfway.
    int[] count = new int[2];
    synchronized (this) {
      for (int x = 0; x < 8; x++)
        for (int y = 0; y < 8; y++)
          if (board[x][y] > 0)
            count[board[x][y] - 1]++;
    }
    // Example: 40 discs of side 0 against 24 of side 1 give endGame(1, ...), a side 0 win.
    endGame(count[0] == count[1] ? 0 : count[0] > count[1] ? 1 : 2,
        ReaderThread.sideName(0) + count[0] + "子，" + ReaderThread.sideName(1) + count[1] + "子。");
  }

  /**
   * Draws the chat widgets, the divider bar and any chat popups on top of the board; the clip is
   * reset to the full screen before each widget so one widget's clip cannot cut off the next.
   */
  private void drawOverlays(Canvas canvas) {
    canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
    chatHistory.draw(canvas);
    canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
    chatInputBox.draw(canvas);
    canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
    boardLayout.drawContent(canvas);
    canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
    TT365View.fillLeftRect(canvas, boardTitle);
    if (dragMode == 3) {
      canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
      TT365View.fillRightRect(canvas, dragRect);
      if (dragIndex != -1) {
        TT365View.drawArrowButton(canvas, dragX, dragY, dragIndex);
      }
    }
    if (chatHistory != null && chatHistory.editMenu != null && chatHistory.editMenu.dragging)
      chatHistory.editMenu.draw(canvas);
    if (chatHistory.pasteMenu != null && chatHistory.pasteMenu.dragging)
      chatHistory.pasteMenu.draw(canvas);
    if (chatInputBox.editMenu != null && chatInputBox.editMenu.dragging)
      chatInputBox.editMenu.draw(canvas);
    if (chatInputBox.pasteMenu != null && chatInputBox.pasteMenu.dragging)
      chatInputBox.pasteMenu.draw(canvas);
    if (dragItem != null)
      dragItem.drawPanel(canvas);
    if (fontMenu != null) {
      fontMenu.draw(canvas);
    }
    if (fontSizeMenu != null) {
      fontSizeMenu.draw(canvas);
    }
    if (emojiPanel != null)
      emojiPanel.draw(canvas);
  }

  /**
   * Opens the game menu above dividerY when the 菜单 top item is tapped; viewers have no menu.
   */
  private void cancelPending(MoveType view) {
    if (view == null || aiMode)
      return;
    if (view == menuBar) {
      showPopup(0, dividerY, false);
      menuPanel.redraw();
    }
  }

  /**
   * Returns the pooled Piece at index, adding a new one when index is at the end of the pool; draw
   * deactivates all pieces each frame and drawBoard2 reuses them in order through overlayIndex.
   */
  private Piece overlayAt(int index) {
    if (moveList == null)
      moveList = new ViewPool();
    Piece piece;
    if (index < moveList.size)
      piece = ViewPool.get(moveList, index);
    else {
      piece = new Piece(0);
      ViewPool.add(moveList, piece);
    }
    return piece;
  }

	/**
	 * Draws the board view: the tiled background with its brightness filter, the board square, and
	 * the player panels the way layoutClock chose them. It also records the avatar hit boxes and
	 * the clock rectangles that run repaints, and queues animated avatars as overlays.
	 */
	private void drawBoard2(final Canvas canvas) {
		// Loading a background resets mainView.stage to 0; isPlaying returns false until the stage
		// is 3 or more.
		if(background == null || backgroundDirty) {
			loadBackground();
			if(background!=null) {
				TT365.mainView.stage = 0;
			}
		}
		if(background != null && background.bitmap != null) {
			ColorMatrixColorFilter cmff = null;
			if(backgroundMode != 0 && backgroundValue != 0) {
				// scale the RGB channels: mode 1 brightens, any other mode darkens
				final float[] arrayOfFloat = { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F };
				// Mode 1 with value 30 scales each colour channel by 1.3; mode -1 with value 30 by
				// 0.7. Alpha stays at 1.
				final float k = backgroundMode == 1 ? 1.0f + backgroundValue / 100.0f : 1.0f - backgroundValue / 100.0f;
				arrayOfFloat[0] = k;
				arrayOfFloat[6] = k;
				arrayOfFloat[12] = k;
				final ColorMatrix cma = new ColorMatrix();
				cma.set(arrayOfFloat);
				cmff = new ColorMatrixColorFilter(cma);
			}
			TT365.tiled(canvas, background, boardRect.left, boardRect.top, boardRect.width, boardRect.height, cmff);
		} else {
			sizePaint.setARGB(255, 0, 64, 0);
			canvas.drawRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, sizePaint);
		}
		drawBoard(canvas);
		// Region.Op.REPLACE with the full screen widens the clip back out after drawBoard, so the
		// player panels can draw outside the board. The same call undoes each INTERSECT clip
		// below.
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if(sizeLevel>=3 && layoutMode>0) {
			if(iconMode == 3) {
				// opponent avatar and score above, own avatar and score below, round in the middle
				byte ss = (byte) ((currentSide + 1) % 2);
				// The opponent's avatar is centred in the gap left of the board, level with the
				// board's top.
				int ix = boardRect.left + (boardX - boardRect.left - frameRate) / 2;
				int iy = boardY;
				BitmapHolder bh = null;
				if(!FrameCursor.isEmpty(avatars[ss])) {
					bh = avatars[ss].currentFrame();
				}
				if(bh == null || bh.drawable == null) {
					bh = TT365.getDicon150();
				}
				if(bh != null && bh.drawable != null) {
					bh.drawable.setBounds(ix, iy, ix + frameRate, iy + frameRate);
					bh.drawable.draw(canvas);
					// With avatar animation on, a pooled overlay is queued over this avatar and
					// clipped to boardRect; draw keeps refreshing while any is queued.
					if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss])) {
						final Piece p2 = overlayAt(overlayIndex);
						overlayIndex++;
						p2.clip = boardRect;
						p2.cursor = avatars[ss];
						p2.setBounds(ix, iy, ix + frameRate, iy + frameRate);
						p2.active = true;
					}
				}
				hitRects[ss].left = ix;
				hitRects[ss].top = iy;
				hitRects[ss].width = frameRate;
				hitRects[ss].height = frameRate;
				// The held avatar gets a 2 px red frame; the paint goes back to FILL so later
				// drawing is filled.
				if(bgIndex == ss) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(255, 255, 0, 0);
					canvas.drawRect(hitRects[ss].left - 2, hitRects[ss].top - 2, hitRects[ss].left + frameRate + 2, hitRects[ss].top + frameRate + 2, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);
				}

				// The score font fits "比分：10" into the left gap less 10 and is capped by the
				// screen size class.
				int k = fitTextIndex("比分：10", boardX - boardRect.left - 10, 1);
				final int idx3 = (screenWidth < 1024 && screenHeight < 1024) ? ((screenWidth < 800 && screenHeight < 800) ? ((screenWidth < 600 && screenHeight < 600) ? indexBelow1 : indexBelow2) : indexBelow3) : indexBelow4;
				if(k >= idx3) {
					k = idx3;
				}
				Paint paint = paints[k];
				paint.setColor(textColor3.getArgb());
				final String text = "比分：" + scores[ss];
				final int textWidth = (int) paint.measureText(text) + 1;
				int textStartX = boardRect.left + (boardX - boardRect.left - textWidth) / 2;
				String text2;
				// When "比分：N" would reach within 2 px of the board, only the number is drawn.
				if (textWidth + textStartX > boardX - 2) {
					text2 = "" + scores[ss];
					final int textWidth2 = (int) paint.measureText(text2) + 1;
					textStartX = boardRect.left + (boardX - boardRect.left - textWidth2) / 2;
				}
				else {
					text2 = text;
				}
				canvas.drawText(text2, textStartX, iy + frameRate + 5 + ascents[k], paint);
				ss = currentSide;
				ix = boardRect.left + (boardX - boardRect.left - frameRate) / 2;
				// Own avatar at the bottom of the gap, its bottom edge level with the board's
				// bottom.
				iy = boardY + clockHeight - frameRate;
				bh = null;
				if(!FrameCursor.isEmpty(avatars[ss])) {
					bh = avatars[ss].currentFrame();
				}
				if(bh == null || bh.drawable == null) {
					bh = TT365.getDicon150();
				}
				if(bh != null && bh.drawable != null) {
					bh.drawable.setBounds(ix, iy, ix + frameRate, iy + frameRate);
					bh.drawable.draw(canvas);
					if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss])) {
						final Piece p2 = overlayAt(overlayIndex);
						overlayIndex++;
						p2.clip = boardRect;
						p2.cursor = avatars[ss];
						p2.setBounds(ix, iy, ix + frameRate, iy + frameRate);
						p2.active = true;
					}
				}
				hitRects[ss].left = ix;
				hitRects[ss].top = iy;
				hitRects[ss].width = frameRate;
				hitRects[ss].height = frameRate;
				if(bgIndex == ss) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(255, 255, 0, 0);
					canvas.drawRect(hitRects[ss].left - 2, hitRects[ss].top - 2, hitRects[ss].left + frameRate + 2, hitRects[ss].top + frameRate + 2, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);
				}

				paint.setColor(textColor3.getArgb());
				String text2_1 = "比分：" + scores[ss];
				final int textWidth2_1 = (int) paint.measureText(text2_1) + 1;
				int textStartX2 = boardRect.left + (boardX - boardRect.left - textWidth2_1) / 2;
				String text3_1;
				if (textWidth2_1 + textStartX2 > boardX - 2) {
					text3_1 = "" + scores[ss];
					final int textWidth3_1 = (int) paint.measureText(text3_1) + 1;
					textStartX2 = boardRect.left + (boardX - boardRect.left - textWidth3_1) / 2;
				}
				else {
					text3_1 = text2_1;
				}
				// Own score sits just above the own avatar.
				canvas.drawText(text3_1, textStartX2, iy - 4 - lineHeights[k] + ascents[k], paint);
				paint.setColor(textColor2.getArgb());
				// The round count is centred vertically in the gap, in the second text colour.
				text2_1 = "回合：" + moveCount2;
				int textWidth2_p = (int) paint.measureText(text2_1) + 1;
				int textStartX2_p = boardRect.left + (boardX - boardRect.left - textWidth2_p) / 2;
				String text3_p;
				if (textWidth2_p + textStartX2_p > boardX - 2) {
					text3_p = "" + moveCount2;
					final int textWidth3_p = (int) paint.measureText(text3_p) + 1;
					textStartX2_p = boardRect.left + (boardX - boardRect.left - textWidth3_p) / 2;
				}
				else {
					text3_p = text2_1;
				}
				canvas.drawText(text3_p, textStartX2_p, boardRect.top + (boardRect.height - lineHeights[k]) / 2 + ascents[k], paint);
			}
			if(layoutMode == 1) {
				// player rows above and below the board
				final int rh = boardY - boardRect.top;
				boolean bh_p = false;
				// When the gap holds two lines plus 10 px, the name gets its own row under the
				// clock.
				if(rh >= 2 * lineHeights[minLevel] + 10) {
					bh_p = true;
				}
				Paint paint = paints[minLevel];
				int lineHeight = lineHeights[minLevel];
				// The arrow size follows the line height, reduced to the gap less 10 and raised to
				// 9 where the gap allows.
				if(lineHeight > rh - 10) {
					lineHeight = rh - 10;
				}
				if(lineHeight < 9) {
					if(rh >= 9) {
						lineHeight = 9;
					} else {
						lineHeight = rh;
					}
				}
				final int icon_h = 2 * lineHeight / 3;
				// A right-pointing arrow at the board's left edge marks the running clock: in the
				// top row for the opponent, in the bottom row for currentSide.
				if(clockRunning || autoMark) {
					final byte ss2 = (byte) ((currentSide + 1) % 2);
					if(activeSide == ss2) {
						int x2 = boardX;
						if(x2<boardRect.left+2) {
							x2 = boardRect.left+2;
						}
						int y2 = (boardY + boardRect.top) / 2;
						drawArrow(canvas, x2, y2, icon_h, lineHeight, textColor2, 2);
					}
					if(activeSide == currentSide) {
						int x2 = boardX;
						if(x2<boardRect.left+2) {
							x2 = boardRect.left+2;
						}
						int y2 = (boardY + clockHeight + boardRect.top + boardRect.height) / 2;
						drawArrow(canvas, x2, y2, icon_h, lineHeight, textColor2, 2);
					}
				}
				// The top row belongs to the opponent, side (currentSide + 1) % 2.
				final int j = (currentSide + 1) % 2;
				int x2 = lineHeight + boardX;
				if(iconMode == 1) {
					BitmapHolder bh_p2 = null;
					if(!FrameCursor.isEmpty(avatars[j])) {
						bh_p2 = avatars[j].currentFrame();
					}
					if(bh_p2 == null || bh_p2.drawable == null) {
						bh_p2 = TT365.getDicon150();
					}
					int y3 = boardRect.top + (boardY - boardRect.top - frameRate) / 2;
					if(bh_p2 != null && bh_p2.drawable != null) {
						bh_p2.drawable.setBounds(x2, y3, x2 + frameRate, y3 + frameRate);
						bh_p2.drawable.draw(canvas);
						if (avatarAnimation > 0 && FrameCursor.isValid(avatars[j])) {
							final Piece p2 = overlayAt(overlayIndex);
							overlayIndex++;
							p2.clip = boardRect;
							p2.cursor = avatars[j];
							p2.setBounds(x2, y3, x2 + frameRate, y3 + frameRate);
							p2.active = true;
						}
					}
					hitRects[j].left = x2;
					hitRects[j].top = y3;
					hitRects[j].width = frameRate;
					hitRects[j].height = frameRate;
					if(bgIndex == j) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(hitRects[j].left - 2, hitRects[j].top - 2, hitRects[j].left + frameRate + 2, hitRects[j].top + frameRate + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					x2 += frameRate + lineHeights[minLevel] / 2;
				}
				final Paint paint1 = paints[fontIndex];
				int textY = boardRect.top + (boardY - boardRect.top - lineHeights[fontIndex]) / 2;
				paint1.setColor(textColor1.getArgb());
				// Remaining time of the current period; colorBlack records where it was drawn so
				// run can repaint it.
				final String timeText = TimeFormat.formatDuration(animRow[j] - animFrom[j]);
				colorBlack.left = x2;
				colorBlack.width = (int) paint1.measureText(timeText) + 1;
				colorBlack.top = textY;
				colorBlack.height = lineHeights[fontIndex];
				canvas.drawText(timeText, x2, colorBlack.top + ascents[fontIndex], paint1);
				x2 += colorBlack.width + lineHeights[fontIndex] / 2;
				paint1.setColor(textColor2.getArgb());
				// Remaining moves in the period, never below 0: animCol 10 with animStep 12 shows
				// 0.
				final int drawY = animCol[j] - animStep[j];
				canvas.drawText(""+(drawY < 0 ? 0 : drawY), x2, colorBlack.top + ascents[fontIndex], paint1);
				x2 += (int) paint1.measureText(""+(drawY < 0 ? 0 : drawY)) + lineHeights[minLevel];

				// with room for two rows the name goes on its own row
				if(bh_p) {
					textY = boardRect.top + (boardY - boardRect.top - lineHeights[minLevel] * 2) / 2;
					x2 += lineHeights[minLevel];
				}else {
					textY = boardRect.top + (boardY - boardRect.top - lineHeights[minLevel]) / 2;
				}
				int nameX = x2;
				if(iconMode == 1) {
					paint.setColor(textColor3.getArgb());
					final String text = "比分：" + scores[j];
					canvas.drawText(text, x2, textY + ascents[minLevel], paint);
					nameX = (int) paint.measureText(text) + lineHeights[minLevel] + x2;
				}

				int x3 = boardRect.left + boardRect.width;

				if(iconMode == 1) {
					// The round count follows the name but is pushed right to the board's right
					// edge, and kept 2 px inside boardRect.
					x3 = (int) paint.measureText(players[j].title) + lineHeights[minLevel] + nameX;
					int k2 = (int) paint.measureText(""+moveCount2) + 1;
					if (x3 + k2 < boardX + moveCount) {
						x3 = boardX + moveCount - k2;
					}
					if (x3 + k2 > boardRect.left + boardRect.width - 2) {
						x3 = boardRect.left + boardRect.width - 2 - k2;
					}
					paint.setColor(textColor2.getArgb());
					canvas.drawText(""+moveCount2, x3, colorBlack.top + ascents[minLevel], paint);
					x3 -= 5;
				}
				// Clipped so the name stops 5 px before the round count.
				canvas.clipRect(boardRect.left, boardRect.top, x3, boardRect.top + boardRect.height, Region.Op.INTERSECT);
				// shorten the name with ".." until it fits
				String name = players[j].title;
				int k2 = name.length();
				// If "Player12345.." is too wide, characters are dropped from the end until the
				// name plus ".." fits; if not even one character fits, only ".." is drawn.
				if (k2 > 0 && paint.measureText(name) > x3 - nameX) {
					while (k2 > 0 && paint.measureText(name + "..") > x3 - nameX) {
						if (k2 > 1) {
							k2--;
							name = name.substring(0, k2);
							k2 = name.length();
							continue;
						}
						name = "";
						break;
					}
					name = name + "..";
				}
				paint.setColor(textColor4.getArgb());
				if(!bh_p) {
					canvas.drawText(name, nameX, textY + ascents[minLevel], paint);
				}else {
					canvas.drawText(name, x2, textY + lineHeights[minLevel] + ascents[minLevel], paint);
				}
				canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
				// The bottom row repeats the layout for currentSide: avatar, clock, moves left,
				// score, name.
				final byte ss = currentSide;
				x2 = boardX + lineHeight;
				if(iconMode == 1) {
					BitmapHolder bh_p2 = null;
					if(!FrameCursor.isEmpty(avatars[ss])) {
						bh_p2 = avatars[ss].currentFrame();
					}
					if(bh_p2 == null || bh_p2.drawable == null) {
						bh_p2 = TT365.getDicon150();
					}
					int y3 = (boardRect.top + boardRect.height + boardY + clockHeight - frameRate) / 2;
					if(bh_p2 != null && bh_p2.drawable != null) {
						bh_p2.drawable.setBounds(x2, y3, x2 + frameRate, y3 + frameRate);
						bh_p2.drawable.draw(canvas);
						if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss])) {
							final Piece p2 = overlayAt(overlayIndex);
							overlayIndex++;
							p2.clip = boardRect;
							p2.cursor = avatars[ss];
							p2.setBounds(x2, y3, x2 + frameRate, y3 + frameRate);
							p2.active = true;
						}
					}
					hitRects[ss].left = x2;
					hitRects[ss].top = y3;
					hitRects[ss].width = frameRate;
					hitRects[ss].height = frameRate;
					if(bgIndex == ss) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(hitRects[ss].left - 2, hitRects[ss].top - 2, hitRects[ss].left + frameRate + 2, hitRects[ss].top + frameRate + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					x2 += frameRate + lineHeights[minLevel] / 2;
				}
				textY = (boardRect.top + boardRect.height + boardY + clockHeight - lineHeights[fontIndex]) / 2;
				paint1.setColor(textColor1.getArgb());
				String s4 = TimeFormat.formatDuration(animRow[ss] - animFrom[ss]);
				colorWhite.left = x2;
				colorWhite.width = (int) paint1.measureText(s4) + 1;
				colorWhite.top = textY;
				colorWhite.height = lineHeights[fontIndex];
				canvas.drawText(s4, x2, colorWhite.top + ascents[fontIndex], paint1);
				x2 += colorWhite.width + lineHeights[fontIndex] / 2;

				paint1.setColor(textColor2.getArgb());
				final int drawX = animCol[ss] - animStep[ss];
				canvas.drawText(""+(drawX < 0 ? 0 : drawX), x2, colorWhite.top + ascents[fontIndex], paint1);
				x2 += (int) paint1.measureText(""+(drawX < 0 ? 0 : drawX)) + lineHeights[minLevel];

				if(bh_p) {
					textY = (boardRect.top + boardRect.height + boardY + clockHeight - lineHeights[minLevel] * 2) / 2;
					x2 += lineHeights[minLevel];
				}else {
					textY = (boardRect.top + boardRect.height + boardY + clockHeight - lineHeights[minLevel]) / 2;
				}
				nameX = x2;
				if(iconMode == 1) {
					paint.setColor(textColor3.getArgb());
					final String text = "比分：" + scores[ss];
					canvas.drawText(text, x2, textY + ascents[minLevel], paint);
					nameX = (int) paint.measureText(text) + lineHeights[minLevel] + x2;
				}

				paint.setColor(textColor4.getArgb());
				if(!bh_p) {
					canvas.drawText(players[ss].title, nameX, textY + ascents[minLevel], paint);
				}else {
					canvas.drawText(players[ss].title, x2, textY + lineHeights[minLevel] + ascents[minLevel], paint);
				}
			}else if(layoutMode == 2) {
				// player columns to the right of the board
				canvas.clipRect(boardX + moveCount, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, Region.Op.INTERSECT);
				// w is the width of the column right of the board.
				int w = boardRect.left + boardRect.width - boardX - moveCount;
				Paint paint = paints[minLevel];
				fontIndex = minLevel;
				int lineHeight = lineHeights[minLevel] - 2;
				if(lineHeight > w - 10) {
					lineHeight = w - 10;
				}
				if(lineHeight < 9) {
					if(w >= 9) {
						lineHeight = 9;
					} else {
						lineHeight = w;
					}
				}
				if(lineHeight < 5) {
					lineHeight = 5;
				}
				final int icon_h = 2 * lineHeight / 3;
				// Arrows point down at the top of the column for the opponent and up at the bottom
				// for currentSide.
				if(clockRunning || autoMark) {
					final byte ss2 = (byte) ((currentSide + 1) % 2);
					if(activeSide == ss2) {
						int y2 = boardY;
						if(y2<boardRect.top+2) {
							y2 = boardRect.top+2;
						}
						drawArrow(canvas, (boardRect.left + boardRect.width + boardX + moveCount) / 2, y2, lineHeight, icon_h, textColor2, 1);
					}
					if(activeSide == currentSide) {
						int y2 = boardY + clockHeight;
						if(y2>boardRect.top+boardRect.height-3) {
							y2 = boardRect.top+boardRect.height-3;
						}
						drawArrow(canvas, (boardRect.left + boardRect.width + boardX + moveCount) / 2, y2 - icon_h, lineHeight, icon_h, textColor2, 4);
					}
				}
				byte ss2 = (byte) ((currentSide + 1) % 2);
				int y2 = boardY + lineHeight;
				// room left for the avatars once both text columns are placed
				int dhh = lineHeight * 2;
				dhh += lineHeights[minLevel] / 4 * 2;
				dhh += (colorBlack.height + lineHeights[minLevel] / 4) * 2;
				dhh += (lineHeights[minLevel] + lineHeights[minLevel] / 4) * 2;
				dhh += (lineHeights[minLevel] + lineHeights[minLevel] / 4) * 2;
				dhh += (lineHeights[minLevel] + lineHeights[minLevel] / 4) * 2;
				dhh += lineHeights[minLevel];
				// Half of what is left of the board height after the text lines, so two avatars
				// fit.
				dhh = (clockHeight - dhh) / 2;
				// Lowers the field frameRate itself; layoutClock sets it again on the next
				// relayout.
				if(frameRate > dhh) {
					frameRate = dhh;
				}
				// Avatars are drawn only when larger than 15 px.
				if(frameRate > 15) {
					BitmapHolder bh_p2 = null;
					if(!FrameCursor.isEmpty(avatars[ss2])) {
						bh_p2 = avatars[ss2].currentFrame();
					}
					if(bh_p2 == null || bh_p2.drawable == null) {
						bh_p2 = TT365.getDicon150();
					}
					int x3 = (boardRect.left + boardRect.width + boardX + moveCount - frameRate) / 2;
					if(bh_p2 != null && bh_p2.drawable != null) {
						bh_p2.drawable.setBounds(x3, y2, x3 + frameRate, y2 + frameRate);
						bh_p2.drawable.draw(canvas);
						if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss2])) {
							final Piece p2 = overlayAt(overlayIndex);
							overlayIndex++;
							p2.clip = boardRect;
							p2.cursor = avatars[ss2];
							p2.setBounds(x3, y2, x3 + frameRate, y2 + frameRate);
							p2.active = true;
						}
					}
					hitRects[ss2].left = x3;
					hitRects[ss2].top = y2;
					hitRects[ss2].width = frameRate;
					hitRects[ss2].height = frameRate;
					if(bgIndex == ss2) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(hitRects[ss2].left - 2, hitRects[ss2].top - 2, hitRects[ss2].left + frameRate + 2, hitRects[ss2].top + frameRate + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					y2 += frameRate + lineHeights[minLevel] / 4;
				}
				paint.setColor(textColor1.getArgb());
				final String text = TimeFormat.formatDuration(animRow[ss2] - animFrom[ss2]);
				colorBlack.width = (int) paint.measureText(text) + 1;
				int x_cc = boardX + moveCount + (w - colorBlack.width) / 2;
				if (x_cc + colorBlack.width > boardRect.left + boardRect.width - 3) {
					x_cc = boardRect.left + boardRect.width - 3 - colorBlack.width;
				}
				colorBlack.left = x_cc;
				colorBlack.top = y2;
				colorBlack.height = lineHeights[minLevel];
				canvas.drawText(text, x_cc, y2 + ascents[minLevel], paint);
				y2 += lineHeights[minLevel] + lineHeights[minLevel] / 4;

				paint.setColor(textColor2.getArgb());
				final int drawY = animCol[ss2] - animStep[ss2];
				final String text2 = "" + (drawY < 0 ? 0 : drawY);
				int x3 = boardX + moveCount + (w - (int) paint.measureText(text2)) / 2;
				if(x3 < boardX + moveCount + 2) {
					x3 = boardX + moveCount + 2;
				}
				canvas.drawText(text2, x3, y2 + ascents[minLevel], paint);
				y2 += lineHeights[minLevel] + lineHeights[minLevel] / 4;
				// In the column the score reads number first, "N: 比分".
				String text3 = scores[ss2] + ": 比分";
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text3)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				paint.setColor(textColor3.getArgb());
				canvas.drawText(text3, x_cc, y2 + ascents[minLevel], paint);
				y2 += lineHeights[minLevel] + lineHeights[minLevel] / 4;

				String text2_1 = players[ss2].title;
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text2_1)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				paint.setColor(textColor4.getArgb());
				canvas.drawText(text2_1, x_cc, y2 + ascents[minLevel], paint);

				text2_1 = ""+moveCount2;
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text2_1)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				// The round count is centred vertically in boardRect.
				y2 = boardRect.top + (boardRect.height - lineHeights[minLevel])/2;
				paint.setColor(textColor2.getArgb());
				canvas.drawText(text2_1, x_cc, y2 + ascents[minLevel], paint);

				// own column is laid out upwards from the bottom of the board
				ss2 = currentSide;
				// The own column is built upwards from the board's bottom: avatar, clock, moves
				// left, score, name.
				if(frameRate < 16) {
					y2 = boardY + clockHeight - lineHeight;
				}else {
					y2 = boardY + clockHeight - lineHeight - frameRate;
					BitmapHolder bh_p2 = null;
					if(!FrameCursor.isEmpty(avatars[ss2])) {
						bh_p2 = avatars[ss2].currentFrame();
					}
					if(bh_p2 == null || bh_p2.drawable == null) {
						bh_p2 = TT365.getDicon150();
					}
					int x4 = (boardRect.left + boardRect.width + boardX + moveCount - frameRate) / 2;
					if(bh_p2 != null && bh_p2.drawable != null) {
						bh_p2.drawable.setBounds(x4, y2, x4 + frameRate, y2 + frameRate);
						bh_p2.drawable.draw(canvas);
						if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss2])) {
							final Piece p2 = overlayAt(overlayIndex);
							overlayIndex++;
							p2.clip = boardRect;
							p2.cursor = avatars[ss2];
							p2.setBounds(x4, y2, x4 + frameRate, y2 + frameRate);
							p2.active = true;
						}
					}
					hitRects[ss2].left = x4;
					hitRects[ss2].top = y2;
					hitRects[ss2].width = frameRate;
					hitRects[ss2].height = frameRate;
					if(bgIndex == ss2) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(hitRects[ss2].left - 2, hitRects[ss2].top - 2, hitRects[ss2].left + frameRate + 2, hitRects[ss2].top + frameRate + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					y2 -= lineHeights[minLevel] / 4;
				}
				paint.setColor(textColor1.getArgb());
				final String text2_p = TimeFormat.formatDuration(animRow[ss2] - animFrom[ss2]);
				colorWhite.width = (int) paint.measureText(text2_p) + 1;
				x_cc = boardX + moveCount + (w - colorWhite.width) / 2;
				if (x_cc + colorWhite.width > boardRect.left + boardRect.width - 3) {
					x_cc = boardRect.left + boardRect.width - 3 - colorWhite.width;
				}
				colorWhite.left = x_cc;
				colorWhite.height = lineHeights[minLevel];
				// Steps up by the height of the top clock box, which has the same font as this
				// one.
				y2 -= colorBlack.height;
				colorWhite.top = y2;
				canvas.drawText(text2_p, x_cc, y2 + ascents[minLevel], paint);
				y2 -= lineHeights[minLevel] + lineHeights[minLevel] / 4;

				paint.setColor(textColor2.getArgb());
				final int drawXX = animCol[ss2] - animStep[ss2];
				final String text2_pp = "" + (drawXX < 0 ? 0 : drawXX);
				x3 = boardX + moveCount + (w - (int) paint.measureText(text2_pp)) / 2;
				if(x3 < boardX + moveCount + 2) {
					x3 = boardX + moveCount + 2;
				}
				canvas.drawText(text2_pp, x3, y2 + ascents[minLevel], paint);
				y2 -= lineHeights[minLevel] + lineHeights[minLevel] / 4;
				text3 = scores[ss2] + ": 比分";
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text3)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				paint.setColor(textColor3.getArgb());
				canvas.drawText(text3, x_cc, y2 + ascents[minLevel], paint);
				y2 -= lineHeights[minLevel] + lineHeights[minLevel] / 4;

				text2_1 = players[ss2].title;
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text2_1)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				paint.setColor(textColor4.getArgb());
				canvas.drawText(text2_1, x_cc, y2 + ascents[minLevel], paint);
				// Widens the clip back to the full screen after the column's INTERSECT clip.
				canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
			}
		}
	}

    private void drawPieces(Canvas canvas)
    {
        int boardframecur = currentPlayer+1;
        // Discs are seven eighths of a cell, inset equally: cellSize 32 gives 28 px discs 2 px
        // from the cell edge.
        int wc = (cellSize * 7)/8;
        int hc = (cellSize-wc)/2; // align

        // Held under the object lock so the worker cannot change board in the middle of a draw.
        synchronized (this)
        {
            for (int col = 0; col < 8; col++)
            {
                for (int row = 0; row < 8; row++)
                {
                    if (this.board[row][col] == 0) continue;
                    int ix = row, iy = col;
                    int px = 0, py = 0;
                    if(currentSide!=1)
                    {
                        px = boardX + margin + ((7-ix) * cellSize);
                        py = boardY + margin + ((7-iy) * cellSize);
                    }
                    else
                    {
                        px = boardX + margin + ((ix) * cellSize);
                        py = boardY + margin + ((iy) * cellSize);
                    }
                    int cx1 = px+hc, cy1 = py+hc;
                    int boardframefrw = 0;
                    // Value currentPlayer + 1 takes the left half of the image, the other value
                    // the right half.
                    if(this.board[ix][iy] != boardframecur)
                        boardframefrw = wc;

                    if(boardImage!=null)
                    {
                        canvas.clipRect(cx1, cy1, cx1 + wc, cy1 + wc, Region.Op.INTERSECT);
                        // the image holds both piece colours side by side; the offset picks one half
                        boardImage.drawable.setBounds(cx1-boardframefrw, cy1, cx1-boardframefrw + wc*2, cy1 + wc);
                        boardImage.drawable.draw(canvas);
                        // Restores the full-screen clip after each disc's own clip.
                        canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
                    }
                }
            }
        }
    }

    /**
     * Opens the watcher list (旁观者): history2 holds watcher ids as decimal strings, each looked up
     * with connection.findInfoById, and an unknown id is shown as an empty Book. Nothing happens
     * while the list is open; a string that is not a short throws and is reported, leaving the
     * list closed. The parameter is not read.
     */
    private void showFriendList(boolean lowercase)
    {
        try
        {
            if (boardSettingsView != null)
            {
                return;
            }
            int cnt = history2.size();
            ArrayList ls = new ArrayList();
            for (int i = 0; i < cnt; i++)
            {
                String name = (String) history2.get(i);
                Book c = connection.findInfoById(Short.parseShort(name));
                if (c!=null)
                    ls.add(c);
                else
                {
                    Short.parseShort(name);
                    ls.add(new Book());
                }
            }
            boardSettingsView = new ContactListView(this,this,0);
            boardSettingsView.setBounds4(0,TT365.titleBarHeight,screenWidth,screenHeight-TT365.titleBarHeight);
            boardSettingsView.setFriends(ls);
            ListItem item = TT365View.getSelectedPanel();
            // The table is disabled and marked only when it is the selected panel.
            if (item!=null && item==currentPage)
            {
                this.setEnabled(false);
                TT365.setCurrentItemMark((LayoutPanel) this);
            }
        }
        catch (Throwable error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Closes the game menu if it is open, calls TT365.setCurrentItemMark when drawFrame is true,
     * and sends the chat setting if it changed. Nothing happens when the menu is closed.
     */
    private void finishPendingDialog(boolean drawFrame)
    {
        if (menuPanel.dragging)
        {
            menuPanel.dragging = false;

            if(drawFrame) TT365.setCurrentItemMark((LayoutPanel) this);
            sendSoundState();
        }
    }

    /**
     * Opens the background menu with its right edge at x, kept 2 px inside the screen, about a
     * fifth of its height above y. Width fits the widest label plus three line heights and is at
     * least 130.
     */
    private void drawSeatMenu(int x, int y)
    {
        try {
            this.clearDirtyFlags();

            // The swatches are refreshed first because setValue and theme loads replace the text
            // colour objects rather than change them.
            int colorCount = backgroundMenu.itemColors.length;
            backgroundMenu.itemColors[colorCount - 5] = this.textColor1;
            backgroundMenu.itemColors[colorCount - 4] = this.textColor2;
            backgroundMenu.itemColors[colorCount - 3] = this.textColor3;
            backgroundMenu.itemColors[colorCount - 2] = this.textColor4;

            int rowHeight = lineHeight + lineHeight;
            backgroundMenu.setRowHeight(rowHeight);
            int menuHeight = rowHeight * backgroundMenu.labels.length + 5;
            int menuWidth = 130;
            Paint paint = paintBelow1;
            int i = 0;
            while(i < backgroundMenu.labels.length) {
                int itemWidth = lineHeight * 3 + (((int)paint.measureText(backgroundMenu.labels[i])));
                if(menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }

                ++i;
            }

            int left = x - menuWidth;
            if(screenWidth - left - menuWidth < 2) {
                left = screenWidth - menuWidth - 2;
            }

            this.placePopup(backgroundMenu, left, y - menuHeight / 5, menuWidth, menuHeight, TT365.titleBarHeight+1, dividerY);
            backgroundMenu.dragging = true;
        }
        catch(Throwable e) {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Enables the viewer's buttons for the replay position. While the worker is draining the queue
     * only 下步 may be enabled, when moves remain, and 上步, 到底 and 到顶 are disabled. When it is idle,
     * 下步 and 到底 need moves left, and 上步 and 到顶 need at least one applied. With the parameter true,
     * changed buttons are drawn at once if the view is ready.
     */
    private void updateEmoteStates(boolean lowercase)
    {
        // The local named boardX here is just a button index starting at 1.
        int boardX = 1;
        boolean localChanged = false;
        synchronized (this)
        {
            localChanged= fitBoard;
        }

        if(!localChanged)
        {
            if (emoteBalance < emoteMax)
            {
                if(!emotes[boardX-1].enabled) { emotes[boardX-1].enabled = true; if(lowercase && isReady()) emotes[boardX-1].drawToSurface(); }
            }
            while(boardX<4)
            {
                if(emotes[boardX].enabled) { emotes[boardX].enabled = false; if(lowercase && isReady()) emotes[boardX].drawToSurface(); }
                boardX++;
            }
        }
        else
        {
            if (emoteBalance < emoteMax)
            {
                if(!emotes[boardX-1].enabled) { emotes[boardX-1].enabled = true; if(lowercase && isReady()) emotes[boardX-1].drawToSurface(); }
                if(!emotes[2].enabled) { emotes[2].enabled = true; if(lowercase && isReady()) emotes[2].drawToSurface(); }
            }
            else
            {
                if(emotes[boardX-1].enabled) { emotes[boardX-1].enabled = false; if(lowercase && isReady()) emotes[boardX-1].drawToSurface(); }
                if(emotes[2].enabled) { emotes[2].enabled = false; if(lowercase && isReady()) emotes[2].drawToSurface(); }
            }

            if (emoteBalance > 0)
            {
                if(!emotes[boardX].enabled) { emotes[boardX].enabled = true; if(lowercase && isReady()) emotes[boardX].drawToSurface(); }
                if(!emotes[3].enabled) { emotes[3].enabled = true; if(lowercase && isReady()) emotes[3].drawToSurface(); }
            }
            else
            {
                if(emotes[boardX].enabled) { emotes[boardX].enabled = false; if(lowercase && isReady()) emotes[boardX].drawToSurface(); }
                if(emotes[3].enabled) { emotes[3].enabled = false; if(lowercase && isReady()) emotes[3].drawToSurface(); }
            }
        }
    }

    /**
     * Opens the avatar menu for selectedSeat beside its avatar, left of it in layoutMode 2 and
     * right of it otherwise. A player whose name TT365.isItemInRoot does not find gets the extra
     * 加为TT好友 row. The last row, 头像动画, is checked when avatarAnimation is on.
     */
    private void drawContextMenu(int x, int y)
    {
        try
        {
            int itemCount = 3;
            this.clearDirtyFlags();
            int baseHeight = lineHeight;
            alertDialog.setRowHeight(baseHeight * 2);

            PendingItem pending = null;
            if (this.selectedSeat != -1)
            {
                pending = new PendingItem();
                pending.text = players[selectedSeat].title;
            }

            // strangers get an extra "add as friend" entry
            if (pending!=null && !pending.sent && !TT365.isItemInRoot(pending.text))
            {
                itemCount = 4;
            }
            if(itemCount==4)
            {
                alertDialog.labels = new String[5];
                alertDialog.labels[0] = "加为TT好友";
                alertDialog.labels[1] = "看资料";
                alertDialog.labels[2] = "看相册";
                alertDialog.labels[3] = "看微博";
                alertDialog.labels[4] = "头像动画";
            }
            else
            {
                alertDialog.labels = new String[4];
                alertDialog.labels[0] = "看资料";
                alertDialog.labels[1] = "看相册";
                alertDialog.labels[2] = "看微博";
                alertDialog.labels[3] = "头像动画";
            }


            alertDialog.checked = new boolean[alertDialog.labels.length];
            for(int i = 0; i < alertDialog.checked.length; ++i)
            {
                alertDialog.checked[i] = false;
            }

            if(this.avatarAnimation>0) alertDialog.checked[alertDialog.checked.length - 1] = true;

            // Rows are two line heights tall, plus 5 px; width fits the widest label plus two line
            // heights and is at least 65.
            int menuHeight = 5 + baseHeight * 2 * alertDialog.labels.length;
            int menuWidth = 65;

            Paint paint = paintBelow1;
            int i = 0;
            while(i < alertDialog.labels.length)
            {
                int itemWidth = lineHeight * 2 + (((int)(paint.measureText(alertDialog.labels[i]))));
                if(menuWidth < itemWidth)
                {
                    menuWidth = itemWidth;
                }

                ++i;
            }

            if(selectedSeat!=-1)
            {
                if(layoutMode==2) x = hitRects[selectedSeat].left-3-menuWidth;
                else x = hitRects[selectedSeat].left+hitRects[selectedSeat].width+3;
            }

            this.placePopup(alertDialog, x, y - menuHeight / 5, menuWidth, menuHeight, TT365.titleBarHeight+1, dividerY);
            alertDialog.dragging = true;
        }
        catch(Throwable e)
        {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Passes a touch-up in the chat area to what the touch-down started: a divider drag ends with
     * a release event (flags 2) queued with the time since lastTick, otherwise the toolbar,
     * history or input box that is being touched gets it. hasChat is cleared first.
     */
    private void sendClick(int x, int y)
    {
        this.hasChat = false;

        if (dragMode==3)
        {
            Layout packet = new Layout();
            packet.flags = 2;
            packet.left = x;
            packet.top = y;
            packet.index = (int)(System.currentTimeMillis()-lastTick);
            TT365.touchHandler.enqueue(packet);
        }
        else
        if (boardLayout.touching)
        {
            boardLayout.onTouchUp(x, y);
        }
        else
        if (chatHistory.touchActive)
        {
            chatHistory.onTouchUp(x, y);
        }
        else
        if (chatInputBox.touchActive)
        {
            chatInputBox.onTouchUp(x, y);
        }
    }

    /**
     * Touch-up on the board: sends a move when the release lands on the square pressed at
     * touch-down, it is this side's turn with the clock running, and the square is empty and
     * closes at least one line. The move is queued for the worker and passed to
     * connection.onPacket. Any refused tap plays the warning; viewers do nothing.
     */
    private void handleTap(int x, int y)
    {
        int bored;
        int boreh;
        int snd = 0;
        if (aiMode) return;
        if (selectedIndex == -1 || hintCol == -1) return;

        try
        {
            synchronized (this)
            {
                if (activeSide != currentSide || gameOver2 || !(this.clockRunning) || aiMode)
                {
                    snd = 1;
                }
            }
            if (snd==1)
            {
                playWarning();
                return;
            }

            // Example: boardX 10, margin 30, cellSize 40 and x 135 give (135 - 40) / 40 = 2, which
            // becomes 7 - 2 = 5 for side 0.
            bored = x-(boardX + margin);
            boreh = y-(boardY + margin);
            bored/=cellSize;
            boreh/=cellSize;

            if( (bored>7||bored<0) || (boreh>7||boreh<0))
            {
                playWarning();
                return;
            }

            if(currentSide==0)
            {
                bored = 7-bored;
                boreh = 7-boreh;
            }

            // a move is only sent when the tap confirms the selected cell
            if ((this.selectedIndex != bored || hintCol != boreh))
            {
                playWarning();
                return;
            }

            long time1 = System.currentTimeMillis();

            synchronized (this)
            {
                // Checked again under the lock, since the worker may have applied a move after
                // touch-down.
                if (board[bored][boreh] != 0) return;
                if (activeSide != currentSide) return;
                if (!checkLine(currentSide, bored, boreh) ) return;

                // hoverPiece keeps this side so applyMove accepts the move, and activeSide -1
                // stops this side's clock until applyMove hands the turn on.
                hoverPiece = activeSide;

                this.activeSide = -1;
                flags[0] = false;
                flags[1] = false;

                // With autoMark and passCount - 1 at least flipStartCol[1], the period starts
                // afresh: the limit returns to flipStartRow[1] and the used time to 0.
                if (autoMark && this.passCount-1>=flipStartCol[1])
                {
                    this.animRow[currentSide] = flipStartRow[1];
                    elapsedMillis = 0;
                    animTo[currentSide] = 0;
                    animFrom[currentSide] = 0;
                    passCount = 0;
                }
                else
                {
                    // Think time since startTime, or 100 ms when the clock went backwards:
                    // startTime 1000 and now 4500 add 3500.
                    if (time1>startTime) elapsedMillis = (int) (time1 - startTime);
                    else elapsedMillis = 100;
                }

                // animTo is the total used when the move is sent, and animFrom is aligned to it.
                animTo[currentSide] += elapsedMillis;
                animFrom[currentSide] = animTo[currentSide];
            }

            // move packet: user id, side, column, row, clock values and pass count
            Packet packet = new Packet();
            packet.type = 77;
            byte[] payload = new byte[15];
            byte[] temp = ByteCodec.encodeShort(userId);
            System.arraycopy(temp, 0, payload, 0, 2);
            payload[2] = currentSide;
            payload[3] = (byte)(bored);
            payload[4] = (byte)(boreh);

            // Bytes 5 to 8 carry the period limit, 9 to 12 the time used, 13 and 14 passCount.
            temp = ByteCodec.encodeInt(animRow[currentSide]);
            byte[] temp2 = ByteCodec.encodeInt(animTo[currentSide]);
            System.arraycopy(temp, 0, payload, 5, 4);
            System.arraycopy(temp2, 0, payload, 9, 4);
            temp2 = ByteCodec.encodeShort((short) passCount);
            System.arraycopy(temp2, 0, payload, 13, 2);

            packet.payload = payload;
            queueEvent(packet);
            connection.onPacket(packet);
        }
        catch(Throwable e2){}
    }

    /**
     * Opens the font size list above the style bar, aligned with its third button, one row per
     * size from minSpacing to maxSpacing with the current chat size checked. The list is built
     * once and its checks reset on later calls. dragItem must be open, since the position is read
     * from it.
     */
    @Override
    public final void onClose()
    {
        if (fontSizeMenu == null)
        {
            fontSizeMenu = new ScrollableList(1, lineHeight, 0);
            fontSizeMenu.enabled = true;

            String[] s = new String[maxSpacing - minSpacing + 1];
            for (int i = minSpacing; i <= maxSpacing; i++)
            {
                s[i - minSpacing] = "" + i;
            }
            fontSizeMenu.labels = s;

            boolean[] checks = new boolean[s.length];
            for (int i = minSpacing; i <= maxSpacing; i++)
            {
                if (TT365.chatFont.fontSize == i)
                {
                    checks[i - minSpacing] = true;
                }
                else  checks[i - minSpacing] = false;
            }
            fontSizeMenu.checked = checks;

            fontSizeMenu.listener = this;
        }
        else
        {
            for (int i=0; i<fontSizeMenu.checked.length; i++) fontSizeMenu.checked[i]=false;
            for (int i = minSpacing; i <= maxSpacing; i++)
            {
                if (TT365.chatFont.fontSize == i) { fontSizeMenu.checked[i-minSpacing] = true; break; }
            }
        }

        int rowHeight = lineHeight + lineHeight;
        fontSizeMenu.setRowHeight(rowHeight);
        int h = rowHeight * fontSizeMenu.labels.length + 5;
        int top = dragItem.bounds.top - h;
        int width = dragItem.buttons[2].width;
        int left = dragItem.buttons[2].left;

        Paint paint = paintBelow1;
        int i = 0;
        while(i < fontSizeMenu.labels.length)
        {
            // Width fits the widest size plus a line height, 20 px and four fifths of
            // lineHeightBelow1, and is at least the button width.
            int itemWidth = lineHeight + 20 + lineHeightBelow1 * 4 / 5 + (((int) paint.measureText(fontSizeMenu.labels[i])));
            if(width < itemWidth) width = itemWidth;
            ++i;
        }
        // keep the popup below the title bar
        if (top < TT365.titleBarHeight) { top = TT365.titleBarHeight; h = dragItem.bounds.top - top; }
        fontSizeMenu.setBounds(left, top, width, h);

        fontSizeMenu.dragging = true;
        fontSizeMenu.redraw();
    }

    @Override
    public final byte getMode()
    {
        return 0;
    }

    @Override
    public final ChatInputEditor getChatScreen()
    {
        return chatHistory;
    }

    /**
     * The chat history area, ending at the top of the style bar while it is open.
     */
    @Override
    public final Frame getBounds()
    {
        int topY = chatHistory.bounds.top + chatHistory.bounds.height;

        if (dragItem!=null) topY = dragItem.bounds.top;
        return new Frame(chatHistory.bounds.left ,chatHistory.bounds.top,chatHistory.bounds.width,topY - chatHistory.bounds.top);
    }

    @Override
    public final TreeNode getChatInfo()
    {
        return null;
    }

    @Override
    public final FileSavePanel getSettings()
    {
        return null;
    }

    @Override
    public final int getType()
    {
        return 0;
    }

    @Override
    public final void onDismiss() {}

    /**
     * True while any overlay screen, bar drag, popup, menu, the Button in friendList, style bar,
     * font list or emoji panel is open, or while the global popup shows with more than one open
     * item.
     */
    @Override
    public final boolean isBusy()
    {
        return (settingsScreen!=null && settingsScreen.visible) || this.boardView!=null || this.helpView!=null || this.boardSettingsView!=null
                || (this.boardPanel!=null && !boardPanel.destroyed) || (this.blogDialog!=null && !blogDialog.closed)
                || (this.aboutScreen!=null && !aboutScreen.closed) || this.dragMode==1 || this.dragMode==2
                || (this.backgroundMenu!=null && this.backgroundMenu.dragging) || (this.alertDialog!=null && this.alertDialog.dragging)
                || (this.actionButton!=null && this.actionButton.pressed) || (this.brightMenu!=null && this.brightMenu.dragging)
                || menuPanel.dragging || (TT365.getOpenItemCount()>1 && TT365.popupWindow.showing)
                || friendList!=null || dragItem!=null || fontMenu!=null || fontSizeMenu!=null || emojiPanel!=null;
    }

    /**
     * Starts a one-shot PollTask 80 ms out unless one is pending or the table is destroyed; draw
     * cancels it on entry and calls this again while animated avatars remain.
     */
    public final void scheduleRefresh()
    {
        if (!destroyed && refreshTimer == null)
        {
            refreshTimer = new Timer();
            animator = new PollTask(this);
            refreshTimer.schedule(animator, 80L);
        }
    }

    /**
     * Same test as isBusy except that a bar drag does not count.
     */
    public final boolean hasOpenPopup()
    {
        boolean busy = true;
        if ((settingsScreen == null || !settingsScreen.visible) && boardView == null && helpView == null && boardSettingsView == null
                && (boardPanel == null || boardPanel.destroyed) && (blogDialog == null || blogDialog.closed)
                && (aboutScreen == null || aboutScreen.closed))
        {
            boolean menuShown = menuPanel.dragging
                    || backgroundMenu != null && backgroundMenu.dragging
                    || alertDialog != null && alertDialog.dragging
                    || actionButton != null && actionButton.pressed
                    || brightMenu != null && brightMenu.dragging;
            if (!menuShown && friendList == null && dragItem == null && fontMenu == null && fontSizeMenu == null
                    && emojiPanel == null && (TT365.getOpenItemCount() <= 1 || !TT365.popupWindow.showing))
            {
                busy = false;
            }
        }
        return busy;
    }

    /**
     * Closes the brightness value list.
     */
    @Override
    public final void refresh()
    {
        if (brightMenu.dragging)
        {
            brightMenu.dragging = false;
        }
    }

    /**
     * Redraws each open popup and returns true when any is open, the game menu included; it
     * changes no open flag.
     */
    public final boolean closePopups()
    {
        boolean closed = true;
        boolean anyClosed = false;
        if (backgroundMenu != null && backgroundMenu.dragging)
        {
            backgroundMenu.redraw();
            anyClosed = true;
        }
        if (alertDialog != null && alertDialog.dragging)
        {
            alertDialog.redraw();
            anyClosed = true;
        }
        if (actionButton != null && actionButton.pressed)
        {
            actionButton.redraw();
            anyClosed = true;
        }
        if (brightMenu != null && brightMenu.dragging)
        {
            brightMenu.redraw();
            anyClosed = true;
        }
        if (menuPanel.dragging)
        {
            menuPanel.redraw();
        }
        else
        {
            closed = anyClosed;
        }
        return closed;
    }

    /**
     * True when a full-screen screen is open. Unlike isBusy it also counts promptDialog, counts
     * settingsScreen even when hidden, and ignores the profile, blog and album screens.
     */
    public final boolean hasAnyDialog()
    {
        return settingsScreen != null || boardView != null || helpView != null || boardSettingsView != null || promptDialog != null;
    }

    /**
     * Sends the text command "<serverAddress>:<userId>:ST:0" through sendDBF; onReady calls it on
     * side 1 once both sides are ready.
     */
    public final void sendStatus()
    {
        String command = connection.serverAddress + ":" + userId + ":ST:0";
        TT365View.sendDBF(command);
    }

    public final void initTimers()
    {
        // Example: 3 minutes becomes 180000 ms. A zero or negative minute or move count in a
        // period restores that period's default.
        countdownActive = true;
        // time limits in milliseconds and move counts, with defaults when unset
        flipStartRow[0] = configMinutes[0] * 60000;
        flipStartCol[0] = configCounts[0];
        flipStartRow[1] = configMinutes[1] * 60000;
        flipStartCol[1] = configCounts[1];
        if (flipStartRow[0] <= 0 || flipStartCol[0] <= 0)
        {
            flipStartRow[0] = 180000;
            flipStartCol[0] = 10;
        }
        if (flipStartRow[1] <= 0 || flipStartCol[1] <= 0)
        {
            flipStartRow[1] = 120000;
            flipStartCol[1] = 5;
        }
        // Both sides start with the first period's move count and no periods used.
        for (int i = 0; i < 2; i++)
        {
            movesLeft[i] = flipStartCol[0];
            periodsUsed[i] = 0;
        }
    }

    /**
     * Sends type 23 with the table's user id and this client's id, both shorts, when the
     * connection has a session; failures are ignored.
     */
    public final void sendChessInfo()
    {
        try
        {
            if (connection.session!=null)
            {
                Packet packet = new Packet();
                packet.type = 23;
                packet.payload = new byte[4];
                byte b[] = ByteCodec.encodeShort(userId);
                packet.payload[0] = b[0]; packet.payload[1] = b[1];
                b = ByteCodec.encodeShort(connection.myId);
                packet.payload[2]=b[0]; packet.payload[3]=b[1];
                connection.send(packet.type,packet.payload);
            }
        }
        catch(Throwable e){}
    }

  /**
   * Writes gameRecord to its file: header bytes state, 1 and currentSide, four int lengths, first
   * name and timestamp, second name and timestamp, the label, timeA and timeB per side, then the
   * move data. Returns the file, or null on failure. Once a write is attempted gameRecord is
   * cleared either way, so another write needs a new saveRecord. Without a record or data nothing
   * happens.
   */
  public final File writeRecordFile()
  {
	if ((gameRecord != null) && (gameRecord.data != null)) {
	  try
	  {
		if (!gameRecord.cacheFile.exists()) {
		  gameRecord.cacheFile.createNewFile();
		}
		byte[] bytesA = ByteCodec.encodeUtf8(gameRecord.labels[0]);
		byte[] bytesB = ByteCodec.encodeUtf8(gameRecord.labels[1]);
		byte[] bytesC = ByteCodec.encodeUtf8(gameRecord.label);
		// 19-byte header, two timestamps (16) and four clock values (16)
		byte[] data = new byte[51 + bytesA.length + bytesB.length + bytesC.length + gameRecord.data.length];

		data[0] = gameRecord.state;
		data[1] = 1;
		data[2] = currentSide;

		// The four lengths sit at offsets 3, 7, 11 and 15; the names begin at 19.
		byte[] bytes1 = ByteCodec.encodeInt(bytesA.length);
		System.arraycopy(bytes1, 0, data, 3, bytes1.length);

		byte[] bytes2 = ByteCodec.encodeInt(bytesB.length);
		System.arraycopy(bytes2, 0, data, 7, bytes2.length);

		byte[] bytes3 = ByteCodec.encodeInt(bytesC.length);
		System.arraycopy(bytes3, 0, data, 11, bytes3.length);

		byte[] bytes4 = ByteCodec.encodeInt(gameRecord.data.length);
		System.arraycopy(bytes4, 0, data, 15, bytes4.length);

		int pos = 19;
		System.arraycopy(bytesA, 0, data, pos, bytesA.length);
		pos += bytesA.length;

		System.arraycopy(ByteCodec.encodeLong(gameRecord.timestamps[0]), 0, data, pos, 8);
		pos += 8;

		System.arraycopy(bytesB, 0, data, pos, bytesB.length);
		pos += bytesB.length;

		System.arraycopy(ByteCodec.encodeLong(gameRecord.timestamps[1]), 0, data, pos, 8);
		pos += 8;

		System.arraycopy(bytesC, 0, data, pos, bytesC.length);
		pos += bytesC.length;

		for (int i = 0; i < 2; ++i) {
		  byte[] timeABytes = ByteCodec.encodeInt(timeA[i]);
		  byte[] timeBBytes = ByteCodec.encodeInt(timeB[i]);
		  System.arraycopy(timeABytes, 0, data, pos, timeABytes.length);
		  pos += timeABytes.length;
		  System.arraycopy(timeBBytes, 0, data, pos, timeBBytes.length);
		  pos += timeBBytes.length;
		}

		System.arraycopy(gameRecord.data, 0, data, pos, gameRecord.data.length);
		byte[] fileData = gameRecord.data;

		FileOutputStream fos = null;
		try {
		  fos = new FileOutputStream(gameRecord.cacheFile);
		  fos.write(data, 0, data.length);
		  fos.flush();

		  return gameRecord.cacheFile;
		}
		catch (Throwable ioEx) {
		  ioEx.printStackTrace();
		  return null;
		}
		finally {
		  if (fos != null) {
			try {
			  fos.close();
			}
			catch (Throwable ex) {

			}
		  }

		  gameRecord = null;
		}
	  }
	  catch (Throwable ex) {
		ex.printStackTrace();
		gameRecord = null;
	  }
	}

	return null;
  }

  /**
   * 认负: with flags[2] set and the clock running, sends type 43 with the user id (third byte 0) and
   * ends the game as a win for the other side. endGame(2 - currentSide) means side 0 resigning
   * gives 2, a side 1 win.
   */
  public final void sendAck() {
	if ((!this.gameOver && this.flags[2]) && this.clockRunning) {
	  this.flags[1] = false;
	  this.flags[2] = false;
      byte[] bytes1 = ByteCodec.encodeShort(this.userId);
      byte[] bytes2 = new byte[3];
      System.arraycopy(bytes1, 0, bytes2, 0, 2);

      this.connection.send((byte) 43, bytes2);

	  endGame(2 - this.currentSide, "");
	}
  }

  /**
   * Asks to take back moves: seq is the index in moveHistory of this side's latest move, found
   * from the parity of moveCount2 - 1. When currentSide equals mySide its moves have even indexes,
   * otherwise odd. Example: the first mover with moveCount2 6 gets 5, lowered to 4. It goes out as
   * type 72 through connection.onPacket and disables 悔棋 and 提和; a negative seq sends nothing.
   */
  public final void sendUndo() {
	if (!this.gameOver && this.clockRunning) {
	  int seq;
	  synchronized (this) {
		seq = this.moveCount2 - 1;
		if (this.currentSide == this.mySide) {
		  if (seq % 2 != 0) {
			--seq;
		  }
		}
		else if (seq % 2 != 1) {
		  --seq;
		}

	  }

	  if (seq >= 0) {
		  this.flags[0] = false;
		  this.flags[1] = false;

		byte[] bytes1=ByteCodec.encodeShort(this.userId);
		byte[] bytes2=ByteCodec.encodeShort((short) seq);
		byte[] bytes3=new byte[bytes2.length+3];
		System.arraycopy(bytes1,0,bytes3,0,2);
		bytes3[2]=currentSide;
		System.arraycopy(bytes2,0,bytes3,3,bytes2.length);

		Packet packet = new Packet();
		packet.type = (byte) 72;
		packet.payload = bytes3;

		this.connection.onPacket(packet);
	  }
	}
  }

  /**
   * 提和: sends type 45 with the user id and currentSide when flags[1] is set and the clock runs; 提和
   * and 认负 are disabled until something enables them again.
   */
  public final void sendDrawOffer() {
	if (!this.gameOver && this.flags[1] && this.clockRunning) {
	  this.flags[1] = false;
	  this.flags[2] = false;
      byte[] bytes1 = ByteCodec.encodeShort(this.userId);
      byte[] bytes2 = new byte[3];
      System.arraycopy(bytes1, 0, bytes2, 0, 2);
      bytes2[2] = this.currentSide;

      this.connection.send((byte) 45, bytes2);
	}
  }

  /**
   * Asks the worker to end; run checks paused2 at the top of each pass. Nothing happens when no
   * worker exists.
   */
  public final void stopWorker() {
	if (this.worker != null) {
	  this.paused2 = true;
	  this.running = false;
	}
  }

  @Override
  public final FrameCursor findUser(long userId) {
	return null;
  }

  /**
   * Empties board and history, clears the four menu flags, the move count and the last-move cross;
   * both resetGame methods start from here.
   */
  public final void layoutTopBox(){
	board = new byte[8][8];
	history = new byte[8][8];

	for (int row = 0; row < 8; ++row) {
	  for (int col = 0; col < 8; ++col) {
		board[row][col] = 0;
		history[row][col] = 0;
	  }
	}

	for (int k = 0; k < flags.length; ++k) {
	  flags[k] = false;
	}

	moveCount2 = 0;
	lastCol = -1;
	lastMoveX = -1;
	lastCol2 = -1;
  }

  /**
   * Shows a non-cancellable 同意/放弃 dialog for a request; type, value and seq are stored for the
   * listeners. 73, 46 and 44 confirm this player's own 悔棋, 提和 and 认负; 45 and 72 ask whether to
   * accept a draw or an undo from the side named by value. Other types show an empty message.
   */
  public final void showConfirmDialog(byte type,byte value,short seq) {
	this.colorIndexA = type;
	this.colorIndexB = value;
	this.lastExtra = seq;

	String extra = "";
	if (type == 73) {
	  extra = "您确定要悔棋吗？";
	}
	else if (type == 46) {
	  extra = "您确定要提和吗？";
	}
	else if (type == 44) {
	  extra = "您确定要认负吗？";
	}
	else if (type == 45) {
	  extra = "[" + ReaderThread.sideName(String.valueOf(value)) + "]提和，您同意吗？";
	}
	else if (type == 72) {
	  extra = "[" + ReaderThread.sideName(String.valueOf(value)) + "]要悔棋，您同意吗？";
	}

	AlertDialog dialog = null;
	AlertDialog.Builder builder = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(extra).setPositiveButton("同意",

		new ActionClickListener(this)

	).setNegativeButton("放弃", new ConfirmClickListener(this));

	dialog = builder.create();
	dialog.setCanceledOnTouchOutside(false);
	dialog.setCancelable(false);
	// The key listener takes over the back key while the dialog is up.
	dialog.setOnKeyListener(new GameBackKeyListener(this));
	dialog.show();
  }

  /**
   * Queues a packet for the worker only while the clock runs; reliable becomes enabled, which
   * makes applyMove pause for the blink.
   */
  public final void sendPacket(byte type, byte[] payload, boolean reliable) {
	if (this.clockRunning) {
	  Packet packet = new Packet();
	  packet.type = type;
	  packet.payload = payload;
	  packet.enabled = reliable;
	  queueEvent(packet);
	}
  }

  /**
   * Indexes 0 to 2 select the first three timer colours. Every other value, including negatives,
   * sets textColor4.
   */
  @Override
  public final void setValue(int color) {
	if (this.colorIndex == 0) {
	  this.textColor1 = new ArgbColor(color, false);
	}
	else if (this.colorIndex == 1) {
	  this.textColor2 = new ArgbColor(color, false);
	}
	else if (this.colorIndex == 2) {
	  this.textColor3 = new ArgbColor(color, false);
	}
	else {
	  this.textColor4 = new ArgbColor(color, false);
	}

	// Calls isCurrentMark and saves the theme at once, so the new colour persists.
	TT365 app = TT365.instance;
	TT365.isCurrentMark((LayoutPanel) this);
	logBackgroundColors();
  }

  /**
   * Marks side index as ready (0 or 1; others are ignored) and stores side as mySide; while the
   * other side is not ready yet the board is cleared. Once both are ready with no game running, or
   * after gameOver, or when viewOnly: a seated player leaves the start to side 1, which calls
   * sendStatus, while autoMark, gameOver or viewOnly start the game here with resetGame(true).
   */
  public final void onReady(int index, byte side) {
	if (index >= 0 && index <= 1) {
	  synchronized (this) {
		this.flags2[index] = true;
		this.mySide = side;
		if(!this.flags2[1-index]){
		  layoutTopBox();
		}
	  }

	  if((!this.clockRunning||this.gameOver||this.viewOnly)&&flags2[0]&&flags2[1]){
		if(!autoMark&&!this.gameOver&&!this.viewOnly){
		  if(this.currentSide==1){
			sendStatus();
		  }
		}
		else{
		  resetGame(true);
		}
	  }
	}
  }

  /**
   * Touch-down: gives the point to the first taker in a fixed order: the settings screen, the
   * other open screens, the style bar, font lists, emoji panel, chat popups, brightness and
   * background menus, avatar menu, game menu and global popup. Failing those it closes open
   * popups, or presses a button, starts a bar or divider drag, picks an avatar or selects a board
   * square. setScroll finishes the same press on touch-up.
   */
  @Override
  public final void setSize(int x, int y){
	try {
	  lostTouch = false;
	  if (this.settingsScreen != null && this.settingsScreen.visible) {
		BoardScreen panel = this.settingsScreen;
		panel.attached = true;
		panel.dragMode = -1;
		// the thumb accepts touches 8 pixels beyond its edges along the scroll axis
		if (panel.stackedLayout) {
		  if (x >= panel.dragBounds.left && x < panel.dragBounds.left + panel.dragBounds.width
			  && y >= panel.dragBounds.top - 8 && y < panel.dragBounds.top + panel.dragBounds.height + 8) {
			panel.dragMode = 1;
			panel.dragAxis = 2;
		  }
		}
		else if (x >= panel.dragBounds.left - 8 && x < panel.dragBounds.left + panel.dragBounds.width + 8
			&& y >= panel.dragBounds.top && y < panel.dragBounds.top + panel.dragBounds.height) {
		  panel.dragMode = 1;
		  panel.dragAxis = 1;
		}
		if (panel.dragMode == 1) {
		  panel.dragRect.set(panel.dragBounds);
		  panel.dragStartX = x;
		  panel.dragStartY = y;
		  panel.dragX = x;
		  panel.dragY = y;
		  if (panel.dragAxis == 2) {
			panel.dragY = panel.dragRect.top + 1;
		  }
		  else {
			panel.dragX = panel.dragRect.left + 1;
		  }
		  TT365.touchTracker.reset();
		  TT365.dragHandler.reset(panel);
		}
		else if (panel.topPanel.bounds.containsPoint(x, y)) {
		  panel.topPanel.onTouchDown(x, y);
		}
		else if (panel.picker.bounds.containsPoint(x, y)) {
		  panel.picker.onPress(x, y);
		}
		else if (panel.controller.bounds.containsPoint(x, y)) {
		  panel.controller.handleTap(x, y);
		}
	  }
	  else if (boardView != null) {
		boardView.setSize(x,y);
	  }
	  else if (helpView != null) {
		helpView.onPress(x,y);
	  }
	  else if (boardSettingsView != null) {
		boardSettingsView.setSize(x,y);
	  }
	  else if (boardPanel != null && !boardPanel.destroyed) {
		boardPanel.setSize(x,y);
	  }
	  else if (blogDialog != null && !blogDialog.closed) {
		blogDialog.setSize(x,y);
	  }
	  else if (aboutScreen != null && !aboutScreen.closed) {
		aboutScreen.setSize(x,y);
	  }
	  else {
	  // The Button in friendList disappears on any touch-down.
	  if (friendList != null) {
		friendList = null;
		TT365 app = TT365.instance;
		TT365.isCurrentMark((LayoutPanel) this);
	  }
	  if (dragItem != null && dragItem.bounds.containsPoint(x, y)) {
		dragItem.onPress(x,y);
	  }
	  else if(fontMenu!=null&&fontMenu.contains(x,y)){
		fontMenu.onTouchDown(x,y);
	  }
	  else if(fontSizeMenu!=null&&fontSizeMenu.contains(x,y)){
		fontSizeMenu.onTouchDown(x,y);
	  }
	  else if (emojiPanel != null && emojiPanel.bounds.containsPoint(x, y)) {
		emojiPanel.onPress(x, y);
	  }
	  else if(chatHistory!=null&&chatHistory.editMenu!=null&&
			  chatHistory.editMenu.dragging&&chatHistory.editMenu.contains(x,y)){
		chatHistory.editMenu.onTouchDown(x,y);
	  }
	  else if(chatHistory!=null&&chatHistory.pasteMenu!=null&&
			  chatHistory.pasteMenu.dragging&&chatHistory.pasteMenu.contains(x,y)){
		chatHistory.pasteMenu.onTouchDown(x,y);
	  }
	  else if(chatInputBox!=null&&chatInputBox.editMenu!=null&&
			  chatInputBox.editMenu.dragging&&chatInputBox.editMenu.contains(x,y)){
		chatInputBox.editMenu.onTouchDown(x,y);
	  }
	  else if(chatInputBox!=null&&chatInputBox.pasteMenu!=null&&
			  chatInputBox.pasteMenu.dragging&&chatInputBox.pasteMenu.contains(x,y)){
		chatInputBox.pasteMenu.onTouchDown(x,y);
	  }
	  else if(brightMenu!=null&&brightMenu.dragging&&brightMenu.contains(x,y)){
		brightMenu.onTouchDown(x,y);
	  }
	  else if(actionButton!=null&&actionButton.pressed&&actionButton.contains(x,y)){
		actionButton.onTouchDown(x,y);
	  }
	  else if(backgroundMenu!=null&&backgroundMenu.dragging&&backgroundMenu.contains(x,y)){
		backgroundMenu.onTouchDown(x,y);
	  }
	  else if(alertDialog!=null&&alertDialog.dragging&&alertDialog.contains(x,y)){
		alertDialog.onTouchDown(x,y);
	  }
	  else if(menuPanel!=null&&menuPanel.dragging&&menuPanel.contains(x,y)){
		menuPanel.onTouchDown(x,y);
	  }
	  else if(TT365.popup.shown){
		if(TT365.popup.contains(x,y)){
		  TT365.popup.onTouchDown(x,y);
		}
		else{
		  TT365.popup.shown=false;
		  lostTouch=true;
		  TT365 app=TT365.instance;
		  TT365.isCurrentMark((LayoutPanel) this);
		}
	  }
	  else if(clearDirtyFlags()){
		lostTouch=true;
		if(boardLocked&&!fullScreenSetting){
		  requestMove(true);
		}
		else{
		  TT365 app=TT365.instance;
		  TT365.isCurrentMark((LayoutPanel) this);
		}
	  }
	else {
	  this.bgIndex = -1;
	  // disabled = true gives the pressed look; setScroll clears it and acts only if the release
	  // is still inside.
	  if (this.chatPanel != null && this.chatPanel.visible && this.chatPanel.containsPoint(x, y)) {
		this.chatPanel.disabled = true;
		if (isReady()) {
		  this.chatPanel.drawToSurface();
		}
	  }
	  else if (TT365.getOpenItemCount() > 0 && TT365.statusBar.contains(x, y)) {
		TT365.statusBar.pressed = true;
		TT365.statusBar.onClick();
	  }
	  else if (this.minusButton != null && this.minusButton.visible && this.minusButton.containsPoint(x, y)) {
		this.minusButton.disabled = true;
		if (isReady()) {
		  this.minusButton.drawToSurface();
		}
	  }
	else if(this.addButton != null && this.addButton.visible && this.addButton.containsPoint(x, y)) {
		this.addButton.disabled = true;
		if (isReady()) {
		  this.addButton.drawToSurface();
		}
	  }
	else {
	  // Viewer buttons are tested first and end the touch-down when one is hit.
	  if (this.aiMode) {
		this.pageIndex = -1;

		for (int i = 0; i < this.emotes.length; ++i) {
		  if (this.emotes[i].enabled && this.emotes[i].containsPoint(x, y)) {
			this.pageIndex = i;
			break;
		  }
		}

		if (this.pageIndex != -1) {
		  this.emotes[this.pageIndex].disabled = true;
		  if (isReady()) {
			this.emotes[this.pageIndex].drawToSurface();
		  }
		  return;
		}
	  }

	  // The 菜单 button in the menu strip, only with fullScreenSetting on.
	  if (this.boardRect2 != null && this.boardRect2.containsPoint(x, y) && this.fullScreenSetting) {
		for (int i = 0; i < this.buttons.length; ++i) {
		  if (this.buttons[i].containsPoint(x, y)) {
			this.activeButton = i;
			this.buttons[i].disabled = true;
			if (isReady()) {
			  this.buttons[i].drawToSurface();
			}
			return;
		  }
		}
	  }

	// Below the board in the plain board view, a hit on top item 0 presses topBox.
	if(y >= this.boardRect.top + this.boardRect.height && this.turnState <= 0 && !this.fullScreenSetting){
	  int pieceIndex = hitTest(x,y);
	  if(pieceIndex != -1 && pieceIndex == 0){
		topBox.disabled = true;
		if (isReady()) {
		  topBox.drawToSurface();
		}
	  }
	}
	else if (this.colorHighlight != null && this.colorHighlight.containsPoint(x, y) && this.fullScreenSetting) {
		this.playerTable.onPress(x, y);
	  }
	else if(this.colorMenu != null && this.fullScreenSetting && this.colorMenu.hitEdge(x, y, 1, this.blackToMove)){
		this.dragMode = 1;
		this.dragRect.set(this.colorMenu);
		this.downX = x;
		this.downY = y;
		this.dragX = this.downX;
		this.dragY = this.downY;
		if (this.blackToMove) {
		  this.dragIndex = 2;
		  this.dragY = this.dragRect.top + 1;
		}
		else {
		  this.dragIndex = 1;
		  this.dragX = this.dragRect.left + 1;
		}
		TT365 app = TT365.instance;
		TT365.isCurrentMark((LayoutPanel) this);
		TT365.dragHandler.reset(this);
	  }
	else if(this.colorTitle != null && this.fullScreenSetting && this.colorTitle.hitEdge(x, y, 2, this.blackToMove)){
		this.dragMode = 2;
		this.dragRect.set(this.colorTitle);
		this.downX = x;
		this.downY = y;
		this.dragX = this.downX;
		this.dragY = this.downY;
		if (this.blackToMove) {
		  this.dragIndex = 1;
		  this.dragX = this.dragRect.left + 1;
		}
		else {
		  this.dragIndex = 2;
		  this.dragY = this.dragRect.top + 1;
		}
		TT365 app = TT365.instance;
		TT365.isCurrentMark((LayoutPanel) this);
		TT365.dragHandler.reset(this);
	  }
	else if(this.bottomPanel != null && this.bottomPanel.containsPoint(x, y) && (this.fullScreenSetting || this.turnState == 1)){
		this.hasChat = true;
		if (this.boardTitle.hitEdge(x, y, 3, true)) {
		  this.dragMode = 3;
		  this.dragRect.set(this.boardTitle);
		  this.downX = x;
		  this.downY = y;
		  this.dragX = this.downX;
		  this.dragY = this.downY;
		  this.dragIndex = 2;
		  this.dragY = this.dragRect.top + 1;
		  if (isReady()) {
			this.drawFrame();
		  }
		  TT365.dragHandler.reset(this);
	}
else if (this.boardLayout.bounds.containsPoint(x, y)) {
		  this.boardLayout.onTouchDown(x, y);
		}
		else if (this.chatHistory.bounds.containsPoint(x, y)) {
		  this.chatHistory.onTouchDown(x, y);
		}
		else if (this.chatInputBox.bounds.containsPoint(x, y)) {
		  this.chatInputBox.onTouchDown(x, y);
		}

	  }
	else {
	  // An avatar press marks it for the red frame and ends the touch-down, so no square is
	  // selected.
	  this.bgIndex = -1;
	if (this.layoutMode > 0) {
		for (int i = 0; i < this.hitRects.length; ++i) {
		  if (this.hitRects[i].contains(x, y)) {
			this.bgIndex = i;
			break;
		  }
		}

	  if (this.bgIndex != -1) {
			TT365 app = TT365.instance;
			TT365.isCurrentMark((LayoutPanel) this);
			return;
		  }
		}

	  if (!this.aiMode) {
		// The board selection is cleared on every board press and set again only for an empty
		// square on this side's turn.
		this.selectedIndex = -1;
		this.hintCol = -1;
		try {
		  if (!this.aiMode) {
			boolean flag=false;
			synchronized(this) {
			  if(activeSide != this.currentSide || this.gameOver || !this.clockRunning){
				flag = true;
			  }
			}

			if(flag) {
			  playWarning();
			}
			else{
			  // Same mapping as handleTap: pixels to cell, mirrored for side 0.
			  int dx=x - (this.boardX + this.margin);
			  int dy=y - (this.boardY + this.margin);
			  int cellX=dx/cellSize;
			  int cellY=dy/cellSize;
			  if(cellX>=0&&cellX<=7&&cellY<=7&&cellY>=0){
				int left = this.boardX;
				int marginX = this.margin;
				int cellWidth = this.cellSize;
				int top = this.boardY;
				int marginY = this.margin;
				int cellHeight = this.cellSize;
				if(this.currentSide==0){
				  cellX=7-cellX;
				  cellY=7-cellY;
				}
				// only an empty square can be selected
				boolean occupied=true;
				synchronized(this){
				  if(this.board[cellX][cellY]==0){
					occupied=false;
				  }
				}
				if(occupied){
				  playWarning();
				}
				else{
				  this.selectedIndex=cellX;
				  this.hintCol=cellY;
				}
			  }
			  else{
				playWarning();
			  }
			}
		  }
		}
		catch (Throwable ex) {
		  ex.printStackTrace();
		}
	  }
	  }
	}
	}
	}
	}
	catch (Throwable ex) {
	  Log.i("KKK", "ex1=" + ex.toString());
	  ex.printStackTrace();
	}
  }

	/**
	 * 设置窗口边界
	 * 
	 * @param left
	 *            区域左边界
	 * @param top
	 *            区域顶边界
	 * @param width
	 *            区域宽度
	 * @param height
	 *            区域高度
	 */
	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		if (gameRect.left != left || gameRect.top != top || gameRect.width != width
				|| gameRect.height != height) {
			gameRect.left = left;
			gameRect.top = top;
			gameRect.width = width;
			gameRect.height = height;

			boardDirty = true;
			frameDirty = true;

			if (this.settingsScreen != null) this.settingsScreen.enabled = true;
			if (this.boardView != null) this.boardView.needsLayout = true; 
			if (helpView != null) helpView.needsLayout = true;
			if (boardSettingsView != null) boardSettingsView.layoutDirty = true;
		}
	}

	/**
	 * 游戏结束
	 * 
	 * @param color
	 *            结果：0为和棋，否则为获胜方序号加一
	 * @param body
	 *            结果提示的前缀
	 */
	public final void endGame(int color, String body) {
		synchronized (this) {
			// A second call after the clock stopped returns here, so results and scores are
			// applied once per game.
			if (!clockRunning) {
				return;
			}
			
			clockRunning = false;

			// 对局结束
			colorTurn = -1;
			selectedPiece = -1;

			finished = false;
			// Both sides must signal ready again before the next game.
			this.flags2[0] = false;
			this.flags2[1] = false;			
			
		}

		String text = body + "本局结果：";
		// A draw adds 1 to both scores and a win 2 to the winner: color 2 gives side 1 two points.
		if (color == 0) {
			text += "和棋！";
			scores[0]++;
			scores[1]++;
		} else {
			text += ReaderThread.sideName(color - 1) + "胜！";
			scores[color - 1] += 2;
		}

		try {
			if (!aiMode) {
				saveRecord();
				// Local saving is refused when the qipus folder under rootDir holds more than 1000
				// files.
				if (saveLocal) {
					// 存入文件
					File directory = new File(TT365.rootDir, "hbq");
					File folder2 = new File(directory, "qipus");
					boolean flag = true;
					if (directory.exists() && folder2.exists()){
						File[] files = folder2.listFiles();					
						if (files != null && files.length > 1000){
							TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0, null);
							flag = false;
						}
					}
					
					if (flag) {
						File file;
						if ((file = writeRecordFile()) == null) {
							TT365.mainView.showDialog("保存失败！", 0, null);
						} else {
							TT365.mainView.showDialog("本局棋谱成功保存于[" + file.getName()
									+ "]，请在大厅里点棋谱菜单打开。", 0, null);
						}
					}
				} else if (gameRecord != null) {
					// 保存
					TT365.mainView.sendDBF(connection.serverAddress + ":"
							+ userId + ":AG2:Save:");
				}
			}
		} catch (Throwable b) {
			b.printStackTrace();
		}
		
		TT365.mainView.showDialog(text, 0, this);

		// The 开始 button returns, and 悔棋, 提和 and 认负 are disabled; flags[3], 保存棋谱, keeps its state.
		if (!gameOver2) {
			if (chatPanel != null)
				chatPanel.visible = true;
		
			for (int i = 0; i < flags.length - 1; i++)
				flags[i] = false;
		}

		if (soundEnabled)
			TT365.instance.recordStat(R.raw.cch_gameover, 1000L, 0L);

	}

	/**
	 * Handles a chosen row of any of the table's lists, told apart by sender: the game menu
	 * (matched by label text, so both label sets work), the background menu (by index), the
	 * brightness values, the avatar menu and the font name and size lists.
	 */
	@Override
	public final void onItemClick(int index, String text, Object sender) {

		if (sender == menuPanel) {

			// 悔棋, 提和 and 认负 are sent to the server as text commands with codes 73, 46 and 44, only
			// when the matching flag allows; showConfirmDialog uses the same codes.
			if (text.equals("悔棋")) {
				finishPendingDialog(true);
				if (flags[0])
					TT365.mainView.sendDBF(connection.serverAddress
							+ ":" + userId+ ":AG:73"+":0:0");

			} else if (text.equals("提和")) {
				finishPendingDialog(true);
				if (flags[1])
					TT365.mainView.sendDBF(connection.serverAddress
							+ ":" + userId + ":AG:46"+":0:0");

			} else if (text.equals("认负")) {
				finishPendingDialog(true);
				if (flags[2])
					TT365.mainView.sendDBF(connection.serverAddress
							+ ":" + userId + ":AG:44"+":0:0");

			} else if (text.equals("保存棋谱")) {
				// While the clock runs the record is built first; a built record is then offered
				// to the server with AG2:Save, and showSaveDialog handles a message whose action
				// is Save.
				finishPendingDialog(true);
				if (flags[3]){
					if (clockRunning){
						try {
							saveRecord();
						} catch (Throwable b) {
							gameRecord = null;
							b.printStackTrace();
						}
					}
					if (gameRecord != null){
						// 保存
						TT365.mainView.sendDBF(connection.serverAddress
							+ ":" + userId + ":AG2:Save:");
					}
				}
					

			} else if (text.equals("查看")) {
				finishPendingDialog(false);

				if (boardView == null) {
					boardView = new MatchPanel(this);
					boardView
							.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth,
									ChatLayout.screenHeight - TT365.titleBarHeight);
					ListItem w = TT365View.getSelectedPanel();
					if (w != null && w == currentPage) {
						this.setEnabled(false);
						TT365.instance.isCurrentMark(this);
					}
				}

			} else if (text.equals("聊天")) {
				finishPendingDialog(false);
				requestMove(true);
			} else if (text.equals("旁观者")) {
				finishPendingDialog(false);
				showFriendList(false);
			} else if (text.equals("接受聊天")) {
				// Toggles flip the setting and its check mark, call isCurrentMark and persist; the
				// chat toggle also tells the server.
				chatEnabled = !chatEnabled;
				if (chatEnabled) {
					menuPanel.checked[index] = true;
				} else {
					menuPanel.checked[index] = false;
				}
				TT365.instance.isCurrentMark(this);
				persistSettings();
				this.sendSoundState();

			} else if (text.equals("开声音")) {
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					menuPanel.checked[index] = true;
				} else {
					menuPanel.checked[index] = false;
				}
				TT365.instance.isCurrentMark(this);
				persistSettings();

			} else if (text.equals("走子动画")) {
				animateWalk = !animateWalk;
				if (animateWalk) {
					menuPanel.checked[index] = true;
				} else {
					menuPanel.checked[index] = false;
				}
				TT365.instance.isCurrentMark(this);
				persistSettings();
			
			} else if (text.equals("背景")) {
				finishPendingDialog(false);

				// The background menu opens against the right screen edge, about dividerY.
				drawSeatMenu(screenWidth, dividerY);
				TT365.instance.isCurrentMark(this);
			} else if (text.equals("设置")) {
				finishPendingDialog(false);

				// The settings screen covers the board's left, top and width down to the screen
				// bottom; enabled makes draw lay it out.
				this.settingsScreen = new BoardScreen(this);
				BoardScreen screen = this.settingsScreen;
				int left = boardRect.left;
				int top = boardRect.top;
				int width = boardRect.width;
				int height = ChatLayout.screenHeight - boardRect.top;
				if (screen.panelBounds.left != left || screen.panelBounds.top != top
						|| screen.panelBounds.width != width || screen.panelBounds.height != height) {
					screen.panelBounds.left = left;
					screen.panelBounds.top = top;
					screen.panelBounds.width = width;
					screen.panelBounds.height = height;
					screen.enabled = true;
				}
				this.settingsScreen.visible = true;
				ListItem w = TT365View.getSelectedPanel();
				if (w != null && w == currentPage) {
					this.setEnabled(false);
					TT365.instance.isCurrentMark(this);
				}

			} else if (text.equals("帮助")) {
				finishPendingDialog(false);

				if (helpView == null) {
					StringBuffer buf = new StringBuffer();
					buf.append("如何走子？\n");
					buf.append("当轮您下棋时，用手指点棋子，再点目的地。\n\n"
								);
					buf.append("只有轮您下棋时，您才能悔棋。\n\n"
								);
					buf
							.append("在聊天时，有几个图标按钮，它们是什么功能？\n如果您不知道某个图标按钮的功能，用手指按住它，然后拖动，就会弹出它的功能提示。\n\n"
								);
					buf
							.append("在聊天时，如何进行文字输入？\n如果聊天框附近有键盘图标按钮，用手指点键盘图标按钮，就弹出软键盘；如果聊天框附近没有键盘图标按钮，用手指点聊天输入框，就弹出软键盘。\n"
								);
					helpView = new ChatInputPanel(this, 0);
					helpView.setText(buf.toString());
					helpView.title = "帮助";

					ListItem w = TT365View.getSelectedPanel();
					if (w != null && w == currentPage) {
						this.setEnabled(false);
						TT365.instance.isCurrentMark(this);
					}
				}
			} else if (text.equals("半屏模式")) {
				// The row's check state is copied into fullScreenSetting. Dirty flags, resetting
				// playerTable's scroll and saving happen only when the setting changes. The menu
				// scroll reset and the layout calls run every time.
				menuPanel.checked[index] = !menuPanel.checked[index];
				if (backgroundMenu != null)
					backgroundMenu.scrollOffset = 0;
				if (alertDialog != null)
					alertDialog.scrollOffset = 0;
				if (this.brightMenu != null)
					brightMenu.scrollOffset = 0;
				if (menuPanel != null)
					menuPanel.scrollOffset = 0;

				boolean fullScreenSetting2 = menuPanel.checked[index];

				if (fullScreenSetting != fullScreenSetting2) {
					fullScreenSetting = fullScreenSetting2;
					
					boardDirty = true;
					frameDirty = true;
					
					if (playerTable != null) {
						playerTable.scrollX = 0;
						playerTable.scrollY = 0;
					}
					
					if (this.settingsScreen != null) this.settingsScreen.enabled = true;
					if (this.boardView != null) this.boardView.needsLayout = true; 
					if (helpView != null) helpView.needsLayout = true;
					if (boardSettingsView != null) boardSettingsView.layoutDirty = true;
					persistSettings();
				}
				
				// 设置全屏/半屏
				if (fullScreenSetting) {
					this.layoutBoard();
					this.layoutClock();
					setVisible(false);
				} else {
					setEnabled(true);
				}
				finishPendingDialog(true);
			} else if (text.equals("取消")) {
				finishPendingDialog(true);
			} else if (text.equals("离去")) {
				this.leaving = true;
				String question = "确认离去吗？";
				if (clockRunning && !gameOver2 && !endFlag) {
					question = "逃跑罚分，退出吗？";
				}
				finishPendingDialog(true);
				TT365.mainView.postEvent("TT_AskDia2", "BD_Left:" + connection.serverAddress + ":"
						+ userId + ":" + question);
			}
		} else if (sender == this.backgroundMenu) {
			clearDirtyFlags();
			// A negative index means the menu closed without a choice.
			if (index < 0) {
				TT365.instance.isCurrentMark(this);

			} else if (index < TT365.backgroundNames.length) {
				this.backgroundName = null;
				this.bgChoice = index;
				this.actionButton.mode = 0;
				this.actionButton.brightness = 0;
				this.actionButton.contrast = 0;

				// 按设置调整亮度
				int[] backs = ThemeStore.readTheme(
						"hbq", TT365.argsList[bgChoice]);
				if (backs == null || backs.length < 6) {
					backs = ThemeStore.getThemeColors(bgChoice);
				}
				if (backs != null && backs.length > 5) {
					backgroundMode = backs[0];
					backgroundValue = backs[1];
					this.textColor1 = new ArgbColor(backs[2], false);
					this.textColor2 = new ArgbColor(backs[3], false);
					this.textColor3 = new ArgbColor(backs[4], false);
					this.textColor4 = new ArgbColor(backs[5], false);

					if (backgroundValue <= 0)
						backgroundMode = 0;
					if (backgroundMode == 1) {
						this.actionButton.mode = 1;
						this.actionButton.brightness = backgroundValue;
					} else if (backgroundMode == -1) {
						this.actionButton.mode = 2;
						this.actionButton.contrast = backgroundValue;
					}
				} else {
					if (index < 3) {
						backgroundMode = 0;
						backgroundValue = 0;
					} else {
						backgroundMode = -1;
						backgroundValue = 50;
					}
				}

				// backgroundDirty makes the next draw reload the picture.
				this.needsRedraw = false;
				this.backgroundDirty = true;
				backgroundMenu.focusedRow = index;
				backgroundMenu.dragging = false;
				TT365.instance.isCurrentMark(this);
			} else if (index == TT365.backgroundNames.length) {
				backgroundMenu.dragging = false;
				TT365.mainView.startTreeGen(this);
			} else if (index == TT365.backgroundNames.length + 1) {
				if (this.backgroundName != null || this.bgChoice != -1) {
					// 调整亮度

					actionButton.rowHeight = ChatLayout.lineHeight
							+ (ChatLayout.lineHeight * 2) / 3;
					
					int popupHeight = actionButton.rowHeight
							* actionButton.labels.length + 10;
					int w = 120;
					Paint paint = ChatLayout.paintBelow1;
					for (int i = 0; i < actionButton.labels.length; i++) {
						int w2 = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2
								+ (int) paint.measureText(actionButton.labels[i]);
						if (w < w2) w = w2;
					}

					int popupX = backgroundMenu.bounds.left
							+ backgroundMenu.bounds.width;
					int popupY = backgroundMenu.bounds.top + 3
							+ backgroundMenu.getRowHeight() * index
							+ backgroundMenu.getRowHeight() / 2
							- popupHeight / 2;

					if (popupX + w > screenWidth)
						popupX = screenWidth - w;
					if (popupX < 0)
						popupX = 0;

					popupY -= popupHeight / 5;

					if (popupY < TT365.titleBarHeight)
						popupY = TT365.titleBarHeight;
					if (popupY + popupHeight > dividerY)
						popupY = dividerY - popupHeight;
					if (popupY < TT365.titleBarHeight) {
						popupY = TT365.titleBarHeight;
						popupHeight = dividerY - popupY;
					}

					actionButton.mode = 0;
					actionButton.brightness = 0;
					actionButton.contrast = 0;
					if (backgroundValue <= 0)
						backgroundMode = 0;
					if (backgroundMode == 1) {
						actionButton.mode = 1;
						actionButton.brightness = backgroundValue;
					} else if (backgroundMode == -1) {
						actionButton.mode = 2;
						actionButton.contrast = backgroundValue;
					}

					actionButton.setBounds(popupX, popupY, w,
							popupHeight);
					actionButton.pressed = true;

					backgroundMenu.dragging = true;
					TT365.instance.isCurrentMark(this);
					return;
				} else {
					TT365.mainView.showDialog(
								"未选定背景图片，不需要进行亮度调整！", 0, null);
				}
			} else if (index >= TT365.backgroundNames.length + 2
					&& index < TT365.backgroundNames.length + 6) {
				// Rows k + 2 to k + 5 give colorIndex 0 to 3; colorSource set to this makes the
				// colour picker report back through setValue.
				colorIndex = index - TT365.backgroundNames.length - 2;
				TT365View.colorSource = this;
				backgroundMenu.dragging = false;
				TT365.instance.isCurrentMark(this);
				TT365.mainView.log( "TT_ColorPDia");
			} else {
				clearDirtyFlags();
				TT365.instance.isCurrentMark(this);
			}
		} else if (sender == this.brightMenu) {
			// Row i gives (i + 1) * 2, matching the labels: row 9 gives 20.
			if (actionButton.mode == 1) {
				actionButton.setBrightness((index + 1) * 2);
			} else if (actionButton.mode == 2) {
				actionButton.setContrast((index + 1) * 2);
			}

			brightMenu.dragging = false;

			TT365.instance.isCurrentMark(this);
		} else if (sender == this.alertDialog) {
			// Every row except 头像动画 needs a live session; 头像动画 still works offline.
			if (ChatManager.sendThread == null && !"头像动画".equals(text)) {
				alertDialog.dragging = false;
				TT365.mainView.showDialog("您目前TT已离线，无法执行此操作！",
							0, null);
				return;

			}

			PendingItem entry = null;
			if (this.selectedSeat != -1) {
				entry = new PendingItem();
				entry.text = players[selectedSeat].title;
			}

			// 联系人
			if (entry != null) {

				if (text.equals("加为TT好友")) {
					alertDialog.dragging = false;

					TT365.startAddFriend(entry);

				} else if (text.equals("看资料")) {

					alertDialog.dragging = false;

					SaveData data = ChatManager.getPeerInfo(entry.text);
					TreeNode item = new TreeNode();
					item.name = entry.text;
					item.id = this.players[selectedSeat].timestamp;
					boardPanel = new ProfileEditor(item, data, true, this, 0);
					boardPanel.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.titleBarHeight);
					ChatManager.putGroupInfo(item.name, boardPanel);

					boardPanel.loadProfile();

				} else if (text.equals("看相册")) {

					alertDialog.dragging = false;

					aboutScreen = new PhotoAlbumView(entry.text, entry.time,
							true, this, 0 );
					aboutScreen.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.titleBarHeight);
					ChatManager.putProfile(entry.text, aboutScreen);
					aboutScreen.loadList();

				} else if (text.equals("看微博")) {

					alertDialog.dragging = false;
					com.tt365.blacklist.data.TreeNode item = new com.tt365.blacklist.data.TreeNode();
					item.title = entry.text;
					blogDialog = new WeiboPage(entry.text,
							entry.time, item, 2, this, 0 );
					blogDialog.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.titleBarHeight);
					ChatManager.putContact(entry.text, blogDialog);
					blogDialog.load();

				} else if (text.equals("头像动画")) {
					// 头像动画 toggles avatarAnimation and saves it in byte 6 of ints.tt; the menu
					// stays open.
					alertDialog.checked[index] = !alertDialog.checked[index];
					if (alertDialog.checked[index]) {
						avatarAnimation = 1;
					} else {
						avatarAnimation = 0;
					}
					this.alertDialog.redraw();
					this.saveSettings();

				} else {
					alertDialog.dragging = false;
					TT365.mainView.resetDialogs();
				}
			} else {
				alertDialog.dragging = false;
				TT365.mainView.resetDialogs();

			}

		} else if (sender == this.fontMenu) {

			// The font name is clamped, saved and applied to the selected input text.
			TT365.chatFont.fontName = text;
			FontTable.clampFont(TT365.chatFont);

			ChatFontStore.saveChatFont();

			fontMenu = null;
			this.confirm(false);

			TT365.instance.isCurrentMark(this);
		} else if (sender == this.fontSizeMenu) {

			// Rows of fontSizeMenu must be numbers; other text makes parseInt throw
			// NumberFormatException.
			int val = Integer.parseInt(text);

			TT365.chatFont.fontSize = val;
			FontTable.clampFont(TT365.chatFont);
			ChatFontStore.saveChatFont();

			fontSizeMenu = null;
			this.confirm(false);

			TT365.instance.isCurrentMark(this);
		}
	}

    /**
     * Paints the whole table: an open overlay screen alone if there is one, otherwise the board
     * view, then the chat area or player table for the layout, bar drag feedback, and the popups
     * and tool panels on top. Each frame first cancels the pending overlay refresh and deactivates
     * all pooled avatar overlays, which drawBoard2 reactivates. The worker thread is started from
     * here whenever none is running.
     */
    @Override
    public final void draw(Canvas canvas) {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        } catch (Throwable ex) { }
        try {
            animator = null;
            refreshTimer = null;
            if (moveList != null) {
                int i = 0;
                try {
                    for (; i < moveList.size; i++) {
                        Piece piece = ViewPool.get(moveList, i);
                        if (piece != null) piece.active = false;
                    }
                } catch (Throwable ex) { }
            }
            overlayIndex = 0;

            if (boardDirty) {
                layoutBoard();
            }
            if (frameDirty) {
                layoutClock();
            }
            if (settingsScreen != null && (settingsScreen.visible)) {
                // enabled works as a relayout flag for the settings screen. The control column is
                // at least 120 px, on the right when the panel is wider than tall and at the
                // bottom otherwise; the rest is split 2:1 into preview and picker with a 3 px bar,
                // side by side when at least 1.5 times wider than tall.
                if (settingsScreen.enabled) {
                    settingsScreen.enabled = false;

                    int rightW = 120;
                    int sidebarMin = ChatLayout.lineHeightBelow1 * 2 + 8;
                    if (sidebarMin < ChatLayout.lineHeight + 10 + 8) sidebarMin = ChatLayout.lineHeight + 10 + 8;
                    if (sidebarMin < ChatLayout.lineHeightBelow2 + 73) sidebarMin = ChatLayout.lineHeightBelow2 + 73;
                    if (rightW < ChatLayout.lineHeightBelow2 + 6 + sidebarMin) rightW = ChatLayout.lineHeightBelow2 + 6 + sidebarMin;

                    BoardScreen panel = settingsScreen;
                    if (panel.panelBounds.width >= panel.panelBounds.height) {
                        panel.controller.setBounds(panel.panelBounds.left + panel.panelBounds.width - rightW, panel.panelBounds.top, rightW, panel.panelBounds.height);
                        panel.windowBounds.left = panel.panelBounds.left;
                        panel.windowBounds.top = panel.panelBounds.top;
                        panel.windowBounds.width = panel.panelBounds.width - rightW;
                        panel.windowBounds.height = panel.panelBounds.height;
                    } else {
                        panel.controller.setBounds(panel.panelBounds.left, panel.panelBounds.top + panel.panelBounds.height - rightW, panel.panelBounds.width, rightW);
                        panel.windowBounds.left = panel.panelBounds.left;
                        panel.windowBounds.top = panel.panelBounds.top;
                        panel.windowBounds.width = panel.panelBounds.width;
                        panel.windowBounds.height = panel.panelBounds.height - rightW;
                    }

                    if (panel.windowBounds.width >= panel.windowBounds.height * 3 / 2) {
                        panel.stackedLayout = false;
                        panel.topPanel.setBounds(panel.windowBounds.left, panel.windowBounds.top, panel.windowBounds.width * 2 / 3, panel.windowBounds.height);
                        panel.dragBounds.width = 3;
                        panel.dragBounds.left = panel.topPanel.bounds.left + panel.topPanel.bounds.width;
                        panel.dragBounds.top = panel.windowBounds.top;
                        panel.dragBounds.height = panel.windowBounds.height;
                        panel.picker.setBounds6(panel.windowBounds.left + panel.windowBounds.width * 2 / 3, panel.windowBounds.top, panel.windowBounds.width - panel.windowBounds.width * 2 / 3, panel.windowBounds.height);
                    } else {
                        panel.stackedLayout = true;
                        panel.topPanel.setBounds(panel.windowBounds.left, panel.windowBounds.top, panel.windowBounds.width, panel.windowBounds.height * 2 / 3);
                        panel.dragBounds.height = 3;
                        panel.dragBounds.top = panel.topPanel.bounds.top + panel.topPanel.bounds.height;
                        panel.dragBounds.left = panel.windowBounds.left;
                        panel.dragBounds.width = panel.windowBounds.width;
                        panel.picker.setBounds6(panel.windowBounds.left, panel.dragBounds.top + panel.dragBounds.height, panel.windowBounds.width, panel.windowBounds.top + panel.windowBounds.height - panel.dragBounds.top - panel.dragBounds.height);
                    }
                }

                // A REPLACE with the whole screen widens the clip back to full size, so clip changes
                // made by earlier drawing cannot cut off what follows.
                canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, android.graphics.Region.Op.REPLACE);
                settingsScreen.topPanel.draw(canvas);
                settingsScreen.picker.drawPanel(canvas);
                settingsScreen.controller.draw(canvas);

                TT365View view = TT365.mainView;
                TT365View.fillLeftRect(canvas, settingsScreen.dragBounds);
                if (settingsScreen.dragMode != -1) {
                    TT365View view1 = TT365.mainView;
                    TT365View.fillRightRect(canvas, settingsScreen.dragRect);
                    if (settingsScreen.dragAxis != -1) {
                        TT365View view2 = TT365.mainView;
                        TT365View.drawArrowButton(canvas, settingsScreen.dragX, settingsScreen.dragY, settingsScreen.dragAxis);
                    }
                }
                return;
            }
            if (boardView != null) {
                boardView.draw(canvas);
                return;
            }
            if (helpView != null) {
                helpView.draw(canvas);
                return;
            }
            if (boardSettingsView != null) {
                boardSettingsView.draw(canvas);
                return;
            }
            if (boardPanel != null && boardPanel.destroyed == false) {
                boardPanel.draw(canvas);
                return;
            }
            if (blogDialog != null && blogDialog.closed == false) {
                blogDialog.draw(canvas);
                return;
            }
            if (aboutScreen != null && aboutScreen.closed == false) {
                aboutScreen.draw(canvas);
                return;
            }

            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, android.graphics.Region.Op.REPLACE);
            drawBoard2(canvas);

            if (aiMode) {
                super.draw(canvas);
                for (int i = 0; i < emotes.length; i++) {
                    emotes[i].draw(canvas);
                }
            } else {
                // Plain layout: the chat view (turnState 1) draws the chat area over the board,
                // with the open-items badge left of the send button.
                if (fullScreenSetting == false) {
                    if (turnState == 1) {
                        drawOverlays(canvas);
                        int openCount = TT365.getOpenItemCount();
                        if (openCount > 0) {
                            int side = boardLayout.bounds.height - 4;
                            int left = boardLayout.sendButton.left - side - ChatLayout.lineHeight / 2;
                            TT365.openItemsBadge.setBounds(left, boardLayout.bounds.top + 2, side, side);
                            TT365.openItemsBadge.draw(canvas);
                        }
                        if (openCount > 1) {
                            if (TT365.openItemsPanel.visible) {
                                TT365.openItemsPanel.draw(canvas);
                            }
                        }
                    } else {
                        super.draw(canvas);
                    }
                } else {
                    // fullScreenSetting layout: player table, chat area, the teal menu strip with
                    // its 菜单 button, and both bars.
                    playerTable.draw(canvas);
                    drawOverlays(canvas);

                    ArgbColor fill = new ArgbColor(ArgbColor.PALETTE_17, true);
                    sizePaint.setARGB(255, 0, 132, 132);
                    sizePaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(boardRect2.left, boardRect2.top, boardRect2.left + boardRect2.width, boardRect2.top + boardRect2.height, sizePaint);

                    ArgbColor fillLight = fill.lighten();
                    sizePaint.setColor(fillLight.getArgb());
                    if (blackToMove == true) {
                        canvas.drawLine(boardRect2.left, boardRect2.top, boardRect2.left, boardRect2.top + boardRect2.height - 1, sizePaint);
                    }

                    // The button is centred in the strip, 4 px shorter than it and at least 2 px
                    // from its edge.
                    int x = boardRect2.left + (boardRect2.width - buttons[0].width) / 2;
                    buttons[0].height = boardRect2.height - 4;
                    int y = (boardRect2.height - buttons[0].height) / 2;
                    if (x < 2) x = 2;
                    if (y < 2) y = 2;
                    buttons[0].setPosition(x, boardRect2.top + y);
                    buttons[0].draw(canvas);

                    TT365View view3 = TT365.mainView;
                    TT365View.fillLeftRect(canvas, colorMenu);
                    TT365View view4 = TT365.mainView;
                    TT365View.fillLeftRect(canvas, colorTitle);
                }

                // A dragged bar shows its outline and arrow at the finger's position until
                // onRelease applies it.
                if (dragMode == 1 || dragMode == 2) {
                    TT365View view5 = TT365.mainView;
                    TT365View.fillRightRect(canvas, dragRect);
                    if (dragIndex != -1) {
                        TT365View view6 = TT365.mainView;
                        TT365View.drawArrowButton(canvas, dragX, dragY, dragIndex);
                    }
                }
            }

            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, android.graphics.Region.Op.REPLACE);
            if (backgroundMenu != null && backgroundMenu.dragging) {
                backgroundMenu.draw(canvas);
            }
            if (alertDialog != null && alertDialog.dragging) {
                alertDialog.draw(canvas);
            }
            if (actionButton != null && actionButton.pressed) {
                actionButton.draw(canvas);
            }
            if (brightMenu != null && brightMenu.dragging) {
                brightMenu.draw(canvas);
            }
            if (menuPanel.dragging) {
                menuPanel.draw(canvas);
            }

            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, android.graphics.Region.Op.REPLACE);
            // With open items, the badge sits in the menu strip right of the 菜单 button, or at the
            // bottom right of the plain board view.
            int openCount = TT365.getOpenItemCount();
            if (openCount > 0) {
                if (fullScreenSetting || turnState <= 0) {
                    int left, y, side;
                    if (fullScreenSetting) {
                        side = boardRect2.height - 4;
                        y = boardRect2.top + (boardRect2.height - side) / 2;
                        left = (boardRect2.left + boardRect2.width + buttons[0].left + buttons[0].width - side) / 2;
                    } else {
                        side = screenHeight - dividerY - 4;
                        y = dividerY + (screenHeight - dividerY - side) / 2;
                        left = screenWidth - ChatLayout.lineHeight / 2 - side;
                    }
                    TT365.openItemsBadge.setBounds(left, y, side, side);
                    TT365.openItemsBadge.draw(canvas);
                }
                if (openCount > 1) {
                    if (TT365.openItemsPanel.visible) {
                        TT365.openItemsPanel.draw(canvas);
                    }
                }
            }
            if (friendList != null) {
                friendList.drawButton(canvas);
            }
            if (dragItem != null) {
                dragItem.drawPanel(canvas);
            }
            if (fontMenu != null) {
                fontMenu.draw(canvas);
            }
            if (fontSizeMenu != null) {
                fontSizeMenu.draw(canvas);
            }
            if (emojiPanel != null) {
                emojiPanel.draw(canvas);
            }
            // Keeps animated avatars moving by drawing again about 80 ms later.
            if (overlayIndex > 0) {
                scheduleRefresh();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Starts a new worker with paused2 cleared whenever none is running.
        if (worker == null) {
            stopWorker();

            int attempts = 0;
            while (attempts < 2 && worker != null) {
                attempts++;
                try {
                    Thread.sleep(250L);
                } catch (Throwable ex) { }
            }
            worker = null;

            if (worker == null) {
                worker = new Thread(this);
                paused2 = false;
                running = false;
                worker.start();
            }
        }
    }

    /**
     * Appends a packet for the worker and wakes it from its 333 ms wait; the queue has its own
     * lock, and notify needs the object lock.
     */
    public final void queueEvent(Packet event) {
        synchronized (eventQueue) {
            eventQueue.addElement(event);
        }
        synchronized (this) {
            notify();
        }
    }

    /**
     * Loads a record to replay: emoteMax is its move count, and emoteBalance, the applied count,
     * starts at 0.
     */
    public final void setPageData(GameRecord record) {
        gameRecord2 = record;
        gameRecord = record;
        if (gameRecord2 == null || gameRecord2.moves == null) {
            emoteMax = 0;
        } else {
            emoteMax = gameRecord2.moves.length;
        }
        emoteBalance = 0;
    }

    /**
     * Places a chat popup inside the chat area: within chatHistory's width, or across all of it
     * when the popup is wider.
     */
    @Override
    public final void drawSprite(ScrollableList popup, int x, int y, int width, int height, boolean anchorA) {
        if (x + width > chatHistory.bounds.left + chatHistory.bounds.width) {
            x = chatHistory.bounds.left + chatHistory.bounds.width - width;
        }
        if (x < chatHistory.bounds.left) {
            x = chatHistory.bounds.left;
        }
        if (x + width > chatHistory.bounds.left + chatHistory.bounds.width) {
            x = chatHistory.bounds.left;
            width = chatHistory.bounds.width;
        }

        // Height is capped at the span from the top of chatHistory to the bottom of chatInputBox,
        // less 2 px.
        int maxHeight = chatInputBox.bounds.top + chatInputBox.bounds.height - chatHistory.bounds.top - 2;
        if (height > maxHeight) {
            height = maxHeight;
        }
        // anchorA keeps the popup inside chatHistory vertically. Otherwise it is kept inside
        // chatInputBox.
        if (anchorA) {
            if (y + height > chatHistory.bounds.top + chatHistory.bounds.height) {
                y = chatHistory.bounds.top + chatHistory.bounds.height - height;
            }
            if (y < chatHistory.bounds.top) {
                y = chatHistory.bounds.top;
            }
        } else {
            if (y + height > chatInputBox.bounds.top + chatInputBox.bounds.height) {
                y = chatInputBox.bounds.top + chatInputBox.bounds.height - height;
            }
            if (y < chatInputBox.bounds.top) {
                y = chatInputBox.bounds.top;
            }
        }

        // Whichever anchor applies, the bottom edge never passes chatInputBox's bottom.
        if (y + height > chatInputBox.bounds.top + chatInputBox.bounds.height) {
            y = chatInputBox.bounds.top + chatInputBox.bounds.height - height;
        }
        popup.setBounds(x, y, width, height);
    }

    /**
     * Inserts the chosen file, with its picture and size hints, into the input box.
     */
    @Override
    public final void setPage(FrameInfo frame, boolean flag) {
        FileElement element = new FileElement();
        element.title = frame.name;
        element.file = frame.file;
        element.header = new FrameCursor(frame.image);
        element.widthHint = frame.width;
        element.heightHint = frame.height;
        chatInputBox.insertFileElement(element, false);
    }

    @Override
    public final void setSettings(FileSavePanel settings) { }

    /**
     * Moves the dragged bar with the finger, clamped: mode 3 stays inside the chat area, modes 1
     * and 2 inside the screen and clear of the menu strip or button. Only the bar moves; onRelease
     * resizes the areas.
     */
    @Override
    public final void onDrag(Layout pos) {
        int x = pos.left;
        int y = pos.top;

        // Mode 3 moves the divider vertically. It stays between chatHistory's top and the bottom
        // panel's bottom edge, with room left for the toolbar below it.
        if (dragMode == 3) {
            int delta = y - downY;
            if (delta != 0) {
                dragRect.top += delta;
                if (dragRect.top < chatHistory.bounds.top) {
                    dragRect.top = chatHistory.bounds.top;
                } else if (dragRect.top + dragRect.height + boardLayout.bounds.height > bottomPanel.top + bottomPanel.height - 1) {
                    dragRect.top = bottomPanel.top + bottomPanel.height - 1 - dragRect.height - boardLayout.bounds.height;
                }
                downY = y;
                dragY = dragRect.top + 1;
                if (isReady()) {
                    drawFrame();
                }
            }
        } else if (blackToMove) {
            // Stacked layout: mode 1 moves the horizontal bar up and down, mode 2 moves the
            // vertical bar sideways, keeping it left of the button width plus 4.
            if (dragMode == 1) {
                int delta = y - downY;
                if (delta != 0) {
                    dragRect.top += delta;
                    if (dragRect.top < TT365.contentTop) {
                        dragRect.top = TT365.contentTop;
                    }
                    if (dragRect.top + dragRect.height > screenHeight - 1) {
                        dragRect.top = screenHeight - 1 - dragRect.height;
                    }
                    downY = y;
                    dragY = dragRect.top + 1;
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((Refreshable) this);
                }
            } else if (dragMode == 2) {
                int delta = x - downX;
                if (delta != 0) {
                    dragRect.left += delta;
                    if (dragRect.left < 0) {
                        dragRect.left = 0;
                    }
                    if (dragRect.left + dragRect.width > screenWidth - buttons[0].width - 4) {
                        dragRect.left = screenWidth - buttons[0].width - 4 - dragRect.width;
                    }
                    downX = x;
                    dragX = dragRect.left + 1;
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((Refreshable) this);
                }
            }
        } else if (dragMode == 1) {
            int delta = x - downX;
            if (delta != 0) {
                dragRect.left += delta;
                if (dragRect.left < 0) {
                    dragRect.left = 0;
                }
                if (dragRect.left + dragRect.width > screenWidth) {
                    dragRect.left = screenWidth - dragRect.width;
                }
                downX = x;
                dragX = dragRect.left + 1;
                TT365 app = TT365.instance;
                TT365.isCurrentMark((Refreshable) this);
            }
        } else if (dragMode == 2) {
            int delta = y - downY;
            if (delta != 0) {
                dragRect.top += delta;
                if (dragRect.top < boardRect2.top + boardRect2.height) {
                    dragRect.top = boardRect2.top + boardRect2.height;
                }
                if (dragRect.top + dragRect.height > screenHeight) {
                    dragRect.top = screenHeight - dragRect.height;
                }
                downY = y;
                dragY = dragRect.top + 1;
                TT365 app = TT365.instance;
                TT365.isCurrentMark((Refreshable) this);
            }
        }
    }

    /**
     * Takes a new board picture (an asset when fileName is set, else a file) and grid line colour.
     * The choice goes to qpset.tt in the form loadBoardSkin reads and the colour to ints.tt; a
     * name under 4 characters is not saved, matching loadBoardSkin's check.
     */
    public final void loadSettings(ImageInfo source, ArgbColor color) {
        loadSource = source;
        BitmapHolder.recycle(backImage);
        try {
            backImage = new BitmapHolder();
            if (source.fileName != null) {
                BitmapHolder.loadFromAssets(backImage, TT365.mainView.getResources().getAssets(), source.fileName, 1);
            } else {
                BitmapHolder.loadFromFile(backImage, source.file, 1);
            }
            bgColor = color;
            if (loadSource != null) {
                try {
                    int flag = 0;
                    String name = null;
                    if (loadSource.fileName != null) {
                        name = loadSource.fileName;
                        flag = 1;
                    } else if (loadSource.file != null) {
                        flag = 0;
                        name = loadSource.file.getName();
                    }
                    if (name != null && name.length() >= 4) {
                        File root = new File(TT365.dataDir, "hbq");
                        if (root.exists() == false) {
                            root.mkdir();
                        }
                        File stores = new File(root, "stores");
                        if (stores.exists() == false) {
                            stores.mkdir();
                        }
                        File target = new File(stores, "qpset.tt");
                        if (target.exists()) {
                            target.delete();
                        }
                        target.createNewFile();
                        // One byte (1 = asset, 0 = file) followed by the encoded name
                        byte[] header = new byte[1];
                        header[0] = (byte) flag;
                        byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(name);
                        FileOutputStream stream = null;
                        try {
                            stream = new FileOutputStream(target);
                            stream.write(header);
                            stream.write(nameBytes);
                            stream.flush();
                        } catch (Throwable ex) { }
                        FileUtil.syncAndClose(stream);
                    }
                } catch (Throwable ex) { }
            }
            saveSettings();
        } catch (Throwable ex) { }
    }

    /**
     * Takes a new piece image and stores keep in keepBoard. The old image stays when the new
     * bitmap does not decode; frameDirty forces a relayout, both values go to ints.tt and the name
     * to qiziset.tt for loadPieceSkin.
     */
    public final void loadPieceSet(ImageInfo pieceSet, boolean keep) {
        leftColor = pieceSet;
        keepBoard = keep;
        try {
            int flag = 0;
            BitmapHolder board = new BitmapHolder();
            if (pieceSet.fileName != null) {
                BitmapHolder.loadFromAssets(board, TT365.mainView.getResources().getAssets(), pieceSet.fileName, 1);
            } else {
                BitmapHolder.loadFromFile(board, pieceSet.file, 1);
            }
            if (board.bitmap != null) {
                BitmapHolder.recycle(boardImage);
                boardImage = board;
                boardHalfWidth = boardImage.width / 2;
            }
            frameDirty = true;
            saveSettings();
            String name = null;
            if (leftColor.fileName != null) {
                name = leftColor.fileName;
                flag = 1;
            } else if (leftColor.file != null) {
                flag = 0;
                name = leftColor.file.getName();
            }
            if (name != null && name.length() >= 4) {
                File root = new File(TT365.dataDir, "hbq");
                if (root.exists() == false) {
                    root.mkdir();
                }
                File stores = new File(root, "stores");
                if (stores.exists() == false) {
                    stores.mkdir();
                }
                File target = new File(stores, "qiziset.tt");
                if (target.exists()) {
                    target.delete();
                }
                target.createNewFile();
                // One byte (1 = asset, 0 = file) followed by the encoded name
                byte[] header = new byte[1];
                header[0] = (byte) flag;
                byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(name);
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(target);
                    stream.write(header);
                    stream.write(nameBytes);
                    stream.flush();
                } catch (Throwable ex) { }
                FileUtil.syncAndClose(stream);
            }
        } catch (Throwable ex) { }
    }

    /**
     * Sets the grid line colour and saves it in ints.tt.
     */
    public final void setTheme(ArgbColor color) {
        try {
            bgColor = color;
            saveSettings();
        } catch (Throwable ex) { }
    }

    /** The settings screen's 自动存谱 choice, kept in ints.tt like the colour. */
    public final void saveStats(boolean saveLocal) {
        try {
            this.saveLocal = saveLocal;
            saveSettings();
        } catch (Throwable ex) { }
    }

    /**
     * Inserts image into the input box as an emoticon command with code.
     */
    @Override
    public final void setItem(BitmapHolder image, int code, boolean flag) {
        CommandPacket packet = new CommandPacket(code);
        packet.attachment = image;
        packet.priority = ChatLayout.lineHeight;
        packet.channel = ChatLayout.lineHeight;
        chatInputBox.insertEmoticon(packet, false);
    }

    /**
     * Shows text in a Button at the given rectangle, kept in friendList; the next touch-down in
     * setSize removes it.
     */
    @Override
    public final void showPopup(String text, int left, int top, int width, int height, boolean flag) {
        friendList = new Button(0);
        friendList.caption = text;
        friendList.setBounds(left, top, width, height);
        friendList.redraw();
    }

	/**
	 * Copies a delivered picture into backgroundDir as the custom background, under a free name
	 * when fileName is taken: "bg.jpg" becomes "bg_2.jpg", then "bg_3.jpg". The split is at the
	 * first dot, so "a.b.png" becomes "a_2.b.png". The source is deleted after a successful copy;
	 * a failed copy changes nothing. Brightness resets and the picture loads on the next draw.
	 */
	@Override
	public final void onFileReady(String fileName, File f) {
		if (f.exists()) {
			File existing = new File(TT365.backgroundDir, fileName);
			File destFile;
			if (existing.exists()) {
				try {
					int suffixIndex = fileName.indexOf(".");
					String suffix = "";
					String name = fileName;
					if (suffixIndex != -1) {
						suffix = fileName.substring(suffixIndex + 1);
						name = fileName.substring(0, suffixIndex);
					}
					int i = 2;
					String str;
					// Find a free "name_N.suffix" in the target folder
					while (true) {
						str = name + "_" + i;
						if (!suffix.equals("")) {
							str = str + "." + suffix;
						}
						destFile = new File(TT365.backgroundDir, str);
						if (!destFile.exists()) {
							break;
						}
						i++;
					}
					fileName = str;
				} catch (Throwable th) {
					destFile = existing;
				}
			} else {
				destFile = existing;
			}
			try {
				destFile.createNewFile();
				FileUtil.copyFile(f, destFile);
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
			try {
				f.delete();
			} catch (Throwable th2) {
			}
			this.backgroundName = fileName;
			this.backgroundMode = 0;
			this.backgroundValue = 0;
			this.needsRedraw = false;
			this.backgroundDirty = true;
			if (this.backgroundMenu != null && this.backgroundMenu.hoverRow != TT365.backgroundNames.length) {
				this.backgroundMenu.hoverRow = TT365.backgroundNames.length;
			}
			if (this.actionButton != null && this.actionButton.pressed) {
				this.actionButton.pressed = false;
			}
			TT365.mainView.stage = 0;
			TT365.refresh((LayoutPanel) this);
		}
	}

	@Override
	public final void setMode(short mode) {}

	/**
	 * Does nothing while an overlay is open (a visible settingsScreen, boardView, helpView or
	 * boardSettingsView). Outside full-screen it forces turnState back to 1 before the panels are
	 * shown and redrawn.
	 */
	@Override
	public final void setVisible(boolean visible) {
		if (this.settingsScreen != null && this.settingsScreen.visible ||
			this.boardView != null ||
			this.helpView != null ||
			this.boardSettingsView != null) {
			return;
		}
		// A chat view already requested (turnState 1) counts as waiting too.
		if (this.turnState == 1 && !this.boardLocked) {
			this.boardLocked = true;
		}
		if (!this.boardLocked && !this.fullScreenSetting) {
			return;
		}
		this.boardLocked = false;
		if (!this.fullScreenSetting) {
			this.turnState = 1;
		}
		// Showing pauses mainView's own drawing first.
		if (visible) {
			TT365.mainView.pause2();
		}
		if (!this.fullScreenSetting && this.turnState != 1) {
			return;
		}
		if (this.chatInputBox != null) {
			this.chatInputBox.onShow();
			this.chatInputBox.invalidateView();
		}
		if (this.chatHistory != null) {
			this.chatHistory.invalidateView();
		}
		return;
	}

	/**
	 * With reload, reloads each player's picture from photoDir, or photoCacheDir when absent, when
	 * the file is at least as new as lastModifiedTime; repaint calls TT365.refresh only if a
	 * picture changed. Without reload nothing happens.
	 */
	@Override
	public final void onVisibilityChanged(boolean reload, boolean repaint) {
		boolean changed = false;
		if (reload) {
			try {
				for (int i = 0; i < 2; i++) {
					long uid = this.players[i].timestamp;
					if (uid != 0L) {
						File file = new File(TT365.photoDir, uid + ".ttjpg");
						if (!file.exists()) {
							file = new File(TT365.photoCacheDir, uid + ".ttjpg");
						}
						// Reload the player's picture only when it is newer than the last load
						if (file.exists() && file.lastModified() >= this.lastModifiedTime) {
							FrameCursor.release(this.avatars[i]);
							this.avatars[i] = FrameCursor.load(file);
							changed = true;
						}
					}
				}
			} catch (Throwable th) {
			}
			if (repaint && changed) {
				TT365.refresh((LayoutPanel) this);
			}
			return;
		}
	}

	/**
	 * Stores agreed times: [0] first-period minutes, [1] its moves, [2] countdown minutes, [3] its
	 * moves; fewer than four values restore the defaults. initTimers applies them.
	 */
	public final void setTimeConfig(short[] config) {
		if (config != null && config.length >= 4) {
			try {
				this.configMinutes[0] = config[0];
				this.configCounts[0] = config[1];
				this.configMinutes[1] = config[2];
				this.configCounts[1] = config[3];
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			resetLimits();
		}
	}

	/**
	 * True when history2, the watcher ids, holds name.
	 */
	public final boolean hasName(String name) {
		boolean found = false;
		if (name != null && this.history2 != null) {
			for (int i = 0; i < this.history2.size(); i++) {
				String storedName = (String) this.history2.get(i);
				if (storedName != null && storedName.equals(name)) {
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Closes the emoji panel and calls TT365.refresh.
	 */
	@Override
	public final void close() {
		if (this.emojiPanel != null) {
			this.emojiPanel = null;
		}
		TT365.refresh((LayoutPanel) this);
	}

	/**
	 * Shows the time dialog: mode 0 asks this player to set the time, 1 shows the other side's
	 * proposal with 同意 and 放弃, any other value shows the agreed time with 确定. The fields are
	 * filled from configMinutes and configCounts, and the back key is taken over.
	 */
	public final void setTimeMode(int mode) {
		TT365View.dismissProgressDialog();
		this.byteMode = (byte) mode;
		String title = "";
		if (this.byteMode == 0) {
			title = "请设置时间！";
		} else if (this.byteMode == 1) {
			title = "对方请求设置时间！";
		} else {
			title = "本局时间约定：";
		}
		View timeDialogView = LayoutInflater.from(TT365.instance).inflate(R.layout.cch_st, null);
		if (this.byteMode == 1) {
			this.alertDialog2 = new android.app.AlertDialog.Builder(TT365.instance).setTitle(title)
					.setView(timeDialogView)
					.setPositiveButton("同意", new ConfirmListener(this))
					.setNegativeButton("放弃", new SetTimeListener(this)).create();
		} else {
			this.alertDialog2 = new android.app.AlertDialog.Builder(TT365.instance).setTitle(title)
					.setView(timeDialogView)
					.setPositiveButton("确定", new TimeSettingListener(this, timeDialogView))
					.create();
		}
		this.alertDialog2.setCanceledOnTouchOutside(false);
		this.alertDialog2.setCancelable(false);
		this.alertDialog2.setOnKeyListener(new DialogBackKeyListener(this));
		try {
			((EditText) timeDialogView.findViewById(R.id.time1_tx)).setText(this.configMinutes[0] + "");
			((EditText) timeDialogView.findViewById(R.id.moveN1_tx)).setText(this.configCounts[0] + "");
			((EditText) timeDialogView.findViewById(R.id.time2_tx)).setText(this.configMinutes[1] + "");
			((EditText) timeDialogView.findViewById(R.id.moveN2_tx)).setText(this.configCounts[1] + "");
		} catch(Throwable t) {
			t.printStackTrace();
		}
		this.alertDialog2.show();
	}

	/**
	 * Touch-move: goes to what the touch-down took, in nearly setSize's order. Bar and divider
	 * drags send move events (flags 1) to eventHandler, the chat widgets and player table get the
	 * point directly, and viewers ignore moves while a button is held.
	 */
	@Override
	public final void setPosition(int x, int y) {
		try {
			if (this.aiMode && this.pageIndex != -1) {
				return;
			}
			if (this.settingsScreen != null && this.settingsScreen.visible) {
				this.settingsScreen.dispatchMove(x, y);
			} else if (this.boardView != null) {
				this.boardView.setPosition(x, y);
			} else if (this.helpView != null) {
				this.helpView.onDrag(x, y);
			} else if (this.boardSettingsView != null) {
				this.boardSettingsView.setPosition(x, y);
			} else if (this.boardPanel != null && !this.boardPanel.destroyed) {
				this.boardPanel.setPosition(x, y);
			} else if (this.blogDialog != null && !this.blogDialog.closed) {
				this.blogDialog.setPosition(x, y);
			} else if (this.aboutScreen != null && !this.aboutScreen.closed) {
				this.aboutScreen.setPosition(x, y);
			} else if (this.fontMenu != null && this.fontMenu.touching) {
				this.fontMenu.onDrag(x, y);
			} else if (this.fontSizeMenu != null && this.fontSizeMenu.touching) {
				this.fontSizeMenu.onDrag(x, y);
			} else if (this.dragItem != null && this.dragItem.pressed) {
				this.dragItem.onDrag(x, y);
			} else if (this.emojiPanel != null && this.emojiPanel.pressed) {
				this.emojiPanel.onDrag(x, y);
			} else if (this.chatHistory != null && this.chatHistory.editMenu != null
					       && this.chatHistory.editMenu.dragging
					       && this.chatHistory.editMenu.touching) {
				this.chatHistory.editMenu.onDrag(x, y);
			} else if (this.chatHistory != null && this.chatHistory.pasteMenu != null
					       && this.chatHistory.pasteMenu.dragging
					       && this.chatHistory.pasteMenu.touching) {
				this.chatHistory.pasteMenu.onDrag(x, y);
			} else if (this.chatInputBox != null && this.chatInputBox.editMenu != null
					       && this.chatInputBox.editMenu.dragging
					       && this.chatInputBox.editMenu.touching) {
				this.chatInputBox.editMenu.onDrag(x, y);
			} else if (this.chatInputBox != null && this.chatInputBox.pasteMenu != null
					       && this.chatInputBox.pasteMenu.dragging
					       && this.chatInputBox.pasteMenu.touching) {
				this.chatInputBox.pasteMenu.onDrag(x, y);
			} else if (this.brightMenu != null && this.brightMenu.dragging
					       && this.brightMenu.touching) {
				this.brightMenu.onDrag(x, y);
			} else if (this.actionButton != null && this.actionButton.pressed
					       && this.actionButton.dragging) {
				BrightnessPopup.warmUp();
			} else if (this.backgroundMenu != null && this.backgroundMenu.dragging
					       && this.backgroundMenu.touching) {
				this.backgroundMenu.onDrag(x, y);
			} else if (this.alertDialog != null && this.alertDialog.dragging
					       && this.alertDialog.touching) {
				this.alertDialog.onDrag(x, y);
			} else if (this.menuPanel != null && this.menuPanel.dragging
					       && this.menuPanel.touching) {
				this.menuPanel.onDrag(x, y);
			} else if (this.fullScreenSetting && this.dragMode > 0) {
				Layout msg = new Layout();
				msg.flags = 1;
				msg.left = x;
				msg.top = y;
				msg.index = (int) (System.currentTimeMillis() - this.lastTick);
				TT365.eventHandler.enqueue(msg);
			} else if (this.hasChat && (this.fullScreenSetting || this.turnState == 1)) {
				if (this.dragMode == 3) {
					Layout msg2 = new Layout();
					msg2.flags = 1;
					msg2.left = x;
					msg2.top = y;
					msg2.index = (int) (System.currentTimeMillis() - this.lastTick);
					TT365.eventHandler.enqueue(msg2);
				} else if (this.boardLayout.touching) {
					this.boardLayout.onTouchMove(x, y);
				} else if (this.chatHistory.touchActive) {
					this.chatHistory.onTouchMove(x, y);
				} else if (this.chatInputBox.touchActive) {
					this.chatInputBox.onTouchMove(x, y);
				}
			} else if (this.playerTable != null && this.playerTable.touching
					       && this.fullScreenSetting) {
				this.playerTable.onTouchMove(x, y);
			} else {
				if (!this.animating) {
					return;
				}
				// Outside the cases above, movement counts only after one line height of vertical
				// travel from downY.
				if (!this.dragStarted) {
					int dy = 0;
					if (y > this.downY) {
						dy = y - this.downY;
					} else {
						dy = this.downY - y;
					}
					int dx = 0;
					if (x > this.downX) {
						dx = x - this.downX;
					} else {
						dx = this.downX - x;
					}
					if (dy < ChatLayout.lineHeight) {
						return;
					}
					this.dragStarted = true;
				}
				Layout msg3 = new Layout();
				msg3.flags = 1;
				msg3.left = x;
				msg3.top = y;
				msg3.index = (int) (System.currentTimeMillis() - this.lastTick);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Applies a finished divider drag. Mode 3 moves the divider between chatHistory and chatInputBox. With
	 * blackToMove, mode 1 moves colorMenu vertically and mode 2 moves colorTitle horizontally;
	 * otherwise the axes are swapped. Layout changes only when the dropped position differs from
	 * the current one.
	 */
	@Override
	public final void onRelease(Layout msg) {
	    if (this.dragMode == 3) {
	        if (this.dragRect.top != this.boardTitle.top) {
	            this.boardTitle.set(this.dragRect);
	            // chatHistory runs from the top of the bottom panel down to the divider. Example:
	            // bottomPanel.top 400 and a divider dropped at 550 give chatHistory a height of 150;
	            // the toolbar sits under the divider and chatInputBox fills the rest.
	            this.chatHistory.bounds.height = this.boardTitle.top - this.bottomPanel.top;
	            // Toolbar and input box follow the divider; the input box fills the rest of the
	            // chat area.
	            this.boardLayout.bounds.top = this.boardTitle.top + this.boardTitle.height;
	            this.chatInputBox.bounds.top = this.boardLayout.bounds.top + this.boardLayout.bounds.height;
	            this.chatInputBox.bounds.height = (this.bottomPanel.top + this.bottomPanel.height) - this.chatInputBox.bounds.top;
	        }
	    } else if (this.blackToMove) {
	        if (this.dragMode == 1) {
	            if (this.dragRect.top != this.colorMenu.top) {
	                this.colorMenu.set(this.dragRect);
	                // boardRect ends at the bar, and frameDirty makes layoutClock re-centre the
	                // board.
	                this.boardRect.height = this.colorMenu.top - this.boardRect.top;
	                this.frameDirty = true;
	                this.colorTitle.top = this.colorMenu.top + this.colorMenu.height;
	                this.colorTitle.height = this.screenHeight - this.colorTitle.top;
	                this.bottomPanel.top = this.colorTitle.top;
	                this.bottomPanel.height = this.colorTitle.height;
	                this.chatHistory.bounds.top = this.bottomPanel.top;
	                // The divider, the toolbar and chatInputBox are pushed down only when the new top
	                // overlaps them, and chatInputBox's height is recomputed only when it is pushed.
	                if (this.chatHistory.bounds.top > this.boardTitle.top) {
	                    this.boardTitle.top = this.chatHistory.bounds.top;
	                }
	                this.chatHistory.bounds.height = this.boardTitle.top - this.chatHistory.bounds.top;
	                if (this.boardTitle.top + this.boardTitle.height > this.boardLayout.bounds.top) {
	                    this.boardLayout.bounds.top = this.boardTitle.top + this.boardTitle.height;
	                }
	                if (this.boardLayout.bounds.top + this.boardLayout.bounds.height > this.chatInputBox.bounds.top) {
	                    this.chatInputBox.bounds.top = this.boardLayout.bounds.top + this.boardLayout.bounds.height;
	                    this.chatInputBox.bounds.height = (this.bottomPanel.top + this.bottomPanel.height) - this.chatInputBox.bounds.top;
	                }
	                this.colorHighlight.top = this.colorTitle.top;
	                this.colorHighlight.height = this.boardRect2.top - this.colorTitle.top;
	            }
	        } else if (this.dragMode == 2 && this.dragRect.left != this.colorTitle.left) {
	            this.colorTitle.set(this.dragRect);
	            // Every chat widget takes the new chat width.
	            this.bottomPanel.width = this.colorTitle.left - this.bottomPanel.left;
	            this.chatHistory.bounds.width = this.bottomPanel.width;
	            this.boardTitle.width = this.bottomPanel.width;
	            this.boardLayout.bounds.width = this.bottomPanel.width;
	            this.chatInputBox.bounds.width = this.bottomPanel.width;
	            this.colorHighlight.left = this.colorTitle.left + this.colorTitle.width;
	            this.colorHighlight.width = this.screenWidth - this.colorHighlight.left;
	            this.boardRect2.left = this.colorHighlight.left;
	            this.boardRect2.width = this.colorHighlight.width;
	        }
	    } else if (this.dragMode == 1) {
	        if (this.dragRect.left != this.colorMenu.left) {
	            this.colorMenu.set(this.dragRect);
	            this.boardRect.width = this.colorMenu.left - this.boardRect.left;
	            this.frameDirty = true;
	            this.colorTitle.left = this.colorMenu.left + this.colorMenu.width;
	            this.colorTitle.width = this.screenWidth - this.colorTitle.left;
	            this.boardRect2.left = this.colorTitle.left;
	            this.boardRect2.width = this.colorTitle.width;
	            this.colorHighlight.left = this.colorTitle.left;
	            this.colorHighlight.width = this.colorTitle.width;
	            this.bottomPanel.left = this.colorTitle.left;
	            this.bottomPanel.width = this.colorTitle.width;
	            this.chatHistory.bounds.width = this.bottomPanel.width;
	            this.boardTitle.width = this.bottomPanel.width;
	            this.boardLayout.bounds.width = this.bottomPanel.width;
	            this.chatInputBox.bounds.width = this.bottomPanel.width;
	        }
	    } else if (this.dragMode == 2 && this.dragRect.top != this.colorTitle.top) {

	        this.colorTitle.set(this.dragRect);
	        this.colorHighlight.height = this.colorTitle.top - this.colorHighlight.top;
	        this.bottomPanel.top = this.colorTitle.top + this.colorTitle.height;
	        this.bottomPanel.height = this.screenHeight - this.bottomPanel.top;
	        this.chatHistory.bounds.top = this.bottomPanel.top;
	        if (this.chatHistory.bounds.top > this.boardTitle.top) {
	            this.boardTitle.top = this.chatHistory.bounds.top;
	        }
	        this.chatHistory.bounds.height = this.boardTitle.top - this.chatHistory.bounds.top;
	        if (this.boardTitle.top + this.boardTitle.height > this.boardLayout.bounds.top) {
	            this.boardLayout.bounds.top = this.boardTitle.top + this.boardTitle.height;
	        }
	        if (this.boardLayout.bounds.top + this.boardLayout.bounds.height > this.chatInputBox.bounds.top) {
	            this.chatInputBox.bounds.top = this.boardLayout.bounds.top + this.boardLayout.bounds.height;
	            this.chatInputBox.bounds.height = (this.bottomPanel.top + this.bottomPanel.height) - this.chatInputBox.bounds.top;
	        }
	    }

	    // Mode 3 only redraws the chat area; the other modes call setEnabled(true) and
	    // setVisible(true).
	    int i = this.dragMode;
	    this.dragMode = -1;
	    this.dragIndex = -1;
	    if (i == 3) {
	        if (isReady()) {
	            drawFrame();
	            return;
	        }
	        return;
	    }
	    setEnabled(true);
	    setVisible(true);
	}

	/** Drops every entry of history2 equal to name, the watcher that left. */
	public final void removeObserver(String name) {
		if (name != null && this.history2 != null) {
			for (int i = this.history2.size() - 1; i >= 0; i--) {
				if (name.equals(this.history2.get(i))) {
					this.history2.remove(i);
				}
			}
		}
	}

	/**
	 * Adds name to history2 unless it is already there; null is ignored.
	 */
	public final void addName(String name) {
		if (name != null && this.history2 != null) {
			boolean found = false;
			for (int i = 0; i < this.history2.size(); i++) {
				String storedName = (String) this.history2.get(i);
				if (storedName != null && storedName.equals(name)) {
					found = true;
				}
			}
			if (!found) {
				this.history2.add(name);
			}
		}
	}

	/**
	 * Takes back every move from index to the end, newest first, while the clock runs: the placed
	 * square is emptied and each turned disc gets 2 - side, its value before the turn (side 0
	 * gives 2). The move count becomes index and the last-move cross goes to the move before, or
	 * away when none remains.
	 */
	public final void undoTo(short index) {
	    if (this.clockRunning) {
	        synchronized (this) {
	            for (int i = this.moveHistory.size() - 1; i >= index; i--) {
	                MoveRecord moveRecord = (MoveRecord) this.moveHistory.get(i);
	                this.moveHistory.remove(i);
	                int i2 = moveRecord.name[3];
	                int i3 = moveRecord.name[4];
	                this.board[i2][i3] = 0;
	                if (moveRecord.xs != null) {
	                    int i4 = moveRecord.name[2];
	                    for (int i5 = 0; i5 < moveRecord.xs.length; i5++) {
	                        byte[] xs = moveRecord.xs;
	                        byte[] ys = moveRecord.ys;
	                        this.board[xs[i5]][ys[i5]] = (byte) (2 - i4);
	                    }
	                }
	            }
	            this.moveCount2 = index;
	            MoveRecord moveRecord2 = index > 0 ? (MoveRecord) this.moveHistory.get(index - 1) : null;
	            MoveRecord moveRecord3 = index > 1 ? (MoveRecord) this.moveHistory.get(index - 2) : null;
	            if (moveRecord2 == null) {
	                this.lastCol2 = -1;
	                this.lastCol = -1;
	                this.lastMoveX = -1;
	            } else {
	                // lastCol2 keeps that move's board value, side + 1.
	                this.lastCol2 = (byte) (moveRecord2.name[2] + 1);
	                this.lastCol = moveRecord2.name[3];
	                this.lastMoveX = moveRecord2.name[4];
	            }
	        }
	        TT365.refresh((LayoutPanel) this);
	    }
	}

	/**
	 * Hides the chat input: a shown chat view outside fullScreenSetting is marked boardLocked to
	 * come back, mainView is paused when it is the playing surface, the input box is hidden and
	 * both editors' timers stop.
	 */
	@Override
	public final void setEnabled(boolean enable) {
		if (TT365.surfaceView != null) {
			if ((this.turnState == 1 || this.fullScreenSetting) && !this.fullScreenSetting) {
				this.boardLocked = true;
			}
			if (TT365.mainView == TT365.surfaceView && TT365.mainView.playing) {
				TT365.mainView.pause2();
			}
			if (this.chatInputBox != null) {
				this.chatInputBox.onHide();
				this.chatInputBox.stopTimer();
			}
			if (this.chatHistory != null) {
				this.chatHistory.stopTimer();
			}
		}
	}

	/**
	 * Closes the watcher list and returns to the table.
	 */
	@Override
	public final void update() {
		this.boardSettingsView = null;
		setVisible(false);
		TT365.refresh((LayoutPanel) this);
	}

	/**
	 * The player at side left: this table's panel is removed with createPanel(userId, false), the
	 * selected panel is updated, the table is dropped from the own Book's pages and marks, the
	 * quit is shown and the table released with reset2.
	 */
	public final void quitPlayer(int side) {
		ListItem item = TT365View.getSelectedPanel();
		this.connection.createPanel(this.userId, false);

		TT365View.clampSelectedIndex();

		ListItem item2 = TT365View.getSelectedPanel();
		if (!(item == null || item == item2)) {
			if (item.panel != null) {
				item.panel.setEnabled(false);
			}
			if (item2.panel != null) {
				item2.panel.setVisible(false);
			}
		}
		try {
			Book book = this.connection.findInfoById(this.connection.myId);
			Book.removePage(book, this.userId);
			Book.removeMark(book, this.userId);
		} catch(Throwable t) {
			t.printStackTrace();
		}
		TT365.mainView.pause2();

		String quitName = this.players[side].title;
		if (quitName == null || quitName.equals("")) {
			quitName = "玩家";
		}
		TT365.mainView.showDialog(quitName + "退出，游戏结束！", 0, null);

		reset2();
		if (!this.gameOver && this.soundEnabled) {
			TT365.recordEvent(R.raw.tableover);
		}
	}

    /**
     * True when mainView is not running, no global overlay is shown and this table is the selected
     * listener; direct drawing to the surface requires it.
     */
    @Override
    public final boolean isReady() {
        if (TT365.mainView.running) {
            return false;
        }

        if (TT365View.overlay != null) {
            return false;
        }

        return TT365View.isSelectedListener(this);
    }

    /**
     * Closes the help text and returns to the table.
     */
    @Override
    public final void release() {
        this.helpView = null;
        setVisible(false);
        TT365.isCurrentMark((LayoutPanel) this);
    }

    /**
     * Opens the brightness value list near (x, y), at least 70 px wide and kept inside the screen
     * between the title bar and dividerY.
     */
    @Override
    public final void onValueSelected(int x, int y) {
        int itemHeight = lineHeight + lineHeight;
        this.brightMenu.setRowHeight(itemHeight);

        int panelHeight = (itemHeight * this.brightMenu.labels.length) + 5;

        int panelWidth = 70;
        Paint paint = paintBelow1;
        for(int i = 0; i < this.brightMenu.labels.length; i++) {
            int w = (int) paint.measureText(brightMenu.labels[i])
                    + (lineHeight << 1);

            if (panelWidth < w) {
                panelWidth = w;
            }
        }

        if (screenWidth - x - panelWidth <= 0) {
            x = screenWidth - panelWidth - 1;
        }

        int panelLeft = x;
        int panelTop = y - (panelHeight / 5);

        placePopup(this.brightMenu, panelLeft, panelTop, panelWidth, panelHeight,
                (TT365.titleBarHeight + 1), dividerY);

        this.brightMenu.dragging = true;

        TT365.isCurrentMark((LayoutPanel) this);
    }

    @Override
    public final Frame getController() {
        // Full width below the title bar, returned as a new Frame on each call.
        Frame oRelRect = new Frame();
        oRelRect.left = 0;
        oRelRect.top = TT365.titleBarHeight;
        oRelRect.width = screenWidth ;
        oRelRect.height = screenHeight - oRelRect.top;

        return oRelRect;
    }

    /**
     * Sends the input box as chat: type 19 with the table's user id before the encoded message.
     * messageSequence counts up and goes from 32767 back to 1. The box is cleared only after a
     * successful send; an ImageException is reported as being logged out.
     */
    @Override
    public final void onSend() {
        try {
            byte[] bMsg = TT365.encodePacket(this.chatInputBox, this.messageSequence);

            if (bMsg != null) {
                if (this.messageSequence < Short.MAX_VALUE) {
                    this.messageSequence++;
                } else {
                    this.messageSequence = 1;
                }

                byte[] userIdBytes = ByteCodec.encodeShort(this.userId);
                byte[] payload = new byte[bMsg.length + 2];

                System.arraycopy(userIdBytes, 0, payload, 0, 2);
                System.arraycopy(bMsg, 0, payload, 2, bMsg.length);

                Packet msg = new Packet();
                msg.type = 19;
                msg.payload = payload;

                connection.onPacket(msg);

                this.chatInputBox.clear();
                this.chatInputBox.invalidateView();
            }
        } catch (Throwable e) {
            if (e instanceof ImageException) {
                TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
            } else {
                TT365.mainView.showDialog("发送失败！原因：ex=" + e.toString(), 0,
                        null);
            }

            e.printStackTrace();
        }
    }

    /**
     * Leaves the chat view: turnState becomes -1, the keyboard callback is released and
     * TT_ChatInputE is posted with "N". Nothing happens outside the chat view.
     */
    @Override
    public final void onClose2() {
        if (this.turnState > 0) {
            this.turnState = -1;

            TT365.keyboardCallback = null;
            TT365.keyboardMode = 0;

            TT365.mainView.postEvent("TT_ChatInputE", "N");

            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    @Override
    public final ChatInputEditor getPanel() {
        return this.chatInputBox;
    }

    /*
     * 显示或隐藏样式面板
     */
    @Override
    public final void showFontMenu() {
        try {
            // 已经显示，点击按钮隐藏
            if (this.dragItem != null) {
                StyleBar oTab = this.dragItem;
                this.dragItem = null;

                if (this.fontMenu != null && this.fontMenu.dragging) {
                    this.fontMenu.dragging = false;
                }

                if (this.fontSizeMenu != null && this.fontSizeMenu.dragging) {
                    this.fontSizeMenu.dragging = false;
                }

                TT365.isCurrentMark((LayoutPanel) this);
            } else {
                // Width fits six buttons of lineHeightBelow1 plus 1.5 line heights of gap each:
                // lineHeightBelow1 20 and lineHeight 24 give 6 * (20 + 36) = 336.
                int iGap = lineHeight + (lineHeight >> 1);

                int iWidth = lineHeightBelow1 * 5 + iGap * 5 + lineHeightBelow1 + iGap;
                if (iWidth > screenWidth) {
                    iWidth = screenWidth;
                }

                int iLeft = this.boardLayout.bounds.left;
                if (iLeft + iWidth > screenWidth) {
                    iLeft = screenWidth - iWidth;
                }
                if (iLeft < 0) {
                    iLeft = 0;
                    iWidth = screenWidth;
                }

                // 面板显示在工具栏上方
                this.dragItem = new StyleBar(this, 0);

                this.dragItem.setBounds(iLeft,
                        this.boardLayout.bounds.top - this.boardLayout.bounds.height, iWidth,
                        this.boardLayout.bounds.height);

                TT365.isCurrentMark((LayoutPanel) this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示表情操作面板
     */
    @Override
    public final void showEmojiPanel() {
        try {
            // Calling again while the panel is open does nothing; opening it closes the style bar.
            if (this.emojiPanel == null) {
                // 关闭菜单面板
                this.dragItem = null;

                // 显示表情面板
                this.emojiPanel = new TabBar(this, true, 0);

                // 面板底边贴住工具栏，高度限制在 10 行与屏幕 3/5 之间
                int iBottom = this.boardLayout.bounds.top;
                int iHeight = iBottom - TT365.titleBarHeight;
                if (iHeight < (lineHeight * 10)) {
                    iHeight = lineHeight * 10;
                }
                if (iHeight > (screenHeight * 3) / 5) {
                    iHeight = (screenHeight * 3) / 5;
                }

                int iTop = iBottom - iHeight;
                if (iTop < TT365.titleBarHeight) {
                    iTop = TT365.titleBarHeight;
                }

                this.emojiPanel.setBounds(0, iTop, screenWidth, iHeight);
                this.emojiPanel.refresh();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean isLandscape() {
        return this.fullScreenSetting;
    }

    /**
     * Opens the open-items list at the right edge, ending at the menu strip or dividerY; it is at
     * least two rows tall and no taller than the room below the title bar.
     */
    @Override
    public final void refresh2() {
        int anchorW = lineHeightBelow1 * 7 + 30;
        int anchorH = lineHeight;
        int anchorOperH = lineHeight * 2 / 3;
        int anchorH2 = anchorH + anchorOperH;

        TT365.openItemsList.rowHeight = anchorH2;

        int rowCount = TT365.getOpenItemCount();
        if (rowCount < 2) {
            rowCount = 2;
        }

        int listHeight = anchorH2 * rowCount + 5;

        int iBottom = this.fullScreenSetting ? this.boardRect2.top : dividerY;
        if (listHeight > iBottom - TT365.titleBarHeight) {
            listHeight = iBottom - TT365.titleBarHeight;
        }

        TT365.openItemsList.setBounds(
                screenWidth - anchorW,
                iBottom - listHeight, anchorW, listHeight);

        TT365.openItemsList.shown = true;

        TT365.openItemsList.show();
    }

    /**
     * Worker loop, until paused2: drains eventQueue through applyMove, waits up to 333 ms
     * (queueEvent wakes it early), then advances activeSide's clock by the time since the last
     * pass. When this side overruns its period it starts the countdown if enough moves were made,
     * else times out and sends type 74; the other side's overrun only starts its countdown here.
     * About every third pass it repaints the running clock in place, and it beeps on odd seconds
     * under 8. On exit it clears worker.
     */
    @Override
    public final void run() {
        long buzzertimeL = System.currentTimeMillis();
        int buzzertime = -1;

        int iTime = 0;
        while (!this.paused2) {
            // 多线程异步处理
            try {
                boolean empty = false;
                synchronized (this.eventQueue) {
                    empty = this.eventQueue.isEmpty();
                }

                // fitBoard is false while the queue drains, so replay controls wait.
                if (!empty) {
                    synchronized (this) {
                        this.fitBoard = false;
                    }
                }

                Packet msg;

                while (!empty) {
                    synchronized (this.eventQueue) {
                        msg = (Packet) this.eventQueue.firstElement();

                        this.eventQueue.removeElementAt(0);
                    }

                    applyMove(msg);

                    synchronized (this.eventQueue) {
                        empty = this.eventQueue.isEmpty();
                    }
                }

                synchronized (this) {
                    this.fitBoard = true;
                }

                if (this.aiMode) {
                    updateEmoteStates(true);
                }
            } catch (Throwable e) {
            }

            try {
                synchronized (this) {
                    wait(333);
                }
            } catch (Throwable e) {
            }

            long currentTime;
            byte side;
            int sounds;
            boolean bRefresh = false;

            try {
                if (!this.clockRunning || this.aiMode) {
                    // While no clock runs the reference time follows now, so the pause is never
                    // charged.
                    buzzertimeL = System.currentTimeMillis();
                    continue;
                }

                currentTime = System.currentTimeMillis();
                // A clock that went backwards charges nothing this pass.
                if (currentTime < buzzertimeL) {
                    buzzertimeL = currentTime;
                }

                Packet msg = null;

                synchronized (this) {
                    side = this.activeSide;

                    // 累计当前计时方的用时
                    if (side != -1) {
                        // Passes 1000 and 1340 ms apart add 340 ms to the active side.
                        this.animFrom[side] += (int) (currentTime - buzzertimeL);
                    }

                    if (side == this.currentSide) {
                        boolean bTime = false;

                        if (this.animFrom[side] > this.animRow[side]) {
                            if (!this.countdownActive) {
                                // Fewer moves than flipStartCol[0] when the first period runs out
                                // is a timeout; 10 of 10 or more moves start the countdown with
                                // 120000 ms and 5 moves at the defaults.
                                if (this.extraCount < this.flipStartCol[0]) {
                                    this.activeSide = -1;
                                    this.hoverPiece = -1;
                                    bTime = true;
                                } else {
                                    // 进入读秒
                                    this.animRow[this.currentSide] = this.flipStartRow[1];

                                    this.animFrom[this.currentSide] = this.animTo[this.currentSide] = 0;
                                    this.startTime = currentTime;
                                    this.extraCount = 0;
                                    this.countdownActive = true;
                                    this.animCol[this.currentSide] = this.flipStartCol[1];
                                    this.animStep[this.currentSide] = 0;

                                    bRefresh = true;
                                }
                            } else {
                                this.activeSide = -1;
                                this.hoverPiece = -1;
                                bTime = true;
                            }
                        }

                        // 超时，通知服务器
                        if (bTime && this.clockRunning && !this.gameOver2 && !this.aiMode) {
                            msg = new Packet();
                            msg.type = 74;

                            byte[] bUserID = ByteCodec.encodeShort(this.userId);

                            byte[] payload = new byte[3];
                            System.arraycopy(bUserID, 0, payload, 0, 2);
                            payload[2] = this.currentSide;

                            msg.payload = payload;
                        }
                    } else if (side != -1 && this.animFrom[side] > this.animRow[side]
                            && !this.musicOn
                            && this.flipCountY >= this.flipStartCol[0]) {
                        this.animRow[1 - this.currentSide] = this.flipStartRow[1];

                        this.animFrom[1 - this.currentSide] = this.animTo[1 - this.currentSide] = 0;
                        this.flipCountY = 0;
                        this.musicOn = true;
                        this.animCol[1 - this.currentSide] = this.flipStartCol[1];
                        this.animStep[1 - this.currentSide] = 0;

                        bRefresh = true;
                    }

                    // Whole seconds left of the running period: 7500 ms gives 7.
                    sounds = side == -1 ? 0 : (this.animRow[side] - this.animFrom[side]) / 1000;
                }

                if (msg != null) {
                    this.connection.onPacket(msg);
                }

                // 剩余不足 8 秒时，逢单数秒响提示音
                if (sounds > 0
                        && sounds < 8
                        && !(side == this.currentSide && !this.countdownActive
                                && this.extraCount >= this.flipStartCol[0])
                        && !(side == 1 - this.currentSide && !this.musicOn
                                && this.flipCountY >= this.flipStartCol[0])) {
                    if (this.paused || !this.soundEnabled) {
                        buzzertime = -1;
                    } else if (sounds != buzzertime && sounds % 2 == 1) {
                        buzzertime = sounds;
                        try {
                            TT365.recordEvent(com.tt365.R.raw.di);
                        } catch (Throwable e) {
                            continue;
                        }
                    }
                }
            } catch (Throwable e) {
                continue;
            }

            iTime++;

            if (bRefresh) {
                try {
                    TT365.isCurrentMark((LayoutPanel) this);
                } catch (Throwable e) {
                }

                iTime = 0;
            } else if (iTime > 2) {
                iTime = 0;

                try {
                    // 有弹出界面或游戏未在进行时不刷新
                    if (TT365.surfaceView != null
                            && TT365.mainView.frameCounter >= TT365.mainView.minFrames
                            && !((this.settingsScreen != null && this.settingsScreen.visible)
                                    || TT365View.hasOverlay()
                                    || this.boardView != null
                                    || this.helpView != null
                                    || this.boardSettingsView != null
                                    || (this.alertDialog != null && this.alertDialog.dragging)
                                    || (this.boardPanel != null && !this.boardPanel.destroyed)
                                    || (this.blogDialog != null && !this.blogDialog.closed)
                                    || (this.aboutScreen != null && !this.aboutScreen.closed))
                            && isPlaying()) {

                        Frame oRect = null;
                        try {
                            if ((this.clockRunning || this.autoMark) && sizeLevel >= 3
                                    && !this.menuPanel.dragging) {
                                // Only the running side's clock box is repainted, and not while it
                                // lies under the shown chat area.
                                oRect = (side == this.currentSide ? this.colorWhite
                                        : this.colorBlack);

                                if (this.turnState == 1 && Frame.intersects(
                                        oRect, this.bottomPanel)) {
                                    oRect = null;
                                }
                            }
                        } catch (Throwable e) {
                            oRect = null;
                            e.printStackTrace();
                        }

                        if (oRect != null) {
                            Canvas oCanvas = null;
                            boolean bLocked = false;

                            // 局部刷新计时区域
                            try {
                                SurfaceHolder oHolder = TT365.mainView.holder;
                                oCanvas = oHolder.lockCanvas(new Rect(
                                        oRect.left, oRect.top, oRect.left + oRect.width, oRect.top
                                        + oRect.height));

                                if (oCanvas != null) {
                                    bLocked = true;

                                    if ((this.clockRunning || this.autoMark) && sizeLevel >= 3
                                            && !this.menuPanel.dragging) {
                                        Frame oArea = (side == this.currentSide ? this.colorWhite
                                                : this.colorBlack);

                                        if (side >= 0
                                                && side <= this.animRow.length - 1) {
                                            String strTime = TimeFormat
                                                    .formatDuration(this.animRow[side] - this.animFrom[side]);

                                            int iLeft = oArea.left;
                                            int iWidth = oArea.width;

                                            // In layoutMode 2 the repaint starts at the board's
                                            // right edge so it cannot paint over the board.
                                            if (this.layoutMode == 2
                                                    && oArea.left < this.boardX + this.moveCount) {
                                                iLeft = this.boardX + this.moveCount;
                                                iWidth = this.boardRect.left + this.boardRect.width - iLeft;
                                            }

                                            if (this.background != null
                                                    && this.background.bitmap != null) {
                                                ColorMatrixColorFilter filter = null;

                                                if (this.backgroundMode != 0
                                                        && this.backgroundValue != 0) {
                                                    ColorMatrix oMatrix = new ColorMatrix();

                                                    float value;

                                                    if (this.backgroundMode == 1) {
                                                        value = 1.0f + (this.backgroundValue / 100.0f);
                                                    } else {
                                                        value = 1.0f - (this.backgroundValue / 100.0f);
                                                    }

                                                    oMatrix.set(new float[]{value,
                                                            0, 0, 0, 0, 0, value,
                                                            0, 0, 0, 0, 0, value, 0,
                                                            0, 0, 0, 0, 1, 0});

                                                    filter = new ColorMatrixColorFilter(
                                                            oMatrix);
                                                }

                                                // The background is tiled from boardRect's origin so
                                                // the patch matches what drawBoard2 painted.
                                                TT365.drawTiledClipped(
                                                        oCanvas,
                                                        this.background,
                                                        this.boardRect.left,
                                                        this.boardRect.top,
                                                        iLeft,
                                                        oArea.top, iWidth, oArea.height,
                                                        filter);
                                            } else {
                                                paintBelow1.setARGB(0xFF, 0, 0x40, 0);

                                                oCanvas.drawRect(iLeft, oArea.top, iLeft
                                                        + iWidth, oArea.top + oArea.height,
                                                        paintBelow1);
                                            }

                                            Paint paint = paints[this.fontIndex];

                                            paint.setColor(this.textColor1.getArgb());

                                            // This clip matches the narrowed background so the
                                            // text cannot spill to the left. The REPLACE afterwards
                                            // widens the clip back to the full screen.
                                            if (this.layoutMode == 2) {
                                                oCanvas.clipRect(this.boardX + this.moveCount,
                                                        oArea.top, this.boardRect.left
                                                                + this.boardRect.width, this.boardRect.top
                                                                + this.boardRect.height, Region.Op.INTERSECT);
                                            }

                                            oCanvas.drawText(strTime, oArea.left, oArea.top
                                                            + ascents[this.fontIndex],
                                                    paint);

                                            if (this.layoutMode == 2) {
                                                oCanvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            if (bLocked) {
                                try {
                                    TT365.mainView.holder
                                            .unlockCanvasAndPost(oCanvas);
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }

            // Next pass measures from this pass's time.
            buzzertimeL = currentTime;
        }

        this.worker = null;
    }

	@Override
	public final BitmapHolder[] reset() {
		// The icons load on first use, when slot 0 is still empty.
		if (ChatFrame.toolIcons[0] == null) {
			ChatFrame.loadToolIcons();
		}
		return new BitmapHolder[] { ChatFrame.toolIcons[1], ChatFrame.toolIcons[0], ChatFrame.toolIcons[2] };
	}

	/** The text colour that colorIndex points at, as ARGB; setValue writes the same one. */
	@Override
	public final int getValue() {
		return colorIndex == 0 ? textColor1.getArgb() : colorIndex == 1 ? textColor2.getArgb()
				: colorIndex == 2 ? textColor3.getArgb() : textColor4.getArgb();
	}

	/** Applies the chat font to the selected text of the input editor; false when nothing is selected. */
	@Override
	public final boolean confirm(boolean refresh) {
		boolean applied = false;
		if (chatInputBox != null && chatInputBox.selecting) {
			applied = chatInputBox.applyStyle(TT365.chatFont);
			if (applied && refresh) {
				chatInputBox.invalidateView();
			}
		}
		return applied;
	}

	/** Playing means the view is ready and past its start stages; an early stage asks for a redraw. */
	@Override
	public final boolean isPlaying() {
		boolean result = false;
		if (!TT365.mainView.running && isReady()) {
			if (TT365.mainView.stage < 3) {
				TT365.isCurrentMark((LayoutPanel) this);
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	public final boolean isOpen() {
		return this.emojiPanel != null;
	}

	/** The brightness popup's choice: mode and value of the background adjustment, saved at once. */
	@Override
	public final void onOptionSelected(int mode, int value) {
		backgroundMode = mode;
		backgroundValue = value;
		needsRedraw = false;
		logBackgroundColors();
		TT365.mainView.stage = 0;
		TT365.isCurrentMark((LayoutPanel) this);
	}

	/** The style bar's first button: the list of chat font names, above the bar like onClose's sizes. */
	@Override
	public final void onBack() {
		String[] fonts = { "sans", "serif", "monospace" };
		if (fontMenu == null) {
			fontMenu = new ScrollableList(1, lineHeight, 0);
			fontMenu.enabled = true;
			fontMenu.labels = fonts;
			fontMenu.checked = new boolean[fonts.length];
			fontMenu.listener = this;
		}
		for (int i = 0; i < fonts.length; i++) {
			// The row matching the current chat font is checked.
			fontMenu.checked[i] = fonts[i].equals(TT365.chatFont.fontName);
		}
		int rowHeight = lineHeight + lineHeight;
		fontMenu.setRowHeight(rowHeight);
		int h = rowHeight * fonts.length + 5;
		int top = dragItem.bounds.top - h;
		int width = dragItem.buttons[0].width;
		int left = dragItem.buttons[0].left;
		for (int i = 0; i < fonts.length; i++) {
			int itemWidth = lineHeight + 20 + lineHeightBelow1 * 4 / 5 + (int) paintBelow1.measureText(fonts[i]);
			if (width < itemWidth) width = itemWidth;
		}
		if (top < TT365.titleBarHeight) { top = TT365.titleBarHeight; h = dragItem.bounds.top - top; }
		fontMenu.setBounds(left, top, width, h);
		fontMenu.dragging = true;
		fontMenu.redraw();
	}

	/**
	 * Back closes the topmost thing first: popups, the chat view, then the settings, match, help
	 * and contact screens. It returns false when nothing was open, so the caller handles back.
	 */
	@Override
	public final boolean isFinished() {
		boolean handled = true;
		if (clearDirtyFlags()) {
			TT365.isCurrentMark((LayoutPanel) this);
		} else if (!fullScreenSetting && turnState > 0) {
			onClose2();
		} else if (settingsScreen != null && settingsScreen.visible) {
			settingsScreen.visible = false;
			settingsScreen.destroy();
			settingsScreen = null;
			TT365.isCurrentMark((LayoutPanel) this);
		} else if (boardView != null) {
			boardView = null;
			TT365.isCurrentMark((LayoutPanel) this);
		} else if (helpView != null) {
			helpView = null;
			TT365.isCurrentMark((LayoutPanel) this);
		} else if (boardSettingsView != null) {
			update();
		} else {
			handled = false;
		}
		return handled;
	}

	/** Releases the table once: the worker, timers, pictures, screens and chat editors. */
	@Override
	public final void reset2() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		// Wakes the worker from its wait so it sees paused2 and ends.
		stopWorker();
		synchronized (this) {
			notify();
		}
		try {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} catch (Throwable e) {}
		BitmapHolder.recycle(boardImage);
		boardImage = null;
		BitmapHolder.recycle(backImage);
		backImage = null;
		BitmapHolder.recycle(background);
		background = null;
		if (settingsScreen != null) {
			try {
				settingsScreen.destroy();
			} catch (Throwable e) {}
			settingsScreen = null;
		}
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Throwable e) {}
			dialog = null;
		}
		for (int i = 0; i < avatars.length; i++) {
			FrameCursor.release(avatars[i]);
		}
		if (chatHistory != null) {
			chatHistory.close();
		}
		if (chatInputBox != null) {
			chatInputBox.close();
		}
	}

	/**
	 * A game starts: the board gets its four centre discs, the first mover (mySide) is to move and
	 * both clocks run from the agreed limits. announce also asks for a redraw.
	 */
	public final void resetGame(boolean announce) {
		synchronized (this) {
			layoutTopBox();
			// Centre discs: (3, 3) and (4, 4) for side 0, (3, 4) and (4, 3) for side 1.
			board[3][3] = board[4][4] = 1;
			board[3][4] = board[4][3] = 2;
			moveHistory = new ArrayList();
			for (int i = 0; i < 2; i++) {
				animRow[i] = flipStartRow[0];
				animCol[i] = flipStartCol[0];
				animStep[i] = 0;
				animTo[i] = 0;
				animFrom[i] = 0;
			}
			countdownActive = false;
			musicOn = false;
			extraCount = 0;
			flipCountY = 0;
			passCount = 0;
			elapsedMillis = 0;
			endFlag = false;
			quitFlag = false;
			leaving = false;
			gameOver2 = false;
			clockRunning = true;
			activeSide = mySide;
			hoverPiece = mySide;
			// 提和 is enabled at the start only when this client moves first; 认负 and 保存棋谱 for any
			// seated player.
			if (mySide == currentSide) {
				flags[1] = true;
			}
			if (!viewOnly) {
				flags[2] = true;
				flags[3] = true; // 保存棋谱
			}
			startTime = System.currentTimeMillis();
			gameId = startTime; // names the game's record
		}
		if (chatPanel != null) {
			chatPanel.visible = false;
		}
		if (announce) {
			TT365.isCurrentMark((LayoutPanel) this);
		}
	}

	/**
	 * Shows the chat view of the table (turnState 1): redrawOnly only asks for a redraw, otherwise
	 * the frame is drawn at once. Without a ready view, or with a dialog open, it waits in
	 * boardLocked for the next setVisible.
	 */
	public final void requestMove(boolean redrawOnly) {
		if (!fullScreenSetting && (!isReady() || hasAnyDialog())) {
			boardLocked = true;
			return;
		}
		boardLocked = false;
		if (!fullScreenSetting) {
			turnState = 1;
		}
		if (TT365.surfaceView == null) {
			return;
		}
		if (redrawOnly) {
			TT365.isCurrentMark((LayoutPanel) this);
		} else if (isReady() && !hasAnyDialog()) {
			drawFrame();
			clearDirtyFlags();
		}
	}

	/**
	 * Tells the server this side is ready to begin (type 25: table, own id, own side); matched
	 * shows the wait notice first.
	 */
	public final void setMatched(boolean matched) {
		if (matched) {
			TT365.mainView.postEventWithLevel("请稍等", "等待对手开始", TT365View.waitType);
		}
		Packet packet = new Packet();
		packet.type = 25;
		packet.payload = new byte[5];
		System.arraycopy(ByteCodec.encodeShort(userId), 0, packet.payload, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(connection.myId), 0, packet.payload, 2, 2);
		packet.payload[4] = currentSide;
		connection.onPacket(packet);
	}

	/**
	 * A touch-up goes to whatever the touch-down (setSize) pressed, in the same order: the settings
	 * screen, the open screens, the popups and menus, the pressed buttons, the chat area, a player's
	 * avatar and last the board, where it confirms the selected square.
	 */
	@Override
	public final void setScroll(int x, int y) {
		try {
			if (this.settingsScreen != null && this.settingsScreen.visible) {
				BoardScreen panel = this.settingsScreen;
				panel.attached = false;
				if (panel.dragMode == 1) {
					Layout event = new Layout();
					event.flags = 2;
					event.left = x;
					event.top = y;
					event.index = (int) (System.currentTimeMillis() - panel.dragStartTime);
					TT365.eventQueue.enqueue(event);
				} else if (panel.topPanel.touchDown) {
					panel.topPanel.postReleaseEvent(x, y);
				} else if (panel.picker.touching) {
					panel.picker.sendRelease(x, y);
				} else if (panel.controller.pressed) {
					panel.controller.handleRelease(x, y);
				}
			} else if (boardView != null) {
				boardView.setScroll(x, y);
			} else if (helpView != null) {
				helpView.onRelease(x, y);
			} else if (boardSettingsView != null) {
				boardSettingsView.setScroll(x, y);
			} else if (boardPanel != null && !boardPanel.destroyed) {
				boardPanel.setScroll(x, y);
			} else if (blogDialog != null && !blogDialog.closed) {
				blogDialog.setScroll(x, y);
			} else if (aboutScreen != null && !aboutScreen.closed) {
				aboutScreen.setScroll(x, y);
			} else if (dragItem != null && dragItem.pressed) {
				dragItem.onRelease(x, y);
			} else if (fontMenu != null && fontMenu.touching) {
				fontMenu.onRelease(x, y);
			} else if (fontSizeMenu != null && fontSizeMenu.touching) {
				fontSizeMenu.onRelease(x, y);
			} else if (emojiPanel != null && emojiPanel.pressed) {
				emojiPanel.onRelease(x, y);
			} else if (chatHistory != null && chatHistory.editMenu != null && chatHistory.editMenu.dragging && chatHistory.editMenu.touching) {
				chatHistory.editMenu.onRelease(x, y);
			} else if (chatHistory != null && chatHistory.pasteMenu != null && chatHistory.pasteMenu.dragging && chatHistory.pasteMenu.touching) {
				chatHistory.pasteMenu.onRelease(x, y);
			} else if (chatInputBox != null && chatInputBox.editMenu != null && chatInputBox.editMenu.dragging && chatInputBox.editMenu.touching) {
				chatInputBox.editMenu.onRelease(x, y);
			} else if (chatInputBox != null && chatInputBox.pasteMenu != null && chatInputBox.pasteMenu.dragging && chatInputBox.pasteMenu.touching) {
				chatInputBox.pasteMenu.onRelease(x, y);
			} else if (brightMenu != null && brightMenu.dragging && brightMenu.touching) {
				brightMenu.onRelease(x, y);
			} else if (actionButton != null && actionButton.pressed && actionButton.dragging) {
				actionButton.onTouchUp(x, y);
			} else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
				backgroundMenu.onRelease(x, y);
			} else if (alertDialog != null && alertDialog.dragging && alertDialog.touching) {
				alertDialog.onRelease(x, y);
			} else if (menuPanel != null && menuPanel.dragging && menuPanel.touching) {
				menuPanel.onRelease(x, y);
			} else if (TT365.popup.shown) {
				TT365.popup.onTouchUp(x, y);
			} else if (lostTouch) {
				lostTouch = false;
			} else if (chatPanel != null && chatPanel.visible && chatPanel.disabled) {
				// 开始: this side is ready for the next game.
				chatPanel.disabled = false;
				if (isReady()) {
					chatPanel.drawToSurface();
				}
				// 开始 counts only if the release is still on the button; this side then tells the
				// server it is ready.
				if (chatPanel.containsPoint(x, y)) {
					chatPanel.visible = false;
					TT365.isCurrentMark((LayoutPanel) this);
					setMatched(false);
				}
			} else if (TT365.statusBar.pressed) {
				TT365.statusBar.pressed = false;
				if (TT365.statusBar.contains(x, y)) {
					refresh2();
				} else {
					TT365.isCurrentMark((LayoutPanel) this);
				}
			} else if (aiMode && pageIndex != -1) {
				int button = pageIndex;
				pageIndex = -1;
				emotes[button].disabled = false;
				if (isReady()) {
					emotes[button].drawToSurface();
				}
				if (emotes[button].containsPoint(x, y)) {
					replayStep(button);
				}
			} else if (activeButton != -1) {
				int button = activeButton;
				activeButton = -1;
				buttons[button].disabled = false;
				if (isReady()) {
					buttons[button].drawToSurface();
				}
				if (button == 0 && buttons[button].containsPoint(x, y)) {
					showPopup(buttons[button].left + buttons[button].width / 2, buttons[button].top + buttons[button].height + 1, true);
					menuPanel.redraw();
				}
			} else if (topBox.disabled) {
				topBox.disabled = false;
				if (isReady()) {
					topBox.drawToSurface();
				}
				// topBox acts only when released on it while this table is the selected panel.
				if (hitTest(x, y) == 0 && TT365View.getSelectedPanel() == currentPage) {
					cancelPending(topItem);
				}
			} else if ((dragMode == 1 || dragMode == 2) && fullScreenSetting) {
				Layout event = new Layout();
				event.flags = 2;
				event.left = x;
				event.top = y;
				event.index = (int) (System.currentTimeMillis() - lastTick);
				TT365.eventQueue.enqueue(event);
			} else if (hasChat) {
				sendClick(x, y);
			} else if (playerTable != null && playerTable.touching && fullScreenSetting) {
				playerTable.onTouchUp(x, y);
			} else if (bgIndex != -1) {
				int seat = bgIndex;
				bgIndex = -1;
				if (hitRects[seat].contains(x, y)) {
					selectedSeat = seat;
					drawContextMenu(x, y);
				} else {
					TT365.isCurrentMark((LayoutPanel) this);
				}
			} else {
				handleTap(x, y);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The record viewer's buttons: 0 next move, 1 previous move, 2 to the end, 3 to the start and
	 * 4 closes the viewer. Stepping back replays the record from the start.
	 */
	private void replayStep(int button) {
		if (button == emotes.length - 1) {
			TT365View.removePanelByListener((LayoutPanel) this);
			TT365.mainView.isReady2();
			return;
		}
		if (gameRecord == null || gameRecord.moves == null) {
			return;
		}
		if (button == 0) {
			if (emoteBalance < emoteMax) {
				// 下步 queues the move for the worker, so it blinks; the other buttons stay off
				// until the worker is idle again.
				MoveRecord mr = gameRecord.moves[emoteBalance];
				Packet packet = new Packet(mr.kind, mr.name);
				emotes[1].enabled = false;
				emotes[2].enabled = false;
				emotes[3].enabled = false;
				emoteBalance++;
				queueEvent(packet);
			}
		} else if (button == 2) {
			replayMoves();
		} else {
			// 上步 replays emoteBalance - 1 moves from a fresh board (7 applied gives 6), 到顶 replays
			// none; nothing happens while the worker is busy.
			int target = button == 1 ? emoteBalance - 1 : 0;
			if (target < 0) {
				return;
			}
			synchronized (this) {
				if (!fitBoard) {
					return;
				}
				resetGame(false);
				for (int i = 0; i < target; i++) {
					Packet packet = new Packet(gameRecord.moves[i].kind, gameRecord.moves[i].name);
					packet.enabled = false;
					applyMove(packet);
				}
				emoteBalance = target;
			}
			updateEmoteStates(false);
			TT365.isCurrentMark((LayoutPanel) this);
		}
	}

	/**
	 * The server's answer to a save request ("AG2:Save:…"): asks whether to keep this game's record
	 * in its file. Without a colon nothing is shown.
	 */
	public final void showSaveDialog(String message) {
		int colon = message.indexOf(":");
		if (colon == -1) {
			return;
		}
		String action = message.substring(0, colon);
		String text = "";
		if (action.equals("Save")) {
			try {
				// The file name is read from gameRecord, which saveRecord builds; without one the
				// message shows the error text instead.
				text = "将把本局棋保存为：" + gameRecord.cacheFile.getName() + "，确定保存吗？";
			} catch (Throwable e) {
				text = "ex2=" + e.toString();
			}
		}
		AlertDialog saveDialog = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(text)
				.setPositiveButton("同意", new SaveRecordListener(this, action))
				.setNegativeButton("放弃", new DismissListener(this)).create();
		saveDialog.setCanceledOnTouchOutside(false);
		saveDialog.setCancelable(false);
		saveDialog.setOnKeyListener(new ExitKeyListener(this));
		saveDialog.show();
	}
}

/*
 * A three-seat card table: players bid a stake of 5, 10 or 15, the winning seat becomes landlord,
 * and play proceeds by tricks whose card combinations evaluateMeld checks. Server messages enter
 * through onGameStart, onBidReceived, onCardsPlayed and onPassReceived. These move the shared
 * round state (phase, currentTurn, dealer, bidSeat, the group arrays and the score rows), then ask
 * for a repaint. Touches arrive as a press (setSize), moves (setPosition) and a release
 * (setScroll). The press marks a control with its disabled or lastBid state, and the release
 * performs the action and sends a packet through tableManager. Layout is computed lazily by
 * flushPendingX, flushPendingY and flushPendingZ whenever their dirty flags are set, and draw()
 * paints everything from that layout. A background thread in run() counts cardDelay down about
 * once a second and acts for the local player when the time runs out, using synchronized(this) for
 * the state it shares with the UI thread.
 */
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
import com.tt365.SaveData;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.MoveType;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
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
import android.util.Log;
import com.tt365.Updatable;
import com.tt365.util.ByteCodec;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.Region;
import com.tt365.BaseView;
import com.tt365.anim.Piece;
import com.tt365.strings.StringSplitter;
import com.tt365.Resettable;
import com.tt365.anim.ViewPool;
import com.tt365.Packet;
import com.tt365.TreeNode;
import com.tt365.util.FileSavePanel;
import com.tt365.PendingItem;
import com.tt365.net.ChatManager;
import com.tt365.storage.ChatFontStore;
import com.tt365.storage.ThemeStore;
import com.tt365.util.FontTable;
import java.io.FileOutputStream;
import com.tt365.capture.FrameInfo;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.Screen;
import java.util.Random;
import com.tt365.R;
import com.tt365.util.ImageException;

public final class DoudizhuTable extends ChatLayout implements FileCallback,
        ToolbarListener, VisibilityListener, Refreshable, LayoutPanel,
        Updatable, MenuListener, ItemClickListener, ValueHolder,
        TabListener, PanelHost, ScrollListener, PanelListener, Runnable, Resettable {

    /**
     * Shared by every table and reloaded from assets by each constructor. flushPendingY sizes its
     * thumb to the board.
     */
    public static BitmapHolder bgImage = null;
    /**
     * Landlord marker drawn 32 pixels square above the avatar of a side seat that holds the
     * landlord role, when cardSelectMode is on.
     */
    public static BitmapHolder laridImage = null;
    public static String[] seatNames = {"下家", "右家", "左家"};
    /**
     * Labels of the table menu in half-screen layout. Rows 3 and 4 carry the chat and sound check
     * marks, and onItemClick matches rows by text, not by index.
     */
    public static String[] menuItemsFull = {"得分", "聊天", "旁观者", "接受聊天", "开声音", "背景", "半屏模式", "帮助", "取消", "离去"};
    /**
     * Labels used when fullScreenMode is on. There the chat and sound rows move to indexes 1 and
     * 2, and index 4 is the layout row that showMenu marks as checked.
     */
    public static String[] menuItemsShort = {"得分", "接受聊天", "开声音", "背景", "半屏模式", "帮助", "取消", "离去"};
    public int areaLeft;
    /**
     * areaTop, areaWidth and areaHeight describe the strip holding the local hand, set by
     * flushPendingY and used by drawSeats, redrawFrame and the card hit tests.
     */
    public int areaTop;
    public int areaWidth;
    public int areaHeight;
    public int areaBottom;
    /**
     * One Book per seat, indexed 0 to 2. Its title is drawn as the seat's name, and its userId
     * picks the avatar file.
     */
    public Book[] players = new Book[3];
    /**
     * Avatar frames per seat. They are released and reloaded in onVisibilityChanged and released
     * for good in reset2.
     */
    public FrameCursor[] avatars = new FrameCursor[3];
    /**
     * Avatar rectangles written while drawing in cardSelectMode and read back by the touch code to
     * find which avatar was pressed.
     */
    public HitBox[] avatarBounds = new HitBox[3];
    /**
     * Besides its starting value, this holds the side-avatar size in cardSelectMode, clamped by
     * flushPendingY to 40 to 150 pixels.
     */
    public int turnTimeout = 60;
    /**
     * Seat whose avatar is being pressed, or -1. A red frame is drawn around that avatar until the
     * release.
     */
    public int dealerSeat = -1;
    /**
     * Seat whose action menu is open. onItemClick reads the player's title from it.
     */
    public int focusedSeat = -1;
    public CardRenderer cardRenderer = null;
    public Card[] handCards = new Card[0];
    /**
     * One flag per card position in the local hand: 1 means the card is raised (selected), 0 means
     * it is not. It is rebuilt whenever the hand size changes.
     */
    public byte[] cardFlags = new byte[0];
    /**
     * Number of cards drawn in the first hand row during the last drawSeats. The touch code uses
     * it to split indexes between the two rows.
     */
    public int drawnCount = 0;
    /**
     * Pixel width of the first hand row: (drawnCount - 1) * cardGap + cardWidth.
     */
    public int handWidth = 0;
    /**
     * Number of cards in the second hand row (at most cardSpacing). flagCount is that row's pixel
     * width.
     */
    public int backCount = 0;
    public int flagCount = 0;
    /**
     * Maximum cards per hand row. flushPendingY computes it from the board width and cardGap and
     * keeps it at 10 or more.
     */
    public int cardSpacing = 12;
    /**
     * Horizontal step between overlapping cards. flushPendingY picks it by screen size and then
     * clamps it.
     */
    public int cardGap = 18;
    /**
     * Vertical offset of the second hand row below the first.
     */
    public int bottomGap = 10;
    public int cardHeight = 26;
    /**
     * The four stake buttons: no bid, 5, 10 and 15. An index times 5 is the stake that setScroll
     * sends.
     */
    public CellView[] seatPanels = new CellView[4];
    /**
     * Soft-key label that the constructor installs as the top item.
     */
    public MoveType menuLabel = null;
    /**
     * The single menu button drawn in the full-screen button strip. Its press is remembered in
     * activeBidIndex.
     */
    public CellView[] bidButtons = new CellView[1];
    /**
     * Index of the pressed bidButtons entry until the release, or -1.
     */
    public int activeBidIndex = -1;
    /**
     * Pending release action. While bidding, 0 to 3 is the pressed stake button. While playing, 1
     * is the play button and 2 is the pass button. -1 means none.
     */
    public int lastBid = -1;
    /**
     * Despite the name, this button carries the play label "出牌". onTurnEnd enables it only while
     * cards are selected.
     */
    private CellView passButton = null;
    /**
     * Carries the pass label "不出". It is disabled while the local seat has a free lead.
     */
    private CellView bidButton = null;
    /**
     * Start button. It is shown after a round ends, and its release sends sendStatusPacket.
     */
    private CellView actionButton = null;
    /**
     * Stake announced by each seat during bidding: 0 for none, else 5, 10 or 15.
     */
    public byte[] bidValues = new byte[3];
    /**
     * Seat that won the bidding (the landlord), or -1 while bidding is open.
     */
    public byte bidSeat = -1;
    public String[] bidLabels = new String[3];
    /**
     * Hand positions of the selected cards, stored as decimal strings so removeElement can drop
     * them by value.
     */
    private Vector history = new Vector<>();
    /**
     * Seat expected to act, or -1 while nobody is. The countdown badge and the run() timeout both
     * follow it.
     */
    public byte currentTurn = -1;
    /**
     * Seat that leads the current trick. With bidRound 0 it may play any legal combination.
     */
    public byte dealer = -1;
    /**
     * 0 until the leading seat has played in the current trick, then 1. Passing and free-lead
     * checks both test it.
     */
    public byte bidRound = 0;
    /**
     * Round stage as the code uses it: 0 idle, 1 after begin, 2 bidding after the deal, 3 playing,
     * 4 round over.
     */
    public byte phase = 0;
    /**
     * Seat that held the turn before the latest change. Only assigned in the shown code.
     */
    public byte lastCaller = -1;
    /**
     * True while onGameStart animates the deal. Drawing then follows customOrder and handSize, and
     * most input is ignored.
     */
    public boolean dirty = false;
    /**
     * Random permutation of 0 to 16 that controls the order in which cards appear during the deal
     * animation.
     */
    public int[] customOrder = new int[0];
    /**
     * Number of cards revealed so far in the deal animation.
     */
    public int handSize = 0;
    /**
     * Seat that last played cards. onPassReceived counts the passes of the other two seats from
     * it.
     */
    public byte bombCount = 0;
    /**
     * Kind of combination on the table: 0 ordinary, 1 four of a kind, 3 the pair of "w" cards. A
     * type 1 combination may follow any type 0.
     */
    public byte meldType = 0;
    public String chatText = "";
    /**
     * Rank the next ordinary play of the same pattern has to exceed. It resets to 3 each round.
     */
    public byte meldRank = 3;
    public Vector messages = new Vector<>();
    public short lastScore = -1;
    /**
     * Cards last played in the current trick. groupA holds the local seat's, groupB the previous
     * seat's, groupC the next seat's. groupD to groupF keep the trick before.
     */
    public Card[] groupA = null;
    public Card[] groupB = null;
    public Card[] groupC = null;
    public Card[] groupD = null;
    public Card[] groupE = null;
    public Card[] groupF = null;
    /**
     * Score history, one row per finished round and three columns indexed by seat. It grows by 20
     * rows when the next row would not fit.
     */
    public short[][] dealtCards;
    /**
     * Index of the last filled score row, or -1. It is read and written under this object's
     * monitor.
     */
    public short moveCount;
    /**
     * Running score total per seat, added to as each row is filled.
     */
    public short[] playedSums;
    /**
     * Number of plays each seat made this round. applyMove uses it to double the multiplier when a
     * side never or barely played.
     */
    public short[] counts;
    /**
     * Seat of the local player. Most drawing maps other seats relative to it: (activeSeat + 1) % 3
     * is drawn on the right and (activeSeat + 2) % 3 on the left.
     */
    public byte activeSeat;
    /**
     * When true, the local seat gets no bid or play buttons, ignores card taps, and its hand is
     * drawn face down before phase 4.
     */
    public boolean autoPlay;
    /**
     * Names added and removed by addSpectator and removeSpectator. The spectator menu row parses
     * each entry as a short id.
     */
    public ArrayList chatMessages;
    /**
     * Thread running run(). run() clears it on exit and draw() restarts it when it is null.
     */
    private Thread gameThread;
    /**
     * Scratch buffer reused by evaluateMeld to build the group summary.
     */
    private StringBuffer buffer;
    /**
     * Stake multiplier for the round. It doubles for four of a kind, for the "w" pair and for the
     * spring conditions in applyMove.
     */
    public short multiplier;
    /**
     * running and stopRequested are the loop flags. stopGame sets them, and restartLoopThread
     * clears them before starting a thread.
     */
    public boolean running;
    public boolean stopRequested;
    /**
     * Seconds left for the seat to act, drawn in the badge. run() decrements it about once a
     * second, and at 0 it acts for the local player.
     */
    public short cardDelay;
    /**
     * Which local controls are active: 2 the stake buttons, 3 the play and pass buttons, 0
     * neither. The timeout and release paths check it before sending.
     */
    public byte animStep;
    /**
     * Index of the stake button framed in red: the lowest stake still allowed after
     * showBidOptions, or the one last pressed.
     */
    public byte bonusLevel;
    public byte prevTurn;
    /**
     * cellIndex, cellX and cellY are a cursor card and its screen position, filled by
     * computeCellBounds.
     */
    public int cellIndex;
    public int cellX;
    public int cellY;
    public int cellRow;
    public int selectedCell;
    public int hoverCell;
    public int hoverSeat;
    public int pressedCell;
    /**
     * The table menu opened from the soft key or the full-screen menu button.
     */
    public ScrollableList menuPanel;
    /**
     * Lets the bottom cards show face up on small screens. Each play clears it.
     */
    public boolean bidAccepted;
    public boolean startPending;
    public boolean autoStart;
    public int pendingDeals;
    public int offset;
    /**
     * Set when a round ends. The next pass of run() consumes it to refresh the score board.
     */
    public boolean finishedFlag;
    /**
     * Despite the name, this is the rectangle of the countdown badge. flushPendingY sizes it, and
     * drawBadge and run() move it to the acting seat.
     */
    public Frame cardSize;
    /**
     * Anchor per seat for the badge, written while that seat's name is drawn.
     */
    public Layout[] seatBounds;
    /**
     * Rectangle of the table itself. Every layout starts it at x 0 below TT365.topOffset.
     */
    public Frame boardArea;
    /**
     * Strip holding the full-screen menu button.
     */
    public Frame buttonArea;
    /**
     * Area of the player list (handView). handView.bounds is this same object.
     */
    public Frame bottomArea;
    /**
     * Area of the chat column: chatHistory, the centerRect divider, inputToolbar and chatInput,
     * stacked top to bottom.
     */
    public Frame clipBounds;
    public boolean dragging2;
    /**
     * True when the full-screen layout is taller than wide, with the board on top. This swaps
     * which axis each divider moves along.
     */
    public boolean dealerFlag;
    /**
     * Divider between the board and the side column in full-screen layout (drag mode 1).
     */
    public Frame leftDragZone;
    /**
     * Second full-screen divider between the player list and the chat (drag mode 2).
     */
    public Frame midArea;
    /**
     * Divider being dragged: 1 leftDragZone, 2 midArea, 3 the chat divider centerRect, -1 none.
     */
    public int dialogMode;
    /**
     * Copy of the dragged divider that moves during the drag. onRelease copies it back into the
     * real divider.
     */
    public Frame dialogRect;
    /**
     * Direction code of the arrow drawn on a dragged divider, or -1 for no arrow.
     */
    public int dragDirection;
    /**
     * dragX and dragY are where that arrow is drawn. They follow dialogRect's edge during the
     * drag.
     */
    public int dragX;
    public int dragY;
    /**
     * Player list table with the columns role, name, score and title. It is only drawn in
     * full-screen layout.
     */
    public GridTable handView;
    /**
     * Score board filled by refreshScoreBoard.
     */
    public GridTable dialogView;
    /**
     * True while the score board is shown. Its close button ends it in setScroll.
     */
    public boolean hasMenuOpen;
    /**
     * Close button drawn under the score board.
     */
    public CellView confirmButton;
    /**
     * Height of the strip under the score board that holds confirmButton. flushPendingY sets it to
     * two line heights.
     */
    public int menuTimeout;
    /**
     * dragStartX and dragStartY are the last pointer position of a divider drag. onDrag moves by
     * the difference from it.
     */
    public int dragStartX;
    public int dragStartY;
    public boolean dragging;
    public boolean dragMoved;
    public int dragStartIndex;
    public int dragEndIndex;
    /**
     * Time origin for the elapsed-time field of queued touch events.
     */
    public long startTime;
    /**
     * Pending layout passes: A for areas and chat, B for card sizes and buttons, C for card
     * images. setBounds4 and the layout menu row set them, and draw() runs the pending ones.
     */
    public boolean dirtyFlagA;
    public boolean dirtyFlagB;
    public boolean dirtyFlagC;
    /**
     * Wide layout in which the side seats show avatars and face-down stacks and the local avatar
     * sits left of the hand. flushPendingY chooses it.
     */
    public boolean cardSelectMode;
    public ListItem selectedItem;
    /**
     * Table id. Its two encoded bytes start every packet sent from here.
     */
    public short gameId;
    /**
     * Built-in background chosen, or -1. currentFileName, when not null, names a custom background
     * file instead.
     */
    public int backgroundIndex;
    public String currentFileName;
    /**
     * Loaded background bitmap. reloadBackground replaces it, and reset2 recycles it.
     */
    public BitmapHolder backdrop;
    /**
     * When true, the next draw() reloads the background. reloadBackground clears it again.
     */
    public boolean backgroundLoaded;
    /**
     * Brightness filter: bankerType 1 brightens, -1 darkens and 0 turns it off. bankerCount is the
     * percentage.
     */
    public int bankerType;
    public int bankerCount;
    public ScrollableList backgroundMenu;
    /**
     * Popup for the brightness setting. Its pressed field means open.
     */
    public BrightnessPopup brightnessPopup;
    /**
     * List of the values 2 to 100 in steps of 2, fed into the brightness popup.
     */
    public ScrollableList levelList;
    public GameScreen levelNames;
    /**
     * Menu for a seated player: add friend, profile, album, posts and the avatar-animation toggle.
     */
    public ScrollableList actionMenu;
    /**
     * Which text color the color dialog edits: 0 colorRed, 1 colorYellow, anything else
     * bottomNameStyle.
     */
    public int colorIndex;
    /**
     * When true, the next saveGameState only clears it and writes nothing.
     */
    public boolean backgroundChanged;
    /**
     * The three text colors: red for bids and the countdown, yellow for counts and the multiplier,
     * bottomNameStyle for names. They are persisted through ThemeStore.
     */
    public ArgbColor colorRed;
    public ArgbColor colorYellow;
    public ArgbColor bottomNameStyle;
    /**
     * Despite the name, this controls the centre decoration image ("中心装饰图案"). It is persisted as
     * the first byte of ints.tt.
     */
    public boolean hasChat;
    public boolean hasSound;
    /**
     * Set when a press only closed a popup, so the matching release is swallowed.
     */
    public boolean skipNextTouch;
    /**
     * acceptChat and soundEnabled are the user preferences stored in the "DB_Set" shared
     * preferences.
     */
    public boolean acceptChat;
    public boolean soundEnabled;
    /**
     * acceptChat value last reported to the server. sendSettings sends only on a difference.
     */
    public boolean sentSettings;
    /**
     * Copies of the preferences as last stored. applySettings writes only when a current value
     * differs.
     */
    public boolean savedHasChat;
    public boolean savedHasSound;
    /**
     * Help text panel. While set it takes all input and drawing.
     */
    public ChatInputPanel helpPanel;
    /**
     * Spectator list overlay. While set it takes input and drawing.
     */
    public ContactListView overlay;
    /**
     * 1 while the half-screen chat is shown. 0 or -1 otherwise.
     */
    public int autoPlayMode;
    public MoveType hintText;
    /**
     * Set when showing the chat had to be deferred. setVisible, onGameStart and onCountdown pick
     * it up later.
     */
    public boolean awaitingAnswer;
    /**
     * Side-by-side layout with the board plus a side column for the player list and chat, toggled
     * by the "半屏模式" menu row and stored in preferences.
     */
    public boolean fullScreenMode;
    public boolean savedFullScreen;
    public long lastTouchTime;
    /**
     * Set once by reset2. It stops background reloads and timer scheduling.
     */
    public boolean destroyed;
    public ProfileEditor profileEditor;
    public WeiboPage weiboPage;
    public PhotoAlbumView albumDialog;
    /**
     * chatHistory is the upper chat editor and chatInput the lower one where messages are typed.
     */
    public ChatInputEditor chatHistory;
    public Frame centerRect;
    public InputToolbar inputToolbar;
    public ChatInputEditor chatInput;
    /**
     * Text style bar above inputToolbar. The font and size lists are positioned relative to its
     * buttons.
     */
    public StyleBar styleBar;
    public ScrollableList fontList;
    public ScrollableList fontSizeList;
    public TabBar emojiPanel;
    /**
     * Tooltip button from showPopup. The next press clears it.
     */
    public Button hint;
    /**
     * Sequence number of outgoing chat messages, kept between 1 and 32767.
     */
    public short sendSeq;
    public short recvSeq;
	/**
	 * Pool of avatar animation pieces. bitmapIndex is the next free index, reset at the start of
	 * each draw().
	 */
	public ViewPool spritePool;
    public int bitmapIndex;
    /**
     * One-shot timer that runs aiTask 80 ms after a draw placed animated avatars. draw() cancels
     * it first.
     */
    public Timer timer;
    public TimeoutTask aiTask;
    /**
     * Non-zero turns on avatar animation. Stored as the second byte of ints.tt.
     */
    public byte avatarAnimFlag;
    /**
     * Last size passed to setBounds4, used to detect real size changes.
     */
    public Frame lastBounds;
    /**
     * Key under which ThemeStore keeps this game's background and colors.
     */
    private static final String BG_SYNC_KEY = "doudz3";
    /**
     * Board left edge copied by flushPendingY and added by computeCellBounds.
     */
    public int cardOffset;
    /**
     * How far a selected card is raised, and the top margin of the hand strip.
     */
    public int cardHeightHalf = 10;
    public TableManager tableManager;
    /**
     * Marker drawn above the local avatar when the local seat is landlord, if it holds a bitmap.
     */
    public static BitmapHolder curGuide = null;
    public int xLeft;
    /**
     * Left x of the local hand rows, computed by drawSeats and read by the tap hit tests.
     */
    public int cardsLeft;
    /**
     * Size of the local avatar in cardSelectMode.
     */
    public int avatarWidth = 60;
    /**
     * Pattern the next ordinary play must match, such as "1*1" for a single or "3*1*2" for a
     * triple with a pair. "x" marks four of a kind and "y" the "w" pair.
     */
    public String meldPattern = "";
    /**
     * Hands, dealing order (landlord is the first bidder) and bottom cards for the round.
     * resetRound replaces it.
     */
    public CardTable bidTable;
	public int areaExtent;
	public int smallCardGap = 12;

    /**
     * Compared with dialogMode. The chat divider drag uses value 3.
     */
    private static final int DIALOG_SETTLEMENT = 3;

    /**
     * Named phase values. As used, phase 2 is bidding, 3 playing and 4 round over.
     */
    private static final int PHASE_BIDDING = 1;
    private static final int PHASE_PLAYING = 2;
    private static final int PHASE_RESULT = 3;
    private static final int PHASE_ROUND_OVER = 4;

    private static final int DIR_NONE = -1;

    /**
     * Only declared here.
     */
    private static final byte ACTION_READY = 77;

    /**
     * bankerType value that brightens the backdrop.
     */
    private static final int BACKDROP_BRIGHTEN = 1;

    /**
     * Number of rows the score table grows by, and its column count (one per seat).
     */
    private static final int MOVE_ARRAY_INITIAL_CAPACITY = 20;
    private static final int MOVE_COLUMN_COUNT = 3;
    public int startOffset = -1;

    public int originX;
    public int originY;
    public int spanHeight;

    /**
     * Panel entry compared with the selected panel before overlays disable this view.
     */
    public ListItem currentPage;
	/**
	 * Optional centre decoration drawn in the middle of the board when hasChat is set.
	 */
	public static BitmapHolder centerImage = null;
	public int areaInset;
	/**
	 * Stake button framed in green on the last draw, so the next draw can outline the old choice.
	 */
	public byte highlightedSeat;
	public int lastSlot;
	/**
	 * Avatar files modified at or after this time are reloaded by onVisibilityChanged.
	 */
	public long loadStartTime;
    /**
     * Set when a divider release changed the board size.
     */
    public boolean layoutChanged;
    /**
     * Number of turns the timeout played out for the local player, capped at 100.
     */
    public int timeoutCount;

    /**
     * Builds the table for one game id. It restores preferences, persisted flags and the theme,
     * creates the buttons, menus and both tables, and runs the three layout passes once. They all
     * run here because the dirty flags start true.
     */
    public DoudizhuTable(TableManager tableManager, short gameId) {
        // dealtCards starts with room for 20 score rows. applyMove and onCardsPlayed grow it when
        // needed.
        this.dealtCards = (short[][]) Array.newInstance(short.class, new int[]{20, 3});
        this.moveCount = -1;
        this.playedSums = new short[3];
        this.counts = new short[3];
        this.activeSeat = 0;
        this.autoPlay = false;
        this.chatMessages = new ArrayList<>();
        this.gameThread = null;
        this.bidTable = null;
        this.buffer = new StringBuffer();
        this.multiplier = 1;
        this.running = true;
        this.stopRequested = false;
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
        this.tableManager = null;
        this.selectedItem = null;
        this.gameId = 0;
        this.backgroundIndex = -1;
        this.currentFileName = null;
        this.backdrop = null;
        this.backgroundLoaded = true;
        this.bankerType = 0;
        this.bankerCount = 0;
        this.backgroundMenu = null;
        this.brightnessPopup = null;
        this.levelList = null;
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
        this.helpPanel = null;
        this.overlay = null;
        this.autoPlayMode = -1;
        this.hintText = null;
        this.awaitingAnswer = false;
        this.fullScreenMode = false;
        this.savedFullScreen = false;
        this.lastTouchTime = 0L;
        this.destroyed = false;
        this.profileEditor = null;
        this.weiboPage = null;
        this.albumDialog = null;
        this.chatHistory = null;
        this.centerRect = new Frame();
        this.inputToolbar = null;
        this.chatInput = null;
        this.styleBar = null;
        this.fontList = null;
        this.fontSizeList = null;
        this.emojiPanel = null;
        this.hint = null;
        this.sendSeq = 1;
        this.recvSeq = 1;
        this.spritePool = null;
        this.bitmapIndex = 0;
        this.timer = null;
        this.aiTask = null;
        this.avatarAnimFlag = 0;
        this.lastBounds = new Frame();
        this.tableManager = tableManager;
        this.gameId = gameId;
        // Every seatBounds entry must exist before drawing writes the anchors into it.
        for (int i2 = 0; i2 < this.seatBounds.length; i2++) {
            this.seatBounds[i2] = new Layout();
        }
        // Must run before menuPanel is built, because that menu's check marks at rows 3 and 4 copy
        // acceptChat and soundEnabled.
        loadSettings();
        // Flags persisted in the local store: the first byte toggles an option, the second the avatar animation.
        try {
            // The flags live in storageDir/doudz3/stores/ints.tt. A missing folder or file leaves
            // the defaults, and any error is ignored.
            File file2 = new File(TT365.storageDir, "doudz3");
            if (file2.exists()) {
                File file3 = new File(file2, "stores");
                if (file3.exists()) {
                    File file4 = new File(file3, "ints.tt");
                    if (file4.exists()) {
                        // Reads at most 100 bytes, though only the first two are used. An empty
                        // file skips the read.
                        int length = (int) file4.length();
                        if (length > 100) {
                            length = 100;
                        }
                        if (length > 0) {
                            FileInputStream fileInputStream = null;
                            try {
                                fileInputStream = new FileInputStream(file4);
                                byte[] bArr = new byte[length];
                                fileInputStream.read(bArr);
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
                            FileUtil.closeQuietly(fileInputStream);
                        }
                    }
                }
            }
        } catch (Throwable unused2) {
        }
        // restoreGameState may replace the three colors and set backgroundIndex or
        // currentFileName, which the background menu reads further down.
        restoreGameState();
        this.menuLabel = new MoveType("菜单", 2);
        String[] strArr = {"菜单"};
        // One menu button, three line heights wide and 1.25 tall. It is only drawn in full-screen
        // layout.
        for (int i3 = 0; i3 < strArr.length; i3++) {
            this.bidButtons[i3] = new CellView(strArr[i3], 0);
            this.bidButtons[i3].paintSlot = ChatLayout.lowIndex1;
            this.bidButtons[i3].width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
            this.bidButtons[i3].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
        }
        // The start button stays hidden until a round ends.
        this.actionButton = new CellView("开始", 0);
        this.actionButton.paintSlot = ChatLayout.lowIndex1;
        this.actionButton.visible = false;
        this.passButton = new CellView("出牌", 0);
        this.passButton.paintSlot = ChatLayout.lowIndex1;
        this.bidButton = new CellView("不出", 0);
        this.bidButton.paintSlot = ChatLayout.lowIndex1;
        // Stake button labels in index order. Screens narrower than 130 pixels get the short
        // labels, and flushPendingY sizes them to fit "15".
        String[] strArr2 = {"不叫", "5注", "10注", "15注"};
        if (screenWidth < 130) {
            strArr2 = new String[]{"//", "5", "10", "15"};
        }
        for (int i4 = 0; i4 < strArr2.length; i4++) {
            this.seatPanels[i4] = new CellView(strArr2[i4], 0);
            this.seatPanels[i4].paintSlot = ChatLayout.lowIndex1;
        }
        // Each seat gets an empty hit box, filled the first time its avatar is drawn.
        for (int i = 0; i < this.avatarBounds.length; i++)
            this.avatarBounds[i] = new HitBox();
        // Installs the menu soft-key label.
        setTopItem(this.menuLabel);
        // The score arrays are reset under this object's monitor because run() and
        // refreshScoreBoard read them from another thread.
        synchronized (this) {
            this.dealtCards = (short[][]) Array.newInstance(short.class, new int[]{20, 3});
            short[] sArr = this.playedSums;
            short[] sArr2 = this.playedSums;
            this.playedSums[2] = 0;
            sArr2[1] = 0;
            sArr[0] = 0;
            this.moveCount = -1;
        }
        this.multiplier = 1;
        // resetRound below replaces this CardTable again along with the rest of the round state.
        this.bidTable = new CardTable(this);
        if (this.handView != null) {
            if (this.handView.listData != null) {
                this.handView.listData.clear();
            }
            this.handView.scrollX = 0;
            this.handView.scrollY = 0;
        }
        // Clears all round state and sets the countdown to 17 through resetHand.
        resetRound();
        // menuPanel starts with the full label set. showMenu swaps in the short set for
        // full-screen layout.
        this.menuPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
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
            // A failed load leaves the holder empty. Later code reads bgImage inside try blocks.
            bgImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(bgImage, TT365.context.getResources().getAssets(), "images/ddz_dzbg.png", 1);
        } catch (Throwable unused3) {
        }
        try {
            laridImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(laridImage, TT365.context.getResources().getAssets(), "images/ddz_laird.png", 1);
        } catch (Throwable unused4) {
        }
        // Player list: four titled columns, where only the third column gets type 1.
        this.handView = new GridTable(this, 0);
        String[] strArr3 = {"角色", "名字", "积分", "称号"};
        this.handView.titles = strArr3;
        byte[] bArr2 = new byte[4];
        bArr2[2] = 1;
        RowTable rowTable = new RowTable();
        rowTable.columnTypes = bArr2;
        this.handView.tableData = rowTable;
        // The card renderer must exist before flushPendingY, which writes the card sizes into it.
        this.cardRenderer = new CardRenderer(tableManager);
        // Score board: grid color set, frozen, all four columns aligned with value 1.
        // refreshScoreBoard fills in its titles and rows.
        this.dialogView = new GridTable(this, 0);
        this.dialogView.gridColor = new ArgbColor(255, 255, 232);
        this.dialogView.frozen = true;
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
        // Needs handView.paintIndex, so it has to come after handView is built.
        layoutScoreBoard();
        // All three flags are still true here, so the chat widgets, card sizes and card images are
        // set up now.
        if (this.dirtyFlagA) {
            flushPendingX();
        }
        if (this.dirtyFlagB) {
            flushPendingY();
        }
        if (this.dirtyFlagC) {
            flushPendingZ();
        }
        // 50 rows labelled 2, 4, ... 100. onItemClick turns row i into (i + 1) * 2.
        this.levelList = new ScrollableList(1, ChatLayout.lineHeight, 0);
        String[] levelLabels = new String[50];
        boolean[] levelChecks = new boolean[50];
        for (int i9 = 1; i9 <= 50; i9++) {
            levelLabels[i9 - 1] = "" + (i9 * 2);
            levelChecks[i9 - 1] = false;
        }
        this.levelList.labels = levelLabels;
        this.levelList.checked = levelChecks;
        this.levelList.listener = this;
        this.levelList.dragging = false;
        // The brightness popup reports through onOptionSelected, and this table listens to it.
        this.brightnessPopup = new BrightnessPopup(true, 0);
        this.brightnessPopup.listener = this;
        this.brightnessPopup.pressed = false;
        this.backgroundMenu = new ScrollableList(1, ChatLayout.lineHeight, 0);
        // The backgrounds come first, then seven fixed rows: custom background, brightness, center
        // decoration, three text colors, cancel. With 4 backgrounds, menuRowCount is 11 and the cancel
        // row is index 10.
        int menuRowCount = TT365.backgroundNames.length + 7;
        String[] menuLabels = new String[menuRowCount];
        boolean[] menuChecks = new boolean[menuRowCount];
        BitmapHolder[] menuIcons = new BitmapHolder[menuRowCount];
        ArgbColor[] menuColors = new ArgbColor[menuRowCount];
        for (int i10 = 0; i10 < menuRowCount; i10++) {
            menuChecks[i10] = false;
            menuIcons[i10] = null;
            menuColors[i10] = null;
        }
        if (this.hasChat) {
            // menuRowCount - 5 is the "中心装饰图案" row, whose check mark follows hasChat.
            menuChecks[menuRowCount - 5] = true;
        }
        // The three text-color rows (menuRowCount - 4 to menuRowCount - 2) each show the header icon in
        // their own color: red, yellow, then the bottom-name color.
        menuIcons[menuRowCount - 4] = ScrollableList.headerIcon;
        menuColors[menuRowCount - 4] = this.colorRed;
        menuIcons[menuRowCount - 3] = ScrollableList.headerIcon;
        menuColors[menuRowCount - 3] = this.colorYellow;
        menuIcons[menuRowCount - 2] = ScrollableList.headerIcon;
        menuColors[menuRowCount - 2] = this.bottomNameStyle;
        // The background names fill the first rows, one per entry of TT365.backgroundNames.
        for (int i11 = 0; i11 < TT365.backgroundNames.length; i11++) {
            menuLabels[i11] = TT365.backgroundNames[i11];
        }
        // The fixed rows follow in order. The row indexes that onItemClick tests rely on this
        // order.
        int length3 = TT365.backgroundNames.length;
        menuLabels[length3] = "自定义背景";
        int i12 = length3 + 1;
        menuLabels[i12] = "背景亮度调整";
        int i13 = i12 + 1;
        menuLabels[i13] = "中心装饰图案";
        int i14 = i13 + 1;
        menuLabels[i14] = "文字颜色1";
        int i15 = i14 + 1;
        menuLabels[i15] = "文字颜色2";
        int i16 = i15 + 1;
        menuLabels[i16] = "文字颜色3";
        menuLabels[i16 + 1] = "    取消";
        this.backgroundMenu.labels = menuLabels;
        this.backgroundMenu.itemIcons = menuIcons;
        this.backgroundMenu.itemColors = menuColors;
        this.backgroundMenu.checked = menuChecks;
        // Highlights the custom-file row when a custom background is in use, else the chosen
        // background. -1 is clamped to row 0.
        if (this.currentFileName != null) {
            this.backgroundMenu.hoverRow = TT365.backgroundNames.length;
        } else {
            this.backgroundMenu.hoverRow = this.backgroundIndex;
        }
        if (this.backgroundMenu.hoverRow < 0) {
            this.backgroundMenu.hoverRow = 0;
        }
        this.backgroundMenu.listener = this;
        this.backgroundMenu.dragging = false;
        // Default labels of the seat menu. showSeatMenu replaces them each time it opens.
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
        // The animation row is checked when ints.tt enabled avatar animation.
        if (this.avatarAnimFlag > 0) {
            this.actionMenu.checked[4] = true;
        }
        this.actionMenu.hoverRow = -1;
        this.actionMenu.listener = this;
        this.actionMenu.dragging = false;
    }

    /**
     * Reads the three preferences from "DB_Set". It returns 1 on success and 0 when the store
     * fails, in which case the defaults stay. Either way the saved copies match the current
     * values, so applySettings has nothing to write yet.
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
        this.savedHasChat = this.acceptChat;
        this.savedHasSound = this.soundEnabled;
        this.savedFullScreen = this.fullScreenMode;
        return i;
    }

    /**
     * Writes the three preferences back only when at least one differs from its saved copy, then
     * makes the copies current. A failed commit is printed and the copies are still updated.
     */
    private void applySettings() {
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
            this.savedHasChat = this.acceptChat;
            this.savedHasSound = this.soundEnabled;
            this.savedFullScreen = this.fullScreenMode;
        }
    }

    /**
     * Fills the score board with one numbered row per finished round and a total row. Columns are
     * rotated so the local seat comes first, then the next and the previous seat. With activeSeat
     * 2 the columns show seats 2, 0 and 1. The board is then marked open and this panel is
     * refreshed if it is selected.
     */
    private void refreshScoreBoard() {
        String[] strArr = {"下", "右", "左"};
        this.dialogView.titles[0] = "序号";
        for (int i = 0; i < 3; i++) {
            this.dialogView.titles[i + 1] = this.players[(this.activeSeat + i) % 3].title + "(" + strArr[i] + ")";
        }
        RowTable rowTable = new RowTable();
        int i2;
        synchronized (this) {
            // moveCount is copied under the monitor, and each row is read under it too, so run()
            // cannot change the array mid-row.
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
        if (selectedPanel != null && selectedPanel == this.selectedItem) {
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    /**
     * Places the score board in the upper half of the space below the title bar, leaving the
     * close-button strip below it, and splits the width by the weights 1:2:2:2. With a width of
     * 320 the inner width is 314: 44, 89, 89 and 89 sum to 311, so the missing 3 pixels go to
     * column 1, which becomes 92. No weight exceeds 3, so each column is then widened to at least
     * two wide characters plus 7 pixels.
     */
    private void layoutScoreBoard() {
        this.dialogView.paintIndex = ChatLayout.lowIndex3;
        this.dialogView.textPaintIndex = ChatLayout.lowIndex4;
        this.dialogView.headerHeight = ChatLayout.lineHeights[this.handView.paintIndex] + 10;
        Frame rect2 = new Frame();
        rect2.left = 2;
        rect2.width = ChatLayout.screenWidth - 4;
        rect2.height = ((ChatLayout.screenHeight - TT365.titleBarHeight) / 2) - this.menuTimeout;
        rect2.top = TT365.titleBarHeight + ((((ChatLayout.screenHeight - TT365.titleBarHeight) - rect2.height) - this.menuTimeout) / 2);
        int[] iArr = {1, 2, 2, 2};
        int i = 0;
        for (int i2 : iArr) {
            i += i2;
        }
        int[] iArr2 = new int[4];
        int i3 = rect2.width - 2;
        int i4 = 0;
        for (int i5 = 0; i5 < iArr2.length; i5++) {
            iArr2[i5] = (iArr[i5] * i3) / i;
            i4 += iArr2[i5];
        }
        if (i4 < i3) {
            iArr2[1] = iArr2[1] + (i3 - i4);
        }
        Paint paint = ChatLayout.paints[this.dialogView.paintIndex];
        int measureText = ((int) paint.measureText("我我")) + 1;
        int measureText2 = ((int) paint.measureText("我我我")) + 1;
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

   /**
    * Loads the background. A valid built-in index comes from assets, a custom name from
    * backgroundDir. A null bitmap or any error falls back to the first built-in asset. It does
    * nothing after reset2. It clears backgroundLoaded so draw() does not reload every frame, and
    * ends by persisting the choice.
    */
   private void reloadBackground() {
        if (destroyed) {
            return;
        }

        backgroundLoaded = false;
        BitmapHolder.recycle(backdrop);
        this.backdrop = null;

        try {
            if (currentFileName == null) {
                if (backgroundIndex < 0 || backgroundIndex > TT365.argsList.length-1) {
                    backgroundIndex = 0;
                }

                // Load from assets
                backdrop = new BitmapHolder();
                BitmapHolder.loadFromAssets(backdrop, TT365.mainView.getResources().getAssets(), 
                                           "images/backgrounds/" + TT365.argsList[backgroundIndex], 1);
            } else {
                File bgFileName = new File(TT365.backgroundDir, currentFileName);
                if (bgFileName.exists()) {
                    // Load from file
                    backdrop = new BitmapHolder();
                    BitmapHolder.loadFromFile(backdrop, bgFileName, 1);
                }
            }

            // Check bitmap validity
            if (backdrop != null) {
                if (backdrop.bitmap == null) {
                    BitmapHolder.recycle(backdrop);
                    backdrop = null;
                }
            }
        } catch(Throwable ex) {
            this.backdrop = null;
        }

        if(backdrop == null) {
            // Load default background
            backdrop = new BitmapHolder();
            BitmapHolder.loadFromAssets(backdrop, TT365.mainView.getResources().getAssets(), 
                                       "images/backgrounds/" + TT365.argsList[0], 1);
        }
        saveGameState();
    }

/**
 * Persists the background choice under BG_SYNC_KEY. A pending backgroundChanged only clears the
 * flag. With no valid background, the three colors are stored as a newline-led string. Otherwise
 * the background name is stored along with a theme entry holding the brightness mode, amount and
 * colors.
 */
private void saveGameState() {
    if( backgroundChanged ) {
        backgroundChanged = false;
    } else if( currentFileName == null && (backgroundIndex < 0 || backgroundIndex > TT365.argsList.length-1) ) {
        // This newline-first format is what restoreGameState tells apart from a background name.
        com.tt365.storage.ThemeStore.saveBackground(BG_SYNC_KEY, "\n"+ colorRed.getArgb() 
                + "\n" +colorYellow.getArgb() + "\n" +bottomNameStyle.getArgb()
                + "\n0\n" ) ;
    } else {
        if( currentFileName != null ) {
            com.tt365.storage.ThemeStore.saveBackground(BG_SYNC_KEY, currentFileName) ;
            ArgbColor[] saveColors = {colorRed, colorYellow, bottomNameStyle};
            com.tt365.storage.ThemeStore.writeTheme(BG_SYNC_KEY, currentFileName, 
                    bankerType, bankerCount, saveColors) ;
        } else {
            com.tt365.storage.ThemeStore.saveBackground(BG_SYNC_KEY, TT365.argsList[backgroundIndex]) ;
            ArgbColor[] saveColors = {colorRed, colorYellow, bottomNameStyle};
            com.tt365.storage.ThemeStore.writeTheme(BG_SYNC_KEY, TT365.argsList[backgroundIndex], 
                    bankerType, bankerCount, saveColors) ;
        }
    }
}


/**
 * Reads what saveGameState stored. A string starting with a newline is parsed as three integers
 * between newlines, so "\n11\n22\n33\n0\n" gives the colors 11, 22 and 33. Any other string is a
 * background name whose theme entry supplies the brightness and colors. Parse errors are ignored
 * and leave the earlier values.
 */
private void restoreGameState() {
    try {
        String savedData = com.tt365.storage.ThemeStore.readBackground(BG_SYNC_KEY);
        if(savedData != null) {
            // Either newline-separated colors or the name of a background
            if( savedData.startsWith("\n")) {
                int startPos = 1;
                int endPos = savedData.indexOf('\n', startPos);
                if( endPos == -1 ) {
                    return;
                }
                int newRed = Integer.parseInt(savedData.substring(startPos, endPos));
                colorRed = new ArgbColor(newRed, false);
                startPos = endPos;

                endPos = savedData.indexOf('\n', startPos+1);
                if( endPos == -1 ) {
                    return;
                }
                {
                    int newYellow = Integer.parseInt(savedData.substring(startPos + 1, endPos));
                    colorYellow = new ArgbColor(newYellow, false);
                }

                startPos = endPos;
                endPos = savedData.indexOf('\n', startPos + 1);
                if( endPos == -1 ) {
                    return;
                }
                {
                    int newBottomColor = Integer.parseInt(savedData.substring(startPos + 1, endPos));
                    bottomNameStyle = new ArgbColor(newBottomColor, false);
                }
                return;
            }
            // The theme needs more than two entries: 0 the brightness mode, 1 its amount, 2 to 4
            // the colors.
            int[] themeCfg = com.tt365.storage.ThemeStore.readTheme(BG_SYNC_KEY, savedData);
            if( themeCfg == null || themeCfg.length <= 2 ) {
                return;
            }
            bankerType = themeCfg[0];
            bankerCount = themeCfg[1];
            if( themeCfg.length > 2 ) {
                colorRed = new ArgbColor(themeCfg[2], false);
            }
            if( themeCfg.length > 3 ) {
                colorYellow = new ArgbColor(themeCfg[3], false);
            }
            if( themeCfg.length > 4 ) {
                bottomNameStyle = new ArgbColor(themeCfg[4], false);
            }

            // A name matching a built-in background selects that index. Anything else is taken as
            // a custom file in backgroundDir.
            int bgIndex = -1;
            for(int si=0; si < TT365.argsList.length; si++) {
                if( savedData.equals(TT365.argsList[si]) ) {
                    bgIndex = si;
                    break;
                }
            }

            if( bgIndex == -1 ) {
                currentFileName = savedData;
            } else {
                backgroundIndex = bgIndex;
            }
        }
    } catch(Throwable ex) {}
}

/**
 * Lays out the board, the dividers, the player list and the chat column, then the player list's
 * columns. The full-screen portrait layout stacks the board (3/4 height), a horizontal divider,
 * then a bottom row of chat (3/5 width), a vertical divider and the player list over the menu
 * strip. Full-screen landscape puts the board on the left (3/4 width) and stacks the menu strip,
 * the list, a divider and the chat on the right. Half-screen puts the board down to dividerY and
 * the chat from two thirds of dividerY down.
 */
private void flushPendingX() {
    if (!dirtyFlagA) return;
    dirtyFlagA = false;

    // The chat widgets are created once. Later layouts only move them.
    if (this.chatHistory == null) {
        this.chatHistory = new com.tt365.chat.frame.ChatInputEditor(0, this, 0);
        this.chatInput = new com.tt365.chat.frame.ChatInputEditor(1, this, 0);
        this.inputToolbar = new InputToolbar(this, 0);
    }

    if (this.fullScreenMode) {
        this.boardArea.left = 0;
        this.boardArea.top = TT365.topOffset;
        int screenW = this.screenWidth;
        int screenH = this.screenHeight;

        if (screenW < screenH) {
            this.dealerFlag = true;
            this.boardArea.width = screenW;
            this.boardArea.height = screenH * 3 / 4;

            this.leftDragZone.left = 0;
            this.leftDragZone.top = this.boardArea.top + this.boardArea.height;
            this.leftDragZone.width = screenW;
            this.leftDragZone.height = TT365.getColumnCount();

            this.clipBounds.left = 0;
            this.clipBounds.width = screenW * 3 / 5;
            this.clipBounds.top = this.leftDragZone.top + this.leftDragZone.height;
            this.clipBounds.height = screenH - this.clipBounds.top;

            this.midArea.left = this.clipBounds.left + this.clipBounds.width;
            this.midArea.width = TT365.getColumnCount();
            this.midArea.top = this.leftDragZone.top + this.leftDragZone.height;
            this.midArea.height = screenH - this.midArea.top;

            this.bottomArea.left = this.midArea.left + this.midArea.width;
            this.bottomArea.top = this.midArea.top;
            this.bottomArea.width = screenW - this.bottomArea.left;

            this.buttonArea.width = this.bottomArea.width;
            this.buttonArea.left = this.bottomArea.left;

            // On screens under 500 pixels the menu strip is 1.5 line heights tall. Otherwise it
            // spans the space below dividerY.
            if (screenHeight < 500) {
                this.buttonArea.height = lineHeight + lineHeight/2;
            } else {
                this.buttonArea.height = screenHeight - dividerY;
            }

            this.buttonArea.top = screenH - this.buttonArea.height;
            this.bottomArea.height = this.buttonArea.top - this.bottomArea.top;
        } else {
            this.dealerFlag = false;
            this.boardArea.width = screenW * 3 / 4;
            this.boardArea.height = screenH - this.boardArea.top;

            this.leftDragZone.left = this.boardArea.left + this.boardArea.width;
            this.leftDragZone.top = TT365.topOffset;
            this.leftDragZone.width = TT365.getColumnCount();
            this.leftDragZone.height = screenH - this.leftDragZone.top;

            this.buttonArea.left = this.leftDragZone.left + this.leftDragZone.width;
            this.buttonArea.width = screenW - this.buttonArea.left;
            this.buttonArea.top = this.leftDragZone.top;

            if (screenHeight < 500) {
                this.buttonArea.height = lineHeight + lineHeight/2;
            } else {
                this.buttonArea.height = screenHeight - dividerY;
            }

            this.bottomArea.left = this.buttonArea.left;
            this.bottomArea.width = this.buttonArea.width;
            this.bottomArea.top = this.buttonArea.top + this.buttonArea.height;
            this.bottomArea.height = screenH / 3;

            this.midArea.left = this.bottomArea.left;
            this.midArea.width = this.bottomArea.width;
            this.midArea.top = this.bottomArea.top + this.bottomArea.height;
            this.midArea.height = TT365.getColumnCount();

            this.clipBounds.left = this.midArea.left;
            this.clipBounds.width = this.midArea.width;
            this.clipBounds.top = this.midArea.top + this.midArea.height;
            this.clipBounds.height = screenH - this.clipBounds.top;
        }
    } else {
        this.boardArea.left = 0;
        this.boardArea.top = TT365.topOffset;
        this.boardArea.width = screenWidth;
        this.boardArea.height = dividerY - this.boardArea.top;

        this.clipBounds.left = 0;
        this.clipBounds.width = screenWidth;
        this.clipBounds.top = dividerY * 2 / 3;
        this.clipBounds.height = screenHeight - this.clipBounds.top;
    }

    // The chat column is stacked top to bottom as chatHistory, the centerRect strip, the inputToolbar
    // input row and chatInput. For example, with lineHeight 20 the input row is 20+5+4 = 29. With
    // a clip height of 300 and a strip of 10, 261 remains, so B = 87 clamped to 40 and A = 221. If
    // the clip is shorter than the input row plus the strip, A's height goes negative.
    int chatOffset = this.clipBounds.top;
    int inputRowHeight = lineHeight + lineHeight/4 + 4;

    this.centerRect.left = this.clipBounds.left;
    this.centerRect.width = this.clipBounds.width;
    this.centerRect.height = TT365.getColumnCount();
    
    int chatAreaAvailableHeight = this.clipBounds.height - inputRowHeight - this.centerRect.height;
    
    // chatInput gets a third of the area, kept between one and two lines; chatHistory gets the rest
    int chatInputHeight = chatAreaAvailableHeight / 3;
    if (chatInputHeight < lineHeight) {
        chatInputHeight = lineHeight;
    } else if (chatInputHeight > lineHeight * 2) {
        chatInputHeight = lineHeight * 2;
    }
    
    int chatHistoryHeight = chatAreaAvailableHeight - chatInputHeight;

    this.chatHistory.setBounds(this.clipBounds.left, chatOffset, this.clipBounds.width, chatHistoryHeight);

    chatOffset += chatHistoryHeight;
    this.centerRect.top = chatOffset;
    chatOffset += this.centerRect.height;

    this.inputToolbar.setBounds(this.clipBounds.left, chatOffset, this.clipBounds.width, inputRowHeight);

    chatOffset += inputRowHeight;

    this.chatInput.setBounds(this.clipBounds.left, chatOffset, this.clipBounds.width, chatInputHeight);

    this.handView.paintIndex = lowIndex3;
    this.handView.textPaintIndex = lowIndex4;
    this.handView.headerHeight = lineHeights[this.handView.paintIndex] + 4;

    // Player list column weights 3:5:3:4. With a table width of 200 the columns are 40, 66, 40 and
    // 53, summing to 199, so column 1 gets the extra pixel and becomes 67. Columns weighted above
    // 3 are then widened to fit three wide characters plus 7, the others two.
    int[] columnWeights = new int[]{3, 5, 3, 4};
    int totalWeight = 0;
    for (int i = 0; i < columnWeights.length; i++) {
        totalWeight += columnWeights[i];
    }

    int[] columns = new int[4];
    int tableWidth = this.bottomArea.width - 2;
    int columnsSum = 0;
    for (int i = 0; i < columns.length; i++) {
        columns[i] = columnWeights[i] * tableWidth / totalWeight;
        columnsSum += columns[i];
    }
    if (columnsSum < tableWidth) {
        columns[1] += (tableWidth - columnsSum);
    }

    Paint textPaint = paints[this.handView.paintIndex];
    int requiredWidth = (int) textPaint.measureText("\u6211\u6211")+1;
    int wideWidth = (int) textPaint.measureText("\u6211\u6211\u6211")+1;

    for (int i = 0; i < columnWeights.length; i++) {
        if (columnWeights[i] > 3) {
            if (columns[i] < wideWidth+7) {
                columns[i] = wideWidth+7;
            }
        } else  {
            if (columns[i] < requiredWidth+7) {
                columns[i] = requiredWidth+7;
            }
        }
    }

    this.handView.columnWidths = new IntArraySum(columns);

    // This is the same Frame object as bottomArea, so later changes to bottomArea also move the
    // table.
    this.handView.bounds = bottomArea;
}

/**
 * Picks card dimensions from sizeLevel and the board's short (hor) and long (ver) sides. From
 * those it derives cardGap, cardSpacing, cardSelectMode and the hand strip position, then places
 * the play, pass and stake buttons, the countdown badge and the score board strip. A card size
 * change sets dirtyFlagC so the images reload.
 */
private void flushPendingY() {
    if( !dirtyFlagB ){
        return;
    }
    dirtyFlagB = false;

    this.layoutHints();

    int oldWidth = cardRenderer.cardWidth;
    int oldHeight = cardRenderer.cardHeight;
    int hor, ver;
    if( boardArea.width <= boardArea.height ) {
        hor = boardArea.width;
        ver = boardArea.height;
    } else {
        hor = boardArea.height;
        ver = boardArea.width;
    }

    // The scaled face is only used on boards wider than 500 and taller than 700. There every size
    // scales with width / 500: a 600-pixel board gives 85 by 115 cards at scale 1.2.
    cardRenderer.useFancyFace = false;

    if( sizeLevel < 2 ) {
        cardRenderer.cardWidth = 23;
        cardRenderer.cardHeight = 31;
        cardRenderer.unitSize = 7;
        cardRenderer.indexWidth = 7;
        cardRenderer.pipWidth = 7;
        cardRenderer.pipHeight = 8;

        cardHeightHalf = 7;
        bottomGap = 17;
    } else {
        if( sizeLevel == 2 || ver < 250 ) {
            cardRenderer.cardWidth = 29;
            cardRenderer.cardHeight = 40;
            cardRenderer.unitSize = 7;
            cardRenderer.indexWidth = 7;
            cardRenderer.pipWidth = 7;
            cardRenderer.pipHeight = 8;

            cardHeightHalf = 8;
            bottomGap = 20;

        } else {
            if( hor >= 320 && ver >= 400 ) {
                if( boardArea.width > 500 && boardArea.height > 700 ) {
                    cardRenderer.useFancyFace = true;
                    cardRenderer.scale = boardArea.width / 500.0;
                    cardRenderer.cardWidth = boardArea.width * 71 / 500;
                    cardRenderer.cardHeight = boardArea.width * 96 / 500;
                    cardRenderer.unitSize = boardArea.width * 17 / 500;
                    cardRenderer.indexWidth = boardArea.width * 17 / 500;
                    cardRenderer.pipWidth = boardArea.width * 17 / 500;
                    cardRenderer.pipHeight = boardArea.width * 21 / 500;

                    cardGap = boardArea.width * 36 / 500;
                    cardHeightHalf = boardArea.width * 20 / 500;
                    bottomGap = boardArea.width * 48 / 500;
                } else {
                    if( hor >= 600 && ver >= 600 ) {
                        cardRenderer.cardWidth = 71;
                        cardRenderer.cardHeight = 96;
                        cardRenderer.unitSize = 17;
                        cardRenderer.indexWidth = 17;
                        cardRenderer.pipWidth = 17;
                        cardRenderer.pipHeight = 21;

                        cardGap = 45;
                        cardHeightHalf = 25;
                        bottomGap = 60;
                    } else {
                        if( hor < 450 ) {
                            cardRenderer.cardWidth = 51;
                            cardRenderer.cardHeight = 96 * cardRenderer.cardWidth / 71;

                            cardRenderer.unitSize = 11;
                            cardRenderer.indexWidth = 11;
                            cardRenderer.pipWidth = 11;
                            cardRenderer.pipHeight = 14;

                            cardGap = 30;
                            cardHeightHalf = 15;
                            bottomGap = 40;
                        } else {
                            cardRenderer.cardWidth = 69;
                            cardRenderer.cardHeight = 96 * cardRenderer.cardWidth / 71;

                            cardRenderer.unitSize = 11;
                            cardRenderer.indexWidth = 11;
                            cardRenderer.pipWidth = 11;
                            cardRenderer.pipHeight = 14;

                            cardGap = 38;
                            cardHeightHalf = 20;
                            bottomGap = 50;
                        }
                    }
                }
            } else {
                cardRenderer.cardWidth = 36;
                cardRenderer.cardHeight = 48;
                cardRenderer.unitSize = 11;
                cardRenderer.indexWidth = 11;
                cardRenderer.pipWidth = 11;
                cardRenderer.pipHeight = 14;

                if( ver < 300 ) {
                    cardHeightHalf = 8;
                    bottomGap = 30;
                } else {
                    cardHeightHalf = 10;
                    bottomGap = 35;
                }

                if( boardArea.width < 240 ) {
                    cardGap = 20;
                } else if( boardArea.width < 260 ) {
                    cardGap = 22;
                } else if( boardArea.width < 280 ) {
                    cardGap = 24;
                } else if( boardArea.width < 300 ) {
                    cardGap = 26;
                } else if( boardArea.width < 320 ) {
                    cardGap = 28;
                } else {
                    cardGap = 30;
                }
            }
        }
    }

    // cardGap is capped so ten cards fit across the board: a 240-wide board with 36-wide cards
    // allows (240 - 36) / 9 = 22. It is also capped so each covered card still shows at least
    // unitSize + 2 pixels.
    int maxCardGap = ( boardArea.width - cardRenderer.cardWidth ) / 9;
    if( cardGap > maxCardGap ) {
        cardGap = maxCardGap;
    }

    if( cardGap > cardRenderer.cardWidth-2-cardRenderer.unitSize ) {
        cardGap = cardRenderer.cardWidth-2-cardRenderer.unitSize;
    }

    // Offsets handed to the renderer, derived from indexWidth: twice, three times, once and zero.
    cardRenderer.offsets[0] = cardRenderer.indexWidth * 2;

    cardRenderer.offsets[1] = cardRenderer.indexWidth * 3;

    cardRenderer.offsets[2] = cardRenderer.indexWidth;

    cardRenderer.offsets[3] = 0;

    // This first count uses the previous cardSelectMode. The mode is decided below, and the count
    // is then computed again. A 320-wide board with 36-wide cards and gap 28 fits (284 / 28) + 1 =
    // 11 cards per row.
    if( !cardSelectMode ) {
        cardSpacing = ( boardArea.width - cardRenderer.cardWidth)/ cardGap + 1;
    } else {
        turnTimeout = cardRenderer.cardHeight;
        if( turnTimeout > 150 ) {
            turnTimeout = 150;
        }
        if( turnTimeout < 40 ) {
            turnTimeout = 40;
        }
        cardSpacing = ( boardArea.width - cardRenderer.cardWidth - turnTimeout - lineHeight/2 ) / cardGap + 1;

        // In cardSelectMode the side avatar (turnTimeout) shrinks one pixel at a time, down to 40,
        // until at least ten cards fit beside it.
        while( cardSpacing < 10 ) {
            if( turnTimeout > 40 ) {
                turnTimeout--;
                cardSpacing = ( boardArea.width - cardRenderer.cardWidth - turnTimeout - lineHeight/2 ) / cardGap + 1;
            } else {
                break;
            }
        }
    }

    if( oldWidth != cardRenderer.cardWidth || oldHeight != cardRenderer.cardHeight ) {
        dirtyFlagC = true;
    }

    try {
        if( boardArea.width < boardArea.height ) {
            // The board image is scaled relative to a 240-pixel-wide portrait board or a
            // 320-pixel-tall landscape board. A failure leaves the old thumb size.
            bgImage.thumbWidth = bgImage.width * boardArea.width / 240;
            bgImage.thumbHeight = bgImage.height * boardArea.width / 240;
        } else {
            bgImage.thumbWidth = bgImage.width * boardArea.height / 320;
            bgImage.thumbHeight = bgImage.height * boardArea.height / 320;
        }
    } catch( Throwable ex ) {
    }

    cardOffset = boardArea.left;
    areaWidth = boardArea.width;

    // With fewer than 20 cards per row a 17-card hand can take two rows, so the strip includes
    // bottomGap for the second row.
    if( cardSpacing < 20 ) {
        areaHeight = cardRenderer.cardHeight + bottomGap + cardHeightHalf + 2;
    } else {
        areaHeight = cardRenderer.cardHeight + cardHeightHalf + 2;
    }

    // The strip sits 1, 3 or 8 pixels above the board bottom, depending on the board height.
    if( boardArea.height < 220 ) {
        areaTop = boardArea.top + boardArea.height - areaHeight - 1;
    } else if( boardArea.height < 320 ) {
        areaTop = boardArea.top + boardArea.height - areaHeight - 3;
    } else {
        areaTop = boardArea.top + boardArea.height - areaHeight - 8;
    }

    // cardSelectMode needs a board at least 280 wide and more than 4 card heights plus 36 pixels
    // above the hand strip, leaving room for the side stacks and avatars.
    if( boardArea.width < 280 || areaTop - cardRenderer.cardHeight*2 <= cardRenderer.cardHeight * 2 + 32 + 4 ) {
        cardSelectMode = false;
    } else {
        cardSelectMode = true;
    }

    if( cardSpacing < 10 ) {
        cardSelectMode = false;
    }

    if( !cardSelectMode ) {
        cardSpacing = ( boardArea.width - cardRenderer.cardWidth)/ cardGap + 1;
    } else {
        turnTimeout = cardRenderer.cardHeight;
        if( turnTimeout > 150 ) {
            turnTimeout = 150;
        }
        if( turnTimeout < 40 ) {
            turnTimeout = 40;
        }
        cardSpacing = ( boardArea.width - cardRenderer.cardWidth - turnTimeout - lineHeight/2 ) / cardGap + 1;

        while( cardSpacing < 10 ) {
            if( turnTimeout > 40 ) {
                turnTimeout--;
                cardSpacing = ( boardArea.width - cardRenderer.cardWidth - turnTimeout - lineHeight/2 ) / cardGap + 1;
            } else {
                break;
            }
        }
    }

    // If the avatar layout still cannot fit ten cards, it is dropped. 10 per row is the final
    // floor either way.
    if( cardSpacing < 10 ) {
        if( cardSelectMode ) {
            cardSelectMode = false;
            cardSpacing = ( boardArea.width - cardRenderer.cardWidth)/ cardGap + 1;
        }
    }

    if( cardSpacing < 10 ) {
        cardSpacing = 10;
    }

    if( cardSpacing < 20 ) {
        areaHeight = cardRenderer.cardHeight + bottomGap + cardHeightHalf + 2;
    } else {
        areaHeight = cardRenderer.cardHeight + cardHeightHalf + 2;
    }

    if( boardArea.height < 220 ) {
        areaTop = boardArea.top + boardArea.height - areaHeight - 1;
    } else if( boardArea.height < 320 ) {
        areaTop = boardArea.top + boardArea.height - areaHeight - 3;
    } else {
        areaTop = boardArea.top + boardArea.height - areaHeight - 8;
    }

    // The pass and play buttons are 2.5 by 1.5 line heights, centred side by side with pass on the
    // left, and sit 1.5 line heights above the button's own height above the hand.
    int buttonHeight = lineHeight + lineHeight/2;

    int buttonWidth = lineHeight*2 + lineHeight/2;
    int buttonTop = areaTop - buttonHeight - lineHeight - lineHeight/2;
    int buttonLeft = boardArea.left + (boardArea.width - lineHeights[lowIndex1] - buttonWidth * 2)/2;

    bidButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);
    buttonLeft += buttonWidth + lineHeights[lowIndex1] * 2;
    passButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);

    // On narrow screens the four stake buttons are just wide enough for "15", with 2-pixel gaps.
    if( screenWidth < 130 ) {
        int labelCount = 4;
        int labelWidth = (int)paints[lowIndex1].measureText("15") + 2;

        int gap = 2;
        int labelLeft = boardArea.left + (boardArea.width - labelCount*labelWidth - gap*(labelCount-1)) / 2;

        for(int si=0; si<seatPanels.length; si++) {
            seatPanels[si].setBounds(labelLeft, buttonTop, labelWidth, lineHeight + lineHeight/2);
            labelLeft += labelWidth + gap;
        }
    } else {
        int labelCount = 4;
        int labelWidth = lineHeight*2 + lineHeight/2;
        int labelHeight = lineHeight + lineHeight/2;

        // The gap between stake buttons starts at one line height and shrinks until the row fits
        // the board.
        int labelGap =  lineHeight;
        int labelLeft = (boardArea.width - labelCount*labelWidth - 3*labelGap) / 2;

        while( labelLeft < 0 ) {
            if( labelGap <= 0 ) {
                break;
            }
            labelGap--;
            labelLeft = (boardArea.width - labelCount*labelWidth - 3*labelGap) / 2;
        }

        for(int si=0; si<seatPanels.length; si++) {
            seatPanels[si].setBounds(labelLeft, buttonTop, labelWidth, labelHeight);
            labelLeft += labelWidth + labelGap;
        }
    }

    if( handView != null ) {
        handView.scrollX = 0;
        handView.scrollY = 0;
    }

    // The badge is a square one small line height plus 4 pixels wide, at the right edge,
    // vertically centred on a card height. Small layouts centre it at the top. On larger sizes
    // drawBadge later moves it to the acting seat.
    cardSize.width = lineHeights[lowIndex1] + 4;
    cardSize.height = lineHeights[lowIndex1] + 4;

    cardSize.left = boardArea.left + boardArea.width - cardSize.width - 5;
    cardSize.top = boardArea.top + (cardRenderer.cardHeight - cardSize.height)/2;

    if( sizeLevel < 2 ) {
        cardSize.left = boardArea.left + (boardArea.width - cardSize.width)/2;
        cardSize.top = boardArea.top + 0;
    }

    // The strip under the score board becomes two line heights, and the score board is laid out
    // again to match.
    menuTimeout = lineHeight + lineHeight;

    layoutScoreBoard();
}

/**
 * Runs only after flushPendingY changed the card size. It has the renderer reload its images at
 * the new size.
 */
private void flushPendingZ() {
    if( !dirtyFlagC ) {
        return;
    }
    dirtyFlagC = false;

    if( this.cardRenderer != null ) {
        this.cardRenderer.loadImages();
    }
}

/**
 * Opens the table menu at an anchor point. It closes every other popup first, picks the full or
 * short label set, sets the chat and sound check marks, and sizes the menu to its widest label
 * plus two line heights (at least 100 pixels). Full-screen layout pins it to the right edge.
 * Errors are logged and the menu stays closed.
 */
private void showMenu(int anchorX, int anchorY, boolean clip) {
    try {
        consumeDirtyFlags();

        int menuWatch = lineHeight;
        int menuPadding = lineHeight + menuWatch;

        this.menuPanel.setRowHeight(menuPadding);

        if( fullScreenMode ) {
            menuPanel.labels = menuItemsShort;
        } else {
            menuPanel.labels = menuItemsFull;
        }

        // In full-screen layout row 4 of the short list is the layout row, checked because that
        // layout is on.
        menuPanel.checked = new boolean[menuPanel.labels.length];
        for(int i=0; i<menuPanel.checked.length; i++) {
            menuPanel.checked[i] = false;
        }

        if( fullScreenMode ) {
            if(acceptChat) {
                menuPanel.checked[1] = true;
            } else {
                menuPanel.checked[1] = false;
            }

            if(soundEnabled) {
                menuPanel.checked[2] = true;
            } else {
                menuPanel.checked[2] = false;
            }

            menuPanel.checked[4] = true;
        } else {
            if(acceptChat) {
                menuPanel.checked[3] = true;
            } else {
                menuPanel.checked[3] = false;
            }

            if(soundEnabled) {
                menuPanel.checked[4] = true;
            } else {
                menuPanel.checked[4] = false;
            }
        }

        // Each row is two line heights tall, plus 5 pixels of padding.
        int menuHeight = menuPanel.labels.length * menuPadding + 5;
        int menuWidth = 100;

        Paint textPaint = paintBelow1;

        for(int li=0; li < menuPanel.labels.length; li++) {
            int itemWidth = lineHeight*2 + (int)textPaint.measureText(menuPanel.labels[li]);
            if( menuWidth < itemWidth ) {
                menuWidth = itemWidth;
            }
        }

        int menuLeft = anchorX - menuWidth/2;

        if( fullScreenMode ) {
            menuLeft = screenWidth - menuWidth;
        }

        // The menu opens above the inputToolbar, or below it when clip is set. Full-screen mode pins it
        // to the right edge.
        int menuTop = anchorY - menuHeight;

        if( clip ) {
            menuTop = anchorY;
        }

        // If the menu would rise above topOffset + 1, it is shortened to fit between that line and
        // the inputToolbar.
        int menuLimit = TT365.topOffset + 1;
        if( menuTop < menuLimit ) {
            menuHeight = anchorY - TT365.topOffset - 1;
            menuTop = menuLimit;
        }

        int clipY = menuLimit;
        int clipHeight = dividerY;

        // With clip set, the clip region starts at the inputToolbar and is dividerY tall. Otherwise it
        // runs from the top line and is as tall as the inputToolbar's y.
        if( clip ) {
            clipY = anchorY;
        }

        if( !clip ) {
            clipHeight = anchorY;
        }

        placeClipped(menuPanel, menuLeft, menuTop, menuWidth, menuHeight, clipY, clipHeight);

        menuPanel.dragging = true;
    } catch(Throwable ex) {
        Log.i("KKK", "ex1=" + ex.toString());
        ex.printStackTrace();
    }
}

/**
 * Ends the local player's turn without playing. The pass button release calls it with forced true,
 * and the run() timeout with forced false. It does nothing unless animStep is 3. A forced call
 * from the local seat clears the selection and resets the countdown to 20. The turn then moves to
 * the seat after startSeat and packet 76 {table, own seat} goes out.
 */
private void onTurnEnded(int startSeat, boolean forced) {
    try {
        synchronized (this) {
            if( animStep != 3 ) {
                return;
            }
            if( startSeat == activeSeat && forced ) {
                history.removeAllElements();
                for(int si=0; si<cardFlags.length; si++) {
                    cardFlags[si] = 0;
                }
                this.computeCellBounds();
                animStep = 0;
                cardDelay = 20;
                currentTurn = (byte) ((currentTurn + 1) % 3);
            }
        }
    } catch(Throwable ex) {}

    // This overwrites the advance done inside the lock, leaving the turn one seat after startSeat.
    currentTurn = (byte) ((startSeat + 1) % 3);
    if( forced ) {
        TT365.isCurrentMark((LayoutPanel) this);
        if( soundEnabled ) {
            TT365.recordEvent(com.tt365.R.raw.ddz_pass);
        }

    }

    // Packet 76 payload: the two table bytes followed by the local seat.
    byte[] gidBytes = ByteCodec.encodeShort(gameId);
    byte[] msgData = new byte[3];
    System.arraycopy(gidBytes, 0, msgData, 0, 2);
    msgData[2] = activeSeat;

    tableManager.sendPacket((byte) 76, msgData);
}

    /**
     * Draws the local hand strip: the background slice, the avatar in cardSelectMode, then up to
     * two overlapping rows of cards. It records drawnCount, backCount, handWidth, flagCount and
     * cardsLeft, which the tap hit tests in setSize rely on. During the deal animation only
     * handSize cards appear, in customOrder. Errors are printed and the frame is left partly
     * drawn.
     */
    private void drawSeats(Canvas canvas, boolean z) {
        try {
            this.bidTable.getHand(this.activeSeat);
            int cardCount;
            if (this.dirty) {
                cardCount = this.handSize;
            } else {
                cardCount = this.bidTable.countCards((int) this.activeSeat);
            }
            Paint[] paintArr = BaseView.paints;
            int paintIndex = BaseView.lowIndex1;
            if (this.backdrop != null && this.backdrop.bitmap != null) {
                ColorMatrixColorFilter colorMatrixColorFilter = null;
                // Brightness filter: type 1 scales the RGB channels by 1 + count / 100 and any
                // other type by 1 - count / 100, so 30 gives 1.3 or 0.7. Alpha is unchanged.
                if (this.bankerType != 0 && this.bankerCount != 0) {
                    ColorMatrix colorMatrix = new ColorMatrix();
                    float scale;
                    if (this.bankerType == 1) {
                        scale = this.bankerCount / 100.0f + 1.0f;
                    } else {
                        scale = 1.0f - this.bankerCount / 100.0f;
                    }
                    colorMatrix.set(new float[]{scale, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, scale, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, scale, 0.0f,
                            0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
                    colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
                }
                TT365.drawTiledClipped(canvas, this.backdrop, this.boardArea.left, this.boardArea.top, this.boardArea.left, this.areaTop, this.areaWidth, this.areaHeight, colorMatrixColorFilter);
            } else {
                paintBelow1.setARGB(255, 0, 64, 0);
                canvas.drawRect(this.boardArea.left, this.areaTop, this.areaWidth, this.areaTop + this.areaHeight, paintBelow1);
            }
            this.backCount = 0;
            this.drawnCount = 0;
            this.flagCount = 0;
            this.handWidth = 0;
            int rowCount;
            // The first row holds min(count, cardSpacing) cards. For 17 cards with spacing 11, gap
            // 28 and width 36, the row is 10 * 28 + 36 = 316 pixels.
            if (cardCount >= this.cardSpacing) {
                rowCount = this.cardSpacing;
            } else {
                rowCount = cardCount;
            }
            int rowWidth;
            if (rowCount > 0) {
                rowCount--;
                rowWidth = rowCount * this.cardGap + this.cardRenderer.cardWidth;
            } else {
                rowWidth = 0;
            }
            if (this.cardSelectMode) {
                BitmapHolder currentFrame = null;
                if (!FrameCursor.isEmpty(this.avatars[this.activeSeat])) {
                    currentFrame = this.avatars[this.activeSeat].currentFrame();
                }
                if (currentFrame == null || currentFrame.drawable == null) {
                    currentFrame = TT365.getDicon150();
                }
                // The avatar sits left of the centred row, vertically centred in the strip. When
                // the local seat is landlord, a 32-pixel marker plus 5 pixels of space goes above
                // it.
                int avatarSpace = this.areaHeight - 1 - this.cardHeightHalf;
                if (cardCount <= this.cardSpacing) {
                    avatarSpace = this.cardRenderer.cardHeight;
                }
                int avatarX = this.boardArea.left + (this.boardArea.width - this.avatarWidth - BaseView.lineHeight / 2 - rowWidth) / 2;
                int avatarY;
                if (this.activeSeat == this.bidSeat) {
                    int top = this.areaTop + 1 + this.cardHeightHalf;
                    avatarSpace -= 32;
                    avatarY = (avatarSpace - 5 - this.avatarWidth) / 2 + top;
                    if (avatarY < this.areaTop) {
                        avatarY = this.areaTop;
                    }
                    if (curGuide != null && curGuide.bitmap != null) {
                        canvas.drawBitmap(curGuide.bitmap, (this.avatarWidth - 32) / 2 + avatarX, avatarY, null);
                    }
                    avatarY += 37;
                } else {
                    int top = this.areaTop + 1 + this.cardHeightHalf;
                    avatarY = (avatarSpace - this.avatarWidth) / 2 + top;
                    if (avatarY < this.areaTop) {
                        avatarY = this.areaTop;
                    }
                }
                try {
                    if (currentFrame != null && currentFrame.drawable != null) {
                        currentFrame.drawable.setBounds(avatarX, avatarY, this.avatarWidth + avatarX, this.avatarWidth + avatarY);
                        currentFrame.drawable.draw(canvas);
                        // With animation on and a valid cursor, a pooled sprite is positioned over
                        // the avatar. layoutTopBox later schedules its update.
                        if (this.avatarAnimFlag > 0 && FrameCursor.isValid(this.avatars[this.activeSeat])) {
                            Piece obtainSprite = obtainSprite(this.bitmapIndex);
                            this.bitmapIndex++;
                            obtainSprite.clip = this.boardArea;
                            obtainSprite.cursor = this.avatars[this.activeSeat];
                            obtainSprite.setBounds(avatarX, avatarY, this.avatarWidth + avatarX, this.avatarWidth + avatarY);
                            obtainSprite.active = true;
                        }
                    }
                    this.avatarBounds[this.activeSeat].left = avatarX;
                    this.avatarBounds[this.activeSeat].top = avatarY;
                    this.avatarBounds[this.activeSeat].width = this.avatarWidth;
                    this.avatarBounds[this.activeSeat].height = this.avatarWidth;
                    if (this.dealerSeat == this.activeSeat) {
                        paintBelow1.setStyle(Paint.Style.STROKE);
                        paintBelow1.setARGB(255, 255, 0, 0);
                        canvas.drawRect(avatarX - 2, avatarY - 2, this.avatarWidth + avatarX + 2, avatarY + this.avatarWidth + 2, paintBelow1);
                        paintBelow1.setStyle(Paint.Style.FILL);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                // The hand starts half a line height right of the avatar.
                this.cardsLeft = this.avatarWidth + avatarX + BaseView.lineHeight / 2;
            } else {
                this.cardsLeft = this.boardArea.left + (this.boardArea.width - rowWidth) / 2;
            }
            if (this.cardsLeft < this.boardArea.left + 1) {
                this.cardsLeft = this.boardArea.left + 1;
            }
            if (cardCount > 0) {
                if (cardCount >= this.cardSpacing) {
                    this.drawnCount = this.cardSpacing;
                } else {
                    this.drawnCount = cardCount;
                }
                this.handWidth = (this.drawnCount - 1) * this.cardGap + this.cardRenderer.cardWidth;
                int cardX = this.cardsLeft + this.boardArea.left;
                computeCellBounds();
                int raise = this.cardHeightHalf;
                int top = this.areaTop;
                for (int index = 0; index < this.drawnCount; index++) {
                    Card card;
                    if (this.dirty) {
                        card = this.bidTable.getCard(this.activeSeat, this.customOrder[index]);
                    } else {
                        card = this.bidTable.getCard(this.activeSeat, index);
                    }
                    if (card != null) {
                        int cardY = this.areaTop + (this.cardHeightHalf + 1);
                        // When the hand size changes the selection flags are rebuilt empty, so any
                        // earlier selection is dropped.
                        if (this.cardFlags.length != cardCount) {
                            this.cardFlags = new byte[cardCount];
                        }
                        if (this.cardFlags[index] == 1) {
                            cardY -= this.cardHeightHalf;
                        }
                        // hidden hands show the card back
                        if (this.autoPlay && !z && this.phase < 4) {
                            this.cardRenderer.drawCard(canvas, cardX, cardY, "BG", 0);
                        } else {
                            this.cardRenderer.drawCard(canvas, cardX, cardY, card.suitName, card.value);
                        }
                        cardX += this.cardGap;
                    }
                }
                // Cards beyond the first row continue in a second row, bottomGap lower and at most
                // cardSpacing long.
                if (cardCount > this.cardSpacing) {
                    if (cardCount >= this.cardSpacing * 2) {
                        this.backCount = this.cardSpacing;
                    } else {
                        this.backCount = cardCount - this.cardSpacing;
                    }
                    int secondX = this.cardsLeft + this.boardArea.left;
                    this.flagCount = (this.backCount - 1) * this.cardGap + this.cardRenderer.cardWidth;
                    for (int index = this.drawnCount; index < this.drawnCount + this.backCount; index++) {
                        Card card;
                        if (this.dirty) {
                            card = this.bidTable.getCard(this.activeSeat, this.customOrder[index]);
                        } else {
                            card = this.bidTable.getCard(this.activeSeat, index);
                        }
                        if (card != null) {
                            int cardY = this.areaTop + (this.bottomGap + 1 + this.cardHeightHalf);
                            if (this.cardFlags[index] == 1) {
                                cardY -= this.cardHeightHalf;
                            }
                            if (this.autoPlay && !z && this.phase < 4) {
                                this.cardRenderer.drawCard(canvas, secondX, cardY, "BG", 0);
                            } else {
                                this.cardRenderer.drawCard(canvas, secondX, cardY, card.suitName, card.value);
                            }
                            secondX += this.cardGap;
                        }
                    }
                }
            }
        } catch (Throwable th2) {
            th2.printStackTrace();
        }
    }

    /**
     * Fits a popup list on screen. x is shifted left and then clamped at 0, and the width is cut
     * to the screen. The height is cut to fit between minY and maxY (maxY is a bottom line, not a
     * height), and y is clamped into that range, preferring minY. For example x 300 with width 100
     * on a 320 screen becomes x 220.
     */
    private static void placeClipped(ScrollableList scrollableList, int x, int y, int width, int height, int minY, int maxY) {
        if (x + width > screenWidth) {
            x = screenWidth - width;
        }
        if (x < 0) {
            x = 0;
        }
        if (x + width > screenWidth) {
            width = screenWidth;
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
        scrollableList.setBounds(x, y >= minY ? y : minY, width, height);
    }

    /**
     * Checks whether cards may follow what is on the table and, if so, records the new pattern,
     * type and rank. A seat that is the dealer with bidRound 0 leads freely. Otherwise a play must
     * match meldPattern at a higher leading rank, or be four of a kind over an ordinary play. The
     * "w" pair is accepted whatever is on the table. Each card's visible field is overwritten as
     * scratch storage for its group size, and the array is reordered in place.
     */
    private boolean evaluateMeld(byte seat, Card[] cards) {
        boolean valid = false;
        if (cards.length == 1) {
            if (seat == this.dealer && this.bidRound == 0) {
                valid = true;
                this.meldType = 0;
                this.meldPattern = "1*1";
                this.meldRank = cards[0].rank;
            } else if (this.meldType == 0 && this.meldPattern.equals("1*1") && cards[0].rank > this.meldRank) {
                valid = true;
                this.meldRank = cards[0].rank;
            }
        } else {
            boolean isRocket;
            // The two "w" cards win outright: type 3, pattern "y", rank 18 and a doubled
            // multiplier.
            if (cards.length == 2 && cards[0].suitName.equals("w") && cards[1].suitName.equals("w")) {
                valid = true;
                this.meldType = 3;
                this.meldPattern = "y";
                this.meldRank = 18;
                this.multiplier *= 2;
                isRocket = true;
            } else {
                valid = false;
                isRocket = false;
            }
            if (!isRocket) {
                int length = cards.length;
                String summary;
                if (length > 0) {
                    for (int index = 0; index < length; index++) {
                        // visible starts at 1 for every card and then holds the size of the
                        // equal-rank group the card belongs to.
                        cards[index].visible = 1;
                    }
                    // mark runs of equal rank with their group size
                    Vector group = new Vector<>();
                    for (int first = 0; first < length; first++) {
                        group.removeAllElements();
                        Card card = cards[first];
                        byte size = 1;
                        if (card.visible == 1) {
                            for (int next = first + 1; next < length; next++) {
                                Card other = cards[next];
                                if (other.visible == 1) {
                                    if (card.rank != other.rank) {
                                        break;
                                    }
                                    size++;
                                    group.addElement(other);
                                }
                            }
                            if (size > 1) {
                                card.visible = size;
                                for (int index = 0; index < group.size(); index++) {
                                    ((Card) group.elementAt(index)).visible = size;
                                }
                            }
                        }
                    }
                    // larger groups first, then by card order
                    for (int first = 0; first < length; first++) {
                        for (int second = first + 1; second < length; second++) {
                            Card left = cards[first];
                            Card right = cards[second];
                            if (left.visible < right.visible) {
                                Card swap = cards[first];
                                cards[first] = cards[second];
                                cards[second] = swap;
                            } else if (left.visible == right.visible) {
                                if (CardTable.compareCards(left, right) < 0) {
                                    Card swap = cards[first];
                                    cards[first] = cards[second];
                                    cards[second] = swap;
                                }
                            }
                        }
                    }
                    // one representative per group
                    group.removeAllElements();
                    // One representative card is kept per distinct (group size, rank).
                    for (int index = 0; index < length; index++) {
                        Card card = cards[index];
                        group.addElement(card);
                        for (; index + 1 < length; index++) {
                            Card next = cards[index + 1];
                            if (card.visible != next.visible || card.rank != next.rank) {
                                break;
                            }
                        }
                    }
                    int size = group.size();
                    int[] groupSizes = new int[size];
                    int[] groupRuns = new int[size];
                    int last = -1;
                    // Each kind of group is summarised as size*run, where run counts neighbouring
                    // groups of the same size for which compareCards returns 1.
                    for (int index = 0; index < size; index++) {
                        Card card = (Card) group.elementAt(index);
                        last++;
                        groupSizes[last] = card.visible;
                        int run = 1;
                        while (index + 1 < size) {
                            Card next = (Card) group.elementAt(index + 1);
                            if (card.visible != next.visible) {
                                break;
                            }
                            if (CardTable.compareCards(card, next) != 1) {
                                break;
                            }
                            index++;
                            run++;
                            card = next;
                        }
                        groupRuns[last] = run;
                    }
                    // Kinds are ordered by larger group size first, then by longer run.
                    for (int first = 0; first <= last; first++) {
                        for (int second = first + 1; second <= last; second++) {
                            int firstSize = groupSizes[first];
                            int secondSize = groupSizes[second];
                            boolean swap = false;
                            if (firstSize < secondSize) {
                                swap = true;
                            } else if (firstSize == secondSize && groupRuns[first] < groupRuns[second]) {
                                swap = true;
                            }
                            if (swap) {
                                groupSizes[first] = secondSize;
                                groupSizes[second] = firstSize;
                                int firstRun = groupRuns[first];
                                int secondRun = groupRuns[second];
                                groupRuns[second] = firstRun;
                                groupRuns[first] = secondRun;
                            }
                        }
                    }
                    // The summary joins the kinds with TT365.separator. Three 9s with two 5s give
                    // "3*1" and "2*1".
                    this.buffer.setLength(0);
                    for (int index = 0; index <= last; index++) {
                        this.buffer.append(String.valueOf(groupSizes[index]));
                        this.buffer.append("*");
                        this.buffer.append(String.valueOf(groupRuns[index]));
                        this.buffer.append(TT365.separator);
                    }
                    summary = this.buffer.toString();
                } else {
                    summary = "";
                }
                String[] splitFields = StringSplitter.splitFields(summary, 1);
                if (splitFields.length != 1) {
                    int[] sizes = new int[splitFields.length];
                    int[] runs = new int[splitFields.length];
                    for (int index = 0; index < splitFields.length; index++) {
                        int indexOf = splitFields[index].indexOf(42);
                        sizes[index] = Integer.parseInt(splitFields[index].substring(0, indexOf));
                        runs[index] = Integer.parseInt(splitFields[index].substring(indexOf + 1));
                    }
                    // A triple kind with attachments: every attached kind must share one size of
                    // at most 2, and the attached run count must equal the triples' run. Three 9s
                    // with two 5s give total 2 and the pattern "3*1*2".
                    if (sizes[0] == 3) {
                        boolean matches = true;
                        int attached = 0;
                        for (int index = 1; index < splitFields.length; index++) {
                            if (sizes[index] != sizes[1] || sizes[index] > 2) {
                                matches = false;
                            }
                            attached += runs[index];
                        }
                        if (matches && attached != runs[0]) {
                            matches = false;
                        }
                        if (matches) {
                            int total = 0;
                            if (matches) {
                                for (int index = 1; index < splitFields.length; index++) {
                                    total += sizes[index] * runs[index];
                                }
                            }
                            if (seat == this.dealer && this.bidRound == 0) {
                                this.meldType = 0;
                                this.meldPattern = splitFields[0] + "*" + total;
                                this.meldRank = cards[0].rank;
                                return true;
                            }
                            if (this.meldPattern.equals(splitFields[0] + "*" + total) && cards[0].rank > this.meldRank) {
                                valid = true;
                                this.meldType = 0;
                                this.meldRank = cards[0].rank;
                                return valid;
                            }
                        }
                    } else if (sizes[0] == 4) {
                        boolean matches = true;
                        int attached = 0;
                        for (int index = 1; index < splitFields.length; index++) {
                            if (sizes[index] != sizes[1] || sizes[index] > 2) {
                                matches = false;
                            }
                            attached += runs[index];
                        }
                        if (matches && attached != 2) {
                            matches = false;
                        }
                        if (matches) {
                            int total = 0;
                            if (matches) {
                                for (int index = 1; index < splitFields.length; index++) {
                                    total += sizes[index] * runs[index];
                                }
                            }
                            if (seat == this.dealer && this.bidRound == 0) {
                                this.meldType = 0;
                                this.meldPattern = splitFields[0] + "*" + total;
                                this.meldRank = cards[0].rank;
                                return true;
                            }
                            if (this.meldPattern.equals(splitFields[0] + "*" + total) && cards[0].rank > this.meldRank) {
                                valid = true;
                                this.meldType = 0;
                                this.meldRank = cards[0].rank;
                                return valid;
                            }
                        }
                    }
                } else {
                    int indexOf = splitFields[0].indexOf(42);
                    String sizeText = splitFields[0].substring(0, indexOf);
                    String runText = splitFields[0].substring(indexOf + 1);
                    int parseInt = Integer.parseInt(sizeText);
                    int parseInt2 = Integer.parseInt(runText);
                    // A single kind with run 1: a single, pair or triple of one rank, or four of a
                    // kind, which becomes type 1 with pattern "x" and doubles the multiplier.
                    if (parseInt2 == 1) {
                        if (seat == this.dealer && this.bidRound == 0) {
                            valid = true;
                            if (parseInt <= 4) {
                                if (parseInt == 4) {
                                    this.meldType = 1;
                                    this.meldPattern = "x";
                                    this.multiplier *= 2;
                                } else {
                                    this.meldType = 0;
                                    this.meldPattern = splitFields[0];
                                }
                            }
                            this.meldRank = cards[0].rank;
                        } else if (parseInt <= 4) {
                            // Four of a kind beats any ordinary play, and a higher four of a kind
                            // beats a lower one.
                            if (parseInt == 4) {
                                if (this.meldType == 0) {
                                    valid = true;
                                } else if (this.meldType == 1 && cards[0].rank > this.meldRank) {
                                    valid = true;
                                }
                                if (valid) {
                                    this.meldType = 1;
                                    this.meldPattern = "x";
                                    this.meldRank = cards[0].rank;
                                    this.multiplier *= 2;
                                }
                            } else if (this.meldType == 0 && this.meldPattern.equals(splitFields[0]) && cards[0].rank > this.meldRank) {
                                valid = true;
                                this.meldRank = cards[0].rank;
                            }
                        }
                    } else if (parseInt2 * parseInt >= 5) {
                        if (seat == this.dealer && this.bidRound == 0) {
                            valid = true;
                            this.meldType = 0;
                            this.meldPattern = splitFields[0];
                            this.meldRank = cards[0].rank;
                        } else if (this.meldType == 0 && this.meldPattern.equals(splitFields[0]) && cards[0].rank > this.meldRank) {
                            valid = true;
                            this.meldRank = cards[0].rank;
                        }
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Clears everything that belongs to one round, including a fresh CardTable, the bids, the
     * selection, the trick state, the multiplier and the played groups. The countdown goes back to
     * 17, and the 5 and 10 stake buttons are enabled again.
     */
    private void resetRound() {
        this.animStep = 0;
        this.bidTable = new CardTable(this);
        this.bidValues = new byte[3];
        this.bidSeat = -1;
        this.bidLabels = new String[3];
        for (int seat = 0; seat < 3; seat++) {
            this.counts[seat] = 0;
        }
        this.cardFlags = new byte[0];
        this.history = new Vector<>();
        this.currentTurn = -1;
        this.dealer = -1;
        this.bidRound = 0;
        resetHand(17);
        this.phase = 0;
        this.lastCaller = -1;
        this.bombCount = 0;
        this.meldType = 0;
        this.meldPattern = "";
        this.meldRank = 3;
        this.multiplier = 1;
        this.messages = new Vector<>();
        this.lastScore = -1;
        this.groupA = null;
        this.groupB = null;
        this.groupC = null;
        this.groupD = null;
        this.groupE = null;
        this.groupF = null;
        this.seatPanels[1].enabled = true;
        this.seatPanels[2].enabled = true;
        this.bidAccepted = false;
    }

    /**
     * Redraws only the surround inside clipBounds: both button rows, the inputToolbar, and the left side
     * rect. The right rect and drag arrow are added only in dialogMode 3. Nothing runs while the
     * view is not ready or still loading.
     */
    private void renderFrame() {
        if (TT365.instance != null && isReady() && !isLoading()) {
            Canvas canvas = null;
            boolean z = false;
            try {
                canvas = TT365.mainView.holder.lockCanvas(new Rect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height));
                if (canvas != null) {
                    z = true;
                    this.chatHistory.draw(canvas);
                    // Each REPLACE widens the clip back to cover clipBounds before the next part
                    // draws.
                    canvas.clipRect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height, Region.Op.REPLACE);
                    this.chatInput.draw(canvas);
                    canvas.clipRect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height, Region.Op.REPLACE);
                    this.inputToolbar.drawContent(canvas);
                    canvas.clipRect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height, Region.Op.REPLACE);
                    TT365View.fillLeftRect(canvas, this.centerRect);
                    if (this.dialogMode == 3) {
                        canvas.clipRect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height, Region.Op.REPLACE);
                        TT365View.fillRightRect(canvas, this.dialogRect);
                        if (this.dragDirection != -1) {
                            TT365View.drawArrowButton(canvas, this.dragX, this.dragY, this.dragDirection);
                        }
                    }
                } else {
                    z = false;
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (z) {
                try {
                    TT365.mainView.holder.unlockCanvasAndPost(canvas);
                } catch (Throwable e) {
                }
            }
            // After each redraw, any open edit or paste menu on either button row is drawn again on top.
            try {
                if (this.chatHistory != null && this.chatHistory.editMenu != null && this.chatHistory.editMenu.dragging) {
                    this.chatHistory.editMenu.redraw();
                }
                if (this.chatHistory != null && this.chatHistory.pasteMenu != null && this.chatHistory.pasteMenu.dragging) {
                    this.chatHistory.pasteMenu.redraw();
                }
                if (this.chatInput != null && this.chatInput.editMenu != null && this.chatInput.editMenu.dragging) {
                    this.chatInput.editMenu.redraw();
                }
                if (this.chatInput != null && this.chatInput.pasteMenu != null && this.chatInput.pasteMenu.dragging) {
                    this.chatInput.pasteMenu.redraw();
                }
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * True only when no popup, overlay, live menu, unfinished weiboPage, open album or global
     * overlay is in the way.
     */
    private boolean canAct() {
        return this.helpPanel == null && this.overlay == null && (this.profileEditor == null || this.profileEditor.destroyed) && (this.weiboPage == null || this.weiboPage.closed)
                && (this.albumDialog == null || this.albumDialog.closed) && !TT365View.hasOverlay();
    }

    /**
     * Re-enables the 5 and 10 stake buttons for the next round.
     */
    private void showResult() {
        this.seatPanels[1].enabled = true;
        this.seatPanels[2].enabled = true;
    }

	/**
	 * Places the cursor card given by cellIndex, doing nothing when cellIndex is negative or
	 * autoPlay is on. An index past the end is clamped to the last card. When the flags array is
	 * empty and the index is 0, a one-element array is created so the lookup has an entry. Errors
	 * leave the previous position.
	 */
	private void computeCellBounds() {
		try {
			if (this.cellIndex >= 0 && !this.autoPlay) {
				if (this.cellIndex > this.cardFlags.length - 1) {
					if (this.cellIndex == 0) {
						this.cardFlags = new byte[this.cellIndex + 1];
					} else {
						this.cellIndex = this.cardFlags.length - 1;
					}
				}
				// Indexes below drawnCount are in the first row. The rest continue in a second row
				// that starts again at baseX, lower by bottomGap + cardHeight + 1. With cardGap
				// 18, index 3 gives x = cardsLeft + cardOffset + 54.
				if (this.cellIndex < this.drawnCount) {
					this.cellX = this.cardsLeft + this.cardOffset + this.cardGap * this.cellIndex;
					// A raised card is drawn at areaTop and a lowered one cardHeightHalf below it,
					// so the cursor follows the card's actual top.
					if (this.cardFlags[this.cellIndex] == 1) {
						this.cellY = this.areaTop;
					} else {
						this.cellY = this.areaTop + this.cardHeightHalf;
					}
				} else {
					int offset = this.cellIndex - this.drawnCount;
					if (offset < this.backCount) {
						int baseX = this.cardsLeft + this.cardOffset;
						this.cellX = offset * this.cardGap + baseX;
						if (this.cardFlags[this.cellIndex] == 1) {
							this.cellY = this.areaTop + this.bottomGap + 1;
						} else {
							this.cellY = this.areaTop + this.bottomGap + this.cardHeightHalf + 1;
						}
						this.cellY += this.cardRenderer.cardHeight;
					}
				}
			}
		} catch (Throwable t) {
		}
	}
	/**
	 * Disables stakes that no longer beat the highest bid and preselects the lowest one still
	 * allowed. With bids {0, 10, 0} the maximum is 10, so the 5 and 10 buttons are disabled and
	 * bonusLevel becomes 3 (the 15 button). With no bids, bonusLevel is 0.
	 */
	private void showBidOptions() {
		this.bonusLevel = 0;
		byte maxBid = 0;
		for (int i = 0; i < 3; i++) {
			if (this.bidValues[i] > maxBid) {
				maxBid = this.bidValues[i];
			}
		}
		if (maxBid > 0) {
			this.seatPanels[1].enabled = false;
			this.bonusLevel = 2;
			if (maxBid > 5) {
				this.seatPanels[2].enabled = false;
				this.bonusLevel = 3;
			}
		}
	}
	/**
	 * Wakes a thread waiting on this table's monitor after a round ends.
	 */
	private void wakeLoop() {
		synchronized (this) {
			notify();
		}
	}
	/**
	 * Once the landlord is chosen it clears animStep. In play, on the local seat's turn, it sets
	 * animStep 3 and enables the pass button unless the local seat has a free lead (dealer with
	 * bidRound 0).
	 */
	private void updateActionButtons() {
		if (this.phase >= 3) {
			this.animStep = 0;
			if (!this.autoPlay && this.phase == 3) {
				if (this.currentTurn == this.activeSeat && !this.autoPlay) {
					this.animStep = 3;
				}
				if ((this.bidRound == 0 && this.activeSeat == this.dealer)
						|| this.currentTurn != this.activeSeat) {
					this.bidButton.enabled = false;
				} else {
					this.bidButton.enabled = true;
				}
			}
		}
	}
	/**
	 * Stops any running loop, waits up to five times 250 ms for it to clear gameThread on exit,
	 * then starts a fresh thread on run().
	 */
	private void restartLoopThread() {
		if (this.gameThread != null) {
			stopGame();
		}
		int attempts = 0;
		while (attempts < 5 && this.gameThread != null) {
			attempts++;
			try {
				Thread.sleep(250);
			} catch (Throwable t) {
			}
		}
		this.gameThread = null;
		if (this.gameThread == null) {
			// restartLoopThread resets running and stopRequested before start(), so the new thread's
			// run() always sees both as false.
			this.gameThread = new Thread(this);
			this.stopRequested = false;
			this.running = false;
			this.gameThread.start();
		}
	}
	/**
	 * Tells the server when acceptChat has changed since the last report: code 66 (0x42) turns it
	 * on and 67 (0x43) off. The code is also the third payload byte after the table id.
	 */
	private void sendSettings() {
		if (this.sentSettings != this.acceptChat) {
			byte[] gameIdBytes = ByteCodec.encodeShort(this.gameId);
			byte[] packet = new byte[3];
			System.arraycopy(gameIdBytes, 0, packet, 0, 2);
			if (this.acceptChat) {
				packet[2] = 66;
				this.tableManager.sendPacket((byte) 0x42, packet);
			} else {
				packet[2] = 67;
				this.tableManager.sendPacket((byte) 0x43, packet);
			}
			this.sentSettings = this.acceptChat;
		}
	}
	/**
	 * Clears animStep under the monitor so the stake buttons stop responding, then refreshes this
	 * panel through TT365.isCurrentMark.
	 */
	private void releaseTable() {
		synchronized (this) {
			this.animStep = 0;
		}
		TT365 instance = TT365.instance;
		TT365.isCurrentMark((Resettable) this);
	}
	/**
	 * Sends a no-bid (stake 0) as packet 0x48 {table, seat, 0}, but only while the stake buttons
	 * are active. Both the "不叫" button and the bidding timeout in run() use it.
	 */
	private void sendBidAction() {
		synchronized (this) {
			if (this.animStep != 2) {
				return;
			}
			this.animStep = 0;
		}
		releaseTable();
		byte[] gameIdBytes = ByteCodec.encodeShort(this.gameId);
		byte[] packet = new byte[4];
		System.arraycopy(gameIdBytes, 0, packet, 0, 2);
		packet[2] = this.activeSeat;
		packet[3] = 0;
		this.tableManager.sendPacket((byte) 0x48, packet);
	}
	/**
	 * Closes every open popup, list and chat menu, and returns whether any was open. A tap with
	 * popups open only closes them. Only one of fontList, fontSizeList and styleBar is closed per
	 * call.
	 */
	private boolean consumeDirtyFlags() {
		boolean changed = false;
		if (this.backgroundMenu != null && this.backgroundMenu.dragging) {
			this.backgroundMenu.dragging = false;
			changed = true;
		}
		if (this.actionMenu != null && this.actionMenu.dragging) {
			this.actionMenu.dragging = false;
			changed = true;
		}
		if (this.menuPanel != null && this.menuPanel.dragging) {
			this.menuPanel.dragging = false;
			changed = true;
		}
		if (this.brightnessPopup != null && this.brightnessPopup.pressed) {
			this.brightnessPopup.pressed = false;
			changed = true;
		}
		if (this.levelList != null && this.levelList.dragging) {
			this.levelList.dragging = false;
			changed = true;
		}
		// At most one of fontList, fontSizeList and styleBar is dropped per call, in that order
		// of priority.
		if (this.fontList != null) {
			this.fontList = null;
			changed = true;
		} else if (this.fontSizeList != null) {
			this.fontSizeList = null;
			changed = true;
		} else if (this.styleBar != null) {
			this.styleBar = null;
			changed = true;
		}
		if (this.chatHistory != null && this.chatHistory.editMenu != null && this.chatHistory.editMenu.dragging) {
			this.chatHistory.editMenu.dragging = false;
			changed = true;
		}
		if (this.chatHistory != null && this.chatHistory.pasteMenu != null && this.chatHistory.pasteMenu.dragging) {
			this.chatHistory.pasteMenu.dragging = false;
			changed = true;
		}
		if (this.chatInput != null && this.chatInput.editMenu != null && this.chatInput.editMenu.dragging) {
			this.chatInput.editMenu.dragging = false;
			changed = true;
		}
		if (this.chatInput != null && this.chatInput.pasteMenu != null && this.chatInput.pasteMenu.dragging) {
			this.chatInput.pasteMenu.dragging = false;
			changed = true;
		}
		return changed;
	}
	/**
	 * Draws everything on the board except the local hand. That covers the bottom cards and bids
	 * during bidding, the bottom cards and "stake x multiplier" during play, the side seats'
	 * names, avatars and card stacks or counts, the local name, the played cards and the countdown
	 * badge. The font is chosen by sizeLevel and layout. The name font is the largest that fits
	 * four characters into a card width.
	 */
	private void drawSeats2(Canvas canvas, boolean lite) {
		Paint paint;
		int fontHeight;
		int fontAscent;
		if (sizeLevel < 4) {
			paint = sizePaint;
			fontHeight = lineHeight;
			fontAscent = ascent;
		} else if (!this.fullScreenMode) {
			paint = paintBelow1;
			fontHeight = lineHeightBelow1;
			fontAscent = ascentBelow1;
		} else {
			paint = paintBelow2;
			fontHeight = lineHeightBelow2;
			fontAscent = ascentBelow2;
		}
		int textIndex = fitTextIndex("\u8fd9\u662f\u5927\u738b", this.cardRenderer.cardWidth, 1);
		int nameHeight = lineHeights[textIndex];
		int nameAscent = ascents[textIndex];
		Paint namePaint = paints[textIndex];
		// While bidding, the three bottom cards lie face down. Each seat's bid is shown starting
		// at bidTable.landlord: "??" marks the seat to act and "//" a seat that passed. The loop
		// stops at the acting seat, so seats that have not bid yet show nothing.
		if (this.phase >= 2) {
			int cardGapX = (this.boardArea.width - fontHeight * 2 - this.cardRenderer.cardWidth)
					/ 2;
			if (cardGapX > this.cardRenderer.cardWidth + 2) {
				cardGapX = this.cardRenderer.cardWidth + 2;
			}
			int x = this.boardArea.left + (this.boardArea.width - this.cardRenderer.cardWidth * 3 - 20) / 2;
			if (this.phase == 2) {
				if (!this.dirty) {
					for (int i = 0; i < 3; i++) {
						this.cardRenderer.drawCard(canvas, x, this.boardArea.top, "BG", 0);
						if (sizeLevel > 1) {
							x = this.cardRenderer.cardWidth + 10 + x;
						} else {
							x += cardGapX;
						}
					}
				}
				paint.setColor(this.colorRed.getArgb());
				for (int i = 0; i < 3; i++) {
					int seat = (this.bidTable.landlord + i) % 3;
					String text;
					if (seat == this.currentTurn) {
						text = "??";
					} else if (this.bidValues[seat] == 0) {
						text = "//";
					} else {
						text = "" + this.bidValues[seat];
					}
					// The local seat's bid is drawn 30 pixels below the centre, the next seat's 30
					// pixels right of it, the previous seat's 30 pixels left.
					int bx = this.boardArea.left + this.boardArea.width / 2;
					int by = this.boardArea.top + this.cardRenderer.cardHeight
							+ (this.areaTop - this.boardArea.top
									- this.cardRenderer.cardHeight - 40)
							/ 2;
					if (seat == this.activeSeat) {
						float tx = bx - paint.measureText(text) / 2.0F;
						by += 30;
						canvas.drawText(text, tx, by + fontAscent, paint);
					} else if (seat == (this.activeSeat + 1) % 3) {
						bx += 30;
						canvas.drawText(text, bx, by + fontAscent, paint);
					} else {
						bx -= 30;
						canvas.drawText(text, bx - paint.measureText(text), by
								+ fontAscent, paint);
					}
					if (seat == this.currentTurn) {
						break;
					}
				}
			} else {
				// After bidding, the bottom cards show face up on larger screens or once
				// bidAccepted is set. The stake and multiplier are drawn at the top left, for
				// example "10x2" after one four of a kind.
				if (sizeLevel > 1 || this.bidAccepted) {
					Card[] bottomCards = this.bidTable.getBottomCards();
					if (bottomCards != null && bottomCards.length == 3) {
						for (int i = 0; i < 3; i++) {
							this.cardRenderer.drawCard(canvas, x, this.boardArea.top,
									bottomCards[i].suitName,
									bottomCards[i].value);
							if (sizeLevel > 1) {
								x = this.cardRenderer.cardWidth + 10 + x;
							} else {
								x += cardGapX;
							}
						}
					}
				}
				int multiplierTop = this.boardArea.top
						+ (this.cardRenderer.cardHeight - fontHeight) / 2;
				if (sizeLevel < 2) {
					multiplierTop = this.boardArea.top;
				}
				paint.setColor(this.colorYellow.getArgb());
				String multiplierText = new StringBuilder(String.valueOf(this.bidValues[this.bidSeat]))
						.append("x").append(this.multiplier).toString();
				canvas.drawText(multiplierText, this.boardArea.left, multiplierTop + fontAscent, paint);
			}	
		}
		// The three name lines are centred between the top card row and the hand strip. Small
		// sizes start one font line from the top.
		int leftBaseY = this.boardArea.top + this.cardRenderer.cardHeight
				+ (this.areaTop - this.boardArea.top
						- this.cardRenderer.cardHeight - nameHeight * 3)
				/ 2;
		int leftSeat = (this.activeSeat + 2) % 3;
		if (sizeLevel < 2) {
			leftBaseY = this.boardArea.top + fontHeight
					+ (this.areaTop - this.boardArea.top - fontHeight
							- nameHeight * 3) / 2;
			if (leftBaseY < this.boardArea.top + fontHeight) {
				leftBaseY = this.boardArea.top + fontHeight;
			}
		}
		int leftNameY = leftBaseY;
		if (sizeLevel > 1) {
			leftNameY += nameHeight - 2;
			int leftNameX = this.boardArea.left;
			if (this.cardSelectMode) {
				leftNameX += this.cardRenderer.cardWidth + 6;
				leftNameY += this.turnTimeout / 2 + 20;
			}
			int clipRight = this.boardArea.left + this.boardArea.width / 2 - 5;
			// Confines the left name to the left half of the board. The later REPLACE widens the
			// clip back to the whole screen.
			canvas.clipRect(leftNameX, leftNameY, clipRight, leftNameY + nameHeight, Region.Op.INTERSECT);
			namePaint.setColor(this.bottomNameStyle.getArgb());
			canvas.drawText(this.players[leftSeat].title, leftNameX, leftNameY + nameAscent, namePaint);
			this.seatBounds[leftSeat].left = leftNameX + 2;
			this.seatBounds[leftSeat].top = leftNameY + nameHeight + 2;
			canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
			leftNameY -= nameHeight - 2;
		}
		// The left seat's face-down stack step fits the count into the space left after the
		// avatar, clamped between 2 and a sixth of a card height. With 187 pixels spare for 17
		// cards, 187 / 16 = 11 is capped at 8 for 48-high cards.
		int step = 0;
		int leftCount;
		int leftCardY;
		if (this.cardSelectMode) {
			if (this.phase >= 2) {
				leftCount = this.bidTable.countCards(leftSeat);
			} else {
				leftCount = 0;
			}
			// Height taken by the avatar, plus the landlord marker when this seat holds it
			int suitLineHeight = this.turnTimeout + lineHeight / 2;
			if (this.phase >= 2 && leftSeat == this.bidSeat) {
				suitLineHeight += 37;
			}
			int cardsTop = this.boardArea.top + this.cardRenderer.cardHeight;
			int rangeTop = this.cardRenderer.cardHeight / 4 + cardsTop;
			int rangeBottom = this.areaTop - this.cardRenderer.cardHeight / 4;
			step = 0;
			if (leftCount > 1) {
				step = (rangeBottom - rangeTop - this.cardRenderer.cardHeight - suitLineHeight)
						/ (leftCount - 1);
			}
			if (step > this.cardRenderer.cardHeight / 6) {
				step = this.cardRenderer.cardHeight / 6;
			}
			if (step < 2) {
				step = 2;
			}
			int avatarY = (rangeBottom - rangeTop - this.cardRenderer.cardHeight - suitLineHeight
					- (leftCount - 1) * step) / 2 + rangeTop;
			// For the landlord the 32-pixel marker comes first, then the avatar 37 pixels lower.
			if (this.phase >= 2 && leftSeat == this.bidSeat) {
				if (laridImage != null) {
					laridImage.drawable.setBounds(
							this.boardArea.left + 2
									+ (this.cardRenderer.cardWidth - 32)
									/ 2,
							avatarY,
							this.boardArea.left + 2
									+ (this.cardRenderer.cardWidth - 32)
									/ 2 + 32 - 1, avatarY
									+ 32 - 1);
					laridImage.drawable.draw(canvas);
				}
				avatarY += 37;
			}
			BitmapHolder leftAvatar = null;
			if (!FrameCursor.isEmpty(this.avatars[leftSeat])) {
				leftAvatar = this.avatars[leftSeat].currentFrame();
			}
			if (leftAvatar == null || leftAvatar.drawable == null) {
				leftAvatar = TT365.getDicon150();
			}
			int avatarX = this.boardArea.left + 4
					+ (this.cardRenderer.cardWidth - this.turnTimeout) / 2;
			if (avatarX < this.boardArea.left + 4) {
				avatarX = this.boardArea.left + 4;
			}
			if (leftAvatar != null && leftAvatar.drawable != null) {
				leftAvatar.drawable.setBounds(avatarX, avatarY, this.turnTimeout
						+ avatarX, this.turnTimeout + avatarY);
				leftAvatar.drawable.draw(canvas);
				if (this.avatarAnimFlag > 0 && FrameCursor.isValid(this.avatars[leftSeat])) {
					Piece spriteObject = obtainSprite(this.bitmapIndex);
					this.bitmapIndex++;
					spriteObject.clip = this.boardArea;
					spriteObject.cursor = this.avatars[leftSeat];
					spriteObject.setBounds(avatarX, avatarY, this.turnTimeout + avatarX, this.turnTimeout + avatarY);
					spriteObject.active = true;
				}
			}
			this.avatarBounds[leftSeat].left = avatarX;
			this.avatarBounds[leftSeat].top = avatarY;
			this.avatarBounds[leftSeat].width = this.turnTimeout;
			this.avatarBounds[leftSeat].height = this.turnTimeout;
			if (this.dealerSeat == leftSeat) {
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(255, 255, 0, 0);
				canvas.drawRect(avatarX - 2, avatarY - 2, this.turnTimeout
						+ avatarX + 2, this.turnTimeout + avatarY
						+ 2, sizePaint);
				sizePaint.setStyle(Paint.Style.FILL);
			}
			leftCardY = this.turnTimeout + lineHeight / 2 + avatarY;
		} else {
			leftCount = 0;
			leftCardY = leftBaseY;
		}
		// Without the avatar layout the seat shows "x" and its card count, with ",地主" added once
		// that seat is landlord.
		if (this.phase >= 2) {
			if (!this.cardSelectMode) {
				String countText = "x" + this.bidTable.countCards(leftSeat);
				if (this.phase > 2 && leftSeat == this.bidSeat) {
					countText = new StringBuilder(String.valueOf(countText)).append(",\u5730\u4e3b")
							.toString();
				}
				namePaint.setColor(this.colorYellow.getArgb());
				canvas.drawText(countText, this.boardArea.left, leftNameY + nameAscent, namePaint);
			} else if (!this.dirty) {
				for (int i = 0; i < leftCount; i++) {
					this.cardRenderer.drawCard(canvas, this.boardArea.left
							+ 2, leftCardY, "BG", 0);
					leftCardY += step;
				}
			}
		}
		int rightNameY = leftBaseY + nameHeight;
		int rightSeat = (this.activeSeat + 1) % 3;
		if (sizeLevel > 1) {
			rightNameY += nameHeight - 2;
			int rightNameX = this.boardArea.left + this.boardArea.width - 2
					- (int) namePaint.measureText(this.players[rightSeat].title);
			if (this.cardSelectMode) {
				rightNameX -= this.cardRenderer.cardWidth + 6;
				rightNameY -= this.turnTimeout / 2 + 20;
			}
			if (rightNameX < this.boardArea.left + this.boardArea.width / 2
					+ 5) {
				rightNameX = this.boardArea.left + this.boardArea.width / 2 + 5;
			}
			namePaint.setColor(this.bottomNameStyle.getArgb());
			canvas.drawText(this.players[rightSeat].title, rightNameX, rightNameY + nameAscent, namePaint);
			this.seatBounds[rightSeat].left = this.boardArea.left
					+ this.boardArea.width - 3 - this.cardSize.width;
			if (this.cardSelectMode) {
				this.seatBounds[rightSeat].left -= this.cardRenderer.cardWidth + 6;
			}
			this.seatBounds[rightSeat].top = rightNameY + nameHeight + 2;
			rightNameY -= nameHeight - 2;
		}
		// The right column mirrors the left but is built upward from the bottom, and its stack is
		// drawn climbing by rightStep.
		int rightCardY = leftCardY;
		int rightCount;
		int rightStep;
		if (this.cardSelectMode) {
			if (this.phase >= 2) {
				rightCount = this.bidTable.countCards(rightSeat);
			} else {
				rightCount = 0;
			}
			int suitLineHeight = this.turnTimeout + lineHeight / 2;
			if (this.phase >= 2 && rightSeat == this.bidSeat) {
				suitLineHeight += 37;
			}
			int cardsTop = this.boardArea.top + this.cardRenderer.cardHeight;
			int rangeTop = this.cardRenderer.cardHeight / 4 + cardsTop;
			int rangeBottom = this.areaTop - this.cardRenderer.cardHeight / 4;
			if (rightCount > 1) {
				rightStep = (rangeBottom - rangeTop - this.cardRenderer.cardHeight - suitLineHeight)
						/ (rightCount - 1);
			} else {
				rightStep = 0;
			}
			if (rightStep > this.cardRenderer.cardHeight / 6) {
				rightStep = this.cardRenderer.cardHeight / 6;
			}
			if (rightStep < 2) {
				rightStep = 2;
			}
			// The right column is laid out from the bottom upwards
			int markerBottom = rangeBottom - (rangeBottom - rangeTop - this.cardRenderer.cardHeight
					- suitLineHeight - (rightCount - 1) * rightStep) / 2;
			if (this.phase >= 2 && rightSeat == this.bidSeat) {
				markerBottom -= 32;
				if (laridImage != null) {
					laridImage.drawable.setBounds(
							this.boardArea.left + this.boardArea.width
									- this.cardRenderer.cardWidth - 3
									+ (this.cardRenderer.cardWidth - 32)
									/ 2,
							markerBottom,
							this.boardArea.left + this.boardArea.width
									- this.cardRenderer.cardWidth - 3
									+ (this.cardRenderer.cardWidth - 32)
									/ 2 + 32 - 1, markerBottom
									+ 32 - 1);
					laridImage.drawable.draw(canvas);
				}
				markerBottom -= 5;
			}
			int avatarY = markerBottom - this.turnTimeout;
			BitmapHolder rightAvatar = null;
			if (!FrameCursor.isEmpty(this.avatars[rightSeat])) {
				rightAvatar = this.avatars[rightSeat].currentFrame();
			}
			if (rightAvatar == null || rightAvatar.drawable == null) {
				rightAvatar = TT365.getDicon150();
			}
			int avatarX = this.boardArea.left + this.boardArea.width
					- this.cardRenderer.cardWidth - 5
					+ (this.cardRenderer.cardWidth - this.turnTimeout) / 2;
			if (this.turnTimeout + avatarX > this.boardArea.left
					+ this.boardArea.width - 5) {
				avatarX = this.boardArea.left + this.boardArea.width - 5
						- this.turnTimeout;
			}
			if (rightAvatar != null && rightAvatar.drawable != null) {
				rightAvatar.drawable.setBounds(avatarX, avatarY, this.turnTimeout
						+ avatarX, this.turnTimeout + avatarY);
				rightAvatar.drawable.draw(canvas);
				if (this.avatarAnimFlag > 0 && FrameCursor.isValid(this.avatars[rightSeat])) {
					Piece piece = obtainSprite(this.bitmapIndex);
					this.bitmapIndex++;
					piece.clip = this.boardArea;
					piece.cursor = this.avatars[rightSeat];
					piece.setBounds(avatarX, avatarY, this.turnTimeout
									+ avatarX, this.turnTimeout
									+ avatarY);
					piece.active = true;
				}
			}
			this.avatarBounds[rightSeat].left = avatarX;
			this.avatarBounds[rightSeat].top = avatarY;
			this.avatarBounds[rightSeat].width = this.turnTimeout;
			this.avatarBounds[rightSeat].height = this.turnTimeout;
			if (this.dealerSeat == rightSeat) {
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(255, 255, 0, 0);
				canvas.drawRect(avatarX - 2, avatarY - 2, this.turnTimeout
						+ avatarX + 2, this.turnTimeout + avatarY
						+ 2, sizePaint);
				sizePaint.setStyle(Paint.Style.FILL);
			}
			rightCardY = avatarY - lineHeight / 2 - this.cardRenderer.cardHeight;
		} else {
			rightCount = 0;
			rightStep = 0;
		}
		if (this.phase >= 2) {
			if (!this.cardSelectMode) {
				String countText = "x" + this.bidTable.countCards(rightSeat);
				if (this.phase > 2 && rightSeat == this.bidSeat) {
					countText = new StringBuilder(String.valueOf(countText)).append(",\u5730\u4e3b")
							.toString();
				}
				namePaint.setColor(this.colorYellow.getArgb());
				canvas.drawText(countText, this.boardArea.left
						+ this.boardArea.width - namePaint.measureText(countText)
						- 2.0F, rightNameY + nameAscent, namePaint);
			} else if (!this.dirty) {
				for (int i = 0; i < rightCount; i++) {
					this.cardRenderer.drawCard(canvas, this.boardArea.left
							+ this.boardArea.width
							- this.cardRenderer.cardWidth - 2, rightCardY, "BG",
							0);
					rightCardY -= rightStep;
				}
			}
		}
		// The local name is centred above the hand. In the narrow layout "[地主]" is added and
		// colored yellow when the local seat is landlord. The badge anchor for the local seat sits
		// just left of the name.
		String bottomName;
		if (sizeLevel > 1) {
			bottomName = this.players[this.activeSeat].title;
		} else {
			bottomName = "";
		}
		if (this.phase > 2) {
			if (this.activeSeat == this.bidSeat && !this.cardSelectMode) {
				bottomName = new StringBuilder(String.valueOf(bottomName)).append("[\u5730\u4e3b]").toString();
				namePaint.setColor(this.colorYellow.getArgb());
			} else {
				namePaint.setColor(this.bottomNameStyle.getArgb());
			}
		}
		int bottomNameX = this.boardArea.left
				+ (int) (this.boardArea.width - namePaint.measureText(bottomName)) / 2;
		if (bottomNameX < this.boardArea.left) {
			bottomNameX = this.boardArea.left;
		}
		canvas.drawText(bottomName, bottomNameX, this.areaTop - nameHeight - 3
				+ nameAscent, namePaint);
		this.seatBounds[this.activeSeat].left = bottomNameX
				- this.cardSize.width - 3;
		this.seatBounds[this.activeSeat].top = this.areaTop - 3
				- lineHeights[lowIndex1];
		if (this.seatBounds[this.activeSeat].left < this.boardArea.left + 2) {
			this.seatBounds[this.activeSeat].left = this.boardArea.left + 2;
		}
		// Played cards appear only after the landlord is chosen.
		if (this.phase > 2) {
			drawSlots(canvas);
		}
		drawBadge(canvas);
	}
	/**
	 * Returns the pooled animation piece at index, appending a new one when the pool is shorter.
	 * draw() resets bitmapIndex, so each frame reuses pieces from the start.
	 */
	private Piece obtainSprite(int index) {
		if (this.spritePool == null) {
			this.spritePool = new ViewPool();
		}
		Piece sprite;
		if (index < this.spritePool.size) {
			sprite = ViewPool.get(this.spritePool, index);
		} else {
			sprite = new Piece(0);
			ViewPool.add(this.spritePool, sprite);
		}
		return sprite;
	}

    /**
     * Draws the chat column, the divider and, during a chat-divider drag, the moving divider with
     * its arrow. Open edit or paste menus and the style, font, size and emoji panels go on top.
     * The clip is widened to the whole screen before each part.
     */
    private void drawLayers(Canvas canvas) {
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        this.chatHistory.draw(canvas);
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        this.chatInput.draw(canvas);
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        this.inputToolbar.drawContent(canvas);
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        TT365View.fillLeftRect(canvas, this.centerRect);
        if (this.dialogMode == DIALOG_SETTLEMENT) {
            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            TT365View.fillRightRect(canvas, this.dialogRect);
            if (this.dragDirection != DIR_NONE) {
                TT365View.drawArrowButton(canvas, this.dragX, this.dragY, this.dragDirection);
            }
        }
        if ((this.chatHistory.editMenu != null) && this.chatHistory.editMenu.dragging) {
            this.chatHistory.editMenu.draw(canvas);
        }
        if ((this.chatHistory.pasteMenu != null) && this.chatHistory.pasteMenu.dragging) {
            this.chatHistory.pasteMenu.draw(canvas);
        }
        if ((this.chatInput.editMenu != null) && this.chatInput.editMenu.dragging) {
            this.chatInput.editMenu.draw(canvas);
        }
        if ((this.chatInput.pasteMenu != null) && this.chatInput.pasteMenu.dragging) {
            this.chatInput.pasteMenu.draw(canvas);
        }
        if (this.styleBar != null) {
            this.styleBar.drawPanel(canvas);
        }
        if (this.fontList != null) {
            this.fontList.draw(canvas);
        }
        if (this.fontSizeList != null) {
            this.fontSizeList.draw(canvas);
        }
        if (this.emojiPanel != null) {
            this.emojiPanel.draw(canvas);
        }
    }

    /**
     * On small sizes only, during phases 2 and 3 and while bidAccepted is false, it draws a small
     * cyan arrow at the top centre pointing down for the local turn, right for the next seat and
     * left for the previous seat.
     */
    private void drawSelector(Canvas canvas) {
        if ((this.phase == PHASE_PLAYING) || (this.phase == PHASE_RESULT)) {
            try {
                if (ChatLayout.sizeLevel < 2) {
                    int centerX = this.boardArea.left + (this.boardArea.width / 2);
                    int ty = this.boardArea.top + ChatLayout.lineHeight;
                    paintBelow1.setARGB(255, 0, 255, 255);
                    if (!this.bidAccepted) {
                        if (this.currentTurn == this.activeSeat) {
                            canvas.drawLine(centerX, ty, centerX, ty + 5, paintBelow1);
                            canvas.drawLine(centerX, ty + 5, centerX - 3, ty + 2, paintBelow1);
                            canvas.drawLine(centerX, ty + 5, centerX + 3, ty + 2, paintBelow1);
                        } else {
                            if (this.currentTurn == ((this.activeSeat + 1) % 3)) {
                                ty += 2;
                                canvas.drawLine(centerX - 3, ty, centerX + 3, ty, paintBelow1);
                                canvas.drawLine(centerX + 3, ty, centerX + 1, ty - 2, paintBelow1);
                                canvas.drawLine(centerX + 3, ty, centerX + 1, ty + 2, paintBelow1);
                            } else {
                                if (this.currentTurn == ((this.activeSeat + 2) % 3)) {
                                    ty += 2;
                                    canvas.drawLine(centerX - 3, ty, centerX + 3, ty, paintBelow1);
                                    canvas.drawLine(centerX - 3, ty, centerX - 1, ty - 2, paintBelow1);
                                    canvas.drawLine(centerX - 3, ty, centerX - 1, ty + 2, paintBelow1);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Scores the round when seat has no cards left and marks phase 4, returning true in that case.
     * A landlord win whose two opponents never played doubles the multiplier. So does a landlord
     * loss where the landlord played at most once. For a loss with bid 5, multiplier 1 and one
     * landlord play, the multiplier becomes 2 and the row reads -20 for the landlord and +10 for
     * each other seat.
     */
    private boolean applyMove(int seat) {
        if (this.bidTable.countCards(seat) == 0) {
            synchronized (this) {
                // Grow the score table before the next row is written
                if (this.moveCount + 1 >= this.dealtCards.length) {
                    // Adds 20 rows and copies the filled ones, so the next write at moveCount + 1
                    // stays in range.
                    short[][] arrays = new short[this.dealtCards.length + MOVE_ARRAY_INITIAL_CAPACITY][MOVE_COLUMN_COUNT];

                    for (int r = 0; r <= this.moveCount; r++) {
                        for (int c = 0; c < MOVE_COLUMN_COUNT; c++) {
                            arrays[r][c] = this.dealtCards[r][c];
                        }
                    }
                    this.dealtCards = arrays;
                }
                // The bidder emptied the handCards first, so the bidder gains twice the stake and each
                // other seat loses it once. A row always sums to zero: bid 3 with multiplier 2
                // gives +12, -6 and -6.
                if (seat == this.bidSeat) {
                    this.phase = PHASE_ROUND_OVER;
                    this.moveCount++;

                    if ((this.counts[((seat + 1) % 3)] == 0) && (this.counts[((seat + 2) % 3)] == 0)) {
                        this.multiplier *= 2;
                    }
                    for (int i = 0; i < MOVE_COLUMN_COUNT; i++) {
                        if (i == this.bidSeat) {
                            this.dealtCards[this.moveCount][i] = (short) (this.bidValues[this.bidSeat] * 2 * this.multiplier);
                        } else {
                            this.dealtCards[this.moveCount][i] = (short) (0 - this.bidValues[this.bidSeat] * this.multiplier);
                        }
                        this.playedSums[i] += this.dealtCards[this.moveCount][i];
                    }
                } else {
                    this.phase = PHASE_ROUND_OVER;
                    this.moveCount++;

                    for (int j = 0; j < MOVE_COLUMN_COUNT; j++) {
                        if (j != this.bidSeat) {
                            continue;
                        }
                        if (this.counts[j] <= 1) {
                            this.multiplier *= 2;
                        }
                        break;
                    }
                    for (int d = 0; d < MOVE_COLUMN_COUNT; d++) {
                        if (d == this.bidSeat) {
                            this.dealtCards[this.moveCount][d] = (short) (0 - this.bidValues[this.bidSeat] * 2 * this.multiplier);
                        } else {
                            this.dealtCards[this.moveCount][d] = (short) (this.bidValues[this.bidSeat] * this.multiplier);
                        }
                        this.playedSums[d] += this.dealtCards[this.moveCount][d];
                    }
                }
            }
        }

        boolean gameOver = false;
        if (this.phase == PHASE_ROUND_OVER) {
            this.cellIndex = -1;
            gameOver = true;
        }
        return gameOver;
    }

    private void nextTurn(int currentLine) {
        // A next seat with cards left takes the turn. An empty-handed seat is not given the turn
        // here. Instead a pass message {table, seat} is built locally and passed to
        // onPassReceived, which reads the seat at byte 2.
        int nextLine = (currentLine + 1) % 3;
        if (this.bidTable.countCards(nextLine) != 0) {
            this.currentTurn = (byte) nextLine;
        } else {
            byte[] nextBytes = {(byte) (gameId >> 8), (byte) gameId, (byte) nextLine};
            onPassReceived(nextBytes, false);
        }
    }

    /**
     * During phases 1 to 3 it repaints the countdown badge for the acting seat: first the
     * background slice under it (with the brightness filter) or a dark green fill, then cardDelay
     * in colorRed. On larger sizes the badge moves to that seat's anchor.
     */
    private void drawBadge(Canvas canvas) {
        if ((this.phase == PHASE_BIDDING) || (this.phase == PHASE_PLAYING) || (this.phase == PHASE_RESULT)) {
            byte turn = this.currentTurn;
            if ((turn >= 0) && (turn <= 2)) {
                if (ChatLayout.sizeLevel >= 2) {
                    this.cardSize.left = this.seatBounds[turn].left;
                    this.cardSize.top = this.seatBounds[turn].top;
                }
                Paint p = ChatLayout.paints[ChatLayout.lowIndex1];
                if ((this.backdrop == null) || (this.backdrop.bitmap == null)) {
                    p.setARGB(255, 0, 64, 0);
                    canvas.drawRect(this.cardSize.left, this.cardSize.top, this.cardSize.left + this.cardSize.width, this.cardSize.top + this.cardSize.height, p);
                } else {
                    ColorMatrixColorFilter filter = null;

                    if ((this.bankerType != 0) && (this.bankerCount != 0)) {
                        ColorMatrix colorMatrix = new ColorMatrix();

                        // Scale the RGB channels up or down by the given percentage
                        float l = 1.0F;
                        if (this.bankerType == BACKDROP_BRIGHTEN) {
                            l += this.bankerCount / 100f;
                        } else {
                            l -= this.bankerCount / 100f;
                        }
                        colorMatrix.set(new float[]{
                                    l, 0, 0, 0, 0,
                                    0, l, 0, 0, 0,
                                    0, 0, l, 0, 0,
                                    0, 0, 0, 1, 0});
                        filter = new ColorMatrixColorFilter(colorMatrix);
                    }
                    TT365.drawTiledClipped(canvas, this.backdrop, this.boardArea.left, this.boardArea.top, this.cardSize.left, this.cardSize.top, this.cardSize.width, this.cardSize.height, filter);
                }

                p.setColor(this.colorRed.getArgb());
                if (ChatLayout.sizeLevel < 2) {
                    canvas.drawText("" + this.cardDelay, this.cardSize.left + 1, this.cardSize.top + 1 + ChatLayout.lineHeights[ChatLayout.lowIndex1], p);
                } else {
                    canvas.drawText("" + this.cardDelay, this.cardSize.left, this.cardSize.top + ChatLayout.lineHeights[ChatLayout.lowIndex1], p);
                }
            }
        }
    }

    /**
     * Repaints only the local hand strip through a locked surface canvas. prerender is passed to
     * drawSeats so faces show during the deal animation. It asks for a full redraw while too few
     * frames have been drawn, and returns when an overlay is open or isPlaying is false.
     */
    private void redrawFrame(boolean prerender) {
        if (TT365.surfaceView == null) {
            return;
        }

        if (TT365.mainView.frameCounter < TT365.mainView.minFrames) {
            TT365.requestRedraw((Resettable) this);
        }
        if (!canAct()) {
            return;
        }
        if (!isPlaying()) {
            return;
        }

        boolean posted = false;

        Canvas canvas = null;
        try {
            canvas = TT365.mainView.holder.lockCanvas(new Rect(0, this.areaTop, this.areaWidth, this.areaTop + this.areaHeight));
            if (canvas != null) {
                posted = true;

                drawSeats(canvas, prerender);
            }
        } catch (Throwable e) {
        }
        if (posted) {
            try {
                TT365.mainView.holder.unlockCanvasAndPost(canvas);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Sets the countdown. Normally it takes ms as given. In phase 3 for a non-autoPlay table it
     * subtracts offset * 10 and keeps at least 8, so offset 1 with 17 gives 7, raised to 8.
     */
    private void resetHand(int ms) {
        int minimumMs = 8;
        int actualMs;
        synchronized (this) {
            if (this.autoPlay || (this.phase != PHASE_RESULT)) {
                actualMs = ms;
                this.cardDelay = (short) (actualMs);
            } else {
                actualMs = ms - this.offset * 10;
                this.cardDelay = (short) (actualMs >= minimumMs ? actualMs : minimumMs);
            }
        }
    }

    /**
     * Draws the cards each seat last played in the current trick: groupA in the centre for the
     * local seat, groupB left and groupC right. The loop visits the seats starting at the acting
     * seat, (turnSeat - activeSeat + row) % 3, so the seat that played most recently is drawn last
     * and lands on top.
     */
    private void drawSlots(Canvas canvas) {
        byte turnSeat = this.currentTurn;
        int[] seatMap = new int[3];
        // With no current turn, the layout is computed as if seat 0 were to cursor.
        if (turnSeat == -1) {
            turnSeat = 0;
        }

        // Position of each seat relative to the local player
        for (int i = 0; i < 3; i++) {
            seatMap[i] = (turnSeat + 6 - (3 - i) - this.activeSeat) % 3;
        }

        for (int row = 0; row < 3; row++) {
            Card[] cards = null;

            if (seatMap[row] == 0) {
                cards = this.groupA;
            } else if (seatMap[row] == 2) {
                cards = this.groupB;
            } else if (seatMap[row] == 1) {
                cards = this.groupC;
            }
            // Played cards step by unitSize + 5 pixels, so only their indexes show.
            int spacing = this.cardRenderer.unitSize + 5;
            if (cards != null) {
                int cardX = this.boardArea.left;
                int cardY = this.boardArea.top;
                int totalCards = cards.length;
                if (ChatLayout.sizeLevel > 1) {
                    if (seatMap[row] == 0) {
                        // The local seat's cards are centred and shifted right-aligned if they
                        // would overflow. They sit midway between the side fans and the hand.
                        cardX = this.boardArea.left + ((this.boardArea.width - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth) / 2;
                        cardY = this.boardArea.top + this.cardRenderer.cardHeight + (((((this.areaTop - this.boardArea.top) - this.cardRenderer.cardHeight) - this.cardRenderer.cardHeight) - this.cardRenderer.cardHeight) / 2);
                        if (((totalCards - 1) * spacing) + this.cardRenderer.cardWidth > this.boardArea.width) {
                            cardX = ((this.boardArea.left + this.boardArea.width) - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth - 2;
                            if (cardX < this.boardArea.left) {
                                cardX = this.boardArea.left;
                            }
                        }
                        cardY += ((((this.areaTop - cardY) - this.cardRenderer.cardHeight) / 2));
                        // Keeps the local handCards's bottom edge at or above areaTop.
                        if (cardY > (this.areaTop - this.cardRenderer.cardHeight)) {
                            cardY = this.areaTop - this.cardRenderer.cardHeight;
                        }
                    } else if (seatMap[row] == 2) {
                        // This fan ends 3 pixels left of the central groupA slot and grows leftward
                        // with each groupA. If it reaches past the left edge, it is pinned there and
                        // lifted by a third of a groupA height.
                        cardX = this.boardArea.left + ((this.boardArea.width - this.cardRenderer.cardWidth) / 2) - ((totalCards - 1) * spacing) - this.cardRenderer.cardWidth - 3;
                        cardY = this.boardArea.top + this.cardRenderer.cardHeight + ((this.areaTop - (this.cardRenderer.cardHeight * 3)) / 2);
                        if (cardX < this.boardArea.left) {
                            cardX = this.boardArea.left;
                            cardY -= (this.cardRenderer.cardHeight / 3);
                        }
                        // A side fan can push its seat's badge anchor below the fan's bottom edge.
                        int targetLine = (this.activeSeat + seatMap[row]) % 3;
                        if (this.seatBounds[targetLine].top < (cardY + this.cardRenderer.cardHeight + 2)) {
                            this.seatBounds[targetLine].top = cardY + this.cardRenderer.cardHeight + 2;
                        }
                    } else {
                        cardX = this.boardArea.left + ((this.boardArea.width + this.cardRenderer.cardWidth) / 2) + 5;
                        cardY = this.boardArea.top + this.cardRenderer.cardHeight + ((this.areaTop - (this.cardRenderer.cardHeight * 3)) / 2);
                        if (((((totalCards - 1) * spacing) + this.cardRenderer.cardWidth) > ((this.boardArea.left + this.boardArea.width) - cardX))) {
                            cardX = ((this.boardArea.left + this.boardArea.width) - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth - 2;
                            if (cardX < this.boardArea.left) {
                                cardX = this.boardArea.left;
                            }
                        }
                        int targetLine = (this.activeSeat + seatMap[row]) % 3;
                        if (this.seatBounds[targetLine].top < (cardY + this.cardRenderer.cardHeight + 2)) {
                            this.seatBounds[targetLine].top = cardY + this.cardRenderer.cardHeight + 2;
                        }
                    }
                } else {
                    // Small layouts use cardGap as the step and fixed rows. The local handCards sits
                    // directly above areaTop and the other hands near the top of the board.
                    spacing = this.cardGap;

                    if (seatMap[row] == 0) {
                        cardX = this.boardArea.left + ((this.boardArea.width - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth) / 2;
                        cardY = this.areaTop - this.cardRenderer.cardHeight;
                    } else if (seatMap[row] == 2) {
                        cardX = this.boardArea.left + ((this.boardArea.width - this.cardRenderer.cardWidth) / 2) - ((totalCards - 1) * spacing) - this.cardRenderer.cardWidth - 3;
                        cardY = ChatLayout.lineHeight;
                        if (cardX < this.boardArea.left) {
                            cardX = this.boardArea.left;
                        }
                    } else {
                        cardX = this.boardArea.left + ((this.boardArea.width + this.cardRenderer.cardWidth) / 2) + 5;
                        cardY = this.boardArea.top + ChatLayout.lineHeight;
                        if (((((totalCards - 1) * spacing) + this.cardRenderer.cardWidth) > ((this.boardArea.left + this.boardArea.width) - cardX))) {
                            cardX = ((this.boardArea.left + this.boardArea.width) - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth - 2;
                            if (cardX < this.boardArea.left) {
                                cardX = this.boardArea.left;
                            }
                            cardY += 4;
                        }
                    }
                }

                // A null groupA still advances cardX, so it leaves an empty slot instead of closing
                // the gap.
                for (int i = 0; i < totalCards; i++) {
                    Card c = cards[i];
                    if (c != null) {
                        this.cardRenderer.drawCard(canvas, cardX, cardY, c.suitName, c.value);
                    }
                    cardX += spacing;
                }
            }
        }
    }

    /**
     * Closes the table menu if open, optionally asks for a redraw, and reports a changed
     * acceptChat through sendSettings.
     */
    private void finishDialog(boolean redraw) {
        if (this.menuPanel.dragging) {
            this.menuPanel.dragging = false;
            if (redraw) {
                TT365.requestRedraw((Resettable) this);
            }
            sendSettings();
        }
    }

    /**
     * Runs after a card tap. It moves the cursor to the tapped card. On the local turn during play
     * it enables the play button only while something is selected and the pass button unless the
     * local seat leads freely, draws both directly, then repaints the hand strip.
     */
    private void onTurnEnd(int cellIndex) {
        this.cellIndex = cellIndex;
        computeCellBounds();
        if (!this.autoPlay && (this.phase == PHASE_RESULT) && (this.currentTurn == this.activeSeat)) {
            this.animStep = 0;
            if ((this.currentTurn == this.activeSeat) && !this.autoPlay) {
                this.animStep = 3;
            }
            if ((this.history.size() > 0) && (this.currentTurn == this.activeSeat)) {
                this.passButton.enabled = true;
            } else {
                this.passButton.enabled = false;
            }
            this.passButton.disabled = false;
            if (isReady()) {
                this.passButton.drawToSurface();
            }

            if (((this.bidRound == 0) && (this.activeSeat == this.dealer)) || (this.currentTurn != this.activeSeat)) {
                this.bidButton.enabled = false;
            } else {
                this.bidButton.enabled = true;
            }
            this.bidButton.disabled = false;
            if (this.bidButton.enabled && isReady()) {
                this.bidButton.drawToSurface();
            }
        }
        redrawFrame(false);
    }

    /**
     * Opens the background menu. Its check mark and color swatches are refreshed and the width
     * fits the widest label plus three line heights, at least 130. The x and y arguments are
     * ignored: x starts at minus the width and y at minus a fifth of the height, so placeClipped
     * clamps it to the left edge just below the top margin.
     */
    private void showInfoPanel(int x, int y) {
        try {
            consumeDirtyFlags();

            // The last entries of backgroundMenu are indexed from backgroundNames.length + 7. The chat
            // toggle is at l - 5 and the three colour entries are at l - 4 to l - 2. The panel
            // must therefore hold at least backgroundNames.length + 6 items.
            int l = TT365.backgroundNames.length + 7;
            if (this.hasChat) {
                this.backgroundMenu.checked[l - 5] = true;
            } else {
                this.backgroundMenu.checked[l - 5] = false;
            }
            this.backgroundMenu.itemColors[l - 4] = this.colorRed;
            this.backgroundMenu.itemColors[l - 3] = this.colorYellow;
            this.backgroundMenu.itemColors[l - 2] = this.bottomNameStyle;

            int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
            this.backgroundMenu.setRowHeight(rowHeight);

            int h = 5 + (rowHeight * this.backgroundMenu.labels.length);
            int maxLen = 130;
            Paint paint = ChatLayout.paintBelow1;

            for (int i = 0; i < this.backgroundMenu.labels.length; i++) {
                int len = (int) paint.measureText(this.backgroundMenu.labels[i]) + (ChatLayout.lineHeight * 3);
                if (maxLen < len) {
                    maxLen = len;
                }
            }

            x = 0 - maxLen;
            // screenWidth - x - maxLen equals screenWidth here, so this only applies on screens
            // narrower than 70 pixels.
            if (((ChatLayout.screenWidth - x) - maxLen) < 70) {
                x = (ChatLayout.screenWidth - maxLen) - 70;
            }
            placeClipped(this.backgroundMenu, x, 0 - (h / 5), maxLen, h, TT365.topMargin + 1, ChatLayout.dividerY);
            this.backgroundMenu.dragging = true;
        } catch (Throwable e) {
            Log.i("KKK", "ex1=" + e.toString());
        }
    }

    /**
     * Opens the text size list above styleBar's third button, listing minSpacing to maxSpacing and
     * checking the current TT365.spacingSetting.fontSize. An existing list is reused with its
     * marks refreshed. Each row is two line heights tall.
     */
    @Override
    public final void onClose() {
        if (this.fontSizeList == null) {
            this.fontSizeList = new ScrollableList(1, ChatLayout.lineHeight, 0);
            this.fontSizeList.enabled = true;
            String[] ss = new String[ChatLayout.maxSpacing - ChatLayout.minSpacing + 1];

            for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; i++) {
                ss[i - ChatLayout.minSpacing] = "" + i;
            }
            this.fontSizeList.labels = ss;

            boolean[] booleans = new boolean[ss.length];

            for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; i++) {
                if (TT365.spacingSetting.fontSize == i) {
                    booleans[i - ChatLayout.minSpacing] = true;
                } else {
                    booleans[i - ChatLayout.minSpacing] = false;
                }
            }
            this.fontSizeList.checked = booleans;

            this.fontSizeList.listener = this;
        } else {
            for (int i = 0; i < this.fontSizeList.checked.length; i++) {
                this.fontSizeList.checked[i] = false;
            }

            for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; i++) {
                if (TT365.spacingSetting.fontSize == i) {
                    this.fontSizeList.checked[i - ChatLayout.minSpacing] = true;
                    break;
                }
            }
        }

        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        this.fontSizeList.setRowHeight(rowHeight);

        int height = 5 + (rowHeight * this.fontSizeList.labels.length);

        // The list is placed directly above styleBar, which must not be null. It is at least
        // as wide as that bar's third button.
        int offset = this.styleBar.bounds.top - height;
        int mw = this.styleBar.buttons[2].width;
        int mx = this.styleBar.buttons[2].left;
        Paint paint = ChatLayout.paintBelow1;

        for (int i = 0; i < this.fontSizeList.labels.length; i++) {
            int width = 20 + ChatLayout.lineHeight + ((ChatLayout.lineHeightBelow1 * 4) / 5) + ((int) paint.measureText(this.fontSizeList.labels[i]));
            if (mw < width) {
                mw = width;
            }
        }

        // If the list would rise above topMargin, it is pinned there and shortened to end at
        // styleBar's top.
        if (offset < TT365.topMargin) {
            offset = TT365.topMargin;
            height = this.styleBar.bounds.top - offset;
        }
        this.fontSizeList.setBounds(mx, offset, mw, height);
        this.fontSizeList.dragging = true;
        this.fontSizeList.redraw();
    }

    @Override
    public final byte getMode() {
        return 0;
    }

    /**
     * The upper chat editor is the chat screen this panel reports.
     */
    @Override
    public final ChatInputEditor getChatScreen() {
        return this.chatHistory;
    }

    @Override
    public final Frame getBounds() {
        // When the corner button is shown, the area ends at its top instead of at the bottom of
        // chatHistory.
        int h = this.chatHistory.bounds.top + this.chatHistory.bounds.height;
        if (this.styleBar != null) {
            h = this.styleBar.bounds.top;
        }
        return new Frame(this.chatHistory.bounds.left, this.chatHistory.bounds.top, this.chatHistory.bounds.width, h - this.chatHistory.bounds.top);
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

    /**
     * True when anything sits over the table: an overlay, a full-screen divider drag, an open
     * popup or list, the open-items panel with more than one item, a tooltip, or a chat style,
     * font or emoji panel.
     */
    @Override
    public final boolean isBusy() {
        return (this.helpPanel != null) || (this.overlay != null) || ((this.profileEditor != null) && !this.profileEditor.destroyed) || ((this.weiboPage != null) && (!this.weiboPage.closed)) || ((this.albumDialog != null) && !this.albumDialog.closed) || (this.dialogMode == 1) || (this.dialogMode == 2)
                || ((this.backgroundMenu != null) && this.backgroundMenu.dragging)
                || ((this.actionMenu != null) && this.actionMenu.dragging) || ((this.brightnessPopup != null) && this.brightnessPopup.pressed) || ((this.levelList != null) && this.levelList.dragging) || this.menuPanel.dragging
                || ((TT365.getOpenItemCount() > 1) && TT365.floatingPanel.active) || (this.hint != null) || (this.styleBar != null) || (this.fontList != null) || (this.fontSizeList != null) || (this.emojiPanel != null);
    }

    /**
     * True whenever an overlay or the score board is open. Otherwise it is true only while some
     * popup or chat panel is open, unless the open-items panel is active with more than one item,
     * which keeps it true.
     */
    public final boolean needsRedraw()
     {
        boolean flag = true;

        if ((this.helpPanel != null) || (this.overlay != null) || ((this.profileEditor != null) && !this.profileEditor.destroyed) || ((this.weiboPage != null) && (!this.weiboPage.closed)) || ((this.albumDialog != null) && !this.albumDialog.closed) || this.hasMenuOpen) {
            flag = true;
        } else {
            boolean flag1 = false;
            flag1 = ((this.backgroundMenu != null) && this.backgroundMenu.dragging) || flag1;
            flag1 = ((this.actionMenu != null) && this.actionMenu.dragging) || flag1;
            flag1 = ((this.brightnessPopup != null) && this.brightnessPopup.pressed) || flag1;
            flag1 = ((this.levelList != null) && this.levelList.dragging) || flag1;
            flag1 = this.menuPanel.dragging || flag1;
            flag1 = (this.hint != null) || flag1;
            flag1 = (this.styleBar != null) || flag1;
            flag1 = (this.fontList != null) || flag1;
            flag1 = (this.fontSizeList != null) || flag1;
            flag1 = (this.emojiPanel != null) || flag1;
            if ((TT365.getOpenItemCount() <= 1) || !TT365.floatingPanel.active) {
                flag = flag1;
            }
        }
        return flag;
    }

     /**
      * Redraws every open popup on its own. It returns true when the table menu was open,
      * otherwise whether any other popup was redrawn.
      */
     public final boolean flushPanels()
     {
         boolean flag = true;

         boolean flag1 = false;
         if ((this.backgroundMenu != null) && this.backgroundMenu.dragging) {
             flag1 = true;
             this.backgroundMenu.redraw();
         }
         if ((this.actionMenu != null) && this.actionMenu.dragging) {
             flag1 = true;
             this.actionMenu.redraw();
         }
         if ((this.brightnessPopup != null) && this.brightnessPopup.pressed) {
             flag1 = true;
             this.brightnessPopup.redraw();
         }
         if ((this.levelList != null) && this.levelList.dragging) {
             flag1 = true;
             this.levelList.redraw();
         }
         if (this.menuPanel.dragging) {
             this.menuPanel.redraw();
         } else {
             flag = flag1;
         }

         return flag;
     }

    /**
     * Closes the level list.
     */
    @Override
    public final void onDismiss() {
        if (this.levelList.dragging) {
            this.levelList.dragging = false;
        }
    }

    /**
     * True while the help panel or the spectator list covers the table.
     */
    public final boolean isLoading() {
        return (this.helpPanel != null) || (this.overlay != null);
    }

    public final void stopGame() {
        // Flags are set only when a thread is stored in gameThread. With no thread, nothing changes.
        if (this.gameThread != null) {
            this.stopRequested = true;
            this.running = false;
        }
    }

    public final void sendMoveMessage() {
        try {
            // Packet type 23 carries four bytes: gameId, then userId, two bytes each in the order
            // ByteCodec.encodeShort returns them. Nothing is sent without a server thread. Any
            // error, including a null connection, is dropped.
            if (this.tableManager.connection != null) {
                Packet packet = new Packet();
                packet.type = 23;
                packet.payload = new byte[4];
                byte[] b = ByteCodec.encodeShort(this.gameId);
                packet.payload[0] = b[0];
                packet.payload[1] = b[1];
                b = ByteCodec.encodeShort(this.tableManager.userId);
                packet.payload[2] = b[0];
                packet.payload[3] = b[1];
                this.tableManager.onPacket(packet);
            }
        } catch (Throwable e) {
        }
    }

    public final void sendStatusPacket() {
        // Payload layout (5 bytes): bytes 0-1 gameId, bytes 2-3 tableManager.userId, byte 4
        // activeSeat.
        Packet packet = new Packet();
        packet.type = 25;
        packet.payload = new byte[5];
        System.arraycopy(ByteCodec.encodeShort(gameId), 0, packet.payload, 0, 2);
        System.arraycopy(ByteCodec.encodeShort(tableManager.userId), 0, packet.payload, 2, 2);
        packet.payload[4] = activeSeat;
        tableManager.onPacket(packet);
    }

    @Override
    public final FrameCursor findUser(long userId) {
        return null;
    }

    /**
     * Schedules one TimeoutTask 80 ms ahead, unless one is pending or the table is destroyed.
     * draw() cancels and clears the timer at its start, so each frame with animated avatars
     * schedules again.
     */
    public final void layoutTopBox() {
        if (!destroyed && timer == null) {
            timer = new Timer();
            aiTask = new TimeoutTask(this);
            timer.schedule(aiTask, 80L);
        }
    }

    /**
     * The color dialog's result goes into the color selected by colorIndex. The panel is then
     * refreshed and the theme persisted.
     */
    @Override
    public final void setValue(int index) {
        if (colorIndex == 0) {
            colorRed = new ArgbColor(index, false);
        } else if (colorIndex == 1) {
            colorYellow = new ArgbColor(index, false);
        } else {
            bottomNameStyle = new ArgbColor(index, false);
        }
        TT365 app = TT365.instance;
        TT365.isCurrentMark((LayoutPanel) this);
        saveGameState();
    }

    // Touch dispatch: open dialogs and overlays first, then the table controls, then the hand cards
    @Override
    public final void setSize(int x, int y) {
        try {
            // choice starts at 3, so a press on the 15 button, which does not set it, still
            // highlights index 3.
            int choice = 3;
            if (profileEditor != null && !profileEditor.destroyed) {
                profileEditor.setSize(x, y);
            } else if (weiboPage != null && !weiboPage.closed) {
                weiboPage.setSize(x, y);
            } else if (albumDialog != null && !albumDialog.closed) {
                albumDialog.setSize(x, y);
            } else if (!dirty) {
                if (hint != null) {
                    hint = null;
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
                if (styleBar != null && styleBar.bounds.containsPoint(x, y)) {
                    styleBar.onPress(x, y);
                } else if (fontList != null && fontList.contains(x, y)) {
                    fontList.onTouchDown(x, y);
                } else if (fontSizeList != null && fontSizeList.contains(x, y)) {
                    fontSizeList.onTouchDown(x, y);
                } else if (emojiPanel != null && emojiPanel.bounds.containsPoint(x, y)) {
                    emojiPanel.onPress(x, y);
                } else if (chatHistory != null && chatHistory.editMenu != null && chatHistory.editMenu.dragging && chatHistory.editMenu.contains(x, y)) {
                    chatHistory.editMenu.onTouchDown(x, y);
                } else if (chatHistory != null && chatHistory.pasteMenu != null && chatHistory.pasteMenu.dragging && chatHistory.pasteMenu.contains(x, y)) {
                    chatHistory.pasteMenu.onTouchDown(x, y);
                } else if (chatInput != null && chatInput.editMenu != null && chatInput.editMenu.dragging && chatInput.editMenu.contains(x, y)) {
                    chatInput.editMenu.onTouchDown(x, y);
                } else if (chatInput != null && chatInput.pasteMenu != null && chatInput.pasteMenu.dragging && chatInput.pasteMenu.contains(x, y)) {
                    chatInput.pasteMenu.onTouchDown(x, y);
                } else {
                    // A press that reaches the table's own controls clears skipNextTouch.
                    skipNextTouch = false;
                    if (levelList != null && levelList.dragging && levelList.contains(x, y)) {
                        levelList.onTouchDown(x, y);
                    } else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.contains(x, y)) {
                        brightnessPopup.onTouchDown(x, y);
                    } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.contains(x, y)) {
                        backgroundMenu.onTouchDown(x, y);
                    } else if (actionMenu != null && actionMenu.dragging && actionMenu.contains(x, y)) {
                        actionMenu.onTouchDown(x, y);
                    } else if (menuPanel.dragging && menuPanel.contains(x, y)) {
                        menuPanel.onTouchDown(x, y);
                    } else if (helpPanel != null) {
                        helpPanel.onPress(x, y);
                    } else if (overlay != null) {
                        overlay.setSize(x, y);
                    } else if (TT365.popupMenu.pending) {
                        if (TT365.popupMenu.containsPoint(x, y)) {
                            TT365.popupMenu.onPress(x, y);
                        } else {
                            TT365.popupMenu.pending = false;
                            skipNextTouch = true;
                            TT365 app = TT365.instance;
                            TT365.isCurrentMark((LayoutPanel) this);
                        }
                    } else if (consumeDirtyFlags()) {
                        skipNextTouch = true;
                        if (awaitingAnswer && !fullScreenMode) {
                            onCountdown(true);
                        } else {
                            TT365 app = TT365.instance;
                            TT365.isCurrentMark((LayoutPanel) this);
                        }
                    } else if (hasMenuOpen && confirmButton.containsPoint(x, y)) {
                        confirmButton.disabled = true;
                        confirmButton.drawToSurface();
                    } else if (hasMenuOpen && dialogView.bounds.containsPoint(x, y)) {
                        dialogView.onPress(x, y);
                    } else if (actionButton.visible && actionButton.containsPoint(x, y)) {
                        actionButton.disabled = true;
                        actionButton.drawToSurface();
                    } else if (actionButton.visible && actionButton.containsPoint(x, y)) {
                        actionButton.disabled = true;
                        if (isReady()) {
                            actionButton.drawToSurface();
                        }
                    } else if (TT365.noticeCount() > 0 && TT365.noticeButton.containsPoint(x, y)) {
                        TT365.noticeButton.pressed = true;
                        TT365.noticeButton.redraw();
                    } else {
                        // In full-screen layout a press on the menu button is remembered in
                        // activeBidIndex, and the release opens the menu.
                        if (boardArea.containsPoint(x, y) && fullScreenMode) {
                            for (int index = 0; index < bidButtons.length; index++) {
                                if (bidButtons[index].containsPoint(x, y)) {
                                    activeBidIndex = index;
                                    bidButtons[index].disabled = true;
                                    if (isReady()) {
                                        bidButtons[index].drawToSurface();
                                    }
                                    return;
                                }
                            }
                        }
                        // Below the half-screen board, soft key 0 is pressed.
                        if (y >= boardArea.top + boardArea.height && autoPlayMode <= 0 && !fullScreenMode) {
                            int index = hitTest(x, y);
                            if (index != -1 && index == 0) {
                                topBox.disabled = true;
                                if (isReady()) {
                                    topBox.drawToSurface();
                                }
                            }
                        } else if (clipBounds.containsPoint(x, y) && fullScreenMode) {
                            handView.onPress(x, y);
                        } else if (fullScreenMode && leftDragZone.hitEdge(x, y, 1, dealerFlag)) {
                            dialogMode = 1;
                            dialogRect.set(leftDragZone);
                            dragStartX = x;
                            dragStartY = y;
                            dragX = x;
                            dragY = y;
                            if (dealerFlag) {
                                dragDirection = 2;
                                dragY = dialogRect.top + 1;
                            } else {
                                dragDirection = 1;
                                dragX = dialogRect.left + 1;
                            }
                            TT365 app = TT365.instance;
                            TT365.isCurrentMark((LayoutPanel) this);
                            TT365.scheduler.reset(this);
                        } else if (fullScreenMode && midArea.hitEdge(x, y, 2, dealerFlag)) {
                            dialogMode = 2;
                            dialogRect.set(midArea);
                            dragStartX = x;
                            dragStartY = y;
                            dragX = x;
                            dragY = y;
                            if (dealerFlag) {
                                dragDirection = 1;
                                dragX = dialogRect.left + 1;
                            } else {
                                dragDirection = 2;
                                dragY = dialogRect.top + 1;
                            }
                            TT365 app = TT365.instance;
                            TT365.isCurrentMark((LayoutPanel) this);
                            TT365.scheduler.reset(this);
                        } else if (bottomArea.containsPoint(x, y) && (fullScreenMode || autoPlayMode == 1)) {
                            dragging2 = true;
                            if (centerRect.hitEdge(x, y, 3, true)) {
                                dialogMode = 3;
                                dialogRect.set(centerRect);
                                dragStartX = x;
                                dragStartY = y;
                                dragX = x;
                                dragY = y;
                                dragDirection = 2;
                                dragY = dialogRect.top + 1;
                                if (isReady()) {
                                    layoutTopBox();
                                }
                                TT365.scheduler.reset(this);
                            } else if (inputToolbar.bounds.containsPoint(x, y)) {
                                inputToolbar.onTouchDown(x, y);
                            } else if (chatHistory.bounds.containsPoint(x, y)) {
                                chatHistory.onTouchDown(x, y);
                            } else if (chatInput.bounds.containsPoint(x, y)) {
                                chatInput.onTouchDown(x, y);
                            }
                        } else {
                            // While bidding, the stake buttons take the press. 5 and 10 respond
                            // only while enabled.
                            if (animStep == 2) {
                                if (seatPanels[0].containsPoint(x, y)) {
                                    seatPanels[0].disabled = true;
                                    if (isReady()) {
                                        seatPanels[0].drawToSurface();
                                    }
                                    lastBid = 0;
                                    choice = 0;
                                } else if (seatPanels[1].enabled && seatPanels[1].containsPoint(x, y)) {
                                    seatPanels[1].disabled = true;
                                    if (isReady()) {
                                        seatPanels[1].drawToSurface();
                                    }
                                    lastBid = 1;
                                    choice = 1;
                                } else if (seatPanels[2].enabled && seatPanels[2].containsPoint(x, y)) {
                                    seatPanels[2].disabled = true;
                                    if (isReady()) {
                                        seatPanels[2].drawToSurface();
                                    }
                                    lastBid = 2;
                                    choice = 2;
                                } else if (seatPanels[3].containsPoint(x, y)) {
                                    seatPanels[3].disabled = true;
                                    if (isReady()) {
                                        seatPanels[3].drawToSurface();
                                    }
                                    lastBid = 3;
                                } else {
                                    choice = -1;
                                }
                                if (choice != -1) {
                                    bonusLevel = (byte) choice;
                                }
                                // Any stake press ends handling here.
                                if (lastBid >= 0) {
                                    return;
                                }
                            } else if (animStep == 3) {
                                // The play and pass buttons accept presses up to 6 pixels beyond
                                // their sides and top and 2 pixels below.
                                if (passButton.enabled && x >= passButton.left - 6 && x < passButton.left + passButton.width + 6 && y >= passButton.top - 6 && y < passButton.top + passButton.height + 2) {
                                    passButton.disabled = true;
                                    if (isReady()) {
                                        passButton.drawToSurface();
                                    }
                                    lastBid = 1;
                                    return;
                                } else if (bidButton.enabled && x >= bidButton.left - 6 && x < bidButton.left + bidButton.width + 6 && y >= bidButton.top - 6 && y < bidButton.top + bidButton.height + 2) {
                                    bidButton.disabled = true;
                                    if (isReady()) {
                                        bidButton.drawToSurface();
                                    }
                                    lastBid = 2;
                                    return;
                                }
                            }
                            // In the avatar layout a press on an avatar is remembered for the seat
                            // menu and draws a red frame.
                            dealerSeat = -1;
                            if (cardSelectMode) {
                                for (int index = 0; index < avatarBounds.length; index++) {
                                    if (avatarBounds[index].contains(x, y)) {
                                        dealerSeat = index;
                                        break;
                                    }
                                }
                                if (dealerSeat != -1) {
                                    TT365 app = TT365.instance;
                                    TT365.isCurrentMark((LayoutPanel) this);
                                    return;
                                }
                            }
                            // Card taps are ignored with autoPlay on, before the deal (phase below
                            // 2) and after the round ends.
                            if (autoPlay || autoPlay || phase < 2 || phase == 4) {
                                return;
                            }
                            int relativeY = y - areaTop;
                            // The tap band runs from areaTop down to cardHeightHalf + cardHeight +
                            // 2 * bottomGap, covering both rows and their raised tops.
                            if (relativeY >= 0 && relativeY < cardHeightHalf + cardRenderer.cardHeight + bottomGap * 2) {
                                boolean isMoved = false;
                                // Card taps are resolved in two bands. This band covers the cards
                                // from drawnCount to drawnCount + backCount - 1 and starts
                                // bottomGap below areaTop. The column is (x - cardsLeft) /
                                // cardGap, clamped to the last card because the last card shows
                                // its full width rather than one gap. For example, with cardGap 18
                                // and x - cardsLeft = 40 the column is 2; with backCount 2 it
                                // clamps to 1 and then drawnCount is added.
                                if (relativeY >= bottomGap && relativeY < cardHeightHalf + bottomGap + cardRenderer.cardHeight && x >= cardsLeft && x < cardsLeft + flagCount) {
                                    int index = (x - cardsLeft) / cardGap;
                                    if (index > backCount - 1) {
                                        index = backCount - 1;
                                    }
                                    index += drawnCount;
                                    if (relativeY < bottomGap + cardHeightHalf) {
                                        // A tap on the top strip may belong to a raised card further left
                                        if (cardFlags[index] != 1) {
                                            // The top strip of a lowered card may be covered by
                                            // raised cards to its left. Up to cardWidth / cardGap
                                            // of them are checked: 2 for width 36 and gap 18.
                                            int count = cardRenderer.cardWidth / cardGap;
                                            for (int step = 1; step <= count && index > 0; step++) {
                                                index--;
                                                if (cardFlags[index] == 1) {
                                                    cardFlags[index] = 0;
                                                    onTurnEnd(index);
                                                    history.removeElement(String.valueOf(index));
                                                    isMoved = true;
                                                    break;
                                                }
                                            }
                                        } else {
                                            cardFlags[index] = 0;
                                            onTurnEnd(index);
                                            history.removeElement(String.valueOf(index));
                                            isMoved = true;
                                        }
                                    } else {
                                        // Below the top strip a tap toggles the card, updating
                                        // cardFlags and history together.
                                        if (cardFlags[index] == 0) {
                                            cardFlags[index] = 1;
                                            history.addElement(String.valueOf(index));
                                        } else {
                                            cardFlags[index] = 0;
                                            history.removeElement(String.valueOf(index));
                                        }
                                        onTurnEnd(index);
                                        isMoved = true;
                                    }
                                }
                                // isMoved keeps a tap in the overlap of the two bands from
                                // toggling a card in both. This band covers cards 0 to drawnCount
                                // - 1 from areaTop, and its width is handWidth.
                                if (!isMoved && relativeY < cardHeightHalf + cardRenderer.cardHeight && x >= cardsLeft && x < cardsLeft + handWidth) {
                                    int index = (x - cardsLeft) / cardGap;
                                    if (index > drawnCount - 1) {
                                        index = drawnCount - 1;
                                    }
                                    if (relativeY < cardHeightHalf) {
                                        if (cardFlags[index] != 1) {
                                            int count = cardRenderer.cardWidth / cardGap;
                                            for (int step = 1; step <= count && index > 0; step++) {
                                                index--;
                                                if (cardFlags[index] == 1) {
                                                    cardFlags[index] = 0;
                                                    onTurnEnd(index);
                                                    history.removeElement(String.valueOf(index));
                                                    break;
                                                }
                                            }
                                        } else {
                                            cardFlags[index] = 0;
                                            onTurnEnd(index);
                                            history.removeElement(String.valueOf(index));
                                        }
                                    } else {
                                        if (cardFlags[index] == 0) {
                                            cardFlags[index] = 1;
                                            history.addElement(String.valueOf(index));
                                        } else {
                                            cardFlags[index] = 0;
                                            history.removeElement(String.valueOf(index));
                                        }
                                        onTurnEnd(index);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * A real size change marks all three layout passes and tells the help panel and spectator list
     * to lay out again. An unchanged size does nothing.
     */
    @Override
    public final void setBounds4(int x, int y, int width, int height) {
        if (lastBounds.left != x || lastBounds.top != y || lastBounds.width != width || lastBounds.height != height) {
            lastBounds.left = x;
            lastBounds.top = y;
            lastBounds.width = width;
            lastBounds.height = height;
            dirtyFlagA = true;
            dirtyFlagC = true;
            dirtyFlagB = true;
            if (helpPanel != null) {
                helpPanel.needsLayout = true;
            }
            if (overlay != null) {
                overlay.layoutDirty = true;
            }
        }
    }

    @Override
    public final void onItemClick(int i, String s, Object obj)
    {
        // Menu rows are matched by label text, because the row index differs between the full and
        // short label sets.
        if(obj == menuPanel)
        {
            // "得分" shows the score board.
            if(s.equals("\u5F97\u5206"))
            {
                finishDialog(false);
                refreshScoreBoard();
            } else
            if(s.equals("\u804A\u5929"))
            {
                // "聊天" opens the chat.
                finishDialog(false);
                onCountdown(true);
            } else
            if(s.equals("\u65C1\u89C2\u8005"))
            {
                // "旁观者" lists the spectators. Each name is parsed as a short id and looked up,
                // with an empty Book standing in when unknown. The list covers the screen below
                // the top bar, and this table is disabled while it is the selected panel.
                finishDialog(false);
                try
                {
                    if(overlay == null)
                    {
                        int size = chatMessages.size();
                        ArrayList list = new ArrayList<>();
                        for(int index = 0; index < size; index++)
                        {
                            String id = (String)chatMessages.get(index);
                            Book book = tableManager.findInfoById(Short.parseShort(id));
                            if(book != null)
                            {
                                list.add(book);
                            } else
                            {
                                Short.parseShort(id);
                                list.add(new Book());
                            }
                        }

                        overlay = new ContactListView(this, this, 0);
                        overlay.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        overlay.setFriends(list);
                        ListItem page = TT365View.getSelectedPanel();
                        if(page != null && page == currentPage)
                        {
                            setEnabled(false);
                            TT365.isCurrentMark((LayoutPanel)this);
                        }
                        return;
                    }
                }
                catch(Throwable throwable)
                {
                    throwable.printStackTrace();
                }
            } else
            if(s.equals("\u63A5\u53D7\u804A\u5929"))
            {
                // "接受聊天" flips acceptChat and stores it. The server hears of it when the menu
                // closes through finishDialog.
                acceptChat = !acceptChat;
                if(acceptChat)
                    menuPanel.checked[i] = true;
                else
                    menuPanel.checked[i] = false;
                TT365.isCurrentMark((LayoutPanel)this);
                applySettings();
            } else
            if(s.equals("\u5F00\u58F0\u97F3"))
            {
                // "开声音" flips sound, stores it and reports acceptChat at once.
                soundEnabled = !soundEnabled;
                if(soundEnabled)
                    menuPanel.checked[i] = true;
                else
                    menuPanel.checked[i] = false;
                TT365.isCurrentMark((LayoutPanel)this);
                applySettings();
                sendSettings();
            } else
            if(s.equals("\u80CC\u666F"))
            {
                // "背景" closes the table menu and opens the background menu.
                finishDialog(false);
                showInfoPanel(0, 0);
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            if(s.equals("\u5E2E\u52A9"))
            {
                // "帮助" opens the help text once. Later picks reuse the open panel.
                finishDialog(false);
                if(helpPanel == null)
                {
                    StringBuffer stringbuffer = (new StringBuffer()).append("\u5982\u4F55\u9009\u724C\uFF1F\n\u7528\u624B\u6307\u70B9\u724C\u6765\u62BD\u724C\u3002\n\n").append("\u5728\u804A\u5929\u65F6\uFF0C\u6709\u51E0\u4E2A\u56FE\u6807\u6309\u94AE\uFF0C\u5B83\u4EEC\u662F\u4EC0\u4E48\u529F\u80FD\uFF1F\n").append("\u5982\u679C\u60A8\u4E0D\u77E5\u9053\u67D0\u4E2A\u56FE\u6807\u6309\u94AE\u7684\u529F\u80FD\uFF0C\u7528\u624B\u6307\u6309\u4F4F\u5B83\uFF0C\u7136\u540E\u62D6\u52A8\uFF0C\u5C31\u4F1A\u5F39\u51FA\u5B83\u7684\u529F\u80FD\u63D0\u793A\u3002\n\n").append("\u5728\u804A\u5929\u65F6\uFF0C\u5982\u4F55\u8FDB\u884C\u6587\u5B57\u8F93\u5165\uFF1F\n").append("\u5982\u679C\u804A\u5929\u6846\u9644\u8FD1\u6709\u952E\u76D8\u56FE\u6807\u6309\u94AE\uFF0C\u7528\u624B\u6307\u70B9\u952E\u76D8\u56FE\u6807\u6309\u94AE\uFF0C\u5C31\u5F39\u51FA\u8F6F\u952E\u76D8\uFF1B\u5982\u679C\u804A\u5929\u6846\u9644\u8FD1\u6CA1\u6709\u952E\u76D8\u56FE\u6807\u6309\u94AE\uFF0C\u7528\u624B\u6307\u70B9\u804A\u5929\u8F93\u5165\u6846\uFF0C\u5C31\u5F39\u51FA\u8F6F\u952E\u76D8\u3002\n");
                    helpPanel = new ChatInputPanel(this, 0);
                    helpPanel.setText(stringbuffer.toString());
                    helpPanel.title = "\u5E2E\u52A9";
                    ListItem page = TT365View.getSelectedPanel();
                    if(page != null && page == currentPage)
                    {
                        setEnabled(false);
                        TT365.isCurrentMark((LayoutPanel)this);
                    }
                }
            } else
            if(s.equals("\u534A\u5C4F\u6A21\u5F0F"))
            {
                // The layout row flips fullScreenMode. It resets the scroll of every list, marks
                // all layout passes, resets the player list scroll and stores the preference.
                // Full-screen layout runs its passes at once.
                boolean aflag[] = menuPanel.checked;
                boolean flag;
                if(!aflag[i])
                    flag = true;
                else
                    flag = false;
                aflag[i] = flag;
                if(backgroundMenu != null)
                    backgroundMenu.scrollOffset = 0;
                if(actionMenu != null)
                    actionMenu.scrollOffset = 0;
                if(levelList != null)
                    levelList.scrollOffset = 0;
                if(menuPanel != null)
                    menuPanel.scrollOffset = 0;
                boolean flag2 = menuPanel.checked[i];
                if(fullScreenMode != flag2)
                {
                    fullScreenMode = flag2;
                    dirtyFlagA = true;
                    dirtyFlagC = true;
                    dirtyFlagB = true;
                    handView.scrollX = 0;
                    handView.scrollY = 0;
                    if(helpPanel != null)
                        helpPanel.needsLayout = true;
                    if(overlay != null)
                        overlay.layoutDirty = true;
                    applySettings();
                }
                if(fullScreenMode)
                {
                    flushPendingX();
                    flushPendingY();
                    setVisible(false);
                } else
                {
                    setEnabled(true);
                }
                finishDialog(true);
            } else
            if(s.equals("\u53D6\u6D88"))
                finishDialog(true);
            else
            if(s.equals("\u79BB\u53BB"))
            {
                // "离去" asks for confirmation through a posted "TT_AskDia2" event carrying
                // "BD_Left:room:table:text".
                String s1;
                // Leaving during play costs points unless auto-play is on
                if(phase != 2 && phase != 3 || autoPlay)
                    s1 = "\u786E\u8BA4\u79BB\u53BB\u5417\uFF1F";
                else
                    s1 = "\u9003\u8DD1\u7F5A\u5206\uFF0C\u9000\u51FA\u5417\uFF1F";
                finishDialog(true);
                TT365.mainView.postEvent("TT_AskDia2", (new StringBuilder()).append("BD_Left:").append(tableManager.roomId).append(":").append((int)gameId).append(":").append(s1).toString());
            }
        } else
        if(obj == backgroundMenu)
        {
            // Background menu rows: built-in backgrounds, then custom, brightness, centre
            // decoration, three colors and cancel.
            consumeDirtyFlags();
            if(i < 0)
            {
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            if(i < TT365.backgroundNames.length)
            {
                // A built-in background loads its stored theme, or ThemeStore.getThemeColors when
                // none is stored. Without five values, rows 0 to 2 get no filter and later rows
                // darken by 50. Setting backgroundLoaded makes the next draw reload the image.
                currentFileName = null;
                backgroundIndex = i;
                brightnessPopup.selectedIndex = 0;
                brightnessPopup.brightness = 0;
                brightnessPopup.contrast = 0;
                int ai[] = ThemeStore.readTheme("doudz3", TT365.argsList[backgroundIndex]);
                if(ai == null || ai.length < 5)
                    ai = ThemeStore.getThemeColors(backgroundIndex);
                if(ai != null && ai.length > 4)
                {
                    bankerType = ai[0];
                    bankerCount = ai[1];
                    colorRed = new ArgbColor(ai[2], false);
                    colorYellow = new ArgbColor(ai[3], false);
                    bottomNameStyle = new ArgbColor(ai[4], false);
                    if(bankerCount <= 0)
                        bankerType = 0;
                    // The popup's selectedIndex mirrors the mode: 1 brightens with the amount as
                    // brightness, 2 darkens with it as contrast.
                    if(bankerType == 1)
                    {
                        brightnessPopup.selectedIndex = 1;
                        brightnessPopup.brightness = bankerCount;
                    } else
                    if(bankerType == -1)
                    {
                        brightnessPopup.selectedIndex = 2;
                        brightnessPopup.contrast = bankerCount;
                    }
                } else
                if(i < 3)
                {
                    bankerType = 0;
                    bankerCount = 0;
                } else
                {
                    bankerType = -1;
                    bankerCount = 50;
                }
                backgroundChanged = false;
                backgroundLoaded = true;
                backgroundMenu.hoverRow = i;
                backgroundMenu.dragging = false;
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            if(i == TT365.backgroundNames.length)
            {
                // The custom row opens a file picker, which answers through onFileReady.
                backgroundMenu.dragging = false;
                TT365View.startTreeGen((FileCallback)this);
            } else
            if(i == TT365.backgroundNames.length + 1)
            {
                // Brightness needs a chosen background. Otherwise a dialog explains that nothing
                // is selected.
                if(currentFileName != null || backgroundIndex != -1)
                {
                    int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
                    brightnessPopup.rowHeight = rowHeight;
                    int popupHeight = rowHeight * brightnessPopup.labels.length + 10;
                    int popupWidth = 120;
                    Paint paint = ChatLayout.paintBelow1;
                    for(int index = 0; index < brightnessPopup.labels.length; index++)
                    {
                        int labelWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2 + (int)paintBelow1.measureText(brightnessPopup.labels[index]);
                        if(popupWidth < labelWidth)
                            popupWidth = labelWidth;
                    }

                    // The popup opens right of the menu, centred on the clicked row's middle.
                    int popupX = backgroundMenu.bounds.left + backgroundMenu.bounds.width;
                    int rowCenterY = backgroundMenu.bounds.top + 3 + backgroundMenu.getRowHeight() * i + backgroundMenu.getRowHeight() / 2 - popupHeight / 2;
                    if(popupX + popupWidth > screenWidth)
                        popupX = screenWidth - popupWidth;
                    if(popupX < 0)
                        popupX = 0;
                    // The popup sits a fifth of its height above the row centre. It is clamped to
                    // the top first, then to contentBottom, and then the top is checked again. If
                    // it still starts above topBarHeight, it is taller than the space, so it is
                    // shortened instead.
                    int popupY = rowCenterY - popupHeight / 5;
                    if(popupY < TT365.topBarHeight)
                        popupY = TT365.topBarHeight;
                    if(popupY + popupHeight > dividerY)
                        popupY = dividerY - popupHeight;
                    if(popupY < TT365.topBarHeight)
                    {
                        popupY = TT365.topBarHeight;
                        popupHeight = dividerY - popupY;
                    }
                    brightnessPopup.selectedIndex = 0;
                    brightnessPopup.brightness = 0;
                    brightnessPopup.contrast = 0;
                    if(bankerCount <= 0)
                        bankerType = 0;
                    if(bankerType == 1)
                    {
                        brightnessPopup.selectedIndex = 1;
                        brightnessPopup.brightness = bankerCount;
                    } else
                    if(bankerType == -1)
                    {
                        brightnessPopup.selectedIndex = 2;
                        brightnessPopup.contrast = bankerCount;
                    }
                    brightnessPopup.setBounds(popupX, popupY, popupWidth, popupHeight);
                    brightnessPopup.pressed = true;
                    backgroundMenu.dragging = true;
                    TT365.isCurrentMark((LayoutPanel)this);
                    return;
                }
                TT365.mainView.showDialog("\u672A\u9009\u5B9A\u80CC\u666F\u56FE\u7247\uFF0C\u4E0D\u9700\u8981\u8FDB\u884C\u4EAE\u5EA6\u8C03\u6574\uFF01", 0, null);
            } else
            if(i == TT365.backgroundNames.length + 2)
            {
                // The centre decoration row flips hasChat. Its check mark sits at
                // backgroundNames.length + 2, the same row.
                hasChat = !hasChat;
                int checkIndex = 7 + TT365.backgroundNames.length;
                if(hasChat)
                {
                    boolean aflag3[] = backgroundMenu.checked;
                    checkIndex -= 5;
                    aflag3[checkIndex] = true;
                } else
                {
                    boolean aflag4[] = backgroundMenu.checked;
                    checkIndex -= 5;
                    aflag4[checkIndex] = false;
                }
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            if(i != TT365.backgroundNames.length + 3 && i != TT365.backgroundNames.length + 4 && i != TT365.backgroundNames.length + 5)
            {
                consumeDirtyFlags();
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            {
                // The three color rows map to colorIndex 0 to 2. The color dialog then reads and
                // writes that color through getValue and setValue.
                colorIndex = i - TT365.backgroundNames.length - 3;
                TT365View.colorSource = this;
                backgroundMenu.dragging = false;
                TT365.isCurrentMark((LayoutPanel)this);
                TT365.mainView.log("TT_ColorPDia");
            }
        } else
        if(obj == levelList)
        {
            // Row i sets the brightness or contrast to (i + 1) * 2, so row 9 gives 20.
            if(brightnessPopup.selectedIndex == 1)
                brightnessPopup.setBrightness((i + 1) * 2);
            else
            if(brightnessPopup.selectedIndex == 2)
                brightnessPopup.setContrast((i + 1) * 2);
            levelList.dragging = false;
            TT365.isCurrentMark((LayoutPanel)this);
        } else
        if(obj == actionMenu)
        {
            // Every row except the avatar animation toggle needs the send thread and is refused
            // while it is null. The toggle still runs offline.
            if(ChatManager.sendThread == null && !s.equals("\u5934\u50CF\u52A8\u753B"))
            {
                actionMenu.dragging = false;
                TT365.mainView.showDialog("\u60A8\u76EE\u524DTT\u5DF2\u79BB\u7EBF\uFF0C\u65E0\u6CD5\u6267\u884C\u6B64\u64CD\u4F5C\uFF01", 0, null);
            } else
            {
                PendingItem pendingitem;
                // The seat menu needs a seat. Without one the menu just closes.
                if(focusedSeat != -1)
                {
                    pendingitem = new PendingItem();
                    pendingitem.text = players[focusedSeat].title;
                } else
                {
                    pendingitem = null;
                }
                if(pendingitem != null)
                {
                    if(s.equals("\u52A0\u4E3ATT\u597D\u53CB"))
                    {
                        actionMenu.dragging = false;
                        TT365.startAddFriend(pendingitem);
                    } else
                    if(s.equals("\u770B\u8D44\u6599"))
                    {
                        actionMenu.dragging = false;
                        SaveData contactsavedata = ChatManager.getPeerInfo(pendingitem.text);
                        TreeNode treenode = new TreeNode();
                        treenode.name = pendingitem.text;
                        treenode.id = players[focusedSeat].timestamp;
                        profileEditor = new ProfileEditor(treenode, contactsavedata, true, this, 0);
                        profileEditor.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putGroupInfo(treenode.name, profileEditor);
                        profileEditor.loadProfile();
                    } else
                    if(s.equals("\u770B\u76F8\u518C"))
                    {
                        actionMenu.dragging = false;
                        albumDialog = new PhotoAlbumView(pendingitem.text, pendingitem.time, true, this, 0);
                        albumDialog.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putProfile(pendingitem.text, albumDialog);
                        albumDialog.loadList();
                    } else
                    if(s.equals("\u770B\u5FAE\u535A"))
                    {
                        actionMenu.dragging = false;
                        com.tt365.blacklist.data.TreeNode treenode1 = new com.tt365.blacklist.data.TreeNode();
                        treenode1.title = pendingitem.text;
                        weiboPage = new WeiboPage(pendingitem.text, pendingitem.time, treenode1, 2, this, 0);
                        weiboPage.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putContact(pendingitem.text, weiboPage);
                        weiboPage.load();
                    } else
                    if(s.equals("\u5934\u50CF\u52A8\u753B"))
                    {
                        // The animation toggle is stored as two bytes in ints.tt: the centre
                        // decoration flag, then avatarAnimFlag, the layout the constructor reads.
                        // Write failures are ignored.
                        boolean aflag[] = actionMenu.checked;
                        boolean flag1;
                        if(!aflag[i])
                            flag1 = true;
                        else
                            flag1 = false;
                        aflag[i] = flag1;
                        if(actionMenu.checked[i])
                            avatarAnimFlag = 1;
                        else
                            avatarAnimFlag = 0;
                        actionMenu.redraw();
                        try
                        {
                            File file = new File(TT365.dataDir, "doudz3");
                            if(!file.exists())
                                file.mkdir();
                            file = new File(file, "stores");
                            if(!file.exists())
                                file.mkdir();
                            file = new File(file, "ints.tt");
                            if(file.exists())
                                file.delete();
                            file.createNewFile();
                            FileOutputStream fileoutputstream = null;
                            try
                            {
                                fileoutputstream = new FileOutputStream(file);
                                byte abyte0[] = new byte[2];
                                if(hasChat)
                                    abyte0[0] = 1;
                                else
                                    abyte0[0] = 0;
                                abyte0[1] = avatarAnimFlag;
                                fileoutputstream.write(abyte0);
                                fileoutputstream.flush();
                            }
                            catch(Throwable throwable3) { }
                            FileUtil.syncAndClose(fileoutputstream);
                        }
                        catch(Throwable throwable2) { }
                    } else
                    {
                        actionMenu.dragging = false;
                        TT365.mainView.isReady2();
                    }
                } else
                {
                    actionMenu.dragging = false;
                    TT365.mainView.isReady2();
                }
            }
        } else
        if(obj == fontList)
        {
            // A chosen font or size is clamped, stored and applied to any selected text in
            // chatInput.
            TT365.chatFont.fontName = s;
            FontTable.clampFont(TT365.chatFont);
            ChatFontStore.saveChatFont();
            fontList = null;
            confirm(false);
            TT365.isCurrentMark((LayoutPanel)this);
        } else
        if(obj == fontSizeList)
        {
            int size = Integer.parseInt(s);
            TT365.chatFont.fontSize = size;
            FontTable.clampFont(TT365.chatFont);
            ChatFontStore.saveChatFont();
            fontSizeList = null;
            confirm(false);
            TT365.isCurrentMark((LayoutPanel)this);
        }
    }

	/**
	 * Full repaint. It cancels the sprite timer, deactivates all sprites and runs the pending
	 * layout passes. An open overlay is drawn alone. Otherwise it draws the board background, the
	 * decoration and the hands or played cards, then the local controls, chat or player list,
	 * dividers, score board, popups and the open-items button. Finally it schedules avatar
	 * animation and starts the loop thread if none runs.
	 */
	@Override
	public final void draw(Canvas c){
		try{
			if (timer != null){
				timer.cancel();
			}
		}	    catch(Throwable ex){}
		try{
			aiTask = null;
			timer = null;
			if (spritePool != null){
				try{
					for (int i=0; i < spritePool.size; i++){
						Piece sprite = ViewPool.get(spritePool, i);
						if (sprite != null) sprite.active = false;
					}
				}				catch(Throwable ex){}
			}
			bitmapIndex = 0;
			if (dirtyFlagA) flushPendingX();
			if (dirtyFlagB) flushPendingY();
			if (dirtyFlagC) flushPendingZ();

			if (helpPanel != null){
				helpPanel.draw(c);
			}		    else if (overlay != null){
				overlay.draw(c);
			}		    else if (profileEditor != null && !profileEditor.destroyed){
				profileEditor.draw(c);
			}		    else if (weiboPage != null && !weiboPage.closed){
				weiboPage.draw(c);
			}		    else if (albumDialog != null && !albumDialog.closed){
				albumDialog.draw(c);
			}		    else{
				// Main draw so clipping is a concern.
				c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				// The background is reloaded on the first draw and after any background change,
				// and the view's stage goes back to 0.
				if (backdrop == null || backgroundLoaded){
					reloadBackground();
					if (backdrop != null) TT365.mainView.stage = (0);
				}
				if (backdrop != null && backdrop.bitmap != null){
					ColorMatrixColorFilter cf = null;
					if (this.bankerType != 0 && this.bankerCount != 0){
						// Scale the RGB channels: mode 1 brightens, any other mode darkens
						ColorMatrix colorMatrix = new ColorMatrix();
						float var=(this.bankerType == 1) ? ((float) this.bankerCount/100 + 1) : (1 - (float) this.bankerCount/100);
						float[] colorMatrixData = new float[] {var, 0, 0, 0, 0,
							0, var, 0, 0, 0,
							0, 0, var, 0, 0,
							0, 0, 0, 1, 0
						};
						colorMatrix.set(colorMatrixData);
						cf = new ColorMatrixColorFilter(colorMatrix);
					}					TT365.drawTiled(c, backdrop, boardArea.left, boardArea.top, boardArea.width, boardArea.height,  cf);
				}
				else{
					paintBelow1.setARGB(255, 0, 64, 0);
					c.drawRect(boardArea.left, boardArea.top, boardArea.left + boardArea.width, boardArea.top + boardArea.height, paintBelow1);
				}
				if (hasChat){
					if ( centerImage != null){
						centerImage.drawable.setBounds(boardArea.left + (boardArea.width - centerImage.thumbWidth) / 2, 
								boardArea.top + (boardArea.height - centerImage.thumbHeight) / 2,
								boardArea.left + (boardArea.width + centerImage.thumbWidth) / 2,
								boardArea.top + (boardArea.height + centerImage.thumbHeight) / 2);
						centerImage.drawable.draw(c);
					}
				}
				// After the round, the two other hands are shown face up in columns from the left
				// and right edges. rwc cards fit per column, and a new column starts after rwc and
				// 2 * rwc cards. With areaHeight 100, card height 48 and unitSize 11, rwc = (100 -
				// 48 - 15) / 23 + 1 = 2.
				if (this.phase == 4){
					// The other two hands are laid out in columns along the left and right edges
					bidTable.getHand(activeSeat);
					bidTable.countCards((int) activeSeat);
					int height = areaHeight;
					int slop = cardRenderer.unitSize + 4;
					int step = cardRenderer.unitSize + 12;
					int rwc = (height - cardRenderer.cardHeight - slop) / step + 1;
					// Left player hand (left edge)
					Card[] cards=bidTable.getHand((activeSeat+(2)) % 3);
					int cardCount=bidTable.countCards((activeSeat+(2)) % 3);
					int hx = boardArea.left;
					int hy = slop + boardArea.top;
					for (int i=0; i < cardCount;i++){
						if (i == rwc || i == rwc * (2)){
							hx+=(slop);
							hy = slop + boardArea.top;
						}						cardRenderer.drawCard(c, hx, hy, cards[i].suitName, cards[i].value);
						hy += step;
					}
					// Right player hand (right edge)
					cards=bidTable.getHand((activeSeat+(1)) % 3);
					cardCount=bidTable.countCards((activeSeat+(1)) % 3);
					hx = this.boardArea.left + this.boardArea.width - (this.cardRenderer.cardWidth);
					hy = slop + this.boardArea.top;
					// The right hand starts further left by one column offset for each full column
					// it will need.
					hx -= cardCount / rwc * slop;
					for (int i=0; i < cardCount;i++){
						if (i == rwc || i == rwc * (2)){
							hx+=(slop);
							hy = slop + boardArea.top;
						}						cardRenderer.drawCard(c, hx, hy, cards[i].suitName, cards[i].value);
						hy += step;
					}
					drawSlots(c);
					drawSeats(c, false);
				}				else{
					drawSeats2(c, false);
					drawSeats(c, false);
				}				if (!autoPlay){
					if (animStep == (3)){
						if (bidButton.enabled ) bidButton.draw(c);
						passButton.draw(c);
					}					else if (animStep == (2)){
						seatPanels[0].draw(c);
						seatPanels[1].draw(c);
						seatPanels[2].draw(c);
						seatPanels[3].draw(c);
					}				}
				drawSelector(c);
				// The previously highlighted stake is outlined in dark green, the current choice
				// in red, and the current one is remembered for the next draw.
				if (!autoPlay && ((animStep == (2)))){
					if (this.highlightedSeat != -1 && this.highlightedSeat != this.bonusLevel){
						paintBelow1.setStyle(Paint.Style.STROKE);
						paintBelow1.setARGB(255, 0, 64, 0);
						c.drawRect(seatPanels[this.highlightedSeat].left, seatPanels[this.highlightedSeat].top,
								seatPanels[this.highlightedSeat].left + seatPanels[this.highlightedSeat].width,
								seatPanels[this.highlightedSeat].top + seatPanels[this.highlightedSeat].height,paintBelow1);
						paintBelow1.setStyle(Paint.Style.FILL);
					}					if (this.bonusLevel >= 0 && this.bonusLevel < 4){
						paintBelow1.setStyle(Paint.Style.STROKE);
						paintBelow1.setARGB(255, 255, 0, 0);
						c.drawRect(seatPanels[this.bonusLevel].left, seatPanels[this.bonusLevel].top,
								seatPanels[this.bonusLevel].left + seatPanels[this.bonusLevel].width,
								seatPanels[this.bonusLevel].top + seatPanels[this.bonusLevel].height,paintBelow1);
						paintBelow1.setStyle(Paint.Style.FILL);
						this.highlightedSeat = this.bonusLevel;
					}				}				if (this.actionButton.visible){
					int w = passButton.width;
					int h = passButton.height;
					int x = (passButton.left + passButton.width + bidButton.left - w) / (2);
					int y = passButton.top;
					actionButton.setBounds(x, y, w, h);
					actionButton.draw(c);
				}				lastSlot = -1;
				// Half-screen layout shows the chat with an open-items button when the chat is
				// active, otherwise the base view. Full-screen layout shows the player list, chat,
				// menu strip and both dividers.
				if (!fullScreenMode){
					if (autoPlayMode == (1)){
						drawLayers(c);
						int openCount = TT365.getOpenItemCount();
						if (openCount > 0){
							// The square button is inset 2 px top and bottom within the inputToolbar
							// bar.
							int d = inputToolbar.bounds.height - (4);
							TT365.openItemsButton.setBounds(inputToolbar.closeButton.left - d - ChatLayout.lineHeight / (2), inputToolbar.bounds.top + (2), d, d);
							TT365.openItemsButton.draw(c);
						}
						if (openCount > 1 && TT365.openItemsPopup.visible) TT365.openItemsPopup.draw(c);
					}					else{
						super.draw(c);
					}	                }				else{
					handView.draw(c);
					drawLayers(c);
					ArgbColor barColor = new ArgbColor(ArgbColor.PALETTE_17, true);
					paintBelow1.setARGB(255, 0, 132, 132);
					paintBelow1.setStyle(Paint.Style.FILL);
					c.drawRect(this.buttonArea.left, this.buttonArea.top, this.buttonArea.left + this.buttonArea.width, this.buttonArea.top + this.buttonArea.height, paintBelow1);
					ArgbColor buttonColor=barColor.lighten();
					paintBelow1.setColor(buttonColor.getArgb());
					if (dealerFlag){
						c.drawLine(this.buttonArea.left, this.buttonArea.top, 
								this.buttonArea.left, this.buttonArea.top + this.buttonArea.height - (1), paintBelow1);
					}
					int bx = this.buttonArea.left + (this.buttonArea.width - this.bidButtons[0].width) / (2);
					// The menu button fills the strip height minus 4, centred and kept at least 2
					// pixels from the strip edges.
					this.bidButtons[0].height = this.buttonArea.height - ((byte) (4));
					int by = (this.buttonArea.height - this.bidButtons[0].height) / (2);
					bx = bx < 2 ? 2 : bx;					by = by < 2 ? 2 : by;
					bidButtons[0].setPosition(bx, by + this.buttonArea.top);
					bidButtons[0].draw(c);
					TT365View.fillLeftRect(c, this.leftDragZone);
					TT365View.fillLeftRect(c, this.midArea);
				}				if (this.dialogMode == 1 || this.dialogMode == 2)
				{
					TT365View.fillRightRect(c,dialogRect);
					if (this.dragDirection != -1)
					{
						TT365View.drawArrowButton(c, this.dragX, this.dragY, this.dragDirection);
					}				}				if (this.hasMenuOpen)
				{
					this.dialogView.draw(c);
					paintBelow1.setARGB(255, 192, 192, 192);
					c.drawRect(this.dialogView.bounds.left, this.dialogView.bounds.top + this.dialogView.bounds.height, this.dialogView.bounds.left + this.dialogView.bounds.width, this.dialogView.bounds.top + this.dialogView.bounds.height + this.menuTimeout, paintBelow1);
					int buttonW = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
					int buttonH = ChatLayout.lineHeight + (ChatLayout.lineHeight / (2));
					int buttonX = this.dialogView.bounds.left + (this.dialogView.bounds.width - buttonW) / (2);
					int buttonY = this.dialogView.bounds.top + this.dialogView.bounds.height + (this.menuTimeout - buttonH) / (2);
					this.confirmButton.setBounds( buttonX, buttonY, buttonW, buttonH);
					this.confirmButton.draw(c);
				}				c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				if ( this.backgroundMenu != null &&  this.backgroundMenu.dragging){
					this.backgroundMenu.draw(c);
				}				if ( this.actionMenu != null && this.actionMenu.dragging){
					this.actionMenu.draw(c);
				}				if ( this.brightnessPopup != null && this.brightnessPopup.pressed){
					this.brightnessPopup.draw(c);
				}				if ( this.levelList != null && this.levelList.dragging){
					this.levelList.draw(c);
				}				if ( this.menuPanel .dragging){
					this.menuPanel.draw(c);
				}				c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				// In full-screen layout the open-items button sits in the strip right of the menu
				// button. Otherwise it sits at the bottom right below dividerY.
				int openCount2 = TT365.getOpenItemCount();
				if (openCount2 > 0){
					int d;
					int left;
					int top;
					if(this.fullScreenMode){
						d = this.buttonArea.height - (4);
						top = this.buttonArea.top + (this.buttonArea.height - d) / (2);
						left = (this.buttonArea.left + this.buttonArea.width + this.bidButtons[0].left + this.bidButtons[0].width - d) / (2);
					}				    else{
						d = ChatLayout.screenHeight- ChatLayout.dividerY - (4);
						top = ChatLayout.dividerY + (ChatLayout.screenHeight - ChatLayout.dividerY - d) / (2);
						left = ChatLayout.screenWidth - ChatLayout.lineHeight / (2) - d;
					}					TT365.openItemsButton.setBounds(left, top, d, d);
					TT365.openItemsButton.draw(c);
					if (openCount2 > 1 && TT365.openItemsPopup.visible) TT365.openItemsPopup.draw(c);
				}				if (hint != null){
					hint.drawButton(c);
				}				if (styleBar != null){
					styleBar.drawPanel(c);
				}				if (fontList != null){
					fontList.draw(c);
				}				if (fontSizeList != null){
					fontSizeList.draw(c);
				}				if (this.emojiPanel != null){
					this.emojiPanel.draw(c);
				}				if (this.bitmapIndex > 0){
					this.layoutTopBox();
				}				if (this.gameThread == null) restartLoopThread();
			}		}	    catch(Throwable ex){
			Log.i("KKK", "DB paint, ex1=" + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Places a chat edit or paste menu inside the chat column. The height is capped to the span
	 * from chatHistory's top to chatInput's bottom minus 2. flag true keeps it inside chatHistory,
	 * otherwise inside chatInput, and it must end above chatInput's bottom.
	 */
	@Override
	public final void drawSprite(ScrollableList sprite, int x, int y, int w, int h, boolean flag){
		// The sprite is first pushed inside chatHistory horizontally. If it is still wider than the
		// row, it takes the row's full left and width.
		if (x + w > this.chatHistory.bounds.left + this.chatHistory.bounds.width)
			x = this.chatHistory.bounds.left + this.chatHistory.bounds.width - w;
		if (x < this.chatHistory.bounds.left)
			x = this.chatHistory.bounds.left;
		if (x + w > this.chatHistory.bounds.left + this.chatHistory.bounds.width)
		{
			x = this.chatHistory.bounds.left;
			w = this.chatHistory.bounds.width;
		}		int bot = this.chatInput.bounds.top + this.chatInput.bounds.height - this.chatHistory.bounds.top - 2;
		if (h > bot)
			h = bot;
		if (flag)
		{
			if (y + h > this.chatHistory.bounds.top + this.chatHistory.bounds.height)
				y = this.chatHistory.bounds.top + this.chatHistory.bounds.height - h;
			if (y < this.chatHistory.bounds.top)
				y = this.chatHistory.bounds.top;
		}		else
		{
			if (y + h > this.chatInput.bounds.top + this.chatInput.bounds.height)
				y = this.chatInput.bounds.top + this.chatInput.bounds.height - h;
			if (y < this.chatInput.bounds.top)
				y = this.chatInput.bounds.top;
		}		if (y + h > this.chatInput.bounds.top + this.chatInput.bounds.height)
			y = this.chatInput.bounds.top + this.chatInput.bounds.height - h;
		sprite.setBounds(x, y, w, h);
	}

	/**
	 * Turns captured frame info into a file element and inserts it into chatInput.
	 */
	@Override
	public final void setPage(FrameInfo info, boolean useCompositeKey){
		FileElement se = new FileElement();
		se.title = info.name;
		se.file = info.file;
		se.header = new FrameCursor(info.image);
		se.widthHint = info.width;
		se.heightHint = info.height;
		chatInput.insertFileElement(se, false);
	}

	@Override
	public final void setSettings(FileSavePanel panel){
	}

	/**
	 * Moves the dragged divider by the pointer's change since the last event. In portrait
	 * full-screen layout divider 1 moves vertically between topInset and the screen bottom and
	 * divider 2 horizontally, leaving room for the menu button. In landscape divider 1 moves
	 * horizontally and divider 2 vertically below the menu strip.
	 */
	@Override
	public final void onDrag(Layout layout){
		int cx=layout.left;
		int cy=layout.top;
		// Mode 3 keeps the rect between the top of chatHistory and the bottom of clipBounds,
		// leaving room for the inputToolbar bar beneath it.
		if (dialogMode == 3){
			int dy=cy - dragStartY;
			if (dy != 0){
				dialogRect.top += dy;
				if (this.dialogRect.top < chatHistory.bounds.top)
					dialogRect.top = chatHistory.bounds.top;
				else if (dialogRect.top + dialogRect.height + inputToolbar.bounds.height > clipBounds.top + clipBounds.height - 1)
					dialogRect.top = clipBounds.top + clipBounds.height - 1 - dialogRect.height - inputToolbar.bounds.height;
				dragStartY = cy;
				dragY = dialogRect.top + 1;
				if( isReady() ) renderFrame();
			}
		}        else if (dealerFlag){
			if (dialogMode == 1){ // h
				int delta=cy - dragStartY;
				if (delta != 0){
					dialogRect.top += delta;
					if (dialogRect.top < TT365.topInset) dialogRect.top = TT365.topInset;
					if (dialogRect.top + dialogRect.height > ChatLayout.screenHeight-1){
						dialogRect.top = ChatLayout.screenHeight-1 - dialogRect.height;
					}
					dragStartY = cy;
					dragY = dialogRect.top + 1;
					TT365.repaint((LayoutPanel) this);
				}
			}	            else if (dialogMode == 2){// v
				int delta=cx - dragStartX;
				if (delta != 0){
					dialogRect.left += delta;
					if (dialogRect.left < (0)) dialogRect.left = 0;
					if (dialogRect.left + dialogRect.width > ChatLayout.screenWidth - (bidButtons[0].width + 4)){
						dialogRect.left = ChatLayout.screenWidth - (bidButtons[0].width + 4) - dialogRect.width;
					}
					dragStartX = cx;
					dragX = dialogRect.left + 1;
					TT365.repaint((LayoutPanel) this);
				}
			}
		}        else if (dialogMode == 1){
			int delta=cx - dragStartX;
			if (delta != 0){
				dialogRect.left += delta;
				if (dialogRect.left < 0) dialogRect.left = 0;
				if (dialogRect.left + dialogRect.width > ChatLayout.screenWidth)
					dialogRect.left = ChatLayout.screenWidth - dialogRect.width;
				dragStartX = cx;
				dragX = dialogRect.left + 1;

				TT365.repaint((LayoutPanel) this);
			}
		}        else if (dialogMode == 2){
			int delta=cy - dragStartY;
			if (delta != 0){
				dialogRect.top += delta;
				if (dialogRect.top < (this.buttonArea.top + this.buttonArea.height))
					dialogRect.top = buttonArea.top + buttonArea.height;
				if (dialogRect.top + dialogRect.height > screenHeight)
					dialogRect.top = screenHeight - dialogRect.height;
				dragStartY = cy;
				dragY = dialogRect.top + 1;
				TT365.repaint((LayoutPanel) this);
			}
		}	}

	/**
	 * Inserts an emoticon sized one line height square into chatInput.
	 */
	@Override
	public final void setItem(BitmapHolder item, int stickerId, boolean avatar){
		CommandPacket cmd = new CommandPacket(stickerId);
		cmd.attachment = item;
		cmd.priority = ChatLayout.lineHeight;
		cmd.channel = ChatLayout.lineHeight;
		chatInput.insertEmoticon(cmd, false);
	}

	/**
	 * Shows a tooltip button. The next press clears it.
	 */
	@Override
	public final void showPopup(String text, int x, int y, int w, int h, boolean flag){
		hint = new Button(0);
		hint.caption = text;
		hint.setBounds(x, y, w, h);
		hint.redraw();
	}

	/**
	 * Copies a picked photo into backgroundDir as the custom background and deletes the source. A
	 * name already taken gets "_2", "_3" and so on before the extension, so "bg.jpg" becomes
	 * "bg_2.jpg". A failed copy leaves everything unchanged. On success the brightness filter is
	 * reset, the custom row highlighted and a reload requested.
	 */
	@Override
	public final void onFileReady(String fileName, File srcPhoto){
		if (srcPhoto.exists()){
			File dstPhoto = new File(TT365.backgroundDir, fileName);
			File target;
			if (dstPhoto.exists()){
				// Pick the first free "name_N.ext" in the background folder
				try{
					int idx = fileName.indexOf(".");
					String dn, en;
					if (idx != -1){
						en = fileName.substring(idx+1);
						dn = fileName.substring((0), idx);
					}	                    else{
						en = "";
						dn = fileName;
					}
					int i=(2);
					String t;
					while (true){
						t = dn + "_" + i;
						if (!en.equals("")){
							t += "." + en;
						}
						target = new File(TT365.backgroundDir, t);
						if (!target.exists()) break;
						i++;
					}
					fileName = t;
				}			catch(Throwable ex){
					target = dstPhoto;
				}
			}
			else{
				target = dstPhoto;
			}
			try{
				target.createNewFile();
				FileUtil.copyFile(srcPhoto, target);
			}		catch(Throwable ex){ex.printStackTrace(); return;}
			try{
				srcPhoto.delete();
			}		catch(Throwable ex){}
			this.currentFileName = fileName;
			this.bankerType = 0;
			this.bankerCount = 0;
			this.backgroundChanged = false;
			this.backgroundLoaded = true;
			// This highlights the custom background row, which sits right after the backgrounds.
			if (this.backgroundMenu != null && this.backgroundMenu.hoverRow != TT365.backgroundNames.length){
				this.backgroundMenu.hoverRow = TT365.backgroundNames.length;
			}
			if (this.brightnessPopup != null && this.brightnessPopup.pressed){
				this.brightnessPopup.pressed = false;
			}
			TT365.mainView.stage = (0);
			TT365.repaint((LayoutPanel) this);
		}
	}

	@Override
	public final void setMode(short mode){
	}

	/**
	 * With no help panel or spectator list open, it reshows a half-screen chat that was active or
	 * deferred. It also calls isReady2 when visible is true, then refreshes both chat editors in
	 * full-screen layout or when the chat is shown.
	 */
	@Override
	public final void setVisible(boolean visible){
		if (this.helpPanel == null && this.overlay == null){
			if (this.autoPlayMode == (1)){
				this.awaitingAnswer = true;
			}
			if (this.awaitingAnswer || (this.fullScreenMode)){
				this.awaitingAnswer = false;
				if (!this.fullScreenMode){
					this.autoPlayMode = (1);
				}
				if (visible) TT365.mainView.isReady2();
			}
			if ((this.fullScreenMode) || (this.autoPlayMode == (1))){
				if (this.chatInput != null){
					this.chatInput.onShow();
					this.chatInput.invalidateView();
				}
				if (this.chatHistory != null){
					this.chatHistory.invalidateView();
				}
			}
		}	}

	/**
	 * Reloads an avatar when its file in avatarDir, or failing that avatarCacheDir, changed at or
	 * after loadStartTime. It repaints when asked and something changed.
	 */
	@Override
	public final void onVisibilityChanged(boolean reload, boolean repaintAfter){
		if (reload){
			boolean changed=false;
			try{
				for (int i=0; i < 3; ++i){
					long id=players[i].userId;
					if (id != 0){
						File af=new File(TT365.avatarDir,id+".ttjpg");
						if (!af.exists()) af=new File(TT365.avatarCacheDir,id+".ttjpg");
						if (af.exists() && af.lastModified() >= loadStartTime){
							FrameCursor.release(avatars[i]);
							avatars[i]= FrameCursor.load(af);
							changed=true;
						}					}				}
			}		    catch (Throwable e) {}
			if (repaintAfter && changed) TT365.repaint((LayoutPanel) this);
		}
	}

    /**
     * Handles one seat's bid. data is {table (2 bytes), seat, stake}, where stake / 5 picks the
     * label, so 0, 5, 10 and 15 map to indexes 0 to 3. Out-of-range input is ignored. A 15, or the
     * last bidder's turn, settles the landlord. Otherwise the turn moves on.
     */
    public final void onBidReceived(byte[] data, boolean repaint) {
        // Bytes 0-1 are the table, byte 2 is the seat and byte 3 is the bid.
        if (data == null || data.length < 4)
            return;
        byte seat = data[2]; // 叫分的座位
        byte bid = data[3]; // 叫的注数
        String[] labels = new String[]{"不叫", "5注", "10注", "15注"};
        if (seat < 0 || seat >= this.bidValues.length || seat >= this.bidLabels.length || bid < 0
                || bid / 5 >= labels.length)
            return;
        this.bidValues[seat] = bid;
        this.bidLabels[seat] = labels[bid / 5]; // 通过押注档位获取叫注文字描述
        boolean decided;
        // (bidTable.landlord + 2) % 3 is the last seat to bid in the round. Only its bid, or a 15 from
        // any seat, settles the landlord.
        if (seat == (this.bidTable.landlord + 2) % 3) {
            if (bid != 0) {
                this.bidSeat = seat;
                decided = true;
            } else {
                // 上一家
                int previous = (seat + 3 - 1) % 3;
                if (this.bidValues[previous] != 0) {
                    this.bidSeat = (byte) previous;
                    decided = true;
                } else {
                    // 上两家
                    previous += 3;
                    int beforePrevious = (previous - 1) % 3;
                    if (this.bidValues[beforePrevious] != 0) {
                        this.bidSeat = (byte) beforePrevious;
                        decided = true;
                    } else {
                        // 没有人叫，默认为 5 注
                        this.bidSeat = this.bidTable.landlord;
                        if (this.bidValues[this.bidSeat] == 0) {
                            this.bidValues[this.bidSeat] = 5;
                            this.bidLabels[this.bidSeat] = "5注";
                        }
                        decided = true;
                    }
                }
            }
        } else if (bid != 15) {
            decided = false;
        } else {
            this.bidSeat = seat;
            decided = true;
        }
        // Once decided, bidding ends. The countdown becomes 25, the landlord leads freely in phase
        // 3 as dealer, and bombCount also points at the landlord, so the pass count starts from
        // that seat.
        if (decided) {
            if (this.animStep != 0)
                this.animStep = 0;
            this.lastCaller = this.currentTurn;
            resetHand(25);
            this.currentTurn = this.bidSeat;
            this.phase = 3;
            if (!this.autoPlay)
                this.cellIndex = 0;
            if (!this.autoPlay)
                computeCellBounds();
            this.dealer = this.bidSeat;
            this.bombCount = this.dealer;
            this.bidTable.sortHands(this.bidSeat);
            // For a local landlord, every hand card whose code matches a bottom card starts
            // selected.
            if (!this.autoPlay && this.activeSeat == this.bidSeat) {
                Card[] bottomCards = this.bidTable.getBottomCards(); // 底牌
                Card[] handCards = this.bidTable.getHand(this.activeSeat); // 自己的牌
                this.history.removeAllElements();
                if (handCards != null && bottomCards != null) {
                    this.cardFlags = new byte[handCards.length];
                    // Bottom cards are found in the hand by code. Every hand card with a
                    // matching code is marked and queued as selected.
                    for (int i = 0; i < bottomCards.length; i++) {
                        Card card = bottomCards[i];
                        if (card == null)
                            continue;
                        for (int j = 0; j < handCards.length; j++) {
                            if (handCards[j] == null || card.code != handCards[j].code)
                                continue;
                            this.history.addElement(new StringBuilder(String.valueOf(j)).toString());
                            this.cardFlags[j] = 1;
                        }
                    }
                }
                if (!this.autoPlay)
                    this.cellIndex = 0;
                if (!this.autoPlay)
                    computeCellBounds();
                updateActionButtons();
            }
            if (repaint) {
                TT365.isCurrentMark((LayoutPanel) this);
                resetHand(25);
                // The door sound stays silent while a watched game is being replayed.
                if (this.soundEnabled && this.tableManager.connection.reader.waitingOnLook <= 0)
                    TT365.recordEvent(com.tt365.R.raw.ddz_door);
            }
        } else {
            this.lastCaller = this.currentTurn;
            resetHand(17);
            // No landlord yet, so the turn passes to the next seat clockwise. animStep 2 enables
            // the bid buttons only on our own turn.
            this.currentTurn = (byte) ((seat + 1) % 3); // 下一家
            // Only the local seat gets stake buttons on its own turn, with the lower stakes
            // disabled.
            if (this.currentTurn == this.activeSeat && !this.autoPlay) {
                showBidOptions();
                this.animStep = 2;
            } else {
                this.animStep = 0;
            }
            if (repaint) {
                TT365.isCurrentMark((LayoutPanel) this);
            }
        }
    }

    /**
     * Shows the chat: in full screen only the chat area is drawn again; in half screen the chat
     * opens first. A view that is not ready or is covered sets awaitingAnswer to try again later.
     */
    public final void onCountdown(boolean redrawOnly) {
        if (!this.fullScreenMode) {
            if (!isReady() || isBusy()) {
                this.awaitingAnswer = true;
                return;
            }
            this.autoPlayMode = 1;
        }
        this.awaitingAnswer = false;
        if (TT365.surfaceView != null) {
            // With redrawOnly the panel is only queued for repaint. Otherwise, once enough frames
            // are drawn, the chat area is painted directly, or a full redraw is asked for before
            // stage 3.
            if (redrawOnly) {
                TT365.requestRepaint((LayoutPanel) this);
            } else if (isReady() && !isBusy() && (TT365.mainView.frameCounter >= TT365.mainView.minFrames
                    || TT365.mainView.frameCounter >= TT365.mainView.maxFrames)) {
                if (TT365.mainView.stage < 3) {
                    TT365.mainView.isReady2();
                } else {
                    renderFrame();
                    flushPanels();
                }
            }
        }
    }

    public final void onPassReceived(byte[] data, boolean notify) {
        // Every pass resets the countdown to 17. data is {table (2 bytes), seat}.
        resetHand(17);
        byte seat = data[2];
        // (bombCount + 2) % 3 is the seat just before the last player in turn order, so it is the
        // last one to answer. For example, bombCount 1 gives seat 0, and bombCount 2 gives seat
        // 1.
        if (seat == (bombCount + 2) % 3) {
            // both other seats passed: the round starts over with the last player to play
            synchronized (this) {
                lastCaller = currentTurn;
                // A new trick starts. The lead goes to the last player unless that seat has no
                // cards left, in which case dealer keeps its value. The table's cards move to
                // groupD to groupF.
                if (bidTable.countCards((int) bombCount) != 0) {
                    dealer = bombCount;
                }
                bidRound = 0;
                currentTurn = dealer;
                groupD = groupA;
                groupE = groupB;
                groupF = groupC;
                groupA = null;
                groupB = null;
                groupC = null;
            }
        } else {
            // A lead seat that passes before it has played (bidRound still 0) hands the lead on
            // to the next seat. For example, seat 2 hands it to seat 0.
            if (seat == dealer && bidRound == 0) {
                dealer = (byte) ((dealer + 1) % 3);
            }
            // Seat activeSeat + 1 is the next seat and any other seat is the previous one, matching
            // the mapping in handlePlay.
            if (seat == activeSeat) {
                groupA = null;
            } else if (seat == (activeSeat + 1) % 3) {
                groupC = null;
            } else {
                groupB = null;
            }
            lastCaller = seat;
            nextTurn(seat);
        }
        // The local buttons are updated for the new turn.
        if (!autoPlay) {
            updateActionButtons();
        }
        if (notify) {
            TT365.repaint((LayoutPanel) this);
            // The pass sound plays for other seats, or for any seat in autoPlay, since the local
            // pass sound plays in onTurnEnded.
            if ((seat != activeSeat || autoPlay) && soundEnabled) {
                TT365.playSound(com.tt365.R.raw.ddz_pass);
            }
        }
    }

    /**
     * Handles a played combination. A normal play is {table (2 bytes), seat, card codes...}. A
     * round-ending play is {table, three 4-byte scores, seat at byte 14, codes...}, the same
     * layout playSelectedCards sends as packet 78. The cards are checked into the trick state,
     * stored in the seat's group and removed from bidTable. The turn then advances, or the round
     * closes with the received scores.
     */
    public final void onCardsPlayed(byte[] data, boolean gameEnd, boolean extra) {
        resetHand(17);
        try {
            bidAccepted = false;
            int seatIndex;
            if (gameEnd) {
                seatIndex = 14;
            } else {
                seatIndex = 2;
            }
            int pos = seatIndex + 1;
            byte seat = data[seatIndex];
            Card[] played;
            synchronized (this) {
                // The cards are parsed under the monitor, along with the meld check, because the
                // UI and the loop thread share this state.
                played = new Card[data.length - pos];
                int count = 0;
                for (; pos < data.length; pos++) {
                    played[count] = new Card(data[pos]);
                    count++;
                }
                evaluateMeld(seat, played);
                if (seat == activeSeat) {
                    groupA = played;
                } else if (seat == (activeSeat + 2) % 3) {
                    groupB = played;
                } else {
                    groupC = played;
                }
            }
            counts[seat]++;
            // bidRound only goes from 0 to 1 here, on the lead seat's first play. From then on,
            // handlePass no longer moves the lead when that seat passes.
            if (seat == dealer && bidRound <= 0) {
                bidRound++;
            }
            bidTable.removeCards(seat, played);
            // bombCount records the last player for onPassReceived.
            bombCount = seat;
            lastCaller = currentTurn;
            if (gameEnd) {
                currentTurn = -1;
                phase = 4;
                synchronized (this) {
                    // grow the history before the next row would fall outside it
                    if (moveCount + 1 >= dealtCards.length) {
                        // moveCount is the last filled row, and row 0 is never written because
                        // the count rises before the write. For example, with length 20 and
                        // moveCount 19, the array grows to 40 before row 20 is filled. Copying
                        // reads three columns from every old row.
                        short[][] grown = new short[dealtCards.length + 20][3];
                        for (int row = 0; row < dealtCards.length; row++) {
                            for (int col = 0; col < 3; col++) {
                                grown[row][col] = dealtCards[row][col];
                            }
                        }
                        dealtCards = grown;
                    }
                    moveCount++;
                    int offset = 2;
                    for (int col = 0; col < 3; col++) {
                        // The three scores sit at offsets 2, 6 and 10, one per seat.
                        dealtCards[moveCount][col] = (short) ByteCodec.decodeInt(data, offset);
                        playedSums[col] += dealtCards[moveCount][col];
                        offset += 4;
                    }
                }
            } else {
                nextTurn(seat);
            }
            if (!autoPlay) {
                updateActionButtons();
            }
            TT365.repaint((LayoutPanel) this);
            if (soundEnabled) {
                TT365.playSound(com.tt365.R.raw.ddz_putout);
            }
            // phase 4 is only set in the game-end branch above. A seated player gets the start button
            // back for the next round.
            if (phase == 4) {
                if (!autoPlay) {
                    actionButton.visible = true;
                    showResult();
                }
                finishedFlag = true;
                wakeLoop();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * True when name is listed among the spectators. A null name gives false.
     */
    public final boolean hasSpectator(String name) {
        boolean found;
        if (name != null && chatMessages != null) {
            found = false;
            for (int n = 0; n < chatMessages.size(); n++) {
                String entry = (String) chatMessages.get(n);
                if (entry != null && entry.equals(name)) {
                    found = true;
                }
            }
        } else {
            found = false;
        }
        return found;
    }

    /**
     * Closes the emoji panel and repaints.
     */
    @Override
    public final void close() {
        emojiPanel = null;
        TT365.repaint((LayoutPanel) this);
    }

    /**
     * Leaves the table after the game ends. It calls tableManager.createPanel with the table id
     * and false, fixes the selected panel, and drops this table from the local user's pages and
     * marks. It then shows "<name>退出，游戏结束！" using the first player's title, or "玩家" when empty.
     * Finally reset2 frees the resources and the end sound plays.
     */
    public final void begin(int reason) {
        // The old panel is disabled and the new one hidden only when closing the table changed the
        // selected panel.
        ListItem before = TT365View.getSelectedPanel();
        tableManager.createPanel(gameId, false);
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
        // A failure while leaving the seat is printed, so the message and reset2() below still run.
        try {
            Book me = tableManager.findInfoById(tableManager.userId);
            Book.removePage(me, gameId);
            Book.removeMark(me, gameId);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        TT365.mainView.isReady2();
        String name = players[0].title;
        String shown = name == null || name.equals("") ? "\u73a9\u5bb6" : name;
        TT365.mainView.showDialog(new StringBuilder(String.valueOf(shown)).append("\u9000\u51fa\uff0c\u6e38\u620f\u7ed3\u675f\uff01")
                .toString(), 0, null);
        reset2();
        if (soundEnabled) {
            TT365.playSound(com.tt365.R.raw.tableover);
        }
    }

    /**
     * Moves go to the first open overlay in this order. While dirty, only the chat, message and
     * board windows receive them.
     */
    @Override
    public final void setPosition(int x, int y) {
        try {
            if (profileEditor != null && !profileEditor.destroyed) {
                profileEditor.setPosition(x, y);
            } else if (weiboPage != null && !weiboPage.closed) {
                weiboPage.setPosition(x, y);
            } else if (albumDialog != null && !albumDialog.closed) {
                albumDialog.setPosition(x, y);
            } else if (!dirty) {
                if (helpPanel != null) {
                    helpPanel.onDrag(x, y);
                } else if (overlay != null) {
                    overlay.setPosition(x, y);
                } else if (fontList != null && fontList.enabled) {
                    fontList.onDrag(x, y);
                } else if (fontSizeList != null && fontSizeList.enabled) {
                    fontSizeList.onDrag(x, y);
                } else if (styleBar != null && styleBar.pressed) {
                    styleBar.onDrag(x, y);
                } else if (emojiPanel != null && emojiPanel.pressed) {
                    emojiPanel.onDrag(x, y);
                } else if (chatHistory != null && chatHistory.editMenu != null && chatHistory.editMenu.dragging
                        && chatHistory.editMenu.touching) {
                    chatHistory.editMenu.onDrag(x, y);
                } else if (chatHistory != null && chatHistory.pasteMenu != null && chatHistory.pasteMenu.dragging
                        && chatHistory.pasteMenu.touching) {
                    chatHistory.pasteMenu.onDrag(x, y);
                } else if (chatInput != null && chatInput.editMenu != null && chatInput.editMenu.dragging
                        && chatInput.editMenu.touching) {
                    chatInput.editMenu.onDrag(x, y);
                } else if (chatInput != null && chatInput.pasteMenu != null && chatInput.pasteMenu.dragging
                        && chatInput.pasteMenu.touching) {
                    chatInput.pasteMenu.onDrag(x, y);
                } else if (levelList != null && levelList.dragging && levelList.enabled) {
                    levelList.onDrag(x, y);
                } else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.dragging) {
                    BrightnessPopup.warmUp();
                } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.enabled) {
                    backgroundMenu.onDrag(x, y);
                } else if (actionMenu != null && actionMenu.dragging && actionMenu.enabled) {
                    actionMenu.onDrag(x, y);
                } else if (menuPanel.dragging && menuPanel.enabled) {
                    menuPanel.onDrag(x, y);
                } else if (fullScreenMode && dialogMode > 0) {
                    Layout event = new Layout();
                    event.flags = 1;
                    event.left = x;
                    event.top = y;
                    event.index = (int) (System.currentTimeMillis() - startTime);
                    TT365.touchQueue.enqueue(event);
                } else if (!hasMenuOpen || !confirmButton.visible) {
                    // While the score board is open, moves go to it, or nowhere when its close
                    // button is visible.
                    if (hasMenuOpen && dialogView.touching) {
                        dialogView.onTouchMove(x, y);
                    } else if (dragging2 && (fullScreenMode || autoPlayMode == 1)) {
                        if (dialogMode == 3) {
                            Layout event = new Layout();
                            event.flags = 1;
                            event.left = x;
                            event.top = y;
                            TT365.touchQueue.enqueue(event);
                        } else if (inputToolbar.touching) {
                            inputToolbar.onTouchMove(x, y);
                        } else if (chatHistory.touchActive) {
                            chatHistory.onTouchMove(x, y);
                        } else if (chatInput.touchActive) {
                            chatInput.onTouchMove(x, y);
                        }
                    } else if (handView.touching && fullScreenMode) {
                        handView.onTouchMove(x, y);
                    } else if (dragging) {
                        if (!dragMoved) {
                            // a drag only starts once the finger has moved far enough vertically
                            int distance = y > dragStartY ? y - dragStartY : dragStartY - y;
                            // Moves under one line height from the touch-down point return without
                            // starting a drag.
                            if (distance < BaseView.lineHeight) {
                                return;
                            }
                            dragMoved = true;
                        }
                        Layout event = new Layout();
                        event.flags = 1;
                        event.left = x;
                        event.top = y;
                        event.index = (int) (System.currentTimeMillis() - startTime);
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Divider 3 is the input divider inside the chat area. In dealerFlag, divider 1 moves vertically
     * and divider 2 horizontally; otherwise divider 1 moves horizontally and divider 2 vertically.
     */
    @Override
    public final void onRelease(Layout event) {
        // Nothing changes unless the divider actually moved.
        if (this.dialogMode == 3) {
            if (dialogRect.top != centerRect.top) {
                centerRect.set(dialogRect);
                // Layout rule: chatHistory runs from clipBounds.y to centerRect.y, inputToolbar sits
                // just below the divider, and chatInput fills the rest of clipBounds. For example,
                // clipBounds y 400 height 300, divider y 550 height 8 and inputToolbar height 40 give
                // inputToolbar.y 558, chatInput.y 598 and height 102.
                chatHistory.bounds.height = centerRect.top - clipBounds.top;
                inputToolbar.bounds.top = centerRect.top + centerRect.height;
                chatInput.bounds.top = inputToolbar.bounds.top + inputToolbar.bounds.height;
                chatInput.bounds.height = clipBounds.top + clipBounds.height - chatInput.bounds.top;
            }
        } else if (dealerFlag) {
            if (this.dialogMode == 1) {
                // Moving the portrait horizontal divider resizes the board. The chat column and
                // list start below it, and each chat part is pushed down only as far as needed to
                // keep the stack in order.
                if (dialogRect.top != leftDragZone.top) {
                    leftDragZone.set(dialogRect);
                    boardArea.height = leftDragZone.top - boardArea.top;
                    layoutChanged = true;
                    midArea.top = leftDragZone.top + leftDragZone.height;
                    midArea.height = screenHeight - midArea.top;
                    clipBounds.top = midArea.top;
                    clipBounds.height = midArea.height;
                    chatHistory.bounds.top = clipBounds.top;
                    if (chatHistory.bounds.top > centerRect.top) {
                        centerRect.top = chatHistory.bounds.top;
                    }
                    chatHistory.bounds.height = centerRect.top - chatHistory.bounds.top;
                    if (centerRect.top + centerRect.height > inputToolbar.bounds.top) {
                        inputToolbar.bounds.top = centerRect.top + centerRect.height;
                    }
                    if (inputToolbar.bounds.top + inputToolbar.bounds.height > chatInput.bounds.top) {
                        chatInput.bounds.top = inputToolbar.bounds.top + inputToolbar.bounds.height;
                        chatInput.bounds.height = clipBounds.top + clipBounds.height - chatInput.bounds.top;
                    }
                    bottomArea.top = midArea.top;
                    bottomArea.height = buttonArea.top - midArea.top;
                }
            } else if (this.dialogMode == 2 && dialogRect.left != midArea.left) {
                midArea.set(dialogRect);
                clipBounds.width = midArea.left - clipBounds.left;
                chatHistory.bounds.width = clipBounds.width;
                centerRect.width = clipBounds.width;
                inputToolbar.bounds.width = clipBounds.width;
                chatInput.bounds.width = clipBounds.width;
                bottomArea.left = midArea.left + midArea.width;
                bottomArea.width = screenWidth - bottomArea.left;
                buttonArea.left = bottomArea.left;
                buttonArea.width = bottomArea.width;
            }
        } else if (this.dialogMode == 1) {
            // Moving the landscape vertical divider sets the board width, and the whole side
            // column moves right of it.
            if (dialogRect.left != leftDragZone.left) {
                leftDragZone.set(dialogRect);
                boardArea.width = leftDragZone.left - boardArea.left;
                layoutChanged = true;
                midArea.left = leftDragZone.left + leftDragZone.width;
                midArea.width = screenWidth - midArea.left;
                buttonArea.left = midArea.left;
                buttonArea.width = midArea.width;
                bottomArea.left = midArea.left;
                bottomArea.width = midArea.width;
                clipBounds.left = midArea.left;
                clipBounds.width = midArea.width;
                chatHistory.bounds.width = clipBounds.width;
                centerRect.width = clipBounds.width;
                inputToolbar.bounds.width = clipBounds.width;
                chatInput.bounds.width = clipBounds.width;
            }
        } else if (this.dialogMode == 2 && dialogRect.top != midArea.top) {
            midArea.set(dialogRect);
            bottomArea.height = midArea.top - bottomArea.top;
            clipBounds.top = midArea.top + midArea.height;
            clipBounds.height = screenHeight - clipBounds.top;
            chatHistory.bounds.top = clipBounds.top;
            if (chatHistory.bounds.top > centerRect.top) {
                centerRect.top = chatHistory.bounds.top;
            }
            chatHistory.bounds.height = centerRect.top - chatHistory.bounds.top;
            if (centerRect.top + centerRect.height > inputToolbar.bounds.top) {
                inputToolbar.bounds.top = centerRect.top + centerRect.height;
            }
            if (inputToolbar.bounds.top + inputToolbar.bounds.height > chatInput.bounds.top) {
                chatInput.bounds.top = inputToolbar.bounds.top + inputToolbar.bounds.height;
                chatInput.bounds.height = clipBounds.top + clipBounds.height - chatInput.bounds.top;
            }
        }
        // The drag ends. A chat-divider drag redraws only the chat column. Other drags redraw the
        // table through setEnabled and setVisible.
        int released = this.dialogMode;
        this.dialogMode = -1;
        dragDirection = -1;
        if (released == 3) {
            if (isReady()) {
                renderFrame();
            }
        } else {
            setEnabled(true);
            setVisible(true);
        }
    }

    /**
     * Removes the first spectator entry equal to name.
     */
    public final void removeSpectator(String name) {
        if (name != null && chatMessages != null) {
            for (int n = 0; n < chatMessages.size(); n++) {
                String entry = (String) chatMessages.get(n);
                if (entry != null && entry.equals(name)) {
                    chatMessages.remove(n);
                    return;
                }
            }
        }
    }

    /**
     * Adds name to the spectator list unless it is already present.
     */
    public final void addSpectator(String name) {
        if (name != null && chatMessages != null) {
            int found = 0;
            for (int n = 0; n < chatMessages.size(); n++) {
                String entry = (String) chatMessages.get(n);
                if (entry != null && entry.equals(name)) {
                    found = 1;
                }
            }
            if (found == 0) {
                chatMessages.add(name);
            }
            return;
        }
    }

    /**
     * Starts a new round whose first bidder has the user id firstBidder. The round state is
     * cleared, dealer is set to that bidder's seat and phase becomes 1. When the local user is
     * that bidder, packet 70 {table, user, seat} is passed to tableManager.onPacket.
     */
    public final void begin(short firstBidder) {
        resetRound();
        // If no seated player matches firstBidder, dealer keeps its previous value.
        for (byte seat = 0; seat < 3; seat++) {
            if (players[seat].index == firstBidder) {
                dealer = seat;
                break;
            }
        }
        resetHand(17);
        phase = 1;
        TT365.repaint((LayoutPanel) this);
        resetHand(17);
        if (!autoPlay && firstBidder == tableManager.userId) {
            // packet 70: table id, own user id, own seat
            Packet packet = new Packet();
            packet.type = 70;
            packet.payload = new byte[5];
            System.arraycopy(ByteCodec.encodeShort(gameId), 0, packet.payload, 0, 2);
            System.arraycopy(ByteCodec.encodeShort(tableManager.userId), 0, packet.payload, 2, 2);
            packet.payload[4] = activeSeat;
            tableManager.onPacket(packet);
        }
    }

    /**
     * Also pauses the table view's playback when it is the active, playing view, hides chatInput's
     * keyboard and stops both editors' timers.
     */
    @Override
    public final void setEnabled(boolean changed) {
        // This condition holds only when autoPlayMode is 1 and the screen is not wide.
        if ((autoPlayMode == 1 || fullScreenMode) && !fullScreenMode) {
            awaitingAnswer = true;
        }
        if (TT365.view == TT365.tableView && TT365.view.playing) {
            TT365.view.pause2();
        }
        if (chatInput != null) {
            chatInput.onHide();
            chatInput.stopTimer();
        }
        if (chatHistory != null) {
            chatHistory.stopTimer();
        }
    }

    /**
     * Starts bidding from a deal. data is {table (2 bytes), dealt bytes...} and must be at least 4
     * bytes. On an interactive, uncovered table the open popups and half-screen chat are closed
     * and the deal is animated. Then phase 2 begins with all bids cleared and the turn at
     * bidTable.landlord.
     */
    public final void onGameStart(byte[] data, boolean notify) {
        try {
            animStep = 0;
            if (data != null && data.length >= 4) {
                byte[] dealt = new byte[data.length - 2];
                System.arraycopy(data, 2, dealt, 0, dealt.length);
                // bidTable takes the dealt bytes and works out the hands and the first bidder.
                bidTable.setDeal(dealt);
                if (!autoPlay && !TT365.view.paused && !TT365View.hasOverlay() && isReady() && isReady()) {
                    // close whatever covers the table before the deal animation
                    if (hasMenuOpen
                            || (!fullScreenMode && autoPlayMode == 1)
                            || (backgroundMenu != null && backgroundMenu.dragging)
                            || (actionMenu != null && actionMenu.dragging)
                            || (brightnessPopup != null && brightnessPopup.pressed)
                            || (levelList != null && levelList.dragging)
                            || menuPanel.dragging) {
                        if (hasMenuOpen) {
                            hasMenuOpen = false;
                        }
                        if (!fullScreenMode && autoPlayMode == 1) {
                            autoPlayMode = 0;
                            awaitingAnswer = true;
                        }
                        if (backgroundMenu != null && backgroundMenu.dragging) {
                            backgroundMenu.dragging = false;
                        }
                        if (actionMenu != null && actionMenu.dragging) {
                            actionMenu.dragging = false;
                        }
                        if (brightnessPopup != null && brightnessPopup.pressed) {
                            brightnessPopup.pressed = false;
                        }
                        if (levelList != null && levelList.dragging) {
                            levelList.dragging = false;
                        }
                        if (menuPanel.dragging) {
                            menuPanel.dragging = false;
                        }
                        TT365.repaint((LayoutPanel) this);
                    }
                    // shuffle the order in which the 17 cards appear
                    handSize = 0;
                    // Builds a random permutation of 0..16. Each pick is removed by shifting the
                    // tail left, so every index appears exactly once in customOrder.
                    customOrder = new int[17];
                    int[] remaining = new int[17];
                    for (int n = 0; n < remaining.length; n++) {
                        remaining[n] = n;
                    }
                    Random random = new Random();
                    int left = 17;
                    int next = 0;
                    while (left > 0) {
                        int value = random.nextInt();
                        if (value < 0) {
                            value = -value;
                        }
                        int pick = value % left;
                        customOrder[next] = remaining[pick];
                        for (; pick < left - 1; pick++) {
                            remaining[pick] = remaining[pick + 1];
                        }
                        left--;
                        next++;
                    }
                    dirty = true;
                    try {
                        // This blocks the calling thread: 17 steps of 200 ms plus a final 300 ms,
                        // about 3.7 s in all. touchMove input other than the chat, message and
                        // board windows is ignored while dirty is true.
                        while (handSize < customOrder.length) {
                            handSize++;
                            redrawFrame(true);
                            Thread.sleep(200L);
                        }
                        Thread.sleep(300L);
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    dirty = false;
                    // Brings back the narrow-screen chat that was hidden for the animation, or
                    // that setEnabled marked suspended.
                    if (!fullScreenMode && awaitingAnswer) {
                        autoPlayMode = 1;
                        awaitingAnswer = false;
                    }
                }
                resetHand(17);
                phase = 2;
                bidValues[0] = bidValues[1] = bidValues[2] = 0;
                lastCaller = this.currentTurn;
                this.currentTurn = bidTable.landlord;
                // The local seat gets stake buttons when it bids first.
                if (bidTable.landlord == activeSeat && !autoPlay) {
                    showBidOptions();
                    animStep = 2;
                }
                TT365.repaint((LayoutPanel) this);
                // The start sound plays only while no watched game is being replayed.
                if (soundEnabled && tableManager.connection.reader.waitingOnLook <= 0) {
                    TT365.playSound(com.tt365.R.raw.ddz_begin);
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Closes the spectator list and redraws the table.
     */
    @Override
    public final void update() {
        overlay = null;
        setVisible(false);
        TT365.repaint((LayoutPanel) this);
    }

    /**
     * Opens the font list (sans, serif, monospace) above styleBar's first button, checking the
     * font in TT365.fontConfig. It is shortened to start below the top bar when it would not fit.
     */
    @Override
    public final void onBack() {
        int index = 0;
        if (this.fontList == null) {
            this.fontList = new ScrollableList(1, BaseView.lineHeight, 0);
            this.fontList.enabled = true;
            String[] fonts = {"sans", "serif", "monospace"};
            this.fontList.labels = fonts;
            boolean[] checks = new boolean[3];
            for (int n = 0; n < fonts.length; n++) {
                if (fonts[n].equals(TT365.fontConfig.fontName)) {
                    checks[n] = true;
                    break;
                }
            }
            this.fontList.checked = checks;
            this.fontList.listener = this;
        } else {
            for (int n = 0; n < this.fontList.checked.length; n++) {
                this.fontList.checked[n] = false;
            }
            for (int n = 0; n < this.fontList.labels.length; n++) {
                if (this.fontList.labels[n].equals(TT365.fontConfig.fontName)) {
                    this.fontList.checked[n] = true;
                    break;
                }
            }
        }

        int rowHeight = BaseView.lineHeight + BaseView.lineHeight;
        this.fontList.setRowHeight(rowHeight);
        int height = rowHeight * this.fontList.labels.length + 5;
        int top = this.styleBar.bounds.top - height;
        int width = this.styleBar.buttons[0].width;
        int left = this.styleBar.buttons[0].left;
        Paint paint = BaseView.paintBelow1;

        for (; index < this.fontList.labels.length; index++) {
            int needed = BaseView.lineHeight + 20 + BaseView.textSize * 4 / 5 + (int) paint.measureText(this.fontList.labels[index]);
            if (width < needed) {
                width = needed;
            }
        }

        if (top < TT365.topBarHeight) {
            top = TT365.topBarHeight;
            height = this.styleBar.bounds.top - top;
        }

        this.fontList.setBounds(left, top, width, height);
        this.fontList.dragging = true;
        this.fontList.redraw();
    }

    /**
     * Handles back. It closes any popup, or the half-screen chat, or the help panel, in that
     * order. It returns false when nothing was open.
     */
    @Override
    public final boolean isFinished() {
        boolean handled = true;
        if (this.consumeDirtyFlags()) {
            this.setVisible(false);
            TT365.mainView.isReady2();
        } else if (this.autoPlayMode > 0) {
            this.autoPlayMode = -1;
            TT365.mainView.isReady2();
        } else if (this.helpPanel != null) {
            this.helpPanel = null;
            this.setVisible(false);
            TT365.mainView.isReady2();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * True only when the main view is idle, this table is selected and drawing has reached stage
     * 3. Before stage 3 a redraw is requested instead.
     */
    @Override
    public final boolean isPlaying() {
        boolean ready = false;
        if (!TT365.mainView.running && this.isReady()) {
            if (TT365.mainView.stage < 3) {
                TT365 app = TT365.instance;
                TT365.redraw((LayoutPanel) this);
            } else {
                ready = true;
            }
        }

        return ready;
    }

    /**
     * The brightness popup's choice is stored in the theme, and the stage reset forces a full
     * redraw with the new filter.
     */
    @Override
    public final void onOptionSelected(int bankerType, int bankerCount) {
        this.bankerType = bankerType;
        this.bankerCount = bankerCount;
        this.backgroundChanged = false;
        this.saveGameState();
        // Resetting the stage makes isPlaying refuse partial draws until the stage reaches
        // 3 again.
        TT365.mainView.stage = 0;
        TT365 app = TT365.instance;
        TT365.redraw((LayoutPanel) this);
    }

    @Override
    public final void reset2() {
        // The destroyed flag makes cleanup run only once.
        if (!this.destroyed) {
            this.destroyed = true;
            BitmapHolder.recycle(this.backdrop);
            this.backdrop = null;
            if (this.levelNames != null) {
                try {
                    this.levelNames.clear();
                } catch (Throwable ignored) {
                }
                this.levelNames = null;
            }
            for (int i = 0; i < 3; i++)
                FrameCursor.release(this.avatars[i]);
        }
    }

    @Override
    public final int getValue() {
        // colorIndex 0 selects colorRed, 1 colorYellow, and any other value bottomNameStyle.
        return this.colorIndex == 0 ? this.colorRed.getArgb()
                : this.colorIndex == 1 ? this.colorYellow.getArgb() : this.bottomNameStyle.getArgb();
    }

    @Override
    public final boolean isOpen() {
        return this.emojiPanel != null;
    }

    @Override
    public final boolean confirm(boolean refresh) {
        // The chat editor takes the chosen style only while it has a selection.
        boolean applied = false;
        if (this.chatInput != null && this.chatInput.selecting) {
            applied = this.chatInput.applyStyle(TT365.chatStyle);
            if (applied && refresh)
                this.chatInput.invalidateView();
        }
        return applied;
    }

    @Override
    public final BitmapHolder[] reset() {
        // The tool icons load on first use; the order is 1, 0, 2.
        if (ChatFrame.toolIcons[0] == null)
            ChatFrame.loadToolIcons();
        return new BitmapHolder[] { ChatFrame.toolIcons[1], ChatFrame.toolIcons[0], ChatFrame.toolIcons[2] };
    }

    /**
     * Release of a touch: it goes to the open dialog or the control that setSize pressed, in the
     * same order. On the table a released bid button sends the bid, the play button (passButton,
     * enabled once cards are selected) plays the selected cards and bidButton passes.
     */
    @Override
    public final void setScroll(int x, int y) {
        // Releases on the local hand itself need no action, because taps toggle cards on the
        // press.
        try {
            if (profileEditor != null && !profileEditor.destroyed) {
                profileEditor.setScroll(x, y);
            } else if (weiboPage != null && !weiboPage.closed) {
                weiboPage.setScroll(x, y);
            } else if (albumDialog != null && !albumDialog.closed) {
                albumDialog.setScroll(x, y);
            } else if (dirty) {
                return;
            } else if (styleBar != null && styleBar.pressed) {
                styleBar.onRelease(x, y);
            } else if (fontList != null && fontList.touching) {
                fontList.onRelease(x, y);
            } else if (fontSizeList != null && fontSizeList.touching) {
                fontSizeList.onRelease(x, y);
            } else if (emojiPanel != null && emojiPanel.pressed) {
                emojiPanel.onRelease(x, y);
            } else if (chatHistory != null && chatHistory.editMenu != null && chatHistory.editMenu.dragging && chatHistory.editMenu.touching) {
                chatHistory.editMenu.onRelease(x, y);
            } else if (chatHistory != null && chatHistory.pasteMenu != null && chatHistory.pasteMenu.dragging && chatHistory.pasteMenu.touching) {
                chatHistory.pasteMenu.onRelease(x, y);
            } else if (chatInput != null && chatInput.editMenu != null && chatInput.editMenu.dragging && chatInput.editMenu.touching) {
                chatInput.editMenu.onRelease(x, y);
            } else if (chatInput != null && chatInput.pasteMenu != null && chatInput.pasteMenu.dragging && chatInput.pasteMenu.touching) {
                chatInput.pasteMenu.onRelease(x, y);
            } else if (skipNextTouch) {
                // The press only closed a popup, so its release does nothing else.
                skipNextTouch = false;
            } else if (levelList != null && levelList.dragging && levelList.touching) {
                levelList.onRelease(x, y);
            } else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.dragging) {
                brightnessPopup.onTouchUp(x, y);
            } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
                backgroundMenu.onRelease(x, y);
            } else if (actionMenu != null && actionMenu.dragging && actionMenu.touching) {
                actionMenu.onRelease(x, y);
            } else if (menuPanel.dragging && menuPanel.touching) {
                menuPanel.onRelease(x, y);
            } else if (helpPanel != null) {
                helpPanel.onRelease(x, y);
            } else if (overlay != null) {
                overlay.setScroll(x, y);
            } else if (TT365.popupMenu.pending) {
                TT365.popupMenu.onTouchUp(x, y);
            } else if (hasMenuOpen && confirmButton.disabled) {
                // The score board closes when its button is released on it.
                confirmButton.disabled = false;
                if (confirmButton.containsPoint(x, y)) {
                    hasMenuOpen = false;
                    TT365.isCurrentMark((LayoutPanel) this);
                } else if (isReady()) {
                    confirmButton.drawToSurface();
                }
            } else if (hasMenuOpen && dialogView.touching) {
                dialogView.onTouchUp(x, y);
            } else if (actionButton.visible && actionButton.disabled) {
                actionButton.disabled = false;
                if (isReady()) {
                    actionButton.drawToSurface();
                }
                // The start button asks the server for the next round.
                if (actionButton.containsPoint(x, y)) {
                    actionButton.visible = false;
                    TT365.isCurrentMark((LayoutPanel) this);
                    sendStatusPacket();
                }
            } else if (TT365.noticeButton.pressed) {
                TT365.noticeButton.onTouchUp(x, y);
            } else if (activeBidIndex != -1) {
                // The menu button of full screen opens the table menu below it, or at the top of
                // the button area on a portrait screen.
                CellView button = bidButtons[activeBidIndex];
                activeBidIndex = -1;
                button.disabled = false;
                if (isReady()) {
                    button.drawToSurface();
                }
                if (button.containsPoint(x, y)) {
                    showMenu(button.width / 2 + button.left, dealerFlag ? buttonArea.top : button.top + button.height + 1, !dealerFlag);
                    menuPanel.redraw();
                }
            } else if (fullScreenMode && dialogMode > 0) {
                Layout event = new Layout();
                event.flags = 2;
                event.left = x;
                event.top = y;
                event.index = (int) (System.currentTimeMillis() - startTime);
                TT365.touchQueue.enqueue(event);
            } else if (dragging2 && (fullScreenMode || autoPlayMode == 1)) {
                dragging2 = false;
                if (dialogMode == 3) {
                    Layout event = new Layout();
                    event.flags = 2;
                    event.left = x;
                    event.top = y;
                    event.index = (int) (System.currentTimeMillis() - startTime);
                    TT365.touchQueue.enqueue(event);
                } else if (inputToolbar.touching) {
                    inputToolbar.onTouchUp(x, y);
                } else if (chatHistory.touchActive) {
                    chatHistory.onTouchUp(x, y);
                } else if (chatInput.touchActive) {
                    chatInput.onTouchUp(x, y);
                }
            } else if (handView.touching && fullScreenMode) {
                handView.onTouchUp(x, y);
            } else if (topBox.disabled && autoPlayMode <= 0 && !fullScreenMode) {
                // The menu soft key below the half-screen table.
                topBox.disabled = false;
                if (isReady()) {
                    topBox.drawToSurface();
                }
                if (hitTest(x, y) == 0) {
                    showMenu(0, ChatLayout.dividerY, false);
                    menuPanel.redraw();
                }
            } else if (lastBid != -1 && animStep == 2) {
                int index = lastBid;
                lastBid = -1;
                seatPanels[index].disabled = false;
                if (isReady()) {
                    seatPanels[index].drawToSurface();
                }
                // Button 0 does not bid; buttons 1 to 3 bid 5, 10 or 15 while enabled.
                if (seatPanels[index].containsPoint(x, y)) {
                    if (index == 0) {
                        sendBidAction();
                    } else if (seatPanels[index].enabled) {
                        releaseTable();
                        byte[] bid = new byte[4];
                        System.arraycopy(ByteCodec.encodeShort(gameId), 0, bid, 0, 2);
                        bid[2] = activeSeat;
                        bid[3] = (byte) (index * 5);
                        tableManager.sendPacket((byte) 0x48, bid);
                    }
                }
            } else if (lastBid == 2 && animStep == 3) {
                lastBid = -1;
                bidButton.disabled = false;
                if (isReady()) {
                    bidButton.drawToSurface();
                }
                if (bidButton.containsPoint(x, y)) {
                    onTurnEnded(activeSeat, true);
                }
            } else if (lastBid == 1 && animStep == 3) {
                lastBid = -1;
                passButton.disabled = false;
                if (isReady()) {
                    passButton.drawToSurface();
                }
                if (passButton.containsPoint(x, y)) {
                    playSelectedCards();
                }
            } else if (dealerSeat != -1 && cardSelectMode) {
                int seat = dealerSeat;
                dealerSeat = -1;
                if (avatarBounds[seat].contains(x, y)) {
                    focusedSeat = seat;
                    showSeatMenu(x, y);
                }
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (dragging) {
                dragging = false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Plays the selected cards (history holds their hand positions) when they beat the table:
     * the hand and turn are updated here and the play is sent as 74, or as 78 with the three
     * round scores when it ends the round. A play that does not beat the table is refused.
     */
    private void playSelectedCards() {
        // Hand positions are sorted ascending before picking, so cards come out in hand order.
        int size = history.size();
        if (size <= 0) {
            return;
        }
        int[] indexes = new int[size];
        for (int i = 0; i < size; i++) {
            indexes[i] = Integer.parseInt((String) history.elementAt(i));
        }
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if (indexes[i] > indexes[j]) {
                    int tmp = indexes[j];
                    indexes[j] = indexes[i];
                    indexes[i] = tmp;
                }
            }
        }
        Card[] cards;
        synchronized (this) {
            // pickCards returns the Card objects at those positions of the local hand.
            cards = bidTable.pickCards(activeSeat, indexes);
        }
        // A play that does not beat the table is refused with "出牌违规！", and nothing else changes.
        if (!evaluateMeld(activeSeat, cards)) {
            TT365.mainView.showDialog("出牌违规！", 0, null);
            return;
        }
        // Nobody holds the turn until nextTurn chooses the next seat.
        currentTurn = -1;
        // bidRound goes from 0 to 1 on the landlord's first play.
        if (activeSeat == dealer && bidRound <= 0) {
            bidRound++;
        }
        // Payload: table, seat, then one code per card.
        byte[] packet = new byte[cards.length + 3];
        System.arraycopy(ByteCodec.encodeShort(gameId), 0, packet, 0, 2);
        packet[2] = activeSeat;
        for (int i = 0; i < cards.length; i++) {
            packet[i + 3] = cards[i].code;
        }
        // bidTable updates the local hand with the played positions. The selection and flags are
        // then rebuilt to the new hand size.
        bidTable.keepCards(activeSeat, indexes);
        history.removeAllElements();
        cardFlags = new byte[bidTable.countCards((int) activeSeat)];
        computeCellBounds();
        lastCaller = currentTurn;
        counts[activeSeat]++;
        // applyMove scores the round when the hand is now empty. Otherwise the countdown resets
        // and the turn moves on.
        if (applyMove(activeSeat)) {
            currentTurn = -1;
        } else {
            resetHand(17);
            nextTurn(activeSeat);
        }
        groupA = cards;
        bombCount = activeSeat;
        animStep = 0;
        TT365.isCurrentMark((LayoutPanel) this);
        if (soundEnabled) {
            TT365.recordEvent(com.tt365.R.raw.ddz_putout);
        }
        if (phase == PHASE_ROUND_OVER) {
            // The round's three scores go between the table and the seat, 4 bytes each.
            byte[] full = new byte[packet.length + 12];
            System.arraycopy(packet, 0, full, 0, 2);
            synchronized (this) {
                for (int seat = 0; seat < 3; seat++) {
                    System.arraycopy(ByteCodec.encodeInt(dealtCards[moveCount][seat]), 0, full, 2 + seat * 4, 4);
                }
            }
            System.arraycopy(packet, 2, full, 14, packet.length - 2);
            tableManager.sendPacket((byte) 78, full);
            if (!autoPlay) {
                actionButton.visible = true;
                showResult();
            }
            finishedFlag = true;
            wakeLoop();
        } else {
            tableManager.sendPacket((byte) 74, packet);
        }
    }

    /** The menu of the player at focusedSeat: add as friend (strangers only), profile, album, posts, avatar animation. */
    private void showSeatMenu(int x, int y) {
        consumeDirtyFlags();
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        actionMenu.setRowHeight(rowHeight);
        String name = players[focusedSeat].title;
        // Contacts get the list without "加为TT好友". onItemClick matches by text, so the shorter list
        // still works.
        if (!TT365.isInContacts(name)) {
            actionMenu.labels = new String[] { "加为TT好友", "看资料", "看相册", "看微博", "头像动画" };
        } else {
            actionMenu.labels = new String[] { "看资料", "看相册", "看微博", "头像动画" };
        }
        int length = actionMenu.labels.length;
        actionMenu.checked = new boolean[length];
        // The last entry shows whether the avatar animation is on.
        actionMenu.checked[length - 1] = avatarAnimFlag > 0;
        int menuHeight = length * rowHeight + 5;
        int menuWidth = 65;
        Paint paint = ChatLayout.paintBelow1;
        for (int i = 0; i < length; i++) {
            int width = ChatLayout.lineHeight * 2 + (int) paint.measureText(actionMenu.labels[i]);
            if (menuWidth < width) {
                menuWidth = width;
            }
        }
        // The seat after ours gets its menu on the left of the avatar, the other seats on the right.
        HitBox box = avatarBounds[focusedSeat];
        int menuX = focusedSeat == (activeSeat + 1) % 3 ? box.left - 3 - menuWidth : box.left + box.width + 3;
        placeClipped(actionMenu, menuX, y - menuHeight / 5, menuWidth, menuHeight, TT365.topBarHeight + 1, ChatLayout.dividerY);
        actionMenu.dragging = true;
    }

    /**
     * True when the main view is idle, no global overlay is open and this panel is the selected
     * listener.
     */
    @Override
    public final boolean isReady() {
        return !TT365.mainView.running && TT365View.overlay == null ? TT365View.isSelectedListener(this) : false;
    }

    /**
     * Closes the help panel and redraws.
     */
    @Override
    public final void release() {
        this.helpPanel = null;
        this.setVisible(false);
        TT365 app = TT365.instance;
        TT365.redraw((LayoutPanel) this);
    }

    /**
     * Opens the background menu at a point, at least 70 pixels wide. It is shifted left when it
     * would pass the right edge and kept between the top bar and dividerY.
     */
    @Override
    public final void onValueSelected(int x, int y) {
        int rowHeight = BaseView.lineHeight + BaseView.lineHeight;
        this.backgroundMenu.setRowHeight(rowHeight);
        int height = rowHeight * this.backgroundMenu.labels.length + 5;
        int width = 70;
        Paint paint = BaseView.paintBelow1;

        for (int n = 0; n < this.backgroundMenu.labels.length; n++) {
            int needed = BaseView.lineHeight * 2 + (int) paint.measureText(this.backgroundMenu.labels[n]);
            if (width < needed) {
                width = needed;
            }
        }

        int left = screenWidth - x - width <= 0 ? screenWidth - width - 1 : x;
        placeClipped(this.backgroundMenu, left, y - height / 5, width, height, TT365.topBarHeight + 1, BaseView.dividerY);
        this.backgroundMenu.dragging = true;
        TT365 app = TT365.instance;
        TT365.redraw((LayoutPanel) this);
    }

    /**
     * The controller area is the full width below the top bar.
     */
    @Override
    public final Frame getController() {
        Frame rect = new Frame();
        rect.left = 0;
        rect.top = TT365.topBarHeight;
        rect.width = BaseView.screenWidth;
        rect.height = BaseView.screenHeight - rect.top;
        return rect;
    }

    /**
     * Encodes chatInput with the current sequence number, which wraps from 32767 back to 1. It
     * sends type 19 with the table id prefixed and clears the input. An ImageException is reported
     * as being logged out, and any other failure with its text.
     */
    @Override
    public final void onSend() {
        try {
            byte[] message = TT365.encodePacket(this.chatInput, this.sendSeq);
            if (message != null) {
                if (this.sendSeq < 32767) {
                    ++this.sendSeq;
                } else {
                    this.sendSeq = 1;
                }

                // The chat message is prefixed with the two-byte channel number.
                byte[] header = ByteCodec.encodeShort(this.gameId);
                byte[] payload = new byte[message.length + 2];
                System.arraycopy(header, 0, payload, 0, 2);
                System.arraycopy(message, 0, payload, 2, message.length);
                Packet packet = new Packet();
                packet.type = 19;
                packet.payload = payload;
                this.tableManager.onPacket(packet);
                this.chatInput.clear();
                this.chatInput.invalidateView();
            }
        } catch (Throwable e) {
            if (e instanceof ImageException) {
                TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
            } else {
                TT365.mainView.showDialog("发送失败！原因：ex=" + e.toString(), 0, null);
            }

            e.printStackTrace();
        }
    }

    /**
     * Hides the half-screen chat and releases the keyboard hooks.
     */
    @Override
    public final void onClose2() {
        if (this.autoPlayMode > 0) {
            this.autoPlayMode = -1;
            TT365.keyboardCallback = null;
            TT365.keyboardOffset = 0;
            TT365.mainView.postEvent("TT_ChatInputE", "N");
            TT365 app = TT365.instance;
            TT365.redraw((LayoutPanel) this);
        }
    }

    @Override
    public final ChatInputEditor getPanel() {
        return this.chatInput;
    }

    /**
     * Toggles the text style bar. Closing it also closes its font lists. Opening it makes a bar
     * six text sizes plus six buttons wide, so textSize 16 and lineHeight 20 give 276. It is
     * capped at the screen width and placed at inputToolbar's x, moved left to fit.
     */
    @Override
    public final void showFontMenu() {
        try {
            int left = 0;
            if (this.styleBar != null) {
                this.styleBar = null;
                if (this.fontList != null && this.fontList.dragging) {
                    this.fontList.dragging = false;
                }

                if (this.fontSizeList != null && this.fontSizeList.dragging) {
                    this.fontSizeList.dragging = false;
                }

                TT365 app = TT365.instance;
                TT365.redraw((LayoutPanel) this);
            } else {
                int buttonSize = BaseView.lineHeight + BaseView.lineHeight / 2;
                int width = BaseView.textSize * 5 + buttonSize * 5 + BaseView.textSize + buttonSize;
                if (width > BaseView.screenWidth) {
                    width = BaseView.screenWidth;
                }

                int x = this.inputToolbar.bounds.left;
                if (x + width > BaseView.screenWidth) {
                    x = BaseView.screenWidth - width;
                }

                // A negative x can only come from the inputToolbar position. The bar then spans the full
                // screen from 0.
                if (x < 0) {
                    width = BaseView.screenWidth;
                } else {
                    left = x;
                }

                this.styleBar = new StyleBar(this, 0);
                // The bar sits one inputToolbar height above the inputToolbar.
                this.styleBar.setBounds(left, this.inputToolbar.bounds.top - this.inputToolbar.bounds.height, width, this.inputToolbar.bounds.height);
                TT365 app = TT365.instance;
                TT365.redraw((LayoutPanel) this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The emoji panel is at least ten line heights tall and at most three fifths of the screen.
     * With inputToolbar at 400, a top bar of 40, lineHeight 20 and an 800 screen, it spans the 360
     * pixels above inputToolbar.
     */
    @Override
    public final void showEmojiPanel() {
        try {
            if (this.emojiPanel == null) {
                this.styleBar = null;
                this.emojiPanel = new TabBar(this, true, 0);
                int bottom = this.inputToolbar.bounds.top;
                int height = bottom - TT365.topBarHeight;
                if (height < BaseView.lineHeight * 10) {
                    height = BaseView.lineHeight * 10;
                }

                if (height > BaseView.screenHeight * 3 / 5) {
                    height = BaseView.screenHeight * 3 / 5;
                }

                int top = bottom - height;
                // Only the top is clamped, so a clamped panel can extend below the inputToolbar's top.
                int clampedTop = top < TT365.topBarHeight ? TT365.topBarHeight : top;
                this.emojiPanel.setBounds(0, clampedTop, BaseView.screenWidth, height);
                this.emojiPanel.refresh();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the full-screen layout as landscape.
     */
    @Override
    public final boolean isLandscape() {
        return this.fullScreenMode;
    }

    /**
     * Sizes the open-items list for at least two rows. It is right-aligned and ends at the menu
     * strip in full-screen layout, else at dividerY, and is shortened to stay below the top bar.
     */
    @Override
    public final void refresh2() {
        int width = BaseView.textSize * 7 + 30;
        int lineHeight = BaseView.lineHeight;
        int rowHeight = BaseView.lineHeight * 2 / 3 + lineHeight;
        TT365.openItemList.rowHeight = rowHeight;
        int count = TT365.getOpenItemCount();
        int height = (count >= 2 ? count : 2) * rowHeight + 5;
        int bottom;
        if (this.fullScreenMode) {
            bottom = this.buttonArea.top;
        } else {
            bottom = BaseView.dividerY;
        }

        if (height > bottom - TT365.topBarHeight) {
            height = bottom - TT365.topBarHeight;
        }

        TT365.openItemList.setBounds(BaseView.screenWidth - width, bottom - height, width, height);
        TT365.openItemList.needsRedraw = true;
        TT365.openItemList.refresh();
    }

    /**
     * Loop thread. It counts the turn down, acts for the local player on timeout, repaints the
     * countdown badge and refreshes the score board after a round.
     */
    @Override
    public final void run() {
        short lastTick = -1;
        int ticks = 0;

        // Each pass sleeps about a third of a second. The loop ends only when stopRequested is set, and
        // gameThread is cleared on the way out.
        while (!this.stopRequested) {
            try {
                Thread.sleep(333L);
            } catch (Throwable e) {
            }

            // A finished game skips the cardDelay for this pass. The current seat is cleared first
            // so no seat is treated as the one to act, then the scores refresh under the shared
            // lock after a short pause.
            if (this.finishedFlag) {
                this.currentTurn = -1;
                this.finishedFlag = false;
                try {
                    Thread.sleep(500L);
                } catch (Throwable e) {
                }

                int lock = 0;
                try {
                    // Global lock with a timeout derived from tableManager.timeout. The score
                    // board is refreshed while holding it.
                    lock = TT365.acquireLock(this.tableManager.timeout * 3 + 1);
                    try {
                        this.refreshScoreBoard();
                    } catch (Throwable e) {
                    }
                } catch (Throwable e) {
                }

                try {
                    TT365.releaseLock(lock);
                    if (this.soundEnabled) {
                        TT365 app = TT365.instance;
                        TT365.playSound(R.raw.ddz_gameover, 750L, 1000L);
                    }
                } catch (Throwable e) {
                }
                continue;
            }

            // The cardDelay advances on every third pass, about once a second.
            if (++ticks < 3) {
                continue;
            }

            int lock = 0;
            try {
                boolean autoPlay = false;
                boolean autoBid = false;
                boolean ticked = false;
                // Only the cardDelay decision is made under this object's monitor. Sending and
                // drawing happen after it is released.
                synchronized (this) {
                    if (this.cardDelay > 0) {
                        --this.cardDelay;
                        ticked = true;
                        // When the time runs out on this player's turn, act for the player.
                        if (this.cardDelay == 0 && !this.autoPlay) {
                            if (this.phase == 2) {
                                if (this.currentTurn == this.activeSeat && this.animStep == 2) {
                                    autoBid = true;
                                }
                            } else if (this.phase == 3 && this.currentTurn == this.activeSeat && this.animStep == 3) {
                                if (this.timeoutCount < 100) {
                                    ++this.timeoutCount;
                                }

                                autoPlay = true;
                            }
                        }
                    }
                }

                // Sending and drawing happen under the global lock, which is released after the
                // pass.
                if (autoBid || autoPlay || ticked) {
                    lock = TT365.acquireLock(this.tableManager.timeout * 3 + 1);
                    if (autoBid) {
                        this.sendBidAction();
                    } else if (autoPlay) {
                        this.onTurnEnded(this.activeSeat, false);
                    }

                    if (ticked && TT365.surfaceView != null && TT365.mainView.frameCounter >= TT365.mainView.minFrames
                            && this.canAct() && this.isPlaying()
                            && (this.phase == 1 || this.phase == 2 || this.phase == 3)) {
                        // Redraw only the current seat's area.
                        Canvas canvas = null;
                        boolean locked = false;
                        try {
                            byte seat = this.currentTurn;
                            // The seat must be 0 to 2 because it indexes seatBounds. A cleared
                            // seat (-1) draws nothing.
                            if (seat >= 0 && seat <= 2) {
                                if (BaseView.sizeLevel >= 2) {
                                    this.cardSize.left = this.seatBounds[seat].left;
                                    this.cardSize.top = this.seatBounds[seat].top;
                                }

                                // The badge is skipped when the half-screen chat covers it.
                                if (this.autoPlayMode != 1 || !Frame.intersects(this.bottomArea, this.cardSize)) {
                                    canvas = TT365.mainView.holder.lockCanvas(new Rect(this.cardSize.left, this.cardSize.top,
                                            this.cardSize.left + this.cardSize.width, this.cardSize.top + this.cardSize.height));
                                    if (canvas != null) {
                                        locked = true;
                                        this.drawBadge(canvas);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }

                        if (locked) {
                            try {
                                TT365.mainView.holder.unlockCanvasAndPost(canvas);
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (lock != 0) {
                TT365.releaseLock(lock);
            }

            // lastTick is kept only for cardDelay values 1 to 7 and goes back to -1 outside that
            // range.
            if (this.cardDelay > 0 && this.cardDelay < 8) {
                if ((this.phase == 2 || this.phase == 3) && this.soundEnabled && this.cardDelay != lastTick
                        && this.cardDelay % 2 == 1 && this.tableManager.connection.reader.waitingOnLook <= 0) {
                    lastTick = this.cardDelay;
                }
            } else if (lastTick != -1) {
                lastTick = -1;
            }

            if (this.stopRequested) {
                break;
            }

            ticks = 0;
        }

        this.gameThread = null;
    }
}

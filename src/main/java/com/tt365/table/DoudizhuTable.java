/*
 * Runs one three-seat landlord card-game table (斗地主). It keeps the round's state: hands in a
 * CardBoard, bids, tricks, the turn countdown and the score history. It lays the table, chat and
 * score panels out for half- or full-screen mode, paints them, and routes touches to popups,
 * sub-views, buttons and hand cards. Server packets arrive through onCardsReceived,
 * onServerMessage, onBidReceived, onHandReceived and onPlayReceived, which move phase from 1
 * (dealt) to 2 (bidding), 3 (playing) and 4 (round over); local choices go out through
 * cardData.sendPacket. Layout is lazy: setBounds and the 半屏模式 item raise layoutDirty, layoutDirty2
 * and boundsDirty, and draw() runs layoutPanels, layoutHand and refreshBoard before painting. A
 * background thread in run() ticks the countdown about once a second, fires automatic actions on
 * timeout and finishes rounds, sharing scoreTable, countdown and bidState with the UI thread under
 * this object's lock.
 */
package com.tt365.table;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import com.tt365.Book;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ColumnWidths;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.LayoutPanel;
import com.tt365.MessageLogView;
import com.tt365.MoveType;
import com.tt365.Refreshable;
import com.tt365.RowTable;
import com.tt365.Screen;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.UpdateListener;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.StringHashtable;
import com.tt365.anim.ViewPool;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;
import com.tt365.IntArraySum;
import com.tt365.Sizable;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import com.tt365.anim.Piece;
import com.tt365.widget.Slider;
import android.graphics.Rect;
import android.graphics.Region;
import com.tt365.ChatPanel;
import com.tt365.InfoPanel;
import com.tt365.social.album.AlbumPreviewDialog;
import com.tt365.ListItem;
import com.tt365.PacketData;
import com.tt365.PendingItem;
import com.tt365.SaveData;
import com.tt365.TreeNode;
import com.tt365.net.ChatManager;
import com.tt365.net.weibo.AccountManager;
import java.io.FileOutputStream;
import com.tt365.InputIds;
import com.tt365.R;
import com.tt365.util.ByteCodec;
import com.tt365.util.ShuffleCodec;
import com.tt365.BaseView;
import com.tt365.Overlay;
import com.tt365.Player;
import com.tt365.Resettable;
import com.tt365.ServerConnector;
import com.tt365.ServerSyncThread;
import com.tt365.TableAddon;
import com.tt365.TableListener;
import com.tt365.TimedText;
import com.tt365.TimerView;
import java.util.Random;
import com.tt365.AudienceDialog;
import com.tt365.Contact;
import com.tt365.PopupPanel;

/*
 * 斗地主桌子。
 */
public final class DoudizhuTable extends ChatLayout implements
		FileCallback, ValueHolder, ScrollListener,
		UpdateListener, VisibilityListener, ItemClickListener,
		MenuListener, Refreshable, LayoutPanel,
		Updatable, Runnable {

	public static StringHashtable sharedUtil=new StringHashtable();
	/**
	 * Shared by every table and reloaded by each constructor from images/ddz_dzbg.png.
	 */
	public static BitmapHolder sharedDialog=null;
	/**
	 * Landlord badge, drawn 32 pixels square next to the landlord's avatar in compact mode; also
	 * loaded by the constructor.
	 */
	public static BitmapHolder dealerMark=null;
	public static String[] seatNames={"下家","右家","左家"};
	/**
	 * Main-menu labels in half-screen mode; the check marks of 接受聊天 (position 3) and 开声音 (position
	 * 4) are kept in step with chatAccepted and soundEnabled.
	 */
	public static String[] playerMenuItems={"得分","聊天","旁观者",
			"接受聊天","开声音","背景","半屏模式","帮助","取消","离去"};
	/**
	 * Full-screen menu labels: there are no 聊天 or 旁观者 entries, the two toggles sit at positions 1
	 * and 2, and 半屏模式 sits at 4, where showMenu always checks it.
	 */
	public static String[] menuLabels={"得分","接受聊天","开声音","背景",
			"半屏模式","帮助","取消","离去"};
	/**
	 * Whatever the names suggest, layoutHand uses cardWidth, cardHeight, cardGap and handTop to
	 * hold the own-hand strip's left x, top y, width and height; paintFrame locks exactly that
	 * rectangle.
	 */
	public int cardWidth;
	public int cardHeight;
	public int cardGap;
	public int handTop;
	/**
	 * Left edge used for the first own-hand card; drawTable recomputes it each paint from the
	 * avatar position or the centred row width.
	 */
	public int boardX;
	public String[] playerNames=new String[3];
	/**
	 * Player ids per seat, filled by loadSeats; deal packets are matched against them, and run()
	 * sends them back in PLAYER_DATA requests when a round ends.
	 */
	public short[] playerCardIds=new short[3];
	public FrameCursor[] avatars=new FrameCursor[3];
	/**
	 * Tap rectangles of the three avatars, rewritten on every paint by drawTable and drawSeats.
	 */
	public HitBox[] hitRects=new HitBox[3];
	public int avatarSize=60;
	/**
	 * Seat whose avatar is currently pressed and framed in red; -1 when none.
	 */
	public int selectedSeat=-1;
	/**
	 * Seat whose player popup was opened last; the confirmPopup actions read the player record
	 * from it.
	 */
	public int lastSeat2=-1;
	public Book[] friendList=new Book[3];
	public CardRenderer cardLayout=null;
	public MessageType[] cardStack=new MessageType[0];
	/**
	 * Selection flag per own-hand card, 1 meaning raised; drawTable reallocates it whenever its
	 * length differs from the hand size, which clears every selection.
	 */
	public byte[] cardSelected=new byte[0];
	/**
	 * deckPosition and bidCount are the card count and pixel width of the first hand row, and
	 * boardCols and boardWidth the same for the second row; drawTable resets and refills them on
	 * each paint.
	 */
	public int deckPosition=0;
	public int bidCount=0;
	public int boardCols=0;
	public int boardWidth=0;
	/**
	 * Maximum number of cards per hand row; layoutHand never lets it fall below 10.
	 */
	public int cardSpacing=12;
	/**
	 * Horizontal step between overlapping hand cards, in pixels.
	 */
	public int cardHeight2=18;
	/**
	 * Number of pixels a selected card is raised; also the gap above the first row.
	 */
	public int bottomPadding=10;
	/**
	 * Vertical offset of the second hand row below the first.
	 */
	public int buttonWidth=26;
	/**
	 * The four bid buttons 不叫, 5注, 10注 and 15注; button index f stands for a bid of f*5 注.
	 */
	public CellView[] actionButtons=new CellView[4];
	public MoveType chatPanel=null;
	public CellView[] seatInfoPanel=new CellView[1];
	/**
	 * Index of the pressed seat-info (菜单) button in full screen, cleared to -1 on release.
	 */
	public int dealerSeat=-1;
	/**
	 * Button waiting for the next release: a bid button index while bidding, or 1 for 出牌 and 2 for
	 * 不出 during play; -1 when none.
	 */
	public int hoveredIndex=-1;
	private CellView playButton=null;
	private CellView passButton=null;
	private CellView btnSend=null;
	private CellView btnSkip=null;
	private CellView btnBid=null;
	public byte[] seatStates=new byte[3];
	public byte turnSeat=-1;
	public String[] seatTitles=new String[3];
	private Vector pendingMessages=new Vector();
	/**
	 * Seat whose turn it is, or -1 when no seat is acting.
	 */
	public byte currentSeat=-1;
	public byte previousSeat=-1;
	/**
	 * Seat that made the most recent play in the current trick.
	 */
	public byte lastPlayer=0;
	/**
	 * 0 for an ordinary combination, 1 for a bomb and 3 for the two-joker pair; matchCombo sets it
	 * and uses it to decide what can follow.
	 */
	public byte cardLevel=0;
	public byte passSeat=-1;
	/**
	 * True when the user watches rather than sits at the table: bid and play buttons stay hidden,
	 * and the hand is drawn as backs until the round ends.
	 */
	public boolean autoPlay=false;
	/**
	 * Random order in which the 17 dealt cards are revealed during the deal animation.
	 */
	public int[] cardIds=new int[0];
	public int selectedCount=0;
	public byte bidValue=0;
	public byte bidMultiplier=0;
	/**
	 * Shape key of the combination to beat, for example 1*1 for a single or 3*1*1 for a triple
	 * with one extra card.
	 */
	public String chatText="";
	/**
	 * recvCode of the deciding card of the combination to beat; a following play must exceed it.
	 */
	public byte comboRank=3;
	public Vector chatHistory=new Vector();
	public short lastCardValue=-1;
	/**
	 * Current trick: lastCards holds mine, leftHand the left seat's and discardHands the right
	 * seat's. When a trick closes in onPlayReceived they move to bidHands, lastHandNext and
	 * bottomCards.
	 */
	public MessageType[] lastCards=null;
	public MessageType[] leftHand=null;
	public MessageType[] discardHands=null;
	public MessageType[] bidHands=null;
	public MessageType[] lastHandNext=null;
	public MessageType[] bottomCards=null;
	// 计分板数据
	public short[][] scoreTable=new short[20][3];
	/**
	 * Index of the last filled score row, -1 when no round has been recorded.
	 */
	public short roundCount=-1;
	/**
	 * Running score total per seat, summed from each new row.
	 */
	public short[] scoreDelta=new short[3];
	/**
	 * Plays made by each seat in this round; playCard reads them for the spring doubling.
	 */
	public short[] playCounts=new short[3];
	public byte mySeat=0;
	/**
	 * True while the deal animation runs; input handlers ignore touches and drawTable reveals
	 * cards one by one.
	 */
	public boolean busy=false;
	/**
	 * Spectator entries kept as strings; the 旁观者 item parses them as short player ids.
	 */
	public ArrayList blockedNames=new ArrayList();
	private Thread workerThread=null;
	private TableWorker worker=null;
	private StringBuffer inputBuffer=new StringBuffer();
	public short tableLevel=1;
	public boolean firstRound=true;
	public boolean gameStarted=false;
	/**
	 * During the deal animation, the number of cards shown so far.
	 */
	public short baseScore=20;
	public byte gameState=0;
	public byte bidderSeat=-1;
	public byte callerSeat=-1;
	public int selectedCard=-1;
	public int touchX=0;
	public int touchY=0;
	public int dragDistance=0;
	public int pressedCard=-1;
	public int scrollOffset=0;
	public int focusIndex=-1;
	public int tickCount=0;
	public ScrollableList messageBox=null;
	public boolean menuVisible=false;
	public boolean popupVisible=false;
	public boolean dialogVisible=false;
	public int messageScroll=0;
	public int messageCount=0;
	public boolean chatVisible=false;
	public Frame tableBounds=new Frame();
	public Layout[] cardRects=new Layout[3];
	public Frame handBounds=new Frame();
	public Frame boardBounds=new Frame();
	public Frame buttonBounds=new Frame();
	public MessageLogView chatPanel2=null;
	public Frame chatBounds=new Frame();
	public boolean chatExpanded=false;
	public Frame avatarBounds=new Frame();
	public Frame infoBounds=new Frame();
	public int infoSeat=-1;
	public Frame scoreBounds=new Frame();
	public int touchedButton=-1;
	public int animationFrame=0;
	public int animationStep=0;
	public GridTable bidPanel=null;
	public GridTable cardBoardOther=null;
	public boolean scoreBoardVisible=false;
	public CellView closeButton=new CellView("关闭",0);
	public int bottomBarHeight=42;
	public int viewOffsetX=0;
	public int viewOffsetY=0;
	public boolean dragging=false;
	public boolean longPressed=false;
	public int lastTouchX=0;
	public int lastTouchY=0;
	public long lastTouchTime=0L;
	/**
	 * layoutDirty triggers layoutPanels, layoutDirty2 triggers layoutHand and boundsDirty triggers
	 * the card-image reload.
	 */
	public boolean layoutDirty=true;
	public boolean layoutDirty2=true;
	public boolean boundsDirty=true;
	public boolean hintShown=false;
	public DoudizhuGame game=null;
	public Screen screen=null;
	public short tableState=0;
	/**
	 * Built-in background index, -1 while unset; when configName is not null it names a custom
	 * background file instead.
	 */
	public int backgroundIndex=-1;
	public String configName=null;
	public BitmapHolder backgroundImage=null;
	public boolean backgroundPending=true;
	public int brightness=0;
	public int centerPattern=0;
	/**
	 * Background menu: built-in backgrounds followed by seven fixed rows (see the constructor).
	 */
	public ScrollableList bidMenu=null;
	/**
	 * Brightness popup; tab 1 brightens and tab 2 darkens the background.
	 */
	public BrightnessPopup brightnessBar=null;
	/**
	 * Level list offering 2 to 100 in steps of 2.
	 */
	public ScrollableList actionMenu=null;
	public GameScreen editorScreen=null;
	/**
	 * Popup for the player behind a tapped avatar.
	 */
	public ScrollableList confirmPopup=null;
	public int popupSeat=-1;
	/**
	 * When set, the next saveTheme call does nothing but clear it.
	 */
	public boolean skipThemeSave=false;
	/**
	 * Text colours as ARGB ints: textColor1 for countdowns and bids, textColor2 for card counts,
	 * the landlord tag and the stake, textColor3 for names.
	 */
	public ArgbColor textColor1=new ArgbColor(-65536,false);
	public ArgbColor textColor2=new ArgbColor(-256,false);
	public ArgbColor textColor3=new ArgbColor(-1,false);
	/**
	 * Shows the centre decoration on the table; stored as byte 0 of ints.tt.
	 */
	public boolean hasStoredFlag=true;
	public boolean inputActive=false;
	public boolean keyboardShown=false;
	/**
	 * chatAccepted and soundEnabled are user settings; savedChat and savedHasSound hold the last
	 * stored values, so savePreferences writes only when something changed.
	 */
	public boolean chatAccepted=true;
	public boolean soundEnabled=true;
	public boolean showAvatars=true;
	public boolean savedChat=true;
	public boolean savedHasSound=true;
	public ContactListView contactList=null;
    public String chatInput;
	public int contactIndex=-1;
	public Frame popupBounds=new Frame();
	public MoveType popupButton=null;
	public boolean halfScreen=false;
	/**
	 * Full-screen layout with side panels; savedFullScreen is the stored copy compared by
	 * savePreferences.
	 */
	public boolean fullScreen=false;
	public boolean savedFullScreen=false;
	public long lastActionTime=0L;
	/**
	 * While set, loadBackground returns at once and keeps the current image.
	 */
	public boolean backgroundLocked=false;
	public String statusText="";
	public ProfileEditor profileEditor=null;
	public WeiboPage weiboPage=null;
	public PhotoAlbumView photoAlbum=null;
	public ViewPool viewPool=null;
	public int timerTicks=0;
	public Timer timer=null;
	public TableTimerTask timerTask=null;
	/**
	 * A non-zero value enables animated avatars; stored as byte 1 of ints.tt.
	 */
	public byte avatarAnimFlag=0;
	public Frame animationBounds=new Frame();

   public static BitmapHolder thumbSize = null;
   public byte[] bidValues = new byte[3];
   /**
    * Landlord seat once bidding is decided, -1 before that.
    */
   public byte bidLevel = -1;
   public String[] bidLabels = new String[3];
   /**
    * Indices of the selected hand cards, kept as strings; removeElement works because String
    * equality is used.
    */
   private Vector pendingCards = new Vector<>();
   /**
    * During bidding, the seat taken from the deal packet; during play, the seat that leads the
    * current trick.
    */
   public byte lastBidder = -1;
   /**
    * 0 until the leading seat has played in the current trick; a pass by the leader in that state
    * moves the lead on.
    */
   public byte bidRound = 0;
   /**
    * Round phase: 0 idle, 1 dealt, 2 bidding, 3 playing, 4 round over.
    */
   public byte phase = 0;
   public byte lastSeat = -1;
   private CardBoard cardBoard;
   /**
    * Stake multiplier; doubled for each bomb, for the two-joker pair and for a spring.
    */
   public short bombMultiplier;
   /**
    * 0 when nothing is pending, 2 while my bid buttons are up, 3 while my play buttons are up.
    */
   public byte bidState;
   public int cardIndex;
   public int cardX;
   public int cardY;
   /**
    * Makes the bottom cards face up on the smallest sizes and hides the turn arrow; resetRound and
    * each received play clear it.
    */
   public boolean dirty;
   /**
    * The countdown box; drawSelection moves it to the current seat's cardRects entry on larger
    * sizes before drawing.
    */
   public Frame dealArea = new Frame();
   /**
    * tableArea is the card table; in full screen centerArea and chatArea are the two draggable
    * bars, bottomArea the people panel, rightArea the 菜单 strip and topRect the input strip.
    */
   public Frame tableArea = new Frame();
   public Frame rightArea = new Frame();
   public Frame bottomArea = new Frame();
   public Frame topRect = new Frame();
   public Frame centerArea = new Frame();
   public Frame chatArea = new Frame();
   public int buttonGap;
   public boolean compactCards;
   /**
    * Background filter: 1 brightens by backgroundY percent, any other non-zero value darkens by
    * it, 0 leaves the image as is.
    */
   public int filterMode;
   public int backgroundY;
   /**
    * Help-text overlay; while it exists draw() paints only it.
    */
   public ChatInputPanel overlay;
   public ContactListView audienceDialog;
   /**
    * 1 while the half-screen chat bar is shown, -1 after the user closes it.
    */
   public int drawMode;
   /**
    * Rectangle for the text-input field, computed by layoutButtons and handed to
    * TT365.configHolder.
    */
   public Frame chatArea2 = new Frame();
   public ProfileEditor animator;
   public WeiboPage cardDealer;
   public PhotoAlbumView albumDialog;
	public static BitmapHolder tableIcon = null;
	public static BitmapHolder seatIcon = null;
	private Thread animThread;
	private StringBuffer keyBuilder = new StringBuffer();

	public boolean autoPlay2;
	/**
	 * Makes run() leave its loop after the current pass.
	 */
	public boolean finishFlag;
	/**
	 * Seconds left in the current turn; changed under this object's lock.
	 */
	public short countdown;
	/**
	 * Bid button that gets the red highlight frame.
	 */
	public byte actionIndex;
    public DoudizhuGame cardData;
	public int brightnessMode;
	public int brightnessLevel;
	/**
	 * Last 接受聊天 value reported to the server by syncHalfScreen.
	 */
	public boolean halfScreenSent;
	public int effectIndex;
	public byte avatarEffects;
	public ViewPool cardCache;										//头像动画对象的缓存
	public int cardSeq;
    public static BitmapHolder sharedBitmap = null;
    /**
     * Own-hand touch geometry read by onTouchDown: handY is the top, cardsX the left edge, then
     * row counts and widths, cardStep between cards, raiseOffset and rowOffset for the second row.
     */
    public int handX;
    public int handY;
    public int handWidth;
    public int cardsX;
    public MessageLogView[] seatLogs = new MessageLogView[3];
    public int firstRowCount = 0;
    public int firstRowWidth = 0;
    public int secondRowCount = 0;
    public int secondRowWidth = 0;
    public int cardStep = 18;
    public int raiseOffset = 10;
    public int rowOffset = 26;
    public InfoPanel infoPanel = null;
    public CellView[] sideButtons = new CellView[1];
    public int pressedSideButton = -1;
    public int pressedAction = -1;
    /**
     * Cards last played by me, the left seat and the right seat, drawn by drawSeatHands.
     */
    public Card[] selfPlayed = null;
    public Card[] leftPlayed = null;
    public Card[] rightPlayed = null;
    /**
     * Which buttons onTouchDown tests: 2 for the bid buttons, 3 for 出牌 and 不出.
     */
    public byte buttonMode;
    /**
     * Number of play timeouts this round; setCountdown takes 10 seconds off the turn timer for
     * each.
     */
    public int bonusPoints;
    public boolean verticalSplit;
    /**
     * -1 for no drag, 1 while dragging the centerArea bar, 2 while dragging the chatArea bar;
     * dragRect is the moving copy.
     */
    public int dragMode;
    public Frame dragRect;
    public int dragAxis;
    public int dragStartX;
    public int dragStartY;
    public boolean panelOpen;
    public CellView panelButton;
    public int touchStartX;
    public int touchStartY;
    public long lastTickTime;
    public boolean seatsClickable;
    public ScrollableList settingsMenu;
    public int colorIndex;
    public ArgbColor colorA;
    public ArgbColor colorB;
    public ArgbColor colorC;
    public boolean optionChecked;
    public boolean popupDismissed;
    public boolean chatEnabled;
    public boolean savedSound;
    public ChatInputPanel chatInputPanel;
    public int layoutMode;
    /**
     * Set when the chat bar was closed for a popup, animation or hidden panel, so that setVisible
     * or the deal code reopens it later.
     */
    public boolean autoSwitched;
    /**
     * Set by reset2 so resources are released only once; also stops startBlinkTimer.
     */
    public boolean disposed;
    public WeiboPage expressionDialog;
    public AlbumPreviewDialog photoSelectDialog;
    public Timer blinkTimer;
    public TimeoutTask blinkTask;
    public Frame viewBounds = new Frame();

    public static HitBox primaryHitBox = null;
    public static HitBox secondaryHitBox = null;
    public int layoutLeft;
    public int layoutTop;
    public int layoutWidth;
    public int layoutHeight;
    public BitmapHolder[] seatBitmaps = new BitmapHolder[3];
    public FrameCursor[] seatCursors = new FrameCursor[3];
    public TableInfo tableInfo = null;
    public byte[] pendingData = new byte[0];
    public int roundValue = 0;
    public int scoreValue = 0;
    public int stepValue = 0;
    public int timeValue = 18;
    public CellView[] widgets = new CellView[4];
    public PacketData lastPacket = null;
    public int markedIndex = -1;
    public byte resultCode = -1;
    public int[] cardValues = new int[0];
    public ListItem currentScreen;
    public short cursorIndex;
    public boolean hasCustomSkin;
    public GameScreen animator2;
    public boolean backgroundChanged;

    public static BitmapHolder tableBitmap = null;

    /**
     * Bid button that carried the red frame in the previous paint, so draw() can erase that frame.
     */
    public byte playPhase;

    public int hoveredCard;

    /**
     * Set when a round ends; run() then finishes the round on its next pass.
     */
    public boolean isAnimating;

    public int dragDirX;

    public boolean showGridPanel;

    public CellView aiPlayer;

    /**
     * Time the last avatar sync started; onVisibilityChanged reloads only photos modified after
     * it.
     */
    public long lastLoadTime;

    public Frame handArea;
    public int                    boardY;
    public int                    col;
    public int                    row;
    public int                    textSize      = 12;
    public TableAddon             addon         = null;
    /**
     * True while the score-history overlay with its aiPlayer button is shown.
     */
    public boolean                autoPlay3;
    public boolean                isWaiting;
    public boolean                confirmFlag;
    public boolean landlordChosen;
    public boolean verticalMode;
    public boolean hasSavedChat;

//############################################################
// 构造函数
//############################################################

	public DoudizhuTable(DoudizhuGame game,short mode) {

		this.game=game;
		this.tableState=0;

		// cardRects holds one Layout per seat; drawSeats writes where each seat's countdown box
		// goes, so every entry must exist before the first paint.
		for (int f=0; f<cardRects.length; ++f)
		cardRects[f]=new Layout();

		this.initialize();

		// Reads up to 100 bytes of doudz3/stores/ints.tt under TT365.dataDir. Byte 0 equal to 1
		// turns the centre decoration on and any other value turns it off; byte 1, when present,
		// sets avatarAnimFlag. A missing directory or file, an empty file or any read error keeps
		// the defaults true and 0.
		try {

			File dir=new File(TT365.dataDir,"doudz3");

			if (dir.exists()) {

				File storesDir=new File(dir,"stores");

				if (storesDir.exists()) {

					File intsFile=new File(storesDir,"ints.tt");

					if (intsFile.exists()) {

						int size;

						if ((size=(int)intsFile.length())>100)
						size=100;

						// An empty file skips the read, so buf[0] is never indexed on a
						// zero-length buffer.
						if (size>0) {

							FileInputStream sfis=null;

							try {

								sfis=new FileInputStream(intsFile);
								byte[] buf=new byte[size];
								sfis.read(buf);

								if (buf[0]==1)
								hasStoredFlag=true;
								else
								hasStoredFlag=false;

								if (buf.length>1)
								this.avatarAnimFlag=buf[1];

							} catch (Throwable e) {

								;

							}

							// The stream is closed after the inner try, whether or not the read
							// threw; if it never opened, null is passed.
							FileUtil.syncAndClose(sfis);

						}

					}

				}

			}

		} catch (Throwable e) {

			;

		}

		// loadConfig runs before the menus are built because it sets the text colours and either
		// configName or backgroundIndex, which decide the background menu's highlighted row.
		this.loadConfig();
		this.chatPanel2=new MessageLogView(this,0);
		// These placeholder names do not last: resetScores, called a few steps later, sets every
		// seat name to the empty string.
		this.playerNames[0]="e";
		this.playerNames[1]="s";
		this.playerNames[2]="w";
		// chatPanel must exist before resetScores, which passes it to detachPanel.
		this.chatPanel=new MoveType("菜单",2);
		String[] panelTexts={"菜单"};

		// Only one seat-info button is built, labelled 菜单; in full screen draw() centres it in
		// rightArea and releasing it opens the main menu.
		for (int index=0; index<panelTexts.length; ++index) {

			this.seatInfoPanel[index]=new CellView(panelTexts[index],0);
			this.seatInfoPanel[index].paintSlot=lowIndex1;
			this.seatInfoPanel[index].width=lineHeight*2+lineHeight;
			this.seatInfoPanel[index].height=lineHeight+lineHeight/4;

		}

		// btnBid (开始) stays hidden until a round ends; releasing it sends Commands.nextRound and
		// hides it again.
		this.btnBid=new CellView("开始",0);
		this.btnBid.paintSlot=lowIndex1;
		this.btnBid.visible=false;
		this.playButton=new CellView("出牌",0);
		this.playButton.paintSlot=lowIndex1;
		this.passButton=new CellView("不出",0);
		this.passButton.paintSlot=lowIndex1;
		// 发送 and 关闭 fill the strip below dividerY, two pixels short of its height;
		// layoutSideButtons positions them later.
		this.btnSend=new CellView("发送",0);
		this.btnSend.paintSlot=lowIndex1;
		this.btnSend.width=lineHeight*2+lineHeight/2;
		this.btnSend.height=screenHeight-dividerY-2;
		this.btnSkip=new CellView("关闭",0);
		this.btnSkip.paintSlot=lowIndex1;
		this.btnSkip.width=lineHeight*2+lineHeight/2;
		this.btnSkip.height=screenHeight-dividerY-2;
		// Button index f stands for f*5 注: index 0 is 不叫, and releasing index 1, 2 or 3 sends 5,
		// 10 or 15. Screens under 130 pixels wide get the short labels, with // meaning no bid.
		String[] bidTexts={"不叫","5注","10注","15注"};

		if (screenWidth<130)
		bidTexts=new String[]{"//","5","10","15"};

		for (short f=0; f<bidTexts.length; ++f) {

			this.actionButtons[f]=new CellView(bidTexts[f],0);
			this.actionButtons[f].paintSlot=lowIndex1;

		}

		// resetScores and resetRound give a new table an empty score history, a fresh CardBoard
		// and phase 0; resetRound touches actionButtons, so the buttons above must already exist.
		this.resetScores();
		this.resetRound();
		// messageBox is the main menu; its check marks at 3 (接受聊天) and 4 (开声音) mirror chatAccepted
		// and soundEnabled in the half-screen label list.
		this.messageBox=new ScrollableList(1,lineHeight,0);
		this.messageBox.labels=DoudizhuTable.playerMenuItems;
		boolean[] menuChecks=new boolean[this.messageBox.labels.length];

		for (int index=0; index<menuChecks.length; ++index)
		menuChecks[index]=false;

		if (this.chatAccepted)
		menuChecks[3]=true;
		else
		menuChecks[3]=false;

		if (this.soundEnabled)
		menuChecks[4]=true;
		else
		menuChecks[4]=false;

		this.messageBox.checked=menuChecks;
		this.messageBox.enabled=true;
		this.messageBox.listener=this;
		this.messageBox.dragging=false;

		try {

			// Both shared bitmaps are static and reloaded by every new table; a load failure is
			// swallowed, leaving a holder that may have no bitmap.
			sharedDialog=new BitmapHolder();
			BitmapHolder.loadFromAssets(sharedDialog,TT365.mainView.getResources().
					getAssets(),"images/ddz_dzbg.png",1);

		} catch (Throwable e) {

			;

		}

		try {

			dealerMark=new BitmapHolder();
			BitmapHolder.loadFromAssets(dealerMark,TT365.mainView.getResources().
					getAssets(),"images/ddz_laird.png",1);

		} catch (Throwable e) {

			;

		}

		// 计分表格
		this.bidPanel=new GridTable(this,0);
		// bidPanel lists the people at the table in full screen under 角色, 名字, 积分 and 称号; column
		// type 1 marks the score column.
		String[] bidTitles={"角色","名字","积分","称号"};
		this.bidPanel.titles=bidTitles;
		byte[] scoreTypes={0,0,1,0};
		RowTable bidRows=new RowTable();
		bidRows.columnTypes=scoreTypes;
		this.bidPanel.tableData=bidRows;
		this.cardLayout=new CardRenderer(game);
		// 历史报表对话框
		this.cardBoardOther=new GridTable(this,0);
		// cardBoardOther is the score-history grid with a frozen layout; its four titles stay
		// blank until buildScoreBoard fills them with 序号 and the three seat names.
		this.cardBoardOther.gridColor=new ArgbColor(255,255,232);
		this.cardBoardOther.frozen=true;
		String[] historyTitles={"","","",""};
		this.cardBoardOther.titles=historyTitles;
		byte[] historyStyles={1,1,1,1};
		this.cardBoardOther.columnStyles=historyStyles;
		byte[] historyTypes=new byte[4];
		RowTable historyRows=new RowTable();
		historyRows.columnTypes=historyTypes;
		this.cardBoardOther.tableData=historyRows;
		// All three dirty flags start true, so the first layout is done here instead of waiting
		// for draw().
		this.layoutScoreTable();

		if (this.layoutDirty)
		this.layoutPanels();

		if (this.layoutDirty2)
		this.layoutHand();

		if (this.boundsDirty)
		this.refreshBoard();

		// actionMenu offers levels 2, 4, ... 100: entry i reads as (i+1)*2, which the actionMenu
		// branch of onItemClick passes to brightnessBar. Index 0 gives 2 and index 49 gives 100.
		this.actionMenu=new ScrollableList(1,lineHeight,0);
		String[] items=new String[50];
		boolean[] flags=new boolean[50];

		for (int index=1; index<=50; ++index) {

			items[index-1]=""+index*2;
			flags[index-1]=false;

		}

		this.actionMenu.labels=items;
		this.actionMenu.checked=flags;
		this.actionMenu.listener=this;
		this.actionMenu.dragging=false;
		this.brightnessBar=new BrightnessPopup(true,0);
		this.brightnessBar.listener=this;
		this.brightnessBar.pressed=false;
		this.bidMenu=new ScrollableList(1,lineHeight,0);
		// bidMenu is the background menu: one row per built-in background, then seven fixed rows:
		// 自定义背景, 背景亮度调整, 中心装饰图案, three text colours and 取消. With four backgrounds optionCount is
		// 11, the decoration row is 6, the colour rows are 7 to 9 and 取消 is 10.
		int optionCount=TT365.backgroundNames.length+7;
		String[] optionLabels=new String[optionCount];
		boolean[] optionChecks=new boolean[optionCount];
		BitmapHolder[] optionIcons=new BitmapHolder[optionCount];
		ArgbColor[] columnItemColors=new ArgbColor[optionCount];

		for (int index=0; index<optionCount; ++index) {

			optionChecks[index]=false;
			optionIcons[index]=null;
			columnItemColors[index]=null;

		}

		// optionCount-5 is the 中心装饰图案 row, whose check mark shows hasStoredFlag.
		if (this.hasStoredFlag)
		optionChecks[optionCount-5]=true;

		// The three text-colour rows show the header icon tinted with textColor1, textColor2 and textColor3,
		// in that order.
		optionIcons[optionCount-4]=ScrollableList.headerIcon;
		columnItemColors[optionCount-4]=textColor1;
		optionIcons[optionCount-3]=ScrollableList.headerIcon;
		columnItemColors[optionCount-3]=textColor2;
		optionIcons[optionCount-2]=ScrollableList.headerIcon;
		columnItemColors[optionCount-2]=textColor3;

		for (int index=0; index<TT365.backgroundNames.length; ++index)
		optionLabels[index]=TT365.backgroundNames[index];

		optionLabels[TT365.backgroundNames.length]="自定义背景";
		optionLabels[TT365.backgroundNames.length+1]="背景亮度调整";
		optionLabels[TT365.backgroundNames.length+2]="中心装饰图案";
		optionLabels[TT365.backgroundNames.length+3]="文字颜色1";
		optionLabels[TT365.backgroundNames.length+4]="文字颜色2";
		optionLabels[TT365.backgroundNames.length+5]="文字颜色3";
		optionLabels[TT365.backgroundNames.length+6]="    取消";
		this.bidMenu.labels=optionLabels;
		this.bidMenu.itemIcons=optionIcons;
		this.bidMenu.itemColors=columnItemColors;
		this.bidMenu.checked=optionChecks;

		// A custom file highlights the 自定义背景 row; otherwise the built-in index is used, and the
		// default -1 is raised to row 0.
		if (this.configName!=null)
		this.bidMenu.hoverRow=TT365.backgroundNames.length;
		else
		this.bidMenu.hoverRow=this.backgroundIndex;

		if (this.bidMenu.hoverRow<0)
		this.bidMenu.hoverRow=0;

		this.bidMenu.listener=this;
		this.bidMenu.dragging=false;
		this.layoutButtons();

		// hitRects must exist before painting, since drawTable and drawSeats write each seat's
		// avatar rectangle into them.
		for (int index=0; index<this.hitRects.length; ++index)
		this.hitRects[index]=new HitBox();

		// confirmPopup is the per-player popup; onTouchUp-style handling in setScroll rebuilds its
		// labels on each opening, and its last entry 头像动画 is checked while avatarAnimFlag is above
		// 0.
		this.confirmPopup=new ScrollableList(1,lineHeight,0);
		this.confirmPopup.labels=new String[5];
		this.confirmPopup.labels[0]="加为TT好友";
		this.confirmPopup.labels[1]="看资料";
		this.confirmPopup.labels[2]="看相册";
		this.confirmPopup.labels[3]="看微博";
		this.confirmPopup.labels[4]="头像动画";
		this.confirmPopup.checked=new boolean[5];

		for (int index=0; index<this.confirmPopup.checked.length; ++index)
		this.confirmPopup.checked[index]=false;

		if (this.avatarAnimFlag>0)
		this.confirmPopup.checked[4]=true;

		this.confirmPopup.hoverRow=-1;
		this.confirmPopup.listener=this;
		this.confirmPopup.dragging=false;

	}

	/**
	 * Writes chatAccepted, soundEnabled and fullScreen to the DB_Set shared preferences only when
	 * one differs from its saved copy. The copies are updated after the attempt even if the write
	 * threw, so a later call with the same values does nothing.
	 */
	private void savePreferences() {

		if (savedChat==chatAccepted&&savedHasSound==soundEnabled&&
				savedFullScreen==fullScreen)
		return;

		try {

			SharedPreferences settings=TT365.instance.
			getSharedPreferences("DB_Set",Context.MODE_PRIVATE);
			SharedPreferences.Editor preferenceEditor=settings.edit();
			preferenceEditor.putBoolean("DB_Set_HasChat",chatAccepted);
			preferenceEditor.putBoolean("DB_Set_HasSound",soundEnabled);
			preferenceEditor.putBoolean("DB_Set_FullScreenMode",fullScreen);
			preferenceEditor.commit();

		} catch (Throwable e) {

			e.printStackTrace();

		}

		savedChat=chatAccepted;
		savedHasSound=soundEnabled;
		savedFullScreen=fullScreen;

	}

	/**
	 * 按本方座位顺序填写历史得分表，最后一行为总计。
	 */
	private void buildScoreBoard() {

		cardBoardOther.titles[0]="序号";
		String[] sides={"下","右","左"};

		for (int index=0; index<3; ++index) {

			int seat=(mySeat+index)%3;
			cardBoardOther.titles[index+1]=playerNames[seat]+"("+sides[index]+")";

		}

		RowTable rows=new RowTable();
		int rounds;

		synchronized (this) {

			rounds=roundCount+1;

		}

		for (int round=0; round<rounds; ++round) {

			String[] row=new String[4];
			row[0]=""+(round+1);

			synchronized (this) {

				for (int index=0; index<3; ++index)
				row[index+1]=""+(int)scoreTable[round][(mySeat+index)%3];

			}

			rows.addRow(row);

		}

		String[] totals=new String[4];
		totals[0]="总计";

		synchronized (this) {

			for (int index=0; index<3; ++index)
			totals[index+1]=""+(int)scoreDelta[(mySeat+index)%3];

		}

		rows.addRow(totals);
		rows.complete();
		cardBoardOther.tableData=rows;
		cardBoardOther.layout();
		scoreBoardVisible=true;
		Screen current=TT365View.getSelectedListener();

		if (current!=null&&current==screen)
		TT365.postUpdate((UpdateListener)this);

	}

	/**
	 * Places the history grid on the upper part of the screen: its height is half the space below
	 * the title bar minus bottomBarHeight, which is kept free for the 关闭 strip, and it is centred
	 * vertically above dividerY.
	 */
	private void layoutScoreTable() {

		cardBoardOther.fontIndex=tableFont;
		cardBoardOther.headerFontIndex=tableHeaderFont;
		cardBoardOther.rowHeight=fontHeights[bidPanel.fontIndex]+10;
		Frame bounds=new Frame();
		bounds.x=2;
		bounds.width=screenWidth-4;
		bounds.height=(screenHeight-TT365.titleBarHeight)/2-bottomBarHeight;
		bounds.y=TT365.titleBarHeight+(dividerY-TT365.titleBarHeight-bounds.height-bottomBarHeight)/2;
		// 各列宽度按权重分配
		int[] weights={1,2,2,2};
		// Weights 1,2,2,2 split the width into sevenths, and the integer remainder goes to the
		// first name column. Example: screenWidth 320 leaves 314, giving 44, 89, 89 and 89, a sum
		// of 311, so column 1 becomes 92.
		int totalWeight=0;

		for (int index=0; index<weights.length; ++index)
		totalWeight+=weights[index];

		int[] widths=new int[4];
		int available=bounds.width-2;
		int used=0;

		for (int index=0; index<widths.length; ++index) {

			widths[index]=weights[index]*available/totalWeight;
			used+=widths[index];

		}

		if (used<available)
		widths[1]+=available-used;

		Paint paint=fontPaints[cardBoardOther.fontIndex];
		int twoChars=(int)paint.measureText("我我")+1;
		int threeChars=(int)paint.measureText("我我我")+1;

		// No weight in this table is above 3, so every column is raised to at least the width of
		// two CJK characters plus 7 pixels.
		for (int index=0; index<weights.length; ++index) {

			if (weights[index]>3) {

				if (widths[index]<threeChars+7)
				widths[index]=threeChars+7;

			} else if (widths[index]<twoChars+7)
			widths[index]=twoChars+7;

		}

		cardBoardOther.columns=new ColumnWidths(widths);
		cardBoardOther.bounds=bounds;

	}

	/**
	 * Replaces backgroundImage: a built-in asset chosen by backgroundIndex (an out-of-range index
	 * is reset to 0) when configName is null, otherwise a user file from TT365.backgroundDir. A
	 * missing file or any exception falls back to the first built-in background, backgroundPending
	 * is cleared and saveTheme records the result. While backgroundLocked is set nothing changes.
	 */
	private void loadBackground() {

		if (backgroundLocked)
		return;

		backgroundPending=false;
		BitmapHolder.release(backgroundImage);
		backgroundImage=null;

		try {

			if (configName==null) {

				if (backgroundIndex<0||backgroundIndex>TT365.backgroundFiles.length-1)
				backgroundIndex=0;

				backgroundImage=new BitmapHolder();
				BitmapHolder.loadFromAssets(backgroundImage,TT365.mainView.getResources().
						getAssets(),"images/backgrounds/"+TT365.backgroundFiles[backgroundIndex],1);

			} else {

				File file=new File(TT365.backgroundDir,configName);

				if (file.exists()) {

					backgroundImage=new BitmapHolder();
					BitmapHolder.loadFromFile(backgroundImage,file,1);

				}

			}

			// A holder without a bitmap counts as a failed load: it is released so the built-in
			// fallback below applies.
			if (backgroundImage!=null&&backgroundImage.bitmap==null) {

				BitmapHolder.release(backgroundImage);
				backgroundImage=null;

			}

		} catch (Throwable e) {

			backgroundImage=null;

		}

		if (backgroundImage==null) {

			backgroundImage=new BitmapHolder();
			BitmapHolder.loadFromAssets(backgroundImage,TT365.mainView.getResources().
					getAssets(),"images/backgrounds/"+TT365.backgroundFiles[0],1);

		}

		this.saveTheme();

	}

	/**
	 * Stores the chosen background under the doudz3 key. skipThemeSave suppresses exactly one save
	 * and clears itself. With no custom file and an invalid index, only the colours are stored, as
	 * a record that starts with a newline, holds one ARGB value per line and ends with 0, the form
	 * loadConfig parses back. Otherwise the custom or built-in file name is stored along with
	 * brightness, centerPattern and the three colours.
	 */
	private void saveTheme() {

		if (skipThemeSave) {

			skipThemeSave=false;

		} else if (configName==null&&(backgroundIndex<0||backgroundIndex>TT365.backgroundFiles.length-1)) {

			ThemeStore.saveBackground("doudz3","\n"+textColor1.encode()+"\n"+textColor2.encode()+"\n"+
					textColor3.encode()+"\n0\n");

		} else if (configName!=null) {

			ThemeStore.saveBackground("doudz3",configName);
			ArgbColor[] colors={textColor1,textColor2,textColor3};
			ThemeStore.saveSettings("doudz3",configName,brightness,centerPattern,colors);

		} else {

			ThemeStore.saveBackground("doudz3",TT365.backgroundFiles[backgroundIndex]);
			ArgbColor[] colors={textColor1,textColor2,textColor3};
			ThemeStore.saveSettings("doudz3",TT365.backgroundFiles[backgroundIndex],brightness,centerPattern,colors);

		}

	}


   /**
    * Restores the theme written by saveTheme. A null record keeps all defaults, and any exception,
    * such as a number that does not parse, stops reading and keeps whatever was set so far.
    */
   private void loadConfig() {
      try {
         String openChineseInput = ThemeStore.readBackground("doudz3");
         if(openChineseInput == null) {
            return;
         }

         // The saved entry holds either newline-separated colour values or a theme name.
         if(openChineseInput.startsWith("\n")) {
            // A value is read only if a newline ends it, e.g. "\n1\n2" sets textColor1 only.
            int buffer2 = openChineseInput.indexOf('\n', 1);
            if(buffer2 != -1) {
               int str = Integer.parseInt(openChineseInput.substring(1, buffer2));
               this.textColor1 = new ArgbColor(str, false);
               int next = openChineseInput.indexOf('\n', buffer2 + 1);
               if(next != -1) {
                  str = Integer.parseInt(openChineseInput.substring(buffer2 + 1, next));
                  this.textColor2 = new ArgbColor(str, false);
                  int last = openChineseInput.indexOf('\n', next + 1);
                  if(last != -1) {
                     str = Integer.parseInt(openChineseInput.substring(next + 1, last));
                     this.textColor3 = new ArgbColor(str, false);
                  }
               }
            }

            return;
         }

         // For a theme name, readTheme supplies filterMode, backgroundY and up to three colours in
         // that order; fewer than three values leave every default untouched.
         int[] values = ThemeStore.readTheme("doudz3", openChineseInput);
         if(values == null || values.length <= 2) {
            return;
         }

         this.filterMode = values[0];
         this.backgroundY = values[1];
         if(values.length > 2) {
            this.textColor1 = new ArgbColor(values[2], false);
         }

         if(values.length > 3) {
            this.textColor2 = new ArgbColor(values[3], false);
         }

         if(values.length > 4) {
            this.textColor3 = new ArgbColor(values[4], false);
         }

         // A name found in TT365.argsList selects that built-in background by index; any other
         // name is taken as a custom file and kept in configName.
         int colorTheme = -1;

         for(int i = 0; i < TT365.argsList.length; ++i) {
            if(openChineseInput.equals(TT365.argsList[i])) {
               colorTheme = i;
               break;
            }
         }

         if(colorTheme == -1) {
            this.configName = openChineseInput;
         } else {
            this.backgroundIndex = colorTheme;
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Rebuilds the panel rectangles once per layoutDirty. Half-screen mode gives the table
    * everything from the title bar to dividerY, lays the chat log over the lower third of that
    * span and puts the input strip (topRect) below dividerY. Full-screen mode adds the people
    * panel (bottomArea), the 菜单 strip (rightArea) and the two draggable bars centerArea and
    * chatArea, each TT365.getColumnCount() pixels thick.
    */
   private void layoutPanels() {
      if(this.layoutDirty) {
         this.layoutDirty = false;
         if(this.fullScreen) {
            this.tableArea.left = 0;
            this.tableArea.top = TT365.titleBarHeight;
            // Portrait: the table takes the top three quarters; centerArea is a horizontal bar
            // under it; the bottom band holds the chat log on the left two fifths with the input
            // strip under it, the vertical bar chatArea, then bottomArea above rightArea.
            // dragging=true records this orientation for onDrag and onRelease.
            if(screenWidth < screenHeight) {
               this.dragging = true;
               this.tableArea.width = screenWidth;
               this.tableArea.height = screenHeight * 3 / 4;
               this.centerArea.left = 0;
               this.centerArea.top = this.tableArea.top + this.tableArea.height;
               this.centerArea.width = screenWidth;
               this.centerArea.height = TT365.getColumnCount();
               this.chatPanel2.bounds.left = 0;
               this.chatPanel2.bounds.width = screenWidth * 2 / 5;
               this.chatPanel2.bounds.top = this.centerArea.top + this.centerArea.height;
               this.topRect.left = this.chatPanel2.bounds.left;
               this.topRect.width = this.chatPanel2.bounds.width;
               // Below 500 pixels of screen height the input strip is one and a half lines tall;
               // otherwise it matches the half-screen strip below dividerY.
               if(ChatLayout.screenHeight < 500) {
                  this.topRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
               } else {
                  this.topRect.height = ChatLayout.screenHeight - ChatLayout.dividerY;
               }

               this.topRect.top = screenHeight - this.topRect.height;
               this.chatPanel2.bounds.height = this.topRect.top - this.chatPanel2.bounds.top;
               this.chatPanel2.viewWidth = this.chatPanel2.bounds.width;
               this.chatArea.left = this.chatPanel2.bounds.left + this.chatPanel2.bounds.width;
               this.chatArea.width = TT365.getColumnCount();
               this.chatArea.top = this.centerArea.top + this.centerArea.height;
               this.chatArea.height = screenHeight - this.chatArea.top;
               this.bottomArea.left = this.chatArea.left + this.chatArea.width;
               this.bottomArea.top = this.chatArea.top;
               this.bottomArea.width = screenWidth - this.bottomArea.left;
               this.rightArea.width = this.bottomArea.width;
               this.rightArea.left = this.bottomArea.left;
               this.rightArea.height = this.topRect.height;
               this.rightArea.top = screenHeight - this.rightArea.height;
               this.bottomArea.height = this.rightArea.top - this.bottomArea.top;
            } else {
               // Landscape: the table takes three quarters of the width minus 30 pixels,
               // centerArea is a vertical bar beside it, and the right column stacks rightArea,
               // bottomArea (a third of the screen height), the horizontal bar chatArea, the chat
               // log and the input strip.
               this.dragging = false;
               this.tableArea.width = screenWidth * 3 / 4 - 30;
               this.tableArea.height = screenHeight - this.tableArea.top;
               this.centerArea.left = this.tableArea.left + this.tableArea.width;
               this.centerArea.top = TT365.titleBarHeight;
               this.centerArea.width = TT365.getColumnCount();
               this.centerArea.height = screenHeight - this.centerArea.top;
               this.rightArea.left = this.centerArea.left + this.centerArea.width;
               this.rightArea.width = screenWidth - this.rightArea.left;
               this.rightArea.top = this.centerArea.top;
               if(ChatLayout.screenHeight < 500) {
                  this.topRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
               } else {
                  this.topRect.height = ChatLayout.screenHeight - ChatLayout.dividerY;
               }

               this.rightArea.height = this.topRect.height;
               this.bottomArea.left = this.rightArea.left;
               this.bottomArea.width = this.rightArea.width;
               this.bottomArea.top = this.rightArea.top + this.rightArea.height;
               this.bottomArea.height = screenHeight / 3;
               this.chatArea.left = this.bottomArea.left;
               this.chatArea.width = this.bottomArea.width;
               this.chatArea.top = this.bottomArea.top + this.bottomArea.height;
               this.chatArea.height = TT365.getColumnCount();
               this.chatPanel2.bounds.left = this.chatArea.left;
               this.chatPanel2.bounds.width = this.chatArea.width;
               this.chatPanel2.bounds.top = this.chatArea.top + this.chatArea.height;
               this.topRect.left = this.chatPanel2.bounds.left;
               this.topRect.width = this.chatPanel2.bounds.width;
               this.topRect.top = screenHeight - this.topRect.height;
               this.chatPanel2.bounds.height = this.topRect.top - this.chatPanel2.bounds.top;
            }
         } else {
            this.tableArea.left = 0;
            this.tableArea.top = TT365.titleBarHeight;
            this.tableArea.width = screenWidth;
            this.tableArea.height = dividerY - this.tableArea.top;
            this.topRect.left = 0;
            this.topRect.width = screenWidth;
            this.topRect.top = dividerY;
            this.topRect.height = screenHeight - this.topRect.top;
            this.chatPanel2.bounds.left = 0;
            this.chatPanel2.bounds.width = screenWidth;
            this.chatPanel2.bounds.top = dividerY * 2 / 3;
            this.chatPanel2.bounds.height = dividerY - this.chatPanel2.bounds.top;
         }

         this.chatPanel2.viewWidth = this.chatPanel2.bounds.width;
         this.bidPanel.paintIndex = ChatLayout.lowIndex3;
         this.bidPanel.textPaintIndex = ChatLayout.lowIndex4;
         this.bidPanel.headerHeight = ChatLayout.lineHeights[this.bidPanel.paintIndex] + 4;
         // Column weights 3,5,3,4 for 角色, 名字, 积分 and 称号 sum to 15. Example: bottomArea.width 200
         // leaves 198, giving 39, 66, 39 and 52; the 2 leftover pixels make the name column 68.
         // Columns with weight above 3 then get at least three characters plus 7 pixels, the
         // others two characters plus 7.
         int[] widths = new int[]{3, 5, 3, 4};
         int ww = 0;

         for(int i = 0; i < widths.length; ++i) {
            ww += widths[i];
         }

         int[] columns = new int[4];
         int avail = this.bottomArea.width - 2;
         int sum = 0;

         for(int i = 0; i < columns.length; ++i) {
            columns[i] = widths[i] * avail / ww;
            sum += columns[i];
         }

         if(sum < avail) {
            columns[1] += avail - sum;
         }

         Paint paint = ChatLayout.paints[this.bidPanel.paintIndex];
         int narrow = (int)paint.measureText("我我") + 1;
         int wide = (int)paint.measureText("我我我") + 1;

         for(int j = 0; j < widths.length; ++j) {
            if(widths[j] > 3) {
               if(columns[j] < wide + 7) {
                  columns[j] = wide + 7;
               }
            } else if(columns[j] < narrow + 7) {
               columns[j] = narrow + 7;
            }
         }

         this.bidPanel.columnWidths = new IntArraySum(columns);
         // bidPanel shares the bottomArea Frame object, so later changes to bottomArea move the
         // panel too.
         this.bidPanel.bounds = this.bottomArea;
      }
   }

   /**
    * Computes chatArea2, the rectangle handed to TT365.configHolder for the text-input field.
    * Half-screen: it fills the strip below dividerY, 4 pixels short, leaving room on the right for
    * 发送 and 关闭 with half-line gaps. Full screen: it sits in topRect beside the single 发送 button.
    * Example, half-screen with lineHeight 20 and a 320-wide strip: each button is 50 wide, so the
    * field is 320-1-10-50-10-50-10-2 = 187 pixels.
    */
   private void layoutButtons() {
      int th = this.topRect.height - 4;
      int y;
      int x;
      if(!this.fullScreen) {
         th = ChatLayout.screenHeight - ChatLayout.dividerY - 4;
         y = (ChatLayout.screenHeight + ChatLayout.dividerY - th) / 2 + 1;
         x = 2;
      } else {
         y = this.topRect.top + (this.topRect.height - th) / 2;
         x = this.topRect.left + 2;
      }

      int width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
      int w = !this.fullScreen?this.topRect.left + this.topRect.width - 1 - ChatLayout.lineHeight / 2 - width - ChatLayout.lineHeight / 2 - width - ChatLayout.lineHeight / 2 - x:this.topRect.left + this.topRect.width - 2 - width - ChatLayout.lineHeight / 4 - x;
      this.chatArea2.width = w;
      this.chatArea2.height = th;
      this.chatArea2.left = x;
      this.chatArea2.top = y;
   }

   /**
    * Recomputes card metrics and the own-hand strip once per layoutDirty2. The old card size is
    * remembered so that a change sets boundsDirty, which makes refreshBoard and updateTopBox load
    * the card images again.
    */
   private void layoutHand() {
      if(this.layoutDirty2) {
         this.layoutDirty2 = false;
         this.updateMetrics();
         int cw1 = this.cardLayout.cardWidth;
         int ch1 = this.cardLayout.cardHeight;

         int minSide;
         int maxSide;
         // minSide and maxSide make the size tiers below independent of orientation.
         if(this.tableArea.width <= this.tableArea.height) {
            minSide = this.tableArea.width;
            maxSide = this.tableArea.height;
         } else {
            minSide = this.tableArea.height;
            maxSide = this.tableArea.width;
         }

         this.cardLayout.useScaledDraw = false;
         // Tiers: sizeLevel below 2 uses 23x31 cards. With both sides at least 320/400, a table
         // over 500 wide and 700 tall scales the 71x96 artwork by width/500 (600 wide gives
         // 85x115), but if four card heights exceed the table height the scale comes from
         // height/5. Both sides at least 600 use 71x96, a short side under 450 uses 51x68, other
         // large tables 69x93. Smaller tables use 36x48, and sizeLevel 2 or a long side under 250
         // uses 29x40.
         if(sizeLevel < 2) {
            this.cardLayout.cardWidth = 23;
            this.cardLayout.cardHeight = 31;
            this.cardLayout.suitSpacing = 7;
            this.cardLayout.digitWidth = 7;
            this.cardLayout.digitWidthLarge = 7;
            this.cardLayout.digitHeight = 8;
            this.bottomPadding = 7;
            this.buttonWidth = 17;
         } else if(sizeLevel != 2 && maxSide >= 250) {
            if(minSide >= 320 && maxSide >= 400) {
               if(this.tableArea.width > 500 && this.tableArea.height > 700) {
                  this.cardLayout.useScaledDraw = true;
                  this.cardLayout.scale = (double)this.tableArea.width / 500.0D;
                  this.cardLayout.cardWidth = this.tableArea.width * 71 / 500;
                  this.cardLayout.cardHeight = this.tableArea.width * 96 / 500;
                  this.cardLayout.suitSpacing = this.tableArea.width * 17 / 500;
                  this.cardLayout.digitWidth = this.tableArea.width * 17 / 500;
                  this.cardLayout.digitWidthLarge = this.tableArea.width * 17 / 500;
                  this.cardLayout.digitHeight = this.tableArea.width * 21 / 500;
                  this.cardHeight2 = this.tableArea.width * 36 / 500;
                  this.bottomPadding = this.tableArea.width * 20 / 500;
                  this.buttonWidth = this.tableArea.width * 48 / 500;
                  if(this.cardLayout.cardHeight * 4 > this.tableArea.height) {
                     this.cardLayout.cardHeight = this.tableArea.height / 5;
                     this.cardLayout.scale = (double)this.cardLayout.cardHeight / 96.0D;
                     this.cardLayout.cardWidth = (int)(71.0D * this.cardLayout.scale);
                     this.cardLayout.suitSpacing = (int)(17.0D * this.cardLayout.scale);
                     this.cardLayout.digitWidth = (int)(17.0D * this.cardLayout.scale);
                     this.cardLayout.digitWidthLarge = (int)(17.0D * this.cardLayout.scale);
                     this.cardLayout.digitHeight = (int)(21.0D * this.cardLayout.scale);
                     this.bottomPadding = (int)(20.0D * this.cardLayout.scale);
                     this.buttonWidth = (int)(48.0D * this.cardLayout.scale);
                  }
               } else if(minSide >= 600 && maxSide >= 600) {
                  this.cardLayout.cardWidth = 71;
                  this.cardLayout.cardHeight = 96;
                  this.cardLayout.suitSpacing = 17;
                  this.cardLayout.digitWidth = 17;
                  this.cardLayout.digitWidthLarge = 17;
                  this.cardLayout.digitHeight = 21;
                  this.cardHeight2 = 45;
                  this.bottomPadding = 25;
                  this.buttonWidth = 60;
               } else if(minSide < 450) {
                  this.cardLayout.cardWidth = 51;
                  this.cardLayout.cardHeight = this.cardLayout.cardWidth * 96 / 71;
                  this.cardLayout.suitSpacing = 11;
                  this.cardLayout.digitWidth = 11;
                  this.cardLayout.digitWidthLarge = 11;
                  this.cardLayout.digitHeight = 14;
                  this.cardHeight2 = 30;
                  this.bottomPadding = 15;
                  this.buttonWidth = 40;
               } else {
                  this.cardLayout.cardWidth = 69;
                  this.cardLayout.cardHeight = this.cardLayout.cardWidth * 96 / 71;
                  this.cardLayout.suitSpacing = 11;
                  this.cardLayout.digitWidth = 11;
                  this.cardLayout.digitWidthLarge = 11;
                  this.cardLayout.digitHeight = 14;
                  this.cardHeight2 = 38;
                  this.bottomPadding = 20;
                  this.buttonWidth = 50;
               }
            } else {
               this.cardLayout.cardWidth = 36;
               this.cardLayout.cardHeight = 48;
               this.cardLayout.suitSpacing = 11;
               this.cardLayout.digitWidth = 11;
               this.cardLayout.digitWidthLarge = 11;
               this.cardLayout.digitHeight = 14;
               if(maxSide < 300) {
                  this.bottomPadding = 8;
                  this.buttonWidth = 30;
               } else {
                  this.bottomPadding = 10;
                  this.buttonWidth = 35;
               }

               // The overlap step for mid-size tables grows 2 pixels for every 20 pixels of table
               // width, from 20 below 240 up to 30 from 320.
               if(this.tableArea.width < 240) {
                  this.cardHeight2 = 20;
               } else if(this.tableArea.width < 260) {
                  this.cardHeight2 = 22;
               } else if(this.tableArea.width < 280) {
                  this.cardHeight2 = 24;
               } else if(this.tableArea.width < 300) {
                  this.cardHeight2 = 26;
               } else if(this.tableArea.width < 320) {
                  this.cardHeight2 = 28;
               } else {
                  this.cardHeight2 = 30;
               }
            }
         } else {
            this.cardLayout.cardWidth = 29;
            this.cardLayout.cardHeight = 40;
            this.cardLayout.suitSpacing = 7;
            this.cardLayout.digitWidth = 7;
            this.cardLayout.digitWidthLarge = 7;
            this.cardLayout.digitHeight = 8;
            this.bottomPadding = 8;
            this.buttonWidth = 20;
         }

         // The step is capped so at least ten cards fit across the table, and so it stays below
         // the card width minus the rank/suit column, keeping each covered card's corner readable.
         // Example: width 240, 36-wide card, suitSpacing 11: the caps are (240-36)/9 = 22 and
         // 36-2-11 = 23.
         int maxStep = (this.tableArea.width - this.cardLayout.cardWidth) / 9;
         if(this.cardHeight2 > maxStep) {
            this.cardHeight2 = maxStep;
         }

         if(this.cardHeight2 > this.cardLayout.cardWidth - 2 - this.cardLayout.suitSpacing) {
            this.cardHeight2 = this.cardLayout.cardWidth - 2 - this.cardLayout.suitSpacing;
         }

         // rankOffsets are set to 2, 3, 1 and 0 digit widths for the card renderer.
         this.cardLayout.rankOffsets[0] = this.cardLayout.digitWidth * 2;
         this.cardLayout.rankOffsets[1] = this.cardLayout.digitWidth * 3;
         this.cardLayout.rankOffsets[2] = this.cardLayout.digitWidth;
         this.cardLayout.rankOffsets[3] = 0;
         // cardSpacing is the number of cards per row: (width - cardWidth)/step + 1, e.g.
         // (240-36)/22+1 = 10. In compact mode the own avatar plus half a line sits left of the
         // cards, so that width is subtracted first; the avatar starts at one card height, kept
         // within 40..150, and shrinks a pixel at a time while fewer than 10 cards fit.
         if(!this.compactCards) {
            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth) / this.cardHeight2 + 1;
         } else {
            this.avatarSize = this.cardLayout.cardHeight;
            if(this.avatarSize > 150) {
               this.avatarSize = 150;
            }

            if(this.avatarSize < 40) {
               this.avatarSize = 40;
            }

            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth - this.avatarSize - ChatLayout.lineHeight / 2) / this.cardHeight2 + 1;

            while(this.cardSpacing < 10 && this.avatarSize > 40) {
               --this.avatarSize;
               this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth - this.avatarSize - ChatLayout.lineHeight / 2) / this.cardHeight2 + 1;
            }
         }

         // A change of card size marks boundsDirty so the artwork is reloaded at the new size.
         if(cw1 != this.cardLayout.cardWidth || ch1 != this.cardLayout.cardHeight) {
            this.boundsDirty = true;
         }

         // Thumbnails scale against a 240-pixel-wide portrait or 320-pixel-tall landscape base;
         // any exception here, for instance with no thumbSize loaded, is ignored.
         try {
            if(this.tableArea.width < this.tableArea.height) {
               thumbSize.thumbWidth = thumbSize.width * this.tableArea.width / 240;
               thumbSize.thumbHeight = thumbSize.height * this.tableArea.width / 240;
            } else {
               thumbSize.thumbWidth = thumbSize.width * this.tableArea.height / 320;
               thumbSize.thumbHeight = thumbSize.height * this.tableArea.height / 320;
            }
         } catch (Throwable ignored) {
         }

         // The own-hand strip spans the full table width; its left, width, height and top go into
         // cardWidth, cardGap, handTop and cardHeight.
         this.cardWidth = this.tableArea.left;
         this.cardGap = this.tableArea.width;
         // A hand holds up to 20 cards (17 dealt plus 3 bottom cards), so with fewer than 20 per
         // row a second row is reserved, buttonWidth pixels lower, and the strip grows by that
         // much.
         if(this.cardSpacing < 20) {
            this.handTop = this.cardLayout.cardHeight + this.buttonWidth + this.bottomPadding + 2;
         } else {
            this.handTop = this.cardLayout.cardHeight + this.bottomPadding + 2;
         }

         // The strip sits at the bottom of the table with a margin of 1, 3 or 8 pixels for tables
         // under 220, under 320, or taller.
         if(this.tableArea.height < 220) {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 1;
         } else if(this.tableArea.height < 320) {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 3;
         } else {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 8;
         }

         // Compact mode, with avatars and stacked backs at the sides, needs a table at least 280
         // wide and more than four card heights plus 36 pixels above the hand; it is dropped
         // whenever fewer than 10 cards would fit per row.
         if(this.tableArea.width >= 280 && this.cardHeight - this.cardLayout.cardHeight * 2 > this.cardLayout.cardHeight * 2 + 32 + 4) {
            this.compactCards = true;
         } else {
            this.compactCards = false;
         }

         if(this.cardSpacing < 10) {
            this.compactCards = false;
         }

         // Spacing, strip height and strip top are computed again because the compact decision can
         // change how much width the cards get, and with it whether one row is enough.
         if(!this.compactCards) {
            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth) / this.cardHeight2 + 1;
         } else {
            this.avatarSize = this.cardLayout.cardHeight;
            if(this.avatarSize > 150) {
               this.avatarSize = 150;
            }

            if(this.avatarSize < 40) {
               this.avatarSize = 40;
            }

            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth - this.avatarSize - ChatLayout.lineHeight / 2) / this.cardHeight2 + 1;

            while(this.cardSpacing < 10 && this.avatarSize > 40) {
               --this.avatarSize;
               this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth - this.avatarSize - ChatLayout.lineHeight / 2) / this.cardHeight2 + 1;
            }
         }

         // If compact mode still cannot fit 10 cards it is abandoned, and the spacing is finally
         // floored at 10.
         if(this.cardSpacing < 10 && this.compactCards) {
            this.compactCards = false;
            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth) / this.cardHeight2 + 1;
         }

         if(this.cardSpacing < 10) {
            this.cardSpacing = 10;
         }

         if(this.cardSpacing < 20) {
            this.handTop = this.cardLayout.cardHeight + this.buttonWidth + this.bottomPadding + 2;
         } else {
            this.handTop = this.cardLayout.cardHeight + this.bottomPadding + 2;
         }

         if(this.tableArea.height < 220) {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 1;
         } else if(this.tableArea.height < 320) {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 3;
         } else {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 8;
         }

         // 不出 and 出牌 sit one and a half lines above the hand strip, 不出 on the left and 出牌 on the
         // right, separated by two heights of the lowIndex1 font and centred on the table.
         int h = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
         int gap = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
         int buttonY = this.cardHeight - h - ChatLayout.lineHeight - ChatLayout.lineHeight / 2;
         int before = this.tableArea.left + (this.tableArea.width - ChatLayout.lineHeights[ChatLayout.lowIndex1] - gap * 2) / 2;
         this.passButton.setBounds(before, buttonY, gap, h);
         this.playButton.setBounds(before + gap + ChatLayout.lineHeights[ChatLayout.lowIndex1] * 2, buttonY, gap, h);
         // The bid buttons share that row. Narrow screens size them to the text 15; otherwise they
         // are 2.5 lines wide and the gap shrinks from one line toward 0 until four buttons and
         // three gaps fit the table width.
         if(screenWidth < 130) {
            int buttonW = (int)ChatLayout.paints[ChatLayout.lowIndex1].measureText("15") + 2;
            int x = this.tableArea.left + (this.tableArea.width - 6 - buttonW * 4) / 2;

            for(int i = 0; i < this.actionButtons.length; ++i) {
               this.actionButtons[i].setBounds(x, buttonY, buttonW, ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
               x += buttonW + 2;
            }
         } else {
            int buttonW = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
            int buttonH = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
            int space = ChatLayout.lineHeight;
            int x = (this.tableArea.width - space * 3 - buttonW * 4) / 2;

            while(x < 0 && space > 0) {
               --space;
               x = (this.tableArea.width - space * 3 - buttonW * 4) / 2;
            }

            for(int i = 0; i < this.actionButtons.length; ++i) {
               this.actionButtons[i].setBounds(x, buttonY, buttonW, buttonH);
               x += buttonW + space;
            }
         }

         if(this.bidPanel != null) {
            this.bidPanel.top = 0;
            this.bidPanel.left = 0;
         }

         MessageLogView.clampScroll(this.chatPanel2);
         this.layoutSideButtons();
         // dealArea, the countdown box, is first placed at the table's right edge, level with the
         // bottom cards, or at the top centre on the smallest sizes; drawSelection moves it per
         // seat on larger sizes.
         this.dealArea.width = ChatLayout.lineHeights[ChatLayout.lowIndex1] + 4;
         this.dealArea.height = ChatLayout.lineHeights[ChatLayout.lowIndex1] + 4;
         this.dealArea.left = this.tableArea.left + this.tableArea.width - this.dealArea.width - 5;
         this.dealArea.top = this.tableArea.top + (this.cardLayout.cardHeight - this.dealArea.height) / 2;
         if(ChatLayout.sizeLevel < 2) {
            this.dealArea.left = this.tableArea.left + (this.tableArea.width - this.dealArea.width) / 2;
            this.dealArea.top = this.tableArea.top + 0;
         }

         this.buttonGap = ChatLayout.lineHeight + ChatLayout.lineHeight;
         this.layoutScoreTable();
      }
   }

   /**
    * Positions the chat-strip buttons. Half-screen: drawMode 2 keeps only 关闭 at the right (plus
    * the indicator square when items are open); otherwise 关闭 and 发送 are right-aligned, and with
    * open items the indicator square w0 takes the right edge while both buttons shrink a pixel at
    * a time until the gaps reach a quarter line or the buttons reach 2.25 lines. Full screen has
    * only 发送, at the right of topRect.
    */
   private void layoutSideButtons() {
      if(!this.fullScreen) {
         int bw = ChatLayout.lineHeight * 2;
         int gap0 = ChatLayout.lineHeight / 2 + bw;
         int y0 = (screenHeight + dividerY - this.btnSkip.height) / 2;
         int openCount = TT365.getOpenItemCount();
         int w0 = screenHeight - dividerY - 4;
         if(this.drawMode == 2) {
            this.btnSkip.width = gap0;
            this.btnSkip.setPosition(screenWidth - this.btnSkip.width - 1, y0);
            if(openCount > 0) {
               TT365.indicatorWidget.setBounds((screenWidth - w0) / 2, dividerY + 2, w0, w0);
            }
         } else if(openCount <= 0) {
            this.btnSkip.width = gap0;
            this.btnSkip.setPosition(screenWidth - gap0 - 1 - ChatLayout.lineHeight / 2, y0);
            int sendX = this.btnSkip.left - ChatLayout.lineHeight / 2 - gap0;
            this.btnSend.width = gap0;
            this.btnSend.setBounds(sendX, y0, gap0, this.btnSkip.height);
         } else {
            int iconX = screenWidth - 1 - w0;
            TT365.indicatorWidget.setBounds(iconX, dividerY + 2, w0, w0);
            // The freed width is shared by three gaps, so each pixel taken from gap1 widens every
            // gap by about two thirds of a pixel.
            int space = (gap0 * 2 + ChatLayout.lineHeight * 3 / 2 - w0 - gap0 * 2) / 3;
            int gap1 = gap0;

            while(space < ChatLayout.lineHeight / 4 && gap1 > ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4) {
               --gap1;
               space = (gap0 * 2 + ChatLayout.lineHeight * 3 / 2 - w0 - gap1 * 2) / 3;
            }

            int skipX = iconX - space - gap1;
            this.btnSkip.width = gap1;
            this.btnSkip.setPosition(skipX, y0);
            this.btnSend.width = gap1;
            this.btnSend.setPosition(skipX - space - gap1, y0);
         }
      } else {
         this.btnSend.width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;
         this.btnSend.height = this.topRect.height - 8;
         // A strip too short for a button of 1.25 lines gets a button as tall as the whole strip.
         if(this.btnSend.height < ChatLayout.lineHeight + ChatLayout.lineHeight / 4) {
            this.btnSend.height = this.topRect.height;
         }

         int x = this.topRect.left + this.topRect.width - 2 - this.btnSend.width;
         int y = this.topRect.top + (this.topRect.height - this.btnSend.height) / 2;
         this.btnSend.setPosition(x, y);
      }

   }

   /**
    * Consumes boundsDirty and reloads the card images once.
    */
   private void updateTopBox() {
      if(this.boundsDirty) {
         this.boundsDirty = false;
         if(this.cardLayout != null) {
            this.cardLayout.loadImages();
         }

      }
   }

   /**
    * Starts a fresh score history: 20 empty rows and zero totals under the lock shared with the
    * score readers, with roundCount -1 meaning no round yet. Seat names and ids are blanked until
    * loadSeats fills them, and a new CardBoard drops any hand; the people list and bidPanel scroll
    * position are reset as well.
    */
   private void resetScores() {
      this.detachPanel(this.chatPanel);
      synchronized(this) {
         this.scoreTable = new short[20][3];
         this.scoreDelta[0] = this.scoreDelta[1] = this.scoreDelta[2] = 0;
         this.roundCount = -1;
      }

      for(short i = 0; i < 3; ++i) {
         this.playerNames[i] = "";
         this.playerCardIds[i] = 0;
      }

      this.bombMultiplier = 1;
      this.cardBoard = new CardBoard(this);
      if(this.bidPanel != null) {
         if(this.bidPanel.listData != null) {
            this.bidPanel.listData.layoutTopBox();
         }

         this.bidPanel.top = 0;
         this.bidPanel.left = 0;
      }
   }

   /**
    * Clears everything that belongs to one hand. setCountdown runs while phase still holds the
    * previous value, so the phase-3 timeout reduction is decided by that value. The 5注 and 10注 bid
    * buttons, which updateBidLevel may have disabled, are enabled again.
    */
   private void resetRound() {
      this.bidState = 0;
      this.cardBoard = new CardBoard(this);
      this.bidValues = new byte[3];
      this.bidLevel = -1;
      this.bidLabels = new String[3];

      for(short i = 0; i < 3; ++i) {
         this.playCounts[i] = 0;
      }

      this.cardSelected = new byte[0];
      this.pendingCards = new Vector();
      this.currentSeat = -1;
      this.lastBidder = -1;
      this.bidRound = 0;
      this.setCountdown(17);
      this.phase = 0;
      this.lastSeat = -1;
      this.lastPlayer = 0;
      this.cardLevel = 0;
      this.chatText = "";
      this.comboRank = 3;
      this.bombMultiplier = 1;
      this.chatHistory = new Vector();
      this.lastCardValue = -1;
      this.lastCards = null;
      this.leftHand = null;
      this.discardHands = null;
      this.bidHands = null;
      this.lastHandNext = null;
      this.bottomCards = null;
      this.actionButtons[1].enabled = true;
      this.actionButtons[2].enabled = true;
      this.dirty = false;
   }

   /**
    * True while the help overlay or the spectator list replaces the table.
    */
   private boolean isBusy() {
      return this.overlay != null || this.audienceDialog != null;
   }

   /**
    * True only when no help overlay, spectator list, profile, cardDealer view or album is showing
    * and TT365View has no overlay; paintFrame and run() draw straight to the surface only then.
    */
   private boolean isIdle() {
      return this.overlay == null && this.audienceDialog == null && (this.animator == null || this.animator.destroyed) && (this.cardDealer == null || this.cardDealer.finished) && (this.albumDialog == null || this.albumDialog.closed) && !TT365View.hasOverlay();
   }

   /**
    * Enables the 5注 and 10注 bid buttons again, as resetRound does; onHandReceived calls it when a
    * round ends for a seated player.
    */
   private void disableHints() {
      this.actionButtons[1].enabled = true;
      this.actionButtons[2].enabled = true;
   }

   /**
    * Computes cardX and cardY for hand card cardIndex: the first deckPosition cards lie on the top
    * row, stepped cardHeight2 apart, the rest on the second row; a selected card is drawn higher.
    * Spectators and negative indices are skipped. An index past the selection array is pulled back
    * to its last entry, except that index 0 with an empty array allocates a one-entry array.
    * Exceptions are ignored.
    */
   private void updateCardPosition() {
      try {
         if(this.cardIndex < 0 || this.autoPlay) {
            return;
         }

         if(this.cardIndex > this.cardSelected.length - 1) {
            if(this.cardIndex == 0) {
               this.cardSelected = new byte[this.cardIndex + 1];
            } else {
               this.cardIndex = this.cardSelected.length - 1;
            }
         }

         if(this.cardIndex < this.deckPosition) {
            this.cardX = this.boardX + this.cardWidth + this.cardHeight2 * this.cardIndex;
            if(this.cardSelected[this.cardIndex] == 1) {
               this.cardY = this.cardHeight;
            } else {
               this.cardY = this.cardHeight + this.bottomPadding;
            }
         } else {
            // Cards past the first row go on the second row.
            int column = this.cardIndex - this.deckPosition;
            if(column < this.boardCols) {
               this.cardX = column * this.cardHeight2 + (this.boardX + this.cardWidth);
               if(this.cardSelected[this.cardIndex] == 1) {
                  this.cardY = this.cardHeight + this.buttonWidth + 1;
               } else {
                  this.cardY = this.cardHeight + this.buttonWidth + this.bottomPadding + 1;
               }

               this.cardY += this.cardLayout.cardHeight;
            }
         }
      } catch (Throwable ignored) {
      }

   }

	/**
	 * Sets which bid buttons stay usable and which one is highlighted on my turn. With no bid yet
	 * 不叫 (index 0) is highlighted; after a 5 the 5注 button is disabled and 10注 highlighted; after
	 * a 10 the 10注 button is disabled too and 15注 highlighted. Example: bids {0, 10, 0} give
	 * maxBid 10, buttons 1 and 2 off, actionIndex 3.
	 */
	private void updateBidLevel() {
		actionIndex = 0;
		byte maxBid = 0;
		for (int i = 0; i < 3; i++) {
			if (bidValues[i] > maxBid)
				maxBid = bidValues[i];
		}
		if (maxBid > 0) {

			actionButtons[1].enabled = false;

			actionIndex = 2;
			if (maxBid > 5) {

				actionButtons[2].enabled = false;

				actionIndex = 3;
			}
		}
	}

	/**
	 * Notifies a thread waiting on this object's monitor; callers set isAnimating first, which
	 * run() picks up on its next pass.
	 */
	private void wakeLoop() {
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Asks a running loop to stop and polls up to five times at 250 ms for it to clear animThread
	 * on exit. animThread is then cleared regardless, so a new thread always starts here, with
	 * finishFlag and autoPlay2 reset first.
	 */
	private void restartThread() {
		if (animThread != null) {
			requestStop();
		}

		int attempts = 0;
		while (attempts < 5) {
			if (animThread == null)
				break;
			attempts++;
			try {
				Thread.sleep(250L);
			} catch (Throwable e) {
			}
		}

		animThread = null;

		if (animThread == null) {
			animThread = new Thread(this);
			finishFlag = false;
			autoPlay2 = false;
			animThread.start();
		}
	}

	/**
	 * Reports a change of the 接受聊天 setting: CHAT_ON or CHAT_OFF is sent only when chatAccepted
	 * differs from halfScreenSent, the last value sent, which is then updated. Toggling twice
	 * before this runs sends nothing.
	 */
	private void syncHalfScreen() {
		if (halfScreenSent == chatAccepted)
			return;
		if (chatAccepted) {
			byte[] data = { Commands.CHAT_ON };
			cardData.sendPacket(Commands.CHAT_ON, data);
		} else {
			byte[] data = { Commands.CHAT_OFF };
			cardData.sendPacket(Commands.CHAT_OFF, data);
		}
		halfScreenSent = chatAccepted;
	}

	/**
	 * Clears bidState under the lock, which hides the bid or play buttons, then calls
	 * TT365.isCurrentMark for this panel.
	 */
	private void registerTable() {
		synchronized (this) {
			bidState = 0;
		}

		TT365.isCurrentMark((LayoutPanel) this);
	}

	/**
	 * Sends the no-bid answer, READY carrying mySeat and a zero byte, only while my bid buttons
	 * are up. Testing and clearing bidState happen together under the lock, so the 不叫 button and
	 * the countdown timeout in run() cannot both send it.
	 */
	private void sendReadyIfPending() {
		synchronized (this) {
			if (bidState != 2)
				return;
			bidState = 0;
		}

		registerTable();

		byte[] data = new byte[2];
		data[0] = mySeat;
		cardData.sendPacket(Commands.READY, data);
	}

	/**
	 * Closes every open popup among the four menus and the brightness popup; the result says
	 * whether any was open, which lets onTouchDown treat a tap outside them as a plain dismissal.
	 */
	private boolean clearPopupFlags() {
		boolean cleared = false;
		if (bidMenu != null && bidMenu.dragging) {
			bidMenu.dragging = false;
			cleared = true;
		}
		if (confirmPopup != null && confirmPopup.dragging) {
			confirmPopup.dragging = false;
			cleared = true;
		}
		if (messageBox != null && messageBox.dragging) {
			messageBox.dragging = false;
			cleared = true;
		}
		if (brightnessBar != null && brightnessBar.pressed) {
			brightnessBar.pressed = false;
			cleared = true;
		}
		if (actionMenu != null && actionMenu.dragging) {
			actionMenu.dragging = false;
			cleared = true;
		}
		return cleared;
	}

	/**
	 * Builds and opens the main menu near an anchor point. Full screen uses menuLabels, whose 接受聊天
	 * and 开声音 sit at 1 and 2 and whose 半屏模式 at 4 is always checked; half-screen uses
	 * playerMenuItems with the toggles at 3 and 4. The checked array is rebuilt each time to match
	 * the label list.
	 */
	private void showMenu(int anchorX, int anchorY, boolean above) {
		try {
			clearPopupFlags();

			int itemHeight = fontHeight + fontHeight;
			messageBox.setRowHeight(itemHeight);

			if (fullScreen) {
				messageBox.labels = menuLabels;
			} else {
				messageBox.labels = playerMenuItems;
			}

			messageBox.checked = new boolean[messageBox.labels.length];

			for (int i = 0; i < messageBox.checked.length; i++) {
				messageBox.checked[i] = false;
			}

			if (fullScreen) {
				if (chatAccepted) {
					messageBox.checked[1] = true;
				} else {
					messageBox.checked[1] = false;
				}

				if (soundEnabled) {
					messageBox.checked[2] = true;
				} else {
					messageBox.checked[2] = false;
				}

				messageBox.checked[4] = true;
			} else {
				if (chatAccepted) {
					messageBox.checked[3] = true;
				} else {
					messageBox.checked[3] = false;
				}

				if (soundEnabled) {
					messageBox.checked[4] = true;
				} else {
					messageBox.checked[4] = false;
				}
			}

			// Rows are two font heights tall; the width is at least 100 and fits the widest label
			// plus two font heights.
			int menuHeight = messageBox.labels.length * itemHeight + 5;

			int menuWidth = 100;
			Paint paint = paintBelow1;
			for (int i = 0; i < messageBox.labels.length; i++) {
				int width = fontHeight * 2
						+ (int) paint.measureText(messageBox.labels[i]);

				if (menuWidth < width) {
					menuWidth = width;
				}
			}

			// The menu is centred on the anchor, or right-aligned in full screen. It normally
			// rises above the anchor; with above true it opens downward from it.
			int menuX = anchorX - menuWidth / 2;

			if (fullScreen) {
				menuX = screenWidth - menuWidth;
			}

			int menuY = anchorY - menuHeight;

			if (above) {
				menuY = anchorY;
			}

			// A menu that would rise above topBarHeight + 1 is shortened to fit between that line and
			// the anchor.
			if (menuY < topBarHeight + 1) {
				menuHeight = anchorY - topBarHeight - 1;
				menuY = topBarHeight + 1;
			}

			// The range passed to placePopup bounds the menu: from the anchor down to dividerY
			// when opening downward, otherwise from just below topBarHeight to the anchor.
			int minY = topBarHeight + 1;
			int arrowY1 = above ? anchorY : minY;
			int arrowY2 = above ? dividerY : anchorY;

			placePopup(messageBox, menuX, menuY, menuWidth, menuHeight, arrowY1,
					arrowY2);
			messageBox.dragging = true;
		} catch (Throwable e) {
			Log.i("KKK", "ex1=" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Ends my play turn with a pass; the 不出 release calls it with notifySelf true and run() with
	 * false when my countdown expires. Nothing happens unless bidState is 3. With notifySelf true
	 * the selection is cleared, the buttons hidden and the countdown set to 20; on a timeout they
	 * are left unchanged. Either way the turn moves on and TURN_DONE with mySeat is sent.
	 */
	private void onTurnFinished(int seat, boolean notifySelf) {
		try {
			synchronized (this) {
				if (bidState != 3)
					return;
				if (seat == mySeat && notifySelf) {
					pendingCards.removeAllElements();
					for (int i = 0; i < cardSelected.length; i++) {
						cardSelected[i] = 0;
					}
					resetCardLayout();
					bidState = 0;
					countdown = 20;
					currentSeat = (byte) ((currentSeat + 1) % 3);
				}
			}
		} catch (Throwable e) {
		}

		// This assignment replaces the increment above, so the next seat always follows the seat
		// argument.
		currentSeat = (byte) ((seat + 1) % 3);

		if (notifySelf) {
			TT365.isCurrentMark((LayoutPanel) this);
			if (soundEnabled) {
				TT365.recordEvent(com.tt365.R.raw.ddz_pass);
			}
		}

		byte[] data = { mySeat };
		cardData.sendPacket(Commands.TURN_DONE, data);
	}

	/**
	 * Paints the own-hand strip: background, own avatar (with the landlord badge when mySeat is
	 * bidLevel) and up to two rows of cards. While busy, handSize is baseScore and cards are taken
	 * in the random order of cardIds, so the deal appears card by card. Spectators see backs until
	 * the round ends or revealAll is passed.
	 */
	private void drawTable(Canvas canvas, boolean revealAll) {
		try {
			cardBoard.prepare(mySeat);
			int handSize;
			if (busy) {
				handSize = this.baseScore;
			} else {
				handSize = cardBoard.cardCount((int) mySeat);
			}
			if (backgroundImage != null && backgroundImage.bitmap != null) {
				ColorMatrixColorFilter filter = null;
				// brightness mode 1 lightens the background, any other mode darkens it
				if (brightnessMode != 0 && brightnessLevel != 0) {
					// The matrix multiplies red, green and blue by one factor and keeps alpha:
					// level 30 gives 1.3 to lighten or 0.7 to darken.
					ColorMatrix matrix = new ColorMatrix();
					float scale;
					if (brightnessMode == 1) {
						scale = brightnessLevel / 100.0F + 1.0F;
					} else {
						scale = 1.0F - brightnessLevel / 100.0F;
					}
					matrix.set(new float[] { scale, 0.0F, 0.0F, 0.0F, 0.0F,
							0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale,
							0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
					filter = new ColorMatrixColorFilter(matrix);
				}
				TT365.drawBackground(canvas, backgroundImage, tableArea.x,
						tableArea.y, tableArea.x, cardHeight, cardGap,
						handTop, filter);
			} else {
				shapePaint.setARGB(255, 0, 64, 0);
				canvas.drawRect(tableArea.x, cardHeight, cardGap,
						cardHeight + handTop, shapePaint);
			}
			// Row metrics are reset on each paint and refilled below, since updateCardPosition
			// reads them.
			boardCols = 0;
			deckPosition = 0;
			boardWidth = 0;
			bidCount = 0;
			int rowCount;
			// rowWidth is the first row's pixel width: (n-1) overlaps plus one full face, e.g. 10
			// cards with step 22 give 9*22 + faceWidth.
			if (handSize >= cardSpacing) {
				rowCount = cardSpacing;
			} else {
				rowCount = handSize;
			}
			int rowWidth;
			if (rowCount > 0) {
				rowCount--;
				rowWidth = rowCount * cardHeight2 + cardLayout.faceWidth;
			} else {
				rowWidth = 0;
			}
			if (showAvatars) {
				BitmapHolder avatar = null;
				if (!FrameCursor.isEmpty(avatars[mySeat])) {
					avatar = avatars[mySeat].currentFrame();
				}
				if (avatar == null || avatar.drawable == null) {
					avatar = TT365.defaultAvatar();
				}
				// The avatar is centred in the full two-row height, or in one face height when the
				// hand fits one row; the landlord badge takes 32 pixels plus a 5-pixel gap above
				// the avatar.
				int areaHeight = handTop - 1 - this.bottomPadding;
				if (handSize <= cardSpacing) {
					areaHeight = cardLayout.faceHeight;
				}
				// Avatar, half a font height of gap and the first row are centred together in the
				// table width.
				int avatarX = tableArea.x
						+ (tableArea.width - avatarSize - fontHeight / 2 - rowWidth) / 2;
				int avatarY;
				if (mySeat == bidLevel) {
					int top = cardHeight + 1 + this.bottomPadding;
					areaHeight -= 32;
					avatarY = (areaHeight - 5 - avatarSize) / 2 + top;
					if (avatarY < cardHeight) {
						avatarY = cardHeight;
					}
					if (seatIcon != null && seatIcon.bitmap != null) {
						canvas.drawBitmap(seatIcon.bitmap,
								(avatarSize - 32) / 2 + avatarX, avatarY, null);
					}
					avatarY += 37;
				} else {
					int top = cardHeight + 1 + this.bottomPadding;
					avatarY = (areaHeight - avatarSize) / 2 + top;
					if (avatarY < cardHeight) {
						avatarY = cardHeight;
					}
				}
				try {
					if (avatar != null && avatar.drawable != null) {
						avatar.drawable.setBounds(avatarX, avatarY,
								avatarSize + avatarX, avatarSize + avatarY);
						avatar.drawable.draw(canvas);
						if (avatarEffects > 0
								&& FrameCursor.hasFrames(avatars[mySeat])) {
							// An animated avatar gets a Piece from the pool, which plays its
							// frames over the same rectangle.
							Piece piece = obtainPiece(effectIndex);
							effectIndex++;
							piece.area = tableArea;
							piece.frames = avatars[mySeat];
							piece.setBounds(avatarX, avatarY,
									avatarSize + avatarX, avatarSize + avatarY);
							piece.visible = true;
						}
					}
					hitRects[mySeat].x = avatarX;
					hitRects[mySeat].y = avatarY;
					hitRects[mySeat].width = avatarSize;
					hitRects[mySeat].height = avatarSize;
					if (selectedSeat == mySeat) {
						shapePaint.setStyle(Paint.Style.STROKE);
						shapePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(avatarX - 2, avatarY - 2,
								avatarSize + avatarX + 2,
								avatarY + avatarSize + 2, shapePaint);
						shapePaint.setStyle(Paint.Style.FILL);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Cards start half a font height right of the avatar and never left of the table
				// edge.
				boardX = avatarSize + avatarX + fontHeight / 2;
			} else {
				boardX = tableArea.x + (tableArea.width - rowWidth) / 2;
			}
			if (boardX < tableArea.x + 1) {
				boardX = tableArea.x + 1;
			}
			if (handSize > 0) {
				if (handSize >= cardSpacing) {
					deckPosition = cardSpacing;
				} else {
					deckPosition = handSize;
				}
				bidCount = (deckPosition - 1) * cardHeight2
						+ cardLayout.faceWidth;
				int cardX = boardX + tableArea.x;
				resetCardLayout();
				for (int n = 0; n < deckPosition; n++) {
					MessageType card;
					if (busy) {
						card = cardBoard.cardAt(mySeat, cardIds[n]);
					} else {
						card = cardBoard.cardAt(mySeat, n);
					}
					if (card != null) {
						int offset = this.bottomPadding + 1;
						int cardY = cardHeight + offset;
						// The selection array follows the hand size; when they differ, after a
						// play or as the deal reveals one more card, it is reallocated and all
						// selections drop.
						if (cardSelected.length != handSize) {
							cardSelected = new byte[handSize];
						}
						// selected cards are raised
						if (cardSelected[n] == 1) {
							cardY -= this.bottomPadding;
						}
						// Spectators get card backs until the round is over (phase 4) or revealAll
						// is passed.
						if (autoPlay && !revealAll && phase < 4) {
							cardLayout.drawCard(canvas, cardX, cardY, "BG", 0);
						} else {
							cardLayout.drawCard(canvas, cardX, cardY,
									card.label, card.suit);
						}
						cardX += cardHeight2;
					}
				}
				// cards beyond the first row go into a second row
				if (handSize > cardSpacing) {
					// The second row takes the remaining cards, at most cardSpacing of them,
					// buttonWidth pixels below the first row.
					if (handSize >= cardSpacing * 2) {
						boardCols = cardSpacing;
					} else {
						boardCols = handSize - cardSpacing;
					}
					int rowX = boardX + tableArea.x;
					boardWidth = (boardCols - 1) * cardHeight2
							+ cardLayout.faceWidth;
					for (int n = deckPosition; n < deckPosition + boardCols; n++) {
						MessageType card;
						if (busy) {
							card = cardBoard.cardAt(mySeat, cardIds[n]);
						} else {
							card = cardBoard.cardAt(mySeat, n);
						}
						if (card != null) {
							int offset = buttonWidth + 1 + this.bottomPadding;
							int cardY = cardHeight + offset;
							if (cardSelected[n] == 1) {
								cardY -= this.bottomPadding;
							}
							if (autoPlay && !revealAll && phase < 4) {
								cardLayout.drawCard(canvas, rowX, cardY, "BG", 0);
							} else {
								cardLayout.drawCard(canvas, rowX, cardY,
										card.label, card.suit);
							}
							rowX += cardHeight2;
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fits a popup on screen: x is pulled left so the right edge stays on screen and then floored
	 * at 0; the height is cut to maxY - minY; y is raised to minY and then moved up so the bottom
	 * stays above maxY. Example: screen 320, width 150, x 250 becomes 170; a range 40..300 cuts
	 * height 300 to 260 at y 40.
	 */
	private static void placePopup(ScrollableList popup,
			int x, int y, int width, int height, int minY, int maxY) {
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

		if (y < minY) {
			y = minY;
		}

		popup.setBounds(x, y, width, height);
	}

	// Checks whether the played cards form a valid combination that may follow the current one,
	// and records it as the new combination to beat.
	private boolean matchCombo(byte seat, MessageType[] cards) {
		// The combination state lives in cardLevel (0 ordinary, 1 bomb, 3 the two-joker pair),
		// chatText (a shape key), comboRank (recvCode of the deciding card) and bombMultiplier. A
		// seat leads a new trick when it is lastBidder and bidRound is 0; a lead is accepted for
		// any recognised shape and replaces the state.
		boolean allowed = false;

		// A single card leads with key 1*1, or must follow a current single of higher recvCode.
		if (cards.length == 1) {

			if (seat == lastBidder && bidRound == 0) {

				allowed = true;
				cardLevel = 0;
				chatText = "1*1";
				comboRank = cards[0].recvCode;
			} else if (cardLevel == 0 && chatText.equals("1*1")) {

				if (cards[0].recvCode > comboRank) {
					allowed = true;
					comboRank = cards[0].recvCode;
				}
			}

		} else {

			boolean handled = false;

			// Two cards labelled w are accepted at once as the top combination: level 3, key y,
			// rank 18, and the multiplier doubles. No branch below accepts anything after level 3.
			if (cards.length == 2 && cards[0].label.equals("w")
					&& cards[1].label.equals("w")) {

				allowed = true;
				cardLevel = 3;
				chatText = "y";
				comboRank = 18;
				bombMultiplier *= 2;
				handled = true;
			} else {
				allowed = false;
			}

			if (!handled) {
				String key = "";

				int count = cards.length;
				if (count > 0) {
					// version is used as scratch space: it becomes the number of equal-recvCode
					// cards in each card's run. A run ends at the first different code, so equal
					// cards must be adjacent in the input. Example 7,7,7,9: versions 3,3,3,1.
					for (int i = 0; i < count; i++) {
						cards[i].version = 1;
					}

					Vector group = new Vector();
					for (int i = 0; i < count; i++) {
						group.removeAllElements();
						MessageType head = cards[i];
						byte dup = 1;
						if (head.version == 1) {
							for (int j = i + 1; j < count; j++) {
								MessageType other = cards[j];
								if (other.version == 1) {
									if (head.recvCode != other.recvCode) {
										break;
									}
									dup = (byte) (dup + 1);
									group.addElement(other);
								}
							}
							if (dup > 1) {
								head.version = dup;
								for (int j = 0; j < group.size(); j++) {
									MessageType member = (MessageType) group
											.elementAt(j);
									member.version = dup;
								}
							}
						}
					}

					// Cards are sorted by group size, larger first, then by CardBoard.compareCards
					// within a size, so the main group comes first and cards[0] is the deciding
					// card.
					for (int i = 0; i < count; i++) {
						for (int j = i + 1; j < count; j++) {
							MessageType a = cards[i];
							MessageType b = cards[j];
							if (a.version < b.version) {
								MessageType tmp = cards[i];
								cards[i] = cards[j];
								cards[j] = tmp;
							} else if (a.version == b.version) {
								if (CardBoard.compareCards(a, b) < 0) {
									MessageType tmp = cards[i];
									cards[i] = cards[j];
									cards[j] = tmp;
								}
							}
						}
					}

					group.removeAllElements();

					// One representative per rank group is kept in group: 7,7,7,9 yields the first
					// 7 and the 9.
					for (int i = 0; i < count; i++) {
						MessageType current = cards[i];
						group.addElement(current);
						for (; i + 1 < count; i++) {
							MessageType next = cards[i + 1];
							if (current.version != next.version) {
								break;
							}
							if (current.recvCode != next.recvCode) {
								break;
							}
						}
					}

					// Representatives of equal size and consecutive rank (compareCards returning
					// 1) merge into runs: lengths holds the group size and values the run length.
					// Example 3,3,4,4,5,5 gives one entry of size 2, run 3; 7,7,7,9 gives size 3
					// run 1 and size 1 run 1.
					int groupCount = group.size();
					int[] lengths = new int[groupCount];
					int[] values = new int[groupCount];

					int groupIndex = -1;
					for (int i = 0; i < groupCount; i++) {
						MessageType current = (MessageType) group.elementAt(i);
						groupIndex++;
						lengths[groupIndex] = current.version;
						int len = 1;
						while (i + 1 < groupCount) {
							MessageType next = (MessageType) group
									.elementAt(i + 1);
							if (current.version != next.version) {
								break;
							}
							if (CardBoard.compareCards(current, next) != 1) {
								break;
							}
							i++;
							len++;
							current = next;
						}
						values[groupIndex] = len;
					}

					// Entries are ordered by size, then run length, both descending, so the main
					// part of the combination is first.
					for (int i = 0; i <= groupIndex; i++) {
						for (int j = i + 1; j <= groupIndex; j++) {
							int lenA = lengths[i];
							int lenB = lengths[j];
							boolean swap = false;
							if (lenA < lenB) {
								swap = true;
							} else if (lenA == lenB) {
								if (values[i] < values[j]) {
									swap = true;
								}
							}
							if (swap) {
								int tmp = lengths[i];
								lengths[i] = lengths[j];
								lengths[j] = tmp;
								tmp = values[i];
								values[i] = values[j];
								values[j] = tmp;
							}
						}
					}

					// Each entry is written as size*run followed by TT365.appDataPath, and
					// StringSplitter.splitFields turns the result into parts; the code below reads
					// every part as size*run.
					keyBuilder.setLength(0);
					for (int i = 0; i <= groupIndex; i++) {
						keyBuilder.append(String.valueOf(lengths[i]));
						keyBuilder.append("*");
						keyBuilder.append(String.valueOf(values[i]));
						keyBuilder.append(TT365.appDataPath);
					}
					key = keyBuilder.toString();
				}
				String[] parts = com.tt365.strings.StringSplitter.splitFields(
						key, 1);

				// One part: base is the group size and extra the run length.
				if (parts.length == 1) {

					int pos = parts[0].indexOf('*');
					String base = parts[0].substring(0, pos);
					String extra = parts[0].substring(pos + 1);
					int value = Integer.parseInt(base);
					int repeat = Integer.parseInt(extra);

					// A single group: four of a kind is a bomb (key x, level 1) that follows any
					// ordinary combination or a lower bomb and doubles the multiplier; one to
					// three of a kind must repeat the current key with a higher rank.
					if (repeat == 1) {

						if (seat == lastBidder && bidRound == 0) {

							allowed = true;
							if (value <= 4) {
								if (value == 4) {

									cardLevel = 1;
									chatText = "x";
									bombMultiplier *= 2;
								} else {

									cardLevel = 0;
									chatText = parts[0];
								}
							}
							comboRank = cards[0].recvCode;
						} else {

							if (value <= 4) {
								if (value == 4) {
									if (cardLevel == 0) {
										allowed = true;
									} else if (cardLevel == 1) {
										if (cards[0].recvCode > comboRank) {
											allowed = true;
										}
									}

									if (allowed) {

										cardLevel = 1;
										chatText = "x";
										comboRank = cards[0].recvCode;
										bombMultiplier *= 2;
									}
								} else {
									if (cardLevel == 0) {
										if (chatText.equals(parts[0])) {
											if (cards[0].recvCode > comboRank) {
												allowed = true;
												comboRank = cards[0].recvCode;
											}
										}
									}
								}
							}
						}
					} else if (repeat * value >= 5) {

						// Runs such as 1*5 (five singles in sequence) or 2*3 (three consecutive
						// pairs) need at least five cards, size times run; 2*2 gives 4 and is
						// refused.
						if (seat == lastBidder && bidRound == 0) {

							allowed = true;
							cardLevel = 0;
							chatText = parts[0];
							comboRank = cards[0].recvCode;
						} else {
							if (cardLevel == 0) {
								if (chatText.equals(parts[0])) {
									if (cards[0].recvCode > comboRank) {
										allowed = true;
										comboRank = cards[0].recvCode;
									}
								}
							}
						}
					}
				} else {

					// Several parts: the first is the main group and the rest are attached cards.
					int[] counts = new int[parts.length];
					int[] ranks = new int[parts.length];
					for (int i = 0; i < parts.length; i++) {
						int pos = parts[i].indexOf('*');
						counts[i] = Integer.parseInt(parts[i].substring(0, pos));
						ranks[i] = Integer.parseInt(parts[i].substring(pos + 1));
					}

					// Triples with attachments: every attachment must share one size, single or
					// pair, and their run lengths must add up to the triple run, one attachment
					// per triple. The key adds the attached card count: 7,7,7,9 gives 3*1*1, a
					// triple with a pair 3*1*2, two consecutive triples with two singles 3*2*2.
					if (counts[0] == 3) {
						boolean valid = true;
						int total = 0;
						for (int i = 1; i < parts.length; i++) {
							if (counts[i] != counts[1] || counts[i] > 2) {
								valid = false;
							}
							total += ranks[i];
						}
						if (valid && total != ranks[0]) {
							valid = false;
						}
						if (valid) {
							total = 0;
							if (valid) {
								for (int i = 1; i < parts.length; i++) {
									total += counts[i] * ranks[i];
								}
							}
							if (seat == lastBidder && bidRound == 0) {
								cardLevel = 0;
								chatText = parts[0] + "*" + total;
								comboRank = cards[0].recvCode;
								return true;
							}
							if (chatText.equals(parts[0] + "*" + total)) {
								if (cards[0].recvCode > comboRank) {
									allowed = true;
									cardLevel = 0;
									comboRank = cards[0].recvCode;
									return allowed;
								}
							}
						}
					} else if (counts[0] == 4) {
						// Four of a kind with attachments needs two attachment runs of one size:
						// two singles give 4*1*2 and two pairs 4*1*4. These are ordinary level-0
						// combinations, not bombs.
						boolean valid = true;
						int total = 0;
						for (int i = 1; i < parts.length; i++) {
							if (counts[i] != counts[1] || counts[i] > 2) {
								valid = false;
							}
							total += ranks[i];
						}
						if (valid && total != 2) {
							valid = false;
						}
						if (valid) {
							total = 0;
							if (valid) {
								for (int i = 1; i < parts.length; i++) {
									total += counts[i] * ranks[i];
								}
							}
							if (seat == lastBidder && bidRound == 0) {
								cardLevel = 0;
								chatText = parts[0] + "*" + total;
								comboRank = cards[0].recvCode;
								return true;
							}
							if (chatText.equals(parts[0] + "*" + total)) {
								if (cards[0].recvCode > comboRank) {
									allowed = true;
									cardLevel = 0;
									comboRank = cards[0].recvCode;
									return allowed;
								}
							}
						}
					}
				}
			}

		}

		// Apart from the joker pair, a refused play leaves the combination state unchanged, though
		// the cards array has been reordered and its version fields overwritten.
		return allowed;
	}									//为零则禁用头像动画

	/**
	 * 绘制底牌、叫分以及三个座位的昵称、头像和剩余牌数
	 */
	private void drawSeats(Canvas canvas,boolean realStat){
		// Label font depends on size and mode: sizePaint below sizeLevel 4, otherwise paintBelow1
		// in half-screen and paintBelow2 in full screen.
		Paint labelPaint;
		int labelH;
		int labelAscent; 
		
		//确定当前的文本画笔、文字高度以及基线偏移
		if(sizeLevel<4){
			labelPaint=sizePaint;
			labelH=lineHeight;
			labelAscent=ascent;
		}
		else if(!fullScreen){
			labelPaint=paintBelow1;
			labelH=lineHeightBelow1;
			labelAscent=ascentBelow1;
		}
		else{
			labelPaint=paintBelow2;
			labelH=lineHeightBelow2;
			labelAscent=ascentBelow2;
		}
		
		// Names and counts use the font fitTextIndex picks for the text 这是大王 against one card
		// width.
		int fontIndex=fitTextIndex("这是大王", cardLayout.cardWidth, 1);
		int textH=lineHeights[fontIndex];
		int textAscent=ascents[fontIndex];
		Paint paint=paints[fontIndex];
		
		//绘制底牌或者是叫分提示
		if(phase>=(byte)2){
			// The three bottom cards are spread across the top: a fixed 10-pixel gap on larger
			// sizes, otherwise a step capped at one card width plus 2.
			int step=(tableArea.width-labelH*2-cardLayout.cardWidth)/2;
			if(step>cardLayout.cardWidth+2) step=cardLayout.cardWidth+2;
			int x=tableArea.left+(tableArea.width-cardLayout.cardWidth*3-20)/2;
			// During bidding the bottom cards show as backs (hidden while the deal animation
			// runs), and each seat's bid appears around the table centre, starting from the first
			// bidder cardBoard.landlordFlag and stopping at the seat now bidding, which shows ??;
			// a zero bid shows //.
			if(phase==(byte)2){
				if(!busy){
					for(int i=0;i<3;i++,x=(sizeLevel>1)?(x+cardLayout.cardWidth+10):(x+step)){
						cardLayout.drawCard(canvas,x,tableArea.top,"BG",0);
					}
				}

				//绘制各玩家的叫分
				labelPaint.setColor(textColor1.getArgb());
				for(int i=0;i<3;i++){
					int seat=(cardBoard.landlordFlag+i)%3;
					String s;
					if(seat==currentSeat) s="??";
					else if(bidValues[seat]==(byte)0) s="//";
					else s=""+bidValues[seat];
					int centerX=tableArea.left+tableArea.width/2;
					int textY=tableArea.top+cardLayout.cardHeight+(cardHeight-tableArea.top-cardLayout.cardHeight-40)/2;
					// My bid is centred 30 pixels lower, the next seat's starts 30 pixels right of
					// centre and the other seat's ends 30 pixels left of centre.
					if(seat==mySeat) canvas.drawText(s,(float)centerX-(labelPaint.measureText(s)/2.0F),labelAscent+textY+30,labelPaint);
					else if(seat==(mySeat+1)%3) canvas.drawText(s,centerX+30,labelAscent+textY,labelPaint);
					else canvas.drawText(s,(float)(centerX-30)-labelPaint.measureText(s),labelAscent+textY,labelPaint);
					if(seat==currentSeat) break;
				}
			}
			else{
				// After bidding the bottom cards show face up on larger sizes, or when dirty, and
				// the stake appears as bid x multiplier, e.g. 10x2 after one bomb.
				if(sizeLevel>1||dirty){
					
					MessageType[] pCards=cardBoard.getBottomCards();
					if(pCards!=null&&pCards.length==3){
						for(int i=0;i<3;i++){
							cardLayout.drawCard(canvas,x,tableArea.top,pCards[i].label,pCards[i].sendCode);
							x=(sizeLevel>1)?(x+cardLayout.cardWidth+10):(x+step);
						}
					}
				}
				int textY=tableArea.top+(cardLayout.cardHeight-labelH)/2;
				if(sizeLevel<2) textY=tableArea.top;
				labelPaint.setColor(textColor2.getArgb());
				canvas.drawText(new StringBuilder().append(bidValues[bidLevel]).append("x").append(bombMultiplier).toString(),tableArea.left,textY+labelAscent,labelPaint);
			}
		}
		//绘制左侧座位
		int nameTop=tableArea.top+cardLayout.cardHeight+((cardHeight-tableArea.top-cardLayout.cardHeight-textH*3)/2);
		// The left seat is (mySeat+2)%3. Its name is clipped to the left half of the table, and
		// cardRects[j] records the spot just below the name where its countdown box goes.
		int j=(mySeat+2)%3;
		if(sizeLevel<2){
			nameTop=tableArea.top+labelH+((cardHeight-tableArea.top-labelH-textH*3)/2);
			if(nameTop<tableArea.top+labelH) nameTop=tableArea.top+labelH;
		}
		int nameY;
		if(sizeLevel>1){
			int y=nameTop+(textH-2);
			int nameX=tableArea.left;
			if(compactCards){
				nameX+=cardLayout.cardWidth+6;
				y+=avatarSize/2+20;
			}
			canvas.clipRect(nameX,y,tableArea.left+tableArea.width/2-5,y+textH,Region.Op.INTERSECT);
			paint.setColor(textColor3.getArgb());
			canvas.drawText(playerNames[j],nameX,y+textAscent,paint);
			cardRects[j].left=nameX+2;
			cardRects[j].top=y+textH+2;
			// REPLACE with the full screen undoes the half-width clip that kept the left name out
			// of the right half.
			canvas.clipRect(0.0F,0.0F,screenWidth,screenHeight,Region.Op.REPLACE);
			nameY=y-(textH-2);
		}
		else nameY=nameTop;
		int gap=0;
		int count;
		int stackY;
		// Compact mode shows the seat's remaining cards as a stack of backs under the avatar: gap
		// = (space - card - reserved)/(count-1), clamped to 2..cardHeight/6, where reserved covers
		// the avatar and, for the landlord, the badge. Example: space 300, card 48, reserved 80,
		// 17 cards: 172/16 = 10, capped at 8.
		if(compactCards){
			count=(phase>=(byte)2)?(cardBoard.countCards(j)):0;
			int reserved=avatarSize+lineHeight/2;
			if(phase>=(byte)2&&j==bidLevel) reserved+=37;
			int top=tableArea.top+cardLayout.cardHeight;
			top+=cardLayout.cardHeight/4;
			int bottom=cardHeight-cardLayout.cardHeight/4;
			gap=0;
			if(count>1) gap=(bottom-top-cardLayout.cardHeight-reserved)/(count-1);
			if(gap>cardLayout.cardHeight/6) gap=cardLayout.cardHeight/6;
			if(gap<2) gap=2;
			int y=top+((bottom-top-cardLayout.cardHeight-reserved-(count-1)*gap)/2);
			if(phase>=(byte)2&&j==bidLevel){
				if(dealerMark!=null){
					dealerMark.drawable.setBounds(tableArea.left+2+(cardLayout.cardWidth-32)/2,y,tableArea.left+2+(cardLayout.cardWidth-32)/2+32-1,y+32-1);
					dealerMark.drawable.draw(canvas);
				}
				y+=37;
			}
			BitmapHolder trend = null;
			if(!FrameCursor.isEmpty(avatars[j])) trend=avatars[j].currentFrame();
			if(trend==null||trend.drawable==null) trend=TT365.getDicon150();
			int x=tableArea.left+4+(cardLayout.cardWidth-avatarSize)/2;
			if(x<tableArea.left+4) x=tableArea.left+4;
			if(trend!=null&&trend.drawable!=null){
				trend.drawable.setBounds(x,y,x+avatarSize,y+avatarSize);
				trend.drawable.draw(canvas);
				if(avatarAnimFlag>0&&FrameCursor.isValid(avatars[j])){
					Piece ap=obtainPiece(cardSeq);
					cardSeq++;
					ap.area=tableArea;
					ap.image=avatars[j];
					ap.setBounds(x,y,x+avatarSize,y+avatarSize);
					ap.active=true;
				}
			}
			hitRects[j].left = x;
			hitRects[j].top = y;
			hitRects[j].width = avatarSize;
			hitRects[j].height = avatarSize;
			if(selectedSeat==j){
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(255,255,0,0);
				canvas.drawRect(x-2,y-2,x+avatarSize+2,y+avatarSize+2,sizePaint);
				sizePaint.setStyle(Paint.Style.FILL);
			}
			stackY=y+avatarSize+lineHeight/2;
		}
		else{
			count=0;
			stackY=nameTop;
		}
		// Without compact mode the count is text such as x17, with ,地主 added for the landlord once
		// play has started.
		if(phase>=(byte)2){
			if(!compactCards){
				String s="x"+cardBoard.countCards(j);
				if(phase>(byte)2&&j==bidLevel) s+=",地主";
				paint.setColor(textColor2.getArgb());
				canvas.drawText(s,tableArea.left,nameY+textAscent,paint);
			}
			else if (!busy) for(int i=0;i<count;i++,stackY+=gap)
				cardLayout.drawCard(canvas,tableArea.left+2,stackY,"BG",0);
		}	
		
		//接着绘制右侧座位
		nameY=nameTop+textH;
		// The right seat is (mySeat+1)%3 and mirrors the left: the name is right-aligned but kept
		// in the right half, and in compact mode the avatar sits low with the badge under it while
		// the stack of backs grows upward from above it.
		j=(mySeat+1)%3;
		if(sizeLevel>1){
			int y=nameY+(textH-2);
			int nameX=tableArea.left+tableArea.width-2-(int)paint.measureText(playerNames[j]);
			if(compactCards){
				nameX-=cardLayout.cardWidth+6;
				y-=avatarSize/2+20;
			}
			if(nameX<tableArea.left+tableArea.width/2+5) nameX=tableArea.left+tableArea.width/2+5;
			paint.setColor(textColor3.getArgb());
			canvas.drawText(playerNames[j],nameX,y+textAscent,paint);
			cardRects[j].left=tableArea.left+tableArea.width-3-dealArea.width;
			if(compactCards) cardRects[j].left-=cardLayout.cardWidth+6;
			cardRects[j].top=y+textH+2;
			nameY=y-(textH-2);
		}
		if(compactCards){
			count=(phase>=(byte)2)?(cardBoard.countCards(j)):0;
			int reserved=avatarSize+lineHeight/2;
			if(phase>=(byte)2&&j==bidLevel) reserved+=37;
			int top=tableArea.top+cardLayout.cardHeight;
			top+=cardLayout.cardHeight/4;
			int bottom=cardHeight-cardLayout.cardHeight/4;
			if(count>1) gap=(bottom-top-cardLayout.cardHeight-reserved)/(count-1);
			else gap=0;
			if(gap>cardLayout.cardHeight/6) gap=cardLayout.cardHeight/6;
			if(gap<2) gap=2;
			int y=bottom-((bottom-top-cardLayout.cardHeight-reserved-(count-1)*gap)/2);
			if(phase>=(byte)2&&j==bidLevel){
				y-=32;
				if(dealerMark!=null){
					dealerMark.drawable.setBounds(tableArea.left+tableArea.width-cardLayout.cardWidth-3+(cardLayout.cardWidth-32)/2,y,tableArea.left+tableArea.width-cardLayout.cardWidth-3+(cardLayout.cardWidth-32)/2+32-1,y+32-1);
					dealerMark.drawable.draw(canvas);
				}
				y-=5;
			}
			y=y-avatarSize;
			BitmapHolder trend=null;
			if(!FrameCursor.isEmpty(avatars[j])) trend= avatars[j].currentFrame();
			if(trend==null||trend.drawable==null) trend=TT365.getDicon150();
			int x=tableArea.left+tableArea.width-cardLayout.cardWidth-5+(cardLayout.cardWidth-avatarSize)/2;
			if(x+avatarSize>tableArea.left+tableArea.width-5) x=tableArea.left+tableArea.width-5-avatarSize;
			if(trend!=null&&trend.drawable!=null){
				trend.drawable.setBounds(x,y,x+avatarSize,y+avatarSize);
				trend.drawable.draw(canvas);
				if(avatarAnimFlag>0&&FrameCursor.isValid(avatars[j])){
					Piece ap=obtainPiece(cardSeq);
					cardSeq++;
					ap.area=tableArea;
					ap.image=avatars[j];
					ap.setBounds(x,y,x+avatarSize,y+avatarSize);
					ap.active=true;
				}
			}
			hitRects[j].left=x;
			hitRects[j].top=y;
			hitRects[j].width=avatarSize;
			hitRects[j].height=avatarSize;
			if(selectedSeat==j){
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(255,255,0,0);
				canvas.drawRect(x-2,y-2,x+avatarSize+2,y+avatarSize+2,sizePaint);
				sizePaint.setStyle(Paint.Style.FILL);
			}
			stackY=y-lineHeight/2-cardLayout.cardHeight;
		}
		else{
			count=0;
			gap=0;
		}
		if(phase>=(byte)2){

			if(!compactCards){
				String s="x"+cardBoard.countCards(j);
				if(phase>(byte)2&&j==bidLevel) s+=",地主";
				paint.setColor(textColor2.getArgb());
				canvas.drawText(s,(float)(tableArea.left+tableArea.width)-paint.measureText(s)-2,nameY+textAscent,paint);
			}
			else if(!busy) for(int i=0;i<count;i++,stackY-=gap)
				cardLayout.drawCard(canvas,tableArea.left+tableArea.width-cardLayout.cardWidth-2,stackY,"BG",0);
		}
		
		
		//最后绘制自己的昵称、手牌和读秒
		String s=sizeLevel>1?playerNames[mySeat]:"";
		// My name is centred above the hand strip and tagged [地主] for the landlord outside compact
		// mode; small sizes draw no name. My countdown box goes just left of the name.
		if(phase>(byte)2){
		if(mySeat==bidLevel&&!compactCards) {s+="[地主]";paint.setColor(textColor2.getArgb());}
		else paint.setColor(textColor3.getArgb());
		}
		int nameX=tableArea.left+(int)(tableArea.width-paint.measureText(s))/2;
		if(nameX<tableArea.left) nameX=tableArea.left;
		canvas.drawText(s,nameX,cardHeight-textH-3+textAscent,paint);
		cardRects[mySeat].left=nameX-dealArea.width-3;
		cardRects[mySeat].top=cardHeight-3-lineHeights[lowIndex1];
		if(cardRects[mySeat].left<tableArea.left+2) cardRects[mySeat].left=tableArea.left+2;
		// Played tricks appear only after bidding, and the countdown is drawn last so it stays on
		// top.
		if(phase>(byte)2) drawSeatHands(canvas);
		drawSelection(canvas);
	}
	
	/**
	 * 取出第index个头像动画对象，不足时新建并加入缓存
	 */
	private Piece obtainPiece(int index){
		// Pieces survive between frames; draw() marks them unused and resets cardSeq every frame,
		// so each index reuses the same Piece.
		if(cardCache==null) cardCache=new ViewPool();
		Piece piece;
		if(index<cardCache.size) piece=ViewPool.get(cardCache,index);
		else{
			piece=new Piece(0);
			ViewPool.add(cardCache,piece);
		}
		return piece;
	}
	
	/**
	 * 绘制指向当前接牌玩家的箭头
	 */
	private void drawTurnArrow(Canvas canvas){
	
		// 只在阶段2、3绘制箭头
		if(phase!=(byte)2&&phase!=(byte)3) return;
		try{
		
		// The arrow is drawn only on the smallest sizes, where the countdown box does not move per
		// seat: a 5-pixel line at the top centre pointing down for me, right for (mySeat+1)%3 and
		// left for (mySeat+2)%3. It is skipped while dirty is set.
		if(sizeLevel<2){
		int i=tableArea.left+(tableArea.width/2);
		int j=tableArea.top+lineHeight;
		sizePaint.setARGB(255,0,255,255);
		if(!dirty){
		if(currentSeat==mySeat){
		canvas.drawLine(i,j,i,j+5,sizePaint);
		canvas.drawLine(i,j+5,i-3,j+2,sizePaint);
		canvas.drawLine(i,j+5,i+3,j+2,sizePaint);
		}
		else if(currentSeat==(mySeat+1)%3){
		j=j+2;
		canvas.drawLine(i-3,j,i+3,j,sizePaint);
		canvas.drawLine(i+3,j,i+1,j-2,sizePaint);
		canvas.drawLine(i+3,j,i+1,j+2,sizePaint);
		}
		else if(currentSeat==(mySeat+2)%3){
		j=j+2;
		canvas.drawLine(i-3,j,i+3,j,sizePaint);
		canvas.drawLine(i-3,j,i-1,j-2,sizePaint);
		canvas.drawLine(i-3,j,i-1,j+2,sizePaint);
		}
		}
		}
		}catch(Throwable me){}
		
	}	
	
	
	/**
	 * 在当前接牌玩家处绘制读秒
	 */
	private void drawSelection(Canvas canvas){
		// 只在阶段1至3绘制读秒
		if(phase!=(byte)1&&phase!=(byte)2&&phase!=(byte)3) return;
		Paint paint;		
		byte seat=currentSeat;
		// currentSeat -1, meaning no turn, or any other out-of-range value draws nothing.
		if(seat<(byte)0||seat>(byte)2) return;
		if(sizeLevel>=2){
			dealArea.left=cardRects[seat].left;
			dealArea.top=cardRects[seat].top;
		}
		paint=paints[lowIndex1];
		// The background under the box is repainted with the table's brightness filter so the
		// previous number is erased before the new one is drawn; without a bitmap a dark green
		// fill is used.
		if(backgroundImage!=null&&backgroundImage.bitmap!=null){
			ColorMatrixColorFilter colorFilter = null;
			if(filterMode!=0&&backgroundY!=0) {
				ColorMatrix cMatrix = new ColorMatrix();
				float f=filterMode==1?backgroundY/100f+1:1-backgroundY/100f;
				cMatrix.set(new float[] { f, 0, 0, 0,0, 0, f, 0, 0,0, 0, 0, f, 0,0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter(cMatrix);
				
			}
			TT365.drawTiled(canvas,backgroundImage,tableArea.left,tableArea.top,dealArea.left,dealArea.top,dealArea.width,dealArea.height,colorFilter);
		}
		else{
			paint.setARGB(255,0,64,0);
			canvas.drawRect(dealArea.left,dealArea.top,dealArea.left+dealArea.width,dealArea.top+dealArea.height,paint);
		}
		paint.setColor(textColor1.getArgb());
		if(sizeLevel<2)
			canvas.drawText(countdown+"",dealArea.left+1,1+dealArea.top+lineHeights[lowIndex1],paint);
		else
			canvas.drawText(countdown+"",dealArea.left,dealArea.top+lineHeights[lowIndex1],paint);
		
		
	}	
	
	/**
	 * 界面未就绪时请求稍后重绘，否则锁定画布重绘牌桌
	 */
	private void paintFrame(boolean realStat){
		boolean hasSurface=false;
		if(TT365.surfaceView==null) return;
		// Until TT365.mainView has drawn maxFrames frames, a redraw is scheduled instead. After
		// that only the hand-strip rectangle is locked and redrawn, and only when nothing covers
		// the table and this panel is playing.
		if(TT365.mainView.frameCounter<TT365.mainView.maxFrames){
			TT365.scheduleRedraw((LayoutPanel)this);
		}
		else if(isIdle()&&isPlaying()){
			Canvas canvas=null;
			try{
			canvas=	TT365.mainView.holder.lockCanvas(new Rect(0,cardHeight,cardGap,cardHeight+handTop));
			if(canvas!=null){hasSurface=true;drawTable(canvas,realStat);}			
			}catch(Throwable t){}
			// unlockCanvasAndPost runs only after a successful lock.
			if(hasSurface){
				try{
				TT365.mainView.holder.unlockCanvasAndPost(canvas);
				}catch(Throwable t){}
			}
		}
	}
	
	

	/**
	 * 玩家出完手牌时结算本局得分
	 * @return 本局是否已结束
	 */
	private boolean playCard(int seat){
		boolean needDetect = false;
		if(cardBoard.countCards(seat)==0){
			synchronized(this){
			//扩展得分表的长度
			if(roundCount+1>=scoreTable.length){
				short[][] table=new short[scoreTable.length+20][3];
				for(int kk=0;kk<=roundCount;kk++){
					for(int kz=0;kz<3;kz++) table[kk][kz]=scoreTable[kk][kz];
				}
				this.scoreTable=table;
			}
			// Landlord out first: the landlord gains 2 x bid x multiplier and each farmer loses
			// bid x multiplier; if neither farmer played the multiplier doubles first (spring).
			// Example: bid 10, one bomb (x2), spring makes x4, so +80 and -40 each.
			if(seat==bidLevel){
				phase = (byte)4;//地主赢
				this.roundCount++;
				//两个农民都没出过牌时倍数翻倍
				boolean spring=true;
				for(int kx=1;kx<3;kx++) 
					if(playCounts[(seat+kx)%3]!=0) spring=false;
				if(spring) bombMultiplier *= 2;
				for(int k1=0;k1<3;k1++){
					if(k1==bidLevel) scoreTable[roundCount][k1]=(short)(bidValues[bidLevel]*2*bombMultiplier);
					else scoreTable[roundCount][k1]=(short)(0-bidValues[bidLevel]*bombMultiplier);
					scoreDelta[k1]+=scoreTable[roundCount][k1];
				}
			}
			else {
				// Farmers out first: the signs reverse, and the multiplier doubles if the landlord
				// played fewer than twice. Every row sums to zero, and scoreDelta keeps the
				// running totals.
				phase = (byte)4;//农民赢
				this.roundCount++;
				//地主最多出过一次牌时倍数翻倍
				boolean spring=false;
				for(int kz=0;kz<3;kz++){
					if(kz==bidLevel) {if(playCounts[kz]<2) spring=true;}
				}
				if(spring) bombMultiplier *= 2;
				for(int k2=0;k2<3;k2++){
					if(k2==bidLevel) scoreTable[roundCount][k2]=(short)(0-bidValues[bidLevel]*2*bombMultiplier);
					else scoreTable[roundCount][k2]=(short)(bidValues[bidLevel]*bombMultiplier);
					scoreDelta[k2]+=scoreTable[roundCount][k2];
				}
			}
			}
		}

		// cardIndex -1 stops hand-position updates once the round is over; the result tells the
		// caller the round has ended.
		if(phase==(byte)4){
			cardIndex=-1;
			needDetect =true;
		}
		return needDetect;
	}
	
	/**
	 * 下一个人有接牌权
	 * @param loser
	 */
	private void advanceTurn(int loser){
		// A seat with no cards left cannot act, so a synthetic pass [NEXT_TURN, seat] is fed to
		// onPlayReceived without sound, applying the usual pass rules to that seat.
		int s=(loser+1)%3;
		if(cardBoard.countCards(s)!=0) currentSeat=(byte)s;
		else{
			byte[] output = new byte[2];
			output[0] = Commands.NEXT_TURN;
			output[1] = (byte)s; //玩家座位
			onPlayReceived(output,false);
		}
	}

    /**
     * Colour-dialog callback: colorIndex 0, 1 or anything else stores the picked ARGB value in
     * colorA, colorB or colorC, then requests a repaint and saves the background record.
     */
    @Override
    public final void setValue(int newColor) {
        if (colorIndex == 0){
            colorA = new ArgbColor(newColor,false);
        } else if(colorIndex==1){
            colorB = new ArgbColor(newColor,false);
        } else{
            colorC = new ArgbColor(newColor,false);
        }
        TT365.requestRepaint((LayoutPanel) this);
        saveBackgroundRecord();
    }
    
    /**
     * Reads the DB_Set preferences (chat and sound default on, full screen off) and snapshots them
     * as the saved copies. Returns 1, or 0 when reading threw, in which case the fields keep their
     * previous values.
     */
    private int loadSettings() {
        int result = 1;
        try {
            SharedPreferences db = TT365.instance.getSharedPreferences("DB_Set", 0);
            chatEnabled = db.getBoolean("DB_Set_HasChat", true);
            soundEnabled = db.getBoolean("DB_Set_HasSound", true);
            fullScreen = db.getBoolean("DB_Set_FullScreenMode",false);
        } catch (Throwable ex) {
            ex.printStackTrace();
            result = 0;
        }
        savedChat = chatEnabled;
        savedSound = soundEnabled;
        savedFullScreen = fullScreen;
        return result;
    }

    /**
     * Closes the main menu if open, optionally repainting, and only then reports a changed 接受聊天
     * setting through syncHalfScreen, so a toggle made inside the menu reaches the server when the
     * menu closes.
     */
    private void clearPendingPopup(boolean repaint) {
        if (messageBox.dragging) {
            messageBox.dragging = false;
            if (repaint) {
                TT365.requestRepaint((LayoutPanel) this);
            }
            syncHalfScreen();
        }
    }

    // Draws the cards last played by each seat, placed relative to the local player's seat.
    private void drawSeatHands(Canvas c) {
        int i;
        int len;
        Card[] l;
        int left;
        int top;
        
        // order gives the relative position (0 me, 1 next seat, 2 the seat after) for each pass:
        // (currentSeat + i - mySeat) mod 3, with +6-3 keeping it non-negative. Example mySeat 1,
        // currentSeat 2: 1, 2, 0, so each position is drawn once, starting with the seat whose
        // turn it is.
        int[] order = new int[3];
        byte n1 = currentSeat == -1 ? 0 : currentSeat;
        for (i = 0; i < 3; i++) {
            order[i] = (n1 + 6 - (3 - i) - mySeat) % 3;
        }

        for (i = 0; i < 3; i++) {
            if (order[i] == 0) {
                l = selfPlayed;
            } else if (order[i] == 2) {
                l = leftPlayed;
            } else if (order[i] == 1) {
                l = rightPlayed;
            } else {
                l = null;
            }

            // On larger sizes played cards overlap by the renderer's spacing plus 5 pixels.
            int dw = cardLayout.cardSpacing + 5;

            if (l != null) {
                len = l.length;
                if (sizeLevel > 1) {
                    if (order[i] == 0) {
                        // My played cards are centred between the seats and the hand top handY,
                        // and pushed left when too wide for the table.
                        left = tableArea.left + (tableArea.width - (len - 1) * dw
                                - cardLayout.cardWidth) / 2;
                        top = tableArea.top + cardLayout.cardHeight
                                + (handY - (tableArea.top + cardLayout.cardHeight)
                                - cardLayout.cardHeight - cardLayout.cardHeight) / 2;
                        if ((len - 1) * dw + cardLayout.cardWidth > tableArea.width) {
                            left = tableArea.left + tableArea.width - (len - 1) * dw
                                    - cardLayout.cardWidth - 2;
                            if (left < tableArea.left) {
                                left = tableArea.left;
                            }
                        }
                        top = top + (handY - top - cardLayout.cardHeight) / 2;
                        if (top > handY - cardLayout.cardHeight) {
                            top = handY - cardLayout.cardHeight;
                        }
                    } else if (order[i] == 2) {
                        // The left seat's cards end just left of the centre; that seat's countdown
                        // box is moved below them so it is not covered.
                        left = tableArea.left + (tableArea.width - cardLayout.cardWidth) / 2
                                - (len - 1) * dw - cardLayout.cardWidth - 3;
                        top = tableArea.top + cardLayout.cardHeight
                                + (handY - cardLayout.cardHeight - cardLayout.cardHeight
                                - cardLayout.cardHeight) / 2;
                        if (left < tableArea.left) {
                            left = tableArea.left;
                            top = top - cardLayout.cardHeight / 3;
                        }
                        byte n2 = (byte) ((mySeat + order[i]) % 3);
                        if (cardRects[n2].top < top + cardLayout.cardHeight + 2) {
                            cardRects[n2].top = top + cardLayout.cardHeight + 2;
                        }
                    } else {
                        // The right seat's cards start just right of the centre and shift left
                        // when they would run past the table edge; its countdown box is also moved
                        // below them.
                        left = tableArea.left + (tableArea.width + cardLayout.cardWidth) / 2 + 5;
                        top = tableArea.top + cardLayout.cardHeight
                                + (handY - cardLayout.cardHeight
                                - cardLayout.cardHeight - cardLayout.cardHeight) / 2;
                        if ((len - 1) * dw + cardLayout.cardWidth > tableArea.left + tableArea.width - left) {
                            left = tableArea.left + tableArea.width - (len - 1) * dw
                                    - cardLayout.cardWidth - 2;
                            if (left < tableArea.left) {
                                left = tableArea.left;
                            }
                        }
                        byte n2 = (byte) ((mySeat + order[i]) % 3);
                        if (cardRects[n2].top < top + cardLayout.cardHeight + 2) {
                            cardRects[n2].top = top + cardLayout.cardHeight + 2;
                        }
                    }
                } else { 
                    // Small sizes use cardStep and fixed rows: mine just above the hand, the
                    // others one line below the table top.
                    dw = cardStep;
                    if (order[i] == 0) {
                        left = tableArea.left + (tableArea.width - (len - 1) * dw
                                - cardLayout.cardWidth) / 2;
                        top = handY - cardLayout.cardHeight;
                    } else if (order[i] == 2) {
                        left = tableArea.left + (tableArea.width - cardLayout.cardWidth) / 2
                                - (len - 1) * dw - cardLayout.cardWidth - 3;
                        top = lineHeight;
                        if (left < tableArea.left) {
                            left = tableArea.left;
                        }
                    } else {
                        left = tableArea.left + (tableArea.width + cardLayout.cardWidth) / 2 + 5;
                        top = tableArea.top + lineHeight;
                        if ((len - 1) * dw + cardLayout.cardWidth > tableArea.left + tableArea.width - left) {
                            left = tableArea.left + tableArea.width - (len - 1) * dw
                                    - cardLayout.cardWidth - 2;
                            if (left < tableArea.left) {
                                left = tableArea.left;
                            }
                            top += 4;
                        }
                    }
                }

                for (int i1 = 0; i1 < len; i1++) {
                    Card card = l[i1];
                    if (card != null) {
                        cardLayout.drawCard(c, left, top, card.rank, card.suit);
                    }
                    left += dw;
                }
            }
        }
    }

    /**
     * Closes the level list opened from the brightness popup.
     */
    @Override
    public final void dismiss() {
        if (actionMenu.dragging) {
            actionMenu.dragging = false;
        }
    }

    /**
     * Sets the turn timer under the lock shared with run(). For a seated player during play, each
     * earlier timeout (bonusPoints) takes 10 seconds off, never below 8: 17 with one timeout gives
     * 8, 25 gives 15.
     */
    private void setCountdown(int sec) {
        synchronized (this) {
            if (!autoPlay && phase == 3) {
                sec = sec - bonusPoints * 10;
                countdown = (short) (sec >= 8 ? sec : 8);
            } else {
                countdown = (short) sec;
            }
        }
    }

    private void updateActionButtons(int cardIdx) {
        cardIndex = cardIdx;
        refreshLayout();
        if (!autoPlay && phase == 3 && currentSeat == mySeat) {
            buttonMode = 0;
            if (currentSeat == mySeat && !autoPlay) {
                buttonMode = 3;
            }
            if (pendingCards.size() > 0 && currentSeat == mySeat) {
                playButton.enabled = true;
            } else {
                playButton.enabled = false;
            }
            playButton.disabled = false;
            if (canRedraw()) {
                playButton.drawToSurface();
            }
            if ((bidRound == 0 && mySeat == lastBidder) || currentSeat != mySeat) {
                passButton.enabled = false;
            } else {
                passButton.enabled = true;
            }
            passButton.disabled = false;
            if (passButton.enabled) {
                if (canRedraw()) {
                    passButton.drawToSurface();
                }
            }
        }
        
        paintFrame(false);
        
    }

    /**
     * Schedules one TimeoutTask 80 ms ahead unless the table is disposed or a timer already
     * exists; draw() cancels and clears it, which allows the next schedule.
     */
    public final void startBlinkTimer() {
        if (disposed)
            return;
        if (blinkTimer == null) {
            blinkTimer = new Timer();
            blinkTask = new TimeoutTask(this);
            blinkTimer.schedule(blinkTask, 80L);
        }
    }

    /**
     * Opens settingsMenu, laid out like the background menu: the row at count-5 shows
     * optionChecked and the three colour rows show colorA, colorB and colorC. Rows are two lines
     * tall, and the width fits the longest label plus three lines, at least 130.
     */
    private void showSettingsMenu(int x, int y) {
        try {
            clearPopupFlags();
            int itCount = TT365.backgroundNames.length + 5 + 2;
            if (optionChecked) {
                settingsMenu.checked[itCount - 5] = true;
            } else {
                settingsMenu.checked[itCount - 5] = false;
            }
            settingsMenu.itemColors[itCount - 4] = colorA;
            settingsMenu.itemColors[itCount - 3] = colorB;
            settingsMenu.itemColors[itCount - 2] = colorC;

            int itemHeight = lineHeight + lineHeight;
            settingsMenu.setRowHeight(itemHeight);
            int h1 = itemHeight * settingsMenu.labels.length + 5;

            Paint paint = textPaint;
            int longestWidth = 130;
            for (int i = 0; i < settingsMenu.labels.length; i++) {
                int w = (int) paint.measureText(settingsMenu.labels[i]) + lineHeight*3;
                if (longestWidth < w) {
                    longestWidth = w;
                }
            }

            // x starts at -longestWidth; the 70-pixel test changes it only on screens narrower
            // than 70, so placePopup normally pins the menu to the left edge, with y starting a
            // fifth of its height above 0 and raised to just below TT365.popupOffset.
            x = 0 - longestWidth;
            if (screenWidth - x - longestWidth < 70) {
                x = screenWidth - longestWidth - 70;
            }
            placePopup(settingsMenu, x, 0 - h1 / 5, longestWidth, h1, TT365.popupOffset + 1, dividerY);
            settingsMenu.dragging = true;
        } catch (Throwable ex) {
            Log.i("KKK", "ex1=" + ex.toString());
        }
    }

    /**
     * Handles a press. Full-screen sub-views get it first, nothing else reacts during the deal
     * animation, and then the first matching layer wins: open popups, chat input, contact list,
     * the global popup, dismissal of open popups, panel buttons, the dividers, the chat panel, bid
     * or play buttons, avatars and finally hand cards. Buttons are only marked pressed (disabled
     * true) here; setScroll acts on release.
     */
    @Override
    public final void onTouchDown(int x, int y) {
        try {
            if (profileEditor != null && !profileEditor.destroyed) {
                profileEditor.onTouchDown(x, y);
            } else if (expressionDialog != null && !expressionDialog.closed) {
                expressionDialog.onTouchDown(x, y);
            } else if (photoSelectDialog != null && !photoSelectDialog.closed) {
                photoSelectDialog.onTouchDown(x, y);
            } else if (!busy) {
                popupDismissed = false;

                if (actionMenu != null) {
                    if (actionMenu.dragging && actionMenu.contains(x, y)) {
                        actionMenu.onTouchDown(x, y);
                        return;
                    }
                }

                if (brightnessBar != null) {
                    if (brightnessBar.pressed && brightnessBar.contains(x, y)) {
                        brightnessBar.onTouchDown(x, y);
                        return;
                    }
                }

                if (settingsMenu != null) {
                    if (settingsMenu.dragging && settingsMenu.contains(x, y)) {
                        settingsMenu.onTouchDown(x, y);
                        return;
                    }
                }

                if (confirmPopup != null) {
                    if (confirmPopup.dragging && confirmPopup.contains(x, y)) {
                        confirmPopup.onTouchDown(x, y);
                        return;
                    }
                }

                if (messageBox.dragging && messageBox.contains(x, y)) {
                    messageBox.onTouchDown(x, y);
                    return;
                }

                if (chatInputPanel != null) {
                    chatInputPanel.onPress(x, y);
                    return;
                }

                if (contactList != null) {
                    contactList.onPress(x, y);
                    return;
                }

                // A tap outside the global popup only closes it.
                if (TT365.globalPopup.visible) {
                    if (TT365.globalPopup.contains(x, y)) {
                        TT365.globalPopup.onTouchDown(x, y);
                    } else {
                        TT365.globalPopup.visible = false;
                        popupDismissed = true;
                        TT365.requestRepaint((LayoutPanel) this);
                    }
                    return;
                }

                // A tap while any menu is open only closes it; if the chat bar was switched off
                // for it and the layout is half-screen, onActionButton reopens the bar.
                if (clearPopupFlags()) {
                    popupDismissed = true;
                    if (autoSwitched && !fullScreen)
                        onActionButton(true);
                    else
                        TT365.requestRepaint((LayoutPanel) this);
                    return;
                }
                if (panelOpen && panelButton.containsPoint(x, y)) {
                    panelButton.disabled = true;
                    panelButton.drawToSurface();
                    return;
                }
                if (panelOpen && cardBoardOther.bounds.containsPoint(x, y)) {
                    cardBoardOther.onPress(x, y);
                    return;
                }

                if (btnBid.visible && btnBid.containsPoint(x, y)) {
                    btnBid.disabled = true;
                    btnBid.drawToSurface();
                    return;
                }
                if (btnSend.containsPoint(x, y) && (fullScreen || layoutMode == 1)) {
                    btnSend.disabled = true;
                    btnSend.drawToSurface();
                    return;
                }if (btnSkip.containsPoint(x, y) && !fullScreen && layoutMode == 1) {
                    btnSkip.disabled = true;
                    btnSkip.drawToSurface();
                    return;
                }if (btnBid.visible && btnBid.containsPoint(x, y)) {
                    btnBid.disabled = true;
                    if (canRedraw())
                        btnBid.drawToSurface();
                    return;
                }
                // The notice button is tested only when notices exist and the tap is not on the
                // table in half-screen mode; every other tap goes to the table controls.
                if ((y < tableArea.top + tableArea.height && !fullScreen) ||
                    TT365.noticeCount() <= 0 || !TT365.noticeButton.contains(x, y)) {
                    if (rightArea.containsPoint(x, y) && fullScreen) {
                        for (int i = 0; i < sideButtons.length; i++) {
                            if (sideButtons[i].containsPoint(x, y)) {
                                pressedSideButton = i;
                                sideButtons[i].disabled = true;
                                if (canRedraw())
                                    sideButtons[i].drawToSurface();
                                return;
                            }
                        }
                    }
                    if (y >= tableArea.top + tableArea.height && layoutMode <= 0
                        && !fullScreen) {
                        int hit = hitTest(x, y);
                        if (hit != -1 && hit == 0) {
                            topButton.pressed = true;
                            if (canRedraw())
                                topButton.drawToSurface();
                        }
                    } else if (bottomArea.containsPoint(x, y) && fullScreen) {
                        bidPanel.onPress(x, y);
                        return;
                    }else if (fullScreen && centerArea.hitEdge(x, y, 1, verticalSplit)){
                        // Pressing a divider bar in full screen starts a drag: dragMode 1 for
                        // centerArea, 2 for chatArea. dragRect is a copy that onDrag moves,
                        // dragAxis says which coordinate moves, and the arrow is drawn at
                        // dragStartX/dragStartY.
                        dragMode = 1;
                        dragRect.set(centerArea);
                        touchStartX = x;
                        touchStartY = y;
                        dragStartX = x;
                        dragStartY = y;
                        if (verticalSplit){
                            dragAxis = 2;
                            dragStartY = dragRect.top + 1;
                        }else{
                            dragAxis = 1;
                            dragStartX = dragRect.left + 1;
                        }
                        TT365.requestRepaint((LayoutPanel) this);
                        TT365.dragHandler.reset(this);
                        lastTickTime = System.currentTimeMillis();
                    }else if (fullScreen && chatArea.hitEdge(x, y, 2, verticalSplit)){
                        dragMode = 2;
                        dragRect.set(chatArea);
                        touchStartX = x;
                        touchStartY = y;
                        dragStartX = x;
                        dragStartY = y;
                        if (verticalSplit){
                            dragAxis = 1;
                            dragStartX = dragRect.left + 1;
                        }else{
                            dragAxis = 2;
                            dragStartY = dragRect.top + 1;
                        }
                        TT365.requestRepaint((LayoutPanel) this);
                        TT365.dragHandler.reset(this);
                        lastTickTime = System.currentTimeMillis();
                    }else if (chatPanel.bounds.containsPoint(x, y) && (fullScreen || layoutMode == 1)) {
                        chatPanel.onTouchDown(x, y);
                        return;
                    } else {
                        // Bid buttons: 5注 and 10注 react only while enabled; movedFlag moves the
                        // red highlight (actionIndex) to the pressed button, and a miss leaves it
                        // where it was.
                        if (buttonMode == 2) {
                            byte movedFlag = 3;
                            if (actionButtons[0].containsPoint(x, y)) {
                                actionButtons[0].disabled = true;
                                if (canRedraw())
                                    actionButtons[0].drawToSurface();
                                pressedAction = 0;
                                movedFlag = 0;
                            } else if (actionButtons[1].enabled
                                       && actionButtons[1].containsPoint(x, y)) {
                                actionButtons[1].disabled = true;
                                if (canRedraw())
                                    actionButtons[1].drawToSurface();
                                pressedAction = 1;
                                movedFlag = 1;
                            } else if (actionButtons[2].enabled
                                       && actionButtons[2].containsPoint(x, y)) {
                                actionButtons[2].disabled = true;
                                if (canRedraw())
                                    actionButtons[2].drawToSurface();
                                pressedAction = 2;
                                movedFlag = 2;
                            } else if (actionButtons[3].containsPoint(x, y)) {
                                actionButtons[3].disabled = true;
                                if (canRedraw())
                                    actionButtons[3].drawToSurface();
                                pressedAction = 3;
                            } else {
                                movedFlag = -1;
                            }
                            if (movedFlag != -1) {
                                actionIndex = movedFlag;
                            }
                            if (pressedAction >= 0)
                                return;
                        } else if (buttonMode == 3) {
                            // Play/pass buttons get a slightly enlarged touch area
                            if (playButton.enabled && x >= playButton.left - 6
                                && x < playButton.left + playButton.width + 6
                                && y >= playButton.top - 6
                                && y < playButton.top + playButton.height + 2) {
                                playButton.disabled = true;
                                if (canRedraw())
                                    playButton.drawToSurface();
                                pressedAction = 1;
                                return;
                            }
                            if (passButton.enabled && x >= passButton.left - 6
                                && x < passButton.left + passButton.width + 6
                                && y >= passButton.top - 6
                                && y < passButton.top + passButton.height + 2) {
                                passButton.disabled = true;
                                if (canRedraw())
                                    passButton.drawToSurface();
                                pressedAction = 2;
                                return;
                            }
                        }

                        // Avatars respond only when seatsClickable; the pressed one gets a red
                        // frame and its popup opens on release.
                        selectedSeat = -1;
                        if (seatsClickable) {
                            for (int i = 0; i < hitRects.length; i++) {
                                if (hitRects[i].contains(x, y)) {
                                    selectedSeat = i;
                                    break;
                                }
                            }
                        }
                        if (selectedSeat != -1) {
                            TT365.requestRepaint((LayoutPanel) this);
                            return;
                        }

                        // Card selection in the player's hand (two rows: lower row offset by rowOffset)
                        if (!autoPlay && !autoPlay && phase >= 2
                            && phase != 4) {
                            int i2;
                            // i2 is the offset below the hand top. The first row covers 0 to
                            // raiseOffset+cardHeight, the second starts rowOffset lower; the
                            // second row is tested first and ss stops the first row from also
                            // taking the tap.
                            if ((i2 = y - handY) >= 0
                                && i2 < raiseOffset + cardLayout.cardHeight
                                                       + rowOffset * 2) {
                                boolean ss = false;
                                int s;
                                if (i2 >= rowOffset
                                    && i2 < raiseOffset + rowOffset
                                                              + cardLayout.cardHeight
                                    && x >= cardsX
                                    && x < cardsX + secondRowWidth) {
                                    
                                    // The tapped column is (x - cardsX)/cardStep, clamped to the
                                    // row's last card, plus firstRowCount for second-row cards.
                                    s = (x - cardsX) / cardStep;
                                    if (s > secondRowCount - 1) {
                                        s = secondRowCount - 1;
                                    }
                                    s += firstRowCount;
                                    // A tap in the raise band above an unraised card may hit the
                                    // raised part of a card to its left, so up to
                                    // cardWidth/cardStep neighbours are checked and the first
                                    // raised one is lowered. Example: card 36, step 18: two
                                    // neighbours.
                                    if (i2 < rowOffset + raiseOffset) {
                                        if (cardSelected[s] != 1) {
                                            int n = 1;
                                            int na = cardLayout.cardWidth / cardStep;
                                            while (n <= na && s > 0) {
                                                s--;
                                                if (cardSelected[s] == 1) {
                                                    cardSelected[s] = 0;
                                                    updateActionButtons(s);
                                                    pendingCards.removeElement(s+"");
                                                    ss = true;
                                                    break;
                                                }
                                                n++;
                                            }
                                        } else {
                                            cardSelected[s] = 0;
                                            updateActionButtons(s);
                                            pendingCards.removeElement(s+"");
                                            ss = true;
                                        }
                                    } else {
                                        // Below the raise band the tapped card toggles;
                                        // pendingCards mirrors cardSelected with the index stored
                                        // as a string.
                                        if (cardSelected[s] == 0) {
                                            cardSelected[s] = 1;
                                            pendingCards.addElement(s+"");
                                        } else {
                                            cardSelected[s] = 0;
                                            pendingCards.removeElement(s+"");
                                        }
                                        updateActionButtons(s);
                                        ss = true;
                                    }
                                }
                                if (!ss
                                    && i2 < raiseOffset + cardLayout.cardHeight
                                    && x >= cardsX && x < cardsX + firstRowWidth) {
                                    s = (x - cardsX) / cardStep;
                                    if (s > firstRowCount - 1)
                                        s = firstRowCount - 1;
                                    if (i2 < raiseOffset) {
                                        if (cardSelected[s] != 1) {
                                            int n = 1;
                                            int na = cardLayout.cardWidth / cardStep;
                                            while (n <= na && s > 0) {
                                                s--;
                                                if (cardSelected[s] == 1) {
                                                    cardSelected[s] = 0;
                                                    updateActionButtons(s);
                                                    pendingCards.removeElement(s+"");
                                                    break;
                                                }
                                                n++;
                                            }
                                        } else {
                                            cardSelected[s] = 0;
                                            updateActionButtons(s);
                                            pendingCards.removeElement(s+"");
                                        }
                                    } else {
                                        if (cardSelected[s] == 0) {
                                            cardSelected[s] = 1;
                                            pendingCards.addElement(s+"");
                                        } else {
                                            cardSelected[s] = 0;
                                            pendingCards.removeElement(s+"");
                                        }
                                        updateActionButtons(s);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    TT365.noticeButton.pressed = true;
                    TT365.noticeButton.click();
                    return;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unchanged bounds are ignored; a real change marks all three layout steps dirty and asks the
     * chat input panel and contact list to lay out again.
     */
    @Override
    public final void setBounds(int x, int y, int width, int height) {
        if (viewBounds.left != x || viewBounds.top != y || viewBounds.width != width || viewBounds.height != height) {
            viewBounds.left = x;
            viewBounds.top = y;
            viewBounds.width = width;
            viewBounds.height = height;
            layoutDirty = true;
            boundsDirty=true;
            layoutDirty2 = true;
            if (chatInputPanel != null) {
                chatInputPanel.needsLayout = true;
            }
            if (contactList != null) {
                contactList.needsLayout = true;
            }
        }
    }

    /**
     * Handles a selection in one of the table's menus: the main menu, the background menu,
     * the brightness level menu and the player menu.
     */
    @Override
    public final void onItemClick(int index, String label, Object source) {
        // Main-menu items are matched by label text, so both label lists share this handler
        // whatever the item positions are.
        if (source == messageBox) {
            if (label.equals("得分")) {
                clearPendingPopup(false);
                this.refreshScoreTable();
            } else if (label.equals("聊天")) {
                clearPendingPopup(false);
                this.onActionButton(true);
            } else if (label.equals("旁观者")) {
                clearPendingPopup(false);
                try {
                    // The spectator list is built from blockedNames, whose entries are parsed as
                    // short player ids; an unknown id triggers a player-info request and a blank
                    // Book placeholder.
                    if (this.audienceDialog == null) {
                        int size = this.blockedNames.size();
                        ArrayList spectators = new ArrayList();

                        for (int i = 0; i < size; ++i) {
                            String id = (String) this.blockedNames.get(i);
                            Book player = this.cardData.findPlayer(Short.parseShort(id));
                            if (player != null) {
                                spectators.add(player);
                            } else {
                                // Unknown spectator: ask the server for the details and show a placeholder meanwhile
                                short playerId = Short.parseShort(id);
                                this.cardData.sendPacket(ByteArrayStream.playerInfoCommand, DoudizhuGame.encodeShort(playerId));
                                spectators.add(new Book());
                            }
                        }

                        this.audienceDialog = new ContactListView(this, this, 0);
                        this.audienceDialog.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        this.audienceDialog.setFriends(spectators);
                        ListItem selected = TT365View.getSelectedPanel();
                        if (selected != null && selected == this.currentScreen) {
                            this.setEnabled(false);
                            TT365.isCurrentMark((LayoutPanel) this);
                        }

                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (label.equals("接受聊天")) {
                // The new chat setting is saved at once but sent to the server only when the menu
                // closes through clearPendingPopup.
                this.chatAccepted = !this.chatAccepted;
                if (this.chatAccepted) {
                    this.messageBox.checked[index] = true;
                } else {
                    this.messageBox.checked[index] = false;
                }

                TT365.isCurrentMark((LayoutPanel) this);
                this.savePreferences();
            } else if (label.equals("开声音")) {
                // The sound setting is saved, and syncHalfScreen also reports any chat change
                // still pending.
                this.soundEnabled = !this.soundEnabled;
                if (this.soundEnabled) {
                    this.messageBox.checked[index] = true;
                } else {
                    this.messageBox.checked[index] = false;
                }

                TT365.isCurrentMark((LayoutPanel) this);
                this.savePreferences();
                this.syncHalfScreen();
            } else if (label.equals("背景")) {
                clearPendingPopup(false);
                this.showMenuPopup(0, 0);
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (label.equals("帮助")) {
                clearPendingPopup(false);
                if (this.overlay == null) {
                    StringBuffer buffer = new StringBuffer()
                            .append("触摸屏手机：用触笔点牌来抽牌。\n\n");
                    this.overlay = new ChatInputPanel(this, 0);
                    this.overlay.setText(buffer.toString());
                    this.overlay.title = "帮助";
                    ListItem selected = TT365View.getSelectedPanel();
                    if (selected != null && selected == this.currentScreen) {
                        this.setEnabled(false);
                        TT365.isCurrentMark((LayoutPanel) this);
                    }
                }
            } else if (label.equals("半屏模式")) {
                // 半屏模式 flips its check mark and fullScreen follows it; popup scroll offsets reset,
                // and a real change re-runs all layout, scrolls the chat and people panels home
                // and saves the preference.
                this.messageBox.checked[index] = !this.messageBox.checked[index];
                if (this.bidMenu != null) {
                    this.bidMenu.scrollOffset = 0;
                }

                if (this.confirmPopup != null) {
                    this.confirmPopup.scrollOffset = 0;
                }

                if (this.actionMenu != null) {
                    this.actionMenu.scrollOffset = 0;
                }

                if (this.messageBox != null) {
                    this.messageBox.scrollOffset = 0;
                }

                boolean checked = this.messageBox.checked[index];
                if (this.fullScreen != checked) {
                    this.fullScreen = checked;
                    this.layoutDirty = true;
                    this.boundsDirty = true;
                    this.layoutDirty2 = true;
                    this.chatPanel2.scrollOffset = 0;
                    this.bidPanel.scrollX = 0;
                    this.bidPanel.scrollY = 0;
                    if (this.overlay != null) {
                        this.overlay.needsLayout = true;
                    }

                    if (this.audienceDialog != null) {
                        this.audienceDialog.needsLayout = true;
                    }

                    this.savePreferences();
                }

                if (this.fullScreen) {
                    this.relayoutPanels();
                    this.relayoutHand();
                    this.setVisible(false);
                } else {
                    this.setEnabled(true);
                }

                clearPendingPopup(true);
            } else if (label.equals("取消")) {
                clearPendingPopup(true);
            } else if (label.equals("离去")) {
                // Leaving during bidding or play as a seated player asks with the escape-penalty
                // text, otherwise with a plain confirmation. The question goes out as a TT_AskDia2
                // event whose payload is BD_Left:user name:table index:message.
                String message = this.phase != 2 && this.phase != 3 || this.autoPlay ? "确认离去吗？"
                        : "逃跑罚分，退出吗？";

                clearPendingPopup(true);
                TT365.mainView.postEvent("TT_AskDia2", "BD_Left:" + this.cardData.userName + ":" + (int) this.cursorIndex + ":" + message);
            }
        } else if (source == this.bidMenu) {
            clearPopupFlags();
            if (index < 0) {
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index < TT365.backgroundNames.length) {
                // A built-in background uses the theme saved for it when that has at least five
                // values, otherwise TT365's defaults; with neither, the first three backgrounds
                // get no filter and the others darken by 50. backgroundY of 0 or less forces
                // filterMode 0, and brightnessBar's tab follows filterMode (1 brightness, -1
                // contrast).
                this.configName = null;
                this.backgroundIndex = index;
                this.brightnessBar.selectedIndex = 0;
                this.brightnessBar.brightness = 0;
                this.brightnessBar.contrast = 0;
                int[] colors = ThemeStore.readTheme("doudz3", TT365.argsList[this.backgroundIndex]);
                if (colors == null || colors.length < 5) {
                    colors = ThemeStore.getThemeColors(this.backgroundIndex);
                }

                if (colors != null && colors.length > 4) {
                    this.filterMode = colors[0];
                    this.backgroundY = colors[1];
                    this.textColor1 = new ArgbColor(colors[2], false);
                    this.textColor2 = new ArgbColor(colors[3], false);
                    this.textColor3 = new ArgbColor(colors[4], false);
                    if (this.backgroundY <= 0) {
                        this.filterMode = 0;
                    }

                    if (this.filterMode == 1) {
                        this.brightnessBar.selectedIndex = 1;
                        this.brightnessBar.brightness = this.backgroundY;
                    } else if (this.filterMode == -1) {
                        this.brightnessBar.selectedIndex = 2;
                        this.brightnessBar.contrast = this.backgroundY;
                    }
                } else if (index < 3) {
                    this.filterMode = 0;
                    this.backgroundY = 0;
                } else {
                    this.filterMode = -1;
                    this.backgroundY = 50;
                }

                this.backgroundChanged = false;
                this.hasCustomSkin = true;
                this.bidMenu.hoverRow = index;
                this.bidMenu.dragging = false;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index == TT365.backgroundNames.length) {
                // 自定义背景 opens a file picker; the chosen file comes back through onFileReady.
                this.bidMenu.dragging = false;
                TT365View.startTreeGen((FileCallback) this);
            } else if (index == TT365.backgroundNames.length + 1) {
                // Brightness can be adjusted only once a background is set. The popup goes right
                // of the menu, centred on the selected row, raised a fifth of its height, and kept
                // between the top bar and dividerY, shrinking if it cannot fit.
                if (this.configName != null || this.backgroundIndex != -1) {
                    int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
                    this.brightnessBar.itemHeight = itemHeight;
                    int popupHeight = itemHeight * this.brightnessBar.labels.length + 10;
                    int popupWidth = 120;
                    Paint paint = ChatLayout.paintBelow1;

                    for (int i = 0; i < this.brightnessBar.labels.length; ++i) {
                        int width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2 + (int) paint.measureText(this.brightnessBar.labels[i]);
                        if (popupWidth < width) {
                            popupWidth = width;
                        }
                    }

                    // Place the popup to the right of the selected row and keep it on screen
                    int x = this.bidMenu.bounds.left + this.bidMenu.bounds.width;
                    int rowCenter = this.bidMenu.bounds.top + 3 + this.bidMenu.getRowHeight() * index + this.bidMenu.getRowHeight() / 2 - popupHeight / 2;
                    if (x + popupWidth > screenWidth) {
                        x = screenWidth - popupWidth;
                    }

                    if (x < 0) {
                        x = 0;
                    }

                    int y = rowCenter - popupHeight / 5;
                    if (y < TT365.topBarHeight) {
                        y = TT365.topBarHeight;
                    }

                    if (y + popupHeight > dividerY) {
                        y = dividerY - popupHeight;
                    }

                    if (y < TT365.topBarHeight) {
                        y = TT365.topBarHeight;
                        popupHeight = dividerY - y;
                    }

                    this.brightnessBar.selectedIndex = 0;
                    this.brightnessBar.brightness = 0;
                    this.brightnessBar.contrast = 0;
                    if (this.backgroundY <= 0) {
                        this.filterMode = 0;
                    }

                    if (this.filterMode == 1) {
                        this.brightnessBar.selectedIndex = 1;
                        this.brightnessBar.brightness = this.backgroundY;
                    } else if (this.filterMode == -1) {
                        this.brightnessBar.selectedIndex = 2;
                        this.brightnessBar.contrast = this.backgroundY;
                    }

                    this.brightnessBar.setBounds(x, y, popupWidth, popupHeight);
                    this.brightnessBar.pressed = true;
                    this.bidMenu.dragging = true;
                    TT365.isCurrentMark((LayoutPanel) this);
                    return;
                }
                TT365.mainView.showDialog("未选定背景图片，不需要进行亮度调整！", 0, null);
            } else if (index == TT365.backgroundNames.length + 2) {
                // 中心装饰图案 toggles hasStoredFlag; its check index equals the row index,
                // backgroundNames.length + 2.
                this.hasStoredFlag = !this.hasStoredFlag;
                if (this.hasStoredFlag) {
                    this.bidMenu.checked[TT365.backgroundNames.length + 2] = true;
                } else {
                    this.bidMenu.checked[TT365.backgroundNames.length + 2] = false;
                }

                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index != TT365.backgroundNames.length + 3 && index != TT365.backgroundNames.length + 4 && index != TT365.backgroundNames.length + 5) {
                // Rows other than the three colour rows, such as 取消, only close the menu.
                clearPopupFlags();
                TT365.isCurrentMark((LayoutPanel) this);
            } else {
                // Colour rows map to colorIndex 0, 1 and 2; with four backgrounds row 8 gives 1.
                // The colour dialog opened by TT_ColorPDia then reads and writes through getValue
                // and setValue.
                this.colorIndex = index - TT365.backgroundNames.length - 3;
                TT365View.colorSource = this;
                this.bidMenu.dragging = false;
                TT365.isCurrentMark((LayoutPanel) this);
                TT365.mainView.log("TT_ColorPDia");
            }
        } else if (source == this.actionMenu) {
            // A level from actionMenu is (index+1)*2, applied to whichever tab brightnessBar
            // shows.
            if (this.brightnessBar.selectedIndex == 1) {
                this.brightnessBar.setBrightness((index + 1) * 2);
            } else if (this.brightnessBar.selectedIndex == 2) {
                this.brightnessBar.setContrast((index + 1) * 2);
            }

            this.actionMenu.dragging = false;
            TT365.isCurrentMark((LayoutPanel) this);
        } else if (source == this.confirmPopup) {
            // Without a send thread, only 头像动画 still works; the other items need the
            // connection.
            if (ChatManager.sendThread == null && !label.equals("头像动画")) {
                this.confirmPopup.dragging = false;
                TT365.mainView.showDialog("您目前TT已离线，无法执行此操作！", 0, null);
            } else {
                // Actions target lastSeat2, the avatar last opened; its player title is passed on
                // as the account text.
                PendingItem item;
                if (this.lastSeat2 != -1) {
                    item = new PendingItem();
                    item.text = this.friendList[this.lastSeat2].title;
                } else {
                    item = null;
                }

                if (item != null) {
                    if (label.equals("加为TT好友")) {
                        this.confirmPopup.dragging = false;
                        TT365.startAddFriend(item);
                    } else if (label.equals("看资料")) {
                        this.confirmPopup.dragging = false;
                        SaveData info = ChatManager.getPeerInfo(item.text);
                        TreeNode node = new TreeNode();
                        node.name = item.text;
                        node.id = this.friendList[this.lastSeat2].timestamp;
                        this.animator = new ProfileEditor(node, info, true, this, 0);
                        this.animator.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putGroupInfo(node.name, this.animator);
                        this.animator.loadProfile();
                    } else if (label.equals("看相册")) {
                        this.confirmPopup.dragging = false;
                        this.albumDialog = new PhotoAlbumView(item.text, item.time, true, this, 0);
                        this.albumDialog.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putProfile(item.text, this.albumDialog);
                        this.albumDialog.loadList();
                    } else if (label.equals("看微博")) {
                        this.confirmPopup.dragging = false;
                        AccountManager account = new AccountManager();
                        account.title = item.text;
                        this.cardDealer = new WeiboPage(item.text, item.time, account, 2, this, 0);
                        this.cardDealer.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putContact(item.text, this.cardDealer);
                        this.cardDealer.loadPosts();
                    } else if (label.equals("头像动画")) {
                        // 头像动画 toggles avatarAnimFlag and writes both settings back as two bytes
                        // to doudz3/stores/ints.tt under TT365.storageDir: byte 0 is 1 when
                        // hasStoredFlag is set, byte 1 is avatarAnimFlag, the layout the
                        // constructor reads. The old file is deleted and recreated; write errors
                        // are ignored.
                        this.confirmPopup.checked[index] = !this.confirmPopup.checked[index];
                        if (this.confirmPopup.checked[index]) {
                            this.avatarAnimFlag = 1;
                        } else {
                            this.avatarAnimFlag = 0;
                        }

                        this.confirmPopup.redraw();

                        // Store both settings in doudz3/stores/ints.tt
                        try {
                            File gameDir = new File(TT365.storageDir, "doudz3");
                            if (!gameDir.exists()) {
                                gameDir.mkdir();
                            }

                            File storesDir = new File(gameDir, "stores");
                            if (!storesDir.exists()) {
                                storesDir.mkdir();
                            }

                            File file = new File(storesDir, "ints.tt");
                            if (file.exists()) {
                                file.delete();
                            }

                            file.createNewFile();
                            FileOutputStream stream = null;

                            try {
                                stream = new FileOutputStream(file);
                                byte[] data = new byte[2];
                                if (this.hasStoredFlag) {
                                    data[0] = 1;
                                } else {
                                    data[0] = 0;
                                }

                                data[1] = this.avatarAnimFlag;
                                stream.write(data);
                                stream.flush();
                            } catch (Throwable e) {
                            }

                            FileUtil.syncAndClose(stream);
                        } catch (Throwable e) {
                        }
                    } else {
                        this.confirmPopup.dragging = false;
                        TT365.mainView.isReady2();
                    }
                } else {
                    this.confirmPopup.dragging = false;
                    TT365.mainView.isReady2();
                }
            }
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        // 停掉所有定时器

        try {

            if (blinkTimer != null) {
                blinkTimer.cancel();
            }
        } catch (Throwable e) {
        }

        try {
            blinkTask = null;
            blinkTimer = null;

            // 释放所有Piece
            if (cardCache != null) {
                // Every pooled Piece is marked unused and cardSeq restarts at 0, so drawSeats
                // hands pieces out from the start again in this frame.
                int i = 0;
                try {
                    for (; i < cardCache.count; ++i) {
                        Piece piece = ViewPool.get(cardCache, i);
                        if (piece != null) {
                            piece.inUse = false;
                        }
                    }
                } catch (Throwable t) {
                }
            }
            cardSeq = 0;

            // Layout is brought up to date before painting, in the same order as the constructor.
            if (layoutDirty) {
                layoutPanels();
            }
            if (layoutDirty2) {
                layoutHand();
            }
            if (boundsDirty) {
                refreshBoard();
            }
            // A sub-view (help, spectators, profile, cardDealer view, album) covers the whole
            // panel, so only it is drawn.
            if (overlay != null) {
                overlay.draw(canvas);
                return;
            }
            if (audienceDialog != null) {
                audienceDialog.draw(canvas);
                return;
            }
            if (animator != null && !animator.destroyed) {
                animator.draw(canvas);
                return;
            }
            if ((cardDealer != null) && !cardDealer.done) {
                cardDealer.draw(canvas);
                return;
            } else {
                if (albumDialog != null) {
                    if (albumDialog.closed == false) {
                        albumDialog.draw(canvas);
                        return;
                    }
                }
            }

            // A REPLACE clip resets the clip to the full screen, so table drawing is not limited by
            // a clip left on the canvas. The same reset is done again before the popups.
            canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);

            // The background loads on the first frame or after a custom file arrives
            // (backgroundChanged); TT365.mainView.stage is reset to 0 after a successful load.
            if (backgroundImage == null || backgroundChanged) {
                loadBackground();
                if (backgroundImage != null) {
                    TT365.mainView.stage = 0;
                }
            }
            if (backgroundImage != null && backgroundImage.bitmap != null) {
                ColorMatrixColorFilter colorFilter = null;
                // Same brightness matrix as drawTable, driven by filterMode and backgroundY: mode
                // 1 lightens by backgroundY percent, any other non-zero mode darkens.
                if (filterMode != 0 && backgroundY != 0) {
                    ColorMatrix colorMatrix = new ColorMatrix();
                    float param;
                    if (filterMode == 1) {
                        param = 1.0F + backgroundY / 100F;
                    } else {
                        param = 1.0F - backgroundY / 100F;
                    }

                    float[] mat = new float[]{param, 0, 0, 0, 0, 0, param, 0,
                            0, 0, 0, 0, param, 0, 0, 0, 0, 0, 1, 0};
                    colorMatrix.set(mat);
                    colorFilter = new ColorMatrixColorFilter(colorMatrix);
                }
                TT365.drawTiled(canvas, backgroundImage, tableArea.x, tableArea.y,
                        tableArea.width, tableArea.height, colorFilter);
            } else {
                // 矩形绘图颜色
                rectPaint.setARGB(0xff, 0, 0x40, 0);
                canvas.drawRect(tableArea.x, tableArea.y, tableArea.x
                        + tableArea.width, tableArea.y + tableArea.height, rectPaint);
            }
            // The centre decoration appears only while hasStoredFlag is set, centred on the table.
            if (hasStoredFlag && tableBitmap != null) {
                tableBitmap.drawable
                        .setBounds(
                                tableArea.x + (tableArea.width - tableBitmap.width) / 2,
                                tableArea.y + (tableArea.height - tableBitmap.height) / 2,
                                tableArea.x + (tableArea.width + tableBitmap.width) / 2,
                                tableArea.y + (tableArea.height + tableBitmap.height) / 2);
                tableBitmap.drawable.draw(canvas);
            }

            // After the round every remaining hand is shown: the left and right seats' cards in
            // columns of x2 cards stepped vspace+12 apart. Example: strip top 300, card 48, vspace
            // 10: (300-48-14)/22+1 = 11 per column. The right seat starts count/x2 columns further
            // left so its columns end at the table's right edge.
            if (phase == 4) {
                MessageType[] hand = cardBoard.getSeatRow(mySeat);
                int count = cardBoard.countCards(mySeat);
                int x1 = cardHeight;
                int x2 = (x1 - cardLayout.cardHeight - (cardLayout.vspace + 4))
                        / (cardLayout.vspace + 12) + 1;

                int x3 = (cardLayout.vspace + 12);

                hand = cardBoard.getSeatRow((mySeat + 2) % 3);
                count = cardBoard.countCards((mySeat + 2) % 3);
                int x = tableArea.x;
                int y = (cardLayout.vspace + 4) + tableArea.y;
                for (int i = 0; i < count; i++) {
                    if ((i == x2) || (i == x2 * 2)) {
                        x += (cardLayout.vspace + 4);
                        y = (cardLayout.vspace + 4) + tableArea.y;
                    }
                    cardLayout.drawCard(canvas, x, y, hand[i].label,
                            hand[i].sendCode);
                    y += x3;
                }

                hand = cardBoard.getSeatRow((mySeat + 1) % 3);
                count = cardBoard.countCards((mySeat + 1) % 3);
                x = tableArea.x + tableArea.width - cardLayout.cardWidth;
                y = (cardLayout.vspace + 4) + tableArea.y;
                x -= (count / x2) * (cardLayout.vspace + 4);
                for (int i = 0; i < count; i++) {
                    if (i == x2 || i == x2 * 2) {// 右边
                        x += (cardLayout.vspace + 4);
                        y = (cardLayout.vspace + 4) + tableArea.y;
                    }

                    cardLayout.drawCard(canvas, x, y, hand[i].label,
                            hand[i].sendCode);
                    y += x3;
                }
                drawSeatHands(canvas);

                drawTable(canvas, false);
            } else {
                drawSeats(canvas, false);
                drawTable(canvas, false);
            }

            // 绘制各种按钮
            if (!autoPlay) {
                // Buttons follow bidState: 3 shows 出牌 and, when allowed, 不出; 2 shows the four bid
                // buttons.
                if (bidState == 3) {
                    if (passButton.enabled) {
                        passButton.draw(canvas);
                    }
                    playButton.draw(canvas);
                } else if (bidState == 2) {
                    actionButtons[0].draw(canvas);
                    actionButtons[1].draw(canvas);
                    actionButtons[2].draw(canvas);
                    actionButtons[3].draw(canvas);
                }
            }
            drawTurnArrow(canvas);
            if (!autoPlay) {
                if (bidState == 2) {
                    // The old red frame is erased by stroking it in the table green before the
                    // frame moves to actionIndex; playPhase remembers where it was drawn.
                    if (playPhase != -1 && playPhase != actionIndex) {
                        rectPaint.setStyle(Paint.Style.STROKE);
                        rectPaint.setARGB(0xff, 0, 0x40, 0);
                        canvas.drawRect(actionButtons[playPhase].left,
                                actionButtons[playPhase].top,
                                actionButtons[playPhase].left
                                        + actionButtons[playPhase].width,
                                actionButtons[playPhase].top
                                        + actionButtons[playPhase].height,
                                rectPaint);
                        rectPaint.setStyle(Paint.Style.FILL);
                    }
                    if (actionIndex >= 0 && actionIndex < 4) {
                        rectPaint.setStyle(Paint.Style.STROKE);
                        rectPaint.setARGB(0xff, 0xff, 0, 0);
                        canvas.drawRect(actionButtons[actionIndex].left,
                                actionButtons[actionIndex].top,
                                actionButtons[actionIndex].left
                                        + actionButtons[actionIndex].width,
                                actionButtons[actionIndex].top
                                        + actionButtons[actionIndex].height,
                                rectPaint);
                        rectPaint.setStyle(Paint.Style.FILL);
                        playPhase = actionIndex;
                    }
                }
            }

            // 开始 is placed from the play and pass button positions and drawn over that row.
            if (btnBid.visible) {
                int x = playButton.width;
                int y = playButton.height;
                x = (playButton.left + playButton.width + passButton.left - x) / 2;
                y = playButton.top;
                btnBid.setBounds(x, y, playButton.width, playButton.height);
                btnBid.draw(canvas);
            }

            hoveredCard = -1;

            // Full screen draws the people panel, chat log and input strip, the 菜单 button centred
            // in rightArea and both divider bars; during a drag the moving copy and its arrow go
            // on top.
            if (fullScreen) {
                bidPanel.draw(canvas);
                MessageLogView.fillBox(canvas, topRect);
                MessageLogView.drawView(canvas, chatPanel2);

                btnSend.draw(canvas);

                ArgbColor c1 = new ArgbColor(ArgbColor.LINE, true);

                // 绘制背景
                rectPaint.setARGB(0xff, 0, 0x84, 0x84);
                rectPaint.setStyle(Paint.Style.FILL);

                canvas.drawRect(rightArea.x, rightArea.y, rightArea.x
                        + rightArea.width, rightArea.y + rightArea.height, rectPaint);

                ArgbColor c2 = c1.lighten();
                rectPaint.setColor(c2.getArgb());
                if (dragging) {
                    canvas.drawLine(rightArea.x, rightArea.y,
                            rightArea.x,
                            rightArea.y + rightArea.height - 1, rectPaint);
                }
                int x = rightArea.x + (rightArea.width - seatInfoPanel[0].width) / 2;
                seatInfoPanel[0].height = (rightArea.height - 4);
                int y = (rightArea.height - seatInfoPanel[0].height) / 2;
                x = x < 2 ? 2 : x;
                y = y < 2 ? 2 : y;
                y += rightArea.y;
                seatInfoPanel[0].setPosition(x, y);
                seatInfoPanel[0].draw(canvas);

                TT365View.fillLeftRect(canvas, centerArea);
                TT365View.fillLeftRect(canvas, chatArea);

                if (dragMode != -1) {
                    TT365View.fillRightRect(canvas, dragRect);
                    if (dragDirX != -1) {
                        TT365View.drawArrowButton(canvas, dragStartX, dragStartY,
                                dragDirX);
                    }
                }
            } else {
                // Half-screen with drawMode 1 draws the chat bar and its buttons; otherwise the
                // ChatLayout drawing runs.
                if (drawMode == 1) {
                    layoutSideButtons();
                    MessageLogView.fillBox(canvas, topRect);
                    MessageLogView.drawView(canvas, chatPanel2);
                    ChatLayout.drawDivider(canvas);
                    int x = TT365.getOpenItemCount();
                    if (x > 0) {
                        TT365.itemsIcon.draw(canvas);
                    }
                    btnSend.draw(canvas);
                    btnSkip.draw(canvas);
                    if (x > 1 && TT365.itemsBadge.active) {
                        TT365.itemsBadge.draw(canvas);
                    }
                } else {
                    super.draw(canvas);
                }

            }

            // The history overlay adds a grey strip of buttonGap height below the grid, with the
            // aiPlayer button centred in it.
            if (showGridPanel) {

                cardBoardOther.draw(canvas);

                // 绘制背景
                rectPaint.setARGB(0xff, 0xc0, 0xc0, 0xc0);
                canvas.drawRect(cardBoardOther.bounds.x,
                        cardBoardOther.bounds.y + cardBoardOther.bounds.height,
                        cardBoardOther.bounds.x + cardBoardOther.bounds.width,
                        cardBoardOther.bounds.y + cardBoardOther.bounds.height
                                + buttonGap, rectPaint);

                int x = lineHeight * 2 + lineHeight;
                int y = lineHeight + lineHeight / 2;
                x = (cardBoardOther.bounds.width - x) / 2;
                x += cardBoardOther.bounds.x;
                y = (buttonGap - y) / 2;
                y += cardBoardOther.bounds.y + cardBoardOther.bounds.height;
                aiPlayer.setBounds(x, y, lineHeight * 2 + lineHeight,
                        lineHeight + lineHeight / 2);
                aiPlayer.draw(canvas);

            }
            // The clip is reset and the popups drawn last so they sit above the table and panels.
            canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
            if (bidMenu != null && bidMenu.dragging) {
                bidMenu.draw(canvas);
            }

            if (confirmPopup != null && confirmPopup.dragging) {
                confirmPopup.draw(canvas);
            }

            if (brightnessBar != null && brightnessBar.pressed) {
                brightnessBar.draw(canvas);
            }

            if (actionMenu != null && actionMenu.dragging) {
                actionMenu.draw(canvas);
            }

            if (messageBox.dragging) {
                messageBox.draw(canvas);
            }
            canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);

            // With open items, the items icon is placed at the right of rightArea in full screen
            // or in the strip below dividerY otherwise.
            int x = TT365.getOpenItemCount();
            if (x > 0) {
                int size;
                int top;
                int left;
                if (fullScreen) {
                    size = rightArea.height - 4;// 还要有边线
                    top = rightArea.y + (rightArea.height - size) / 2;
                    left = rightArea.x + rightArea.width - lineHeight / 2 - size;
                } else {
                    size = screenHeight - dividerY - 4;// 还要有边线
                    top = dividerY + (screenHeight - dividerY - size) / 2;
                    left = screenWidth - lineHeight / 2 - size;
                }

                TT365.itemsIcon.setBounds(left, top, size, size);
                TT365.itemsIcon.draw(canvas);
                if (x > 1 && TT365.itemsBadge.active) {
                    TT365.itemsBadge.draw(canvas);
                }
            }
            // layoutTopBox runs only if this frame handed out animated avatar pieces.
            if (cardSeq > 0) {
                layoutTopBox();
            }
            // A missing countdown thread is started again from the paint path.
            if (animThread == null) {
                restartThread();
            }
        } catch (Throwable t) {
            Log.i("KKK", "DB paint, ex1=" + t.toString());
            t.printStackTrace();
        }
    }

    /**
     * Moves the dragged divider copy by the finger movement since the last event. Portrait
     * (dragging true): centerArea moves vertically between the top bar and the screen bottom,
     * chatArea horizontally while leaving room for the 菜单 button. Landscape: centerArea moves
     * across the screen width, chatArea vertically between rightArea and the input strip.
     * touchStart is updated each time so movement is not counted twice.
     */
    @Override
    public final void onDrag(Layout e) {
        int x = e.left;
        int y = e.top;
        if (dragging) {
            if (dragMode == 1) {
                int n = y - touchStartY;
                if (n != 0) {
                    dragRect.y += n;
                    if (dragRect.y < TT365.topBarHeight) {
                        dragRect.y = TT365.topBarHeight;
                    }
                    if ((dragRect.y + dragRect.height) > screenHeight - 1) {
                        dragRect.y = screenHeight - 1 - dragRect.height;
                    }
                    touchStartY = y;
                    dragStartY = dragRect.y + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            } else if (dragMode == 2) {
                int n = x - touchStartX;
                if (n != 0) {
                    dragRect.x += n;
                    if (dragRect.x < 0) {
                        dragRect.x = 0;
                    }
                    if ((dragRect.x + dragRect.width) > screenWidth
                            - seatInfoPanel[0].width - 4) {
                        dragRect.x = screenWidth - seatInfoPanel[0].width
                                - 4 - dragRect.width;
                    }
                    touchStartX = x;
                    dragStartX = dragRect.x + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            }
        } else {
            if (dragMode == 1) {
                int n = x - touchStartX;
                if (n != 0) {
                    dragRect.x += n;
                    if (dragRect.x < 0) {
                        dragRect.x = 0;
                    }
                    if ((dragRect.x + dragRect.width) > screenWidth) {
                        dragRect.x = screenWidth - dragRect.width;
                    }
                    touchStartX = x;
                    dragStartX = dragRect.x + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            } else if (dragMode == 2) {
                int n = y - touchStartY;
                if (n != 0) {
                    dragRect.y += n;
                    if (dragRect.y < rightArea.y + rightArea.height) {
                        dragRect.y = rightArea.y + rightArea.height;
                    }
                    if ((dragRect.y + dragRect.height) > topRect.y) {
                        dragRect.y = topRect.y - dragRect.height;
                    }
                    touchStartY = y;
                    dragStartY = dragRect.y + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            }
        }
    }

    /**
     * Copies a picked image into TT365.backgroundDir. A name already in use gets _2, _3 and so on
     * before the extension: a.jpg becomes a_2.jpg, then a_3.jpg. A failed copy abandons the
     * change; otherwise the temporary file is deleted and the copy becomes the custom background,
     * loaded on the next draw through backgroundChanged.
     */
    @Override
    public final void onFileReady(String name, File file) {
        String fileName = name;
        File tmpFile = file;
        if (!tmpFile.exists()) {
            return;
        }
        File destFile = new File(TT365.backgroundDir, name);
        if (destFile.exists()) {
            // 产生新名字
            try {
                String prefix;
                String suffix;
                String save = fileName;

                // prefix receives the text after the first dot and save the part before it.
                int n = save.indexOf(".");
                if (n != -1) {
                    // 有后缀名
                    prefix = save.substring(n + 1);
                    save = save.substring(0, n);
                } else {
                    prefix = "";
                }

                int i = 2;
                while (true) {
                    suffix = save + "_" + i;
                    if (!prefix.equals("")) {
                        suffix = suffix + "." + prefix;
                    }
                    File file1 = new File(TT365.backgroundDir, suffix);
                    if (!file1.exists()) {
                        fileName = suffix;
                        destFile = file1;
                        break;
                    }
                    i++;
                }
            } catch (Throwable e1) {
            }
        }
        try {
            destFile.createNewFile();
            FileUtil.copyFile(tmpFile, destFile);
        } catch (Throwable t) {
            t.printStackTrace();
            // 文件保存失败
            return;
        }
        // 删除原文件，并更新配置
        try {
            tmpFile.delete();
        } catch (Throwable t) {
        }
        // 更新配置
        configName = fileName;
        filterMode = 0;
        backgroundY = 0;
        hasCustomSkin = false;
        backgroundChanged = true;
        if (bidMenu != null) {
            // The highlighted row of bidMenu becomes the custom-background row.
            if (bidMenu.hoverRow != TT365.backgroundNames.length) {
                bidMenu.hoverRow = TT365.backgroundNames.length;
            }
        }
        if (brightnessBar != null && brightnessBar.pressed) {
            brightnessBar.pressed = false;
        }
        TT365.mainView.stage = 0;
        TT365.isCurrentMark((LayoutPanel) this);
    }

    /**
     * Reopens the chat input when it was on before (autoSwitched or drawMode 1) or in full screen:
     * chatArea2 is recomputed and applied, the saved text goes to TT365.bannerText, and TT_InputE2
     * is posted with Y. Nothing happens while the help overlay or spectator list is open.
     */
    @Override
    public final void setVisible(boolean visible) {
        if (overlay != null || audienceDialog != null) {
            return;
        }
        if (drawMode == 1) {
            autoSwitched = true;
        }
        if (autoSwitched || fullScreen) {
            autoSwitched = false;
            if (!fullScreen) {
                drawMode = 1;
            }
            if (visible) {
                TT365.mainView.isReady2();
            }
            layoutButtons();
            TT365.configHolder.apply(chatArea2);
            TT365.bannerText = chatInput;
            TT365.mainView.postEvent("TT_InputE2", "Y" + InputIds.SUFFIX);
        }
    }

    /**
     * When the table becomes visible, avatars whose cached photo is newer than lastLoadTime are
     * reloaded; seats with timestamp 0 or no file are skipped, and an exception, such as from an
     * empty seat, ends the loop. A repaint is requested only when forceDraw is true and something
     * changed.
     */
    @Override
    public final void onVisibilityChanged(boolean visible, boolean forceDraw) {
        if (!visible) {
            return;
        }
        boolean refreshNeeded = false;
        try {
            // 更新头像
            for (int index = 0; index < 3; ++index) {
                long timestamp = friendList[index].timestamp;
                if (timestamp == 0) {
                    continue;
                }

                // 获取保存头像的文件
                File photoFile = new File(TT365.photoCacheDir, timestamp + ".ttjpg");
                if (!photoFile.exists()) {
                    continue;
                }

                // 比较文件时间
                long modificationTime = photoFile.lastModified();
                if (modificationTime < lastLoadTime) {
                    continue;
                }

                // 释放原有图片
                FrameCursor.release(avatars[index]);
                avatars[index] = FrameCursor.load(photoFile);
                refreshNeeded = true;
            }
        } catch (Throwable e) {
        }

        // 请求重画
        if (forceDraw && refreshNeeded) {
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    /**
     * 收到发牌
     * @param data
     */
    public final void onCardsReceived(byte[] data) {
        resetRound();

        // ids[0] is the player id that leads; its seat becomes lastBidder. Only that player, when
        // seated, answers with ACK carrying mySeat.
        short[] ids = ShuffleCodec.decodeShorts(data, 1);
        for (byte i = 0; i < 3; i++) {
            if (playerCardIds[i] == ids[0]) {
                lastBidder = i;
                break;
            }
        }

        setCountdown(17);

        // 设置界面状态
        phase = 1;

        TT365.isCurrentMark((LayoutPanel) this);
        setCountdown(17);

        // 发送ACK
        if (autoPlay) {
            return;
        }
        if (ids[0] == cardData.playerId) {
            byte[] message = {mySeat};
            cardData.sendPacket(Commands.ACK, message);
        }
    }

    /**
     * 玩家不出
     *
     * @param data
     * @param playSound
     */
    public final void onPlayReceived(byte[] data, boolean playSound) {
        setCountdown(17);

        // data[1] is the passing seat.
        byte seat = data[1];

        // A pass by the seat before lastPlayer means both others passed: the trick closes,
        // lastPlayer leads next if they still hold cards, and the current trick's cards move to
        // the previous-trick fields. Example lastPlayer 0: a pass by seat 2 closes the trick, a
        // pass by seat 1 only moves the turn.
        if (seat == (lastPlayer + 2) % 3) {
            synchronized (this) {
                lastSeat = currentSeat;
                if (cardBoard.countCards(lastPlayer) != 0) {
                    lastBidder = lastPlayer;
                }
                bidRound = 0;
                currentSeat = lastBidder;

                bidHands = lastCards;
                lastHandNext = leftHand;
                bottomCards = discardHands;

                lastCards = null;
                leftHand = null;
                discardHands = null;
            }
        } else {
            // A leader passing before anyone played hands the lead to the next seat.
            if (seat == lastBidder && bidRound == 0) {
                lastBidder = (byte) ((lastBidder + 1) % 3);
            }

            // The passing seat's cards from this trick are cleared and the turn advances.
            if (seat == mySeat) {// 我方位置
                lastCards = null;
            } else if (seat == (mySeat + 1) % 3) {
                discardHands = null;
            } else {
                leftHand = null;
            }

            lastSeat = seat;
            advanceTurn(seat);
        }

        if (!autoPlay) {
            updateTurnState();

        }
        // The ddz_pass resource goes to TT365.recordEvent for other seats' passes, or for every
        // pass when spectating.
        if (playSound) {

            TT365.isCurrentMark((LayoutPanel) this);
            if (seat != mySeat || autoPlay) {
                if (soundEnabled) {
                    TT365.recordEvent(R.raw.ddz_pass);
                }
            }
        }

    }

    /**
     * 打出了牌
     *
     * @param data
     * @param forceNext 是否本局结束
     * @param playSound
     */
    public final void onHandReceived(byte[] data, boolean forceNext, boolean playSound) {
        setCountdown(17);
        try {
            dirty = false;

            // 获取手牌
            int offset = 1;
            // With forceNext, bytes 1 to 12 hold three 4-byte round scores, so the seat byte is at
            // 13; otherwise it is at 1. The remaining bytes are cards.
            if (forceNext) {// 前面是各家分数
                offset = 12 + 1;
            }

            byte seat = data[offset++];// 出牌座位
            MessageType[] cards;
            synchronized (this) {
                // 转换
                cards = new MessageType[data.length - offset];
                for (int i = 0, j = offset; j < data.length; i++, j++) {
                    cards[i] = new MessageType(data[j]);
                }

                // matchCombo's result is not checked; it runs so the combination, rank and
                // multiplier follow the received play.
                matchCombo(seat, cards);// 匹配牌型

                if (seat == mySeat) {
                    lastCards = cards;
                } else if (seat == (mySeat + 2) % 3) {
                    leftHand = cards;
                } else {
                    discardHands = cards;
                }
            }

            // 本局统计的出牌次数
            playCounts[seat]++;

            // The leader's first play starts the trick.
            if (seat == lastBidder && bidRound <= 0) {
                bidRound++;
            }

            // 本地扑克牌去除
            cardBoard.removeCards(seat, cards);

            lastPlayer = seat;

            lastSeat = currentSeat;
            // Round end: phase 4 and no current seat; the scores in the packet become a new row,
            // growing the table by 20 rows when it is full.
            if (forceNext) {
                currentSeat = -1;
                phase = 4;

                synchronized (this) {
                    if (roundCount + 1 >= scoreTable.length) {// 容量不足
                        short newArray[][] = new short[scoreTable.length + 20][3];

                        for (short i = 0; i <= roundCount; i++) {
                            for (short j = 0; j < 3; j++) {
                                newArray[i][j] = scoreTable[i][j];
                            }
                        }
                        scoreTable = newArray;
                    }
                    roundCount++;
                    int x = 1;
                    for (int i = 0; i < 3; i++) {
                        scoreTable[roundCount][i] = (short) ByteCodec.decodeInt(
                                data, x);
                        scoreDelta[i] += scoreTable[roundCount][i];
                        x += 4;
                    }

                }
            } else {
                advanceTurn(seat);
            }
            if (!autoPlay) {
                updateTurnState();

            }
            if (playSound) {
                TT365.isCurrentMark((LayoutPanel) this);

                if (soundEnabled) {
                    TT365.recordEvent(R.raw.ddz_putout);
                }
            }

            // At round end a seated player gets the 开始 button, and isAnimating makes run() finish
            // the round.
            if (phase == 4) {

                if (!autoPlay) {
                    btnBid.visible = true;
                    disableHints();
                }
                isAnimating = true;
                wakeLoop();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // Load seat assignment and player info, then fetch missing avatars.
    public final void loadSeats(short[] seats) {
        // seats[0] is the seat used when spectating, seats[1] the leading seat and seats[2..4] the
        // player ids for seats 0 to 2; arrays shorter than 5 are ignored.
        if (seats == null || seats.length < 5) return;
        ArrayList needAvatar = null;
        boolean amSeated = false;
        for (int i = 2; i < 5; i++) {
            playerCardIds[i - 2] = seats[i];
            Player p = cardData.getPlayer(seats[i]);
            friendList[i - 2] = p;
            // A known player with timestamp below 1 needs an avatar fetch; otherwise the cached
            // photo is loaded from dirCacheA, or dirCacheG if absent there. Unknown players are
            // requested from the server.
            if (p != null) {
                playerNames[i - 2] = p.title;
                if (friendList[i - 2].timestamp < 1L) {
                    if (needAvatar == null) needAvatar = new ArrayList();
                    needAvatar.add(friendList[i - 2]);
                } else {
                    // Try cache directories in order of preference
                    File cached = new File(TT365.dirCacheA, friendList[i - 2].timestamp + ".ttjpg");
                    if (!cached.exists())
                        cached = new File(TT365.dirCacheG, friendList[i - 2].timestamp + ".ttjpg");
                    if (cached.exists()) {
                        FrameCursor.release(avatars[i - 2]);
                        avatars[i - 2] = FrameCursor.load(cached);
                    }
                }
                // Failures while adding the player to the people list are ignored.
                try {
                    bidPanel.listData.cursor.addCell(p.title, p);
                } catch (Throwable ignore) {}
            } else {
                cardData.onTextReceived(Commands.REQUEST_PLAYER_INFO, DoudizhuGame.encodeShort(seats[i]));
            }
            // Finding the user's own id seats them and turns spectating off; otherwise seats[0] is
            // used with autoPlay on.
            if (cardData.userId == seats[i]) {
                mySeat = (byte)(i - 2);
                autoPlay = false;
                amSeated = true;
            }
        }
        if (!amSeated) {
            mySeat = (byte)seats[0];
            autoPlay = true;
        }
        lastBidder = (byte)seats[1];
        // Missing avatars are fetched on a ServerConnector thread that calls back to this table.
        if (needAvatar != null) {
            ServerConnector thread = new ServerConnector(needAvatar);
            thread.callback = this;
            thread.start();
        }
    }

    /** Check if a display name is in the block list */
    public final boolean isBlocked(String name) {
        // Linear scan over every entry; a null name or list gives false.
        boolean found = false;
        if (name != null && blockedNames != null) {
            for (int i = 0; i < blockedNames.size(); i++) {
                String s = (String)blockedNames.get(i);
                if (s != null && s.equals(name)) {
                    found = true;
                }
            }
        }
        return found;
    }
    
    /**
     * Closes the table when a player leaves: removes it from its game, fixes the selected panel
     * index and, if the selection moved, disables the old panel and calls setVisible(false) on the
     * new one. The table's page and mark are removed from the user's player record, a dialog names
     * the leaver (玩家 when unnamed), resources are released and the tableover resource goes to
     * TT365.recordEvent when sound is on.
     */
    public final void onPlayerQuit(int seat) {
        ListItem panelBefore = TT365View.getSelectedPanel();
        TT365.openGame(cardData.gameId).removeTable(cursorIndex, false);
        TT365View.clampSelectedIndex();
        ListItem panelAfter = TT365View.getSelectedPanel();
        if (panelBefore != null && panelBefore != panelAfter) {
            if (panelBefore.panel != null) {
                panelBefore.panel.setEnabled(false);
            }
            if (panelAfter.panel != null) {
                panelAfter.panel.setVisible(false);
            }
        }
        
        try {
            Player quitPlayer = cardData.getPlayer(cardData.userId);
            Player.removePage(quitPlayer, cursorIndex);
            Player.removeMark(quitPlayer, cursorIndex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        TT365.mainView.isReady2();
        String name = playerNames[seat];
        if (name == null || name.equals("")) {
            name = "玩家";
        }
        TT365.mainView.showDialog(name + "退出，游戏结束！", 0, null);
        reset2();
        if (soundEnabled) TT365.recordEvent(R.raw.tableover);
    }

    /**
     * Handles finger movement with the same priority as onTouchDown: sub-views, then (unless busy)
     * help and spectators, then a popup being dragged, then divider drags, which are queued to
     * TT365.touchHandler as move events (flags 1) with the milliseconds since the press in index.
     */
    @Override
    public final void setPosition(int x, int y) {
        try {
            if (animator != null && !animator.destroyed) {
                animator.setPosition(x, y);
                return;
            }
            if (cardDealer != null && !cardDealer.finished) {
                cardDealer.onTouchMove(x, y);
                return;
            }
            if (albumDialog != null && !albumDialog.closed) {
                albumDialog.setPosition(x, y);
                return;
            }
            if (busy) return;
            if (overlay != null) {
                overlay.onDrag(x, y);
                return;
            }
            if (audienceDialog != null) {
                audienceDialog.setPosition(x, y);
                return;
            }
            
            if (actionMenu != null && actionMenu.dragging && actionMenu.touching) {
                actionMenu.onDrag(x, y);
                return;
            }
            
            if (this.brightnessBar != null && this.brightnessBar.pressed && this.brightnessBar.dragging) {
                BrightnessPopup.warmUp();
                return;
            }
            
            if (bidMenu != null && bidMenu.dragging && bidMenu.touching) {
                bidMenu.onDrag(x, y);
                return;
            }
            
            if (this.confirmPopup != null && this.confirmPopup.dragging && this.confirmPopup.touching) {
                this.confirmPopup.onDrag(x, y);
                return;
            }
            
            if (messageBox.dragging && messageBox.touching) {
                messageBox.onDrag(x, y);
                return;
            }
            
            if (fullScreen && dragMode > 0) {
                Layout layout = new Layout();
                layout.flags = 1;
                layout.left = x;
                layout.top = y;
                layout.index = (int)(System.currentTimeMillis() - lastTickTime);
                TT365.touchHandler.enqueue(layout);
            } else if (!autoPlay3 || !aiPlayer.disabled) {
                if (autoPlay3 && cardBoardOther.touching) {
                    cardBoardOther.onTouchMove(x, y);
                    return;
                }
                if (chatPanel2.touching && (fullScreen || drawMode == 1)) {
                    chatPanel2.onTouchMove(x, y);
                    return;
                }
                if (bidPanel.touching && fullScreen) {
                    bidPanel.onTouchMove(x, y);
                    return;
                }

                // isWaiting requires a vertical move of at least one line before confirmFlag is
                // set.
                if (isWaiting) {
                    if (!confirmFlag) {
                        int dx = y > touchStartY ? y - touchStartY : touchStartY - y;
                        int dx2 = x > touchStartX ? x - touchStartX : touchStartX - x;
                        if (dx < BaseView.lineHeight) {
                            return;
                        }
                        confirmFlag = true;
                    }
                    Layout layout = new Layout();
                    layout.flags = 1;
                    layout.left = x;
                    layout.top = y;
                    layout.index = (int)(System.currentTimeMillis() - lastTickTime);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Applies a finished divider drag to the real layout. Portrait: a moved centerArea sets the
     * table height and moves the chat band and people panel under it; a moved chatArea sets the
     * chat log width and gives the rest to the people and 菜单 panels. Landscape: centerArea sets
     * the table width and shifts the right column; chatArea sets the people panel height and the
     * chat log top. The drag state then clears and the hand and input field are laid out again.
     */
    @Override
    public final void onRelease(Layout layout) {
        if (dragging) {
            if (dragMode == 1) {
                if (dragRect.top != centerArea.top) {
                    centerArea.set(dragRect);
                    tableArea.height = centerArea.top - tableArea.top;
                    layoutDirty2 = true;
                    chatArea.top = centerArea.top + centerArea.height;
                    chatArea.height = screenHeight - chatArea.top;
                    
                    this.chatPanel2.bounds.top = chatArea.top;
                    this.chatPanel2.bounds.height = this.chatArea.height - topRect.height;
                    
                    bottomArea.top = chatArea.top;
                    bottomArea.height = rightArea.top - chatArea.top;
                    
                }
            } else if (dragMode == 2) {
                if (dragRect.left != chatArea.left) {
                    chatArea.set(dragRect);
                    this.chatPanel2.bounds.width = chatArea.left - this.chatPanel2.bounds.left;
                    topRect.width = this.chatPanel2.bounds.width;
                    this.chatPanel2.viewWidth = this.chatPanel2.bounds.width;
                    
                    bottomArea.left = chatArea.left + chatArea.width;
                    bottomArea.width = screenWidth - bottomArea.left;
                    rightArea.left = bottomArea.left;
                    rightArea.width = bottomArea.width;
                }
            }
        } else if (dragMode == 1) {
            if (dragRect.left != centerArea.left) {
                centerArea.set(dragRect);
                tableArea.width = centerArea.left - tableArea.left;
                layoutDirty2 = true;
                chatArea.left = centerArea.left + centerArea.width;
                chatArea.width = screenWidth - chatArea.left;
                rightArea.left = chatArea.left;
                rightArea.width = chatArea.width;
                bottomArea.left = chatArea.left;
                bottomArea.width = chatArea.width;
                
                this.chatPanel2.bounds.left = chatArea.left;
                this.chatPanel2.bounds.width = this.chatArea.width;
                this.chatPanel2.viewWidth = this.chatPanel2.bounds.width;
                
                this.topRect.left = chatArea.left;
                this.topRect.width = chatArea.width;
            }
        } else if (dragMode == 2
                && dragRect.top != chatArea.top) {
            chatArea.set(dragRect);

            bottomArea.height = chatArea.top - bottomArea.top;
            
            this.chatPanel2.bounds.top = chatArea.top + chatArea.height;
            this.chatPanel2.bounds.height = topRect.top - this.chatPanel2.bounds.top;
        }

        dragMode = -1;
        dragDirX = -1;
        layoutHand();
        layoutButtons();
        this.setEnabled(true);
        this.setVisible(true);
    }
    
    /**
     * Appends the name only when it is not already present; null names are ignored.
     */
    public final void addBlocked(String name) {
        if (name != null && blockedNames != null) {
            boolean found = false;
            for (int i = 0; i < blockedNames.size(); i++) {
                String s = (String)blockedNames.get(i);
                if (s != null && s.equals(name)) {
                    found = true;
                }
            }            
            if (!found) blockedNames.add(name);
        }
    }
    
    /**
     * Saves the typed text into chatInput and posts TT_InputE2 with N when the bar is showing,
     * full screen is on, or enabled is true. In half-screen with the bar showing, autoSwitched is
     * set so setVisible reopens it later.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        if ((this.drawMode == 1 || this.fullScreen)) {
            if (!this.fullScreen) this.autoSwitched = true;
        }
        if (TT365.mainView == TT365.surfaceView && TT365.mainView.playing) TT365.mainView.pause2();
        if (this.drawMode == 1 || this.fullScreen || enabled) {
            chatInput = TT365.inputField2.getText().toString();
            if (chatInput == null) chatInput = "";
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE2", "N");
        }
    }
    
    /**
     * Loads scores from a packet: after byte 0 come three 4-byte running totals, then three 4-byte
     * scores stored as row 0. roundCount becomes 0 when seat 0's entry in that row is non-zero,
     * else -1.
     */
    public final void applyScores(byte[] data) {
        if (data == null || data.length < 7) {
            return;
        }
        synchronized (this) {
            int nextPos = 1;
            
            for (int i = 0; i < 3; i++) {
                scoreDelta[i] = (short)ByteCodec.decodeInt(data, nextPos);
                nextPos += 4;
            }
            
            // 往表里复制 3 个分数
            for (int i = 0; i < 3; i++) {
                scoreTable[0][i] = (short)ByteCodec.decodeInt(data, nextPos);
                nextPos += 4;
            }
            if (scoreTable[0][0] != 0) {
                roundCount = 0;
            } else {
                roundCount = -1;
            }
        }
    }
    
    /**
     * Receives the dealt hand and starts bidding. For a seated player with this table showing, it
     * first closes popups and the chat bar (remembering autoSwitched), then animates the deal on
     * the calling thread: 17 card indices are drawn in random order, and one more card is shown
     * every 200 ms, blocking about 17*200+300 = 3700 ms.
     */
    public final void onServerMessage(byte[] payload, boolean boardLoaded) {
        try {
            if (payload == null || payload.length < 2) return;
            bidState = 0;
            cardBoard.loadCards(payload);
            if (!autoPlay && boardLoaded && !TT365.mainView.running && !TT365View.hasOverlay() && isReady() && isPlaying()) {
                if (autoPlay3 || !fullScreen && drawMode == 1 || bidMenu != null && bidMenu.dragging || confirmPopup != null && confirmPopup.dragging || brightnessBar != null && brightnessBar.pressed || actionMenu != null && actionMenu.dragging || messageBox.dragging) {
                    if (this.autoPlay3) this.autoPlay3 = false;
                    if (!fullScreen && drawMode == 1) {
                        drawMode = 0;
                        this.autoSwitched = true;
                    }
                    if (this.bidMenu != null && this.bidMenu.dragging) this.bidMenu.dragging = false;
                    if (this.confirmPopup != null && this.confirmPopup.dragging) this.confirmPopup.dragging = false;
                    if (this.brightnessBar != null && this.brightnessBar.pressed) this.brightnessBar.pressed = false;
                    if (this.actionMenu != null && this.actionMenu.dragging) this.actionMenu.dragging = false;
                    if (messageBox.dragging) messageBox.dragging = false;
                    TT365.isCurrentMark((Resettable) this);
                }
                baseScore = 0;
                // Random order in which the 17 cards are shown during the deal animation
                cardIds = new int[17];
                int orig[] = new int[17];
                for (int i = 0; i < orig.length; i++) {
                    orig[i] = i;
                }
                Random random = new Random();
                int total = 17;
                int idx = 0;
                // Each draw takes a random remaining index and closes the gap, so every index
                // 0..16 appears exactly once.
                while (total > 0) {
                    int rv = random.nextInt();
                    if (rv < 0) rv = - rv;
                    int rnd = rv % total;
                    cardIds[idx] = orig[rnd];
                    for (int i = rnd; i < total - 1; i++) {
                        orig[i] = orig[i + 1];
                    }
                    --total;
                    idx++;
                }
                busy = true;
                try {
                    while (baseScore < cardIds.length) {
                        ++baseScore;
                        paintFrame(true);
                        Thread.sleep(200L);
                    }
                    Thread.sleep(300L);
                } catch (Throwable t) {
                }
                busy = false;
                if (!this.fullScreen && this.autoSwitched) {
                    drawMode = 1;
                    this.autoSwitched = false;
                }
            }
            // Bidding starts at cardBoard.landlordFlag; if that is me, the bid buttons appear with
            // updateBidLevel's limits.
            setCountdown(17);
            phase = 2;
            bidValues[0] = bidValues[1] = bidValues[2] = 0;
            previousSeat = currentSeat;
            currentSeat = cardBoard.landlordFlag;
            if (cardBoard.landlordFlag == mySeat && !autoPlay) {
                updateBidLevel();
                bidState = 2;
            }
            TT365.isCurrentMark((Resettable) this);
            // ddz_begin goes to TT365.recordEvent only when sound is on and no packets are
            // pending.
            if (this.soundEnabled) {
                if (this.cardData.socketThread.session.pendingCount <= 0) {
                    TT365.recordEvent(R.raw.ddz_begin);
                }
            }
        } catch (Throwable t) {
        }
    }
        
    /**
     * Closes the spectator list and restores the chat input.
     */
    @Override
    public final void update() {
        audienceDialog = null;
        this.setVisible(false);
        TT365.isCurrentMark((Resettable) this);
    }
    
    /**
     * Queues an avatar refresh for each known player whose photo is missing, or whose dirCacheG
     * copy is older than TT365.lastTickTime, and loads any cached photo not yet shown. A
     * ServerSyncThread fetches the batch, and lastLoadTime lets onVisibilityChanged pick up files
     * written after this point.
     */
    @Override
    public final void reset() {
        boolean avatarLoaded = false;
        ArrayList batch = null;
        for (int i = 0; i < 3; i++) {
            if (friendList[i] != null && friendList[i].timestamp > 0L) {
                long ts = friendList[i].timestamp;
                File avatarFile = new File(TT365.dirCacheA, ts + ".ttjpg");
                boolean isThumb = false;
                if (!avatarFile.exists()) {
                    avatarFile = new File(TT365.dirCacheG, ts + ".ttjpg");
                    isThumb = true;
                }
                if (!avatarFile.exists() || isThumb && avatarFile.lastModified() < TT365.lastTickTime) {
                    if (batch == null) batch = new ArrayList();
                    TimedText entry = new TimedText();
                    entry.text = friendList[i].title;
                    entry.time = friendList[i].timestamp;
                    batch.add(entry);
                }
                if (avatars[i] == null && avatarFile.exists()) {
                    avatars[i] = FrameCursor.load(avatarFile);
                    avatarLoaded = true;
                }
            }
        }
        if (avatarLoaded) {
            TT365.isCurrentMark((Resettable) this);
        }
        
        if (batch != null) {
            lastLoadTime = System.currentTimeMillis();
            ServerSyncThread thread = new ServerSyncThread(batch);
            thread.listener = this;
            thread.start();
        }
    }

    /**
     * Handles the finger lifting. Routing mirrors onTouchDown, and a button pressed there acts
     * only if the finger is still over it.
     */
    @Override
    public final void setScroll(int x, int y) {
        try {
            if (this.animator != null && !this.animator.destroyed) {
                this.animator.setScroll(x, y);
            } else if (this.cardDealer != null && !this.cardDealer.finished) {
                this.cardDealer.setScroll(x, y);
            } else if (this.albumDialog != null && !this.albumDialog.closed) {
                this.albumDialog.setScroll(x, y);
            } else if (!this.busy) {
                // hasSavedChat swallows exactly one release.
                if (this.hasSavedChat) {
                    this.hasSavedChat = false;
                } else if (this.overlay != null) {
                    this.overlay.onRelease(x, y);
                } else if (this.audienceDialog != null) {
                    this.audienceDialog.setScroll(x, y);
                } else if (TT365.retryPrompt.pending) {
                    // The retry prompt runs the next operation when its retry area is hit;
                    // otherwise everything is redrawn.
                    TT365.retryPrompt.pending = false;
                    if (TT365.retryPrompt.hitRetry(x, y))
                        TT365.processNextOp(this);
                    else
                        redrawAll();
                } else if (TT365.downloadPrompt.active) {
                    TT365.downloadPrompt.onTouchUp(x, y);
                } else if (this.actionMenu != null && this.actionMenu.dragging && this.actionMenu.touching) {
                    this.actionMenu.onRelease(x, y);
                } else if (this.brightnessBar != null && this.brightnessBar.pressed && this.brightnessBar.dragging) {
                    this.brightnessBar.onTouchUp(x, y);
                } else if (this.bidMenu != null && this.bidMenu.dragging && this.bidMenu.touching) {
                    this.bidMenu.onRelease(x, y);
                } else if (this.confirmPopup != null && this.confirmPopup.dragging && this.confirmPopup.touching) {
                    this.confirmPopup.onRelease(x, y);
                } else if (this.messageBox.dragging && this.messageBox.touching) {
                    this.messageBox.onRelease(x, y);
                } else if (this.autoPlay3 && this.aiPlayer.disabled) {
                    this.aiPlayer.disabled = false;
                    if (isReady())
                        this.aiPlayer.drawToSurface();
                    if (this.aiPlayer.containsPoint(x, y)) {
                        this.autoPlay3 = false;
                        TT365.isCurrentMark(this);
                    }
                } else if (this.autoPlay3 && this.cardBoardOther.touching) {
                    this.cardBoardOther.onTouchUp(x, y);
                } else if (this.btnBid.visible && this.btnBid.disabled) {
                    // Releasing 开始 hides it and sends nextRound with mySeat encoded as a short.
                    this.btnBid.disabled = false;
                    if (isReady())
                        this.btnBid.drawToSurface();
                    if (this.btnBid.containsPoint(x, y)) {
                        this.btnBid.visible = false;
                        TT365.isCurrentMark(this);
                        byte[] seatBytes = ShuffleCodec.encodeShort(this.mySeat);
                        this.cardData.sendPacket(Commands.nextRound, seatBytes);
                    }
                } else if (this.btnSend.disabled && (this.fullScreen || this.drawMode == 1)) {
                    // 发送 sends non-empty text as public chat, clears the field and marks chat as
                    // accepted and already reported; empty text shows 请输入发言内容！.
                    this.btnSend.disabled = false;
                    this.btnSend.drawToSurface();
                    if (this.btnSend.containsPoint(x, y)) {
                        String str = TT365.inputField2.getText().toString();
                        if (str != null && !str.equals("")) {
                            this.chatInput = "";
                            TT365.mainView.postEvent("TT_InputE2", "C");
                            this.chatAccepted = true;
                            this.halfScreenSent = this.chatAccepted;
                            this.cardData.sendPublicChat(str);
                        } else {
                            TT365.mainView.showDialog("请输入发言内容！", 0, null);
                        }
                    }
                } else if (this.btnSkip.disabled && !this.fullScreen && this.drawMode == 1) {
                    // 关闭 hides the chat bar (drawMode -1) after saving the typed text.
                    this.btnSkip.disabled = false;
                    this.btnSkip.drawToSurface();
                    if (this.btnSkip.containsPoint(x, y) && this.drawMode > 0) {
                        this.drawMode = -1;
                        TT365.isCurrentMark(this);
                        this.chatInput = TT365.inputField2.getText().toString();
                        if (this.chatInput == null)
                            this.chatInput = "";
                        TT365.mainView.postEvent("TT_InputE2", "N");
                    }
                } else if (this.fullScreen && this.dragMode > 0) {
                    Layout event = new Layout();
                    event.flags = 2;
                    event.left = x;
                    event.top = y;
                    event.index = (int) (System.currentTimeMillis() - this.lastTickTime);
                    TT365.touchHandler.enqueue(event);
                } else {
                    if (this.chatPanel2.touching && (this.fullScreen || this.drawMode == 1)) {
                        this.chatPanel2.onTouchUp(x, y);
                    } else if (this.bidPanel.touching && this.fullScreen) {
                        this.bidPanel.onTouchUp(x, y);
                    } else {
                        if (this.isWaiting && this.confirmFlag) {
                            this.isWaiting = false;
                            this.confirmFlag = false;
                            Layout event = new Layout();
                            event.flags = 2;
                            event.left = x;
                            event.top = y;
                            event.index = (int) (System.currentTimeMillis() - this.lastTickTime);
                            return;
                        }
                        if (this.topBox.disabled && this.drawMode <= 0 && !this.fullScreen) {
                            int hit;
                            if (this.topBox.disabled) {
                                this.topBox.disabled = false;
                                if (isReady())
                                    this.topBox.drawToSurface();
                                hit = 0;
                            } else {
                                hit = -1;
                            }
                            if (hit == hitTest(x, y)) {
                                MoveType current = this.currentText;
                                if (current != null) {
                                    try {
                                        if (current == this.chatPanel) {
                                            showMenu(0, ChatLayout.dividerY, false);
                                            this.messageBox.redraw();
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        } else if (this.dealerSeat != -1 && this.fullScreen) {
                            this.seatInfoPanel[this.dealerSeat].disabled = false;
                            if (isReady())
                                this.seatInfoPanel[this.dealerSeat].drawToSurface();
                            int seat = this.dealerSeat;
                            this.dealerSeat = -1;
                            if (seat == 0) {
                                int areaTop = this.rightArea.top;
                                int menuY = !this.verticalMode
                                        ? this.seatInfoPanel[seat].top + this.seatInfoPanel[seat].height + 1
                                        : areaTop;
                                int left = this.seatInfoPanel[seat].left;
                                showMenu(this.seatInfoPanel[seat].width / 2 + left, menuY, !this.verticalMode);
                                this.messageBox.redraw();
                            }
                            return;
                        }
                    }
                    if (this.bidState == 2) {
                        if (this.hoveredIndex != -1) {
                            this.actionButtons[this.hoveredIndex].disabled = false;
                            if (isReady())
                                this.actionButtons[this.hoveredIndex].drawToSurface();
                            if (this.actionButtons[this.hoveredIndex].containsPoint(x, y)) {
                                int index = this.hoveredIndex;
                                if (index > 0 && index < this.actionButtons.length) {
                                    if (this.actionButtons[index].enabled) {
                                        registerTable();
                                        // 叫分按 5 注一档
                                        byte[] bid = {this.mySeat, (byte) (index * 5)};
                                        this.cardData.sendPacket(Commands.bid, bid);
                                    }
                                } else if (index == 0) {
                                    sendReadyIfPending();
                                }
                            }
                        }
                        this.hoveredIndex = -1;
                    } else {
                        if (this.bidState == 3) {
                            if (this.hoveredIndex == 2) {
                                this.passButton.disabled = false;
                                if (isReady())
                                    this.passButton.drawToSurface();
                                onTurnFinished(this.mySeat, true);
                                this.hoveredIndex = -1;
                                return;
                            }
                            if (this.hoveredIndex == 1) {
                                this.playButton.disabled = false;
                                if (isReady())
                                    this.playButton.drawToSurface();
                                this.bonusPoints = 0;
                                int size = this.pendingCards.size();
                                if (size > 0) {
                                    int[] indexes = new int[size];
                                    for (int i = 0; i < size; i++)
                                        indexes[i] = Integer.parseInt((String) this.pendingCards.elementAt(i));
                                    for (int i = 0; i < size; i++)
                                        for (int j = i + 1; j < size; j++)
                                            if (indexes[i] > indexes[j]) {
                                                int tmp = indexes[j];
                                                indexes[j] = indexes[i];
                                                indexes[i] = tmp;
                                            }
                                    MessageType[] cards;
                                    // Hand reads and changes on cardBoard are done under this
                                    // object's lock, the same lock used when reading scoreTable
                                    // below.
                                    synchronized (this) {
                                        cards = this.cardBoard.copyCards(this.mySeat, indexes);
                                    }
                                    if (!matchCombo(this.mySeat, cards)) {
                                        TT365.mainView.showDialog("出牌违规！", 0, this);
                                    } else {
                                        this.currentSeat = -1;
                                        if (this.mySeat == this.lastBidder && this.bidRound <= 0)
                                            this.bidRound++;
                                        this.lastPlayer = this.mySeat;
                                        this.lastCards = cards;
                                        int length = cards.length + 1;
                                        byte[] packet = new byte[length];
                                        packet[0] = this.mySeat;
                                        for (int i = 1; i < length; i++)
                                            packet[i] = cards[i - 1].rawType;
                                        this.cardBoard.keepCards(this.mySeat, indexes);
                                        this.pendingCards.removeAllElements();
                                        this.cardSelected = new byte[this.cardBoard.countCards((int) this.mySeat)];
                                        refreshCards();
                                        this.lastSeat = this.currentSeat;
                                        this.playCounts[this.mySeat]++;
                                        if (playCard(this.mySeat)) {
                                            this.currentSeat = -1;
                                        } else {
                                            setCountdown(17);
                                            advanceTurn(this.mySeat);
                                        }
                                        this.lastCards = cards;
                                        this.lastPlayer = this.mySeat;
                                        this.bidState = 0;
                                        TT365.isCurrentMark(this);
                                        if (this.soundEnabled)
                                            TT365.recordEvent(com.tt365.R.raw.ddz_putout);
                                        if (this.phase == 4) {
                                            byte[] scores = new byte[12];
                                            int pos = 0;
                                            for (int seat = 0; seat < 3; seat++)
                                                synchronized (this) {
                                                    byte[] encoded = ByteCodec
                                                            .encodeInt(this.scoreTable[this.roundCount][seat]);
                                                    for (int i = 0; i < encoded.length; i++) {
                                                        scores[pos] = encoded[i];
                                                        pos++;
                                                    }
                                                }
                                            byte[] fullPacket = new byte[packet.length + 12];
                                            System.arraycopy(scores, 0, fullPacket, 0, 12);
                                            System.arraycopy(packet, 0, fullPacket, 12, packet.length);
                                            this.cardData.sendPacket(Commands.playWithScores, fullPacket);
                                        } else {
                                            this.cardData.sendPacket(Commands.playCards, packet);
                                        }
                                        if (this.phase == 4 && !this.autoPlay) {
                                            this.btnBid.visible = true;
                                            prepareHand();
                                            this.isAnimating = true;
                                            wakeLoop();
                                        }
                                    }
                                }
                                this.hoveredIndex = -1;
                                return;
                            }
                        }
                        if (this.selectedSeat != -1 && this.compactCards) {
                            int seat = this.selectedSeat;
                            this.selectedSeat = -1;
                            if (this.hitRects[seat].contains(x, y)) {
                                this.lastSeat2 = seat;
                                try {
                                    clearPopupFlags();
                                    int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                                    this.confirmPopup.setRowHeight(rowHeight);
                                    Contact contact;
                                    if (this.lastSeat2 != -1) {
                                        contact = new Contact();
                                        contact.name = this.playerNames[this.lastSeat2];
                                    } else {
                                        contact = null;
                                    }
                                    int itemCount = contact != null && !contact.blocked
                                            && !TT365.isItemInRoot(contact.name) ? 4 : 3;
                                    if (itemCount == 4) {
                                        this.confirmPopup.labels = new String[5];
                                        this.confirmPopup.labels[0] = "加为TT好友";
                                        this.confirmPopup.labels[1] = "看资料";
                                        this.confirmPopup.labels[2] = "看相册";
                                        this.confirmPopup.labels[3] = "看微博";
                                        this.confirmPopup.labels[4] = "头像动画";
                                    } else {
                                        this.confirmPopup.labels = new String[4];
                                        this.confirmPopup.labels[0] = "看资料";
                                        this.confirmPopup.labels[1] = "看相册";
                                        this.confirmPopup.labels[2] = "看微博";
                                        this.confirmPopup.labels[3] = "头像动画";
                                    }
                                    int length = this.confirmPopup.labels.length;
                                    this.confirmPopup.checked = new boolean[length];
                                    for (int i = 0; i < length; i++)
                                        this.confirmPopup.checked[i] = false;
                                    // 最后一项“头像动画”按当前状态勾选
                                    if (this.avatarAnimFlag > 0)
                                        this.confirmPopup.checked[length - 1] = true;
                                    int popupHeight = this.confirmPopup.labels.length * rowHeight + 5;
                                    int popupWidth = 65;
                                    Paint paint = ChatLayout.paintBelow1;
                                    for (int i = 0; i < this.confirmPopup.labels.length; i++) {
                                        int itemWidth = ChatLayout.lineHeight * 2
                                                + (int) paint.measureText(this.confirmPopup.labels[i]);
                                        if (popupWidth < itemWidth)
                                            popupWidth = itemWidth;
                                    }
                                    int popupX = this.lastSeat2 != -1
                                            ? this.lastSeat2 == (this.mySeat + 1) % 3
                                                    ? this.hitRects[this.lastSeat2].left - 3 - popupWidth
                                                    : this.hitRects[this.lastSeat2].left
                                                            + this.hitRects[this.lastSeat2].width + 3
                                            : x;
                                    placePopup(this.confirmPopup, popupX, y - popupHeight / 5, popupWidth,
                                            popupHeight, TT365.popupLayer + 1, ChatLayout.dividerY);
                                    this.confirmPopup.dragging = true;
                                } catch (Throwable t) {
                                    Log.i("KKK", "ex1=" + t.toString());
                                    t.printStackTrace();
                                }
                            }
                            TT365.isCurrentMark(this);
                        } else {
                            this.isWaiting = false;
                            this.confirmFlag = false;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            TT365.mainView.showDialog("ex=" + t.toString(), 0, this);
            t.printStackTrace();
        }
    }

    public final void removeChatLine(String name) {
        if (name != null && this.blockedNames != null) {
            for (int i = 0; i < this.blockedNames.size(); i++) {
                String entry = (String) this.blockedNames.get(i);
                if (entry != null && entry.equals(name)) {
                    this.blockedNames.remove(i);
                    return;
                }
            }
        }
    }

    public final void onActionButton(boolean immediate) {
        int openInput = 0;
        if (this.fullScreen) {
            this.autoSwitched = false;
            if (TT365.surfaceView != null) {
                if (immediate) {
                    TT365.isCurrentMark(this);
                } else if (isReady() && !isBusy()
                        && (TT365.mainView.frameCounter >= TT365.mainView.maxFrames
                                || TT365.mainView.frameCounter >= TT365.mainView.minFrames)) {
                    if (TT365.mainView.stage < 3) {
                        TT365.mainView.isReady2();
                    } else {
                        this.chatPanel2.redraw();
                        dismissPanels();
                    }
                }
            }
        } else {
            this.autoSwitched = false;
            if (isReady() && !isBusy()) {
                if (this.drawMode <= 0 || TT365.inputMode == 0)
                    openInput = 1;
                this.drawMode = 1;
                if (TT365.surfaceView != null) {
                    if (immediate) {
                        TT365.isCurrentMark(this);
                    } else if (TT365.mainView.frameCounter >= TT365.mainView.maxFrames
                            || TT365.mainView.frameCounter >= TT365.mainView.minFrames) {
                        if (TT365.mainView.stage < 3) {
                            TT365.mainView.isReady2();
                        } else {
                            this.chatPanel2.redraw();
                            dismissPanels();
                            if (this.drawMode <= 0 || TT365.inputMode == 0) {
                                MessageLogView.applyLayout(this.topRect);
                                this.btnSend.drawToSurface();
                                this.btnSkip.drawToSurface();
                            }
                        }
                    }
                    if (openInput != 0) {
                        layoutButtons();
                        TT365.configHolder.apply(this.chatArea2);
                        TT365.bannerText = this.chatInput;
                        TT365.mainView.postEvent("TT_InputE2", "Y" + InputIds.chat);
                    }
                }
            } else {
                this.autoSwitched = true;
            }
        }
    }

    public final void onBidReceived(byte[] data, boolean repaint) {
        if (data == null || data.length < 3)
            return;
        byte seat = data[1]; // 叫分的座位
        byte bid = data[2]; // 叫的注数
        String[] labels = new String[]{"不叫", "5注", "10注", "15注"};
        if (seat < 0 || seat >= this.bidValues.length || seat >= this.bidLabels.length || bid < 0
                || bid / 5 >= labels.length)
            return;
        this.bidValues[seat] = bid;
        this.bidLabels[seat] = labels[bid / 5]; // 通过押注档位获取叫注文字描述
        boolean decided;
        if (seat == (this.cardBoard.landlordFlag + 2) % 3) {
            if (bid != 0) {
                this.bidLevel = seat;
                decided = true;
            } else {
                // 上一家
                int previous = (seat + 3 - 1) % 3;
                if (this.bidValues[previous] != 0) {
                    this.bidLevel = (byte) previous;
                    decided = true;
                } else {
                    // 上两家
                    previous += 3;
                    int beforePrevious = (previous - 1) % 3;
                    if (this.bidValues[beforePrevious] != 0) {
                        this.bidLevel = (byte) beforePrevious;
                        decided = true;
                    } else {
                        // 没有人叫，默认为 5 注
                        this.bidLevel = this.cardBoard.landlordFlag;
                        if (this.bidValues[this.bidLevel] == 0) {
                            this.bidValues[this.bidLevel] = 5;
                            this.bidLabels[this.bidLevel] = "5注";
                        }
                        decided = true;
                    }
                }
            }
        } else if (bid != 15) {
            decided = false;
        } else {
            this.bidLevel = seat;
            decided = true;
        }
        if (decided) {
            if (this.bidState != 0)
                this.bidState = 0;
            this.lastSeat = this.currentSeat;
            setCountdown(25);
            this.currentSeat = this.bidLevel;
            this.phase = 3;
            this.landlordChosen = true;
            if (!this.autoPlay)
                this.cardIndex = 0;
            if (!this.autoPlay)
                refreshCards();
            this.lastBidder = this.bidLevel;
            this.lastPlayer = this.lastBidder;
            this.cardBoard.sortSeat(this.bidLevel);
            if (!this.autoPlay && this.mySeat == this.bidLevel) {
                MessageType[] bottomCards = this.cardBoard.getBottomCards(); // 底牌
                MessageType[] handCards = this.cardBoard.getSeatRow(this.mySeat); // 自己的牌
                this.pendingCards.removeAllElements();
                if (handCards != null && bottomCards != null) {
                    this.cardSelected = new byte[handCards.length];
                    for (int i = 0; i < bottomCards.length; i++) {
                        MessageType card = bottomCards[i];
                        if (card == null)
                            continue;
                        for (int j = 0; j < handCards.length; j++) {
                            if (handCards[j] == null || card.rawType != handCards[j].rawType)
                                continue;
                            this.pendingCards.addElement(new StringBuilder(String.valueOf(j)).toString());
                            this.cardSelected[j] = 1;
                        }
                    }
                }
                if (!this.autoPlay)
                    this.cardIndex = 0;
                if (!this.autoPlay)
                    refreshCards();
                updateTurnState();
            }
            if (repaint) {
                TT365.isCurrentMark(this);
                setCountdown(25);
                if (this.soundEnabled && this.cardData.socketThread.receiver.pendingCount <= 0)
                    TT365.recordEvent(com.tt365.R.raw.ddz_door);
            }
        } else {
            this.lastSeat = this.currentSeat;
            setCountdown(17);
            this.currentSeat = (byte) ((seat + 1) % 3); // 下一家
            if (this.currentSeat == this.mySeat && !this.autoPlay) {
                updateBidLevel();
                this.bidState = 2;
            } else {
                this.bidState = 0;
            }
            if (repaint) {
                TT365.isCurrentMark(this);
            }
        }
    }

    @Override
    public final int getValue() {
        // colorIndex 0 selects textColor1, 1 selects textColor2, and any other value selects textColor3.
        return this.colorIndex == 0 ? this.textColor1.getArgb()
                : this.colorIndex == 1 ? this.textColor2.getArgb() : this.textColor3.getArgb();
    }

    @Override
    public final void reset2() {
        if (!this.disposed) {
            this.disposed = true;
            BitmapHolder.recycle(this.backgroundImage);
            this.backgroundImage = null;
            if (this.animator2 != null) {
                try {
                    this.animator2.clear();
                } catch (Throwable ignored) {
                }
                this.animator2 = null;
            }
            for (int i = 0; i < 3; i++)
                FrameCursor.release(this.avatars[i]);
        }
    }

    @Override
    public final boolean isFinished() {
        boolean bool = true;
        if (TT365.surfaceView != null) {
            if (clearPopupFlags())
                setVisible(false);
            else if (this.drawMode > 0) {
                if (this.drawMode == 1) {
                    this.chatInput = TT365.inputField2.getText().toString();
                    if (this.chatInput == null)
                        this.chatInput = "";
                    TT365.mainView.postEvent("TT_InputE2", "N");
                    if (TT365.mainView == TT365.surfaceView && TT365.mainView.playing)
                        TT365.mainView.pause2();
                }
                this.drawMode = -1;
            } else {
                // Back closes the help overlay; with none open it is not consumed.
                if (this.overlay == null) {
                    bool = false;
                } else {
                    this.overlay = null;
                    setVisible(false);
                }
            }
        } else
            bool = false;
        if (bool)
            TT365.mainView.isReady2();
        return bool;
    }

    @Override
    public final boolean isPlaying() {
        boolean bool = false;
        if (!TT365.mainView.running && isReady()) {
            if (TT365.mainView.stage < 3)
                TT365.isCurrentMark(this);
            else
                bool = true;
        }
        return bool;
    }

    @Override
    public final void onOptionSelected(int filterMode, int backgroundY) {
        this.filterMode = filterMode;
        this.backgroundY = backgroundY;
        this.hasCustomSkin = false;
        saveBackgroundRecord();
        TT365.mainView.stage = 0;
        TT365.isCurrentMark(this);
    }

    @Override
    public final boolean isReady() {
        return !TT365.mainView.running && TT365View.overlay == null ? TT365View.isSelectedListener(this) : false;
    }

    @Override
    public final void release() {
        this.overlay = null;
        setVisible(false);
        TT365.isCurrentMark(this);
    }

    @Override
    public final void onValueSelected(int x, int y) {
        int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        this.actionMenu.setRowHeight(lineHeight);
        int menuHeight = lineHeight * this.actionMenu.labels.length + 5;
        int menuWidth = 70;
        Paint textPaint = ChatLayout.paintBelow1;
        for (int i = 0; i < this.actionMenu.labels.length; i++) {
            int textWidth = (int) textPaint.measureText(this.actionMenu.labels[i]);
            int totalWidth = ChatLayout.lineHeight * 2 + textWidth;
            if (menuWidth < totalWidth) {
                menuWidth = totalWidth;
            }
        }

        // Keep the menu inside the right screen edge.
        if (ChatLayout.screenWidth - x - menuWidth <= 0) {
            x = ChatLayout.screenWidth - menuWidth - 1;
        }

        int Y = y - menuHeight / 5;
        placePopup(this.actionMenu, x, Y, menuWidth, menuHeight, TT365.topBarHeight + 1, ChatLayout.dividerY);

        this.actionMenu.dragging = true;
        TT365 app = TT365.instance;
        TT365.isCurrentMark((LayoutPanel) this);
    }

    @Override
    public final Frame getController() {
        Frame rect = new Frame();
        rect.left = 0;
        rect.top = TT365.topBarHeight;
        rect.width = ChatLayout.screenWidth;
        // The area spans the full width from topBarHeight down to the bottom of the screen.
        rect.height = ChatLayout.screenHeight - rect.top;
        return rect;
    }

    public final boolean needsRefresh() {
        if (this.overlay == null && this.audienceDialog == null
                && (this.animator == null || this.animator.closed)
                && (this.cardDealer == null || this.cardDealer.closed)
                && (this.albumDialog == null || this.albumDialog.closed)
                && (!this.autoPlay3)) {

            boolean hasOpen = (this.bidMenu != null && this.bidMenu.dragging)
                    | (this.confirmPopup != null && this.confirmPopup.dragging)
                    | (this.brightnessBar != null && this.brightnessBar.pressed)
                    | (this.actionMenu != null && this.actionMenu.dragging)
                    | this.messageBox.dragging;

            if (hasOpen || (TT365.getOpenItemCount() > 1 && TT365.listPopup.visible)) {
                return true;
            }

            return false;
        }
        return true;
    }

    public final boolean dismissPanels() {
        boolean closed = false;
        if (this.bidMenu != null && this.bidMenu.dragging) {
            this.bidMenu.redraw();
            closed = true;
        }
        if (this.confirmPopup != null && this.confirmPopup.dragging) {
            this.confirmPopup.redraw();
            closed = true;
        }
        if (this.brightnessBar != null && this.brightnessBar.pressed) {
            this.brightnessBar.redraw();
            closed = true;
        }
        if (this.actionMenu != null && this.actionMenu.dragging) {
            this.actionMenu.redraw();
            closed = true;
        }
        if (this.messageBox.dragging) {
            this.messageBox.redraw();
            closed = true;
        }
        return closed;
    }

    public final void updateTurnState() {
        if (this.phase >= 3) {
            this.bidState = 0;
            if (!this.autoPlay && this.phase == 3) {
                if (this.currentSeat == this.mySeat && !this.autoPlay) {
                    this.bidState = 3;
                }
                if ((this.bidRound == 0 && this.mySeat == this.lastBidder)
                        || this.currentSeat != this.mySeat) {
                    this.passButton.enabled = false;
                } else {
                    this.passButton.enabled = true;
                }
            }
        }
    }

    public final void requestStop() {
        if (this.animThread != null) {
            this.finishFlag = true;
            this.autoPlay2 = false;
        }
    }

    public final void sendBid() {
        int bid = this.autoPlay ? 1 : 3;
        byte[] payload = ShuffleCodec.encodeShortPair(this.mySeat, (short) bid);
        this.cardData.sendPacket(Commands.BID, payload);
    }

    public final void sendPass() {
        byte[] payload = new byte[]{this.mySeat};
        this.cardData.sendPacket(Commands.PASS, payload);
    }

    @Override
    public final void refresh2() {
        int menuWidth = ChatLayout.lineHeightBelow1 * 7 + 30;
        int lineHeight = ChatLayout.lineHeight;
        int rowHeight = lineHeight + ChatLayout.lineHeight * 2 / 3;
        TT365.listPopup.rowHeight = rowHeight;

        int itemCount = TT365.getOpenItemCount();
        if (itemCount < 2) {
            itemCount = 2;
        }

        int menuHeight = rowHeight * itemCount + 5;
        // The popup's bottom edge sits on rightArea.top in full screen, otherwise on dividerY. Its
        // height is clamped so it never rises above topBarHeight.
        int maxHeight = this.fullScreen ? this.rightArea.top : ChatLayout.dividerY;

        int y = maxHeight;
        if (menuHeight > y - TT365.topBarHeight) {
            menuHeight = y - TT365.topBarHeight;
        }

        TT365.listPopup.setBounds(ChatLayout.screenWidth - menuWidth, y - menuHeight, menuWidth, menuHeight);
        TT365.listPopup.visible = true;
        TT365.listPopup.relayout();
    }

    @Override
    public final void run() {
        int prevSecond = -1;
        int counter = 0;

        while (!this.finishFlag) {
            try {
                Thread.sleep(333L);
            } catch (Throwable ignored) {
            }

            if (this.isAnimating) {
                this.currentSeat = -1;
                this.isAnimating = false;

                try {
                    Thread.sleep(500L);
                } catch (Throwable ignored) {
                }

                int pending = 0;
                try {
                    pending = TT365.setState(this.cardData.tableIndex * 3 + 1);

                    try {
                        this.refreshScoreTable();
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ignored) {
                }

                try {
                    TT365.signalWaiters(pending);

                    for (byte seat = 0; seat < 3; seat = (byte) (seat + 1)) {
                        byte[] payload = ShuffleCodec.encodeShort(this.playerCardIds[seat]);
                        this.cardData.sendPacket(Commands.PLAYER_DATA, payload);
                    }

                    if (this.soundEnabled) {
                        TT365 app = TT365.instance;
                        TT365.recordStat(com.tt365.R.raw.ddz_gameover, 750L, 1000L);
                    }
                } catch (Throwable ignored) {
                }
                continue;
            }

            // The countdown advances on every third pass.
            counter++;
            if (counter < 3) {
                continue;
            }

            int pending = 0;
            boolean needUpdate = false;
            boolean playSound = false;
            boolean doAutoAction = false;

            try {
                synchronized (this) {
                    if (this.countdown > 0) {
                        this.countdown--;

                        if (this.countdown == 0 && !this.autoPlay) {
                            if (this.phase == 2) {
                                if (this.currentSeat == this.mySeat && this.bidState == 2) {
                                    doAutoAction = true;
                                    needUpdate = true;
                                } else {
                                    needUpdate = true;
                                }
                            } else if (this.phase == 3) {
                                if (this.currentSeat == this.mySeat && this.bidState == 3) {
                                    if (this.bonusPoints < 100) {
                                        this.bonusPoints++;
                                    }
                                    playSound = true;
                                    needUpdate = true;
                                } else {
                                    needUpdate = true;
                                }
                            } else {
                                needUpdate = true;
                            }
                        } else {
                            needUpdate = true;
                        }
                    }
                }

                if (doAutoAction || playSound || needUpdate) {
                    pending = TT365.setState(this.cardData.tableIndex * 3 + 1);
                }

                if (doAutoAction) {
                    this.sendReadyIfPending();
                } else if (playSound) {
                    this.onTurnFinished(this.mySeat, false);
                }

                if (needUpdate && TT365.surfaceView != null && TT365.mainView.frameCounter >= TT365.mainView.maxFrames && this.isIdle() && this.isPlaying()) {
                    int gamePhase = this.phase;
                    if (gamePhase == 1
                            || gamePhase == 2
                            || gamePhase == 3) {

                        // Redraw only the current seat's area.
                        Canvas canvas = null;
                        boolean locked = false;
                        try {
                            byte seat = this.currentSeat;
                            if (seat >= 0 && seat <= 2) {
                                if (ChatLayout.sizeLevel >= 2) {
                                    this.dealArea.left = this.cardRects[seat].left;
                                    this.dealArea.top = this.cardRects[seat].top;
                                }

                                if (this.drawMode != 1 || !Frame.intersects(this.chatPanel2.bounds, this.dealArea)) {
                                    canvas = TT365.mainView.holder.lockCanvas(new Rect(
                                            this.dealArea.left,
                                            this.dealArea.top,
                                            this.dealArea.left + this.dealArea.width,
                                            this.dealArea.top + this.dealArea.height));
                                    if (canvas != null) {
                                        locked = true;
                                        this.drawSelection(canvas);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        if (locked) {
                            try {
                                TT365.mainView.holder.unlockCanvasAndPost(canvas);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if (pending != 0) {
                TT365.signalWaiters(pending);
            }

            boolean needSound = false;
            if (this.countdown > 0 && this.countdown < 8) {
                int gamePhase = this.phase;
                if (gamePhase == 2) {
                    needSound = true;
                } else if (gamePhase == 3) {
                    needSound = true;
                }

                if (needSound
                        && this.soundEnabled
                        && this.countdown != prevSecond
                        && this.countdown % 2 == 1
                        && this.cardData.socketThread.channel.queueSize <= 0) {
                    prevSecond = this.countdown;
                }
            } else if (prevSecond != -1) {
                prevSecond = -1;
            }

            if (this.finishFlag) {
                break;
            }

            counter = 0;
        }

        this.animThread = null;
    }
}

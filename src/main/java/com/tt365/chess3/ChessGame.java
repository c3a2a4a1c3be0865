/*
 * Runs one Xiangqi table inside the chat client: ChessGame lays out the 9×10 board, the player
 * panels, the clocks and the chat editors, draws them onto the shared surface, turns taps into
 * piece moves and applies moves relayed over connection. A local move is checked against the
 * XiangqiBoard in board, copied into the drawable Position board2, packed by toBytes and sent as a
 * Packet, while handleMove applies an incoming move through the same two boards. A background
 * thread started from draw() (run) charges the clock of the side to move, reports timeouts and, in
 * replay mode, drains the events queue that the replay buttons fill. Turn, clock and selection
 * fields are shared between that thread and the UI thread and are guarded by synchronized(this),
 * while board is locked on its own monitor. Display choices persist in SharedPreferences, small
 * files under cchess/stores and theme entries, and a finished game can be written out as .xqf and
 * .xq record files.
 */
package com.tt365.chess3;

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
import android.view.View;
import android.widget.EditText;
import com.tt365.BaseView;
import com.tt365.Book;
import com.tt365.Button;
import com.tt365.CellView;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.SaveData;
import com.tt365.PendingItem;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.RowTable;
import com.tt365.Screen;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.Timed;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.album.PhotoAlbumView;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.board.ui2.BoardScreen;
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

/**
 * Implements many callback interfaces so that menus, panels, dialogs, the file picker and the
 * surface view all call back into this one object; Runnable is the clock and replay loop in run().
 */
public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable, Resettable, Timed {
	public static String[] PLAN_NAMES = { "1元包玩1天", "5元包玩10天", "10元包玩30天" };
	/**
	 * Menu labels for the full main menu. showPopupMenu addresses them by index (7 接受聊天, 8 开声音, 9
	 * 走子动画, 13 最大化棋盘, 14 裁判), so reordering this array means updating those indices; onItemClick
	 * matches by label text instead.
	 */
	public static String[] fullMenuItems = {"悔棋","提和", "认负","保存棋谱", "查看", "聊天","旁观者", "接受聊天", "开声音","走子动画", "背景", "设置","半屏模式", "最大化棋盘", "裁判", "帮助","取消", "离去"};
	/**
	 * The half-screen variant drops 查看, 聊天 and 旁观者, so every later entry moves up three places
	 * (接受聊天 at 4, 开声音 at 5, 裁判 at 11); showPopupMenu uses these shifted indices whenever chatOpen
	 * is set.
	 */
	public static String[] shortMenuItems = {"悔棋","提和", "认负","保存棋谱", "接受聊天", "开声音","走子动画", "背景", "设置","半屏模式", "最大化棋盘", "裁判", "帮助","取消", "离去"};
	public int boardLeft;
	int touchX;
	int touchY;
	public int boardTop;
	byte touchRow;
	byte touchCol;
	public int boardWidth;
	public int boardHeight;
	public byte gameResult;
	public int gridSize;
	int pressX;
	int pressY;
	byte pressRow;
	byte pressCol;
	/**
	 * Rules engine and move history of the live game. initState and onGameOver set it to null and
	 * restart creates a new one, so code that touches it must only run while a game is active.
	 */
	public XiangqiBoard board = null;
	public int cellSize = 22;
	public boolean ended = false;
	/**
	 * Which of the two sides has asked to start; startGame sets one entry and onGameOver clears
	 * both.
	 */
	public boolean[] playerReady = new boolean[2];
	/**
	 * Side that moves first in the current game; startGame takes it from firstTurn, and initState
	 * and restart reset turnSide to it.
	 */
	public byte playerSide = (byte) 1;
	/**
	 * This client's side. When it is 0 the board is drawn rotated half a turn, so a cell (c, r)
	 * appears at screen cell (8 - c, 9 - r).
	 */
	public byte myDirection = (byte) 1;
	public boolean started = false;
	public boolean paused = false;
	public ArrayList moveList = new ArrayList<>();
	public Move lastMove = null;
	public GameRecord record = null;
	byte moveState = (byte) 0;
	/**
	 * Pixel top-left corners of the last move's origin (dragStart) and destination (dragEnd)
	 * cells; -1 means there is no marker to draw.
	 */
	int dragStartX = -1, dragStartY = -1;
	int dragEndX = -1, dragEndY = -1;
	/**
	 * Board cells behind dragStart and dragEnd; computeFromPos converts fromCol/fromRow to pixels,
	 * and -1 means no move is marked.
	 */
	int fromRow = -1, fromCol = -1;
	int toRow = -1, toCol = -1;
	boolean moving = false;
	boolean firstDraw = true;
	Thread animThread = null;
	boolean threadRunning = false;
	byte moveSpeed = (byte) 1;
	/**
	 * One Book per side; drawBoard2, the context menu and the record files use each entry's title
	 * as the player's name.
	 */
	public Book[] players = new Book[2];
	short[] playerLevels = new short[2];
	int[] playerTimes = new int[2];
	int[] stepTimes = new int[2];
	int[] readSeconds = new int[2];
	int[] totalSeconds = new int[2];
	int[] playerScores = new int[2];
	int[] playerRanks = new int[2];
	int[] avatarIndexes = new int[2];
	long gameStartTime = -1L;
	long lastMoveTime = -1L;
	byte selectedRow = (byte) -1;
	byte selectedCol = (byte) -1;
	boolean selected = false;
	byte hintState = (byte) 0;
	int offsetX = 0;
	int offsetY = 0;
	boolean redInCheck = false;
	boolean blackInCheck = false;
	int[] timeoutCounts = new int[2];
	int[] undoCounts = new int[2];
	int stepCount = 0;
	long lastTickTime = 0L;
	short lastTime = 0;
	byte lastState = (byte) 0;
	boolean drawOffered = false;
	boolean forfeited = false;
	boolean isLocked = false;
	/**
	 * Start at cell (7, 7). drawBoard copies the cursor into maxRow and minRow each time it draws
	 * the cursor, and restart and startGame put all four back to 7.
	 */
	byte minRow = (byte) 7;
	byte maxRow = (byte) 7;
	/**
	 * Screen-space cell of the last board tap; updateState rotates it into board coordinates when
	 * myDirection is 0.
	 */
	byte cursorRow = (byte) 7;
	byte cursorCol = (byte) 7;
	long lastActionTime = 0L;
	CellView startButton = null;
	CellView[] menuButtons = new CellView[1];
	MoveType menuCommand = null;
	MoveType dropCommand = null;
	MoveType pickCommand = null;
	int pieceIndex = -1;
	/**
	 * Enable flags: 0 undo (悔棋), 1 draw (提和), 2 resign (认负), and 3, which handleMove turns on once
	 * lastTime passes 2. onGameOver clears only the first three.
	 */
	boolean[] menuEnabled = new boolean[4];
	long lastClickTime = 0L;
	public ScrollableList mainMenu = null; // 菜单列表
	public FrameCursor[] avatarImages = new FrameCursor[2];
	public HitBox[] buttons = new HitBox[2];
	public int frameRate = 60;
	/**
	 * Index of the avatar framed in red by drawBoard2; -1 frames none.
	 */
	public int hitIndex = -1, focusIndex = -1;
	public BitmapHolder piecesImage = null;
	public int pieceWidth = 0;
	public boolean fixedSize = true;
	/**
	 * Stored as byte 1 of ints.tt. onGameOver uses it to pick between writing the record files
	 * locally (true) and asking for a server-side save (false).
	 */
	public boolean boardFlipped = true;
	public ImageInfo leftPanel = null;
	public ImageInfo rightPanel = null;
	public boolean finished = false;
	public boolean flipMode = false;
	/**
	 * Screen rectangle of the opponent's clock text. drawBoard2 sets it while drawing and
	 * drawTimer later locks only this area to repaint that clock.
	 */
	public Frame redPaintSet = new Frame();
	/**
	 * Screen rectangle of this side's clock text, filled in by drawBoard2 and used by drawTimer
	 * for this side's clock.
	 */
	public Frame blackPaintSet = new Frame();
	/**
	 * Area holding the board and its player panels. layoutViews sets it, layoutBoard centres the
	 * board in it, and squareRect is the very same Frame object.
	 */
	public Frame boardRect = new Frame();
	public Frame frameRect = new Frame();
	/**
	 * Area of the chat editors; drawFrame locks exactly this rectangle when it repaints the chat
	 * panels on their own.
	 */
	public Frame bottomRect = new Frame();
	public boolean dragging = false;
	public boolean autoMode = false;
	public Frame topRect = new Frame();
	public Frame arrowRect = new Frame();
	public int dragEdge = -1;
	public Frame dragPanel = new Frame();
	public int dragHighlight = -1, dragDrawX = 0, dragDrawY = 0;
	public GridTable playerTable = null;
	int touchStartX = 0, touchStartY = 0;
	boolean isLoadingSettings = false;
	boolean isSavingSettings = false;
	long lastSaveTime = 0L;
	public boolean layoutViewsEnabled = true;
	public boolean layoutBoardEnabled = true;
	public byte heldPiece = (byte) 0;
	public byte animFrames = (byte) 0;
	public int strokeWidth = 2;
	public int borderWidth = 3;
	public int maxQp = 1;
	public int savedMaxQp = 1;
	public int qpIndex = 1;
	public int qpOffset = 0;
	public boolean recordSaved = false;
	public short gameNumber = 0;
	public boolean hasChat = true;
	public boolean soundOn = true;
	public boolean hasHint = true;
	public boolean savedHasChat = true;
	public boolean savedSoundOn = true;
	/**
	 * Index into the built-in background list; loadBackground resets any out-of-range value to 1
	 * before loading.
	 */
	public int backgroundIndex = 1;
	public String backgroundFileName = null;
	public BitmapHolder background = null;
	/**
	 * When true, drawBoard2 reloads the background bitmap on the next frame; loadBackground clears
	 * it again.
	 */
	public boolean dirty = true;
	/**
	 * Brightness mode and percentage of the background: mode 1 brightens and any other non-zero
	 * mode darkens by boardOffsetY percent, and both values must be non-zero for a filter to
	 * apply.
	 */
	public int boardOffsetX = 0;
	public int boardOffsetY = 0;
	public ScrollableList backgroundMenu = null; // 背景列表
	public BrightnessPopup brightnessPanel = null;
	public ScrollableList boardSizeMenu = null;
	public GameScreen gameScreen = null;
	public ScrollableList contextMenu = null;
	public int menuIndex = -1;
	public boolean skipThemeSave = false;
	public boolean menuShown = false;
	public boolean colorPickerShown = false;
	public ArgbColor boardLineColor = new ArgbColor(-16777216, false);
	public BitmapHolder boardImage = null;
	public ContactListView contactList = null;
	public byte dialogType = -1;
	public AlertDialog dialog = null;
	public byte dialogState = (byte) 0;
	public byte promptState = (byte) 0;
	public short promptCode = 0;
	public String pendingMessage = null;
	public MoveType backCommand = null;
	public boolean promptVisible = false;
	public int scrollX = 0;
	public int scrollY = 0;
	public int scrollMax = 0;
	public int chatScroll = 0;
	public int chatLines = 0;
	public boolean maximized = false;
	public boolean fullScreenMode = false;
	public boolean savedFullScreenMode = false;
	/**
	 * Text colours by role in drawBoard2: 1 clocks, 2 move counts, round number and turn arrows, 3
	 * scores and the forfeit mark, 4 player names.
	 */
	public ArgbColor textColor1 = new ArgbColor(-16711681, false);
	public ArgbColor textColor2 = new ArgbColor(-256, false);
	public ArgbColor textColor3 = new ArgbColor(-65281, false);
	public ArgbColor textColor4 = new ArgbColor(-1, false);
	public long lastPaintTime = 0L;
	public boolean destroyed = false;
	public boolean hasMoving = true;
	public boolean savedHasMoving = false;
	public boolean moveAnimating = false;
	public int animX = 0;
	public int animY = 0;
	public int animTargetX = 0;
	public int animTargetY = 0;
	public int animDelay = 0;
	public ProfileEditor profileEditor = null;
	public PhotoAlbumView albumView = null;
	public Frame chatRect = new Frame();
	public PendingItem pendingItem = null;
	public ChatInputEditor spectatorEditor = null;
	public ScrollableList chatMenu = null;
	public ScrollableList spectatorMenu = null;
	public ListItem listItem = null;
	public short pageIndex = 1;
	public short pageCount = 1;
	public boolean replayMode = false;
	public boolean autoScroll = true;
	/**
	 * Replay controls in the order set by the constructor: next step, previous step, to the end,
	 * to the start, and close.
	 */
	public CellView[] replayButtons = new CellView[5];
	public int replayIndex = -1;
	public int replayStep = 0;
	public int replayTotal = 0;
	/**
	 * Queue of moves waiting to be replayed by run(), created only in replay mode; a live game
	 * uses pendingMessages instead.
	 */
	public Vector events = null;
	public ArrayList pendingMessages = null;
	public int timerTicks = 0;
	public Timer timer = null;
	public ChessClockTask clockTask = null;
	/**
	 * Avatar animation flag read from byte 6 of ints.tt; it decides whether the context menu's
	 * 头像动画 entry starts checked.
	 */
	public byte avatarAnimation = (byte) 0;
	public Frame avatarRect = new Frame();

	/**
	 * initState, called from the other constructor, sets board to null, so the board passed here
	 * is stored afterwards and is the one that survives construction.
	 */
	public ChessGame(XiangqiBoard board, short type, boolean flag) {
		this(type, false);
		this.board = board;
	}

	/**
	 * Order matters: display settings load before the menu so its checks reflect them, the piece
	 * sheet loads before cellSize2 is derived from it, and brightnessPanel exists before
	 * loadConfig writes into it.
	 */
	public ChessGame(short type,boolean replay) {
		gameNumber=type;
		this.replayMode = replay;
		this.fullScreen = replay;
		// Every side gets an empty Book so that drawing and menus never see a null player.
		for(int i = 0; i < players.length; i++) {
			players[i] = new Book();
		}

		loadDisplaySettings();
		this.piecesImage = loadPieceImage();
		// 棋子图片横向排列7种棋子
		this.pieceWidth = this.piecesImage.width / 7;
		// Natural cell size of the piece sheet; layoutBoard shrinks cellSize to it when fixedSize
		// is false.
		this.cellSize2 = this.pieceWidth;
		this.boardImage=loadBoardImage();
		// Must exist before loadConfig, which writes the stored brightness or contrast into it.
		brightnessPanel = new BrightnessPopup(true,0);
		loadConfig();

		// Reads cchess/stores/ints.tt in the layout saveIntSettings writes: byte 0 fixedSize, byte
		// 1 boardFlipped, bytes 2 to 5 the board line colour, byte 6 the animation level. Any
		// error leaves the field defaults.
		try {
			File dir = new File(TT365.dataDir, "cchess");
			if(dir.exists()) {
				dir = new File(dir, "stores");
				if(dir.exists()) {
					File file = new File(dir, "ints.tt");
					if(file.exists()) {
						int fl = (int)file.length();
						// At most 100 bytes are read, however long the file is.
						if(fl > 100) {
							fl = 100;
						}
						// Files shorter than 6 bytes are ignored, since the colour needs bytes 2
						// to 5.
						if(fl >= 6) {
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(file);
								byte[] buf = new byte[fl];
								// A single read; if it returns fewer bytes the rest of buf stays
								// zero.
								fis.read(buf);
								if(buf[0] == 1) {
									fixedSize = true;
								} else {
									fixedSize = false;
								}
								if(buf[1] == 1) {
									boardFlipped = true;
								} else {
									boardFlipped = false;
								}
								int c = ByteCodec.decodeInt(buf,2);
								this.boardLineColor = new ArgbColor(c,false);
								
								// A 6-byte file has no animation byte, so animation stays off.
								if(buf.length>6){
									avatarAnimation=buf[6];
									animLevel=buf[6];
								}
							} catch(Throwable tr) {
								// pass;
							} finally {
								FileUtil.closeQuietly(fis);
							}
						}
					}
				}
			}
		} catch(Throwable tr) {
			// pass;
		}

		// A live game gets a hidden start button that onGameOver shows again; a replay gets the
		// five control buttons instead.
		if(!replay) {
			this.startButton = new CellView("开始", 0);
			this.startButton.paintSlot = BaseView.lowIndex1;
			this.startButton.visible = false;
		} else {
			// setScroll acts on these by index, so this order fixes which button does what.
			String[] titles = {"下步","上步","到底","到顶","返回",};
			for(int i = 0; i < replayButtons.length; i++) {
				this.replayButtons[i] = new CellView(titles[i], 0);
			}
		}

		{
			String[] titles = {"菜单",};
			for(int i = 0; i < titles.length; i++) {
				this.menuButtons[i] = new CellView(titles[i], 0);
				this.menuButtons[i].paintSlot = BaseView.lowIndex1;
				// The soft key is 2.25 lines wide and 1.25 lines high, for example 45 × 25 pixels
				// with a 20-pixel line.
				this.menuButtons[i].width = BaseView.lineHeight * 2 + BaseView.lineHeight / 2;
				this.menuButtons[i].height = BaseView.lineHeight + BaseView.lineHeight / 4;
			}
		}
		// The three tap states that updateState chooses between and setSize acts on: show the
		// menu, drop the held piece, or pick up a piece.
		this.menuCommand = new MoveType("菜单",2);
		this.dropCommand = new MoveType("落子",3);
		this.pickCommand = new MoveType("摸子",4);
		// initState passes this to setTopItem when the view is not full screen.
		this.focusedWindow = this.menuCommand;
		
		// Player table with four titled columns; column 2 (积分) is given column type 1 and the
		// others type 0.
		playerTable=new GridTable(this,0);
		String[] tts={"角色","名字","积分","称号"};
		playerTable.titles=tts;
		byte[] tt={0,0,1,0};
		RowTable table =new RowTable();
		table.columnTypes=tt;
		playerTable.tableData=table;
		
		// Resets clocks and selection and creates board2 before any layout or drawing reads them.
		initState();
		this.mainMenu = new ScrollableList(1,BaseView.lineHeight, 0);
		this.mainMenu.labels=fullMenuItems;
		// Entries 7 and 8 are 接受聊天 and 开声音 in fullMenuItems; showPopupMenu rebuilds this array
		// each time the menu opens.
		boolean[] checked = new boolean[this.mainMenu.labels.length];
		for(int i = 0; i < checked.length; i++) {
			checked[i] = false;
		}
		// 接受聊天
		if(this.hasChat) {
			checked[7] = true;
		} else {
			checked[7] = false;
		}
		// 声音
		if(this.soundOn) {
			checked[8] = true;
		} else {
			checked[8] = false;
		}
		this.mainMenu.checked = checked;
		this.mainMenu.enabledItems = this.menuEnabled;
		this.mainMenu.enabled = true;
		this.mainMenu.listener = this;

		this.mainMenu.dragging = false;

		// Both layout flags start true, so the views and the board are laid out during
		// construction.
		if(layoutViewsEnabled) {
			layoutViews();
		}
		
		if(layoutBoardEnabled){
			layoutBoard();
		}
		// Fifty entries "2" to "100" in steps of 2; onItemClick maps entry i back to (i + 1) × 2,
		// so entry 9 gives 20.
		boardSizeMenu = new ScrollableList(1, BaseView.lineHeight, 0);
		String[] labels = new String[50];
		checked = new boolean[50];
		for(int i = 1; i <= 50; i++) {
			labels[i - 1] =""+ (i*2);
			checked[i - 1] = false;
		}
		this.boardSizeMenu.labels = labels;
		this.boardSizeMenu.checked = checked;
		this.boardSizeMenu.listener = this;
		this.boardSizeMenu.dragging = false;
		brightnessPanel.listener = this;
		brightnessPanel.pressed = false;
		this.backgroundMenu = new ScrollableList( 1,BaseView.lineHeight, 0);
		// Built-in backgrounds followed by seven extra rows: custom file, brightness, four text
		// colours and cancel. Only the colour rows (count - 5 to count - 2) carry an icon and a
		// colour swatch.
		int count = TT365.backgroundNames.length + 7;
		labels = new String[count];
		BitmapHolder[] bitmaps = new BitmapHolder[count];
		ArgbColor[] colors = new ArgbColor[count];
		for(int i = 0; i < count; i++) {
			bitmaps[i] = null;
			colors[i] = null;
		}
		bitmaps[count - 5] = ScrollableList.headerIcon;
		colors[count - 5] = this.textColor1;
		bitmaps[count - 4] = ScrollableList.headerIcon;
		colors[count - 4] = this.textColor2;
		bitmaps[count - 3] = ScrollableList.headerIcon;
		colors[count - 3] = this.textColor3;
		bitmaps[count - 2] = ScrollableList.headerIcon;
		colors[count - 2] = this.textColor4;
		for(int i = 0; i < TT365.backgroundNames.length; i++) {
			labels[i] = TT365.backgroundNames[i];
		}
		labels[TT365.backgroundNames.length] = "自定义背景";
		labels[TT365.backgroundNames.length + 1] = "背景亮度调整";
		labels[TT365.backgroundNames.length + 2] = "文字颜色1";
		labels[TT365.backgroundNames.length + 3] = "文字颜色2";
		labels[TT365.backgroundNames.length + 4] = "文字颜色3";
		labels[TT365.backgroundNames.length + 5] = "文字颜色4";
		labels[TT365.backgroundNames.length + 6] = "    取消";
		
		this.backgroundMenu.labels = labels;
		this.backgroundMenu.itemIcons = bitmaps;
		this.backgroundMenu.itemColors = colors;
		// hoverRow marks the current choice; a custom file maps to the 自定义背景 row right after the
		// built-in names.
		if(this.backgroundFileName != null) {
			this.backgroundMenu.hoverRow = TT365.backgroundNames.length;
		} else {
			this.backgroundMenu.hoverRow = this.backgroundIndex;
		}
		if(this.backgroundMenu.hoverRow < 0) {
			this.backgroundMenu.hoverRow = 0;
		}
		this.backgroundMenu.listener = this;
		this.backgroundMenu.dragging = false;
		
		for(int i = 0; i < buttons.length; i++) {
			buttons[i] = new HitBox();
		}
		
		// Actions for a tapped player avatar; setScroll rebuilds this list with four entries when
		// the player is already a contact.
		contextMenu = new ScrollableList(1, BaseView.lineHeight, 0);
		contextMenu.labels=new String[5];
		contextMenu.labels[0]="加为TT好友";
		contextMenu.labels[1]="看资料";
		contextMenu.labels[2]="看相册";
		contextMenu.labels[3]="看微博";
		contextMenu.labels[4]="头像动画";
		contextMenu.checked = new boolean[5];
		for(int i=0; i < contextMenu.checked.length; i++) {
			contextMenu.checked[i] = false;
		}
		// The last entry toggles avatar animation, so it starts checked when the stored flag is
		// on.
		if(avatarAnimation>0){
		contextMenu.checked[4] = true;
		}
		contextMenu.hoverRow=-1;
		contextMenu.listener = this;
		contextMenu.dragging = false;
		
		// A live game logs every applied move in pendingMessages for the saved record; a replay
		// queues moves in events for run().
		if(!replay) {
			pendingMessages = new ArrayList<>();
		} else {
			events = new Vector<>();
		}
	
	}

	/**
	 * Returns 1 on success and 0 when the preferences could not be read, in which case the field
	 * defaults stay.
	 */
	private int loadDisplaySettings() {
		int k = 1;
		try {
			SharedPreferences prf = TT365.context.getSharedPreferences("CCB_Set", 0);

			this.maxQp = prf.getInt("CCB_Set_Maxqp", 1);
			this.hasChat = prf.getBoolean("CCB_Set_HasChat", true);
			this.soundOn = prf.getBoolean("CCB_Set_HasSound", true);
			this.fullScreenMode = prf.getBoolean("CCB_Set_FullScreenMode", false);
			this.hasMoving = prf.getBoolean("CCB_Set_HasMoving", true);
		} catch(Throwable tr) {
			tr.printStackTrace();
			k = 0;
		}
		// The saved* copies let saveDisplaySettings tell whether anything changed since the last
		// load or write.
		this.savedMaxQp = this.maxQp;
		this.savedHasChat = this.hasChat;
		this.savedSoundOn = this.soundOn;
		this.savedFullScreenMode = this.fullScreenMode;
		this.savedHasMoving = this.hasMoving;
		// canUndo mirrors the accept-chat setting; refreshPlayers reports changes of it.
		this.canUndo = this.hasChat;
		return k;
	}

	/**
	 * Writes only when one of the five tracked values differs from its saved copy, then updates
	 * the copies so the next call writes nothing until another change. Values outside these five
	 * are not stored here.
	 */
	private void saveDisplaySettings() {
		boolean flg = !(this.savedMaxQp == this.maxQp
			&& this.savedHasChat == this.hasChat
			&& this.savedSoundOn == this.soundOn
			&& this.savedFullScreenMode == this.fullScreenMode
			&& this.savedHasMoving == this.hasMoving);
		if(flg) {
			try {
				SharedPreferences.Editor ed = TT365.context.getSharedPreferences("CCB_Set", 0).edit();
				ed.putInt("CCB_Set_Maxqp", this.maxQp);
				ed.putBoolean("CCB_Set_HasChat", this.hasChat);
				ed.putBoolean("CCB_Set_HasSound", this.soundOn);
				ed.putBoolean("CCB_Set_FullScreenMode", this.fullScreenMode);
				ed.putBoolean("CCB_Set_HasMoving", this.hasMoving);
				// commit() writes synchronously; a failure is only printed and the saved copies
				// are still updated.
				ed.commit();
			} catch(Throwable tr) {
				tr.printStackTrace();
			}
			this.savedMaxQp = this.maxQp;
			this.savedHasChat = this.hasChat;
			this.savedSoundOn = this.soundOn;
			this.savedFullScreenMode = this.fullScreenMode;
			this.savedHasMoving = this.hasMoving;
		}
	}

	private void loadBackground() {
		if(destroyed)return;
		// Cleared first so that a failed load is tried once per request instead of on every frame.
		this.dirty = false;
		// The old bitmap is recycled before the new one loads, so two full backgrounds are never
		// held at once.
		if(this.background != null) {
			try {
				if(this.background.bitmap != null) {
					try {
						this.background.bitmap.recycle();
					} catch(Throwable tr) {
						// pass
					}
					this.background.bitmap = null;
				}
			} catch(Throwable tr) {
				// pass
			}
			this.background = null;
		}
		try {
			if(this.backgroundFileName == null) {
				// A built-in index outside the list falls back to entry 1.
				if(this.backgroundIndex < 0 || this.backgroundIndex > TT365.backgroundFiles.length - 1) {
					this.backgroundIndex = 1;
				}
				this.background = new BitmapHolder();
				BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.backgroundFiles[this.backgroundIndex],1);
			} else {
				File f = new File(TT365.customBackgroundDir, this.backgroundFileName);
				if(f.exists()) {
					this.background = new BitmapHolder();
					BitmapHolder.loadFromFile(this.background, f, 1);
				}
			}
			// A loader can leave the bitmap null without throwing; that counts as a failure here
			// too.
			if(this.background != null && this.background.bitmap == null) {
				BitmapHolder.recycle(this.background);
				this.background = null;
			}
		} catch(Throwable tr) {
			this.background = null;
		}
		// 加载失败时使用第一张内置背景
		if(this.background == null) {
			this.background = new BitmapHolder();
			BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.backgroundFiles[0],1);
		}
		// Persists the choice so loadConfig finds it next time.
		saveTheme();
	}
	/**
	 * Stores the background choice under the key "cchess". skipThemeSave suppresses exactly one
	 * call and then resets itself.
	 */
	private void saveTheme() {
		
		if(this.skipThemeSave) {
			this.skipThemeSave = false;
			return;
		}
		
		// With no custom file and an out-of-range index the stored value is the four colours, each
		// preceded by a newline, for example "\n-1\n-256\n-65281\n-16711681\n"; loadConfig
		// recognises this form by its leading newline.
		if(this.backgroundFileName == null && (this.backgroundIndex < 0 || this.backgroundIndex > TT365.backgroundFiles.length - 1)) {
		ThemeStore.saveBackground("cchess","\n" + this.textColor1.getArgb() + "\n" + this.textColor2.getArgb() + "\n" + this.textColor3.getArgb() + "\n" + this.textColor4.getArgb() + "\n");
		} else {
			// Otherwise the stored value is a file name, and writeTheme keeps the brightness mode,
			// its value and the four colours under that name.
			if(this.backgroundFileName != null) {
				
				ThemeStore.saveBackground("cchess",this.backgroundFileName);
				
				ArgbColor[] colors = {this.textColor1,this.textColor2,this.textColor3,this.textColor4};
				ThemeStore.writeTheme("cchess",this.backgroundFileName, this.boardOffsetX, this.boardOffsetY, colors);
			} else {
			
				ThemeStore.saveBackground("cchess",TT365.backgroundFiles[this.backgroundIndex]);
				
				ArgbColor[] colors = {this.textColor1,this.textColor2,this.textColor3,this.textColor4};
				ThemeStore.writeTheme("cchess",TT365.backgroundFiles[this.backgroundIndex], this.boardOffsetX, this.boardOffsetY, colors);
			}
		}
	}
    byte heldRow;
    public ArrayList history2 = new ArrayList<>();
    /**
     * The position that is drawn and hit-tested. Cells are read as getCell(col, row); a side's
     * ownership follows the code ranges used in updateState and placePieces.
     */
    public Position board2 = null;
    int selX = -1;
    int selY = -1;
    short[] scores = new short[2];
    public boolean fullScreen = true;
    public Frame infoRect = new Frame();
    public Frame tableRect = new Frame();
    public boolean portraitLayout = false;
    public Frame boardDividerRect = new Frame();
    public Frame tableDividerRect = new Frame();
    public boolean needsLayout = true;
    public int themeIndex;
    public String customThemeName;
    public int themeMode;
    public int themeValue;
    public boolean useSplitLayout;
    public Frame chatDividerRect = new Frame();
    public boolean tableLayoutFixed;
    public byte animLevel;

    // Reads the saved cchess theme: either four newline-prefixed colors or a named theme with brightness settings
    private void loadConfig() {
        // A missing newline in the colour form stops parsing, so later colours keep their
        // defaults: "\n-1\n-256\n" sets colours 1 and 2 only. Any parse error is swallowed.
        try {
            String theme = ThemeStore.readBackground("cchess");
            if (theme != null) {
                if (theme.startsWith("\n")) {
                    int i = 1;
                    int j = theme.indexOf('\n', i);
                    if (j != -1) {
                        int k = Integer.parseInt(theme.substring(1, j));
                        textColor1 = new ArgbColor(k, false);
                        i = j + 1;
                        j = theme.indexOf('\n', i);
                        if (j != -1) {
                            k = Integer.parseInt(theme.substring(i, j));
                            textColor2 = new ArgbColor(k, false);
                            i = j + 1;
                            j = theme.indexOf('\n', i);
                            if (j != -1) {
                                k = Integer.parseInt(theme.substring(i, j));
                                textColor3 = new ArgbColor(k, false);
                                i = j + 1;
                                j = theme.indexOf('\n', i);
                                if (j != -1) {
                                    k = Integer.parseInt(theme.substring(i, j));
                                    textColor4 = new ArgbColor(k, false);
                                }
                            }
                        }
                    }
                } else {
                    // The named form needs at least six values: mode, value and the four colours.
                    int[] values = ThemeStore.readTheme("cchess", theme);
                    if (values != null && values.length > 5) {
                        themeMode = values[0];
                        themeValue = values[1];
                        textColor1 = new ArgbColor(values[2], false);
                        textColor2 = new ArgbColor(values[3], false);
                        textColor3 = new ArgbColor(values[4], false);
                        textColor4 = new ArgbColor(values[5], false);
                        int i = 0;
                        // A non-positive value turns brightness adjustment off whatever the mode;
                        // mode 1 restores the brightness slider and mode -1 the contrast slider.
                        if (themeValue <= 0) {
                            themeMode = 0;
                        }
                        if (themeMode == 1) {
                            brightnessPanel.selectedIndex = 1;
                            brightnessPanel.brightness = themeValue;
                        } else if (themeMode == -1) {
                            brightnessPanel.selectedIndex = 2;
                            brightnessPanel.contrast = themeValue;
                        }
                        // Finds the name among the built-in theme names; an unknown name is kept
                        // as a custom theme name instead of an index.
                        while (true) {
                            if (i >= TT365.themeNames.length) {
                                i = -1;
                                break;
                            } else if (theme.equals(TT365.themeNames[i])) {
                                break;
                            } else {
                                i++;
                            }
                        }
                        if (i == -1) {
                            customThemeName = theme;
                        } else {
                            themeIndex = i;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws an L-shaped bracket in each corner of one cell with colour (0, green, blue). Arms are
     * cellSize/8 long and the bracket is cellSize/30 + 1 lines thick: a 60-pixel cell gives
     * 7-pixel arms, 3 lines thick.
     */
    private void drawCorners(Canvas canvas, int x, int y, int foc, int green, int blue) {
        int cornerLen = cellSize / 8;

        if (cornerLen <= 0) {
            cornerLen = 1;
        }

        int thick = cellSize / 30;

        if (thick <= 0) {
            thick = 1;
        }

        // The extra layer keeps brackets visible on small cells: a 22-pixel cell still gets 2
        // lines.
        thick++;

        int right = x + cellSize;
        int bottom = y + cellSize;
        // These are the last pixel row and column inside the cell, not sizes.
        int width = right - 1;
        int height = bottom - 1;

        int offset = 0;

        sizePaint.setARGB(255, 0, green, blue);

        for (int i = 0; i < thick; i++, offset++) {
            canvas.drawLine(x + offset, y, x + offset, y + cornerLen, sizePaint);
            canvas.drawLine(x, y + offset, x + cornerLen, y + offset, sizePaint);

            canvas.drawLine(width - offset, height, width - offset, height - cornerLen, sizePaint);
            canvas.drawLine(width, height - offset, width - cornerLen, height - offset, sizePaint);

            canvas.drawLine(x + offset, height, x + offset, height - cornerLen, sizePaint);
            canvas.drawLine(x, height - offset, x + cornerLen, height - offset, sizePaint);

            canvas.drawLine(width - offset, y, width - offset, y + cornerLen, sizePaint);
            canvas.drawLine(width, y + offset, width - cornerLen, y + offset, sizePaint);
        }

    }

    // Filled triangle pointing down (1), right (2), left (3) or up (4)
    private static void drawArrow(Canvas canvas, int x, int y, int width, int height, ArgbColor colorBase, int dir) {
        // Uses the shared sizePaint, so its current style applies; callers restore FILL after
        // drawing strokes. For direction 1 and 4, x is the tip's centre line; for 2 and 3, y is.
        Paint paint = ChatLayout.sizePaint;
        paint.setColor(colorBase.getArgb());
        Path path = new Path();
        if (dir == 1) {
            path.moveTo(x, (y + height) - 1);
            path.lineTo(x - width / 2, y);
            path.lineTo((width / 2) + x, y);
            path.lineTo(x, (y + height) - 1);
            canvas.drawPath(path, paint);
        } else if (dir == 2) {
            path.moveTo((x + width) - 1, y);
            path.lineTo(x, y - (height / 2));
            path.lineTo(x, y + (height / 2));
            path.lineTo((x + width) - 1, y);
            canvas.drawPath(path, paint);
        } else if (dir == 3) {
            path.moveTo(x, y);
            path.lineTo((x + width) - 1, y - (height / 2));
            path.lineTo((x + width) - 1, y + (height / 2));
            path.lineTo(x, y);
            canvas.drawPath(path, paint);
        } else if (dir == 4) {
            path.moveTo(x, y);
            path.lineTo(x - width / 2, y + (height - 1));
            path.lineTo(x + (width / 2), y + (height - 1));
            path.lineTo(x, y);
            canvas.drawPath(path, paint);
        }
    }

    // Keeps the list inside the screen width and between miny and maxy
    private static void fitViewport(ScrollableList sc, int ax, int ay, int cx, int cy, int miny, int maxy) {
        // Moves the list left so it ends at the screen edge: screenWidth 480, ax 400, cx 120 gives
        // ax 360.
        if (ax + cx > screenWidth) {
            ax = screenWidth - cx;
        }
        if (ax < 0) {
            ax = 0;
        }
        // Only a list wider than the screen still overflows here; it is then cut to the screen
        // width (cx 500 on a 480 screen becomes 480 at x 0).
        if (ax + cx > screenWidth) {
            cx = screenWidth;
        }
        // Height is cut to the allowed band: miny 40 and maxy 400 allow at most 360 pixels.
        if (cy > maxy - miny) {
            cy = maxy - miny;
        }
        if (ay < miny) {
            ay = miny;
        }
        // Pushes the list up so it ends at maxy, then the next check keeps the top at miny if it
        // went above.
        if (ay + cy > maxy) {
            ay = maxy - cy;
        }
        if (ay < miny) {
            ay = miny;
        }
        sc.setBounds(ax, ay, cx, cy);
    }

    private void setGame(Position arrayOfByte, boolean checkSession) {
        // Replaces the drawn position wholesale; returnToMenu(false) asks for no repaint.
        board2.copyFrom(arrayOfByte);
        returnToMenu(false);
    }

    /**
     * Queues a replay move under the events lock, then notify wakes run(), which waits on this
     * with a 333 ms timeout; notify needs this object's monitor.
     */
    private void postEvent(SavedBoard event) {
        synchronized (events) {
            events.addElement(event);
        }
        synchronized (this) {
            notify();
        }
    }

    /**
     * Replays a saved move through handleMove, using the saved kind as the move type; a null entry
     * is skipped.
     */
    private void dispatchEvent(SavedBoard event, boolean flag) {
        if (event != null) {
            handleMove(event.kind, event.data, flag);
        }
    }

    // Packs the record into 14 bytes: six head bytes followed by two 4-byte values
    private static byte[] toBytes(PositionInfo record) {
        // Layout: bytes 0-5 are the state bytes, 6-9 are start and 10-13 are end, in the byte order
        // of ByteCodec.encodeInt.
        byte[] data = new byte[14];
        // handleMove reads the same six bytes as piece code, side, from x, from y, to x, to y, so
        // pieceRow travels as the mover's side.
        data[0] = record.state.pieceCode;
        data[1] = record.state.pieceRow;
        data[2] = record.state.fromX;
        data[3] = record.state.fromY;
        data[4] = record.state.toX;
        data[5] = record.state.toY;
        byte[] lead = ByteCodec.encodeInt(record.start);
        byte[] trail = ByteCodec.encodeInt(record.end);
        for (int i = 0; i < 4; i++) {
            data[i + 6] = lead[i];
        }
        for (int i = 0; i < 4; i++) {
            data[i + 10] = trail[i];
        }
        return data;
    }

    // Piece image: a stored file under cchess/qizis, else a bundled asset
    private static BitmapHolder loadPieceImage() {
        // qiziset.tt holds a source byte (1 means the name is an asset path) and a length-prefixed
        // UTF-8 name; only files of 4 to 1023 bytes are read.
        File dir;
        String name = null;
        byte source = 1;
        try {
            dir = new File(TT365.dataDir, "cchess");
            File stores = new File(dir, "stores");
            File setting = new File(stores, "qiziset.tt");
            int length;
            if (dir.exists() && stores.exists() && setting.exists()
                    && (length = (int) setting.length()) > 3 && length < 1024) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(setting);
                    byte[] data = new byte[length];
                    stream.read(data);
                    source = data[0];
                    name = ByteCodec.decodeUtf8Prefixed(data, 1, new int[1]);
                } catch (Throwable e) {
                    name = null;
                }
                FileUtil.closeQuietly(stream);
            }
            // A stored file choice with a name shorter than 4 characters falls back to the bundled
            // sheet.
            if (source != 1 && (name == null || name.length() < 4)) {
                name = null;
                source = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        BitmapHolder holder;
        try {
            if (source != 1) {
                holder = new BitmapHolder();
                BitmapHolder.loadFromFile(holder, new File(new File(dir, "qizis"), name), 1);
            } else {
                holder = null;
            }
            // With source 1 the stored name is loaded as an asset; when a stored file failed
            // outright the same name is tried as an asset.
            if (source == 1 || holder == null) {
                String assetName = name == null ? "cchess/iimages/qz10.png" : name;
                holder = new BitmapHolder();
                BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), assetName, 1);
            }
        } catch (Throwable e) {
            holder = null;
        }
        try {
            // A holder whose bitmap did not load is replaced by the default sheet, so null is only
            // returned when the setup above throws.
            if (holder != null && holder.bitmap != null) {
                return holder;
            }
            holder = new BitmapHolder();
            BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), "cchess/iimages/qz10.png", 1);
            return holder;
        } catch (Throwable e) {
            e.printStackTrace();
            return holder;
        }
    }

    // Board image: a stored file under cchess/boards, else a bundled asset
    private static BitmapHolder loadBoardImage() {
        // Same scheme as loadPieceImage, reading qpset.tt and the boards folder, with
        // images/bbg1.gif as the fallback.
        File dir;
        String name = null;
        byte source = 1;
        try {
            dir = new File(TT365.dataDir, "cchess");
            File stores = new File(dir, "stores");
            File setting = new File(stores, "qpset.tt");
            int length;
            if (dir.exists() && stores.exists() && setting.exists()
                    && (length = (int) setting.length()) > 3 && length < 1024) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(setting);
                    byte[] data = new byte[length];
                    stream.read(data);
                    source = data[0];
                    name = ByteCodec.decodeUtf8Prefixed(data, 1, new int[1]);
                } catch (Throwable e) {
                    e.printStackTrace();
                    name = null;
                }
                FileUtil.closeQuietly(stream);
            }
            if (source != 1 && (name == null || name.length() < 4)) {
                name = null;
                source = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        BitmapHolder holder;
        try {
            if (source != 1) {
                holder = new BitmapHolder();
                BitmapHolder.loadFromFile(holder, new File(new File(dir, "boards"), name), 1);
            } else {
                holder = null;
            }
            if (source == 1 || holder == null) {
                String assetName = name == null ? "images/bbg1.gif" : name;
                holder = new BitmapHolder();
                BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), assetName, 1);
            }
        } catch (Throwable e) {
            holder = null;
        }
        try {
            if (holder != null && holder.bitmap != null) {
                return holder;
            }
            holder = new BitmapHolder();
            BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), "images/bbg1.gif", 1);
            return holder;
        } catch (Throwable e) {
            e.printStackTrace();
            return holder;
        }
    }

    // Writes two flags, the board line color and the animation level to cchess/stores/ints.tt
    private void saveIntSettings() {
        // Creates cchess/stores when needed and deletes the old file first; if writing fails the
        // remaining empty or short file is ignored by the constructor's reader, which needs 6
        // bytes.
        try {
            File dir = new File(TT365.dataDir, "cchess");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File stores = new File(dir, "stores");
            if (!stores.exists()) {
                stores.mkdir();
            }
            File file = new File(stores, "ints.tt");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
                // Seven bytes: fixedSize flag, boardFlipped flag, four bytes of board line ARGB,
                // then animLevel. Any failure is dropped silently.
                byte[] data = new byte[7];
                if (fixedSize) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }
                if (boardFlipped) {
                    data[1] = 1;
                } else {
                    data[1] = 0;
                }
                System.arraycopy(ByteCodec.encodeInt(boardLineColor.getArgb()), 0, data, 2, 4);
                data[6] = animLevel;
                stream.write(data);
                stream.flush();
            } catch (Throwable ignored) {
            }
            FileUtil.syncAndClose(stream);
        } catch (Throwable ignored) {
        }
    }

    // Splits the screen into board, info, table and chat areas once per layout request
    private void layoutViews() {
        // Runs once per layout request: needsLayout is cleared here and set again by the
        // half-screen toggle.
        if (needsLayout) {
            needsLayout = false;
            squareRect = boardRect; // the player panels and the background share the board's area
            // The chat editors and toolbar are built once; later layouts only move them.
            if (leftPanel2 == null) {
                leftPanel2 = new ChatInputEditor(0, this, 0);
                rightPanel2 = new ChatInputEditor(1, this, 0);
                inputToolbar = new InputToolbar(this, 0);
            }
            // The split layout gives the board three quarters of the longer screen side and
            // arranges info, player table and chat in the rest.
            if (useSplitLayout) {
                boardRect.left = 0;
                boardRect.top = TT365.titleBarHeight;
                if (screenWidth < screenHeight) {
                    // Portrait: a 480 × 800 screen gives a 600-pixel-high board, a 288-pixel chat
                    // column on the left and the table with the info strip on the right.
                    portraitLayout = true;
                    boardRect.width = screenWidth;
                    boardRect.height = screenHeight * 3 / 4;
                    boardDividerRect.left = 0;
                    boardDividerRect.top = boardRect.top + boardRect.height;
                    boardDividerRect.width = screenWidth;
                    boardDividerRect.height = TT365.separatorSize();
                    chatRect.left = 0;
                    chatRect.width = screenWidth * 3 / 5;
                    chatRect.top = boardDividerRect.top + boardDividerRect.height;
                    chatRect.height = screenHeight - chatRect.top;
                    tableDividerRect.left = chatRect.left + chatRect.width;
                    tableDividerRect.width = TT365.separatorSize();
                    tableDividerRect.top = boardDividerRect.top + boardDividerRect.height;
                    tableDividerRect.height = screenHeight - tableDividerRect.top;
                    tableRect.left = tableDividerRect.left + tableDividerRect.width;
                    tableRect.top = tableDividerRect.top;
                    tableRect.width = screenWidth - tableRect.left;
                    infoRect.width = tableRect.width;
                    infoRect.left = tableRect.left;
                    // On screens shorter than 500 the info strip is one and a half lines high
                    // (lineHeight 20 gives 30). Otherwise it takes whatever screenHeight has
                    // beyond dividerY.
                    if (ChatLayout.screenHeight < 500) {
                        infoRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                    } else {
                        infoRect.height = ChatLayout.screenHeight - ChatLayout.dividerY;
                    }
                    infoRect.top = screenHeight - infoRect.height;
                    tableRect.height = infoRect.top - tableRect.top;
                } else {
                    portraitLayout = false;
                    // Landscape: the board takes three quarters of the width; the right column
                    // stacks info, a table one third of the screen high, a divider and chat.
                    boardRect.width = screenWidth * 3 / 4;
                    boardRect.height = screenHeight - boardRect.top;
                    boardDividerRect.left = boardRect.left + boardRect.width;
                    boardDividerRect.top = TT365.titleBarHeight;
                    boardDividerRect.width = TT365.separatorSize();
                    boardDividerRect.height = screenHeight - boardDividerRect.top;
                    infoRect.left = boardDividerRect.left + boardDividerRect.width;
                    infoRect.width = screenWidth - infoRect.left;
                    infoRect.top = boardDividerRect.top;
                    if (ChatLayout.screenHeight < 500) {
                        infoRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                    } else {
                        infoRect.height = ChatLayout.screenHeight - ChatLayout.dividerY;
                    }
                    tableRect.left = infoRect.left;
                    tableRect.width = infoRect.width;
                    tableRect.top = infoRect.top + infoRect.height;
                    tableRect.height = screenHeight / 3;
                    tableDividerRect.left = tableRect.left;
                    tableDividerRect.width = tableRect.width;
                    tableDividerRect.top = tableRect.top + tableRect.height;
                    tableDividerRect.height = TT365.separatorSize();
                    chatRect.left = tableDividerRect.left;
                    chatRect.width = tableDividerRect.width;
                    chatRect.top = tableDividerRect.top + tableDividerRect.height;
                    chatRect.height = screenHeight - chatRect.top;
                }
            } else {
                boardRect.left = 0;
                boardRect.top = TT365.titleBarHeight;
                boardRect.width = screenWidth;
                boardRect.height = dividerY - boardRect.top;
                chatRect.left = 0;
                chatRect.width = screenWidth;
                // Without the split layout, chat starts two thirds of the way down dividerY and
                // runs to the bottom of the screen.
                chatRect.top = dividerY * 2 / 3;
                chatRect.height = screenHeight - chatRect.top;
            }
            int chatTop = chatRect.top;
            // Toolbar height is 1.25 lines plus 4: 29 pixels with a 20-pixel line.
            int toolbarHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4 + 4;
            chatDividerRect.left = chatRect.left;
            chatDividerRect.width = chatRect.width;
            chatDividerRect.height = TT365.separatorSize();
            // The lower editor gets a third of what remains, kept between one and two lines: 300
            // pixels of chat, a 29-pixel toolbar and a 3-pixel separator leave 268, a third is 89,
            // clamped to 40, so the upper editor gets 228.
            int free = chatRect.height - toolbarHeight - chatDividerRect.height;
            int lowerHeight = free / 3;
            if (lowerHeight < ChatLayout.lineHeight) {
                lowerHeight = ChatLayout.lineHeight;
            } else if (lowerHeight > ChatLayout.lineHeight * 2) {
                lowerHeight = ChatLayout.lineHeight * 2;
            }
            int upperHeight = free - lowerHeight;
            leftPanel2.setBounds(chatRect.left, chatTop, chatRect.width, upperHeight);
            int dividerTop = chatTop + upperHeight;
            chatDividerRect.top = dividerTop;
            int toolbarTop = dividerTop + chatDividerRect.height;
            inputToolbar.setBounds(chatRect.left, toolbarTop, chatRect.width, toolbarHeight);
            rightPanel2.setBounds(chatRect.left, toolbarTop + toolbarHeight, chatRect.width, lowerHeight);
            // tableLayoutFixed keeps widths the user may have set; otherwise column widths are
            // recomputed from weights.
            if (!tableLayoutFixed && playerTable != null) {
                playerTable.paintIndex = ChatLayout.lowIndex3;
                playerTable.textPaintIndex = ChatLayout.lowIndex4;
                playerTable.rowHeight = ChatLayout.lineHeights[playerTable.paintIndex] + 4;
                // Column width weights; wide columns must fit three characters, narrow ones two
                int[] weights = {3, 5, 3, 4};
                int totalWeight = 0;
                for (int i = 0; i < weights.length; i++) {
                    totalWeight += weights[i];
                }
                int[] widths = new int[4];
                // Weights 3, 5, 3, 4 over 200 pixels give 40, 66, 40 and 53, which sum to 199.
                int available = tableRect.width - 2;
                int used = 0;
                for (int i = 0; i < widths.length; i++) {
                    widths[i] = weights[i] * available / totalWeight;
                    used += widths[i];
                }
                // The rounding leftover goes to the name column, here making it 67.
                if (used < available) {
                    widths[1] += available - used;
                }
                Paint paint = ChatLayout.paints[playerTable.paintIndex];
                int twoChars = (int) paint.measureText("\u6211\u6211") + 1;
                int threeChars = (int) paint.measureText("\u6211\u6211\u6211") + 1;
                // Minimum widths can push the total past the table width; the table is given the
                // widths as they stand.
                for (int i = 0; i < weights.length; i++) {
                    if (weights[i] > 3) {
                        if (widths[i] < threeChars + 7) {
                            widths[i] = threeChars + 7;
                        }
                    } else if (widths[i] < twoChars + 7) {
                        widths[i] = twoChars + 7;
                    }
                }
                playerTable.columnWidths = new IntArraySum(widths);
                // This assigns the same Frame object, not a copy, so later changes to tableRect
                // also move the table.
                playerTable.bounds = tableRect;
            }
        }
    }
	/**
	 * Side to move. It is -1 while a tapped move is being checked and after the game ends; run()
	 * charges the clock of this side only.
	 */
	byte turnSide = 1;
	public ConnectionContext connection;
	/**
	 * Side margin in pixels, chosen by board width (17, 15, 11 or 9) in layoutBoard, where it is
	 * subtracted when centring the board at small size levels.
	 */
	public int lastCaptureIndex;
	public boolean active = false;
	public ArrayList history = new ArrayList<>();
	byte pickedCol, pickedRow;
	int hintRow = -1;
	int hintCol = -1;
	boolean isDragging = false;
	byte heldCol;
	
	/**
	 * Set while an undo request awaits an answer; run() stops charging either clock while it is
	 * true.
	 */
	boolean waitingReply=false;
	/**
	 * Index 0 is the main period in milliseconds, index 1 the extra period; limitCounts holds the
	 * move counts that go with them.
	 */
	int[] baseTimes = new int[2];
	int[] limitCounts = new int[2];
	
	
	public boolean ready = false;
	/**
	 * Length of each side's current period in milliseconds; elapsedMs is what has been used of it,
	 * and a clock shows the difference.
	 */
	int[] timeLeft = new int[2];
	/**
	 * Minutes and move counts as entered or received; initClocks turns them into baseTimes and
	 * limitCounts.
	 */
	int[] initialMinutes = new int[2];
	int[] initialMoves = new int[2];
	int[] counts = new int[2];
	int[] baseCounts = new int[2];
	/**
	 * Remaining time recorded after the last move (A) and the one before (B); each move shifts A
	 * into B.
	 */
	long deadlineA = -1L;
	long deadlineB = -1L;
	/**
	 * Set by initClocks; lets the clocks draw while the game is not active.
	 */
	boolean analysing=false;
	byte moveMode=0;
	/**
	 * Moves made in the current period by this side (A) and by the opponent (B); extendedA and
	 * extendedB mark that side as in the extra period.
	 */
	int countA=0;
	int countB=0;
	boolean extendedA=false;
	boolean extendedB=false;
	int[] elapsedMs = new int[2];
	int[] extraUsed = new int[2];
	int hintCount=0;
	/**
	 * Time the current move started; tapped moves measure their duration from it.
	 */
	long moveStartMs=0L;
	
	MoveType focusedWindow = null;
	/**
	 * Tap state chosen by updateState: menuCommand, pickCommand or dropCommand.
	 */
	public MoveType currentState;
	public int cellSize2=0;
	
	/**
	 * layoutBoard does its work only while this is true and clears it; setBounds4 and
	 * savePieceSetting set it again.
	 */
	public boolean hasSoundEnabled=true;
	
	/**
	 * Panel arrangement chosen by layoutBoard: 0 none, 1 panels above and below the board, 2 a
	 * column at its right.
	 */
	public byte viewMode = 0;
	public byte clockLayout = 0;
	public int labelSize = 2;
	public int clockSize = 3;
	
	/**
	 * While positive, layoutBoard centres the board with the simple cell-size rule.
	 */
	public int commentStatus=1;
	/**
	 * Starts as hasChat; the 接受聊天 toggle flips it and refreshPlayers reports each change.
	 */
	public boolean canUndo;
	/**
	 * The canUndo value last reported by refreshPlayers.
	 */
	public boolean hasFullScreen;
	/**
	 * 1 shows the bottom chat panels, 2 the player table, and zero or less neither; closing sets
	 * it to -1.
	 */
	public int viewState;
	/**
	 * Half-screen mode, toggled by 半屏模式; switches menus, layout and input routing.
	 */
	public boolean chatOpen;
	public WeiboPage blogView;
	public ChatInputEditor leftPanel2;
	public ChatInputEditor rightPanel2;
	public StyleBar styleBar;
		
	
	private void layoutBoard() {
		// The board is never laid out with cells smaller than 9 pixels.
		int maxCellSize = 9;
		if (this.hasSoundEnabled) {
			this.hasSoundEnabled = false;
		} else {
			return;
		}
		this.layoutHints();
		
		if (this.boardRect.width>320){
			this.lastCaptureIndex = 16+1;
		} else if (this.boardRect.width>240){
			this.lastCaptureIndex = 14+1;
		} else if (this.boardRect.width>170){
			this.lastCaptureIndex = 10+1;
		} else {
			this.lastCaptureIndex = 8+1;
		}
		
		// Clock rectangles are sized to fit "60:60:60" in the smaller font.
		this.redPaintSet.width = (int)ChessGame.paintBelow1.measureText("60:60:60")+2;
		this.redPaintSet.height = ChatLayout.ascentBelow1+2;
		this.blackPaintSet.width = this.redPaintSet.width;
		this.blackPaintSet.height = redPaintSet.height;
		
		int chatShown;
		if (this.commentStatus>0){
			chatShown = 1;
		}else{
			chatShown = 0;
		}
		// Cell size is the smaller of width/9 and height/10: a 480 × 600 area gives 53, a 477 ×
		// 530 board, 1 pixel left margin and 35 pixels top margin.
		if (chatShown>0) {
			int btnWidth = this.redPaintSet.width;
			int btnHeight = this.redPaintSet.height;			
			int x1 = this.boardRect.width/9;
			int x2 = this.boardRect.height/10;
			if (x1>x2 ){
				x1=x2;
			}
			if (x1<maxCellSize){
				x1=maxCellSize;
			}
			if (x1!=this.cellSize){
				this.cellSize=x1;
			}
			// With fixedSize off the board never draws pieces larger than the sheet's natural
			// size.
			if (!this.fixedSize && this.cellSize2<this.cellSize){
				this.cellSize=this.cellSize2;
			}
			this.boardWidth = this.cellSize*9;
			this.boardHeight = this.cellSize*10;
			
			this.boardLeft=this.boardRect.left+(this.boardRect.width-this.boardWidth)/2;
			
			this.boardTop=this.boardRect.top+(this.boardRect.height-this.boardHeight)/2;
			
		} else {
			// The condition means sizeLevel above 2. The cell size is then recomputed to leave
			// room either for a clock column or for two clock rows, taking the larger of the two
			// candidates.
			if (sizeLevel>=2 && sizeLevel!=2){
				int btnWidth = this.redPaintSet.width;
				int btnHeight = this.redPaintSet.height;
				
				int x1 = (this.boardRect.width-btnWidth-2)/9;
				int x2 = this.boardRect.height/10;
				if ( x1>x2 ){
					x1=x2;
				}
				x2 = (this.boardRect.height-btnHeight*2)/10;
				int x3 = this.boardRect.width/9;
				if ( x2>x3 ){
					x2=x3;
				}
				if (x1>x2){
					x2=x1;
				}
				if (x2<maxCellSize){
					x2=maxCellSize;
				}
				if (x2!=this.cellSize){
					this.cellSize=x2;
				}
			}
			
			if (!this.fixedSize && this.cellSize2<this.cellSize){
				this.cellSize=this.cellSize2;
			}
			this.boardWidth = this.cellSize*9;
			this.boardHeight = this.cellSize*10;
			
			// At small size levels the board is centred in the width left after the
			// lastCaptureIndex margin, but never starts left of the area.
			if (sizeLevel<=2){
				this.boardLeft=this.boardRect.left+(this.boardRect.width-this.lastCaptureIndex-2-this.boardWidth)/2;
				if (this.boardLeft<this.boardRect.left){
					this.boardLeft=this.boardRect.left;
				}
			}else{
				this.boardLeft=this.boardRect.left+(this.boardRect.width-this.boardWidth)/2;
				if (this.boardLeft<this.boardRect.left){
					this.boardLeft=this.boardRect.left;
				}
			}
			this.boardTop=this.boardRect.top+(this.boardRect.height-this.boardHeight)/2;			
		}
		
		// Marker pixels depend on cellSize and the board origin, so they are recomputed after
		// every layout.
		this.computeToPos();
		this.computeFromPos();
		if (this.playerTable!=null) {
			this.playerTable.scrollX = 0;
			this.playerTable.scrollY = 0;
		}
		
		// From size level 3 the layout also chooses where the player panels go and how large their
		// text is.
		if (ChatLayout.sizeLevel>=3){
			int x1 = this.redPaintSet.width;
			int x2 = this.redPaintSet.height;
			this.viewMode=0;
			this.clockLayout=0;
			this.labelSize = 5;
			this.frameRate=60;
			
			// A margin above the board of at least one small line puts the panels above and below
			// (mode 1); otherwise a wide enough right margin puts them at the side (mode 2).
			if (this.boardTop-this.boardRect.top>=ChatLayout.lineHeightBelow1){
				this.viewMode=1;
			}else if (this.boardRect.width-this.boardWidth>=this.redPaintSet.width){
				this.viewMode=2;
				// widest of the score label and both player titles
				Paint p1 = ChatLayout.paintBelow1;
				// The side panel must fit the widest of the score label, both names and the clock;
				// the loop afterwards moves the board left one pixel at a time until it does or
				// the board reaches x 0.
				int tmpWidth = (int)p1.measureText("比分："+"10")+2;
				for (int i=0; i<2; i++){
					int x4=(int)p1.measureText(this.players[i].title)+2;
					if (tmpWidth<x4){
						tmpWidth=x4;
					}
				}
				if (tmpWidth<this.redPaintSet.width){
					tmpWidth=this.redPaintSet.width;
				}
				while (this.boardLeft>0 && this.boardRect.left+this.boardRect.width-this.boardLeft-this.boardWidth<tmpWidth)--this.boardLeft;
			}
			if (this.viewMode == 0){
				if (this.boardTop-this.boardRect.top>=ChatLayout.lineHeights[2]){
					this.viewMode = 1;
				}else{
					this.viewMode = 2;
					if (this.boardRect.width-this.boardWidth>=ChatLayout.lineHeights[2]*2) {
						this.boardLeft=0;
					}
				}
			}
			// frameRate receives the panel's usable width in pixels, at most 150: a 120-pixel
			// margin gives 110.
			if (this.viewMode != 0){
				if (this.viewMode==2){
					this.clockLayout=2;
					if (boardRect.left+boardRect.width-boardLeft-boardWidth>=160) {
						this.frameRate=150;
					} else {
						this.frameRate=(boardRect.left+boardRect.width-boardLeft-boardWidth)-10;
					}
				}else{
					// Above/below panels (layout 1) are used when the side margin is no wider than
					// the top margin or the top margin is at least 110; otherwise layout 3 shifts
					// the board right until the left margin holds frameRate + 10.
					if (this.boardRect.width-this.boardWidth<=this.boardTop-this.boardRect.top
					|| this.boardTop-this.boardRect.top>=110) {
						this.clockLayout=1;
						if (boardTop-boardRect.top>=160) {
							this.frameRate=150;
						} else {
							this.frameRate=(boardTop-boardRect.top)-10;
						}
					} else {
						this.clockLayout=3;
						if (this.boardRect.width-this.boardWidth>=160) {
							this.frameRate=150;
						} else {
							// For example a 100-pixel side margin gives 85.
							this.frameRate=(this.boardRect.width-this.boardWidth)-5-10;
						}
						while (this.boardLeft-this.boardRect.left<this.frameRate+10 && this.boardLeft+this.boardWidth+5<this.boardRect.left+this.boardRect.width) {
							++this.boardLeft;
						}
					}
				}
				if (this.viewMode==1){
					// Label and clock fonts are the largest that fit the top margin minus 8 and
					// minus 4 pixels.
					this.labelSize=ChatLayout.fitLineHeightIndex((this.boardTop-this.boardRect.top-8), 1);
					this.clockSize=ChatLayout.fitLineHeightIndex(
						(this.boardTop-this.boardRect.top-4), 1);
				}
				else{
					int rightSpace = this.boardRect.left+this.boardRect.width-this.boardLeft-this.boardWidth;
					if (this.redPaintSet.width<=rightSpace){
						this.labelSize = ChatLayout.indexBelow1;
					}else{
						// Side-panel text is fitted so that "360:60" fits in the margin minus 10
						// pixels.
						this.labelSize = ChatLayout.fitTextIndex("360:60", rightSpace-10, 1);
					}
					this.clockSize = this.labelSize;
				}
				// cap the label size by screen size
				int maxIndex;
				// For example a 720 × 1280 screen allows indexBelow4 because its height reaches
				// 1024.
				if (ChatLayout.screenWidth>=1024 || ChatLayout.screenHeight>=1024) {
					maxIndex = ChatLayout.indexBelow4;
				} else if (ChatLayout.screenWidth>=800 || ChatLayout.screenHeight>=800) {
					maxIndex = ChatLayout.indexBelow3;
				} else if (ChatLayout.screenWidth>=600 || ChatLayout.screenHeight>=600) {
					maxIndex = ChatLayout.indexBelow2;
				} else {
					maxIndex = ChatLayout.indexBelow1;
				}
				if (maxIndex<this.labelSize) {
					this.labelSize=maxIndex;
				}
			}
			if (this.fullScreen) {
				// Replay buttons are 2.25 lines wide and stretch from dividerY to the bottom less
				// 8 pixels; with a 20-pixel line each is 45 wide and the gap is at most 5.
				int x3 = ChatLayout.lineHeight*2+ChatLayout.lineHeight/4;
				int x4 = ChatLayout.screenHeight-ChatLayout.dividerY-8;
				int x5 = (ChatLayout.screenWidth-x3*5)/4;
				if (x5>ChatLayout.lineHeight/4) {
					x5=ChatLayout.lineHeight/4;
				}
				int tx = 0;
				
				int ty =ChatLayout.dividerY+(ChatLayout.screenHeight-ChatLayout.dividerY-x4)/2;
				
				// replayButtons must be non-null in full screen; all but the last bar are laid out
				// from the left.
				for (int i=0; i<this.replayButtons.length-1; i++){
					this.replayButtons[i].setBounds(tx, ty, x3, x4);
					tx += x3+x5;
				}
				// the last bar sticks to the right edge
				int x6 = ChatLayout.screenWidth-x3;
				this.replayButtons[this.replayButtons.length-1].setBounds(x6, ty, x3, x4);
			}
		}
	}
	
	
	
	
	private void initState(){
		// All turn, clock and selection state is reset under the lock that run() and handleMove
		// also take.
		synchronized (this){
			for (int i=0; i<this.menuEnabled.length; i++){
				this.menuEnabled[i]=false;
			}
			this.board2=new Position();
			// 180000 ms is three minutes for ten moves; the extra period is 120000 ms for five
			// moves.
			this.baseTimes[0]=180000;
			this.limitCounts[0] = 10;
			this.baseTimes[1]=120000;
			this.limitCounts[1] = 5;
			this.initTimeSettings();
			
			
			for (int i=0; i<2; i++){
				this.counts[i] = this.limitCounts[0];
				this.baseCounts[i] = 0;
				this.timeLeft[i] = this.baseTimes[0];
				scores[i] = 0;
			}
			this.deadlineA=-1L;
			this.deadlineB=-1L;
			this.ready = false;
			this.playerReady = new boolean[2];
			this.heldPiece=0;
			this.dragStartX=-1;
			this.dragStartY=-1;
			this.dragEndX=-1;
			this.dragEndY=-1;
			this.fromCol = -1;
			this.fromRow = -1;
			this.hintRow = -1;
			this.hintCol = -1;
			this.isDragging = false;
			this.turnSide=this.playerSide;
			this.waitingReply=false;
			
			this.analysing=false;
			this.moveMode = 0;
			this.countA=0;
			this.countB=0;
			this.extendedA = false;
			this.extendedB = false;
			this.elapsedMs = new int[2];
			this.extraUsed = new int[2];
			this.hintCount=0;
			this.moveStartMs=0L;
			// No rules engine exists until restart creates one.
			this.board=null;
			this.lastTime = 0;
			this.lastState = 0;
			this.turnSide=this.playerSide;
			this.waitingReply=false;
			this.forfeited=false;
			this.isLocked=false;
			this.drawOffered=false;
		}
		if (!this.fullScreen) {
			this.setTopItem(this.focusedWindow);
			this.menuButtons[0] = this.topBox; // the soft key 菜单 is the menu button pressed and released
			if (this.playerTable!=null) {
				if (this.playerTable.listData!=null) {
					this.playerTable.listData.clear();
				}
				this.playerTable.scrollX = 0;
				this.playerTable.scrollY = 0;
			}
		}
	}
	
	
	
	
	
	final void drawFrame(){
		// Repaints only the chat area, and only when this panel is on screen and no popup or
		// overlay covers it.
		if (TT365.surfaceView!=null && this.isReady() && !this.isBusy()) {
			Canvas c = null;
			boolean canvasReady = false;
			try {
				c = TT365.mainView.holder.lockCanvas(
					new Rect(
						this.bottomRect.left
						, this.bottomRect.top
						, this.bottomRect.left+this.bottomRect.width
						, this.bottomRect.top+this.bottomRect.height
					)
				);
				if (c!=null) {
					canvasReady=true;
					// Each REPLACE re-opens bottomRect before the next part draws.
					this.leftPanel2.draw(c);
					// Each REPLACE adds bottomRect back into the clip before the next panel draws,
					// so a clip left by the previous draw cannot hide it.
					c.clipRect(
						this.bottomRect.left
						, this.bottomRect.top
						, this.bottomRect.left+this.bottomRect.width
						, this.bottomRect.top+this.bottomRect.height
						, Region.Op.REPLACE
					);
					this.rightPanel2.draw(c);
					c.clipRect(
						this.bottomRect.left
						, this.bottomRect.top
						, this.bottomRect.left+this.bottomRect.width
						, this.bottomRect.top+this.bottomRect.height
						, Region.Op.REPLACE
					);
					this.inputToolbar.drawContent(c);
					c.clipRect(
						this.bottomRect.left
						, this.bottomRect.top
						, this.bottomRect.left+this.bottomRect.width
						, this.bottomRect.top+this.bottomRect.height
						, Region.Op.REPLACE
					);
					TT365View.fillLeftRect(c, this.chatDividerRect);
					if (this.dragEdge==3){
						c.clipRect(
							this.bottomRect.left
							, this.bottomRect.top
							, this.bottomRect.left+this.bottomRect.width
							, this.bottomRect.top+this.bottomRect.height
							, Region.Op.REPLACE
						);
						TT365View.fillRightRect(c, this.dragPanel);
						if (this.dragHighlight!=-1){
							TT365View.drawArrowButton(c, this.dragDrawX, this.dragDrawY, this.dragHighlight);
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// unlockCanvasAndPost is called only after a successful lock; the two must pair.
			if (canvasReady) {
				try{
					TT365.mainView.holder.unlockCanvasAndPost(c);
				}catch(Throwable t){
				}
			}
			// The editors' popup menus draw after posting because they lock their own areas.
			try{
				if (this.leftPanel2!=null && this.leftPanel2.editMenu!=null && this.leftPanel2.editMenu.dragging) {
					this.leftPanel2.editMenu.redraw();
				}
				if (this.leftPanel2!=null && this.leftPanel2.pasteMenu!=null && this.leftPanel2.pasteMenu.dragging) {
					this.leftPanel2.pasteMenu.redraw();
				}
				if (this.rightPanel2!=null && this.rightPanel2.editMenu!=null && this.rightPanel2.editMenu.dragging) {
					this.rightPanel2.editMenu.redraw();
				}
				if (this.rightPanel2!=null && this.rightPanel2.pasteMenu!=null && this.rightPanel2.pasteMenu.dragging) {
					this.rightPanel2.pasteMenu.redraw();
				}
			} catch (Throwable t) {
			}
		}
	}
	
	
		
	
	/**
	 * True when no full-screen overlay covers the board. Unlike isBusy, open popup menus other
	 * than the context menu do not count.
	 */
	private boolean isIdle(){
		return (this.settingsScreen==null || !this.settingsScreen.ready) && !TT365View.hasOverlay() 
			&& this.viewPanel==null && this.helpScreen==null && this.spectatorList==null
			&& (this.contextMenu==null || !this.contextMenu.dragging)
			&& (this.profileEditor==null || this.profileEditor.destroyed)
			&& (blogView==null || blogView.closed)
			&& (albumView==null || albumView.closed);
	}
	
	
	
	
	// Redraws the board area when nothing covers it; returns whether a redraw was attempted.
	private boolean redrawIfReady(){
		Canvas c = null;
		boolean canvasReady = false;
		boolean isDrawing = false;
		
		if (TT365.surfaceView!=null) {
			// Until the view has drawn minFrames frames a full repaint is requested instead, and
			// the method returns false.
			if (TT365.mainView.frameCounter<TT365.mainView.minFrames){
				TT365.isCurrentMark((LayoutPanel)this);
			} else {
				if (this.isIdle() && isReady()){
					try {
						isDrawing=true;
						c = TT365.mainView.holder.lockCanvas(
							new Rect(
								this.boardLeft
								, this.boardTop
								, this.boardLeft+this.boardWidth
								, this.boardTop+this.boardHeight
							)
						);
						if (c!=null) {
							canvasReady=true;
							this.drawBoard(c);
						}
					} catch (Throwable e) {
					}
					if (canvasReady) {
						try{
							TT365.mainView.holder.unlockCanvasAndPost(c);
						}catch(Throwable t){
						}
					}
					// viewState 1 repaints the bottom panels; 2 needs a non-null playerTable.
					if (!this.chatOpen && this.viewState>0){
						if (this.viewState==1) {
							this.drawFrame();
						} else if (this.viewState==2) {
							this.playerTable.redraw();
						}
					}
					// Open popups are redrawn on top because the board redraw may have painted
					// over them.
					this.dismissPopups();
					isDrawing = true;
				}
			}
		}
		return isDrawing;
	}


	
	private void computeFromPos() {
		// With cellSize 50 and from cell (2, 3), direction 1 gives x = boardLeft + 100; direction
		// 0 rotates to (6, 6), giving boardLeft + 300.
		if (this.fromCol!=-1 && this.fromRow!=-1) {
			if (this.myDirection==1){
				this.dragStartX=this.boardLeft+this.cellSize*this.fromCol;
				this.dragStartY=this.boardTop+this.cellSize*this.fromRow;
			}else{
				this.dragStartX=this.boardLeft+this.cellSize*(8-this.fromCol);
				this.dragStartY=this.boardTop+this.cellSize*(9-this.fromRow);
			}
		}
	}
	
	private void computeToPos() {
		// Same conversion for the destination marker.
		if (this.hintRow!=-1 && this.hintCol!=-1){
			if (this.myDirection==1){
				this.dragEndX=this.boardLeft+this.cellSize*this.hintCol;
				this.dragEndY=this.boardTop+this.cellSize*this.hintRow;
			}else{
				this.dragEndX=this.boardLeft+this.cellSize*(8-this.hintCol);
				this.dragEndY=this.boardTop+this.cellSize*(9-this.hintRow);
			}
		}
	}
	
	private void updateState() {
		// Decides what a tap on the cursor cell means. It acts only when the game is active, not
		// paused and it is this side's turn; otherwise the state becomes the menu.
		try{
			if (this.active && !this.paused){
				if (this.myDirection==this.turnSide){
					int xx = this.cursorCol;
					int yy = this.cursorRow;
					
					// The cursor is in screen cells, so for direction 0 it is rotated back into
					// board cells.
					if (this.myDirection==0){
						xx=8-this.cursorCol;
						yy=9-this.cursorRow;
					}
					byte piece = this.board2.getCell(xx,yy);
					if (piece>0){
						// Direction 0 owns codes 1 to 8 and direction 1 owns codes above 8.
						if ((this.myDirection==0 && piece<=8) 
							|| (this.myDirection==1 && piece>8)){
							// Touching the same piece already held (heldPiece with heldCol/heldRow)
							// drops the selection; any other own piece becomes the new pick.
							if (piece==this.heldPiece && xx==this.heldCol && yy==this.heldRow){
								this.currentState = this.menuCommand;
							}else{
								this.pickedCol=(byte)xx;
								this.pickedRow=(byte)yy;
								this.currentState = this.pickCommand;
							}
						}else if (this.heldPiece>0){
							this.pickedCol=(byte)xx;
							this.pickedRow=(byte)yy;
							this.currentState = this.dropCommand;
						}
					}else{
						if (this.heldPiece>0){
							this.pickedCol=(byte)xx;
							this.pickedRow=(byte)yy;
							this.currentState = this.dropCommand;
						}else{
							this.currentState = this.menuCommand;
						}
					}
				}else{
					this.currentState = this.menuCommand;
				}
			}
		}catch(Throwable t){
			this.currentState = this.menuCommand;
		}
	}
	
	private void initTimeSettings() {
		// Defaults for the time dialog: 3 minutes for 10 moves, then 2 minutes for 5 moves.
		this.initialMinutes[0] = 3;
		this.initialMoves[0] = 10;
		this.initialMinutes[1] = 2;
		this.initialMoves[1] = 5;
	}
	
	
	private void exchangeSides() {
		// Does nothing unless the last game finished; clearing finished makes a second call a
		// no-op.
		Log.i("KKK", "exchange, mydir="+(int)this.myDirection+", needChange="+this.finished);
		if(this.finished){
			this.finished=false;
			
			// Side, player, score and avatar all swap together, so each stays with its person when
			// colours change.
			this.myDirection = (byte)(1-this.myDirection);
			
			Book book2 = this.players[0];
			this.players[0] = this.players[1];
			this.players[1] = book2;
			
			short l = this.scores[0];
			this.scores[0] = this.scores[1];
			this.scores[1] = l;
			
			FrameCursor brd = this.avatarImages[0];
			this.avatarImages[0] = this.avatarImages[1];
			this.avatarImages[1]=brd;
		}
	}
	
	private void refreshPlayers(){
		// Only when canUndo changed since the last report: sends packet 66 (on) or 67 (off) with
		// the game number and the type repeated as the third byte.
		if (this.hasFullScreen!=this.canUndo){
			byte[] bytes = ByteCodec.encodeShort(this.gameNumber);
			byte[] bytes2 = new byte[3];
			System.arraycopy(bytes,0,bytes2,0,2);
			if (this.canUndo){
				bytes2[2] = 66;
				this.connection.onPacket(new Packet((byte) 66, bytes2));
			}else{
				bytes2[2] = 67;
				this.connection.onPacket(new Packet((byte) 67, bytes2));
			}
			this.hasFullScreen=this.canUndo;
		}
	}
	
	
	private boolean consumeFlags(){
		// Closes every open popup and returns true if any was open. Of fontMenu, fontSizeMenu and
		// styleBar only the first one found is cleared per call.
		boolean updated = false;
		if (this.backgroundMenu!=null && this.backgroundMenu.dragging){
			this.backgroundMenu.dragging=false;
			updated=true;
		}
		if (this.contextMenu!=null && this.contextMenu.dragging) {
			this.contextMenu.dragging=false;
			updated=true;
		}
		if (this.mainMenu!=null && this.mainMenu.dragging){
			this.mainMenu.dragging=false;
			updated=true;
		}
		if (this.brightnessPanel!=null && this.brightnessPanel.pressed) {
			this.brightnessPanel.pressed=false;
			updated=true;
		}
		if (this.boardSizeMenu!=null && this.boardSizeMenu.dragging){
			this.boardSizeMenu.dragging=false;
			updated=true;
		}
		if (this.fontMenu != null){
			this.fontMenu = null;
			updated = true;
		}else if (this.fontSizeMenu != null){
			this.fontSizeMenu = null;
			updated = true;
		}else if (this.styleBar != null) {
			this.styleBar = null;
			updated = true;
		}
		if (this.leftPanel2!=null && this.leftPanel2.editMenu!=null && this.leftPanel2.editMenu.dragging){
			this.leftPanel2.editMenu.dragging=false;
			updated=true;
		}
		if (this.leftPanel2!=null && this.leftPanel2.pasteMenu!=null && this.leftPanel2.pasteMenu.dragging){
			this.leftPanel2.pasteMenu.dragging=false;
			updated=true;
		}
		if (this.rightPanel2!=null && this.rightPanel2.editMenu!=null && this.rightPanel2.editMenu.dragging){
			this.rightPanel2.editMenu.dragging=false;
			updated=true;
		}
		if (this.rightPanel2!=null && this.rightPanel2.pasteMenu!=null && this.rightPanel2.pasteMenu.dragging){
			this.rightPanel2.pasteMenu.dragging=false;
			updated=true;
		}
		return updated;
	}
	/**
	 * Pixel top-left of the held piece's cell, where drawBoard draws its green brackets.
	 */
	int dragX,dragY;
	byte state;

	/** 光标格左上角的像素坐标*/
	int cursorX,cursorY;
	
	
	/**
	 * 1 shows 最大化棋盘 checked in the main menu.
	 */
	public int boardFlag=1;
	/**
	 * The 走子动画 toggle: while set, handleMove shows a relayed piece half way between its cells
	 * before the final position is drawn.
	 */
	public  boolean canSave;
	public  boolean hasLastMove;
	/**
	 * Piece code of that intermediate frame; captureCount and checkCount hold its from cell and
	 * lastColDelta and branchIndex its to cell.
	 */
	public int lastMovePiece;
	public int captureCount;	
	public int checkCount;
	public int lastColDelta;
	public int branchIndex;
	public InputToolbar inputToolbar;
	public TabBar emojiPanel;
	/**
	 * Pool of avatar animation objects reused by index every frame.
	 */
	public  ViewPool effects;

	private void showPopupMenu(int xxx,int y,boolean boardTopY){
		// Opens the main menu. Labels, checks and enabled flags are rebuilt every time, so they
		// always reflect current settings.
		try{
			consumeFlags();
			int t=1;
			int itemHeight=lineHeight*t+lineHeight;
			mainMenu.setRowHeight(itemHeight);
			if (chatOpen) {
				mainMenu.labels=shortMenuItems;
			}
			else{
				mainMenu.labels=fullMenuItems;
			}
			mainMenu.checked=new boolean[mainMenu.labels.length];
			mainMenu.enabledItems=new boolean[mainMenu.labels.length];
			for(int c=0;c<mainMenu.checked.length;c++){
				mainMenu.checked[c]=false;
				mainMenu.enabledItems[c]=true;
			}
			// The first three entries (undo, draw, resign) follow menuEnabled; every other entry
			// starts enabled.
			for (int c=0;c<3;c++) {
				mainMenu.enabledItems[c]=menuEnabled[c];
			}
			if (chatOpen) {
				if (canUndo){
					mainMenu.checked[4]=true;
				}else{
					mainMenu.checked[4]=false;
				}
				if (soundOn){
					mainMenu.checked[5]=true;
				}else{
					mainMenu.checked[5]=false;
				}
				if (canSave){
					mainMenu.checked[6]=true;
				}else{
					mainMenu.checked[6]=false;
				}
				// In the half-screen list entry 9 is 半屏模式, always checked while chatOpen; 裁判 is
				// enabled only during a game.
				mainMenu.checked[9]=true;
				if (boardFlag>0){
					mainMenu.checked[10]=true;
				}
				mainMenu.enabledItems[11]=this.active;
			}else{
				if (canUndo){
					mainMenu.checked[7]=true;
				}else{
					mainMenu.checked[7]=false;
				}
				if (soundOn){
					mainMenu.checked[8]=true;
				}else{
					mainMenu.checked[8]=false;
				}
				if (canSave){
					mainMenu.checked[9]=true;
				}else{
					mainMenu.checked[9]=false;
				}
				if (boardFlag>0){
					mainMenu.checked[13]=true;
				}
				mainMenu.enabledItems[14]=this.active;
			}
			// Width is at least 100 pixels and otherwise the widest label plus two lines.
			int maxChineseLen=100;
			int popHeight=5+mainMenu.labels.length*itemHeight;
			Paint paint=paintBelow1;
			for (int c=0 ;c<mainMenu.labels.length;c++) {
				int xt=(int)paint.measureText(mainMenu.labels[c])+lineHeight*2;
				if (maxChineseLen<xt) {
					maxChineseLen=xt;
				}
			}
			int playerId=xxx-maxChineseLen/2;
			// 聊天面板打开时菜单靠屏幕右边
			if (chatOpen){
				playerId=screenWidth-maxChineseLen;
			}
			// Opens down from y when boardTopY is set, else ends at y. When it would go above the
			// top bar it shrinks: y 300, top bar 40 and height 400 give height 259 starting at 41.
			int playerName=boardTopY?y:y-popHeight;
			// 不能高过顶部区域
			if (playerName<TT365.topBarHeight+1){
				popHeight=y-TT365.topBarHeight-1;
				playerName=TT365.topBarHeight+1;
			}
			fitViewport(mainMenu, playerId, playerName, maxChineseLen, popHeight, boardTopY?y:TT365.topBarHeight+1, boardTopY?dividerY:y);
			mainMenu.dragging=true;
		
		}catch(Throwable ex){
			Log.i("KKK","ex1="+ex.toString());
			ex.printStackTrace();
		}
	}

	private void drawLayers(Canvas c){
		// The clip is reset to the whole screen before each part, so a clip left by one component
		// cannot hide the next.
		c.clipRect(0,0, screenWidth, screenHeight, Region.Op.REPLACE);
		leftPanel2.draw(c);
		c.clipRect(0,0, screenWidth, screenHeight, Region.Op.REPLACE);
		rightPanel2.draw(c);
		c.clipRect(0,0, screenWidth, screenHeight, Region.Op.REPLACE);
		inputToolbar.drawContent(c);
		c.clipRect(0,0, screenWidth, screenHeight, Region.Op.REPLACE);
		TT365View.fillLeftRect(c,this.chatDividerRect);
		if(this.dragEdge==3){//drag qipan
			c.clipRect(0,0, screenWidth, screenHeight, Region.Op.REPLACE);
			TT365View.fillLeftRect(c,this.dragPanel);
			if (dragHighlight!=-1) {
				TT365View.drawArrowButton(c,dragDrawX,this.dragDrawY,dragHighlight);
			}
		}
		if (this.leftPanel2!=null && this.leftPanel2.editMenu!=null && this.leftPanel2.editMenu.dragging) {
			this.leftPanel2.editMenu.draw(c);
		}
		if (this.leftPanel2.pasteMenu!=null && this.leftPanel2.pasteMenu.dragging) {
			this.leftPanel2.pasteMenu.draw(c);
		}
		if (this.rightPanel2.editMenu!=null && this.rightPanel2.editMenu.dragging) {
			this.rightPanel2.editMenu.draw(c);
		}
		if (this.rightPanel2.pasteMenu!=null && this.rightPanel2.pasteMenu.dragging) {
			this.rightPanel2.pasteMenu.draw(c);
		}
		
		if(this.styleBar!=null){this.styleBar.drawPanel(c);}
		if(this.fontMenu!=null){this.fontMenu.draw(c);}
		if(this.fontSizeMenu!=null){this.fontSizeMenu.draw(c);}
		if (this.emojiPanel!=null) {
			this.emojiPanel.draw(c);
		}
	}

	/**
	 * Returns the pooled effect at index, appending a new one when the pool is shorter; drawBoard2
	 * passes pendingCount, which draw() resets to 0 each frame.
	 */
	private Piece obtainFrame(int index){
		if (effects==null) {
			effects=new ViewPool();
		}
		Piece frame=null;
		if(index<effects.size){
			frame = ViewPool.get(effects, index);
		}else{
			frame=new Piece(0);
			ViewPool.add(this.effects, frame);
		}
		return frame;
	}

	private void drawBoard(Canvas canvas) {
		// Lines run through cell centres, half a cell in from the board edge; with 50-pixel cells
		// and boardLeft 10 the first vertical line is at x 35.
		int dimension = cellSize;
		int x0 = boardLeft;
		int y0 = boardTop;
		int bWidth = boardWidth;
		int bHeight = boardHeight;
		// Without a board image a plain wood-coloured rectangle one pixel larger on every side is
		// drawn.
		if (boardImage != null) {
			TT365.drawTiled(canvas, boardImage, x0, y0, bWidth, bHeight, null);
		} else {
			sizePaint.setARGB(255, 204, 168, 118);
			canvas.drawRect(x0 - 1, y0 - 1, x0 - 1 + bWidth + 2, y0 - 1 + bHeight + 2, sizePaint);
		}
		sizePaint.setColor(boardLineColor.getArgb());
		// draw vertical lines, broken at the river
		int x = x0 + dimension / 2;
		// The two outer columns run the full height and are drawn twice for thickness; the seven
		// inner ones stop at row 4 and restart at row 5, leaving the river.
		int y = y0 + dimension / 2;
		canvas.drawLine(x, y, x, y + dimension * 9, sizePaint);
		canvas.drawLine(x - 1, y - 1, x - 1, y + 1 + dimension * 9, sizePaint);
		for (int i = 1; i < 8; i++) {
			// x advances inside the call, so each pass draws the next column.
			canvas.drawLine(x += dimension, y, x, y + dimension * 4, sizePaint);
			canvas.drawLine(x, y + dimension * 5, x, y + dimension * 9, sizePaint);
		}
		canvas.drawLine(x += dimension, y, x, y + dimension * 9, sizePaint);
		canvas.drawLine(x + 1, y-1, x + 1,y+1+dimension*9,sizePaint);
		// draw horiz lines
		x = x0 + dimension / 2;
		y = y0 + dimension / 2;
		canvas.drawLine(x - 1, y - 1, x - 1 + dimension * 8 + 2, y - 1, sizePaint);
		for (int i = 0; i < 10; i++) {
			canvas.drawLine(x, y, x + dimension * 8, y, sizePaint);
			y += dimension;
		}
		// The top and bottom lines are also doubled, one pixel outside the grid.
		canvas.drawLine(x - 1, y - dimension + 1, x - 1 + dimension * 8 + 2, y - dimension + 1,sizePaint);
		// draw diag lines
		int left = x0 + dimension / 2 + dimension * 3, top = y0
				+ dimension / 2;
		// Palace diagonals span columns 3 to 5 over rows 0 to 2 and again over rows 7 to 9.
		int right = left + dimension * 2, bottom = top + dimension * 2;
		canvas.drawLine(left, top, right, bottom, sizePaint);
		canvas.drawLine(left + dimension * 2, top, right - dimension * 2, bottom,
				sizePaint);
		canvas.drawLine(left + dimension * 2, top + dimension * 9, right - dimension
				* 2, bottom + dimension * 5, sizePaint);
		canvas.drawLine(left + dimension * 2 - (dimension * 2),
				top + dimension * 9, right - dimension * 2 + (dimension * 2), bottom
						+ dimension * 5, sizePaint);
		// draw position marks of cannons and soldiers
		int s = dimension < 10 ? 5
				: dimension < 16 ? 6 : dimension < 25 ? 7 : dimension < 35 ? 9 : 11;
		// Mark arm length grows with the cell: 50-pixel cells give 12, 22-pixel cells give 8.
		s = s + 1;
		// Four-armed marks at columns 1 and 7, rows 2 and 7.
		for (int i = 1; i < 8; i += 6) {
			for (int j = 2; j < 8; j += 5) {
				x = dimension * i + dimension / 2 + x0;
				y = dimension * j + dimension / 2 + y0;
				canvas.drawLine(x + 3, y + 3, x + s, y + 3, sizePaint);
				canvas.drawLine(x + 3, y + 3, x + 3, y + s, sizePaint);
				canvas.drawLine(x + 3, y - 3, x + s, y - 3, sizePaint);
				canvas.drawLine(x + 3, y - 3, x + 3, y - s, sizePaint);
				canvas.drawLine(x - 3, y - 3, x - 3, y - s, sizePaint);
				canvas.drawLine(x - 3, y - 3, x - s, y - 3, sizePaint);
				canvas.drawLine(x - 3, y + 3, x - s, y + 3, sizePaint);
				canvas.drawLine(x - 3, y + 3, x - 3, y + s, sizePaint);
			}
		}
		// Four-armed marks at columns 2, 4 and 6, rows 3 and 6.
		for (int i = 2; i < 9 - 1; i += 2) {
			for (int j = 3; j < 9 - 2; j += 3) {
				x = dimension * i + dimension / 2 + x0;
				y = dimension * j + dimension / 2 + y0;
				canvas.drawLine(x + 3, y + 3, x + s, y + 3, sizePaint);
				canvas.drawLine(x + 3, y + 3, x + 3, y + s, sizePaint);
				canvas.drawLine(x + 3, y - 3, x + s, y - 3, sizePaint);
				canvas.drawLine(x + 3, y - 3, x + 3, y - s, sizePaint);
				canvas.drawLine(x - 3, y - 3, x - 3, y - s, sizePaint);
				canvas.drawLine(x - 3, y - 3, x - s, y - 3, sizePaint);
				canvas.drawLine(x - 3, y + 3, x - s, y + 3, sizePaint);
				canvas.drawLine(x - 3, y + 3, x - 3, y + s, sizePaint);
			}
		}
		// Column 0 only gets the arms pointing into the board, and column 8 (below) only the left
		// ones.
		for (int j = 3; j < 7; j += 3) {
			for (int i = 0; i < 1; i += 6) {
				x = dimension * i + dimension / 2 + x0;
				y = dimension * j + dimension / 2 + y0;
				canvas.drawLine(x + 3, y + 3, x + s, y + 3, sizePaint);
				canvas.drawLine(x + 3, y + 3, x + 3, y + s, sizePaint);
				canvas.drawLine(x + 3, y - 3, x + s, y - 3, sizePaint);
				canvas.drawLine(x + 3, y - 3, x + 3, y - s, sizePaint);
			}
		}
		for (int j = 3; j < 7; j += 3) {
			for (int i = 8; i < 9; i += 6) {
				x = dimension * i + dimension / 2 + x0;
				y = dimension * j + dimension / 2 + y0;
				canvas.drawLine(x - 3, y - 3, x - 3, y - s, sizePaint);
				canvas.drawLine(x - 3, y - 3, x - s, y - 3, sizePaint);
				canvas.drawLine(x - 3, y + 3, x - s, y + 3, sizePaint);
				canvas.drawLine(x - 3, y + 3, x - 3, y + s, sizePaint);
			}
		}
		// draw pieces; the piece image holds 7 kinds per row, two rows
		Position position = board2;
		// A code c from 1 to 14 draws sheet cell c - 1. Cells 0 to 6 come from the sheet's lower
		// row and 7 to 13 from the upper row, and the sheet is scaled to 7 × 2 cells so one cell
		// fills one board square.
		byte direction = myDirection;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 9; j++) {
				if (position.getCell(j, i) != 0) {
					int frameX;
					int frameY;
					// Direction 0 draws the board rotated half a turn.
					if (direction != 0) {
						frameX = dimension * j + x0;
						frameY = dimension * i + y0;
					} else {
						frameX = (8 - j) * dimension + x0;
						frameY = (9 - i) * dimension + y0;
					}
					int pc = position.getCell(j, i);
					if (pc > 0) {
						if (pc > 7) {
							pc -= 8;
							pc += 7;
						}
						int index = pc - 1;
						if (index >= 0 && index < 14) {
							canvas.clipRect(frameX + 0, frameY + 0, frameX + 0 + dimension, frameY + 0 + dimension, Region.Op.INTERSECT);
							int offsetY = dimension;
							int offsetX = dimension * index;
							if (index >= 7) {
								offsetY = 0;
								offsetX = dimension * (index - 7);
							}
							// The sheet is placed so that the wanted cell lands in the clipped
							// square: index 2 at (100, 200) with 50-pixel cells gives bounds (0,
							// 150, 350, 250).
							piecesImage.drawable.setBounds(frameX - offsetX + 0, frameY - offsetY + 0, frameX - offsetX + dimension * 7 + 0, frameY - offsetY + dimension * 2 + 0);
							piecesImage.drawable.draw(canvas);
							// A REPLACE with the full screen undoes the cell clip, so the next piece
							// is not clipped to this cell.
							canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
						}
					}
				}
			}
		}
		// Intermediate move frame: the piece is drawn at the midpoint of its from and to cells, so
		// from (2, 3) to (4, 5) with 50-pixel cells lands at cell (3, 4).
		if (hasLastMove) {
			try {
				int frameX;
				int frameY;
				if (direction != 0) {
					frameX = (captureCount + lastColDelta) * dimension / 2 + x0;
					frameY = (checkCount + branchIndex) * dimension / 2 + y0;
				} else {
					frameX = dimension * 8 - (captureCount + lastColDelta) * dimension / 2 + x0;
					frameY = dimension * 9 - (checkCount + branchIndex) * dimension / 2 + y0;
				}
				if (lastMovePiece > 0) {
					int index = (lastMovePiece > 7 ? lastMovePiece - 8 + 7 : lastMovePiece) - 1;
					if (index >= 0 && index < 14) {
						canvas.clipRect(frameX + 0, frameY + 0, frameX + 0 + dimension, frameY + 0 + dimension, Region.Op.INTERSECT);
						int offsetY = dimension;
						int offsetX = dimension * index;
						if (index >= 7) {
							offsetY = 0;
							offsetX = dimension * (index - 7);
						}
						piecesImage.drawable.setBounds(frameX - offsetX + 0, frameY - offsetY + 0, frameX - offsetX + dimension * 7 + 0, frameY - offsetY + dimension * 2 + 0);
						piecesImage.drawable.draw(canvas);
						canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
					}
				}
			} catch (Throwable ex1) {
				ex1.printStackTrace();
			}
		}
		// Green brackets mark the held piece and the destination of the last move; blue brackets
		// mark the origin of the last move and the tap cursor.
		if (paused || heldPiece == 0) {
		} else {
			drawCorners(canvas, dragX, dragY, 0, 64, 0);
		}
		if (dragEndX == -1 || dragEndY == -1) {
		} else {
			drawCorners(canvas, dragEndX, dragEndY, 0, 64, 0);
		}
		if (dragStartX == -1 || dragStartY == -1) {
		} else {
			drawCorners(canvas, dragStartX, dragStartY, 0, 0, 128);
		}
		if (paused || cursorCol == -1) {
		} else {
			// The cursor is already in screen cells, so no rotation is applied here.
			cursorX = boardLeft + cursorCol * cellSize;
			cursorY = boardTop + cursorRow * cellSize;
			drawCorners(canvas, cursorX, cursorY, 0, 0, 128);
			maxRow = cursorCol;
			minRow = cursorRow;
		}
		sizePaint.setColor(this.textColor3.getArgb());
		// While forfeited is set a single mark is drawn near the top right in the score colour.
		if (this.forfeited) {
			canvas.drawText("断", boardRect.left+boardRect.width-lineHeight -2, 15,sizePaint);
		}
		// The start button is centred in the board area, three lines wide and one and a half high.
		if (this.startButton != null && this.startButton.visible) {
			int width=lineHeight + lineHeight*2;
			int h=lineHeight+lineHeight/2 ;
			int px=this.boardRect.left+(boardRect.width-width)/2;
			int py=this.boardRect.top+(boardRect.height-h)/2;
			
			startButton.setBounds(px, py, width, h);
			this.startButton.draw(canvas);
		}
	}
	

	private void drawTimer(int player) {
		// Repaints one clock without a full frame; it needs the surface ready, the board uncovered
		// and the view idle.
		if (TT365.surfaceView!=null && TT365.mainView.frameCounter >= TT365.mainView.minFrames && isIdle() && isPlaying()) {
			Canvas canvas = null;
			try {
				if (!active && !analysing || ChatLayout.sizeLevel < 3||mainMenu.dragging)
					return;
				Frame rect = this.redPaintSet;
				// This side's clock lives in blackPaintSet and the opponent's in redPaintSet.
				if (player == this.myDirection) {
					rect = this.blackPaintSet;
				}
				// With the bottom chat shown, a clock under it is skipped so the chat is not
				// overdrawn.
				if (viewState==1 && Frame.intersects(rect,bottomRect)) {
					return;
				}
				try {
					canvas = TT365.mainView.holder.lockCanvas(new Rect(rect.left, rect.top,
							rect.left + rect.width, rect.top + rect.height));
				} catch (Throwable ex) {
					ex.printStackTrace();
					return;
				}
				if (canvas == null) {
					return;
				}
				// once locked, the canvas is always posted back
				try {
					boolean visible = (active || analysing) && ChatLayout.sizeLevel >= 3 && !mainMenu.dragging;
					Frame rect2 = this.redPaintSet;
					if (player == this.myDirection) {
						rect2 = this.blackPaintSet;
					}
					// Remaining time is the period length minus the time used: 180000 and 65000 ms
					// show 115000 ms.
					if (visible && player >= 0 && player <= this.timeLeft.length - 1) {
						String timeText =TimeFormat.formatDuration(this.timeLeft[player]-this.elapsedMs[player] );
						int left2 = rect2.left;
						int width = rect2.width;
						// in this view mode the time is kept to the right of the board
						if (this.viewMode ==2 && rect2.left < this.boardLeft+boardWidth) {
							left2=this.boardLeft+boardWidth;
							width = 	this.boardRect.left+this.boardRect.width-left2;
						}
						// The rectangle is refilled with the same tiled background and brightness
						// filter, which erases the old text before the new time is drawn.
						if(this.background!=null && this.background.bitmap!=null){
							ColorMatrixColorFilter cf = null;
							if (this.boardOffsetX != 0&&boardOffsetY!=0) {
								ColorMatrix cm = new ColorMatrix();	
								// Mode 1 brightens and other modes darken by the percentage: 30
								// gives 1.3 or 0.7.
								float scale=this.boardOffsetX==1 ?1.0f+ (float)this.boardOffsetY /100f :1.0f-  (float)this.boardOffsetY /100f;
								float[] array = new float[] { 
										 scale,0,0,0,0, 
										 0,scale,0,0,0,
										 0,0,scale,0,0,
										 0,0,0,1,0  
										};
								cm.set(array);
								cf = new ColorMatrixColorFilter(cm); 
							}
							TT365.drawTiledClipped(canvas, this.background, this.boardRect.left, this.boardRect.top,
									left2, rect2.top,width, rect2.height, cf);
						}else{
							paintBelow1.setARGB(255, 0, 64, 0);
							canvas.drawRect(left2, rect2.top, left2+width,rect2.top+ rect2.height, paintBelow1);
						}
						Paint paint=ChatLayout.paints[this.clockSize];
						paint.setColor(this.textColor1.getArgb());
						if (this.viewMode ==2 )
						canvas.clipRect(this.boardLeft+boardWidth, rect2.top, this.boardRect.left+this.boardRect.width, this.boardRect.top+this.boardRect.height, Region.Op.INTERSECT);
						canvas.drawText(timeText, rect2.left, rect2.top+ChatLayout.ascents[this.clockSize], paint);
						if (this.viewMode ==2 )
						canvas.clipRect(0,0, screenWidth, screenHeight, Region.Op.REPLACE);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				return;
			}
			try {
				TT365.mainView.holder.unlockCanvasAndPost(canvas);
			} catch (Throwable ex) {
			}
		}
	}

	byte headLevel;

	int beforeS = -1;

	boolean reversed = true;

	/**
	 * drawBoard2 lowers this when the side column is short and never raises it again.
	 */
	public int iconSize = 60;

	/**
	 * Same Frame object as boardRect after layoutViews.
	 */
	public Frame squareRect = new Frame();
	/**
	 * Avatar placement used by drawBoard2: 3 puts icons left of the board, 1 puts them inline in
	 * the top and bottom panels.
	 */
	public byte iconMode = 0;
	/**
	 * Count of animated avatars registered in the current frame; draw() starts the animation timer
	 * when it is above zero.
	 */
	public int pendingCount;

	// Draws the board background and the two player panels: icons, clocks, move counts, scores and names.
	private void drawBoard2(Canvas canvas) {

		// A first frame or a background change reloads the bitmap before anything is drawn.
		if (background == null || dirty) {
			loadBackground();
			if (background != null) {
				TT365.mainView.stage = 0;
			}
		}

		// Without a bitmap a dark green fill covers either the whole screen or just the board
		// area.
		if (background == null || background.bitmap == null) {
			sizePaint.setARGB(255, 0, 64, 0);
			if (fullScreen) {
				canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
				canvas.drawRect(0, TT365.topOffset, screenWidth, screenHeight, sizePaint);
			} else {
				canvas.drawRect(squareRect.left, squareRect.top, squareRect.left + squareRect.width, squareRect.top
						+ squareRect.height, sizePaint);
			}
		} else {
			ColorMatrixColorFilter filter = null;
			// brightens (mode 1) or darkens the background by the given percentage
			if (boardOffsetX != 0 && boardOffsetY != 0) {
				// Example: a percentage of 20 scales every colour channel by 1.2 (brighten) or 0.8
				// (darken).
				ColorMatrix matrix = new ColorMatrix();
				float v = 1.0f;
				if (boardOffsetX == 1) {
					v += (float) boardOffsetY / 100.0f;
				} else {
					v -= (float) boardOffsetY / 100.0f;
				}
				matrix.set(new float[] { v, 0, 0, 0, 0, 0, v, 0, 0, 0, 0, 0, v, 0, 0, 0, 0, 0, 1, 0 });
				filter = new ColorMatrixColorFilter(matrix);
			}
			if (fullScreen) {
				TT365.drawTiled(canvas, background, 0, TT365.topOffset, screenWidth, screenHeight - TT365.topOffset, filter);
			} else {
				TT365.drawTiled(canvas, background, squareRect.left, squareRect.top, squareRect.width, squareRect.height,
						filter);
			}
		}

		drawBoard(canvas);

		// REPLACE widens whatever clip drawBoard left, so the panels outside the board can be drawn.
		canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);

		// Player panels appear only from size level 3 and when layoutBoard chose a view mode.
		if (sizeLevel >= 3 && viewMode > 0) {

			if (iconMode == 3) {

				// The opponent's panel sits at the top and this side's at the bottom, matching the
				// board's orientation.
				byte s = (byte) ((myDirection + 1) % 2);

				int left = squareRect.left + (boardLeft - squareRect.left - iconSize) / 2;

				int top = boardTop;

				BitmapHolder avatar = null;
				if (!FrameCursor.isEmpty(avatarImages[s])) {
					avatar = avatarImages[s].currentFrame();
					// Animated avatars register a pooled effect with their bounds and clip; the
					// timer started in draw() advances them.
					if (animLevel > 0 && FrameCursor.isValid(avatarImages[s])) {
						Piece effect = obtainFrame(pendingCount);
						pendingCount++;
						effect.clip = squareRect;
						effect.cursor = avatarImages[s];
						effect.setBounds(left, top, left + iconSize, top + iconSize);
						effect.active = true;
					}
				}
				// Without a loaded avatar the default icon is drawn.
				if (avatar == null || avatar.drawable == null) {
					avatar = TT365.getDicon150();
				}
				if (avatar != null && avatar.drawable != null) {
					avatar.drawable.setBounds(left, top, left + iconSize, top + iconSize);
					avatar.drawable.draw(canvas);
				}
				// buttons[s] is the tap target setSize checks for opening the player's context
				// menu.
				buttons[s].left = left;
				buttons[s].top = top;
				buttons[s].width = iconSize;
				buttons[s].height = iconSize;


				if (hitIndex == s) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(255, 255, 0, 0);
					canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
							buttons[s].top + iconSize + 2, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);

				}


				// The score font is the largest whose "比分：10" fits left of the board, capped by
				// screen size.
				int mySize = fitTextIndex("比分：10", boardLeft - squareRect.left - 10, 1);

				// the largest font index allowed for this screen size
				int maxIndex;
				if (screenWidth < 1024 && screenHeight < 1024) {
					if (screenWidth < 800 && screenHeight < 800) {
						if (screenWidth < 600 && screenHeight < 600) {
							maxIndex = indexBelow1;
						} else {
							maxIndex = indexBelow2;
						}
					} else {
						maxIndex = indexBelow3;
					}
				} else {
					maxIndex = indexBelow4;
				}
				if (mySize >= maxIndex) {
					mySize = maxIndex;
				}

				Paint paint = paints[mySize];

				paint.setColor(textColor3.getArgb());

				String str = "比分：" + this.scores[s];
				int wi = ((int) paint.measureText(str) + 1);

				int myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;

				// When "比分：N" does not fit the margin, only the number is shown.
				if (wi + myLeft > boardLeft - 2) {
					str = "" + scores[s];
					wi = ((int) paint.measureText(str) + 1);

					myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;
				}

				canvas.drawText(str, myLeft, top + iconSize + 5 + ascents[mySize], paint);


				s = myDirection;


				left = squareRect.left + (boardLeft - squareRect.left - iconSize) / 2;
				top = boardTop + boardHeight - iconSize;

				avatar = null;
				if (!FrameCursor.isEmpty(avatarImages[s])) {
					avatar = avatarImages[s].currentFrame();
					if (animLevel > 0 && FrameCursor.isValid(avatarImages[s])) {
						Piece effect = obtainFrame(pendingCount);
						pendingCount++;
						effect.clip = squareRect;
						effect.cursor = avatarImages[s];
						effect.setBounds(left, top, left + iconSize, top + iconSize);
						effect.active = true;
					}
				}
				if (avatar == null || avatar.drawable == null) {
					avatar = TT365.getDicon150();
				}
				if (avatar != null && avatar.drawable != null) {
					avatar.drawable.setBounds(left, top, left + iconSize, top + iconSize);
					avatar.drawable.draw(canvas);
				}
				buttons[s].left = left;
				buttons[s].top = top;
				buttons[s].width = iconSize;
				buttons[s].height = iconSize;

				if (hitIndex == s) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(255, 255, 0, 0);
					canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
							buttons[s].top + iconSize + 2, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);

				}
				
				paint.setColor(textColor3.getArgb());

				str = "比分：" + this.scores[s];
				wi = ((int) paint.measureText(str) + 1);

				myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;

				if (wi + myLeft > boardLeft - 2) {
					str = "" + scores[s];
					wi = ((int) paint.measureText(str) + 1);

					myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;
				}
				canvas.drawText(str, myLeft, top - 4 - lineHeights[mySize] + ascents[mySize], paint);

				paint.setColor(textColor2.getArgb());

				// The round counter is centred vertically in the area left of the board.
				str = "回合：" + this.lastTime;
				wi = 1 + (int) paint.measureText(str);
				myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;

				if (wi + myLeft > boardLeft - 2) {
					str = "" + this.lastTime;
					wi = 1 + (int) paint.measureText(str);
					myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;
				}
				canvas.drawText(str, myLeft, squareRect.top + (squareRect.height - lineHeights[mySize]) / 2
						+ ascents[mySize], paint);

			}

			if (viewMode == 1) {

				boolean small = false;

				int ah = boardTop - squareRect.top;

				// With room for two label lines plus 10 the name moves to a second line: a
				// 20-pixel line needs a 50-pixel margin.
				if (ah >= 2 * lineHeights[labelSize] + 10) {
					small = true;
				}

				int mySize = labelSize;

				Paint paint = paints[mySize];

				int siz2 = lineHeights[mySize];
				// Arrow size is the label height but at most the margin less 10, and at least 9
				// unless the margin itself is smaller: a 25-pixel margin gives 15, with a 10-pixel
				// base.
				if (siz2 > ah - 10)
					siz2 = ah - 10;

				if (siz2 < 9) {
					if (ah < 9)
						siz2 = ah;
					else
						siz2 = 9;
				}
				int exi = siz2 * 2 / 3;

				if (active || analysing) {
					byte s = (byte) ((myDirection + 1) % 2);

					// A right-pointing arrow marks whichever side is to move.
					if (turnSide == s) {
						int myY = (boardTop + squareRect.top) / 2;

						int startX = boardLeft;
						if (startX < squareRect.left + 2)
							startX = squareRect.left + 2;

						drawArrow(canvas, startX, myY, exi, siz2, textColor2, 2);
					}

					s = myDirection;

					if (turnSide == s) {
						int myY = (squareRect.top + squareRect.height + boardTop + boardHeight) / 2;

						int startX = boardLeft;
						if (startX < squareRect.left + 2)
							startX = squareRect.left + 2;

						drawArrow(canvas, startX, myY, exi, siz2, textColor2, 2);
					}
				}

				byte s = (byte) ((myDirection + 1) % 2);

				int startX = boardLeft + siz2;

				if (iconMode == 1) {

					int top = squareRect.top + (boardTop - squareRect.top - iconSize) / 2;
					BitmapHolder avatar = null;
					if (!FrameCursor.isEmpty(avatarImages[s])) {
						avatar = avatarImages[s].currentFrame();
						if (animLevel > 0 && FrameCursor.isValid(avatarImages[s])) {
							Piece effect = obtainFrame(pendingCount);
							pendingCount++;
							effect.clip = squareRect;
							effect.cursor = avatarImages[s];
							effect.setBounds(startX, top, startX + iconSize, top + iconSize);
							effect.active = true;
						}
					}
					if (avatar == null || avatar.drawable == null) {
						avatar = TT365.getDicon150();
					}
					if (avatar != null && avatar.drawable != null) {
						avatar.drawable.setBounds(startX, top, startX + iconSize, top + iconSize);
						avatar.drawable.draw(canvas);
					}
					buttons[s].left = startX;
					buttons[s].top = top;
					buttons[s].width = iconSize;
					buttons[s].height = iconSize;


					if (hitIndex == s) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
								buttons[s].top + iconSize + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);

					}

					startX += iconSize + lineHeights[mySize] / 2;
				}

				// Stores the opponent clock's rectangle for drawTimer as it is drawn.
				Paint clockPaint = paints[clockSize];
				int myTop = squareRect.top + (boardTop - squareRect.top - lineHeights[clockSize]) / 2;

				String str;

				clockPaint.setColor(textColor1.getArgb());

				str = TimeFormat.formatDuration(timeLeft[s] - elapsedMs[s]);

				redPaintSet.left = startX;
				redPaintSet.width = 1 + (int) clockPaint.measureText(str);
				redPaintSet.top = myTop;
				redPaintSet.height = lineHeights[clockSize];

				canvas.drawText(str, startX, redPaintSet.top + ascents[clockSize], clockPaint);

				startX += redPaintSet.width + lineHeights[clockSize] / 2;

				clockPaint.setColor(textColor2.getArgb());

				// Moves left in the current period, never below 0: 10 allowed and 3 made shows 7.
				int count = counts[s] - baseCounts[s];
				if (count < 0)
					count = 0;
				str = "" + count;

				canvas.drawText(str, startX, redPaintSet.top + ascents[clockSize], clockPaint);

				startX += ((int) clockPaint.measureText(str) + lineHeights[mySize]);

				// The name line is centred in the margin, or when there is room for two lines the
				// pair is centred and the name goes on the second.
				int oneLine = squareRect.top
						+ (boardTop - squareRect.top - lineHeights[mySize]) / 2;

				// with room for two lines the name goes on the second line
				if (small) {
					oneLine = squareRect.top
							+ (boardTop - squareRect.top - 2 * lineHeights[mySize]) / 2;
					startX += lineHeights[mySize];
				}

				int nameX = startX;

				if (iconMode == 1) {

					paint.setColor(textColor3.getArgb());

					canvas.drawText("比分：" + this.scores[s], startX, oneLine + ascents[mySize], paint);

					nameX = (int) paint.measureText("比分：" + this.scores[s]) + lineHeights[mySize] + startX;

				}

				int wi = squareRect.left + squareRect.width;

				// The round number is placed at the board's right edge but pulled in to stay 2
				// pixels inside the area.
				if (iconMode == 1) {

					wi = nameX + ((int) paint.measureText(players[s].title) + lineHeights[mySize]);

					str = "" + (int) lastTime;
					int exLeft = wi + (1 + (int) paint.measureText(str));

					if (exLeft < boardLeft + boardWidth) {
						wi += (boardLeft + boardWidth - exLeft);
					}

					if (wi + 1 + (int) paint.measureText(str) > squareRect.left + squareRect.width - 2) {
						wi = (squareRect.left + squareRect.width - 2 - (1 + (int) paint.measureText(str)));
					}
					paint.setColor(textColor2.getArgb());
					canvas.drawText(str, wi, redPaintSet.top + ascents[mySize], paint);
					wi -= 5;
				}

				// This limits the name to the space left of the round number. The REPLACE clip after
				// the name restores the full screen.
				canvas.clipRect(squareRect.left, squareRect.top, wi, squareRect.top + squareRect.height, Region.Op.INTERSECT);

				// For example a long name loses one character at a time until it plus ".." fits
				// before the round number; if nothing fits only ".." is drawn.
				str = players[s].title;

				// shorten the name with ".." until it fits
				if (str.length() > 0 && paint.measureText(str) > wi - nameX) {
					while (str.length() > 0
							&& (paint.measureText(str + "..") > (wi - nameX))) {
						int len = str.length();
						if (len <= 1) {
							str = "";
							break;
						}
						str = str.substring(0, len - 1);

					}

					str += "..";
				}

				paint.setColor(textColor4.getArgb());

				if (!small) {
					canvas.drawText(str, nameX, oneLine + ascents[mySize], paint);
				} else {
					canvas.drawText(str, startX, oneLine + lineHeights[mySize] + ascents[mySize], paint);
				}

				canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);

				// This side's panel below the board follows the same steps, storing its clock in
				// blackPaintSet; the name here is drawn without shortening.
				s = myDirection;

				startX = boardLeft + siz2;

				if (iconMode == 1) {

					int top = (squareRect.top + squareRect.height + boardTop + boardHeight - iconSize) / 2;
					BitmapHolder avatar = null;
					if (!FrameCursor.isEmpty(avatarImages[s])) {
						avatar = avatarImages[s].currentFrame();
						if (animLevel > 0 && FrameCursor.isValid(avatarImages[s])) {
							Piece effect = obtainFrame(pendingCount);
							pendingCount++;
							effect.clip = squareRect;
							effect.cursor = avatarImages[s];
							effect.setBounds(startX, top, startX + iconSize, top + iconSize);
							effect.active = true;
						}
					}
					if (avatar == null || avatar.drawable == null) {
						avatar = TT365.getDicon150();
					}
					if (avatar != null && avatar.drawable != null) {
						avatar.drawable.setBounds(startX, top, startX + iconSize, top + iconSize);
						avatar.drawable.draw(canvas);
					}
					buttons[s].left = startX;
					buttons[s].top = top;
					buttons[s].width = iconSize;
					buttons[s].height = iconSize;
					
					if (hitIndex == s) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
								buttons[s].top + iconSize + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);

					}


					startX += iconSize + lineHeights[mySize] / 2;
				}

				myTop = (squareRect.top + squareRect.height + boardTop + boardHeight - lineHeights[clockSize]) / 2;

				clockPaint.setColor(textColor1.getArgb());

				str = TimeFormat.formatDuration(timeLeft[s] - elapsedMs[s]);

				blackPaintSet.left = startX;
				blackPaintSet.width = 1 + (int) clockPaint.measureText(str);
				blackPaintSet.top = myTop;
				blackPaintSet.height = lineHeights[clockSize];

				canvas.drawText(str, startX, blackPaintSet.top + ascents[clockSize], clockPaint);

				startX += (blackPaintSet.width + lineHeights[clockSize] / 2);

				clockPaint.setColor(textColor2.getArgb());

				count = counts[s] - baseCounts[s];
				if (count < 0)
					count = 0;
				str = "" + count;

				canvas.drawText(str, startX, blackPaintSet.top + ascents[clockSize], clockPaint);

				startX += ((int) paint.measureText(str) + lineHeights[mySize]);

				oneLine = (squareRect.top + squareRect.height + boardTop + boardHeight - lineHeights[mySize]) / 2;

				if (small) {
					oneLine = (squareRect.top + squareRect.height + boardTop + boardHeight - 2 * lineHeights[mySize]) / 2;
					startX += lineHeights[mySize];
				}

				nameX = startX;

				if (iconMode == 1) {

					paint.setColor(textColor3.getArgb());

					canvas.drawText("比分：" + this.scores[s], startX, oneLine + ascents[mySize], paint);

					nameX = (int) paint.measureText("比分：" + this.scores[s]) + lineHeights[mySize] + startX;

				}

				paint.setColor(textColor4.getArgb());

				str = players[s].title;

				if (!small) {
					canvas.drawText(str, nameX, oneLine + ascents[mySize], paint);
				} else {
					canvas.drawText(str, startX, oneLine + lineHeights[mySize] + ascents[mySize], paint);
				}
			} else if (viewMode == 2) {

				// Everything in the side column is clipped to the area right of the board.
				canvas.clipRect(boardLeft + boardWidth, squareRect.top, squareRect.left + squareRect.width, squareRect.top
						+ squareRect.height, Region.Op.INTERSECT);

				int siz = squareRect.left + squareRect.width - boardLeft - boardWidth;

				Paint paint = paints[labelSize];
				// the side panel draws its clocks in the label font
				clockSize = labelSize;

				// The side column draws clocks in the label font, so drawTimer later uses the same
				// size.
				int mySize = clockSize;

				int siz2 = lineHeights[mySize]-2;
				if (siz2 > siz - 10)
					siz2 = siz - 10;

				if (siz2 < 9) {
					if (siz < 9)
						siz2 = siz;
					else
						siz2 = 9;
				}

				// The arrow is never smaller than 5 pixels, even in a very narrow column.
				if (siz2 < 5)
					siz2 = 5;

				int exi = siz2 * 2 / 3;

				if (active || analysing) {
					byte s = (byte) ((myDirection + 1) % 2);

					// A down arrow at the top marks the opponent's turn and an up arrow at the
					// bottom marks this side's.
					if (turnSide == s) {
						int myY = boardTop;
						if (myY < squareRect.top + 2)
							myY = squareRect.top + 2;
						int startX = (squareRect.left + squareRect.width + boardLeft + boardWidth) / 2;

						drawArrow(canvas, startX, myY, siz2, exi, textColor2, 1);
					}

					s = myDirection;

					if (turnSide == s) {
						int myY = (boardTop + boardHeight);
						if (myY > squareRect.top + squareRect.height - 3)
							myY = squareRect.top + squareRect.height - 3;

						myY -= exi;

						int startX = (squareRect.left + squareRect.width + boardLeft + boardWidth) / 2;

						drawArrow(canvas, startX, myY, siz2, exi, textColor2, 4);
					}
				}

				byte s = (byte) ((myDirection + 1) % 2);

				int top = boardTop + siz2;

				// height taken by the text lines of both players, used to limit the icon size
				int all = siz2 * 2 + lineHeights[mySize] / 4 * 2 + (redPaintSet.height + lineHeights[mySize] / 4) * 2
						+ (lineHeights[mySize] + lineHeights[mySize] / 4) * 2 + (lineHeights[mySize] + lineHeights[mySize] / 4) * 2
						+ (lineHeights[mySize] + lineHeights[mySize] / 4) * 2 + lineHeights[mySize];

				// Icons get half of what the text leaves: a 500-pixel board with 300 pixels of
				// text allows 100, and 420 pixels of text would shrink a 60-pixel icon to 40.
				int freeY = (boardHeight - all) / 2;
				if (iconSize > freeY)
					iconSize = freeY;

				int startX;

				// Icons narrower than 16 pixels are not drawn at all.
				if (iconSize > 15) {

					startX = (squareRect.left + squareRect.width + boardLeft + boardWidth - iconSize) / 2;
					BitmapHolder avatar = null;
					if (!FrameCursor.isEmpty(avatarImages[s])) {
						avatar = avatarImages[s].currentFrame();
						if (animLevel > 0 && FrameCursor.isValid(avatarImages[s])) {
							Piece effect = obtainFrame(pendingCount);
							pendingCount++;
							effect.clip = squareRect;
							effect.cursor = avatarImages[s];
							effect.setBounds(startX, top, startX + iconSize, top + iconSize);
							effect.active = true;
						}
					}
					if (avatar == null || avatar.drawable == null) {
						avatar = TT365.getDicon150();
					}
					if (avatar != null && avatar.drawable != null) {
						avatar.drawable.setBounds(startX, top, startX + iconSize, top + iconSize);
						avatar.drawable.draw(canvas);
					}
					buttons[s].left = startX;
					buttons[s].top = top;
					buttons[s].width = iconSize;
					buttons[s].height = iconSize;
					
					

					if (hitIndex == s) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
								buttons[s].top + iconSize + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);

					}


					top += iconSize + lineHeights[mySize] / 4;
				}

				paint.setColor(textColor1.getArgb());

				String str = TimeFormat.formatDuration(timeLeft[s] - elapsedMs[s]);
				redPaintSet.width = (int) paint.measureText(str) + 1;

				// The clock is centred in the column but pulled in to end 3 pixels before the
				// edge.
				int wi = (boardLeft + boardWidth) + (siz - redPaintSet.width) / 2;

				if (wi + redPaintSet.width > squareRect.left + squareRect.width - 3)
					wi = squareRect.left + squareRect.width - 3 - redPaintSet.width;

				redPaintSet.left = wi;
				redPaintSet.top = top;
				redPaintSet.height = lineHeights[mySize];

				canvas.drawText(str, wi, redPaintSet.top + ascents[mySize], paint);

				top += (redPaintSet.height + lineHeights[mySize] / 4);

				paint.setColor(textColor2.getArgb());

				int count = counts[s] - baseCounts[s];
				if (count < 0)
					count = 0;
				str = "" + count;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;
				canvas.drawText(str, wi, top + ascents[mySize], paint);

				top += (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(textColor3.getArgb());

				str = String.valueOf(this.scores[s]) + ": 比分";

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;
				canvas.drawText(str, wi, top + ascents[mySize], paint);

				top += (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(textColor4.getArgb());

				str = players[s].title;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;

				canvas.drawText(str, wi, top + ascents[mySize], paint);

				str = "" + (int) this.lastTime;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;

				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;

				// The round counter sits at the vertical middle of the column, between the two
				// players.
				top = squareRect.top + (squareRect.height - lineHeights[mySize]) / 2;

				paint.setColor(textColor2.getArgb());

				canvas.drawText(str, wi, top + ascents[mySize], paint);

				// This side's block is built upward from the bottom of the board, each line moving
				// top up.
				s = myDirection;

				if (iconSize < 16) {
					top = boardTop + boardHeight - siz2;
				} else {

					startX = (squareRect.left + squareRect.width + boardLeft + boardWidth - iconSize) / 2;
					top = boardTop + boardHeight - siz2 - iconSize;

					BitmapHolder avatar = null;
					if (!FrameCursor.isEmpty(avatarImages[s])) {
						avatar = avatarImages[s].currentFrame();
						if (animLevel > 0 && FrameCursor.isValid(avatarImages[s])) {
							Piece effect = obtainFrame(pendingCount);
							pendingCount++;
							effect.clip = squareRect;
							effect.cursor = avatarImages[s];
							effect.setBounds(startX, top, startX + iconSize, top + iconSize);
							effect.active = true;
						}
					}
					if (avatar == null || avatar.drawable == null) {
						avatar = TT365.getDicon150();
					}
					if (avatar != null && avatar.drawable != null) {
						avatar.drawable.setBounds(startX, top, startX + iconSize, top + iconSize);
						avatar.drawable.draw(canvas);
					}
					buttons[s].left = startX;
					buttons[s].top = top;
					buttons[s].width = iconSize;
					buttons[s].height = iconSize;

					if (hitIndex == s) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
								buttons[s].top + iconSize + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);

					}

					top -= lineHeights[mySize] / 4;

				}

				paint.setColor(textColor1.getArgb());

				str = TimeFormat.formatDuration(timeLeft[s] - elapsedMs[s]);
				blackPaintSet.width = (int) paint.measureText(str) + 1;

				wi = (boardLeft + boardWidth) + (siz - redPaintSet.width) / 2;

				if (wi + blackPaintSet.width > squareRect.left + squareRect.width - 3)
					wi = (squareRect.left + squareRect.width - 3 - blackPaintSet.width);

				blackPaintSet.left = wi;
				blackPaintSet.height = lineHeights[mySize];
				blackPaintSet.top = top -= redPaintSet.height;

				canvas.drawText(str, wi, blackPaintSet.top + ascents[mySize], paint);

				top -= (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(textColor2.getArgb());
				count = counts[s] - baseCounts[s];
				if (count < 0)
					count = 0;
				str = "" + count;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;

				canvas.drawText(str, wi, top + ascents[mySize], paint);

				top -= (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(textColor3.getArgb());

				str = String.valueOf(this.scores[s]) + ": 比分";

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;
				canvas.drawText(str, wi, top + ascents[mySize], paint);

				top -= (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(textColor4.getArgb());

				str = players[s].title;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;

				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;

				canvas.drawText(str, wi, top + ascents[mySize], paint);

				canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);

			}

		}
	}

	public int status;
	byte phase;
	public byte currentSide = 1;
	byte stage = 0;
	int selectedIndex = -1;
	boolean pending = false;
	short[] playerIds = new short[2];
	long gameTimestamp = 0L;
	/**
	 * Record being written: saveGameRecord fills it and saveRecordFile writes it and then sets it
	 * back to null.
	 */
	public GameRecord saveData = null;
	public ContactListView spectatorList;
	public AlertDialog alertDialog;
	/**
	 * Number of moves in a loaded replay; moveCursor is the index of the next move to play.
	 */
	public int leftCount;
	public int moveCursor;

	private void saveGameRecord(int resultB) throws IOException {
		// Builds saveData in memory; nothing is written until saveRecordFile. The result argument
		// follows onGameOver's side values.
		File dirCC = new File(TT365.storageDir, "cchess");
		if (!dirCC.exists()) {
			dirCC.mkdir();
		}
		File dirXQF = new File(dirCC, "qipus");
		if (!dirXQF.exists()) {
			dirXQF.mkdir();
		}
		
		String dateString = TimeFormat.formatDate(gameTimestamp);
		
		saveData = new GameRecord();
		
		
		String saveName = dateString + players[playerSide].title + "-";
		
		// The name is date, own name, "-", opponent name and the last six digits of the timestamp:
		// 987654321 gives 654321.
		saveName += players[1 - playerSide].title +"("+gameTimestamp%1000000+")";
		
		saveData.cacheFile = new File(dirXQF, saveName + ".xq");
		saveData.file = new File(dirXQF, saveName + ".xqf");
		
		// Three attempts: the full name, then with '?' replaced by 'x', then date and number only;
		// a third failure throws IOException to the caller.
		if (!saveData.file.exists()) {
			Throwable thr = null;
			try {
				saveData.file.createNewFile();
				saveData.cacheFile.createNewFile();
			} catch (final Throwable thr2) {
				thr = thr2;
			}
			if (thr != null) {
				String saveName2 = saveName.replace('?', 'x');

				Throwable thr22 = null;
				try {
					saveData.cacheFile = new File(dirXQF, saveName2 + ".xq");
					saveData.file = new File(dirXQF, saveName2 + ".xqf");
					saveData.file.createNewFile();
					saveData.cacheFile.createNewFile();

				} catch (final Throwable thr3) {
					thr22 = thr3;
				}
				if (thr22 != null) {
					saveName2 = dateString + "(" + gameTimestamp%1000000 + ")";
					saveData.cacheFile = new File(dirXQF, saveName2 + ".xq");
					saveData.file = new File(dirXQF, saveName2 + ".xqf");
					saveData.file.createNewFile();
					saveData.cacheFile.createNewFile();
				}
			}
		}
		
		
		saveData.labels[0] = players[0].title;
		saveData.labels[1] = players[1].title;
		saveData.timestamps[0] = players[0].timestamp;
		saveData.timestamps[1] = players[1].timestamp;
		saveData.label = "于" + TimeFormat.formatDateTime(gameTimestamp);
		// Each slot is length-prefixed: byte 0 holds the count, at most 15 bytes of GB2312 text
		// follow and the rest is zeroed. A 10-byte date gives slotA[0] = 10.
		byte[] tmps = dateString.getBytes("gb2312");
		int slen = tmps.length;
		if (slen > 15) {
			slen = 15;
		}
		System.arraycopy(tmps, 0, saveData.slotA, 1, slen);
		saveData.slotA[0] = (byte) slen;
		for (int i = slen + 1; i < saveData.slotA.length; ++i) {
			saveData.slotA[i] = 0;
		}
		
		tmps = players[playerSide].title.getBytes("gb2312");
		slen = tmps.length;
		if (slen > 15) {
			slen = 15;
		}
		System.arraycopy(tmps, 0, saveData.slotB, 1, slen);
		saveData.slotB[0] = (byte) slen;
		for (int i = slen + 1; i < saveData.slotB.length; ++i) {
			saveData.slotB[i] = 0;
		}
		
		tmps = players[1 - playerSide].title.getBytes("gb2312");
		slen = tmps.length;
		if (slen > 15) {
			slen = 15;
		}
		System.arraycopy(tmps, 0, saveData.slotC, 1, slen);
		saveData.slotC[0] = (byte) slen;
		for (int i = slen + 1; i < saveData.slotC.length; ++i) {
			saveData.slotC[i] = 0;
		}
		// Result codes: 0 (draw) becomes 3, 2 becomes 1, 1 becomes 2 and anything else, such as 4
		// from 保存棋谱, becomes 4. The static header byte keyTableD[3] is shared by every record
		// written afterwards.
		if (resultB == 0) {
			saveData.state = 3;
			GameRecord.keyTableD[3] = 3;
		} else if (resultB == 2) {
			saveData.state = 1;
			GameRecord.keyTableD[3] = 1;
		} else if (resultB == 1) {
			saveData.state = 2;
			GameRecord.keyTableD[3] = 2;
		} else {
			saveData.state = 4;
			GameRecord.keyTableD[3] = 0;
		}
		// Without a history the fixed table keyTableF is used as the move section.
		if (board == null || board.history == null) {
			saveData.slotD = GameRecord.keyTableF;
		} else {
			synchronized (board) {
				int movesCount = board.history.size();
				saveData.slotD = new byte[8 + movesCount * 8];
				System.arraycopy(GameRecord.keyTableG, 0, saveData.slotD, 0, 8);
				// Each move takes 8 bytes after the 8-byte header: the from square as x × 10 + 9 -
				// y + 0x18, the to square likewise + 0x20, 0xf0 when more moves follow and 0 on
				// the last, then five zeros. From (1, 0) gives 43.
				for (int i = 0, k = 8; i < movesCount; ++i) {
					final ByteRecord mvi = (ByteRecord) board.history.get(i);
					saveData.slotD[k++] = (byte) ((mvi.fromX * 10 + 9 - mvi.fromY) + 0x18);
					saveData.slotD[k++] = (byte) ((mvi.toX * 10 + 9 - mvi.toY) + 0x20);
					if (i < movesCount - 1) {
						saveData.slotD[k++] = (byte) 0xf0;
					} else {
						saveData.slotD[k++] = 0;
					}
					for (int j = 0; j < 5; ++j) {
						saveData.slotD[k++] = 0;
					}
				}
			}
		}
		int chatItemCount = 0;

		synchronized(this){
			if (pendingMessages != null) {
				chatItemCount = pendingMessages.size();
			}
		}
		int k = 0;
		synchronized(this){
			// 设置文本双方聊天
			int chatDataLen = 2;
			// Chat section: a 2-byte count, then per message a kind byte, a 2-byte length and the
			// data. Two messages of 16 and 17 bytes give 2 + 19 + 20 = 41 bytes.
			for (int i = 0; i < chatItemCount; ++i) {
				final SavedBoard mvi = (SavedBoard) pendingMessages
						.get(i);
				chatDataLen += 3;
				if (mvi != null && mvi.data != null) {
					chatDataLen += mvi.data.length;
				}
			}

			saveData.data = new byte[chatDataLen];
			System.arraycopy(ByteCodec.encodeUnsignedShort(chatItemCount), 0,
					saveData.data, k, 2);
			k += 2;
			for (int i = 0; i < chatItemCount; ++i) {
				final SavedBoard mvi = (SavedBoard) pendingMessages
						.get(i);
				saveData.data[k++] = mvi.kind;
				System
						.arraycopy(
								ByteCodec
										.encodeUnsignedShort(mvi != null
												&& mvi.data != null ? mvi.data.length
												: 0),
								0, saveData.data, k, 2);
				k += 2;
				if (mvi != null && mvi.data != null) {
					System.out.println("i=" + i + ", mvi.bs.length="
							+ mvi.data.length);
					System.arraycopy(mvi.data, 0, saveData.data, k,
							mvi.data.length);
					k += mvi.data.length;
				}
			}
		}
		
	}

	/**
	 * The list is built only once, while spectatorList is null. Each history entry is an account id
	 * stored as a string.
	 */
	private void showSpectatorList(boolean lezk) {
		// Ids are parsed as shorts; an unknown id gets an empty Book, and a non-numeric one throws
		// here so the catch leaves spectatorList null.
		try {
			if(spectatorList == null){
				int len = history.size();
				ArrayList listR = new ArrayList();
				for (int i = 0; i < len; ++i) {
					String accountId = (String) history.get(i);
					Book b = connection.findInfoById(Short.parseShort(accountId));
					if (b != null) {
						listR.add(b);
					} else {
						Short.parseShort(accountId);
						listR.add(new Book());
					}
				}
				spectatorList = new ContactListView(this, this, 0);
				spectatorList.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight-TT365.topBarHeight);
				spectatorList.setFriends(listR);
				ListItem p = TT365View.getSelectedPanel();
				// When this game is the selected tab, its own input is turned off while the list
				// covers it.
				if (p != null && p == listItem) {
					setEnabled(false);
					
					TT365.isCurrentMark((LayoutPanel) this);
				}
			}
		} catch (Throwable cfe) {
			cfe.printStackTrace();
		}

	}

	private void checkAndRedraw(boolean markSelf) {

		// Rows outside 0 to 9 are ignored; otherwise the tap state is recomputed.
		if ((cursorRow < 0) || (cursorRow >= 10) || (cursorRow >= 10)) {
			return;
		}

		updateState();
	}

	private void showPopupMenu(int x, int y) {
		// Opens the background menu. Its colour swatches are refreshed first so they show the
		// current text colours.
		try {

			consumeFlags();
			int len = backgroundMenu.itemColors.length;

			backgroundMenu.itemColors[len - 5] = textColor1;
			backgroundMenu.itemColors[len - 4] = textColor2;
			backgroundMenu.itemColors[len - 3] = textColor3;
			backgroundMenu.itemColors[len - 2] = textColor4;

			int itemHeight;

			itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
			
			backgroundMenu.setRowHeight(itemHeight);
			
			// Rows are two lines high and the menu is at least 130 pixels wide, or the widest
			// label plus three lines.
			int MENU_H = itemHeight * backgroundMenu.labels.length + 5;
			int MENU_W = 130;

			Paint paint = ChatLayout.paintBelow1;
			for (int k = 0; k < backgroundMenu.labels.length; ++k) {
				int mw = ChatLayout.lineHeight*3+(int) paint
						.measureText(backgroundMenu.labels[k]);
				if (MENU_W < mw) {
					MENU_W = mw;
				}
			}

			// The menu's right edge goes to x but stays 2 pixels inside the screen: x 480 and
			// width 200 give left 278.
			int menuLeft = x - MENU_W;
			if ((screenWidth - menuLeft - MENU_W) < 2) {
				menuLeft = screenWidth - MENU_W - 2;
			}
			fitViewport(backgroundMenu, menuLeft, y - MENU_H / 5, MENU_W, MENU_H, TT365.topBarHeight + 1, ChatLayout.dividerY);
			
			backgroundMenu.dragging = true;
		} catch (Throwable ex) {
			Log.i("KKK", "ex1=" + ex.toString());
			ex.printStackTrace();
		}

	}

	private void returnToMenu(boolean redrawWindows) {
		// Only requests a full repaint when asked; with false it does nothing.
		if (redrawWindows) {
			
			TT365.isCurrentMark((LayoutPanel) this);
			
		}
	}

	private void setSelection(int col, int row) {
		// Marks the origin cell of a move and recomputes its pixel position.
		fromCol = col;
		fromRow = row;
		computeFromPos();
	}

	private void endPendingAnimation(boolean redrawWindows) {
		// Acts only when the main menu was open: it closes it, optionally repaints, and reports a
		// changed accept-chat flag.
		if (mainMenu.dragging) {
			mainMenu.dragging = false;
			
			if (redrawWindows) {
				TT365.isCurrentMark((LayoutPanel) this);
			}
			
			refreshPlayers();
		}
	}

	private void setMarker(int col, int row) {
		// Marks the destination cell of a move and recomputes its pixel position.
		hintCol = col;
		hintRow = row;
		computeToPos();
	}

	/**
	 * replayButtons must hold 4 buttons. A button is redrawn only when its state changes and isReady()
	 * is true.
	 */
	private void refreshSoundButtons(boolean redrawWindows) {
		// replayReady is written by run(), so it is read under the same lock.
		boolean canUndoV;
		synchronized(this){
			canUndoV = replayReady;
		}
		// Without replayReady only button 0 can be turned on, and buttons 1 to 3 are turned off.
		if (!canUndoV) {
			// Moves remaining enable 0 (next); the lower checks enable 2 (end) and, once
			// moveCursor is past 0, 1 (previous) and 3 (start).
			if (moveCursor < leftCount) {
				if (!replayButtons[0].enabled) {
					replayButtons[0].enabled = true;
					if (redrawWindows&&isReady()) {
						replayButtons[0].drawToSurface();
					}
				}
			}
			for (int i = 1; i < 4; ++i) {
				if (replayButtons[i].enabled) {
					replayButtons[i].enabled = false;
					if (redrawWindows&&isReady()) {
						replayButtons[i].drawToSurface();
					}
				}
			}
			return;
		}
		if (moveCursor < leftCount) {
			if (!replayButtons[0].enabled) {
				replayButtons[0].enabled = true;
				if (redrawWindows&&isReady()) {
					replayButtons[0].drawToSurface();
				}
			}
			if (!replayButtons[2].enabled) {
				replayButtons[2].enabled = true;
				if (redrawWindows&&isReady()) {
					replayButtons[2].drawToSurface();
				}
			}
		} else {
			if (replayButtons[0].enabled) {
				replayButtons[0].enabled = false;
				if (redrawWindows&&isReady()) {
					replayButtons[0].drawToSurface();
				}
			}
			if (replayButtons[2].enabled) {
				replayButtons[2].enabled = false;
				if (redrawWindows&&isReady()) {
					replayButtons[2].drawToSurface();
				}
			}
		}

		if (moveCursor > 0) {
			if (!replayButtons[1].enabled) {
				replayButtons[1].enabled = true;
				if (redrawWindows&&isReady()) {
					replayButtons[1].drawToSurface();
				}
			}
			if (!replayButtons[3].enabled) {
				replayButtons[3].enabled = true;
				if (redrawWindows&&isReady()) {
					replayButtons[3].drawToSurface();
				}
			}
		} else {
			if (replayButtons[1].enabled) {
				replayButtons[1].enabled = false;
				if (redrawWindows&&isReady()) {
					replayButtons[1].drawToSurface();
				}
			}
			if (replayButtons[3].enabled) {
				replayButtons[3].enabled = false;
				if (redrawWindows&&isReady()) {
					replayButtons[3].drawToSurface();
				}
			}
		}
	}

	private void setLastMove(int col, int row) {
		// Stores a tap position in screen cells for updateState.
		cursorCol = (byte) col;
		cursorRow = (byte) row;
	}

	@Override
	public final void onClose() {
		// Builds the font size menu on first use from minSpacing to maxSpacing, checking the
		// current size; later calls only move the check.
		if (fontSizeMenu == null) {
			fontSizeMenu = new ScrollableList(1, ChatLayout.lineHeight, 0);
			fontSizeMenu.enabled = true;
			String[] factorText = new String[ChatLayout.maxSpacing - ChatLayout.minSpacing + 1];
			for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; ++i) {
				factorText[i - ChatLayout.minSpacing] = "" + i;
			}
			fontSizeMenu.labels = factorText;

			boolean[] checkedFlag = new boolean[factorText.length];
			for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; ++i) {
				if (TT365.config.fontSize == i) {
					checkedFlag[i - ChatLayout.minSpacing] = true;
				} else {
					checkedFlag[i - ChatLayout.minSpacing] = false;
				}
			}
			fontSizeMenu.checked = checkedFlag;
			fontSizeMenu.listener = this;
		} else {
			for (int i = 0; i < fontSizeMenu.checked.length; ++i) {
				fontSizeMenu.checked[i] = false;
			}
			for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; ++i) {
				if (TT365.config.fontSize == i) {
					fontSizeMenu.checked[i - ChatLayout.minSpacing] = true;
					break;
				}
			}
		}
		// Rows are two lines high; 8 sizes with a 20-pixel line give 325 pixels, so a style bar at
		// 500 puts the menu top at 175.
		int MENU_H = ChatLayout.lineHeight + ChatLayout.lineHeight;
		fontSizeMenu.setRowHeight(MENU_H);
		MENU_H = MENU_H * fontSizeMenu.labels.length + 5;

		// The menu sits just above styleBar, so styleBar must be set. It is at least as wide as
		// its third button.
		int MENU_TOP = styleBar.bounds.top - MENU_H;

		int MENU_W = styleBar.buttons[2].width;
		int MENU_LEFT = styleBar.buttons[2].left;

		Paint paint = ChatLayout.paintBelow1;

		int mw;
		for (int i = 0; i < fontSizeMenu.labels.length; ++i) {
			mw = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5 + (int) paint.measureText(fontSizeMenu.labels[i]);
			if (MENU_W < mw) {
				MENU_W = mw;
			}
		}

		// A menu that would reach above the top bar is shortened to fit between the bar and the
		// style bar.
		if (MENU_TOP < TT365.topBarHeight) {
			MENU_TOP = TT365.topBarHeight;
			MENU_H = styleBar.bounds.top - MENU_TOP;
		}
		fontSizeMenu.setBounds(MENU_LEFT, MENU_TOP, MENU_W, MENU_H);

		fontSizeMenu.dragging = true;
		fontSizeMenu.redraw();
	}

	@Override
	public final byte getMode() {
		return 0;
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return leftPanel2;
	}

	@Override
	public final Frame getBounds() {
		// The bottom stops at styleBar's top when styleBar exists.
		int bottom = (leftPanel2.bounds.top + leftPanel2.bounds.height);
		// A new Frame is returned each call, so callers can change it freely.
		if (styleBar != null) {
			bottom = styleBar.bounds.top;
		}
		return new Frame(leftPanel2.bounds.left, leftPanel2.bounds.top, leftPanel2.bounds.width, bottom - leftPanel2.bounds.top);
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
		// True while any overlay, popup, dialog or chat tool is open; drawFrame skips its partial
		// repaint then.
		return (settingsScreen != null && settingsScreen.ready) || viewPanel != null || helpScreen != null || spectatorList != null
				|| (profileEditor != null && !profileEditor.destroyed) || (blogView != null && !blogView.closed) || (albumView != null
				&& !albumView.closed) || (backgroundMenu != null && backgroundMenu.dragging)
				|| (contextMenu != null && contextMenu.dragging) || (brightnessPanel != null && brightnessPanel.pressed)
				|| (boardSizeMenu != null && boardSizeMenu.dragging) || mainMenu.dragging || (TT365.getOpenItemCount() > 1 && TT365.topWindow.showing)
				|| activeDialog != null || styleBar != null || fontMenu != null || fontSizeMenu != null || emojiPanel != null;
	}

	public final boolean canExit() {
		// Checks the same set of open overlays and popups as isBusy.
		return (settingsScreen != null && settingsScreen.ready) || viewPanel != null || helpScreen != null
				|| spectatorList != null || (profileEditor != null && !profileEditor.destroyed) || (blogView != null && !blogView.closed)
				|| (albumView != null && !albumView.closed) || (backgroundMenu != null && backgroundMenu.dragging)
				|| (contextMenu != null && contextMenu.dragging) || (brightnessPanel != null && brightnessPanel.pressed)
				|| (boardSizeMenu != null && boardSizeMenu.dragging) || mainMenu.dragging || activeDialog != null
				|| styleBar != null || fontMenu != null || fontSizeMenu != null || emojiPanel != null
				|| (TT365.getOpenItemCount() > 1 && TT365.topWindow.showing);
	}

	public final boolean dismissPopups() {
		// Redraws open popups on top without closing them and reports whether any was open.
		boolean has = false;
		if (backgroundMenu != null && backgroundMenu.dragging) {
			backgroundMenu.redraw();
			has = true;
		}
		if (contextMenu != null && contextMenu.dragging) {
			contextMenu.redraw();
			has = true;
		}
		if (brightnessPanel != null && brightnessPanel.pressed) {
			brightnessPanel.redraw();
			has = true;
		}
		if (boardSizeMenu != null && boardSizeMenu.dragging) {
			boardSizeMenu.redraw();
			has = true;
		}
		if (mainMenu.dragging) {
			mainMenu.redraw();
			has = true;
		}
		return has;
	}

	@Override
	public final void onDismiss() {
		// Closes the brightness value list when it was open.
		if (boardSizeMenu.dragging) {
			boardSizeMenu.dragging = false;
			
		}
	}

	public final boolean hasDialogOpen() {
		// True while settings, a view panel, help, the spectator list or an alert dialog is open.
		return settingsScreen != null || viewPanel != null || helpScreen != null || spectatorList != null || alertDialog != null;
	}

	public final void sendStatus() {
		// Text command "address:game:ST:0" sent through sendDBF.
		String docXml = "" + connection.serverAddress + ":" + gameNumber + ":ST:0";
		TT365View.sendDBF(docXml);
		
	}

	public final void initClocks() {
		// Minutes become milliseconds (5 gives 300000); a non-positive time or count falls back to
		// 3 min / 10 moves or 2 min / 5 moves.
		analysing = true;
		baseTimes[0] = initialMinutes[0] * 60 * 1000;
		limitCounts[0] = initialMoves[0];
		baseTimes[1] = initialMinutes[1] * 60 * 1000;
		limitCounts[1] = initialMoves[1];
		if (baseTimes[0] <= 0 || limitCounts[0] <= 0) {
			baseTimes[0] = 3 * 60 * 1000;
			limitCounts[0] = 10;
		}
		if (baseTimes[1] <= 0 || limitCounts[1] <= 0) {
			baseTimes[1] = 2 * 60 * 1000;
			limitCounts[1] = 5;
		}
		// Both sides start the main period with its full move allowance.
		for (int i = 0; i < 2; ++i) {
			counts[i] = limitCounts[0];
			baseCounts[i] = 0;
		}
	}

	public final void sendTimeSettings() {
		try {
			// Packet 23 carries the game number and this client's id, 2 bytes each; nothing is
			// sent without a server address.
			if (connection.serverAddress != null) {
				Packet p = new Packet();
				p.type = 23;
				p.payload = new byte[4];
				byte[] bytes = ByteCodec.encodeShort(gameNumber);
				p.payload[0] = bytes[0];
				p.payload[1] = bytes[1];
				bytes = ByteCodec.encodeUnsignedShort(connection.myId);
				p.payload[2] = bytes[0];
				p.payload[3] = bytes[1];
				connection.onPacket(p);
				
			}
		} catch (final Throwable thr) {

		}
	}
	Thread gameThread = null;

	public int colorIndex;
	public byte blackDifficulty;

	public short dialogSeq;

	public Timer animTimer;

	public ChessClockTask animTask;

	public final File saveRecordFile() {
		// Writes two files from saveData and returns the .xq file, or null if that write failed. A
		// move section shorter than 15 bytes writes nothing, and saveData is cleared in every
		// other case.
		File result = null;
		if ((saveData != null) && (saveData.slotD != null)
				&& (saveData.slotD.length >= 15)) {
			try {
				if (!saveData.file.exists()) {
					saveData.file.createNewFile();
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(saveData.file);
					// The .xqf file is a fixed sequence of static header tables, padding blocks
					// and the three name slots, followed by 33 padding blocks and the move
					// section.
					fos.write(GameRecord.keyTableA);
					fos.write(GameRecord.keyTableB);
					fos.write(GameRecord.keyTableC);
					fos.write(GameRecord.keyTableD);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.keyTableE);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.keyTableE);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(saveData.slotA);
					fos.write(GameRecord.keyTableE);
					fos.write(saveData.slotB);
					fos.write(saveData.slotC);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.keyTableE);
					fos.write(GameRecord.keyTableE);
					for (int i = 0; i < 33; i++) {
						fos.write(GameRecord.scratchBuffer);
					}
					fos.write(saveData.slotD);
					fos.flush();
				} catch (Throwable t) {
				}
				FileUtil.syncAndClose(fos);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				if (!saveData.cacheFile.exists()) {
					saveData.cacheFile.createNewFile();
				}
				FileOutputStream fos = null;
				try {
					byte[] follower = ByteCodec.encodeUtf8(saveData.labels[0]);
					byte[] secondName = ByteCodec.encodeUtf8(saveData.labels[1]);
					byte[] titleBytes = ByteCodec.encodeUtf8(saveData.label);
					// 3 header bytes, 4 length fields, 2 stamps and 2 pairs of time settings
					byte[] data = new byte[19 + follower.length + 8
							+ secondName.length + 8 + titleBytes.length + 16
							+ saveData.data.length];
					// 19 header bytes are 3 flag bytes and four 4-byte lengths; names of 6 and 9
					// bytes, a 20-byte label and 41 bytes of chat give 19 + 6 + 8 + 9 + 8 + 20 +
					// 16 + 41 = 127 bytes.
					int pos = 0;
					// Header: result code, a constant 1 and this client's side.
					data[pos++] = saveData.state;
					data[pos++] = 1;
					data[pos++] = myDirection;
					byte[] len = ByteCodec.encodeInt(follower.length);
					System.arraycopy(len, 0, data, pos, len.length);
					pos += 4;
					len = ByteCodec.encodeInt(secondName.length);
					System.arraycopy(len, 0, data, pos, len.length);
					pos += 4;
					len = ByteCodec.encodeInt(titleBytes.length);
					System.arraycopy(len, 0, data, pos, len.length);
					pos += 4;
					len = ByteCodec.encodeInt(saveData.data.length);
					System.arraycopy(len, 0, data, pos, len.length);
					pos += 4;
					System.arraycopy(follower, 0, data, pos, follower.length);
					pos += follower.length;
					byte[] time = ByteCodec.encodeLong(saveData.timestamps[0]);
					System.arraycopy(time, 0, data, pos, 8);
					pos += 8;
					System.arraycopy(secondName, 0, data, pos, secondName.length);
					pos += secondName.length;
					time = ByteCodec.encodeLong(saveData.timestamps[1]);
					System.arraycopy(time, 0, data, pos, 8);
					pos += 8;
					System.arraycopy(titleBytes, 0, data, pos, titleBytes.length);
					pos += titleBytes.length;
					// Both time settings, each a period in milliseconds and a move count.
					for (int j = 0; j < 2; j++) {
						byte[] baseBytes = ByteCodec.encodeInt(baseTimes[j]);
						byte[] limitBytes = ByteCodec.encodeInt(limitCounts[j]);
						System.arraycopy(baseBytes, 0, data, pos, baseBytes.length);
						pos += baseBytes.length;
						System.arraycopy(limitBytes, 0, data, pos, limitBytes.length);
						pos += limitBytes.length;
					}
					System.arraycopy(saveData.data, 0, data, pos,
							saveData.data.length);
					pos += saveData.data.length;
					fos = new FileOutputStream(saveData.cacheFile);
					fos.write(data, 0, data.length);
					fos.flush();
					// The cache file is reported only after its write completed.
					result = saveData.cacheFile;
				} catch (Throwable t) {
					t.printStackTrace();
				}
				FileUtil.syncAndClose(fos);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			saveData = null;
		}
		return result;
	}

	public final void sendTakeback() {
		// Runs only in an active, unpaused game with resigning enabled: sends packet 43 and ends
		// the game locally with 2 - myDirection as the result, which names the other side as
		// winner.
		if ((!paused) && (menuEnabled[2]) && (active)) {
			menuEnabled[1] = false;
			menuEnabled[2] = false;
			byte[] number = ByteCodec.encodeShort(gameNumber);
			byte[] body = new byte[3];
			System.arraycopy(number, 0, body, 0, 2);
			connection.onPacket(new Packet((byte) 43, body));
			onGameOver(2 - myDirection, "");
		}
	}

	public final void sendUndoRequest() {
		// Undo is allowed with more than one full move, or with any move when playing direction 1,
		// or direction 0 with a move made and turn 1.
		if ((!paused) && (menuEnabled[0]) && (active)) {
			short moveCount;
			synchronized (board) {
				moveCount = board.fullMoves;
			}
			byte turn;
			byte direction;
			synchronized (this) {
				turn = turnSide;
				direction = myDirection;
			}
			if ((moveCount > 1) || ((direction == 1) && (moveCount > 0))
					|| ((direction == 0) && (moveCount > 0) && (turn == 1))) {
				menuEnabled[0] = false;

				short undoCount;
				// Half-moves to take back: with 5 full moves direction 1 asks 8, direction 0 on
				// turn 1 asks 9, otherwise 7.
				if (direction == 1) {
					undoCount = (short) (moveCount * 2 - 2);
				} else if (turn == 1) {
					undoCount = (short) (moveCount * 2 - 1);
				} else {
					undoCount = (short) (moveCount * 2 - 3);
				}
				synchronized (this) {
					// The clocks stop until the answer arrives.
					waitingReply = true;
				}
				byte[] number = ByteCodec.encodeShort(gameNumber);
				byte[] count = ByteCodec.encodeShort(undoCount);
				byte[] innerBody = new byte[3 + count.length];
				System.arraycopy(number, 0, innerBody, 0, 2);
				// Packet 72 body: game number, own side, then the undo count.
				innerBody[2] = myDirection;
				System.arraycopy(count, 0, innerBody, 3, count.length);
				connection.onPacket(new Packet((byte) 72, innerBody));
			}
		}
	}

	public final void sendDrawAck() {
		// Sends packet 45 with the game number and own side; draw and resign stay off until
		// handleMove turns them on after the next move.
		if ((!paused) && (menuEnabled[1]) && (active)) {
			menuEnabled[1] = false;
			menuEnabled[2] = false;
			byte[] number = ByteCodec.encodeShort(gameNumber);
			byte[] body = new byte[3];
			System.arraycopy(number, 0, body, 0, 2);
			body[2] = myDirection;
			connection.onPacket(new Packet((byte) 45, body));
		}
	}

	public final void stopThinking() {
		// Setting isDragging ends the loop in run(); it has no effect when no thread exists.
		if (gameThread != null) {
			isDragging = true;
		}
	}

	@Override
	public final FrameCursor findUser(long userId) {
		return null;
	}

	public final void layoutTopBox() {
		// Schedules one animation tick 80 ms ahead unless one is pending; draw() cancels the timer
		// every frame and reschedules it while avatars animate.
		if ((!destroyed) && (animTimer == null)) {
			animTimer = new Timer();
			animTask = new ChessClockTask(this);
			animTimer.schedule(animTask, 80L);
		}
	}

	public final void showConfirmDialog(byte type, byte difficulty, short winner) {
		// Types 73, 46 and 44 confirm this side's own undo, draw or resign; 45 and 72 are the
		// opponent's draw and undo requests, naming that side from difficulty. The fields let the
		// button listeners act on the choice.
		dialogType = type;
		blackDifficulty = difficulty;
		dialogSeq = winner;
		String message = "";
		if (type == 73) {
			message = "您确定要悔棋吗？";
		} else if (type == 46) {
			message = "您确定要提和吗？";
		} else if (type == 44) {
			message = "您确定要认负吗？";
		} else if (type == 45) {
			message = "["
					+ MessageReader.sideName(new StringBuilder(
							String.valueOf(difficulty)).toString())
					+ "]提和，您同意吗？";
		} else if (type == 72) {
			message = "["
					+ MessageReader.sideName(new StringBuilder(
							String.valueOf(difficulty)).toString())
					+ "]要悔棋，您同意吗？";
		}
		AlertDialog dialog = new AlertDialog.Builder(TT365.instance).setTitle("询问")
				.setMessage(message)
				.setPositiveButton(
						"同意",
						new com.tt365.chess3.ActionDispatchListener(this))
				.setNegativeButton(
						"放弃",
						new com.tt365.chess3.ActionSendListener(
								this)).create();
		// The dialog cannot be dismissed by touching outside or with back, so one of its two
		// buttons must be used.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new com.tt365.chess3.BackKeyBlockListener(
				this));
		dialog.show();
	}

	public final void handleMove(byte moveType, byte[] body, boolean updateState2) {
		// Applies a relayed move only during an active game. The body is the game number, an extra
		// result byte for type 80, then the 14-byte move record from toBytes.
		if (active) {
			byte fromRow, fromCol, toRow, toCol;
			// moves of type 80 carry one extra leading byte
			int pos = 2;
			if (moveType == 80) {
				pos++;
			}
			if ((body == null) || (body.length < pos + 14)) {
				return;
			}
			byte cmd = body[(pos++)];
			byte side = body[(pos++)];
			// The side indexes the clock arrays, so anything outside 0 and 1 is dropped.
			if ((side < 0) || (side >= timeLeft.length)) {
				return;
			}
			fromRow = body[(pos++)];
			fromCol = body[(pos++)];
			toRow = body[(pos++)];
			toCol = body[(pos++)];
			long movementTime;
			synchronized (this) {
				// The sender's used and period times replace local ones: 65000 and 180000 give
				// 115000 ms remaining.
				elapsedMs[side] = extraUsed[side] = ByteCodec.decodeInt(body, pos);
				pos += 4;
				timeLeft[side] = ByteCodec.decodeInt(body, pos);
				movementTime = timeLeft[side] - elapsedMs[side];
			}
			if (updateState2) {
				drawTimer(side);
			}
			byte captured;
			// The target cell is read before makeMove so a capture can still be detected.
			synchronized (board) {
				captured = board.states[board.head][board.side].position
						.getCell(toRow, toCol);
			}
			synchronized (this) {
				// Counts consecutive quiet moves; a capture resets it.
				if (captured == 0)
					lastState++;
				else {
					lastState = 0;
				}
			}
			board.makeMove(cmd, fromRow, fromCol, toRow, toCol);
			if (updateState2) {
				// With the 走子动画 option, the from cell is cleared and the piece drawn at the
				// midpoint before the final position is copied in below.
				if ((!flipMode) && (canSave)) {
					try {
						lastMovePiece = cmd;
						captureCount = fromRow;
						checkCount = fromCol;
						lastColDelta = toRow;
						branchIndex = toCol;
						synchronized (this) {
							board2.setCell(fromRow, fromCol, (byte) 0);
						}
						hasLastMove = true;
						redrawIfReady();
					} catch (Throwable t) {
					}
					hasLastMove = false;
				}
			}
			synchronized (this) {
				// A round counts on each move by side 1.
				if (side == 1) {
					lastTime = (short) (lastTime + 1);
				}
				if ((lastTime > 2) && (!menuEnabled[3])) {
					menuEnabled[3] = true;
				}
				moveStartMs = System.currentTimeMillis();
			}
			// Converts the record's side byte into the side to move next, relative to playerSide.
			byte nextSide = side == 0 ? playerSide : (byte) (1 - playerSide);
			// A game-ending move needs no period bookkeeping.
			if (moveType != 80) {
				synchronized (this) {
					// The move is counted for the side that is not next; passing deadlineB by more
					// than the remaining time puts that side into the extra period.
					if (nextSide != myDirection) {
						countA++;
						baseCounts[myDirection]++;
						if ((deadlineB != -1L) && (movementTime > deadlineB)
								&& (active)) {
							extendedA = true;
							countA = 0;
							counts[myDirection] = limitCounts[1];
							baseCounts[myDirection] = 0;
						}
					} else {
						countB++;
						baseCounts[(1 - myDirection)]++;
						if ((deadlineB != -1L) && (movementTime > deadlineB)) {
							extendedB = true;
							countB = 0;
							counts[(1 - myDirection)] = limitCounts[1];
							baseCounts[(1 - myDirection)] = 0;
						}
					}
					// Undo is only offered when this side moves next; draw and resign become
					// available after any move.
					if (!paused) {
						if (nextSide == myDirection)
							menuEnabled[0] = true;
						else {
							menuEnabled[0] = false;
						}
						menuEnabled[1] = true;
						menuEnabled[2] = true;
					}
				}
			}
			synchronized (this) {
				heldPiece = 0;
				dragStartY = -1;
				dragStartX = -1;
				dragEndY = -1;
				dragEndX = -1;
				this.fromCol = -1;
				this.fromRow = -1;
				hintRow = -1;
				hintCol = -1;
				// Each move shifts the last remaining time into deadlineB.
				deadlineB = deadlineA;
				deadlineA = movementTime;
			}
			synchronized (this) {
				// The record's from x, from y are passed as column and row, so the markers land on
				// the move's cells.
				setSelection(fromRow, fromCol);
				setMarker(toRow, toCol);
				turnSide = nextSide;
			}
			// The snapshot replaces board2 wholesale, which also undoes the midpoint frame's
			// cleared cell.
			Position p = board.snapshotBoard(lastTime, side);
			board2.copyFrom(p);
			if ((!paused) && (nextSide == myDirection)) {
				updateState();
			}
			if (updateState2) {
				TT365.isCurrentMark((LayoutPanel) this);
				// Sounds play only when there is no session or its round count is 0.
				if ((connection == null) || (connection.session == null)
						|| (connection.session.roundCount == 0)) {
					if (flipMode)
						flipMode = false;
					if (soundOn) {
						if (captured == 0) {
							TT365.recordEvent(R.raw.cch_luozi);
						} else {
							TT365.recordEvent(R.raw.cch_eat);
						}
					}
				}
			}
			// Type 80 ends the game with the result byte; 82 and 85 warn about a repeated check or
			// repeated attack.
			if (moveType == 80)
				onGameOver(body[2], "");
			else if (updateState2) {
				if (moveType == 82) {
					String name = MessageReader.sideName(side);
					TT365.mainView.showDialog(name + "长将，必须变着！", 0, this);
					if ((!flipMode) && (soundOn)) {
						TT365.recordStat(R.raw.cch_warning, 750L, 0L);
					}
				} else if (moveType == 85) {
					if (connection.stage < 2) {
						String name = MessageReader.sideName(side);
						String material = board.describeMaterial();
						TT365.mainView.showDialog(name + "长打，必须变着！" + material + "。", 0, this);
					}
					if ((!flipMode) && (soundOn)) {
						TT365.recordStat(R.raw.cch_warning, 750L, 0L);
					}
				} else {
					board.countRepeatedChecks();
					if ((board.isCheck()) && (!flipMode) && (soundOn)) {
						TT365.recordStat(R.raw.cch_jiang, 750L, 750L);
					}
				}
			}
			synchronized (this) {
				moveStartMs = System.currentTimeMillis();
			}
			// A live game keeps every applied move for the saved record.
			if (!fullScreen) {
				SavedBoard chunk = new SavedBoard();
				chunk.kind = moveType;
				chunk.data = body;
				synchronized (this) {
					pendingMessages.add(chunk);
				}
			}
		}
	}

	@Override
	public final void setValue(int value) {
		// Colour picker callback: colorIndex 0 to 2 pick text colours 1 to 3 and any other value
		// picks colour 4; the change is drawn and stored.
		if (colorIndex == 0)
			textColor1 = new ArgbColor(value, false);
		else if (colorIndex == 1)
			textColor2 = new ArgbColor(value, false);
		else if (colorIndex == 2)
			textColor3 = new ArgbColor(value, false);
		else
			textColor4 = new ArgbColor(value, false);
		TT365.isCurrentMark((LayoutPanel) this);
		saveTheme();
	}
	/**
	 * Move being made by tap; toBytes packs it for the packet and the record.
	 */
	public PositionInfo currentRecord = null;
	boolean boardEnabled = true;
	short[] sideCodes = new short[2];
	int[] usedTime = new int[2];
	int moveElapsed = 0;
	short roundCount = 0;
	/**
	 * Consecutive non-capturing moves made by tap; 100 ends the game as a draw.
	 */
	byte quietMoves = 0;
	/**
	 * Avatar index pressed outside the board, or -1.
	 */
	public int pressedButton = -1;
	public Frame boardRect2 = new Frame();
	public boolean bottomTouched = false;
	public Frame sideRect = new Frame();
	public boolean moveMade = false;
	public boolean ignoreNextTap;
	public boolean canRequestMove;
	public boolean redrawOnMove;
	public boolean drawingMove;
	public int lastMoveFromX;
	public int lastMoveFromY;
	public int lastMoveToX;
	public int lastMoveToY;
	/**
	 * Replay button held since the press; setPosition ignores movement while it is set.
	 */
	public int lockedSlot;

	/** The soft key (menu button) under the point, or -1. */
	private int findSoftKey(int x, int y) {
		// Returns the first soft key containing the point, or -1.
		for (int i = 0; i < menuButtons.length; i++)
			if (menuButtons[i] != null && menuButtons[i].containsPoint(x, y))
				return i;
		return -1;
	}

	@Override
	public final void setSize(int originX, int originY) {

		// Pointer-down handler: the first matching layer wins, from the settings screen and
		// overlays through popups, buttons and panel edges down to the board.
		try {

			Log.i("KKK", "=====pointerPressed!");
			ignoreNextTap = false;

			if (settingsScreen != null && settingsScreen.ready) {
				settingsScreen.invalidated = true;
				settingsScreen.dragState = -1;

				// The divider bar reacts within 8 pixels above or below it when stacked, and
				// within 8 pixels left or right when side by side.
				if (settingsScreen.horizontal) {

					if (originX < settingsScreen.topRect.left
							|| originX >= settingsScreen.topRect.left
									+ settingsScreen.topRect.width
							|| originY < settingsScreen.topRect.top - 8
							|| originY >= settingsScreen.topRect.top
									+ settingsScreen.topRect.height + 8)

					;

					else {
						settingsScreen.dragState = 1;
						settingsScreen.dragAxis = 2;
					}
				} else {

					if (originX < settingsScreen.topRect.left - 8
							|| originX >= settingsScreen.topRect.left
									+ settingsScreen.topRect.width + 8
							|| originY < settingsScreen.topRect.top
							|| originY >= settingsScreen.topRect.top
									+ settingsScreen.topRect.height)

					;

					else {

						settingsScreen.dragState = 1;
						settingsScreen.dragAxis = 1;
					}
				}

				// A drag of the divider starts from the bar's current rectangle, with the arrow
				// pinned to the bar's edge.
				if (settingsScreen.dragState == 1) {

					settingsScreen.dragRect.set(settingsScreen.topRect);
					settingsScreen.touchStartX = originX;
					settingsScreen.touchStartY = originY;
					settingsScreen.lastDragX = originX;
					settingsScreen.lastDragY = originY;

					if (settingsScreen.dragAxis == 2)
						settingsScreen.lastDragY = settingsScreen.dragRect.top + 1;
					else
						settingsScreen.lastDragX = settingsScreen.dragRect.left + 1;

					TT365.mainView.isReady2();
					TT365.touchDispatcher.reset(settingsScreen);

				} else if (settingsScreen.leftPanel.bounds.containsPoint(originX,
						originY)) {
					settingsScreen.leftPanel.onTouchDown(originX, originY);

				} else if (settingsScreen.rightPanel.boardRect.containsPoint(originX,
						originY)) {

					settingsScreen.rightPanel.onPointerDown(originX, originY);

				} else if (settingsScreen.divider.bounds.containsPoint(originX,
						originY)) {

					settingsScreen.divider.onClick(originX, originY);

				}

			} else if (viewPanel != null) {
				viewPanel.setSize(originX, originY);

			} else if (helpScreen != null) {
				helpScreen.onPress(originX, originY);

			} else if (spectatorList != null) {
				spectatorList.setSize(originX, originY);

			} else if (profileEditor != null && !profileEditor.destroyed) {
				profileEditor.setSize(originX, originY);

			} else if (blogView != null && !blogView.closed) {
				blogView.setSize(originX, originY);

			} else if (albumView != null && !albumView.closed) {
				albumView.setSize(originX, originY);

			} else {

				// Any press clears a tooltip button.
				if (activeDialog != null) {
					activeDialog = null;
					TT365.requestRepaint((LayoutPanel) this);
				}

				if (styleBar != null
						&& styleBar.bounds.containsPoint(originX, originY)) {
					styleBar.onPress(originX, originY);

				} else if (fontMenu != null
						&& fontMenu.contains(originX, originY)) {
					fontMenu.onTouchDown(originX, originY);

				} else if (fontSizeMenu != null && fontSizeMenu.contains(originX, originY)) {
					fontSizeMenu.onTouchDown(originX, originY);

				} else if (emojiPanel != null
						&& emojiPanel.bounds.containsPoint(originX, originY)) {
					emojiPanel.onPress(originX, originY);

				} else if (leftPanel2 != null
						&& leftPanel2.editMenu != null
						&& leftPanel2.editMenu.dragging
						&& leftPanel2.editMenu
								.contains(originX, originY)) {
					leftPanel2.editMenu.onTouchDown(originX, originY);

				} else if (leftPanel2 != null
						&& leftPanel2.pasteMenu != null
						&& leftPanel2.pasteMenu.dragging
						&& leftPanel2.pasteMenu
								.contains(originX, originY)) {
					leftPanel2.pasteMenu.onTouchDown(originX, originY);

				} else if (rightPanel2 != null
						&& rightPanel2.editMenu != null
						&& rightPanel2.editMenu.dragging
						&& rightPanel2.editMenu
								.contains(originX, originY)) {
					rightPanel2.editMenu.onTouchDown(originX, originY);

				} else if (rightPanel2 != null
						&& rightPanel2.pasteMenu != null
						&& rightPanel2.pasteMenu.dragging
						&& rightPanel2.pasteMenu
								.contains(originX, originY)) {
					rightPanel2.pasteMenu.onTouchDown(originX, originY);

				} else if (boardSizeMenu != null && boardSizeMenu.dragging
						&& boardSizeMenu.contains(originX, originY)) {
					boardSizeMenu.onTouchDown(originX, originY);

				} else if (brightnessPanel != null && brightnessPanel.pressed
						&& brightnessPanel.contains(originX, originY)) {
					brightnessPanel.onTouchDown(originX, originY);

				} else if (backgroundMenu != null && backgroundMenu.dragging
						&& backgroundMenu.contains(originX, originY)) {
					backgroundMenu.onTouchDown(originX, originY);

				} else if (contextMenu != null && contextMenu.dragging
						&& contextMenu.contains(originX, originY)) {
					contextMenu.onTouchDown(originX, originY);

				} else if (mainMenu != null && mainMenu.dragging
						&& mainMenu.contains(originX, originY)) {
					mainMenu.onTouchDown(originX, originY);

				} else if (TT365.popupMenu.visible) {

					if (TT365.popupMenu.containsPoint(originX, originY))
						TT365.popupMenu.onPress(originX, originY);
					else {
						TT365.popupMenu.visible = false;
						ignoreNextTap = true;
						TT365.requestRepaint((LayoutPanel) this);
					}
				} else if (consumeFlags()) {

					ignoreNextTap = true;
					if (canRequestMove && !chatOpen)
						requestStart(true);
					else
						TT365.requestRepaint((LayoutPanel) this);

				} else {

					pressedButton = -1;

					// Pressed buttons are only drawn pressed here; the action happens on release
					// in setScroll.
					if (startButton != null && startButton.visible
							&& startButton.containsPoint(originX, originY)) {
						startButton.disabled = true;
						if (isReady())
							startButton.drawToSurface();

					} else if (TT365.getOpenItemCount() > 0
							&& TT365.badgeButton.containsPoint(originX, originY)) {
						TT365.badgeButton.selected = true;
						TT365.badgeButton.show();

					} else {

						if (fullScreen) {
							lockedSlot = -1;
							// replayButtons must be non-null in full-screen mode. A pressed bar ends
							// handling here.
							for (int idx = 0; idx < replayButtons.length; idx++)
								if (replayButtons[idx].enabled
										&& replayButtons[idx].containsPoint(
												originX, originY)) {
									lockedSlot = idx;
									break;
								}
							pressedReplayButton = lockedSlot;

							if (lockedSlot != -1) {
								replayButtons[lockedSlot].disabled = true;
								if (isReady())
									replayButtons[lockedSlot].drawToSurface();

								return;
							}
						}

						// In half-screen mode the cursor sprite area above the table is checked
						// first.
						if (boardRect2 != null
								&& boardRect2.containsPoint(originX, originY)
								&& chatOpen) {

							for (int idx = 0; idx < cursorSprites.length; idx++) {

								if (cursorSprites[idx].containsPoint(originX,
										originY)) {

									pieceIndex = idx;
									cursorSprites[idx].disabled = true;
									if (isReady())
										cursorSprites[idx].drawToSurface();

									return;
								}
							}
						}

						// Below the board with no panel shown, only the soft key reacts.
						if (originY >= boardRect.top + boardRect.height
								&& viewState <= 0 && !chatOpen) {

							int key = findSoftKey(originX, originY);
							if (key != -1 && key == 0) {
								menuButtons[0].disabled = true;
								if (isReady())
									menuButtons[0].drawToSurface();
							}

						} else if (tableRect != null
								&& tableRect.containsPoint(originX, originY)
								&& chatOpen) {
							playerTable.onPress(originX, originY);

						} else if (topRect != null
								&& chatOpen
								&& topRect.hitEdge(originX, originY, 1,
										autoMode)) {

							// The panel edge drag starts from the edge's current rectangle;
							// autoMode moves it vertically and otherwise horizontally.
							dragEdge = 1;
							dragPanel.set(topRect);
							touchStartX = originX;
							touchStartY = originY;
							dragDrawX = originX;
							dragDrawY = originY;

							if (autoMode) {
								dragHighlight = 2;
								dragDrawY = dragPanel.top + 1;
							} else {
								dragHighlight = 1;
								dragDrawX = dragPanel.left + 1;
							}

							TT365.requestRepaint((LayoutPanel) this);
							TT365.touchDispatcher.reset(this);

						} else if (sideRect != null
								&& chatOpen
								&& sideRect.hitEdge(originX, originY,
										2, autoMode)) {

							dragEdge = 2;
							dragPanel.set(sideRect);
							touchStartX = originX;
							touchStartY = originY;
							dragDrawX = originX;
							dragDrawY = originY;

							if (autoMode) {
								dragHighlight = 1;
								dragDrawX = dragPanel.left + 1;
							} else {
								dragHighlight = 2;
								dragDrawY = dragPanel.top + 1;
							}

							TT365.requestRepaint((LayoutPanel) this);
							TT365.touchDispatcher.reset(this);

						} else if (bottomRect != null
								&& bottomRect.containsPoint(originX,
										originY)
								&& (chatOpen || viewState == 1)) {

							bottomTouched = true;

							// The chat divider is dragged vertically and repainted with the chat
							// area only.
							if (chatDividerRect.hitEdge(originX, originY, 3, true)) {

								dragEdge = 3;
								dragPanel.set(chatDividerRect);
								touchStartX = originX;
								touchStartY = originY;
								dragDrawX = originX;
								dragDrawY = originY;
								dragHighlight = 2;
								dragDrawY = dragPanel.top + 1;

								if (isReady())
									drawFrame();

								TT365.touchDispatcher.reset(this);

							} else if (inputToolbar.bounds.containsPoint(
									originX, originY))
								inputToolbar.onTouchDown(originX, originY);

							else if (leftPanel2.bounds.containsPoint(
									originX, originY))
								leftPanel2.onTouchDown(originX, originY);

							else if (rightPanel2.bounds.containsPoint(
									originX, originY))
								rightPanel2.onTouchDown(originX, originY);

						} else {
							pressedButton = -1;
							if (originX >= boardLeft
									&& originX < boardLeft
											+ boardWidth
									&& originY >= boardTop
									&& originY < boardTop
											+ boardHeight) {

								// A live-game tap is converted to a screen cell: boardLeft 10,
								// 50-pixel cells and x 137 give column 2.
								if (!fullScreen) {
									setLastMove(
											(originX - boardLeft)
													/ cellSize,
											(originY - boardTop)
													/ cellSize);
									checkAndRedraw(false);
									moveMade = false;
									if (currentState != null) {
										// Picking remembers the piece and its pixel position, then
										// returns the state to the menu so the next tap is
										// re-evaluated.
										if (currentState == pickCommand) {
											int picked = 0;
											byte ch = board2.getCell(
													pickedCol, pickedRow);
											if (ch > 0) {
												synchronized (this) {
													int oldP = dragX;
													int oldQ = dragY;
													heldPiece = ch;
													dragX = boardLeft
															+ cursorCol
															* cellSize;
													dragY = boardTop
															+ cursorRow
															* cellSize;
													heldCol = pickedCol;
													heldRow = pickedRow;
												}
												currentState = menuCommand;
												picked = 1;
											}
											if (picked != 0) {
												TT365.requestRepaint((LayoutPanel) this);
												if (!flipMode && soundOn)
													TT365.playSound(R.raw.cch_select);
											}
										} else if (currentState == dropCommand) {

											byte turn;
											synchronized (this) {
												turn = turnSide;
											}
											// A drop is only tried when this side is to move.
											if (turn == myDirection) {

												currentState = menuCommand;
												byte pickA, pickB;
												synchronized (this) {
													pickA = pickedCol;
													pickB = pickedRow;
												}

												try {
													// 已选中棋子时，尝试把它走到点中的格子
													if (heldPiece > 0) {
														// Timestamp of the tap, used to charge the move's
														// duration.
														long currentTimeMillis = System
																.currentTimeMillis();
														// 只能走本方的棋子
														if ((myDirection != playerSide && heldPiece <= 8)
																|| (myDirection == playerSide && heldPiece > 8)) {

															currentRecord = new PositionInfo();
															currentRecord.state.pieceCode = board2
																	.getCell(
																			heldCol,
																			heldRow);

															currentRecord.state.fromX = heldCol;
															currentRecord.state.fromY = heldRow;
															currentRecord.state.toX = pickA;
															currentRecord.state.toY = pickB;

															// Codes below 8 travel as side 0 and the rest as
															// side 1.
															if (heldPiece < 8)
																currentRecord.state.pieceRow = 0;
															else
																currentRecord.state.pieceRow = 1;

															// A move that exposes the own king only plays a
															// warning sound; nothing else changes.
															if (board
																	.leavesKingExposed(currentRecord.state)) {

																if (!flipMode
																		&& soundOn)
																	TT365.playSound(R.raw.cch_warning);
															}

															else {

																byte target;
																synchronized (board) {
																	target = board.states[board.head][board.side].position
																			.getCell(
																					currentRecord.state.toX,
																					currentRecord.state.toY);
																}

																byte oldTurn;
																synchronized (this) {

																	oldTurn = turnSide;
																	// turnSide is -1 during the check so run() charges
																	// neither clock; it is restored if the move is
																	// illegal.
																	turnSide = (byte) (-1);
																}

																if (board
																		.canMove(
																				currentRecord.state.pieceCode,
																				currentRecord.state.fromX,
																				currentRecord.state.fromY,
																				currentRecord.state.toX,
																				currentRecord.state.toY)) {

																	board.makeMove(
																			currentRecord.state.pieceCode,
																			currentRecord.state.fromX,
																			currentRecord.state.fromY,
																			currentRecord.state.toX,
																			currentRecord.state.toY);

																	// With redrawOnMove the piece is first shown half
																	// way, as for relayed moves.
																	if (redrawOnMove) {
																		try {
																			lastMovePiece = currentRecord.state.pieceCode;
																			lastMoveFromX = currentRecord.state.fromX;
																			lastMoveFromY = currentRecord.state.fromY;
																			lastMoveToX = currentRecord.state.toX;
																			lastMoveToY = currentRecord.state.toY;
																			synchronized (this) {

																				board2.setCell(
																						heldCol,
																						heldRow,
																						(byte) 0);
																			}

																			drawingMove = true;
																			redrawIfReady();

																		} catch (Throwable err) {
																		}
																		drawingMove = false;
																	}
																	synchronized (this) {
																		turnSide = (byte) (1 - oldTurn);
																		countA++;
																		baseCounts[myDirection]++;
																		// In the extra period each completed block of
																		// limitCounts[1] moves renews it: after 5 moves the
																		// clock returns to 2 minutes.
																		if (extendedA
																				&& countA >= limitCounts[1]) {
																			timeLeft[myDirection] = baseTimes[1];
																			moveElapsed = 0;
																			elapsedMs[myDirection] = usedTime[myDirection] = 0;
																			countA = 0;
																			counts[myDirection] = limitCounts[1];
																			baseCounts[myDirection] = 0;
																		} else {

																			// The move's time is measured from moveStartMs; if
																			// the clock went backwards it is charged 100 ms.
																			if (currentTimeMillis > moveStartMs)
																				moveElapsed = (int) (currentTimeMillis - moveStartMs);
																			else
																				moveElapsed = 100;
																		}

																		board2.setCell(
																				heldCol,
																				heldRow,
																				(byte) 0);
																		board2.setCell(
																				pickA,
																				pickB,
																				heldPiece);

																		usedTime[myDirection] += moveElapsed;
																		elapsedMs[myDirection] = usedTime[myDirection];
																		currentRecord.start = usedTime[myDirection];
																		currentRecord.end = timeLeft[myDirection];

																		if (myDirection == 1)
																			roundCount++;
																		// lastTime, the round the board is drawn at (handleMove), counts red's moves by tap as it does the relayed ones.
																		if (myDirection == playerSide)
																			lastTime++;

																		// quietMoves is reset by any capture.
																		if (target == 0)
																			quietMoves++;
																		else
																			quietMoves = 0;

																		long delta = timeLeft[myDirection]
																				- elapsedMs[myDirection];

																		deadlineB = deadlineA;
																		deadlineA = delta;
																	}

																	// 取消选中
																	synchronized (this) {
																		// The old selection is cleared and the marker moved
																		// to the destination. heldCol/heldRow = -1 means
																		// nothing is picked.
																		setSelection(
																				heldCol,
																				heldRow);
																		// -1 in heldCol and heldRow means nothing is picked.
																		heldCol = heldRow = (byte) (-1);
																		dragX = dragY = -1;
																		heldPiece = 0;
																		setMarker(
																				pickA,
																				pickB);
																	}

																	TT365.requestRepaint((LayoutPanel) this);
																	moveMade = true;

																	if (!flipMode
																			&& soundOn)
																		if (target == 0)
																			TT365.playSound(R.raw.cch_luozi);
																		else
																			TT365.playSound(R.raw.cch_eat);

																	// 检查对局结果并发送着法
																	SavedBoard savedData;
																	// When findSoldierRow returns -1 for the opponent
																	// this side wins at once, and packet 79 carries the
																	// result byte myDirection + 1.
																	if (board
																			.findSoldierRow(1 - myDirection) == -1) {

																		onGameOver(
																				myDirection + 1,
																				"");

																		byte[] roomId = ByteCodec
																				.encodeShort(gameNumber);
																		byte[] moveData = toBytes(currentRecord);
																		byte[] cmdData = new byte[moveData.length + 3];
																		System.arraycopy(
																				roomId,
																				0,
																				cmdData,
																				0,
																				2);
																		cmdData[2] = (byte) (myDirection + 1);
																		System.arraycopy(
																				moveData,
																				0,
																				cmdData,
																				3,
																				moveData.length);

																		connection
																				.onPacket(new Packet((byte) 79, cmdData));

																		savedData = new SavedBoard();
																		savedData.kind = 80;
																		savedData.data = cmdData;

																	} else {

																		// 连续未吃子步数达到100时结束对局
																		if (quietMoves < 100) {

																			// Chasing moves are only counted when fewer than two
																			// repeated checks are found and connection.remaining
																			// is below 2. More than two of either loses the
																			// game; exactly two sends a warning packet (81 or
																			// 84).
																			int repeats = board
																					.countRepeatedChecks();
																			int chases = (repeats >= 2 || connection.remaining >= 2) ? 0
																					: board.countChasingMoves();

																			if (repeats > 2
																					|| chases > 2) {

																				onGameOver(
																						2 - myDirection,
																						"");

																				byte[] roomId = ByteCodec
																						.encodeShort(gameNumber);
																				byte[] moveData = toBytes(currentRecord);
																				byte[] cmdData = new byte[moveData.length + 3];
																				System.arraycopy(
																						roomId,
																						0,
																						cmdData,
																						0,
																						2);
																				cmdData[2] = (byte) (2 - myDirection);
																				System.arraycopy(
																						moveData,
																						0,
																						cmdData,
																						3,
																						moveData.length);

																				connection
																						.onPacket(new Packet((byte) 79, cmdData));

																				savedData = new SavedBoard();
																				savedData.kind = 80;
																				savedData.data = cmdData;

																			} else {

																				synchronized (this) {
																					if (!paused) {
																						menuEnabled[0] = false;
																						menuEnabled[1] = true;
																						menuEnabled[2] = true;
																					}
																				}

																				if (repeats == 2) {

																					TT365.mainView
																							.showDialog(
																									MessageReader
																											.sideName(myDirection)
																											+ "长将，必须变着！",
																									0,
																									this);

																					byte[] roomId = ByteCodec
																							.encodeShort(gameNumber);
																					byte[] moveData = toBytes(currentRecord);
																					byte[] cmdData = new byte[moveData.length + 2];
																					System.arraycopy(
																							roomId,
																							0,
																							cmdData,
																							0,
																							2);
																					System.arraycopy(
																							moveData,
																							0,
																							cmdData,
																							2,
																							moveData.length);

																					connection
																							.onPacket(new Packet((byte) 81, cmdData));

																					savedData = new SavedBoard();
																					savedData.kind = 82;
																					savedData.data = cmdData;

																					if (!flipMode
																							&& soundOn)
																						TT365.playSoundDelayed(
																								R.raw.cch_warning,
																								750L, 0L);

																				} else if (chases == 2) {

																					TT365.mainView
																							.showDialog(
																									MessageReader
																											.sideName(myDirection)
																											+ "长打，必须变着！"
																											+ board.describeMaterial()
																											+ "。",
																									0,
																									this);

																					byte[] roomId = ByteCodec
																							.encodeShort(gameNumber);
																					byte[] moveData = toBytes(currentRecord);
																					byte[] cmdData = new byte[moveData.length + 2];
																					System.arraycopy(
																							roomId,
																							0,
																							cmdData,
																							0,
																							2);
																					System.arraycopy(
																							moveData,
																							0,
																							cmdData,
																							2,
																							moveData.length);

																					connection
																							.onPacket(new Packet((byte) 84, cmdData));

																					savedData = new SavedBoard();
																					savedData.kind = 85;
																					savedData.data = cmdData;

																					if (!flipMode
																							&& soundOn)
																						TT365.playSoundDelayed(
																								R.raw.cch_warning,
																								750L, 0L);

																				} else {

																					byte[] roomId = ByteCodec
																							.encodeShort(gameNumber);
																					byte[] moveData = toBytes(currentRecord);
																					byte[] cmdData = new byte[moveData.length + 2];
																					System.arraycopy(
																							roomId,
																							0,
																							cmdData,
																							0,
																							2);
																					System.arraycopy(
																							moveData,
																							0,
																							cmdData,
																							2,
																							moveData.length);

																					// An ordinary move is sent as packet 77 and logged
																					// as kind 78.
																					connection
																							.onPacket(new Packet((byte) 77, cmdData));

																					savedData = new SavedBoard();
																					savedData.kind = 78;
																					savedData.data = cmdData;

																					if (board
																							.isCheck()
																							&& !flipMode
																							&& soundOn)
																						TT365.playSoundDelayed(
																								R.raw.cch_jiang,
																								750L,
																								750L);
																				}
																			}
																		} else {

																			onGameOver(
																					0,
																					"");

																			byte[] roomId = ByteCodec
																					.encodeShort(gameNumber);
																			byte[] moveData = toBytes(currentRecord);
																			byte[] cmdData = new byte[moveData.length + 3];
																			System.arraycopy(
																					roomId,
																					0,
																					cmdData,
																					0,
																					2);
																			cmdData[2] = 0;
																			System.arraycopy(
																					moveData,
																					0,
																					cmdData,
																					3,
																					moveData.length);

																			connection
																					.onPacket(new Packet((byte) 79, cmdData));

																			savedData = new SavedBoard();
																			savedData.kind = 80;
																			savedData.data = cmdData;
																		}
																	}

																	// Every outcome above leaves one entry in the move
																	// log.
																	synchronized (this) {
																		pendingMessages
																				.add(savedData);
																	}

																} else {
																	synchronized (this) {
																		turnSide = oldTurn;
																	}
																}
															}
														}
													}
												} catch (Throwable err) {
													err.printStackTrace();
												}
											}
										}
									}

									// A tap that made no move still redraws the board to show the
									// selection.
									if (!moveMade)
										redrawIfReady();
								}
							}

							else if (viewMode > 0) {

								// Outside the board in view mode, pressedButton holds the index of the
								// pressed button, or -1 if none was hit.
								for (int idx = 0; idx < buttons.length; idx++)
									if (buttons[idx]
											.contains(originX, originY)) {

										pressedButton = idx;
										break;
									}

								// Only a hit repaints; the context menu opens on release in
								// setScroll.
								if (pressedButton != -1)
									TT365.requestRepaint((LayoutPanel) this);
								return;
							}
						}
					}
				}
			}

		} catch (Throwable err) {
			Log.i("KKK", "ex1=" + err.toString());
			err.printStackTrace();
		}
	}
	@Override
	public final void setBounds4(int x, int y, int w, int h) {
		// Only a real change of bounds marks layouts dirty, so repeated calls with the same size
		// cost nothing.
		if(this.boardRect3.left!= x
				|| this.boardRect3.top!= y
				|| this.boardRect3.width!= w
				|| this.boardRect3.height!= h){
			this.boardRect3.left=x;
			this.boardRect3.top=y;
			this.boardRect3.width=w;
			this.boardRect3.height=h;
			this.hasChatEnabled=true;
			this.hasSoundEnabled=true;
			if(settingsScreen!=null)settingsScreen.enabled = true;
			if(this.viewPanel!=null )viewPanel.needsRedraw = true;
			if(this.helpScreen!=null )helpScreen.needsLayout = true;
			if(this.spectatorList!=null )spectatorList.layoutDirty = true;
		}
	}
	public final void startGame(int whoSide, int firstTurn, boolean cont) {
		Log.i("KKK","begin, who="+whoSide+", fstLead="+firstTurn
				+", TT365.myName="+TT365.currentName
				+", mydir="+myDirection);
		// whoSide outside 0 and 1 is ignored.
		if (!(whoSide >= 0 && whoSide <= 1)) return;
		// After a finished game the sides swap first, so each player changes colour.
		if(this.finished)exchangeSides();
		playerSide = (byte) firstTurn;
		playerReady[whoSide] = true;
		heldPiece = 0;
		dragStartX = -1; dragStartY = -1;
		dragEndX = -1; dragEndY = -1;
		fromCol = -1; fromRow = -1;
		hintRow = -1; hintCol = -1;
		cursorRow = 7; cursorCol = 7;
		minRow=7; maxRow=7;
		// The position is cleared only by the first side to become ready; each call then places
		// the other side's pieces.
		if(!playerReady[1-whoSide])setGame(new Position(), false);
		placePieces(1-whoSide, cont);
		// A game starts once both are ready and none is running: restart runs when analysing,
		// paused or ended, otherwise the side-1 client sends the status command.
		if ((!active || paused || ended)
				&& playerReady[0] && playerReady[1]){
			if (analysing || paused || ended) 
				restart(true);
			else if (myDirection == 1) sendStatus();
		}
	}
	public final void onGameOver(int side, String reason) {// 0 -- draw
		// A second call after the game is over does nothing.
		if(!active)return;
		this.active = false;
		turnSide = -1;
		waitingReply = false;
		playerReady[0] = false;
		playerReady[1] = false;
		reason += "本局结果：";
		// side 0 is a draw worth 1 point each; otherwise side - 1 wins 2 points, so side 2 adds 2
		// to scores[1].
		if (side == 0) {
			reason += "和棋！";
			scores[0]++;
			scores[1]++;
		} else {
			reason += MessageReader.sideName(side - 1) + "胜！";
			scores[side - 1] += 2;
		}
		finished = true;
		int fileNo = 0;
		try{
			// Only live games are saved: with boardFlipped set the files are written here,
			// otherwise a save request is sent if a record was built.
			if(!fullScreen){
				saveGameRecord(side);
				if(this.boardFlipped){
					// refuse to save when the record folder already holds more than 1000 files
					{
						File basedir = new File(TT365.dataDir, "cchess");
						File bb = new File(basedir, "qipus");
						if (!basedir.exists() || !bb.exists()) {
							fileNo++;
						} else {
							File ff[] = bb.listFiles();
							if (ff == null || ff.length <= 1000) {
								fileNo++;
							} else {
								TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！",0,null);
							}
						}
					}
					if(fileNo>0){
						File f = saveRecordFile();
						if(f==null)TT365.mainView.showDialog("保存失败！",0,null);
						else TT365.mainView.showDialog("本局棋谱成功保存于["+f.getName()+"]，请在大厅里点棋谱菜单打开。", 0, null);					
					}
				}else if(saveData!=null){
					{
						String cmd = this.connection.serverAddress+":"+this.gameNumber+":AG2:Save:";
						TT365View.sendDBF(cmd);
					}
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		// board is dropped, so later moves are ignored until restart.
		board = null;
		TT365.mainView.showDialog(reason, 0, this);
		
		if (!paused) {
			if (startButton != null)
				startButton.visible = true;
			// The first three menu flags are cleared; the last stays as it was.
			for (int ii = 0 ; ii<this.menuEnabled.length-1; ii++)
				this.menuEnabled[ii] = false;
		}
		if(this.soundOn)TT365.recordStat(com.tt365.R.raw.cch_gameover, 1000L, 0L);
	 }

	/**
	 * draw() calls layoutViews while this is set; layoutViews itself only works when needsLayout
	 * is true.
	 */
	public boolean hasChatEnabled = true;
	/**
	 * Bounds last given to setBounds4, used to detect size changes.
	 */
	public Frame boardRect3 = new Frame();
	public ChatInputPanel helpScreen;
    byte resultCode;
    byte gameState;
    public int fontSize = 22;
    public byte level = 1;
    public byte round = 1;
    int selectedX = -1;
    int selectedY = -1;
    int selectedPiece = -1;
    boolean flipped = false;
    public int selectedPlayer = -1;
    public boolean needsRepaint = true;
    public int brightnessMode;
    public int brightnessValue;
    public int colorSlot;
    public boolean changed;
    public BoardScreen settingsScreen;
    public ChessPanel viewPanel;

    @Override
    public final void onItemClick(int index, String label, Object source) {
        // Undo, draw and resign send "address:game:AG:code:0:0" with codes 73, 46 and 44, and only
        // when the matching flag is on.
        if (source == mainMenu) {
            if (label.equals("悔棋")) {
                endPendingAnimation(true);
                if (menuEnabled[0]) {
                    String command = new StringBuilder(String.valueOf(connection.serverAddress)).append(":").append(gameNumber)
                            .append(":AG:73").append(":0:0").toString();
                    TT365View view = TT365.mainView;
                    TT365View.sendDBF(command);
                }
            } else if (label.equals("提和")) {
                endPendingAnimation(true);
                if (menuEnabled[1]) {
                    String command = new StringBuilder(String.valueOf(connection.serverAddress)).append(":").append(gameNumber)
                            .append(":AG:46").append(":0:0").toString();
                    TT365View view = TT365.mainView;
                    TT365View.sendDBF(command);
                }
            } else if (label.equals("认负")) {
                endPendingAnimation(true);
                if (menuEnabled[2]) {
                    String command = new StringBuilder(String.valueOf(connection.serverAddress)).append(":").append(gameNumber)
                            .append(":AG:44").append(":0:0").toString();
                    TT365View view = TT365.mainView;
                    TT365View.sendDBF(command);
                }
            } else if (label.equals("保存棋谱")) {
                endPendingAnimation(true);
                // During a game the record is built with result 4; the save request is sent only
                // when that succeeded.
                if (active) {
                    try {
                        saveGameRecord(4);
                    } catch (Throwable error) {
                        saveData = null;
                        error.printStackTrace();
                    }
                }
                if (saveData != null) {
                    String command = new StringBuilder(String.valueOf(connection.serverAddress)).append(":").append(gameNumber)
                            .append(":AG2:Save:").toString();
                    TT365View view = TT365.mainView;
                    TT365View.sendDBF(command);
                }
            } else if (label.equals("查看")) {
                endPendingAnimation(false);
                // The view panel is created once and covers everything below the top offset.
                if (viewPanel == null) {
                    viewPanel = new ChessPanel(this);
                    viewPanel.setBounds4(0, TT365.topOffset, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topOffset);
                    ListItem selected = TT365View.getSelectedPanel();
                    if (selected != null && selected == listItem) {
                        setEnabled(false);
                        TT365 app = TT365.instance;
                        TT365.isCurrentMark((LayoutPanel) this);
                    }
                }
            } else if (label.equals("聊天")) {
                endPendingAnimation(false);
                requestStart(true);
            } else if (label.equals("旁观者")) {
                endPendingAnimation(false);
                showSpectatorList(false);
            } else if (label.equals("接受聊天")) {
                // Toggles accepting chat, stores it and reports the change with refreshPlayers.
                canUndo = !canUndo;
                hasChat = canUndo;
                if (canUndo) {
                    mainMenu.checked[index] = true;
                } else {
                    mainMenu.checked[index] = false;
                }
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
                saveDisplaySettings();
                refreshPlayers();
            } else if (label.equals("开声音")) {
                soundOn = !soundOn;
                if (soundOn) {
                    mainMenu.checked[index] = true;
                } else {
                    mainMenu.checked[index] = false;
                }
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
                saveDisplaySettings();
            } else if (label.equals("走子动画")) {
                canSave = !canSave;
                if (canSave) {
                    mainMenu.checked[index] = true;
                } else {
                    mainMenu.checked[index] = false;
                }
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
                saveDisplaySettings();
            } else if (label.equals("背景")) {
                endPendingAnimation(false);
                showPopupMenu(screenWidth, dividerY);
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (label.equals("设置")) {
                endPendingAnimation(false);
                this.settingsScreen = new BoardScreen(this);
                BoardScreen screen = this.settingsScreen;
                int left = boardRect.left;
                int top = boardRect.top;
                int width = boardRect.width;
                int height = ChatLayout.screenHeight - boardRect.top;
                if (screen.leftRect.left != left || screen.leftRect.top != top || screen.leftRect.width != width
                        || screen.leftRect.height != height) {
                    screen.leftRect.left = left;
                    screen.leftRect.top = top;
                    screen.leftRect.width = width;
                    screen.leftRect.height = height;
                    screen.enabled = true;
                }
                this.settingsScreen.ready = true;
                ListItem selected = TT365View.getSelectedPanel();
                if (selected != null && selected == listItem) {
                    setEnabled(false);
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            } else if (label.equals("裁判")) {
                endPendingAnimation(false);
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (label.equals("帮助")) {
                endPendingAnimation(false);
                if (helpScreen == null) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("如何走子？\n");
                    buffer.append("当轮您下棋时，用手指点棋子，再点目的地。\n\n");
                    buffer.append("只有轮您下棋时，您才能悔棋。\n\n");
                    buffer.append("在聊天时，有几个图标按钮，它们是什么功能？\n");
                    buffer.append("如果您不知道某个图标按钮的功能，用手指按住它，然后拖动，就会弹出它的功能提示。\n\n");
                    buffer.append("在聊天时，如何进行文字输入？\n");
                    buffer.append("如果聊天框附近有键盘图标按钮，用手指点键盘图标按钮，就弹出软键盘；如果聊天框附近没有键盘图标按钮，用手指点聊天输入框，就弹出软键盘。\n");
                    helpScreen = new ChatInputPanel(this, 0);
                    helpScreen.setText(buffer.toString());
                    helpScreen.title = "帮助";
                    ListItem selected = TT365View.getSelectedPanel();
                    if (selected != null && selected == listItem) {
                        setEnabled(false);
                        TT365 app = TT365.instance;
                        TT365.isCurrentMark((LayoutPanel) this);
                    }
                }
            } else if (label.equals("半屏模式")) {
                // Half-screen toggle: scroll offsets reset, and a real change marks layouts,
                // table, settings and panels for redraw.
                mainMenu.checked[index] = !mainMenu.checked[index];
                if (backgroundMenu != null) {
                    backgroundMenu.scrollOffset = 0;
                }
                if (contextMenu != null) {
                    contextMenu.scrollOffset = 0;
                }
                if (boardSizeMenu != null) {
                    boardSizeMenu.scrollOffset = 0;
                }
                if (mainMenu != null) {
                    mainMenu.scrollOffset = 0;
                }
                boolean halfScreen = mainMenu.checked[index];
                if (chatOpen != halfScreen) {
                    chatOpen = halfScreen;
                    needsLayout = true;
                    needsRepaint = true;
                    if (playerTable != null) {
                        playerTable.scrollX = 0;
                        playerTable.scrollY = 0;
                    }
                    if (this.settingsScreen != null) {
                        this.settingsScreen.enabled = true;
                    }
                    if (viewPanel != null) {
                        viewPanel.needsRedraw = true;
                    }
                    if (helpScreen != null) {
                        helpScreen.needsLayout = true;
                    }
                    if (inputToolbar != null) {
                        inputToolbar.dirty = true;
                    }
                    saveDisplaySettings();
                }
                // Entering half screen lays out at once; leaving it only re-enables the panel.
                if (chatOpen) {
                    layoutViews();
                    layoutBoard();
                    setVisible(false);
                } else {
                    setEnabled(true);
                }
                endPendingAnimation(true);
            } else if (label.equals("最大化棋盘")) {
                endPendingAnimation(false);
                mainMenu.checked[index] = !mainMenu.checked[index];
                if (mainMenu.checked[index]) {
                    boardFlag = 1;
                } else {
                    boardFlag = 0;
                }
                needsRepaint = true;
                TT365.mainView.isReady2();
                saveDisplaySettings();
            } else if (label.equals("取消")) {
                endPendingAnimation(true);
            } else if (label.equals("离去")) {
                // The question is sent as an event; during a running, unforfeited game it warns of
                // a penalty for leaving.
                drawOffered = true;
                String question = "确认离去吗？";
                if (active && !paused && !forfeited) {
                    question = "逃跑罚分，退出吗？";
                }
                endPendingAnimation(true);
                TT365.mainView.postEvent("TT_AskDia2",
                        "BD_Left:" + connection.serverAddress + ":" + (int) gameNumber + ":" + question);
            }
        } else if (source == backgroundMenu) {
            consumeFlags();
            if (index < 0) {
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index < TT365.backgroundNames.length) {
                // A built-in background loads its stored theme or the defaults for its index; with
                // neither, the first three get no brightness change and the rest darken by 50
                // percent.
                backgroundFileName = null;
                this.backgroundIndex = index;
                brightnessPanel.selectedIndex = 0;
                brightnessPanel.brightness = 0;
                brightnessPanel.contrast = 0;
                int[] theme = ThemeStore.readTheme("cchess", TT365.backgroundKeys[this.backgroundIndex]);
                if (theme == null || theme.length < 6) {
                    theme = ThemeStore.getThemeColors(this.backgroundIndex);
                }
                if (theme != null && theme.length > 5) {
                    brightnessMode = theme[0];
                    brightnessValue = theme[1];
                    textColor1 = new ArgbColor(theme[2], false);
                    textColor2 = new ArgbColor(theme[3], false);
                    textColor3 = new ArgbColor(theme[4], false);
                    textColor4 = new ArgbColor(theme[5], false);
                    if (brightnessValue <= 0) {
                        brightnessMode = 0;
                    }
                    if (brightnessMode == 1) {
                        brightnessPanel.selectedIndex = 1;
                        brightnessPanel.brightness = brightnessValue;
                    } else if (brightnessMode == -1) {
                        brightnessPanel.selectedIndex = 2;
                        brightnessPanel.contrast = brightnessValue;
                    }
                } else if (index < 3) {
                    brightnessMode = 0;
                    brightnessValue = 0;
                } else {
                    brightnessMode = -1;
                    brightnessValue = 50;
                }
                boardOffsetX = brightnessMode;
                boardOffsetY = brightnessValue;
                changed = false;
                // dirty makes the next frame reload the background.
                dirty = true;
                backgroundMenu.hoverRow = index;
                backgroundMenu.dragging = false;
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index == TT365.backgroundNames.length) {
                backgroundMenu.dragging = false;
                TT365View view = TT365.mainView;
                // Starts the file picker; onFileReady receives the chosen file.
                TT365View.startTreeGen((FileCallback) this);
            } else if (index == TT365.backgroundNames.length + 1) {
                // The brightness popup opens beside the background menu, level with the chosen
                // row, and is kept between the top offset and dividerY.
                if (backgroundFileName != null || this.backgroundIndex != -1) {
                    int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
                    brightnessPanel.rowHeight = itemHeight;
                    int popupHeight = itemHeight * brightnessPanel.labels.length + 10;
                    int popupWidth = 120;
                    Paint paint = ChatLayout.paintBelow1;
                    for (int i = 0; i < brightnessPanel.labels.length; i++) {
                        int labelWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2
                                + (int) paint.measureText(brightnessPanel.labels[i]);
                        if (popupWidth < labelWidth) {
                            popupWidth = labelWidth;
                        }
                    }
                    int popupX = backgroundMenu.bounds.left + backgroundMenu.bounds.width;
                    int rowCenterY = backgroundMenu.bounds.top + 3 + backgroundMenu.getRowHeight() * index
                            + backgroundMenu.getRowHeight() / 2 - popupHeight / 2;
                    if (popupX + popupWidth > screenWidth) {
                        popupX = screenWidth - popupWidth;
                    }
                    if (popupX < 0) {
                        popupX = 0;
                    }
                    int popupY = rowCenterY - popupHeight / 5;
                    if (popupY < TT365.topOffset) {
                        popupY = TT365.topOffset;
                    }
                    if (popupY + popupHeight > dividerY) {
                        popupY = dividerY - popupHeight;
                    }
                    if (popupY < TT365.topOffset) {
                        popupY = TT365.topOffset;
                        popupHeight = dividerY - popupY;
                    }
                    brightnessPanel.selectedIndex = 0;
                    brightnessPanel.brightness = 0;
                    brightnessPanel.contrast = 0;
                    if (brightnessValue <= 0) {
                        brightnessMode = 0;
                    }
                    if (brightnessMode == 1) {
                        brightnessPanel.selectedIndex = 1;
                        brightnessPanel.brightness = brightnessValue;
                    } else if (brightnessMode == -1) {
                        brightnessPanel.selectedIndex = 2;
                        brightnessPanel.contrast = brightnessValue;
                    }
                    brightnessPanel.setBounds(popupX, popupY, popupWidth, popupHeight);
                    brightnessPanel.pressed = true;
                    backgroundMenu.dragging = true;
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((LayoutPanel) this);
                    return;
                }
                TT365.mainView.showDialog("未选定背景图片，不需要进行亮度调整！", 0, null);
            } else if (index >= TT365.backgroundNames.length + 2 && index < TT365.backgroundNames.length + 6) {
                // Rows for the four colours map to colour index 0 to 3; the colour picker later
                // calls setValue and getValue.
                colorSlot = index - TT365.backgroundNames.length - 2;
                colorIndex = colorSlot;
                TT365View.colorSource = this;
                backgroundMenu.dragging = false;
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
                TT365.mainView.log("TT_ColorPDia");
            } else {
                consumeFlags();
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            }
        } else if (source == boardSizeMenu) {
            if (brightnessPanel.selectedIndex == 1) {
                // Entry i sets the brightness or contrast to (i + 1) × 2, so entry 24 gives 50.
                brightnessPanel.setBrightness((index + 1) * 2);
            } else if (brightnessPanel.selectedIndex == 2) {
                brightnessPanel.setContrast((index + 1) * 2);
            }
            boardSizeMenu.dragging = false;
            TT365 app = TT365.instance;
            TT365.isCurrentMark((LayoutPanel) this);
        } else if (source == contextMenu) {
            // Offline, the first four entries only show a message.
            if (ChatManager.sendThread == null && index < 4) {
                contextMenu.dragging = false;
                TT365.mainView.showDialog("您目前TT已离线，无法执行此操作！", 0, null);
            } else {
                PendingItem item;
                if (selectedPlayer != -1) {
                    item = new PendingItem();
                    item.text = players[selectedPlayer].title;
                } else {
                    item = null;
                }
                if (item != null) {
                    if (label.equals("加为TT好友")) {
                        contextMenu.dragging = false;
                        TT365.startAddFriend(item);
                    } else if (label.equals("看资料")) {
                        contextMenu.dragging = false;
                        SaveData profile = ChatManager.getPeerInfo(item.text);
                        TreeNode card = new TreeNode();
                        card.name = item.text;
                        card.id = players[selectedPlayer].timestamp;
                        profileEditor = new ProfileEditor(card, profile, true, this, 0);
                        profileEditor.setBounds4(0, TT365.topOffset, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topOffset);
                        ChatManager.putGroupInfo(card.name, profileEditor);
                        profileEditor.loadProfile();
                    } else if (label.equals("看相册")) {
                        contextMenu.dragging = false;
                        albumView = new PhotoAlbumView(item.text, item.time, true, this, 0);
                        albumView.setBounds4(0, TT365.topOffset, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topOffset);
                        ChatManager.putProfile(item.text, albumView);
                        albumView.loadList();
                    } else if (label.equals("看微博")) {
                        contextMenu.dragging = false;
                        com.tt365.blacklist.data.TreeNode target = new com.tt365.blacklist.data.TreeNode();
                        target.title = item.text;
                        blogView = new WeiboPage(item.text, item.time, target, 2, this, 0);
                        blogView.setBounds4(0, TT365.topOffset, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topOffset);
                        ChatManager.putContact(item.text, blogView);
                        blogView.load();
                    } else if (label.equals("头像动画")) {
                        // Toggles avatar animation and stores it as byte 6 of ints.tt.
                        contextMenu.checked[index] = !contextMenu.checked[index];
                        if (contextMenu.checked[index]) {
                            animLevel = 1;
                        } else {
                            animLevel = 0;
                        }
                        contextMenu.redraw();
                        saveIntSettings();
                    } else {
                        contextMenu.dragging = false;
                        TT365.mainView.isReady2();
                    }
                } else {
                    contextMenu.dragging = false;
                    TT365.mainView.isReady2();
                }
            }
        } else if (source == fontMenu) {
            // Applies the chosen font to the chat style, stores it and restyles the selected text.
            TT365.chatFont.fontName = label;
            FontTable.clampFont(TT365.chatFont);
            ChatFontStore.saveChatFont();
            fontMenu = null;
            confirm(false);
            TT365 app = TT365.instance;
            TT365.isCurrentMark((LayoutPanel) this);
        } else if (source == fontSizeMenu) {
            int size = Integer.parseInt(label);
            TT365.chatFont.fontSize = size;
            FontTable.clampFont(TT365.chatFont);
            ChatFontStore.saveChatFont();
            fontSizeMenu = null;
            confirm(false);
            TT365 app = TT365.instance;
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    // Places the back row, cannons and pawns for the given side (0 or 1).
    public final void placePieces(int side, boolean update) {
        // Side 0 fills row 9 with codes 9 to 13, cannons on row 7 and pawns on row 6 with 8 added;
        // side 1 uses rows 0, 2 and 3 with codes 1 to 7. The centre of side 0's back row gets 8 +
        // 1 = 9.
        int column = 0;
        int[] backRow = {5, 4, 3, 2, 1, 2, 3, 4, 5};
        for (int i = 0; i < 9; i++) {
            board2.setCell(i, 9 - side * 9, (1 - side) * 8 + backRow[i]);
        }
        board2.setCell(1, 7 - side * 5, (1 - side) * 8 + 6);
        board2.setCell(7, 7 - side * 5, (1 - side) * 8 + 6);
        for (; column < 9; column += 2) {
            board2.setCell(column, 6 - side * 3, (1 - side) * 8 + 7);
        }
        returnToMenu(update);
    }
	byte turnState;

	CellView[] cursorSprites = new CellView[1];
	public Frame arrowPaintSet = new Frame();

	/**
	 * Tooltip button from showPopup; any press clears it.
	 */
	public Button activeDialog;
	public GameRecord moveData;


	@Override
	public final void draw(Canvas canvas)
	{
		try {
			// The animation timer and its task are dropped on every frame. Cancel errors are
			// ignored so that drawing still goes ahead.
			try { if (animTimer != null) animTimer.cancel(); } catch (Throwable e) {}
			// Effects are marked inactive so that only avatars drawn in this frame register again.
			animTask = null;
			animTimer = null;
			{
				if (effects != null) {
					try {
						for (int i = 0; i < effects.size; ++i) {
							Piece piece = ViewPool.get(effects, i);
							if (piece != null) piece.active = false;
						}
					} catch (Throwable e) {}
				}
				pendingCount = 0;
			}
			// Layout runs lazily inside draw so size changes take effect on the next frame.
			if (hasChatEnabled) layoutViews();
			if (hasSoundEnabled) layoutBoard();

			if (settingsScreen != null && settingsScreen.ready) {
				BoardScreen boardcache = settingsScreen;
				if (boardcache.enabled) {
					// recompute the split between the two panels and the divider bar
					boardcache.enabled = false;
					// The settings divider is as thick as the largest of three heights: lines of
					// 16, 20 and 14 pixels give 40, 38 and 87, so 87; its length is at least 120.
					int dragbarHeight1 = ChatLayout.lineHeightBelow1 * 2 + 8;
					int dragbarHeight2 = ChatLayout.lineHeight + 10 + 8;
					int dragbarHeight3 = ChatLayout.lineHeightBelow2 + 68 + 5;

					int dragbarHeight = dragbarHeight1;

					if (dragbarHeight < dragbarHeight2) {
						dragbarHeight = dragbarHeight2;
					}
					if (dragbarHeight < dragbarHeight3) {
						dragbarHeight = dragbarHeight3;
					}

					int dragbarWidth = 120;
					if (dragbarWidth < ChatLayout.lineHeightBelow2 + 6 + dragbarHeight) {
						dragbarWidth = ChatLayout.lineHeightBelow2 + 6 + dragbarHeight;
					}

					if (boardcache.leftRect.width >= boardcache.leftRect.height)
					{
						boardcache.divider.setBounds(boardcache.leftRect.left+boardcache.leftRect.width-dragbarWidth,boardcache.leftRect.top,dragbarWidth,boardcache.leftRect.height);
						boardcache.rightRect.left = boardcache.leftRect.left;
						boardcache.rightRect.top = boardcache.leftRect.top;
						boardcache.rightRect.width = boardcache.leftRect.width - dragbarWidth;
						boardcache.rightRect.height = boardcache.leftRect.height;
					}
					else
					{
						boardcache.divider.setBounds(boardcache.leftRect.left,boardcache.leftRect.top+boardcache.leftRect.height-dragbarWidth,boardcache.leftRect.width,dragbarWidth);
						boardcache.rightRect.left = boardcache.leftRect.left;
						boardcache.rightRect.top = boardcache.leftRect.top;
						boardcache.rightRect.width = boardcache.leftRect.width;
						boardcache.rightRect.height = boardcache.leftRect.height - dragbarWidth;
					}

					// When the remaining area is at least 1.5 times as wide as high the panels sit
					// side by side at 2/3 and 1/3; otherwise they stack.
					if (boardcache.rightRect.width >= (boardcache.rightRect.height*3/2))
					{
						boardcache.horizontal = false;

						boardcache.leftPanel.setBounds(boardcache.rightRect.left,boardcache.rightRect.top,(boardcache.rightRect.width*2)/3,boardcache.rightRect.height);

						boardcache.topRect.width = 3;
						boardcache.topRect.left = boardcache.leftPanel.bounds.left + boardcache.leftPanel.bounds.width;
						boardcache.topRect.top = boardcache.rightRect.top;
						boardcache.topRect.height = boardcache.rightRect.height;

						boardcache.rightPanel.setBounds8(boardcache.rightRect.left + (boardcache.rightRect.width*2)/3,boardcache.rightRect.top,boardcache.rightRect.width-(boardcache.rightRect.width*2)/3,boardcache.rightRect.height);
					}
					else
					{
						boardcache.horizontal = true;
						boardcache.leftPanel.setBounds(boardcache.rightRect.left,boardcache.rightRect.top,boardcache.rightRect.width,(boardcache.rightRect.height*2)/3);

						boardcache.topRect.height = 3;
						boardcache.topRect.top = boardcache.leftPanel.bounds.top + boardcache.leftPanel.bounds.height;
						boardcache.topRect.left = boardcache.rightRect.left;
						boardcache.topRect.width = boardcache.rightRect.width;

						boardcache.rightPanel.setBounds8(boardcache.rightRect.left,boardcache.topRect.top+boardcache.topRect.height,boardcache.rightRect.width,(boardcache.rightRect.top+boardcache.rightRect.height)-boardcache.topRect.top-boardcache.topRect.height);
					}
				}

				canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				boardcache.leftPanel.onDraw(canvas);
				boardcache.rightPanel.drawPanel(canvas);
				boardcache.divider.onDraw(canvas);

				TT365View.fillRightRect(canvas,boardcache.topRect);

				if (boardcache.dragState != -1) {
					TT365View.fillLeftRect(canvas,boardcache.dragRect);
					int dragAxis = boardcache.dragAxis;
					if (dragAxis != -1) {
						TT365View.drawArrowButton(canvas,boardcache.lastDragX, boardcache.lastDragY, dragAxis);
						return;
					}
				}
				return;
			}

			// A full-screen overlay draws alone and ends the frame.
			if (viewPanel != null) {
				viewPanel.draw(canvas);
				return;
			}

			if (helpScreen != null) {
				helpScreen.draw(canvas);
				return;
			}

			if (spectatorList != null) {
				spectatorList.draw(canvas);
				return;
			}

			if (profileEditor != null) {
				if (!profileEditor.destroyed) {
					profileEditor.draw(canvas);
					return;
				}
			}

			if (blogView != null) {
				if (!blogView.closed) {
					blogView.draw(canvas);
					return;
				}
			}

			if (albumView != null) {
				if (!albumView.closed) {
					albumView.draw(canvas);
					return;
				}
			}

			canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			drawBoard2(canvas);

			// A replay draws the base view and its five buttons instead of the chat area.
			if (fullScreen) {
				super.draw(canvas);

				for (int i = 0;i < replayButtons.length;++i) {
					replayButtons[i].draw(canvas);
				}
			}
			else {
				if (chatOpen) {
					playerTable.draw(canvas);
					drawLayers(canvas);

					ArgbColor panelColor = new ArgbColor(ArgbColor.PALETTE_17, true);

					sizePaint.setARGB(255, 0, 132, 132);
					sizePaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(boardRect2.left, boardRect2.top, boardRect2.left + boardRect2.width, boardRect2.top + boardRect2.height, sizePaint);

					panelColor = panelColor.lighten();
					sizePaint.setColor(panelColor.getArgb());

					if (autoMode) {
						canvas.drawLine(boardRect2.left, boardRect2.top, boardRect2.left, boardRect2.top + boardRect2.height - 1, sizePaint);
					}

					// The cursor sprite is centred in its area but kept at least 2 pixels from the
					// edges.
					int btnx = boardRect2.left + (boardRect2.width - cursorSprites[0].width) / 2;

					cursorSprites[0].height = boardRect2.height - 4;

					int btny = (boardRect2.height - cursorSprites[0].height) / 2;

					if (btnx < 2) {
						btnx = 2;
					}

					if (btny < 2) {
						btny = 2;
					}

					btny += boardRect2.top;

					cursorSprites[0].setPosition(btnx, btny);
					cursorSprites[0].draw(canvas);

					TT365View.fillRightRect(canvas,topRect);
					TT365View.fillRightRect(canvas,arrowPaintSet);
				}
				else {
					if (viewState == 1) {
						drawLayers(canvas);
						int openCount = TT365.getOpenItemCount();

						if (openCount > 0) {
							int iconSize = inputToolbar.bounds.height - 4;
							TT365.countBadge.setBounds(inputToolbar.sendButton.left - iconSize - ChatLayout.lineHeight / 2, inputToolbar.bounds.top + 2, iconSize, iconSize);
							TT365.countBadge.draw(canvas);
						}
						if (openCount > 1) {
							if (TT365.countPopup.visible) {
								TT365.countPopup.draw(canvas);
							}
						}

					}
					else {
						super.draw(canvas);
					}
				}

				if ((dragEdge == 1) || (dragEdge == 2))
				{
					TT365View.fillLeftRect(canvas,dragPanel);
					if (dragHighlight != -1) {
						TT365View.drawArrowButton(canvas,dragDrawX, dragDrawY, dragHighlight);
					}
				}
			}

			// Popups are drawn last so they cover the board and panels.
			canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			{
				if (backgroundMenu != null) {
					if (backgroundMenu.dragging) backgroundMenu.draw(canvas);
				}
				if (contextMenu != null) {
					if (contextMenu.dragging) contextMenu.draw(canvas);
				}

				if (brightnessPanel != null) {
					if (brightnessPanel.pressed) brightnessPanel.draw(canvas);
				}

				if (boardSizeMenu != null) {
					if (boardSizeMenu.dragging) boardSizeMenu.draw(canvas);
				}
				if (mainMenu.dragging) mainMenu.draw(canvas);

				canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				int count = TT365.getOpenItemCount();
				if (count > 0) {
					if ((chatOpen) || (viewState <= 0)) {
						int iconSize, isize, jsize;

						if (chatOpen) {
							iconSize = boardRect2.height - 4;
							isize = (boardRect2.height - iconSize) / 2;
							jsize = boardRect2.top + isize;
							isize = boardRect2.left + boardRect2.width + cursorSprites[0].left + cursorSprites[0].width - iconSize;
							isize = isize / 2;
						}
						else {
							iconSize = screenHeight - dividerY - 4;
							jsize = dividerY + (screenHeight - dividerY - iconSize) / 2;
							isize = screenWidth - ChatLayout.lineHeight / 2 - iconSize;
						}

						TT365.countBadge.setBounds(isize, jsize, iconSize, iconSize);
						TT365.countBadge.draw(canvas);
					}
					if (count > 1) {
						if (TT365.countPopup.visible) {
							TT365.countPopup.draw(canvas);
						}
					}
				}
			}
			if (activeDialog != null) activeDialog.drawButton(canvas);

			if (styleBar != null) styleBar.drawPanel(canvas);

			if (fontMenu != null) fontMenu.draw(canvas);
			if (fontSizeMenu != null) fontSizeMenu.draw(canvas);
			if (emojiPanel != null) emojiPanel.draw(canvas);
			if (pendingCount > 0) {
				layoutTopBox();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// A new thread starts only when none exists; run() clears gameThread when it ends, so the
		// next frame starts another.
		if (gameThread == null) {
			stopThinking();

			int k = 0;

			while ((k < 2) && (gameThread != null)) {

				++k;

				try {
					Thread.sleep(250);
				} catch (Throwable e) {}
			}

			gameThread = null;

			if (gameThread == null) {

				// The start time and the flag are set before start(), so the new thread sees
				// them.
				gameThread = new Thread(this);
				moveStartMs = System.currentTimeMillis();
				isDragging = false;


				gameThread.start();
			}
		}
	}


	/**
	 * Places the given list inside the left panel, keeping it above the bottom of the right panel.
	 */
	@Override
	public final void drawSprite(ScrollableList comp, int x, int y, int w, int h, boolean highlight) {

		// Keeps the list inside the left editor's width; if it is wider, it takes that full width.
		if ((x+w) > leftPanel2.bounds.left+leftPanel2.bounds.width) {
			x = (leftPanel2.bounds.left+leftPanel2.bounds.width) - w;
		}
		if (x < leftPanel2.bounds.left) {
			x = leftPanel2.bounds.left;
		}

		if ((x+w) > leftPanel2.bounds.left+leftPanel2.bounds.width) {
			x = leftPanel2.bounds.left;
			w = leftPanel2.bounds.width;
		}
		// Height never exceeds the span from the left editor's top to the right editor's bottom,
		// less 2.
		int maxHeight = (rightPanel2.bounds.top + rightPanel2.bounds.height) - leftPanel2.bounds.top - 2;
		if (h > maxHeight) {
			h = maxHeight;
		}

		// With highlight the list stays within the left editor's rows, otherwise within the right
		// editor's.
		if (highlight) {
			if ((y + h) > (leftPanel2.bounds.top+leftPanel2.bounds.height)) {
				y = (leftPanel2.bounds.top+leftPanel2.bounds.height) - h;
			}
			if (y < leftPanel2.bounds.top) {
				y = leftPanel2.bounds.top;
			}
		}
		else {
			if ((y + h) > (rightPanel2.bounds.top+rightPanel2.bounds.height)) {
				y = (rightPanel2.bounds.top+rightPanel2.bounds.height) - h;
			}
			if (y < rightPanel2.bounds.top) {
				y = rightPanel2.bounds.top;
			}
		}

		if ((y + h) > (rightPanel2.bounds.top+rightPanel2.bounds.height)) {
			y = (rightPanel2.bounds.top+rightPanel2.bounds.height) - h;
		}

		comp.setBounds(x, y, w, h);
	}


	public final void setMoveData(GameRecord data)
	{
		// Loads a replay record and starts at its first move.
		moveData = data;

		if ((moveData != null) && (moveData.moves != null)) {
			leftCount = moveData.moves.length;
		} else {
			leftCount = 0;
		}
		moveCursor = 0;
	}


	@Override
	public final void setPage(FrameInfo imageInfo,boolean bSavePage)
	{
		// Wraps a picked image as a file element and inserts it into the input editor.
		FileElement fileElement = new FileElement();

		fileElement.title = imageInfo.name;
		fileElement.file = imageInfo.file;
		fileElement.header = new FrameCursor(imageInfo.image);
		fileElement.widthHint = imageInfo.width;
		fileElement.heightHint = imageInfo.height;

		rightPanel2.insertFileElement(fileElement,false);
	}


	@Override
	public final void setSettings(FileSavePanel fileSavePanel)
	{
	}


	@Override
	public final void onDrag(Layout layout)
	{
		// Queued drag events move the dragged edge by the change since the last event.
		int isize = layout.left;
		int jsize = layout.top;

		if (dragEdge == 3) {
			int delta = jsize - touchStartY;
			if (delta != 0) {
				touchStartY = jsize;

				dragPanel.top += delta;

				// The chat divider stays below the top editor's top and leaves room for the
				// toolbar above the bottom of the chat area.
				if (dragPanel.top < leftPanel2.bounds.top)
					dragPanel.top = leftPanel2.bounds.top;
				else if (dragPanel.top+dragPanel.height+inputToolbar.bounds.height > bottomRect.top+bottomRect.height-1)
					dragPanel.top = bottomRect.top+bottomRect.height-1 - dragPanel.height - inputToolbar.bounds.height;

				dragDrawY = dragPanel.top+1;

				if (isReady()) drawFrame();
			}
		}
		else if (autoMode) {
			if (dragEdge == 1) {
				int delta = jsize - touchStartY;
				if (delta != 0) {
					dragPanel.top += delta;
					touchStartY = jsize;
					// In autoMode edge 1 moves vertically between the top bar and the screen
					// bottom, and edge 2 horizontally, leaving room for the cursor sprite.
					if (dragPanel.top < TT365.topBarHeight) dragPanel.top = TT365.topBarHeight;
					if (dragPanel.top+dragPanel.height > screenHeight-1) dragPanel.top = screenHeight-1 - dragPanel.height;
					dragDrawY = dragPanel.top+1;
					TT365.isCurrentMark((Resettable) this);
				}
			}
			else if (dragEdge == 2) {
				int delta = isize - touchStartX;
				if (delta != 0) {
					dragPanel.left += delta;
					touchStartX = isize;
					if (dragPanel.left < 0) dragPanel.left = 0;
					if (dragPanel.left+dragPanel.width > screenWidth-cursorSprites[0].width-4) dragPanel.left = screenWidth-cursorSprites[0].width-4 - dragPanel.width;
					dragDrawX = dragPanel.left+1;
					TT365.isCurrentMark((Resettable) this);
				}
			}
		}
		else if (dragEdge == 1) {
			int delta = isize - touchStartX;
			if (delta != 0) {
				dragPanel.left += delta;
				touchStartX = isize;
				if (dragPanel.left < 0) dragPanel.left = 0;
				if (dragPanel.left+dragPanel.width > screenWidth) dragPanel.left = screenWidth - dragPanel.width;
				dragDrawX = dragPanel.left+1;
				TT365.isCurrentMark((Resettable) this);
			}
		}
		else if (dragEdge == 2) {
			int delta = jsize - touchStartY;
			if (delta != 0) {
				dragPanel.top += delta;
				touchStartY = jsize;
				if (dragPanel.top < boardRect2.top+boardRect2.height) dragPanel.top = boardRect2.top+boardRect2.height;
				if (dragPanel.top+dragPanel.height > screenHeight) dragPanel.top = screenHeight - dragPanel.height;
				dragDrawY = dragPanel.top+1;
				TT365.isCurrentMark((Resettable) this);
			}
		}
	}


	public final void saveSkinSetting(ImageInfo paletteImage,ArgbColor color)
	{
		this.rightPanel = paletteImage;

		BitmapHolder.recycle(boardImage);

		try {
			boardImage = new BitmapHolder();

			if (paletteImage.fileName != null) {
				BitmapHolder.loadFromAssets(boardImage, TT365.mainView.getResources().getAssets(), paletteImage.fileName, 1);
			} else {
				BitmapHolder.loadFromFile(boardImage, paletteImage.file, 1);
			}

			this.boardLineColor = color;

			if (rightPanel != null) {
				try {
					// 1 for an asset name, 0 for a file
					byte type = 0;

					String f = null;

					if (rightPanel.fileName != null) {
						type = 1;
						f = rightPanel.fileName;
					} else if (rightPanel.file != null) {
						f = rightPanel.file.getName();
					}

					// Names shorter than 4 characters are not stored, matching loadBoardImage's
					// minimum.
					if ((f != null) && (f.length() >= 4)) {

						File f1 = new File(TT365.dataDir, "cchess");
						if (!f1.exists()) {
							f1.mkdir();
						}

						f1 = new File(f1, "stores");
						if (!f1.exists()) {
							f1.mkdir();
						}

						f1 = new File(f1, "qpset.tt");

						if (f1.exists()) {
							f1.delete();
						}

						f1.createNewFile();

						byte[] bArray = {type};
						byte[] bf = ByteCodec.encodeUtf8Prefixed(f);


						FileOutputStream fs = null;

						try {
							fs = new FileOutputStream(f1);
							fs.write(bArray);
							fs.write(bf);
							fs.flush();
						} catch (Throwable t) {}

						FileUtil.syncAndClose(fs);
					}
				} catch (Throwable t1) {
				}
			}
			saveIntSettings();
		} catch (Throwable e) {}
	}


	public final void savePieceSetting(ImageInfo setting,boolean flag)
	{
		this.leftPanel = setting;
		this.fixedSize = flag;

		BitmapHolder.recycle(piecesImage);

		try {
			BitmapHolder image = new BitmapHolder();

			if (setting.fileName != null) {
				BitmapHolder.loadFromAssets(image, TT365.mainView.getResources().getAssets(), setting.fileName, 1);
			} else {
				BitmapHolder.loadFromFile(image, setting.file, 1);
			}

			// The piece sheet changes only when a bitmap actually loaded. cellSize2 is one seventh
			// of its width, for example 308 px gives 44.
			if (image.bitmap != null) {
				piecesImage = image;
				cellSize2 = piecesImage.width / 7;
			}

			// A new sheet can change the cell size, so the board is laid out again.
			this.hasSoundEnabled = true;
			saveIntSettings();

			// 1 for an asset name, 0 for a file
			byte type = 0;

			String f = null;

			if (this.leftPanel.fileName != null) {
				type = 1;
				f = this.leftPanel.fileName;
			} else if (this.leftPanel.file != null) {
				f = this.leftPanel.file.getName();
			}

			if ((f != null) && (f.length() >= 4)) {

				File f1 = new File(TT365.dataDir, "cchess");
				if (!f1.exists()) {
					f1.mkdir();
				}

				f1 = new File(f1, "stores");
				if (!f1.exists()) {
					f1.mkdir();
				}

				f1 = new File(f1, "qiziset.tt");

				if (f1.exists()) {
					f1.delete();
				}

				f1.createNewFile();

				byte[] bArray = {type};
				byte[] bf = ByteCodec.encodeUtf8Prefixed(f);

				FileOutputStream fs = null;

				try {
					fs = new FileOutputStream(f1);
					fs.write(bArray);
					fs.write(bf);
					fs.flush();
				} catch (Throwable t) {}

				FileUtil.syncAndClose(fs);

			}
		} catch (Throwable t) {}
	}


	public final void setBoardStyle(ArgbColor color)
	{
		try {
			this.boardLineColor = color;
			saveIntSettings();
		} catch (Throwable t) {}
	}


	@Override
	public final void setItem(BitmapHolder image,int i,boolean flag)
	{
		// Inserts an emoticon into the input editor, sized to one line.
		CommandPacket msg = new CommandPacket(i);
		msg.attachment = image;
		msg.priority = ChatLayout.lineHeight;
		msg.channel = ChatLayout.lineHeight;
		rightPanel2.insertEmoticon(msg,false);
	}


	@Override
	public final void showPopup(String s,int x, int y, int w, int h, boolean flag) {
		// Shows a tooltip button at the given bounds until the next press.
		activeDialog = new Button(0);
		activeDialog.caption = s;
		activeDialog.setBounds(x, y, w, h);
		activeDialog.redraw();
	}

	public byte boardOrientation;

	public boolean soundEnabled;

	public boolean backgroundDirty;

	public boolean aiThinking;

	@Override
	public final void onFileReady(String name, File file) {
		// Copies the picked file into the background folder under a free name, deletes the source
		// and selects it.
		if (file.exists()) {
			File dstFile = new File(TT365.backgroundDir, name);
			try {
				if (dstFile.exists()) {
					String baseName = "";
					String ext = "";
					int idx = name.indexOf(".");
					if (idx != -1) {
						ext = name.substring(idx+1);
						baseName = name.substring(0,idx);
					} else {
						baseName = name;
					}
					// append _2, _3, ... until the name is free
					int c = 2;
					// The name is split at its first dot: "a.jpg" becomes "a_2.jpg", then
					// "a_3.jpg"; "x.tar.gz" becomes "x_2.tar.gz".
					String newName;
					while (true) {
						newName = baseName+"_"+c;
						if (!ext.equals("")) {
							newName += "."+ext;
						}
						dstFile = new File(TT365.backgroundDir, newName);
						if (!dstFile.exists()) {
							name = newName;
							break;
						}
						c++;
					}
				}
			} catch (Throwable e) {
				dstFile = new File(TT365.backgroundDir, name);
			}
			try {
				// If copying fails the current background stays selected.
				dstFile.createNewFile();
				FileUtil.copyFile(file, dstFile);
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
			try {
				file.delete();
			} catch (Throwable e) {

			}
			// A new custom background starts with no brightness change.
			backgroundFileName = name;
			boardOffsetX = 0;
			boardOffsetY = 0;
			changed = false;
			backgroundDirty = true;
			dirty = true;

			if (backgroundMenu!=null) {
				if (backgroundMenu.hoverRow!=TT365.backgroundNames.length) {
					backgroundMenu.hoverRow=TT365.backgroundNames.length;
				}
			}
			if (brightnessPanel!=null) {
				if (brightnessPanel.pressed) {
					brightnessPanel.pressed = false;
				}
			}

			TT365.mainView.stage = 0;
			TT365.isCurrentMark((Refreshable) this);
		}
	}

	@Override
	public final void setMode(short mode) {

	}

	@Override
	public final void setVisible(boolean visible) {

		// Ignored while settings, a view panel, help or the spectator list is open.
		if ((settingsScreen!=null&&settingsScreen.ready)||viewPanel!=null ||helpScreen != null
				|| spectatorList != null ) {
			return;
		}

		if (viewState == 1) {
			aiThinking = true;
		}
		if (aiThinking || chatOpen ) {
			aiThinking = false;
			if (!chatOpen) {
				viewState = 1;
			}
			if (visible) {
				TT365.mainView.isReady2();
			}
		}

		// Shows and refreshes the editors when the chat panels are on screen.
		if ((chatOpen ) || viewState == 1) {
			if (rightPanel2 != null) {
				rightPanel2.onShow();
				rightPanel2.invalidateView();
			}
			if (leftPanel2 != null) {
				leftPanel2.invalidateView();
			}

		}

	}

	@Override
	public final void onVisibilityChanged(boolean visible, boolean draw) {
		// Reloads each avatar whose cached image is newer than lastClickTime, checking the first
		// cache and then the second; any error stops the loop.
		if (visible) {
			boolean changed = false;
			for (int i = 0; i < 2; i++) {
				try {
					long timestamp = players[i].timestamp;
					if (timestamp != 0L) {
						File file = new File(TT365.dirCacheA,
								timestamp + ".ttjpg");
						if (!file.exists()) {
							file = new File(TT365.dirCacheG, timestamp
									+ ".ttjpg");
						}
						if (file.exists()&&file.lastModified()>=lastClickTime) {
							FrameCursor.release(avatarImages[i]);
							avatarImages[i] = FrameCursor.load(file);
							changed = true;
						}
					}
				} catch (Throwable e) {
					break;
				}
			}
			if (draw&&changed) {
				TT365.isCurrentMark((Refreshable) this);
			}
		}
	}

	public final void setTimes(short[] times) {
		// Needs four values in the order minutes, moves, minutes, moves; otherwise the defaults
		// are used.
		if (times != null && times.length >= 4) {
			try {
				initialMinutes[0] = times[0];
				initialMoves[0] = times[1];
				initialMinutes[1] = times[2];
				initialMoves[1] = times[3];
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			initTimeSettings();
		}
	}

	public final boolean containsName(String name) {
		// Linear search of the spectator id list.
		if (name == null || history == null) {
			return false;
		}
		boolean contains = false;
		for (int i = 0; i < history.size(); ++i) {
			String str = (String) history.get(i);
			if (str != null && str.equals(name)) {
				contains = true;
			}
		}
		return contains;
	}

	@Override
	public final boolean isOpen() {
		return this.emojiPanel != null;
	}

	public final void close() {
		this.emojiPanel = null;
		TT365.isCurrentMark((Refreshable) this);
	}

	public final void showTimeSetting(int type) {
		// Type 0 asks this side for times, 1 shows the opponent's request with agree and decline,
		// anything else only announces the agreed times.
		TT365View.dismissProgressDialog();
		boardOrientation = (byte) type;
		String title;
		if (boardOrientation == 0) {
			title = "请设置时间！";
		} else if (boardOrientation == 1) {
			title = "对方请求设置时间！";
		} else {
			title = "本局时间约定：";
		}

		LayoutInflater factory = LayoutInflater.from(TT365.instance);
		final View content = factory.inflate(R.layout.cch_st,
				null);

		if (boardOrientation == 1) {
			alertDialog = new AlertDialog.Builder(TT365.instance)
					.setTitle(title)
					.setView(content)
					.setPositiveButton("同意",
							new AckDialogListener(this))
					.setNegativeButton("放弃",
							new TimeSetListener(this)).create();
		} else {
			alertDialog = new AlertDialog.Builder(TT365.instance)
					.setTitle(title)
					.setView(content)
					.setPositiveButton("确定",
							new TimeParamsListener(this, content))
					.create();
		}
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.setOnKeyListener(new BackKeyBlockListener2(this));
		// The fields start with the current minutes and move counts.
		try {
			((EditText) content.findViewById(R.id.time1_tx))
					.setText(initialMinutes[0] + "");
			((EditText) content.findViewById(R.id.moveN1_tx))
					.setText(initialMoves[0] + "");
			((EditText) content.findViewById(R.id.time2_tx))
					.setText(initialMinutes[1] + "");
			((EditText) content.findViewById(R.id.moveN2_tx))
					.setText(initialMoves[1] + "");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		alertDialog.show();
	}

	@Override
	public final void setPosition(int x, int y) {
		try {
			// Pointer-move handler; movement is ignored while a replay button is held, and
			// otherwise the first matching layer gets it, as in setSize.
			if (fullScreen && lockedSlot != -1) {
				return;
			}
			if (settingsScreen != null&&settingsScreen.ready) {
				settingsScreen.onPointerMove(x, y);
			} else if (viewPanel != null) {
				viewPanel.setPosition(x, y);
			} else if (helpScreen != null) {
				helpScreen.onDrag(x, y);
			} else if (spectatorList != null) {
				spectatorList.setPosition(x, y);
			} else if (profileEditor != null && !profileEditor.destroyed) {
				profileEditor.setPosition(x, y);
			} else if (blogView != null && !blogView.closed) {
				blogView.setPosition(x, y);
			} else if (albumView != null && !albumView.closed) {
				albumView.setPosition(x, y);
			} else if (fontMenu != null && fontMenu.touching) {
				fontMenu.onDrag(x, y);
			} else if (fontSizeMenu != null && fontSizeMenu.touching) {
				fontSizeMenu.onDrag(x, y);
			} else if (styleBar != null && styleBar.pressed) {
				styleBar.onDrag(x, y);
			} else if (emojiPanel != null && emojiPanel.pressed) {
				emojiPanel.onDrag(x, y);
			} else if (leftPanel2 != null && leftPanel2.editMenu != null
					&& leftPanel2.editMenu.dragging && leftPanel2.editMenu.touching) {
				leftPanel2.editMenu.onDrag(x, y);
			} else if (leftPanel2 != null && leftPanel2.pasteMenu != null
					&& leftPanel2.pasteMenu.dragging && leftPanel2.pasteMenu.touching) {
				leftPanel2.pasteMenu.onDrag(x, y);
			} else if (rightPanel2 != null && rightPanel2.editMenu != null
					&& rightPanel2.editMenu.dragging && rightPanel2.editMenu.touching) {
				rightPanel2.editMenu.onDrag(x, y);
			} else if (rightPanel2 != null && rightPanel2.pasteMenu != null
					&& rightPanel2.pasteMenu.dragging && rightPanel2.pasteMenu.touching) {
				rightPanel2.pasteMenu.onDrag(x, y);
			} else if (boardSizeMenu != null && boardSizeMenu.dragging&&boardSizeMenu.touching) {
				boardSizeMenu.onDrag(x, y);
			} else if (brightnessPanel!=null&&brightnessPanel.pressed&&brightnessPanel.dragging){
				BrightnessPopup.warmUp();
			} else if (backgroundMenu != null && backgroundMenu.dragging&&backgroundMenu.touching) {
				backgroundMenu.onDrag(x, y);
			} else if (contextMenu != null && contextMenu.dragging&&contextMenu.touching) {
				contextMenu.onDrag(x, y);
			} else if (mainMenu != null && mainMenu.dragging&&mainMenu.touching) {
				mainMenu.onDrag(x, y);
			} else if (chatOpen && dragEdge > 0) {
				// Edge drags are queued with the time since lastSaveTime and handled in onDrag.
				Layout layout = new Layout();
				layout.flags = 1;
				layout.left = x;
				layout.top = y;
				layout.index = (int) (System.currentTimeMillis() - lastSaveTime);
				TT365.touchDispatcher.enqueue(layout);
			} else if (dragging && (chatOpen || viewState == 1)) {
				if (dragEdge == 3) {
					Layout layout = new Layout();
					layout.flags = 1;
					layout.left = x;
					layout.top = y;
					layout.index = (int) (System.currentTimeMillis() - lastSaveTime);
					TT365.touchDispatcher.enqueue(layout);
				} else if (inputToolbar.touching) {
					inputToolbar.onTouchMove(x, y);
				} else if (leftPanel2.touchActive) {
					leftPanel2.onTouchMove(x, y);
				} else if (rightPanel2.touchActive) {
					rightPanel2.onTouchMove(x, y);
				}
			} else if (playerTable != null && playerTable.touching&& chatOpen) {
				playerTable.onTouchMove(x, y);
			} else if (isLoadingSettings) {

				if (!isSavingSettings) {
					// Movement shorter than one line vertically is ignored.
					int dY = y > touchStartY ? y - touchStartY : touchStartY - y;
					int dX = x > touchStartX ? x - touchStartX : touchStartX - x;
					// ignore movements shorter than one line
					if (dY < lineHeight) {
						return;
					}
					isSavingSettings = true;
				}

				Layout l = new Layout();
				l.flags = 1;
				l.left = x;
				l.top = y;
				l.index = (int) (System.currentTimeMillis() - lastSaveTime);

			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void onRelease(Layout l) {
		// Edge 3 is the divider above the board area; dragging it resizes leftPanel2 and restacks
		// inputToolbar and rightPanel2 below it.
		if (dragEdge == 3) {
			// Only a real move of the divider resizes the left editor and restacks the toolbar and
			// right editor below it.
			if (dragPanel.top != chatDividerRect.top) {
				chatDividerRect.set(dragPanel);
				leftPanel2.bounds.height = chatDividerRect.top - bottomRect.top;
				inputToolbar.bounds.top = (chatDividerRect.top + chatDividerRect.height);
				rightPanel2.bounds.top = (inputToolbar.bounds.top + inputToolbar.bounds.height);
				// rightPanel2 fills to the bottom of bottomRect; with bottomRect top 400 and
				// height 400 and inputToolbar ending at 560, it gets height 240.
				rightPanel2.bounds.height = (bottomRect.top + bottomRect.height)
						- rightPanel2.bounds.top;
			}
		} else if (autoMode) {
			if (dragEdge == 1) {
				// In autoMode edge 1 sets the board's height; the area below it holds chat and
				// table.
				if (dragPanel.top != topRect.top) {
					topRect.set(dragPanel);
					boardRect.height = topRect.top - boardRect.top;
					dirty = true;
					arrowPaintSet.top = (topRect.top + topRect.height);
					arrowPaintSet.height = screenHeight - arrowPaintSet.top;
					bottomRect.top = arrowPaintSet.top;
					bottomRect.height = arrowPaintSet.height;
					leftPanel2.bounds.top = bottomRect.top;
					// Panels are pushed down only where they would overlap the one above, keeping
					// the stack leftPanel2, chatDividerRect, inputToolbar, rightPanel2 in order.
					if (leftPanel2.bounds.top > chatDividerRect.top) {
						// Panels move down only where they would overlap the one above, keeping
						// the order editor, divider, toolbar, editor.
						chatDividerRect.top = leftPanel2.bounds.top;
					}
					leftPanel2.bounds.height = chatDividerRect.top - leftPanel2.bounds.top;
					if (chatDividerRect.top + chatDividerRect.height > inputToolbar.bounds.top) {
						inputToolbar.bounds.top = chatDividerRect.top + chatDividerRect.height;
					}
					if (inputToolbar.bounds.top + inputToolbar.bounds.height > rightPanel2.bounds.top) {
						rightPanel2.bounds.top = inputToolbar.bounds.top + inputToolbar.bounds.height;
						rightPanel2.bounds.height = (bottomRect.top + bottomRect.height)
								- rightPanel2.bounds.top;
					}
					tableRect.top = arrowPaintSet.top;
					tableRect.height = boardRect2.top
							- arrowPaintSet.top;
				}
			} else if (dragEdge == 2) {
				if (dragPanel.left != arrowPaintSet.left) {
					// Edge 2 sets the width of the chat column; the table and cursor sprite area
					// take the rest.
					arrowPaintSet.set(dragPanel);
					bottomRect.width = arrowPaintSet.left
							- bottomRect.left;
					leftPanel2.bounds.width = bottomRect.width;
					chatDividerRect.width = bottomRect.width;
					inputToolbar.bounds.width = bottomRect.width;
					rightPanel2.bounds.width = bottomRect.width;
					tableRect.left = arrowPaintSet.left
							+ arrowPaintSet.width;
					tableRect.width = screenWidth - tableRect.left;
					boardRect2.left = tableRect.left;
					boardRect2.width = tableRect.width;
				}
			}
		} else {
			if (dragEdge == 1) {
				// Without autoMode edge 1 sets the board's width, and the right column holds table
				// and chat.
				if (dragPanel.left != topRect.left) {
					topRect.set(dragPanel);
					boardRect.width = topRect.left - boardRect.left;
					dirty = true;
					arrowPaintSet.left = (topRect.left + topRect.width);
					arrowPaintSet.width = screenWidth - arrowPaintSet.left;
					boardRect2.left = arrowPaintSet.left;
					boardRect2.width = arrowPaintSet.width;
					tableRect.left = arrowPaintSet.left;
					tableRect.width = arrowPaintSet.width;
					bottomRect.left = arrowPaintSet.left;
					bottomRect.width = arrowPaintSet.width;
					leftPanel2.bounds.width = bottomRect.width;
					chatDividerRect.width = bottomRect.width;
					inputToolbar.bounds.width = bottomRect.width;
					rightPanel2.bounds.width = bottomRect.width;
				}
			} else if (dragEdge == 2) {
				if (dragPanel.top != arrowPaintSet.top) {
					// Edge 2 divides the right column between table and chat.
					arrowPaintSet.set(dragPanel);
					tableRect.height = arrowPaintSet.top - tableRect.top;
					bottomRect.top = arrowPaintSet.top + arrowPaintSet.height;
					bottomRect.height = screenHeight - bottomRect.top;
					leftPanel2.bounds.top = bottomRect.top;
					if (leftPanel2.bounds.top > chatDividerRect.top) {
						chatDividerRect.top = leftPanel2.bounds.top;
					}
					leftPanel2.bounds.height = chatDividerRect.top - leftPanel2.bounds.top;
					if (chatDividerRect.top + chatDividerRect.height > inputToolbar.bounds.top) {
						inputToolbar.bounds.top = chatDividerRect.top + chatDividerRect.height;
					}
					if (inputToolbar.bounds.top + inputToolbar.bounds.height > rightPanel2.bounds.top) {
						rightPanel2.bounds.top = inputToolbar.bounds.top + inputToolbar.bounds.height;
						rightPanel2.bounds.height = (bottomRect.top + bottomRect.height)
								- rightPanel2.bounds.top;
					}
				}
			}
		}

		int dragTarget = dragEdge;
		// The drag ends; divider drags repaint only the chat area, others redraw the whole panel.
		dragEdge = -1;
		dragHighlight = -1;
		if(dragTarget==3) {
			if (isReady()) {
				drawFrame();
			}
		} else {
			setEnabled(true);
			setVisible(true);
		}
	}

	public final void addName(String name) {
		// Adds a spectator id unless already present.
		if (name == null || history == null) {
			return;
		}
		boolean contains = false;
		for (int i = 0; i < history.size(); ++i) {
			String str = (String) history.get(i);
			if (str != null && str.equals(name)) {
				contains = true;
			}
		}
		if (!contains) {
			history.add(name);
		}
	}

	public final void gotoStep(short step) {
		// Rewinds the live game to a half-step: step 5 gives move 3 with side 1.
		if (active) {
			// each move consists of two half-steps
			int moveIndex = (step + 1) / 2;
			int side = step % 2;
			dragEndX = -1;
			dragStartX = -1;
			fromCol = -1;
			fromRow = -1;
			hintRow = -1;
			hintCol = -1;
			// The turn follows the side of the step relative to playerSide.
			int firstSide = 1 - side;
			synchronized (this) {
				if (firstSide == 1) {
					turnSide = playerSide;
				} else {
					turnSide = (byte) (1 - playerSide);
				}
				waitingReply = false;
			}
			setGame(board.snapshotBoard(moveIndex, side), false);
			synchronized (board) {
				// History is a ring of 30 entries: head 2, 10 full moves and target 3 give (2 - 7
				// + 30) % 30 = 25.
				int stepsBack = board.fullMoves - moveIndex;
				// the history is kept in a ring of 30 entries
				board.head = (short) ((board.head - stepsBack + 30) % 30);
			}
			synchronized (this) {
				lastTime = (short) moveIndex;
				// The move log is trimmed to step entries.
				while (pendingMessages != null && pendingMessages.size() > step) // the record's moves as well
					pendingMessages.remove(pendingMessages.size() - 1);
			}
			synchronized (board) {
				board.fullMoves = (short) moveIndex;
				board.side = (byte) side;
				board.trimHistory();
			}
			TT365.isCurrentMark((Refreshable) this);
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {

		// With the bottom panel shown outside half screen, aiThinking is set so setVisible
		// restores the panel.
		if (viewState == 1) {
			if (!chatOpen)
				aiThinking = true;
		}

		// Pauses the surface and stops the editors' timers.
		if (TT365.mainView == TT365.surfaceView) {
			if (TT365.mainView.playing) {
				TT365.mainView.pause2();
			}
		}
		if (rightPanel2 != null) {
			rightPanel2.onHide();
			rightPanel2.stopTimer();
		}
		if (leftPanel2 != null) {
			leftPanel2.stopTimer();
		}
	}

	@Override
	public final void update() {
		// spectatorList must be cleared first, or setVisible would return early.
		spectatorList = null;
		// Clearing spectatorList before setVisible is required.
		setVisible(false);
		TT365.isCurrentMark((Refreshable) this);
	}

	public final void showPlayerLeft(int slot) {
		// Creates a replacement panel for the game, switches focus, removes this game from own
		// lists, tells the player and releases resources.
		ConnectionContext ctx = this.connection;
		ListItem previousItem = TT365View.getSelectedPanel();
		this.connection.createPanel(gameNumber, false);
		TT365View.clampSelectedIndex();
		ListItem currentItem = TT365View.getSelectedPanel();

		if (previousItem != null && previousItem != currentItem) {
			if (previousItem.panel != null) {
				previousItem.panel.setEnabled(false);
			}
			if (currentItem.panel != null) {
				currentItem.panel.setVisible(false);
			}
		}

		try {
			Book p = ctx.findInfoById(ctx.myId);
			Book.removePage(p, gameNumber);
			Book.removeMark(p, gameNumber);

		} catch (Throwable e) {
			e.printStackTrace();
		}
		TT365.mainView.isReady2();
		String player = players[slot].title;
		// An empty name is shown as 玩家.
		if (player == null || player.equals("")) {
			player = "玩家";
		}
		TT365.mainView.showDialog(
				player + "退出，游戏结束！", 0, null);

		this.reset2();

		if (!flipMode && soundEnabled) {
			TT365.recordEvent(
					R.raw.tableover);
		}
	}
  int pendingIndex;
  byte outcome;
  byte promotedPiece;
  public int baseSize = 22;
  public boolean[] sideFlags = new boolean[2];
  public byte firstLevel = 1;
  public byte secondLevel = 1;
  public boolean busy = false;
  int pieceRow = -1;
  int pieceCol = -1;
  boolean moved = false;
  boolean showHints = true;
  boolean thinking = false;
  CellView[] toolButtons = new CellView[1];
  int pressedTool = -1;
  public FrameCursor[] cursors = new FrameCursor[2];
  public HitBox[] playerBoxes = new HitBox[2];
  public int pressedPlayer = -1;
  public BitmapHolder imageButton = null;
  public boolean needsSwap = false;
  public Frame toolbarBounds = new Frame();
  public boolean useToolbarBounds = false;
  boolean holdStarted = false;
  boolean holdActive = false;
  public byte layoutMode = 0;
  public boolean skipRelease;
  public String message;
  public boolean startDeferred;
  public boolean released;
  public ScrollableList fontMenu;
  public ScrollableList fontSizeMenu;
  public boolean replayReady;
  public int pressedReplayButton = -1;

  @Override
  public final void setScroll(int x, int y) {
    try {
      // Pointer-up handler. In replay a button acts only if released over the same one it was
      // pressed on.
      if(replayMode && this.pressedReplayButton != -1) {
        int button = this.pressedReplayButton;
        this.pressedReplayButton = -1;
        replayButtons[button].disabled = false;
        if(isReady()) {
          replayButtons[button].drawToSurface();
        }
        int hit = -1;
        for(int i = 0; i < replayButtons.length; i++) {
          if(replayButtons[i].containsPoint(x, y)) {
            hit = i;
            break;
          }
        }
        // Replay controls: 0 steps forward, 1 steps back, 2 jumps to the end,
        // 3 rewinds to the start and the last one closes the viewer.
        if(hit == button) {
          if(hit == replayButtons.length - 1) {
            TT365View.removePanelByListener((LayoutPanel) this);
            TT365.mainView.isReady2();
            return;
          }
          if(hit == 0) {
            // Next posts one move to run(), which plays it with sound; the other buttons stay off
            // until that finishes.
            if(moveData != null && moveData.moves != null && moveCursor < leftCount) {
              replayButtons[1].enabled = false;
              replayButtons[2].enabled = false;
              replayButtons[3].enabled = false;
              postEvent(moveData.moves[moveCursor]);
              moveCursor++;
              refreshSoundButtons(false);
              TT365.requestRepaint((LayoutPanel) this);
            }
            return;
          }
          if(hit == 1) {
            boolean ready;
            synchronized(this) {
              ready = this.replayReady;
            }
            // Back rebuilds from the start and replays moves up to one before: at move 5 four are
            // replayed.
            if(ready && moveCursor > 0) {
              int target = moveCursor - 1;
              for(int col = 0; col < 9; col++) {
                for(int row = 0; row < 10; row++) {
                  board2.setCell(col, row, 0);
                }
              }
              placePieces(0, false);
              placePieces(1, false);
              restart(false);
              moveCursor = 0;
              synchronized(this) {
                for(int i = 0; i < target; i++) {
                  dispatchEvent(moveData.moves[i], false);
                }
              }
              moveCursor = target;
              refreshSoundButtons(false);
              TT365.requestRepaint((LayoutPanel) this);
              return;
            }
            return;
          }
          // End replays every remaining move at once, without sound.
          if(hit == 2) {
            if(moveData != null && moveData.moves != null) {
              boolean ready;
              synchronized(this) {
                ready = this.replayReady;
              }
              if(ready && moveCursor < leftCount) {
                while(moveCursor < leftCount) {
                  synchronized(this) {
                    dispatchEvent(moveData.moves[moveCursor], false);
                  }
                  moveCursor++;
                }
                refreshSoundButtons(false);
                TT365.requestRepaint((LayoutPanel) this);
                return;
              }
            }
            return;
          }
          // Start clears the board and places both sides anew.
          if(hit == 3) {
            boolean ready;
            synchronized(this) {
              ready = this.replayReady;
            }
            if(ready) {
              for(int col = 0; col < 9; col++) {
                for(int row = 0; row < 10; row++) {
                  board2.setCell(col, row, 0);
                }
              }
              placePieces(0, false);
              placePieces(1, false);
              restart(false);
              moveCursor = 0;
              refreshSoundButtons(false);
              TT365.requestRepaint((LayoutPanel) this);
              return;
            }
            return;
          }
        }
        return;
      }
      if(this.settingsScreen != null && this.settingsScreen.ready) {
        BoardScreen screen = this.settingsScreen;
        screen.invalidated = false;
        if(screen.dragState == 1) {
          Layout event = new Layout();
          event.flags = 2;
          event.left = x;
          event.top = y;
          event.index = (int)(System.currentTimeMillis() - screen.downTime);
          TT365.eventQueue.enqueue(event);
        } else if(screen.leftPanel.touchDown) {
          screen.leftPanel.postRelease(x, y);
        } else if(screen.rightPanel.touchActive) {
          screen.rightPanel.sendTouchDown(x, y);
        } else if(screen.divider.pressed) {
          screen.divider.onRelease(x, y);
        }
      } else if(viewPanel != null) {
        viewPanel.setScroll(x, y);
      } else if(helpScreen != null) {
        helpScreen.onRelease(x, y);
      } else if(profileEditor != null && !profileEditor.destroyed) {
        profileEditor.setScroll(x, y);
      } else if(blogView != null && !blogView.closed) {
        blogView.setScroll(x, y);
      } else if(albumView != null && !albumView.closed) {
        albumView.setScroll(x, y);
      } else if(spectatorList != null) {
        spectatorList.setScroll(x, y);
      } else if(fontMenu != null && fontMenu.touching) {
        fontMenu.onRelease(x, y);
      } else if(fontSizeMenu != null && fontSizeMenu.touching) {
        fontSizeMenu.onRelease(x, y);
      } else if(styleBar != null && styleBar.pressed) {
        styleBar.onRelease(x, y);
      } else if(emojiPanel != null && emojiPanel.pressed) {
        emojiPanel.onRelease(x, y);
      } else if(leftPanel2 != null && leftPanel2.editMenu != null && leftPanel2.editMenu.dragging && leftPanel2.editMenu.touching) {
        leftPanel2.editMenu.onRelease(x, y);
      } else if(leftPanel2 != null && leftPanel2.pasteMenu != null && leftPanel2.pasteMenu.dragging && leftPanel2.pasteMenu.touching) {
        leftPanel2.pasteMenu.onRelease(x, y);
      } else if(rightPanel2 != null && rightPanel2.editMenu != null && rightPanel2.editMenu.dragging && rightPanel2.editMenu.touching) {
        rightPanel2.editMenu.onRelease(x, y);
      } else if(rightPanel2 != null && rightPanel2.pasteMenu != null && rightPanel2.pasteMenu.dragging && rightPanel2.pasteMenu.touching) {
        rightPanel2.pasteMenu.onRelease(x, y);
      } else if(skipRelease) {
        skipRelease = false;
      } else if(TT365.titleBar.pressed) {
        TT365.titleBar.pressed = false;
        if(TT365.titleBar.contains(x, y)) {
          TT365.refresh((Refreshable) this);
        } else {
          hideOverlay();
        }
      } else if(TT365.noticeBar.shown) {
        TT365.noticeBar.onRelease(x, y);
      } else if(boardSizeMenu != null && boardSizeMenu.dragging && boardSizeMenu.touching) {
        boardSizeMenu.onRelease(x, y);
      } else if(brightnessPanel != null && brightnessPanel.pressed && brightnessPanel.dragging) {
        brightnessPanel.onTouchUp(x, y);
      } else if(backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
        backgroundMenu.onRelease(x, y);
      } else if(contextMenu != null && contextMenu.dragging && contextMenu.touching) {
        contextMenu.onRelease(x, y);
      } else if(mainMenu != null && mainMenu.dragging && mainMenu.touching) {
        mainMenu.onRelease(x, y);
      } else if(startButton != null && startButton.visible && startButton.disabled) {
        startButton.disabled = false;
        if(isReady()) {
          startButton.drawToSurface();
        }
        if(startButton.containsPoint(x, y)) {
          startButton.visible = false;
          if(needsSwap) {
            exchangeSides();
          }
          TT365.requestRepaint((LayoutPanel) this);
          sendBeginMsg(false);
        }
      } else if(chatOpen && dragEdge > 0) {
        Layout event = new Layout();
        event.flags = 2;
        event.left = x;
        event.top = y;
        event.index = (int)(System.currentTimeMillis() - lastSaveTime);
        TT365.eventQueue.enqueue(event);
      } else if(dragging && (chatOpen || viewState == 1)) {
        dragging = false;
        if(dragEdge == 3) {
          Layout event = new Layout();
          event.flags = 2;
          event.left = x;
          event.top = y;
          event.index = (int)(System.currentTimeMillis() - lastSaveTime);
          TT365.eventQueue.enqueue(event);
        } else if(inputToolbar.touching) {
          inputToolbar.onTouchUp(x, y);
        } else if(leftPanel2.touchActive) {
          leftPanel2.onTouchUp(x, y);
        } else if(rightPanel2.touchActive) {
          rightPanel2.onTouchUp(x, y);
        }
      } else if(playerTable != null && playerTable.touching && chatOpen) {
        playerTable.onTouchUp(x, y);
      } else if(holdStarted && holdActive) {
        holdStarted = false;
        holdActive = false;
        Layout event = new Layout();
        event.flags = 2;
        event.left = x;
        event.top = y;
        event.index = (int)(System.currentTimeMillis() - lastSaveTime);
      } else if(menuButtons[0] != null && menuButtons[0].disabled && viewState <= 0 && !chatOpen) {
        int expected = 0;
        if(menuButtons[0].disabled) {
          menuButtons[0].disabled = false;
          if(isReady()) {
            menuButtons[0].drawToSurface();
          }
        } else {
          expected = -1;
        }
        if(expected == hitTest(x, y)) {
          ListItem tab = TT365View.getSelectedPanel();
          if(tab != null && !replayMode && tab == listItem) {
            showPopupMenu(0, boardRect.top + boardRect.height, false);
            mainMenu.redraw();
          }
        }
      } else if(this.pressedTool != -1 && chatOpen) {
        toolButtons[this.pressedTool].disabled = false;
        if(isReady()) {
          toolButtons[this.pressedTool].drawToSurface();
        }
        int tool = this.pressedTool;
        this.pressedTool = -1;
        if(tool == 0) {
          int menuY = !useToolbarBounds ? toolButtons[tool].top + toolButtons[tool].height + 1 : toolbarBounds.top;
          showPopupMenu(toolButtons[tool].width / 2 + toolButtons[tool].left, menuY, !useToolbarBounds);
          mainMenu.redraw();
        }
      } else if(this.pressedPlayer != -1) {
        int player = this.pressedPlayer;
        this.pressedPlayer = -1;
        // Releasing on the pressed avatar opens its menu: five entries for a stranger, four for a
        // contact.
        if(playerBoxes[player].contains(x, y)) {
          selectedPlayer = player;
          try {
            hidePopups();
            int rowHeight = lineHeight + lineHeight;
            contextMenu.setRowHeight(rowHeight);
            TreeNode contact = null;
            if(selectedPlayer != -1) {
              contact = new TreeNode();
              contact.name = players[selectedPlayer].title;
            }
            if(contact != null && !contact.selected && !TT365.isInContacts(contact.name)) {
              contextMenu.labels = new String[5];
              contextMenu.labels[0] = "加为TT好友";
              contextMenu.labels[1] = "看资料";
              contextMenu.labels[2] = "看相册";
              contextMenu.labels[3] = "看微博";
              contextMenu.labels[4] = "头像动画";
            } else {
              contextMenu.labels = new String[4];
              contextMenu.labels[0] = "看资料";
              contextMenu.labels[1] = "看相册";
              contextMenu.labels[2] = "看微博";
              contextMenu.labels[3] = "头像动画";
            }
            int length = contextMenu.labels.length;
            contextMenu.checked = new boolean[length];
            for(int i = 0; i < length; i++) {
              contextMenu.checked[i] = false;
            }
            // The last entry toggles the avatar animation.
            if(avatarAnimation > 0) {
              contextMenu.checked[length - 1] = true;
            }
            int menuHeight = contextMenu.labels.length * rowHeight + 5;
            int menuWidth = 65;
            Paint paint = ChatLayout.paintBelow1;
            for(int i = 0; i < contextMenu.labels.length; i++) {
              int width = lineHeight * 2 + (int) paint.measureText(contextMenu.labels[i]);
              if(menuWidth < width) {
                menuWidth = width;
              }
            }
            // The menu goes left of the avatar in layout 2, otherwise right of it.
            int menuX = selectedPlayer != -1
                ? layoutMode == 2
                    ? playerBoxes[selectedPlayer].left - 3 - menuWidth
                    : playerBoxes[selectedPlayer].left + playerBoxes[selectedPlayer].width + 3
                : x;
            fitViewport(contextMenu, menuX, y - menuHeight / 5, menuWidth, menuHeight, TT365.topBarHeight + 1, boardRect.top + boardRect.height);
            contextMenu.dragging = true;
          } catch (Throwable e) {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
          }
        }
        TT365.requestRepaint((LayoutPanel) this);
      } else {
        holdStarted = false;
        holdActive = false;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public final void removeSavedName(String name) {
    // Removes only the first matching id.
    if(name != null && history != null) {
      for(int i = 0; i < history.size(); i++) {
        String saved = (String) history.get(i);
        if(saved != null && saved.equals(name)) {
          history.remove(i);
          return;
        }
      }
    }
  }

  @Override
  public final boolean confirm(boolean refresh) {
    // Applies the chat style to the selected text; returns whether anything changed.
    boolean applied = false;
    if(rightPanel2 != null && rightPanel2.selecting) {
      applied = rightPanel2.applyStyle(TT365.chatStyle);
      if(applied && refresh) {
        rightPanel2.invalidateView();
      }
    }
    return applied;
  }

  @Override
  public final BitmapHolder[] reset() {
    // Tool icons are loaded lazily, in the order 1, 0, 2.
    if(ChatFrame.toolIcons[0] == null) {
      ChatFrame.loadToolIcons();
    }
    return new BitmapHolder[]{ChatFrame.toolIcons[1], ChatFrame.toolIcons[0], ChatFrame.toolIcons[2]};
  }

  @Override
  public final int getValue() {
    // Current value of the colour selected for the picker.
    return colorIndex == 0 ? textColor1.getArgb()
        : colorIndex == 1 ? textColor2.getArgb()
        : colorIndex == 2 ? textColor3.getArgb()
        : textColor4.getArgb();
  }

  @Override
  public final void reset2() {
    // Releases images, screens and editors only once.
    if(!released) {
      released = true;
      BitmapHolder.recycle(imageButton);
      imageButton = null;
      if(leftPanel != null) {
        AnimatedImage.recycleFrames(leftPanel.frames);
        leftPanel.frames = null;
        AnimatedImage.recycleFrames(leftPanel.hoverFrames);
        leftPanel.hoverFrames = null;
        leftPanel = null;
      }
      if(rightPanel != null) {
        AnimatedImage.recycleFrames(rightPanel.frames);
        rightPanel.frames = null;
        AnimatedImage.recycleFrames(rightPanel.hoverFrames);
        rightPanel.hoverFrames = null;
        rightPanel = null;
      }
      if(gameScreen != null) {
        try {
          gameScreen.clear();
        } catch (Throwable e) {}
        gameScreen = null;
      }
      BitmapHolder.recycle(boardImage);
      boardImage = null;
      if(settingsScreen != null) {
        try {
          settingsScreen.destroy();
        } catch (Throwable e) {}
        settingsScreen = null;
      }
      if(dialog != null) {
        try {
          dialog.dismiss();
        } catch (Throwable e) {}
        dialog = null;
      }
      if(spectatorList != null) {
        try {
          spectatorList.reset2();
        } catch (Throwable e) {}
        spectatorList = null;
      }
      for(int i = 0; i < 2; i++) {
        FrameCursor.release(cursors[i]);
      }
      if(leftPanel2 != null) {
        leftPanel2.close();
      }
      if(rightPanel2 != null) {
        rightPanel2.close();
      }
    }
  }

  public final void showSaveDialog(String message) {
    // Only the text before the first colon is the action, and only "Save" builds a question.
    this.message = message;
    int colon = message.indexOf(":");
    if(colon != -1) {
      String action = message.substring(0, colon);
      String text = "";
      if(action.equals("Save")) {
        try {
          text = new StringBuffer().append("将把本局棋保存为：")
              .append(saveData.file.getName()).append("，确定保存吗？").toString();
        } catch (Throwable e) {
          text = "ex2=" + e.toString();
        }
      }
      AlertDialog confirmDialog = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(text)
          .setPositiveButton("同意", new SaveConfirmListener(this, action)).setNegativeButton("放弃", new DismissListener(this))
          .create();
      confirmDialog.setCanceledOnTouchOutside(false);
      confirmDialog.setCancelable(false);
      confirmDialog.setOnKeyListener(new BackKeyBlockListener(this));
      confirmDialog.show();
    }
  }

  public final void setBoardFlipped(boolean boardFlipped) {
    // Stores a new boardFlipped value in ints.tt.
    this.boardFlipped = boardFlipped;
    try {
      saveIntSettings();
    } catch (Throwable e) {}
  }

  @Override
  public final void onBack() {
    // Builds the font menu with three families on first use; later calls only move the check.
    if(fontMenu == null) {
      fontMenu = new ScrollableList(1, lineHeight, 0);
      fontMenu.enabled = true;
      String[] fonts = {"sans", "serif", "monospace"};
      fontMenu.labels = fonts;
      boolean[] checked = new boolean[3];
      for(int i = 0; i < fonts.length; i++) {
        if(fonts[i].equals(TT365.chatStyle.fontName)) {
          checked[i] = true;
          break;
        }
      }
      fontMenu.checked = checked;
      fontMenu.listener = this;
    } else {
      for(int i = 0; i < fontMenu.checked.length; i++) {
        fontMenu.checked[i] = false;
      }
      for(int i = 0; i < fontMenu.labels.length; i++) {
        if(fontMenu.labels[i].equals(TT365.chatStyle.fontName)) {
          fontMenu.checked[i] = true;
          break;
        }
      }
    }
    // The menu opens above the style bar and shrinks if it would reach the top bar.
    int rowHeight = lineHeight + lineHeight;
    fontMenu.setRowHeight(rowHeight);
    int menuHeight = rowHeight * fontMenu.labels.length + 5;
    // The menu opens above the style bar.
    int menuY = styleBar.bounds.top - menuHeight;
    int menuWidth = styleBar.buttons[0].width;
    int menuX = styleBar.buttons[0].left;
    Paint paint = ChatLayout.paintBelow1;
    for(int i = 0; i < fontMenu.labels.length; i++) {
      int width = lineHeight + 20 + fontSize * 4 / 5 + (int) paint.measureText(fontMenu.labels[i]);
      if(menuWidth < width) {
        menuWidth = width;
      }
    }
    if(menuY < TT365.topBarHeight) {
      menuY = TT365.topBarHeight;
      menuHeight = styleBar.bounds.top - menuY;
    }
    fontMenu.setBounds(menuX, menuY, menuWidth, menuHeight);
    fontMenu.dragging = true;
    fontMenu.redraw();
  }

  public final void requestStart(boolean redrawOnly) {
    // In half screen it repaints at once or when ready; otherwise it opens the bottom panel, or
    // defers until ready.
    if(chatOpen) {
      startDeferred = false;
      if(TT365.surfaceView != null) {
        if(redrawOnly) {
          TT365.requestRepaint((LayoutPanel) this);
        } else if(isReady() && !hasDialogOpen() && (TT365.mainView.frameCounter >= TT365.mainView.minFrames || TT365.mainView.frameCounter >= TT365.mainView.maxFrames)) {
          if(TT365.mainView.stage < 3) {
            TT365.mainView.isReady2();
          } else {
            drawFrame();
            dismissPopups();
          }
        }
      }
    } else {
      startDeferred = false;
      if(isReady() && !hasDialogOpen()) {
        viewState = 1;
        if(TT365.surfaceView != null) {
          if(redrawOnly) {
            TT365.requestRepaint((LayoutPanel) this);
          } else if(TT365.mainView.frameCounter >= TT365.mainView.minFrames || TT365.mainView.frameCounter >= TT365.mainView.maxFrames) {
            if(TT365.mainView.stage < 3) {
              TT365.mainView.isReady2();
            } else {
              drawFrame();
              dismissPopups();
            }
          }
        }
      } else {
        startDeferred = true;
      }
    }
  }

  /** Closes the open popup menus; true if one was open. */
  private boolean hidePopups() {
    // Unlike consumeFlags, the font menus are closed but kept.
    boolean closed = false;
    ScrollableList[] menus = {mainMenu, contextMenu, backgroundMenu, boardSizeMenu, fontMenu, fontSizeMenu};
    for(int i = 0; i < menus.length; i++) {
      if(menus[i] != null && menus[i].dragging) {
        menus[i].dragging = false;
        closed = true;
      }
    }
    if(brightnessPanel != null && brightnessPanel.pressed) {
      brightnessPanel.pressed = false;
      closed = true;
    }
    return closed;
  }

  /** A title-bar press released elsewhere: the bar is drawn unpressed again. */
  private void hideOverlay() {
    TT365.requestRepaint((LayoutPanel) this);
  }

  @Override
  public final boolean isFinished() {
    // Back key: closes the topmost layer in order; false means nothing was open.
    boolean handled = true;
    if(hidePopups()) {
      returnToMenu(false);
      TT365.mainView.isReady2();
    } else if(viewState > 0) {
      viewState = -1;
      TT365.mainView.isReady2();
    } else if(settingsScreen != null && settingsScreen.ready) {
      settingsScreen.ready = false;
      settingsScreen.destroy();
      settingsScreen = null;
      returnToMenu(false);
      TT365.mainView.isReady2();
    } else if(viewPanel != null) {
      viewPanel = null;
      returnToMenu(false);
      TT365.mainView.isReady2();
    } else if(helpScreen != null) {
      helpScreen = null;
      returnToMenu(false);
      TT365.mainView.isReady2();
    } else if(spectatorList != null) {
      spectatorList = null;
      returnToMenu(false);
      TT365.mainView.isReady2();
    } else {
      handled = false;
    }
    return handled;
  }
	public int boardX;
	int boardY;
	public int squareSize = 22;
	boolean clockPaused = false;
	public short localRoomId;

	public final void sendBeginMsg(boolean showWaiting)
	{
		// Shows a waiting notice when asked, then sends the begin packet.
		if (showWaiting)
		{
			TT365.mainView.postEventWithLevel("\u8bf7\u7a0d\u7b49", "\u7b49\u5f85\u5bf9\u624b\u5f00\u59cb", TT365View.waitType);
		}

		Log.i("KKK", "sendBeginMsg, mydir=" + myDirection);
		// Payload: game number (2 bytes), table id (2 bytes), own direction (1 byte)
		Packet packet = new Packet();
		// Packet 25 carries the game number, own id and direction.
		packet.type = 25;
		packet.payload = new byte[5];
		System.arraycopy(ByteCodec.encodeShort(gameNumber), 0, packet.payload, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(connection.myId), 0, packet.payload, 2, 2);
		packet.payload[4] = myDirection;
		connection.onPacket(packet);
	}

	public final void restart(boolean announce)
	{
		// Starts a new game: active, the first player to move, both clocks at the main period.
		synchronized (this)
		{
			active = true;
			turnSide = playerSide;
			waitingReply = false;
			deadlineA = -1L;
			deadlineB = -1L;

			for (int i = 0; i < 2; ++i)
			{
				elapsedMs[i] = extraUsed[i] = 0;
				timeLeft[i] = baseTimes[0];
			}
		}

		try
		{
			drawTimer(0);
			drawTimer(1);
		} catch (Throwable tr) {}

		synchronized (this)
		{
			lastState = 0;
			extendedA = extendedB = false;
			countA = countB = 0;

			for (int i = 0; i < 2; ++i)
			{
				counts[i] = limitCounts[0];
				baseCounts[i] = 0;
			}

			minRow = maxRow = cursorRow = 7;
			cursorCol = 7;
			lastTime = 0;
			// A new rules engine starts with spare set to this client's direction.
			board = new XiangqiBoard();
			board.spare = myDirection;
			pendingMessages = new ArrayList();
			// A replay's controls work from here on: the start position is set.
			replayReady = replayMode;
		}

		if (!paused)
		{
			setLastMove(7, 7);
		}

		checkAndRedraw(false);

		if (announce)
		{
			TT365.isCurrentMark((LayoutPanel) this);
		}

		synchronized (this)
		{
			moveStartMs = System.currentTimeMillis();
			// The start time doubles as the timestamp for record names.
			gameTimestamp = moveStartMs;
		}

		if (announce && !fullScreen && !flipMode && soundOn)
		{
			TT365.recordEventSecondary(R.raw.cch_begin);
		}
	}

	@Override
	public final boolean isPlaying()
	{
		// True only when the view is idle, this panel is selected and stage is at least 3;
		// otherwise a repaint is requested.
		boolean result = false;
		if (!TT365.mainView.running && isReady())
		{
			if (TT365.mainView.stage < 3)
			{
				TT365.isCurrentMark((LayoutPanel) this);
			}
			else
			{
				result = true;
			}
		}
		return result;
	}

	@Override
	public final void onOptionSelected(int xDiff, int yOffset)
	{
		// Brightness choice from the popup; stored and redrawn.
		boardOffsetX = xDiff;
		boardOffsetY = yOffset;
		changed = false;

		saveTheme();

		TT365.mainView.stage = 0;
		TT365.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final boolean isReady()
	{
		// Ready when the view is idle, no overlay is shown and this panel is selected.
		return !TT365.mainView.running && TT365View.overlay == null ? TT365View.isSelectedListener(this) : false;
	}

	@Override
	public final void release()
	{
		// Closes help and the bottom panel, then redraws.
		helpScreen = null;
		onClose2();
		TT365.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final void onValueSelected(int anchorX, int anchorY)
	{
		// Places the value list at the anchor, or right-aligned 1 pixel inside when it would
		// overflow.
		int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		boardSizeMenu.setRowHeight(itemHeight);
		int dialogHeight = 5 + itemHeight * boardSizeMenu.labels.length;
		int maxWidth = 70;
		Paint paint = ChatLayout.paintBelow1;
		int i = 0;

		for (; i < boardSizeMenu.labels.length; ++i)
		{
			int led = 2 * ChatLayout.lineHeight + (int) paint.measureText(boardSizeMenu.labels[i]);
			if (maxWidth < led)
			{
				maxWidth = led;
			}
		}

		int x1 = ChatLayout.screenWidth - anchorX - maxWidth > 0 ? anchorX : ChatLayout.screenWidth - maxWidth - 1;
		fitViewport(boardSizeMenu, x1, anchorY - dialogHeight / 5, maxWidth, dialogHeight, TT365.topBarHeight + 1, ChatLayout.dividerY);
		boardSizeMenu.dragging = true;
		TT365.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final Frame getController()
	{
		// Area below the top bar, returned as a new Frame.
		Frame rect = new Frame();
		rect.left = 0;
		rect.top = TT365.topBarHeight;
		rect.width = ChatLayout.screenWidth;
		rect.height = ChatLayout.screenHeight - rect.top;
		return rect;
	}

	@Override
	public final void onSend()
	{
		try
		{
			// Encodes the input editor's content; null means nothing to send.
			byte[] broadcastedData = TT365.encodePacket(rightPanel2, localRoomId);
			if (broadcastedData != null)
			{
				// The counter wraps to 1 after Short.MAX_VALUE.
				localRoomId = localRoomId < Short.MAX_VALUE ? (short) (localRoomId + 1) : 1;
				byte[] numberBytes = ByteCodec.encodeShort(gameNumber);
				byte[] payload = new byte[broadcastedData.length + 2];
				System.arraycopy(numberBytes, 0, payload, 0, 2);
				System.arraycopy(broadcastedData, 0, payload, 2, broadcastedData.length);
				Packet packet = new Packet();
				// Packet 19 carries the game number followed by the encoded message.
				packet.type = 19;
				packet.payload = payload;
				connection.onPacket(packet);
				rightPanel2.clear();
				rightPanel2.invalidateView();
			}
		} catch (Throwable e)
		{
			if (e instanceof ImageException)
			{
				TT365.mainView.showDialog("\u53d1\u9001\u5931\u8d25\uff01\u539f\u56e0\uff1a\u60a8\u76ee\u524d\u5df2\u767b\u51fa\u3002", 0, null);
			}
			else
			{
				TT365.mainView.showDialog("\u53d1\u9001\u5931\u8d25\uff01\u539f\u56e0\uff1aex=" + e.toString(), 0, null);
			}

			e.printStackTrace();
		}
	}

	@Override
	public final void onClose2()
	{
		// Closes the bottom chat panel and its keyboard.
		if (viewState > 0)
		{
			viewState = -1;
			TT365.keyboardCallback = null;
			TT365.countAo = 0;
			TT365.mainView.postEvent("TT_ChatInputE", "N");
			TT365.isCurrentMark((LayoutPanel) this);
		}
	}

	@Override
	public final ChatInputEditor getPanel()
	{
		return rightPanel2;
	}

	@Override
	public final void showFontMenu()
	{
		try
		{
			// A second call closes the style bar and its font menus.
			if (styleBar != null)
			{
				StyleBar winSelect = styleBar;
				styleBar = null;
				if (fontMenu != null && fontMenu.dragging)
				{
					fontMenu.dragging = false;
				}

				if (fontSizeMenu != null && fontSizeMenu.dragging)
				{
					fontSizeMenu.dragging = false;
				}

				TT365.isCurrentMark((LayoutPanel) this);
			}
			else
			{
				int cell = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				int gap = ChatLayout.lineHeightBelow1;
				// Six cells and six gaps: lines of 20 and 16 pixels give 6 × 30 + 6 × 16 = 276.
				int width = gap * 5 + cell * 5 + gap + cell;
				if (width > ChatLayout.screenWidth)
				{
					width = ChatLayout.screenWidth;
				}

				int x = inputToolbar.bounds.left;
				if (x + width > ChatLayout.screenWidth)
				{
					x = ChatLayout.screenWidth - width;
				}

				if (x < 0)
				{
					x = 0;
					width = ChatLayout.screenWidth;
				}

				styleBar = new StyleBar(this, 0);
				// The bar sits one toolbar height above the toolbar.
				styleBar.setBounds(x, inputToolbar.bounds.top - inputToolbar.bounds.height, width, inputToolbar.bounds.height);
				TT365.isCurrentMark((LayoutPanel) this);
			}
		} catch (Throwable tr)
		{
			tr.printStackTrace();
		}
	}

	@Override
	public final void showEmojiPanel()
	{
		try
		{
			if (emojiPanel == null)
			{
				styleBar = null;
				emojiPanel = new TabBar(this, true, 0);
				int bottom = inputToolbar.bounds.top;
				int height = bottom - TT365.topBarHeight;
				// Height is at least ten lines and at most three fifths of the screen: a toolbar
				// at 700 with a 40-pixel top bar and an 800-pixel screen gives 480.
				if (height < ChatLayout.lineHeight * 10)
				{
					height = ChatLayout.lineHeight * 10;
				}

				if (height > ChatLayout.screenHeight * 3 / 5)
				{
					height = ChatLayout.screenHeight * 3 / 5;
				}

				int y = bottom - height;
				// The top edge is kept at or below topBarHeight.
				emojiPanel.setBounds(0, y < TT365.topBarHeight ? TT365.topBarHeight : y, ChatLayout.screenWidth, height);
				emojiPanel.refresh();
			}
		} catch (Throwable tr)
		{
			tr.printStackTrace();
		}
	}

	@Override
	public final boolean isLandscape()
	{
		// True in half-screen mode.
		return chatOpen;
	}

	@Override
	public final void refresh2()
	{
		// Open-items menu: width 7 lines plus 30 and at least two rows; with 16-pixel lines it is
		// 142 wide.
		int width = ChatLayout.lineHeightBelow1 * 7 + 30;
		int height = ChatLayout.lineHeight + (ChatLayout.lineHeight * 2) / 3;
		TT365.openItemsMenu.itemHeight = height;
		int total = TT365.getOpenItemCount();
		if (total < 2)
		{
			total = 2;
		}

		int totalHeight = 5 + total * height;
		int bottom;
		if (chatOpen)
		{
			bottom = boardRect2.top;
		}
		else
		{
			bottom = ChatLayout.dividerY;
		}

		// The list is clipped to fit between topBarHeight and its bottom edge.
		if (totalHeight > bottom - TT365.topBarHeight)
		{
			// The menu bottom is the table top in half screen, otherwise dividerY.
			totalHeight = bottom - TT365.topBarHeight;
		}

		TT365.openItemsMenu.setBounds(ChatLayout.screenWidth - width, bottom - totalHeight, width, totalHeight);
		TT365.openItemsMenu.shown = true;
		TT365.openItemsMenu.refresh();
	}

	@Override
	public void run()
	{
		long currentTimeMillis = System.currentTimeMillis();
		int lastTick = -1;
		int boardSizeCol = 0;

		// Runs until isDragging is set.
		while (!isDragging)
		{
			if (fullScreen)
			{
				try
				{
					boolean isEmpty;
					synchronized (events)
					{
						isEmpty = events.isEmpty();
					}

					if (!isEmpty)
					{
						synchronized (this)
						{
							replayReady = false;
						}
					}

					// Drains queued boards one at a time, taking the events lock only for each
					// take, so dispatchEvent runs without holding it. replayReady stays false until
					// the queue is empty.
					while (!isEmpty)
					{
						// Replay moves play one at a time outside the events lock.
						SavedBoard board;
						synchronized (events)
						{
							board = (SavedBoard) events.firstElement();
							events.removeElementAt(0);
						}

						dispatchEvent(board, true);
						synchronized (events)
						{
							isEmpty = events.isEmpty();
						}
					}

					synchronized (this)
					{
						replayReady = true;
					}

					refreshSoundButtons(true);
				} catch (Throwable tr)
				{
					tr.printStackTrace();
				}
			}

			try
			{
				synchronized (this)
				{
					// Waits about a third of a second, or until postEvent notifies.
					wait(333L);
				}
			} catch (Throwable ignored)
			{
			}

			// Counts passes since the last clock repaint, up to 1000.
			if (boardSizeCol < 1000)
			{
				++boardSizeCol;
			}

			long now;
			try
			{
				// While inactive or in full screen the reference time is reset each pass, so that
				// time is never charged to either profileEditor.
				if (!active || fullScreen)
				{
					currentTimeMillis = System.currentTimeMillis();
					continue;
				}

				now = System.currentTimeMillis();
				// A clock that went backwards resets the reference so no negative time is charged.
				if (now < currentTimeMillis)
				{
					currentTimeMillis = now;
				}
			} catch (Throwable tr)
			{
				continue;
			}

			boolean redrawBottomPanel = false;
			byte side;
			try
			{
				synchronized (this)
				{
					side = turnSide;
				}

				// Run the clock of the side to move; switch to the extra period or report the timeout
				if (!clockPaused && !waitingReply && side != -1)
				{
					// One pass of about 333 ms adds that much to the mover's time used.
					boolean timerExpired = false;
					synchronized (this)
					{
						elapsedMs[side] += (int) (now - currentTimeMillis);
						if (side == myDirection)
						{
							// When this side runs out in the main period, enough moves earn the
							// extra period; otherwise it is a timeout.
							if (elapsedMs[side] > timeLeft[side])
							{
								if (!extendedA)
								{
									if (countA >= limitCounts[0])
									{
										timeLeft[myDirection] = baseTimes[1];
										elapsedMs[myDirection] = extraUsed[myDirection] = 0;
										moveStartMs = now;
										countA = 0;
										extendedA = true;
										counts[myDirection] = limitCounts[1];
										baseCounts[myDirection] = 0;
										redrawBottomPanel = true;
									}
									else
									{
										timerExpired = true;
										turnSide = -1;
										waitingReply = false;
									}
								}
								else
								{
									timerExpired = true;
									turnSide = -1;
									waitingReply = false;
								}
							}
						}
						else if (elapsedMs[side] > timeLeft[side] && !extendedB && countB >= limitCounts[0])
						{
							timeLeft[1 - myDirection] = baseTimes[1];
							elapsedMs[1 - myDirection] = extraUsed[1 - myDirection] = 0;
							countB = 0;
							extendedB = true;
							counts[1 - myDirection] = limitCounts[1];
							baseCounts[1 - myDirection] = 0;
							redrawBottomPanel = true;
						}
					}

					if (timerExpired)
					{
						byte[] data = null;
						synchronized (this)
						{
							if (active && !paused)
							{
								data = new byte[] { myDirection };
							}
						}

						if (data != null)
						{
							// Packet 74 reports the timeout with this side's direction.
							connection.onPacket(new Packet((byte) 74, data));
						}
					}
					else
					{
						int secondsLeft;
						synchronized (this)
						{
							secondsLeft = (timeLeft[side] - elapsedMs[side]) / 1000;
						}

						// Tick sound on every other second of the last seconds
						if (secondsLeft > 0 && secondsLeft < 8)
						{
							// A tick sounds on odd seconds from 7 down to 1, except when this
							// clock is about to switch into the extra period: 5400 ms left gives 5
							// and a tick.
							if (side != myDirection || extendedA || countA < limitCounts[0])
							{
								if (side != 1 - myDirection || extendedB || countB < limitCounts[0])
								{
									if (!flipMode && soundOn && secondsLeft != lastTick)
									{
										if (secondsLeft % 2 == 1)
										{
											try
											{
												TT365.recordEvent(R.raw.di);
												lastTick = secondsLeft;
											} catch (Throwable tr)
											{
												lastTick = secondsLeft;
												continue;
											}
										}
									}
								}
							}
						}
						else if (lastTick != -1)
						{
							lastTick = -1;
						}
					}
				}
			} catch (Throwable tr)
			{
				continue;
			}

			if (redrawBottomPanel)
			{
				try
				{
					TT365.isCurrentMark((LayoutPanel) this);
				} catch (Throwable tr)
				{
				}
				boardSizeCol = 0;
			}
			else if (boardSizeCol > 2)
			{
				try
				{
					drawTimer(side);
				} catch (Throwable tr)
				{
				}
				boardSizeCol = 0;
			}

			currentTimeMillis = now;
		}

		// Clearing the field lets draw() start a new thread.
		gameThread = null;
	}
}

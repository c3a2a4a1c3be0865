package com.tt365.game2;

import android.app.AlertDialog;

import com.tt365.Attachment;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.FloatingPanel;
import com.tt365.GridTable;
import com.tt365.LayoutPanel;
import com.tt365.PopupPanel;
import com.tt365.PromptPanel;
import com.tt365.Refreshable;
import com.tt365.RoundButton;
import com.tt365.RowTable;
import com.tt365.ScoreBoard;
import com.tt365.ScrollListener;
import com.tt365.SidePanel;
import com.tt365.TT365;
import com.tt365.MoveType;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.ChatSession;
import com.tt365.chat.data.DataRequest;
import com.tt365.chat.media.MediaItem;
import com.tt365.chat.msg.MessageEditor;
import com.tt365.chat.msg.MessageList;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.file.FileTask;
import com.tt365.game2.overlay.Overlay;
import com.tt365.record.RecordEntry;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Bounds;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HitBox;
import com.tt365.util.MoveRecord;
import com.tt365.util.PanelListener;
import com.tt365.util.PlayerInfo;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

public final class GameScreen extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {
	
	public static String[] paymentOptions = {"1元包玩1天", "5元包玩10天", "10元包玩30天"};
	/**
	 * The short list leaves out "查看", "聊天" and "旁观者", so an item's index differs between the two
	 * arrays.
	 */
	public static String[] fullMenuItems = {"悔棋", "提和", "认负", "手数", "请求点目", "保存棋谱", "查看", "聊天", "旁观者", "接受聊天", "开声音", "背景", "设置", "半屏模式", "帮助", "取消", "离去"};
	public static String[] shortMenuItems = { "悔棋", "提和", "认负", "手数", "请求点目", "保存棋谱", "接受聊天", "开声音", "背景", "设置",  "半屏模式", "帮助", "取消", "离去" };
	public int originX;
	public int originY;
	public int areaWidth;
	public byte sideFlag;
	public int areaHeight;
	private byte[][] previousGrid;
	private byte[][] boardGrid;
	public int boardSpan;
	public short[][] moveMarks;
	public byte[][] stoneGrid;
	public byte[][] markGrid;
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
	public boolean showCoords = true;
	public Thread worker = null;
	public boolean running = false;
	public boolean paused = false;
	public byte lastRow = -1;
	public byte lastCol = -1;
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
	public ScrollableList clock = null;
	public PlayerInfo[] playerInfos = new PlayerInfo[2];
	public HitBox[] cardBounds = new HitBox[2];
	public int frameDelay = 60;
	public int pieceWidth = -1;
	public int pieceHeight = -1;
	public BitmapHolder backgroundImage = null;
	public int halfSize = 0;
	public boolean musicOn = true;
	public boolean sfxOn = true;
	public MoveRecord blackRecord = null;
	public MoveRecord whiteRecord = null;
	public boolean halfScreen = false;
	public Bounds boardBounds = new Bounds();
	public Bounds menuBounds = new Bounds();
	public Bounds infoBounds = new Bounds();
	public Bounds chatBounds = new Bounds();
	public Bounds toolBounds = new Bounds();
	public Bounds statusBounds = new Bounds();
	public boolean landscape = false;
	public boolean fullScreen = false;
	public Bounds topBounds = new Bounds();
	public Bounds bottomBounds = new Bounds();
	public int pressedIndex = -1;
	public Bounds playerBounds = new Bounds();
	public int selectedIndex = -1;
	public int scrollOffset = 0;
	public int scrollMax = 0;
	public GridTable boardView = null;
	public boolean autoMenuA = true;
	public boolean autoMenuB = true;
	public byte blackCaptured = 0;
	public byte whiteCaptured = 0;
	public int minZoom = 2;
	public int maxZoom = 3;
	public ScoreBoard scoreBoard = null;
	public int zoomLevel = 1;
	public int pageIndex = 1;
	public int pageCount = 1;
	public int requestCount = 0;
	public boolean observing = false;
	public short initialState = 0;
	public Attachment attachment = null;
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
	public FileTask fileTask = null;
	public ScrollableList boardPanel = null;
	public int selectedPlayer = -1;
	public boolean menuOpen = false;
	public boolean chatOpen = false;
	public boolean observersOpen = false;
	public ArgbColor boardStyle = new ArgbColor(-16777216, false);
	public BitmapHolder background = null;
	public Overlay overlay = null;
	public GamePanel gamePanel = null;
	public PopupPanel popup = null;
	public PromptPanel prompt = null;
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
	public ArgbColor buttonRectA = new ArgbColor(-16711681, false);
	public ArgbColor buttonRectB = new ArgbColor(-256, false);
	public ArgbColor buttonRectC = new ArgbColor(-65281, false);
	public ArgbColor buttonRectD = new ArgbColor(-1, false);
	public long lastSaveTime = 0L;
	public boolean saving = false;
	public boolean autoSave = true;
	public boolean loaded = false;
	public ChatSession chatSession = null;
	public DataRequest dataRequest = null;
	public MediaItem mediaItem = null;
	public MessageList messageList = null;
	public Bounds messageBounds = new Bounds();
	public SidePanel sidePanel = null;
	public MessageList observerList = null;
	public MessageEditor messageEditor = null;
	public ScrollableList observerMenu = null;
	public ScrollableList chatMenu = null;
	public TabBar tabBar = null;
	public FloatingPanel floatingPanel = null;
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
	public GameRecord gameRecord = null;
	public int recordIndex = 0;
	public int recordCount = 0;
	public Vector pendingMessages = new Vector<>();
	public RecordEntry recordEntry = null;
	public int timerTicks = 0;
	public Timer timer = null;
	public GameTimerTask timerTask = null;
	public byte handicapStones = 0;
	public Bounds hintBounds = new Bounds();

	public GameScreen(AppContext connection, short an_int, boolean compact) {
		// The delegated constructor runs first, so connection is still null throughout
		// loadSettings, loadGame and the rest of that body.
		this(an_int, false);
		this.connection = connection;
	}

	public GameScreen(short an_int, boolean compact) {
		int i;
		
		this.initialState = an_int;
		this.compactMode2 = compact;
		for (i = 0; i < this.players.length; i++) {
			this.players[i] = new Book();
		}
		this.loadSettings();

		this.backgroundImage = loadPieceSet();
		// halfSize is half the piece image width: a 44-pixel image gives 22.
		this.halfSize = this.backgroundImage.width/2;
		this.background = loadBoardSet();
		this.loadGame();
		
		try {
			File goDir = new File(TT365.fileBA, "go");
			if (goDir.exists()) {
				File storesDir = new File(goDir, "stores");
				if (storesDir.exists()) {
					File intsFile = new File(storesDir, "ints.tt");
					if (intsFile.exists()) {
						// ints.tt layout: byte 0 is music, byte 1 is sound effects, bytes 2 to 5
						// are the board style int, and an optional byte 6 is handicapStones.
						// Reading is capped at 100 bytes, and files under 6 bytes are ignored.
						int size = (int) intsFile.length();
						if (size > 100)
							size = 100;
						if (size >= 6) {
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(intsFile);
								byte[] buf = new byte[size];
								fis.read(buf);

								// Any value other than 1 turns the setting off.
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

								// Only a file of 7 or more bytes sets handicapStones; otherwise
								// the field keeps 0.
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
			this.dialog = new CellView("开始", 0);
			this.dialog.paintSlot = ChatLayout.lowIndex1;
			this.dialog.visible = false;

			this.leftButton = new RoundButton("+", 0);
			this.minusButton = new RoundButton("-", 0);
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
			// pp and buttons must both hold 6 entries, or this loop goes out of bounds or leaves
			// buttons null.
			for (i = 0; i < this.buttons.length; i++) {
				this.buttons[i] = new CellView(pp[i], 0);
			}
		}

		// infoSprite has one slot, so this label array must not grow past one entry.
		String[] players = { "菜单" };
		for (i = 0; i < players.length; i++) {
			infoSprite[i] = new CellView(players[i], 0);
			infoSprite[i].paintSlot = ChatLayout.lowIndex1;
			// With lineHeight 40 the sprite is 90 wide (2.25 lines) and 50 high (1.25 lines).
			infoSprite[i].width = ChatLayout.lineHeight * 2 + (ChatLayout.lineHeight / 4) ;
			infoSprite[i].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
		}

		this.dialog2 = new MoveType("菜单", 2);

		this.boardView = new GridTable(this, 0);
		this.boardView.titles = new String[] { "角色", "名字", "积分", "称号" };
		byte[] colSort = { 0, 0, 1, 0 };
		this.boardView.tableData = new RowTable();
		this.boardView.tableData.columnTypes = colSort;

		// Runs before the menus are built, and layoutViews and layoutScore come after it.
		this.resetGame();

		// 创建菜单列表
		this.clock = new ScrollableList(1, ChatLayout.lineHeight, 0);
		this.clock.labels = GameScreen.fullMenuItems;
		{
			// Indices 7 and 8 are positions in fullMenuItems. Adding or removing labels before
			// them changes which items these flags check.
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
			// Shares the achievements array itself, so later changes to it show up in the list.
			this.clock.enabledItems = this.achievements;
		}
		this.clock.enabled = true;
		this.clock.listener = this;
		this.clock.dragging = false;

		if (this.autoMenuA) {
			this.layoutViews();
		}
		if (this.autoMenuB) {
			this.layoutScore();
		}
		
		

		this.aboutButton = new ScrollableList(1, ChatLayout.lineHeight, 0);
		{
			// Labels run "2", "4", … "100" (i * 2 for i = 1 to 50).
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

		this.colorPicker = new BrightnessPopup(true, 0);
		this.colorPicker.listener = this;
		this.colorPicker.pressed = false;

		this.buttonA = new ScrollableList(1, ChatLayout.lineHeight, 0);
		{
			int bgColorCount = 4;
			// The list holds every background name plus 7 fixed rows: custom background,
			// brightness, four text colours and cancel. For example, 3 backgrounds give 10 rows.
			// Swatches go on rows 5 to 8 (cs.length - 5 to cs.length - 2), and the cancel row 9
			// has none.
			String[] ss = new String[7 + TT365.backgroundNames.length];
			BitmapHolder[] bitmaps = new BitmapHolder[ss.length];
			ArgbColor[] cs = new ArgbColor[ss.length];
			for (i = 0; i < bitmaps.length; i++) {
				bitmaps[i] = null;
				cs[i] = null;
			}
			bitmaps[cs.length - bgColorCount-1] = ScrollableList.headerIcon;
			cs[cs.length - bgColorCount-1] = this.buttonRectA;

			bitmaps[cs.length - bgColorCount] = ScrollableList.headerIcon;
			cs[cs.length - bgColorCount] = this.buttonRectB;

			bitmaps[cs.length - bgColorCount + 1] = ScrollableList.headerIcon;
			cs[cs.length - bgColorCount + 1] = this.buttonRectC;

			bitmaps[cs.length - bgColorCount + 2] = ScrollableList.headerIcon;
			cs[cs.length - bgColorCount + 2] = this.buttonRectD;

			// After this loop i equals backgroundNames.length, the index where the fixed rows
			// start.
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
			
			// A custom background file highlights the "自定义背景" row, whose index is
			// backgroundNames.length. A negative backgroundIndex is clamped to row 0.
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

		this.boardPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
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
		// The fifth row ("头像动画") starts checked when byte 6 of ints.tt was positive.
		if (this.handicapStones > 0)
			this.boardPanel.checked[4] = true;
		this.boardPanel.hoverRow = -1;
		this.boardPanel.listener = this;
		this.boardPanel.dragging = false;
		
		
		// Runs last, once every widget it could lay out exists.
		this.layoutTopBox();
	}

	// Returns 2 when the group of colour step at (x, y) touches an empty point, else 0.
	// Visited stones of the group are marked with 3 in boardGrid.
	private int countLiberties(int x, int y, int step) {
		int rs = 0;

		// An empty neighbour returns 2 at once, so a group with a liberty may be left only partly
		// marked. The 3 marks are never cleared here, and boardGrid keeps them after return.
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

		int rr1, rr2, rr3, rr4;
		// The starting point is not marked by this method. If it still holds step, the first
		// neighbour's call marks it and visits it once more.
		if (x == 0) {
			rr1 = 0;
		} else if (this.boardGrid[x - 1][y] == 0x3 - step) {
			rr1 = 0;
		} else if (this.boardGrid[x - 1][y] == 0x3) {
			rr1 = 1;
		} else if (this.boardGrid[x - 1][y] == step) {
			// Mark before recursing, so the neighbour's own call sees 3 here and does not walk
			// back into this stone.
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

		// A liberty found on any branch makes the whole group live. Every branch is still walked
		// first, so each connected stone reached gets marked.
		if (rr1 == 2 || rr2 == 2 || rr3 == 2 || rr4 == 2)
			rs = 2;
		return rs;
	}
	
}

package com.tt365.chess3;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.tt365.BaseView;
import com.tt365.Book;
import com.tt365.ChatInputPanel;
import com.tt365.Command;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.ListItem;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.RowTable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.Timed;
import com.tt365.ToolbarListener;
import com.tt365.UiWidget;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.board.ui2.BoardScreen;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.match.MatchInfo;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

public final class ChessGame extends BaseView implements FileCallback,ToolbarListener,VisibilityListener,Refreshable,Resettable,Timed,MenuListener,ItemClickListener,ValueHolder,TabListener,PanelHost,ScrollListener,PanelListener,Runnable{
	public static String[] PLAN_NAMES = { "1元包玩1天", "5元包玩10天", "10元包玩30天" };
	/**
	 * checked[7] and checked[8] in the constructor are positions in this array ("接受聊天" and "开声音").
	 * shortMenuItems lacks three entries, so the same labels sit at different indexes there.
	 */
	public static String[] fullMenuItems = {"悔棋","提和", "认负","保存棋谱", "查看", "聊天","旁观者", "接受聊天", "开声音","走子动画", "背景", "设置","半屏模式", "最大化棋盘", "裁判", "帮助","取消", "离去"};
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
	public XiangqiBoard board = null;
	public int cellSize = 22;
	public boolean ended = false;
	public boolean[] playerReady = new boolean[2];
	public byte playerSide = (byte) 1;
	public byte myDirection = (byte) 1;
	public boolean started = false;
	public boolean paused = false;
	public ArrayList moveList = new ArrayList<>();
	public MoveRecord lastMove = null;
	public GameRecord record = null;
	byte moveState = (byte) 0;
	int dragStartX = -1, dragStartY = -1;
	int dragEndX = -1, dragEndY = -1;
	int fromRow = -1, fromCol = -1;
	int toRow = -1, toCol = -1;
	boolean moving = false;
	boolean firstDraw = true;
	Thread animThread = null;
	boolean threadRunning = false;
	byte moveSpeed = (byte) 1;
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
	public MessageInput inputBar = null;
	short lastTime = 0;
	byte lastState = (byte) 0;
	boolean drawOffered = false;
	boolean forfeited = false;
	boolean isLocked = false;
	byte minRow = (byte) 7;
	byte maxRow = (byte) 7;
	byte cursorRow = (byte) 7;
	byte cursorCol = (byte) 7;
	long lastActionTime = 0L;
	UiWidget startButton = null;
	UiWidget[] menuButtons = new UiWidget[1];
	Command menuCommand = null;
	Command dropCommand = null;
	Command pickCommand = null;
	int pieceIndex = -1;
	boolean[] menuEnabled = new boolean[4];
	long lastClickTime = 0L;
	public ScrollableList mainMenu = null; // 菜单列表
	public FrameCursor[] boardImages = new FrameCursor[2];
	public HitBox[] buttons = new HitBox[2];
	public int frameRate = 60;
	public int hitIndex = -1, focusIndex = -1;
	public BitmapHolder piecesImage = null;
	public int pieceWidth = 0;
	public boolean fixedSize = true;
	public boolean boardFlipped = true;
	public ImageInfo leftPanel = null;
	public ImageInfo rightPanel = null;
	public boolean finished = false;
	public boolean flipMode = false;
	public Rect2 redPaintSet = new Rect2();
	public Rect2 blackPaintSet = new Rect2();
	public Rect2 boardRect = new Rect2();
	public Rect2 frameRect = new Rect2();
	public Rect2 gridRect = new Rect2();
	public Rect2 bottomRect = new Rect2();
	public boolean dragging = false;
	public boolean autoMode = false;
	public Rect2 topRect = new Rect2();
	public Rect2 arrowRect = new Rect2();
	public int dragEdge = -1;
	public Rect2 dragPanel = new Rect2();
	public int dragHighlight = -1, dragDrawX = 0, dragDrawY = 0;
	public GridTable playerTable = null;
	int touchStartX = 0, touchStartY = 0;
	boolean isLoadingSettings = false;
	boolean isSavingSettings = false;
	long lastSaveTime = 0L;
	public boolean layoutViewsEnabled = true;
	public boolean layoutBoardEnabled = true;
	public byte animFrame = (byte) 0;
	public byte animFrames = (byte) 0;
	public int strokeWidth = 2;
	public int borderWidth = 3;
	public PlayerPanel playerPanel = null;
	public int maxQp = 1;
	public int savedMaxQp = 1;
	public int qpIndex = 1;
	public int qpOffset = 0;
	public boolean recordSaved = false;
	public short gameNumber = 0;
	public ChatInputPanel chatPanel = null;
	public boolean hasChat = true;
	public boolean soundOn = true;
	public boolean hasHint = true;
	public boolean savedHasChat = true;
	public boolean savedSoundOn = true;
	public int backgroundIndex = 1;
	public String backgroundFileName = null;
	public BitmapHolder background = null;
	public boolean dirty = true;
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
	public BoardScreen boardScreen = null;
	public HelpView helpView = null;
	public ContactListView contactList = null;
	public InputToolbar inputToolbar = null;
	public int dialogType = -1;
	public AlertDialog dialog = null;
	public byte dialogState = (byte) 0;
	public byte promptState = (byte) 0;
	public short promptCode = 0;
	public String pendingMessage = null;
	public Command backCommand = null;
	public boolean promptVisible = false;
	public int scrollX = 0;
	public int scrollY = 0;
	public int scrollMax = 0;
	public int chatScroll = 0;
	public int chatLines = 0;
	public boolean maximized = false;
	public boolean fullScreenMode = false;
	public boolean savedFullScreenMode = false;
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
	public WeiboPage weiboPage = null;
	public PhotoAlbumView albumView = null;
	public ChatInputEditor chatEditor = null;
	public Rect2 chatRect = new Rect2();
	public PendingItem pendingItem = null;
	public ChatInputEditor spectatorEditor = null;
	public StyleBar styleBar = null;
	public ScrollableList chatMenu = null;
	public ScrollableList spectatorMenu = null;
	public TabBar tabBar = null;
	public ListItem listItem = null;
	public short pageIndex = 1;
	public short pageCount = 1;
	public boolean replayMode = false;
	public boolean autoScroll = true;
	public UiWidget[] replayButtons = new UiWidget[5];
	public int replayIndex = -1;
	public PlayerPanel infoPanel = null;
	public int replayStep = 0;
	public int replayTotal = 0;
	public Vector events = null;
	public ArrayList pendingMessages = null;
	public MatchInfo matchInfo = null;
	public int timerTicks = 0;
	public Timer timer = null;
	public ClockTask clockTask = null;
	public byte avatarAnimation = (byte) 0;
	public Rect2 avatarRect = new Rect2();

	/**
	 * This delegates with replay set to false. The board is assigned only after the other
	 * constructor returns, so the layout calls made there run while board is still null.
	 */
	public ChessGame(XiangqiBoard board, short type, boolean flag) {
		this(type, false);
		this.board = board;
	}

	public ChessGame(short type,boolean replay) {
		gameNumber=type;
		this.replayMode = replay;
		for(int i = 0; i < players.length; i++) {
			players[i] = new Book();
		}

		loadDisplaySettings();
		this.piecesImage = loadPiecesImage();
		// 棋子图片横向排列7种棋子
		this.pieceWidth = this.piecesImage.width / 7;
		this.boardImage=loadBoardImage();
		loadConfig();

		try {
			File dir = new File(TT365.dataDir, "cchess");
			if(dir.exists()) {
				dir = new File(dir, "stores");
				if(dir.exists()) {
					File file = new File(dir, "ints.tt");
					if(file.exists()) {
						// The file holds fixedSize at byte 0 and boardFlipped at byte 1, then the
						// board line colour is decoded from offset 2. Reads are capped at 100
						// bytes, and anything shorter than 6 bytes is ignored so the flags and the
						// colour are always read together.
						int fl = (int)file.length();
						if(fl > 100) {
							fl = 100;
						}
						if(fl >= 6) {
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(file);
								byte[] buf = new byte[fl];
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
								
								// Byte 6 is optional. When the file has only 6 bytes,
								// avatarAnimation keeps its initial value of 0.
								if(buf.length>6){
									avatarAnimation=buf[6];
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

		if(!replay) {
			this.startButton = new UiWidget("开始", 0);
			this.startButton.paintSlot = BaseView.lowIndex1;
			this.startButton.visible = false;
		} else {
			String[] titles = {"下步","上步","到底","到顶","返回",};
			for(int i = 0; i < replayButtons.length; i++) {
				this.replayButtons[i] = new UiWidget(titles[i], 0);
			}
		}

		{
			String[] titles = {"菜单",};
			for(int i = 0; i < titles.length; i++) {
				this.menuButtons[i] = new UiWidget(titles[i], 0);
				this.menuButtons[i].paintSlot = BaseView.lowIndex1;
				// The button is 2.5 line heights wide and 1.25 tall. For example, a lineHeight of
				// 20 gives a 50 x 25 button.
				this.menuButtons[i].width = BaseView.lineHeight * 2 + BaseView.lineHeight / 2;
				this.menuButtons[i].height = BaseView.lineHeight + BaseView.lineHeight / 4;
			}
		}
		this.menuCommand = new Command("菜单",2);
		this.dropCommand = new Command("落子",3);
		this.pickCommand = new Command("摸子",4);
		
		playerTable=new GridTable(this,0);
		String[] tts={"角色","名字","积分","称号"};
		playerTable.titles=tts;
		byte[] tt={0,0,1,0};
		RowTable table =new RowTable();
		table.columnTypes=tt;
		playerTable.tableData=table;
		
		initState();
		this.mainMenu = new ScrollableList(1,BaseView.lineHeight, 0);
		this.mainMenu.labels=fullMenuItems;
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
		// The menu holds a reference to menuEnabled, so later writes to that array change which
		// items are enabled.
		this.mainMenu.enabledItems = this.menuEnabled;
		this.mainMenu.enabled = true;
		this.mainMenu.listener = this;

		this.mainMenu.dragging = false;

		if(layoutViewsEnabled) {
			layoutViews();
		}
		
		if(layoutBoardEnabled){
			layoutBoard();
		}
		boardSizeMenu = new ScrollableList(1, BaseView.lineHeight, 0);
		// The entry at index i-1 reads 2*i, so the labels run from "2" to "100".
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
		brightnessPanel = new BrightnessPopup(true,0);
		brightnessPanel.listener = this;
		brightnessPanel.pressed = false;
		this.backgroundMenu = new ScrollableList( 1,BaseView.lineHeight, 0);
		// The background menu lists the built-in names first, followed by seven fixed rows: custom
		// background, brightness, four text colours and cancel. With 10 built-in names, count is
		// 17, the colour rows are 12 to 15 and cancel is row 16.
		int count = TT365.backgroundNames.length + 7;
		labels = new String[count];
		BitmapHolder[] bitmaps = new BitmapHolder[count];
		ArgbColor[] colors = new ArgbColor[count];
		for(int i = 0; i < count; i++) {
			bitmaps[i] = null;
			colors[i] = null;
		}
		// Only the four text-colour rows carry an icon and a colour swatch. Every other row is
		// left null.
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
		// A custom file highlights the "自定义背景" row, which sits just after the built-in names. The
		// clamp below keeps a negative backgroundIndex from producing a negative row.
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
		// This depends on avatarAnimation, which is read from ints.tt above, so this block must
		// run after the file is loaded.
		if(avatarAnimation>0){
		contextMenu.checked[4] = true;
		}
		contextMenu.hoverRow=-1;
		contextMenu.listener = this;
		contextMenu.dragging = false;
		
		// Only one of these is created. A live game gets pendingMessages and a replay gets events,
		// and the other stays null.
		if(!replay) {
			pendingMessages = new ArrayList<>();
		} else {
			events = new Vector<>();
		}
	
	}

	/**
	 * This returns 1 on success and 0 when reading preferences throws. The saved* copies are taken
	 * even on failure, so saveDisplaySettings treats whatever values are current as unchanged.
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
		this.savedMaxQp = this.maxQp;
		this.savedHasChat = this.hasChat;
		this.savedSoundOn = this.soundOn;
		this.savedFullScreenMode = this.fullScreenMode;
		this.savedHasMoving = this.hasMoving;
		return k;
	}

	/**
	 * This writes all five settings only when at least one differs from the last loaded or saved
	 * value.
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
				ed.commit();
			} catch(Throwable tr) {
				tr.printStackTrace();
			}
			// The saved copies are refreshed even if commit threw, so a failed write is not
			// retried until some setting changes again.
			this.savedMaxQp = this.maxQp;
			this.savedHasChat = this.hasChat;
			this.savedSoundOn = this.soundOn;
			this.savedFullScreenMode = this.fullScreenMode;
			this.savedHasMoving = this.hasMoving;
		}
	}

	/**
	 * This releases the previous bitmap before loading the new one, so the old and new backgrounds
	 * are never held at the same time.
	 */
	private void loadBackground() {
		if(destroyed)return;
		this.dirty = false;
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
				// An out-of-range index falls back to built-in background 1 instead of throwing on
				// the array access.
				if(this.backgroundIndex < 0 || this.backgroundIndex > TT365.backgroundFiles.length - 1) {
					this.backgroundIndex = 1;
				}
				this.background = new BitmapHolder();
				BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.backgroundFiles[this.backgroundIndex],1);
			} else {
				File f = new File(TT365.customBackgroundDir, this.backgroundFileName);
				// A missing custom file leaves background null, which leads to the built-in
				// fallback below.
				if(f.exists()) {
					this.background = new BitmapHolder();
					BitmapHolder.loadFromFile(this.background, f, 1);
				}
			}
			// A holder whose bitmap failed to load counts as a failure and is released.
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
			// This load is outside the try block, so an error here propagates to the caller.
			BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.backgroundFiles[0],1);
		}
		// This runs on every load, so each successful background change is also persisted unless
		// skipThemeSave is set.
		saveTheme();
	}
	private void saveTheme() {
		
		// skipThemeSave is one-shot. It suppresses exactly one save and is then cleared.
		if(this.skipThemeSave) {
			this.skipThemeSave = false;
			return;
		}
		
		// With no custom file and no valid built-in index, there is no file name to store. Only
		// the four text colours are written, each preceded by a newline.
		if(this.backgroundFileName == null && (this.backgroundIndex < 0 || this.backgroundIndex > TT365.backgroundFiles.length - 1)) {
		ThemeStore.saveBackground("cchess","\n" + this.textColor1.getArgb() + "\n" + this.textColor2.getArgb() + "\n" + this.textColor3.getArgb() + "\n" + this.textColor4.getArgb() + "\n");
		} else {
			if(this.backgroundFileName != null) {
				
				// For a custom or built-in file, the file name is stored, and then the board
				// offset and the four colours are written under that name.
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


	}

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

/*
 * 斗地主桌子。
 */

public final class DoudizhuTable extends ChatLayout implements
		FileCallback, ValueHolder, ScrollListener,
		UpdateListener, VisibilityListener, ItemClickListener,
		MenuListener, Refreshable, LayoutPanel,
		Updatable, Runnable {

	public static StringHashtable sharedUtil=new StringHashtable();
	public static BitmapHolder sharedDialog=null;
	public static BitmapHolder dealerMark=null;
	public static String[] seatNames={"下家","右家","左家"};
	public static String[] playerMenuItems={"得分","聊天","旁观者",
			"接受聊天","开声音","背景","半屏模式","帮助","取消","离去"};
	public static String[] menuLabels={"得分","接受聊天","开声音","背景",
			"半屏模式","帮助","取消","离去"};
	public int cardWidth;
	public int cardHeight;
	public int cardGap;
	public int handTop;
	public int boardX;
	public String[] playerNames=new String[3];
	public short[] playerCardIds=new short[3];
	public FrameCursor[] avatars=new FrameCursor[3];
	public HitBox[] hitRects=new HitBox[3];
	public int avatarSize=60;
	public int selectedSeat=-1;
	public int lastSeat2=-1;
	public Book[] friendList=new Book[3];
	public CardRenderer cardLayout=null;
	public MessageType[] cardStack=new MessageType[0];
	public byte[] cardSelected=new byte[0];
	public int deckPosition=0;
	public int bidCount=0;
	public int boardCols=0;
	public int boardWidth=0;
	public int cardSpacing=12;
	public int cardHeight2=18;
	public int bottomPadding=10;
	public int buttonWidth=26;
	public CellView[] actionButtons=new CellView[4];
	public MoveType chatPanel=null;
	public CellView[] seatInfoPanel=new CellView[1];
	public int dealerSeat=-1;
	public int hoveredIndex=-1;
	private CellView actionButtonA=null;
	private CellView actionButtonB=null;
	private CellView btnSend=null;
	private CellView btnSkip=null;
	private CellView btnBid=null;
	public byte[] seatStates=new byte[3];
	public byte turnSeat=-1;
	public String[] seatTitles=new String[3];
	private Vector pendingMessages=new Vector();
	public byte currentSeat=-1;
	public byte previousSeat=-1;
	public byte lastPlayer=0;
	public byte cardLevel=0;
	public byte passSeat=-1;
	public boolean autoPlay=false;
	public int[] cardIds=new int[0];
	public int selectedCount=0;
	public byte bidValue=0;
	public byte bidMultiplier=0;
	public String chatText="";
	public byte comboRank=3;
	public Vector chatHistory=new Vector();
	public short lastCardValue=-1;
	public MessageType[] lastCards=null;
	public MessageType[] leftHand=null;
	public MessageType[] discardHands=null;
	public MessageType[] bidHands=null;
	public MessageType[] lastHandNext=null;
	public MessageType[] bottomCards=null;
	// 计分板数据
	public short[][] scoreTable=new short[20][3];
	public short roundCount=-1;
	public short[] scoreDelta=new short[3];
	public short[] playCounts=new short[3];
	public byte mySeat=0;
	public boolean busy=false;
	public ArrayList blockedNames=new ArrayList();
	private Thread workerThread=null;
	private TableWorker worker=null;
	private StringBuffer inputBuffer=new StringBuffer();
	public short tableLevel=1;
	public boolean firstRound=true;
	public boolean gameStarted=false;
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
	public boolean layoutDirty=true;
	public boolean layoutDirty2=true;
	public boolean boundsDirty=true;
	public boolean hintShown=false;
	public DoudizhuGame game=null;
	public Screen screen=null;
	public short tableState=0;
	public int backgroundIndex=-1;
	public String configName=null;
	public BitmapHolder backgroundImage=null;
	public boolean backgroundPending=true;
	public int brightness=0;
	public int centerPattern=0;
	public ScrollableList bidMenu=null;
	public BrightnessPopup brightnessBar=null;
	public ScrollableList actionMenu=null;
	public GameScreen editorScreen=null;
	public ScrollableList confirmPopup=null;
	public int popupSeat=-1;
	public boolean skipThemeSave=false;
	public ArgbColor timerA=new ArgbColor(-65536,false);
	public ArgbColor timerB=new ArgbColor(-256,false);
	public ArgbColor timerC=new ArgbColor(-1,false);
	public boolean hasStoredFlag=true;
	public boolean inputActive=false;
	public boolean keyboardShown=false;
	public boolean chatAccepted=true;
	public boolean soundEnabled=true;
	public boolean showAvatars=true;
	public boolean savedChat=true;
	public boolean savedHasSound=true;
	public ContactListView contactList=null;
	public ChatInputPanel chatInput=null;
	public int contactIndex=-1;
	public Frame popupBounds=new Frame();
	public MoveType popupButton=null;
	public boolean halfScreen=false;
	public boolean fullScreen=false;
	public boolean savedFullScreen=false;
	public long lastActionTime=0L;
	public boolean backgroundLocked=false;
	public String statusText="";
	public ProfileEditor profileEditor=null;
	public WeiboPage weiboPage=null;
	public PhotoAlbumView photoAlbum=null;
	public ViewPool viewPool=null;
	public int timerTicks=0;
	public Timer timer=null;
	public TableTimerTask timerTask=null;
	public byte avatarAnimFlag=0;
	public Frame animationBounds=new Frame();

//############################################################
// 构造函数
//############################################################

	public DoudizhuTable(DoudizhuGame game,short mode) {

		this.game=game;
		this.tableState=0;

		for (int f=0; f<cardRects.length; ++f)
		cardRects[f]=new Layout();

		this.initialize();

		try {

			File dir=new File(TT365.dataDir,"doudz3");

			if (dir.exists()) {

				File storesDir=new File(dir,"stores");

				if (storesDir.exists()) {

					File intsFile=new File(storesDir,"ints.tt");

					if (intsFile.exists()) {

						int size;

						// Only the first two bytes are used, so at most 100 bytes are read. A
						// shorter read leaves the remaining bytes zero.
						if ((size=(int)intsFile.length())>100)
						size=100;

						if (size>0) {

							FileInputStream sfis=null;

							try {

								sfis=new FileInputStream(intsFile);
								byte[] buf=new byte[size];
								sfis.read(buf);

								// Byte 0 equal to 1 turns the stored flag on and any other value
								// turns it off. If the file is missing or unreadable the default
								// true stays.
								if (buf[0]==1)
								hasStoredFlag=true;
								else
								hasStoredFlag=false;

								if (buf.length>1)
								this.avatarAnimFlag=buf[1];

							} catch (Throwable e) {

								;

							}

							// Reached even when reading threw, because the catch above swallows
							// the error. The stream is always handed back here once opened.
							FileUtil.syncAndClose(sfis);

						}

					}

				}

			}

		} catch (Throwable e) {

			;

		}

		// The menus built below read chatAccepted, soundEnabled, configName and backgroundIndex as
		// they stand after this call.
		this.loadConfig();
		this.chatPanel2=new MessageLogView(this,0);
		this.playerNames[0]="e";
		this.playerNames[1]="s";
		this.playerNames[2]="w";
		this.chatPanel=new MoveType("菜单",2);
		String[] panelTexts={"菜单"};

		for (int index=0; index<panelTexts.length; ++index) {

			this.seatInfoPanel[index]=new CellView(panelTexts[index],0);
			this.seatInfoPanel[index].paintSlot=lowIndex1;
			this.seatInfoPanel[index].width=lineHeight*2+lineHeight;
			this.seatInfoPanel[index].height=lineHeight+lineHeight/4;

		}

		this.btnBid=new CellView("开始",0);
		this.btnBid.paintSlot=lowIndex1;
		this.btnBid.visible=false;
		this.actionButtonA=new CellView("出牌",0);
		this.actionButtonA.paintSlot=lowIndex1;
		this.actionButtonB=new CellView("不出",0);
		this.actionButtonB.paintSlot=lowIndex1;
		this.btnSend=new CellView("发送",0);
		this.btnSend.paintSlot=lowIndex1;
		this.btnSend.width=lineHeight*2+lineHeight/2;
		this.btnSend.height=screenHeight-dividerY-2;
		this.btnSkip=new CellView("关闭",0);
		this.btnSkip.paintSlot=lowIndex1;
		this.btnSkip.width=lineHeight*2+lineHeight/2;
		this.btnSkip.height=screenHeight-dividerY-2;
		String[] bidTexts={"不叫","5注","10注","15注"};

		// Screens narrower than 130 pixels get short bid labels. The button count stays four,
		// matching actionButtons.
		if (screenWidth<130)
		bidTexts=new String[]{"//","5","10","15"};

		for (short f=0; f<bidTexts.length; ++f) {

			this.actionButtons[f]=new CellView(bidTexts[f],0);
			this.actionButtons[f].paintSlot=lowIndex1;

		}

		this.reset();
		this.resetRound();
		this.messageBox=new ScrollableList(1,lineHeight,0);
		this.messageBox.labels=DoudizhuTable.playerMenuItems;
		boolean[] menuChecks=new boolean[this.messageBox.labels.length];

		for (int index=0; index<menuChecks.length; ++index)
		menuChecks[index]=false;

		// Indexes 3 and 4 are 接受聊天 and 开声音 in playerMenuItems. These checks must follow that
		// array's order.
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

			// The static images are replaced each time a table is built. If loading throws, the
			// field keeps the new empty holder rather than null.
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
		String[] bidTitles={"角色","名字","积分","称号"};
		this.bidPanel.titles=bidTitles;
		byte[] scoreTypes={0,0,1,0};
		RowTable bidRows=new RowTable();
		bidRows.columnTypes=scoreTypes;
		this.bidPanel.tableData=bidRows;
		this.cardLayout=new CardRenderer(game);
		// 历史报表对话框
		this.cardBoardOther=new GridTable(this,0);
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
		this.layoutScoreTable();

		// All three dirty flags start true, so the first construction runs every layout pass.
		if (this.layoutDirty)
		this.layoutPanels();

		if (this.layoutDirty2)
		this.layoutHand();

		if (this.boundsDirty)
		this.refreshBoard();

		this.actionMenu=new ScrollableList(1,lineHeight,0);
		String[] items=new String[50];
		boolean[] flags=new boolean[50];

		// Labels run 2, 4, … 100, so row i stands for the value 2*(i+1).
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
		// The background menu has one row per built-in background, then seven fixed rows: custom
		// background, brightness, centre pattern, three text colours and cancel. With 10
		// backgrounds, optionCount is 17 and row 12 is the centre pattern.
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

		// optionCount-5 is the centre-pattern row. Its check mirrors the first stored byte.
		if (this.hasStoredFlag)
		optionChecks[optionCount-5]=true;

		// The three text-colour rows show the header icon tinted with timerA, timerB and timerC,
		// in that order.
		optionIcons[optionCount-4]=ScrollableList.headerIcon;
		columnItemColors[optionCount-4]=timerA;
		optionIcons[optionCount-3]=ScrollableList.headerIcon;
		columnItemColors[optionCount-3]=timerB;
		optionIcons[optionCount-2]=ScrollableList.headerIcon;
		columnItemColors[optionCount-2]=timerC;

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

		// With a custom background the highlighted row is the custom-background row. Otherwise it
		// is the built-in index, with a negative index shown as row 0.
		if (this.configName!=null)
		this.bidMenu.hoverRow=TT365.backgroundNames.length;
		else
		this.bidMenu.hoverRow=this.backgroundIndex;

		if (this.bidMenu.hoverRow<0)
		this.bidMenu.hoverRow=0;

		this.bidMenu.listener=this;
		this.bidMenu.dragging=false;
		this.layoutButtons();

		for (int index=0; index<this.hitRects.length; ++index)
		this.hitRects[index]=new HitBox();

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

		// Row 4, 头像动画, starts checked when the second stored byte is positive.
		if (this.avatarAnimFlag>0)
		this.confirmPopup.checked[4]=true;

		this.confirmPopup.hoverRow=-1;
		this.confirmPopup.listener=this;
		this.confirmPopup.dragging=false;

	}

	private void savePreferences() {

		// Nothing is written unless a setting differs from the last saved snapshot.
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

		// The snapshot is updated even when the write threw, so the same values are not tried
		// again until one changes.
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

		// Score columns rotate from this player's seat: with mySeat 2 they show seats 2, 0, 1.
		// This matches the 下, 右, 左 labels.
		for (int index=0; index<3; ++index) {

			int seat=(mySeat+index)%3;
			cardBoardOther.titles[index+1]=playerNames[seat]+"("+sides[index]+")";

		}

		RowTable rows=new RowTable();
		int rounds;

		synchronized (this) {

			// The round count is read once under the lock. A roundCount of -1 gives no round rows,
			// only the totals row. Rows index scoreTable, which holds 20 rounds.
			rounds=roundCount+1;

		}

		for (int round=0; round<rounds; ++round) {

			String[] row=new String[4];
			row[0]=""+(round+1);

			// The lock is taken per row rather than for the whole loop, so other threads can
			// update scores between rows.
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
		// A redraw is posted only when this table's screen is the one on display.
		Screen current=TT365View.currentScreen();

		if (current!=null&&current==screen)
		TT365.postUpdate((UpdateListener)this);

	}

	private void layoutScoreTable() {

		cardBoardOther.fontIndex=tableFont;
		cardBoardOther.headerFontIndex=tableHeaderFont;
		cardBoardOther.rowHeight=fontHeights[bidPanel.fontIndex]+10;
		Frame bounds=new Frame();
		bounds.x=2;
		bounds.width=screenWidth-4;
		// The table takes half the height below the title bar, less the bottom bar. It is centred
		// between the title bar and dividerY, with the bottom bar kept under it.
		bounds.height=(screenHeight-TT365.titleBarHeight)/2-bottomBarHeight;
		bounds.y=TT365.titleBarHeight+(dividerY-TT365.titleBarHeight-bounds.height-bottomBarHeight)/2;
		// 各列宽度按权重分配
		int[] weights={1,2,2,2};
		// Column widths split the available width by weights 1,2,2,2 (total 7). With 300 pixels
		// that gives 42,85,85,85 = 297, and the 3 pixels left by integer division go to the name
		// column, making it 88.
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

		// Every column is widened to at least two characters plus 7 pixels, or three characters
		// for a weight above 3. These minimums can make the columns wider than the bounds.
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

	private void loadBackground() {

		// While the background is locked, the pending flag and the current image stay as they are.
		if (backgroundLocked)
		return;

		backgroundPending=false;
		// The previous bitmap is released before any new load, so a failed load never leaves the
		// old image in place.
		BitmapHolder.release(backgroundImage);
		backgroundImage=null;

		try {

			if (configName==null) {

				// An out-of-range built-in index is reset to 0 before use.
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

			// A holder whose bitmap did not load counts as a failure and is released.
			if (backgroundImage!=null&&backgroundImage.bitmap==null) {

				BitmapHolder.release(backgroundImage);
				backgroundImage=null;

			}

		} catch (Throwable e) {

			backgroundImage=null;

		}

		// Any failure falls back to the first built-in background. This load is outside the try,
		// so an error here reaches the caller.
		if (backgroundImage==null) {

			backgroundImage=new BitmapHolder();
			BitmapHolder.loadFromAssets(backgroundImage,TT365.mainView.getResources().
					getAssets(),"images/backgrounds/"+TT365.backgroundFiles[0],1);

		}

		// Every completed load ends by saving the theme.
		this.saveTheme();

	}

	private void saveTheme() {

		// skipThemeSave suppresses exactly one save and then clears itself.
		if (skipThemeSave) {

			skipThemeSave=false;

		} else if (configName==null&&(backgroundIndex<0||backgroundIndex>TT365.backgroundFiles.length-1)) {

			// With no custom file and no valid built-in index, only the three colours and a
			// trailing 0 are stored.
			ThemeStore.saveBackground("doudz3","\n"+timerA.encode()+"\n"+timerB.encode()+"\n"+
					timerC.encode()+"\n0\n");

		} else if (configName!=null) {

			// A custom background's settings are keyed by its file name, and a built-in one's by
			// its asset file name.
			ThemeStore.saveBackground("doudz3",configName);
			ArgbColor[] colors={timerA,timerB,timerC};
			ThemeStore.saveSettings("doudz3",configName,brightness,centerPattern,colors);

		} else {

			ThemeStore.saveBackground("doudz3",TT365.backgroundFiles[backgroundIndex]);
			ArgbColor[] colors={timerA,timerB,timerC};
			ThemeStore.saveSettings("doudz3",TT365.backgroundFiles[backgroundIndex],brightness,centerPattern,colors);

		}

	}

}

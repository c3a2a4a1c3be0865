package com.tt365.chess3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.AboutScreen;
import com.tt365.Book;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.HelpScreen;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TextCount;
import com.tt365.ToolbarListener;
import com.tt365.UiWidget;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.ClockPanel;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabListener;
import com.tt365.chess3.view.BoardCache;
import com.tt365.editor.FileCallback;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;

public final class ChessGame extends ChatLayout implements FileCallback
	, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener
	, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {
	byte turnSide = 1;
	public ConnectionContext connection;
	
	public int boardLeft=0;
	public int boardTop=0;
	public int boardWidth;
	public int boardHeight;
	public int lastCaptureIndex;
	public boolean active = false;
	public int cellSize = 22;
	public ArrayList history = new ArrayList<>();
	public Position board2 = null;
	byte pickedCol, blackSideFlag;
	
	int dragStartX = -1;
	int dragStartY = -1;
	int dragEndX = -1;
	int dragEndY = -1;
	int fromCol = -1;
	int fromRow = -1;
	int hintRow = -1;
	int hintCol = -1;
	boolean isDragging = false;
	byte colorA;
	byte colorB;
	boolean boardFlipped=true;
	
	boolean waitingReply=false;
	
	public Book[] players = new Book[2];
	short[] scores = new short[2];
	int[] baseTimes = new int[2];
	int[] limitCounts = new int[2];
	
	
	public boolean ready = false;
	public boolean[] playerReady = new boolean[2];
	public byte playerSide = 1;
	public byte myDirection = 1;
	int[] timeLeft = new int[2];
	int[] initialMinutes = new int[2];
	int[] initialMoves = new int[2];
	int[] counts = new int[2];
	int[] baseCounts = new int[2];
	long deadlineA = -1L;
	long deadlineB = -1L;
	public boolean paused = false;
	boolean analysing=false;
	byte moveMode=0;
	int countA=0;
	int countB=0;
	boolean extendedA=false;
	boolean extendedB=false;
	int[] elapsedMs = new int[2];
	int[] extraUsed = new int[2];
	int hintCount=0;
	long moveStartMs=0L;
	
	public XiangqiBoard board = null;
	short lastTime = 0;
	
	byte lastState=0;
	byte animFrame=0;
	boolean drawOffered=false;
	boolean forfeited=false;
	boolean isLocked=false;
	
	byte cursorRow = 7;
	byte cursorCol = 7;
	
	TextCount focusedWindow = null;
	TextCount captureState = null;
	TextCount selectState2 = null;
	public TextCount currentState;
	
	boolean[] menuEnabled = new boolean[4];
	
	public ScrollableList mainMenu = null;
	public FrameCursor[] boardImages = new FrameCursor[2];
	public int frameRate=60;
	public int cellSize2=0;
	public boolean fixedSize = true;
	
	public boolean finished = false;
	public Rect2 redPaintSet = new Rect2();
	public Rect2 blackPaintSet = new Rect2();
	public Rect2 boardRect = new Rect2();
	public Rect2 bottomRect =  new Rect2();
	
	public int dragEdge=-1;
	public Rect2 dragPanel = new Rect2();
	
	public int dragHighlight=-1;
	public int dragDrawX = 0;
	public int dragDrawY = 0;
	
	public GridTable aiPlayer = null;
	public boolean hasSoundEnabled=true;
	
	public byte viewMode = 0;
	public byte clockLayout = 0;
	public int labelSize = 2;
	public int clockSize = 3;
	public UiWidget[] clockBars;
	
	public int commentStatus=1;
	public int savedHasChat=1;
	public boolean canUndo;
	public boolean hasFullScreen;
	
	public short gameNumber=0;
	
	public ScrollableList backgroundMenu;
	public BrightnessPopup brightnessPanel;
	public ScrollableList boardSizeMenu;
	public ScrollableList contextMenu;
	public BoardCache boardCache;
	public SettingsScreen settingsScreen;
	public HelpScreen helpScreen;
	public AboutScreen aboutScreen;
	public int viewState;
	public boolean chatOpen;
	public ClockPanel clock;
	public WeiboPage blogView;
	public PhotoAlbumView albumView;
	public ChatInputEditor leftPanel2;
	public Rect2 boardArea;
	public ChatInputPanel chatInput;
	public ChatInputEditor rightPanel2;
	public StyleBar animator2;
	public ScrollableList alertDialog2;
	public ScrollableList buttonB;
	public boolean fullScreen;
		
	
	private void layoutBoard() {
		int maxCellSize = 9;
		// One-shot guard: the layout runs only while hasSoundEnabled is true and clears it, so
		// later calls return at once until it is set again.
		if (this.hasSoundEnabled) {
			this.hasSoundEnabled = false;
		} else {
			return;
		}
		this.layoutHints();
		
		// Reserved width that moves the board left when sizeLevel is 2 or less: 17, 15, 11 or 9
		// pixels depending on area width.
		if (this.boardRect.width>320){
			this.lastCaptureIndex = 16+1;
		} else if (this.boardRect.width>240){
			this.lastCaptureIndex = 14+1;
		} else if (this.boardRect.width>170){
			this.lastCaptureIndex = 10+1;
		} else {
			this.lastCaptureIndex = 8+1;
		}
		
		// Clock boxes are sized to the widest expected clock text plus 2 pixels.
		this.redPaintSet.width = (int)ChessGame.paintBelow1.measureText("60:60:60")+2;
		this.redPaintSet.height = ChatLayout.ascentBelow1+2;
		this.blackPaintSet.width = this.redPaintSet.width;
		this.blackPaintSet.height = redPaintSet.height;
		
		if (this.commentStatus>0){
			savedHasChat = 1;
		}else{
			savedHasChat = 0;
		}
		if (savedHasChat>0) {
			int btnWidth = this.redPaintSet.width;
			int btnHeight = this.redPaintSet.height;			
			// The board is 9 cells wide and 10 high, so the cell is the smaller of width/9 and
			// height/10, never below 9. Example: a 300x400 area gives min(33, 40) = 33, a 297x330
			// board and boardLeft = left+1.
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
			if (!this.fixedSize && this.cellSize2<this.cellSize){
				this.cellSize=this.cellSize2;
			}
			this.boardWidth = this.cellSize*9;
			this.boardHeight = this.cellSize*10;
			
			this.boardLeft=this.boardRect.left+(this.boardRect.width-this.boardWidth)/2;
			
			this.boardTop=this.boardRect.top+(this.boardRect.height-this.boardHeight)/2;
			
		} else {
			// Only for sizeLevel above 2. One fit leaves room beside the board for a clock, the
			// other leaves room for two clocks stacked, and the larger cell wins.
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
		
		this.computeToPos();
		this.computeFromPos();
		if (this.aiPlayer!=null) {
			this.aiPlayer.scrollX = 0;
			this.aiPlayer.scrollY = 0;
		}
		
		if (ChatLayout.sizeLevel>=3){
			int x1 = this.redPaintSet.width;
			int x2 = this.redPaintSet.height;
			this.viewMode=0;
			this.clockLayout=0;
			this.labelSize = 5;
			this.frameRate=60;
			
			if (this.boardTop-this.boardRect.top>=ChatLayout.lineHeightBelow1){
				this.viewMode=1;
			}else if (this.boardRect.width-this.boardWidth>=this.redPaintSet.width){
				this.viewMode=2;
				// widest of the score label and both player titles
				Paint p1 = ChatLayout.paintBelow1;
				int tmpWidth = (int)p1.measureText("比分："+"10")+2;
				for (int i=0; i<2; i++){
					// players[0] and players[1] must both be set here, since their titles are
					// measured.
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
			if (this.viewMode != 0){
				if (this.viewMode==2){
					this.clockLayout=2;
					// frameRate is the clock box size: the free space minus a margin, capped at
					// 150. Example: a 100-pixel right gap gives 90.
					if (boardRect.left+boardRect.width-boardLeft-boardWidth>=160) {
						this.frameRate=150;
					} else {
						this.frameRate=(boardRect.left+boardRect.width-boardLeft-boardWidth)-10;
					}
				}else{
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
							this.frameRate=(this.boardRect.width-this.boardWidth)-5-10;
						}
						// Push the board right until the left gap holds the clock plus 10 pixels,
						// keeping at least 5 pixels free on the right.
						while (this.boardLeft-this.boardRect.left<this.frameRate+10 && this.boardLeft+this.boardWidth+5<this.boardRect.left+this.boardRect.width) {
							++this.boardLeft;
						}
					}
				}
				if (this.viewMode==1){
					this.labelSize=ChatLayout.fitLineHeightIndex((this.boardTop-this.boardRect.top-8), 1);
					this.clockSize=ChatLayout.fitLineHeightIndex(
						(this.boardTop-this.boardRect.top-4), 1);
				}
				else{
					int rightSpace = this.boardRect.left+this.boardRect.width-this.boardLeft-this.boardWidth;
					if (this.redPaintSet.width<=rightSpace){
						this.labelSize = ChatLayout.indexBelow1;
					}else{
						this.labelSize = ChatLayout.fitTextIndex("360:60", rightSpace-10, 1);
					}
					this.clockSize = this.labelSize;
				}
				// cap the label size by screen size
				int maxIndex;
				// Either screen dimension counts, so a 1024x600 screen gets the largest cap.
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
				int x3 = ChatLayout.lineHeight*2+ChatLayout.lineHeight/4;
				int x4 = ChatLayout.screenHeight-ChatLayout.dividerY-8;
				// Five bars of 2.25 line heights share the width; the leftover is spread over four
				// gaps, capped at a quarter line height. Example: lineHeight 40 on a 480 width
				// gives bars of 90 and gaps of (480-450)/4 = 7.
				int x5 = (ChatLayout.screenWidth-x3*5)/4;
				if (x5>ChatLayout.lineHeight/4) {
					x5=ChatLayout.lineHeight/4;
				}
				int tx = 0;
				
				int ty =ChatLayout.dividerY+(ChatLayout.screenHeight-ChatLayout.dividerY-x4)/2;
				
				// clockBars must be non-null in full screen; all but the last bar are laid out
				// from the left.
				for (int i=0; i<this.clockBars.length-1; i++){
					this.clockBars[i].setBounds(tx, ty, x3, x4);
					tx += x3+x5;
				}
				// the last bar sticks to the right edge
				int x6 = ChatLayout.screenWidth-x3;
				this.clockBars[this.clockBars.length-1].setBounds(x6, ty, x3, x4);
			}
		}
	}
	
	
	
	
	private void reset3(){
		// Game state is reset under the lock; the list and top-item updates below run outside it.
		synchronized (this){
			for (int i=0; i<this.menuEnabled.length; i++){
				this.menuEnabled[i]=false;
			}
			this.board2=new Position();
			this.baseTimes[0]=180000;
			this.limitCounts[0] = 10;
			this.baseTimes[1]=120000;
			this.limitCounts[1] = 5;
			this.initTimeSettings();
			
			
			// Both sides start from the index 0 setting: 180000 ms (3 minutes) and a count of 10.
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
			this.animFrame=0;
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
			if (this.aiPlayer!=null) {
				if (this.aiPlayer.listData!=null) {
					this.aiPlayer.listData.clear();
				}
				this.aiPlayer.scrollX = 0;
				this.aiPlayer.scrollY = 0;
			}
		}
	}
	
	
	
	
	
	private void drawFrame(){
		if (TT365.surfaceView!=null && this.isShowing() && !this.isBusy()) {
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
					this.leftPanel2.onDraw(c);
					// Each UNION adds bottomRect back into the clip before the next panel draws,
					// so a clip left by the previous draw cannot hide it.
					c.clipRect(
						this.bottomRect.left
						, this.bottomRect.top
						, this.bottomRect.left+this.bottomRect.width
						, this.bottomRect.top+this.bottomRect.height
						, Region.Op.UNION
					);
					this.rightPanel2.onDraw(c);
					c.clipRect(
						this.bottomRect.left
						, this.bottomRect.top
						, this.bottomRect.left+this.bottomRect.width
						, this.bottomRect.top+this.bottomRect.height
						, Region.Op.UNION
					);
					this.chatInput.drawContent(c);
					c.clipRect(
						this.bottomRect.left
						, this.bottomRect.top
						, this.bottomRect.left+this.bottomRect.width
						, this.bottomRect.top+this.bottomRect.height
						, Region.Op.UNION
					);
					TT365View.fillLeftRect(c, this.boardArea);
					if (this.dragEdge==3){
						c.clipRect(
							this.bottomRect.left
							, this.bottomRect.top
							, this.bottomRect.left+this.bottomRect.width
							, this.bottomRect.top+this.bottomRect.height
							, Region.Op.UNION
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
			// Only a canvas actually obtained is posted back; errors while posting are ignored.
			if (canvasReady) {
				try{
					TT365.mainView.holder.unlockCanvasAndPost(c);
				}catch(Throwable t){
				}
			}
			// Dragged edit and paste menus are redrawn after the canvas is posted, since they draw
			// on their own.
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
	 * True only when no cached board is ready, no overlay, screen or context drag is up, and any
	 * clock, blog or album view is gone.
	 */
	private boolean isIdle(){
		return (this.boardCache==null || !this.boardCache.ready) && !TT365View.hasOverlay() 
			&& this.settingsScreen==null && this.helpScreen==null && this.aboutScreen==null
			&& (this.contextMenu==null || !this.contextMenu.dragging)
			&& (this.clock==null || this.clock.destroyed)
			&& (blogView==null || blogView.closed)
			&& (albumView==null || albumView.closed);
	}
	
	
	
	
	// Redraws the board area when nothing covers it; returns whether a redraw was attempted.
	private boolean redrawIfReady(){
		Canvas c = null;
		boolean canvasReady = false;
		boolean isDrawing = false;
		
		if (TT365.surfaceView!=null) {
			// Until the view has drawn minFrames frames, this panel is only marked and nothing is
			// drawn.
			if (TT365.mainView.frameCounter<TT365.mainView.minFrames){
				TT365.isCurrentMark((LayoutPanel)this);
			} else {
				if (this.isIdle() && isReady()){
					try {
						// Set before locking, so the method reports a redraw even when no canvas
						// was obtained.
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
					// viewState 1 repaints the bottom panels; 2 needs a non-null aiPlayer.
					if (!this.chatOpen && this.viewState>0){
						if (this.viewState==1) {
							this.drawFrame();
						} else if (this.viewState==2) {
							this.aiPlayer.redraw();
						}
					}
					this.dismissPopups();
					isDrawing = true;
				}
			}
		}
		return isDrawing;
	}


	
	private void computeFromPos() {
		// -1 marks an unset square; a pixel position is computed only when both coordinates are
		// set. Example: flipped, column 2 row 3 with cell 30 gives x = boardLeft+180, y =
		// boardTop+180.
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
		if (this.hintRow!=-1 && this.hintCol!=-1){
			if (this.myDirection==1){
				this.dragEndX=this.boardLeft+this.cellSize*this.hintRow;
				this.dragEndY=this.boardTop+this.cellSize*this.hintCol;
			}else{
				this.dragEndX=this.boardLeft+this.cellSize*(8-this.hintRow);
				this.dragEndY=this.boardTop+this.cellSize*(9-this.hintCol);
			}
		}
	}
	
	private void updateState() {
		try{
			if (this.active && !this.paused){
				if (this.myDirection==this.turnSide){
					int xx = this.cursorCol;
					int yy = this.cursorRow;
					
					// Direction 0 sees the board mirrored, so the cursor maps back over the 9 by
					// 10 grid: column 8-c, row 9-r.
					if (this.myDirection==0){
						xx=8-this.cursorCol;
						yy=9-this.cursorRow;
					}
					byte piece = this.board2.getCell(xx,yy);
					if (piece>0){
						// Direction 0 owns piece codes 1 to 8 and direction 1 owns codes above 8.
						if ((this.myDirection==0 && piece<=8) 
							|| (this.myDirection==1 && piece>8)){
							// Touching the same piece already held (animFrame with colorA/colorB)
							// drops the selection; any other own piece becomes the new pick.
							if (piece==this.animFrame && xx==this.colorA && yy==this.colorB){
								this.currentState = this.idleState;
							}else{
								this.pickedCol=(byte)xx;
								this.blackSideFlag=(byte)yy;
								this.currentState = this.selectState2;
							}
						}else if (this.animFrame>0){
							this.pickedCol=(byte)xx;
							this.blackSideFlag=(byte)yy;
							this.currentState = this.captureState;
						}
					}else{
						if (this.animFrame>0){
							this.pickedCol=(byte)xx;
							this.blackSideFlag=(byte)yy;
							this.currentState = this.captureState;
						}else{
							this.currentState = this.idleState;
						}
					}
				}else{
					this.currentState = this.idleState;
				}
			}
		}catch(Throwable t){
			this.currentState = this.idleState;
		}
	}
	
	private void initTimeSettings() {
		// Minutes and counts here match the millisecond values set in reset3: 3 min with 10, 2 min
		// with 5.
		this.initialMinutes[0] = 3;
		this.initialMoves[0] = 10;
		this.initialMinutes[1] = 2;
		this.initialMoves[1] = 5;
	}
	
	
	private void exchangeSides() {
		Log.i("KKK", "exchange, mydir="+(int)this.myDirection+", needChange="+this.finished);
		// Runs only once per finished game, since the flag is cleared before swapping.
		if(this.finished){
			this.finished=false;
			
			this.myDirection = (byte)(1-this.myDirection);
			
			// Players, scores and board images swap together so each index stays with the same
			// player.
			Book book2 = this.players[0];
			this.players[0] = this.players[1];
			this.players[1] = book2;
			
			short l = this.scores[0];
			this.scores[0] = this.scores[1];
			this.scores[1] = l;
			
			FrameCursor brd = this.boardImages[0];
			this.boardImages[0] = this.boardImages[1];
			this.boardImages[1]=brd;
		}
	}
	
	private void refreshPlayers(){
		// hasFullScreen remembers the last value sent, so a message goes out only when canUndo
		// changed.
		if (this.hasFullScreen!=this.canUndo){
			byte[] bytes = ByteCodec.encodeShort(this.gameNumber);
			// Payload is the first two bytes of the encoded game number followed by the command
			// code; encodeShort must return at least two bytes.
			byte[] bytes2 = new byte[3];
			System.arraycopy(bytes,0,bytes2,0,2);
			if (this.canUndo){
				bytes2[2] = 66;
				this.connection.send((byte) 66, bytes2);
			}else{
				bytes2[2] = 67;
				this.connection.send((byte) 67, bytes2);
			}
			this.hasFullScreen=this.canUndo;
		}
	}
	
	
	private boolean consumeFlags(){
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
		// Only one of these three is dropped per call, in this order.
		if (this.alertDialog2 != null){
			this.alertDialog2 = null;
			updated = true;
		}else if (this.buttonB != null){
			this.buttonB = null;
			updated = true;
		}else if (this.animator2 != null) {
			this.animator2 = null;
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
	
	
	
}

package com.tt365.chess3;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.VisibilityListener;
import com.tt365.Refreshable;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.Updatable;
import com.tt365.UiWidget;
import com.tt365.ValueHolder;
import com.tt365.ScrollListener;
import com.tt365.InputToolbar;
import com.tt365.editor.FileCallback;
import com.tt365.pool.Piece;
import com.tt365.pool.ViewPool;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.StyleBar;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.util.BitmapHolder;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.util.ArgbColor;
import com.tt365.util.TimeFormat;
import java.util.ArrayList;

public final class ChessGame extends ChatLayout implements FileCallback,ToolbarListener,VisibilityListener,Refreshable,LayoutPanel,Updatable,MenuListener,ItemClickListener,ValueHolder,TabListener,PanelHost,ScrollListener,PanelListener,Runnable
{

	/**棋盘左*/
	public int boardLeft; 
	/**棋盘上*/
	public int boardTop;
	/**棋子边长像素*/
	public int cellSize=22;
	
	/**棋盘宽高*/
	public int boardWidth, boardHeight;
	int dragX,dragY;
	byte state;
	public byte myDirection=1;

	/** 光标格左上角的像素坐标*/
	int cursorX,cursorY;
	public boolean paused=false;
	public boolean active=false;
	public ArrayList history=new ArrayList();
	public Position board2=null;
	byte animFrame = 0;
	int dragStartX=  -1;
	int dragStartY=  -1;
	int dragEndX= -1;
	int dragEndY= -1;
	boolean boardFlipped= true;
	
	int timeLeft[]=new int[2];
	boolean analysing=false;
	int[] elapsedMs=new int[2];
	boolean forfeited=false;
	/**上次绘制的光标行*/
	byte minRow=7;
	/**上次绘制的光标列*/
	byte maxRow=7;
	/**光标行*/
	byte cursorRow=7;
	/**光标列*/
	byte cursorCol=7;
	UiWidget activePopup=null;
	boolean[] menuEnabled=new boolean[4];
	public ScrollableList mainMenu=null;
	public BitmapHolder background=null;
	/**对方计时显示区域*/
	public Rect2 redPaintSet=new Rect2();
	/**本方计时显示区域*/
	public Rect2 blackPaintSet=new Rect2();
	public Rect2 boardRect=new Rect2();

	public Rect2 bottomRect=new Rect2();
	/**拖的微件*/
	public int dragEdge=-1;
	public Rect2 dragPanel=new Rect2();
	public int dragHighlight=-1;
	/**拖动的图片坐标*/
	public int dragDrawX=0;
	public int dragDrawY=0;
	
	/**view mode*/
	public byte viewMode=0;
	/**计时字体序号*/
	public int clockSize=3;
	
	public BitmapHolder background2;
	public int boardFlag=1;
	/**计时背景亮度调整方向：1 变亮，其他变暗*/
	public int boardOffsetX;
	/**计时背景亮度调整百分比*/
	public int boardOffsetY;
	public ArgbColor boardLineColor;
	public  BitmapHolder boardImage;
	public  int viewState;
	public  boolean chatOpen;
	public  ArgbColor buttonUp;
	public  ArgbColor buttonLeft;
	public  boolean canSave;
	public boolean canUndo;
	public  boolean soundOn;
	public  boolean hasLastMove;
	public int lastMovePiece;
	public int captureCount;	
	public int checkCount;
	public int lastColDelta;
	public int branchIndex;
	public ChatInputEditor leftPanel2;
	public Rect2 boardArea;
	public InputToolbar analysisPanel;
	public  ChatInputEditor rightPanel2;
	public StyleBar animator2;
	public ScrollableList alertDialog2;
	public ScrollableList buttonB;
	public TabBar animator;
	public  ViewPool entryList;

	private void showPopupMenu(int xxx,int y,boolean boardTopY){
		try{
			consumeFlags();
			int t=1;
			// With t at 1 each row is two line heights tall. A lineHeight of 20 and 12 labels give
			// a popup height of 5 + 12 * 40 = 485.
			int itemHeight=lineHeight*t+lineHeight;
			mainMenu.setRowHeight(itemHeight);
			// The short list, used while the chat panel is open, takes checks at 4, 5, 6, 9 and 10
			// and enables 11. The full list uses 7, 8, 9, 13 and enables 14. The label arrays must
			// be at least 12 and 15 long.
			if (chatOpen) {
				mainMenu.labels=shortMenuItems;
			}
			else{
				mainMenu.labels=fullMenuItems;
			}
			mainMenu.checks=new boolean[mainMenu.labels.length];
			mainMenu.enableds=new boolean[mainMenu.labels.length];
			// Every item starts unchecked and enabled; the later steps only override particular
			// entries.
			for(int c=0;c<mainMenu.checks.length;c++){
				mainMenu.checks[c]=false;
				mainMenu.enableds[c]=true;
			}
			// The first three items always follow menuEnabled[0..2].
			for (int c=0;c<3;c++) {
				mainMenu.enableds[c]=menuEnabled[c];
			}
			if (chatOpen) {
				if (canUndo){
					mainMenu.checks[4]=true;
				}else{
					mainMenu.checks[4]=false;
				}
				if (soundOn){
					mainMenu.checks[5]=true;
				}else{
					mainMenu.checks[5]=false;
				}
				if (canSave){
					mainMenu.checks[6]=true;
				}else{
					mainMenu.checks[6]=false;
				}
				mainMenu.checks[9]=true;
				if (boardFlag>0){
					mainMenu.checks[10]=true;
				}
				mainMenu.enableds[11]=this.active;
			}else{
				if (canUndo){
					mainMenu.checks[7]=true;
				}else{
					mainMenu.checks[7]=false;
				}
				if (soundOn){
					mainMenu.checks[8]=true;
				}else{
					mainMenu.checks[8]=false;
				}
				if (canSave){
					mainMenu.checks[9]=true;
				}else{
					mainMenu.checks[9]=false;
				}
				if (boardFlag>0){
					mainMenu.checks[13]=true;
				}
				mainMenu.enableds[14]=this.active;
			}
			int maxChineseLen=100;
			int popHeight=5+mainMenu.labels.length*itemHeight;
			Paint paint=paintBelow1;
			for (int c=0 ;c<mainMenu.labels.length;c++) {
				// The width is the widest label plus two line heights, and never less than 100.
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
			// When boardTopY is set the menu opens downward from y; otherwise it ends at y.
			int playerName=boardTopY?y:y-popHeight;
			// 不能高过顶部区域
			if (playerName<TT365.countAp+1){
				popHeight=y-TT365.countAp-1;
				playerName=TT365.countAp+1;
			}
			fitViewport(mainMenu, playerId, playerName, maxChineseLen, popHeight, boardTopY?y:TT365.countAp+1, boardTopY?dividerY:y);
			mainMenu.dragging=true;
		
		}catch(Throwable ex){
			Log.i("KKK","ex1="+ex.toString());
			ex.printStackTrace();
		}
	}

	private void drawLayers(Canvas c){
		// Each layer may leave a narrowed clip, so the clip is widened to the full screen before
		// the next one. Later layers paint over earlier ones.
		c.clipRect(0,0, screenWidth, screenHeight, Region.Op.UNION);
		leftPanel2.onDraw(c);
		c.clipRect(0,0, screenWidth, screenHeight, Region.Op.UNION);
		rightPanel2.onDraw(c);
		c.clipRect(0,0, screenWidth, screenHeight, Region.Op.UNION);
		analysisPanel.drawContent(c);
		c.clipRect(0,0, screenWidth, screenHeight, Region.Op.UNION);
		TT365View.drawBoardArea(c,this.boardArea);
		// The dragged panel and its highlight are drawn only while dragEdge is 3.
		if(this.dragEdge==3){//drag qipan
			c.clipRect(0,0, screenWidth, screenHeight, Region.Op.UNION);
			TT365View.drawDragPanel(c,this.dragPanel);
			if (dragHighlight!=-1) {
				TT365View.drawDragHighlight(c,dragDrawX,this.dragDrawY,dragHighlight);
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
		
		if(this.animator2!=null){this.animator2.drawPanel(c);}
		if(this.alertDialog2!=null){this.alertDialog2.draw(c);}
		if(this.buttonB!=null){this.buttonB.draw(c);}
		if (this.animator!=null) {
			this.animator.draw(c);
		}
	}

	private Piece obtainFrame(int index){
		if (entryList==null) {
			entryList=new ViewPool();
		}
		Piece frame=null;
		// Existing pooled frames are reused by index; past the pool size a new Piece(0) is created
		// and added.
		if(index<entryList.size){
			frame = ViewPool.get(entryList, index);
		}else{
			frame=new Piece(0);
			ViewPool.add(this.entryList, frame);
		}
		return frame;
	}

	private void drawBoard(Canvas canvas) {
		int dimension = cellSize;
		int x0 = boardLeft;
		int y0 = boardTop;
		int bWidth = boardWidth;
		int bHeight = boardHeight;
		if (boardImage != null) {
			TT365.drawTiled(canvas, boardImage, x0, y0, bWidth, bHeight, null);
		} else {
			sizePaint.setARGB(255, 204, 168, 118);
			canvas.drawRect(x0 - 1, y0 - 1, x0 - 1 + bWidth + 2, y0 - 1 + bHeight + 2, sizePaint);
		}
		sizePaint.setColor(boardLineColor.getArgb());
		// draw vertical lines, broken at the river
		int x = x0 + dimension / 2;
		int y = y0 + dimension / 2;
		canvas.drawLine(x, y, x, y + dimension * 9, sizePaint);
		canvas.drawLine(x - 1, y - 1, x - 1, y + 1 + dimension * 9, sizePaint);
		// The seven inner verticals stop at row 4 and resume at row 5, leaving the river open. The
		// outer verticals run the full nine cells and are doubled 1 pixel outward.
		for (int i = 1; i < 8; i++) {
			canvas.drawLine(x += dimension, y, x, y + dimension * 4, sizePaint);
			canvas.drawLine(x, y + dimension * 5, x, y + dimension * 9, sizePaint);
		}
		canvas.drawLine(x += dimension, y, x, y + dimension * 9, sizePaint);
		canvas.drawLine(x + 1, y-1, x + 1,y+1+dimension*9,sizePaint);
		// draw horiz lines
		x = x0 + dimension / 2;
		y = y0 + dimension / 2;
		// The top and bottom horizontals are also doubled 1 pixel outward to thicken the border.
		canvas.drawLine(x - 1, y - 1, x - 1 + dimension * 8 + 2, y - 1, sizePaint);
		for (int i = 0; i < 10; i++) {
			canvas.drawLine(x, y, x + dimension * 8, y, sizePaint);
			y += dimension;
		}
		canvas.drawLine(x - 1, y - dimension + 1, x - 1 + dimension * 8 + 2, y - dimension + 1,sizePaint);
		// draw diag lines
		int left = x0 + dimension / 2 + dimension * 3, top = y0
				+ dimension / 2;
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
		s = s + 1;
		// Cannon points are at columns 1 and 7 on rows 2 and 7.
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
		// Soldier points are at columns 2, 4 and 6 on rows 3 and 6.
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
		// Columns 0 and 8 sit on the edge, so they get only the inward half of the mark; each
		// inner loop runs once.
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
		byte direction = myDirection;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 9; j++) {
				if (position.getCell(j, i) != 0) {
					int frameX;
					int frameY;
					// When myDirection is 0 the board is drawn rotated half a turn: cell (0,0)
					// lands at column 8, row 9.
					if (direction != 0) {
						frameX = dimension * j + x0;
						frameY = dimension * i + y0;
					} else {
						frameX = (8 - j) * dimension + x0;
						frameY = (9 - i) * dimension + y0;
					}
					int pc = position.getCell(j, i);
					// Codes 1 to 7 map to indexes 0 to 6 in the sheet's second row. Codes 8 to 14
					// map to indexes 7 to 13 in the first row; code 9 gives index 7, which is
					// column 0 of row 0.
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
							// The whole sprite sheet, 7 cells wide and 2 tall, is placed so that
							// only the wanted cell falls inside the clip. For example, with index
							// 2 the sheet shifts left by 2 cells and up by 1 cell.
							background.drawable.setBounds(frameX - offsetX + 0, frameY - offsetY + 0, frameX - offsetX + dimension * 7 + 0, frameY - offsetY + dimension * 2 + 0);
							background.drawable.draw(canvas);
							// A UNION with the full screen undoes the cell clip, so the next piece
							// is not clipped to this cell.
							canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
						}
					}
				}
			}
		}
		if (hasLastMove) {
			try {
				int frameX;
				int frameY;
				if (direction != 0) {
					// Positions here count half-cells. A sum of 6 gives 3 cells. The flipped
					// branch mirrors from column 8 and row 9.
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
						background.drawable.setBounds(frameX - offsetX + 0, frameY - offsetY + 0, frameX - offsetX + dimension * 7 + 0, frameY - offsetY + dimension * 2 + 0);
						background.drawable.draw(canvas);
						canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
					}
				}
			} catch (Throwable ex1) {
				ex1.printStackTrace();
			}
		}
		// The drag point and drag end get green corners, while the drag start and the cursor get
		// blue corners.
		if (paused || animFrame == 0) {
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
			cursorX = boardLeft + cursorCol * cellSize;
			cursorY = boardTop + cursorRow * cellSize;
			drawCorners(canvas, cursorX, cursorY, 0, 0, 128);
			// Records the cell last drawn for the cursor: the column goes into maxRow and the row
			// into minRow.
			maxRow = cursorCol;
			minRow = cursorRow;
		}
		sizePaint.setColor(this.buttonLeft.getArgb());
		if (this.forfeited) {
			canvas.drawText("断", boardRect.left+boardRect.width-lineHeight -2, 15,sizePaint);
		}
		if (this.activePopup != null && this.activePopup.visible) {
			// The popup is 3 line heights wide and 1.5 tall, centered in the board area. A
			// lineHeight of 20 gives 60 by 30.
			int width=lineHeight + lineHeight*2;
			int h=lineHeight+lineHeight/2 ;
			int px=this.boardRect.left+(boardRect.width-width)/2;
			int py=this.boardRect.top+(boardRect.height-h)/2;
			
			activePopup.setBounds(px, py, width, h);
			this.activePopup.draw(canvas);
		}
	}
	

	private void drawTimer(int player) {
		if (TT365.surfaceView!=null && TT365.mainView.frameCounter >= TT365.mainView.minFrames && isIdle() && isPlaying()) {
			Canvas canvas = null;
			try {
				if (!active && !analysing || ChatLayout.sizeLevel < 3||mainMenu.dragging)
					return;
				Rect2 rect = this.redPaintSet;
				// A player equal to myDirection uses the own-side clock area, and any other player
				// uses the opponent's.
				if (player == this.myDirection) {
					rect = this.blackPaintSet;
				}
				if (viewState==1 && Rect2.intersects(rect,bottomRect)) {
					return;
				}
				try {
					// Only the clock rectangle is locked, so just that area of the surface is
					// redrawn.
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
					Rect2 rect2 = this.redPaintSet;
					if (player == this.myDirection) {
						rect2 = this.blackPaintSet;
					}
					// Index must be 0 or 1 to fit timeLeft and elapsedMs; the shown time is
					// timeLeft minus elapsedMs.
					if (visible && player >= 0 && player <= this.timeLeft.length - 1) {
						String timeText =TimeFormat.formatDuration(this.timeLeft[player]-this.elapsedMs[player] );
						int left2 = rect2.left;
						int width = rect2.width;
						// in this view mode the time is kept to the right of the board
						if (this.viewMode ==2 && rect2.left < this.boardLeft+boardWidth) {
							left2=this.boardLeft+boardWidth;
							width = 	this.boardRect.left+this.boardRect.width-left2;
						}
						if(this.background2!=null && this.background2.bitmap!=null){
							ColorMatrixColorFilter cf = null;
							if (this.boardOffsetX != 0&&boardOffsetY!=0) {
								ColorMatrix cm = new ColorMatrix();	
								// Both values must be nonzero for a filter to apply. With
								// boardOffsetX 1 and boardOffsetY 20 the RGB channels scale by
								// 1.2; any other nonzero boardOffsetX with 20 gives 0.8. Alpha is
								// never scaled.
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
							TT365.drawTiledClipped(canvas, this.background2, this.boardRect.left, this.boardRect.top,
									left2, rect2.top,width, rect2.height, cf);
						}else{
							paintBelow1.setARGB(255, 0, 64, 0);
							canvas.drawRect(left2, rect2.top, left2+width,rect2.top+ rect2.height, paintBelow1);
						}
						Paint paint=ChatLayout.paints[this.clockSize];
						paint.setColor(this.buttonUp.getArgb());
						// In view mode 2 the text is clipped to the strip right of the board, and
						// the clip is widened again after drawing.
						if (this.viewMode ==2 )
						canvas.clipRect(this.boardLeft+boardWidth, rect2.top, this.boardRect.left+this.boardRect.width, this.boardRect.top+this.boardRect.height, Region.Op.INTERSECT);
						canvas.drawText(timeText, rect2.left, rect2.top+ChatLayout.ascents[this.clockSize], paint);
						if (this.viewMode ==2 )
						canvas.clipRect(0,0, screenWidth, screenHeight, Region.Op.UNION);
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
}

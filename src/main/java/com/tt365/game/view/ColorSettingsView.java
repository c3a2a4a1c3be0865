/*
 * Settings screen drawn on the shared surface that lets the user edit background colour, text
 * colour, font, bold and italic for four piece slots, plus four board colours and three on/off
 * options. The constructor copies the game's current values into working fields. drawAll paints
 * the whole list and records 24 hit boxes, and the touch handlers read those boxes back, so hit
 * testing always follows the last paint. Colour edits go through getValue and setValue keyed by
 * activeTarget, and font edits go through a ScrollableList popup that reports back to onItemClick.
 * Only the OK button copies all working values into host.game; the qzType and showAvatar toggles
 * and the default button also write those two flags to the game at once.
 */
package com.tt365.game.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ValueHolder;
import com.tt365.filetree.BoardListener;
import com.tt365.game4.RankNames;
import com.tt365.game4.TextStyle;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FilePanel;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;
import com.tt365.util.Layout;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

public final class ColorSettingsView implements BoardListener, ItemClickListener, ValueHolder, ScrollListener, ItemListener {
	
//-----对象属性--------------------------------
public TouchInput host=null;
/**
 * Screen rectangle of the whole view, header included; setBounds updates it and redraw locks
 * exactly this area of the surface.
 */
public Frame bounds=new Frame();  
public  ImageInfo loader=null;
/**横条标题的高度*/
public int headerHeight=24;
public boolean changed=false;

/**明细行高度*/
public int rowHeight=80;
/**上次触摸的位置*/
public int touchX=0;
/**
 * Both anchor coordinates are moved after each drag step in onDrag, so movement is measured from
 * the previous event, not from the first press.
 */
public int touchY=0;
/**
 * Set by onTouch only when there is something to scroll; it gates both onDrag and sendTouchDown.
 */
public boolean touchActive=false;
/**
 * Becomes true once a drag passes the threshold in onDrag; onRelease reads it to treat the gesture
 * as a scroll and skip tap handling.
 */
public boolean scrolled=false;
/**已滚动到的位置*/
public int scrollY=0;
/**全部内容的高度*/
public int contentHeight=0;
/**箭头宽度*/
public int buttonSize=21;
/**箭头高度*/
public int iconSize=14;
/**棋子格式*/
public TextStyle[] pieceSlots=new TextStyle[4];
/**
 * Working board colours. loadSettings shares the game's objects, but setValue always replaces a
 * field with a new ArgbColor rather than changing the shared one, so edits reach host.game only
 * when OK assigns these fields back.
 */
public ArgbColor campColor=new ArgbColor(255,255,255);
public ArgbColor stationColor=new ArgbColor(255,255,255);
public ArgbColor lineColor=new ArgbColor(0,0,0);
public ArgbColor railColor=new ArgbColor(0,0,0);


/**
 * Static, so all instances share it: each constructor loads a fresh image into it and release
 * recycles and nulls it for every instance.
 */
private static BitmapHolder selectedImage=null;
public BitmapHolder checkImage=null;
public BitmapHolder boldImage=null;
public BitmapHolder italicImage=null;
/**
 * Filled only by drawAll. Index 5*i+k belongs to piece slot i with k from 0 to 4, and 20 to 23 are
 * the board colours; for example slot 2's italic box is 5*2+4 = 14.
 */
public HitBox[] hitRects=new HitBox[24];
//0为1号棋子底色;1为1号棋子字色;2为1号棋子字体;3为1号棋子加粗;4为1号棋子倾斜
//5为2号棋子底色;6为2号棋子字色;7为2号棋子字体;8为2号棋子加粗;9为2号棋子倾斜
//10为3号棋子底色;11为3号棋子字色;12为3号棋子字体;13为3号棋子加粗;14为3号棋子倾斜
//15为4号棋子底色;16为4号棋子字色;17为4号棋子字体;18为4号棋子加粗;19为4号棋子倾斜
//20为行营颜色
//21为兵站颜色
//22为线条颜色
//23为铁轨颜色
public int focusIndex=-1;
/**
 * Font chooser, non-null while open; drawAll paints it last, and redraw hands painting to isReady2
 * while it exists.
 */
public ScrollableList popup=null;
/**
 * Piece slot whose font the popup edits, derived from the font box index in onRelease.
 */
public int editIndex=-1;
/**
 * Hit box index whose colour getValue and setValue read and write; -1 when no colour box is
 * selected.
 */
public int activeTarget=-1;
/**
 * Both buttons latch on press (onTouch sets disabled to true) and act only on release in
 * onRelease(int, int).
 */
public CellView defaultButton=new CellView("默认配置",0);
public CellView okButton=new CellView("确定",0);
/**
 * Starts from the game's value in the constructor and is passed to applySettings on OK; toggling
 * it changes nothing in the game before then.
 */
public boolean autoSave=true;
/**
 * Toggled between 0 and 1; the tick next to its option label is drawn when it is 0.
 */
public byte qzType=0;
public byte showAvatar=1;
public FilePanel filePanel=null;

public int counter=0;
public Marker hoverMarker=null;
public Marker pressMarker=null;

/**
 * Set by release; drawAll then returns at once, since the images it draws with have been recycled.
 */
public boolean closed=false;
public boolean locked=false;
public boolean pressed=false;
/**
 * Set by setBounds whenever any side of the rectangle changes.
 */
public boolean dirty=true;
/**
 * Hit boxes of the three option rows. drawAll positions them, and onTouch tests them before its
 * header and bottom-bar guard.
 */
public HitBox autoSaveRect=new HitBox();  
public HitBox squareRect=new HitBox();
public HitBox avatarRect=new HitBox();
/**
 * Set by every style or colour edit. onRelease(Layout) uses it to decide whether to repaint, and
 * OK uses it to decide whether to call saveGame.
 */
public boolean needsRedraw=false;
/**
 * Subtracted from the current time to fill the index of each Layout this view queues.
 */
public long pressTime=0;

//-----加载资源 ----------------------------------------
public ColorSettingsView(TouchInput host) {
	this.host = host;
	// autoSave is read here, not in loadSettings, so the default button does not reset it.
	this.autoSave=host.game.autoSave;
	for (int i = 0; i < pieceSlots.length; i++) {
		this.pieceSlots[i]=new TextStyle();
	}
	selectedImage = new BitmapHolder();
	BitmapHolder.loadFromAssets(selectedImage,TT365.mainView.getResources().getAssets(),"images/selected.png",1);
	this.checkImage = new BitmapHolder();
	BitmapHolder.loadFromAssets(this.checkImage,TT365.mainView.getResources().getAssets(),"tt/iimages/c.png",1);
	// Only the recorded width and height grow. drawAll sizes the boxes and the drawable bounds
	// from these fields, so an image smaller than a line is drawn stretched to line height.
	if ((this.checkImage.width<ChatLayout.lineHeight)) {
		this.checkImage.width=ChatLayout.lineHeight;
	}
	if ((this.checkImage.height<ChatLayout.lineHeight)) {
		this.checkImage.height=ChatLayout.lineHeight;
	}
	this.boldImage = new BitmapHolder();
	BitmapHolder.loadFromAssets(this.boldImage,TT365.mainView.getResources().getAssets(),"tt/iimages/b.png",1);
	if ((this.boldImage.width<ChatLayout.lineHeight)) {
		this.boldImage.width=ChatLayout.lineHeight;
	}
	if ((this.boldImage.height<ChatLayout.lineHeight)) {
		this.boldImage.height=ChatLayout.lineHeight;
	}
	this.italicImage = new BitmapHolder();
	BitmapHolder.loadFromAssets(this.italicImage,TT365.mainView.getResources().getAssets(),"tt/iimages/i.png",1);
	if ((this.italicImage.width<ChatLayout.lineHeight)) {
		this.italicImage.width=ChatLayout.lineHeight;
	}
	if ((this.italicImage.height<ChatLayout.lineHeight)) {
		this.italicImage.height=ChatLayout.lineHeight;
	}
	for (int i = 0; i < hitRects.length; i++) {
		this.hitRects[i]=new HitBox();
	}
	// Runs after pieceSlots is filled, because each style copy goes into one of those objects.
	this.loadSettings();
	this.buttonSize=ChatLayout.lineHeightBelow1/2;
	this.iconSize=this.buttonSize*2/3;
}

//-----加载游戏配置---------------------------------
private void loadSettings() {
	for (int i = 0; i < this.pieceSlots.length; i++) {
		TextStyle.copyFrom(this.host.game.textStyles[i], this.pieceSlots[i]);
	}
	campColor=this.host.game.campColor;
	stationColor=this.host.game.stationColor;
	lineColor=this.host.game.lineColor;
	railColor=this.host.game.railColor;
	
	this.qzType=this.host.game.qzType;
	this.showAvatar=this.host.game.showAvatar;
}

//-------重画----------------------------------------------
 private void redraw() {
	// Paints only when a surface exists and frameCounter has reached minFrames or maxFrames. While
	// the popup is open, or stage is below 3, it calls mainView.isReady2 instead of locking the
	// canvas itself. Otherwise it locks just bounds, draws, and posts. Every Throwable is
	// swallowed, so a failed draw leaves the previous frame on screen.
	try {
	 if((TT365.surfaceView!=null)&&((TT365.mainView.frameCounter>=TT365.mainView.maxFrames)||(TT365.mainView.frameCounter>=TT365.mainView.minFrames))) {
		 
		 if (this.popup != null) {
			 TT365.mainView.isReady2();
		 }else if((TT365.mainView.stage<3)){
			 
			 TT365.mainView.isReady2();
		 }else {
			 Canvas c = null;
			 boolean success = false;
			 try {
				 c = TT365.mainView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left+this.bounds.width, this.bounds.top+this.bounds.height));
				 if (c != null) {
					 success = true;
					 this.drawAll(c);
				 } 
			 } catch (Throwable th) {
			 }
			 // Posts only when lockCanvas returned a canvas; after a null lock there is nothing to
			 // post.
			 if (success) {
				 try {
					 TT365.mainView.holder.unlockCanvasAndPost(c);
				 } catch (Throwable th) {
				 }
			 }
		 }

	 } 
	} catch (Throwable th) {
	}
}

public void release() {
	// The view is marked closed before the images are freed, so a later drawAll stops before using
	// them.
	this.closed=true;
	BitmapHolder.recycle(selectedImage);
	selectedImage=null;
	BitmapHolder.recycle(this.checkImage);
	checkImage=null;
	BitmapHolder.recycle(this.boldImage);
	boldImage=null;
	BitmapHolder.recycle(this.italicImage);
	italicImage=null;
}


/*
0为1号棋子底色;1为1号棋子字色;2为1号棋子字体;3为1号棋子加粗;4为1号棋子倾斜
5为2号棋子底色;6为2号棋子字色;7为2号棋子字体;8为2号棋子加粗;9为2号棋子倾斜
10为3号棋子底色;11为3号棋子字色;12为3号棋子字体;13为3号棋子加粗;14为3号棋子倾斜
15为4号棋子底色;16为4号棋子字色;17为4号棋子字体;18为4号棋子加粗;19为4号棋子倾斜
20为行营颜色
21为兵站颜色
22为线条颜色
23为铁轨颜色
*/
@Override
public void setValue(int color) {
	// Writes the chosen colour into the working field that activeTarget names; ArgbColor(color,
	// false) wraps the packed int. Font, bold and italic indices and -1 match no branch and change
	// nothing, but the view still repaints.
	if (this.activeTarget==0) {
		this.pieceSlots[0].bgColor=new ArgbColor(color,false);
		// Each piece colour change also nulls that slot's paint, as every piece style edit in this
		// class does.
		this.pieceSlots[0].paint=null;
	}else if (this.activeTarget==1) {
		this.pieceSlots[0].textColor=new ArgbColor(color,false);
		this.pieceSlots[0].paint=null;
	}else if (this.activeTarget==5) {
		this.pieceSlots[1].bgColor=new ArgbColor(color,false);
		this.pieceSlots[1].paint=null;
	}else if (this.activeTarget==6) {
		this.pieceSlots[1].textColor=new ArgbColor(color,false);
		this.pieceSlots[1].paint=null;
	}else if (this.activeTarget==10) {
		this.pieceSlots[2].bgColor=new ArgbColor(color,false);
		this.pieceSlots[2].paint=null;
	}else if (this.activeTarget==11) {
		this.pieceSlots[2].textColor=new ArgbColor(color,false);
		this.pieceSlots[2].paint=null;
	}else if (this.activeTarget==15) {
		this.pieceSlots[3].bgColor=new ArgbColor(color,false);
		this.pieceSlots[3].paint=null;
	}else if (this.activeTarget==16) {
		this.pieceSlots[3].textColor=new ArgbColor(color,false);
		this.pieceSlots[3].paint=null;
	}else if (this.activeTarget==20) {
		this.campColor=new ArgbColor(color,false);
	}else if (this.activeTarget==21) {
		this.stationColor=new ArgbColor(color,false);
	}else if (this.activeTarget==22) {
		this.lineColor=new ArgbColor(color,false);
	}else if (this.activeTarget==23) {
		this.railColor=new ArgbColor(color,false);
	}
	// needsRedraw stays set, so a later OK will also call saveGame.
	this.needsRedraw = true;
	this.redraw();
}

//---------触摸事件-------------------------------------------------------------
public void onTouch(int x, int y) {
	// Tests in priority order: the three option rows, then the two buttons, then the scrolling
	// list. Options and buttons are checked before the header and bottom-bar guard, so they
	// respond wherever their boxes lie.
	this.pressed = true;
	try {
	 if(this.autoSaveRect.contains(x, y)){
		 // Flips only the local copy; host.game receives it through applySettings on OK.
		 this.autoSave=(!this.autoSave);
		 this.redraw();
		 return;
	 }
	 if(this.squareRect.contains(x, y)){
		 // qzType and showAvatar are written to the game at once and the board is refreshed, so
		 // the change shows before OK; all four slot paints are nulled as well.
		 if (this.qzType>0) {
			 this.qzType=0;
		 }else {
			 this.qzType=1;
		 }
		 this.host.game.qzType=this.qzType;
		 Log.i("KKK", "selrect1, qzType=" + this.qzType);
		 this.host.game.boardDirty=true;
		 this.host.game.refreshBoard();
		for (int j = 0; j < this.pieceSlots.length; j++) {
			 this.pieceSlots[j].paint=null;
		}
		 this.redraw();
		 return;
	 }
	 if(this.avatarRect.contains(x, y)){
		 if (this.showAvatar>0) {
			 this.showAvatar=0;
		 }else {
			 this.showAvatar=1;
		 }
		 this.host.game.showAvatar=this.showAvatar;
		 this.host.game.boardDirty=true;
		 this.host.game.refreshBoard();
		for (int j = 0; j < this.pieceSlots.length; j++) {
			 this.pieceSlots[j].paint=null;
		}
		 this.redraw();
		 return;
	 }
	 if(this.okButton.containsPoint(x, y)) {
		 // The press only latches the button and repaints it; the action runs in onRelease(int,
		 // int) if the finger lifts inside it.
		 this.okButton.disabled=true;
		 this.okButton.drawToSurface();
		 return;
	 }
	 if(this.defaultButton.containsPoint(x, y)) {
		 this.defaultButton.disabled=true;
		 this.defaultButton.drawToSurface();
		 return;
	 }
	 
	
	 // Ignores presses on the header band and in the bottom bar, whose height is screenHeight
	 // minus dividerY.
	 if((y<(this.bounds.top+this.headerHeight))||(y>=(this.bounds.top+this.bounds.height-(ChatLayout.screenHeight-ChatLayout.dividerY)))){
		 return;
	 }
	 	this.focusIndex=-1;
		// The loop has no break, so if boxes overlap the highest index wins, while onRelease takes
		// the first match.
		for (int i = 0; i < this.hitRects.length; i++) {
			if (this.hitRects[i].contains(x, y)) {
				this.focusIndex=i;
			}
		}
		if(this.focusIndex!=-1) {
			this.redraw();
		}
	 	TT365.touchDispatcher.reset(this);
		// Drag tracking starts only when the content is taller than the viewport or the list is
		// already scrolled. Example: a 370-pixel viewport, 300 pixels of content and scrollY 0
		// leave touchActive false.
		if ((this.bounds.height - this.headerHeight) >= this.contentHeight && this.scrollY >= 0) {
		} else {
			this.touchActive = true;
			this.touchX = x;
			this.touchY = y;
		}
	}catch (Throwable th) {
		th.printStackTrace();
}	}



public void setBounds(int left, int top, int width, int height) {
	// Marks dirty only when a side really changes, so repeated calls with the same rectangle do
	// nothing.
	if (this.bounds.left != left || this.bounds.top != top || this.bounds.width != width || this.bounds.height != height) {
		this.bounds.left = left;
		this.bounds.top = top;
		this.bounds.width = width;
		this.bounds.height = height;
		this.dirty = true;
	}
}

@Override
public void onItemClick(int cellIndex, String rowLabel, Object clickTarget) {
	try {
		// Only selections from the font popup count. The row label becomes the font name of slot
		// editIndex, and popup is dropped, so the next tap on a font box builds a new list.
		if (clickTarget == this.popup) {
			this.pieceSlots[editIndex].fontName=rowLabel;
			this.pieceSlots[editIndex].paint=null;
			this.needsRedraw = true;
			this.popup=null;
			TT365.mainView.isReady2();
			return;
		} 
	} catch (Throwable th) {
		th.printStackTrace();
	}
}


/**
 * Lays out and paints everything from the top down with a running y, and as a side effect writes
 * every hit box and contentHeight. The touch handlers depend on the values from the most recent
 * call.
 */
public void drawAll(Canvas g) {
	if (this.closed) {
		return;
	}
		// Starts from a full-screen clip so the header band can be drawn, then narrows to the area
		// below the header before any scrolling content is drawn.
		g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		// Header height follows the current font: the smaller paint's line height plus 3 pixels
		// above and below.
		this.headerHeight=ChatLayout.lineHeightBelow2+3*2;
		int x = this.bounds.left;
		int y = this.bounds.top;
		Paint gm = ChatLayout.getSizePaint();
		Paint gr = ChatLayout.getPaintBelow1();
		Paint g2 = ChatLayout.getPaintBelow2();
		int instanceCount = TouchInput.instances;

		Paint[] pp = ChatLayout.paints;


		g2.setARGB(255, 0, 132, 132);
		g.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top+this.headerHeight, g2);

		g2.setARGB(255, 0, 0, 0);
		g.drawText("最终选定", this.bounds.left + 5, this.bounds.top + (this.headerHeight + ChatLayout.ascentBelow2) / 2, g2);
		// 绘制背景
		g2.setARGB(255, 240, 240, 192);
		g.drawRect(this.bounds.left, this.bounds.top + this.headerHeight, this.bounds.left + this.bounds.width,this.bounds.top + this.bounds.height, g2);
		
		g.clipRect(this.bounds.left, this.bounds.top + this.headerHeight, this.bounds.left + this.bounds.width, this.bounds.top
				+ this.bounds.height, Region.Op.INTERSECT);
		
		
		
		String ss="";
		int cci=0;
		
		ss="棋局结束自动存谱";
		// All option rows share one width: the auto-save label plus two small line heights,
		// covering the box and the gap before the text.
		cci=(int)gr.measureText(ss)+ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1;
	
		
		
		int cci2=0;
		ss="确定";
		// Each button is its text width plus half a line height wide; OK is widened to at least
		// 70, and both heights to at least 35.
		cci2=(int)gm.measureText(ss)+ChatLayout.lineHeight/2;
		int ccw=cci2;
		ss="默认配置";
		cci2=(int)gm.measureText(ss)+ChatLayout.lineHeight/2;
		int southwestCellWidth=cci2;
		int southwestCellHeight=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
		if ((ccw<70)) {
			ccw=70;
		}
		if ((southwestCellHeight<35)) {
			southwestCellHeight=35;
		}
		
		int settingRowHeight=ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1;
		int col1Width=cci;
		// Content starts at the header bottom plus scrollY, so a negative scrollY lifts every row
		// and hit box together.
		int rowY=this.scrollY+this.bounds.top+this.headerHeight+ChatLayout.lineHeightBelow1/2;
		int r1X=this.bounds.left+ChatLayout.lineHeightBelow1/2;
		int r2Y=0;
		this.autoSaveRect.left=r1X;
		this.autoSaveRect.width=col1Width;
		this.autoSaveRect.top=rowY;
		this.autoSaveRect.height=settingRowHeight;
		 // Each option box sits half a row below its row top; the next row starts one and a half
		 // box heights further down.
		 r2Y=this.autoSaveRect.top+ChatLayout.lineHeightBelow1/2;
		 gr.setARGB(255, 0, 0,255);
		 g.drawText("棋局结束自动存谱", r1X+ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/2,r2Y+ChatLayout.ascentBelow1, gr);
		 gr.setARGB(255, 255,255, 255);
		 g.drawRect(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1,r2Y+ChatLayout.lineHeightBelow1, gr);

			if(this.autoSave) {
			selectedImage.drawable.setBounds(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1,r2Y+ChatLayout.lineHeightBelow1);
			selectedImage.drawable.draw(g);
		}
			gr.setARGB(255, 0, 0,0);
			gr.setStyle(Paint.Style.STROKE);
			g.drawRect(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1,r2Y+ChatLayout.lineHeightBelow1, gr);
			gr.setStyle(Paint.Style.FILL);
			
			
		 r2Y=r2Y+ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/2;
		this.squareRect.left=r1X;
		this.squareRect.width=col1Width;
		this.squareRect.top=r2Y;
		this.squareRect.height=settingRowHeight;
		 r2Y=this.squareRect.top+ChatLayout.lineHeightBelow1/2;
		 gr.setARGB(255, 0, 0,255);
		 g.drawText("正方形棋子", r1X+ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/2,r2Y+ChatLayout.ascentBelow1, gr);
		 gr.setARGB(255, 255,255, 255);
		 g.drawRect(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1,r2Y+ChatLayout.lineHeightBelow1, gr);

			// The tick here is shown when qzType is 0.
			if(this.qzType==0) {
			selectedImage.drawable.setBounds(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1,r2Y+ChatLayout.lineHeightBelow1);
			selectedImage.drawable.draw(g);
		}
			gr.setARGB(255, 0, 0,0);
			gr.setStyle(Paint.Style.STROKE);
			g.drawRect(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1,r2Y+ChatLayout.lineHeightBelow1, gr);
			gr.setStyle(Paint.Style.FILL);
			
			
		 r2Y=r2Y+ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/2;
		this.avatarRect.left=r1X;
		this.avatarRect.width=col1Width;
		this.avatarRect.top=r2Y;
		this.avatarRect.height=settingRowHeight;
		 r2Y= this.avatarRect.top+ChatLayout.lineHeightBelow1/2;
		 gr.setARGB(255, 0, 0,255);
		 g.drawText("显示头像", r1X+ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/2, r2Y+ChatLayout.ascentBelow1, gr);
		 gr.setARGB(255, 255,255, 255);
		 g.drawRect(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1, r2Y+ChatLayout.lineHeightBelow1, gr);
		 if(this.showAvatar==1) {
			selectedImage.drawable.setBounds(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1, r2Y+ChatLayout.lineHeightBelow1);
			selectedImage.drawable.draw(g);
		}
			gr.setARGB(255, 0, 0,0);
			gr.setStyle(Paint.Style.STROKE);
			g.drawRect(r1X, r2Y, r1X+ChatLayout.lineHeightBelow1, r2Y+ChatLayout.lineHeightBelow1, gr);
			gr.setStyle(Paint.Style.FILL);
			
		int cellWidth=this.host.game.cellWidth;
		int cellHeight=this.host.game.cellHeight;
		// 颜色按钮图标尺寸
		int iconW=ChatLayout.lineHeight;
		int iconH=ChatLayout.lineHeight;
		if (this.checkImage!=null) {
			iconW=this.checkImage.width;
			iconH=this.checkImage.height;
		}
			
		// The separator goes one and a half small line heights below the last option box, drawn a
		// quarter line above the new y.
		y =r2Y+ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/2+ChatLayout.lineHeightBelow1;
		gr.setARGB(255, 128, 128,128);
		g.drawLine(this.bounds.left + ChatLayout.lineHeight/4, y-ChatLayout.lineHeightBelow1/4, this.bounds.left + this.bounds.width-ChatLayout.lineHeight/4, y-ChatLayout.lineHeightBelow1/4, gr);
		y=y+ChatLayout.lineHeightBelow1;
		int items=-1;
		
		for (int i = 0; i < this.pieceSlots.length; i++) {
			x = this.bounds.left + ChatLayout.lineHeight/4;
			String itemName="棋子"+(i+1);
			gr.setARGB(255, 0, 0,255);
			g.drawText(itemName, x, y, gr);
			// Every preview uses the same piece, index ARMY_COMMANDER_RANK + sideIndex * 15, drawn
			// with the slot's working style and the current qzType, so edits show before OK.
			int pieceIndex=(RankNames.ARMY_COMMANDER_RANK+(this.host.game.sideIndex*15));
			this.host.game.drawPiece(g,pieceIndex ,x+cellWidth/2,ChatLayout.lineHeight/2+y+cellHeight/2,1, this.pieceSlots[i],this.qzType);
			
			gr.setARGB(255, 0, 0,255);
			 cci2= (int)gr.measureText(itemName);
			// The label column is at least one cell wide, so the preview piece drawn under the
			// label fits.
			if (cci2<this.host.game.cellWidth) {
				cci2=this.host.game.cellWidth;
			}
			x=x+cci2+25;
			// 换行时加粗按钮从这里开始
			int colorX=x;
			// items starts at -1 and is incremented before each of the five boxes, so slot i uses
			// 5*i to 5*i+4 and the last slot ends at 19, next to the fixed indices 20 to 23 used
			// below.
			items++;
//底色按钮-----------------------------------------------------------------------
			g.drawText("底色", x, y, gr);
			 cci2=(int)gr.measureText("底色");
			if (this.checkImage!=null) {
			 this.hitRects[items].width=(this.checkImage.width+4);
			 this.hitRects[items].height=(this.checkImage.height+4);
			 this.hitRects[items].left=x;
			 // Boxes are centred vertically in the cell-high band that starts half a line below
			 // the text baseline: with lineHeight 40, y 300, cellHeight 60 and box height 44, top
			 // is 20+300+8 = 328.
			 this.hitRects[items].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[items].height)/2;
			if (this.focusIndex==items) {
				gr.setARGB(255, 0, 0,255);
				g.drawRect(this.hitRects[items].left, this.hitRects[items].top, this.hitRects[items].left+this.hitRects[items].width, this.hitRects[items].top+this.hitRects[items].height, gr);
			}
			gr.setColor(this.pieceSlots[i].bgColor.argb);
			// The swatch is filled 2 pixels inside the box, then the check image is drawn over it.
			g.drawRect(this.hitRects[items].left+2, this.hitRects[items].top+2, this.hitRects[items].left+this.checkImage.width-2, this.hitRects[items].top+this.checkImage.height-2, gr);
		
			this.checkImage.drawable.setBounds(this.hitRects[items].left+2, this.hitRects[items].top+2, this.hitRects[items].left+2+this.checkImage.width, this.hitRects[items].top+2+this.checkImage.height);
			this.checkImage.drawable.draw(g);
			}
//字色按钮-----------------------------------------------------------------------
			items++;
			x=x+cci2+25;
			gr.setARGB(255, 0, 0,255);
			g.drawText("字色", x, y, gr);
			 cci2=(int)gr.measureText("字色");
			 if (this.checkImage!=null) {
			 this.hitRects[items].width=(this.checkImage.width+4);
			 this.hitRects[items].height=(this.checkImage.height+4);
			 this.hitRects[items].left=x;
			 this.hitRects[items].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[items].height)/2;
			if (this.focusIndex==items) {
				gr.setARGB(255, 0, 0,255);
				g.drawRect(this.hitRects[items].left, this.hitRects[items].top, this.hitRects[items].left+this.hitRects[items].width, this.hitRects[items].top+this.hitRects[items].height, gr);
			}
			gr.setColor(this.pieceSlots[i].textColor.argb);
			g.drawRect(this.hitRects[items].left+2, this.hitRects[items].top+2, this.hitRects[items].left+this.checkImage.width-2, this.hitRects[items].top+this.checkImage.height-2, gr);
		
			this.checkImage.drawable.setBounds(this.hitRects[items].left+2, this.hitRects[items].top+2, this.hitRects[items].left+2+this.checkImage.width, this.hitRects[items].top+2+this.checkImage.height);
			this.checkImage.drawable.draw(g);
			 }
//字体按钮-----------------------------------------------------------------------
			x=x+cci2+25;
			items++;
			gr.setARGB(255, 0, 0,255);
			g.drawText("字体", x, y, gr);
			// The font box is five small line heights wide plus 4 for the border, independent of
			// the font name's length.
			this.hitRects[items].width=(ChatLayout.lineHeightBelow1*5+4);
			this.hitRects[items].height=(ChatLayout.lineHeightBelow1+4);
			this.hitRects[items].left=x;
			this.hitRects[items].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[items].height)/2;
			gr.setARGB(255, 255, 255,255);
			g.drawRect(this.hitRects[items].left, this.hitRects[items].top, this.hitRects[items].left+this.hitRects[items].width, this.hitRects[items].top+this.hitRects[items].height, gr);
			gr.setARGB(255, 0, 0,0);
			g.drawText(this.pieceSlots[i].fontName, this.hitRects[items].left+5, this.hitRects[items].top+(this.hitRects[items].height-ChatLayout.lineHeightBelow1)/2+ChatLayout.ascentBelow1, gr);

			// 绘制编辑框箭头
			 TT365 app= TT365.instance;
				// The arrow sits at the right end of the font box and is drawn highlighted while
				// that box has focus.
				app.drawArrow(g, this.hitRects[items].left+this.hitRects[items].width-this.buttonSize+this.buttonSize/2-2, this.hitRects[items].top+(this.hitRects[items].height-this.iconSize)/2, this.buttonSize, this.iconSize, this.focusIndex==items, 1);
			if (this.focusIndex==items) {
				gr.setARGB(255, 255, 0,0);
			}else {
				gr.setARGB(255, 96, 224,224);
			}
			gr.setStyle(Paint.Style.STROKE);
			g.drawRect(this.hitRects[items].left, this.hitRects[items].top, this.hitRects[items].left+this.hitRects[items].width, this.hitRects[items].top+this.hitRects[items].height, gr);
			gr.setStyle(Paint.Style.FILL);
			
			
			x=x+this.hitRects[items].width+25;
//加粗按钮-----------------------------------------------------------------------	
			items++;
			// 放不下时换行
			if (((((int)gr.measureText("字体")+25)*2+x-25)>(this.bounds.left+this.bounds.width))) {
				x=colorX;
				y=ChatLayout.lineHeight/2+this.host.game.cellHeight+ChatLayout.lineHeight+y;
			}
			gr.setARGB(255, 0, 0,255);
			g.drawText("加粗", x, y, gr);
			 cci2=(int)gr.measureText("加粗");
			if (this.boldImage!=null) {
			 this.hitRects[items].width=(iconW+4);
			 this.hitRects[items].height=(iconH+4);
			 this.hitRects[items].left=x;
			 this.hitRects[items].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[items].height)/2;
			if (this.focusIndex==items) {
				gr.setARGB(255, 0, 0,255);
				g.drawRect(this.hitRects[items].left, this.hitRects[items].top, this.hitRects[items].left+this.hitRects[items].width, this.hitRects[items].top+this.hitRects[items].height, gr);
			}else {
				// A yellow outline marks an active bold style only when the box has no focus; the
				// focus outline takes precedence.
				if (this.pieceSlots[i].bold>0) {
					gr.setARGB(255, 255, 255,0);
					g.drawRect(this.hitRects[items].left, this.hitRects[items].top, this.hitRects[items].left+this.hitRects[items].width, this.hitRects[items].top+this.hitRects[items].height, gr);
				}
			}
			
			this.boldImage.drawable.setBounds(this.hitRects[items].left+2, this.hitRects[items].top+2, this.hitRects[items].left+2+iconW, this.hitRects[items].top+2+iconH);
			this.boldImage.drawable.draw(g);
			}
//倾斜按钮-----------------------------------------------------------------------
			x=x+cci2+25;
			items++;
			gr.setARGB(255, 0, 0,255);
			g.drawText("斜体", x, y, gr);
			if (this.italicImage!=null) {
			 this.hitRects[items].width=(iconW+4);
			 this.hitRects[items].height=(iconH+4);
			 this.hitRects[items].left=x;
			 this.hitRects[items].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[items].height)/2;
			if (this.focusIndex==items) {
				gr.setARGB(255, 0, 0,255);
				g.drawRect(this.hitRects[items].left, this.hitRects[items].top, this.hitRects[items].left+this.hitRects[items].width, this.hitRects[items].top+this.hitRects[items].height, gr);
			}else {
				if (this.pieceSlots[i].italic>0) {
					gr.setARGB(255, 255, 255,0);
					g.drawRect(this.hitRects[items].left, this.hitRects[items].top, this.hitRects[items].left+this.hitRects[items].width, this.hitRects[items].top+this.hitRects[items].height, gr);
				}
			}
			this.italicImage.drawable.setBounds(this.hitRects[items].left+2, this.hitRects[items].top+2, this.hitRects[items].left+2+iconW, this.hitRects[items].top+2+iconH);
			this.italicImage.drawable.draw(g);
			}
			// Row advance: half a line and a cell down to the separator, then half a line plus a
			// small line down to the next label.
			y=y+(ChatLayout.lineHeight/2)+this.host.game.cellHeight+ChatLayout.lineHeight/2;
			gr.setARGB(255, 128, 128,128);
			g.drawLine(this.bounds.left + ChatLayout.lineHeight/4, y, this.bounds.left + this.bounds.width-ChatLayout.lineHeight/4, y, gr);
			y=y+ChatLayout.lineHeight/2+ChatLayout.lineHeightBelow1;
		}
		x = this.bounds.left + ChatLayout.lineHeight/4;
		
		gr.setARGB(255, 0, 0,255);
		g.drawText("行营色",x,y,gr);
		// The four board colour boxes use the same box geometry as the piece colour boxes, on one
		// row that can wrap once before the rail colour.
		if (this.checkImage!=null) {
			this.hitRects[20].width=(this.checkImage.width+4);
			this.hitRects[20].height=(this.checkImage.height+4);
			this.hitRects[20].left=x;
			this.hitRects[20].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[20].height)/2;
	//行营颜色
		if(this.focusIndex==20){
			gr.setARGB(255, 0, 0,255);
			g.drawRect(this.hitRects[20].left, this.hitRects[20].top, this.hitRects[20].left+this.hitRects[20].width, this.hitRects[20].top+this.hitRects[20].height, gr);
		}
		gr.setColor(this.campColor.argb);
		g.drawRect(this.hitRects[20].left+2, this.hitRects[20].top+2, this.hitRects[20].left+2+this.checkImage.width, this.hitRects[20].top+2+this.checkImage.height, gr);
	
		this.checkImage.drawable.setBounds(this.hitRects[20].left+2, this.hitRects[20].top+2, this.hitRects[20].left+2+this.checkImage.width, this.hitRects[20].top+2+this.checkImage.height);
		this.checkImage.drawable.draw(g);
		}
		gr.setARGB(255, 0, 0,255);
		x=x+(int)gr.measureText("行营色")+25;
		g.drawText("兵站色",x,y,gr);
		if (this.checkImage!=null) {
			this.hitRects[21].width=(this.checkImage.width+4);
			this.hitRects[21].height=(this.checkImage.height+4);
			this.hitRects[21].left=x;
			this.hitRects[21].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[21].height)/2;
	//兵站颜色
		if(this.focusIndex==21){
			gr.setARGB(255, 0, 0,255);
			g.drawRect(this.hitRects[21].left, this.hitRects[21].top, this.hitRects[21].left+this.hitRects[21].width, this.hitRects[21].top+this.hitRects[21].height, gr);
		}
		gr.setColor(this.stationColor.argb);
		g.drawRect(this.hitRects[21].left+2, this.hitRects[21].top+2, this.hitRects[21].left+2+this.checkImage.width, this.hitRects[21].top+2+this.checkImage.height, gr);
	
		this.checkImage.drawable.setBounds(this.hitRects[21].left+2, this.hitRects[21].top+2, this.hitRects[21].left+2+this.checkImage.width, this.hitRects[21].top+2+this.checkImage.height);
		this.checkImage.drawable.draw(g);
		}
		x=x+(int)gr.measureText("兵站色")+25;
		gr.setARGB(255, 0, 0,255);
		g.drawText("线条色",x,y,gr);
		if (this.checkImage!=null) {
			this.hitRects[22].width=(this.checkImage.width+4);
			this.hitRects[22].height=(this.checkImage.height+4);
			this.hitRects[22].left=x;
			this.hitRects[22].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[22].height)/2;
	//线条颜色
		if(this.focusIndex==22){
			gr.setARGB(255, 0, 0,255);
			g.drawRect(this.hitRects[22].left, this.hitRects[22].top, this.hitRects[22].left+this.hitRects[22].width, this.hitRects[22].top+this.hitRects[22].height, gr);
		}
		gr.setColor(this.lineColor.argb);
		g.drawRect(this.hitRects[22].left+2, this.hitRects[22].top+2, this.hitRects[22].left+2+this.checkImage.width, this.hitRects[22].top+2+this.checkImage.height, gr);
	
		this.checkImage.drawable.setBounds(this.hitRects[22].left+2, this.hitRects[22].top+2, this.hitRects[22].left+2+this.checkImage.width, this.hitRects[22].top+2+this.checkImage.height);
		this.checkImage.drawable.draw(g);
		}
		x=x+(int)gr.measureText("线条色")+25;
		cci2=x+(int)gr.measureText("线条色")*2;
		// Rail colour moves to a new line below the line-colour box when x plus twice the label
		// width passes the right edge.
		if(cci2>(this.bounds.left+this.bounds.width)) {
			x=this.bounds.left+ChatLayout.lineHeight/4;
			y=this.hitRects[22].top+this.hitRects[22].height+ChatLayout.lineHeight/2+ChatLayout.lineHeight;
		}
		gr.setARGB(255, 0, 0,255);
		g.drawText("铁轨色",x,y,gr);
		if (this.checkImage!=null) {
			this.hitRects[23].width=(this.checkImage.width+4);
			this.hitRects[23].height=(this.checkImage.height+4);
		 this.hitRects[23].left=x;
		 this.hitRects[23].top=(ChatLayout.lineHeight/2)+y+(cellHeight-this.hitRects[23].height)/2;
	//铁轨颜色
		if(this.focusIndex==23){
			gr.setARGB(255, 0, 0,255);
			g.drawRect(this.hitRects[23].left, this.hitRects[23].top, this.hitRects[23].left+this.hitRects[23].width, this.hitRects[23].top+this.hitRects[23].height, gr);
		}
		gr.setColor(this.railColor.argb);
		g.drawRect(this.hitRects[23].left+2, this.hitRects[23].top+2, this.hitRects[23].left+2+this.checkImage.width, this.hitRects[23].top+2+this.checkImage.height, gr);
	
		this.checkImage.drawable.setBounds(this.hitRects[23].left+2, this.hitRects[23].top+2, this.hitRects[23].left+2+this.checkImage.width, this.hitRects[23].top+2+this.checkImage.height);
		this.checkImage.drawable.draw(g);
		}
		
		// Converts the final absolute y back into content coordinates by removing scrollY, top and
		// header, adding room for two lines and two cells, so the height does not change with
		// scrolling.
		this.contentHeight= ChatLayout.lineHeight*2+y+ChatLayout.lineHeight/2+cellHeight*2-this.scrollY-this.bounds.top-this.headerHeight;
		
		// 绘制滚轴
		if(this.contentHeight>this.bounds.height-this.headerHeight||this.scrollY<0) {
			// The thumb starts at viewport * (-scrollY) / contentHeight and is viewport² /
			// contentHeight tall. With viewport 370, content 740 and scrollY -185, it starts 92
			// pixels below the header and is 185 tall.
			int scrollBarY = (this.bounds.height - this.headerHeight) * (0 - this.scrollY) / this.contentHeight + this.bounds.top + this.headerHeight;
			int scrollBarHeight = (this.bounds.height - this.headerHeight) * (this.bounds.height - this.headerHeight) / this.contentHeight;
			int scrollBarWidth = TT365.getColumnCount();
			gr.setColor((new ArgbColor(ArgbColor.PALETTE_21, true)).getArgb());
			g.drawRect(this.bounds.left + this.bounds.width - 1 - scrollBarWidth, scrollBarY, this.bounds.left
					+ this.bounds.width - 1, scrollBarY + scrollBarHeight, gr);
		}
		// The buttons are centred vertically in the grey bar between dividerY and the screen
		// bottom, which is drawn outside the list clip.
		y=ChatLayout.dividerY+(ChatLayout.screenHeight-ChatLayout.dividerY-southwestCellHeight)/2;
		gm.setARGB(255,192, 192, 192);
		g.drawRect(0, ChatLayout.dividerY, ChatLayout.screenWidth, ChatLayout.screenHeight, gm);
		
		// Splits the free width into three equal gaps: with width 480, OK 70 and default 110, each
		// gap is 100, so OK starts at left+100 and default at left+270.
		cci2=(this.bounds.width-ccw-southwestCellWidth)/3;
		x=this.bounds.left+cci2;

		
		this.okButton.setBounds(x,y,ccw,southwestCellHeight);
		this.defaultButton.setBounds(x+ccw+cci2,y,southwestCellWidth,southwestCellHeight);
		
		//画按钮
		this.okButton.draw(g);
		this.defaultButton.draw(g);
		
		// The clip is reset to full screen so the popup, placed above its font box, can reach
		// outside the list area.
		g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		if (this.popup != null) {
			this.popup.draw(g);
		}
}

//平移功能
@Override
public void onDrag(Layout e) {
	// Scrolling starts only after the finger moves at least lineHeight from the anchor, then
	// follows every move. scrollY is kept between viewport minus contentHeight and 0: with
	// viewport 370, content 800, scrollY 0 and a 50-pixel upward move, the new value is -50,
	// inside -430 to 0.
	boolean redraw = false;
	if (this.touchActive) {
		
		int dd = e.top - this.touchY;
		if (dd < 0) {
			dd = 0 - dd;
		}
		if (this.scrolled || (dd >= ChatLayout.lineHeight)) {
			int scrollYDiff = this.scrollY + e.top - this.touchY;
			if (this.bounds.height - this.headerHeight - scrollYDiff > this.contentHeight) {
				scrollYDiff = this.bounds.height - this.headerHeight - this.contentHeight;
			}
			if (scrollYDiff > 0) {
				scrollYDiff = 0;
			}
			if (this.scrollY != scrollYDiff) {
				this.scrollY = scrollYDiff;
				this.scrolled = true;
				// A drag clears focus, so the release cannot later be taken as a tap on the box
				// first pressed.
				this.focusIndex = -1;
				redraw = true;
			}
			this.touchX = e.left;
			this.touchY = e.top;
		}
	}
	if (redraw) {
		this.redraw();
	}
}

@Override
public void onRelease(Layout e) {
	try {
		this.pressed = false;
		 boolean wasScrolled = this.scrolled;
		this.touchActive = false;
		this.scrolled = false;
			// A gesture that scrolled ends here without tap handling or repaint.
			if (!wasScrolled) {
				
				int mouseX = e.left;
				int mouseY = e.top;
				// A tap counts only when press and release hit the same box: focusIndex from
				// onTouch must equal the first box containing the release point.
				int prevFocus = this.focusIndex;
				this.focusIndex = -1;
				int newFocus=-1;
					
				for (int i = 0; i < this.hitRects.length; i++) {
					if (this.hitRects[i].contains(mouseX, mouseY)) {
						newFocus=i;
						break;
					}
				}
				boolean hadFocus=false;
				if (prevFocus!=-1) {
					hadFocus=true;
				}
				if(prevFocus==newFocus&&prevFocus!=-1) {
					//2为1号棋子字体;7为2号棋子字体;12为3号棋子字体;17为4号棋子字体;
					if((newFocus==2)||(newFocus==7)||(newFocus==12)|(newFocus==17)) {
						// Font boxes are at 5*slot+2, so (index-2)/5 gives the slot back; 12 gives
						// 2.
						this.editIndex=(newFocus-2)/5;
						// An existing popup is reused with only its ticks reset to the slot's
						// current font; a font name not in the list leaves nothing ticked.
						if (this.popup == null) {
							this.popup = new ScrollableList(1, ChatLayout.lineHeight, 0);
							this.popup.enabled = true;
							// 字体.
							String[] labels = { "sans", "serif", "monospace" };
							this.popup.labels = labels;
							boolean[] checked = new boolean[3];
							for (int i = 0; i < labels.length; i++) {
								if (labels[i].equals(this.pieceSlots[this.editIndex].fontName)) {
									checked[i] = true;
									break;
								}
							}
							this.popup.checked = checked;
							this.popup.listener = this;
						} else {
							for (int i = 0; i < this.popup.checked.length; i++) {
								this.popup.checked[i] = false;
							}
							for (int i = 0; i < this.popup.labels.length; i++) {
								if (this.popup.labels[i].equals(this.pieceSlots[this.editIndex].fontName)) {
									this.popup.checked[i] = true;
									break;
								}
							}
						}

						int rowHeight =ChatLayout.lineHeight+ChatLayout.lineHeight;
						this.popup.setRowHeight(rowHeight);
						// 确定弹出菜单大小.
						int ph = rowHeight * this.popup.labels.length + 5;
						int py = this.hitRects[newFocus].top - ph;

						int pw = this.hitRects[newFocus].width;
						int px = this.hitRects[newFocus].left;
						Paint gr = ChatLayout.getPaintBelow1();
						for (int i = 0; i < this.popup.labels.length; i++) {
							// The popup is at least as wide as the font box and grows to fit the
							// widest label plus tick space, a line height and 20 pixels.
							int labelWidth = (ChatLayout.lineHeightBelow1*4/5+(int)gr.measureText(this.popup.labels[i]))+ChatLayout.lineHeight+20;
							if (pw < labelWidth) {
								pw = labelWidth;
							}
						}
						this.popup.setBounds(px, py, pw, ph);
						this.popup.dragging = true;
					}else {
							
							
							
						// Bold and italic boxes toggle the slot's flag: 0 becomes 1, any other
						// value becomes 0.
						if(newFocus==3) {
							if (this.pieceSlots[0].bold==0) {
								this.pieceSlots[0].bold=1;
							}else {
								this.pieceSlots[0].bold=0;
							}
							this.pieceSlots[0].paint=null;
							this.needsRedraw=true;
						}else if(newFocus==4) {
							if (this.pieceSlots[0].italic==0) {
								this.pieceSlots[0].italic=1;
							}else {
								this.pieceSlots[0].italic=0;
							}
							this.pieceSlots[0].paint=null;
							this.needsRedraw=true;
						}else if(newFocus==8) {
							if (this.pieceSlots[1].bold==0) {
								this.pieceSlots[1].bold=1;
							}else {
								this.pieceSlots[1].bold=0;
							}
							this.pieceSlots[1].paint=null;
							this.needsRedraw=true;
						}else if(newFocus==9) {
							if (this.pieceSlots[1].italic==0) {
								this.pieceSlots[1].italic=1;
							}else {
								this.pieceSlots[1].italic=0;
							}
							this.pieceSlots[1].paint=null;
							this.needsRedraw=true;
						}else if(newFocus==13) {
							if (this.pieceSlots[2].bold==0) {
								this.pieceSlots[2].bold=1;
							}else {
								this.pieceSlots[2].bold=0;
							}
							this.pieceSlots[2].paint=null;
							this.needsRedraw=true;
						}else if(newFocus==14) {
							if (this.pieceSlots[2].italic==0) {
								this.pieceSlots[2].italic=1;
							}else {
								this.pieceSlots[2].italic=0;
							}
							this.pieceSlots[2].paint=null;
							this.needsRedraw=true;
						}else if(newFocus==18) {
							if (this.pieceSlots[3].bold==0) {
								this.pieceSlots[3].bold=1;
							}else {
								this.pieceSlots[3].bold=0;
							}
							this.pieceSlots[3].paint=null;
							this.needsRedraw=true;
						}else if(newFocus==19) {
							if (this.pieceSlots[3].italic==0) {
								this.pieceSlots[3].italic=1;
							}else {
								this.pieceSlots[3].italic=0;
							}
							this.pieceSlots[3].paint=null;
							this.needsRedraw=true;
						}else{
							// All remaining indices are colour boxes. The current colour is looked
							// up, this view is stored in TT365View.colorSource, and mainView.log
							// is called with a fixed tag; a null colour clears activeTarget.
							this.activeTarget=newFocus;
							ArgbColor av=null;
							if (this.activeTarget==0) {
								av=this.pieceSlots[0].bgColor;
							}else if (this.activeTarget==1) {
								av=this.pieceSlots[0].textColor;
							}else if (this.activeTarget==5) {
								av=this.pieceSlots[1].bgColor;
							}else if (this.activeTarget==6) {
								av=this.pieceSlots[1].textColor;
							}else if (this.activeTarget==10) {
								av=this.pieceSlots[2].bgColor;
							}else if (this.activeTarget==11) {
								av=this.pieceSlots[2].textColor;
							}else if (this.activeTarget==15) {
								av=this.pieceSlots[3].bgColor;
							}else if (this.activeTarget==16) {
								av=this.pieceSlots[3].textColor;
							}else if (this.activeTarget==20) {
								av=this.campColor;
							}else if (this.activeTarget==21) {
								av=this.stationColor;
							}else if (this.activeTarget==22) {
								av=this.lineColor;
							}else if (this.activeTarget==23) {
								av=this.railColor;
							}
							if (av!=null) {
								TT365View.colorSource=this;
								TT365.mainView.log("TT_ColorPDia");
							}else {
								this.activeTarget=-1;
							}
						}
					}
				}
				// Repaints only when a focus outline must be erased or something has been edited;
				// a tap on empty space with no prior focus draws nothing.
				if (!(hadFocus || this.needsRedraw)) {
					return;
				}
				this.redraw();
				return;
			}
		
	} catch (Throwable th) {
		th.printStackTrace();
	}
}


/**
 * Handles finger-up: a latched button is resolved here, and any other release is forwarded to
 * touchDispatcher as a Layout with flags 2.
 */
public void onRelease(int x, int y) {
	 
	int mouseX = x;
	int mouseY = y;

	try {
		this.pressed = false;
		// A release after a latched button is pressed is consumed here and never reaches touchDispatcher,
		// whether or not it ends inside the button.
		if(this.okButton.disabled){
			 // The latch is cleared and the button repainted before the point is tested, so
			 // lifting outside the button simply cancels it.
			 this.okButton.disabled =false;
			 this.okButton.drawToSurface();
			if (this.okButton.containsPoint(mouseX, mouseY)) {
				// Commits in this order: hide any active game dialog, copy the working styles,
				// colours and flags into host.game, null the game styles' paints, apply with
				// autoSave, then start the host and deactivate the game. saveGame runs only if an
				// edit set needsRedraw.
				if(this.host.game.activeDialog!=null){
					this.host.game.activeDialog.visible=false;
					this.host.game.activeDialog=null;
				}
				for (int i = 0; i < this.pieceSlots.length; i++) {
					TextStyle.copyFrom(this.pieceSlots[i], this.host.game.textStyles[i]);
				}
				
				this.host.game.campColor=this.campColor;
				this.host.game.stationColor=this.stationColor;
				this.host.game.lineColor=this.lineColor;
				this.host.game.railColor=this.railColor;
				
				this.host.game.qzType=this.qzType;
				this.host.game.showAvatar=this.showAvatar;
				
				for (int i = 0; i < this.pieceSlots.length; i++) {
					this.host.game.textStyles[i].paint=null;
				}
				this.host.game.applySettings(this.autoSave);
				this.host.start();
				this.host.game.setActive(false);
				TT365.mainView.isReady2();
				//保存  布局数据
				if(this.needsRedraw){
					this.host.game.saveGame();
				}
			}
		 

		return;
		}
		if(this.defaultButton.disabled){
			 this.defaultButton.disabled =false;
			 this.defaultButton.drawToSurface();
			if (this.defaultButton.containsPoint(mouseX, mouseY)) {
				// Resets only the working copies, except qzType and showAvatar, which also go to
				// the game with a board refresh; the colours and styles still need OK to reach the
				// game.
				this.campColor=new ArgbColor(255,255,255);
				this.stationColor=new ArgbColor(255,255,255);
				this.lineColor=new ArgbColor(0,0,0);
				this.railColor=new ArgbColor(0,0,0);
				this.pieceSlots[0].bgColor=new ArgbColor(140,35,35);
				this.pieceSlots[0].textColor=new ArgbColor(255,255,255);
				this.pieceSlots[1].bgColor=new ArgbColor(35,140,35);
				this.pieceSlots[1].textColor=new ArgbColor(255,255,255);
				this.pieceSlots[2].bgColor=new ArgbColor(35,35,140);
				this.pieceSlots[2].textColor=new ArgbColor(255,255,255);
				this.pieceSlots[3].bgColor=new ArgbColor(85,85,85);
				this.pieceSlots[3].textColor=new ArgbColor(255,255,255);
				// For all four slots this sets the text colour to white again, the font to serif,
				// and bold and italic to 0.
				for (int i = 0; i < this.pieceSlots.length; i++) {
					this.pieceSlots[i].textColor=new ArgbColor(255,255,255);
					this.pieceSlots[i].fontName="serif";
					this.pieceSlots[i].bold=0;
					this.pieceSlots[i].italic=0;
					this.pieceSlots[i].paint=null;
				}
				this.qzType=0;
				this.host.game.qzType=0;
				this.showAvatar=1;
				this.host.game.showAvatar=1;
				this.host.game.boardDirty=true;
				this.host.game.refreshBoard();
				this.needsRedraw=true;
				this.redraw();
			}

		return;
		}
		
		Layout e2=new Layout();
		e2.flags=2;
		e2.left=mouseX;
		e2.top=mouseY;
		// Milliseconds since pressTime, carried in the event's index field.
		e2.index=(int)(System.currentTimeMillis() - pressTime);
		TT365.touchDispatcher.enqueue(e2);
	}
	catch(Throwable th) {
		th.printStackTrace();
	}

}

/*
0为1号棋子底色;1为1号棋子字色;2为1号棋子字体;3为1号棋子加粗;4为1号棋子倾斜
5为2号棋子底色;6为2号棋子字色;7为2号棋子字体;8为2号棋子加粗;9为2号棋子倾斜
10为3号棋子底色;11为3号棋子字色;12为3号棋子字体;13为3号棋子加粗;14为3号棋子倾斜
15为4号棋子底色;16为4号棋子字色;17为4号棋子字体;18为4号棋子加粗;19为4号棋子倾斜
20为行营颜色
21为兵站颜色
22为线条颜色
23为铁轨颜色
*/
@Override
public int getValue() {
	// Returns the packed ARGB of the colour that activeTarget selects, or 0 when activeTarget is
	// not a colour box, -1 included.
	int ii=0;
	ArgbColor av=null;
	if (this.activeTarget==0) {
		av=this.pieceSlots[0].bgColor;
	}else if (this.activeTarget==1) {
		av=this.pieceSlots[0].textColor;
	}else if (this.activeTarget==5) {
		av=this.pieceSlots[1].bgColor;
	}else if (this.activeTarget==6) {
		av=this.pieceSlots[1].textColor;
	}else if (this.activeTarget==10) {
		av=this.pieceSlots[2].bgColor;
	}else if (this.activeTarget==11) {
		av=this.pieceSlots[2].textColor;
	}else if (this.activeTarget==15) {
		av=this.pieceSlots[3].bgColor;
	}else if (this.activeTarget==16) {
		av=this.pieceSlots[3].textColor;
	}else if (this.activeTarget==20) {
		av=this.campColor;
	}else if (this.activeTarget==21) {
		av=this.stationColor;
	}else if (this.activeTarget==22) {
		av=this.lineColor;
	}else if (this.activeTarget==23) {
		av=this.railColor;
	}
	if (av!=null) {
		ii=av.argb;
	}
	
	return ii;
}


	/**
	 * Queues a Layout with flags 1 for touchDispatcher, but only while touchActive; when onTouch
	 * found nothing to scroll, these calls queue nothing.
	 */
	public void sendTouchDown(int mouseX, int mouseY) {
		 try{
		        if (this.touchActive) {
		        	
		   		 Layout e2=new Layout();
			        e2.flags=1;
			        e2.left=mouseX;
			        e2.top=mouseY;
			        e2.index=(int)(System.currentTimeMillis() - this.pressTime);
			        
			        TT365.touchDispatcher.enqueue(e2);
		        	
		        }
		        }catch(Throwable th) {
		        	th.printStackTrace();
		        }

	}
	
	
	@Override
	public void onImageLoaded(ImageInfo imageView, int status, int b,boolean needRepaint) {
		// Reacts only to status 2. When the loaded file name ends in the given gif name, a fixed
		// colour goes straight into host.game.lineColor, not into this view's working lineColor,
		// which a later OK assigns over it.
		if (status==2) {
		 try{
				this.loader=imageView;
				if ((loader.fileName!=null)&&(loader.fileName.endsWith("bbg0.gif"))) {
					this.host.game.lineColor=new ArgbColor(0xFFFF0000,false);
				}
				
				if (needRepaint) {
					redraw();
				}
				
		 }catch(Throwable t) {
			 t.printStackTrace();
		 }
		}
	}

	


	@Override
	public void onItem(String value, int index, boolean instant) {
		
	}

	@Override
	public void onDone() {
		// Only drops the file panel reference.
		this.filePanel=null;
	}
			
}

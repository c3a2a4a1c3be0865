/*
 * A settings panel with a header, two radio rows choosing a style, a volume row, and a back button
 * in the bottom bar. Touches come in through handlePress and handleRelease: header taps post a
 * showSetTime message, bottom-bar taps go through hitTest, and list presses start a DragScroller
 * session with a vertical press point. The scroller thread calls onItemAction with vertical deltas
 * that move scrollOffset. Each visual change is pushed with drawToSurface, which locks only the
 * panel's rectangle and calls draw.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class SettingsMenu extends BaseView implements ListActionListener{
	public int viewMode = 0;
	public String[] labels = null;
	public int focusIndex = 0;
	/** 按下的item，无按下时为-1 */
	public int pressedIndex = -1;
	public int pageIndex = 0;
	public int lastHeight = 0;
	public int fieldGap = 0;
	public int rowGap = 0;
	/** 每行的高度 */
	public int itemHeight = 0;
	/** 标题栏高度 */
	public int headerHeight = 0;
	/** 是否按下 */
	public boolean pressed = false;
	/** 是否需要重新计算大小位置等 */
	public boolean needsLayout = true;
	public boolean measured = false;
	public BoardView screen = null;
	/**
	 * Panel rectangle from the board's controller; every hit test and clip here is relative to it.
	 */
	public Frame bounds = null;
	public AppBase parent = null;
	public MoveType backButton;
	public boolean enabled = true;
	public VolumeBar scrollBar = null;
	/** 列表内容的总高度 */
	public int contentHeight = 0;
	/** 列表的滚动偏移 */
	public int scrollOffset = 0;
	/** 按下时手指的位置 */
	public int touchX = 0, touchY = 0;
	/** 是否处于拖动滚动中 */
	public boolean scrolling = false;
	/**
	 * A release takes the scroller path only while both scrolling and flinging are true; every
	 * release path clears it.
	 */
	public boolean flinging = false;
	/**
	 * Result of beginSession: whether the previous drag session had any point beyond a press.
	 */
	public boolean handled = false;
	/**
	 * Press time in ms; the release sends its elapsed time as the point index the scroller uses to
	 * judge speed.
	 */
	public long dragStartTime = 0;
	
	public SettingsMenu(AppBase parent1, BoardView screen1, int index){
		parent = parent1;
		screen = screen1;
		viewMode = 0;
		enabled = parent1.loading;
		bounds = screen1.getController();
		scrollBar = new VolumeBar(0);
		labels = new String[]{"大厅卡通风格", "大厅真人风格", "音量："};
		backButton = new MoveType("返回", 2);
		setBottomItem(backButton);
		computeLayout();
	}
	
	private void computeLayout(){
		if(needsLayout){
			needsLayout = false;
			layoutHints();
			// E.g. lineHeight 20 gives a 30 px header, 40 px rows and 3*40 + 30 = 150 px of
			// content.
			headerHeight = lineHeight + lineHeight/2;
			itemHeight = lineHeight + lineHeight;
			contentHeight = itemHeight*labels.length + lineHeight + lineHeight/2;
		}
	}
	
	private void onBackClicked(MoveType item){
		if(item != null){
			// Only the back button closes the panel: the board goes idle and hidden, its popup is
			// cleared, and then the parent is told.
			if(item == backButton){
				screen.currentMode = BoardView.STATE_IDLE;
				screen.setVisible(false);
				screen.activePopup = null;
				TT365.mainView.isReady2();
				parent.onSettingsClosed();
			}
		}
	}
	
	@Override
	public final void layoutTopBox(){
		TT365.mainView.isReady2();
	}
	
	@Override
	public final void onItemAction(Layout event, int index){
		// Scrolls only when the content overflows the area above dividerY or an offset is left
		// over; friction points carry their step in height too.
		if((headerHeight + contentHeight>dividerY) || scrollOffset!=0){
			if(event.height!=0){
				//滚动
				int d = scrollOffset + event.height;
				if(d>0){
					d = 0;
				}
				else if(dividerY - headerHeight - d> contentHeight){
					d = dividerY - headerHeight -contentHeight;
				}
				if(d!=scrollOffset){
					scrollOffset = d;
					drawToSurface();
				}
			}
		}
	}
	
	public final void handlePress(int x1, int y1){
		pressed = true;
		touchX = x1; touchY = y1;
		flinging = false;
		scrolling = false;
		// A press on the header (请设置：) asks for the idle time after which the rooms disconnect.
		if(y1<bounds.top+headerHeight){
			android.os.Message m = TT365View.handler.obtainMessage();
			android.os.Bundle b = new android.os.Bundle();
			b.putString("function", "showSetTime");
			m.setData(b);
			TT365View.handler.sendMessage(m);
		}
		else if(y1>=bounds.top+bounds.height-(screenHeight-dividerY)){
			int box = hitTest(x1, y1);
			if(box!=-1){
				if(box == 0){
					topBox.disabled = true;
					topBox.drawToSurface();
				}
				else{
					bottomBox.disabled = true;
					bottomBox.drawToSurface();
				}
			}
		}
		else{
			// A press on the volume bar goes to the bar's drag handler and does not scroll.
			if(scrollBar.bounds.containsPoint(x1, y1)){
				scrollBar.onDrag(x1);
			}
			else{
				// E.g. top 0, header 30, offset -30 and rows of 40: y1=75 gives (75+30-30)/40 = 1.
				int row = (y1-bounds.top-scrollOffset-headerHeight)/itemHeight;
				// A press below the last row focuses nothing but still starts a drag.
				if(row<labels.length){
					focusIndex = row;
					pressedIndex = row;
					drawToSurface();
				}
				// Every list press resets the scroller and makes this panel its listener, even
				// when the content cannot scroll.
				handled = TT365.scroller.beginSession(this);
				if(headerHeight + contentHeight>dividerY || scrollOffset !=0){	//估计会滚动
					scrolling = true;
					TT365.scroller.setAxis(2);
					dragStartTime = System.currentTimeMillis();
					Layout event = new Layout();
					event.flags = 0;
					event.left = x1;
					event.top = y1;
					// The press is index 0, and later points carry ms since dragStartTime.
					event.index = 0;
					TT365.scroller.addPoint(event);
				}
			}
		}
	}
	
	public final void handleRelease(int x, int y){
		pressed = false;
		if(scrollBar.dragging){
			scrollBar.endDrag();
		}
		else if(topBox.disabled || bottomBox.disabled){
			// The pressed box is whichever one is flagged, and its action fires only if the
			// release lands on that same box.
			boolean bottom = !topBox.disabled;
			if(bottom){
				bottomBox.disabled = false;
				bottomBox.drawToSurface();
			}
			else{
				topBox.disabled = false;
				topBox.drawToSurface();				
			}
			int box = hitTest(x, y);
			if(box == (bottom ? 1 : 0)){
				if(box==0){
					onBackClicked(topItem);
				}
				else{
					onBackClicked(bottomItem);
				}
			}
		}
		else if(scrolling==false || flinging==false){
			scrolling = false;
			flinging = false;
			if(pressedIndex!=-1){
				int wasPressed = pressedIndex;
				pressedIndex = -1;
				int row = (y-bounds.top-scrollOffset-headerHeight)/itemHeight;
				if(row==focusIndex){
					if(focusIndex<2){
						if(!(parent.level==focusIndex)){
							parent.level = (byte)focusIndex;
							screen.initBoardOnLoad = true;
						}
					}
				}
				if(wasPressed!=-1){
					drawToSurface();
				}
			}
		}
		else{
			//确定是否滑动了，松手后继续滚动
			scrolling = false;
			flinging = false;
			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			// The elapsed ms lets addPoint judge whether the release is fast enough to fling.
			event.index = (int)(System.currentTimeMillis()-dragStartTime);
			TT365.scroller.addPoint(event);
		}
	}
	
	@Override
	public final void drawToSurface(){
		try{
			// Draws only after the surface reaches its frame threshold; before stage 3 it calls
			// isReady2 instead.
			if(TT365.surfaceView!=null && (TT365.surfaceView.frameCounter>=TT365.surfaceView.minFrames || TT365.surfaceView.frameCounter>=TT365.surfaceView.maxFrames)){
				if(TT365.surfaceView.stage<3){
					TT365.surfaceView.isReady2();
				}
				else{
					Canvas canvas = null;
					boolean locked = false;
					try{
						// Locks just the panel rectangle, and posts the canvas only if the lock
						// returned one.
						canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height));
						if(canvas!=null){
							locked = true;
							draw(canvas);
						}
					}catch(Throwable error){}
					if(locked){
						try{
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						}catch(Throwable error){}
					}
				}
			}
		}catch(Throwable error){}
	}
	
	@Override
	public final void draw(Canvas canvas){
		try{
			if(needsLayout){
				computeLayout();
			}
			canvas.clipRect(0f, 0, screenWidth, screenHeight, Region.Op.REPLACE);
			// The list area leaves out the header, so rows scrolled upward are cut at its lower
			// edge.
			canvas.clipRect(bounds.left, bounds.top+headerHeight, bounds.left+bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
			sizePaint.setARGB(255, 255, 255, 255);
			canvas.drawRect(bounds.left, bounds.top+headerHeight, bounds.left+bounds.width, bounds.top + bounds.height, sizePaint);
			//画清单内所有字符串
			int x0 = bounds.left + 4;
			int y0 = bounds.top + headerHeight + scrollOffset;
			for(int row=0; row<labels.length; row++){
				int x2 = x0;
				int y2 = (itemHeight-lineHeight)/2 + y0;
				// The volume row has no label or radio. Its bar is repositioned each frame so its
				// hit area follows scrolling, but it is drawn only while its top lies between the
				// header and the bottom bar.
				if(row==2){ // 音量：
					scrollBar.setBounds(bounds.left, y0, bounds.width, itemHeight);
					if(y0 + lineHeight>=bounds.top + headerHeight && y0<bounds.top+bounds.height-(screenHeight-dividerY)){
						scrollBar.draw(canvas);
					}
					sizePaint.setARGB(255, 0, 64, 0);
					canvas.drawLine(0, y0, screenWidth-1, y0, sizePaint);
					y0 += itemHeight;
					continue;
				}
				if(y0 + itemHeight>=bounds.top + headerHeight && y0<bounds.top+bounds.height-(screenHeight-dividerY)){
					if(row>=labels.length){
						break;
					}
					if(pressedIndex==row){
						//按下效果
						y2 += 3;
						x2 += 3;
					}
					sizePaint.setARGB(255, 0, 0, 0);
					canvas.drawText(labels[row], x2+lineHeight+4, ascent+y2, sizePaint);
					// The radio fill shows the current parent.level, red when selected and white
					// otherwise, and a black ring is drawn over it.
					if(parent.level==row){
						sizePaint.setARGB(255, 255, 0, 0);
					}
					else{
						sizePaint.setARGB(255, 255, 255, 255);
					}
					canvas.drawArc(new RectF(x2, y2, lineHeight+x2-1, (y2+lineHeight)-1), 0, 360, true, sizePaint);
					sizePaint.setARGB(255, 0, 0, 0);
					sizePaint.setStyle(Paint.Style.STROKE);
					canvas.drawArc(new RectF(x2, y2, lineHeight+x2-1, (y2+lineHeight)-1), 0, 360, true, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);
					if((mode==1) && (focusIndex == row)){
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(x2-2, y2-2, screenWidth-(x2-2), y2-1+lineHeight+2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					if(row==2){
						sizePaint.setARGB(255, 0, 64, 0);
						canvas.drawLine(0, y0, screenWidth-1, y0, sizePaint);
					}
				}
				y0 += itemHeight;
			}
			//已画完文本，开始画滚动条
			if((headerHeight + contentHeight>dividerY) || scrollOffset!=0 ){
				if(contentHeight>0 && scrolling){
					int barTop = -scrollOffset;
					int barHeight = dividerY-headerHeight;
					int thumbHeight = barHeight*barHeight/contentHeight;
					int thumbOffset = barTop*barHeight/contentHeight;
					int colWidth = TT365.getColumnCount();
					sizePaint.setARGB(255, 0, 132, 132);
					canvas.drawRect(bounds.left+bounds.width-3-colWidth, bounds.top + headerHeight + thumbOffset, bounds.left+bounds.width-3, bounds.top+headerHeight+thumbOffset+thumbHeight, sizePaint);
				}
			}
			// The clip is reset so the header paints over any row scrolled into it; super.draw
			// then draws the inherited parts last.
			canvas.clipRect(0f, 0, screenWidth, screenHeight, Region.Op.REPLACE);
			//画标题
			sizePaint.setARGB(255, 0, 134, 132);
			canvas.drawRect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+headerHeight, sizePaint);
			sizePaint.setARGB(255, 0, 0, 0);
			canvas.drawText("请设置：",bounds.left + 2, bounds.top + (headerHeight-lineHeight)/2  + ascent, sizePaint);
			super.draw(canvas);
		}catch(Throwable error){error.printStackTrace();}
	}
}

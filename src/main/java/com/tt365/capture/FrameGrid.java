/*
 * Draws a scrollable grid of icons taken from ChatManager.emoticonImage and turns taps into a
 * selection. drawGrid recomputes cell size, columns, gap and margin whenever setBounds has changed
 * the bounds, then paints the visible cells and a scroll bar. onPress, onDrag and onRelease form
 * one gesture. Press highlights the cell under the pointer and, if the content overflows, posts
 * the start point to the scroller. A vertical move past a threshold turns the gesture into
 * scrolling, and a release on the pressed cell calls host.setItem and closes frameSet. Scroll
 * deltas come back through onItemAction, which clamps scrollY and redraws into a locked surface
 * canvas.
 */
package com.tt365.capture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.net.ChatManager;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

/**
 * A grid of frameTotal icons cut from an icon sheet with 8 icons per row. Drag and scroll events
 * go to scroller and come back through onItemAction.
 */
public final class FrameGrid implements ListActionListener
{
	
	public int mode=0;
	public Frame bounds = new Frame();
	public TabBar frameSet = null;
	public TabListener host = null;
	
	public boolean needsLayout = true;
	public int scrollOffset=0;
	/**
	 * Zero or negative; onItemAction keeps it between bounds.height-contentHeight and 0.
	 */
	public int scrollY=0;
	/**
	 * Height of all rows including gaps, set by drawGrid; scrolling is enabled only when it
	 * exceeds bounds.height.
	 */
	public int contentHeight=0;
	public int lastX=0;
	public int lastY=0;
	public int lastRow=0;
	public int lastColumn=0;
	/**
	 * Cell highlighted by the current press, or -1 when none is.
	 */
	public int selectedIndex = -1;  
	
	public int cellSize=ChatLayout.lineHeight;
	public int frameTotal=71;
	public int margin=8;
	public int gap=8;
	public int columns=12;
	public int rows=2;
	public boolean closed=false;
	public boolean touchActive=false;
	public boolean dragging=false;
	public boolean scrolling=false;
	public boolean touchAccepted=false;
	public long pressTime=0L;
	
	public FrameGrid(TabBar host,TabListener host2,int mode)
	{
		this.frameSet=host;
		this.host=host2;
		this.mode=mode;
	}

	
	//private.
	private void renderCell(int cellIndex)
	{
		// Redraws one cell straight to the surface. Only the cell's rectangle, widened by half a
		// gap and clipped to bounds, is locked; the icon and border are drawn into it and the
		// result is posted.
		Canvas canvas=null;
		boolean locked=false;
		try
		{
			int rowIndex=cellIndex/	this.columns;
			int columnIndex=cellIndex%this.columns;
			int cellTop=this.bounds.top+this.margin+this.scrollY
			+rowIndex*(this.cellSize+this.gap);
			int cellLeft=this.bounds.left+this.margin
			+columnIndex*(this.cellSize+this.gap);
			// The dirty rectangle covers half a gap around the cell so the border drawn in the gap
			// is repainted; if clipping to bounds leaves it empty, the cell is off screen and
			// nothing is locked.
			int dirtyLeft=cellLeft-1-this.gap/2;
			int dirtyTop=cellTop-1-this.gap/2;
			int dirtyX1=cellLeft-1+this.cellSize+1+this.gap/2;
			int dirtyY1=cellTop-1+this.cellSize+1+this.gap/2;
			if(dirtyLeft<this.bounds.left)
			{
				dirtyLeft=this.bounds.left;
			}
			if(dirtyX1>this.bounds.left+this.bounds.width)
			{
				dirtyX1=this.bounds.left+this.bounds.width;
			}
			if(dirtyTop<this.bounds.top)
			{
				dirtyTop=this.bounds.top;
			}
			if(dirtyY1>this.bounds.top+this.bounds.height)
			{
				dirtyY1=this.bounds.top+this.bounds.height;
			}
			if(dirtyLeft>=dirtyX1||dirtyTop>=dirtyY1)
			{
				return;
			}
			canvas=TT365.surfaceView.holder.lockCanvas(new Rect(dirtyLeft
			,dirtyTop,dirtyX1,dirtyY1));
			if(canvas==null)
			{
				return;
			}
			locked=true;
			
			
			//position of the icon in the icon sheet, 8 icons per row.
			int iconRow=cellIndex/8;
			int iconColumn=cellIndex%8;
			cellTop=this.bounds.top+this.margin+this.scrollY
			+rowIndex*(this.cellSize+this.gap);
			cellLeft=this.bounds.left+this.margin
			+columnIndex*(this.cellSize+this.gap);
			
			//render cell.
			Paint paint=ChatLayout.getSizePaint();
			canvas.clipRect(this.bounds.left, this.bounds.top
			,this.bounds.left+this.bounds.width
			,this.bounds.top+this.bounds.height
			,Region.Op.INTERSECT);
			paint.setARGB(255,255,255,255);
			canvas.drawRect(cellLeft,cellTop,cellLeft+this.cellSize
			,cellTop+this.cellSize,paint);
			
			canvas.clipRect(cellLeft,cellTop,cellLeft+this.cellSize
			,cellTop+this.cellSize,Region.Op.INTERSECT);
			// The sheet is scaled to 8 cells wide and 9 cells high, so each icon fills exactly one
			// cellSize square.
			ChatManager.emoticonImage.drawable.setBounds(cellLeft-this.cellSize*iconColumn,
			cellTop-this.cellSize*iconRow,cellLeft-this.cellSize*iconColumn
			+this.cellSize*8,cellTop-this.cellSize
			*iconRow+this.cellSize*9);
			ChatManager.emoticonImage.drawable.draw(canvas);

			// REPLACE undoes the cell clip, so the border drawn in the gap is visible.
			canvas.clipRect(this.bounds.left, this.bounds.top
			,this.bounds.left+this.bounds.width,this.bounds.top
			+this.bounds.height,Region.Op.REPLACE);
			// The selected cell gets a green frame from TT365.drawFrame, and the others get a
			// black stroked rectangle; the style is set back to FILL afterwards for later users of
			// the paint.
			if(this.selectedIndex==cellIndex)
			{
				paint.setARGB(255,0,255,0);
				int lineWidth=TT365.getColumnCount()-1;
				TT365.drawFrame(canvas, paint, cellLeft-this.gap/2, cellTop
				-this.gap/2, cellLeft+this.cellSize+this.gap/2, cellTop
				+this.cellSize+this.gap/2, lineWidth);
			}
			else
			{
				paint.setARGB(255,0,0,0);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(cellLeft-this.gap/2
				,cellTop-this.gap/2,cellLeft+this.cellSize+this.gap/2,cellTop+
				this.cellSize+this.gap/2,paint);
				paint.setStyle(Paint.Style.FILL);
			}

		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			// Only a canvas that was actually locked is posted.
			if(locked)
			{
				try
				{
					TT365.surfaceView.holder.unlockCanvasAndPost(
					canvas);
				}
				catch(Throwable t)
				{
				}
			}
		}


	}

	//methods.
	@Override
	public final void layoutTopBox()
	{
		// Only clears touchActive.
		this.touchActive=false;
	}

	public final void onPress(int x, int y)
	{
		this.touchActive=true;
		this.lastX = x;
		this.lastY = y;
		// The pointer is shifted by half a gap, so the gap around a cell counts as part of it.
		// With left 0, margin 8, gap 8 and cellSize 32, x=50 gives (50-8+4)/40 = column 1, whose
		// area runs from 44 to 84.
		int column=(x-this.bounds.left-this.margin
		+this.gap/2)/(this.cellSize+this.gap);
		int row=(y-this.bounds.top-this.margin
		+this.gap/2-this.scrollY)/(this.cellSize+this.gap);
		int cellLeft=this.bounds.left+this.margin-this.gap/2+(this.cellSize
		+this.gap)*column;
		int cellTop=this.bounds.top+this.margin-this.gap/2+this.scrollY
		+(this.cellSize+this.gap)*row;
		this.selectedIndex=-1;		
		if(x>=cellLeft&&x<cellLeft+this.cellSize+this.gap
		&&y>=cellTop&&y<cellTop+this.cellSize+this.gap)
		{
			int cellIndex=column+row*this.columns;
			// Spots past the last icon in the final row select nothing.
			if(cellIndex<this.frameTotal)
			{
				this.selectedIndex=cellIndex;
			}
		}
		if(this.selectedIndex!=-1)
		{
			this.renderCell(this.selectedIndex);
		}

		// Opens a scroller session with this grid as the listener; touchAccepted keeps the result.
		this.touchAccepted=TT365.scroller.beginSession(this);

		// Only an overflowing grid arms dragging; the press point is posted with flags 0, and
		// pressTime becomes the base for later time stamps.
		if(this.contentHeight>this.bounds.height)
		{
			this.dragging=true;

			//POST EVENT.
			TT365.scroller.setAxis(2);
			this.pressTime=System.currentTimeMillis();
			Layout t=new Layout();
			t.flags=0;
			t.left=x;
			t.top=y;
			t.index=0;
			TT365.scroller.addPoint(t);

		}

	}

	public final void setBounds(int x, int y, int w, int h)
	{
		// needsLayout is set only when the rectangle actually changes, so repeated calls with the
		// same bounds keep the current layout.
		if(this.bounds.left!=x||this.bounds.top!=y||this.bounds.width!=w
		||this.bounds.height!=h)
		{
			this.bounds.left=x;
			this.bounds.top=y;
			this.bounds.width=w;
			this.bounds.height=h;
			this.needsLayout=true;
		}

	}

	public final void drawGrid(Canvas canvas)
	{

		// First tries a column count that leaves an extra gap; if the rows then overflow, the
		// extra gap is dropped to fit more columns and scrolling is allowed. Gap and margin are
		// then recomputed to spread the columns evenly. With width 300, lineHeight 20 and height
		// 200: 9 columns give content 250, which overflows, so there are 10 columns and 8 rows,
		// gap=(300-200)/11=9 and margin=(300-200-81)/2=9.
		if(this.needsLayout)
		{//layout.
			this.needsLayout=false;

			this.cellSize=ChatLayout.lineHeight;
			this.gap=ChatLayout.lineHeight/2;

			this.columns=(this.bounds.width-this.gap)/(this.cellSize+this.gap);
			this.rows=this.frameTotal/this.columns;
			if(this.frameTotal%this.columns!=0)
			{
				this.rows+=1;
			}
			this.contentHeight=this.gap+this.rows*(this.cellSize+this.gap);

			if(this.contentHeight>this.bounds.height)
			{//支持滚动
				this.columns=(this.bounds.width)/(this.cellSize+this.gap);
				this.rows=this.frameTotal/this.columns;
				if(this.frameTotal%this.columns!=0)
				{
					this.rows+=1;
				}
				this.contentHeight=this.gap+this.rows*(this.cellSize+this.gap);
			}
			else
			{//不用滚动
				this.scrollY=0;
			}

			//重新均分宽度.
			this.gap=(this.bounds.width-this.columns*this.cellSize)/(this.columns+1);
			this.margin=(this.bounds.width-this.columns*this.cellSize-this.gap*(this.columns-1))/2;
		}


		int rowIdx=0; 
		int columnIdx=0;
		int rx=0;
		int ry=0;
		int cellIdx=0;
		
		// REPLACE drops any clip left by the caller, so the background can cover all of bounds.
		canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,Region.Op.REPLACE);
		Paint paint=ChatLayout.getSizePaint();

		paint.setARGB(255,64,64,64);
		canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left
				+this.bounds.width, this.bounds.top+this.bounds.height, paint);

		// The icon sheet is loaded the first time it is needed.
		if(ChatManager.emoticonImage==null)
		{
			ChatManager.loadEmoticonImage();
		}

		ry=this.bounds.top+this.margin+this.scrollY;
		rx=this.bounds.left+this.margin;
		cellIdx=0;
		for(rowIdx=0;rowIdx<this.rows&&cellIdx<this.frameTotal;rowIdx++)
		{
			// Rows wholly above the top edge are skipped without drawing, and cellIdx advances by
			// a full row.
			if(ry+this.cellSize<this.bounds.top)
			{
				ry+=this.cellSize+this.gap;
				cellIdx+=this.columns;
				continue;
			}
			rx=this.bounds.left+this.margin;
			for(columnIdx=0;columnIdx<this.columns;columnIdx++)
			{
				if(cellIdx>=this.frameTotal)
				{
					break;
				}
				//render cell.
				int iconRow=cellIdx/8;
				int iconColumn=cellIdx%8;
				paint.setARGB(255,255,255,255);
				canvas.drawRect(rx,ry,rx+this.cellSize,ry+this.cellSize,paint);
				
				canvas.clipRect(rx,ry,rx+this.cellSize,ry+this.cellSize,Region.Op.INTERSECT);
				ChatManager.emoticonImage.drawable.setBounds(rx-this.cellSize*iconColumn,
				ry-this.cellSize*iconRow,rx-this.cellSize*iconColumn
				+this.cellSize*8,ry-this.cellSize
				*iconRow+this.cellSize*9);
				ChatManager.emoticonImage.drawable.draw(canvas);

				canvas.clipRect(this.bounds.left, this.bounds.top, 
						this.bounds.left+this.bounds.width,
						this.bounds.top+this.bounds.height,Region.Op.REPLACE);
				if(this.selectedIndex==cellIdx)
				{
					paint.setARGB(255,0,255,0);
					int lineWidth=TT365.getColumnCount()-1;
					TT365.drawFrame(canvas, paint, rx-this.gap/2, ry-this.gap/2,
							rx+this.cellSize+this.gap/2, ry+this.cellSize+this.gap/2,lineWidth);
				}
				else
				{
					paint.setARGB(255,0,0,0);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(rx-this.gap/2,ry-this.gap/2,
					rx+this.cellSize+this.gap/2,ry+this.cellSize+this.gap/2,paint);
					paint.setStyle(Paint.Style.FILL);
				}
				//increase x.
				rx+=this.cellSize+this.gap;
				cellIdx++;
			}

			//increase y.
			ry+=this.cellSize+this.gap;
			// Drawing stops at the first row that starts at or below the bottom edge.
			if(ry>=this.bounds.top+this.bounds.height)
			{
				break;
			}
		}

		// The thumb is bounds.height squared over contentHeight, and its top is -scrollY scaled
		// the same way. With height 200, content 250 and scrollY -50, the thumb is 160 tall and
		// starts 40 down.
		if(this.contentHeight>this.bounds.height||this.scrollY!=0)
		{//render scroll bar.
			if(this.contentHeight>0)
			{
				int scrollTotal=this.contentHeight;
				int thumbHeight=this.bounds.height*this.bounds.height/scrollTotal;
				int scrollTop=-this.scrollY*this.bounds.height/scrollTotal;
				int thumbWidth=TT365.getColumnCount();
				paint.setARGB(255,0,192,192);
				canvas.drawRect(this.bounds.left+this.bounds.width-1-thumbWidth
				,this.bounds.top+scrollTop,this.bounds.left+this.bounds.width-1
				,this.bounds.top+scrollTop+thumbHeight,paint);
			}
		}

	}

	@Override
	public final void onItemAction(Layout msg, int flags)
	{
		
		// msg.height carries the scroll delta, and the new offset is clamped to the range
		// bounds.height-contentHeight to 0. With height 200, content 250, scrollY -40 and delta
		// -30, -70 is clamped to -50.
		if(this.contentHeight>this.bounds.height||this.scrollY!=0)
		{//支持滚动

			int dy=msg.height;
			if(dy!=0)
			{//滚动距离足够
				int ry=dy+this.scrollY;
				if(ry>0)
				{
					ry=0;
				}
				else if(this.bounds.height-ry>this.contentHeight)
				{
					ry=this.bounds.height-this.contentHeight;
				}
				// Only a changed offset triggers a redraw.
				if(this.scrollY!=ry)
				{
					this.scrollY=ry;
					Canvas canvas=null;
					boolean locked=false;
					try
					{
						if(TT365.surfaceView==null)
						{
							return;
						}
						// While the surface's frame counter is below both limits, or its stage is
						// below 3, the grid is not drawn; isReady2 is called instead, and scrollY
						// keeps its new value.
						if(TT365.surfaceView.frameCounter<TT365.surfaceView.maxFrames
						&&TT365.surfaceView.frameCounter<TT365.surfaceView.minFrames)
						{
							TT365.surfaceView.isReady2();
							return;
						}
						if(TT365.surfaceView.stage<3)
						{
							TT365.surfaceView.isReady2();
							return;
						}

						// Locks only the grid's rectangle and draws the whole grid into it.
						canvas=TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left
						,this.bounds.top,this.bounds.left+this.bounds.width
						,this.bounds.top+this.bounds.height));
						if(canvas!=null)
						{
							locked=true;
							this.drawGrid(canvas);
						}
					}
					catch(Throwable t)
					{
						t.printStackTrace();

					}
					finally
					{
						if(locked)
						{
							try
							{
								TT365.surfaceView.holder.unlockCanvasAndPost(
								canvas);
							}
							catch(Throwable t)
							{

							}
						}
					}

				}


			}
		}

	}

	public final void onDrag(int x, int y)
	{
		if(!this.dragging)
		{
			return;
		}

		// Moves are ignored until the vertical distance from the last point reaches lineHeight or
		// three quarters of cellSize, whichever is larger. Crossing it drops the selection and
		// turns the gesture into scrolling.
		if(!this.scrolling)
		{
			//should scroll ?
			int moveX=x>this.lastX?x-this.lastX:this.lastX-x;
			int moveY=y>this.lastY?y-this.lastY:this.lastY-y;
			if(x>this.lastX)
			{
				moveX=x-this.lastX;
			}
			else
			{
				moveX=this.lastX-x;
			}
			if(moveY<(ChatLayout.lineHeight<this.cellSize*3/4
			?this.cellSize*3/4:ChatLayout.lineHeight))
			{
				return;
			}
			this.scrolling=true;
			this.selectedIndex=-1;	
		}
		this.lastX=x;
		this.lastY=y;

		//POST EVENT.
		{
		Layout t=new Layout();
		t.flags=1;
		t.left=x;
		t.top=y;
		// Each move is posted with flags 1, and index holds the milliseconds since the press.
		int dt=(int)(System.currentTimeMillis()-this.pressTime);
		t.index=dt;
		TT365.scroller.addPoint(t);
		this.touchAccepted=false;
		}

	}

	public final void onRelease(int x, int y)
	{
		this.touchActive=false;
		// A scrolling release posts the end point with flags 2; a release without scrolling is
		// treated as a tap.
		if(this.dragging&&this.scrolling)
		{
			this.dragging=false;
			this.scrolling=false;

			//POST EVENT.
			Layout t=new Layout();
			t.flags=2;
			t.left=x;
			t.top=y;
			int dt=(int)(System.currentTimeMillis()-this.pressTime);
			t.index=dt;
			TT365.scroller.addPoint(t);

		}
		else
		{
			this.dragging=false;
			this.scrolling=false;
			if(this.selectedIndex!=-1)
			{
				// The release point is hit-tested the same way as the press, and only a release on
				// the same cell counts as a click. Otherwise the pressed cell is redrawn without
				// its highlight, because selectedIndex is now -1.
				int downIndex=this.selectedIndex;
				this.selectedIndex=-1;
				int colmIndex=(x-this.bounds.left-this.margin
				+this.gap/2)/(this.cellSize+this.gap);
				int rowIndex=(y-this.bounds.top-this.margin
				+this.gap/2-this.scrollY)/(this.cellSize+this.gap);
				int colmX=this.bounds.left+this.margin-this.gap/2
				+(this.cellSize+this.gap)*colmIndex;
				int rowY=this.bounds.top+this.margin-this.gap/2+this.scrollY
				+(this.cellSize+this.gap)*rowIndex;
				int upIndex=-1;
				if(x>=colmX&&x<colmX+this.cellSize+this.gap&&y>=rowY
				&&y<rowY+this.cellSize+this.gap)
				{
					upIndex=colmIndex+rowIndex*this.columns;
					if(upIndex>=this.frameTotal)
					{
						upIndex=-1;
					}
				}

				if(downIndex==upIndex)
				{//click event
					this.host.setItem(ChatManager.emoticonImage,downIndex,false);
					this.frameSet.close();
					TT365.surfaceView.isReady2();

				}
				else
				{
					if(downIndex!=-1)
					{
						this.renderCell(downIndex);
					}
				}
			}
		}

	}

}

/*
 * Shows a scrollable grid of piece images inside a rectangle on the surface: 28 built-in images
 * from assets, then one cell for each file found in the "qizis" folder under the data directory.
 * Each cell is captioned with a width and height. The constructor loads every bitmap and runs
 * layout. setBounds marks the layout stale, and draw re-runs layout before painting the title bar,
 * the scrolling button, the cells and a scrollbar. onTouchDown hit-tests the press, onDrag
 * scrolls, and onRelease turns a tap that starts and ends on the same cell into a selection handed
 * to pickListener. drawFrame repaints just this rectangle straight onto the surface holder.
 */
package com.tt365.boardselector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

public final class PieceSelector  implements BoardMarker, ScrollListener {
	
	/**
	 * Static, so it is shared by every instance. layout sets it to the ChatLayout text index that
	 * fits "200x200" into two fifths of a cell, and draw uses it to index both ChatLayout.paints
	 * and ChatLayout.ascents.
	 */
	public static int fontIndex = 5;
    
	public BoardSplitView listener = null;

	/**
	 * Screen rectangle of the component; setBounds is the only place here that changes it, and it
	 * also marks needsLayout.
	 */
	public Frame bounds = new Frame();
	public int titleHeight = 24;
	
	
	/**
	 * These geometry values are only defaults until layout overwrites all of them from the screen
	 * size and bounds.
	 */
	public int columnGap=10;
	public int cellWidth=96;
	public int cellHeight=29;
	public int rowHeight=29;
	public int unitSize=20;
	public int columns=1;
	public int contentHeight=0;
	
	/**
	 * Always zero or negative: content is shifted up by its magnitude, and onDrag clamps it
	 * between (viewport height minus contentHeight) and 0.
	 */
	public int scrollOffset = 0;
	public int lastX = 0;
	public int lastY = 0;
	
	/**
	 * True only when onTouchDown finds the content taller than the viewport or already scrolled;
	 * onDrag and postDown do nothing otherwise.
	 */
	public boolean tracking = false;
	/**
	 * Once a drag has moved the content, onRelease skips all tap handling for that gesture.
	 */
	public boolean scrolled = false;
	
	/**
	 * Each of these is -1 when unset: selectedIndex gets the red outline, focusIndex is the
	 * pressed cell with the blue outline, and deleteIndex is the custom cell whose delete icon is
	 * pressed.
	 */
	public int selectedIndex=-1;
	public int focusIndex=-1;
	public int deleteIndex=-1;
	
	/**
	 * Grid index i of 28 or more maps to customFiles[i-28].
	 */
	public File[] customFiles=new File[0];
	/**
	 * Length is the custom file count plus 28; a custom slot whose file failed to load stays null,
	 * and draw skips null images.
	 */
	public BitmapHolder[] pieceImages = new BitmapHolder[0];
	public int[] pieceWidths=new int[0];
	public int[] pieceHeights=new int[0];
	public BitmapHolder deleteIcon=null;
	
	public BoardListener pickListener=null;
	
	public boolean released=false;
	public boolean layoutDirty=false;
	
	public boolean pressing=false;
	public boolean needsLayout = true;
	public CellView customButton=new CellView("自制棋子",0);
	public int headerHeight=20;
	/**
	 * Press time in milliseconds; postDown and postUp send the time elapsed since it.
	 */
	public long touchTime = 0;
		
	public PieceSelector(BoardSplitView listener) {
		this.listener = listener;
			
		// Any failure while listing the folder keeps the count at 0, so the arrays below hold only
		// the 28 built-in pieces.
		int customPieceCount=0;
		try {
			File fileqz=new File(new File(TT365.dataDir, "cchess"),"qizis");
			if (fileqz.exists()) {
				customFiles = fileqz.listFiles();
				if(customFiles!=null){
					customPieceCount= customFiles.length ;
				}
			}
		}catch(Throwable t) {
		}
		
		this.pieceImages = new BitmapHolder[customPieceCount+28];
		this.pieceWidths= new int[customPieceCount+28];
		this.pieceHeights= new int[customPieceCount+28];
		
		// Fixed sizes for the 28 built-ins, copied into pieceWidths and pieceHeights; they feed
		// the cell captions and the size given to pickListener, not the drawn bitmap.
		int[] widths={ 308, 392, 364, 364, 371, 182, 364,
			336, 308, 371, 273, 336, 357, 350, 
			336, 392, 378, 364, 336, 406, 420, 
			364, 245, 371, 280, 413, 364, 434 
			};

			int[] heights={88, 112, 104, 104, 106, 52, 104, 
			    		96, 88, 106, 78, 96, 102, 100, 
			    		96, 112, 108, 102, 96, 116, 120,
			    		104, 70, 106, 80, 118, 104, 124
			};
		
		// Asset names are numbered from 1, so slot i loads qizi(i+1).png.
		for (int i = 0; i < 28; i++) {
			this.pieceImages[i] = new BitmapHolder();
			BitmapHolder.loadFromAssets(pieceImages[i], TT365.mainView
					.getResources().getAssets(), "cchess/iimages/iconqizis/qizi"
					+ (i + 1) + ".png", 1);
			pieceWidths[i]=widths[i];
			pieceHeights[i]=heights[i];
		}

		// Custom sizes come from the decoded bitmap; if decoding throws, the slot stays null and
		// its width and height stay 0.
		for(int i=28;i<this.pieceImages.length;i++) {
			BitmapHolder one=new BitmapHolder();
			try {
				BitmapHolder.loadFromFile(one, customFiles[i-28], 1);
				this.pieceImages[i]=one;
				pieceWidths[i]=one.width;
				pieceHeights[i]=one.height;
			}catch(Throwable t) {
			}
		}
		this.deleteIcon = new BitmapHolder();
		BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources().getAssets(),
				"tt/iimages/del.png", 1);
		
		// needsLayout starts true, so this runs against the initial zero bounds; a later setBounds
		// with real values triggers another pass.
		layout();
	}
	
	/**
	 * Cell width is based on a third of the screen width. For example, screenWidth 1080 and
	 * lineHeight 45 give columnGap 15 and cellWidth 360-15-2=343, so unitSize is 49, cellWidth
	 * becomes 347 and cellHeight 102. Pieces are drawn in a 7 by 2 unit box.
	 */
	private void layout() {
        if (needsLayout) {
    		needsLayout=false;
    		int unreadspace=ChatLayout.screenWidth/3;
    		
    		this.columnGap=ChatLayout.lineHeight/3;
    		if(this.columnGap<10) {
    			this.columnGap=10;
    		}
    		
    		this.cellWidth=(unreadspace-this.columnGap)-2;
    		this.unitSize=this.cellWidth/7;
    		this.cellWidth=this.unitSize*7+4;
    		// With the 96 floor, unitSize is 13, so the width actually stored is 13*7+4=95.
    		if (this.cellWidth < 96) {
    			this.cellWidth=96;
    			this.unitSize=this.cellWidth/7;
        		this.cellWidth=this.unitSize*7+4;	
    		}
    		this.cellHeight=this.unitSize*2+4;
    		this.rowHeight=this.cellHeight+2+ChatLayout.lineHeightBelow1;
    		fontIndex = ChatLayout.fitTextIndex("200x200", this.cellWidth*2/5, 1);
    		
    		this.titleHeight=(ChatLayout.lineHeightBelow2+6);
    		//init custombutton
    		int buttonTextWidth=(int)(ChatLayout.getPaintBelow2().measureText("自制棋子"))+12;
    		int buttonHeight=ChatLayout.lineHeightBelow2+8;
    		// The button position is stored without scrolling; draw adds scrollOffset, and the hit
    		// tests subtract it from the touch y instead.
    		int buttonY=this.bounds.top+this.titleHeight+10;
    		int buttonX=this.bounds.left+(this.bounds.width-buttonTextWidth)/2;
    		this.customButton.paintSlot=ChatLayout.indexBelow2;
    		this.customButton.setBounds(buttonX,buttonY,buttonTextWidth,buttonHeight);
    		// The header keeps 10 pixels above the button and 20 below it; the first row starts
    		// under it.
    		this.headerHeight=buttonHeight+10+20;
    		int width=this.bounds.width;
    		this.columns=width/(this.cellWidth+this.columnGap);
    		if(this.columns<=0) {
    			this.columns=1;
    		}
    		
    		// Ceiling division: 30 pieces in 3 columns make 10 rows, and 31 make 11. Each row then
    		// takes rowHeight+10.
    		int totalRows=this.pieceImages.length/this.columns;
    		if(this.pieceImages.length%this.columns!=0) {
    			totalRows++;
    		}
    		this.contentHeight=(this.rowHeight+10)*totalRows+this.headerHeight;
    		
    		// When everything fits, any leftover scroll is dropped so the content is not left
    		// shifted.
    		if (bounds.height-titleHeight>=contentHeight) {
    			this.scrollOffset = 0;
    		}
    		
    		// spread the remaining width evenly as gaps between the columns
    		this.columns=width/(this.cellWidth+this.columnGap);
    		if(this.columns<=0) {
    			this.columns=1;
    		}
    		// The spare width is split into columns+1 equal gaps, one at each side. With width
    		// 1080, cellWidth 347 and gap 15, columns is 1080/362=2 and the gap becomes
    		// (1080-694)/3=128.
    		this.columnGap=(width-this.columns*this.cellWidth)/(this.columns+1);
    		if(this.columnGap<=0) {
    			this.columnGap=1;
    		}
    		totalRows=this.pieceImages.length/this.columns;
    		if(this.pieceImages.length%this.columns!=0) {
    			totalRows++;
    		}
    		this.contentHeight=(this.rowHeight+10)*totalRows+this.headerHeight;
	    }
	}
	
	/**
	 * Returns without drawing when there is no surface, when the frame counter is below both frame
	 * limits, or before stage 2, in which case isReady2 is called. Only the bounds rectangle is
	 * locked, and the canvas is posted only if the lock returned one. Every exception is
	 * swallowed.
	 */
	private void drawFrame() {
		try {
			if (TT365.surfaceView == null) {
				return;
			}
			
			if (TT365.mainView.frameCounter < TT365.mainView.maxFrames
					&& TT365.mainView.frameCounter < TT365.mainView.minFrames) {
				return;
			}
			if (TT365.mainView.stage < 2) {
				TT365.mainView.isReady2();
				return;
			}
			boolean postEx = false;
			Canvas c = null;
			try {
				c = TT365.mainView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left+this.bounds.width, this.bounds.top+this.bounds.height));
				if (c != null) {
					postEx = true;
					draw(c);
				}
			} catch (Throwable t) {
			}
			if (postEx) {
				try {
					TT365.mainView.holder.unlockCanvasAndPost(c);
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * After this, draw returns at once, because every bitmap slot and the delete icon are recycled
	 * and nulled.
	 */
	public final void release() {
		this.released = true;
		BitmapHolder.recycle(this.deleteIcon);
		this.deleteIcon=null;
		if (this.pieceImages != null) {
			for (int i = 0; i < this.pieceImages.length; i++) {
				BitmapHolder.recycle(this.pieceImages[i]);
				this.pieceImages[i]=null;
			}
		}
	}

	/**
	 * Queues a flags-1 event only while tracking; its index field carries the milliseconds since
	 * the press.
	 */
	public final void postDown(int tapedX, int tapedY) {
		if (this.tracking) {
			Layout eventUp = new Layout();
			eventUp.flags = 1;
			eventUp.left = tapedX;
			eventUp.top = tapedY;
			eventUp.index = (int) (System.currentTimeMillis() - this.touchTime);
			TT365.touchHandler.enqueue(eventUp);
		}
	}

	/**
	 * Only a real change marks the layout stale, so repeated calls with the same values keep the
	 * scroll and geometry.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		if ((this.bounds.left != x) || (this.bounds.top != y)
				|| (this.bounds.width != width)
				|| (this.bounds.height != height)) {
			this.bounds.left = x;
			this.bounds.top = y;
			this.bounds.width = width;
			this.bounds.height = height;
			this.needsLayout = true;
		}
	}

	
	public final void draw(Canvas c) {
		if (this.released) {
			return;
		}
		
		if (this.needsLayout) {
			layout();
		}
		
		// REPLACE discards whatever clip the canvas arrived with, so the title bar paints over the
		// full area; the last line of draw restores the same full-screen clip.
		c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		
		Paint paint = ChatLayout.getPaintBelow1();
		Paint paint2 = ChatLayout.getPaintBelow2();
		Paint cellPaint=ChatLayout.paints[fontIndex];
		
		paint2.setARGB(0xFF, 0, 0x84,0x84);
		c.drawRect(this.bounds.left, this.bounds.top,this.bounds.left+this.bounds.width,this.bounds.top+this.titleHeight, paint2);
		
		paint2.setARGB(0xFF, 0, 0, 0);
		c.drawText("请选择棋子", this.bounds.left+5, this.bounds.top
				+ (this.titleHeight + ChatLayout.ascentBelow2) / 2, paint2);

		int startX=0;
		int startY=0;
		int y=0;
		int x=0;
		int col=0;
		paint2.setARGB(0xFF, 64, 64, 64);
		c.drawRect(this.bounds.left, this.bounds.top+this.titleHeight,this.bounds.left+ this.bounds.width, this.bounds.top+this.bounds.height, paint2);
		
		// The first row starts below the title and header and moves up with the negative
		// scrollOffset.
		y=this.scrollOffset+this.bounds.top+this.titleHeight+this.headerHeight;
		col=0;
		int index=0;
		
		// Intersecting keeps scrolled cells from painting over the title bar.
		c.clipRect(this.bounds.left, this.bounds.top+this.titleHeight, this.bounds.left+ this.bounds.width, this.bounds.top+this.bounds.height, Region.Op.INTERSECT);
		
		// the custom button scrolls with the content
		int tmpY=this.customButton.top;
		this.customButton.top=this.customButton.top+this.scrollOffset;
		this.customButton.draw(c);
		this.customButton.top=tmpY;
		
		do {
			// A row failing this test is not drawn, but index still advances by a full row so the
			// rows after it keep their pieces.
			if ((y+this.rowHeight)>=this.titleHeight) {
				x=this.bounds.left+this.columnGap;
				for (col=0; col < this.columns && index < this.pieceImages.length; col++) {
					paint.setARGB(0xff, 0xff, 0xff, 0xff);
					c.drawRect(x, y, x+this.cellWidth, y+this.cellHeight, paint);
					// This centers the 7 by 2 unit box in the cell; since cellWidth is normally
					// unitSize*7+4, that leaves a 2 pixel margin.
					startX=x+(this.cellWidth-(this.unitSize*7))/2;
					startY=y+(this.cellHeight-(this.unitSize*2))/2;	
					if (this.pieceImages[index] != null && this.pieceImages[index].drawable != null) {
						this.pieceImages[index].drawable.setBounds(startX, startY, startX+this.unitSize*7, startY+this.unitSize*2);
						this.pieceImages[index].drawable.draw(c);
					}
					
					// The delete icon appears only on custom pieces (index 28 or more) that are
					// focused or delete-pressed, just below the cell's right edge. It is dark
					// green while pressed and bright green when only focused, and its size
					// (lineHeightBelow1, at least 14) matches the touch hit test.
					if (index>=28) {
						if ((this.deleteIndex == index) || (this.focusIndex == index)) {
							int iconSize=ChatLayout.lineHeightBelow1;
							if(iconSize<14) {
								iconSize=14;
							}
							paint.setARGB(0xff, 0, 0xff,0);
							if (this.deleteIndex == index) {
								paint.setARGB(0xff, 0, 0x80,0);	
							}
							c.drawRect(x+this.cellWidth-1-iconSize-1, y+this.cellHeight+2, x+this.cellWidth-1-1, y+this.cellHeight+2+iconSize, paint);
							deleteIcon.drawable.setBounds(x+this.cellWidth-1-iconSize-1, y+this.cellHeight+2, x+this.cellWidth-1-1, y+this.cellHeight+2+iconSize);
							deleteIcon.drawable.draw(c);
						}
					}
					// The blue focus outline takes precedence over the red selection outline on
					// the same cell.
					if (this.focusIndex == index) {
						paint2.setARGB(0xff, 0, 0, 0xff);
						paint2.setStyle(Paint.Style.STROKE);
						c.drawRect(x-2, y-2, x+this.cellWidth+2, y+this.cellHeight+2, paint2);
						paint2.setStyle(Paint.Style.FILL);
					}else {
						if (this.selectedIndex == index) {
							paint2.setARGB(0xff, 0xff, 0, 0);
							paint2.setStyle(Paint.Style.STROKE);
							c.drawRect(x-2, y-2, x+this.cellWidth+2, y+this.cellHeight+2, paint2);
							paint2.setStyle(Paint.Style.FILL);							
						}
					}
					cellPaint.setARGB(0xff, 0, 0x80, 0xc0);
					String text=String.valueOf(pieceWidths[index])+"x"+String.valueOf(pieceHeights[index]);
					c.drawText(text, x+((this.cellWidth-cellPaint.measureText(text))/2), y+this.cellHeight+4+ChatLayout.ascents[fontIndex], cellPaint);
					
					x+=this.cellWidth+this.columnGap;
					// Stops the column loop after the last piece; the check below then ends the
					// row loop too.
					if (++index >= this.pieceImages.length) {
						break;
					}
				}
				if (index >= this.pieceImages.length) {
					break;
				}
			} else {
				index+=this.columns;
			}
			y+=(this.rowHeight+10);
		} while (y < this.bounds.top + this.bounds.height);
		
		// Scrollbar geometry. For a 600 pixel viewport, 1200 of content and offset -300, the thumb
		// starts 600*300/1200=150 below the title and is 600*600/1200=300 long; its thickness
		// comes from TT365.getColumnCount().
		if ((((this.bounds.height-titleHeight) < this.contentHeight) || (this.scrollOffset < 0))
				&& (this.contentHeight > 0)) {
			y = ((this.bounds.height-titleHeight) * (0-this.scrollOffset) / this.contentHeight)
					+ (this.bounds.top+titleHeight);
			x = (this.bounds.height-titleHeight) * (this.bounds.height-titleHeight)
					/ this.contentHeight;
			col = TT365.getColumnCount();
			paint2.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
			c.drawRect(this.bounds.left + this.bounds.width - 1 - col, y, this.bounds.left+this.bounds.width - 1, y + x, paint2);
		}
		
		c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
	}
	
	@Override
	public final void onDrag(Layout layout) {
		boolean draw = false;
		if (this.tracking) {
			int dY=layout.top - this.lastY;
				if(dY<0) {
					dY=0-dY;
				}
			if (this.scrolled || dY >= ChatLayout.lineHeight) {
				
				int y = this.scrollOffset
						+ (layout.top - this.lastY);
				if (((this.bounds.height-this.titleHeight) - y) > this.contentHeight) {
					y = (this.bounds.height-this.titleHeight) - this.contentHeight;
				}
				if (y > 0)
					y = 0;
				if (this.scrollOffset != y) {
					this.scrollOffset = y;
					this.scrolled = true;
					draw = true;
					if (this.customButton.disabled) {
						this.customButton.disabled = false;
					}
				}
				this.lastX = layout.left;
				this.lastY = layout.top;
			}
		}
		if (draw) {
			drawFrame();
		}
	}
	
	/**
	 * The button's disabled flag doubles as its pressed state, which onRelease checks. Elsewhere,
	 * row and column come from integer division, and the cell origin is rebuilt to reject gaps.
	 * With left 0, gap 128 and cellWidth 347, x=500 gives column 0 and startX 128, but 500 is not
	 * below 475, so it misses. The upper cellHeight part focuses a cell; the caption area's right
	 * corner on a custom piece sets deleteIndex. The repaint happens only if either index changed.
	 */
	public final void onTouchDown(int x, int y) {
		this.pressing=true;
		this.lastX = x;
		this.lastY = y;
		this.tracking = false;
		this.scrolled = false;
		if (this.customButton.containsPoint(x, y-this.scrollOffset)) {
			this.customButton.disabled=true;
			this.customButton.drawToSurface();
		}else{	
			
			int lastFocusIndex=this.focusIndex;
			int lastDeleteIndex=this.deleteIndex;
			this.focusIndex=-1;
			this.deleteIndex=-1;		
			int row=(y-this.bounds.top-this.scrollOffset-this.titleHeight-this.headerHeight)/(this.rowHeight+10);
			int col=(x-this.bounds.left-this.columnGap)/(this.cellWidth+this.columnGap);
			int startX=this.bounds.left+this.columnGap+(this.cellWidth+this.columnGap)*col;
			int startY=this.bounds.top+this.scrollOffset+this.titleHeight+this.headerHeight+(this.rowHeight+10)*row;
			
			if ((x>=startX)&&(x<(startX+this.cellWidth))
					&&(y>=startY)&&(y<(startY+this.rowHeight+10))) {
				col+=(row*this.columns);
				if(col>=0&&col<this.pieceImages.length) {
					if(y<(startY+this.cellHeight)) {
						this.focusIndex=col;
					}else {
						int iconSize=ChatLayout.lineHeightBelow1;
						if(iconSize<14) {
							iconSize=14;
						}
						if ((col >= 28)&&(x > (startX+this.cellWidth-2-iconSize))
								&&(y < (startY+this.cellHeight+2+iconSize))) {
							this.deleteIndex = col;
						}
					}
				}
			}
			if(lastFocusIndex!=this.focusIndex||lastDeleteIndex!=this.deleteIndex) {
				this.drawFrame();
			}
		}
		if ((this.bounds.height-this.titleHeight) < this.contentHeight
				|| this.scrollOffset < 0) {
			this.tracking = true;
		}
		// The handler is reset before the press time is taken, so postDown and postUp measure from
		// this moment.
		TT365.touchHandler.reset(this);
		this.touchTime = System.currentTimeMillis();
	}
	
	@Override
	public final void onRelease(Layout layout) {
		try {
			
			this.pressing=false;
			boolean hasScrolled=this.scrolled;
			this.tracking = false;
			this.scrolled = false;
			
			if(!hasScrolled){
				int x=layout.left;
				int y=layout.top;
				if(this.customButton.disabled==true){
					this.customButton.disabled=false;
					this.customButton.drawToSurface();
					if(this.customButton.containsPoint(x, y-this.scrollOffset)){
						TT365.mainView.showDialog("本功能暂不支持！",0, null);	
					}
					}else{
						int lastFocusIndex=this.focusIndex;
						int lastDeleteIndex=this.deleteIndex;
						this.focusIndex=-1;
						int upFocusIndex=-1;
						this.deleteIndex=-1;
						int upDeleteIndex=-1;
						int row=(y-this.bounds.top-this.scrollOffset-this.titleHeight-this.headerHeight)/(this.rowHeight+10);
						int col=(x-this.bounds.left-this.columnGap)/(this.cellWidth+this.columnGap);
						int startX=this.bounds.left+this.columnGap+(this.cellWidth+this.columnGap)*col;
						int startY=this.bounds.top+this.scrollOffset+this.titleHeight+this.headerHeight+(this.rowHeight+10)*row;
						if ((x>=startX)&&(x<(startX+this.cellWidth))
								&&(y>=startY)&&(y<(startY+this.rowHeight+10))) {
							col+=(row*this.columns);
							if(col>=0&&col<this.pieceImages.length) {
								if(y<(startY+this.cellHeight)) {
									upFocusIndex=col;
								}else {
									int iconSize=ChatLayout.lineHeightBelow1;
									if(iconSize<14) {
										iconSize=14;
									}
									if ((col >= 28)&&(x > (startX+this.cellWidth-2-iconSize))
											&&(y < (startY+this.cellHeight+2+iconSize))) {
										upDeleteIndex=col;
									}
								}
							}
						}
						
						if ((lastFocusIndex != -1) && (lastFocusIndex == upFocusIndex)) {
							this.selectedIndex = upFocusIndex;
						}
						if(lastFocusIndex!=-1||this.selectedIndex!=-1||lastDeleteIndex!=-1) {
							drawFrame();
						}
						// a tap released on the same cell picks that piece
						if ((lastDeleteIndex == -1)
								|| (lastDeleteIndex != upDeleteIndex)) {
							if ((lastFocusIndex != -1 && (lastFocusIndex == upFocusIndex))) {
								if (this.pickListener != null) {
									ImageInfo ai = new ImageInfo();
									ai.frames = new AnimatedImage(
											this.pieceImages[this.selectedIndex]);
									ai.width = this.pieceWidths[this.selectedIndex];
									ai.height = this.pieceHeights[this.selectedIndex];
											// Built-ins are handed out as a qz asset name under
											// cchess/iimages, not the qizi icon drawn in the grid;
											// custom pieces pass their file.
											if (this.selectedIndex < 28) {
												ai.fileName = "cchess/iimages/qz"
														+ (this.selectedIndex + 1)
														+ ".png";
											} else {
												ai.file = customFiles[this.selectedIndex - 28];
									}
									this.pickListener.onImageLoaded(ai, 1, 100,true);	
								}
							}
						}
					}
				}
			}catch(Throwable t) {
				t.printStackTrace();
			}
	}
	
	/**
	 * Unlike postDown, this always queues its flags-2 event, with the milliseconds since the press
	 * in index.
	 */
	public final void postUp(int left, int top) {
		try {
			Layout eventUp = new Layout();
			eventUp.flags = 2;
			eventUp.left = left;
			eventUp.top = top;
			eventUp.index = (int) (System.currentTimeMillis() - this.touchTime);
			TT365.touchHandler.enqueue(eventUp);
		} catch (Throwable t) {
		}
	}
}

/*
 * Draws and handles touch for a horizontally scrolling picker of board textures. A caption strip
 * sits on the left, followed by a title with a colour swatch over a palette button, then
 * thumbnails laid out in columns of rowsPerColumn. setBounds9 marks the layout dirty, and repaint
 * recomputes it before drawing. onPress, onDrag and onRelease share lastX, scrolling, scrollMoved
 * and the pressed, remove and marked indices, so a release acts only on what its own press hit and
 * only if no scroll happened. Picking a thumbnail hands an ImageInfo to navigator.
 */
package com.tt365.chess.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.MenuListener;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Frame;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;

import java.io.File;

public final class BoardPanel implements Sizable, MenuListener, ScrollListener{
	/**
	 * Static, so release on any panel recycles and clears it for every panel.
	 */
	public static BitmapHolder pieceImage=null;
	public HitBox customButton;
	public boolean customSelected;
	public CellView paletteButton;
	public String title;
	public int labelWidth;
	public long startTime;
	public GameScreen host;
	public Frame bounds;
	public int leftOffset;
	public int rowGap;
	public int cellWidth;
	public int cellHeight;
	public int slotHeight;
	public int rowsPerColumn;
	/**
	 * Total content width: the label area plus one cellWidth+10 step per column.
	 */
	public int scrollRight;
	/**
	 * Kept between visible width minus scrollRight and 0 by onDrag; negative values shift content
	 * left.
	 */
	public int scrollOffset;
	public int lastX, lastY;
	public boolean scrolling, scrollMoved;
	/**
	 * -1 means none; indices 14 and up are custom boards that can be removed.
	 */
	public int markedIndex, pressedIndex, removeIndex;
	public File[] customFiles;
	public BitmapHolder[] thumbnails;
	public int[] widths, heights;
	public BitmapHolder removeButton;
	public BoardListener navigator;
	public boolean disposed;
	public boolean touchActive;
	public boolean layoutDirty;

	/**
	 * Sets disposed first so a later repaint returns at once instead of touching recycled bitmaps.
	 */
	public final void release(){
		this.disposed=true;
		BitmapHolder.recycle(pieceImage);
		pieceImage=null;
		BitmapHolder.recycle(removeButton);
		removeButton=null;
		if(thumbnails!=null){
			for(int i=0; i<thumbnails.length; i++){
				BitmapHolder.recycle(thumbnails[i]);
				thumbnails[i]=null;
			}
		}
	}
	@Override
	public final void setValue(int value){
		ArgbColor ac=new ArgbColor(value, false);
		this.host.frame.setBoardColor(ac);
		this.redraw();
	}
	@Override
	public final int getValue(){
		return this.host.frame.boardColor.getArgb();
	}
	/**
	 * The index field carries milliseconds since startTime, cast to int; the press is queued only
	 * while scrolling is set.
	 */
	public final void postDown(int x, int y){
		if(this.scrolling==true){
			Layout me=new Layout();
			me.flags=1;
			me.left=x;
			me.top=y;
			me.index=(int)(java.lang.System.currentTimeMillis()-this.startTime);
			TT365.touchDispatcher.enqueue(me);
		}
	}
	public final void postUp(int x, int y){
		try{
			Layout me=new Layout();
			me.flags=2;
			me.left=x;
			me.top=y;
			me.index=(int)(java.lang.System.currentTimeMillis()-this.startTime);
			TT365.touchDispatcher.enqueue(me);
		}
		catch(Throwable t1){}
	}

	public final void repaint(Canvas c){
		if(this.disposed==true){
			return;
		}
		// Layout is recomputed only after setBounds9 changed the bounds.
		if(this.layoutDirty==true){
			this.layoutDirty=false;
			this.leftOffset=ChatLayout.lineHeight+4;
			Paint paint=ChatLayout.getPaintBelow2();
			int i1=(int)paint.measureText(title)+1;
			int yy=ChatLayout.lineHeight+4;
			int yy1=pieceImage.height+yy;
			int yy1_2=ChatLayout.lineHeight+8;
			int gap=ChatLayout.lineHeight/3;
			// Cells are 45 wide unless the caption "1000x100" measures wider, so size captions
			// fit.
			this.cellWidth=45;
			int minWidth=(int)paint.measureText("1000x100")+1;
			if(this.cellWidth<minWidth){
				this.cellWidth=minWidth;
			}
			this.customButton.left=scrollOffset+bounds.left+leftOffset+10;
			this.customButton.width=i1+10;
			// labelWidth (title width + 21) is the area before the first thumbnail column.
			i1+=20;
			this.labelWidth=i1;
			// Example: height 100, swatch stack 60, button 30, gap 10 gives a margin of 0; the
			// loop lowers gap to 6, giving a margin of 2.
			int i2=(bounds.height-yy1-gap-yy1_2)/2;
			//上下空白不足时缩小按钮间距
			while(i2<2 && gap>5){
				gap--;
				i2=(bounds.height-yy1-gap-yy1_2)/2;
			}
			customButton.top=i2+bounds.top;
			customButton.height=yy1;
			int buttonWidth=(int)paint.measureText("自制棋盘")+12;
			this.paletteButton.paintSlot=ChatLayout.indexBelow2;
			this.paletteButton.setBounds(
					customButton.left+(customButton.width-paletteButton.width)/2, 
					gap+(customButton.top+customButton.height), 
					buttonWidth, yy1_2);
			this.rowGap=ChatLayout.lineHeight/3;
			int panelHeight=bounds.height;
			this.rowsPerColumn=panelHeight/(slotHeight+rowGap);
			// Clamped to 1 so the column count below never divides by zero.
			if(this.rowsPerColumn<=0){
				this.rowsPerColumn=1;
			}
			// Columns are the ceiling of count over rows: 17 thumbnails in 4 rows need 5 columns.
			int k=this.thumbnails.length/this.rowsPerColumn;
			if(thumbnails.length%rowsPerColumn!=0){
				k++;
			}
			scrollRight=k*(cellWidth+10)+labelWidth;
			// Content that fits in the visible width is snapped back to unscrolled.
			if(this.bounds.width-this.leftOffset>=this.scrollRight){
				this.scrollOffset=0;
			}
			rowsPerColumn=panelHeight/(slotHeight+rowGap);
			if(rowsPerColumn<=0){
				rowsPerColumn=1;
			}
			// Spare height is spread over rowsPerColumn+1 equal gaps: height 300, slot 70, 3 rows
			// give (300-210)/4 = 22.
			rowGap=(panelHeight-rowsPerColumn*slotHeight)/(rowsPerColumn+1);
			if(rowGap<=0){
				rowGap=1;
			}
			k=this.thumbnails.length/this.rowsPerColumn;
			if(thumbnails.length%rowsPerColumn!=0){
				k++;
			}
			scrollRight=k*(cellWidth+10)+labelWidth;
		}
		// Clips accumulate on the canvas, so the full screen is restored before the INTERSECT clip
		// below.
		c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		Paint paint=ChatLayout.getPaintBelow1();
		Paint paint2=ChatLayout.getPaintBelow2();
		int fontIndex=ChessBoard.paintIndex;
		Paint paint3=ChatLayout.paints[fontIndex];
		int textWidth=(int)paint2.measureText("请");
		paint2.setARGB(255, 64, 64, 64);
		c.drawRect(bounds.left+leftOffset, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height, paint2);
		c.clipRect(bounds.left+leftOffset, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height, Region.Op.INTERSECT);
		// The title, swatch and palette button move with scrollOffset like the thumbnails.
		this.customButton.left=scrollOffset+bounds.left+leftOffset+10;
		int startX1=customButton.left;
		// The leftover height is split into three equal spaces around the title, swatch and
		// button.
		int spaceY=(bounds.height-paletteButton.height-ChatLayout.lineHeight-pieceImage.height)/3;
		int startY1=bounds.top+spaceY;
		paint2.setARGB(255, 0, 0, 255);
		c.drawText(title, startX1, ChatLayout.ascent+startY1, paint2);
		int startY2=startY1+ChatLayout.lineHeight+4, startX2=startX1+ChatLayout.lineHeight;
		if(customSelected==true){
			paint2.setARGB(255, 255, 255, 0);
			c.drawRect(startX2-2, startY2-2, startX2+pieceImage.width+2, startY2+pieceImage.height+2, paint2);
		}
		paint2.setColor(host.frame.boardColor.getArgb());
		c.drawRect(startX2, startY2, startX2+pieceImage.width, startY2+pieceImage.height, paint2);
		c.drawBitmap(pieceImage.bitmap, startX2, startY2, null);
		c.drawLine(startX2+2+pieceImage.width, startY2+pieceImage.height/2, customButton.left+customButton.width-10, startY2+pieceImage.height/2, paint2);
		this.paletteButton.left=customButton.left+(customButton.width-paletteButton.width)/2;
		this.paletteButton.top=bounds.top+spaceY+ChatLayout.lineHeight+pieceImage.height+spaceY;
		this.paletteButton.draw(c);
		// Columns are walked left to right until one starts past the right edge.
		int startX3=scrollOffset+bounds.left+leftOffset+labelWidth;
		int i=0;
		do{
			if(startX3+cellWidth>=bounds.left+leftOffset){
				int startY3=rowGap+bounds.top;
				for(int j=0; j<rowsPerColumn && i<thumbnails.length; j++){
					if(thumbnails[i]!=null && thumbnails[i].bitmap!=null){
						// The first five thumbnails are drawn at natural size and centred; the
						// rest are scaled through their drawable.
						if(i<5){
							c.drawBitmap(thumbnails[i].bitmap, startX3+(cellWidth-thumbnails[i].width)/2, startY3+(cellHeight-thumbnails[i].height)/2, null);
						}
						else{
							//按比例缩放到45x58以内
							int k1=heights[i]*45/widths[i];
							// Example: 100x200 gives k1=90 > 58, so 29x58; 200x100 gives k1=22, so
							// 45x22.
							int k2;
							if(k1<=58){
								k2=45;
							}
							else{
								k2=widths[i]*58/heights[i];
								k1=58;
							}
							thumbnails[i].drawable.setBounds(startX3+(cellWidth-k2)/2, startY3+(cellHeight-k1)/2, startX3+(cellWidth-k2)/2+k2, startY3+(cellHeight-k1)/2+k1);
							thumbnails[i].drawable.draw(c);
						}
						// The remove corner outranks the pressed (blue) frame, which outranks the
						// marked (red) frame.
						if(i>=14 && removeIndex==i){
							int k1=removeButton.width;
							int k2=removeButton.height;
							paint2.setARGB(255, 0, 255, 0);
							c.drawRect(startX3+cellWidth-1-k1-1, startY3+cellHeight-1-k2-1, startX3+cellWidth-1, startY3+cellHeight-1, paint2);
							c.drawBitmap(removeButton.bitmap, startX3+cellWidth-1-k1, startY3+cellHeight-1-k2, null);
						}
						else if(pressedIndex==i){
							paint2.setARGB(255, 0, 0, 255);
							paint2.setStyle(Paint.Style.STROKE);
							c.drawRect(startX3-2, startY3-2, startX3+cellWidth+2, startY3+cellHeight+2, paint2);
							paint2.setStyle(Paint.Style.FILL);
						}
						else if(markedIndex==i){
							paint2.setARGB(255, 255, 0, 0);
							paint2.setStyle(Paint.Style.STROKE);
							c.drawRect(startX3-2, startY3-2, startX3+cellWidth+2, startY3+cellHeight+2, paint2);
							paint2.setStyle(Paint.Style.FILL);
						}
					}
					paint3.setARGB(255, 0, 128, 192);
					// The caption is drawn even without a bitmap, so widths and heights need an
					// entry for every thumbnail.
					String s=this.widths[i]+"x"+this.heights[i];
					c.drawText(s, startX3+(cellWidth-paint3.measureText(s))/2.0f, startY3+cellHeight+ChatLayout.ascents[fontIndex]+2, paint3);
					startY3+=slotHeight+rowGap;
					i++;
				}
				if(i>=thumbnails.length){
					break;
				}
			}
			else{
				//整列在可见区左侧，跳过
				i+=rowsPerColumn;
			}
			startX3+=cellWidth+10;
		}while(startX3<bounds.left+bounds.width);

		// Example: visible 400, scrollRight 800, offset -200 give a bar 200 wide, starting 100 in.
		if((bounds.width-leftOffset<scrollRight || scrollOffset<0) && scrollRight>0){//滚动条
			int barX=(bounds.width-leftOffset)*(0-scrollOffset)/scrollRight+bounds.left+leftOffset;
			int barWidth=(bounds.width-leftOffset)*(bounds.width-leftOffset)/scrollRight;
			int paintHeight=TT365.getDangerZoneBottom();
			paint2.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
			c.drawRect(barX, bounds.top+bounds.height-1-paintHeight, barX+barWidth, bounds.top+bounds.height-1, paint2);
		}
		//left label
		c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		paint2.setARGB(255, 0, 132, 132);
		c.drawRect(bounds.left, bounds.top, bounds.left+leftOffset, bounds.top+bounds.height, paint2);
		// One character per line, vertically centred and pinned to the top if too tall; the width
		// of one measured character centres each line.
		char[] arr="请选择棋盘材质".toCharArray();
		int startY4=bounds.top+(bounds.height-arr.length*ChatLayout.lineHeight)/2;
		if(startY4<bounds.top){
			startY4=bounds.top;
		}
		paint2.setARGB(255, 255, 255, 255);
		for(int k=0; k<arr.length; k++){
			c.drawText(String.valueOf(arr[k]), bounds.left+(leftOffset-textWidth)/2, ChatLayout.ascent+startY4, paint2);
			startY4+=ChatLayout.lineHeight;
		}
	}
	public final void onPress(int x, int y){
		touchActive=true;
		lastX=x;
		lastY=y;
		scrolling=false;
		scrollMoved=false;
		boolean upLooking=false;
		// The palette button's disabled flag doubles as its pressed look; onRelease clears it.
		if(paletteButton.containsPoint(x, y)){
			this.paletteButton.disabled=true;
			upLooking=true;
		}
		else if(this.customButton.contains(x, y)){
			this.customSelected=true;
			upLooking=true;
		}
		else{
			int a0=this.pressedIndex, b0=this.removeIndex;
			pressedIndex=-1;
			removeIndex=-1;
			// Column and row come from integer division; the range check below rejects gaps and
			// points left of the grid that truncate to 0.
			int x1=(x-bounds.left-scrollOffset-leftOffset-labelWidth)/(cellWidth+10);
			int y1=(y-bounds.top-rowGap)/(slotHeight+rowGap);
			int y2=bounds.top+rowGap+(slotHeight+rowGap)*y1;
			int x2=bounds.left+scrollOffset+leftOffset+labelWidth+(cellWidth+10)*x1;
			if(x>=x2 && x<x2+cellWidth && y>=y2 && y<y2+cellHeight){
				int k=x1*rowsPerColumn+y1;
				if(k>=0 && k<thumbnails.length){
					// On custom boards, a press in the bottom-right removeButton area sets
					// removeIndex instead of pressedIndex.
					if(k>=14 && x>x2+cellWidth-2-removeButton.width && y>=y2+cellHeight-2-removeButton.height){
						this.removeIndex=k;
					}
					else{
						pressedIndex=k;
					}
				}
			}
			// Redraws only when a highlight changed.
			if(a0!=this.pressedIndex || b0!=this.removeIndex){
				upLooking=true;
			}
		}
		if(upLooking==true){
			redraw();
		}
		// A drag may scroll only when content overflows or is already scrolled.
		if(this.bounds.width-this.leftOffset<this.scrollRight || this.scrollOffset<0){
			this.scrolling=true;
		}
		TT365.touchDispatcher.reset(this);
	}
	@Override
	public final void onDrag(Layout me){
		boolean upLooking=false;
		if(this.scrolling==true){
			int deltaX=(me.left-lastX)<0?0-(me.left-lastX):(me.left-lastX);
			// Scrolling starts after a move of one lineHeight, then follows every move.
			if(this.scrollMoved==true || deltaX>=ChatLayout.lineHeight){
				int xOffset=scrollOffset+me.left-lastX;
				// Example: visible 400 and scrollRight 800 keep the offset between -400 and 0.
				if(xOffset>0){
					xOffset=0;
				}
				if(bounds.width-leftOffset-xOffset>this.scrollRight){
					xOffset=bounds.width-leftOffset-this.scrollRight;
				}
				if(this.scrollOffset!=xOffset){
					this.scrollOffset=xOffset;
					this.scrollMoved=true;
					// Once content moves, button highlights are dropped so the release does not
					// trigger them.
					if(this.paletteButton.disabled==true){
						this.paletteButton.disabled=false;
					}
					if(this.customSelected==true){
						this.customSelected=false;
					}
					upLooking=true;
				}
				lastX=me.left;
				lastY=me.top;
			}
		}
		if(upLooking==true){
			this.redraw();
		}
	}
	@Override
	public final void onRelease(Layout me){
		try{
			this.touchActive=false;
			// Read before clearing: a release that ends a scroll does nothing else.
			boolean cond=this.scrollMoved;
			this.scrolling=false;
			this.scrollMoved=false;
			if(cond==false){//不滚动
				int x=me.left, y=me.top;
				if(this.paletteButton.disabled==true){
					this.paletteButton.disabled=false;
					redraw();
					// The palette action runs only if the release is still over the button.
					if(this.paletteButton.containsPoint(x, y)){
						TT365.mainView.showDialog("本功能暂不支持！", 0, null);
					}
				}
				else if(customSelected==true){
					customSelected=false;
					redraw();
					// Only a release still over the swatch sets colorSource and logs the tag.
					if(this.customButton.contains(x, y)){
						TT365View.colorSource=this;
						TT365.mainView.log("TT_ColorPDia");
					}
				}
				else{
					int pressed0=this.pressedIndex, remove0=this.removeIndex;
					pressedIndex=-1;
					removeIndex=-1;
					// The same hit test as onPress.
					int x1=(x-bounds.left-scrollOffset-leftOffset-labelWidth)/(cellWidth+10);
					int y1=(y-bounds.top-rowGap)/(slotHeight+rowGap);
					int y2=bounds.top+rowGap+(slotHeight+rowGap)*y1;
					int x2=bounds.left+scrollOffset+leftOffset+labelWidth+(cellWidth+10)*x1;
					int removeHit=-1, pressHit=-1;
					if(x>=x2 && x<x2+cellWidth && y>=y2 && y<y2+cellHeight){
						int k=x1*rowsPerColumn+y1;
						if(k>=0 && k<thumbnails.length){
							if(k>=14 && x>x2+cellWidth-2-removeButton.width && y>=y2+cellHeight-2-removeButton.height){
								removeHit=k;
							}
							else{
								pressHit=k;
							}
						}
					}
					// A thumbnail becomes marked only when press and release land on the same one.
					if(pressed0!=-1 && pressed0==pressHit){
						this.markedIndex=pressHit;
					}
					if(pressed0!=-1||this.markedIndex!=-1||remove0!=-1){
						redraw();
					}
					if((remove0==-1 || remove0!=removeHit) && pressed0!=-1 && pressed0==pressHit && this.navigator!=null){
						ImageInfo imgInfo=new ImageInfo();
						imgInfo.frames=new AnimatedImage(this.thumbnails[markedIndex]);
						imgInfo.width=this.widths[markedIndex];
						imgInfo.height=this.heights[markedIndex];
						// Indices 0-4 map to gif assets and 5-13 to jpg assets; index 16 maps to
						// customFiles[2].
						if(this.markedIndex<5){
							imgInfo.fileName="images/bbg"+markedIndex+".gif";
						}
						else if(this.markedIndex<14){
							imgInfo.fileName="images/bbg"+markedIndex+".jpg";
						}
						else{
							imgInfo.file=this.customFiles[this.markedIndex-14];
						}
						this.navigator.onImageLoaded(imgInfo, 2, 100, true);
					}
				}
			}
		}
		catch(Throwable t){}
	}
	public final void setBounds9(int x, int y, int width, int height) {
		// Unchanged bounds return early so the layout is not recomputed.
		if(this.bounds.left==x && this.bounds.top==y && this.bounds.width==width && this.bounds.height==height){
			return;
		}
		this.bounds.left=x;
		this.bounds.top=y;
		this.bounds.width=width;
		this.bounds.height=height;
		this.layoutDirty=true;
	}
	private void redraw(){
		try{
			if(TT365.surfaceView!=null){
				// Draws only once the frame counter reaches minFrames or maxFrames; before stage 3
				// it calls isReady2 instead.
				if(TT365.mainView.frameCounter>=TT365.mainView.maxFrames || TT365.mainView.frameCounter>=TT365.mainView.minFrames){
					if(TT365.mainView.stage<3){
						TT365.mainView.isReady2();
					}
					else{
						Canvas c=null;
						boolean okFlag=false;
						try{
							// Locks only this panel's rectangle and posts only if the lock
							// returned a canvas.
							c=TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height));
							if(c!=null){
								okFlag=true;
								repaint(c);
							}
						}
						catch(Throwable t1){}
						if(okFlag){
							try{
								TT365.mainView.holder.unlockCanvasAndPost(c);
							}
							catch(Throwable t){}
						}
					}
				}
			}
		}
		catch(Throwable t2){}
	}
}

/*
 * Horizontally scrolling picker of board textures: five built-in gif boards, nine built-in jpg
 * boards and any files found in cchess/boards under TT365.dataDir. The boards are drawn as cells
 * stacked in vertical strips to the right of a title strip, after a line-colour button and a
 * custom-board button. The constructor loads every image and icon and runs layout(); setBounds2
 * only marks the layout dirty, so draw() recomputes it on its next call. A touch goes through
 * onTouchDown, then onDrag, then onRelease: touch down records the pressed target, a drag past one
 * line height turns into scrolling and cancels that press, and a release on the pressed cell
 * selects it and hands an ImageInfo to dialogLauncher. As a ValueHolder it reads and sets the
 * host's board line colour.
 */
package com.tt365.boardselector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.ValueHolder;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

public final class BoardSelectorPanel implements BoardMarker, ValueHolder, ScrollListener {
	public BoardSplitView owner=null;
	public Frame bounds=new Frame();
	public int panelWidth=24;
	public int rowPadding=10, cellWidth=45, cellHeight=58;
	/**
	 * columns counts the cells stacked top to bottom in one vertical strip. cellPitchY is the cell
	 * height plus the height of the size label below it.
	 */
	public int cellPitchY=58, columns=1;
	/**
	 * Total horizontal extent of the content: the number of strips times (cellWidth+10), plus
	 * labelWidth. It is compared with the visible width bounds.width-panelWidth.
	 */
	public int contentHeight=0;
	/**
	 * Zero or negative, because onDrag clamps it to at most 0. It shifts all content left.
	 */
	public int scrollOffset=0;
	public int touchX=0, touchY=0;	
	public boolean scrolling=false;
	public boolean scrollPending=false;
	/**
	 * -1 means none. pressedIndex and deleteHoverIndex hold the state of the current press, while
	 * selectedIndex stays set after the release.
	 */
	public int selectedIndex=-1, pressedIndex=-1, deleteHoverIndex=-1;
	public File[] boardFiles=new File[0];
	public BitmapHolder[] boardImages=new BitmapHolder[0];
	public int[] boardWidths=new int[0], boardHeights=new int[0];
	public BitmapHolder deleteIcon=null;
	public BoardListener dialogLauncher=null;
	/**
	 * Static, so all panels share it; release() nulls it, and the next constructor reloads it
	 * through the null check.
	 */
	public static BitmapHolder colorIcon=null;
	public boolean disposed=false;
	public boolean suppressed=false;
	public boolean touchDown=false;
	public boolean layoutDirty=true;
	public HitBox colorButton=new HitBox();
	public boolean colorButtonPressed=false;
	/**
	 * Its disabled flag serves as the pressed state between onTouchDown and onRelease.
	 */
	public CellView customButton=new CellView("自制棋盘", 0);
	public String lineColorLabel="棋盘线条颜色：";
	public int labelWidth=20;
	public long touchTime=0;

	public BoardSelectorPanel(BoardSplitView bsv){
		super();
		owner=bsv;
		cellPitchY=cellHeight+ChatLayout.lineHeightBelow1;
		int fc=0;
		try{
			File cchess=new File(TT365.dataDir,"cchess");
			File bf=new File(cchess,"boards");
			if(bf.exists()){
				// listFiles can return null, so fc falls back to 0. User files take image indexes
				// from 14 upward, in the order listFiles returns them.
				boardFiles=bf.listFiles();
				fc=(boardFiles!=null)?boardFiles.length:0;
			}
		} catch(Throwable t){}
		// 5 built-in gif boards, 9 built-in jpg boards, then the user's own board files
		boardImages=new BitmapHolder[5+9+fc];
		boardWidths=new int[5+9+fc];
		boardHeights=new int[boardWidths.length];	
		final int[] wb=new int[]{
			38+7,38+7,38+7,38+7,38+7, 
			275,260, 
			283,249,244,138,145,142,285,
		};
		final int[] hb=new int[]{
			45+13,45+13,45+13,45+13,45+13, 
			194,194, 
			144,198,153,164,143,157,195,
		};
		// The gif boards keep the fixed 45x58 size from the tables above, and draw() centres them
		// unscaled in the cell.
		for(int i=0;i<5;i++){
			boardImages[i]=new BitmapHolder();
			BitmapHolder.loadFromAssets(boardImages[i],TT365.mainView.getResources().getAssets(),"images/bbg"+i+".gif",1);
			boardWidths[i]=wb[i];
			boardHeights[i]=hb[i];
		}	
		for(int i=5;i<boardImages.length;i++){
			// Each image has its own try, so one unreadable file leaves that slot with a zero size
			// while the rest still load.
			try{
				boardImages[i]=new BitmapHolder();
				if(i<14)BitmapHolder.loadFromAssets(boardImages[i],TT365.mainView.getResources().getAssets(),"images/bbg"+i+".jpg",1);
				else BitmapHolder.loadFromFile(boardImages[i],boardFiles[i-14],1);
				boardWidths[i]=boardImages[i].width;
				boardHeights[i]=boardImages[i].height;
			} catch(Throwable t){}
		} 
		deleteIcon=new BitmapHolder();
		BitmapHolder.loadFromAssets(deleteIcon,TT365.mainView.getResources().getAssets(),"tt/iimages/del.png",1);
		// Icons are enlarged to at least one line height, so the delete corner and the colour
		// button stay big enough to hit.
		if(deleteIcon.thumbWidth<ChatLayout.lineHeight)deleteIcon.thumbWidth=ChatLayout.lineHeight;
		if(deleteIcon.thumbHeight<ChatLayout.lineHeight)deleteIcon.thumbHeight=ChatLayout.lineHeight;
		if(colorIcon==null){
			colorIcon=new BitmapHolder();
			BitmapHolder.loadFromAssets(colorIcon,TT365.mainView.getResources().getAssets(),"tt/iimages/c.png",1);
			if(colorIcon.thumbWidth<ChatLayout.lineHeight)colorIcon.thumbWidth=ChatLayout.lineHeight;
			if(colorIcon.thumbHeight<ChatLayout.lineHeight)colorIcon.thumbHeight=ChatLayout.lineHeight;
		}
		layout();
	}

	private void layout(){
		// Runs only after setBounds2 or the constructor has marked the layout dirty; draw() calls
		// it lazily.
		if(!layoutDirty)return;
		layoutDirty=false;
		panelWidth=ChatLayout.lineHeightBelow2+4;
		final Paint paint=ChatLayout.getPaintBelow2();
		int w1=(int)paint.measureText(lineColorLabel)+1;
		int h1=(ChatLayout.lineHeightBelow2+4)+colorIcon.thumbHeight;
		int h2=ChatLayout.lineHeightBelow2+8;
		int dh=(ChatLayout.lineHeight/3);
		cellWidth=45;
		// The cell is widened so a size label such as "1000x100" fits under it.
		int minWidth=(int)paint.measureText("1000x100")+1;
		if(cellWidth<minWidth)cellWidth=minWidth;
		// The button's x includes scrollOffset, so it scrolls with the boards.
		colorButton.left=scrollOffset+bounds.left+panelWidth+10;
		colorButton.width=w1+10;
		labelWidth=colorButton.width+10;
		int gap=(bounds.height-h1-dh-h2)/2;
		// Shrinks the spacing between the two buttons until they fit with at least a 2px margin,
		// but never below 5px. Example: with bounds.height 100 and h1+h2 = 90, dh 10 gives gap 0,
		// and the loop stops at dh 6 with gap 2.
		while(gap<2&&dh>5){
			dh--;
			gap=(bounds.height-h1-dh-h2)/2;
		}
		colorButton.top=gap+bounds.top;
		colorButton.height=h1;
		w1=(int)paint.measureText("自制棋盘")+12;
		h1=ChatLayout.lineHeightBelow2+8;
		customButton.paintSlot=ChatLayout.indexBelow2;
		customButton.setBounds(
			(colorButton.left+(colorButton.width-customButton.width)/2),
			(colorButton.top+colorButton.height+dh),
			w1,
			h1
		);
		rowPadding=ChatLayout.lineHeight/3;
		int h=bounds.height;
		// First pass: fit as many cells per strip as the height allows, using the provisional
		// padding of lineHeight/3.
		columns=(h)/(cellPitchY+rowPadding);
		if(columns<=0)columns=1;
		int rows=boardImages.length/columns;
		if(boardImages.length%columns!=0)rows++;
		contentHeight=rows*(cellWidth+10)+labelWidth;
		// The scroll is reset when everything fits in the visible width, which uses the first-pass
		// contentHeight.
		if(bounds.width-panelWidth>=contentHeight)scrollOffset=0;
		columns=(h)/(cellPitchY+rowPadding);
		if(columns<=0)columns=1;
		// Spreads the leftover height evenly over columns+1 gaps. Example: h=300, cellPitchY=78,
		// initial padding 10 gives 300/88 = 3 cells, then (300-234)/4 = 16px padding.
		rowPadding=(h-columns*cellPitchY)/(columns+1);
		if(rowPadding<=0)rowPadding=1;
		rows=boardImages.length/columns;
		if(boardImages.length%columns!=0)rows++;
		contentHeight=rows*(cellWidth+10)+labelWidth;
	}
		
	private void redraw(){
		try{
			// Nothing is drawn while there is no surface, or while frameCounter is below both
			// maxFrames and minFrames.
			if(TT365.surfaceView==null||
				(TT365.mainView.frameCounter<TT365.mainView.maxFrames&&
				 TT365.mainView.frameCounter<TT365.mainView.minFrames)
			)return;
			if(TT365.mainView.stage<2)TT365.mainView.isReady2();
			else{
				boolean ok=false;
				Canvas g=null;
				try{
					// Locks only this panel's rectangle. The canvas is posted only if the lock
					// succeeded, and any error is swallowed.
					g=TT365.mainView.holder.lockCanvas(new Rect(bounds.left,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height));
					if(g!=null){
						ok=true;
						draw(g);
					}
				} catch(Throwable t){}
				if(ok)try{TT365.mainView.holder.unlockCanvasAndPost(g);}catch(Throwable t){}
			}
		} catch(Throwable t){}
	}

	/**
	 * Marks the panel disposed so draw() returns at once, then recycles every bitmap including the
	 * shared static colorIcon.
	 */
	public final void release(){
		disposed=true;
		BitmapHolder.recycle(colorIcon);
		colorIcon=null;
		BitmapHolder.recycle(deleteIcon);
		deleteIcon=null;
		if(boardImages!=null){
			for(int i=0;i<boardImages.length;i++){
				BitmapHolder.recycle(boardImages[i]);
				boardImages[i]=null;
			}
		}
	}

	@Override
	public final void setValue(int ia) {
		// Takes an ARGB int from a colour chooser and applies it to the host as the board style;
		// getValue supplies the current background ARGB.
		ArgbColor c=new ArgbColor(ia,false);
		owner.host.setBoardStyle(c);
		redraw();
	}

	public final void sendDragEvent(int x,int y){
		// Only queues a move event once onTouchDown has enabled scrolling. The event's index
		// carries the milliseconds since touch down.
		if(!scrolling)return;
		Layout tt=new Layout();
		tt.flags=1;tt.left=x;tt.top=y;
		tt.index=(int)(System.currentTimeMillis()-touchTime);
		TT365.touchDispatcher.enqueue(tt);
	}

	public final void setBounds2(int x,int y,int w,int h){
		// Only a real change marks the layout dirty, so repeated calls with the same rectangle
		// cost nothing.
		if(bounds.left!=x||bounds.top!=y||bounds.width!=w||bounds.height!=h){
			bounds.left=x;
			bounds.top=y;
			bounds.width=w;
			bounds.height=h;
			layoutDirty=true;
		}
	}

	public final void draw(Canvas g){
		if(disposed)return;
		if(layoutDirty)layout();
		// The REPLACE with the full screen widens any clip left from earlier drawing. The intersect
		// below keeps scrolled cells off the title strip.
		g.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);
		final Paint p=ChatLayout.getPaintBelow1(),pb=ChatLayout.getPaintBelow2();
		final int fi=PieceSelector.fontIndex;
		final Paint pi=ChatLayout.paints[fi];	
		// w1 is the width of one title glyph and is used to centre the vertical title. dh is the
		// height left after the label, the colour icon and the custom button, and a third of it
		// becomes each gap.
		int w1=(int)pb.measureText("请"),w2,h2,x,y,w,h,dh=bounds.height-customButton.height-ChatLayout.lineHeightBelow2-colorIcon.thumbHeight;
		pb.setARGB(0xff, 0x40, 0x40, 0x40);
		g.drawRect(bounds.left+panelWidth,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height,pb);
		// From here on, drawing is clipped to the area right of the title strip, so content
		// scrolled left disappears under it.
		g.clipRect(bounds.left+panelWidth,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height,Region.Op.INTERSECT);
		colorButton.left=scrollOffset+bounds.left+panelWidth+10;
		x=colorButton.left;
		int gap=dh/3;
		y=bounds.top+gap;
		pb.setARGB(0xff,0x0,0x0,0xff);
		g.drawText(lineColorLabel,x,y+ChatLayout.ascentBelow2,pb);	
		x+=ChatLayout.lineHeightBelow2;
		y+=ChatLayout.lineHeightBelow2+4;
		if(colorButtonPressed){
			pb.setARGB(0xff,0xff,0xff,0x00);
			g.drawRect(x-2,y-2,x+colorIcon.thumbWidth+2,y+colorIcon.thumbHeight+2,pb);
		}
		pb.setColor(owner.host.backgroundColor.getArgb());
		g.drawRect(x,y,x+colorIcon.thumbWidth,y+colorIcon.thumbHeight,pb);
		colorIcon.drawable.setBounds(x,y,x+colorIcon.thumbWidth,y+colorIcon.thumbHeight);
		colorIcon.drawable.draw(g);
		x+=2+colorIcon.thumbWidth;
		y+=colorIcon.thumbHeight/2;
		// Draws a line from the icon's right edge to the right end of the colour button.
		g.drawLine(x,y,colorButton.left+colorButton.width-10,y,pb);
		customButton.left=(colorButton.left+(colorButton.width-customButton.width)/2);
		customButton.top=bounds.top+gap+ChatLayout.lineHeightBelow2+colorIcon.thumbHeight+gap;
		customButton.draw(g);
		x=scrollOffset+bounds.left+panelWidth+labelWidth;
		int index=0;
		// boards are laid out column by column; columns left of the visible area are skipped
		do{
			// Strips lying entirely left of the visible area are not drawn, but index still
			// advances by one strip.
			if(x+cellWidth>=bounds.left+panelWidth){
				y=bounds.top+rowPadding;
				for(int j=0;j<columns&&index<boardImages.length;j++){
					if(boardImages[index]!=null&&boardImages[index].bitmap!=null){
						if(index<5){
							g.drawBitmap(boardImages[index].bitmap,(cellWidth-boardImages[index].width)/2+x,
									(cellHeight-boardImages[index].height)/2+y,null);
						}else{
							// fit into a 45x58 box, keeping the aspect ratio
							h=boardHeights[index]*45/boardWidths[index];
							if(h<=58){w=45;
							}else{w=boardWidths[index]*58/boardHeights[index];h=58;}
							// Example: a 100x200 image gives h=90>58, so w=29, h=58, and it is
							// centred with w2=(cellWidth-29)/2.
							w2=(cellWidth-w)/2;h2=(cellHeight-h)/2;
							boardImages[index].drawable.setBounds(w2+x,h2+y,w2+x+w,h2+y+h);
							boardImages[index].drawable.draw(g);
						}	
						// The highlights are exclusive, in this priority: the delete corner (user
						// boards only, index 14 and up), then the press outline, then the
						// selection outline.
						if(index>=14&&deleteHoverIndex==index){
							w=deleteIcon.thumbWidth;
							h=deleteIcon.thumbHeight;
							pb.setARGB(0xff,0x00,0xff,0x00);
							g.drawRect(x+cellWidth-1-w-1,y+cellHeight-1-h-1,x+cellWidth-1,y+cellHeight-1,pb);
							deleteIcon.drawable.setBounds(x+cellWidth-1-w,y+cellHeight-1-h,
								x+cellWidth-1,y+cellHeight-1);
							deleteIcon.drawable.draw(g);
						}
						else if(pressedIndex==index){
							pb.setARGB(0xff,0x00,0x00,0xff);
							pb.setStyle(Paint.Style.STROKE);
							g.drawRect(x-2,y-2,x+cellWidth+2,y+cellHeight+2,pb);
							pb.setStyle(Paint.Style.FILL);
						}
						else if(selectedIndex==index){
							pb.setARGB(0xff,0xff,0x00,0x00);
							pb.setStyle(Paint.Style.STROKE);
							g.drawRect(x-2,y-2,x+cellWidth+2,y+cellHeight+2,pb);
							pb.setStyle(Paint.Style.FILL);
						}
					}
					pi.setARGB(0xff,0x00,0x80,0xc0);
					// The label shows the stored size, which is the loaded size for jpg and user
					// boards and the table size for gif boards.
					final String text=boardWidths[index]+"x"+boardHeights[index];
					g.drawText(text,x+(cellWidth-pi.measureText(text))/2.0f,y+cellHeight+ChatLayout.ascents[fi]+2,pi);
					y+=cellPitchY+rowPadding;
					index++;
				}
				if(index>=boardImages.length)break;
			}else index+=columns;
			x+=cellWidth+10;
		}while(x<bounds.left+bounds.width);
		// The scrollbar is shown only when the content is wider than the view or is scrolled.
		// Example: visible 400, content 800, scrollOffset -200 gives a thumb 200 wide starting
		// 100px in.
		if((bounds.width-panelWidth<contentHeight||scrollOffset<0)&&contentHeight>0){
			x=bounds.left+panelWidth+(0-scrollOffset)*(bounds.width-panelWidth)/contentHeight;
			w=(bounds.width-panelWidth)*(bounds.width-panelWidth)/contentHeight;
			// The thumb's thickness is taken from TT365.getColumnCount().
			h=TT365.getColumnCount();
			ArgbColor ar=new ArgbColor(ArgbColor.PALETTE_21,true);
			pb.setColor(ar.getArgb());
			g.drawRect(x,bounds.top+bounds.height-1-h,x+w,bounds.top+bounds.height-1,pb);
		}
		// The clip is widened again so the title strip left of panelWidth can be painted over.
		g.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);
		pb.setARGB(0xff, 0x0, 0x84, 0x84);
		g.drawRect(bounds.left,bounds.top,bounds.left+panelWidth,bounds.top+bounds.height,pb);	
		char[] cs="请选择棋盘材质".toCharArray();
		x=bounds.left+(panelWidth-w1)/2;
		// Centres the title vertically, one character per line, and pins it to the top when it is
		// taller than the panel.
		y=bounds.top+(bounds.height-cs.length*ChatLayout.lineHeightBelow2)/2;
		if(y<bounds.top)y=bounds.top;
		pb.setARGB(0xff,0xff,0xff,0xff);
		for(int m=0;m<cs.length;m++){
			g.drawText(""+cs[m],x,y+ChatLayout.ascentBelow2,pb);
			y+=ChatLayout.lineHeightBelow2;
		}	
	}

	@Override
	public final void onDrag(Layout layout) {
		int i=0;
		boolean redraw=false;
		if(!scrolling)return;
		i=layout.left-touchX;
		if(i<0)i=0-i;
		// Ignores jitter: scrolling starts only after the finger has moved at least one line
		// height sideways from the last recorded point.
		if(!scrollPending&&i<ChatLayout.lineHeight)return;
		i=scrollOffset+layout.left-touchX;
		if(i>0)i=0;
		// Clamps the offset so the right end of the content cannot pass the right edge. Example:
		// visible 400, content 700 gives a minimum of -300.
		if(bounds.width-panelWidth-i>contentHeight){i=bounds.width-panelWidth-contentHeight;}
		if(scrollOffset!=i){
			redraw=true;
			scrollOffset=i;
			scrollPending=true;
			// Once the view has scrolled, any pending button or cell press is cancelled, so the
			// release will not act on it.
			if(customButton.disabled)customButton.disabled=false;
			if(colorButtonPressed)colorButtonPressed=false;
			pressedIndex=-1;
		}
		// The touch point moves each time, so the next drag delta is incremental.
		touchX=layout.left;
		touchY=layout.top;
		if(redraw)redraw();
	}

	@Override
	public final void onRelease(Layout layout) {
		
		try{
		touchDown=false;
		boolean scrolledBeforeRelease=scrollPending;
		scrolling=false;
		scrollPending=false;
		// A gesture that scrolled is not treated as a tap.
		if(scrolledBeforeRelease)return;	
		int x=layout.left,y=layout.top;
		if(customButton.disabled){
			customButton.disabled=false;
			redraw();
			if(!customButton.containsPoint(x,y))return;
			// The custom-board button only answers with a message dialog; it acts only when the
			// release is still on the button.
			TT365.mainView.showDialog("本功能暂不支持！", 0, null);
		}
		else if(colorButtonPressed){
			colorButtonPressed=false;
			redraw();
			if(!colorButton.contains(x,y))return;
			// Registers this panel as the colour source, so the colour value goes through setValue
			// and getValue.
			TT365View.colorSource=this;
			TT365.mainView.log("TT_ColorPDia");
		}else{
			int i=pressedIndex,j=deleteHoverIndex;
			pressedIndex=deleteHoverIndex=-1;
			// Integer division truncates toward zero, so points just left of the first strip still
			// give idx 0. The cell-rectangle test below rejects them, and also rejects taps that
			// land in the gaps.
			int idx=(x-bounds.left-scrollOffset-panelWidth-labelWidth)/(cellWidth+10);
			int idy=(y-bounds.top-rowPadding)/(cellPitchY+rowPadding);
			int bt=bounds.top+rowPadding+(cellPitchY+rowPadding)*idy;
			int bl=bounds.left+scrollOffset+panelWidth+labelWidth+(cellWidth+10)*idx;
			// id: hit on a delete corner, ro: hit on a board cell
			int id=-1,ro=-1;
			if(x>=bl&&x<bl+cellWidth&&y>=bt&&y<bt+cellHeight)
			{
				// The index runs down a strip first: strip idx holds the boards idx*columns to
				// idx*columns+columns-1.
				id=idx*columns+idy;
				if(id>=0&&id<boardImages.length){
					// For user boards, a hit in the bottom-right corner, the size of the delete
					// icon, counts as a delete-corner hit rather than a board hit.
					if(!(id>=14&&x>bl+cellWidth-2-deleteIcon.thumbWidth&&y>=bt+cellHeight-2-deleteIcon.thumbHeight)){ro=id;id=-1;}
				}
				else id=-1;
			}
			// Selection needs the press and the release on the same board cell.
			if(i!=-1&&i==ro)selectedIndex=ro;
			if(i!=-1||selectedIndex!=-1||j!=-1)redraw();
			if((j==-1||j!=id)&&(i!=-1&&i==ro)&&dialogLauncher!=null){
				ImageInfo iii=new ImageInfo();
				// The image name distinguishes asset gifs, asset jpgs and user files, using the
				// same index ranges as the constructor.
				iii.frames=new AnimatedImage(boardImages[selectedIndex]);
				iii.width=boardWidths[selectedIndex];
				iii.height=boardHeights[selectedIndex];
				if(selectedIndex<5)iii.fileName="images/bbg"+selectedIndex+".gif";
				else if(selectedIndex<14)iii.fileName="images/bbg"+selectedIndex+".jpg";
				else iii.file=boardFiles[selectedIndex-14];
				dialogLauncher.onImageLoaded(iii,2,100,true);
			}
		}
		}catch(Throwable t){}
	}
	/**
	 * Queues a timestamped event with flags 2 at the given point, measured from touch down.
	 */
	public final void postEventAt(int x,int y){
		try{
		Layout tt=new Layout();
		tt.flags=2;tt.left=x;tt.top=y;
		tt.index=(int)(System.currentTimeMillis()-touchTime);
		TT365.touchDispatcher.enqueue(tt);
		}catch(Throwable t){}
	}
	@Override
	public final int getValue() {
		return owner.host.backgroundColor.getArgb();
	}

	public final void onTouchDown(int x,int y){
		touchDown=true;
		touchX=x;touchY=y;
		scrolling=false;
		scrollPending=false;
		// Touches on the title strip are ignored entirely and never start scrolling.
		if(x<bounds.left+panelWidth)return;
		if(customButton.containsPoint(x,y)){
			customButton.disabled=true;
			redraw();
		}else if(colorButton.contains(x,y)){
			colorButtonPressed=true;
			redraw();
		}else{
			int i=pressedIndex,j=deleteHoverIndex;
			pressedIndex=deleteHoverIndex=-1;
			int idx=(x-bounds.left-scrollOffset-panelWidth-labelWidth)/(cellWidth+10);
			int idy=(y-bounds.top-rowPadding)/(cellPitchY+rowPadding);
			int bt=bounds.top+rowPadding+(cellPitchY+rowPadding)*idy;
			int bl=bounds.left+scrollOffset+panelWidth+labelWidth+(cellWidth+10)*idx;
			if(x>=bl&&x<bl+cellWidth&&y>=bt&&y<bt+cellHeight){
				int id=idx*columns+idy;
				if(id>=0&&id<boardImages.length){
					// A press on the delete corner of a user board is tracked apart from an
					// ordinary cell press; only one of the two is set.
					if(id>=14&&x>bl+cellWidth-2-deleteIcon.thumbWidth&&y>=bt+cellHeight-2-deleteIcon.thumbHeight)deleteHoverIndex=id;
					else pressedIndex=id;
				}
			}
			// Repaints only when the pressed or delete-hover highlight changed.
			if(i!=pressedIndex||j!=deleteHoverIndex)redraw();
		}
		// Scrolling is armed only when there is something to scroll, that is, content wider than
		// the view or an offset already applied.
		if(bounds.width-panelWidth<contentHeight||scrollOffset<0)scrolling=true;		
		TT365.touchDispatcher.reset(this);
		// Start time of the gesture; the queued events report their time relative to it.
		touchTime=System.currentTimeMillis();
	}
}

/*
 * Shows wrapped text as a scrollable list of lines between a title header and a bottom button
 * strip. setText wraps text into lines and marks the layout stale, and draw recomputes the heights
 * through release2 before it paints the lines, a scroll bar and the header. A press either selects
 * a line or holds a button. Drags feed points to the shared TT365.scroller, and onItemAction
 * applies vertical deltas to scrollOffset4. Releasing over the held bottom button calls
 * owner.release(), and drawToSurface repaints only the panel's rectangle on the surface view.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.util.ArgbColor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.util.Vector;

public final class ChatInputPanel extends ChatLayout implements ListActionListener {

	public static String emptyInputHint="请输入聊天内容！";
	public static String emojiLimitHint="自创表情超过了6个，不发送！";
	public static String imageLimitHint="图片超过了1个，不发送！";

	public int panelId=0;
	public Frame bounds=null;
	public String[] lines=new String[0];
	public int selectedLine=-1;
	public String title="提示";
	public int headerHeight=0;
	/**
	 * Vertical offset of the lines in pixels: zero shows the first line, and scrolling down makes
	 * it negative.
	 */
	public int scrollOffset4=0;
	public int contentHeight=0;
	public boolean titleCentered=false;
	public int touchX=0;
	public int touchY=0;
	public boolean scrolling=false;
	public boolean moved=false;
	public boolean needsLayout=true;
	public LayoutPanel owner=null;
	public boolean touchReleased=true;
	public boolean flag=false;
	public long pressTime=0L;
	public MoveType backButton;

	/**
	 * Breaks text into lines no wider than p_width by measuring one character at a time with
	 * p_paint. A "\n" ends the current line, and the character that would overflow starts the next
	 * one. For example, if every character is 6 wide and p_width is 20, "abcd" runs 6, 12, 18 and
	 * then 24, which exceeds 20, so "abc" is stored and "d" is stored at the end, giving
	 * ["abc","d"]. Empty text, a width below 1 or an exception while scanning all give an empty
	 * array.
	 */
	public static String[] wrapText(String p_text, float p_width, Paint p_paint) {
		String[] lines=new String[0];

		if (p_width<1) return lines;

		try {
			Paint.FontMetrics metrics=p_paint.getFontMetrics();
			double fontHeight=Math.ceil(metrics.descent-metrics.ascent);
			Vector lineVec=new Vector();

			float width=0;
			int start=0;
			int len=p_text.length();
			if (len>0) {
				String chunk=null;
				int i=0;
				while (true) {
					if (i<len) {
						if (i<len-1)
							chunk=p_text.substring(i,i+1);
						else
							chunk=p_text.substring(i);

						if (chunk.equals("\n")) {
							if (i<=start)
							   lineVec.addElement("");
							else {
							   chunk=p_text.substring(start,i);
							   if (chunk!=null)
								 lineVec.addElement(chunk);
								}
							   start=i+1;
							   width=0;
						}else{
							float charWidth=p_paint.measureText(chunk);
							if (width+charWidth>p_width) {
								if (i<=start)
									lineVec.addElement("");
								else {
									chunk=p_text.substring(start,i);
									if (chunk!=null)
										lineVec.addElement(chunk);
									}
								start=i;
								width=charWidth;
							}else {
								width+=charWidth;
							}

							// The last character flushes whatever remains of the line. A trailing
							// "\n" never reaches this branch, so no empty line is added after it.
							if (i==len-1) {
								chunk=p_text.substring(start);
								if ((chunk!=null) && (!chunk.equals("")))
								lineVec.addElement(chunk);
								break;
							}
							
						}
						
					}else
						break;
							
					i++;
					
				}
			}
			
			int m=lineVec.size();
			lines=new String[m];
			for (int i=0;i<m;i++)
			   lines[i]=(String)lineVec.elementAt(i);
		}catch (Throwable e) {
		   e.printStackTrace();
		}
        return lines;
	}
	 
	public ChatInputPanel(LayoutPanel window, int index) {
		this.owner=window;
		panelId=index;
		bounds=window.getController();
		backButton=new MoveType("返回",
					                2);
		
		this.setTopItem(emptyTop);
		this.setBottomItem(backButton);
		
		release2();
	}
	
	/**
	 * Runs only while needsLayout is set. The header is one line plus 6 pixels, and contentHeight
	 * adds one spare line, so 3 lines of height 20 give 80.
	 */
	private void release2() {
		if (needsLayout) {
			needsLayout=false;
			this.layoutHints();
			headerHeight=lineHeight+6;
			contentHeight=lines.length*lineHeight+lineHeight;
		}
	}

	@Override
	public final void layoutTopBox() {
		if (selectedLine!=-1)
		selectedLine=-1;
		drawToSurface();
	}

	/**
	 * Wraps to the frame width minus leftPadding on each side, and ignores a null text. Setting
	 * needsLayout makes the next draw recompute contentHeight for the new lines.
	 */
	public final void setText(String p_text) {
		if (p_text!=null) {
			lines=ChatInputPanel.wrapText(p_text,
									   bounds.width-(leftPadding*2),
				                       sizePaint);
			scrollOffset4=0;
			selectedLine=-1;
			needsLayout=true;
		}
	}

	public final void onPress(int x, int y) {
		touchReleased=true;
		touchX=x;
		touchY=y;
		flag=false;
		moved=false;
		scrolling=false;
		selectedLine=-1;

		if (y>=bounds.top+headerHeight) {
			// The bottom strip, screenHeight-dividerY tall, holds the buttons. The pressed button
			// is marked disabled, which onDrag and onRelease read as a button being held.
			if (y>=bounds.top+bounds.height-(screenHeight-dividerY)) {
			   int index=hitTest(x,y);
				if (index!=-1) {
					if (index==0) {
						topBox.disabled=true;
						topBox.drawToSurface();
					}else {
						bottomBox.disabled=true;
						bottomBox.drawToSurface();
					}
				}
			}else if (!titleCentered) {
				int lineIndex=((y-bounds.top-headerHeight)-scrollOffset4)/lineHeight;
				if ((lineIndex>=0)&&(lineIndex<lines.length))
					selectedLine=lineIndex;
				if (selectedLine!=-1)
			 		drawToSurface();

				flag=TT365.scroller.beginSession(this);
				
				// Scrolling starts only when the content is taller than the visible area or is
				// already scrolled. The press goes to the scroller as a flags 0 point, and later
				// points carry the milliseconds since pressTime in index.
				if ((contentHeight>bounds.height-headerHeight-
							           (screenHeight-dividerY))||
				   (scrollOffset4!=0)) {
					scrolling=true;
					TT365.scroller.setAxis(2);
					pressTime=System.currentTimeMillis();
					Layout event=new Layout();
					event.flags=0;
					event.left=x;
					event.top=y;
					event.index=0;
					TT365.scroller.addPoint(event);
				}
			}
		}
	}

	public final void onDrag(int x, int y) {
		try {
			if ((!topBox.disabled)&&
				(!bottomBox.disabled)&&
				(scrolling)) {
				int xDiff=0;
				int yDiff=0;
				if (!moved) {
					yDiff=y>touchY?y-touchY:touchY-y;
					xDiff=x>touchX?x-touchX:touchX-x;
					// A drag is ignored until the finger has moved one line height vertically.
					// After that the selection is dropped and each move is passed on as a flags 1
					// point.
					if (yDiff < lineHeight) return;
					
					moved=true;
					if (selectedLine!=-1) {
						selectedLine=-1;
						drawToSurface();
					}
				}
				touchX=x;
				touchY=y;
				Layout event=new Layout();
				event.flags=1;
				event.left=x;
				event.top=y;
				event.index=(int)(System.currentTimeMillis()-pressTime);
				TT365.scroller.addPoint(event);
				flag=false;
			}
		}catch(Throwable e) {}
	}

	public final void onRelease(int x, int y) {
		touchReleased=false;
		boolean pass=true;
		if ((!topBox.disabled)&&
			(!bottomBox.disabled)) {
			if ((scrolling)&&
			    (moved)) {
				scrolling=false;
				moved=false;
				Layout event=new Layout();
				event.flags=2;
				event.left=x;
				event.top=y;
				event.index=(int)(System.currentTimeMillis()-pressTime);
				TT365.scroller.addPoint(event);
			}else {
				scrolling=false;
				moved=false;
				if (selectedLine!=-1) {
					selectedLine=-1;
					drawToSurface();
				}
			}
		}else {
			// A held button is restored here. pass is true only for the bottom button, so the test
			// below holds only when the bottom button was pressed and the release lands on it
			// (hitTest returns 1); that case calls owner.release().
			if (topBox.disabled) {
				topBox.disabled=false;
				topBox.drawToSurface();
				pass=false;
			}else {
				bottomBox.disabled=false;
				bottomBox.drawToSurface();
				pass=true;
			}
			int index=hitTest(x,y);
			if ((index==(pass?1:0))&&
			    (index==1))
			   owner.release();
		}
	}

	@Override
	public final void onItemAction(Layout p_event, int p_index) {
		if (((contentHeight>bounds.height-headerHeight-
								(screenHeight-dividerY))||
		    (scrollOffset4!=0))&&
			 (p_event.height!=0)) {
			int delta=p_event.height;
			int offset=delta+scrollOffset4;
			if (offset>0) {
				offset=0;
			}else if (bounds.height-headerHeight-(screenHeight-dividerY)-offset > contentHeight)
			offset=bounds.height-headerHeight-(screenHeight-dividerY)-contentHeight;

			if (scrollOffset4!=offset) {
				scrollOffset4=offset;
				drawToSurface();
			}
		}
	}

	@Override
	public final void draw(Canvas g) {
		try {
			int y=0;
			if (needsLayout)
			release2();
			 
			g.clipRect(0,0,screenWidth,screenHeight,Region.Op.REPLACE);
			sizePaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
			g.drawRect(bounds.left,
				       bounds.top,
					   (bounds.left+bounds.width),
					   (bounds.top+bounds.height),
					   sizePaint);
			int lineX=bounds.top;
			int lineHeightValue=headerHeight;
			// Short content under the default title is centred vertically when it fits in half the
			// visible height, and titleCentered then turns off line selection.
			if ((title.equals("提示"))&&
			    (contentHeight<=(bounds.height-(screenHeight-dividerY)-
				                   headerHeight)/2)) {
				lineX=bounds.top+(bounds.height-(screenHeight-dividerY)+
								    headerHeight-contentHeight)/2;
				titleCentered=true;
			}else {
				lineX=bounds.top+headerHeight+scrollOffset4;
				titleCentered=false;
			 }

			g.clipRect(bounds.left,
				       (bounds.top+headerHeight),
					   (bounds.left+bounds.width),
					   (bounds.top+bounds.height-(screenHeight-dividerY)),
					   Region.Op.INTERSECT);

			for (;y<lines.length;y++) {
				if ((lines.length==1)&&(titleCentered)) {
					sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
					int x=bounds.left+((int)(bounds.width-sizePaint.measureText(lines[y])))/2;
					g.drawText(lines[y],x,lineX+ascent,sizePaint);
				}else if ((lineX>=bounds.top+headerHeight-lineHeight)&&
				          (lineX<(bounds.top+bounds.height-(screenHeight-dividerY)))) {
					if ((y==selectedLine)&&(!titleCentered)) {
						// mode picks how the selected line looks: 0 gives a blue bar with white
						// text, 2 gives red text and any other value gives black text. mode 1 also
						// adds a red outline across the screen width below.
						if (mode==0) {
							sizePaint.setARGB(0xFF, 0x0, 0x0, 0xFF);
							g.drawRect(bounds.left,
								       (float)lineX,
									   (bounds.left+bounds.width),
									   (lineHeight+lineX),
					  				   sizePaint);
				   			sizePaint.setARGB(0xFF,0xFF, 0xFF, 0xFF);
						}else if (mode == 2)
						    sizePaint.setARGB(0xFF, 0xFF, 0x0, 0x0);
						else 
							sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
					}else{
						sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
					}
					g.drawText(lines[y],
					           (bounds.left+leftPadding),
							   (lineX+ascent),
							   sizePaint);
					if ((mode==1)&&(y==selectedLine)) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(0xFF, 0xFF, 0x0, 0x0);
					g.drawRect(0f,
						       (float)(lineX-1),
							   (float)screenWidth,
							   (float)(lineX-1+lineHeight+1),
							   sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);
					}
				}
				if (lineX>=(bounds.top+bounds.height-(screenHeight-dividerY)))
					break;
				lineX+=lineHeight;
			}
 			 // The scroll bar appears only during a touch scroll. Its length is
 			 // visible*visible/content and its offset is -scrollOffset4*visible/content, so 200,
 			 // 400 and -100 give a bar 100 long starting 50 below the header.
 			 if ((scrolling)&&(contentHeight>0)) {
				int contentScrollOffset=-scrollOffset4;
				int scrollBarAreaHeight=bounds.height-headerHeight-
				                           (screenHeight-dividerY);
				int lineY0=scrollBarAreaHeight*scrollBarAreaHeight/
							 contentHeight;
				int lineY1=contentScrollOffset*scrollBarAreaHeight/
							 contentHeight;
				int scrollBarX=TT365.getColumnCount();
				ArgbColor scrollTrackColor=new ArgbColor(ArgbColor.PALETTE_21,
						                                 true);
				sizePaint.setColor(scrollTrackColor.getArgb());
				g.drawRect(bounds.left+bounds.width-1-scrollBarX,
					       (bounds.top+headerHeight)+lineY1,
						   bounds.left+bounds.width-1,
						   (bounds.top+headerHeight)+lineY1+lineY0,
						   sizePaint);
			}

			// The clip is reset to the frame and the header is painted last, so scrolled lines
			// never cover it; the title is centred within the header's height.
			g.clipRect(bounds.left,
			           bounds.top,
					   bounds.left+bounds.width,
					   bounds.top+bounds.height,
					   Region.Op.REPLACE);
			sizePaint.setARGB(0xFF, 0, 134, 132);
			g.drawRect(bounds.left,
					   bounds.top,
					   (bounds.left+bounds.width),
					   (bounds.top+headerHeight),
					   sizePaint);
			sizePaint.setARGB(0xFF, 0, 0, 0);
			g.drawText(title,
			           bounds.left,
					   (bounds.top+(headerHeight-lineHeight)/2+ascent),
					   sizePaint);		
		}catch (Throwable e) {}

		super.draw(g);
	}

	@Override
	public final void drawToSurface() {
		try {
			if (TT365.surfaceView!=null) {
				if ((TT365.surfaceView.frameCounter>=TT365.surfaceView.maxFrames)||
					(TT365.surfaceView.frameCounter>=TT365.surfaceView.minFrames)) {
					if (TT365.surfaceView.stage<3)
						TT365.surfaceView.isReady2();
					else {
					Canvas surfaceCanvas=null;
					boolean success=false;
					try {
					      Rect dirty=new Rect(bounds.left,bounds.top,
								               bounds.left+bounds.width,
											   bounds.top+bounds.height);
						  surfaceCanvas=TT365.surfaceView.holder.lockCanvas(dirty);
						  if (surfaceCanvas!=null) {
							  success=true;
							  draw(surfaceCanvas);
						  }
					   }catch (Throwable e) {}
						 if (success) {
						   try {
							     TT365.surfaceView.holder.unlockCanvasAndPost(surfaceCanvas);
						    }catch (Throwable e) {}
						}
					}
				}
			}
		}catch(Throwable e) {}
	}

}

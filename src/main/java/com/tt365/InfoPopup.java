/*
 * Draws a small bevelled popup of text rows and tracks which row a touch selects. Rows 1 to 4 show
 * a fixed label and a value from values, clipped to the popup and optionally shifted by
 * labelShift. Row 0 and rows from 5 up show the strings added through addItem. measure derives the
 * size from the paint and the item count. handleTouch picks the row and, once the surface is
 * ready, repaints the popup straight onto it through draw.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.ArrayList;

public final class InfoPopup{
	public AppBase parent = null;
	public int x = 0;
	public int y = 0;
	public int originX = 0;
	public int rowHeight = 24;
	public int width = 200;
	public int height = 126;
	public String[] labels = null;
	public String[] values = null;
	public ArrayList items = new ArrayList();
	public int selectedRow = -1;
	public boolean scrolled = false;
	/**
	 * Pixels the selected value's text moves left while scrolled is true.
	 */
	public int labelShift = 0;
	public int spare = 0;
	/**
	 * Row drawn 3 px offset as pressed; handleTouch sets it only for row 0 and rows 5 and up.
	 */
	public int pressedRow = -1;
	/**
	 * Cleared by measure. Because the constructor measures with no items, height stays 5 until
	 * this is set true again after addItem.
	 */
	public boolean needsMeasure = true;
	public int pointerX, pointerY;
	
	public InfoPopup(AppBase parent1, int index){
		parent = parent1;
		originX = 0;
		labels = new String[5];
		labels[0] = "";
		labels[1] = "姓名：";
		labels[2] = "机型：";
		labels[3] = "等级分：";
		labels[4] = "胜/负：";
		values = new String[5];
		for(int valueIndex=0; valueIndex<values.length; valueIndex++){
			values[valueIndex] = "";
		}
		measure();
	}
	
	public final void measure(){
		if(needsMeasure){
			needsMeasure = false;
			// Width fits sixteen wide glyphs, capped 4 px short of the screen width.
			width = (int)BaseView.getPaintBelow1().measureText("一二三四五六七八九十一二三四五六");
			if(width>BaseView.screenWidth-4){
				width = BaseView.screenWidth-4;
			}
			rowHeight = BaseView.lineHeightBelow1 + BaseView.lineHeight/2;
			// E.g. three items at rowHeight 30 give 95: the rows plus a 2 px top and 3 px bottom
			// margin.
			height = items.size()*rowHeight + 5;
		}
	}
	
	public final void draw(Canvas canvas){
		if(needsMeasure){
			measure();
		}
		canvas.clipRect(0f, 0, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
		Paint paint = BaseView.getPaintBelow1();
		paint.setARGB(255, 212, 208, 200);
		canvas.drawRect(x, y, x+width, y+height, paint);
		int x0 = x + 3;
		int y0 = y + 2;
		if(x0<=0) x0 = 1;
		paint.setARGB(255, 0, 0, 0);
		for(int index=0; index<items.size(); index++){
			int x2 = x0;
			int y2 = y0;
			// Rows 0 and 5+ get the 3 px press offset, and only on screens taller than 150 px.
			if(BaseView.screenHeight>150 && (index==0 || index >= 5) && pressedRow == index){
				y2+=3;
				x2+=3;
			}
			// Selection look depends on BaseView.mode: 0 fills the row blue with white text, 2
			// uses red text, and 1 keeps black text and adds a red outline after the text.
			if(index==selectedRow){
				if(BaseView.mode==0){
					paint.setARGB(255, 0, 0, 255);
					canvas.drawRect(x2, y2, x0+width-7, y2+rowHeight, paint);
				}
				if(BaseView.mode==0){
					paint.setARGB(255, 255, 255, 255);
				}
				else if(BaseView.mode==2){
					paint.setARGB(255, 255, 0, 0);
				}
				else{
					paint.setARGB(255, 0, 0, 0);
				}
			}
			else{
				paint.setARGB(255, 0, 0, 0);
			}
			if(index<=0 || index>=5) {
				canvas.drawText((String) items.get(index), (int) paint.measureText("三个宽") + x2, (rowHeight - BaseView.lineHeightBelow1) / 2 + y2 + BaseView.ascentBelow1, paint);
			} else {
				canvas.drawText(labels[index], x2, (rowHeight - BaseView.lineHeightBelow1) / 2 + y2 + BaseView.ascentBelow1, paint);
				int textX = (int) paint.measureText(labels[index]) + x2;
				// The right clip edge is textX + width - (textX - x) = x + width, the popup's
				// right edge, so long values are cut there; the full-screen clip is restored right
				// after.
				canvas.clipRect(textX, y, (textX + width) - (textX - x), y + height, Region.Op.INTERSECT);
				if (index == selectedRow && scrolled) {
					canvas.drawText(values[index], textX - labelShift, (rowHeight - BaseView.lineHeightBelow1) / 2 + y2 + BaseView.ascentBelow1, paint);
				} else {
					canvas.drawText(values[index], textX, (rowHeight - BaseView.lineHeightBelow1) / 2 + y2 + BaseView.ascentBelow1, paint);
				}
				canvas.clipRect(0f, 0, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
			}
			if((index == selectedRow) && (BaseView.mode == 1)) {
				paint.setARGB(255, 255, 0, 0);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x2, y2, x0 + width - 6, y2 + rowHeight, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			y0 += rowHeight;
		}
		paint.setARGB(255, 242, 239, 233);
		canvas.drawLine(x, y, x+width-1, y, paint);
		canvas.drawLine(x, y, x, y+height-1, paint);
		paint.setARGB(255, 191, 189, 184);
		canvas.drawLine(x+width-1, y+height-1, x, y+height-1, paint);
		canvas.drawLine(x+width-1, y+height-1, x+width-1, y, paint);
		// When the pointer lies left or right of the popup, a red wedge is drawn from it to the
		// nearer side edge, and that edge's gap is repainted in the background colour.
		if(pointerX<x || pointerX> x+width){
			int x2 = x;
			if(x<pointerX){
				x2 =x+width;
			}
			Paint paint1 = BaseView.getPaintBelow1();
			paint1.setARGB(255, 255, 0, 0);
			canvas.drawLine(pointerX, pointerY, x2, pointerY, paint1);
			canvas.drawLine(pointerX, pointerY, x2, pointerY+6, paint1);
			paint1.setARGB(255, 212, 208, 200);
			canvas.drawLine(x2, pointerY+1, x2, pointerY+5, paint1);
		}
	}
	
	public final void addItem(String item){
		items.add(item);
	}
	
	public final boolean contains(int x1, int y1){
		return x1>=x && x1<x+width && y1>=y && y1<y+height;
	}

	public final boolean handleTouch(int x1, int y1){
		boolean needsDraw = false;
		// E.g. y=100, rowHeight 30 and a touch at y1=165 give (165-102)/30 = 2.
		selectedRow = (y1 - y - 2)/rowHeight;
		// Label rows 1 to 4 always select. Other rows select only when the touch is at least 25 px
		// from the left edge and 15 px from the right edge.
		if((selectedRow!=0 && selectedRow<5) || (Math.abs(x1 - x)>=25 && Math.abs(x1 - x - width)>=15)){
			if(selectedRow==0 || selectedRow>=5){
				pressedRow = selectedRow;
			}
			try{
				// Repaint directly only when the surface exists, has passed its frame threshold
				// and is not running; before stage 3 isReady2 is called instead of drawing.
				if(!(TT365.surfaceView==null 
						|| ((TT365.surfaceView.frameCounter<TT365.surfaceView.minFrames) 
								&& TT365.surfaceView.frameCounter<TT365.surfaceView.maxFrames) 
								|| TT365.surfaceView.running)){
					if(TT365.surfaceView.stage<3){
						TT365.surfaceView.isReady2();
					}
					else{
						Canvas canvas = null;
						boolean drawn = false;
						try{
							canvas = TT365.surfaceView.holder.lockCanvas(new Rect(x, y, x+width, y+height));
							if(canvas!=null){
								drawn = true;
								draw(canvas);
								needsDraw = true;
							}
						}catch(Throwable error){}
						// unlockCanvasAndPost is called only after lockCanvas returned a canvas.
						if(drawn){
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						}
					}
				}
				// A selecting touch reports that a redraw is needed whether or not the direct
				// repaint happened.
				needsDraw = true;
			}catch(Throwable error){
				needsDraw = true;
			}
		}
		else{
			selectedRow = -1;
		}
		return needsDraw;
	}
}

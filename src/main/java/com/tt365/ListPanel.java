/*
 * Draws a scrolling list of the names in TT365.itemNames inside the box given by bounds, and moves
 * that list when it receives a drag delta. drawList paints the background, the visible rows (the
 * selected row highlighted, a delete icon on each row with a pressed icon on markedIndex), a
 * scrollbar thumb when the rows overflow, and an outline. It also stores contentHeight, which
 * onItemAction reads. Until a first draw sets it, any drag is ignored. onItemAction clamps the new
 * scrollOffset and calls redraw, which locks just the box's rectangle of the shared surface, draws
 * into it and posts it.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.util.ArgbColor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class ListPanel implements ListActionListener
{
    public int kind = 0;
    public LoginScreen owner = null;
	public Frame bounds = new Frame();
	public int itemHeight = 24;
	/**
	 * Zero or negative: rows are shifted up by its magnitude, and onItemAction keeps it between
	 * (bounds.height-4)-contentHeight and 0.
	 */
	public int scrollOffset = 0;
	/**
	 * -1 means no row is highlighted; likewise markedIndex -1 means no row shows the pressed
	 * delete icon.
	 */
	public int selectedIndex = -1;
	public int markedIndex;
	public int lastX;
	public boolean dragging;
	public boolean needsRedraw;
	public int iconX = 0, iconY = 0;
	public int dragStartY;
	public int dragStartScroll;
	public boolean hasFocus = false;
	public boolean visible = false;
	public boolean enabled = false;
	public long lastTime = 0;
	public int contentHeight = 0;
	
	
	
	public ListPanel(LoginScreen owner, int kind)
	{
		super();
		markedIndex = -1;
        lastX = -1;
        dragging = false;
        needsRedraw = false;
        dragStartScroll = 0;
        this.enabled = false;
        this.owner = owner;
        this.kind = kind;
        // Each row is two text lines tall, replacing the default of 24.
        this.itemHeight = ChatLayout.lineHeight * 2;
	}
	
	@Override
	public final void layoutTopBox()
	{
		// Drawing is not done here; the method only clears the needsRedraw flag.
		needsRedraw = false;		
	}
	
	public final void drawList(Canvas canvas)
	{
		try
		{
			// A REPLACE with the whole screen widens the clip left by earlier drawing, so the
			// INTERSECT below confines rows to this box and no more.
			canvas.clipRect(0,0,ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			Paint paint = ChatLayout.getSizePaint();
			Paint rectPaint = ChatLayout.getPaintBelow1();
			        	
			rectPaint.setARGB(255, 255, 255, 208);
			canvas.drawRect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height, rectPaint);
			canvas.clipRect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height, Region.Op.INTERSECT);
			
			// The 2-pixel top margin here and a matching one at the bottom are the 4 added to
			// contentHeight.
			int y = bounds.top+this.scrollOffset+2;
			int lineHeight = ChatLayout.lineHeight;

			contentHeight = TT365.itemNames.length*itemHeight + 4;
	        for (int i=0; i<TT365.itemNames.length && y<bounds.top+bounds.height; i++, y+=itemHeight)
	        {
	        	// Rows that lie entirely above the box are skipped, and the loop condition stops
	        	// at the first row starting below it.
	        	if (y>bounds.top-itemHeight)
	        	{
		            if (i == selectedIndex)
		            {
		            	paint.setARGB(255, 0, 0, 255);
		            	canvas.drawRect(bounds.left+1, y, bounds.left+bounds.width - 1, y+itemHeight, paint);
		            	paint.setARGB(255,255,255,255);
		            } 
		            else
		            	paint.setARGB(255,0,0,0);
		            // Centres the text vertically, e.g. itemHeight 40 and lineHeight 20 put the
		            // baseline at y + 10 + ascent.
		            canvas.drawText(TT365.itemNames[i], bounds.left+2, y+(itemHeight - ChatLayout.lineHeight)/2 + ChatLayout.ascent, paint);
		            
		            iconX = bounds.left+bounds.width-8-lineHeight;
		            // iconY is an offset within the row, so y is added to it when the icon bounds
		            // are set.
		            iconY = (itemHeight-lineHeight)/2;
		            
		            if (i == markedIndex)
		            {
		            	owner.deleteIconPressed.drawable.setBounds(iconX, iconY + y, iconX + lineHeight, iconY + y + lineHeight);
		            	owner.deleteIconPressed.drawable.draw(canvas);
		            }
		            else
		            {
	            		owner.deleteIcon.drawable.setBounds(iconX, iconY + y, iconX + lineHeight, iconY + y + lineHeight);
		            	owner.deleteIcon.drawable.draw(canvas);
		            }
	        	}
	        }

	        if (bounds.height < contentHeight)
	        {
		        int totalContentHeight = (TT365.itemNames.length) * itemHeight;
		        if (totalContentHeight > 0)
		        {
			        int topIndex = -scrollOffset;
			        // The thumb is the visible fraction of the track. With bounds.height 204 and
			        // 20 rows of 40 (total 800), the track is 200, the thumb 200*200/800 = 50, and
			        // scrollOffset -400 puts it at 400*200/800 = 100.
			        int thumbLength = (bounds.height-4) * (bounds.height-4) / totalContentHeight;
			        int thumbIndex = topIndex * (bounds.height-4) / totalContentHeight;
			        int sbWidth = TT365.getColumnCount();
				
					int color = new ArgbColor(ArgbColor.PALETTE_21,true).getArgb();
					rectPaint.setColor(color);
			        canvas.drawRect(bounds.left+bounds.width-2-sbWidth, bounds.top+1+thumbIndex, 
			        		bounds.left+bounds.width-2, bounds.top+1+thumbIndex+thumbLength, rectPaint);
		        }
	        }

			// Restores the full-screen clip before drawing the outline, so the stroke along the
			// box edges is not cut by the earlier INTERSECT.
			canvas.clipRect(0,0,ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			rectPaint.setARGB(255, 32, 32, 32);
			rectPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height, rectPaint);
			// Returns the paint to fill style after the outline so that later fills drawn with it
			// are not outlines.
			rectPaint.setStyle(Paint.Style.FILL);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// After a failure the clip is still widened again, so the clip is not left confined to
			// this box.
			canvas.clipRect(0,0,ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		}
	}

	@Override
	public final void onItemAction(Layout item, int action)
	{
        // No scrolling when everything fits or there is no movement
        if (bounds.height >= contentHeight || item.height == 0)
        	return;
        
		// Holds the candidate offset, not a y coordinate. With bounds.height 204 and contentHeight
		// 804, the lowest allowed value is 200-804 = -604, so -700 is raised to -604 and +30
		// becomes 0.
		int lastY = this.scrollOffset;
		
        // Limit bounds
        lastY += item.height;
        if (lastY > 0)  // bound top
        	lastY = 0;
        else if ((bounds.height-4) - lastY > contentHeight) // bound bottom
        	lastY = (bounds.height-4) - contentHeight;
        
		// Redraws only when the clamp actually changed the offset.
		if (scrollOffset != lastY)
		{
			scrollOffset = lastY;
			redraw();
		}
	}

	public final void redraw()
	{
    	Canvas canvas = null;
    	boolean okay = false;
    	try
    	{
			// Draws nothing until the surface exists and its frame counter has reached minFrames
			// or maxFrames, whichever comes first.
			if (TT365.surfaceView == null ||
				(TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames
					 && TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames))
				return;
			
			// Before stage 3, isReady2 is called and the list is not drawn.
			if (TT365.surfaceView.stage < 3)
			{
				TT365.surfaceView.isReady2();
				return;
			}

			
    		// Locks only the list's rectangle, so the rest of the surface keeps its pixels.
    		canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left,bounds.top,
    				bounds.left+bounds.width,bounds.top+bounds.height));
    		if (canvas!=null)
    		{
    			okay = true;
    			drawList(canvas);
    		}
    	}
    	catch (Throwable t)
    	{
    	}
    	finally
    	{
    		// okay is set only after a non-null lock. A canvas is posted only if it was really
    		// obtained, and it is posted even when drawList threw.
    		if (okay)
	    		try
	    		{
		    		TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
	    		}
    			catch (Throwable t)
    			{
    			}
    	}              		
	}
		
}

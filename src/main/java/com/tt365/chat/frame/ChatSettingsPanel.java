/*
 * Shows a settings panel inside a chat frame where the user picks one of two display modes and
 * turns saving of chat history on or off. draw lays out the OK button, draws the radio rows and
 * the checkbox, and stores their hit rectangles in regions, which handlePress and onTouchUp then
 * test. A press only marks the button or a mode row, while the checkbox flips at once. Releasing
 * on the OK button commits the mode to ChatFrame.voiceState and a one-byte file, copies the
 * history flag into the session, detaches the panel from its host and recycles the icons.
 * onItemAction scrolls the content within clamped limits.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Implements ListActionListener so that scroll actions arrive through onItemAction.
 */
public final class ChatSettingsPanel extends ChatLayout implements ListActionListener 
{
	public int showTypeIndex = 0;		
	public byte showType = 0;			//显示方式 0=正常模式;1=短信模式
	/**
	 * Toggled between 0 and 1 by regions[2]; draw shows the tick only for exactly 1, and
	 * handlePress turns any positive value into 0.
	 */
	public byte saveHistory = 1;		//保存聊天历史记录
	
	private ChatFrame host = null;
	private CellView[] buttons = new CellView[1];		//下方按钮
	public BitmapHolder selectedIcon = null;
	public BitmapHolder radioIcon = null;
	public BitmapHolder radioCheckedIcon = null;
	/**
	 * Indexes 0 and 1 are the two display-mode rows and index 2 is the history checkbox; draw
	 * rewrites their coordinates on every pass.
	 */
	public HitBox[] regions = new HitBox[3];			//图标的有效点击区域
	
	public Frame bounds = new Frame();		//矩形边界
	public int listTop = 0;				//滚动区域顶部偏移
	public int buttonHeight = 0;			//按钮行高度
	public int contentHeight = 0;			//绘制的文本高度
	/**
	 * onItemAction keeps this between dividerY - listTop - contentHeight and 0.
	 */
	public int scrollOffset12 = 0;			//滚动偏移量 <= 0
	
	/**
	 * -1 means no mode row is held down.
	 */
	public int pressedIndex = -1;			//被按下的显示方式选项 0; 1
	public int touchX = 0;
	public int touchY = 0;
	public int activeIndex = -1;
	public boolean touchActive = false;
	public boolean needsLayout = true;
	public boolean scrolling = false;		//是否滚动过
	public boolean clicked = false;		//点击事件
	public boolean pending = false;
	public long timestamp = 0;

    /**
     * Starts from the live settings: the global display mode and the session's history quota.
     */
    public ChatSettingsPanel(ChatFrame host, int typeIndex)
    {
    	super();
    	this.host = host;
    	this.showTypeIndex = 0;
    	showType = ChatFrame.voiceState;
    	saveHistory = this.host.session.history.quota;

    	for (int idx = 0; idx < this.regions.length; idx++)
    	{
    		this.regions[idx] = new HitBox();
    	}
    	this.buttons[0] = new CellView("确定", 0);
    	this.needsLayout = true;
    }

    public static void release()
    {
    	
    }

	/**
	 * 界面顶部呈现区域
	 */
	@Override
	public final void layoutTopBox()
	{
		TT365.mainView.isReady2();
	}

    /**
     * 触摸按下事件
     */
    public final void handlePress(int x, int y)
    {
    	touchActive = true;
    	touchX = x;
    	touchY = y;
		clicked = false;
		scrolling = false;

		// The button's disabled flag serves as its pressed state; onTouchUp reads it to know the
		// press began on the button, and the return keeps the press from also reaching the
		// regions.
		if (this.buttons[0].containsPoint(x, y))
		{
			buttons[0].disabled = true;
			buttons[0].drawToSurface();
			return;
		}
		
		int hit = -1;
		// The first region that contains the point wins.
		for (int idx = 0; idx < this.regions.length; idx++)
		{
			if (this.regions[idx].contains(x, y) == true)
			{
				hit = idx;
				break;
			}
		}
		if (hit != -1)
		{
			// The checkbox flips on press, but a mode row is only marked here; onTouchUp chooses
			// it if the finger lifts inside the same row.
			if (hit == 2)
			{
				if (this.saveHistory > 0)
				{
					this.saveHistory = 0;	 
				}
				else
				{
					this.saveHistory = 1;
				}
			}
			else
			{
				this.pressedIndex = hit;
			}
			this.drawToSurface();
		}
    }

    /**
     * 设置会话矩形框矩形边界
     */
    public final void setBounds(int left, int top, int width, int height)
    {
        // Layout is marked dirty only when a value really changes, so draw recomputes the button
        // position only then.
        if (bounds.left != left ||
    		bounds.top != top ||
            bounds.width != width || 
            bounds.height != height)
        { 
            bounds.left = left;
            bounds.top = top;
            bounds.width = width;
            bounds.height = height;
            needsLayout = true;
        }
    }

    /**
     * 绘制主窗体
     */
	@Override
	public final void draw(Canvas canvas)
    {
		try 
		{
	        if (this.needsLayout == true)
	        {
	        	// The flag is cleared before each pass, so a pass that sets it again runs the
	        	// layout once more.
	        	while (this.needsLayout == true)
	        	{
	                this.needsLayout = false;
	                this.layoutHints();
	                this.listTop = ChatLayout.lineHeightBelow2 + ChatLayout.lineHeightBelow2 / 2;
	                this.contentHeight = ChatLayout.lineHeight * 5 + ChatLayout.lineHeight / 2;
		            int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
		            // This local shadows the field: it is the button's own height, while the field
		            // is the taller bottom strip. With lineHeight 20 the button is 50x30 and the
		            // strip is 40, so the button sits 5 pixels below the strip's top and is
		            // centred horizontally in bounds.
		            int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;

		            this.buttonHeight = ChatLayout.lineHeight * 2;
			        int xOffset = (bounds.width - buttonWidth) / 2;
					int yOffset = bounds.top + bounds.height - this.buttonHeight + (this.buttonHeight - buttonHeight) / 2;
			        xOffset += bounds.left;
					this.buttons[0].setBounds(xOffset, yOffset, buttonWidth, buttonHeight);
	        	}
	        }
	
	        // REPLACE resets the clip to the whole screen so the border drawn one pixel outside
	        // bounds is not cut off.
	        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
	
			// Icons load on the first draw, and again after onTouchUp has recycled and cleared
			// them.
			if (this.selectedIcon == null)
			{
				this.selectedIcon = new BitmapHolder();
				BitmapHolder.loadFromAssets(this.selectedIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
	
				this.radioIcon = new BitmapHolder();
				BitmapHolder.loadFromAssets(this.radioIcon, TT365.mainView.getResources().getAssets(), "images/radio.png", 1);
	
				this.radioCheckedIcon = new BitmapHolder();
				BitmapHolder.loadFromAssets(this.radioCheckedIcon, TT365.mainView.getResources().getAssets(), "images/radiochk.png", 1);
			}
	
			RectF frameRect = new RectF(bounds.left - 1, bounds.top - 1, bounds.left + bounds.width + 1, bounds.top + bounds.height + 1);
	        sizePaint.setARGB(255, 192, 192,192);
	    	canvas.drawRoundRect(frameRect, 3, 3, sizePaint);
	
	        int startX = bounds.left + ChatLayout.lineHeight;
	    	int startY = bounds.top + ChatLayout.lineHeight / 2 + this.scrollOffset12;
	    	// Panel content is clipped to bounds, so rows moved by scrollOffset12 cannot spill
	    	// out.
	    	canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
	
	        paintBelow1.setARGB(255, 0, 0, 0);
	        canvas.drawText("显示方式：", startX, startY + ChatLayout.ascentBelow1, paintBelow1);
	
	        startY += ChatLayout.lineHeightBelow1 + ChatLayout.lineHeight / 2;
	        // Option rows are indented by the width of one character under the heading.
	        startX += (int)paintBelow1.measureText("显");
	
	        String[] iconNames = new String[] { "正常方式显示", "短信方式显示" };
	    	int iconSize = ChatSettingsPanel.lineHeight;
	    	if (iconSize < 25)
	    	{
	    		iconSize = 25;
	    	}
	        for (int idx = 0; idx < iconNames.length; idx++)
	        {
	        	// Centres the icon, at least 25 pixels square, on the row height.
	        	int iconOffsetY = startY + (lineHeight - iconSize) / 2;
	        	BitmapHolder bmpHolder = this.radioIcon;
	        	if (this.showType == idx)
	        	{
	        		bmpHolder = this.radioCheckedIcon;
	        	}
	        	// 如果被点中则焦点框往里缩进2个象素
	        	int drawOffset = 0;
	        	if (this.pressedIndex == idx)
	        	{
	        		drawOffset = 2;
	        	}
	        	// Drawing the bitmap inside a rectangle shrunk by drawOffset gives the pressed
	        	// look.
	        	bmpHolder.drawable.setBounds(
	        		startX + drawOffset, iconOffsetY + drawOffset, 
	        		startX + iconSize - drawOffset, iconOffsetY + iconSize - drawOffset);
	        	bmpHolder.drawable.draw(canvas);
	        	sizePaint.setARGB(255, 0, 0, 255);
	        	canvas.drawText(iconNames[idx], startX + iconSize + 4, startY + ChatLayout.ascent, sizePaint);
	
	        	this.regions[idx].left = startX;
	        	// The hit box starts a quarter line above the row and is 1.5 lines tall. For
	        	// example, with lineHeight 20, an icon of 25 and text 96 pixels wide, it spans
	        	// 125x30 from startY - 5.
	        	this.regions[idx].top = startY - ChatLayout.lineHeight / 4;
	        	// 宽度为图标的宽度+文本的宽度
	        	this.regions[idx].width = iconSize + 4 + (int)sizePaint.measureText(iconNames[idx]);
	        	this.regions[idx].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
	
	        	startY += ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
	        }
	
			startY += ChatLayout.lineHeight / 3;
	
			startX = bounds.left + ChatLayout.lineHeight;
			sizePaint.setARGB(255, 255, 255, 255);
			// The checkbox is one small line tall but at least 14 pixels.
			iconSize = ChatLayout.lineHeightBelow1;
			if (iconSize < 14)
			{
				iconSize = 14;
			}
			int iconOffsetY = startY + (lineHeight - iconSize) / 2;
	
			// The same rectangle is filled white and then outlined in blue; the style goes back to
			// FILL because sizePaint is shared and the label text after it needs fill.
			canvas.drawRect(startX - 1, iconOffsetY - 1, startX + iconSize + 2, iconOffsetY + iconSize + 2, sizePaint);
			sizePaint.setARGB(255, 0, 0, 255);
			sizePaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(startX - 1, iconOffsetY - 1, startX + iconSize + 2, iconOffsetY + iconSize + 2, sizePaint);
			sizePaint.setStyle(Paint.Style.FILL);
			if (this.saveHistory == 1)
			{
				this.selectedIcon.drawable.setBounds(startX + 1, iconOffsetY + 1, startX + iconSize, iconOffsetY + iconSize);
				this.selectedIcon.drawable.draw(canvas);
			}
			canvas.drawText("保存聊天历史记录", startX + iconSize + 4, startY + ChatLayout.ascent, sizePaint);
	
			this.regions[2].left = startX;
			this.regions[2].top = startY - ChatLayout.lineHeight / 4;
			// 宽度为图标的宽度 + 文本的宽度
			this.regions[2].width = iconSize + 4 + (int)sizePaint.measureText("保存聊天历史记录");
			this.regions[2].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
	
			iconSize = ChatLayout.lineHeight;
	        
	        // The scrollbar is drawn only when the content overflows dividerY or is already
	        // scrolled, and only while the scrolling flag is set.
	        if (this.listTop + this.contentHeight > ChatLayout.dividerY ||
	        	this.scrollOffset12 != 0)
	        {
				if (this.contentHeight > 0)
				{
					if (this.scrolling == true)
					{
						// 垂直滚动条
						int scrollOffset = -this.scrollOffset12;
						int scrollableAreaHeight = ChatLayout.dividerY - this.listTop;
						// Thumb size and position are the visible share of the content. For area
						// 100 and content 125 the thumb is 80; at offset -25 it starts 20 down and
						// so ends at the bottom of the area.
						int scrollThumbHeight = scrollableAreaHeight * scrollableAreaHeight / this.contentHeight;
						int scrollThumbOffset = scrollOffset * scrollableAreaHeight / this.contentHeight;
						int scrollThumbWidth = TT365.getColumnCount();
						sizePaint.setARGB(255, 0, 132, 132);
						canvas.drawRect(
							bounds.left + bounds.width - 3 - scrollThumbWidth, 
							bounds.top + this.listTop + scrollThumbOffset, 
							bounds.left + bounds.width - 3, 
							bounds.top + this.listTop + scrollThumbOffset + scrollThumbHeight, 
							sizePaint);
					}
				}
	        }
	
	        // The full-screen clip is restored so the button in the bottom strip and the base
	        // class drawing are not limited to the content clip.
	        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
	
			// 画按钮
			this.buttons[0].draw(canvas);
			
			super.draw(canvas);
        }
        catch (Throwable e)
        {
        	// Any failure only prints a stack trace, so a bad frame cannot break the caller's
        	// drawing loop.
        	e.printStackTrace();
        }
	}

	/**
	 * 项目操作 -- 滚动视图
	 */
	@Override
	public final void onItemAction(Layout view, int actionId)
	{
		if (this.listTop + this.contentHeight > ChatLayout.dividerY || 
			this.scrollOffset12 != 0)
		{
			// The view's height is used as the scroll step; a positive step moves the content
			// down.
			int offset = view.height;
			if (offset != 0)
			{
				int newOffset = offset + this.scrollOffset12;
				// Clamps the offset between 0 and the point where the content bottom meets
				// dividerY. For example, with dividerY 200, listTop 30 and content 190 the floor
				// is -20, so -10 plus a step of -30 stops at -20.
				if (newOffset > 0)
				{
					newOffset = 0;
				}
				else if (ChatLayout.dividerY - this.listTop - newOffset > this.contentHeight)
				{
					newOffset = ChatLayout.dividerY - this.listTop - this.contentHeight;
				}
				// Redraws only when the offset actually moves.
				if (this.scrollOffset12 != newOffset)
				{
					this.scrollOffset12 = newOffset;
					this.drawToSurface();
				}
			}
		}
	}

    /**
     * 触摸抬起事件
     */
    public final void onTouchUp(int x, int y)
    {
    	this.touchActive = false;
    	// This release ends a press that began on the OK button; the button is redrawn unpressed
    	// whether or not the finger is still on it.
    	if (this.buttons[0].disabled == true)
    	{
    		buttons[0].disabled = false;
    		buttons[0].drawToSurface();
			if (this.buttons[0].containsPoint(x, y) == true)
			{
   			    // Only a changed mode updates the global value, resets the left panel's caret and
   			    // layout, and rewrites the one-byte showtype.txt.
   			    if (this.showType != ChatFrame.voiceState)
			    {
        			ChatFrame.voiceState = this.showType;
        			// 更新脏标记，刷新
    				this.host.leftPanel.caretIndex = 0;
    				this.host.leftPanel.keepCaret = false;
    				this.host.leftPanel.layoutDirty = true;

        			// 保存到文件中
					byte voiceState = ChatFrame.voiceState;
					
			        File file;
			        FileOutputStream fileStream = null;
					try 
					{
						// Write errors are ignored; syncAndClose in finally also gets null when
						// the stream never opened.
						file = new File(TT365.dataDir2, "showtype.txt");
						if (!file.exists())
						{
							file.createNewFile();
						}
				        fileStream = new FileOutputStream(file);
				        byte[] array = new byte[1];
				        array[0] = voiceState;
				        fileStream.write(array);
				        fileStream.flush();
					} 
					catch (Throwable e) {}
			        finally
			        {
			        	FileUtil.syncAndClose(fileStream);
			        }
			    }
			    if (this.saveHistory != this.host.session.history.quota)
			    {
			        this.host.session.history.quota = this.saveHistory;
			    }
			    
			    // The host drops this panel before the icons are recycled and nulled, so a later
			    // draw would reload them.
			    this.host.settingsPanel = null;
			    TT365.mainView.isReady2();
				
			    BitmapHolder.recycle(this.selectedIcon);
			    this.selectedIcon = null;
				BitmapHolder.recycle(this.radioIcon);
				this.radioIcon = null;
				BitmapHolder.recycle(this.radioCheckedIcon);
				this.radioCheckedIcon = null;
    		}
    	}
    	else
    	{
        	// pressedIndex is cleared before the check so the redraw shows the row unpressed; the
        	// mode changes only if the release lands inside the pressed row's region.
        	if (this.pressedIndex != -1)
        	{
        		int pressedIndex = this.pressedIndex;
            	this.pressedIndex = -1;
        		if (pressedIndex >= 0 && pressedIndex < 2)
        		{
        			if (this.regions[pressedIndex].contains(x, y) == true)
        			{
        				this.showType = (byte)pressedIndex;
        			}
        		}
           		drawToSurface();
        	}
    	}
    }

    /**
     * 绘制到界面的视图上
     */
    @Override
    public final void drawToSurface()
    {
		try
		{
	        // Draws directly only when the surface exists, the host is ready and the frame counter
	        // has reached the limit. Before stage 3 the surface view's own isReady2 handles it
	        // instead.
	        if (TT365.surfaceView != null && this.host.isReady() == true)
	        {
	            if (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames ||
	            	TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)
	            {
	                if (TT365.surfaceView.stage < 3)
	                {
	                	TT365.surfaceView.isReady2();
	                }
	                else
	                {
		            	boolean isLocked = false;
		            	Canvas canvas = null;
		                try
		                {
		                    // Only the panel's bounds are locked, and the canvas is posted only if
		                    // the lock succeeded.
		                    canvas = TT365.surfaceView.holder.lockCanvas(
		                    	new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
		                    if (canvas != null)
		                    {
		                    	isLocked = true;
		                        draw(canvas);
		                    }
		                }
		                catch (Throwable e) {}
		                finally
	                	{
		                	if (isLocked == true)
		                	{
					            try
					            {
					                TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
					            }
					            catch (Throwable e) {}
		                	}
	                	}
	                }
	            }
	        }
		}
		catch (Throwable e) {}
    }

}

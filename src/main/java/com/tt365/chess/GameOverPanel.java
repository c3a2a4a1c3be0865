/*
 * Draws and drives the end-of-game panel: a title bar, a preview of the image delivered as index 1
 * with its size, a second image scaled into a 58-pixel slot, an auto-save checkbox and a confirm
 * button. Images arrive through onImageLoaded, which stores each one, hands it to the host's host
 * for loading and repaints. draw lays everything out from bounds and ChatLayout metrics and
 * records the checkbox and button rectangles that the touch handlers later hit-test. A confirm
 * runs in two steps: onTouch marks the button disabled as its pressed state, and onTouchUp acts
 * only if that flag is set and the release point is still inside.
 */
package com.tt365.chess;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.util.FilePanel;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.ItemListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Frame;

public final class GameOverPanel implements BoardListener, ItemListener
{
	public GameScreen host = null;
	public Frame bounds = new Frame();
	
	public ImageInfo leftImage = null;
	public ImageInfo rightImage = null;
	/**
	 * Recomputed on every draw from the font metrics, so this starting value only matters before
	 * the first draw.
	 */
	public int titleHeight = 24;
	/**
	 * onImageLoaded passes the opposite of this flag to loadPieceSet.
	 */
	public boolean flipped = false;
	public CellView confirmButton = new CellView("确定", 0);
	/**
	 * Starts from the host's host setting, flips on each tap of the checkbox area, and is passed
	 * to saveStats on confirm.
	 */
	public boolean autoSave = true;
	public FilePanel view = null;
	
	public int mode = 0;
	public BoardMarker leftRecord = null;
	public BoardMarker rightRecord = null;
	public boolean released = false;
	public boolean dirty = false;
	
	public boolean touched = false;
	/**
	 * Set whenever setBounds changes the rectangle.
	 */
	public boolean redrawNeeded = true;
	public GameOverPanel(GameScreen paramDiscussDialog)
	{
		{
			this.host = paramDiscussDialog;
			this.autoSave = this.host.host.autoSave;
			// The icon is static, so every panel shares it and each new panel replaces the one
			// loaded before.
			GameOverPanel.checkIcon = new BitmapHolder();
			BitmapHolder.loadFromAssets(GameOverPanel.checkIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
		}
	}
	public static void initStatic()
	{
	}
	private void redraw()
	{
		try
		{
			// Painting happens only once the main view's frame counter reaches its minimum or
			// maximum; before stage 3 the view is asked to get ready instead of drawing.
			if(TT365.instance!=null && (TT365.mainView.frameCounter>=TT365.mainView.minFrames || TT365.mainView.frameCounter>=TT365.mainView.maxFrames))
			{
				if(TT365.mainView.stage<3)
				{
					TT365.mainView.isReady2();
				}
				else
				{
					Canvas canvas = null;
						boolean bl = false;
						try
						{
							// Locking just the panel rectangle limits the repaint to this panel.
							canvas = TT365.mainView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left+this.bounds.width, this.bounds.top+this.bounds.height));
							if(canvas!=null)
							{
								bl = true;
								this.draw(canvas);
							}
						}
						catch (Throwable ex)
						{
							ex.printStackTrace();
							
						}
						try
						{
							// The canvas is posted only when the lock succeeded, since unlocking a
							// null canvas would fail.
							if(bl)
								TT365.mainView.holder.unlockCanvasAndPost(canvas);
						}
						catch (Throwable ex2)
						{
							
						}
				}
			}
		}
		catch (Throwable ex)
		{
			
		}
	}
	public final void release()
	{
		// Once set, draw paints nothing, so a late image callback cannot touch the recycled icon.
		this.released = true;
		BitmapHolder.recycle(GameOverPanel.checkIcon);
		GameOverPanel.checkIcon = null;
	}
	
	public final void onTouch(int x, int y)
	{
		this.touched = true;
		// The checkbox hit area is checked first and covers both label lines, so a tap there never
		// reaches the confirm button.
		if(this.endButton.contains(x, y))
		{
			this.autoSave = !this.autoSave;
			redraw();
		}
		else if(this.confirmButton.containsPoint(x, y))
		{
			this.confirmButton.disabled = true;
			this.confirmButton.drawToSurface();
		}
	}
	
	public final void setBounds(int x, int y, int w, int h)
	{
		// Only a real change marks the panel for redraw; setting the same rectangle again is a
		// no-op.
		if(this.bounds.left!=x || this.bounds.top!=y || this.bounds.width!=w || this.bounds.height!=h)
		{
			this.bounds.left = x;
			this.bounds.top = y;
			this.bounds.width = w;
			this.bounds.height = h;
			this.redrawNeeded = true;
		}
	}
	
	private static BitmapHolder checkIcon = null;
	/**
	 * Filled in by draw, so before the first draw it cannot match any touch.
	 */
	public HitBox endButton = new HitBox();
	public final void draw(Canvas cvs)
	{
		if(!this.released)
		{
			int itmpWidth1 = 58;
			// REPLACE widens the clip past the locked rectangle to the whole screen.
			cvs.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			
			this.titleHeight = (ChatLayout.lineHeightBelow2+6);
			
			int x = this.bounds.left;
			int y = this.bounds.top;
			Paint localPaint1 = ChatLayout.getSizePaint();
			
			Paint localPaint4 = ChatLayout.getPaintBelow1();
			Paint localPaint2 = ChatLayout.getPaintBelow2();
			int j = PieceChooser.paintIndex;
			Paint localPaint3 = ChatLayout.paints[j];
			
			localPaint2.setARGB(255, 0, 132, 132);
			cvs.drawRect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+this.titleHeight, localPaint2);
			localPaint2.setARGB(255, 0, 0, 0);
			cvs.drawText("最终选定", bounds.left+5, bounds.top+(titleHeight+ChatLayout.ascentBelow2)/2, localPaint2);
			
			localPaint2.setARGB(255, 240, 240, 192);
			cvs.drawRect(bounds.left, bounds.top+titleHeight, bounds.left+bounds.width, bounds.top+bounds.height, localPaint2);
			
			// The preview width is sized to fit a dimension label like "1000x100", with 62 as the
			// floor.
			int itmpWidth3 = (int)localPaint2.measureText("1000x100")+1;
			if(itmpWidth3<62)
				itmpWidth3 = 62;
			int itmpHeight0;
			if(31<ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/3)
			{
				// shrink the preview until it fits below the title bar
				itmpHeight0 = ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/3;
				while(this.bounds.height-titleHeight-itmpHeight0-ChatLayout.lineHeightBelow2<0)
					itmpHeight0--;
				// Once the height is shrunk the width is tied to it at a 2:1 ratio, e.g. a line
				// height of 30 gives a height of 40 and a width of 80, dropping the label-based
				// width.
				itmpWidth3 = itmpHeight0*62/31;
			}
			else
				itmpHeight0 = 31;
			
			int itmpWidth2 = (int)localPaint4.measureText("棋局结束")+ChatLayout.lineHeight+ChatLayout.lineHeight/4;
			int itmpHeight = (int) localPaint1.measureText("确定");
			int itmpWidth4 = ChatLayout.lineHeight/2+itmpHeight;
			int itmpHeight1 = ChatLayout.lineHeight+ChatLayout.lineHeight/2;
			
			if(itmpWidth4<70)
				itmpWidth4 = 70;
			if(itmpHeight1<35)
				itmpHeight1 = 35;
			
			// With five gaps the four pieces share one row; e.g. width 400, preview 62, label 100,
			// button 70 gives (400-62-58-100-70)/5 = 22.
			int itmpWidth5 = (this.bounds.width-itmpWidth3-itmpWidth1-itmpWidth2-itmpWidth4)/5;
			boolean vertical = false;
			if(itmpWidth5>10)
			{
				vertical = true;
			}
			else
			{
				// When one row does not fit, the confirm button moves to the lower half and the
				// remaining three pieces share four gaps; e.g. width 250 gives (250-62-58-100)/4 =
				// 7, with 5 as the minimum.
				itmpWidth5 = (this.bounds.width-itmpWidth3-itmpWidth1-itmpWidth2)/4;
				if(itmpWidth5<5)
					itmpWidth5 = 5;
			}
			int itmpX = this.bounds.left;
			int itmpY = this.bounds.top;
			int itmpX2 = this.bounds.left+itmpWidth5;
			if(leftImage!=null && leftImage.frames!=null && leftImage.frames.frames[0].drawable!=null)
			{
				// The preview plus its dimension label is centred vertically in the area under the
				// title bar.
				y = this.bounds.top+titleHeight+(this.bounds.height-titleHeight-itmpHeight0-5-ChatLayout.lineHeights[j])/2;
				leftImage.frames.frames[0].drawable.setBounds(itmpX2, y, itmpX2+itmpWidth3, y+itmpHeight0);
				leftImage.frames.frames[0].drawable.draw(cvs);
				localPaint3.setARGB(255, 0, 0, 255);
				String localStringlen = ""+leftImage.width+"x"+leftImage.height;
				cvs.drawText(localStringlen, (int)(itmpWidth3-localPaint3.measureText(localStringlen))/2+itmpX2, ChatLayout.ascents[j]+itmpHeight0+5+y, localPaint3);
			}
			itmpX2+=itmpWidth3+itmpWidth5;
			if(rightImage!=null && rightImage.frames!=null && rightImage.frames.frames[0].drawable!=null)
			{
				int iwidth = rightImage.frames.frames[0].width;
				int iheight = rightImage.frames.frames[0].height;
				// itmpHeight0 holds the drawn width, itmpWidth3 the drawn height
				if(iwidth<=58 && iheight<=58)
				{
					itmpWidth3 = iheight;
					itmpHeight0 = iwidth;
				}
				else
				{
					itmpHeight0 = 45;
					// Wide images are fit to 45 pixels across; e.g. 90x60 draws 45 wide and
					// 60*45/90 = 30 tall, while 40x100 would be 112 tall, so it is refit to 58
					// tall and 40*58/100 = 23 wide.
					itmpWidth3 = iheight*45/iwidth;
					if(itmpWidth3>58)
					{
						itmpHeight0 = iwidth*58/iheight;
						itmpWidth3 = 58;
					}
				}
				y = this.bounds.top+titleHeight+(this.bounds.height-titleHeight-itmpWidth3-ChatLayout.lineHeightBelow2)/2;
				// The image is centred within the fixed 58-pixel slot.
				itmpX = itmpX2+(58-itmpHeight0)/2;
				rightImage.frames.frames[0].drawable.setBounds(itmpX, y, itmpX+itmpHeight0, y+itmpWidth3);
				rightImage.frames.frames[0].drawable.draw(cvs);
				localPaint3.setARGB(255, 0, 0, 255);
				String localStringiwidth = ""+rightImage.width+"x"+rightImage.height;
				cvs.drawText(localStringiwidth, itmpX2+(int)(58.0F-localPaint3.measureText(localStringiwidth))/2, ChatLayout.ascents[j]+itmpWidth3+5+y, localPaint3);
			}
			itmpX2=itmpX2+(itmpWidth1+itmpWidth5);
			// In the two-row layout each row gets half the height below the title bar.
			int localbounds = this.bounds.height-titleHeight;
			if(!vertical)
				localbounds=localbounds/2;
			
			itmpY = this.bounds.top+titleHeight+(localbounds-ChatLayout.lineHeightBelow1*2)/2;
			endButton.left = itmpX2;
			endButton.width = itmpWidth2;
			endButton.top = itmpY;
			endButton.height = ChatLayout.lineHeightBelow1*2;
			
			localPaint4.setARGB(255, 0, 0, 255);
			cvs.drawText("棋局结束", itmpX2+ChatLayout.lineHeight+ChatLayout.lineHeight/4, ChatLayout.ascentBelow1+itmpY, localPaint4);
			cvs.drawText("自动存谱", itmpX2+ChatLayout.lineHeight+ChatLayout.lineHeight/4, ChatLayout.lineHeightBelow1+itmpY+ChatLayout.ascentBelow1, localPaint4);
			
			int itmpY2 = itmpY+(ChatLayout.lineHeightBelow1*2-ChatLayout.lineHeight)/2;
			localPaint4.setARGB(255, 255, 255, 255);
			cvs.drawRect(itmpX2, itmpY2, itmpX2+ChatLayout.lineHeight, itmpY2+ChatLayout.lineHeight, localPaint4);
			if(this.autoSave)
			{
				checkIcon.drawable.setBounds(itmpX2, itmpY2, itmpX2+ChatLayout.lineHeight, itmpY2+ChatLayout.lineHeight);
				checkIcon.drawable.draw(cvs);
			}
			localPaint4.setARGB(255, 0, 0, 0);
			localPaint4.setStyle(Paint.Style.STROKE);
			cvs.drawRect(itmpX2, itmpY2, itmpX2+ChatLayout.lineHeight, itmpY2+ChatLayout.lineHeight, localPaint4);
			localPaint4.setStyle(Paint.Style.FILL);
			if(vertical)
			{
				itmpX2+=itmpWidth2+itmpWidth5;
				itmpY = this.bounds.top+titleHeight+(localbounds-itmpHeight1)/2;
			}
			else
				itmpY = this.bounds.top+titleHeight+localbounds+(localbounds-itmpHeight1)/2;
			
			// The button is kept 2 pixels inside the right edge and 4 above the bottom, even if
			// that makes it overlap the checkbox.
			if(itmpX2+itmpWidth4>(this.bounds.left+this.bounds.width-2))
				itmpX2 = this.bounds.left+this.bounds.width-2-itmpWidth4;
			if(itmpY+itmpHeight1>(this.bounds.top+this.bounds.height-4))
				itmpY = this.bounds.top+this.bounds.height-4-itmpHeight1;
			this.confirmButton.setBounds(itmpX2, itmpY, itmpWidth4, itmpHeight1);
			this.confirmButton.draw(cvs);
		}
	}
	
	@Override
	public final void onItem(String itemValue, int event, boolean select)
	{
		
	}
	@Override
	public final void onImageLoaded(ImageInfo imageInfo, int index, int state, boolean success)
	{
		try
		{
			// Index 1 fills the left preview and index 2 the right one; any other index is
			// ignored, and the repaint happens only when the load succeeded.
			if(index==1)
			{
				this.leftImage = imageInfo;
				this.host.host.loadPieceSet(this.leftImage, this.flipped==true?false:true);
				if(success)
					redraw();
			}
			else if(index==2)
			{
				this.rightImage = imageInfo;
				// A board file whose name ends with "bbg0.gif" switches the board style to opaque
				// red before the board is loaded.
				if(this.rightImage.fileName!=null && this.rightImage.fileName.endsWith("bbg0.gif"))
					this.host.host.boardStyle = new ArgbColor(0xffff0000, false);
				this.host.host.loadBoard(this.rightImage,this.host.host.boardStyle);
				if(success)
					redraw();
			}
		}
		catch (Throwable localException)
		{
			localException.printStackTrace();
		}
	}
	@Override
	public final void onDone()
	{
		this.view = null;
	}
	public final void onTouchUp(int x,int y)
	{
		this.touched = false;
		// The action fires only for a press that started on the button, and only if the finger
		// lifts inside it; either way the button is redrawn in its normal state.
		if(this.confirmButton.disabled)
		{
			this.confirmButton.disabled = false;
			this.confirmButton.drawToSurface();
			if(this.confirmButton.containsPoint(x, y))
			{
				// Close and drop the host's reference to this panel before saving and tearing it down.
				if(this.host.host.overlay!=null)
				{
					this.host.host.overlay.paused = false;
					this.host.host.overlay = null;
				}
				// Saving uses the checkbox state as it stands when confirm is released.
				this.host.host.saveStats(this.autoSave);
				this.host.destroy();
				this.host.host.setVisible(false);
				TT365.mainView.isReady2();
			}
		}
	}
}

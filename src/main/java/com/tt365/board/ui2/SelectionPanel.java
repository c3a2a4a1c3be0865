/*
 * Shows the final pair of chosen images, an auto-save toggle and a confirm button, painting
 * straight onto the main surface holder's canvas inside the panel's bounds. onImageLoaded stores
 * the first or second image, saves the matching setting on state.panel and can request a repaint.
 * drawFrame locks the bounds rectangle and hands the canvas to onDraw, which recomputes the whole
 * layout on every paint and records the hit rectangles that onClick and onRelease later test.
 * Confirming writes the toggle back to state.panel, destroys the screen state and hides the panel.
 */
package com.tt365.board.ui2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FilePanel;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;

public final class SelectionPanel implements BoardListener, ItemListener {
	public BoardScreen state=null;
	public Frame bounds = new Frame();
	/**
	 * Set by onImageLoaded code 1; only its first frame is drawn.
	 */
	public ImageInfo firstPiece = null;
	/**
	 * Set by onImageLoaded code 2 and drawn fitted into a 58-pixel column.
	 */
	public ImageInfo secondPiece = null;
	
	public FilePanel pendingTask = null;
	public int mode = 0;
	
	public BoardCallback focusTarget = null;
	public BoardCallback hoverTarget = null;
	public int headerHeight = 24;
	public boolean disposed = false, pendingRedraw =false, pressed = false; 
	public boolean layoutDirty = true;
	/**
	 * Rectangle of the toggle's box and two text lines, rewritten by every onDraw, so clicks test
	 * the last painted position.
	 */
	public HitBox endButton = new HitBox();
	/**
	 * Starts from state.panel.boardFlipped and is written back through setBoardFlipped on confirm.
	 */
	public boolean autoSaveEnabled = true; 
	public CellView confirmButton = new CellView("确定", 0);
	public boolean flipped = false;

	private BitmapHolder selectedIcon = null;

	
	public SelectionPanel(BoardScreen boardState) {
		state = boardState;
		autoSaveEnabled = state.panel.boardFlipped;
		// Each panel loads its own icon, and release clears only that one.
		selectedIcon = new BitmapHolder();
		BitmapHolder.loadFromAssets(selectedIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);

	}
	public static void init() {
	}
	
	private void drawFrame() {
		try {
			if(TT365.surfaceView==null) return;
			// Painting is skipped while frameCounter is below both maxFrames and minFrames.
			if(TT365.mainView.frameCounter < TT365.mainView.maxFrames && TT365.mainView.frameCounter < TT365.mainView.minFrames) return;
			// Before stage 3 the main view is asked to redraw instead of this panel painting
			// itself.
			if(TT365.mainView.stage < 3) {
				TT365.mainView.isReady2();
				return;
			}
			Canvas ca = null;
			boolean lockedOkay = false;
			try {
				// Only the panel's rectangle is locked; any failure leaves lockedOkay false so no
				// unlock is attempted on a canvas that was never obtained.
				ca = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
				if (ca != null) {
					lockedOkay = true;
					this.onDraw(ca);
				}
			} catch (Throwable e) {
			}
			if (lockedOkay) {
				try {
					TT365.mainView.holder.unlockCanvasAndPost(ca);
				} catch (Throwable e) {
				}
			}
		} catch (Throwable tt) {
		}
	}	
	
	public final void release() {
		// Setting disposed first makes onDraw return early, so it never touches the icon nulled
		// just below.
		disposed = true;
		BitmapHolder.recycle(selectedIcon);
		selectedIcon = null;
	}
	
	public final void onClick(int x, int y) {
		this.pressed = true;
		if(this.endButton.contains(x, y)) {
			// Flips the toggle and repaints at once so the tick appears on press.
			autoSaveEnabled = (!autoSaveEnabled) ? true : false;
			drawFrame();
		} else if(this.confirmButton.containsPoint(x, y)) {
			// The disabled flag marks the button as held down; onRelease relies on it to know the
			// press started on the button.
			confirmButton.disabled = true;
			confirmButton.drawToSurface();
		}
	}
	
	public final void onRelease(int x, int y) {
		this.pressed = false;
		if(confirmButton.disabled) {
			confirmButton.disabled = false;
			confirmButton.drawToSurface();
			// The action fires only if the finger is still over the button on release; sliding off
			// cancels it.
			if(confirmButton.containsPoint(x, y)) {
				if(state.panel.settingsScreen != null) {
					state.panel.settingsScreen.ready = false;
					state.panel.settingsScreen = null;
				}
				// The settings screen is marked not ready and dropped before the state is
				// destroyed and the panel hidden.
				state.panel.setBoardFlipped(autoSaveEnabled);
				state.destroy();
				state.panel.setVisible(false);
				TT365.mainView.isReady2();
			}
		}
	}
	
	public final void setBounds(int x, int y, int width, int width2) {
		// Unchanged bounds return early so layoutDirty is set only on a real change; the fourth
		// parameter is the height.
		if(this.bounds.left == x && this.bounds.top == y && this.bounds.width==width && this.bounds.height==width2) return;
		bounds.left = x;
		bounds.top = y;
		bounds.width = width;
		bounds.height = width2;
		this.layoutDirty = true;
	}

	public final void onDraw(Canvas ca) {
		if(disposed) return;
		// REPLACE widens the clip from the locked rectangle to the whole screen.
		ca.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		// Recomputed each paint, so the initial 24 only holds before the first draw.
		headerHeight = ChatLayout.lineHeightBelow2 + 6;
		int px = bounds.left;
		int py = bounds.top;
		Paint sizePaint = ChatLayout.getSizePaint();
		Paint paintBelow2 = ChatLayout.getPaintBelow2();
		Paint paintBelow1 = ChatLayout.getPaintBelow1();
		int font2 = PieceSelector.fontIndex;
		Paint font2Paint = ChatLayout.paints[font2];
		paintBelow1.setARGB(255,0,132,132);
		ca.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + this.headerHeight, paintBelow1);
		paintBelow1.setARGB(255,0,0, 0);
		ca.drawText("最终选定", bounds.left + 5, bounds.top + (headerHeight + ChatLayout.ascentBelow2) / 2, paintBelow1);
		
		paintBelow1.setARGB(255, 240, 240, 192);
		ca.drawRect(bounds.left, bounds.top + headerHeight, bounds.left + bounds.width , bounds.top + bounds.height, paintBelow1 );
		// The first image box is at least 94x27. When lineHeightBelow1 is 30, dh becomes 30 + 10 =
		// 40 and dw becomes 40 * 94 / 27 = 139, keeping the 94:27 ratio.
		int dw = (int) (paintBelow1.measureText("1000x100"))+1;
		if(dw < 94) dw = 94;
		int dh;
		if(27 < ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3) {
			dh = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3;
			// Shrinks dh until the image and one text line fit under the header; it stops once the
			// height difference reaches zero.
			while(bounds.height - headerHeight - dh - ChatLayout.lineHeightBelow2 < 0) {
				dh--;
			}
			dw = (dh * 94 / 27);
		} else {
			dh = 27;
		}
		
		int endButtonWidth = (int)paintBelow2.measureText("棋局结束") + ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
		int confirmTextWidth = (int)sizePaint.measureText("确定");
		int confirmWidth = confirmTextWidth + ChatLayout.lineHeight/2;
		int confirmHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
		if(confirmWidth < 70) confirmWidth = 70;
		if(confirmHeight < 35) confirmHeight = 35;
		// Five gaps fit all four items on one row. With width 600, dw 94, end button 120 and
		// confirm 70, gap is 258 / 5 = 51, so c is true; otherwise three items share four gaps and
		// confirm goes to a second row.
		int gap = (bounds.width - dw - 58 - endButtonWidth - confirmWidth) / 5;
		boolean c = false;
		if(gap > 10) {
			c = true;
		} else {
			gap = (bounds.width - dw - 58 - endButtonWidth) / 4;
			if(gap < 5) gap = 5;
		}

		int px2 = px + gap;
				
		if(this.firstPiece != null && this.firstPiece.frames != null && this.firstPiece.frames.frames[0].drawable != null) {
			// The label shows the ImageInfo size, not the scaled box size.
			int py2 = bounds.top + headerHeight + (bounds.height - headerHeight - dh - 5 - ChatLayout.lineHeights[font2]) / 2;
			firstPiece.frames.frames[0].drawable.setBounds(px2, py2, px2 + dw, py2 + dh);
			firstPiece.frames.frames[0].drawable.draw(ca);
			font2Paint.setARGB(255, 0, 0, 255);
			String dim = ""+firstPiece.width+"x"+firstPiece.height;
			int tx = px2 + (int)(dw - font2Paint.measureText(dim))/2;
			ca.drawText(dim, tx, py2+dh+5+ChatLayout.ascents[font2], font2Paint);
		}
		px2+= dw+gap;

		if(this.secondPiece != null && this.secondPiece.frames != null && this.secondPiece.frames.frames[0].drawable != null) {
			int width = secondPiece.frames.frames[0].width;
			int height = secondPiece.frames.frames[0].height;
			int width2 = 1, height2= 1;
			// Images over 58 pixels are scaled to 45 wide, or capped at 58 high if still too tall.
			// 100x60 becomes 45x27; 90x180 becomes 45x90, then 29x58.
			if(width > 58 || height > 58) {
				width2 = 45;
				height2 = height * width2 / width;
				if(height2 > 58) {
					width2 = width * 58 / height;
					height2 = 58;
				}
			} else {
				width2 = width;
				height2 = height;
			}
			int py2 = bounds.top + headerHeight + (bounds.height - headerHeight - height2 - ChatLayout.lineHeightBelow2) / 2;
			// centre the image inside the 58px column
			int imageX = px2 + (58 - width2) / 2;
			secondPiece.frames.frames[0].drawable.setBounds(imageX, py2, imageX + width2, py2 + height2);
			secondPiece.frames.frames[0].drawable.draw(ca);
			font2Paint.setARGB(255, 0, 0, 255);
			String dim = ""+secondPiece.width+"x"+secondPiece.height;
			int tx = px2 + (int)(58 - font2Paint.measureText(dim))/2;
			ca.drawText(dim, tx, py2+height2+5+ChatLayout.ascents[font2], font2Paint);
		}
		px2 += 58+gap;
		int cw = bounds.height - headerHeight;
		// Without a single row the content height is split: the toggle is centred in the top half
		// and confirm in the bottom half.
		if(!c) cw /= 2;
		
		
		int py3 = (cw - ChatLayout.lineHeightBelow1 * 2) / 2 + (bounds.top + headerHeight);
		endButton.left = px2;
		endButton.width = endButtonWidth;
		endButton.top = py3;
		endButton.height = ChatLayout.lineHeightBelow1 * 2;
		paintBelow2.setARGB(255, 0, 0, 255);
		ca.drawText("棋局结束", px2 + ChatLayout.lineHeight + ChatLayout.lineHeight / 4, py3+ ChatLayout.ascentBelow1, paintBelow2);
		py3+= ChatLayout.lineHeightBelow1;
		ca.drawText("自动存谱", px2 + ChatLayout.lineHeight + ChatLayout.lineHeight / 4, py3+ ChatLayout.ascentBelow1, paintBelow2);		
		py3-= ChatLayout.lineHeightBelow1;
		// The check box is a lineHeight square centred on the two text lines, filled white, ticked
		// if enabled, then outlined in black.
		int yy = py3+(ChatLayout.lineHeightBelow1 * 2 - ChatLayout.lineHeight) / 2 ;
		paintBelow2.setARGB(255, 255, 255, 255);
		ca.drawRect(px2, yy , px2 + ChatLayout.lineHeight, yy + ChatLayout.lineHeight,paintBelow2);
		if(autoSaveEnabled) {
			selectedIcon.drawable.setBounds(px2, yy , px2 + ChatLayout.lineHeight, yy + ChatLayout.lineHeight);
			selectedIcon.drawable.draw(ca);
		}
		paintBelow2.setARGB(255, 0, 0, 0);
		paintBelow2.setStyle(Paint.Style.STROKE );
		ca.drawRect(px2, yy , px2 + ChatLayout.lineHeight, yy + ChatLayout.lineHeight,paintBelow2);
		paintBelow2.setStyle(Paint.Style.FILL );
		
		int py4 = (bounds.top + headerHeight);
		if(c) {
			py4 += (cw - confirmHeight) / 2;
			px2 += endButtonWidth + gap;
		} else {
			py4 += cw + (cw - confirmHeight) / 2;
		}
		// Clamps the confirm button so it stays 2 pixels inside the right edge and 4 above the
		// bottom.
		if(px2 + confirmWidth > bounds.left + bounds.width - 2) px2 = bounds.left + bounds.width - 2 - confirmWidth;
		if(py4 + confirmHeight > bounds.top + bounds.height - 4) py4 = bounds.top + bounds.height - 4 - confirmHeight;
		confirmButton.setBounds(px2, py4, confirmWidth, confirmHeight);
		confirmButton.draw(ca);
	}

	@Override
	public final void onItem(String type, int index, boolean erase) {
	}

	@Override
	public final void onImageLoaded(ImageInfo entry, int code, int index, boolean c) {
		try {
			// Code 1 is the first image, saved with aiFirst as the inverse of flipped; code 2 is
			// the second image; c requests an immediate repaint.
			if(code==1) {
				this.firstPiece = entry;
				boolean aiFirst = !flipped;
				this.state.panel.savePieceSetting(firstPiece, aiFirst);
				if(c) this.drawFrame();
			} else if(code==2) {
				this.secondPiece = entry;
				if(this.secondPiece.fileName != null){
					// A file name ending in bbg0.gif switches the board line colour to opaque red
					// before the skin setting is saved with it.
					if(secondPiece.fileName.endsWith("bbg0.gif")) {
						this.state.panel.boardLineColor = new ArgbColor(0xFFFF0000, false);
					}
				}
				this.state.panel.saveSkinSetting(secondPiece, this.state.panel.boardLineColor);
				if(c) this.drawFrame();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onDone() {
		// Drops the reference to the finished task.
		pendingTask = null;
	}

}

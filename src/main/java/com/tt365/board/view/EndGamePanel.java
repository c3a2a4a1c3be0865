/*
 * Draws the panel shown when a game ends: a title bar, the chosen left and right images with their
 * size labels, a check box for auto-saving and a confirm button. These sit on one row when wide
 * enough; otherwise the button moves to a second row. checked starts from parent.game.autoSave and
 * is flipped by onTouchDown on the check area. onTouchUp on the confirm button saves stats with
 * that flag and disposes the parent controller. onImageLoaded stores an incoming image in the left
 * or right slot according to its second argument, passes it to the game and can repaint. The
 * check-area and button positions are set during draw, so touches are tested against the last
 * paint.
 */
package com.tt365.board.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FilePanel;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;

/**
 * 结束本局
 */
public final class EndGamePanel implements BoardListener, ItemListener {
	
	public BoardController parent = null;
	
	public static void prepare() {
	}
	
	/**
	 * 矩形区域
	 */
	public Frame bounds = new Frame();
	
    /**
     * 左图
     */
    public ImageInfo leftItem = null;

    /**
     * 右图
     */
    public ImageInfo rightItem = null;
    
    /**
     * 标题高度
     */
    public int titleBarHeight = 24;
    
    /**
     * 是否反向
     */
    public boolean inverted = false;
    
    /**
     * 确定按钮
     */
    public CellView confirmButton = new CellView ("确定", 0);
    
    /**
     * 是否选中自动存谱
     */
    public boolean checked = true;
    
    /**
     * 对话框
     */
    public FilePanel dialog = null;
    
    /**
     * 偏移量
     */
    public int scrollOffset = 0;
    
    /**
     * 左侧预览
     */
    public Renderable leftPreview = null;
    
    /**
     * 右侧预览
     */
    public Renderable rightPreview = null;
    
    /**
     * 释放标志
     */
    public boolean released = false;
    
    /**
     * 选中图标
     */
    private BitmapHolder selectedIcon = null;
    
    /**
     * 是否被Touch
     */
    public boolean touched = false;
    
    /**
     * 是否被按下
     */
    public boolean pressed = false;
    
    /**
     * 是否需要重新布局
     */
    public boolean needsLayout = true;
    
    /**
     * 构造函数
     */
    public EndGamePanel(BoardController p) {
    	parent = p;
    	// The check box starts from the game's current auto-save setting.
    	checked = parent.game.autoSave;
    	
    	// Each panel loads its own selectedIcon, and release on that panel sets it to null. draw
    	// reads it whenever checked is true and released is false.
    	selectedIcon = new BitmapHolder();
    	BitmapHolder.loadFromAssets(selectedIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
    }
    
    /**
     * 释放
     */
    public final void release() {
    	// The flag is set before recycling so that draw stops reading selectedIcon.
    	released = true;
    	
    	BitmapHolder.recycle(selectedIcon);
    	selectedIcon = null;
    }
    
    /**
     * 自动存谱勾选区域
     */
    public HitBox endGameButton = new HitBox();
    
    /**
     * 绘制内容
     */
    public final void draw (Canvas canvas) {
    	if (released) return;
    	// REPLACE with the whole screen widens the clip left by lockCanvas to the full surface
    	// before painting.
    	canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    	
    	// The title height is recomputed from the current font metrics on every draw.
    	titleBarHeight = ChatLayout.lineHeightBelow2 + 6;
    	
    	int x = bounds.left;
        int y = bounds.top;
        
        final Paint sizePaint = ChatLayout.getSizePaint();
        final Paint textPaint = ChatLayout.getPaintBelow1();
        final Paint paint = ChatLayout.getPaintBelow2();
        
        // Size labels use the static font slot chosen in CustomPiecePanel's layout, so both panels
        // show sizes in the same font.
        final int pairingMarginIndex = CustomPiecePanel.fontIndex;
        final Paint sizePaint2 = ChatLayout.paints[pairingMarginIndex];
        
        // 标题栏
        paint.setARGB(255, 0, 132, 132);
        canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + titleBarHeight, paint);
    	
    	paint.setARGB(255, 0, 0, 0);
    	canvas.drawText("最终选定", bounds.left + 5, bounds.top + (titleBarHeight + ChatLayout.ascentBelow2) / 2, paint);
    	
    	// 背景
        paint.setARGB(255, 240, 240, 192);
        canvas.drawRect(bounds.left, bounds.top + titleBarHeight, bounds.left + bounds.width, bounds.top + bounds.height, paint);
    	
        int imageAreaWidth = (int)paint.measureText("1000x100");
        int imageAreaHeight = 27;
        // The height is at least 27, raised to 4/3 of lineHeightBelow1 when that is larger; in
        // that case it then shrinks one pixel at a time until it plus a text line fits below the
        // title. Example: lineHeightBelow1 30 gives 40.
        if (imageAreaHeight < ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3) {
        	imageAreaHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3;
        	while (bounds.height - titleBarHeight - imageAreaHeight - ChatLayout.lineHeightBelow2 < 0) imageAreaHeight--;
        }
        // The left image box is three times as wide as it is tall, so height 40 gives width 120.
        imageAreaWidth = imageAreaHeight * 6 / 2;
        
        // The label area covers the text, a lineHeight-square check box and a quarter line of
        // spacing.
        int labelWidth = (int)textPaint.measureText("棋局结束");
        labelWidth += ChatLayout.lineHeight;
        labelWidth += ChatLayout.lineHeight / 4;
        
        int confirmButtonWidth = (int)sizePaint.measureText("确定");
        confirmButtonWidth += ChatLayout.lineHeight / 2;
        int confirmButtonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        if (confirmButtonWidth < 70) confirmButtonWidth = 70;
        if (confirmButtonHeight < 35) confirmButtonHeight = 35;
        
        // 宽度足够时所有内容排成一行, 否则确定按钮放到第二行
        int gap = (bounds.width - imageAreaWidth - 58 - labelWidth - confirmButtonWidth) / 5;
        boolean singleRow = false;
        if (gap > 10) {
        	singleRow = true;
        }
        else {
        	// Without the button, four gaps share the width, each at least 5 px.
        	gap = (bounds.width - imageAreaWidth - 58 - labelWidth) / 4;
        	singleRow = false;
        	if (gap < 5) gap = 5;
        }
        
        x = bounds.left;
        y = bounds.top;
        
        x += gap;
        
        // The image is stretched to the box, with its WxH label centred below it. x still advances
        // when there is no image, so the other items keep their places.
        if (leftItem != null && leftItem.frames != null && leftItem.frames.frames[0].drawable != null) {
            
        	// The image and its label line are centred vertically below the title bar.
        	final int itemY = bounds.top + titleBarHeight + (bounds.height - titleBarHeight - imageAreaHeight - 5 - ChatLayout.lineHeights[pairingMarginIndex]) / 2;
            leftItem.frames.frames[0].drawable.setBounds(x, itemY, x + imageAreaWidth, itemY + imageAreaHeight);
            leftItem.frames.frames[0].drawable.draw(canvas);
            
            sizePaint2.setARGB(255, 0, 0, 255);
            int drawX = x + (int)(imageAreaWidth - sizePaint2.measureText(leftItem.width + "x" + leftItem.height)) / 2;
            int drawY = itemY + imageAreaHeight + 5 + ChatLayout.ascents[pairingMarginIndex];
            canvas.drawText(leftItem.width + "x" + leftItem.height, drawX, drawY, sizePaint2);
        }
        
        x += imageAreaWidth + gap;
        
        if (rightItem != null && rightItem.frames != null && rightItem.frames.frames[0].drawable != null) {
            
        	int w = rightItem.frames.frames[0].width;
    		int h = rightItem.frames.frames[0].height;
        	// An image larger than 58 px on either side is scaled to width 45 with its aspect
        	// kept; if it is still too tall, it is scaled to height 58 instead. Example: 100x200
        	// gives 45x90, then 58 high and 100*58/200 = 29 wide.
        	if (w > 58 || h > 58) {
        		// 按比例缩小
        		w = 45;
    			h = rightItem.frames.frames[0].height * w / rightItem.frames.frames[0].width;
        		if (h > 58) {
        			h = 58;
        			w = rightItem.frames.frames[0].width * h / rightItem.frames.frames[0].height;
        		}
        	} else {
        		w = rightItem.frames.frames[0].width;
        		h = rightItem.frames.frames[0].height;
        	}
            
        	final int itemY = bounds.top + titleBarHeight + (bounds.height - titleBarHeight - h - ChatLayout.lineHeightBelow2) / 2;
            // The image is centred horizontally in the 58 px slot.
            int drawX = x + (58 - w) / 2;
            rightItem.frames.frames[0].drawable.setBounds(drawX, itemY, drawX + w, itemY + h);
            rightItem.frames.frames[0].drawable.draw(canvas);
            
            sizePaint2.setARGB(255, 0, 0, 255);
            drawX = x + (int)(58.0F - sizePaint2.measureText(rightItem.width + "x" + rightItem.height)) / 2;
            int drawY = itemY + h + 5 + ChatLayout.ascents[pairingMarginIndex];
            canvas.drawText(rightItem.width + "x" + rightItem.height, drawX, drawY, sizePaint2);
        }
        
        x += gap + 58;
        
        // In two-row mode, the area below the title is halved. The labels and check box go in the
        // top half and the button in the bottom half.
        int h = bounds.height - titleBarHeight;
        if (singleRow == false) {
        	h /= 2;
        }
        y = bounds.top + titleBarHeight;
        
        y += (h - ChatLayout.lineHeightBelow1 * 2) / 2;
        
        // The hit area covers the check box and both text lines. onTouchDown toggles checked when
        // a press lands in it.
        endGameButton.left  = x;
        endGameButton.width  = labelWidth;
        endGameButton.top = y;
        endGameButton.height = ChatLayout.lineHeightBelow1 * 2;
        
        textPaint.setARGB (255, 0, 0, 255);
        canvas.drawText("棋局结束", x + ChatLayout.lineHeight + ChatLayout.lineHeight / 4, y + ChatLayout.ascentBelow1, textPaint);
        
        canvas.drawText("自动存谱", x + ChatLayout.lineHeight + ChatLayout.lineHeight / 4, y + ChatLayout.lineHeightBelow1 + ChatLayout.ascentBelow1, textPaint);
        // 勾选框纵向居中于两行文字
        y += ((ChatLayout.lineHeightBelow1 * 2) - ChatLayout.lineHeight) / 2;
        
        textPaint.setARGB(255, 255, 255, 255);
        canvas.drawRect(x, y, x + ChatLayout.lineHeight, y + ChatLayout.lineHeight, textPaint);
        
        if (checked) {
        	selectedIcon.drawable.setBounds(x, y, x + ChatLayout.lineHeight, y + ChatLayout.lineHeight);
        	selectedIcon.drawable.draw(canvas);
        }
    	
        textPaint.setARGB(255, 0, 0, 0);
        textPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + ChatLayout.lineHeight, y + ChatLayout.lineHeight, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
             
        if (singleRow) {
        	x += (labelWidth + gap);
        	y = bounds.top + titleBarHeight + (h - confirmButtonHeight) / 2;
        } else {
        	y = bounds.top + titleBarHeight;
        	
        	y += h;
        	y += (h - confirmButtonHeight) / 2;
        }
        // If the computed spot overflows, the button is pushed back inside the right edge (2 px
        // margin) and the bottom edge (4 px margin).
        if (x + confirmButtonWidth > bounds.left + bounds.width - 2) {
        	x = bounds.left + bounds.width - 2 - confirmButtonWidth;
        }
        if (y + confirmButtonHeight > bounds.top + bounds.height - 4) {
        	y = bounds.top + bounds.height - 4 - confirmButtonHeight;
        }
        
        confirmButton.setBounds(x, y, confirmButtonWidth, confirmButtonHeight);
        confirmButton.draw(canvas);        
    }
    
	/**
	 * Stores the new bounds and flags needsLayout. draw reads bounds directly on each call.
	 */
	public final void setBounds(int left, int top, int width, int height) {
		if (bounds.left == left && bounds.top == top && bounds.width == width && bounds.height == height) {
			return;
		}
		bounds.left = left;
		bounds.top = top;
		bounds.width = width;
		bounds.height = height;
		needsLayout = true;
	}

    /**
     * 重绘
     */
    private final void redraw () {
    	// Paints this panel's rectangle straight onto the surface. It is skipped without a surface
    	// or before enough frames. Before stage 3 it calls isReady2 instead.
    	try {
    		if (TT365.surfaceView == null) return;
    		if (TT365.mainView.frameCounter < TT365.mainView.minFrames && TT365.mainView.frameCounter < TT365.mainView.maxFrames) {
    			return;
    		}
    		if (TT365.mainView.stage < 3) {
    			TT365.mainView.isReady2();
    			return;
    		}
    		Canvas canvas = null;
    		boolean surfaceLocked = false;
    		try {
    			canvas = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
    			if (canvas != null) {
                    surfaceLocked = true;
    				draw (canvas);
    			}
			} catch (Throwable e) {
			}
			// The canvas is posted only if lockCanvas returned one, even when draw threw.
			if (surfaceLocked) {
		    	try {
		        	TT365.mainView.holder.unlockCanvasAndPost(canvas);
		    	} catch (Throwable e) {
				}
			}
    	} catch (Throwable e) {
		}
	}
	
	/**
	 * 响应Touch事件
	 */
	public final void onTouchDown (int x, int y) {
		// A press on the check area flips the option immediately. A press on the confirm button
		// only shows it pressed; the action waits for onTouchUp.
		pressed = true;
		if (endGameButton.contains(x, y)) {
			checked = !checked;
			redraw ();
		}
		else if (confirmButton.containsPoint(x, y)) {
			confirmButton.disabled = true;
			confirmButton.drawToSurface();
		}
	}
    
	/**
	 * 响应结束事件
	 */
	@Override
	public final void onDone() {
		// Drops the reference to the file dialog.
		dialog = null;
	}

	/**
	 * 响应Touch事件
	 */
	public final void onTouchUp(int x, int y) {
		pressed = false;
		// Confirming needs both the press recorded by onTouchDown, marked by disabled, and a
		// release still inside the button.
		if (confirmButton.disabled) {
			confirmButton.disabled = false;
			confirmButton.drawToSurface();
			if (confirmButton.containsPoint(x, y)) {
				// Clears the game's active item before saving. It then saves stats with the
				// check-box value, disposes the controller and turns the speakerphone off.
				if (parent.game.activeItem != null) {
					parent.game.activeItem.active = false;
					parent.game.activeItem = null;
				}
		    	parent.game.saveStats(checked);
		    	parent.dispose();
	        	parent.game.setSpeakerphone (false);
				TT365.mainView.isReady2();
			}
		}
	}

	/**
	 * 响应图片加载事件
	 */
	@Override
	public final void onImageLoaded(ImageInfo item, int pairingMargin, int zIndex, boolean clearBeforeRepaint) {
		try {
			// Slot 1 is the left image. It is passed to the game with true unless inverted is set,
			// which CustomPiecePanel's listener call relies on.
			if (pairingMargin == 1) {
				leftItem = item;
				parent.game.setLeftImage(leftItem, (inverted ? false : true));
				if (clearBeforeRepaint) {
					redraw();
				}
			} else if (pairingMargin == 2) {
				rightItem = item;
				// A right image whose file name ends in bbg0.gif sets the game's croppedPath to a
				// fixed colour before the image is passed on with it.
				if (rightItem.fileName != null && rightItem.fileName.endsWith("bbg0.gif")) {
					parent.game.croppedPath = new ArgbColor(0xffff0000, false);
				}
				parent.game.setRightImage(rightItem, parent.game.croppedPath);
				if (clearBeforeRepaint) {
					redraw();
				}
			}
		} catch (Throwable e) {
        	e.printStackTrace();
		}
	}

	@Override
	public final void onItem(String value, int type, boolean isFromMainWin) {
		
	}
}

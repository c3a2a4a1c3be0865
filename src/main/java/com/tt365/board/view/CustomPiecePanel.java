/*
 * Shows a scrollable grid of piece images: three built-in images from the assets, plus one per
 * file found in the CH/qizis folder under the data directory. The constructor loads every bitmap.
 * layout() derives the cell, gap and column sizes from screen metrics, and draw() paints the
 * header, the title button, the grid at the current scrollY and a scroll bar. Touches arrive
 * through onPress, then onDrag and onRelease, which share touchX/touchY, listening, moved and the
 * selected and delete indices. A press and release on the same piece marks it highlighted and
 * hands it to listener.onImageLoaded.
 */
package com.tt365.board.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.MenuListener;
import com.tt365.TT365;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

/**
 * 自定义棋子面板
 */
public final class CustomPiecePanel implements Renderable, MenuListener, com.tt365.ScrollListener  {
	
	/**
	 * 执行环境
	 */
	public BoardController parent = null;	
	
	/**
	 * 绘制区域
	 */
	public Frame bounds = new Frame ();
	
	/**
	 * 标题高度
	 */
	public int headerHeight = 24;
	
	/**
	 * 图像之间的间距
	 */
	public int cellGap = 10;
	
	/**
	 * 图像单元的宽度
	 */
	public int cellWidth = 96;
	
	/**
	 * 图像单元的高度
	 */
	public int cellHeight = 29;
	
	/**
	 * 行间距
	 */
	public int rowHeight = 29;
	
	/**
	 * 棋子大小
	 */
	public int pieceUnit = 20;
	
	/**
	 * 列数
	 */
	public int columns = 1;
	
	/**
	 * 内容高度
	 */
	public int contentHeight = 0;
	
	/**
	 * 垂直滚动的位置
	 */
	public int scrollY = 0;
	
	/**
	 * 字体
	 */
	public static int fontIndex = 5;
	
	/**
	 * 最近一次点击的位置
	 */
	public int touchX = 0;
	/**
	 * Together with touchX, this is the last pointer position. onDrag measures movement from it
	 * and then moves it to the newest point, so each drag step scrolls by the distance since the
	 * previous one.
	 */
	public int touchY = 0;
	
	/**
	 * 是否监听了
	 */
	public boolean listening = false;
	
	/**
	 * 移位了
	 */
	public boolean moved = false;
	
	/**
	 * 高亮序号
	 */
	public int highlightIndex = -1;
	
	/**
	 * 被选中的序号
	 */
	public int selectedIndex = -1;
	
	/**
	 * 鼠标按下的删除按钮对应的序号
	 */
	public int deleteIndex = -1;
	
	/**
	 * 自定义图文件列表
	 */
	public File[] customFiles = new File[0];
	
	/**
	 * 自定义图
	 */
	public BitmapHolder[] pieces = new BitmapHolder[0];
	
	/**
	 * 自定义图的宽
	 */
	public int[] pieceWidths = new int[0];
	
	/**
	 * 自定义图的高
	 */
	public int[] pieceHeights = new int[0];
	
	/**
	 * 小叉图
	 */
	public BitmapHolder deleteIcon = null;

	/**
	 * 监听器
	 */
	public BoardListener listener = null;
	
	/**
	 * 释放标志
	 */
	public boolean released = false;
	
	/**
	 * 是否已经准备完成
	 */
	public boolean ready = false;
	
	/**
	 * 是否处于按下状态
	 */
	public boolean touchPending = false;
	
	/**
	 * 是否需要重新布置
	 */
	public boolean layoutDirty = true;
	
	/**
	 * 构造函数
	 */
	public CustomPiecePanel (BoardController parent) {
		this.parent = parent;
		
		// A missing folder, a null listing or any exception leaves customCount at 0, so only the
		// three built-in slots are created.
		int customCount = 0;
		try {
			final File piecesDir = new File(new File(TT365.dataDir, "CH"), "qizis");
			if (piecesDir.exists()) {
				customFiles = piecesDir.listFiles();
				customCount = customFiles != null ? customFiles.length : 0;
			}
		} catch (Throwable t) {
		}
		// Slots 0 to 2 are the built-in pieces, and slot i from 3 upward maps to customFiles[i -
		// 3]; onRelease relies on the same mapping.
		pieces = new BitmapHolder[3 + customCount];
		pieceWidths = new int[3 + customCount];
		pieceHeights = new int[3 + customCount];
		
		// 内置棋子图的尺寸
		final int[] ws = {294, 210, 216};
		// Built-in sizes come from these fixed tables, not from the loaded bitmaps. They are only
		// used for the "WxH" label and the ImageInfo passed to the listener.
		final int[] hs = {98, 70, 72};
		for (int i = 0; i < 3; i++) {
			pieces[i] = new BitmapHolder();
			BitmapHolder.loadFromAssets(pieces[i], TT365.mainView.getResources().getAssets(), "chess/iimages/iconqizis/qizi" + (i + 1) + ".png", 1);
			pieceWidths[i] = ws[i];
			pieceHeights[i] = hs[i];
		}
		
		for (int i = 3; i < pieces.length; i++) {
			pieces[i] = new BitmapHolder();
			// If a custom file fails to load, its holder stays empty and its width and height keep
			// their default 0, so its label reads 0x0.
			try {
				BitmapHolder.loadFromFile(pieces[i], customFiles[i - 3], 1);
	            pieceWidths[i] = pieces[i].width;
	            pieceHeights[i] = pieces[i].height;
			} catch (Throwable t) {
			}
		}
		
		deleteIcon = new BitmapHolder();
		BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
		
		// layoutDirty starts true, so this call runs the layout with the bounds held now.
		// setBounds marks the layout dirty again so that the next draw recomputes it.
		layout ();

	}

	/**
	 * 上方按钮
	 */
	public CellView titleButton = new CellView ("自制棋子", 0);
	
	/**
	 * 网格起始位置偏移量
	 */
	public int gridTopOffset = 20;
	
	/**
	 * 布置
	 */
	private void layout () {
		if (layoutDirty == false) return;
		layoutDirty = false;
		
		// The cell width is rounded down to 4 plus seven piece units, and images are drawn 7 units
		// wide by 2 high. Example: screenWidth 720 and lineHeight 30 give cellGap 10, cellWidth
		// 720/3-10-2 = 228, pieceUnit 32, cellWidth 4+224 = 228 and cellHeight 68.
		cellGap = ChatLayout.lineHeight / 3;
		if (cellGap < 10) cellGap = 10;
		cellWidth = ChatLayout.screenWidth / 3 - cellGap - 2;
		pieceUnit = cellWidth / 7;
		cellWidth = 4 + pieceUnit * 7;
		// Below 96 px the width restarts from 96: pieceUnit becomes 13 and cellWidth becomes 95.
		if (cellWidth < 96) {
			cellWidth = 96;
			pieceUnit = cellWidth / 7;
			cellWidth = 4 + pieceUnit * 7;
		}
		cellHeight = 4 + pieceUnit * 2;
		rowHeight = cellHeight + 2 + ChatLayout.lineHeightBelow1;
		// The font slot comes from ChatLayout.fitTextIndex with a sample size label and two fifths
		// of the cell width. The field is static, and EndGamePanel reads it for its own size
		// labels.
		fontIndex = ChatLayout.fitTextIndex("200x200", cellWidth * 2 / 5, 1);
		
		headerHeight = ChatLayout.lineHeightBelow2 + 6;
		
		final int buttonWidth = (int)ChatLayout.getPaintBelow2().measureText("自制棋子") + 12;
		final int buttonHeight = ChatLayout.lineHeightBelow2 + 8;
		// The button is placed 10 px below the header and centred horizontally. Its stored top
		// ignores scrolling; draw and the touch handlers apply scrollY themselves.
		int y = bounds.top + headerHeight + 10;
		int x = bounds.left + (bounds.width - buttonWidth) / 2;
		titleButton.paintSlot = ChatLayout.indexBelow2;
		titleButton.setBounds(x, y, buttonWidth, buttonHeight);
		
		// The grid starts this far below the header: the button height plus 30 px of spacing.
		gridTopOffset = buttonHeight + 10 + 20;

		columns = bounds.width / (cellWidth + cellGap);
		if (columns <= 0) {
			columns = 1;
		}

		// The row count is the ceiling of pieces.length / columns, and each row takes rowHeight +
		// 10. Example: 5 pieces in 2 columns give 3 rows. When all rows fit in the area below the
		// header, scrolling is reset to the top.
		contentHeight = (pieces.length / columns + (pieces.length % columns != 0 ? 1 : 0)) * (rowHeight + 10) + gridTopOffset;
		if (bounds.height - headerHeight >= contentHeight) {
			scrollY = 0;
		}
		
		// 重新布局一次, 使间距均分
		columns = bounds.width / (cellWidth + cellGap);
		if (columns <= 0) {
			columns = 1;
		}
		// The leftover width is split into columns + 1 equal gaps, one left of each column and one
		// after the last. Example: width 720, cellWidth 228 and cellGap 10 give 720/238 = 3
		// columns and a gap of (720-684)/4 = 9.
		cellGap = (bounds.width - columns * cellWidth) / (columns + 1);
		if (cellGap <= 0) cellGap = 1;
		contentHeight = (pieces.length / columns + (pieces.length % columns != 0 ? 1 : 0)) * (rowHeight + 10) + gridTopOffset;
	}

	/**
	 * Set in onPress. postTouchDown and postTouchUp send the milliseconds elapsed since then as
	 * the event index.
	 */
	public long startTime = 0;
	
	/**
	 * 重绘
	 */
	private void redraw () {
		// Paints only this panel's rectangle straight onto the surface. It returns without
		// painting when there is no surface or the frame counter is below both minFrames and
		// maxFrames. Before the main view reaches stage 3, it calls isReady2 instead.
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
			} catch (Throwable t) {
			}
			// The canvas is posted only if lockCanvas returned one, and this happens even when
			// draw threw.
			if (surfaceLocked) {
				try {
					TT365.mainView.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
		}

	}
	
	/**
	 * 释放
	 */
	public final void release () {

		// The flag is set first so that draw returns at once instead of reading the bitmaps
		// recycled below.
		released = true;
		BitmapHolder.recycle(deleteIcon);
		deleteIcon = null;
		if (pieces != null) {
			for (int i = 0; i < pieces.length; i++) {
				BitmapHolder.recycle(pieces[i]);
				pieces[i] = null;
			}
		}
	}
	
	/**
	 * 设置区域
	 */
	public final void setBounds(int left, int top, int width, int height) {
		if (bounds.left == left && bounds.top == top && bounds.width == width && bounds.height == height) {
			return;
		}
		bounds.left = left;
		bounds.top = top;
		bounds.width = width;
		bounds.height = height;
		// Only marks the layout as stale; the sizes are recomputed at the start of the next draw.
		layoutDirty = true;
	}

	/**
	 * 绘制: 只能应用于要求锁得canvas的地方
	 */
	public final void draw(Canvas canvas) {
		if (released) return;
    	if (layoutDirty) {
    		layout();
    	}
    	// The REPLACE lets the title bar paint anywhere, the intersect below limits the grid to the
    	// content area, and the final REPLACE restores the full clip for later drawing.
    	canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    	// These are shared ChatLayout paints, so the colours and styles set here remain on them
    	// after draw returns.
    	final Paint upperPaint = ChatLayout.getPaintBelow1();
    	final Paint paint = ChatLayout.getPaintBelow2();
    	final Paint sizePaint = ChatLayout.paints[fontIndex];
    	
    	// 标题栏
        paint.setARGB(255, 0, 132, 132);
        canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + headerHeight, paint);
    	paint.setARGB(255, 0, 0, 0);
    	canvas.drawText("请选择棋子", bounds.left + 5, bounds.top + (headerHeight + ChatLayout.ascentBelow2) / 2, paint);
    	
    	// 背景
        paint.setARGB(255, 64, 64, 64);
        canvas.drawRect(bounds.left, bounds.top + headerHeight, bounds.left + bounds.width, bounds.top + bounds.height, paint);

        // Row tops start below the header and the button area, and move up as scrollY grows more
        // negative.
        int y = bounds.top + headerHeight + gridTopOffset + scrollY;
    	int i = 0;
    	canvas.clipRect(bounds.left, bounds.top + headerHeight, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
    	// 按钮随内容滚动, 绘制后恢复原位置
    	final int buttonTop = titleButton.top;
    	titleButton.top = scrollY + titleButton.top;
    	titleButton.draw(canvas);
    	titleButton.top = buttonTop;

    	// Walks down the grid row by row, drawing up to columns cells per row and advancing i. The
    	// loop ends when every piece is drawn or the next row would start below the panel.
    	while (true) {
    		if (y + rowHeight < headerHeight) {
    			// 不可见的行直接跳过
    			i += columns;
    		} else {
		        int x = bounds.left + cellGap;
		        for (int j = 0; j < columns; j++) {
		        	if (i >= pieces.length) {
		        		break;
		        	}
		        	upperPaint.setARGB(255, 255, 255, 255);
		        	canvas.drawRect(x, y, x + cellWidth, y + cellHeight, upperPaint);
		        	
		        	// Each image is centred in its white cell at 7 by 2 units, so all pieces
		        	// appear the same size whatever their file dimensions.
		        	pieces[i].drawable.setBounds(x + (cellWidth - pieceUnit * 7) / 2, y + (cellHeight - pieceUnit * 2) / 2, x + (cellWidth - pieceUnit * 7) / 2 + pieceUnit * 7, y + (cellHeight - pieceUnit * 2) / 2 + pieceUnit * 2);
		        	pieces[i].drawable.draw(canvas);
		        	
		        	// 自定义棋子显示删除按钮
		        	if (i >= 3 && (deleteIndex == i || selectedIndex == i)) {
		        		// The delete box is lineHeightBelow1 square, at least 14 px, right-aligned
		        		// just below the cell. onPress and onRelease hit-test the same rectangle.
		        		// It turns darker green while it is pressed.
		        		int s = ChatLayout.lineHeightBelow1;
		        		if (s < 14) s = 14;
		        		upperPaint.setARGB(255, 0, 255, 0);
		        		if (deleteIndex == i) {
		        			upperPaint.setARGB(255, 0, 128, 0);
		        		}
			        	canvas.drawRect(x + cellWidth - 1 - s - 1, y + cellHeight + 2, x + cellWidth - 1 - 1, y + cellHeight + 2 + s, upperPaint);
		        		deleteIcon.drawable.setBounds(x + cellWidth - 1 - s - 1, y + cellHeight + 2, x + cellWidth - 1 - 1, y + cellHeight + 2 + s);
		        		deleteIcon.drawable.draw(canvas);
		        	}
		        	// Pressed cells get a blue outline and highlighted cells a red one; when both
		        	// apply to the same cell, the pressed outline wins.
		        	if (selectedIndex == i) {
		        		paint.setARGB(255, 0, 0, 255);
		        		paint.setStyle(Paint.Style.STROKE);
			        	canvas.drawRect(x - 2, y - 2, x + cellWidth + 2, y + cellHeight + 2, paint);
			        	paint.setStyle(Paint.Style.FILL);
		        	} else if (highlightIndex == i) {
		        		paint.setARGB(255, 255, 0, 0);
		        		paint.setStyle(Paint.Style.STROKE);
			        	canvas.drawRect(x - 2, y - 2, x + cellWidth + 2, y + cellHeight + 2, paint);
			        	paint.setStyle(Paint.Style.FILL);
		        	}

	                sizePaint.setARGB(255, 0, 128, 192);
	                // The size label is centred under the cell in the font slot chosen by layout.
	                final String stuff = String.valueOf(pieceWidths[i]) + "x" + pieceHeights[i];
	                final float sw = sizePaint.measureText(stuff);
	                canvas.drawText(stuff, x + (cellWidth - sw) / 2, y + cellHeight + 4 + ChatLayout.ascents[fontIndex], sizePaint);
		        	x += (cellWidth + cellGap);
		        	i++;
		        	if (i >= pieces.length) {
		        		break;
		        	}
		        }
		        if (i >= pieces.length) {
		        	break;
		        }
    		}
    		y += (rowHeight + 10);
    		if (y >= bounds.top + bounds.height) break;
    	}
    	
    	// 滚动条
    	if ((bounds.height - headerHeight < contentHeight || scrollY < 0) && contentHeight > 0) {
    		final int top = bounds.top + headerHeight + (bounds.height - headerHeight) * (0 - scrollY) / contentHeight;
    		final int height = (bounds.height - headerHeight) * (bounds.height - headerHeight) / contentHeight;
    		final int w = TT365.getColumnCount();
    		paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
			canvas.drawRect(bounds.left + bounds.width - 1 - w, top, bounds.left + bounds.width - 1, top + height, paint);
    	}
    	
    	canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
	}

	/**
	 * 发送Hold消息
	 */
	public final void postTouchDown (int x, int y) {
		// Queues an event only while a scroll is being tracked. flags 1 marks it as a down event;
		// postTouchUp uses 2.
		if (listening) {
			Layout m = new Layout();
			m.flags = 1;
			m.left = x;
			m.top = y;
			m.index = (int)(System.currentTimeMillis() - startTime);
			TT365.touchHandler.enqueue(m);
		}
	}

	/**
	 * Touch事件
	 */
	@Override
	public final void onDrag(Layout ev) {
		boolean changed = false;
		if (listening) {
			// A scroll starts only once the pointer has moved at least lineHeight vertically.
			// After that, every move scrolls.
			int y = ev.top - touchY;
			if (y < 0) y = 0 - y;
			if (moved == true || y >= ChatLayout.lineHeight) {
				// The offset is clamped between the visible height minus the content height
				// (bottom) and 0 (top). Example: visible 400 and content 800 allow -400 to 0. When
				// the content is shorter than the area, the second clamp leaves 0.
				y = scrollY + ev.top - touchY;
				if (bounds.height - headerHeight - y > contentHeight) {
					y = bounds.height - headerHeight - contentHeight;
				}
				if (y > 0) {
					y = 0;
				}
				if (scrollY != y) {
					scrollY = y;
					moved = true;
					// Once scrolling starts, the title button loses its pressed look.
					if (titleButton.disabled) {
						titleButton.disabled = false;
					}
					changed = true;
				}
				touchX = ev.left;
				touchY = ev.top;
			}
		}
		
		if (changed) {
			redraw ();
		}
	}

	/**
	 * Touch Up事件
	 */
	@Override
	public final void onRelease(Layout ev) {
		try {
			// The flag is copied before it is cleared, because only a release with no scrolling
			// counts as a click.
			boolean moved = this.moved;
			listening = false;
			this.moved = false;
			touchPending = false;
			if (moved == false) {
		        final int x = ev.left;
		        final int y = ev.top;
				if (titleButton.disabled) {
					titleButton.disabled = false;
					titleButton.drawToSurface();
					// The touch y is shifted back by scrollY to match the button's unscrolled top.
					// A release on the button shows a not-supported dialog.
					if (titleButton.containsPoint(x, y - scrollY)) {
						TT365.mainView.showDialog("本功能暂不支持！", 0, null);
					}
				} else {
			        int oldSelectedIndex = selectedIndex;
			        int oldDeleteIndex = deleteIndex;
			        deleteIndex = selectedIndex = -1;
			        // Row and column come from integer division of the offset into the grid. A
			        // cell's hit area is the image plus the label strip, rowHeight + 10 tall, and
			        // the check after it rejects points in the gaps. The upper cellHeight selects
			        // the piece; the lower part hits the delete box only for custom pieces (index
			        // 3 and up).
			        final int row = (y - bounds.top - scrollY - headerHeight - gridTopOffset) / (rowHeight + 10);
			        final int column = (x - bounds.left - cellGap) / (cellWidth + cellGap);
			        final int left = bounds.left + cellGap + column * (cellWidth + cellGap);
			        final int t = bounds.top + scrollY + headerHeight + gridTopOffset + row * (rowHeight + 10);
					int selectedIndex = -1;
					int deleteIndex = -1;
			        if (x >= left && x < left + cellWidth && y >= t && y < t + rowHeight + 10) {
			            final int t1 = (row * columns + column);
			            if (t1 >= 0 && t1 < pieces.length) {
			            	if (y < t + cellHeight) {
			            		selectedIndex = t1;
				        	} else {
				        		int s = ChatLayout.lineHeightBelow1;
				        		if (s < 14) s = 14;
				        		if (t1 >= 3 && (x > left + cellWidth - 2 - s && y < t + cellHeight + 2 + s)) {
				        			deleteIndex = t1;
				        		}
				        	}
			            }
			        }
			        
			        // 按下与抬起在同一图像上时选中
			        if (oldSelectedIndex != -1 && oldSelectedIndex == selectedIndex) {
			            highlightIndex = selectedIndex;
			        }

			        if (oldSelectedIndex != -1 || highlightIndex != -1 || oldDeleteIndex != -1) {
			        	redraw ();
			        }
			        
			        // The listener is notified only for a click that pressed and released on the
			        // same piece image. It receives slot 1 and either the built-in asset name or
			        // the custom file.
			        if ((oldDeleteIndex == -1 || oldDeleteIndex != deleteIndex) && oldSelectedIndex != -1 && oldSelectedIndex == selectedIndex) {
			        	if (listener != null) {
			        		final ImageInfo item = new ImageInfo();
			        		item.frames = new AnimatedImage (pieces[highlightIndex]);
			        		item.width = pieceWidths[highlightIndex];
			        		item.height = pieceHeights[highlightIndex];
			        		if (highlightIndex < 3) {
			        			item.fileName = "chess/iimages/qz" + (highlightIndex + 1) + ".png";
			        		} else {
			        			item.file = customFiles[highlightIndex - 3];
			        		}
				        	listener.onImageLoaded(item, 1, 100, true);
			        	}
			        }
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Touch事件
	 * 测试坐标(touchX, touchY)位于一个图像单元内的一个按钮
	 */
	public final void onPress (int x, int y) {
		// Resets the drag state and records the start point and time used by onDrag and the posted
		// events.
		touchPending = true;
		startTime = System.currentTimeMillis();
		touchX = x;
		touchY = y;
		listening = false;
		moved = false;
		// The touch y is shifted by scrollY, as in onRelease, because the button's stored top is
		// unscrolled.
		if (titleButton.containsPoint(x, y - scrollY)) {

			titleButton.disabled = true;
			titleButton.drawToSurface();
		} else {
			
	        int oldSelectedIndex = selectedIndex;
	        int oldDeleteIndex = deleteIndex;
	        deleteIndex = selectedIndex = -1;
	        final int row = (y - bounds.top - scrollY - headerHeight - gridTopOffset) / (rowHeight + 10);
	        final int column = (x - bounds.left - cellGap) / (cellWidth + cellGap);
	        final int left = bounds.left + cellGap + column * (cellWidth + cellGap);
	        final int t = bounds.top + scrollY + headerHeight + gridTopOffset + row * (rowHeight + 10);
	        if (x >= left && x < left + cellWidth && y >= t && y < t + rowHeight + 10) {
	            final int t1 = (row * columns + column);
	            if (t1 >= 0 && t1 < pieces.length) {
	            	if (y < t + cellHeight) {
	            		selectedIndex = t1;
		        	} else {
		        		int s = ChatLayout.lineHeightBelow1;
		        		if (s < 14) s = 14;
		        		if (t1 >= 3 && (x > left + cellWidth - 2 - s && y < t + cellHeight + 2 + s)) {
		        			deleteIndex = t1;
		        		}
		        	}
	            }
	        }
	        
	        // Repaints only when the pressed piece or delete box changed.
	        if (oldSelectedIndex != selectedIndex || oldDeleteIndex != deleteIndex) {
	        	redraw ();
	        }
		}
		
		// 内容超出可见区域时才监听滚动
		if (bounds.height - headerHeight < contentHeight || scrollY < 0) {
			listening = true;
		}
		
		// Passes this panel to TT365.touchHandler.reset, the same handler on which postTouchDown
		// and postTouchUp enqueue events.
		TT365.touchHandler.reset(this);
	}

	/**
	 * Up事件
	 */
	public final void postTouchUp (int x, int y) {
		// Unlike postTouchDown, this queues the up event (flags 2) regardless of listening. Any
		// failure is swallowed.
		try {
			Layout m = new Layout();
			m.flags = 2;
			m.left = x;
			m.top = y;
			m.index = (int)(System.currentTimeMillis() - startTime);
			TT365.touchHandler.enqueue(m);
		} catch (Throwable t) {
			
		}
	}

}

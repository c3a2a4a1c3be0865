/*
 * Shows a scrollable grid of preset avatar tiles cut from one asset sheet, and reports a tapped
 * tile to a PickListener. The host sends pointer down, move and up to setSize, setPosition and
 * setScroll. A down on a cell highlights it, and an up on that same cell fires the listener. A
 * down anywhere else starts a drag that streams points to TT365.scroller, and scroll deltas come
 * back through onItemAction. Columns, gaps and contentHeight are worked out once, on the first
 * draw, so the bounds must be set before then.
 */
package com.tt365.imagepicker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.FileCache;
import com.tt365.LayoutPanel;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Frame;
import com.tt365.util.Layout;

public final class ImageGridView implements LayoutPanel, ListActionListener
{
	public int mode = 0;
	public FileCache host = null;
	public Frame bounds = new Frame();
	public boolean firstLayout = true;
	public int columnWidth = 0;
	/**
	 * Vertical shift of the grid, kept between bounds.height - contentHeight and 0, so it is zero
	 * or negative.
	 */
	public int scrollOffset = 0;
	/**
	 * Stays 0 unless the first draw finds more items than fit; while it is 0, neither dragging nor
	 * the scrollbar can happen.
	 */
	public int contentHeight = 0;
	public int maxScroll = 0;
	public int touchDownX = 0;
	public int lastX = 0;
	public int lastY = 0;
	public boolean dragging = false;
	public boolean moved = false;
	public int unusedCount = 0;
	public int unusedIndex = 0;
	public long pressTime = 0L;
	public boolean flinging = false;
	public int columns = 1;
	public int cellSize = 40;
	public int itemCount = 35;
	/**
	 * Cell highlighted by the current press, or -1; pointer up clears it.
	 */
	public int selectedIndex = -1;
	public int gapX = 15;
	public int gapY = 15;
	public PickListener listener = null;
	public boolean released = false;
	public boolean active = false;
	public BitmapHolder placeholder = null;

	/**
	 * Repaints only this view's rectangle by locking that area of the shared surface, drawing and
	 * posting. It does this only once the surface view's frame counter has reached its limits and
	 * its stage is at least 3; at a lower stage it calls isReady2 instead. All errors are
	 * swallowed, and the canvas is posted only if the lock succeeded.
	 */
	private void drawGrid() {
		try {
			if (TT365.surfaceView != null
					&& (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames
							|| TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
				if (TT365.surfaceView.stage >= 3) {
					Canvas canvas = null;
					boolean locked = false;
					try {
						canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
						if (canvas != null) {
							locked = true;
							draw(canvas);
						}
					} catch (Throwable t2) {
					}
					if (locked) {
						try {
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						} catch (Throwable t3) {
						}
					}
				} else {
					TT365.surfaceView.isReady2();
				}
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public final void layoutTopBox() {
	}

	/**
	 * Pointer down. The column and row come from dividing by the cell pitch, and the point must
	 * also lie in the last cellSize pixels of that pitch, so the leading gap does not count. With
	 * left 0, cellSize 40 and gapX 15, x 70 gives column 1 in the range 70 to 109, which is a hit;
	 * x 60 also gives column 1 but lands in the gap.
	 */
	@Override
	public final void setSize(int x, int y) {
		lastX = x;
		lastY = y;
		int k = (x - bounds.left) / (cellSize + gapX);
		int l = (y - bounds.top - scrollOffset) / (cellSize + gapY);
		int i1 = columns * l + k;
		if (k < columns)
			if (i1 < itemCount)
				if (x >= bounds.left + (k + 1) * (cellSize + gapX) - cellSize)
					if (x < bounds.left + (k + 1) * (cellSize + gapX))
						if (y >= bounds.top + scrollOffset + (l + 1) * (cellSize + gapY) - cellSize)
							if (y < bounds.top + scrollOffset + (l + 1) * (cellSize + gapY))
								selectedIndex = i1;
		// A hit repaints at once to show the highlight; a miss opens a scroller session and
		// records a flags 0 start point, but only when there is something to scroll.
		if (selectedIndex != -1) {
			drawGrid();
		} else {
			flinging = TT365.scroller.beginSession(this);
			if (contentHeight > bounds.height || scrollOffset < 0) {
				lastY = y;
				moved = false;
				dragging = true;
				TT365.scroller.setAxis(2);
				pressTime = System.currentTimeMillis();
				Layout touchevent = new Layout();
				touchevent.flags = 0;
				touchevent.left = x;
				touchevent.top = y;
				touchevent.index = 0;
				TT365.scroller.addPoint(touchevent);
			}
		}
	}

	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		if (bounds.left != left || bounds.top != top || bounds.width != width || bounds.height != height) {
			bounds.left = left;
			bounds.top = top;
			bounds.width = width;
			bounds.height = height;
		}
	}

	@Override
	public final void setVisible(boolean flag) {
	}

	/**
	 * Pointer move. While a drag is under way, moves are ignored until the pointer has travelled
	 * ChatLayout.lineHeight pixels vertically. After that, each move goes to the scroller as a
	 * flags 1 point stamped with the milliseconds since the press.
	 */
	@Override
	public final void setPosition(int i, int j) {
		if (dragging) {
			if (!moved) {
				int k = j <= lastY ? lastY - j : j - lastY;
				if (k < ChatLayout.lineHeight)
					return;
				moved = true;
			}
			lastX = i;
			lastY = j;
			Layout touchevent = new Layout();
			touchevent.flags = 1;
			touchevent.left = i;
			touchevent.top = j;
			touchevent.index = (int) (System.currentTimeMillis() - pressTime);
			TT365.scroller.addPoint(touchevent);
			flinging = false;
			return;
		} else {
			return;
		}
	}

	@Override
	public final void setEnabled(boolean flag) {
	}

	/**
	 * After this, draw returns at once.
	 */
	@Override
	public final void reset2() {
		released = true;
		BitmapHolder.recycle(placeholder);
		placeholder = null;
	}

	/**
	 * Pointer up. If a cell was highlighted, the highlight is cleared, and the listener gets the
	 * tile sheet and index only when the up lands on the same cell; the view repaints either way.
	 * Otherwise, a drag that moved ends with a flags 2 point.
	 */
	@Override
	public final void setScroll(int i, int j) {
		try {
			boolean flag = true;
			if (selectedIndex != -1) {
				int k = selectedIndex;
				if (selectedIndex != -1)
					selectedIndex = -1;
				else
					flag = false;
				int l = (i - bounds.left) / (cellSize + gapX);
				int i1 = (j - bounds.top - scrollOffset) / (cellSize + gapY);
				int j1 = columns * i1 + l;
				if (l < columns)
					if (j1 < itemCount)
						if (i >= bounds.left + (l + 1) * (cellSize + gapX) - cellSize)
							if (i < bounds.left + (l + 1) * (cellSize + gapX))
								if (j >= bounds.top + scrollOffset + (i1 + 1) * (cellSize + gapY) - cellSize)
									if (j < bounds.top + scrollOffset + (i1 + 1) * (cellSize + gapY))
										if (k == j1) {
											BitmapHolder bitmapholder = placeholder;
											if (listener != null)
												listener.onItemSelected(bitmapholder, j1, true);
										}
				if (flag)
					drawGrid();
			} else {
				boolean flag1 = moved;
				if (!dragging || !moved) {
					dragging = false;
					moved = false;
				} else {
					dragging = false;
					moved = false;
					Layout touchevent = new Layout();
					touchevent.flags = 2;
					touchevent.left = i;
					touchevent.top = j;
					touchevent.index = (int) (System.currentTimeMillis() - pressTime);
					TT365.scroller.addPoint(touchevent);
				}
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	@Override
	public final boolean isPlaying() {
		return true;
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final void release() {
	}

	@Override
	public final boolean isReady() {
		return true;
	}

	@Override
	public final Frame getController() {
		return bounds;
	}

	/**
	 * Draws nothing after reset2.
	 */
	@Override
	public final void draw(Canvas canvas) {
		if (!released) {
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
			if (firstLayout && firstLayout) {
				firstLayout = false;
				gapX = ChatLayout.lineHeight / 2;
				// With width 400, lineHeight 20 and cellSize 50, a gapX of 10 gives (400 - 10) /
				// 60 = 6 columns, and the leftover is then spread as (400 - 10 - 300) / 7 = 12
				// pixels per gap.
				columns = (bounds.width - gapX) / (cellSize + gapX);
				if (columns <= 0)
					columns = 1;
				gapX = (bounds.width - gapX - cellSize * columns) / (columns + 1);
				gapY = gapX;
				// If every row fits, the grid does not scroll and the gaps widen to fill the
				// width, (400 - 300) / 7 = 14 here. Otherwise a partial last row counts as a full
				// one, so 35 items in 6 columns make 6 rows and 6 * 62 + 12 = 384.
				if (bounds.height / (cellSize + gapY) * columns >= itemCount) {
					scrollOffset = 0;
					gapX = (bounds.width - cellSize * columns) / (columns + 1);
					gapY = gapX;
				} else {
					int i = itemCount / columns;
					contentHeight = (itemCount % columns == 0 ? i : i + 1) * (cellSize + gapY) + gapY;
				}
			}
			try {
				if(released) {
					return;
				}
				int itm = 0;
				Paint paint1, paint = ChatLayout.getSizePaint();
				paint1 = ChatLayout.getPaintBelow2();
				paint.setARGB(255, 64, 64, 64);
				canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
				int j1 = bounds.top + scrollOffset + gapY;
				do {
					int i2 = j1 + cellSize;
					if (i2 >= bounds.top) {
						int k = bounds.left + gapX;
						for (int kEls = 0; kEls < columns; kEls++) {
							int row = itm + kEls;
							try {
								if (row >= itemCount)
									break;
								// the placeholder is a sheet of 7 x 5 tiles, one tile per item
								int tileRow = row / 7;
								int column = row % 7;
								canvas.clipRect(k, j1, k + cellSize, j1 + cellSize, Region.Op.INTERSECT);
								// The whole 7 by 5 sheet is scaled to 7 by 5 cells and shifted so
								// the wanted tile lands on this cell. Item 9 is tile row 1, column
								// 2, so the sheet starts 2 cells left of and 1 cell above the
								// cell.
								placeholder.drawable.setBounds(k - cellSize * column, j1 - cellSize * tileRow, k - column * cellSize + cellSize * 7, j1 - tileRow * cellSize + cellSize * 5);
								placeholder.drawable.draw(canvas);
								// Resets the clip so the next cell's intersect starts from the
								// view's bounds.
								canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.REPLACE);
								if (selectedIndex == row) {
									paint.setARGB(255, 255, 255, 0);
									paint.setStyle(Paint.Style.STROKE);
									canvas.drawRect(k - 2, j1 - 2, k + cellSize + 2, j1 + cellSize + 2, paint);
									paint.setStyle(Paint.Style.FILL);
								}
							} catch (Throwable throwable) {
								throwable.printStackTrace();
							}
							k += cellSize + gapX;
						}
					}
					j1 += cellSize + gapY;
					itm += columns;
				} while (j1 < bounds.top + bounds.height && itm < itemCount);
				// The thumb shows the visible fraction of the content: with height 400,
				// contentHeight 800 and scrollOffset -200, it is 200 pixels tall and starts 100
				// pixels down.
				if (dragging && contentHeight > 0) {
					int starty = -scrollOffset;
					int height = bounds.height;
					if (contentHeight <= 0)
						contentHeight = 1;
					int rectheight = height * height / contentHeight;
					int k1 = starty * height / contentHeight;
					int l1 = TT365.getColumnCount();
					paint1.setARGB(255, 0, 132, 132);
					canvas.drawRect(bounds.left + bounds.width - 1 - l1, bounds.top + 2 + k1, bounds.left + bounds.width - 1, bounds.top + 2 + k1 + rectheight,
							paint1);
				}
			} catch (Throwable throwable1) {
				throwable1.printStackTrace();
			}
		}
	}

	/**
	 * Adds the scroller's delta from touchevent.height and clamps the result between bounds.height
	 * - contentHeight and 0. With height 400, contentHeight 600, offset -150 and delta -100, the
	 * value -250 becomes -200; if the content is shorter than the view, the result is 0.
	 */
	@Override
	public final void onItemAction(Layout touchevent, int i) {
		boolean flag = false;
		if (touchevent != null) {
			int j = touchevent.height;
			if (j != 0) {
				int k = j + scrollOffset;
				if (bounds.height - k > contentHeight)
					k = bounds.height - contentHeight;
				if (k > 0)
					k = 0;
				if (k != scrollOffset) {
					scrollOffset = k;
					flag = true;
				}
				if (flag)
					drawGrid();
			}
		}
	}

	/**
	 * Cells are two and a half line heights, capped at TT365.sizeEm.
	 */
	public ImageGridView(FileCache filecache, int i) {
		host = filecache;
		mode = 0;
		cellSize = (ChatLayout.lineHeight * 2) + ChatLayout.lineHeight / 2;
		if (cellSize > TT365.sizeEm)
			cellSize = TT365.sizeEm;
		if (placeholder == null) {
			placeholder = new BitmapHolder();
			BitmapHolder.loadFromAssets(placeholder, TT365.mainView.getResources().getAssets(), "tt/iimages/tt_touxiang_4.png", 1);
		}
	}
}

/*
 * Draws a clipped, framed list of text rows, with optional per-row icons, check marks, arrows and
 * disabled colouring, scrolled vertically by scrollOffset, and turns touches into row clicks.
 * labels sets the row count; the other per-row arrays may be shorter, because draw checks their
 * lengths. onTouchDown picks the pressed row and then, depending on transport, resets
 * TT365.touchDispatcher or opens a TT365.scroller session that later moves and the release are fed
 * to. The onDrag(Layout), onItemAction and onRelease(Layout) callbacks apply scroll steps and
 * releases. Scrolling starts only after a move of one line height, and a click goes to listener
 * only when the release lands on the pressed row without scrolling.
 */
package com.tt365.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.ScrollListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

/**
 * 通用可滚动列表组件。
 */
public final class ScrollableList implements ListActionListener, ScrollListener {

	public int kind = 0;

	/** 列表框标题图标 */
	public static BitmapHolder headerIcon = null;
	/** 选中标记图标 */
	public static BitmapHolder selectedIcon = null;
	/** 下级菜单箭头图标：0=普通，1=选中 */
	public static BitmapHolder[] radioIcons = new BitmapHolder[2];

	/** 列表框边界 */
	public Frame bounds = new Frame();

	/**
	 * Row pitch for drawing and for every hit test; setRowHeight changes it without repainting.
	 */
	private int rowHeight = 24;
	/** 标签文本 X 偏移量 */
	public int textOffset = 13;

	/** 按下的行 */
	public int pressedRow = -1;
	/** 保持选中的行 */
	public int focusedRow = -1;
	/** 以蓝色文字显示的行 */
	public int hoverRow = -1;

	public boolean dragging = false;
	/** 是否正在触摸 */
	public boolean touching = false;
	public boolean enabled = false;

	/** 列表项目图标 */
	public BitmapHolder[] itemIcons = new BitmapHolder[0];
	/** 图标背景颜色 */
	public ArgbColor[] itemColors = new ArgbColor[0];

	/** 列表项目标签 */
	public String[] labels = new String[0];
	/** 选中标记显示状态 */
	public boolean[] checked = new boolean[0];
	/** 下级菜单箭头显示状态 */
	public boolean[] hasArrow = new boolean[0];
	/** 项目是否可用，不可用的项目以暗红色显示 */
	public boolean[] enabledItems = new boolean[0];

	/**
	 * Receives onItemClick with the row index, its label and this list.
	 */
	public ItemClickListener listener = null;

	/**
	 * With 0, touch events go through TT365.touchDispatcher. With any other value, they go through
	 * TT365.scroller.
	 */
	public int transport = 0;
	/**
	 * Total height of all rows, set only by draw when the content overflows or is scrolled. The
	 * scroll clamps read it, so while it is 0, any upward scroll snaps back to 0.
	 */
	public int contentHeight = 0;
	/**
	 * 0 when the first row is at the top and negative when scrolled down; rows are drawn and
	 * hit-tested shifted by this amount.
	 */
	public int scrollOffset = 0;
	/**
	 * Last touch point. Forwarded moves update it, so each drag step is measured from the previous
	 * point.
	 */
	public int downX = 0;
	public int downY = 0;
	/**
	 * True from a press until the release or the end of a scroll.
	 */
	public boolean touchActive = false;
	/**
	 * Set once a drag passes one line height; after that, the press no longer counts as a click.
	 */
	public boolean scrolling = false;
	/**
	 * Holds the return value of scroller.beginSession and is cleared by the first forwarded move.
	 */
	public boolean flingPending = false;
	/**
	 * Press time; forwarded events carry the milliseconds since it in their index field.
	 */
	public long downTime = 0;

	/**
	 * Stores the touch route, the label x offset and kind; rows and geometry come later through
	 * the public arrays and setBounds.
	 */
	public ScrollableList(int transportMode, int labelDx, int listType) {
		transport = transportMode;
		textOffset = labelDx;
		kind = listType;
	}

	/**
	 * Needs no work in this list.
	 */
	@Override
	public final void layoutTopBox() {
	}

	public final void setRowHeight(int h) {
		rowHeight = h;
	}

	/**
	 * Stores the box without repainting.
	 */
	public final void setBounds(int a, int b, int c, int d) {
		if (bounds.left != a || bounds.top != b || bounds.width != c || bounds.height != d) {
			bounds.left = a;
			bounds.top = b;
			bounds.width = c;
			bounds.height = d;
		}
	}

	public final void draw(Canvas g) {
		try {
			g.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Region.Op.REPLACE);
			Paint paint = ChatLayout.getPaintBelow1();
			// 框体背景
			paint.setARGB(255, 0xD9, 0xD6, 0xD0);
			// Fills the whole box before any rows are drawn.
			g.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top
					+ bounds.height, paint);

			// 绘制列表项目
			int y = scrollOffset + bounds.top + 2;
			int iconColSpan = 0;
			// When an icon array is present, labels move right by lineHeightBelow1 plus a third of
			// it: 18 gives 24.
			if (itemIcons.length > 0) {
				iconColSpan = (ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3);
			}

			// Clips rows to the box so a partly scrolled row cannot spill over. The REPLACE at the
			// end restores the full screen for the frame.
			g.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top
					+ bounds.height, Region.Op.INTERSECT);

			int textX = bounds.left + textOffset + iconColSpan;
			for (int i = 0; i < labels.length; i++) {
				// Rows begin 2 px inside the box, shifted by scrollOffset. Rows wholly above the
				// box are skipped, and the loop stops at the first row that starts below it;
				// partly visible rows are cut by the clip.
				if (y + rowHeight >= bounds.top + 2) {
					if (y > bounds.top + bounds.height - 2) {
						break;
					}
					int red = 0;
					int green = 0;
					int blue = 0;
					// Pressed or focused rows get a blue bar with white text; hovered rows get
					// blue text only.
					if (pressedRow == i || focusedRow == i) {
						paint.setARGB(255, 0, 0, 255);
						g.drawRect(bounds.left + 3,
								y + 1, bounds.left
										+ bounds.width - 3, y + rowHeight,
								paint);
						red = 255;
						green = 255;
						blue = 255;
					} else if (hoverRow == i) {
						blue = 255;
					}

					// 绘制可选图标
					if (i < itemIcons.length && itemIcons[i] != null) {
						// Icons are 2/3 of lineHeightBelow1 but at least 14 px, centred in the
						// column between left+2 and the label start.
						int itemIconLen = ChatLayout.lineHeightBelow1 * 2 / 3;
						if (itemIconLen < 14) {
							itemIconLen = 14;
						}
						int icx = bounds.left + 2;
						icx += (textX - icx - itemIconLen) / 2;
						int icy = y + (rowHeight - itemIconLen) / 2;
						if (itemColors != null && itemColors.length > i
								&& itemColors[i] != null) {
							paint.setColor(itemColors[i].getArgb());
							g.drawRect(icx, icy, icx + itemIconLen, icy
									+ itemIconLen, paint);
						}
						itemIcons[i].drawable.setBounds(icx, icy, icx + itemIconLen, icy + itemIconLen);
						itemIcons[i].drawable.draw(g);
					}
					// 绘制选中标记
					if (checked.length > i && checked[i]) {
						// The check mark is at least 7 px, centred the same way; selectedIcon must
						// be set before any checked row is drawn.
						int xs = ChatLayout.lineHeightBelow1 * 2 / 3;
						if (xs < 7) {
							xs = 7;
						}
						int cclx = bounds.left + 2;
						cclx += (textX - cclx - xs) / 2 ;
						int ccly = (rowHeight - xs) / 2;
						selectedIcon.drawable.setBounds(cclx, y + ccly, cclx + xs, y
								+ ccly + xs);
						selectedIcon.drawable.draw(g);
					}
					// Disabled rows use dark red, which overrides the pressed and hover colours.
					if (enabledItems != null && enabledItems.length > i
							&& !enabledItems[i]) {
						paint.setARGB(255, 96, 0, 0);
					} else {
						paint.setARGB(255, red, green, blue);
					}
					textX = bounds.left + textOffset + iconColSpan;
					g.drawText(labels[i], textX,
							(rowHeight - ChatLayout.lineHeightBelow1) / 2
							+ y + ChatLayout.ascentBelow1, paint);
					
					// 绘制下级菜单箭头
					if (hasArrow.length > i && hasArrow[i]) {
						// The second arrow image is used on a pressed or focused row.
						int aIndex = 0;
						if (pressedRow == i || focusedRow == i) {
							aIndex = 1;
						}
						// The arrow is 2/3 of lineHeightBelow1 high, and its width is 2/3 of that;
						// at 9 or less it becomes 9 high and 7 wide. With 24 it is 16 high and 10
						// wide, ending 9 px from the right edge.
						int sizeDim = ChatLayout.lineHeightBelow1 * 2 / 3;
						int larrow = 7;
						if (sizeDim <= 9) {
							sizeDim = 9;
						} else {
							larrow = sizeDim * 2 / 3;
						}
						int cclx = bounds.left + bounds.width - 9 - larrow;
						radioIcons[aIndex].drawable.setBounds(cclx, (rowHeight - sizeDim) / 2 + y, cclx + larrow, (rowHeight - sizeDim) / 2 + y + sizeDim);
						radioIcons[aIndex].drawable.draw(g);
					}
				}
				y += rowHeight;
			}

			// 绘制滚动条
			if (rowHeight * labels.length > bounds.height - 4 || scrollOffset != 0) {
				// Example: 10 rows of 24 in a box 104 high give ch 240 and a track of 100, so the
				// thumb is 100*100/240 = 41 high; at offset -48 it starts 48*100/240 = 20 px down.
				int ch = rowHeight * labels.length;
				if (ch > 0) {
					contentHeight = ch;
					int visible = bounds.height - 4;
					int scrolled = -scrollOffset;
					int trackH = bounds.height - 4;
					int thumbH = trackH * visible / ch;
					int thumbY = scrolled * trackH / ch;
					// The bar width is taken from TT365.getColumnCount().
					int barWidth = TT365.getColumnCount();
					paint.setARGB(255, 0, 0x84, 0x84);
					g.drawRect(bounds.left + bounds.width - 3 - barWidth, bounds.top + 2
							+ thumbY, bounds.left + bounds.width - 3,
							bounds.top + 2 + thumbY + thumbH, paint);
				}
			}

			g.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Region.Op.REPLACE);
			TT365.drawFrame(g, bounds);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// On failure the full-screen clip is still restored, so later drawing on this canvas
			// is not cut to the box.
			g.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Region.Op.REPLACE);
		}
	}

	@Override
	public final void onDrag(Layout event) {
		// Acts only when the rows overflow the box or the list is already scrolled.
		if (rowHeight * labels.length > bounds.height - 4 || scrollOffset != 0) {
			int delta = event.top - downY;
			if (delta != 0) {
				if (!scrolling) {
					// Until the move reaches one line height it is treated as a possible tap;
					// after that scrolling starts and the pressed row is dropped.
					int absD = delta < 0 ? -delta : delta;
					// 确保拖动距离超过行高，否则为点击
					if (absD < ChatLayout.lineHeight) {
						return;
					}
					scrolling = true;
					pressedRow = -1;
				}
				// downY follows the finger, so each call applies only the new movement.
				downY = event.top;
				// Clamp example: box 104 high and contentHeight 240 allow offsets 0 to -140, so
				// -150 becomes 100-240 = -140.
				int newOffset = scrollOffset + delta;
				// clamp
				if (newOffset > 0) {
					newOffset = 0;
				} else {
					int maxScroll = bounds.height - 4;
					if (maxScroll - newOffset > contentHeight) {
						newOffset = Math.min(0, maxScroll - contentHeight);
					}
				}
				if (scrollOffset != newOffset) {
					scrollOffset = newOffset;
					redraw();
				}
			}
		}
	}

	@Override
	public final void onItemAction(Layout event, int deltaY) {
		if (rowHeight * labels.length > bounds.height - 4 || scrollOffset != 0) {
			// 按事件中的位移量滚动
			int wheelRotation = event.height;
			// Scrolls by event.height, using the same clamp as onDrag(Layout).
			if (wheelRotation != 0) {
				int newOffset = scrollOffset + wheelRotation;
				if (newOffset > 0) {
					newOffset = 0;
				} else {
					int maxScroll = bounds.height - 4;
					if (maxScroll - newOffset > contentHeight) {
						newOffset = Math.min(0, maxScroll - contentHeight);
					}
				}
				if (scrollOffset != newOffset) {
					scrollOffset = newOffset;
					redraw();
				}
			}
		}
	}

	public final boolean contains(int lx, int ly) {
		return lx >= bounds.left && lx < bounds.left + bounds.width
				&& ly >= bounds.top && ly < bounds.top + bounds.height;
	}

	public final int getRowHeight() {
		return rowHeight;
	}

	/**
	 * Scrolls just far enough that the blue row (hoverRow) lies inside the box.
	 */
	public final void ensureSelectionVisible() {
		// Example: row height 24, box 104 high, offset 0 and hoverRow 5 give rowTop 120, so the
		// offset becomes 100-120-24 = -44. It does not repaint.
		if (hoverRow < 0) {
			return;
		}
		int rowTop = hoverRow * rowHeight;
		if (rowTop + scrollOffset < 0) {
			scrollOffset = -rowTop;
		} else if (rowTop + rowHeight + scrollOffset > bounds.height - 4) {
			scrollOffset = bounds.height - 4 - rowTop - rowHeight;
		}
	}

	public final void onTouchDown(int lx, int ly) {
		touching = true;
		downX = lx;
		downY = ly;
		scrolling = false;
		touchActive = false;
		int prevFocused = focusedRow;
		// Integer division. With bounds.top 100, offset -48 and row height 24, a touch at y 110
		// gives (110-100-2+48)/24 = 2.
		int idx = (ly - bounds.top - 2 - scrollOffset) / rowHeight;
		if (idx >= 0 && idx < labels.length) {
			pressedRow = idx;
		} else {
			pressedRow = -1;
		}
		// Pressing any row other than the focused row clears the focus.
		if (pressedRow != focusedRow) {
			focusedRow = -1;
		}
		if (pressedRow != -1 || prevFocused != focusedRow) {
			redraw();
		}
		// Transport 0 hands the gesture to touchDispatcher. Any other value opens a scroller
		// session and forwards this press as a point with flags 0, while moves use 1 and the
		// release uses 2.
		if (transport == 0) {
			TT365.touchDispatcher.reset(this);
			touchActive = true;
			downTime = System.currentTimeMillis();
		} else {
			flingPending = TT365.scroller.beginSession(this);
			touchActive = true;
			TT365.scroller.setAxis(2);
			downTime = System.currentTimeMillis();
			// 转发按下事件到连接线程
			Layout event = new Layout();
			event.flags = 0;
			event.left = lx;
			event.top = ly;
			event.index = 0;
			TT365.scroller.addPoint(event);
		}
	}

	public final void onDrag(int lx, int ly) {
		if (rowHeight * labels.length > bounds.height - 4 || scrollOffset != 0) {
			// On the dispatcher route every move is queued, with no threshold applied here.
			if (transport == 0) {
				Layout event = new Layout();
				event.flags = 1;
				event.left = lx;
				event.top = ly;
				event.index = (int) (System.currentTimeMillis() - downTime);
				TT365.touchDispatcher.enqueue(event);
			} else if (touchActive) {
				int dx, dy;
				if (ly > downY) {
					dy = ly - downY;
				} else {
					dy = downY - ly;
				}
				if (lx > downX) {
					dx = lx - downX;
				} else {
					dx = downX - lx;
				}
				// On the scroller route, only vertical travel of one line height starts a scroll;
				// earlier moves are dropped.
				if (!scrolling) {
					if (dy < ChatLayout.lineHeight) {
						return;
					}
					scrolling = true;
					pressedRow = -1;
				}
				downX = lx;
				downY = ly;
				Layout event = new Layout();
				event.flags = 1;
				event.left = lx;
				event.top = ly;
				event.index = (int) (System.currentTimeMillis() - downTime);
				TT365.scroller.addPoint(event);
				flingPending = false;
			}
		}
	}

	@Override
	public final void onRelease(Layout e) {
		// A press that turned into a scroll ends without a click.
		if (scrolling) {
			scrolling = false;
			touchActive = false;
			return;
		}
		scrolling = false;
		touchActive = false;
		int prevPressed = pressedRow;
		int off = e.top - bounds.top - 2 - scrollOffset;
		// Offsets above the first row map to -1 explicitly, because integer division would
		// truncate small negatives to row 0.
		int idx = off < 0 ? -1 : off / rowHeight;
		pressedRow = -1;
		if (prevPressed != -1) {
			redraw();
			// A click needs the release on the same row as the press; the pressed row is cleared
			// and repainted either way.
			if (idx == prevPressed && idx >= 0 && idx < labels.length) {
				if (listener != null) {
					listener.onItemClick(idx, labels[idx], this);
				}
			}
		}
	}

	/**
	 * On the connection route a finished scroll is forwarded. Otherwise the release is handled
	 * locally, after scrolling is cleared, so onRelease(Layout) can report a click.
	 */
	public final void onRelease(int lx, int ly) {
		touching = false;
		// The dispatcher route queues the release as a flags 2 event.
		if (transport == 0) {
			Layout event = new Layout();
			event.flags = 2;
			event.left = lx;
			event.top = ly;
			event.index = (int) (System.currentTimeMillis() - downTime);
			TT365.touchDispatcher.enqueue(event);
		} else {
			if (touchActive) {
				// A finished scroll goes to the scroller; any other release is handled locally as
				// a possible click.
				if (scrolling) {
					touchActive = false;
					scrolling = false;
					// 转发到连接线程
					Layout event = new Layout();
					event.flags = 2;
					event.left = lx;
					event.top = ly;
					event.index = (int) (System.currentTimeMillis() - downTime);
					TT365.scroller.addPoint(event);
				} else {
					touchActive = false;
					scrolling = false;
					Layout e1 = new Layout();
					e1.left = lx;
					e1.top = ly;
					onRelease(e1);
				}
			} else {
				touchActive = false;
				scrolling = false;
				Layout e1 = new Layout();
				e1.left = lx;
				e1.top = ly;
				onRelease(e1);
			}
		}
	}

	/**
	 * Same partial repaint as in the popup: it draws only after the frame counter thresholds are
	 * met, defers to isReady2() below stage 3, and swallows every failure.
	 */
	public final void redraw() {
		try {
			if (TT365.surfaceView != null
					&& (TT365.mainView.frameCounter >= TT365.mainView.minFrames || TT365.mainView.frameCounter >= TT365.mainView.maxFrames)) {
				if (TT365.mainView.stage < 3) {
					TT365.mainView.isReady2();
					return;
				}
				// 定向刷新
				Canvas g = null;
				boolean locked = false;
				try {
					g = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
					if (g != null) {
						locked = true;
						draw(g);
					}
				} catch (Throwable ex) {
				}
				if (locked) {
					try {
						TT365.mainView.holder.unlockCanvasAndPost(g);
					} catch (Throwable ex) {
					}
				}
			}
		} catch (Throwable ex) {
			// 发生异常，不让错误传播到外层
		}
	}
}

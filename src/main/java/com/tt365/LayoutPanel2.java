/*
 * Lists layout files, either two fixed asset entries or the ".buju" files in a "bujus" folder
 * under the data directory, as a scrollable list with an open button on each row. Touch down, move
 * and up arrive through setSize, setPosition and setScroll. Drag points go to the shared
 * TT365.scroller, which calls back onItemAction with a delta that is clamped into scrollOffset.
 * Opening a row reads its first 25 bytes and hands them to the ViewCallback. A tap on a row shows
 * a two-item menu that posts a confirm event; reset deletes the selected file, release2 deletes
 * all of them, and both reload the list. Row metrics are recomputed lazily in draw while
 * needsLayout is set.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.util.FileUtil;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public final class LayoutPanel2 extends ChatLayout implements LayoutPanel, ItemClickListener, ListActionListener {
	/**
	 * Passed to each open button's constructor; the constructor sets it to 0.
	 */
	public int type = 0;
	public String folderName = null;
	public ViewCallback listener = null;
	public boolean fromAssets = false;
	/**
	 * Panel rectangle from setBounds4; draw and drawToSurface limit themselves to it.
	 */
	public Frame bounds = new Frame();
	public MoveType backButton = null;// 返回按钮。
	public CellView systemLayoutButton = null;
	public Object lock = new Object();

	/**
	 * Index-aligned with openButtons; draw rebuilds the buttons whenever the two lengths differ.
	 */
	public QiPuFile[] layouts = new QiPuFile[0];
	public CellView[] openButtons = new CellView[0];// 每行的打开按钮。
	public boolean needsLayout = true;// 是否需要重新布局。
	public int headerHeight = 0;// 顶部标题高度。
	public int rowHeight = 0;// 一行的高度。
	public int contentHeight = 0;// 所有项目的总高度。
	/**
	 * Set on touch-down over an open button and consumed on the next touch-up.
	 */
	public int pendingOpenIndex = -1;// 按下的打开按钮索引。
	public int highlightIndex = -1;// 按下选中项目索引。
	public int selectedIndex = -1;// 当前选中的项目索引。
	/**
	 * Never positive: draw resets it to 0 and onItemAction clamps it at 0, so more negative values
	 * move the rows up.
	 */
	public int scrollOffset = 0;// 竖向滚动偏移。
	public int touchX = 0;
	public int touchY = 0;
	public boolean dragging = false;// 是否拖动中。
	public boolean moved = false;// 是否已移动。
	/**
	 * Base for the elapsed milliseconds carried in each scroller point's index.
	 */
	public long touchStartTime = 0;
	// 是否处于按下状态。
	public boolean touchDown = false;
	public boolean pressed = false;
	public ScrollList menu = null;
	/**
	 * Set when a tap outside the menu closes it, so the matching touch-up is swallowed instead of
	 * selecting a row.
	 */
	public boolean menuDismissed = false;
	public boolean deleteAll = false;// 是否删除全部。

	public LayoutPanel2(String folderName, ViewCallback listener, boolean fromAssets, int index) {
		this.folderName = folderName;
		this.listener = listener;
		this.fromAssets = fromAssets;
		this.type = 0;
		this.backButton = new MoveType("返回", 2);
		this.setBottomItem(this.backButton);
		this.systemLayoutButton = new CellView("系统布局", 0);
		this.systemLayoutButton.paintSlot = ChatLayout.maxIndex;
		menu = new ScrollList(0);
		menu.items = new String[2];
		menu.items[0] = "删除";
		menu.items[1] = "删除全部布局";
		menu.anchor = -1;
		menu.listener = this;
		// pendingTap also serves as the menu's visibility flag for drawing and hit tests, so the
		// menu starts hidden.
		menu.pendingTap = false;
		// 加载布局文件。
		this.loadLayouts();
	}

	/**
	 * Sizes and places the menu near the touch point inside the band from topBarHeight+1 to
	 * dividerY, then shows it. It does nothing for asset lists.
	 */
	private void showMenu(int x, int y) {
		try {
			if (this.fromAssets) {
				return;
			}
			if (menu != null && menu.pendingTap) {
				menu.pendingTap = false;
			}
			// 菜单行高。
			int rowHeight2 = ChatLayout.lineHeight + ChatLayout.lineHeight;
			menu.setItemHeight(rowHeight2);
			// Each item is two line heights tall, plus 5 overall; for example, lineHeight 20 gives
			// 40-pixel rows and a height of 85.
			int menuHeight = rowHeight2 * menu.items.length + 5;
			// 计算菜单宽度。
			int menuWidth = 65;
			Paint paint = ChatLayout.paintBelow1;
			for (int i = 0; i < menu.items.length; i++) {
				int w = (int) paint.measureText(menu.items[i]) + 2 * ChatLayout.lineHeight;
				if (menuWidth < w) {
					menuWidth = w;
				}
			}
			// The menu opens to the left of the finger, keeping a 70-pixel gap to the screen edge;
			// for example, screen 480, width 100 and x 450 give 350, which moves to 310.
			int menuX = x - menuWidth;
			if (ChatLayout.screenWidth - menuX - menuWidth < 70) {
				menuX = ChatLayout.screenWidth - menuWidth - 70;
			}
			int menuY = y - menuHeight / 5;
			int minTop = TT365.topBarHeight + 1;
			int maxBottom = ChatLayout.dividerY;
			if (menuX + menuWidth > ChatLayout.screenWidth) {
				menuX = ChatLayout.screenWidth - menuWidth;
			}
			if (menuX < 4) {
				menuX = 4;
			}
			if (menuX + menuWidth > ChatLayout.screenWidth) {
				menuWidth = ChatLayout.screenWidth - menuX;
			}
			// The height is capped to the band before placement, so the bottom clamp cannot push
			// the top above minTop.
			if (menuHeight > maxBottom - minTop) {
				menuHeight = maxBottom - minTop;
			}
			if (menuY < minTop) {
				menuY = minTop;
			}
			if (menuY + menuHeight > maxBottom) {
				menuY = maxBottom - menuHeight;
			}
			if (menuY < minTop) {
				menuY = minTop;
			}
			menu.setBounds(menuX, menuY, menuWidth, menuHeight);
			// 显示菜单
			menu.pendingTap = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always replaces layouts with a new array. For assets, the File objects carry bare names that
	 * setScroll resolves under folderName/bujus.
	 */
	private void loadLayouts() {
		if (this.fromAssets) {
			// 读取内置布局。
			int len = 2;
			layouts = new QiPuFile[len];
			layouts[0] = new QiPuFile();
			this.layouts[0].name = "系统布局1";
			this.layouts[0].file = new File("1.buju");
			layouts[1] = new QiPuFile();
			this.layouts[1].name = "系统布局2";
			this.layouts[1].file = new File("2.buju");
		} else {
			// 读取保存的布局。
			ArrayList<File> candidates = new ArrayList<File>();
			try {
				// 搜索目录。
				File directory2 = new File(TT365.dataDir, this.folderName);
				File folder = new File(directory2, "bujus");
				if (folder.exists()) {
					// 列出文件包括目录。
					File[] files = folder.listFiles();
					if (files != null) {
						for (int k = 0; k < files.length; k++) {
							if (!files[k].isFile()) {
								// 子目录，跳过。
								continue;
							}
							String filename = files[k].getName();
							int fileSize = (int) files[k].length();
							// 文件扩展名正确且大小有效。
							if (filename.endsWith(".buju") && fileSize >= 25) {
								candidates.add(files[k]);
							}
						}
					}
				}
			} catch (Throwable e) {
			}
			int len = candidates.size();
			layouts = new QiPuFile[len];
			for (int i = 0; i < len; i++) {
				layouts[i] = new QiPuFile();
				File file = candidates.get(i);
				// 去掉扩展名作为布局名。
				String filename = file.getName();
				// The name is the text before the last dot, so "a.b.buju" becomes "a.b".
				int dotpos = filename.lastIndexOf(".");
				if (dotpos != -1) {
					filename = filename.substring(0, dotpos);
				}
				layouts[i].name = filename;
				// 文件绑定。
				layouts[i].file = file;
			}
		}
	}

	@Override
	public final void layoutTopBox() {
	}

	// 按下事件
	@Override
	public final void setSize(int x, int y) {
		this.touchDown = true;
		// Touches above dividerY go to the menu or the list; below it they go to the system layout
		// button or the bottom bar.
		if (y < ChatLayout.dividerY) {
			// While the menu is shown, a tap inside it goes to the menu and a tap outside only
			// closes it.
			if (this.menu.pendingTap) {
				if (this.menu.contains(x, y)) {
					this.menu.onTouchDown(x, y);
				} else {
					menu.pendingTap = false;
					this.menuDismissed = true;
					this.drawToSurface();
				}
				return;
			}
			if (y >= this.bounds.top + this.headerHeight) {
				// Row under the finger; for example, top 0, header 22, scrollOffset -40, rowHeight
				// 40 and y 100 give (100-22+40)/40 = 2.
				int index = (y - this.bounds.top - this.headerHeight - this.scrollOffset) / this.rowHeight;
				// Past the last row is empty space; no row is highlighted, but a drag still starts
				// below.
				if (index > this.layouts.length - 1) {
					index = -1;
				}
				if (index != -1) {
					// 按钮列表。
					if (this.openButtons[index].containsPoint(x, y)) {
						this.openButtons[index].disabled = true;
						this.pendingOpenIndex = index;
						this.openButtons[index].drawToSurface();
						return;
					}
					this.highlightIndex = index;
					this.drawToSurface();
				}
				// Every list-area touch starts a scroller session on axis 2; the points carry
				// flags 0, 1 and 2 for down, move and up.
				TT365.scroller.beginSession(this);
				this.touchX = x;
				this.touchY = y;
				this.moved = false;
				// 准备拖动。
				this.dragging = true;
				TT365.scroller.setAxis(2);
				// 拖动时间。
				this.touchStartTime = System.currentTimeMillis();
				// 拖动数据包。
				Layout layout = new Layout();
				// 按下。
				layout.flags = 0;
				layout.left = x;
				layout.top = y;
				layout.index = 0;
				TT365.scroller.addPoint(layout);
			}
			return;
		}
		// The system layout button is only active for folder lists.
		if (!this.fromAssets) {
			if (systemLayoutButton.containsPoint(x, y)) {
				this.systemLayoutButton.disabled = true;
				this.systemLayoutButton.drawToSurface();
				return;
			}
		}
		// 底部控件的范围。
		if (this.hitTest(x, y) == 1) {
			bottomBox.disabled = true;
			bottomBox.drawToSurface();
		}
	}

	@Override
	public final void setBounds4(int x0, int y0, int width, int height) {
		// Only a real change sets needsLayout, because relayout in draw also resets the scroll to
		// the top.
		if (this.bounds.left != x0 || this.bounds.top != y0 || this.bounds.width != width || this.bounds.height != height) {
			this.bounds.left = x0;
			this.bounds.top = y0;
			this.bounds.width = width;
			this.bounds.height = height;
			this.needsLayout = true;
		}
	}

	@Override
	public final void onItemClick(int index, String label, Object sender) {
		try {
			if (sender == this.menu) {
				menu.pendingTap = false;
				if (index == 0) {
					String oldFileName = this.layouts[this.selectedIndex].name;
					this.deleteAll = false;
					TT365.layoutEditor = this;
					TT365.mainView.postEvent("TT_AskDia2", "BuJuDel:" + oldFileName);
				} else if (index == 1) {
					this.deleteAll = true;
					TT365.layoutEditor = this;
					TT365.mainView.postEvent("TT_AskDia2", "BuJuDel:all");
				} else {
					TT365.mainView.isReady2();
				}
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public final void draw(Canvas canvas) {
		Paint paint = ChatLayout.sizePaint;
		Paint paint2 = ChatLayout.paintBelow1;
		canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		//黑色。
		paint.setARGB(255, 0, 0, 0);
		canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + bounds.width, this.bounds.top + bounds.height, paint);
		try {
			// Metrics are recomputed only after a bounds change or a reload, and the scroll
			// returns to the top.
			if (this.needsLayout) {
				this.needsLayout = false;
				layoutHints();
				this.headerHeight = ChatLayout.lineHeight + 2;
				// 打开按钮的宽和高。
				int buttonWidth = ChatLayout.lineHeightBelow1 / 2 + (int) paint2.measureText("打开");
				int buttonHeight = ChatLayout.lineHeightBelow1 / 2 + ChatLayout.lineHeightBelow1;
				// 一行的高度。
				this.rowHeight = ChatLayout.lineHeightBelow1 / 2 + buttonHeight;
				if (this.rowHeight < ChatLayout.lineHeight * 7 / 4) {
					this.rowHeight = ChatLayout.lineHeight * 7 / 4;
				}
				// 内容高度。
				this.contentHeight = this.layouts.length * this.rowHeight;
				// 垂直偏移。
				this.scrollOffset = 0;

				// 系统布局按钮的宽和高。
				int width0 = 6 + (int) paint.measureText("打开文件");
				// Passed as the height: the band below dividerY less 3 pixels at top and bottom.
				int y0 = ChatLayout.screenHeight - ChatLayout.dividerY - 6;
				// 横位
				int x0 = (ChatLayout.screenWidth - ChatLayout.charWidth * 2 - width0) / 2;
				this.systemLayoutButton.setBounds(x0, ChatLayout.dividerY + 3, width0, y0);

				// 打开按钮。
				if (this.openButtons.length != this.layouts.length) {
					// 创建按钮。
					this.openButtons = new CellView[this.layouts.length];
					for (int i = 0; i < this.openButtons.length; i++) {
						this.openButtons[i] = new CellView("打开", this.type);
						this.openButtons[i].paintSlot = ChatLayout.indexBelow1;
						this.openButtons[i].width = buttonWidth;
						this.openButtons[i].height = buttonHeight;
					}
				}
			}
			// 重新加载布局。
			if (this.layouts == null) {
				try {
					loadLayouts();
				} catch (Throwable e) {
				}
			}
			// 绘图偏移，从滚动条偏移处开始。
			int offset = this.bounds.top + this.scrollOffset + this.headerHeight;
			for (int i = 0; i < this.layouts.length; i++) {
				// 设置打开按钮的位置。
				this.openButtons[i].setBounds(this.bounds.left + this.bounds.width - ChatLayout.lineHeight / 2 - this.openButtons[i].width, offset + (this.rowHeight - this.openButtons[i].height) / 2, this.openButtons[i].width, this.openButtons[i].height);
				// Skips rows wholly above the header or starting inside the bottom band, the area
				// below bounds' bottom edge minus the band height.
				if (offset + this.rowHeight < this.bounds.top + this.headerHeight) {
					// 越上。
				} else if (offset >= this.bounds.top + this.bounds.height - (ChatLayout.screenHeight - ChatLayout.dividerY)) {
					// 越下。
				} else {
					QiPuFile item = this.layouts[i];
					String title = item.name;
					if (this.highlightIndex == i) {
						// 高亮显示。
						paint.setARGB(255, 0, 0, 255);
						canvas.drawRect(0, offset, 0 + ChatLayout.screenWidth, offset + this.rowHeight, paint);
					} else {
						// Odd rows get a dark grey stripe; a highlighted row is blue instead.
						if (i % 2 == 1) {
							// 背景深灰。
							paint.setARGB(255, 0x20, 0x20, 0x20);
							canvas.drawRect(0, offset, 0 + ChatLayout.screenWidth, offset + this.rowHeight, paint);
						}
					}
					paint.setARGB(255, 255, 255, 255);
					canvas.drawText(title, 2, offset + (this.rowHeight - ChatLayout.lineHeight) / 2 + ChatLayout.ascent, paint);
					this.openButtons[i].draw(canvas);
				}
				offset += this.rowHeight;
			}
			// 总高度大于容器。
			if (this.contentHeight > 0 && this.contentHeight > this.bounds.height - this.headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY)) {
				// 绘制右侧滚动条。
				int scrollBarY = this.bounds.top + this.headerHeight + -this.scrollOffset * (this.bounds.height - this.headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY)) / this.contentHeight;
				int scrollHeight = ((this.bounds.height - this.headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY)) * (this.bounds.height - this.headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY))) / this.contentHeight;
				if (scrollHeight < 5) {
					scrollHeight = 5;
				}
				int scrollBarWidth = TT365.getColumnCount();
				paint.setARGB(255, 132, 132, 132);
				canvas.drawRect(this.bounds.left + this.bounds.width - 1 - scrollBarWidth, scrollBarY, this.bounds.left + this.bounds.width - 1, scrollHeight + scrollBarY, paint);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// 绘制标题栏。
		paint2.setARGB(255, 0, 134, 132);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + this.headerHeight, paint2);
		//黄色字体。
		paint2.setARGB(255, 255, 255, 0);
		canvas.drawText("系统布局总数：" + this.layouts.length, 2, this.bounds.top + (this.headerHeight - ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1, paint2);
		// 绘制菜单项目。
		if (this.menu.pendingTap) {
			menu.draw(canvas);
		}
		super.draw(canvas);
		if (!this.fromAssets) {
			this.systemLayoutButton.draw(canvas);
		}
	}

	// 滚动事件
	@Override
	public final void onItemAction(Layout layout, int index) {
		// Adds the scroller delta and clamps the result between visibleHeight-contentHeight and 0.
		// For example, visible 300, content 500, offset -150 and delta -100 give -250, clamped to
		// -200.
		if (layout != null && layout.height != 0) {
			int offset = this.scrollOffset + layout.height;
			int visibleHeight = this.bounds.height - this.headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY);
			// 越界上。
			if (offset > 0) {
				offset = 0;
			} else if (visibleHeight - offset > this.contentHeight) {
				// 越界下。
				offset = visibleHeight - this.contentHeight;
				// When the content is shorter than the view, the lower bound becomes 0 and the
				// list stays pinned at the top.
				if (offset > 0) {
					offset = 0;
				}
			}
			// A redraw happens only when the offset changes.
			if (this.scrollOffset != offset) {
				this.scrollOffset = offset;
				drawToSurface();
			}
		}
	}

	@Override
	public final void setVisible(boolean visible) {
	}

	/**
	 * Deletes every listed file, last to first, logging each failure without stopping. It then
	 * reloads the list and forces a relayout.
	 */
	public final void release2() {
		try {
			// 删除全部布局文件。
			for (int i = this.layouts.length - 1; i >= 0; i--) {
				try {
					QiPuFile item = this.layouts[i];
					if (item.file.exists()) {
						item.file.delete();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// 重新加载。
			this.selectedIndex = -1;
			this.layouts = null;
			this.loadLayouts();
			this.needsLayout = true;
			this.drawToSurface();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// 拖动事件
	@Override
	public final void setPosition(int x, int y) {
		if (this.dragging) {
			int moveOffset;
			// The first move must reach one lineHeight vertically before it counts as a drag. It
			// then clears the highlight, so the touch-up cannot open the menu.
			if (!this.moved) {
				if (y > this.touchY) {
					moveOffset = y - this.touchY;
				} else {
					moveOffset = this.touchY - y;
				}
				if (moveOffset < ChatLayout.lineHeight) {
					return;
				}
				this.highlightIndex = -1;
				this.moved = true;
				drawToSurface();
			}
			this.touchX = x;
			this.touchY = y;
			Layout layout = new Layout();
			layout.flags = 1;
			layout.left = x;
			layout.top = y;
			layout.index = (int) (System.currentTimeMillis() - this.touchStartTime);
			TT365.scroller.addPoint(layout);
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	/**
	 * Deletes only the selected file, then reloads; with selectedIndex -1 it does nothing.
	 */
	public final void reset() {
		try {
			// 删除选中的布局文件。
			if (this.selectedIndex != -1) {
				try {
					QiPuFile item = this.layouts[this.selectedIndex];
					if (item.file.exists()) {
						item.file.delete();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// 重新加载。
				this.selectedIndex = -1;
				this.layouts = null;
				this.loadLayouts();
				this.needsLayout = true;
				this.drawToSurface();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// 抬起事件
	@Override
	public final void setScroll(int x, int y) {
		this.touchDown = false;
		// Touch-up is handled in priority order: swallowed after closing the menu, system button,
		// bottom bar, open button, menu drag, drag end, then row tap. A pressed control acts only
		// if the finger lifts inside it.
		if (this.menuDismissed) {
			this.menuDismissed = false;
			return;
		}
		if (!this.fromAssets && this.systemLayoutButton.disabled) {
			this.systemLayoutButton.disabled = false;
			this.systemLayoutButton.drawToSurface();
			if (this.systemLayoutButton.containsPoint(x, y)) {
				this.listener.onStop();
			}
			return;
		}
		if (bottomBox.disabled) {
			bottomBox.disabled = false;
			bottomBox.drawToSurface();
			if (1 == this.hitTest(x, y)) {
				MoveType item = bottomItem;
				if (item != null && item == backButton && this.listener != null) {
					this.listener.onStart();
				}
			}
			return;
		}
		if (this.pendingOpenIndex != -1) {
			// 选择加载按钮。
			int index = this.pendingOpenIndex;
			this.pendingOpenIndex = -1;
			this.openButtons[index].disabled = false;
			this.openButtons[index].drawToSurface();
			if (this.openButtons[index].containsPoint(x, y)) {
				if (index >= 0 && index < this.layouts.length) {
					InputStream is = null;
					try {
						// Assets are opened at folderName/bujus/name; otherwise the listed file is
						// read directly.
						if (this.fromAssets) {
							is = TT365.mainView.getResources().getAssets().open(this.folderName + "/bujus/" + this.layouts[index].file.getName());
						} else {
							is = new FileInputStream(this.layouts[index].file);
						}
						// Only the first 25 bytes are stored as the entry's data, which onData
						// then checks.
						byte[] temp = new byte[25];
						is.read(temp);
						this.layouts[index].data = temp;
					} catch (Throwable e) {
						e.printStackTrace();
					}
					FileUtil.closeQuietly(is);
				}
				// If accepted, the panel calls onStart and then onEvent with the entry; otherwise
				// it shows the invalid layout message.
				if (this.listener.onData(this.layouts[index].data)) {
					this.reset2();
					this.listener.onStart();
					this.listener.onEvent(this.layouts[index]);
				} else {
					TT365.mainView.showDialog("无效的布局文件！", 0, null);
				}
			}
			return;
		}
		if (this.menu.dragging) {
			this.menu.onTouchUp(y);
			return;
		}
		// 拖动完毕。
		if (this.dragging && this.moved) {
			this.dragging = false;
			this.moved = false;
			Layout layout = new Layout();
			layout.flags = 2;
			layout.left = x;
			layout.top = y;
			layout.index = (int) (System.currentTimeMillis() - this.touchStartTime);
			TT365.scroller.addPoint(layout);
			return;
		}
		// 获取局部索引，无效为-1。
		int oldIndex = this.highlightIndex;
		this.highlightIndex = -1;
		// Same row math as touch-down, with the same past-the-end rule.
		int index = (y - this.bounds.top - this.headerHeight - this.scrollOffset) / this.rowHeight;
		if (index > this.layouts.length - 1) {
			index = -1;
		}
		if (oldIndex != -1) {
			// The menu opens only when the finger lifts on the row it went down on.
			if (oldIndex == index) {
				this.selectedIndex = oldIndex;
				showMenu(x, y);
			}
			drawToSurface();
		}
		this.dragging = false;
		this.moved = false;
	}

	@Override
	public final void reset2() {
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final void drawToSurface() {
		try {
			// Draws nothing until frameCounter reaches minFrames or maxFrames. Before stage 3 it
			// calls isReady2 instead of drawing directly.
			if (TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
				if (TT365.surfaceView.stage < 3) {
					TT365.surfaceView.isReady2();
				} else {
					Canvas canvas = null;
					boolean locked = false;
					try {
						// Locks only this panel's rectangle, so the rest of the surface keeps its
						// pixels.
						canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
						if (canvas != null) {
							locked = true;
							this.draw(canvas);
						}
					} catch (Throwable e) {
					}
					// unlockCanvasAndPost is called only for a canvas that lockCanvas actually
					// returned.
					if (locked) {
						try {
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						} catch (Throwable e) {
						}
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public final boolean isPlaying() {
		return true;
	}

	@Override
	public final boolean isReady() {
		return true;
	}

	@Override
	public final void release() {
	}

	@Override
	public final Frame getController() {
		// The full-width area from topBarHeight down to the bottom of the screen.
		Frame r = new Frame();
		r.left = 0;
		r.top = TT365.topBarHeight;
		r.width = ChatLayout.screenWidth;
		r.height = ChatLayout.screenHeight - r.top;
		return r;
	}
}

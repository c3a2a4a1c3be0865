/*
 * Shows a full-screen, two-tab screen whose tab content panels sit beside an editor panel, and
 * routes touch, draw and result callbacks between them. The constructor builds the board panel and
 * thumbnail grid as tabs and wires the board view's listeners to the editor. It then puts the
 * editor below the content in portrait or to its right otherwise. A touch in the tab bar switches
 * tabs, a touch in the editor area goes to the editor, and any other touch drags the current tab's
 * panel. The touchHandled, dragging and editor.touching flags carry that choice from pointer-down
 * through move and up. The isReady method polls and clears change flags set by the panels.
 */
package com.tt365.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.BoardPanel;
import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.FileCache;
import com.tt365.ListItem;
import com.tt365.ResultListener;
import com.tt365.TT365;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Frame;

import java.io.File;
import java.util.ArrayList;

public final class GameScreen implements FileCache, CanvasRegion, ResultListener {
	public String title = "";
	public ArgbColor viewport = new ArgbColor(0, true);
	public Frame bounds = new Frame();
	public boolean portrait = false;
	public EditorPanel editor = null;
	public ThumbnailGrid thumbnails = null;
	public BoardPanel boardPanel = null;
	public int currentIndex = 0;
	public ArrayList items = new ArrayList();
	public FileCallback listener = null;
	private String defaultLabel = "设置背景";
	public boolean closed = false;
	public boolean touchHandled = false;
	public boolean dragging = false;

	public GameScreen(String title, ArgbColor viewport) {
		this.title = title;
		this.viewport = viewport;
		this.bounds.left = 0;
		this.bounds.top = 0;
		this.bounds.width = ChatLayout.screenWidth;
		this.bounds.height = ChatLayout.screenHeight;
		// These are static fields shared across the app, set here before the panels are built.
		TT365.cropAspectX = 100;
		TT365.cropAspectY = 100;
		// Tabs are added in this order, so index 0 is the board panel and index 1 the thumbnail
		// grid, and the default currentIndex of 0 opens the board panel.
		this.boardPanel = new BoardPanel(2, 100, 100, 0);
		this.addItem(new ListItem(this.boardPanel, "本地文件"));
		this.thumbnails = new ThumbnailGrid(this, 0);
		this.addItem(new ListItem(this.thumbnails, "已有背景"));
		this.editor = new EditorPanel(this, false, this, 0, 0, 0, 0, -1);
		// The editor must exist before it can take the board view's callbacks, so this wiring
		// comes after its construction.
		this.boardPanel.boardView.boardListener = this.editor;
		this.boardPanel.boardView.imageUpdater = this.editor;
		// Width equal to height falls to the landscape branch.
		if(this.bounds.width < this.bounds.height) {
			// editor panel sits below the content in portrait
			int panelHeight = (ChatLayout.lineHeight + 8) * 3 + 32;
			int sizeIndex = ChatLayout.fitTextIndex("200x100", 50, 1);
			int textHeight = ChatLayout.lineHeights[sizeIndex] + 4;
			// The panel is raised to at least two size-label rows plus 100, e.g. textHeight 24
			// lifts 116 to 148.
			if(panelHeight < (textHeight * 2 + 100)) {
				panelHeight = textHeight * 2 + 100;
			}

			this.portrait = true;
			this.editor.area.left = this.bounds.left;
			this.editor.area.width = this.bounds.width;
			this.editor.area.height = panelHeight;
			this.editor.area.top = this.bounds.top + this.bounds.height - panelHeight;
			// The third and fourth arguments are right and bottom edges, so content starts under
			// the tab bar and stops above the editor.
			this.boardPanel.setBounds4(this.bounds.left, this.bounds.top + TT365.tabBarHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height - TT365.tabBarHeight - this.editor.area.height);
			this.thumbnails.setBounds4(this.bounds.left, this.bounds.top + TT365.tabBarHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height - TT365.tabBarHeight - this.editor.area.height);
		}
		else {
			// editor panel sits to the right of the content in landscape
			ChatLayout.getSizePaint();
			// This is 3.5 line heights with integer halving, e.g. lineHeight 20 gives 40 + 10 + 20
			// = 70.
			int panelWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2 + ChatLayout.lineHeight;
			this.portrait = false;
			this.editor.area.top = this.bounds.top;
			this.editor.area.height = this.bounds.height;
			this.editor.area.width = panelWidth;
			this.editor.area.left = this.bounds.left + this.bounds.width - panelWidth;
			this.boardPanel.setBounds4(this.bounds.left, this.bounds.top + TT365.tabBarHeight, this.bounds.left + this.bounds.width - this.editor.area.width, this.bounds.top + this.bounds.height - TT365.tabBarHeight);
			this.thumbnails.setBounds4(this.bounds.left, this.bounds.top + TT365.tabBarHeight, this.bounds.left + this.bounds.width - this.editor.area.width, this.bounds.top + this.bounds.height - TT365.tabBarHeight);
		}
	}

	/**
	 * A null item adds nothing and returns the current index; otherwise the item is appended under
	 * the list lock and its new index returned.
	 */
	private int addItem(ListItem item) {
		int index;
		if(item == null) {
			index = this.currentIndex;
		}else{
			synchronized(this.items) {
				this.items.add(item);
				index = this.items.size() - 1;
			}
		}
		return index;
	}

	/**
	 * Negative indexes give null. An index past the end gives null unless it is currentIndex,
	 * which is then clamped to the last item, e.g. with 2 items and currentIndex 5 it becomes 1.
	 * With an empty list the clamp gives -1, the get throws, and null is returned.
	 */
	private ListItem getItem(int index) {
		ListItem item = null;
		if(index >= 0) {
			try {
				synchronized(this.items) {
					if(index >= this.items.size()) {
						if(index != this.currentIndex) {
							return item;
						}

						this.currentIndex = this.items.size() - 1;
						index = this.currentIndex;
					}

					item = (ListItem)this.items.get(index);
				}
			}
			catch(Throwable e) {
				e.printStackTrace();
				item = null;
			}
		}

		return item;
	}

	@Override
	public final void clear() {
		// Once closed, onResult ignores any later results.
		this.closed = true;
		if(this.listener != null) {
			try {
				FileCallback callback = this.listener;
			}
			catch(Throwable e) {
			}
		}

		if(this.editor != null) {
			this.editor.halt();
		}

		if(this.thumbnails != null) {
			this.thumbnails.reset2();
		}

		if(this.boardPanel != null) {
			this.boardPanel.reset2();
		}
	}

	@Override
	public final void onPointerDown(int x, int y) {
		int index = 0;
		this.touchHandled = false;
		this.dragging = false;
		// Only y is tested, so the whole top strip of tabBarHeight pixels counts as the tab bar;
		// touchHandled makes move and up ignore this touch.
		if(y < TT365.tabBarHeight) {
			this.touchHandled = true;
			int size;
			synchronized(this.items) {
				size = this.items.size();
			}
			ListItem current = this.getItem(this.currentIndex);
			// A hit on the current tab changes nothing; tab 0 is tried next and, if hit, leaves
			// index at 0, and the scan starts at 1.
			if(current == null || !current.contains(x, y)) {
				ListItem first = this.getItem(0);
				if(first == null || !first.contains(x, y)) {
					index = 1;
					while(true) {
						if(index < size) {
							ListItem item = this.getItem(index);
							if(item != null) {
								if(!item.contains(x, y)) {
									++index;
									continue;
								}
								break;
							}
						}
						// no tab hit, or a tab is missing
						index = -1;
						break;
					}
				}

				// The main view is told only on a real change, and only when it is the surface
				// view.
				if(index != -1 && index != this.currentIndex) {
					this.currentIndex = index;
					if(TT365.mainView == TT365.surfaceView) {
						TT365.mainView.isReady2();
					}
				}
			}
		}else if(this.editor.area.containsPoint(x, y)) {
			this.editor.onTouchDown(x, y);
		}else {
			ListItem item = this.getItem(this.currentIndex);
			// A drag starts only when the press lands inside the current panel's controller area.
			if(item != null && item.panel.getController().containsPoint(x, y)) {
				this.dragging = true;
				item.panel.setSize(x, y);
			}
		}
	}

	@Override
	public final void draw(Canvas canvas) {
		try {
			// REPLACE drops any clip left from the last frame so the whole screen can be painted.
			canvas.clipRect(0f, 0f, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
			Paint background = ChatLayout.getPaintBelow1();
			background.setARGB(255, 255, 255, 255);
			canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, background);
			ListItem current = this.getItem(this.currentIndex);
			// With no current tab only the white background is drawn.
			if(current != null) {
				current.panel.draw(canvas);
				// Replacing the clip again keeps the preview from inheriting whatever clip the
				// panel drew with.
				canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.REPLACE);
				this.editor.drawPreview(canvas);
				canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.REPLACE);
				canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.REPLACE);
				Paint tabBar = ChatLayout.getSizePaint();
				tabBar.setARGB(255, 132, 132, 132);
				tabBar.setStyle(Paint.Style.FILL);
				canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + TT365.tabBarHeight, tabBar);
				synchronized(this.items) {
					this.items.size();
					int previousWidth = -22;
					int previousLeft = -10;
					// lay out the tab headers left to right
					for(int n = 0; n < this.items.size(); n++) {
						ListItem item = (ListItem)this.items.get(n);
						// Each tab starts 22 pixels after the previous tab's text ends; the seeds
						// give the first tab left = -22 + -10 + 22 = -10, and a first text width
						// of 80 puts the second at 92.
						item.left = previousWidth + previousLeft + 22;
						previousLeft = item.left;
						previousWidth = item.textWidth;
					}

					for(int n = 0; n < this.items.size(); n++) {
						if(n != this.currentIndex) {
							ListItem item = (ListItem)this.items.get(n);
							// Tabs starting past the right edge are skipped.
							if(item.left < this.bounds.left + this.bounds.width) {
								item.draw(canvas, false);
							}
						}
					}

					// the selected tab is drawn last, on top
					if(this.currentIndex < this.items.size()) {
						((ListItem)this.items.get(this.currentIndex)).draw(canvas, true);
					}
					return;
				}
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void store(String name, File file) {
		this.listener.onFileReady(name, file);
	}

	@Override
	public final void onResult(String path, boolean success) {
		if(!this.closed && path != null) {
			File file = new File(path);
			// A missing file is ignored; otherwise the board's manager view takes the path and its
			// file opener gets the image, captioned with the file name.
			if(file.exists()) {
				ImageInfo info = new ImageInfo();
				info.file = file;
				info.caption = info.file.getName();
				this.boardPanel.managerView.setPath(path);
				this.boardPanel.managerView.fileOpener.onImageLoaded(info, 1, 100, false);
			}
		}
	}

	@Override
	public final void onPointerMove(int x, int y) {
		// Moves are ignored for touches that began in the tab bar.
		if(!this.touchHandled) {
			if(this.editor.touching) {
				EditorPanel editorPanel = this.editor;
				EditorPanel.reserve();
			}
			else {
				ListItem item = this.getItem(this.currentIndex);
				if(item != null && this.dragging) {
					item.panel.setPosition(x, y);
				}
			}
		}
	}

	@Override
	public final void remove(String name, File file) {
	}

	@Override
	public final boolean isReady() {
		// Each flag is read and cleared on every call with no short-circuit. A pending fling
		// returns true on its own; otherwise the result is true only if the screen-active or
		// pending flag was set, e.g. only pendingFlag set gives true.
		boolean result = true;
		boolean changed;
		if(this.boardPanel.managerView.screenActive) {
			this.boardPanel.managerView.screenActive = false;
			changed = true;
		}
		else {
			changed = false;
		}

		if(this.boardPanel.boardView.pendingFlag) {
			this.boardPanel.boardView.pendingFlag = false;
			changed = true;
		}

		if(this.thumbnails.popupMenu.flingPending) {
			this.thumbnails.popupMenu.flingPending = false;
		}
		else {
			result = changed;
		}

		return result;
	}

	@Override
	public final EditorPanel getIndex() {
		return this.editor;
	}

	@Override
	public final void onPointerUp(int x, int y) {
		// A tab-bar touch only clears its flag. An editor touch clears touching before calling
		// onTouchUp, and a drag ends with setScroll on the current panel.
		if(this.touchHandled) {
			this.touchHandled = false;
		}
		else if(this.editor.touching) {
			this.editor.touching = false;
			this.editor.onTouchUp(x, y);
		}
		else {
			ListItem item = this.getItem(this.currentIndex);
			if(item != null && this.dragging) {
				this.dragging = false;
				item.panel.setScroll(x, y);
			}
		}
	}

	@Override
	public final ResultListener getSettings() {
		return this;
	}

	@Override
	public final BoardListener getStatistics() {
		return this.boardPanel.boardView;
	}
}

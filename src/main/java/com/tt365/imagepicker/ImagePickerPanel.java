/*
 * Full-screen avatar picker with two tabs, a file board panel and the avatar grid, both reporting
 * picks to one EditorPanel. Pointer down decides once whether a press belongs to the tab strip,
 * the editor or the selected tab's content. It records that in tabTouched and contentTouched, so
 * move and up reach the same target. Paths from onResult are loaded into the board's manager view,
 * and a file passed to remove goes to callback. clear marks the panel closed and releases the
 * editor, grid and board.
 */
package com.tt365.imagepicker;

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
import com.tt365.editor.EditorPanel;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Frame;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen picker. A tab strip TT365.topBarHeight high runs across the top, and the two tabs share
 * the area below it. The editor sits along the bottom in portrait and at the right in landscape.
 */
public final class ImagePickerPanel implements FileCache, CanvasRegion, ResultListener
{
	public Frame panelBounds;
	public String title;
	public ArgbColor scroller;
	public boolean sideLayout;
	public EditorPanel editor;
	public ImageGridView gridPage;
	public BoardPanel tabPane;
	/**
	 * getTab pulls this back to the last tab if it runs past the end.
	 */
	public int selectedTab;
	public ArrayList tabs;
	public FileCallback callback;
	private String editTitle;
	public boolean closed;
	public boolean tabTouched;
	public boolean contentTouched;

	/**
	 * Returns the new tab's index, or selectedTab when given null.
	 */
	private int addTab(ListItem listitem) {
		if (listitem == null)
			return selectedTab;
		synchronized (tabs) {
			tabs.add(listitem);
			return tabs.size() - 1;
		}
	}

	/**
	 * A negative index gives null. An index past the end is accepted only when it equals
	 * selectedTab, which then moves to the last tab: with 2 tabs, selectedTab 5 becomes 1. Any
	 * other out-of-range index gives null.
	 */
	private ListItem getTab(int i) {
		ListItem listitem;
		listitem = null;
		try {
			if (i < 0)
				return null;
			synchronized (tabs) {
				if (i >= tabs.size())
					if (i == selectedTab) {
						selectedTab = tabs.size() - 1;
						i = selectedTab;
					} else {
						return listitem;
					}
				listitem = (ListItem) tabs.get(i);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return listitem;
	}

	/**
	 * Setting closed makes onResult ignore any later paths.
	 */
	@Override
	public final void clear() {
		closed = true;
		if (callback != null)
			try {
				FileCallback filecallback = callback;
			} catch (Throwable throwable) {
			}
		if (editor != null)
			editor.halt();
		if (gridPage != null)
			gridPage.reset2();
		if (tabPane != null)
			tabPane.reset2();
	}

	/**
	 * A press above TT365.topBarHeight only switches tabs. The selected tab is tested first, then
	 * tab 0, then the rest from index 1; l ends at -1 when no tab is hit. A press in the editor
	 * goes straight to it without setting contentTouched.
	 */
	@Override
	public final void onPointerDown(int i, int j) {
		int l = 0;
		tabTouched = false;
		contentTouched = false;
		if (j < TT365.topBarHeight) {
			tabTouched = true;
			int k1;
			synchronized (tabs) {
				k1 = tabs.size();
			}
			ListItem listitem = getTab(selectedTab);
			if (listitem == null || !listitem.contains(i, j)) {
				ListItem listitem1 = getTab(0);
				if (listitem1 == null || !listitem1.contains(i, j)) {
					// search the remaining tabs; -1 when none is hit
					for (l = 1; ; l++) {
						ListItem listitem2 = l < k1 ? getTab(l) : null;
						if (listitem2 == null) {
							l = -1;
							break;
						}
						if (listitem2.contains(i, j))
							break;
					}
				}
				if (l != -1 && l != selectedTab) {
					selectedTab = l;
					TT365.mainView.isReady2();
				}
			}
		} else
		if (editor.area.containsPoint(i, j))
			editor.onTouchDown(i,j);
		else {
			ListItem listitem = getTab(selectedTab);
			// Only presses inside the selected tab's frame count as content touches.
			if (listitem != null && listitem.panel.getController().containsPoint(i, j)) {
				contentTouched = true;
				listitem.panel.setSize(i, j);
			}
		}
	}

	@Override
	public final void draw(Canvas canvas) {
		// Order matters: background, tab content, editor preview, then the tab strip over the top
		// topBarHeight pixels. Unselected tabs are drawn before the selected one so it ends on top.
		try
		{
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			Paint paint = ChatLayout.getSizePaint();
			paint.setARGB(255, 255, 255, 255);
			canvas.drawRect(panelBounds.left, panelBounds.top, panelBounds.left + panelBounds.width, panelBounds.top + panelBounds.height, paint);
			ListItem listitem = getTab(selectedTab);
			if (listitem == null)
				return;
			listitem.panel.draw(canvas);
			// The content panel can leave the clip narrowed to its own frame, so it is reset to
			// the whole panel before anything else is drawn.
			canvas.clipRect(panelBounds.left, panelBounds.top, panelBounds.left + panelBounds.width, panelBounds.top + panelBounds.height, Region.Op.REPLACE);
			editor.drawPreview(canvas);
			canvas.clipRect(panelBounds.left, panelBounds.top, panelBounds.left + panelBounds.width, panelBounds.top + panelBounds.height, Region.Op.REPLACE);
			canvas.clipRect(panelBounds.left, panelBounds.top, panelBounds.left + panelBounds.width, panelBounds.top + panelBounds.height, Region.Op.REPLACE);
			Paint paint1 = ChatLayout.getPaintBelow1();
			paint1.setARGB(255, 132, 132, 132);
			paint1.setStyle(Paint.Style.FILL);
			canvas.drawRect(panelBounds.left, panelBounds.top, panelBounds.left + panelBounds.width, panelBounds.top + TT365.topBarHeight, paint1);
			synchronized (tabs)
			{
				int i = tabs.size();
				int j = -22;
				int k = -10;
				// each tab is placed after the previous tab's text width
				for (int l = 0; l < tabs.size(); l++)
				{
					ListItem listitem1 = (ListItem) tabs.get(l);
					// The start values put the first tab at -10; if that tab's text is 80 wide,
					// the next tab starts at 80 - 10 + 22 = 92.
					listitem1.left = j + k + 22;
					k = listitem1.left;
					j = listitem1.textWidth;
				}

				for (int i1 = 0; i1 < tabs.size(); i1++)
					if (i1 != selectedTab)
					{
						ListItem listitem2 = (ListItem) tabs.get(i1);
						if (listitem2.left < panelBounds.left + panelBounds.width)
							listitem2.draw(canvas, false);
					}

				if (selectedTab < tabs.size())
					((ListItem) tabs.get(selectedTab)).draw(canvas, true);
			}
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void store(String s, File file) {
	}

	/**
	 * Ignored once closed, for a null path, or for a path that does not exist.
	 */
	@Override
	public final void onResult(String s, boolean flag) {
		try {
			if(!closed && s!=null) {
				File file = new File(s);
				if(file.exists()) {
					ImageInfo fileinfo = new ImageInfo();
					fileinfo.file = file;
					fileinfo.fileName = fileinfo.file.getName();
					tabPane.managerView.setPath(s);
					tabPane.managerView.fileOpener.onImageLoaded(fileinfo, 1, 100, false);
				}
			}
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Moves that follow a tab-strip press are dropped.
	 */
	@Override
	public final void onPointerMove(int i, int j) {
		if (tabTouched)
			return;
		if (editor.touching)
			EditorPanel.reserve();
		else
		{
			ListItem listitem = getTab(selectedTab);
			if (listitem != null && contentTouched)
				listitem.panel.setPosition(i, j);
		}
	}

	@Override
	public final EditorPanel getIndex() {
		return editor;
	}

	/**
	 * touching is cleared before onTouchUp, and contentTouched before the tab gets setScroll.
	 */
	@Override
	public final void onPointerUp(int i, int j) {
		if (tabTouched) {
			tabTouched = false;
			return;
		}
		if (editor.touching)
		{
			editor.touching = false;
			editor.onTouchUp(i,j);
		}
		else
		{
			ListItem listitem = getTab(selectedTab);
			if (listitem != null && contentTouched) {
				contentTouched = false;
				listitem.panel.setScroll(i, j);
				return;
			}
		}
	}

	/**
	 * callback must be set before this runs.
	 */
	@Override
	public final void remove(String s, File file) {
		callback.onFileChosen(file);
	}

	/**
	 * Returns true if either the manager view's screenActive or the board view's pendingFlag was
	 * set, and clears both flags in the same call.
	 */
	@Override
	public final boolean isReady() {
		boolean flag = true;
		boolean flag1;
		if (tabPane.managerView.screenActive) {
			tabPane.managerView.screenActive = false;
			flag1 = true;
		} else {
			flag1 = false;
		}
		if (tabPane.boardView.pendingFlag) {
			tabPane.boardView.pendingFlag = false;
		} else {
			flag = flag1;
		}
		return flag;
	}

	@Override
	public final ResultListener getSettings() {
		return this;
	}

	@Override
	public final BoardListener getStatistics() {
		return tabPane.boardView;
	}

	/**
	 * Tab 0 is the board panel and tab 1 the grid. The editor becomes the board view's listener
	 * and image updater and the grid's pick listener. Both tabs then get the area left free by the
	 * tab strip and the editor.
	 */
	public ImagePickerPanel(String title, ArgbColor argbcolor)
	{
		panelBounds = new Frame();
		this.title = "";
		scroller = new ArgbColor(0, true);
		sideLayout = false;
		editor = null;
		gridPage = null;
		tabPane = null;
		selectedTab = 0;
		tabs = new ArrayList();
		callback = null;
		editTitle = "编辑头像";
		closed = false;
		tabTouched = false;
		contentTouched = false;
		this.title = title;
		scroller = argbcolor;
		panelBounds.left = 0;
		panelBounds.top = 0;
		panelBounds.width = ChatLayout.screenWidth;
		panelBounds.height = ChatLayout.screenHeight;
		tabPane = new BoardPanel(1, 150, 150, 0);
		addTab(new ListItem(tabPane, "本地文件"));
		gridPage = new ImageGridView(this, 0);
		addTab(new ListItem(gridPage, "系统头像"));
		editor = new EditorPanel(this, true, this, 1, 150, 150, 0, -1);
		editor.mode = 1;
		tabPane.boardView.boardListener = editor;
		tabPane.boardView.imageUpdater = editor;
		gridPage.listener = editor;
		if (panelBounds.width < panelBounds.height)
		{
			// In portrait the editor strip is three rows plus 32 pixels, each row at least 35:
			// lineHeight 30 gives 40 * 3 + 32 = 152.
			int j = ChatLayout.lineHeight + ChatLayout.lineHeight / 3;
			if (j < 35)
				j = 35;
			j = j * 3 + 32;
			sideLayout = true;
			editor.area.left = panelBounds.left;
			editor.area.width = panelBounds.width;
			editor.area.height = j;
			editor.area.top = panelBounds.top + panelBounds.height - editor.area.height;
			tabPane.setBounds4(panelBounds.left, panelBounds.top + TT365.topBarHeight, panelBounds.left + panelBounds.width, (panelBounds.top + panelBounds.height) - TT365.topBarHeight - editor.area.height);
			gridPage.setBounds4(panelBounds.left, panelBounds.top + TT365.topBarHeight, panelBounds.left + panelBounds.width, (panelBounds.top + panelBounds.height) - TT365.topBarHeight - editor.area.height);
		} else {
			ChatLayout.getPaintBelow1();
			// In landscape the editor column is three and a half line heights wide, 70 pixels for
			// lineHeight 20.
			int i = (ChatLayout.lineHeight * 2) + ChatLayout.lineHeight / 2;
			i += ChatLayout.lineHeight;
			sideLayout = false;
			editor.area.top = panelBounds.top;
			editor.area.height = panelBounds.height;
			editor.area.width = i;
			editor.area.left = (panelBounds.left + panelBounds.width) - editor.area.width;
			tabPane.setBounds4(panelBounds.left, panelBounds.top + TT365.topBarHeight, (panelBounds.left + panelBounds.width) - editor.area.width, (panelBounds.top + panelBounds.height) - TT365.topBarHeight);
			gridPage.setBounds4(panelBounds.left, panelBounds.top + TT365.topBarHeight, (panelBounds.left + panelBounds.width) - editor.area.width, (panelBounds.top + panelBounds.height) - TT365.topBarHeight);
		}
	}
}

/*
 * Lays out a full-screen editor made of a file sidebar and an input panel. In portrait the input
 * panel sits below the sidebar, and in landscape it is a strip on the right. Pointer events go to
 * the input panel when they land inside its area and to the sidebar otherwise. draw paints a white
 * background, then the sidebar, then the input preview. store adds a picked image as a thumbnail
 * to the composer's image grid, and onResult pushes a chosen file path into the sidebar. clear
 * nulls both panels, while the pointer, draw and query methods use them directly.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.BoardPanel;
import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.FileCache;
import com.tt365.ResultListener;
import com.tt365.TT365;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.editor.EditorPanel;
import com.tt365.filetree.BoardListener;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Frame;

import java.io.File;

/**
 * 文件侧栏 + 输入面板
 */
public final class EditorWidget implements FileCache, CanvasRegion, ResultListener {

	/**
	 * Composer whose image grid receives the pictures added through store.
	 */
	public PostComposer editor = null;

	/** 全屏 */
	public Frame bounds = new Frame();

	/** 输入面板在底部 */
	public boolean bottomBar = false;

	/** 输入面板 */
	public EditorPanel input = null;

	/** 文件窗 */
	public BoardPanel sidebar = null;

	/** 已不可用 */
	public boolean closed = false;


	/**
	 * Takes the whole screen as bounds and splits it between the sidebar and the input panel. The
	 * sidebar's board view reports image updates and board events to the input panel.
	 */
	public EditorWidget(PostComposer editor) {
		this.editor = editor;

		this.bounds.left = 0;
		this.bounds.top = 0;
		this.bounds.width = ChatLayout.screenWidth;
		this.bounds.height = ChatLayout.screenHeight;

		this.sidebar = new BoardPanel(2, ChatLayout.lineHeight * 7, ChatLayout.lineHeight * 7, 0);
		this.input = new EditorPanel(this, true,
				this, 0, 0, 0, 0, TT365.pageIndex);
		this.input.mode = 4;
		this.sidebar.boardView.imageUpdater = this.input;
		this.sidebar.boardView.boardListener = this.input;

		// Portrait case: the input panel spans the full width at the bottom, and the sidebar fills
		// the space above it.
		if (this.bounds.width < this.bounds.height) {
			// layout
			int bottomHeight = ((ChatLayout.lineHeight + 4 + 4) * 3) + 8 + 8 + 4 + 4 + 8;
			int sizeIndex = ChatLayout.fitTextIndex("200x100", 50, 1);
			int textRowHeight = ChatLayout.lineHeights[sizeIndex] + 4;
			// Raises the height to fit four lines plus two text rows, measured at the size index
			// returned for "200x100" and 50. For example, lineHeight 20 with a text row of 24
			// gives 128, which replaces 116.
			if (bottomHeight < ChatLayout.lineHeight * 4 + textRowHeight + textRowHeight) 
				bottomHeight = ChatLayout.lineHeight * 4 + textRowHeight + textRowHeight;

			bottomBar = true;
			this.input.area.left = bounds.left;
			this.input.area.width = bounds.width;
			this.input.area.height = bottomHeight;
			this.input.area.top = bounds.top + bounds.height - bottomHeight;

			this.sidebar.setBounds4(
					bounds.left,
					bounds.top,
					bounds.left + bounds.width,
					bounds.top + bounds.height - this.input.area.height
					);
		} else {
			// Landscape case: the input panel is a full-height strip on the right, 3.5 line
			// heights wide (70 for lineHeight 20), and the sidebar takes the rest.
			ChatLayout.getSizePaint();
			int ientleft = ChatLayout.lineHeight;
			int dbtns = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight/2;

			int stripWidth = ientleft + dbtns;
			bottomBar = false;
			this.input.area.top = this.bounds.top;
			this.input.area.height = this.bounds.height;
			this.input.area.width = stripWidth;
			this.input.area.left = this.bounds.left + this.bounds.width - stripWidth;

			this.sidebar.setBounds4(this.bounds.left, this.bounds.top,
					this.bounds.left + this.bounds.width - this.input.area.width,
					this.bounds.top + this.bounds.height
					);
		}
	}

	@Override
	public final void clear() {
		// Marked closed first so that onResult ignores later results. Failures in halt and reset2
		// are swallowed, so both references are still cleared.
		this.closed = true;

		if (input != null) {
			try {
				this.input.halt();
			} catch (Throwable e) {
			}
			this.input = null;
		}
		if (sidebar != null) {
			try {
				this.sidebar.reset2();
			} catch (Throwable e) {
			}
			this.sidebar = null;
		}
	}
	
	@Override
	public final void onPointerDown(int x, int y) {
		// A down event inside the input area goes to the input panel; anywhere else the point is
		// passed to the sidebar's setSize.
		if (this.input.area.containsPoint(x, y)) {
			this.input.onTouchDown(x, y);
		} else {
			this.sidebar.setSize(x, y);
		}
	}

	/** 画 */
	@Override
	public final void draw(Canvas canvas) {
		try {
			// set clip
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

			// bg white
			{
				Paint p = ChatLayout.getPaintBelow1();
				p.setARGB(255, 255, 255, 255);
				canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, p);
			}

			// SIDEBAR
			this.sidebar.draw(canvas);

			// INPUT
			this.input.drawPreview(canvas);

			// clip
			canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.REPLACE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void onPointerUp(int x, int y) {
		// An up event goes to whichever of input or sidebar reports touching, checking input
		// first. The input's touching flag is cleared before its handler runs.
		if (this.input.touching) {
			this.input.touching = false;
			this.input.onTouchUp(x, y);
		} else if (this.sidebar.touching) {
			this.sidebar.setScroll(x, y);
		}
	}

	@Override
	public final void onPointerMove(int x, int y) {
		// While the input is touching, moves only call reserve, without coordinates; sidebar moves
		// go to setPosition.
		if (this.input.touching) {
			this.input.reserve();
		} else if (this.sidebar.touching) {
			this.sidebar.setPosition(x, y);
		}
	}

	@Override
	public final void store(String yjpath, File file) {
		// 添加一张图片到消息中
		try {
			System.out.println("========setBG!");
			ImagePacket im = new ImagePacket();
			im.imageId = yjpath;
			im.sourceFile = file;
			BitmapHolder img = new BitmapHolder();
			BitmapHolder.loadScaled(img, im.sourceFile.getAbsolutePath(), ChatLayout.lineHeight * 4, ChatLayout.lineHeight * 4, 1);
			im.mediaSource = new FrameCursor(img);
			editor.imageGrid.items.add(im);
			editor.imageGrid.needsLayout = true;
			editor.imageGrid.invalid = true;
			System.out.println("par.wbEditAddPic.fimgs.size()=" + editor.imageGrid.items.size());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void remove(String yjpath, File obj_file) {
		// do nothing
	}

	@Override
	public final void onResult(String path, boolean showImage) {
		// Ignores the call once closed, for a null path, or for a path that does not exist on
		// disk.
		if (closed || path == null)
			return;
		File f = new File(path);
		if (!f.exists())
			return;

		// 选中文件
		ImageInfo file = new ImageInfo();
		file.file = f;
		file.caption = file.file.getName();

		this.sidebar.managerView.setPath(path);
		this.sidebar.managerView.fileOpener.onImageLoaded(file, 1, 100, false);
	}

	@Override
	public final boolean isReady() {
		// Reports and consumes two one-shot flags: it returns true if screenActive or pendingFlag
		// was set and clears both, so an immediate second call returns false.
		boolean hadFocus = false;
		{
			if (this.sidebar.managerView.screenActive) {
				this.sidebar.managerView.screenActive = false;
				hadFocus = true;
			}
		}

		if (this.sidebar.boardView.pendingFlag) {
			this.sidebar.boardView.pendingFlag = false;
			hadFocus = true;
		}
		return hadFocus;
	}

	@Override
	public final EditorPanel getIndex() {
		return this.input;
	}

	@Override
	public final BoardListener getStatistics() {
		return this.sidebar.boardView;
	}

	@Override
	public final ResultListener getSettings() {
		return this;
	}

}

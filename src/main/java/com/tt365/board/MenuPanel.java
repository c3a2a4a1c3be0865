/*
 * Draws and handles a four-choice piece picker shown over a ChessGame. It has a title bar, a
 * middle band with four piece images cut from the game's background sprite, and a footer holding
 * an OK button. Touch, release and draw all use the same column maths. A press on a column selects
 * it, and a release over that same column closes the panel. A release over OK closes it only if
 * the press also began on OK. Closing passes the selected index, 0..3 (3 at start), to setLevel.
 */
package com.tt365.board;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.util.Frame;

public final class MenuPanel {
	public Frame bounds;
	public String title;
	public ChessGame owner;
	private int player;// 玩家标志
	private int cellSize;
	private int cellHeight;
	private int spacing;
	private int padding;
	private int selected;
	public int headerHeight;// 标题区域
	public int footerHeight;
	public CellView okButton;
	public boolean visible;
	public boolean touched;

	// ======================================构造及初始化
	/**
	 * 构造方法: MenuPanel.
	 * 
	 * @param panel 所属棋局
	 * @param player 玩家标志
	 */
	public MenuPanel(ChessGame panel, int player) {
		this.bounds = new Frame();
		this.title = "兵升变";
		this.owner = null;
		this.player = 0;
		this.cellSize = 49;
		this.cellHeight = 49;
		this.spacing = 15;
		this.padding = 25;
		this.selected = 3;
		this.headerHeight = 20;
		this.footerHeight = 35;
		this.okButton = null;
		this.visible = true;
		this.touched = false;

		this.owner = panel;
		this.player = player;
		//初始化按钮 
		this.okButton = new CellView("确定", 0);
		// Cells take the game's cell size so the sprite slices line up with board pieces.
		this.cellSize = panel.cellSize;// 棋子尺寸
		this.cellHeight = panel.cellSize;// 棋子尺寸
		// Header and footer heights follow the chat font's line height rather than the defaults
		// set above.
		headerHeight = ChatLayout.lineHeight + 2;

		footerHeight = ChatLayout.lineHeight * 2;
	}

	// ================================== 一般函数
	// 关闭对话框
	private void dismiss() {
		// Clears the game's chatLog before applying the choice through setLevel.
		owner.chatLog = null;
		TT365 app = TT365.instance;
		TT365.isCurrentMark((LayoutPanel) owner);

		owner.setLevel(selected);

	}

	/**
	 * 功能： 按下操作
	 */
	public final void handleTouch(int x, int y) {
		touched = true;
		if (okButton.containsPoint(x, y)) {
			okButton.disabled = true;
			okButton.drawToSurface();
		} else {
			// Column hit test matching draw(), e.g. width 300, cellSize 49 gives gap 20; x 100 px
			// right of the left edge gives (100 - 20) / 69 = 1.
			int gap = (bounds.width - cellSize * 4) / 5;
			int off = x - bounds.left - gap;
			int cx = off < 0 ? -1 : off / (cellSize + gap);
			if (cx >= 0 && cx < 4) {
				selected = cx;
				boolean result = true;
				Canvas canvas = null;
				try {
					// No repaint until the surface exists and enough frames have run; before stage
					// 3 it only calls isReady2, though selected has already changed.
					if (TT365.surfaceView == null
							|| (TT365.mainView.frameCounter < TT365.mainView.minFrames && TT365.mainView.frameCounter < TT365.mainView.maxFrames)) {
						return;
					}
					if (TT365.mainView.stage < 3) {
						TT365.mainView.isReady2();
						return;
					}
					try {
						// Locks only the panel's rectangle for a partial redraw; if locking fails
						// or returns null, the canvas is not posted.
						Rect rect = new Rect(bounds.left, bounds.top,
								(bounds.left + bounds.width), (bounds.top + bounds.height));
						canvas = TT365.mainView.holder
								.lockCanvas(rect);

					} catch (Throwable _ex) {
						result = false;
					}
					if (canvas != null) {
						try {
							draw(canvas);
						} catch (Throwable _ex) {
						}
					} else
						result = false;
					if (result)
						TT365.mainView.holder
								.unlockCanvasAndPost(canvas);
				} catch (Throwable _ex) {
				}
			}
		}
	}

	public final void draw(Canvas canvas) {
		Paint paint = ChatLayout.getSizePaint();
		Paint paint1 = ChatLayout.getPaintBelow1();
		// 标题：
		paint.setARGB(255, 0, 132, 132); //青色背景
		canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top
				+ headerHeight, paint);
		//对话
		paint.setARGB(255, 0, 80, 0);//深绿色背景
		canvas.drawRect(bounds.left, bounds.top + headerHeight, bounds.left + bounds.width,
				bounds.top + bounds.height - footerHeight, paint);
		//菜单项
		paint.setARGB(255, 192, 192, 192);//浅灰色背景 
		canvas.drawRect(bounds.left, bounds.top + bounds.height - footerHeight, bounds.left
				+ bounds.width, bounds.top + bounds.height, paint);
		// 标题：
		int fontY = bounds.top
				+ (headerHeight - ChatLayout.lineHeightBelow1) / 2
				+ ChatLayout.ascentBelow1;
		paint1.setARGB(255, 0, 0, 0);
		canvas.drawText(title, bounds.left + 5, fontY, paint1);
		//可选棋子
		int cellY2 = (bounds.top + headerHeight)
				+ (bounds.height - headerHeight - footerHeight - cellHeight) / 2;
		int gap = (bounds.width - cellSize * 4) / 5;
		
		int cellX = bounds.left + gap;// 行起始位置
		int[] alist = { 1, 2, 3, 4 };

		for (int k = 0; k < alist.length; k++) {
			
			// Sprite index: for player 1, choices 1..4 give 0..3 in the top row; for player 0 they
			// give 6..9, which the branch below maps to columns 0..3 of the second row.
			int row = alist[k] - 1 + (1 - player) * 6;
			int rx = 0;
			int ry = 0;
			//将绘制限制在当前格子内
			canvas.clipRect(cellX, cellY2, cellX + cellSize, cellY2 + cellSize, Region.Op.INTERSECT);
			
			rx = row * cellSize;
			if (row >= 6) {
				ry = cellSize;
				rx = (row - 6) * cellSize;
			}
			//按偏移绘制棋子图片
			owner.backgroundImage.drawable.setBounds(cellX - rx, cellY2 - ry,
					cellX - rx + cellSize * 6, (cellY2 - ry)
							+ (cellSize *2));
			owner.backgroundImage.drawable.draw(canvas);
			//取消剪裁
			canvas.clipRect(0F, 0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

			if (k == selected) {//选中框
				paint.setARGB(255, 255, 255, 0);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(cellX, cellY2, cellX + cellSize, cellY2
						+ cellHeight, paint);
				paint.setStyle(Paint.Style.FILL);

			}
			cellX += cellSize + gap;
		}

		okButton.draw(canvas);
	}

	/**
	 * 功能： 弹起操作
	 */
	public final void handleRelease(int x, int y) {
		touched = false;
		// OK's disabled flag marks a press that began on OK; it is cleared on every such release,
		// even one that ends off the button.
		if (okButton.disabled){
			okButton.disabled = false;
		if (okButton.containsPoint(x, y)) {
			dismiss();
		}}
		else {
			int gap = (bounds.width - cellSize * 4) / 5;
			int off = x - bounds.left - gap;
			int cx = off < 0 ? -1 : off / (cellSize + gap);
			if (cx >= 0 && cx < 4) {
				// handleTouch already set selected on press, so releasing over the same column
				// closes; releasing over a different column does nothing.
				if (selected == cx)
					dismiss();
			}
		}
	}
}

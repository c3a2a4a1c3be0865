/*
 * Splits one area into a PieceChooser (leftPanel) and a BoardView (rightPanel) separated by a
 * draggable divider, and wires both to a GameOverPanel that receives their selections.
 * dispatchTouch queues divider moves as events or forwards the point to whichever panel holds a
 * touch. While dragState is 1, onDrag slides dragBounds within leftBounds along one axis, and
 * onRelease copies it into splitBounds and recomputes both panels' bounds, marking them for
 * relayout. destroy releases all three panels, each in its own try block so one failure does not
 * skip the rest.
 */
package com.tt365.chess;

import com.tt365.TT365;
import com.tt365.ScrollListener;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class GameScreen implements ScrollListener {

	// ---- 顶层容器 ----
	/** 拖拽状态，1 表示正在拖拽分割线 */
	public int dragState;

	/** 左上区 */
	public PieceChooser leftPanel;
	/** 拖拽分割线时的限制区域 */
	public Frame leftBounds;
	/** 完整区域: left = element X, top = element Y, width = width, height = height */
	public Frame fullBounds;
	/** true 表示上下分割，false 表示左右分割 */
	public boolean splitVertical;

	/** 分割线区域 */
	public Frame splitBounds;

	/** 右下区 */
	public BoardView rightPanel;

	public GameOverPanel controller;

	public com.tt365.game2.GameScreen host;

	/**
	 * 构造函数 — 创建三个子面板并互相关联。
	 */
	public GameScreen(com.tt365.game2.GameScreen host) {

		// 保存上层引用
		this.host = null;

		// ---- 顶层容器初始化 ----
		this.leftPanel = null;
		this.leftBounds = new Frame();
		this.fullBounds = new Frame();
		this.splitVertical = false;
		this.splitBounds = new Frame();
		this.dragState = -1;

		this.dragBounds = new Frame();
		this.downX = 0;
		this.downY = 0;
		this.dragAxis = -1;
		this.dragX = 0;
		this.dragY = 0;

		this.rightPanel = null;
		this.controller = null;
		this.destroyed = false;
		this.paused = false;
		this.running = false;
		this.active = true;
		this.startTime = 0L;
		// host is set before the sub-panels are built, since each receives this object and
		// BoardView reaches host.boardStyle through it.
		this.host=host;
		this.leftPanel = new PieceChooser(this);
		this.controller = new GameOverPanel(this);
		this.rightPanel = new BoardView(this);

		// 右面板的棋盘选择通知 controller
		this.rightPanel.listener = controller;
		// 左面板的选择同样通知 controller
		this.leftPanel.pieceListener = controller;
		// controller 持有两个子面板的引用
		this.controller.leftRecord = this.leftPanel;
		this.controller.rightRecord = this.rightPanel;

	}

	/**
	 * 释放所有位图资源，设置 destroyed 标志。
	 * 依次调用三个子区域的 release() 释放各自持有的位图。
	 */
	public final void destroy() {
		// 设置销毁标志
		this.destroyed = true;

		// 释放左面板位图
		try {
			this.leftPanel.release();
		} catch (Throwable e) {
		}

		// 释放右面板位图
		try {
			this.rightPanel.release();
		} catch (Throwable e) {
		}

		// 释放 controller 的资源
		try {
			this.controller.release();
		} catch (Throwable e) {
		}

	}

	/**
	 * 分发触摸移动事件到各子面板。
	 * 优先级：拖拽分割线 > 左面板 > 右面板 > controller。
	 */
	public final void dispatchTouch(int x, int y) {
		// Divider drags are queued as flags-1 events stamped with milliseconds since startTime,
		// rather than handled here.
		if (dragState == 1)// dragging
		{
			// 拖拽分割线 → 转发给本类的 ScrollListener 处理
			Layout event = new Layout();
			event.flags = 1;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - startTime);
			TT365.eventHandler.enqueue(event);
		} else if (leftPanel.touching) {
			// 左面板 → 触摸事件转发给左面板处理
			leftPanel.sendClick(x, y);
		} else if (rightPanel.touchPending) {
			// 右面板 → 转发触摸事件
			rightPanel.sendTouchDown(x, y);
		}
		else if (controller.touched) {
			GameOverPanel.initStatic();
		}
	}

	/**
	 * 处理拖拽事件——计算新的分割区域并记录分割线位置。
	 */
	@Override
	public final void onDrag(Layout event) {
		if (dragState == 1) {
			// dragAxis 2 moves the divider vertically by y; any other value moves it horizontally
			// by x.
			if (dragAxis == 2) {
				// Delta since the last applied point; downY advances only when the delta is
				// non-zero, so moves keep accumulating.
				int delta = event.top - downY;
				if (delta != 0) {
					// 调整新的分割区域坐标
					dragBounds.top += delta;

					// 限制分割位置不超出允许范围
					if (dragBounds.top < leftBounds.top) {
						dragBounds.top = leftBounds.top;
					}
					// Keeps the divider inside leftBounds with 1 px to spare; for example, top
					// 100, height 400 and a divider 10 high keep its top within 100..489.
					if (dragBounds.top + dragBounds.height > leftBounds.top + leftBounds.height - 1) {
						dragBounds.top = leftBounds.top + leftBounds.height - 1 - dragBounds.height;
					}
					downY = event.top;

					dragY = dragBounds.top + 1;

					TT365.mainView.isReady2();
				}
			} else {

				int delta = event.left - downX;
				if (delta != 0) {
					// 调整新的分割区域坐标
					dragBounds.left += delta;

					// 限制分割位置不超出允许范围
					if (dragBounds.left < leftBounds.left) {
						dragBounds.left = leftBounds.left;
					}
					if (dragBounds.left + dragBounds.width > leftBounds.left + leftBounds.width - 1) {
						dragBounds.left = leftBounds.left + leftBounds.width - 1 - dragBounds.width;
					}
					downX = event.left;

					dragX = dragBounds.left + 1;

					TT365.mainView.isReady2();
				}

			}
		}
	}


	/**
	 * 结束当前拖拽操作，并按新的分割线位置重新设置两个子面板的区域。
	 */
	@Override
	public final void onRelease(Layout event) {
		if (dragState == 1) {
			dragState = -1;
			dragAxis = -1;

			// The divider keeps its dragged position, and the panels get the space before and
			// after it.
			splitBounds.set(dragBounds);

			// ---- 根据分割方向应用新布局 ----
			if (splitVertical) {
				leftPanel.bounds.left = fullBounds.left;
				leftPanel.bounds.width = fullBounds.width;
				leftPanel.bounds.top = fullBounds.top;
				// For example, full top 0 and height 800 with a divider at top 300, height 10,
				// give the left panel 0..300 and the right panel top 310, height 490.
				leftPanel.bounds.height = splitBounds.top - fullBounds.top;
				leftPanel.layoutDirty = true;
				// gridBounds is written directly rather than through setBounds, so layoutDirty
				// must be set by hand.
				rightPanel.gridBounds.left = fullBounds.left;
				rightPanel.gridBounds.width = fullBounds.width;
				rightPanel.gridBounds.top = splitBounds.top + splitBounds.height;
				rightPanel.gridBounds.height = fullBounds.top + fullBounds.height - rightPanel.gridBounds.top;
				rightPanel.layoutDirty = true;
			} else {
				leftPanel.bounds.left = fullBounds.left;
				leftPanel.bounds.width = splitBounds.left - fullBounds.left;
				leftPanel.bounds.top = fullBounds.top;
				leftPanel.bounds.height = fullBounds.height;
				leftPanel.layoutDirty = true;
				rightPanel.gridBounds.left = splitBounds.left + splitBounds.width;
				rightPanel.gridBounds.width = fullBounds.left + fullBounds.width - rightPanel.gridBounds.left;
				rightPanel.gridBounds.top = fullBounds.top;
				rightPanel.gridBounds.height = fullBounds.height;
				rightPanel.layoutDirty = true;
			}
			TT365.mainView.isReady2();
		}

	}

	/** 拖拽中的分割线区域 */
	public Frame dragBounds;
	/** 上一次的触点坐标（用于计算拖拽增量） */
	public int downX;
	public int downY;
	/** 拖拽方向，2 表示纵向拖拽 */
	public int dragAxis;
	/** 拖拽后分割线的位置 */
	public int dragX;
	public int dragY;

	/** 销毁标志位 */
	public boolean destroyed;
	public boolean paused;
	public boolean running;

	public boolean active;

	public long startTime;

}

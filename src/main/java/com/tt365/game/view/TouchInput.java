package com.tt365.game.view;

import android.graphics.Canvas;
import android.graphics.Region;
import android.util.Log;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.game4.GameState;
import com.tt365.util.Frame;

/**
 * 触屏输入处理：将按下、拖动、释放事件分发给控制器或其弹出组件。
 */
public final class TouchInput {
	public static int instances = 1;

	/** 游戏状态对象 */
	public GameState game = null;

	/** 点击区域 */
	public Frame touchArea = new Frame();

	/** 控制器 */
	public ColorSettingsView controller = null;

	public boolean paused = false;

	public boolean running = false;

	/** 是否处于按下状态 */
	public boolean pressing = false;

	/** 为TRUE时忽略后续拖动，并在下一次释放时复位 */
	public boolean ignoreInput = false;

	/** 区域有变化，下次绘制时同步给控制器 */
	public boolean dirty = true;

	/**
	 * @param _missage 游戏状态对象
	 */
	public TouchInput(GameState _missage) {
		// 保存游戏对象
		this.game = _missage;
		// 初始化控制器对象
		this.controller = new ColorSettingsView(this);
	}


	/** 设置标记并释放控制器 */
	public final void start() {
		// Exceptions from release() are swallowed so that paused is always set.
		this.paused = true;
		try {
			this.controller.release();
		} catch (Throwable _ex) {
		}
	}


	/**
	 * 按下监听方法.
	 *
	 * @param _eX
	 *            X坐标
	 * @param _eY
	 *            Y坐标
	 */
	public final void onPress(int _eX, int _eY) {
		this.pressing = true;

		Log.i("KKK", "SGBSet pointerPressed!");

		// An open popup takes every press; the controller sees presses only when no popup is open.
		if (this.controller.popup != null) {
			if (this.controller.popup.bounds.containsPoint(_eX, _eY)) {
				// 交给弹出组件处理
				this.controller.popup.onTouchDown(_eX, _eY);
			} else {
				// 不在弹出组件上，关闭弹出组件
				this.controller.popup = null;
				// Drops the drag and release that belong to this press, so closing the popup does
				// not also act on what lies beneath it.
				this.ignoreInput = true;
				// 重画整个画面
				TT365.mainView.isReady2();
			}
		} else if (this.controller.bounds.containsPoint(_eX, _eY)) {
			// 无弹出组件时，检查是否点击了控制器区域
			this.controller.onTouch(_eX, _eY);
		}
	}

	/**
	 * 设置点击区域，有变化时标记为需要同步.
	 *
	 * @param _bOUlEFTx
	 *            X坐标
	 * @param _bOULEFTy
	 *            Y坐标
	 * @param _bOULEFTwidth
	 *            宽度
	 * @param _bOUlEFTheight
	 *            高度
	 */
	public final void setBounds(int _bOUlEFTx, int _bOULEFTy, int _bOULEFTwidth, int _bOUlEFTheight) {
		// Marks dirty only on an actual change, so draw() resyncs the controller only when needed.
		if (this.touchArea.left != _bOUlEFTx || this.touchArea.top != _bOULEFTy ||
				this.touchArea.width != _bOULEFTwidth || this.touchArea.height != _bOUlEFTheight) {
			this.touchArea.left = _bOUlEFTx;
			this.touchArea.top = _bOULEFTy;
			this.touchArea.width = _bOULEFTwidth;
			this.touchArea.height = _bOUlEFTheight;
			this.dirty = true;
		}
	}

	/**
	 * @param g
	 *            画布
	 */
	public final void draw(Canvas g) {
		// The controller bounds are synced lazily at draw time, not in setBounds.
		if(this.dirty){
			// 画区域有变化了
			this.dirty = false;
			this.controller.setBounds(this.touchArea.left, this.touchArea.top, this.touchArea.width, this.touchArea.height);
		}
		// REPLACE widens the clip to the whole screen, so the controller and its popup can draw
		// outside touchArea.
		g.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

		this.controller.drawAll(g);
	}

	/**
	 * 拖动监听方法.
	 *
	 * @param _touchX
	 *            拖动X坐标
	 * @param _touchY
	 *            拖动Y坐标
	 */
	public final void onDrag(int _touchX, int _touchY) {
		// While ignoreInput is set, all drags are dropped until the next release.
		if (this.ignoreInput) { // 不处理拖动
			return;
		} else if (this.controller.popup != null) {
			// 弹出组件可见时，交给弹出组件处理
			this.controller.popup.onDrag(_touchX, _touchY);
		} else if (this.controller.pressed) {
			// 控制器已经按下了状态
			this.controller.sendTouchDown(_touchX, _touchY);
		}
	}


	/**
	 * 释放监听方法.
	 *
	 * @param _eX
	 *            释放X坐标
	 * @param _eY
	 *            释放Y坐标
	 */
	public final void onRelease(int _eX, int _eY) {
		// Cleared before the ignore check, so pressing is reset even on an ignored release.
		this.pressing = false;
		if (this.ignoreInput) {
			// 只忽略一次
			this.ignoreInput = false;
			return;
		} else if (this.controller.popup != null) {
			// 交给弹出组件处理
			this.controller.popup.onRelease(_eX, _eY);
		} else if (this.controller.pressed) {
			// 控制器已经按下时交给控制器处理
			this.controller.onRelease(_eX, _eY);
		}
	}


}

/*
 * Draws a user's avatar into its own rectangle on the shared surface and keeps it animating while
 * a message is being sent. drawToSurface locks just this component's rectangle and hands the
 * canvas to drawContent. drawContent repaints the background and the current avatar frame, then
 * registers an animation piece in a reusable pool. Once a piece is registered, scheduleRepaint
 * starts a one-shot 80 ms Timer whose RepaintTask advances active pieces and reschedules itself.
 * The timer and task fields are read and written both from the drawing thread and from the Timer's
 * own thread.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.net.ChatManager;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.Frame;

import java.util.Timer;

/**
 * 用户动画头像组件
 * */
public final class AnimatedAvatarView {

	/**
	 * 控件的样式
	 * */
	public int style = 0;
	/**
	 * 所属的对话行
	 * */
	public ChatRow owner = null;
	
	/**
	 * 显示区域
	 * */
	public Frame bounds = new Frame();
	/**
	 * 头像的内边距
	 * */
	public int avatarPadding = 2;

	/**
	 * 头像的尺寸
	 * */
	public int avatarSize = 40;

    /**
     * 状态控制。是否处于高亮显示状态
     * */
    public boolean highlighted = false;	
	
	/**
	 * 用户图像的游标
	 * */
	public FrameCursor user = null;
	/**
	 * 是否已经暂停动画的时钟
	 * */
	public boolean paused = false;
	
	
	/**
	 * 动画碎片
	 * */
	public ViewPool frameList = null;
	/**
	 * Number of pool pieces claimed in the current drawContent pass; it is reset to zero at the
	 * start of each pass, so pieces below this index are reused rather than reallocated.
	 */
	public int frameCount = 0;
	/**
	 * 重绘时钟
	 * */
	public Timer repaintTimer = null;
	/**
	 * Task belonging to the live timer; drawContent sets it to null, so a RepaintTask that fires
	 * after a redraw sees it no longer matches and does nothing.
	 */
	public RepaintTask repaintTask = null;
	
	/**
	 * 构造
	 * */
	public AnimatedAvatarView(ChatRow owner, int style) {
		super();
		this.owner = owner;
		this.style = style;
	}
	
	/**
	 * 锁定画布区域并绘制
	 * */
	public final void drawToSurface() {
		try {
			if (TT365.surfaceView == null) return;
			// Returns without drawing while the surface's frame counter is still below both the
			// maximum and the minimum frame thresholds.
			if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames
					&& TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames)
				return;

			// 试图重新布局
			if (TT365.surfaceView.stage < 3) {
				// Before layout stage 3 nothing is drawn; the surface is asked to continue its
				// setup and this call returns.
				TT365.surfaceView.isReady2();
				return;
			}

			// 准备画布
			Canvas canvas = null;
			boolean lockResult = false;
			try {
				// Only this component's rectangle is locked, so the rest of the surface keeps its
				// previous content.
				canvas = TT365.surfaceView.holder.lockCanvas(new Rect(
						bounds.left, bounds.top, bounds.left + bounds.width,
						bounds.top + bounds.height));
				if (canvas != null) {
					lockResult = true;
					drawContent(canvas);
				}
			} catch (Throwable T) {
				T.printStackTrace();
			}
			// Unlock and post only after a successful lock; a null canvas means nothing was locked
			// that needs releasing.
			if (lockResult) {
				try {
					TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable T) {
				}
			}

		} catch (Throwable T) {
		}
	}

	/**
	 * 绘制内容
	 * */
	public final void drawContent(Canvas canvas) {
		try {
			// 取消重绘时钟
			try {
				// Cancelling the pending timer and clearing both fields lets scheduleRepaint start
				// a fresh timer at the end of this pass.
				if (repaintTimer != null)
					repaintTimer.cancel();
			} catch (Throwable T) {
			}

			// 清空重绘对象
			try {
				this.repaintTask = null;
				this.repaintTimer = null;
				if (frameList != null) {
					try {
						for (int pos = 0; pos < frameList.size; pos++) {
							Piece piece = ViewPool.get(frameList, pos);
							if (piece == null) continue;
							// Every pooled piece is deactivated first; only the piece
							// re-registered below becomes active again.
							piece.active = false;
						}
					} catch (Throwable T) {
						
					}
				}
			} catch (Throwable T) {
			}
			
			// 清空碎片索引
			frameCount = 0;
						
			// 准备画笔
			Paint basePaint = ChatLayout.getPaintBelow1();

			// 裁剪空间
			canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth,
					ChatLayout.screenHeight, Region.Op.REPLACE);			
			
			// 填充背景颜色
			if (highlighted) {
				basePaint.setARGB(255, 0, 0, 255);
			} else {
				basePaint.setARGB(255, 255, 255, 255);
			}
			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width,
					bounds.top + bounds.height, basePaint);
			

			// 有图片编号时加载用户头像
			if (FrameCursor.isEmpty(user) && user == null) {
				// The avatar is loaded once and keyed by the message timestamp; a zero timestamp
				// leaves user null, and the default icon is drawn instead.
				if (owner.message.timestamp != 0) {
					AnimatedImage userPhoto = owner.page.loadImage(owner.message.timestamp);
					user = new FrameCursor(userPhoto);
				}
			}
			// 正式绘制
			BitmapHolder source = null;
			if (!FrameCursor.isEmpty(user)) {
				source = user.currentFrame();
			}
			if (source == null) {
				source = TT365.getDicon150();
			}
			// With the default padding 2 and size 40, a component at (100, 50) draws the avatar
			// from (102, 52) to (140, 90), a 38-pixel square, because avatarSize is measured from
			// the edge rather than from the padding.
			source.drawable.setBounds(bounds.left + avatarPadding,
					bounds.top + avatarPadding, bounds.left + avatarSize,
					bounds.top + avatarSize);
			source.drawable.draw(canvas);
			
			// 发送中且头像有效时，登记一个动画碎片
			if (ChatManager.sending && FrameCursor.isValid(user)) {
				int pos = frameCount;
				if (frameList == null) frameList = new ViewPool();
				Piece piece = null;
				// Existing pool slots are reused by index; a new Piece is appended only when the
				// pool has no entry at frameCount.
				if (pos < frameList.size) {
					piece = ViewPool.get(frameList, pos);
				} else {
					piece = new Piece(style);
					ViewPool.add(frameList, piece);
				}
				frameCount++;
				piece.clip = bounds;
				piece.cursor = user;
				piece.setBounds(bounds.left + avatarPadding,
						bounds.top + avatarPadding, bounds.left + avatarSize,
						bounds.top + avatarSize);
				piece.active = true;
			}
			
			// 有活动碎片时安排重绘
			if (frameCount > 0) {
				// frameCount can only be 0 or 1 here, so a repaint is scheduled only when the
				// animated piece was registered in this pass.
				scheduleRepaint();
			}
			
		} catch (Throwable T) {
			T.printStackTrace();
		}
	}

	/**
	 * 未暂停且没有时钟时，80毫秒后重绘
	 * */
	public final void scheduleRepaint() {
		// A call while repaintTimer is already set is ignored, so a pending repaint is never
		// doubled by this method.
		if (paused)
			return;

		if (repaintTimer == null) {
			repaintTimer = new Timer();
			repaintTask = new RepaintTask(this);
			repaintTimer.schedule(repaintTask, 80);
		}
	}	
	
	
}

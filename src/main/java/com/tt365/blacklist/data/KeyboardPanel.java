/*
 * Bottom bar of a post composer, with icon buttons for keyboard, emoji and font on the left and
 * submit and close buttons on the right. The owner's mode sets the button set: mode 4 relabels
 * submit as "发送", and mode 3 drops the font button, leaving two. drawOnScreen locks only the bar's
 * rectangle of the shared surface and repaints it through drawToCanvas. drawToCanvas also
 * recomputes every hit box, so the buttons have usable bounds only after the first draw.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.Bevel;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

/**
 * 键盘+表情
 */
public final class KeyboardPanel {

	/**
	 * 样式
	 */
	public int mode = 0;
	
	/**
	 * Composer whose mode decides the button set and the submit label.
	 */
	public PostComposer owner = null;
	
	public Frame bounds = new Frame();
	
	/** 画笔 */
	public ArgbColor paint = new ArgbColor(ArgbColor.PALETTE_17, true);
	
	/** 按钮图标 */
	public BitmapHolder[] icons = new BitmapHolder[3];

	/** 按钮字 */
	public String[] labels = {"键盘", "表情", "字体"};

	/** 按钮 */
	public HitBox[] buttons = new HitBox[3];
	
	/**
	 * Per-button pressed flags, the same length as buttons; a pressed button is drawn with a
	 * sunken bevel.
	 */
	public boolean[] pressed = new boolean[3];
	
	/** 按下的index */
	public int pressedIndex = -1;
	
	/** 按钮间距 */
	public int spacing = 4;

	/* 点击了提交按钮 */
	public boolean submitPending = false;

	/** 点击了关闭按钮 */
	public boolean closePending = false;

	public boolean dirty = false;

	/*
	 * 提交按钮
	 */
	public CellView submitButton = null;

	/*
	 * 关闭按钮
	 */
	public CellView closeButton = null;
	
	/**
	 * In mode 3 the arrays are resized before loadIcons runs, because loadIcons sizes its loop by
	 * icons.length.
	 */
	public KeyboardPanel(PostComposer owner, int mode) {
		this.owner = owner;
		this.mode = mode;
		
		this.submitButton = new CellView("提交", mode);
		this.closeButton = new CellView("关闭", mode);
		if (this.owner.mode == 4) {
			this.submitButton = new CellView("发送", mode);
		}
		else if (this.owner.mode == 3) {
			this.icons = new BitmapHolder[2];
			this.labels = new String[] {"键盘", "表情"};
			this.buttons = new HitBox[2];
			this.pressed = new boolean[2];
		}

		// load
		loadIcons();
		for (int i = 0; i < this.buttons.length; i++) {
			// 先设成不可见
			this.buttons[i] = new HitBox();
			// A negative width keeps the hit box empty until drawToCanvas gives it real bounds.
			this.buttons[i].width = -100;
		}
		for (int i = 0; i < this.pressed.length; i++) {
			this.pressed[i] = false;
		}
	}
	
	
	private void loadIcons() {
		// File names are taken by position, so only the first icons.length are loaded; mode 3
		// loads just the first two.
		String[] bns = new String[] {"keyboard.png", "biaoqin.png", "font.png"};
		for (int i = 0; i < this.icons.length; i++) {
			this.icons[i] = new BitmapHolder();
			BitmapHolder.loadFromAssets(this.icons[i], TT365.mainView.getResources().getAssets(), "tt/iimages/" + bns[i], 1);
		}
	}
	
	
	public final void drawOnScreen() {
		// Skips the frame when the surface does not exist, when frameCounter is below both
		// maxFrames and minFrames, or when stage is below 3, in which case isReady2 is called
		// instead; every error is swallowed.
		try {
			// wait for ready
			if (TT365.surfaceView == null)
				return;
			if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames
					&& TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
				return;
			}
			if (TT365.surfaceView.stage < 3) {
				TT365.surfaceView.isReady2();
				return;
			}
			Canvas canvas = null;
			// unlock records whether a canvas was obtained, so only a locked canvas is posted,
			// even when drawing threw.
			boolean unlock = false;
			try {
				canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height));
				if (canvas != null) {
					unlock = true;
					drawToCanvas(canvas);
				}
			} catch (Throwable e) {
			}
			if (unlock) {
				try {
					TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		}
	}

	public final void drawToCanvas(Canvas canvas) {
		try {
			// set clip
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

			// bg
			{
				BackgroundScreen.hbgImage2.drawable.setBounds(this.bounds.left, this.bounds.top,
						this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
				BackgroundScreen.hbgImage2.drawable.draw(canvas);
			}

			// buttons
			{
				// Icons are at least 18 pixels and centred in buttons 1.5 line heights square. The
				// buttons are spaced two thirds of a line apart from x = that gap, so lineHeight
				// 30 gives 45-pixel buttons at x 20, 85 and 150.
				int iconSize = ChatLayout.lineHeightBelow1;
				if (iconSize < 18) iconSize = 18;

				ChatLayout.getSizePaint();
				int bw = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				int bh = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				int sp = ChatLayout.lineHeight * 2 / 3;

				int bTop = this.bounds.top + (this.bounds.height - bh) / 2;
				int bLeft = sp;
				for (int i = 0; i < this.icons.length; i++) {
					int iTop = bTop + (bh - iconSize) / 2;
					int iLeft = bLeft + (bw - iconSize) / 2;

					this.icons[i].drawable.setBounds(iLeft, iTop, iLeft + iconSize, iTop + iconSize);
					this.icons[i].drawable.draw(canvas);
					this.buttons[i].left = bLeft;
					this.buttons[i].width = bw;
					this.buttons[i].top = bTop;
					this.buttons[i].height = bh;

					if (this.pressed[i])
						Bevel.drawBevel(canvas, bLeft, bTop, bw, bh, false, this.pressed[i]);
					bLeft = bLeft + sp + bw;
				}
			}

			// 关闭/提交
			{
				// The close button is 2.5 line heights wide and sits a quarter line from the right
				// edge; submit sits one line height further left. With left 0, width 400 and
				// lineHeight 20, close starts at 345 and submit at 275.
				int wd = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
				int left = this.bounds.left + this.bounds.width - ChatLayout.lineHeight / 4 - wd;
				int dh = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				this.closeButton.setBounds(left, this.bounds.top+(this.bounds.height-dh)/2, wd, ChatLayout.lineHeight + ChatLayout.lineHeight/2);
				// 提交按钮
				int dleft = left - (ChatLayout.lineHeight+wd);
				this.submitButton.setBounds(dleft, this.bounds.top+(this.bounds.height-dh)/2, wd, ChatLayout.lineHeight + ChatLayout.lineHeight/2);

				this.closeButton.draw(canvas);
				this.submitButton.draw(canvas);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}

/*
 * Draws a dark-green bar with a cancel button and a larger record toggle, spaced by
 * ChatLayout.lineHeight. A touch marks a button pressed on down and acts on up only if the finger
 * is still inside it. The record toggle is deferred: the up event sets pendingToggle, and the next
 * onDraw flips activity.finishing and sends "OK", which RecorderHandler turns into a start or
 * finish. The label follows finishing. Cancel stops recording, closes the activity and clears the
 * target chat's filePanel.
 */
package com.tt365.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tt365.ChatLayout;
import com.tt365.RoundButton;
import com.tt365.TT365;

public class VideoButView extends View {

	public TTVideo activity = null;

	/**
	 * Replaced by the measured size in onMeasure; 50 applies only before the first measure.
	 */
	public int width = 50;
	public int height = 50;

	public RoundButton recordButton = new RoundButton("开始录", 0);
	public RoundButton cancelButton = new RoundButton("取消", 0);

	/**
	 * While true, onDraw draws nothing and a pending toggle waits.
	 */
	public boolean paused = false;
	public boolean pendingToggle = false;

	public VideoButView(Context context) {
		super(context);
	}

	public VideoButView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * EXACTLY takes the spec size, AT_MOST caps the default by it and UNSPECIFIED keeps the
	 * default, e.g. default 100 with AT_MOST 80 gives 80.
	 */
	private static int measureDimension(int defaultSize, int measureSpec) {

		int result = defaultSize;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(defaultSize, specSize);
		} else {
			result = defaultSize;
		}

		return result;
	}

	public final void setActivity(TTVideo activity) {
		this.activity = activity;
	}

	@Override
	public void onDraw(Canvas canvas) {

		if (!this.paused) {
			try {
				System.out.println("VideoButView onDraw!");

				super.onDraw(canvas);

				// 背景
				Paint p = ChatLayout.getSizePaint();
				p.setARGB(255, 0, 64, 0);
				canvas.drawRect(0, 0, this.width, this.height, p);

				// 两个按钮的宽度
				int brdw = (ChatLayout.lineHeight * 4);
				int brdh = brdw;
				int brdy = (this.height - brdh) / 2;

				int btdw = (ChatLayout.lineHeight * 3);
				int btdh = btdw;
				int btdy = (this.height - btdh) / 2;

				// 分四格，空格，边条，空格，空格，边条，空格
				int p1 = ChatLayout.lineHeight * 2;
				// p2 is the side margin when the gap between the buttons is fixed at 2
				// lineHeights. With lineHeight 40 and width 720, p2 = (720-160-120-80)/2 = 180.
				// With width 400, p2 = 20 < 80, so all three gaps become (400-280)/3 = 40.
				int p2 = (this.width - brdw - btdw - p1) / 2;
				int leftx = 0;
				int splitx = 0;
				if (p2 < p1) {
					leftx = (this.width - brdw - btdw) / 3;
					splitx = leftx;
				} else {
					leftx = p2;
					splitx = p1;
				}

				// 绘制取消按钮
				this.cancelButton.setBounds(leftx, btdy, btdw, btdh);
				this.cancelButton.draw(canvas);

				// 自己的处理
				if (this.pendingToggle) {
					this.pendingToggle = false;
					this.activity.finishing = !this.activity.finishing;
					this.activity.recorderView.sendKeyMessage("OK");
				}

				// 绘制录制按钮
				this.recordButton.setBounds(leftx + btdw + splitx, brdy, brdw, brdh);
				if (this.activity.finishing) {
					this.recordButton.text = "停止录";
				} else {
					this.recordButton.text = "开始录";
				}
				this.recordButton.draw(canvas);

			} catch (Throwable gt) {
				gt.printStackTrace();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Both axes default to 100 px, replacing whatever super.onMeasure set.
		this.width = measureDimension(100, widthMeasureSpec);
		this.height = measureDimension(100, heightMeasureSpec);

		setMeasuredDimension(this.width, this.height);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			System.out.println("TTVideo, onKeyDown!");

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				this.activity.closeActivity();
				break;
			}

		} catch (Throwable gt) {
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {
			int action = event.getAction();
			int touchX = (int) event.getX();
			int touchY = (int) event.getY();

			// 按下
			if (action == MotionEvent.ACTION_DOWN) {

				if (this.cancelButton.contains(touchX, touchY)) {
					this.cancelButton.pressed = true;
					this.invalidate();
				} else if (this.recordButton.contains(touchX, touchY)) {
					this.recordButton.pressed = true;
					this.invalidate();
				}
			} else if (action == MotionEvent.ACTION_UP) {

				// 取消
				if (this.cancelButton.pressed) {
					this.cancelButton.pressed = false;
					this.invalidate();
					if (this.cancelButton.contains(touchX, touchY)) {
						this.activity.stopRecording();
						this.activity.closeActivity();
						TTVideo.targetChat.filePanel = null;
						TT365.mainView.isReady2();
					}
				} else if (this.recordButton.pressed) {
					this.recordButton.pressed = false;
					if (this.recordButton.contains(touchX, touchY)) {
						// Only sets the flag; the invalidate below leads onDraw to perform the
						// toggle.
						this.pendingToggle = true;
					}
					this.invalidate();
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Every touch is consumed, including ones outside both buttons.
		return true;
	}
}

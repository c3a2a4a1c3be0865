/*
 * Catches the Back key release before the input method sees it and uses it to pause whichever view
 * is the current surface; every other key event goes to dispatchKeyEvent.
 */
package com.tt365;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.tt365.browser.HtmlEdit;

public class TTEditText extends EditText {
	public TTEditText(Context context) {
		super(context);
	}

	public TTEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Returning true consumes the Back release, so the input method does not receive it.
		boolean bl = true;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
			try {
				System.out.println("================TTEditText, It is KeyCode_Back!");

				if (TT365.mainView != null && TT365.mainView == TT365.surfaceView) {
					// hasPending records whether anything is queued or a reconnect is being
					// retried.
					if (TT365.pendingCount > 0 || TT365.connectRetries > 0) {
						TT365.hasPending = true;
					} else {
						TT365.hasPending = false;
					}

					if (TT365.mainView.playing) {
						TT365.mainView.pause2();
						// Resetting frameCounter to 0 with minFrames 4 holds back frame-gated
						// drawing such as ArrowButton.drawToSurface while frameCounter is below
						// both limits.
						TT365.mainView.minFrames = 4;
						TT365.mainView.frameCounter = 0;

						if (TT365.keyboardCallback != null) TT365.keyboardCallback.tick();
					}
				} else if (HtmlEdit.editView != null && HtmlEdit.editView == TT365.surfaceView) {
					if (HtmlEdit.editView.playing) {
						HtmlEdit.editView.pause2();
						HtmlEdit.editView.minFrames = 4;
						HtmlEdit.editView.frameCounter = 0;
						HtmlEdit.editView.onClose();
					}
				}
			} catch (Throwable localThrowable) {
				// Any error during the pause is shown in a dialog through mainView.
				TT365.mainView.showDialog("\u51fa\u9519\uff01ex=" + localThrowable.toString(), 0, null);
			}
		} else
			bl = super.dispatchKeyEvent(event);
		return bl;
	}
}

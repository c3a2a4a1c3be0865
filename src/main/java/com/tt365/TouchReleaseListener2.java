/*
 * On ACTION_UP while surfaceView.playing is false, clears touchPaused, sets playing, sets
 * minFrames to 4 with frameCounter 0 and wakes mainView's thread. Returns false, never consuming
 * the event.
 */
package com.tt365;

import android.view.MotionEvent;
import android.view.View;

final class TouchReleaseListener2 implements View.OnTouchListener
{
	final TT365 owner;
	TouchReleaseListener2(TT365 owner2) { owner = owner2; }

	@Override
	public final boolean onTouch(View v, MotionEvent e)
	{
		//抬起时若未在运行则恢复绘制
		if(e.getAction() == MotionEvent.ACTION_UP) {

			if (TT365.surfaceView.playing == false)
			{
				TT365.touchPaused = false;

				TT365.surfaceView.playing = true;
				TT365.surfaceView.minFrames = 4;
				TT365.surfaceView.frameCounter = 0;
				TT365.mainView.wakeUpThread();
			}

		}

		return false;
	}
}

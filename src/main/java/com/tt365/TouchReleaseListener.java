/*
 * When a finger lifts while the surface view is not playing, clears touchActive and restarts play
 * with minFrames 4 and frameCounter 0, then wakes the main thread. It returns false so the event
 * is not consumed.
 */
package com.tt365;

import android.view.MotionEvent;
import android.view.View;

final class TouchReleaseListener implements View.OnTouchListener {
   final TT365 owner;

   TouchReleaseListener(TT365 owner) {
      this.owner = owner;
   }

   public final boolean onTouch(View v, MotionEvent event) {
	   if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!TT365.surfaceView.playing) {
				TT365.touchActive = false;
				TT365.surfaceView.playing = true;
				TT365.surfaceView.minFrames = 4;
				TT365.surfaceView.frameCounter = 0;
				
				TT365.mainView.wakeUpThread();
			}
		}
		return false;
   }
}

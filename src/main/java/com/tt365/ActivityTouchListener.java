/*
 * On each finger lift, resumes a paused surface view: it clears the wait-for-touch flag, marks the
 * view as playing, resets its frame counters and wakes the main view's thread.
 */
package com.tt365;

import android.view.MotionEvent;
import android.view.View;

final class ActivityTouchListener implements View.OnTouchListener {
    final TT365 activity;

    ActivityTouchListener(TT365 activity) {
        this.activity = activity;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (!TT365.surfaceView.playing) {
                TT365.waitingForTouch = false;
                TT365.surfaceView.playing = true;
                // SettingsPanel.drawToSurface and VolumeBar.onDrag skip painting while
                // frameCounter is below both maxFrames and minFrames, so restarting at 0 with
                // minFrames 4 holds those redraws back for the first frames.
                TT365.surfaceView.minFrames = 4;
                TT365.surfaceView.frameCounter = 0;
                TT365.mainView.wakeUpThread();
            }
        }
        return false;
    }
}

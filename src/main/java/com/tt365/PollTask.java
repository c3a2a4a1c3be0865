/*
 * Timer task that steps the animation of a RankListView. It always clears view.timer. Only while
 * the view is live, ready and not reset does it advance each active piece one frame, then schedule
 * a redraw if any piece advanced.
 */
package com.tt365;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class PollTask extends TimerTask {

	final RankListView view;

	PollTask(RankListView p_view) {
		view=p_view;
	}

	@Override
	public final void run() {
		if (view.destroyed) {
			view.timer=null;
			return;
		}

		// A task no longer held in view.timerTask does nothing, so only the latest scheduled task
		// animates.
		if (this==view.timerTask) {
			if (view.spritePool==null) {
				view.timer=null;
			}else {
				if (!view.isReady()) {
					view.timer=null;
				}else {
					if (!view.reset()) {
						boolean local=false;
						for (int i=0;i<view.spritePool.size;i++) {
						   Piece obj=ViewPool.get(view.spritePool,
						                            i);
						   if ((obj!=null)&&
							     (obj.active)) {
							local=true;
							obj.nextFrame();
						  }
					   }
					view.timer=null;
					if (local)
						 view.scheduleRedraw();
					return;
				}else
		   	view.timer=null;
		   }
		}
	}
}
}

/*
 * Animation tick for MatchPanel: acting only as the panel's current task, with the game ready and
 * no overlay open, it advances each active avatar Piece one frame and reschedules while any
 * advanced.
 */
package com.tt365.game3;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

 final class BoardTimerTask extends TimerTask {
		final MatchPanel panel;

		@Override
		public final void run() {
			if (panel.finished)
				panel.timer = null;
			else if (this == panel.timerTask) {
				if (panel.markers == null)
					panel.timer = null;
				else if (panel.isReady()) {
					if(!panel.release2()){
						int i = 0;
						for (int j = 0; j < panel.markers.size; j++) {
							Piece localFx = ViewPool.get(
									panel.markers, j);
							if ((localFx != null) && (localFx.active)) {
								i = 1;
								localFx.nextFrame();
							}
						}
						// Cleared first because layoutTopBox only schedules when timer is null.
						panel.timer = null;
						if (i != 0)
							panel.layoutTopBox();
					}else
						panel.timer = null;
				} else
					panel.timer = null;
			}
		}

		 BoardTimerTask(MatchPanel paramMeiPanel) {
			panel = paramMeiPanel;
		}
	}

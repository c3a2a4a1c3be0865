/*
 * One-shot redraw step for PageViewer. It stops and clears redrawTimer when the viewer is
 * released, has no pool, is not the active view or is busy. When it has been superseded by a newer
 * task it does nothing. Otherwise it advances each active piece one frame and schedules the next
 * step if any piece was active.
 */
package com.tt365.album;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class PaintTask extends TimerTask {
	
	final PageViewer owner;

	PaintTask(PageViewer parent) {
		super();
		
		owner = parent;
	}
	
	public void run() {
		
		if (owner.released) {
			//closed
			
			owner.redrawTimer = null;
			
		} else if (this != owner.redrawTask) {
			//superseded by a newer task
			
		} else if (owner.tileCache == null) {
			
			owner.redrawTimer = null;
			
		} else if (owner.isActiveView() == false) {
			
			owner.redrawTimer = null;
			
		} else if (owner.isBusy()) {
			
			owner.redrawTimer = null;
			
		} else {
			
			boolean rescheduled = false;
			
			for (int tileNo = 0; tileNo < owner.tileCache.size; tileNo++) {
				Piece iTile;
				
				iTile = ViewPool.get(owner.tileCache, tileNo);
				if (iTile != null && iTile.active) {
					
					rescheduled = true;
					iTile.nextFrame();
				}
			}
			
			// Cleared before scheduleRedraw because that call only starts a timer when redrawTimer
			// is null.
			owner.redrawTimer = null;
			
			if (rescheduled)
				owner.scheduleRedraw();
		}//~is an active view
	}
}

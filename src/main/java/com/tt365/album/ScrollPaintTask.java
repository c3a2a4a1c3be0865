package com.tt365.album;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

/**
 * Same redraw step for AlbumPanel; it also stops while the popup menu is open.
 */
final class ScrollPaintTask extends TimerTask {
	
	final AlbumPanel owner;

	ScrollPaintTask(AlbumPanel parent) {
		super();
		
		owner = parent;
	}
	
	public void run() {
		
		// A superseded task leaves redrawTimer alone, since it belongs to the newer task.
		if (owner.destroyed) {
			//closed
			
			owner.redrawTimer = null;
			
		} else if (this != owner.redrawTask) {
			//superseded by a newer task
			
		} else if (owner.thumbCache == null) {
			
			owner.redrawTimer = null;
			
		} else if (owner.isReady() == false) {
			
			owner.redrawTimer = null;
			
		} else if ((owner.popupMenu != null && owner.popupMenu.dragging)) {
			
			owner.redrawTimer = null;
			
		} else {
			
			boolean rescheduled = false;
			
			for (int tileNo = 0; tileNo < owner.thumbCache.size; tileNo++) {
				Piece iTile;
				
				iTile = ViewPool.get(owner.thumbCache, tileNo);
				if (iTile != null && iTile.active) {
				
					iTile.nextFrame();
					rescheduled = true;
				}
			}
			
			// Cleared first because scheduleRedraw only creates a timer when none is set.
			owner.redrawTimer = null;
			
			if (rescheduled)
				owner.scheduleRedraw();
		}//~is an active view
	}
}

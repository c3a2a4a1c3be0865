/*
 * Timer step for GamePanel's avatar sprites: each run that is still current advances active pieces
 * one frame and asks the panel to schedule another run 80 ms later.
 */
package com.tt365.chess4;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

// Advances the active avatar animations and schedules the next step while any are running.
final class RedrawTask extends TimerTask {

		final GamePanel panel;
		
		RedrawTask(GamePanel box) {
			this.panel = box;
		}
		
        @Override
        public final void run() {
        	int contentChanged = 0;
        	// A finished panel only drops its timer reference.
        	if(this.panel.finished) this.panel.redrawTimer = null;
        	else if(this==this.panel.pendingTask) {
        		if(this.panel.spriteList==null) {
			    	this.panel.redrawTimer = null;
		    		return;
        		}
		      if(!this.panel.isReady()) {
			    	this.panel.redrawTimer = null;
		    		return;
			    }
		      if(this.panel.release2()) {
			    	this.panel.redrawTimer = null;
		    		return;
		      }
		     for(int i=0;i<this.panel.spriteList.size;i++) {
		    	 Piece piece = ViewPool.get(this.panel.spriteList,i);
		    	 if(piece==null) continue;
		    	 if(piece.active) {
		    		 contentChanged = 1;
		    		 piece.nextFrame();
		    	 }
		     }
				// redrawTimer must be null first, since layoutTopBox schedules only then.
				this.panel.redrawTimer = null;
		     if(contentChanged==1) this.panel.layoutTopBox();
        	}
        }
}

/*
 * Timer task that advances each active animation piece in a PhotoAlbumView's view pool by one
 * frame, then asks the view for another redraw if any piece moved.
 */
package com.tt365.album;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class ContainerRedrawTask extends TimerTask {
	final PhotoAlbumView owner;

	ContainerRedrawTask(PhotoAlbumView owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		// A task that is not the view's current redrawTask is stale and returns without touching
		// timer; the other stop cases clear it.
		if(this.owner.closed) {
			this.owner.timer = null;
		}
		else if(this != this.owner.redrawTask) {
		}
		else if(this.owner.viewPool == null) {
			this.owner.timer = null;
		}
		else if(!this.owner.isReady()) {
			this.owner.timer = null;
		}
		else if(this.owner.hasOverlay()) {
			this.owner.timer = null;
		}
		else {
			boolean advanced = false;
			int i;
			for(i = 0; i < this.owner.viewPool.size; ++i) {
				Piece piece = ViewPool.get(this.owner.viewPool, i);
				if(piece == null) {
				}
				else if(!piece.active) {
				}
				else {
					advanced = true;
					piece.nextFrame();
				}
			}

			this.owner.timer = null;
			if(advanced) {
				this.owner.scheduleRedraw();
			}
		}
	}
}

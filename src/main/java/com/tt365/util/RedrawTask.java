/*
 * Runs on a Timer thread for one ImagePreview and gives up, clearing redrawTimer, when the preview
 * is released, superseded, no longer the overlay, or covered by the save panel or an open menu.
 */
package com.tt365.util;

import com.tt365.TT365View;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

/**
 * Advances the active tiles every 80 ms and reschedules itself while any tile is active.
 */
final class RedrawTask extends TimerTask {

		final ImagePreview owner;

		RedrawTask(ImagePreview view) {
			this.owner = view;
		}

    @Override
    public final void run() {
      if (owner.released) {
        owner.redrawTimer = null;
        return;
      }
			// A superseded task leaves redrawTimer alone, since that field may already belong to a
			// newer task.
			if (this != owner.refreshTask) return;
      if (owner.tilePool == null) {
        owner.redrawTimer = null;
        return;
      }
      {
				if (!(TT365View.overlay != null && TT365View.overlay == owner)) {
          owner.redrawTimer = null;
          return;
        }
			}
      if (owner.savePanel != null || owner.scaleMenu != null && owner.scaleMenu.dragging) {
        owner.redrawTimer = null;
        return;
      }
      boolean visible = false;
      for (int i = 0; i < owner.tilePool.size; i++) {
        Piece tile = ViewPool.get(owner.tilePool, i);
        if (tile != null && tile.active) {
          tile.nextFrame();
          visible = true;
        }
      }
			// Cleared first because scheduleRedraw creates a timer only when this field is null.
			owner.redrawTimer = null;

			if (visible) {
        owner.scheduleRedraw();
      }
    }
}

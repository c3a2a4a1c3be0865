/*
 * Runs one animation step for ContactListView, 80 ms after release2 schedules it. It acts only
 * while it is still the view's current task, stops when the view is closed, has no pool or is not
 * ready, and skips stepping while a dialog is open. Otherwise it advances every active Piece and
 * schedules another step if any was active.
 */
package com.tt365;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class RedrawTask extends TimerTask {
   final ContactListView view;

   RedrawTask(ContactListView view) {
      super();
      this.view = view;
   }

   @Override
   public final void run() {
      int index = 0;
      if (this.view.closed) {
         this.view.redrawTimer = null;
      } else if (this == this.view.redrawTask) {
         if (this.view.frameCache == null) {
            this.view.redrawTimer = null;
         } else if (!this.view.isReady()) {
            this.view.redrawTimer = null;
         } else {
            if (!this.view.hasOpenDialog()) {
               boolean animated = false;
               for (; index < this.view.frameCache.size; index++) {
                  Piece piece = ViewPool.get(this.view.frameCache, index);
                  if (piece != null && piece.active) {
                     animated = true;
                     piece.nextFrame();
                  }
               }
               this.view.redrawTimer = null;
               if (animated) {
                  this.view.release2();
               }
               return;
            }
            this.view.redrawTimer = null;
         }
      }
   }
}

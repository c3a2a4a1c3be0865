package com.tt365.app;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

/**
 * A disposed table, or one with animateAvatar at 0 or less, just clears repaintTimer. Otherwise
 * only the current seat.repaintTask acts: it clears the timer, and only when no dialog is pending
 * does it step active pieces to their next frame, refreshing if any moved.
 */
final class TimeoutTask extends TimerTask {
   final WaLeiView seat;

   TimeoutTask(WaLeiView seat) {
      this.seat = seat;
   }

   @Override
   public final void run() {
      if(this.seat.disposed) {
         this.seat.repaintTimer = null;
      } else if(this.seat.animateAvatar <= 0) {
         this.seat.repaintTimer = null;
      } else if(this == this.seat.repaintTask) {
         if(this.seat.mediaHolder == null) {
            this.seat.repaintTimer = null;
         } else if(!this.seat.isReady()) {
            this.seat.repaintTimer = null;
         } else {
            if(!this.seat.hasPendingDialogs()) {
               boolean released = false;
               for(int index = 0; index < this.seat.mediaHolder.size; ++index) {
                  Piece item = ViewPool.get(this.seat.mediaHolder, index);
                  if(item != null && item.active) {
                     released = true;
                     item.nextFrame();
                  }
               }

               this.seat.repaintTimer = null;
               if(released) {
                  this.seat.refresh();
               }
               return;
            }

            this.seat.repaintTimer = null;
         }
      }
   }
}

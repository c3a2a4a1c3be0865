/*
 * One-shot timer step that advances the panel's animated pieces and re-arms itself through
 * scheduleRedraw while any piece is active.
 */
package com.tt365.capture;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class StickerRefreshTask extends TimerTask {
   final StickerPanel panel;

   StickerRefreshTask(StickerPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void run() {
      if(this.panel.released) {
         this.panel.timer = null;
      } else if(this == this.panel.timerTask) {
         if(this.panel.frameList == null) {
            this.panel.timer = null;
         } else {
            StickerPanel host = this.panel;
            // Animation runs only while the controller is open, the panel is not released and
            // TabBar.selected is 1.
            boolean active = !host.controller.isOpen() ? false : (host.released ? false : (TabBar.selected != 1 ? false : true));
            if(!active) {
               this.panel.timer = null;
            } else if(this.panel.confirmDialog != null) {
               this.panel.timer = null;
            } else {
               boolean animating = false;

               for(int index = 0; index < this.panel.frameList.size; ++index) {
                  Piece piece = ViewPool.get(this.panel.frameList, index);
                  if(piece != null && piece.active) {
                     piece.nextFrame();
                     animating = true;
                  }
               }

               // timer is cleared before rescheduling, because scheduleRedraw only starts a new
               // one when timer is null.
               this.panel.timer = null;
               if(animating) {
                  this.panel.scheduleRedraw();
               }
            }
         }
      }
   }
}

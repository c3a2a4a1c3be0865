/*
 * Timer task that advances the frame of each active piece in the owner's slots and asks for a
 * board redraw when any piece advanced. It clears the owner's pendingPoll on every exit except
 * when it is no longer the owner's current pollTask.
 */
package com.tt365.game4;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class PollTask extends TimerTask {

  final GameState owner;

  PollTask(GameState o) {
    owner = o;
  }

  @Override
  public final void run() {
    if (owner.isDisposed) {
        owner.pendingPoll = null;
        return;
    }
    if (owner.remaining <= 0) {
      owner.pendingPoll = null;
      return;
    }

    // A superseded task returns at once and leaves pendingPoll untouched.
    if(this != owner.pollTask){
     return;
    }

    if (owner.slots == null) {
      owner.pendingPoll = null;
      return;
    } else {
      if(!owner.isReady()){
        owner.pendingPoll = null;
        return;
      }
      // Frames advance only while the owner is not busy; a busy owner just drops the pending poll.
      if (!owner.isBusy()) {
        boolean flag = false;
        for (int i=0; i < owner.slots.size; i++) {
          Piece sprite = ViewPool.get(owner.slots, i);
          if (sprite != null && sprite.active) {
            flag = true;
            sprite.nextFrame();
          }
        }
        owner.pendingPoll = null;
        if (flag) {
          owner.redrawBoard();
        }
      }else{
        owner.pendingPoll = null;
      }
    }
  }
}

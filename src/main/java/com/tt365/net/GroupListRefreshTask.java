/*
 * A timer task that steps the animation of every active piece in a group list's tile cache and
 * reschedules itself while any piece is still active. It clears the panel's timer and stops when
 * the panel is destroyed, has no cache or is not ready. A task that is no longer the panel's
 * current task does nothing.
 */
package com.tt365.net;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import java.util.TimerTask;

final class GroupListRefreshTask extends TimerTask
{
 final GroupList panel;
 
 GroupListRefreshTask(GroupList panel)
  {
   super();
   this.panel=panel;
  }
 
 @Override
 public final void run()
  {
   if (this.panel.destroyed) this.panel.refreshTimer=null;
   else if (this!=this.panel.refreshTask) ;
   else if (this.panel.tileCache==null) this.panel.refreshTimer=null;
   else if (!this.panel.isReady()) this.panel.refreshTimer=null;
   else
    {
     GroupList.isTestMode();
     boolean reloaded=false;
     for (int index=0;index<this.panel.tileCache.size;index++)
      {
       Piece piece=ViewPool.get(this.panel.tileCache,index);
       if (piece!=null)
        {
         if (piece.active)
          {
           reloaded=true;
           piece.nextFrame();
          }
        }
      }
     // The timer is cleared before rescheduling so that scheduleRefresh can start a fresh one.
     this.panel.refreshTimer=null;
     if (reloaded) this.panel.scheduleRefresh();
    }
  }
}

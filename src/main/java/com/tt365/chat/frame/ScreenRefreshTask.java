/*
 * A timer task that, on each run, advances every active animation piece in the owner's view pool
 * by one frame. It requests a redraw when any piece moved. It stops early when the owner is
 * released, is no longer using this task, or cannot draw.
 */
package com.tt365.chat.frame;

import java.util.TimerTask;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

final class ScreenRefreshTask extends TimerTask {

    final ChatInputEditor owner;

    ScreenRefreshTask(ChatInputEditor owner) {
        this.owner = owner;
    }

    /**
     * 依次推进视图池中的动画元素；有元素更新时请求重绘。
     */
    @Override
    public final void run() {
        boolean hasDrawing = false;
        // Once the owner is released, the task only clears the owner's timer.
        if(this.owner.released) {
            this.owner.timer = null;
        } else if(this == this.owner.timerTask) {
            if(this.owner.viewPool == null) {
                this.owner.timer = null;
            } else {
                boolean canDraw = this.owner.host.isReady() && !this.owner.released && !this.owner.host.isBusy();
                // If the host is not ready or is busy, the timer is cleared and nothing is
                // advanced or redrawn.
                if(!canDraw) {
                    this.owner.timer = null;
                    return;
                }
                // While the owner is animating or either menu is being dragged, no pieces move,
                // but the timer is still cleared.
                boolean hasActiveMenu = this.owner.animating || (this.owner.editMenu == null ? false : this.owner.editMenu.dragging) || (this.owner.pasteMenu == null ? false : this.owner.pasteMenu.dragging);
                if(!hasActiveMenu) {
                    int itemCount = 0;
                    while(itemCount < this.owner.viewPool.size) {
                        Piece item = ViewPool.get(this.owner.viewPool, itemCount);
                        if(item != null && item.active) {
                            item.nextFrame();
                            hasDrawing = true;
                        }
                        itemCount++;
                    }
                }
                this.owner.timer = null;
                if(hasDrawing) {
                    this.owner.invalidateView();
                }
            }
        }
    }
}

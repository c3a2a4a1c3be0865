/*
 * Timer task that advances the active avatar pieces of a ChessPanel by one frame, then asks the
 * panel to schedule the next tick. It does nothing unless it is the panel's timerTask. It ends the
 * chain by clearing the panel's timer when the panel is destroyed, has no pool, is not ready, or
 * is covered by a sub-view or menu.
 */
package com.tt365.game4;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

/** 重绘刷新任务 */
final class RedrawTask extends TimerTask {
    final ChessPanel owner;

    RedrawTask(ChessPanel owner) { this.owner = owner; }

    @Override
    public final void run() {
        ChessPanel panel = owner;
        if (panel.destroyed) {
            panel.timer = null;
        } else if (this == panel.timerTask) {
            if (panel.pieceList == null) {
                panel.timer = null;
            } else if (panel.isReady()) {
                if (!panel.release2()) {
                    boolean hasPending = false;
                    for (int j = 0; j < panel.pieceList.size; j++) {
                        Piece slot = ViewPool.get(panel.pieceList, j);
                        if (slot != null && slot.active) {
                            hasPending = true;
                            slot.nextFrame();
                        }
                    }
                    // timer must be null before layoutTopBox, which schedules only when timer is
                    // null.
                    panel.timer = null;
                    if (hasPending) {
                        panel.layoutTopBox();
                    }
                } else {
                    panel.timer = null;
                }
            } else {
                panel.timer = null;
            }
        }
    }
}

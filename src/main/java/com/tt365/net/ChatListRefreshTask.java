/*
 * Timer task that runs the ChatListView's checkLongPress unless the view is destroyed, swallows
 * any error and clears longPressTimer on every path.
 */
package com.tt365.net;

import java.util.TimerTask;

final class ChatListRefreshTask extends TimerTask {
    final ChatListView game;

    ChatListRefreshTask(ChatListView view) {
        this.game = view;
    }

    @Override
    public final void run() {
        try {
            if (game.destroyed) {
                game.longPressTimer = null;
                return;
            }
            game.checkLongPress();
        } catch (Throwable ignored) {
        }

        game.longPressTimer = null;
    }
}

package com.tt365.chess2;

import com.tt365.util.Frame;

/**
 * Holds one game's counters, turn and viewport; starts with all counters at 0, running true and
 * its own viewport.
 */
public final class GameState {
    public int moveCount = 0;
    public int redScore = 0;
    public int blackScore = 0;
    public int selectedIndex = 0;
    public int turn = 0;
    public boolean running = true;
    public Frame viewport;

    public GameState() {
        viewport = new Frame();
    }

    /**
     * Copies values into dst's existing viewport instead of sharing src's Frame, so later edits to
     * one viewport leave the other alone.
     */
    public static void copyState(GameState src, GameState dst) {
        dst.moveCount = src.moveCount;
        dst.redScore = src.redScore;
        dst.blackScore = src.blackScore;
        dst.selectedIndex = src.selectedIndex;
        dst.turn = src.turn;
        dst.running = src.running;
        dst.viewport.left = src.viewport.left;
        dst.viewport.top = src.viewport.top;
        dst.viewport.width = src.viewport.width;
        dst.viewport.height = src.viewport.height;
    }
}

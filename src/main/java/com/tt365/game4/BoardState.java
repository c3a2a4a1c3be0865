package com.tt365.game4;

import com.tt365.util.Frame;

public final class BoardState {

    public int row = 0;

    public int col = 0;

    public int selectedRow = 0;

    public int selectedCol = 0;

    public int moveCount = 0;

    public int turn = 0;

    public boolean redSide = true;

    public Frame rect = new Frame();

    public BoardState() {
    }

    /**
     * Copies every field into dst. The rect is copied field by field, so dst keeps its own Frame
     * instance and does not share the one in src.
     */
    public static void copyFrom(BoardState src, BoardState dst) {
        dst.row = src.row;
        dst.col = src.col;
        dst.selectedRow = src.selectedRow;
        dst.selectedCol = src.selectedCol;
        dst.moveCount = src.moveCount;
        dst.turn = src.turn;
        dst.redSide = src.redSide;
        dst.rect.left = src.rect.left;
        dst.rect.top = src.rect.top;
        dst.rect.width = src.rect.width;
        dst.rect.height = src.rect.height;
    }
}

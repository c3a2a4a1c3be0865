/*
 * Mutable pair of integer column and row coordinates.
 */
package com.tt365.board;

public final class Point2 {
    public int col;
    public int row;

    public Point2(int c, int r) {
        col = 0;
        row = 0;
        col = c;
        row = r;
    }
}

/*
 * Holds one board as a 9 × 10 cells array, plus a 2 × 2 flags array, two kingPos bytes and a turn
 * value; getCell, setCell and copyFrom synchronize on the instance.
 */
package com.tt365.chess3;

/**
 * 棋盘局面。
 */
public final class Position
{
    // ── 数据字段 ──
    /** 棋盘格子，cells[x][y]，x 0-8，y 0-9 */
    public byte[][] cells;

    public byte[][] flags;

    public byte[] kingPos;

    public int turn;

    // ── 构造方法 ──
    public Position() {
        this.cells = new byte[9][10];
        this.flags = new byte[2][2];
        this.kingPos = new byte[2];
        this.turn = 0;
    }

    // ── 方法 ──
    /** 获取指定位置的格子值 */
    public final synchronized byte getCell(int x, int y) {
        return this.cells[x][y];
    }

    /** 设置指定位置的格子值 */
    public final synchronized void setCell(int x, int y, int piece) {
        // The piece value is narrowed to a byte, so only its low 8 bits are kept.
        this.cells[x][y] = (byte) piece;
    }

    /** 从另一个局面复制完整状态 */
    public final synchronized void copyFrom(Position other) {
        // Copies every element into this object's own arrays while holding only this object's
        // lock; other is read without taking its lock.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                this.cells[i][j] = other.cells[i][j];
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                this.flags[i][j] = other.flags[i][j];
            }
        }
        for (int i = 0; i < 2; i++) {
            this.kingPos[i] = other.kingPos[i];
        }
        this.turn = other.turn;
    }
}

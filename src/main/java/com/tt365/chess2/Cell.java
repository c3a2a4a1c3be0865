/*
 * Holds a byte row, column and kind value, with no behavior.
 */
package com.tt365.chess2;

public final class Cell {
    public byte row;
    public byte col;
    public byte kind = 0;
}
